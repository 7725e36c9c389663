/*
 * Moves an agent along a PedPath as a GO_TO command, keeping a cursor on the current node that
 * skips nodes without a point. Subclasses supply onEnter, onUpdate and onLeave; the shared helpers
 * judge progress toward the current node, look ahead for speed changes and log average speed.
 * recordTime must run before logMovement, which divides the path length walked so far by the time
 * since that record.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;

import java.io.Serializable;

abstract class GoToCommand extends PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

	private final Agent agent;
    private PedPath path;
    /**
     * Current node index; -1 only inside setPath, before advanceToNextNode moves it to a node with
     * a point.
     */
    private int pathIndex;

	private PedConstants.PathChoice pathChoice;

    private boolean forced;

	/**
	 * Null until startTracker or updateTracker creates it.
	 */
	private PathSpeedTracker tracker;

	/**
	 * Engine milliseconds from recordTime; 0 until it runs.
	 */
	private long lastMovementTime;

	protected GoToCommand(Agent agent, PedPath path, boolean forced, PedConstants.PathChoice pathChoice) {
		this.agent = agent;

        this.forced = forced;
		this.pathChoice = pathChoice;

        setPath(path);
    }

	Agent getAgent() {
    	return agent;
	}

	boolean isForced() {
		return forced;
	}

	PedConstants.PathChoice getPathChoice() {
		return pathChoice;
	}

    @Override
    protected PathNode getPathNode() {
        return path.getNode(pathIndex);
    }

    abstract void onEnter();

	PathSpeedTracker getTracker() {
		return tracker;
	}


	/**
	 * Index 0 of each array holds a baseline, index 1 the change since it: distance walked and
	 * progress toward the current node.
	 */
	class PathSpeedTracker implements Serializable {
		private static final long serialVersionUID = 1L;

		double[] travelled = new double[2];
		double[] speed = new double[2];
		boolean started = false;

		private PathSpeedTracker() {
		}

		void updateState(PedExtension ext, double totalDistance) {
			Point pos = ext.getPosition();
			double nextSegDist = PedGeometry.distance(pos, getPathNode().getPoint());

			double compSpeed = ext.getComfortableSpeed();

			travelled[1] = totalDistance - travelled[0];

			speed[1] = speed[0] - nextSegDist;

			// Judged after more than 5 walked, if the distance map value here is below 2.0 or more
			// than 10 walked. Example: walked 6 with comfortable speed 1.2 gives a bound of 1.8;
			// progress 1.0 sets started, progress 2.0 starts a new baseline.
			if (travelled[1] > 5.0 && (ext.getDistanceMap().getDistance(pos.x, pos.y) < 2.0 || travelled[1] > 10.0)) {
				if (speed[1] < compSpeed * travelled[1] * 0.25) {
					started = true;
				} else {
					travelled[0] = totalDistance;
					travelled[1] = 0.0;

					speed[0] = nextSegDist;
					speed[1] = 0.0;

					started = false;
				}
			}
		}

		void resetState(PedExtension ext, double totalDistance) {
			Point pos = ext.getPosition();
			double nextSegDist = PedGeometry.distance(pos, getPathNode().getPoint());

			travelled[0] = totalDistance;
			travelled[1] = 0.0;

			speed[0] = nextSegDist;
			speed[1] = 0.0;

			started = false;
		}
	}

	/**
	 * Always restarts the baseline, while updateTracker restarts only when it creates the tracker.
	 */
	void startTracker(PedExtension ext, double totalDistance) {
		if (tracker == null) {
			tracker = new PathSpeedTracker();
		}

		tracker.resetState(ext, totalDistance);
	}

    abstract void onUpdate();

    abstract void onLeave();

    protected PedPath getPath() {
        return path;
    }

    protected void setPath(PedPath path) {
        // reset path state
        this.path = path;
        this.pathIndex = -1;

        advanceToNextNode();
    }

    protected PathNode getLastNode() {
        return path.getLastNode();
    }

    protected PathNode advanceToNextNode() {
		// skip nodes that have no point
		pathIndex = findNextNodeIndex();

        return getPathNode();
    }

	/**
	 * Steps forward until a node with a point; the last node stops it even without one. Example:
	 * from -1 with A (no point) then B, the index goes 0, 1 and 1 is returned.
	 */
	private int findNextNodeIndex() {
		int index = pathIndex;

		PathNode node = index < 0 ? null : getPathNode();

		do {
			if (node == getLastNode()) {
				return index;
			} else {
				node = path.getNode(++index);
			}
		} while (node.getPoint() == null);

		return index;
	}

	boolean isSpeedRestrictedAhead() {
		final int lookaheadSize = 3; // look at the next 3 segments
		final double episilon = 0.8;

		PathNodeList list = path.getNodes();
		// Fewer than three portals ahead reports no restriction.
		if (pathIndex + lookaheadSize > list.size()) {
			return false;
		}

		for (int index = pathIndex; index < pathIndex + lookaheadSize; ++index) {
			PathSegment seg = list.getPortal(index);

			double proposedSpeed = seg.getProposedSpeed();
			// Example: proposed 1.5 over base 0.9 counts, since 1.5 > 0.8 and 0.6 > 0.5.
			if (proposedSpeed > episilon && proposedSpeed - seg.getBaseSpeed() > 0.5) {
				return true;
			}
		}

		return false;
	}

	void updateTracker(PedExtension ext, double totalDistance) {
		if (tracker == null) {
			tracker = new PathSpeedTracker();
			tracker.resetState(ext, totalDistance);
		} else {
			tracker.updateState(ext, totalDistance);
		}
	}

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.GO_TO;
    }

	void recordTime(Agent agent) {
		lastMovementTime = agent.getEngine().dateInMillis();
	}

	/**
	 * Meters from the path's start through each passed node with a point, ending at the agent's
	 * position.
	 */
	private double computePathLength(Agent agent) {
    	Agent area = agent.getSpace();
		double length = 0.0;

		Point point = path.getNodes().getStartPoint();

		for (int i = 0; i < pathIndex; i++) {
			Point p2 = path.getNode(i).getPoint();
			if (p2 != null) {
				length += area.toLengthUnits(point.distance(p2), AgentConstants.METER);
				point = p2;
			}
		}

		// last segment ends at the agent's position
		PedExtension ext = PedExtension.of(agent);
		Point last = ext.getPosition();

		length += area.toLengthUnits(point.distance(last), AgentConstants.METER);

		return length;
	}

	void logMovement(Agent agent) {
		if (!LoggingType.LOGGING_AGENT_MOVEMENT.isLoggingOn(agent.getEngine())) {
			return;
		}

		long dt = agent.getEngine().dateInMillis();
		// Zero elapsed time would divide by zero seconds.
		if (dt == lastMovementTime) {
			return;
		}

		double distance = computePathLength(agent);

		// Example: 12 m over 8000 ms gives 1.5.
		double speed = distance / AgentConstants.MILLISECOND.convertTo(dt - lastMovementTime, AgentConstants.SECOND);
		UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_AGENT_MOVEMENT,
				() -> LogEntryFactory.agentMovementLogEntry(agent.getId(), speed, lastMovementTime, dt));
	}

	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < path.size(); ++i) {
    		sb.append(path.getNode(i).getPoint());
    		sb.append("\n");
		}
		return sb.toString();
	}
}
