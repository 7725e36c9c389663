/*
 * Lays a fixed array of square cells over a rectangle and maps plane coordinates to column and row
 * indices by flooring from the grid's minimum corner. Cells are made through the subclass's
 * createCell the first time getCell asks for a place, then kept in the array, so every query that
 * goes through getCell with create set fills the array as it runs. The radius, rectangle and
 * pattern queries all end in that getCell, and places for which createCell gives null are skipped
 * by all of them.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.locationtech.jts.geom.Envelope;

/**
 * Square cells of cellSize laid from the minimum corner of the given bounds, enough of them to
 * cover the bounds including their far edges. Cells are created on first request.
 */
public abstract class AbstractSpaceGrid<C extends AbstractSpaceGridCell<?>> implements IHasEnvelope, Serializable {
	private static final long serialVersionUID = 1L;

	private final Envelope envelope;
	private final double cellSize;
	private final int xCount;
	private final int yCount;
	private final Object[][] cells;

	public AbstractSpaceGrid(Envelope bounds, double cellSize) {
		this.cellSize = cellSize;
		// One more column than whole cells fit, so a right edge that falls exactly on a cell
		// border still gets a column: width 20 with cellSize 10 gives floor(2) + 1 = 3 columns,
		// and width 25 also gives 3.
		this.xCount = (int) Math.floor(bounds.getWidth() / cellSize) + 1;
		this.yCount = (int) Math.floor(bounds.getHeight() / cellSize) + 1;
		// The stored envelope is widened to whole cells, so it can reach past the given bounds:
		// bounds 0..20 with cellSize 10 become 0..30.
		this.envelope = new Envelope(bounds.getMinX(), bounds.getMinX() + xCount * cellSize,
				bounds.getMinY(), bounds.getMinY() + yCount * cellSize);
		this.cells = new Object[xCount][yCount];
	}

	/** Cells of cellSize over the rectangle from (minX, minY) to (maxX, maxY). */
	public AbstractSpaceGrid(double minX, double minY, double maxX, double maxY, double cellSize) {
		this(new Envelope(minX, maxX, minY, maxY), cellSize);
	}

	/**
	 * Makes the cell at the indices; null leaves that place without a cell.
	 */
	protected abstract AbstractDiscreteGridCell createCell(int xIndex, int yIndex);

	/**
	 * The area covered by the cells.
	 */
	@Override
	public Envelope getEnvelope() {
		return envelope;
	}

	public double getCellSize() {
		return cellSize;
	}

	public int getXCount() {
		return xCount;
	}

	public int getYCount() {
		return yCount;
	}

	/**
	 * Column of x; may lie outside 0..getXCount()-1.
	 */
	public int getXIndex(double x) {
		// Math.floor rather than an int cast, so points left of the grid get negative columns:
		// with minX 0 and cellSize 10, x = -0.5 gives -1, where truncation would give 0 and land
		// in the first column.
		return (int) Math.floor((x - envelope.getMinX()) / cellSize);
	}

	public int getYIndex(double y) {
		return (int) Math.floor((y - envelope.getMinY()) / cellSize);
	}

	/**
	 * The cell containing the point, or null outside the grid.
	 */
	public C getCell(double x, double y) {
		return getCell(getXIndex(x), getYIndex(y));
	}

	/**
	 * Creates a missing cell; the three-argument form with create false only looks.
	 */
	public C getCell(int xIndex, int yIndex) {
		return getCell(xIndex, yIndex, true);
	}

	/**
	 * Null for indices outside the grid, and for a cell not created yet unless create is set.
	 */
	@SuppressWarnings("unchecked")
	public C getCell(int xIndex, int yIndex, boolean create) {
		// Indices outside the array answer null before any array access, so callers may pass
		// unclipped indices.
		if (xIndex < 0 || yIndex < 0 || xIndex >= xCount || yIndex >= yCount) {
			return null;
		}
		C cell = (C) cells[xIndex][yIndex];
		// Only an empty place is filled; a null from createCell leaves the place empty, so
		// createCell runs again on the next request.
		if (cell == null && create) {
			cell = (C) createCell(xIndex, yIndex);
			cells[xIndex][yIndex] = cell;
		}
		return cell;
	}

	/**
	 * Cells whose square lies within radius of the point (touching counts).
	 */
	public Iterator<C> getCellsInSpaceRadius(Point p, double radius) {
		// Squared distances are compared, so no square root is taken per cell.
		double r2 = radius * radius;
		// Only cells in the square around the circle are candidates; the filter then drops those
		// in the square's corners that lie farther than radius.
		return cellsInRectangle(p.x - radius, p.y - radius, p.x + radius, p.y + radius).filter(cell -> {
			Envelope e = cell.getEnvelope();
			// Distance from p to the cell along x: zero when p.x lies within the cell's span,
			// otherwise the gap to the nearer side; for a cell spanning 10..20 and p.x = 5 it is
			// 5.
			double dx = Math.max(0, Math.max(e.getMinX() - p.x, p.x - e.getMaxX()));
			double dy = Math.max(0, Math.max(e.getMinY() - p.y, p.y - e.getMaxY()));
			return dx * dx + dy * dy <= r2;
		}).iterator();
	}

	/**
	 * Cells within radius cells of the cell at the indices (a disc of cells), skipping places outside
	 * the grid.
	 */
	public Iterator<C> getCellsInDiscreteRadius(int xIndex, int yIndex, int radius) {
		// Pattern offsets are added to the given indices inside GridPatternIterator, which goes
		// through getCell and so creates the cells it visits.
		return new GridPatternIterator<C>(this, GridPatterns.getCirclePattern(radius), xIndex, yIndex);
	}

	/**
	 * Cells overlapping the rectangle, clipped to the grid, column by column.
	 */
	public Iterator<C> getCellsInSpaceRectangle(double minX, double minY, double maxX, double maxY) {
		return cellsInRectangle(minX, minY, maxX, maxY).iterator();
	}

	private Stream<C> cellsInRectangle(double minX, double minY, double maxX, double maxY) {
		// Indices are clamped to the array; a rectangle wholly outside the grid gives x1 > x2 or
		// y1 > y2, and rangeClosed then yields nothing.
		int x1 = Math.max(0, getXIndex(minX));
		int y1 = Math.max(0, getYIndex(minY));
		int x2 = Math.min(xCount - 1, getXIndex(maxX));
		int y2 = Math.min(yCount - 1, getYIndex(maxY));
		// Columns outer, rows inner, so cells come column by column; they are made on the way by
		// getCell with create set, and empty places are dropped.
		return IntStream.rangeClosed(x1, x2)
				.mapToObj(x -> IntStream.rangeClosed(y1, y2).mapToObj(y -> getCell(x, y)))
				.flatMap(column -> column)
				.filter(Objects::nonNull);
	}
}
