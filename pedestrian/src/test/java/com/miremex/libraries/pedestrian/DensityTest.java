/*
 * Puts two pedestrians 0.14 m apart in a 10 m hall with a pedestrian density map, runs one step
 * and checks the grid cell they share. That cell must hold two rounded shares, a cell 1.5 m away
 * must be empty, and the map's storage must show the same value. Removing one pedestrian must take
 * one share away.
 */
package com.miremex.libraries.pedestrian;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.libraries.modules.core.GridPatterns;

import org.junit.jupiter.api.Test;

/** The level's pedestrian density: each pedestrian spread over the cells round it, mirrored into the density map. */
class DensityTest {

	@Test
	void eachPedestrianAddsOneOverItsPatternAreaToTheCellsRoundItAndTheMapShowsTheSame() {
		PedTestModel model = new PedTestModel();
		DensityMap map = new DensityMap(DensityMapType.PEDESTRIAN, DensityMapBasisType.SPACE);
		model.hall(10, 10, map);
		model.build();
		model.stand(5.1, 5.1);
		model.stand(5.2, 5.2);
		model.runTo(0.1);
		PedGrid grid = model.settings.getPedLevel(model.level).getLevelSystem().getProximityField();
		// cells of 0.5 m; a pedestrian is spread over the disc of cells 2 cells round its own
		double perPed = 1 / (GridPatterns.getCirclePattern(2).size() * 0.25);
		// Grid coordinates are in pixels: 51 is 5.1 m, the first pedestrian's cell, which the
		// second pedestrian shares.
		PedCell cell = grid.getCell(51.0, 51.0);
		// kept to three decimals as it is changed
		double one = Math.round(perPed * 1000) / 1000.0;
		// The stored density is rounded after each addition, so the expected value rounds the
		// first share, then rounds again after adding the second.
		double two = Math.round((one + perPed) * 1000) / 1000.0;
		assertEquals(two, cell.getDensity(), 1e-9);
		// three cells (1.5 m) away it is empty
		assertEquals(0, grid.getCell(51.0 + 15, 51.0).getDensity(), 1e-9);
		DensityMapGridDataStorage storage = (DensityMapGridDataStorage) map.getDataStorage();
		assertEquals(cell.getDensity(), storage.getDensity(cell.getXIndex(), cell.getYIndex()), 1e-9);
		// a pedestrian leaving takes its share away
		model.settings.removePed(model.settings.getAgentTracker().iterator().next());
		// Removal is rounded to three decimals too, so the expectation rounds after subtracting
		// one share.
		assertEquals(Math.round((two - perPed) * 1000) / 1000.0, storage.getDensity(cell.getXIndex(), cell.getYIndex()), 1e-9);
	}
}
