// Stand-in for the simulation engine (host): the markup of a road network.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtRootModelAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the roads, intersections and side parts of one network, in the order they were made;
 * lane width in pixels; the driving direction is {@code AgentConstants.ROAD_RIGHT_HAND} or
 * {@code ROAD_LEFT_HAND}. A network made in a model registers itself with its root agent, under its
 * class, so that the road library finds every network.
 */
public class RoadNetwork extends MarkupShape {
    private final double laneWidth;
    private final int drivingDirection;
    private final List<AbstractRoadMarkup> elements = new ArrayList<>();

    public RoadNetwork(Agent owner, double laneWidth, int drivingDirection) {
        this.laneWidth = laneWidth;
        this.drivingDirection = drivingDirection;
        setOwner(owner);
        ExtRootModelAgent root = owner.getRootAgent().ext(ExtRootModelAgent.class);
        Set<RoadNetwork> networks = root.getCustomObject((Object) RoadNetwork.class);
        if (networks == null) {
            networks = new LinkedHashSet<>();
            root.setCustomObject(RoadNetwork.class, networks);
        }
        networks.add(this);
    }

    public double getLaneWidth() {
        return laneWidth;
    }

    public int getDrivingDirection() {
        return drivingDirection;
    }

    void add_xjal(AbstractRoadMarkup element) {
        elements.add(element);
    }

    public List<AbstractRoadMarkup> getElements() {
        return Collections.unmodifiableList(elements);
    }
}
