// Stand-in for the simulation engine (host): made by the rack library (found through
// java.util.ServiceLoader), it makes the library descriptor of each storage.
package com.miremex.engine.markup.rack_system;

import com.miremex.engine.Agent;

public interface IRackSystemDescriptorFactory {
    <T extends Agent> IStorageDescriptor createStorageDescriptor();
}
