package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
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
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.modules.rack_system_module.RackReservation;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.WrapUpPolicy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block that stores agents into storage cells. It seizes a resource, transporter or crane, runs
 * the rack put, then releases what was seized. Per-agent data lives in agentStates from entry
 * until the agent leaves through the plain transfer.
 */
public class Store<T extends Agent> extends MHLBlock_xjal {
    public AgentDestination moveAgentTo;
    public boolean movingGoHome;

    public static final AgentDestination AGENT_DESTINATION_AISLE = AgentDestination.AGENT_DESTINATION_AISLE;

    // per-agent state of agents currently being stored
    private LinkedHashMap<T, Store<T>.AgentState> agentStates = new LinkedHashMap<>();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);

    public Seize<T> seize;

    @MireMexInternalAPI
    public Release<T> release;

    public FlowchartMappedPort in = new FlowchartMappedPort(this);

    private static volatile int[] aisleIndexes;
    private static volatile int[] cachedIndices;

    /**
     * Moves the agent into the rack cell. While the put runs, the seized resource is locked
     * against preemption; releasePreemptionLock clears the lock again. The resource is detached
     * first, and it is repositioned only when it is not a tugger.
     */
    private void enterRackPutInternal(RackPutInternal self, Agent agent) {
        RackItemExtension extension = RackItemExtension.ext(agent);
        Storage storage = extension.getStorage();
        Agent seized = RackItemExtension.ext(agent).getSeizedResource();
        if (seized != null) {
            ResourceUnitExtension resourceUnitExtension = seized.ext(ResourceUnitExtension.class);
            resourceUnitExtension.setCannotBePreempted(true);
        }
        final AgentState state = getEntry(agent);
        if (seized != null) {
            ((ResourceUnitExtension) seized.ext(ResourceUnitExtension.class)).setAttached(null);

            if (!TuggerUtils.isTugger(seized)) {
                // With free space navigation, the resource is placed at the slot entrance of the
                // reserved unit and bay, adjusted for its length. Otherwise it is placed at the
                // position held in the agent's state.
                if (state.isFreeSpaceNavigation()) {
                    RackReservation rackReservation = extension.getReservation();
                    seized.setPosition(getStorageController(storage).getLengthAdjustedSlotEntrance(
                        rackReservation.getReservedUnit(), rackReservation.getReservedBay().getBay(), seized,
                        true));
                } else {
                    seized.setPosition(state.position);
                }
            }
        }
        if (state.usesTransporter()) {
            TransporterExtension transporterExtension = TransporterExtension.ext(seized);
            // For a tugger the agent is placed instead, at the slot entrance. Its height is kept
            // at its cargo position on the tugger.
            if (TuggerUtils.isTuggerExtension(transporterExtension)) {
                Position facingElement = getStorageController(storage).getSlotEntranceAdd(
                    extension.getReservation().getReservedUnit(),
                    extension.getReservation().getReservedBay().getBay());
                facingElement.z = transporterExtension.tugger().getAgentCargoPosition(agent).getZ();
                agent.setPosition(facingElement);
            }
        }
        // The distance must be updated before onStorageStart, because that call receives
        // state.distance.
        state.updateDistance(agent, extension.getReservedCell());
        // onStorageStart and onStorageFinished use the same condition, so every start is matched
        // by a finish. SRM storing and non-aisle destinations fire neither.
        if (moveAgentTo == AGENT_DESTINATION_AISLE && !state.isSrm()) {
            CellPointer cellPointer = extension.getReservedCell();
            StorageCell cell = storage.getCell(cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(),
                cellPointer.getDepth());
            onStorageStart((T) agent, seized, state.distance, cell);
        }
        if (seized != null) {
            // The resource's own rotation setting is saved before automatic rotation is turned
            // off. exitRackPutInternal restores it, so the two must stay paired.
            state.resolved = seized.isAutomaticHorizontalRotation();
            seized.setAutomaticHorizontalRotation(false);
        }
    }

    /**
     * Undoes what enterRackPutInternal set up. It restores the resource's horizontal rotation flag
     * saved in state.resolved. It copies the reserved cell into state.cellPointer, which
     * onPlainTransferAtExit and bayPointerOf read later.
     */
    private void exitRackPutInternal(RackPutInternal self, Agent agent) {
        final AgentState state = getEntry(agent);
        Agent resource = ((RackItemExtension) agent.ext(RackItemExtension.class)).getSeizedResource();
        // A seized resource goes back through the level settings only when a fleet is set for the
        // agent. Otherwise nothing is released here.
        if (getEntry(agent).fleet != null && resource != null) {
            Level level = agent.getLevel();
            getSettings().settingsFor(level).releaseSeized(resource);
        }
        if (moveAgentTo == AGENT_DESTINATION_AISLE && !state.isSrm()) {
            onStorageFinished((T) agent);
        }
        if (resource != null) {
            resource.setAutomaticHorizontalRotation(state.resolved);
            TransporterExtension tryExt = (TransporterExtension) resource.tryExt(TransporterExtension.class);
            // A multi-load transporter has its load reset, and its current task is then reported
            // as finished.
            if (tryExt != null && tryExt.isMultiLoad()) {
                tryExt.resetMultiLoad();
                ResourceUnitMultiExtension ext = resource.ext(ResourceUnitMultiExtension.class);
                ext.onTaskFinished();
            }
        }
        state.cellPointer.set(RackItemExtension.ext(agent).getReservedCell());
        // The stored flag is cleared once the put ends.
        MaterialItemExtension.ext(agent).setStoredFlag(false);
    }

    private Boolean freeSpaceNavigationOf(RackPutInternal self, Agent agent) {
        return getEntry(agent).isFreeSpaceNavigation();
    }

    private double distanceOf(RackPutInternal self, Agent agent) {
        return getEntry(agent).distance;
    }

    private double rackPutElevationSpeed(RackPutInternal self, Agent agent, Agent resource) {
        // Elevation speed is always requested in metres per second.
        return elevationSpeed(agent, resource, SpeedUnits.MPS);
    }

    private int rackPutLimit(RackPutInternal self, Agent agent) {
        return 0;
    }

    /**
     * Offers exactly one alternative, made up of the single pool recorded for this agent.
     */
    private ResourcePool[][] seizeResourcePools(Seize<T> self, T agent) {
        return new ResourcePool[][] { new ResourcePool[] { getEntry(agent).resourcePool } };
    }

    /**
     * No unit is filtered out here. Selection among units is left to seizeChoiceCondition and the
     * rating and comparison callbacks.
     */
    private boolean isSeizeResourceAllowed(Seize<T> self, T agent, Agent resource) {
        return true;
    }

    private boolean isSeizeAvailable(Seize<T> self, T agent, Agent resource) {
        return true;
    }

    private double seizeResourcePriority(Seize<T> self, T agent) {
        return priority(agent);
    }

    private boolean seizeMayPreemptOthers(Seize<T> self, T agent) {
        return taskMayPreemptOtherTasks(agent);
    }

    private TaskPreemptionPolicy seizePreemptionPolicy(Seize<T> self, T agent) {
        return resourceTaskPreemptionPolicy(agent);
    }

    private boolean seizeChoiceCondition(Seize<T> self, T agent, Agent resource, ResourcePool resourcePool) {
        return resourceChoiceCondition(agent, resource, resourcePool);
    }

    private ResourceSelectionMode seizeSelectionMode(Seize<T> self, T agent, ResourcePool resourcePool) {
        return resourceSelectionMode(agent, resourcePool);
    }

    private double seizeRating(Seize<T> self, Agent resource, T agent) {
        return resourceRating(resource, agent);
    }

    private boolean seizeComparison(Seize<T> self, Agent resource, Agent resource2, T agent) {
        return resourceComparison(resource, resource2, agent);
    }

    private Release releaseOf(Seize<T> self, T agent, Agent resource) {
        return release;
    }

    /**
     * The agent first takes the resource's speed in metres per second, and onSeizeResource is
     * called after that. Whatever speed the callback leaves is saved in elapsed, and restoreSpeed
     * puts it back on release. The last line then sets the resource's speed in its default units,
     * so this order must be kept.
     */
    private void onResourceSeized(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(resource);
        agent.setSpeed(resource.getSpeed(MPS));
        onSeizeResource(agent, resource);
        getEntry(agent).elapsed = agent.getSpeed();
        agent.setSpeed(resource.getSpeed());
    }

    private void resourceArrived(Seize<T> self, T agent, Agent resource) {
        onResourceArrived(agent, resource);
    }

    private void removeSeized(Seize<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * While the task is suspended, the seized resource is cleared, so code reading it sees null.
     * onResourceResumed sets it again.
     */
    private void onResourceSuspended(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(null);
        onTaskSuspendedResource(agent, resource);
    }

    private void onResourceResumed(Seize<T> self, T agent, Agent resource) {
        RackItemExtension.ext(agent).setSeizedResource(resource);
        onTaskResumedResource(agent, resource);
    }

    /**
     * The cell is read from the state before the entry is removed. After this call the agent has
     * no entry in agentStates.
     */
    private void onPlainTransferAtExit(PlainTransfer<Agent> self, Agent agent) {
        CellPointer cellPointer = getEntry(agent).cellPointer;
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
            cellPointer.getLevel(), cellPointer.getDepth());
        onExit((T) agent, (StorageSystem) cellPointer.getStorage().getStorageSystem(), cell);
        agentStates.remove(agent);
    }

    private Crane craneForSeize(SeizeCrane<T> self, T agent) {
        return craneOf(agent);
    }

    private double seizeCraneX(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getX();
    }

    private double seizeCraneY(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getY();
    }

    private double seizeCraneZ(SeizeCrane<T> self, T agent) {
        return getEntry(agent).getInputPoint().getZ();
    }

    private double seizeCranePriority(SeizeCrane<T> self, T agent) {
        return priority(agent);
    }

    private double seizeCraneTravelTime(SeizeCrane<T> self, Agent crane, Crane agent) {
        return craneTravelTimeOf(agent);
    }

    private void validateSeizeCrane(SeizeCrane<T> self, T agent) {
        if (findCrane(agent) == null) {
            return;
        }
    }

    private void removeSeizeCrane(SeizeCrane<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * Returns without seizing when the agent has no cell pointer or the pointer resolves to no SRM
     * unit.
     */
    private void seizeSRMUnit(SeizeCrane<T> self, T agent, Crane resource) {
        CellPointer cellPointer = getEntry(agent).cellPointer;
        StorageResourceManagementUnit unit = srmUnitOf(cellPointer);
        if (cellPointer == null || unit == null) {
            return;
        }
        RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
        onSeizeSRM(agent, unit, cellPointer.getUnit());
    }

    private double getCraneX(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.x;
    }

    private double getCraneY(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.y;
    }

    /**
     * The elevation is the stored z minus waitTime. For example, z of 5.0 and waitTime of 1.2 give
     * 3.8.
     */
    private double getCraneElevation(MoveByCrane<T> self, T agent) {
        return getEntry(agent).position.z - getEntry(agent).waitTime;
    }

    private Level getCraneLevel(MoveByCrane<T> self, T agent) {
        return getEntry(agent).cellPointer.getStorage().getLevel();
    }

    private double craneTravelTime(MoveByCrane<T> self, T agent, Crane crane) {
        return craneTravelTimeOf(crane);
    }

    private void removeByCrane(MoveByCrane<T> self, T agent) {
        onRemove(agent);
    }

    private ReleaseTransporter.TransporterReleaseMovingPolicy resolveReleaseMovingPolicy(ReleaseTransporter<T> self,
            Agent agent) {
        return releaseMovingPolicy(agent);
    }

    private Path resolveReleasePath(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPath(agent);
    }

    private boolean resolveReleasePathOffsetFromBeginning(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPathOffsetFromBeginning(agent);
    }

    private double resolveReleasePathOffset(ReleaseTransporter<T> self, Agent agent) {
        // Release offsets are read in metres. The seize offsets below use metres as well.
        return releaseDestinationPathOffset(agent, METER);
    }

    private Attractor resolveReleaseAttractor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationAttractor(agent);
    }

    private Node resolveReleaseNode(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationNode(agent);
    }

    private ConveyorPath resolveReleaseConveyor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyor(agent);
    }

    private boolean resolveReleaseConveyorOffsetFromBeginning(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorOffsetFromBeginning(agent);
    }

    private double resolveReleaseConveyorOffset(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorOffset(agent, METER);
    }

    private PositionOnConveyor resolveReleasePositionOnConveyor(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationPositionOnConveyor(agent);
    }

    private ConveyorStation resolveReleaseConveyorStation(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationConveyorStation(agent);
    }

    private double resolveReleaseX(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationX(agent);
    }

    private double resolveReleaseY(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationY(agent);
    }

    private double resolveReleaseZ(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationZ(agent);
    }

    private boolean resolveReleaseInNetwork(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationInNetwork(agent);
    }

    private INetwork resolveReleaseNetwork(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationNetwork(agent);
    }

    private Level resolveReleaseLevel(ReleaseTransporter<T> self, Agent agent) {
        return releaseDestinationLevel(agent);
    }

    private ReleaseTransporter.TransporterReleaseReturnPolicy resolveReleaseReturnPolicy(ReleaseTransporter<T> self,
            Agent agent) {
        return releaseReturnPolicy(agent);
    }

    /**
     * Passes true for a transporter release. notifyReleaseResource passes false for a plain
     * resource release.
     */
    private void notifyReleaseTransporter(ReleaseTransporter<T> self, T agent, Agent resource) {
        setReleasePending(agent, resource, true);
        onReleaseTransporter(agent, resource);
    }

    /**
     * The same flag applies to every agent and resource.
     */
    private boolean shouldGoHome(Release<T> self, T agent, Agent resource) {
        return movingGoHome;
    }

    private WrapUpPolicy wrapUpPolicyOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPolicyType(agent, resource);
    }

    private double wrapUpPriorityOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPriority(agent, resource);
    }

    private ResourcePreemptionPolicy wrapUpPreemptionPolicyOf(Release<T> self, T agent, Agent resource) {
        return wrapUpTaskPreemptionPolicy(agent, resource);
    }

    private ResourceUsageState wrapUpUsageStateOf(Release<T> self, T agent, Agent resource) {
        return wrapUpUsageState(agent, resource);
    }

    private void notifyReleaseResource(Release<T> self, T agent, Agent resource) {
        setReleasePending(agent, resource, false);
        onReleaseResource(agent, resource);
    }

    private void restoreSpeed(Release<T> self, T agent) {
        agent.setSpeed(getEntry(agent).elapsed);
    }

    private SelectOutputOut seizeOutputOf(SelectOutputIn<T> self, T agent) {
        return getSeizeOutput(agent);
    }

    private SelectOutputOut releaseOutputOf(SelectOutputIn<T> self, T agent) {
        return getReleaseOutput(agent);
    }

    /**
     * Clears the preemption lock set in enterRackPutInternal. Nothing happens when no resource is
     * seized.
     */
    private void releasePreemptionLock(SelectOutputIn<T> self, T agent) {
        Agent seized = RackItemExtension.ext(agent).getSeizedResource();
        if (seized != null) {
            ResourceUnitExtension ext = seized.ext(ResourceUnitExtension.class);
            ext.setCannotBePreempted(false);
        }
    }

    /**
     * Storing waits in the queue of the bay that holds the agent's target cell.
     */
    private BayPointer bayPointerOf(RackBayQueue self, Agent agent) {
        return getEntry(agent).cellPointer.slot().bay();
    }

    private void notifyBayAccessStoring(RackBayQueue self, Agent agent, BayPointer bayPointer) {
        RackItemExtension extension = RackItemExtension.ext(agent);
        getStorageController(extension.getReservation().getStorage()).onBayAccessStoring(extension);
    }

    private TransporterFleet seizeFleet(SeizeTransporter<T> self, T agent) {
        return fleet(agent);
    }

    private Path seizeDestinationPath2(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPath(agent, request);
    }

    private boolean seizePathOffsetFromBeginning(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPathOffsetFromBeginning(agent, request);
    }

    private double seizePathOffset(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPathOffset(agent, request, METER);
    }

    private Attractor seizeAttractor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationAttractor(agent, request);
    }

    private Node seizeNode(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationNode(agent, request);
    }

    private ConveyorPath seizeConveyor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyor(agent, request);
    }

    private boolean seizeConveyorOffsetFromBeginning(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorOffsetFromBeginning(agent, request);
    }

    private double seizeConveyorOffset(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorOffset(agent, request, METER);
    }

    private PositionOnConveyor seizePositionOnConveyor(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationPositionOnConveyor(agent, request);
    }

    private ConveyorStation seizeConveyorStation(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationConveyorStation(agent, request);
    }

    private double seizeX(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationX(agent, request);
    }

    private double seizeY(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationY(agent, request);
    }

    private double seizeZ(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationZ(agent, request);
    }

    private boolean seizeInNetwork(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationInNetwork(agent, request);
    }

    private INetwork seizeNetwork(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationNetwork(agent, request);
    }

    private Level seizeLevel(SeizeTransporter<T> self, T agent, Agent request) {
        return seizeDestinationLevel(agent, request);
    }

    private double seizePriority(SeizeTransporter<T> self, T agent) {
        return priority(agent);
    }

    private boolean transporterMayPreemptOthers(SeizeTransporter<T> self, T agent) {
        return taskMayPreemptOtherTasks(agent);
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy transporterPreemptionPolicyOf(SeizeTransporter<T> self,
            T agent) {
        return transporterTaskPreemptionPolicy(agent);
    }

    private boolean transporterChoiceConditionOf(SeizeTransporter<T> self, T agent, Agent transporter,
            TransporterFleet<?, ?> fleet) {
        return transporterChoiceCondition(agent, transporter, fleet);
    }

    private boolean transporterComparisonOf(SeizeTransporter<T> self, Agent transporter1, Agent transporter2,
            T agent) {
        return transporterComparison(transporter1, transporter2, agent);
    }

    private double transporterRatingOf(SeizeTransporter<T> self, Agent transporter, T agent) {
        return transporterRating(transporter, agent);
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy seizeDowntimePolicy(SeizeTransporter<T> self, T agent,
            Agent transporter, Downtime downtime) {
        return TransporterSeizeAtDowntimePolicy(agent, transporter, downtime);
    }

    private Enter seizeTerminatedTasksEnter2(SeizeTransporter<T> self, T agent, Agent resource) {
        return TransporterSeizeTerminatedTasksEnter(agent, resource);
    }

    /**
     * The transporter is recorded on the item's rack extension, so the put and exit steps can find
     * it as the seized resource.
     */
    private void notifySeizeTransporter(SeizeTransporter<T> self, T agent, Agent transporter) {
        RackItemExtension.ext(agent).setSeizedResource(transporter);
        onSeizeTransporter(agent, transporter);
    }

    private void notifyTaskTerminated(SeizeTransporter<T> self, T agent, Agent transporter) {
        TransporterOnTaskTerminated(agent, transporter);
    }

    private void removeSeizeTransporter(SeizeTransporter<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * Same pairing as for resources: cleared on suspend and restored on resume.
     */
    private void notifyTaskSuspended(SeizeTransporter<T> self, T agent, Agent resource2) {
        RackItemExtension.ext(agent).setSeizedResource(null);
        onTaskSuspendedTransporter(agent, resource2);
    }

    private void notifyTaskResumed(SeizeTransporter<T> self, T agent, Agent transporter) {
        RackItemExtension.ext(agent).setSeizedResource(transporter);
        onTaskResumedTransporter(agent, transporter);
    }

    private double loadingDelayTime(Delay<T> self, T agent) {
        // The loading delay is taken in seconds.
        return loadingTime(agent, SECOND);
    }

    private void onDelayEntered(Delay<T> self, T agent, double timeOut) {
        onLoadingStart(agent, RackItemExtension.ext(agent).getSeizedResource());
    }

    private void onLoadingDelayExited(Delay<T> self, T agent) {
        onLoadingFinished(agent, RackItemExtension.ext(agent).getSeizedResource());
    }

    private void onDelayRemoved(Delay<T> self, T agent) {
        onRemove(agent);
    }

    /**
     * A loading delay that always takes zero time.
     */
    private double zeroLoadingDelay(Delay<T> self, T agent) {
        return 0;
    }
}
