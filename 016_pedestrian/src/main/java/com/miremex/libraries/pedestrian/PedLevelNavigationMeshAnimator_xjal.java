/*
 * Draws debugging overlays of a pedestrian navigation mesh onto the presentation of the agent that
 * owns the mesh's level. The overlays are the mesh cell contours with offset circles and portal
 * lines, links between edge centroids of each cell, the spatial grid, and the planned route of
 * individual paths. Each overlay is built on demand into its own ShapeGroup and added to that
 * owner's top-level presentation group. The matching show method called with false takes it out
 * again. A group field, or the pathAnimations entry for a path, is non-null exactly while its
 * overlay is on screen, so repeated show calls never add duplicates. The rest is agent plumbing:
 * access to the one parameter by name, hidden section labels, construction of the presentation in
 * doCreate, and lookups up the owner chain.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Presentable;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.internal.mesh.MPoint;
import com.miremex.engine.internal.mesh.impl.MMeshGrid;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PedLevelNavigationMeshAnimator_xjal extends Agent
{
	/**
	 * Source of all drawn geometry and of the scale and owner used for drawing. Every show method
	 * dereferences it, so it must be set (by the one-argument constructor, setParameter or
	 * set_navigationMesh) before any overlay is shown.
	 */
	public PedLevelNavigationMesh_xjal navigationMesh;


	@MireMexInternalCodegenAPI
	private static String[] parameterNames = null;

	/**
	 * Null while the mesh overlay is hidden; otherwise the group currently added to the owner's
	 * presentation.
	 */
	private ShapeGroup meshGroup;

	private ShapeGroup relationGroup;

	private ShapeGroup gridGroup;

	/**
	 * All overlay colours are semi-transparent, with alpha 100 out of 255, except gridColor, which
	 * uses 150.
	 */
	private static final Color contourColor = new Color(100, 150, 240, 100);
	private static final Color vertexFillColor = new Color(65, 105, 255, 100);
	private static final Color obstacleColor = new Color(255, 0, 0, 100);
	private static final Color dashedColor = new Color(255, 0, 0, 100);
	private static final Color centroidColor = new Color(255, 0, 0, 100);
	private static final Color pathColor = new Color(255, 0, 0, 100);
	private static final Color markerColor = new Color(65, 105, 255, 100);
	private static final Color alternateColor = new Color(255, 0, 0, 100);
	private static final Color gridColor = new Color(255, 0, 0, 150);
	private static final Color dottedColor = new Color(255, 0, 0, 100);

	/**
	 * Key presence means the path's plan is currently drawn. Lookups rely on PedPath's equals and
	 * hashCode.
	 */
	public HashMap<PedPath, ShapeGroup> pathAnimations = new HashMap<PedPath, ShapeGroup>();

	@MireMexInternalCodegenAPI
	private static Map<String,IElementDescriptor> elementDescriptors = createElementDescriptors(PedLevelNavigationMeshAnimator_xjal.class);

	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	@MireMexInternalCodegenAPI
	protected static final Font _ParametersLabel_Font = new Font("SansSerif",Font.BOLD,16); 

	@MireMexInternalCodegenAPI
	protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font; 

	@MireMexInternalCodegenAPI
	protected static final Font _VariablesLabel_Font = _ParametersLabel_Font; 

	@MireMexInternalCodegenAPI
	protected static final int _ParametersLabel = 1;
	@MireMexInternalCodegenAPI
	protected static final int _FunctionsLabel = 2;
	@MireMexInternalCodegenAPI
	protected static final int _VariablesLabel = 3;
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 4;



	/// <editor-fold defaultstate="collapsed" desc="Shapes">
	protected ShapeText ParametersLabel;

	protected ShapeText FunctionsLabel;

	protected ShapeText VariablesLabel;
	/// </editor-fold>
	protected Level level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true); 
	private Level[] levels = new Level[] {level};

	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;

	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = 3029387202668321832L;

	/* Methods */

	@MireMexInternalCodegenAPI
	public PedLevelNavigationMesh_xjal _navigationMesh_DefaultValue_xjal()
	{
		return null;
	}

	/**
	 * Compares by identity, so passing the current object fires no callbacks. The hook gets the
	 * previous value before the generic onChange runs. Overlay groups that are already built are
	 * not rebuilt and keep showing the old mesh until they are hidden and shown again.
	 */
	public void set_navigationMesh(PedLevelNavigationMesh_xjal value)
	{
		if(value == navigationMesh)
			return;

		PedLevelNavigationMesh_xjal oldNavigationMesh = navigationMesh;
		this.navigationMesh = value;
		onChange_navigationMesh_xjal(oldNavigationMesh);
		this.onChange();
	}

	protected void onChange_navigationMesh()
	{
		// Passes the current value into the hook's old-value parameter.
		onChange_navigationMesh_xjal(this.navigationMesh);
	}

	@SuppressWarnings("unused")
	@MireMexInternalCodegenAPI
	protected void onChange_navigationMesh_xjal(PedLevelNavigationMesh_xjal oldValue)
	{
	}

	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		// Resets the mesh to the default, which is null.
		this.navigationMesh = _navigationMesh_DefaultValue_xjal();
	}


	////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean setParameter(String name, Object value, boolean callOnChange)
	{
    // With callOnChange the value goes through set_navigationMesh, so change hooks fire unless it
    // is the same object. Otherwise the field is assigned silently. A value of another type throws
    // ClassCastException, and unknown names are delegated to the superclass.
    switch(name) {
    	case "navigationMesh": 
    		if(callOnChange)
    			set_navigationMesh((PedLevelNavigationMesh_xjal)value);
    		else
    			this.navigationMesh = (PedLevelNavigationMesh_xjal)value;
    		return true;
    }
    return super.setParameter(name, value, callOnChange);
	}

	////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String name)
	{
    switch(name) {
    	case "navigationMesh": 
    		// The unchecked cast is resolved at the caller's assignment, so a mismatched target
    		// type fails there.
    		return (T) this.navigationMesh;
    }
    return super.getParameter(name);
	}

	////////////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getParameterNames()
	{
		if(parameterNames == null) {
			// Appends this class's single parameter after the inherited names, keeping superclass
			// order first.
			List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			names.add("navigationMesh");
			parameterNames = names.toArray(new String[names.size()]);
		}
		return parameterNames;
	}


	////////////////////////////////////////////////////////////////////////////////

	@MireMexInternalCodegenAPI
	public Map<String,IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/* Presentation methods ---------------------------------------------- */

	private void addMeshShapes() {
		// An early return makes repeated show(true) calls harmless.
		if (meshGroup != null) {
			return;
		}
		meshGroup = new ShapeGroup(owner());
		// Insertion-ordered set, so corners shared by neighbouring cells are drawn once each. For
		// example, two triangles sharing an edge list 6 contour points but only 4 distinct ones,
		// giving 8 circles instead of 12 (this relies on MPoint equality).
		Set<MPoint> distinctPoints = new LinkedHashSet<MPoint>();
		for (MeshVertex vertex : navigationMesh.getGraph().getVertices()) {
			// stroke and fill a polyline
			List<MPoint> contour = vertex.getContour();
			distinctPoints.addAll(contour);
			Shape contourShape = contourShape(contour);
			meshGroup.add(contourShape);
		}
		// Two circles are drawn per corner, one with the minimum obstacle offset radius and one
		// with the default offset radius.
		for (MPoint point : distinctPoints) {
			Shape minOval = vertexOval(point, true);
			meshGroup.add(minOval);
			Shape defaultOval = vertexOval(point, false);
			meshGroup.add(defaultOval);
		}
		for (MeshEdge edge : navigationMesh.getGraph().getEdges()) {
			// One dotted line per edge, joining its left and right portal points.
			Shape portalLine = dottedLine(edge.getPortalLeft(), edge.getPortalRight());
			meshGroup.add(portalLine);
		}
		// The group is added only once it is fully populated.
		presentationGroup().add(meshGroup);
	}

	/* Navigation mesh shapes -------------------------------------------- */

	private void addRelationShapes() {
		if (relationGroup != null) {
			return;
		}
		relationGroup = new ShapeGroup(owner());
		for (MeshVertex vertex : navigationMesh.getGraph().getVertices()) {
			List<MeshEdge> edges = vertex.getOutgoingEdges();
			// A cell with zero or one outgoing edge has no pair to connect, so it gets neither
			// markers nor labels.
			if (edges.size() < 2) {
				continue;
			}
			MPoint[] centroids = new MPoint[edges.size()];
			// For each edge centroid this adds a marker, a label with the cell's tree id (the same
			// number on every centroid of that cell), and dashed lines only to later edges, so
			// each pair is joined once. Three edges give 3 markers, 3 labels and 3 lines; n edges
			// give n(n-1)/2 lines.
			for (int i = 0; i < edges.size(); i++) {
				MPoint centroid = edges.get(i).getCentroid();
				Shape marker = centroidMarker(centroid);
				relationGroup.add(marker);
				Shape numberLabel = numberLabel(centroid, vertex.getTreeId());
				relationGroup.add(numberLabel);
				for (int j = i + 1; j < edges.size(); j++) {
					Shape relationLine = dashedLine(centroid, edges.get(j).getCentroid());
					relationGroup.add(relationLine);
				}
			}
		}
		presentationGroup().add(relationGroup);
	}

	private void removeMeshShapes() {
		if (meshGroup == null) {
			return;
		}
		// The field is nulled after removal so the next show(true) rebuilds from the current mesh.
		presentationGroup().remove(meshGroup);
		meshGroup = null;
	}

	private void removeRelationShapes() {
		if (relationGroup == null) {
			return;
		}
		presentationGroup().remove(relationGroup);
		relationGroup = null;
	}

	/**
	 * Idempotent in both directions, because add and remove each check the group field first.
	 */
	protected void showNavigationMesh( boolean visible ) {
		if (visible) {
			this.addMeshShapes();
		} else {
			this.removeMeshShapes();
		}
	}

	protected void showNavigationMeshRelations( boolean visible ) {
		if (visible) {
			this.addRelationShapes();
		} else {
			this.removeRelationShapes();
		}
	}

	/* Convenience accessors -------------------------------------------- */

	private PedSettings getSettings() {
		// Reads settings through the mesh's level, so it needs a non-null mesh.
		return navigationMesh.level.getSettings();
	}

	private double toPresentation(double length) {
		// Converts a model length to pixels with the level's scale. It is applied alike to
		// positions, sizes and coordinate differences throughout this class.
		return navigationMesh.level.toPixels(length);
	}

	private ShapeTopLevelPresentationGroup presentationGroup() {
		return owner().getPresentationShape();
	}

	private Presentable owner() {
		// The owner of the level's underlying level must be Presentable; otherwise the cast throws
		// ClassCastException.
		return (Presentable)navigationMesh.level.level.getOwner();
	}

	/* Shape factories -------------------------------------------------- */

	private Shape contourShape(List<MPoint> contour) {
		// The offsets are zero, so each point is only scaled. They are still passed to the
		// polyline as its origin.
		double offsetX = 0;
		double offsetY = 0;
		double[] xPoints = new double[contour.size()];
		double[] yPoints = new double[contour.size()];
		for (int i = 0; i < contour.size(); i++) {
			xPoints[i] = toPresentation(contour.get(i).getX() - offsetX);
			yPoints[i] = toPresentation(contour.get(i).getY() - offsetY);
		}
		ShapePolyLine polyLine = new ShapePolyLine(true, offsetX, offsetY,
				vertexFillColor, contourColor, contour.size(), xPoints, yPoints,
				true, toPresentation(0.25), LINE_STYLE_SOLID);
		return polyLine;
	}

	/**
	 * The flag picks the radius: obstacleMinOffset when true, obstacleDefaultOffset otherwise. The
	 * circle is centred on the point with no outline.
	 */
	private Shape vertexOval(MPoint vertex, boolean minimal) {
		ShapeOval oval = new ShapeOval();
		oval.setRadius(
				toPresentation(
					minimal ? navigationMesh.obstacleMinOffset : navigationMesh.obstacleDefaultOffset
				)
		);
		oval.setFillColor(vertexFillColor);
		oval.setLineColor(null);
		oval.setX(toPresentation(vertex.getX()));
		oval.setY(toPresentation(vertex.getY()));
		return oval;
	}

	private Shape centroidMarker(MPoint centroid) {
	    // The square is 0.25 model units wide and its corner is moved 0.12 left and up. A centroid
	    // at (10, 5) gives a square from (9.88, 4.88) to (10.13, 5.13), roughly centred.
	    double squareSize = 0.25;
		ShapeRectangle rectangle = new ShapeRectangle();

		// bold marker inside
		rectangle.setFillColor(centroidColor);
		rectangle.setLineColor(centroidColor);
		rectangle.setX(toPresentation(centroid.getX() - 0.12));
		rectangle.setY(toPresentation(centroid.getY() - 0.12));
		rectangle.setWidth(toPresentation(squareSize));
		rectangle.setHeight(toPresentation(squareSize));
		
		return rectangle;
	}

	@SuppressWarnings("unused")
	private Shape centerMarker(MPoint centroid) {
	    double xSize = 0.25;
		ShapeRectangle rectangle = new ShapeRectangle();
		
		// bold marker inside
		rectangle.setFillColor(centroidColor);
		rectangle.setLineColor(centroidColor);
		rectangle.setX(toPresentation(centroid.getX() - 0.12));
		rectangle.setY(toPresentation(centroid.getY() - 0.12));
		rectangle.setWidth(toPresentation(xSize));
		rectangle.setHeight(toPresentation(xSize));
		
		return rectangle;
	}

	/* Internal path shapes */

	private void addPathShapes(PedPath path) {
		// Already drawn paths are skipped. An empty plan draws nothing and is not recorded, so a
		// later call tries again.
		if (pathAnimations.containsKey(path)) {
			return;
		}
		PathPlan pathPlan = path.getPlan();
		if (pathPlan.isEmpty()) {
			return;
		}
		ShapeGroup plan = new ShapeGroup(owner());
		Coordinate at = pathPlan.getStart();
		Coordinate destination = pathPlan.getDestination();
		// Draws a chain from the start through each link position. Links with no position are
		// passed over, and the chain continues from the last drawn point. Start S, links A, null,
		// B and destination D give segments S-A, A-B and B-D, plus circles at A and B.
		for (int i = 0; i < pathPlan.getLinkCount(); i++) {
			AgentLink link = pathPlan.getLink(i);
			Coordinate next = link.getPosition();
			if (next == null) {
				continue; // skip empty waypoints
			}
			plan.add(segmentLine(at, next));
			plan.add(pathPointOval(link));
			at = next;
		}
		// The closing segment to the destination is always added, so a plan with no usable links
		// still shows one line from start to destination.
		plan.add(segmentLine(at, destination));
		presentationGroup().add(plan);
		// Recorded only after the group is added, so removePathShapes finds exactly what is on
		// screen.
		pathAnimations.put(path, plan);
	}

	private void removePathShapes(PedPath path) {
		// A path that was never shown, or was already removed, has no entry and is ignored.
		Shape pathShape = pathAnimations.get(path);
		if (pathShape == null) {
			return;
		}
		presentationGroup().remove(pathShape);
		pathAnimations.remove(path);
	}

	protected void showPath(PedPath path, boolean visible) {
		if (visible) {
			addPathShapes(path);
		} else {
			removePathShapes(path);
		}
	}

	/**
	 * Unlike the other lines, the width here is a fixed 1.0 and is not scaled by toPresentation.
	 */
	private Shape segmentLine(Coordinate from, Coordinate to) {
		ShapeLine line = new ShapeLine();
		line.setColor(pathColor);
		line.setLineStyle(LINE_STYLE_SOLID);
		line.setLineWidth(1.0);
		line.setX(toPresentation(from.getX()));
		line.setY(toPresentation(from.getY()));
		line.setDx(toPresentation(to.getX() - from.getX()));
		line.setDy(toPresentation(to.getY() - from.getY()));
		return line;
	}

	/**
	 * Needs a non-null link position; addPathShapes only calls it after checking that.
	 */
	private Shape pathPointOval(AgentLink link) {
		ShapeOval oval = new ShapeOval();
		oval.setFillColor(pathColor);
		oval.setX(toPresentation(link.getPosition().getX()));
		oval.setY(toPresentation(link.getPosition().getY()));
		oval.setRadius(toPresentation(link.getRadius()));
		return oval;
	}

	/**
	 * Casts the link's element to ArcElement and draws the segment between its first two geometry
	 * points. The line width is the link radius converted to pixels.
	 */
	private Shape arcLine(AgentLink link) {
		ArcElement arcElement = (ArcElement)link.getElement();
		ArcGeometry arcGeometry = arcElement.getGeometry();
		Coordinate from = arcGeometry.getPoint(0);
		Coordinate to = arcGeometry.getPoint(1);
		ShapeLine line = new ShapeLine();
		line.setColor(pathColor);
		line.setLineStyle(LINE_STYLE_SOLID);
		line.setLineWidth(toPresentation(link.getRadius()));
		line.setX(toPresentation(from.getX()));
		line.setY(toPresentation(from.getY()));
		line.setDx(toPresentation(to.getX() - from.getX()));
		line.setDy(toPresentation(to.getY() - from.getY()));
		return line;
	}

	/**
	 * Chooses a shape by element type: a circle for point elements, a line for arc elements, and
	 * null for any other type.
	 */
	private Shape elementShape(AgentLink link) {
		ElementBase element = link.getElement();
		if (element instanceof PointElement) {
			return pointOval(link);
		} else if (element instanceof ArcElement) {
			return arcLine(link);
		}
		return null;
	}

	private Shape pointOval(AgentLink link) {
		// Positions the circle at the point element's own position rather than the link position.
		Coordinate pointPosition = ((PointElement)link.getElement()).getPosition();
		ShapeOval pathTrajectory = new ShapeOval();
		pathTrajectory.setFillColor(pathColor);
		pathTrajectory.setLineStyle(LineStyle.LINE_STYLE_SOLID);
		pathTrajectory.setRadius(toPresentation(link.getRadius()));
		pathTrajectory.setX(toPresentation(pointPosition.getX()));
		pathTrajectory.setY(toPresentation(pointPosition.getY()));
		return pathTrajectory;
	}

	/* Grid shapes */

	private Shape dashedLine(MPoint left, MPoint right) {
		// Used for the links between edge centroids.
		ShapeLine line = new ShapeLine();
		line.setColor(dashedColor);
		line.setLineStyle(LINE_STYLE_DASHED);
		line.setLineWidth(toPresentation(0.1));
		line.setX(toPresentation(left.getX()));
		line.setY(toPresentation(left.getY()));
		line.setDx(toPresentation(right.getX() - left.getX()));
		line.setDy(toPresentation(right.getY() - left.getY()));
		return line;
	}

	/**
	 * Draws xCount + 1 vertical and yCount + 1 horizontal lines, so both outer borders appear.
	 * With minX 0, cellSize 2 and xCount 3, vertical lines fall at x = 0, 2, 4 and 6, each
	 * spanning minY to maxY.
	 */
	private void addGridShapes() {
		if (gridGroup != null) {
			return;
		}
		gridGroup = new ShapeGroup(owner());
		MMeshGrid mesh = navigationMesh.getGraph().getGrid();
		for (int i = 0; i <= mesh.getXCount(); i++) {
			Shape verticalLine = gridLine(
					mesh.getMinX() + mesh.getCellSize() * i, mesh.getMinY(),
					mesh.getMinX() + mesh.getCellSize() * i, mesh.getMaxY()
			);
			gridGroup.add(verticalLine);
		}
		for (int i = 0; i <= mesh.getYCount(); i++) {
			Shape horizontalLine = gridLine(
					mesh.getMinX(), mesh.getMinY() + mesh.getCellSize() * i,
					mesh.getMaxX(), mesh.getMinY() + mesh.getCellSize() * i
			);
			gridGroup.add(horizontalLine);
		}
		presentationGroup().add(gridGroup);
	}

	private void removeGridShapes() {
		if (gridGroup == null) {
			return;
		}
		presentationGroup().remove(gridGroup);
		gridGroup = null;
	}

	protected void showNavigationMeshGrid( boolean visible ) {
		if (visible) {
			this.addGridShapes();
		} else {
			this.removeGridShapes();
		}
	}

	/**
	 * Takes endpoints in model units and converts them, storing the start plus a delta.
	 */
	Shape gridLine(double minX, double minY, double maxX, double maxY) {
		ShapeLine line = new ShapeLine();
		line.setColor(gridColor);
		line.setLineStyle(LINE_STYLE_SOLID);
		line.setLineWidth(toPresentation(0.1));
		line.setX(toPresentation(minX));
		line.setY(toPresentation(minY));
		line.setDx(toPresentation(maxX - minX));
		line.setDy(toPresentation(maxY - minY));
		return line;
	}

	/**
	 * Used for portal lines between each edge's left and right points.
	 */
	private Shape dottedLine(MPoint left, MPoint right) {
		ShapeLine line = new ShapeLine();
		line.setColor(dottedColor);
		line.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
		line.setLineWidth(toPresentation(0.1));
		line.setX(toPresentation(left.getX()));
		line.setY(toPresentation(left.getY()));
		line.setDx(toPresentation(right.getX() - left.getX()));
		line.setDy(toPresentation(right.getY() - left.getY()));
		return line;
	}

	/* Vertex and centroid labels --------------------------------------- */

	private Shape numberLabel(MPoint anchor, int number) {
		ShapeText label = new ShapeText();
		// Draws the number in a fixed 4-point font, centred on the anchor.
		label.setText(number);
		label.setAlignment(TextAlignment.ALIGNMENT_CENTER);
		label.setFont(new Font("SansSerif", Font.PLAIN, 4));
		label.setX(toPresentation(anchor.getX()));
		// The shift of 2 is applied after conversion, so it is in pixels whatever the level scale.
		label.setY(toPresentation(anchor.getY()) - 2.0);
		return label;
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() { return false; }




	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible( Agent child)
	{
		return super.isEmbeddedAgentPresentationVisible( child);
	}

	@MireMexInternalCodegenAPI
	private void addLabelsToLevel() {
		// createLabels must have run first (every constructor calls it), otherwise null elements
		// would be added.
		level.addAll(new LevelElement[]{ParametersLabel, FunctionsLabel, VariablesLabel});
	}

	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createLabels() {

		// All three section labels are created hidden at fixed pixel positions on the shared row y
		// = 60.
		ParametersLabel = new ShapeText(SHAPE_DRAW_2D,false, 70, 60, 0, 0,	UtilitiesColor.gray, "Parameters",	_ParametersLabel_Font, ALIGNMENT_LEFT);
		ParametersLabel.setVisible(false); 

		FunctionsLabel = new ShapeText(SHAPE_DRAW_2D,false, 670, 60, 0, 0,	UtilitiesColor.gray, "Functions",	_FunctionsLabel_Font, ALIGNMENT_LEFT);
		FunctionsLabel.setVisible(false); 

		VariablesLabel = new ShapeText(SHAPE_DRAW_2D,false, 370, 60, 0, 0,	UtilitiesColor.gray, "Variables",	_VariablesLabel_Font, ALIGNMENT_LEFT);
		VariablesLabel.setVisible(false); 



	}

	@MireMexInternalCodegenAPI
	private void initPlainVariablesHook() {
	}

	@MireMexInternalCodegenAPI
	private void finishCreateHook() {
	}


	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	public PedLevelNavigationMeshAnimator_xjal(Engine _root, Agent _owner, AgentList<? extends PedLevelNavigationMeshAnimator_xjal> _owningPopulation)
	{
		super(_root, _owner, _owningPopulation);
		// Labels are created before the hook runs, so later doCreate steps find them non-null.
		createLabels();
		initCreateHook();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initOwnerState();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initCreateHook();
	}

	@MireMexInternalCodegenAPI
	private void initCreateHook() {
		initOwnerState();
	}

	@MireMexInternalCodegenAPI
	private void initOwnerState() {
	}

	/**
	 * Leaves navigationMesh null; it must be set before any overlay is shown.
	 */
	public PedLevelNavigationMeshAnimator_xjal() {
		super();
		createLabels();
	}

	public PedLevelNavigationMeshAnimator_xjal(PedLevelNavigationMesh_xjal navigationMesh) {
		super();
		createLabels();
		// Called before the mesh field is assigned; the assignment bypasses set_navigationMesh, so
		// no change hooks fire.
		markParametersAreSet();
		this.navigationMesh = navigationMesh;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order matters: labels are added to the level before it is initialised, and the level
		// exists before the presentation group wraps it. The icon and initial conditions follow.
		super.doCreate();
		initPlainVariables();
		initPlainVariablesHook();
		addLabelsToLevel();
		level.initialize();

		presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, // 
				new Object[]{level}); 

		icon = new ShapeModelElementsGroup(this,(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedLevelNavigationMeshAnimator_xjal.icon", "modelElementDescriptors")); 
		icon.setIconOffsets( 0, 0);

		setupInitialConditions_xjal(PedLevelNavigationMeshAnimator_xjal.class); 
		finishCreateHook();
	}


	@MireMexInternalCodegenAPI
	public void setupExt_xjal( AgentExtension extension) {

		// The speed is set only when the extension has both capabilities and this agent's own
		// spatial-metrics extension lacks a space type.
		if ( extension instanceof ExtAgentWithSpatialMetrics && extension instanceof ExtWithSpaceType  )
		{
			if ( !  ( tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType )  ) {
				( (ExtAgentWithSpatialMetrics) extension ).setSpeed( 0.016666666666666666, MPS ); // set default speed for embedded space 
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		initPlainVariables();
	}


	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
	}


	public PedLevelNavigationMesh_xjal get_PedLevelNavigationMesh_xjal() {
		// Returns null when the owner is missing or of another type.
		Agent owner = getOwner();
		if( owner instanceof PedLevelNavigationMesh_xjal)
			return (PedLevelNavigationMesh_xjal)owner;
		return null;
	}

	public PedLevel_xjal get_PedLevel_xjal() {
		// Walks up through the mesh owner and returns null if any step is missing.
		PedLevelNavigationMesh_xjal parent = get_PedLevelNavigationMesh_xjal();
		if( parent != null ) {
			PedLevel_xjal ancestor = parent.get_PedLevel_xjal();
			if( ancestor != null ) 
				return ancestor;
		}
		return null;
	}

	public PedSettings get_PedSettings() {
		// Resolves settings through the owning mesh, returning null when there is no such owner or
		// it has none.
		PedLevelNavigationMesh_xjal parent = get_PedLevelNavigationMesh_xjal();
		if( parent != null ) {
			PedSettings ancestor = parent.get_PedSettings();
			if( ancestor != null ) 
				return ancestor;
		}
		return null;
	}

	///////////////////////////////////////////////////////
	// extension methods

	@Override
	public AgentList<? extends PedLevelNavigationMeshAnimator_xjal> getPopulation() {
		// Narrows the inherited population type with an unchecked cast.
		return (AgentList<? extends PedLevelNavigationMeshAnimator_xjal>)super.getPopulation(); 
	}

	@Override
	public List<? extends PedLevelNavigationMeshAnimator_xjal> agentsInRange( double distance) {
		return (List<? extends PedLevelNavigationMeshAnimator_xjal>)super.agentsInRange(distance);
	}
	
	
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) {
		// Reports no database logging for every logging type.
		return false;
	}


}
