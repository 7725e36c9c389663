/*
 * Holds an agent's current route location as an extension and, when one is set, moves the agent
 * onto it: space, level, coordinates, rotation and network node. A stored location also decides
 * the agent's network. getRouteLocation first lets the movement update the position and falls back
 * to a location computed from the agent when none is stored.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.routing.IRouteLocation;

class RouteLocationDelegate extends ExtEntityDelegate<ExtEntity> {
	private final static long serialVersionUID = 1;
	private IRouteLocation routeLocation;

	RouteLocationDelegate(Agent agent) {
		super(agent);
	}

	@Override
	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}

	public static RouteLocationDelegate getFor(Agent agent) {
		return agent.ext(RouteLocationDelegate.class);
	}

	public static RouteLocationDelegate findFor(Agent agent) {
		return agent.tryExt(RouteLocationDelegate.class);
	}

	public INetwork getNetwork() {
		return routeLocation != null? routeLocation.getNetwork(): super.getNetwork();
	}

	void setRouteLocation(IRouteLocation location){
		this.routeLocation = location;
		// Clearing the location leaves the agent where it is; only the stored reference is
		// dropped.
		if(this.routeLocation == null) {
			return;
		}
		if(getSpace() != routeLocation.getSpace()) {
			setSpace(routeLocation.getSpace());
		}
		if(getLevel() != routeLocation.getLevel()) {
			setLevel(routeLocation.getLevel());
		}

		Position position = routeLocation.getPosition();
		getAgent().setXYZ(position);
		if(shouldRotateHorizontally()) {
			getAgent().setRotation(position.rotation);
		}
		if(shouldRotateVertically()) {
			getAgent().setVerticalRotation(position.verticalRotation);
		}
		// The node is passed only when the route location's network element is a node; any other
		// element gives null.
		setNetworkInternal(routeLocation.getNetwork(),
				routeLocation.getNetworkElement() instanceof INode? (INode)routeLocation.getNetworkElement(): null, position);
	}

	private boolean shouldRotateHorizontally() {
		MovementDelegate delegate = MovementDelegate.findFor(getAgent());
		// Line guided movers always turn the agent to the position's heading, whatever its
		// automatic rotation setting.
		if(delegate != null && delegate.getMovement() instanceof LineGuidedMovementData) {
			return true;
		}
		return getAgent().isAutomaticHorizontalRotation();
	}

	private boolean shouldRotateVertically() {
		return getAgent().isAutomaticVerticalRotation();
	}

	IRouteLocation getRouteLocation() {
		// The movement, if any, updates the position before the location is read;
		// peekRouteLocation skips this and returns only the stored value.
		updateMovement();
		return routeLocation != null? routeLocation: RouteDataHelper.getCurrentLocation(getAgent());
	}

	IRouteLocation peekRouteLocation() {
		return routeLocation;
	}

	private void updateMovement() {
		MovementDelegate delegate = MovementDelegate.findFor(getAgent());
		if(delegate != null) {
			delegate.updatePosition();
		}
	}
}
