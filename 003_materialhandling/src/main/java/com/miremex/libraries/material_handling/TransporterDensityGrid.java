/*
 * Keeps a grid of density cells over an envelope and a footprint for each registered agent. A
 * footprint is a kernel of cells around the agent's cell. Its radius is half the transporter's
 * larger dimension, measured in cells, plus two padding cells. Each covered cell gains 1 divided
 * by the kernel cell count times the cell area in square metres. A footprint is erased and stamped
 * again only when the agent's grid cell changes, and it is erased when the agent is removed. Each
 * cell change goes through DensityGridCell to the owning GridDensityMap.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.locationtech.jts.geom.Envelope;

class TransporterDensityGrid extends AbstractSpaceGrid<DensityGridCell> {

  private static final long serialVersionUID = 1L;

  private static final int PADDING_CELLS = 2;

  @MireMexCustomSerialization
  private final transient GridDensityMap owner;

  @MireMexCustomSerialization
  private transient Map<Agent, AgentRecord> agentRecords = new HashMap<>();

  @MireMexCustomSerialization
  private transient List<AgentRecord> agentRecordList = new ArrayList<>();

  /**
   * Holds the cell edge in metres; the inherited getCellSize() keeps the pixel value that the
   * radius is computed from.
   */
  private final double cellSize;
  private final double cellSizeSquared;

  TransporterDensityGrid(GridDensityMap owner, Envelope envelope, double cellSize) {
    super(envelope, cellSize);
    this.owner = owner;

    // toLengthUnits goes through owner to reach the level, so owner has to be assigned first.
    this.cellSize = toLengthUnits(cellSize, AgentConstants.METER);
    this.cellSizeSquared = this.cellSize * this.cellSize;
  }

  Level getLevel() {
    return owner.getLevelSystem().getLevel();
  }

  protected DensityGridCell newCell(int i, int j) {
    return new DensityGridCell(this, i, j);
  }

  void setCellDensity(DensityGridCell cell, double density) {
    owner.setCellDensity(cell, density);
  }

  void addAgent(Agent agent) {
    // Adding an agent that is already registered is ignored, so its footprint is counted only
    // once.
    if (agentRecords.containsKey(agent)) {
      return;
    }
    AgentRecord agentRecord = new AgentRecord(agent);
    agentRecordList.add(agentRecord);
    agentRecords.put(agent, agentRecord);
    updateFootprint(agentRecord);
  }

  void removeAgent(Agent agent) {
    AgentRecord agentRecord = agentRecords.remove(agent);

    if (agentRecord != null) {
      agentRecordList.remove(agentRecord);
      removeFootprint(agentRecord);
    }
  }

  void refreshAgents() {
    agentRecordList.forEach(this::updateFootprint);
  }

  private void updateFootprint(AgentRecord agentRecord) {
    try {
      int xIndex = getXIndex(agentRecord.agent.getX());
      int yIndex = getYIndex(agentRecord.agent.getY());

      TransporterExtension ext = TransporterExtension.ext(agentRecord.agent);

      double agentWidth_pixels = toPixels(Math.max(ext.getWidth(AgentConstants.METER), ext.getLength(AgentConstants.METER)), AgentConstants.METER);

      // For example, a 40-pixel widest side with 10-pixel cells gives 40 / 2 / 10 = 2, plus 2
      // padding cells, so r = 4.
      int r = (int)(agentWidth_pixels / 2.0 / getCellSize()) + PADDING_CELLS;

      // A null cell means no footprint yet; otherwise the agent is redrawn only after crossing
      // into another cell.
      if (agentRecord.cell == null || xIndex != agentRecord.cell.getXIndex() || yIndex != agentRecord.cell.getYIndex()) {
        // The old footprint is subtracted before the new one is added, so each agent adds exactly
        // one footprint to the densities.
        eraseFootprint(agentRecord, r);

        agentRecord.cell = getCell(xIndex, yIndex);

        WeightedCellIterator iterator = new KernelCellIterator(agentRecord.cell, r);

        // With 13 kernel cells of 0.5 m, the weight is 13 × 0.25 = 3.25, so each cell gains about
        // 0.308.
        iterator.forEachRemaining(cell -> cell.setDensity(cell.getDensity() + 1.0 / iterator.weight(cellSizeSquared)));

      }
    } catch (Throwable t) {
      // Fleet errors are rethrown by the helper; any other failure is wrapped with the agent that
      // caused it.
      ErrorHelper.rethrowFleetError(t);
      throw new TransporterFleet.FleetException(t, agentRecord.agent);
    }
  }

  private void removeFootprint(AgentRecord agentRecord) {
    TransporterExtension ext = TransporterExtension.ext(agentRecord.agent);
    double agentWidth_pixels = toPixels(Math.max(ext.getWidth(AgentConstants.METER), ext.getLength(AgentConstants.METER)), AgentConstants.METER);
    int r = (int)(agentWidth_pixels / 2.0 / getCellSize()) + PADDING_CELLS;

    eraseFootprint(agentRecord, r);
  }

  private void eraseFootprint(AgentRecord agentRecord, int r) {
    if (agentRecord.cell != null) {
      WeightedCellIterator iterator = new KernelCellIterator(agentRecord.cell, r);
      iterator.forEachRemaining(cell -> cell.setDensity(cell.getDensity() - 1.0 / iterator.weight(cellSizeSquared)));

      // Clearing the cell makes a second erase do nothing.
      agentRecord.cell = null;
    }
  }

  private double toPixels(double value, LengthUnits units) {
    return getLevel().getSpace()
      .toPixels(value, units);
  }

  private double toLengthUnits(double value, LengthUnits units) {
    return getLevel().getSpace()
      .toLengthUnits(value, units);
  }

  @Override
  protected DensityGridCell createCell(int i, int j) {
    return newCell(i, j);
  }

  private interface WeightedCellIterator extends Iterator<DensityGridCell> {

    double weight(double cellSize_squared);

  }

  /**
   * Visits the kernel row by row, with dy from -r to r and dx within each row's half-width,
   * clipped to the grid's index range.
   */
  private class KernelCellIterator implements WeightedCellIterator {

    private final int centerX;
    private final int centerY;

    private final int r;
    private int i;
    private int j;
    private double cellWeight = 0;  // kernel cell count times cell area

    CollectionHelper.Kernel kernel;

    KernelCellIterator(DensityGridCell cell, int r) {
      centerX = cell.getXIndex();
      centerY = cell.getYIndex();
      this.r = r;
      double r_pixels = r * cellSize;

      kernel = CollectionHelper.createKernel(r);
      // Rows that would fall below index 0 are skipped by starting at -centerY when the agent is
      // near that edge.
      j = Math.max(-r, -centerY);

      i = minDx();

      // Uses the full kernel cell count even when some cells are clipped at the grid edge.
      cellWeight = kernel.cellCount * cellSizeSquared;
    }

    @Override
    public boolean hasNext() {
      int maxDy = maxDy();
      // Rows before the last one always report a next cell, which relies on every kernel row
      // holding at least one cell.
      if (j > maxDy) {  // all cells processed
        return false;
      } else if (j == maxDy) {
        if (i <= maxDx()) {  // we are in the final row and not to the right of the end of the kernel
          return true;
        } else {  // we are beyond the right end of the kernel
          return false;
        }
      }

      return true;
    }

    private int maxDy() {
      return Math.min(r, getYCount() - centerY - 1);
    }

    private int maxDx() {
      // halfWidths is indexed by j + r, so row -r is index 0.
      return Math.min(kernel.halfWidths[j + r], getXCount() - centerX - 1);
    }

    private int minDx() {
      return Math.max(-kernel.halfWidths[j + r], -centerX);
    }

    public DensityGridCell nextCell() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }

      final DensityGridCell cell = getCell(centerX + i, centerY + j);

      advance();

      return cell;
    }

    private void advance() {
      i++;
      if (i > maxDx()) {
        j++;
        // The next row's start is read only while j ≤ r, because halfWidths has no entry for j = r
        // + 1.
        if (j <= r) {
          i = minDx();
        }
      }
    }

    @Override
    public double weight(double cellSize_squared) {
      return cellWeight;
    }

    @Override
    public DensityGridCell next() {
      return nextCell();
    }

  }

  /**
   * cell is the centre cell where the footprint was last stamped, or null if there is none.
   */
  private class AgentRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient Agent agent;

    @MireMexCustomSerialization
    transient DensityGridCell cell;

    AgentRecord(Agent agent) {
      this.agent = agent;
    }

  }

}
