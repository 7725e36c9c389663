/*
 * Draws debug overlays for a level grid into the level space's animator shape group: the grid
 * itself, the cells that hold obstacles and, on request, the cells within a radius of a point. The
 * grid and blocked-cell animators are built once in the constructor, so the blocked cells show the
 * obstacles present at that time. The radius overlay is rebuilt on each showRadius call and
 * discarded by hideRadius.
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

class LevelGridAnimator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LevelGrid grid;

    private SpaceGridAnimator gridAnimator;
    private ShapeAnimator blockedCellsAnimator;
    private ShapeAnimator radiusAnimator;

    LevelGridAnimator(LevelGrid grid) {
        this.grid = grid;
        // Animators are created up front, so the show and hide methods call them without null
        // checks.
        initAnimators();
    }

    void show() {
        showGrid();
        showBlockedCells();
    }

    void showGrid() {
        gridAnimator.show();
    }

    void showBlockedCells() {
        blockedCellsAnimator.show();
    }

    void showRadius(Point point, double radius, LengthUnits lengthUnits) {
        // Any previous radius overlay is hidden and dropped first, so at most one is displayed.
        hideRadius();
        createRadiusAnimator(point, radius, lengthUnits);
        radiusAnimator.show();
    }

    void hide() {
        hideGrid();
        hideBlockedCells();
    }

    void hideGrid() {
        gridAnimator.hide();
    }

    void hideBlockedCells() {
        blockedCellsAnimator.hide();
    }

    void hideRadius() {
        // Does nothing if no radius overlay exists; clearing the field lets the next showRadius
        // build a fresh one.
        if (radiusAnimator != null) {
            radiusAnimator.hide();
            radiusAnimator = null;
        }
    }

    private void initAnimators() {
        createGridAnimator();
        createBlockedCellsAnimator();
    }

    private void createGridAnimator() {
        gridAnimator = new SpaceGridAnimator(grid)
                .setShapeGroup(getShapeGroup());
    }

    private void createBlockedCellsAnimator() {
        blockedCellsAnimator = new ShapeAnimator()
                .setShapeGroup(getShapeGroup());

        for (int x = 0; x < grid.getXCount(); x++) {
            for (int y = 0; y < grid.getYCount(); y++) {
                LevelGridCell cell = grid.getCell(x, y, false);
                // Null cells and cells without obstacles are skipped, so only obstructed cells get
                // a rectangle.
                if (cell == null || cell.getObstacles().isEmpty()) {
                    continue;
                }

                Envelope envelope = cell.getEnvelope();

                ShapeRectangle rectangle = new ShapeRectangle();
                // The rectangle covers the cell envelope; e.g. x 10..20 and y 0..5 gives pos
                // (10,0), width 10 and height 5.
                rectangle.setPos(envelope.getMinX(), envelope.getMinY());
                rectangle.setWidth(envelope.getMaxX() - envelope.getMinX());
                rectangle.setHeight(envelope.getMaxY() - envelope.getMinY());
                // No outline and a translucent orange fill with alpha 45 of 255.
                rectangle.setLineColor(null);
                rectangle.setFillColor(new Color(255, 140, 0, 45));

                blockedCellsAnimator.addShape(rectangle);
            }
        }
    }

    private void createRadiusAnimator(Point point, double radius, LengthUnits lengthUnits) {
        radiusAnimator = new ShapeAnimator()
                .setShapeGroup(getShapeGroup());

        // The radius is converted from the given length units into space pixels before the grid
        // cell query.
        double pixels = grid.getLevel().getSpace().toPixels(radius, lengthUnits);
        Iterator<LevelGridCell> iterator = grid.getCellsInSpaceRadius(point, pixels);

        // Unlike the blocked-cell overlay, every cell returned is drawn, whether or not it holds
        // obstacles.
        while (iterator.hasNext()) {
            LevelGridCell cell = iterator.next();
            Envelope envelope = cell.getEnvelope();

            ShapeRectangle rectangle = new ShapeRectangle();
            rectangle.setPos(envelope.getMinX(), envelope.getMinY());
            rectangle.setWidth(envelope.getMaxX() - envelope.getMinX());
            rectangle.setHeight(envelope.getMaxY() - envelope.getMinY());
            rectangle.setLineColor(null);
            rectangle.setFillColor(new Color(255, 140, 0, 45));

            radiusAnimator.addShape(rectangle);
        }

    }

    /**
     * All three animators draw into the same group, the one belonging to the grid level's space.
     */
    private ShapeGroup getShapeGroup() {
        return AnimatorShapeGroups.getShapeGroup(grid.getLevel().getSpace());
    }
}
