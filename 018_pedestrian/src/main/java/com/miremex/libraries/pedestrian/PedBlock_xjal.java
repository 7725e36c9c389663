/*
 * Base flowchart block for the pedestrian library, tying each block to one StartupConfig kept as a
 * custom object on the root model agent. onCreate registers the block with that config. onStartup
 * makes a default PedSettings when the config holds none, then caches the config's settings.
 * onDestroy tears down settings this block owns and unregisters. The error overrides flag the
 * outermost enclosing block before delegating, and doCreate builds one labels level plus the
 * presentation and icon groups.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.List;
import java.util.Map;

public class PedBlock_xjal extends FlowchartBlock {
    /**
     * Cached settings, null until onStartup runs loadSettings and again after dispose or
     * resetVariables; getSettings covers the null case by asking the config.
     */
    @MireMexCustomSerialization
    private transient PedSettings settings;
    /**
     * Set only on the outermost enclosing block by the error overrides; cleared by resetVariables.
     */
    boolean errorOccurred;
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedBlock_xjal.class);

    static {
        // Runs once when the class is loaded, before any block instance exists.
        PedInitializer.initialize();
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }
    void loadSettings() {
        settings = getStartupConfig().getSettings();
    }

    @MireMexInternalAPI
    public PedSettings getSettings() {
        // Covers calls made before onStartup has cached the settings, or after dispose cleared
        // them.
        if (settings == null) {
            return getStartupConfig().getSettings();
        } else {
            return settings;
        }
    }
    void dispose() {
        settings = null;
    }

    Agent getRootAgent() {
        Agent rootAgent = this;
        // Climbs every owner, not only blocks, so a block inside a sub-agent of the root still
        // reaches the root agent.
        while (rootAgent.getOwner() != null) {
            rootAgent = rootAgent.getOwner();
        }
        return rootAgent;
    }

    StartupConfig getStartupConfig() {
        ExtRootModelAgent rootAgent = getRootAgent().ext(ExtRootModelAgent.class);
        // Lazily creates the config on first request, so every block under the same root agent
        // shares one instance.
        StartupConfig startupConfig = (StartupConfig) rootAgent.getCustomObject(PedConstants.StartupType.STARTUP_CONFIGURATION);
        if (startupConfig == null) {
            startupConfig = new StartupConfig();
            rootAgent.setCustomObject(PedConstants.StartupType.STARTUP_CONFIGURATION, startupConfig);
        }
        return startupConfig;
    }


    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;

    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 1;

    protected ShapeTopLevelPresentationGroup presentation;
    protected ShapeModelElementsGroup icon;
    
    
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }
    
    
    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent a) {
        return super.isEmbeddedAgentPresentationVisible(a);
    }
    
    
    @MireMexInternalCodegenAPI
    private void addLabels() {
        // Adds an empty array, so the labels level stays without elements.
        labelsLayer.addAll(new LevelElement[0]);
    }
    

    protected Level   labelsLayer;

    public Level[] getLevels() {
        return levels;
    }
    private Level[] levels;

    @MireMexInternalCodegenAPI
    private void afterLevelsCreated() {
    }
    @MireMexInternalCodegenAPI
    private void afterPlainVariables() {
    }
    @MireMexInternalCodegenAPI
    private void afterCreate() {
    }
    private void createLevels() {
        // Must run before doCreate, which initializes this level and wraps it in the presentation
        // group.
        labelsLayer    = new Level(this,        "labelsLayer",   SHAPE_DRAW_2D3D,   0.0, true, true);

        levels = new Level[] {
            labelsLayer
        };
        afterLevelsCreated();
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
    
    
    public PedBlock_xjal(Engine engine, Agent owner, AgentList<? extends PedBlock_xjal> agentList) {
        super(engine, owner, (AgentList) agentList);
        // The no-argument constructor skips this call; such instances get their levels only
        // through instantiateBaseStructure_xjal.
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        onOwnerUpdate();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initStructure();
    }
    
    @MireMexInternalCodegenAPI
    private void initStructure() {
        createLevels();
        onOwnerUpdate();
    }
    
    @MireMexInternalCodegenAPI
    private void onOwnerUpdate() {
    }

    public PedBlock_xjal() {}



    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // Order matters: labels are added and the level initialized before the presentation group
        // wraps it, and initial conditions come after the shapes exist.
        resetVariables();
        afterPlainVariables();
        addLabels();
        labelsLayer.initialize();
        presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0      , new Object[]{labelsLayer});
        icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedBlock_xjal.icon", "modelElementDescriptors"), new Object[]{});
        icon.setIconOffsets(0.0, 0.0);
        setupInitialConditions_xjal(PedBlock_xjal.class);
        afterCreate();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Sets a speed of 1/60 m/s only when the new extension implements both interfaces and the
        // spatial-metrics extension already attached does not implement ExtWithSpaceType.
        if (ext instanceof ExtAgentWithSpatialMetrics && (Object) ext instanceof ExtWithSpaceType && !((Object) tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics) ext).setSpeed(1.0/60.0, MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        resetVariables();
    }
    @MireMexInternalCodegenAPI
    private void resetVariables() {
        // Clearing the cache makes getSettings fall back to the StartupConfig until loadSettings
        // runs again.
        settings = null;
        errorOccurred = false;
    }
    @Override
	public AgentList<? extends PedBlock_xjal> getPopulation() {
		return (AgentList<? extends PedBlock_xjal>) super.getPopulation();
	}
    @Override
    public List<? extends PedBlock_xjal> agentsInRange(double range) {
        return (List<? extends PedBlock_xjal>) super.agentsInRange(range);
    }
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
        // Always false, so no logging type is written to the database.
        boolean result = false;
        return result;
    }

    public void onCreate() {
        StartupConfig startupConfig = getStartupConfig();
        // Registration pairs with the unregister call at the end of onDestroy.
        startupConfig.register(this);
    }

    @Override
    public RuntimeException error(String errorMessage) {
        // Returns the exception rather than throwing it; callers are expected to throw the result.
        getRootBlock().errorOccurred = true;
        return super.error(errorMessage);
    }

    @Override
    public RuntimeException error(String format, Object... args) {
        getRootBlock().errorOccurred = true;
        return super.error(format, args);
    }

    @Override
    public RuntimeException errorInModel(String errorMessage) {
        getRootBlock().errorOccurred = true;
        return super.errorInModel(errorMessage);
    }

    @Override
    public RuntimeException errorInModel(String format, Object... args) {
        getRootBlock().errorOccurred = true;
        return super.errorInModel(format, args);
    }

    private PedBlock_xjal getRootBlock() {
        PedBlock_xjal block = this;
        Agent owner = getOwner();
        // Stops at the first owner that is not a PedBlock_xjal. Example: block A owned by block B,
        // owned by a plain agent C, yields B, unlike getRootAgent, which yields C.
        while (owner instanceof PedBlock_xjal) {
            block = (PedBlock_xjal) owner;
            owner = owner.getOwner();
        }
        return block;
    }

    public void onStartup() {
        StartupConfig startupConfig = getStartupConfig();
        // The default settings are created with this block as owner, which onDestroy later uses to
        // decide whether to destroy them.
        if (startupConfig.getSettings() == null) {
            PedSettings settings = new PedSettings(getEngine(), this, null);
            settings.setParametersToDefaultValues();
            settings.create();
            settings.start();
        }

        // Reads the config again rather than the local object, so the cached value is whatever the
        // config holds after the check above.
        loadSettings();
    }

    @Override
    public void onDestroy() {
        StartupConfig startupConfig = getStartupConfig();
        PedSettings  settings       = startupConfig.getSettings();

        // Only the block that owns the settings destroys them; other blocks sharing the config
        // leave them intact.
        if (settings != null && settings.getOwner() == this) {
            settings.onDestroy();
        }
        dispose();
        super.onDestroy();
        // Unregistering runs after super.onDestroy, so the config still lists this block while the
        // base teardown executes.
        startupConfig.unregister(this);
    }
}
