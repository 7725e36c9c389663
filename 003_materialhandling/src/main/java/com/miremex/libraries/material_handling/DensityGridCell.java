/*
 * Holds one grid cell's density, rounded to three decimals, and reports each real change to its
 * grid so the rendered density map stays in step.
 */
package com.miremex.libraries.material_handling;

import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

class DensityGridCell extends AbstractSpaceGridCell<TransporterDensityGrid> {

  private static final long serialVersionUID = 1L;

  private static final double MIN_DENSITY = 1e-3;

  private double density;

  DensityGridCell(TransporterDensityGrid grid, int xIndex, int yIndex) {
    super(grid, xIndex, yIndex);
  }

  void setDensity(double density) {
    final double rounded = roundDensity(density);
    // Comparing the rounded value skips grid writes for changes too small to show.
    if (this.density == rounded) {
      return;
    }

    // Values at or below 0.001 are stored as 0: 0.0014 rounds to 0.001, which is not above the
    // limit, so it becomes 0.0.
    this.density = rounded > MIN_DENSITY ? rounded : 0.0;

    getGrid().setCellDensity(this, this.density);
  }

  private double roundDensity(final double density) {
    return (double)Math.round(density * 1000) / 1000;
  }

  double getDensity() {
    return density;
  }

}
