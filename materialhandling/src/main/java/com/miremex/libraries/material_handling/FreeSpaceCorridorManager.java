/*
 * Runs one-way traffic in the narrow corridors of a level's navigation mesh. Each registered
 * transporter has a TransporterTrafficInfo. Each corridor gets a CorridorTrafficInfo on first use,
 * stored in the level grid's corridor info and holding the agents that pass and the heading they
 * share. update() decides, for each transporter in insertion order, whether it joins the passers
 * of the narrow corridor it is in or about to enter, or holds its position. leave() takes it out
 * of a corridor's passers, and removal, cancelled routes and refresh() all go through leave().
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.libraries.modules.navigation_mesh.NavMeshCorridor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One-way traffic of the free-space transporters of a level in the narrow corridors of its
 * navigation mesh (too narrow for two of them side by side): a transporter about to enter such a
 * corridor while the transporters passing it head the other way holds its position until they have
 * left; otherwise it joins them. The level grid tells which transporters are in which corridor.
 */
class FreeSpaceCorridorManager implements Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient LevelSystem levelSystem;
	@MireMexCustomSerialization
	private final transient Map<TransporterExtension, TransporterTrafficInfo> transporters = new LinkedHashMap<>();

	FreeSpaceCorridorManager(LevelSystem levelSystem) {
		this.levelSystem = levelSystem;
	}

	void addTransporter(TransporterExtension transporter) {
		// Registering a transporter twice keeps its existing traffic state.
		transporters.putIfAbsent(transporter, new TransporterTrafficInfo(transporter));
	}

	void removeTransporter(TransporterExtension transporter) {
		TransporterTrafficInfo info = transporters.remove(transporter);
		if (info != null) {
			info.leave();
		}
	}

	/** The transporter (its route cancelled) no longer passes or waits for a corridor. */
	void releaseReservation(TransporterExtension transporter) {
		TransporterTrafficInfo info = transporters.get(transporter);
		if (info != null) {
			info.leave();
		}
	}

	TransporterTrafficInfo getTrafficInfo(TransporterExtension transporter) {
		return transporters.get(transporter);
	}

	/** Decides again, from scratch, who passes and who waits. */
	void refresh() {
		// Every transporter leaves first, so all passing sets are empty. The transporters then
		// re-claim corridors in map order, and the first to claim a corridor sets its heading.
		transporters.values().forEach(TransporterTrafficInfo::leave);
		update();
	}

	void update() {
		transporters.values().forEach(TransporterTrafficInfo::update);
	}

	private CorridorTrafficInfo trafficOf(NavMeshCorridor corridor) {
		LevelCorridorInfo info = levelSystem.getLevelGrid().getCorridorInfo(corridor);
		// Created lazily and stored on the grid's corridor info, so all transporters share one
		// traffic record per corridor.
		if (info.trafficInfo == null) {
			info.trafficInfo = new CorridorTrafficInfo();
		}
		return info.trafficInfo;
	}

	/** Whether two transporters as wide as {@code halfWidth} (pixels) cannot pass each other in {@code corridor}. */
	private static boolean isNarrow(NavMeshCorridor corridor, double halfWidth) {
		// Width below two full transporter widths: with a half-width of 5 px, a corridor narrower
		// than 20 px counts as narrow.
		return corridor.getWidthInPx() < 4 * halfWidth;
	}

	/** The transporters passing a corridor, and their heading. */
	static class CorridorTrafficInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@MireMexCustomSerialization
		final transient Set<Agent> passing = new LinkedHashSet<>();
		/**
		 * Set by the first transporter to join an empty corridor, and kept while others join.
		 */
		double heading;

		/** The agent left the corridor. */
		void onAgentRemoved(Agent agent) {
			passing.remove(agent);
		}

		/** Whether a transporter heading {@code direction} (radians) goes the way of those passing. */
		boolean admits(double direction) {
			// An empty corridor admits any direction. Otherwise the normalized difference must be
			// under 90°, so with a heading of 0, a direction of 100° is refused.
			return passing.isEmpty() || Math.abs(ORCASolver.normalizeAngle(direction - heading)) < Math.PI / 2;
		}
	}

	/** Where one transporter stands in the corridor traffic. */
	class TransporterTrafficInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@MireMexCustomSerialization
		private final transient TransporterExtension transporter;
		/** The narrow corridor it passes or waits to enter, if any. */
		@MireMexCustomSerialization
		transient NavMeshCorridor corridor;
		/** It waits (stands at {@link #targetPoint}) until the corridor is free for it. */
		boolean holdPosition;
		Point targetPoint;

		TransporterTrafficInfo(TransporterExtension transporter) {
			this.transporter = transporter;
		}

		/** Whether the corridor traffic decides its movement now (it waits). */
		boolean isActive() {
			return holdPosition;
		}

		/**
		 * Whether the transporter with id {@code index} passes the corridor this one waits for:
		 * this one stands aside, so it does not steer round that one.
		 */
		boolean isAllowed(int index) {
			// True only while this transporter waits and the given id is among the passers of the
			// corridor it waits for.
			return holdPosition && corridor != null
					&& trafficOf(corridor).passing.stream().anyMatch(agent -> agent.getId() == index);
		}

		void update() {
			Agent agent = transporter.getAgent();
			double halfWidth = AgentUtils.getHalfWidthInPixels(agent);
			NavMeshCorridor current = levelSystem.getNavMeshGrid().findCorridor(agent.getX(), agent.getY());
			// A transporter that was passing and is now outside its corridor has left it, so it is
			// taken out of the passers.
			if (corridor != null && !holdPosition && current != corridor) {
				leave();
			}
			// the corridor just ahead of the transporter (half its length and a meter on)
			double ahead = agent.getLength(AgentConstants.METER) / 2 * levelSystem.toPixels(1, AgentConstants.METER)
					+ levelSystem.toPixels(1, AgentConstants.METER);
			double heading = agent.getRotation();
			NavMeshCorridor next = levelSystem.getNavMeshGrid().findCorridor(agent.getX() + ahead * Math.cos(heading), agent.getY() + ahead * Math.sin(heading));
			// The corridor it is in wins over the one ahead, and only narrow corridors count.
			NavMeshCorridor wanted = current != null && isNarrow(current, halfWidth) ? current
					: next != null && isNarrow(next, halfWidth) ? next : null;
			// Nothing changes when no narrow corridor is near, or when it already passes the
			// wanted corridor. A waiting transporter reaches this check each time so it can be let
			// in.
			if (wanted == null || wanted == corridor && !holdPosition) {
				return;
			}
			CorridorTrafficInfo traffic = trafficOf(wanted);
			corridor = wanted;
			// A transporter already among the passers stays in even if its heading has since
			// turned.
			if (traffic.admits(heading) || traffic.passing.contains(agent)) {
				if (traffic.passing.isEmpty()) {
					traffic.heading = heading;
				}
				traffic.passing.add(agent);
				holdPosition = false;
				targetPoint = null;
			} else if (!holdPosition) {
				holdPosition = true;
				// The position is captured only when waiting starts, so the target does not drift
				// on later updates.
				targetPoint = agent.getXYZ();
			}
		}

		/** It no longer passes or waits for its corridor. */
		void leave() {
			if (corridor != null) {
				// Only the corridor it is tied to is updated; removing an agent that is not among
				// the passers changes nothing.
				trafficOf(corridor).onAgentRemoved(transporter.getAgent());
			}
			corridor = null;
			holdPosition = false;
			targetPoint = null;
		}
	}
}
