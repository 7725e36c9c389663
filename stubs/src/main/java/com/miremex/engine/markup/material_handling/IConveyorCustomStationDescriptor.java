// Stand-in for the simulation engine (host): the library's descriptor of a custom conveyor station.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.markup.ConveyorCustomStationAgentLocation;

public interface IConveyorCustomStationDescriptor<T> {
    ConveyorCustomStationAgentLocation agentLocation(T agent);

    void onEnter(T agent);
}
