/*
 * Draws debug overlays for a level grid into the animator shape group of the level's space: grid
 * lines, a shaded rectangle for every cell holding agents, and on request the cells within a
 * radius of a point. The grid and occupancy animators are built once in the constructor, so
 * occupancy shows the cells filled at that moment. The radius animator is rebuilt on each
 * showRadius call and dropped on hideRadius.
 */
package com.miremex.libraries.material_handling;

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

class GridOverlay implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LevelGrid grid;
	private SpaceGridAnimator gridAnimator;
	private ShapeAnimator occupancyAnimator;
	private ShapeAnimator radiusAnimator;

	GridOverlay(LevelGrid grid) {
		this.grid = grid;
		initAnimators();
	}

	void showAll() {
		showGrid();
		showOccupancy();
	}

	void showGrid() {
		gridAnimator.show();
	}

	void showOccupancy() {
		occupancyAnimator.show();
	}

	void showRadius(Point position, double radius, LengthUnits units) {
		// Hiding first removes the previous radius shapes, so only one radius overlay is visible
		// at a time.
		hideRadius();
		createRadiusAnimator(position, radius, units);
		radiusAnimator.show();
	}

	void hideAll() {
		hideGrid();
		hideOccupancy();
	}

	void hideGrid() {
		gridAnimator.hide();
	}

	void hideOccupancy() {
		occupancyAnimator.hide();
	}

	void hideRadius() {
		// Null before the first showRadius and after each hideRadius, so repeated hides do
		// nothing.
		if (radiusAnimator != null) {
			radiusAnimator.hide();
			radiusAnimator = null;
		}
	}

	private void initAnimators() {
		createGridAnimator();
		createOccupancyAnimator();
	}

	private void createGridAnimator() {
		gridAnimator = new SpaceGridAnimator(grid)
				.setShapeGroup(getShapeGroup());
	}

	private void createOccupancyAnimator() {
		occupancyAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());
		for (int xIndex = 0; xIndex < grid.getXCount(); xIndex++) {
			for (int yIndex = 0; yIndex < grid.getYCount(); yIndex++) {
				LevelGridCell cell = grid.getCell(xIndex, yIndex, false);
				// Cells that were never created or that hold no agents are not drawn.
				if (cell == null || cell.getAgents().isEmpty()) {
					continue;
				}
				Envelope env = cell.getEnvelope();
				ShapeRectangle rect = new ShapeRectangle();
				rect.setPos(env.getMinX(), env.getMinY());
				rect.setWidth(env.getMaxX() - env.getMinX());
				rect.setHeight(env.getMaxY() - env.getMinY());
				rect.setLineColor(null);
				// Orange at alpha 45 of 255, so whatever lies underneath stays visible.
				rect.setFillColor(new Color(255, 140, 0, 45));
				occupancyAnimator.addShape(rect);
			}
		}
	}

	private void createRadiusAnimator(Point position, double radius, LengthUnits units) {
		radiusAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());
		// The radius is converted from the given units into the space's pixels, because the cell
		// query takes a pixel radius.
		double radiusInPixels = grid.getLevel().getSpace().toPixels(radius, units);
		Iterator<LevelGridCell> cellsIt = grid.getCellsInSpaceRadius(position, radiusInPixels);
		while (cellsIt.hasNext()) {
			LevelGridCell cell = cellsIt.next();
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
