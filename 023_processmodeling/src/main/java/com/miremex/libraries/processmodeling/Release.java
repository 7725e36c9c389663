/*
 * Runs a flowchart block that takes entities in through in, releases resource units they hold
 * according to releaseMode, and passes them out through out. Entities travel through the embedded
 * plainTransfer, whose onEnter calls the user onEnter, then releaseUnitsOf, then the user onExit.
 * Each released unit either gets a wrap-up task or leaves its entity flow at once. A unit handed
 * over by takeUnitIntoWrapUp enters unitWrapUpEnter and passes goHome, an optional moveToHome, and
 * unitOut, which routes it to the wrapUp port or to resourceEnd. Whether that port is connected is
 * computed once and cached in unitOutConnected, which resetPlainVariables clears.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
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
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Releases resource units seized by the entities passing through the block.
 * 
 * <p> Released units either go through the wrap-up part of the block
 * (optionally moving home and leaving through the <em>wrapUp</em> port)
 * or finish their resource task directly.
 */
public class Release<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {
  
  /** 
   * Defines the resources to release.
   */
  public enum ReleaseMode {
    
    /** Releases all resource units eligible for default release.
     */
    ALL,  
    
    /** Releases units that were previously seized by the specified {@link Seize} blocks.
     */
	ALL_FROM_SEIZES, 
	
	/** Releases resource units from the specified pools.
	 */
	ALL_FROM_POOLS, 
	
	/** Releases one unit for each specified pool. 
	 */
	SPECIFIED_RESOURCES, 
	
	/** Releases the specified number of resource units from the specified pool.
	 */
	SPECIFIED_QUANTITY
  }
	
  /**
   * Defines the resources to release.
   */
  public ReleaseMode releaseMode;
  
  /**
   * Returns a resource pool from which a specified number of resource units will be released.
   */  
  public ResourcePool resourcePool(T entity){return null;}
  
  /**
   * Returns the number of resource units to be released.
   */
  public int quantity(T entity){return 1;}
  
  /**
   * Returns resource pools from which units will be released.
   */
  public ResourcePool[] resources(T entity){return new ResourcePool[0];}
  
  /**
   * Seize blocks whose units are released in the {@link ReleaseMode#ALL_FROM_SEIZES} mode.
   */
  public Seize[] seizeBlocks;
  
  /**
   * Returns whether a moving resource unit goes home after release.
   */
  public boolean movingGoHome (T entity, Agent unit){return true;}
  
  /**
   * Returns policy used for new wrap-up task creation.
   */
  public WrapUpPolicy wrapUpTaskPolicyType (T entity, Agent unit){return WRAP_UP_ALWAYS;}
  
  /** 
   * Returns the priority of wrap-up task.
   */
  public double wrapUpTaskPriority (T entity, Agent _unit){return 0.0;}
  
  /**
   * Indicates whether the new wrap-up task may preempt other tasks.
   */
  public boolean wrapUpTaskMayPreemptOtherTasks (T entity, Agent _unit){return true;}
  
  /**
   * Returns the preemption policy of wrap-up task.
   */
  public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy (T entity, Agent _unit){return PP_NO_PREEMPTION;}
  
  /**
   * Returns the usage state of the unit during the wrap-up task.
   */
  public ResourceUsageState wrapUpUsageState(T entity, Agent _unit){return USAGE_BUSY;}
  
  /**
   * An action that is invoked when an entity enters this block, before its units are released.
   */
  public void onEnter(T entity){}
  /**
   * An action that is invoked when a resource unit is released by the entity.
   */
  public void onReleaseUnit(T entity, Agent unit){}
  /**
   * An action that is invoked after the units of the entity are released.
   */
  public void onExit(T entity){}
  /**
   * An action that is invoked when the wrap-up task of a unit is terminated.
   */
  public void onWrapUpTerminated(Agent unit, T entity) {}
  
  /** PROPERTY */
  @MireMexInternalCodegenAPI
  public Seize[] _seizeBlocks_DefaultValue_xjal() { return new Seize[]{}; }
  /** PROPERTY */
  @MireMexInternalCodegenAPI
  public ReleaseMode _releaseMode_DefaultValue_xjal() { return ReleaseMode.ALL; }
  
  /**
   * The identity check makes a repeat of the current constant a no-op. Otherwise the field is
   * replaced first, then the per-parameter listener gets the previous value, and only after that
   * does the general onChange run.
   */
  public void set_releaseMode(ReleaseMode releaseMode) {
    if (releaseMode == this.releaseMode) return;
    ReleaseMode oldValue = this.releaseMode;
    this.releaseMode = releaseMode;
    onChange_releaseMode_xjal(oldValue);
    onChange();
  }
  
  /**
   * Passes the current value as the "old" value, so a listener that compares it with the field
   * sees no change; the listener in this class ignores its argument.
   */
  protected void onChange_releaseMode() {
    onChange_releaseMode_xjal(this.releaseMode);
  }
  
  /** LISTENER  */
  @MireMexInternalCodegenAPI
  protected void onChange_releaseMode_xjal(ReleaseMode old) {}
  
  
  /**
   * Arrays are compared by reference, so a new array with the same contents still counts as a
   * change and fires the listener and onChange. The listener checks the field after it has been
   * replaced.
   */
  public void set_seizeBlocks(Seize[] seizeBlocks) {
    if (seizeBlocks == this.seizeBlocks) return;
    Seize[] oldValue = this.seizeBlocks;
    this.seizeBlocks = seizeBlocks;
    onChange_seizeBlocks_xjal(oldValue);
    onChange();
  }
  
  /**
   * Re-runs the listener with the current array in place of an old one; the check below reads the
   * field, so the argument makes no difference here.
   */
  protected void onChange_seizeBlocks() {
    onChange_seizeBlocks_xjal(this.seizeBlocks);
  }
  
  /** LISTENER  */
  @MireMexInternalCodegenAPI
  protected void onChange_seizeBlocks_xjal(Seize[] old) {
    // A null or zero-length array reports an error naming the seizeBlocks parameter. This runs
    // only on the setter path; the two-argument constructor and setParameter with callOnChange
    // false assign the field without this check.
    if (seizeBlocks == null || seizeBlocks.length == 0) {
      error(Messages.get(Messages.PARAMETER_NOT_SPECIFIED, "seizeBlocks"));
    }
  }
  
  /** Plain transfer of the entering entities. */
  @MireMexInternalAPI
  public PlainTransfer<T> plainTransfer;
  
  /** Block that receives resource units that start their wrap-up */
  @MireMexInternalAPI
  public Enter<Agent> unitWrapUpEnter;
  
  /** Unit moves to the home place. Applicable as a part of wrap-up logic. */
  @MireMexInternalAPI
  public MoveTo<Agent> moveToHome;
  
  /** Select output to process moving resource, to detect they need to go home */
  @MireMexInternalAPI
  public SelectOutput<Agent> goHome;

  /** Block that ends the resource task of units not sent out through the wrapUp port */
  @MireMexInternalAPI
  public ResourceTaskEnd<Agent> resourceEnd;
  
  /** Select output that sends units out through the wrapUp port if that port is connected */
  @MireMexInternalAPI
  public SelectOutput<Agent> unitOut;
  
  /**
   * View area named [Origin] at 0,0, sized 1000 by 600; getViewAreas reports it under the key
   * _origin_VA.
   */
  public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
  
  // --------------------------------------------------------------------------------------------
  // Constructors
  
  /** For internal use only */
  public Release (Engine engine, Agent owner, AgentList<? extends Release> population) {
    // The parent constructor runs first, so engine and owner are set before instantiateChildren
    // builds the six embedded blocks, the level and the icon shapes that doCreate later
    // configures.
    super(engine, owner, population);
    instantiateChildren();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    // The parent is updated first, then the owner-dependent hook runs; that hook is empty in this
    // class.
    super.onOwnerChanged_xjal();
    refreshOwnerDependentState();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    // Re-creating the children replaces every embedded block, the level and the icon shapes held
    // in the fields with fresh instances.
    super.instantiateBaseStructure_xjal();
    instantiateChildren();
  }
  
  /**
   * Order matters: the six embedded blocks are built first, then createLevels builds the level and
   * the icon shapes. doCreate later puts those shapes into createIconGroups and the icon group, so
   * they must exist by then.
   */
  @MireMexInternalCodegenAPI
  private void instantiateChildren() {
    plainTransfer = instantiate_plainTransfer_xjal();
    unitWrapUpEnter = instantiate_unitWrapUpEnter_xjal();
    moveToHome = instantiate_moveToHome_xjal();
    goHome = instantiate_goHome_xjal();
    resourceEnd = instantiate_resourceEnd_xjal();
    unitOut = instantiate_unitOut_xjal();
    createLevels();
    refreshOwnerDependentState();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void refreshOwnerDependentState() {
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Additional constructors
  
  public Release() {
  }
  
  /**
   * Assigns both fields directly instead of calling the setters, so no listener or onChange runs
   * and a null or empty seizeBlocks raises no error at this point.
   */
  public Release(ReleaseMode releaseMode, Seize[] seizeBlocks) {
    markParametersAreSet();
    
    this.releaseMode = releaseMode; this.seizeBlocks = seizeBlocks;
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Lifecycle methods
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void prepareCreate() {
  }
  
  /**
   * Builds the presentation, then configures, sizes and creates each embedded block, and wires the
   * ports only after all six exist. It ends with initial conditions and postCreate.
   */
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();
    // Clears the cached wrapUp connection flag so it is recomputed against the ports wired below.
    resetPlainVariables();
    Map UsdCollections = ((ExtRootModelAgent)getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
    createIconGroups();
    // Level elements are added (none in this class) and the level is initialized before it is
    // wrapped into the top-level presentation group.
    initLevelElements();
    level.initialize();
    // The top-level presentation group sits at the origin with no rotation and holds only the
    // level.
    presentation = new ShapeTopLevelPresentationGroup(this, 
      true, 
      0.0, 
      0.0, 
      0.0, 
      0.0, 
      new Object[] {level});
    // 3D environment settings: no environment rotation on any axis, intensity 1.0, environment
    // used for both background and lighting, no skybox, and a silver background color.
    presentation.getConfiguration3D().setEnvironmentRotationX((float) 0.0);
    presentation.getConfiguration3D().setEnvironmentRotationY((float) 0.0);
    presentation.getConfiguration3D().setEnvironmentRotationZ((float) 0.0);
    presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
    presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
    presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
    presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
    presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
    
    prepareCreate();
    
    // The icon group takes its element descriptors from the element property of this class and
    // gathers the shapes from createIconShapes and createIconGroups; iconInfoOut, iconInfoIn and
    // iconInfoUnitOut are included through iconInfo, and iconPolyline through iconMnemonic.
    icon = new ShapeModelElementsGroup(
      this, 
      
      (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.processmodeling.Release.icon", "modelElementDescriptors"),
      new Object[] {iconClickSensor, iconInfo, iconBackground, iconInfoButton, iconInfoButtonLine, iconMnemonic});
    // Offsets of 60 and 30 for the icon group inside the block's space.
    icon.setIconOffsets(60.0, 30.0);
    // Space of 500 by 500 with zero depth for this block.
    setupSpace(500.0, 500.0, 0.0);
    
    // Steps are disabled and both network and layout are user-defined, so no automatic layout
    // rearranges the embedded blocks.
    disableSteps();
    setNetworkUserDefined();
    setLayoutType(LAYOUT_USER_DEFINED);
    
    // Create 'embedded element' plainTransfer
    configurePlainTransfer(plainTransfer, null);
    setPlainTransferSpeed(plainTransfer, null);
    plainTransfer.createAsEmbedded();
    // Create 'embedded element' unitWrapUpEnter
    configureUnitWrapUpEnter(unitWrapUpEnter, null);
    setUnitWrapUpEnterSpeed(unitWrapUpEnter, null);
    unitWrapUpEnter.createAsEmbedded();
    // Create 'embedded element' moveToHome
    configureMoveToHome(moveToHome, null);
    setMoveToHomeSpeed(moveToHome, null);
    moveToHome.createAsEmbedded();
    // Create 'embedded element' goHome
    configureGoHome(goHome, null);
    setGoHomeSpeed(goHome, null);
    goHome.createAsEmbedded();
    // Create 'embedded element' resourceEnd
    configureResourceEnd(resourceEnd, null);
    setResourceEndSpeed(resourceEnd, null);
    resourceEnd.createAsEmbedded();
    // Create 'embedded element' unitOut
    configureUnitOut(unitOut, null);
    setUnitOutSpeed(unitOut, null);
    unitOut.createAsEmbedded();
    
    
    // Static connections
    in.map(plainTransfer.in);
    out.map(plainTransfer.out);
    // Unit path wiring: unitWrapUpEnter feeds goHome; the true branch of goHome goes through
    // moveToHome, and both that path and the false branch reach unitOut. The true branch of
    // unitOut is exposed as the wrapUp port, and the false branch ends in resourceEnd.
    goHome.outT.connect(moveToHome.in);
    goHome.in.connect(unitWrapUpEnter.out);
    moveToHome.out.connect(unitOut.in);
    goHome.outF.connect(unitOut.in);
    wrapUp.map(unitOut.outT);
    unitOut.outF.connect(resourceEnd.in);
    
    
    // Applies initial conditions registered for the Release class after all wiring is done.
    setupInitialConditions_xjal(Release.class);
    
  postCreate();
  
  }
  
  @MireMexInternalCodegenAPI
  public void setupExt_xjal(AgentExtension ext) {
    // Applies a speed of 1/60 in MPS units only when the given extension offers both spatial
    // metrics and a space type, and the agent's current spatial-metrics extension does not already
    // have a space type.
    if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(1.0 / 60.0, MPS);
    }
  }
  
  @MireMexInternalCodegenAPI
  public void doStart() {
    // The parent starts first, then the embedded blocks start in the same order they were created
    // in doCreate.
    super.doStart();
    
    // Start 'embedded element' plainTransfer
    plainTransfer.startAsEmbedded();
    // Start 'embedded element' unitWrapUpEnter
    unitWrapUpEnter.startAsEmbedded();
    // Start 'embedded element' moveToHome
    moveToHome.startAsEmbedded();
    // Start 'embedded element' goHome
    goHome.startAsEmbedded();
    // Start 'embedded element' resourceEnd
    resourceEnd.startAsEmbedded();
    // Start 'embedded element' unitOut
    unitOut.startAsEmbedded();
    
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Plain variables
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    // Plain-variable setup only resets them; the sole plain variable is the cached connection
    // flag.
    resetPlainVariables();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    // Null means unknown, so the next isUnitOutConnected call looks at unitOut again and caches a
    // fresh answer.
    unitOutConnected = null;
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Library specifics
  
  public RackPick get_RackPick() {
      // Each of these accessors returns the owner cast to the named type, or null when the owner
      // is of another type or absent.
      Agent o = getOwner();
      return o instanceof RackPick ? (RackPick)o : null;
  }
  
  public RackStore get_RackStore() {
      Agent o = getOwner();
      return o instanceof RackStore ? (RackStore)o : null;
  }
  
  public Downtime get_Downtime() {
      Agent o = getOwner();
      return o instanceof Downtime ? (Downtime)o : null;
  }
  
  /**
   * Reached through the Service owner: null when the owner is not a Service or that Service
   * returns no Assembler.
   */
  public Assembler get_Assembler() {
      Service _service = get_Service();
      if(_service!=null){
          Assembler _Assembler = _service.get_Assembler();
          if(_Assembler!=null){
              return _Assembler;
          }
      }
      return null;
  }
  
  public Service get_Service() {
      Agent o = getOwner();
      return o instanceof Service ? (Service)o : null;
  }
  
  public PMLSettings get_PMLSettings() {
      Agent o = getOwner();
      return o instanceof PMLSettings ? (PMLSettings)o : null;
  }
  
  /**
   * Aliases for the enum constants, so code inside the block, and the default value methods above,
   * can use bare names such as ALL or WRAP_UP_ALWAYS.
   */
  public static final ReleaseMode ALL = ReleaseMode.ALL;
  public static final ReleaseMode ALL_FROM_POOLS = ReleaseMode.ALL_FROM_POOLS;
  public static final ReleaseMode SPECIFIED_QUANTITY = ReleaseMode.SPECIFIED_QUANTITY;
  
  /**
   * Cached result of isUnitOutConnected; null until first computed and after resetPlainVariables.
   */
  private Boolean unitOutConnected;
  
  public static final ReleaseMode ALL_FROM_SEIZES = ReleaseMode.ALL_FROM_SEIZES;
  public static final ResourcePreemptionPolicy PP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
  public static final ResourcePreemptionPolicy PP_TERMINATE = ResourcePreemptionPolicy.PP_TERMINATE;
  public static final ReleaseMode SPECIFIED_RESOURCES = ReleaseMode.SPECIFIED_RESOURCES;
  public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
  public static final ResourceUsageState USAGE_IDLE = ResourceUsageState.USAGE_IDLE;
  public static final ResourceUsageState USAGE_NOT_COUNTED = ResourceUsageState.USAGE_NOT_COUNTED;
  public static final WrapUpPolicy WRAP_UP_ALWAYS = WrapUpPolicy.WRAP_UP_ALWAYS;
  public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
  public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED = WrapUpPolicy.WRAP_UP_PRIORITY_BASED;
  /**
   * Called from plainTransfer's onEnter. The user onEnter runs before any unit is released, and
   * the user onExit runs after every unit chosen by releaseUnitsOf has gone through releaseUnit.
   */
  private void transferAndReleaseUnits(PlainTransfer<T> src, T entity) {
          onEnter(entity);
          releaseUnitsOf(entity);
          onExit(entity);
  }
  
  /**
   * Each of these moveToHome destination callbacks reads the home value from the unit's
   * resource-unit extension, cast to AbstractResourceUnitExtension, so the moving agent must carry
   * that extension.
   */
  private INode homeNodeOf(MoveTo<Agent> src, Agent resourceUnit) {
          return ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeLocation();
  }
  
  private double homeXOf(MoveTo<Agent> src, Agent resourceUnit) {
          return ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeX();
  }
  
  private double homeYOf(MoveTo<Agent> src, Agent resourceUnit) {
          return ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeY();
  }
  
  private double homeZOf(MoveTo<Agent> src, Agent resourceUnit) {
          return ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeZ();
  }
  
  private double homeRotationOf(MoveTo<Agent> src, Agent resourceUnit) {
          return ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeRotation();
  }
  
  /**
   * Vertical rotation at home is always 0, whatever the unit.
   */
  private double homeVerticalRotationOf(MoveTo<Agent> src, Agent resourceUnit) {
          return 0.0;
  }
  
  /**
   * When the wrapUp port is not connected, this returns true with no checks and the unit takes the
   * moveToHome branch. In that case releaseUnit gives a wrap-up task only to moving units with
   * movingGoHome true and a home location. When the port is connected, only units meeting that
   * same test go home; others skip straight to unitOut.
   */
  private boolean goHomeCondition(SelectOutput<Agent> src, Agent resourceUnit) {
          return isUnitOutConnected() ? (Utils.resourceTypeOf(resourceUnit) == ResourcePool.RESOURCE_MOVING && movingGoHome(Utils.entityOf(resourceUnit), resourceUnit) && ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).getHomeLocation() != null) : true;
  }
  
  /**
   * The same cached flag routes every unit: true sends it out through the wrapUp port, false ends
   * its task in resourceEnd.
   */
  private boolean unitOutCondition(SelectOutput<Agent> src, Agent resourceUnit) {
          return isUnitOutConnected();
  }
  
  /**
   * Works in two phases. First the switch moves the chosen units from the entity's list into
   * releaseUnits. Then each is passed to releaseUnit, so by the time releaseUnit and onReleaseUnit
   * run, the entity's list no longer holds any of the chosen units. Entities with no units return
   * at once.
   */
  @MireMexInternalAPI
  public void releaseUnitsOf(T entity) {
          ExtEntityImpl extEntity = (ExtEntityImpl)entity.ext(Utils.EXT_ENTITY);
          ArrayList<Agent> releaseUnits = new ArrayList<>();
          // This is the entity's own list, not a copy, so every iterator remove below changes what
          // the entity holds.
          LinkedList<Agent> resourceUnits = extEntity.resourceUnits;
          if (! ( hasUnitsToRelease(entity) )) {
                  return ;
          }
          int maxQty = Integer.MAX_VALUE;
          switch (releaseMode) {
          // ALL releases only units whose extension reports them eligible for default release;
          // other units stay with the entity.
          case ALL:
                  Iterator<Agent> it = resourceUnits.iterator();
                  while (it.hasNext()) {
                 Agent resourceUnit = it.next();
                             ExtResourceUnit ext = (ExtResourceUnit)resourceUnit.ext(ExtResourceUnit.class);
                             if (ext.isEligibleForDefaultReleaseAll()) {
                                        releaseUnits.add(resourceUnit);
                                        it.remove();
                                }
                         }
                 break;
          // A unit is taken when the Seize block that seized it for this entity is among
          // seizeBlocks. An error is reported first if the array is null or empty.
          case ALL_FROM_SEIZES:
                              if (seizeBlocks == null || seizeBlocks.length == 0) {
                                error(Messages.get(Messages.PARAMETER_NOT_SPECIFIED, "seizeBlocks"));
                             }
                      Iterator<Agent> it2 = resourceUnits.iterator();
                   while (it2.hasNext()) {
                  Agent resourceUnit2 = it2.next();
                                if (UtilitiesArray.arrayContains (seizeBlocks, Utils.seizeOf(resourceUnit2, entity))) {
                                        releaseUnits.add(resourceUnit2);
                                        it2.remove();
                                }
                         }
                 break;
          // Pools come from resources(entity). A null or empty array releases nothing; otherwise
          // every held unit whose pool is in the array is released, whatever the count.
          case ALL_FROM_POOLS:
                       ResourcePool[] pools = resources(entity);
                      if (pools == null || pools.length == 0) {
                              return ;
                        }
                         Iterator<Agent> it3 = resourceUnits.iterator();
                 while (it3.hasNext()) {
                        Agent resourceUnit3 = it3.next();
                            if (UtilitiesArray.arrayContains (pools, ((AbstractResourceUnitExtension)resourceUnit3.ext(Utils.EXT_RESOURCE_UNIT)).resourcePool())) {
                                  releaseUnits.add(resourceUnit3);
                                      it3.remove();
                                }
                         }
                 break;
          // Each non-null pool entry asks for exactly one unit, and a pool listed twice asks for
          // two. Example: pools {A, null, A, B} give three slots. The first A unit fills slot 0.
          // The next A unit skips the filled slot 0 and fills slot 1, because null entries do not
          // advance the slot index. A B unit fills slot 2, and the scan stops.
          case SPECIFIED_RESOURCES:
                             ResourcePool[] pools2 = resources(entity);
                              if (pools2 != null && pools2.length > 0) {
                                    releaseUnits.ensureCapacity(pools2.length);
                                    // one slot per non-null pool, filled with the matching unit
                                    for (int i = 0; i < pools2.length; i ++) {
                                      if (pools2[i] != null) 
                                              releaseUnits.add(null); 
                                    }
                                    // Number of slots filled so far; the scan ends early once it
                                    // equals the slot count.
                                    int candottedCount = 0;
                                   Iterator<Agent> it4 = resourceUnits.iterator();
                      findCandottedUnit :
                        while (it4.hasNext()) {
                         Agent resourceUnit4 = it4.next();
                                AbstractResourceUnitExtension ext4 = (AbstractResourceUnitExtension)resourceUnit4.ext(Utils.EXT_RESOURCE_UNIT);
                                     // Slot index for pools2[j]; it advances only on non-null
                                     // entries, so it stays aligned with the slots added above.
                                     int candottedIndex = 0;
                                     for (int j = 0; j < pools2.length; j ++) {
                                    if (pools2[j] == null) continue;
                                            if (releaseUnits.get(candottedIndex) == null && ext4.resourcePool() == pools2[j]) {
                                                  releaseUnits.set(candottedIndex, resourceUnit4);
                                                      it4.remove();
                                                  candottedCount ++;
                                                // A unit fills at most one slot: after a match,
                                                // either the whole scan ends because every slot is
                                                // filled, or only the pool loop ends and the next
                                                // unit is examined.
                                                if (candottedCount == releaseUnits.size()) {
                                                          break findCandottedUnit ;
                                                } else 
                                              { break; }
                                        }
                                    candottedIndex ++;
                                  }
                        }
                    // Reported when some requested pool had no matching unit among those the
                    // entity holds.
                    if (candottedCount < releaseUnits.size()) {
                        errorInModel(Messages.get(Messages.NOT_ALL_SPECIFIED_RESOURCES_FOUND));
                      }
                }
                           break;
          // A negative quantity means no limit, so every held unit of the pool is released. Zero
          // releases nothing. Example: quantity 2 with held units A1, B1, A2, A3 from pools A and
          // B releases A1 and A2 and keeps A3.
          case SPECIFIED_QUANTITY:
                        int qty = quantity(entity);
                      if (qty < 0) {
                              qty = Integer.MAX_VALUE;
                        } else if (qty == 0) {
                                      break;
                             }
                   // SPECIFIED_QUANTITY needs a pool; a null pool reports an error naming
                   // resourcePool.
                   ResourcePool defaultPool = resourcePool(entity);
                      if (defaultPool == null) {
                              error(Messages.get(Messages.PARAMETER_NOT_SPECIFIED, "resourcePool"));
                       }
                      Iterator<Agent> it5 = resourceUnits.iterator();
                  while (it5.hasNext()) {
                           // The counter is tested before the next unit is taken and drops only
                           // for units of the pool. So at most qty units are released, and a
                           // quantity of 0 is never reached here because it broke out above.
                           if (qty == 0) {
                                  break;
                                }
                           Agent resourceUnit5 = it5.next();
                            
                          if (((AbstractResourceUnitExtension)resourceUnit5.ext(Utils.EXT_RESOURCE_UNIT)).resourcePool() == defaultPool) {
                                releaseUnits.add(resourceUnit5);
                                     it5.remove();
                                     qty--;
                              }
                         }
                    break;
          // Reached only for a mode value outside the listed cases; the message includes the mode.
          default:
                  error(Messages.get(Messages.UNKNOWN_RELEASE_MODE, releaseMode));
                 break;
          }
          // Release happens after selection so the iterators above never see the list change
          // underneath them through releaseUnit.
          for (Agent unit : releaseUnits) {
                  releaseUnit(entity, unit);
          }
  }
  
  // Java methods
  
  
  /**
   * Returns string representation of this block.
   */
  @Override
  public String toString() {
    // Three parts: full name with the block type, then the in port text, then the out port text
    // with no trailing newline.
    String result = getFullName() + ": Release\n";
    result += Messages.get(Messages.IN_PORT)+in+"\n";
    result += Messages.get(Messages.OUT_PORT)+out;
    return result;
  }
  
  /**
   * Order of steps: find the unit's subtask serving this entity, detach the unit, give it a
   * wrap-up task or let it exit without one, finish the subtask, tell the entity when its whole
   * service task is finished, and only then run the entity's and the user's release callbacks.
   */
  void releaseUnit(T entity, Agent resourceUnit){
          AbstractResourceUnitExtension ext = (AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT);             
          ResourceUnitTask ownerSubtask;
          // Matches by identity the service subtask whose service task belongs to this entity, so
          // a unit serving several entities finishes only the one for this entity.
          ownerSubtask = ext.findTask(t -> {
                        if (t instanceof ResourceUnitEntityServiceSubtask) {
                                ResourceUnitEntityServiceSubtask subtask = (ResourceUnitEntityServiceSubtask)t;
                               return subtask.serviceTask.entity == entity;
                        }
                  return false;
                         });        
          // Detaching happens before the wrap-up decision, so the unit is no longer attached when
          // its wrap-up task is created.
          ext.setAttached(null);
          // Same test as goHomeCondition: a wrap-up task is created when the wrapUp port is
          // connected, or when a moving unit should go home and has a home location.
          if (isUnitOutConnected() || (ext.getResourceType() == ResourcePool.RESOURCE_MOVING && movingGoHome(entity, resourceUnit) && ext.getHomeLocation() != null)) {
                  // createWrapUpTask runs before ownerSubtask.finish, so it reads the unit's
                  // current task while the service subtask has not yet been finished.
                  ResourceUnitWrapUpTask task = createWrapUpTask(entity, resourceUnit);
                  ext.addTask (task);
          }else {
                 ((ExtEntityImpl)resourceUnit.ext(Utils.EXT_ENTITY)).exitWithoutWrapUp();
         }
          // Finished only after the wrap-up task is added, so the unit's task list is not left
          // without that task in between.
          ownerSubtask.finish();            
          if (ownerSubtask instanceof ResourceUnitEntityServiceSubtask) {
                  ResourceEntityServiceTask task =((ResourceUnitEntityServiceSubtask)ownerSubtask).serviceTask;
                 // Only when this release completes the entity's whole service task does the
                 // entity extension get notified; a task still waiting on other units is left as
                 // is.
                 if (task.isFinished()) {
                        ((ExtEntityImpl)entity.ext(Utils.EXT_ENTITY)).onServiceTaskFinished(task);
                }
          }
          // The entity's own callback runs before the block's user callback for each unit.
          entity.onReleaseResource(resourceUnit);
          this.onReleaseUnit(entity,resourceUnit);
  }
  
  /**
   * Before asking whether unitOut's true output is connected, this marks that output as allowed to
   * be disconnected. The answer is cached until resetPlainVariables clears it, so later port
   * changes are not seen until then.
   */
  private boolean isUnitOutConnected () {
          if (unitOutConnected == null) {
                  unitOut.outputT.set_allowDisconnectedOutPort(true);
            unitOutConnected = unitOut.outputT.isConnected();
          }
          return unitOutConnected;
  }
  
  /**
   * Forwards to the user callback with the arguments in unit, entity order, casting the task's
   * entity to T without a check.
   */
  void onWrapUpTaskTerminated(ResourceUnitWrapUpTask task) {
          onWrapUpTerminated(task.unit(), (T) task.getEntity());
  }
  
  /**
   * Hands the unit of the wrap-up task to unitWrapUpEnter, which starts its path through goHome
   * and unitOut.
   */
  void takeUnitIntoWrapUp(ResourceUnitWrapUpTask task) {
          Agent resourceUnit = task.unit();
          unitWrapUpEnter.take(resourceUnit);
  }
  
  /**
   * In-port lookups are answered by plainTransfer, the block that really receives the entities.
   */
  @Override
  @MireMexInternalAPI
  public InPort getInPort(Port<?,?> ref) {
  return plainTransfer.getInPort(ref);
  }
  
  /**
   * Builds the wrap-up task from the chosen policy. WRAP_UP_ALWAYS gives priority positive
   * infinity, may preempt and no preemption. WRAP_UP_IF_NO_TASKS gives negative infinity, no
   * preempting and PP_TERMINATE. WRAP_UP_PRIORITY_BASED asks the three user functions. The current
   * task is passed on only when it is a service subtask, otherwise null.
   */
  @MireMexInternalAPI
  public ResourceUnitWrapUpTask createWrapUpTask(T entity, Agent resourceUnit) {
          ResourceUnitTask currentTask = ((AbstractResourceUnitExtension)resourceUnit.ext(Utils.EXT_RESOURCE_UNIT)).currentTask();
          double priority;
          boolean mayPreemptOtherTasks;
          ResourcePreemptionPolicy preemptionPolicy;           
          switch (wrapUpTaskPolicyType(entity, resourceUnit)) {
          case WRAP_UP_ALWAYS:
                  priority = Double.POSITIVE_INFINITY;
                  mayPreemptOtherTasks =  true;
                 preemptionPolicy = PP_NO_PREEMPTION;
                 break;
          case WRAP_UP_IF_NO_TASKS:
                  priority = Double.NEGATIVE_INFINITY;
            mayPreemptOtherTasks = false;
                  preemptionPolicy = PP_TERMINATE;
              break;
          case WRAP_UP_PRIORITY_BASED:
                  priority = wrapUpTaskPriority(entity, resourceUnit);
                     mayPreemptOtherTasks = wrapUpTaskMayPreemptOtherTasks(entity, resourceUnit);
                     preemptionPolicy = wrapUpTaskPreemptionPolicy(entity, resourceUnit);
                     break;
            default:
                   // The policy function is called a second time here just to put its value into
                   // the message.
                   throw error("Internal error: "+ wrapUpTaskPolicyType(entity, resourceUnit));
         }
          ResourceUnitWrapUpTask task = new ResourceUnitWrapUpTask(this, resourceUnit, priority,
                                                                          mayPreemptOtherTasks, preemptionPolicy, currentTask instanceof ResourceUnitEntityServiceSubtask ? (ResourceUnitEntityServiceSubtask)currentTask : null, wrapUpUsageState(entity, resourceUnit));
          return task;
   }
  
  /**
   * False when the entity's unit list is null or empty; releaseUnitsOf relies on this before
   * touching the list.
   */
  public boolean hasUnitsToRelease(T entity) {
          ExtEntityImpl extEntity = (ExtEntityImpl)entity.ext(Utils.EXT_ENTITY);
          if (! ( extEntity.resourceUnits != null && ! extEntity.resourceUnits.isEmpty() )) {
                  return false;
          }
          return true;
  }
  
  /**
   * Thin wrapper over the block's model time.
   */
  private double currentTime() { 
    return time(); 
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Presentation
  
  /** For internal use only */
  @Override @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> map) {
    // Adds the single own view area when a map is given, and counts it on top of the parent's
    // areas either way.
    if (map != null) map.put("_origin_VA", _origin_VA);
    return 1 + super.getViewAreas(map);
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    // Tells the engine this block has no public presentation of its own.
    return false;
  }
  
  /** For internal use only */
  @Override @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconClickSensor_pointsDX_xjal() { return new double[]{0, 0, 38, 38, 30}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconClickSensor_pointsDY_xjal() { return new double[]{0, 28, 28, 8, 0}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconClickSensor_pointsDZ_xjal() { return new double[]{0, 0, 0, 0, 0}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDX_xjal() { return new double[]{0, 10, 10}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDY_xjal() { return new double[]{0, 10, 0}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDZ_xjal() { return new double[]{0, 0, 0}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconPolyline_pointsDX_xjal() { return new double[]{0, -6.999999999999999, -14}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconPolyline_pointsDY_xjal() { return new double[]{0, 9, 1.7145055188062944e-15}; }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final double[] _iconPolyline_pointsDZ_xjal() { return new double[]{0, 0, 0}; }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut_Font = new Font("SansSerif", Font.PLAIN, 10);
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoIn_Font = _iconInfoOut_Font;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final Font _iconInfoUnitOut_Font = _iconInfoOut_Font;
  
  /** For internal use only */
  protected static final Color _iconBackground_Fill_Color = new Color(-8740391, true);
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconClickSensor = 1;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoOut = 2;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoIn = 3;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoUnitOut = 4;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfo = 5;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconBackground = 6;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButton = 7;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconInfoButtonLine = 8;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconPolyline = 9;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _iconMnemonic = 10;
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 11;
  
  /** For internal use only */
  protected ShapePolyLine iconClickSensor;
  /** For internal use only */
  protected ShapeText iconInfoOut;
  /** For internal use only */
  protected ShapeText iconInfoIn;
  /** For internal use only */
  protected ShapeText iconInfoUnitOut;
  /** For internal use only */
  protected ShapeGroup iconInfo;
  /** For internal use only */
  protected ShapeRectangle iconBackground;
  /** For internal use only */
  protected ShapePolyLine iconInfoButton;
  /** For internal use only */
  protected ShapeLine iconInfoButtonLine;
  /** For internal use only */
  protected ShapePolyLine iconPolyline;
  /** For internal use only */
  protected ShapeGroup iconMnemonic;
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void initLevelElements() {
    // The level gets no extra elements; the array is empty.
    level.addAll(new LevelElement[]{});
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateOutCountText(ShapeText shape) {
    // Each counter refresh puts its text at a fixed spot and shows the current count: out count at
    // x 41, in count at x -1, wrapUp count at (28,14).
    shape.setX(41.0);
    shape.setY(0.0);
    shape.setText(out.count());
  }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateInCountText(ShapeText shape) {
    shape.setX(-1.0);
    shape.setY(0.0);
    shape.setText(in.count());
  }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateWrapUpCountText(ShapeText shape) {
    shape.setX(28.0);
    shape.setY(14.0);
    shape.setText(wrapUp.count());
  }
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup shape) {
    // The counters group follows the block's counters-visible flag on every refresh.
    shape.setVisible(isCountersVisible());
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateBackgroundFill(ShapeRectangle shape) {
    // Background color depends on whether the in port count is above zero.
    shape.setFillColor(IconColors.backgroundColor(in.count() > 0L));
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateInfoButtonFill(ShapePolyLine shape) {
    shape.setFillColor(IconColors.INFO_BUTTON_COLOR);
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void updateInfoButtonLineColor(ShapeLine shape) {
    shape.setColor(ColorConstants.white);
  }
  
  /** For internal use only */
  @Override @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int index, double x, double y) {
  
    // The click sensor consumes the click by returning true. The info button toggles counter
    // visibility and returns false. A click on the counters group hides them and returns false.
    // Other ids go to the parent.
    switch (shapeId) {
    case _iconClickSensor :
      return true;
    case _iconInfoButton :
      if (!isCountersVisible()) {
        setCountersVisible(true);
      }
      else {
        setCountersVisible(false);
      }
      return false;
    case _iconInfo :
      setCountersVisible(false);
      return false;
    }
    return super.onShapeClick(shapeId, index, x, y);
  }
  
  public Level[] getLevels() {
    return levels;
  }
  
  @MireMexInternalCodegenAPI
  private void createIconShapes() {
    
    // The click sensor at (61,36) forwards clicks to onShapeClick with its id. Each counter text
    // and the background refresh their dynamic values before calling the parent update, so the
    // drawn values are current.
    iconClickSensor = new ShapePolyLine(SHAPE_DRAW_2D, 
      true,
      61.0,
	  36.0,
	  0.0,
      null,
      null,
      5,
      
      _iconClickSensor_pointsDX_xjal(), _iconClickSensor_pointsDY_xjal(), _iconClickSensor_pointsDZ_xjal(),
      true,
      10.0, 
      1.0, 
      LINE_STYLE_SOLID) {
        /** For internal use only */
        @MireMexInternalCodegenAPI
        public boolean onClick(double mx, double my) {
          return Release.this.onShapeClick(_iconClickSensor, 0, mx, my);
        }
      };
    
    iconInfoOut = new ShapeText(SHAPE_DRAW_2D, 
      true,
      22.0,
	  1.0,
	  0.0,
	  0.0,
      ColorConstants.blue,
      "0",
      _iconInfoOut_Font,
      ALIGNMENT_LEFT) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateOutCountText(this);
          super.updateDynamicProperties();
        }
      };
    
    iconInfoIn = new ShapeText(SHAPE_DRAW_2D, 
      true,
      8.0,
	  1.0,
	  0.0,
	  0.0,
      ColorConstants.blue,
      "0",
      _iconInfoIn_Font,
      ALIGNMENT_RIGHT) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateInCountText(this);
          super.updateDynamicProperties();
        }
      };
    
    iconInfoUnitOut = new ShapeText(SHAPE_DRAW_2D, 
      true,
      26.0,
	  2.0,
	  0.0,
	  0.0,
      ColorConstants.blue,
      "0",
      _iconInfoUnitOut_Font,
      ALIGNMENT_RIGHT) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateWrapUpCountText(this);
          super.updateDynamicProperties();
        }
      };
    
    // Background rectangle of 40 by 30 at (60,35), repainted through updateBackgroundFill on each
    // refresh.
    iconBackground = new ShapeRectangle(SHAPE_DRAW_2D, 
      true,
      60.0,
	  35.0,
	  0.0,
	  0.0,
      null,
      _iconBackground_Fill_Color,
      40.0, 
      30.0, 
      10.0, 
      1.0, 
      LINE_STYLE_SOLID) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateBackgroundFill(this);
          super.updateDynamicProperties();
        }
      };
    
    // Info button at (90,35) that keeps its fill color and forwards clicks with its own id.
    iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, 
      true,
      90.0,
	  35.0,
	  0.0,
      null,
      null,
      3,
      
      _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(),
      true,
      10.0, 
      1.0, 
      LINE_STYLE_SOLID) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateInfoButtonFill(this);
          super.updateDynamicProperties();
        }
        /** For internal use only */
        @MireMexInternalCodegenAPI
        public boolean onClick(double mx, double my) {
          return Release.this.onShapeClick(_iconInfoButton, 0, mx, my);
        }
      };
    
    // Line anchored at the info button's position (90,35) with white color set on each refresh.
    iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, 
      true,
      90.0,
	  35.0,
	  0.0,
      null,
      10.0,
      10.0,
      0.0,
      1.0, 
      10.0, 
      LINE_STYLE_SOLID) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateInfoButtonLineColor(this);
          super.updateDynamicProperties();
        }
      };
    
    // White, open polyline at (6,-6) inside iconMnemonic; it has no dynamic update or click
    // handling.
    iconPolyline = new ShapePolyLine(SHAPE_DRAW_2D, 
      true,
      6.0,
	  -6.0,
	  0.0,
      null,
      ColorConstants.white,
      3,
      
      _iconPolyline_pointsDX_xjal(), _iconPolyline_pointsDY_xjal(), _iconPolyline_pointsDZ_xjal(),
      false,
      10.0, 
      2.0, 
      LINE_STYLE_SOLID);
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void createIconGroups() {
    // Groups the three counter texts at (60,50); it refreshes its visibility each update, and a
    // click on it hides the counters.
    iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, 
      true,
      60.0,
	  50.0,
	  0.0,
	  0.0,
      new Object[]{iconInfoOut, iconInfoIn, iconInfoUnitOut}) {
        /** For internal use only */
        @Override
        public void updateDynamicProperties() {
          updateCountersVisibility(this);
          super.updateDynamicProperties();
        }
        /** For internal use only */
        @MireMexInternalCodegenAPI
        public boolean onClick(double mx, double my) {
          return Release.this.onShapeClick(_iconInfo, 0, mx, my);
        }
      };
    
    // Groups the mnemonic polyline at (81,54) with no dynamic behaviour.
    iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, 
      true,
      81.0,
	  54.0,
	  0.0,
	  0.0,
      new Object[]{iconPolyline});
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void postCreate() {
  
  }
  
  
  private void createLevels() {
    // The level must exist before createIconShapes, and the levels array holds just this one
    // level.
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = new Level[]{level};
    
    createIconShapes();
  }
  
  protected Level level;
  private Level[] levels;
  
  protected ShapeTopLevelPresentationGroup presentation;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }
  protected ShapeModelElementsGroup icon;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }
  
  // --------------------------------------------------------------------------------------------
  // Descendants
  
  /** For internal use only */
  protected PlainTransfer<T> instantiate_plainTransfer_xjal() {
    // The anonymous subclass turns database logging off for every logging type and hooks onEnter,
    // so each entity arriving at plainTransfer triggers the user onEnter, the release and the user
    // onExit.
    return new PlainTransfer<T>(getEngine(), this, null) {
        /** For internal use only */
        @Override @MireMexInternalCodegenAPI
        public boolean isLoggingToDB(LoggingType loggingType) { return false; }
      
          @Override
              public void onEnter(T entity){
                      transferAndReleaseUnits(this, entity);
              }
      };
  }
  
  /** For internal use only */
  private void configurePlainTransfer(PlainTransfer<T> _embedded, TableInput table) {
    
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setPlainTransferSpeed(PlainTransfer<T> _embedded, TableInput table) {
    // Every embedded block gets the same speed of 10 in MPS units.
    _embedded.setSpeed(10.0, MPS);
  }
  
  
  /**
   * The in and out ports switch off port-state animation; wrapUp below keeps the default
   * behaviour.
   */
  public FlowchartMappedPort in=new FlowchartMappedPort<Object,Object>(this){
        @MireMexInternalLibraryAPI
          public boolean isPortStateAnimated(){
          return false;
        }
      };
  
  public FlowchartMappedPort out=new FlowchartMappedPort<Object,Object>(this){
        @MireMexInternalLibraryAPI
          public boolean isPortStateAnimated(){
          return false;
        }
      };
  
  /**
   * Mapped onto unitOut's true output in doCreate, so units leave the block here only when that
   * branch is chosen.
   */
  public FlowchartMappedPort wrapUp=new FlowchartMappedPort(this);
  
  
  @Override
  public List<Object> getEmbeddedObjects(){
      // Starts from the parent's list, or a new one if the parent gives null, and appends the six
      // embedded blocks in creation order.
      List<Object> _result=super.getEmbeddedObjects();
      if(_result==null){
        _result  = new LinkedList<Object>();
      }
      _result.add(plainTransfer);
      _result.add(unitWrapUpEnter);
      _result.add(moveToHome);
      _result.add(goHome);
      _result.add(resourceEnd);
      _result.add(unitOut);
      return _result;
  }
  
  /** For internal use only */
  protected Enter<Agent> instantiate_unitWrapUpEnter_xjal() {
    // Entry point for units in wrap-up; both representative lookups return the block itself.
    return new Enter<Agent>(getEngine(), this, null) {
        /** For internal use only */
        @MireMexInternalAPI
        public FlowchartBlock getFlowchartBlockRepresentative() {
          return this;
        }
        /** For internal use only */
        @MireMexInternalAPI
        @Override
        public FlowchartBlock getFlowchartBlockRepresentative(Agent r) {
          return this;
        }
      };
  }
  
  /** For internal use only */
  private void configureUnitWrapUpEnter(Enter<Agent> _embedded, TableInput table) {
    // Each Enter parameter is reset to that block's own default value.
    _embedded.locationType = _embedded._locationType_DefaultValue_xjal();
    
    _embedded.locationXYZInNetwork = _embedded._locationXYZInNetwork_DefaultValue_xjal();
    
    _embedded.addToCustomPopulation = _embedded._addToCustomPopulation_DefaultValue_xjal();
    
    _embedded.pushProtocol = _embedded._pushProtocol_DefaultValue_xjal();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setUnitWrapUpEnterSpeed(Enter<Agent> _embedded, TableInput table) {
    _embedded.setSpeed(10.0, MPS);
  }
  
  /** For internal use only */
  protected MoveTo<Agent> instantiate_moveToHome_xjal() {
    // Destination and orientation callbacks read the unit's home from its resource extension, so
    // each unit moves to its own home.
    return new MoveTo<Agent>(getEngine(), this, null) {
        /** For internal use only */
        @MireMexInternalAPI
        public FlowchartBlock getFlowchartBlockRepresentative() {
          return this;
        }
        /** For internal use only */
        @MireMexInternalAPI
        @Override
        public FlowchartBlock getFlowchartBlockRepresentative(Agent r) {
          return this;
        }
            @Override
                public INode destinationNode(Agent resourceUnit){
                        return homeNodeOf(this, resourceUnit);
                }
                @Override
                public double destinationX(Agent resourceUnit){
                        return homeXOf(this, resourceUnit);
                }
                @Override
                public double destinationY(Agent resourceUnit){
                        return homeYOf(this, resourceUnit);
                }
                @Override
                public double destinationZ(Agent resourceUnit){
                        return homeZOf(this, resourceUnit);
                }
                @Override
                public double destinationRotation(Agent resourceUnit){
                        return homeRotationOf(this, resourceUnit);
                }
                @Override
                public double destinationVerticalRotation(Agent resourceUnit){
                        return homeVerticalRotationOf(this, resourceUnit);
                }
      };
  }
  
  /** For internal use only */
  private void configureMoveToHome(MoveTo<Agent> _embedded, TableInput table) {
    _embedded.mode = _embedded._mode_DefaultValue_xjal();
    
    // Destination is set by node or XYZ, with the target rotation applied on arrival; the other
    // settings keep MoveTo's defaults.
    _embedded.destinationType = MoveTo.DEST_NODE_XYZ;
    
    _embedded.destinationInNetwork = _embedded._destinationInNetwork_DefaultValue_xjal();
    
    _embedded.useOffsets = _embedded._useOffsets_DefaultValue_xjal();
    
    _embedded.straightMovement = _embedded._straightMovement_DefaultValue_xjal();
    
    _embedded.destinationUseRotation = true;
    
    _embedded.restoreSpeedOnArrival = _embedded._restoreSpeedOnArrival_DefaultValue_xjal();
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setMoveToHomeSpeed(MoveTo<Agent> _embedded, TableInput table) {
    _embedded.setSpeed(10.0, MPS);
  }
  
  /** For internal use only */
  protected SelectOutput<Agent> instantiate_goHome_xjal() {
    // Condition delegates to goHomeCondition, evaluated per unit.
    return new SelectOutput<Agent>(getEngine(), this, null) {
        /** For internal use only */
        @MireMexInternalAPI
        public FlowchartBlock getFlowchartBlockRepresentative() {
          return this;
        }
        /** For internal use only */
        @MireMexInternalAPI
        @Override
        public FlowchartBlock getFlowchartBlockRepresentative(Agent r) {
          return this;
        }
            @Override
                public boolean condition(Agent resourceUnit){
                        return goHomeCondition(this, resourceUnit);
                }
      };
  }
  
  /** For internal use only */
  private void configureGoHome(SelectOutput<Agent> _embedded, TableInput table) {
    
    // The condition is a plain boolean rather than a probability, and the choice is marked
    // volatile.
    _embedded.conditionIsProbabilistic = false;
    
    _embedded.choiceIsVolatile = true;
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setGoHomeSpeed(SelectOutput<Agent> _embedded, TableInput table) {
    _embedded.setSpeed(10.0, MPS);
  }
  
  /** For internal use only */
  protected ResourceTaskEnd<Agent> instantiate_resourceEnd_xjal() {
    // Ends the resource task of units whose wrapUp branch was not chosen.
    return new ResourceTaskEnd<Agent>(getEngine(), this, null) {
        /** For internal use only */
        @MireMexInternalAPI
        public FlowchartBlock getFlowchartBlockRepresentative() {
          return this;
        }
        /** For internal use only */
        @MireMexInternalAPI
        @Override
        public FlowchartBlock getFlowchartBlockRepresentative(Agent r) {
          return this;
        }
      };
  }
  
  /** For internal use only */
  private void configureResourceEnd(ResourceTaskEnd<Agent> _embedded, TableInput table) {
    
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setResourceEndSpeed(ResourceTaskEnd<Agent> _embedded, TableInput table) {
    _embedded.setSpeed(10.0, MPS);
  }
  
  /** For internal use only */
  protected SelectOutput<Agent> instantiate_unitOut_xjal() {
    // Condition delegates to unitOutCondition, so all units take the same branch until the cached
    // flag is cleared.
    return new SelectOutput<Agent>(getEngine(), this, null) {
        /** For internal use only */
        @MireMexInternalAPI
        public FlowchartBlock getFlowchartBlockRepresentative() {
          return this;
        }
        /** For internal use only */
        @MireMexInternalAPI
        @Override
        public FlowchartBlock getFlowchartBlockRepresentative(Agent r) {
          return this;
        }
            @Override
                public boolean condition(Agent resourceUnit){
                        return unitOutCondition(this, resourceUnit);
                }
      };
  }
  
  /** For internal use only */
  private void configureUnitOut(SelectOutput<Agent> _embedded, TableInput table) {
    
    // Same settings as goHome: a plain boolean condition with a volatile choice.
    _embedded.conditionIsProbabilistic = false;
    
    _embedded.choiceIsVolatile = true;
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private void setUnitOutSpeed(SelectOutput<Agent> _embedded, TableInput table) {
    _embedded.setSpeed(10.0, MPS);
  }
  
  
  // --------------------------------------------------------------------------------------------
  // Destroy
  
  /** For internal use only */
  @Override @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Ports are destroyed first, then the embedded blocks in creation order, then the parent.
    in.onDestroy();
    out.onDestroy();
    wrapUp.onDestroy();
    plainTransfer.onDestroy();
    unitWrapUpEnter.onDestroy();
    moveToHome.onDestroy();
    goHome.onDestroy();
    resourceEnd.onDestroy();
    unitOut.onDestroy();
    super.onDestroy();
  }
  
  // --------------------------------------------------------------------------------------------
  // Finish
  
  /** For internal use only */
  @Override @MireMexInternalCodegenAPI
  public void doFinish() {
    // The parent finishes first, then each embedded block in creation order.
    super.doFinish();
    plainTransfer.doFinish();
    unitWrapUpEnter.doFinish();
    moveToHome.doFinish();
    goHome.doFinish();
    resourceEnd.doFinish();
    unitOut.doFinish();
  }
  
	/**
	 * Returns the single static settings object shared by every Release instance.
	 */
	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal(){
		return _childrenCommonAnimationSettings_xjal;
  }
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
    false,
    ColorConstants.black,
    1.0,
    LINE_STYLE_SOLID,
    ARROW_NONE,
    0.0
  );
  
  @MireMexInternalCodegenAPI
  public boolean getChildrenLinkToAgentDrawAboveAgents_xjal(){
    // Links to agents are drawn below agents, never above.
    return false;
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean above, LinkToAgentAnimator linkToAgentAnimator_xjal){
    // Adds nothing to the parent's link drawing.
    super.drawLinksToAgents(above, linkToAgentAnimator_xjal);
  }
  
  @Override
  public AgentList<? extends Release> getPopulation() {
    // These overrides only narrow the return types to Release.
    return super.getPopulation();
  }
  
  @Override
  public List<? extends Release > agentsInRange(double r) {
    return super.agentsInRange(r);
  }
  
  // --------------------------------------------------------------------------------------------
  // Statecharts
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;
  
  
  // --------------------------------------------------------------------------------------------
  // Meta info
  
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  /** For internal use only */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Release.class);
  /** For internal use only */
  @Override
  public String[] getParameterNames() {
    // Built once per class and cached in the static field: the parent's names followed by
    // releaseMode and seizeBlocks.
    if (parameterNames == null) {
      List<String> list = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      list.add("releaseMode");
      list.add("seizeBlocks");
     
      parameterNames = list.toArray(new String[list.size()]);
    }
    return parameterNames;
  }
  /** For internal use only */
  @Override
  public boolean setParameter(String parameterName, Object newValue, boolean callOnChange) {
    // With callOnChange the setter runs, with its identity check, listener and onChange. Without
    // it the field is assigned directly, with no checks. A value of the wrong type fails at the
    // cast. Unknown names go to the parent.
    switch(parameterName) {
    case "releaseMode":
        if (callOnChange) {
          set_releaseMode((ReleaseMode)newValue);
        } else {
          releaseMode = (ReleaseMode)newValue;
        }
        
        return true;
    case "seizeBlocks":
        if (callOnChange) {
          set_seizeBlocks((Seize[])newValue);
        } else {
          seizeBlocks = (Seize[])newValue;
        }
        
        return true;
    }
    return super.setParameter(parameterName, newValue, callOnChange);
  }
  
  @Override
  public <T> T getParameter(String parameterName) {
    // Unchecked cast: the caller's expected type is not checked until the result is used.
    switch(parameterName) {
    case "releaseMode":
        return (T)releaseMode;
    case "seizeBlocks":
        return (T)seizeBlocks;
    }
    return (T)super.getParameter(parameterName);
    
  }
  
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }
  
  /**
   * For internal use only
   */
  @Override
  public String getNameOf(Agent agent) {
    // Matches embedded blocks by identity and returns the field name; anything else goes to the
    // parent.
    if (agent == plainTransfer) return "plainTransfer";
    if (agent == unitWrapUpEnter) return "unitWrapUpEnter";
    if (agent == moveToHome) return "moveToHome";
    if (agent == goHome) return "goHome";
    if (agent == resourceEnd) return "resourceEnd";
    if (agent == unitOut) return "unitOut";
    
    return super.getNameOf(agent);
  }

  /**
   * For internal use only
   */
  @Override
  public String getNameOf(AgentList<?> population) {
    return super.getNameOf(population);
  }

  /**
   * For internal use only
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    // Port names are matched by identity; unknown ports are named by the parent.
    if (port == in) return "in";
    if (port == out) return "out";
    if (port == wrapUp) return "wrapUp";
    
    return super.getNameOf(port);
  }
  
  /**
   * For internal use only
   */
  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
    
    // Embedded agents use the parent's animation settings unchanged.
    return super.getAnimationSettingsOf(agent);
  }

  /**
   * For internal use only
   */
  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population) {
    // Populations likewise use the parent's settings.
    return super.getAnimationSettingsOf(population);
  }

}
