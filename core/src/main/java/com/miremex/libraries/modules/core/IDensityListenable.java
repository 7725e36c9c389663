package com.miremex.libraries.modules.core;

/**
 * DensityMapSystem calls addListener on processors to attach controllers and other listeners.
 */
public interface IDensityListenable {

    /**
     * Adds listener to densityMap stream
     *
     * @param densityChangeListener listener to add
     */
    void addListener(IDensityListener densityChangeListener);

    /**
     * Removes listener from densityMap stream
     *
     * @param densityChangeListener listener to remove
     */
    void removeListener(IDensityListener densityChangeListener);

}
