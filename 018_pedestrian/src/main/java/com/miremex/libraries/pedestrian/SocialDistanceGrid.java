/*
 * Divides an area's bounding box into square cells, keeps only cells whose centre lies in the area
 * and tracks which are covered by pedestrians plus their social distance. Placing an agent marks
 * every cell within its radius plus the social distance and removes newly occupied ones from a
 * shuffled free list; removing it clears those cells, using the position stored at placement, and
 * appends freed cells back.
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

class SocialDistanceGrid extends AbstractSpaceGrid<SocialDistanceGridCell> {
    private transient AreaLocation location;

    /**
     * Shuffled at build time, so getFreeCellPoint hands out cells in random order; freed cells go
     * to the end.
     */
    private LinkedList<SocialDistanceGridCell> freeCells = new LinkedList<>();

	// So we can deregister...
	private Map<Agent, AgentRadius> agentPositions = new HashMap<>();

    SocialDistanceGrid(double cellSize, AreaLocation location) {
        super(location.getBounds().getMinX(), location.getBounds().getMaxX(), location.getBounds().getMinY(), location.getBounds().getMaxY(), cellSize);

        this.location = location;

        for (int x = 0; x <= getXCount(); x++) {
            for (int y = 0; y <= getYCount(); y++) {
                SocialDistanceGridCell cell = getCell(x, y);
                if (cell != null) {
                    freeCells.add(cell);
                }
            }
        }

        Collections.shuffle(freeCells);
    }

    // a cell exists only where its centre lies inside the area
    protected SocialDistanceGridCell createCellIfInside(int x, int y) {
		double size = getCellSize();

		// Cell centre: with minX 0 and size 0.5, column 2 is centred at 1.25.
		double px = getEnvelope().getMinX() + (x+0.5) * size;
		double py = getEnvelope().getMinY() + (y+0.5) * size;

		return location.contains(new com.miremex.engine.Point(px, py)) ? new SocialDistanceGridCell(this, x, y) : null;
	}

	void addAgent(Point point, Agent agent) {
		PedExtension ext = (PedExtension) agent.ext(PedExtension.class);
		// Agents without a group use radius 0.25.
		double agentRadius = ext.getGroup() == null
			? 0.25
			: ext.getGroup().getRadius();
		double socialRadius = location.getLevel().toSpaceLength(agentRadius);
		AgentRadius r = new AgentRadius(point, socialRadius);

		agentPositions.put(agent, r);

		forEachCellInRadius(agent, r, (cell, it) -> {
			// Checked before adding, so a cell leaves the free list only when its first agent
			// arrives.
			if (!cell.isOccupied()) {
				freeCells.remove(cell);
			}
			cell.agents.add(agent);
		});
	}

	/**
	 * The agent must have been added; its stored entry supplies the same cells as at placement.
	 */
	void removeAgent(Agent agent) {
		AgentRadius r = agentPositions.get(agent);

		agentPositions.remove(agent);

		forEachCellInRadius(agent, r, (cell, it) -> {
			cell.agents.remove(agent);
			// Re-listed only when its last agent leaves.
			if (!cell.isOccupied()) {
				freeCells.addLast(cell);
			}
		});
	}

    void forEachCellInRadius(Agent agent, AgentRadius r, BiConsumer<SocialDistanceGridCell, Iterator<SocialDistanceGridCell>> action) {
		double grid = location.getLevel().getSettings().getSocialDistance(AgentConstants.METER);
		double socialRadius = location.getLevel().toSpaceLength(grid);
		// Example: social distance 1.5 and agent radius 0.25 cover cells within 1.75.
		double radius = socialRadius + r.radius;

		Iterator<SocialDistanceGridCell> it = getCellsInSpaceRadius(r.position, radius);
        while (it.hasNext()) {
          	SocialDistanceGridCell cell = it.next();

            action.accept(cell, it);
        }
    }

    boolean isCellOccupied(SocialDistanceGridCell cell) {
    	return cell.isOccupied();
	}

	Point getFreeCellPoint() {
        if (!freeCells.isEmpty()) {
            Coordinate c = freeCells.getFirst().getEnvelope().centre();
            return new Point(c.x, c.y);
        } else {
            return null;
        }
    }

	Level getLevel() {
    	// The base level of the location's level system, not necessarily the location's own level.
    	return this.location.getLevel().getLevelSystem().getBaseLevel();
	}

	@Override
    protected AbstractDiscreteGridCell createCell(int xIndex, int yIndex) {
        return createCellIfInside(xIndex, yIndex);
    }

	/**
	 * Position and converted radius recorded at placement.
	 */
	private class AgentRadius {
		double radius;
		Point position;

		AgentRadius(Point point, double r) {
			position = point;
			radius = r;
		}
	}
}
