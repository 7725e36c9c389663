// Stand-in for the simulation engine (host): how a storage's racks stand: back to back, two racks
// to an aisle, or each rack alone with its own aisle.
package com.miremex.engine.markup;

public enum RackPlacement {
    RACK_PLACEMENT_BACK_TO_BACK,
    RACK_PLACEMENT_STAND_ALONE
}
