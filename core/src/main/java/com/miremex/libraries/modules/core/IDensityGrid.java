package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;

/**
 * Grid processor: cells of getCellSize, getXCount by getYCount, inside its envelope. It also
 * accepts agents and takes periodic updates.
 */
public interface IDensityGrid extends IAgentContainer, IDensityMapProcessor, IHasEnvelope, IUpdatable {

    /**
     * @return number of cells on x axis
     */
    int getXCount();

    /**
     * @return number of cells on y axis
     */
    int getYCount();

    /**
     * @return cell size
     */
    double getCellSize();


    /**
     * Cell item by integer indices, not coordinates.
     */
    @MireMexInternalLibraryAPI
    IDensityMapItem getItem(int ix, int iy);


    /**
     * Returns density of cell item by x y coordinates
     *
     * @param x location x in parent element coordinates
     * @param y location y in parent element coordinates
     * @return density value at coordinates
     */
    double getDensity(double x, double y);
}
