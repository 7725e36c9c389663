package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;

import java.util.Collection;
import java.util.Collections;

public interface INavMeshVertexFinder {


    /**
     * p must be non-null, since its x and y are read directly.
     */
    default NavMeshVertex findVertex(Level level, Point p){
        return findVertex(level, p.x, p.y);
    }

    /**
     * Returns the vertex containing the specified point or {@code null} if
     * no such vertex exists in this level.
     *
     * @param x point X coordinate in local level coordinates (pixel)
     * @param y point Y coordinate in local level coordinates (pixel)
     *
     * @return vertex containing the specified point for the level; {@code null} if not found.
     */
    NavMeshVertex findVertex(Level level, double x, double y);
    
    /**
     * Returns all vertices intersect withing request bounds or empty collection if
     * no such vertex exists in this level.
     *
     * @param minX minimum X coordinate of the bounds rectangle in level local coordinates (pixel)
     * @param minY minimum Y coordinate of the bounds rectangle in level local coordinates (pixel)
     * @param maxX maximum X coordinate of the bounds rectangle in level local coordinates (pixel)
     * @param maxY maximum Y coordinate of the bounds rectangle in level local coordinates (pixel)
     *
     * @return vertex collection containing the specified bounds for the level; empty collection if not found.
     */
    default Collection<NavMeshVertex> findVertices(Level level, double minX, double minY, double maxX, double maxY){
        // Any finder that does not override this reports no vertices for every bounds. The
        // returned empty list cannot be modified.
        return Collections.emptyList();
    }
}
