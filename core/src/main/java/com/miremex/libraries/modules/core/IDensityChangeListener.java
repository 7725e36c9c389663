package com.miremex.libraries.modules.core;

/**
 * Callback interface; IDensityMapController extends it to receive per-item changes.
 */
public interface IDensityChangeListener extends IDensityListener {

    /**
     * Called on density change, double value comes from {@link Density#getDisplayDensity()}
     *
     * @param densityMapItem item that has density
     * @param density        density double value
     */
    void onDensityChanged(IDensityMapItem densityMapItem, double density);
}
