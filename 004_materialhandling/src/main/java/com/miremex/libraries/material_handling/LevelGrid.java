/*
 * Indexes transporters and static level geometry in a grid of cells, so that neighbourhood queries
 * only visit the cells near a point, segment or rectangle. addAgent wraps each agent in a
 * TransporterEntry and files it into the cell under its x/y position. updateAgent re-files the
 * entry after movement and, for a tugger, does the same for its trailers. removeAgent drops the
 * entry from both maps and from its cell. Constraint segments are spread into every cell they
 * cross, and each cell derives obstacles, edges and restricted areas from them. Queries either
 * collect de-duplicated results into insertion-ordered sets or stream entries lazily through
 * EntryIterator, which reports a tugger just before its trailers.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.libraries.modules.core.AbstractDiscreteGridCell;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;
import com.miremex.libraries.modules.core.FilteredIterator;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.ConstraintBuilder;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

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
 * Spatial grid over a level that indexes transporters, constraints, obstacles and restricted areas by cell.
 */
class LevelGrid extends AbstractSpaceGrid<LevelGridCell> {
    /**
     * The transporter maps are transient and rebuilt by MireMex custom serialization. Only
     * levelSystem and the cell geometry are serialized by default.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the grid bounds, the level, length conversion and the restricted areas that cells
     * read when they are built.
     */
    private final LevelSystem levelSystem;

    /**
     * Holds one entry per registered agent, because addAgent ignores repeats. EntryIterator also
     * uses it to turn trailer agents back into entries and to skip trailers that were never
     * registered.
     */
    @MireMexCustomSerialization
    private transient Map<Agent, TransporterEntry> entriesByAgent = new HashMap<>();

    /**
     * Kept in step with entriesByAgent: addAgent and removeAgent change both.
     */
    @MireMexCustomSerialization
    private transient List<TransporterEntry> entryList = new ArrayList<>();


    /**
     * The base grid gets its bounds from the level system; cells come from createCell, which
     * delegates to newCell.
     */
    LevelGrid(LevelSystem levelSystem, double cellSize) {
        super(levelSystem.getGridBounds(), cellSize);
        this.levelSystem = levelSystem;
    }

    Level level() {
        return levelSystem.getLevel();
    }

    protected LevelGridCell newCell(int i, int j) {
        return new LevelGridCell(this, i, j);
    }

    /**
     * A repeated call returns early, so an agent is never filed into cells twice.
     */
    void addAgent(Agent agent) {
        if (entriesByAgent.containsKey(agent)) {
            // registered already
            return;
        }
        TransporterEntry entry = new TransporterEntry(agent);
        entryList.add(entry);
        entriesByAgent.put(agent, entry);

        // Places the new entry in the cell under its current position; if no cell is found there,
        // cell stays null.
        relocateEntry(entry);
    }

    /**
     * Refreshes the agent's cell (and its trailers' cells, if it is a tugger) and then applies two
     * placement checks, each issuing at most one warning. The first check looks at other
     * transporters' lead agents nearby; the second looks at obstacle segments within the required
     * clearance.
     */
    protected void validateNewAgent(TransporterExtension defect, Agent agent) {
        updateAgent(agent);

        // The three filters skip entries with no cell, entries of the same transporter (its own
        // tugger and trailers), and transporters excluded from collisions.
        Predicate<TransporterEntry> entryAddedToGrid = entry -> entry.cell != null;
        Predicate<TransporterEntry> notLocatedInTheSameExtension = entry -> entry.extension() != defect;
        Predicate<TransporterEntry> addedFreeSpace = entry -> !entry.extension().isExcludedFromCollisions();

        // The search radius is the agent's width, converted from meters to level units.
        Iterator<TransporterEntry> iterator = entriesAround(agent.getXYZ(), convertRadius(agent.getWidth(AgentConstants.METER), AgentConstants.METER));
        Iterator<TransporterEntry> trailerIterator = new FilteredIterator<>(iterator, entryAddedToGrid.and(notLocatedInTheSameExtension).and(addedFreeSpace));
        while (trailerIterator.hasNext()) {
            TransporterEntry entry = trailerIterator.next();
            // The threshold is half the sum of the two widths. For widths of 2 m and 1 m it is 1.5
            // m; centres 1.2 m apart give 1.44 < 2.25, so a warning is raised. Distance is
            // measured to rootAgent, which is the leading tugger for a trailer entry.
            double minDistance = convertRadius(agent.getWidth(AgentConstants.METER) + entry.agent().getWidth(AgentConstants.METER), AgentConstants.METER) / 2;
            if (agent.getXYZ().distanceSq2D(entry.rootAgent().getXYZ()) < minDistance * minDistance) {
                defect.getFleet().warning(MaterialHandlingMessages.TransporterMessage.TUGGER_GENERATED_ON_TOP_OF_ANOTHER_TRANSPORTER.getText(), defect.getAgent());
                break;
            }
        }

        // The clearance is half the width plus the transporter's minimum obstacle distance. For
        // example, 2 m wide with a 0.5 m minimum gives 1.5 m, compared squared against the
        // point-to-segment distance.
        double agentRadius = convertRadius(agent.getWidth(AgentConstants.METER) / 2 + defect.getMinDistanceToObstacles(AgentConstants.METER), AgentConstants.METER);
        Iterator<Obstacle> obstacleAroundAgent = obstaclesAround(agent.getXYZ(), agentRadius);
        while (obstacleAroundAgent.hasNext()) {
            Obstacle obstacle = obstacleAroundAgent.next();
            if (Utilities.getDistanceFromPointToSegmentSq(obstacle.getX1(), obstacle.getY1(), obstacle.getX2(), obstacle.getY2(), agent.getXYZ().x, agent.getXYZ().y) < agentRadius * agentRadius) {
                defect.getFleet().warning(MaterialHandlingMessages.TransporterMessage.TUGGER_MIN_DISTANCE_TO_OBSTACLE_VIOLATED.getText(), defect.getAgent());
                break;
            }
        }
    }

    /**
     * Same overlap test as the first check in validateNewAgent, but only trailer entries count.
     * The warning names the overlapping trailer's transporter agent. Positions are not refreshed
     * first, so cells reflect the last update.
     */
    protected void checkTrailerOverlap(TransporterExtension defect) {
        Agent agent = defect.getAgent();
        Predicate<TransporterEntry> entryAddedToGrid = entry -> entry.cell != null;
        Predicate<TransporterEntry> notLocatedInTheSameExtension = entry -> entry.extension() != defect;
        Predicate<TransporterEntry> addedFreeSpace = entry -> !entry.extension().isExcludedFromCollisions();
        Predicate<TransporterEntry> isTrailerEntry = entry -> entry.kind == EntryKind.TRAILER;

        Iterator<TransporterEntry> iterator = entriesAround(agent.getXYZ(), convertRadius(agent.getWidth(AgentConstants.METER), AgentConstants.METER));
        Iterator<TransporterEntry> trailerIterator = new FilteredIterator<>(iterator, entryAddedToGrid.and(isTrailerEntry).and(notLocatedInTheSameExtension).and(addedFreeSpace));
        while (trailerIterator.hasNext()) {
            TransporterEntry entry = trailerIterator.next();
            double minDistance = convertRadius(agent.getWidth(AgentConstants.METER) + entry.agent().getWidth(AgentConstants.METER), AgentConstants.METER) / 2;
            if (agent.getXYZ().distanceSq2D(entry.rootAgent().getXYZ()) < minDistance * minDistance) {
                defect.getFleet().warning(MaterialHandlingMessages.TransporterMessage.TUGGER_GENERATED_ON_TOP_OF_ANOTHER_TRANSPORTER.getText(), entry.extension().getAgent());
                break;
            }

        }
    }

    /**
     * Unknown agents are ignored; the cell is only touched if the entry was actually placed.
     */
    void removeAgent(Agent agent) {
        TransporterEntry entry = entriesByAgent.remove(agent);
        if (entry != null) {
            entryList.remove(entry);
            if (entry.cell != null) {
                entry.cell.removeEntry(entry);
            }
        }
    }

    /**
     * Entries of kind TRAILER do not cascade, so the recursion stops after one level. An
     * unregistered tugger agent still has its trailers updated.
     */
    void updateAgent(Agent agent) {
        TransporterEntry entry = entriesByAgent.get(agent);
        if (entry != null) {
            relocateEntry(entry);
            if (entry.kind != EntryKind.TRAILER && TuggerUtils.isTugger(entry.extension())) {
                TuggerUtils.getTrailersStream(entry.extension()).forEach(this::updateAgent);
            }
        } else if (TuggerUtils.isTuggerAgent(agent)) {
            TuggerUtils.getTrailersStream(agent).forEach(this::updateAgent);
        }
    }

    /**
     * Any Throwable, Errors included, first goes to ExceptionLogger.rethrowFleetException; if that
     * call returns, the failure is wrapped in a FleetException naming the agent.
     */
    private void relocateEntry(TransporterEntry agentEntry) {
        try {
            moveEntryToCell(agentEntry);
        } catch (Throwable ex) {
            ExceptionLogger.rethrowFleetException(ex);
            throw new TransporterFleet.FleetException(ex, agentEntry.agent);
        }
    }

    /**
     * Only x and y choose the cell; z is ignored. An unchanged index pair returns early without
     * touching cell lists.
     */
    private void moveEntryToCell(TransporterEntry entry) {
        int newXIndex = getXIndex(entry.agent.getX());
        int newYIndex = getYIndex(entry.agent.getY());

        if (entry.cell != null) {
            if (newXIndex == entry.cell.getXIndex() && newYIndex == entry.cell.getYIndex()) {
                // no changes
                return;
            }

            entry.cell.removeEntry(entry);
            entry.cell = null;
        }

        // If getCell yields null, the entry keeps cell == null. The query predicates and
        // removeAgent treat that as not placed.
        entry.cell = getCell(newXIndex, newYIndex);
        if (entry.cell != null) {
            entry.cell.addEntry(entry);
        }
    }

    /**
     * @deprecated Use {@link #entriesAround(Point, double)} instead.
     */
    @Deprecated
    Iterator<Agent> agentsAround(Point aroundPoint, double radius, LengthUnits radiusUnits) {
        // Converts the radius from the given units, unlike entriesAround, which expects the radius
        // already in level units.
        return new AgentIterator(getCellsInSpaceRadius(aroundPoint, convertRadius(radius, radiusUnits)));
    }

    /**
     * The iterator is lazy: cells are read as it advances, not when this method returns.
     */
    Iterator<TransporterEntry> entriesAround(Point aroundPoint, double radius) {
        return new EntryIterator(getCellsInSpaceRadius(aroundPoint, radius));
    }

    void addAreaNodes(Collection<AreaNode> areas) {
        areas.forEach(this::addAreaNode);
    }

    /**
     * Polygonal and rectangular nodes are turned into constraints by ConstraintBuilder; any other
     * node kind adds nothing.
     */
    void addAreaNode(AreaNode<?> areaNode) {
        if (areaNode instanceof PolygonalNode) {
            addConstraints(new ConstraintBuilder().addAreaNode(areaNode).build());
        }
        if (areaNode instanceof RectangularNode) {
            addConstraints(new ConstraintBuilder().addAreaNode(areaNode).build());
        }
    }

    void addConstraints(Collection<? extends Constraint> constraints) {
        constraints.forEach(this::addConstraint);
    }

    /**
     * Candidate cells come from the segment's bounding box widened by half a cell on each side. A
     * cell keeps the constraint only if the segment really intersects its rectangle. For example,
     * with cell size 2, the segment (1,1)-(5,1) gives candidates in x 0..6, y 0..2.
     */
    void addConstraint(Constraint constraint) {
        double minX = Math.min(constraint.getA().x, constraint.getB().x);
        double minY = Math.min(constraint.getA().y, constraint.getB().y);
        double maxX = Math.max(constraint.getA().x, constraint.getB().x);
        double maxY = Math.max(constraint.getA().y, constraint.getB().y);
        double cellSize = getCellSize();
        double minXPadded = minX - cellSize * 0.5;
        double minYPadded = minY - cellSize * 0.5;
        double maxXPadded = maxX + cellSize * 0.5;
        double maxYPadded = maxY + cellSize * 0.5;

        Iterator<LevelGridCell> cells = getCellsInSpaceRectangle(minXPadded, minYPadded, maxXPadded, maxYPadded);
        while (cells.hasNext()) {
            LevelGridCell cell = cells.next();

            // check if the constraint crosses the cell geometry
            Envelope envelope = cell.getEnvelope();
            // The rectangle is passed as origin plus width and height, computed from the
            // envelope's extents.
            if (Utilities.isLineIntersectingRectangle(constraint.getA().x, constraint.getA().y, constraint.getB().x,
                    constraint.getB().y, envelope.getMinX(), envelope.getMinY(),
                    envelope.getMaxX() - envelope.getMinX(), envelope.getMaxY() - envelope.getMinY())) {

                cell.addConstraint(constraint);
            }
        }
    }

    /**
     * Returns true if the interval [p1..p2] crosses any obstacle
     */
    boolean crossesObstacle(Point p1, Point p2) {
        // Scans the cells in the segment's bounding box and returns on the first edge the segment
        // intersects. An edge listed in several cells is tested once, relying on ObstacleEdge
        // equality in the set.
        Iterator<LevelGridCell> cells = getCellsInSpaceRectangle(
                Math.min(p1.x, p2.x),
                Math.min(p1.y, p2.y),
                Math.max(p1.x, p2.x),
                Math.max(p1.y, p2.y));

        Set<ObstacleEdge> checkedEdges = new HashSet<>();
        while (cells.hasNext()) {
            LevelGridCell next = cells.next();
            for (ObstacleEdge edge : next.obstacleEdges()) {
                if (checkedEdges.contains(edge)) {
                    continue;
                }

                if (Utilities.isLineIntersectingLine(
                        p1.x, p1.y,
                        p2.x, p2.y,
                        edge.getStartPoint().x, edge.getStartPoint().y,
                        edge.getEndPoint().x, edge.getEndPoint().y)) {
                    return true;
                } else {
                    // Only edges that did not intersect are recorded, since an intersection has
                    // already returned.
                    checkedEdges.add(edge);
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any grid cell within the radius around the agent contains obstacles.
     */
    boolean hasObstaclesNear(Agent a, double radius) {
        // Answers at cell granularity: any cell returned for the radius that holds an obstacle
        // gives true, without measuring the distance to that obstacle.
        Iterator<LevelGridCell> cellsInSpaceRadius = getCellsInSpaceRadius(a.getXYZ(), radius);
        while (cellsInSpaceRadius.hasNext()) {
            boolean hasObstacles = !cellsInSpaceRadius.next().obstacles().isEmpty();
            if (hasObstacles) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null predicate matches any agent. Reads the deprecated agents lists that addEntry and
     * removeEntry keep mirrored.
     */
    boolean hasAgentNear(Point p, double radius, Predicate<Agent> predicate) {
        Iterator<LevelGridCell> cellsInSpaceRadius = getCellsInSpaceRadius(p, radius);
        while (cellsInSpaceRadius.hasNext()) {
            LevelGridCell next = cellsInSpaceRadius.next();
            for (Agent agent : next.agents()) {
                if (predicate == null || predicate.test(agent)) {
                    return true;
                }
            }
        }
        return false;
    }

    Iterator<Constraint> constraintsAround(Point p, double radius, LengthUnits units) {
        return constraintsAround(p, convertRadius(radius, units));
    }

    /**
     * The LinkedHashSet drops constraints shared by several cells and keeps first-seen order.
     */
    Iterator<Constraint> constraintsAround(Point p, double radius) {
        Set<Constraint> constraints = new LinkedHashSet<>();
        Iterator<LevelGridCell> cellsInSpaceRadius = getCellsInSpaceRadius(p, radius);
        while (cellsInSpaceRadius.hasNext()) {
            LevelGridCell next = cellsInSpaceRadius.next();
            constraints.addAll(next.constraints());
        }
        return constraints.iterator();
    }

    Iterator<Obstacle> obstaclesAround(Point p, double radius, LengthUnits units) {
        return obstaclesAround(p, convertRadius(radius, units));
    }

    /**
     * De-duplicates obstacles listed in several cells, in first-seen order.
     */
    Iterator<Obstacle> obstaclesAround(Point p, double radius) {
        Set<Obstacle> obstacles = new LinkedHashSet<>();
        Iterator<LevelGridCell> cellsInSpaceRadius = getCellsInSpaceRadius(p, radius);
        while (cellsInSpaceRadius.hasNext()) {
            LevelGridCell next = cellsInSpaceRadius.next();
            obstacles.addAll(next.obstacles());
        }
        return obstacles.iterator();
    }

    /**
     * Returns the obstacle edges of the cells around the point.
     *
     * @param p             point of interest
     * @param radius        max distance from the point
     * @param condition     condition that the obstacles of returned edges must match
     * @return the matching obstacle edges
     */
    Collection<ObstacleEdge> edgesAround(Point p, double radius, Predicate<Obstacle> condition) {
        // The condition is reapplied to the whole set after each cell is added; null keeps every
        // edge.
        Set<ObstacleEdge> edges = new LinkedHashSet<>();
        Iterator<LevelGridCell> cellsInSpaceRadius = getCellsInSpaceRadius(p, radius);
        while (cellsInSpaceRadius.hasNext()) {
            LevelGridCell next = cellsInSpaceRadius.next();
            edges.addAll(next.obstacleEdges());
            if (condition != null) {
                edges.removeIf(obstacleEdge -> !condition.test(obstacleEdge.getObstacle()));
            }
        }
        return edges;
    }

    /**
     * Only the cell containing p is consulted. Each area must both apply to the agent and contain
     * p exactly; a point outside the grid gives an empty iterator.
     */
    Iterator<RestrictedAreaData> restrictedAreasAt(Point p, Agent agent) {
        LevelGridCell cell = getCell(p);
        if (cell == null) {
            return Collections.emptyIterator();
        }

        return cell.restrictedAreas().stream().filter(area -> area.getAreaNode().isApplied(agent) && area.getAreaNode().contains(p.x, p.y)).iterator();
    }

    /**
     * Unlike restrictedAreasAt, areas are not tested for containment or for whether they apply.
     * Every area listed in a cell of the bounding rectangle is returned once.
     */
    Iterator<RestrictedAreaData> restrictedAreasIn(Point a, Point b) {
        double minX = Math.min(a.x, b.x);
        double minY = Math.min(a.y, b.y);
        double maxX = Math.max(a.x, b.x);
        double maxY = Math.max(a.y, b.y);

        Set<RestrictedAreaData> entries = new LinkedHashSet<>();
        Iterator<LevelGridCell> cells = getCellsInSpaceRectangle(minX, minY, maxX, maxY);
        while (cells.hasNext()) {
            LevelGridCell cell = cells.next();
            entries.addAll(cell.restrictedAreas());
        }
        return entries.iterator();
    }

    /**
     * Converts a length in the given units into the level system's units.
     */
    private double convertRadius(double radius, LengthUnits units) {
        return levelSystem.convertLength(radius, units);
    }

    LevelSystem getLevelSystem() {
        return levelSystem;
    }

    @Override
    protected AbstractDiscreteGridCell createCell(int xIndex, int yIndex) {
        return newCell(xIndex, yIndex);
    }

    /**
     * Chosen in the TransporterEntry constructor from the agent's movement behavior.
     */
    enum EntryKind {
        TRAILER, FREESPACE, LINEGUIDE
    }

    /**
     * Grid record for one agent: its current cell, its kind, and, for non-trailers, the movement
     * data that supplies its shape, transporter and speed.
     */
    static class TransporterEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        transient LevelGridCell cell;
        @MireMexCustomSerialization
        private transient ITransporterMovementData movementData;
        /**
         * The only field not marked transient.
         */
        EntryKind kind;

        /**
         * A behavior that is neither line-guide nor free-space data, including null, makes the
         * entry a TRAILER and leaves movementData null. boundingShape and extension use that null
         * to recognise trailers.
         */
        TransporterEntry(Agent agent) {
            this.agent = agent;
            MovableBehavior b = MovableExtension.of(agent).getBehavior();
            if (b instanceof LineGuideMovementData) {
                kind = EntryKind.LINEGUIDE;
                movementData = (LineGuideMovementData) b;
            } else if (b instanceof FreeSpaceMovementData) {
                kind = EntryKind.FREESPACE;
                movementData = (FreeSpaceMovementData) b;
            } else {
                kind = EntryKind.TRAILER;
            }
        }

        IIntersectableShape boundingShape() {
            if (movementData == null) {
                // that's trailer, it doesn't have the movement behavior in this case
                return BoundingShapeDelegate.ofAgent(agent).getShape();
            }
            return movementData.getBoundingShape();
        }

        /**
         * A trailer resolves to the transporter it is attached to, so trailers of one tugger share
         * an extension.
         */
        TransporterExtension extension() {
            if (movementData == null) {
                return TrailerExt.getTrailer(agent).getTransporter();
            }
            return movementData.getTransporterExt();
        }

        /**
         * For trailers, returns the tugger leading the train; for others, the agent itself.
         */
        Agent rootAgent() {
            if (kind == EntryKind.TRAILER) {
                return TuggerUtils.getLeader(agent);
            } else {
                return agent;
            }
        }

        <T extends ITransporterMovementData> T movementData() {
            // Unchecked cast: the caller picks T, so a mismatch fails with ClassCastException
            // where the result is used. Trailers return their tugger's movement data.
            if (kind == EntryKind.TRAILER) {
                return (T) TrailerExt.getTrailer(agent()).getTuggerMovementData();
            }

            return (T) movementData;
        }


        boolean isLineGuide() {
            if (kind == EntryKind.LINEGUIDE) {
                return true;
            }
            return false;
        }

        /**
         * True only for a trailer whose transporter exists and uses path-guided navigation.
         */
        boolean isPathGuidedTrailer() {
            if (kind == EntryKind.TRAILER) {
                TransporterExtension transporter = TrailerExt.getTrailer(agent).getTransporter();
                if (transporter != null && transporter.getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
                    return true;
                }
            }
            return false;
        }

        boolean isFreeSpace() {
            if (kind == EntryKind.FREESPACE) {
                return true;
            }
            return false;
        }

        /**
         * True only for a trailer whose transporter exists and uses free-space navigation.
         */
        boolean isFreeSpaceTrailer() {
            if (kind == EntryKind.TRAILER) {
                TransporterExtension transporter = TrailerExt.getTrailer(agent).getTransporter();
                if (transporter != null && transporter.getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Prefers the movement data's speed. A trailer without movement data takes its leader's
         * speed, in meters per second.
         */
        double speed() {
            if (movementData != null) {
                return movementData.getSpeed(AgentConstants.MPS);
            }
            if (kind == EntryKind.TRAILER) {
                return TuggerUtils.getLeader(agent).getSpeed(AgentConstants.MPS);
            } else {
                return agent.getSpeed(AgentConstants.MPS);
            }
        }

        Agent agent() {
            return agent;
        }
    }

    /**
     * Flattens the agents lists of successive cells and skips empty cells. It iterates each cell's
     * live list rather than a copy.
     */
    @Deprecated
    private class AgentIterator implements Iterator {
        private final Iterator<LevelGridCell> cells;
        private Iterator<Agent> currentAgents;

        AgentIterator(Iterator<LevelGridCell> cells) {
            this.cells = cells;
            advanceCell();
        }

        /**
         * advanceCell already skips empty cells, so the recursion only repeats while cells remain.
         */
        @Override
        public boolean hasNext() {
            if (currentAgents != null && currentAgents.hasNext()) {
                return true;
            }

            if (!cells.hasNext()) {
                return false;
            }

            advanceCell();
            return hasNext();
        }

        public Agent nextAgent() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return currentAgents.next();
        }

        private void advanceCell() {
            this.currentAgents = null;

            do {
                if (!cells.hasNext()) {
                    return;
                }

                LevelGridCell currentCell = cells.next();
                if (!currentCell.agents().isEmpty()) {
                    currentAgents = currentCell.agents().iterator();
                    return;
                }
            } while (true);
        }

        @Override
        public Object next() {
            return nextAgent();
        }
    }

    /**
     * Walks the entries of successive cells; after a tugger it yields that tugger's registered
     * trailers before resuming the cell.
     */
    private class EntryIterator implements Iterator {
        private final Iterator<LevelGridCell> cells;
        private Iterator<TransporterEntry> currentEntries;

        /**
         * Trailers queued for the most recently reported tugger; they are served before the
         * current cell's remaining entries.
         */
        private Iterator<Agent> trailerAgents;

        // a tugger may be met more than once, remember extensions to skip them
        private Set<TransporterExtension> seenExtensions = new HashSet<>();

        EntryIterator(Iterator<LevelGridCell> cells) {
            this.cells = cells;
            advanceCell();
        }

        @Override
        public boolean hasNext() {
            if (trailerAgents != null && trailerAgents.hasNext()) {
                // has more agents
                return true;
            }

            if (currentEntries != null && currentEntries.hasNext()) {
                // has more entries
                return true;
            }

            if (!cells.hasNext()) {
                // cells gone
                return false;
            }

            advanceCell();
            return hasNext();
        }

        /**
         * Suppose a cell holds tugger T with registered trailers R1 and R2, then entry E. The
         * order is T, R1, R2, E. If the same extension is met again, its entry is returned without
         * queuing the trailers a second time.
         */
        public TransporterEntry nextEntry() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            if (trailerAgents != null && trailerAgents.hasNext()) {
                return entriesByAgent.get(trailerAgents.next());
            } else {
                TransporterEntry entry = currentEntries.next();

                if (entry.kind != EntryKind.TRAILER && TuggerUtils.isTugger(entry.extension()) && !seenExtensions.contains(entry.extension())) {
                    // Only trailers present in entriesByAgent are queued, so each queued agent
                    // maps to an entry when it is served.
                    trailerAgents = entry.extension().tugger().getTrailers().stream().filter(agent -> entriesByAgent.containsKey(agent)).iterator();
                    seenExtensions.add(entry.extension());
                    // For a non-trailer, rootAgent is the agent itself, so this returns that
                    // agent's entry from the map.
                    return entriesByAgent.get(entry.rootAgent());
                }

                return entry;
            }
        }

        private void advanceCell() {
            this.currentEntries = null;

            do {
                if (!cells.hasNext()) {
                    return;
                }

                LevelGridCell currentCell = cells.next();
                if (!currentCell.entries().isEmpty()) {
                    // iterate over a copy of the cell's entries
                    currentEntries = new ArrayList<>(currentCell.entries()).iterator();
                    return;
                }
            } while (true);
        }

        @Override
        public Object next() {
            return nextEntry();
        }
    }
}
