/*
 * Finds, for every rack and bay of a storage, a standing point just off the rack face and, when
 * one lies within reach, the nearest point on a network path in front of it. The constructor runs
 * collectPaths, which keeps the level's paths that start inside the storage footprint or cross its
 * edges, so build relies on that list already being filled. build calls buildSidePositions for
 * each rack's accessible side, and for FIFO racks also for the opposite side, then packs the
 * results into a Geometry. getPassageLimitSq sets how far away a path may be, depending on whether
 * the side faces the left passage, an aisle or the right passage.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PathConnector;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper class which builds geometry of storage.
 *
 */
class StorageGeometryBuilder
{
	class Geometry
	{
		/**
		 * Arrays are indexed [rack][bay]. Path arrays hold null where no path was close enough,
		 * and for non-FIFO racks the flow arrays are the same array objects as the primary ones.
		 */
		Position[][] positions;
		Position[][] flowPositions;
		Position[][] pathPositions;
		Position[][] flowPathPositions;
		Geometry(Position[][] positions, Position[][] flowPositions, Position[][] pathPositions, Position[][] flowPathPositions)
		{
			this.positions = positions;
			this.flowPositions = flowPositions;
			this.pathPositions = pathPositions;
			this.flowPathPositions = flowPathPositions;
		}
	}

	private Storage storage;
	/**
	 * Paths near the storage, filled once by collectPaths in the constructor and scanned again for
	 * every bay.
	 */
	private List<Path> paths = new ArrayList<>();

	// constants
	private static final int ROW_START = 0;
	private static final int ROW_END = 1;
	private static final int EDGE_START = 0;
	private static final int EDGE_END = 1;

	StorageGeometryBuilder(Storage storage)
	{
		this.storage = storage;
		collectPaths();
	}

	/**
	 * Builds geometry points.
	 */
	Geometry build()
	{
		int racks = storage.getNumberOfRacks();
		int bays = storage.getNumberOfBays();
		Position[][] positions = new Position[racks][bays];
		Position[][] flowPositions = new Position[racks][bays];
		Position[][] pathPositions = new Position[racks][bays];
		Position[][] flowPathPositions = new Position[racks][bays];

		for(int i = 0; i < racks; ++i)
		{
			// by default the left side allowed to place the cell on
			int sideIdx = storage.isUnitAccessibleFromLeftAdd(i) ? ROW_START : ROW_END;

			Position[][] sidePositions = buildSidePositions(i, sideIdx);
			positions[i] = sidePositions[0];
			pathPositions[i] = sidePositions[1];

			// in case of FIFO we build both row-side and flow-side positions
			if(storage.getRackType() == RackType.RACK_TYPE_FIFO_FLOW)
			{
				// (sideIdx + 1) % 2 picks the other face of the rack.
				sidePositions = buildSidePositions(i, (sideIdx + 1) % 2);
				flowPositions[i] = sidePositions[0];
				flowPathPositions[i] = sidePositions[1];
			}
			else
			{
				// These are aliases, not copies, so a write through either name is seen through
				// both.
				flowPositions = positions;
				flowPathPositions = pathPositions;
			}
		}
		return new Geometry(positions, flowPositions, pathPositions, flowPathPositions);
	}

	private Position[][] buildSidePositions(int row, int sideIdx)
	{
		Position[] positions = new Position[storage.getNumberOfBays()];
		Position[] pathPositions = new Position[storage.getNumberOfBays()];

		// Half a meter converted to space units; outer points are pushed this far off the rack
		// face.
		final double meter = storage.getSpace().toPixels(0.5, AgentConstants.METER);
		final double rowWidth = storage.getSlotDepth();
		final double cellWidth = storage.getCellWidth();
		final Point rowXYZ = new Point();
		double angle = storage.getRotation();

		rowXYZ.setLocation(RackUtils.getUnitXYZ_(storage, row));

		final Point cellPoint = new Point();
		cellPoint.setLocation(rowXYZ);

		// Side 1 is the far face of the row, one slot depth along x, and it faces the opposite
		// way.
		if (sideIdx == 1)
		{
			cellPoint.x = cellPoint.x + rowWidth;
			angle += Math.PI;
		}

		// Center of bay 0 across its width, on the chosen face.
		cellPoint.y = cellPoint.y + 0.5 * cellWidth;
		Point cellPointOuter = new Point(cellPoint);

		// Moves the outer point away from the rack, toward negative x for side 0 and toward
		// positive x for side 1.
		cellPointOuter.x += (sideIdx == 0 ? - meter : meter);	// shift outer point
		RackUtils.localToOuter(storage, cellPoint);		// from inner to outer
		RackUtils.localToOuter(storage, cellPointOuter);		// from inner to outer

		// Step between neighbouring bays, rotated like the storage so it can be added to
		// outer-frame points.
		final Point cellPointInc = new Point(0, cellWidth);
		RackUtils.rotate(cellPointInc, storage.getRotation());

		Point bayPoint = new Point();
		Point bayPointOuter = new Point();

		bayPoint.z = cellPointOuter.z;
		bayPointOuter.z = cellPoint.z;

		for (int bay = 0; bay < storage.getNumberOfBays(); bay++)
		{
			// bayPointOuter follows the face point and bayPoint follows the shifted point. The ray
			// from the face point toward the shifted point is cast at each path, and bayPoint is
			// the position that gets stored.
			bayPointOuter.x = cellPoint.x + bay * cellPointInc.x;
			bayPointOuter.y = cellPoint.y + bay * cellPointInc.y;

			bayPoint.x = cellPointOuter.x + bay * cellPointInc.x;
			bayPoint.y = cellPointOuter.y + bay * cellPointInc.y;

			// compute distance to every passage and find the shortest one
			Path maxPath = null;
			Point projPt = new Point();
			Point maxProj = new Point();
			double minDist = Double.POSITIVE_INFINITY;

			for(Path p : paths)
			{
				double offset = p.getNearestPointOnRay(bayPointOuter.x, bayPointOuter.y, bayPoint.x, bayPoint.y, projPt);
				// Offsets below zero are skipped. Squared distances from the face point are
				// compared, and the path point at the closest offset is kept.
				if(!(offset < 0))
				{
					double dist = Utilities.getDistanceSq(bayPointOuter.x, bayPointOuter.y, projPt.x, projPt.y);
					if(dist < minDist)
					{
						maxPath = p;
						p.getPointAtOffset(offset, maxProj);
						minDist = dist;
					}
				}
			}

			// see if the distance if within the limit
			if(!(minDist <= getPassageLimitSq(row, sideIdx)))
			{
				maxPath = null;
				minDist = Double.POSITIVE_INFINITY;
			}
			positions[bay] = new Position(bayPoint, angle, 0);
			if(maxPath != null)
				pathPositions[bay] = new Position(maxProj, angle, 0);
		}
		return new Position[][]{positions, pathPositions};
	}

	private double getPassageLimitSq(int row, int sideIdx)
	{
		// Edge rows use the left or right passage on their outer face and the aisle on their inner
		// face, while middle rows always use the aisle; inverted racks swap which face is outer.
		// With a single non-inverted rack, side 0 gets the left passage and side 1 the right.
		final boolean isInverted = storage.isInvertedRack(row);
		final int lastRow = storage.getNumberOfRacks() - 1;
		final boolean hasMultipleRows = (lastRow != 0);

		final int USE_LEFT = 0;
		final int USE_AISLE = 1;
		final int USE_RIGHT = 2;

		int choice = -1;

		if( row < lastRow && row > 0)
		{
			choice = USE_AISLE;
		}

		if(!isInverted)
		{
			if(sideIdx == ROW_START)
			{
				if(row == 0)
					choice = USE_LEFT;
				if(row == lastRow && hasMultipleRows)
					choice = USE_AISLE;
			}

			if(sideIdx == ROW_END)
			{
				if(row == 0 && hasMultipleRows)
					choice = USE_AISLE;
				if(row == lastRow)
					choice = USE_RIGHT;
			}
		}

		if(isInverted)
		{
			if(sideIdx == ROW_START)
			{
				if(row == 0 && hasMultipleRows)
					choice = USE_AISLE;
				if(row == lastRow)
					choice = USE_LEFT;
			}

			if(sideIdx == ROW_END)
			{
				if(row == 0)
					choice = USE_RIGHT;
				if(row == lastRow && hasMultipleRows)
					choice = USE_AISLE;
			}
		}

		// The limit is squared so it compares directly with the squared distances in
		// buildSidePositions.
		switch(choice)
		{
			case USE_LEFT:
				return storage.getLeftPassage() * storage.getLeftPassage();
			case USE_AISLE:
				return storage.getAisleWidth() * storage.getAisleWidth();
			case USE_RIGHT:
				return storage.getRightPassage() * storage.getRightPassage();
			default:
				storage.error("Internal error in calculating geometry points");
		}
		return 0.0;
	}

	@SuppressWarnings("WeakerAccess")
	void collectPaths()
	{
		Point[] bounds = storage.getCorners();
		double storageLength = storage.getFullHeight();
		double storageWidth = storage.getFullWidth();

		Point p = new Point();

		for(Network network : storage.getLevel().getNetworks())
		{
			// Gathers each network's paths plus those reached only through connectors of point
			// nodes; the set drops duplicates within one network.
			Set<Path> allPaths = new HashSet<>(network.paths());
			// some paths are connected by path connectors only
			allPaths.addAll(network.nodes()
									   .stream()
									   .filter(n -> n instanceof PointNode)
									   .map(n -> (PointNode) n)
									   .flatMap(node -> node.getConnectors().stream())
									   .map(PathConnector::getPathConnector)
									   .filter(Objects::nonNull)
									   .collect(Collectors.toSet()));

			for(Path path : allPaths)
			{
				// Brings the start point into unrotated axes but adds back the storage position,
				// so the footprint becomes an axis-aligned rectangle anchored at the likewise
				// transformed first corner.
				path.getStartPoint(p);
				RackUtils.outerToLocal(storage, p);

				// check if path start is located within a rectangular box
				p.x += storage.getX();
				p.y += storage.getY();

				int edge = -1;

				Point bound = new Point(bounds[0].x, bounds[0].y);

				RackUtils.outerToLocal(storage, bound);

				bound.x += storage.getX();
				bound.y += storage.getY();

				// A path that starts inside the footprint is kept without any edge tests.
				if(Utilities.isPointInsideRectangle(bound.x, bound.y, storageWidth, storageLength, p.x, p.y))
				{
					paths.add(path);
					continue;
				}

				// check if path crosses any edge
				double offset = path.getNearestPointOnRay(bounds[0].x, bounds[0].y, bounds[1].x, bounds[1].y, p);
				if(offset >= 0)
				{
					if(Utilities.getDistanceSq(bounds[0].x, bounds[0].y, p.x, p.y) <= Utilities.sqr(storageWidth))
					{
						paths.add(path);
						edge = 1;
					}
				}
				if(edge != 1)
				{
					offset = path.getNearestPointOnRay(bounds[3].x, bounds[3].y, bounds[2].x, bounds[2].y, p);
					if(offset >= 0)
					{
						if(Utilities.getDistanceSq(bounds[3].x, bounds[3].y, p.x, p.y) <= Utilities.sqr(storageWidth))
						{
							paths.add(path);
							edge = 2;
						}
					}
				}
				if(edge != 2 && edge != 1)
				{
					offset = path.getNearestPointOnRay(bounds[1].x, bounds[1].y, bounds[2].x, bounds[2].y, p);
					if(offset >= 0)
					{
						if(Utilities.getDistanceSq(bounds[1].x, bounds[1].y, p.x, p.y) <= Utilities.sqr(storageLength))
						{
							paths.add(path);
							edge = 3;
						}
					}
				}
				if(edge != 3 && edge != 2 && edge != 1)
				{
					offset = path.getNearestPointOnRay(bounds[0].x, bounds[0].y, bounds[3].x, bounds[3].y, p);
					if(offset >= 0)
					{
						if(Utilities.getDistanceSq(bounds[0].x, bounds[0].y, p.x, p.y) <= Utilities.sqr(storageLength))
						{
							paths.add(path);
							edge = 0;
						}
					}
				}
			}
		}
	}
}
