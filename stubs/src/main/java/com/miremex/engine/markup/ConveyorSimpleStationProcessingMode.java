// Stand-in for the simulation engine (host): when a simple conveyor station starts processing.
package com.miremex.engine.markup;

public enum ConveyorSimpleStationProcessingMode {
    /** Each item as it enters. */
    SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS,
    /** All items together once the station is full. */
    SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL
}
