// Stand-in for the simulation engine (host): Path2D.
package com.miremex.engine;

/** A polyline-like shape: an origin and points given relative to it. */
public interface Path2D {
    double getX();

    double getY();

    int getNPoints();

    /** x of point {@code i} relative to {@link #getX()}. */
    double getPointDx(int i);

    double getPointDy(int i);
}
