/*
 * Detects and breaks deadlocks among transporters that navigate in free space. Every call to
 * updateDeadlocks stops each follower that is still close to its deadlock, so only that deadlock's
 * leader keeps moving. At most once per update interval, existing deadlocks are revised or
 * disposed, remaining agents are flood-filled over the level grid into new deadlocks, anchor
 * positions are refreshed and the overlays are redrawn. The per-agent map agentStates links each
 * agent to its anchor position and its deadlock, so an agent must be registered before any lookup
 * of it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.JTSGeometryAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.locationtech.jts.util.GeometricShapeFactory;

public class FreeSpaceDeadlockManager implements Serializable {
	private static final long serialVersionUID = 1;
	private static final GeometricShapeFactory shapeFactory = new GeometricShapeFactory();
	private static final int CIRCLE_SEGMENTS = 12;
	private static final GeometryFactory geometryFactory = new GeometryFactory();
	private static final double UPDATE_INTERVAL = MHLSettings.FREE_SPACE_DEADLOCK_UPDATE_INTERVAL;
	private static final double GRID_CELL_SIZE = MHLSettings.LEVEL_GRID_CELL_SIZE;
	/**
	 * Keyed by agent; getDeadlockOf and isInDeadlock index it directly, so an unregistered agent
	 * makes them fail instead of answering false.
	 */
	private Map<Agent, AgentState> agentStates = new LinkedHashMap<>();
	/**
	 * Starts at zero, so the first full pass runs once simTime reaches UPDATE_INTERVAL.
	 */
	double lastUpdateTime;
	LevelGrid levelGrid;
	Collection<Deadlock> deadlocks = new ArrayList<>();
	JTSGeometryAnimator deadlockAnimator;
	JTSGeometryAnimator agentMarkerAnimator;
	private LevelSystem levelSystem;
	/**
	 * Converts agent widths in meters into the pixel distances used for positions, taken from the
	 * level owner's toPixels(1.0, METER).
	 */
	private final double pixelsPerMeter;

	public FreeSpaceDeadlockManager(LevelSystem levelSystem) {
		this.levelGrid = levelSystem.getLevelGrid();
		this.levelSystem = levelSystem;
		this.pixelsPerMeter = ((Agent)levelSystem.getLevel().getOwner()).toPixels(1.0, AgentConstants.METER);
	}

	/**
	 * Until this runs both animators are null and refreshOverlays draws nothing.
	 */
	void initialize() {
		this.createAnimators();
	}

	private void createAnimators() {
		this.deadlockAnimator = new JTSGeometryAnimator();
		this.deadlockAnimator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(this.levelSystem.getLevel().getSpace())).setLineColor(ColorConstants.red).setFillColor(null);
		this.agentMarkerAnimator = new JTSGeometryAnimator();
		this.agentMarkerAnimator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(this.levelSystem.getLevel().getSpace())).setLineColor(ColorConstants.lime).setFillColor(ColorConstants.lime);
	}

	void register(FreeSpaceMovementData m) {
		this.putStateIfAbsent(m);
	}

	/**
	 * After removal, a deadlock left with fewer than two members is dropped and its remaining
	 * member's link cleared; otherwise a new leader is chosen if the removed agent led it.
	 */
	void unregister(FreeSpaceMovementData m) {
		Deadlock deadlock = this.getDeadlockOf(m.agent);
		if (deadlock != null) {
			deadlock.remove(m.agent);
			if (deadlock.size() < 2) {
				deadlock.members.forEach((agent) -> {
					this.agentStates.get(agent.agent).deadlock = null;
				});
				this.deadlocks.remove(deadlock);
			} else {
				deadlock.checkLeader();
			}
		}

		// Removed last because getDeadlockOf above still needs this agent's state.
		this.agentStates.remove(m.agent);
	}

	void updateDeadlocks(Collection<FreeSpaceMovementData> all, double simTime) {
		all.forEach((m) -> {
			if (!m.getTransporterExt().isHalted()) {
				Deadlock d = this.getDeadlockOf(m.getAgent());
				// Runs on every call, not just every interval, so followers stay put while the
				// leader clears a path; followers that drifted beyond the clearance are left
				// alone.
				if (d != null && d.leader != m && !d.isFarFromArea(m)) {
					m.stop2();
				}
			}

		});
		if (simTime - this.lastUpdateTime >= UPDATE_INTERVAL) {
			this.lastUpdateTime = simTime;
			Iterator iterator = this.deadlocks.iterator();

			while(iterator.hasNext()) {
				Deadlock deadlock = (Deadlock)iterator.next();
				deadlock.update(all, this);
				if (deadlock.isDissolved()) {
					// Disposing clears the members' links before grouping, so freed agents can
					// join a new deadlock in the same pass.
					deadlock.dispose();
					iterator.remove();
				}
			}

			// Grouping runs before refreshStates, so isNearAnchor compares positions with where
			// agents stood one interval ago, which is how "stuck" is measured.
			this.groupIntoDeadlocks(all);
			this.refreshStates(all);
			this.refreshOverlays();
		}
	}

	/**
	 * Redraws every deadlock area as a red outline and a lime disc at each leader.
	 */
	private void refreshOverlays() {
		if (this.deadlockAnimator != null) {
			this.deadlockAnimator.clear();
			Iterator iterator = this.deadlocks.iterator();

			while(iterator.hasNext()) {
				Deadlock deadlock = (Deadlock)iterator.next();
				this.deadlockAnimator.addGeometry(deadlock.area);
			}

			this.deadlockAnimator.show();
		}

		if (this.agentMarkerAnimator != null) {
			this.agentMarkerAnimator.clear();
			Iterator iterator = this.deadlocks.iterator();

			while(iterator.hasNext()) {
				Deadlock deadlock = (Deadlock)iterator.next();
				if (deadlock.leader != null) {
					Agent leader = deadlock.leader.agent;
					this.agentMarkerAnimator.addGeometry(circleAround(leader.getXYZ()));
				}
			}

			this.agentMarkerAnimator.show();
		}

	}

	/**
	 * Drops z, so area distance and containment tests are 2D.
	 */
	private static Geometry toPointGeometry(FreeSpaceMovementData m) {
		Point point = m.agent.getXYZ();
		return geometryFactory.createPoint(new Coordinate(point.x, point.y));
	}

	private static Geometry circleAround(Point center) {
		return createCircle(center.x, center.y, 5.0);
	}

	/**
	 * The factory is shared and static, so centre, size and point count are all reset before each
	 * circle. JTS treats the size as the envelope's width and height, so the value given here is
	 * the circle's diameter.
	 */
	private static Geometry createCircle(double cx, double cy, double radiusPixels) {
		shapeFactory.setCentre(new Coordinate(cx, cy));
		shapeFactory.setSize(radiusPixels);
		shapeFactory.setNumPoints(12);
		return shapeFactory.createCircle();
	}

	/**
	 * Existing members are pre-marked as visited, so they neither seed nor join a new group. Each
	 * agent then seeds a flood fill; the list is reused when the previous fill found nothing.
	 */
	private void groupIntoDeadlocks(Collection<FreeSpaceMovementData> all) {
		Set<FreeSpaceMovementData> visited = new HashSet<>();
		this.deadlocks.stream().forEach((dl) -> {
			visited.addAll(((Deadlock)dl).members);
		});
		List<FreeSpaceMovementData> component = null;
		Iterator iterator = all.iterator();

		while(iterator.hasNext()) {
			FreeSpaceMovementData seed = (FreeSpaceMovementData)iterator.next();
			if (component == null || !component.isEmpty()) {
				component = new LinkedList<>();
			}

			this.collectConnected(seed, visited, component);
			// A deadlock needs at least two agents; a lone stuck agent is left as is.
			if (!component.isEmpty() && component.size() > 1) {
				Deadlock newDeadlock = new Deadlock(component, this.pixelsPerMeter);
				this.deadlocks.add(newDeadlock);
			}
		}

	}

	/**
	 * An agent is marked visited before the checks, so one rejected here is not reconsidered by a
	 * later seed in the same pass. Only agents that are free, free-space candidates and near their
	 * anchor join and spread the fill.
	 */
	private void collectConnected(FreeSpaceMovementData start, Collection<FreeSpaceMovementData> visited, List<FreeSpaceMovementData> out) {
		if (!visited.contains(start)) {
			visited.add(start);
			if (!this.isInDeadlock(start.agent) && this.isFreeSpaceCandidate(start)) {
				if (!this.isNearAnchor(start)) {
					return;
				}

				out.add(start);
				this.expandNeighbors(start, visited, out);
			}
		}
	}

	/**
	 * Threshold is half the agent's width in pixels, e.g. width 1.2 m at 10 px/m gives 6 px; an
	 * agent that moved at most that far since the last pass counts as stuck. No recorded position
	 * means false.
	 */
	private boolean isNearAnchor(FreeSpaceMovementData m) {
		AgentState state = putStateIfAbsent(m);
		if (state.lastPosition != null) {
			Position current = m.agent.getPosition();
			double threshold = m.agent.getWidth() * this.pixelsPerMeter * 0.5D;
			if (state.lastPosition.distance2D(current) <= threshold) {
				return true;
			}
		}
		return false;
	}

	private void expandNeighbors(FreeSpaceMovementData center, Collection<FreeSpaceMovementData> visited, List<FreeSpaceMovementData> out) {
		Position pos = center.agent.getPosition();
		// Twice the half-width plus one grid cell, e.g. half-width 5 px with a 2 m cell at 10 px/m
		// gives 10 + 20 = 30 px.
		double radius = MaterialHandlingUtils.getHalfWidthPixels(center.agent) * 2.0D + GRID_CELL_SIZE * this.pixelsPerMeter;
		Iterator iterator = this.levelGrid.queryNear(pos, radius);

		while(iterator.hasNext()) {
			LevelGrid.GridEntry entry = (LevelGrid.GridEntry)iterator.next();
			// Excluded entries and trailers are skipped; only transporters themselves can link a
			// group.
			if (!entry.isExcluded() && entry.type != LevelGrid.EntryType.TRAILER) {
				FreeSpaceMovementData neighbor = (FreeSpaceMovementData)entry.getMovement();
				if (!visited.contains(neighbor)) {
					this.collectConnected(neighbor, visited, out);
				}
			}
		}

	}

	private Deadlock getDeadlockOf(Agent agent) {
		return this.agentStates.get(agent).deadlock;
	}

	boolean isInDeadlock(Agent agent) {
		return this.agentStates.get(agent).deadlock != null;
	}

	/**
	 * Checks the restricted-area relation first, returning 1 when agent2 is inside an area agent1
	 * is ready for and -1 in the opposite case; otherwise the leader of a shared deadlock wins.
	 * Returns 0 for the same agent, agents in different or no deadlocks, or when neither leads.
	 */
	int comparePriority(Agent agent1, Agent agent2) {
		if (agent1 == agent2) {
			return 0;
		} else {
			RestrictedAreaExtension restricted1 = RestrictedAreaExtension.tryOf(agent1);
			RestrictedAreaExtension restricted2 = RestrictedAreaExtension.tryOf(agent2);
			if (restricted1 != null && restricted2 != null) {
				if (sharesRestrictedArea(restricted1, restricted2)) {
					return 1;
				}
				if (sharesRestrictedArea(restricted2, restricted1)) {
					return -1;
				}
			}

			AgentState state1 = (AgentState)this.agentStates.get(agent1);
			AgentState state2 = (AgentState)this.agentStates.get(agent2);
			if (state1 != null && state2 != null) {
				if (state1.deadlock == null || state1.deadlock != state2.deadlock) {
					return 0;
				}

				Deadlock deadlock = state1.deadlock;
				if (deadlock.leader.agent == agent1) {
					return 1;
				}

				if (deadlock.leader.agent == agent2) {
					return -1;
				}
			}

			return 0;
		}
	}

	private static boolean sharesRestrictedArea(RestrictedAreaExtension one, RestrictedAreaExtension two) {
		Collection<AreaNode> set = one.getReadyAreaNodes();
		Collection<AreaNode> otherSet = two.getInsideAreaNodes();
		return otherSet.stream().anyMatch((p) -> {
			return set.contains(p);
		});
	}

	/**
	 * True only for a free-space fleet member whose kinematics exist and are not stopped and whose
	 * state is GOING_HOME, GOING_TO_AGENT or DELIVERING.
	 */
	private boolean isFreeSpaceCandidate(FreeSpaceMovementData movement) {
		TransporterExtension ext = movement.getTransporterExt();
		if (ext != null && ext.getFleet() != null && ext.getFleet().navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
			if (movement != null && movement.kinematics != null && !movement.kinematics.stopped) {
				TransporterState transporterState = ext.getState();
				switch(transporterState) {
					case GOING_HOME:
					case GOING_TO_AGENT:
					case DELIVERING:
						return true;
					default:
						return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private void refreshStates(Collection<FreeSpaceMovementData> all) {
		// Records each agent's current position as the anchor that isNearAnchor measures against
		// in the next pass.
		all.stream().map(this::putStateIfAbsent).forEach(AgentState::updatePosition);
	}

	// Returns the state stored before this call; null when a new state had to be put
	private AgentState putStateIfAbsent(FreeSpaceMovementData m) {
		return this.agentStates.putIfAbsent(m.agent, new AgentState(m));
	}

	/**
	 * A group of at least two stuck agents with one leader allowed to move; the area is the convex
	 * hull of circles around the non-leaders and their trailers.
	 */
	private class Deadlock implements Serializable {
		private static final long serialVersionUID = 1;
		private static final double OVERLAP_FACTOR = 0.5D;
		private static final int STUCK_LIMIT = 3;
		@MireMexCustomSerialization
		private transient List<FreeSpaceMovementData> members;
		private Geometry area;
		@MireMexCustomSerialization
		private transient FreeSpaceMovementData leader;
		private int stuckCount;
		private final double clearanceScale;

		/**
		 * The area is built while no leader is set, so every member contributes a circle sized by
		 * its own width; checkLeader then picks the leader.
		 */
		Deadlock(List<FreeSpaceMovementData> members, double pixelsPerMeter) {
			this.members = members;
			members.forEach((m) -> {
				FreeSpaceDeadlockManager.this.putStateIfAbsent(m).deadlock = this;
			});
			this.clearanceScale = pixelsPerMeter;
			this.rebuildArea();
			this.checkLeader();
		}

		int size() {
			return this.members.size();
		}

		private void add(FreeSpaceMovementData m) {
			this.members.add(m);
			FreeSpaceDeadlockManager.this.putStateIfAbsent(m).deadlock = this;
		}

		private void checkLeader() {
			// A leader is replaced here only when there is none or its kinematics report stopped.
			if (this.leader == null || this.leader.kinematics.stopped) {
				this.chooseLeader();
			}

		}

		/**
		 * Picks any member other than the current leader that is moving and not blocked, falling
		 * back to the first member, which may be the current leader. An empty or disposed group
		 * throws.
		 */
		private void chooseLeader() {
			if (this.members != null && !this.members.isEmpty()) {
				this.setLeader(this.members.stream().filter((m) -> {
					return m != this.leader;
				}).filter((m) -> {
					return !m.kinematics.stopped;
				}).filter((m) -> {
					return !m.movementController.isBlockedBy(m.getTransporterExt());
				}).findAny().orElse(this.members.get(0)));
			} else {
				throw new RuntimeException();
			}
		}

		private void setLeader(FreeSpaceMovementData m) {
			// The stuck count resets only when the leader actually changes.
			if (this.leader != m) {
				this.leader = m;
				this.stuckCount = 0;
			}

		}

		/**
		 * Drops the leader if it left the area or stopped being a candidate, drops followers far
		 * from the area or no longer candidates, absorbs nearby stuck free agents, then advances
		 * the stuck count and rebuilds the area.
		 */
		void update(Collection<FreeSpaceMovementData> all, FreeSpaceDeadlockManager manager) {
			if (!this.isInsideArea(this.leader) || !manager.isFreeSpaceCandidate(this.leader)) {
				this.remove(this.leader.agent);
			}

			if (!this.isDissolved()) {
				Set<FreeSpaceMovementData> removed = null;
				Iterator iterator = this.members.iterator();

				while(iterator.hasNext()) {
					FreeSpaceMovementData m = (FreeSpaceMovementData)iterator.next();
					if (m != this.leader && (this.isFarFromArea(m) || !manager.isFreeSpaceCandidate(m))) {
						iterator.remove();
						FreeSpaceDeadlockManager.this.putStateIfAbsent(m).deadlock = null;
						if (removed == null) {
							removed = new HashSet<>();
						}

						removed.add(m);
					}
				}

				// An empty set lets the contains check below skip a null test; agents dropped in
				// this call are not re-added in the same pass.
				if (removed == null) {
					removed = Collections.emptySet();
				}

				iterator = all.iterator();

				while(iterator.hasNext()) {
					FreeSpaceMovementData m = (FreeSpaceMovementData)iterator.next();
					if (!removed.contains(m) && !manager.isInDeadlock(m.agent) && manager.isFreeSpaceCandidate(m) && manager.isNearAnchor(m) && !this.isFarFromArea(m)) {
						this.add(m);
					}
				}

				if (!this.isDissolved()) {
					// Counts passes in which the leader moved at most half its width; on the third
					// it is replaced. If the fallback returns the same leader, the count is not
					// reset and reselection repeats every pass.
					if (this.leader != null && FreeSpaceDeadlockManager.this.isNearAnchor(this.leader)) {
						++this.stuckCount;
						if (this.stuckCount >= 3) {
							this.chooseLeader();
						}
					}

					// Also fills the leader slot emptied when the leader was removed above.
					this.checkLeader();
					this.rebuildArea();
				}
			}
		}

		private boolean isFarFromArea(FreeSpaceMovementData m) {
			double distance = DistanceOp.distance(FreeSpaceDeadlockManager.toPointGeometry(m), this.area);
			// Far means beyond one agent width outside the area, e.g. width 1 m at 10 px/m gives
			// more than 10 px.
			return distance > m.agent.getWidth() * this.clearanceScale;
		}

		private boolean isInsideArea(FreeSpaceMovementData m) {
			return this.area.contains(FreeSpaceDeadlockManager.toPointGeometry(m));
		}

		/**
		 * Each circle uses (width + leaderWidth + 0.5) * scale, e.g. 1.0 m and 1.2 m at 10 px/m
		 * gives 27. When only the leader remains, no circle is built and the previous area is
		 * kept.
		 */
		private void rebuildArea() {
			Geometry contour = null;
			Iterator iterator = this.members.iterator();

			while(iterator.hasNext()) {
				FreeSpaceMovementData m = (FreeSpaceMovementData)iterator.next();
				if (m != this.leader) {
					Agent agent = m.agent;
					double width = agent.getWidth();
					double leaderWidth = this.leader == null ? width : this.leader.agent.getWidth();
					Point pos = agent.getXYZ();
					double radius = (width + leaderWidth + 0.5D) * this.clearanceScale;
					Geometry circle = FreeSpaceDeadlockManager.createCircle(pos.x, pos.y, radius);
					if (contour == null) {
						contour = circle;
					} else {
						contour = contour.union(circle);
					}

					// A tugger's trailers get their own circles so the area covers the whole
					// train.
					if (TuggerUtils.isTugger(m.getTransporterExt())) {
						for (Agent trailer : TuggerUtils.getTrailers(m.getTransporterExt())) {
							double trailerWidth = trailer.getWidth();
							Point trailerPos = trailer.getXYZ();
							double trailerRadius = (trailerWidth + leaderWidth + 0.5D) * this.clearanceScale;
							Geometry trailerCircle = FreeSpaceDeadlockManager.createCircle(trailerPos.x, trailerPos.y, trailerRadius);
							contour = contour.union(trailerCircle);
						}
					}
				}
			}

			if (contour != null) {
				this.area = contour.convexHull();
			}

		}

		/**
		 * Sets members to null, so isDissolved stays true and later use of the members fails.
		 */
		void dispose() {
			this.area = null;
			this.setLeader((FreeSpaceMovementData)null);
			Iterator iterator = this.members.iterator();

			while(iterator.hasNext()) {
				FreeSpaceMovementData m = (FreeSpaceMovementData)iterator.next();
				FreeSpaceDeadlockManager.this.putStateIfAbsent(m).deadlock = null;
			}

			this.members.clear();
			this.members = null;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[");

			for(int i = 0; i < this.members.size(); ++i) {
				FreeSpaceMovementData member = (FreeSpaceMovementData)this.members.get(i);
				sb.append(member);
				// The leader is marked with an asterisk.
				if (member == this.leader) {
					sb.append("*");
				}

				if (i < this.members.size() - 1) {
					sb.append(", ");
				}
			}

			sb.append("]");
			return sb.toString();
		}

		/**
		 * Removes the first member with this agent and clears its link, and clears the leader if
		 * it was that agent. Callers choose the new leader through checkLeader.
		 */
		void remove(Agent agent) {
			Iterator iterator = this.members.iterator();

			while(iterator.hasNext()) {
				FreeSpaceMovementData member = (FreeSpaceMovementData)iterator.next();
				if (member.agent == agent) {
					iterator.remove();
					FreeSpaceDeadlockManager.this.putStateIfAbsent(member).deadlock = null;
					break;
				}
			}

			if (this.leader.agent == agent) {
				this.setLeader((FreeSpaceMovementData)null);
			}

		}

		boolean isDissolved() {
			return this.members == null || this.members.size() < 2;
		}
	}

	/**
	 * Holds an agent's anchor position and its deadlock link; agent and deadlock are transient and
	 * serialized by custom means.
	 */
	private static class AgentState implements Serializable {
		private static final long serialVersionUID = 1;
		private Point lastPosition;
		@MireMexCustomSerialization
		private final transient Agent agent;
		@MireMexCustomSerialization
		private transient Deadlock deadlock;

		AgentState(FreeSpaceMovementData m) {
			this.agent = m.agent;
			// Recording the position at creation gives a newly registered agent an anchor at once.
			this.updatePosition();
		}

		void updatePosition() {
			this.lastPosition = this.agent.getPosition();
		}
	}
}
