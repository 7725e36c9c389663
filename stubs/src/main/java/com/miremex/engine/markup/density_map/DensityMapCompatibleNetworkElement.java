// Stand-in for the simulation engine (host): DensityMapCompatibleNetworkElement.
package com.miremex.engine.markup.density_map;

import com.miremex.engine.AreaUnits;

public interface DensityMapCompatibleNetworkElement {
    /** The network this element belongs to. */
    DensityMapCompatibleNetwork getDensityMapCompatibleNetwork();

    /** Area the element covers, in {@code units} (pixels squared when null). */
    double getDensityMapArea(AreaUnits units);
}
