package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.Statechart;
import com.miremex.engine.TimeUnits;
import java.util.Collection;
import java.util.Set;

/**
 * Car agent whose behaviour runs on the control statechart. Timed actions are DynamicEvent
 * subclasses, and each one calls back into a handler on the car that scheduled it.
 */
public class Car_xjal extends Agent implements ICar

	{
	
	private double acceleration;
	private Graph<PhysicalNode, PhysicalArc>.Node currentNode2;
	@MireMexInternalCodegenAPI
	protected static final int CLASS_VERSION = 1;
	
	@MireMexInternalCodegenAPI
	protected static final int CODEGEN_FLAG_D = 1;
	/**
	 * This car's own control statechart. control_state.getStatechart reaches it by this field
	 * name.
	 */
	public Statechart<control_state> control = new Statechart<>(this, (short) 7);
	
	enum PositionKind {
		ON_TRAJECTORY, CROSSING, MERGING, SPLIT
	}
	
	/**
	 * States of the control statechart. Constants that override containerState() sit inside the
	 * state they return; the rest have no container here and are top-level. The deepest chain is
	 * moving, movingInLane, inLane, atMultilaneRoadSegment, atRoadMarkup. Changing one return
	 * value moves that state and everything nested under it.
	 */
	public enum control_state implements IStatechartState<Car_xjal, control_state> {

		notInNetwork,
		atSourceNode,
		atRoadMarkup,
		atPhysicalArc {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetLogicalNode,
		atWrongPhysicalNode {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atMultilaneRoadSegment {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		inLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atMultilaneRoadSegment;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		changingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atMultilaneRoadSegment;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		onLaneChangingTrajectory {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetStopLineChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		movingInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		movingToSideStopInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		approachingSideStop {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atSideStop,
		leavingSideStop {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode2,
		unableToReserveParkingPlace {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNodeInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		moving {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		atTargetStopLineInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		beforeTargetStopLineInLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNodeChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		beforeTargetStopLineChangingLane {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		tryingToFindRouteAtNode1,
		branch10,
		branch6,
		branch {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch1 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch2 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch4 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch12 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch13,
		branch9 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch5 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch7,
		branch8 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch14 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		branch11,
		removedFromNetworkOk,
		couldNotImmediatelyLeaveTargetNode,
		couldNotFollowRouteToDestination4,
		couldNotFollowRouteToDestination3 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return atRoadMarkup;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotImmediatelyLeaveStopLine {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return movingInLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination1,
		couldNotReserveParkingPlace {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination2 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return inLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination4 {
			@MireMexInternalCodegenAPI public control_state containerState() {
				return changingLane;
			}

			@Override
			public Enum getContainerState() {
				return containerState();
			}
		},
		couldNotFindRouteToDestination3,
		couldNotReserveParkingPlaceWhileJumping;

		// Lazily computed caches of the state hierarchy
		@MireMexInternalCodegenAPI private Collection<control_state> simpleStatesDeep;
		@MireMexInternalCodegenAPI private Set<control_state> fullState;
		@MireMexInternalCodegenAPI private Set<control_state> statesInside;

		@MireMexInternalCodegenAPI
		public Collection<control_state> getSimpleStatesDeep() {
			// The field is read once into a local, so the value tested for null is the one
			// returned. Enum constants are singletons, so each cache is built on the first call
			// and then shared by every car.
			Collection simpleStates = simpleStatesDeep;
			if (simpleStates == null) {
				simpleStatesDeep = simpleStates = calculateAllSimpleStatesDeep();
			}
			return simpleStates;
		}

		/**
		 * Same lazy pattern as getSimpleStatesDeep, and equally unsynchronized. Once set, the
		 * cached set is returned on every later call and never recomputed.
		 */
		public Set<control_state> getFullState() {
			Set full = fullState;
			if (full == null) {
				fullState = full = calculateFullState();
			}
			return full;
		}

		@MireMexInternalCodegenAPI
		public Set<control_state> getStatesInside() {
			Set inside = statesInside;
			if (inside == null) {
				statesInside = inside = calculateStatesInside();
			}
			return inside;
		}

		@Override
		@MireMexInternalCodegenAPI
		public Statechart<control_state> getStatechart(Car_xjal t) {
			return t.control;
		}
	}
	
	private enum RouteStage {
		INITIAL, PATH, TARGET
	}
	
	/**
	 * One-shot event that hands a control point to on_CallbackControlPointEvent_xjal when it
	 * fires. All constructors take a Car_xjal, so the cast in execute() always succeeds.
	 */
	public static class CallbackControlPointEvent extends DynamicEvent {

		/**
		 * Public and mutable, and read only when execute() runs. Reassigning it after scheduling
		 * changes which point the handler receives.
		 */
		public ControlPoint callbackControlPoint;
		/**
		 * Delegates with useShortLabel false. The time passed on reaches the superclass as its
		 * deltaTime_ argument.
		 */
		public CallbackControlPointEvent(Car_xjal agent_, double endTime_, ControlPoint callbackControlPoint) {
			this(agent_, endTime_, false, callbackControlPoint);
		}
		public CallbackControlPointEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_, ControlPoint callbackControlPoint) {
			this(agent_, endTime_, timeUnit_, false, callbackControlPoint);
		}
		public CallbackControlPointEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_, ControlPoint callbackControlPoint) {
			super(agent_, deltaTime_, useShortLabel_);
			this.callbackControlPoint = callbackControlPoint;
		}
		public CallbackControlPointEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_, ControlPoint callbackControlPoint) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
			this.callbackControlPoint = callbackControlPoint;
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			// The superclass execute() runs before the car's handler.
			super.execute();
			((Car_xjal)getAgent()).on_CallbackControlPointEvent_xjal(callbackControlPoint);
		}	
	}

	/**
	 * Carries no data. When it fires it only calls on_GiveWayEndEvent_xjal on its car.
	 */
	public static class GiveWayEndEvent extends DynamicEvent {

		/**
		 * Shorter constructors fill in useShortLabel as false and pass the time on unchanged.
		 */
		public GiveWayEndEvent(Car_xjal agent_, double endTime_) {
			this(agent_, endTime_, false);
		}
		public GiveWayEndEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_) {
			this(agent_, endTime_, timeUnit_, false);
		}
		public GiveWayEndEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_) {
			super(agent_, deltaTime_, useShortLabel_);
		}
		public GiveWayEndEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_GiveWayEndEvent_xjal();
		}	
	}

	/**
	 * Fires at the end of a segment and passes both fields to on_SegmentEndEvent_xjal. The fields
	 * are read at firing time, not at scheduling time.
	 */
	public static class SegmentEndEvent extends DynamicEvent {

		/**
		 * Public and mutable, and passed to the handler unchanged when the event fires.
		 */
		public boolean alsoProcessCallbackPoints;
		public ControlPoint callbackControlPoint;
		public SegmentEndEvent(Car_xjal agent_, double endTime_, boolean alsoProcessCallbackPoints, ControlPoint callbackControlPoint) {
			this(agent_, endTime_, false, alsoProcessCallbackPoints, callbackControlPoint);
		}
		public SegmentEndEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_, boolean alsoProcessCallbackPoints, ControlPoint callbackControlPoint) {
			this(agent_, endTime_, timeUnit_, false, alsoProcessCallbackPoints, callbackControlPoint);
		}
		public SegmentEndEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_, boolean alsoProcessCallbackPoints, ControlPoint callbackControlPoint) {
			super(agent_, deltaTime_, useShortLabel_);
			this.alsoProcessCallbackPoints = alsoProcessCallbackPoints;
			this.callbackControlPoint = callbackControlPoint;
		}
		public SegmentEndEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_, boolean alsoProcessCallbackPoints, ControlPoint callbackControlPoint) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
			this.alsoProcessCallbackPoints = alsoProcessCallbackPoints;
			this.callbackControlPoint = callbackControlPoint;
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			// The superclass execute() runs first, then the car's handler.
			super.execute();
			((Car_xjal)getAgent()).on_SegmentEndEvent_xjal(alsoProcessCallbackPoints, callbackControlPoint);
		}	
	}

	/**
	 * Carries no data. When it fires it calls on_StopEvent_xjal on its car.
	 */
	public static class StopEvent extends DynamicEvent {

		public StopEvent(Car_xjal agent_, double endTime_) {
			this(agent_, endTime_, false);
		}
		public StopEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_) {
			this(agent_, endTime_, timeUnit_, false);
		}
		public StopEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_) {
			super(agent_, deltaTime_, useShortLabel_);
		}
		public StopEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_StopEvent_xjal();
		}	
	}

	/**
	 * Carries no data. When it fires it calls on_TransparencyEndEvent_xjal on its car.
	 */
	public static class TransparencyEndEvent extends DynamicEvent {

		public TransparencyEndEvent(Car_xjal agent_, double endTime_) {
			this(agent_, endTime_, false);
		}
		public TransparencyEndEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_) {
			this(agent_, endTime_, timeUnit_, false);
		}
		public TransparencyEndEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_) {
			super(agent_, deltaTime_, useShortLabel_);
		}
		public TransparencyEndEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_TransparencyEndEvent_xjal();
		}	
	}

	/**
	 * Carries no data. When it fires it calls on_UnavailabilityForBeingNosedEndEvent_xjal on its
	 * car.
	 */
	public static class UnavailabilityForBeingNosedEndEvent extends DynamicEvent {

		public UnavailabilityForBeingNosedEndEvent(Car_xjal agent_, double endTime_) {
			this(agent_, endTime_, false);
		}
		public UnavailabilityForBeingNosedEndEvent(Car_xjal agent_, double endTime_, TimeUnits timeUnit_) {
			this(agent_, endTime_, timeUnit_, false);
		}
		public UnavailabilityForBeingNosedEndEvent(Car_xjal agent_, double deltaTime_, boolean useShortLabel_) {
			super(agent_, deltaTime_, useShortLabel_);
		}
		public UnavailabilityForBeingNosedEndEvent(Car_xjal agent_, double deltaTime_, TimeUnits timeUnit_, boolean useShortLabel_) {
			super(agent_, deltaTime_, timeUnit_, useShortLabel_);
		}

		@Override
		@MireMexInternalCodegenAPI public void execute() {
			super.execute();
			((Car_xjal)getAgent()).on_UnavailabilityForBeingNosedEndEvent_xjal();
		}	
	}

}
