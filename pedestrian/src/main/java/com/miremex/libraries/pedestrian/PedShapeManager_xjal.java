/*
 * Converts pedestrian markup (target lines, flow statistics lines, area nodes, pathways, service
 * points and lines, attractors, queue paths and serpentines) into the geometry the pedestrian code
 * works with: Segments, PointPaths, PedArea subclasses, PortalSegment lists, AttractorPoints and
 * queue path objects. Each kind of markup uses the same four methods. get reads a map keyed by the
 * markup object, add calls create and stores its result, remove drops the entry so the next get
 * rebuilds it, and create does the conversion, mostly through PedGeometry2. Builders that need
 * per-level data ask the settings parameter for a PedLevel_xjal, so settings must be set before
 * they run. The rest is agent plumbing: the settings parameter, a single level, and create steps
 * that reset the pathway caches.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.Pathway;
import com.miremex.engine.markup.PedFlowStatistics;
import com.miremex.engine.markup.QueuePath;
import com.miremex.engine.markup.QueueSerpentine;
import com.miremex.engine.markup.ServiceBase;
import com.miremex.engine.markup.ServiceLine;
import com.miremex.engine.markup.ServicePoint;
import com.miremex.engine.markup.ServiceWLine;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements translation from MireMex markup shapes into geometry objects.
 * 
 * For each markup shape the Shape Manager creates the geometry objects on first request
 * and caches them in internal data structures of the manager.
 * 
 */
public class PedShapeManager_xjal extends Agent {

    /**
     * Assigning the same reference returns at once with no callbacks. Otherwise the field is
     * replaced first, then the hook receives the previous value and onChange runs, so both already
     * see the new settings in place.
     */
    public void set_settings(PedSettings arg) {
        if (arg == settings)
            return;
        PedSettings _old_arg = settings;
        settings = arg;
        onChange_settings_xjal(_old_arg);
        onChange();
    }

    /**
     * Used internally to track changes in object state
     * 
     */
    @MireMexInternalCodegenAPI
    protected void onChange_settings_xjal(PedSettings _oldValue) {
    }

    /**
     * Runs the change hook with the current settings value as its argument.
     */
    protected void onChange_settings() {
        onChange_settings_xjal(settings);
    }

    @Override
    public void setParametersToDefaultValues() {
        // Resets inherited parameters first, then settings, whose default is null; settings must
        // be given a real PedSettings again before any builder that calls getPedLevel runs.
        super.setParametersToDefaultValues();
        settings = _settings_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean onChangeFunctionCall) {
        // With onChangeFunctionCall true the value goes through set_settings and its hooks; with
        // false it is stored directly with no callbacks. Returns true when the name is handled
        // here, and any other name goes to the superclass. The cast throws ClassCastException for
        // a value that is not a PedSettings.
        switch(name) {
            case "settings":
                if (onChangeFunctionCall)
                    set_settings((PedSettings) value);
                else
                    settings = (PedSettings) value;
                return true;
            default:
                return super.setParameter(name, value, onChangeFunctionCall);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParameter(String name) {
        // Answers only the name "settings" here, and other names go to the superclass; the result
        // is cast unchecked to whatever T the caller expects.
        switch(name) {
            case "settings":
                return (T) settings;
            default:
                return super.<T>getParameter(name);
        }
    }

    /**
     * Static, so it is shared by all instances and filled once, on the first call of
     * getParameterNames.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames = null;

    @Override
    public String[] getParameterNames() {
        // Built once from the superclass names followed by "settings". Every later call returns
        // that same cached array.
        if (parameterNames == null) {
            List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            names.add("settings");
            parameterNames = names.toArray(new String[names.size()]);
        }
        return parameterNames;
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Source of per-level settings for every area, portal, attractor and queue builder, through
     * getPedLevel.
     */
    public PedSettings settings;

    /**
     * Used internally to set default value
     * 
     */
    @MireMexInternalCodegenAPI
    public PedSettings _settings_DefaultValue_xjal() {
        final PedShapeManager_xjal agent = this;
        return null;
    }

    /**
     * Pathway caches are kept apart by direction, because forward and reverse builds give
     * different segment orders and endpoints. Unlike the other maps they start as null and are
     * created by initMaps, so pathway lookups need doCreate or setupPlainVariables_xjal to have
     * run first.
     */
    private Map<Pathway, List<PortalSegment>> forwardLocations;

    private Map<Pathway, List<Segment>> forwardLines;

    private Map<Pathway, List<PortalSegment>> reverseLocations;

    private Map<Pathway, List<Segment>> reverseLines;

    private HashMap<Shape, Segment> shapeLines = new HashMap<Shape, Segment>();

    private HashMap<Shape, PedArea> shapeLocations = new HashMap<Shape, PedArea>();

    private HashMap<Shape, PointPath> shapePolylines = new HashMap<Shape, PointPath>();

    private HashMap<Shape, Point> shapePoints = new HashMap<Shape, Point>();

    private HashMap<Obstacle, Segment> obstacleLines = new HashMap<Obstacle, Segment>();

    /**
     * Holds areas built from target lines, flow statistics lines and area nodes in one map keyed
     * by MarkupShape, so one markup object has at most one cached area.
     */
    private HashMap<MarkupShape, PedArea> markupLocations = new HashMap<MarkupShape, PedArea>();

    /**
     * Cache of segments built from flow statistics lines.
     */
    private HashMap<MarkupShape, Segment> markupLines = new HashMap<MarkupShape, Segment>();

    /**
     * Holds polylines for both target lines and area nodes in one map.
     */
    private HashMap<MarkupShape, PointPath> markupPolylines = new HashMap<MarkupShape, PointPath>();

    private HashMap<ServicePoint, Point> servicePoints = new HashMap<ServicePoint, Point>();

    private HashMap<ServiceLine, Segment> serviceLines = new HashMap<ServiceLine, Segment>();

    private HashMap<Attractor, AttractorPoint> attractorLocations = new HashMap<Attractor, AttractorPoint>();

    private HashMap<QueuePath, PedQueuePath> queuePaths = new HashMap<QueuePath, PedQueuePath>();

    private HashMap<QueueSerpentine, SerpentinePath> serpentinePaths = new HashMap<QueueSerpentine, SerpentinePath>();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedShapeManager_xjal.class);

    /**
     * Converts an animation length in pixels to meters using the level's scale; with 20 pixels per
     * meter, 100 pixels gives 5.
     */
    protected double toModel(Level level, double x) {
        return x / pixelsPerMeter(level);
    }

    /**
     * Inverse of toModel: with 20 pixels per meter, 5 meters gives 100 pixels.
     */
    protected double toAnimation(Level level, double x) {
        return x * pixelsPerMeter(level);
    }

    /**
     * Copies the obstacle's endpoint coordinates as they are, with no unit conversion; the level
     * argument is not read.
     */
    protected Segment createLine(Level level, Obstacle obstacle) {
        return new Segment(obstacle.getX1(), obstacle.getY1(), obstacle.getX2(), obstacle.getY2());
    }

    protected PointPath createPolyline(TargetLine markerLine) {
        return PedGeometry2.toPath(markerLine);
    }

    protected PointPath addPolyline(TargetLine line) {
        PointPath polyline = createPolyline(line);
        ((HashMap) markupPolylines).put(line, polyline);
        return polyline;
    }

    protected void removePolyline(TargetLine line) {
        markupPolylines.remove(line);
    }

    /**
     * A miss builds and caches the path. Later calls return that same object until removePolyline
     * drops it.
     */
    protected PointPath getPolyline(TargetLine line) {
        PointPath result = markupPolylines.get(line);
        if (result == null)
            result = addPolyline(line);
        return result;
    }

    protected PedArea addLocation(TargetLine line) {
        PedArea location = createLocation(line);
        ((HashMap) markupLocations).put(line, location);
        return location;
    }

    protected void removeLocation(TargetLine line) {
        markupLocations.remove(line);
    }

    protected PedArea getLocation(TargetLine line) {
        PedArea result = markupLocations.get(line);
        if (result == null)
            result = addLocation(line);
        return result;
    }

    /**
     * Builds a fresh polyline through createPolyline rather than getPolyline, so the area's path
     * is a separate object from the one cached in markupPolylines. Needs settings to be set and to
     * have per-level data for the line's level.
     */
    protected PedArea createLocation(TargetLine line) {
        PointPath polyline = createPolyline(line);
        PedLevel_xjal levelSettings = settings.getPedLevel(line.getLevel());
        return new PolylineArea(levelSettings, polyline);
    }

    protected PedArea addLocation(PedFlowStatistics statistics) {
        PedArea location = createLocation(statistics);
        ((HashMap) markupLocations).put(statistics, location);
        return location;
    }

    protected void removeLocation(PedFlowStatistics statistics) {
        markupLocations.remove(statistics);
    }

    /**
     * Same lazy cache as the target-line case, sharing markupLocations.
     */
    protected PedArea getLocation(PedFlowStatistics statistics) {
        PedArea result = markupLocations.get(statistics);
        if (result == null)
            result = addLocation(statistics);
        return result;
    }

    /**
     * The segment is built anew through createLine, not taken from markupLines, so the area and
     * the cached line are separate objects.
     */
    protected PedArea createLocation(PedFlowStatistics statistics) {
        Segment line = createLine(statistics);
        PedLevel_xjal levelSettings = settings.getPedLevel(statistics.getLevel());
        return new SegmentArea(levelSettings, line);
    }

    protected Segment addLine(PedFlowStatistics flow) {
        Segment line = createLine(flow);
        ((HashMap) markupLines).put(flow, line);
        return line;
    }

    protected void removeLine(PedFlowStatistics flow) {
        markupLines.remove(flow);
    }

    /**
     * A miss converts the flow statistics line and caches it in markupLines.
     */
    protected Segment getLine(PedFlowStatistics flow) {
        Segment result = markupLines.get(flow);
        if (result == null)
            result = addLine(flow);
        return result;
    }

    protected Segment createLine(PedFlowStatistics flow) {
        return PedGeometry2.toSegment(flow);
    }

    // ---------------------------------
    // Polygons
    // ---------------------------------
    protected PointPath addPolyline(AreaNode area) {
        PointPath polyline = createPolyline(area);
        ((HashMap) markupPolylines).put(area, polyline);
        return polyline;
    }

    protected void removePolyline(AreaNode area) {
        markupPolylines.remove(area);
    }

    /**
     * A miss converts the area node and caches the polygon in markupPolylines, shared with
     * target-line polylines.
     */
    protected PointPath getPolyline(AreaNode area) {
        PointPath result = markupPolylines.get(area);

        if (result == null)
            result = addPolyline(area);
        return result;
    }

    protected PointPath createPolyline(AreaNode area) {
        return PedGeometry2.toPolygon(area);
    }

    // ---------------------------------
    // Areas
    // ---------------------------------
    protected PedArea addLocation(AreaNode area) {
        PedArea location = createLocation(area);
        ((HashMap) markupLocations).put(area, location);
        return location;
    }

    protected void removeLocation(AreaNode area) {
        markupLocations.remove(area);
    }

    protected PedArea getLocation(AreaNode area) {
        PedArea result = markupLocations.get(area);
        if (result == null)
            result = addLocation(area);
        return result;
    }

    /**
     * As with target lines, the polygon here is built anew and not taken from markupPolylines, and
     * it is wrapped in a PolygonArea rather than a PolylineArea.
     */
    protected PedArea createLocation(AreaNode area) {
        PointPath polyline = createPolyline(area);
        PedLevel_xjal levelSettings = settings.getPedLevel(area.getLevel());
        return new PolygonArea(levelSettings, polyline);
    }

    /**
     * Stores the list in the map for the chosen direction, so one pathway can hold a forward and a
     * reverse entry at the same time.
     */
    protected List<PortalSegment> addLocations(Pathway pathway, boolean reverse) {
        List<PortalSegment> result = createLocations(pathway, reverse);
        if (reverse)
            reverseLocations.put(pathway, result);
        else
            forwardLocations.put(pathway, result);
        return result;
    }

    /**
     * Removes only the locations for one direction. Removing lines leaves the cached locations in
     * place, and their PortalSegments keep the old Segment objects until removeLocations is also
     * called for that direction.
     */
    protected void removeLocations(Pathway pathway, boolean reverse) {
        if (reverse)
            reverseLocations.remove(pathway);
        else
            forwardLocations.remove(pathway);

    }

    /**
     * The reverse flag picks the map. A miss builds the list, which in turn builds or reuses the
     * lines for the same direction.
     */
    protected List<PortalSegment> getLocations(Pathway pathway, boolean reverse) {
        List<PortalSegment> result = reverse ? reverseLocations.get(pathway) : forwardLocations.get(pathway);
        if (result == null)
            result = addLocations(pathway, reverse);
        return result;
    }

    /**
     * Builds one PortalSegment per line from getLines(), so it shares the cached Segment
     * objects. Each location also gets a shortened copy that is pulled in by the same offset at
     * both ends.
     */
    protected List<PortalSegment> createLocations(Pathway pathway, boolean reverse) {
        // Takes the cached lines, so each PortalSegment refers to the very Segment object that
        // getLines returns for that direction.
        List<Segment> lines = getLines(pathway, reverse);
        List<PortalSegment> result = new ArrayList<PortalSegment>(lines.size());
        PedLevel_xjal levelSettings = settings.getPedLevel(pathway.getLevel());
        // The two offsets, 0.25 and 0.5, are converted into level length units by the level
        // settings before they are compared with segment lengths.
        double shortOffset = levelSettings.toLevelLength(0.25);
        double normalOffset = levelSettings.toLevelLength(0.5);
        for (Segment line : lines) {
            // shrink the offset for segments too short to hold it at both ends
            double targetOffset = normalOffset;
            // Worked example with normalOffset 10 and shortOffset 5: a segment of length 30 keeps
            // 10, leaving a copy of length 10; length 15 is below 20.00001 so it takes 5, leaving
            // 5; length 8 is below 10.00001 so the offset is 0 and the copy spans the whole
            // segment. The small margin also treats a segment exactly twice the offset as too
            // short.
            if (line.getLength() < normalOffset * 2 + 0.00001)
                targetOffset = shortOffset;
            if (line.getLength() < targetOffset * 2 + 0.00001)
                targetOffset = 0;
            Point from = PedGeometry.pointAlongSegment(line.getPoint(0), line.getPoint(1), targetOffset);
            Point to = PedGeometry.pointAlongSegment(line.getPoint(1), line.getPoint(0), targetOffset);
            Segment myLine = new Segment(from, to);
            // Each portal pairs the full cached segment with its shortened copy; the last argument
            // is always null here.
            result.add(new PortalSegment(levelSettings, line, myLine, null));
        }
        return result;
    }

    protected Segment addLine(ServiceLine line) {
        Segment result = createLine(line);
        serviceLines.put(line, result);
        return result;
    }

    protected void removeLine(ServiceLine line) {
        serviceLines.remove(line);
    }

    /**
     * Lazy cache for service lines, converted through PedGeometry2.toSegment.
     */
    protected Segment getLine(ServiceLine line) {
        Segment result = serviceLines.get(line);
        if (result == null)
            result = addLine(line);
        return result;
    }

    protected Point addPoint(ServicePoint point) {
        Point result = createPoint(point);
        servicePoints.put(point, result);
        return result;
    }

    protected void removePoint(ServicePoint point) {
        servicePoints.remove(point);
    }

    /**
     * Lazy cache for service points, converted through PedGeometry2.toPoint.
     */
    protected Point getPoint(ServicePoint point) {
        Point result = servicePoints.get(point);
        if (result == null)
            result = addPoint(point);
        return result;
    }

    protected Point createPoint(ServicePoint point) {
        Point result = PedGeometry2.toPoint(point);
        ServiceBase service = (ServiceBase) point.getOwner();
        return result;
    }

    protected Segment createLine(ServiceLine serviceLine) {
        return PedGeometry2.toSegment(serviceLine);
    }

    // ---------------------------------
    // Attractors
    // ---------------------------------
    protected AttractorPoint createLocation(Attractor attractor) {
        // Attractors lie in an AreaNode and take its level.
        Level level = attractor.getLevel();
        PedLevel_xjal levelSettings = settings.getPedLevel(level);
        Point point = PedGeometry2.toPoint(attractor);
        // The attractor itself and its orientation are passed along with the converted point and
        // level settings.
        return new AttractorPoint(levelSettings, point, attractor, attractor.getOrientation());
    }

    protected AttractorPoint addLocation(Attractor attractor) {
        AttractorPoint location = createLocation(attractor);
        attractorLocations.put(attractor, location);
        return location;
    }

    protected void removeLocation(Attractor attractor) {
        attractorLocations.remove(attractor);
    }

    protected AttractorPoint getLocation(Attractor attractor) {
        AttractorPoint result = attractorLocations.get(attractor);
        if (result == null)
            result = addLocation(attractor);
        return result;
    }

    /**
     * Stores the built list under the chosen direction; forward and reverse lists for one pathway
     * are built and cached independently.
     */
    protected List<Segment> addLines(Pathway pathway, boolean reverse) {
        List<Segment> result = createLines(pathway, reverse);
        if (reverse)
            reverseLines.put(pathway, result);
        else
            forwardLines.put(pathway, result);
        return result;
    }

    protected void removeLines(Pathway pathway, boolean reverse) {
        if (reverse)
            reverseLines.remove(pathway);
        else
            forwardLines.remove(pathway);
    }

    /**
     * The reverse flag picks the map, and a miss builds and caches that direction.
     */
    protected List<Segment> getLines(Pathway pathway, boolean reverse) {
        List<Segment> result = reverse ? reverseLines.get(pathway) : forwardLines.get(pathway);
        if (result == null)
            result = addLines(pathway, reverse);
        return result;
    }

    protected List<Segment> createLines(Pathway pathway, boolean reverse) {
        // Capacity comes from getSegmentCount. Every segment is cast to MarkupSegmentLine, so a
        // pathway holding any other segment type throws ClassCastException.
        List<Segment> result = new ArrayList<Segment>(pathway.getSegmentCount());
        for (MarkupSegment segment : pathway.getSegments()) {
            Segment myLine = PedGeometry2.toSegment((MarkupSegmentLine) segment);
            // In the forward direction the two entries of the array from getPoints are exchanged
            // for each segment; in the reverse direction endpoints stay as read from the markup
            // and the list order is reversed instead. For segments A-B and B-C, forward gives B-A,
            // C-B and reverse gives B-C, A-B.
            if (!reverse) {
                Point[] points = myLine.getPoints();
                Point p = points[0];
                points[0] = points[1];
                points[1] = p;
            }
            result.add(myLine);
        }
        if (reverse)
            Collections.reverse(result);
        return result;
    }

    protected PedQueuePath createQueuePath(QueuePath path) {
        // The level comes from the owner, which must be a ServiceWLine; any other owner type
        // throws ClassCastException.
        Level level = ((ServiceWLine) (path.getOwner())).getLevel();
        PedLevel_xjal levelSettings = settings.getPedLevel(level);
        return new PedQueuePath(levelSettings, path);
    }

    /**
     * Lazy cache for queue paths, one PedQueuePath per QueuePath.
     */
    protected PedQueuePath getQueuePath(QueuePath path) {
        PedQueuePath queuePath = queuePaths.get(path);
        if (queuePath == null) {
            queuePath = addQueuePath(path);
        }
        return queuePath;
    }

    protected PedQueuePath addQueuePath(QueuePath path) {
        PedQueuePath queuePath = createQueuePath(path);
        queuePaths.put(path, queuePath);
        return queuePath;
    }

    protected void removeQueuePath(QueuePath path) {
        queuePaths.remove(path);
    }

    /**
     * Uses only the first two points, so the array needs at least two entries; the level is not
     * read.
     */
    protected Segment createLine(Level level, Point[] points) {
        return new Segment(points[0].x, points[0].y, points[1].x, points[1].y);
    }

    /**
     * Reads the scale of the level's space in pixels per meter, which toModel and toAnimation
     * divide or multiply by.
     */
    double pixelsPerMeter(Level level) {
        return level.getSpace().getScale().pixelsPerUnit(LengthUnits.METER);
    }

    protected SerpentinePath createQueuePath(QueueSerpentine serpentine) {
        // Same owner rule as for queue paths: the owner must be a ServiceWLine.
        Level level = ((ServiceWLine) (serpentine.getOwner())).getLevel();
        PedLevel_xjal levelSettings = settings.getPedLevel(level);
        return new SerpentinePath(levelSettings, serpentine);
    }

    /**
     * Lazy cache for serpentine queues, kept in its own map apart from straight queue paths.
     */
    protected SerpentinePath getQueuePath(QueueSerpentine serpentine) {
        SerpentinePath serpentinePath = serpentinePaths.get(serpentine);
        if (serpentinePath == null) {
            serpentinePath = addQueuePath(serpentine);
        }
        return serpentinePath;
    }

    protected SerpentinePath addQueuePath(QueueSerpentine serpentine) {
        SerpentinePath serpentinePath = createQueuePath(serpentine);
        serpentinePaths.put(serpentine, serpentinePath);
        return serpentinePath;
    }

    protected void removeQueuePath(QueueSerpentine serpentine) {
        serpentinePaths.remove(serpentine);
    }

    /**
     * @return whether public presentation defined
     * 
     */
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        // Always false, so no public presentation is reported.
        return false;
    }

    /**
     * Used internally to check if the wrapped embedded agent's presentation is visible
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
        return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
    }

    /**
     * Used internally to add levels on creation 
     * 
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // Adds an empty array, so the level starts with no elements of its own.
        level.addAll(new LevelElement[0]);
    }

    /**
     * Returns all Levels defined on this class.
     * 
     */
    public Level[] getLevels() {
        // Returns the field itself, which holds only the single level after createLevels and is
        // null before it.
        return levelArray;
    }

    /**
     * Used internally to extend class create routine with actions that should be performed after the Levels created
     * 
     */
    @MireMexInternalCodegenAPI
    private void afterLevelsCreated() {
    }

    // ---------------------------
    // Internal
    // ---------------------------
    private Level[] levelArray;

    /**
     * The single level: created in createLevels, initialized in doCreate, and wrapped by the
     * presentation group.
     */
    protected Level level;

    /**
     * Used internally to extend class create routine with actions that should be performed before the level elements are added
     * 
     */
    @MireMexInternalCodegenAPI
    private void prepareCreate() {
    }

    /**
     * Used internally to extend class create routine with actions that should be performed after the class is created
     * 
     */
    @MireMexInternalCodegenAPI
    private void finishCreate() {
    }

    /**
     * Used internally to create class levels
     * 
     */
    private void createLevels() {
        // A level at elevation 0 drawn in 2D and 3D. levelArray then holds only this level, and
        // afterLevelsCreated runs last.
        double elevation = 0.0;
        level = new Level(this, "level", SHAPE_DRAW_2D3D, elevation, true, true);
        levelArray = new Level[] { level };
        afterLevelsCreated();
    }

    /**
     * Returns a shape that represents the presentation object of this class.
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    /**
     * Returns the shape that represents the class icon to be shown in the Projects View
     * 
     */
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    /**
     * Constructor for embedded objects
     * 
     */
    public PedShapeManager_xjal(Engine engine, Agent owner, AgentList<? extends PedShapeManager_xjal> population) {
        // Builds the level right after the superclass constructor, so level exists before doCreate
        // needs it.
        super(engine, owner, population);
        initializeStructure();
    }

    /**
     * Used internally to perform actions when owner is changed
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // Re-runs owner state setup whenever the owner changes.
        setupOwnerState();
    }

    /**
     * Used internally to perform actions in addition to basic structure creation 
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Builds the level and owner state after the base structure, the same as the embedded
        // constructor.
        initializeStructure();
    }

    /**
     * Used internally to initialize class structure on creation
     * 
     */
    @MireMexInternalCodegenAPI
    private void initializeStructure() {
        // Levels are created before owner state is set up.
        createLevels();
        setupOwnerState();
    }

    /**
     * Configures class owner state
     * 
     */
    @MireMexInternalCodegenAPI
    private void setupOwnerState() {
    }

    /**
     * Class constructor
     * @see Agent
     * 
     */
    public PedShapeManager_xjal() {
        super();
    }

    public PedShapeManager_xjal(PedSettings settings) {
        // Unlike the embedded constructor this one creates no level; level stays null until
        // initializeStructure runs.
        markParametersAreSet();
        this.settings = settings;
    }

    /**
     * Handles class execution on creation.
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // initMaps runs first, so the pathway caches start empty. addLevelElements must come
        // before level.initialize, and the presentation group wraps level, which therefore must
        // already exist.
        initMaps();
        prepareCreate();
        addLevelElements();
        level.initialize();
        presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, 
            level
        );
        // Icon descriptors are read from an element property keyed by this class's name.
        icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedShapeManager_xjal.icon", "modelElementDescriptors"));
        icon.setIconOffsets(0.0, 0.0);
        setupInitialConditions_xjal(PedShapeManager_xjal.class);
        finishCreate();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Goes on only for an extension that implements both ExtAgentWithSpatialMetrics and
        // ExtWithSpaceType, and only when the agent's current ExtAgentWithSpatialMetrics extension
        // is not an ExtWithSpaceType; then it sets the speed in meters per second.
        if (!(ext instanceof ExtAgentWithSpatialMetrics) || !(ext instanceof ExtWithSpaceType) || tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)
            return;
        ExtAgentWithSpatialMetrics extension = (ExtAgentWithSpatialMetrics) ext;
        extension.setSpeed(0.016666666666666666, MPS);
    }

    /**
     * Handles class execution on simulation start.
     * 
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    /**
     * Used internally to set class variables to their default values
     * 
     */
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        // Recreates only the four pathway maps; every other cache keeps its entries.
        initMaps();
    }

    @MireMexInternalCodegenAPI
    private void initMaps() {
        // Replacing the maps drops all cached pathway lines and portals for both directions.
        forwardLocations = new HashMap<>();
        forwardLines = new HashMap<>();
        reverseLocations = new HashMap<>();
        reverseLines = new HashMap<>();
    }

    public PedSettings get_PedSettings() {
        // Returns the owner when it is a PedSettings and null otherwise; the settings field is not
        // read.
        Agent owner = getOwner();
        if (owner instanceof PedSettings)
            return (PedSettings) owner;
        else
            return null;
    }

    @Override
    public AgentList<? extends PedShapeManager_xjal> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends PedShapeManager_xjal> agentsInRange(double radius) {
        return super.agentsInRange(radius);
    }

    /**
     * Returns whether agent's data should be logged to the database.
     * 
     */
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType databaseType) {
        // Always false, so this agent's data is never logged to the database.
        return false;
    }

    protected ShapeTopLevelPresentationGroup presentation;

    protected ShapeModelElementsGroup icon;
}
