package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.List;
import java.util.Map;

/**
 * Base agent type of the rail library blocks.
 */
public class RailBlock_xjal extends FlowchartBlock {



    // cached settings link, loaded by loadSettings() and cleared on destroy
    private RailSettings settings;

    // set on the root block when an error is reported
    boolean errored;

    /**
     * Built once per class and shared by all instances.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RailBlock_xjal.class);

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }



    // Settings management



    /** updates local settings link */
    void loadSettings() {
        // Caches whatever the group holds right now. This is null if no settings block exists yet.
        settings = getSettingsManager().getSettings();
    }

    /**
     * @return getSettingsManager().getSettings() if settings was not really loaded <br/>
     * Actual settings otherwise
     */
    public RailSettings getSettings() {
        // Before loadSettings() or after clearSettings(), this falls back to the group lookup,
        // which may still return null.
        if (settings == null) return getSettingsManager().getSettings();
        return settings;
    }

    void clearSettings() {
        settings = null;
    }

    RailBlockGroup getSettingsManager() {
        // Looked up on every call, not cached.
        return RailTrackUtils.getOrCreateState(this);
    }

    Agent findOwner() {
        return RailTrackUtils.findRootAgent(this);
    }


    // Origins (view areas) management



    @MireMexInternalCodegenAPI
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    protected static final int ORIGIN_INDEX = 0;
    /** Miremex internal */
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", //NON-NLS
        0.00, 0.00,
        1000.00, 600.00);

    @MireMexInternalCodegenAPI
    protected static final int LEVEL_COUNT = 1;

    protected Level level;

    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> viewAreas) {
        // A null map means the caller only wants the count.
        if (viewAreas != null) {
            viewAreas.put("_origin_VA", _origin_VA); //NON-NLS
        }
        int DynamicCount = 0;
        // One own view area plus those of the superclass. This type adds no dynamic areas.
        return 1 + super.getViewAreas(viewAreas) + DynamicCount;
    }

    // shared presentation



    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }



    // Levels management



    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        level.addAll(
            /* no elements */
        );
    }

    private Level[] levels;

    /**
     * Returns an array of the levels
     */
    public Level[] getLevels() {
        return levels;
    }

    @SuppressWarnings({"PMD.UncommentedEmptyMethodBody"})
    @MireMexInternalCodegenAPI
    private void initLevels() {
        // do nothing by default
    }

    /**
     * if you need to initialize something
     */
    @MireMexInternalCodegenAPI
    @SuppressWarnings({"PMD.UncommentedEmptyMethodBody"})
    private void initOther(){
      // do nothing by default
    }

    @MireMexInternalCodegenAPI
    @SuppressWarnings({"SameReturnValue", "PMD.UncommentedEmptyMethodBody"})
    private void finishCreate(){
      // do nothing by default
    }

    /**
     * Doesn't actually define any elements
     */
    private void createLevels() {
        // no shapes
        level = new Level(this, "level", SHAPE_DRAW_2D3D, //NON-NLS
            0.00, // depth
            true, // is2DVisible
            true // is3DVisible
        );
        // Holds only the single level created above.
        levels = new Level[]{
            level
        };
        initLevels();
    }



    // shared elements



    @MireMexInternalCodegenAPI
    protected ShapeTopLevelPresentationGroup presentationShape;

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationShape;
    }

    @MireMexInternalCodegenAPI
    @SuppressWarnings("PMD.RedundantFieldInitializer")
    protected ShapeModelElementsGroup modelElementsShape;

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }



    /**
     * The levels are built here so that level exists before doCreate() initializes it.
     */
    public RailBlock_xjal(Engine engine, Agent owner, AgentList<? extends RailBlock_xjal> ownerPopulation) {
        super(engine, owner, ownerPopulation);
        initStructure();
    }

    /**
     * update reference to the parent
     */
    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        updateOwner();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // The no-argument constructor skips initStructure(), so this path must build the levels
        // itself.
        initStructure();
    }

    @MireMexInternalCodegenAPI
    private void initStructure() {
        createLevels();
        updateOwner();
    }

    @MireMexInternalCodegenAPI
    @SuppressWarnings({"PMD.UncommentedEmptyMethodBody"})
    private void updateOwner() {
        // no parent by default
    }

    @SuppressWarnings({"PMD.FieldNamingConventions", "NullAway.Init"})
    public RailBlock_xjal() {
    }



    // life cycle



    /**
     * Creates the shared elements and the initial structure of the agent
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // Order matters. Level elements are added and initialized before the presentation group
        // that wraps the level is created.
        resetVariables();        // set variables
        initOther();             // load other common elements
        addLevelElements();      // load elements of shared levels
        level.initialize();      // initialize all elements on levels
        presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0.00, 0.00, 0.00, 0.00, level);
        modelElementsShape = new ShapeModelElementsGroup(this,
                    (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.rail.RailBlock_xjal.icon", "modelElementDescriptors"),
                    new Object[0]
        );
        modelElementsShape.setIconOffsets(0.00, 0.00);
        setupInitialConditions_xjal(RailBlock_xjal.class);
        finishCreate();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext){
    // Sets the default speed only when the registered spatial-metrics extension does not also have
    // a space type.
    if ((ext instanceof ExtAgentWithSpatialMetrics) && (ext instanceof ExtWithSpaceType) && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics) ext).setSpeed(0.016666666666666666, MPS);
    }
    // Applied only if no continuous extension is registered yet, so an existing one keeps its
    // setting.
    if (ext instanceof ExtAgentContinuous && tryExt(ExtAgentContinuous.class) == null){
      ((ExtAgentContinuous) ext).setAutomaticVerticalRotation(true);
    }
  }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    /**
     * Loads the default values of the plain variables
     */
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        resetVariables();
    }

    /**
     * Resets the plain variables to their initial values
     */
    @MireMexInternalCodegenAPI
    private void resetVariables() {
        // With settings cleared, getSettings() falls back to the group until loadSettings() runs.
        settings = null;
        errored = false;
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public AgentList<? extends RailBlock_xjal> getPopulation() {
        return super.getPopulation();
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public List<? extends RailBlock_xjal> agentsInRange(double range) {
        return super.agentsInRange(range);
    }

    /**
     * adds itself to the blocks list of the {@link RailBlockGroup}
     */
    public void onCreate() {
        // Every block registers itself with the shared group when it is created.
        getSettingsManager().addBlock(this);
    }

    /**
     * creates a {@link RailSettings} block with default parameter values if none exists yet
     */
    public void onStartup() {
        // Only the first block that starts without settings creates the defaults. Later blocks
        // find them through the group. The new settings are owned by this block, and onDestroy()
        // relies on that.
        if (getSettingsManager().getSettings() == null) {
            // settings not defined, so create one
            RailSettings railSettings = new RailSettings(getEngine(), this, null);
            // make it with default parameter values
            railSettings.setParametersToDefaultValues();
            // and launch onCreate and onStartup
            railSettings.create();
            // create() runs onCreate and start() runs onStartup, in that order.
            railSettings.start();
        }
    }

    /**
     * cleans up all cached block-related data
     */
    @Override
    public void onDestroy() {
        RailBlockGroup settingsManager = getSettingsManager();
        RailSettings settings = settingsManager.getSettings();
        // Only the block that created the default settings destroys them. Settings owned elsewhere
        // are left alone.
        if (settings != null && settings.getOwner() == this) {
            settings.onDestroy();
        }
        // The group was fetched before super.onDestroy(), so the removal below reuses it and does
        // no lookup on a destroyed block.
        clearSettings();
        super.onDestroy();
        settingsManager.removeBlock(this);
    }

    /**
     * Marks the root block as errored and reports the error
     */
    @Override
    public RuntimeException error(String message) {
        // The flag goes on the outermost rail block, so one check at the root sees an error from
        // any nested block.
        getRootBlock().errored = true;
        return super.error(message);
    }

    /**
     * Marks the root block as errored and reports the error
     */
    @Override
    public RuntimeException error(String message, Object... parameters){
        getRootBlock().errored = true;
        return super.error(message, parameters);
    }

    /**
     * Marks the root block as errored and reports the model error
     *
     * @see #error(String)
     */
    @Override
    public RuntimeException errorInModel(String message) {
        getRootBlock().errored = true;
        return super.errorInModel(message);
    }

    /**
     * Marks the root block as errored and reports the model error
     *
     * @see #error(String)
     */
    @Override
    public RuntimeException errorInModel(String message, Object... parameters) {
        getRootBlock().errored = true;
        return super.errorInModel(message, parameters);
    }

    /**
     * @return the outermost block among this block and its owners that are rail blocks
     */
    private RailBlock_xjal getRootBlock(){
        RailBlock_xjal rootBlock = this;
        // The walk stops at the first owner that is not a rail block. A block with no rail owner
        // is its own root.
        while(rootBlock.getOwner() instanceof RailBlock_xjal){
            rootBlock = (RailBlock_xjal) rootBlock.getOwner();
        }
        return rootBlock;
    }

} /* end of RailBlock_xjal */
