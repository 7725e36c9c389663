/*
 * Draws three overlays for a level grid in the level's space: the grid lines, the cells that have
 * occupants, and the cells within a radius of a point. The constructor builds the grid and
 * occupied overlays once, so the occupied overlay shows the occupants present at construction
 * only. showRadius rebuilds the radius overlay on every call, and hideRadius discards it. All
 * three animators draw into the same shape group, which is looked up from the grid's space.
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

class LevelGridAnimator implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The grid to animate **/
    private final LevelGrid grid;

    private SpaceGridAnimator gridAnimator;
    private ShapeAnimator occupiedAnimator;
    private ShapeAnimator radiusAnimator;

    LevelGridAnimator(LevelGrid levelGrid)
    {
        grid = levelGrid;
        initAnimators();
    }

    void showAll()
    {
        showGrid();
        showOccupied();
    }

    void showGrid()
    {
        gridAnimator.show();
    }

    void showOccupied()
    {
        occupiedAnimator.show();
    }

    /**
     * Hides any earlier radius overlay first, because the field is overwritten next and the old
     * shapes would otherwise stay on screen with no way to hide them.
     */
    void showRadius(Point from, double radius, LengthUnits units)
    {
        hideRadius();
        buildRadiusAnimator(from, radius, units);
        radiusAnimator.show();
    }

    void hideAll()
    {
        hideGrid();
        hideOccupied();
    }

    void hideGrid()
    {
        gridAnimator.hide();
    }

    void hideOccupied()
    {
        occupiedAnimator.hide();
    }

    void hideRadius()
    {
        // The null check lets this run before any showRadius call, or twice in a row, without
        // failing.
        if (radiusAnimator != null)
        {
            radiusAnimator.hide();
            radiusAnimator = null;
        }
    }

    private void initAnimators()
    {
        initGridAnimator();
        initOccupiedAnimator();
    }

    private void initGridAnimator()
    {
        gridAnimator = new SpaceGridAnimator(grid).setShapeGroup(getShapeGroup());
    }

    private void initOccupiedAnimator()
    {
        occupiedAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());

        for (int ix = 0; ix < grid.getXCount(); ++ix)
        {
            for (int iy = 0; iy < grid.getYCount(); ++iy)
            {
                // A cell can come back null and is then skipped, like a cell with no occupants.
                LevelGridCell cell = (LevelGridCell)grid.getCell(ix, iy, false);
                if (cell != null && !cell.getOccupants().isEmpty())
                {
                    Envelope e = cell.getEnvelope();

                    ShapeRectangle rect = new ShapeRectangle();
                    // The rectangle is anchored at the envelope's minimum corner and sized from
                    // its extents; for example, x from 10 to 30 gives width 20.
                    rect.setPos(e.getMinX(), e.getMinY());
                    rect.setWidth(e.getMaxX() - e.getMinX());
                    rect.setHeight(e.getMaxY() - e.getMinY());
                    rect.setLineColor(null);
                    // Alpha 45 of 255 gives a translucent orange that leaves the grid underneath
                    // visible.
                    rect.setFillColor(new Color(255, 140, 0, 45));
                    occupiedAnimator.addShape(rect);
                }
            }
        }
    }

    private void buildRadiusAnimator(Point from, double radius, LengthUnits units)
    {
        radiusAnimator = new ShapeAnimator().setShapeGroup(getShapeGroup());

        // The radius is converted from the caller's units to pixels before the cell query, which
        // works in space coordinates.
        double r = grid.getLevel().getSpace().toPixels(radius, units);
        Iterator itr = grid.getCellsInSpaceRadius(from, r);

        while (itr.hasNext())
        {
            LevelGridCell cell = (LevelGridCell)itr.next();

            Envelope e = cell.getEnvelope();

            ShapeRectangle rect = new ShapeRectangle();
            rect.setPos(e.getMinX(), e.getMinY());
            rect.setWidth(e.getMaxX() - e.getMinX());
            rect.setHeight(e.getMaxY() - e.getMinY());
            rect.setLineColor(null);
            rect.setFillColor(new Color(255, 140, 0, 45));
            radiusAnimator.addShape(rect);
        }
    }

    private ShapeGroup getShapeGroup()
    {
        return AnimatorShapeGroups.getShapeGroup(grid.getLevel().getSpace());
    }
}
