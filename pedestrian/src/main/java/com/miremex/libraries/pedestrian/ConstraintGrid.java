/*
 * Indexes one level's constraint segments, area nodes and agents by grid cell, so that queries
 * near a point or segment only inspect a few cells. A constraint is stored in every cell its
 * segment crosses. An area node gets an entry in every cell its geometry touches, and its cell
 * set, widened by a margin, is kept for later removal. Agents are kept in a membership set and
 * moved between cells by refresh, which must run after agents move for agent lookups to be
 * current. Distance queries convert lengths to pixels through the level navigator and walk the
 * base grid's cells within that radius.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.libraries.modules.core.AbstractDiscreteGridCell;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;
import com.miremex.libraries.modules.core.GridPattern;
import com.miremex.libraries.modules.core.GridPatterns;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.level_system.Constraint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Spatial grid over a single level that indexes vector constraints, area nodes and pedestrians
 * by cell. Each cell keeps a list of {@link ConstraintGridCell.AreaEntry} for the area nodes
 * touching it, so area lookups at a point only need to inspect one cell.
 */
class ConstraintGrid extends AbstractSpaceGrid<ConstraintGridCell> {
	private static final long serialVersionUID = 1L;
	// Distance in meters by which the cell set of an area node is enlarged
	static final double AREA_NODE_MARGIN = 1.5;
	static final int RING_RADIUS = 2;
	static final GridPattern CIRCLE_PATTERN = GridPatterns.getCirclePattern(RING_RADIUS);

	/**
	 * Supplies the grid envelope, the level, restricted-area geometry and unit conversion.
	 */
	private final LevelNavigator container;
	@MireMexCustomSerialization
	private transient Set<Agent> agents = new LinkedHashSet<>();
	@MireMexCustomSerialization
	private transient Map<AreaNode<?>, Set<ConstraintGridCell>> nodeCells = new LinkedHashMap<>();

	ConstraintGrid(LevelNavigator container, double cellSize) {
		super(container.getEnvelope(), cellSize);
		this.container = container;
	}

	LevelNavigator getContainer() {
		return container;
	}

	Level getLevel() {
		return container.getLevel();
	}

	protected ConstraintGridCell newCell(int x, int y) {
		return new ConstraintGridCell(this, x, y);
	}

	void addConstraints(Collection<? extends Constraint> constraints) {
		constraints.forEach(this::addConstraint);
	}

	void addConstraint(Constraint constraint) {
		// The segment's bounding box is widened by half a cell on each side, so cells touched only
		// at the box edge, and segments along an axis whose box has zero width, are still
		// enumerated. With a cell size of 10 and a segment from (0,0) to (100,0), the query spans
		// x from -5 to 105 and y from -5 to 5; the exact test below keeps only cells the segment
		// crosses.
		final double EPSILON = getCellSize() * 0.5;
		final double xMin = Math.min(constraint.getA().x, constraint.getB().x);
		final double yMin = Math.min(constraint.getA().y, constraint.getB().y);
		final double xMax = Math.max(constraint.getA().x, constraint.getB().x);
		final double yMax = Math.max(constraint.getA().y, constraint.getB().y);
		Iterator<ConstraintGridCell> cells = getCellsInSpaceRectangle(xMin - EPSILON, yMin - EPSILON,
				xMax + EPSILON, yMax + EPSILON);
		while (cells.hasNext()) {
			ConstraintGridCell cell = cells.next();
			Envelope env = cell.getEnvelope();
			// The cell rectangle is passed as its corner, width and height, not as two corners.
			if (Utilities.isLineIntersectingRectangle(constraint.getA().x, constraint.getA().y,
					constraint.getB().x, constraint.getB().y, env.getMinX(), env.getMinY(),
					env.getMaxX() - env.getMinX(), env.getMaxY() - env.getMinY())) {
				cell.addConstraint(constraint);
			}
		}
	}

	void removeConstraint(Constraint constraint) {
		final double EPSILON = getCellSize() * 0.5;
		final double xMin = Math.min(constraint.getA().x, constraint.getB().x);
		final double yMin = Math.min(constraint.getA().y, constraint.getB().y);
		final double xMax = Math.max(constraint.getA().x, constraint.getB().x);
		final double yMax = Math.max(constraint.getA().y, constraint.getB().y);
		Iterator<ConstraintGridCell> cells = getCellsInSpaceRectangle(xMin - EPSILON, yMin - EPSILON,
				xMax + EPSILON, yMax + EPSILON);
		// Every cell in the widened box is visited without the intersection test; List.remove
		// drops the first matching reference and does nothing in cells that never held it.
		while (cells.hasNext()) {
			ConstraintGridCell cell = cells.next();
			cell.getConstraints().remove(constraint);
		}
	}

	void addAgent(Agent agent) {
		agents.add(agent);
		updateAgentCell(agent);
	}

	void removeAgent(Agent agent) {
		// Removing an agent that was never added does nothing.
		if (agents.remove(agent)) {
			PedExtension access = PedExtension.findExtension(agent);
			if (access.getConstraintCell() != null) {
				access.getConstraintCell().removeAgent(agent);
				access.setConstraintCell(null);
			}
		}
	}

	/**
	 * Looks up a single cell; an entry whose covers flag is false only says the node touches that
	 * cell, not that it contains the point.
	 */
	Iterator<ConstraintGridCell.AreaEntry> cellEntriesAt(Point p) {
		return getCell(p.x, p.y).getAreaEntries().iterator();
	}

	void addAreaNode(AreaNode<?> node) {
		Geometry nodeGeometry = toGeometry(node);
		// Nodes that are neither restricted, polygonal nor rectangular get no entries and no cell
		// set.
		if (nodeGeometry == null) {
			return;
		}
		Envelope env = nodeGeometry.getEnvelopeInternal();
		Set<ConstraintGridCell> cells = new LinkedHashSet<>();

		Iterator<ConstraintGridCell> it = getCellsInSpaceRectangle(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
		while (it.hasNext()) {
			ConstraintGridCell cell = it.next();
			Polygon polygon = cell.getPolygon();
			// Covers is tested first so fully covered cells are flagged; intersects then adds
			// cells the node only partly overlaps.
			boolean coveredByNode = nodeGeometry.covers(polygon);
			if (coveredByNode || nodeGeometry.intersects(polygon)) {
				// Only cells touched by the geometry get entries; the margin cells below are added
				// to the node's cell set only.
				cell.addAreaEntry((AreaNode<Agent>) node, coveredByNode);
				cells.add(cell);
			}
		}

		// enlarging the cell set by AREA_NODE_MARGIN around every touched cell
		final int discreteRadius = (int)Math.ceil(toPixels(AREA_NODE_MARGIN, AgentConstants.METER) / getCellSize());
		// Iterates a snapshot array because the set grows inside the loop; iterating the set
		// itself would raise ConcurrentModificationException.
		for (ConstraintGridCell cell : cells.toArray(new ConstraintGridCell[cells.size()])) {
			it = getCellsInDiscreteRadius(cell.getXIndex(), cell.getYIndex(), discreteRadius);
			while (it.hasNext()) {
				cells.add(it.next());
			}
		}

		nodeCells.put(node, cells);
	}

	private Geometry toGeometry(AreaNode<?> node) {
		if (node.isAccessRestricted()) {
			// Restricted nodes use the navigator's restricted-area geometry instead of the node's
			// own shape.
			return container.getRestrictedArea(node).getRestrictedAreaData().getGeometry();
		} else if (node instanceof PolygonalNode) {
			return JTSUtils.createPolygon((PolygonalNode) node);
		} else if (node instanceof RectangularNode) {
			return JTSUtils.createPolygon((RectangularNode) node);
		}
		return null;
	}

	void removeAreaNode(AreaNode<?> node) {
		// The node's cell set holds every cell given an entry for it.
		getAreaNodeCells(node).forEachRemaining(cell -> cell.getAreaEntries().removeIf(e -> e.node == node));
		nodeCells.remove(node);
	}

	Iterator<ConstraintGridCell> getAreaNodeCells(AreaNode<?> node) {
		Set<ConstraintGridCell> cells = nodeCells.get(node);
		return cells == null ? Collections.emptyIterator() : cells.iterator();
	}

	void refresh() {
		// Reindexing
		reindexAgents();
	}

	private void reindexAgents() {
		for (Agent agent : agents) {
			updateAgentCell(agent);
		}
	}

	private void updateAgentCell(Agent agent) {
		int xIndex = getXIndex(agent.getX());
		int yIndex = getYIndex(agent.getY());

		PedExtension access = PedExtension.findExtension(agent);
		ConstraintGridCell prevCell = access.getConstraintCell();
		if (prevCell != null) {
			// Unchanged indices return early, which avoids removing and re-adding the agent in the
			// cell's list.
			if (xIndex == prevCell.getXIndex() && yIndex == prevCell.getYIndex()) {
				return;
			}
			prevCell.removeAgent(agent);
			access.setConstraintCell(null);
		}

		ConstraintGridCell cell = getCell(xIndex, yIndex);
		// An agent whose cell is null stays unindexed, with a null constraint cell.
		if (cell != null) {
			cell.addAgent(agent);
			access.setConstraintCell(cell);
		}
	}

	boolean isLineBlocked(Point start, Point end) {
		// Scans every cell in the segment's bounding box; the checked set makes each constraint
		// tested once even when several cells hold it, and the first crossing ends the scan.
		Iterator<ConstraintGridCell> ci = getCellsInSpaceRectangle(Math.min(start.x, end.x), Math.min(start.y, end.y),
				Math.max(start.x, end.x), Math.max(start.y, end.y));
		Set<Constraint> checked = new HashSet<>();
		while (ci.hasNext()) {
			ConstraintGridCell cell = ci.next();
			// constraints for that cell
			for (Constraint sc : cell.getConstraints()) {
				if (checked.contains(sc)) {
					continue;
				}
				if (Utilities.isLineIntersectingLine(start.x, start.y, end.x, end.y, sc.getA().x, sc.getA().y, sc.getB().x,
						sc.getB().y)) {
					return true;
				}
				checked.add(sc);
			}
		}
		return false;
	}

	Set<ConstraintGridCell> getCellsIntersecting(double x1, double y1, double x2, double y2) {
		Iterator<ConstraintGridCell> ci = getCellsInSpaceRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2),
				Math.max(y1, y2));
		Set<ConstraintGridCell> cellsIntersecting = new HashSet<>();
		Coordinate c1 = new Coordinate(x1, y1);
		Coordinate c2 = new Coordinate(x2, y2);
		while (ci.hasNext()) {
			ConstraintGridCell cell = ci.next();
			// Envelope.intersects with two coordinates tests against the rectangle they span, so
			// the result is every cell overlapping that rectangle, not only the cells on the
			// segment.
			if (cell.getEnvelope().intersects(c1, c2)) {
				cellsIntersecting.add(cell);
			}
		}
		return cellsIntersecting;
	}

	Iterator<Constraint> getConstraintsNear(Point p, double distance, LengthUnits units) {
		return collectConstraintsNear(p, toPixels(distance, units));
	}

	private Iterator<Constraint> collectConstraintsNear(Point p, double distance) {
		// The linked set drops constraints held by several cells and keeps the order in which
		// cells are visited; constraints are not filtered by their actual distance to the point.
		Set<Constraint> constraints = new LinkedHashSet<>();
		Iterator<ConstraintGridCell> itr = getCellsInSpaceRadius(p, distance);
		while (itr.hasNext()) {
			ConstraintGridCell cell = itr.next();
			constraints.addAll(cell.getConstraints());
		}
		return constraints.iterator();
	}

	Iterator<Agent> getAgentsNear(Point p, double distance, LengthUnits units) {
		return agentIteratorNear(p, toPixels(distance, units));
	}

	private Iterator<Agent> agentIteratorNear(Point p, double distance) {
		return new AgentIterator(getCellsInSpaceRadius(p, distance));
	}

	Iterator<ConstraintGridCell> getCellsNear(Point p, double distance, LengthUnits units) {
		return getCellsInSpaceRadius(p, toPixels(distance, units));
	}

	private double toPixels(double value, LengthUnits units) {
		return container.toPixels(value, units);
	}

	protected AbstractDiscreteGridCell createCell(int xIndex, int yIndex) {
		return newCell(xIndex, yIndex);
	}

	/**
	 * Flattens the agents of a sequence of cells lazily, reading each cell's live agent list.
	 */
	private class AgentIterator implements Iterator {

		private final Iterator<ConstraintGridCell> cells;
		private Iterator<Agent> agentIterator;

		AgentIterator(Iterator<ConstraintGridCell> cells) {
			this.cells = cells;
			loadNextCell();
		}

		@Override
		public boolean hasNext() {
			// When the current cell is exhausted, the next non-empty cell is loaded; since
			// loadNextCell skips empty cells, the recursive call returns at once.
			if (agentIterator != null && agentIterator.hasNext()) {
				return true;
			}
			if (cells.hasNext()) {
				loadNextCell();
				return hasNext();
			}
			return false;
		}

		public Agent nextAgent() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return agentIterator.next();
		}

		private void loadNextCell() {
			agentIterator = null;
			while (cells.hasNext()) {
				ConstraintGridCell cell = cells.next();
				if (!cell.getAgents().isEmpty()) {
					// Iterates the cell's own list, so moving agents between cells during
					// iteration can make this iterator throw.
					agentIterator = cell.getAgents().iterator();
					break;
				}
			}
		}

		@Override
		public Object next() {
			return nextAgent();
		}
	}
}
