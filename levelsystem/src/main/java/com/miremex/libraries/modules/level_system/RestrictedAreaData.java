/*
 * Pairs an area node with its boundary polygon in pixel coordinates and keeps the linked paths in
 * a mutable list that callers fill. Both derived line forms are built lazily on first request and
 * held in transient fields, so after deserialization they are null and rebuilt on the next call.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.core.JTSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

public class RestrictedAreaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final AreaNode<Agent> areaNode;
    private final Polygon geometry;
    private final List<PathData> pathData = new ArrayList<>(0);

    private transient LineString lineString;
    private transient LineString[] lines;


    RestrictedAreaData(AreaNode<?> areaNode, Polygon geometry) {
        this.areaNode = (AreaNode<Agent>)areaNode;
        this.geometry = geometry;
    }

    public AreaNode<Agent> getAreaNode() {
        return areaNode;
    }

    /**
     *
     * @return geometry in pixel coordinates
     */
    public Polygon getGeometry() {
        return geometry;
    }

    public List<PathData> getPathData() {
        return pathData;
    }

    public LineString getLineString() {
        if (lineString == null) {
            // The polygon's coordinate sequence as one LineString; findIntersections crosses
            // movements against this boundary.
            lineString = JTSUtils.FACTORY.createLineString(geometry.getCoordinates());
        }
        return lineString;
    }

    public LineString[] getLines() {
        if (lines == null) {
            lines = JTSUtils.getLines(geometry);
        }
        return lines;
    }

    @Override
    public String toString() {
        return areaNode.getName();
    }
}
