// Stand-in for the simulation engine (host): Path3D.
package com.miremex.engine;

public interface Path3D extends Path2D {
}
