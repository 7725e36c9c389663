/*
 * Holds the fixed column and row of a grid cell, set once in the constructor and read back through
 * the two getters; cells of space grids extend it.
 */
package com.miremex.libraries.modules.core;

import java.io.Serializable;

/**
 * A grid cell known by its column and row; what space grids create.
 */
public abstract class AbstractDiscreteGridCell implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int xIndex;
	private final int yIndex;

	public AbstractDiscreteGridCell(int xIndex, int yIndex) {
		this.xIndex = xIndex;
		this.yIndex = yIndex;
	}

	public int getXIndex() {
		return xIndex;
	}

	public int getYIndex() {
		return yIndex;
	}
}
