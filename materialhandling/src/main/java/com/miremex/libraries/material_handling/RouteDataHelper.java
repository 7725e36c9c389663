/*
 * Static helpers that measure and inspect RouteData made of movements. getRouteLocationInfo walks
 * the movements while accumulating distance and hands each candidate to getLocationInfo.
 * getLocationInfo dispatches to path or plain matching and reports the location's offset within
 * the movement and its direction relative to it. getTotalRotationTimeInSeconds sums the turning an
 * agent does along a transporter command's route and divides that by the rotation speed. The other
 * methods answer lift-port questions about port movements, collect areas entered along movements,
 * find movement offsets in a route and check whether a route passes a network element.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Utility class for {@link RouteData} extensions */
public class RouteDataHelper {
	/** Defines movement's direction relative to location direction */
	enum LocationDirection {
		/** Undefined direction */
		UNDEFINED, 
		/** Direction of the movement and direction of the location are the same*/
		CODIRECTIONAL, 
		/** Direction of the movement and direction of the location are different (backward)*/
		CONTRADIRECTIONAL
	}
	/** Helper class for calculating distance to {@link IRouteLocation} */
	public static class RouteLocationInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Distance in units from the search start (fromDistance when built by
		 * getRouteLocationInfo, otherwise the movement's source); all three fields are final.
		 */
		final double distance;
		final LengthUnits units;
		final LocationDirection direction;
		
		RouteLocationInfo(LocationDirection direction, double distance, LengthUnits units) {
			this.distance = distance;
			this.direction = direction;
			this.units = units;
		}
		
		/**
		 * Delegates to LengthUnits.convertTo from the stored units, so callers need not know which
		 * units the info was built with.
		 */
		double getDistanceIn(LengthUnits units) {
			return this.units.convertTo(distance, units);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.getClass().getSimpleName()).append("{");
			sb.append("direction=").append(direction);
			sb.append(", distance=").append(distance);
			sb.append(", units=").append(units);
			sb.append("}");
			return sb.toString();
		}		
	}
	/** Determines information about {@link IRouteLocation} when traveling using the given {@link RouteData}.<br>
	 * Returns <code>null</code> if the given {@link IRouteLocation} is not found between the result distances <code>fromDistance</code> and <code>toDistance</code>.<br>
	 * A non-zero value <code>tolerance</code> applies to appearance of the <code>location</code> near the end of the route.<br>
	 * You should specify the distance units <code>units</code> for the returned object.
	 */
	public static RouteLocationInfo getRouteLocationInfo(RouteData routeData, IRouteLocation location, double tolerance, double fromDistance, double toDistance, LengthUnits units) {
		// c is the cumulative route distance, in units, to the start of the current movement.
		// Movements ending at or before fromDistance are skipped, and the walk stops once c passes
		// toDistance plus tolerance.
		double c = 0;
		for (IMovement movement : routeData.getMovements()) {
			if (c > toDistance + tolerance) {
				break;
			}
			final double nextC = c + movement.distance(units);
			if (nextC > fromDistance) {
				double movementTolerance = 0;
				// Tolerance only widens the route's last movement, so a location slightly beyond
				// the route's end still matches there.
				if (routeData.getLastMovement() == movement) {
					movementTolerance = tolerance;
				}
				final RouteLocationInfo mInfo = getLocationInfo(movement, location, movementTolerance, units);
				if (mInfo != null) {
					// newLc is the location's distance along the whole route. For example, with
					// movements of 4 and 6, fromDistance 3, and the location 2 into the second
					// movement, newLc is 6 and the returned distance is 3. A match before
					// fromDistance lets the walk continue; one beyond toDistance plus tolerance
					// ends it with null.
					final double newLc = c + mInfo.distance;
					if (newLc > toDistance + tolerance) {
						return null;
					}
					if (newLc >= fromDistance) {
						return new RouteLocationInfo(mInfo.direction, newLc - fromDistance, units);
					}
				}
			}
			c = nextC;
		}
		return null;
	}
	
	/** 
	 * Gets total rotation time in seconds of the given command calculated from positions on the route where turns occur and rotation speed of the transporter.
	 * If rotation speed is 0 return 0.
	 *  */
	public static double getTotalRotationTimeInSeconds(AbstractTransporterCommand command) {
		// A null command gives 0, and a rotation speed of 0 also returns 0 before anything is
		// divided by it.
		if (command == null) {
			return 0;
		}		
		final TransporterExtension transporterExt = command.getTransporterExt();
		final double rotationSpeed = transporterExt.getRotationSpeed(AgentConstants.RAD_PER_SECOND);
		if (rotationSpeed == 0) {
			return 0;
		}
		
		final List<IMovement> movements = command.getMovements(); 
		final RouteLink navigationRoute = command.getRoute();
		if (navigationRoute == null) {
			return 0;
		}
		
		// For a zero-length route with rotation blocked at the agent's position, only the turn to
		// the source attractor's orientation counts. No source attractor, or an orientation
		// already equal to the agent's, gives 0.
		final RouteData routeData = navigationRoute.getRouteData();
		final Position agentPosition = command.getAgent().getPosition();		
		if (routeData != null && routeData.distance(AgentConstants.METER) == 0
				&& MaterialHandlingUtils.isRotationBlocked(agentPosition, false, movements, 0, navigationRoute, transporterExt)) {
		    // route of zero length
            final Attractor sourceAttractor = (navigationRoute.getSource() instanceof LocationAttractor ? ((LocationAttractor) navigationRoute.getSource()).getAttractor() : null);
            if (sourceAttractor != null && MaterialHandlingUtils.isAngleEqual(sourceAttractor.getOrientation(), agentPosition.getRotation())) {
                return 0; // same rotation with attractor
            }
		    return sourceAttractor == null ? 0 : Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(sourceAttractor.getOrientation() - agentPosition.getRotation())) / rotationSpeed;
        }
		
		// simpler case: rotation straight to the target
		if (command.isDirectRoute()) { 
			// A direct route turns once, from the agent's current rotation to the command's target
			// rotation, or not at all when the command ignores rotation.
			return command.isRotationIgnored() ? 0 :
				Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(MaterialHandlingUtils.getCommandTargetRotation(command) - command.getAgent().getRotation())) / rotationSpeed;
		}
		
		double totalRotation = getStartRotationDelta(command); // rotation to the first movement
		
		// Junctions are the end positions of movements i-1 for i from the current index plus one
		// up to the one before last. At each junction, the turn toward movement i is added only
		// when isRotationBlocked is true there. The near-target flag is a 2D distance to the route
		// target below POSITION_TOLERANCE.
		final int sourceIndex = command.getCurrentMovementIndex();
		final int targetIndex = movements.size() - 1;
		final Point targetPoint = ILocation.getXYZ(navigationRoute.getTarget());
		// rotations at the ends of the intermediate movements
		for (int i = sourceIndex + 1; i < targetIndex; ++i) {
			final IMovement prevMovement = movements.get(i - 1);
			final Position pos = prevMovement.getLocationAtOffset2D(prevMovement.distance(AgentConstants.METER), AgentConstants.METER, null).getPosition();
			if (MaterialHandlingUtils.isRotationBlocked(pos, pos.distance2D(targetPoint) < MaterialHandlingUtils.POSITION_TOLERANCE, movements, i, navigationRoute, transporterExt)) {
				totalRotation += Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(MaterialHandlingUtils.computeTargetRotation(pos, movements, i, navigationRoute, transporterExt, false) - pos.getRotation()));
			}
		}

		// At the end of the last movement, the turn to the target attractor's orientation is added
		// only when rotation is blocked there and the route target is a LocationAttractor;
		// movements must be non-empty at this point.
		final IMovement lastMovement = movements.get(targetIndex);
		final Position pos = lastMovement.getLocationAtOffset2D(lastMovement.distance(AgentConstants.METER), AgentConstants.METER, null).getPosition();
		if (MaterialHandlingUtils.isRotationBlocked(pos, pos.distance2D(targetPoint) < MaterialHandlingUtils.POSITION_TOLERANCE, movements, targetIndex, navigationRoute, transporterExt)) {
			final Attractor targetAttractor = (navigationRoute.getTarget() instanceof LocationAttractor ? ((LocationAttractor) navigationRoute.getTarget()).getAttractor() : null);
			if (targetAttractor != null) {
				totalRotation += Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(targetAttractor.getOrientation() - pos.getRotation()));
			}
		}
		
		// The sum is in radians and the speed in radians per second; for example, a total turn of
		// π at 0.5 rad/s gives about 6.28 seconds.
		return totalRotation / rotationSpeed;
	}
		
	/**
	 * Returns the absolute wrapped difference between the command's target rotation and the
	 * agent's rotation, or 0 for a null command or one that ignores rotation.
	 */
	private static double getStartRotationDelta(AbstractTransporterCommand command) {
		if (command == null || command.isRotationIgnored()) {
			return 0;
		}		
		final Position pos = command.getAgent().getPosition();
		return Math.abs(MaterialHandlingUtils.wrapAngleSymmetric(MaterialHandlingUtils.getCommandTargetRotation(command) - pos.getRotation()));
	}
	
	/** True if the given movement is within the lift boundaries */
	public static boolean isLiftMovement(IMovement movement) {
		// A movement that is not a PortMovement is never a lift movement.
		return movement instanceof PortMovement && isLiftMovement((PortMovement)movement);
	}
	
	/** True if the given movement is within the lift boundaries */
	public static boolean isLiftMovement(PortMovement movement) {
		// Both ends' paired ports must be lift ports; source and target are dereferenced without
		// the null checks that getSourceLiftPort makes.
		return movement.getSource().getPairedPort() instanceof LiftPortImpl && movement.getTarget().getPairedPort() instanceof LiftPortImpl;
	}
	
	/** Gets {@link Lift} element of the movement, if available */
	public static Lift getLift(PortMovement movement) {
		// Looks only at the source end, so a movement that merely ends at a lift port gives null.
		final LiftPortImpl liftPort = getSourceLiftPort(movement);
		return liftPort == null ? null : liftPort.getLift();
	}
	
	/**
	 * Gets a {@link LiftPortImpl} corresponding to the source position of the {@link PortMovement}.
	 * Returns {@code null} if the movement doesn't start at {@link LiftPortImpl} or if the movement is <code>null</code>.
	 * */
	public static LiftPortImpl getSourceLiftPort(PortMovement movement) {
		if (movement != null && movement.getSource() != null && movement.getSource().getPairedPort() instanceof LiftPortImpl) {
			return (LiftPortImpl) movement.getSource().getPairedPort();
		}
		return null;
	}

	/**
	 * Gets a {@link LiftPortImpl} corresponding to the target position of the {@link PortMovement}.
	 * Returns {@code null} if the movement doesn't end at {@link LiftPortImpl} or if the movement is <code>null</code>.
	 * */
	public static LiftPortImpl getTargetLiftPort(PortMovement movement) {
		if (movement != null && movement.getTarget() != null && movement.getTarget().getPairedPort() instanceof LiftPortImpl) {
			return (LiftPortImpl) movement.getTarget().getPairedPort();
		}
		return null;
	}
	
	/**
	 * True only for a PlainMovement on a PointNode whose radius is exactly 0; every other case is
	 * false.
	 */
	static boolean isZeroRadiusPoint(IMovement movement) {
		if(movement instanceof PlainMovement) {
			final INetworkMarkupElement networkElement = ((PlainMovement) movement).getNetworkElement();
			if(networkElement instanceof PointNode) {
				return ((PointNode) networkElement).getRadius() == 0;
			}
		}
		return false;
	}
	
	/**
	 * Only same-kind pairs are compared: a path movement with a path location, or a plain movement
	 * with an XYZ location; a mixed pair gives null.
	 */
	static RouteLocationInfo getLocationInfo(IMovement movement, IRouteLocation routeLocation, double tolerance, LengthUnits units) {
		if (movement instanceof PathMovement && routeLocation instanceof PathRouteLocation) {
			return getPathLocationInfo((PathMovement) movement, (PathRouteLocation) routeLocation, tolerance, units);
		}
		if (movement instanceof PlainMovement && routeLocation instanceof XYZRouteLocation) {
			return getPlainLocationInfo((PlainMovement) movement, (XYZRouteLocation) routeLocation, tolerance, units);
		}
		return null;
	}

	static RouteLocationInfo getPathLocationInfo(PathMovement pMovement, PathRouteLocation pLocation, double tolerance, LengthUnits units) {
		if (pMovement.getPath() != pLocation.getPath()) {
			return null;
		}
		// Offsets are taken along the shared path, and tolerance extends the end offset in the
		// travel direction. Forward from 2 to 8 with tolerance 0.5 accepts locations up to 8.5;
		// backward from 8 to 2 accepts down to 1.5. Distance is measured from the source offset,
		// so a location at 5 gives 3 in both cases.
		final double startOffset = pMovement.getSourceOffset(units);
		double endOffset = pMovement.getTargetOffset(units);
		final double locationOffset = pLocation.getOffset(units);
		switch (pMovement.getDirection()) {
		case FORWARD:
			endOffset += tolerance;
			break;
		case BACKWARD:
			endOffset -= tolerance;
			break;
		default:
			break;
		}
		if (locationOffset < Math.min(startOffset, endOffset) ||
			locationOffset > Math.max(startOffset, endOffset)) {
				return null;
			}
		final double distance = Math.abs(startOffset - locationOffset);
		LocationDirection direction = LocationDirection.UNDEFINED;
		// A location with no direction gives UNDEFINED, unless the movement's direction is also
		// null, in which case equality makes it CODIRECTIONAL.
		if (pMovement.getDirection() == pLocation.getDirection()) {
			direction = LocationDirection.CODIRECTIONAL;
		} else if (pLocation.getDirection() != null) {
			// Opposite directions
			direction = LocationDirection.CONTRADIRECTIONAL;
		}
		return new RouteLocationInfo(direction, distance, units);
	}
	
	static RouteLocationInfo getPlainLocationInfo(PlainMovement pMovement, XYZRouteLocation xyzLocation, double tolerance, LengthUnits units) {
		// Space, level, network and network element must all be the same objects; otherwise the
		// location cannot lie on this movement.
		if (pMovement.getSpace() != xyzLocation.getSpace() ||
			pMovement.getLevel() != xyzLocation.getLevel() ||
			pMovement.getNetwork() != xyzLocation.getNetwork() ||
			pMovement.getNetworkElement() != xyzLocation.getNetworkElement()) {
				return null;
			}
		final Position movementDir = pMovement.getNormal();
		final Position locationPos = xyzLocation.getPosition();
		
		// The raw rotation difference decides the direction. For example, location rotation π and
		// normal rotation 0 give π, which is CONTRADIRECTIONAL, while a 0.5 rad difference is
		// UNDEFINED and returns null.
		final double angle = locationPos.getRotation() - movementDir.rotation;
		
		LocationDirection direction = LocationDirection.UNDEFINED;
		if (Math.abs(angle) < 0.001) {
			direction = LocationDirection.CODIRECTIONAL;
		} else if (Math.abs(Math.abs(angle) - Math.PI) <= 0.001) {
			// Direction of the location is opposite to the movement direction
			direction = LocationDirection.CONTRADIRECTIONAL;
		}
		if (direction == LocationDirection.UNDEFINED) {
			return null;
		}
		
		double distanceToRoute = Utilities.getDistanceFromPointToSegment(
				pMovement.getSource().x, pMovement.getSource().y, pMovement.getSource().z,
				pMovement.getTarget().x, pMovement.getTarget().y, pMovement.getTarget().z,
				locationPos.x, locationPos.y, locationPos.z);
		// The location must lie within 0.01 of the source-to-target segment to count as on the
		// movement.
		if (distanceToRoute > 0.01) {
			return null;
		}

		// Distance runs straight from the movement's source to the location and is converted into
		// the requested units through the movement's space.
		final double dMeters = pMovement.getSource().distance(locationPos);
		final double distance = pMovement.getSpace().toLengthUnits(dMeters, units);
		return new RouteLocationInfo(direction, distance, units);
	}
	
	/**
	 * Uses the most specific container the agent has, checked in the order network node, network,
	 * level, space; null when it has none.
	 */
	static IRouteLocation getRouteLocation(Agent agent) {
		if (agent.getNetworkNode() != null) {
			return new XYZRouteLocation(agent.getNetworkNode(), agent.getPosition());
		}
		if (agent.getNetwork() != null) {
			return new XYZRouteLocation(agent.getNetwork(), agent.getPosition());
		}
		if (agent.getLevel() != null) {
			return new XYZRouteLocation(agent.getLevel(), agent.getPosition());
		}
		if (agent.getSpace() != null) {
			return new XYZRouteLocation(agent.getSpace(), agent.getPosition());
		}
		return null;
	}
	
	/**
	 * Sums meters over the movements before targetMovement, matched by identity; movements of 3
	 * and 4 give 7 for the third. NaN means the movement is not on the route.
	 */
	static double getDistanceToMovement(RouteData routeData, IMovement targetMovement) {
		double result = 0;
		for (IMovement movement : routeData.getMovements()) {
			if (movement == targetMovement) {
				return result;
			}
			final double movementDistanceInMeters = movement.distance(AgentConstants.METER);
			result += movementDistanceInMeters;
		}
		return Double.NaN;
	}
	
	/**
	 * Handles two motion kinds. For line-guided motion, it collects the areas of ENTER
	 * restricted-area intersections recorded in settings for plain movements from startIndex. For
	 * free-space motion, it converts the remaining movements to nav-mesh plain movements and keeps
	 * entered areas that are access-restricted and do not accept the agent. Other motion kinds, a
	 * null or empty list, or startIndex at or past the end give an empty list; nothing removes
	 * repeated areas.
	 */
	static Collection<AreaNode> getEnterAreas(Agent agent, List<IMovement> movements, int startIndex) {
		if (movements == null || movements.isEmpty() || startIndex >= movements.size()) {
			return Collections.emptyList();
		}
		// Assumes the agent has a MovingEntityDelegate whose movement data implements
		// ITransporterMovementData. Otherwise the cast throws.
		ITransporterMovementData movementData = (ITransporterMovementData) MovingEntityDelegate.getDelegate(agent).getMotion();
		if (movementData instanceof LineGuidedTransporterData) {
			LineGuidedTransporterData lgTransporter = (LineGuidedTransporterData) movementData;
			List<AreaNode> result = new ArrayList<>();
			MHLSettings settings = lgTransporter.getController().getSettings();
			for (int i = startIndex; i < movements.size(); ++i) {
				IMovement movement = movements.get(i);
				if (!(movement instanceof PlainMovement)) {
					continue;
				}
				var movementIntersections = settings.getMovementIntersections(movement);
				if (movementIntersections != null) {
					movementIntersections.stream().filter(e -> e.getType() == RestrictedAreaIntersectionType.ENTER).map(e -> e.getRestrictedAreaData().getAreaNode()).forEach(result::add);
				}
			}
			return result;
		}
		if (movementData instanceof FreeSpaceMovementData) {
			List<AreaNode> result = new ArrayList<>();
			Iterator<?> iter = FreeSpaceAreaManager.toPlainMovements(movements.listIterator(startIndex));
			while (iter.hasNext()) {
				NavMeshPlainMovement movementCandidate = (NavMeshPlainMovement) iter.next();
				FreeSpaceAreaManager.getEnteringAreas(movementCandidate, agent).stream().filter(e -> e.isAccessRestricted() && !MarkupUtils.acceptsAgent(e, agent)).forEach(result::add);
			}
			return result;
		}
		return Collections.emptyList();
	}

	/** True if the movement covers no distance (or there is none). */
	static boolean isEmptyMovement(IMovement movement) {
		return movement == null || movement.distance(AgentConstants.METER) == 0;
	}

	/** Meters from the start of {@code routeData} to the start of {@code movement}; NaN if the route does not hold it. */
	static double getMovementOffset(RouteData routeData, IMovement movement) {
		double offset = 0;
		for (IMovement m : routeData.getMovements()) {
			if (m == movement) {
				return offset;
			}
			offset += m.distance(AgentConstants.METER);
		}
		return Double.NaN;
	}

	static boolean containsElement(RouteData routeData, INetworkMarkupElement element) {
		return containsElementFrom(routeData, element, 0);
	}
	
	static boolean containsElementFrom(RouteData routeData, INetworkMarkupElement element, int movementStartIndex) {
		// Matches by identity on a movement's network element or, for path movements, on its path,
		// scanning from movementStartIndex to the end; a start index at or past size gives false.
		for (int i = movementStartIndex; i < routeData.size(); ++i) {
			IMovement m = routeData.getMovement(i);
			if (m.getNetworkElement() == element) {
				return true;
			}
			if (m instanceof PathMovement && ((PathMovement) m).getPath() == element) {
				return true;
			}
		}
		return false;
	}
}
