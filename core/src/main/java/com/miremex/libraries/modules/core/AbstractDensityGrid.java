package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

/**
 * Provides methods for managing agent density on the grid.
 */
@MireMexInternalLibraryAPI
public abstract class AbstractDensityGrid extends AbstractSpaceGrid<DensityGridCell> implements IDensityGrid {
	private static final long serialVersionUID = 1L;

	// region fields
	/**
	 * Defines the size of a square neighbourhood around the agent to which its density is assigned.
	 * Neighbour patterns allow for specifying neighbour cells relative to the central agent cell.
	 * Note: patterns are specified in positive integers only, zero-size or negative-size patterns make no sense.
	 */
	public static final int DEFAULT_NEIGHBOUR_RADIUS_OFFSET_CELLS = 2;

	/**
	 * Shared by every agent: addDensity spreads over this pattern, so it must be set for the agent
	 * being processed before any density is added or removed.
	 */
	private GridPattern neighbourPattern = null;

	private final Level level;

	private final double cellSize;

	/**
	 * Grid area units, may be null.
	 */
	private final AreaUnits areaUnits;

	/**
	 * Agents registered to the grid.
 	 */
	private final Set<Agent> agents = new LinkedHashSet<>();

	/**
	 * Density change listeners.
	 */
	private final DensityListenersContainer listeners = new DensityListenersContainer();
	// endregion

	// region init

	/**
	 * Creates a new instance of the class. The grid bounds and cell size are defined in local units.
	 * Note: it's assumed that the object maintains density calculations based on the agents only in the local space.
	 *
	 * @param gridBoundsLocal the grid geospatial x-y bounds defined in local coordinate units
	 * @param rootLevel       the root level of the model
	 * @param cellSize        the density map cell size specified in native grid units
	 * @param areaUnits       the grid area units
	 */
	public AbstractDensityGrid(Envelope gridBoundsLocal, Level rootLevel, double cellSize, AreaUnits areaUnits) {
		super(gridBoundsLocal, cellSize);
		this.areaUnits = areaUnits;
		this.level = rootLevel;
		this.cellSize = cellSize;
	}

	// endregion

	// region getDensity

	/**
	 * Returns the density for the specified native grid coordinates.
	 * The coordinates are relative to the level origin and defined in native grid units.
	 * If the point is outside the grid area, the method returns 0.
	 *
	 * @param nodeX x-coordinate relative to level origin defined in native grid units
	 * @param nodeY y-coordinate relative to level origin defined in native grid units
	 * @return density value for the native grid coordinates
	 */
	@Override
	public double getDensity(double nodeX, double nodeY) {
		DensityGridCell cell = getCell(nodeX, nodeY);
		return cell == null ? 0 : cell.getDensity();
	}

	/**
	 * The int overload looks a cell up by column and row index; getDensity passes double
	 * coordinates instead.
	 */
	@Override
	public IDensityMapItem getItem(int xIndex, int yIndex) {
		return getCell(xIndex, yIndex);
	}

	// endregion

	// region data change

	/**
	 * Assigns a density of a single agent to the space cells.
	 *
	 * @param agent   the agent which density to add
	 */
	@Override
	public void addAgent(Agent agent) {
		if (agent == null) return;

		// A LinkedHashSet, so adding the same agent twice keeps one entry, and update visits
		// agents in the order they were added. On a repeated add, updateCell finds the same cell
		// and changes nothing.
		agents.add(agent);

		// Must come before updateCell, because addDensity reads the pattern.
		neighbourPattern = getNeighbourIteratorPattern(agent);

		updateCell(agent);
	}

	@Override
	public void removeAgent(Agent agent) {
		// Agents that were never added are ignored, so their extension and the cell densities stay
		// untouched.
		if (agent == null || !agents.contains(agent)) {
			return;
		}
		// find and remove agent's density
		DensityExtension ext = DensityExtension.ext(agent);
		DensityGridCell previousCell = ext.getDensityGridCell();

		neighbourPattern = getNeighbourIteratorPattern(agent);
		// The same area as when the agent was added, so the subtracted amount cancels the added
		// one exactly.
		double neighbourCellArea = getNeighbourCellArea(agent);

		if (previousCell != null) {
			// Must run before the agent leaves the set: addDensity does nothing once the set is
			// empty, so removing the last agent first would leave its density on the grid.
			addDensity(previousCell.getXIndex(), previousCell.getYIndex(), -(1.) / neighbourCellArea);
			ext.setDensityGridCell(null);
		}
		agents.remove(agent);
	}

	/**
	 * Recalculates the grid cell densities according to registered agents.
	 */
	@Override
	public void update() {
		// Only agents whose cell has changed alter any density; the rest return at once.
		agents.forEach(this::updateCell);
	}

	@Override
	public AreaUnits getAreaUnits() {
		return areaUnits;
	}

	@Override
	public LengthUnits getLengthUnits() {
		return areaUnits == null ? null : areaUnits.getLengthUnits();
	}

	private void updateCell(Agent agent) {
		try {
			DensityExtension ext = DensityExtension.ext(agent);
			DensityGridCell previousCell = ext.getDensityGridCell();
			// Null when the agent is outside the grid. Its density is then taken off the old cell
			// and added nowhere.
			DensityGridCell calculatedCell = getCell(agent.getX(), agent.getY());
			double neighbourCellArea = getNeighbourCellArea(agent);

			// Identity comparison. It also matches when both are null, so an agent staying outside
			// the grid costs nothing.
			if (previousCell == calculatedCell) {
				// the agent remained in the same grid cell - nothing to change
				return;
			}

			neighbourPattern = getNeighbourIteratorPattern(agent);

			if (previousCell != null) {
				// if the agent has left a previous cell, decrease its density there
				addDensity(previousCell.getXIndex(), previousCell.getYIndex(), - (1.) / neighbourCellArea);
			}

			// assign actual cell to the extension
			ext.setDensityGridCell(calculatedCell);

			// if the agent moved to a new cell, increase its density value
			if (calculatedCell != null) {
				// Each pattern cell gets 1 / area. For example, an area of 4 adds 0.25 to every
				// cell in the pattern.
				addDensity(calculatedCell.getXIndex(), calculatedCell.getYIndex(), 1/neighbourCellArea);
			}
		} catch (Throwable e) {
			// The exception is caught for each agent, so during update one failing agent does not
			// stop the others.
			handleError(e, agent);
		}
	}

	// endregion

	// region neighbour pattern

	/**
	 * Returns area density impact to each neighbour square cell around the central point.
	 */
	protected abstract double getNeighbourCellArea(Agent agent);

	/**
	 * Returns square cell area calculated using {@link #cellSize}.
	 */
	protected double getCellAreaInLocalUnits() {
		// cellSize is kept in native units and converted here. For example, a converted size of 2
		// gives an area of 4.
		double cellSize = toLocalLengthUnits(this.cellSize);
		return cellSize * cellSize;
	}

	/**
	 * Returns a neighbour iterator pattern which defines relative iteration launch points around the central cell.
	 * Patterns are applied within the square grid space to specify neighbour areas.
	 */
	protected abstract GridPattern getNeighbourIteratorPattern(Agent agent);

	/**
	 * Returns size of the square neighbourhood around the agent to which its density is assigned in grid native
	 * units, square cells. It corresponds to a square grid pattern size.
	 * Note: pattern sizes are always squares.
	 */
	protected double getNeighbourRadiusPatternSize(Agent agent) {
		return getNeighbourIteratorPattern(agent).size();
	}

	// endregion

	// region density addition

	/**
	 * Assign for a square neighbour area around the central point.
	 *
	 * @param centralCellX x index of the central cell
	 * @param centralCellY y index of the central cell
	 * @param densityVal   the density to add to each neighbour cell in grid native units
	 */
	private void addDensity(int centralCellX, int centralCellY, double densityVal) {

		// No registered agents means nothing is spread, which is why removeAgent subtracts before
		// removing.
		if (agents.isEmpty()) return;

		if (neighbourPattern == null) {
			handleError(new RuntimeException("Internal error: neighbour iterator pattern is not initialized"), null);
		}

		// The pattern is placed on the given central indices. Each visited cell's setDensity also
		// notifies the listeners.
		GridPatternIterator<DensityGridCell> it = new GridPatternIterator<>(this, neighbourPattern, centralCellX, centralCellY);
		it.forEachRemaining(cell -> {
			cell.setDensity(cell.getDensity() + densityVal);
		});
	}

	// endregion

	// region internal

	@Override
	protected DensityGridCell createCell(int xIndex, int yIndex) {
		return new DensityGridCell(this, xIndex, yIndex);
	}

	@Override
	public void addListener(IDensityListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public void removeListener(IDensityListener listener) {
		listeners.removeListener(listener);
	}

	@Override
	public void onDensityChanged(IDensityMapItem item, double newDensity) {
		// Only space-basis items are passed on to the listeners.
		if (item == null || item.getBasisType() != DensityMapBasisType.SPACE) return;
		listeners.onDensityChanged(item, newDensity);
	}

	protected double toLocalLengthUnits(double value) {
		// Reads areaUnits.getLengthUnits(), so this conversion needs the grid's area units to be
		// set.
		return level.getSpace().toLengthUnits(value, areaUnits.getLengthUnits());
	}

	protected double toPixels(double value) {
		return level.getSpace().toPixels(value, areaUnits.getLengthUnits());
	}

	//endregion
}
