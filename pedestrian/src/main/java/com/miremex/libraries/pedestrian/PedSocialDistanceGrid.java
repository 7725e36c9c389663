/*
 * Lays square cells over an area's bounding box, keeps only cells whose centre lies in the
 * polygon, and tracks which cells are within social distance plus body radius of some agent.
 * freeCells holds every unoccupied cell and is shuffled at construction, so findFreePoint, which
 * returns the centre of the first entry, gives a random free spot. Cells freed later go to the end
 * of the list. addAgent stores each agent's position and radius so removeAgent can later release
 * the same cells.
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

class PedSocialDistanceGrid extends AbstractSpaceGrid<PedGridCell> {

  PedSocialDistanceGrid(double cellSize, PolygonArea area) {
    super(area.getBounds().getMinX(), area.getBounds().getMinY(), area.getBounds().getMaxX(), area.getBounds().getMaxY(), cellSize);
    this.area = area;

    for (int i = 0; i <= getXCount(); i++) {
      for (int j = 0; j <= getYCount(); j++) {
        PedGridCell cell = getCell(i, j);
        if (cell != null) {
          freeCells.add(cell);
        }
      }
    }

    Collections.shuffle(freeCells);
  }

  protected PedGridCell createCellInArea(int i, int j) {
    double xCenter = getEnvelope().getMinX() + (i + 0.5) * getCellSize();
    double yCenter = getEnvelope().getMinY() + (j + 0.5) * getCellSize();
    // keep only cells whose center lies in the area
    if (area.contains(new com.miremex.engine.Point(xCenter, yCenter))) {
      return new PedGridCell(this, i, j);
    } else {
      return null;
    }
  }

  void addAgent(com.miremex.engine.Point position, Agent agent) {
    PedExtension ext = agent.ext(PedExtension.class);
    // Uses 0.25 for agents without a group and the group's radius otherwise, converted to pixels
    // by the area's level.
    double radius = ext.getGroup() == null ? 0.25 : ext.getGroup().getRadius();

    radius = area.getLevel().toPixels(radius);
    AgentPosition agentPosition = new AgentPosition(position, radius);

    agentPositions.put(agent, agentPosition);
    forEachCellInRadius(agent, agentPosition, (cell, iterator) -> {
      // A cell leaves freeCells only when it gets its first agent, so it is never removed twice.
      if (!cell.hasAgents()) {
        freeCells.remove(cell);
      }
      cell.agents.add(agent);
    });
  }

  void removeAgent(Agent agent) {
    AgentPosition agentPosition = agentPositions.get(agent);
    agentPositions.remove(agent);

    // The agent must have been added before, because the stored position defines which cells to
    // release.
    forEachCellInRadius(agent, agentPosition, (cell, iterator) -> {
      cell.agents.remove(agent);
      // A cell goes back to the end of freeCells only when its last agent leaves, so cells freed
      // recently are offered after older free cells.
      if (!cell.hasAgents()) {
        freeCells.addLast(cell);
      }
    });
  }

  void forEachCellInRadius(Agent agent, AgentPosition agentPosition, BiConsumer<PedGridCell, Iterator<PedGridCell>> f) {
    double socialDistance = area.getLevel().getSettings().getSocialDistance(AgentConstants.METER);
    // The search radius is the social distance converted to pixels plus the agent's radius in
    // pixels; both addAgent and removeAgent use this, so they visit the same cells.
    double socialRadius = area.getLevel().toPixels(socialDistance);

    Iterator iterator = getCellsInSpaceRadius(agentPosition.point, socialRadius + agentPosition.radius);
    while (iterator.hasNext()) {
      f.accept((PedGridCell) iterator.next(), iterator);
    }
  }

  boolean isCellOccupied(PedGridCell cell) {
    return cell.hasAgents();
  }

  Point findFreePoint() {
    // Returns null when every cell is occupied; PedAreaNodeState.findFreePoint then falls back to
    // a random point.
    if (!freeCells.isEmpty()) {
      Coordinate centre = freeCells.getFirst().getEnvelope().centre();
      return new com.miremex.engine.Point(centre.x, centre.y);
    } else {
      return null;
    }
  }

  Level getCellLevel() {
    return area.getLevel().getLevelSystem().getLevel();
  }

  protected AbstractDiscreteGridCell createCell(int i, int j) {
    return createCellInArea(i, j);
  }

  private LinkedList<PedGridCell> freeCells = new LinkedList<>();

  /**
   * Transient, so default serialization does not write the area.
   */
  private transient PolygonArea area;

  private class AgentPosition {
    AgentPosition(com.miremex.engine.Point point, double radius) {
      this.point = point;
      this.radius = radius;
    }

    double radius;
    com.miremex.engine.Point point;
  }

  private Map<Agent, AgentPosition> agentPositions = new HashMap<Agent, AgentPosition>();

}
