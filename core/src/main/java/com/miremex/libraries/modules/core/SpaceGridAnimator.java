/*
 * Draws the cell boundaries of an AbstractSpaceGrid as red dotted lines of width 0.5. All lines go
 * through one JTSGeometryAnimator, built once in the constructor; setShapeGroup, show and hide
 * forward to it.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.io.Serializable;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

public class SpaceGridAnimator implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final AbstractSpaceGrid<?> grid;
	private final JTSGeometryAnimator geometryAnimator = new JTSGeometryAnimator();
	
	public SpaceGridAnimator(AbstractSpaceGrid<?> grid) {
		this.grid = grid;
		initGrid();
	}
	
	public SpaceGridAnimator setShapeGroup(ShapeGroup group) {
		geometryAnimator.setShapeGroup(group);
		return this;
	}
	
	public void show() {
		geometryAnimator.show();
	}
	
	public void hide() {
		geometryAnimator.hide();
	}
	
	private void initGrid() {
		geometryAnimator
			.setLineColor(UtilitiesColor.RED)
		    .setLineStyle(LineStyle.LINE_STYLE_DOTTED)
		    .setLineWidth(0.5);
		
		Envelope env = this.grid.getEnvelope();
		double cellSize = this.grid.getCellSize();
		
		// XCount cells need XCount+1 boundaries, hence <=. With minX 0, cellSize 10 and XCount 3,
		// lines fall at x = 0, 10, 20 and 30, each spanning the full envelope height.
		for (int i=0; i<=this.grid.getXCount(); i++) {
			Coordinate[] vertices = {
					new Coordinate(
							env.getMinX() + i*cellSize, 
							env.getMinY()),
					new Coordinate(
							env.getMinX() + i*cellSize,
							env.getMaxY())};
			geometryAnimator.addGeometry(JTSUtils.FACTORY.createLineString(vertices));
		}
		
		// Rows work the same way: YCount+1 horizontal lines at minY + i*cellSize, each spanning
		// the full envelope width.
		for (int i=0; i<=this.grid.getYCount(); i++) {
			Coordinate[] vertices = {
					new Coordinate(
							env.getMinX(), 
							env.getMinY() + i*cellSize), 
					new Coordinate(
							env.getMaxX(),
							env.getMinY() + i*cellSize)};
			geometryAnimator.addGeometry(JTSUtils.FACTORY.createLineString(vertices));
		}
	}
}
