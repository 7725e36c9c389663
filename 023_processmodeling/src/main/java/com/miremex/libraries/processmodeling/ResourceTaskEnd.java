/*
 * Routes a resource unit that has finished its work through a small embedded chain of blocks.
 * Units arriving at the in port go to the goHome selector. Units that may go home, are in the
 * moving state and have a home location pass through moveToHome; all others go straight to exit.
 * When a unit leaves exit, processExit finishes its current wrap-up or custom task, may release
 * every resource it has seized, and calls the onExit hook with the entity the task belonged to.
 * The three child blocks are instantiated early, then configured, wired and created in doCreate,
 * started in doStart, and finished or destroyed together; the rest builds the icon and looks up
 * enclosing blocks through the owner chain.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Port;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Internal block to end the resource task.
 *
 */
public class ResourceTaskEnd<T extends Agent> extends DEBlock implements EntityContainer<T> {
/**
 * Built once per class from ResourceTaskEnd.class and shared by all instances;
 * getElementDesciptors returns this same map.
 */
@MireMexInternalCodegenAPI
private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceTaskEnd.class);
@MireMexInternalCodegenAPI
protected static final int _STATECHART_COUNT_xjal = 0;
/**
 * Final block of the internal chain: both routing branches end here, and its onExit callback hands
 * each leaving unit to processExit.
 */
@MireMexInternalAPI
public Exit<T> exit;
/**
 * Entry block of the internal chain: the in port is mapped onto its input, and its condition,
 * backed by shouldGoHome, sends a unit to moveToHome when true or straight to exit when false.
 */
@MireMexInternalAPI
public SelectOutput<T> goHome;
/**
 * Moves a unit to its home node and stored home pose before it reaches exit; size() and remove()
 * of this block delegate to it.
 */
@MireMexInternalAPI
public MoveTo<T> moveToHome;
@MireMexInternalCodegenAPI
protected static final Font _iconInfoIn_Font = new Font("SansSerif", 0, 10);
protected static final Color _iconBackground_Fill_Color = new Color(-11362349, true);
/**
 * Shape IDs 1 to 4 are the keys that onShapeClick switches on and that the icon shapes pass back
 * from their onClick handlers; 5 is the next free ID.
 */
@MireMexInternalCodegenAPI
protected static final int _iconInfoIn = 1;
@MireMexInternalCodegenAPI
protected static final int _iconInfo = 2;
@MireMexInternalCodegenAPI
protected static final int _iconBackground = 3;
@MireMexInternalCodegenAPI
protected static final int _iconMnemonic = 4;
@MireMexInternalCodegenAPI
protected static final int _SHAPE_NEXT_ID_xjal = 5;
protected ShapeText iconInfoIn;
protected ShapeGroup iconInfo;
protected ShapeOval iconBackground;
protected ShapePolyLine iconMnemonic;
protected Level level;
private Level[] levels;
protected ShapeTopLevelPresentationGroup presentation;
protected ShapeModelElementsGroup icon;
/**
 * External input: doCreate maps it onto goHome.in, and its count drives the icon counter text and
 * fill colour.
 */
public FlowchartMappedPort in = new FlowchartMappedPort(this);
@MireMexInternalCodegenAPI
public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

/**
 * Children are created here, but they are configured, wired and created as embedded only later, in
 * doCreate.
 */
public ResourceTaskEnd(Engine engine, Agent owner, AgentList<? extends ResourceTaskEnd> ownerList) {
	super(engine, owner, ownerList);
	instantiateChildren();
}

/**
 * Leaves exit, goHome and moveToHome null until instantiateBaseStructure_xjal runs
 * instantiateChildren.
 */
public ResourceTaskEnd() { }

/**
 * Should return whether moving unit to default location after release make sense
 */
public boolean moveToHomeLocation(T unit) {
	// The default allows the home move. shouldGoHome checks this hook first, so returning false
	// sends the unit directly to exit without consulting its state or home location.
	return true;
}

/**
 * Should return whether all resources need to be released / unit requested to finish or not
 */
public boolean releaseAllSeizedUnits(T unit) {
	// The default releases everything. processExit calls this after finishing the task and, when
	// it is true, calls releaseAllResources on the unit's entity extension.
	return true;
}

/**
 * Called when unit exits from ResourceTaskEnd.
 *
 * @param unit the resource unit agent
 * @param owner the entity the finished task belonged to
 */
public void onExit(T unit, Agent owner) {
}

@Override
public void onRemove(T unit) {
}

@MireMexInternalCodegenAPI
private void prepareCreate()
{
}

@Override
public void setParametersToDefaultValues()
{
	super.setParametersToDefaultValues();
}

/**
 * Provides metadata for the model elements used to build the top-level presentations.
 * @return mapping of model elements
 */
@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
	return elementDescriptors;
}

/** Returns logical name of given agent */
@Override
public String getNameOf(Agent obj) {
	// Gives the three embedded blocks their logical names by identity; any other agent falls back
	// to the superclass naming.
	if (obj == exit) return "exit";
	if (obj == goHome) return "goHome";
	if (obj == moveToHome) return "moveToHome";
	return super.getNameOf(obj); 
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent obj) {
	return super.getAnimationSettingsOf(obj);
}

/** Returns logical name of given agent list */
@Override
public String getNameOf(AgentList<?> obj) {
	return super.getNameOf(obj);
}

@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> obj) {
	return super.getAnimationSettingsOf(obj);
}

protected Exit<T> instantiate_exit_xjal() {
	// Database logging is switched off for this internal block, and each unit leaving it is handed
	// to processExit, with this Exit as the first argument.
	return new Exit<T>(getEngine(), this, null) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType statsLogginsMode) {
			return false;
		}

		@Override
		public void onExit(T agent) {
			ResourceTaskEnd.this.processExit(this, agent);
		}
	};
}

private void configureExit(final Exit<T> exit, TableInput data) {
}

@MireMexInternalCodegenAPI
private void configureExitSpeed(final Exit<T> exit, TableInput data) {
	// All three children get the same speed of 10 MPS, set before createAsEmbedded in doCreate.
	exit.setSpeed(10.0d, MPS);
}

protected SelectOutput<T> instantiate_goHome_xjal() {
	// condition() defers to shouldGoHome; a true result leads via outT to moveToHome, and false
	// leads via outF to exit.
	return new SelectOutput<T>(getEngine(), this, null) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType statsLogginsMode) {
			return false;
		}

		@Override
		public boolean condition(T agent) {
			return ResourceTaskEnd.this.shouldGoHome(this, agent);
		}
	};
}

private void configureGoHome(final SelectOutput<T> goHome, TableInput data) {
	// With probabilistic choice off, the true/false route for each unit comes from condition(),
	// that is, from shouldGoHome.
	goHome.conditionIsProbabilistic = false;
	goHome.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void configureGoHomeSpeed(final SelectOutput<T> goHome, TableInput data) {
	goHome.setSpeed(10.0d, MPS);
}

protected MoveTo<T> instantiate_moveToHome_xjal() {
	// Each destination callback reads the unit's resource-unit extension. The node comes through
	// resolveHomeLocation, which reports an error when no home is set.
	return new MoveTo<T>(getEngine(), this, null) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType statsLogginsMode) {
			return false;
		}

		@Override
		public INode destinationNode(T agent) {
			return ResourceTaskEnd.this.getHomeNode(this, agent);
		}

		@Override
		public double destinationX(T agent) {
			return ResourceTaskEnd.this.getHomeX2(this, agent);
		}

		@Override
		public double destinationY(T agent) {
			return ResourceTaskEnd.this.getHomeY2(this, agent);
		}

		@Override
		public double destinationZ(T agent) {
			return ResourceTaskEnd.this.getHomeZ2(this, agent);
		}

		@Override
		public double destinationRotation(T agent) {
			return ResourceTaskEnd.this.getHomeRotation2(this, agent);
		}

		@Override
		public double destinationVerticalRotation(T agent) {
			return ResourceTaskEnd.this.getHomeVerticalRotation(this, agent);
		}
	};
}

private void configureMoveToHome(final MoveTo<T> moveToHome, TableInput data) {
	moveToHome.mode = moveToHome._mode_DefaultValue_xjal();
	// DEST_NODE_XYZ together with destinationUseRotation makes the move use the home node plus the
	// stored x, y, z and rotation; the remaining settings take MoveTo's own defaults.
	moveToHome.destinationType = MoveTo.DEST_NODE_XYZ;
	moveToHome.destinationInNetwork = moveToHome._destinationInNetwork_DefaultValue_xjal();
	moveToHome.useOffsets = moveToHome._useOffsets_DefaultValue_xjal();
	moveToHome.straightMovement = moveToHome._straightMovement_DefaultValue_xjal();
	moveToHome.destinationUseRotation = true;
	moveToHome.restoreSpeedOnArrival = moveToHome._restoreSpeedOnArrival_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureMoveToHomeSpeed(final MoveTo<T> moveToHome, TableInput data) {
	moveToHome.setSpeed(10.0d, MPS);
}

private void processExit(final Exit<T> exit, T agent) {
	// The task and its entity are read before finish() is called, so onExit still receives the
	// entity the finished task belonged to.
	final ResourceUnitTask task = ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).currentTask();
	final Agent entity = Utils.getEntity(task);
	// Only wrap-up or custom tasks are expected when a unit reaches exit; any other task type is
	// reported through error().
	if (task instanceof ResourceUnitWrapUpTask || task instanceof ResourceUnitCustomTask) {
		task.finish();
	} else {
		error("Resource unit without wrap-up / custom task");
	}
	
	// Release comes after the task is finished and before the onExit hook, so under the default
	// hook the unit's resources are already released when onExit runs.
	if (releaseAllSeizedUnits(agent)) {
		((ExtEntityImpl) agent.ext(Utils.ENTITY_EXTENSION)).releaseAllResources();
	}
	onExit(agent, entity);
}

private boolean shouldGoHome(final SelectOutput<T> goHome, T agent) {
	// The checks short-circuit left to right. For example, a unit whose state is not
	// RESOURCE_MOVING goes to exit even if it has a home, and the home location is queried only
	// when the first two checks pass.
	return moveToHomeLocation(agent) && Utils.getResourceState(agent) == ResourcePool.RESOURCE_MOVING
			&& ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeLocation() != null;
}

private INode getHomeNode(final MoveTo<T> moveToHome, T agent) { 
	return resolveHomeLocation(agent);
}

private double getHomeX2(final MoveTo<T> moveToHome, T agent) {
	return ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeX();
}

private double getHomeY2(final MoveTo<T> moveToHome, T agent) {
	return ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeY();
}

private double getHomeZ2(final MoveTo<T> moveToHome, T agent) {
	return ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeZ();
}

private double getHomeRotation2(final MoveTo<T> moveToHome, T agent) {
	return ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeRotation();
}

private double getHomeVerticalRotation(final MoveTo<T> moveToHome, T agent) {
	// The vertical rotation of the home pose is always zero; only the horizontal rotation comes
	// from the extension.
	return 0.0d;
}

/**
 * Internal method.
 *
 * @exclude
 */
public int count() {
	// The counter is taken from goHome, the block the in port is mapped onto.
	return goHome.count();
}

@Override
public String toString() {
	String s = getFullName() +  ": ResourceTaskEnd\n";  
	return s + Messages.get(Messages.IN_PORT_LABEL) + in;
}

private INode resolveHomeLocation(Agent agent) {
	INode home = ((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).getHomeLocation();
	if (home == null) {
		// The message names the unit and the full name of the resource pool it belongs to.
		error("Home location isn't defined for unit %s (pool %s)", agent,
				getFullName(((AbstractResourceUnitExtension) agent.ext(Utils.RESOURCE_UNIT_EXTENSION)).resourcePool()));
	}
	return home;
}

/**
 * Ejects a unit from the block and returns it.
 */
public T remove(Agent unitObj) {
	return remove(unitObj, null);
}

@Override
public T suspend(Agent unit) {
	// Suspend and resume are refused for any unit by throwing the result of error().
	throw error("Internal error: Resource tasks don't support suspend/resume");
}

@Override
public T resume(Agent unit) {
	throw error("Internal error: Resource tasks don't support suspend/resume");
}

@Override
public int size() {
	// size() and remove() both delegate to moveToHome, so they concern only the units inside that
	// block.
	return moveToHome.size();
}

/**
 * Ejects a unit from the block and returns it.
 */
@MireMexInternalAPI
public T remove(Agent unitObj, FlowchartBlock previousBlock) {
	return moveToHome.remove(unitObj, previousBlock);
}

private double currentTime() {
	return time();
}

/**
 * Returns <code>true</code> if presentation is defined either for agent type
 * or for specific agent.
 *
 * @exclude
 */
@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return false;
}

/**
 * Tells whether presentation of an embedded agent is visible.
 *
 * @param embeddedAgent
 *
 * @return <code>true</code> if agent presentation is visible.
 */
@MireMexInternalCodegenAPI
@Override
public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent)
{
	return super.isEmbeddedAgentPresentationVisible( embeddedAgent );
}

@MireMexInternalCodegenAPI
protected static final double[] _iconMnemonic_pointsDX_xjal() { return new double[] {0.0d, 3.0d, 7.0d}; }
@MireMexInternalCodegenAPI
protected static final double[] _iconMnemonic_pointsDY_xjal() { return new double[] {0.0d, 5.0d, -3.0d}; }
@MireMexInternalCodegenAPI
protected static final double[] _iconMnemonic_pointsDZ_xjal() { return new double[] {0.0d, 0.0d, 0.0d}; }

@MireMexInternalCodegenAPI
private void addLevelElements() {
	// The level gets no extra elements; the icon shapes live in the icon group built in doCreate
	// instead.
	level.addAll(new LevelElement[] {
	});
}

/*
 * Shapes onClick event processing.
 */
@MireMexInternalCodegenAPI
@Override
public boolean onShapeClick(int shapeId, int layoutId, double _x, double _y) {
	switch(shapeId) {
		// Clicking the counter group only hides the counters.
		case _iconInfo: {
			//on counter shape click
			ShapeGroup iconInfo = (ShapeGroup) this.iconInfo;
			setCountersVisible(false);
			return false;
		}
		// Clicking the background flips counter visibility, from hidden to shown or from shown to
		// hidden; both branches return false.
		case _iconBackground: {
			// toggles counters visibility
			ShapeOval iconBackground = (ShapeOval) this.iconBackground;
			if (!this.isCountersVisible()) {
				this.setCountersVisible(true);
				return false;
			}
			this.setCountersVisible(false);
			return false;
		}
		default: return super.onShapeClick(shapeId, layoutId, _x, _y);
	}
}

@MireMexInternalCodegenAPI
private void updateCounterText(ShapeText shape) {
	shape.setX(0.0d);
	shape.setY(0.0d);
	// On each dynamic update the text is refreshed from in.count() and pinned at (0, 0) inside the
	// info group.
	shape.setText(in.count());
}

@MireMexInternalCodegenAPI
private void updateIconInfoVisibility(ShapeGroup shape) {
	shape.setVisible(isCountersVisible());
}

@MireMexInternalCodegenAPI
private void updateIconBackgroundColor(ShapeOval shape) {
	// The fill colour depends on whether in.count() is positive: a count of 0 gives one IconColors
	// colour, and 1 or more gives the other.
	shape.setFillColor(IconColors.getFillColor(in.count() > 0L));
}

public Level[] getLevels() { return levels; }

@MireMexInternalCodegenAPI
private void createIcons() {
	// Each shape refreshes its own dynamic content first and then lets the superclass apply it.
	this.iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true, 11.0d, -4.0d, 0.0d, 0.0d, ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT) {
		@Override
		public void updateDynamicProperties() {
			ResourceTaskEnd.this.updateCounterText(this);
			super.updateDynamicProperties();
		}
	};
	this.iconBackground = new ShapeOval(SHAPE_DRAW_2D, true, 58.0d, 50.0d, 0.0d, 0.0d, null, ResourceTaskEnd._iconBackground_Fill_Color, 8.0d, 8.0d, 10.0d, 1.0d, LINE_STYLE_SOLID) {
		@Override
		public void updateDynamicProperties() {
			ResourceTaskEnd.this.updateIconBackgroundColor(this);
			super.updateDynamicProperties();
		}

		@MireMexInternalCodegenAPI
		public boolean onClick(double _x, double _y) {
			return ResourceTaskEnd.this.onShapeClick(_iconBackground, 0, _x, _y);
		}
	};
	this.iconMnemonic = new ShapePolyLine(SHAPE_DRAW_2D, true, 55.0d, 49.0d, 0.0d, ColorConstants.white, null, 3, 
		ResourceTaskEnd.this._iconMnemonic_pointsDX_xjal(), ResourceTaskEnd.this._iconMnemonic_pointsDY_xjal(), ResourceTaskEnd.this._iconMnemonic_pointsDZ_xjal(), false, 10.0d, 2.0d, LINE_STYLE_SOLID);
}

@MireMexInternalCodegenAPI
private void createIconInfo() {
	// The group wraps iconInfoIn, so createIcons must already have run; its visibility follows
	// isCountersVisible on each update.
	this.iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0d, 50.0d, 0.0d, 0.0d, new Object[]{iconInfoIn}) {
		@Override
		public void updateDynamicProperties() {
			ResourceTaskEnd.this.updateIconInfoVisibility(this);
			super.updateDynamicProperties();
		}

		@MireMexInternalCodegenAPI
		public boolean onClick(double _x, double _y) {
			return ResourceTaskEnd.this.onShapeClick(_iconInfo, 0, _x, _y);
		}
	};
}

@MireMexInternalCodegenAPI
private void afterCreate() {}

private void createLevels() {
	// A single level holds the whole presentation. createIcons runs afterwards so that the icon
	// shapes exist before doCreate groups them.
	this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0d, true, true);
	this.levels = new Level[] {
		this.level
	};
	createIcons();
}

/**
 * Returns top level presentation group associated with this entity, or null if not defined
 */
@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
	return presentation;
}

/**
 * Returns model elements group associated with this entity
 */
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
	return icon;
}

/** Returns logical name of given port */
@MireMexInternalCodegenAPI
@Override
public String getNameOf(Port<?, ?> obj) {
	if (obj == in) return "in";
	return super.getNameOf(obj);
}

@MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal() {
	super.onOwnerChanged_xjal();
	onOwnerUpdate();
}

@MireMexInternalCodegenAPI
@Override
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	// Runs the same child creation as the engine constructor.
	instantiateChildren();
}

@MireMexInternalCodegenAPI
private void instantiateChildren() {
	this.exit = instantiate_exit_xjal();
	this.goHome = instantiate_goHome_xjal();
	this.moveToHome = instantiate_moveToHome_xjal();
	// Levels and icon shapes are created here, before doCreate, which needs iconInfoIn for the
	// info group.
	createLevels();
	onOwnerUpdate();
}

/**
 * Called after the owner is changed; does nothing here.
 */
@MireMexInternalCodegenAPI
private void onOwnerUpdate() {
}

@MireMexInternalCodegenAPI
@Override
public void doCreate() {
	super.doCreate();
	prepareCreate();
	initPlainVariables();
	@SuppressWarnings("unchecked")
	final Map<Object, Long> objectToIdMap = (Map<Object, Long>)((ExtRootModelAgent)(ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", 
		() -> new LinkedHashMap<Object, Long>());
	// Must run before the icon group is built below, because that group takes iconInfo together
	// with iconBackground and iconMnemonic.
	createIconInfo();
	// Create shape structure
	addLevelElements();
	this.level.initialize();
	// The top-level presentation wraps the single level; its 3D configuration gets fixed
	// environment values, no skybox and a silver background.
	this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0d, 0.0d, 0.0d, 0.0d, new Object[]{level});
		this.presentation.getConfiguration3D().setEnvironmentRotationX((float)0.0f);
		this.presentation.getConfiguration3D().setEnvironmentRotationY((float)0.0f);
		this.presentation.getConfiguration3D().setEnvironmentRotationZ((float)0.0f);
		this.presentation.getConfiguration3D().setEnvironmentIntensity(1.0d);
		this.presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		this.presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		this.presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		this.presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		prepareCreate();
	this.icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.processmodeling.ResourceTaskEnd.icon", "modelElementDescriptors"), 
	new Object[]{iconInfo, iconBackground, iconMnemonic});
	this.icon.setIconOffsets(50.0d, 40.0d);
	setupSpace(500d,500d, 0d);
	disableSteps();
	setNetworkUserDefined();
	setLayoutType(LAYOUT_USER_DEFINED);
	// Each child is configured, given its speed and created as embedded, in the same order, before
	// any ports are connected.
	configureExit(exit, null);
	ResourceTaskEnd.this.configureExitSpeed(exit, null);
	exit.createAsEmbedded();
	configureGoHome(goHome, null);
	ResourceTaskEnd.this.configureGoHomeSpeed(goHome, null);
	goHome.createAsEmbedded();
	configureMoveToHome(moveToHome, null);
	ResourceTaskEnd.this.configureMoveToHomeSpeed(moveToHome, null);
	moveToHome.createAsEmbedded();
	// Wiring: in feeds goHome; goHome's true output leads through moveToHome to exit, and its
	// false output goes straight to exit, so both routes end at exit.
	in.map(goHome.in);
	moveToHome.out.connect(exit.in);
	goHome.outF.connect(exit.in);
	moveToHome.in.connect(goHome.outT);
	setupInitialConditions_xjal(ResourceTaskEnd.class);
	afterCreate();
}

@MireMexInternalCodegenAPI
public void setupExt_xjal(AgentExtension ext) {
	// Only an extension that has both spatial metrics and a space type is changed, and only when
	// the agent's own spatial extension lacks a space type; in that case its speed is set.
	if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
		final ExtAgentWithSpatialMetrics extSpatial = tryExt(ExtAgentWithSpatialMetrics.class);
		if (!(extSpatial instanceof ExtWithSpaceType)) { 
			((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666, MPS);
		}
	}
}

/**
 * @exclude
 */
@MireMexInternalCodegenAPI
@Override
public void doStart() {
	super.doStart();
	// The children start in creation order, after the block itself has started.
	exit.startAsEmbedded();
	goHome.startAsEmbedded();
	moveToHome.startAsEmbedded();
}

@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal() {
	initPlainVariables();
}

@MireMexInternalCodegenAPI
private void initPlainVariables() {
}

// Additional API
public Release get_Release() {
	final Agent owner = getOwner();
	// Returns the owner only when it is a Release, otherwise null; the lookups below build on
	// this.
	return owner instanceof Release ? (Release)owner : null;
}

public RackStore get_RackStore() {
	final Agent owner = getOwner();
	// A RackStore owner is returned directly; otherwise the search goes through an owning Release,
	// and null means neither path found one.
	if (owner instanceof RackStore)	return (RackStore)owner;
	
	final Release release = get_Release();
	if (release != null) {
		final RackStore taskOwner = release.get_RackStore();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

public Downtime get_Downtime() {
	final Agent owner = getOwner();
	if (owner instanceof Downtime)	return (Downtime)owner;
	
	final Release release = get_Release();
	if (release != null) {
		final Downtime taskOwner = release.get_Downtime();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

public Service get_Service() {
	// Reachable only through an owning Release; the result is null when the owner is not a Release
	// or that Release has none.
	final Release release = get_Release();
	if (release != null) {
		final Service taskOwner = release.get_Service();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

public Assembler get_Assembler() {
	final Release release = get_Release();
	if (release != null) {
		final Assembler taskOwner = release.get_Assembler();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

public PMLSettings get_PMLSettings() {
	final Release release = get_Release();
	if (release != null) {
		final PMLSettings taskOwner = release.get_PMLSettings();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

public RackPick get_RackPick() {
	final Release release = get_Release();
	if (release != null) {
		final RackPick taskOwner = release.get_RackPick();
		if (taskOwner != null) return taskOwner;
	}
	
	return null;
}

// Agent links support
public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
	return _childrenCommonAnimationSettings_xjal;
}

@MireMexInternalCodegenAPI
public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
	return false;
}

@MireMexInternalCodegenAPI
@Override
public void drawLinksToAgents(boolean above, LinkToAgentAnimator pw) {
	super.drawLinksToAgents(above, pw);
}

@Override
public List<Object> getEmbeddedObjects() {
	List<Object> objects = super.getEmbeddedObjects();
	// The superclass list may be null, in which case a new list is made; the three children are
	// appended in the order exit, goHome, moveToHome.
	if (objects == null) objects = new LinkedList<>();
	objects.add(this.exit);
	objects.add(this.goHome);
	objects.add(this.moveToHome);
	return objects;
}

@Override
public AgentList<? extends ResourceTaskEnd> getPopulation() {
	return super.getPopulation();
}

/**
 * Returns agents in range.
 *
 * @param radius
 * @return List with found agents.
 */
@Override
public List<? extends ResourceTaskEnd> agentsInRange(double radius) {
	return super.agentsInRange(radius);
}

/**
 * @exclude
 */
@MireMexInternalCodegenAPI
@Override
public void onDestroy() {
	// Destroys the port first, then the children, then the block itself.
	in.onDestroy();
	exit.onDestroy();
	goHome.onDestroy();
	moveToHome.onDestroy();
	super.onDestroy();
}

/**
 * @exclude
 */
@MireMexInternalCodegenAPI
@Override
public void doFinish() {
	// The block finishes before its children, the reverse of the order used in onDestroy.
	super.doFinish();
	this.exit.doFinish();
	this.goHome.doFinish();
	this.moveToHome.doFinish();
}


}
