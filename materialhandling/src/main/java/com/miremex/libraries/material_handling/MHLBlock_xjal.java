/*
 * Base flowchart block for the library's blocks. On creation it registers itself with a startup
 * configuration; it reads the shared MHLSettings from there, and it tears the settings down on
 * destroy only when it owns them. The constructor and instantiateBaseStructure_xjal both call
 * initialize, which builds the single default level. doCreate then sets up the presentation group,
 * the icon, the space and the layout. The error methods flag the outermost enclosing block before
 * delegating to the engine's error reporting.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base flowchart block of the material handling library.
 */
public class MHLBlock_xjal extends FlowchartBlock {
  /**
   * A cached copy of the settings. While it is null, getSettings falls back to the startup
   * configuration on every call.
   */
  @MireMexCustomSerialization
  private transient MHLSettings settings;
  
  /**
   * Set on the root block by the error methods and reset to false by resetPlainVariables during
   * doCreate.
   */
  boolean errorOccurred;
  
  /**
   * A map of element descriptors for this class.
   */
  @MireMexInternalCodegenAPI
  private static Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = 
      createElementDescriptors(MHLBlock_xjal.class);

  /**
   * A map of element descriptors for this class.
   */
  @MireMexInternalCodegenAPI
  public Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors()
  {
      return elementDescriptors;
  }

  /**
   * Caches whatever the startup configuration holds at call time. If that is null, getSettings
   * keeps falling back to the configuration.
   */
  void build()
  {
    settings = getStartupConf().getSettings();
  }
  
  @MireMexInternalAPI
  public MHLSettings getSettings()
  {
    return settings == null ? getStartupConf().getSettings() : settings;
  }
  
  void clearSettings()
  {
    settings = null;
  }

  MHLStartupConf getStartupConf()
  {
    return AgentUtils.getStartupConf(this);
  }
  
  private double currentTime()
  {
    return time();
  }
  

  

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined()
  {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent)
  {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  protected Level level_default;

  @MireMexInternalCodegenAPI
  private void addLevelElements()
  {
    level_default.addAll( 
    );
  }
  
  private Level[] levels;

  /**
   * Returns array of agent levels configured for this agent class.
   */
  @Override
  public Level[] getLevels()
  {
    return levels;
  }

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  @MireMexInternalCodegenAPI
  private void initFlowcharts()
  {
  }

  @MireMexInternalCodegenAPI
  private void initEvents()
  {
  }

  @MireMexInternalCodegenAPI
  private void initDataSets()
  {
  }

  /**
   * Creates exactly one level and stores it as the only entry of levels, which getLevels returns.
   */
  private void createLevels()
  {
    level_default = new Level(this, "level_default", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new Level[]{ level_default };
    initFlowcharts();
  }

  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 1;

  protected ShapeTopLevelPresentationGroup presentation;

  /**
   * Handler to presentation shapes of this class
   */
  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape()
  {
    return presentation;
  }
  protected ShapeModelElementsGroup icon;

  /**
   * Handler to model elements shapes of this class
   */
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape()
  {
    return icon;
  }
  public MHLBlock_xjal(Engine owner, Agent parent, AgentList<? extends MHLBlock_xjal> list)
  {
    super( owner, parent, list );
    initialize();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal()
  {
    super.onOwnerChanged_xjal();
    onOwnerSet();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal()
  {
    super.instantiateBaseStructure_xjal();
    initialize();
  }
  
  @MireMexInternalCodegenAPI
  private void initialize()
  {
    createLevels();
    onOwnerSet();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerSet()
  {
  }

  public MHLBlock_xjal()
  {
    super();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate()
  {
    super.doCreate();
    resetPlainVariables();
    ExtRootModelAgent root_model_agent = (ExtRootModelAgent) getRootAgent().ext( com.miremex.engine.ExtRootModelAgent.class );

    // getCustomObject uses the supplier to create an insertion-ordered map only when the root
    // agent has none stored under that key.
    Map usd_collection_map = (Map)root_model_agent.getCustomObject( "UsdCollections", () -> new LinkedHashMap<>() );
    initEvents();

    addLevelElements();
    // The default level is initialized before the presentation group wraps it as its only
    // top-level shape.
    level_default.initialize();

    final Object[] topLevelShapes = {
        level_default
    };
    presentation = new ShapeTopLevelPresentationGroup( this, true, 0, 0, 0, 0, topLevelShapes );
    presentation.getConfiguration3D().setEnvironmentRotationX( 0 );
    presentation.getConfiguration3D().setEnvironmentRotationY( 0 );
    presentation.getConfiguration3D().setEnvironmentRotationZ( 0 );
    presentation.getConfiguration3D().setEnvironmentIntensity( 1D );
    presentation.getConfiguration3D().setUseEnvironmentForBackground( true );
    presentation.getConfiguration3D().setUseEnvironmentForLightning( true );
    presentation.getConfiguration3D().setSkybox( SkyboxType.NONE );
    presentation.getConfiguration3D().setBackgroundColor( ColorConstants.silver );
    // The icon's descriptors come from an element property keyed by this class's full name and are
    // cast to an array.
    icon = new ShapeModelElementsGroup( this, (ModelElementDescriptorUtils[]) getElementProperty( "com.miremex.libraries.material_handling.MHLBlock_xjal.icon", "modelElementDescriptors" ) );
    icon.setIconOffsets( 0, 0 );
    setupSpace( 500, 500, 0 );
    disableSteps();
    setNetworkUserDefined();
    setLayoutType( LAYOUT_USER_DEFINED );
    setupInitialConditions_xjal(com.miremex.libraries.material_handling.MHLBlock_xjal.class);
    
    initDataSets();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart()
  {
    super.doStart();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal()
  {
    resetPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void resetPlainVariables()
  {
    // Clearing the cache makes later getSettings calls read the startup configuration again.
    settings = null;
    errorOccurred = false;
  }

  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl( false,  ColorConstants.black,  1, LINE_STYLE_SOLID,  ARROW_NONE, 0 );

  public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal()
  {
    return _childrenCommonAnimationSettings_xjal;
  }

  @MireMexInternalCodegenAPI
  public boolean getChildrenLinkToAgentDrawAboveAgents_xjal()
  {
    return false;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents( boolean draw , LinkToAgentAnimator defaultAnimator )
  {
    super.drawLinksToAgents( draw, defaultAnimator );
  }

  @Override
  public AgentList<? extends MHLBlock_xjal> getPopulation()
  {
    return super.getPopulation();
  }

  @Override
  public List<? extends MHLBlock_xjal> agentsInRange( double range )
  {
    return super.agentsInRange( range );
  }

  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB( com.miremex.engine.database.LoggingType logging_type )
  {
    return false;
  }


  public void onCreate()
  {
    MHLStartupConf startupConf = getStartupConf();
    startupConf.addBlock( this );
  }

  @Override
  public void onStartup()
  {
    // When the configuration has no settings yet, this block creates default settings with itself
    // as owner. It sets default parameter values, then calls create and then start.
    MHLStartupConf startupConf = getStartupConf();
    MHLSettings conf = startupConf.getSettings();
    if (conf == null)
    {
      conf = new MHLSettings( getEngine(), this, null ); 
      conf.setParametersToDefaultValues();
      conf.create();
      conf.start();
    }
  }

  @Override
  public void onDestroy()
  {
    // Only the block that owns the settings destroys them, so other blocks sharing them do not
    // tear them down. The cache is cleared before super.onDestroy, and the block is removed from
    // the configuration last.
    MHLStartupConf startupConf = getStartupConf();
    MHLSettings settings = startupConf.getSettings();
    if (settings != null && settings.getOwner() == this)
    {
      settings.onDestroy();
    }
    clearSettings();
    super.onDestroy();

    startupConf.removeBlock( this );
  }
  
  @Override
  public RuntimeException error(String format)
  {
    // The engine's exception is returned and not thrown, so the caller still decides whether to
    // throw it. The flag goes on the outermost block, not on this one.
    getRootBlock().errorOccurred = true;
    return super.error( format );
  }
  
  @Override
  public RuntimeException error(String format, Object ... args)
  {
    getRootBlock().errorOccurred = true;
    return super.error( format, args );
  }
  
  @Override
  public RuntimeException errorInModel(String format)
  {
    getRootBlock().errorOccurred = true;
    return super.errorInModel( format );
  }
  
  @Override
  public RuntimeException errorInModel(String format, Object ... args)
  {
    getRootBlock().errorOccurred = true;
    return super.errorInModel( format, args );
  }
  
  /**
   * Walks up the owners while they are blocks of this type. Example: if this block's owner is
   * block B and B's owner is not such a block, the result is B. If the direct owner is not such a
   * block, the result is this block.
   */
  private MHLBlock_xjal getRootBlock()
  {
    MHLBlock_xjal block = this;
    Agent owner = getOwner();
    while (owner instanceof MHLBlock_xjal)
    {
      block = (MHLBlock_xjal)owner;
      owner = owner.getOwner();
    }
    return block;
  }
}
