// Stand-in for the simulation engine (host): the library side of an elevator markup.
package com.miremex.engine.markup.pedestrian;

import com.miremex.engine.Agent;

public interface IElevatorDescriptor<A extends Agent> {
}
