// Stand-in for the simulation engine (host): DensityMapBasisType.
package com.miremex.engine.markup.density_map;

public enum DensityMapBasisType {
    SPACE, NETWORK
}
