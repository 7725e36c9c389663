package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;

/**
 * isAccessed gates every public DensityMapSystem entry point, so a rejected type/basis pair never
 * gets a processor. A null from createProcessor records nothing and is retried on the next
 * request. A null from createController makes initializeDensityMapController return false.
 */
@MireMexInternalLibraryAPI
public interface IDensityMapFactory {

    /**
     * Default DensityGrid envelope expand
     */
    int DEFAULT_DENSITY_GRID_ENVELOPE_EXPAND = 200;

    /**
     * Creates density map processor for block densityMap type
     *
     * @param level            level with densityMap
     * @param densityMapType      densityMap type
     * @return processor
     */
    IDensityMapProcessor createProcessor(Level level, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType, AreaUnits areaUnits);

    /**
     * Creates controller for processor, level and block
     *
     * @param level            level with densityMap
     * @param processor        processor for controller
     * @param block            block where process for controller
     * @return controller or null if controller no needed
     */
    IDensityMapController createController(Level level, IDensityMapProcessor processor, DensityMap block);


    /**
     * Checks access to density map with specified densityMapType
     *
     * @param densityMapType processed densityMap densityMapType
     * @return true if densityMap densityMapType defined, else false
     */
    boolean isAccessed(DensityMapType densityMapType, DensityMapBasisType densityMapBasisType);
}
