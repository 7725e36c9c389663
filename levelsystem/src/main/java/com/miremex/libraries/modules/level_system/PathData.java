package com.miremex.libraries.modules.level_system;

import com.miremex.engine.markup.IPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.LineString;

/**
 * Additional path data
 */
public class PathData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IPath path;
    private final LineString geometry;

    private final List<RestrictedAreaData> restrictedAreaData = new ArrayList<>(0);
    private final List<RestrictedAreaMovementIntersection> restrictedAreaIntersections = new ArrayList<>(0);

    /**
     * The two lists start empty. Callers fill them through the getters, which return the live
     * lists.
     */
    public PathData(IPath path, LineString geometry) {
        this.path = path;
        this.geometry = geometry;
    }

    /**
     *
     * @return target path
     */
    public IPath getPath() {
        return path;
    }

    /**
     *
     * @return geometry in pixel coordinates of extrapolated path
     */
    public LineString getGeometry() {
        return geometry;
    }

    /**
     * Returns all restricted area polygon which intersects with this path
     * @return list of restricted area data
     */
    public List<RestrictedAreaData> getRestrictedAreaData() {
        // Returns the stored list itself, not a copy, so additions made through it are kept.
        return restrictedAreaData;
    }

    /**
     * Returns all restricted area intersections for this path.
     * @return list of restricted area intersections
     */
    public List<RestrictedAreaMovementIntersection> getRestrictedAreaIntersection() {
        return restrictedAreaIntersections;
    }

    @Override
    public String toString() {
        // toString works even when the path is null.
        if (path == null) {
            return "Path is null";
        } else {
            return path.getName() + ": " + path.getStartPoint() + "<---->" + path.getEndPoint();
        }
    }

}
