/*
 * Tracks a transporter along a route planned on guiding paths, keeping an index into the route
 * link's movements that advance raises until it equals their count. buildRoute re-anchors the
 * current movement to where the agent actually is. It does this either by clamping the path offset
 * into the planned segment or by restarting a plain movement at the agent's position. It then
 * appends every later movement unchanged. Optional source and target attractors are stored for
 * callers, and subclasses supply the start, arrival, cancel and enter callbacks.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Represents "send to" operation with a route planned along guiding paths.
 */
abstract class LineGuidedSendToCommand implements ICommand, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so default Java serialization skips these fields; both are set once in the
	 * constructor.
	 */
	@MireMexCustomSerialization
	private final transient TransporterExtension extension;
	@MireMexCustomSerialization
	private final transient RouteLink routeLink;
	
	/**
	 * Ranges from 0 to the movement count, and a value equal to the count means finished.
	 */
	private int movementIndex = 0;
	
	LineGuidedSendToCommand(Agent agent, RouteLink routeLink) {
		Objects.requireNonNull(agent);
		Objects.requireNonNull(routeLink);
		this.extension = TransporterExtension.ext(agent);
		this.routeLink = routeLink;
	}
	
	/** The attractors the route starts and ends at, if it starts or ends at one. */
	private Attractor sourceAttractor;
	private Attractor targetAttractor;

	Agent getAgent() {
		return extension.getAgent();
	}

	Attractor getSourceAttractor() {
		return sourceAttractor;
	}

	void setSourceAttractor(Attractor attractor) {
		this.sourceAttractor = attractor;
	}

	Attractor getTargetAttractor() {
		return targetAttractor;
	}

	void setTargetAttractor(Attractor attractor) {
		this.targetAttractor = attractor;
	}
	
	RouteLink getRouteLink() {
		return routeLink;
	}
	
	List<IMovement> getMovements() {
		return routeLink.getRouteData().getMovements();
	}
	
	boolean isFinished() {
		if (movementIndex == getMovements().size()) {
			return true;
		}
		
		return false;
	}
	
	void advance() {
		// Capped at the movement count, so calls after the end do nothing.
		if (movementIndex < getMovements().size()) {
			movementIndex++;
		}
	}
	
	int getIndex() {
		return movementIndex;
	}
	
	IMovement getCurrentMovement() {
		if (isFinished()) {
			// After the end, the last movement stays current.
			return getMovements().get(movementIndex - 1);
		}
		
		return getMovements().get(movementIndex);
	}
	
	IMovement getNextMovement() {
		final int nextIndex = movementIndex + 1;
		// Returns null when the current movement is the last one or the command is finished.
		return nextIndex < getMovements().size() ? getMovements().get(nextIndex) : null;
	}
	
	RouteData buildRoute() {
		RouteData routeData = new RouteData();

		// Checked before getCurrentMovement, which reads index -1 on an empty movement list.
		if (isFinished()) {
			return routeData;
		}
		IMovement currentMovement = getCurrentMovement();
		
		if (currentMovement instanceof PathMovement) {
			PathMovement pathMovement = (PathMovement)currentMovement;
			IRouteLocation routeLocation = RouteLocationDelegate.getExtension(extension.getAgent()).getRouteLocation();
			
			// Clamping applies only when the agent is on this very path. Otherwise the current
			// movement is dropped and only the later movements are added.
			if (routeLocation instanceof PathRouteLocation &&
					pathMovement.getPath() == ((PathRouteLocation)routeLocation).getPath()) {

				final double currentOffset = ((PathRouteLocation)routeLocation).getOffset(AgentConstants.METER);
				final double plannedOffset = pathMovement.getSourceOffset(AgentConstants.METER);
				double targetOffset = pathMovement.getTargetOffset(AgentConstants.METER);
				double startOffset = currentOffset;

				// Keeps startOffset inside the segment for the travel direction. FORWARD example
				// with source 2 m and target 10 m: current 1 gives 2, current 12 gives 10, and
				// current 5 stays 5. BACKWARD example with source 10 m and target 2 m: current 11
				// gives 10 and current 1 gives 2.
				switch (pathMovement.getDirection()) {
				case FORWARD:
					if (currentOffset < plannedOffset) {
						// transporter is behind its planned path: drive to the beginning of the segment
						startOffset = plannedOffset;
					} else if (currentOffset > targetOffset) {
						// transporter is ahead of its planned path: drive to the end of the segment
						startOffset = targetOffset;
					}
					break;
				case BACKWARD:
					if (currentOffset > plannedOffset) {
						// transporter is behind its planned path: drive to the beginning of the segment
						startOffset = plannedOffset;
					} else if (currentOffset < targetOffset) {
						// transporter is ahead of its planned path: drive to the end of the segment
						startOffset = targetOffset;
					}
					break;
				}
				
				routeData.addPathMovement(
						pathMovement.getPath(),
						startOffset,
						targetOffset,
						AgentConstants.METER
				);
			}
		} else if (currentMovement instanceof PlainMovement) {
			PlainMovement plainMovement = (PlainMovement)currentMovement;
			IRouteLocation routeLocation = RouteLocationDelegate.getExtension(extension.getAgent()).getRouteLocation();

			// Rebuilt only when the space, level and network element are the same objects as in
			// the agent's location; otherwise the current movement is left out.
			if (plainMovement.getSpace() == routeLocation.getSpace() &&
					plainMovement.getLevel() == routeLocation.getLevel() &&
					plainMovement.getNetworkElement() == routeLocation.getNetworkElement()) {
				// Uses the most specific container present, in the order network element, network,
				// level, space. If all of them are null, nothing is added for the current
				// movement.
				if (plainMovement.getNetworkElement() != null) {
					routeData.addMovement(new PlainMovement(
							plainMovement.getNetworkElement(),
							routeLocation.getPosition(),
							plainMovement.getTarget()
					));
				} else if (plainMovement.getNetwork() != null) {
					routeData.addMovement(new PlainMovement(
							plainMovement.getNetwork(),
							routeLocation.getPosition(),
							plainMovement.getTarget()
					));
				} else if (plainMovement.getLevel() != null) {
					routeData.addMovement(new PlainMovement(
							plainMovement.getLevel(),
							routeLocation.getPosition(),
							plainMovement.getTarget()
					));
				} else if (plainMovement.getSpace() != null) {
					routeData.addMovement(new PlainMovement(
							plainMovement.getSpace(),
							routeLocation.getPosition(),
							plainMovement.getTarget()
					));
				}
			}
		}
		
		// The movements after the current one are copied unchanged.
		getMovements()
				.stream()
				.skip(getIndex() + 1)
				.forEach(routeData::addMovement);
		
		return routeData;
	}
	
	@Override
	public CommandType getType() {
		return CommandType.LINE_GUIDED_SEND_TO;
	}
	
	abstract void onStart();
	
	abstract void onArrival();
	
	abstract void onCancel();
	
	abstract void enterLocation(ILocation location);
	
	abstract void enterArea(AreaNode<?> area);
}
