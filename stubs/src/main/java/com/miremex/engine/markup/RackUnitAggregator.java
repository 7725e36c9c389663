// Stand-in for the simulation engine (host): what holds racks for a store: a storage, or a block that groups
// storages (set with Storage.setStorageSystem).
package com.miremex.engine.markup;

public interface RackUnitAggregator {
}
