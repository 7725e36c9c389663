package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.AbstractRoadConnectableElement;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadConnectionPoint;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The Route class encapsulated an automatically or manually created route.
 */
public class Route implements Serializable {

	/**
	 * Creates a new Route.
	 *
	 * @param network The road network it belongs to
	 * @param plan The route it represents.
	 * @param startMarkup The start markup of the route
	 */
	Route(RoadNetworkDescriptor network, RoadEdgeRefs plan, AbstractRoadMarkup startMarkup) {
		// network is transient. Only getLength(LengthUnits) reads it; the other getters work
		// without it.
		this.network = network;
		this.plan = plan;
		this.startMarkup = startMarkup;
	}

	/**
	 * Returns a list of roads, which the route goes through.
	 *
	 * @return a list of roads, which the route goes through.
	 * @see getIntersections()
	 */
	public List<Road> getRoads() {
		// The first call computes the route and caches it. Later changes to the network are not
		// reflected.
		ensureComputed();
		// This is a read-only view of the cached list, not a copy.
		return Collections.unmodifiableList(roads);
	}

	/**
	 * Returns a list of intersections, which the route goes through.
	 *
	 * @return a list of intersections, which the route goes through.
	 * @see getRoads()
	 */
	public List<Intersection> getIntersections() {
		ensureComputed();
		return Collections.unmodifiableList(intersections);
	}

	/**
	 * Returns the length of this route in active markup length units.
	 *
	 * @return the length of this route in active markup length units.
	 * @see getLength(LengthUnits)
	 */
	public double getLength() {
		ensureComputed();
		return length;
	}

	/**
	 * Returns the route length in specified length units.
	 *
	 * @param units the units to get the length in.
	 * @return the route length in specified length units.
	 * @see getLength()
	 */
	public double getLength(LengthUnits units) {
		return network.fromLengthUnits(getLength(), units);
	}

	/**
	 * Forms a list of roads and intersections the route goes through,
	 * and evaluates its total length in active length units.
	 */
	private void computeRoute() {
		// length is accumulated with += and never reset here, so this must run only once per
		// Route. ensureComputed guarantees that.
		roads = new LinkedList<>();
		intersections = new LinkedList<>();
		markups = new LinkedList<>();

		// Start recording the route if it was given with a start point.
		if (startMarkup != null && startMarkup instanceof AbstractRoadSidePart) {
			AbstractRoadSidePart part = (AbstractRoadSidePart) startMarkup;

			markups.add(startMarkup);
			addElement(part.getRoad());

			if (part.isOnForwardSide()) {
				length += roadLength(part.getRoad()) - sidePartOffset(part);

			} else {
				length += sidePartOffset(part);
			}
		}

		// Add markups from the graph.
		if (plan.graph != null) {
			List<Graph<LogicalRoadGraphNode, RoadSegment>.Node> nodes = plan.graph.getNodes();
			List<Graph<LogicalRoadGraphNode, RoadSegment>.Arc> arcs = plan.graph.getArcs();

			// The last node is skipped. The route's final road comes from the end part or the
			// reverse lane below. With no nodes, the loop does not run.
			for (int i = 0; i < nodes.size() - 1; i++) {
				LogicalRoadGraphNode node = nodes.get(i).getValue();
				if (node != null) {
					List<RoadNode> edges = node.getEdges();
					if (edges != null && !edges.isEmpty()) {
						// Only the first edge is considered.
						RoadConnectionPoint p = edges.get(0).getEndPoint();
						if (p != null) {
							AbstractRoadConnectableElement e = p.getOwner();

							boolean added = addElement(e);

							if (e instanceof Road) {
								Road r = (Road) e;
								// For roads, add its entire length.
								if (added) {
									length += roadLength(r);
								}
							} else if (e instanceof Intersection && arcs.size() > i) {
								Intersection intersection = (Intersection) e;
								RoadSegment logicalArc = arcs.get(i).getValue();

								// For intersections, add the average length of the guidelines of the arc.
								length += averageLength(logicalArc);
							}
						}
					}
				}
			}
		}
		// and add an end part data if presents.
		AbstractRoadSidePart endPart = findSidePart(plan);
		// Example: a forward end part with offset 30 and length 4 ends at 32. A new road adds 32,
		// and an already counted road of 100 subtracts 68, leaving 32.
		if (endPart != null) {
			boolean added = addElement(endPart.getRoad());
			markups.add(endPart);

			// if the end road is new, add the distance up to the end part,
			// otherwise remove the part of the already counted road beyond it.
			if (added) {
				if (endPart.isOnForwardSide()) {
					length += sidePartOffset(endPart);
				} else {
					length += roadLength(endPart.getRoad()) - sidePartOffset(endPart);
				}
			} else {
				if (endPart.isOnForwardSide()) {
					length -= roadLength(endPart.getRoad()) - sidePartOffset(endPart);
				} else {
					length -= sidePartOffset(endPart);
				}
			}
		} else if (plan.endLane != null) {
			Road road = roadOf(plan.endLane);
			if (road != null) {
				boolean added = addRoad(road);
				if (added) {
					length += roadLength(road);
				}
			}
		}
	}

	/**
	 * Makes sure that the route is ready for fetching its road and intersection list.
	 */
	private void ensureComputed() {
		if (!computed) {
			computeRoute();
			computed = true;
		}
	}

	/**
	 * Adds given element to the route in case it is a road or an intersection.
	 *
	 * @param e The element to add.
	 * @return {@code true} if given element got added, {@code false} otherwise.
	 */
	private boolean addElement(AbstractRoadConnectableElement e) {
		// Any other element type is neither recorded nor counted.
		if (e instanceof Road) {
			return addRoad((Road) e);

		} else if (e instanceof Intersection) {
			// Unlike roads, intersections are never de-duplicated.
			intersections.add((Intersection) e);
			markups.add(e);
			return true;
		}
		return false;
	}

	/**
	 * Retrieves a road, on which given lane belongs.
	 *
	 * @param lane The lane to extract road from.
	 * @return road, on which given lane belongs, or {@code null} if lane is not on road.
	 */
	private Road roadOf(MultilaneRoadSegment lane) {
		AbstractRoadMarkup markup = lane.getMarkup();
		if (markup instanceof Road) {
			return (Road) markup;
		}
		return null;
	}

	/**
	 * Adds given road to a route in case it is a new information.
	 *
	 * @param r The road to add.
	 * @return {@code true} if given road got added, or {@code false} if it was duplicating a last element.
	 */
	private boolean addRoad(Road r) {
		// Only an immediate repeat of the last markup is suppressed. The same road after an
		// intersection is added again.
		if (!markups.isEmpty() && markups.get(markups.size() - 1) == r) {
			return false;
		}
		roads.add(r);
		markups.add(r);
		return true;
	}

	/**
	 * Retrieves a side part, on which a route ends.
	 *
	 * @param plan A routing result to get last part from.
	 * @return last part of the route given by specified plan, or {@code null}
	 * if there is none.
	 */
	private static AbstractRoadSidePart findSidePart(RoadEdgeRefs plan) {
		AbstractRoadSidePart res = null;
		// roadSidePart takes precedence over roadPart.
		if (plan.roadSidePart != null) {
			res = plan.roadSidePart.createSidePart();
		} else if (plan.roadPart != null) {
			res = plan.roadPart.getStopLine();
		}
		return res;
	}

	/**
	 * Evaluates length of given physical arc.
	 *
	 * @param guideline Physical arc to evaluate.
	 * @return length of given physical arc.
	 */
	private static double lengthOf(Guideline guideline) {
        return guideline.getSegments().stream()
                .mapToDouble(LineSegment::getLength)
                .sum();
    }

	/**
	 * Evaluates length of given road.
	 *
	 * @param road Road to evaluate.
	 * @return length of given road.
	 */
	private static double roadLength(Road road) {
		return road.getAxisMarkupSegments().stream()
				.mapToDouble(MarkupSegment::length)
				.sum();
	}

	/**
	 * Evaluates average length of guidelines of given logical arc.
	 *
	 * @param arc Arc to evaluate.
	 * @return average length of guidelines of given logical arc.
	 */
	private static double averageLength(RoadSegment arc) {
	    return arc.getGuidelines().stream()
                .mapToDouble(Route::lengthOf)
                .average()
                .orElse(0);
    }

	/**
	 * Returns a length from the beginning of a geometry axis to a position
	 * on a side part of this route.
	 *
	 * @param f Side part to evaluate offset for.
	 * @return length from the beginning of a geometry axis to a position
	 * on a given side part.
	 */
	private static double sidePartOffset(AbstractRoadSidePart f) {
		// This is the middle of the part along the axis. Offset 30 and length 4 give 32 forward
		// and 28 backward.
		double mult = f.isOnForwardSide() ? 1 : -1;
		return f.getOffset() + mult * f.getLength() / 2;
	}

	@Override
	public String toString() {
		ensureComputed();
		StringBuilder b = new StringBuilder("ROUTE: ");
		// An empty route prints "ROUTE: EMPTY" and no names.
		if (markups.isEmpty()) {
			b.append("EMPTY");
		}
		markups.forEach(m -> b.append("\n\t").append(m.getName()));
		return b.toString();
	}

	private RoadEdgeRefs plan;
	@MireMexCustomSerialization
	private transient RoadNetworkDescriptor network;
	private AbstractRoadMarkup startMarkup;

	private boolean computed;

	private List<Intersection> intersections;
	private List<Road> roads;
	private double length;

	private List<AbstractRoadMarkup> markups;

	private static final long serialVersionUID = 1L;
}
