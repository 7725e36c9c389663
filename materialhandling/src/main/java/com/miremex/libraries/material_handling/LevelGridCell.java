/*
 * Stores one square of LevelGrid together with everything that overlaps it: constraints, obstacles
 * and their edges, restricted areas, and the agents currently inside. The constructor collects
 * each restricted area of the level system whose geometry intersects the cell's polygon.
 * LevelGrid.addConstraint later feeds in constraints, which spread into obstacles, edges and
 * per-area entries. LevelGrid's agent refresh calls addAgent and removeAgent as agents cross
 * cells.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Obstacle;
import com.miremex.libraries.modules.core.AbstractSpaceGridCell;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LevelGridCell extends AbstractSpaceGridCell<LevelGrid> {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient List<Constraint> constraints = new ArrayList<>();
    @MireMexCustomSerialization
    private final transient List<Obstacle> obstacles = new ArrayList<>();
    /**
     * Filled both from Obstacle user objects in addConstraint and from AreaEntry.addConstraint.
     */
    private final List<ObstacleEdge> edges = new ArrayList<>();
    private final List<RestrictedAreaData> restrictedAreas = new ArrayList<>();
    /**
     * Holds exactly one entry per area in restrictedAreas, in the same order.
     */
    private final List<AreaEntry> areaEntries = new ArrayList<>();
    @MireMexCustomSerialization
    private final transient List<Agent> agents = new LinkedList<>();

    LevelGridCell(LevelGrid grid, int xIndex, int yIndex) {
        super(grid, xIndex, yIndex);
        getEnvelope(); // just build geometry
        for (RestrictedAreaData area : getGrid().getLevelSystem().getAllRestrictedAreaData())
            if (area.getGeometry().intersects(getPolygon())) {
                restrictedAreas.add(area);
                areaEntries.add(new AreaEntry(area));
            }
    }

    List<Constraint> getConstraints() {
        return constraints;
    }

    List<Obstacle> getObstacles() {
        return obstacles;
    }

    List<ObstacleEdge> getEdges() {
        return edges;
    }

    /**
     * A user object that is an Obstacle adds that obstacle and one edge for it. An AreaNode
     * resolves to its RestrictedAreaData, and the constraint is attached to that area's entry,
     * which is created and listed if the constructor did not already find the area.
     */
    void addConstraint(Constraint constraint) {
        constraints.add(constraint);
        for (Object userObject : constraint.getUserObjects()) {
            if (userObject instanceof Obstacle) {
                Obstacle o = (Obstacle) userObject;
                obstacles.add(o);
                edges.add(new ObstacleEdge(o));
            }
            if (userObject instanceof AreaNode) {
                RestrictedAreaData area = getGrid().getLevelSystem().getRestrictedAreaData((AreaNode) userObject);
                AreaEntry entry = findAreaEntry(area);
                if (entry == null) {
                    entry = new AreaEntry(area);
                    restrictedAreas.add(entry.area);
                    areaEntries.add(entry);
                }
                entry.addConstraint(constraint);
            }
        }
    }

    /**
     * Matches areas by identity with a linear scan.
     */
    private AreaEntry findAreaEntry(RestrictedAreaData area) {
        if (areaEntries.isEmpty())
            return null;
        for (AreaEntry entry : areaEntries)
            if (entry.area == area)
                return entry;
        return null;
    }

    /**
     * Read-only view, so callers cannot change the cell's area list.
     */
    List<RestrictedAreaData> getRestrictedAreas() {
        return Collections.unmodifiableList(restrictedAreas);
    }

    /**
     * Returns the live list, not a copy; later addAgent and removeAgent calls show through it.
     */
    List<Agent> getAgents() {
        return agents;
    }

    synchronized void addAgent(Agent agent) {
        agents.add(agent);
    }

    synchronized void removeAgent(Agent agent) {
        agents.remove(agent);
    }

    private class AreaEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient RestrictedAreaData area;
        @MireMexCustomSerialization
        private final transient List<Constraint> constraints = new ArrayList<>();
        @MireMexCustomSerialization
        private final transient List<Obstacle> obstacles = new ArrayList<>();

        AreaEntry(RestrictedAreaData area) {
            this.area = area;
        }

        /**
         * When the constraint carries any Obstacle user object, a new obstacle is built from the
         * constraint's two endpoints. Its edge goes into the enclosing cell's edges list, where
         * intersectsObstacle and findEdges see it.
         */
        void addConstraint(Constraint constraint) {
            constraints.add(constraint);
            if (!constraint.findUserObjects(Obstacle.class).isEmpty()) {
                Obstacle o = new Obstacle(constraint.getA(), constraint.getB());
                obstacles.add(o);
                edges.add(new ObstacleEdge(o));
            }
        }
    }
}
