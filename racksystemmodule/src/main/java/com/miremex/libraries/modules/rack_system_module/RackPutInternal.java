/*
 * Wraps an embedded command executor as a flowchart block that puts an item agent into the rack
 * cell reserved for it. The in and out ports are mapped onto the executor's ports, so items flow
 * through the executor. For each item, the executor asks this block for a put program. That
 * program is built from the item's reservation, its seized loader and the overridable hooks
 * isFreeSpace, delayTime, liftSpeed and detachTime. While the item is inside, the enter and exit
 * callbacks flag it and detach it from its loader, and the put callback places it into the
 * reserved cell. The helper is looked up in doCreate and setupPlainVariables_xjal, and program
 * building and placement both depend on it.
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
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;

import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RackPutInternal extends FlowchartBlock {

  // plain fields
  private RackModuleHelper helper;

  /**
   * Built once per class and shared by all instances; getElementDesciptors returns this same map.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RackPutInternal.class);

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public final static Scale scale=new Scale(10.0);

  @MireMexInternalCodegenAPI
  protected final static int _STATECHART_COUNT_xjal=0;

  // nested blocks
  public com.miremex.libraries.modules.rack_system_module.RackCommandExecutor executor;

  // shape design time properties
  @MireMexInternalCodegenAPI
  protected final static Font _text4_Font = new Font("SansSerif", Font.PLAIN, 9);

  // shapes for presentation and icon group
  @MireMexInternalCodegenAPI
  protected final static int 
    _rectangle               = 1,
    _text4                   = 2,
    _SHAPE_NEXT_ID_xjal              = 3;

  // shape fields
  protected ShapeRectangle  rectangle;
  protected ShapeText  text4;

  // shape groups
  protected Level  level_default;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup  icon;


  // ports
  public FlowchartMappedPort in=new FlowchartMappedPort(this),out=new FlowchartMappedPort(this);

  // static connections
  // Common presentation settings for animation of static links (in case there are any)
  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
      false,
      UtilitiesColor.black,
      1,
      LINE_STYLE_SOLID,
      ARROW_NONE,
      0
    );
  /**
   * Holds links to other agents; drawLinksToAgents draws them only while this block is selected.
   */
  public LinkToAgentCollection<Agent, Agent> connections;

	// event handlers
	/**
	 * Contains one or more Java actions that are triggered when some element (agent)
	 * enters the equipment.<br>
	 * Parameters: <code>Agent item</code> - item which enters the rack.
	 */
	public void onEnter(Agent item) {
	}

	/**
	 * Contains one or more Java actions that are triggered when some element (agent)
	 * exits the equipment.<br>
	 * Parameters: <code>Agent item</code> - item which exits the rack.
	 */
	public void onExit(Agent item) {
	}

	/**
	 * Returns whether there is free space for the entering item.
	 */
	public Boolean isFreeSpace(Agent entering) {
		// The default reports no free space. The result becomes the freeSpace argument of the
		// program info built in buildProgramInfo, and a subclass overrides it to change that.
		return false;
	}

	/**
	 * Returns the delay time for the item.
	 */
	public double delayTime(Agent item) {
		// The default gives no delay. The value becomes the pathDelay argument of the program
		// info.
		return 0.0;
	}

	/**
	 * Returns the lift speed for the given unit and loader.
	 */
	public double liftSpeed(Agent unit, Agent loader) {
		// Called with the item and its seized resource. The default 0.0 becomes the liftSpeed
		// argument of the program info, so a subclass should override it to give a usable speed.
		return 0.0;
	}

	/**
	 * Returns the detach time for the unit.
	 */
	public int detachTime(Agent unit) {
		// Returns an int, which is widened to double when stored in buildProgramInfo. The default
		// 0 becomes the detachTime argument of the program info.
		return 0;
	}

  /** The block that releases the resource a material-handling Store seized for the agent. */
  public com.miremex.libraries.processmodeling.Release<?> releaseBlock;

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  public Scale getScale() {
    return scale;
  }

  @Override
  public String getNameOf(Agent element) {
    // The executor is matched by identity, so only the instance created in buildStructure is named
    // "executor".
    if (element == executor)
      return "executor";
    return super.getNameOf(element);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
    return super.getAnimationSettingsOf(element);
  }

  @Override
  public String getNameOf(AgentList<?> element) {
    return super.getNameOf(element);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> element) {
    return super.getAnimationSettingsOf(element);
  }

  /**
   * Creates the executor as an anonymous subclass that forwards its program request and its enter,
   * exit and put callbacks to private methods of this block, so each of them can use the block's
   * helper and hooks. The population is null because the executor is not kept in any agent list.
   */
  protected RackCommandExecutor instantiate_executor_xjal() {
    return new RackCommandExecutor(
      /*owner*/getEngine(),/*parent*/this,
      /*population*/null // list for dynamically created block
    ) {
      @Override
      public RackProgram program(Agent p) {
        return getExecutorProgram(this, p);
      }
      @Override
      public void onEnter(Agent t) {
        onExecutorEnter(this, t);
      }
      @Override
      public void onExit(Agent t) {
        onExecutorExit(this, t);
      }
      @Override
      public void onPut(Agent put) {
        onExecutorPut(this, put);
      }
    };
  }

  // call table bindings
  private void bindExecutorInputs(RackCommandExecutor bl, TableInput cti) {
  }

  @MireMexInternalCodegenAPI
  private void bindExecutorOutputs(RackCommandExecutor bl, TableInput cti) {
  }

  /**
   * The executor argument is not used; the program depends only on the item.
   */
  private RackProgram getExecutorProgram(RackCommandExecutor bl, Agent program) {
    return buildPutProgram(program);
  }

  /**
   * The user's onEnter hook runs first, before the item is flagged as inside this block.
   */
  private void onExecutorEnter(RackCommandExecutor bl, Agent rackItem) {
    onEnter(rackItem);

    RackItemExtension itemExtension = rackItem.ext(RackItemExtension.class);
    itemExtension.setInsidePutInternal(true);
    Agent seized = itemExtension.getSeizedResource();
    // An item with no seized resource skips the detach step. Otherwise the loader's resource
    // extension stops being attached to anything.
    if (seized != null) {
      ResourceUnitExtension resourceUnitExtension = seized.ext(ResourceUnitExtension.class);
      resourceUnitExtension.setAttached(null);
    }
  }

  /**
   * The flag is cleared before the user's onExit hook runs, so that hook already sees the item as
   * outside this block.
   */
  private void onExecutorExit(RackCommandExecutor bl, Agent rackItem) {
    rackItem.ext(RackItemExtension.class).setInsidePutInternal(false);
    onExit(rackItem);
  }

  /**
   * Uses the item's own reservation, both to choose the storage controller and to choose the cell
   * the item is placed into.
   */
  private void onExecutorPut(RackCommandExecutor bl, Agent program) {
    RackItemExtension itemExtension = program.ext(RackItemExtension.class);
    RackReservation reservation = itemExtension.getReservation();

    helper.getStorageController(reservation.getStorage())
      .placeAgent(reservation.getReservedCell(), program);
  }

  // custom code
  private RackProgram buildPutProgram(Agent program) {
    // Reads the reserved cell from the item's reservation, turns it into program info, and lets
    // the controller of that cell's storage build the put program.
    RackItemExtension itemExtension = program.ext(RackItemExtension.class);
    RackReservation reservation = itemExtension.getReservation();
    CellPointer pointer = reservation.getReservedCell();

    IProgramInfo info = buildProgramInfo(program, pointer);
    StorageController controller = helper.getStorageController(pointer.getStorage());
    return controller.getProgramPut(info);
  }

  /**
   * Gathers every input of the put program from the item, its seized loader, the target cell and
   * the overridable hooks.
   */
  private IProgramInfo buildProgramInfo(Agent agent, CellPointer pointer) {
    RackItemExtension itemExtension = agent.ext(RackItemExtension.class);

    Agent loader = itemExtension.getSeizedResource();
    Storage storage = pointer.getStorage();
    RackUnit rackUnit = helper.getStorageController(storage).getRackUnit(pointer.getUnit());
    double slotSpeed = itemExtension.getInslotSpeed();
    // Passes the item and its seized resource to the overridable liftSpeed hook.
    double liftSpeed = liftSpeed(agent, RackItemExtension.ext(agent).getSeizedResource());
    double detachTime = detachTime(agent);
    // Asks the storage whether the unit is reached from its right side, and stores the answer as
    // the activeSide flag.
    boolean activeSide = storage.isUnitAccessibleFromRightAdd(pointer.getUnit());
    boolean freeSpace = isFreeSpace(agent);
    double pathDelay = delayTime(agent);
    // The offset stays at zero when no loader is seized. Otherwise it is the loader position minus
    // the item position: a loader at (10, 5, 0) and an item at (8, 5, 2) give (2, 0, -2). The
    // subtraction works on a clone, not on the point returned by getXYZ.
    Point offset = new Point();
    if (loader != null) {
      offset = loader.getXYZ().clone()
        .sub(agent.getXYZ());
    }

    // The argument order must match the StorageProgramInfo constructor: level, bay and depth come
    // from the pointer, followed by the two speeds, the side, the free-space flag, the delay and
    // the offset.
    IProgramInfo info = new StorageProgramInfo(agent, loader, storage, detachTime, rackUnit,
      pointer.getLevel(), pointer.getBay(), pointer.getDepth(),
      slotSpeed, liftSpeed, activeSide, freeSpace, pathDelay, offset);
    return info;
  }

  // embedded stuff
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }
  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent a) {
    return super.isEmbeddedAgentPresentationVisible(a);
  }

  // presentation
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level_default.addAll(
    );
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int id, int subId, double x, double y) {
    // A click on the rectangle is consumed and returns true; clicks on any other shape go to the
    // superclass.
    switch (id) {
    case _rectangle: {
      ShapeRectangle s = rectangle;
      return true;
    }
    default:
      return super.onShapeClick(id, subId, x, y);
    }
  }

  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createShapes() {
{rectangle=new ShapeRectangle(SHAPE_DRAW_2D, true, 280.0, -95.0, 0.0, 0.0, null, UtilitiesColor.mediumOrchid, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
  // Passes the rectangle id with sub-id 0 to the block's click handler.
  @MireMexInternalCodegenAPI public boolean onClick(double x, double y) {
    return RackPutInternal.this.onShapeClick(_rectangle, 0, x, y);
  }
};}
// Draws the block's label in white over the rectangle, using the 9-point font defined above.
text4=new ShapeText(SHAPE_DRAW_2D, true, 282.0, -92.0, 0.0, 0.0, UtilitiesColor.white, "rack put\ninternal", _text4_Font, ALIGNMENT_LEFT);
;
  }

  @MireMexInternalCodegenAPI
  private void initDynamicElements() {
  }

  @MireMexInternalCodegenAPI
  private void initLinks() {
  }

  /**
   * The default level has to exist before createShapes runs, and it is the only entry in levels.
   */
  private void createLevels() {
    level_default=new Level(this, "level_default", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels=new Level[] {
      level_default,
    };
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

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?,?> port) {
    if (port == in)
      return "in";
    if (port == out)
      return "out";
    return super.getNameOf(port);
  }

  /**
   * Builds the executor and the levels right away; the no-argument constructor only sets up
   * connections.
   */
  public RackPutInternal(Engine engine_xjal, Agent owner_xjal, AgentList<? extends RackPutInternal> list) {
    super(engine_xjal, owner_xjal, (AgentList)list);
    connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this, _connections_commonAnimationSettings_xjal);
    buildStructure();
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
    buildStructure();
  }

  @MireMexInternalCodegenAPI
  private void buildStructure() {
    // The executor is created before the levels, so it already exists when onOwnerUpdate runs.
    executor = instantiate_executor_xjal();
    createLevels();
    onOwnerUpdate();
  }

  @MireMexInternalCodegenAPI
  private void onOwnerUpdate() {
  }

  public RackPutInternal() {
    connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this, _connections_commonAnimationSettings_xjal);
  }

  @MireMexInternalCodegenAPI
  private void initCreateHook() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();

    initCreateHook();

    // Sets the helper before the executor is created and started; buildPutProgram and
    // onExecutorPut both rely on it.
    initHelper();
    initDynamicElements();
    addLevelElements();
    level_default.initialize();
    presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0,
      new Object[] {
        level_default,
      });

    initCreateHook();

    icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty(
        "com.miremex.libraries.modules.rack_system_module.RackPutInternal.icon", "modelElementDescriptors"),
      new Object[] {
        rectangle, 
        text4,
      });
    // Shifts the icon so that it lines up with the rectangle drawn at (280, -95).
    icon.setIconOffsets(280.0, -90.0);
    // nested blocks
    bindExecutorInputs(executor, (TableInput) null);
    bindExecutorOutputs(executor, (TableInput) null);

    // The executor is created as embedded before its ports are mapped below.
    executor.createAsEmbedded();

    // mapped port bindings
    in.map(executor.in);
    // Together with the in mapping above, this sends items entering and leaving this block through
    // the executor's own ports.
    out.map(executor.out);

    setupInitialConditions_xjal(RackPutInternal.class);

    initLinks();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // Starts the executor only after this block's own start.
    executor.startAsEmbedded();
  }


  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initHelper();
  }

  @MireMexInternalCodegenAPI
  private void initHelper() {
    helper = RackModuleHelper.getHelper(this);
  }


  public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
    return connections;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean selected, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(selected, animator);
    if (selected) {
      animator.drawLink(this, connections, true, true);
    }
  }

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> res = super.getEmbeddedObjects();
    // Creates a new list when the superclass returns null, so the executor is always included.
    if (res == null) {
      res = new LinkedList<Object>();
    }
    res.add(executor);
    return res;
  }

  @Override
  public AgentList<? extends RackPutInternal> getPopulation() {
    return super.getPopulation();
  }

  @Override
  public List<? extends RackPutInternal> agentsInRange(double range) {
    return super.agentsInRange(range);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Tears down the ports and the executor before the superclass.
    in.onDestroy();
    out.onDestroy();
    executor.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    // Finishes this block before the executor, the reverse of the order used in onDestroy.
    executor.doFinish();
  }
}
