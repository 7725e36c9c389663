/*
 * Moves a transporter agent through free space to a destination by passing it around a small
 * flowchart of embedded blocks. An agent enters through in and gets an AgentState in agentStates.
 * It waits out the fleet's route-calculation delay, has its route built and registered, and then
 * loops through idle and selectProcess. On each pass selectProcess picks the next step from the
 * route's current segment: a plain move, a hop between paired level gates, a lift ride, a route
 * recalculation, or exit through out. AgentMovement callbacks and the scheduled
 * TryEnterToRestrictedAreaEvent end the manual delays that hold the agent during each step. The
 * constructor or instantiateBaseStructure_xjal must create the blocks before doCreate configures
 * and wires them and doStart starts them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class FreeSpaceSendTo_xjal<T extends Agent> extends MHLBlock_xjal {

	/**
	 * One entry per agent currently inside this block, keyed by the agent. It is created by enter
	 * or recalculateRouteAction and dropped by exitAction, recalculateRouteAction or remove. Most
	 * handlers look the agent up here, so an agent must have an entry before it reaches
	 * delayForRouteCalculation.
	 */
	@MireMexCustomSerialization
	private transient LinkedHashMap<Agent, FreeSpaceSendTo_xjal<T>.AgentState> agentStates = new LinkedHashMap<>();
	@MireMexInternalCodegenAPI  
	private static Map<String, IElementDescriptor> elementDescriptors2 = createElementDescriptors(com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal.class);

	/*
	 * number of statecharts embedded into this block
	 */
	@MireMexInternalCodegenAPI    
	protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * Holds each agent for the fleet's route-calculation time and builds its route when the agent
	 * leaves.
	 */
	public Delay<T> delayForRouteCalculation;
	public SelectOutputOut<T> exitAction;
	public SelectOutputIn<T> selectProcess;
	public SelectOutputOut<T> levelGateAction;
	public SelectOutputOut<T> liftAction;
	public SelectOutputOut<T> moveAction;
	/**
	 * Holds the agent while a plain free-space segment runs; it is ended only by stopDelay calls
	 * from AgentMovement.
	 */
	public Delay<T> moveProcess;
	public InternalFlowchart_xjal<Agent> liftProcess;
	/**
	 * Zero-second pass-through that every step returns to before selectProcess picks the next one.
	 */
	public Delay<T> idle;
	public SelectOutputOut<T> recalculateRouteAction;
	public PlainTransfer<T> enter;
	public Delay<T> levelGateProcess;
	/**
	 * Holds an agent after a lift ride until the restricted areas at its spot let it in.
	 */
	public Delay<T> waitForRestrictedArea;
	/**
	 * Waits for the time a gate hop takes before levelGateProcess moves the agent across.
	 */
	public Delay<T> delayAtGate;

	/**
	 * shape indexes field that hold unique ids for each graphical shape in the model
	 */
	@MireMexInternalCodegenAPI
	protected static final int _rectangle 							= 2;
	@MireMexInternalCodegenAPI       
	protected static final int _iconOval3 							= 3;
	@MireMexInternalCodegenAPI      
	protected static final int _iconLine5 							= 4;
	@MireMexInternalCodegenAPI      
	protected static final int _iconLine3 							= 5;
	@MireMexInternalCodegenAPI   
	protected static final int _oval 								= 6;
	@MireMexInternalCodegenAPI   
	protected static final int _arc 								= 7;
	@MireMexInternalCodegenAPI 
	protected static final int _arc1 								= 8;
	@MireMexInternalCodegenAPI     
	protected static final int _polyline 							= 9;
	@MireMexInternalCodegenAPI      
	protected static final int _iconOval4 							= 10;
	@MireMexInternalCodegenAPI      
	protected static final int _iconMnemonic 						= 11;
	/**
	 * Shape indexes run from 2 to 11, so the next free id is 12.
	 */
	@MireMexInternalCodegenAPI   
	protected static final int _SHAPE_NEXT_ID_xjal 					= 12;
	/**
	 * shape fields that hold shapes
	 */
	// Icon
	protected ShapeRectangle	rectangle;	      
	protected ShapeOval	iconOval3;	      
	protected ShapeLine	iconLine5;	      
	protected ShapePolyLine	iconLine3;	      
	protected ShapeOval	oval;	    
	protected ShapeArc	arc;	      
	protected ShapeArc	arc1;	      
	protected ShapePolyLine	polyline;	      
	protected ShapeOval	iconOval4;	      
	protected ShapeGroup	iconMnemonic;	
	/**
	 * level, and levels list 
	 */
	protected Level level1;	
								
	/**
	 * Holds the base class's levels followed by level1; set in createLevels and null before that.
	 */
	private Level[] levels2;

	
	/**
	 * in is mapped to enter.in and out to exitAction.out in doCreate, so agents pass straight
	 * through to the inner blocks.
	 */
	public Port<Object, Object> in = new Port<>(this);
	public Port<Object, Object> out = new Port<>(this);
	
	/**
	 * Store, retrieve and transporterFleet are found through the owner chain and refreshed by
	 * onOwnerSet whenever the owner changes.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Store store;
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient Retrieve retrieve;
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient TransporterFleet transporterFleet;
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1, LINE_STYLE_SOLID, ARROW_NONE, 0);
	
	/**
	 * Per-agent routing state: the active route command, whether it must be rebuilt, the target to
	 * keep across a rebuild, a pending restricted-area retry, and the current gate-hop time.
	 */
	private class AgentState implements Serializable {

		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		final transient T agent;
		/**
		 * Current route command. It is null until the first startRoute, and releaseRoute leaves it
		 * set.
		 */
		AgentMovement movement;
		/**
		 * Set by invalidateRoute. When the movement is not finished, chooseOutput then sends the
		 * agent to recalculateRouteAction.
		 */
		private boolean routeInvalid;
		/**
		 * Target kept across a recalculation; null means destinationLocation decides the target.
		 */
		private ILocation targetLocation;
		/**
		 * Pending retry event. It is null when none is pending, which lets onRestrictedAreaBusy
		 * schedule at most one at a time.
		 */
		private TryEnterToRestrictedAreaEvent<T> restrictedAreaEvent;
		/**
		 * Seconds the current gate hop takes, set by chooseOutput. It stays 0 until the agent's
		 * first hop.
		 */
		private double timeToReachPairedPort;

		AgentState(T agent) {
			this.agent = agent;
		}

		AgentState(T agent, ILocation targetLocation) {
			this.agent = agent;
			this.targetLocation = targetLocation;
		}

		/**
		 * Builds a fresh route from the agent's position and registers it. The route is recorded
		 * in the route registry and the agent's CommandRegistry, and any attractors at the source
		 * and target are attached. A previous route is released first so that neither registry
		 * keeps a stale entry.
		 */
		void startRoute() {
			if (movement != null) {
				releaseRoute();
			}

			// A target saved by invalidateRoute wins; otherwise the destinationLocation hook
			// chooses.
			ILocation locationTo = (targetLocation == null)
					? destinationLocation(agent)
					: targetLocation;

			NavigationRoute route = findRoute2(agent, locationTo);
			MHLLogger.debug(FreeSpaceSendTo_xjal.class, FreeSpaceSendTo_xjal.this, "Route {item=%s, route=%s}", agent, route);

			movement = new AgentMovement(agent, route);

			getSettings().getRouteRegistry().register(agent, route);

			CommandRegistry.of(agent).add(movement);

			// requireCurrentLocation throws when the transporter has no current location, so an
			// agent must have one before its first route.
			Attractor sourceAtt = MarkupUtils.getAttractor(requireCurrentLocation(agent));
			Attractor targetAtt = MarkupUtils.getAttractor(locationTo);

			if (sourceAtt != null) {
				movement.setSourceAttractor(sourceAtt);
			}
			if (targetAtt != null) {
				movement.setTargetAttractor(targetAtt);
			}

			FreeSpaceAgent freeSpaceAgent = movement.getFreeSpaceAgent();
			// Compares the route's starting heading with the agent's rotation. Example: heading
			// 0.3 against rotation 0.1 gives 0.2, within π/2 (about 1.571), so nothing changes.
			// Heading 3.0 against rotation 0.0 gives 3.0, so a moving agent is stopped where it
			// stands before it turns.
			double dRotation = DoubleUtils.normalizeAngle(movement.getRoute().getStartPath().getLocationAtOffset(0, METER, null).getPosition().getRotation() - agent.getRotation());
			freeSpaceAgent.updateState();
			// a transporter that has to turn back stops first
			if (freeSpaceAgent.isMoving() && Math.abs(dRotation) > Math.PI / 2) {
				freeSpaceAgent.motion.stopAt(freeSpaceAgent.getLocation().getPosition());
				// An agent whose movement state is NOT_ACTIVE keeps that state; any other state
				// becomes SUSPENDED.
				if (freeSpaceAgent.currentMovementState != AbstractTransporterMovementData.MovementState.NOT_ACTIVE) {
					freeSpaceAgent.setMovementState(AbstractTransporterMovementData.MovementState.SUSPENDED);
				}
			}
		}

		/**
		 * Undoes startRoute's registrations and detaches the agent from the free space of its
		 * level. With no movement it does nothing. The movement field itself is not cleared.
		 */
		void releaseRoute() {
			if (movement == null) {
				return;
			}

			detachFromLevelSystem();

			getSettings().getRouteRegistry().unregister(agent);
			CommandRegistry.of(agent).remove(movement);
		}

		/**
		 * Finds the free-space movable of the agent and detaches it from the free space of the
		 * level system for the agent's current level.
		 */
		void detachFromLevelSystem() {
			FreeSpaceAgent agent = (FreeSpaceAgent) MovableExtension.of(this.agent).getMovable();
			getSettings().getLevelSystem(this.agent.getLevel()).getFreeSpace().detach(agent);
		}

		/**
		 * Reads the lift from the current segment, which must be a PortMovement. It gives the
		 * lift's main landing, or null when the segment has no lift.
		 */
		Lift getLift() {
			Lift l = RouteDataHelper.getLift((PortMovement) movement.getCurrentMovement());
			return l == null ? null : ((Lift) l).getMainLanding();
		}

		/**
		 * Both this method and getTargetLiftPort return the paired port of the current segment's
		 * gate, cast to LiftPortImpl. chooseOutput only sends an agent to liftAction once both
		 * paired ports are LiftPortImpl.
		 */
		LiftPortImpl getSourceLiftPort() {
			return (LiftPortImpl) ((PortMovement) movement.getCurrentMovement()).getSource().getPairedPort();
		}

		LiftPortImpl getTargetLiftPort() {
			return (LiftPortImpl) ((PortMovement) movement.getCurrentMovement()).getTarget().getPairedPort();
		}
	}

	/**
	 * Route command for one agent. Its callbacks find the agent's AgentState and either end the
	 * manual delay holding the agent or rebuild its route.
	 */
	private class AgentMovement extends FreeSpaceCommand {
		AgentMovement(Agent agent, NavigationRoute navigationRoute) {
			super(agent, navigationRoute);
		}

		/**
		 * Records the route's target as the transporter's current location, which the next
		 * startRoute needs as its source, and then calls the onTargetReach hook.
		 */
		@Override
		public void onTargetReached() {
			Agent agent = getAgent();
			ILocation loc = getRoute().getTargetLocation();
			if (loc != null) {
				TransporterExtension.ext(agent).setCurrentLocation(loc);
			}
			onTargetReach((T) agent);
		}

		/**
		 * Ends moveProcess for the agent so it returns to idle, then releases the target location
		 * when the route has one.
		 */
		@Override
		public void onMovementFinished() {
			Agent agent = getAgent();

			moveProcess.stopDelay(agent);
			ILocation loc = getRoute().getTargetLocation();

			if (loc != null) {
				TransporterExtension.ext(agent).releaseLocation(loc);
			}
		}

		/**
		 * Rebuilds the route at once without moving the agent between blocks. Agents with no state
		 * in this block are ignored.
		 */
		@Override
		void onRouteUpdateRequired() {
			AgentState agentState = agentStates.get(getAgent());
			if (agentState == null) {
				return;
			}

			agentState.releaseRoute();
			agentState.startRoute();
		}

		@Override
		void onMovementStopped() {
			moveProcess.stopDelay(getAgent());
		}

		/**
		 * Passes on the route's target, or null when there is no route, so the rebuilt route heads
		 * for the same place.
		 */
		@Override
		void onRouteInvalidated() {
			ILocation target = null;
			if (getRoute() != null) {
				target = getRoute().getTargetLocation();
			}
			invalidateRoute(target);
		}

		/**
		 * Marks the route for rebuilding and detaches the agent from the free space. The rebuild
		 * itself happens when the agent next reaches selectProcess.
		 */
		@Override
		void invalidateRoute(ILocation target) {
			AgentState agentState = agentStates.get(getAgent());
			if (agentState == null) {
				return;
			}
			agentState.detachFromLevelSystem();
			agentState.routeInvalid = true;
			agentState.targetLocation = target;
			if (agentState.movement != null) {
				// During a lift segment the agent is not pulled out of any delay. The invalid flag
				// takes effect after the ride, when the agent comes back through idle.
				if (agentState.movement.getCurrentMovement() instanceof PortMovement) {
					PortMovement movement = (PortMovement) agentState.movement.getCurrentMovement();
					if (RouteDataHelper.isLiftMovement(movement)) {
						return;
					}
				}
				// Ending moveProcess sends the agent through idle to selectProcess, where
				// routeInvalid sends it to recalculateRouteAction.
				moveProcess.stopDelay(getAgent());
			}
		}

		/**
		 * Schedules a zero-timeout retry only when none is pending.
		 * on_TryEnterToRestrictedAreaEvent_xjal clears the field, so later busy notices can
		 * schedule again.
		 */
		@Override
		void onRestrictedAreaBusy(AreaNode<?> target) {
			AgentState agentState = agentStates.get(getAgent());

			if (agentState.restrictedAreaEvent == null) {
				agentState.restrictedAreaEvent = create_TryEnterToRestrictedAreaEvent(0, (T) getAgent());
			}
		}
	}

	
	/**
	 * Default target for a route when no saved target exists. It returns null here; subclasses
	 * override it.
	 */
	public ILocation destinationLocation(T transporter) {
		return null;
	}

	
	/**
	 * Hook run after the agent's default AgentState is created on entry; empty here.
	 */
	public void onEnter(T transporter) {
	}

	
	/**
	 * Hook run after the agent's route state is dropped on the way out; empty here.
	 */
	public void onExit(T transporter) {
	}

	
	/**
	 * Hook that each embedded delay's onRemove ends in; empty here.
	 */
	public void onRemove(T transporter) {
	}

	
	/**
	 * Hook run when the route reaches its target, after the transporter's current location is
	 * updated; empty here.
	 */
	public void onTargetReach(T transporter) {
	}

	
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	
	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors2;
	}

	/**
	 * Creates a retry event that fires after the given timeout, counted from now in model time
	 * units.
	 */
	public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent(double timeoutInModelTimeUnits, T agent) {
		return new TryEnterToRestrictedAreaEvent<>(this, timeoutInModelTimeUnits, agent);
	}

	
	public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent(double timeout, TimeUnits units, T agent) {
		return new TryEnterToRestrictedAreaEvent<>(this, timeout, units, agent);
	}

	
	/**
	 * Here time is an absolute model time rather than a delay.
	 */
	@MireMexInternalAPI
	public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent_absoluteTime_xjal(double time, T agent) {
		return new TryEnterToRestrictedAreaEvent<>(this, time, true, agent);
	}

	/**
	 * Retry for an agent waiting on restricted areas. It releases the agent from levelGateProcess
	 * or waitForRestrictedArea when every area node reports ready, and then clears the pending
	 * event. Agents no longer tracked here are ignored.
	 */
	@MireMexInternalCodegenAPI
	public void on_TryEnterToRestrictedAreaEvent_xjal(T agent) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null) {
			return;
		}
		AgentRestrictedAreaExtension itemArea = AgentRestrictedAreaExtension.of(agent);
		// s starts true, so an agent with no area nodes is released as well. The loop stops at the
		// first area that is not ready. Example: with area A ready and B not, s ends false,
		// nothing is released, and the agent waits for the next retry.
		boolean s = true;
		for (AreaNode<?> restrictedArea : itemArea.getAreaNodes()) {
			s = restrictedArea.isReadyToEnter(agent);
			if (!s) {
				break;
			}
		}
		if (s) {
			// The agent may be in either delay, so both are stopped.
			levelGateProcess.stopDelay(agent);
			waitForRestrictedArea.stopDelay(agent);
		}
		agentState.restrictedAreaEvent = null;
	}

	
	/**
	 * Matches embedded blocks by identity, so only these exact instances get a name here; any
	 * other agent goes to the base class.
	 */
	@Override
	public String getNameOf(Agent agent) {
		if(agent == delayForRouteCalculation) {
			return "delayForRouteCalculation";
		}
		if(agent == exitAction) {
			return "exitAction";
		}
		if(agent == selectProcess) {
			return "selectProcess";
		}
		if(agent == levelGateAction) {
			return "levelGateAction";
		}
		if(agent == liftAction) {
			return "liftAction";
		}
		if(agent == moveAction) {
			return "moveAction";
		}
		if(agent == moveProcess) {
			return "moveProcess";
		}
		if(agent == liftProcess) {
			return "liftProcess";
		}
		if(agent == idle) {
			return "idle";
		}
		if(agent == recalculateRouteAction) {
			return "recalculateRouteAction";
		}
		if(agent == enter) {
			return "enter";
		}
		if(agent == levelGateProcess) {
			return "levelGateProcess";
		}
		if(agent == waitForRestrictedArea) {
			return "waitForRestrictedArea";
		}
		if(agent == delayAtGate) {
			return "delayAtGate";
		}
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
	 * Builds the route-calculation delay. Its time comes from the agent's fleet in seconds, DB
	 * logging is off, and its exit builds the route.
	 */
	protected Delay<T> instantiate_delayForRouteCalculation_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public double delayTime(T agent) {
				return getRouteCalculationDelay(this, agent);
			}
	
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
	
			// Building the route on exit requires the AgentState created by enter or
			// recalculateRouteAction to exist already.
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.startRouteFromDelay(this, agent);
			}
	
			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onRouteCalculationRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	/**
	 * Takes the block's own defaults except maximumCapacity, which is set true as in the other
	 * delays here.
	 */
	private void initDelayForRouteCalculation(Delay<T> delayForRouteCalculation, TableInput arg) {
		
		delayForRouteCalculation.type = 				delayForRouteCalculation._type_DefaultValue_xjal();
		delayForRouteCalculation.capacity = 			delayForRouteCalculation._capacity_DefaultValue_xjal();
		delayForRouteCalculation.maximumCapacity = 	true;
		delayForRouteCalculation.entityLocation = 	delayForRouteCalculation._entityLocation_DefaultValue_xjal();
		delayForRouteCalculation.pushProtocol = 		delayForRouteCalculation._pushProtocol_DefaultValue_xjal();
		delayForRouteCalculation.restoreEntityLocationOnExit = 	delayForRouteCalculation._restoreEntityLocationOnExit_DefaultValue_xjal();
		delayForRouteCalculation.forceStatisticsCollection = 	delayForRouteCalculation._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void setDelaySpeed(Delay<T> delayForRouteCalculation, TableInput tableInput) {
	
		delayForRouteCalculation.setSpeed(10, MPS);
		
	}

/**
 * Exit branch of selectProcess. Its out is this block's out, and leaving it drops the agent's
 * route state before the onExit hook runs.
 */
protected SelectOutputOut<T> instantiate_exitAction_xjal() {
		
		SelectOutputOut<T> o = new SelectOutputOut<T>(getEngine(), this, null) {
		

			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onExitAction(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	/**
	 * Linking to selectProcess makes this block a branch that selectProcess can return from
	 * chooseOutput. The other branch blocks are linked the same way.
	 */
	private void initExitAction(SelectOutputOut<T> exitAction, TableInput arg) {
		
		exitAction.selectOutputIn =   selectProcess;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitExitAction(SelectOutputOut<T> exitAction, TableInput arg) {
	
		
	}

/**
 * Routing switch: each agent goes to the branch block that chooseOutput returns.
 */
protected SelectOutputIn<T> instantiate_selectProcess_xjal() {
		
		SelectOutputIn<T> o = new SelectOutputIn<T>(getEngine(), this, null) {
		

			
			@Override
			public SelectOutputOut choice(T agent) {
				return FreeSpaceSendTo_xjal.this.selectOutput(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initSelectProcess(SelectOutputIn<T> selectProcess, TableInput arg) {
		
		selectProcess.conditionIsProbabilistic = 		false;
		selectProcess.choiceIsVolatile = 				true;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitSelectProcess(SelectOutputIn<T> selectProcess, TableInput arg) {
	
		
	}

/**
 * Branch for a hop between a level gate and its paired gate; it leads to delayAtGate, and its exit
 * only logs.
 */
protected SelectOutputOut<T> instantiate_levelGateAction_xjal() {
		
		SelectOutputOut<T> o = new SelectOutputOut<T>(getEngine(), this, null) {
		

			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onLevelGateAction(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initLevelGateAction(SelectOutputOut<T> levelGateAction, TableInput arg) {
		
		levelGateAction.selectOutputIn =   selectProcess;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitLevelGateAction(SelectOutputOut<T> levelGateAction, TableInput arg) {
	
		
	}

/**
 * Branch for a segment between gates whose paired ports are lift ports; it leads to liftProcess.
 */
protected SelectOutputOut<T> instantiate_liftAction_xjal() {
		
		SelectOutputOut<T> o = new SelectOutputOut<T>(getEngine(), this, null) {
		

			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onLiftAction(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initLiftAction(SelectOutputOut<T> liftAction, TableInput arg) {
		
		liftAction.selectOutputIn =   selectProcess;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitLiftAction(SelectOutputOut<T> liftAction, TableInput arg) {
	
		
	}

/**
 * Branch for a plain free-space segment; it leads to moveProcess.
 */
protected SelectOutputOut<T> instantiate_moveAction_xjal() {
		
		SelectOutputOut<T> o = new SelectOutputOut<T>(getEngine(), this, null) {
		

			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onMoveAction(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initMoveAction(SelectOutputOut<T> moveAction, TableInput arg) {
		
		moveAction.selectOutputIn =   selectProcess;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitMoveAction(SelectOutputOut<T> moveAction, TableInput arg) {
	
		
	}

/**
 * Movement hold with DB logging off. initMoveProcess makes it MANUAL, so it ends only through
 * stopDelay from AgentMovement's finish, stop and invalidation callbacks.
 */
protected Delay<T> instantiate_moveProcess_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onMoveProcessRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	/**
	 * MANUAL type means no timer ends the delay; an explicit stopDelay call must release each
	 * agent.
	 */
	private void initMoveProcess(Delay<T> moveProcess, TableInput arg) {
		
		moveProcess.type = 				Delay.MANUAL;
		moveProcess.capacity = 			moveProcess._capacity_DefaultValue_xjal();
		moveProcess.maximumCapacity = 	true;
		moveProcess.entityLocation = 	moveProcess._entityLocation_DefaultValue_xjal();
		moveProcess.pushProtocol = 		moveProcess._pushProtocol_DefaultValue_xjal();
		moveProcess.restoreEntityLocationOnExit = 	moveProcess._restoreEntityLocationOnExit_DefaultValue_xjal();
		moveProcess.forceStatisticsCollection = 	moveProcess._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void postInitMoveProcess(Delay<T> moveProcess, TableInput arg) {
	
		
	}

/**
 * Lift ride. The lift and both lift ports are read from the agent's AgentState at call time, and
 * on exit the agent is placed on the target level.
 */
protected InternalFlowchart_xjal<Agent> instantiate_liftProcess_xjal() {
		
		InternalFlowchart_xjal<Agent> o = new InternalFlowchart_xjal<Agent>(getEngine(), this, null) {
			@Override
			public Lift lift(Agent transporter) {
				return FreeSpaceSendTo_xjal.this.getFlowchartLift(this, transporter);
			}

			
			@Override
			public LiftPortImpl sourceLiftPort(Agent transporter) {
				return FreeSpaceSendTo_xjal.this.getSourceLiftPort(this, transporter);
			}

			
			@Override
			public LiftPortImpl targetLiftPort(Agent transporter) {
				return FreeSpaceSendTo_xjal.this.getTargetLiftPort(this, transporter);
			}

			
			@Override
			public void onExit(Agent agent) {
				FreeSpaceSendTo_xjal.this.onLiftProcessExit(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initLiftProcess(InternalFlowchart_xjal<Agent> liftProcess, TableInput arg) {
		
		liftProcess.type = 				InternalFlowchart_xjal.LIFT;
		
	}

	@MireMexInternalCodegenAPI
	private void postInitLiftProcess(InternalFlowchart_xjal<Agent> liftProcess, TableInput arg) {
	
		
	}

/**
 * Zero-delay pass-through in seconds. It lets moveProcess, delayForRouteCalculation,
 * levelGateProcess and waitForRestrictedArea all hand over to selectProcess through one block.
 */
protected Delay<T> instantiate_idle_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		

			@Override
			public double delayTime(T agent) {
				return getIdleDelay(this, agent);
			}
	
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
	
			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onIdleRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	private void initIdle(Delay<T> idle, TableInput arg) {
		
		idle.type = 				idle._type_DefaultValue_xjal();
		idle.capacity = 			idle._capacity_DefaultValue_xjal();
		idle.maximumCapacity = 	true;
		idle.entityLocation = 	idle._entityLocation_DefaultValue_xjal();
		idle.pushProtocol = 		idle._pushProtocol_DefaultValue_xjal();
		idle.restoreEntityLocationOnExit = 	idle._restoreEntityLocationOnExit_DefaultValue_xjal();
		idle.forceStatisticsCollection = 	idle._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void postInitIdle(Delay<T> idle, TableInput arg) {
	
		
	}

/**
 * Branch for an invalid route. It replaces the agent's AgentState and feeds
 * delayForRouteCalculation, which rebuilds the route.
 */
protected SelectOutputOut<T> instantiate_recalculateRouteAction_xjal() {
		
		SelectOutputOut<T> o = new SelectOutputOut<T>(getEngine(), this, null) {
		
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onRecalculateRouteAction(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initRecalculateRouteAction(SelectOutputOut<T> recalculateRouteAction, TableInput arg) {
		
		recalculateRouteAction.selectOutputIn =   selectProcess;
		
	}

	@MireMexInternalCodegenAPI
	private void setRecalculateRouteSpeed(SelectOutputOut<T> recalculateRouteAction, TableInput tableInput) {
	
		recalculateRouteAction.setSpeed(10, MPS);
		
	}

/**
 * Entry behind in. It creates the agent's default AgentState before the onEnter hook runs.
 */
protected PlainTransfer<T> instantiate_enter_xjal() {
		
		PlainTransfer<T> o = new PlainTransfer<T>(getEngine(), this, null) {
		

			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			
			@Override
			public void onEnter(T agent) {
				FreeSpaceSendTo_xjal.this.onEnterTransfer(this, agent);
			}
	
		}   ;  
		 
		return o;
	}

	private void initEnter(PlainTransfer<T> enter, TableInput arg) {
	
		
		
	}

	@MireMexInternalCodegenAPI
	private void postInitEnter(PlainTransfer<T> enter, TableInput arg) {
	
		
	}

/**
 * MANUAL hold for a gate hop. On entry it checks restricted areas at the exit point, it is ended
 * by stopDelay, and on exit it moves the agent to the target level.
 */
protected Delay<T> instantiate_levelGateProcess_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		

			
			@Override
			public void onEnter(T agent, double ticks) {
				FreeSpaceSendTo_xjal.this.onLevelGateProcessEnter(this, agent, ticks);
			}
	
			
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onLevelGateProcessExit(this, agent);
			}
	
			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onLevelGateProcessRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	/**
	 * Like moveProcess, MANUAL: prepareLevelGateMove or the restricted-area retry must stop the
	 * delay.
	 */
	private void initLevelGateProcess(Delay<T> levelGateProcess, TableInput arg) {
		
		levelGateProcess.type = 				Delay.MANUAL;
		levelGateProcess.capacity = 			levelGateProcess._capacity_DefaultValue_xjal();
		levelGateProcess.maximumCapacity = 	true;
		levelGateProcess.entityLocation = 	levelGateProcess._entityLocation_DefaultValue_xjal();
		levelGateProcess.pushProtocol = 		levelGateProcess._pushProtocol_DefaultValue_xjal();
		levelGateProcess.restoreEntityLocationOnExit = 	levelGateProcess._restoreEntityLocationOnExit_DefaultValue_xjal();
		levelGateProcess.forceStatisticsCollection = 	levelGateProcess._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void postInitLevelGateProcess(Delay<T> levelGateProcess, TableInput arg) {
	
		
	}

/**
 * MANUAL hold after a lift ride until the restricted areas at the agent's spot let it in. On exit
 * it finishes the level change.
 */
protected Delay<T> instantiate_waitForRestrictedArea_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			
			@Override
			public void onEnter(T agent, double ticks) {
				FreeSpaceSendTo_xjal.this.onWaitForRestrictedAreaEnter(this, agent, ticks);
			}
	
			@Override
			public void onExit(T agent) {
				FreeSpaceSendTo_xjal.this.onWaitForRestrictedAreaExit(this, agent);
			}
	
			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onWaitForRestrictedAreaRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	private void initWaitForRestrictedArea(Delay<T> waitForRestrictedArea, TableInput arg) {
		
		waitForRestrictedArea.type = 				Delay.MANUAL;
		waitForRestrictedArea.capacity = 			waitForRestrictedArea._capacity_DefaultValue_xjal();
		waitForRestrictedArea.maximumCapacity = 	true;
		waitForRestrictedArea.entityLocation = 	waitForRestrictedArea._entityLocation_DefaultValue_xjal();
		waitForRestrictedArea.pushProtocol = 		waitForRestrictedArea._pushProtocol_DefaultValue_xjal();
		waitForRestrictedArea.restoreEntityLocationOnExit = 	waitForRestrictedArea._restoreEntityLocationOnExit_DefaultValue_xjal();
		waitForRestrictedArea.forceStatisticsCollection = 	waitForRestrictedArea._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void postInitWaitForRestrictedArea(Delay<T> waitForRestrictedArea, TableInput arg) {
	
		
	}

/**
 * Timed delay of the agent's timeToReachPairedPort in seconds before levelGateProcess. A positive
 * time takes the agent out of its level system on entry.
 */
protected Delay<T> instantiate_delayAtGate_xjal() {
		
		Delay<T> o = new Delay<T>(getEngine(), this, null) {
		

			@Override
			public double delayTime(T agent) {
				return getGateDelay(this, agent);
			}
	
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
	
			@Override
			public void onEnter(T agent, double ticks) {
				FreeSpaceSendTo_xjal.this.onDelayAtGateEnter(this, agent, ticks);
			}
	
			@Override
			public void onRemove(T agent) {
				FreeSpaceSendTo_xjal.this.onDelayAtGateRemove(this, agent);
			}

		}   ;  
		 
		return o;
	}

	private void initDelayAtGate(Delay<T> delayAtGate, TableInput arg) {
		
		delayAtGate.type = 				delayAtGate._type_DefaultValue_xjal();
		delayAtGate.capacity = 			delayAtGate._capacity_DefaultValue_xjal();
		delayAtGate.maximumCapacity = 	true;
		delayAtGate.entityLocation = 	delayAtGate._entityLocation_DefaultValue_xjal();
		delayAtGate.pushProtocol = 		delayAtGate._pushProtocol_DefaultValue_xjal();
		delayAtGate.restoreEntityLocationOnExit = 	delayAtGate._restoreEntityLocationOnExit_DefaultValue_xjal();
		delayAtGate.forceStatisticsCollection = 	delayAtGate._forceStatisticsCollection_DefaultValue_xjal();
		
	}

	@MireMexInternalCodegenAPI
	private void postInitDelayAtGate(Delay<T> delayAtGate, TableInput arg) {
	
		
	}


	/**
	 * Removes the map entry before releasing the route, so the map no longer holds the agent once
	 * releaseRoute runs. An agent with no entry is ignored.
	 */
	private void removeRouteState(Agent agent) {
		AgentState as = agentStates.remove(agent);
		if (as != null) {
			as.releaseRoute();
		}
	}

	/**
	 * Takes an agent out of this block from outside its flow. It returns null for an agent with no
	 * state here and otherwise returns the agent after dropping its route state.
	 */
	@MireMexInternalAPI
	public Agent remove(Agent item, FlowchartBlock atBlock) {
		AgentState as = agentStates.get(item);
		if (as == null) {
			return null;
		}

		// A positive gate time means onDelayAtGateEnter took the agent out of its level system, so
		// an agent pulled from delayAtGate or levelGateProcess is added back to the level system
		// of the gate it started from. Example: with a time of 4 s and the agent in delayAtGate,
		// the removal succeeds and addAgent2 runs on the source gate's level. Otherwise each block
		// is tried in turn until one gives the agent back.
		if (as.timeToReachPairedPort > 0
				&& (delayAtGate.remove(item, atBlock) != null || levelGateProcess.remove(item, atBlock) != null)) {
			LevelGate source = (LevelGate) ((PortMovement) as.movement.getCurrentMovement()).getSource();
			getSettings().getLevelSystem(source.getLevel()).addAgent2(item);
		} else if (idle.remove(item, atBlock) == null && moveProcess.remove(item, atBlock) == null
				&& delayForRouteCalculation.remove(item, atBlock) == null
				&& levelGateProcess.remove(item, atBlock) == null
				&& delayAtGate.remove(item, atBlock) == null
				&& waitForRestrictedArea.remove(item, atBlock) == null
				&& liftProcess.remove(item, atBlock) == null) {
			// Reached when none of the embedded blocks that hold agents holds the agent.
			throw new RuntimeException();
		}

		// Runs after either branch, so the agent's route is released however it was taken out.
		removeRouteState(item);

		return item;
	}

	/**
	 * Needs an AgentState for the agent; enter and recalculateRouteAction create one before the
	 * agent reaches delayForRouteCalculation.
	 */
	private void startRouteFromDelay(Delay<T> thisD, T agent){
		agentStates.get(agent).startRoute();
	}

	/**
	 * Asks the agent's fleet for the delay converted to seconds, which matches the SECOND units of
	 * delayForRouteCalculation.
	 */
	private double getRouteCalculationDelay(Delay<T> thisD, T agent) {
		return TransporterExtension.ext(agent).getFleet().delayForRouteCalculation(agent, SECOND);
	}

	/**
	 * Picks the next branch from the agent's AgentState, which must have a movement, so startRoute
	 * must have run.
	 */
	private SelectOutputOut chooseOutput(T agent) {
		AgentState agentState = agentStates.get(agent);
		// Checks run in order: a finished movement exits even when routeInvalid is set, and an
		// invalid route is rebuilt before its current segment is looked at.
		if (agentState.movement.isFinished()) {
			return exitAction;
		}

		if (agentState.routeInvalid) {
			return recalculateRouteAction;
		}

		IMovement movement = agentState.movement.getCurrentMovement();
		if (movement instanceof PlainMovement) {
			return moveAction;
		}
		if (movement instanceof PortMovement) {
			PortMovement portMovement = (PortMovement) movement;
			MarkupPort source = portMovement.getSource();
			MarkupPort target = portMovement.getTarget();

			// Only segments from one level gate to another are handled. Any other port pair ends
			// in the internal error below.
			if (source instanceof LevelGate && target instanceof LevelGate) {
				if (source.getPairedPort() == target) {
					// Stored for delayAtGate and remove. Example: a gate whose
					// getTimeToReachPairedPort gives 5 s makes delayAtGate hold the agent 5 s,
					// while -1 is reported through error.
					agentState.timeToReachPairedPort = ((LevelGate) source).getTimeToReachPairedPort(agent, SECOND);
					if (agentState.timeToReachPairedPort < 0) {
						error(CraneErrorMessage.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getText(), "timeToReachPairedPort", 0);
					}
					return levelGateAction;
				}
				// Gates that are not paired with each other count as a lift ride when both of
				// their paired ports are lift ports.
				if (source.getPairedPort() instanceof LiftPortImpl && target.getPairedPort() instanceof LiftPortImpl) {
					return liftAction;
				}
			}

			throw error("Internal error: Incorrect PortMovement");
		}

		throw error("Internal error: Unsupported movement");
	}

	/**
	 * Runs as the agent enters levelGateProcess: it stops the agent and decides whether the hop
	 * may go ahead at once.
	 */
	private void prepareLevelGateMove(T agent) {
		PortMovement portMovement = (PortMovement) agentStates.get(agent).movement.getCurrentMovement();

		LevelGate source = (LevelGate) portMovement.getSource();
		LevelGate target = (LevelGate) portMovement.getTarget();
		
		MovableExtension itemExtension = MovableExtension.of(agent);
		itemExtension.stopMovement();

		// The exit point is worked out at the gate and lifted to the target level's z, so the
		// restricted areas are checked where the agent will appear.
		Position location = (Position) DoubleUtils.getPositionAtGate(agent.getPosition(), source, target);
		location.z = target.getLevel().getZ();

		Iterator areaIterator = getSettings().getLevelSystem(target.getLevel()).getRestrictedAreas().findAreasAt(location, agent);
		// With no restricted area at the exit point, the delay ends at once. Otherwise every area
		// found is told the agent is ready, and the agent stays until a stopDelay, such as the one
		// in on_TryEnterToRestrictedAreaEvent_xjal.
		if (!areaIterator.hasNext()) {
			// no restricted areas, proceeding
			levelGateProcess.stopDelay(agent);
			return;
		}

		areaIterator.forEachRemaining((Consumer<RestrictedAreaData>) data -> {
			AreaNode<?> restrictedArea = data.getAreaNode();
			restrictedArea.notifyReadyToEnter2(agent);
		});
	}

	/**
	 * Removal from any embedded block ends in the onRemove hook; the route state itself is dropped
	 * by remove.
	 */
	private void onMoveProcessRemove(Delay<T> _this, T agent) {
		onRemove(agent);
	}

	/**
	 * Normal end of the post-lift wait: clears the transporter's lift, withdraws its
	 * ready-to-enter notices, and then puts it on the target level and resumes the route.
	 */
	private void onWaitForRestrictedAreaExit(Delay<T> _this, T agent) {
		TransporterExtension.ext(agent).setLift((Lift) null);
		AgentRestrictedAreaExtension itemArea = AgentRestrictedAreaExtension.of(agent);
		// The area nodes are copied into a list before notifyCancelReadyToEnter runs on each, so
		// the loop does not walk the live collection those calls may change.
		itemArea.getAreaNodes().stream().collect(Collectors.toList()).forEach(l -> l.notifyCancelReadyToEnter(agent));

		finishLevelGateMove(agent);
	}

	/**
	 * Same cleanup as a normal exit, but the agent is not placed on the target level; the onRemove
	 * hook runs instead.
	 */
	private void onWaitForRestrictedAreaRemove(Delay<T> _this, T agent) {
		TransporterExtension.ext(agent).setLift((Lift) null);
		AgentRestrictedAreaExtension itemArea = AgentRestrictedAreaExtension.of(agent);
		itemArea.getAreaNodes().stream().collect(Collectors.toList()).forEach(l -> l.notifyCancelReadyToEnter(agent));

		onRemove(agent);
	}

	/**
	 * Checks restricted areas at the agent's current point on its current level, where
	 * onLiftProcessExit placed it. With none the wait ends at once; otherwise each area is told
	 * the agent is ready.
	 */
	private void onWaitForRestrictedAreaEnter(Delay<T> _this, T agent, double ticks) {
		Iterator areaIterator = getSettings().getLevelSystem(agent.getLevel()).getRestrictedAreas().findAreasAt(agent.getXYZ(), agent);
		if (!areaIterator.hasNext()) {
			waitForRestrictedArea.stopDelay(agent);
			return;
		}

		areaIterator.forEachRemaining((Consumer<RestrictedAreaData>) data -> {
			AreaNode<?> restrictedArea = data.getAreaNode();
			restrictedArea.notifyReadyToEnter2(agent);
		});
	}

	/**
	 * Withdraws the agent's ready-to-enter notices, which prepareLevelGateMove may have sent,
	 * before the onRemove hook.
	 */
	private void onLevelGateProcessRemove(Delay<T> _this, T agent) {
		AgentRestrictedAreaExtension itemArea = AgentRestrictedAreaExtension.of(agent);
		itemArea.getAreaNodes().stream().collect(Collectors.toList()).forEach(l -> l.notifyCancelReadyToEnter(agent));

		onRemove(agent);
	}

	/**
	 * Withdraws ready-to-enter notices first, and only then moves the agent across to the target
	 * level.
	 */
	private void onLevelGateProcessExit(Delay<T> _this, T agent) {
		AgentRestrictedAreaExtension itemArea = AgentRestrictedAreaExtension.of(agent);
		itemArea.getAreaNodes().stream().collect(Collectors.toList()).forEach(l -> l.notifyCancelReadyToEnter(agent));

		moveToTargetLevel(agent);
	}

	private void onLevelGateProcessEnter(Delay<T> _this, T agent, double ticks) {
		prepareLevelGateMove(agent);
	}

	/**
	 * A default state has no target, so startRoute asks destinationLocation. Any existing entry
	 * for the agent is replaced.
	 */
	private void putDefaultRouteState(T agent) {
		agentStates.put(agent, new AgentState(agent));
	}

	private void onEnterTransfer(PlainTransfer<T> _this, T agent) {
		putDefaultRouteState(agent);
		onEnter(agent);
	}

	/**
	 * Drops the route state before the onExit hook, so the hook sees the agent with no registered
	 * route.
	 */
	private void onExitAction(SelectOutputOut<T> _this, T agent) {
		MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Exit action {item=%s}", agent);
		removeRouteState(agent);
		onExit(agent);
	}

	/**
	 * Replaces the agent's state with a fresh one that keeps the old target. The agent then goes
	 * on to delayForRouteCalculation, whose exit calls startRoute on the new state.
	 */
	private void onRecalculateRouteAction(SelectOutputOut<T> _this, T agent) {
		MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Recalculate route action {item=%s}", agent);
		AgentState r = agentStates.get(agent);
		removeRouteState(agent);
		// The new state has routeInvalid false and no movement, so chooseOutput will judge the
		// rebuilt route from its first segment.
		putRouteState(agent, r.targetLocation);
	}

	private void putRouteState(T agent, ILocation targetLocation) {
		agentStates.put(agent, new AgentState(agent, targetLocation));
	}

	/**
	 * Always zero, so idle passes agents straight on.
	 */
	private double getIdleDelay(Delay<T> _this, T agent) {
		return 0;
	}

	private void onIdleRemove(Delay<T> _this, T agent) {
		onRemove(agent);
	}

	/**
	 * Throws RuntimeException when the transporter has no current location; startRoute uses the
	 * result for the source attractor.
	 */
	private ILocation requireCurrentLocation(T agent) {
		TransporterExtension transporterExt = TransporterExtension.ext(agent);
		ILocation locationFrom = transporterExt.getCurrentLocation();
		if (locationFrom == null) {
			throw new RuntimeException("Incorrect source location");
		}
		return locationFrom;
	}

	/**
	 * Records the lift's main landing on the transporter, then sets the agent's level and places
	 * it at the target gate's centroid. It does not join that level's system here;
	 * finishLevelGateMove adds it after waitForRestrictedArea lets it go.
	 */
	private void onLiftProcessExit(InternalFlowchart_xjal<Agent> _this, Agent agent) {
		AgentState agentState = agentStates.get(agent);
		TransporterExtension.ext(agent).setLift(agentState.getLift().getMainLanding());
		PortMovement movement = (PortMovement) agentState.movement.getCurrentMovement();
		LevelGate targetLevelGate = (LevelGate) movement.getTarget();
		getSettings().getLevelSystem(targetLevelGate.getLevel());
		Level targetLevel = targetLevelGate.getLevel();
		agent.setLevel(targetLevel);
		DoubleUtils.placeAgent(agent, targetLevel, targetLevelGate.getCentroid());
	}

	private LiftPortImpl getTargetLiftPort(InternalFlowchart_xjal<Agent> _this, Agent agent) {
		return agentStates.get(agent).getTargetLiftPort();
	}

	private LiftPortImpl getSourceLiftPort(InternalFlowchart_xjal<Agent> _this, Agent agent) {
		return agentStates.get(agent).getSourceLiftPort();
	}

	private Lift getFlowchartLift(InternalFlowchart_xjal<Agent> _this, Agent agent) {
		return agentStates.get(agent).getLift();
	}

	/**
	 * Only logs, like onLiftAction and onLevelGateAction.
	 */
	private void onMoveAction(SelectOutputOut<T> _this, T agent) {
		MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Move action {item=%s}", agent);
	}

	private void onLiftAction(SelectOutputOut<T> _this, T agent) {
		MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Lift action {item=%s}", agent);
	}

	private void onLevelGateAction(SelectOutputOut<T> _this, T agent) {
		MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Level gate action {item=%s}", agent);
	}

	private SelectOutputOut selectOutput(SelectOutputIn<T> _this, T agent) {
		return chooseOutput(agent);
	}

	private void onRouteCalculationRemove(Delay<T> _this, T agent) {
		onRemove(agent);
	}

	/**
	 * Finds a route from the agent's current level and XYZ. The second parameter, sourceLocation,
	 * holds the route's target, and null falls back to destinationLocation.
	 */
	private NavigationRoute findRoute2(T agent, ILocation sourceLocation) {
		LocationXYZ source = new LocationXYZ(agent.getLevel(), agent.getXYZ());

		Point targetPosition = null;
		if (sourceLocation == null) {
			sourceLocation = destinationLocation(agent);
		}
		NavigationRoute route = getSettings().findRoute(agent, source, sourceLocation, true);
		// When no route exists, a path-not-found animator is shown at the target point in the
		// agent's space. error is then called with the agent, both level names (null for a missing
		// level) and both positions, and the null route is returned if error returns.
		if (route == null) {
			targetPosition = MarkupUtils.getPoint(sourceLocation);
			agent.getSpace();
			PathNotFoundAnimator targetAnim =
					new PathNotFoundAnimator(agent, targetPosition);
			AnimatorShapeGroups.getShapeGroup(agent.getSpace()).addAnimator(targetAnim);
			targetAnim.show();

			this.error("Path not found! {agent=%s, source={level=%s, pos=%s}, target={level=%s, pos=%s}}", agent, agent.getLevel() == null ? null : agent.getLevel().getName(), agent.getXYZ(), sourceLocation.getLevel() == null ? null : sourceLocation.getLevel().getName(), targetPosition);
		}
		return route;
	} 

	/**
	 * Finishes a gate hop when the agent leaves levelGateProcess: it carries the agent to the exit
	 * point on the target level and resumes its route.
	 */
	private void moveToTargetLevel(T agent) {
		AgentState agentState = agentStates.get(agent);
		PortMovement portMovement = (PortMovement) agentState.movement.getCurrentMovement();

		LevelGate source = (LevelGate) portMovement.getSource();
		LevelGate target = (LevelGate) portMovement.getTarget();

		MovableExtension itemExtension = MovableExtension.of(agent);
		itemExtension.stopMovement();
		// Order matters: the agent leaves the source level system while its level is still the
		// source, and joins the target system only after its level and position are set to the
		// exit point.
		Position location = (Position) DoubleUtils.getPositionAtGate(agent.getPosition(), source, target);
		location.z = target.getLevel().getZ();
		LevelSystem levelFrom = getSettings().getLevelSystem(source.getLevel());
		LevelSystem levelTo = getSettings().getLevelSystem(target.getLevel());
		levelFrom.removeAgent(agent);
		agent.setLevel(target.getLevel());
		agent.setPosition(location);
		levelTo.addAgent2(agent);
		FreeSpaceAgent freeSpaceAgent = (FreeSpaceAgent) MovableExtension.of(agent).getMovable();
		// The free-space agent is marked as having changed level before continueMovement resumes
		// the route.
		freeSpaceAgent.setLevelChanged(true);
		agentState.movement.continueMovement();
	}

	private double currentTime() {
		return time();
	}

	/**
	 * Finishes a lift ride: places the agent at the target gate's centroid on the target level,
	 * adds it to that level's system, and resumes the route.
	 */
	private void finishLevelGateMove(T agent) {
		AgentState agentState = agentStates.get(agent);
		PortMovement portMovement = (PortMovement) agentState.movement.getCurrentMovement();

		LevelGate target = (LevelGate) portMovement.getTarget();

		LevelSystem levelTo = getSettings().getLevelSystem(target.getLevel());
		Level targetLevel = target.getLevel();
		agent.setLevel(targetLevel);
		DoubleUtils.placeAgent(agent, targetLevel, target.getCentroid());
		levelTo.addAgent2(agent);
		agentState.movement.continueMovement();
	}

	/**
	 * In seconds, because chooseOutput asked getTimeToReachPairedPort for SECOND and delayAtGate
	 * uses SECOND.
	 */
	private double getGateDelay(Delay<T> thisD, T agent) {
		return agentStates.get(agent).timeToReachPairedPort;
	}

	/**
	 * A positive gate time takes the agent, and any trailers it tows, out of their level systems
	 * for the hop. The agent rejoins a level system in moveToTargetLevel, or in remove if it is
	 * taken out early. With a time of 0 the agent stays in its level system.
	 */
	private void onDelayAtGateEnter(Delay<T> _this, T agent, double ticks) {
		if (agentStates.get(agent).timeToReachPairedPort > 0) {
			LevelSystem levelSystem = getSettings().getLevelSystem(agent.getLevel());
			levelSystem.removeAgent(agent);
			if (TuggerUtils.hasTrailers(agent)) {
				((TransporterExtension) agent.ext(TransporterExtension.class)).getTrailers().forEach(t -> {
					getSettings().getLevelSystem(t.getLevel()).removeTrailer(t);
				});
			}
		}
	}

	private void onDelayAtGateRemove(Delay<T> _this, T agent) {
		onRemove(agent);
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
	
	/**
	 * Point offsets of the three-point icon polyline. The DX, DY and DZ arrays are read together
	 * by index.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _iconLine3_pointsDX_xjal() {
		return new double[] {0,4,0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconLine3_pointsDY_xjal() {
		return new double[] {0,4,8};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconLine3_pointsDZ_xjal() {
		return new double[] {0,0,0};
	}
	/**
	 * Point offsets of the four-point icon polyline, read by index like the ones above.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDX_xjal() {
		return new double[] {0,0,10,10};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDY_xjal() {
		return new double[] {0,4,4,0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline_pointsDZ_xjal() {
		return new double[] {0,0,0,0};
	}
	
	/**
	 * level Settings
	 */
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
	 
		// level1 is given no elements.
		level1.addAll(new LevelElement[]{
		});
	}	

	/**
	 * Null until createLevels has run.
	 */
	@Override
	public Level[] getLevels() {
		return levels2;
	}

	/**
	 * creates the icon shapes
	 */
	@MireMexInternalCodegenAPI
	private void initFlowcharts() {
	    // Only creates the icon shapes; initEvents groups all but rectangle into iconMnemonic, and
	    // doCreate puts rectangle and that group into icon.
	    rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 280.0, -515.0, (double)0, (double)0, null, ColorConstants.purple, (double)40.0, (double)30.0, (double)10.0, (double)1.0, LINE_STYLE_SOLID);
		iconOval3 = new ShapeOval(SHAPE_DRAW_2D, true, -4.0, 6.0, (double)0, (double)0, null, ColorConstants.white, (double)2.0, (double)2.0, (double)10.0, (double)1.0, LINE_STYLE_SOLID);
		iconLine5 = new ShapeLine(SHAPE_DRAW_2D, true, 1.0, -1.0, (double)0, ColorConstants.white, (double)8.0, 0, 0, (double)2.0, (double)10.0, LINE_STYLE_SOLID);
		iconLine3 = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.0, -5.0, (double)0, ColorConstants.white, null, 3, 
	          _iconLine3_pointsDX_xjal() , 
	          _iconLine3_pointsDY_xjal() , 
	          _iconLine3_pointsDZ_xjal() , false, 10.0, (double)2.0, LINE_STYLE_SOLID);
		oval = new ShapeOval(SHAPE_DRAW_2D, true, -11.5, -6.5, (double)0, (double)0, null, ColorConstants.white, (double)2.0, (double)2.0, (double)10.0, (double)1.0, LINE_STYLE_SOLID);
		arc = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, (double)0, (double)0, ColorConstants.white, null, (double)5.0, (double)5.0, (double)10.0, 0.0, 3.141592653589793, Math.PI/2, (double)2.0, LINE_STYLE_SOLID);
		arc1 = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, (double)0, (double)0, ColorConstants.white, null, (double)8.0, (double)8.0, (double)10.0, 0.0, 3.141592653589793, Math.PI/2, (double)2.0, LINE_STYLE_SOLID);
		polyline = new ShapePolyLine(SHAPE_DRAW_2D, true, -12.0, -2.0, (double)0, ColorConstants.white, null, 4, 
          _polyline_pointsDX_xjal() , 
          _polyline_pointsDY_xjal() , 
          _polyline_pointsDZ_xjal() , false, 10.0, (double)2.0, LINE_STYLE_SOLID);
		iconOval4 = new ShapeOval(SHAPE_DRAW_2D, true, -10.0, 6.0, (double)0, (double)0, null, ColorConstants.white, (double)2.0, (double)2.0, (double)10.0, (double)1.0, LINE_STYLE_SOLID);
	}

	/**
	 * groups the icon shapes into the mnemonic
	 */
	@MireMexInternalCodegenAPI
	private void initEvents() {
		// Groups the eight small shapes at (302, -498). rectangle is left out and joins the icon
		// separately in doCreate.
		iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 302.0, -498.0, 0.0, 0.0,
				new Object[]{iconOval3, iconLine5, iconLine3, oval, arc, arc1, polyline, iconOval4});
	}

	@MireMexInternalCodegenAPI
	private void initDataSets() {
	}	

	/**
	 * Creates level1, appends it after the base class's levels, and then builds the icon shapes.
	 */
	private void createLevels() {
		level1 	= new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);

		levels2 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});

		initFlowcharts();
	}

	@Override
	/**
	 * @return ShapeTopLevelPresentationGroup
	 */
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@Override
	/**
	 * @return ShapeModelElementsGroup
	 */
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}
		
	
	/**
	 * Names the two boundary ports by identity; any other port goes to the base class.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(Port<?,?> port) {
		if(port == in) {
			return "in";
		}
		if(port == out) {
			return "out";
		}
		return super.getNameOf(port);
	}

	
/**
 * Creates the embedded blocks, levels and owner lookups at once through initialize; doCreate
 * configures them later.
 */
public FreeSpaceSendTo_xjal(Engine _engine, Agent _owner, AgentList<? extends com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal> _population) {
		super(_engine, _owner, _population);
		initialize();		
	}

	/**
	 * Refreshes store, retrieve and transporterFleet, which are all found through the owner.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()	{
		super.onOwnerChanged_xjal();
		onOwnerSet();
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initialize();		
	}

	/**
	 * Creates all 14 embedded blocks, then the level and icon shapes, then caches the owner
	 * lookups. It runs from the full constructor and from instantiateBaseStructure_xjal.
	 */
	@MireMexInternalCodegenAPI
	private void initialize() {
		delayForRouteCalculation = 							instantiate_delayForRouteCalculation_xjal();
		exitAction = 										instantiate_exitAction_xjal();
		selectProcess = 									instantiate_selectProcess_xjal();
		levelGateAction = 									instantiate_levelGateAction_xjal();
		liftAction = 										instantiate_liftAction_xjal();
		moveAction = 										instantiate_moveAction_xjal();
		moveProcess = 										instantiate_moveProcess_xjal();
		liftProcess = 										instantiate_liftProcess_xjal();
		idle = 												instantiate_idle_xjal();
		recalculateRouteAction = 							instantiate_recalculateRouteAction_xjal();
		enter = 											instantiate_enter_xjal();
		levelGateProcess = 									instantiate_levelGateProcess_xjal();
		waitForRestrictedArea = 							instantiate_waitForRestrictedArea_xjal();
		delayAtGate = 										instantiate_delayAtGate_xjal();
		
		createLevels();
		onOwnerSet();
	}

	/**
	 * Each lookup may give null when no matching owner exists in the chain.
	 */
	@MireMexInternalCodegenAPI
	private void onOwnerSet() {
		
		store = get_Store();
		
		retrieve = get_Retrieve();
		
		transporterFleet = get_TransporterFleet();
		
	}

/**
 * Leaves every block null; instantiateBaseStructure_xjal must run initialize before doCreate can
 * use them.
 */
public FreeSpaceSendTo_xjal() { 		
	
    // default args constructor
    }


	@MireMexInternalCodegenAPI
	private void resetPlainVariables() {
		
	}
	

	/**
	 * Sets up the icon and presentation, configures and creates each embedded block, and then
	 * wires their ports. initEvents must run before icon is built, because icon holds
	 * iconMnemonic.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		resetPlainVariables();
		setupPlainVariables();
        Map customObject = (Map) ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
        
		initEvents();
        
		addLevelElements();		
		
		level1.initialize(); 
		

		// The presentation is built over level1 with no environment rotation, environment
		// intensity 1.0, the environment used for background and lighting, no skybox and a silver
		// background.
		presentation.initialize_xjal(false, false, new Object[]{level1});    
		presentation.getConfiguration3D().setEnvironmentRotationX(0.0f);
		presentation.getConfiguration3D().setEnvironmentRotationY(0.0f);
		presentation.getConfiguration3D().setEnvironmentRotationZ(0.0f);
		presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		resetPlainVariables();
		
		// The icon holds the frame rectangle and the mnemonic group from initEvents, with icon
		// offsets of (280, -510).
		icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal.icon", "modelElementDescriptors"), true, true, new Object[]{rectangle, iconMnemonic});
		icon.setIconOffsets(280.0, -510.0);

		// Each block is configured and then created with createAsEmbedded. The port connections
		// below come after every block exists.
		initDelayForRouteCalculation(delayForRouteCalculation, (TableInput)null);
		
	    setDelaySpeed(delayForRouteCalculation, (TableInput)null);
	
		
		delayForRouteCalculation.createAsEmbedded();
		
		initExitAction(exitAction, (TableInput)null);
		
		postInitExitAction(exitAction, (TableInput)null);
	
		
		exitAction.createAsEmbedded();
		
		initSelectProcess(selectProcess, (TableInput)null);
		
		postInitSelectProcess(selectProcess, null);
	
		
		selectProcess.createAsEmbedded();
		
		initLevelGateAction(levelGateAction, (TableInput)null);
		
		postInitLevelGateAction(levelGateAction, (TableInput)null);
	
		
		levelGateAction.createAsEmbedded();
		
		initLiftAction(liftAction, (TableInput)null);
		
		postInitLiftAction(liftAction, null);
	
		
		liftAction.createAsEmbedded();
		
		initMoveAction(moveAction, null);
		
		postInitMoveAction(moveAction, null);
	
		
		moveAction.createAsEmbedded();
		
		initMoveProcess(moveProcess, (TableInput)null);
		
		postInitMoveProcess(moveProcess, (TableInput)null);
	
		
		moveProcess.createAsEmbedded();
		
		initLiftProcess(liftProcess, (TableInput)null);
		
		postInitLiftProcess(liftProcess, (TableInput)null);
	
		
		liftProcess.createAsEmbedded();
		
		initIdle(idle, (TableInput)null);
		
		postInitIdle(idle, (TableInput)null);
	
		
		idle.createAsEmbedded();
		
		initRecalculateRouteAction(recalculateRouteAction, null);
		setRecalculateRouteSpeed(recalculateRouteAction, null);
		
		
		recalculateRouteAction.createAsEmbedded();
		
		initEnter(enter, (TableInput)null);
		
		postInitEnter(enter, null);
	
		
		enter.createAsEmbedded();
		
		initLevelGateProcess(levelGateProcess, (TableInput)null);
		
		postInitLevelGateProcess(levelGateProcess, (TableInput)null);
	
		
		levelGateProcess.createAsEmbedded();
		
		initWaitForRestrictedArea(waitForRestrictedArea, (TableInput)null);
		
		postInitWaitForRestrictedArea(waitForRestrictedArea, (TableInput)null);
	
		
		waitForRestrictedArea.createAsEmbedded();
		
		initDelayAtGate(delayAtGate, (TableInput)null);
		
		postInitDelayAtGate(delayAtGate, (TableInput)null);
	
		
		delayAtGate.createAsEmbedded();
		
		
		
		// Wiring: enter and recalculateRouteAction feed delayForRouteCalculation. moveProcess,
		// delayForRouteCalculation, levelGateProcess and waitForRestrictedArea all feed idle,
		// which feeds selectProcess. moveAction leads to moveProcess, liftAction to liftProcess
		// and then waitForRestrictedArea, and levelGateAction to delayAtGate and then
		// levelGateProcess.
		out.map((Port) exitAction.out);
	    moveAction.out.connect((Port) moveProcess.in);
	    moveProcess.out.connect((Port) idle.in);
	    liftAction.out.connect(liftProcess.in);
	    delayForRouteCalculation.out.connect((Port) idle.in);
	    idle.out.connect((Port) selectProcess.in);
	    recalculateRouteAction.out.connect((Port) delayForRouteCalculation.in);
	    in.map((Port) enter.in);
	    enter.out.connect((Port) delayForRouteCalculation.in);
	    levelGateProcess.out.connect((Port) idle.in);
	    liftProcess.out.connect((Port) waitForRestrictedArea.in);
	    waitForRestrictedArea.out.connect((Port) idle.in);
	    levelGateAction.out.connect((Port) delayAtGate.in);
	    delayAtGate.out.connect((Port) levelGateProcess.in);
		
		
		
      setupInitialConditions_xjal(com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal.class);      
   
		initDataSets();
		
	} 

	/**
	 * Starts the base class first, then each embedded block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		delayForRouteCalculation.startAsEmbedded();

		exitAction.startAsEmbedded();

		selectProcess.startAsEmbedded();

		levelGateAction.startAsEmbedded();

		liftAction.startAsEmbedded();

		moveAction.startAsEmbedded();

		moveProcess.startAsEmbedded();

		liftProcess.startAsEmbedded();

		idle.startAsEmbedded();

		recalculateRouteAction.startAsEmbedded();

		enter.startAsEmbedded();

		levelGateProcess.startAsEmbedded();

		waitForRestrictedArea.startAsEmbedded();

		delayAtGate.startAsEmbedded();
 
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupPlainVariables();
	}
	
    @MireMexInternalCodegenAPI
    private void setupPlainVariables() {
    }

    
    /**
     * Gives the owner when it is a TransporterFleet, otherwise null.
     */
    public TransporterFleet get_TransporterFleet() {
    	Agent p = getOwner();
    	if(p instanceof TransporterFleet) {
    		return (TransporterFleet)p;
    	}
    	
    	return null;
    	
    }
    
    /**
     * Tries the owner first and then the SeizeTransporter reachable from a ReleaseTransporter
     * owner. The first non-null result wins, and null means neither holds one.
     */
    public com.miremex.libraries.material_handling.SeizeTransporter get_SeizeTransporter() {
    	Agent p = getOwner();
    	if(p instanceof com.miremex.libraries.material_handling.SeizeTransporter) {
    		return (com.miremex.libraries.material_handling.SeizeTransporter)p;
    	}
		com.miremex.libraries.material_handling.ReleaseTransporter release_p = get_ReleaseTransporter();
		if(release_p != null) {
			com.miremex.libraries.material_handling.SeizeTransporter _value = release_p.get_SeizeTransporter();
			if(_value != null) {
				return _value;
			} 
	    }
    	
    	return null;
    	
    }
    
    /**
     * Gives the owner when it is a ReleaseTransporter, otherwise null.
     */
    public com.miremex.libraries.material_handling.ReleaseTransporter get_ReleaseTransporter() {
    	Agent p = getOwner();
    	if(p instanceof com.miremex.libraries.material_handling.ReleaseTransporter) {
    		return (com.miremex.libraries.material_handling.ReleaseTransporter)p;
    	}
    	
    	return null;
    	
    }
    
    /**
     * Tries the owner, then the SeizeTransporter found above, then the ReleaseTransporter owner,
     * and returns the first non-null MoveByTransporter.
     */
    public com.miremex.libraries.material_handling.MoveByTransporter get_MoveByTransporter() {
    	Agent p = getOwner();
    	if(p instanceof com.miremex.libraries.material_handling.MoveByTransporter) {
    		return (com.miremex.libraries.material_handling.MoveByTransporter)p;
    	}
		com.miremex.libraries.material_handling.SeizeTransporter seize_p = get_SeizeTransporter();
		if(seize_p != null) {
			com.miremex.libraries.material_handling.MoveByTransporter _value = seize_p.get_MoveByTransporter();
			if(_value != null) {
				return _value;
			} 
		}
		com.miremex.libraries.material_handling.ReleaseTransporter release_p = get_ReleaseTransporter();
		if(release_p != null) {
			com.miremex.libraries.material_handling.MoveByTransporter _value = release_p.get_MoveByTransporter();
			if(_value != null) {
				return _value;
			} 
	    }
    	
    	return null;
    	
    }
    
    /**
     * Asks the seize, release and move-by owners in that order and returns the first non-null
     * Store. Each lookup starts from getOwner, so the result changes with the owner, which is why
     * onOwnerSet refreshes it.
     */
    public Store get_Store() {
		com.miremex.libraries.material_handling.SeizeTransporter seize_p = get_SeizeTransporter();
		if(seize_p != null) {
			Store _value = seize_p.get_Store();
			if(_value != null) {
				return _value;
			} 
		}
		com.miremex.libraries.material_handling.ReleaseTransporter release_p = get_ReleaseTransporter();
		if(release_p != null) {
			Store _value = release_p.get_Store();
			if(_value != null) {
				return _value;
			} 
		}
		com.miremex.libraries.material_handling.MoveByTransporter moveby_p = get_MoveByTransporter();
		if(moveby_p != null) {
			Store _value = moveby_p.get_Store();
			if(_value != null) {
				return _value;
			} 
	    }
    	
    	return null;
    	
    }
    
    /**
     * Same lookup order as get_Store, for the Retrieve block.
     */
    public Retrieve get_Retrieve() {
		com.miremex.libraries.material_handling.SeizeTransporter seize_p = get_SeizeTransporter();
		if(seize_p != null) {
			Retrieve _value = seize_p.get_Retrieve();
			if(_value != null) {
				return _value;
			} 
		}
		com.miremex.libraries.material_handling.ReleaseTransporter release_p = get_ReleaseTransporter();
		if(release_p != null) {
			Retrieve _value = release_p.get_Retrieve();
			if(_value != null) {
				return _value;
			} 
		}
		com.miremex.libraries.material_handling.MoveByTransporter moveby_p = get_MoveByTransporter();
		if(moveby_p != null) {
			Retrieve _value = moveby_p.get_Retrieve();
			if(_value != null) {
				return _value;
			} 
	    }
    	
    	return null;
    	
    }
    
	@Override
	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
		return _childrenCommonAnimationSettings_xjal;
	}
	
		
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean getChildrenLinkToAgentDrawAboveAgents_xjal()	{
		return false;
	}

	
	@MireMexInternalCodegenAPI
	@Override
	public void drawLinksToAgents(boolean drawAboveAgents, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(drawAboveAgents, animator);
	}	 

	
	/**
	 * Returns the base class's list, or a new list when that is null, with the 14 embedded blocks
	 * appended in creation order.
	 */
	@Override
	/**
	 * @return List<Object>
	 */
	public List<Object> getEmbeddedObjects() {
		List<Object> obs = super.getEmbeddedObjects();
		if(obs == null) {
		    obs = new LinkedList<Object>();
      }
		obs.add(delayForRouteCalculation);
		obs.add(exitAction);
		obs.add(selectProcess);
		obs.add(levelGateAction);
		obs.add(liftAction);
		obs.add(moveAction);
		obs.add(moveProcess);
		obs.add(liftProcess);
		obs.add(idle);
		obs.add(recalculateRouteAction);
		obs.add(enter);
		obs.add(levelGateProcess);
		obs.add(waitForRestrictedArea);
		obs.add(delayAtGate);
		
		return obs;
	}
	@Override
	public AgentList<? extends com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal> getPopulation() {
		return (AgentList<?extends FreeSpaceSendTo_xjal>) super.getPopulation();
	}
	
	
	@Override
	public java.util.List<? extends FreeSpaceSendTo_xjal> agentsInRange(double distance) {
		return (java.util.List<? extends FreeSpaceSendTo_xjal>)super.agentsInRange(distance);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) {
		return false;
	}

	/**
	 * Destroys the two ports first, then each embedded block, and the base class last.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {				
		in.onDestroy();
		
		out.onDestroy();
		
		delayForRouteCalculation.onDestroy();
		
		exitAction.onDestroy();
		
		selectProcess.onDestroy();
		
		levelGateAction.onDestroy();
		
		liftAction.onDestroy();
		
		moveAction.onDestroy();
		
		moveProcess.onDestroy();
		
		liftProcess.onDestroy();
		
		idle.onDestroy();
		
		recalculateRouteAction.onDestroy();
		
		enter.onDestroy();
		
		levelGateProcess.onDestroy();
		
		waitForRestrictedArea.onDestroy();
		
		delayAtGate.onDestroy();
		super.onDestroy();
	}
	

	/**
	 * Finishes the base class first, then each embedded block.
	 */
	@Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
		super.doFinish();				
		delayForRouteCalculation.doFinish();
		
		exitAction.doFinish();
		
		selectProcess.doFinish();
		
		levelGateAction.doFinish();
		
		liftAction.doFinish();
		
		moveAction.doFinish();
		
		moveProcess.doFinish();
		
		liftProcess.doFinish();
		
		idle.doFinish();
		
		recalculateRouteAction.doFinish();
		
		enter.doFinish();
		
		levelGateProcess.doFinish();
		
		waitForRestrictedArea.doFinish();
		
		delayAtGate.doFinish();
  }

	/**
	 * Retry event that carries one agent. When executed, it hands the agent to the owning block's
	 * on_TryEnterToRestrictedAreaEvent_xjal.
	 */
	public static class TryEnterToRestrictedAreaEvent<T extends Agent> extends DynamicEvent {
			
    public T agent;
    
    /**
     * Schedules relative to now, with absoluteTime false.
     */
    public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal _owner, double scheduleTime, T agent) {
        this(_owner, scheduleTime, false, agent);
	}
    
	public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal _owner, double scheduledTime, TimeUnits timeUnit, T agent) {
		this(_owner, scheduledTime, timeUnit, false, agent);
	}
	
	/**
	 * The other constructors chain to this one or to the one taking units.
	 */
	public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal _owner, double scheduledTime, boolean absoluteTime, T agent) {
		super(_owner, scheduledTime, absoluteTime);
		this.agent = agent;
	}
	
	
	public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal _owner, double scheduledTime, TimeUnits timeUnit, boolean absoluteTime, T agent) {
		super(_owner, scheduledTime, timeUnit, absoluteTime);
		this.agent = agent;
	}
                
                /**
                 * The owner returned by getAgent must be a FreeSpaceSendTo_xjal, since it is cast
                 * to one before the handler is called.
                 */
                @Override
                @MireMexInternalCodegenAPI  
                public void execute() {
			super.execute();
                  FreeSpaceSendTo_xjal<T> block = (FreeSpaceSendTo_xjal<T>) getAgent();
			  block.on_TryEnterToRestrictedAreaEvent_xjal(agent);
			}
        
  }
	
}
