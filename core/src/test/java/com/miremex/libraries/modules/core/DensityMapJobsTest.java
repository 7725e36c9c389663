/*
 * Exercises DensityMapSystem end to end on DensityTestModel: agents are added on a space or
 * network basis, moved through setXY or a new element, recounted with update and removed, while
 * the tests read densities back from the grid, the network processor or a level's map storage.
 */
package com.miremex.libraries.modules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapGridDataStorage;

import org.junit.jupiter.api.Test;

/**
 * The density map jobs through DensityMapSystem: agents per square meter in each grid cell and on
 * each network element, as agents are added, move and are removed.
 */
class DensityMapJobsTest {
	private static final double EPS = 1e-9;

	@Test
	void densityPerGridCellFollowsAgents() {
		DensityTestModel m = new DensityTestModel();
		// (5,5) and (7,3) both fall in column 0, row 0 of the 10-unit grid, so 2.0 is expected
		// there.
		Agent a = m.agentAt(5, 5);
		Agent b = m.agentAt(7, 3);
		m.system.addAgent(a, DensityTestModel.TYPE, DensityMapBasisType.SPACE);
		m.system.addAgent(b, DensityTestModel.TYPE, DensityMapBasisType.SPACE);
		IDensityGrid grid = m.grid();
		assertEquals(2.0, grid.getDensity(5, 5), EPS);

		// (25,15) lies in column 2, row 1, the same cell as (21,19), which is read instead.
		b.setXY(25, 15);
		m.system.update();
		assertEquals(1.0, grid.getDensity(5, 5), EPS);
		assertEquals(1.0, grid.getDensity(21, 19), EPS);

		// Removing both agents is expected to bring every cell back to zero.
		m.system.removeAgent(a, m.level, DensityTestModel.TYPE, DensityMapBasisType.SPACE);
		m.system.removeAgent(b, m.level, DensityTestModel.TYPE, DensityMapBasisType.SPACE);
		assertEquals(0.0, grid.getDensity(5, 5), EPS);
		assertEquals(0.0, grid.getDensity(25, 15), EPS);
	}

	@Test
	void densityPerNetworkElementFollowsAgents() {
		DensityTestModel m = new DensityTestModel();
		// The test expects density as agents divided by this number: two agents on e1 give 2 / 4.0
		// = 0.5.
		DensityTestModel.Element e1 = new DensityTestModel.Element(m.network, 4.0);
		DensityTestModel.Element e2 = new DensityTestModel.Element(m.network, 2.0);
		Agent a = m.agentAt(0, 0);
		Agent b = m.agentAt(0, 0);
		m.agentElements.put(a, e1);
		m.agentElements.put(b, e1);
		m.system.addAgent(a, DensityTestModel.TYPE, DensityMapBasisType.NETWORK);
		m.system.addAgent(b, DensityTestModel.TYPE, DensityMapBasisType.NETWORK);
		IDensityMapNetworkProcessor processor = m.networkProcessor();
		assertEquals(0.5, processor.getDensity(e1), EPS);

		// A network agent moves by changing the element the model reports for it, then update
		// recounts: e1 keeps 1 / 4.0 = 0.25 and e2 gets 1 / 2.0 = 0.5.
		m.agentElements.put(b, e2);
		m.system.update();
		assertEquals(0.25, processor.getDensity(e1), EPS);
		assertEquals(0.5, processor.getDensity(e2), EPS);

		// Only a is removed, so e1 empties and e2 keeps b.
		m.system.removeAgent(a, m.level, DensityTestModel.TYPE, DensityMapBasisType.NETWORK);
		assertEquals(0.0, processor.getDensity(e1), EPS);
		assertEquals(0.5, processor.getDensity(e2), EPS);
	}

	@Test
	void eachLevelsControllerMirrorsIntoItsOwnLevelsMap() {
		DensityTestModel m = new DensityTestModel();
		Level level2 = new Level(m.root, "level2", null, 0.0, true, true);
		DensityMap map2 = new DensityMap(DensityTestModel.TYPE, DensityMapBasisType.SPACE);
		level2.addAll(map2);
		level2.initialize();
		m.system.addAgent(m.agentAt(5, 5), m.level, DensityTestModel.TYPE, DensityMapBasisType.SPACE, true);
		Agent b = m.agentAt(15, 5);
		b.setLevel(level2);
		m.system.addAgent(b, level2, DensityTestModel.TYPE, DensityMapBasisType.SPACE, true);
		DensityMapGridDataStorage storage2 = (DensityMapGridDataStorage) map2.getDataStorage(level2);
		assertEquals(1.0, storage2.getDensity(1, 0), EPS);
	}
}
