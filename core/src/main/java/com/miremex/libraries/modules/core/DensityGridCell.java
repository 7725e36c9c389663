package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.density_map.DensityMapBasisType;

@MireMexInternalLibraryAPI
public class DensityGridCell extends AbstractSpaceGridCell<AbstractDensityGrid> implements IDensityMapItem {
    private static final long serialVersionUID = 1L;

	/**
	 * Created on the first setDensity, so untouched cells report 0 without creating one.
	 */
	private Density density;

    public DensityGridCell(AbstractDensityGrid grid, int locX, int locY) {
        super(grid, locX, locY);
    }

    /**
     * Assigns agent density to the cell.
     *
     * @param density the density value which should be assigned
     */
    @Override
    public void setDensity(double density) {
    	if (this.density == null) {
    		this.density = new Density();
		}
    	// Values at or below the zero threshold are stored as 0.
    	this.density.set(density);
    	// Listeners receive the rounded display value, while getDensity returns the stored value.
    	getGrid().onDensityChanged(this, this.density.getDisplayDensity());
    }

    /**
     * Returns the elements density in the cell which corresponds to number of agents per square grid units.
     */
    @Override
    public double getDensity() {
        return this.density == null ? 0 : this.density.get();
    }

	@Override
	public final DensityMapBasisType getBasisType() {
		return DensityMapBasisType.SPACE;
	}

	@Override
	public IDensityMapProcessor getDensityProcessor() {
		return getGrid();
	}

	/**
	 * Compares indexes only, not which grid the cells belong to.
	 */
	public boolean hasSameIndexWith(DensityGridCell o) {
		return o != null && getXIndex() == o.getXIndex() && getYIndex() == o.getYIndex();
	}
}
