/*
 * Grid cell holding a pedestrian density, rounded to three decimals. It reports each actual change
 * to its grid's listeners.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

class PedCell extends AbstractSpaceGridCell<PedGrid> {
    private static final long serialVersionUID = 1L;
    private static final double MIN_DENSITY = 0.001;
    private double density;

    PedCell(PedGrid grid, int xIndex, int yIndex) {
        super(grid, xIndex, yIndex);
    }

    /**
     * Example: 0.1234 rounds to 0.123 and is stored and reported. 0.0012 rounds to 0.001, which is
     * stored as 0.0. A value that rounds to the current density is ignored and sends no
     * notification.
     */
    void setDensity(double density) {
        density = roundDensity(density);
        if (this.density != density) {
            this.density = (density <= MIN_DENSITY)? 0.0: density;
            getGrid().notifyListeners(this, this.density);
        }
    }
    
    private double roundDensity(double density) {
        // we're interested in differences bigger than MIN_DENSITY
        return Math.round(density * 1000) / 1000.0;
    }

    double getDensity() {
        return density;
    }
}
