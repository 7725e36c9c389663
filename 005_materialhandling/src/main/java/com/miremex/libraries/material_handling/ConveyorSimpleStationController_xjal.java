/*
 * Controls a simple station on a conveyor. Items handed in by enterAgent pass through a chain of
 * embedded process blocks and are processed in one of two ways: as a batch once the queue holds
 * the configured quantity, or one by one from the moment each item's leading edge enters. They
 * then leave through exit back to their own internal flowchart. For each processing cycle,
 * source.inject() creates a token agent that walks a resource path (optional seize,
 * stationProcessing, optional release); currentRequest holds that cycle's items. The
 * StationProcess statechart tracks Idle, WaitingForResources, Processing and Failed and feeds the
 * time spent in each into four statistics. doCreate must configure and wire the blocks before
 * doStart starts them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Transition;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.analysis.StatisticsDiscrete;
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
import com.miremex.engine.presentation.ViewArea;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.RestrictedAreaEnd;
import com.miremex.libraries.processmodeling.RestrictedAreaStart;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Class for conveyor simple station
 */
@SuppressWarnings("all")
public class ConveyorSimpleStationController_xjal<T extends Agent> extends MHLBlock_xjal {
  /**
   * Conveyor simple station markup
   */
  public ConveyorSimpleStation<T> markup;

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;

  /**
   * Items the running processing cycle works on. It is set when a token leaves source and reset to
   * null when the token reaches restrictedAreaEnd, so null means no cycle is running. Every seize,
   * release and stationProcessing callback reads it, so those callbacks only work while a token is
   * between those two points.
   */
  private ResourceRequest currentRequest;

  /**
   * Path controller of the station's conveyor, looked up in build(). It is used here only to put
   * the path name into the edge log messages, so the edge methods need build() to have run first.
   */
  @MireMexCustomSerialization
  private transient ConveyorPathController_xjal pathController;

  /**
   * One record per agent currently handed to the station: added in enterAgent, removed through
   * removeAgentRecord when the agent leaves through exit or is removed from enter. Insertion order
   * is kept, so the loops over values() in onFailed, onRepaired and stopAllProcessing visit agents
   * in arrival order.
   */
  @MireMexCustomSerialization
  private transient LinkedHashMap<Agent, StationAgentRecord> agentRecords = new LinkedHashMap<Agent, StationAgentRecord>();

  @MireMexCustomSerialization
  private transient ArrayList<LocationConveyorOffset> offsetLocations = new ArrayList<LocationConveyorOffset>();

  /**
   * Agents admitted past processBlocker for the current processing cycle. Capacity checks,
   * createResourceRequest and the roller offset walk all read it. In capacity-full mode the whole
   * list is cleared when the token reaches restrictedAreaEnd. In agent-enters mode finishAgent
   * removes each agent, and removeAgentRecord removes any agent whose record goes.
   */
  @MireMexCustomSerialization
  private transient ArrayList<T> stationItems = new ArrayList<T>();

  /**
   * Agents physically inside the station. They are added together with stationItems in
   * onProcessBlockerEnter, but removed only when the trailing edge leaves or the item is taken off
   * the conveyor, so this list can still hold agents after stationItems was cleared. size(),
   * getAgent(), getAgents() and contains() report this list.
   */
  @MireMexCustomSerialization
  private transient LinkedList<T> stationAgents = new LinkedList<T>();

  /**
   * Model time in seconds at which each station state was last entered; recordStateExit takes the
   * entry out again and turns it into one duration sample.
   */
  private LinkedHashMap<ConveyorSimpleStationState, Double> stateEntryTimes = new LinkedHashMap<ConveyorSimpleStationState, Double>();

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  public ConveyorSimpleStation<T> _markup_DefaultValue_xjal() {
    // The markup parameter defaults to null. build() rejects a null markup through requireNonNull,
    // so a real value has to be set before the station is built.
    return null;
  }

  /**
   * Setting the same instance again returns at once, without reapplying settings or notifying.
   * Otherwise the new markup's capacity and resource options are pushed into the embedded blocks
   * before onChange() runs.
   */
  public void set_markup(final ConveyorSimpleStation<T> markup) {
    if (markup == this.markup) {
      return;
    }
    ConveyorSimpleStation<T> oldValue = this.markup;
    this.markup = markup;
    // applyMarkupSettings reads the markup field, so the assignment above has to come first.
    applyMarkupSettings(oldValue);
    onChange();
  }

  /**
   * Pushes the current markup's settings into the embedded blocks again, without calling
   * onChange().
   */
  protected void refreshParameters() {
    applyMarkupSettings(markup);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  protected void applyMarkupSettings(final ConveyorSimpleStation<T> oldValue) {
    // Every block bounded by capacity takes the same markup capacity cast to int. A capacity of
    // 4.0 sets 4 for the queue capacity, hold's self-block count, stationProcessing,
    // waitForFinishAtExit and wa alike, and a fractional capacity such as 4.7 is cut to 4.
    queue.set_capacity((int)markup.getCapacity());
    hold.set_nEntitiesForSelfBlock((int)markup.getCapacity());
    stationProcessing.set_capacity((int)markup.getCapacity());
    // When the markup does not use resources, seize falls back to not seizing from one pool and to
    // node destinations, whatever the markup's own resource fields say.
    seize.set_seizeFromOnePool(markup.isUseResources()?markup.isSeizeFromOnePool():false);
    seize.set_destinationType(markup.isUseResources()?(Seize.DestinationType)markup.getResourceDestinationType():Seize.DestinationType.DEST_NODE);
    seize.set_customizeResourceChoice(markup.isCustomizeResourceChoice());
    waitForFinishAtExit.set_capacity((int)markup.getCapacity());
    wa.set_capacity((int)markup.getCapacity());
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    // The parent's defaults are applied first, then markup returns to its default of null.
    markup = _markup_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String parameter, Object value, boolean doNotifyChanged) {
    // Only "markup" is handled here. With doNotifyChanged false the field is assigned directly, so
    // the block settings are not refreshed until set_markup or refreshParameters runs. Any other
    // name goes to the parent.
    switch(parameter) {
    case "markup": 
      if (doNotifyChanged) {
        this.set_markup((ConveyorSimpleStation<T>)value);
      } else {
        this.markup = (ConveyorSimpleStation<T>)value;
      }
      return true;
    }
   return super.setParameter(parameter, value, doNotifyChanged);
  }

  @Override
  public <T> T getParameter(final String parameter) {
    switch(parameter) {
    case "markup": 
      return (T)this.markup;
    default: 
      return super.getParameter(parameter);
    }
  }

  @Override
  public String[] getParameterNames() {
    // The name list is built on the first call and cached in a static array shared by all
    // instances: the parent's names followed by "markup".
    String[] names = parameterNamesCache;
    if (names == null) {
      List<String> parameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      parameterNames.add("markup");
      names = parameterNames.toArray(new String[parameterNames.size()]);
      parameterNamesCache = names;
    }
    return names;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleStationController_xjal.class);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  public EventTimeout _idleStatistics_autoUpdateEvent_xjal = new EventTimeout(this);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  public EventTimeout _waitingForResourcesStatistics_autoUpdateEvent_xjal = new EventTimeout(this);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  public EventTimeout _processingStatistics_autoUpdateEvent_xjal = new EventTimeout(this);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  public EventTimeout _failedStatistics_autoUpdateEvent_xjal = new EventTimeout(this);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public String getNameOf(EventTimeout eventTimeout) {
    // Gives each of the four statistics update events a readable name, matched by identity; any
    // other event is named by the parent.
    if ( eventTimeout == _idleStatistics_autoUpdateEvent_xjal )
      return "idleStatistics auto update event";
    if ( eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal )
      return "waitingForResourcesStatistics auto update event";
    if ( eventTimeout == _processingStatistics_autoUpdateEvent_xjal )
      return "processingStatistics auto update event";
    if ( eventTimeout == _failedStatistics_autoUpdateEvent_xjal )
      return "failedStatistics auto update event";
    return super.getNameOf(eventTimeout);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public EventTimeout.Mode getModeOf(final EventTimeout eventTimeout) {
    // All four statistics update events are cyclic, so after each firing they are rescheduled with
    // the period from evaluateTimeoutOf.
    if ( eventTimeout == _idleStatistics_autoUpdateEvent_xjal )
      return EVENT_TIMEOUT_MODE_CYCLIC;
    if ( eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal )
      return EVENT_TIMEOUT_MODE_CYCLIC;
    if ( eventTimeout == _processingStatistics_autoUpdateEvent_xjal )
      return EVENT_TIMEOUT_MODE_CYCLIC;
    if ( eventTimeout == _failedStatistics_autoUpdateEvent_xjal )
      return EVENT_TIMEOUT_MODE_CYCLIC;
    return super.getModeOf(eventTimeout);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public double getFirstOccurrenceTime(final EventTimeout eventTimeout) {
    // The first firing of each statistics event is at model time 0 seconds after it is started.
    if ( eventTimeout == _idleStatistics_autoUpdateEvent_xjal )
      return toModelTime(0, SECOND);
    if ( eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal )
      return toModelTime(0, SECOND);
    if ( eventTimeout == _processingStatistics_autoUpdateEvent_xjal )
      return toModelTime(0, SECOND);
    if ( eventTimeout == _failedStatistics_autoUpdateEvent_xjal )
      return toModelTime(0, SECOND);
    return super.getFirstOccurrenceTime(eventTimeout);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public double evaluateTimeoutOf(final EventTimeout eventTimeout) {
    // The period is 1 second of model time, converted with toModelTime, so the statistics are
    // refreshed once per simulated second whatever the model's time unit is.
    if ( eventTimeout == _idleStatistics_autoUpdateEvent_xjal )
      return toModelTime(1, SECOND);
    if ( eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal )
      return toModelTime(1, SECOND);
    if ( eventTimeout == _processingStatistics_autoUpdateEvent_xjal )
      return toModelTime(1, SECOND);
    if ( eventTimeout == _failedStatistics_autoUpdateEvent_xjal )
      return toModelTime(1, SECOND);
    return super.evaluateTimeoutOf(eventTimeout);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void executeActionOf(final EventTimeout eventTimeout) {
    // Each tick calls update() on the matching statistics object. The events are started in
    // doStart and destroyed in onDestroy, and any other event goes to the parent.
    if ( eventTimeout == _idleStatistics_autoUpdateEvent_xjal ) {
      idleStatistics.update();
      return;
    }
    if ( eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal ) {
      waitingForResourcesStatistics.update();
      return;
    }
    if ( eventTimeout == _processingStatistics_autoUpdateEvent_xjal ) {
      processingStatistics.update();
      return;
    }
    if ( eventTimeout == _failedStatistics_autoUpdateEvent_xjal ) {
      failedStatistics.update();
      return;
    }
    super.executeActionOf(eventTimeout);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public String getNameOf(Statechart statechart) {
    if ( statechart == StationProcess ) return "StationProcess";
    return super.getNameOf(statechart);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public int getIdOf(Statechart statechart) {
    if ( statechart == StationProcess ) return 0;
    return super.getIdOf(statechart);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void executeActionOf(final Statechart statechart) {
    // Starting the statechart enters the container state with nesting, which continues into Idle
    // and records Idle's entry time.
    if ( statechart == StationProcess ) {
      enterState(state, true);
      return;
    }
    super.executeActionOf(statechart);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  protected static final int STATE_ENTRY_FLAG = 1;

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  protected static final int PROCESS_FLAG = 2;

  /**
   * Possible states of the statechart {@code StationProcess}
   */
  public static enum StationProcess_state implements IStatechartState<ConveyorSimpleStationController_xjal, StationProcess_state> {
    /**
     * Top-level container of the normal operating states. Failed sits beside it, outside the
     * container, and history re-enters whichever of Idle, Processing or WaitingForResources was
     * last stored in currentState.
     */
    state,
    Failed,
    Idle {
      /**
       * @exclude
       */
      @MireMexInternalCodegenAPI
      public StationProcess_state containerState() {
        return state;
      }

      @Override
      public Enum getContainerState() {
        return containerState();
      }
    },
    Processing {
      /**
       * @exclude
       */
      @MireMexInternalCodegenAPI
      public StationProcess_state containerState() {
        return state;
      }

      @Override
      public Enum getContainerState() {
        return containerState();
      }
    },
    WaitingForResources {
      /**
       * @exclude
       */
      @MireMexInternalCodegenAPI
      public StationProcess_state containerState() {
        return state;
      }

      @Override
      public Enum getContainerState() {
        return containerState();
      }
    },
    /**
     * Pseudo state: enterState turns an entry into history into a full entry of currentState,
     * which is how a repair resumes the state that was active before the failure.
     */
    history {
      /**
       * @exclude
       */
      @MireMexInternalCodegenAPI
      public StationProcess_state containerState() {
        return state;
      }

      @Override
      public Enum getContainerState() {
        return containerState();
      }
    };

    /**
     * @exclude
     */
    @MireMexInternalCodegenAPI
    private Collection<StationProcess_state> simpleStatesDeepCache;

    /**
     * @exclude
     */
    @MireMexInternalCodegenAPI
    public Collection<StationProcess_state> getSimpleStatesDeep() {
      // Each of the three caches is computed on first use and reused afterwards. The values belong
      // to the enum constants, so all controllers share them.
      Collection<StationProcess_state> value = simpleStatesDeepCache;
      if (value == null) {
        value = calculateAllSimpleStatesDeep();
        simpleStatesDeepCache = value;
      }
      return value;
    }

    @MireMexInternalCodegenAPI
    private Set<StationProcess_state> fullStateCache;

    public Set<StationProcess_state> getFullState() {
      Set<StationProcess_state> value = fullStateCache;
      if (value == null) {
        value = calculateFullState();
        fullStateCache = value;
      }
      return value;
    }

    @MireMexInternalCodegenAPI
    private Set<StationProcess_state> statesInsideCache;

    /**
     * @exclude
     */
    @MireMexInternalCodegenAPI
    public Set<StationProcess_state> getStatesInside() {
      Set<StationProcess_state> value = statesInsideCache;
      if (value == null) {
        value = calculateStatesInside();
        statesInsideCache = value;
      }
      return value;
    }

    /**
     * @exclude
     */
    @MireMexInternalCodegenAPI
    public Statechart<StationProcess_state> getStatechart(ConveyorSimpleStationController_xjal agent) {
      return agent.StationProcess;
    }
  };

  /**
   * @exclude
   */
  public Statechart<StationProcess_state> StationProcess = new Statechart<StationProcess_state>(this,
    (short) 3
  );

  /**
   * Static aliases of the enum constants, so code here and in subclasses can name the states
   * directly.
   */
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state state = StationProcess_state.state;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state Failed = StationProcess_state.Failed;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state Idle = StationProcess_state.Idle;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state Processing = StationProcess_state.Processing;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state WaitingForResources = StationProcess_state.WaitingForResources;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final StationProcess_state history = StationProcess_state.history;

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private StationProcess_state currentState = Idle;

  /**
   * Messages fired into StationProcess. testMessageOf matches each transition to exactly one of
   * these values, and PROCESSING_STARTED serves two transitions: from Idle and from
   * WaitingForResources.
   */
  private static enum StationEvent {
    PROCESSING_STARTED,
    PROCESSING_FINISHED,
    WAITING_FOR_RESOURCES,
    FAILED,
    REPAIRED,
  };

  /**
   * @exclude
   */
  public TransitionMessage transition5 = new TransitionMessage(this);

  /**
   * @exclude
   */
  public TransitionMessage transition4 = new TransitionMessage(this);

  /**
   * @exclude
   */
  public TransitionMessage transition = new TransitionMessage(this);

  /**
   * @exclude
   */
  public TransitionMessage transition1 = new TransitionMessage(this);

  /**
   * @exclude
   */
  public TransitionMessage transition2 = new TransitionMessage(this);

  /**
   * @exclude
   */
  public TransitionMessage transition3 = new TransitionMessage(this);

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public String getNameOf(TransitionMessage message) {
    if ( message == transition5 ) return "transition5";
    if ( message == transition4 ) return "transition4";
    if ( message == transition ) return "transition";
    if ( message == transition1 ) return "transition1";
    if ( message == transition2 ) return "transition2";
    if ( message == transition3 ) return "transition3";
    return super.getNameOf(message);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public Statechart getStatechartOf(TransitionMessage message) {
    // All six message transitions belong to the one StationProcess statechart.
    if ( message == transition5 ) return StationProcess;
    if ( message == transition4 ) return StationProcess;
    if ( message == transition ) return StationProcess;
    if ( message == transition1 ) return StationProcess;
    if ( message == transition2 ) return StationProcess;
    if ( message == transition3 ) return StationProcess;
    return super.getStatechartOf(message);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public boolean testMessageOf(TransitionMessage message, Object data) {
    // Data that is not a StationEvent never triggers these transitions. The mapping is:
    // transition5 on FAILED, transition4 on REPAIRED, transition and transition3 on
    // PROCESSING_STARTED, transition1 on PROCESSING_FINISHED, and transition2 on
    // WAITING_FOR_RESOURCES.
    if ( message == transition5 ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.FAILED);
    }      
    if ( message == transition4 ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.REPAIRED);
    }      
    if ( message == transition ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.PROCESSING_STARTED);
    }      
    if ( message == transition1 ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.PROCESSING_FINISHED);
    }      
    if ( message == transition2 ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.WAITING_FOR_RESOURCES);
    }      
    if ( message == transition3 ) {
      if (!(data instanceof StationEvent)) {
        return false;
      }
      return ((StationEvent)data).equals(StationEvent.PROCESSING_STARTED);
    }      
    return super.testMessageOf(message, data);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void executeActionOf(final TransitionMessage message, Object data) {
    // A failure leaves the whole container. That first exits the active simple state and records
    // its duration, and only then is Failed entered.
    if ( message == transition5 ) {
      exitState(state, message, true);
      enterState(Failed, true);
      return;
    }
    // Repair enters the container without nesting, which would otherwise go to Idle, and then
    // enters history so the state saved in currentState resumes. For example, a failure during
    // Processing returns to Processing and starts a fresh Processing duration.
    if ( message == transition4 ) {
      exitState(Failed, message, true);
      enterState(state, false);
      enterState(history, true);
      return;
    }
    // Moving from Idle to Processing cancels transition2 while Idle is exited, so a late
    // WAITING_FOR_RESOURCES message is ignored.
    if ( message == transition ) {
      exitState(Idle, message, true);
      enterState(Processing, true);
      return;
    }
    if ( message == transition1 ) {
      exitState(Processing, message, true);
      enterState(Idle, true);
      return;
    }
    // Entering seize moves Idle to WaitingForResources. The PROCESSING_STARTED fired when
    // stationProcessing is entered then moves it on to Processing through transition3.
    if ( message == transition2 ) {
      exitState(Idle, message, true);
      enterState(WaitingForResources, true);
      return;
    }
    if ( message == transition3 ) {
      exitState(WaitingForResources, message, true);
      enterState(Processing, true);
      return;
    }
    super.executeActionOf(message, data);
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void enterState(final StationProcess_state state, boolean doEnterFurther) {
    // Each simple state marks itself active, logs, records its entry time and arms the message
    // transitions leaving it. Idle, Processing and WaitingForResources also store themselves in
    // currentState for history; Failed does not, so history never resumes Failed.
    switch (state)
    {
    case state: 
      logToDBEnterState(StationProcess, state);
      // transition5 is armed on the container, so a FAILED message interrupts any nested state.
      transition5.start();
      if (doEnterFurther) {
        enterState(Idle, true);
      }
      break;
    case Failed: 
      logToDBEnterState(StationProcess, state);
      StationProcess.setActiveState_xjal(Failed);
      MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Change state {station=%s, state=%s}", markup.getName(), "Failed");
      // Failure handling on the station side (suspending processing, blocking failedHold) runs
      // while Failed is entered, before its entry time is recorded.
      onFailed();
      recordStateEntry(ConveyorSimpleStationState.FAILED);
      transition4.start();
      break;
    case Idle: 
      logToDBEnterState(StationProcess, state);
      StationProcess.setActiveState_xjal(Idle);
      MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Change state {station=%s, state=%s}", markup.getName(), "Idle");
      recordStateEntry(ConveyorSimpleStationState.IDLE);
      currentState = state;
      // Both outgoing transitions are armed. Whichever message comes first wins, and leaving Idle
      // cancels the other.
      transition.start();
      transition2.start();
      break;
    case Processing: 
      logToDBEnterState(StationProcess, state);
      StationProcess.setActiveState_xjal(Processing);
      MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Change state {station=%s, state=%s}", markup.getName(), "Processing");
      recordStateEntry(ConveyorSimpleStationState.PROCESSING);
      currentState = state;
      transition1.start();
      break;
    case WaitingForResources: 
      logToDBEnterState(StationProcess, state);
      StationProcess.setActiveState_xjal(WaitingForResources);
      MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Change state {station=%s, state=%s}", markup.getName(), "WaitingForResources");
      recordStateEntry(ConveyorSimpleStationState.WAITING_FOR_RESOURCES);
      currentState = state;
      transition3.start();
      break;
    case history: 
      logToDBEnterState(StationProcess, state);
      // The saved state is entered with full nesting, so it also logs, records a new entry time
      // and arms its own transitions.
      enterState(currentState, true);
      break;
    }
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void exitState(final StationProcess_state state,final Transition causedBy, boolean doExitNested) {
    // The transition that caused the exit is not cancelled, because it is the one firing now. With
    // doExitNested false, every transition leaving the state is cancelled whatever causedBy is.
    switch (state)
    {
    case state: {
      logToDBExitState(StationProcess, state);
      logToDB(StationProcess, causedBy, state);
      if (doExitNested) {
        // The active simple state is exited first, for example Processing, so its statistics
        // sample is recorded before the container is left.
        exitStatesUpTo(state);
      }
      if (!doExitNested || causedBy != transition5) {
        transition5.cancel();
      }
      break;
    }
    case Failed: {
      logToDBExitState(StationProcess, state);
      logToDB(StationProcess, causedBy, state);
      if (!doExitNested || causedBy != transition4) {
        transition4.cancel();
      }
      // onRepaired runs while Failed is being left, before history re-enters the previous state,
      // so queued items can trigger an injection before the resumed state is active.
      onRepaired();
      recordStateExit(ConveyorSimpleStationState.FAILED);
      break;
    }
    case Idle: {
      logToDBExitState(StationProcess, state);
      logToDB(StationProcess, causedBy, state);
      if (!doExitNested || causedBy != transition) {
        transition.cancel();
      }
      if (!doExitNested || causedBy != transition2) {
        transition2.cancel();
      }
      recordStateExit(ConveyorSimpleStationState.IDLE);
      break;
    }
    case Processing: {
      logToDBExitState(StationProcess, state);
      logToDB(StationProcess, causedBy, state);
      if (!doExitNested || causedBy != transition1) {
        transition1.cancel();
      }
      recordStateExit(ConveyorSimpleStationState.PROCESSING);
      break;
    }
    case WaitingForResources: {
      logToDBExitState(StationProcess, state);
      logToDB(StationProcess, causedBy, state);
      if (!doExitNested || causedBy != transition3) {
        transition3.cancel();
      }
      recordStateExit(ConveyorSimpleStationState.WAITING_FOR_RESOURCES);
      break;
    }
    }
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void exitStatesUpTo(final StationProcess_state upToState) {
    // Walks from the active simple state outward through its containers, exiting each one with no
    // cause, until it reaches upToState. From Processing to state that is a single step, because
    // Processing's container is state.
    StationProcess_state stateToExit = (StationProcess_state) StationProcess.getActiveSimpleState();
    while (stateToExit != upToState) {
      exitState(stateToExit, null, false);
      stateToExit = (StationProcess_state) stateToExit.getContainerState();
    }
  }

  /**
   * @exclude
   */
  void recordStateEntry(final ConveyorSimpleStationState state) {
    // Time is kept in seconds whatever the model's time unit is, so all four statistics hold
    // seconds.
    stateEntryTimes.put(state, time(SECOND));
  }

  /**
   * @exclude
   */
  void recordStateExit(final ConveyorSimpleStationState state) {
    // The duration is now minus the stored entry time. Entering Processing at 12.0 s and leaving
    // at 19.5 s adds a 7.5 s sample to processingStatistics. Removing the entry pairs each entry
    // with exactly one exit.
    StatisticsDiscrete stats = statisticsFor(state);
    double startTime = stateEntryTimes.remove(state);
    stats.add(time(SECOND) - startTime);
  }

  /**
   * @exclude
   */
  StatisticsDiscrete statisticsFor(final ConveyorSimpleStationState state) {
    // Maps each station state to its statistics object. Any other value ends in a throw of the
    // value returned by markup.error.
    switch(state) {
    case IDLE: return idleStatistics;
    case WAITING_FOR_RESOURCES: return waitingForResourcesStatistics;
    case PROCESSING: return processingStatistics;
    case FAILED: return failedStatistics;
    default: throw markup.error("Itrernal error: Unsupported state type - " + state);
    }
  }

  /**
   * Clears all four duration statistics. Entry times of the currently active state stay in
   * stateEntryTimes, so its next exit still adds the full time since it was entered.
   */
  public void resetStats() {
    idleStatistics.reset();
    waitingForResourcesStatistics.reset();
    processingStatistics.reset();
    failedStatistics.reset();
  };

  /**
   * Samples are stored in seconds, so the sum is converted from SECOND into the requested unit;
   * 120 s of processing asked for in minutes gives 2.
   */
  public double totalStateTime(final ConveyorSimpleStationState state, final TimeUnits currentTimeUnit) {
    return SECOND.convertTo(statisticsFor(state).sum(), currentTimeUnit);
  };

  /**
   * Mean length of one completed stay in the state, converted from seconds the same way as
   * totalStateTime.
   */
  public double meanStateTime(final ConveyorSimpleStationState state, final TimeUnits currentTimeUnit) {
    return SECOND.convertTo(statisticsFor(state).mean(), currentTimeUnit);
  };

  @Override
  public String getNameOf(Agent agent) {
    // Names of the embedded blocks, matched by identity; any other agent is named by the parent.
    if ( agent == enter ) return "enter";
    if ( agent == exit ) return "exit";
    if ( agent == toService ) return "toService";
    if ( agent == queue ) return "queue";
    if ( agent == hold ) return "hold";
    if ( agent == failedHold ) return "failedHold";
    if ( agent == processBlocker ) return "processBlocker";
    if ( agent == cancelMoveToService ) return "cancelMoveToService";
    if ( agent == processMode ) return "processMode";
    if ( agent == batch ) return "batch";
    if ( agent == asynchronous ) return "asynchronous";
    if ( agent == toExit ) return "toExit";
    if ( agent == source ) return "source";
    if ( agent == sink ) return "sink";
    if ( agent == stationProcessing ) return "stationProcessing";
    if ( agent == seize ) return "seize";
    if ( agent == release ) return "release";
    if ( agent == selectOutput ) return "selectOutput";
    if ( agent == selectOutput4 ) return "selectOutput4";
    if ( agent == waitForFinishAtExit ) return "waitForFinishAtExit";
    if ( agent == restrictedAreaStart ) return "restrictedAreaStart";
    if ( agent == restrictedAreaEnd ) return "restrictedAreaEnd";
    if ( agent == holdAsynch ) return "holdAsynch";
    if ( agent == wa ) return "wa";
    if ( agent == cancelMoveToExit ) return "cancelMoveToExit";
    if ( agent == selectOutput1 ) return "selectOutput1";
    return super.getNameOf(agent);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    return super.getAnimationSettingsOf(agent);
  }

  @Override
  public String getNameOf(AgentList<?> list) {
    return super.getNameOf(list);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }

  /**
   * @exclude
   */
  public Enter<T> enter;

  /**
   * Entry block for items. Its onRemove hook drops the agent's station record.
   */
  protected Enter<T> createEnter() {
    return new Enter<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public void onRemove(T agent) {
        onEnterRemove(this,agent);
      }
    };
  }

  /**
   * Reached through enter's onRemove hook. Dropping the record also cancels any pending timed
   * finish, frees the item's admitted place and re-evaluates processBlocker.
   */
  private void onEnterRemove(final Enter<T> self, T agent) {
    removeAgentRecord(agent);
  }

  /**
   * @exclude
   */
  private void configureEnter(final Enter<T> self, TableInput tableInput) {
    self.locationType = self._locationType_DefaultValue_xjal();
    self.locationXYZInNetwork = self._locationXYZInNetwork_DefaultValue_xjal();
    self.addToCustomPopulation = self._addToCustomPopulation_DefaultValue_xjal();
    self.pushProtocol = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setEnterSpeed(final Enter<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Exit<T> exit;

  protected Exit<T> createExit() {
    return new Exit<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public void onExit(T agent) {
        onExitReached(this,agent);
      }
    };
  }

  /**
   * The flowchart is read before removeAgentRecord deletes the record. The agent is handed back to
   * it only after the station's own bookkeeping has been updated.
   */
  private void onExitReached(final Exit<T> self, T agent) {
    InternalFlowchart_xjal flowchart = agentRecords.get(agent).flowchart;
    removeAgentRecord(agent);
    flowchart.onAgentExit(agent);
  }

  /**
   * @exclude
   */
  private void configureExit(final Exit<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setExitSpeed(final Exit<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public ConveyorMoveTo_xjal<T> toService;

  /**
   * Moves each item along the conveyor to its service position from offsetForAgent before it joins
   * the queue. batch feeds it, so only capacity-full mode uses it.
   */
  protected ConveyorMoveTo_xjal<T> createToService() {
    return new ConveyorMoveTo_xjal<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public ILocation location(T agent) {
        return toServiceLocation(this,agent);
      }

      @Override
      public void onEnter(T agent) {
        onToServiceEnter(this,agent);
      }

      @Override
      public void onTargetReach(T agent,ILocation targetLocation) {
        onToServiceTargetReach(this,agent,targetLocation);
      }
    };
  }

  private ILocation toServiceLocation(final ConveyorMoveTo_xjal<T> self, T agent) {
    return offsetForAgent(agent);
  }

  /**
   * Only logs the agent; the movement itself is driven by ConveyorMoveTo_xjal.
   */
  private void onToServiceEnter(final ConveyorMoveTo_xjal<T> self, T agent) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "To service agent enter: " + agent
    );
  }

  private void onToServiceTargetReach(final ConveyorMoveTo_xjal<T> self, T agent,ILocation loc) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "To service target reach: " + agent
    );
  }

  /**
   * @exclude
   */
  private void configureToService(final ConveyorMoveTo_xjal<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setToServiceSpeed(final ConveyorMoveTo_xjal<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public Queue<T> queue;

  protected Queue<T> createQueue() {
    return new Queue<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public void onEnter(T agent) {
        onQueueEnter(this,agent);
      }

      @Override
      public void onExit(T agent) {
        onQueueExit(this,agent);
      }
    };
  }

  private void onQueueEnter(final Queue<T> self, T agent) {
    ConveyorPath conveyor = markup.getConveyor();
    // On a non-accumulating conveyor, the first item to reach the queue means the station should
    // already hold a full load, so fewer admitted items than capacity is reported as a deadlock.
    // The items still moving in toService are then taken out of that movement and put straight
    // into the queue through cancelMoveToService.
    if (queue.size()==1 && !conveyor.isAccumulating()) {
      if (stationItems.size() != markup.getCapacity()) {
        markup.error(String.format("Deadlock detected for conveyor station %s", markup.getName()));
      }
      for (Agent loadingAgent : stationItems) {
        // Only items actually removed from toService are re-entered; items already queued give
        // null and are left alone.
        if (toService.remove(loadingAgent) != null) {
          cancelMoveToService.take(loadingAgent);
        }
      }
    }
    // A processing cycle starts when the queue holds exactly the markup quantity and the station
    // is not failed; with quantity 3, the third arrival injects the token. While the station is
    // failed, onRepaired makes this injection later.
    if (queue.size()==markup.getQuantity() && !isFailed()) {
      source.inject();
    }
    // In capacity-full mode, waiting marks an item as queued; isAgentProcessing reads this flag.
    agentRecords.get(agent).setWaiting(true);
  }

  private void onQueueExit(final Queue<T> self, T agent) {
    // The flag is cleared as the item leaves the queue for hold.
    agentRecords.get(agent).setWaiting(false);
  }

  /**
   * @exclude
   */
  private void configureQueue(final Queue<T> self, TableInput tableInput) {
    // The queue is bounded by the station capacity cast to int. applyMarkupSettings keeps it in
    // step when the markup changes.
    self.capacity = (int)markup.getCapacity();
    self.maximumCapacity = self._maximumCapacity_DefaultValue_xjal();
    self.entityLocation = self._entityLocation_DefaultValue_xjal();
    self.queuing = self._queuing_DefaultValue_xjal();
    self.enableTimeout = self._enableTimeout_DefaultValue_xjal();
    self.enablePreemption = self._enablePreemption_DefaultValue_xjal();
    self.restoreEntityLocationOnExit = false;
    self.forceStatisticsCollection = self._forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setQueueSpeed(final Queue<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Hold<T> hold;

  protected Hold<T> createHold() {
    return new Hold<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

    };
  }

  /**
   * @exclude
   */
  private void configureHold(final Hold<T> self, TableInput tableInput) {
    // hold starts blocked and blocks itself again after passing capacity entities, so each unblock
    // from onStationProcessingExit releases at most one full load to exit. With capacity 3, three
    // items pass and a fourth would wait.
    self.mode = Hold.BLOCK_AFTER_N_ENTITIES;
    self.nEntitiesForSelfBlock = (int)markup.getCapacity();
    self.initiallyBlocked = true;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setHoldSpeed(final Hold<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Hold<T> failedHold;

  protected Hold<T> createFailedHold() {
    return new Hold<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

    };
  }

  /**
   * @exclude
   */
  private void configureFailedHold(final Hold<T> self, TableInput tableInput) {
    // failedHold uses the block defaults. onFailed blocks it and onRepaired unblocks it, so items
    // coming from enter while the station is failed wait here.
    self.mode = self._mode_DefaultValue_xjal();
    self.nEntitiesForSelfBlock = self._nEntitiesForSelfBlock_DefaultValue_xjal();
    self.initiallyBlocked = self._initiallyBlocked_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setFailedHoldSpeed(final Hold<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Hold<T> processBlocker;

  protected Hold<T> createProcessBlocker() {
    return new Hold<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public void onEnter(T agent) {
        onProcessBlockerEnter(this,agent);
      }
    };
  }

  /**
   * Admission point of the station. The agent joins both lists, then the blocker is re-evaluated
   * so it closes once capacity is reached.
   */
  private void onProcessBlockerEnter(final Hold<T> self, T agent) {
    stationAgents.add(agent);
    stationItems.add(agent);
    updateProcessBlocker();
  }

  /**
   * @exclude
   */
  private void configureProcessBlocker(final Hold<T> self, TableInput tableInput) {
    self.mode = self._mode_DefaultValue_xjal();
    self.nEntitiesForSelfBlock = self._nEntitiesForSelfBlock_DefaultValue_xjal();
    self.initiallyBlocked = self._initiallyBlocked_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setProcessBlockerSpeed(final Hold<T> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Enter<Agent> cancelMoveToService;

  /**
   * Side entry that puts items taken out of toService directly into the queue, skipping the rest
   * of their movement.
   */
  protected Enter<Agent> createCancelMoveToService() {
    return new Enter<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

    };
  }

  /**
   * @exclude
   */
  private void configureCancelMoveToService(final Enter<Agent> self, TableInput tableInput) {
    self.locationType = self._locationType_DefaultValue_xjal();
    self.locationXYZInNetwork = self._locationXYZInNetwork_DefaultValue_xjal();
    self.addToCustomPopulation = self._addToCustomPopulation_DefaultValue_xjal();
    self.pushProtocol = self._pushProtocol_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setCancelMoveToServiceSpeed(final Enter<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public SelectOutputIn<T> processMode;

  protected SelectOutputIn<T> createProcessMode() {
    return new SelectOutputIn<T>(getEngine(), this, null) {
      @Override
      public SelectOutputOut choice(T agent) {
        return processModeChoice(this,agent);
      }
    };
  }

  /**
   * Routes each admitted item by processing mode: to batch in capacity-full mode, to asynchronous
   * otherwise.
   */
  private SelectOutputOut processModeChoice(final SelectOutputIn<T> self, T agent) {
    return selectOutputForMode();
  }

  /**
   * @exclude
   */
  private void configureProcessMode(final SelectOutputIn<T> self, TableInput tableInput) {
    self.conditionIsProbabilistic = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setProcessModeSpeed(final SelectOutputIn<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public SelectOutputOut<T> batch;

  protected SelectOutputOut<T> createBatch() {
    return new SelectOutputOut<T>(getEngine(), this, null);
  }

  /**
   * @exclude
   */
  private void configureBatch(final SelectOutputOut<T> self, TableInput tableInput) {
    // batch and asynchronous are the two exits of processMode; the choice above picks one of them
    // per item.
    self.selectOutputIn = processMode;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setBatchSpeed(final SelectOutputOut<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public SelectOutputOut<T> asynchronous;

  protected SelectOutputOut<T> createAsynchronous() {
    return new SelectOutputOut<T>(getEngine(), this, null) {
      @Override
      public void onExit(T agent) {
        onAsynchronousExit(this,agent);
      }
    };
  }

  /**
   * In agent-enters mode the token is injected only when this agent is the single admitted item.
   * Items admitted while that item is still in stationItems are served by the running cycle.
   */
  private void onAsynchronousExit(final SelectOutputOut<T> self, T agent) {
    if (stationItems.size()==1 && stationItems.get(0)==agent) {
      source.inject();
    }
  }

  /**
   * @exclude
   */
  private void configureAsynchronous(final SelectOutputOut<T> self, TableInput tableInput) {
    // asynchronous feeds wa, holdAsynch and toExit, so its items head for the station end instead
    // of the queue.
    self.selectOutputIn = processMode;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setAsynchronousSpeed(final SelectOutputOut<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public ConveyorMoveTo_xjal<T> toExit;

  protected ConveyorMoveTo_xjal<T> createToExit() {
    return new ConveyorMoveTo_xjal<T>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public ILocation location(T agent) {
        return toExitLocation(this,agent);
      }
    };
  }

  /**
   * The target is the station offset minus 0.0003 in metres, so an offset of 5 m moves the item to
   * 4.9997 m. finishAgent compares against the same value to decide whether cancelling the move is
   * worthwhile.
   */
  private ILocation toExitLocation(final ConveyorMoveTo_xjal<T> self, T agent) {
    return new LocationConveyorOffset(markup.getConveyor(), offsetMinusGap(METER));
  }

  /**
   * @exclude
   */
  private void configureToExit(final ConveyorMoveTo_xjal<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setToExitSpeed(final ConveyorMoveTo_xjal<T> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public Source<Agent> source;

  protected Source<Agent> createSource() {
    return new Source<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public Agent newEntity() {
        return newSourceEntity(this);
      }

      @Override
      public void onExit(Agent agent) {
        onSourceExit(this,agent);
      }
    };
  }

  /**
   * Each injection creates a plain Agent as the processing token. It carries no item data; the
   * items are kept in currentRequest.
   */
  private Agent newSourceEntity(final Source<Agent> self) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Create entity to process items");
    return new Agent();
  }

  private void onSourceExit(final Source<Agent> self, Agent agent) {
    // The request is built as the token leaves source, before the restricted area. Its item list
    // is a fixed snapshot, so later queue changes do not alter this cycle's items.
    currentRequest = createResourceRequest();
  }

  /**
   * @exclude
   */
  private void configureSource(final Source<Agent> self, TableInput tableInput) {
    // Arrivals are manual, so tokens appear only through the source.inject() calls in
    // onQueueEnter, onAsynchronousExit and onRepaired.
    self.arrivalType = Source.MANUAL;
    self.rate = self._rate_DefaultValue_xjal();
    self.firstArrivalMode = self._firstArrivalMode_DefaultValue_xjal();
    self.firstArrivalTime = self._firstArrivalTime_DefaultValue_xjal();
    self.rateSchedule = self._rateSchedule_DefaultValue_xjal();
    self.modifyRate = self._modifyRate_DefaultValue_xjal();
    self.arrivalSchedule = self._arrivalSchedule_DefaultValue_xjal();
    self.setAgentParametersFromDB = self._setAgentParametersFromDB_DefaultValue_xjal();
    self.databaseTable = self._databaseTable_DefaultValue_xjal();
    self.multipleEntitiesPerArrival = self._multipleEntitiesPerArrival_DefaultValue_xjal();
    self.limitArrivals = self._limitArrivals_DefaultValue_xjal();
    self.maxArrivals = self._maxArrivals_DefaultValue_xjal();
    self.locationType = self._locationType_DefaultValue_xjal();
    self.locationXYZInNetwork = self._locationXYZInNetwork_DefaultValue_xjal();
    self.enableCustomStartTime = self._enableCustomStartTime_DefaultValue_xjal();
    self.startTime = self._startTime_DefaultValue_xjal();
    self.addToCustomPopulation = self._addToCustomPopulation_DefaultValue_xjal();
    self.pushProtocol = false;
    self.discardHangingEntities = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSourceSpeed(final Source<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Sink<Agent> sink;

  protected Sink<Agent> createSink() {
    return new Sink<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

    };
  }

  /**
   * @exclude
   */
  private void configureSink(final Sink<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSinkSpeed(final Sink<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Delay<Agent> stationProcessing;

  protected Delay<Agent> createStationProcessing() {
    return new Delay<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public double delayTime(Agent agent) {
        return stationProcessingDelayTime(this,agent);
      }

      @MireMexInternalCodegenAPI
      @Override
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      @Override
      public void onEnter(Agent agent, double dt) {
        onStationProcessingEnter(this,agent,dt);
      }

      @Override
      public void onAtExit(Agent agent) {
        onStationProcessingAtExit(this,agent);
      }

      @Override
      public void onExit(Agent agent) {
        onStationProcessingExit(this,agent);
      }
    };
  }

  /**
   * The delay length comes from markup.processTime for the current request, in seconds as
   * getUnitsForCodeOf_delayTime declares. It only takes effect when delayTypeForMode gives
   * TIMEOUT.
   */
  private double stationProcessingDelayTime(final Delay<Agent> self, Agent anc) {
    ResourceRequest request = currentRequest;
    return request.processTimeFor(SECOND);
  }

  /**
   * PROCESSING_STARTED moves the statechart to Processing, from Idle or from WaitingForResources.
   * Capacity-full mode reports the start for the whole batch. Agent-enters mode instead opens
   * holdAsynch so admitted items move on to the station end; each item's own start is reported in
   * startProcessing.
   */
  private void onStationProcessingEnter(final Delay<Agent> self, Agent anc,double dt) {
    StationProcess.fireEvent(StationEvent.PROCESSING_STARTED);
    if (isWhenCapacityFull()) {
      ResourceRequest request = currentRequest;
      request.notifyProcessStarted();
    } else {
      holdAsynch.unblock();
    }
  }

  /**
   * PROCESSING_FINISHED returns the statechart to Idle. Only capacity-full mode reports a batch
   * finish, because agent-enters mode reports each item in finishAgent.
   */
  private void onStationProcessingAtExit(final Delay<Agent> self, Agent anc) {
    StationProcess.fireEvent(StationEvent.PROCESSING_FINISHED);
    if (isWhenCapacityFull()) {
      ResourceRequest request = currentRequest;
      request.notifyProcessFinished();
    }
  }

  /**
   * Opening hold lets the processed batch leave to exit. holdAsynch closes again, so new
   * agent-enters items wait there until the next token is in stationProcessing.
   */
  private void onStationProcessingExit(final Delay<Agent> self, Agent anc) {
    hold.unblock();
    holdAsynch.block();
  }

  /**
   * @exclude
   */
  private void configureStationProcessing(final Delay<Agent> self, TableInput tableInput) {
    // The delay type depends on the processing mode, and the capacity follows the station capacity
    // cast to int.
    self.type = delayTypeForMode();
    self.capacity = (int)markup.getCapacity();
    self.maximumCapacity = self._maximumCapacity_DefaultValue_xjal();
    self.entityLocation = self._entityLocation_DefaultValue_xjal();
    self.pushProtocol = self._pushProtocol_DefaultValue_xjal();
    self.restoreEntityLocationOnExit = self._restoreEntityLocationOnExit_DefaultValue_xjal();
    self.forceStatisticsCollection = self._forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setStationProcessingSpeed(final Delay<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Seize<Agent> seize;

  protected Seize<Agent> createSeize() {
    return new Seize<Agent>(getEngine(), this, null) {
      @Override
      public ResourcePool[][] resourceSets(Agent anc) {
        return seizeResourceSets(this,anc);
      }

      @Override
      public ResourcePool resourcePool(Agent anc) {
        return seizeResourcePool(this,anc);
      }

      @Override
      public int resourceQuantity(Agent anc) {
        return seizeResourceQuantity(this,anc);
      }

      @Override
      public boolean sendResources(Agent anc,Agent unit) {
        return seizeSendResources(this,anc,unit);
      }

      @Override
      public INode destinationNode(Agent anc,Agent unit) {
        return seizeDestinationNode(this,anc,unit);
      }

      @Override
      public Attractor destinationAttractor(Agent anc,Agent unit) {
        return seizeDestinationAttractor(this,anc,unit);
      }

      @Override
      public double destinationX(Agent anc,Agent unit) {
        return seizeDestinationX(this,anc,unit);
      }

      @Override
      public double destinationY(Agent anc,Agent unit) {
        return seizeDestinationY(this,anc,unit);
      }

      @Override
      public double destinationZ(Agent anc,Agent unit) {
        return seizeDestinationZ(this,anc,unit);
      }

      @Override
      public boolean resourceChoiceCondition(Agent anc,Agent unit, ResourcePool resourcePool) {
        return seizeResourceChoiceCondition(this,anc,unit,resourcePool);
      }

      @Override
      public void onEnter(Agent anc) {
        onSeizeEnter(this,anc);
      }

      @Override
      public void onSeizeUnit(Agent anc,Agent unit) {
        ConveyorSimpleStationController_xjal.this.onSeizeUnit(this,anc,unit);
      }
    };
  }

  /**
   * Every seize callback delegates to currentRequest, which passes the first item and the full
   * item list to the matching markup callback. The token must therefore hold a request while it is
   * inside seize.
   */
  private ResourcePool[][] seizeResourceSets(final Seize<Agent> self, Agent anc) {
    return currentRequest.resourceSets2();
  }

  private ResourcePool seizeResourcePool(final Seize<Agent> self, Agent anc) {
    return currentRequest.resourcePool2();
  }

  private int seizeResourceQuantity(final Seize<Agent> self, Agent anc) {
    return currentRequest.resourceQuantity2();
  }

  private boolean seizeSendResources(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.sendResources2(unit);
  }

  private INode seizeDestinationNode(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.resourceDestinationNode(unit);
  }

  private Attractor seizeDestinationAttractor(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.resourceDestinationAttractor(unit);
  }

  private double seizeDestinationX(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.resourceDestinationX(unit);
  }

  private double seizeDestinationY(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.resourceDestinationY(unit);
  }

  private double seizeDestinationZ(final Seize<Agent> self, Agent anc,Agent unit) {
    return currentRequest.resourceDestinationZ(unit);
  }

  private boolean seizeResourceChoiceCondition(final Seize<Agent> self, Agent anc,Agent unit, ResourcePool resourcePool) {
    return currentRequest.resourceChoiceCondition2(unit,resourcePool);
  }

  /**
   * Entering seize moves Idle to WaitingForResources. Once the units are granted and the token
   * enters stationProcessing, PROCESSING_STARTED moves it on to Processing.
   */
  private void onSeizeEnter(final Seize<Agent> self, Agent anc) {
    StationProcess.fireEvent(StationEvent.WAITING_FOR_RESOURCES);
  }

  private void onSeizeUnit(final Seize<Agent> self, Agent anc, Agent unit) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Resource siezed");
  }

  /**
   * @exclude
   */
  private void configureSeize(final Seize<Agent> self, TableInput tableInput) {
    // These resource settings use the same fallbacks as applyMarkupSettings when the markup does
    // not use resources.
    self.seizeFromOnePool = markup.isUseResources()?markup.isSeizeFromOnePool():false;
    self.seizePolicy = self._seizePolicy_DefaultValue_xjal();
    self.capacity = self._capacity_DefaultValue_xjal();
    self.maximumCapacity = self._maximumCapacity_DefaultValue_xjal();
    self.destinationType = markup.isUseResources()?(Seize.DestinationType)markup.getResourceDestinationType():Seize.DestinationType.DEST_NODE;
    self.entityLocationQueue = self._entityLocationQueue_DefaultValue_xjal();
    self.terminatedTaskProcessing = self._terminatedTaskProcessing_DefaultValue_xjal();
    self.suspendResumeEntities = self._suspendResumeEntities_DefaultValue_xjal();
    self.customizeResourceChoice = markup.isCustomizeResourceChoice();
    self.taskStartBlocksAreConnected = self._taskStartBlocksAreConnected_DefaultValue_xjal();
    self.taskStartBlocks = self._taskStartBlocks_DefaultValue_xjal();
    self.enableTimeout = self._enableTimeout_DefaultValue_xjal();
    self.enablePreemption = self._enablePreemption_DefaultValue_xjal();
    self.canceledUnitsBehavior = self._canceledUnitsBehavior_DefaultValue_xjal();
    self.pushProtocol = self._pushProtocol_DefaultValue_xjal();
    self.restoreEntityLocationOnExit = self._restoreEntityLocationOnExit_DefaultValue_xjal();
    self.forceStatisticsCollection = self._forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSeizeSpeed(final Seize<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Release<Agent> release;

  protected Release<Agent> createRelease() {
    return new Release<Agent>(getEngine(), this, null) {
      @Override
      public WrapUpPolicy wrapUpTaskPolicyType(Agent anc, Agent unit) {
        return releaseWrapUpPolicy(this,anc,unit);
      }

      @Override
      public boolean movingGoHome(Agent anc, Agent unit) {
        return releaseMovingGoHome(this,anc,unit);
      }

      @Override
      public void onEnter(Agent anc) {
        onReleaseEnter(this,anc);
      }
    };
  }

  /**
   * The wrap-up policy is fixed, while the markup decides per unit whether released units go home.
   */
  private WrapUpPolicy releaseWrapUpPolicy(final Release<Agent> self, Agent anc, Agent unit) {
    return Release.WRAP_UP_IF_NO_TASKS;
  }

  private boolean releaseMovingGoHome(final Release<Agent> self, Agent anc, Agent unit) {
    return currentRequest.movingGoHome2(unit);
  }

  private void onReleaseEnter(final Release<Agent> self, Agent anc) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Resource released");
  }

  /**
   * @exclude
   */
  private void configureRelease(final Release<Agent> self, TableInput tableInput) {
    self.releaseMode = self._releaseMode_DefaultValue_xjal();
    self.seizeBlocks = self._seizeBlocks_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setReleaseSpeed(final Release<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public SelectOutput<Agent> selectOutput;

  protected SelectOutput<Agent> createSelectOutput() {
    return new SelectOutput<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public boolean condition(Agent agent) {
        return selectOutputCondition(this,agent);
      }
    };
  }

  /**
   * selectOutput and selectOutput4 both branch on isUseResources. True goes through seize before
   * stationProcessing and through release after it; false skips both.
   */
  private boolean selectOutputCondition(final SelectOutput<Agent> self, Agent agent) {
    return markup.isUseResources();
  }

  /**
   * @exclude
   */
  private void configureSelectOutput(final SelectOutput<Agent> self, TableInput tableInput) {
    self.conditionIsProbabilistic = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSelectOutputSpeed(final SelectOutput<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public SelectOutput<Agent> selectOutput4;

  protected SelectOutput<Agent> createSelectOutput4() {
    return new SelectOutput<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

      @Override
      public boolean condition(Agent agent) {
        return selectOutput4Condition(this,agent);
      }
    };
  }

  private boolean selectOutput4Condition(final SelectOutput<Agent> self, Agent agent) {
    return markup.isUseResources();
  }

  /**
   * @exclude
   */
  private void configureSelectOutput4(final SelectOutput<Agent> self, TableInput tableInput) {
    self.conditionIsProbabilistic = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSelectOutput4Speed(final SelectOutput<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public Delay<Agent> waitForFinishAtExit;

  protected Delay<Agent> createWaitForFinishAtExit() {
    return new Delay<Agent>(getEngine(), this, null) {
      @Override
      public void onExit(Agent agent) {
        onWaitForFinishExit(this,agent);
      }
    };
  }

  private void onWaitForFinishExit(final Delay<Agent> self, Agent anc) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Agent exit waitForFinishDelay");
  }

  /**
   * @exclude
   */
  private void configureWaitForFinishAtExit(final Delay<Agent> self, TableInput tableInput) {
    // Manual delay: an item stays here until finishAgent calls stopDelay for it, so items that
    // reach the station end before their processing is done wait at the exit.
    self.type = Delay.MANUAL;
    self.capacity = (int)markup.getCapacity();
    self.maximumCapacity = self._maximumCapacity_DefaultValue_xjal();
    self.entityLocation = self._entityLocation_DefaultValue_xjal();
    self.pushProtocol = self._pushProtocol_DefaultValue_xjal();
    self.restoreEntityLocationOnExit = self._restoreEntityLocationOnExit_DefaultValue_xjal();
    self.forceStatisticsCollection = self._forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setWaitForFinishAtExitSpeed(final Delay<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public RestrictedAreaStart<Agent> restrictedAreaStart;

  protected RestrictedAreaStart<Agent> createRestrictedAreaStart() {
    return new RestrictedAreaStart<Agent>(getEngine(), this, null);
  }

  /**
   * @exclude
   */
  private void configureRestrictedAreaStart(final RestrictedAreaStart<Agent> self, TableInput tableInput) {
    // Capacity 1 lets only one token between restrictedAreaStart and restrictedAreaEnd, so at most
    // one processing cycle runs at a time and currentRequest belongs to that token alone.
    self.capacity = 1;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setRestrictedAreaStartSpeed(final RestrictedAreaStart<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public RestrictedAreaEnd<Agent> restrictedAreaEnd;

  protected RestrictedAreaEnd<Agent> createRestrictedAreaEnd() {
    return new RestrictedAreaEnd<Agent>(getEngine(), this, null) {
      @Override
      public RestrictedAreaStart restrictedAreaStart() {
        return restrictedAreaStartFor(this);
      }

      @Override
      public void onEnter(Agent anc) {
        onRestrictedAreaEnter(this,anc);
      }
    };
  }

  private RestrictedAreaStart restrictedAreaStartFor(final RestrictedAreaEnd<Agent> self) {
    return restrictedAreaStart;
  }

  /**
   * End of a cycle. The request is dropped, a capacity-full batch is cleared from stationItems so
   * the next load can be admitted, and the blocker is re-evaluated. In agent-enters mode the items
   * have already left stationItems one by one in finishAgent.
   */
  private void onRestrictedAreaEnter(final RestrictedAreaEnd<Agent> self, Agent anc) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "RestrictedAreaEnd callback");
    currentRequest = null;
    if (isWhenCapacityFull()) {
      stationItems.clear();
    }
    updateProcessBlocker();
  }

  /**
   * @exclude
   */
  private void configureRestrictedAreaEnd(final RestrictedAreaEnd<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setRestrictedAreaEndSpeed(final RestrictedAreaEnd<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public Hold<Agent> holdAsynch;

  protected Hold<Agent> createHoldAsynch() {
    return new Hold<Agent>(getEngine(), this, null);
  }

  /**
   * @exclude
   */
  private void configureHoldAsynch(final Hold<Agent> self, TableInput tableInput) {
    self.mode = self._mode_DefaultValue_xjal();
    self.nEntitiesForSelfBlock = self._nEntitiesForSelfBlock_DefaultValue_xjal();
    // holdAsynch starts blocked. It is opened while a token is in stationProcessing and closed
    // again when the token leaves.
    self.initiallyBlocked = true;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setHoldAsynchSpeed(final Hold<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public Delay<Agent> wa;

  protected Delay<Agent> createAsynchronousWait() {
    return new Delay<Agent>(getEngine(), this, null) {
      @Override
      public double delayTime(Agent agent) {
        return asynchronousWaitDelayTime(this,agent);
      }

      @MireMexInternalCodegenAPI
      @Override
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }
    };
  }

  /**
   * wa adds no time; it only holds up to capacity items between asynchronous and holdAsynch.
   */
  private double asynchronousWaitDelayTime(final Delay<Agent> self, Agent agent) {
    return 0;
  }

  /**
   * @exclude
   */
  private void configureAsynchronousWait(final Delay<Agent> self, TableInput tableInput) {
    self.type = self._type_DefaultValue_xjal();
    self.capacity = (int)markup.getCapacity();
    self.maximumCapacity = self._maximumCapacity_DefaultValue_xjal();
    self.entityLocation = self._entityLocation_DefaultValue_xjal();
    self.pushProtocol = self._pushProtocol_DefaultValue_xjal();
    self.restoreEntityLocationOnExit = self._restoreEntityLocationOnExit_DefaultValue_xjal();
    self.forceStatisticsCollection = self._forceStatisticsCollection_DefaultValue_xjal();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setAsynchronousWaitSpeed(final Delay<Agent> self, TableInput tableInput) {
  }

  /**
   * @exclude
   */
  public Enter<Agent> cancelMoveToExit;

  /**
   * Side entry for items whose move to the station end was cancelled by finishAgent; they rejoin
   * the flow at selectOutput1.
   */
  protected Enter<Agent> createCancelMoveToExit() {
    return new Enter<Agent>(getEngine(), this, null) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(final LoggingType type) {
        return false;
      }

    };
  }

  /**
   * @exclude
   */
  private void configureCancelMoveToExit(final Enter<Agent> self, TableInput tableInput) {
    self.locationType = self._locationType_DefaultValue_xjal();
    self.locationXYZInNetwork = self._locationXYZInNetwork_DefaultValue_xjal();
    self.addToCustomPopulation = self._addToCustomPopulation_DefaultValue_xjal();
    self.pushProtocol = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setCancelMoveToExitSpeed(final Enter<Agent> self, TableInput tableInput) {
    self.setSpeed(10, MPS);
  }

  /**
   * @exclude
   */
  public SelectOutput<Agent> selectOutput1;

  protected SelectOutput<Agent> createSelectOutput1() {
    return new SelectOutput<Agent>(getEngine(), this, null) {
      @Override
      public boolean condition(Agent agent) {
        return selectOutput1Condition(this,agent);
      }

      @Override
      public void onExitTrue(Agent agent) {
        onSelectOutput1True(this,agent);
      }

      @Override
      public void onExitFalse(Agent agent) {
        onSelectOutput1False(this,agent);
      }
    };
  }

  /**
   * Finished items, whose record is marked blocked, take the false branch straight to exit.
   * Unfinished items are marked waiting and take the true branch into waitForFinishAtExit, where
   * finishAgent later releases them.
   */
  private boolean selectOutput1Condition(final SelectOutput<Agent> self, Agent agent) {
    StationAgentRecord record = agentRecords.get(agent);
    if (record.isBlocked()) {
      return false;
    }
    record.setWaiting(true);
    return true;
  }

  private void onSelectOutput1True(final SelectOutput<Agent> self, Agent agent) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Agent WILL wait " + agent);
  }

  private void onSelectOutput1False(final SelectOutput<Agent> self, Agent agent) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Agent WILL NOT wait " + agent);
  }

  /**
   * @exclude
   */
  private void configureSelectOutput1(final SelectOutput<Agent> self, TableInput tableInput) {
    self.conditionIsProbabilistic = false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void setSelectOutput1Speed(final SelectOutput<Agent> self, TableInput tableInput) {
  }

  /**
   * Entry from an item's flowchart. On a non-accumulating conveyor the new arrival is first
   * checked for deadlock, then its record is created and enter takes it.
   */
  void enterAgent(InternalFlowchart_xjal flowchart, Agent item) {
    boolean deadlock = false;
    if (!markup.getConveyor().isAccumulating()) {
      if (isWhenCapacityFull()) {
        // Capacity-full example: capacity 4, quantity 3, four admitted items and two queued. Then
        // 4 >= 4 and 2 != 3, so a deadlock is reported.
        deadlock = stationItems.size() >= markup.getCapacity() && queue.size() != markup.getQuantity();
      } else if (isWhenAgentEnters()) {
        // Agent-enters example: quantity 2, two admitted items and none waiting at the exit gives
        // a deadlock report.
        deadlock = stationItems.size() >= markup.getQuantity() && waitForFinishAtExit.size() == 0;
      }
      if (deadlock) {
        markup.error(String.format("Deadlock detected for conveyor station '%s'", markup.getName()));
      }
    }
    // The record has to exist before enter.take, because later callbacks such as onQueueEnter and
    // selectOutput1Condition look it up by agent.
    agentRecords.put(item, new StationAgentRecord(flowchart, item));
    enter.take((T)item);
  }

  private void removeAgentRecord(Agent agent) {
    // Any pending timed finish is cancelled first, so it cannot fire for an agent that has left.
    // Then the item's admitted place is freed and the blocker re-evaluated.
    agentRecords.remove(agent).cancelScheduledFinish();
    stationItems.remove(agent);
    updateProcessBlocker();
  }

  /**
   * For internal use.
   * @exclude
   */
  private LocationConveyorOffset offsetForAgent(Agent agent) {
    ConveyorPath conveyor = markup.getConveyor();
    switch (conveyor.getType()) {
    case CONVEYOR_TYPE_BELT:
    case CONVEYOR_TYPE_CELL:
      // Belt and cell conveyors stop every item at the same point just before the station offset:
      // an offset of 10 m gives 9.9997 m.
      return new LocationConveyorOffset(markup.getConveyor(), markup.getOffset(METER) - 0.00030000000000000003);  
    case CONVEYOR_TYPE_ROLLER:
      double gap = markup.getConveyor().getGap(METER);
      double nextLeading = markup.getOffset(METER) - 0.00030000000000000003;
      MaterialItemExtension itemExt = MaterialItemExtension.ext(agent);
      // items already in the station shift the target position back
      ConveyorItem i = itemExt.getConveyorItem().getNext();
      // Roller example: offset 10 m, gap 0.1 m and one admitted item of length 0.5 m reached
      // through getNext give 9.9997 - (0.5 + 0.1 + 0.0003) = 9.3994 m. The walk stops at the first
      // item not in stationItems.
      while (i != null && stationItems.contains(i.getAgent())) {
        nextLeading -= i.getLength() + gap + 0.00030000000000000003;
        i = i.getNext();
      }
      return new LocationConveyorOffset(markup.getConveyor(), nextLeading);
    default:
      // Any other conveyor type ends in a throw of the value built by markup.error.
      throw markup.error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("conveyor type"));
    }
  }

  /**
   * For internal use.
   * @exclude
   */
  public void updatePosition(Agent agent) {
    // Only agents that have a record here get their position handler updated.
    if (agentRecords.containsKey(agent)) {
      MaterialItemExtension.ext(agent).getPositionHandler().updatePosition(agent);
    }
  }

  /**
   * @exclude
   */
  @Override
  @MireMexInternalAPI
  public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
    StationAgentRecord record = agentRecords.get(agent);
    // An agent with a record is attributed to the block its own flowchart reports; any other agent
    // is attributed to this station.
    return (record == null) ? this : record.flowchart.getFlowchartBlockRepresentative(agent);
  }

  /**
   * @exclude
   */
  @MireMexInternalAPI
  public FlowchartBlock getFlowchartBlockRepresentative() {
    return this;
  }

  /**
   * @exclude
   */
  @Override
  void build() {
    super.build();
    // A missing markup throws NullPointerException here, before the station registers itself with
    // the descriptor.
    Objects.requireNonNull(markup);
    ((ConveyorSimpleStationDescriptor) markup.getLibraryDescriptor()).register(this);
    // Looks up the path controller for this conveyor; the edge methods read it for their log
    // messages.
    pathController = getSettings().getPathController(markup.getConveyor());
    toService.build();
    // Time between the statistics start and build counts as idle. A start of 0 s and a build at 30
    // s add one 30 s idle sample; a start at or after now adds nothing.
    double activeTime = markup.getStatisticsStartTime();
    double now = time(SECOND);
    double dt = now - activeTime;
    if (dt > 0) {
      idleStatistics.add(dt);
    }
  }

  /**
   * Capacity-full mode takes every queued item in queue order, copied into a new list, or a
   * one-item list when only one is queued. Agent-enters mode takes only the first admitted item.
   */
  private ResourceRequest createResourceRequest() {
    List<T> itemsToProcess;
    if (isWhenCapacityFull()) {
      if (queue.size() != 1) {
        itemsToProcess = new ArrayList<T>(queue.size());
        for (Agent agent: queue) {
          itemsToProcess.add((T)agent);
        }
      } else {
        itemsToProcess = Collections.singletonList(queue.getFirst());
      }
    } else {
      itemsToProcess = Collections.singletonList(stationItems.get(0));
    }
    return new ResourceRequest(itemsToProcess);
  }

  /**
   * While the leading edge is inside, the item's leading offset is set to the station start
   * (offset minus length). In agent-enters mode this is also where the item's own processing timer
   * starts.
   */
  void leadingEdgeEnter(ConveyorItem item) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onLeadingEdgeEnter: {path=%s, item=%s, station=%s}", pathController.markup.getName(), item.getAgent(), markup.getName());
    item.setLeadingEdgeOffset(markup.getOffset(METER) - markup.getLength(METER));
    markup.onLeadingEdgeEnter(item.getAgent());
    if (isWhenAgentEnters()) {
      StationAgentRecord record = agentRecords.get(item.getAgent());
      record.startProcessing();
    }
  }

  /**
   * Sets the trailing offset to the station start as the back of the item comes in, then calls the
   * markup callback.
   */
  void trailingEdgeEnter(ConveyorItem item) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onTrailingEdgeEnter: {path=%s, item=%s, station=%s}", pathController.markup.getName(), item.getAgent(), markup.getName());
    item.setTrailingEdgeOffset(markup.getOffset(METER) - markup.getLength(METER));
    markup.onTrailingEdgeEnter(item.getAgent());
  }

  /**
   * Leaving sets the leading offset to the station end offset.
   */
  void leadingEdgeExit(ConveyorItem item) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onLeadingEdgeExit: {path=%s, item=%s, station=%s}", pathController.markup.getName(), item.getAgent(), markup.getName());
    item.setLeadingEdgeOffset(markup.getOffset(METER));
    markup.onLeadingEdgeExit(item.getAgent());
  }

  /**
   * Once the trailing edge is out, the agent no longer occupies the station. In capacity-full mode
   * with loading after unloading, the last agent out reopens processBlocker so the next load can
   * enter.
   */
  void trailingEdgeExit(ConveyorItem item) {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onTrailingEdgeExit: {path=%s, item=%s, station=%s}", pathController.markup.getName(), item.getAgent(), markup.getName());
    item.setTrailingEdgeOffset(markup.getOffset(METER));
    Agent agent = item.getAgent();
    stationAgents.remove(agent);
    if (isWhenCapacityFull() && markup.getLoadingMode() == SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING && stationAgents.isEmpty()) {
      processBlocker.unblock();
    }
    markup.onTrailingEdgeExit(agent);
  }

  /**
   * Counts agents physically in the station, not only those of the current cycle.
   */
  public int size() {
    return stationAgents.size();
  }

  public T getAgent(int index) {
    return stationAgents.get(index);
  }

  public List<T> getAgents() {
    // The returned view reflects later changes to the list but cannot be modified through it.
    return Collections.unmodifiableList(stationAgents);
  }

  /**
   * @exclude
   */
  boolean isFailed() {
    return StationProcess.isStateActive(Failed);
  }

  /**
   * @exclude
   */
  void fail() {
    // Firing only when the station is not failed makes repeated calls do nothing.
    if ( !StationProcess.isStateActive(Failed) )
      StationProcess.fireEvent(StationEvent.FAILED);
  }

  /**
   * @exclude
   */
  void repair() {
    // Firing only when the station is failed makes repeat calls, or calls while it runs normally,
    // do nothing.
    if ( StationProcess.isStateActive(Failed) )
      StationProcess.fireEvent(StationEvent.REPAIRED);
  }

  /**
   * Freezes processing. A timed batch delay is suspended, each agent-enters record cancels its
   * finish and stores the time processed so far, and failedHold stops new items coming from enter.
   * markup.onFailed runs last.
   */
  private void onFailed() {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onFailed");
    if (delayTypeForMode() == Delay.TIMEOUT) {
      stationProcessing.suspend();
    }
    if (isWhenAgentEnters()) {
      agentRecords.values().forEach(record -> record.pauseProcessing());
    }
    failedHold.block();
    markup.onFailed();
  }

  private void onRepaired() {
    MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onRepaired");
    // A suspended batch delay resumes with the time it had left.
    if (stationProcessing.isSuspended()) {
      stationProcessing.resume();
    }
    if (isWhenCapacityFull()) {
      // Injections skipped while failed are made now. Capacity-full mode needs no running request
      // and at least quantity queued items; agent-enters mode needs no running request and at
      // least one admitted item.
      if (currentRequest == null && queue.size() >= markup.getQuantity()) {
        source.inject();
      }
    } else {
      if (currentRequest == null && stationItems.size() != 0) {
        source.inject();
      }
      if (markup.getDelayType() == CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
        // Each started item gets a new finish event for the time it has left. Process time 10 s,
        // started at 100 s and failed at 104 s gives 4 s processed, so 6 s are scheduled from the
        // moment of repair; a negative remainder becomes 0.
        for (StationAgentRecord record : agentRecords.values()) {
          if (record.getFinishTime() == -1) {
            // still waiting
            continue;
          }
          double processTime = markup.processTime((T)record.agent, Collections.singletonList((T)record.agent), SECOND);
          double processed = record.getProcessedTime();
          double timeRemaining = Math.max(0, processTime - processed);
          record.cancelScheduledFinish();
          record.scheduleFinish(timeRemaining);
        }
      }
    }
    // failedHold opens only after processing state has been restored, letting waiting items go on.
    failedHold.unblock();
    markup.onRepaired();
  }

  /**
   * @exclude
   */
  void stopAllProcessing() {
    // Ends processing at once. In agent-enters mode each started item is finished, through its
    // pending finish event when there is one so that event is cleared, otherwise directly. In
    // capacity-full mode the batch delay is ended for all items.
    if (isWhenAgentEnters()) {
      for (StationAgentRecord record : agentRecords.values()) {
        if (record.getFinishTime() == -1) {
          // still waiting
          continue;
        }
        if (record.getScheduledFinish() != null) {
          record.getScheduledFinish().execute();
        } else {
          record.finishAgent();
        }
      }
    } else {
      stationProcessing.stopDelayForAll();
    }
  }

  public boolean contains(Agent obj) {
    return stationAgents.contains(obj);
  }

  /**
   * @exclude
   */
  @Override
  public Agent remove(Agent agent) {
    throw new RuntimeException("Not supported yet");
  }

  /**
   * @exclude
   */
  Agent removeAgent(Agent agent) {
    throw new RuntimeException("Not supported yet");
  }

  /**
   * @exclude
   */
  boolean isProcessing() {
    return StationProcess.isStateActive(Processing);
  }

  /**
   * @exclude
   */
  void onRemoveItem(ConveyorItem item) {
    // Called when an item is taken off the conveyor. Only an item that was physically in the
    // station triggers a blocker update.
    boolean removed = stationAgents.remove(item.getAgent());
    if (removed) {
      MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "onRemove: {path=%s, item=%s, station=%s}", pathController.markup.getName(), item.getAgent(), markup.getName());
      updateProcessBlocker();
    }
  }

  /**
   * Decides whether processBlocker lets the next item in. With capacity 3 and three admitted items
   * it blocks. The second branch holds back a new load in after-unloading mode while agents of the
   * previous batch are still physically inside.
   */
  private void updateProcessBlocker() {
    if (stationItems.size() >= markup.getCapacity()) {
      // Block when capacity reached
      processBlocker.block();
    } else if (isWhenCapacityFull() 
        && markup.getLoadingMode() == SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING 
        && stationItems.isEmpty() 
        && !stationAgents.isEmpty()) {
      // Block until all agents have left the station
      processBlocker.block();
    } else {
      processBlocker.unblock();
    }
  }
  
  /**
   * @exclude
   */
  ConveyorSimpleStationState currentConveyorState() {
    // Maps the active simple state to the public state enum; any other value throws
    // IllegalStateException.
    switch ((StationProcess_state) StationProcess.getActiveSimpleState()) {
    case Idle: return ConveyorSimpleStationState.IDLE;
    case Processing: return ConveyorSimpleStationState.PROCESSING;
    case WaitingForResources: return ConveyorSimpleStationState.WAITING_FOR_RESOURCES;
    case Failed: return ConveyorSimpleStationState.FAILED;
    }
    throw new IllegalStateException();
  };

  /**
   * Picks the processMode exit: batch in capacity-full mode, asynchronous otherwise.
   */
  private SelectOutputOut selectOutputForMode() {
    if (isWhenCapacityFull()) {
      return batch;
    } else {
      return asynchronous;
    }
  }

  /**
   * Only capacity-full mode with the timeout delay type uses a timed batch delay. Otherwise
   * stationProcessing waits until finishAgent or stopAllProcessing stops it.
   */
  private Delay.Type delayTypeForMode() {
    if (isWhenCapacityFull()) {
      return markup.getDelayType() == CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT 
          ? Delay.TIMEOUT 
              : Delay.MANUAL;
    } else {
      return Delay.MANUAL;
    }
  }

  /**
   * Finishes processing of the given agent; only available for the asynchronous station.
   */
  void stopProcess2(Agent agent) {
    // Outside agent-enters mode an error is raised through error(). An unknown agent, or one whose
    // processing has not started, is ignored; otherwise the agent is finished the same way as in
    // stopAllProcessing.
    if (!isWhenAgentEnters()) {
      error(MaterialHandlingMessages.ErrorMessage.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.getFormattedText("stopProcess(Agent)", markup.getFullName()));
    }
    StationAgentRecord record = agentRecords.get(agent);
    if (record == null || record.getFinishTime() == -1) {
      // still waiting
      return;
    }
    if (record.getScheduledFinish() != null) {
      record.getScheduledFinish().execute();
    } else {
      record.finishAgent();
    }
  }

  /**
   * @exclude
   */
  boolean isAgentProcessing(Agent agent) {
    // Returns false unless the statechart is in Processing. In agent-enters mode any admitted item
    // counts; in capacity-full mode only an item whose record is marked waiting counts.
    if (!isProcessing()) {
      return false;
    } else if (isWhenAgentEnters()) {
      return stationItems.contains(agent);
    } else {
      StationAgentRecord record = agentRecords.get(agent);
      if (record != null && record.isWaiting()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Station offset less 0.0003 in the given units; toExitLocation and finishAgent both use it as
   * the exit target.
   */
  private double offsetMinusGap(LengthUnits units) {
    return markup.getOffset(units) - 0.00030000000000000003;
  }

  private boolean isWhenCapacityFull() {
    // True only for the capacity-full processing mode, so batch handling applies only then.
    if (markup.getProcessingMode() == SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL) {
      return true;
    }
    return false;
  }

  private boolean isWhenAgentEnters() {
    // True only for the agent-enters processing mode; the two checks are written separately, so a
    // mode matching neither turns both off.
    if (markup.getProcessingMode() == SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS) {
      return true;
    }
    return false;
  }

  /**
   * Durations in seconds of completed stays in Idle, fed by recordStateExit; the statistics events
   * refresh it every second.
   */
  public StatisticsDiscrete idleStatistics = new StatisticsDiscrete();

  /**
   * Durations in seconds of completed stays in WaitingForResources.
   */
  public StatisticsDiscrete waitingForResourcesStatistics = new StatisticsDiscrete();

  /**
   * Durations in seconds of completed stays in Processing.
   */
  public StatisticsDiscrete processingStatistics = new StatisticsDiscrete();

  /**
   * Durations in seconds of completed stays in Failed.
   */
  public StatisticsDiscrete failedStatistics = new StatisticsDiscrete();

  /**
   * Description of the presentation {@link com.miremex.engine.presentation.ViewArea ViewArea}.
   * @exclude
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

  /**
   * @exclude
   */
  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> _id2va) {
    // Adds this class's single view area to the map when one is given, and counts it on top of the
    // parent's view areas.
    if (_id2va != null) {
      _id2va.put("_origin_VA", _origin_VA);
    }
    return 1+ super.getViewAreas(_id2va);
  }

  /**
   * @exclude
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  /**
   * @exclude
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent embedded) {
    return super.isEmbeddedAgentPresentationVisible(embedded);
  }

  protected Level level;

  private Level[] levels;

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[] {
    });
  }

  /**
   * @exclude
   */
  @Override
  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void initPresentation() {
  }

  @MireMexInternalCodegenAPI
  private void initPresentationShapes() {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void connectWiring() {
  }

  private void createLevels() {
    // One drawing level is added after the parent's levels, and the levels array is rebuilt to
    // include both.
    level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
    levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(),new Level[] {level});
    initPresentation();
  }

  /**
   * @exclude
   */
  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return R;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public ShapeModelElementsGroup getModelElementsShape() {
    return S;
  }

  /**
   * @exclude
   */
  public ConveyorSimpleStationController_xjal(Engine engine_xjal, Agent owner_xjal, AgentList<? extends ConveyorSimpleStationController_xjal> population_xjal) {
    // The embedded blocks are created at construction, so they exist before doCreate configures
    // and wires them.
    super(engine_xjal, owner_xjal, population_xjal );
    createEmbeddedBlocks();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initOwnerDependent();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createEmbeddedBlocks();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void createEmbeddedBlocks() {
    // Creates every embedded block and then the level; doCreate later configures each block,
    // creates it as embedded and connects the ports.
    enter = createEnter();
    exit = createExit();
    toService = createToService();
    queue = createQueue();
    hold = createHold();
    failedHold = createFailedHold();
    processBlocker = createProcessBlocker();
    cancelMoveToService = createCancelMoveToService();
    processMode = createProcessMode();
    batch = createBatch();
    asynchronous = createAsynchronous();
    toExit = createToExit();
    source = createSource();
    sink = createSink();
    stationProcessing = createStationProcessing();
    seize = createSeize();
    release = createRelease();
    selectOutput = createSelectOutput();
    selectOutput4 = createSelectOutput4();
    waitForFinishAtExit = createWaitForFinishAtExit();
    restrictedAreaStart = createRestrictedAreaStart();
    restrictedAreaEnd = createRestrictedAreaEnd();
    holdAsynch = createHoldAsynch();
    wa = createAsynchronousWait();
    cancelMoveToExit = createCancelMoveToExit();
    selectOutput1 = createSelectOutput1();
    createLevels();
    initOwnerDependent();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void initOwnerDependent() {
  }

  /**
   * @exclude
   */
  public ConveyorSimpleStationController_xjal() {
  }

  /**
   * @exclude
   */
  public ConveyorSimpleStationController_xjal(ConveyorSimpleStation<T> markup_param) {
    // Flags the parameters as already set, then stores the supplied markup.
    markParametersAreSet();
    this.markup = markup_param;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void initCreate() {
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void doCreate() {
    super.doCreate();
    initCreate();
    initPlainVariables();
    initPresentationShapes();
    addLevelElements();
    level.initialize();
    R.initialize_xjal(false, false,new Object[]{level});
    initCreate();
    S.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleStationController_xjal.icon", "modelElementDescriptors"), false, true, new Object[]{});
    S.setIconOffsets(0, 0);
    {
      TableInput tableInput = null;
      // Each block is configured, given its speed and then created as embedded, in a fixed order.
      // The configure methods read markup, so markup must be set before doCreate.
      configureEnter(enter,tableInput);
    }
    {
      TableInput tableInput = null;
      setEnterSpeed(enter,tableInput);
    }
    enter.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureExit(exit,tableInput);
    }
    {
      TableInput tableInput = null;
      setExitSpeed(exit,tableInput);
    }
    exit.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureToService(toService,tableInput);
    }
    {
      TableInput tableInput = null;
      setToServiceSpeed(toService,tableInput);
    }
    toService.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureQueue(queue,tableInput);
    }
    {
      TableInput tableInput = null;
      setQueueSpeed(queue,tableInput);
    }
    queue.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureHold(hold,tableInput);
    }
    {
      TableInput tableInput = null;
      setHoldSpeed(hold,tableInput);
    }
    hold.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureFailedHold(failedHold,tableInput);
    }
    {
      TableInput tableInput = null;
      setFailedHoldSpeed(failedHold,tableInput);
    }
    failedHold.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureProcessBlocker(processBlocker,tableInput);
    }
    {
      TableInput tableInput = null;
      setProcessBlockerSpeed(processBlocker,tableInput);
    }
    processBlocker.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureCancelMoveToService(cancelMoveToService,tableInput);
    }
    {
      TableInput tableInput = null;
      setCancelMoveToServiceSpeed(cancelMoveToService,tableInput);
    }
    cancelMoveToService.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureProcessMode(processMode,tableInput);
    }
    {
      TableInput tableInput = null;
      setProcessModeSpeed(processMode,tableInput);
    }
    processMode.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureBatch(batch,tableInput);
    }
    {
      TableInput tableInput = null;
      setBatchSpeed(batch,tableInput);
    }
    batch.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureAsynchronous(asynchronous,tableInput);
    }
    {
      TableInput tableInput = null;
      setAsynchronousSpeed(asynchronous,tableInput);
    }
    asynchronous.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureToExit(toExit,tableInput);
    }
    {
      TableInput tableInput = null;
      setToExitSpeed(toExit,tableInput);
    }
    toExit.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSource(source,tableInput);
    }
    {
      TableInput tableInput = null;
      setSourceSpeed(source,tableInput);
    }
    source.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSink(sink,tableInput);
    }
    {
      TableInput tableInput = null;
      setSinkSpeed(sink,tableInput);
    }
    sink.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureStationProcessing(stationProcessing,tableInput);
    }
    {
      TableInput tableInput = null;
      setStationProcessingSpeed(stationProcessing,tableInput);
    }
    stationProcessing.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSeize(seize,tableInput);
    }
    {
      TableInput tableInput = null;
      setSeizeSpeed(seize,tableInput);
    }
    seize.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureRelease(release,tableInput);
    }
    {
      TableInput tableInput = null;
      setReleaseSpeed(release,tableInput);
    }
    release.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSelectOutput(selectOutput,tableInput);
    }
    {
      TableInput tableInput = null;
      setSelectOutputSpeed(selectOutput,tableInput);
    }
    selectOutput.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSelectOutput4(selectOutput4,tableInput);
    }
    {
      TableInput tableInput = null;
      setSelectOutput4Speed(selectOutput4,tableInput);
    }
    selectOutput4.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureWaitForFinishAtExit(waitForFinishAtExit,tableInput);
    }
    {
      TableInput tableInput = null;
      setWaitForFinishAtExitSpeed(waitForFinishAtExit,tableInput);
    }
    waitForFinishAtExit.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureRestrictedAreaStart(restrictedAreaStart,tableInput);
    }
    {
      TableInput tableInput = null;
      setRestrictedAreaStartSpeed(restrictedAreaStart,tableInput);
    }
    restrictedAreaStart.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureRestrictedAreaEnd(restrictedAreaEnd,tableInput);
    }
    {
      TableInput tableInput = null;
      setRestrictedAreaEndSpeed(restrictedAreaEnd,tableInput);
    }
    restrictedAreaEnd.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureHoldAsynch(holdAsynch,tableInput);
    }
    {
      TableInput tableInput = null;
      setHoldAsynchSpeed(holdAsynch,tableInput);
    }
    holdAsynch.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureAsynchronousWait(wa,tableInput);
    }
    {
      TableInput tableInput = null;
      setAsynchronousWaitSpeed(wa,tableInput);
    }
    wa.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureCancelMoveToExit(cancelMoveToExit,tableInput);
    }
    {
      TableInput tableInput = null;
      setCancelMoveToExitSpeed(cancelMoveToExit,tableInput);
    }
    cancelMoveToExit.createAsEmbedded();
    {
      TableInput tableInput = null;
      configureSelectOutput1(selectOutput1,tableInput);
    }
    {
      TableInput tableInput = null;
      setSelectOutput1Speed(selectOutput1,tableInput);
    }
    selectOutput1.createAsEmbedded();
    // Port wiring. Items go enter, failedHold, processBlocker, processMode, then either batch,
    // toService, queue, hold, exit, or asynchronous, wa, holdAsynch, toExit, selectOutput1 and on
    // to exit directly or through waitForFinishAtExit. Tokens go source, restrictedAreaStart,
    // selectOutput, optional seize, stationProcessing, selectOutput4, optional release,
    // restrictedAreaEnd, sink.
    queue.in.connect(toService.out);
    hold.in.connect(queue.out);
    hold.out.connect(exit.in);
    failedHold.in.connect(enter.out);
    processBlocker.in.connect(failedHold.out);
    cancelMoveToService.out.connect(queue.in);
    processMode.in.connect(processBlocker.out);
    batch.out.connect(toService.in);
    seize.out.connect(stationProcessing.in);
    selectOutput.outT.connect(seize.in);
    selectOutput.outF.connect(stationProcessing.in);
    stationProcessing.out.connect(selectOutput4.in);
    selectOutput4.outT.connect(release.in);
    selectOutput4.outF.connect(restrictedAreaEnd.in);
    waitForFinishAtExit.out.connect(exit.in);
    source.out.connect(restrictedAreaStart.in);
    restrictedAreaStart.out.connect(selectOutput.in);
    sink.in.connect(restrictedAreaEnd.out);
    restrictedAreaEnd.in.connect(release.out);
    holdAsynch.out.connect(toExit.in);
    asynchronous.out.connect(wa.in);
    wa.out.connect(holdAsynch.in);
    cancelMoveToExit.out.connect(selectOutput1.in);
    toExit.out.connect(selectOutput1.in);
    waitForFinishAtExit.in.connect(selectOutput1.outT);
    selectOutput1.outF.connect(exit.in);
    setupInitialConditions_xjal(ConveyorSimpleStationController_xjal.class);
    connectWiring();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    // Starts the statistics events, then the statechart, which enters Idle and records its entry
    // time, then every embedded block.
    super.doStart();
    _idleStatistics_autoUpdateEvent_xjal.start();
    _waitingForResourcesStatistics_autoUpdateEvent_xjal.start();
    _processingStatistics_autoUpdateEvent_xjal.start();
    _failedStatistics_autoUpdateEvent_xjal.start();
    StationProcess.start();
    enter.startAsEmbedded();
    exit.startAsEmbedded();
    toService.startAsEmbedded();
    queue.startAsEmbedded();
    hold.startAsEmbedded();
    failedHold.startAsEmbedded();
    processBlocker.startAsEmbedded();
    cancelMoveToService.startAsEmbedded();
    processMode.startAsEmbedded();
    batch.startAsEmbedded();
    asynchronous.startAsEmbedded();
    toExit.startAsEmbedded();
    source.startAsEmbedded();
    sink.startAsEmbedded();
    stationProcessing.startAsEmbedded();
    seize.startAsEmbedded();
    release.startAsEmbedded();
    selectOutput.startAsEmbedded();
    selectOutput4.startAsEmbedded();
    waitForFinishAtExit.startAsEmbedded();
    restrictedAreaStart.startAsEmbedded();
    restrictedAreaEnd.startAsEmbedded();
    holdAsynch.startAsEmbedded();
    wa.startAsEmbedded();
    cancelMoveToExit.startAsEmbedded();
    selectOutput1.startAsEmbedded();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    initPlainVariables();
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

  // get references for required variables of owner types
  public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
    // Returns null when the owner is not a conveyor system.
    Agent owner = getOwner();
    if (owner instanceof ConveyorSystem_xjal) {
      return (ConveyorSystem_xjal)owner;
    } else {
      return null;
    }
  }

  /**
   * For internal use.
   * @exclude
   */
  public MHLSettings get_MHLSettings() {
    // Returns null when there is no owning conveyor system or that system has no settings.
    MHLSettings ref1 = null;
    ConveyorSystem_xjal system_xjal = get_ConveyorSystem_xjal();
    if (system_xjal != null && (ref1 = system_xjal.get_MHLSettings()) != null) {
      return ref1;
    }
    return null;
  }

  /**
   * @exclude
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    // Appends the embedded blocks to the parent's list in creation order, using a new list when
    // the parent returns null.
    List<Object> embedded = super.getEmbeddedObjects();
    if ( embedded == null ) {
      embedded = new LinkedList<Object>();
    }
    embedded.add(enter);
    embedded.add(exit);
    embedded.add(toService);
    embedded.add(queue);
    embedded.add(hold);
    embedded.add(failedHold);
    embedded.add(processBlocker);
    embedded.add(cancelMoveToService);
    embedded.add(processMode);
    embedded.add(batch);
    embedded.add(asynchronous);
    embedded.add(toExit);
    embedded.add(source);
    embedded.add(sink);
    embedded.add(stationProcessing);
    embedded.add(seize);
    embedded.add(release);
    embedded.add(selectOutput);
    embedded.add(selectOutput4);
    embedded.add(waitForFinishAtExit);
    embedded.add(restrictedAreaStart);
    embedded.add(restrictedAreaEnd);
    embedded.add(holdAsynch);
    embedded.add(wa);
    embedded.add(cancelMoveToExit);
    embedded.add(selectOutput1);
    return embedded;
  }

  @SuppressWarnings("unchecked")
  @Override
  public AgentList<? extends ConveyorSimpleStationController_xjal> getPopulation() {
    return (AgentList<? extends ConveyorSimpleStationController_xjal>)super.getPopulation();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends ConveyorSimpleStationController_xjal> agentsInRange(double radius) {
    return (List<? extends ConveyorSimpleStationController_xjal>)super.agentsInRange(radius);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(final LoggingType type) {
    return false;
  }

  /**
   * @exclude
   */
  @MireMexInternalCodegenAPI
  @Override
  public boolean isLoggingToDB(final EventOriginator eventOriginator) {
    // The four statistics tick events are never logged to the database.
    if ( eventOriginator == _idleStatistics_autoUpdateEvent_xjal )
      return false;
    if ( eventOriginator == _waitingForResourcesStatistics_autoUpdateEvent_xjal )
      return false;
    if ( eventOriginator == _processingStatistics_autoUpdateEvent_xjal )
      return false;
    if ( eventOriginator == _failedStatistics_autoUpdateEvent_xjal )
      return false;
    return super.isLoggingToDB(eventOriginator);
  }

  @Override
  public void onChange() {
    // Forwards the change notification to the statechart as well.
    super.onChange();
    StationProcess.onChange();
  }

  /**
   * @exclude
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Destroys the events, the statechart and the blocks, then closes the statistics updaters and
    // logs the final statistics before the parent is destroyed.
    _idleStatistics_autoUpdateEvent_xjal.onDestroy();
    _waitingForResourcesStatistics_autoUpdateEvent_xjal.onDestroy();
    _processingStatistics_autoUpdateEvent_xjal.onDestroy();
    _failedStatistics_autoUpdateEvent_xjal.onDestroy();
    StationProcess.onDestroy();
    enter.onDestroy();
    exit.onDestroy();
    toService.onDestroy();
    queue.onDestroy();
    hold.onDestroy();
    failedHold.onDestroy();
    processBlocker.onDestroy();
    cancelMoveToService.onDestroy();
    processMode.onDestroy();
    batch.onDestroy();
    asynchronous.onDestroy();
    toExit.onDestroy();
    source.onDestroy();
    sink.onDestroy();
    stationProcessing.onDestroy();
    seize.onDestroy();
    release.onDestroy();
    selectOutput.onDestroy();
    selectOutput4.onDestroy();
    waitForFinishAtExit.onDestroy();
    restrictedAreaStart.onDestroy();
    restrictedAreaEnd.onDestroy();
    holdAsynch.onDestroy();
    wa.onDestroy();
    cancelMoveToExit.onDestroy();
    selectOutput1.onDestroy();
    idleStatistics.destroyUpdater_xjal();
    waitingForResourcesStatistics.destroyUpdater_xjal();
    processingStatistics.destroyUpdater_xjal();
    failedStatistics.destroyUpdater_xjal();
    logToDB(idleStatistics, "idleStatistics");
    logToDB(waitingForResourcesStatistics, "waitingForResourcesStatistics");
    logToDB(processingStatistics, "processingStatistics");
    logToDB(failedStatistics, "failedStatistics");
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    // Finishes the parent first, then every embedded block in creation order.
    enter.doFinish();
    exit.doFinish();
    toService.doFinish();
    queue.doFinish();
    hold.doFinish();
    failedHold.doFinish();
    processBlocker.doFinish();
    cancelMoveToService.doFinish();
    processMode.doFinish();
    batch.doFinish();
    asynchronous.doFinish();
    toExit.doFinish();
    source.doFinish();
    sink.doFinish();
    stationProcessing.doFinish();
    seize.doFinish();
    release.doFinish();
    selectOutput.doFinish();
    selectOutput4.doFinish();
    waitForFinishAtExit.doFinish();
    restrictedAreaStart.doFinish();
    restrictedAreaEnd.doFinish();
    holdAsynch.doFinish();
    wa.doFinish();
    cancelMoveToExit.doFinish();
    selectOutput1.doFinish();
  }

  /**
   * A wrapper object that associates the model agent to the working mode-dependent
   * stuff (internal flowchart, scheduled finish event, etc.).
   */
  class StationAgentRecord implements Serializable {
    /**
     * Per-agent record holding the agent's flowchart, its processing timing, its pending timed
     * finish and the waiting and finished flags that route it at the exit.
     */
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Agent agent;

    @MireMexCustomSerialization
    private final transient InternalFlowchart_xjal flowchart;

    /**
     * In capacity-full mode, true while the item is in the queue. In agent-enters mode, true while
     * it waits in waitForFinishAtExit, which finishAgent uses to release it.
     */
    private boolean waiting;

    /**
     * Seconds processed before the last pause, filled by pauseProcessing and read by onRepaired.
     */
    private double processedTime;
    /**
     * -1 until startProcessing runs, then the time in seconds at which processing started. The
     * loops over records use the -1 check to skip items not yet started.
     */
    private double finishTime = -1;
    /**
     * Pending timed finish, or null when none is scheduled.
     */
    private ScheduledFinish scheduledFinish;
    //It indicates whether agent ready to be unloaded
    private boolean blocked;

    StationAgentRecord(InternalFlowchart_xjal flowchart_xjal, Agent agent) {
      this.flowchart = flowchart_xjal;
      this.agent = agent;
    }

    void setFinishTime(double time) {
      finishTime = time;
    }

    double getFinishTime() {
      return finishTime;
    }

    double getProcessedTime() {
      return processedTime;
    }

    /**
     * The delay is in seconds. The new task schedules itself when constructed, so creating it is
     * enough to arm it.
     */
    void scheduleFinish(double delay) {
      if (scheduledFinish != null) {
        MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Scheduled several finish event!");
      }
      scheduledFinish = new ScheduledFinish(delay);
    }

    /**
     * Does nothing when no finish is pending; otherwise cancels it and clears the reference.
     */
    void cancelScheduledFinish() {
      if (scheduledFinish != null) {
        scheduledFinish.cancel();
        scheduledFinish = null;
      }
    }  

    ScheduledFinish getScheduledFinish() {
      return scheduledFinish;
    }

    void setBlocked(boolean blocked) {
      this.blocked = blocked;
    }

    boolean isBlocked() {
      return blocked;
    }

    void setWaiting(boolean waiting) {
      this.waiting = waiting;
    }

    boolean isWaiting() {
      return waiting;
    }

    /**
     * Cancels the pending finish but keeps the reference, which onRepaired clears with
     * cancelScheduledFinish before scheduling the time left. processedTime is now minus the start
     * time: started at 100 s and paused at 104 s gives 4 s.
     */
    void pauseProcessing() {
      if (scheduledFinish != null) {
        scheduledFinish.cancel();
      }
      processedTime = time(SECOND) - finishTime;
    }

    /**
     * Stores the start time and schedules the markup start callback with zero delay on the event
     * executor instead of calling it inline. With the timeout delay type it also schedules the
     * finish after the item's process time in seconds.
     */
    void startProcessing() {
      setFinishTime(time(SECOND));
      EventExecutor.Task onStart = new EventExecutor.Task() {
        @Override
        public void execute() {
          markup.onProcessStarted((T)agent, Collections.singletonList((T)agent));
        }
      };
      getSettings().getEventExecutor().schedule(0, onStart);
      if (markup.getDelayType() == CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT) {
        scheduleFinish(markup.processTime((T)agent, Collections.singletonList((T)agent), SECOND));
      }
    }

    /**
     * Marks the item finished so selectOutput1 sends it straight to exit, frees its admitted
     * place, and ends the token's delay when it was the last admitted item.
     */
    void finishAgent() {
      blocked = true;
      stationItems.remove(agent);
      if (stationItems.isEmpty()) {
        stationProcessing.stopDelayForAll();
      }
      // An item already waiting at the exit is released. Otherwise its move to the station end is
      // cancelled and it goes through cancelMoveToExit, unless it is under 0.0001 from the target:
      // target 4.9997 m with the leading edge at 4.99965 m leaves 0.00005, so the move is kept.
      if (waiting) {
        waiting = false;
        waitForFinishAtExit.stopDelay(agent);
      } else {
        if (offsetMinusGap(METER) - MaterialItemExtension.ext(agent).getLeadingEdgeOffset(METER) < 0.0001) {
          // Don't bother cancelling movement, already too close to end
        } else if (toExit.remove(agent) != null) {
          MHLLogger.debug(ConveyorSimpleStationController_xjal.class, "Canceled movement to station's end for agent: " + agent);
          cancelMoveToExit.take(agent);
        }
      }
      // The markup finish callback gets the item together with a one-item list.
      markup.onProcessFinished((T)agent, Collections.singletonList((T)agent));
    }

    /**
     * Timed finish event that schedules itself on the settings' event executor when constructed.
     */
    private class ScheduledFinish extends EventExecutor.Task implements Serializable {
      private static final long serialVersionUID = 1L;
      
      ScheduledFinish(double delay) {
        getSettings().getEventExecutor().schedule(delay, this, true);
      }

      @Override
      public void execute() {
        // Clears the record's reference before finishing, so getScheduledFinish no longer returns
        // this task while finishAgent runs.
        cancelScheduledFinish();
        finishAgent();
      }
    };
  }

  /**
   * Item list of one processing cycle. Each query passes the first item and the whole list to the
   * matching markup callback.
   */
  class ResourceRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient List<T> items;

    ResourceRequest(List<T> items) {
      this.items = items;
    }

    /**
     * Asks the markup for the process time in seconds, the unit stationProcessing declares for its
     * delay.
     */
    double processTimeFor(TimeUnits tu) {
      return markup.processTime(currentRequest.items.get(0), currentRequest.items, SECOND);
    }

    /**
     * When seizing from one pool the sets are a single empty set and the pool comes from
     * resourcePool2; otherwise the markup supplies the sets and resourcePool2 returns null.
     */
    ResourcePool[][] resourceSets2() {
      if (markup.isSeizeFromOnePool()) {
        return new ResourcePool[][] { new ResourcePool[0] };
      } else {
        return markup.resourceSets(currentRequest.items.get(0), currentRequest.items);
      }
    }

    ResourcePool resourcePool2() {
      if (markup.isSeizeFromOnePool()) {
        return markup.resourcePool(currentRequest.items.get(0), currentRequest.items);
      }
      return null;
    }

    int resourceQuantity2() {
      return markup.resourceQuantity(currentRequest.items.get(0), currentRequest.items);
    }

    boolean sendResources2(Agent unit) {
      return markup.sendResources(currentRequest.items.get(0), currentRequest.items, unit);
    }

    INode resourceDestinationNode(Agent unit) {
      return markup.resourceDestinationNode(currentRequest.items.get(0), currentRequest.items, unit);
    }

    Attractor resourceDestinationAttractor(Agent unit) {
      return markup.resourceDestinationAttractor(currentRequest.items.get(0), currentRequest.items, unit);
    }

    double resourceDestinationX(Agent unit) {
      return markup.resourceDestinationX(currentRequest.items.get(0), currentRequest.items, unit);
    }

    double resourceDestinationY(Agent unit) {
      return markup.resourceDestinationY(currentRequest.items.get(0), currentRequest.items, unit);
    }

    double resourceDestinationZ(Agent unit) {
      return markup.resourceDestinationZ(currentRequest.items.get(0), currentRequest.items, unit);
    }

    boolean movingGoHome2(Agent unit) {
      return markup.movingGoHome(currentRequest.items.get(0), currentRequest.items, unit);
    }

    boolean resourceChoiceCondition2(Agent unit, ResourcePool pool) {
      return markup.getResourceChoiceCondition(currentRequest.items.get(0), currentRequest.items, unit, pool);
    }

    /**
     * Batch-level start callback, called from stationProcessing only in capacity-full mode.
     */
    void notifyProcessStarted() {
      markup.onProcessStarted(currentRequest.items.get(0), currentRequest.items);
    }

    /**
     * Batch-level finish callback, called as the token leaves the delay, only in capacity-full
     * mode.
     */
    void notifyProcessFinished() {
      markup.onProcessFinished(currentRequest.items.get(0), currentRequest.items);
    }
  };
}
