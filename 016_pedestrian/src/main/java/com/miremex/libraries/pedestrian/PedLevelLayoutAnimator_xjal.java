/*
 * Draws a pedestrian level's obstacles on demand as translucent orange lines with a dot at each
 * end, inside the presentation of the agent that owns the layout manager's level. showObstacles
 * switches the drawing on or off. Turning it on builds one ShapeGroup from
 * layoutManager.getObstacles(), converting coordinates with the level's toPixels, then attaches it
 * to the owner's top-level presentation group. Turning it off detaches the group and forgets it.
 * The layoutManager parameter must be set before obstacles are shown, because all geometry and the
 * target group are reached through it. The rest is agent plumbing: name-based parameter access,
 * three hidden labels, one level, and the presentation groups built in doCreate.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentList;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

public class PedLevelLayoutAnimator_xjal extends com.miremex.engine.Agent {
public com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal layoutManager;
public ShapeGroup obstacleAnimation;
/**
 * Shared by every obstacle line and dot: orange with alpha 0x96 (150 of 255), so obstacles drawn
 * over the layout stay partly see-through.
 */
private final static Color obstacleColor = new Color(0xff, 0xa5, 0, 0x96);

/**
 * The default is null, so an animator reset to defaults must be given a manager before
 * showObstacles(true) is called.
 */
public com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal _layoutManager_DefaultValue_xjal() {
 PedLevelLayoutAnimator_xjal _this = (PedLevelLayoutAnimator_xjal) this;
 return null;
}



public void set_layoutManager(com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal newValue) {
 // Compares by identity; assigning the same manager again skips both change hooks.
 if(newValue == layoutManager) return;
 com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal oldValue_xjal = layoutManager;
 layoutManager = newValue;
 // The specific hook receives the previous manager, and the general onChange runs after it.
 onChange_layoutManager_xjal(oldValue_xjal);
 onChange();
}

/**
 * Passes the current value as the "old" one, so a hook triggered this way cannot tell old from
 * new.
 */
protected void onChange_layoutManager() {
 onChange_layoutManager_xjal(layoutManager);
}

@com.miremex.engine.MireMexInternalCodegenAPI 
protected void onChange_layoutManager_xjal(com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal oldValue_xjal) {
}

public void setParametersToDefaultValues() {
 super.setParametersToDefaultValues();
 layoutManager = _layoutManager_DefaultValue_xjal();
}

/**
 * With onChange true the value goes through set_layoutManager and its hooks; with false it is
 * assigned directly and no hook runs. Names other than "layoutManager" are passed to the
 * superclass.
 */
public boolean setParameter(String parameterName, Object newValue, boolean onChange) {
 switch (parameterName) {
  case "layoutManager": 
  if(onChange)
   set_layoutManager((com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal) newValue);
  else
   layoutManager = (com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal) newValue;
  return true;
 }
 return super.setParameter(parameterName, newValue, onChange);
}

@SuppressWarnings("unchecked") 
public <T> T getParameter(String parameterName) {
 switch (parameterName) {
  case "layoutManager": 
  return (T) layoutManager;
 }
 return super.getParameter(parameterName);
}

@com.miremex.engine.MireMexInternalCodegenAPI 
private static String[] parameterNames = null;

@Override
public String[] getParameterNames() {
	// Built lazily on first call and cached in a static field, so every instance shares the
	// superclass names plus "layoutManager".
	String[] result = parameterNames;
	if (result == null) {
		java.util.List<String> list = new java.util.ArrayList<>(java.util.Arrays.asList(super.getParameterNames()));
		list.add("layoutManager");
		result = list.toArray(new String[list.size()]);
		parameterNames = result;
	}
	return result;
}

@com.miremex.engine.MireMexInternalCodegenAPI 
private static java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(com.miremex.libraries.pedestrian.PedLevelLayoutAnimator_xjal.class);

@com.miremex.engine.MireMexInternalCodegenAPI
public java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors() {
	return elementDescriptors;
}

private PedSettings getLevelSettings() {
	return layoutManager.level.getSettings();
}

/**
 * All shape positions, widths and radii pass through this, so obstacle drawings follow the level's
 * scale.
 */
private double toPixels(double value) {
	return layoutManager.level.toPixels(value);
}

private com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationGroup() {
	return getPresentable().getPresentationShape();
}

private com.miremex.engine.Presentable getPresentable() {
	// The owner of the manager's level is cast to Presentable; its presentation is where obstacle
	// shapes are placed.
	return (com.miremex.engine.Presentable) layoutManager.level.level.getOwner();
}

/**
 * Both directions are idempotent: showing twice builds one group, and hiding twice is a no-op.
 */
protected void showObstacles(boolean show) {
	if (show) {
		addObstacleAnimation();
	} else {
		removeObstacleAnimation();
	}
}

private void addObstacleAnimation() {
	// Without this guard, a repeated show would stack a second copy of every obstacle shape.
	if (obstacleAnimation != null) {
		return;
	}

	obstacleAnimation = new ShapeGroup(getPresentable());

	// Each obstacle adds three shapes, a line and two end dots, so two obstacles give six shapes
	// in the group.
	for (Obstacle2 obstacle : layoutManager.getObstacles()) {
		ObstacleLine obstacleLine = obstacle.getLine();

		Shape lineShape = createObstacleLineShape(obstacleLine);
		obstacleAnimation.add(lineShape);

		Shape startShape = createPointShape(obstacleLine.getPoint(0));
		obstacleAnimation.add(startShape);
		Shape endShape = createPointShape(obstacleLine.getPoint(1));
		obstacleAnimation.add(endShape);
	}

	// The group is attached only after it is filled, so the owner never holds a partly built
	// drawing.
	getPresentationGroup().add(obstacleAnimation);
}

private void removeObstacleAnimation() {
	if (obstacleAnimation == null) {
		return;
	}

	getPresentationGroup().remove(obstacleAnimation);
	// Clearing the field means the next show rebuilds from the obstacles as they are at that
	// moment, so changes made while hidden appear.
	obstacleAnimation = null;
}

Shape createObstacleLineShape(ObstacleLine obstacleLine) {
	// The line starts at point 0, and its dx and dy are the differences to point 1 taken before
	// conversion. For example, p0 = (2, 1) and p1 = (5, 5) give dx = toPixels(3) and dy =
	// toPixels(4).
	Coordinate p0 = obstacleLine.getPoint(0);
	Coordinate p1 = obstacleLine.getPoint(1);

	ShapeLine shapeLine = new ShapeLine();
	shapeLine.setColor(obstacleColor);
	shapeLine.setLineStyle(LINE_STYLE_SOLID);
	// A width of 0.5 is in level units and is converted like the coordinates.
	shapeLine.setLineWidth(toPixels(0.5));
	shapeLine.setX(toPixels(p0.getX()));
	shapeLine.setY(toPixels(p0.getY()));
	shapeLine.setDx(toPixels(p1.getX() - p0.getX()));
	shapeLine.setDy(toPixels(p1.getY() - p0.getY()));
	return shapeLine;
}

Shape createPointShape(Coordinate point) {
	ShapeOval oval = new ShapeOval();
	oval.setFillColor(obstacleColor);
	// A null line colour leaves only the orange fill, so the dot has no outline.
	oval.setLineColor(null);
	oval.setX(toPixels(point.getX()));
	oval.setY(toPixels(point.getY()));
	oval.setRadius(toPixels(0.3));
	return oval;
}

@com.miremex.engine.MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return false;
}
@Override
@com.miremex.engine.MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent embeddedAgent) {
	return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
}

@com.miremex.engine.MireMexInternalCodegenAPI
private void addLabelsToLevel() {
// Must run before level.initialize in doCreate so the three labels belong to the level when it is
// set up.
level.addAll(
 new com.miremex.engine.markup.LevelElement[]{
   ParametersLabel,
FunctionsLabel,
VariablesLabel
 });
 }

public com.miremex.engine.markup.Level[] getLevels() {
 return levels;
}

@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static int _SHAPE_NEXT_ID_xjal = 4;
/**
 * The single 2D/3D level that holds this agent's labels; levels wraps it for getLevels.
 */
protected com.miremex.engine.markup.Level level = new com.miremex.engine.markup.Level(this, "level", 
	SHAPE_DRAW_2D3D, 0.0, true, true);
private com.miremex.engine.markup.Level[] levels =  
 new com.miremex.engine.markup.Level[]{ level };
protected com.miremex.engine.presentation.ShapeTopLevelPresentationGroup presentation;
protected com.miremex.engine.presentation.ShapeModelElementsGroup icon;


@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static int _STATECHART_COUNT_xjal = 0;
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static java.awt.Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static java.awt.Font _FunctionsLabel_Font = _ParametersLabel_Font;
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static java.awt.Font _VariablesLabel_Font = _ParametersLabel_Font;
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static int _ParametersLabel = 1;
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static int _FunctionsLabel = 2;
@com.miremex.engine.MireMexInternalCodegenAPI 
protected final static int _VariablesLabel = 3;
protected com.miremex.engine.presentation.ShapeText ParametersLabel;
protected com.miremex.engine.presentation.ShapeText FunctionsLabel;
protected com.miremex.engine.presentation.ShapeText VariablesLabel;
/**
 * Builds three grey bold 16-point labels at y = 60 and x = 70, 370 and 670, all hidden. Every
 * constructor calls this, so the fields are set before doCreate adds them to the level.
 */
@com.miremex.engine.MireMexInternalCodegenAPI
private void createLabels() {
 {
ParametersLabel = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, false, 70.0, 60.0, 0.0, 0.0, com.miremex.engine.presentation.UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT);
ParametersLabel.setVisible(false);
 }
 {
FunctionsLabel = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, false, 670.0, 60.0, 0.0, 0.0, com.miremex.engine.presentation.UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT);
FunctionsLabel.setVisible(false);
 }
 {
VariablesLabel = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, false, 370.0, 60.0, 0.0, 0.0, com.miremex.engine.presentation.UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT);
VariablesLabel.setVisible(false);
 }
}
@com.miremex.engine.MireMexInternalCodegenAPI
private void onBeforeLevelInit() {
}
@com.miremex.engine.MireMexInternalCodegenAPI
private void onAfterCreate() {
}

@com.miremex.engine.MireMexInternalCodegenAPI
private final static long serialVersionUID = -6914675114777860589L;

@com.miremex.engine.MireMexInternalCodegenAPI
public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {
 return presentation;
}

@com.miremex.engine.MireMexInternalCodegenAPI
public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {
 return icon;
}

/**
 * refreshOwnerState, reached through initBaseStructure, has an empty body here.
 */
public PedLevelLayoutAnimator_xjal(com.miremex.engine.Engine engine, com.miremex.engine.Agent owner, 
		com.miremex.engine.AgentList<? extends PedLevelLayoutAnimator_xjal> population) {
 super(engine, owner, population);
 createLabels();
 initBaseStructure();
}

/**
 * Called when agent's owner was changed
 */
@com.miremex.engine.MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal() {
	super.onOwnerChanged_xjal();
	refreshOwnerState();
}

@com.miremex.engine.MireMexInternalCodegenAPI
@Override
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	initBaseStructure();
}

@com.miremex.engine.MireMexInternalCodegenAPI
private void initBaseStructure() {
	refreshOwnerState();
}

@com.miremex.engine.MireMexInternalCodegenAPI
private void refreshOwnerState() {
}
public PedLevelLayoutAnimator_xjal() {
 createLabels();
}

/**
 * Marks the parameters as set and assigns the manager directly, so set_layoutManager's hooks do
 * not run.
 */
public PedLevelLayoutAnimator_xjal(com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal layoutManager) {
 createLabels();
 markParametersAreSet();
 this.layoutManager = layoutManager;
}

@com.miremex.engine.MireMexInternalCodegenAPI 
public void doCreate() {
 super.doCreate();
 onPlainVariablesSetup();
 onBeforeLevelInit();
 addLabelsToLevel();
 level.initialize();
 presentation = new com.miremex.engine.presentation.ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{level});
 icon = new com.miremex.engine.presentation.ShapeModelElementsGroup(this, (com.miremex.engine.presentation.ModelElementDescriptor[])getElementProperty("com.miremex.libraries.pedestrian.PedLevelLayoutAnimator_xjal.icon", "modelElementDescriptors"), new Object[0]);
 icon.setIconOffsets(0, 0);
 setupInitialConditions_xjal(com.miremex.libraries.pedestrian.PedLevelLayoutAnimator_xjal.class);
 onAfterCreate();
}

@com.miremex.engine.MireMexInternalCodegenAPI 
public void setupExt_xjal(com.miremex.engine.AgentExtension ext) {
 // Sets a speed of 1/60 m/s only when the new extension has spatial metrics and a space type, and
 // no spatial-metrics extension with a space type is present yet.
 if(ext instanceof com.miremex.engine.ExtAgentWithSpatialMetrics) {
  if(ext instanceof com.miremex.engine.ExtWithSpaceType) {
   if(!(tryExt(com.miremex.engine.ExtAgentWithSpatialMetrics.class) instanceof com.miremex.engine.ExtWithSpaceType)) {
    ((com.miremex.engine.ExtAgentWithSpatialMetrics)ext).setSpeed(1 / 60.0, MPS);
   }
  }
 }
}


@com.miremex.engine.MireMexInternalCodegenAPI 
public void doStart() {
super.doStart();
}

@com.miremex.engine.MireMexInternalCodegenAPI 
public void setupPlainVariables_xjal() {
 onPlainVariablesSetup();
}

@com.miremex.engine.MireMexInternalCodegenAPI 
private void onPlainVariablesSetup() {
}

/**
 * Looks at the agent's actual owner, not the layoutManager field; it returns null when the owner
 * is not a layout manager.
 */
public com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal get_PedLevelLayoutManager_xjal() {
	com.miremex.engine.Agent owner;
	owner = getOwner();
	if (owner instanceof com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal)
		return (com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal) owner;
	else
		return null;
}

/**
 * Returns null if the owner is not a layout manager or that manager has no level.
 */
public com.miremex.libraries.pedestrian.PedLevel_xjal get_PedLevel_xjal() {
	com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal rv = get_PedLevelLayoutManager_xjal();
	com.miremex.libraries.pedestrian.PedLevel_xjal it;
	if(rv != null) {
		it = rv.get_PedLevel_xjal();
		if(it != null) return it;
	}
	return null;
}

/**
 * Follows the same owner chain as get_PedLevel_xjal and returns null on either missing link.
 */
public com.miremex.libraries.pedestrian.PedSettings get_PedSettings() {
	com.miremex.libraries.pedestrian.PedLevelLayoutManager_xjal rv = get_PedLevelLayoutManager_xjal();
	com.miremex.libraries.pedestrian.PedSettings it;
	if(rv != null) {
		it = rv.get_PedSettings();
		if(it != null) return it;
	}
	return null;
}

@SuppressWarnings("unchecked")
@Override
public AgentList<? extends PedLevelLayoutAnimator_xjal> getPopulation() {
	// These casts rely on the population holding only animators of this type.
	return (AgentList<? extends PedLevelLayoutAnimator_xjal>)super.getPopulation();
}

@SuppressWarnings("unchecked")
@Override
public List<? extends PedLevelLayoutAnimator_xjal> agentsInRange(double range) {
	return (List<? extends PedLevelLayoutAnimator_xjal>)super.agentsInRange(range);
}
@com.miremex.engine.MireMexInternalCodegenAPI 
public boolean isLoggingToDB(com.miremex.engine.database.LoggingType type) {
 return false;
}
}
