/*
 * Abstract command that walks an agent along a PedPath, keeping an index to the current target
 * entry, while subclasses supply the per-step behavior through onEnter, onStep and onExit.
 * resetPath, also run by the constructor, rewinds the index and advances to the first entry that
 * has a point; advanceTarget moves on the same way. Alongside movement it keeps a stuck monitor, a
 * congestion lookahead over the path info and an arrival tolerance shared with the path nodes.
 * Movement logging turns walked path length and the time since updateTime into a speed.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;

import java.io.Serializable;

/**
 * Commands pedestrian to go to next destination
 */
abstract class GoToCommand extends PedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Agent agent;
    private PedPath path;
    private int pathIndex;
    private PedConstants.PathChoice pathChoice;
    private boolean preferred;
    private StuckMonitor stuckMonitor;
    private double tolerance = PedConstants.DEFAULT_TOLERANCE;
    private long lastTime;

    protected GoToCommand(Agent agent, PedPath path, boolean preferredDirection, PedConstants.PathChoice pathChoice) {
        this.agent = agent;
        this.preferred = preferredDirection;
        this.pathChoice = pathChoice;
        resetPath(path);
    }

    Agent getAgent() {
        return agent;
    }

    boolean isPreferred() {
        return preferred;
    }

    PedConstants.PathChoice getPathChoice() {
        return pathChoice;
    }

    @Override
    protected CommandTarget getTarget() {
        return path.get(pathIndex);
    }

    StuckMonitor getStuckMonitor() {
        return stuckMonitor;
    }

    abstract void onEnter();
    abstract void onExit();
    abstract void onStep();

    protected PedPath getPath() {
        return path;
    }

    protected void resetPath(PedPath path) {
        this.path = path;
        // Index -1 makes findNextIndex treat the start target as null and begin scanning at entry
        // 0.
        pathIndex = -1;
        advanceTarget();
    }

    protected CommandTarget getPathEnd() {
        return path.getLast();
    }

    protected CommandTarget advanceTarget() {
        pathIndex = findNextIndex();
        return getTarget();
    }

    // skips path entries without a point, stopping at the path end
    private int findNextIndex() {
        // Example: for entries A, B, C where only B lacks a point, index 0 gives 2, because B is
        // skipped and C is returned. Once the current target is the path end, compared by
        // reference, the index stays unchanged. A last entry without a point is still returned.
        int index = pathIndex;
        CommandTarget target = index < 0 ? null : getTarget();
        while (target != getPathEnd()) {
            target = path.get(++index);
            if (target.getPoint() == null) {
                continue;
            }
            return index;
        }
        return index;
    }

    boolean hasCongestionAhead() {
        PathInfo info = path.getInfo();
        // Looks at the current entry and the next two, and returns false when fewer than three
        // remain. A point counts as congested when its occupancy exceeds 0.8 and exceeds its
        // capacity by more than 0.5. For example, occupancy 1.5 with capacity 0.9 counts.
        if (pathIndex + 3 > info.size()) {
            return false;
        }
        for (int i = pathIndex; i < pathIndex + 3; i++) {
            PathPoint point = info.get(i);
            if (point.getOccupancy() > 0.8 && point.getOccupancy() - point.getCapacity() > 0.5)
                return true;
        }
        return false;
    }

    void checkStuck() {
        if (stuckMonitor == null)
            stuckMonitor = new StuckMonitor();
        else
            stuckMonitor.check();
    }

    void updateStuck(PedExtension ext, double maxDistance) {
        if (stuckMonitor == null)
            stuckMonitor = new StuckMonitor();
        stuckMonitor.reset();
    }

    class StuckMonitor implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final double minCheckTime = 3;
        private static final double maxCheckTime = 5;
        double lastResetTime = Double.NEGATIVE_INFINITY;
        Point lastPoint;
        boolean stuck;

        private StuckMonitor() {
            reset();
        }

        void check() {
            PedExtension ext = PedExtension.of(agent);
            Point p = ext.getPosition();
            if (lastPoint == null) {
                lastPoint = ext.getPosition().clone();
            }
            // Seconds since the last reset. No verdict is made before 3 s, and where the density
            // at the agent's position exceeds 2 the verdict waits until 5 s.
            double dt = agent.time(AgentConstants.SECOND) - lastResetTime;
            if (dt < minCheckTime) {
                return;
            }
            double x = ext.getDensityInfo().densityAt(p);
            if (x > 2 && dt < maxCheckTime) {
                return;
            }
            double distance = lastPoint.distance(p);
            // The agent is stuck when the distance in meters from the position captured at the
            // first check after reset is under a quarter of comfortable speed times elapsed time.
            // At 1.2 m/s over 4 s the bar is 1.2 m. Enough movement resets the window instead.
            if (ext.getAgent().toLengthUnits(distance, AgentConstants.METER) < ext.getComfortableSpeed(AgentConstants.MPS) * 0.25 * dt) {
                stuck = true;
            } else {
                reset();
            }
        }

        void reset() {
            stuck = false;
            lastResetTime = agent.time(AgentConstants.SECOND);
            lastPoint = null;
        }
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.GO_TO;
    }

    void updateTime(Agent agent) {
        lastTime = agent.getEngine().dateInMillis();
    }

    private static final double minHeadway = 0.25;

    void decreaseTolerance() {
        if (tolerance <= minHeadway) {
            return;
        }
        // Steps down by 0.5 and floors at minHeadway, so 1.0 becomes 0.5, then 0.25, and then
        // stays. Every path node receives the new value.
        tolerance -= 0.5;
        tolerance = Math.max(tolerance, minHeadway);
        path.getInfo().getNodes().forEach(pt -> pt.setTolerance(tolerance));
    }

    private double pathLength(Agent agent) {
        Agent space = agent.getSpace();
        double s = 0;
        Point prev = path.getInfo().getStart();
        // Sums meters from the path start through the points of the entries before the current
        // index, skipping entries without a point. It then adds the leg from the last counted
        // point to the agent's current position.
        for (int i = 0; i < pathIndex; i++) {
            Point a = this.path.get(i).getPoint();
            if (a != null) {
                s += space.toLengthUnits(prev.distance(a), AgentConstants.METER);
                prev = a;
            }
        }
        s += space.toLengthUnits(prev.distance(PedExtension.of(agent).getPosition()), AgentConstants.METER);
        return s;
    }

    void logMovement(Agent agent) {
        if (!agent.getEngine().getModelDatabase().isLoggingOn(LoggingType.LOGGING_AGENT_MOVEMENT)) {
            return;
        }
        long now = agent.getEngine().dateInMillis();
        // A timestamp equal to the one recorded by updateTime would make dt zero, so nothing is
        // logged. Otherwise speed is path length over the seconds since lastTime; for example, 12
        // m over 8000 ms gives 1.5.
        if (now == lastTime) {
            return;
        }
        double dist = pathLength(agent);
        double dt = AgentConstants.MILLISECOND.convertTo(now - lastTime, AgentConstants.SECOND);
        double speed = dist / dt;
        UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_AGENT_MOVEMENT, () ->
                LogEntryFactory.agentMovementLogEntry(agent.getId(),
                        speed, lastTime, now));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            sb.append(path.get(i).getPoint());
            sb.append("\n");
        }
        return sb.toString();
    }
}
