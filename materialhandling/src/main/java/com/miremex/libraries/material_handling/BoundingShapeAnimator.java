/*
 * Draws outline shapes over an intersectable shape so its extent can be seen: an ObbShape gets one
 * dashed rectangle, and a LineGuidedVisionCircleGroup gets one oval per circle plus a silver oval
 * for the group's bounding circle. addShapes creates the shapes once, setGroup moves them between
 * presentation groups, update copies the current geometry onto them, and removeShapes detaches and
 * drops them. update casts boundingShape to the concrete type, so addShapes must run before it.
 * Shapes of any other type get nothing.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.IIntersectableShape;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class BoundingShapeAnimator implements ShapeAnimator2 {
	private static final long serialVersionUID = 1L;

	private final IIntersectableShape shape;

	@MireMexCustomSerialization
	private transient ShapeGroup shapeGroup;

	private Shape boundingShape; // Either the bounding rectangle or bounding oval, depends on shape type

	private List<ShapeOval> ovals; // Only for circle groups

	/**
	 * Line color and style are copied onto shapes when they are created. Changing them through the
	 * setters therefore affects only shapes made afterwards, such as ovals that updateCircles adds
	 * later.
	 */
	private Color lineColor = UtilitiesColor.red;
	private LineStyle lineStyle = LineStyle.LINE_STYLE_DASHED;

	BoundingShapeAnimator(IIntersectableShape shape) {
		this.shape = shape;
	}

	BoundingShapeAnimator setLineColor(Color lineColor) {
		this.lineColor = lineColor;
		return this;
	}

	BoundingShapeAnimator setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
		return this;
	}

	IIntersectableShape getShape() {
		return shape;
	}

	@Override
	public void setGroup(ShapeGroup shapeGroup) {
		// Returning early for the same group keeps the shapes from being added to it a second
		// time. Otherwise the shapes leave the old group before joining the new one.
		if (this.shapeGroup == shapeGroup) {
			return;
		}
		if (this.shapeGroup != null) {
			if (boundingShape != null) {
				this.shapeGroup.remove(boundingShape);
			}
			if (ovals != null) {
				ovals.forEach(c -> this.shapeGroup.remove(c));
			}
		}
		this.shapeGroup = shapeGroup;
		if (this.shapeGroup != null) {
			if (boundingShape != null) {
				shapeGroup.add(boundingShape);
			}
			if (ovals != null) {
				ovals.forEach(c -> shapeGroup.add(c));
			}
		}
	}

	@Override
	public void update() {
		if (shape instanceof ObbShape) {
			updateRectangle((ObbShape) shape, (ShapeRectangle) boundingShape);
		} else if (shape instanceof LineGuidedVisionCircleGroup) {
			updateCircles((LineGuidedVisionCircleGroup) shape, ovals, (ShapeOval) boundingShape);
		}
	}

	/**
	 * Reuses ovals by position, so circle i goes to ovals[i]. Missing ovals are styled and added
	 * to the group, and leftovers are removed from the end backwards so earlier indices stay
	 * valid. For example, with three ovals and one circle, i ends at 1 and indices 2 then 1 are
	 * removed.
	 */
	private void updateCircles(LineGuidedVisionCircleGroup group, List<ShapeOval> ovals, ShapeOval boundingOval) {
		int i = 0;
		for (LineGuidedVisionCircle circle : group) {
			if (i >= ovals.size()) {
				// We don't have enough oval shapes now. Need to add a new one.
				ShapeOval oval = new ShapeOval();
				styleOval(oval);
				ovals.add(oval);
				shapeGroup.add(oval);
			}
			ShapeOval oval = ovals.get(i);
			oval.setRadius(circle.getRadius());
			oval.setPos(circle.getPosition());
			i++;
		}
		for (int j = ovals.size() - 1; j >= i; j--) {
			// We remove unnecessary shapes
			ShapeOval oval = ovals.remove(j);
			shapeGroup.remove(oval);
		}
		// When the group reports no bounding circle, the silver oval keeps its previous radius and
		// position.
		LineGuidedVisionCircle circle = group.getBoundingCircle();
		if (circle != null) {
			boundingOval.setRadius(circle.getRadius());
			boundingOval.setPos(circle.getPosition());
		}
	}

	private void updateRectangle(ObbShape obb, ShapeRectangle rectangle) {
		rectangle.setWidth(obb.getWidth());
		rectangle.setHeight(obb.getHeight());
		// The rectangle is placed by its corner: the offset (-width/2, -height/2) is turned by the
		// box rotation and added to the box position. An unrotated 4 by 2 box at (10, 5) therefore
		// gets its corner at (8, 4).
		Position pos = obb.getPosition();
		Point pt = new Point(-obb.getWidth() * 0.5, -obb.getHeight() * 0.5);
		AgentUtils.rotateZ(pt, pos.rotation);
		pt.x += pos.x;
		pt.y += pos.y;
		rectangle.setPos(pt);
		rectangle.setRotation(pos.rotation);
	}

	void addShapes() {
		// A non-null boundingShape marks the shapes as already created, so repeated calls do
		// nothing.
		if (boundingShape != null) {
			return;
		}
		if (shape instanceof ObbShape) {
			boundingShape = createRectangle((ObbShape) shape);
			if (shapeGroup != null) {
				shapeGroup.add(boundingShape);
			}
		} else if (shape instanceof LineGuidedVisionCircleGroup) {
			ovals = createOvals((LineGuidedVisionCircleGroup) shape);
			if (shapeGroup != null) {
				ovals.forEach(oval -> shapeGroup.add(oval));
			}
			boundingShape = createCenterOval((LineGuidedVisionCircleGroup) shape);
			if (shapeGroup != null) {
				shapeGroup.add(boundingShape);
			}
		}
	}

	void removeShapes() {
		if (boundingShape != null) {
			if (shapeGroup != null) {
				shapeGroup.remove(boundingShape);
			}
			boundingShape = null;
		}
		if (ovals != null) {
			if (shapeGroup != null) {
				ovals.forEach(oval -> shapeGroup.remove(oval));
			}
			ovals = null;
		}
	}

	private Shape createRectangle(ObbShape obb) {
		ShapeRectangle rect = new ShapeRectangle();
		rect.setLineColor(lineColor);
		rect.setLineStyle(lineStyle);
		rect.setFillColor(null);
		return rect;
	}

	private List<ShapeOval> createOvals(LineGuidedVisionCircleGroup shape) {
		List<ShapeOval> ovals = new ArrayList<>();
		// Ovals get only their style here; radius and position are set on the next update.
		for (LineGuidedVisionCircle circle : (LineGuidedVisionCircleGroup) this.shape) {
			ShapeOval cir = new ShapeOval();
			ovals.add(cir);
			styleOval(cir);
		}
		return ovals;
	}

	private Shape createCenterOval(LineGuidedVisionCircleGroup shape) {
		ShapeOval cir = new ShapeOval();
		cir.setLineColor(UtilitiesColor.silver);
		cir.setLineStyle(lineStyle);
		cir.setFillColor(null);
		return cir;
	}

	private void styleOval(ShapeOval cir) {
		cir.setLineColor(lineColor);
		cir.setLineStyle(lineStyle);
		cir.setFillColor(null);
		cir.setLineWidth(2);
	}

}
