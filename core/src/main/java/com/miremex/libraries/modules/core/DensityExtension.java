package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.MireMexInternalLibraryAPI;

/**
 * Stores objects of Density to the agents.
 */
@MireMexInternalLibraryAPI
public class DensityExtension extends AgentExtensionImpl {

	/**
	 * Reached through ext(agent). It remembers where the agent's density was last added, so
	 * removal subtracts from the same cell or element.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Link containing a network object in which the agent is located on the network.
	 */
	private DensityNetworkElement densityNetworkElement = null;

	/**
	 * Cell containing the agent location on the space grid.
	 */
	private DensityGridCell densityGridCell = null;

	public DensityExtension(Agent owner) {
		super(owner);
	}

	public static DensityExtension ext(Agent a) {
		return a.ext(DensityExtension.class);
	}

	public void setDensityNetworkElement(DensityNetworkElement densityNetworkElement) {
		this.densityNetworkElement = densityNetworkElement;
	}

	public DensityNetworkElement getDensityNetworkElement() {
		return densityNetworkElement;
	}

	public void setDensityGridCell(DensityGridCell densityGridCell) {
		this.densityGridCell = densityGridCell;
	}

	public DensityGridCell getDensityGridCell() {
		return densityGridCell;
	}
}
