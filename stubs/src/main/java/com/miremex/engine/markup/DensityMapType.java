// Stand-in for the simulation engine (host): the kind of a density map, as pedestrian markup names it.
package com.miremex.engine.markup;

public enum DensityMapType {
    PEDESTRIAN
}
