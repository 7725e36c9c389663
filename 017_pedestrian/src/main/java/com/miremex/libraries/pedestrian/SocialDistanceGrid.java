/*
 * Tracks where social distance agents stand on a grid laid over a location's bounds, creating
 * cells only where their centre lies inside the location. A shuffled list holds the free cells.
 * addAgent marks each cell within the agent's radius plus the social distance as occupied and
 * removes free ones from the list, while removeAgent undoes this. findFreePoint offers the centre
 * of the first listed free cell.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDiscreteGridCell;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BiConsumer;

import org.locationtech.jts.geom.Coordinate;

/**
 * Grid that holds positions of agents involved into a social distance model
 */
class SocialDistanceGrid extends AbstractSpaceGrid<PedCell> {
    private transient PedLocation location;
    private LinkedList<PedCell> freeCells = new LinkedList<>();

    SocialDistanceGrid(double gridStep, PedLocation location) {
        super(location.getBounds().getMinX(), location.getBounds().getMaxX(),
                location.getBounds().getMinY(), location.getBounds().getMaxY(), gridStep);
        this.location = location;
        // Loops run to the counts inclusive and skip null cells, such as those whose centre lies
        // outside the location.
        for (int x = 0; x <= getXCount(); x++) {
            for (int y = 0; y <= getYCount(); y++) {
                PedCell cell = getCell(x, y);
                if (cell != null) {
                    freeCells.add(cell);
                }
            }
        }
        // Shuffling makes findFreePoint hand out free cells in random order rather than grid
        // order.
        Collections.shuffle(freeCells);
    }

    protected PedCell createPedCell(int x, int y) {
        double step = getCellSize();
        // Computes the cell centre: with minimum x 10, step 0.5 and x = 2 it is 10 + 2.5 × 0.5 =
        // 11.25.
        double minX = getEnvelope().getMinX() + (x + 0.5) * step;
        double minY = getEnvelope().getMinY() + (y + 0.5) * step;
        return location.contains(new Point(minX, minY)) ? new PedCell(this, x, y) : null;
    }

    private Map<Agent, PointRadius> agentPositions = new HashMap<>();

    private class PointRadius {
        double radius;
        Point center;
        PointRadius(Point center, double radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    void addAgent(Point p, Agent agent) {
        PedExtension ext = (PedExtension)agent.ext(PedExtension.class);
        double r0 = ext.getGroup() == null ? 0.25 : ext.getGroup().getRadius();
        double r = location.getLevel().toLevelUnits(r0);
        PointRadius pr = new PointRadius(p, r) ;
        agentPositions.put(agent, pr);
        forEachCellInRadius(agent, pr, (cell, iterator) -> {
            // A cell leaves the free list only when it still reports free before this agent is
            // added to it. occupants records every agent regardless.
            if (cell.isFree()) {
                freeCells.remove(cell);
            }
            cell.occupants.add(agent);
        });
    }

    void removeAgent(Agent a) {
        PointRadius pr = agentPositions.get(a);
        // The stored centre and radius let removal visit the cells addAgent visited, given the
        // same social distance setting. Cells that become free go to the end of the list, so they
        // are offered last.
        agentPositions.remove(a);
        forEachCellInRadius(a, pr, (cell, iterator) -> {
            cell.occupants.remove(a);
            if (cell.isFree()) {
                freeCells.addLast(cell);
            }
        });
    }

    void forEachCellInRadius(Agent agent, PointRadius pr, BiConsumer<PedCell, Iterator<PedCell>> action) {
        double r0 = location.getLevel().getSettings().getSocialDistance(AgentConstants.METER);
        // Search radius is the social distance, read in meters and converted to level units, plus
        // the agent radius. For example, 1.5 plus 0.25 gives 1.75.
        double r2 = location.getLevel().toLevelUnits(r0);

        for (Iterator<PedCell> it = getCellsInSpaceRadius(pr.center, r2 + pr.radius);
                it.hasNext(); ) {
            PedCell cell = (PedCell) it.next();
            action.accept(cell, it);
        }
    }

    boolean isCellFree(PedCell c) {
        return c.isFree();
    }

    Point findFreePoint() {
        // Returns null when no cell is free. The cell is not taken, so repeated calls with no
        // addAgent in between give the same point.
        if (!freeCells.isEmpty()) {
            Coordinate c = freeCells.getFirst().getEnvelope().centre();
            return new Point(c.x, c.y);
        }
        return null;
    }

    Level getLevel() {
        return location.getLevel().getLevelSystem().getLevel();
    }

    @Override
    protected AbstractDiscreteGridCell createCell(int x, int y) {
        return createPedCell(x, y);
    }
}
