/*
 * Tracks transporter positions on a grid of density cells and spreads each transporter's footprint
 * as density over the cells within a circle around it. Agents are registered with addAgent and
 * removeAgent, and refreshAgents moves them. Each move subtracts the footprint at the old center
 * cell and adds it at the new one. Every changed cell value reaches the owning
 * TransporterDensityMap through setCellDensity. The agent map and the entry list must stay in
 * step: the map answers membership and the list fixes the refresh order.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDiscreteGridCell;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.locationtech.jts.geom.Envelope;

/**
 * Space grid to track transporter occupancies.
 */
class OccupancyGrid extends AbstractSpaceGrid<DensityGridCell> {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient TransporterDensityMap owner;
	/**
	 * Cell edge in meters, converted from the pixel size given to the base grid; owner is assigned
	 * first because the conversion reaches the level through it.
	 */
	private final double cellSize;
	private final double cellSizeSquared;

	@MireMexCustomSerialization
	private transient Map<Agent, AgentEntry> agentEntries = new HashMap<>();

	@MireMexCustomSerialization
	private transient List<AgentEntry> entries = new ArrayList<>();

	// Extra cells added to the radius of a transporter footprint
	private static final int MARGIN_CELLS = 2;

	OccupancyGrid(TransporterDensityMap owner, Envelope envelope, double cellSizePixels) {
		super(envelope, cellSizePixels);
		this.owner = owner;
		this.cellSize = lengthFromPixels(cellSizePixels, AgentConstants.METER);
		this.cellSizeSquared = cellSize * cellSize;
	}

	Level getLevel() {
		return owner.getLevelSystem().getLevel();
	}

	protected DensityGridCell newCell(int x, int y) {
		return new DensityGridCell(this, x, y);
	}

	void setCellDensity(DensityGridCell cell, double deltaDensity) {
		owner.setCellDensity(cell, deltaDensity);
	}

	/**
	 * Adding an agent that is already present does nothing, and a new agent gets its footprint at
	 * once; removing an unknown agent is likewise a no-op.
	 */
	void addAgent(Agent agent) {
		if (agentEntries.containsKey(agent)) {
			return;
		}
		AgentEntry entry = new AgentEntry(agent);
		entries.add(entry);
		agentEntries.put(agent, entry);
		updateAgent(entry);
	}

	void removeAgent(Agent agent) {
		AgentEntry entry = agentEntries.remove(agent);
		if (entry != null) {
			entries.remove(entry);
			clearAgent(entry);
		}
	}

	void refreshAgents() {
		entries.forEach(this::updateAgent);
	}

	private void updateAgent(AgentEntry entry) {
		try {
			int x = getXIndex(entry.agent.getX());
			int y = getYIndex(entry.agent.getY());
			TransporterExtension ext = TransporterExtension.ext(entry.agent);
			// The radius in cells is half the larger of width and length, divided by the cell size
			// and truncated, plus MARGIN_CELLS; for example, a 1.2 m transporter on 0.5 m cells
			// gives 1.2/2/0.5 = 1.2, which truncates to 1, plus 2 = 3.
			int markerRadius = (int) (lengthToPixels(Math.max(ext.getWidth(AgentConstants.METER), ext.getLength(AgentConstants.METER)), AgentConstants.METER) / 2.0 / getCellSize()) + MARGIN_CELLS;
			// An agent still in the same center cell keeps its footprint unchanged.
			if (entry.cell != null && x == entry.cell.getXIndex() && y == entry.cell.getYIndex()) {
				return;
			}
			// The old footprint has to go before the center moves, because subtractFootprint works
			// from entry.cell and then clears it.
			subtractFootprint(entry, markerRadius);
			entry.cell = getCell(x, y);
			WeightedCellIterator iterator = new CellRadiusIterator(entry.cell, markerRadius);
			iterator.forEachRemaining(cell -> {
				// Each covered cell gains 1/(pixelCount × cellSize²); with a pixelCount of 13 and
				// 0.5 m cells that is 1/3.25 ≈ 0.31 per cell.
				cell.setDensity(cell.getDensity() + 1.0 / iterator.weightFor(cellSizeSquared));
			});
		} catch (Throwable e) {
         // rethrowFleetException gets the throwable first, and anything it lets through is wrapped
         // in a FleetException naming the agent.
         GeometryUtils.rethrowFleetException(e);
         throw new TransporterFleet.FleetException(e, entry.agent);
		}
	}

	private void clearAgent(AgentEntry entry) {
		TransporterExtension ext = TransporterExtension.ext(entry.agent);
		subtractFootprint(entry, (int) (lengthToPixels(Math.max(ext.getWidth(AgentConstants.METER), ext.getLength(AgentConstants.METER)), AgentConstants.METER) / 2.0 / getCellSize()) + MARGIN_CELLS);
	}

	/**
	 * A null cell means nothing was added yet or it was already subtracted, so the call changes
	 * nothing.
	 */
	private void subtractFootprint(AgentEntry entry, int markerRadius) {
		if (entry.cell != null) {
			WeightedCellIterator iterator = new CellRadiusIterator(entry.cell, markerRadius);
			iterator.forEachRemaining(cell -> {
				cell.setDensity(cell.getDensity() - 1.0 / iterator.weightFor(cellSizeSquared));
			});
			entry.cell = null;
		}
	}

	private double lengthToPixels(double length, LengthUnits units) {
		return getLevel().getSpace().toPixels(length, units);
	}

	private double lengthFromPixels(double lengthPixels, LengthUnits units) {
		return getLevel().getSpace().toLengthUnits(lengthPixels, units);
	}

	/**
	 * Iterator over the grid cells lying within a circular area of the given radius around a center cell.
	 * All iterated cells share the same weight.
	 */
	private interface WeightedCellIterator extends Iterator<DensityGridCell> {
		double weightFor(double cellArea);
	}

	/**
	 * Walks the kernel row by row, with y offsets from -radius to radius and, in each row, x
	 * offsets within ±kernel.offsets[row]; both are clipped so every returned index lies inside
	 * the grid.
	 */
	private class CellRadiusIterator implements WeightedCellIterator {
		private final int centerX;
		private final int centerY;
		private final int radius;
		private int currentX, currentY;
		private double weight = 0.0;

		CollectionHelper.CircleOffsets kernel;

		CellRadiusIterator(DensityGridCell initialCell, int radius) {
			this.centerX = initialCell.getXIndex();
			this.centerY = initialCell.getYIndex();
			this.radius = radius;

			double trueRadiusMeters = radius * cellSize;
			kernel = CollectionHelper.getCircleOffsets(radius);

			currentY = Math.max(-radius, -centerY);
			currentX = minXOffset();

			// The weight uses the full kernel's pixelCount even when grid edges clip cells, so
			// footprints near the border add less in total.
			weight = kernel.pixelCount * cellSizeSquared;
		}

		@Override
		public boolean hasNext() {
			int maxY = maxYOffset();
			if (currentY > maxY) {
				return false;
			}
			if (currentY == maxY) {
				if (currentX <= maxXOffset()) {
					return true;
				}
				return false;
			}
			return true;
		}

		private int maxYOffset() {
			return Math.min(radius, getYCount() - centerY - 1);
		}

		private int maxXOffset() {
			return Math.min(kernel.offsets[currentY + radius], getXCount() - centerX - 1);
		}

		private int minXOffset() {
			return Math.max(-kernel.offsets[currentY + radius], -centerX);
		}

		public DensityGridCell nextCell() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			DensityGridCell result = getCell(centerX + currentX, centerY + currentY);
			advance();
			return result;
		}

		private void advance() {
			++currentX;
			if (currentX > maxXOffset()) {
				++currentY;
				// Past the last kernel row, currentX is left as it is; hasNext then stops because
				// currentY exceeds maxYOffset.
				if (currentY <= radius) {
					currentX = minXOffset();
				}
			}
		}

		@Override
		public double weightFor(double cellArea) {
			return weight;
		}

		@Override
		public DensityGridCell next() {
			return nextCell();
		}
	}

	private class AgentEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		final transient Agent agent;
		@MireMexCustomSerialization
		transient DensityGridCell cell;

		AgentEntry(Agent agent) {
			this.agent = agent;
		}
	}

	@Override
	protected AbstractDiscreteGridCell createCell(int x, int y) {
		return newCell(x, y);
	}
}
