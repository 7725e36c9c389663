/*
 * Mirrors the density values of a LevelNavigator's proximity grid into a DensityMap. Construction
 * registers this object as a grid listener and rebuilds the map with the grid's origin, cell
 * counts and cell size. It then copies every cell's current density into the map's grid storage.
 * After that, each cell change arrives through onDensityChanged and is written to the same x and y
 * indices.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

class DensityMapSync implements DensityListener, Serializable {
    private static final long serialVersionUID = 1L;
    
    private final LevelNavigator model;
    private final DensityMap densityMap;
    private DensityMapGridDataStorage storage;

    DensityMapSync(LevelNavigator model, DensityMap densityMap) {
        this.model = model;
        this.densityMap = densityMap;
        this.initialize();
    }

    LevelNavigator getModel() {
        return model;
    }

    DensityMap getDensityMap() {
        return densityMap;
    }

    PedGrid getGrid() {
        return model.getProximityField();
    }
    
    @Override
    public void onDensityChanged(PedCell cell, double density) {
        // The indices line up because the map was prepared with the grid's own cell counts and
        // size.
        storage.setDensity(cell.getXIndex(), cell.getYIndex(), density);
    }
    
    private void initialize() {
        PedGrid grid = this.getGrid();
        grid.addListener(this);

        Envelope env = grid.getEnvelope();
        double minX = env.getMinX();
        double minY = env.getMinY();
        int xCount = grid.getXCount();
        int yCount = grid.getYCount();
        double cellSize = grid.getCellSize();

        // recreate the density map
        densityMap.prepareGridBasedMap(minX, minY, xCount, yCount, cellSize);
        storage = (DensityMapGridDataStorage)densityMap.getDataStorage();

        // copy current densities from the pedGrid
        for(int x = 0; x < xCount; x++) {
            for(int y = 0; y < yCount; y++) {
                double density = grid.getCell(x, y).getDensity();
                // The initial copy goes through initializeDensity, while later changes go through
                // setDensity.
                storage.initializeDensity(x, y, density);
            }
        }
    }
}
