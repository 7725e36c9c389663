// Stand-in for the simulation engine (host): DensityMapDataStorage.
package com.miremex.engine.markup.density_map;

public interface DensityMapDataStorage {
}
