/*
 * Models a flowchart block that takes an agent out of rack storage by passing it through one
 * embedded RackCommandExecutor, whose in and out ports are mapped onto this block's own ports.
 * When the executor asks for a program, the block reads the agent's cell reservation. It then
 * bundles the cell coordinates with speeds and timings from the overridable hooks into a
 * StorageProgramInfo, and the StorageController of that storage builds the remove program from it.
 * The executor's enter, exit and remove callbacks toggle the agent's inside-remove flag, run the
 * user hooks and finally remove the agent from its cell. The executor, level and shapes are built
 * in the constructor. moduleHelper, the presentation and the port mapping are set only in doCreate
 * (moduleHelper also in setupPlainVariables_xjal), so callbacks that reach the storage controller
 * depend on one of those having run.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RackRemoveInternal extends FlowchartBlock {
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RackRemoveInternal.class);

  /**
   * One Scale object shared by every instance of the block; getScale returns it.
   */
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale = new Scale(10.0);
  @MireMexInternalCodegenAPI protected static final int _STATECHART_COUNT_xjal = 0;



  /**
   * Hook called with the agent after the executor has already marked it as inside this block;
   * empty unless overridden.
   */
  public void onEnter(Agent agent) {}

  /**
   * Hook called after the inside-remove flag has been cleared for the leaving agent; empty unless
   * overridden.
   */
  public void onExit(Agent agent) {}



  /**
   * Default hooks read by createProgramInfo once per remove program: false for free space and zero
   * for delay, lift speed and detach time, unless overridden.
   */
  public Boolean isFreeSpace(Agent agent) {
    return false;
  }

  public double delayTime(Agent agent) {
    return 0.0;
  }

  /**
   * Receives the removed agent first and the rack resource it has seized second; the result
   * becomes the program's lift speed.
   */
  public double liftSpeed(Agent agent_rack_to_agent, Agent agent_rack) {
    return 0.0;
  }

  /**
   * The int result is widened to double when createProgramInfo stores it as the detach delay.
   */
  public int detachTime(Agent agent_rack_to_agent) {
    return 0;
  }

  /**
   * Embedded executor that carries agents through the removal; created by instantiateStructure and
   * destroyed or finished together with this block.
   */
  public RackCommandExecutor executor;
  @MireMexInternalCodegenAPI protected static final Font _text4_Font = new Font("SansSerif",0,9);

  /**
   * Shape ids passed to onShapeClick; _SHAPE_NEXT_ID_xjal is one past the last id in use.
   */
  @MireMexInternalCodegenAPI protected static final int _rectangle = 1;

  @MireMexInternalCodegenAPI protected static final int _text4 = 2;

  @MireMexInternalCodegenAPI protected static final int _SHAPE_NEXT_ID_xjal = 3;
  protected ShapeRectangle rectangle;

  protected ShapeText text4;

  protected Level level_default;

  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup icon;



  /**
   * Outer ports of the block; doCreate maps them onto the executor's ports so agents pass straight
   * through to it.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  public FlowchartMappedPort out = new FlowchartMappedPort(this);



  /** Set by a material-handling Retrieve that takes agents from deep positions; it checks the access itself. */
  public boolean ignoreAccessibility;

  public void set_ignoreAccessibility(boolean ignoreAccessibility) {
    this.ignoreAccessibility = ignoreAccessibility;
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    // Applied after the base defaults, so the base call cannot leave the flag set.
    ignoreAccessibility = false;

  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  public Scale getScale() {
    return scale;
  }
  /**
   * Only the embedded executor instance, compared by identity, is reported as executor; any other
   * agent is named by the base class.
   */
  @Override
  public String getNameOf(Agent a) {
    if (a == executor) {
      return "executor";
    }
    return super.getNameOf(a);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent a) {
  return super.getAnimationSettingsOf(a);
  }

  @Override
  public String getNameOf(AgentList<?> list) {
      return super.getNameOf(list);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
  return super.getAnimationSettingsOf(list);
  }


  
  /**
   * Builds the executor as an anonymous subclass whose program and event callbacks forward to this
   * block's private handlers, so all remove logic stays in this class.
   */
  protected RackCommandExecutor instantiate_executor_xjal() {
    return new RackCommandExecutor(getEngine(),this,null) {
      @Override
      public RackProgram program(Agent _detachable_xjal) {
        return getExecutorProgram(this, _detachable_xjal);
      }
      @Override
      public void onEnter(Agent _detachable_xjal) {
        handleExecutorEnter(this, _detachable_xjal);
      }
      @Override
      public void onExit(Agent _detachable_xjal) {
        handleExecutorExit(this, _detachable_xjal);
      }
      @Override
      public void onRemove(Agent _detachable_xjal) {
        handleExecutorRemove(this, _detachable_xjal);
      }
      
    };
  }
  
  /**
   * Both table setups are called from doCreate with a null table and do nothing here.
   */
  private void setupExecutorTable(RackCommandExecutor agent, TableInput table) {
    
  }
  
  @MireMexInternalCodegenAPI
  private void setupExecutorTableDefaults(RackCommandExecutor agent, TableInput table) {
    
  }
  
  
  private RackProgram getExecutorProgram(RackCommandExecutor agent, Agent _detachable_xjal) {
    return getRemoveProgram(_detachable_xjal);
  }
  
  
  /**
   * The flag is set before the user onEnter hook runs, so the hook already sees the agent as
   * inside the remove block.
   */
  private void handleExecutorEnter(RackCommandExecutor agent, Agent _detachable_xjal) {
    RackItemExtension.ext(_detachable_xjal).setInsideRemoveInternal(true);
    onEnter(_detachable_xjal);
  }
  
  /**
   * The flag is cleared before the user onExit hook runs, so the hook sees the agent as already
   * out of the remove block.
   */
  private void handleExecutorExit(RackCommandExecutor agent, Agent _detachable_xjal) {
    Agent ag_rack_to_agent = _detachable_xjal;
  
    RackItemExtension rackToAgentExt = RackItemExtension.ext(ag_rack_to_agent);
  
    Agent executor = rackToAgentExt.getSeizedResource();
    rackToAgentExt.setInsideRemoveInternal(false);
  
    onExit(ag_rack_to_agent);
  }
  
  /**
   * Removes the agent from the cell recorded in its extension, using the controller of the storage
   * recorded there; moduleHelper must already be set.
   */
  private void handleExecutorRemove(RackCommandExecutor agent, Agent _detachable_xjal) {
    Agent agentToRemove = _detachable_xjal;
    RackItemExtension ext = RackItemExtension.ext(agentToRemove);
    
    
    StorageController storageController = moduleHelper.getStorageController(ext.getStorage());
    
    storageController.removeAgent(ext.getCurrentCell(), agentToRemove);
  }
  
  /**
   * Requires the agent's reservation to be of type CELL: getReservedCell returns null for BAY and
   * SLOT reservations, and the following steps read the storage and unit from that cell.
   */
  private RackProgram getRemoveProgram(Agent agentToRemove) {
    RackReservation reservation = RackItemExtension.ext(agentToRemove).getReservation();
    CellPointer currentCell = reservation.getReservedCell();
  
    IProgramInfo programInfo = createProgramInfo(agentToRemove, currentCell);
  
    StorageController storageController = moduleHelper.getStorageController(currentCell.getStorage());
  
    return storageController.getProgramRemove(programInfo);
  }
  
  /**
   * Collects the inputs of one remove program: the agent, the rack resource it has seized, and the
   * storage, rack unit, level, bay and depth of the cell. It adds the extension's in-slot speed,
   * the hook values, the access side and a default Point as dock.
   */
  private IProgramInfo createProgramInfo(Agent agent, CellPointer currentCell) {
    RackItemExtension rackToAgentExt = RackItemExtension.ext(agent);
    Agent rackAgent = rackToAgentExt.getSeizedResource();
    Storage storage = currentCell.getStorage();
    RackUnit rackUnit = moduleHelper.getStorageController(storage).getRackUnit(currentCell.getUnit());
      
    
    
    double inslotSpeed = rackToAgentExt.getInslotSpeed();
    double liftSpeed = liftSpeed(agent, rackAgent);
    double detachDelay = detachTime(agent);

    boolean isRightAccess = storage.isUnitAccessibleFromRightAdd(currentCell.getUnit());
    
    boolean isFreePlace = isFreeSpace(agent);
    double delay = delayTime(agent);
    
    Point dock = new Point();
    
    
    // Argument order follows StorageProgramInfo's constructor: detachDelay precedes the rack unit,
    // and the level, bay and depth come right after it.
    return new StorageProgramInfo(agent, rackAgent, storage, detachDelay, rackUnit, currentCell.getLevel(), 
            currentCell.getBay(), currentCell.getDepth(), inslotSpeed, liftSpeed, isRightAccess, isFreePlace, delay, dock); 
  }
  
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
    
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level_default.addAll(new LevelElement[0]);
  }


  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int _shape_next_id_xjal, int when, double x, double y) {
    switch (_shape_next_id_xjal) {
    
    case _rectangle:
      return true;
    
    default:
      return super.onShapeClick(_shape_next_id_xjal, when, x, y);
    }
  }

  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createShapes() {
    // The rectangle's onClick routes through onShapeClick with the rectangle id, so click handling
    // stays in one switch.
    rectangle = new ShapeRectangle(SHAPE_DRAW_2D,true,280.0,-95.0,0.0,0.0,null,UtilitiesColor.mediumOrchid,40.0,30.0,10.0,1.0,LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(
        double x, double y) {
          return RackRemoveInternal.this.onShapeClick(_rectangle, 0, x, y);
      }
    };
    text4 = new ShapeText(SHAPE_DRAW_2D,true,282.0,-92.0,0.0,0.0,UtilitiesColor.white,"rack rem\ninternal",_text4_Font,ALIGNMENT_LEFT);
  }

  @MireMexInternalCodegenAPI
  private void initPresentation() {
  }

  @MireMexInternalCodegenAPI
  private void finishCreate() {
  }

  

  /**
   * Creates the single default level before the shapes; doCreate later adds its elements,
   * initializes it and wraps it in the presentation group.
   */
  private void createLevels() {
    level_default = new Level(this,"level_default",SHAPE_DRAW_2D3D,0.0,true,true);
    levels = new Level[]{level_default};
    createShapes();
  }



  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  /**
   * Names the two mapped ports by identity; any other port is named by the base class.
   */
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> p) {
    if(p==in) return "in";
    if(p==out) return "out";
    return super.getNameOf(p);
  }

  

  /**
   * Builds executor, level and shapes at once, so they exist before doCreate runs; the no-argument
   * constructor skips this.
   */
  public RackRemoveInternal(Engine _engine_, Agent _owner_, AgentList<? extends RackRemoveInternal> _population_) {
    super(_engine_,_owner_,_population_);
    instantiateStructure();
  }



  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    updateOwnerState();
  }
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    instantiateStructure();
  }

  @MireMexInternalCodegenAPI
  private void instantiateStructure() {
    // Shapes must exist before doCreate groups rectangle and text4 into the icon.
    executor = instantiate_executor_xjal();
    createLevels();
    updateOwnerState();
  }

  @MireMexInternalCodegenAPI
  private void updateOwnerState() {
  }

  public RackRemoveInternal() {
  }

  @MireMexInternalCodegenAPI
  private void initCreateState() {

  }


  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    initCreateState();
    // The helper is obtained before the executor is created, so program and remove callbacks can
    // reach a storage controller.
    initHelper();
    initPresentation();
    addLevelElements();
    // The level is initialized before the presentation group is built around it.
    level_default.initialize();
    presentation = new ShapeTopLevelPresentationGroup(this,true,0,0,0,0,level_default);
    initCreateState();
    icon = new ShapeModelElementsGroup(this,(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.modules.rack_system_module.RackRemoveInternal.icon","modelElementDescriptors"),rectangle,text4);
    icon.setIconOffsets(280.0,-90.0);
    setupExecutorTable(executor, null);
    setupExecutorTableDefaults(executor, null);
    // The executor is created as embedded before its ports are mapped onto in and out.
    executor.createAsEmbedded();
    out.map(executor.out);
    in.map(executor.in);
    setupInitialConditions_xjal(RackRemoveInternal.class);
    finishCreate();
  }

  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // The executor starts only after the block itself has started.
    executor.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    // Refreshes moduleHelper when plain variables are set up, in addition to the call in doCreate.
    initHelper();
  }

  @MireMexInternalCodegenAPI
  private void initHelper() {
    moduleHelper = RackModuleHelper.getHelper(this);
  }

  private RackModuleHelper moduleHelper;

  @MireMexInternalCodegenAPI public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false,UtilitiesColor.black,1.0,LINE_STYLE_SOLID,ARROW_NONE,0.0);

  public LinkToAgentCollection<Agent,Agent> connections = new LinkToAgentStandardImpl<Agent,Agent>(this,_connections_commonAnimationSettings_xjal);

  public LinkToAgentCollection<? extends Agent,? extends Agent> getLinkToAgentStandard_xjal() {
    return connections;
  }

  /**
   * This block's own links are drawn only on the end pass, after the base class has drawn its
   * links.
   */
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean end, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(end, animator);
    if(end){
      animator.drawLink(this,connections,true,true);
    }
  }

  /**
   * The base list may be null, in which case a new LinkedList is used; the executor is always
   * appended.
   */
  public List<Object> getEmbeddedObjects() {
    List<Object> _embedded_objects_xjal = super.getEmbeddedObjects();
    if(_embedded_objects_xjal == null) _embedded_objects_xjal = new LinkedList<Object>();
    _embedded_objects_xjal.add(executor);
    return _embedded_objects_xjal;
  }

  public AgentList<? extends RackRemoveInternal> getPopulation() {
    return (AgentList<? extends RackRemoveInternal>)super.getPopulation();
  }

  public List<? extends RackRemoveInternal> agentsInRange(double r) {
    return (List<? extends RackRemoveInternal>)super.agentsInRange(r);
  }

  @MireMexInternalCodegenAPI
  public void onDestroy() {
    in.onDestroy();
    out.onDestroy();
    executor.onDestroy();
    super.onDestroy();
  }
  
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    executor.doFinish();
  }

}
