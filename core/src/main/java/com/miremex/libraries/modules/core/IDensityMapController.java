/*
 * Density change listener that also handles errors; DensityMapSystem attaches factory-made
 * instances to processors.
 */
package com.miremex.libraries.modules.core;

public interface IDensityMapController extends IDensityChangeListener, IHandleError {
}
