package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.CoreMath;

import java.io.Serializable;

public class NavMeshFunnelAlgorithm implements Serializable {

	private static final long serialVersionUID = 1L;

	private double eps = 0.1;

	public NavMeshFunnelAlgorithm setEPS(double eps) {
		this.eps = eps;
		return this;
	}

	/**
	 * Smooths the whole route, from its start to the end of its last movement. The exact flag is
	 * passed on as the all flag.
	 */
	public void stringPull(RouteData route, double radius, boolean exact) {
		Position from = route.getLocationAtOffset(0.0, AgentConstants.METER, null).getPosition();
		IMovement last = route.getLastMovement();
		Position to = last.getLocationAtOffset(last.distance(AgentConstants.METER), AgentConstants.METER).getPosition();
		stringPull(route, 0, route.size() - 1, from, to, radius, exact);
	}

	/** Smooth elements of route [start..end] with funnel algorithm. A route must be organized as a sequence of blocks,
	 * where each block have structure:
	 * (gate movement | move to the next gate)+ (move from last gate to the block destination)
	 * Portals are stored in NavMeshPlainMovement instances. Possibly, consecutive blocks may share the same gate
	 * without the above movements in-between.
	 *
	 * @param route - route to smooth
	 * @param start - first movement to smooth in route;
	 * @param end - last movement to smooth in route;
	 * @param from -  starting point for smooth
	 * @param to -  destination point for smooth
	 * @param radius - distance in meters to keep from the ends of the portals on route
	 * @param all - if true, then all movements in the route from current indexes start..end are smoothed, otherwise only the first block will be affected
	 */
	public void stringPull(RouteData route, int start, int end, Point from, Point to, double radius, boolean all) {
		Point pa = from;
		int ia = start;
		for (int i = start; i <= end; i++) {
			IMovement move = route.getMovement(i);
			if (move instanceof PortMovement) {
				PortMovement m = (PortMovement)move;
				LevelGate gate = (LevelGate)m.getTarget();
				if (ia == i) {
					// finish last route, move to the new gate
				} else {
					LevelGate source = (LevelGate)m.getSource();
					// When the gate is the second movement, the first block ends at the point of
					// the preceding portal nearest to from.
					if (i == 1) {
						Point a1 = new Point();
						IMovement prev = route.getMovement(i - 1);
						if (prev instanceof NavMeshPlainMovement) {
							Point l = ((NavMeshPlainMovement)prev).getPortal().getLeft();
							Point r = ((NavMeshPlainMovement)prev).getPortal().getRight();
							a1 = Utilities.getNearestPointOnSegment(a1, l.x, l.y, r.x, r.y, from.x, from.y);
						}
						funnel(route, ia, i - 1, pa, a1, radius);
					} else {
						// Later blocks end at the source gate centroid. A block that would cover
						// only the movement at start is skipped.
						if (start != i - 1) funnel(route, ia, i - 1, pa, source.getCentroid(), radius);
					}
					// Without all, only the first block is smoothed.
					if (!all) return;
					// start new route
				}
				// The next block starts after the gate movement, from the gate centroid.
				ia = i + 1;
				pa = gate.getCentroid();
			}
		}
		// The last block always runs to to.
		funnel(route, ia, end, pa, to, radius);
	}

	/**
	 * Funnel pass over portals start..end. It keeps apex pa with left and right funnel edges. When
	 * a portal end crosses the opposite edge, that edge's end is written as a corner into its
	 * movement target and the scan restarts there. Targets left unmarked are filled in afterwards
	 * by resolveCorners.
	 */
	private void funnel(RouteData route, int start, int end, Point from, Point to, double radius) {
		Point pa, segl = from, segr = from, pl, pr;
		int lind = start, rind = start, ll, rr;
		pa = from;
		int n = end;

		Point mleft = null, mright = null;

		ll = lind;
		rr = rind;
		markUnresolved(route, start, end);

		Point pb = null;
		// The loop runs one step past the last portal. At n + 1 the destination acts as a
		// zero-width portal.
		for(int i = start; i <= n + 1; ++i) {
			// Portal end points; past the last portal both are the destination.
			if(i == n + 1) {
				pr = to;
				pl = to;
			} else {
				INavMeshPortal portal = ((NavMeshPlainMovement)route.getMovement(i)).getPortal();
				if (portal == null) {
					continue;
				}
				pr = portal.getRight(radius, AgentConstants.METER, null);
				pl = portal.getLeft(radius, AgentConstants.METER, null);
			}

			// Update left vertex.
			if(CoreMath.triarea2(pa, segl, pl) <= 0.0f) {
				if(CoreMath.vequal(pa, segl, eps) || CoreMath.triarea2(pa, segr, pl) > 0.0f) {
					// Reaching the destination without a crossing ends the scan and leaves the
					// remaining targets to resolveCorners.
					if (i == n + 1) break;
					// Tighten the funnel.
					segl = pl;
					ll = i;
				} else {
					// Left over right, insert right to path and restart scan from portal right point.
					((NavMeshPlainMovement)route.getMovement(rr)).getTarget().setLocation(segr);
					pa = segr;

					// restart search
					ll = rr = i = rr;
					segr = pa;
					segl = pa;
					continue;
				}
			}

			// Update right vertex.
			if(CoreMath.triarea2(pa, segr, pr) >= 0.0f) {
				if(CoreMath.vequal(pa, segr, eps) || CoreMath.triarea2(pa, segl, pr) < 0.0f) {
					if (i == n + 1) break;
					// Tighten the funnel.
					segr = pr;
					rr = i;
				} else {
					// Right over left, insert left to path and restart scan from portal left point.
					((NavMeshPlainMovement)route.getMovement(ll)).getTarget().setLocation(segl);
					pa = segl;

					//restart search
					ll = rr = i = ll;
					segr = pa;
					segl = pa;
					continue;
				}
			}
		}

		// resolve residual vals
		resolveCorners(route, start, end, from, to, radius);
		// Must run after the targets are final, because sources are copied from them.
		syncSourcePositions(route, start, end);
	}

	// mark portal targets as unresolved with NaN z
	private void markUnresolved(RouteData route, int start, int end) {
		for (int i = start; i <= end; i++) {
			NavMeshPlainMovement move = (NavMeshPlainMovement)route.getMovement(i);
			if (move.getPortal() != null) {
				move.getTarget().z = Float.NaN;
			}
		}
	}

	// place each unresolved portal target on the segment between the surrounding resolved points;
	// a NaN z marks targets that are not resolved yet
	private void resolveCorners(RouteData route, int start, int end, Point from, Point to, double radius) {
		Point das = new Point(), ps = from;
		Point left = null, right = null, p = null, ort = null;
		for (int i = start; i <= end; i++) {
			NavMeshPlainMovement move = (NavMeshPlainMovement)route.getMovement(i);
			if (move.getPortal() == null) continue;
			if (Double.isNaN(move.getTarget().z)) {
				// resolve corner
				p = findNextFixed(route, i, end, to);
				int d = i;
				for (; i <= end; i++) {
					move = (NavMeshPlainMovement)route.getMovement(i);
					if (move.getPortal() == null) continue;
					if (!Double.isNaN(move.getTarget().z)) {
						ps = move.getTarget();
						d = i;
						break;
					}
					INavMeshPortal portal = move.getPortal();
					right = portal.getRight(radius, AgentConstants.METER, null);
					left = portal.getLeft(radius, AgentConstants.METER, null);
					// An unresolved target goes where the straight line from ps to p crosses the
					// inset portal segment.
					ort = CoreMath.intersectionSegments(
							ps.x, ps.y, p.x, p.y,
							right.x, right.y, left.x, left.y, das);
					if (ort != null) {
						((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(ort);
					} else {
						// With no crossing, an end point that coincides with from or to within eps
						// wins. Otherwise the choice is between the portal point nearest to to and
						// the end nearer to the from–to line.
						if (from.equals(right, eps) || to.equals(right, eps)) {
							//set right
							((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(right);
						} else if (from.equals(left, eps) || to.equals(left, eps)) {
							//set left
							((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(left);
						} else {
							Point nearest = Utilities.getNearestPointOnSegment(null, right.x, right.y, left.x, left.y, to.x, to.y);
							double l2 = Utilities.getDistanceFromPointToSegment(right.x, right.y, left.x, left.y, nearest.x, nearest.y);
							double d1 = Utilities.getDistanceFromPointToSegment(from.x, from.y, to.x, to.y, right.x, right.y);
							double d2 = Utilities.getDistanceFromPointToSegment(from.x, from.y, to.x, to.y, left.x, left.y);

							if ((l2 < d1 && l2 < d2)) {
								((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(nearest);
							} else if (d1 <= d2) {
								((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(right);
							} else {
								((NavMeshPlainMovement)route.getMovement(i)).getTarget().setLocation(left);
							}
						}
					}
				}
				// The outer scan resumes after the resolved target that ended this run.
				i = d;
			} else {
				ps = move.getTarget();
			}
		}
	}

	/**
	 * Returns the first portal target in start..end whose z is not NaN, otherwise def.
	 */
	private static Point findNextFixed(RouteData route, int start, int end, Point def) {
		for (int i = start; i <= end; i++) {
			NavMeshPlainMovement move = (NavMeshPlainMovement)route.getMovement(i);
			if (move.getPortal() == null) continue;
			if (!Double.isNaN(move.getTarget().z)) return move.getTarget();
		}
		return def;
	}

	/** Sets the source of each plain movement to the target of the preceding movement, over route[start-1..end+1]. */
	private void syncSourcePositions(RouteData route, int start, int end) {
		Position prev = null;
		int ia = start;
		// Widens the range by one on each side, within route bounds, so the movements bordering
		// the smoothed part also get their sources updated.
		if (ia > 0) ia--;
		if (end < route.size() - 1) end++;
		for (int i = ia; i <= end; i++) {
			IMovement move = route.getMovement(i);
			if (move instanceof PortMovement) {
				prev = ((PortMovement)move).getTargetPosition();
			} else {
				NavMeshPlainMovement m = (NavMeshPlainMovement)route.getMovement(i);
				if (prev != null) m.getSource().setLocation((Point)prev);
				if (m.getPortal() == null) {
					// A movement without a portal breaks the chain, so the following movement
					// keeps its own source.
					prev = null;
				} else {
					prev = m.getTarget();
				}
			}
		}
	}

}
