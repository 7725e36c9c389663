/*
 * Draws a route as lime shapes sorted by level. The constructor walks the route's movements twice:
 * first it adds a line or lines for each movement, then a dot labelled with the movement's index.
 * A last dot, labelled with the movement count, marks the target location. Shapes go into one
 * ShapeAnimator per level, created on first use and tied to the shape group of that level's space.
 * show and hide forward to each animator, and an empty route creates none.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.MovementType;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RouteDataAnimator implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected final RouteData routeData;
	/**
	 * LinkedHashMap keeps levels in the order their first shape arrived, so show and hide visit
	 * them in that order.
	 */
	private Map<Level, ShapeAnimator> shapeAnimators = new LinkedHashMap<>();
	
	public RouteDataAnimator(RouteData routeData) {
		this.routeData = routeData;
		init();
	}
	
	public RouteData getRouteData() {
		return routeData;
	}
	
	public void show() {
		shapeAnimators.forEach((level, shapeAnimator) -> shapeAnimator.show());
	}
	
	public void hide() {
		shapeAnimators.forEach((level, shapeAnimator) -> shapeAnimator.hide());
	}
	
	private void init() {
		if(routeData.isEmpty()) {
			return;
		}
		// Every movement's lines are added before any marker, so within each level's animator the
		// line shapes come first.
		for (int i = 0; i < routeData.size(); i++) {
			IMovement movement = routeData.getMovement(i);
			addMovementLine(movement, i);
		}
		for (int i = 0; i < routeData.size(); i++) {
			IMovement movement = routeData.getMovement(i);
			addMovementInfo(movement, i);
		}
		// Movement markers are numbered 0 to size-1 and the target gets size, so with three
		// movements the target is labelled 3; it is placed on the last movement's level.
		Position position = routeData.getTargetLocation().getPosition();
		addInfo(routeData.getLastMovement().getLevel(), position, routeData.size());
	}
	
	/**
	 * Dispatches on getType and casts to the matching subtype; any other type draws nothing.
	 */
	protected void addMovementLine(IMovement movement, int index) {
		switch (movement.getType()) {
			case PLAIN:
				addMovementLine(((PlainMovement)movement), index);
				break;
			case PATH:
				addMovementLine(((PathMovement)movement), index);
				break;
			default:
				break;
		}
	}
	
	protected void addMovementLine(PathMovement movement, int index) {
		ShapeAnimator shapeAnimator = getShapeAnimator(movement.getLevel());
		// When the movement's path is a markup Path, each segment becomes one lime line from its
		// start to its end, and the fallback below is skipped.
		if(movement.getPath() != null && movement.getPath() instanceof Path) {
			Path path = (Path)movement.getPath();
			for (int i = 0; i < path.getSegmentCount(); i++) {
				ShapeLine sl = segmentLine(path.getSegment(i));
				sl.setColor(UtilitiesColor.LIME);
				sl.setLineStyle(LineStyle.LINE_STYLE_SOLID);
				shapeAnimator.addShape(sl);
			}
			return;
		}
		// no markup path: approximate the movement by two lines through its midpoint
		Point p1 = movement.getLocationAtOffset(0.0, AgentConstants.METER).getPosition();
		// Offsets are in metres: a 10 m movement samples its positions at 0, 5 and 10.
		Point p2 = movement.getLocationAtOffset(
				movement.distance(AgentConstants.METER)*0.5, AgentConstants.METER).getPosition();		
		Point p3 = movement.getLocationAtOffset(
				movement.distance(AgentConstants.METER)*1.0, AgentConstants.METER).getPosition();		
		
		ShapeLine sl1 = new ShapeLine();
		sl1.setColor(UtilitiesColor.LIME);
		sl1.setLineStyle(LineStyle.LINE_STYLE_SOLID);
		// These two lines are set by start position plus dx/dy deltas, not by end coordinates.
		sl1.setPos(p1.x, p1.y);
		sl1.setDx(p2.x-p1.x);
		sl1.setDy(p2.y-p1.y);
		shapeAnimator.addShape(sl1);
		ShapeLine sl2 = new ShapeLine();
		sl2.setColor(UtilitiesColor.LIME);
		sl2.setLineStyle(LineStyle.LINE_STYLE_SOLID);
		sl2.setPos(p2.x, p2.y);
		sl2.setDx(p3.x-p2.x);
		sl2.setDy(p3.y-p2.y);
		shapeAnimator.addShape(sl2);
	}
	
	/**
	 * Builds a line from segment start to segment end with no colour or style; callers set those.
	 */
	private ShapeLine segmentLine(MarkupSegment seg) {
		ShapeLine result = new ShapeLine();
		Point p = seg.getStart(new Point());
		result.setX(p.x);
		result.setY(p.y);
		p = seg.getEnd(new Point());
		result.setEndX(p.x);
		result.setEndY(p.y);
		return result;
	}
	
	/**
	 * A plain movement is drawn as one straight line from source to target.
	 */
	protected void addMovementLine(PlainMovement movement, int index) {
		ShapeAnimator shapeAnimator = getShapeAnimator(movement.getLevel());
		Point p1 = movement.getSource();
		Point p2 = movement.getTarget();
		ShapeLine sl = new ShapeLine();
		sl.setColor(UtilitiesColor.LIME);
		sl.setLineStyle(LineStyle.LINE_STYLE_SOLID);
		sl.setPos(p1.x, p1.y);
		sl.setEndX(p2.x);
		sl.setEndY(p2.y);
		shapeAnimator.addShape(sl);
	}
	
	protected void addMovementInfo(IMovement movement, int index) {
		switch (movement.getType()) {
			case PLAIN:
				addMovementInfo(((PlainMovement)movement), index);
				break;
			case PATH:
				addMovementInfo(((PathMovement)movement), index);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Path movements are marked at their start offset, while plain movements are marked at their
	 * target.
	 */
	protected void addMovementInfo(PathMovement movement, int index) {
		Position p = movement.getLocationAtOffset(0.0, AgentConstants.METER).getPosition();
		addInfo(movement.getLevel(), p, index);
	}
	
	protected void addMovementInfo(PlainMovement movement, int index) {
		Position p = movement.getTarget();
		addInfo(movement.getLevel(), p, index);
	}
	
	/**
	 * Adds a filled lime circle of radius 2 with no outline, plus the index as centred text 2
	 * units below it in y, in font size 3.
	 */
	protected void addInfo(Level level, Point p, int index) {
		ShapeAnimator shapeAnimator = getShapeAnimator(level);
		ShapeOval so = new ShapeOval();
		so.setFillColor(UtilitiesColor.LIME);
		so.setPos(p.x, p.y);
		so.setRadius(2.0);
		so.setLineColor(null);
		shapeAnimator.addShape(so);
		ShapeText st = new ShapeText();
		st.setText(index);
		st.setPos(p.x, p.y-2.0);
		st.setFont(new Font("Arial", 0, 3));
		st.setAlignment(TextAlignment.ALIGNMENT_CENTER);
		shapeAnimator.addShape(st);
	}
	
	/**
	 * The group is looked up on every call but used only when the level is new. Levels that share
	 * a space get separate animators in the same group.
	 */
	protected ShapeAnimator getShapeAnimator(Level level) {
		AnimatorGroup group = AnimatorShapeGroups.getShapeGroup(level.getSpace());
		return shapeAnimators.computeIfAbsent(level, 
				k -> new ShapeAnimator().setShapeGroup(group));
	}
	
}
