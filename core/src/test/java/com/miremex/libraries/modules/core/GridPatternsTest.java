package com.miremex.libraries.modules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GridPatternsTest {

	@Test
	void bresenhamCircleRowsGiveTheExpectedCellCounts() {
		assertEquals(1, GridPatterns.createBresenhamCirclePattern(0).size());
		assertEquals(21, GridPatterns.createBresenhamCirclePattern(2).size());
	}

	@Test
	void bresenhamRadiusOneIsTheCentredFiveCellCircle() {
		GridPattern p = GridPatterns.getBresenhamCirclePattern(1);
		Set<String> cells = new HashSet<>();
		for (int i = 0; i < p.size(); i++) {
			cells.add(p.getDx(i) + "," + p.getDy(i));
		}
		assertEquals(5, p.size());
		assertEquals(Set.of("0,-1", "-1,0", "0,0", "1,0", "0,1"), cells);
	}

	@Test
	void rectanglePatternBoundsAreInclusive() {
		GridPattern p = GridPatterns.createRectanglePattern(2, 1);
		assertEquals(6, p.size());
		assertEquals(2, p.getDx(5));
		assertEquals(1, p.getDy(5));
	}

	@Test
	void midpointCirclePatternIsAFilledDiskWithoutRepeats() {
		assertEquals(1, GridPatterns.createCirclePattern(0).size());
		// radius 2: columns x = 0 (5 cells), x = +-1 (5 each), x = +-2 (3 each)
		assertEquals(21, GridPatterns.createCirclePattern(2).size());
	}
}
