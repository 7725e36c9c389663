/*
 * Manages agents that leave feeding conveyors through transitions onto a main conveyor, letting
 * each one merge only when its predicted slot on the main conveyor is clear. An owning flowchart
 * hands an agent in through addAgent, which records its AgentInfo; the embedded enter block then
 * calls registerAgentForMerge, and selectOutput sends cleared agents straight on while the rest
 * wait in a manual delay until a MergeEvent or onMotionUpdate re-check releases them. Released
 * agents are transferred to the transition start, moved to its end, transferred onto the main
 * conveyor and handed back to their flowchart on exit. computeMergeDelay is the shared decision
 * point: it predicts the needed gap and tests it against main-conveyor items, already-cleared
 * activeItems and higher-ranked waiting items from other feeders. build must run before agents
 * arrive, because transitionInfos, keyed by each feeding conveyor's controller, is filled there
 * and every per-agent record looks it up.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Merge conveyor controller
 */
public class ConveyorMergeController_xjal<T extends Agent> extends MHLBlock_xjal {

	/**
	 * Merge conveyor.
	 */
	public ConveyorPath<T> conveyor;
	/**
	 * Static cache shared by all instances; getParameterNames fills it on first call.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	/**
	 * Controller of the main conveyor, looked up in build; its item list and maximum-speed profile
	 * are the reference for every gap check and delay estimate.
	 */
	private ConveyorPathController_xjal conveyorController;

	private final boolean checkConflicts = true;
	
	/**
	 * AgentInfos keeps process information of every agent processed by the mergeController
	 */
	private LinkedHashMap<Agent, AgentInfo> agentInfos = new LinkedHashMap<>();
	/**
	 * Transition parameters by the controller of the conveyor that feeds the transition
	 */
	private LinkedHashMap<ConveyorPathController_xjal, TransitionInfo> transitionInfos = new LinkedHashMap<>();
	/**
	 * Queue with queue records which are deny to pass merge as on this moment
	 */
	@MireMexCustomSerialization
	private transient LinkedList<QueueInfo> queueInfos = new LinkedList<>();
	/**
	 * List of agents which can pass this node at this moment
	 */
	private LinkedList<Agent> activeItems = new LinkedList<>();

	/**
	 * A map of all element descriptors defined in this agent type.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorMergeController_xjal.class);

	@MireMexInternalCodegenAPI
	protected static final int DEFAULT_STATE = 0;

	/**
	 * Delay block which return agent into merge
	 */
	public Delay<Agent> delay;
	/**
	 * Moves agent to transitionPath and returns it in the end
	 */
	public ConveyorMoveTo_xjal<Agent> conveyorMoveTo;
	/**
	 * Moves agent from transitionPath to main conveyor where agent enters to state CONVEYOR
	 */
	public ConveyorTransfer_xjal<Agent> toMain;
	/**
	 * Exit from flowchart in which agent was enters
	 */
	public Exit<Agent> exit;
	/**
	 * Move agent from main conveyor association to transitionPath
	 */
	public ConveyorTransfer_xjal<Agent> toTransitionPath;

	@MireMexInternalCodegenAPI
	protected static final int PORT_COUNT = 2;
	/**
	 * Own drawing level, created in createLevels and initialized in doCreate.
	 */
	protected Level mainLevel;
	/**
	 * Parent levels followed by mainLevel, built once in createLevels.
	 */
	private Level[] levels;

	@MireMexInternalCodegenAPI
	public ConveyorPath<T> _conveyor_DefaultValue_xjal() {
		return null;
	}
	/**
	 * Returns early when the same reference is passed, so onConveyorChanged and onChange only run
	 * on a real change; the previous value is passed to the hook.
	 */
	public void set_conveyor(ConveyorPath<T> new_conveyor) {
		if (new_conveyor == this.conveyor)
			return;
		ConveyorPath<T> oldValue = this.conveyor;
		this.conveyor = new_conveyor;
		onConveyorChanged(oldValue);
		onChange();
	}
	/**
	 * Passes the current value as the "old" one, so the change hook runs again without the field
	 * changing.
	 */
	protected void reapplyConveyor() {
		onConveyorChanged(conveyor);
	}
	
	@MireMexInternalCodegenAPI
	protected void onConveyorChanged(ConveyorPath<T> old_conveyor) {}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.conveyor = _conveyor_DefaultValue_xjal();
	}

	/**
	 * With invokeOnChange false the field is assigned directly and no change hooks run; unknown
	 * names fall through to the superclass.
	 */
	@Override
	public boolean setParameter(String name, Object value, boolean invokeOnChange) {
		switch(name) {
			case "conveyor":
				if (invokeOnChange) {
					set_conveyor((ConveyorPath<T>)value);
				} else {
					this.conveyor = (ConveyorPath<T>)value;
				}
				return true;
			default:
				return super.setParameter(name, value, invokeOnChange);
		}
	}

	@Override
	public <T> T getParameter(String name) {
		switch(name) {
			case "conveyor": return (T) this.conveyor;
			default: return super.getParameter(name);
		}
	}

	/**
	 * Built lazily as the superclass names plus "conveyor"; after the first call the cached array
	 * is returned unchanged.
	 */
	@Override
	public String[] getParameterNames() {
		String[] res = parameterNames;
		if (res == null) {
			List<String> nameList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
	  		nameList.add("conveyor");
			res = nameList.toArray(new String[nameList.size()]);
	    	parameterNames = res;
		}
		return res;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/**
	 * Compares by reference against each embedded block; anything else is resolved by the
	 * superclass.
	 */
	public String getNameOf(Agent agent) {
		if (agent == enter) return "enter";
		if (agent == delay) return "delay";
		if (agent == selectOutput) return "selectOutput";
		if (agent == conveyorMoveTo) return "conveyorMoveTo";
		if (agent == toMain) return "toMain";
		if (agent == exit) return "exit";
		if (agent == toTransitionPath) return "toTransitionPath";
		return super.getNameOf(agent);
	}

    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

	public String getNameOf(AgentList<?> agentList) {
		return super.getNameOf(agentList);
	}

    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
        return super.getAnimationSettingsOf(agentList);
    }

	@MireMexInternalCodegenAPI
	private static final AgentAnimationSettings enterAnimationSettings = new AgentAnimationSettings(1000L, 1000000000L);
	/**
	 * Input block enter
	 */
    public Enter<Agent> enter;
	
    /**
     * The enter block logs, then registers the agent for merging; the registration result is what
     * selectOutput reads right after, so it must happen in onEnter.
     */
    protected Enter<Agent> createEnter() {
    	return new Enter<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			public void onEnter(Agent agent) {
				ConveyorMergeController_xjal.this.logEnter(this, agent);
				ConveyorMergeController_xjal.this.registerAgent(this, agent);
			}
			
    	};
    }

	private void configureEnter(Enter<Agent> block,TableInput table) {
    	//set default values of parameters
		block.locationType = block._locationType_DefaultValue_xjal();
		block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
		block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
		// Push protocol is switched off for the entry block.
		block.pushProtocol = false;
    }
		
	@MireMexInternalCodegenAPI
	private static final AgentAnimationSettings delayAnimationSettings = new AgentAnimationSettings(1000L, 1000000000L);
	
    /**
     * Waiting area for agents that could not merge at registration; it only logs, and release is
     * driven by updateQueueItem calling stopDelay.
     */
    protected Delay<Agent> createDelay() {
    	return new Delay<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			public void onEnter(Agent agent, double time) {
				ConveyorMergeController_xjal.this.logDelayEnter(this, agent, time);
			}		
			
			public void onExit(Agent agent) {
				ConveyorMergeController_xjal.this.logDelayExit(this, agent);
			}    		
    	};
    }
    
	/**
	 * MANUAL type means agents stay in the delay until stopDelay is called for them, so the merge
	 * logic alone decides when a waiting agent moves on.
	 */
	private void configureDelay(Delay<Agent> block,TableInput table) {
		//set default values of parameters
		block.type = Delay.MANUAL;
		block.capacity = block._capacity_DefaultValue_xjal();
		block.maximumCapacity = true;
		block.entityLocation = block._entityLocation_DefaultValue_xjal();
		block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
		block.restoreEntityLocationOnExit = false;
		block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private static final AgentAnimationSettings selectAnimationSettings = new AgentAnimationSettings(1000L, 1000000000L);
	
    /**
     * Depending on the designated condition, selectOutput sends agents along one of the two output ports.
     */
    public SelectOutput<Agent> selectOutput;
	
    /**
     * The condition is the agent's registered flag: true leads directly to toTransitionPath, false
     * leads into the delay.
     */
    protected SelectOutput<Agent> createSelectOutput() {
    	return new SelectOutput<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			@Override
			public boolean condition(Agent agent) {
				// Reads the AgentInfo created in addAgent; an agent that did not come through
				// addAgent has no record here.
				return ConveyorMergeController_xjal.this.checkSelectCondition(this, agent);
			}
			public void onEnter(Agent agent) {
				ConveyorMergeController_xjal.this.logSelectEnter(this, agent);
			}		
			
			public void onExitTrue(Agent agent) {
				ConveyorMergeController_xjal.this.logSelectExitTrue(this, agent);
			}    		
			
			public void onExitFalse(Agent agent) {
				ConveyorMergeController_xjal.this.logSelectExitFalse(this, agent);
			}    		
    	};
    }
    
	private void configureSelectOutput(SelectOutput<Agent> block,TableInput table) {
		//set default values of parameters
		block.conditionIsProbabilistic = false;
	}

    /**
     * Moves the agent along the transition; its target is the transition end stored in the agent's
     * AgentInfo.
     */
    protected ConveyorMoveTo_xjal<Agent> createConveyorMoveTo() {
    	return new ConveyorMoveTo_xjal<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			
			@Override
			public ILocation location(Agent agent) {
				return ConveyorMergeController_xjal.this.moveToLocation(this, agent);
			}
			
			@Override
			public void onEnter(Agent agent) {
				ConveyorMergeController_xjal.this.logMoveToEnter(this, agent);
			}
			
			@Override
			public void onTargetReach(Agent agent, ILocation targetLocation) {
				ConveyorMergeController_xjal.this.logMoveToExit(this, agent, targetLocation);
			}
    	};
    }
    
	private void configureConveyorMoveTo(ConveyorMoveTo_xjal<Agent> block,TableInput table) {
	}

    /**
     * Places the agent on the main conveyor at the spur's item enter offset, and on exit drops it
     * from activeItems.
     */
    protected ConveyorTransfer_xjal<Agent> createToMain() {
    	return new ConveyorTransfer_xjal<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			
			@Override
			public ILocation location(Agent agent) {
				return ConveyorMergeController_xjal.this.toMainLocation(this, agent);
			}
			
			@Override
			public void onExit(Agent agent) {
				ConveyorMergeController_xjal.this.onToMainExit(this, agent);
			}
    	};
    }
    
	private void configureToMain(ConveyorTransfer_xjal<Agent> block,TableInput table) {
	}

    /**
     * Hands the agent back to the flowchart it came from and forgets its record.
     */
    protected Exit<Agent> createExit() {
    	return new Exit<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			
			public void onExit(Agent agent) {
				ConveyorMergeController_xjal.this.handleExit(this, agent);
			}
    	};
    }
    
	private void configureExit(Exit<Agent> block,TableInput table) {
	}

    /**
     * Moves the agent onto the transition at offset 0, taken from its AgentInfo.
     */
    protected ConveyorTransfer_xjal<Agent> createToTransitionPath() {
    	return new ConveyorTransfer_xjal<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType value) {
				return false;
			}
			
			@Override
			public ILocation location(Agent agent) {
				return ConveyorMergeController_xjal.this.toTransitionLocation(this, agent);
			}
			
			@Override
			public void onEnter(Agent agent) {
				ConveyorMergeController_xjal.this.logToTransEnter(this, agent);
			}
			
			@Override
			public void onExit(Agent agent) {
				ConveyorMergeController_xjal.this.logToTransExit(this, agent);
			}
    	};
    }
    
	private void configureToTransitionPath(ConveyorTransfer_xjal<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initEnter(Enter<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initDelay(Delay<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initSelectOutput(SelectOutput<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initConveyorMoveTo(ConveyorMoveTo_xjal<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initToMain(ConveyorTransfer_xjal<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initExit(Exit<Agent> block,TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void initToTransitionPath(ConveyorTransfer_xjal<Agent> block,TableInput table) {
	}

	//enter
	private void logEnter(Enter<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "entered agent: " + agent );
	}

	/**
	 * Stores the first merge decision on the agent's record; true means the agent was added to
	 * activeItems, false means a queue record and retry event were created.
	 */
	private void registerAgent(Enter<Agent> enter, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "call registerAgent() agent: " + agent);
		AgentInfo agentInfo = agentInfos.get(agent);
			
		agentInfo.registered = registerAgentForMerge(agent);
	}

	//delay
	private void logDelayEnter(Delay<Agent> block, Agent agent, double time) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "delay entered agent: " + agent );	
	}

	private void logDelayExit(Delay<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "delay exit agent: " + agent );
	}
	
	//selectOutput	
	private boolean checkSelectCondition(SelectOutput<Agent> block, Agent agent) {
		// Reached from selectOutput right after enter's onEnter has set the flag.
		return agentInfos.get(agent).registered;
	}	

	private void logSelectEnter(SelectOutput<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "select output enter agent: " + agent );		
	}

	private void logSelectExitTrue(SelectOutput<Agent> block, Agent agent) {		
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "select output exit true: " + agent );
	}

	private void logSelectExitFalse(SelectOutput<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "select output exit false: " + agent );
	}

	//conveyorMoveTo
	private ILocation moveToLocation(final ConveyorMoveTo_xjal<Agent> block, Agent agent){
		return getTransitionEnd(agent);
	}

	private void logMoveToEnter(ConveyorMoveTo_xjal<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "trans move to enter agent: " + agent);
	}

	private void logMoveToExit(ConveyorMoveTo_xjal<Agent> block, Agent agent, ILocation targetLocation) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "trans move to exit agent: " + agent);		
	}	

	//toMain
	private ILocation toMainLocation(final ConveyorTransfer_xjal<Agent> block, Agent agent){
		return getConveyorLocation(agent);
	}
	
	/**
	 * Once the agent is on the main conveyor it no longer counts as a pending merge, so its
	 * predicted gap stops blocking others in buildActiveCollection.
	 */
	private void onToMainExit(ConveyorTransfer_xjal<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "toMain exit agent: " + agent);	
		activeItems.remove(agent);
	}
	
	//exit
	private void handleExit(Exit<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "exit agent: " + agent);
		// Removing the record here keeps agentInfos limited to agents still inside this
		// controller.
		AgentInfo agentInfo = agentInfos.remove(agent);
		if (null == agentInfo) {
			error("Internal error : MergeController invalid infos");
		}
		// Returns control to the owning flowchart, which continues the agent's route.
		agentInfo.flowchart.acceptAgent(agent);
	}

	//toTransitionPath
	private ILocation toTransitionLocation(final ConveyorTransfer_xjal<Agent> block, Agent agent) {
		return getTransitionStart(agent);
	}

	private void logToTransEnter(ConveyorTransfer_xjal<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "to trans enter agent: " + agent);
	}

	private void logToTransExit(ConveyorTransfer_xjal<Agent> block, Agent agent) {
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "to trans exit agent: " + agent);		
	}

	/**
	 * Resolves the main conveyor controller and builds one TransitionInfo per usable spur, keyed
	 * by the controller of the conveyor feeding that spur's transition.
	 */
	@Override
	void build() {
		super.build();
		conveyorController = getSettings().getPathController(conveyor);
		if (null == conveyorController) 
			error("Internal error on merge controller initialization");
		
		// Only spurs whose paired port has at least one incoming conveyor are registered; the rest
		// cannot feed this merge.
		for (Iterator<ConveyorSpur> it = ((List<ConveyorSpur>) (List) conveyor.getSpurs()).iterator(); it.hasNext();){
			ConveyorSpur spur = it.next();
			ConveyorPortImpl spurPort = (ConveyorPortImpl) spur.getPairedPort();
			
			if (null == spurPort || spurPort.getIncomingPaths().isEmpty()){ //skip spurs whose port has no incoming conveyors
				continue;
			}
			
			TransitionInfo transInfo;
			
			// The spur offset must lie between 0 and the main conveyor length in meters; the
			// message reports the upper bound converted to pixels.
			if (spur.getOffset(METER) > conveyor.length(METER) || spur.getOffset(METER) < 0) {
				error(MaterialHandlingMessages.ErrorMessage.PARAMETER_SHOULD_BE_IN_RANGE.getFormattedText("offset",
																					  "0",
																					  conveyor.getSpace().toPixels(conveyor.length(METER), METER)));
			}
			ConveyorPathController_xjal transConveyorController = getSettings().getPathController(spur.getTransition()); // get conveyorController of transition			
			if (transConveyorController == null) {
				error("Internal error on merge controller initialization");
			}						
			// Only the first incoming path of the spur's port becomes the key, so a second
			// conveyor feeding the same port gets no entry.
			ConveyorPath<?> transConv = (ConveyorPath<?>) spurPort.getIncomingPaths().get(0); //conveyor feeding the transition
			ConveyorPathController_xjal controller  = getSettings().getPathController(transConv);
			if (controller == null){
				error("Internal error on merge controller initialization");  
			}
			transInfo = new TransitionInfo(transConveyorController, spur);
			// Later lookups by an item's current path controller depend on this key, so items must
			// ride on one of these feeding conveyors when they are registered.
			transitionInfos.put(controller, transInfo);
		}		
	}
			
	/**
	 * Registers the agent coming from the flowchart and takes it into the merge process.
	 *
	 * @param agent agent to add
	 */
	void addAgent(InternalFlowchart_xjal flowchart, T agent){
		// The record must exist before take, because enter's onEnter reads it at once to store the
		// registration result.
		agentInfos.put(agent, new AgentInfo(flowchart, agent));
		enter.take(agent);
	}
	
	/**
	 * Returns the agent's end of transition location.
	 *
	 * @param agent agent whose location is asked
	 * @return location
	 */
	ILocation getTransitionEnd(Agent agent){
		return agentInfos.get(agent).transitionEnd;
	}
	
	/**
	 * Returns the agent's start of transition location.
	 *
	 * @param agent agent whose location is asked
	 * @return location
	 */
	ILocation getTransitionStart(Agent agent){
		return agentInfos.get(agent).transitionStart;
	}
	
	/**
	 * Every merging agent is expected to carry the material-item extension that holds its conveyor
	 * item.
	 */
	private ConveyorItem toConveyorItem(Agent agent){
		return MaterialItemExtension.ext(agent).getConveyorItem();
	}
	
	/**
	 * Returns the flowchart, connected by the agent.
	 *
	 * @param agent agent whose flowchart is asked.
	 * @return flowchart.
	 */
	@MireMexInternalAPI
	@Override public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
		 AgentInfo info = agentInfos.get(agent);
		 // Agents tracked here report their flowchart's representative block; unknown agents
		 // report this controller.
		 return info == null ? this : info.flowchart.getFlowchartBlockRepresentative(agent);
	}
	@MireMexInternalAPI
	public FlowchartBlock getFlowchartBlockRepresentative() {
		return this;
	}

	/**
	 * Removes an agent from the population
	 * @param agent agent to be removed.
	 * @return removed agent.
	 */
	Agent removeAgent(Agent agent){
		// Returns null for agents not tracked here; otherwise the agent is taken out of whichever
		// block holds it.
		AgentInfo info = agentInfos.get(agent);

		if ( info == null)
			return null;

		// Checks enter, then delay, then conveyorMoveTo and stops at the first that returns the
		// agent; if none does, a RuntimeException is thrown.
		if (null == enter.remove(agent) && null == delay.remove(agent) && null == conveyorMoveTo.remove(agent)) {
			throw new RuntimeException();
		}
		removeAgentInfo(agent);
		return agent;
	}
		
	/**
	 * Drops the agent's record and, unless it was an active item, cancels and removes its queue
	 * record found by conveyor-item identity.
	 */
	private void removeAgentInfo(Agent agent) {
		agentInfos.remove(agent);
		
		// An agent is either active or queued, so a successful removal from activeItems means
		// there is no queue record to clear.
		if (!activeItems.remove(agent)) {
			ConveyorItem ci = toConveyorItem(agent);
			for (Iterator<QueueInfo> it = queueInfos.iterator(); it.hasNext();) {
				final QueueInfo nextPriorityInfo = it.next();
				if (nextPriorityInfo.item == ci) {
					nextPriorityInfo.event.cancel();
					it.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Re-evaluates the queued item; if it has no conflicts any more, releases it from the delay and adds it to the active items.
	 * @param item item which is queued
	 * @param qInfo item queueInfo
	 * @return true if the item was released
	 */
	boolean updateQueueItem(ConveyorItem item, QueueInfo qInfo){
		// Cancels any pending retry before recomputing, so at most one MergeEvent is live per
		// record.
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "update of " + item.getAgent());
		if (null != qInfo.event) {
			if (qInfo.event.isScheduled()) {
				MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\treset tryMergeEvent " + item.getAgent());
				qInfo.event.cancel();
			}
			qInfo.event = null;
		}
		Double delay = computeMergeDelay(item, qInfo);
	
		// Null means no conflict: the agent is released from the manual delay and becomes active.
		// The caller removes the queue record on true.
		if (null == delay) {
			this.delay.stopDelay(item.getAgent());
			activeItems.add(item.getAgent());
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "there is no conflicts -> add to active items " + item.getAgent() + " -> remove from queue: " + queueInfos); 
			return true;
		}

		// Retries are capped at 5 seconds so changing traffic is picked up; for example a
		// predicted wait of 7.3 schedules a retry after 5, a wait of 2.1 after 2.1.
		Double deltaTime = Math.min(5, delay);
		qInfo.setEvent(new MergeEvent(deltaTime, item, qInfo));
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "there is conflict -> event after " + deltaTime); 
		return false;
	}

	/**
	 * Registers the agent item in the  controller queue, and predicts the delay to merge after.
	 * @param agent agent item
	 * @return true if managed to merge
	 */
	boolean registerAgentForMerge(Agent agent){
		// First decision for a new agent, made while it is still in the enter block and before any
		// queue record exists, hence the null queue info.
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "registration of " + agent);
		ConveyorItem item = toConveyorItem(agent);
		
		Double needDelay = computeMergeDelay(item, null);
		if (null == needDelay) {
			activeItems.add(agent);
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "there is no conflicts -> add to active items" + agent);
			return true;
		}
		// The first retry is capped at 10 seconds; a predicted wait of 14 schedules it after 10.
		// The new record joins the end of queueInfos.
		needDelay= Math.min(10, needDelay);
		QueueInfo qinfo = new QueueInfo(item);
		qinfo.setEvent(new MergeEvent(needDelay, item, qinfo));
		queueInfos.add(qinfo);		
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "there is conflict -> event after " + needDelay + " -> add to queue");
		return false;
	}

	/**
	 * Collects the predicted merge gaps of all cleared agents into one occupancy, recomputed at
	 * the current time on each call.
	 */
	private ConveyorOccupancy buildActiveCollection(){
		ConveyorOccupancy activeCollection = new ConveyorOccupancy();

		for (Agent a: activeItems){			
			// Uses the feeding controller stored in AgentInfo, since an active agent may already
			// be on the transition and no longer on its feeding conveyor.
			final Gap gap = predictMergeGap(toConveyorItem(a), time(SECOND), transitionInfos.get(agentInfos.get(a).pathController));
			activeCollection.occupy(gap.start, gap.length);
		}
		return activeCollection;
	}
	
	/**
	 * Returns null when the item may merge now, otherwise an estimated wait in seconds; qinfo is
	 * the item's queue record, or null on first registration.
	 */
	Double computeMergeDelay(final ConveyorItem item, QueueInfo qinfo){
		final ConveyorMergeController_xjal.TransitionInfo transInfo = transitionInfos.get(item.getPathController());
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "process of " + item.getAgent());		
		
		// The item's own transition is found by its current path controller, so the item must
		// still be on its feeding conveyor here.
		Gap needMerge = predictMergeGap(item, time(SECOND), transInfo);
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "needed merge " + needMerge);		
				
		// First check: the needed gap must be clear of items already on the main conveyor.
		if (!conveyorController.items.isFree(needMerge.start, needMerge.length)){ // checking main conv
			final ConveyorItem frontItem = (ConveyorItem)conveyorController.items.findAboveFromTail(needMerge.start - needMerge.length);
			// Wait distance runs from the gap's front back to the rear of the blocking item; for
			// example gap start 7.5 and rear offset 6.0 give 1.5 m, turned into time at
			// main-conveyor speed with a small margin.
			final double distance = needMerge.start - frontItem.getRearOffset();
			final Double conflictDelay = conveyorController.getMaxSpeedProfile().timeToDistance(time(SECOND), distance+0.0001);
			
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "main conveyor not free inside gap");			
			return conflictDelay;
		}
		
		// Second check: the gap must not overlap the predicted gaps of agents already cleared to
		// merge.
		ConveyorOccupancy activeCollection = buildActiveCollection();		
		
		if (!activeCollection.isEmpty()) {
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "created not empty active items collection " + activeCollection);
		}
		
		// A free distance above the 0.0001 tolerance means overlap; the wait is the time the main
		// conveyor needs to move that far.
		double pDistance = activeCollection.freeDistance(needMerge.start, needMerge.length);
		if (pDistance > 0.0001) {
			final Double conflictDelay = conveyorController.getMaxSpeedProfile().timeToDistance(time(SECOND), pDistance);
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "active merging items confict inside gap");
			return conflictDelay;
		}
		// Items on a maximum-priority path skip the queue analysis and merge as soon as the first
		// two checks pass.
		if (item.getPath().isMaximumPriority()) { //maximal priority on path -> push protocol and without queue analyse
			return null;
		}
				
		//copy of the queue
		LinkedList<QueueInfo> localQueue = new LinkedList<>(queueInfos);
		// Adds items from other feeders that are about to stop at their conveyor end without a
		// queue record, so they are ranked too.
		Iterator<Map.Entry<ConveyorPathController_xjal, TransitionInfo>> iterator = transitionInfos.entrySet().iterator();
	
		//-----------building queue of interrupting items before main----------------------
		while (iterator.hasNext()) {
			final Map.Entry<ConveyorPathController_xjal, TransitionInfo> entry = iterator.next();
			final ConveyorPathController_xjal key = entry.getKey();
			final PathItemList conveyorItems = entry.getValue().pathController.items;
			// The item's own feeder and empty feeders are skipped.
			if (key == item.getPathController() || key.items.isEmpty()) { //continue on origin conveyor in the main queue
				continue;
			}
			
			double safeGap;
			
			final Iterator it = key.items.iterator();
			if (!it.hasNext()) {
				continue;
			}
			// Gap of the first item's path, reused for the second item when the first is skipped.
			ConveyorItem ci = (ConveyorItem) it.next();
			safeGap = ci.getPath().getGap(METER);
			// Items with a predecessor are treated as already merged; when both of the first two
			// have one, the feeder is skipped.
			if (ci.hasPrevious()) { //skip the first item that have already merged
				if (it.hasNext()) {
					ci = (ConveyorItem) it.next();
					if (ci.hasPrevious()) { //second item has already merged too, it can't be in queue
						continue;
					}					
				} else {
					continue; //if we have only one item in conveyor and it have already merged
				}
			}
			// Length of the item at the tail of that feeder's transition overrides the candidate's
			// own length when the transition is not empty.
			double itemLength  = ci.getLength();
			if (null != conveyorItems.getTail()) {
				itemLength = ((ConveyorItem) conveyorItems.getTail()).getLength();
			}

			// An item counts as about to stop when its front is within one item length plus gap of
			// its path end; for example length 20, item 1, gap 0.5 gives threshold 18.5001, so
			// front 18.7 qualifies.
			if (ci.getFrontOffset() > (ci.getPath().length(METER) - (itemLength + safeGap) + 0.0001)){ //if item in danger to stop without queueing
				if (isQueued(queueInfos, ci)) { //already in the queue
					continue;
				}
				// Synthetic records get an enter time one second ahead, so the waiting item wins
				// enter-time ties against them when their offsets are close.
				localQueue.add(new QueueInfo(ci, time(SECOND) + 1));
			}
		} // building queue all done
		
		if (!localQueue.isEmpty()) {
			// A queue holding only this item means nothing can rank ahead of it.
			if (localQueue.size() == 1 && localQueue.getFirst().item == item) { //on this moment queue consists with only our item (compression by mother)
				return null;
			}
			// The sorted local queue puts higher-ranked records first; the sort works on the copy,
			// so queueInfos keeps its order.
			final QueueComparator comparator = new QueueComparator();
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "analyse queue: " + localQueue);
			localQueue.sort(comparator);
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "queue sorted: " + localQueue);
			// Predicted gaps of higher-ranked items are placed into this occupancy one after
			// another. The isFree check below is then made against everything placed so far.
			ConveyorOccupancy replacedMergingItems = activeCollection.union(this.conveyorController.items);
			
			// On first registration a temporary record is built so the item can be ranked like a
			// queued one.
			if (null == qinfo) {
				qinfo = new QueueInfo(item);
			}
			
			final Iterator<QueueInfo> it = localQueue.iterator();
			
			while (it.hasNext()) {
				final QueueInfo queued=it.next();
				final ConveyorItem localItem = queued.item;
				
				// Only records that rank strictly ahead of this item can block it; equal or lower
				// ranks are skipped.
				if (comparator.compareQueueInfos(queued, qinfo) >= 0){
					continue;
				}
				ConveyorItem inFrontItem = null;
				MHLLogger.debug(ConveyorMergeController_xjal.class, this, "analysing item from queue: " + localItem.getAgent());
				ConveyorItem currentItem = localItem;
            	//-----------------------
            	while (currentItem != null) {
            		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "taking item " + currentItem.getAgent());
            		// Followers belong to the chain only while spaced exactly at the path gap
            		// within 0.0001; a looser spacing ends the chain.
            		if (null != inFrontItem) {
                		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tcheck for gap between next item");
                		final double gapBetweenItems = inFrontItem.getRearOffset()	- currentItem.getFrontOffset();
                		if ((Math.abs(gapBetweenItems - currentItem.getPath().getGap(METER))) > 0.0001)  {
                			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tdistance between - gap =  " + (gapBetweenItems - currentItem.getPath().getGap(METER))); 
                        	break;
                    	}
                		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\twill check priority " + currentItem.getAgent());
                	} 

            		// Followers that do not rank ahead of this item end the chain. The first item
            		// of a chain has already passed the ranking check above.
            		if (comparator.compareQueueInfos(new QueueInfo(currentItem), qinfo) >= 0 && inFrontItem != null) {   
            			break;
            		}
            		
            		// Reads the agent's send-to command list; the chain ends unless the command at
            		// the current index or the one right after it is a merge.
            		CommandConveyorSendTo sendCommand = (CommandConveyorSendTo)CommandRegistry.get(currentItem.getAgent()).getCommand(ICommand.CommandType.CONVEYOR_SEND_TO);            
            		int currentCommandIndex = sendCommand.getIndex();
            		// stop when neither the current nor the next command is a merge
            		final ICommand nextCommand = sendCommand.getCommands().get(currentCommandIndex);
            		// The index is advanced before the second lookup; for example with 3 commands
            		// at index 2 nothing follows, so a non-merge there ends the chain.
            		if (nextCommand.getType() != ICommand.CommandType.CONVEYOR_MERGE
            				&& (sendCommand.getCommands().size() - ++currentCommandIndex <= 0
            				|| sendCommand.getCommands().get(currentCommandIndex).getType() != ICommand.CommandType.CONVEYOR_MERGE)) {
            			break;
					}
            		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\twill consider " + currentItem.getAgent());
	 	    		final ConveyorMergeController_xjal.TransitionInfo transInfo2 = transitionInfos.get(currentItem.getPathController());
	 	    		final Gap predGap = predictMergeGap(currentItem, time(SECOND), transInfo2);
	 	    		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tpredicting merge " + predGap);
	 	    		// Each higher-ranked item's gap is reserved in turn, so later checks see every
	 	    		// placement made so far.
	 	    		final double startTrimToMerge = replacedMergingItems.reserve(predGap.start, predGap.length);
	 	    		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tplacing merge " + new Gap(startTrimToMerge, predGap.length));
	 	    		// If this item's gap is still clear, the walk moves to the trailing item on
	 	    		// the same conveyor.
	 	    		if (replacedMergingItems.isFree(needMerge.start, needMerge.length)) {
	 	    			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tnot conflict with predicted gap");
	        			inFrontItem = currentItem;
	        			currentItem = currentItem.getTrailItem(); // predict next
	        			continue;        			
	        		} else {
	        			// Wait distance runs from this item's gap front to the rear of the
	        			// reserved gap that overlaps it.
	        			double conflictDistance = needMerge.start - (startTrimToMerge - predGap.length);
	        			final Double conflictDelay =  conveyorController.getMaxSpeedProfile().timeToDistance(time(SECOND), conflictDistance+0.0001);
	        			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "\t\tconflict with predicted gap, intersection = " + conflictDistance);
				    	return conflictDelay;
	        		} 	        		
            	} // end while of current item from queue
            	MHLLogger.debug(ConveyorMergeController_xjal.class, this, "not conflict with this conv's items");
            }
			//check end queue cycle without conflicts
			MHLLogger.debug(ConveyorMergeController_xjal.class, this, "queue analyse ended without conflicts");
		}
		return null;
	}
	
	/**
	 * Main-conveyor location at the spur's item enter offset, fixed when the agent was added.
	 */
	ILocation getConveyorLocation(Agent agent) {
		return agentInfos.get(agent).conveyorLocation;
	} 
	
	/**
	 * Removes only the first record whose conveyor item is the same instance.
	 */
	private void removeFromQueue(ConveyorItem item) {
		 Iterator<QueueInfo> it = queueInfos.iterator();
		 while (it.hasNext()) {
			 QueueInfo info = it.next();
			 if (info.item == item) {
				 it.remove();
				 return;
			 }
		 }
	}
	
	/**
	 * Re-runs the check for every queued item whenever the main conveyor's motion changes.
	 */
	void onMotionUpdate(){
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "mother's motion update -> run update of queue");		
		updateQueue();
	}
	
	/**
	 * Gives every transition the main conveyor's current maximum speed in meters per second.
	 */
	void updateTransitionSpeeds(){
		MHLLogger.debug(ConveyorMergeController_xjal.class, this, "update transition motions");		
		final Iterator<Map.Entry<ConveyorPathController_xjal, TransitionInfo>> it = transitionInfos.entrySet().iterator();
		while (it.hasNext()) {
			double speed = conveyor.getMaxSpeed(MPS);
			final ConveyorMergeController_xjal.TransitionInfo transInfo = it.next().getValue();			
			transInfo.path.setMaxSpeed(speed, MPS);
		}
	}

	/**
	 * Matches by agent equality, not by conveyor-item identity as isSameItem does.
	 */
	boolean isQueued(List<ConveyorMergeController_xjal<T>.QueueInfo> queueInfos, ConveyorItem localItem) {
		return queueInfos.stream().anyMatch(info -> info.matchesItem(localItem));
	}

	/**
	 * Per-agent record kept from addAgent until exit or removal; its locations are fixed at
	 * creation from the feeding conveyor's TransitionInfo.
	 */
	private class AgentInfo implements Serializable {
     	private static final long serialVersionUID = 1L;
		
		@MireMexCustomSerialization
     	private final transient InternalFlowchart_xjal flowchart;
     	
		@MireMexCustomSerialization
     	private transient ConveyorPathController_xjal pathController;
		private final ILocation conveyorLocation;
		private final ILocation transitionStart;
		private final ILocation transitionEnd;
		boolean registered;
				
     	private AgentInfo(InternalFlowchart_xjal flowchart, Agent agent) {
     		this.flowchart = flowchart;
     		// Reads the controller of the path the item is on now; it must be a feeding conveyor
     		// registered in build, or the lookup below finds nothing.
     		this.pathController = toConveyorItem(agent).getPathController();

     		TransitionInfo transInfo = transitionInfos.get(pathController);
     		conveyorLocation = new LocationConveyorOffset(conveyorController.markup, transInfo.itemEnterOffset);
     		ConveyorPath transition = transInfo.spur.getTransition();
     		transitionStart = new LocationConveyorOffset(transition, 0);
     		transitionEnd = new LocationConveyorOffset(transition, transition.length(METER) );
		 }
     }

	/**
	 * Spur geometry for one feeding conveyor; pathController and path belong to the transition,
	 * not to the feeding conveyor used as the map key.
	 */
	private class TransitionInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		double offset;
		double itemEnterOffset;
		double mergeLength;
		
		@MireMexCustomSerialization
		transient ConveyorPathController_xjal pathController;
		@MireMexCustomSerialization
		transient ConveyorPath path;
		@MireMexCustomSerialization
		transient ConveyorSpur spur;

		private TransitionInfo(final ConveyorPathController_xjal pathController, final ConveyorSpur spur) {
			super();
			this.pathController = pathController;
			this.spur = spur;
			this.path = pathController.markup;
			// The spur offset is clamped to the main conveyor's length in meters; for example -2
			// becomes 0 and 25 on a 20 m conveyor becomes 20.
			offset = spur.getOffset(METER);
			offset = Math.min(conveyor.length(METER), offset);
			offset = Math.max(0, offset);
			this.itemEnterOffset = spur.getItemEnterOffset(METER);
			this.mergeLength = spur.getMergeLength(METER);
		}

	}

	/**
	 * Interval on the main conveyor whose front is start and which reaches back by length; shift
	 * is the seconds spent before the transition.
	 */
	private class Gap implements Serializable{
		private static final long serialVersionUID = 1L;
		
		double start;
		double length;
		double shift = 0;
		
		Gap(double start, double length){
			this.start = start;
			this.length = length;
		}
		
		Gap(double start, double length, double shift){
			this.start = start;
			this.length = length;
			this.shift = shift;
		}
		
		/**
		 * Printed rear to front, for example start 7.5 and length 2 give "Gap: (5.5 ~ 7.5)".
		 */
		public String toString(){
			return "Gap: (" + (start-length) + " ~ " + start + ")";
		}
	}
	
	/**
	 * Predicts the gap on the main conveyor that the item needs to merge
	 * @param item merging item
	 * @param now current time
	 * @param transInfo transition of the item
	 * @return predictedGap
	 */
	private Gap predictMergeGap(final ConveyorItem item, final double now, final TransitionInfo transInfo){
		
		// Predicts where, on the main conveyor at time now, the space the item will occupy when it
		// reaches the merge point lies.
		final ConveyorPath path = item.getPath();
		final ConveyorPathController_xjal controller = transInfo.pathController;
		final double length = item.getLength();
		final double startOfMerge = transInfo.itemEnterOffset;
		final double s = this.conveyorController.markup.getGap(METER) + 0.0001;
		double rxPath;
		double shift = 0; //shift in transition function
		double tx;
		
		// On the transition the front offset is measured from its start; on the feeding conveyor
		// it is negative, counting the distance left to that conveyor's end.
		if (item.getPathController() == controller) {
			rxPath = item.getFrontOffset();
		} else {
			final double pathLength = path.length(METER);
			rxPath = item.getFrontOffset() - pathLength;
		}
		// Remaining distance before the merge is completed; items beyond the merge length need 0.
		tx = Math.max(0, transInfo.mergeLength - rxPath);
		// Above the merge length means the item is still on its feeding conveyor, and the extra
		// part is covered there first.
		if ( tx > transInfo.mergeLength) {
			MathUtils profile = item.getPathController().getMaxSpeedProfile();

			// A stopped non-roller conveyor is timed with a fresh profile starting from rest with
			// its acceleration and maximum speed.
			if (path.getType() != CONVEYOR_TYPE_ROLLER && profile.isStoppedAt(now)) {
				profile = new MathUtils(now, 0, path.getAcceleration(MPS_SQ), path.getMaxSpeed(MPS));
			}

			// Time to reach the feeding conveyor's end; the distance left then equals the merge
			// length.
			shift = profile.timeToDistance(now, tx - transInfo.mergeLength);
			tx = transInfo.mergeLength;
		} 

		// The seconds needed to cover tx on the transition, starting after shift.
		final double transitionTime = controller.getMaxSpeedProfile().timeToDistance(now + shift, tx);
		
		// Distance the main conveyor travels while the item reaches the merge point, used to shift
		// the gap back to where it lies now.
		final Double txWaitFor = this.conveyorController.getMaxSpeedProfile().distanceBetween(now, now + shift + transitionTime);
		
		// The gap adds the main conveyor's spacing plus 0.0001 on both sides; for example length
		// 1, spacing 0.5, enter offset 10 and 3 m of travel give start 7.5001 and length 2.0002.
		final double gapLength = length + 2*s;
		final double gapStart = startOfMerge + s - txWaitFor;
		
		return new Gap( gapStart, gapLength, shift);
	}

	/**
	 * Update each queue item
	 */
	private void updateQueue(){
		
		// Walks queueInfos in order and removes each record whose item was released.
		final Iterator<QueueInfo> at = queueInfos.iterator();
		while(at.hasNext()) {
			final QueueInfo current = at.next();
			
			if (updateQueueItem(current.item, current)) {
				MHLLogger.debug(ConveyorMergeController_xjal.class, this, "removing item from queue");
				at.remove();
			}
		}
	}
	
    /**
     * Orders queue records by priority and enter time
     */   
	private class QueueComparator implements Comparator {     
    	/**
    	 * Raw Comparator entry used by the list sort; it casts both arguments to QueueInfo.
    	 */
    	public int compare(Object obj1, Object obj2) {
    		final QueueInfo pair1 = (QueueInfo)obj1;
    		final QueueInfo pair2 = (QueueInfo)obj2;
    		return compareQueueInfos(pair1, pair2);    		
    	}    	
		/**
		 * Negative means info1 ranks ahead. Maximum-priority paths come first, then higher
		 * priority, then earlier enter time when spur offsets are close.
		 */
		public int compareQueueInfos(QueueInfo info1, QueueInfo info2) {
			
			if(info1.isSameItem(info2)) {
				return 0;
			}
			if(info1.isMaximumPriority() && info2.isMaximumPriority()) {
				return compareByEnterTime(info1, info2);
			}
			// Evaluates to -1, so a maximum-priority record ranks first.
			if(info1.isMaximumPriority() && !info2.isMaximumPriority()) {
				return -Double.compare(Double.POSITIVE_INFINITY, 0.0);
			}
			// Evaluates to 1, so the other record, with maximum priority, ranks first.
			if(!info1.isMaximumPriority() && info2.isMaximumPriority()) {
				return -Double.POSITIVE_INFINITY>0?-1:(Double.POSITIVE_INFINITY==0?compareByEnterTime(info1, info2):1);
			}
			
	    	// Higher priority values rank ahead because the comparison is negated.
	    	final double p1 = info1.getPriority();
    		final double p2 = info2.getPriority();
    		
    		if (p1 == p2) {
    			return compareByEnterTime(info1, info2);    			
    		}    		
    		return -Double.compare(p1, p2);
		}
    	
    	private int compareByEnterTime(QueueInfo info1, QueueInfo info2) {
			// Enter times decide only when the spur offsets differ by at most half the wider path;
			// for example widths 1 and 0.8 with offsets 10 and 10.3 compare enter times, while
			// offsets 10 and 12 tie.
			double maxWidth = 0.5 * Math.max(info1.getWidth(), info2.getWidth());
			/*
			* We suppose that when merging the size of the partially merged items by the width is 0.5 of maximal conveyor width
			*/
			
			if (Math.abs(info1.transitionOffset-info2.transitionOffset) <= maxWidth) {
				return Double.compare(info1.enterTime, info2.enterTime);
			} else {
				return 0;
			}
		}
    }
	
	/**
	 * Queue record of an item: time of entering the queue, priority and transition offset
	 */
    private class QueueInfo implements Serializable{

		private static final long serialVersionUID = 1L;
		@MireMexCustomSerialization
    	private transient ConveyorItem item;
    	/**
    	 * Pending retry for this record, replaced by updateQueueItem on each re-check.
    	 */
    	MergeEvent event;
    	private double enterTime;
    	private double transitionOffset;
    	
    	private QueueInfo(ConveyorItem item) {
    		this(item, time(SECOND));
    	}
    	
    	/**
    	 * Needs the item's current path controller to be a registered feeder; stores the spur
    	 * offset without the clamp used in TransitionInfo.
    	 */
    	private QueueInfo(ConveyorItem item, double enterTime) {
    		this.item = item;
			this.enterTime = enterTime;
			TransitionInfo ti = transitionInfos.get(item.getPathController());
			this.transitionOffset = ti.spur.getOffset(METER);
    	}
    	
    	double getPriority() {
    		return item.getPath().priority(item.getAgent());
    	}
    	
    	double getWidth() {
    		return item.getPath().getWidth(METER);
    	}
    	
    	boolean isMaximumPriority() {
    		return item.getPath().isMaximumPriority();
    	}

		void setEvent(MergeEvent event) {
			this.event = event;
		}
		
		public String toString() {
			return "QueueInfo: (" + item.getAgent() + ": priority = " + getPriority() + "; enterTime = " + enterTime + ")";
		}
		
		/**
		 * Identity of the conveyor item, used by the comparator to return 0.
		 */
		public boolean isSameItem(QueueInfo queueInfo) {
			return this.item == queueInfo.item;
		}

		public boolean matchesItem(ConveyorItem ci) {
			return this.item.getAgent().equals(ci.getAgent());
		}
    }

	/**
	 * Schedules itself on construction; when it runs it re-checks the record and removes it from
	 * queueInfos if the item was released.
	 */
	class MergeEvent extends EventExecutor.Event implements Serializable{

		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private final transient ConveyorItem item;
		QueueInfo queueInfo;

		MergeEvent(double time, ConveyorItem item, QueueInfo queueInfo){
			super();
			this.item = item;
			this.queueInfo = queueInfo;
								
			// time is a delay from now.
			getSettings().getEventExecutor().scheduleEventDelay(time, this, true);
		}

		@Override
		public void run(){
			// The remove here covers records already taken out by updateQueue, so a second removal
			// finds nothing.
			if (updateQueueItem(item, queueInfo)) {
				queueInfos.remove(queueInfo);
			}			
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		// The superclass is still called, but this type always reports a presentation.
		super.isPublicPresentationDefined();
		return true;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Gathers all level elements together and adds them to the corresponding
	 * levels.
	 */
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// The level receives no elements of its own.
		mainLevel.addAll(new LevelElement[0]);
	}

	@Override
	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void initializeDelegates() {
	}

	@MireMexInternalCodegenAPI
	private void updateConveyorOwners() {
	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	private void createLevels() {
      mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
      final Level[] ownLevels = new Level[] { mainLevel };

      // Parent levels come first, followed by mainLevel.
      levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), ownLevels);

      initializeDelegates();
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

	/**
	 * Agent's main constructor.
	 * It creates all the embedded objects and sets all initial values.
	 * @param p_engine The engine to which the agent is added.
	 * @param p_owner The parent agent for the new agent.
	 * @param p_populationOfThisAgent The population to which the new agent is added.
	 */
	public ConveyorMergeController_xjal(Engine p_engine,
			Agent p_owner,
			AgentList<? extends ConveyorMergeController_xjal> p_populationOfThisAgent
	) {
		// Builds the embedded blocks right away; the no-argument constructor does not.
		super(p_engine,p_owner,p_populationOfThisAgent);
		initChildren();
	}

	/**
	 * Refreshes all agent's references to owner.
	 * This method is automatically called when the agent's owner is changed.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// Owner bindings hold nothing at this level.
		super.onOwnerChanged_xjal();
		refreshOwnerBindings();
	}

	/**
	 * Creates the base structure of the class.
	 * It creates all agent's embedded objects, starting from the root agent down to the current class.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		// Rebuilds the embedded blocks after the superclass structure exists.
		super.instantiateBaseStructure_xjal();
		initChildren();
	}

	@MireMexInternalCodegenAPI
	private void initChildren() {
		// Blocks are created here but configured and connected only in doCreate.
		enter = createEnter();
		delay = createDelay();
		selectOutput = createSelectOutput();
		conveyorMoveTo = createConveyorMoveTo();
		toMain = createToMain();
		exit = createExit();
		toTransitionPath = createToTransitionPath();
		createLevels();
		refreshOwnerBindings();
	}

	@MireMexInternalCodegenAPI
	private void refreshOwnerBindings() {
	}

	/**
	 * Leaves the blocks unset until instantiateBaseStructure_xjal or doCreate paths run.
	 */
	public ConveyorMergeController_xjal(){
		super();
	}

	/**
	 * Marks parameters as set before assigning, so default values are not applied over the given
	 * conveyor.
	 */
	public ConveyorMergeController_xjal(ConveyorPath<T> conveyor){
		super();
		markParametersAreSet();
		this.conveyor = conveyor;
	}

	@MireMexInternalCodegenAPI
	private void beforeCreate() {
	}

	/**
	 * Creates the agent and its children.
	 * This method is invoked before the beginning of the simulation on every agent being created.
	 * Initializes all presentation layers and shapes, sets all agent's embedded objects to their
	 * initial states and sets up all the required connections.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Each block is configured, initialized and created before any port is connected.
		super.doCreate();
		beforeCreate();
		initPlainVariables();
		updateConveyorOwners();
		addLevelElements();
		mainLevel.initialize();
		presentation.initialize_xjal(false, false, new Object[]{mainLevel});
		beforeCreate();
		icon.initialize_xjal(
			(ModelElementDescriptor[]) getElementProperty(
				"com.miremex.libraries.material_handling.ConveyorMergeController_xjal.icon", "modelElementDescriptors"
			), false
			,true, 
			new Object[] {}
		);
		icon.setIconOffsets(0.0,0.0);
		configureEnter(enter,null);
		initEnter(enter,null);
		enter.createAsEmbedded();
		configureDelay(delay,null);
		initDelay(delay,null);
		delay.createAsEmbedded();
		configureSelectOutput(selectOutput,null);
		initSelectOutput(selectOutput,null);
		selectOutput.createAsEmbedded();
		configureConveyorMoveTo(conveyorMoveTo,null);
		initConveyorMoveTo(conveyorMoveTo,null);
		conveyorMoveTo.createAsEmbedded();
		configureToMain(toMain,null);
		initToMain(toMain,null);
		toMain.createAsEmbedded();
		configureExit(exit,null);
		initExit(exit,null);
		exit.createAsEmbedded();
		configureToTransitionPath(toTransitionPath,null);
		initToTransitionPath(toTransitionPath,null);
		toTransitionPath.createAsEmbedded();
		// Route: enter to selectOutput; its true port and the delay's output both lead to
		// toTransitionPath, then conveyorMoveTo, toMain and exit; the false port leads into the
		// delay.
		delay.in.connect((Port) selectOutput.outF);
		selectOutput.in.connect((Port) enter.out);
		selectOutput.outT.connect(toTransitionPath.in);
		delay.out.connect(toTransitionPath.in);
		toTransitionPath.out.connect(conveyorMoveTo.in);
		conveyorMoveTo.out.connect(toMain.in);
		toMain.out.connect((Port) exit.in);
		setupInitialConditions_xjal(ConveyorMergeController_xjal.class);
		afterCreate();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// Blocks start after the superclass, in creation order.
		super.doStart();
		enter.startAsEmbedded();
		delay.startAsEmbedded();
		selectOutput.startAsEmbedded();
		conveyorMoveTo.startAsEmbedded();
		toMain.startAsEmbedded();
		exit.startAsEmbedded();
		toTransitionPath.startAsEmbedded();
	}

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal(){
        super.setupPlainVariables_xjal();
        initPlainVariables();
    }

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
	}

	/**
	 * Null unless the owner is a conveyor system.
	 */
	public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
		final Agent owner = this.getOwner();
		if (owner instanceof ConveyorSystem_xjal) {
			return (ConveyorSystem_xjal) owner;
		}
		return null;
	}

	/**
	 * Null when there is no conveyor system owner or it has no settings.
	 */
	public MHLSettings get_MHLSettings() {
		final ConveyorSystem_xjal conveyorSystem = this.get_ConveyorSystem_xjal();
		if (conveyorSystem != null) {
			final MHLSettings result = conveyorSystem.get_MHLSettings();
			if (result != null) return result;
		}
		return null;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// Appends the seven blocks after whatever the superclass returns, starting a new list when
		// that is null.
		List<Object> embeddedObjects = super.getEmbeddedObjects();
		if (null == embeddedObjects) {
			embeddedObjects = new LinkedList<Object>();
		}
		embeddedObjects.add(enter);
		embeddedObjects.add(delay);
		embeddedObjects.add(selectOutput);
		embeddedObjects.add(conveyorMoveTo);
		embeddedObjects.add(toMain);
		embeddedObjects.add(exit);
		embeddedObjects.add(toTransitionPath);
		return embeddedObjects;
	}

    @SuppressWarnings("unchecked")
	@Override
	public AgentList<? extends ConveyorMergeController_xjal> getPopulation() {
		return (AgentList<? extends ConveyorMergeController_xjal>) super.getPopulation();
	}
	
    @SuppressWarnings("unchecked")
	@Override
	public List<? extends ConveyorMergeController_xjal> agentsInRange(double range) {
		return (List<? extends ConveyorMergeController_xjal>) super.agentsInRange(range);
	}

	/**
     * Checks whether logging to the database is enabled for this agent.
     */
	@Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType value) {
        return false;
    }

    /**
     * Called by engine before it deletes the element.
     * Releases resources and marks embedded objects for GC.
     */
	@Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Call callback destructors and free listeners
        enter.onDestroy();
        delay.onDestroy();
        selectOutput.onDestroy();
        conveyorMoveTo.onDestroy();
        toMain.onDestroy();
        exit.onDestroy();
        toTransitionPath.onDestroy();
        // Blocks are destroyed before the superclass.
        super.onDestroy();
	}

	@Override
    @MireMexInternalCodegenAPI
	public void doFinish() {
		// Unlike onDestroy, the superclass finishes before the blocks.
		super.doFinish();
		enter.doFinish();
		delay.doFinish();
		selectOutput.doFinish();
		conveyorMoveTo.doFinish();
		toMain.doFinish();
		exit.doFinish();
		toTransitionPath.doFinish();
	}
}
