/*
 * Base agent for rail library blocks, which register in a RailRegistry found through RailHelper
 * and share one RailSettings. Construction runs initStructure, which creates the single
 * presentation level. doCreate then clears state, builds the 2D/3D presentation group and icon,
 * and sets space, layout and initial conditions. onCreate adds the block to the registry, and
 * onStartup creates default settings when the registry has none. onDestroy destroys those settings
 * only if this block owns them, then removes the block. Every error and errorInModel overload
 * flags the outermost enclosing rail block before delegating to the base class.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RailBlock_xjal extends FlowchartBlock {
  /**
   * Cached settings. When null, getSettings asks the registry on every call. loadSettings fills
   * the cache, while clearSettings and resetVariables empty it.
   */
  private RailSettings settings;
  /**
   * Set only on the root block by the error overrides, and cleared by resetVariables.
   */
  boolean hasError;
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RailBlock_xjal.class);
  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 1;
  protected Level level;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup icon;

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  void loadSettings() {
    // Takes a snapshot. If the registry later holds different settings, this block keeps returning
    // the old ones until clearSettings runs.
    this.settings = this.registry().getSettings();
  }

  public RailSettings getSettings() {
    if (this.settings == null) {
      return this.registry().getSettings();
    } else {
      return this.settings;
    }
  }

  void clearSettings() {
    this.settings = null;
  }

  RailRegistry registry() {
    // Resolved again on every call; nothing is cached here.
    return RailHelper.registryOf(this);
  }

  Agent ownerAgent() {
    return RailHelper.ownerAgent(this);
  }

  private double currentTime() {
    return time();
  }

  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> ret) {
    if (ret != null) {
      ret.put("_origin_VA", this._origin_VA);
    }
    // Adds this block's one view area to the base class count. With ret null, only the count is
    // produced.
    return 1 + super.getViewAreas(ret);
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent iAgent) {
    return super.isEmbeddedAgentPresentationVisible(iAgent);
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    // Requires level to be set already, which initStructure does before doCreate runs.
    this.level.addAll();
  }

  public Level[] getLevels() {
    return this.levels;
  }

  @MireMexInternalCodegenAPI
  private void afterLevelsCreated() {}

  @MireMexInternalCodegenAPI
  private void beforeLevelElements() {}

  @MireMexInternalCodegenAPI
  private void afterCreate() {}

  private void createLevels() {
    // A single level, drawn in both 2D and 3D at zero elevation, is the only entry in levels.
    this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    this.levels = new Level[]{this.level};
    afterLevelsCreated();
  }

  @MireMexInternalCodegenAPI
  @Override
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return this.presentation;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return this.icon;
  }

  public RailBlock_xjal(Engine engine, Agent owner, AgentList<? extends RailBlock_xjal> population) {
    super(engine, owner, population);
    // Building the level here means it exists before doCreate. instantiateBaseStructure_xjal calls
    // initStructure again, which replaces both level and levels.
    initStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onOwnerUpdated();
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
    onOwnerUpdated();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerUpdated() {}

  /**
   * This constructor skips initStructure, so level stays null until instantiateBaseStructure_xjal
   * runs.
   */
  public RailBlock_xjal() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    // Clears the settings cache and the error flag before any presentation is built.
    resetVariables();
    Map<String, Object> usdCollections = (Map)this.getRootAgent()
    .ext(ExtRootModelAgent.class)
    .getCustomObject("UsdCollections", () -> new LinkedHashMap<String, Object>());

    // Order matters: the hook runs first, then elements are added, and the level is initialized
    // before the presentation group wraps it.
    this.beforeLevelElements();
    this.addLevelElements();
    this.level.initialize();
    this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{this.level});
    // Sets zero environment rotation on all three axes, full intensity, the environment for both
    // background and lighting, no skybox and a silver background.
    this.presentation.getConfiguration3D().setEnvironmentRotationX((float)0);
    this.presentation.getConfiguration3D().setEnvironmentRotationY((float)0);
    this.presentation.getConfiguration3D().setEnvironmentRotationZ((float)0);
    this.presentation.getConfiguration3D().setEnvironmentIntensity(1);
    this.presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
    this.presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
    this.presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
    this.presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
    // Icon descriptors are read as an element property under the class-qualified icon key.
    this.icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.rail.RailBlock_xjal.icon", "modelElementDescriptors"), new Object[0]);
    this.icon.setIconOffsets(0, 0);
    // Presentation parameters
    setupSpace(500, 500, 0);
    disableSteps();

    setNetworkUserDefined();
    setLayoutType(LAYOUT_USER_DEFINED);
    setupInitialConditions_xjal(RailBlock_xjal.class);
    this.afterCreate();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Speed is set only when the extension implements both interfaces and this agent's current
    // spatial extension is not space-typed. 1.0/60 MPS is one meter per minute.
    if (ext instanceof ExtAgentWithSpatialMetrics && (Object)ext instanceof ExtWithSpaceType && !((Object)this.tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(1.0/60, MPS);
    }
    // Automatic vertical rotation is switched on only when no continuous extension is attached
    // yet.
    if (ext instanceof ExtAgentContinuous && this.tryExt(ExtAgentContinuous.class) == null) {
      ((ExtAgentContinuous)ext).setAutomaticVerticalRotation(true);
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
    this.settings = null;
    this.hasError = false;
  }

  /**
   * Shared by all instances: black solid lines of width 1 with no arrows.
   */
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
    false,
    ColorConstants.black,
    1,
    LINE_STYLE_SOLID,
    ARROW_NONE,
    0
  );
  public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
    return (LinkToAgentAnimationSettings)_childrenCommonAnimationSettings_xjal;
  }
  @MireMexInternalCodegenAPI
  public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
    return false;
  }
  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean _3d, LinkToAgentAnimator _animator) {
    super.drawLinksToAgents(_3d, _animator);
  }

  @Override
  public AgentList<? extends RailBlock_xjal> getPopulation() {
    AgentList<? extends RailBlock_xjal> ret = super.getPopulation();
    return ret;
  }

  @Override
  public List<? extends RailBlock_xjal> agentsInRange(double r) {
    List<? extends RailBlock_xjal> ret = super.agentsInRange(r);
    return ret;
  }

  public void onCreate() {
    registry().add(this);
  }


  public void onStartup() {
    // Only a block that starts while the registry has no settings creates them. Passing this as
    // owner is what lets onDestroy recognize the settings as its own.
    if (registry().getSettings() == null) {
      RailSettings newSettings = new RailSettings<>(getEngine(), this, null);
      newSettings.setParametersToDefaultValues();
      newSettings.create();
      newSettings.start();
    }
  }

  @Override
  public void onDestroy() {
    RailRegistry registry = this.registry();
    RailSettings settings = registry.getSettings();
    // Only the owning block destroys the settings; any other block just drops its cached
    // reference.
    if (settings != null && settings.getOwner() == this) {
      settings.onDestroy();
    }
    this.clearSettings();
    super.onDestroy();
    // The registry fetched at the start is reused, so removal targets the same registry even after
    // base-class teardown.
    registry.remove(this);
  }

  @Override
  public RuntimeException error(String msg) {
    this.rootRailBlock().hasError = true;
    return super.error(msg);
  }

  @Override
  public RuntimeException error(String msgFormatString, Object... args) {
    this.rootRailBlock().hasError = true;
    return super.error(msgFormatString, args);
  }

  @Override
  public RuntimeException errorInModel(String msg) {
    this.rootRailBlock().hasError = true;
    return super.errorInModel(msg);
  }

  @Override 
  public RuntimeException errorInModel(String msgFormatString, Object... args) {
    this.rootRailBlock().hasError = true;
    return super.errorInModel(msgFormatString, args);
  }

  /**
   * Walks up owners while they are rail blocks. For example, if C is owned by B, B by A, and A by
   * a plain agent, the result is A. A block whose owner is not a rail block returns itself.
   */
  private RailBlock_xjal rootRailBlock() {
    RailBlock_xjal root = this;
    Agent owner = this.getOwner();
    while (owner instanceof RailBlock_xjal) {
      root = (RailBlock_xjal)owner;
      owner = owner.getOwner();
    }
    return root;
  }
}
