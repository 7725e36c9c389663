/*
 * Runs a robot-arm agent that carries or processes agents for ProcessByRobot requests, one at a
 * time. addToQueue validates a request and queues it. startNextFromQueue takes the next request
 * whenever none is active, planMotion turns it into a RobotTrajectory of joint-angle segments, and
 * startCurrentMove plays each segment while restarting moveEvent for that segment's duration.
 * onMoveEvent reacts when each segment ends and then advances; after TO_DESTINATION it waits until
 * releaseFromAgent, cancel or remove continues. Positions are handled in robot-local coordinates,
 * and every state change passes through setState, which accumulates time per state for the
 * statistics getters.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentList;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.markup.RobotApproachType;
import com.miremex.engine.markup.RobotState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RobotController_xjal extends com.miremex.libraries.material_handling.MHLBlock_xjal {

	/**
	 * Robot markup supplying reach, blocked-zone settings, space and level, and receiving every
	 * seize, release and state callback; set through set_markup, setParameter or the one-argument
	 * constructor.
	 */
	@com.miremex.engine.MireMexCustomSerialization
	public transient com.miremex.engine.markup.Robot markup;
	/**
	 * Static, so it is filled once by getParameterNames and then shared by all instances.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;
	
	// Active material handling activity
	public com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo currentInfo;
	/**
	 * Requests waiting behind currentInfo, served first in first out via remove(0); the active
	 * request is not in this list.
	 */
	public ArrayList<com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo> queue = new ArrayList<>();
	public LinkedHashMap<com.miremex.engine.markup.AreaNode, com.miremex.libraries.material_handling.RobotNodeAccessor> nodeAccessors = new LinkedHashMap<>();

	// Geometry information
	private RobotMotion kinematics;
	/**
	 * Trajectory whose current stage is being played; moveEvent's expiry moves it to the next
	 * stage.
	 */
	private RobotTrajectory currentMotion;
	/**
	 * Joint angles captured in build right after finishMotion, used as the target when the
	 * after-operation choice is to return to the initial position.
	 */
	public double[] initialAngles;
	/**
	 * 10 cm converted to pixels in build; bounds the allowed effector deviation and the distance
	 * at which source and destination count as the same point.
	 */
	private double tolerance;
	public com.miremex.libraries.material_handling.RobotHelper helper;

	/**
	 * Agent that is being processed
	 */
	@com.miremex.engine.MireMexCustomSerialization
	protected transient com.miremex.engine.Agent currentItem;

	boolean active = true;

	// State information to be displayed in animation or statistics
	private RobotState state = RobotState.IDLE;
	/**
	 * Model time of the last state change, moved forward to statisticsStartTime when statistics
	 * are reset later than that.
	 */
	private double stateChangeTime = 0;

	/**
	 * Time when we started gathering statistics (last time when all statistics
	 * elements were reset)
	 */
	private double statisticsStartTime = 0;
	/**
	 * Closed intervals only; the time spent in the current state is added when it is read in
	 * getTimeInState.
	 */
	private Map<RobotState, Double> timeInState = new HashMap<>();
	private int processedCount = 0;

	/**
	 * Whether robot processing is stopped
	 */
	private boolean stopped = false;

	/**
	 * The default markup is null, so a controller needs markup assigned before build can use it.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI public com.miremex.engine.markup.Robot _markup_DefaultValue_xjal() {
		RobotController_xjal controller = this;
		return null;
	}
	
	/**
	 * Assigning the same reference does nothing; otherwise the hook sees the previous value and
	 * onChange runs afterwards.
	 */
	public void set_markup(com.miremex.engine.markup.Robot markup) {
		if (markup == this.markup) return;
		com.miremex.engine.markup.Robot oldMarkup = this.markup;
		this.markup = markup;
		onChange_markup_xjal(oldMarkup);
		onChange();
	}

	/**
	 * Passes the current markup as the hook argument, since no earlier value is kept here.
	 */
	protected void onChange_markup() {
		onChange_markup_xjal(markup);
	}

	@com.miremex.engine.MireMexInternalCodegenAPI protected void onChange_markup_xjal(com.miremex.engine.markup.Robot oldValue) {}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		markup = _markup_DefaultValue_xjal();
	}

	/**
	 * A parametric set goes through set_markup so change hooks fire, while a plain set only
	 * assigns the field; any other name falls through to the base class.
	 */
	@Override
	public boolean setParameter(String name, Object value, boolean parametric) {
		switch(name) {
		case "markup":
			if(parametric) {
				set_markup((com.miremex.engine.markup.Robot) value);
			} else {
				markup = (com.miremex.engine.markup.Robot) value;
			}
			return true;
		}
		return super.setParameter(name, value, parametric);
	}

	@Override
	public <T> T getParameter(String name) {
		switch(name) {
		case "markup":
			return (T) markup;
		}
		return super.getParameter(name);
	}

	/**
	 * Base parameter names plus "markup", built on the first call and reused from the static cache
	 * afterwards.
	 */
	@Override
	public String[] getParameterNames() {
		String[] res = parameterNamesCache;
		if (res == null) {
			java.util.List<String> baseNames = new ArrayList<>(java.util.Arrays.asList(super.getParameterNames()));
			baseNames.add("markup");
			res = baseNames.toArray(new String[baseNames.size()]);
			parameterNamesCache = res;
		}
		return res;
	}

	//
	// Base agent's class element descriptors 
	//
	
	@SuppressWarnings("deprecation")
	@com.miremex.engine.MireMexInternalCodegenAPI
	private static java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(RobotController_xjal.class);
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	// [RobotController_xjal.Info BEGIN]
	
	/**
	* Scale of the agent
	*/
	
	@com.miremex.engine.MireMexCustomProposalPriority(
			type = com.miremex.engine.MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final com.miremex.engine.Scale scale = new com.miremex.engine.Scale(10.0);
	@Override
	public com.miremex.engine.Scale getScale() {
		return scale;
	}
	
	
	// [RobotController_xjal.Info END]
	
	// Events

			
	public com.miremex.engine.EventTimeout moveEvent = new com.miremex.engine.EventTimeout(this);

	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 2;

	protected com.miremex.engine.markup.Level level;
	private com.miremex.engine.markup.Level[] levels;

	@com.miremex.engine.MireMexCustomSerialization(com.miremex.engine.MireMexCustomSerializationMode.REFERENCE)
	public transient com.miremex.libraries.material_handling.MHLSettings mHLSettings;

	/**
	 * Shared animation settings for the connections links: black, width 1, solid line, no arrow.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI public static com.miremex.engine.LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new com.miremex.engine.LinkToAgentAnimationSettingsImpl(false, com.miremex.engine.presentation.ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0);
	public com.miremex.engine.LinkToAgentCollection<com.miremex.engine.Agent,com.miremex.engine.Agent> connections = new com.miremex.engine.LinkToAgentStandardImpl<com.miremex.engine.Agent, com.miremex.engine.Agent>(this, _connections_commonAnimationSettings_xjal);

	
	
	//////////////////////////////////////////////////////////////////////// BEGIN USER CODE



	private boolean adjustToReach(com.miremex.engine.Point localPosition, com.miremex.engine.Point localTarget) {
		// Leaves the point as it is when the arm can already reach it. Otherwise, keeping Z fixed,
		// it scales x and y for i = 1..10, first shrinking by 1 - i/20 and then growing toward max
		// reach by i/20 of the remaining gap. Example: radius 100, reach 140, i = 1 tries radius
		// 95 and then 102. On success localPosition is changed in place; on false it is left
		// untouched.
		if(isPathClear(localPosition, localTarget)) {
			return true;
		}
		// Distance to (0, 0, z) removes the height difference, so this is the horizontal radius
		// from the robot base.
		double initialRadius = localPosition.distance(0,0, localPosition.getZ());
		double deltaRadius = markup.getMaxArmReach() - initialRadius;
		int nSteps = 20;
		for(int i = 1; i <= 10; i++) {
			// check if we can shrink the radius a bit 
			double mod = (1.0-(double)i/nSteps);
			com.miremex.engine.Point cImproved = new com.miremex.engine.Point(localPosition.getX()*mod, localPosition.getY()*mod, localPosition.getZ());
			if(mod > 0.0 && isPathClear(cImproved, localTarget)) {
				localPosition.setLocation(cImproved);
				return true;
			}			
			// check if we can extend the radius a bit
			double mod2 = (initialRadius + (deltaRadius / nSteps) * i) / initialRadius;;
			cImproved = new com.miremex.engine.Point(localPosition.getX()*mod2, localPosition.getY()*mod2, localPosition.getZ());
			if(cImproved.distance2D(new com.miremex.engine.Point(0, 0)) < markup.getMaxArmReach() && isPathClear(cImproved, localTarget)) {
				localPosition.setLocation(cImproved);
				return true;
			}
		}
		return false;
	}

	/**
	 * Solves inverse kinematics on a copy so the live arm pose is not disturbed; the path counts
	 * as clear when no joint angle is invalid.
	 */
	private boolean isPathClear(com.miremex.engine.Point localPosition, com.miremex.engine.Point localTarget) {
		RobotKinematics tempKinematics = new RobotKinematics(kinematics);
		tempKinematics.solveInverseKinematics(localPosition, localTarget);
		return !tempKinematics.hasInvalidAngles();
	}

	/**
	 * The blocked-zone and reach tests reject the point before the inverse-kinematics solve;
	 * unlike adjustToReach, this never moves the point.
	 */
	private boolean canReachPoints(com.miremex.engine.Point localPosition, com.miremex.engine.Point localTarget) {
		if(isWithinBlockedZone(localPosition)) {
			return false;
		}
		if(localPosition.distance(0,0,localPosition.getZ()) > markup.getMaxArmReach()) {
			return false;
		}
		if(isPathClear(localPosition, localTarget)) {
			return true;
		}
		return false;
	}
	
	private void applyTargetPoints(com.miremex.engine.Point localPosition, com.miremex.engine.Point localTarget) {
		kinematics.solveInverseKinematics(localPosition, localTarget);
	}

	/**
	 * Solves on a copy and reports an unreachable-point error returning null when angles are
	 * invalid. Otherwise it compares frame 7's position with p and warns if they are more than
	 * tolerance apart, but still returns the solved angles.
	 */
	double[] computeJointAngles(com.miremex.engine.Point p, com.miremex.engine.Point t) {
		RobotKinematics testKinematics = new RobotKinematics(kinematics);
		testKinematics.solveInverseKinematics(p, t);
		if(testKinematics.hasInvalidAngles()) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_UNREACHABLE.getFormattedText(toAbsoluteCoords(p).toString(), markup.getName()));
			return null;
		}
		double[] p2 = testKinematics.framePosition(7);
		if(new com.miremex.engine.Point(p2[0],p2[1],p2[2]).distance(p) > tolerance) {
			warning("Internal error: robot was moved too far from target location");
		}
		return testKinematics.getJointAngles();
	}

	/**
	 * Refuses any agent other than the held one, and any request that is not a pickup. Otherwise
	 * it recomputes the arm pose, places the item at the effector in absolute coordinates, and
	 * applies the effector's orientation components 2 and 1 as rotation and vertical rotation.
	 */
	@com.miremex.engine.MireMexInternalAPI protected boolean updateCoordinates(com.miremex.engine.Agent item) {
		if(currentItem != item) {
			return false;
		}
		if(currentInfo != null && !currentInfo.isPickupAgent()) {
			return false;
		}
		kinematics.update(false);
		double[] p = kinematics.getEffectorPosition();
		if(Double.isNaN(p[0])) {
			kinematics.getEffectorPosition();
		}
		item.setXYZ(toAbsoluteCoords(new com.miremex.engine.Point(p[0], p[1], p[2])));
		if(Double.isNaN(kinematics.getEffectorOrientation()[2])) {
			kinematics.getEffectorOrientation();
		}
		item.setRotation(kinematics.getEffectorOrientation()[2]);
		item.setVerticalRotation(kinematics.getEffectorOrientation()[1]);
		return true;
	}

	/**
	 * Inverse of toLocalCoords. Example: markup at (100, 50, 0) on a level at z 300 maps local
	 * (10, 0, 20) to (110, 50, 320).
	 */
	protected com.miremex.engine.Point toAbsoluteCoords(com.miremex.engine.Point localPoint) {
		com.miremex.engine.Point absolutePoint = new com.miremex.engine.Point(localPoint);
		absolutePoint.add(markup.getXYZ());
		absolutePoint.z += markup.getLevel().getZ();
		return absolutePoint;
	}

	protected com.miremex.engine.Point toLocalCoords(com.miremex.engine.Point absolutePoint) {
		com.miremex.engine.Point localPoint = new com.miremex.engine.Point(absolutePoint);
		localPoint.sub(markup.getXYZ());
		localPoint.z -= markup.getLevel().getZ();
		return localPoint;
	}

	/**
	 * Builds the request's trajectory over its operation time, with segments in this order:
	 * TO_AGENT, optional TO_SAFE_HEIGHT_SOURCE, optional TO_SAFE_HEIGHT_DESTINATION, then
	 * TO_DESTINATION. Reach failures are reported through the space, but the segment is still
	 * added after the report.
	 */
	private RobotTrajectory planMotion(com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo info) {
		RobotTrajectory result = new RobotTrajectory(info.getOperationTime(), kinematics);
		// two stages: if picking up, move to pickup height then to destination point
		boolean isAgentTarget = info.getStartLocation().getType() == com.miremex.libraries.material_handling.LocationType.LOCATION_AGENT;
		com.miremex.engine.Point localPosition;
		if(isAgentTarget) {
			localPosition = getAgentTargetPoint(info.agent, info.getStartApproachType());
		} else {
			localPosition = toLocalCoords(ILocation.getXYZ(info.getStartLocation()));
		}
		// Second point that fixes the approach direction the inverse-kinematics solve uses to
		// orient the wrist.
		com.miremex.engine.Point localTarget = RobotUtils.getApproachTarget(localPosition, info.getStartApproachType());
		if(!adjustToReach(localPosition, localTarget)) {
			if(isAgentTarget) {
				markup.getSpace().error(
						com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_UNREACHABLE.getFormattedText(info.agent.getId(), markup.getName()));
			} else {
				markup.getSpace().error(
						com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_UNREACHABLE.getFormattedText(toAbsoluteCoords(localPosition).toString(), markup.getName()));						
			}
		}
		result.addSegment(RobotTrajectory.Stage.TO_AGENT, computeJointAngles(localPosition, localTarget));

		// Safe height
		double safeHeight = markup.getSpace().getScale().toPixels(info.getSafeHeight(), METER) - (markup.getZ() + markup.getLevel().getZ());
		switch(info.getStartApproachType()) {
		case ROBOT_APPROACH_TOP_SIDE:
			safeHeight += helper.forAgent(info.agent).getAgentHeight();
			break;
		case ROBOT_APPROACH_NEAREST_SIDE:
			safeHeight += helper.forAgent(info.agent).getAgentHeight();
			break;
		default:
		}
		// Set when a safe-height point cannot be reached; planning continues without that segment
		// and one warning is issued at the end.
		boolean unsafe = false;
		// The lift is inserted only for pickups whose grip point is below the safe height.
		if(info.isPickupAgent() && localPosition.z < safeHeight) {
			com.miremex.engine.Point safePoint = new com.miremex.engine.Point(localPosition);
			safePoint.z = safeHeight;
			if (adjustToReach(safePoint, localTarget)) {
				result.addSegment(RobotTrajectory.Stage.TO_SAFE_HEIGHT_SOURCE, computeJointAngles(safePoint, localTarget));
			} else {
				unsafe = true;
			}
		}

		// Destination point
		com.miremex.engine.Point localDestination = toLocalCoords(ILocation.getXYZ(info.getEndLocation()));
		com.miremex.engine.Point localDestinationTarget = getTransferStartPoint(info);
		com.miremex.engine.Point localDestinationAngles = RobotUtils.getApproachTarget(localDestinationTarget, info.getEndApproachType());
		if (!adjustToReach(localDestinationTarget, localDestinationAngles)) {
			markup.getSpace().error(
					com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_UNREACHABLE.getFormattedText(toAbsoluteCoords(localDestination).toString(),
							markup.getName()));									
		}
		if(info.isPickupAgent() && localDestinationTarget.z < safeHeight) {
			com.miremex.engine.Point safePoint = new com.miremex.engine.Point(localDestinationTarget);
			safePoint.z = safeHeight;
			if (adjustToReach(safePoint, localDestinationAngles)) {
				result.addSegment(RobotTrajectory.Stage.TO_SAFE_HEIGHT_DESTINATION, computeJointAngles(safePoint, localDestinationAngles));
			} else {
				unsafe = true;
			}
		}			
		result.addSegment(RobotTrajectory.Stage.TO_DESTINATION, computeJointAngles(localDestinationTarget, localDestinationAngles));
		// Source and destination within tolerance with the same approach mark the trajectory done,
		// which onMoveEvent reports as a warning after reaching the agent.
		if(localPosition.distanceSq(localDestinationTarget) < Math.pow(tolerance, 2) && info.getStartApproachType() == info.getEndApproachType()) {
			result.setDone(true);
		}		
		if(unsafe) {
			markup.getSpace().warning(
					com.miremex.libraries.material_handling.MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_REACH_SAFE_HEIGHT.getFormattedText(markup.getName()));									
		}
		// Splits the trajectory's total time across the segments added above.
		result.distributeDurations();
		return result;
	}

	
	/**
	 * Gives the gripper position at drop-off. For non-pickup requests it is the end location
	 * itself. For pickups, a top approach lifts it by the agent height, while a nearest-side
	 * approach pulls x and y toward the base by half of the second height and lifts z by half the
	 * first. Example: horizontal distance 200 and second height 40 scale x and y by 180/200 = 0.9.
	 */
	private com.miremex.engine.Point getTransferStartPoint(com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo info) {
		com.miremex.engine.Point localDestinationTarget = toLocalCoords(ILocation.getXYZ(info.getEndLocation()));
		if (info.isPickupAgent()) {
			// When start and end approaches differ, the two heights swap roles before the offsets
			// are applied.
			boolean reverseHeights = info.getStartApproachType() != info.getEndApproachType();
			double agentHeight = helper.forAgent(info.agent).getAgentHeight();
			double conveyorHeight = helper.getAgentLength();
			if(reverseHeights) {
				// reversing heights
				double x = agentHeight;
				agentHeight = conveyorHeight;
				conveyorHeight = x;
			}
			switch(info.getEndApproachType()) {
				case ROBOT_APPROACH_TOP_SIDE:
					localDestinationTarget.z += agentHeight;
					break;
				case ROBOT_APPROACH_NEAREST_SIDE:
					double centerDistance = localDestinationTarget.distance(0,0, localDestinationTarget.getZ());
					double smallerPart = (centerDistance - conveyorHeight / 2.0);
					localDestinationTarget.x *= smallerPart / centerDistance;
					localDestinationTarget.y *= smallerPart / centerDistance;
					localDestinationTarget.z += agentHeight / 2;
					break;
				default:
			}
		}
		return localDestinationTarget;
	}

	/**
	 * Returns null when the robot should stay put. Otherwise it makes one POSTPROCESS segment over
	 * the postprocess time, either back to initialAngles or to the after location with its
	 * approach direction.
	 */
	private RobotTrajectory planAfterOperation(com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo info) {
		if(info.getAfterOperation() == com.miremex.libraries.material_handling.ProcessByRobot.AFTER_OPERATION_STAY) {
			return null;
		}
		RobotTrajectory result = new RobotTrajectory(info.getPostprocessTime(), kinematics);
		// Move to after location
		if(info.getAfterOperation() == com.miremex.libraries.material_handling.ProcessByRobot.AFTER_OPERATION_MOVE_TO_INITIAL_POSITION) {
			result.addSegment(RobotTrajectory.Stage.POSTPROCESS, initialAngles);
		} else {
			com.miremex.engine.Point localAfter = toLocalCoords(ILocation.getXYZ(info.getAfterLocation()));
			com.miremex.engine.Point localAfterTarget = RobotUtils.getApproachTarget(localAfter, info.getAfterApproachType());
			adjustToReach(localAfter, localAfterTarget);
			double[] afterJointAngles = computeJointAngles(localAfter, localAfterTarget);
			result.addSegment(RobotTrajectory.Stage.POSTPROCESS, afterJointAngles);
		}
		result.distributeDurations();				
		return result;
	}
	
	/**
	 * Attaches the agent to the arm, records it as currentItem so updateCoordinates accepts it,
	 * marks this controller on the item's extension, snaps the item onto the gripper, and only
	 * then removes it from any conveyor it was on.
	 */
	private void seizeAgent(com.miremex.engine.Agent agent, RobotApproachType endApproach) {
		kinematics.attachToAgent(agent, endApproach);
		currentItem = agent;
		agent.ext(com.miremex.libraries.material_handling.RobotItemExtension.class).setController(this);
		// position the item on top of gripper
		updateCoordinates(agent);
		releaseFromConveyor(agent);
	}

	/**
	 * Remove agent from robot's gripper
	 * 
	 * @param agent agent to be released
	 */
	private void releaseAgent(com.miremex.engine.Agent agent) {
		// Makes a last position update while this robot still owns the item, then clears
		// currentItem and currentInfo so startNextFromQueue can take the next request. Each call
		// counts as one processed agent, including cancel and detach.
		if(currentItem == agent) {
			updateCoordinates(agent);
			agent.ext(com.miremex.libraries.material_handling.RobotItemExtension.class).setController(null);
		}
		currentItem = null;
		currentInfo = null;
		processedCount++;
		
		markup.onAgentProcessingEnd(agent);
		markup.onRelease(agent);
	}

	/**
	 * Only agents that are currently on a conveyor path are removed from it.
	 */
	private static void releaseFromConveyor(com.miremex.engine.Agent agent) {
		com.miremex.libraries.material_handling.MaterialItemExtension ext = com.miremex.libraries.material_handling.MaterialItemExtension.ext(agent);
		com.miremex.libraries.material_handling.ConveyorPathController_xjal controller = ext.getPathController();
		if(controller != null) {
			controller.removeItemOfAgent(agent);
		}
	}
	
	/**
	 * Validation problems are reported through the space before queuing; the request then starts
	 * at once only if the robot has no active request.
	 */
	protected void addToQueue(com.miremex.libraries.material_handling.ProcessByRobot.AgentInfo info) {
		checkAgentSpace(info.agent);
		validateTarget(info.getStartLocation(), info.getStartApproachType(), info.agent, info.process);
		validatePoint(getTransferStartPoint(info), info.getEndApproachType());
		
		queue.add(info);
		startNextFromQueue();
	}

	/**
	 * Does nothing while a request is active. The order matters: seize callbacks, optional
	 * end-effector change and state change come first. The arm is then preset to the expected
	 * configuration so planning solves from that pose, and the plan starts playing immediately.
	 */
	private void startNextFromQueue() {
		if(currentInfo == null && !queue.isEmpty()) {
			currentInfo = queue.remove(0);
			// seize agent by robot
			markup.onSeize(currentInfo.agent);
			currentInfo.process.onSeize(currentInfo.agent, markup);
			if(currentInfo.isChangeEndEffector()) {
				markup.setEndEffector(currentInfo.getEndEffector());
			}
			setState(RobotState.MOVING_TO_AGENT);

			// Set angles according to expected orientation of robot arm
			RobotUtils.presetJointAngles(markup, kinematics, currentInfo.agent, currentInfo.getStartApproachType());			
			
			currentMotion = planMotion(currentInfo);
			startCurrentMove();
		}
	}
	
	/**
	 * Chooses the approach type used for the animation from the stage's endpoint, starts the
	 * kinematic motion, and schedules moveEvent to fire after the segment's duration in seconds
	 * before updating the state.
	 */
	private void startCurrentMove() {
		RobotApproachType approachType;
		switch(currentMotion.getCurrentStage()) {
		case TO_AGENT:
		case TO_SAFE_HEIGHT_SOURCE:
			// start animation, using approach type of endpoint
			approachType = currentInfo.getStartApproachType();
			break;
		case TO_DESTINATION:
		case TO_SAFE_HEIGHT_DESTINATION:
			// start animation, using approach type of endpoint
			approachType = currentInfo.getEndApproachType();
			break;
		case MANUAL:
			approachType = null;
			break;
		case POSTPROCESS:
			approachType = null;
			break;
		default:
			throw error("Unexpected enum value: " + currentMotion.getCurrentStage());
		}
		
		kinematics.startMotion(currentMotion.getCurrentAngles(), currentMotion.getCurrentDuration(), approachType);
		moveEvent.restart(currentMotion.getCurrentDuration(), SECOND);

		switch(currentMotion.getCurrentStage()) {
		case TO_AGENT:
			setState(RobotState.MOVING_TO_AGENT);
			break;
		case TO_SAFE_HEIGHT_SOURCE:
			if(currentInfo != null && currentInfo.isPickupAgent()) {
				setState(RobotState.TRANSPORTING);
			} else {
				setState(RobotState.PROCESSING);
			}
			// The lift from the source is played as a linear (non-joint-space) motion; onMoveEvent
			// switches back to joint space when it ends.
			kinematics.useJointSpace = false;
			break;
		case TO_DESTINATION:
			if(currentInfo != null && currentInfo.isPickupAgent()) {
				setState(RobotState.TRANSPORTING);
			} else {
				setState(RobotState.PROCESSING);
			}
			break;
		case TO_SAFE_HEIGHT_DESTINATION:
			// no op
			break;
		case POSTPROCESS:
			setState(RobotState.MOVING_HOME);					
			break;
		case MANUAL:
			// no op
			break;
		default:
			error("Unexpected enum value: " + currentMotion.getCurrentStage());
		}
	}

	/**
	 * Called on each moveEvent expiry to end the current segment. It restores joint-space motion,
	 * finishes the kinematic move, reacts to the stage that ended, then advances and starts the
	 * next segment if any remain.
	 */
	private void onMoveEvent() {
		kinematics.useJointSpace = true;
		kinematics.finishMotion();
		switch(currentMotion.getCurrentStage()) {
		case TO_AGENT:
			// agent to be processed in robot hands, notify process
			markup.onAgentProcessingStart(currentInfo.agent);
			// At the agent, processing starts and pickups are gripped, so later segments carry the
			// item along via updateCoordinates.
			currentInfo.process.onProcessingStart(currentInfo.agent, markup);
			if(currentInfo != null && currentInfo.isPickupAgent()) {
				seizeAgent(currentInfo.agent, currentInfo.getStartApproachType());
			}
			if(currentMotion.isDone()) {
				// source and destination positions are the same, do not perform anything
				markup.getSpace().warning(
						com.miremex.libraries.material_handling.MaterialHandlingMessages.WarningMessage.ROBOT_SAME_SOURCE_AND_DESTINATION.getLocalizedText(), 
						markup.getName()
						);
			}
			break;
		case TO_SAFE_HEIGHT_SOURCE:
			// no op
			break;
		// Returns without advancing: the robot holds at the destination until releaseFromAgent,
		// cancel or remove continues.
		case TO_DESTINATION:
			// finished processing
			if(currentInfo != null) {
				currentInfo.process.processFinished(currentInfo.agent);
			} else {
				markup.getSpace().error("Internal error: unexpected robot state");
			}
			return;
		case MANUAL:
			break;
		case TO_SAFE_HEIGHT_DESTINATION:
			// Starting the next movement: transition to linear movement
			kinematics.useJointSpace = false;
			break;
		// The return move has finished, so the robot goes idle and serves the next queued request.
		case POSTPROCESS:
			// finished returning back
			setState(RobotState.IDLE);
			startNextFromQueue();
			return;
		default:
			error("Unexpected enum value: " + currentMotion.getCurrentStage());
		}
		currentMotion.advance();
		if(!currentMotion.isComplete()) {
			startCurrentMove();				
		}
	}

	/**
	 * Link index n maps to kinematic frame n + 1, whereas getLinkAngles passes the index
	 * unchanged.
	 */
	protected double[] getLinkEnd(int linkIndex) {
		return kinematics.framePosition(linkIndex + 1);
	}

	/**
	 * Never blocked when the markup disables the zone. Otherwise the point is blocked when the
	 * base azimuth atan2(y, x) cannot be wrapped into joint 0's limits, which wrapIntoLimits
	 * signals with NaN.
	 */
	protected boolean isWithinBlockedZone(double x, double y) {
		if(!markup.isBlockedZoneEnabled()) {
			return false;
		}
		double angle = Math.atan2(y, x);
		// check if any wrist options are available
		if(Double.isNaN(kinematics.wrapIntoLimits(angle, 0))) {
			return true;
		}
		return false;
	}

	double[] getLinkAngles(int linkIndex) {
		return kinematics.frameOrientation(linkIndex);
	}
	/**
	 * Can robot reach a specified point with specified approach type		
	 */
	protected boolean canReach(com.miremex.engine.Point point, RobotApproachType approachType) {
		com.miremex.engine.Point localPosition = toLocalCoords(point);
		com.miremex.engine.Point localTarget = RobotUtils.getApproachTarget(localPosition, approachType);
		return canReachPoints(localPosition, localTarget);
	}

	/**
	 * Can robot reach a specified agent with specified approach type
	 */
	protected boolean canReach(com.miremex.engine.Agent agent, RobotApproachType approachType) {
		// A null grip point means no placement outside the blocked zone exists, so the agent
		// counts as unreachable.
		com.miremex.engine.Point localPosition = getAgentTargetPoint(agent, approachType);
		if(localPosition != null && canReachPoints(localPosition, RobotUtils.getApproachTarget(localPosition, approachType))) {
			return true;
		}
		return false;
	}

	protected boolean isWithinBlockedZone(com.miremex.engine.Point p) {
		return isWithinBlockedZone(p.x, p.y);
	}
	
	

	/**
	 * For the active agent, this stops the motion and pending event, releases the agent without
	 * any after-operation move, goes idle and starts the next request; any queued entries for the
	 * agent are then dropped.
	 */
	protected void cancel(com.miremex.engine.Agent agent) {
		if (currentInfo != null && currentInfo.agent == agent) {
			kinematics.finishMotion();
			kinematics.useJointSpace = true;
			moveEvent.reset();
			releaseAgent(agent);
			setState(RobotState.IDLE);
			startNextFromQueue();
		}
		queue.removeIf(info -> info.agent == agent);
	}

	/**
	 * Removes agent from the robot, interrupting its processing if needed
	 */
	@Override
	public com.miremex.engine.Agent remove(com.miremex.engine.Agent agent) {
		// Unlike cancel, an active agent goes through releaseFromAgent, so the after-operation
		// move is planned. A queued agent is just dropped, and null means this robot did not hold
		// the agent.
		if (currentInfo != null && currentInfo.agent == agent) {
			markup.getSpace().warning(
					com.miremex.libraries.material_handling.MaterialHandlingMessages.WarningMessage.ROBOT_REMOVE_PROCESSING_AGENT.getLocalizedText(),
					markup.getName(), agent.getId(), currentInfo.process.getName()
					);
			kinematics.finishMotion();
			kinematics.useJointSpace = true;
			moveEvent.reset();
			releaseFromAgent(agent);
			return agent;
		}
		if (queue.removeIf(info -> info.agent == agent)) {
			return agent;
		}
		return null;
	}

	int getProcessedCount() {
		return processedCount;
	}

	/**
	 * Agents in the queue of robot, not including the one in processing right now
	 */
	List<com.miremex.engine.Agent> getQueuedAgents() {
		return queue.stream().map(info -> info.agent).collect(Collectors.toList());
	}
	com.miremex.engine.Agent getCurrentAgent() {
		return currentInfo == null ? null : currentInfo.agent;
	}

	RobotState getState() {
		return state;
	}

	/**
	 * Adds the open interval when s is the current state. Example: stored 30, in s since time 100,
	 * now 115 gives 45.
	 */
	double getTimeInState(RobotState s) {
		double time = timeInState.getOrDefault(s, 0.0);
		if(state == s) {
			time += time() - stateChangeTime;
		}
		return time;
	}

	/**
	 * setStatisticsStartTime also moves stateChangeTime forward, so the state interval open before
	 * the reset is not counted afterwards.
	 */
	void resetStatistics() {
		setStatisticsStartTime(time());
		timeInState.clear();
		processedCount = 0;
	}

	/**
	 * Busy time is all time since the statistics start except idle time. Example: start 0, now
	 * 100, idle 40 and 3 agents processed give 20 per agent.
	 */
	double getAverageProcessTime() {
		if(processedCount == 0) {
			return 0;
		}
		// total busy time is total time part from statisticsStartTime to current time
		double busyTime = time() - statisticsStartTime - getTimeInState(RobotState.IDLE);
		return busyTime / processedCount;
	}
	/**
	 * The share of non-idle time since the statistics start, e.g. idle 40 of 100 gives 0.6; no
	 * elapsed time gives 0.
	 */
	double getUtilization() {
		double totalOnline = time() - statisticsStartTime;
		double offline = getTimeInState(RobotState.IDLE);
		if(totalOnline > 0) {
			return 1 - offline / totalOnline;
		} else {
			return 0;
		}
	}

	void setStatisticsStartTime(double statisticsStartTime) {
		this.statisticsStartTime = statisticsStartTime;
		if(this.statisticsStartTime > stateChangeTime) {
			stateChangeTime = this.statisticsStartTime;
		}
	}

	/**
	 * Checks that the agent has space set and is in the robot's space. 
	 * 
	 * Reports validation errors if it does not
	 * 
	 * @param agent
	 */
	void checkAgentSpace(com.miremex.engine.Agent agent) {
		// Checks first for a missing space and then for a space different from the robot's,
		// reporting each case found.
		if(agent.getSpace() == null) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_HAS_NO_SPACE.getFormattedText(agent.getId(), markup.getName()));
		}
		if(agent.getSpace() != markup.getSpace()) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_IN_DIFFERENT_SPACES.getFormattedText(agent.getId(), markup.getName()));										
		}
	}
	/**
	 * Checks that target location of the operation is valid
	 * 
	 * Reports validation errors if it is not
	 * 
	 * @param targetLocation target location
	 * @param targetApproachType target approach type
	 * @param agent at source position	
	 * @param process that is source of operation
	 */
	void validateTarget(com.miremex.libraries.material_handling.ILocation targetLocation, RobotApproachType targetApproachType, com.miremex.engine.Agent agent, com.miremex.libraries.material_handling.ProcessByRobot process) {
		// Agent targets are checked at their computed grip point, and fixed locations at their
		// local position; both are compared against max reach using the horizontal radius.
		if(targetLocation.getType() == com.miremex.libraries.material_handling.LocationType.LOCATION_AGENT) {
			com.miremex.engine.Point p = getAgentTargetPoint(agent, targetApproachType);
			if(p == null) {
				markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_IN_BLOCKED_ZONE.getFormattedText(agent.getId(), markup.getName()));
			}
			double r = p.distance(0,0,p.z);
			if(r > markup.getMaxArmReach()) {
				markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_OUTSIDE_MAX_REACH.getFormattedText(agent.getId(), markup.getName()));										
			}
		} else {
			com.miremex.engine.Point absolutePoint = new com.miremex.engine.Point(ILocation.getXYZ(targetLocation));
			com.miremex.engine.Point localPoint = toLocalCoords(absolutePoint);
			// quick check at the time of planning
			if(isWithinBlockedZone(localPoint)) {
				markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_IN_BLOCKED_ZONE.getFormattedText(absolutePoint.toString(), markup.getName()));										
			}
			double r = localPoint.distance(0,0,localPoint.z);
			if(r > markup.getMaxArmReach()) {
				markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_OUTSIDE_MAX_REACH.getFormattedText(absolutePoint.toString(), markup.getName()));										
			}
		}
	}
	/**
	 * Checks that target point of the operation is valid
	 * 
	 * Reports validation errors if it is not
	 * 
	 * @param targetPoint target point
	 * @param targetApproachType target approach type
	 */
	void validatePoint(com.miremex.engine.Point targetPoint, RobotApproachType targetApproachType) {
		// Uses the horizontal distance from the base; the point is already in local coordinates
		// and is converted back only for the message.
		double r2 = targetPoint.distance2D(new com.miremex.engine.Point(0,0));
		if(r2 > markup.getMaxArmReach()) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_OUTSIDE_MAX_REACH.getFormattedText(toAbsoluteCoords(targetPoint).toString(), markup.getName()));										
		}
		if(isWithinBlockedZone(targetPoint)) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_IN_BLOCKED_ZONE.getFormattedText(toAbsoluteCoords(targetPoint).toString(), markup.getName()));										
		}
	}
	
	/**
	 * The after-operation move is planned before releaseAgent because releaseAgent clears
	 * currentInfo. The return move plays only when nothing is queued; otherwise the robot goes
	 * straight to the next request. A plan that is already done is dropped with a warning.
	 */
	void releaseFromAgent(com.miremex.engine.Agent agent) {
		if(currentInfo.agent != agent) {
			error("Internal error: agent trying to release robot it has not seized.");
		}

		RobotTrajectory postprocessMotion = planAfterOperation(currentInfo);
		releaseAgent(agent);
		kinematics.useJointSpace = true;
		if(postprocessMotion != null && postprocessMotion.isDone()) {
			// robot is already in desired destination state, no need to move
			postprocessMotion = null;
			markup.getSpace().warning(
					com.miremex.libraries.material_handling.MaterialHandlingMessages.WarningMessage.ROBOT_SAME_SOURCE_AND_DESTINATION.getLocalizedText(), 
					markup.getName()
					);
		}
		if(queue.isEmpty() && postprocessMotion != null) {
			currentMotion = postprocessMotion;
			startCurrentMove();
		} else {
			setState(RobotState.IDLE);
			startNextFromQueue();
		}
	}

	@Override
	public void build() {
		// Must run before any planning: it registers this controller with the markup's descriptor,
		// sets tolerance, creates the kinematics, settles it, captures initialAngles, and creates
		// the helper.
		super.build();
		((com.miremex.libraries.material_handling.RobotDescriptor) markup.getLibraryDescriptor()).attachController(this);
		tolerance = markup.getSpace().getScale().toPixels(10.0, CENTIMETER);
		kinematics = RobotUtils.createMotion(markup, this);
		kinematics.finishMotion();
		initialAngles = kinematics.getJointAngles();
		helper = new com.miremex.libraries.material_handling.RobotHelper(markup);
	}

	/**
	 * Computes the local grip point on the agent. A top approach raises it by the agent height,
	 * while a nearest-side approach takes x and y from the helper's nearest side and raises it by
	 * half the height. Inside the blocked zone, the helper's alternative point is used with the
	 * same z, or null is returned when none exists.
	 */
	private com.miremex.engine.Point getAgentTargetPoint(com.miremex.engine.Agent agent, RobotApproachType approach) {
		com.miremex.engine.Point localTargetPoint = toLocalCoords(agent.getXYZ());
		RobotUtils.getApproachTarget(localTargetPoint, approach);
		// Sets up the helper for this agent ahead of the placement and side-point queries below.
		helper.forAgent(agent);
		double itemHeight = markup.getSpace().getScale().toPixels(agent.getHeight(), METER);
		if(!helper.isAgentPlacementValid()) {
			// cannot rotate or fit item
			markup.getSpace().error(
					com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_OUTSIDE_MAX_REACH.getFormattedText(agent.getId(), markup.getName()));
		}
		switch(approach) {
		case ROBOT_APPROACH_TOP_SIDE:
			localTargetPoint.z += itemHeight;
			break;
		case ROBOT_APPROACH_NEAREST_SIDE:
			com.miremex.engine.Point p = helper.getNearestSidePoint();
			localTargetPoint.x = p.x;
			localTargetPoint.y = p.y;
			localTargetPoint.z += itemHeight / 2;
			break;
		default:
		}
		if(isWithinBlockedZone(localTargetPoint)) {
			double z = localTargetPoint.z;
			switch(approach) {
			case ROBOT_APPROACH_TOP_SIDE:
				localTargetPoint = helper.getTopSidePointOutsideBlockedZone();
				break;
			case ROBOT_APPROACH_NEAREST_SIDE:
				localTargetPoint = helper.getNearestSidePointOutsideBlockedZone();
				break;
			default:
			}
			if(localTargetPoint == null) {
				return null;
			}
			localTargetPoint.z = z;
		}
		return localTargetPoint;
	}
	
	/**
	 * A manual single-segment move; the converted time is the trajectory's total duration. The
	 * MANUAL stage leaves the robot state unchanged.
	 */
	public void moveTo(com.miremex.engine.Point targetPoint, RobotApproachType approachType, double speed, com.miremex.engine.TimeUnits timeUnits, boolean accelerate) {
		com.miremex.engine.Point localPosition = toLocalCoords(targetPoint);
		validatePoint(localPosition, approachType);
		RobotTrajectory result = new RobotTrajectory(timeUnits.convertTo(speed, SECOND), kinematics);
		com.miremex.engine.Point localTarget = RobotUtils.getApproachTarget(localPosition, approachType);
		adjustToReach(localPosition, localTarget);
		double[] jointAngles = computeJointAngles(localPosition, localTarget);
		result.addSegment(RobotTrajectory.Stage.MANUAL, jointAngles);
		result.distributeDurations();				
		currentMotion = result;
		startCurrentMove();
		
	}

	/**
	 * Converts the agent's grip point to absolute coordinates because the point overload converts
	 * back to local coordinates itself.
	 */
	public void moveTo(com.miremex.engine.Agent targetAgent, RobotApproachType approachType, double speed, com.miremex.engine.TimeUnits timeUnits, boolean accelerate) {
		checkAgentSpace(targetAgent);
		com.miremex.engine.Point localTargetPoint = getAgentTargetPoint(targetAgent, approachType);
		if(localTargetPoint == null) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_IN_BLOCKED_ZONE.getFormattedText(targetAgent.getId(), markup.getName()));
		}
		com.miremex.engine.Point targetPoint = toAbsoluteCoords(localTargetPoint);

		moveTo(targetPoint, approachType, speed, timeUnits, accelerate);
	}

	/**
	 * Attach robot agent without moving it
	 */
	public void attachAgent(com.miremex.engine.Agent agent) {
		// Grips the agent where it is, without planning a move.
		if(agent == null) {
			markup.getSpace().error(com.miremex.libraries.material_handling.MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("agent"));
		}
		checkAgentSpace(agent);
		if(currentItem != null) {
			markup.getSpace().error("Cannot attach agent to the robot - it already has attached agent");			
		}
		double[] localPosition = getLinkEnd(5);
		com.miremex.engine.Point localTarget = toLocalCoords(agent.getXYZ());
		// Uses a top grip when the end of link 5 is at or above the agent's top, with a tolerance
		// of 1e-4. Example: link end z 120, agent base z 100 and height 20 px gives 120 + 1e-4 >=
		// 120, so the top side is used.
		RobotApproachType endApproach = localPosition[2] + 1e-4 >= localTarget.z + agent.getSpace().getScale().toPixels(agent.getHeight(), METER) ? 
		RobotApproachType.ROBOT_APPROACH_TOP_SIDE : RobotApproachType.ROBOT_APPROACH_NEAREST_SIDE;
		seizeAgent(agent, endApproach);
	}

	/**
	 * Detach robot's agent
	 */
	public void detachAgent() {
		// Cancels the pending segment event and releases the held item; no return move is planned
		// and no queued request is started.
		if(currentItem != null) {
			moveEvent.reset();
			releaseAgent(currentItem);
		} else {
			warning("No agent to detach");
		}
		
	}

	boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Only sets the flag read by isStopped; nothing in this class reads it.
	 */
	public void stop() {
		this.stopped = true;
	}
	
	void resume() {
		this.stopped = false;
	}

	// Methods for state
	
	private void setState(RobotState newState) {
		// Closes the current interval into timeInState and notifies the markup. Leaving a non-idle
		// state fires movement end and entering one fires movement start, so a change between two
		// non-idle states fires both.
		if(state == newState) {
			return;
		}
		double delta = timeInState.getOrDefault(state, 0.0) + (time() - stateChangeTime);
		timeInState.put(state, delta);
		stateChangeTime = time();

		// call events appropriately
		if(state != RobotState.IDLE) {
			markup.onRobotMovementEnd();					
		}
		state = newState;
		markup.onRobotStateChanged(getCurrentAgent(), state);
		if(state != RobotState.IDLE) {
			markup.onRobotMovementStart();					
		}
	}

	private double currentTime() {
		return time();
	}
	
	
	//////////////////////////////////////////////////////////////////////// END USER CODE

	// [RobotController_xjal.PresentationVisibleInPresentationMode BEGIN]

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	
	// [RobotController_xjal.PresentationVisibleInPresentationMode END]

	// [RobotController_xjal.LevelSetup BEGIN]
		@com.miremex.engine.MireMexInternalCodegenAPI
		private void addLevels() {
			level.addAll(
			);
		}
		@Override
		public com.miremex.engine.markup.Level[] getLevels () {
			return levels;
		}
		@com.miremex.engine.MireMexInternalCodegenAPI
		private void onLevelsInitialized() {
		
		}
		@com.miremex.engine.MireMexInternalCodegenAPI
		private void onBeforeCreate() {
		}
		@com.miremex.engine.MireMexInternalCodegenAPI
		private void onAfterCreate() {
		}

		/**
		 * Appends this agent's own level to the levels inherited from the base class.
		 */
		private void createLevel() {
			level = new com.miremex.engine.markup.Level( this, "level", SHAPE_DRAW_2D3D,0,true, true);
			levels = UtilitiesArray.concatenateArrays(super.getLevels(), new com.miremex.engine.markup.Level[] {level});
			onLevelsInitialized();
		}
	// [RobotController_xjal.LevelSetup END]

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}
	
	public RobotController_xjal(com.miremex.engine.Engine host, com.miremex.engine.Agent owner, com.miremex.engine.AgentList<? extends RobotController_xjal> pop) {
		super(host, owner, pop);
		// Builds the level and looks up the MHL settings as soon as the structure exists.
		initializeStructure();
		
	}
	

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		updateMhlSettings();
	}

	

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initializeStructure();
	}

	/**
	 * Shared by the constructor and instantiateBaseStructure_xjal so both creation paths get a
	 * level and settings.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void initializeStructure() {
		
		// [RobotController_xjal.TopLevelInitialization BEGIN]
		createLevel();
		
		updateMhlSettings();
		// [RobotController_xjal.TopLevelInitialization END]
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateMhlSettings() {
		mHLSettings = get_MHLSettings();

	}

	
	public RobotController_xjal() {
		
	}

	
	/**
	 * Assigns the markup directly, so no change hooks run.
	 */
	public RobotController_xjal(com.miremex.engine.markup.Robot markup) {
		markParametersAreSet();
		this.markup = markup;
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void doCreate() {
		// Levels must be initialized before the presentation, which is given the level to draw on.
		super.doCreate();
		initSettings();
		

		com.miremex.engine.ExtRootModelAgent rootAgent = getRootAgent().ext(com.miremex.engine.ExtRootModelAgent.class);

		@SuppressWarnings("unchecked")
		// [RobotController_xjal.UsdCollection BEGIN]
		java.util.Map<java.lang.String, java.util.ArrayList> usdCollections = (java.util.Map<java.lang.String, java.util.ArrayList>)rootAgent.getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
		// [RobotController_xjal.UsdCollection END]

		
		onBeforeCreate();

		// [RobotController_xjal.Setup BEGIN]
		addLevels();
		level.initialize();
		presentation.initialize_xjal(false, false, new Object[] {level});
		icon.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.RobotController_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
		icon.setIconOffsets( 0, 0);
		setupSpace(500,500, 0);
		disableSteps();
		setNetworkUserDefined();
		setLayoutType( LAYOUT_USER_DEFINED );
		setupInitialConditions_xjal(RobotController_xjal.class);
		// [RobotController_xjal.Setup END]

		onAfterCreate();
	}

	

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// startCurrentMove later restarts moveEvent for each segment with that segment's own
		// duration.
		moveEvent.start();
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		initSettings();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void initSettings() {
		
	}
	
	// [RobotController_xjal.getMHLSettings BEGIN]
	public com.miremex.libraries.material_handling.MHLSettings get_MHLSettings() {
		// The settings are taken from the owner, and are null when the owner is not an
		// MHLSettings.
		com.miremex.engine.Agent child = getOwner();
		return child instanceof com.miremex.libraries.material_handling.MHLSettings ? (com.miremex.libraries.material_handling.MHLSettings)child : null;
	}
	// [RobotController_xjal.getMHLSettings END]
	
	public com.miremex.engine.LinkToAgentCollection<? extends com.miremex.engine.Agent, ? extends com.miremex.engine.Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean presentationMode, com.miremex.engine.presentation.LinkToAgentAnimator marker) {
		super.drawLinksToAgents(presentationMode, marker);
		if(presentationMode) {
			marker.drawLink(this, connections, true, true);
			
		}
	}
	
	@Override
	public AgentList<? extends RobotController_xjal> getPopulation() {
		return (AgentList<? extends RobotController_xjal>)super.getPopulation();
	}
	
	@Override
	public java.util.List<? extends RobotController_xjal> agentsInRange(double r) {
		return (java.util.List<? extends RobotController_xjal>)super.agentsInRange(r);
	}
	
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void onDestroy() {
		moveEvent.onDestroy();
		super.onDestroy();
	}
	
	
	// Methods for events

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public String getNameOf(com.miremex.engine.EventTimeout event) {
		if(event == moveEvent) {
			return "moveEvent";
		}
		return super.getNameOf(event);
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public com.miremex.engine.EventTimeout.Mode getModeOf(com.miremex.engine.EventTimeout event) {
		if(event == moveEvent) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		return super.getModeOf(event);
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(com.miremex.engine.EventTimeout event) {
		if(event == moveEvent) {
			return toModelTime(0, SECOND);
		}
		return super.getFirstOccurrenceTime(event);
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(com.miremex.engine.EventTimeout event) {
		if(event == moveEvent) {
			return toModelTime(1, SECOND);
		}
		return super.evaluateTimeoutOf(event);
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void executeActionOf(com.miremex.engine.EventTimeout event) {
		// Each moveEvent expiry ends a trajectory segment through onMoveEvent; other events go to
		// the base class.
		if(event == moveEvent) {
			onMoveEvent();
			return ;
		}
		super.executeActionOf(event);
	}

}
