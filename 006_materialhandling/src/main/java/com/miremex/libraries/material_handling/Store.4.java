package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.WrapUpPolicy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Composite block that builds and wires its inner flowchart blocks. Every callback of an inner
 * block is forwarded to a Store method, so behaviour is changed here rather than in the anonymous
 * subclasses.
 */
public class Store<T extends Agent> extends MHLBlock_xjal {

  /**
   * Read only when ReleaseTransporter defaults are applied.
   */
  public ReleaseTransporter.DestinationType releaseDestinationType;
  public boolean movingGoHome;
  public boolean customizeResourceChoice;

  /**
   * One record per agent. LinkedHashMap keeps insertion order, so iteration visits agents in the
   * order they were first recorded. An agent key that is put again keeps its original position.
   */
  private LinkedHashMap<T, Store<T>.AgentRecord> agentRecords = new LinkedHashMap<>();

  /**
   * Static, so every Store instance shares one descriptor map built from Store.class.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Store.class);

    public Seize<T> seize;

  @MireMexInternalAPI
  public Release<T> release;

  public SelectOutputIn<T> selectOutputIn1;
  public SelectOutputIn<T> selectOutputIn2;
  /**
   * Typed on Agent rather than T, unlike the other two selectors.
   */
  public SelectOutputIn<Agent> selectStoragePutLogic;

  /**
   * Entry port of the composite block.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  /**
   * Exit port of the composite block.
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  protected Seize<T> instantiate_seize_xjal() {
    // Inside each anonymous block, "this" is the inner block and "Store.this" is the enclosing
    // Store. Every callback passes the block itself, so one Store method can serve several inner
    // blocks and tell them apart by that first argument.
    return new Seize<T>(getEngine(), this, null) {
        @Override
        public ResourcePool[][] resourceSets(T t) {
            return Store.this.resourceSetsOf(this, t);
        }

        @Override
        public boolean sendResources(T t, Agent resource) {
            return Store.this.sendResourcesOf(this, t, resource);
        }

        @Override
        public boolean attachResources(T t, Agent resource) {
            return Store.this.attachResourcesOf(this, t, resource);
        }

        @Override
        public double priority(T t) {
            return Store.this.seizePriorityOf(this, t);
        }

        @Override
        public boolean taskMayPreemptOtherTasks(T t) {
            return Store.this.seizeMayPreempt(this, t);
        }

        @Override
        public TaskPreemptionPolicy taskPreemptionPolicy(T t) {
            return Store.this.seizeTaskPreemptionPolicy(this, t);
        }

        @Override
        public boolean resourceChoiceCondition(T t, Agent resource, ResourcePool pool) {
            return Store.this.resourceChoiceOf(this, t, resource, pool);
        }

        @Override
        public ResourceSelectionMode resourceSelectionMode(T t, ResourcePool pool) {
            return Store.this.resourceSelectionModeOf(this, t, pool);
        }

        @Override
        public double resourceRating(Agent resource, T t) {
            return Store.this.resourceRatingOf(this, resource, t);
        }

        @Override
        public boolean resourceComparison(Agent resource1, Agent resource2, T t) {
            return Store.this.resourceComparisonOf(this, resource1, resource2, t);
        }

        @Override
        public Release canceledUnitsRelease(T t, Agent resource) {
            return Store.this.canceledUnitsReleaseOf(this, t, resource);
        }

        @Override
        public void onSeizeUnit(T t, Agent resource) {
            Store.this.seizeUnit(this, t, resource);
        }

        @Override
        public void onPrepareUnit(T t, Agent resource) {
            Store.this.seizePrepare(this, t, resource);
        }

        @Override
        public void onRemove(T t) {
            Store.this.seizeRemove(this, t);
        }

        @Override
        public void onTaskSuspended(T t, Agent resource) {
            Store.this.seizeSuspended(this, t, resource);
        }

        @Override
        public void onTaskResumed(T t, Agent resource) {
            Store.this.seizeResumed(this, t, resource);
        }
    };
}

/**
 * Most fields take the Seize block's own defaults. The lines that assign constants or Store fields
 * are the deliberate deviations.
 */
private void applySeizeDefaults(Seize<T> block, TableInput table){
    block.seizeFromOnePool = block._seizeFromOnePool_DefaultValue_xjal();
    block.seizePolicy = block._seizePolicy_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    // Fixed to true, unlike most fields here that take the Seize default. The capacity default
    // assigned just above is still stored on the block.
    block.maximumCapacity = true;
    block.destinationType = block._destinationType_DefaultValue_xjal();
    block.entityLocationQueue = block._entityLocationQueue_DefaultValue_xjal();
    // Fixed: agents whose task is terminated are removed from the flowchart rather than following
    // the default handling.
    block.terminatedTaskProcessing = Seize.TERMINATED_REMOVE_FROM_FLOWCHART;
    block.suspendResumeEntities = block._suspendResumeEntities_DefaultValue_xjal();
    // Copied from the Store field when defaults are applied. Changing
    // Store.customizeResourceChoice later does not reach this Seize unless the defaults are
    // applied again.
    block.customizeResourceChoice = customizeResourceChoice;
    block.taskStartBlocksAreConnected = block._taskStartBlocksAreConnected_DefaultValue_xjal();
    block.taskStartBlocks = block._taskStartBlocks_DefaultValue_xjal();
    block.enableTimeout = block._enableTimeout_DefaultValue_xjal();
    block.enablePreemption = block._enablePreemption_DefaultValue_xjal();
    // Fixed: canceled units go through release wrap-up instead of the default canceled-unit
    // behaviour.
    block.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishSeizeSetup(Seize<T> block, TableInput table){
}

/**
 * Transfer typed on Agent. Every entering agent is passed to plainTransferEnter.
 */
protected PlainTransfer<Agent> instantiate_plainTransfer_xjal() {
    return new PlainTransfer<Agent>(getEngine(), this, null) {
        public void onEnter(Agent t) {
            Store.this.plainTransferEnter(this, t);
        }
    };
}

private void applyPlainTransferDefaults(PlainTransfer<Agent> block, TableInput table){
}

@MireMexInternalCodegenAPI
private void finishPlainTransferSetup(PlainTransfer<Agent> block, TableInput table){
}

/**
 * Crane seize whose crane choice, target point, priority and safe height all come from Store
 * methods.
 */
protected SeizeCrane<T> instantiate_seizeCr_xjal() {
    return new SeizeCrane<T>(getEngine(), this, null) {

        @Override
        public Crane crane(T agent) {
            return Store.this.craneOf(this, agent);
        }

        @Override
        public double destinationX(T agent) {
            return Store.this.craneDestinationX(this, agent);
        }

        @Override
        public double destinationY(T agent) {
            return Store.this.craneDestinationY(this, agent);
        }

        @Override
        public double destinationZ(T agent) {
            return Store.this.craneDestinationZ(this, agent);
        }

        @Override
        public double priority(T agent) {
            return Store.this.craneSeizePriority(this, agent);
        }

        @Override
        public double safeHeight(Agent agent, Crane crane) {
            return Store.this.craneSafeHeight(this, agent, crane);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_safeHeight() {
            // Values returned by craneSafeHeight are read in meters. For example, a return of 2.5
            // means 2.5 meters whatever units the model uses elsewhere.
            return METER;
        }

        @Override
        public void onEnter(T agent) {
            Store.this.craneSeizeEnter(this, agent);
        }

        @Override
        public void onRemove(T agent) {
            Store.this.craneSeizeRemove(this, agent);
        }

        @Override
        public void onSeize(T agent, Crane crane) {
            Store.this.craneSeizeUnit(this, agent, crane);
        }
    };
}

private void applySeizeCraneDefaults(SeizeCrane<T> block, TableInput table){
    // Destination is given as coordinates, so only the destinationX, Y and Z callbacks decide
    // where the crane goes.
    block.destinationType = SeizeCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishSeizeCraneSetup(SeizeCrane<T> block, TableInput table){
}

/**
 * Crane move whose target point, level and safe height all come from Store methods.
 */
protected MoveByCrane<T> instantiate_moveByCrane_xjal() {
    return new MoveByCrane<T>(getEngine(), this, null) {
        @Override
        public double destinationX(T agent) {
            return Store.this.moveByCraneDestinationX(this, agent);
        }

        @Override
        public double destinationY(T agent) {
            return Store.this.moveByCraneDestinationY(this, agent);
        }

        @Override
        public double destinationZ(T agent) {
            return Store.this.moveByCraneDestinationZ(this, agent);
        }

        @Override
        public Level destinationLevel(T agent) {
            return Store.this.moveByCraneDestinationLevel(this, agent);
        }

        @Override
        public double safeHeight(T agent, Crane crane) {
            return Store.this.moveByCraneSafeHeight(this, agent, crane);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_safeHeight() {
            // moveByCraneSafeHeight results are read in meters.
            return METER;
        }

        @Override
        public void onRemove(T agent) {
            Store.this.moveByCraneRemove(this, agent);
        }
    };
}

private void applyMoveByCraneDefaults(MoveByCrane<T> block, TableInput table){
    // Coordinate destination, so moveByCraneDestinationX, Y and Z are the values that matter here.
    block.destinationType = MoveByCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
    // The crane is neither seized nor released by this block. Both flags stay off, so crane
    // ownership has to be handled by other blocks, such as the SeizeCrane built above.
    block.seizeCrane = false;
    block.releaseCrane = false;
}

@MireMexInternalCodegenAPI
private void finishMoveByCraneSetup(MoveByCrane<T> block, TableInput table){
}

/**
 * The transporter release forwards every destination variant to Store. Which callbacks are
 * consulted depends on destinationType.
 */
protected ReleaseTransporter<T> instantiate_releaseTrans_xjal() {
    return new ReleaseTransporter<T>(getEngine(), this, null) {
        @Override
        public ReleaseTransporter.TransporterReleaseMovingPolicy movingPolicy(Agent t) {
            // Per-agent moving policy, passed the releasing block itself.
            return Store.this.resolveReleaseMovingPolicy(this, t);
        }

        @Override
        public Path destinationPath(Agent t) {
            return Store.this.resolveReleasePath(this, t);
        }

        @Override
        public boolean destinationPathOffsetFromBeginning(Agent t) {
            return Store.this.resolveReleasePathOffsetFromBeginning(this, t);
        }

        @Override
        public double destinationPathOffset(Agent t) {
            return Store.this.resolveReleasePathOffset(this, t);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
            // resolveReleasePathOffset results are read in meters.
            return METER;
        }

        @Override
        public Attractor destinationAttractor(Agent t) {
            return Store.this.resolveReleaseAttractor(this, t);
        }

        @Override
        public Node destinationNode(Agent t) {
            return Store.this.resolveReleaseNode(this, t);
        }

        @Override
        public ConveyorPath destinationConveyor(Agent t) {
            return Store.this.resolveReleaseConveyor(this, t);
        }

        @Override
        public boolean destinationConveyorOffsetFromBeginning(Agent t) {
            return Store.this.resolveReleaseConveyorOffsetFromBeginning(this, t);
        }

        @Override
        public double destinationConveyorOffset(Agent t) {
            return Store.this.resolveReleaseConveyorOffset(this, t);
        }

        @MireMexInternalCodegenAPI
        @Override
        public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
            // resolveReleaseConveyorOffset results are read in meters.
            return METER;
        }

        @Override
        public PositionOnConveyor destinationPositionOnConveyor(Agent t) {
            return Store.this.resolveReleasePositionOnConveyor(this, t);
        }

        @Override
        public ConveyorStation destinationConveyorStation(Agent t) {
            return Store.this.resolveReleaseConveyorStation(this, t);
        }

        @Override
        public double destinationX(Agent t) {
            return Store.this.resolveReleaseX(this, t);
        }

        @Override
        public double destinationY(Agent t) {
            return Store.this.resolveReleaseY(this, t);
        }

        @Override
        public double destinationZ(Agent t) {
            return Store.this.resolveReleaseZ(this, t);
        }

        @Override
        public boolean destinationInNetwork(Agent t) {
            return Store.this.resolveReleaseInNetwork(this, t);
        }

        @Override
        public INetwork destinationNetwork(Agent t) {
            return Store.this.resolveReleaseNetwork(this, t);
        }

        @Override
        public Level destinationLevel(Agent t) {
            return Store.this.resolveReleaseLevel(this, t);
        }

        @Override
        public ReleaseTransporter.TransporterReleaseReturnPolicy returnPolicy(Agent t) {
            return Store.this.resolveReleaseReturnPolicy(this, t);
        }

        // Notified with the agent and the transporter it had seized.
        @Override
        public void onReleaseTransporter(T t, Agent seizedTransporter) {
            Store.this.notifyReleaseTransporter(this, t, seizedTransporter);
        }
    };
}

private void applyReleaseTransporterDefaults(ReleaseTransporter<T> block, TableInput table){
    // The destination type comes from releaseDestinationType at setup time, not from a
    // ReleaseTransporter default. The field must be set before the defaults are applied, or the
    // block gets whatever value it held then.
    block.destinationType = releaseDestinationType;
}

@MireMexInternalCodegenAPI
private void finishReleaseTransporterSetup(ReleaseTransporter<T> block, TableInput table){
}

/**
 * The release delegates go-home, wrap-up and usage-state decisions to Store for each agent and
 * resource pair.
 */
protected Release<T> instantiate_release_xjal() {
    return new Release<T>(getEngine(), this, null) {
        @Override
        public boolean movingGoHome(T agent, Agent resource) {
            return Store.this.releaseMovingGoHome(this, agent, resource);
        }

        @Override
        public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resource) {
            return Store.this.releaseWrapUpPolicy(this, agent, resource);
        }

        @Override
        public double wrapUpTaskPriority(T agent, Agent resource) {
            return Store.this.releaseWrapUpPriority(this, agent, resource);
        }

        @Override
        public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resource) {
            return Store.this.releaseWrapUpPreemption(this, agent, resource);
        }

        @Override
        public ResourceUsageState wrapUpUsageState(T agent, Agent resource) {
            return Store.this.releaseWrapUpUsage(this, agent, resource);
        }

        @Override
        public void onReleaseUnit(T t, Agent resource) {
            Store.this.releaseUnit(this, t, resource);
        }

        @Override
        public void onExit(T t) {
            Store.this.releaseExit(this, t);
        }
    };
}

/**
 * Release mode and linked seize blocks use the Release defaults.
 */
private void applyReleaseDefaults(Release<T> block, TableInput table){
    block.releaseMode = block._releaseMode_DefaultValue_xjal();
    block.seizeBlocks = block._seizeBlocks_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishReleaseSetup(Release<T> block, TableInput table){
    // Speed is fixed at 10 meters per second here rather than taken from a parameter.
    block.setSpeed(10.0, MPS);
}

protected SelectOutputOut<T> instantiate_transporterSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkTransporterSeizeOutput(SelectOutputOut<T> block, TableInput table){
// The transporter, crane, resource and no-resource seize outputs all attach to selectOutputIn1, so
// selectOutputIn1Choice must return one of these four objects.
block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishTransporterSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputIn<T> instantiate_selectOutputIn1_xjal() {
    return new SelectOutputIn<T>(getEngine(), this, null) {
        public SelectOutputOut choice (T t){
            return Store.this.selectOutputIn1Choice(this, t);
        }
    };
}

private void applySelectOutputIn1Defaults(SelectOutputIn<T> block, TableInput table){
    // Exits are picked by selectOutputIn1Choice, not drawn by probability.
    block.conditionIsProbabilistic = false;
    // Marked volatile, so the choice is not treated as fixed per agent.
    block.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void finishSelectOutputIn1Setup(SelectOutputIn<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_craneSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkCraneSeizeOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishCraneSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_resourceSeize_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkResourceSeizeOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishResourceSeizeOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_withoutResource_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkWithoutResourceOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn1;
}

@MireMexInternalCodegenAPI
private void finishWithoutResourceOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_transporterRelease_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

/**
 * The transporter, resource and no-resource release outputs attach to selectOutputIn2, so
 * selectOutputIn2Choice picks among these three.
 */
private void linkTransporterReleaseOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishTransporterReleaseOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_storagePutLogicByCrane_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

/**
 * This output attaches to selectStoragePutLogic, not to either of the two selectors above.
 */
private void linkStoragePutLogicByCraneOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectStoragePutLogic;
}

@MireMexInternalCodegenAPI
private void finishStoragePutLogicByCraneOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_resourceRelease_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkResourceReleaseOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishResourceReleaseOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputOut<T> instantiate_withoutResourceExit_xjal() {
    return new SelectOutputOut(getEngine(), this, null);
}

private void linkWithoutResourceExitOutput(SelectOutputOut<T> block, TableInput table){
    block.selectOutputIn = selectOutputIn2;
}

@MireMexInternalCodegenAPI
private void finishWithoutResourceExitOutput(SelectOutputOut<T> block, TableInput table){
}

protected SelectOutputIn<T> instantiate_selectOutputIn2_xjal() {
    return new SelectOutputIn<T>(getEngine(), this, null) {
        public SelectOutputOut choice (T t){
            return Store.this.selectOutputIn2Choice(this, t);
        }

        // Entry hook runs in addition to the choice callback, letting Store act on each agent that
        // reaches the release selector.
        public void onEnter(T t) {
            Store.this.selectOutputIn2Enter(this, t);
        }
    };
}

private void applySelectOutputIn2Defaults(SelectOutputIn<T> block, TableInput table){
    // Exits are picked by selectOutputIn2Choice, not drawn by probability.
    block.conditionIsProbabilistic = false;
    // Marked volatile like selectOutputIn1, so the choice is not treated as fixed per agent.
    block.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void finishSelectOutputIn2Setup(SelectOutputIn<T> block, TableInput table){
}

/**
 * Rack bay queue whose bay for each agent comes from rackBayOf. The same BayPointer type is handed
 * back on exit.
 */
protected RackBayQueue instantiate_rackBayQueue_xjal() {
    return new RackBayQueue(getEngine(), this, null) {
        public BayPointer bay(Agent agent) {
            return Store.this.rackBayOf(this, agent);
        }

        // Exit hook receives the bay pointer together with the agent, so Store can act on the bay
        // the agent leaves.
        public void onExit(Agent agent, BayPointer pointer) {
            Store.this.rackBayQueueExit(this, agent, pointer);
        }
    };
}

/**
 * Store and accessibility settings use the RackBayQueue defaults.
 */
private void applyRackBayQueueDefaults(RackBayQueue block, TableInput table){
    block.store = block._store_DefaultValue_xjal();
    block.ignoreAccessibility = block._ignoreAccessibility_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void finishRackBayQueueSetup(RackBayQueue block, TableInput table){
}

}
