package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

/**
 * Store block built from an embedded Seize, SeizeTransporter and ReleaseTransporter. Parameter
 * setters push new values into those embedded blocks, and the overridable methods below supply
 * per-agent defaults.
 */
public class Store<T extends Agent> extends MHLBlock_xjal
{
    //PARAMETERS:
    public SeizeTransporter.DestinationType seizeDestinationType;
    public SlottingPolicy slottingPolicy;
    public ReleaseTransporter.DestinationType releaseDestinationType;
    public boolean movingGoHome;
    public boolean customizeTransporterChoice;
    public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
    public boolean customizeResourceChoice;

    /**
     * Aliases of library enum values so parameter defaults and overrides can use the short names.
     */
    public static final SlottingPolicy SP_ACCORDING_TO_STORAGE = SlottingPolicy.SP_ACCORDING_TO_STORAGE;
    public static final ReleaseTransporter.DestinationType RELEASE_NODE = ReleaseTransporter.DEST_NODE;
    public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
    public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
    public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
    public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = ReleaseTransporter.MP_RETURNS_TO_HOME;
    public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
    public static final TaskPreemptionPolicy RPP_NO_PREEMPTION = TaskPreemptionPolicy.PP_NO_PREEMPTION;
    public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
    public static final SeizeTransporter.DestinationType PICKUP_AGENT = SeizeTransporter.DEST_AGENT;
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST = SeizeTransporter.DISPATCHING_POLICY_NEAREST;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_NO_PREEMPTION = SeizeTransporter.PP_NO_PREEMPTION;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_WAIT_FOR_ORIGINAL = SeizeTransporter.PP_WAIT_FOR_ORIGINAL;

    //EMBEDDED BLOCKS:
    public Seize<T> seize;
    public ReleaseTransporter<T> releaseTrans;
    public SeizeTransporter<T> seizeTrans;

    //FUNCTIONS:
    //dynamic:
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double storingTimeSRM(T agent, StorageSystem store, Storage storage, StorageCell cell, StorageResourceManagementUnit storageResourceManagementUnit) {
        // Result is read as seconds, matching the SECOND label and both unit getters below. The
        // default means storing takes no time.
        return 0.0D;
    }

    public final double storingTimeSRM(T agent, StorageSystem store, Storage storage, StorageCell cell, StorageResourceManagementUnit storageResourceManagementUnit, TimeUnits units) {
        // Converts the seconds returned by the overridable method into the requested units. For
        // example, an override returning 90 with units set to minutes yields 1.5.
        return SECOND.convertTo(storingTimeSRM(agent, store, storage, cell, storageResourceManagementUnit), units);
    }

    /**
     * Must stay in agreement with the SECOND used in the converting overload. A different unit
     * here would make code and conversion disagree.
     */
    @MireMexInternalCodegenAPI public TimeUnits getUnitsForCodeOf_storingTimeSRM() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsOf_storingTimeSRM() {
        return TimeUnits.SECOND;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double storingTime(Agent storingAgent, StorageSystem store, Storage storage, StorageCell cell, Agent storingAgent1) {
        return 0.0D;
    }

    /**
     * Same seconds-based conversion as storingTimeSRM. An override returning 30 asked for in
     * minutes gives 0.5.
     */
    public final double storingTime(Agent storingAgent, StorageSystem store, Storage storage, StorageCell cell, Agent storingAgent1, TimeUnits units) {
        return SECOND.convertTo(storingTime(storingAgent, store, storage, cell, storingAgent1), units);
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsForCodeOf_storingTime() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI public TimeUnits getUnitsOf_storingTime() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DestinationType _seizeDestinationType_DefaultValue_xjal() {
        // Default pickup destination is the agent itself.
        return PICKUP_AGENT;
    }

    /**
     * Use to assign the value for
     * {@link #seizeDestinationType} parameter.
     */
    public void set_seizeDestinationType(SeizeTransporter.DestinationType v) {
        // Identity comparison is enough for enum and boolean values. Setting the current value
        // again is a no-op, so neither the forwarding hook nor onChange() runs.
        if (v != this.seizeDestinationType) {
            SeizeTransporter.DestinationType oldV = this.seizeDestinationType;
            // The field is assigned before the hook runs because the hook reads
            // this.seizeDestinationType rather than its argument. Swapping these lines would
            // forward the old value.
            this.seizeDestinationType = v;
            onChange_seizeDestinationType_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_seizeDestinationType() {
        // Passes the current value as oldV, so old and new are equal here. The hook ignores oldV
        // and simply re-forwards the current value to seizeTrans.
        onChange_seizeDestinationType_xjal(this.seizeDestinationType);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_seizeDestinationType_xjal(SeizeTransporter.DestinationType oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        SeizeTransporter.DestinationType seizeDestinationType_xjal = this.seizeDestinationType;
        // Requires seizeTrans to be non-null. Calling any setter that forwards to an embedded
        // block before that block exists throws a NullPointerException.
        this.seizeTrans.set_destinationType(this.seizeDestinationType);
    }

    public Path seizeDestinationPath(T agent, Agent destinationAgent) {
        return null;
    }

    /**
     * Defaults to false, the opposite of releaseDestinationPathOffsetFromBeginning.
     */
    public boolean seizeDestinationPathOffsetFromBeginning(T agent, Agent destinationAgent) {
        return false;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationPathOffset(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public final double seizeDestinationPathOffset(T agent, Agent destinationAgent, LengthUnits units) {
        // Converts the metre value into the requested units. An override returning 2500 asked for
        // in kilometres gives 2.5.
        return METER.convertTo(seizeDestinationPathOffset(agent, destinationAgent), units);
    }

    /**
     * Must agree with the METER used in the converting overload above.
     */
    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_seizeDestinationPathOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_seizeDestinationPathOffset() {
        return LengthUnits.METER;
    }

    public Attractor seizeDestinationAttractor(T agent, Agent destinationAgent) {
        return null;
    }

    public Node seizeDestinationNode(T agent, Agent destinationAgent) {
        return null;
    }

    public ConveyorPath seizeDestinationConveyor(T agent, Agent destinationAgent) {
        return null;
    }

    public boolean seizeDestinationConveyorOffsetFromBeginning(T agent, Agent destinationAgent) {
        return false;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationConveyorOffset(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public final double seizeDestinationConveyorOffset(T agent, Agent destinationAgent, LengthUnits units) {
        // Metre-based like the path offset. An override returning 500 asked for in kilometres
        // gives 0.5.
        return METER.convertTo(seizeDestinationConveyorOffset(agent, destinationAgent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_seizeDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_seizeDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    public PositionOnConveyor seizeDestinationPositionOnConveyor(T agent, Agent destinationAgent) {
        return null;
    }

    public ConveyorStation seizeDestinationConveyorStation(T agent, Agent destinationAgent) {
        return null;
    }

    public double seizeDestinationX(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public double seizeDestinationY(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public double seizeDestinationZ(T agent, Agent destinationAgent) {
        return 0.0D;
    }

    public boolean seizeDestinationInNetwork(T agent, Agent destinationAgent) {
        return false;
    }

    public INetwork seizeDestinationNetwork(T agent, Agent destinationAgent) {
        return null;
    }

    public Level seizeDestinationLevel(T agent, Agent destinationAgent) {
        return null;
    }

    @MireMexInternalCodegenAPI
    public SlottingPolicy _slottingPolicy_DefaultValue_xjal() {
        // Default slotting follows the storage's own policy.
        return SP_ACCORDING_TO_STORAGE;
    }

    public void set_slottingPolicy(SlottingPolicy v) {
        if (v != this.slottingPolicy) {
            SlottingPolicy oldV = this.slottingPolicy;
            this.slottingPolicy = v;
            onChange_slottingPolicy_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_slottingPolicy() {
        onChange_slottingPolicy_xjal(this.slottingPolicy);
    }

    // The slotting policy is fixed once the block is set up
    @MireMexInternalCodegenAPI
    protected void onChange_slottingPolicy_xjal(SlottingPolicy oldV) {
        // Every call reports an error, including the no-argument onChange_slottingPolicy(), which
        // passes the unchanged value. When reached from set_slottingPolicy, the field already
        // holds the new value by the time the error is raised.
        error(MaterialHandlingMessages.Key.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("slottingPolicy"));
    }

    public RackUnitAggregator storage(T agent) {
        return null;
    }

    public StorageSlot slot(T agent) {
        return null;
    }

    public double priority(T agent) {
        return 0.0D;
    }

    public boolean taskMayPreemptOtherTasks(T agent) {
        // Default lets this block's tasks preempt others, while the default preemption policy for
        // its own resource task is no preemption.
        return true;
    }

    public TaskPreemptionPolicy resourceTaskPreemptionPolicy(T agent) {
        return RPP_NO_PREEMPTION;
    }

    public SeizeTransporter.TransporterTaskPreemptionPolicy transporterTaskPreemptionPolicy(T agent) {
        return TPP_NO_PREEMPTION;
    }

    public SeizeTransporter.TransporterTaskPreemptionPolicy TransporterSeizeAtDowntimePolicy(T agent, Agent transporter, Downtime downtime) {
        // Default for a transporter seized while in downtime is to wait for that same transporter.
        return TPP_WAIT_FOR_ORIGINAL;
    }

    public Enter TransporterSeizeTerminatedTasksEnter(T agent, Agent transporter) {
        return null;
    }

    public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy(Agent agent) {
        return MP_RETURNS_TO_HOME;
    }

    public SRMReleaseMovingPolicy releaseMovingPolicySRM(StorageResourceManagementUnit storageResourceManagementUnit) {
        // SRM units default to returning home on release, the same as MP_RETURNS_TO_HOME for
        // transporters.
        return SRMReleaseMovingPolicy.SRM_RELEASE_MOVING_POLICY_GO_HOME;
    }

    @MireMexInternalCodegenAPI
    public ReleaseTransporter.DestinationType _releaseDestinationType_DefaultValue_xjal() {
        // Default release destination type is a node.
        return RELEASE_NODE;
    }

    public void set_releaseDestinationType(ReleaseTransporter.DestinationType v) {
        if (v != this.releaseDestinationType) {
            ReleaseTransporter.DestinationType oldV = this.releaseDestinationType;
            this.releaseDestinationType = v;
            onChange_releaseDestinationType_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_releaseDestinationType() {
        onChange_releaseDestinationType_xjal(this.releaseDestinationType);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_releaseDestinationType_xjal(ReleaseTransporter.DestinationType oldV) {
        ReleaseTransporter<?> releaseTrans_xjal = this.releaseTrans;
        ReleaseTransporter.DestinationType releaseDestinationType_xjal = this.releaseDestinationType;
        // Requires releaseTrans to be non-null. The new destination type takes effect in the
        // embedded release block immediately.
        this.releaseTrans.set_destinationType(this.releaseDestinationType);
    }

    public Path releaseDestinationPath(Agent agent) {
        return null;
    }

    public boolean releaseDestinationPathOffsetFromBeginning(Agent agent) {
        // Release offsets default to being measured from the beginning of the path, while the
        // seize-side counterpart defaults to false.
        return true;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationPathOffset(Agent agent) {
        return 0.0D;
    }

    public final double releaseDestinationPathOffset(Agent agent, LengthUnits units) {
        return METER.convertTo(releaseDestinationPathOffset(agent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_releaseDestinationPathOffset() {
        return LengthUnits.METER;
    }

    public Attractor releaseDestinationAttractor(Agent agent) {
        return null;
    }

    public Node releaseDestinationNode(Agent agent) {
        return null;
    }

    public ConveyorPath releaseDestinationConveyor(Agent agent) {
        return null;
    }

    public boolean releaseDestinationConveyorOffsetFromBeginning(Agent agent) {
        // Defaults to true, unlike seizeDestinationConveyorOffsetFromBeginning, which defaults to
        // false.
        return true;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationConveyorOffset(Agent agent) {
        return 0.0D;
    }

    public final double releaseDestinationConveyorOffset(Agent agent, LengthUnits units) {
        return METER.convertTo(releaseDestinationConveyorOffset(agent), units);
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    @MireMexInternalCodegenAPI public LengthUnits getUnitsOf_releaseDestinationConveyorOffset() {
        return LengthUnits.METER;
    }

    public PositionOnConveyor releaseDestinationPositionOnConveyor(Agent agent) {
        return null;
    }

    public ConveyorStation releaseDestinationConveyorStation(Agent agent) {
        return null;
    }

    public double releaseDestinationX(Agent agent) {
        return 0.0D;
    }

    public double releaseDestinationY(Agent agent) {
        return 0.0D;
    }

    public double releaseDestinationZ(Agent agent) {
        return 0.0D;
    }

    public boolean releaseDestinationInNetwork(Agent agent) {
        return false;
    }

    @MireMexInternalCodegenAPI
    public boolean _movingGoHome_DefaultValue_xjal() {
        return true;
    }

    public void set_movingGoHome(boolean v) {
        if (v != this.movingGoHome) {
            boolean oldV = this.movingGoHome;
            this.movingGoHome = v;
            onChange_movingGoHome_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_movingGoHome() {
        onChange_movingGoHome_xjal(this.movingGoHome);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_movingGoHome_xjal(boolean oldV) {}

    public INetwork releaseDestinationNetwork(Agent agent) {
        return null;
    }

    public Level releaseDestinationLevel(Agent agent) {
        return null;
    }

    public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy(Agent agent) {
        // Default return policy is RP_IF_NO_OTHER_TASKS.
        return RP_IF_NO_OTHER_TASKS;
    }

    public boolean transporterComparison(Agent transporter1, Agent transporter2, T agent) {
        // Default returns false for every pair of transporters.
        return false;
    }

    public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resource) {
        // Wrap-up defaults: run it if no tasks are waiting, priority 0, no preemption, and the
        // resource counted as busy.
        return WRAP_UP_IF_NO_TASKS;
    }

    public double wrapUpTaskPriority(T agent, Agent resource) {
        return 0.0D;
    }

    public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resource) {
        return WPP_NO_PREEMPTION;
    }

    public ResourceUsageState wrapUpUsageState(T agent, Agent resource) {
        return USAGE_BUSY;
    }

    @MireMexInternalCodegenAPI
    public boolean _customizeTransporterChoice_DefaultValue_xjal() {
        return false;
    }

    public void set_customizeTransporterChoice(boolean v) {
        if (v != this.customizeTransporterChoice) {
            boolean oldV = this.customizeTransporterChoice;
            this.customizeTransporterChoice = v;
            onChange_customizeTransporterChoice_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_customizeTransporterChoice() {
        onChange_customizeTransporterChoice_xjal(this.customizeTransporterChoice);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeTransporterChoice_xjal(boolean oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        boolean customizeTransporterChoice_xjal = this.customizeTransporterChoice;
        // Keeps the embedded SeizeTransporter's flag equal to this block's flag. Both change
        // together only through set_customizeTransporterChoice.
        this.seizeTrans.set_customizeTransporterChoice(this.customizeTransporterChoice);
    }

    public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
        // Default accepts every transporter from every fleet.
        return true;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
        return DISPATCHING_POLICY_NEAREST;
    }

    public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy v) {
        if (v != this.dispatchingPolicy) {
            SeizeTransporter.DispatchingPolicy oldV = this.dispatchingPolicy;
            this.dispatchingPolicy = v;
            onChange_dispatchingPolicy_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_dispatchingPolicy() {
        onChange_dispatchingPolicy_xjal(this.dispatchingPolicy);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_dispatchingPolicy_xjal(SeizeTransporter.DispatchingPolicy oldV) {
        SeizeTransporter<?> seizeTrans_xjal = this.seizeTrans;
        SeizeTransporter.DispatchingPolicy dispatchingPolicy_xjal = this.dispatchingPolicy;
        // Forwards the dispatching policy to seizeTrans, so a runtime change applies to the
        // embedded transporter seize.
        this.seizeTrans.set_dispatchingPolicy(this.dispatchingPolicy);
    }

    public double transporterRating(Agent transporter, T agent) {
        return 0.0D;
    }

    @MireMexInternalCodegenAPI
    public boolean _customizeResourceChoice_DefaultValue_xjal() {
        return false;
    }

    public void set_customizeResourceChoice(boolean v) {
        if (v != this.customizeResourceChoice) {
            boolean oldV = this.customizeResourceChoice;
            this.customizeResourceChoice = v;
            onChange_customizeResourceChoice_xjal(oldV);
            onChange();
        }
    }

    protected void onChange_customizeResourceChoice() {
        onChange_customizeResourceChoice_xjal(this.customizeResourceChoice);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeResourceChoice_xjal(boolean oldV) {
        Seize<?> seize_xjal = this.seize;
        boolean customizeResourceChoice_xjal = this.customizeResourceChoice;
        // Requires seize to be non-null. Keeps the embedded Seize's resource-choice flag equal to
        // this block's flag.
        this.seize.set_customizeResourceChoice(this.customizeResourceChoice);
    }

    public boolean resourceChoiceCondition(T agent, Agent resource, ResourcePool resourcePool) {
        // Default accepts every resource in every pool.
        return true;
    }

    public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool resourcePool) {
        // Default lets the pool pick some unit.
        return RESOURCE_SELECTION_SOME_UNIT;
    }

    public double resourceRating(Agent resource, T agent) {
        return 0.0D;
    }

    public boolean resourceComparison(Agent resource1, Agent resource2, T agent) {
        // Default returns false for every pair of resources.
        return false;
    }

    public void onEnter(T agent) {
    }

    public void onSeizeResource(T agent, Agent resource) {
    }

    public void onSeizeTransporter(T agent, Agent transporter) {
    }
}
