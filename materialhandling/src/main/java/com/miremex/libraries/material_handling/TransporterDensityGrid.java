package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDensityGrid;
import com.miremex.libraries.modules.core.DensityGridCell;
import com.miremex.libraries.modules.core.GridPattern;
import com.miremex.libraries.modules.core.GridPatterns;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.locationtech.jts.geom.Envelope;

/**
 * Transporter heat map grid's implementation.
 */
class TransporterDensityGrid extends AbstractDensityGrid
{
  private static final long serialVersionUID = 1L;

  /**
   * This is set on the first skipped tugger and never cleared, which limits the warning to once
   * per grid.
   */
  private boolean tuggerWarned = false;

  private int getNeighbourRadiusCells(Agent agent)
  {
    TransporterExtension ext = TransporterExtension.ext(agent);
    // The larger of width and length is used, so the circle covers the agent whatever its heading.
    double agentExtent = toPixels(Math.max(ext.getWidth(getLengthUnits()), ext.getLength(getLengthUnits())));
    // The cast truncates toward zero and 2 is added, so the radius is never below 2 cells. For
    // example, a 50 px extent with 10 px cells gives 50 / 2 / 10 = 2.5, truncated to 2, plus 2 = 4
    // cells.
    return (int)(agentExtent / 2 / getCellSize()) + 2;
  }


  /**
   * TransporterDensityGrid class constructor
   * 
   * @param bounds the bounds of the grid
   * @param location the level on which the grid should be displayed
   * @param cellSize a cell size, pixels
   */
  TransporterDensityGrid(Envelope bounds, Level location, double cellSize, AreaUnits areaUnits)
  {
    super(bounds, location, cellSize, areaUnits);
  }

  /**
   * Defines how to iterate cells within radius around the agent. <br/>
   * The Bresenham's circle approximation used.
   */
  @Override
  protected GridPattern getNeighbourIteratorPattern(Agent agent)
  {
    int radiusCells = getNeighbourRadiusCells(agent);
    return GridPatterns.getBresenhamCirclePattern(radiusCells);
  }

  /**
   * Returns the area of the cells covered by the neighbour pattern of the agent
   */
  @Override
  protected double getNeighbourCellArea(Agent agent)
  {
    // Each cell in the pattern counts its full area. For example, a 13-cell pattern with 0.25 per
    // cell gives 3.25. The pattern is rebuilt on every call.
    return getNeighbourIteratorPattern(agent).size() * getCellAreaInLocalUnits();
  }

  /**
   * Re-throws the error wrapped with TransporterFleet.FleetException.
   * 
   * @param ex
   */
  @Override
  public void handleError(Throwable ex, Agent agent)
  {
    // If this call throws, that exception propagates unwrapped. Only when it returns is ex wrapped
    // with the agent, so this method never returns normally.
    MaterialHandlingUtils.rethrowFleetException(ex);
    throw new TransporterFleet.FleetException(ex, agent);
  }

  /**
   * Tuggers and agents with a leader are never added. The warning is issued once per grid
   * instance, on the first such agent.
   */
  @Override
  public void addAgent(Agent agent)
  {
    // tuggers are not added to the heat map; the fleet is warned once instead
    if (! (TuggerUtils.isTuggerAgent(agent) || TuggerUtils.hasLeader(agent))) {
      super.addAgent(agent);  
    } else if (!tuggerWarned){
      tuggerWarned = true;
      TransporterExtension transporter = agent.ext(TransporterExtension.class);
      transporter.getFleet().warning(MaterialHandlingMessages.WarningMessage.TUGGER_NOT_SUPPORTED_IN_HEAT_MAP.getLocalizedText());
    }
  }
  
  /**
   * Iterator of the weighted cells.
   * @deprecated
   *
   */
  @Deprecated
  private interface WeightedCellIterator extends Iterator<DensityGridCell>
  {
    /**
     *  Peek weight for previously returned cell
     */
    double getWeight(double circumferenceNormalizingWeight);
  }
  
  /**
   * Iterator over circle cells. 
   * @deprecated
   */
  @Deprecated
  private class CircleCellIterator implements WeightedCellIterator
  {
    //Center cell indices and radius of the iterated circle
    private final int cellX, cellY, radius;
    private int offsetX, offsetY;
    private double weight = 0;

    CollectionHelper.CircleOffsets pattern;

    public static double computeWeight(int cellDistance, double circumferenceNormalizingWeight)
    {
      CollectionHelper.CircleOffsets pattern = CollectionHelper.getCircleOffsets(cellDistance);
      return computeWeightFromPattern(pattern, circumferenceNormalizingWeight);
    }

    private static double computeWeightFromPattern(CollectionHelper.CircleOffsets pattern, double circumferenceNormalizingWeight)
    {
      return circumferenceNormalizingWeight / pattern.pixelCount;
    }

    /**
     * @param cell -- center cell index
     * @param radius -- number of cells in horisontal and vertical directions from the center cell. Center cell always included
     * @param circumferenceNormalizingWeight -- multiplier of the pattern weight
     */
    CircleCellIterator(DensityGridCell cell, int radius, double cellSize, double circumferenceNormalizingWeight)
    {
      this.cellX = cell.getXIndex();
      this.cellY = cell.getYIndex();
      this.radius = radius;
      double agentRadius = radius * cellSize;

      this.pattern = CollectionHelper.getCircleOffsets(radius);
      // Start at the top row of the circle, clamped to grid row 0 so no negative row index is
      // produced.
      this.offsetY = Math.max(-radius, -cellY);
      this.offsetX = minXOffset();
      weight = computeWeightFromPattern(pattern, circumferenceNormalizingWeight);
    }

    public boolean hasNext()
    {
      // The bottom row is clamped to the last grid row. Past it nothing remains, and on it only
      // cells up to that row's right edge remain.
      int endY = maxYOffset();
      if (offsetY > endY)
      {
        return false;
      }
      if (offsetY == endY)
      {
        return offsetX <= maxXOffset();
      }
      return true;
    }

    private int maxYOffset()
    {
      return Math.min(radius, getYCount() - cellY - 1);
    }

    private int maxXOffset()
    {
      return Math.min(pattern.offsets[offsetY + radius], getXCount() - cellX - 1);
    }

    private int minXOffset()
    {
      // rowHalfWidths is indexed by offsetY + radius, so index 0 is the row at offsetY = -radius.
      // The left edge is clamped to grid column 0.
      return Math.max(-pattern.offsets[offsetY + radius], -cellX);
    }

    public DensityGridCell next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }

      DensityGridCell result = getCell(cellX + offsetX, cellY + offsetY);
      advance();
      return result;
    }

    /**
     * Cells are visited row by row. offsetX is not reset once offsetY passes radius, because
     * minXOffset would then read rowHalfWidths at index 2 * radius + 1.
     */
    private void advance()
    {
      offsetX = offsetX + 1;
      if (offsetX > maxXOffset())
      {
        offsetY = offsetY + 1;
        if (offsetY <= radius)
        {
          offsetX = minXOffset();
        }
      }
    }

    public double getWeight(double circumferenceNormalizingWeight) {
      //the weight is precomputed in the constructor
      return weight;
    }
  }

}
