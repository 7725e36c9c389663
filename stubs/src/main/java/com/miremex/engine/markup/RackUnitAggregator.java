// Stand-in for the simulation engine (host): a block that groups storages (set with Storage.setStorageSystem).
package com.miremex.engine.markup;

public interface RackUnitAggregator {
}
