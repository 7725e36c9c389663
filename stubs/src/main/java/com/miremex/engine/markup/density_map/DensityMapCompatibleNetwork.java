// Stand-in for the simulation engine (host): DensityMapCompatibleNetwork.
package com.miremex.engine.markup.density_map;

public interface DensityMapCompatibleNetwork {
}
