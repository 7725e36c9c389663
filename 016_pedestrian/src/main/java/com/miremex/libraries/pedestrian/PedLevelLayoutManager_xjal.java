/*
 * Builds the obstacle layout for one pedestrian level and owns an embedded animator. computeLayout
 * first derives padded grid bounds from the level's bounding rectangle. It then asks
 * TConstraintBuilder to split the level's obstacles, plus a four-edge frame around those bounds,
 * into point segments, and wraps each segment as an Obstacle2 line. getObstacles and
 * getConstraints return unmodifiable views over obstacleSet and pointSegments, so each rebuild
 * shows through the same views without wrapping them again. The animator is created at
 * construction, bound and given a speed in doCreate, started in doStart, and finished and
 * destroyed alongside this agent.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Point;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.internal.triangulation.rc.TConstraintBuilder;
import com.miremex.engine.markup.BoundingRectangle;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PedLevelLayoutManager_xjal extends Agent  {

public PedLevel_xjal level;

/*
 * If the level has no bounding rectangle, the bounds are
 * zero bounds (0,0,0,0)
 */
private GridBounds bounds;
/**
 * Transient, so it is not serialized; finalizeCollections or readCustomData must rebuild it, and
 * until one of them runs it is null.
 */
private transient Set<Obstacle2> obstacles;
/**
 * Orange with alpha 150 out of 255, so the highlight is partly transparent.
 */
private static final Color highlightColor = new Color(255, 165, 0, 150);

/**
 * Default 4. buildLayout converts it with level.toPixels before passing it to the constraint
 * builder.
 */
public double segmentSize;

/**
 * Default 2.0. buildLayout passes it to the constraint builder as is, with no pixel conversion.
 */
public double snapDistance;

public double offset;
/**
 * Holds the layout result that the obstacles view exposes. buildLayout clears and refills it, and
 * the linked set keeps insertion order and drops duplicates.
 */
private LinkedHashSet<Obstacle2> obstacleSet = new LinkedHashSet<Obstacle2>();
/**
 * Backs the constraints view; each element is one segment returned by the constraint builder.
 */
private LinkedList<Point[]> pointSegments = new LinkedList<Point[]>();
private transient List<Point[]> constraints;

    /**
     * markParametersAreSet runs before the fields are assigned. This constructor creates no
     * animator, unlike the engine constructor.
     */
    public PedLevelLayoutManager_xjal(PedLevel_xjal level, double segmentSize, double snapDistance, double offset) {
        createLabels();
        markParametersAreSet();
        this.level = level;
        this.segmentSize = segmentSize;
        this.snapDistance = snapDistance;
        this.offset = offset;
    }

@MireMexInternalCodegenAPI
private static String[] parameterNames;

@Override
public String[] getParameterNames() {
    // The array is static, so it is built once on the first call and then shared by every
    // instance: the superclass names followed by the four names below.
    if (parameterNames == null) {
    List < String > list = new ArrayList < > (Arrays.asList(super.getParameterNames()));
    list.add("level");
    list.add("segmentSize");
    list.add("snapDistance");
    list.add("offset");
    parameterNames = list.toArray(new String[list.size()]);
}
return parameterNames;
}

@MireMexInternalCodegenAPI
public PedLevel_xjal _level_DefaultValue_xjal() {
 return null;
}

public void set_level(PedLevel_xjal v){
 // Returns early when the reference is unchanged, so neither change hook fires. The same early
 // return guards the three double setters, which compare with ==.
 if(v == level) return;
final PedLevel_xjal oldValue = this.level;
this.level = v;
// The hook receives the previous value, while the field already holds the new one.
onChange_level_xjal(oldValue);
onChange();
}

protected void onChange_level(){
// Passes the current value where the setter would pass the old one, so the hook sees old and new
// as equal.
onChange_level_xjal(this.level);
}

@MireMexInternalCodegenAPI
protected void onChange_level_xjal(PedLevel_xjal oldValue) {

}
@MireMexInternalCodegenAPI
public double _segmentSize_DefaultValue_xjal() {
 return 4;
}

public void set_segmentSize(double v){
 if(v == segmentSize) return;
final double oldValue = this.segmentSize;
this.segmentSize = v;
onChange_segmentSize_xjal(oldValue);
onChange();
}

protected void onChange_segmentSize(){
onChange_segmentSize_xjal(this.segmentSize);
}

@MireMexInternalCodegenAPI
protected void onChange_segmentSize_xjal(double oldValue) {

}
@MireMexInternalCodegenAPI
public double _snapDistance_DefaultValue_xjal() {
 return 2.0;
}

public void set_snapDistance(double v){
 if(v == snapDistance) return;
final double oldValue = this.snapDistance;
this.snapDistance = v;
onChange_snapDistance_xjal(oldValue);
onChange();
}

protected void onChange_snapDistance(){
onChange_snapDistance_xjal(this.snapDistance);
}

@MireMexInternalCodegenAPI
protected void onChange_snapDistance_xjal(double oldValue) {

}
@MireMexInternalCodegenAPI
public double _offset_DefaultValue_xjal() {
 return 10;
}

public void set_offset(double v){
 if(v == offset) return;
final double oldValue = this.offset;
this.offset = v;
onChange_offset_xjal(oldValue);
onChange();
}

protected void onChange_offset(){
onChange_offset_xjal(this.offset);
}

@MireMexInternalCodegenAPI
protected void onChange_offset_xjal(double oldValue) {

}

/**
 * Writes the fields directly and skips the setters, so no change hooks fire: level becomes null,
 * segmentSize 4, snapDistance 2.0 and offset 10.
 */
public void setParametersToDefaultValues() {
super.setParametersToDefaultValues();
level = _level_DefaultValue_xjal();
segmentSize = _segmentSize_DefaultValue_xjal();
snapDistance = _snapDistance_DefaultValue_xjal();
offset = _offset_DefaultValue_xjal();
}

public boolean setParameter(String name, Object value, boolean isDefault) {
switch (name) {
case "level":{
// Only default values go through the setter and its hooks. Other values are written straight to
// the field, and a value of the wrong type throws ClassCastException at the cast.
if(isDefault) set_level((PedLevel_xjal) value);
else level = (PedLevel_xjal) value;
return true;
}
case "segmentSize":{
if(isDefault) set_segmentSize(((Number) value).doubleValue());
else segmentSize = ((Number) value).doubleValue();
return true;
}
case "snapDistance":{
if(isDefault) set_snapDistance(((Number) value).doubleValue());
else snapDistance = ((Number) value).doubleValue();
return true;
}
case "offset":{
if(isDefault) set_offset(((Number) value).doubleValue());
else offset = ((Number) value).doubleValue();
return true;
}
}
// Names not handled here go to the superclass, which decides the return value.
return super.setParameter(name, value, isDefault);
}

public <T> T getParameter(String name) {
switch (name) {
case "level":
return (T) level;
case "segmentSize":
// Doubles are boxed so they fit the generic return type; the unchecked cast to T fails only at the
// caller if T does not match.
return (T) (Double.valueOf(segmentSize));
case "snapDistance":
return (T) (Double.valueOf(snapDistance));
case "offset":
return (T) (Double.valueOf(offset));
}
return super.getParameter(name);
}

@MireMexInternalCodegenAPI
static private Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedLevelLayoutManager_xjal.class);
@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
return elementDescriptors;
}

@MireMexInternalCodegenAPI
protected static final int _STATECHART_COUNT_xjal = 0;
public PedLevelLayoutAnimator_xjal animator_xjal;
public String getNameOf( com.miremex.engine.Agent agent ) {
if (agent == animator_xjal) return "animator_xjal";
return super.getNameOf( agent );
}

public AgentAnimationSettings getAnimationSettingsOf( com.miremex.engine.Agent agent ) {
return super.getAnimationSettingsOf( agent );
}

public String getNameOf( com.miremex.engine.AgentList<?> list ) {
return super.getNameOf( list );
}

public AgentAnimationSettings getAnimationSettingsOf( com.miremex.engine.AgentList<?> list ) {
return super.getAnimationSettingsOf( list );
}

protected PedLevelLayoutAnimator_xjal instantiate_animator_xjal_xjal()
{
// Subclasses the animator anonymously so that it never logs to the database.
return new PedLevelLayoutAnimator_xjal(this.getEngine(),(PedLevelLayoutManager_xjal)this, null){
@MireMexInternalCodegenAPI
private static final long serialVersionUID = -9067257613531652784L;
@MireMexInternalCodegenAPI
public boolean isLoggingToDB( LoggingType logType ) {
return false;
}
};
}

private void bindAnimator(PedLevelLayoutAnimator_xjal animator_xjal, TableInput _dataset) {
// Points the animator back at this manager; it runs in doCreate before the animator is created as
// embedded.
animator_xjal.layoutManager = PedLevelLayoutManager_xjal.this;
}
@MireMexInternalCodegenAPI

private void setAnimatorSpeed(PedLevelLayoutAnimator_xjal animator_xjal, TableInput _dataset) {
// Fixed at 10 metres per second, set before createAsEmbedded runs.
animator_xjal.setSpeed(10, MPS);
}
/**
* Returns an unmodifiable set of obstacle lines.
*/
protected Set<Obstacle2> getObstacles() {
return obstacles;
}

protected List<Point[]> getConstraints() {
return constraints;
}

/**
 * updateBounds must run before buildLayout, because buildLayout reads the frame corners from
 * getBounds.
 */
void computeLayout() {
    PedSettings settings = level.getSettings();
    updateBounds(settings);
    buildLayout(settings);
}

void updateBounds(PedSettings settings) {
    // Uses the markup Level inside the pedestrian level, not the pedestrian level object itself.
    final Level level = this.level.level;
    BoundingRectangle boundingRectangle = level.getBoundingRectangle();
    if (boundingRectangle == null) {
        bounds = new GridBounds(0, 0, 0, 0);
    } else {
        // Divides by the level scale and pads every side by 10. For example, with a scale of 10
        // and minX of 100 the grid minX is 100 / 10 - 10 = 0, and maxX of 500 becomes 60.
        double scale = 1.0 / settings.getScale(level);
        bounds = new GridBounds( boundingRectangle.getMinX() * scale - 10.0, boundingRectangle.getMinY() * scale - 10.0, boundingRectangle.getMaxX() * scale + 10.0, boundingRectangle.getMaxY() * scale + 10.0);
    }
}

private void buildLayout(PedSettings settings) {
    // Clears both backing collections instead of replacing them, so the views returned earlier
    // stay valid and reflect the new layout.
    obstacleSet.clear();
    pointSegments.clear();
    final PedShapeManager_xjal shapeManager = settings.getShapeManager();
    // Sized for the level obstacles plus the four frame edges added below.
    final List obs = new ArrayList<>(level.level.getObstacles().size()+4);
    obs.addAll(level.level.getObstacles());
    for (PedEscalators_xjal escalators : level.pedEscalators) {
        // Escalator obstacles go straight into the result set and are not passed to the constraint
        // builder with obs.
        obstacleSet.addAll(escalators.getObstacles());
    }

    // outer frame of the layout bounds
    final GridBounds gridBounds = getBounds();
    // Converts the grid bounds back to pixels to get the frame corners, which run clockwise p0 to
    // p3 in screen coordinates.
    final double minX = level.toPixels(gridBounds.getMinX());
    final double minY = level.toPixels(gridBounds.getMinY());
    final double maxX = level.toPixels(gridBounds.getMaxX());
    final double maxY = level.toPixels(gridBounds.getMaxY());
    final Point p0 = new Point(minX, minY);
    final Point p1 = new Point(maxX, minY);
    final Point p2 = new Point(maxX, maxY);
    final Point p3 = new Point(minX, maxY);
    // Four edges close the frame, so the constraint builder always receives a boundary, even when
    // the bounds are all zero.
    obs.add(new Obstacle(p0, p1));
    obs.add(new Obstacle(p1, p2));
    obs.add(new Obstacle(p2, p3));
    obs.add(new Obstacle(p3, p0));
    TConstraintBuilder constraintBuilder = new TConstraintBuilder();
    pointSegments.addAll(constraintBuilder.build(obs, level.toPixels(segmentSize), snapDistance));

    for (Point[] pointSegment : pointSegments) {
        // Each segment becomes a line from the shape manager and is wrapped as an Obstacle2;
        // duplicates collapse in the set.
        final ObstacleLine obstacleLine = shapeManager.createLine(level.level, pointSegment);
        final Obstacle2 obstacle = new Obstacle2(obstacleLine);
        obstacleSet.add(obstacle);
    }
}

/**
 * The stream is never read. The method only rebuilds the transient views, in the same way as
 * finalizeCollections.
 */
public void readCustomData(ObjectInputStream in) {
    obstacles = Collections.unmodifiableSet(obstacleSet);
    constraints = Collections.unmodifiableList(pointSegments);
}

PedLevelLayoutAnimator_xjal getAnimator() {
    return animator_xjal;
}

GridBounds getBounds() {
    return bounds;
}

@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
return false;
}

@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent _agentToCheck) {
return super.isEmbeddedAgentPresentationVisible(_agentToCheck);
}

@MireMexInternalCodegenAPI
protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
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
protected ShapeText ParametersLabel;
protected ShapeText FunctionsLabel;
protected ShapeText VariablesLabel;
/**
 * Declared before levels so that this layer already exists when the levels array is built.
 */
protected Level labelLayer = new Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0, true, true);
@MireMexInternalCodegenAPI
private void addLabelsToLayer() {
labelLayer.addAll(new LevelElement[]{ParametersLabel, FunctionsLabel, VariablesLabel});
}
private Level[] levels = {labelLayer};

public Level[] getLevels() {
return levels;
}

@MireMexInternalCodegenAPI
private void createLabels() {
// All three labels are hidden and placed at x 70, 670 and 370 on the same row, y 60.
ParametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70, 60, 0, 0, UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT);
ParametersLabel.setVisible(false);
FunctionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 670, 60, 0, 0, UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT);
FunctionsLabel.setVisible(false);
VariablesLabel = new ShapeText(SHAPE_DRAW_2D, false, 370, 60, 0, 0, UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT);
VariablesLabel.setVisible(false);
}
protected ShapeTopLevelPresentationGroup presentation;
protected ShapeModelElementsGroup icon;

@MireMexInternalCodegenAPI
private void initCustomElements() {

}

@MireMexInternalCodegenAPI
private void afterCreate() {

}

@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
return presentation;
}

@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
return icon;
}
@MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal() {
super.onOwnerChanged_xjal();
refreshAnimator();
}

/**
 * Calls createAnimator; instantiateBaseStructure_xjal calls it again, and each call replaces
 * animator_xjal with a new instance.
 */
public PedLevelLayoutManager_xjal(Engine engine, Agent owner, AgentList<? extends PedLevelLayoutManager_xjal> pop) {
super(engine, owner, pop);
createLabels();
createAnimator();
}

@MireMexInternalCodegenAPI
@Override
public void instantiateBaseStructure_xjal() {
super.instantiateBaseStructure_xjal();
createAnimator();
}

@MireMexInternalCodegenAPI
private void createAnimator() {
            animator_xjal = instantiate_animator_xjal_xjal();
            refreshAnimator();
}

@MireMexInternalCodegenAPI
private void refreshAnimator() {

}
public PedLevelLayoutManager_xjal() {
super();
createLabels();
}

@MireMexInternalCodegenAPI
private void prepareShapes() {

}
@MireMexInternalCodegenAPI
public void doCreate() {
super.doCreate();
{
prepareShapes();
finalizeCollections();
initCustomElements();
addLabelsToLayer();
labelLayer.initialize();
presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0 , new Object[]{labelLayer});
}
{
prepareShapes();
icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal.icon", "modelElementDescriptors"), new Object[0]);
icon.setIconOffsets(0.0, 0.0);
}
// Binding and speed are set before createAsEmbedded; a null dataset is passed because neither
// method uses it.
bindAnimator(animator_xjal, null);
setAnimatorSpeed(animator_xjal, null);
{
animator_xjal.createAsEmbedded();
}
setupInitialConditions_xjal(PedLevelLayoutManager_xjal.class);
afterCreate();
}

@MireMexInternalCodegenAPI
public void setupExt_xjal(AgentExtension ext) {
    // Sets a 1/60 metre-per-second speed only when the extension has both spatial metrics and a
    // space type, and the extension found by tryExt is not a space type.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
        ((ExtAgentWithSpatialMetrics)ext).setSpeed(1.0 / 60, MPS);
    }
}

@MireMexInternalCodegenAPI
public void doStart() {
super.doStart();
// The animator starts only after this agent's own start.
animator_xjal.startAsEmbedded();
}

@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal() {
// Builds the views before any layout, so getObstacles and getConstraints return empty collections
// instead of null.
finalizeCollections();
}
@MireMexInternalCodegenAPI
private void finalizeCollections() {
obstacles = Collections.unmodifiableSet(obstacleSet);
constraints = Collections.unmodifiableList(pointSegments);
}

public PedLevel_xjal get_PedLevel_xjal() {
 Agent owner = getOwner();
 // Returns null whenever the owner is not a pedestrian level.
 if (owner instanceof PedLevel_xjal) {
 return (PedLevel_xjal)owner;
 }
 return null;
}

/**
 * Returns null when there is no pedestrian-level owner or when that owner has no settings.
 */
public PedSettings get_PedSettings() {
 PedLevel_xjal owner = get_PedLevel_xjal();
 if (owner != null) {
 PedSettings res = owner.get_PedSettings();
 if (res != null) {
 return res;
 }
 }
 return null;
}

public List<Object> getEmbeddedObjects() {
List<Object> result = super.getEmbeddedObjects();
// Makes sure the list exists, so the animator is always added even when the superclass returns
// null.
if(result == null) result = new LinkedList<Object>();
result.add(animator_xjal);
return result;
}

public AgentList<? extends PedLevelLayoutManager_xjal> getPopulation() {
return super.getPopulation();
}

public List<? extends PedLevelLayoutManager_xjal> agentsInRange(double distance) {
return super.agentsInRange(distance);
}

@MireMexInternalCodegenAPI
public boolean isLoggingToDB( LoggingType logType ) {
return false;
}
@MireMexInternalCodegenAPI
private static final long serialVersionUID = -9067257613453288176L;

@MireMexInternalCodegenAPI
public void onDestroy() {
// The animator is destroyed before this agent, while in doFinish it finishes after this agent.
animator_xjal.onDestroy();
super.onDestroy();
}

@MireMexInternalCodegenAPI
public void doFinish() {
super.doFinish();
animator_xjal.doFinish();
}
}
