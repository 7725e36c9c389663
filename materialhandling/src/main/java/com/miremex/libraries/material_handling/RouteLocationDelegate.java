package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.routing.IRouteLocation;

/**
 * Agent extension that keeps and synchronizes current client route location.
 *
 * @see #setRouteLocation(IRouteLocation)
 */
class RouteLocationDelegate extends ExtEntityDelegate<ExtEntity> {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /**
     * Null when no route location is followed. getNetwork then falls back to super, and
     * getRouteLocation to RouteDataHelper.
     */
    private IRouteLocation routeLocation;

    /**
     * Creates the delegate for the agent.
     *
     * @param agent agent owning delegate
     */
    RouteLocationDelegate(Agent agent) {
        super(agent);
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    public static RouteLocationDelegate getExtension(Agent agent) {
        return agent.ext(RouteLocationDelegate.class);
    }

    public static RouteLocationDelegate findExtension(Agent agent) {
        return agent.tryExt(RouteLocationDelegate.class);
    }

    @Override
    public INetwork getNetwork() {
        if (routeLocation != null) {
            return routeLocation.getNetwork();
        }
        return super.getNetwork();
    }

    /**
     * Sets client route location to follow.
     * <p>
     * In addition, moves the {@link #getAgent() agent} to the space, level, position and network
     * of the route location.
     *
     * @param routeLocation client route location to follow.
     *
     * @see #getExtension(Agent)
     */
    void setRouteLocation(IRouteLocation routeLocation) {
        // The field is assigned even for null, so passing null stops following without moving the
        // agent.
        this.routeLocation = routeLocation;
        if (routeLocation == null) {
            return;
        }
        // route location can be specified in other space or level
        // so first update space and level
        if (getSpace() != routeLocation.getSpace()) {
            setSpace(routeLocation.getSpace());
        }
        if (getLevel() != routeLocation.getLevel()) {
            setLevel(routeLocation.getLevel());
        }
        // The position is applied after space and level are switched, so the coordinates belong to
        // the new space.
        Position pos = routeLocation.getPosition();
        getAgent().setXYZ(pos);
        // Line-guided transporters always take the horizontal rotation from the route location;
        // other agents take it only with automatic horizontal rotation.
        if (usesHorizontalRotation()) {
            getAgent().setRotation(pos.rotation);
        }
        if (usesVerticalRotation()) {
            getAgent().setVerticalRotation(pos.verticalRotation);
        }
       // The network element is taken as the node only when it is an INode; otherwise the agent is
        // in no node.
        setNetwork(routeLocation.getNetwork());
        setNetworkNode(routeLocation.getNetworkElement() instanceof INode ? (INode) routeLocation.getNetworkElement() : null);
    }

    /**
     * A line-guided motion forces horizontal rotation, whatever the agent's own setting.
     */
    private boolean usesHorizontalRotation() {
        MovingEntityDelegate movingExt = MovingEntityDelegate.findDelegate(getAgent());
        if (movingExt != null && movingExt.getMotion() instanceof LineGuidedTransporterData) {
            return true;
        }
        return getAgent().isAutomaticHorizontalRotation();
    }

    private boolean usesVerticalRotation() {
        return getAgent().isAutomaticVerticalRotation();
    }

    IRouteLocation getRouteLocation() {
        // The moving delegate updates the position before it is read. peekRouteLocation returns
        // the field without refresh or fallback.
        refreshPosition();
        return this.routeLocation != null ? this.routeLocation : RouteDataHelper.getRouteLocation(getAgent());
    }

    IRouteLocation peekRouteLocation() {
        return this.routeLocation;
    }

    private void refreshPosition() {
        MovingEntityDelegate movingExt = MovingEntityDelegate.findDelegate(getAgent());
        if (movingExt != null) {
            movingExt.updatePosition();
        }
    }
}
