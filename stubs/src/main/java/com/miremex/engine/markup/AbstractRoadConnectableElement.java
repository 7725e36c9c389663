// Stand-in for the simulation engine (host): road markup with connection points (roads, intersections).
package com.miremex.engine.markup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractRoadConnectableElement extends AbstractRoadMarkup {
    private final List<RoadConnectionPoint> connectionPoints = new ArrayList<>();

    protected AbstractRoadConnectableElement(RoadNetwork roadNetwork) {
        super(roadNetwork);
    }

    public List<RoadConnectionPoint> getConnectionPoints() {
        return Collections.unmodifiableList(connectionPoints);
    }

    RoadConnectionPoint addConnectionPoint_xjal(RoadConnectionPoint point) {
        connectionPoints.add(point);
        return point;
    }
}
