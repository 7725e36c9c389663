/*
 * Builds and runs the controller agents for one conveyor network. build() walks the network's
 * paths, then the stations, positions and spurs of each path, then the network's nodes. For each
 * qualifying element it adds a controller to one of nine populations, records it in a lookup map
 * keyed by the markup element, and builds it. The same nine populations drive the lifecycle in one
 * fixed order: doCreate creates each member, doStart starts them, onDestroy tears them down before
 * the system itself, and doFinish finishes them after it. The network is the only parameter of
 * this class and must be set before build(); until build() runs, every map lookup returns null.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the nine controller populations and the eight lookup maps that build() fills alongside
 * them. Each population is an inner class whose creation hooks call back into this system. Each
 * population also has a typed accessor, two add methods and a remove method here.
 */
public class ConveyorSystem_xjal extends MHLBlock_xjal {
  /**
   * These maps are filled only by build() and keep insertion order. They are transient and handled
   * by custom serialization rather than default field serialization.
   */
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorPath, ConveyorPathController_xjal> pathControllerByPath = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<PositionOnConveyor, ConveyorPositionController_xjal> positionControllerByPosition = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorSimpleStation, ConveyorSimpleStation_xjal> simpleStationControllerByStation = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorTurntable, ConveyorTurntableController_xjal> turntableControllerByTurntable = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorTurnStation, ConveyorTurnStationController_xjal> turnStationControllerByStation = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorTransferTable, ConveyorTransferTableController_xjal> transferTableControllerByTable = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorPath, ConveyorSplitController_xjal> splitControllerByPath = new LinkedHashMap();
  @MireMexCustomSerialization
  private transient LinkedHashMap<ConveyorPath, ConveyorMergeController_xjal> mergeControllerByPath = new LinkedHashMap();
  /**
   * Must be non-null before build() runs.
   */
  public ConveyorNetwork network;
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSystem_xjal.class);
  @MireMexInternalCodegenAPI
  protected static final int BASE_INDEX = 0;
  /**
   * Each population is created with this system as owner. getNameOf(AgentList) matches it by
   * reference and getEmbeddedObjects lists it.
   */
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorTurntableController_xjal<Agent>"
  )
  public _turntableControllers_Population turntableControllers = new _turntableControllers_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorTurnStationController_xjal<Agent>"
  )
  public _turnStationControllers_Population turnStationControllers = new _turnStationControllers_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorTransferTableController_xjal<Agent>"
  )
  public _transferTableControllers_Population transferTableControllers = new _transferTableControllers_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorPositionController_xjal<Agent>"
  )
  public _positionControllers_Population positionControllers = new _positionControllers_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorPathController_xjal<Agent>"
  )
  public _pathControllers_Population pathControllers = new _pathControllers_Population(this);
  /**
   * The split and merge populations are filled per owning path in build(), not per spur.
   */
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorSplitController_xjal<Agent>"
  )
  public _splitControllers_Population splitControllers = new _splitControllers_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorMergeController_xjal<Agent>"
  )
  public _mergeControllers_Population mergeControllers = new _mergeControllers_Population(this);
  /**
   * The batch and async station populations hold concrete station classes; build() fills them from
   * the simple stations of each path.
   */
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorSimpleBatchStation_xjal"
  )
  public _batchStationControllers_xjal_Population batchStationControllers_xjal = new _batchStationControllers_xjal_Population(this);
  @MireMexCustomProposalType(
    value = MireMexCustomProposalType.Label.POPULATION,
    customText = "ConveyorSimpleAsyncStation_xjal"
  )
  public _asyncStationControllers_xjal_Population asyncStationControllers_xjal = new _asyncStationControllers_xjal_Population(this);
  @MireMexInternalCodegenAPI
  protected static final int LEVEL_INDEX = 2;
  /**
   * The one level this class creates. doCreate fills and initializes it and hands it to the
   * presentation group.
   */
  protected Level level;
  /**
   * The superclass levels followed by level. Null until createLevels runs.
   */
  private Level[] levels;

  @MireMexInternalCodegenAPI
  public ConveyorNetwork _network_DefaultValue_xjal() {
    return null;
  }

  /**
   * Reassigning the same reference is a no-op, so no hooks fire. Otherwise the field is updated
   * first, then onNetworkChanged receives the previous network, then onChange runs.
   */
  public void set_network(ConveyorNetwork _network) {
    if (_network == this.network) return;
    ConveyorNetwork old_network = this.network;
    this.network = _network;
    onNetworkChanged(old_network);
    onChange();
  }

  /**
   * Passes the current network as the "old" value, so onNetworkChanged runs even though nothing
   * changed.
   */
  protected void refreshNetwork() {
    onNetworkChanged(network);
  }

  @MireMexInternalCodegenAPI
  protected void onNetworkChanged(ConveyorNetwork _network) {
  }

  /**
   * After the superclass defaults, network is reset to its default, which is null, so build()
   * would fail until a network is set.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    network = _network_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String parameterName, Object value, boolean isLive) {
    // The hash switch only narrows the candidates and equals confirms the name. A different name
    // with the same hash breaks out of the switch and goes to the superclass, like every other
    // name.
    switch(parameterName.hashCode()) {
      case 1843485230:
        if (parameterName.equals("network")) {
          // A live change goes through set_network and fires the change hooks. A non-live change
          // only stores the value.
          if (isLive) {
            set_network((ConveyorNetwork)value);
          } else {
            this.network = (ConveyorNetwork)value;
          }
          return true;
        }
        break;
    }

    return super.setParameter(parameterName, value, isLive);
  }

  @Override
  public <T> T getParameter(String parameterName) {
    switch(parameterName.hashCode()) {
      case 1843485230:
        if (parameterName.equals("network")) {
          return (T) this.network;
        }
        break;
    }

    return (T) super.getParameter(parameterName);
  }

  @Override
  public String[] getParameterNames() {
    // The name list is built once on first call and cached in a static shared by all instances.
    // The superclass names come first and "network" is appended last.
    String[] names = parameterNames;
    if (names == null) {
      // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before add is
      // called.
      List<String> nameList = new ArrayList(Arrays.asList(super.getParameterNames()));
      nameList.add("network");
      // Example: with superclass names [a, b], the cached array is [a, b, network].
      names = nameList.toArray(new String[nameList.size()]);
      parameterNames = names;
    }

    return names;
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  @Override
  public String getNameOf(Agent child) {
    return super.getNameOf(child);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent child) {
    return super.getAnimationSettingsOf(child);
  }

  /**
   * Populations are matched by reference. Any other list is named by the superclass.
   */
  @Override
  public String getNameOf(AgentList<?> list) {
    if (list == turntableControllers) {
      return "turntableControllers";
    } else if (list == turnStationControllers) {
      return "turnStationControllers";
    } else if (list == transferTableControllers) {
      return "transferTableControllers";
    } else if (list == positionControllers) {
      return "positionControllers";
    } else if (list == pathControllers) {
      return "pathControllers";
    } else if (list == splitControllers) {
      return "splitControllers";
    } else if (list == mergeControllers) {
      return "mergeControllers";
    } else if (list == batchStationControllers_xjal) {
      return "batchStationControllers_xjal";
    } else {
      return list == asyncStationControllers_xjal ? "asyncStationControllers_xjal" : super.getNameOf(list);
    }
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
    return super.getAnimationSettingsOf(list);
  }

  /**
   * Typed shortcut to the population's get(index). Indices follow the order in which agents were
   * appended, which for build() is the network traversal order.
   */
  public ConveyorTurntableController_xjal<Agent> turntableControllers(int index) {
    return (ConveyorTurntableController_xjal)this.turntableControllers.get(index);
  }

  /**
   * Index is the population size before the new agent is added. newTurntableController appends the
   * agent, so the index equals the agent's position; with 3 members the new one gets index 3. This
   * variant applies setup parameters, so markup comes from its default value.
   */
  public ConveyorTurntableController_xjal<Agent> add_turntableControllers() {
    int index = this.turntableControllers.size();
    ConveyorTurntableController_xjal agent = this.newTurntableController(index);
    this.turntableControllers.callSetupParameters(agent, index);
    this.turntableControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Marks parameters as set and assigns markup directly, which skips callSetupParameters. Creation
   * and start still follow, in that order.
   */
  public ConveyorTurntableController_xjal<Agent> add_turntableControllers(ConveyorTurntable<Agent> markup) {
    int index = this.turntableControllers.size();
    ConveyorTurntableController_xjal<Agent> agent = this.newTurntableController(index);
    agent.markParametersAreSet();
    // The markup is assigned after markParametersAreSet and before callCreate, so create() runs
    // with it already in place.
    agent.markup = markup;
    this.turntableControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * An agent that is not in this population gives false and is left untouched. Otherwise it leaves
   * the flowchart before being marked destroyed.
   */
  public boolean remove_turntableControllers(ConveyorTurntableController_xjal<Agent> agent) {
    // _remove returns false for an agent not held here, so removing the same agent twice gives
    // true and then false.
    if (!this.turntableControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Typed shortcut into turnStationControllers, matching turntableControllers(int).
   */
  public ConveyorTurnStationController_xjal<Agent> turnStationControllers(int index) {
    return (ConveyorTurnStationController_xjal)this.turnStationControllers.get(index);
  }

  /**
   * Same steps as add_turntableControllers(): append, apply the default markup through setup,
   * create, then start.
   */
  public ConveyorTurnStationController_xjal<Agent> add_turnStationControllers() {
    int index = this.turnStationControllers.size();
    ConveyorTurnStationController_xjal agent = this.newTurnStationController(index);
    this.turnStationControllers.callSetupParameters(agent, index);
    this.turnStationControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * In this markup variant setup is skipped, so the given markup is not replaced by the default
   * before create().
   */
  public ConveyorTurnStationController_xjal<Agent> add_turnStationControllers(ConveyorTurnStation<Agent> markup) {
    int index = this.turnStationControllers.size();
    ConveyorTurnStationController_xjal<Agent> agent = this.newTurnStationController(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.turnStationControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Returns false and touches nothing when the agent is not a member. Otherwise the agent leaves
   * the flowchart and is marked destroyed.
   */
  public boolean remove_turnStationControllers(ConveyorTurnStationController_xjal<Agent> agent) {
    if (!this.turnStationControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Typed shortcut into transferTableControllers.
   */
  public ConveyorTransferTableController_xjal<Agent> transferTableControllers(int index) {
    return (ConveyorTransferTableController_xjal)this.transferTableControllers.get(index);
  }

  /**
   * Same append, setup, create and start sequence as the other no-argument add methods.
   */
  public ConveyorTransferTableController_xjal<Agent> add_transferTableControllers() {
    int index = this.transferTableControllers.size();
    ConveyorTransferTableController_xjal agent = this.newTransferTableController(index);
    this.transferTableControllers.callSetupParameters(agent, index);
    this.transferTableControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * The given markup is kept because setup is skipped. create() and start() follow in that order.
   */
  public ConveyorTransferTableController_xjal<Agent> add_transferTableControllers(ConveyorTransferTable<Agent> markup) {
    int index = this.transferTableControllers.size();
    ConveyorTransferTableController_xjal<Agent> agent = this.newTransferTableController(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.transferTableControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations: false for a non-member, otherwise flowchart
   * removal and then destruction.
   */
  public boolean remove_transferTableControllers(ConveyorTransferTableController_xjal<Agent> agent) {
    if (!this.transferTableControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Typed shortcut into positionControllers. build() appends positions path by path, after each
   * path's simple stations.
   */
  public ConveyorPositionController_xjal<Agent> positionControllers(int index) {
    return (ConveyorPositionController_xjal)this.positionControllers.get(index);
  }

  /**
   * Default-setup variant. Markup comes from the agent's default-value method.
   */
  public ConveyorPositionController_xjal<Agent> add_positionControllers() {
    int index = this.positionControllers.size();
    ConveyorPositionController_xjal agent = this.newPositionController(index);
    this.positionControllers.callSetupParameters(agent, index);
    this.positionControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * build() uses this variant for every position on every path, then builds the result at once.
   */
  public ConveyorPositionController_xjal<Agent> add_positionControllers(PositionOnConveyor<Agent> markup) {
    int index = this.positionControllers.size();
    ConveyorPositionController_xjal<Agent> agent = this.newPositionController(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.positionControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations.
   */
  public boolean remove_positionControllers(ConveyorPositionController_xjal<Agent> agent) {
    if (!this.positionControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * The population holds transition path controllers as well as network path controllers, in the
   * order build() appended them.
   */
  public ConveyorPathController_xjal<Agent> pathControllers(int index) {
    return (ConveyorPathController_xjal)this.pathControllers.get(index);
  }

  /**
   * Default-setup variant. Markup comes from the agent's default-value method.
   */
  public ConveyorPathController_xjal<Agent> add_pathControllers() {
    int index = this.pathControllers.size();
    ConveyorPathController_xjal agent = this.newPathController(index);
    this.pathControllers.callSetupParameters(agent, index);
    this.pathControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * build() uses this variant both for network paths and for every spur and node transition path.
   */
  public ConveyorPathController_xjal<Agent> add_pathControllers(ConveyorPath<Agent> markup) {
    int index = this.pathControllers.size();
    ConveyorPathController_xjal<Agent> agent = this.newPathController(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.pathControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations. A removed path controller can still be reached
   * through pathControllerByPath.
   */
  public boolean remove_pathControllers(ConveyorPathController_xjal<Agent> agent) {
    if (!this.pathControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Typed shortcut into splitControllers.
   */
  public ConveyorSplitController_xjal<Agent> splitControllers(int index) {
    return (ConveyorSplitController_xjal)this.splitControllers.get(index);
  }

  /**
   * In the default-setup variant, setup assigns conveyor from the default-value method rather than
   * markup.
   */
  public ConveyorSplitController_xjal<Agent> add_splitControllers() {
    int index = this.splitControllers.size();
    ConveyorSplitController_xjal agent = this.newSplitController(index);
    this.splitControllers.callSetupParameters(agent, index);
    this.splitControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Split and merge controllers take the conveyor path as their parameter, where the other
   * controller kinds take markup.
   */
  public ConveyorSplitController_xjal<Agent> add_splitControllers(ConveyorPath<Agent> conveyor) {
    int index = this.splitControllers.size();
    ConveyorSplitController_xjal<Agent> agent = this.newSplitController(index);
    agent.markParametersAreSet();
    agent.conveyor = conveyor;
    this.splitControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations.
   */
  public boolean remove_splitControllers(ConveyorSplitController_xjal<Agent> agent) {
    if (!this.splitControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Typed shortcut into mergeControllers.
   */
  public ConveyorMergeController_xjal<Agent> mergeControllers(int index) {
    return (ConveyorMergeController_xjal)this.mergeControllers.get(index);
  }

  /**
   * In the default-setup variant, setup assigns conveyor from the default-value method.
   */
  public ConveyorMergeController_xjal<Agent> add_mergeControllers() {
    int index = this.mergeControllers.size();
    ConveyorMergeController_xjal agent = this.newMergeController(index);
    this.mergeControllers.callSetupParameters(agent, index);
    this.mergeControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * As with splits, the given path is stored in conveyor. build() passes the owning path here.
   */
  public ConveyorMergeController_xjal<Agent> add_mergeControllers(ConveyorPath<Agent> conveyor) {
    int index = this.mergeControllers.size();
    ConveyorMergeController_xjal<Agent> agent = this.newMergeController(index);
    agent.markParametersAreSet();
    agent.conveyor = conveyor;
    this.mergeControllers.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations.
   */
  public boolean remove_mergeControllers(ConveyorMergeController_xjal<Agent> agent) {
    if (!this.mergeControllers._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Returns the concrete batch station type rather than a generic controller.
   */
  public ConveyorSimpleBatchStation_xjal batchStationControllers_xjal(int index) {
    return (ConveyorSimpleBatchStation_xjal)this.batchStationControllers_xjal.get(index);
  }

  /**
   * callCreate for this population runs an empty pre-create hook before create().
   */
  public ConveyorSimpleBatchStation_xjal add_batchStationControllers_xjal() {
    int index = this.batchStationControllers_xjal.size();
    ConveyorSimpleBatchStation_xjal agent = this.newBatchStation(index);
    this.batchStationControllers_xjal.callSetupParameters(agent, index);
    this.batchStationControllers_xjal.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * build() calls this for stations whose processing mode is
   * SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL.
   */
  public ConveyorSimpleBatchStation_xjal add_batchStationControllers_xjal(ConveyorSimpleStation<Agent> markup) {
    int index = this.batchStationControllers_xjal.size();
    ConveyorSimpleBatchStation_xjal agent = this.newBatchStation(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.batchStationControllers_xjal.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations.
   */
  public boolean remove_batchStationControllers_xjal(ConveyorSimpleBatchStation_xjal agent) {
    if (!this.batchStationControllers_xjal._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * Returns the concrete async station type.
   */
  public ConveyorSimpleAsyncStation_xjal asyncStationControllers_xjal(int index) {
    return (ConveyorSimpleAsyncStation_xjal)this.asyncStationControllers_xjal.get(index);
  }

  /**
   * callCreate for this population sets the environment before create(), so the environment is in
   * place on this default-setup path too.
   */
  public ConveyorSimpleAsyncStation_xjal add_asyncStationControllers_xjal() {
    int index = this.asyncStationControllers_xjal.size();
    ConveyorSimpleAsyncStation_xjal agent = this.newAsyncStation(index);
    this.asyncStationControllers_xjal.callSetupParameters(agent, index);
    this.asyncStationControllers_xjal.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * build() calls this for simple stations in any processing mode other than
   * SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL.
   */
  public ConveyorSimpleAsyncStation_xjal add_asyncStationControllers_xjal(ConveyorSimpleStation<Agent> markup) {
    int index = this.asyncStationControllers_xjal.size();
    ConveyorSimpleAsyncStation_xjal agent = this.newAsyncStation(index);
    agent.markParametersAreSet();
    agent.markup = markup;
    this.asyncStationControllers_xjal.callCreate(agent, index);
    agent.start();
    return agent;
  }

  /**
   * Same removal rule as the other populations.
   */
  public boolean remove_asyncStationControllers_xjal(ConveyorSimpleAsyncStation_xjal agent) {
    if (!this.asyncStationControllers_xjal._remove(agent)) {
      return false;
    } else {
      agent.removeFromFlowchart();
      agent.setDestroyed();
      return true;
    }
  }

  /**
   * The anonymous subclass turns off database logging for every controller of this kind. Adding
   * the agent here is what places it in the population, so callers must not add it again.
   */
  protected ConveyorTurntableController_xjal<Agent> newTurntableController(int index) {
    ConveyorTurntableController_xjal<Agent> agent = new ConveyorTurntableController_xjal<Agent>(this.getEngine(), this, this.turntableControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    // _add happens in the new* methods and nowhere else in this class. Both the add methods and
    // the population's instantiateAgent append agents through them.
    this.turntableControllers._add(agent);
    return agent;
  }

  /**
   * index and parametersTable are ignored. markup is always set from the agent's default-value
   * method, whatever it held before.
   */
  private void setupTurntableController(ConveyorTurntableController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateTurntableController(ConveyorTurntableController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Same as newTurntableController: database logging is turned off through an anonymous subclass,
   * and the agent is appended to turnStationControllers.
   */
  protected ConveyorTurnStationController_xjal<Agent> newTurnStationController(int index) {
    ConveyorTurnStationController_xjal<Agent> agent = new ConveyorTurnStationController_xjal<Agent>(this.getEngine(), this, this.turnStationControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.turnStationControllers._add(agent);
    return agent;
  }

  /**
   * Ignores index and table and assigns the default markup, as the turntable setup does.
   */
  private void setupTurnStationController(ConveyorTurnStationController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateTurnStationController(ConveyorTurnStationController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Logging is turned off and the agent is appended to transferTableControllers.
   */
  protected ConveyorTransferTableController_xjal<Agent> newTransferTableController(int index) {
    ConveyorTransferTableController_xjal<Agent> agent = new ConveyorTransferTableController_xjal<Agent>(this.getEngine(), this, this.transferTableControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.transferTableControllers._add(agent);
    return agent;
  }

  /**
   * Ignores index and table and assigns the default markup.
   */
  private void setupTransferTableController(ConveyorTransferTableController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateTransferTableController(ConveyorTransferTableController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Logging is turned off and the agent is appended to positionControllers.
   */
  protected ConveyorPositionController_xjal<Agent> newPositionController(int index) {
    ConveyorPositionController_xjal<Agent> agent = new ConveyorPositionController_xjal<Agent>(this.getEngine(), this, this.positionControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.positionControllers._add(agent);
    return agent;
  }

  /**
   * Ignores index and table and assigns the default markup.
   */
  private void setupPositionController(ConveyorPositionController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreatePositionController(ConveyorPositionController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Every path controller, whether for a network path or a transition, is constructed here.
   */
  protected ConveyorPathController_xjal<Agent> newPathController(int index) {
    ConveyorPathController_xjal<Agent> agent = new ConveyorPathController_xjal<Agent>(this.getEngine(), this, this.pathControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.pathControllers._add(agent);
    return agent;
  }

  /**
   * Ignores index and table and assigns the default markup.
   */
  private void setupPathController(ConveyorPathController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreatePathController(ConveyorPathController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Logging is turned off and the agent is appended to splitControllers.
   */
  protected ConveyorSplitController_xjal<Agent> newSplitController(int index) {
    ConveyorSplitController_xjal<Agent> agent = new ConveyorSplitController_xjal<Agent>(this.getEngine(), this, this.splitControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.splitControllers._add(agent);
    return agent;
  }

  /**
   * Assigns conveyor, the split controller's parameter, from its default-value method.
   */
  private void setupSplitController(ConveyorSplitController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.conveyor = agent._conveyor_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateSplitController(ConveyorSplitController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Logging is turned off and the agent is appended to mergeControllers.
   */
  protected ConveyorMergeController_xjal<Agent> newMergeController(int index) {
    ConveyorMergeController_xjal<Agent> agent = new ConveyorMergeController_xjal<Agent>(this.getEngine(), this, this.mergeControllers) {
      @Override
      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
      }
    };
    this.mergeControllers._add(agent);
    return agent;
  }

  /**
   * Assigns conveyor from the merge controller's default-value method.
   */
  private void setupMergeController(ConveyorMergeController_xjal<Agent> agent, int index, TableInput parametersTable) {
    agent.conveyor = agent._conveyor_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateMergeController(ConveyorMergeController_xjal<Agent> agent, int index, TableInput parametersTable) {
  }

  /**
   * Batch and async stations are created from their plain classes, without the logging override
   * the other controller kinds use.
   */
  protected ConveyorSimpleBatchStation_xjal newBatchStation(int index) {
    // Constructed with this system as owner and the batch population, then appended to it.
    ConveyorSimpleBatchStation_xjal agent = new ConveyorSimpleBatchStation_xjal(this.getEngine(), this, this.batchStationControllers_xjal);
    this.batchStationControllers_xjal._add(agent);
    return agent;
  }

  /**
   * Ignores index and table and assigns the default markup.
   */
  private void setupBatchStation(ConveyorSimpleBatchStation_xjal agent, int index, TableInput parametersTable) {
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateBatchStation(ConveyorSimpleBatchStation_xjal agent, int index, TableInput parametersTable) {
  }

  protected ConveyorSimpleAsyncStation_xjal newAsyncStation(int index) {
    // Constructed with this system as owner and the async population, then appended to it.
    ConveyorSimpleAsyncStation_xjal agent = new ConveyorSimpleAsyncStation_xjal(this.getEngine(), this, this.asyncStationControllers_xjal);
    this.asyncStationControllers_xjal._add(agent);
    return agent;
  }

  private void setupAsyncStation(ConveyorSimpleAsyncStation_xjal agent, int index, TableInput parametersTable) {
    // Ignores index and table and assigns the default markup.
    agent.markup = agent._markup_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void beforeCreateAsyncStation(ConveyorSimpleAsyncStation_xjal agent, int index, TableInput parametersTable) {
    // Called from callCreate and from doCreate, so the environment is set before both create() and
    // createAsEmbedded.
    agent.setEnvironment(this);
  }

  /**
   * Map lookups return null for elements that build() never registered, including every lookup
   * made before build() runs.
   */
  ConveyorPathController_xjal getPathController(ConveyorPath<?> path) {
    return this.pathControllerByPath.get(path);
  }

  /**
   * The returned controller is a batch or async station depending on the processing mode the
   * station had when build() ran.
   */
  ConveyorSimpleStation_xjal getSimpleStationController(ConveyorSimpleStation<?> station) {
    return this.simpleStationControllerByStation.get(station);
  }

  /**
   * Null until build() has processed the turntable node.
   */
  ConveyorTurntableController_xjal getTurntableController(ConveyorTurntable<?> turntable) {
    return this.turntableControllerByTurntable.get(turntable);
  }

  /**
   * Finds the turn station controller by scanning the population for the one whose markup is this
   * exact station, by reference. Returns null when none matches.
   */
  ConveyorTurnStationController_xjal getTurnStationController(ConveyorTurnStation<?> station) {
    return (ConveyorTurnStationController_xjal)this.turnStationControllers.findFirst((s) -> {
      return s.markup == station;
    });
  }

  /**
   * Null until build() has processed the transfer table node.
   */
  ConveyorTransferTableController_xjal getTransferTableController(ConveyorTransferTable<?> table) {
    return this.transferTableControllerByTable.get(table);
  }

  /**
   * Builds one controller per markup element of the network, and must run after the network is
   * set. Each path controller is created and mapped before its stations, positions and spurs are
   * handled, because split and merge controllers are attached to it. A path controller's own
   * build() runs only after all of those are in place.
   */
  @Override
  void build() {
    // The superclass build runs before the network check, so it still runs when the network is
    // missing.
    super.build();
    // A missing network fails here with a NullPointerException before any controller is created,
    // so the populations stay untouched.
    Objects.requireNonNull(this.network);
    this.network.getRelatedNetworks();
    // Paths are visited in the order the network returns them. That order becomes the index order
    // in pathControllers and the insertion order of pathControllerByPath.
    Iterator pathIterator = this.network.paths().iterator();

    // Example: with paths A and then B, where A has one qualifying spur with transition T,
    // pathControllers ends as [A, T, B] and the builds run in the order T, A, B.
    while(pathIterator.hasNext()) {
      ConveyorPath path = (ConveyorPath)pathIterator.next();
      // The controller is created and started here but is built only at the end of this iteration.
      ConveyorPathController_xjal c = this.add_pathControllers(path);
      // If the same path object is reached twice, the map keeps only the later controller, while
      // both controllers stay in pathControllers.
      this.pathControllerByPath.put(path, c);
      Iterator elementIterator = path.getStations().iterator();

      while(elementIterator.hasNext()) {
        ConveyorStation station = (ConveyorStation)elementIterator.next();
        // Only simple stations get a controller here; other station kinds on the path are skipped.
        if (station instanceof ConveyorSimpleStation) {
          ConveyorSimpleStation s = (ConveyorSimpleStation)station;
          ConveyorSimpleStation_xjal sc = null;
          // Stations in SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL mode get a batch controller;
          // every other mode gets an async controller. Both kinds go into one map keyed by
          // station.
          if (s.getProcessingMode() == SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL) {
            sc = this.add_batchStationControllers_xjal(s);
          } else {
            sc = this.add_asyncStationControllers_xjal(s);
          }

          this.simpleStationControllerByStation.put(s, sc);
          // A station controller is built as soon as it is created, before its path controller's
          // build().
          sc.build();
        }
      }

      // The iterator variable is reused for a second element type. Each position on the path gets
      // its own controller, built immediately.
      elementIterator = path.getPositionsOnConveyor().iterator();

      while(elementIterator.hasNext()) {
        PositionOnConveyor position = (PositionOnConveyor)elementIterator.next();
        // Positions are added after all simple stations of the same path, so on each path their
        // controllers follow that path's station controllers.
        ConveyorPositionController_xjal pc = this.add_positionControllers(position);
        this.positionControllerByPosition.put(position, pc);
        pc.build();
      }

      elementIterator = path.getSpurs().iterator();

      while(elementIterator.hasNext()) {
        ConveyorSpur spur = (ConveyorSpur)elementIterator.next();
        MarkupPort port = spur.getPairedPort();
        // A spur is handled only when its paired port is a ConveyorPortImpl with at least one
        // incoming or outgoing path. Otherwise it gets no transition controller, and no split or
        // merge controller is created for it.
        if (port instanceof ConveyorPortImpl) {
          ConveyorPortImpl pairedPort = (ConveyorPortImpl)port;
          // Example: spur s1 whose port has only incoming paths and spur s2 whose port has only
          // outgoing paths give the path a merge controller from s1 and a split controller from
          // s2.
          if (!pairedPort.getOutgoingPaths().isEmpty() || !pairedPort.getIncomingPaths().isEmpty()) {
            // A path has at most one split controller, however many spurs lead off it. The first
            // spur whose paired port has outgoing paths creates it, and later spurs reuse it.
            if (c.getSplitController() == null && !pairedPort.getOutgoingPaths().isEmpty()) {
              // The split controller's conveyor is the owning path, not the spur's transition.
              ConveyorSplitController_xjal spc = this.add_splitControllers(path);
              this.splitControllerByPath.put(path, spc);
              c.setSplitController(spc);
            }

            // Likewise, a path has at most one merge controller, created by the first spur whose
            // paired port has incoming paths.
            if (c.getMergeController() == null && !pairedPort.getIncomingPaths().isEmpty()) {
              // The merge controller also gets the owning path.
              ConveyorMergeController_xjal mpc = this.add_mergeControllers(path);
              this.mergeControllerByPath.put(path, mpc);
              c.setMergeController(mpc);
            }

            // Every qualifying spur adds a path controller for its transition path. That
            // controller is built at once, ahead of the owning path's controller.
            ConveyorPath transition = spur.getTransition();
            // Transition controllers never get split or merge controllers, because only the outer
            // path's controller c receives them.
            ConveyorPathController_xjal tpc = this.add_pathControllers(transition);
            this.pathControllerByPath.put(transition, tpc);
            tpc.build();
          }
        }
      }

      // By now c holds whatever split and merge controllers were set above, and no others.
      c.build();
    }

    // Merge controllers are built only after every path controller exists and is built, and before
    // any split controller. Both loops cover every member of each population, including ones added
    // before build() ran.
    this.mergeControllers.forEach((mc) -> {
      mc.build();
    });
    this.splitControllers.forEach((sc) -> {
      sc.build();
    });
    // Nodes are processed after all paths, so path controllers exist for the paths the nodes join.
    // For each node, the controllers of its transition paths are created and built before the
    // node's own controller.
    Iterator nodeIterator = this.network.nodes().iterator();

    while(nodeIterator.hasNext()) {
      ConveyorNode node = (ConveyorNode)nodeIterator.next();
      ConveyorPathController_xjal transitionController;
      Iterator transitionIterator;
      ConveyorPath transition;
      // A node that is none of these three types is skipped and gets no controller.
      if (node instanceof ConveyorTurntable) {
        ConveyorTurntable t = (ConveyorTurntable)node;
        transitionIterator = t.getTransitions().iterator();

        while(transitionIterator.hasNext()) {
          transition = (ConveyorPath)transitionIterator.next();
          transitionController = this.add_pathControllers(transition);
          this.pathControllerByPath.put(transition, transitionController);
          transitionController.build();
        }

        ConveyorTurntableController_xjal tc = this.add_turntableControllers(t);
        this.turntableControllerByTurntable.put(t, tc);
        tc.build();
      } else if ((Object)node instanceof ConveyorTurnStation) {
        ConveyorTurnStation t = (ConveyorTurnStation)(Object)node;
        transitionIterator = t.getTransitions().iterator();

        while(transitionIterator.hasNext()) {
          transition = (ConveyorPath)transitionIterator.next();
          transitionController = this.add_pathControllers(transition);
          this.pathControllerByPath.put(transition, transitionController);
          transitionController.build();
        }

        ConveyorTurnStationController_xjal tc = this.add_turnStationControllers(t);
        this.turnStationControllerByStation.put(t, tc);
        tc.build();
      } else if (node instanceof ConveyorTransferTable) {
        ConveyorTransferTable t = (ConveyorTransferTable)node;
        transitionIterator = t.getTransitions().iterator();

        while(transitionIterator.hasNext()) {
          transition = (ConveyorPath)transitionIterator.next();
          transitionController = this.add_pathControllers(transition);
          this.pathControllerByPath.put(transition, transitionController);
          transitionController.build();
        }

        ConveyorTransferTableController_xjal tc = this.add_transferTableControllers(t);
        this.transferTableControllerByTable.put(t, tc);
        tc.build();
      }
    }

  }

  /**
   * Null for positions that build() has not registered.
   */
  ConveyorPositionController_xjal getPositionController(PositionOnConveyor<?> position) {
    return this.positionControllerByPosition.get(position);
  }

  /**
   * Null for a path with no spur whose paired port has outgoing paths, and for every transition
   * path.
   */
  ConveyorSplitController_xjal getSplitController(ConveyorPath<?> path) {
    return this.splitControllerByPath.get(path);
  }

  /**
   * Null for a path with no spur whose paired port has incoming paths, and for every transition
   * path.
   */
  ConveyorMergeController_xjal getMergeController(ConveyorPath<?> path) {
    return this.mergeControllerByPath.get(path);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  @MireMexInternalCodegenAPI
  private void initLevelElements() {
    // Adds an empty element array, so the level starts with no elements.
    this.level.addAll(new LevelElement[0]);
  }

  @Override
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
   * The new level is appended after the superclass levels. afterLevelsCreated runs only once the
   * combined array is stored.
   */
  private void createLevels() {
    this.level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
    // Example: with two superclass levels, levels holds those two followed by level at index 2.
    this.levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level});
    this.afterLevelsCreated();
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    // Returns the inherited presentation group, which doCreate initializes with level.
    return this.presentation;
  }

  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    // Returns the inherited icon group, which doCreate initializes with descriptors and zero
    // offsets.
    return this.icon;
  }

  /**
   * Levels are created here, so getLevels() and doCreate rely on this constructor or on
   * instantiateBaseStructure_xjal having run.
   */
  public ConveyorSystem_xjal(Engine _engine, Agent owner, AgentList<? extends ConveyorSystem_xjal> population) {
    // Superclass construction completes before this class creates its levels.
    super(_engine, owner, population);
    this.initBaseStructure();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    // initOwnerDependent is empty here, so only the superclass reacts to a new owner.
    super.onOwnerChanged_xjal();
    this.initOwnerDependent();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    // Runs initBaseStructure again, which creates a fresh level and a fresh levels array.
    super.instantiateBaseStructure_xjal();
    this.initBaseStructure();
  }

  @MireMexInternalCodegenAPI
  private void initBaseStructure() {
    this.createLevels();
    this.initOwnerDependent();
  }

  @MireMexInternalCodegenAPI
  private void initOwnerDependent() {
  }

  /**
   * Creates no levels; initBaseStructure runs later through instantiateBaseStructure_xjal.
   */
  public ConveyorSystem_xjal() {
  }

  /**
   * Marks parameters as set so the given network is not replaced by the null default.
   */
  public ConveyorSystem_xjal(ConveyorNetwork _network) {
    this.markParametersAreSet();
    this.network = _network;
  }

  @MireMexInternalCodegenAPI
  private void resetCreateState() {
  }

  /**
   * Runs the create phase. The level is initialized before the presentation group that receives
   * it. Then each population's current members are created in a fixed order: turntables, turn
   * stations, transfer tables, positions, paths, splits, merges, batch stations, async stations.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    this.resetCreateState();
    // initPlainVariables is empty here; it also runs from setupPlainVariables_xjal.
    this.initPlainVariables();
    this.onPreCreate();
    this.initLevelElements();
    this.level.initialize();
    // The level is the single extra argument passed to the presentation group.
    this.presentation.initialize_xjal(false, false, new Object[]{this.level});
    this.resetCreateState();
    // The icon's element descriptors are read from the element property stored under this class's
    // icon key.
    this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.ConveyorSystem_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
    this.icon.setIconOffsets(0.0D, 0.0D);

    // Each member present at this point has its setup method applied before createAsEmbedded. That
    // setup assigns markup, or conveyor for splits and merges, from the agent's default-value
    // method.
    for(int index = 0; index < this.turntableControllers.size(); ++index) {
      ConveyorTurntableController_xjal agent = (ConveyorTurntableController_xjal)this.turntableControllers.get(index);
      // No parameter table is used, so both hooks receive null.
      this.setupTurntableController(agent, index, (TableInput)null);
      this.beforeCreateTurntableController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.turnStationControllers.size(); ++index) {
      ConveyorTurnStationController_xjal agent = (ConveyorTurnStationController_xjal)this.turnStationControllers.get(index);
      this.setupTurnStationController(agent, index, (TableInput)null);
      this.beforeCreateTurnStationController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.transferTableControllers.size(); ++index) {
      ConveyorTransferTableController_xjal agent = (ConveyorTransferTableController_xjal)this.transferTableControllers.get(index);
      this.setupTransferTableController(agent, index, (TableInput)null);
      this.beforeCreateTransferTableController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.positionControllers.size(); ++index) {
      ConveyorPositionController_xjal agent = (ConveyorPositionController_xjal)this.positionControllers.get(index);
      this.setupPositionController(agent, index, (TableInput)null);
      this.beforeCreatePositionController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.pathControllers.size(); ++index) {
      ConveyorPathController_xjal agent = (ConveyorPathController_xjal)this.pathControllers.get(index);
      this.setupPathController(agent, index, (TableInput)null);
      this.beforeCreatePathController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.splitControllers.size(); ++index) {
      ConveyorSplitController_xjal agent = (ConveyorSplitController_xjal)this.splitControllers.get(index);
      this.setupSplitController(agent, index, (TableInput)null);
      this.beforeCreateSplitController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.mergeControllers.size(); ++index) {
      ConveyorMergeController_xjal agent = (ConveyorMergeController_xjal)this.mergeControllers.get(index);
      this.setupMergeController(agent, index, (TableInput)null);
      this.beforeCreateMergeController(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    for(int index = 0; index < this.batchStationControllers_xjal.size(); ++index) {
      ConveyorSimpleBatchStation_xjal agent = (ConveyorSimpleBatchStation_xjal)this.batchStationControllers_xjal.get(index);
      this.setupBatchStation(agent, index, (TableInput)null);
      this.beforeCreateBatchStation(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    // Only the async station population gets this system as its environment.
    // beforeCreateAsyncStation repeats that for each member.
    this.asyncStationControllers_xjal.setEnvironment(this);

    for(int index = 0; index < this.asyncStationControllers_xjal.size(); ++index) {
      ConveyorSimpleAsyncStation_xjal agent = (ConveyorSimpleAsyncStation_xjal)this.asyncStationControllers_xjal.get(index);
      this.setupAsyncStation(agent, index, (TableInput)null);
      this.beforeCreateAsyncStation(agent, index, (TableInput)null);
      agent.createAsEmbedded();
    }

    // Initial conditions are applied after every embedded controller has been created, and
    // onPostCreate runs last.
    this.setupInitialConditions_xjal(ConveyorSystem_xjal.class);
    this.onPostCreate();
  }

  /**
   * The system's own start runs first. Then every controller is started in the same population
   * order used by doCreate.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // The raw iterator yields Agent, and each member starts as an embedded agent.
    Iterator iterator = this.turntableControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.turnStationControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.transferTableControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.positionControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    // Transition path controllers belong to this population, so they start together with the
    // network path controllers.
    iterator = this.pathControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.splitControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.mergeControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.batchStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

    iterator = this.asyncStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.startAsEmbedded();
    }

  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    // This class's plain variables are set after the superclass's. initPlainVariables is empty
    // here.
    super.setupPlainVariables_xjal();
    this.initPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

  /**
   * Returns null whenever the owner is not MHLSettings, including when there is no owner.
   */
  public MHLSettings get_MHLSettings() {
    Agent owner = this.getOwner();
    return owner instanceof MHLSettings ? (MHLSettings)owner : null;
  }

  /**
   * The superclass may return null, in which case a fresh list is used. All nine populations are
   * appended in the same order as in doCreate.
   */
  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> embeddedObjects = super.getEmbeddedObjects();
    if (embeddedObjects == null) {
      // A LinkedList is used only when the superclass returns null; otherwise the populations are
      // appended to the superclass list.
      embeddedObjects = new LinkedList();
    }

    embeddedObjects.add(this.turntableControllers);
    embeddedObjects.add(this.turnStationControllers);
    embeddedObjects.add(this.transferTableControllers);
    embeddedObjects.add(this.positionControllers);
    embeddedObjects.add(this.pathControllers);
    embeddedObjects.add(this.splitControllers);
    embeddedObjects.add(this.mergeControllers);
    embeddedObjects.add(this.batchStationControllers_xjal);
    embeddedObjects.add(this.asyncStationControllers_xjal);
    return embeddedObjects;
  }

  @Override
  public AgentList<? extends ConveyorSystem_xjal> getPopulation() {
    // Narrows the inherited population to the ConveyorSystem_xjal element type with an unchecked
    // cast.
    return (AgentList<? extends ConveyorSystem_xjal>)super.getPopulation();
  }

  @Override
  public List<? extends ConveyorSystem_xjal> agentsInRange(double range) {
    // Narrows the inherited result the same way, with an unchecked cast.
    return (List<? extends ConveyorSystem_xjal>)super.agentsInRange(range);
  }

  /**
   * The system itself never logs to the database.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType loggingType) {
    return false;
  }

  /**
   * Controllers are destroyed before the system's own onDestroy, in the same population order as
   * creation.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Each member's onDestroy is called directly. Unlike the remove methods, this loop calls
    // neither _remove nor setDestroyed.
    Iterator iterator = this.turntableControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.turnStationControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.transferTableControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.positionControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.pathControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.splitControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.mergeControllers.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.batchStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    iterator = this.asyncStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent agent = (Agent)iterator.next();
      agent.onDestroy();
    }

    // The superclass onDestroy runs last, after every controller.
    super.onDestroy();
  }

  /**
   * The system finishes before its controllers, the reverse of onDestroy, which tears children
   * down first.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    // The members finish in the same population order as in doCreate.
    Iterator iterator = this.turntableControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.turnStationControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.transferTableControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.positionControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.pathControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.splitControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.mergeControllers.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.batchStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

    iterator = this.asyncStationControllers_xjal.iterator();

    while(iterator.hasNext()) {
      Agent iterator_agent = (Agent)iterator.next();
      iterator_agent.doFinish();
    }

  }

  /**
   * Population for async station controllers. Instantiation, setup and pre-create steps delegate
   * to the enclosing system, and presentation is disabled.
   */
  public class _asyncStationControllers_xjal_Population extends AgentArrayList<ConveyorSimpleAsyncStation_xjal> {
    /**
     * The owner is the enclosing system, passed as this from the field initializer.
     */
    _asyncStationControllers_xjal_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorSimpleAsyncStation_xjal instantiateAgent(int index) {
      // Goes through newAsyncStation, which also appends the agent to this population.
      return ConveyorSystem_xjal.this.newAsyncStation(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorSimpleAsyncStation_xjal agent, int index, TableInput parametersTable) {
      // Assigns the default markup; parametersTable is passed on but ignored.
      ConveyorSystem_xjal.this.setupAsyncStation(agent, index, parametersTable);
    }

    /**
     * The pre-create hook always runs before the agent's own create(), so the environment is set
     * when create() starts.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorSimpleAsyncStation_xjal agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateAsyncStation(agent, index, argsTable);
      agent.create();
    }

    /**
     * Not marked as an override. Reports presentation as off for this population.
     */
    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for batch station controllers. It delegates like the async population, but its
   * pre-create hook is empty, so no environment is set.
   */
  public class _batchStationControllers_xjal_Population extends AgentArrayList<ConveyorSimpleBatchStation_xjal> {
    _batchStationControllers_xjal_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorSimpleBatchStation_xjal instantiateAgent(int index) {
      // Goes through newBatchStation, which appends the agent here.
      return ConveyorSystem_xjal.this.newBatchStation(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorSimpleBatchStation_xjal agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupBatchStation(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorSimpleBatchStation_xjal agent, int index, TableInput argsTable) {
      // The empty pre-create hook runs, then create().
      ConveyorSystem_xjal.this.beforeCreateBatchStation(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for merge controllers. Its setup assigns conveyor from the default rather than
   * markup.
   */
  public class _mergeControllers_Population extends AgentArrayList<ConveyorMergeController_xjal<Agent>> {
    _mergeControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorMergeController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newMergeController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newMergeController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorMergeController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupMergeController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorMergeController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateMergeController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for path controllers, holding both network path controllers and transition
   * controllers.
   */
  public class _pathControllers_Population extends AgentArrayList<ConveyorPathController_xjal<Agent>> {
    _pathControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorPathController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newPathController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newPathController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorPathController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupPathController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorPathController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreatePathController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for position controllers, one per position in build() order.
   */
  public class _positionControllers_Population extends AgentArrayList<ConveyorPositionController_xjal<Agent>> {
    _positionControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorPositionController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newPositionController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newPositionController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorPositionController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupPositionController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorPositionController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreatePositionController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for split controllers. Its setup assigns conveyor from the default.
   */
  public class _splitControllers_Population extends AgentArrayList<ConveyorSplitController_xjal<Agent>> {
    _splitControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorSplitController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newSplitController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newSplitController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorSplitController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupSplitController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorSplitController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateSplitController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for transfer table controllers, filled from the node loop of build().
   */
  public class _transferTableControllers_Population extends AgentArrayList<ConveyorTransferTableController_xjal<Agent>> {
    _transferTableControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorTransferTableController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newTransferTableController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newTransferTableController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorTransferTableController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupTransferTableController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorTransferTableController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateTransferTableController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for turn station controllers. getTurnStationController searches it by markup
   * reference.
   */
  public class _turnStationControllers_Population extends AgentArrayList<ConveyorTurnStationController_xjal<Agent>> {
    _turnStationControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorTurnStationController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newTurnStationController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newTurnStationController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorTurnStationController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupTurnStationController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorTurnStationController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateTurnStationController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }

  /**
   * Population for turntable controllers, filled from the node loop of build().
   */
  public class _turntableControllers_Population extends AgentArrayList<ConveyorTurntableController_xjal<Agent>> {
    _turntableControllers_Population(Agent owner) {
      super(owner);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ConveyorTurntableController_xjal<Agent> instantiateAgent(int index) {
      // Goes through newTurntableController, which turns logging off and appends the agent.
      return ConveyorSystem_xjal.this.newTurntableController(index);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callSetupParameters(ConveyorTurntableController_xjal<Agent> agent, int index, TableInput parametersTable) {
      ConveyorSystem_xjal.this.setupTurntableController(agent, index, parametersTable);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void callCreate(ConveyorTurntableController_xjal<Agent> agent, int index, TableInput argsTable) {
      ConveyorSystem_xjal.this.beforeCreateTurntableController(agent, index, argsTable);
      agent.create();
    }

    @MireMexInternalCodegenAPI
    public boolean isPresentationEnabled() {
      return false;
    }
  }
}
