package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Scale;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Retrieve<T extends Agent> extends MHLBlock_xjal {

    public static enum TakeAgentFrom {
        TAKE_FROM_CELL,
        TAKE_FROM_AISLE
    }

    public RackResourceType resourceType;

    public boolean retrieveFromDeepPosition;

    public RackLoadUnloadType loadUnloadDefinedBy;

    public TakeAgentFrom takeAgentFrom;

    public boolean autoselectOutputStationEnabled;

    public DestinationType destinationTypeSRM;

    public DestinationType destinationType;

    public DestinationType destinationTypeTransporter;

    public ReleaseTransporter.DestinationType transporterReleaseDestinationType;

    public boolean customizeResourceChoice;

    public boolean customizeTransporterChoice;

    public SeizeTransporter.DispatchingPolicy dispatchingPolicy;

    /** Cached list of parameter names, built on first request. */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames = null;

    /**
     * This alias lets the default code in this class name the constant without qualification.
     */
    public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;

    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST = SeizeTransporter.DISPATCHING_POLICY_NEAREST;

    public Release<T> release;

    public PlainTransfer<T> plainTransfer;

    public MoveTo<T> moveToDest;

    public SeizeTransporter<T> seizeTrans;

    public MoveByTransporter<T> moveToDestT;

    public Seize<T> seize;

    public SeizeCrane<T> seizeCr;

    public MoveByCrane<T> moveToDestC;

    public RackRemoveInternal rackRemoveInternal;

    public SelectOutput<Agent> selectOutput;

    public SelectOutputOut<T> transporterSeize;

    public SelectOutputIn<T> selectOutputIn1;

    public SelectOutputOut<T> craneSeize;

    public SelectOutputOut<T> resourceSeize;

    public SelectOutputOut<T> withoutResource;

    public SelectOutputOut<T> transporterRelease;

    public SelectOutputOut<T> craneRelease;

    public SelectOutputOut<T> resourceRelease;

    public SelectOutputIn<T> selectOutputIn2;

    public RackBayQueue rackBayQueue;

    public Delay<T> WA_1;

    public MoveByTransporter<T> moveToDestTWithoutRelease;

    public SelectOutputOut<T> transporterWithoutRelease;

    public SelectOutputOut<T> transporterAlreadySeized;

    public Delay<T> setTransporter;

    public SelectOutputOut<T> resourceAlreadySeized;

    public Delay<T> setPML;

    public Delay<T> clearPML;

    public Delay<T> loadingCrane;

    public void set_customizeTransporterChoice(boolean customizeTransporterChoice) {
        // An equal value returns before any handler runs, so neither seizeTrans nor onChange()
        // sees a repeated assignment.
        if (customizeTransporterChoice == this.customizeTransporterChoice) {
            return;
        }
        boolean oldValue = this.customizeTransporterChoice;
        // The field must be written before the handler runs, because the handler forwards the
        // field, not its argument.
        this.customizeTransporterChoice = customizeTransporterChoice;
        onChange_customizeTransporterChoice_xjal(oldValue);
        onChange();
    }

    protected void onChange_customizeTransporterChoice() {
        // The argument passed here is the current value, not a previous one. The _xjal handler
        // never reads it, so this call only sends the field to seizeTrans again.
        onChange_customizeTransporterChoice_xjal(customizeTransporterChoice);
    }

    /** Passes the current value on to the embedded transporter seize block. */
    @MireMexInternalCodegenAPI
    protected void onChange_customizeTransporterChoice_xjal(boolean oldValue) {
        seizeTrans.set_customizeTransporterChoice(customizeTransporterChoice);
    }

    /**
     * By default every unit of every pool is accepted. Override this to narrow the choice.
     */
    public boolean resourceChoiceCondition(T agent, Agent unit, ResourcePool pool) {
        return true;
    }

    /**
     * By default every transporter of every fleet is accepted.
     */
    public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
        return true;
    }

    /**
     * Every transporter rates 0.0 by default, so the rating alone does not separate candidates.
     */
    public double transporterRating(Agent transporter, T agent) {
        return 0.0;
    }

    /**
     * By default any one unit of the pool is requested.
     */
    public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool pool) {
        return RESOURCE_SELECTION_SOME_UNIT;
    }

    @MireMexInternalCodegenAPI
    public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
        return DISPATCHING_POLICY_NEAREST;
    }

    public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy dispatchingPolicy) {
        // Values are compared by reference. Setting the same value does nothing, and a changed
        // value reaches seizeTrans before onChange() runs.
        if (dispatchingPolicy == this.dispatchingPolicy) {
            return;
        }
        SeizeTransporter.DispatchingPolicy oldValue = this.dispatchingPolicy;
        this.dispatchingPolicy = dispatchingPolicy;
        onChange_dispatchingPolicy_xjal(oldValue);
        onChange();
    }

    protected void onChange_dispatchingPolicy() {
        // As with customizeTransporterChoice, the current value goes in the oldValue slot and is
        // not read.
        onChange_dispatchingPolicy_xjal(dispatchingPolicy);
    }

    /** Passes the current value on to the embedded transporter seize block. */
    @MireMexInternalCodegenAPI
    protected void onChange_dispatchingPolicy_xjal(SeizeTransporter.DispatchingPolicy oldValue) {
        seizeTrans.set_dispatchingPolicy(dispatchingPolicy);
    }

    /**
     * Every unit rates 0.0 by default, so no unit is preferred by rating.
     */
    public double resourceRating(Agent unit, T agent) {
        return 0.0;
    }

    /**
     * Returning false by default means no unit is ranked ahead of another.
     */
    public boolean resourceComparison(Agent unit1, Agent unit2, T agent) {
        return false;
    }

    /**
     * Returning false by default means no transporter is ranked ahead of another.
     */
    public boolean transporterComparison(Agent transporter1, Agent transporter2, T agent) {
        return false;
    }

    /**
     * These stage callbacks are empty by default. Override one to react to that stage of the
     * retrieval.
     */
    public void onEnter(T agent, StorageCell cell) { }

    public void onSeizeResource(T agent, Agent resource) { }

    public void onSeizeTransporter(T agent, Agent transporter) { }

    public void onSeizeSRM(T agent, StorageResourceManagementUnit unit, int loadState) { }

    public void onResourceArrived(final T agent, final Agent arrivedResource) { }

    public void onRetrievalStart(T agent, Agent transporter, double time, StorageCell cell) { }

    public void onRetrievalStartSRM(T agent, StorageResourceManagementUnit unit, double time, StorageCell cell) { }

    public void onRetrievalFinished(T agent) { }

    public void onRetrievalFinishedSRM(T agent) { }

    public void onUnloadingStart(T agent, Agent transporter) { }

    public void onUnloadingStartSRM(T agent, StorageResourceManagementUnit unit) { }

    public void onUnloadingFinished(T agent, Agent resource) { }

    public void onUnloadingFinishedSRM(T agent, StorageResourceManagementUnit unit) { }

    public void onReleaseResource(T agent, Agent resource) { }

    public void onReleaseTransporter(T agent, Agent transporter) { }

    public void onReleaseSRM(T agent, StorageResourceManagementUnit unit) { }

    public void onExit(final T agent) { }

    public void onRemove(T agent) { }

    public void TransporterOnTaskTerminated(T agent, Agent transporter) { }

    public void onTaskSuspendedTransporter(T agent, Agent transporter) { }

    public void onTaskSuspendedResource(T agent, Agent resource) { }

    public void onTaskResumedTransporter(T agent, Agent transporter) { }

    public void onTaskResumedResource(T agent, Agent resource) { }

    @Override
    public <T> T getParameter(final String parameterName) {
        // Boolean fields are boxed before the unchecked cast. The method-level T hides the class's
        // agent type, so a caller expecting the wrong type gets ClassCastException at its own
        // assignment rather than here.
        switch (parameterName) {
        case "resourceType" : return (T) resourceType;
        case "retrieveFromDeepPosition" : return (T) (Boolean)retrieveFromDeepPosition;
        case "loadUnloadDefinedBy" : return (T) loadUnloadDefinedBy;
        case "takeAgentFrom" : return (T) takeAgentFrom;
        case "autoselectOutputStationEnabled" : return (T) (Boolean)autoselectOutputStationEnabled;
        case "destinationTypeSRM" : return (T) destinationTypeSRM;
        case "destinationType" : return (T) destinationType;
        case "destinationTypeTransporter" : return (T) destinationTypeTransporter;
        case "transporterReleaseDestinationType" : return (T) transporterReleaseDestinationType;
        case "customizeResourceChoice" : return (T) (Boolean)customizeResourceChoice;
        case "customizeTransporterChoice" : return (T) (Boolean)customizeTransporterChoice;
        case "dispatchingPolicy" : return (T) dispatchingPolicy;
        }
        // Names not matched above, including unknown ones, are resolved by the superclass.
        return super.getParameter(parameterName);
    }

    @Override
    public void setParametersToDefaultValues() {
        // Superclass defaults are set first, then this class's fields are written directly. No
        // set_ method runs here, so onChange() is not called and seizeTrans is not given the new
        // customizeTransporterChoice or dispatchingPolicy.
        super.setParametersToDefaultValues();
        resourceType = _resourceType_DefaultValue_xjal();
        retrieveFromDeepPosition = _retrieveFromDeepPosition_DefaultValue_xjal();
        loadUnloadDefinedBy = _loadUnloadDefinedBy_DefaultValue_xjal();
        takeAgentFrom = _takeAgentFrom_DefaultValue_xjal();
        autoselectOutputStationEnabled = _autoselectOutputStationEnabled_DefaultValue_xjal();
        destinationTypeSRM = _destinationTypeSRM_DefaultValue_xjal();
        destinationType = _destinationType_DefaultValue_xjal();
        destinationTypeTransporter = _destinationTypeTransporter_DefaultValue_xjal();
        transporterReleaseDestinationType = _transporterReleaseDestinationType_DefaultValue_xjal();
        customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
        customizeTransporterChoice = _customizeTransporterChoice_DefaultValue_xjal();
        dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
    }

    @Override
    public String[] getParameterNames() {
        // The array is built once and kept in a static field shared by all instances. Every later
        // call returns that same array, so callers must not modify it.
        if (parameterNames == null) {
            // Superclass names come first, then this class's names in declaration order.
            List<String> parameters = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            parameters.add("resourceType");
            parameters.add("retrieveFromDeepPosition");
            parameters.add("loadUnloadDefinedBy");
            parameters.add("takeAgentFrom");
            parameters.add("autoselectOutputStationEnabled");
            parameters.add("destinationTypeSRM");
            parameters.add("destinationType");
            parameters.add("destinationTypeTransporter");
            parameters.add("transporterReleaseDestinationType");
            parameters.add("customizeResourceChoice");
            parameters.add("customizeTransporterChoice");
            parameters.add("dispatchingPolicy");
        return parameterNames = parameters.toArray(new String[parameters.size()]);
        }
        return parameterNames;
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors6 = createElementDescriptors(Retrieve.class);

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors6;
    }

    @Override
    public boolean setParameter(final String parameterName, final Object parameterValue, final boolean useSetters) {
        switch (parameterName) {
        // With useSetters the matching set_ method is called; without it only the field is written
        // and any change handling is skipped. Boolean parameters are unboxed, so a null value
        // throws NullPointerException, and a value of the wrong type throws ClassCastException.
        case "resourceType" : if (useSetters) set_resourceType((RackResourceType)parameterValue); else resourceType = (RackResourceType)parameterValue; return true;
        case "retrieveFromDeepPosition" : if (useSetters) set_retrieveFromDeepPosition((Boolean)parameterValue); else retrieveFromDeepPosition = (Boolean)parameterValue; return true;
        case "loadUnloadDefinedBy" : if (useSetters) set_loadUnloadDefinedBy((RackLoadUnloadType)parameterValue); else loadUnloadDefinedBy = (RackLoadUnloadType)parameterValue; return true;
        case "takeAgentFrom" : if (useSetters) set_takeAgentFrom((TakeAgentFrom)parameterValue); else takeAgentFrom = (TakeAgentFrom)parameterValue; return true;
        case "autoselectOutputStationEnabled" : if (useSetters) set_autoselectOutputStationEnabled((Boolean)parameterValue); else autoselectOutputStationEnabled = (Boolean)parameterValue; return true;
        case "destinationTypeSRM" : if (useSetters) set_destinationTypeSRM((DestinationType)parameterValue); else destinationTypeSRM = (DestinationType)parameterValue; return true;
        case "destinationType" : if (useSetters) set_destinationType((DestinationType)parameterValue); else destinationType = (DestinationType)parameterValue; return true;
        case "destinationTypeTransporter" : if (useSetters) set_destinationTypeTransporter((DestinationType)parameterValue); else destinationTypeTransporter = (DestinationType)parameterValue; return true;
        case "transporterReleaseDestinationType" : if (useSetters) set_transporterReleaseDestinationType((ReleaseTransporter.DestinationType)parameterValue); else transporterReleaseDestinationType = (ReleaseTransporter.DestinationType)parameterValue; return true;
        case "customizeResourceChoice" : if (useSetters) set_customizeResourceChoice((Boolean)parameterValue); else customizeResourceChoice = (Boolean)parameterValue; return true;
        case "customizeTransporterChoice" : if (useSetters) set_customizeTransporterChoice((Boolean)parameterValue); else customizeTransporterChoice = (Boolean)parameterValue; return true;
        case "dispatchingPolicy" : if (useSetters) set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy)parameterValue); else dispatchingPolicy = (SeizeTransporter.DispatchingPolicy)parameterValue; return true;
        }
        // Names not matched above are handled by the superclass, and its result is returned.
        return super.setParameter(parameterName, parameterValue, useSetters);
    }

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);

    @Override
    public Scale getScale() { return scale; }

    @Override
    public String getNameOf(Agent object) {
        // Blocks are matched by identity, so only these exact embedded instances get their field
        // names. Any other agent is resolved by the superclass.
        if (object == release) { return "release";}
        if (object == plainTransfer) { return "plainTransfer";}
        if (object == moveToDest) { return "moveToDest";}
        if (object == seizeTrans) { return "seizeTrans";}
        if (object == moveToDestT) { return "moveToDestT";}
        if (object == seize) { return "seize";}
        if (object == seizeCr) { return "seizeCr";}
        if (object == moveToDestC) { return "moveToDestC";}
        if (object == rackRemoveInternal) { return "rackRemoveInternal";}
        if (object == selectOutput) { return "selectOutput";}
        if (object == transporterSeize) { return "transporterSeize";}
        if (object == selectOutputIn1) { return "selectOutputIn1";}
        if (object == craneSeize) { return "craneSeize";}
        if (object == resourceSeize) { return "resourceSeize";}
        if (object == withoutResource) { return "withoutResource";}
        if (object == transporterRelease) { return "transporterRelease";}
        if (object == craneRelease) { return "craneRelease";}
        if (object == resourceRelease) { return "resourceRelease";}
        if (object == selectOutputIn2) { return "selectOutputIn2";}
        if (object == rackBayQueue) { return "rackBayQueue";}
        if (object == WA_1) { return "WA_1";}
        if (object == moveToDestTWithoutRelease) { return "moveToDestTWithoutRelease";}
        if (object == transporterWithoutRelease) { return "transporterWithoutRelease";}
        if (object == transporterAlreadySeized) { return "transporterAlreadySeized";}
        if (object == setTransporter) { return "setTransporter";}
        if (object == resourceAlreadySeized) { return "resourceAlreadySeized";}
        if (object == setPML) { return "setPML";}
        if (object == clearPML) { return "clearPML";}
        if (object == loadingCrane) { return "loadingCrane";}
        return super.getNameOf(object);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent object) {
        return super.getAnimationSettingsOf(object);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }

}
