/*
 * Defines an agent type with one level, a 1000 by 600 view area at the origin and a link
 * collection, driven by the engine's lifecycle callbacks. The structure comes first: the engine
 * constructor or instantiateBaseStructure_xjal runs initStructure, which creates the level.
 * doCreate then fills and initializes that level and builds the presentation and icon groups
 * around it. The hook methods such as onPreCreate and onPostCreate are empty, and the level
 * receives no elements.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Scale;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.util.List;
import java.util.Map;

public class FakeForRunConfiguration extends Agent {

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors;

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale;

  static {
    // This static state is shared by every instance: the element descriptor map is built once per
    // class, and the scale is constructed with 10.0.
    elementDescriptors = createElementDescriptors(FakeForRunConfiguration.class);
    scale = new Scale(10.0);
  }

  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 1;
  protected Level level;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup icon;
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal;
  /**
   * This initializer reads the common animation settings assigned in the second static block.
   * Class initialization finishes before any instance exists, so the value is already set here
   * even though that block comes at the end.
   */
  public LinkToAgentCollection<Agent, Agent> connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this, _connections_commonAnimationSettings_xjal);

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  public Scale getScale() {
    return scale;
  }

  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> viewAreas) {
    // A null map is allowed and only skips the insertion; the result still counts this view area
    // plus those the superclass reports.
    if (viewAreas != null) {
      viewAreas.put("_origin_VA", this._origin_VA);
    }

    return 1 + super.getViewAreas(viewAreas);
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
    // Adds an empty element array, so the level holds no elements.
    this.level.addAll(new LevelElement[0]);
  }

  public Level[] getLevels() {
    return this.levels;
  }

  @MireMexInternalCodegenAPI
  private void afterLevelsCreated() {
  }

  @MireMexInternalCodegenAPI
  private void onPreCreate() {
  }

  @MireMexInternalCodegenAPI
  private void onPostCreate() {
  }

  /**
   * The level is kept both as a field and as the only entry of the array that getLevels returns.
   */
  private void createLevels() {
    this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0D, true, true);
    this.levels = new Level[]{this.level};
    this.afterLevelsCreated();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return this.presentation;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return this.icon;
  }

  public FakeForRunConfiguration(Engine engine, Agent owner, AgentList<? extends FakeForRunConfiguration> populationOfOwnerClass) {
    super(engine, owner, (AgentList) populationOfOwnerClass);
    this.initStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    this.onStructureReady();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    this.initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    this.createLevels();
    this.onStructureReady();
  }

  @MireMexInternalCodegenAPI
  private void onStructureReady() {
  }

  /**
   * This constructor skips initStructure, so level stays null until instantiateBaseStructure_xjal
   * runs.
   */
  public FakeForRunConfiguration() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    // The order matters: addLevelElements and level.initialize need the level from initStructure,
    // and the presentation group is built over the already initialized level.
    super.doCreate();
    this.initPlainVariables();
    this.onPreCreate();
    this.addLevelElements();
    this.level.initialize();
    this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[]{this.level});
    // The icon's descriptors come from the element property keyed by this class's full name.
    this.icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.modules.level_system.FakeForRunConfiguration.icon", "modelElementDescriptors"), new Object[0]);
    this.icon.setIconOffsets(0.0D, 0.0D);
    this.setupInitialConditions_xjal(FakeForRunConfiguration.class);
    this.onPostCreate();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    this.initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

  public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
    return this.connections;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean drawLinks, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(drawLinks, animator);
    // Own connections are drawn only when drawLinks is true, after the superclass has drawn its
    // links.
    if (drawLinks) {
      animator.drawLink(this, this.connections, true, true);
    }

  }

  @Override
  public AgentList<? extends FakeForRunConfiguration> getPopulation() {
    // The raw casts only narrow the declared element type of the superclass results.
    return (AgentList) super.getPopulation();
  }

  @Override
  public List<? extends FakeForRunConfiguration> agentsInRange(double distance) {
    return (List) super.agentsInRange(distance);
  }

  static {
    _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1.0D, FakeForRunConfiguration.LINE_STYLE_SOLID, FakeForRunConfiguration.ARROW_NONE, 0.0D);
  }
}
