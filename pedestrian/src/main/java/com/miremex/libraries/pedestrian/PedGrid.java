/*
 * Tracks how crowded each area of a level is. Each agent in the set adds 1/normalizer to every
 * cell of a circle pattern with a radius of two cells, centred on the cell the agent stands in.
 * The agent's PedExtension remembers that centre cell. This lets the contribution be taken back
 * when the agent moves to another cell or is removed. Callers add agents, call updateAll after
 * positions change, and remove agents when done. Each change to a cell's density is passed through
 * PedCell to the registered listeners.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.libraries.modules.core.AbstractDiscreteGridCell;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;
import com.miremex.libraries.modules.core.GridPattern;
import com.miremex.libraries.modules.core.GridPatternIterator;
import com.miremex.libraries.modules.core.GridPatterns;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

class PedGrid extends AbstractSpaceGrid<PedCell> {
    private static final int RADIUS_CELLS = 2;
    private static final GridPattern CIRCLE_PATTERN = GridPatterns.getCirclePattern(RADIUS_CELLS);
    private final LevelNavigator model;
    private final double cellSize;
    private final double cellArea;
    /**
     * Each agent adds 1/normalizer to every cell in its pattern, so its total over the pattern is
     * 1/cellArea. For example, cell size 0.5 and a pattern of N cells gives a normalizer of
     * 0.25·N.
     */
    private final double normalizer;
    /**
     * The set keeps each agent only once. updateAll visits agents in insertion order.
     */
    private Set<Agent> agents = new LinkedHashSet<>();
    private final List<DensityListener> listeners = new LinkedList<>();

    PedGrid(LevelNavigator model, Envelope envelope, double cellSize) {
        super(envelope, cellSize);
        this.model = model;
        // The base grid gets the cell size in the space's own units, while the area and normalizer
        // use meters, so densities are per square meter.
        this.cellSize = toMeters(cellSize, AgentConstants.METER);
        this.cellArea = this.cellSize * this.cellSize;
        this.normalizer = CIRCLE_PATTERN.size() * cellArea;
    }

    /**
     * Points outside the grid yield 0.0 instead of failing.
     */
    double getDensity(double x, double y) {
        PedCell cell = getCell(x, y);
        return (cell == null)? 0.0: cell.getDensity();
    }

    /**
     * Adding an agent that is already present only re-runs updateAgent, which does nothing if its
     * cell is unchanged.
     */
    void addAgent(Agent agent) {
        agents.add(agent);
        updateAgent(agent);
    }

    /**
     * Agents that were never added are ignored. An agent standing off the grid has no density
     * cell, so nothing is subtracted for it.
     */
    void removeAgent(Agent agent) {
        if (agents.remove(agent)) {
            PedExtension pedExt = PedExtension.findExtension(agent);
            PedCell prev = pedExt.getDensityCell();
            if (prev != null) {
                addDensity(prev.getXIndex(), prev.getYIndex(), -1 / normalizer);
                pedExt.setDensityCell(null);
            }
        }
    }

    void updateAll() {
        for (Agent agent : agents) {
            updateAgent(agent);
        }
    }

    /**
     * Works as subtract-then-add: the old pattern loses 1/normalizer and the new one gains it. An
     * agent whose position falls outside the grid gets a null cell and contributes nothing until
     * it returns.
     */
    private void updateAgent(Agent agent) {
        PedExtension pedExt = PedExtension.findExtension(agent);
        PedCell prev = pedExt.getDensityCell();

        PedCell curr = getCell(agent.getX(), agent.getY());
        if (prev == curr) {
            return; // nothing to do
        }

        if (prev != null) {
            // remove previous neighborhood
            addDensity(prev.getXIndex(), prev.getYIndex(), -1 / normalizer);
            pedExt.setDensityCell(null);
        }
        pedExt.setDensityCell(curr);
        if (curr != null) {
            // add current neighborhood
            addDensity(curr.getXIndex(), curr.getYIndex(), 1 / normalizer);
        }
    }

    /**
     * Each cell rounds its own sum, so the stored density is rounded again after every addition.
     */
    private void addDensity(int x, int y, double delta) {
        for (GridPatternIterator it = new GridPatternIterator(this, CIRCLE_PATTERN, x, y); it.hasNext();) {
            PedCell cell = (PedCell) it.next();
            cell.setDensity(cell.getDensity() + delta);
        }
    }

    protected PedCell newCell(int xIndex, int yIndex) {
        return new PedCell(this, xIndex, yIndex);
    }

    void addListener(DensityListener listener) {
        listeners.add(listener);
    }

    void removeListener(DensityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called by PedCell.setDensity only when the rounded value actually changed.
     */
    void notifyListeners(PedCell cell, double density) {
        for (DensityListener listener : listeners) {
            listener.onDensityChanged(cell, density);
        }
    }
    
    private double toMeters(double value, LengthUnits units) {
        return model.getLevel().getSpace().toLengthUnits(value, units);
    }

    /**
     * The base grid builds its cells through this method, so every cell is a PedCell tied to this
     * grid.
     */
    @Override
    protected AbstractDiscreteGridCell createCell(int xIndex, int yIndex) {
        return newCell(xIndex, yIndex);
    }
}
