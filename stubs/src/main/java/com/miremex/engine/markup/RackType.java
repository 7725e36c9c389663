// Stand-in for the simulation engine (host): how the racks of a storage are served.
package com.miremex.engine.markup;

public enum RackType {
    /** Every cell is reached from the aisle in front of its slot. */
    RACK_TYPE_SELECTIVE,
    /** The loader drives into the bay; a cell is reached when the cells in front of it are clear. */
    RACK_TYPE_DRIVE_IN
}
