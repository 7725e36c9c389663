package com.miremex.libraries.modules.core;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapDataStorage;

import java.io.Serializable;

/**
 * Ties a density processor to its markup and builds the display storage on first use.
 */
@MireMexInternalLibraryAPI
public abstract class AbstractDensityMapController implements IDensityMapController, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * density processor
	 */
	private final IDensityMapProcessor processor;

	/**
	 * Markup object to display
	 */
	private final DensityMap markup;

	/**
	 * agent level where the markup is located
	 */
	private final Level agentLevel;

	/**
	 * shared data storage used for map display
	 */
	private DensityMapDataStorage dataStorage;


	/**
	 * The root level given here is stored as the agent level and later used when preparing the
	 * markup storage.
	 */
	public AbstractDensityMapController(IDensityMapProcessor processor, DensityMap markup, Level root) {
		this.processor = processor;
		this.markup = markup;
		this.agentLevel = root;
	}

	public Level getAgentLevel() {
		return agentLevel;
	}

	/**
	 * Method creates and prepares data storage for presentation use. It is defined by a density processor object type.
	 */
	protected abstract DensityMapDataStorage prepareDataStorage();

	public DensityMap getMarkup() {
		return markup;
	}

	public IDensityMapProcessor getDensityProcessor() {
		return processor;
	}

	public DensityMapDataStorage getDataStorage() {
		// Built on first request. A null result is not cached, so preparation is tried again on
		// the next call.
		if (dataStorage == null) {
			dataStorage = prepareDataStorage();
		}
		return dataStorage;
	}
}
