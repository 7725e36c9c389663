/*
 * Models a conveyor station that serves several agents at once under one shared station process,
 * and tracks each agent with its own task. processFlowchart registers an AsyncTask in asyncTasks
 * and injects the agent into a chain of embedded blocks: enter, enterQueue, the conditional
 * enterBlocker, toProcessLocation (a move to just before the station offset), the manual
 * waitForProcessFinished delay, then exit, which hands the agent back to the flowchart that sent
 * it. The first agent to pass enterBlocker enqueues a ProcessResources task into the process.
 * After that, the process start, finish, failure and repair callbacks start, finish, suspend or
 * resume every task in the matching state. A task moves through WAIT_FOR_ENTER, IDLE, STARTED and
 * FINISHED, and the process delay is stopped once no task is left unfinished.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSimpleStationState;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.ResourcePool;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The blocks are created in createEmbeddedObjects, configured and wired in doCreate, and started
 * in doStart. asyncTasks is the shared state that every block callback and process callback reads
 * or changes.
 */
public class ConveyorSimpleAsyncStation_xjal extends ConveyorSimpleStation_xjal {
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10);
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleAsyncStation_xjal.class);
    @MireMexInternalCodegenAPI
    protected static final int BASE_INDEX = 0;
    /**
     * The shared station process; the anonymous subclass built in addLevelElements routes its
     * callbacks to startIdleTasks, finishStartedTasks, handleFailure and handleRepair.
     */
    public ConveyorSimpleStationProcess_xjal process;
    public Enter<Agent> enter;
    public Hold<Agent> enterBlocker;
    public Queue<Agent> enterQueue;
    public ConveyorMoveTo_xjal<Agent> toProcessLocation;
    public Delay<Agent> waitForProcessFinished;
    public Exit<Agent> exit;
    public Enter<Agent> cancelMoveToProcess;
    @MireMexInternalCodegenAPI
    protected static final int STATE_INDEX = 3;
    /**
     * Holds one entry per agent the station currently tracks; entries are added in
     * processFlowchart and removed in removeAndExit or removeInternal. Insertion order matters
     * because ProcessResources evaluates resource settings for the first key, which is the
     * earliest-registered agent still present.
     */
    public LinkedHashMap<Agent, ConveyorSimpleAsyncStation_xjal.AsyncTask> asyncTasks = new LinkedHashMap<>();
    @MireMexCustomSerialization
    private transient ConveyorSimpleAsyncStation_xjal.ProcessResources resourceProvider;
    protected Level level3;
    /**
     * Holds the base class levels followed by level3; createLevel builds it and getLevels returns
     * it.
     */
    private Level[] levels2;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient ConveyorSystem_xjal conveyorSystem_xjal;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient MHLSettings mHLSettings;

    @Override
    @MireMexInternalCodegenAPI
    protected void onMarkupReplaced(ConveyorSimpleStation<Agent> markup) {
        super.onMarkupReplaced(markup);
        // Copies this.markup after the base handling, so the process evaluates the same markup as
        // the station.
        this.process.set_markup(this.markup);
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public Scale getScale() {
        return scale;
    }

    /**
     * handleFailure and handleRepair call this with an interval of 0 and discard the returned
     * event; enterBlocker is then re-evaluated through on_UpdateEnterBlockerEvent_xjal when the
     * event executes.
     */
    public ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent(double timeInterval) {
        return new ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent(this, timeInterval);
    }

    public ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent(double timeInterval, TimeUnits units) {
        return new ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent(this, timeInterval, units);
    }

    @MireMexInternalAPI
    public ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent_absoluteTime_xjal(double absoluteTime) {
        return new ConveyorSimpleAsyncStation_xjal.UpdateEnterBlockerEvent(this, absoluteTime, true);
    }

    @MireMexInternalCodegenAPI
    public void on_UpdateEnterBlockerEvent_xjal() {
        // Makes agents held in enterBlocker be checked against hasCapacityFor again, for example
        // after a failure or repair changed isProcessOn.
        this.enterBlocker.recalculateConditions();
    }

    @Override
    public String getNameOf(Agent agent) {
        // Matches by reference against each embedded block; any other agent falls back to the base
        // class naming.
        if (agent == this.process) {
            return "process";
        } else if (agent == this.enter) {
            return "enter";
        } else if (agent == this.enterBlocker) {
            return "enterBlocker";
        } else if (agent == this.enterQueue) {
            return "enterQueue";
        } else if (agent == this.toProcessLocation) {
            return "toProcessLocation";
        } else if (agent == this.waitForProcessFinished) {
            return "waitForProcessFinished";
        } else if (agent == this.exit) {
            return "exit";
        } else {
            return agent == this.cancelMoveToProcess ? "cancelMoveToProcess" : super.getNameOf(agent);
        }
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public String getNameOf(AgentList<?> agentList) {
        return super.getNameOf(agentList);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
        return super.getAnimationSettingsOf(agentList);
    }

    /**
     * Builds the process block. Each callback forwards the process and its task to a station
     * method; those methods act on asyncTasks and do not use the processTask argument.
     */
    protected ConveyorSimpleStationProcess_xjal addLevelElements() {
        return new ConveyorSimpleStationProcess_xjal(this.getEngine(), this, (AgentList)null) {
            @Override
            public void onProcessStarted(ConveyorSimpleStationProcess_xjal.StationTask processTask) {
                ConveyorSimpleAsyncStation_xjal.this.startIdleTasks(this, processTask);
            }

            @Override
            public void onProcessFinished(ConveyorSimpleStationProcess_xjal.StationTask processTask) {
                ConveyorSimpleAsyncStation_xjal.this.finishStartedTasks(this, processTask);
            }

            @Override
            public void onFailed() {
                ConveyorSimpleAsyncStation_xjal.this.handleFailure(this);
            }

            @Override
            public void onRepaired() {
                ConveyorSimpleAsyncStation_xjal.this.handleRepair(this);
            }
        };
    }

    private void setupProcess(ConveyorSimpleStationProcess_xjal process, TableInput agentTable) {
        process.markup = this.markup;
        // Sets a manual delay, so the process does not time itself: checkAllTasksFinished ends it
        // with stopDelays once every task is finished. This matches ProcessResources.delayTime,
        // which is not implemented.
        process.delayType = Delay.Type.MANUAL;
    }

    @MireMexInternalCodegenAPI
    private void finishProcessSetup(ConveyorSimpleStationProcess_xjal process, TableInput agentTable) {
    }

    protected Enter<Agent> createEnter() {
        return new Enter(this.getEngine(), this, (AgentList)null);
    }

    private void setupEnter(Enter<Agent> enter, TableInput agentTable) {
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void finishEnterSetup(Enter<Agent> enter, TableInput agentTable) {
    }

    /**
     * Builds enterBlocker. Its condition is true when the station has no room for the agent. Its
     * onEnter marks the agent's task IDLE and makes sure a process task is enqueued.
     */
    protected Hold<Agent> initDefaults() {
        return new Hold<Agent>(this.getEngine(), this, (AgentList)null) {
            public boolean condition(Agent agent) {
                return ConveyorSimpleAsyncStation_xjal.this.isEnterBlocked(this, agent);
            }

            public void onEnter(Agent agent) {
                ConveyorSimpleAsyncStation_xjal.this.markTaskIdle(this, agent);
            }
        };
    }

    private void setupEnterBlocker(Hold<Agent> enterBlocker, TableInput agentTable) {
        // In conditional mode the condition decides whether agents may pass. This class calls
        // recalculateConditions from onInit, onItemRemoved, onTrailingEdgeExit and the update
        // event.
        enterBlocker.mode = Hold.CONDITIONAL;
        enterBlocker.nEntitiesForSelfBlock = enterBlocker._nEntitiesForSelfBlock_DefaultValue_xjal();
        enterBlocker.initiallyBlocked = enterBlocker._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void finishEnterBlockerSetup(Hold<Agent> enterBlocker, TableInput agentTable) {
    }

    /**
     * Builds enterQueue, where agents wait after enter until enterBlocker lets them through.
     */
    protected Queue<Agent> onCreated() {
        return new Queue<Agent>(this.getEngine(), this, (AgentList)null);
    }

    private void setupEnterQueue(Queue<Agent> enterQueue, TableInput agentTable) {
        enterQueue.capacity = enterQueue._capacity_DefaultValue_xjal();
        enterQueue.maximumCapacity = true;
        enterQueue.entityLocation = enterQueue._entityLocation_DefaultValue_xjal();
        enterQueue.queuing = enterQueue._queuing_DefaultValue_xjal();
        enterQueue.enableTimeout = enterQueue._enableTimeout_DefaultValue_xjal();
        enterQueue.enablePreemption = enterQueue._enablePreemption_DefaultValue_xjal();
        enterQueue.restoreEntityLocationOnExit = false;
        enterQueue.forceStatisticsCollection = enterQueue._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void finishEnterQueueSetup(Queue<Agent> enterQueue, TableInput agentTable) {
    }

    /**
     * Builds toProcessLocation. Every agent is sent to the same offsetLocation. An agent that
     * arrives while the process is already PROCESSING has its IDLE task started at once instead of
     * waiting for the next process start.
     */
    protected ConveyorMoveTo_xjal<Agent> createLevels() {
        return new ConveyorMoveTo_xjal<Agent>(this.getEngine(), this, (AgentList)null) {
            @Override
            public ILocation location(Agent agent) {
                return ConveyorSimpleAsyncStation_xjal.this.locationFor(this, agent);
            }

            @Override
            public void onEnter(Agent agent) {
                ConveyorSimpleAsyncStation_xjal.this.startMoveTaskIfIdle(this, agent);
            }
        };
    }

    private void setupToProcessLocation(ConveyorMoveTo_xjal<Agent> toProcessLocation, TableInput agentTable) {
    }

    @MireMexInternalCodegenAPI
    private void finishToProcessLocationSetup(ConveyorMoveTo_xjal<Agent> toProcessLocation, TableInput agentTable) {
    }

    /**
     * Builds waitForProcessFinished. onEnter releases agents whose task already finished, and
     * onExit checks whether the whole batch is done.
     */
    protected Delay<Agent> buildStructure() {
        return new Delay<Agent>(this.getEngine(), this, (AgentList)null) {
            public void onEnter(Agent agent, double timeOfEntering) {
                ConveyorSimpleAsyncStation_xjal.this.stopDelayIfFinished(this, agent, timeOfEntering);
            }

            public void onExit(Agent agent) {
                ConveyorSimpleAsyncStation_xjal.this.checkFinishedOnExit(this, agent);
            }
        };
    }

    private void setupWaitForProcessFinished(Delay<Agent> waitForProcessFinished, TableInput agentTable) {
        // With a manual delay, agents stay here until stopDelay is called by AsyncTask.finish,
        // enterAgent or stopDelayIfFinished.
        waitForProcessFinished.type = Delay.MANUAL;
        waitForProcessFinished.capacity = waitForProcessFinished._capacity_DefaultValue_xjal();
        waitForProcessFinished.maximumCapacity = true;
        waitForProcessFinished.entityLocation = waitForProcessFinished._entityLocation_DefaultValue_xjal();
        waitForProcessFinished.pushProtocol = waitForProcessFinished._pushProtocol_DefaultValue_xjal();
        waitForProcessFinished.restoreEntityLocationOnExit = false;
        waitForProcessFinished.forceStatisticsCollection = waitForProcessFinished._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void finishWaitForProcessFinishedSetup(Delay<Agent> waitForProcessFinished, TableInput agentTable) {
    }

    /**
     * Builds exit. Database logging is switched off, and onExit returns the agent to its
     * originating flowchart.
     */
    protected Exit<Agent> refreshOwner() {
        return new Exit<Agent>(this.getEngine(), this, (AgentList)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            public void onExit(Agent agent) {
                ConveyorSimpleAsyncStation_xjal.this.removeAndExit(this, agent);
            }
        };
    }

    private void setupExit(Exit<Agent> exit, TableInput agentTable) {
    }

    @MireMexInternalCodegenAPI
    private void finishExitSetup(Exit<Agent> exit, TableInput agentTable) {
        exit.setSpeed(10.0, MPS);
    }

    /**
     * Builds cancelMoveToProcess. This is the re-entry point for agents pulled off
     * toProcessLocation because their task finished before they arrived; doCreate wires its output
     * to waitForProcessFinished.
     */
    protected Enter<Agent> initVariables() {
        return new Enter<Agent>(this.getEngine(), this, (AgentList)null);
    }

    private void setupCancelMoveToProcess(Enter<Agent> cancelMoveToProcess, TableInput agentTable) {
        cancelMoveToProcess.locationType = cancelMoveToProcess._locationType_DefaultValue_xjal();
        cancelMoveToProcess.locationXYZInNetwork = cancelMoveToProcess._locationXYZInNetwork_DefaultValue_xjal();
        cancelMoveToProcess.addToCustomPopulation = cancelMoveToProcess._addToCustomPopulation_DefaultValue_xjal();
        cancelMoveToProcess.pushProtocol = cancelMoveToProcess._pushProtocol_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void finishCancelMoveToProcessSetup(Enter<Agent> cancelMoveToProcess, TableInput agentTable) {
    }

    /**
     * Runs when the process starts and starts every IDLE task, which schedules timeouts and
     * reports onProcessStarted for each agent. Tasks still in WAIT_FOR_ENTER are left alone; they
     * become IDLE in enterBlocker, and startMoveTaskIfIdle starts them if they reach
     * toProcessLocation while the process is PROCESSING.
     */
    private void startIdleTasks(ConveyorSimpleStationProcess_xjal process, ConveyorSimpleStationProcess_xjal.StationTask processTask) {
        this.asyncTasks.values().stream().filter((t) -> {
            return t.state == ConveyorSimpleAsyncStation_xjal.TaskState.IDLE;
        }).forEach(ConveyorSimpleAsyncStation_xjal.AsyncTask::start);
    }

    /**
     * Finishes only the STARTED tasks; IDLE tasks keep their state. resourceProvider is cleared
     * afterwards, so the next agent through enterBlocker enqueues a new process task.
     */
    private void finishStartedTasks(ConveyorSimpleStationProcess_xjal process, ConveyorSimpleStationProcess_xjal.StationTask processTask) {
        this.asyncTasks.values().stream().filter((t) -> {
            return t.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED;
        }).forEach(ConveyorSimpleAsyncStation_xjal.AsyncTask::finish);
        this.resourceProvider = null;
    }

    /**
     * Suspends every STARTED task. suspend raises an internal error for a task that is already
     * suspended, so two failures without a repair between them fail here.
     */
    private void handleFailure(ConveyorSimpleStationProcess_xjal process) {
        this.asyncTasks.values().stream().filter((t) -> {
            return t.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED;
        }).forEach(ConveyorSimpleAsyncStation_xjal.AsyncTask::suspend);
        this.markup.onFailed();
        // An interval of 0 re-evaluates enterBlocker through a scheduled event at the current
        // model time, not inside this callback.
        this.create_UpdateEnterBlockerEvent(0.0D);
    }

    /**
     * Resumes every STARTED task. resume requires the task to be suspended and otherwise raises an
     * internal error.
     */
    private void handleRepair(ConveyorSimpleStationProcess_xjal process) {
        this.asyncTasks.values().stream().filter((t) -> {
            return t.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED;
        }).forEach(ConveyorSimpleAsyncStation_xjal.AsyncTask::resume);
        this.markup.onRepaired();
        this.create_UpdateEnterBlockerEvent(0.0D);
    }

    private boolean isEnterBlocked(Hold<Agent> hold, Agent agent) {
        // Being blocked is the negation of hasCapacityFor, so a zero capacity or a running process
        // always blocks.
        return !this.hasCapacityFor(agent);
    }

    private void markTaskIdle(Hold<Agent> hold, Agent agent) {
        // When the previous batch has ended (resourceProvider is null), the first agent passing
        // enterBlocker enqueues a new ProcessResources task into the process; later agents join
        // that same batch.
        if (this.resourceProvider == null) {
            this.resourceProvider = new ConveyorSimpleAsyncStation_xjal.ProcessResources();
            this.process.enqueueTask(this.resourceProvider);
        }

        // Assumes the agent was registered by processFlowchart; an unregistered agent would make
        // get return null.
        this.asyncTasks.get(agent).state = ConveyorSimpleAsyncStation_xjal.TaskState.IDLE;
    }

    private ILocation locationFor(ConveyorMoveTo_xjal<Agent> toProcessLocation, Agent agent) {
        // Every agent gets the same target, independent of the agent.
        return this.offsetLocation(agent);
    }

    private void startMoveTaskIfIdle(ConveyorMoveTo_xjal<Agent> toProcessLocation, Agent agent) {
        // Starts the task only while the process is PROCESSING and the task is still IDLE.
        // Otherwise the task waits for startIdleTasks or is finished by enterAgent.
        if (this.getProcessState() == ConveyorSimpleStationState.PROCESSING) {
            ConveyorSimpleAsyncStation_xjal.AsyncTask task = this.asyncTasks.get(agent);
            if (task.state == ConveyorSimpleAsyncStation_xjal.TaskState.IDLE) {
                task.start();
            }
        }

    }

    private void stopDelayIfFinished(Delay<Agent> delay, Agent agent, double timeOfEntering) {
        // An agent can arrive with its task already FINISHED, for example one sent through
        // cancelMoveToProcess after finish or enterAgent pulled it off toProcessLocation. Its
        // delay is stopped at once so it goes on to exit.
        if (this.asyncTasks.get(agent).state == ConveyorSimpleAsyncStation_xjal.TaskState.FINISHED) {
            delay.stopDelay(agent);
        }

    }

    private void checkFinishedOnExit(Delay<Agent> delay, Agent agent) {
        // Each departure may leave only finished tasks, which is when the process delay is ended.
        this.checkAllTasksFinished();
    }

    private void removeAndExit(Exit<Agent> exit, Agent agent) {
        // The task is removed before acceptAgent, so once the originating flowchart has the agent,
        // canEnter, updatePosition and getFlowchartBlockRepresentative no longer find it here.
        ConveyorSimpleAsyncStation_xjal.AsyncTask task = this.asyncTasks.remove(agent);
        task.flowchart.acceptAgent(agent);
    }

    @Override
    void processFlowchart(InternalFlowchart_xjal flowchart, Agent agent) {
        // On a non-accumulating conveyor, a station that is already full when a new agent arrives
        // is reported as a deadlock. Example: capacity 3, size 3, not accumulating gives the
        // error; an accumulating conveyor skips the check.
        if (!this.markup.getConveyor().isAccumulating() && this.size() >= this.markup.getCapacity()) {
            this.markup.error(String.format("Deadlock detected for conveyor station '%s'", this.markup.getName()));
        }

        // The task starts in WAIT_FOR_ENTER. It is registered before take so that enterBlocker's
        // onEnter can find it.
        this.asyncTasks.put(agent, new ConveyorSimpleAsyncStation_xjal.AsyncTask(agent, flowchart));
        this.enter.take(agent);
    }

    @Override
    ConveyorSimpleStationProcess_xjal getProcess() {
        return this.process;
    }

    /**
     * Returns true only when the process is not on, the capacity is non-zero and size is below
     * capacity. Example: capacity 2 with the process off gives true at size 1 and false at size 2.
     * Capacity 0 gives false, and so does a running process.
     */
    boolean hasCapacityFor(Agent agent) {
        if (!this.isProcessOn() && this.markup.getCapacity() != 0) {
            return this.size() >= this.markup.getCapacity() ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Returns a position in meters on the station's conveyor; a station offset of 5 m gives about
     * 4.9997 m.
     */
    LocationConveyorOffset offsetLocation(Agent agent) {
        // stop slightly before the station offset
        double offset = this.markup.getOffset(METER) - 0.00030000000000000003;
        return new LocationConveyorOffset(this.markup.getConveyor(), offset);
    }

    @Override
    public Agent removeInternal(Agent agent) {
        AsyncTask task = this.asyncTasks.remove(agent);
        if (task == null) {
            return null;
        } else {
            // Takes the agent out of the first block that holds it, checking enterQueue, then
            // toProcessLocation, then waitForProcessFinished. The short-circuit stops at the first
            // successful remove.
            if (this.enterQueue.remove(agent) == null && this.toProcessLocation.remove(agent) == null) {
                this.waitForProcessFinished.remove(agent);
            }

            // Removing an unfinished task can leave only finished ones, so the batch end is
            // checked here too.
            this.checkAllTasksFinished();
            return agent;
        }
    }

    /**
     * The item's agent is the key looked up in the station. The blocker is re-checked because the
     * station size may have dropped.
     */
    @Override
    void onItemRemoved(ConveyorItem item) {
        super.onItemRemoved(item);
        // Items whose agent has no task here make removeInternal return null and change nothing in
        // the blocks.
        this.removeInternal(item.getAgent());
        this.enterBlocker.recalculateConditions();
    }

    @Override
    void onInit() {
        // Gives enterBlocker its first evaluation once the station is initialized.
        this.enterBlocker.recalculateConditions();
    }

    @Override
    void onTrailingEdgeExit(ConveyorItem item) {
        super.onTrailingEdgeExit(item);
        // The item leaving the station can change the occupancy that hasCapacityFor checks, so
        // held agents are re-evaluated after the base handling.
        this.enterBlocker.recalculateConditions();
    }

    /**
     * An IDLE task is set straight to FINISHED without start, so no timeout is set and
     * markup.onProcessStarted and onProcessFinished are not called; the agent is then released
     * toward exit. A STARTED task goes through finish with its callbacks. A missing task,
     * WAIT_FOR_ENTER or FINISHED has no effect.
     */
    @Override
    void enterAgent(Agent agent) {
        ConveyorSimpleAsyncStation_xjal.AsyncTask task = this.asyncTasks.get(agent);
        if (task != null) {
            if (task.state == ConveyorSimpleAsyncStation_xjal.TaskState.IDLE) {
                task.state = ConveyorSimpleAsyncStation_xjal.TaskState.FINISHED;
                if (this.toProcessLocation.remove(agent) != null) {
                    this.cancelMoveToProcess.take(agent);
                } else {
                    this.waitForProcessFinished.stopDelay(agent);
                }
            } else if (task.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED) {
                task.finish();
            }

        }
    }

    @Override
    boolean canEnter(Agent agent) {
        ConveyorSimpleAsyncStation_xjal.AsyncTask task = this.asyncTasks.get(agent);
        // Only agents whose task is STARTED may enter; unregistered agents get false.
        return task == null ? false : task.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED;
    }

    /**
     * Acts only while a process task exists. Example: tasks A FINISHED and B STARTED leaves the
     * process delay running. Once B is FINISHED, no task is unfinished and stopDelays is called.
     * An empty map also counts as all finished.
     */
    private void checkAllTasksFinished() {
        if (this.resourceProvider != null) {
            boolean anyNotFinished = this.asyncTasks.values().stream().anyMatch((t) -> {
                return t.state != ConveyorSimpleAsyncStation_xjal.TaskState.FINISHED;
            });
            if (!anyNotFinished) {
                this.process.stopDelays();
            }

        }
    }

    @Override
    void build() {
        super.build();
        // Fails with a NullPointerException if no markup is set, before the station attaches
        // itself to the markup's library descriptor.
        Objects.requireNonNull(this.markup);
        ((ConveyorSimpleStationDescriptor)this.markup.getLibraryDescriptor()).attachStation(this);
        // toProcessLocation is built last, after the base build and the descriptor attachment.
        this.toProcessLocation.build();
    }

    /**
     * Refreshes the item position only for agents tracked by this station.
     */
    public void updatePosition(Agent agent) {
        if (this.asyncTasks.containsKey(agent)) {
            MaterialItemExtension.ext(agent).getPathController().refreshItemPosition(agent);
        }

    }

    @Override
    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
        // A tracked agent is represented by the block of the flowchart that sent it; any other
        // agent is represented by the station itself.
        ConveyorSimpleAsyncStation_xjal.AsyncTask task = this.asyncTasks.get(agent);
        return task == null ? this : task.flowchart.getFlowchartBlockRepresentative(agent);
    }

    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative() {
        return this;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    private void addLevelElements2() {
        // Adds no elements; level3 stays empty.
        this.level3.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return this.levels2;
    }

    @MireMexInternalCodegenAPI
    private void afterLevelCreation() {
    }

    private void createLevel() {
        // The level is appended after the base class levels, so getLevels lists the inherited
        // levels first.
        this.level3 = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0D, true, true);
        this.levels2 = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level3});
        this.afterLevelCreation();
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return this.presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return this.icon;
    }

    /**
     * The blocks are created here, and again in instantiateBaseStructure_xjal.
     */
    public ConveyorSimpleAsyncStation_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorSimpleAsyncStation_xjal> population) {
        super(engine, owner, population);
        this.createEmbeddedObjects();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        this.updateOwnerReferences();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        this.createEmbeddedObjects();
    }

    @MireMexInternalCodegenAPI
    private void createEmbeddedObjects() {
        // The order of creation matches the order used by doCreate, doStart, onDestroy and
        // doFinish. The level is created after the blocks, and the owner references are cached
        // last.
        this.process = this.addLevelElements();
        this.enter = this.createEnter();
        this.enterBlocker = this.initDefaults();
        this.enterQueue = this.onCreated();
        this.toProcessLocation = this.createLevels();
        this.waitForProcessFinished = this.buildStructure();
        this.exit = this.refreshOwner();
        this.cancelMoveToProcess = this.initVariables();
        this.createLevel();
        this.updateOwnerReferences();
    }

    @MireMexInternalCodegenAPI
    private void updateOwnerReferences() {
        // Both cached references are null when the owner is not a ConveyorSystem_xjal.
        // onOwnerChanged_xjal refreshes them.
        this.conveyorSystem_xjal = this.get_ConveyorSystem_xjal();
        this.mHLSettings = this.get_MHLSettings();
    }

    /**
     * Creates no blocks; instantiateBaseStructure_xjal is the other path in this class that calls
     * createEmbeddedObjects.
     */
    public ConveyorSimpleAsyncStation_xjal() {
    }

    /**
     * Like the no-argument constructor, creates no blocks here.
     */
    public ConveyorSimpleAsyncStation_xjal(ConveyorSimpleStation<Agent> markup) {
        super(markup);
    }

    @MireMexInternalCodegenAPI
    private void resetCreationState() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        this.resetCreationState();
        this.initPlainVariables();
        this.onCreatePresentation();
        this.addLevelElements2();
        // level3 is initialized before the presentation, which receives it as its level.
        this.level3.initialize();
        this.presentation.initialize_xjal(false, false, new Object[]{this.level3});
        this.resetCreationState();
        this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleAsyncStation_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
        this.icon.setIconOffsets(0.0D, 0.0D);
        // agentTable is null for every block, so the setup methods read no table data.
        TableInput agentTable = null;
        this.setupProcess(this.process, agentTable);
        this.finishProcessSetup(this.process, agentTable);
        this.process.createAsEmbedded();
        agentTable = null;
        this.setupEnter(this.enter, agentTable);
        this.finishEnterSetup(this.enter, agentTable);
        this.enter.createAsEmbedded();
        agentTable = null;
        this.setupEnterBlocker(this.enterBlocker, agentTable);
        this.finishEnterBlockerSetup(this.enterBlocker, agentTable);
        this.enterBlocker.createAsEmbedded();
        agentTable = null;
        this.setupEnterQueue(this.enterQueue, agentTable);
        this.finishEnterQueueSetup(this.enterQueue, agentTable);
        this.enterQueue.createAsEmbedded();
        agentTable = null;
        this.setupToProcessLocation(this.toProcessLocation, agentTable);
        this.finishToProcessLocationSetup(this.toProcessLocation, agentTable);
        this.toProcessLocation.createAsEmbedded();
        agentTable = null;
        this.setupWaitForProcessFinished(this.waitForProcessFinished, agentTable);
        this.finishWaitForProcessFinishedSetup(this.waitForProcessFinished, agentTable);
        this.waitForProcessFinished.createAsEmbedded();
        agentTable = null;
        this.setupExit(this.exit, agentTable);
        this.finishExitSetup(this.exit, agentTable);
        this.exit.createAsEmbedded();
        agentTable = null;
        this.setupCancelMoveToProcess(this.cancelMoveToProcess, agentTable);
        this.finishCancelMoveToProcessSetup(this.cancelMoveToProcess, agentTable);
        this.cancelMoveToProcess.createAsEmbedded();
        // Ports are connected only after every block has been created as embedded. The chain is
        // enter, enterQueue, enterBlocker, toProcessLocation, waitForProcessFinished, exit, and
        // cancelMoveToProcess joins it at waitForProcessFinished.
        this.enter.out.connect(this.enterQueue.in);
        this.enterQueue.out.connect(this.enterBlocker.in);
        this.toProcessLocation.in.connect(this.enterBlocker.out);
        this.exit.in.connect(this.waitForProcessFinished.out);
        this.toProcessLocation.out.connect(this.waitForProcessFinished.in);
        this.cancelMoveToProcess.out.connect(this.waitForProcessFinished.in);
        this.setupInitialConditions_xjal(ConveyorSimpleAsyncStation_xjal.class);
        this.postCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The blocks start in the same order in which they were created.
        this.process.startAsEmbedded();
        this.enter.startAsEmbedded();
        this.enterBlocker.startAsEmbedded();
        this.enterQueue.startAsEmbedded();
        this.toProcessLocation.startAsEmbedded();
        this.waitForProcessFinished.startAsEmbedded();
        this.exit.startAsEmbedded();
        this.cancelMoveToProcess.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        this.initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void postCreate() {
    }

    @MireMexInternalCodegenAPI
    private void onCreatePresentation() {
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
        // Returns null unless the direct owner is a ConveyorSystem_xjal.
        Agent owner = this.getOwner();
        if (owner instanceof ConveyorSystem_xjal) {
            return (ConveyorSystem_xjal)owner;
        } else {
            return null;
        }
    }

    public MHLSettings get_MHLSettings() {
        // Returns null when there is no owning conveyor system or when that system has no
        // settings.
        ConveyorSystem_xjal system = this.get_ConveyorSystem_xjal();
        if (system != null) {
            MHLSettings settings = system.get_MHLSettings();
            if (settings != null) {
                return settings;
            }
        }

        return null;
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // Falls back to a new list when the base class returns null, then appends all eight
        // blocks.
        List<Object> _embeddedObjects = super.getEmbeddedObjects();
        if (_embeddedObjects == null) {
            _embeddedObjects = new LinkedList();
        }

        ((List)_embeddedObjects).add(this.process);
        ((List)_embeddedObjects).add(this.enter);
        ((List)_embeddedObjects).add(this.enterBlocker);
        ((List)_embeddedObjects).add(this.enterQueue);
        ((List)_embeddedObjects).add(this.toProcessLocation);
        ((List)_embeddedObjects).add(this.waitForProcessFinished);
        ((List)_embeddedObjects).add(this.exit);
        ((List)_embeddedObjects).add(this.cancelMoveToProcess);
        return _embeddedObjects;
    }

    @Override
    public AgentList<? extends ConveyorSimpleAsyncStation_xjal> getPopulation() {
        return (AgentList<? extends ConveyorSimpleAsyncStation_xjal>)super.getPopulation();
    }

    @Override
    public List<? extends ConveyorSimpleAsyncStation_xjal> agentsInRange(double radius) {
        return (List<? extends ConveyorSimpleAsyncStation_xjal>)super.agentsInRange(radius);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The blocks are destroyed before the base class tears down the station.
        this.process.onDestroy();
        this.enter.onDestroy();
        this.enterBlocker.onDestroy();
        this.enterQueue.onDestroy();
        this.toProcessLocation.onDestroy();
        this.waitForProcessFinished.onDestroy();
        this.exit.onDestroy();
        this.cancelMoveToProcess.onDestroy();
        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // Here the base class finishes first, then each block in creation order.
        super.doFinish();
        this.process.doFinish();
        this.enter.doFinish();
        this.enterBlocker.doFinish();
        this.enterQueue.doFinish();
        this.toProcessLocation.doFinish();
        this.waitForProcessFinished.doFinish();
        this.exit.doFinish();
        this.cancelMoveToProcess.doFinish();
    }

    /**
     * A task goes from WAIT_FOR_ENTER (registered) to IDLE (passed enterBlocker) to STARTED
     * (start) to FINISHED (finish or enterAgent). enterAgent can also move a task straight from
     * IDLE to FINISHED.
     */
    enum TaskState {
        WAIT_FOR_ENTER,
        IDLE,
        STARTED,
        FINISHED
    }

    /**
     * Supplies the station's resource settings to the process, evaluated for the first agent
     * of the asynchronous tasks.
     */
    class ProcessResources implements ConveyorSimpleStationProcess_xjal.StationTask {
        private static final long serialVersionUID = 1L;
        /**
         * The model time in seconds at which currentAgent was last chosen.
         */
        private double lastTime;
        @MireMexCustomSerialization
        private transient Agent currentAgent;

        /**
         * Re-selects at most once per model time. Example: at 12 s the first key A is chosen, and
         * further calls at 12 s reuse A even if A has since left; at 13 s the first key is read
         * again. If the map is empty, the previous agent, possibly null, is kept.
         */
        private Agent selectAgent() {
            double now = ConveyorSimpleAsyncStation_xjal.this.time(ConveyorSimpleAsyncStation_xjal.SECOND);
            if (this.currentAgent == null || this.lastTime != now) {
                this.lastTime = now;
                Iterator iterator = ConveyorSimpleAsyncStation_xjal.this.asyncTasks.keySet().iterator();
                if (iterator.hasNext()) {
                    Agent agent = (Agent)iterator.next();
                    this.currentAgent = agent;
                }
            }

            return this.currentAgent;
        }

        @Override
        public double delayTime(TimeUnits units) {
            // Never supplies a delay; the process uses a manual delay that checkAllTasksFinished
            // ends.
            throw new UnsupportedOperationException();
        }

        @Override
        public ResourcePool[][] resourceSets() {
            if (ConveyorSimpleAsyncStation_xjal.this.markup.isSeizeFromOnePool()) {
                // When seizing from one pool, returns a single empty set and leaves the choice to
                // resourcePool.
                return new ResourcePool[][]{new ResourcePool[0]};
            } else {
                Agent agent = this.selectAgent();
                return (ResourcePool[][])ConveyorSimpleAsyncStation_xjal.this.markup.resourceSets(agent, Collections.singletonList(agent));
            }
        }

        @Override
        public ResourcePool resourcePool() {
            // Returns a pool only in one-pool mode and null otherwise, the mirror image of
            // resourceSets.
            if (ConveyorSimpleAsyncStation_xjal.this.markup.isSeizeFromOnePool()) {
                Agent agent = this.selectAgent();
                return (ResourcePool)ConveyorSimpleAsyncStation_xjal.this.markup.resourcePool(agent, Collections.singletonList(agent));
            } else {
                return null;
            }
        }

        @Override
        public int resourceQuantity() {
            // This method and those below evaluate the markup for the selected agent, passing it
            // both alone and as a one-element list.
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceQuantity(agent, Collections.singletonList(agent));
        }

        @Override
        public boolean sendResources(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.sendResources(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public INode destinationNode(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceDestinationNode(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public Attractor destinationAttractor(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceDestinationAttractor(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public double destinationX(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceDestinationX(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public double destinationY(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceDestinationY(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public double destinationZ(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.resourceDestinationZ(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public boolean movingGoHome(Agent mover) {
            Agent agent = this.selectAgent();
            return ConveyorSimpleAsyncStation_xjal.this.markup.movingGoHome(agent, Collections.singletonList(agent), mover);
        }

        @Override
        public boolean resourceChoiceCondition(Agent agent, ResourcePool pool) {
            Agent current = this.selectAgent();
            // The agent argument is passed to the markup after the selected agent and its list,
            // together with the pool.
            return ConveyorSimpleAsyncStation_xjal.this.markup.getResourceChoiceCondition(current, Collections.singletonList(current), agent, pool);
        }
    }

    /**
     * Per-agent state. The agent and flowchart are final and are used by removeAndExit to return
     * the agent.
     */
    class AsyncTask implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient InternalFlowchart_xjal flowchart;
        @MireMexCustomSerialization
        private transient LocationConveyorOffset location;
        /**
         * Changed only by start, finish, markTaskIdle and enterAgent, following the order in
         * TaskState.
         */
        private ConveyorSimpleAsyncStation_xjal.TaskState state;
        private boolean suspended;
        /**
         * The model time in seconds when the current timeout was scheduled.
         */
        private double timeoutStart;
        /**
         * The remaining process time in seconds; suspend reduces it by the time already run.
         */
        private double timeoutDuration;
        private TimeoutEvent timeoutEvent;

        AsyncTask(Agent agent, InternalFlowchart_xjal flowchart) {
            this.state = ConveyorSimpleAsyncStation_xjal.TaskState.WAIT_FOR_ENTER;
            this.suspended = false;
            this.agent = agent;
            this.flowchart = flowchart;
        }

        /**
         * Only an IDLE task may start; any other state raises an internal error. In timeout mode
         * the process time is evaluated once here and scheduled, before the markup is told the
         * processing started.
         */
        void start() {
            if (this.state != ConveyorSimpleAsyncStation_xjal.TaskState.IDLE) {
                throw ConveyorSimpleAsyncStation_xjal.this.error("Internal error: Illegal task state {%s}", this.state);
            } else {
                this.state = ConveyorSimpleAsyncStation_xjal.TaskState.STARTED;
                if (ConveyorSimpleAsyncStation_xjal.this.markup.getDelayType() == ConveyorSimpleAsyncStation_xjal.CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
                    this.timeoutDuration = this.processTime(ConveyorSimpleAsyncStation_xjal.SECOND);
                    this.startTimeout(this.timeoutDuration);
                }

                ConveyorSimpleAsyncStation_xjal.this.markup.onProcessStarted(this.agent, Collections.singletonList(this.agent));
            }
        }

        /**
         * Only a STARTED task may finish, so a timeout firing after another path finished it is
         * prevented by cancelTimeout. An agent still moving is pulled off toProcessLocation and
         * re-injected through cancelMoveToProcess, where stopDelayIfFinished releases it;
         * otherwise its delay in waitForProcessFinished is stopped.
         */
        void finish() {
            if (this.state != ConveyorSimpleAsyncStation_xjal.TaskState.STARTED) {
                throw ConveyorSimpleAsyncStation_xjal.this.error("Internal error: Illegal task state {%s}", this.state);
            } else {
                this.state = ConveyorSimpleAsyncStation_xjal.TaskState.FINISHED;
                if (ConveyorSimpleAsyncStation_xjal.this.markup.getDelayType() == ConveyorSimpleAsyncStation_xjal.CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
                    this.cancelTimeout();
                }

                if (ConveyorSimpleAsyncStation_xjal.this.toProcessLocation.remove(this.agent) != null) {
                    ConveyorSimpleAsyncStation_xjal.this.cancelMoveToProcess.take(this.agent);
                } else {
                    ConveyorSimpleAsyncStation_xjal.this.waitForProcessFinished.stopDelay(this.agent);
                }

                ConveyorSimpleAsyncStation_xjal.this.markup.onProcessFinished(this.agent, Collections.singletonList(this.agent));
            }
        }

        /**
         * Example in timeout mode: a 10 s task started at 100 s and suspended at 104 s keeps 6 s
         * in timeoutDuration, and its event is cancelled. In other modes only the flag is set.
         */
        void suspend() {
            if (this.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED && !this.suspended) {
                this.suspended = true;
                if (ConveyorSimpleAsyncStation_xjal.this.markup.getDelayType() == ConveyorSimpleAsyncStation_xjal.CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
                    double elapsed = ConveyorSimpleAsyncStation_xjal.this.time(ConveyorSimpleAsyncStation_xjal.SECOND) - this.timeoutStart;
                    this.timeoutDuration -= elapsed;
                    this.cancelTimeout();
                }

            } else {
                throw ConveyorSimpleAsyncStation_xjal.this.error("Internal error: Illegal task state {%s, suspended=%s}", this.state, this.suspended);
            }
        }

        /**
         * Schedules the remaining duration from the current time. Continuing the example, resuming
         * at 120 s makes the task finish at 126 s.
         */
        void resume() {
            if (this.state == ConveyorSimpleAsyncStation_xjal.TaskState.STARTED && this.suspended) {
                this.suspended = false;
                if (ConveyorSimpleAsyncStation_xjal.this.markup.getDelayType() == ConveyorSimpleAsyncStation_xjal.CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
                    this.startTimeout(this.timeoutDuration);
                }

            } else {
                throw ConveyorSimpleAsyncStation_xjal.this.error("Internal error: Illegal task state {%s, suspended=%s}", this.state, this.suspended);
            }
        }

        /**
         * The markup is always asked for the time in SECOND, which matches how timeoutDuration and
         * timeoutStart are kept.
         */
        double processTime(TimeUnits units) {
            return ConveyorSimpleAsyncStation_xjal.this.markup.processTime(this.agent, Collections.singletonList(this.agent), ConveyorSimpleAsyncStation_xjal.SECOND);
        }

        private void cancelTimeout() {
            // Clearing the field makes a second call harmless.
            if (this.timeoutEvent != null) {
                this.timeoutEvent.cancel();
                this.timeoutEvent = null;
            }

        }

        private void startTimeout(double duration) {
            // The start time is recorded so that suspend can compute the elapsed part. The event
            // is scheduled for timeoutDuration, which equals the argument at both call sites.
            this.timeoutStart = ConveyorSimpleAsyncStation_xjal.this.time(ConveyorSimpleAsyncStation_xjal.SECOND);
            this.timeoutEvent = ConveyorSimpleAsyncStation_xjal.this.new TimeoutEvent(this, this.timeoutDuration);
        }
    }

    /**
     * A one-shot event that finishes its task when the process time runs out; it is scheduled on
     * the event executor in its constructor.
     */
    private class TimeoutEvent extends EventExecutor.Event implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient ConveyorSimpleAsyncStation_xjal.AsyncTask task;

        TimeoutEvent(ConveyorSimpleAsyncStation_xjal.AsyncTask task, double timeout) {
            this.task = task;
            ConveyorSimpleAsyncStation_xjal.this.getSettings().getEventExecutor().scheduleEventDelay(timeout, this, true);
        }

        @Override
        public void run() {
            // Relies on the task still being STARTED; finish and suspend cancel this event, so it
            // only fires for a running task.
            this.task.finish();
        }
    }

    /**
     * Re-evaluates the owning station's enterBlocker when it executes; the constructors pass
     * relative or absolute time to DynamicEvent.
     */
    public static class UpdateEnterBlockerEvent extends DynamicEvent {
        public UpdateEnterBlockerEvent(ConveyorSimpleAsyncStation_xjal owner, double timeInterval) {
            this(owner, timeInterval, false);
        }

        public UpdateEnterBlockerEvent(ConveyorSimpleAsyncStation_xjal owner, double timeInterval, TimeUnits units) {
            this(owner, timeInterval, units, false);
        }

        public UpdateEnterBlockerEvent(ConveyorSimpleAsyncStation_xjal owner, double time, boolean absoluteTime) {
            super(owner, time, absoluteTime);
        }

        public UpdateEnterBlockerEvent(ConveyorSimpleAsyncStation_xjal owner, double time, TimeUnits units, boolean absoluteTime) {
            super(owner, time, units, absoluteTime);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void execute() {
            // The base execution runs first; the owner is then cast back to the station type to
            // reach its handler.
            super.execute();
            ((ConveyorSimpleAsyncStation_xjal)this.getAgent()).on_UpdateEnterBlockerEvent_xjal();
        }
    }
}
