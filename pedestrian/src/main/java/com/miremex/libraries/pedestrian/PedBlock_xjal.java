/*
 * Flowchart block agent whose instances share one PedSettings object through a PedBlockHolder,
 * which is stored as a custom object on the topmost agent of the owner chain. onCreate registers
 * the block in that holder, onStartup builds default settings if the holder has none and then
 * caches them, and onDestroy shuts down settings this block owns before removing the block.
 * doCreate builds a single label layer, a presentation group and an icon group, then sets up a 500
 * by 500 space with steps disabled. Every error override marks the outermost enclosing
 * PedBlock_xjal as failed before delegating to the superclass.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PedBlock_xjal extends com.miremex.engine.FlowchartBlock {

  /**
   * Cached copy, null until loadSettings runs and again after dispose or resetState; getSettings
   * then falls back to the holder.
   */
  @MireMexCustomSerialization
  private transient PedSettings settings;
  /**
   * Set only on the root block by the error overrides below and cleared by resetState.
   */
  boolean hasError;

  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedBlock_xjal.class);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 1;

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  static {
    // Runs once when the class is loaded, before any block is constructed.
    PedExtensions.registerExtensions();
  }

  void loadSettings() {
    settings = getStartupStore().getSettings();
  }

  @MireMexInternalAPI
  public PedSettings getSettings() {
    if(settings==null)
      return getStartupStore().getSettings();
    return settings;
  }
  void dispose() {
    settings = null;
  }

  /**
   * Climbs owners until one has none; unlike getRootBlock it does not stop at the first owner that
   * is not a PedBlock_xjal.
   */
  Agent getTopAgent() {
    Agent agent = this;
    while(agent.getOwner() != null)
      agent = agent.getOwner();
    return agent;
  }

  /**
   * The holder is created lazily on the first call and saved under the startup key, so later calls
   * from any block under the same top agent get the same holder.
   */
  PedBlockHolder getStartupStore() {
    ExtRootModelAgent agent = getTopAgent().ext(ExtRootModelAgent.class);
    PedBlockHolder customObject = (PedBlockHolder) agent.getCustomObject(PedConstants.StartupKeys.STARTUP_CONFIGURATION);
    if(customObject==null) {
      customObject = new PedBlockHolder();
      agent.setCustomObject(PedConstants.StartupKeys.STARTUP_CONFIGURATION, customObject);
    }
    return customObject;
  }
  private double currentTime() {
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


  // <editor-fold defaultstate="collapsed" desc="Root system elements">
  
  /** Graphical elements */
  protected Level labelsLayer;

  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup icon;





  @MireMexInternalCodegenAPI
  private void addLabelsToLayer() {
    labelsLayer.addAll(
      
	  );
  }


  @Override
  public Level[] getLevels() {
    return this.levels;
  }



  @MireMexInternalCodegenAPI
  private void onLevelsCreated() {

  }

  @MireMexInternalCodegenAPI
  private void prepareLabels() {

  }

  @MireMexInternalCodegenAPI
  private void onCreated() {
 
  }

  @MireMexInternalCodegenAPI
  private void createLevels() {
    labelsLayer = new Level(this, "labelsLayer", SHAPE_DRAW_2D3D, 0, true, true);
    this.levels = new Level[]{
      this.labelsLayer
    };
    // Hook called after levels exists, so code placed there can rely on labelsLayer being set.
    onLevelsCreated();
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Getters for presentation">
  
  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  
  }
// </editor-fold>

   
  public PedBlock_xjal(com.miremex.engine.Engine engine, com.miremex.engine.Agent owner, com.miremex.engine.AgentList<? extends PedBlock_xjal> population) {
    // Levels are built here and built again by instantiateBaseStructure_xjal, so each path leaves
    // a fresh labelsLayer.
    super(engine, owner, population);
    initialize();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    refreshOwner();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initialize();
  }

  @MireMexInternalCodegenAPI
  private void initialize() {
    createLevels();
    refreshOwner();
  }
  @MireMexInternalCodegenAPI
  private void refreshOwner() {
  }

  /**
   * Builds nothing; levels and labelsLayer stay null until instantiateBaseStructure_xjal runs.
   */
  public PedBlock_xjal() {

  }



  // <editor-fold defaultstate="collapsed" desc="Root system setup methods">
  
  /** Setup methods  */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    
    // Clears cached settings and the error flag before presentation is built, so a recreated block
    // starts from a clean state.
    resetState();
    
    Map customObject = ((ExtRootModelAgent) (getRootAgent()).ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", LinkedHashMap::new);
    prepareLabels();
    // Labels must be in the layer before it is initialized on the next line.
    addLabelsToLayer();
    labelsLayer.initialize();

    // The top-level group wraps labelsLayer, so labelsLayer must be initialized first.
    presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, labelsLayer);

    icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.pedestrian.PedBlock_xjal.icon", "modelElementDescriptors"));
    icon.setIconOffsets(0.0, 0.0);

    setupSpace(500.0, 500.0, 0.0);


    disableSteps();
    
    
     setNetworkUserDefined();
    setLayoutType(LAYOUT_USER_DEFINED);
    
    setupInitialConditions_xjal(PedBlock_xjal.class);


    onCreated();
  }

  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Speed is applied only when the given extension is both kinds and the extension already
    // attached for spatial metrics is not itself a space-type one.
    if(ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && ! (tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
ExtAgentWithSpatialMetrics realExt = (ExtAgentWithSpatialMetrics) ext;
// 1 * 1.0 / 60 gives about 0.0167 in metres per second; the 1.0 forces floating-point division,
// since 1 / 60 alone would be integer zero.
realExt.setSpeed(1 * 1.0 / 60, MPS);
 
  }
}
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Variables setup methods">
  
  
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    resetState();
  }

  @MireMexInternalCodegenAPI
  private void resetState() {
    settings=null;
    hasError = false;
  }
  // </editor-fold>
 
  @Override
  public AgentList<? extends PedBlock_xjal> getPopulation() {
  	return super.getPopulation();
  }

  @Override
  public List<? extends PedBlock_xjal> agentsInRange(final double r) {
  	return super.agentsInRange(r);
  }


@MireMexInternalCodegenAPI
public boolean isLoggingToDB(LoggingType state) {
	return false;
}
public void onCreate() {
  	// Pairs with removeBlock in onDestroy, keeping the shared holder's block set in step with live
  	// blocks.
  	getStartupStore().addBlock(this);
}
@Override
public RuntimeException error(String s) {
	// Flags the outermost block so the whole nested block tree is seen as failed; the exception is
	// returned, not thrown.
	getRootBlock().hasError = true;
	return super.error(s);
}
@Override
public RuntimeException error(String s, Object... args) {
	getRootBlock().hasError = true;
	return super.error(s, args);
}
@Override
public RuntimeException errorInModel(String s) {
	getRootBlock().hasError = true;
	return super.errorInModel(s);
}
@Override
public RuntimeException errorInModel(String s, Object... args) {
	getRootBlock().hasError = true;
	return super.errorInModel(s, args);
}
/**
 * Example: if C is owned by B, B by A, and A by a plain agent, the loop returns A; if the owner is
 * not a PedBlock_xjal, this block is returned.
 */
private PedBlock_xjal getRootBlock() {
	PedBlock_xjal rootBlock = this;
	Agent owner = getOwner();
		while(owner instanceof PedBlock_xjal) {
			rootBlock = (PedBlock_xjal) owner;
			owner = owner.getOwner();
		}
	return rootBlock;
}
public void onStartup() {
	// create Ped Settings if they have not been created yet
	if(getStartupStore().getSettings() == null) {
		PedSettings settings = new PedSettings(getEngine(), this, null);
    	settings.setParametersToDefaultValues();
		settings.create();
		settings.start();
	}
	loadSettings();
}
@Override
public void onDestroy() {
	PedBlockHolder startupStore = getStartupStore();
	PedSettings settings = startupStore.getSettings();
	// The null check covers the case where startup never stored settings; only the block that is
	// their owner destroys them, so other blocks leave shared settings alone.
	if(settings != null && settings.getOwner() == this)
		settings.onDestroy();
	// The cache is cleared before the superclass teardown, and the block leaves the holder last,
	// after super.onDestroy.
	dispose();
	super.onDestroy();
	startupStore.removeBlock(this);


	}


}
