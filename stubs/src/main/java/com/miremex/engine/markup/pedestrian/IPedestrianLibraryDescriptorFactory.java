// Stand-in for the simulation engine (host): makes the library sides of pedestrian markup.
package com.miremex.engine.markup.pedestrian;

import com.miremex.engine.Agent;

public interface IPedestrianLibraryDescriptorFactory {
    <A extends Agent> IElevatorDescriptor<A> createElevatorDescriptor();
}
