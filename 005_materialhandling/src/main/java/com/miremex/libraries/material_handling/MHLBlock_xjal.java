package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.List;
import java.util.Map;

/**
 * Base block. Settings are shared through the startup configuration returned by
 * StartupConfRegistry for this block.
 */
public class MHLBlock_xjal extends FlowchartBlock  {

/**
 * Cached settings. Null means not built yet or cleared, and getSettings then reads the startup
 * configuration directly.
 */
@MireMexCustomSerialization private transient MHLSettings settings;

/**
 * Set to true on the outermost block by the error overrides; resetPlainVariables sets it back to
 * false.
 */
boolean errorOccurred;


	/**
 *  A mapping of all element descriptors for the enclosing agent
	 */
	@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(MHLBlock_xjal.class);
	/**
 	 * Returns the mapping of all element descriptors for the enclosing agent (internal API)
	 */
	@MireMexInternalCodegenAPI public Map<String, IElementDescriptor> getElementDesciptors() { return elementDescriptors; }


	protected static final @MireMexInternalCodegenAPI int DEFAULT_MODE = 0;
	protected static final @MireMexInternalCodegenAPI int ALT_MODE = 1;





void build() {
	// Caches whatever the startup configuration holds now, which may still be null.
	settings = getStartupConf().getSettings();
}

public MHLSettings getSettings() {
	// Without a cached value, the startup configuration is asked on every call.
	if (settings == null) {
		return getStartupConf().getSettings();
	} else {
		return settings;
	}
}

void clearSettings() {
	settings = null;
}

MHLStartupConf getStartupConf() {
	return StartupConfRegistry.getStartupConf(this);
}


protected Level defaultLevel;
private Level[] levels;
/**
 *  Get all the levels of the agent.
 */
public Level[] getLevels() { return levels; }

/**
 *  Shape group of the top-level presentation elements
 */
protected ShapeTopLevelPresentationGroup topLevelShape;
/**
 *  Shape group of the agent model elements
 */
protected ShapeModelElementsGroup modelElementsShape;




//<editor-fold defaultstate="collapsed" desc="MireMex Internal Codegen API">


@MireMexInternalCodegenAPI private void initLevelElements() {
	defaultLevel.addAll(
);
}

@MireMexInternalCodegenAPI private void initLevels() {
}
@MireMexInternalCodegenAPI private






 void initShapes() {
}


@MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() {
	return false;
}
@MireMexInternalCodegenAPI @Override public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
	return super.isEmbeddedAgentPresentationVisible(agent);
}

@MireMexInternalCodegenAPI private void finishCreate() {
}




private void createDefaultLevel() {
	// Creates the default level, which doCreate needs for level elements, initialization and the
	// top-level shape group.
	defaultLevel = new Level(this, "level_default", SHAPE_DRAW_2D3D, 0.0, true, true);
	levels = new Level[] { defaultLevel };
	initLevels();
}


/**
 * Get the display shape for the agent's animation at the root level. (Internal API)
 */
@Override @MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
	return topLevelShape;
}

/**
 * Get the display shape for the agent's animation at the model elements level. (Internal API)
 */
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
	return modelElementsShape;
}


/**
 * Constructor.
 * @param _engine The engine owning the population in which this agent is put.
 * @param _owner The owner of this agent.
 * @param population The population of this agent.
 */
public MHLBlock_xjal(Engine _engine, Agent _owner, AgentList<? extends MHLBlock_xjal> population) {
	super(_engine, _owner, (AgentList) population);
	// The constructor and instantiateBaseStructure_xjal both run initBase. The parameterless
	// constructor does not, so it relies on the latter.
	initBase();
}

@MireMexInternalCodegenAPI @Override public void onOwnerChanged_xjal() {
	super.onOwnerChanged_xjal();
	onOwnerSet();
}


/**
 * Parameterless constructor for subclasses.
 */
public MHLBlock_xjal() { }

@MireMexInternalCodegenAPI @Override
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	initBase();
}



/**
 * Init Agent base structure (called from the constructor and from instantiateBaseStructure_xjal)
 */
@MireMexInternalCodegenAPI private void initBase() {
	createDefaultLevel();
	onOwnerSet();
}


/**
 * Executed when the owner is set.
 */
@MireMexInternalCodegenAPI private void onOwnerSet() {


}

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="MireMex Lifecycle methods">

/**
 * Init Agent data, levels, presentation shapes and initial conditions
 */
@MireMexInternalCodegenAPI @Override public void doCreate() {
	super.doCreate();
	// Clears the cached settings, so getSettings falls back to the startup configuration until
	// build runs again.
	resetPlainVariables();
	initShapes();
	initLevelElements();
	// The level must be initialized before the top-level shape group is created on it.
	defaultLevel.initialize();
	topLevelShape = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, defaultLevel);
	modelElementsShape = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.MHLBlock_xjal.icon", "modelElementDescriptors"));
	modelElementsShape.setIconOffsets(0.0, 0.0);
	setupInitialConditions_xjal(MHLBlock_xjal.class);






	finishCreate();
}

/**
 * Start the agent's lifecycle
 */
@MireMexInternalCodegenAPI @Override public void doStart() {
	super.doStart();
}

/**
 * init the plain variables group (that is the agent's ordinary variables, that are stored as simple fields in memory)
 */
@MireMexInternalCodegenAPI public void setupPlainVariables_xjal() {
	resetPlainVariables();
}


@MireMexInternalCodegenAPI private void resetPlainVariables() {
	settings = null;



	errorOccurred = false;

}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="MireMex Overrides">






/**
 * Returns a population which the agent belongs to.
 */
@Override
public AgentList<? extends MHLBlock_xjal> getPopulation() {
	return super.getPopulation();
}

/**
 * Returns list of agents which have their presentations located near to the presentation of this agent.
 */
@Override
public List<? extends MHLBlock_xjal> agentsInRange(double uptoDist) {
	return super.agentsInRange(uptoDist);
}






@MireMexInternalCodegenAPI public boolean isLoggingToDB(LoggingType type) {
	return false;
}

/**
 * Registers this block in the startup configuration.
 */
public void onCreate() {
	// Registration here is matched by conf.removeBlock in onDestroy.
	getStartupConf().addBlock(this);
}

/**
 * Creates default settings on model startup if there are none yet.
 */
@Override
public void onStartup() {
	// Settings are created only when the startup configuration holds none, with this block as
	// their owner. The local variable shadows the field, which stays unset here.
	if (getStartupConf().getSettings() == null) {
		MHLSettings settings = new MHLSettings(getEngine(), this, null);
		settings.setParametersToDefaultValues();
		settings.create();
		settings.start();
	}
}

/**
 * Destroys the settings owned by this block and removes the block from the startup configuration.
 */
@Override
public void onDestroy() {
	// The configuration is fetched once, before super.onDestroy, and that same object is used for
	// the final removal.
	MHLStartupConf conf = getStartupConf();
	MHLSettings settings = conf.getSettings();
	// Only the owning block destroys the shared settings; other blocks just drop their cached
	// reference.
	if (settings != null && settings.getOwner() == this) {
		settings.onDestroy();
	}
	clearSettings();
	super.onDestroy();
	conf.removeBlock(this);
}

@Override
public RuntimeException error(String msg) {
	// The flag is raised on the outermost enclosing block, not necessarily this one.
	getRootBlock().errorOccurred = true;
	return super.error(msg);
}

@Override
public RuntimeException error(String message, Object... params) {
	getRootBlock().errorOccurred = true;
	return super.error(message, params);
}

@Override
public RuntimeException errorInModel(String msg) {
	getRootBlock().errorOccurred = true;
	return super.errorInModel(msg);
}

@Override
public RuntimeException errorInModel(String message, Object... params) {
	getRootBlock().errorOccurred = true;
	return super.errorInModel(message, params);
}

private MHLBlock_xjal getRootBlock() {
	MHLBlock_xjal root = this;
	Agent owner = getOwner();
	// Climbs while the owner is still a block. A null or non-block owner stops the walk, and this
	// block is returned when it has no block owner.
	while (owner instanceof MHLBlock_xjal) {
		root = (MHLBlock_xjal) owner;
		owner = owner.getOwner();
	}

	return root;
}

//</editor-fold>


}
