/*
 * Stores one grid cell's contents: constraints, obstacles and their edges, restricted areas, and
 * the transporter entries currently inside it. Restricted areas whose geometry intersects the cell
 * polygon are collected when the cell is built. LevelGrid calls addConstraint for each segment
 * crossing the cell; this adds obstacles, and for area-node owners files the constraint under that
 * area's AreaEntry. Entries are added and removed as agents move, and every change is mirrored in
 * the deprecated agents list.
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
     * Holds edges from obstacle owners plus edges that AreaEntry builds for area constraints that
     * also carry obstacles.
     */
    private final List<ObstacleEdge> edges = new ArrayList<>();

    private final List<RestrictedAreaData> restrictedAreas = new ArrayList<>();
    /**
     * Parallel to restrictedAreas, holding at most one entry per area as found by identity.
     */
    private final List<AreaEntry> areaEntries = new ArrayList<>();

    @Deprecated
    @MireMexCustomSerialization
    private final transient List<Agent> agents = new LinkedList<>();


    @MireMexCustomSerialization
    private final transient List<LevelGrid.TransporterEntry> entries = new LinkedList<>();


    LevelGridCell(LevelGrid grid, int lowerLeftX, int lowerLeftY) {
        super(grid, lowerLeftX, lowerLeftY);

        getEnvelope();
        // The cell reads the level system through its grid, so the grid must have its level system
        // set before cells are built.
        for (RestrictedAreaData areaData : getGrid().getLevelSystem().getRestrictedAreas()) {
            if (areaData.getGeometry().intersects(getPolygon())) {
                restrictedAreas.add(areaData);
                areaEntries.add(new AreaEntry(areaData));
            }
        }
    }

    List<Constraint> constraints() {
        return constraints;
    }

    List<Obstacle> obstacles() {
        return obstacles;
    }

    List<ObstacleEdge> obstacleEdges() {
        return edges;
    }

    /**
     * A constraint carrying both an Obstacle and an AreaNode takes both paths, so its segment
     * yields two edges. The lists accept duplicates; LevelGrid's queries de-duplicate through
     * sets.
     */
    void addConstraint(Constraint constraint) {
        constraints.add(constraint);

        for (Object o : constraint.getUserObjects()) {
            if (o instanceof Obstacle) {
                obstacles.add((Obstacle)o);
                edges.add(new ObstacleEdge((Obstacle) o));
            }
            if (o instanceof AreaNode) {
                // find or create the entry of this area
                RestrictedAreaData data = getGrid().getLevelSystem().getRestrictedAreaData((AreaNode) o);
                AreaEntry entry = findAreaEntry(data);
                if (entry == null) {
                    entry = new AreaEntry(data);
                    restrictedAreas.add(entry.area);
                    areaEntries.add(entry);
                }

                entry.addConstraint(constraint);
            }
        }
    }

    /**
     * Linear scan comparing areas by reference.
     */
    private AreaEntry findAreaEntry(RestrictedAreaData area) {
        if (areaEntries.isEmpty()) {
            return null;
        }

        for (AreaEntry e : areaEntries) {
            if (e.area == area) {
                return e;
            }
        }

        return null;
    }

    /**
     * Read-only view of the live list, so later additions show through.
     */
    List<RestrictedAreaData> restrictedAreas() {
        return Collections.unmodifiableList(restrictedAreas);
    }

    @Deprecated
    List<Agent> agents() {
        return agents;
    }

    @Deprecated
    synchronized void addAgent(Agent agent) {
        agents.add(agent);
    }

    @Deprecated
    synchronized void removeAgent(Agent agent) {
        agents.remove(agent);
    }

    /**
     * Adds to entries and to the deprecated agents list together, so that readers of either list
     * agree.
     */
    synchronized void addEntry(LevelGrid.TransporterEntry agent) {
        entries.add(agent);

        // for backward compatibility
        agents.add(agent.agent());
    }

    synchronized void removeEntry(LevelGrid.TransporterEntry agent) {
        entries.remove(agent);

        // for backward compatibility
        agents.remove(agent.agent());
    }

    List<LevelGrid.TransporterEntry> entries() {
        return entries;
    }


    /**
     * Inner class: besides its own lists it writes to the enclosing cell's edges.
     */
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
         * Builds a fresh Obstacle spanning the constraint's endpoints whenever the constraint
         * carries any obstacle user object, and adds its edge to the cell.
         */
        void addConstraint(Constraint constraint) {
            constraints.add(constraint);

            if (!constraint.findUserObjects(Obstacle.class).isEmpty()) {
                Obstacle obstacle = new Obstacle(constraint.getA(), constraint.getB());
                obstacles.add(obstacle);
                edges.add(new ObstacleEdge(obstacle));
            }
        }
    }
}
