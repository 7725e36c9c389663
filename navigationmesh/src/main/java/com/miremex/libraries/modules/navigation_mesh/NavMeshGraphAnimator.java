/*
 * Draws a nav mesh graph as a static picture: each vertex becomes a small filled oval and each
 * outgoing edge a thin dotted line. All shapes are built once in the constructor and held by one
 * ShapeAnimator placed in the shape group of the graph's level space. The color setters recolor
 * the shapes already built, and show and hide toggle the whole picture together.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Class for graphic animation of {@link NavMeshGraph} object */
public class NavMeshGraphAnimator implements Serializable{

	private static final long serialVersionUID = 1L;


	@MireMexCustomSerialization
	private final transient NavMeshGraph graph;
	private final ShapeAnimator shapeAnimator = new ShapeAnimator();

	private Color fillColor = ColorConstants.red;
	private Color lineColor = ColorConstants.red;
	private final List<ShapeOval> vertexShapes = new ArrayList<>();
	private final List<ShapeLine> edgeShapes = new ArrayList<>();

	public NavMeshGraphAnimator(NavMeshGraph graph) {
		this.graph = graph;

		// Shapes reflect the graph at construction time; vertices or edges added later are not
		// drawn.
		buildShapes();
	}

	/** Sets graph fill color */
	NavMeshGraphAnimator setFillColor(Color fillColor) {
		// Existing vertex ovals are recolored in place; edge lines keep their color.
		this.fillColor = fillColor;
		for (ShapeOval shape : vertexShapes) {
			shape.setFillColor(fillColor);
		}
		return this;
	}

	/** Sets graph line color */
	NavMeshGraphAnimator setLineColor(Color lineColor) {
		this.lineColor = lineColor;
		for (ShapeLine shape : edgeShapes) {
			shape.setColor(lineColor);
		}
		return this;
	}

	/** Shows graph animation */
	public NavMeshGraphAnimator show() {
		shapeAnimator.show();
		return this;
	}

	/** Hides graph animation */
	public NavMeshGraphAnimator hide() {
		shapeAnimator.hide();
		return this;
	}

	private void buildShapes() {
		Set<NavMeshGraphVertex> processed = new LinkedHashSet<>();
		for (NavMeshGraphVertex vertex : graph.getVertices()) {
			ShapeOval shape = new ShapeOval();
			shape.setPos(vertex.getPosition());
			shape.setRadius(1.5);
			shape.setFillColor(fillColor);
			shape.setLineColor(null);

			shapeAnimator.addShape(shape);
			vertexShapes.add(shape);

			for (NavMeshGraphEdge edge : vertex.getOutgoingEdges()) {
				// An edge is skipped when its target vertex was handled in an earlier iteration of
				// the vertex loop; the current vertex is marked processed only after its own edges
				// are drawn.
				if (processed.contains(edge.getTarget())) continue;
				Point source = edge.getSource().getPosition();
				Point target = edge.getTarget().getPosition();
				ShapeLine shape2 = new ShapeLine();
				// Lines run from the edge's source position to its target position, whichever
				// endpoint is currently being visited.
				shape2.setPos(source);
				shape2.setEndX(target.x);
				shape2.setEndY(target.y);
				shape2.setLineWidth(0.5);
				shape2.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
				shape2.setColor(lineColor);
				shapeAnimator.addShape(shape2);
				edgeShapes.add(shape2);
			}
			processed.add(vertex);
		}

		// All shapes share the group resolved from the space of the graph's level.
		shapeAnimator.setShapeGroup(shapeGroup());
	}

	private ShapeGroup shapeGroup() {
		return AnimatorShapeGroups.getShapeGroup(graph.getNavMesh().getLevel().getSpace());
	}
}
