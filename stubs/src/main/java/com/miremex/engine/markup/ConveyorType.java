// Stand-in for the simulation engine (host): how items move on a conveyor.
package com.miremex.engine.markup;

public enum ConveyorType {
    /** Items keep their own places; a gap is kept between them. */
    CONVEYOR_TYPE_ROLLER,
    /** Items share the belt and move with it. */
    CONVEYOR_TYPE_BELT,
    /** Items sit in cells of a fixed size. */
    CONVEYOR_TYPE_CELL
}
