package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

/**
 * A block that retrieves agents with the help of storage resource management units (SRM)
 * and moves them to their destination, optionally by transporters.
 * 
 * This block uses the standard library's resource block <b>Seize</b>.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {
	/**
	 * This alias is the default for destinationTypeSRM, destinationType and
	 * destinationTypeTransporter.
	 */
	public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;

	/**
	 * This alias is the default for transporterReleaseDestinationType.
	 */
	public static final ReleaseTransporter.DestinationType RELEASE_NODE = ReleaseTransporter.DEST_NODE;
	/**
	 * This is the default returned by wrapUpTaskPreemptionPolicy; WRAP_UP_ALWAYS below is the
	 * default of wrapUpTaskPolicyType.
	 */
	public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
	public static final WrapUpPolicy WRAP_UP_ALWAYS = WrapUpPolicy.WRAP_UP_ALWAYS;
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = ReleaseTransporter.MP_RETURNS_TO_HOME;
	public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;

	/**
	 * This is the default returned by resourceTaskPreemptionPolicy.
	 */
	public static final TaskPreemptionPolicy RPP_NO_PREEMPTION = TaskPreemptionPolicy.PP_NO_PREEMPTION;


	/**
	 * This is the default of transporterTaskPreemptionPolicy. TPP_WAIT_FOR_ORIGINAL below is the
	 * default used when a transporter meets a downtime.
	 */
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_NO_PREEMPTION = SeizeTransporter.PP_NO_PREEMPTION; 
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_WAIT_FOR_ORIGINAL = SeizeTransporter.PP_WAIT_FOR_ORIGINAL; 

	/**
	 * moveToDest follows destinationType. moveToDestT and moveToDestTWithoutRelease both follow
	 * destinationTypeTransporter and transporterReleaseDestinationType. The change hooks
	 * dereference each of them without a null check.
	 */
	public MoveTo<T> moveToDest;
	public MoveByTransporter<T> moveToDestT;
	/**
	 * seize follows customizeResourceChoice through its change hook.
	 */
	public Seize<T> seize;
	public MoveByTransporter<T> moveToDestTWithoutRelease;

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_retrievingTimeSRM() {
		// Both unit getters for retrievingTimeSRM report seconds, matching the SECOND base used
		// for the other time values in this block.
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_retrievingTimeSRM() {
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_transporterUnloadingTime() {
		// These must stay SECOND to match the base that transporterUnloadingTime(self, units)
		// converts from.
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_transporterUnloadingTime() {
		return TimeUnits.SECOND;
	}

    /**
     * Contains time to unload an agent from the transporter.
     * @param self the agent
     * @return time to unload an agent from the transporter
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double transporterUnloadingTime(T self) {
		// The default is a random draw taken anew on every call, so two calls for the same agent
		// can give different unloading times. The result is read as seconds.
		return triangular(0.5, 1.0, 1.5);
	}

	public final double transporterUnloadingTime(T self, TimeUnits units) {
		// This overload is final, so subclasses override only the one-argument form, which must
		// answer in seconds. This overload converts from seconds; for example, a result of 1.0 s
		// requested in TimeUnits.MILLISECOND gives 1000.
		return TimeUnits.SECOND.convertTo(transporterUnloadingTime(self), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_unloadingTimeSRM() {
		// These must stay SECOND to match the base that unloadingTimeSRM(self, units) converts
		// from.
		return TimeUnits.SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_unloadingTimeSRM() {
		return TimeUnits.SECOND;
	}

    /**
     * Contains time for the storage resource management unit to unload an agent.
     * @param self the agent
     * @return time to unload an agent
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double unloadingTimeSRM(T self) {
		// This is also a random draw taken on every call, and it is read as seconds by
		// unloadingTimeSRM(self, units).
		return triangular(0.5, 1.0, 1.5);
	}

	public final double unloadingTimeSRM(T self, TimeUnits units) {
		// The conversion hard-codes SECOND as the base, so an override returning minutes would be
		// scaled wrongly by a factor of 60.
		return TimeUnits.SECOND.convertTo(unloadingTimeSRM(self), units);
	}

	/**
	 *  If <i>true</i>, the output station is selected automatically.
	 *  Default value is true.
	 */
	public boolean autoselectOutputStationEnabled;

	@MireMexInternalCodegenAPI
	public boolean _autoselectOutputStationEnabled_DefaultValue_xjal() {
		return true;
	}

	/**
	 * Property autoselectOutputStationEnabled setter
	 *
	 * @param autoselectOutputStationEnabled  new value
	 */
	public void set_autoselectOutputStationEnabled(boolean autoselectOutputStationEnabled) {
		// Assigning the value already held returns here, so neither the change hook nor onChange()
		// runs. A redundant set therefore never re-propagates to the embedded blocks.
		if (autoselectOutputStationEnabled == this.autoselectOutputStationEnabled) return;
		// The prior value is captured before it is overwritten so the hook can receive it. The
		// hook runs after the assignment, so anything it reads from the field is already the new
		// value. onChange() fires only after the embedded blocks have been updated.
		boolean _old = this.autoselectOutputStationEnabled;
		this.autoselectOutputStationEnabled = autoselectOutputStationEnabled;
		onChange_autoselectOutputStationEnabled_xjal(_old);
		onChange();
	}

	/**
	 * Re-runs the hook with the current value where an old value is expected. The hooks in this
	 * class read the field rather than the argument, so this re-applies the present setting
	 * instead of reporting a change.
	 */
	protected void onChange_autoselectOutputStationEnabled() {
		onChange_autoselectOutputStationEnabled_xjal(this.autoselectOutputStationEnabled);
	}

	/**
	 * Override point for autoselectOutputStationEnabled
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_autoselectOutputStationEnabled_xjal(boolean _valueOld) {
	}

	/**
	 * Defines the type of destination used with the storage resource management unit.
	 * 
	 * Default value is DEST_NODE.
	 *  See {@link Retrieve.DestinationType} for possible values.
	 */
	public DestinationType destinationTypeSRM;

	@MireMexInternalCodegenAPI
	public DestinationType _destinationTypeSRM_DefaultValue_xjal() {
		return DEST_NODE;
	}

	/**
	 * Property destinationTypeSRM setter
	 *
	 * @param destinationTypeSRM  new value
	 */
	public void set_destinationTypeSRM(DestinationType destinationTypeSRM) {
		if (destinationTypeSRM == this.destinationTypeSRM) return;
		DestinationType _old = this.destinationTypeSRM;
		this.destinationTypeSRM = destinationTypeSRM;
		onChange_destinationTypeSRM_xjal(_old);
		onChange();
	}

	protected void onChange_destinationTypeSRM() {
		// Re-applies the current value through the hook, as above. The hook body here is empty, so
		// this only matters when a subclass overrides it.
		onChange_destinationTypeSRM_xjal(this.destinationTypeSRM);
	}

	/**
	 * Override point for destinationTypeSRM
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationTypeSRM_xjal(DestinationType _valueOld) {
	}

    /**
     * Returns a node to which the agent is brought, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationTypeSRM'.
     * 
     * @param self the agent
     * @param srm storage resource management unit
     * @return node to bring an agent to
     */
	public Node destinationNodeSRM(T self, StorageResourceManagementUnit srm) { return  null; }

    /**
     * Returns a conveyor onto which the agent is put.
     * 
     * Availability depends on the parameter 'destinationTypeSRM'.
     * 
     * @param self the agent
     * @param srm storage resource management unit
     * @return Conveyor path to put the agent onto
     */
	public ConveyorPath destinationConveyorSRM(T self, StorageResourceManagementUnit srm) {return null;}

	/**
	 * Defines where to move the agent.
	 * 
	 * Default value is DEST_NODE.
	 *  See {@link Retrieve.DestinationType} for possible values.
	 */
	public DestinationType destinationType;

	@MireMexInternalCodegenAPI
	public DestinationType _destinationType_DefaultValue_xjal() {
		return DEST_NODE;
	}

	/**
	 * Property destinationType setter
	 *
	 * @param destinationType  new value
	 */
	public void set_destinationType(DestinationType destinationType) {
		// This setter uses the same guard and ordering as the others. Its hook also pushes the new
		// type into moveToDest, so skipping the hook would leave moveToDest on the old type.
		if (destinationType == this.destinationType) return;
		DestinationType _old = this.destinationType;
		this.destinationType = destinationType;
		onChange_destinationType_xjal(_old);
		onChange();
	}

	protected void onChange_destinationType() {
		onChange_destinationType_xjal(this.destinationType);
	}

	/**
	 * Override point for destinationType
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationType_xjal(DestinationType _valueOld) {
        // Forwards the new value to the embedded moveToDest block, translated by getMoveToType().
        // The hook ignores its argument and reads the field, so it only works after the setter has
        // assigned the new value. moveToDest must be assigned before this first runs, or the
        // dereference throws NullPointerException.
        this.moveToDest.set_destinationType(this.destinationType.getMoveToType());
	}
	
    /**
     * Returns a node to which the agent is sent, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return node to bring an agent to
     */
	public INode destinationNode(T self) { return null; }

    /**
     * Returns an attractor to which the agent is sent.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return attractor to bring an agent to
     */
	public Attractor destinationAttractor(T self) { return null; }


    /**
     * Returns the resource pool to which the agent is sent.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return pool to send an agent to
     */
	public ResourcePool destinationResource(T self) { return null; }
	
	public Agent destinationAgent(T self) { return null; }

    /**
     * Returns x coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return x coordinate of destination point
     */
	public double destinationX(T self) { return 0; }

    /**
     * Returns y coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return y coordinate of destination point
     */
	public double destinationY(T self) { return 0; }

    /**
     * Returns z coordinate of destination point.
     * 
     * Availability depends on the parameter 'destinationType'.
     * 
     * @param self the agent
     * @return z coordinate of destination point
     */
	public double destinationZ(T self) { return 0; }

	/**
	 * Defines where the transporter moves the agent.
	 * 
	 * Default value is DEST_NODE.
	 *  See {@link Retrieve.DestinationType} for possible values.
	 */
	public DestinationType destinationTypeTransporter;

	@MireMexInternalCodegenAPI
	public DestinationType _destinationTypeTransporter_DefaultValue_xjal() {
		return DEST_NODE;
	}

	/**
	 * Property destinationTypeTransporter setter
	 *
	 * @param destinationTypeTransporter  new value
	 */
	public void set_destinationTypeTransporter(DestinationType destinationTypeTransporter) {
		if (destinationTypeTransporter == this.destinationTypeTransporter) return;
		DestinationType _old = this.destinationTypeTransporter;
		this.destinationTypeTransporter = destinationTypeTransporter;
		onChange_destinationTypeTransporter_xjal(_old);
		onChange();
	}

	protected void onChange_destinationTypeTransporter() {
		onChange_destinationTypeTransporter_xjal(this.destinationTypeTransporter);
	}

	/**
	 * Override point for destinationTypeTransporter
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_destinationTypeTransporter_xjal(DestinationType _valueOld) {
		// Both transporter move blocks receive the same translated type, so they never disagree
		// about where the transporter takes the agent. Any further block driven by this parameter
		// needs the same call here. The hook reads the field, not _valueOld.
		this.moveToDestT.set_destinationType(this.destinationTypeTransporter.getMoveByTransporterType());
		this.moveToDestTWithoutRelease.set_destinationType(this.destinationTypeTransporter.getMoveByTransporterType());
	}

    /**
     * Returns a node to which the transporter brings the agent, if destination type
     * is {@link Retrieve.DestinationType#DEST_NODE}.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return node where the transporter goes to in order to put agent
     */
	public Node destinationNodeTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns an attractor to which the transporter brings the agent, if destination type
     * is {@link Retrieve.DestinationType#DEST_ATTRACTOR}.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return attractor where the transporter goes to in order to put agent
     */
	public Attractor destinationAttractorTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns x coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return x coordinate of destination point of transporter
     */
	public double destinationXTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns y coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return y coordinate of destination point of transporter
     */
	public double destinationYTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns z coordinate of the transporter's destination point.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return z coordinate of destination point of transporter
     */
	public double destinationZTransporter(T self, Agent transporter) { return 0; }

    /**
     * Returns the path to which the transporter delivers the agent.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return destination path of transporter
     */
	public Path destinationPathTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns true if the offset on the destination path is measured from the beginning of the path, false otherwise.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     */
	public boolean destinationPathOffsetFromBeginningTransporter(T self, Agent transporter) { return true; }

    /**
     * Contains the offset on the destination path where the agent should be placed.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return offset to deliver an agent to
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationPathOffsetTransporter(T self, Agent transporter) {
		// The default offset is 0 m. Together with destinationPathOffsetFromBeginningTransporter
		// defaulting to true, this measures from the path's beginning.
		return 0;
	}

	public final double destinationPathOffsetTransporter(T self, Agent transporter, LengthUnits units) {
		// The offset is returned in meters and converted here; for example, 2.5 m requested in
		// LengthUnits.CENTIMETER gives 250. The unit getters below also report METER, so they must
		// change together with this base.
		return LengthUnits.METER.convertTo(destinationPathOffsetTransporter(self, transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_destinationPathOffsetTransporter() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_destinationPathOffsetTransporter() {
		return LengthUnits.METER;
	}

    /**
     * Returns the conveyor to which the transporter delivers the agent.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return destination conveyor of transporter
     */
	public ConveyorPath destinationConveyorTransporter(T self, Agent transporter) { return null; }

    /**
     * Returns true if the offset on the destination conveyor is measured from the beginning of the conveyor, false otherwise.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     */
	public boolean destinationConveyorOffsetFromBeginningTransporter(T self, Agent transporter) { return true; }

    /**
     * Contains the offset on the destination conveyor where the agent should be placed.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return offset to deliver an agent to
     */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationConveyorOffsetTransporter(T self, Agent transporter) {
		// The default offset is 0 m, measured from the conveyor's beginning while
		// destinationConveyorOffsetFromBeginningTransporter keeps its default of true.
		return 0;
	}

	public final double destinationConveyorOffsetTransporter(T self, Agent transporter, LengthUnits units) {
		// Converts from the METER base; for example, 0.4 m requested in LengthUnits.CENTIMETER
		// gives 40.
		return LengthUnits.METER.convertTo(destinationConveyorOffsetTransporter(self, transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_destinationConveyorOffsetTransporter() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_destinationConveyorOffsetTransporter() {
		return LengthUnits.METER;
	}

    /**
     * Returns a position on conveyor of the transporter's destination place.
     * 
     * Availability depends on the parameter 'destinationTypeTransporter'.
     * 
     * @param self the agent
     * @param transporter transporter carrying the agent
     * @return position on conveyor of destination point of transporter
     */
	public PositionOnConveyor destinationPositionOnConveyorTransporter(T self, Agent transporter) {
		return null;
	}

	public ConveyorStation destinationConveyorStationTransporter(T self, Agent transporter) {
		return null;
	}

	/**
	 * if <i>true</i> an agent will be turned before moving, 
	 * false - by default
	 */
	public boolean changeOrientation(T self){	return false;}

	/**
	 * Defines how the agent should be turned.
	 * Default value is AGENT_ORIENTATION_FRONT.
	 * @param self the agent
	 * @return agent's orientation
	 */
	public AgentOrientation orientation(T self){	return AGENT_ORIENTATION_FRONT;} 

	/**
	 * Availability depends on the parameter 'destinationTypeTransporter'.
	 * @return true if the destination is defined in a network, false otherwise. Default value is false.
	 */
	public boolean destinationInNetworkTransporter(T self, Agent transporter) {  return false;}


	/**
	 * Defines where the transporter is released.
	 * 
	 * Default value is RELEASE_NODE.
	 *  See {@link ReleaseTransporter.DestinationType} for possible values.
	 */
	public ReleaseTransporter.DestinationType transporterReleaseDestinationType;

	@MireMexInternalCodegenAPI
	public ReleaseTransporter.DestinationType _transporterReleaseDestinationType_DefaultValue_xjal() {
		return RELEASE_NODE;
	}

	/**
	 * Property transporterReleaseDestinationType setter
	 *
	 * @param transporterReleaseDestinationType  new value
	 */
	public void set_transporterReleaseDestinationType(ReleaseTransporter.DestinationType transporterReleaseDestinationType) {
		if (transporterReleaseDestinationType == this.transporterReleaseDestinationType) return;
		ReleaseTransporter.DestinationType _old = this.transporterReleaseDestinationType;
		this.transporterReleaseDestinationType = transporterReleaseDestinationType;
		onChange_transporterReleaseDestinationType_xjal(_old);
		onChange();
	}

	protected void onChange_transporterReleaseDestinationType() {
		onChange_transporterReleaseDestinationType_xjal(this.transporterReleaseDestinationType);
	}

	/**
	 * Override point for transporterReleaseDestinationType
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_transporterReleaseDestinationType_xjal(ReleaseTransporter.DestinationType _valueOld) {
		// The pairing rule for the destination type applies here too. moveToDestT and
		// moveToDestTWithoutRelease must receive the identical release destination type, and both
		// must be non-null when this runs.
		this.moveToDestT.set_releaseDestinationType(this.transporterReleaseDestinationType);
		this.moveToDestTWithoutRelease.set_releaseDestinationType(this.transporterReleaseDestinationType);
	}

	public INetwork destinationNetworkTransporter(T self, Agent transporter) { return null; }

	public Level destinationLevelTransporter(T self, Agent transporter) { return null; }

	/**
	 * Returns a path to release the transporter at.
	 * @param transporter transporter delivering an agent 
	 * @return path where transporter should be released
	 */
	public Path transporterReleaseDestinationPath(Agent transporter) { return null; }

	public boolean transporterReleaseDestinationPathOffsetFromBeginning(Agent transporter) { return true; }

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double transporterReleaseDestinationPathOffset(Agent transporter) {
		return 0;
	}

	public final double transporterReleaseDestinationPathOffset(Agent transporter, LengthUnits units) {
		// The release path offset is also expressed in meters and converted from that base. Keep
		// it in step with the METER unit getters below.
		return LengthUnits.METER.convertTo(transporterReleaseDestinationPathOffset(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_transporterReleaseDestinationPathOffset() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_transporterReleaseDestinationPathOffset() {
		return LengthUnits.METER;
	}

	public Attractor transporterReleaseDestinationAttractor(Agent transporter) { return null; }

	public Node transporterReleaseDestinationNode(Agent transporter) { return null; }

	public ConveyorPath transporterReleaseDestinationConveyor(Agent transporter) { return null; }

	public boolean transporterReleaseDestinationConveyorOffsetFromBeginning(Agent transporter) { return true; }

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double transporterReleaseDestinationConveyorOffset(Agent transporter) {
		return 0;
	}

	public final double transporterReleaseDestinationConveyorOffset(Agent transporter, LengthUnits units) {
		// The release conveyor offset is converted from meters like the other offsets, so an
		// override must return meters.
		return LengthUnits.METER.convertTo(transporterReleaseDestinationConveyorOffset(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_transporterReleaseDestinationConveyorOffset() {
		return LengthUnits.METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_transporterReleaseDestinationConveyorOffset() {
		return LengthUnits.METER;
	}

	public PositionOnConveyor transporterReleaseDestinationPositionOnConveyor(Agent transporter) { return null; }

	public ConveyorStation transporterReleaseDestinationConveyorStation(Agent transporter) { return null; }

	/**
	 * X coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationX(Agent transporter) { return 0; }

	/**
	 * Y coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationY(Agent transporter) { return 0; }

	/**
	 * Z coordinate, where the transporter should be released.
	 */
	public double transporterReleaseDestinationZ(Agent transporter) { return 0; }

	public boolean transporterReleaseDestinationInNetwork(Agent transporter) { return false;}

	public INetwork transporterReleaseDestinationNetwork(Agent transporter) { return null; }

	public Level transporterReleaseDestinationLevel(Agent transporter) { return null; }

	/**
	 * Should return the moving policy for a released transporter.
	 * 
	 *  See {@link ReleaseTransporter.TransporterReleaseMovingPolicy} for possible values.
	 *  Default value is  MP_RETURNS_TO_HOME.
	 */
	public ReleaseTransporter.TransporterReleaseMovingPolicy transporterReleaseMovingPolicy(Agent transporter) {
		return MP_RETURNS_TO_HOME;
	}


	/**
	 * Defines whether or not a transporter goes to its home area after delivering an agent.
	 * Default value is true.
	 * 
	 * @param self the agent
	 * @param transporter transporter delivering the agent
	 */
	public boolean afterReleaseGoHome(T self, Agent transporter) {return true;}

	/**
	 * Defines what to do with the storage resource management unit after it is released.
	 * Default value is SRM_RELEASE_MOVING_POLICY_GO_HOME.
	 * @param srm storage resource management unit
	 */
	public SRMReleaseMovingPolicy releaseMovingPolicySRM(StorageResourceManagementUnit srm) {
		// Unless overridden, every released unit gets the go-home policy regardless of which unit
		// is passed.
		return SRMReleaseMovingPolicy.SRM_RELEASE_MOVING_POLICY_GO_HOME;
	}

	/**
	 * Determines the return policy of a released transporter.
	 * 
	 *  See {@link ReleaseTransporter.TransporterReleaseReturnPolicy} for possible values.
	 *  Default value is  RP_IF_NO_OTHER_TASKS.
	 */
	public ReleaseTransporter.TransporterReleaseReturnPolicy transporterReleaseReturnPolicy(Agent transporter) {
		return RP_IF_NO_OTHER_TASKS;
	}

	/**
	 * Returns the priority of the task.
	 * Default value is 0.
	 * 
	 * @param self the agent
	 * @return priority of the task
	 */
	public double priority(T self) {
		// Every agent gets the same priority 0 by default, so no task outranks another until this
		// is overridden.
		return 0;
	}


	/**
	 * Returns true if the task may preempt other tasks.
	 * 
	 * Default value is true.
	 * @param self the agent 
	 * @return whether the task may preempt other tasks
	 */
	public boolean taskMayPreemptOtherTasks(T self){
		return true;
	}
	
	/**
	 * Returns a {@link TaskPreemptionPolicy} value that defines how a task with higher priority preempts a currently processed task of lower priority.
	 * 
	 * Default value is RPP_NO_PREEMPTION.
	 * @return preemption policy
	 */
	public TaskPreemptionPolicy resourceTaskPreemptionPolicy(T self){
		return RPP_NO_PREEMPTION;
	}

	/**
	 * Returns a value to determine how a new transporter task with a higher priority preempts the current transporter task.
	 *  
	 * Default value is TPP_NO_PREEMPTION.
	 * @param self the agent
	 * @return preemption policy
	 */
	public SeizeTransporter.TransporterTaskPreemptionPolicy transporterTaskPreemptionPolicy(T self){
		return TPP_NO_PREEMPTION;
	}

	/**
	 * Determines how the transporter's tasks should be treated at a downtime.
	 *
	 * Default value is TPP_WAIT_FOR_ORIGINAL.
	 * @param self the agent 
	 * @param transporter the transporter
	 * @param downtime transporter's downtime
	 * @return Policy to preempt tasks
	 */
	public SeizeTransporter.TransporterTaskPreemptionPolicy TransporterSeizeAtDowntimePolicy(T self, Agent transporter,
			Downtime downtime){
		// A downtime defaults to TPP_WAIT_FOR_ORIGINAL, unlike the no-preemption default returned
		// by transporterTaskPreemptionPolicy.
		return TPP_WAIT_FOR_ORIGINAL;
	}

	/**
	 * Returns the Enter block to which terminated transporter tasks should be put.
	 *
	 * Default value is null.
	 * @param self the agent 
	 * @param transporter the transporter
	 * @return Enter to put terminated tasks to.
	 */
	public Enter TransporterSeizeTerminatedTasksEnter(T self, Agent transporter){
		// Null by default, so no Enter block receives terminated transporter tasks unless this is
		// overridden.
		return null;
	}

	/**
	 * Defines the policy of the transporter's wrap-up task.
	 *
	 *  See {@link WrapUpPolicy} for possible values.
	 *  Default value is  WRAP_UP_ALWAYS.
	 */
	public WrapUpPolicy wrapUpTaskPolicyType(T self, Agent transporter) {
		return WRAP_UP_ALWAYS;
	}

	/**
	 * Returns the priority of the transporter's wrap-up task.
	 * Default value is 0.
	 */
	public double wrapUpTaskPriority(T self, Agent transporter) {
		return 0;
	}

	/**
	 * Returns the preemption policy of the transporter's wrap-up task.
	 *  
	 *  See {@link ResourcePreemptionPolicy} for possible values.
	 *  Default value is  WPP_NO_PREEMPTION.
	 * @param self the agent
	 * @param transporter the transporter
	 */
	public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T self, Agent transporter){
		return WPP_NO_PREEMPTION;
	}
	
	/**
	 * If <i>true</i>, the resource choice of the seize block is customized.
	 * Default value is false.
	 */
	public boolean customizeResourceChoice;

	/**
	 * The Seize block receives this false default through onChange_customizeResourceChoice_xjal
	 * only once the field is set.
	 */
	@MireMexInternalCodegenAPI
	public boolean _customizeResourceChoice_DefaultValue_xjal() {
		return false;
	}

	/**
	 * Property customizeResourceChoice setter
	 *
	 * @param customizeResourceChoice  new value
	 */
	public void set_customizeResourceChoice(boolean customizeResourceChoice) {
		if (customizeResourceChoice == this.customizeResourceChoice) return;
		boolean _old = this.customizeResourceChoice;
		this.customizeResourceChoice = customizeResourceChoice;
		onChange_customizeResourceChoice_xjal(_old);
		onChange();
	}

	protected void onChange_customizeResourceChoice() {
		onChange_customizeResourceChoice_xjal(this.customizeResourceChoice);
	}

	/**
	 * Override point for customizeResourceChoice
	 */
	@MireMexInternalCodegenAPI
	protected void onChange_customizeResourceChoice_xjal(boolean _valueOld) {
		// Mirrors the flag onto the embedded Seize block. Until this runs, the Seize block keeps
		// its own previous setting whatever this field holds.
		this.seize.set_customizeResourceChoice(this.customizeResourceChoice);
	}

	@MireMexInternalCodegenAPI
	public boolean _customizeTransporterChoice_DefaultValue_xjal() {
		return false;
	}

}
