/*
 * Works in two phases. Levels first register bounds through registerDensityMap, then the
 * density-map framework calls createProcessor and createController for each level. Only
 * transporter maps over space are accepted, so other type and basis pairs are neither registered
 * nor built.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.libraries.modules.core.IDensityMapController;
import com.miremex.libraries.modules.core.IDensityMapFactory;
import com.miremex.libraries.modules.core.IDensityMapProcessor;
import com.miremex.libraries.modules.core.IEnvelopeGetter;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes the density maps of transporters over the space of a level: a grid over the bounds each
 * level registers (its level system's envelope), whose cells count the transporters near them,
 * shown by a grid controller on the level's density map.
 */
class TransporterDensityMapFactory implements IDensityMapFactory, Serializable {
	private static final long serialVersionUID = 1L;

	/** Cell size of the density grids, in meters. */
	private static final double CELL_SIZE = 0.5;

	/**
	 * Keyed by level identity rather than equals; registering a level again replaces its earlier
	 * bounds.
	 */
	private final Map<Level, IEnvelopeGetter> spaceBounds = new IdentityHashMap<>();

	/** Registers where the density map of {@code type} over the space of {@code level} lies. */
	void registerDensityMap(Level level, DensityMapType type, DensityMapBasisType basis, IEnvelopeGetter bounds) {
		// A null bounds getter is dropped, so that level later gets no processor.
		if (isAccessed(type, basis) && bounds != null) {
			spaceBounds.put(level, bounds);
		}
	}

	@Override
	public boolean isAccessed(DensityMapType type, DensityMapBasisType basis) {
		return type == DensityMapType.TRANSPORTER && basis == DensityMapBasisType.SPACE;
	}

	@Override
	public IDensityMapProcessor createProcessor(Level level, DensityMapType type, DensityMapBasisType basis, AreaUnits areaUnits) {
		IEnvelopeGetter bounds = spaceBounds.get(level);
		if (bounds == null) {
			// An unregistered level yields a null processor instead of a grid.
			return null;
		}
		// The 0.5 m cell size is converted with the level's space scale, so cells stay 0.5 m
		// whatever that scale is.
		return new TransporterDensityGrid(bounds.getEnvelope(level), level,
				level.getSpace().toPixels(CELL_SIZE, com.miremex.engine.LengthUnits.METER), areaUnits);
	}

	@Override
	public IDensityMapController createController(Level level, IDensityMapProcessor processor, DensityMap densityMap) {
		// The cast assumes the processor came from createProcessor here; any other type throws
		// ClassCastException.
		return new TransporterDensityMapGridController((TransporterDensityGrid) processor, densityMap, level);
	}
}
