/*
 * Builds an occupancy grid with 0.5 m cells over the level's extent plus a border. It then
 * prepares the level's density map with the same origin, cell counts and cell size. After that it
 * forwards each cell density change from the grid into that map's storage. Agent add, remove and
 * refresh calls pass straight through to the grid.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

/**
 * Wrapper around {@link OccupancyGrid}. Once grid is updated it will update corresponding {@link DensityMap}
 */
class TransporterDensityMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LevelSystem levelSystem;
	private final DensityMap densityMap;
	private OccupancyGrid grid;
	private DensityMapGridDataStorage storage;

	TransporterDensityMap(LevelSystem levelSystem, DensityMap densityMap) {
		this.levelSystem = levelSystem;
		this.densityMap = densityMap;
		// The grid and storage exist only after this runs; storage is assigned right after the
		// grid is built, before any agent can change a cell.
		initialize();
	}

	LevelSystem getLevelSystem() {
		return levelSystem;
	}

	DensityMap getDensityMap() {
		return densityMap;
	}

	OccupancyGrid getGrid() {
		return grid;
	}

	void setCellDensity(DensityGridCell cell, double newDensity) {
		storage.setDensity(cell.getXIndex(), cell.getYIndex(), newDensity);
	}

	void refreshGrid() {
		grid.refreshAgents();
	}

	void addAgent(Agent agent) {
		grid.addAgent(agent);
	}

	void removeAgent(Agent agent) {
		grid.removeAgent(agent);
	}

	private void initialize() {
		Envelope agentEnvelope = createEnvelope();
		grid = new OccupancyGrid(
				this,
				agentEnvelope,
            // meters
            lengthToPixels(0.5, AgentConstants.METER));
		fillDensityStorage();
	}

	private Envelope createEnvelope() {
		// The border is in level geometry coordinates: a level spanning 0 to 1000 in x gives a
		// grid from -200 to 1200.
		final double BORDER = 200.0;
		Envelope envelope = levelSystem.getGeometry().getEnvelope();
		double minX = envelope.getMinX() - BORDER;
		double maxX = envelope.getMaxX() + BORDER;
		double minY = envelope.getMinY() - BORDER;
		double maxY = envelope.getMaxY() + BORDER;
		return new Envelope(minX, maxX, minY, maxY);
	}

	private void fillDensityStorage() {
		Envelope envelope = grid.getEnvelope();

		double startX = envelope.getMinX();
		double startY = envelope.getMinY();
		int numX = grid.getXCount();
		int numY = grid.getYCount();
		double cellSize = grid.getCellSize();
		densityMap.prepareGridBasedMap(startX, startY, numX, numY, cellSize);
		storage = (DensityMapGridDataStorage) densityMap.getDataStorage();

		// Copies each cell's starting density, which is whatever the cells hold before any agent
		// is added.
		for (int x = 0; x < numX; ++x) {
			for (int y = 0; y < numY; ++y) {
				DensityGridCell cell = grid.getCell(x, y);
				double density = cell.getDensity();
				storage.initializeDensity(x, y, density);
			}
		}
	}

	private double lengthToPixels(double length, LengthUnits units) {
		return levelSystem.toPixels(length, units);
	}
}
