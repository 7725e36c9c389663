/*
 * Agent type that brings no model content of its own: one level with no elements, one view area, a
 * top-level presentation group and an icon group. initializeStructure, run from the engine
 * constructor and from instantiateBaseStructure_xjal, creates the level; doCreate then fills and
 * initializes that level, builds the presentation around it with fixed 3D environment settings,
 * creates the icon, configures space and layout, and applies initial conditions. The hooks
 * onLevelsCreated, beforeInitialize, afterCreate, onStructureChanged and setupVariables have empty
 * bodies.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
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

public class FakeForRunConfiguration extends Agent {
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FakeForRunConfiguration.class);
  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  /**
   * Per-instance view area titled [Origin], the only one this type adds in getViewAreas.
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 1;

  /**
   * Null until createLevels runs; doCreate dereferences it, so structure must exist before
   * creation.
   */
  protected Level level;

  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;

  protected ShapeModelElementsGroup icon;


  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  private double currentTime() {return time();
}

  /**
   * Adds this type's single view area when a map is given and counts it either way; with a null
   * map it still returns 1 plus the superclass count.
   */
  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> area) {
    if (area != null)  {
      area.put("_origin_VA", _origin_VA);
    }
    return 1+super.getViewAreas(area);
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent ma) {
    return super.isEmbeddedAgentPresentationVisible(ma);
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[]{});
  }

  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void onLevelsCreated() {
  }

  @MireMexInternalCodegenAPI
  private void beforeInitialize() {
  }

  @MireMexInternalCodegenAPI
  private void afterCreate() {
  }



  /**
   * Builds the only level and stores it both as level and as the single element of levels, then
   * runs the onLevelsCreated hook.
   */
  private void createLevels() {
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);

    levels = new Level[1];
    levels[0] = level;

    onLevelsCreated();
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

  /**
   * Builds structure at once; the no-argument constructor does not, leaving level null until
   * instantiateBaseStructure_xjal runs.
   */
  public FakeForRunConfiguration(Engine engine,  Agent owner, AgentList<? extends FakeForRunConfiguration>population) {
    super(engine, owner, population);
    this.initializeStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    this.onStructureChanged();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    this.initializeStructure();
  }

  @MireMexInternalCodegenAPI
  private void initializeStructure() {
    this.createLevels();
    this.onStructureChanged();
  }

  @MireMexInternalCodegenAPI
  private void onStructureChanged() {
  }

  public FakeForRunConfiguration() {
  }

  /**
   * Order matters here: level elements are added and the level is initialized before the
   * presentation group that wraps the level is built. level must already exist, which
   * initializeStructure ensures only on the engine constructor and instantiateBaseStructure_xjal
   * paths.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    setupVariables();
    Map<String, Object> collectionRegistry = (Map<String, Object>)getRootAgent().ext(ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap());
    beforeInitialize();
    addLevelElements();
    level.initialize();
    presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{level});
    
    presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
    presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
    presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
    presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
    presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
    presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
    presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
    // The icon group takes its descriptors from the element property stored under this class's
    // icon key.
    icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.modules.core.FakeForRunConfiguration.icon", "modelElementDescriptors"));
    
    icon.setIconOffsets(0.0, 0.0);
    // Space, steps, network and layout are configured before setupInitialConditions_xjal and the
    // afterCreate hook run.
    setupSpace(500.0, 500.0, 0.0);
    disableSteps();
    this.setNetworkUserDefined();
    setLayoutType(LAYOUT_USER_DEFINED);
    setupInitialConditions_xjal(FakeForRunConfiguration.class);
    afterCreate();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    this.setupVariables();
  }

  @MireMexInternalCodegenAPI
  private void setupVariables() {
  }

  /**
   * Returns the static settings object, so every instance shares it and a change made through one
   * instance affects all.
   */
  public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
    return _childrenCommonAnimationSettings_xjal;
  }


  @MireMexInternalCodegenAPI
  public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
    return false;
  }


  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean before, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(before, animator);
  }

  @Override
  public AgentList<? extends FakeForRunConfiguration> getPopulation() {
    return super.getPopulation();
  }

  @Override
  public List<? extends FakeForRunConfiguration> agentsInRange(double range) {
    return super.agentsInRange(range);
  }

  /**
   * One mutable instance for the whole class, built with black color, solid line style and no
   * arrow.
   */
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black,  1.0, FakeForRunConfiguration.LINE_STYLE_SOLID, FakeForRunConfiguration.ARROW_NONE, 0.0);


}
