/*
 * Draws debug shapes for one constraint grid into the animator shape group of its level's space.
 * The grid lines and the rectangles for cells holding constraints are built once in the
 * constructor, so they show the constraints present at that time. showRadius rebuilds its
 * rectangles on every call and hides the previous set first.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;
import com.miremex.libraries.modules.core.SpaceGridAnimator;

import java.awt.Color;
import java.io.Serializable;
import java.util.Iterator;

import org.locationtech.jts.geom.Envelope;

/**
 * Debug renderer for a single {@link ConstraintGrid}. Shows the cell grid (via
 * {@link SpaceGridAnimator}), the cells that hold at least one constraint, and on demand the
 * cells within a given radius of a point. All shapes are placed into the shape group of the
 * level's space.
 */
class ConstraintGridAnimator implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ConstraintGrid grid;
	private SpaceGridAnimator gridAnimator;
	private ShapeAnimator occupiedCellsAnimator;
	/**
	 * Null until showRadius is first called and again after hideRadius.
	 */
	private ShapeAnimator radiusAnimator;

	ConstraintGridAnimator(ConstraintGrid grid) {
		this.grid = grid;
		createAnimators();
	}

	void show() {
		showGrid();
		showOccupiedCells();
	}

	void showGrid() {
		gridAnimator.show();
	}

	void showOccupiedCells() {
		occupiedCellsAnimator.show();
	}

	void showRadius(Point p, double distance, LengthUnits units) {
		hideRadius();
		buildRadiusShapes(p, distance, units);
		radiusAnimator.show();
	}

	void hideAll() {
		hideGrid();
		hideOccupiedCells();
	}

	void hideGrid() {
		gridAnimator.hide();
	}

	void hideOccupiedCells() {
		occupiedCellsAnimator.hide();
	}

	void hideRadius() {
		// The null check lets hideRadius run before any showRadius; clearing the field makes the
		// next showRadius build a fresh animator.
		if (radiusAnimator != null) {
			radiusAnimator.hide();
			radiusAnimator = null;
		}
	}

	private void createAnimators() {
		createGridAnimator();
		createOccupiedCellShapes();
	}

	private void createGridAnimator() {
		gridAnimator = new SpaceGridAnimator(grid).setShapeGroup(getShapeGroup());
	}

	private void createOccupiedCellShapes() {
		occupiedCellsAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());
		for (int i = 0; i < grid.getXCount(); i++) {
			for (int j = 0; j < grid.getYCount(); j++) {
				// Visits every index pair; cells that getCell returns as null are skipped.
				ConstraintGridCell gridCell = grid.getCell(i, j, false);
				if (gridCell != null && !gridCell.getConstraints().isEmpty()) {
					Envelope env = gridCell.getEnvelope();
					ShapeRectangle rect = new ShapeRectangle();
					rect.setPos(env.getMinX(), env.getMinY());
					rect.setWidth(env.getMaxX() - env.getMinX());
					rect.setHeight(env.getMaxY() - env.getMinY());
					rect.setLineColor(null);
					// Semi-transparent orange fill, alpha 45 of 255, so level content stays
					// visible underneath.
					rect.setFillColor(new Color(255, 140, 0, 45));
					occupiedCellsAnimator.addShape(rect);
				}
			}
		}
	}

	private void buildRadiusShapes(Point p, double distance, LengthUnits units) {
		radiusAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());
		// The distance is converted through the level's space before the cells within that radius
		// are collected.
		double distancePixels = grid.getLevel().getSpace().toPixels(distance, units);
		Iterator<ConstraintGridCell> cells = grid.getCellsInSpaceRadius(p, distancePixels);
		while (cells.hasNext()) {
			ConstraintGridCell cell = cells.next();
			Envelope env = cell.getEnvelope();
			ShapeRectangle rect = new ShapeRectangle();
			rect.setPos(env.getMinX(), env.getMinY());
			rect.setWidth(env.getMaxX() - env.getMinX());
			rect.setHeight(env.getMaxY() - env.getMinY());
			rect.setLineColor(null);
			rect.setFillColor(new Color(255, 140, 0, 45));
			radiusAnimator.addShape(rect);
		}
	}

	private ShapeGroup getShapeGroup() {
		return AnimatorShapeGroups.getShapeGroup(grid.getLevel().getSpace());
	}
}
