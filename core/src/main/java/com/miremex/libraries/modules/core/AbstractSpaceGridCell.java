/*
 * Adds the owning grid to a cell's indices and derives the cell's square from the grid's minimum
 * corner and cell size on first use, then its JTS polygon from that square.
 */
package com.miremex.libraries.modules.core;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

/**
 * A cell of a space grid, at column xIndex and row yIndex.
 */
public abstract class AbstractSpaceGridCell<G extends AbstractSpaceGrid<?>> extends AbstractDiscreteGridCell {
	private static final long serialVersionUID = 1L;

	private final G grid;
	private Envelope envelope;
	/**
	 * Transient, so after deserialization it is null and getPolygon builds it again from the
	 * envelope, which is kept.
	 */
	private transient Polygon polygon;

	public AbstractSpaceGridCell(G grid, int xIndex, int yIndex) {
		super(xIndex, yIndex);
		this.grid = grid;
	}

	public G getGrid() {
		return grid;
	}

	/**
	 * The square the cell covers, built on first request.
	 */
	public Envelope getEnvelope() {
		// The square is index times cell size from the grid's corner: with grid minX 0, cellSize
		// 10 and xIndex 2 it spans x 20..30.
		if (envelope == null) {
			double size = grid.getCellSize();
			double minX = grid.getEnvelope().getMinX() + getXIndex() * size;
			double minY = grid.getEnvelope().getMinY() + getYIndex() * size;
			envelope = new Envelope(minX, minX + size, minY, minY + size);
		}
		return envelope;
	}

	public Polygon getPolygon() {
		if (polygon == null) {
			polygon = (Polygon) JTSUtils.FACTORY.toGeometry(getEnvelope());
		}
		return polygon;
	}
}
