/*
 * Holds shared grid pattern constants and cannot be instantiated; read index by index,
 * NEIGHBORHOOD's two arrays give the nine offsets, centre included.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.libraries.modules.core.GridPattern;

/**
 * Grid patterns by kind.
 */
final class GridPatternType {
	/** A cell and its eight neighbours. */
	static final GridPattern NEIGHBORHOOD = new GridPattern(new int[] {-1, 0, 1, -1, 0, 1, -1, 0, 1},
			new int[] {-1, -1, -1, 0, 0, 0, 1, 1, 1});

	private GridPatternType() {
	}
}
