// Stand-in for the simulation engine (host): an input or output station of a stacker crane system:
// a point node or a conveyor at a rail's end.
package com.miremex.engine.markup;

public interface StackerCraneIOSystemUnit {
}
