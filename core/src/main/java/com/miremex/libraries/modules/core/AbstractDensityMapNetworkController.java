/*
 * Mirrors a network density processor into the density map markup's network storage. On first use,
 * the markup is prepared from the processor's networks, and each network element registered at
 * that moment gets its current density copied in. After that, changes with a NETWORK basis are
 * written keyed by the underlying network element.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapDataStorage;
import com.miremex.engine.markup.density_map.DensityMapNetworkDataStorage;

@MireMexInternalLibraryAPI
public abstract class AbstractDensityMapNetworkController extends AbstractDensityMapController {

	private static final long serialVersionUID = 1L;

	public AbstractDensityMapNetworkController(IDensityMapNetworkProcessor processor, DensityMap markup, Level root) {
		super(processor, markup, root);
	}


	@Override
	public void onDensityChanged(IDensityMapItem item, double newDensity) {
		DensityMapDataStorage storage = getDataStorage();
		// A null storage from failed preparation is not cached by the base getter, so preparation
		// is retried on the next change.
		if (!(storage instanceof DensityMapNetworkDataStorage)) return;

		DensityMapNetworkDataStorage networkStorage = (DensityMapNetworkDataStorage) storage;

		if (item == null || item.getBasisType() != DensityMapBasisType.NETWORK) return;

		// Keyed by the wrapped network element rather than the DensityNetworkElement adapter,
		// matching the keys used when the storage was seeded.
		networkStorage.setDensity(((DensityNetworkElement) item).getNetworkElement(), newDensity);
	}

	/**
	 * Creates and initializes the data storage from the processor networks.
	 */
	@Override
	protected DensityMapDataStorage prepareDataStorage() {
		try {
			IDensityMapNetworkProcessor processor = (IDensityMapNetworkProcessor) getDensityProcessor();
			DensityMap markup = getMarkup();

			if (processor == null || markup == null) return null;

			markup.prepareNetworkBasedMap(getAgentLevel(), processor.getNetworks());
			DensityMapNetworkDataStorage dataStorage = (DensityMapNetworkDataStorage) markup.getDataStorage(getAgentLevel());

			// Only elements the processor has already registered are seeded. If the markup
			// returned null storage, this line throws as soon as any element is registered, and
			// the catch below handles it.
			processor.getNetworkElementsSet().forEach(ne -> dataStorage.initializeDensity(ne, processor.getDensity(ne)));

			return dataStorage;
		} catch (Throwable e) {
			handleError(e, null);
			return null;
		}
	}
}
