/*
 * Draws social distance grid cells as rectangles through a ShapeAnimator: occupied cells get a red
 * solid outline and orange fill, free ones a green dotted outline and no fill. show redraws from
 * the current occupancy, and hide clears the shapes, so the next show reflects newer occupancy.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.io.Serializable;
import java.util.List;

class GridShapeAnimator implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShapeAnimator animator;

    private final List<SocialDistanceGrid> grids;

    public GridShapeAnimator(List<SocialDistanceGrid> grids) {
		this.animator = new ShapeAnimator();
		this.grids = grids;
    }


    public GridShapeAnimator show() {
        drawCells();
		animator.show();
        return this;
    }

    public GridShapeAnimator hide() {
        animator.hide();
        animator.clear();
        return this;
    }

	void drawCells() {
		for (SocialDistanceGrid grid : grids) {
			// Indices run up to the counts inclusive, and cells outside the area come back null
			// and are skipped.
			for (int x = 0; x <= grid.getXCount(); x++) {
				for (int y = 0; y <= grid.getYCount(); y++) {
					SocialDistanceGridCell cell = grid.getCell(x,  y);

					if (cell != null) {
						ShapeRectangle square = new ShapeRectangle();
						square.setPos(cell.getEnvelope().getMinX(), cell.getEnvelope().getMinY());
						square.setWidth(cell.getEnvelope().getMaxX() - cell.getEnvelope().getMinX());
						square.setHeight(cell.getEnvelope().getMaxY() - cell.getEnvelope().getMinY());
						square.setFillColor(null);

						if (cell.isOccupied()) {
							square.setLineColor(UtilitiesColor.red);
							square.setFillColor(UtilitiesColor.orange);
							square.setLineStyle(LineStyle.LINE_STYLE_SOLID);
						} else {
							square.setLineColor(UtilitiesColor.green);
							square.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
						}

						animator.addShape(square);
					}
				}
			}
			// The same group, taken from the first grid, is set after each grid is drawn.
			animator.setShapeGroup(getShapeGroup());
		}
	}

	ShapeGroup getShapeGroup() {
    	// Uses the space of the first grid's base level; an empty list makes get(0) throw.
    	return AnimatorShapeGroups.getShapeGroup(grids.get(0).getLevel().getSpace());
	}
}
