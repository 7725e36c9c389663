/*
 * Keeps a uniform cell grid over the level system's envelope and indexes two kinds of things in
 * it. Agents are indexed by the cell, and for free-space movers also the navigation-mesh corridor,
 * under their current position. Constraints, obstacles, obstacle edges and restricted areas are
 * indexed by every cell they touch. Agents enter through register, must be passed to refresh after
 * each move to be re-bucketed, and leave through unregister. Queries collect the cells covered by
 * a point and radius or a rectangle and merge their per-cell lists; radii given with units are
 * first converted to grid length by the level system.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.ConstraintBuilder;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCorridor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

import org.locationtech.jts.geom.Envelope;

/**
 * Spatial grid over a level that keeps, per cell, the registered agents,
 * constraints, obstacles and restricted areas
 */
class LevelGrid extends AbstractSpaceGrid<LevelGridCell> {

    private static final long serialVersionUID = 1L;

    /**
     * Owner of the grid; supplies the envelope, the level, the navigation-mesh grid, the
     * restricted-area data and the unit conversion used below.
     */
    private final LevelSystem levelSystem;

    /**
     * Having a key here is what makes an agent registered; refresh and corridorOf look agents up
     * only through this map.
     */
    @MireMexCustomSerialization
    private transient Map<Agent, AgentEntry> agentEntries = new HashMap<>();
    /**
     * Filled lazily by getCorridorInfo, which is the only code that reads or writes this map.
     */
    @MireMexCustomSerialization
    private transient Map<NavMeshCorridor, LevelCorridorInfo> corridorInfos = new HashMap<>();
    /**
     * Holds the same entries as the values of agentEntries, in registration order; register and
     * unregister update both together.
     */
    @MireMexCustomSerialization
    private transient List<AgentEntry> entries = new ArrayList<>();

    /**
     * Create level grid with a given cell size
     *
     * @param levelSystem the level system to which grid belongs
     * @param cellSize    the size of the grid cell
     */
    LevelGrid(LevelSystem levelSystem, double cellSize) {
        super(levelSystem.getEnvelope(), cellSize);
        this.levelSystem = levelSystem;
    }

    Level getLevel() {
        return levelSystem.getLevel();
    }

    @Override
    protected LevelGridCell createCell(int xIndex, int yIndex) {
        return new LevelGridCell(this, xIndex, yIndex);
    }

    /**
     * Throws for an agent that was never registered. It returns null for a registered agent that
     * has not been placed in a corridor, for example one not moved in free space or one outside
     * every corridor.
     */
    NavMeshCorridor corridorOf(Agent agent) {
        AgentEntry entry = agentEntries.get(agent);
        if (entry == null)
            throw new TransporterFleet.FleetException("Agent not registered in LevelGrid of the level %s", getLevel().getName());
        return entry.corridor;
    }

    /**
     * Registering twice is a no-op. The entry is stored before refresh because refresh ignores
     * agents it cannot find in agentEntries.
     */
    void register(Agent agent) {
        if (agentEntries.containsKey(agent))
            return;
        AgentEntry entry = new AgentEntry(agent);
        entries.add(entry);
        agentEntries.put(agent, entry);
        refresh(agent);
    }

    /**
     * Unknown agents are ignored. Otherwise the agent is removed from its cell and corridor info
     * so that later queries no longer return it.
     */
    void unregister(Agent agent) {
        AgentEntry entry = agentEntries.remove(agent);
        if (entry == null)
            return;
        entries.remove(entry);
        if (entry.cell != null)
            entry.cell.removeAgent(agent);
        if (entry.corridor != null)
            getCorridorInfo(entry.corridor).removeAgent(agent);
    }

    void refresh(Agent agent) {
        AgentEntry entry = agentEntries.get(agent);
        if (entry == null)
            return;
        updateEntry(entry);
    }

    /**
     * The cell is updated for every agent, but the corridor only when the movement controller's
     * listener is a FreeSpaceMovementController. Any other agent keeps whatever corridor was
     * recorded earlier. A failure is first passed to AgentUtils.rethrowFleetException; if that
     * returns, the failure is wrapped in a FleetException naming the agent.
     */
    private void updateEntry(AgentEntry entry) {
        try {
            updateCell(entry);
            TransporterMovementController movementController = MovingEntityDelegate.getDelegate(entry.agent).getMotion();
            if (movementController == null || !(movementController.getListener() instanceof FreeSpaceMovementController))
                return;
            updateCorridor(entry);
        } catch (Throwable e) {
            AgentUtils.rethrowFleetException(e);
            throw new TransporterFleet.FleetException(e, entry.agent);
        }
    }

    /**
     * Moves the agent only when its x/y position maps to a different cell index pair, so small
     * moves inside one cell cost two index computations and nothing else.
     */
    private void updateCell(AgentEntry entry) {
        int xIndex = getXIndex(entry.agent.getX());
        int yIndex = getYIndex(entry.agent.getY());
        if (entry.cell != null) {
            if (xIndex == entry.cell.getXIndex() && yIndex == entry.cell.getYIndex())
                return;
            entry.cell.removeAgent(entry.agent);
            // Cleared before the lookup so that a position off the grid leaves the agent in no
            // cell rather than in its old one; such an agent is invisible to every query.
            entry.cell = null;
        }
        entry.cell = getCell(xIndex, yIndex);
        if (entry.cell != null) {
            entry.cell.addAgent(entry.agent);
        }
    }

    /**
     * Corridors are compared by identity. On a change the agent moves from the old corridor's info
     * to the new one, and a null result leaves it in none.
     */
    private void updateCorridor(AgentEntry entry) {
        NavMeshCorridor corridor = levelSystem.getNavMeshGrid().findCorridor(entry.agent.getX(), entry.agent.getY());
        if (entry.corridor == corridor)
            return;
        if (entry.corridor != null)
            getCorridorInfo(entry.corridor).removeAgent(entry.agent);
        entry.corridor = corridor;
        if (entry.corridor != null)
            getCorridorInfo(entry.corridor).addAgent(entry.agent);
    }

    /**
     * Synchronized so that concurrent callers get a single LevelCorridorInfo per corridor from the
     * HashMap.
     */
    synchronized LevelCorridorInfo getCorridorInfo(NavMeshCorridor corridor) {
        return corridorInfos.computeIfAbsent(corridor, c -> new LevelCorridorInfo(c));
    }

    Iterator<Agent> findAgents(Point coordinates, double radius, LengthUnits units) {
        double gridRadius = toGridUnits(radius, units);
        return findAgentsNear(coordinates, gridRadius);
    }

    /**
     * The radius is in grid length. Agents are selected per cell and never distance-checked, so
     * agents in a covered cell but farther than the radius are returned too; the iterator is lazy
     * and walks the cells' live lists.
     */
    Iterator<Agent> findAgentsNear(Point coordinates, double radius) {
        return new AgentIterator(getCellsInSpaceRadius(coordinates, radius));
    }

    void addAreaNodes(Collection<AreaNode> areas) {
        areas.forEach(a -> addAreaNode(a));
    }

    /**
     * Only polygonal and rectangular area nodes produce constraints; any other AreaNode is
     * ignored.
     */
    void addAreaNode(AreaNode<?> area) {
        if (area instanceof PolygonalNode)
            addConstraints(new ConstraintBuilder().addAreaNode(area).build());
        if (area instanceof RectangularNode)
            addConstraints(new ConstraintBuilder().addAreaNode(area).build());
    }

    void addConstraints(Collection<? extends Constraint> constraints) {
        constraints.forEach(c -> addConstraint(c));
    }

    /**
     * Scans a candidate box padded by half a cell, then keeps only cells whose rectangle the
     * segment actually crosses. Example: cell size 10 gives a pad of 5, so a constraint from
     * (30,40) to (12,18) scans x 7..35 and y 13..45.
     */
    void addConstraint(Constraint constraint) {
        double cellRadius = getCellSize() * 0.5;
        double x1 = Math.min(constraint.getA().x, constraint.getB().x);
        double y1 = Math.min(constraint.getA().y, constraint.getB().y);
        double x2 = Math.max(constraint.getA().x, constraint.getB().x);
        double y2 = Math.max(constraint.getA().y, constraint.getB().y);
        for (Iterator<LevelGridCell> it = getCellsInSpaceRectangle(x1 - cellRadius, y1 - cellRadius, x2 + cellRadius, y2 + cellRadius); it.hasNext(); ) {
            LevelGridCell cell = it.next();
            Envelope boundary = cell.getEnvelope();
            // The cell's rectangle is passed as its minimum corner plus width and height, not as
            // two corners.
            if (Utilities.isLineIntersectingRectangle(constraint.getA().x, constraint.getA().y, constraint.getB().x, constraint.getB().y, boundary.getMinX(), boundary.getMinY(), boundary.getMaxX() - boundary.getMinX(), boundary.getMaxY() - boundary.getMinY()))
                cell.addConstraint(constraint);
        }
    }

    /**
     * Tests the segment against the edges of the cells covering its bounding box and returns true
     * on the first crossing.
     */
    boolean intersectsObstacle(Point a, Point b) {
        Iterator<LevelGridCell> it = getCellsInSpaceRectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
        // An edge listed in several cells is tested only once, using ObstacleEdge equality.
        Set<ObstacleEdge> checkedEdges = new HashSet<>();
        while (it.hasNext()) {
            Collection<ObstacleEdge> edges = it.next().getEdges();
            for (ObstacleEdge edge : edges) {
                if (checkedEdges.contains(edge))
                    continue;
                if (Utilities.isLineIntersectingLine(a.x, a.y, b.x, b.y, edge.getStartPoint().x, edge.getStartPoint().y, edge.getEndPoint().x, edge.getEndPoint().y))
                    return true;
                checkedEdges.add(edge);
            }
        }
        return false;
    }

    /**
     * The radius is taken directly in grid length. The method reports any covered cell that holds
     * an obstacle, whatever that obstacle's distance from the agent.
     */
    boolean hasObstacleNear(Agent agent, double radius) {
        Point p = agent.getXYZ();
        for (Iterator<LevelGridCell> it = getCellsInSpaceRadius(p, radius); it.hasNext(); ) {
            LevelGridCell virtualLevelGridCell = it.next();
            if (!virtualLevelGridCell.getObstacles().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * A null condition accepts any agent, so the result is then just whether a covered cell holds
     * an agent.
     */
    boolean anyAgentMatches(Point p, double radius, Predicate<Agent> condition) {
        for (Iterator<LevelGridCell> it = getCellsInSpaceRadius(p, radius); it.hasNext(); ) {
            LevelGridCell supportGridCell = it.next();
            for (Agent agent : supportGridCell.getAgents()) {
                if (condition != null && !condition.test(agent))
                    continue;
                return true;
            }
        }
        return false;
    }

    Iterator<Constraint> findConstraints(Point p, double radius, LengthUnits units) {
        double gridRadius = toGridUnits(radius, units);
        return findConstraintsNear(p, gridRadius);
    }

    /**
     * The linked set drops constraints repeated across cells while keeping first-seen order;
     * findObstaclesNear and findEdges merge the same way.
     */
    Iterator<Constraint> findConstraintsNear(Point p, double radius) {
        Set<Constraint> constraints = new LinkedHashSet<>();
        for (Iterator<LevelGridCell> it = getCellsInSpaceRadius(p, radius); it.hasNext(); ) {
            LevelGridCell virtualLevelGridCell = it.next();
            constraints.addAll(virtualLevelGridCell.getConstraints());
        }
        return constraints.iterator();
    }

    Iterator<Obstacle> findObstacles(Point p, double radius, LengthUnits units) {
        double gridRadius = toGridUnits(radius, units);
        return findObstaclesNear(p, gridRadius);
    }

    Iterator<Obstacle> findObstaclesNear(Point p, double radius) {
        Set<Obstacle> obstacles = new LinkedHashSet<>();
        for (Iterator<LevelGridCell> it = getCellsInSpaceRadius(p, radius); it.hasNext(); ) {
            LevelGridCell virtualLevelGridCell = it.next();
            obstacles.addAll(virtualLevelGridCell.getObstacles());
        }
        return obstacles.iterator();
    }

    /**
     * Unlike the iterator queries this fills the whole collection before returning.
     */
    Collection<ObstacleEdge> findEdges(Point p, double radius) {
        Collection<ObstacleEdge> result = new LinkedHashSet<>();
        getCellsInSpaceRadius(p, radius).forEachRemaining(c -> result.addAll(c.getEdges()));
        return result;
    }

    Iterator<ObstacleEdge> findEdgeIterator(Point p, double radius, LengthUnits units) {
        double gridRadius = toGridUnits(radius, units);
        return findEdgesIterator(p, gridRadius);
    }

    Iterator<ObstacleEdge> findEdgesIterator(Point p, double radius) {
        return findEdges(p, radius).iterator();
    }

    /**
     * A cell lists every area that touches it, so each area is filtered by whether it applies to
     * the agent and whether it contains the exact point. A point off the grid yields an empty
     * iterator.
     */
    Iterator<RestrictedAreaData> restrictedAreasAt(Point p, Agent agent) {
        LevelGridCell cell = getCell(p.x, p.y);
        if (cell == null)
            return Collections.emptyIterator();
        return cell.getRestrictedAreas().stream()
                .filter(a -> a.getAreaNode().isApplied(agent) && a.getAreaNode().contains(p.x, p.y))
                .iterator();
    }

    /**
     * Unlike restrictedAreasAt, this applies no containment or per-agent filter: it returns every
     * area attached to a covered cell, once each.
     */
    Iterator<RestrictedAreaData> restrictedAreasIn(Point corner1, Point corner2) {
        double x1 = Math.min(corner1.x, corner2.x);
        double y1 = Math.min(corner1.y, corner2.y);
        double x2 = Math.max(corner1.x, corner2.x);
        double y2 = Math.max(corner1.y, corner2.y);
        Set<RestrictedAreaData> set = new LinkedHashSet<>();
        for (Iterator<LevelGridCell> it = getCellsInSpaceRectangle(x1, y1, x2, y2); it.hasNext(); ) {
            LevelGridCell c = it.next();
            set.addAll(c.getRestrictedAreas());
        }
        return set.iterator();
    }

    private double toGridUnits(double radius, LengthUnits units) {
        return levelSystem.toPixels(radius, units);
    }

    LevelSystem getLevelSystem() {
        return levelSystem;
    }

    /**
     * Flattens the agents of a cell sequence lazily, skipping cells with no agents. hasNext
     * recurses at most once, because advanceCell already loops to the next non-empty cell or runs
     * out.
     */
    private class AgentIterator implements Iterator {
        private final Iterator<LevelGridCell> cellIterator;
        private Iterator<Agent> agentIterator;

        AgentIterator(Iterator<LevelGridCell> cellIterator) {
            this.cellIterator = cellIterator;
            // Primes the first non-empty cell so that hasNext can start from agentIterator.
            advanceCell();
        }

        @Override
        public boolean hasNext() {
            if (agentIterator != null && agentIterator.hasNext())
                return true;
            if (!cellIterator.hasNext())
                return false;
            advanceCell();
            return hasNext();
        }

        public Agent nextAgent() {
            if (!hasNext())
                throw new NoSuchElementException();
            return agentIterator.next();
        }

        private void advanceCell() {
            // Reset first so that, when no non-empty cell remains, hasNext sees null instead of an
            // exhausted iterator.
            agentIterator = null;
            while (cellIterator.hasNext()) {
                LevelGridCell nextCell = cellIterator.next();
                if (nextCell.getAgents().isEmpty())
                    continue;
                agentIterator = nextCell.getAgents().iterator();
                return;
            }
        }

        @Override
        public Object next() {
            return nextAgent();
        }
    }

    /**
     * The transporters near {@code p} (radius in grid length, per cell as {@link #findAgentsNear}),
     * as entries that tell their extension and movement.
     */
    Iterator<GridEntry> getEntriesNear(Point p, double radius) {
        // Agents without a TransporterExtension are filtered out before mapping, so each
        // GridEntry's getExtension is reached only for agents where tryExt found one.
        Iterator<Agent> transporters = new CollectionHelper.FilteredIterator<>(findAgentsNear(p, radius),
                agent -> TransporterExtension.tryExt(agent) != null);
        return new CollectionHelper.MappedIterator<>(transporters, GridEntry::new);
    }

    /** A transporter found in the grid. */
    static class GridEntry {
        private final Agent agent;

        GridEntry(Agent agent) {
            this.agent = agent;
        }

        Agent getAgent() {
            return agent;
        }

        TransporterExtension getExtension() {
            return TransporterExtension.ext(agent);
        }

        /** How the transporter moves now (null if nothing moves it). */
        ITransporterMovementData getMovementData() {
            MovingEntityDelegate delegate = MovingEntityDelegate.findDelegate(agent);
            // findDelegate may return null; in that case, and when the motion is not transporter
            // movement data, the result is null.
            return delegate != null && delegate.getMotion() instanceof ITransporterMovementData
                    ? (ITransporterMovementData) delegate.getMotion() : null;
        }

        /** Whether it moves in free space (its ORCA agent can be taken as is). */
        boolean hasMovementData() {
            return getMovementData() instanceof FreeSpaceMovementData;
        }

        /** Its speed, in meters per second. */
        double getSpeed() {
            ITransporterMovementData movement = getMovementData();
            // Falls back to the agent's own speed when nothing provides transporter movement data.
            return movement != null ? movement.getSpeed(SpeedUnits.MPS) : agent.getSpeed(SpeedUnits.MPS);
        }

        int getIndex() {
            // Casts the long agent id to int, so ids beyond int range lose their high bits.
            return (int) agent.getId();
        }
    }

    /**
     * Per-agent bookkeeping: the cell and corridor the agent was last placed in, both null until
     * placed.
     */
    private class AgentEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        final transient Agent agent;
        @MireMexCustomSerialization
        transient LevelGridCell cell;
        @MireMexCustomSerialization
        transient NavMeshCorridor corridor;

        AgentEntry(Agent agent) {
            this.agent = agent;
        }
    }
}
