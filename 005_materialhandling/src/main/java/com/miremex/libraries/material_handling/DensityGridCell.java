package com.miremex.libraries.material_handling;

import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

/**
 * Grid cell holding a density value. Each time {@link #setDensity(double)} changes the value,
 * the change is propagated to the owning {@link OccupancyGrid}.
 */
class DensityGridCell extends AbstractSpaceGridCell<OccupancyGrid> {
	private static final long serialVersionUID = 1L;
	private static final double EPSILON = 0.001;

	private double density;

	DensityGridCell(OccupancyGrid grid, int x, int y) {
		super(grid, x, y);
	}

	/**
	 * Densities are stored rounded to 3 decimals, and anything up to 0.001 is stored as 0. For
	 * example, 0.0004 is stored as 0. An unchanged rounded value sends no update. The grid
	 * receives the unrounded value.
	 */
	void setDensity(double newDensity) {
		double rounded = roundDensity(newDensity);
		if(density == rounded) {
		   return;
		}
		density = rounded <= EPSILON ? 0 : rounded;
		getGrid().setCellDensity(this, newDensity);
	}

	private double roundDensity(double density) {
	   return Math.round(density * 1000) / 1000.0;
   }

   double getDensity() {
		return density;
	}
}
