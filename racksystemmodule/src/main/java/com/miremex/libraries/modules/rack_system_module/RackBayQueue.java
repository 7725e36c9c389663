/*
 * Flowchart block that holds agents in an embedded manual delay while they wait for a bay. When an
 * agent enters the delay, seizeBay asks bay(agent) for the target and passes it, with a listener,
 * to the storage controller's pendBayEnter. The listener's onBaySeize then stops the agent's
 * delay. When an agent leaves, the block reads the bay from the agent's reservation and hands it
 * to onExit. remove and resume keep the controller's bay queue in step with the delay. doCreate
 * wires the block's in and out ports to the delay's ports.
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
import com.miremex.libraries.processmodeling.Delay;

import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RackBayQueue extends FlowchartBlock {

  /**
   * Main helper class for Rack System Module, responsible for managing various underlying
   * resources, such as {@link StorageController}'s.
   */
  private RackModuleHelper rackModuleHelper;

  /**
   * Listener to be called when an agent seizes the bay
   */
  private IBayQueueListener listener;

  /**
   * Built once for the class from RackBayQueue.class and shared by all instances through
   * getElementDesciptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RackBayQueue.class);

  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale = new Scale(10.0);

  @MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;
  /**
   * Embedded delay that holds the queued agents. The block's in and out ports are mapped onto its
   * ports in doCreate, and both contains and the default listener consult it.
   */
  public Delay<Agent> delay;

  @MireMexInternalCodegenAPI
  protected static final Font _text4_Font = new Font("SansSerif", Font.PLAIN, 9);
  @MireMexInternalCodegenAPI
  protected final static int _rectangle = 1;
  @MireMexInternalCodegenAPI
  protected final static int _text4 = 2;
  @MireMexInternalCodegenAPI
  protected final static int _SHAPE_NEXT_ID_xjal = 3;
  /**
   * Icon shapes created by createShapes and grouped into the icon during doCreate.
   */
  protected ShapeRectangle rectangle;
  protected ShapeText text4;
  /**
   * Single presentation level; levels wraps it in a one-element array for getLevels.
   */
  protected Level level;
  private Level[] levels;
  protected ShapeTopLevelPresentationGroup presentation;
  protected ShapeModelElementsGroup icon;

  /**
   * Mapped onto delay.in during doCreate, so agents arriving here enter the delay.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  @MireMexInternalCodegenAPI
  public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
      false, UtilitiesColor.black, 1,
      LINE_STYLE_SOLID, ARROW_NONE, 0);
  public LinkToAgentCollection<Agent, Agent> connections = new LinkToAgentStandardImpl<Agent, Agent>(this, _connections_commonAnimationSettings_xjal);

  /**
   * Hook that names the bay an entering agent queues for; seizeBay reads it as the agent enters
   * the delay. This base version returns null.
   */
  public BayPointer bay(Agent agent) {
    return null;
  };

  /**
   * Hook called as an agent leaves the delay, given the bay taken from its reservation; empty by
   * default.
   */
  public void onExit(Agent agent, BayPointer bay) {};

  /**
   * Hook called when the delay reports an agent removed; empty by default.
   */
  public void onRemove(Agent agent) {};

  /**
   * Parameters a material-handling Store or Retrieve sets on its bay queue: whether agents queue
   * to be stored (or retrieved), and whether cell accessibility is ignored; the blocks check the
   * bay access in their own onExit.
   */
  public boolean store;
  public boolean ignoreAccessibility;

  /**
   * Defaults applied by setParametersToDefaultValues: store starts true and ignoreAccessibility
   * starts false.
   */
  public boolean _store_DefaultValue_xjal() {
    return true;
  }

  public boolean _ignoreAccessibility_DefaultValue_xjal() {
    return false;
  }

  /**
   * Only ignoreAccessibility has a setter here; store is set through its public field or the
   * defaults.
   */
  public void set_ignoreAccessibility(boolean ignoreAccessibility) {
    this.ignoreAccessibility = ignoreAccessibility;
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    store = _store_DefaultValue_xjal();
    ignoreAccessibility = _ignoreAccessibility_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  public Scale getScale() {
    return scale;
  }

  @Override
  public String getNameOf(Agent a) {
    // The embedded delay is reported by its field name; any other agent falls back to the parent's
    // naming.
    if (a == delay) {
      return "delay";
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
   * The anonymous Delay subclass routes the delay's enter, exit and remove events to this block's
   * private handlers, which is how the bay logic hooks into the flow of agents.
   */
  protected Delay<Agent> instantiate_delay_xjal() {
    return new Delay<Agent>(getEngine(), this, null) {
      public void onEnter(Agent agent, double delayTime) {
        onDelayEnter(this, agent, delayTime);
      }
      public void onExit(Agent agent) {
        onDelayExit(this, agent);
      }
      public void onRemove(Agent agent) {
        onDelayRemove(this, agent);
      }
    };
  }

  /**
   * Sets the delay to MANUAL, with maximum capacity, and turns off restoring the agent's location
   * on exit. The other settings take the delay's own defaults.
   */
  private void configureDelay(Delay<Agent> delay, TableInput table) {
    delay.type = Delay.MANUAL;
    delay.capacity = delay._capacity_DefaultValue_xjal();
    delay.maximumCapacity = true;
    delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
    delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
    delay.restoreEntityLocationOnExit = false;
    delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void applyDelayTable(Delay<Agent> delay, TableInput table) {
    // do nothing
  }

  /**
   * Entering the delay requests the bay at once, so the time spent in the delay is the wait for
   * that bay.
   */
  private void onDelayEnter(Delay<Agent> delay, Agent agent, double delayTime) {
    seizeBay(agent);
  };

  private void onDelayExit(Delay<Agent> delay, Agent agent) {
    // The bay comes from the agent's reservation, not from a new call to bay(agent), so onExit
    // receives the bay recorded for that agent.
    BayPointer bay = RackItemExtension.ext(agent).getReservation().getReservedBay();
    onExit(agent, bay);
  };

  private void onDelayRemove(Delay<Agent> delay, Agent agent) {
    onRemove(agent);
  }

  /**
   * Finds the controller by the bay's storage and queues the agent there with this block's
   * listener. The listener and helper are set in initHelperAndListener, so doCreate or
   * setupPlainVariables_xjal must have run before any agent enters.
   */
  private void seizeBay(Agent agent) {
    BayPointer bay = bay(agent);
    StorageController controller = rackModuleHelper.getStorageController(bay.getStorage());
    controller.pendBayEnter(bay, agent, listener);
  }

  /**
   * Removes the agent from the delay. Only if it was there, the agent is also dropped from the
   * controller's bay queue, using the storage and bay in its reservation. Returns whatever
   * delay.remove returned.
   */
  public Agent remove(Agent agent) {
    Agent delayRemoved = delay.remove(agent);
    if (delayRemoved != null) {
      RackReservation reservation = RackItemExtension.ext(agent).getReservation();
      StorageController controller = rackModuleHelper.getStorageController(reservation.getStorage());
      controller.removeFromBayQueue(agent, reservation.getReservedBay());
    }
    return delayRemoved;
  }

  /**
   * Suspends the agent only in the delay and does not notify the controller. Afterwards the
   * default listener's isReady reports false for this agent.
   */
  public Agent suspend(Agent agent) {
    return delay.suspend(agent);
  }

  /**
   * Returns null without touching the delay when the agent is not in this queue. Once the delay
   * resumes the agent, the controller reprocesses the bay queue for it, because isReady can now
   * answer true.
   */
  public Agent resume(Agent agent) {
    if (!this.contains(agent)) return null;
    Storage storage = RackItemExtension.ext(agent).getStorage();
    if (storage == null) {
      // A null storage is reported as an internal error before the controller lookup.
      error("Internal error: storage is null");
    }
    StorageController controller = rackModuleHelper.getStorageController(storage);
    Agent resumedAgent = delay.resume(agent);
    if (resumedAgent != null) {
      controller.processBayQueueFor(resumedAgent);
    }
    return resumedAgent;
  }

  /**
   * Linear scan by identity over the agents in the delay, so its cost grows with the queue length.
   */
  public boolean contains(Agent agent) {
    for (Agent delayAgent : delay) {
      if (delayAgent == agent) {
        return true;
      }
    }
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return false;
  }

  @MireMexInternalCodegenAPI
  @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[0]);
  }

  @MireMexInternalCodegenAPI
  @Override
  public boolean onShapeClick(int id, int vertexNumber, double x, double y) {
    // Clicks on the icon rectangle are consumed here; any other shape id goes to the parent.
    switch (id) {
      case _rectangle: {
        return true;
      }
      default:
        return super.onShapeClick(id, vertexNumber, x, y);
    }
  }

  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createShapes() {
    rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true,
    280.0, -95.0, 0.0, 0.0, null,
    UtilitiesColor.mediumOrchid, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double xScreen, double yScreen) {
        return onShapeClick(_rectangle, 0,
            xScreen, yScreen);
      }
    };
    text4 = new ShapeText(SHAPE_DRAW_2D, true,
    282.0, -92.0, 0.0, 0.0,
    UtilitiesColor.white, "rack bay\nqueue", _text4_Font, ALIGNMENT_LEFT);
  }

  @MireMexInternalCodegenAPI
  private void initAnimations() {
    // do nothing
  }

  @MireMexInternalCodegenAPI
  private void finishCreate() {
    // do nothing
  }

  /**
   * Creates the level before the shapes. doCreate later wraps the level in the presentation group,
   * and the rectangle and text4 in the icon group.
   */
  private void createLevels() {
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
    levels = new Level[]{level};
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
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    }
    if (port == out) {
      return "out";
    }
    return super.getNameOf(port);
  }

  /**
   * Builds the delay, level and shapes at once through initStructure;
   * instantiateBaseStructure_xjal repeats the same setup.
   */
  public RackBayQueue(Engine engine, Agent parent, AgentList<? extends RackBayQueue> agentList) {
    super(engine, parent, (AgentList)agentList);
    initStructure();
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
    initStructure();
  }

  @MireMexInternalCodegenAPI
  private void initStructure() {
    // Order matters: the delay exists first, and then the level and its shapes are created.
    delay = instantiate_delay_xjal();
    createLevels();
    refreshOwner();
  }

  @MireMexInternalCodegenAPI
  private void refreshOwner() {
    // do nothing
  }

  public RackBayQueue() {
  }

  @MireMexInternalCodegenAPI
  private void prepareCreate() {
    // do nothing
  }

  /**
   * Order matters here. The helper and listener are set first, and then the presentation and icon
   * groups are built. Finally the delay is configured, created as embedded, and only then are the
   * ports mapped onto its ports.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    prepareCreate();
    initHelperAndListener();
    initAnimations();
    addLevelElements();
    level.initialize();
    presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0,
    new Object[] {
      level});
    prepareCreate(); // After presentation is constructed
    icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.modules.rack_system_module.RackBayQueue.icon", "modelElementDescriptors"),
    new Object[] {
      rectangle,
      text4});
    icon.setIconOffsets(280.0, -90.0);
    // The delay's type and capacity are set before createAsEmbedded, so they are in place when the
    // delay is created.
    configureDelay(delay, null);
    applyDelayTable(delay, null);
    delay.createAsEmbedded();
    // Maps the block's ports onto the delay's ports, so agents pass straight through the delay.
    out.map((Port) delay.out);
    in.map((Port) delay.in);
    setupInitialConditions_xjal(RackBayQueue.class);
    finishCreate();
  }

  /**
   * Starts the embedded delay after the parent block has started.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    delay.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    initHelperAndListener();
  }

  /**
   * Called from both doCreate and setupPlainVariables_xjal. Each call fetches the helper for this
   * block and replaces the listener with a new DefaultBayQueueListener bound to this block's
   * delay.
   */
  @MireMexInternalCodegenAPI
  private void initHelperAndListener() {
    rackModuleHelper = RackModuleHelper.getHelper(this);
    listener = new DefaultBayQueueListener();
  }

  public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
    return connections;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean always, LinkToAgentAnimator animator) {
    super.drawLinksToAgents(always, animator);
    if (always) animator.drawLink(this, connections, true, true);
  }

  /**
   * Adds the delay to the parent's embedded objects, creating a list when the parent returns null.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> texts = super.getEmbeddedObjects();
    if (texts == null) texts = new LinkedList<Object>();
    texts.add(delay);
    return texts;
  }

  @Override
  public AgentList<? extends RackBayQueue> getPopulation() {
    return (AgentList<? extends RackBayQueue>)super.getPopulation();
  }

  @Override
  public List<? extends RackBayQueue> agentsInRange(double r) {
    return super.agentsInRange(r);
  }

  /**
   * Destroys both ports and the delay before the parent's own teardown.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    in.onDestroy();
    out.onDestroy();
    delay.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    delay.doFinish();
  }

  /**
   * Links controller events to the delay: a seized bay ends the agent's manual wait, and a
   * suspended agent is reported as not ready.
   */
  private class DefaultBayQueueListener implements IBayQueueListener {

    @Override
    public void onBaySeize(Agent agent, BayPointer bay) {
      delay.stopDelay(agent);
    }

    @Override
    public boolean isReady(Agent agent) {
      return !delay.isSuspended(agent);
    }
  }
}
