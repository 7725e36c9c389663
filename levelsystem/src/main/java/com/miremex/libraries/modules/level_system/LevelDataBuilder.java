/*
 * Builds a LevelData for one level in a fixed sequence. It stretches qualifying gates, collects
 * area nodes with access or speed restrictions and all network paths, and pads the level's
 * bounding rectangle into an envelope. It then turns obstacles, the envelope's four sides and the
 * area nodes into constraints, builds path and restricted-area records, and links each path to the
 * areas it lies in or crosses. Finally it drops crossing records that coincide at shared path
 * nodes. The setters return this for chaining and take effect only if called before build().
 * Offsets along paths are measured in meters.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.BoundingRectangle;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PathConnector;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.libraries.modules.core.CoreMath;
import com.miremex.libraries.modules.core.JTSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

class LevelDataBuilder {
	private final Level level;
	/**
	 * Padding in pixels added on every side of the level's bounding rectangle;
	 * setBoundingOffset(double, LengthUnits) converts a length into this unit.
	 */
	private double boundingOffset = 50.;
	private boolean optimizeConstraints = true;
	private double optimizerEps = 1e-4;
	/**
	 * Tolerance in meters used to decide whether an intersection lies at a path's start or end,
	 * and whether two intersections share a location.
	 */
	private double intersectionEps = 1e-4;
	private double optimizerTolerance = 2.;
	/**
	 * Distance in meters stepped along a path on either side of an intersection to test which side
	 * is inside the area.
	 */
	private double probeOffset = 0.1;
	/**
	 * Passed to PathDataBuilder as its extrapolation and, negated, to the end extrapolation in
	 * computeIntersections.
	 */
	private double extension = 0.5;

	LevelDataBuilder(Level level) {
		this.level = level;
	}

	Level getLevel() {
		return level;
	}

	public LevelDataBuilder setBoundingOffset(double offset, LengthUnits units) {
		setBoundingOffset(toPixels(offset, units));
		return this;
	}

	LevelDataBuilder setBoundingOffset(double offset) {
		boundingOffset = offset;
		return this;
	}

	LevelDataBuilder setOptimizerEps(double optimizerEps) {
		this.optimizerEps = optimizerEps;
		return this;
	}

	LevelDataBuilder setOptimizerTolerance(double optimizerTolerance) {
		this.optimizerTolerance = optimizerTolerance;
		return this;
	}

	LevelDataBuilder setOptimizeConstraints(boolean optimizeConstraints) {
		this.optimizeConstraints = optimizeConstraints;
		return this;
	}

	LevelData build() {
		// Gates are adjusted first because buildConstraints reads the same gates. Constraints are
		// needed for the restricted-area records, and linking must fill the intersections before
		// pruning reads them.
		adjustGateEnds();
		List<AreaNode<?>> nodes = collectAreaNodes();
		List<IPath<?>> paths = collectPaths();
		Envelope envelope = computeEnvelope();
		List<Constraint> constraints = buildConstraints(envelope, nodes);
		List<PathData> pathDataList = buildPathData(paths);
		List<RestrictedAreaData> areaDataList = buildRestrictedAreaData(nodes, constraints);
		linkPathsToRestrictedAreas(areaDataList, pathDataList);
		pruneIntersections(areaDataList, pathDataList);
		return new LevelData(level, envelope, constraints, pathDataList, areaDataList);
	}

	/**
	 * Slightly extends both ends of gates whose left and right ends lie at the gate's own end points
	 */
	private void adjustGateEnds() {
		double width = 0.05;
		// 0.05 meters converted to pixels through the level's space.
		final double oneMeter = level.getSpace().toPixels(width, AgentConstants.METER);
		for (LevelGate gate : level.getGates()) {
			// Only gates whose left point equals the gate origin exactly in 2D and whose right
			// point equals (x + dx, y + dy) exactly are stretched.
			if (gate.getLeft().equals2D(gate.getXYZ(), 0.) && gate.getRight().x == gate.getX() + gate.getDx() && gate.getRight().y == gate.getY() + gate.getDy()) {
				Point right = gate.getRight();
				Point left = gate.getLeft();
				Point stretchedRight = LevelSystemUtils.extrapolate(right, left, right, oneMeter, right);
				// The stretched right point, not the original one, is the reference when extending
				// the left end.
				LevelSystemUtils.extrapolate(left, stretchedRight, left, oneMeter, left);
			}
		}
	}

	private Envelope computeEnvelope() {
		BoundingRectangle r = level.getBoundingRectangle();
		// Example: a rectangle from x 0 to 100 with an offset of 50 gives an envelope from -50 to
		// 150.
		double minx = r.getMinX() - boundingOffset;
		double maxx = r.getMaxX() + boundingOffset;
		double miny = r.getMinY() - boundingOffset;
		double maxy = r.getMaxY() + boundingOffset;
		return new Envelope(minx, maxx, miny, maxy);
	}

	private List<Constraint> buildConstraints(Envelope envelope, Collection<? extends AreaNode<?>> areaNodes) {
		List<Obstacle> allObstacles = new ArrayList<>(level.getObstacles());
		allObstacles.addAll(createBoundaryObstacles(envelope));
		// Level obstacles plus the four sides of the envelope, together with the restricted area
		// nodes, make up the regular constraints.
		List<Constraint> constraints = new ConstraintBuilder().addObstacles(allObstacles).addAreaNodes(areaNodes).build();
		//check for invalid gates
		final ConstraintBuilder gateConstraints = new ConstraintBuilder();
		level.getGates().forEach(gateConstraints::addLevelGate);
		// An effectively final alias is needed for the lambda, because constraints is reassigned
		// below.
		List<Constraint> merged = constraints;
		// anyMatch stops at the first gate that intersects a constraint, so one build logs at most
		// one warning; the boolean result is not used.
		gateConstraints.build().stream().anyMatch(lg -> {
			if (merged.stream().anyMatch(c -> lg.getGeometry().intersects(c.getGeometry()))) {
				((Agent) level.getOwner()).warning("LevelGate %s intersects with an obstacle or a boundary of AreaNode with access/speed restriction. This may cause routing problems.",
						lg.findUserObjects(LevelGate.class));
				return true;
			}
			return false;
		});

		//optimize only regular constraints
		if (optimizeConstraints) {
			ConstraintOptimizer optimizer = new ConstraintOptimizer();
			optimizer.setEPS(optimizerEps)
					.setTolerance(optimizerTolerance)
					.addConstraints(constraints);
			// The optimizer's output replaces the list, so build() stores the optimized
			// constraints.
			constraints = optimizer.optimize();
		}

		return constraints;
	}

	private List<Obstacle> createBoundaryObstacles(Envelope envelope) {
		// The four obstacles run bottom, right, top, left, closing the envelope's outline. A null
		// envelope yields an empty list.
		List<Obstacle> boundaryObstacles = new ArrayList<>(4);
		if (envelope != null) {
			Point bbl = new Point(envelope.getMinX(), envelope.getMinY());
			Point bbr = new Point(envelope.getMaxX(), envelope.getMinY());
			Point btr = new Point(envelope.getMaxX(), envelope.getMaxY());
			Point btl = new Point(envelope.getMinX(), envelope.getMaxY());
			boundaryObstacles.add(new Obstacle(bbl, bbr));
			boundaryObstacles.add(new Obstacle(bbr, btr));
			boundaryObstacles.add(new Obstacle(btr, btl));
			boundaryObstacles.add(new Obstacle(btl, bbl));
		}
		return boundaryObstacles;
	}

	private List<PathData> buildPathData(Collection<? extends IPath<?>> paths) {
		return new PathDataBuilder()
				.setExtrapolation(extension)
				.addPaths(paths)
				.build();
	}

	private List<RestrictedAreaData> buildRestrictedAreaData(Collection<? extends AreaNode<?>> areaNodes, Collection<? extends Constraint> constraints) {
		return new RestrictedAreaDataBuilder()
				.addAreaNodes(areaNodes)
				.addConstraints(constraints)
				.build();
	}

	/**
	 * Links are first gathered per area in insertion-ordered sets, so a path found more than once
	 * for the same area is linked only once.
	 */
	private void linkPathsToRestrictedAreas(List<RestrictedAreaData> restrictedAreas, List<PathData> paths) {
		Map<RestrictedAreaData, Set<PathData>> restrictedAreaPaths = new LinkedHashMap<>();
		for (RestrictedAreaData area : restrictedAreas) {
			for (PathData path : paths) {
				// A path lying wholly inside the area is linked without any intersection record.
				if (isPathWithin(path, area)) {
					restrictedAreaPaths.computeIfAbsent(area, t -> new LinkedHashSet<>()).add(path);
				} else {
					List<RestrictedAreaMovementIntersection> intersections = computeIntersections(path, area);
					for (RestrictedAreaMovementIntersection i : intersections) {
						path.getRestrictedAreaIntersection().add(i);
						// Each intersection record stays on the path, and the path is grouped
						// under the area that the record names.
						restrictedAreaPaths.computeIfAbsent(i.getRestrictedAreaData(), t -> new LinkedHashSet<>()).add(path);
					}
				}
			}
		}
		// Both directions of each link are written here: the area lists the path, and the path
		// lists the area.
		for (Map.Entry<RestrictedAreaData, Set<PathData>> entry : restrictedAreaPaths.entrySet()) {
			RestrictedAreaData area = entry.getKey();
			Set<PathData> areaPaths = entry.getValue();
			area.getPathData().addAll(areaPaths);
			areaPaths.forEach(p -> p.getRestrictedAreaData().add(area));
		}
	}

	private boolean isPathWithin(PathData path, RestrictedAreaData area) {
		return path.getGeometry().within(area.getGeometry());
	}

	private void pruneIntersections(List<RestrictedAreaData> restrictedAreas, List<PathData> paths) {
		// Gathers the intersection records of every path into one list, so coincident ones can be
		// matched across paths.
		List<RestrictedAreaMovementIntersection> intersections = paths.stream()
				.flatMap(pd -> pd.getRestrictedAreaIntersection().stream())
				.collect(Collectors.toList());

		Collection<RestrictedAreaMovementIntersection> coincidentIntersections = findCoincidentIntersections(intersections);

		for (RestrictedAreaMovementIntersection intrs : coincidentIntersections) {
			removeIntersection(intrs, restrictedAreas, paths);
		}
	}

	private void removeIntersection(RestrictedAreaMovementIntersection intersection, List<RestrictedAreaData> restrictedAreas, List<PathData> paths) {
		for (PathData path : paths) {
			// Paths are matched by reference to the intersection's path.
			if (path.getPath() != intersection.getPath()) {
				continue;
			}

			path.getRestrictedAreaIntersection().remove(intersection);

			RestrictedAreaData restrictedArea = intersection.getRestrictedAreaData();

			// The area–path link is dropped only when the path has no other intersection left with
			// that area.
			if (!path.getRestrictedAreaIntersection().stream().anyMatch(i -> i.getRestrictedAreaData() == restrictedArea)) {
				path.getRestrictedAreaData().remove(restrictedArea);
				restrictedArea.getPathData().remove(path);
			}
		}
	}

	private Collection<RestrictedAreaMovementIntersection> findCoincidentIntersections(List<RestrictedAreaMovementIntersection> intersections) {
		if (intersections == null || intersections.isEmpty()) {
			return Collections.emptyList();
		}

		Collection<RestrictedAreaMovementIntersection> result = new LinkedList<>();

		for (RestrictedAreaMovementIntersection intrs : intersections) {
			// Records already returned as connected to an earlier one are skipped, so they are not
			// collected again.
			if (result.contains(intrs)) {
				continue;
			}

			result.addAll(findConnectedIntersections(intrs, intersections));
		}

		return result;
	}

	/**
	 * Assuming passed intersection is near start or end of a path, finds coincident intersections of the neighbouring paths
	 * corresponding to the same RestrictedAreaNode at the same location.
	 */
	private Collection<RestrictedAreaMovementIntersection> findConnectedIntersections(
			RestrictedAreaMovementIntersection intersection,
			Collection<RestrictedAreaMovementIntersection> allIntersections) {
		{
			IMovement m = intersection.getMovement();

			if (!(m instanceof PathMovement)) {
				return Collections.emptyList();
			}

			PathMovement pathMovement = (PathMovement) m;
			Path path = (Path) pathMovement.getPath();

			Node node;
			int outDir;
			// The end is tested first, so on a path shorter than intersectionEps an intersection
			// counts as near the end.
			if (isNearEnd(intersection)) {
				node = path.getTarget();
				// outDir points from the node back along this path: -1 from the target, +1 from
				// the source.
				outDir = -1;
			} else if (isNearStart(intersection)) {
				node = path.getSource();
				outDir = 1;
			} else {
				return Collections.emptyList();
			}

			if (!(node instanceof PointNode)) {
				return Collections.emptyList();
			}

			PointNode pointNode = (PointNode) node;

			// At a node with a nonzero radius, any intersection of a connected internal path with
			// the same area at the same point matches, with no inside test.
			if (pointNode.getRadius() != 0) {
				Collection<?> connectedPaths = pointNode.getConnectedInternalPaths(path);

				return allIntersections.stream()
						.filter(i -> connectedPaths.contains(i.getPath()))
						.filter(i -> i.getRestrictedAreaData() == intersection.getRestrictedAreaData())
						.filter(i -> isSameLocation(i, intersection))
						.collect(Collectors.toList());
			} else {
				// At a zero-radius node, nothing matches if this path is inside the area just past
				// the crossing, looking back along itself.
				if (isInsideAtOffset(intersection, outDir)) {
					return Collections.emptyList();
				}

				Collection<?> connectedPaths = pointNode.getConnectedExternalPaths(path);

				return allIntersections.stream()
						.filter(i -> connectedPaths.contains(i.getPath()))
						.filter(i -> i.getRestrictedAreaData() == intersection.getRestrictedAreaData())
						.filter(i -> isSameLocation(i, intersection))
						.filter(i -> (isNearStart(i) && isInsideAtOffset(i, 1)) || (isNearEnd(i) && isInsideAtOffset(i, -1)))
						.collect(Collectors.toList());
			}
		}
	}

	private boolean isSameLocation(RestrictedAreaMovementIntersection i1, RestrictedAreaMovementIntersection i2) {
		double o1 = clampedOffset(i1);
		double o2 = clampedOffset(i2);

		Point p1 = ((Path) i1.getPath()).getPointAtOffset(o1, AgentConstants.METER, new Point());
		Point p2 = ((Path) i2.getPath()).getPointAtOffset(o2, AgentConstants.METER, new Point());

		return p1.equals2D(p2, intersectionEps);
	}

	/**
	 * Snaps offsets within intersectionEps of either end onto that end. Example: on a 10 m path,
	 * 9.99995 becomes 10 and 0.00003 becomes 0.
	 */
	private double clampedOffset(RestrictedAreaMovementIntersection intersection) {
		double offset = intersection.getOffset(AgentConstants.METER);
		if (offset < intersectionEps) {
			offset = 0.;
		} else if (Math.abs(offset - intersection.getPath().length(AgentConstants.METER)) < intersectionEps) {
			offset = intersection.getPath().length(AgentConstants.METER);
		}
		return offset;
	}

	private boolean isNearStart(RestrictedAreaMovementIntersection i) {
		return i.getOffset(AgentConstants.METER) < intersectionEps;
	}

	private boolean isNearEnd(RestrictedAreaMovementIntersection i) {
		return Math.abs(i.getOffset(AgentConstants.METER) - i.getPath().length(AgentConstants.METER)) < intersectionEps;
	}

	private boolean isInsideAtOffset(RestrictedAreaMovementIntersection i, int outDir) {
		double offset = i.getOffset(AgentConstants.METER);
		// signum maps any positive outDir to 1 and any negative one to -1, so the probe is always
		// exactly probeOffset meters away.
		int dir = (int) Math.signum(outDir);
		Path path = (Path) i.getPath();

		Point p = path.getPointAtOffset(offset + probeOffset * dir, AgentConstants.METER, new Point());
		org.locationtech.jts.geom.Point point = JTSUtils.createPoint(p);

		return i.getRestrictedAreaData().getGeometry().contains(point);
	}

	private List<RestrictedAreaMovementIntersection> computeIntersections(PathData path, RestrictedAreaData area) {
		List<RestrictedAreaMovementIntersection> result = new ArrayList<>();
		IPath pathObject = path.getPath();
		LineString areaBoundary = area.getLineString();
		Polygon areaGeometry = area.getGeometry();
		LineString pathLineString = path.getGeometry();
		LineString extendedPathLineString = null;
		List<Coordinate> coordinates = new LinkedList<>();
		Coordinate startCoord = null;
		Coordinate endCoord = null;
		// When the path starts at this area node, the first coordinate of a copy of its line is
		// moved to the extrapolated start point. The original start point is also kept as a
		// candidate crossing.
		if (pathObject.getSource() == area.getAreaNode()) {
			Point start = null;
			extendedPathLineString = (LineString) pathLineString.copy();
			start = LevelSystemUtils.extrapolateStart(pathObject.getSegment(0), -extension, start);
			int ind = 0;
			extendedPathLineString.getCoordinateSequence().setOrdinate(ind, 0, start.x);
			extendedPathLineString.getCoordinateSequence().setOrdinate(ind, 1, start.y);
			// geometryChanged is required after editing the coordinate sequence directly, so that
			// JTS drops cached data such as the envelope.
			extendedPathLineString.geometryChanged();
			startCoord = new Coordinate(pathObject.getStartPoint().x, pathObject.getStartPoint().y);
			coordinates.add(startCoord);
		}
		if (pathObject.getTarget() == area.getAreaNode()) {
			Point end = null;
			if (extendedPathLineString == null) {
				extendedPathLineString = (LineString) pathLineString.copy();
			}

			// The same treatment applies to the last coordinate when the path ends at this area
			// node; one copy serves both ends.
			end = LevelSystemUtils.extrapolateEnd(pathObject.getSegment(pathObject.getSegmentCount() - 1), -extension, end);
			int ind = extendedPathLineString.getCoordinateSequence().size() - 1;
			extendedPathLineString.getCoordinateSequence().setOrdinate(ind, 0, end.x);
			extendedPathLineString.getCoordinateSequence().setOrdinate(ind, 1, end.y);
			extendedPathLineString.geometryChanged();
			endCoord = new Coordinate(pathObject.getEndPoint().x, pathObject.getEndPoint().y);
			coordinates.add(endCoord);
		}
		if (extendedPathLineString != null) {
			pathLineString = extendedPathLineString;
		}
		// Crossings with the area boundary are taken from the possibly extended line and appended
		// after any endpoint candidates.
		Geometry intersection = pathLineString.intersection(areaBoundary);
		coordinates.addAll(Arrays.asList(intersection.getCoordinates()));
		Position probeLeft = null;
		Position probeRight = null;
		Point point = new Point();
		for (Coordinate coordinate : coordinates) {
			point.x = coordinate.x;
			point.y = coordinate.y;
			// Offset in meters of the candidate point along the path.
			double offset = CoreMath.getOffsetOfPoint(pathObject, point, AgentConstants.METER);
			RestrictedAreaIntersectionType type;
			try {
				// The left probe is clamped at offset 0; the right probe is not clamped at the
				// path length.
				probeLeft = CoreMath.getPositionAtOffset(pathObject, toPixels(Math.max(0., offset - probeOffset), AgentConstants.METER), probeLeft);
				probeRight = CoreMath.getPositionAtOffset(pathObject, toPixels(offset + probeOffset, AgentConstants.METER), probeRight);
			}catch (RuntimeException e){ //no path in offset range
				if ((path.getPath() instanceof Path)) {
					((Path) path.getPath()).getPresentable().warning("Path %s can not be processed - the path is too short. Make it longer, remove or move aside from AreaNodes with restrictions");
				}
			}
			org.locationtech.jts.geom.Point probeLeftPoint = JTSUtils.createPoint(probeLeft);
			org.locationtech.jts.geom.Point probeRightPoint = JTSUtils.createPoint(probeRight);
			// Identity comparison, so only the endpoint objects added above take this branch, even
			// if a boundary crossing has equal coordinates. At the start, the type depends only on
			// whether the point just ahead is inside the area.
			if (startCoord == coordinate) {
				if (probeRightPoint.intersects(areaGeometry)) {
					type = RestrictedAreaIntersectionType.ENTER;
				} else {
					type = RestrictedAreaIntersectionType.EXIT;
				}
			} else if (endCoord == coordinate) {
				// At the end, the type depends only on whether the point just behind is inside the
				// area.
				if (probeLeftPoint.intersects(areaGeometry)) {
					type = RestrictedAreaIntersectionType.EXIT;
				} else {
					type = RestrictedAreaIntersectionType.ENTER;
				}
			} else {
				boolean probeLeftIntersects = probeLeftPoint.intersects(areaGeometry);
				boolean probeRightIntersects = probeRightPoint.intersects(areaGeometry);
				if (probeLeftIntersects == probeRightIntersects) { // the boundary is tangent to the intersection point
					continue;
				} else if (probeLeftIntersects) {
					type = RestrictedAreaIntersectionType.EXIT;
				} else {
					type = RestrictedAreaIntersectionType.ENTER;
				}
			}
			// The movement spans the whole path from 0 to its full length in meters.
			PathMovement pathMovement = new PathMovement(pathObject, 0., pathObject.length(AgentConstants.METER), AgentConstants.METER);
			result.add(new RestrictedAreaMovementIntersection(area, pathMovement, offset, AgentConstants.METER, type));
		}
		return result;
	}

	private List<IPath<?>> collectPaths() {
		// Paths from every network, plus the non-null path connectors of each point node's
		// connectors.
		List<IPath<?>> result = new ArrayList<>();
		for (Network network : level.getNetworks()) {
			result.addAll(network.paths());
			for (Node node : network.nodes()) {
				if (node instanceof PointNode) {
					PointNode pointNode = (PointNode) node;
					for (PathConnector connector : pointNode.getConnectors()) {
						if (connector.getPathConnector() != null) {
							result.add(connector.getPathConnector());
						}
					}
				}
			}
		}
		return result;
	}

	private List<AreaNode<?>> collectAreaNodes() {
		return filterRestrictedAreaNodes(LevelSystemUtils.collectAllAreaNodes(level));
	}

	/**
	 * Keeps only AreaNode instances that restrict access or speed.
	 */
	private List<AreaNode<?>> filterRestrictedAreaNodes(Collection<? extends Node> allNodes) {
		return allNodes.stream()
				.filter(AreaNode.class::isInstance)
				.map(n -> (AreaNode<?>) n)
				.filter(n -> n.isAccessRestricted() || n.isSpeedRestricted())
				.collect(Collectors.toList());
	}

	private double toPixels(double length, LengthUnits units) {
		return level.getSpace().toPixels(length, units);
	}

	private double toMeters(double length) {
		return level.getSpace().toLengthUnits(length, AgentConstants.METER);
	}
}
