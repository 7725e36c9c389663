/*
 * Builds a small density-map fixture: an engine with a root agent and one level that carries a
 * space map and a network map of one type, plus a DensityMapSystem whose factory supplies the
 * grid, the network processor and their controllers as inner classes. The inner classes read the
 * fixture's fields (network, agentElements, pattern, agentPatterns), so a test steers the
 * processors by editing those fields after construction. Tests get the processors through grid()
 * and networkProcessor() and place agents with agentAt.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;
import com.miremex.engine.markup.density_map.DensityMapType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

/**
 * A root agent with one level holding pedestrian density maps (space and network), and the model
 * author's side of the density map system: a factory of a grid and a network processor.
 * Space scale is 10 pixels per meter, so a 10-pixel cell is 1 square meter.
 */
class DensityTestModel {
	static final DensityMapType TYPE = DensityMapType.PEDESTRIAN;

	final Engine engine = new Engine();
	final Agent root = new Agent(engine, null, null);
	final Level level = new Level(root, "level", null, 0.0, true, true);
	final DensityMap spaceMap = new DensityMap(TYPE, DensityMapBasisType.SPACE);
	final DensityMap networkMap = new DensityMap(TYPE, DensityMapBasisType.NETWORK);
	final Network network = new Network();
	/** Where each agent stands on the network, as the model's movement would report it. */
	final Map<Agent, DensityMapCompatibleNetworkElement> agentElements = new HashMap<>();
	/**
	 * Default spread pattern for agents that have no entry in agentPatterns. It is not final, so a
	 * test can swap it for every such agent at once. A rectangle with bounds 0 and 0 covers only
	 * the agent's own cell, since rectangle bounds are inclusive from zero.
	 */
	GridPattern pattern = GridPatterns.getRectanglePattern(0, 0);
	/** Agents that spread their density with a pattern of their own instead of {@link #pattern}. */
	final Map<Agent, GridPattern> agentPatterns = new HashMap<>();
	/**
	 * Field initializers run in declaration order, so the system is built after both maps exist
	 * but before the constructor adds them to the level.
	 */
	final DensityMapSystem system = new DensityMapSystem(new Factory(), AreaUnits.SQ_METER);

	DensityTestModel() {
		// The maps must be on the level before it is initialized and before the engine starts the
		// root.
		level.addAll(spaceMap, networkMap);
		level.initialize();
		engine.start(root);
	}

	/**
	 * Creates a child of the root, creates and starts it, and only then places it on the level at
	 * (x, y).
	 */
	Agent agentAt(double x, double y) {
		Agent a = new Agent(engine, root, null);
		a.create();
		a.start();
		a.setLevel(level);
		a.setXY(x, y);
		return a;
	}

	IDensityGrid grid() {
		// The cast fits because Factory makes a Grid for the SPACE basis.
		return (IDensityGrid) system.tryGetDensityMapProcessor(level, TYPE, DensityMapBasisType.SPACE);
	}

	IDensityMapNetworkProcessor networkProcessor() {
		return (IDensityMapNetworkProcessor) system.tryGetDensityMapProcessor(level, TYPE, DensityMapBasisType.NETWORK);
	}

	static class Network implements DensityMapCompatibleNetwork {
	}

	static class Element implements DensityMapCompatibleNetworkElement {
		final DensityMapCompatibleNetwork network;
		final double areaSqMeters;

		Element(DensityMapCompatibleNetwork network, double areaSqMeters) {
			this.network = network;
			this.areaSqMeters = areaSqMeters;
		}

		@Override
		public DensityMapCompatibleNetwork getDensityMapCompatibleNetwork() {
			return network;
		}

		@Override
		public double getDensityMapArea(AreaUnits units) {
			// The area is stored in square meters and converted on each request, so an element of
			// 2.0 asked in SQ_METER returns 2.0.
			return AreaUnits.SQ_METER.convertTo(areaSqMeters, units);
		}
	}

	/** 10 by 5 cells of 10 pixels from the origin. */
	class Grid extends AbstractDensityGrid {
		private static final long serialVersionUID = 1L;

		Grid(Level level, AreaUnits units) {
			super(new Envelope(0, 95, 0, 45), level, 10, units);
		}

		@Override
		protected GridPattern getNeighbourIteratorPattern(Agent agent) {
			// A per-agent pattern wins. Otherwise the shared field is read at call time, so later
			// changes to pattern take effect at once.
			return agentPatterns.getOrDefault(agent, pattern);
		}

		@Override
		protected double getNeighbourCellArea(Agent agent) {
			// The neighbourhood area is the pattern size times one cell's area in local units, so
			// a pattern size of 4 gives four cell areas.
			return getNeighbourRadiusPatternSize(agent) * getCellAreaInLocalUnits();
		}

		@Override
		public void handleError(Throwable t, Agent owner) {
			// Wraps and rethrows, so an error reported to the grid reaches the caller as an
			// unchecked exception instead of being swallowed.
			throw new RuntimeException(t);
		}
	}

	class NetworkProcessor extends AbstractNetworkDensityProcessor {
		private static final long serialVersionUID = 1L;

		NetworkProcessor(Level level, AreaUnits units) {
			// Registers only the fixture's single network; isCompatibleNetwork checks membership
			// in this set.
			super(level, Set.of(network), units);
		}

		@Override
		public boolean isCompatibleNetwork(DensityMapCompatibleNetwork n) {
			return getNetworks().contains(n);
		}

		@Override
		public boolean isCompatibleElement(DensityMapCompatibleNetworkElement e) {
			// Any element is accepted, even one whose network is not the fixture's.
			return true;
		}

		@Override
		public DensityMapCompatibleNetwork getAgentNetwork(Agent agent) {
			// An agent is on the network only if a test registered an element for it in
			// agentElements; any other agent gets null.
			return agentElements.containsKey(agent) ? network : null;
		}

		@Override
		public DensityMapCompatibleNetworkElement getAgentNetworkElement(Agent agent) {
			return agentElements.get(agent);
		}

		@Override
		public void handleError(Throwable t, Agent owner) {
			throw new RuntimeException(t);
		}
	}

	class GridController extends AbstractDensityMapGridController {
		private static final long serialVersionUID = 1L;

		GridController(IDensityGrid grid, DensityMap map, Level level) {
			super(grid, map, level);
		}

		@Override
		public void handleError(Throwable t, Agent owner) {
			throw new RuntimeException(t);
		}
	}

	class NetworkController extends AbstractDensityMapNetworkController {
		private static final long serialVersionUID = 1L;

		NetworkController(IDensityMapNetworkProcessor processor, DensityMap map, Level level) {
			super(processor, map, level);
		}

		@Override
		public void handleError(Throwable t, Agent owner) {
			throw new RuntimeException(t);
		}
	}

	class Factory implements IDensityMapFactory {
		@Override
		public IDensityMapProcessor createProcessor(Level l, DensityMapType type, DensityMapBasisType basis, AreaUnits units) {
			// Any basis other than SPACE gets a network processor.
			return basis == DensityMapBasisType.SPACE ? new Grid(l, units) : new NetworkProcessor(l, units);
		}

		@Override
		public IDensityMapController createController(Level l, IDensityMapProcessor processor, DensityMap map) {
			// The controller follows the processor's kind; a processor that is neither a grid nor
			// a network processor would fail the cast with ClassCastException.
			return processor instanceof IDensityGrid
					? new GridController((IDensityGrid) processor, map, l)
					: new NetworkController((IDensityMapNetworkProcessor) processor, map, l);
		}

		@Override
		public boolean isAccessed(DensityMapType type, DensityMapBasisType basis) {
			// Only the fixture's type is served, for either basis.
			return type == TYPE;
		}
	}
}
