/*
 * Receives a grid cell and its new, already rounded density.
 */
package com.miremex.libraries.pedestrian;

interface DensityListener {
    void onDensityChanged(PedCell cell, double density);
}
