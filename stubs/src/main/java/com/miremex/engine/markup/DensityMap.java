// Stand-in for the simulation engine (host): DensityMap.
package com.miremex.engine.markup;

import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapDataStorage;
import com.miremex.engine.markup.density_map.DensityMapGridDataStorage;
import com.miremex.engine.markup.density_map.DensityMapNetworkDataStorage;
import com.miremex.engine.markup.density_map.DensityMapType;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Density map markup of one type and basis; keeps one display storage per agent level. */
public class DensityMap extends MarkupShape {
    private final DensityMapType type;
    private final DensityMapBasisType basisType;
    private final Map<Level, DensityMapDataStorage> storages = new IdentityHashMap<>();

    public DensityMap(DensityMapType type, DensityMapBasisType basisType) {
        this.type = type;
        this.basisType = basisType;
    }

    public DensityMapType getType() {
        return type;
    }

    public DensityMapBasisType getBasisType() {
        return basisType;
    }

    /** Makes a fresh grid storage for the level: xCount by yCount cells from (xOrigin, yOrigin). */
    public void prepareGridBasedMap(Level level, double xOrigin, double yOrigin, int xCount, int yCount, double cellSize) {
        storages.put(level, new DensityMapGridDataStorage(xCount, yCount));
    }

    /** Makes a fresh grid storage for the map's own level. */
    public void prepareGridBasedMap(double xOrigin, double yOrigin, int xCount, int yCount, double cellSize) {
        storages.put(getLevel(), new com.miremex.engine.markup.DensityMapGridDataStorage(xCount, yCount));
    }

    /** The storage prepared for the map's own level, or null. */
    public DensityMapDataStorage getDataStorage() {
        return getDataStorage(getLevel());
    }

    /** Makes a fresh network storage for the level. */
    public void prepareNetworkBasedMap(Level level, Set<DensityMapCompatibleNetwork> networks) {
        storages.put(level, new DensityMapNetworkDataStorage());
    }

    /** The storage prepared for the level, or null. */
    public DensityMapDataStorage getDataStorage(Level level) {
        return storages.get(level);
    }
}
