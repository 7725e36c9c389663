/*
 * Draws a red dashed outline around a rack cell, slot, bay or unit. Each highlight method takes
 * the storage's rotation and space and asks RackUtils for the area's position and size. It then
 * builds an enlarged rectangle with createRectangle, using that level's style constants, and adds
 * it to a new ShapeAnimator bound to the space's shape group before showing it. The animator field
 * keeps only the latest such animator.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Color;
import java.io.Serializable;

public class RackErrorAnimator implements Serializable {
	private static final long serialVersionUID = 1l;

	/**
	 * Style for cell outlines: red, dashed, width 2, no fill, margin 2; slot, bay and unit
	 * outlines differ only in a margin of 5.
	 */
	private static final Color cellLineColor = UtilitiesColor.red;
	private static final Color cellFillColor = null;
	private static final double cellLineWidth = 2;
	private static final double cellMargin = 2;
	private static final double cellDashLength = 0.1;
	private static final LineStyle cellLineStyle = LineStyle.LINE_STYLE_DASHED;

	private static final Color slotLineColor = UtilitiesColor.red;
	private static final Color slotFillColor = null;
	private static final double slotLineWidth = 2;
	private static final double slotMargin = 5;
	private static final double slotDashLength = 0.1;
	private static final LineStyle slotLineStyle = LineStyle.LINE_STYLE_DASHED;

	private static final Color bayLineColor = UtilitiesColor.red;
	private static final Color bayFillColor = null;
	private static final double bayLineWidth = 2;
	private static final double bayMargin = 5;
	private static final double bayDashLength = 0.1;
	private static final LineStyle bayLineStyle = LineStyle.LINE_STYLE_DASHED;

	private static final Color unitLineColor = UtilitiesColor.red;
	private static final Color unitFillColor = null;
	private static final double unitLineWidth = 2;
	private static final double unitMargin = 5;
	private static final double unitDashLength = 0.1;
	private static final LineStyle unitLineStyle = LineStyle.LINE_STYLE_DASHED;

	private ShapeAnimator animator;

	/**
	 * Создаёт новый эффект подсвечивания для ячейки {@code cell}
	 */
	public void highlightCell(CellPointer cell) {
		Storage storage = cell.getStorage();

		animator = new ShapeAnimator();
		// Each call binds a fresh animator to the shape group of the storage's space; the
		// rectangle is added and show() is called only after that.
		animator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));
		// Position and size of the cell; createRectangle reads the first point as the corner and
		// the second point's x and y as width and height.
		Pair<Point, Point> bb = RackUtils.getCellDimensions(cell);
		ShapeRectangle r = createRectangle(
				bb.getFirst(),
				bb.getSecond(),
				storage.getRotation(),
				ShapeDrawMode.SHAPE_DRAW_2D3D,
				cellMargin,
				cellDashLength,
				cellLineColor,
				cellFillColor,
				cellLineWidth,
				cellLineStyle);
		animator.addShape(r);
		animator.show();
	}

	/**
	 * Создаёт новый эффект подсвечивания для слота {@code slot}
	 */
	public void highlightSlot(SlotPointer slot) {
		Storage storage = slot.getStorage();

		animator = new ShapeAnimator();
		animator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));
		// Same steps as highlightCell, with slot bounds and slot style.
		Pair<Point, Point> bb = RackUtils.getSlotDimensions(slot);
		ShapeRectangle r = createRectangle(
				bb.getFirst(),
				bb.getSecond(),
				storage.getRotation(),
				ShapeDrawMode.SHAPE_DRAW_2D3D,
				slotMargin,
				slotDashLength,
				slotLineColor,
				slotFillColor,
				slotLineWidth,
				slotLineStyle);
		animator.addShape(r);
		animator.show();
	}

	/**
	 * Создаёт новый эффект подсвечивания для секции {@code bay}
	 */
	public void highlightBay(BayPointer bay) {
		Storage storage = bay.getStorage();

		animator = new ShapeAnimator();
		animator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));
		// Same steps, with bay bounds and bay style.
		Pair<Point, Point> bb = RackUtils.getBayDimensions(bay);
		ShapeRectangle r = createRectangle(
				bb.getFirst(),
				bb.getSecond(),
				storage.getRotation(),
				ShapeDrawMode.SHAPE_DRAW_2D3D,
				bayMargin,
				bayDashLength,
				bayLineColor,
				bayFillColor,
				bayLineWidth,
				bayLineStyle);
		animator.addShape(r);
		animator.show();
	}

	/**
	 * Same steps as the other highlights, but the area comes from a storage and a unit index
	 * instead of a pointer.
	 */
	public void highlightUnit(Storage storage, int unit) {
		animator = new ShapeAnimator();
		animator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));
		Pair<Point, Point> bb = RackUtils.getUnitDimensions(storage, unit);
		ShapeRectangle r = createRectangle(
				bb.getFirst(),
				bb.getSecond(),
				storage.getRotation(),
				ShapeDrawMode.SHAPE_DRAW_2D3D,
				unitMargin,
				unitDashLength,
				unitLineColor,
				unitFillColor,
				unitLineWidth,
				unitLineStyle);
		animator.addShape(r);
		animator.show();
	}

	/**
	 * Builds the outline rectangle, grown by margin on every side and keeping the storage rotation
	 * rot.
	 */
	private static ShapeRectangle createRectangle(
			Point p1,
			Point p2,
			double rot,
			ShapeDrawMode dm,
			double margin,
			double dashLength,
			Color lineColor,
			Color fillColor,
			double lineWidth,
			LineStyle lineStyle) {
		double x, y, z;
		double w, h;
		x = p1.x;
		y = p1.y;
		z = p1.z;
		// The second point is a size, not a corner: its x is the width, its y is the height, and
		// its z is unused.
		w = p2.x;
		h = p2.y;

		double cosRot = Math.cos(rot);
		double sinRot = Math.sin(rot);
		// Moves the corner by (-margin, -margin) rotated by rot, so the growth stays even on all
		// sides after rotation; with rot 0 and margin 5, x and y each drop by 5.
		x -= margin * (cosRot - sinRot);
		y -= margin * (cosRot + sinRot);
		// Width and height gain margin on both sides: with margin 5, a 100 by 40 area becomes 110
		// by 50.
		w += 2 * margin;
		h += 2 * margin;

		ShapeRectangle r = new ShapeRectangle(
				dm,
				true,
				x,
				y,
				z,
				rot,
				lineColor,
				fillColor,
				w,
				h,
				dashLength,
				lineWidth,
				lineStyle);

		return r;
	}

}
