/*
 * Runs one conveyor station's work as a small process flow plus a statechart that tracks what the
 * station is doing. A caller hands a StationTask to enqueueTask, which wraps it in a fresh Agent
 * token and pushes it into the enter block. The token passes a capacity-one restricted area,
 * seizes resources only when the markup asks for them, waits in the stationProcessing delay, and
 * releases when it seized. Block callbacks read the single currentTask loaded when the token
 * entered the area, and fire StationEvent messages into the StationProcess statechart. The
 * statechart moves among Idle, WaitingForResources, Processing and Failed, stamping each entry
 * time and adding the elapsed seconds to that state's StatisticsDiscrete on exit.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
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
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.RestrictedAreaEnd;
import com.miremex.libraries.processmodeling.RestrictedAreaStart;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Station process to define conveyor station behavior.
 */
@SuppressWarnings({"unchecked"})
public class ConveyorSimpleStationProcess_xjal extends MHLBlock_xjal {
    // Station description: its name appears in every state-change debug line, and its
    // isUseResources flag routes tokens at both SelectOutput blocks. It must be non-null before
    // configureSeize runs in doCreate, before the statechart enters a simple state, and before a
    // token arrives.
    public ConveyorSimpleStation<Agent> markup;
    // Type given to the stationProcessing delay. configureDelay copies it at creation and
    // set_delayType pushes later changes. When it is TIMEOUT, entering Failed suspends the delay
    // and leaving Failed resumes it.
    public Delay.Type delayType;
    // Shared by all instances and filled by getParameterNames on its first call.
    @MireMexInternalCodegenAPI private static String[] parameterNames;
    // Maps each token Agent created by enqueueTask to its task. loadTask reads the entry when the
    // token enters restrictedAreaStart, and releaseTask removes it when the token reaches
    // restrictedAreaEnd.
    public LinkedHashMap<Agent, StationTask> tasks = new LinkedHashMap<>();
    // Task of the token last admitted by restrictedAreaStart. The delay time and every seize and
    // release callback read it. releaseTask sets it back to null, so it is null between one token
    // leaving the area and the next one entering.
    private StationTask currentTask;
    // Model time in seconds at which each station state was last entered. markStateEntry writes it
    // and accumulateStateTime removes it, so a key is present from a state's entry to its exit.
    private LinkedHashMap<ConveyorSimpleStationState, Double> stateEntryTimes = new LinkedHashMap<>();
    // Set by onDelayExit when the delay ends while Failed is active. On repair, the branch
    // pseudo-state consumes it to restart at Idle instead of restoring the remembered state.
    // doCreate and setupPlainVariables_xjal reset it to false.
    public boolean returnToInitialState;
    // Built once per class; getElementDesciptors returns this shared map.
    @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleStationProcess_xjal.class);
    // Fixed scale of 10.0, returned by getScale for every instance.
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);
    // States of the StationProcess statechart. Idle, Processing, WaitingForResources and history
    // report state as their container, so exiting state unwinds whichever of them is active.
    // Failed, branch and state declare no parent here, which lets transition5 leave the whole
    // composite and transition4 come back through branch.
    public enum StationProcess_state implements IStatechartState<ConveyorSimpleStationProcess_xjal, ConveyorSimpleStationProcess_xjal.StationProcess_state> { 
    	state, 
    	Failed, 
    	Idle {
			@MireMexInternalCodegenAPI public StationProcess_state getParentState() { return state; }
			@Override public Enum getContainerState() { return getParentState(); }
		}, 
    	Processing {
			@MireMexInternalCodegenAPI public StationProcess_state getParentState() { return state; }
			@Override public Enum getContainerState() { return getParentState(); }
		}, 
    	WaitingForResources {
			@MireMexInternalCodegenAPI public StationProcess_state getParentState() { return state; }
			@Override public Enum getContainerState() { return getParentState(); }
		}, 
    	branch, 
    	history {
			@MireMexInternalCodegenAPI public StationProcess_state getParentState() { return state; }
			@Override public Enum getContainerState() { return getParentState(); }
		};
    	/**
    	 * These three caches are computed on first access and stored in the enum constant. Later
    	 * calls from any owner get back the same collection.
    	 */
    	@MireMexInternalCodegenAPI private Collection<StationProcess_state> simpleStatesCache;
    	@MireMexInternalCodegenAPI public Collection<StationProcess_state> getSimpleStatesDeep() { 
    		Collection<StationProcess_state> simpleStates = simpleStatesCache; 
    		if(simpleStates == null) { 
    			simpleStatesCache = simpleStates = calculateAllSimpleStatesDeep();
    		} 
    		return simpleStates; 
    	}
    	
    	@MireMexInternalCodegenAPI private Set<StationProcess_state> fullStateCache;
    	public Set<StationProcess_state> getFullState() { 
    		Set<StationProcess_state> fullState = fullStateCache; 
    		if(fullState == null) { 
    			fullStateCache = fullState = calculateFullState();
    		} 
    		return fullState; 
    	}
    	
    	@MireMexInternalCodegenAPI private Set<StationProcess_state> statesInsideCache;
    	@MireMexInternalCodegenAPI public Set<StationProcess_state> getStatesInside() { 
    		Set<StationProcess_state> statesInside = statesInsideCache; 
    		if(statesInside == null) { 
    			statesInsideCache = statesInside = calculateStatesInside();
    		} 
    		return statesInside; 
    	}

		/**
		 * The enum is shared by all owners, so it resolves the live statechart through the owner
		 * passed in.
		 */
		@Override
		@MireMexInternalCodegenAPI
		public Statechart<ConveyorSimpleStationProcess_xjal.StationProcess_state> getStatechart(ConveyorSimpleStationProcess_xjal owner) {
			return owner.StationProcess;
		}
    }
    
    // Messages fired into StationProcess by block callbacks and by fail and repair. testMessageOf
    // matches each transition to one of them. PROCESSING_STARTED triggers both the exit from Idle
    // and the exit from WaitingForResources.
    private enum StationEvent { PROCESSING_STARTED, PROCESSING_FINISHED, WAITING_FOR_RESOURCES, FAILED, REPAIRED }

    // Statechart driven by enterState, exitState and the six TransitionMessage triggers below.
    public Statechart<ConveyorSimpleStationProcess_xjal.StationProcess_state> StationProcess = new Statechart<ConveyorSimpleStationProcess_xjal.StationProcess_state>(this, (short)3);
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
    public static final StationProcess_state branch = StationProcess_state.branch;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final StationProcess_state history = StationProcess_state.history;
    /** Last active simple state, restored when re-entering through the history state. */
    @MireMexInternalCodegenAPI private StationProcess_state currentState = ConveyorSimpleStationProcess_xjal.Idle; 

    // Per-state durations in seconds. Each sample is one visit's length, added by
    // accumulateStateTime, and build adds one extra idle sample. statisticsFor maps a
    // ConveyorSimpleStationState to one of these four.
    public StatisticsDiscrete idleStatistics = new StatisticsDiscrete();
    public StatisticsDiscrete waitingForResourcesStatistics = new StatisticsDiscrete();
    public StatisticsDiscrete processingStatistics = new StatisticsDiscrete();
    public StatisticsDiscrete failedStatistics = new StatisticsDiscrete();
    // Message transitions: transition5 goes from state to Failed on FAILED, and transition4 from
    // Failed to branch on REPAIRED. transition goes from Idle to Processing and transition3 from
    // WaitingForResources to Processing, both on PROCESSING_STARTED. transition1 goes from
    // Processing to Idle on PROCESSING_FINISHED, and transition2 from Idle to WaitingForResources
    // on WAITING_FOR_RESOURCES. Each is started when its source state is entered and canceled when
    // that state is left.
    public TransitionMessage transition5 = new TransitionMessage(this);
    public TransitionMessage transition4 = new TransitionMessage(this);
    public TransitionMessage transition = new TransitionMessage(this);
    public TransitionMessage transition1 = new TransitionMessage(this);
    public TransitionMessage transition2 = new TransitionMessage(this);
    public TransitionMessage transition3 = new TransitionMessage(this);
    @MireMexInternalCodegenAPI
    protected static final int STATE_CODE_TWO = 2;
	// Drawing level made in createLevels; getLevels returns it after the base class's levels.
	protected Level level;
	private Level[] levels;
    // Owner references refreshed by linkOwners. They are null when the owner is neither a batch
    // nor an async station.
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient ConveyorSystem_xjal conveyorSystem_xjal;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient ConveyorSimpleBatchStation_xjal conveyorSimpleBatchStation_xjal;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient MHLSettings mHLSettings;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient ConveyorSimpleAsyncStation_xjal conveyorSimpleAsyncStation_xjal;

    // A value identical to the current one changes nothing. Otherwise the markup-driven seize
    // settings are reapplied, then onChange is raised, which also notifies the statechart.
    public void set_markup (ConveyorSimpleStation<Agent> markup) {
        if (markup == this.markup) {
            return;
        }
        ConveyorSimpleStation<Agent> previousValue = this.markup;
        this.markup = markup;
        onMarkupReplaced(previousValue); //AL::process block event
        onChange(); //AL::on any parameter change event
    }

    // Re-pushes the current markup's settings into seize without touching the field or raising
    // onChange.
    protected void refreshMarkup () {
        onMarkupReplaced(this.markup); //AL::on parameter refresh event
    }

    // Reads only the current markup and ignores previousValue. When the markup does not use
    // resources, seizeFromOnePool is forced to false and the destination to DEST_NODE, whatever
    // the markup says; configureSeize sets the same values at creation.
    @MireMexInternalCodegenAPI
    protected void onMarkupReplaced (ConveyorSimpleStation<Agent> previousValue) {
        Seize<Agent> seize = this.seize;
        seize.set_seizeFromOnePool(markup.isUseResources() ? markup.isSeizeFromOnePool() : false); //AL::property update event
        seize.set_destinationType(markup.isUseResources() ? (Seize.DestinationType) markup.getResourceDestinationType() : Seize.DestinationType.DEST_NODE); //AL::property update event
        seize.set_customizeResourceChoice(markup.isCustomizeResourceChoice()); //AL::property update event
    }

    // Same pattern as set_markup: an identical value changes nothing; otherwise the delay block is
    // updated and onChange is raised.
    public void set_delayType (Delay.Type delayType) {
        if (delayType == this.delayType) {
            return;
        }
        Delay.Type previousValue = this.delayType;
        this.delayType = delayType;
        applyDelayType(previousValue); //AL::process block event
        onChange(); //AL::on any parameter change event
    }

    // Re-pushes the current delayType into the delay block without raising onChange.
    protected void refreshDelayType () {
        applyDelayType(this.delayType); //AL::on parameter refresh event
    }

    // Copies the current delayType into stationProcessing; previousValue is not consulted.
    @MireMexInternalCodegenAPI
    protected void applyDelayType (Delay.Type previousValue) {
        this.stationProcessing.set_type(this.delayType); //AL::property update event
    }

    /** 
     * This function gets called when the delay starts. 
     */ 
    public void onProcessStarted(StationTask task) {
    }

    /**
     * This function gets called when the delay finishes. 
     */ 
    public void onProcessFinished(StationTask task) {
    }

    /** 
     * This function gets called when conveyor station fails. 
     */ 
    public void onFailed() {
    }

    /** 
     * This function gets called when conveyor station that was under failure is repaired. 
     */ 
    public void onRepaired() {
    }

	// The default markup is null and the default delay type is TIMEOUT. A station built from
	// defaults therefore needs a markup set before it is created and run.
	@SuppressWarnings("unchecked")
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		markup = _markup_DefaultValue_xjal(); //AL:parameter default value
		delayType = _delayType_DefaultValue_xjal(); //AL:parameter default value
	}

    @MireMexInternalCodegenAPI
    public ConveyorSimpleStation<Agent> _markup_DefaultValue_xjal () {
        return null;
    }

    @MireMexInternalCodegenAPI
    public Delay.Type _delayType_DefaultValue_xjal () {
        return Delay.Type.TIMEOUT;
    }

	// With init true, the value goes through the setter and its change callbacks. With init false,
	// it is stored directly and nothing is reconfigured. Names not handled here fall through to
	// the base class.
	@Override
	public boolean setParameter(String name, Object value, boolean init) {
		switch(name) {
		case "markup":
			if (init) set_markup((ConveyorSimpleStation<Agent>)value);
			else markup = (ConveyorSimpleStation<Agent>) value;
			return true;
		case "delayType":
			if (init) set_delayType((Delay.Type)value);
			else delayType = (Delay.Type) value;
			return true;
		default:
			return super.setParameter(name, value, init);
		}
	}
	

	// The unchecked cast is not checked here; if the caller's type does not match markup or
	// Delay.Type, a ClassCastException appears at the caller's assignment.
	@Override
	public <T> T getParameter(String name) {
		switch(name) {
		case "markup":
			return (T)this.markup;
		case "delayType":
			return (T)this.delayType;
		}
		return super.getParameter(name);
	}

	// Appends markup and delayType to the base names once. For example, base names a and b give a,
	// b, markup, delayType, and every later call returns that same array.
	@Override
	public String[] getParameterNames() {
		if(parameterNames == null) { 
			List<String> nameList = new ArrayList<String>(Arrays.asList(super.getParameterNames())); 
			nameList.add("markup");
			nameList.add("delayType");
			parameterNames = nameList.toArray(new String[nameList.size()]); 
		} 
		return parameterNames; 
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


	// Labels the four statistics update events by identity; any other event is named by the base
	// class.
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout eventTimeout) {
		if (eventTimeout == _idleStatistics_autoUpdateEvent_xjal) return "idleStatistics auto update event";
		if (eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal) return "waitingForResourcesStatistics auto update event";
		if (eventTimeout == _processingStatistics_autoUpdateEvent_xjal) return "processingStatistics auto update event";
		if (eventTimeout == _failedStatistics_autoUpdateEvent_xjal) return "failedStatistics auto update event";
		return super.getNameOf(eventTimeout);
	}


	@MireMexInternalCodegenAPI
	public EventTimeout _idleStatistics_autoUpdateEvent_xjal = new EventTimeout(this);
	@MireMexInternalCodegenAPI
	public EventTimeout _waitingForResourcesStatistics_autoUpdateEvent_xjal = new EventTimeout(this);
	@MireMexInternalCodegenAPI
	public EventTimeout _processingStatistics_autoUpdateEvent_xjal = new EventTimeout(this);
	@MireMexInternalCodegenAPI
	public EventTimeout _failedStatistics_autoUpdateEvent_xjal = new EventTimeout(this);
	@MireMexInternalCodegenAPI
	protected  static final int STATE_CODE_ONE=1;
	// The four statistics update events are cyclic. With a first occurrence at 0 s and a 1 s
	// timeout, each fires at 0, 1, 2 and so on seconds and calls update on its own statistics.
	@MireMexInternalCodegenAPI
	@Override
	public EventTimeout.Mode getModeOf(EventTimeout eventTimeout) {
		if (eventTimeout == _idleStatistics_autoUpdateEvent_xjal) return EVENT_TIMEOUT_MODE_CYCLIC;
		if (eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal) return EVENT_TIMEOUT_MODE_CYCLIC;
		if (eventTimeout == _processingStatistics_autoUpdateEvent_xjal) return EVENT_TIMEOUT_MODE_CYCLIC;
		if (eventTimeout == _failedStatistics_autoUpdateEvent_xjal) return EVENT_TIMEOUT_MODE_CYCLIC;
		return super.getModeOf(eventTimeout);
	}


	@Override
	@MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout eventTimeout) {
		if (eventTimeout == _idleStatistics_autoUpdateEvent_xjal) return toModelTime(0, SECOND);
		if (eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal) return toModelTime(0, SECOND);
		if (eventTimeout == _processingStatistics_autoUpdateEvent_xjal) return toModelTime(0, SECOND);
		if (eventTimeout == _failedStatistics_autoUpdateEvent_xjal) return toModelTime(0, SECOND);
		return super.getFirstOccurrenceTime(eventTimeout);
	}


	@Override
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout eventTimeout) {
		if (eventTimeout == _idleStatistics_autoUpdateEvent_xjal) return toModelTime(1, SECOND);
		if (eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal) return toModelTime(1, SECOND);
		if (eventTimeout == _processingStatistics_autoUpdateEvent_xjal) return toModelTime(1, SECOND);
		if (eventTimeout == _failedStatistics_autoUpdateEvent_xjal) return toModelTime(1, SECOND);
		return super.evaluateTimeoutOf(eventTimeout);
	}


	// Sends each tick to update on the matching statistics object and returns, so the base class
	// only handles its own events.
	@MireMexInternalCodegenAPI
	@Override
	public void executeActionOf(EventTimeout eventTimeout) {
		if (eventTimeout == _idleStatistics_autoUpdateEvent_xjal) { idleStatistics.update();return; }
		if (eventTimeout == _waitingForResourcesStatistics_autoUpdateEvent_xjal) { waitingForResourcesStatistics.update();return; }
		if (eventTimeout == _processingStatistics_autoUpdateEvent_xjal) { processingStatistics.update();return; }
		if (eventTimeout == _failedStatistics_autoUpdateEvent_xjal) { failedStatistics.update();return; }
		super.executeActionOf(eventTimeout);
	}



	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Statechart statechart) {
		if (statechart == StationProcess) return "StationProcess";
		return super.getNameOf(statechart);
	}


	// StationProcess has id 0 here; other statecharts are resolved by the base class.
	@Override
	@MireMexInternalCodegenAPI
	public int getIdOf(Statechart statechart) {
		if (statechart == StationProcess) return 0;
		return super.getIdOf(statechart);
	}


	// Initial action of StationProcess: enters state with its entry code, which starts transition5
	// and then enters Idle.
	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(Statechart statechart) {
		if (statechart == StationProcess) { enterState(StationProcess_state.state, true); return; }
		super.executeActionOf(statechart);
	}


	// Entry actions for each state. A simple state logs itself, becomes the active state, writes a
	// debug line with the markup name, stamps its entry time for statistics, and starts the
	// transitions that can leave it. Idle, Processing and WaitingForResources also record
	// themselves in currentState so history can return to them. With executeEntryCode false,
	// entering state only starts transition5 and leaves the choice of child to the caller.
	@MireMexInternalCodegenAPI 
	private void enterState(StationProcess_state state, boolean executeEntryCode) {  
		switch (state) {
		case state: 
			logToDBEnterState(this.StationProcess, StationProcess_state.state); 
			transition5.start();
			if(executeEntryCode) enterState(StationProcess_state.Idle, true); 
			return; 
		case Failed: 
			logToDBEnterState(this.StationProcess, StationProcess_state.Failed);
			this.StationProcess.setActiveState_xjal(StationProcess_state.Failed);
			MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class, "Change state {station=%s, state=%s}", new Object[] { this.markup.getName(), "Failed" });
			markStateEntry(ConveyorSimpleStationState.FAILED);
			// Pauses a running timeout delay so that time spent Failed does not count toward the
			// task's processing. Exiting Failed resumes it. Other delay types are left untouched.
			if (stationProcessing.type == Delay.Type.TIMEOUT && !stationProcessing.isSuspended()) {
			    stationProcessing.suspend();
			}
			onFailed();
			transition4.start();
			return; 
		case Idle: 
			logToDBEnterState(this.StationProcess, StationProcess_state.Idle);
			this.StationProcess.setActiveState_xjal(StationProcess_state.Idle);
			MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class, "Change state {station=%s, state=%s}", new Object[] { this.markup.getName(), "Idle" });
			markStateEntry(ConveyorSimpleStationState.IDLE);
			this.currentState = StationProcess_state.Idle;
			// Both exits from Idle are armed at once. PROCESSING_STARTED goes straight to
			// Processing when the token skips seize. WAITING_FOR_RESOURCES goes to
			// WaitingForResources when the token enters seize first.
			transition.start();
			transition2.start();
			return; 
		case Processing: 
			logToDBEnterState(this.StationProcess, StationProcess_state.Processing);
			this.StationProcess.setActiveState_xjal(StationProcess_state.Processing);
			MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class, "Change state {station=%s, state=%s}", new Object[] { this.markup.getName(), "Processing" });
			markStateEntry(ConveyorSimpleStationState.PROCESSING);
			this.currentState = StationProcess_state.Processing;
			transition1.start();
			return; 
		case WaitingForResources: 
			logToDBEnterState(this.StationProcess, StationProcess_state.WaitingForResources);
			this.StationProcess.setActiveState_xjal(StationProcess_state.WaitingForResources);
			MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class, "Change state {station=%s, state=%s}", new Object[] { this.markup.getName(), "WaitingForResources" });
			markStateEntry(ConveyorSimpleStationState.WAITING_FOR_RESOURCES);
			this.currentState = StationProcess_state.WaitingForResources;
			transition3.start();
			return; 
		case history:
			logToDBEnterState(this.StationProcess, StationProcess_state.history); 
			// Re-enters the simple state recorded in currentState, which only ever holds Idle,
			// Processing or WaitingForResources. For example, a failure during WaitingForResources
			// returns there on repair, and the state gets a fresh entry stamp.
			enterState(currentState, true); 
			return;
		case branch:
			logToDBEnterState(this.StationProcess, StationProcess_state.branch); 
			// Reached only through transition4 after a repair. If the delay finished during the
			// failure, the flag is cleared and state is entered normally, landing in Idle.
			// Otherwise state is entered without its default child, and history restores the
			// remembered child.
			if (returnToInitialState) {
				returnToInitialState = false;
				enterState(StationProcess_state.state, true);
				return;
			} else {
				// Entering state without entry code still restarts transition5, so a new failure
				// is caught. It skips the default Idle entry, which would otherwise come before
				// the history target.
				enterState(StationProcess_state.state, false); 
				enterState(StationProcess_state.history, true);
				return;
			}
		}
	}

	// Exit actions. cause is the transition being taken, and appliesToCurrentState is true when
	// this state is that transition's source. In that case the triggering transition is not
	// canceled here, while every other armed transition of the state is. Leaving a simple station
	// state adds its visit length to statistics.
	@MireMexInternalCodegenAPI
	private void exitState(StationProcess_state state, Transition cause, boolean appliesToCurrentState) {
		switch(state) {
		case state: 
			logToDBExitState(this.StationProcess, StationProcess_state.state); 
			logToDB(this.StationProcess, cause, StationProcess_state.state);
			// Leaving the composite first unwinds its active child, so the child's time is closed
			// before Failed stamps its own entry.
			if(appliesToCurrentState) exitStatesUntil(state);
			if(!appliesToCurrentState || cause != this.transition5) this.transition5.cancel(); 
			return; 
		case Failed: 
			logToDBExitState(this.StationProcess, StationProcess_state.Failed);
			logToDB(this.StationProcess, cause, StationProcess_state.Failed);
			if(!appliesToCurrentState || cause != this.transition4) this.transition4.cancel(); 
			// Closes the Failed interval. For example, failing at 40 s and being repaired at 55 s
			// adds 15 to failedStatistics.
			accumulateStateTime(ConveyorSimpleStationState.FAILED);
			if (stationProcessing.type == Delay.Type.TIMEOUT && stationProcessing.isSuspended()) {
			    stationProcessing.resume();
			}
			// Runs after the delay is resumed and before branch picks the next state.
			onRepaired();
			return; 
		case Idle: 
			logToDBExitState(this.StationProcess, StationProcess_state.Idle);
			logToDB(this.StationProcess, cause, StationProcess_state.Idle);
			if(!appliesToCurrentState || cause != this.transition) this.transition.cancel(); 
			if(!appliesToCurrentState || cause != this.transition2) this.transition2.cancel(); 
			accumulateStateTime(ConveyorSimpleStationState.IDLE);
			return; 
		case Processing: 
			logToDBExitState(this.StationProcess, StationProcess_state.Processing);
			logToDB(this.StationProcess, cause, StationProcess_state.Processing);
			if(!appliesToCurrentState || cause != this.transition1) this.transition1.cancel(); 
			accumulateStateTime(ConveyorSimpleStationState.PROCESSING);
			return; 
		case WaitingForResources: 
			logToDBExitState(this.StationProcess, StationProcess_state.WaitingForResources);
			logToDB(this.StationProcess, cause, StationProcess_state.WaitingForResources);
			if(!appliesToCurrentState || cause != this.transition3) this.transition3.cancel(); 
			accumulateStateTime(ConveyorSimpleStationState.WAITING_FOR_RESOURCES);
			return; 
		}
	}

	// Walks from the active simple state up through getContainerState, exiting each level with a
	// null cause so all of its transitions are canceled. It stops at the target without exiting
	// it: from Processing it exits Processing and stops at state.
	@MireMexInternalCodegenAPI
	private void exitStatesUntil(StationProcess_state state) {
		StationProcess_state cursor = (StationProcess_state) this.StationProcess.getActiveSimpleState();
		while (cursor != state) {
			exitState(cursor, null, false);
			cursor = (StationProcess_state) cursor.getContainerState();
		}
	}
	// Names the six transitions by identity; others go to the base class.
	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(TransitionMessage message) {
		if (message == transition5) return "transition5";
		if (message == transition4) return "transition4";
		if (message == transition) return "transition";
		if (message == transition1) return "transition1";
		if (message == transition2) return "transition2";
		if (message == transition3) return "transition3";
		return super.getNameOf(message);
	}


	// All six transitions belong to StationProcess.
	@MireMexInternalCodegenAPI
    @Override
	public Statechart getStatechartOf(TransitionMessage message) {
		if (message == transition5) return StationProcess;
		if (message == transition4) return StationProcess;
		if (message == transition) return StationProcess;
		if (message == transition1) return StationProcess;
		if (message == transition2) return StationProcess;
		if (message == transition3) return StationProcess;
		return super.getStatechartOf(message);
	}


	// A fired transition is carried out as exit of its source followed by entry of its target.
	// That order closes the source's statistics before the target stamps its entry. transition4
	// targets branch, which chooses between Idle and history.
	@MireMexInternalCodegenAPI 
	@Override
	public void executeActionOf(TransitionMessage message, Object msg) {
		if (message == transition5) {
			exitState(StationProcess_state.state, message, true); 
			enterState(StationProcess_state.Failed, true); 
			return; 
		} 
		if (message == transition4) {
			exitState(StationProcess_state.Failed, message, true); 
			enterState(StationProcess_state.branch, true); 
			return; 
		} 
		if (message == transition) {
			exitState(StationProcess_state.Idle, message, true); 
			enterState(StationProcess_state.Processing, true); 
			return; 
		} 
		if (message == transition1) {
			exitState(StationProcess_state.Processing, message, true); 
			enterState(StationProcess_state.Idle, true); 
			return; 
		} 
		if (message == transition2) {
			exitState(StationProcess_state.Idle, message, true); 
			enterState(StationProcess_state.WaitingForResources, true); 
			return; 
		} 
		if (message == transition3) {
			exitState(StationProcess_state.WaitingForResources, message, true); 
			enterState(StationProcess_state.Processing, true); 
			return; 
		} 
		super.executeActionOf(message, msg);
	}


	// A message matches only if it is a StationEvent equal to the transition's trigger; any other
	// message object never matches these six. transition and transition3 both accept
	// PROCESSING_STARTED, but their source states are siblings, so at most one of them is armed.
	@MireMexInternalCodegenAPI 
	@Override
	public boolean testMessageOf(TransitionMessage message, Object msg) {
		if (message == transition5) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.FAILED); 
		}
		if (message == transition4) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.REPAIRED); 
		}
		if (message == transition) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.PROCESSING_STARTED); 
		}
		if (message == transition1) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.PROCESSING_FINISHED); 
		}
		if (message == transition2) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.WAITING_FOR_RESOURCES); 
		}
		if (message == transition3) { 
			if(!(msg instanceof StationEvent)) return false; 
			return ((StationEvent)msg).equals(StationEvent.PROCESSING_STARTED); 
		}
		return super.testMessageOf(message, msg);
	}


	// Embedded flow blocks: created in createBaseStructure, configured and wired in doCreate,
	// started in doStart and finished in doFinish.
	public Sink<Agent> sink;
	public Delay<Agent> stationProcessing;
	public Seize<Agent> seize;
	public Release<Agent> release;
	public SelectOutput<Agent> selectOutput;
	public SelectOutput<Agent> selectOutput4;
	public RestrictedAreaStart<Agent> restrictedAreaStart;
	public RestrictedAreaEnd<Agent> restrictedAreaEnd;
	public Enter<Agent> enter;

	// Names embedded blocks by identity; anything else is named by the base class.
	@Override
	public String getNameOf(Agent child) {
		if (child == sink) return "sink";
		if (child == stationProcessing) return "stationProcessing";
		if (child == seize) return "seize";
		if (child == release) return "release";
		if (child == selectOutput) return "selectOutput";
		if (child == selectOutput4) return "selectOutput4";
		if (child == restrictedAreaStart) return "restrictedAreaStart";
		if (child == restrictedAreaEnd) return "restrictedAreaEnd";
		if (child == enter) return "enter";
		return super.getNameOf(child);
	}


	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent child) {
		return super.getAnimationSettingsOf(child);
	}


	@Override
	public String getNameOf(AgentList<?> child) {
		return super.getNameOf(child);
	}


	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> child) {
		return super.getAnimationSettingsOf(child);
	}


	// Sink whose database logging is off for every logging type.
	protected Sink<Agent> createSink () {
		return new Sink<Agent>(this.getEngine(), this, null) {	
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}		
		};
	}
	
	private void configureSink (Sink<Agent> sink, TableInput table) {
	}
	
	// Each movable block here gets the same speed of 10 MPS.
	@MireMexInternalCodegenAPI
	private void setSinkSpeed (Sink<Agent> sink, TableInput table) {
		sink.setSpeed(10, MPS); 
	}
	
	// Delay whose duration comes from the current task. Its entry and exit raise
	// PROCESSING_STARTED and PROCESSING_FINISHED through onDelayEnter and onDelayExit.
	protected Delay<Agent> createStationProcessing () {
		return new Delay<Agent>(this.getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public double delayTime(Agent entity) {
				return computeDelayTime(this, entity);
			}
			
			// Declares the delayTime result to be in seconds, matching computeDelayTime, which
			// asks the task for SECOND.
			@MireMexInternalCodegenAPI
			@Override
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			@Override
			public void onEnter(Agent entity, double enterTime) {
				onDelayEnter(this, entity, enterTime);
			}

			@Override
			public void onAtExit(Agent entity) {
				onDelayExit(this, entity);
			}
		};
	}
	// Copies delayType and forces maximumCapacity to true; every other setting takes the block's
	// own default.
	private void configureDelay(Delay<Agent> delay, TableInput table) {
		delay.type = delayType; //AL:delay set type
		delay.capacity = delay._capacity_DefaultValue_xjal(); //AL:delay set capacity
		delay.maximumCapacity = true; //hidden property value propagation
		delay.entityLocation = delay._entityLocation_DefaultValue_xjal(); //AL:delay set entity moving
		delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal(); //AL:delay set output interface
		delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal(); //AL:delay set entity location on exit
		delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal(); //AL:delay set collect delay statistics
	}
	@MireMexInternalCodegenAPI
	private void setDelaySpeed (Delay<Agent> delay, TableInput table) {
		delay.setSpeed(10, MPS); 
	}
	
	// Seize whose resource questions are all forwarded to currentTask through the helpers below.
	// It fires WAITING_FOR_RESOURCES when a token enters and logs each seized unit.
	protected Seize<Agent> createSeize () {
		return new Seize<Agent>(this.getEngine(), this, null) {

			@Override
			public ResourcePool[][] resourceSets(Agent taskAgent) {
				return seizeResourceSets(this, taskAgent);
			}

			@Override
			public ResourcePool resourcePool(Agent taskAgent) {
				return seizeResourcePool(this, taskAgent);
			}

			@Override
			public int resourceQuantity(Agent taskAgent) {
				return seizeResourceQuantity(this, taskAgent);
			}

			@Override
			public boolean sendResources(Agent taskAgent, Agent unit) {
				return canSendResources(this, taskAgent, unit);
			}

			@Override
			public INode destinationNode(Agent taskAgent, Agent unit) {
				return seizeDestinationNode(this, taskAgent, unit);
			}

			@Override
			public Attractor destinationAttractor(Agent taskAgent, Agent unit) {
				return seizeDestinationAttractor(this, taskAgent, unit);
			}

			@Override
			public double destinationX(Agent taskAgent, Agent unit) {
				return seizeDestinationX(this, taskAgent, unit);
			}

			@Override
			public double destinationY(Agent taskAgent, Agent unit) {
				return seizeDestinationY(this, taskAgent, unit);
			}

			@Override
			public double destinationZ(Agent taskAgent, Agent unit) {
				return seizeDestinationZ(this, taskAgent, unit);
			}

			@Override
			public boolean resourceChoiceCondition(Agent traceAgent, Agent taskAgent, ResourcePool pool) {
				return isResourceChoiceAllowed(this, traceAgent, taskAgent, pool);
			}

            @Override
            public void onEnter(Agent entity) {
                onSeizeEnter(this, entity);
            }

            @Override
            public void onSeizeUnit(Agent traceAgent, Agent unit) {
                logSeizedUnit(this, traceAgent, unit);
            }
        };
	}
	// Uses the same resource-off fallbacks as onMarkupReplaced: seizeFromOnePool is false and the
	// destination is DEST_NODE unless the markup uses resources. customizeResourceChoice follows
	// the markup, and everything else takes the block's defaults.
	private void configureSeize(Seize<Agent> seize, TableInput table) {
		seize.seizeFromOnePool = markup.isUseResources() ? markup.isSeizeFromOnePool() : false; //AL:seize set resources - seize from one pool
		seize.seizePolicy = seize._seizePolicy_DefaultValue_xjal(); //AL:seize set resources - seize policy
		seize.capacity = seize._capacity_DefaultValue_xjal(); //AL:seize set capacity
		seize.maximumCapacity = seize._maximumCapacity_DefaultValue_xjal(); //AL:seize set maximum capacity
		seize.destinationType = markup.isUseResources() ? (Seize.DestinationType) markup.getResourceDestinationType() : Seize.DestinationType.DEST_NODE; //AL:seize set destination - destination type
		seize.entityLocationQueue = seize._entityLocationQueue_DefaultValue_xjal(); //AL:seize set entity location
		seize.terminatedTaskProcessing = seize._terminatedTaskProcessing_DefaultValue_xjal(); //AL:seize set terminated task processing
		seize.suspendResumeEntities = seize._suspendResumeEntities_DefaultValue_xjal(); //AL:seize set suspend/resume entities
		seize.customizeResourceChoice = markup.isCustomizeResourceChoice(); //AL:seize set resources - customize resource choice
		seize.taskStartBlocksAreConnected = seize._taskStartBlocksAreConnected_DefaultValue_xjal(); //AL:seize set trigger agent
		seize.taskStartBlocks = seize._taskStartBlocks_DefaultValue_xjal(); //AL:seize set trigger agent
		seize.enableTimeout = seize._enableTimeout_DefaultValue_xjal(); //AL:seize set timeout
		seize.enablePreemption = seize._enablePreemption_DefaultValue_xjal(); //AL:seize set preemption
		seize.canceledUnitsBehavior = seize._canceledUnitsBehavior_DefaultValue_xjal(); //AL:seize set canceled units behavior
		seize.pushProtocol = seize._pushProtocol_DefaultValue_xjal(); //AL:seize set output interface
		seize.restoreEntityLocationOnExit = seize._restoreEntityLocationOnExit_DefaultValue_xjal(); //AL:seize set entity location relese
		seize.forceStatisticsCollection = seize._forceStatisticsCollection_DefaultValue_xjal(); //AL:seize set collect delay statistics
	}
	@MireMexInternalCodegenAPI
	private void setSeizeSpeed (Seize<Agent> seize, TableInput table) {
		seize.setSpeed(10, MPS); 
	}
	
	// Release whose go-home decision comes from currentTask, whose wrap-up policy is fixed, and
	// whose entry writes a debug line.
	protected Release<Agent> createRelease () {
		return new Release<Agent>(this.getEngine(), this, null) {
			
			@Override
			public boolean movingGoHome(Agent entity, Agent taskAgent) {
				return isMovingGoHome(this, entity, taskAgent);
			}
			
			@Override
			public WrapUpPolicy wrapUpTaskPolicyType(Agent entity, Agent taskAgent) {
				return releaseWrapUpPolicy(this, entity, taskAgent);
			}
			
            @Override
            public void onEnter(Agent entity) {
                logReleased(this, entity);
            }
        };
	}
	// Release mode and linked seize blocks keep the block's defaults.
	private void configureRelease(Release<Agent> release, TableInput table) {
		release.releaseMode = release._releaseMode_DefaultValue_xjal(); //AL:release units release mode
		release.seizeBlocks = release._seizeBlocks_DefaultValue_xjal(); //AL:release units build links
	}
	@MireMexInternalCodegenAPI
	private void setReleaseSpeed (Release<Agent> release, TableInput table) {
		release.setSpeed(10, MPS); 
	}
	
	// Routes on markup.isUseResources: true leads to seize, false goes straight to the delay.
	protected SelectOutput<Agent> createSelectOutput () {
		return new SelectOutput<Agent>(this.getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public boolean condition(Agent agent) {
				return conditionUsesResources(this, agent);
			}
		};
	}
	// The condition is a plain boolean test, not a probability.
	private void configureSelectOutput(SelectOutput<Agent> selectOutput, TableInput table) {
		selectOutput.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setSelectOutputSpeed (SelectOutput<Agent> selectOutput, TableInput table) {
		selectOutput.setSpeed(10, MPS); 
	}
	
	// Tests the same markup flag as selectOutput: true leads through release, false goes straight
	// to restrictedAreaEnd.
	protected SelectOutput<Agent> createSelectOutput4 () {
		return new SelectOutput<Agent>(this.getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public boolean condition(Agent agent) {
				return condition4UsesResources(this, agent);
			}
		};
	}
	private void configureSelectOutput4(SelectOutput<Agent> selectOutput4, TableInput table) {
		selectOutput4.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setSelectOutput4Speed (SelectOutput<Agent> selectOutput4, TableInput table) {
		selectOutput4.setSpeed(10, MPS); 
	}
	
	// Loads the entering token's task into currentTask before the token reaches selectOutput, so
	// every later callback sees that task.
	protected RestrictedAreaStart<Agent> createRestrictedAreaStart () {
		return new RestrictedAreaStart<Agent>(this.getEngine(), this, null) {
			@Override
			public void onEnter(Agent agent) {
				loadTask(this, agent);
			}
		};
	}
	// Capacity 1 for the area; the single currentTask field stands for whichever token is between
	// start and end.
	private void configureRestrictedAreaStart(RestrictedAreaStart<Agent> start, TableInput table) {
		start.capacity = 1; //AL:restricted area start set capacity
	}
	@MireMexInternalCodegenAPI
	private void setRestrictedAreaStartSpeed (RestrictedAreaStart<Agent> start, TableInput table) {
	}
	
	// Pairs with this process's restrictedAreaStart. On entry it drops the finished token's task
	// and clears currentTask.
	protected RestrictedAreaEnd<Agent> createRestrictedAreaEnd () {
		return new RestrictedAreaEnd<Agent>(this.getEngine(), this, null) {
			@Override
			public RestrictedAreaStart restrictedAreaStart() {
				return findRestrictedAreaStart(this);
			}
			
			@Override
			public void onEnter(Agent agent) {
				releaseTask(this, agent);
			}
		};
	}
	private void configureRestrictedAreaEnd(RestrictedAreaEnd<Agent> end, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setRestrictedAreaEndSpeed (RestrictedAreaEnd<Agent> end, TableInput table) {
	}
	
	// Entry point into which enqueueTask pushes tokens.
	protected Enter<Agent> createEnter () {
		return new Enter<Agent>(this.getEngine(), this, null);
	}

	// pushProtocol is forced to false; the location and population settings take defaults.
	private void configureEnter(Enter<Agent> enter, TableInput table) {
		enter.locationType = enter._locationType_DefaultValue_xjal(); //AL:enter set location - location type
		enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal(); //AL:enter set location - on network
		enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal(); //AL:enter set custom population
		enter.pushProtocol = false; //hidden property value propagation
	}
	@MireMexInternalCodegenAPI
	private void setEnterSpeed (Enter<Agent> enter, TableInput table) {
	}
	
    // Ignores the entity and uses currentTask, which was loaded for this token when it entered the
    // area. A null currentTask here throws NullPointerException.
    private double computeDelayTime(Delay<Agent> delay, Agent entity) {
		return currentTask.delayTime(SECOND);
    }

	// Fires PROCESSING_STARTED, which moves Idle or WaitingForResources to Processing, then calls
	// the onProcessStarted hook with the current task.
	private void onDelayEnter(Delay<Agent> delay, Agent agent, double startTime) {
		StationProcess.fireEvent(StationEvent.PROCESSING_STARTED);
        onProcessStarted(currentTask); //AL::process block - on process start event
	}
	
	// A delay that completes while the station is Failed sets the flag, so that after repair
	// branch resumes at Idle rather than returning to Processing through history.
	// PROCESSING_FINISHED moves Processing to Idle; in Failed, no transition accepts it.
	private void onDelayExit(Delay<Agent> delay, Agent agent) {
		if (StationProcess.getActiveSimpleState() == StationProcess_state.Failed) {
			returnToInitialState = true;
		}
		StationProcess.fireEvent(StationEvent.PROCESSING_FINISHED);
        onProcessFinished(currentTask); //AL::process block - on process complete event
	}
	
	// These seize callbacks all delegate to currentTask and ignore the seize and agent arguments.
	// They rely on loadTask having run for the token now in seize.
	private ResourcePool[][] seizeResourceSets(Seize<Agent> seize, Agent taskAgent) {
		return currentTask.resourceSets();
	}
	
	private ResourcePool seizeResourcePool(Seize<Agent> seize, Agent taskAgent) {
		return currentTask.resourcePool();
	}
	
	private int seizeResourceQuantity(Seize<Agent> seize, Agent taskAgent) {
		return currentTask.resourceQuantity();
	}
	
	private boolean canSendResources(Seize<Agent> seize, Agent taskAgent, Agent resource) {
		return currentTask.sendResources(resource);
	}
	
	private INode seizeDestinationNode(Seize<Agent> seize, Agent agent, Agent resource) {
		return currentTask.destinationNode(resource);
	}
	
	private Attractor seizeDestinationAttractor(Seize<Agent> seize, Agent agent, Agent resource) {
		return currentTask.destinationAttractor(resource);
	}
	
	private double seizeDestinationX(Seize<Agent> seize, Agent agent, Agent resource) {
		return currentTask.destinationX(resource);
	}
	
	private double seizeDestinationY(Seize<Agent> seize, Agent agent, Agent resource) {
		return currentTask.destinationY(resource);
	}
	
	private double seizeDestinationZ(Seize<Agent> seize, Agent agent, Agent resource) {
		return currentTask.destinationZ(resource);
	}

	// Passes the seize's taskAgent, which this method calls resource, together with the pool to
	// currentTask; traceAgent is not used.
	private boolean isResourceChoiceAllowed(Seize<Agent> seize, Agent traceAgent, Agent resource, ResourcePool pool) {
		return currentTask.resourceChoiceCondition(resource, pool);
	}

	// Fires WAITING_FOR_RESOURCES as the token enters seize, so the time until the delay starts
	// counts as waiting.
	private void onSeizeEnter(Seize<Agent> seize, Agent entity) {
		StationProcess.fireEvent(StationEvent.WAITING_FOR_RESOURCES);
	}
	private void logSeizedUnit(Seize<Agent> seize, Agent traceAgent, Agent resource) {
		MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class,
				"Resource siezed {station=%s}", new Object[] { markup.getName() });
	}

	// Forwards the taskAgent argument to currentTask to decide whether the released unit goes
	// home.
	private boolean isMovingGoHome(Release<Agent> release, Agent entity, Agent taskAgent) {
		return currentTask.movingGoHome(taskAgent);
	}

	// Always WRAP_UP_IF_NO_TASKS, whatever the task.
	private WrapUpPolicy releaseWrapUpPolicy(Release<Agent> release, Agent entity, Agent taskAgent) {
		return Release.WRAP_UP_IF_NO_TASKS;
	}
	private void logReleased(Release<Agent> release, Agent entity) {
		MHLLogger.debug(ConveyorSimpleStationProcess_xjal.class,
				"Resource released {station=%s}", new Object[] { markup.getName() });
	}

    private boolean conditionUsesResources(SelectOutput<Agent> selectOutput, Agent agent) {
        return markup.isUseResources();
    }

    private boolean condition4UsesResources(SelectOutput<Agent> selectOutput, Agent agent) {
        return markup.isUseResources();
    }

    // A token with no entry in tasks leaves currentTask null.
    private void loadTask(RestrictedAreaStart<Agent> start, Agent agent) {
        currentTask = tasks.get(agent);
    }
    
    // The end block always pairs with this process's own restrictedAreaStart.
    private RestrictedAreaStart findRestrictedAreaStart(RestrictedAreaEnd<Agent> end) {
		return restrictedAreaStart;
    }
    
    // Removing the entry keeps tasks from holding finished work. After this, currentTask stays
    // null until the next token enters the area.
    private void releaseTask(RestrictedAreaEnd<Agent> end, Agent agent) {
    	tasks.remove(agent);
    	currentTask = null;
    }

	// Maps a station state to its statistics; any other enum value throws the error built by
	// markup.
	StatisticsDiscrete statisticsFor(ConveyorSimpleStationState state) {
		switch (state) {
		case IDLE:
			return idleStatistics;
		case WAITING_FOR_RESOURCES:
			return waitingForResourcesStatistics;
		case PROCESSING:
			return processingStatistics;
		case FAILED:
			return failedStatistics;
		default:
			throw markup
					.error("Itrernal error: Unsupported state type - " + state);
		}
	}

	// True while Failed is the active state.
	boolean isFailed() {
        return StationProcess.isStateActive(StationProcess_state.Failed);
	}

	// Fires FAILED only when not already failed, so repeated calls are no-ops. From any state
	// inside state, FAILED takes transition5.
	void fail() {
        if (!StationProcess.isStateActive(StationProcess_state.Failed)) {
            StationProcess.fireEvent(StationEvent.FAILED);
        }
	}

	// Fires REPAIRED only while Failed is active, so repairing a working station does nothing.
	void repair() {
        if (StationProcess.isStateActive(StationProcess_state.Failed)) {
            StationProcess.fireEvent(StationEvent.REPAIRED);
        }
    }

	boolean isProcessing() {
        return StationProcess.isStateActive(StationProcess_state.Processing);
	}

	// Maps the active simple state to the public state type. Any other active state throws
	// IllegalStateException, and a null active state makes the switch throw NullPointerException.
	ConveyorSimpleStationState getStateType() {
        switch ((ConveyorSimpleStationProcess_xjal.StationProcess_state) StationProcess
				.getActiveSimpleState()) {
		case Failed:
			return ConveyorSimpleStationState.FAILED;
		case Processing:
			return ConveyorSimpleStationState.PROCESSING;
		case Idle:
			return ConveyorSimpleStationState.IDLE;
		case WaitingForResources:
			return ConveyorSimpleStationState.WAITING_FOR_RESOURCES;
		default:
			throw new IllegalStateException();
		}
	}
	
	// Clears all four statistics but leaves stateEntryTimes alone, so the visit in progress is
	// still added in full when it ends.
	public void resetStats() {
		idleStatistics.reset();		
		waitingForResourcesStatistics.reset();
		processingStatistics.reset();
		failedStatistics.reset();
	}

	// Sums are kept in seconds and converted on read; for example, 120 summed seconds become 2
	// when toUnits is minutes.
	public double totalStateTime(ConveyorSimpleStationState state, TimeUnits toUnits) {
		return SECOND.convertTo(statisticsFor(state).sum(), toUnits);
	}

	// Mean visit length in the requested units; for example, Processing visits of 2 s and 4 s give
	// a mean of 3 s.
	public double meanStateTime(ConveyorSimpleStationState state, TimeUnits toUnits) {
		return SECOND.convertTo(statisticsFor(state).mean(), toUnits);
	}

	// Overwrites any earlier stamp for the same state.
	void markStateEntry(ConveyorSimpleStationState state) {
		stateEntryTimes.put(state, time(SECOND));
	}

	// For example, a state entered at 12.0 s and exited at 15.5 s adds 3.5. The entry must have
	// been stamped first, because unboxing the null returned for a missing key throws
	// NullPointerException.
	void accumulateStateTime(ConveyorSimpleStationState state) {
		StatisticsDiscrete statistics = statisticsFor(state);
		double startTime = stateEntryTimes.remove(state);
		statistics.add(time(SECOND) - startTime);
	}
	// Creates a fresh Agent as this task's token and registers the pair before handing the token
	// to enter, so loadTask can find the task when the token reaches the restricted area.
	void enqueueTask(StationTask task) { 
		
		Agent resource = new Agent(); 
		tasks.put(resource, task);
		enter.take(resource);
	}
	
    // Adds the time elapsed since the markup's statistics start time as one idle sample. For
    // example, a start of 10 s with build at 30 s adds 20; a zero or negative duration adds
    // nothing.
    @Override
    void build() {
    	super.build();
		double duration = time(SECOND) - markup.getStatisticsStartTime();		
        if (duration > 0) {
			idleStatistics.add(duration);
		}
    }
    
    // Ends the delay for every token currently in stationProcessing.
    void stopDelays() {
    	stationProcessing.stopDelayForAll();
    }
    
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agentElement) {
		return super.isEmbeddedAgentPresentationVisible(agentElement);
	}

	@MireMexInternalCodegenAPI
	private void initLevels() {
		level.addAll(new LevelElement[0]);
	}

	@Override
	public Level[] getLevels() {
		return levels;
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
	
	// Creates this process's own level, appends it after the base class levels for getLevels, then
	// initializes presentation.
	private void createLevels() {
		
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { level });
		
		initPresentation();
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

    // This constructor builds and links all embedded blocks at once. The no-argument and parameter
    // constructors build nothing; instantiateBaseStructure_xjal also calls createBaseStructure.
    public ConveyorSimpleStationProcess_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorSimpleStationProcess_xjal> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		createBaseStructure();
	}

	// Refreshes the cached owner references whenever the owner changes.
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		linkOwners();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		createBaseStructure();
	}

    // Creates the nine blocks through overridable factory methods, then levels, then owner links.
    // Configuration and wiring happen later, in doCreate.
    @MireMexInternalCodegenAPI
	private void createBaseStructure () {
		this.sink = createSink(); 
		this.stationProcessing = createStationProcessing(); 
		this.seize = createSeize(); 
		this.release = createRelease(); 
		this.selectOutput = createSelectOutput(); 
		this.selectOutput4 = createSelectOutput4(); 
		this.restrictedAreaStart = createRestrictedAreaStart(); 
		this.restrictedAreaEnd = createRestrictedAreaEnd(); 
		this.enter = createEnter(); 
		this.createLevels();
		this.linkOwners();
	}
    
	// Caches the owner lookups into the transient fields; each may be null.
	@MireMexInternalCodegenAPI
	private void linkOwners() {
		this.conveyorSystem_xjal = get_ConveyorSystem_xjal();
		this.conveyorSimpleBatchStation_xjal = get_ConveyorSimpleBatchStation_xjal();
		this.mHLSettings = get_MHLSettings();
		this.conveyorSimpleAsyncStation_xjal = get_ConveyorSimpleAsyncStation_xjal();
	}

    public ConveyorSimpleStationProcess_xjal() {
    }

    // Assigns both parameters directly, so onMarkupReplaced and applyDelayType do not run.
    // configureSeize and configureDelay in doCreate read these fields instead.
    public ConveyorSimpleStationProcess_xjal(ConveyorSimpleStation<Agent> markup, Delay.Type delayType) {
        markParametersAreSet();
        this.markup = markup; // Parameter: Station markup
        this.delayType = delayType; // Parameter: Delay type
    }

    @MireMexInternalCodegenAPI
    private void resetVariables () {
    }

    // Each block is configured, given its speed and created before any ports are connected.
    // configureSeize reads markup, so markup must be set by this point.
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate () {
        super.doCreate();
        resetVariables();
        resetReturnFlag();
        this.initModelElements();
        this.initLevels();
        this.level.initialize();
        this.presentation.initialize_xjal(false, false, new Object[] {level});
        this.resetVariables();
        this.icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleStationProcess_xjal.icon", "modelElementDescriptors"), false, true, new Object[] {
        });
        this.icon.setIconOffsets(0, 0);
        this.configureSink(this.sink, null);
        this.setSinkSpeed(this.sink, null);
        this.sink.createAsEmbedded();
        this.configureDelay(this.stationProcessing, (TableInput)null);
        this.setDelaySpeed(this.stationProcessing, (TableInput)null);
        this.stationProcessing.createAsEmbedded();
        this.configureSeize(this.seize, (TableInput)null);
        this.setSeizeSpeed(this.seize, (TableInput)null);
        this.seize.createAsEmbedded();
        this.configureRelease(this.release, (TableInput)null);
        this.setReleaseSpeed(this.release, null);
        this.release.createAsEmbedded();
        this.configureSelectOutput(this.selectOutput, (TableInput)null);
        this.setSelectOutputSpeed(this.selectOutput, (TableInput)null);
        this.selectOutput.createAsEmbedded();
        this.configureSelectOutput4(this.selectOutput4, null);
        this.setSelectOutput4Speed(this.selectOutput4, null);
        this.selectOutput4.createAsEmbedded();
        this.configureRestrictedAreaStart(this.restrictedAreaStart, (TableInput)null);
        this.setRestrictedAreaStartSpeed(this.restrictedAreaStart, null);
        this.restrictedAreaStart.createAsEmbedded();
        this.configureRestrictedAreaEnd(this.restrictedAreaEnd, (TableInput)null);
        this.setRestrictedAreaEndSpeed(this.restrictedAreaEnd, null);
        this.restrictedAreaEnd.createAsEmbedded();
        this.configureEnter(this.enter, null);
        this.setEnterSpeed(this.enter, null);
        this.enter.createAsEmbedded();
        // Flow wiring: seize feeds the delay; selectOutput sends true to seize and false to the
        // delay; the delay feeds selectOutput4, which sends true to release and false to
        // restrictedAreaEnd. enter feeds restrictedAreaStart, which feeds selectOutput, and
        // restrictedAreaEnd takes release's output and feeds sink.
        this.seize.out.connect((Port)this.stationProcessing.in);
        this.selectOutput.outT.connect((Port)this.seize.in);
        this.selectOutput.outF.connect((Port)this.stationProcessing.in);
        this.stationProcessing.out.connect((Port)this.selectOutput4.in);
        this.selectOutput4.outT.connect((Port)this.release.in);
        this.selectOutput4.outF.connect((Port)this.restrictedAreaEnd.in);
        this.enter.out.connect((Port)this.restrictedAreaStart.in);
        this.restrictedAreaStart.out.connect((Port)this.selectOutput.in);
        this.sink.in.connect((Port)this.restrictedAreaEnd.out);
        this.restrictedAreaEnd.in.connect((Port)this.release.out);
        this.setupInitialConditions_xjal(ConveyorSimpleStationProcess_xjal.class);
        finishInit();
    }

    // Starts the four statistics ticks, then the statechart, then the embedded blocks, so the
    // statechart is running before any block starts.
    @Override
    @MireMexInternalCodegenAPI
    public void doStart () {
        super.doStart();
        this._idleStatistics_autoUpdateEvent_xjal.start();
        this._waitingForResourcesStatistics_autoUpdateEvent_xjal.start();
        this._processingStatistics_autoUpdateEvent_xjal.start();
        this._failedStatistics_autoUpdateEvent_xjal.start();
        this.StationProcess.start();
        this.sink.startAsEmbedded();
        this.stationProcessing.startAsEmbedded();
        this.seize.startAsEmbedded();
        this.release.startAsEmbedded();
        this.selectOutput.startAsEmbedded();
        this.selectOutput4.startAsEmbedded();
        this.restrictedAreaStart.startAsEmbedded();
        this.restrictedAreaEnd.startAsEmbedded();
        this.enter.startAsEmbedded();
    }

    // Also clears returnToInitialState, as doCreate does.
    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal () {
        super.setupPlainVariables_xjal();
        resetReturnFlag();
    }

    @MireMexInternalCodegenAPI
    private void resetReturnFlag() {
		returnToInitialState = false;	
    }

    // Returns the owner only when it is a batch station, otherwise null.
    public ConveyorSimpleBatchStation_xjal get_ConveyorSimpleBatchStation_xjal () {
        Agent owner = getOwner();
        if (owner instanceof ConveyorSimpleBatchStation_xjal) {
            return (ConveyorSimpleBatchStation_xjal) owner;
        }
        return null;
    }

    // Returns the owner only when it is an async station, otherwise null.
    public ConveyorSimpleAsyncStation_xjal get_ConveyorSimpleAsyncStation_xjal () {
        Agent owner = getOwner();
        if (owner instanceof ConveyorSimpleAsyncStation_xjal) {
            return (ConveyorSimpleAsyncStation_xjal) owner;
        }
        return null;
    }

    // Tries the batch-station owner first, then the async-station owner, and returns the first
    // non-null system. Returns null when neither supplies one.
    public ConveyorSystem_xjal get_ConveyorSystem_xjal () {
        ConveyorSimpleBatchStation_xjal batchStation = get_ConveyorSimpleBatchStation_xjal();
        if (batchStation != null) {
            ConveyorSystem_xjal system = batchStation.get_ConveyorSystem_xjal();
            if (system != null) {
                return system;
            }
        }
        ConveyorSimpleAsyncStation_xjal asyncStation = get_ConveyorSimpleAsyncStation_xjal();
        if (asyncStation != null) {
            ConveyorSystem_xjal system = asyncStation.get_ConveyorSystem_xjal();
            if (system != null) {
                return system;
            }
        }
        return null;
    }

    // Same lookup order as get_ConveyorSystem_xjal: the batch owner's settings first, then the
    // async owner's, otherwise null.
    public MHLSettings get_MHLSettings () {
        ConveyorSimpleBatchStation_xjal batchStation = get_ConveyorSimpleBatchStation_xjal();
        if (batchStation != null) {
            MHLSettings settings = batchStation.get_MHLSettings();
            if (settings != null) {
                return settings;
            }
        }
        ConveyorSimpleAsyncStation_xjal asyncStation = get_ConveyorSimpleAsyncStation_xjal();
        if (asyncStation != null) {
            MHLSettings settings = asyncStation.get_MHLSettings();
            if (settings != null) {
                return settings;
            }
        }
        return null;
    }

	// Appends all nine blocks, in creation order, to the base list, or to a new list when the base
	// returns null.
	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> result = super.getEmbeddedObjects();
		if(result == null) {
			result = new LinkedList<Object>();
		}
		result.add(this.sink);
		result.add(this.stationProcessing);
		result.add(this.seize);
		result.add(this.release);
		result.add(this.selectOutput);
		result.add(this.selectOutput4);
		result.add(this.restrictedAreaStart);
		result.add(this.restrictedAreaEnd);
		result.add(this.enter);
		return result;
	}

	@Override
	public AgentList<? extends ConveyorSimpleStationProcess_xjal> getPopulation() {
		return (AgentList<? extends ConveyorSimpleStationProcess_xjal>) super.getPopulation();
	}
	
	@SuppressWarnings("cast")
	@Override
	public List<? extends ConveyorSimpleStationProcess_xjal> agentsInRange(double radius) {
		return (List<? extends ConveyorSimpleStationProcess_xjal>) (List<?>) super.agentsInRange(radius);
	}

	// The four statistics ticks are never logged to the database.
	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(EventOriginator eventOriginator) {
		if (eventOriginator == _idleStatistics_autoUpdateEvent_xjal) return false;
		if (eventOriginator == _waitingForResourcesStatistics_autoUpdateEvent_xjal) return false;
		if (eventOriginator == _processingStatistics_autoUpdateEvent_xjal) return false;
		if (eventOriginator == _failedStatistics_autoUpdateEvent_xjal) return false;
		return super.isLoggingToDB(eventOriginator);
	}

	// Passes a parameter change on to the statechart after the base class handles it.
	@Override
	public void onChange() {
		super.onChange(); //AL::on any parameters change event (from the base class)
		this.StationProcess.onChange();
	}

	// Tears down the update events and the statechart before the blocks. It then stops the
	// statistics updaters and logs the final statistics before the base cleanup.
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		this._idleStatistics_autoUpdateEvent_xjal.onDestroy();
		this._waitingForResourcesStatistics_autoUpdateEvent_xjal.onDestroy();
		this._processingStatistics_autoUpdateEvent_xjal.onDestroy();
		this._failedStatistics_autoUpdateEvent_xjal.onDestroy();
		this.StationProcess.onDestroy();
		this.sink.onDestroy();
		this.stationProcessing.onDestroy();
		this.seize.onDestroy();
		this.release.onDestroy();
		this.selectOutput.onDestroy();
		this.selectOutput4.onDestroy();
		this.restrictedAreaStart.onDestroy();
		this.restrictedAreaEnd.onDestroy();
		this.enter.onDestroy();
		this.idleStatistics.destroyUpdater_xjal();
		this.waitingForResourcesStatistics.destroyUpdater_xjal();
		this.processingStatistics.destroyUpdater_xjal();
		this.failedStatistics.destroyUpdater_xjal();
		logToDB(this.idleStatistics, "idleStatistics");
		logToDB(this.waitingForResourcesStatistics, "waitingForResourcesStatistics");
		logToDB(this.processingStatistics, "processingStatistics");
		logToDB(this.failedStatistics, "failedStatistics");
		super.onDestroy(); //AL::destroy callback method for the base class
	}
	
	// Finishes each embedded block after the base class.
	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		this.sink.doFinish();
		this.stationProcessing.doFinish();
		this.seize.doFinish();
		this.release.doFinish();
		this.selectOutput.doFinish();
		this.selectOutput4.doFinish();
		this.restrictedAreaStart.doFinish();
		this.restrictedAreaEnd.doFinish();
		this.enter.doFinish();
	}

    // Everything the station asks of a unit of work: a delay length in the requested units
    // (computeDelayTime asks for seconds); resource sets, pool and quantity for seize; the send
    // decision and destinations for seized units; the resource choice condition; and whether
    // released units go home.
    interface StationTask extends Serializable{
    	double delayTime(TimeUnits toUnits);
    	ResourcePool[][] resourceSets();
    	ResourcePool resourcePool();
    	int resourceQuantity();
    	boolean sendResources(Agent resource);
    	INode destinationNode(Agent resource);
    	Attractor destinationAttractor(Agent resource);
    	double destinationX(Agent resource);
    	double destinationY(Agent resource);
    	double destinationZ(Agent resource);
    	boolean movingGoHome(Agent resource);
    	boolean resourceChoiceCondition(Agent resource, ResourcePool pool);
    }
}
