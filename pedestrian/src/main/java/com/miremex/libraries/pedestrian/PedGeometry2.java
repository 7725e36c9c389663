package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.PedFlowStatistics;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.QueuePath;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.ServiceLine;
import com.miremex.engine.markup.ServicePoint;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;

import java.util.LinkedList;

/**
 * Internal class, provides conversions of markup and shapes into geometry elements
 * and in-place transformations of these elements.
 */
class PedGeometry2
{
	/*
	 * Conversions
	 */

	/**
	 * Internal code, translates <code>attractor</code> into a <code>Point</code>
	 */
	static Point toPoint(Attractor attractor) 
	{
		return new Point(attractor.getX(), attractor.getY());
	}

	
	/**
	 * Internal code, translates <code>rectangle</code> into a closed <code>PointPath</code>
	 */
	static PointPath toPolygon(ShapeRectangle rectangle) 
	{
		// Corners in the rectangle's own frame, starting at its origin; with width 4 and height 2
		// they are (0,0), (4,0), (4,2), (0,2).
		Point[] vertices = new Point[] {new Point(0.0, 0.0),
			new Point(rectangle.getWidth(), 0.0), new Point(rectangle.getWidth(), rectangle.getHeight()), new Point(0.0, rectangle.getHeight())};
		
		PointPath result = new PointPath(vertices, true);

		// The order is scale, then rotate, then translate, so scaling and rotation act about the
		// shape's own origin before it is moved into the parent frame.
		scale(result, rectangle.getScaleX(), rectangle.getScaleY());
		rotate(result, rectangle.getRotation());
		translate(result, rectangle.getX(), rectangle.getY());

		// Consider parent groups
		for (ShapeGroup parent = rectangle.getGroup(); parent != null; parent = parent.getGroup())
		{
			// Groups are applied from the innermost outward, each mapping from its own frame into
			// its parent's. Reversing the loop would rotate and scale about the wrong origins.
			scale(result, parent.getScaleX(), parent.getScaleY());
			rotate(result, parent.getRotation());
			translate(result, parent.getX(), parent.getY());
		}

		return result;
	}


	/**
	 * Internal code, converter.
	 */
	static PointPath toPath(TargetLine path)
	{
		// Point offsets are relative to the line's origin and are only shifted by its position. No
		// scale, rotation or group is applied here.
		Point[] vertices = new Point[path.getNPoints()]; 
		
		for (int i = 0; i < vertices.length; i++)
		{
			double dx = path.getPointDx(i);
			double dy = path.getPointDy(i);
			
			vertices[i] = new Point(dx, dy);
		}
		
		translate(vertices, path.getX(), path.getY());
		return new PointPath(vertices, false);
	}

	/**
	 * Internal code, converter.
	 */
	static PointPath toShapePolyLine(ShapePolyLine polyLine)
	{
		Point[] vertices = new Point[polyLine.getNPoints()]; 
		
		for (int i = 0; i < vertices.length; i++)
		{
			double dx = polyLine.getPointDx(i);
			double dy = polyLine.getPointDy(i);
			
			vertices[i] = new Point(dx, dy);
		}
		
		// The closed flag comes from the shape, so a closed polyline becomes a polygon.
		PointPath result = new PointPath(vertices, polyLine.isClosed());

		scale(result, polyLine.getScaleX(), polyLine.getScaleY());
		rotate(result, polyLine.getRotation());
		translate(result, polyLine.getX(), polyLine.getY());
		
		// Consider parent groups
		for (ShapeGroup parent = polyLine.getGroup(); parent != null; parent = parent.getGroup())
		{
			scale(result, parent.getScaleX(), parent.getScaleY());
			rotate(result, parent.getRotation());
			translate(result, parent.getX(), parent.getY());
		}

		return result;
	}

	/**
	 * Internal code, converter.
	 */
	static Segment toSegment(PedFlowStatistics statistics) 
	{
		Point startPoint = new Point(statistics.getStartX(), statistics.getStartY());
		Point endPoint = new Point(statistics.getEndX(), statistics.getEndY());
		
		return new Segment(startPoint, endPoint);
	}

	/**
	 * Internal code, converter.
	 */
	static Segment toSegment(ServiceLine line) 
	{
		Point startPoint = new Point(line.getStartX(), line.getStartY());
		Point endPoint = new Point(line.getEndX(), line.getEndY());
		
		return new Segment(startPoint, endPoint);
	}

	/**
	 * Internal code, converter.
	 */
	static Point toPoint(ServicePoint serviceObject) 
	{
		return new Point(serviceObject.getX(), serviceObject.getY());
	}

	/**
	 * Internal code, converter.
	 */
	static Segment toSegment(ShapeLine line) 
	{
		// A line is stored as an origin plus an offset, so before transforming, the start is the
		// local origin and the end is (dx, dy).
		Point startPoint = new Point(0.0, 0.0);
		Point endPoint = new Point(line.getDx(), line.getDy());
		
		// Initialize and transform
		Segment result = new Segment(startPoint, endPoint);
		scale(result, line.getScaleX(), line.getScaleY());
		rotate(result, line.getRotation());
		translate(result, line.getX(), line.getY());

		// Consider parent groups
		for (ShapeGroup parent = line.getGroup(); parent != null; parent = parent.getGroup())
		{
			scale(result, parent.getScaleX(), parent.getScaleY());
			rotate(result, parent.getRotation());
			translate(result, parent.getX(), parent.getY());
		}

		return result;
	}
	
	/**
	 * Internal code, converter. Returns <code>null</code> for other node types.
	 */
	static PointPath toPolygon(AreaNode<?> node)
	{
		// Only rectangular and polygonal nodes are converted. Any other AreaNode yields null, so
		// callers must check.
		if (node instanceof RectangularNode<?>)
			return toPolygon((RectangularNode<?>)node);
		else if (node instanceof PolygonalNode<?>)
			return toPolygon((PolygonalNode<?>)node);
		
		return null;
	}

	/**
	 * Internal code, converter.
	 */
	static PointPath toPolygon(RectangularNode<?> node)
	{
		Point[] vertices = new Point[] {new Point(0.0, 0.0),
			new Point(node.getWidth(), 0.0), new Point(node.getWidth(), node.getHeight()), new Point(0.0, node.getHeight())};
		 
		PointPath result = new PointPath(vertices,true);

		// Unlike shapes, nodes are only rotated and translated; no scale or parent group is taken
		// into account.
		rotate(result, node.getRotation());
		translate(result, node.getX(), node.getY());

		return result;
	}
	
	/**
	 * Internal code, converter.
	 */
	static PointPath toPolygon(PolygonalNode<?> node)
	{
		Point[] vertices = new Point[node.getNPoints()]; 
		
		for (int i = 0; i < vertices.length; i++)
		{
			double dx = node.getPointDx(i);
			double dy = node.getPointDy(i);
			
			vertices[i] = new Point(dx, dy);
		}
		
		PointPath result = new PointPath(vertices,true);
		
		// Polygonal nodes are only translated; no rotation is applied.
		translate(result,node.getX(),node.getY());

		return result;
	}
	
	static Segment toSegment(MarkupSegmentLine line) 
	{
		Point startPoint = new Point(line.getStartX(), line.getStartY());
		Point endPoint = new Point(line.getEndX(), line.getEndY());
		
		return new Segment(startPoint, endPoint);
	}
	
	/**
	 * Converts a queue path into a point chain. Note that points are added in a different order than they appear 
	 * in QueuePath.
	 */
	static PointPath toPath(QueuePath queuePath) 
	{
		// The result has one more point than there are segments: the last segment's end plus each
		// segment's start. At least one segment is required, since index count-1 is read first.
		Point[] points = new Point[queuePath.getSegmentCount()+1];
		
		double x = queuePath.getSegment(queuePath.getSegmentCount() - 1).getEndX();
		double y = queuePath.getSegment(queuePath.getSegmentCount() - 1).getEndY();
		// The last point of the last segment is the first point in the result path
		points[0] = new Point(x, y);

		// Segments are walked backwards, so A(a0->a1), B(b0->b1) gives [b1, b0, a0]. End points of
		// earlier segments are never read, so consecutive segments are expected to join.
		for (int i = 0; i< queuePath.getSegmentCount(); i++)
		{
			double sx = queuePath.getSegment(queuePath.getSegmentCount() - i - 1).getStartX();
			double sy = queuePath.getSegment(queuePath.getSegmentCount() - i - 1).getStartY();
			points[i+1] = new Point(sx, sy);
		}

		return new PointPath(points, false);
	}

	
	/*
	 * In-place transformation of geometry elements 
	 */
	
	/**
	 * In-place transformation.
	 */
	static void scale(Segment mapped, double all)
	{
		scale(mapped, all, all);
	}
	
	
	/**
	 * In-place transformation.
	 */
	static void scale(Segment mapped, double xScale, double yScale)
	{
		scale(mapped.getPoints(), xScale, yScale);
	}

	/**
	 * In-place transformation.
	 */
	static void scale(PointPath mapped, double all)
	{
		scale(mapped, all, all);
	}

	/**
	 * In-place transformation.
	 */
	static void scale(PointPath mapped, double xScale, double yScale)
	{
		scale(mapped.getPoints(), xScale, yScale);
	}

	/**
	 * In-place transformation.
	 */
	static void scale(Point[] points, double xScale, double yScale)
	{
		for (Point vertice: points)
			scale(vertice, xScale, yScale);
	}
	

	/**
	 * In-place transformation.
	 */
	static void scale(Point mapped, double all)
	{
		scale(mapped, all, all);
	}

	
	/**
	 * In-place transformation.
	 */
	static void scale(Point mapped, double xScale, double yScale)
	{
		double nx = mapped.getX()*xScale; 
		double ny = mapped.getY()*yScale;
		mapped.setLocation(nx, ny);
	}

	//------------------------------------------------------------
	// Rotation, around source of 2D coordinate system
	
	/**
	 * In-place transformation.
	 */
	static void rotate(Segment mapped, double angle)
	{
		rotate(mapped.getPoints(), angle);
	}

	/**
	 * In-place transformation.
	 */
	static void rotate(PointPath mapped, double angle)
	{
		rotate(mapped.getPoints(), angle);
	}

	/**
	 * In-place transformation.
	 */
	static void rotate(Point[] points, double angle)
	{
		// Sine and cosine are computed once and reused for every point.
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		for (Point vertice: points)
			rotate(vertice, sin, cos);
	}

	/**
	 * In-place transformation.
	 */
	static void rotate(Point mapped, double angle)
	{
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		rotate(mapped, sin, cos);
	}

	/**
	 * In-place transformation.
	 */
	static void rotate(Point mapped, double sin, double cos)
	{
		// Rotation about the coordinate origin by an angle in radians: (1, 0) rotated by PI/2
		// becomes (0, 1).
		double nx = mapped.getX()*cos - mapped.getY()*sin; 
		double ny = mapped.getX()*sin + mapped.getY()*cos;
		mapped.setLocation(nx, ny);
	}
	
	/**
	 * In-place transformation (translation).
	 */
	static void translate(Segment mapped, double dx, double dy)
	{
		translate(mapped.getPoints(), dx, dy);
	}

	/**
	 * In-place transformation (translation).
	 */
	static void translate(PointPath mapped, double dx, double dy)
	{
		translate(mapped.getPoints(), dx, dy);
	}
	
	//------------------------------------------------------------
	// Translation
	
	/**
	 * In-place transformation.
	 */
	static void translate(Point[] points, double dx, double dy)
	{
		for (Point vertice: points)
			translate(vertice, dx, dy);
	}
	
	/**
	 * In-place transformation.
	 */
	static void translate(Point mapped, double dx, double dy)
	{
		mapped.setLocation(mapped.getX()+dx, mapped.getY()+dy);
	}
	
	
	//------------------------------------------------------------
	// Reverse conversions
	
	/**
	 * Internal code, converter.
	 */
	static ShapeLine toShapeLine (Segment source)
	{
		 // The line origin is the first point and the offset is the difference; (2, 3) to (5, 7)
		 // gives x=2, y=3, dx=3, dy=4.
		 ShapeLine result = new ShapeLine();
		 //(source points are global, result points are local; no groups correction required)
		 result.setX(source.getPoint(0).getX());
		 result.setY(source.getPoint(0).getY());
		 result.setDx(source.getPoint(1).getX()-source.getPoint(0).getX());
		 result.setDy(source.getPoint(1).getY()-source.getPoint(0).getY());
		 return result;
	}

	/**
	 * Internal code, converter.
	 */
	static ShapePolyLine toShapePolyLine (PointPath source)
	{
		 ShapePolyLine result = new ShapePolyLine();
		 Point[] sourcePoints = source.getPoints();
		 
		 // The shape origin stays at zero, so each point offset equals that point's absolute
		 // coordinates.
		 result.setNPoints(sourcePoints.length);
		 //(source points are global, result points are local; no groups correction required)
		 result.setX(0.0);
		 result.setY(0.0);
		 
		 for (int i=0; i<sourcePoints.length; i++)
		 {
			 result.setPointDx(i, sourcePoints[i].getX());
			 result.setPointDy(i, sourcePoints[i].getY());
		 }
		 
		 return result;
	}

	
	//------------------------------------------------------------
	// Coordinate transformations 
	
	/**
	 * Tells total relative rotation of an entity, compared to its ancestor's coordinate system.
	 */
	static double relativeRotation (Agent entity, Agent ancestor)
	{
		// Both agents must share a root agent, otherwise there is no common frame and a
		// RuntimeException is thrown.
		if (entity.getRootAgent() != ancestor.getRootAgent())
			throw new RuntimeException("Internal error: No common root");
		
		double result = 0.0;
		if (ancestor == entity)
			return result; //no rotation

		// A direct parent or child relation is handled without building the ancestor chain.
		if (ancestor.getSpace() == entity)
			result = -ancestor.getRotation();
		else if (entity.getSpace() == ancestor)
			result = entity.getRotation();
		else 
		{
			// Move down
			Agent current = entity;
			// Rotations are summed from the entity up to the root, then those on the path from the
			// root down to the ancestor are subtracted. Entity 0.3 in S 0.5, with ancestor T 0.2,
			// both under the root: 0.8 - 0.2 = 0.6.
			Agent top = current.getRootAgent();
			while (current != top)
			{
				//Simple summation
				result += current.getRotation();
				current = current.getSpace();
			}
			
			// Move up
			LinkedList<Agent> descendants = ancestorChain(ancestor);
			while (current != ancestor)
			{
				// The chain runs from the target up to just below the root, so removing from the
				// end descends from the root toward the target.
				current = descendants.removeLast();
				result -= current.getRotation();
			}
		}
		
		return result;
	}
	
	/**
	 * Converts point from context of one entity to context of another, moving up and down if necessary.
	 * @param oldCoords context of entity that originally holds <code>point</code>
	 * @param newCoords context of entity that will hold <code>point</code>
	 */
	static Point transformPoint (Point point, Agent oldCoords, Agent newCoords)
	{
		if (oldCoords.getRootAgent() != newCoords.getRootAgent())
			throw new RuntimeException("Internal error: No common root");
		
		// Works on a copy; the passed point is never modified.
		Point result = new Point(point);
		if (newCoords == oldCoords)
			return result;

		if (newCoords.getSpace() == oldCoords)
			toChildFrame(result, newCoords);
		else if (oldCoords.getSpace() == newCoords)
			toParentFrame(result, oldCoords);
		else
		{
			// Move down
			Agent current = oldCoords;
			// In the general case the point is lifted into the root frame, then lowered through
			// each agent on the path down to newCoords.
			Agent top = oldCoords.getRootAgent();
			while (current != top)
			{
				toParentFrame(result, current);
				current = current.getSpace();
			}
			
			LinkedList<Agent> descendants = ancestorChain(newCoords);
			
			//Move up
			while (current != newCoords)
			{
				current = descendants.removeLast();
				toChildFrame(result, current);
			}
		}

		return result;
	}
	
	/**
	 * Internal code, collects the entity and its spaces up to (excluding) the root agent.
	 */
	private static LinkedList<Agent> ancestorChain(Agent entity)
	{
		// Empty when entity is the root itself. The first element is entity and the last is the
		// root's direct child.
		LinkedList<Agent> result = new LinkedList<Agent>();
		
		// Move up
		Agent top = entity.getRootAgent();
		Agent current = entity;
		while (current != top)
		{
			result.add(current);
			current = current.getSpace();
		}
		
		return result;
	}
	
	/**
	 * Internal code, point conversion: local -> parent.
	 */
	private static void toParentFrame(Point point, Agent child)
	{
		// Converts child pixels to parent pixels: a child at 10 px/m inside a parent at 20 px/m
		// gives factor 2.
		double childScale = child.getScale().pixelsPerUnit(LengthUnits.METER);
		double parentScale = child.getSpace().getScale().pixelsPerUnit(LengthUnits.METER);
		double childScaleFactor = parentScale / childScale;
		
		point.x *= childScaleFactor;
		point.y *= childScaleFactor;
		// Scale, then rotate, then translate; toChildFrame undoes these steps in reverse order.
		rotate(point, child.getRotation());
		translate(point, child.getX(), child.getY());
	}

	/**
	 * Internal code, point conversion: parent -> child.
	 */
	private static void toChildFrame(Point point, Agent child)
	{
		// Inverse of toParentFrame: translation is undone first, then rotation, then scale.
		translate(point, -child.getX(), -child.getY());
		rotate(point, -child.getRotation());
		double parentScale = child.getSpace().getScale().pixelsPerUnit(LengthUnits.METER);
		double childScale = child.getScale().pixelsPerUnit(LengthUnits.METER);
		double parentScaleFactor = childScale / parentScale;
		point.x *= parentScaleFactor;
		point.y *= parentScaleFactor;
	}	
}
