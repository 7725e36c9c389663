// Stand-in for the simulation engine (host): where an item stands in a custom conveyor station.
package com.miremex.engine.markup;

public enum ConveyorCustomStationAgentLocation {
    CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_CENTER,
    CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR,
    CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_RANDOM
}
