// Stand-in for the simulation engine (host): Path2D.
package com.miremex.engine;

public interface Path2D {
}
