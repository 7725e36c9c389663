/*
 * Pins down edge rules of the density system on DensityTestModel: agents outside the grid,
 * repeated adds and removals of strangers, patterns spreading one agent and clipped at the grid
 * edge, per-agent patterns, unsupported map types, mirroring into map storage, listener rounding,
 * foreign network elements and the zero threshold of Density.
 */
package com.miremex.libraries.modules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapGridDataStorage;
import com.miremex.engine.markup.density_map.DensityMapType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DensityRulesTest {
	private static final double EPS = 1e-9;
	private static final DensityMapType TYPE = DensityTestModel.TYPE;
	private static final DensityMapBasisType SPACE = DensityMapBasisType.SPACE;

	@Test
	void agentOutsideTheGridAddsDensityOnlyWhileInside() {
		DensityTestModel m = new DensityTestModel();
		// (500,500) lies outside the grid, so the last cell, column 9 row 4, is expected to stay
		// empty.
		Agent a = m.agentAt(500, 500);
		m.system.addAgent(a, TYPE, SPACE);
		assertEquals(0.0, m.grid().getDensity(95, 45), EPS);

		a.setXY(15, 15);
		m.system.update();
		assertEquals(1.0, m.grid().getDensity(15, 15), EPS);

		// x = -5 falls in column -1, outside the grid, so the density is expected to leave the
		// cell it was in rather than land in column 0.
		a.setXY(-5, 15);
		m.system.update();
		assertEquals(0.0, m.grid().getDensity(15, 15), EPS);
	}

	@Test
	void removingAnAgentNeverAddedChangesNothing() {
		DensityTestModel m = new DensityTestModel();
		Agent a = m.agentAt(5, 5);
		Agent stranger = m.agentAt(5, 5);
		m.system.addAgent(a, TYPE, SPACE);
		// Adding the same agent twice is expected to count it once, and removing an agent never
		// added changes nothing, so 1.0 remains.
		m.system.addAgent(a, TYPE, SPACE);
		m.system.removeAgent(stranger, m.level, TYPE, SPACE);
		assertEquals(1.0, m.grid().getDensity(5, 5), EPS);
	}

	@Test
	void patternSpreadsOneAgentOverItsCellsAndIsClippedAtTheGridEdge() {
		DensityTestModel m = new DensityTestModel();
		// A 1 by 1 rectangle pattern is expected to give a quarter to each of columns 0..1 and
		// rows 0..1 for an agent at (5,5), leaving column 2 empty.
		m.pattern = GridPatterns.getRectanglePattern(1, 1);
		m.system.addAgent(m.agentAt(5, 5), TYPE, SPACE);
		IDensityGrid grid = m.grid();
		assertEquals(0.25, grid.getDensity(5, 5), EPS);
		assertEquals(0.25, grid.getDensity(15, 15), EPS);
		assertEquals(0.0, grid.getDensity(25, 5), EPS);

		// At the far corner, cell (9,4), the other pattern cells lie outside; the kept cell is
		// still expected to get only a quarter, not the whole agent.
		m.system.addAgent(m.agentAt(95, 45), TYPE, SPACE);
		assertEquals(0.25, grid.getDensity(95, 45), EPS);
		assertEquals(0.25, grid.getItem(9, 4).getDensity(), EPS);
	}

	@Test
	void eachAgentMovesItsDensityWithItsOwnPattern() {
		DensityTestModel m = new DensityTestModel();
		Agent a = m.agentAt(5, 5);
		Agent b = m.agentAt(55, 25);
		// Only b has its own pattern; a carries a full 1.0 to (35,15), while b's quarters cover
		// columns 5..6 and rows 2..3, leaving (45,25) in column 4 empty.
		m.agentPatterns.put(b, GridPatterns.getRectanglePattern(1, 1));
		m.system.addAgent(a, TYPE, SPACE);
		m.system.addAgent(b, TYPE, SPACE);
		a.setXY(35, 15);
		m.system.update();
		IDensityGrid grid = m.grid();
		assertEquals(0.0, grid.getDensity(5, 5), EPS);
		assertEquals(1.0, grid.getDensity(35, 15), EPS);
		assertEquals(0.0, grid.getDensity(45, 25), EPS);
		assertEquals(0.25, grid.getDensity(65, 35), EPS);
	}

	@Test
	void mapTypeTheFactoryDoesNotServeGetsNoProcessor() {
		DensityTestModel m = new DensityTestModel();
		// TRANSPORTER maps get no processor, so the add is expected to leave nothing behind.
		m.system.addAgent(m.agentAt(5, 5), DensityMapType.TRANSPORTER, SPACE);
		assertFalse(m.system.hasProcessor(m.level, DensityMapType.TRANSPORTER, SPACE));
		assertNull(m.system.getDensityMapProcessor(m.level, DensityMapType.TRANSPORTER, SPACE));
	}

	@Test
	void controllerMirrorsCellDensitiesIntoTheMapStorage() {
		DensityTestModel m = new DensityTestModel();
		Agent a = m.agentAt(5, 5);
		// The level-taking overload with the flag set is expected to copy each cell's density into
		// the level's map storage, indexed by column and row.
		m.system.addAgent(a, m.level, TYPE, SPACE, true);
		m.system.addAgent(m.agentAt(15, 5), m.level, TYPE, SPACE, true);
		DensityMapGridDataStorage storage = (DensityMapGridDataStorage) m.spaceMap.getDataStorage(m.level);
		assertEquals(1.0, storage.getDensity(0, 0), EPS);
		assertEquals(1.0, storage.getDensity(1, 0), EPS);

		m.system.removeAgent(a, m.level, TYPE, SPACE);
		assertEquals(0.0, storage.getDensity(0, 0), EPS);
	}

	@Test
	void changeListenersGetTheRoundedDensityAndPlainListenersNothing() {
		DensityTestModel m = new DensityTestModel();
		// A 2 by 0 pattern spreads one agent over three cells, a third each.
		m.pattern = GridPatterns.getRectanglePattern(2, 0);
		List<Double> received = new ArrayList<>();
		// A listener without a change callback receives nothing; the change listener is called
		// once per cell with the density rounded to two places, 0.33, while the grid keeps 1/3.
		m.system.addDensityMapProcessorListener(m.level, TYPE, SPACE, new IDensityListener() {
		});
		m.system.addDensityMapProcessorListener(m.level, TYPE, SPACE,
				(IDensityChangeListener) (item, density) -> received.add(density));
		m.system.addAgent(m.agentAt(5, 5), TYPE, SPACE);
		assertEquals(List.of(0.33, 0.33, 0.33), received);
		assertEquals(1.0 / 3, m.grid().getDensity(5, 5), EPS);
	}

	@Test
	void agentOnAnElementOfAnotherNetworkIsNotCounted() {
		DensityTestModel m = new DensityTestModel();
		// The element belongs to a fresh network outside the model's processor, so it is not
		// counted and no element is registered.
		DensityTestModel.Element foreign = new DensityTestModel.Element(new DensityTestModel.Network(), 1.0);
		Agent a = m.agentAt(0, 0);
		m.agentElements.put(a, foreign);
		m.system.addAgent(a, TYPE, DensityMapBasisType.NETWORK);
		assertEquals(0.0, m.networkProcessor().getDensity(foreign), EPS);
		assertTrue(m.networkProcessor().getNetworkElementsSet().isEmpty());
	}

	@Test
	void densitiesAtOrBelowTheZeroThresholdAreStoredAsZero() {
		Density d = new Density();
		// 0.001 itself is stored as zero, tiny negatives too, while 0.0011 just above it is kept.
		d.set(0.001);
		assertEquals(0.0, d.get());
		d.set(-1e-17);
		assertEquals(0.0, d.get());
		d.set(0.0011);
		assertEquals(0.0011, d.get());
	}
}
