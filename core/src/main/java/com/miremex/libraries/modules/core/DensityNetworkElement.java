/*
 * Holds the density of one density-map-compatible network element, always of NETWORK basis, and
 * reports each accepted change to the processor it was built with, passing the display density
 * from Density.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;

import java.io.Serializable;

@MireMexInternalLibraryAPI
public class DensityNetworkElement implements IDensityMapItem, Serializable {

    private static final long serialVersionUID = 1L;
    private final DensityMapCompatibleNetworkElement networkElement;
    /**
     * Created by the first setDensity; until then getDensity reports 0.
     */
    private Density density;
    private final IDensityMapProcessor processor;

    public DensityNetworkElement(IDensityMapProcessor processor, DensityMapCompatibleNetworkElement networkElement) {
        this.networkElement = networkElement;
        this.processor = processor;
    }

    @Override
    public IDensityMapProcessor getDensityProcessor() {
        return processor;
    }

    public DensityMapCompatibleNetworkElement getNetworkElement() {
        return networkElement;
    }

    @Override
    public void setDensity(double newDensity) {
        if (density == null) {
            density = new Density();
        }

        // A value that Density.equals treats as current returns here, so the processor is not
        // notified.
        if (density.equals(newDensity)) {
            return;
        }

        this.density.set(newDensity);

        // The processor receives the display density, not the raw value just set.
        getDensityProcessor().onDensityChanged(this, density.getDisplayDensity());
    }

    @Override
    public double getDensity() {
        return density == null ? 0 : density.get();
    }

    @Override
    public DensityMapBasisType getBasisType() {
        return DensityMapBasisType.NETWORK;
    }
}
