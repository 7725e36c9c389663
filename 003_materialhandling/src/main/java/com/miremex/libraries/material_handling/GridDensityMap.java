/*
 * Links a level's transporter density grid to an engine DensityMap. The constructor builds a grid
 * over the level geometry's envelope, widened by 200 on every side, with 0.5 m cells converted to
 * pixels. It then prepares the density map with the same origin, cell counts and cell size, and
 * copies in each cell's starting density. After that, density changes travel from each cell
 * through the grid to setCellDensity, which writes them into the map's storage. Adding, removing
 * and refreshing agents is handed straight to the grid.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

class GridDensityMap implements Serializable {

  private static final long serialVersionUID = 1L;

  private final LevelSystem levelSystem;
  private final DensityMap densityMap;

  private TransporterDensityGrid grid;
  /**
   * Stays null until populateDensityMap runs, so setCellDensity works only once construction has
   * finished.
   */
  private DensityMapGridDataStorage densityStorage;

  GridDensityMap(LevelSystem levelSystem, DensityMap densityMap) {
    this.levelSystem = levelSystem;
    this.densityMap = densityMap;

    initGrid();
  }

  LevelSystem getLevelSystem() {
    return levelSystem;
  }

  DensityMap getDensityMap() {
    return densityMap;
  }

  TransporterDensityGrid getGrid() {
    return grid;
  }

  void setCellDensity(DensityGridCell cell, double density) {
    densityStorage.setDensity(cell.getXIndex(), cell.getYIndex(), density);
  }

  void refresh() {
    // Re-stamps every agent's footprint; only agents that moved to another cell change any
    // density.
    grid.refreshAgents();
  }

  void addAgent(Agent agent) {
    grid.addAgent(agent);
  }

  void removeAgent(Agent agent) {
    grid.removeAgent(agent);
  }

  private void initGrid() {
    Envelope env = computeEnvelope();

    // The grid constructor needs this object as owner, so that cell changes can reach
    // setCellDensity.
    grid = new TransporterDensityGrid(this, env, toPixels(0.5, AgentConstants.METER));

    populateDensityMap();
  }

  private Envelope computeEnvelope() {
    // Uses the same units as the level geometry's envelope; the margin keeps footprints near the
    // level edge inside the grid.
    double pixelOffset = 200;

    Envelope env = levelSystem.getGeometry()
      .getEnvelope();
    double xMin = env.getMinX() - pixelOffset;
    double xMax = env.getMaxX() + pixelOffset;
    double yMin = env.getMinY() - pixelOffset;
    double yMax = env.getMaxY() + pixelOffset;

    return new Envelope(xMin, xMax, yMin, yMax);
  }

  private void populateDensityMap() {
    Envelope env = grid.getEnvelope();

    double xMin = env.getMinX();
    double yMin = env.getMinY();

    int xCount = grid.getXCount();
    int yCount = grid.getYCount();
    double cellSize = grid.getCellSize();

    // The map has to be prepared before getDataStorage is called, so that the storage matches
    // these dimensions.
    densityMap.prepareGridBasedMap(xMin, yMin, xCount, yCount, cellSize);

    densityStorage = densityMap.getDataStorage();

    for (int i = 0; i < xCount; i++) {
      for (int j = 0; j < yCount; j++) {
        double density = grid.getCell(i, j)
          .getDensity();
        // initializeDensity sets the starting values; later changes go through setDensity in
        // setCellDensity.
        densityStorage.initializeDensity(i, j, density);
      }
    }
  }

  private double toPixels(double value, LengthUnits units) {
    return levelSystem.toPixels(value, units);
  }

}
