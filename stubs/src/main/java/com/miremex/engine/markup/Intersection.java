// Stand-in for the simulation engine (host): an intersection joining road ends.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Roads are joined to it at one of their ends ({@link #connect}); it gets a connection point
 * joined to each lane end there. A lane connector leads from each lane that enters the
 * intersection to the lane of the same index (the last lane, if there are fewer) of each other
 * road that leaves it.
 */
public class Intersection extends AbstractRoadConnectableElement {
    private final List<RoadLaneConnector> laneConnectors = new ArrayList<>();
    private RoadBasicDataSource dataSource;

    public Intersection(RoadNetwork roadNetwork) {
        super(roadNetwork);
    }

    /** Joins the end ({@code atRoadEnd}) or the start of {@code road} to this intersection. */
    public void connect(Road road, boolean atRoadEnd) {
        for (int i = 0; i < road.getForwardLanesCount(); i++) {
            join(atRoadEnd ? road.getForwardOutgoingConnectionPoint(i) : road.getForwardIncomingConnectionPoint(i));
        }
        for (int i = 0; i < road.getBackwardLanesCount(); i++) {
            join(atRoadEnd ? road.getBackwardIncomingConnectionPoint(i) : road.getBackwardOutgoingConnectionPoint(i));
        }
        laneConnectors.clear();
        for (RoadConnectionPoint from : getConnectionPoints()) {
            if (!from.isIncoming()) {
                continue;
            }
            Map<AbstractRoadConnectableElement, List<RoadConnectionPoint>> outByRoad = new LinkedHashMap<>();
            for (RoadConnectionPoint to : getConnectionPoints()) {
                AbstractRoadConnectableElement toRoad = to.getConnectedPoint().getOwner();
                if (!to.isIncoming() && toRoad != from.getConnectedPoint().getOwner()) {
                    outByRoad.computeIfAbsent(toRoad, r -> new ArrayList<>()).add(to);
                }
            }
            for (List<RoadConnectionPoint> out : outByRoad.values()) {
                int lane = Math.min(from.getLaneIndex(), out.size() - 1);
                for (RoadConnectionPoint to : out) {
                    if (to.getLaneIndex() == lane) {
                        laneConnectors.add(new RoadLaneConnector(from, to));
                    }
                }
            }
        }
        Point c = getConnectionPoints().get(0).getCentralPoint();
        x = c.x;
        y = c.y;
    }

    private void join(RoadConnectionPoint roadPoint) {
        Point c = roadPoint.getCentralPoint();
        RoadConnectionPoint p = addConnectionPoint_xjal(new RoadConnectionPoint(this, new Point(c), roadPoint.getLaneIndex(),
                roadPoint.isForward(), !roadPoint.isIncoming()));
        RoadConnectionPoint.connect_xjal(roadPoint, p);
    }

    public List<RoadLaneConnector> getLaneConnectors() {
        return Collections.unmodifiableList(laneConnectors);
    }

    public RoadBasicDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RoadBasicDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
