/*
 * Mirrors a grid density processor into the density map markup's grid storage. The storage is
 * built lazily on first use: the markup grid is sized from the processor's envelope, cell counts
 * and cell size, and each cell's current density is copied in. After that, onDensityChanged writes
 * each changed space cell into the storage by its indices.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapDataStorage;
import com.miremex.engine.markup.density_map.DensityMapGridDataStorage;

import org.locationtech.jts.geom.Envelope;

@MireMexInternalLibraryAPI
public abstract class AbstractDensityMapGridController extends AbstractDensityMapController {
	private static final long serialVersionUID = 1L;

	public AbstractDensityMapGridController(IDensityGrid processor, DensityMap markup, Level root) {
		super(processor, markup, root);
	}

	@Override
	public void onDensityChanged(IDensityMapItem item, double newDensity) {
		DensityMapDataStorage storage = getDataStorage();
		// If preparation failed and returned null, or the markup supplied another kind of storage,
		// the change is dropped. The base getter caches only non-null results, so the next call
		// tries preparing again.
		if (!(storage instanceof DensityMapGridDataStorage)) return;

		DensityMapGridDataStorage gridStorage = (DensityMapGridDataStorage) storage;

		if (item == null || item.getBasisType() != DensityMapBasisType.SPACE) return;

		// Items that pass the SPACE check are treated as grid cells; DensityGridCell reports SPACE
		// as its basis type.
		DensityGridCell gridCell = (DensityGridCell) item;
		gridStorage.setDensity(gridCell.getXIndex(), gridCell.getYIndex(), newDensity);
	}

	@Override
	protected DensityMapDataStorage prepareDataStorage() {
		try {
			IDensityGrid processor = (IDensityGrid) getDensityProcessor();
			DensityMap markup = getMarkup();

			if (processor == null || markup == null) return null;

			Envelope grid = processor.getEnvelope();
			// The grid's minimum x and y corner becomes the map origin.
			double xOrigin = grid.getMinX(); // in native units
			double yOrigin = grid.getMinY();
			int gridSizeX = processor.getXCount(); // in cells
			int gridSizeY = processor.getYCount();
			double cellSize = processor.getCellSize(); // in native units
			markup.prepareGridBasedMap(getAgentLevel(), xOrigin, yOrigin, gridSizeX, gridSizeY, cellSize);
			DensityMapGridDataStorage dataStorage = (DensityMapGridDataStorage) markup.getDataStorage(getAgentLevel());

			if (dataStorage == null) return null;

			// Seeds every cell so the map matches densities built up before the storage existed;
			// for example, a 4 by 3 grid gets 12 initializeDensity calls.
			for (int xIndex = 0; xIndex < gridSizeX; xIndex++) {
				for (int yIndex = 0; yIndex < gridSizeY; yIndex++) {
					dataStorage.initializeDensity(xIndex, yIndex, processor.getItem(xIndex, yIndex).getDensity());
				}
			}
			return dataStorage;
		} catch (Throwable e) {
			handleError(e, null);
		}
		return null;
	}
}
