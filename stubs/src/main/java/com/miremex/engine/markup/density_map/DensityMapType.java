// Stand-in for the simulation engine (host): DensityMapType.
package com.miremex.engine.markup.density_map;

public enum DensityMapType {
    PEDESTRIAN, TRANSPORTER, RAILROAD
}
