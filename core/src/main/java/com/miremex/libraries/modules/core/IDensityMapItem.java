package com.miremex.libraries.modules.core;

import com.miremex.engine.markup.density_map.DensityMapBasisType;

/**
 * DensityNetworkElement implements this and notifies getDensityProcessor only when its value
 * changes.
 */
public interface IDensityMapItem {

    /**
     * Applies the new density to density map item
     */
    void setDensity(double density);

    /**
     * @return density of density item
     */
    double getDensity();

    /**
     * @return density map item basis type
     */
    DensityMapBasisType getBasisType();


    /**
     * @return density processor that handles this item
     */
    IDensityMapProcessor getDensityProcessor();
}
