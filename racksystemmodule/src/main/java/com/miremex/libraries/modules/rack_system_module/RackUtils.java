/*
 * Computes rack geometry for a Storage: unit, cell, slot and bay corners and sizes in the
 * storage's own frame, and maps them to outer space. The mapping rotates about the z axis by the
 * storage rotation, then shifts by the storage origin plus the outside level. Cell corners start
 * from the storage-space unit origin (getUnitXYZ_), are shifted by per-cell offsets and then
 * transformed. Slot and bay sizes scale one cell's size by cells per slot and shelves per bay.
 * Results are Pairs of a corner and a size, and the size is left unrotated.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.Storage;

public class RackUtils {

    /**
     * Reports an error on the shape unless the value is positive and finite
     * @param value value to check
     * @param name parameter name used in the error message
     * @param markupShape shape that reports the error
     */
    public static void checkValueIsPositive(double value, String name, MarkupShape markupShape) {
        // The finiteness test also rejects NaN, which the <=0 comparison alone lets through
        // because NaN compares false; infinities are rejected as well.
        if (value <=0 || !Double.isFinite(value)) {
            markupShape.error(StorageMessages.StorageError.INVALID_PARAMETER_VALUE.formatMessage(name, value));

        }
    }

    /**
     * The width spans every rack plus the aisles between units: 3 aisles of 2.0 and 4 racks of
     * slot depth 1.5 give (3-1)*2.0 + 4*1.5 = 10.0. The position is the raw storage origin, so the
     * footprint is unrotated.
     */
    public static Pair<Point, Point> getStorageDimensions(Storage storage) {
        Point position = new Point(storage.getX(), storage.getY(), storage.getZ());
        double width = (storage.getNumberOfAisles() - 1) * storage.getAisleWidth() + storage.getNumberOfRacks() * storage.getSlotDepth();
        double depth = storage.getUnitLength();
        double height = getUnitZHeight(storage);
        Point size = new Point(width, depth, height);
        return new Pair<>(position, size);
    }

    /**
     * Shifts a copy of p, leaving p untouched, by cell steps of cell depth along x, bay steps of
     * cell width along y and level steps of cell height along z. For example, cell 2, bay 1 and
     * level 3 with sizes 1.2, 0.8 and 0.5 add (2.4, 0.8, 1.5).
     */
    private static Point offsetToCell(Storage storage, Point p, int bay, int level, int cell) {
        Point p0 = new Point(p);
        double dx = storage.getCellDepth();
        double dy = storage.getCellWidth();
        double dz = storage.getCellHeight();
        p0.x += cell * dx;
        p0.y += bay * dy;
        p0.z += level * dz;
        return p0;
    }

    public static Pair<Point, Point> getCellDimensions(CellPointer cellPointer) {
        return getCellDimensions(cellPointer.getStorage(), cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth());
    }

    /**
     * The offset is added in storage space before the transform, so it follows the storage's
     * orientation. transformToOuterSpace writes into p0 itself, which is safe because offsetToCell
     * already returned a fresh point.
     */
    private static Pair<Point, Point> cellDimensionsAt(
        Storage storage, Point p,
        int bay, int level, int cell
    ) {
        double dx = storage.getCellDepth();
        double dy = storage.getCellWidth();
        double dz = storage.getCellHeight();
        Point size = new Point(dx, dy, dz);

        Point p0 = offsetToCell(storage, p, bay, level, cell);
        p0 = transformToOuterSpace(storage, p0, p0);

        return new Pair<>(p0, size);
    }

    public static Pair<Point, Point> getCellDimensions(
        Storage storage,
        int unit, int bay, int level, int cell
    ) {
        return cellDimensionsAt(storage, getUnitXYZ_(storage, unit), bay, level, cell);
    }

    /**
     * Unlike getCellDimensions, this returns the corner in storage space, with no rotation and no
     * storage offset.
     */
    public static Point getCellXYZ(
        Storage storage,
        int unit, int bay, int level, int cell
    ) {
        return offsetToCell(storage, getUnitXYZ_(storage, unit), bay, level, cell);
    }

    // position rotated, size not rotated
    public static Position getCellFloorCenterXYZ(CellPointer cp) {
        Pair<Point, Point> dimensions = getCellDimensions(cp.getStorage(), cp.getUnit(), cp.getBay(), cp.getLevel(), cp.getDepth());
        // The size is rotated so that the half-extent offset follows the storage orientation.
        // Rotation PI/2 turns size (2, 1, h) into (-1, 2, h), so the floor center is the corner
        // plus (-0.5, 1, 0).
        RackUtils.rotateInPlace(cp.getStorage(), dimensions.getSecond());
        dimensions.getSecond().x /= 2.0;
        dimensions.getSecond().y /= 2.0;
        dimensions.getSecond().z = 0.0;
        dimensions.getFirst().add(dimensions.getSecond());
        double angle = cp.getStorage().getRotation();
        // The heading is reversed for units that cannot be added to from the right.
        if (!cp.getStorage().isUnitAccessibleFromRightAdd(cp.getUnit()))
            angle += Math.PI;
        return new Position(dimensions.getFirst(), angle, 0.0);
    }

    /**
     * Units are laid out along x, and each one takes its width plus one aisle. Unit 2 with aisle
     * 3.0 and slot depth 1.5 starts at x = 2*(3.0+1.5) = 9.0, with y and z at 0, in storage space.
     */
    public static Point getUnitXYZ_(Storage storage, int unit) {
        double width = RackUtils.getUnitWidth(storage);
        RackUtils.getUnitHeight(storage);
        double x = unit * (storage.getAisleWidth() + width);
        double y = 0;
        double z = 0;
        return new Point(x, y, z);
    }

    public static Point getUnitXYZ(Storage storage, int unit) {
        Point xyz = getUnitXYZ_(storage, unit);
        return transformToOuterSpace(storage, xyz, xyz);
    }

    /**
     * getUnitHeight supplies the y extent (unit length) and getUnitZHeight supplies the vertical
     * extent.
     */
    public static Pair<Point, Point> getUnitDimensions(Storage storage, int unit) {
        Point leftBottom = getUnitXYZ(storage, unit);
        double width = getUnitWidth(storage);
        double depth = getUnitHeight(storage);
        double height = getUnitZHeight(storage);
        Point size = new Point(width, depth, height);
        return new Pair<>(leftBottom, size);
    }

    public static double getUnitWidth(Storage storage) {
        return storage.getSlotDepth();
    }

    public static double getUnitHeight(Storage storage) {
        return storage.getUnitLength();
    }

    public static double getUnitZHeight(Storage storage) {
        return storage.getUnitHeight();
    }

    /**
     * Rotation has to come before translation so that the shift is applied along outer-space axes.
     */
    static void toOuterSpaceInPlace(Storage storage, Point inp) {
        rotateInPlace(storage, inp);
        inp.x += storage.getX();
        inp.y += storage.getY();
        inp.z += storage.getOutsideLevelZ() + storage.getZ();
    }

    /**
     * Rotates counterclockwise about z. The old x and y are saved first because both new values
     * need them. A cosine of exactly 1 means no rotation, so the math is skipped.
     */
    static void rotateInPlace(Storage storage, Point inp) {
        double cosa = Math.cos(storage.getRotation());
        double sina = Math.sin(storage.getRotation());
        if (cosa == 1.0)
            return;
        double px = inp.x;
        double py = inp.y;
        inp.x = cosa * px - sina * py;
        inp.y = sina * px + cosa * py;
    }

    /**
     * Inverse of toOuterSpaceInPlace: it removes the translation first and the rotation second,
     * the reverse order.
     */
    static void toStorageSpaceInPlace(Storage storage, Point inp) {
        inp.x -= storage.getX();
        inp.y -= storage.getY();
        inp.z -= storage.getOutsideLevelZ() + storage.getZ();
        unrotateInPlace(storage, inp);
    }

    /**
     * Applies the transposed rotation matrix, which rotates by the negative storage angle.
     */
    static void unrotateInPlace(Storage storage, Point inp) {
        double cosa = Math.cos(storage.getRotation());
        double sina = Math.sin(storage.getRotation());
        if (cosa == 1.0)
            return;
        double px = inp.x;
        double py = inp.y;
        inp.x = cosa * px + sina * py;
        inp.y = cosa * py - sina * px;
    }

    /**
     * @return pair of left/bottom/floor coordinate and dimensions (width, depth, height)
     */
    public static Pair<Point, Point> getSlotDimensions(SlotPointer slot) {
        CellPointer cell = new CellPointer();
        cell.set(slot);
        cell.setDepth(0);
        Pair<Point, Point> cellDimensions = getCellDimensions(cell);
        int cellsPerSlot = slot.getStorage().getNumberOfCellsPerSlot();
        cellDimensions.getSecond().x *= cellsPerSlot;
        return cellDimensions;
    }

    /**
     * @return  pair of left/bottom/floor coordinate and dimensions (width, depth, height)
     */
    public static Pair<Point, Point> getBayDimensions(BayPointer bay) {
        CellPointer cell = new CellPointer();
        cell.set(bay);
        cell.setDepth(0);
        cell.setLevel(0);
        Pair<Point, Point> slotDimensions = getSlotDimensions(cell.slot());
        int levelsPerBay = bay.getStorage().getNumberOfShelves();
        slotDimensions.getSecond().z *= levelsPerBay;
        return slotDimensions;
    }

    /**
     * Writes into pres when it is given and allocates a new point otherwise. p and pres may be the
     * same point, because every coordinate is read into a local before anything is written. With
     * rotation 0, origin (10, 5, 0) and outside level 1, the point (2, 3, 0) maps to (12, 8, 1).
     */
    public static Point transformToOuterSpace(Storage storage, Point p, Point pres) {
        double angle = storage.getRotation();
        double deltaX = storage.getX();
        double deltaY = storage.getY();
        double deltaZ = storage.getOutsideLevelZ() + storage.getZ();
        double cosa = Math.cos(angle);
        double sina = Math.sin(angle);
        double x = p.x;
        double y = p.y;
        double z = p.z;
        double x0 = cosa * x - sina * y + deltaX;
        double y0 = sina * x + cosa * y + deltaY;
        double z0 = z + deltaZ;
        if (pres == null) {
            pres = new Point(x0, y0, z0);
        } else {
            pres.setLocation(x0, y0, z0);
        }
        return pres;
    }
}
