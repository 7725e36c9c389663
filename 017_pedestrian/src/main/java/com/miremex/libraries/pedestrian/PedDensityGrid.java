/*
 * Density grid for a pedestrian level that reports errors through PedErrors with the agent
 * involved. Every agent's neighbourhood uses the same circle pattern, built with argument 2.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDensityGrid;
import com.miremex.libraries.modules.core.GridPattern;
import com.miremex.libraries.modules.core.GridPatterns;

import org.locationtech.jts.geom.Envelope;

class PedDensityGrid extends AbstractDensityGrid {

    public PedDensityGrid(Envelope envelope, Level level, double cellAreaInLevelUnits,
                          AreaUnits units) {
        super(envelope, level, cellAreaInLevelUnits, units);
    }

    @Override
    public void handleError(Throwable throwable, Agent agent) {
        PedErrors.report(throwable, agent);
    }

    @Override
    protected GridPattern getNeighbourIteratorPattern(Agent agent) {
        return GridPatterns.getCirclePattern(2);
    }

    @Override
    protected double getNeighbourCellArea(Agent agent) {
        // Neighbourhood area is the pattern size times one cell's area in local units; for
        // example, 13 cells of 0.25 give 3.25.
        return getNeighbourRadiusPatternSize(agent) * getCellAreaInLocalUnits();
    }
}
