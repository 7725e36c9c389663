// Stand-in for the simulation engine (host): the cells of a grid-based density map, as pedestrian markup names them.
package com.miremex.engine.markup;

public class DensityMapGridDataStorage extends com.miremex.engine.markup.density_map.DensityMapGridDataStorage {
    public DensityMapGridDataStorage(int xCount, int yCount) {
        super(xCount, yCount);
    }
}
