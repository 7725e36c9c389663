// Stand-in for the simulation engine (host): Path3D.
package com.miremex.engine;

public interface Path3D extends Path2D {
    double getZ();

    /** Extra height of the whole shape above {@link #getZ()}. */
    double getZOffset();

    double getPointDz(int i);
}
