// Stand-in for the simulation engine (host): DensityMapNetworkDataStorage.
package com.miremex.engine.markup.density_map;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DensityMapNetworkDataStorage implements DensityMapDataStorage, Serializable {
    private final Map<DensityMapCompatibleNetworkElement, Double> densities = new LinkedHashMap<>();

    public void initializeDensity(DensityMapCompatibleNetworkElement element, double density) {
        densities.put(element, density);
    }

    public void setDensity(DensityMapCompatibleNetworkElement element, double density) {
        densities.put(element, density);
    }

    /** 0 for elements never given a density. */
    public double getDensity(DensityMapCompatibleNetworkElement element) {
        return densities.getOrDefault(element, 0.0);
    }
}
