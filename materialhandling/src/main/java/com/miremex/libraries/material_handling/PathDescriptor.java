/*
 * Keeps an agent's list of transporter agents and builds its single drawing level and
 * presentation. Either constructor path must create the level before doCreate: the engine-taking
 * constructor does this through initBaseStructure, and the no-argument one relies on
 * instantiateBaseStructure_xjal being called first. doCreate then fills and initializes that level
 * and wraps it in the top-level presentation and icon groups. Package-level code adds and removes
 * transporters, and callers get a read-only view of them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.material_handling.IPathDescriptor;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PathDescriptor<T extends Agent> extends Agent implements IPathDescriptor<T> {


/**
 * Held as Agent so that package code can add any agent; the getters cast elements to T when they
 * hand them out.
 */
private ArrayList<Agent> transporters = new ArrayList<>();

@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PathDescriptor.class);

@MireMexInternalCodegenAPI protected static final int _STATECHART_COUNT_xjal = 0;
@MireMexInternalCodegenAPI protected static final int _SHAPE_NEXT_ID_xjal = 1;

protected Level level;
private Level [] levels;
protected ShapeTopLevelPresentationGroup presentation;

protected ShapeModelElementsGroup icon;

@MireMexInternalCodegenAPI public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal =
	new LinkToAgentAnimationSettingsImpl(
	false,
	ColorConstants.black,
	1.0,
	LINE_STYLE_SOLID,
	ARROW_NONE,
	0.0);

@com.miremex.engine.MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() { return elementDescriptors; }


/**
 * The returned view follows later adds and removes but rejects changes made through it.
 */
public List<T> getTransporters() {
	return Collections.unmodifiableList((List<T>)transporters);
}


public int getNumberOfTransporters()  {
	return transporters.size();
}


/**
 * An index outside 0 to size minus one makes ArrayList.get throw IndexOutOfBoundsException.
 */
public T getTransporter(int index) {
	return (T) transporters.get(index);

}


/**
 * Nothing stops the same agent being added twice, and the count then includes both entries.
 */
void addTransporter(Agent agent) {
	transporters.add(agent);
}


/**
 * Removes only the first entry equal to the agent; an agent not in the list leaves it unchanged.
 */
void removeTransporter(Agent agent) {
	transporters.remove(agent);
}


private double getTime(){
	return time();
}

@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return false;
}

@Override
@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
	return super.isEmbeddedAgentPresentationVisible(agent);
}


@MireMexInternalCodegenAPI
private void addLevelElements() {

	level.addAll();

}


public Level [] getLevels() {
 	return levels;
 }


@MireMexInternalCodegenAPI private void onLevelsCreated() {
}


@MireMexInternalCodegenAPI private void onBeforeInitialize() {}
@MireMexInternalCodegenAPI private void onAfterCreate() {}


/**
 * Replaces any earlier level and keeps the levels array holding exactly that one level, so
 * getLevels matches the level field.
 */
private void createLevel() {

	level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
	levels = new Level [] { level };

	onLevelsCreated();
}


@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
	return presentation;
}

@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() { return icon; }

/**
 * Builds the level at once, so doCreate can use it later without a separate
 * instantiateBaseStructure_xjal call.
 */
public PathDescriptor(Engine engine, Agent owner, AgentList<? extends PathDescriptor>  population) {
	super(engine, owner, (AgentList)population);
	initBaseStructure();

}

@MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal() {
	// Runs the structure-ready hook again after the superclass has handled the new owner.
	super.onOwnerChanged_xjal();
	onStructureReady();

}

@MireMexInternalCodegenAPI
@Override
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	// Needed for agents made with the no-argument constructor; without it the level stays null and
	// doCreate fails at addLevelElements.
	initBaseStructure();
}


@MireMexInternalCodegenAPI
private void initBaseStructure() {

	createLevel();

	onStructureReady();
}


@MireMexInternalCodegenAPI
private void onStructureReady() {
}


public PathDescriptor() {
}



@Override
@MireMexInternalCodegenAPI
public void doCreate() {
/* --- constructor of base class -----------------y */
	super.doCreate();

/* --- variables setup -----------------y */
	onPlainVariablesSetup();

	// Fetches the root agent's shared "UsdCollections" map, and the supplier creates an empty
	// LinkedHashMap when the map is not there yet.
	Map customObject = (Map)getRootAgent().ext(ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
	onBeforeInitialize();

	// The level's elements are added before initialize is called on it, and the level is complete
	// before the presentation group wraps it.
	addLevelElements();
	level.initialize();

	presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0,
		new Object[] {level});

	presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
	presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
	presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
	presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
	presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
	presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
	presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
	presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
	// The icon's element descriptors are looked up by this class's full name plus ".icon".
	icon =  new ShapeModelElementsGroup(
			this,
			(ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.PathDescriptor.icon",
				"modelElementDescriptors"),
			new Object[] {
            });
	icon.setIconOffsets(0.0, 0.0);

	// Sets a 500 by 500 space with zero in the third argument, and turns off steps, so only
	// user-defined network and layout apply.
	setupSpace(500.0, 500.0, 0.0);
	disableSteps();

	setNetworkUserDefined();
	setLayoutType(Agent.LAYOUT_USER_DEFINED);
	setupInitialConditions_xjal(com.miremex.libraries.material_handling.PathDescriptor.class);

	onAfterCreate();
}



@Override
@MireMexInternalCodegenAPI
public void doStart() {
	super.doStart();
}


@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal() {
	onPlainVariablesSetup();
}


@MireMexInternalCodegenAPI
private void onPlainVariablesSetup() {

}



public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
	return _childrenCommonAnimationSettings_xjal;
}

@MireMexInternalCodegenAPI
public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
	return false;
}


@Override
@MireMexInternalCodegenAPI
public void drawLinksToAgents(boolean aboveAgents, LinkToAgentAnimator animator) {
	super.drawLinksToAgents(aboveAgents, animator);
	}

/**
 * Narrows the inherited return type by an unchecked cast; the superclass value is returned as it
 * is.
 */
@Override
public AgentList<? extends PathDescriptor> getPopulation() {
	return (AgentList<? extends PathDescriptor>)super.getPopulation();
}

@Override
public List<? extends PathDescriptor> agentsInRange(double range){
	return (List<? extends PathDescriptor>)super.agentsInRange(range);
}

/**
 * Answers false for every logging type.
 */
@MireMexInternalCodegenAPI
public boolean isLoggingToDB(LoggingType loggingType) {
	return false;
}
}
