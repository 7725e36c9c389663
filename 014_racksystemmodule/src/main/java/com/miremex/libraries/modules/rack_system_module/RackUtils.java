/*
 * Static geometry helpers for a rack storage: they turn unit, bay, level and depth indices into
 * points and boxes in the storage's local frame, and can then map them into the outer frame with
 * localToOuter or transformToOuterSpace. A cell point is the unit origin from getUnitXYZ_ plus the
 * offsets added by getCellPoint. Flow racks also get a per-cell rise from getTiltPerCell. Box
 * results are Pairs whose first is a corner point and whose second is a size; the Abs variants
 * move only the corner into the outer frame, so sizes stay along local axes. Every call reads the
 * Storage again and keeps no state of its own.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;

@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach"})
public class RackUtils
{
	// Reports zero, negative, infinite and NaN values as an error on the given shape, naming the
	// parameter and its value; nothing is returned to the caller.
	public static void checkValueIsPositive( final double value, String parameterName, MarkupShape markupShape)
	{
		if (value <= 0 || Double.isInfinite( value ) || Double.isNaN( value ) )
		{
			markupShape.error( RackModuleMessages.Error.INVALID_PARAMETER_VALUE.getMessage( parameterName, value ) );
		}
	}

	public static double getShiftLength( final Storage storage )
	{
		final double slotHeight = storage.getCellDepth(AgentConstants.METER);

		// Length of one cell measured along the sloped shelf, cell depth in meters divided by
		// cos(tilt); for example, a depth of 1 m at a 60 degree tilt gives 2 m.
		return slotHeight / Math.cos( storage.getShelvesTiltAngle() );
	}

	// Builds a cell's low corner from the unit origin: depth order moves along x, level moves
	// along z, bay moves along y, and flow racks add the shelf slope.
	private static Point getCellPoint( final Storage storage, final Point unitXYZ,
	                            final boolean isInverted, final int bayNum,
	                            final int itemNum, final int orderNum )
	{
		final Point cellXYZ = new Point( unitXYZ );
		final double cellDepth = storage.getCellDepth();
		final double cellWidth = storage.getCellWidth();
		final double cellHeight = storage.getCellHeight();
		final int numberOfItemsPerSlot = storage.getNumberOfCellsPerSlot();

		if ( isInverted )
		{
			// Inverted racks count depth from the far end, so with 4 cells per slot order 0 sits 3
			// cell depths along x.
			cellXYZ.x += (numberOfItemsPerSlot - 1 - orderNum) * cellDepth;
		}
		else
		{
			cellXYZ.x += orderNum * cellDepth;
		}
		cellXYZ.z += cellHeight * itemNum;

		// Flow racks raise each cell by its distance from the low end of the shelf. For FIFO the
		// low end is the last order, so with 4 cells order 0 rises 3 tilt steps; for LIFO the rise
		// equals the order. Other rack types stay flat at 0.
		int position = 0;
		if ( storage.getRackType() == RackType.RACK_TYPE_FIFO_FLOW)
		{
			position = numberOfItemsPerSlot - 1 - orderNum;
		}
		if ( storage.getRackType() == RackType.RACK_TYPE_LIFO_FLOW )
		{
			position = orderNum;
		}

		cellXYZ.z += position * getTiltPerCell( storage );

		cellXYZ.y += cellWidth * bayNum;

		return cellXYZ;
	}

	// Resolves the pointer's unit origin and inversion, then passes its level as itemNum and its
	// depth as orderNum.
	private static Point getCellPoint(CellPointer cellPointer)
	{
		Storage storage = cellPointer.getStorage();
		final Point unitXYZ = getUnitXYZ_( storage, cellPointer.getUnit() );
		final boolean isInverted = storage.isInvertedRack( cellPointer.getUnit() );
		return getCellPoint(storage, unitXYZ, isInverted
				, cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth());
	}

	/*	calculate delta actually	*/
	public static Point getShiftedPointDelta(SlotPointer slotPointer, final double shiftLength )
	{
		// The depth 0 and depth 1 cells of one slot differ by one cell step, including the tilt
		// rise and the inversion direction; that difference is then scaled by shiftLength in each
		// component.
		CellPointer cellAtOrder0 = new CellPointer();
		cellAtOrder0.set( slotPointer );
		cellAtOrder0.setDepth( 0 );

		CellPointer cellAtOrder1 = new CellPointer();
		cellAtOrder1.set( slotPointer );
		cellAtOrder1.setDepth( 1 );

		Point cellAtOrder0XYZ = getCellPoint( cellAtOrder0 );
		Point cellAtOrder1XYZ = getCellPoint( cellAtOrder1 );

		cellAtOrder1XYZ.sub( cellAtOrder0XYZ );

		cellAtOrder1XYZ.x *= shiftLength;
		cellAtOrder1XYZ.y *= shiftLength;
		cellAtOrder1XYZ.z *= shiftLength;

		return cellAtOrder1XYZ;
	}

	public static Pair< Point, Point > getCellDimensionsRel( final CellPointer cellPointer ) {
		return getCellDimensionsRel(cellPointer.getStorage(), cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth() );
	}

	public static Pair< Point, Point > getCellDimensionsAbs( final CellPointer cellPointer ) {
		return getCellDimensionsAbs(cellPointer.getStorage(), cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth() );
	}

	public static double getFullTilt( final Storage storage )
	{
		// Total rise across a slot's depth, tan(tilt) × slot depth.
		return Math.tan( storage.getShelvesTiltAngle() ) * storage.getSlotDepth();
	}

	public static double getTiltPerCell( final Storage storage )
	{
		final int numberOfItemsPerSlot = storage.getNumberOfCellsPerSlot();
		// Even share of the full rise for each cell. With zero cells per slot this double division
		// gives infinity or NaN, not an exception.
		return getFullTilt( storage ) / numberOfItemsPerSlot;
	}

	private static Pair< Point, Point > makeCellDimensions( final Storage storage, final Point unitXYZ,
	                                                        final boolean isInverted, final int bayNum,
	                                                        final int levelNum, final int orderNum )
	{
		final double cellDepth = storage.getCellDepth();
		final double cellWidth = storage.getCellWidth();
		final double cellHeight = storage.getCellHeight() + getTiltPerCell(storage);
		/*
		 * we use tilted height in order to avoid fancy tilted box convertion, and to avoid issue storages elements intersection
		 * it looks rough with very big tilt angle on closed level cells, but to avoid complex issue we use such approach
		 */

		final Point bounds = new Point( cellDepth, cellWidth, cellHeight );

		final Point cellXYZ = getCellPoint( storage, unitXYZ, isInverted, bayNum, levelNum, orderNum );

		return new Pair< Point, Point >( cellXYZ, bounds );
	}

	public static Pair< Point, Point > getCellDimensionsRel( final Storage storage, final int unitNum,
	                                                         final int bayNum,
	                                                         final int levelNum, final int orderNum )
	{
		// Rel results stay in the storage's local frame; the pair is the cell's low corner and its
		// size.
		final Point unitXYZ = getUnitXYZ_( storage, unitNum );
		final boolean isInverted = storage.isInvertedRack( unitNum );
		final Pair< Point, Point > dims = makeCellDimensions( storage, unitXYZ, isInverted, bayNum, levelNum, orderNum );
		return dims;
	}

	public static Pair< Point, Point > getCellDimensionsAbs( final Storage storage, final int unitNum,
	                                                         final int bayNum,
	                                                         final int levelNum, int orderNum )
	{
		final Pair< Point, Point > cellDimensionsAbs = getCellDimensionsRel( storage, unitNum, bayNum, levelNum, orderNum );
		// Only the corner moves to the outer frame; the size in second stays aligned with the
		// storage's local axes.
		localToOuter( storage, cellDimensionsAbs.getFirst() );
		return cellDimensionsAbs;
	}

	public static Point getCellFloorCenterXYZ(CellPointer cellPointer )
	{
		Storage storage = cellPointer.getStorage();
		Pair< Point, Point > g = getCellDimensionsRel(storage, cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth());

		// The size becomes an offset to the floor center: half depth, half width, and in z half of
		// one tilt step instead of the cell height, so the point sits midway up the sloped floor.
		final double half = 1 / 2.0;
		g.getSecond().x *= half;
		g.getSecond().y *= half;

		g.getSecond().z = (getTiltPerCell(storage) / 2); // Half of tilted part.

		g.getFirst().add(g.getSecond());
		// Returns a copy of the point, still in the local frame because the Rel dimensions are
		// used.
		return new Point( g.getFirst() );
	}

	public static Position getAgentCellPosition(CellPointer cellPointer)
	{
		double rotation = cellPointer.getStorage().getRotation();

		//flip agent if cell is accessible from the right side
		if(cellPointer.getStorage().isUnitAccessibleFromRightAdd(cellPointer.getUnit()))
		{
			rotation += Math.PI;
		}

		double verticalRotation = getAgentIncellVerticalRotation(cellPointer.getStorage());
		return new Position( getCellFloorCenterXYZ( cellPointer ), rotation, verticalRotation );
	}

	public static double getAgentIncellVerticalRotation(Storage storage)
	{
		// LIFO racks tilt the agent by the negative shelf angle, and every other type by the
		// positive angle.
		return (storage.getRackType() == RackType.RACK_TYPE_LIFO_FLOW ? -1 : 1) * storage.getShelvesTiltAngle();
	}

	public static Point getCellEntrance(Storage storage, int unit, int bay, int level, int depth)
	{
		// Only the two flow rack types have an entrance point; for any other type an error is
		// reported through the storage.
		if ( storage.getRackType() != RackType.RACK_TYPE_LIFO_FLOW &&
			 storage.getRackType() != RackType.RACK_TYPE_FIFO_FLOW )
		{
			storage.error( "Unsupported operation" );
		}

		final boolean isInvertedRack = storage.isInvertedRack( unit );

		final Point cellPoint = getCellPoint( storage, getUnitXYZ_( storage, unit ), isInvertedRack, bay, level, depth );
		// For FIFO the point is lifted by one more tilt step; for example, a cell corner at z 2.0
		// with a step of 0.1 gives an entrance at z 2.1.
		if (storage.getRackType() == RackType.RACK_TYPE_FIFO_FLOW )
		{
			cellPoint.z += getTiltPerCell( storage );
		}

		// The entrance lies at the middle of the bay's width and, for inverted racks, on the far
		// depth face of the cell.
		cellPoint.y += storage.getCellWidth() / 2;

		if ( isInvertedRack )
		{
			cellPoint.x += storage.getCellDepth();
		}
		return cellPoint;
	}

	public static Point getCellEntrance(CellPointer cellPointer)
	{
		return getCellEntrance( cellPointer.getStorage(), cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth() );
	}

	public static Point getUnitXYZ_(Storage storage, int unit)
	{
		double slotWidth = getUnitWidth(storage);
		double slotHeight = getUnitHeight(storage);

		// Units are laid out along x only, so y and z of the origin are always 0.
		double x = 0, y = 0, z = 0;

		switch ( storage.getRackPlacement() )
		{
			case RACK_PLACEMENT_STAND_ALONE:
				// Reversed loading mirrors the index; with 3 racks, unit 0 becomes index 2, so x =
				// 2 × (aisle + slot width).
				int rackIndexModified = storage.isLoadingDirectionReversed() ? (storage.getNumberOfRacks() - 1 - unit) : unit;
				x = rackIndexModified * ( storage.getAisleWidth() + slotWidth );
				break;

			case RACK_PLACEMENT_BACK_TO_BACK:
				// Back-to-back units pair up around one aisle. Unit 3 is in pair 1 and is the
				// second of its pair, so x = (aisle + 2w) + w.
				x = unit / 2 * ( storage.getAisleWidth() + 2 * slotWidth )
						+ (unit % 2) * slotWidth;
				break;

			default:
				storage.error( "Unsupported storage configuration" );
		}

		return new Point( x, y, z );
	}

	public static Pair< Point, Point > getUnitDimensionsRel(Storage storage, int unitNum )
	{
		final Point unitXYZ = getUnitXYZ_( storage, unitNum );

		final double slotWidth = getUnitWidth( storage );
		final double slotHeight = getUnitHeight( storage );
		final double shelvesHeight = getUnitZHeight( storage );

		final Point bounds = new Point( slotWidth, slotHeight, shelvesHeight );

		return new Pair< Point, Point >( unitXYZ, bounds );
	}

	public static Pair< Point, Point > getUnitDimensionsAbs(Storage storage, int unitNum )
	{
		final Pair< Point, Point > dims = getUnitDimensionsRel( storage, unitNum );
		localToOuter( storage, dims.getFirst() );
		return dims;
	}

	public static double getUnitWidth(Storage storage)
	{
		// A unit's x extent is the slot depth and its y extent is the unit length.
		return storage.getSlotDepth();
	}

	public static double getUnitHeight(Storage storage) {
		return storage.getUnitLength();
	}

	public static double getUnitZHeight(Storage storage) {
		// Height adds the full tilt rise on top of the stacked cell heights of all shelves.
		return getFullTilt( storage ) + storage.getNumberOfShelves() * storage.getCellHeight();
	}

	static void localToOuter(Storage storage, Point p )
	{
		// Rotates about the local origin before translating; outerToLocal undoes the same steps in
		// reverse order.
		rotate( p, storage.getRotation() );
		p.x += storage.getX();
		p.y += storage.getY();
		p.z += storage.getOutsideLevelZ() + storage.getZ();
	}

	static void rotate( Point p, double alpha )
	{
		rotateAround( p, alpha, 0, 0 );
	}

	static void rotateAround( Point p, double alpha, double centerX, double centerY )
	{
		final double dx = (p.x - centerX);
		final double dy = (p.y - centerY);

		// Converts to polar form around the center, adds alpha to the angle and converts back; z
		// is left untouched.
		final double theta = Math.atan2( dy, dx ) + alpha;

		final double r = Math.sqrt( dx * dx + dy * dy );

		p.x = centerX + r * Math.cos( theta );
		p.y = centerY + r * Math.sin( theta );
	}

	static void outerToLocal(Storage storage, Point p )
	{
		p.x -= storage.getX();
		p.y -= storage.getY();
		p.z -= storage.getOutsideLevelZ() + storage.getZ();
		rotate( p, -storage.getRotation() );
	}

	public static Pair< Point, Point > getSlotDimensionsRel( SlotPointer slotPointer )
	{
		final Storage storage = slotPointer.getStorage();
		final double cellHeight = storage.getCellHeight();
		Pair< Point, Point > bayDimensions = getBayDimensionsRel( slotPointer.bay() );
		// A slot is the bay box raised by level × cell height, with a height of one cell plus the
		// full tilt rise.
		bayDimensions.getFirst().z += slotPointer.getLevel() * cellHeight;
		bayDimensions.getSecond().z = cellHeight + getFullTilt( storage );
		return bayDimensions;
	}

	public static Pair< Point, Point > getSlotDimensionsAbs( SlotPointer slotPointer )
	{
		final Pair< Point, Point > cellDimensions = getSlotDimensionsRel( slotPointer );
		localToOuter( slotPointer.getStorage(), cellDimensions.getFirst() );
		return cellDimensions;
	}

	public static Pair< Point, Point > getBayDimensionsRel( BayPointer bayPointer )
	{
		final Storage storage = bayPointer.getStorage();
		final double cellWidth = storage.getCellWidth();
		Pair< Point, Point > unitDimensions = getUnitDimensionsRel( storage, bayPointer.getUnit() );
		// A bay is the unit box shifted along y by bay × cell width and narrowed to a single cell
		// width.
		unitDimensions.getFirst().y += bayPointer.getBay() * cellWidth;
		unitDimensions.getSecond().y = cellWidth;
		return unitDimensions;
	}

	public static Pair< Point, Point > getBayDimensionsAbs( BayPointer bayPointer )
	{
		final Pair< Point, Point > cellDimensions = getBayDimensionsRel( bayPointer );
		localToOuter( bayPointer.getStorage(), cellDimensions.getFirst() );
		return cellDimensions;
	}

	// Same mapping as localToOuter, written as a rotation matrix. p is only read; the result goes
	// into reuse when one is given, otherwise into a new Point.
	public static Point transformToOuterSpace( Storage storage, final Point p, Point reuse )
	{
		final double angle = storage.getRotation();
		final double dx = storage.getX();
		final double dy = storage.getY();
		final double dz = storage.getOutsideLevelZ() + storage.getZ();

		final double a = Math.cos( angle );
		final double b = Math.sin( angle );

		final double x = a * p.x - b * p.y + dx;
		final double y = b * p.x + a * p.y + dy;
		final double z = p.z + dz;

		if ( reuse == null )
		{
			reuse = new Point( x, y, z );
		}
		else
		{
			reuse.setLocation( x, y, z );
		}
		return reuse;
	}

	public static void ensureExplicitCellOperationSupported(Storage storage, String message)
	{
		if ( !isSupportingExplicitCellOperations( storage ) )
		{
			storage.error( message );
		}
	}

	public static boolean isSupportingExplicitCellOperations( final Storage storage )
	{
		// Only drive-in and selective racks allow explicit cell operations; both flow types and
		// any other type return false.
		switch ( storage.getRackType() )
		{
			case RACK_TYPE_DRIVE_IN:
			case RACK_TYPE_SELECTIVE:
				return true;
			case RACK_TYPE_FIFO_FLOW:
			case RACK_TYPE_LIFO_FLOW:
			default:
				return false;
		}
	}

	public static int getTotalNumberOfCells( final Storage storage )
	{
		// Product of racks, bays, shelves and cells per slot in int arithmetic, so very large
		// layouts overflow.
		return storage.getNumberOfRacks() * storage.getNumberOfBays() * storage.getNumberOfShelves() * storage.getNumberOfCellsPerSlot();
	}

	enum Operation
	{
		STORE,
		RETRIEVE,
		RESERVE,
		UNRESERVE,
	}
}
