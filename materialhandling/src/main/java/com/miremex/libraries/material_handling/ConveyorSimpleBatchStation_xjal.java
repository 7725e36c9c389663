/*
 * Runs a batch-processing station on a conveyor: agents handed to it are collected into a Batch up
 * to the markup capacity, each is moved to its own offset on the conveyor, and the whole batch is
 * processed as one task. Agents flow enter → enterQueue → enterBlocker → toProcessLocation →
 * waitForProcessStarted → waitForProcessFinished → exit, and exit returns each one to the
 * flowchart recorded for it. The blocker admits agents only while canEnterBatch holds.
 * tryStartProcess queues the batch on the process once it is full and every member is waiting. The
 * batch field and the infos map are the state shared by all callbacks, and handleProcessFinished
 * clears the batch so the next one can form.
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
import com.miremex.engine.markup.ConveyorPath;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConveyorSimpleBatchStation_xjal extends ConveyorSimpleStation_xjal
{
  /**
   * Batch currently forming or being processed, or null between batches; created on demand by
   * onEnterBlocker and set back to null by handleProcessFinished.
   */
  @MireMexCustomSerialization
  private transient ConveyorSimpleBatchStation_xjal.Batch batch;
  /**
   * Per-agent record of the flowchart to return to, the batch joined and the target conveyor
   * location. An entry exists from processFlowchart until handleExit or removeInternal removes it,
   * and several methods use its presence to tell whether the station holds an agent.
   */
  public LinkedHashMap<Agent, ConveyorSimpleBatchStation_xjal.AgentInfo> infos = new LinkedHashMap<Agent, ConveyorSimpleBatchStation_xjal.AgentInfo>();
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleBatchStation_xjal.class);

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale = new Scale(10.0D);
  @MireMexInternalCodegenAPI
  protected static final int ITEM_INDEX = 0;
  public ConveyorSimpleStationProcess_xjal process;
  public Enter<Agent> enter;
  /**
   * Conditional hold that gates batch membership; the code re-evaluates it by calling
   * recalculateConditions after each change that can affect canEnterBatch.
   */
  public Hold<Agent> enterBlocker;
  public Queue<Agent> enterQueue;
  public Delay<Agent> waitForProcessStarted;
  public Exit<Agent> exit;
  public ConveyorMoveTo_xjal<Agent> toProcessLocation;
  /**
   * Second input into waitForProcessStarted; onWaitEnter uses it to move agents there directly,
   * bypassing toProcessLocation.
   */
  public Enter<Agent> cancelMoveToProcess;
  public Delay<Agent> waitForProcessFinished;
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_COUNT = 3;
  /**
   * Extra presentation level appended to the inherited levels by createBatchLevels; levels holds
   * the combined array returned by getLevels.
   */
  protected Level level;
  private Level[] levels;
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient ConveyorSystem_xjal conveyorSystem_xjal;
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient MHLSettings mHLSettings;

  @Override
  @MireMexInternalCodegenAPI
  protected void onMarkupReplaced(ConveyorSimpleStation<Agent> newMarkup)
  {
    super.onMarkupReplaced(newMarkup);
    // Keeps the embedded process pointing at the station's current markup after the base class
    // swaps it.
    this.process.set_markup((ConveyorSimpleStation)this.markup);

    // The timeout delay-type code selects Delay.TIMEOUT, and any other code selects Delay.MANUAL;
    // configureProcess applies the same mapping at creation.
    Delay.Type delayType = this.markup.getDelayType() == CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT ? Delay.TIMEOUT : Delay.MANUAL;

    this.process.set_delayType(delayType);
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors()
  {
    return elementDescriptors;
  }

  @Override
  public Scale getScale() {
    return scale; }

  public ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent(double time)
  {
    return new ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent(this, time);
  }

  public ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent(double time, TimeUnits units)
  {
    return new ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent(this, time, units);
  }

  @MireMexInternalAPI
  public ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent create_UpdateEnterBlockerEvent_absoluteTime_xjal(double time)
  {
    // The true flag makes the given time absolute rather than relative to now.
    return new ConveyorSimpleBatchStation_xjal.UpdateEnterBlockerEvent(this, time, true);
  }

  @MireMexInternalCodegenAPI
  public void on_UpdateEnterBlockerEvent_xjal() {
    // Re-runs the blocker condition so agents waiting in enterQueue are tested again against
    // canEnterBatch.
    this.enterBlocker.recalculateConditions();
  }

  @Override
  public String getNameOf(Agent __wrapped)
  {
    // Matches embedded blocks by identity and falls back to the base class for any other agent.
    if (__wrapped == this.process) return "process";
    if (__wrapped == this.enter) return "enter";
    if (__wrapped == this.enterBlocker) return "enterBlocker";
    if (__wrapped == this.enterQueue) return "enterQueue";
    if (__wrapped == this.waitForProcessStarted) return "waitForProcessStarted";
    if (__wrapped == this.exit) return "exit";
    if (__wrapped == this.toProcessLocation) return "toProcessLocation";
    if (__wrapped == this.cancelMoveToProcess) return "cancelMoveToProcess";
    if (__wrapped == this.waitForProcessFinished) return "waitForProcessFinished";

    return super.getNameOf(__wrapped);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent __wrapped)
  {
    return super.getAnimationSettingsOf(__wrapped);
  }

  @Override
  public String getNameOf(AgentList<?> __wrapped)
  {
    return super.getNameOf(__wrapped);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> __wrapped)
  {
    return super.getAnimationSettingsOf(__wrapped);
  }

  protected ConveyorSimpleStationProcess_xjal createProcess()
  {
    // The anonymous process forwards its start, finish, failure and repair callbacks to the
    // station's handlers, which keep the batch and blocker in step with the process.
    return new ConveyorSimpleStationProcess_xjal(getEngine(), this, null)
    {
      @Override
      public void onProcessStarted(ConveyorSimpleStationProcess_xjal.StationTask task) {
        ConveyorSimpleBatchStation_xjal.this.handleProcessStarted(this, task);
      }

      @Override
      public void onProcessFinished(ConveyorSimpleStationProcess_xjal.StationTask task) {
        ConveyorSimpleBatchStation_xjal.this.handleProcessFinished(this, task);
      }

      @Override
      public void onFailed() {
        ConveyorSimpleBatchStation_xjal.this.handleFailed(this);
      }

      @Override
      public void onRepaired() {
        ConveyorSimpleBatchStation_xjal.this.handleRepaired(this);
      }
    };
  }

  private void configureProcess(ConveyorSimpleStationProcess_xjal _this, TableInput input)
  {
    _this.markup = this.markup;
    _this.delayType = (this.markup.getDelayType() == CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT ? Delay.TIMEOUT : Delay.MANUAL);
  }

  @MireMexInternalCodegenAPI
  private void setProcessSpeed(ConveyorSimpleStationProcess_xjal _this, TableInput input) {
  }

  protected Enter<Agent> createEnter() {
    return new Enter(getEngine(), this, null);
  }

  private void configureEnter(Enter<Agent> _this, TableInput input)
  {
    // Every Enter property takes its library default.
    _this.locationType = _this._locationType_DefaultValue_xjal();
    _this.locationXYZInNetwork = _this._locationXYZInNetwork_DefaultValue_xjal();
    _this.addToCustomPopulation = _this._addToCustomPopulation_DefaultValue_xjal();
    _this.pushProtocol = _this._pushProtocol_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setEnterSpeed(Enter<Agent> _this, TableInput input) {
  }

  protected Hold<Agent> createEnterBlocker() {
    // The hold's condition is answered by isBlocked, the negation of canEnterBatch; onEnter
    // enrolls each agent that passes into the current batch.
    return new Hold<Agent>(getEngine(), this, null) {
      public boolean condition(Agent agent) {
        return ConveyorSimpleBatchStation_xjal.this.isBlocked(this, agent);
      }

      public void onEnter(Agent agent) {
        ConveyorSimpleBatchStation_xjal.this.onEnterBlocker(this, agent);
      }
    };
  }

  private void configureEnterBlocker(Hold<Agent> _this, TableInput input)
  {
    // Conditional mode makes passage depend on the condition above rather than on a fixed open or
    // closed state.
    _this.mode = Hold.CONDITIONAL;
    _this.nEntitiesForSelfBlock = _this._nEntitiesForSelfBlock_DefaultValue_xjal();
    _this.initiallyBlocked = _this._initiallyBlocked_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setEnterBlockerSpeed(Hold<Agent> _this, TableInput input) {
  }

  protected Queue<Agent> createEnterQueue() {
    return new Queue(getEngine(), this, null);
  }

  private void configureEnterQueue(Queue<Agent> _this, TableInput input)
  {
    _this.capacity = _this._capacity_DefaultValue_xjal();
    // maximumCapacity is switched on, and restoreEntityLocationOnExit is off so agents keep the
    // position they had while queued.
    _this.maximumCapacity = true;
    _this.entityLocation = _this._entityLocation_DefaultValue_xjal();
    _this.queuing = _this._queuing_DefaultValue_xjal();
    _this.enableTimeout = _this._enableTimeout_DefaultValue_xjal();
    _this.enablePreemption = _this._enablePreemption_DefaultValue_xjal();
    _this.restoreEntityLocationOnExit = false;
    _this.forceStatisticsCollection = _this._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setEnterQueueSpeed(Queue<Agent> _this, TableInput input) {
  }

  protected Delay<Agent> createWaitForProcessStarted() {
    // Entry increments the batch's arrival count and may start the process; removal decrements it,
    // so count tracks batch members present in this delay.
    return new Delay<Agent>(getEngine(), this, null) {
      public void onEnter(Agent agent, double timeout) {
        ConveyorSimpleBatchStation_xjal.this.onWaitEnter(this, agent, timeout);
      }

      public void onRemove(Agent agent) {
        ConveyorSimpleBatchStation_xjal.this.onWaitRemove(this, agent);
      }
    };
  }

  private void configureWaitForProcessStarted(Delay<Agent> _this, TableInput input)
  {
    // Manual delay: agents stay here until tryStartProcess calls stopDelayForAll.
    _this.type = Delay.MANUAL;
    _this.capacity = _this._capacity_DefaultValue_xjal();
    _this.maximumCapacity = true;
    _this.entityLocation = _this._entityLocation_DefaultValue_xjal();
    _this.pushProtocol = _this._pushProtocol_DefaultValue_xjal();
    _this.restoreEntityLocationOnExit = false;
    _this.forceStatisticsCollection = _this._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setWaitForProcessStartedSpeed(Delay<Agent> _this, TableInput input) {
  }

  protected Exit<Agent> createExit() {
    // Exit that skips database logging and, on each exit, hands the agent back to its own
    // flowchart via handleExit.
    return new Exit<Agent>(getEngine(), this, null) {
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType dbLoggingType) {
        return false;
      }

      public void onExit(Agent agent) {
        ConveyorSimpleBatchStation_xjal.this.handleExit(this, agent);
      }
    };
  }

  private void configureExit(Exit<Agent> _this, TableInput input) {
  }

  @MireMexInternalCodegenAPI
  private void setExitSpeed(Exit<Agent> _this, TableInput input)
  {
    // Fixed exit speed of 10 metres per second.
    _this.setSpeed(10.0D, MPS);
  }

  protected ConveyorMoveTo_xjal<Agent> createToProcessLocation() {
    // Each agent's destination is the LocationConveyorOffset that Batch.addAgent stored in its
    // AgentInfo.
    return new ConveyorMoveTo_xjal<Agent>(getEngine(), this, null) {
      @Override
      public ILocation location(Agent agent) {
        return ConveyorSimpleBatchStation_xjal.this.locationOf(this, agent);
      }
    };
  }

  private void configureToProcessLocation(ConveyorMoveTo_xjal<Agent> _this, TableInput input) {
  }

  @MireMexInternalCodegenAPI
  private void setToProcessLocationSpeed(ConveyorMoveTo_xjal<Agent> _this, TableInput input)
  {
  }

  protected Enter<Agent> createCancelMoveToProcess() {
    return new Enter(getEngine(), this, null);
  }

  private void configureCancelMoveToProcess(Enter<Agent> _this, TableInput input)
  {
    _this.locationType = _this._locationType_DefaultValue_xjal();
    _this.locationXYZInNetwork = _this._locationXYZInNetwork_DefaultValue_xjal();
    _this.addToCustomPopulation = _this._addToCustomPopulation_DefaultValue_xjal();
    _this.pushProtocol = _this._pushProtocol_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setCancelMoveToProcessSpeed(Enter<Agent> _this, TableInput input) {
  }

  protected Delay<Agent> createWaitForProcessFinished() {
    // Manual delay with no callbacks; its agents are released together by handleProcessFinished.
    return new Delay(getEngine(), this, null);
  }

  private void configureWaitForProcessFinished(Delay<Agent> _this, TableInput input)
  {
    _this.type = Delay.MANUAL;
    _this.capacity = _this._capacity_DefaultValue_xjal();
    _this.maximumCapacity = true;
    _this.entityLocation = _this._entityLocation_DefaultValue_xjal();
    _this.pushProtocol = _this._pushProtocol_DefaultValue_xjal();
    _this.restoreEntityLocationOnExit = false;
    _this.forceStatisticsCollection = _this._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void setWaitForProcessFinishedSpeed(Delay<Agent> _this, TableInput input) {
  }

  private void handleProcessStarted(ConveyorSimpleStationProcess_xjal process, ConveyorSimpleStationProcess_xjal.StationTask task) {
    // Reports the start to the markup with the batch's first agent and full member list.
    this.batch.notifyProcessStarted();
  }

  /**
   * Order matters: the batch is marked finished and reported first, then the field is cleared so
   * canEnterBatch sees no batch, then the members go on to exit, and only then is the blocker
   * re-checked. Re-checking before clearing would still see a finished batch and keep the blocker
   * shut.
   */
  private void handleProcessFinished(ConveyorSimpleStationProcess_xjal process, ConveyorSimpleStationProcess_xjal.StationTask task) {
    this.batch.notifyProcessFinished();
    this.batch = null;
    this.waitForProcessFinished.stopDelayForAll();
    this.enterBlocker.recalculateConditions();
  }

  private void handleFailed(ConveyorSimpleStationProcess_xjal process) {
    // The markup reacts first, then a zero-delay UpdateEnterBlockerEvent re-tests the blocker once
    // the failure has taken effect.
    this.markup.onFailed();

    create_UpdateEnterBlockerEvent(0.0D);
  }

  private void handleRepaired(ConveyorSimpleStationProcess_xjal process) {
    // Same pattern as handleFailed: the markup reacts, then a zero-delay event re-tests the
    // blocker.
    this.markup.onRepaired();

    create_UpdateEnterBlockerEvent(0.0D);
  }
  private boolean isBlocked(Hold<Agent> blocker, Agent agent) {
    return !canEnterBatch(agent);
  }

  /**
   * The first agent through the blocker creates the batch. Each agent added gets its conveyor
   * location from Batch.addAgent, and its AgentInfo is linked to the batch for canEnter and
   * removeInternal. It relies on processFlowchart having stored the agent's info.
   */
  private void onEnterBlocker(Hold<Agent> blocker, Agent agent) {
    if (this.batch == null)
      this.batch = new ConveyorSimpleBatchStation_xjal.Batch();
    this.batch.addAgent(agent);
    this.infos.get(agent).batch = this.batch;
  }
  private void onWaitEnter(Delay<Agent> delay, Agent agent, double sequentialDelayTimeout) {
    // On a non-accumulating conveyor, the first batch member to arrive (delay size 1) triggers two
    // steps. If the batch is not at capacity, a deadlock error is raised. Then every member still
    // moving in toProcessLocation is pulled out and sent through cancelMoveToProcess into this
    // delay.
    ConveyorPath conveyor = this.markup.getConveyor();
    if ((delay.size() == 1) && (!conveyor.isAccumulating())) {
      if (this.batch.agents.size() != this.markup.getCapacity()) {
        this.markup.error(String.format("Deadlock detected for conveyor station %s", new Object[] { this.markup.getName() }));
      }
      // Example with capacity 3: A arrives first while B and C are still moving. B and C are
      // removed from toProcessLocation and taken by cancelMoveToProcess, and each then enters this
      // delay in turn. The delay size is then above 1, so this branch is not re-run for them.
      for (Agent batchAgent : this.batch.agents) {
        if (this.toProcessLocation.remove(batchAgent) != null)
          this.cancelMoveToProcess.take(batchAgent);
      }
    }
    // count rises once per member that reaches this delay; tryStartProcess starts the batch only
    // when count equals the member total.
    ConveyorSimpleBatchStation_xjal.Batch localBatch = this.batch;
    localBatch.count = localBatch.count + 1;

    tryStartProcess();
  }

  private void onWaitRemove(Delay<Agent> delay, Agent agent) {
    // Mirrors the increment in onWaitEnter, so count stays equal to the number of batch members
    // inside the delay.
    ConveyorSimpleBatchStation_xjal.Batch localBatch = this.batch;
    localBatch.count = localBatch.count - 1;
  }

  private void handleExit(Exit<Agent> exit, Agent agent) {
    // Drops the agent's record and returns it to the flowchart it came from; after this the
    // station no longer tracks the agent.
    this.infos.remove(agent).flowchart.acceptAgent(agent);
  }

  private ILocation locationOf(ConveyorMoveTo_xjal<Agent> moveTo, Agent agent) {
    // Target location for toProcessLocation, set when the agent joined the batch.
    return this.infos.get(agent).location;
  }

  /**
   * Rules: never while the process is on or the capacity is 0. With no batch, the after-unloading
   * mode also requires the station's size() to be 0; otherwise entry is allowed. With a batch,
   * entry is allowed only if it has neither started nor finished and has room. Example with
   * capacity 2: the first two agents pass and a third is held.
   */
  boolean canEnterBatch(Agent agent) {
    if ((isProcessOn()) || (this.markup.getCapacity() == 0)) {
      return false;
    }

    if (this.batch == null) {
      if (this.markup.getLoadingMode() == SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING)
        return size() == 0;
      return true;
    }if ((this.batch.started) || (this.batch.finished))
      return false;
    if (this.batch.agents.size() < this.markup.getCapacity()) {
      return true;
    }
    return false;
  }

  @Override
  void processFlowchart(InternalFlowchart_xjal flowchart, Agent agent)
  {
    // On a non-accumulating conveyor, a new arrival while a full batch has not yet started is
    // reported as a deadlock. The agent is then recorded with its flowchart and fed into enter.
    if ((!this.markup.getConveyor().isAccumulating()) && (this.batch != null) && ((this.batch.agents.size() >= this.markup.getCapacity()) && (!this.batch.started))) {
      this.markup.error(String.format("Deadlock detected for conveyor station '%s'", new Object[] { this.markup.getName() }));
    }
    this.infos.put(agent, new ConveyorSimpleBatchStation_xjal.AgentInfo(agent, flowchart));
    this.enter.take(agent);
  }

  @Override
  void build()
  {
    // After the base build, the station registers with its markup's library descriptor, and only
    // then is the move block built.
    super.build();

    ((ConveyorSimpleStationDescriptor)this.markup.getLibraryDescriptor()).attachStation(this);
    this.toProcessLocation.build();
  }

  @Override
  void enterAgent(Agent agent)
  {
    // Direct entry is rejected with an error whose message says the method is available only for
    // an asynchronous station.
    error(MaterialHandlingMessages.ErrorMessage.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.getFormattedText("stopProcess(Agent)", this.markup.getFullName()));
  }

  @Override
  boolean canEnter(Agent agent)
  {
    // True only when the process is busy, the agent is known to the station, and the agent's batch
    // has started but not finished.
    if (!super.isProcessBusy()) {
      return false;
    }
    ConveyorSimpleBatchStation_xjal.AgentInfo info = this.infos.get(agent);
    if (info == null) return false;
    Batch batch = info.batch;
    return (batch != null) && (batch.started) && (!batch.finished);
  }

  @Override
  void onInit()
  {
    // Tries to start a batch that may already be complete, then re-tests the blocker. If the
    // station is processing with fewer members than the capacity, it warns that the capacity has
    // been increased.
    tryStartProcess();
    this.enterBlocker.recalculateConditions();
    if ((getProcessState() == ConveyorSimpleStationState.PROCESSING) && 
      (this.batch.agents.size() < this.markup.getCapacity()))
      this.markup.getSpace().warning(MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.getFormattedText(this.markup.getName(), Integer.valueOf(this.markup.getCapacity()), Integer.valueOf(this.batch.agents.size())));
  }

  void tryStartProcess()
  {
    // Example with capacity 3: three members with count 2 wait, and with count 3 the batch starts.
    // The >= lets a batch larger than the capacity (capacity lowered after it formed) start too,
    // with a warning.
    if ((this.batch == null) || (this.batch.started))
      return;
    if ((this.batch.agents.size() >= this.markup.getCapacity()) && (this.batch.count == this.batch.agents.size())) {
      // started is set before enqueueing so re-entrant calls return early. Releasing the waiting
      // delay moves all members into waitForProcessFinished.
      this.batch.started = true;
      this.process.enqueueTask(this.batch);
      this.waitForProcessStarted.stopDelayForAll();
      if (this.batch.agents.size() > this.markup.getCapacity())
        this.markup.getSpace().warning(MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.getFormattedText(this.markup.getName(), Integer.valueOf(this.markup.getCapacity()), Integer.valueOf(this.batch.agents.size())));
    }
  }

  @Override
  ConveyorSimpleStationProcess_xjal getProcess()
  {
    return this.process;
  }

  @Override
  void onTrailingEdgeExit(ConveyorItem item) {
    super.onTrailingEdgeExit(item);
    // In after-unloading mode the blocker depends on the station's size, so an item leaving is a
    // reason to re-test it.
    if (this.markup.getLoadingMode() == SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING)
      this.enterBlocker.recalculateConditions();
  }

  @Override
  void onItemRemoved(ConveyorItem item)
  {
    super.onItemRemoved(item);
    // Cleans the station's own records for the removed item's agent, then re-tests the blocker
    // because the batch may now have room.
    removeInternal(item.getAgent());
    this.enterBlocker.recalculateConditions();
  }

  @Override
  public Agent removeInternal(Agent agent)
  {
    // Unknown agents return null with nothing changed. Otherwise the agent is removed from the
    // first block that holds it, tried in flow order, and then taken out of its batch.
    ConveyorSimpleBatchStation_xjal.AgentInfo info = this.infos.remove(agent);
    if (info == null) {
      return null;
    }
    if ((this.enterQueue.remove(agent) == null) && (this.toProcessLocation.remove(agent) == null) && (this.waitForProcessStarted.remove(agent) == null)) {
      this.waitForProcessFinished.remove(agent);
    }
    if (info.batch != null)
      info.batch.removeAgent(agent);
    return agent;
  }

  public void updatePosition(Agent agent)
  {
    // Only agents the station tracks get their conveyor position refreshed.
    if (this.infos.containsKey(agent))
      MaterialItemExtension.ext(agent).getPathController().refreshItemPosition(agent);
  }

  @Override
  @MireMexInternalAPI
  public FlowchartBlock getFlowchartBlockRepresentative(Agent agent)
  {
    ConveyorSimpleBatchStation_xjal.AgentInfo info = this.infos.get(agent);
    // Agents the station does not track are represented by the station itself; tracked ones defer
    // to their own flowchart.
    return info == null ? this : info.flowchart.getFlowchartBlockRepresentative(agent);
  }

  @MireMexInternalAPI
  public FlowchartBlock getFlowchartBlockRepresentative()
  {
    return this;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined()
  {
    return super.isPublicPresentationDefined();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  private void addBatchLevelElements() {
    // Adds no elements; the level stays empty apart from what it holds by default.
    this.level.addAll(new LevelElement[0]);
  }

  @Override
  public Level[] getLevels()
  {
    return this.levels;
  }

  @MireMexInternalCodegenAPI
  private void initPresentation() {
  }

  @MireMexInternalCodegenAPI
  private void initModelElements() {
  }

  @MireMexInternalCodegenAPI
  private void finishInit() {
  }

  private void createBatchLevels() {
    // The new level is appended after the inherited levels, so getLevels returns the base levels
    // first.
    this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0D, true, true);
    this.levels = ((Level[])UtilitiesArray.concatenateArrays(
      super.getLevels(), new Level[] { this.level }));
    initPresentation();
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape()
  {
    return this.presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape()
  {
    return this.icon;
  }

  public ConveyorSimpleBatchStation_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorSimpleBatchStation_xjal> population)
  {
    // Blocks are created here, but configuration and port wiring happen later in doCreate.
    super(engine, owner, population);
    createElements();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal()
  {
    super.onOwnerChanged_xjal();
    // The system and settings references depend on the owner, so they are re-read when it changes.
    linkSystems();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal()
  {
    super.instantiateBaseStructure_xjal();
    createElements();
  }

  @MireMexInternalCodegenAPI
  private void createElements() {
    // Creation order matches the order used by doCreate, doStart, getEmbeddedObjects, onDestroy
    // and doFinish. Levels and system links come after the blocks.
    this.process = createProcess();
    this.enter = createEnter();
    this.enterBlocker = createEnterBlocker();
    this.enterQueue = createEnterQueue();
    this.waitForProcessStarted = createWaitForProcessStarted();
    this.exit = createExit();
    this.toProcessLocation = createToProcessLocation();
    this.cancelMoveToProcess = createCancelMoveToProcess();
    this.waitForProcessFinished = createWaitForProcessFinished();

    createBatchLevels();
    linkSystems();
  }

  @MireMexInternalCodegenAPI
  private void linkSystems() {
    // Both may be null; get_MHLSettings also returns null when the system has no settings.
    this.conveyorSystem_xjal = get_ConveyorSystem_xjal();
    this.mHLSettings = get_MHLSettings();
  }

  public ConveyorSimpleBatchStation_xjal()
  {
  }

  public ConveyorSimpleBatchStation_xjal(ConveyorSimpleStation<Agent> markup)
  {
    super(markup);
  }

  @MireMexInternalCodegenAPI
  private void initCreateState() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate()
  {
    // Each block is configured, given its speed and created as embedded before any ports are
    // connected, so the connections join fully created blocks.
    super.doCreate();

    initCreateState();

    initBatchVariables();

    initModelElements();

    addBatchLevelElements();
    this.level.initialize();
    // The presentation is initialized with the batch level as its extra content.
    this.presentation.initialize_xjal(false, false, new Object[] { this.level });

    initCreateState();

    this.icon.initialize_xjal(
      (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleBatchStation_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
    this.icon.setIconOffsets(0.0D, 0.0D);

    configureProcess(this.process, (TableInput)null);
    setProcessSpeed(this.process, (TableInput)null);
    this.process.createAsEmbedded();

    configureEnter(this.enter, null);
    setEnterSpeed(this.enter, null);
    this.enter.createAsEmbedded();

    configureEnterBlocker(this.enterBlocker, (TableInput)null);
    setEnterBlockerSpeed(this.enterBlocker, (TableInput)null);
    this.enterBlocker.createAsEmbedded();

    configureEnterQueue(this.enterQueue, null);

    setEnterQueueSpeed(this.enterQueue, null);
    this.enterQueue.createAsEmbedded();

    configureWaitForProcessStarted(this.waitForProcessStarted, (TableInput)null);
    setWaitForProcessStartedSpeed(this.waitForProcessStarted, null);
    this.waitForProcessStarted.createAsEmbedded();

    configureExit(this.exit, (TableInput)null);
    setExitSpeed(this.exit, null);
    this.exit.createAsEmbedded();

    configureToProcessLocation(this.toProcessLocation, (TableInput)null);
    setToProcessLocationSpeed(this.toProcessLocation, null);
    this.toProcessLocation.createAsEmbedded();

    configureCancelMoveToProcess(this.cancelMoveToProcess, null);

    setCancelMoveToProcessSpeed(this.cancelMoveToProcess, null);
    this.cancelMoveToProcess.createAsEmbedded();

    configureWaitForProcessFinished(this.waitForProcessFinished, null);

    setWaitForProcessFinishedSpeed(this.waitForProcessFinished, null);
    this.waitForProcessFinished.createAsEmbedded();

    // Wiring: enter → enterQueue → enterBlocker → toProcessLocation → waitForProcessStarted →
    // waitForProcessFinished → exit, with cancelMoveToProcess as a second input to
    // waitForProcessStarted.
    this.enter.out.connect(this.enterQueue.in);
    this.enterQueue.out.connect(this.enterBlocker.in);
    this.waitForProcessStarted.in.connect(this.toProcessLocation.out);
    this.toProcessLocation.in.connect(this.enterBlocker.out);
    this.cancelMoveToProcess.out.connect(this.waitForProcessStarted.in);
    this.exit.in.connect(this.waitForProcessFinished.out);
    this.waitForProcessFinished.in.connect(this.waitForProcessStarted.out);

    setupInitialConditions_xjal(ConveyorSimpleBatchStation_xjal.class);
    finishInit();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart()
  {
    // The base station starts first, then each embedded block in creation order.
    super.doStart();
    this.process.startAsEmbedded();
    this.enter.startAsEmbedded();
    this.enterBlocker.startAsEmbedded();
    this.enterQueue.startAsEmbedded();
    this.waitForProcessStarted.startAsEmbedded();
    this.exit.startAsEmbedded();
    this.toProcessLocation.startAsEmbedded();
    this.cancelMoveToProcess.startAsEmbedded();
    this.waitForProcessFinished.startAsEmbedded();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal()
  {
    super.setupPlainVariables_xjal();

    initBatchVariables();
  }

  @MireMexInternalCodegenAPI
  private void initBatchVariables() {
  }

  public ConveyorSystem_xjal get_ConveyorSystem_xjal() { Agent owner = getOwner();
    // Any other kind of owner, or none, yields null.
    if (owner instanceof ConveyorSystem_xjal) return (ConveyorSystem_xjal)owner;
    return null; }

  public MHLSettings get_MHLSettings() {
    ConveyorSystem_xjal conveyorSystem = get_ConveyorSystem_xjal();
    if (conveyorSystem != null) {
      MHLSettings mHLSettings = conveyorSystem.get_MHLSettings();
      if (mHLSettings != null) return mHLSettings;
    }
    return null;
  }

  @Override
  public List<Object> getEmbeddedObjects()
  {
    // Starts from the base list, or a new one if the base returns null, and appends the nine
    // embedded blocks in creation order.
    List embeddedObjects = super.getEmbeddedObjects();
    if (embeddedObjects == null) embeddedObjects = new LinkedList();
    embeddedObjects.add(this.process);
    embeddedObjects.add(this.enter);
    embeddedObjects.add(this.enterBlocker);
    embeddedObjects.add(this.enterQueue);
    embeddedObjects.add(this.waitForProcessStarted);
    embeddedObjects.add(this.exit);
    embeddedObjects.add(this.toProcessLocation);
    embeddedObjects.add(this.cancelMoveToProcess);
    embeddedObjects.add(this.waitForProcessFinished);
    return embeddedObjects;
  }

  @Override
  public AgentList<? extends ConveyorSimpleBatchStation_xjal> getPopulation() {
    return (AgentList)super.getPopulation();
  }

  @Override
  public List<? extends ConveyorSimpleBatchStation_xjal> agentsInRange(double range) {
    return (List)super.agentsInRange(range);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy()
  {
    // Embedded blocks are destroyed before the base class, whereas doFinish runs the base class
    // first.
    this.process.onDestroy();
    this.enter.onDestroy();
    this.enterBlocker.onDestroy();
    this.enterQueue.onDestroy();
    this.waitForProcessStarted.onDestroy();
    this.exit.onDestroy();
    this.toProcessLocation.onDestroy();
    this.cancelMoveToProcess.onDestroy();
    this.waitForProcessFinished.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish()
  {
    super.doFinish();
    this.process.doFinish();
    this.enter.doFinish();
    this.enterBlocker.doFinish();
    this.enterQueue.doFinish();
    this.waitForProcessStarted.doFinish();
    this.exit.doFinish();
    this.toProcessLocation.doFinish();
    this.cancelMoveToProcess.doFinish();
    this.waitForProcessFinished.doFinish();
  }

  /**
   * Event that, when executed, re-tests the station's enter blocker; the constructors without a
   * flag use relative time.
   */
  public static class UpdateEnterBlockerEvent extends DynamicEvent
  {
    public UpdateEnterBlockerEvent(ConveyorSimpleBatchStation_xjal agent, double time)
    {
      this(agent, time, false);
    }

    public UpdateEnterBlockerEvent(ConveyorSimpleBatchStation_xjal agent, double time, TimeUnits units)
    {
      this(agent, time, units, false);
    }

    public UpdateEnterBlockerEvent(ConveyorSimpleBatchStation_xjal agent, double time, boolean absoluteTime)
    {
      super(agent, time, absoluteTime);
    }

    public UpdateEnterBlockerEvent(ConveyorSimpleBatchStation_xjal agent, double time, TimeUnits units, boolean absoluteTime)
    {
      super(agent, time, units, absoluteTime);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void execute()
    {
      // The base execute runs before the station callback; the cast assumes the event's agent is
      // this station type.
      super.execute();
      ((ConveyorSimpleBatchStation_xjal)getAgent()).on_UpdateEnterBlockerEvent_xjal();
    }
  }

  /**
   * agent and flowchart are fixed when the agent enters via processFlowchart; batch is set by
   * onEnterBlocker and location by Batch.addAgent.
   */
  class AgentInfo
    implements Serializable
  {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Agent agent;

    @MireMexCustomSerialization
    private final transient InternalFlowchart_xjal flowchart;

    @MireMexCustomSerialization
    private transient ConveyorSimpleBatchStation_xjal.Batch batch;

    @MireMexCustomSerialization
    private transient LocationConveyorOffset location;
    AgentInfo(Agent agent, InternalFlowchart_xjal flowchart)
    {
      this.agent = agent;
      this.flowchart = flowchart;
    }
  }

  /**
   * Group of agents processed as one StationTask. Every task method passes the first member and
   * the full list to the markup, so they need a non-empty agents list, because get(0) on an empty
   * list throws.
   */
  class Batch
    implements ConveyorSimpleStationProcess_xjal.StationTask
  {
    private static final long serialVersionUID = 1L;
    @MireMexCustomSerialization
    private final transient List<Agent> agents;

    /**
     * count is the number of members in waitForProcessStarted, started is set by tryStartProcess,
     * and finished is set by notifyProcessFinished.
     */
    private int count = 0;
    private boolean started = false;
    private boolean finished = false;

    /**
     * Placement point for the next member, starting just short of the markup's offset in metres
     * and moving back with each agent added.
     */
    private double offset = ConveyorSimpleBatchStation_xjal.this.markup.getOffset(ConveyorSimpleBatchStation_xjal.METER) - 0.00030000000000000003D;

    Batch() {
      this.agents = new ArrayList();
    }

    void addAgent(Agent agent) {
      this.agents.add(agent);
      ConveyorPath conveyor = ConveyorSimpleBatchStation_xjal.this.markup.getConveyor();
      // Each member's location is fixed at the offset current when it joins, so members are laid
      // out in join order.
      ConveyorSimpleBatchStation_xjal.this.infos.get(agent).location = new LocationConveyorOffset(conveyor, this.offset);

      // the next agent of the batch is placed behind this one, keeping the conveyor gap
      ConveyorItem item = MaterialItemExtension.ext(agent).getConveyorItem();
      double gap = conveyor.getGap(ConveyorSimpleBatchStation_xjal.METER);
      // Example: a markup offset of 5 m gives a first offset of 4.9997. A 1 m item with a 0.5 m
      // gap then moves the offset to 4.9997 - 1.5003 = 3.4994 for the next member.
      this.offset -= item.getSize() + gap + 0.00030000000000000003D;
    }

    void notifyProcessStarted() {
      ConveyorSimpleBatchStation_xjal.this.markup.onProcessStarted(this.agents.get(0), this.agents);
    }

    void notifyProcessFinished() {
      // finished is set before the markup callback, so canEnterBatch already refuses entry during
      // that callback.
      this.finished = true;
      ConveyorSimpleBatchStation_xjal.this.markup.onProcessFinished(this.agents.get(0), this.agents);
    }

    void removeAgent(Agent agent) {
      // Only the list changes; locations already assigned to other members and the running offset
      // stay as they are.
      this.agents.remove(agent);
    }

    @Override
    public double delayTime(TimeUnits units)
    {
      // Process time comes from the markup for this batch, in the requested units.
      return ConveyorSimpleBatchStation_xjal.this.markup.processTime(this.agents.get(0), this.agents, units);
    }

    @Override
    public ResourcePool[][] resourceSets()
    {
      // In one-pool mode a single empty set is returned and the pool comes from resourcePool
      // instead; otherwise the markup supplies the sets.
      if (ConveyorSimpleBatchStation_xjal.this.markup.isSeizeFromOnePool()) {
        return new ResourcePool[][] { { } };
      }

      return (ResourcePool[][])ConveyorSimpleBatchStation_xjal.this.markup.resourceSets(this.agents.get(0), this.agents);
    }

    @Override
    public ResourcePool resourcePool()
    {
      // Gives a pool only in one-pool mode, and null otherwise.
      return ConveyorSimpleBatchStation_xjal.this.markup.isSeizeFromOnePool() ? (ResourcePool)ConveyorSimpleBatchStation_xjal.this.markup.resourcePool(this.agents.get(0), this.agents) : null;
    }

    @Override
    public int resourceQuantity() {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceQuantity(this.agents.get(0), this.agents);
    }

    @Override
    public boolean sendResources(Agent resourceUnit)
    {
      // This and the destination and choice methods below forward the request to the markup along
      // with the batch's first agent and member list.
      return ConveyorSimpleBatchStation_xjal.this.markup.sendResources(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public INode destinationNode(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceDestinationNode(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public Attractor destinationAttractor(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceDestinationAttractor(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public double destinationX(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceDestinationX(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public double destinationY(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceDestinationY(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public double destinationZ(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.resourceDestinationZ(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public boolean movingGoHome(Agent resourceUnit)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.movingGoHome(this.agents.get(0), this.agents, resourceUnit);
    }

    @Override
    public boolean resourceChoiceCondition(Agent resourceUnit, ResourcePool pool)
    {
      return ConveyorSimpleBatchStation_xjal.this.markup.getResourceChoiceCondition(this.agents.get(0), this.agents, resourceUnit, pool);
    }
  }
}
