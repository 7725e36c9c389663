// Stand-in for the simulation engine (host): when a simple conveyor station takes new items in.
package com.miremex.engine.markup;

public enum ConveyorSimpleStationLoadingMode {
    SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING, SIMPLE_STATION_LOADING_MODE_IMMEDIATELY
}
