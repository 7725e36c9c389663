// Stand-in for the simulation engine (host): DensityMapGridDataStorage.
package com.miremex.engine.markup.density_map;

import java.io.Serializable;

public class DensityMapGridDataStorage implements DensityMapDataStorage, Serializable {
    private final double[][] densities;

    public DensityMapGridDataStorage(int xCount, int yCount) {
        this.densities = new double[xCount][yCount];
    }

    public void initializeDensity(int xIndex, int yIndex, double density) {
        densities[xIndex][yIndex] = density;
    }

    public void setDensity(int xIndex, int yIndex, double density) {
        densities[xIndex][yIndex] = density;
    }

    public int getXCount() {
        return densities.length;
    }

    public int getYCount() {
        return densities.length == 0 ? 0 : densities[0].length;
    }

    public double getDensity(int xIndex, int yIndex) {
        return densities[xIndex][yIndex];
    }
}
