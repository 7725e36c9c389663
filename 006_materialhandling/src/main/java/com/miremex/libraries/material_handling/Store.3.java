package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Scale;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This block stores agents into rack storage. Its embedded blocks handle the cases with a
 * transporter, a crane, a generic resource or no resource at all, and the SelectOutputOut and
 * SelectOutputIn pairs switch between those paths.
 */
public class Store<T extends Agent> extends MHLBlock_xjal {

    /**
     * Tells whether an agent is moved all the way to its storage cell or only to the aisle.
     */
    static public enum AgentDestination
    {
      AGENT_DESTINATION_CELL,
      AGENT_DESTINATION_AISLE
    }

    /**
     * When true, a unit the agent already holds is used instead of seizing a new one.
     */
    public boolean useAlreadySeized;

    public RackResourceType resourceType;

    public RackLoadUnloadType loadUnloadDefinedBy;

    public AgentDestination moveAgentTo;

    public SeizeTransporter.DestinationType seizeDestinationType;

    public SlottingPolicy slottingPolicy;

    public ReleaseTransporter.DestinationType releaseDestinationType;

    public boolean movingGoHome;

    public boolean customizeTransporterChoice;

    public SeizeTransporter.DispatchingPolicy dispatchingPolicy;

    public boolean customizeResourceChoice;

    /**
     * Filled lazily by getParameterNames, and null until it is first called.
     */
    @MireMexInternalCodegenAPI
    static private String[] cachedParameterNames;

    private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<T, AgentState>();

    @MireMexInternalCodegenAPI
    static private Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);

    /**
     * One shared Scale object, returned by getScale for every Store.
     */
    @MireMexCustomProposalPriority(type=MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public final static Scale scale = new com.miremex.engine.Scale(10.0);

    public MoveTo<T> moveToBay;
    public MoveByTransporter<T> moveToTarget;
    public RackPutInternal rackPutInternal;
    public Seize<T> seize;
    public PlainTransfer<Agent> plainTransfer;
    public SeizeCrane<T> seizeCr;

    public MoveByCrane<T> moveByCrane;

    public ReleaseTransporter<T> releaseTrans;

    @MireMexInternalAPI
    public Release<T> release;

    public SelectOutputOut<T> transporterSeize;

    public SelectOutputIn<T> selectOutputIn1;

    public SelectOutputOut<T> craneSeize;

    public SelectOutputOut<T> resourceSeize;

    public SelectOutputOut<T> withoutResource;

    public SelectOutputOut<T> transporterRelease;
    public SelectOutputOut<T> storagePutLogicByCrane;
    public SelectOutputOut<T> resourceRelease;
    public SelectOutputOut<T> withoutResourceExit;
    public SelectOutputIn<T> selectOutputIn2;
    public RackBayQueue rackBayQueue;


    /**
     * This block seizes the transporter; moveToTarget only moves it.
     */
    public SeizeTransporter<T> seizeTrans;
    public Delay<T> loading;
    public Delay<T> WA_1;
    public SelectOutputOut<T> transporterAlreadySeized;

    public SelectOutputOut<T> pmlAlreadySeized;
    public Delay<T> setTransporter;
    public Delay<T> setPML;


    public Delay<T> loadingCrane;
    public MoveByCrane<T> moveToCellByCrane;
    public SelectOutputIn<Agent> selectStoragePutLogic;
    public SelectOutputOut<T> storagePutLogicInternal;
    public Delay<T> unloadingCrane;

    /**
     * This block releases the crane that seizeCr took.
     */
    public ReleaseCrane<T> releaseCr;

    public SelectOutputOut<T> craneRelease;

    /**
     * These callbacks take no action here. Each one is called with the agent and the unit,
     * resource or cell involved at that stage.
     */
    public void onSeizeSRM(T agent, StorageResourceManagementUnit unit, int i) {
        Store<T> self = this;
    }

    public void onResourceArrived(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onLoadingStart(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onLoadingStartSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    public void onLoadingFinished(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onLoadingFinishedSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    public void onStorageStart(T agent, Agent resource, double time, StorageCell cell) {
        Store<T> self = this;
    }

    public void onStorageStartSRM(T agent, StorageResourceManagementUnit unit, double time, StorageCell cell) {
        Store<T> self = this;
    }

    public void onStorageFinished(T agent) {
        Store<T> self = this;
    }

    public void onReleaseResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onReleaseTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    public void onReleaseSRM(T agent, StorageResourceManagementUnit unit) {
        Store<T> self = this;
    }

    public void onExit(T agent, StorageSystem system, StorageCell cell) {
        Store<T> self = this;
    }

    public void onRemove(T agent) {
        Store<T> self = this;
    }

    public void TransporterOnTaskTerminated(T agent, Agent transporter) {
        Store<T> self = this;
    }

    public void onTaskSuspendedTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    public void onTaskSuspendedResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onTaskResumedResource(T agent, Agent resource) {
        Store<T> self = this;
    }

    public void onTaskResumedTransporter(T agent, Agent transporter) {
        Store<T> self = this;
    }

    @Override
    public void setParametersToDefaultValues() {
        // Superclass defaults are set first, then this block's parameters are filled in.
        super.setParametersToDefaultValues            ( );
        useAlreadySeized = _useAlreadySeized_DefaultValue_xjal();
        resourceType = _resourceType_DefaultValue_xjal();
        loadUnloadDefinedBy = _loadUnloadDefinedBy_DefaultValue_xjal();
        moveAgentTo = _moveAgentTo_DefaultValue_xjal();
        seizeDestinationType = _seizeDestinationType_DefaultValue_xjal();
        slottingPolicy = _slottingPolicy_DefaultValue_xjal();
        releaseDestinationType = _releaseDestinationType_DefaultValue_xjal();
        movingGoHome = _movingGoHome_DefaultValue_xjal();
        customizeTransporterChoice   = _customizeTransporterChoice_DefaultValue_xjal();
        dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
        customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean notify) {
        switch (name) {
            // With notify set, the value goes through the setter. Otherwise the field is assigned
            // directly. A value of the wrong type throws ClassCastException. A null Boolean throws
            // NullPointerException when it is unboxed into a primitive boolean field.
            case "useAlreadySeized": { if (notify) set_useAlreadySeized((Boolean) value); else useAlreadySeized = (Boolean) value; } return true;
            case "resourceType": { if (notify) set_resourceType((RackResourceType) value); else resourceType = (RackResourceType) value; } return true;
            case "loadUnloadDefinedBy": { if (notify) set_loadUnloadDefinedBy((RackLoadUnloadType) value); else loadUnloadDefinedBy = (RackLoadUnloadType) value; } return true;
            case "moveAgentTo": { if (notify) set_moveAgentTo((AgentDestination) value); else moveAgentTo = (AgentDestination) value; } return true;
            case "seizeDestinationType": { if (notify) set_seizeDestinationType((SeizeTransporter.DestinationType) value); else seizeDestinationType = (SeizeTransporter.DestinationType) value; } return true;
            case "slottingPolicy": { if (notify) set_slottingPolicy((SlottingPolicy) value); else slottingPolicy = (SlottingPolicy) value; } return true;
            case "releaseDestinationType": { if (notify) set_releaseDestinationType((ReleaseTransporter.DestinationType) value); else releaseDestinationType = (ReleaseTransporter.DestinationType) value; } return true;
            case "movingGoHome": { if (notify) set_movingGoHome((Boolean) value); else movingGoHome = (Boolean) value; } return true;
            case "customizeTransporterChoice": { if (notify) set_customizeTransporterChoice((Boolean) value); else customizeTransporterChoice = (Boolean) value; } return true;
            case "customizeResourceChoice": { if (notify) set_customizeResourceChoice((Boolean) value); else customizeResourceChoice = (Boolean) value; } return true;
            case "dispatchingPolicy": { if (notify) set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy) value); else dispatchingPolicy = (SeizeTransporter.DispatchingPolicy) value; } return true;
        }

        // Names not handled here are passed to the superclass, so its parameters stay reachable
        // through this method.
        return super.setParameter(name, value, notify);
    }

    @Override
    public <T> T getParameter(String name) {
        Object value;
        switch (name) {
            case "useAlreadySeized": { value = useAlreadySeized; break; }
            case "resourceType": { value = resourceType; break; }
            case "loadUnloadDefinedBy": { value = loadUnloadDefinedBy; break; }
            case "moveAgentTo": { value = moveAgentTo; break; }
            case "seizeDestinationType": { value = seizeDestinationType; break; }
            case "slottingPolicy": { value = slottingPolicy; break; }
            case "releaseDestinationType": { value = releaseDestinationType; break; }
            case "movingGoHome": { value = movingGoHome; break; }
            case "customizeTransporterChoice": { value = customizeTransporterChoice; break; }
            case "customizeResourceChoice": { value = customizeResourceChoice; break; }
            case "dispatchingPolicy": { value = dispatchingPolicy; break; }
            default : return super.getParameter(name);
        }
        // Primitive boolean fields reach here already boxed as Boolean.
        return (T) value;
    }

    @Override
    public String[] getParameterNames() {
        // The name list is built once and kept in a static field, so every Store instance shares
        // it. A new parameter has to be added here as well as in setParameter, getParameter and
        // setParametersToDefaultValues. The superclass names always come first.
        if (cachedParameterNames == null) {
            List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            names.add("useAlreadySeized");
            names.add("resourceType");
            names.add("loadUnloadDefinedBy");
            names.add("moveAgentTo");
            names.add("seizeDestinationType");
            names.add("slottingPolicy");
            names.add("releaseDestinationType");
            names.add("movingGoHome");
            names.add("customizeTransporterChoice");
            names.add("dispatchingPolicy");
            names.add("customizeResourceChoice");
            cachedParameterNames = names.toArray(new String[names.size()]);
        }
        return cachedParameterNames;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        // The same static map is returned each time, with no copy made.
        return elementDescriptors9;
    }

    @Override
    public Scale getScale() { return scale;}

    @Override
    public String getNameOf(Agent agent) {
        // The match uses object identity, and each returned string must equal the field name. Any
        // agent that matches none of them is left to the superclass.
        if (agent == moveToBay) return "moveToBay";
        if (agent == moveToTarget) return "moveToTarget";
        if (agent == rackPutInternal) return "rackPutInternal";
        if (agent == seize) return "seize";
        if (agent == plainTransfer) return "plainTransfer";
        if (agent == seizeCr) return "seizeCr";
        if (agent == moveByCrane) return "moveByCrane";
        if (agent == releaseTrans) return "releaseTrans";
        if (agent == release) return "release";
        if (agent == transporterSeize) return "transporterSeize";
        if (agent == selectOutputIn1) return "selectOutputIn1";
        if (agent == craneSeize) return "craneSeize";
        if (agent == resourceSeize) return "resourceSeize";
        if (agent == withoutResource) return "withoutResource";
        if (agent == transporterRelease) return "transporterRelease";
        if (agent == storagePutLogicByCrane) return "storagePutLogicByCrane";
        if (agent == resourceRelease) return "resourceRelease";
        if (agent == withoutResourceExit) return "withoutResourceExit";
        if (agent == selectOutputIn2) return "selectOutputIn2";
        if (agent == rackBayQueue) return "rackBayQueue";
        if (agent == seizeTrans) return "seizeTrans";
        if (agent == loading) return "loading";
        if (agent == WA_1) return "WA_1";
        if (agent == transporterAlreadySeized) return "transporterAlreadySeized";
        if (agent == pmlAlreadySeized) return "pmlAlreadySeized";
        if (agent == setTransporter) return "setTransporter";
        if (agent == setPML) return "setPML";
        if (agent == loadingCrane) return "loadingCrane";
        if (agent == moveToCellByCrane) return "moveToCellByCrane";
        if (agent == selectStoragePutLogic) return "selectStoragePutLogic";
        if (agent == storagePutLogicInternal) return "storagePutLogicInternal";
        if (agent == unloadingCrane) return "unloadingCrane";
        if (agent == releaseCr) return "releaseCr";
        if (agent == craneRelease) return "craneRelease";
        return super.getNameOf(agent);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        // This block adds no animation settings of its own.
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }

    protected MoveTo<T> instantiate_moveToBay_xjal() {
        return new MoveTo<T>(getEngine(), this, null) {
            public double destinationX(T agent) {
                // The block passes itself in, so Store can tell which embedded block is asking for
                // a destination.
                return Store.this.getMoveToDestinationX(this, agent);
            }

            public double destinationY(T agent) {
                return Store.this.getMoveToDestinationY(this, agent);
            }

            public double destinationZ(T agent) {
                return Store.this.getMoveToDestinationZ(this, agent);
            }

            public double destinationRotation(T agent) {
                return Store.this.getMoveToRotation(this, agent);
            }

            // The state Store keeps for an agent removed from this block is cleared through Store,
            // not inside the block.
            public void onRemove(T agent) {
                Store.this.clearMoveToAgent(this, agent);
            }
        };
    }

    private void setupMoveToBayParameters(MoveTo<T> self, TableInput input) {
        self.mode = self._mode_DefaultValue_xjal();
        // The destination is plain XYZ, with coordinates and rotation taken from the overrides in
        // instantiate_moveToBay_xjal.
        self.destinationType = MoveTo.DEST_XYZ;
        self.destinationInNetwork = self._destinationInNetwork_DefaultValue_xjal();
        self.useOffsets = self._useOffsets_DefaultValue_xjal();
        self.straightMovement = self._straightMovement_DefaultValue_xjal();
        // Without this flag the destinationRotation override would be ignored.
        self.destinationUseRotation = true;
        self.restoreSpeedOnArrival = self._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void prepareMoveToBay(MoveTo<T> self, TableInput input) {}

    protected MoveByTransporter<T> instantiate_moveToTarget_xjal() {
        return new MoveByTransporter<T>(getEngine(), this, null) {
            @Override
            void beforeMove(Agent transporter) {
                // The cast expects every transporter passed here to carry a TransporterExtension.
                // Only multi-load transporters open a multi-load task before moving, and
                // onEarlyRelease below closes it again.
                TransporterExtension extension = (TransporterExtension) transporter.ext(TransporterExtension.class);
                // Transporters that are not multi-load start moving without any extra bookkeeping.
                if (extension.isMultiLoad()) {
                    extension.beginMultiLoadTask();
                }
            }

            @Override
            public double destinationX(T agent, Agent transporter) {
                // Target coordinates may depend on the transporter as well as the agent, so both
                // are passed on.
                return Store.this.moveToTargetDestinationX(this, agent, transporter);
            }

            @Override
            public double destinationY(T agent, Agent transporter) {
                return Store.this.moveToTargetDestinationY(this, agent, transporter);
            }

            @Override
            public double destinationZ(T agent, Agent transporter) {
                return Store.this.moveToTargetDestinationZ(this, agent, transporter);
            }

            @Override
            public Level destinationLevel(T agent, Agent transporter) {
                // The level is given separately from the coordinates, so a target on another level
                // is resolved through Store.
                return Store.this.moveToTargetDestinationLevel(this, agent, transporter);
            }

            @Override
            public void onExit(T agent) {
                Store.this.moveToTargetOnExit(this, agent);
            }

            @Override
            public void onRemove(T agent) {
                Store.this.moveToTargetOnRemove(this, agent);
            }
        };
    }

    private void setupMoveToTargetParameters(MoveByTransporter<T> self, TableInput input) {
        self.destinationType = MoveByTransporter.DEST_XYZ;
        // The transporter is neither seized nor released by this block. This Store has its own
        // seizeTrans and releaseTrans blocks, so seizing it here too would claim the unit twice.
        self.seizeTransporter = false;
        self.seizeDestinationType = self._seizeDestinationType_DefaultValue_xjal();
        self.customizeTransporterChoice = self._customizeTransporterChoice_DefaultValue_xjal();
        self.dispatchingPolicy = self._dispatchingPolicy_DefaultValue_xjal();
        self.canceledDestinationType = self._canceledDestinationType_DefaultValue_xjal();
        self.releaseTransporter = false;
        self.releaseDestinationType = self._releaseDestinationType_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void prepareMoveToTarget(MoveByTransporter<T> self, TableInput input) {}

    protected RackPutInternal instantiate_rackPutInternal_xjal() {
        return new RackPutInternal(getEngine(), this, null) {
            @MireMexInternalAPI
            public boolean useCargoPositionOffset(Agent resource) {
                // Tuggers skip the cargo position offset, and the next method keeps them from
                // moving themselves. Both checks have to agree, or a tugger's cargo would be
                // placed as if it moved alone.
                return !TuggerUtils.isTugger(resource);
            }

            @MireMexInternalAPI
            public boolean shouldResourceMove(Agent resource) {
                return !TuggerUtils.isTugger(resource);
            }

            // A multi-load transporter finishes its current task as soon as it is released early
            @MireMexInternalAPI
            public void onEarlyRelease(Agent resource) {
                TransporterExtension extension = (TransporterExtension) resource.ext(TransporterExtension.class);
                if (extension.isMultiLoad()) {
                    // The multi-load task is ended before the resource is told its task finished,
                    // which is the reverse of the order beforeMove opens it in.
                    extension.endMultiLoadTask();
                    ((ResourceUnitMultiExtension) resource.ext(ResourceUnitMultiExtension.class)).onTaskFinished();
                }
            }

            public void onEnter(Agent agent) {
                Store.this.rackPutInternalOnEnter(this, agent);
            }

            public void onExit(Agent agent) {
                Store.this.rackPutInternalOnExit(this, agent);
            }

            // A Boolean is returned, not a primitive, so the value from Store is passed through as
            // it is.
            public Boolean isFreeSpace(Agent agent) {
                return Store.this.rackPutInternalIsFreeSpace(this, agent);
            }

            public double delayTime(Agent agent) {
                return Store.this.rackPutInternalDelayTime(this, agent);
            }

            public double liftSpeed(Agent agent, Agent resource) {
                return Store.this.rackPutInternalLiftSpeed(this, agent, resource);
            }

            // The detach time is an int, while delayTime returns a double.
            public int detachTime(Agent agent) {
                return Store.this.rackPutInternalDetachTime(this, agent);
            }
        };
    }

    private void setupRackPutInternalParameters(RackPutInternal self, TableInput input) {
        // The release block is read once, when the parameters are set up, not on each call.
        self.releaseBlock = rackPutInternalReleaseBlock();
    }

    @MireMexInternalCodegenAPI
    private void prepareRackPutInternal(RackPutInternal self, TableInput input) {}

}
