/*
 * Builds debug overlays for one NavMesh, all filled in the constructor: vertex polygon outlines,
 * topology markers with portal links, corridor outlines, vertex identifier labels, and a
 * per-vertex highlighter that traces and shows the restricted areas containing a vertex. Each
 * layer is its own animator attached to the shared shape group of the mesh level's space. The show
 * and hide methods toggle layers and return this for chaining. show() leaves corridors and the
 * highlighter hidden, while hide() covers corridors but not the highlighter.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.JTSGeometryAnimator;
import com.miremex.libraries.modules.core.ShapeAnimator;
import com.miremex.libraries.modules.level_system.LevelData;
import com.miremex.libraries.modules.level_system.LevelDataStorage;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

public class NavMeshAnimator implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient NavMesh mesh;
    private final JTSGeometryAnimator navMeshGeometry = new JTSGeometryAnimator();

    private final JTSGeometryAnimator vertexHighlighter = new JTSGeometryAnimator();
    private final JTSGeometryAnimator highlightGeometry = new JTSGeometryAnimator();

    private final ShapeAnimator topology = new ShapeAnimator();

    private Color corridorVertexColor = ColorConstants.lime;
    private Color deadEndColor = ColorConstants.purple;
    private Color junctionColor = ColorConstants.red;
    private Color edgeColor = ColorConstants.red;

    private final JTSGeometryAnimator corridors = new JTSGeometryAnimator();
    private final Color corridorLineColor = ColorConstants.magenta;
    /**
     * Same hue as the corridor outline with alpha 20 of 255, so the fill is nearly transparent.
     */
    private final Color corridorFillColor = new Color(corridorLineColor.getRed(), corridorLineColor.getGreen(),
            corridorLineColor.getBlue(), 20);
    private final double corridorLineWidth = 2.0;
    private final LineStyle corridorLineStyle = LineStyle.LINE_STYLE_DASHED;

    private final ShapeAnimator indexes = new ShapeAnimator();

    public NavMeshAnimator(NavMesh mesh) {
        this.mesh = mesh;
        // Runs first and also sets the style of the highlight geometry it uses.
        initVertexHighlighter();
        initNavMeshGeometry();
        initTopology();
        initCorridors();
        initIndexes();
    }

    public NavMeshAnimator show() {
        showNavMesh();
        showTopology();
        showIndexes();
        return this;
    }

    public NavMeshAnimator showVertexDebugHighlighter() {
        vertexHighlighter.show();
        // Shows the labels as well, so identifiers printed in the trace can be matched on screen.
        showIndexes();
        return this;
    }

    public NavMeshAnimator showNavMesh() {
        navMeshGeometry.show();
        return this;
    }

    public NavMeshAnimator showTopology() {
        topology.show();
        return this;
    }

    public NavMeshAnimator showCorridors() {
        corridors.show();
        return this;
    }

    public NavMeshAnimator showIndexes() {
        indexes.show();
        return this;
    }

    public NavMeshAnimator hide() {
        hideNavMesh();
        hideTopology();
        hideCorridors();
        hideIndexes();
        return this;
    }

    public NavMeshAnimator hideNavMesh() {
        navMeshGeometry.hide();
        return this;
    }

    public NavMeshAnimator hideTopology() {
        topology.hide();
        return this;
    }

    public NavMeshAnimator hideCorridors() {
        corridors.hide();
        return this;
    }

    public NavMeshAnimator hideIndexes() {
        indexes.hide();
        return this;
    }

    public NavMeshAnimator hideVertexDebugHighlighter() {
        vertexHighlighter.hide();
        // Hides both the vertex shapes and any restricted areas currently highlighted.
        highlightGeometry.hide();
        hideIndexes();
        return this;
    }

    private void initHighlightStyle() {
        highlightGeometry.setLineStyle(LineStyle.LINE_STYLE_SOLID);
        highlightGeometry.setLineColor(ColorConstants.magenta);
        highlightGeometry.setLineWidth(3.0);
        highlightGeometry.setFillColor(new Color(255, 0, 255, 63));
        highlightGeometry.setShapeGroup(getShapeGroup());
    }
    private void initVertexHighlighter() {
        vertexHighlighter.setFillColor(new Color(255, 255, 255, 20));
        vertexHighlighter.setLineColor(ColorConstants.tomato);
        initHighlightStyle();

        // Looked up once and captured by every vertex handler below.
        LevelDataStorage storage = LevelDataStorage.get(mesh.getLevel().getSpace());
        LevelData levelData = storage.getLevelData(mesh.getLevel());

        for (NavMeshVertex vertex : mesh.getVertices()) {
            // The handler clears the previous highlight first, so only one vertex's areas are
            // shown at a time; with no areas it traces and returns, leaving the highlight empty.
            Consumer<Shape> setContainerAreas = shape -> {
                highlightGeometry.clear();
                Collection<AreaNode<?>> areas = vertex.getAreas();
                if (areas == null || areas.isEmpty()) {
                    Utilities.traceln("Vertex " + vertex.getIdentifier() + " is NOT in areas");
                    return;
                }
                Utilities.traceln("Vertex " + vertex.getIdentifier() + " contained in areas:");
                for (AreaNode node : areas) {
                    RestrictedAreaData data = levelData.getRestrictedAreaData(node);
                    highlightGeometry.addGeometry(data.getGeometry());
                    Utilities.traceln("\t" + data.getAreaNode().getName());
                }
                highlightGeometry.show();
            };
            // Each vertex polygon is registered together with its own handler.
            vertexHighlighter.addGeometry(vertex.getPolygon(), setContainerAreas);
        }

        vertexHighlighter.setShapeGroup(getShapeGroup());
    }

    private void initNavMeshGeometry() {
        // A null fill draws outlines only, so the layers beneath stay visible.
        navMeshGeometry.setFillColor(null);
        List<Polygon> polygons = mesh.getVertices().stream()
                .map(NavMeshVertex::getPolygon)
                .collect(Collectors.toList());
        navMeshGeometry.addGeometries(polygons);
        navMeshGeometry.setShapeGroup(getShapeGroup());
    }

    private void initTopology() {
        for (NavMeshVertex vertex : mesh.getVertices()) {
            Coordinate centroid = vertex.getPolygon().getCentroid().getCoordinate();
            double offset = 1.50;
            // Three marker kinds: a corridor member gets a lime circle with radius 1.5 plus an
            // index label, a vertex with fewer than 3 outgoing edges gets a small purple circle,
            // and any other vertex gets a red 3 by 3 square.
            if (vertex.getCorridor() != null) {
                {
                    ShapeOval markup = new ShapeOval();
                    markup.setPos(centroid.x, centroid.y);
                    markup.setRadius(offset);
                    markup.setFillColor(corridorVertexColor);
                    markup.setLineColor(null);
                    topology.addShape(markup);
                }
                {
                    ShapeText markup = new ShapeText();
                    double xText = centroid.x;
                    double yText = centroid.y - 2.0; // lower
                    // Gives the vertex's position within its corridor; position 0 instead shows
                    // the corridor's id in a smaller font, so each corridor is named once.
                    String text = String.valueOf(vertex.getCorridor().getVertices().indexOf(vertex));
                    int fontSize = 4;
                    if (text.equals("0")) {
                        text = "CID:" + vertex.getCorridor().toString();
                        fontSize = 3;
                    }
                    markup.setText(text);
                    markup.setPos(xText, yText);
                    markup.setFont(new Font("Arial", Font.PLAIN, fontSize));
                    markup.setAlignment(TextAlignment.ALIGNMENT_CENTER);
                    topology.addShape(markup);
                }
            } else if (vertex.getOutgoingEdges().size() < 3) {
                {
                    ShapeOval markup = new ShapeOval();
                    markup.setPos(centroid.x, centroid.y);
                    markup.setRadius(1);
                    markup.setFillColor(deadEndColor);
                    markup.setLineColor(null);
                    topology.addShape(markup);
                }
            } else {
                ShapeRectangle markup = new ShapeRectangle();
                markup.setFillColor(junctionColor);
                markup.setLineColor(null);
                markup.setLineWidth(0.50);
                // Moves the corner back by 1.5 on each axis, so the 3-wide square is centred on
                // the centroid.
                markup.setPos(centroid.x -1.5, centroid.y -1.50);
                markup.setHeight(3);
                markup.setWidth(3);
                topology.addShape(markup);
            }

            // Draws a dotted line from the centroid to each portal centroid, so an edge shared by
            // two vertices appears as two halves meeting at the portal.
            for (NavMeshEdge edge : vertex.getOutgoingEdges()) {
                Point centroid1 = edge.getPortal().getCentroid();
                ShapeLine markup = new ShapeLine();

                markup.setPos(centroid.x, centroid.y);
                markup.setEndX(centroid1.x);
                markup.setEndY(centroid1.y);
                markup.setLineWidth(0.50);
                markup.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
                markup.setColor(edgeColor);
                topology.addShape(markup);
            }
        }
        topology.setShapeGroup(getShapeGroup());
    }

    private void initCorridors() {
        corridors.setLineColor(corridorLineColor);
        corridors.setFillColor(corridorFillColor);
        corridors.setLineWidth(corridorLineWidth);
        corridors.setLineStyle(corridorLineStyle);
        for (NavMeshCorridor corridor : mesh.getCorridors()) {
            Geometry geometry = null;
            // Merges the corridor's vertex polygons into one geometry by successive unions,
            // starting from the first polygon.
            for (NavMeshVertex vertex : corridor.getVertices()) {
                if (geometry == null) {
                    geometry = vertex.getPolygon();
                } else {
                    geometry = geometry.union(vertex.getPolygon());
                }
            }
            corridors.addGeometry(geometry);
        }
        corridors.setShapeGroup(getShapeGroup());
    }

    private void initIndexes() {
        for (NavMeshVertex vertex : mesh.getVertices()) {
            Coordinate centroid = vertex.getPolygon().getCentroid().getCoordinate();
            ShapeText markup = new ShapeText();
            markup.setText(vertex.getIdentifier());

            // Placed 4 below the centroid, so the identifier clears the corridor index text drawn
            // 2 below.
            double xText = centroid.x - 2.0; // left
            double yText = centroid.y - 4.0; // lower
            markup.setPos(xText, yText);
            markup.setFont(new Font("Arial", Font.PLAIN, 3));
            markup.setAlignment(TextAlignment.ALIGNMENT_CENTER);
            markup.setColor(ColorConstants.magenta);
            indexes.addShape(markup);
        }
        indexes.setShapeGroup(getShapeGroup());
    }

    /**
     * Looked up again on every call; all layers land in the group returned for the level's space.
     */
    ShapeGroup getShapeGroup() {
        return AnimatorShapeGroups.getShapeGroup(mesh.getLevel().getSpace());
    }
}
