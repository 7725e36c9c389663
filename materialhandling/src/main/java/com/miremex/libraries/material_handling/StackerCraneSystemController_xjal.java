/*
 * Coordinates a stacker crane system whose cranes are each driven by their own crane agent. build
 * creates one agent per crane in the markup. Seize requests wait in per-crane and system-wide
 * lists until processSeizeQueue binds each agent to a crane. Tasks wait in each crane's queue
 * until processTaskQueue moves them into currentTasks, and updateSystem then starts them and
 * assigns master or slave states. Three pending zero-delay event fields join these passes, so each
 * runs at most once per instant and seizes resolve before tasks. Coordinate helpers map between
 * the markup's space and the system's local frame, where a crane's rail sits at a fixed x and its
 * base travels in y.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.CraneProgram;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import com.miremex.engine.markup.StackerCraneMovementMode;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageResourceManagementUnitState;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemLocation;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneState;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Controller of a {@link StackerCraneSystem}. Every single {@link StackerCrane} is represented by
 * a {@link StackerCrane_xjal StackerCrane_xjal agent}. This controller handles seize requests, passes
 * tasks to agents and handles crane events.
 */
public class StackerCraneSystemController_xjal extends MHLBlock_xjal implements ICraneControllerNew, INestedObject, IStorageRetrievalSystemController {

  /**
   * Markup of the crane system this controller serves. build reads its cranes, and every
   * coordinate helper reads its position, rotation, rail offset and outside-level z, so it must be
   * set before build and before any conversion.
   */
  public StackerCraneSystem markup;

  /**
   * Filled lazily by getParameterNames with the parent's names plus "markup". Because it is
   * static, all instances of this class share it.
   */
  @MireMexInternalCodegenAPI
  private static String[] cachedParameterNames;

  /**
   * Pending zero-delay event that runs updateSystem. It is non-null while one is scheduled, which
   * lets scheduleSystemUpdate coalesce further calls in the same instant into that single event.
   */
  private EventExecutor.Event taskUpdateEvent;

  /**
   * Set by addTask when the first time-mode movement task arrives, and reset only by
   * resetPlainVariables. While it is set, every crane's bounds span the whole storage width and
   * updateSystem skips validateManualTargets.
   */
  private boolean timeModeActive;

  /**
   * Pending event for processSeizeQueue. The task and update events run it first while it is still
   * pending, so seizes are assigned before tasks are selected in the same instant.
   */
  private EventExecutor.Event seizeProcessEvent;

  /**
   * Pending event for processTaskQueue. It is cleared before the queue is processed, so a task
   * added during that pass schedules a new pass.
   */
  private EventExecutor.Event taskProcessEvent;

  /**
   * Track the allocation requests.
   */
  private long sequenceCounter;

  private static final boolean debugMode = false;

  /**
   * Compares tasks by their effective type first and by their priority then
   */
  public static final Comparator<StackerCraneTask> majorTaskComparator = new Comparator() {
    // Ordering used by updateSystem, which sorts with the reversed comparator. A task of a later
    // effective type, or with a higher priority within the same type, is therefore placed first.
    public int compareMajor(StackerCraneTask c1, StackerCraneTask c2) {
      return StackerCraneSystemController_xjal.compareTasks(c1, c2);
    }

    @Override
    public int compare(Object o1, Object o2) {
      // The comparator is declared raw, so the objects are cast here. Comparing anything other
      // than a StackerCraneTask throws ClassCastException.
      return compareMajor((StackerCraneTask) o1, (StackerCraneTask) o2);
    }
  };

  /**
   * For manual move operation: use this callback to pick and process next manual movement task
   */
  private StackerCraneSystemController_xjal.ManualMovementListener doneListener;

  /**
   * Mapping between crane system cranes and the crane controllers for them
   */
  private LinkedHashMap<StackerCrane,StackerCrane_xjal> craneControllers = new LinkedHashMap<>();

  /**
   * Mapping between running tasks and the cranes
   * Null value indicates that the crane is ready for the next task processing
   */
  private LinkedHashMap<StackerCrane,StackerCraneTask> currentTasks = new LinkedHashMap<>();

  /**
   * Seize request information per agent
   */
  private LinkedHashMap<Agent,StackerCraneSystemController_xjal.ItemInfo> seizeInfos = new LinkedHashMap<>();

  /**
   * Seize requests mapping for all crane controllers in the system
   */
  private LinkedHashMap<Crane,List<StackerCraneSystemController_xjal.ItemInfo>> seizeRequests = new LinkedHashMap<>();

  @MireMexInternalCodegenAPI
  private static Map<String,IElementDescriptor> elementDescriptors = createElementDescriptors(StackerCraneSystemController_xjal.class);

  /**
   * getScale returns this scale. The coordinate helpers derive their scale factor from it and from
   * the scale of the markup's space.
   */
  @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
  )
  public static final Scale scale = new Scale(10.0);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  @MireMexInternalCodegenAPI
  private static final AgentAnimationSettings animationSettings =
      new AgentAnimationSettings(1000L, 1000000000L);

  /**
   * After build, holds one crane agent for each crane of the markup. doCreate also creates agents
   * up to a count of 100 through createInitialCranes, and build appends the bound agents after
   * those.
   */
  @MireMexCustomProposalType(
      value = MireMexCustomProposalType.Label.POPULATION,
      customText = "StackerCrane_xjal"
  )
  public _stackerCranePopulation_Population stackerCranePopulation = new _stackerCranePopulation_Population(this);

  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 2;

  /**
   * Presentation level made in createLevel. levels holds the parent's levels followed by this one.
   */
  protected Level level;

  private Level[] levels;

  /**
   * Holds the owner when the owner is an MHLSettings, otherwise null. It is refreshed on
   * construction and whenever the owner changes.
   */
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient MHLSettings mHLSettings;

  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false,
      ColorConstants.black, 1.0, StackerCraneSystemController_xjal.LINE_STYLE_SOLID,
      StackerCraneSystemController_xjal.ARROW_NONE, 0.0);

  /**
   * The default markup is null. build needs a non-null markup, supplied through set_markup,
   * setParameter or the markup constructor.
   */
  @MireMexInternalCodegenAPI
  public StackerCraneSystem _markup_DefaultValue_xjal() {
    return null;
  }

  /**
   * A reference-equal value is ignored. Otherwise the new markup is stored and the change hooks
   * run with the previous value.
   */
  public void set_markup(StackerCraneSystem markup) {
    if(markup == this.markup) {
      return;
    }
    StackerCraneSystem prevValue = this.markup;
    this.markup = markup;
    onChange_markup_xjal(prevValue);
    onChange();
  }

  /**
   * Re-runs the markup change hook, passing the current markup as the previous value.
   */
  protected void onChange_markup() {
    onChange_markup_xjal(markup);
  }

  @MireMexInternalCodegenAPI
  protected void onChange_markup_xjal(StackerCraneSystem prevValue) {
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    markup = _markup_DefaultValue_xjal();
  }

  /**
   * Only "markup" is handled here. With callOnChange the setter and its hooks run; without it the
   * field is written directly. Any other name goes to the parent.
   */
  @Override
  public boolean setParameter(String parameter, Object value, boolean callOnChange) {
    switch (parameter) {
    case "markup":
      if(callOnChange) {
        set_markup(((StackerCraneSystem)value));
      } else {
        markup = ((StackerCraneSystem)value);
      }
      return true;
    }
    return super.setParameter(parameter, value, callOnChange);
  }

  @Override
  public <T> T getParameter(String parameter) {
    switch (parameter) {
    case "markup":
      return (T) markup;
    }
    return super.getParameter(parameter);
  }

  @Override
  public String[] getParameterNames() {
    // The array is built once, from the parent's names followed by "markup", and is returned as
    // the same array on every later call.
    if(cachedParameterNames == null) {
      ArrayList<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      names.add("markup");
      cachedParameterNames = names.toArray(new String[names.size()]);
    }
    return cachedParameterNames;
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String,IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  public Scale getScale() {
    return scale;
  }

  @Override
  public String getNameOf(Agent agent) {
    return super.getNameOf(agent);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> population) {
    // Only this controller's own crane population gets a name here. Any other population is named
    // by the parent.
    if(population == stackerCranePopulation) {
      return "stackerCranePopulation";
    }
    return super.getNameOf(population);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population) {
    return super.getAnimationSettingsOf(population);
  }

  public StackerCrane_xjal stackerCranePopulation(int index) {
    return stackerCranePopulation.get(index);
  }

  /**
   * Creates a crane agent with default parameters through the population callbacks and starts it.
   * The agent takes the next free index.
   */
  public StackerCrane_xjal add_stackerCranePopulation() {
    int index = stackerCranePopulation.size();
    StackerCrane_xjal newAgent = instantiate_stackerCranePopulation_xjal(index);
    stackerCranePopulation.callSetupParameters(newAgent, index);
    stackerCranePopulation.callCreate(newAgent, index);
    newAgent.start();
    return newAgent;
  }

  /**
   * Creates a crane agent bound to one markup crane. Unlike the no-argument variant,
   * callSetupParameters is not invoked, so the name, markup and controller written here are not
   * replaced with defaults before create and start.
   */
  public StackerCrane_xjal add_stackerCranePopulation(String name, StackerCrane markup,
      StackerCraneSystemController_xjal controller) {
    int index = stackerCranePopulation.size();
    StackerCrane_xjal newAgent = instantiate_stackerCranePopulation_xjal(index);
    newAgent.markParametersAreSet();
    newAgent.name = name;
    newAgent.markup = markup;
    newAgent.controller = controller;
    stackerCranePopulation.callCreate(newAgent, index);
    newAgent.start();
    return newAgent;
  }

  public boolean remove_stackerCranePopulation(StackerCrane_xjal agent) {
    // An agent that is not in the population yields false and nothing else happens. Otherwise the
    // agent is detached from the flowchart, marked destroyed and its USD objects are removed.
    if(!(stackerCranePopulation._remove(agent))) {
      return false;
    }
    agent.removeFromFlowchart();
    agent.setDestroyed();
    agent.removeUsdObjects();
    return true;
  }

  protected StackerCrane_xjal instantiate_stackerCranePopulation_xjal(int index) {
    // The new agent joins the population as soon as it is constructed, before its parameters are
    // set up or it is created.
    StackerCrane_xjal agent = new StackerCrane_xjal(getEngine(), this, stackerCranePopulation);
    stackerCranePopulation._add(agent);
    return agent;
  }

  /**
   * Restores the crane agent's name, markup and controller to the agent's own defaults.
   */
  private void resetCraneDefaults(StackerCrane_xjal agent, int index, TableInput tableInput) {
    agent.name = agent._name_DefaultValue_xjal();
    agent.markup = agent._markup_DefaultValue_xjal();
    agent.controller = agent._controller_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void initCraneEnvironment(StackerCrane_xjal agent, int index, TableInput tableInput) {
    agent.setEnvironment(this);
  }

  /**
   * Creates a crane controller agent for every crane of the system.
   */
  @Override
  public void build() {
    super.build();
    // A system without cranes is rejected before the controller registers itself or creates any
    // crane agent.
    if(markup.getStackerCranes().isEmpty()) {
      throw error(MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_IS_EMPTY.getFormattedText(markup.getFullName()));
    }

    ((StackerCraneSystemDescriptor)markup.getLibraryDescriptor()).setController(this);
    // Register this system controller for the crane system.
    seizeRequests.put(markup, new LinkedList<>());

    // Cranes are registered in markup order, so the iteration order of craneControllers follows
    // getStackerCrane indices. Each crane also gets its own empty seize list next to the
    // system-wide list keyed by the markup.
    for(StackerCrane crane : (List<StackerCrane>)markup.getStackerCranes()) {
      StackerCrane_xjal craneController = add_stackerCranePopulation(crane.getName(), crane, this);
      craneControllers.put(crane, craneController);
      craneController.build();
      seizeRequests.put(crane, new LinkedList<>());
    }
  }

  /**
   * An index outside 0 to the crane count minus one yields null instead of an exception. A valid
   * index resolves through the markup's crane at that index.
   */
  private StackerCrane_xjal getCraneByIndex(int craneIndex) {
    return (craneIndex < 0 || craneIndex >= craneControllers.size()) ? 
        null : 
        getCraneController(markup.getStackerCrane(craneIndex));
  }

  /**
   * Called by a crane agent when one of its tasks ends. The done listener is notified for every
   * finished task. The rest of the method only runs when the task is still the crane's current
   * one, so a task that was replaced or discarded does not change the queues.
   */
  void onTaskFinished(StackerCrane_xjal crane, StackerCraneTask task) {
    logDebug("Task finish: %s", task);
    task.notifyDone();
    if(task != currentTasks.get(crane.markup)) {
      return;
    }
    Crane taskCrane = task.getCrane();
    // After a finished seize move, the seized agent is lifted to the rail height in the local
    // frame if it sits lower. For example, an agent at local z 0 with a 2 m rail ends at
    // toPixels(2 m).
    if(taskCrane instanceof StackerCrane stackerCrane) {
      if(task.getType() == CraneUtils.CraneTaskType.TO_SEIZE) {
        // Keep the seized agent not lower than the rail
        double railHeight = toPixels(stackerCrane.getStackerCraneSystem().getRailHeight(METER), METER);
        Agent agent = (Agent)task.getAssociatedObject();
        Position position = agent.getPosition();
        Point point = absoluteToRelativeCoordinates(position);
        toPixels(agent.getHeight(METER), METER);
        if(point.getZ() < railHeight) {
          point.z = railHeight;
          position.setLocation(relativeToAbsoluteCoordinates(point));
          agent.setPosition(position);
        }
      }
    }
    // Both passes are scheduled before the entry is removed. They run later in the same instant,
    // by which time the crane has no current task and processTaskQueue treats it as free.
    scheduleTaskProcessing();
    scheduleSystemUpdate();
    // The two-argument remove only drops the entry if it still maps to this task object.
    currentTasks.remove(crane.markup, task);
    // A managed task with a further movement pending leaves the state to that movement. In every
    // other case, a finished home move puts the crane out of cycle.
    if(task.isManaged() && crane.hasMovementTask()) {
      return;
    }
    if(task.getType() == CraneUtils.CraneTaskType.TO_HOME) {
      crane.enterState(CraneBridgeSmartState.OUT_OF_CYCLE);
    }
  }

  void onMovementTaskUpdated(StackerCrane_xjal crane, MovementTask task) {
  }

  boolean isTimeModeActive() {
    return timeModeActive;
  }

  /**
   * Gives the next queued task to every crane that is not failed and has no task to finish first
   */
  private void processTaskQueue() {
    logDebug("Processing TaskQueue");
    for(StackerCrane_xjal crane : craneControllers.values()) {
      // processTaskQueue skips suspended cranes, so their queues wait until repair schedules a new
      // pass.
      if(crane.isSuspended()) {
        continue;
      }

      StackerCraneTask currentTask = currentTasks.get(crane.markup);
      // Home moves and idle waits may be replaced by a newly queued task. Any other current task
      // must finish first.
      boolean needTaskSelection = (currentTask == null) || (currentTask.getType() == 
          CraneUtils.CraneTaskType.TO_HOME) || (currentTask.getType() == CraneUtils.CraneTaskType.IDLE_WAIT);
      // Must not select new tasks until current task is processed
      if(!needTaskSelection) {
        continue;
      }

      // Only the oldest queued task is taken, so each crane serves its queue first in, first out.
      StackerCraneTask selected = pollNextTask(crane);
      if(selected == null) {
        continue;
      }

      // The replaced home move or idle wait is ended on the crane before the new task is recorded.
      if(currentTask != null) {
        clearActiveTask(crane);
      }
      // Activation here only records the task and sets the crane's smart state. The task itself
      // starts in the updateSystem pass scheduled here.
      scheduleSystemUpdate();
      activateTaskInternal(crane, selected);
    }
  }

  private void scheduleSystemUpdate() {
    // Coalesces calls: while an update is pending, later calls return at once.
    if(taskUpdateEvent != null) {
      return;
    }

    taskUpdateEvent = new EventExecutor.Event(){
      @Override
      public void run() {
        // Seize and task passes still pending run first, so updateSystem sees every assignment
        // made in this instant. The field is cleared before updateSystem runs, so an update
        // requested during it is scheduled anew.
        if(seizeProcessEvent != null) {
          seizeProcessEvent.run();
        }
        if(taskProcessEvent != null) {
          taskProcessEvent.run();
        }
        taskUpdateEvent = null;
        updateSystem();
      }
    };
    // A zero delay runs the event at the current model time, after the code that scheduled it
    // returns.
    getSettings().getEventExecutor().scheduleEvent(0.0, taskUpdateEvent);
  }

  private StackerCraneTask pollNextTask(StackerCrane_xjal crane) {
    // Removes and returns the head of the crane's queue. An empty queue gives null, and
    // processTaskQueue then leaves that crane alone.
    LinkedList<StackerCraneTask> queue = crane.taskQueue;
    if(queue.size() > 1) {
      logDebug("WARNING: Choosing from several tasks for stacker crane #%s!", crane);
    }
    return queue.pollFirst();
  }

  private void activateTaskInternal(StackerCrane_xjal crane, StackerCraneTask task) {
    // Records the task as current and enters the smart state that matches its kind. An unmanaged
    // task also resets the crane's program state.
    currentTasks.put(crane.markup, task);
    if(!task.isManaged()) {
      crane.resetProgramState();
    }
    if(task.getType() == CraneUtils.CraneTaskType.TO_HOME) {
      crane.enterState(CraneBridgeSmartState.MOVING_HOME);
    } else if(task.getType() == CraneUtils.CraneTaskType.UNMOVABLE_WAIT) {
      if(task.isManaged()) {
        crane.enterState(CraneBridgeSmartState.WAITING);
      }
    } else if(task instanceof MovementTask) {
      if(task.isManaged()) {
        crane.enterState(CraneBridgeSmartState.OUT_OF_CYCLE);
      }
      if(crane.isLoaded()) {
        crane.enterState(CraneBridgeSmartState.MOVING_LOADED);
      } else {
        crane.enterState(CraneBridgeSmartState.MOVING_UNLOADED);
      }
    }
  }

  /**
   * Starts the selected tasks of all cranes and assigns master / slave states: a crane whose
   * requested task was not selected becomes a slave.
   */
  private void updateSystem() {
    logDebug("Stacker crane system update");
    // Manual target validation runs only outside time mode.
    if(!timeModeActive) {
      validateManualTargets();
    }

    // Current tasks are sorted in descending major order: effective type first, then priority.
    // Tasks ranked higher are therefore placed into selectedTasks first.
    List<StackerCraneTask> requestedTasks = currentTasks.values().stream().collect(Collectors.toList());
    List<StackerCraneTask> selectedTasks = new ArrayList<>(craneControllers.size());
    List<StackerCrane_xjal> slaveCranes = new ArrayList<>(craneControllers.size());
    requestedTasks.sort((majorTaskComparator.reversed()));
    for(StackerCraneTask requestedTask : requestedTasks) {
      StackerCrane_xjal crane = requestedTask.getCraneController();
      StackerCraneTask selected = selectTask(selectedTasks, requestedTask);
      selectedTasks.add(selected);
      // A crane whose selected task differs in class or target position from the one it requested
      // is marked as a slave.
      if(!isSimilarTask(selected, requestedTask)) {
        slaveCranes.add(crane);
      }
    }

    // Select waiting task for controllers which don't have currently running task
    for(StackerCrane_xjal crane : craneControllers.values()) {
      if(currentTasks.get(crane.markup) != null) {
        continue;
      }

      // A crane with no current task gets a fresh idle wait at its present base position. If this
      // wait is selected unchanged, the crane enters waiting when it holds a seized agent and idle
      // waiting otherwise; in the other case it enters idle moving and becomes a slave.
      WaitingTask waitingTask = createWaitingTask(crane, null, CraneUtils.CraneTaskType.IDLE_WAIT);
      StackerCraneTask selected = selectTask(selectedTasks, waitingTask);
      selectedTasks.add(selected);

      if(isSimilarTask(waitingTask, selected)) {
        if(crane.getSeizedAgent() != null) {
          crane.enterState(CraneBridgeSmartState.WAITING);
        } else {
          crane.enterState(CraneBridgeSmartState.IDLE_WAITING);
        }
        continue;
      }
      crane.enterState(CraneBridgeSmartState.IDLE_MOVING);
      slaveCranes.add(crane);
    }

    // Every selected task is started before any is activated, so each crane has its task set
    // before the first one begins to act.
    for(StackerCraneTask selectedTask : selectedTasks) {
      StackerCraneTask activeTask = selectedTask.getCraneController().currentTask;
      // When the crane already runs an equivalent task, that running object is started instead of
      // the new copy. For example, the idle wait created above is replaced by the idle wait the
      // crane already has at the same base position.
      if(activeTask != null && selectedTask.isEquivalent(activeTask)) {
        // Reuse the crane's current task
        selectedTask = activeTask;
      }

      startTask(selectedTask);
    }

    for(StackerCraneTask selectedTask : selectedTasks) {
      StackerCrane_xjal controller = selectedTask.getCraneController();
      // Activation asks each crane to start its current task. Tasks already marked active are
      // skipped.
      if(!selectedTask.isActive()) {
        activate(selectedTask);
      }
    }

    // Every crane leaves the update as master or slave, depending on whether it was collected in
    // slaveCranes.
    for(StackerCrane_xjal crane : craneControllers.values()) {
      if(slaveCranes.contains(crane)) {
        crane.enterState(CraneBridgeSmartState.SLAVE);
      } else {
        crane.enterState(CraneBridgeSmartState.MASTER);
      }
    }
  }

  /**
   * Adds task to the associated crane controller.
   */
  @Override
  public void addTask(CraneRequestDone helper) {
    // The helper must be a task created by this controller, because the cast to StackerCraneTask
    // throws otherwise.
    StackerCraneTask task = ((StackerCraneTask)helper);
    logDebug("Task ADDED: %s", task);

    if(task instanceof MovementTask movementTask) {
      // The first time-mode movement switches the whole system into time mode for the rest of the
      // run. With more than one crane, this also schedules an update and issues a warning.
      if(movementTask.isTimeMode() && !timeModeActive) {
        timeModeActive = true;
        if(markup.getStackerCranes().size() > 1) {
          scheduleSystemUpdate();
          warning(MaterialHandlingMessages.WarningMessage.STACKER_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.getLocalizedText(), new Object[]{markup.getFullName()});
        }
      }
    }

    // The task goes to the end of its crane's queue. The task pass scheduled next takes it later
    // in the same instant if the crane is free.
    getCraneController(task.getCrane()).taskQueue.add(task);
    scheduleTaskProcessing();
  }

  @Override
  public void discardAssociatedTasks(Object associatedObject) {
    emptyHook();
    emptyHook2();
    // Queued tasks of the object are removed from every crane, compared by identity. Then any
    // current task of the object is ended and any saved task is forgotten, so restoreCraneTask
    // cannot queue it again.
    craneControllers.values().forEach((c -> c.taskQueue.removeIf((t -> t.getAssociatedObject() == associatedObject))));
    for(StackerCrane_xjal crane : craneControllers.values()) {
      StackerCraneTask task = currentTasks.get(crane.markup);
      if(task != null && task.getAssociatedObject() == associatedObject) {
        clearActiveTask(crane);
        scheduleTaskProcessing();
        scheduleSystemUpdate();
      }
      // Remove the stored task of the discarded associated object
      if(crane.savedTask != null && crane.savedTask.getAssociatedObject() == associatedObject) {
        crane.savedTask = null;
      }
    }
    emptyHook();
    emptyHook2();
  }

  @Override
  public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point targetPoint, double safeHeight,
      ICraneRequestDoneListener listener) {
    // The target is converted to the local frame, whose y the task later compares with the crane's
    // base position.
    Point relativePoint = absoluteToRelativeCoordinates(targetPoint);
    ItemInfo itemInfo = seizeInfos.get(agent);
    // A pending seize request of the same agent takes the new safe height too, keeping the stored
    // request in step with this move.
    if(itemInfo != null) {
      itemInfo.request.setSafeHeight(safeHeight);
    }

    // The anonymous subclass marks this task as a move toward the seizing agent.
    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.TO_SEIZE, 
        priority, 
        relativePoint, 
        safeHeight, 
        listener) {
      @Override
      public boolean isSeizeMovement() {
        return true;
      }
    };
  }

  @Override
  public void registerSeizeRequest(CraneRequest request) {
    logDebug("Registered seize req %s", request);

    Crane crane = request.getCrane();
    // A system-wide request with a destination needs at least one crane that can reach both the
    // source and the destination. If none can, a model error naming the agent and destination is
    // raised.
    if((crane instanceof StackerCraneSystem) && request.getTo() != null) {
      // At least one crane must be able to reach both locations
      boolean result = false;
      for(StackerCrane_xjal craneController : craneControllers.values()) {
        if(isAccessible(craneController.markup, request.getFrom()) && isAccessible(craneController.markup, request.getTo())) {
          result = true;
        }
      }
      if(!result) {
        markup.error(MaterialHandlingMessages.ErrorMessage.STACKER_CRANES_CANNOT_REACH_BOTH_LOCATIONS.getFormattedText(markup.getFullName(), request.getAgent(), request.getTo()));
      }
    }

    // The snapshot is kept twice: by agent in seizeInfos, for later safe-height updates and
    // release, and in the list of the requested crane or of the system. seizeRequests.get needs a
    // crane registered in build.
    ItemInfo info = new ItemInfo((CraneUtils.CraneRequest)request);
    seizeInfos.put(request.getAgent(), info);
    seizeRequests.get(crane).add(info);
    scheduleSeizeProcessing();
  }

  @Override
  public CraneRequest createSeizeRequest(Agent agent, Crane crane, Point src, Point dst,
      ICraneRequestDoneListener listener, double priority, double seizeTime,
      double departTime) {
    // With a single crane the request is bound directly to that crane, so it lands in the crane's
    // list instead of the system-wide one.
    if(markup.getStackerCranes().size() == 1) {
      crane = markup.getStackerCrane(0);
    }
    // Each request takes the current counter value and then decrements it. Starting from
    // Long.MAX_VALUE, the first request gets Long.MAX_VALUE and the next Long.MAX_VALUE - 1, so an
    // older request carries a larger counter.
    return new CraneUtils.CraneRequest(listener, agent, crane, src, dst, new CraneUtils.Priority(priority, 
        sequenceCounter--), seizeTime, departTime);
  }

  // The request- and task-based API of the crane blocks (ICraneControllerNew), on the methods above.

  @Override
  public void registerSeizeRequest(CraneTargetControl request) {
    registerSeizeRequest((CraneRequest) request);
  }

  @Override
  public void addTask(CraneCargoControl task) {
    addTask((CraneRequestDone) task);
  }

  /** A seize request of {@code seizer} for the crane at {@code target}, with the given priority. */
  @Override
  public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
      ICraneRequestDoneListener listener, double priority) {
    // Delegates with no destination and with both the seize and depart times set to negative
    // infinity.
    return (CraneTargetControl) createSeizeRequest(seizer, crane, target, null, listener, priority,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
  }

  @Override
  public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
      ICraneRequestDoneListener listener) {
    // Without an explicit priority the request gets priority 0.
    return createSeizeRequest(seizer, crane, target, hookOffset, listener, 0.0);
  }

  /** The priority of the seize the crane serves (that of a move for its seizer). */
  private CraneUtils.Priority seizePriority(Crane crane) {
    // Only a single crane carries a seize priority. The system, or a crane without a stored
    // priority, gives Priority.MIN.
    CraneUtils.Priority priority = crane instanceof StackerCrane ? getCraneController(crane).seizePriority : null;
    return priority != null ? priority : CraneUtils.Priority.MIN;
  }

  @Override
  public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target,
      double safeHeight, ICraneRequestDoneListener listener) {
    // The move takes the priority of the seize the crane currently serves.
    return createToSeizeMovementTask(crane, seizer, seizePriority(crane), target, safeHeight, listener);
  }

  @Override
  public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target,
      double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
    return createToSeizeMovementTask(crane, seizer, seizePriority(crane), target, safeHeight, moveTime, listener);
  }

  @Override
  public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target,
      double safeHeight, ICraneRequestDoneListener listener) {
    return createWithAgentMovementTask(crane, owner, seizePriority(crane), target, safeHeight, listener);
  }

  @Override
  public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target,
      double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
    return createWithAgentMovementTask(crane, owner, seizePriority(crane), target, safeHeight, moveTime, listener);
  }

  @Override
  public ICraneMovementTask createManualMovementTask(Crane crane, Object owner, double offset, Point target,
      double safeHeight, ICraneRequestDoneListener listener) {
    // Manual moves always get the highest priority.
    return createManualMovementTask(crane, owner, CraneUtils.Priority.MAX, target, safeHeight, listener);
  }

  @Override
  public void registerReleaseRequest(ICraneReleaseRequest request) {
    logDebug("Registered release req %s", request);
    // Clears the crane's seize and drops the agent's snapshot. A seize pass is scheduled so a
    // waiting request can take the freed crane, and the request is reported done at once.
    getCraneController(request.getCrane()).seize(null, null);
    seizeInfos.remove(request.getAgent());
    scheduleSeizeProcessing();
    request.notifyDone();
  }

  @Override
  public ICraneReleaseRequest createReleaseRequest(Agent agent, Crane crane,
      ICraneRequestDoneListener listener) {
    return new CraneUtils.ReleaseRequest(listener, agent, crane);
  }

  @Override
  public ICraneMovementTask createHomeMovementTask(Crane crane, Object associatedObject,
      double safeHeight, ICraneRequestDoneListener listener) {
    // The home point is the crane's initial hook point, converted from meters to pixels. Home
    // moves get the lowest priority.
    Point point = getHomePoint((StackerCrane)crane);
    return new StackerCraneSystemController_xjal.MovementTask(crane, associatedObject, 
        CraneUtils.CraneTaskType.TO_HOME, CraneUtils.Priority.MIN, point, safeHeight, listener);
  }

  @Override
  public boolean hasNoTasksFor(Crane crane) {
    // A crane counts as without tasks only when it has no current task, an empty queue and no
    // seize it could serve. Pending seizes include system-wide requests whose source the crane can
    // reach.
    StackerCrane stackerCrane = (StackerCrane)crane;
    return currentTasks.get(stackerCrane) == null && getCraneController(crane).taskQueue.isEmpty() 
        && !hasPendingSeize(stackerCrane);
  }

  @Override
  public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point currentPoint, double safeHeight,
      ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(currentPoint);
    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.WITH_AGENT, 
        priority, 
        relativePoint, 
        safeHeight, 
        listener);
  }

  @Override
  public ICraneWaitTask createWaitTask(Crane crane, Object associatedObject) {
    double maxWaitTime = Double.NEGATIVE_INFINITY;
    // No wait time is given, so setActive schedules no timeout and the wait lasts until it is
    // finished or replaced.
    return createWaitingTask(getCraneController(crane), associatedObject, CraneUtils.CraneTaskType.UNMOVABLE_WAIT);
  }

  @Override
  public void discardSeizeRequests(Object associatedObject) {
    Agent agent = (Agent)associatedObject;
    // Removes the agent's entries, compared by identity, from the list of every crane and from the
    // system list. seizeInfos keeps its entry.
    seizeRequests.values().forEach((list -> list.removeIf((info -> info.agent == agent))));
  }

  void assignAgent(Crane crane, Agent agent) {
    getCraneController(crane).attachAgent(agent);
  }

  @Override
  public void detachAgent(Crane crane, boolean rotate) {
    StackerCrane_xjal controller = getCraneController(crane);
    // Each detach counts as one completed cycle of the crane.
    controller.detachAgent(rotate);
    controller.incrementCycle();
  }

  @Override
  public void attachAgent(Crane crane, Agent agent, boolean shouldCheck) {
    // With checking on, the lift must lie inside the agent. Its horizontal distance to the agent
    // point may be at most half the larger of length and width; a 1.2 m by 0.8 m agent allows 0.6
    // m. The hook must also lie between the agent point and its height above it.
    if(shouldCheck) {
      Point loadPoint = agent.getXYZ(null);
      Point hookPosition = crane.getAbsoluteHookPosition();
      double deltaXY = hookPosition.distance2D(loadPoint);
      if(markup.getSpace().toLengthUnits(deltaXY, METER) > Math.max(agent.getLength(METER), agent.getWidth(METER)) / 2.0) {
        markup.error(String.format("StackerCrane's lift must be inside agent's dimensions to attach the agent %s", agent));
      }

      double deltaZ = markup.getSpace().toLengthUnits(hookPosition.z - loadPoint.z, METER);
      if(deltaZ > agent.getHeight(METER) || deltaZ < 0.0) {
        markup.error(String.format("StackerCrane's lift must be inside agent's dimensions to attach the agent %s", agent));
      }
    }
    assignAgent(crane, agent);
  }

  @Override
  public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point targetPoint, double safeHeight, double moveTime,
      ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(targetPoint);
    // A negative operation time is reported as a model error; zero is accepted.
    if(moveTime < 0.0) {
      markup.error(MaterialHandlingMessages.ErrorMessage.OPERATION_TIME_IS_TOO_SMALL.getFormattedText(agent));
    }
    ItemInfo itemInfo = seizeInfos.get(agent);
    if(itemInfo != null) {
      itemInfo.request.setSafeHeight(safeHeight);
    }

    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.TO_SEIZE, 
        priority, 
        relativePoint, 
        safeHeight, 
        moveTime, 
        listener) {
      @Override
      public boolean isSeizeMovement() {
        return true;
      }
    };
  }

  @Override
  public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point currentPoint, double safeHeight, double moveTime,
      ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(currentPoint);
    Agent a = (Agent)agent;

    if(moveTime < 0.0) {
      markup.error(MaterialHandlingMessages.ErrorMessage.OPERATION_TIME_IS_TOO_SMALL.getFormattedText(a));
    }

    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.WITH_AGENT, 
        priority, 
        relativePoint, 
        safeHeight, 
        moveTime, 
        listener);
  }

  private void clearActiveTask(StackerCrane_xjal controller) {
    emptyHook2();
    // The current task is removed in any case. It is ended on the crane, with an update scheduled,
    // only when the crane still runs that same object.
    StackerCraneTask activeTask = currentTasks.remove(controller.markup);
    if(activeTask != null && activeTask == controller.currentTask) {
      controller.endCurrentTask();
      scheduleSystemUpdate();
    }
    emptyHook2();
  }

  void discardTasks(StackerCrane_xjal controller, Object associatedObject) {
    emptyHook();
    emptyHook2();
    // Only this crane's queue is filtered. Its current task is ended only if it belongs to the
    // object.
    controller.taskQueue.removeIf((t -> t.getAssociatedObject() == associatedObject));
    StackerCraneTask activeTask = currentTasks.get(controller.markup);
    if(activeTask != null && activeTask.getAssociatedObject() == associatedObject) {
      clearActiveTask(controller);
      scheduleTaskProcessing();
      scheduleSystemUpdate();
    }
    emptyHook();
    emptyHook2();
  }

  private WaitingTask createWaitingTask(StackerCrane_xjal crane, Object associatedObject,
      CraneUtils.CraneTaskType type) {
    // The task is bound to the crane's markup, so its controller is looked up through the
    // registered crane.
    return new StackerCraneSystemController_xjal.WaitingTask(crane.markup, associatedObject, type);
  }

  private WaitingTask createTimedWaitingTask(StackerCrane_xjal crane, Object associatedObject,
      CraneUtils.CraneTaskType type, double waitTime, ICraneRequestDoneListener listener) {
    return new StackerCraneSystemController_xjal.WaitingTask(crane.markup, associatedObject, type, waitTime, 
        listener);
  }

  private StackerCraneTask selectTask(Collection<StackerCraneTask> selectedTasks,
      StackerCraneTask task) {
    // The requested task is kept as the selected one. updateSystem marks a crane as a slave only
    // when the result differs from its request.
    return task;
  }

  private void logDebug(String format, Object... args) {
  }

  public void repair(StackerCrane crane) {
    // After resume, a task pass is scheduled, because processTaskQueue skipped the crane while it
    // was suspended.
    getCraneController(crane).resume();
    scheduleTaskProcessing();
  }

  public void fail(StackerCrane crane) {
    // Within this controller, a suspended crane is only skipped when new tasks are selected.
    getCraneController(crane).suspend();
  }

  public boolean isFailed(StackerCrane crane) {
    return getCraneController(crane).isSuspended();
  }

  public boolean isReady(StackerCrane crane) {
    StackerCrane_xjal c = getCraneController(crane);
    // A crane is ready when it is neither paused nor seized.
    return !(c.paused || c.isSeized());
  }

  public boolean isLoaded(StackerCrane crane) {
    return getCraneController(crane).isLoaded();
  }

  public void resetStats() {
    craneControllers.keySet().stream().forEach(crane -> resetStats(crane));
  }

  public void resetStats(StackerCrane crane) {
    getCraneController(crane).resetStatistics();
  }

  public double getUtilization() {
    // Unweighted mean over all cranes; for example, utilizations of 0.2 and 0.6 give 0.4.
    return craneControllers.keySet().stream().mapToDouble(crane -> getUtilization(crane)).sum() / craneControllers.size();
  }

  public double getUtilization(StackerCrane crane) {
    return getCraneController(crane).getUtilization();
  }

  /** Mean time the crane took to load (pick) an agent, in model time units. */
  double averagePickingTime(StackerCrane crane) {
    return getCraneController(crane).getAverageLoadingTime();
  }

  double averagePickingTime(StackerCrane crane, TimeUnits units) {
    // The model-time mean is converted to the requested units.
    return toTimeUnits(averagePickingTime(crane), units);
  }

  /** Mean time the crane took to unload (store) an agent, in model time units. */
  double averageStorageTime(StackerCrane crane) {
    return getCraneController(crane).getAverageUnloadingTime();
  }

  double averageStorageTime(StackerCrane crane, TimeUnits units) {
    return toTimeUnits(averageStorageTime(crane), units);
  }

  /**
   * Whether the cranes' bases may travel along their rails now. Each crane runs in an aisle of its
   * own and the tasks are selected before they start (see updateSystem), so nothing holds a base
   * back.
   */
  boolean isBaseMovementAllowed() {
    return true;
  }

  public void updateAnimation(Agent agent) {
  }

  private void startTask(StackerCraneTask task) {
    // The crane agent sets up the task itself; updateSystem then activates it through activate.
    task.getCraneController().startTask(task);
  }

  private void activate(StackerCraneTask task) {
    logDebug("Task ACTIVATED: %s", task);
    task.getCraneController().startCurrentTask();
  }

  /**
   * The effective type order is the declaration order of CraneTaskType. Tasks with equal effective
   * types fall back to Priority.compare.
   */
  private static int compareTasks(StackerCraneTask c1, StackerCraneTask c2) {
    CraneUtils.CraneTaskType effectiveType1 = getEffectiveType(c1);
    CraneUtils.CraneTaskType effectiveType2 = getEffectiveType(c2);

    int stateResult = (effectiveType1.compareTo(effectiveType2));
    return stateResult != 0 ? stateResult : CraneUtils.Priority.compare(c1.getPriority(), c2.getPriority());
  }

  /**
   * Checks if the task is of the same class and has the same target position as another one
   */
  private boolean isSimilarTask(StackerCraneTask task, StackerCraneTask srcTask) {
    // The class is compared exactly and target positions with ==, so only identical y values
    // match.
    if((task.getClass().equals(srcTask.getClass())) && (task.getTargetPosition() == srcTask.getTargetPosition())) {
      return true;
    } else {
      return false;
    }
  }

  private static CraneUtils.CraneTaskType getEffectiveType(StackerCraneTask task) {
    CraneUtils.CraneTaskType type = task.getType();
    // A seize, with-agent or downtime move whose target y equals the crane's current base y needs
    // no travel, so it ranks as an unmovable wait.
    if(((type == CraneUtils.CraneTaskType.TO_DOWNTIME) || 
        (type == CraneUtils.CraneTaskType.TO_SEIZE) || 
    (type == CraneUtils.CraneTaskType.WITH_AGENT))) {
      if(task.getCraneController().getBaseY() == task.getTargetPosition()) {
        // The crane is already at the target, so the task is compared as a pure 'wait' task
        type = CraneUtils.CraneTaskType.UNMOVABLE_WAIT;
      }
    }
    return type;
  }

  private boolean hasPendingSeize(StackerCrane crane) {
    // The crane's own requests count first. After that, a system-wide request counts if the crane
    // can reach its source.
    if(!seizeRequests.get(crane).isEmpty()) {
      return true;
    }

    // System-wide seize requests which this crane can reach
    return seizeRequests.get(markup).stream().anyMatch((info -> isAccessible(crane, info.from)));
  }

  Point getHomePoint(StackerCrane crane) {
    // The lambda converts the meter values of the crane markup to pixels of this agent.
    return crane.getInitialHookPoint((Function<Object, Object>) o -> toPixels((Double) o, METER));
  }

  CraneUtils.Speeds getSpeeds(boolean loaded, Agent agent) {
    CraneUtils.Speeds speeds = new CraneUtils.Speeds();
    // Travel and lift speeds depend on the agent and on whether the crane is loaded. Loading and
    // unloading both use the transfer speed.
    speeds.travelSpeed = markup.getTravelSpeed(agent, loaded);
    speeds.liftSpeed = markup.getLiftSpeed(agent, loaded);
    speeds.transferSpeed = markup.getTransferSpeed(agent);
    speeds.loadingSpeed = speeds.transferSpeed;
    speeds.unloadingSpeed = speeds.transferSpeed;
    return speeds;
  }

  private void scheduleSeizeProcessing() {
    // While a seize pass is pending, further calls return at once.
    if(seizeProcessEvent != null) {
      return;
    }

    seizeProcessEvent = new EventExecutor.Event(){
      @Override
      public void run() {
        // The field is cleared before processing, so a request registered during the pass
        // schedules a new one.
        seizeProcessEvent = null;
        processSeizeQueue();
      }
    };
    getSettings().getEventExecutor().scheduleEvent(0.0, seizeProcessEvent);
  }

  private void scheduleTaskProcessing() {
    if(taskProcessEvent != null) {
      return;
    }

    taskProcessEvent = new EventExecutor.Event(){
      @Override
      public void run() {
        // A pending seize pass runs first, so new seizes are assigned before tasks are chosen. If
        // another path has already run this event, the field is null and the event returns.
        if(seizeProcessEvent != null) {
          seizeProcessEvent.run();
        }
        if(taskProcessEvent == null) {
          return;
        }
        taskProcessEvent = null;
        processTaskQueue();
      }
    };
    getSettings().getEventExecutor().scheduleEvent(0.0, taskProcessEvent);
  }

  @Override
  public ICraneMovementTask createDowntimeMovementTask(Crane crane, Object associatedObject,
      double downtime, Point point, double safeHeight, ICraneRequestDoneListener listener) {
    return null;
  }

  void resetCraneState(StackerCrane_xjal controller) {
    // Reports the crane's state to the markup as if the previous state were null, after all
    // pending passes have run.
    updateCraneState(controller, null);
  }

  /**
   * Rotates p about (originCenterX, originCenterY) by radAngle radians in the xy plane; for
   * example, (1, 0) rotated by π/2 about the origin gives (0, 1). Both coordinates are computed
   * before writing, so prevOut may be p itself. Only x and y are written, so a given prevOut keeps
   * its z.
   */
  static Point rotatePoint(double originCenterX, double originCenterY, Point p, double radAngle,
      Point prevOut) {
    double cos = Math.cos(radAngle);
    double sin = Math.sin(radAngle);
    double x = ((p.x) - originCenterX) * cos - ((p.y) - originCenterY) * sin;
    double y = ((p.x) - originCenterX) * sin + ((p.y) - originCenterY) * cos;
    if(prevOut == null) {
      prevOut = new Point();
    }
    prevOut.setLocation(x + originCenterX, y + originCenterY);
    return prevOut;
  }

  public final Point relativeToAbsoluteCoordinates(Point relativePoint) {
    return transformToOuterSpace(relativePoint, null);
  }

  @Override
  public Point transformToOuterSpace(Point localPoint, Point container) {
    // Local coordinates are scaled from this agent's scale to the space's scale, shifted by the
    // origin and rotated by the markup rotation. The origin is the markup position rotated back,
    // moved by minus the rail offset in y and raised by the outside-level z. After the final
    // rotation, local (0, 0, 0) lands on the markup position plus the rotated rail offset and that
    // z.
    double pixelsPerUnit = getScale().pixelsPerUnit(METER);
    double scaleFactor = markup.getSpace().getScale().pixelsPerUnit(METER) / pixelsPerUnit;

    Point origin = markup.getXYZ().clone();
    double rotation = markup.getRotation();
    rotatePoint(0.0, 0.0, origin, -rotation, origin);
    double railOffsetY = -markup.getRailOffset();
    origin.y += railOffsetY;
    origin.z += markup.getOutsideLevelZ();

    Point p = localPoint.clone();
    p.x *= scaleFactor;
    p.y *= scaleFactor;
    p.z *= scaleFactor;

    p.x += origin.x;
    p.y += origin.y;
    p.z += origin.z;

    rotatePoint(0.0, 0.0, p, rotation, p);
    double x = p.x;
    double y = p.y;
    double z = p.z;

    // The result is written into the container when one is given; otherwise a new point is
    // returned.
    if(container == null) {
      container = new Point(x, y, z);
    } else {
      container.setLocation(x, y, z);
    }
    return container;
  }

  private void changeCraneState(StackerCrane crane, CraneBridgeSmartState state) {
    changeCraneState(getCraneController(crane), state);
  }

  private void changeCraneState(StackerCrane_xjal controller, CraneBridgeSmartState state) {
    logDebug("State changed for \"%s\" to \"%s\"", controller, state);
    controller.enterState(state);
  }

  /**
   * Works in meters. z minus zOffset may not exceed the crane height, x must lie within the given
   * bounds, and y must lie between 0 and the full y height. Values exactly on a bound count as
   * inside.
   */
  private boolean isInsideBounds(Point p, double leftBound, double rightBound, double zOffset) {
    p = (CraneUtils.toLengthPoint(p, this));
    boolean inside = !((p.z - zOffset) > markup.getCraneHeight(METER));

    inside &= !((p.x) > rightBound) && !((p.x) < leftBound);

    inside &= !((p.y) > markup.getFullYHeight(METER)) && !((p.y) < 0);
    return inside;
  }

  @Override
  public Agent getSeizer(Crane crane) {
    return getCraneController(crane).getSeizedAgent();
  }

  List<Agent> getSeizedAgents() {
    // Lists the seized agents in crane order, leaving out cranes that hold none.
    return craneControllers.values().stream().map(c -> c.getSeizedAgent()).filter(a -> a != null).collect(Collectors.toList());
  }

  @Override
  public ICraneMovementTask createManualMovementTask(Crane crane, Object associatedObject,
      CraneUtils.Priority priority, Point point, double safeHeight,
      ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(point);
    return new StackerCraneSystemController_xjal.MovementTask(crane, associatedObject, 
        CraneUtils.CraneTaskType.MANUAL, priority, relativePoint, safeHeight, listener);
  }

  private void processSeizeQueue() {
    logDebug("Processing SeizeQueue...");

    List<ItemInfo> itemInfos = new ArrayList<>();
    // Candidates are gathered first. Every system-wide request is included, but each crane
    // contributes only its highest-ranked request, and only if the crane is free or may be
    // preempted.
    seizeRequests.forEach((crane, infoList) -> {
          if(infoList.isEmpty()) {
            return;
          }

          if((crane instanceof StackerCraneSystem)) {
            itemInfos.addAll(infoList);
          } else {
            // A seized crane only takes the request it may be preempted for
            StackerCrane_xjal controller = getCraneController(crane);
            // Collections.max applies ItemInfo's ordering: priority value, then whether the
            // request is bound to a crane, then counter. Among otherwise equal requests, the older
            // one wins.
            StackerCraneSystemController_xjal.ItemInfo maxRequest = Collections.max(infoList);
            if(!controller.isSeized() || canPreempt(controller, maxRequest)) {
              itemInfos.add(maxRequest);
            }
          }
        });

    // Sort pending seize requests by priority
    itemInfos.sort(Collections.reverseOrder());
    // Requests are handled from the highest-ranked down, after the reverse sort.
    for(StackerCraneSystemController_xjal.ItemInfo info : itemInfos) {
      List<ItemInfo> srcInfoList;
      StackerCrane_xjal crane;
      // An unbound request picks a crane: the only one, or the best found by selectCrane. If no
      // crane qualifies, the request stays in the system list for a later pass.
      if(info.craneController == null) {
        if(craneControllers.size() == 1) {
          crane = getCraneByIndex(0);
        } else {
          crane = selectCrane(info.from, info.to);
        }

        if(crane == null) {
          continue;
        }
        srcInfoList = seizeRequests.get(markup);
      } else {
        crane = info.craneController;
        srcInfoList = seizeRequests.get(crane.markup);
      }

      if(crane == null) {
        continue;
      }

      // A free crane is seized and the request leaves its source list. A paused crane also
      // schedules a system update.
      if(!crane.isSeized()) {
        if(crane.paused) {
          scheduleSystemUpdate();
        }
        assignSeize(info, crane);
        srcInfoList.remove(info);

        logDebug("\t SEIZED: agent: %s, stacker crane: %s", info.agent, crane.name);
      } else if(canPreempt(crane, info)) {
        // Preemption asks the done listener of the crane's current task to give up the seize, and
        // the loop ends after the first such request.
        ICraneRequestDoneListener listener = currentTasks.get(crane.markup).getDoneListener();
        if(listener != null) {
          logDebug("\t Preempting another agent, return");
          listener.preemptSeize(crane.getSeizedAgent(), this, crane.markup);
          break;
        }
      }
    }

    logDebug("\t DONE: Processing SeizeQueue");
  }

  /**
   * Chooses the crane for a seize request: only cranes that can reach the source (and the
   * destination, if given); free cranes come before paused and seized ones, then the crane
   * closest to the seize point.
   */
  StackerCrane_xjal selectCrane(Point srcPoint, Point dstPoint) {
    // Status ranks cranes: 0 for free, 2 for paused, 3 for seized, where seized overrides paused.
    // A lower status wins; equal status goes to the smaller distance. For example, two free cranes
    // at base 5 and 12 with seize x 10 pick the one at 12, at distance 2.
    Point seizePoint = absoluteToRelativeCoordinates(srcPoint);

    StackerCrane_xjal selectedCrane = null;
    int bestStatus = Integer.MAX_VALUE;
    double bestDistance = Double.POSITIVE_INFINITY;

    for(StackerCrane_xjal controller : craneControllers.values()) {
      // A crane qualifies when the seize point lies in the storage's y band or on the input side
      // of the crane's rail, and the crane can reach the point. If a destination is given, the
      // crane must also be able to reach it.
      boolean available = isWithinRange(seizePoint) || isAtLocation(controller.markup, seizePoint, controller.markup.getStackerCraneSystem().getInputSystemLocation());
      available = available && isAccessibleRelative(controller.markup, seizePoint);
      if(available && dstPoint != null) {
        available = isAccessible(controller.markup, dstPoint);
      }

      if(available) {
        int status = 0;
        if(controller.paused) {
          status = 2;
        }
        if(controller.isSeized()) {
          status = 3;
        }

        boolean better = false;
        if(selectedCrane == null) {
          better = true;
        } else if(bestStatus != status) {
          better = (bestStatus > status);
        } else {
          better = (bestDistance > distanceToCrane(controller, seizePoint.x));
        }

        if(better) {
          selectedCrane = controller;
          bestStatus = status;
          bestDistance = distanceToCrane(controller, seizePoint.x);
        }
      }
    }

    return selectedCrane;
  }

  private void assignSeize(ItemInfo info, StackerCrane_xjal crane) {
    // The agent is tagged with its crane before the crane seizes it with the request's priority.
    CraneItemExtension.getExt(info.agent).setCrane(crane.markup);
    crane.seize(info.agent, info.priority);
    info.restore();
  }

  private double distanceToCrane(StackerCrane_xjal controller, double x) {
    return Math.abs(controller.getBaseY() - x);
  }

  StackerCraneState getCraneState(StackerCrane crane) {
    return getCraneController(crane).getCraneState();
  }

  private double getStartBound(StackerCraneSystem system, int craneIndex, boolean withinRange) {
    // In time mode every crane may use the whole storage width, from 0 to the full width.
    // Otherwise MarkupUtils gives bounds for each crane index.
    return timeModeActive ? 0.0 : MarkupUtils.getCraneLowerBound(system, craneIndex, withinRange);
  }

  private double getEndBound(StackerCraneSystem system, int craneIndex, boolean withinRange) {
    return timeModeActive ? system.getStorage().getFullWidth(METER) : MarkupUtils.getCraneUpperBound(system, craneIndex, withinRange);
  }

  void setCraneState(StackerCrane crane, StackerCraneState craneState) {
    // An unknown crane only produces a warning and is otherwise ignored.
    if(!craneControllers.containsKey(crane)) {
      warning("Undefined stacker crane unit");
      return;
    }

    getCraneController(crane).enterCraneState(craneState);
  }

  Point getHookPoint(StackerCrane crane) {
    return getCraneController(crane).getHookPoint();
  }

  List<Agent> getSeizeRequestAgents(Crane crane) {
    // seizeRequests has lists only for the system markup and for cranes registered in build.
    return seizeRequests.get(crane).stream().map(info -> info.agent).collect(Collectors.toList());
  }

  int getCycleCount(StackerCrane crane) {
    return getCraneController(crane).getCycleCount();
  }

  private void emptyHook() {
  }

  private void emptyHook2() {
  }

  @Override
  public boolean isAccessible(Crane crane, Point point) {
    // A single crane is tested in the local frame. For the system, or any other crane, it is
    // enough that some crane of the system can reach the point.
    if(crane instanceof StackerCrane stackerCrane) {
      return isAccessibleRelative(stackerCrane, absoluteToRelativeCoordinates(point));
    } else {
      return isAccessibleAbsolute(point);
    }
  }

  public boolean isAccessibleRelative(StackerCrane crane, Point point) {
    int craneIndex = crane.getIndex();
    // Inside the storage's y band, a loaded crane must also clear the height of its carried agent,
    // so that height is subtracted from the point's z before the crane-height check.
    boolean withinRange = isWithinRange(point);

    double lowerBound = getStartBound(markup, craneIndex, withinRange);
    double upperBound = getEndBound(markup, craneIndex, withinRange);

    double agentHeight = 0.0;
    if(withinRange && crane.isLoaded()) {
      agentHeight = crane.getServicedAgent().getHeight(METER);
    }
    return isInsideBounds(point, lowerBound, upperBound, agentHeight);
  }

  private boolean isAccessibleAbsolute(Point p) {
    StackerCraneSystem system = markup;
    logDebug("Markup: %s", system);
    Point point = absoluteToRelativeCoordinates(p);
    return system.getStackerCranes().stream().anyMatch((c -> isAccessibleRelative((StackerCrane) c, point)));
  }

  private boolean isWithinRange(Point point) {
    double railOffset = markup.getRailOffset(METER);
    double fullHeight = markup.getStorage().getFullHeight(METER);

    // Tests local y against the band that starts at the rail offset and spans the storage's full
    // height, both in pixels. For example, with a 1 m offset and a 20 m height, y must lie between
    // toPixels(1) and toPixels(1) + toPixels(20).
    double yMin = toPixels(railOffset, METER);
    double yMax = toPixels(fullHeight, METER);

    double deltaY = ((point.getY()) - yMin);
    return !(deltaY < 0.0) && !(deltaY > yMax);
  }

  public final Point absoluteToRelativeCoordinates(Point point) {
    // Inverse of transformToOuterSpace: the point is rotated back by the markup rotation, the same
    // origin is subtracted, and the result is scaled from the space's scale to this agent's scale.
    Point origin = markup.getXYZ().clone();
    double rotation = markup.getRotation();
    rotatePoint(0.0, 0.0, origin, -rotation, origin);
    double scaleFactor = getScale().pixelsPerUnit(METER) / markup.getSpace().getScale().pixelsPerUnit(METER);

    double railOffsetY = -markup.getRailOffset();
    origin.setLocation(origin.getX(), origin.getY() + railOffsetY, origin.getZ() + markup.getOutsideLevelZ());

    Point p = point.clone();
    rotatePoint(0.0, 0.0, p, -rotation, p);
    p.x = (((p.x) - (origin.getX())) * scaleFactor);
    p.y = (((p.y) - (origin.getY())) * scaleFactor);
    p.z = (((p.z) - (origin.getZ())) * scaleFactor);
    return p;
  }

  @Override
  public boolean isValidInputLocation(StorageRetrievalSystem system, Point point) {
    return isValidLocation(system, point, true);
  }

  /**
   * Splits the system at half its full y height and at the crane's rail x. Points below the middle
   * are at the back, above it at the front, and left or right of the rail. A point exactly on the
   * middle gets null and so matches no location.
   */
  private StackerCraneIOSystemLocation getIOSystemLocation(StackerCrane_xjal crane, Point pointToCheck) {
    double fullYHeight = markup.getFullYHeight(METER);
    double railLocation = crane.markup.getRailLocation(METER);

    double yBound = toPixels(fullYHeight, METER);
    double xBound = toPixels(railLocation, METER);
    double yMiddle = yBound / 2.0;

    if((pointToCheck.getY()) < yMiddle) {
      return (pointToCheck.getX()) < xBound ? 
          StackerCraneIOSystemLocation.BACK_LEFT : 
          StackerCraneIOSystemLocation.BACK_RIGHT;
    } else if((pointToCheck.getY()) > yMiddle) {
      return (pointToCheck.getX()) < xBound ? 
          StackerCraneIOSystemLocation.FRONT_LEFT : 
          StackerCraneIOSystemLocation.FRONT_RIGHT;
    } else {
      return null;
    }
  }

  @Override
  public boolean isValidInputLocation(StorageResourceManagementUnit unit, Point point) {
    return isValidUnitLocation(unit, point, true);
  }

  @Override
  public boolean isValidOutputLocation(StorageRetrievalSystem system, Point point) {
    return isValidLocation(system, point, false);
  }

  @Override
  public boolean isValidOutputLocation(StorageResourceManagementUnit unit, Point point) {
    return isValidUnitLocation(unit, point, false);
  }

  void enqueueWait(StackerCrane crane, Point point, double safeHeight, boolean waitForTermination) {
    // The move runs as a one-command manual program, replacing any program the crane is running.
    doneListener.moveToPoint(getCraneController(crane), Double.NEGATIVE_INFINITY, point, safeHeight, 
        waitForTermination);
  }

  void resumeCrane(StackerCrane crane) {
    doneListener.resumeManual(crane);
  }

  void pauseCrane(StackerCrane crane) {
    doneListener.pauseManual(crane);
  }

  void cancelCrane(StackerCrane crane) {
    doneListener.cancelManual(crane);
  }

  StackerCraneState getCraneStateOf(StackerCrane crane) {
    return getCraneController(crane).getCraneState();
  }

  void moveByProgram(StackerCrane crane, CraneProgram program) {
    // A final wait is always appended, so the crane holds its end point once the program is done.
    doneListener.runProgram(getCraneController(crane), program, true);
  }

  CraneProgram getCurrentProgram(StackerCrane crane) {
    // A managed task with a program returns a copy of that program. Any other movement is
    // described as a single move to its target in outer coordinates, and anything else yields an
    // empty program.
    StackerCraneTask currentTask = currentTasks.get(crane);
    if(currentTask != null && currentTask.isManaged() && currentTask.getCraneController().program != null) {
      return currentTask.getCraneController().program.clone();
    }
    if(currentTask != null) {
      if(currentTask instanceof MovementTask movementTask) {
        CraneProgram program = new CraneProgram();
        program.moveToPoint(relativeToAbsoluteCoordinates(movementTask.getTarget()), movementTask.getSafeHeight(), METER);
        return program;
      }
    }
    return new CraneProgram();
  }

  Position getCraneHookPosition(StackerCrane crane) {
    return getCraneController(crane).getForkPosition();
  }

  ICraneMovementTask createManualTask(Crane crane, Object associatedObject, Point point,
      double safeHeight, ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(point);
    // Manual tasks get the highest priority and carry the calling listener.
    CraneUtils.Priority priority = CraneUtils.Priority.MAX;
    return new StackerCraneSystemController_xjal.MovementTask(crane, associatedObject, 
        CraneUtils.CraneTaskType.MANUAL, priority, relativePoint, safeHeight, listener);
  }

  ICraneMovementTask createManualTask(Crane crane, Object associatedObject, Point point,
      StackerCraneMovementMode mode, ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(point);
    CraneUtils.Priority priority = CraneUtils.Priority.MAX;
    return new StackerCraneSystemController_xjal.MovementTask(crane, associatedObject, 
        CraneUtils.CraneTaskType.MANUAL, priority, relativePoint, Double.NEGATIVE_INFINITY, mode, listener);
  }

  /**
   * Returns the IO unit of the crane; if the crane has none yet, the nearest suitable unit on the
   * system's levels is searched and remembered.
   */
  StackerCraneIOSystemUnit getIOUnit(StackerCrane crane, boolean forInput, Point expectedPoint) {
    // A unit the crane has already remembered is returned first. Otherwise candidates are searched
    // near the expected IO point on the system's level and on each level of its space; the set
    // drops duplicates and keeps order. The nearest candidate is picked and the found point is
    // snapped onto it.
    StackerCraneIOSystemUnit unit = getCraneController(crane).getIOUnit(forInput, expectedPoint);
    if(unit != null) {
      return unit;
    }

    Point expectedLocation = getIOPoint(crane, forInput);
    Level systemLevel = markup.getLevel();
    Set<Level> levels = new LinkedHashSet<>();
    levels.add(systemLevel);
    if(markup.getSpace() != null) {
      Stream.of(markup.getSpace().getLevels()).forEach(levels::add);
    }
    List<StackerCraneIOSystemUnit> candidates =
        levels.stream().map((l -> findIOUnit(l, crane, forInput, null))).collect(Collectors.toList());

    Point resultPoint = new Point();
    StackerCraneIOSystemUnit selectedUnit = MarkupUtils.findCraneIOUnitInListNear(candidates, 
        expectedLocation, 
        markup.getInputOutputSystemType(), 
        markup.getOutsideLevelZ(), 
        resultPoint);
    snapToUnit(resultPoint, selectedUnit);
    if(selectedUnit != null) {
      getCraneController(crane).setIOUnit(selectedUnit, resultPoint, forInput);
    }

    // When given, expectedPoint receives the snapped point, or the untouched search result if no
    // unit was found.
    if(expectedPoint != null) {
      expectedPoint.setLocation(resultPoint);
    }
    return selectedUnit;
  }

  /**
   * Returns the IO location point of the crane, slightly shifted to the side of the rail given by
   * the location.
   */
  private Point getLocationPoint(StackerCrane crane, StackerCraneIOSystemLocation ioLocation) {
    Point point = new Point();

    double offsetX = 0.0;
    double offsetY = 0.0;

    double railOffsetY = markup.getRailOffset(METER);
    double fullHeight = markup.getStorage().getFullHeight(METER);
    double craneOffsetX = crane.getRailLocation(METER);

    // delta shifts the point slightly to the chosen side of the rail, so getIOSystemLocation,
    // which splits at the rail x, classifies it on that side.
    double delta = 0.00030000000000000003;
    switch(ioLocation) {
      // Front locations lie at the rail offset plus the storage's full height, back ones at the
      // rail offset, both in meters.
      case FRONT_LEFT:
        offsetX = craneOffsetX - delta;
        offsetY = railOffsetY + fullHeight;
        break;
      case FRONT_RIGHT:
        offsetX = craneOffsetX + delta;
        offsetY = railOffsetY + fullHeight;
        break;
      case BACK_RIGHT:
        offsetX = craneOffsetX + delta;
        offsetY = railOffsetY;
        break;
      case BACK_LEFT:
        offsetX = craneOffsetX - delta;
        offsetY = railOffsetY;
        break;
      default:
        break;
    }

    point.setLocation(toPixels(offsetX, METER), toPixels(offsetY, METER), 0.0);
    Point result = relativeToAbsoluteCoordinates(point);
    // The outside-level z added by the conversion is taken back out of the result.
    result.z -= markup.getOutsideLevelZ();
    return result;
  }

  private Point getIOPoint(StackerCrane crane, boolean forInput) {
    if(forInput) {
      return getLocationPoint(crane, markup.getInputSystemLocation());
    } else {
      return getLocationPoint(crane, markup.getOutputSystemLocation());
    }
  }

  boolean isValidLocation(StorageRetrievalSystem system, Point point, boolean forInput) {
    if(!(system instanceof StackerCraneSystem stackerCraneSystem)) {
      throw error("Internal error: storage retrieval system %s is not a StackerCraneSystem", system);
    }

    // A point is valid when any crane of the system has it on the configured side.
    return stackerCraneSystem.getStackerCranes().stream().anyMatch((unit -> isValidUnitLocation((StorageResourceManagementUnit)unit, 
        point, 
        forInput)));
  }

  boolean isValidUnitLocation(StorageResourceManagementUnit unit, Point point,
      boolean forInput) {
    if(!(unit instanceof StackerCrane crane)) {
      throw error("Internal error: unit %s is not a StackerCrane", unit);
    }

    Point pointToCheck = absoluteToRelativeCoordinates(point);

    // The configured input or output side of the system is the one the point must match.
    StackerCraneIOSystemLocation ioLocation = forInput ? 
        markup.getInputSystemLocation() : 
        markup.getOutputSystemLocation();

    return getIOSystemLocation(getCraneController(crane), pointToCheck) == ioLocation;
  }

  /**
   * Checks that the crane belongs to the system and sends it to its input location
   */
  void moveToInputStation(StackerCrane crane) {
    if(crane == null) {
      return;
    }

    // A crane outside this system raises a model error. Otherwise the crane is sent, as a manual
    // move, to its snapped input point.
    getCraneOrFail(crane, MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_IS_NOT_FOUND_IN_STACKER_CRANE_SYSTEM.getFormattedText(crane.getFullName(), markup.getFullName()));
    Point point = new Point();
    getIOUnit(crane, true, point);
    enqueueWait(crane, point, Double.NEGATIVE_INFINITY, false);
  }

  private void snapToUnit(Point p, StackerCraneIOSystemUnit unit) {
    // Moves p onto the nearest point of a point node or a conveyor path. A null unit leaves p as
    // is, and any other unit type raises an internal error.
    if(p == null) {
      return;
    }

    Point modifiedPoint = new Point();
    if(unit instanceof PointNode) {
      ((PointNode)unit).getNearestPoint(p, modifiedPoint);
      p.setLocation(modifiedPoint);
    } else if(unit instanceof ConveyorPath) {
      ((ConveyorPath)unit).getNearestPoint(p, modifiedPoint);
      p.setLocation(modifiedPoint);
    } else if(unit == null) {
    } else {
      throw error("Internal error: unsupported StackerCraneIOSystemUnit implementation");
    }
  }

  private void validateManualTargets() {
    // Collected tasks start as the immutable empty list, which is replaced by a real list on the
    // first add. Each later task is checked against those collected so far.
    Collection<StackerCraneTask> manualTasks = Collections.emptyList();
    for(StackerCraneTask targetTask : currentTasks.values()) {
      // A task is checked when it is a manual move or a managed unmovable wait.
      if((targetTask.getType() != CraneUtils.CraneTaskType.MANUAL) && 
          (!targetTask.isManaged() || 
      (targetTask.getType() != CraneUtils.CraneTaskType.UNMOVABLE_WAIT))) {
        // Only manual movements must be checked for conflicts
        continue;
      }

      StackerCraneTask conflict = null;
      for(StackerCraneTask task : manualTasks) {
        if(isConflicting(targetTask, task)) {
          conflict = task;
          break;
        }
      }

      if(conflict != null) {
        markup.error(MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_MANUAL_MOVEMENT_INFEASIBLE_TARGETS.getFormattedText(conflict.getCrane().getFullName(), targetTask.getCrane().getFullName()));
      } else {
        // Lazy array creation
        if(manualTasks.isEmpty()) {
          manualTasks = new ArrayList<>(currentTasks.size());
        }
        manualTasks.add(targetTask);
      }
    }
  }

  private boolean isConflicting(StackerCraneTask c1, StackerCraneTask c2) {
    return false;
  }

  double getTimeInState(StackerCrane crane, StackerCraneState state) {
    return getCraneController(crane).getStateTime(state);
  }

  double getTimeInState(StackerCrane crane, StackerCraneState state, TimeUnits units) {
    return getCraneController(crane).getStateTimeIn(state, units);
  }

  double getWorkingTime(StackerCrane crane) {
    return getCraneController(crane).getTimeInBusyState();
  }

  double getWorkingTime(StackerCrane crane, TimeUnits units) {
    return toTimeUnits(getWorkingTime(crane), units);
  }

  double getIdleTime(StackerCrane crane) {
    return getCraneController(crane).getStateTime(StackerCraneState.IDLE);
  }

  double getIdleTime(StackerCrane crane, TimeUnits units) {
    return toTimeUnits(getIdleTime(crane), units);
  }

  Position getBasePosition(StackerCrane crane) {
    return getCraneController(crane).getBasePosition();
  }

  Position getLiftPosition(StackerCrane crane) {
    return getCraneController(crane).getLiftPosition();
  }

  Position getForkPosition(StackerCrane crane) {
    return getCraneController(crane).getForkPosition();
  }

  private boolean isAtLocation(StackerCrane crane, Point p, StackerCraneIOSystemLocation location) {
    return getIOSystemLocation(getCraneController(crane), p) == location;
  }

  private StackerCrane_xjal getCraneController(Crane crane) {
    return getCraneOrFail(crane, "Internal error: crane is not found in stacker crane system");
  }

  /**
   * A crane not registered in build makes requireNonNull throw a NullPointerException with the
   * given message.
   */
  private StackerCrane_xjal getCraneOrFail(Crane crane, String message) {
    Objects.requireNonNull(craneControllers.get(crane), message);
    return craneControllers.get(crane);
  }

  private StackerCraneIOSystemUnit findIOUnit(Level level, StackerCrane crane, boolean forInput,
      Point counterPoint) {
    // Only units whose location lies on the configured side of this crane pass the filter.
    return MarkupUtils.findCraneIOUnit(level, getIOPoint(crane, forInput), markup.getInputOutputSystemType(), 
        p -> isValidUnitLocation(crane, p, forInput), markup.getOutsideLevelZ(), counterPoint);
  }

  /**
   * Returns null for a null crane or when the system does not use point nodes. Otherwise it
   * returns the remembered or newly found input unit, and the three getters that follow work the
   * same way.
   */
  PointNode getInputPointNode(StackerCrane crane) {
    if(crane == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.POINT_NODE) {
      return null;
    }
    return (PointNode)getIOUnit(crane, true, null);
  }

  PointNode getOutputPointNode(StackerCrane crane) {
    if(crane == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.POINT_NODE) {
      return null;
    }
    return (PointNode)getIOUnit(crane, false, null);
  }

  ConveyorPath getInputConveyor(StackerCrane crane) {
    if(crane == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.CONVEYOR) {
      return null;
    }
    return (ConveyorPath)getIOUnit(crane, true, null);
  }

  ConveyorPath getOutputConveyor(StackerCrane crane) {
    if(crane == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.CONVEYOR) {
      return null;
    }
    return (ConveyorPath)getIOUnit(crane, false, null);
  }

  PointNode getCellInputPointNode(StorageCell cell) {
    if(cell == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.POINT_NODE) {
      return null;
    }

    // The cell's rack index selects the crane, so racks and cranes share indices.
    int index = MarkupUtils.getRackIndexOfCell(cell);
    return getInputPointNode(markup.getStackerCrane(index));
  }

  PointNode getCellOutputPointNode(StorageCell cell) {
    if(cell == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.POINT_NODE) {
      return null;
    }

    int index = MarkupUtils.getRackIndexOfCell(cell);
    return getOutputPointNode(markup.getStackerCrane(index));
  }

  ConveyorPath getCellInputConveyor(StorageCell cell) {
    if(cell == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.CONVEYOR) {
      return null;
    }

    int index = MarkupUtils.getRackIndexOfCell(cell);
    return getInputConveyor(markup.getStackerCrane(index));
  }

  ConveyorPath getCellOutputConveyor(StorageCell cell) {
    if(cell == null) {
      return null;
    }
    if(markup.getInputOutputSystemType() != StackerCraneIOSystemType.CONVEYOR) {
      return null;
    }

    int index = MarkupUtils.getRackIndexOfCell(cell);
    return getOutputConveyor(markup.getStackerCrane(index));
  }

  /**
   * Projects the point onto the rail of the crane
   */
  Point getRailPoint(StackerCrane crane, Point point) {
    // Keeps the point's local y and z and replaces x with the crane's rail x.
    Point localPoint = absoluteToRelativeCoordinates(point);
    double offsetX = toPixels(crane.getRailLocation(METER), METER);
    return relativeToAbsoluteCoordinates(new Point(offsetX, localPoint.getY(), localPoint.getZ()));
  }

  public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point targetPoint, double seizeTime, double departTime,
      double safeHeight, ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(targetPoint);
    ItemInfo itemInfo = seizeInfos.get(agent);
    if(itemInfo != null) {
      itemInfo.request.setSafeHeight(safeHeight);
    }

    // Carries the seize and depart times, which the plain seize-move variant leaves at negative
    // infinity.
    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.TO_SEIZE, 
        priority, 
        relativePoint, 
        seizeTime, 
        departTime, 
        safeHeight, 
        listener) {
      @Override
      public boolean isSeizeMovement() {
        return true;
      }
    };
  }

  public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent,
      CraneUtils.Priority priority, Point currentPoint, double seizeTime, double departTime,
      double safeHeight, ICraneRequestDoneListener listener) {
    Point relativePoint = absoluteToRelativeCoordinates(currentPoint);
    Agent a = (Agent)agent;
    return new StackerCraneSystemController_xjal.MovementTask(crane,
        agent, 
        CraneUtils.CraneTaskType.WITH_AGENT, 
        priority, 
        relativePoint, 
        seizeTime, 
        departTime, 
        safeHeight, 
        listener);
  }

  /**
   * Pending seize, task and update events run first, so the state change is reported after this
   * instant's assignments. The markup is notified whenever the crane's state differs from the
   * given one, including when that value is null.
   */
  void updateCraneState(StackerCrane_xjal crane, StackerCraneState craneState) {
    // Run pending events first
    if(seizeProcessEvent != null) {
      seizeProcessEvent.run();
    }
    if(taskProcessEvent != null) {
      taskProcessEvent.run();
    }
    if(taskUpdateEvent != null) {
      taskUpdateEvent.run();
    }

    Agent previousAgent = null;

    if(crane.getSeizedAgent() != null) {
      previousAgent = crane.getSeizedAgent();
    }

    if(previousAgent == null) {
      crane.getAttachedAgent();
    }

    if(crane.getCraneState() != craneState) {
      markup.onUnitStateChanged(crane.markup, ((StorageResourceManagementUnitState)crane.getCraneState()));
    }
  }

  boolean trySetIOUnit(StackerCrane crane, StackerCraneIOSystemUnit unit, boolean forInput) {
    // The crane's IO point is snapped onto the unit and accepted only if it stays on the
    // configured side. Otherwise the method returns false and nothing changes.
    Point point = getIOPoint(crane, forInput);
    snapToUnit(point, unit);
    if(!isValidUnitLocation(crane, point, forInput)) {
      return false;
    }
    getCraneController(crane).setIOUnit(unit, point, forInput);
    return true;
  }

  private double currentTime() {
    return time();
  }

  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String,ViewArea> vaMap) {
    // A null map is allowed; the count of view areas is still returned.
    if(vaMap != null) {
      vaMap.put("_origin_VA", _origin_VA);
    }
    int _total_views_xjal = 1;
    _total_views_xjal += super.getViewAreas(vaMap);
    return _total_views_xjal;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    super.isPublicPresentationDefined();
    return true;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent child) {
    return super.isEmbeddedAgentPresentationVisible(child);
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[]{
    });
  }

  @Override
  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void initPresentationHook() {
  }

  @MireMexInternalCodegenAPI
  private void initCustomObjects() {
  }

  @MireMexInternalCodegenAPI
  private void postCreateHook() {
  }

  private void createLevel() {
    // The level is drawn in 2D and 3D and is appended after the parent's levels.
    this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    this.levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{
        level});
    initPresentationHook();
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  public StackerCraneSystemController_xjal(Engine engine, Agent owner,
      AgentList<? extends StackerCraneSystemController_xjal> population) {
    super(engine, owner, population);
    initializeFields();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initMHLSettings();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initializeFields();
  }

  @MireMexInternalCodegenAPI
  private void initializeFields() {
    createLevel();
    initMHLSettings();
  }

  @MireMexInternalCodegenAPI
  private void initMHLSettings() {
    mHLSettings = get_MHLSettings();
  }

  public StackerCraneSystemController_xjal() {
  }

  /**
   * Marks the parameters as set and stores the markup directly, without running the change hooks.
   */
  public StackerCraneSystemController_xjal(StackerCraneSystem markup) {
    markParametersAreSet();
    this.markup = markup;
  }

  @MireMexInternalCodegenAPI
  private void createInitialCranes() {
    // Adds agents until the population holds 100, starting from its current size.
    int nCranes = 100;
    for(int i = stackerCranePopulation.size(); i < nCranes; i++) {
      this.instantiate_stackerCranePopulation_xjal(i);
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    createInitialCranes();
    resetPlainVariables();
    Map customObject = (Map)getRootAgent().ext(ExtRootModelAgent.class)
        .getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
    initCustomObjects();
    addLevelElements();
    level.initialize();
    presentation.initialize_xjal(false, false, new Object[]{level});
    presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
    presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
    presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
    presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
    presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
    presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
    presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
    createInitialCranes();
    icon.initialize_xjal((ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.material_handling.StackerCraneSystemController_xjal.icon",
        "modelElementDescriptors"), false, true, new Object[0]);
    icon.setIconOffsets(0.0, 0.0);
    stackerCranePopulation.setEnvironment(this);
    // Each agent created so far gets default parameters and this controller as its environment
    // before being created as embedded.
    for(int i = 0; i < stackerCranePopulation.size(); i++) {
      StackerCrane_xjal agent = stackerCranePopulation.get(i);
      resetCraneDefaults(agent, i, null);
      initCraneEnvironment(agent, i, null);
      agent.createAsEmbedded();
    }
    setupInitialConditions_xjal(StackerCraneSystemController_xjal.class);
    postCreateHook();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // Crane agents start after the controller's own start.
    for(StackerCrane_xjal a : stackerCranePopulation) {
      a.startAsEmbedded();
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    resetPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    // Clears all pending event fields and time mode, and creates a fresh manual movement listener.
    // isManaged compares against this listener by identity, so tasks created before a reset no
    // longer count as managed.
    taskUpdateEvent = null;
    timeModeActive = false;
    seizeProcessEvent = null;
    taskProcessEvent = null;
    // Sequence counter starts with max value and decreases with every request
    sequenceCounter = Long.MAX_VALUE;
    doneListener = new StackerCraneSystemController_xjal.ManualMovementListener();
  }

  public MHLSettings get_MHLSettings() {
    Agent owner = getOwner();
    if(owner instanceof MHLSettings) {
      return (MHLSettings)owner;
    }
    return null;
  }

  @Override
  public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
    return _childrenCommonAnimationSettings_xjal;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean underAgents, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(underAgents, animator);
  }

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> embeddedObjects = super.getEmbeddedObjects();
    // A null list from the parent is replaced with a new one before the population is added.
    if(embeddedObjects == null) {
      embeddedObjects = new LinkedList<>();
    }
    embeddedObjects.add(stackerCranePopulation);
    return embeddedObjects;
  }

  @Override
  public AgentList<? extends StackerCraneSystemController_xjal> getPopulation() {
    return (AgentList<? extends StackerCraneSystemController_xjal>)super.getPopulation();
  }

  @Override
  public List<? extends StackerCraneSystemController_xjal> agentsInRange(double distance) {
    return (List<? extends StackerCraneSystemController_xjal>)super.agentsInRange(distance);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Crane agents are destroyed before the controller itself.
    for(StackerCrane_xjal a : stackerCranePopulation) {
      a.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    // The controller finishes first, then each crane agent.
    for(StackerCrane_xjal a : stackerCranePopulation) {
      a.doFinish();
    }
  }

  @Override
  public void registerOutOfCycleState(Crane crane) {
    // Cranes report their cycle phases through these callbacks, each mapped to the matching smart
    // state of that crane.
    changeCraneState((StackerCrane)crane, CraneBridgeSmartState.OUT_OF_CYCLE);
  }

  @Override
  public void registerInCycleState(Crane crane) {
    changeCraneState((StackerCrane)crane, CraneBridgeSmartState.IN_CYCLE);
  }

  @Override
  public void registerWaitingState(Crane crane) {
    changeCraneState((StackerCrane)crane, CraneBridgeSmartState.WAITING);
  }

  @Override
  public void registerLoadingState(Crane crane) {
    changeCraneState((StackerCrane)crane, CraneBridgeSmartState.LOADING);
  }

  @Override
  public void registerUnloadingState(Crane crane) {
    changeCraneState((StackerCrane)crane, CraneBridgeSmartState.UNLOADING);
  }

  private void saveCraneTask(StackerCrane_xjal crane) {
    // Remembers the current task, so restoreCraneTask can queue it again. discardAssociatedTasks
    // forgets it when its object is discarded.
    crane.savedTask = currentTasks.get(crane.markup);
  }

  private void restoreCraneTask(StackerCrane_xjal crane) {
    // The saved task is queued again through addTask and then forgotten, so it is restored at most
    // once.
    if(crane.savedTask != null) {
      addTask(crane.savedTask);
      crane.savedTask = null;
    }
  }

  boolean canPreempt(StackerCrane_xjal controller, ItemInfo info) {
    return false;
  }

  public class _stackerCranePopulation_Population extends AgentArrayList<StackerCrane_xjal> {
    _stackerCranePopulation_Population(Agent owner) {
      // Population callbacks route to the controller's helpers. Instantiation adds to the list,
      // setup applies defaults, and create sets the environment before creating the agent.
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public StackerCrane_xjal instantiateAgent(int index) {
      return instantiate_stackerCranePopulation_xjal(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(StackerCrane_xjal agent, int index, TableInput tableInput) {
      resetCraneDefaults(agent, index, tableInput);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(StackerCrane_xjal agent, int index, TableInput tableInput) {
      initCraneEnvironment(agent, index, tableInput);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Task that keeps the crane waiting, optionally for a limited time
   */
  class WaitingTask implements ICraneWaitTask, StackerCraneTask, Serializable {
    /**
     * Tasks of this kind hold a crane in place: idle waits created by updateSystem, unbounded
     * waits for blocks, and timed delays from manual programs.
     */
    private static final long serialVersionUID = 1L;
    private Crane crane;
    StackerCrane_xjal craneController;
    @MireMexCustomSerialization
    private transient Object associatedObject;
    private boolean active;
    private CraneUtils.CraneTaskType type;
    /**
     * NaN means no time limit; only the timed constructor sets a value.
     */
    private double waitTime = Double.NaN;
    private EventExecutor.Event timeoutEvent;
    private ICraneRequestDoneListener listener;
    private boolean cargoAttached;

    WaitingTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type) {
      // The crane must be non-null and registered in build, since its controller is looked up at
      // once.
      Objects.requireNonNull(crane, "Internal error: crane is null");
      this.crane = crane;
      craneController = StackerCraneSystemController_xjal.this.getCraneController(crane);
      this.associatedObject = associatedObject;
      this.type = type;
    }

    WaitingTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type, double waitTime,
        ICraneRequestDoneListener listener) {
      this(crane, associatedObject, type);
      this.waitTime = waitTime;
      this.listener = listener;
    }

    @Override
    public Crane getCrane() {
      return crane;
    }

    @Override
    public boolean isActive() {
      return active;
    }

    @Override
    public StackerCrane_xjal getCraneController() {
      return getCraneAgent();
    }

    /**
     * Activating a timed wait schedules an event that finishes the crane's current task after
     * waitTime, for example 5 time units after a 5-unit delay starts.
     */
    @Override
    public void setActive(boolean active) {
      this.active = active;
      if(active && !Double.isNaN(waitTime)) {
        // Finish waiting after the wait time
        timeoutEvent = new EventExecutor.Event() {
          @Override
          public void run() {
            WaitingTask.this.timeoutEvent = null;
            WaitingTask.this.getCraneAgent().finishCurrentTask();
          }
        };
        StackerCraneSystemController_xjal.this.getSettings().getEventExecutor().scheduleEvent(waitTime, timeoutEvent);
        return;
      }
    }

    @Override
    public Object getAssociatedObject() {
      return associatedObject;
    }

    public StackerCrane_xjal getCraneAgent() {
      return craneController;
    }

    @Override
    public CraneUtils.Priority getPriority() {
      // Waits rank at the lowest priority.
      return CraneUtils.Priority.MIN;
    }

    /**
     * The target is wherever the crane's base is when asked, so a wait never asks for travel.
     */
    @Override
    public double getTargetPosition() {
      return craneController.getBaseY();
    }

    @Override
    public CraneUtils.CraneTaskType getType() {
      return type;
    }

    @Override
    public int getCraneIndex() {
      return ((StackerCrane)crane).getIndex();
    }

    /**
     * Beyond the common checks, the listeners must match unless this task has none. The wait times
     * must match unless neither task has a scheduled timeout.
     */
    @Override
    public boolean isEquivalent(StackerCraneTask other) {
      if(!StackerCraneTask.super.isEquivalent(other)) {
        return false;
      }
      if(other instanceof WaitingTask waitingTask) {
        boolean sameWaitTime = waitTime == waitingTask.waitTime;
        boolean noTimeouts = timeoutEvent == null && waitingTask.timeoutEvent == null;
        return (listener == null || listener == waitingTask.listener) && (noTimeouts || sameWaitTime);
      }
      return false;
    }

    /**
     * A task counts as managed when the controller's manual movement listener is its done listener
     * or its associated object.
     */
    @Override
    public boolean isManaged() {
      return getDoneListener() == StackerCraneSystemController_xjal.this.doneListener 
          || getAssociatedObject() == StackerCraneSystemController_xjal.this.doneListener;
    }

    @Override
    public String toString() {
      return new StringBuilder("WaitingTask (id").append(System.identityHashCode(this)).append("): ")
          .append(crane.getName()).append(", type: ").append(type).append("/").append(getPriority()).append(", parent = ")
          .append(associatedObject).toString();
    }

    @Override
    public ICraneRequestDoneListener getDoneListener() {
      return listener;
    }

    /** Whether the cargo hangs on the crane while the task runs. */
    @Override
    public boolean isCargoAttached() {
      return cargoAttached;
    }

    @Override
    public void setCargoAttached(boolean attached) {
      cargoAttached = attached;
    }
  }

  /**
   * Common view of waiting and movement tasks used by the queues, the comparator and updateSystem.
   */
  interface StackerCraneTask extends CraneRequestDone {
    Object getAssociatedObject();

    CraneUtils.CraneTaskType getType();

    boolean isActive();

    void setActive(boolean active);

    @Override
    default Object getParent() {
      return getAssociatedObject();
    }

    @Override
    default CraneUtils.CraneTaskType getTaskType() {
      return getType();
    }

    double getTargetPosition();

    int getCraneIndex();

    StackerCrane_xjal getCraneController();

    /**
     * Returns true if the task belongs to a manual movement program
     */
    boolean isManaged();

    /**
     * Two tasks are equivalent when they are the same object, or of the same class on the same
     * crane index with equal type, the same priority object, equal target position and equal
     * managed flag. A task without an associated object accepts any other's.
     */
    default boolean isEquivalent(StackerCraneTask other) {
      if(this == other) {
        return true;
      }
      if(other != null && getClass().equals(other.getClass())) {
        return getCraneIndex() == other.getCraneIndex() 
            && (getAssociatedObject() == null || getAssociatedObject() == other.getAssociatedObject()) 
            && getType() == other.getType() && getPriority() == other.getPriority() 
            && getTargetPosition() == other.getTargetPosition() && isManaged() == other.isManaged();
      }
      return false;
    }
  }

  /**
   * Task that moves the crane to the target point
   */
  class MovementTask implements ICraneMovementTask, StackerCraneTask, Serializable {
    /**
     * Moves the crane to a local target point and carries the mode, safe height and optional
     * timing used by the crane agent.
     */
    private static final long serialVersionUID = 1L;
    private Crane crane;
    private StackerCrane_xjal craneController;
    @MireMexCustomSerialization
    private transient Object associatedObject;
    private CraneUtils.Priority priority;
    private Point target;
    private double safeHeight;
    private ICraneRequestDoneListener listener;
    private boolean paused;
    private boolean active;
    private CraneUtils.CraneMode craneMode;
    private CraneUtils.CraneTaskType type;
    private boolean timeMode;
    private double moveTime;
    private boolean moveRequired;
    private double seizeTime;
    private double departTime;
    private boolean cargoAttached;

    private void init(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type,
        CraneUtils.Priority priority, Point target, double safeHeight,
        ICraneRequestDoneListener listener) {
      Objects.requireNonNull(crane, "Internal error: crane is null");
      this.priority = priority;
      this.crane = crane;
      craneController = StackerCraneSystemController_xjal.this.getCraneController(crane);
      this.associatedObject = associatedObject;
      this.priority = priority;
      this.target = target;
      this.safeHeight = safeHeight;
      this.listener = listener;
      this.type = type;
      // moveRequired is fixed at creation from the base position at that moment.
      this.moveRequired = getTargetPosition() != craneController.getBaseY();
    }

    MovementTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type,
        CraneUtils.Priority priority, Point target, double safeHeight,
        ICraneRequestDoneListener listener) {
      // The crane mode comes from the system's movement mode, and the seize and depart times
      // default to negative infinity.
      craneMode = CraneUtils.CraneMode.fromStackerMode(markup.getMovementMode());
      seizeTime = Double.NEGATIVE_INFINITY;
      departTime = Double.NEGATIVE_INFINITY;
      init(crane, associatedObject, type, priority, target, safeHeight, listener);
    }

    MovementTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type,
        CraneUtils.Priority priority, Point target, double safeHeight,
        StackerCraneMovementMode mode, ICraneRequestDoneListener listener) {
      craneMode = CraneUtils.CraneMode.fromStackerMode(markup.getMovementMode());
      seizeTime = Double.NEGATIVE_INFINITY;
      departTime = Double.NEGATIVE_INFINITY;
      init(crane, associatedObject, type, priority, target, safeHeight, listener);
      // The explicit mode replaces the system's mode after init has run.
      craneMode = CraneUtils.CraneMode.fromStackerMode(mode);
    }

    MovementTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type,
        CraneUtils.Priority priority, Point target, double safeHeight, double moveTime,
        ICraneRequestDoneListener listener) {
      craneMode = CraneUtils.CraneMode.fromStackerMode(markup.getMovementMode());
      seizeTime = Double.NEGATIVE_INFINITY;
      departTime = Double.NEGATIVE_INFINITY;
      init(crane, associatedObject, type, priority, target, safeHeight, listener);
      // A move time turns on time mode, which addTask uses to switch the whole system into time
      // mode.
      timeMode = true;
      this.moveTime = moveTime;
    }

    MovementTask(Crane crane, Object associatedObject, CraneUtils.CraneTaskType type,
        CraneUtils.Priority priority, Point target, double seizeTime, double departTime,
        double safeHeight, ICraneRequestDoneListener listener) {
      craneMode = CraneUtils.CraneMode.fromStackerMode(markup.getMovementMode());
      this.seizeTime = Double.NEGATIVE_INFINITY;
      this.departTime = Double.NEGATIVE_INFINITY;
      init(crane, associatedObject, type, priority, target, safeHeight, listener);
      // The given seize and depart times are applied after init, over the negative-infinity
      // defaults.
      this.seizeTime = seizeTime;
      this.departTime = departTime;
    }

    @Override
    public Crane getCrane() {
      return crane;
    }

    @Override
    public boolean isActive() {
      return active;
    }

    @Override
    public void setActive(boolean active) {
      // Setting the same value again does nothing.
      if(this.active == active) {
        return;
      }
      this.active = active;
    }

    @Override
    public Object getAssociatedObject() {
      return associatedObject;
    }

    public StackerCrane_xjal getCraneAgent() {
      return craneController;
    }

    @Override
    public CraneUtils.Priority getPriority() {
      return priority;
    }

    @Override
    public Point getTarget() {
      return target;
    }

    @Override
    public double getSafeHeight() {
      return safeHeight;
    }

    @Override
    public CraneUtils.CraneTaskType getType() {
      return type;
    }

    @Override
    public int getCraneIndex() {
      return ((StackerCrane)crane).getIndex();
    }

    @Override
    public double getTargetPosition() {
      // The local y of the target is the base position the crane must reach.
      return target.y;
    }

    double getSeizeTime() {
      return seizeTime;
    }

    double getDepartTime() {
      return departTime;
    }

    boolean isPaused() {
      return paused;
    }

    @Override
    public boolean isManaged() {
      return getDoneListener() == StackerCraneSystemController_xjal.this.doneListener 
          || getAssociatedObject() == StackerCraneSystemController_xjal.this.doneListener;
    }

    void setPaused(boolean paused) {
      this.paused = paused;
    }

    @Override
    public boolean isTimeMode() {
      return timeMode;
    }

    public boolean isMoveRequired() {
      return moveRequired;
    }

    /** Whether the cargo hangs on the crane while the task runs. */
    @Override
    public boolean isCargoAttached() {
      return cargoAttached;
    }

    @Override
    public void setCargoAttached(boolean attached) {
      cargoAttached = attached;
    }

    /** True for the move of a crane to the agent that seizes it. */
    public boolean isSeizeMovement() {
      // Only the seize-move factories override this to return true.
      return false;
    }

    @Override
    public double getMoveTime() {
      return moveTime;
    }

    @Override
    public CraneUtils.CraneMode getCraneMode() {
      return craneMode;
    }

    @Override
    public StackerCrane_xjal getCraneController() {
      return getCraneAgent();
    }

    /**
     * Beyond the common checks, the listeners must match unless this task has none, and the crane
     * mode, time mode, move time and target point must all be equal.
     */
    @Override
    public boolean isEquivalent(StackerCraneTask other) {
      if(!StackerCraneTask.super.isEquivalent(other)) {
        return false;
      }
      if(other instanceof MovementTask movementTask) {
        if(listener != null && listener != movementTask.listener || craneMode != movementTask.craneMode 
            || timeMode != movementTask.timeMode || moveTime != movementTask.moveTime 
            || !getTarget().equals(movementTask.getTarget())) {
          return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      return new StringBuilder("MovementTask (id").append(System.identityHashCode(this)).append("): ")
          .append(crane.getName()).append(", type: ").append(type).append("/").append(getPriority()).append(", par = ")
          .append(associatedObject).append(", y = ").append(getTargetPosition()).toString();
    }

    @Override
    public ICraneRequestDoneListener getDoneListener() {
      return listener;
    }
  }

  /**
   * Internal callback object to process all 'manual' movements (crane programs)
   */
  private class ManualMovementListener implements ICraneRequestDoneListener, Serializable {
    /**
     * The controller's doneListener is the single instance. Its identity decides which tasks count
     * as managed, and it drives the manual programs.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each finished program step drops the head of the crane's program list and queues the next
     * one. An empty list ends the program.
     */
    @Override
    public void notifyRequestDone(CraneHolder request) {
      if(request instanceof StackerCraneTask task) {
        StackerCrane_xjal crane = task.getCraneController();
        crane.removeFirstTask();
        StackerCraneTask next = crane.peekTask();
        if(next == null) {
          return;
        }
        addTask(next);
      }
    }

    /**
     * For seize, with-agent and downtime moves and unmovable waits, an error is raised only when
     * the task is managed. Any other current task is removed from currentTasks.
     */
    private void updateManualState(StackerCrane_xjal crane) {
      StackerCraneTask currentTask = currentTasks.get(crane.markup);
      if(currentTask == null) {
        return;
      }
      switch(currentTask.getType()) {
        case TO_DOWNTIME:
        case TO_SEIZE:
        case WITH_AGENT:
        case UNMOVABLE_WAIT:
          if(currentTask.isManaged()) {
            markup.error(MaterialHandlingMessages.ErrorMessage.CANNOT_MOVE_MANUALLY_WHILE_ITS_OPERATED_VIA_FLOWCHART.getFormattedText(crane.markup.getFullName()));
          }
          break;
        default:
          currentTasks.remove(crane.markup);
          break;
      }
    }

    /**
     * Converts the commands of the program to crane tasks and starts the first one
     */
    private void runProgram(StackerCrane_xjal crane, CraneProgram program,
        boolean waitForTermination) {
      // Ends the running task, replaces the task list and program with a copy of the program, and
      // turns each command into a task. Relative commands are measured from the current hook
      // point.
      updateManualState(crane);
      if(crane.currentTask != null) {
        crane.endCurrentTask();
      }

      Point lastPoint = crane.getHookPoint();

      if(!crane.taskList.isEmpty()) {
        crane.taskList.clear();
      }

      crane.program = program.clone();
      crane.resetProgramState();

      Point nextPoint = relativeToAbsoluteCoordinates(lastPoint);
      for(CraneProgram.Command command : (List<CraneProgram.Command>)(List)crane.program.getCommandsInternal()) {
        StackerCraneTask task = null;
        switch(command.getType()) {
          case MOVE_BRIDGE: {
            // A bridge move shifts only the local y of the last point, and the new point is
            // converted to outer coordinates for the access check.
            double bridgeOffset = ((CraneProgram.CommandMoveAtomic) command).getBridgeOffset();
            lastPoint.y += bridgeOffset * 10.0;
            nextPoint = relativeToAbsoluteCoordinates(lastPoint);

            if(!isAccessible(crane.markup, nextPoint)) {
              markup.error(MaterialHandlingMessages.ErrorMessage.DESTINATION_POINT_IS_NOT_ACCESSIBLE_BY_STACKER_CRANE.getFormattedText(crane.markup.getFullName(), command.toString()));
              break;
            }
            task = (StackerCraneTask)createManualTask(crane.markup, this, nextPoint, Double.NEGATIVE_INFINITY, this);
            break;
          }
          case MOVE_TO_POINT: {
            CraneProgram.CommandMoveComposite commandMove = (CraneProgram.CommandMoveComposite) command;

            // When the crane is loaded, the safe height grows by the carried agent's height and
            // must stay within the crane height.
            double safeHeight = commandMove.getSafeHeight();
            if(crane.isLoaded()) {
              safeHeight += crane.getAttachedAgent().getHeight();
            }
            if(safeHeight > markup.getCraneHeight(METER)) {
              markup.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getFormattedText("safeHeight", "craneHeight"));
            }

            // The command's point becomes the reference for any following bridge moves.
            nextPoint = commandMove.getXYZ();
            lastPoint = absoluteToRelativeCoordinates(nextPoint);

            if(!isAccessible(crane.markup, nextPoint)) {
              markup.error(MaterialHandlingMessages.ErrorMessage.DESTINATION_POINT_IS_NOT_ACCESSIBLE_BY_STACKER_CRANE.getFormattedText(crane.markup.getFullName(), command.toString()));
            }
            task = (StackerCraneTask)createManualTask(crane.markup, this, nextPoint, safeHeight, this);
            break;
          }
          case DELAY: {
            CraneUtils.CraneTaskType type = CraneUtils.CraneTaskType.UNMOVABLE_WAIT;
            double waitTime = ((CraneProgram.CommandWait) command).getTime();
            // A delay must be positive; a valid delay becomes a timed unmovable wait.
            if(waitTime <= 0.0) {
              markup.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("delayTime", "0"));
              break;
            }
            task = createTimedWaitingTask(crane, this, type, waitTime, this);
            break;
          }
          default:
            markup.error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED_MANUAL_MOVEMENT_TYPE.getFormattedText(command.getType()));
            break;
        }
        crane.addTask(task);
      }

      // The end point is the last computed absolute point, or the hook point if no move command
      // ran.
      crane.programEndPoint = new Point(nextPoint);

      if(waitForTermination) {
        CraneUtils.CraneTaskType type = CraneUtils.CraneTaskType.UNMOVABLE_WAIT;
        // An untimed wait at the end keeps the crane's task slot held after the program's last
        // step.
        crane.addTask(createWaitingTask(crane, this, type));
      }

      // Only the first step is queued here; notifyRequestDone queues each later step.
      addTask(crane.peekTask());
    }

    private void moveToPoint(StackerCrane_xjal crane, double unused, Point point,
        double safeHeight, boolean waitForTermination) {
      runProgram(crane, new CraneProgram().moveToPoint(point, safeHeight, METER), waitForTermination);
    }

    private void pauseManual(StackerCrane stackerCrane) {
      StackerCrane_xjal crane = craneControllers.get(stackerCrane);
      StackerCraneTask task = currentTasks.get(stackerCrane);
      // Only a running manual movement of this listener may be paused, and pausing one that is
      // already paused does nothing.
      boolean isValidOperation = (task != null) && (task.getAssociatedObject() == this) && (task instanceof MovementTask);
      if(!isValidOperation) {
        markup.error(MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_PAUSED.getLocalizedText());
        return;
      }
      if(((MovementTask)task).isPaused()) {
        return;
      }
      crane.suspendTaskMotion();
    }

    private void resumeManual(StackerCrane stackerCrane) {
      StackerCrane_xjal crane = craneControllers.get(stackerCrane);
      StackerCraneTask task = currentTasks.get(stackerCrane);
      // Resuming requires a paused manual movement of this listener.
      boolean isValidOperation = (task != null) && (task.getAssociatedObject() == this) && (task instanceof MovementTask);
      if(!isValidOperation || !((MovementTask)task).isPaused()) {
        markup.error(MaterialHandlingMessages.ErrorMessage.ONLY_PAUSED_MANUAL_MOVEMENT_MAY_BE_RESUMED.getLocalizedText());
        return;
      }
      crane.resumeTaskMotion();
    }

    private void cancelManual(StackerCrane stackerCrane) {
      StackerCrane_xjal crane = craneControllers.get(stackerCrane);
      StackerCraneTask task = currentTasks.get(stackerCrane);
      // Any manual task, wait or move, may be cancelled. It is dropped, ended on the crane, and a
      // task pass is scheduled.
      boolean isValidOperation = (task != null) && (task.getAssociatedObject() == this);
      if(!isValidOperation) {
        markup.error(MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_CANCELED.getLocalizedText());
        return;
      }

      currentTasks.remove(stackerCrane);
      crane.endCurrentTask();
      scheduleTaskProcessing();
    }
  }

  /**
   * Snapshot of a seize request as kept in seizeInfos and seizeRequests, ordered for
   * processSeizeQueue.
   */
  private class ItemInfo extends CraneUtils.RequestSnapshot implements Comparable {
    /**
     * The crane the request is bound to, or null if any crane of the system may serve it
     */
    @MireMexCustomSerialization
    private transient StackerCrane_xjal craneController;

    ItemInfo(CraneUtils.CraneRequest request) {
      super(request);
      Crane crane = request.getCrane();
      // Only a request for a single crane binds a controller.
      if(crane instanceof StackerCrane stackerCrane) {
        this.craneController = getCraneController(stackerCrane);
      }
    }

    boolean hasController() {
      return this.craneController != null;
    }

    /**
     * Ascending by priority value, then unbound before bound, then by counter. After the reverse
     * sort, two bound requests of value 1 with counters MAX and MAX-1 are taken in that order, the
     * first-registered one leading.
     */
    public int compareInfo(StackerCraneSystemController_xjal.ItemInfo other) {
      return Comparator.comparingDouble((StackerCraneSystemController_xjal.ItemInfo obj) -> obj.priority.value).
          // Always prefer item controlled by crane controller
          thenComparing((StackerCraneSystemController_xjal.ItemInfo obj) -> obj.hasController()).
          // Prefer older items
          thenComparingLong((StackerCraneSystemController_xjal.ItemInfo obj) -> obj.priority.counter).
          compare(this, other);
    }

    @Override
    public int compareTo(Object other) {
      return compareInfo((StackerCraneSystemController_xjal.ItemInfo)other);
    }
  }
}
