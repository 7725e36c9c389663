/*
 * Read-only contract for a serializable opening between two mesh cells: its left and right end
 * points, optionally offset in given units, its centroid, and its width in pixels or chosen units.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;

/**
 * Generic portal between two navigation mesh vertices.
 */
public interface INavMeshPortal extends Serializable {
    NavMesh getNavMesh();
    Constraint getConstraint();
    Point getLeft();
    Point getLeft(double offset, LengthUnits units, Point p);
    Point getRight();
    Point getRight(double offset, LengthUnits units, Point p);
    Point getCentroid();
    double getWidthInPx();
    double getWidth(LengthUnits units);
}
