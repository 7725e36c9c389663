package com.miremex.libraries.pedestrian;

import com.miremex.engine.routing.RouteData;

import java.io.Serializable;

/**
 * A route for pedestrians.  Contains a sequential set of locations ending at the target.
 */
class PedRoute2 implements Serializable {
    private final RouteData primaryRoute;
    private final RouteData secondaryRoute;

    private PedAreaPlacement<? extends PedArea> target;

    /**
     * The corridor leading to the target.
     */
    private PedRoute corridor;


    /**
     * Builds the route from a ready corridor; there is no RouteData, so both route getters return
     * null.
     */
    PedRoute2(PedRoute route, PedAreaPlacement<? extends PedArea> target, double agentRadius) {
        this.primaryRoute = null;
        this.secondaryRoute = null;
        this.target = target;
        this.corridor = route;
        // The edge offset is drawn uniformly from 0 to 1.5. It is applied before string pulling, so pulling
        // works on the updated edge points.
        setEdgeOffset(target.getArea().getLevel().getSettings().uniform(0, 1.5));
        setCorridorWidth(agentRadius);
    }

    PedRoute2(RouteData primaryRoute, RouteData secondaryRoute, PedAreaPlacement<? extends PedArea> target, double agentRadius) {
        this.primaryRoute = primaryRoute;
        this.secondaryRoute = secondaryRoute;
        this.target = target;

        PedSettings cfg = target.getArea().getLevel().getSettings();
        this.corridor = PedRoute.fromRoute(cfg, primaryRoute, agentRadius);
        setEdgeOffset(cfg.uniform(0, 1.5));
        setCorridorWidth(agentRadius);
    }

    RouteData getPrimaryRoute() {
        return primaryRoute;
    }

    RouteData getSecondaryRoute() {
        return secondaryRoute;
    }

    PedAreaPlacement<? extends PedArea> getTarget() {
        return target;
    }

    /**
     * @return The corridor of the route.
     */
    PedRoute getCorridor() {
        return corridor;
    }

    /**
     * @return Number of segments including the destination.
     */
    int getSegmentCount() {
        // The extra segment is the last leg to the target, so the target sits at index
        // corridor.size().
        return corridor.size() + 1;
    }

    /**
     * Returns the {@link PedAreaPlacement} of the route at one of the nodes.
     * <ul>
     * <li>with <code>index == 0</code> starts at this agent;</li>
     * <li>with <code>index == size()</code> ends at {@link #target}</li>
     * </ul>
     */
    PedAreaPlacement<? extends PedArea> getTargetAt(int index) {
        if (index < 0 || index >= getSegmentCount()) {
            return null;
        }
        if (index == corridor.size()) {
            return target;
        }
        return corridor.get(index);
    }


    void setEdgeOffset(double edgeOffset) {
        // The first and last corridor placements are never updated; only interior ones from 1 to
        // size - 2 are.
        if (edgeOffset == this.edgeOffset) return;
        this.edgeOffset = edgeOffset;
        for (int i = 1; i < corridor.size() - 1; i++) {
            corridor.get(i).updateEdgePoints(edgeOffset);
        }
    }
    private double edgeOffset;
    /**
     * Applies string-pulling algorithm to the corridor.
     * @param agentRadius - the full width of the corridor is twice this number.
     */
    void setCorridorWidth(double agentRadius) {
        this.corridor.applyStringPull(agentRadius);
    }

}
