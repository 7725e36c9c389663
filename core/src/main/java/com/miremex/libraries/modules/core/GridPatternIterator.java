/*
 * Looks one cell ahead: the constructor and every call to next fetch the following cell in
 * advance, so hasNext only checks whether one is waiting. Cells come from the grid's getCell,
 * which creates them as needed.
 */
package com.miremex.libraries.modules.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Visits the grid cells of a pattern placed on a central cell, in pattern order, skipping offsets
 * that fall outside the grid.
 */
public class GridPatternIterator<C extends AbstractSpaceGridCell<?>> implements Iterator<C> {

	private final AbstractSpaceGrid<C> grid;
	private final GridPattern pattern;
	private final int centerX;
	private final int centerY;
	private int index;
	/**
	 * The cell next will return; null once the pattern is used up.
	 */
	private C next;

	public GridPatternIterator(AbstractSpaceGrid<C> grid, GridPattern pattern, int centerX, int centerY) {
		this.grid = grid;
		this.pattern = pattern;
		this.centerX = centerX;
		this.centerY = centerY;
		this.next = advance();
	}

	private C advance() {
		while (index < pattern.size()) {
			C cell = grid.getCell(centerX + pattern.getDx(index), centerY + pattern.getDy(index));
			index++;
			// null stands both for a place outside the grid and for a place where createCell gave
			// null; both are skipped, which lets null mark the end.
			if (cell != null) {
				return cell;
			}
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public C next() {
		if (next == null) {
			throw new NoSuchElementException();
		}
		C result = next;
		// The following cell is fetched before returning, keeping hasNext exact.
		next = advance();
		return result;
	}
}
