package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.ResourceUnitCustomTask;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.ResourceUnitTask;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Moves an agent to a destination by a transporter of a fleet.
 * <p>
 * The block optionally seizes a transporter for the agent, loads the agent onto it, delivers it
 * to the destination specified by the <b>Destination type</b> parameter, unloads it and
 * optionally releases the transporter.
 * </p>
 */
public class MoveByTransporter<T extends Agent> extends MHLBlock_xjal implements ResourceCompatibleBlock, Iterable<T> {

    /** Destination type. <br/> Where to move the agent after it is loaded on the transporter. */
    public DestinationType destinationType;

    /** Seize transporter for agents. <br/> If checked, engine tries to seize transporter for the agent.<br/> If unchecked, the agent is taken directly and moved to it's selected transporter, which must exist at this moment (<b>Move By Transporter</b> does not wait). */
    public boolean seizeTransporter;

    /** Seize destination type. <br/> Type of the seize destination. */
    public SeizeTransporter.DestinationType seizeDestinationType;

    /** Customize transporter choice. */
    public boolean customizeTransporterChoice;

    /** Dispatching policy. <br/> Policy to use to select transporter for the agent. */
    public SeizeTransporter.DispatchingPolicy dispatchingPolicy;

    /** Canceled destination type. <br/> Type of the destination used when the task is canceled. */
    public ReleaseTransporter.DestinationType canceledDestinationType;

    /** Release transporter. <br/> Whether to release the transporter after the agent is delivered. */
    public boolean releaseTransporter;

    /** Release destination type. <br/> Type of the release destination. */
    public ReleaseTransporter.DestinationType releaseDestinationType;

    @MireMexInternalCodegenAPI
    private static String[] parameterNamesCache;

    /** Destination types. */
    public static final DestinationType DEST_PATH = DestinationType.DEST_PATH;
    public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
    public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;
    public static final DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
    public static final DestinationType DEST_POSITION_ON_CONVEYOR =
            DestinationType.DEST_POSITION_ON_CONVEYOR;
    public static final DestinationType DEST_CONVEYOR = DestinationType.DEST_CONVEYOR;
    public static final DestinationType DEST_CONVEYOR_STATION =
            DestinationType.DEST_CONVEYOR_STATION;

    /** Pickup destination types and preemption policies. */
    public static final SeizeTransporter.DestinationType PICKUP_AGENT = SeizeTransporter.DEST_AGENT;
    public static final SeizeTransporter.DestinationType PICKUP_PATH = SeizeTransporter.DEST_PATH;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy PP_NO_PREEMPTION =
            SeizeTransporter.PP_NO_PREEMPTION;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy PP_SEIZE_ANY_RESOURCE =
            SeizeTransporter.PP_SEIZE_ANY_RESOURCE;
    public static final SeizeTransporter.DestinationType PICKUP_ATTRACTOR =
            SeizeTransporter.DEST_ATTRACTOR;
    public static final SeizeTransporter.DestinationType PICKUP_NODE = SeizeTransporter.DEST_NODE;
    public static final SeizeTransporter.DestinationType PICKUP_XYZ = SeizeTransporter.DEST_XYZ;
    public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR =
            SeizeTransporter.DEST_CONVEYOR;
    public static final SeizeTransporter.DestinationType PICKUP_POSITION_ON_CONVEYOR =
            SeizeTransporter.DEST_POSITION_ON_CONVEYOR;
    public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR_STATION =
            SeizeTransporter.DEST_CONVEYOR_STATION;

    /** Moving policies (see {@link ReleaseTransporter.TransporterReleaseMovingPolicy}). */
    public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME =
            ReleaseTransporter.MP_RETURNS_TO_HOME;
    public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME =
            ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
    public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS =
            ReleaseTransporter.MP_STAYS_WHERE_IT_IS;

    /** Dispatching policies (see {@link SeizeTransporter.DispatchingPolicy}). */
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SOME_TRANSPORTER =
            SeizeTransporter.DISPATCHING_POLICY_SOME_TRANSPORTER;
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST =
            SeizeTransporter.DISPATCHING_POLICY_NEAREST;
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_COMPARISON =
            SeizeTransporter.DISPATCHING_POLICY_BASED_ON_COMPARISON;
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_RATING_VALUE =
            SeizeTransporter.DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
    public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SHORTEST_PATH =
            SeizeTransporter.DISPATCHING_POLICY_SHORTEST_PATH;
    public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO =
            ReleaseTransporter.MP_GO_TO;
    public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME =
            ReleaseTransporter.RP_EACH_TIME;
    public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS =
            ReleaseTransporter.RP_IF_NO_OTHER_TASKS;
    public static final ReleaseTransporter.DestinationType RELEASE_PATH =
            ReleaseTransporter.DEST_PATH;
    public static final ReleaseTransporter.DestinationType RELEASE_ATTRACTOR =
            ReleaseTransporter.DEST_ATTRACTOR;
    public static final ReleaseTransporter.DestinationType RELEASE_NODE =
            ReleaseTransporter.DEST_NODE;
    public static final ReleaseTransporter.DestinationType RELEASE_XYZ =
            ReleaseTransporter.DEST_XYZ;
    public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR =
            ReleaseTransporter.DEST_CONVEYOR;
    public static final ReleaseTransporter.DestinationType RELEASE_POSITION_ON_CONVEYOR =
            ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
    public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR_STATION =
            ReleaseTransporter.DEST_CONVEYOR_STATION;
    /**
     * CANCELED_* and RELEASE_* name the same ReleaseTransporter values; they differ only in the
     * parameter they belong to.
     */
    public static final ReleaseTransporter.DestinationType CANCELED_PATH =
            ReleaseTransporter.DEST_PATH;
    public static final ReleaseTransporter.DestinationType CANCELED_ATTRACTOR =
            ReleaseTransporter.DEST_ATTRACTOR;
    public static final ReleaseTransporter.DestinationType CANCELED_NODE =
            ReleaseTransporter.DEST_NODE;
    public static final ReleaseTransporter.DestinationType CANCELED_XYZ =
            ReleaseTransporter.DEST_XYZ;
    public static final ReleaseTransporter.DestinationType CANCELED_CONVEYOR =
            ReleaseTransporter.DEST_CONVEYOR;
    public static final ReleaseTransporter.DestinationType CANCELED_POSITION_ON_CONVEYOR =
            ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
    public static final ReleaseTransporter.DestinationType CANCELED_CONVEYOR_STATION =
            ReleaseTransporter.DEST_CONVEYOR_STATION;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy PP_TERMINATE =
            SeizeTransporter.PP_TERMINATE;
    public static final SeizeTransporter.TransporterTaskPreemptionPolicy PP_WAIT_FOR_ORIGINAL =
            SeizeTransporter.PP_WAIT_FOR_ORIGINAL;

    /**
     * Delivery task information of the agents currently in the block.
     */
    private LinkedHashMap<T, MoveByTransporter<T>.TaskInfo> taskInfos = new LinkedHashMap<>();

    /**
     * DEST_CONVEYOR uses a conveyor with an offset and a direction flag, and
     * DEST_POSITION_ON_CONVEYOR uses a PositionOnConveyor. Both end as a conveyor-offset location,
     * as DEST_CONVEYOR_STATION does; DEST_PATH does not.
     */
    public enum DestinationType {

        /** Agent should move to the specified node. */
        DEST_NODE,

        /** Agent should move to the specified attractor. */
        DEST_ATTRACTOR,

        /** Agent should move along the specified path starting from specified offset. */
        DEST_PATH,

        /** Agent should move to specified position on specified conveyor. */
        DEST_CONVEYOR,

        /** Agent should move to specified position on specified conveyor. */
        DEST_POSITION_ON_CONVEYOR,

        /** Agent should move to some position of specified conveyor station. */
        DEST_CONVEYOR_STATION,

        /** Agent should move to arbitrary point in Space (AgentSpace, Level or Network). */
        DEST_XYZ
    }

    /**
     * Default destination type.
     */
    @MireMexInternalCodegenAPI
    public DestinationType _destinationType_DefaultValue_xjal() {
        return DEST_NODE;
    }

    /**
     * Equal values are ignored. Otherwise the field is set, the hook gets the old value, and
     * onChange() runs last.
     */
    public void set_destinationType(DestinationType destinationType) {
        if (destinationType == this.destinationType)
            return;
        DestinationType destinationType_old = this.destinationType;
        this.destinationType = destinationType;
        this.onChange_destinationType_xjal(destinationType_old);
        this.onChange();
    }

    /**
     * Nothing to update: resolveDestination reads the field when each agent reaches the delivery
     * delay.
     */
    @MireMexInternalCodegenAPI
    protected void onChange_destinationType_xjal(DestinationType destinationType_old) {
        // empty stub
    }

    protected void onChange_destinationType() {
        this.onChange_destinationType_xjal(destinationType);
    }

    /**
     * Destination path for agent moving by transporter.
     * <br><code>Path</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination path of the agent
     */
    public Path destinationPath( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Determines path offset direction.
     *
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return If <code>destinationPathOffsetFromBeginning</code> is true, offset is measured from
     *     the path beginning.
     *
     */
    public boolean destinationPathOffsetFromBeginning( T entity, Agent transporter ) {
        return true;
    }

    /** Destination offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double destinationPathOffset( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * @see #destinationPathOffset(com.miremex.engine.Agent, com.miremex.engine.Agent)
     */
    public final double destinationPathOffset( T entity, Agent transporter,
            LengthUnits returnUnits ) {
        // The snippet value is in meters: 2.5 m asked for in CENTIMETER gives 250.
        return METER
                .convertTo(
                        destinationPathOffset( entity, transporter ),
                        returnUnits );
    }

    /**
     * @see #destinationPathOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #destinationPathOffset(Agent, Agent)} snippet.
     *
     * @see #destinationPathOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_destinationPathOffset() {
        return METER;
    }

    /**
     * Destination attractor for agent moving by transporter.
     * <br><code>Attractor</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination attractor of the agent
     */
    public Attractor destinationAttractor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Destination node for agent moving by transporter.
     * <br><code>Node</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination node of the agent
     */
    public Node destinationNode( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Destination conveyor for agent moving by transporter.
     * <br><code>ConveyorPath</code> object may be either stored in variable, parameter, population,
     * or retrieved with any API method. If <code>null</code> is returned, engine will issue an
     * error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination conveyor of the agent
     */
    public ConveyorPath destinationConveyor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Determines conveyor offset direction.
     *
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return If <code>destinationConveyorOffsetFromBeginning</code> is true, offset is measured
     *     from the conveyor beginning.
     *
     */
    public boolean destinationConveyorOffsetFromBeginning( T entity, Agent transporter ) {
        return true;
    }

    /** Destination offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double destinationConveyorOffset( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * @see #destinationConveyorOffset(com.miremex.engine.Agent, com.miremex.engine.Agent)
     */
    public final double destinationConveyorOffset( T entity, Agent transporter,
            LengthUnits returnUnits ) {
        return METER
                .convertTo(
                        destinationConveyorOffset( entity, transporter ),
                        returnUnits );
    }

    /**
     * @see #destinationConveyorOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #destinationConveyorOffset(Agent, Agent)} snippet.
     *
     * @see #destinationConveyorOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_destinationConveyorOffset() {
        return METER;
    }

    /**
     * Destination position on conveyor for agent moving by transporter.
     * <br><code>PositionOnConveyor</code> object may be either stored in variable, parameter,
     * population, or retrieved with any API method. If <code>null</code> is returned, engine will
     * issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination position of the agent
     */
    public PositionOnConveyor destinationPositionOnConveyor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Destination conveyor station for agent moving by transporter.
     * <br><code>ConveyorStation</code> object may be either stored in variable, parameter,
     * population, or retrieved with any API method. If <code>null</code> is returned, engine will
     * issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return destination conveyor station of the agent
     */
    public ConveyorStation destinationConveyorStation( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Determines whether to change orientation of the agent entering the conveyor.
     * @param entity the agent
     * @return true when orientation should be changed
     */
    public boolean changeOrientation( T entity ) {
        return false;
    }

    /**
     * Returns agent orientation.
     * @param entity the agent
     */
    public AgentOrientation orientation( T entity ) {
        return AGENT_ORIENTATION_FRONT;
    }

    /**
     * Destination x for agent moving by transporter.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double destinationX( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Destination y for agent moving by transporter.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double destinationY( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Destination z for agent moving by transporter.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double destinationZ( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Determines whether {@link #destinationX}, {@link #destinationY} and {@link #destinationZ} are
     * given in the coordinates of some Network.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return True if the destination is some Network.
     */
    public boolean destinationInNetwork( T entity, Agent transporter ) {
        return false;
    }

    /**
     * Destination network for agent moving by transporter.
     */
    public com.miremex.engine.markup.INetwork destinationNetwork( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Destination level for agent moving by transporter.
     */
    public com.miremex.engine.markup.Level destinationLevel( T entity, Agent transporter ) {
        return null;
    }

    /** Determines whether to seize a transporter for the agent. */
    @MireMexInternalCodegenAPI
    public boolean _seizeTransporter_DefaultValue_xjal() {
        return true;
    }

    public void set_seizeTransporter(boolean seizeTransporter) {
        if (seizeTransporter == this.seizeTransporter)
            return;
        boolean seizeTransporter_old = this.seizeTransporter;
        this.seizeTransporter = seizeTransporter;
        this.onChange_seizeTransporter_xjal(seizeTransporter_old);
        this.onChange();
    }

    /**
     * Nothing to update: seizeNeededCondition reads the field for each agent.
     */
    @MireMexInternalCodegenAPI
    protected void onChange_seizeTransporter_xjal(boolean seizeTransporter_old) {
        // empty stub
    }

    protected void onChange_seizeTransporter() {
        this.onChange_seizeTransporter_xjal(seizeTransporter);
    }

    /**
     * Fleet of transporters to seize a transporter from.
     *
     * @param entity the agent
     */
    public TransporterFleet fleet( T entity ) {
        return null;
    }

    /**
     * The time required for transporter to load the agent.
     *
     * @param entity the agent that is being processed
     * @return loading time
     *
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double loadingTime( T entity ) {
        // Sampled anew on each call: a triangular value between 0.5 and 1.5 seconds.
        return triangular( 0.5, 1, 1.5 );
    }

    /**
     * @see #loadingTime(com.miremex.engine.Agent)
     */
    public final double loadingTime( T entity, TimeUnits returnUnits ) {
        // Converts from seconds: 1.2 s asked for in MINUTE gives 0.02.
        return SECOND.convertTo( loadingTime( entity ), returnUnits );
    }

    /**
     * @see #loadingTime(Agent)
     */
    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_loadingTime() {
        return SECOND;
    }

    /**
     * Returns units of {@link #loadingTime(Agent)} snippet.
     *
     * @see #loadingTime(Agent)
     */
    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_loadingTime() {
        return SECOND;
    }

    /**
     * Generates seize destination type. By default, {@link SeizeTransporter.DestinationType#DEST_AGENT}.
     */
    @MireMexInternalCodegenAPI
    public SeizeTransporter.DestinationType _seizeDestinationType_DefaultValue_xjal() {
        return PICKUP_AGENT;
    }

    public void set_seizeDestinationType(SeizeTransporter.DestinationType seizeDestinationType) {
        if (seizeDestinationType == this.seizeDestinationType)
            return;
        SeizeTransporter.DestinationType seizeDestinationType_old = this.seizeDestinationType;
        this.seizeDestinationType = seizeDestinationType;
        this.onChange_seizeDestinationType_xjal(seizeDestinationType_old);
        this.onChange();
    }

    @MireMexInternalCodegenAPI
    protected void onChange_seizeDestinationType_xjal(
            SeizeTransporter.DestinationType seizeDestinationType_old ) {

        // Keeps the seize block in step, since configureSeize copies the value only once, at
        // creation.
        this.seize.set_destinationType( seizeDestinationType );
    }

    /**
     * Passing the current value makes the hook push the current setting to the seize block again.
     */
    protected void onChange_seizeDestinationType() {
        this.onChange_seizeDestinationType_xjal(seizeDestinationType);
    }

    /**
     * Pickup path for agent moving by transporter. Only applicable when transporter is seized with
     * {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_PATH</code>. <br><code>Path</code>
     * object may be either stored in variable, parameter, population, or retrieved with any API
     * method. If <code>null</code> is returned, engine will issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public Path seizeDestinationPath( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Determines path offset direction.
     *
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return If <code>seizeDestinationPathOffsetFromBeginning</code> is true, offset is measured from
     *     the path beginning.
     *
     */
    public boolean seizeDestinationPathOffsetFromBeginning( T entity, Agent transporter ) {
        // Pickup offsets are measured from the end by default, unlike the delivery, cancel and
        // release offsets.
        return false;
    }

    /** Pickup offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationPathOffset( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * @see #seizeDestinationPathOffset(com.miremex.engine.Agent, com.miremex.engine.Agent)
     */
    public final double seizeDestinationPathOffset( T entity, Agent transporter,
            LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                seizeDestinationPathOffset( entity, transporter ),
                                returnUnits );
    }

    /**
     * @see #seizeDestinationPathOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_seizeDestinationPathOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #seizeDestinationPathOffset(Agent, Agent)} snippet.
     *
     * @see #seizeDestinationPathOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_seizeDestinationPathOffset() {
        return METER;
    }

    /**
     * Pickup attractor for agent moving by transporter. Only applicable when transporter is seized
     * with {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_ATTRACTOR</code>.
     * <br><code>Attractor</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public Attractor seizeDestinationAttractor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Pickup node for agent moving by transporter. Only applicable when transporter is seized with
     * {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_NODE</code>. <br><code>Node</code>
     * object may be either stored in variable, parameter, population, or retrieved with any API
     * method. If <code>null</code> is returned, engine will issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public Node seizeDestinationNode( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Pickup conveyor for agent moving by transporter. Only applicable when transporter is seized
     * with {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_CONVEYOR</code>.
     * <br><code>ConveyorPath</code> object may be either stored in variable, parameter, population,
     * or retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public ConveyorPath seizeDestinationConveyor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Determines conveyor offset direction.
     *
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return If <code>seizeDestinationConveyorOffsetFromBeginning</code> is true, offset is measured
     *     from the conveyor beginning.
     *
     */
    public boolean seizeDestinationConveyorOffsetFromBeginning( T entity, Agent transporter ) {
        return false;
    }

    /** Pickup offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double seizeDestinationConveyorOffset( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * @see #seizeDestinationConveyorOffset(com.miremex.engine.Agent, com.miremex.engine.Agent)
     */
    public final double seizeDestinationConveyorOffset( T entity, Agent transporter,
            LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                seizeDestinationConveyorOffset( entity, transporter ),
                                returnUnits );
    }

    /**
     * @see #seizeDestinationConveyorOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_seizeDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #seizeDestinationConveyorOffset(Agent, Agent)} snippet.
     *
     * @see #seizeDestinationConveyorOffset(Agent, Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_seizeDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Pickup position on conveyor for agent moving by transporter. Only applicable when transporter is
     * seized with {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_POSITION_ON_CONVEYOR
     * </code>. <br><code>PositionOnConveyor</code> object may be either stored in variable, parameter,
     * population, or retrieved with any API method. If <code>null</code> is returned, engine will
     * issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public PositionOnConveyor seizeDestinationPositionOnConveyor( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Pickup conveyor station for agent moving by transporter. Only applicable when transporter is
     * seized with {@link SeizeTransporter}
     * <code>seizeDestinationType==PICKUP_CONVEYOR_STATION</code>. <br><code>ConveyorStation</code>
     * object may be either stored in variable, parameter, population, or retrieved with any API
     * method. If <code>null</code> is returned, engine will issue an error message.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public ConveyorStation seizeDestinationConveyorStation( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Pickup x for agent moving by transporter. Only applicable when transporter is seized with
     * {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_XYZ</code>.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double seizeDestinationX( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Pickup y for agent moving by transporter. Only applicable when transporter is seized with
     * {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_XYZ</code>.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double seizeDestinationY( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Pickup z for agent moving by transporter. Only applicable when transporter is seized with
     * {@link SeizeTransporter} <code>seizeDestinationType==PICKUP_XYZ</code>.
     * @param entity  the agent
     * @param transporter the servicing transporter
     */
    public double seizeDestinationZ( T entity, Agent transporter ) {
        return 0;
    }

    /**
     * Determines whether {@link #seizeDestinationX}, {@link #seizeDestinationY} and
     * {@link #seizeDestinationZ} are given in the coordinates of some Network.
     * @param entity  the agent
     * @param transporter the servicing transporter
     * @return True if the destination is some Network.
     */
    public boolean seizeDestinationInNetwork( T entity, Agent transporter ) {
        return false;
    }

    /**
     * Pickup destination network for agent moving by transporter.
     */
    public com.miremex.engine.markup.INetwork seizeDestinationNetwork( T entity,
            Agent transporter ) {
        return null;
    }

    /**
     * Pickup destination level for agent moving by transporter.
     */
    public com.miremex.engine.markup.Level seizeDestinationLevel( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Returns priority of the agent when used by {@link SeizeTransporter}.
     */
    public double priority( T entity ) {
        return 0;
    }

    /**
     * Returns <code>true</code> if the agent may preempt other transporter tasks when used by
     * {@link SeizeTransporter}, {@link #taskPreemptionPolicy} should also be taken in
     * account.
     *
     * @param entity the agent
     * @see SeizeTransporter#taskMayPreemptOtherTasks
     */
    public boolean taskMayPreemptOtherTasks( T entity ) {
        return true;
    }

    /**
     * Returns task preemption policy of the agent when used by {@link SeizeTransporter}.
     *
     * @see SeizeTransporter.TransporterTaskPreemptionPolicy
     * @see SeizeTransporter#taskPreemptionPolicy
     */
    public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy( T entity ) {
        return PP_NO_PREEMPTION;
    }

    /** <p>Custom transporter choice check.</p> */
    @MireMexInternalCodegenAPI
    public boolean _customizeTransporterChoice_DefaultValue_xjal() {
        return false;
    }

    public void set_customizeTransporterChoice(boolean customizeTransporterChoice) {
        if (customizeTransporterChoice == this.customizeTransporterChoice)
            return;
        boolean customizeTransporterChoice_old = this.customizeTransporterChoice;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.onChange_customizeTransporterChoice_xjal(customizeTransporterChoice_old);
        this.onChange();
    }

    @MireMexInternalCodegenAPI
    protected void onChange_customizeTransporterChoice_xjal(boolean customizeTransporterChoice_old) {

        // The choice flag is pushed to the seize block in the same way.
        this.seize.set_customizeTransporterChoice( customizeTransporterChoice );
    }

    protected void onChange_customizeTransporterChoice() {
        this.onChange_customizeTransporterChoice_xjal(customizeTransporterChoice);
    }

    /**
     * Transporter choice condition.
     * @param entity the agent, for which a transporter is chosen
     * @param transporter candidate transporter for the agent
     * @param container container of agent's transporter
     */
    public boolean transporterChoiceCondition( T entity, Agent transporter,
            TransporterFleet<?, ?> container ) {
        return true;
    }

    /**
     * Dispatching policy to use when more than one transporters are free.
     */
    @MireMexInternalCodegenAPI
    public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal() {
        return DISPATCHING_POLICY_NEAREST;
    }

    public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy dispatchingPolicy) {
        if (dispatchingPolicy == this.dispatchingPolicy)
            return;
        SeizeTransporter.DispatchingPolicy dispatchingPolicy_old = this.dispatchingPolicy;
        this.dispatchingPolicy = dispatchingPolicy;
        this.onChange_dispatchingPolicy_xjal(dispatchingPolicy_old);
        this.onChange();
    }

    @MireMexInternalCodegenAPI
    protected void onChange_dispatchingPolicy_xjal(
            SeizeTransporter.DispatchingPolicy dispatchingPolicy_old ) {

        // The dispatching policy is pushed to the seize block in the same way.
        this.seize.set_dispatchingPolicy( dispatchingPolicy );
    }

    protected void onChange_dispatchingPolicy() {
        this.onChange_dispatchingPolicy_xjal(dispatchingPolicy);
    }

    /**
     * Transporter choice comparison.
     * @param c1 transporter 1
     * @param c2 transporter 2
     * @param entity the agent
     * @return true if <code>c1</code> is better than <code>c2</code>
     */
    public boolean transporterComparison( Agent c1, Agent c2, T entity ) {
        return false;
    }

    /**
     * Transporter rating. Works only when
     * {@link #dispatchingPolicy}==DISPATCHING_POLICY_BASED_ON_RATING_VALUE.
     */
    public double transporterRating( Agent container, T entity ) {
        return 0;
    }

    /**
     * Determines downtime policy for the {@link SeizeTransporter} inside specified move by
     * transporter block instance.
     *
     * @param entity     agent whose task will be terminated.
     * @param transporter serving transporter
     * @param downtime   downtime object of the transporter
     * @return downtime policy
     * @see SeizeTransporter.TransporterTaskPreemptionPolicy
     * @see SeizeTransporter#atDowntimePolicy
     */
    public SeizeTransporter.TransporterTaskPreemptionPolicy seizeAtDowntimePolicy( T entity,
            Agent transporter, Downtime downtime ) {
        return PP_WAIT_FOR_ORIGINAL;
    }

    /**
     * Determines Enter block to use for agents removed from this block during the downtime.
     *
     * @param entity     agent whose task will be terminated.
     * @param transporter serving transporter
     * @return enter block, or null
     */
    public Enter seizeTerminatedTasksEnter( T entity, Agent transporter ) {
        return null;
    }

    /**
     * Moving policy to use when the task is canceled.
     *
     * @param entity agent, the delivery task for which is being canceled
     * @see ReleaseTransporter.TransporterReleaseMovingPolicy
     * @see ReleaseTransporter#movingPolicy ReleaseTransporter.movingPolicy
     */
    public ReleaseTransporter.TransporterReleaseMovingPolicy canceledMovingPolicy( Agent entity ) {
        return MP_RETURNS_TO_HOME;
    }

    /** Default canceled destination type. */
    @MireMexInternalCodegenAPI
    public ReleaseTransporter.DestinationType _canceledDestinationType_DefaultValue_xjal() {
        return CANCELED_NODE;
    }

    public void set_canceledDestinationType(
            ReleaseTransporter.DestinationType canceledDestinationType ) {
        if (canceledDestinationType == this.canceledDestinationType)
            return;
        ReleaseTransporter.DestinationType canceledDestinationType_old = this.canceledDestinationType;
        this.canceledDestinationType = canceledDestinationType;
        this.onChange_canceledDestinationType_xjal(canceledDestinationType_old);
        this.onChange();
    }

    @MireMexInternalCodegenAPI
    protected void onChange_canceledDestinationType_xjal(
            ReleaseTransporter.DestinationType canceledDestinationType_old ) {

        // Cancel settings live in the seize block, so the change is pushed there.
        this.seize.set_canceledDestinationType( canceledDestinationType );
    }

    protected void onChange_canceledDestinationType() {
        this.onChange_canceledDestinationType_xjal(canceledDestinationType);
    }

    /**
     * Destination path used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_PATH</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public Path canceledDestinationPath( Agent entity ) {
        return null;
    }

    /**
     * Determines path offset direction.
     *
     * @param entity agent, the delivery task for which is being canceled
     * @return If <code>canceledDestinationPathOffsetFromBeginning</code> is true, offset is measured from
     *     the path beginning.
     *
     */
    public boolean canceledDestinationPathOffsetFromBeginning( Agent entity ) {
        return true;
    }

    /**
     * Path offset used when the task is canceled.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double canceledDestinationPathOffset( Agent entity ) {
        return 0;
    }

    /**
     * @see #canceledDestinationPathOffset(Agent)
     */
    public final double canceledDestinationPathOffset( Agent entity, LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                canceledDestinationPathOffset( entity ), returnUnits );
    }

    /**
     * @see #canceledDestinationPathOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_canceledDestinationPathOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #canceledDestinationPathOffset(Agent)} snippet.
     *
     * @see #canceledDestinationPathOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_canceledDestinationPathOffset() {
        return METER;
    }

    /**
     * Destination attractor used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_ATTRACTOR</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public Attractor canceledDestinationAttractor( Agent entity ) {
        return null;
    }

    /**
     * Destination node used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_NODE</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public Node canceledDestinationNode( Agent entity ) {
        return null;
    }

    /**
     * Destination conveyor used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_CONVEYOR</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public ConveyorPath canceledDestinationConveyor( Agent entity ) {
        return null;
    }

    /**
     * Determines conveyor offset direction.
     *
     * @param entity agent, the delivery task for which is being canceled
     * @return If <code>canceledDestinationConveyorOffsetFromBeginning</code> is true, offset is measured
     *     from the conveyor beginning.
     *
     */
    public boolean canceledDestinationConveyorOffsetFromBeginning( Agent entity ) {
        return true;
    }

    /**
     * Conveyor offset used when the task is canceled.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double canceledDestinationConveyorOffset( Agent entity ) {
        return 0;
    }

    /**
     * @see #canceledDestinationConveyorOffset(Agent)
     */
    public final double canceledDestinationConveyorOffset( Agent entity,
            LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                canceledDestinationConveyorOffset( entity ),
                                returnUnits );
    }

    /**
     * @see #canceledDestinationConveyorOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_canceledDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #canceledDestinationConveyorOffset(Agent)} snippet.
     *
     * @see #canceledDestinationConveyorOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_canceledDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Destination position on conveyor used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_POSITION_ON_CONVEYOR</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public PositionOnConveyor canceledDestinationPositionOnConveyor( Agent entity ) {
        return null;
    }

    /**
     * Destination conveyor station used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_CONVEYOR_STATION</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public ConveyorStation canceledDestinationConveyorStation( Agent entity ) {
        return null;
    }

    /**
     * Destination x used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_XYZ</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public double canceledDestinationX( Agent entity ) {
        return 0;
    }

    /**
     * Destination y used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_XYZ</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public double canceledDestinationY( Agent entity ) {
        return 0;
    }

    /**
     * Destination z used when the task is canceled
     * (<code>canceledDestinationType==CANCELED_XYZ</code>).
     * @param entity agent, the delivery task for which is being canceled
     */
    public double canceledDestinationZ( Agent entity ) {
        return 0;
    }

    /**
     * Determines whether {@link #canceledDestinationX}, {@link #canceledDestinationY} and
     * {@link #canceledDestinationZ} are given in the coordinates of some Network.
     * @param entity agent, the delivery task for which is being canceled
     * @return True if the destination is some Network.
     */
    public boolean canceledDestinationInNetwork( Agent entity ) {
        return false;
    }

    /**
     * Destination network used when the task is canceled.
     */
    public com.miremex.engine.markup.INetwork canceledDestinationNetwork( Agent entity ) {
        return null;
    }

    /**
     * Destination level used when the task is canceled.
     */
    public com.miremex.engine.markup.Level canceledDestinationLevel( Agent entity ) {
        return null;
    }

    /** Determines whether to release a transporter for the agent. */
    @MireMexInternalCodegenAPI
    public boolean _releaseTransporter_DefaultValue_xjal() {
        return true;
    }

    public void set_releaseTransporter(boolean releaseTransporter) {
        if (releaseTransporter == this.releaseTransporter)
            return;
        boolean releaseTransporter_old = this.releaseTransporter;
        this.releaseTransporter = releaseTransporter;
        this.onChange_releaseTransporter_xjal(releaseTransporter_old);
        this.onChange();
    }

    /**
     * Nothing to update: releaseNeededCondition reads the field for each agent.
     */
    @MireMexInternalCodegenAPI
    protected void onChange_releaseTransporter_xjal(boolean releaseTransporter_old) {
        // empty stub
    }

    protected void onChange_releaseTransporter() {
        this.onChange_releaseTransporter_xjal(releaseTransporter);
    }

    /** The time required to unload the agent from transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double unloadingTime( T entity ) {
        // Same default as loadingTime: a new triangular value between 0.5 and 1.5 seconds on each
        // call.
        return triangular( 0.5, 1, 1.5 );
    }

    /**
     * @see #unloadingTime(com.miremex.engine.Agent)
     */
    public final double unloadingTime( T entity, TimeUnits returnUnits ) {
        return SECOND.convertTo( unloadingTime( entity ), returnUnits );
    }

    /**
     * @see #unloadingTime(Agent)
     */
    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_unloadingTime() {
        return SECOND;
    }

    /**
     * Returns units of {@link #unloadingTime(Agent)} snippet.
     *
     * @see #unloadingTime(Agent)
     */
    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_unloadingTime() {
        return SECOND;
    }

    /**
     * Transporter moving policy after agent is released.
     *
     * @see ReleaseTransporter.TransporterReleaseMovingPolicy
     */
    public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy( Agent entity ) {
        return MP_RETURNS_TO_HOME;
    }

    /**
     * Default release destination type.
     */
    @MireMexInternalCodegenAPI
    public ReleaseTransporter.DestinationType _releaseDestinationType_DefaultValue_xjal() {
        return RELEASE_NODE;
    }

    public void set_releaseDestinationType(
            ReleaseTransporter.DestinationType releaseDestinationType ) {
        if (releaseDestinationType == this.releaseDestinationType)
            return;
        ReleaseTransporter.DestinationType releaseDestinationType_old = this.releaseDestinationType;
        this.releaseDestinationType = releaseDestinationType;
        this.onChange_releaseDestinationType_xjal(releaseDestinationType_old);
        this.onChange();
    }

    @MireMexInternalCodegenAPI
    protected void onChange_releaseDestinationType_xjal(
            ReleaseTransporter.DestinationType releaseDestinationType_old ) {

        // Keeps the release block in step, since configureRelease copies the value only at
        // creation.
        this.release.set_destinationType( releaseDestinationType );
    }

    protected void onChange_releaseDestinationType() {
        this.onChange_releaseDestinationType_xjal(releaseDestinationType);
    }

    /**
     * Release destination path for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_PATH</code>.
     * <br><code>Path</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity agent that is being transported
     */
    public Path releaseDestinationPath( Agent entity ) {
        return null;
    }

    /**
     * Determines path offset direction.
     *
     * @param entity agent that is being transported
     * @return If <code>releaseDestinationPathOffsetFromBeginning</code> is true, offset is measured from
     *     the path beginning.
     *
     */
    public boolean releaseDestinationPathOffsetFromBeginning( Agent entity ) {
        return true;
    }

    /** Drop offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationPathOffset( Agent entity ) {
        return 0;
    }

    /**
     * @see #releaseDestinationPathOffset(com.miremex.engine.Agent)
     */
    public final double releaseDestinationPathOffset( Agent entity, LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                releaseDestinationPathOffset( entity ), returnUnits );
    }

    /**
     * @see #releaseDestinationPathOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #releaseDestinationPathOffset(Agent)} snippet.
     *
     * @see #releaseDestinationPathOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_releaseDestinationPathOffset() {
        return METER;
    }

    /**
     * Release attractor for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_ATTRACTOR</code>.
     * <br><code>Attractor</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity agent that is being transported
     */
    public Attractor releaseDestinationAttractor( Agent entity ) {
        return null;
    }

    /**
     * Release node for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_NODE</code>.
     * <br><code>Node</code> object may be either stored in variable, parameter, population, or
     * retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity agent that is being transported
     */
    public Node releaseDestinationNode( Agent entity ) {
        return null;
    }

    /**
     * Release conveyor for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_CONVEYOR</code>.
     * <br><code>ConveyorPath</code> object may be either stored in variable, parameter, population,
     * or retrieved with any API method. If <code>null</code> is returned, engine will issue an error
     * message.
     * @param entity agent that is being transported
     */
    public ConveyorPath releaseDestinationConveyor( Agent entity ) {
        return null;
    }

    /**
     * Determines conveyor offset direction.
     *
     * @param entity agent that is being transported
     * @return If <code>releaseDestinationConveyorOffsetFromBeginning</code> is true, offset is measured
     *     from the conveyor beginning.
     *
     */
    public boolean releaseDestinationConveyorOffsetFromBeginning( Agent entity ) {
        return true;
    }

    /** Drop offset for agent moving by transporter. */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double releaseDestinationConveyorOffset( Agent entity ) {
        return 0;
    }

    /**
     * @see #releaseDestinationConveyorOffset(com.miremex.engine.Agent)
     */
    public final double releaseDestinationConveyorOffset( Agent entity, LengthUnits returnUnits ) {
        return
                METER
                        .convertTo(
                                releaseDestinationConveyorOffset( entity ),
                                returnUnits );
    }

    /**
     * @see #releaseDestinationConveyorOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Returns units of {@link #releaseDestinationConveyorOffset(Agent)} snippet.
     *
     * @see #releaseDestinationConveyorOffset(Agent)
     */
    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_releaseDestinationConveyorOffset() {
        return METER;
    }

    /**
     * Release position on conveyor for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_POSITION_ON_CONVEYOR</code>.
     * <br><code>PositionOnConveyor</code> object may be either stored in variable, parameter,
     * population, or retrieved with any API method. If <code>null</code> is returned, engine will
     * issue an error message.
     * @param entity agent that is being transported
     */
    public PositionOnConveyor releaseDestinationPositionOnConveyor( Agent entity ) {
        return null;
    }

    /**
     * Release conveyor station for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_CONVEYOR_STATION</code>. <br><code>ConveyorStation</code>
     * object may be either stored in variable, parameter, population, or retrieved with any API
     * method. If <code>null</code> is returned, engine will issue an error message.
     * @param entity agent that is being transported
     */
    public ConveyorStation releaseDestinationConveyorStation( Agent entity ) {
        return null;
    }

    /**
     * Drop x for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_XYZ</code>.
     * @param entity agent that is being transported
     */
    public double releaseDestinationX( Agent entity ) {
        return 0;
    }

    /**
     * Drop y for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_XYZ</code>.
     * @param entity agent that is being transported
     */
    public double releaseDestinationY( Agent entity ) {
        return 0;
    }

    /**
     * Drop z for agent moving by transporter. Only applicable when
     * <code>releaseDestinationType==RELEASE_XYZ</code>.
     * @param entity agent that is being transported
     */
    public double releaseDestinationZ( Agent entity ) {
        return 0;
    }

    /**
     * Determines whether {@link #releaseDestinationX}, {@link #releaseDestinationY} and
     * {@link #releaseDestinationZ} are given in the coordinates of some Network.
     * @param entity agent that is being transported
     * @return True if the destination is some Network.
     */
    public boolean releaseDestinationInNetwork( Agent entity ) {
        return false;
    }

    /**
     * Drop off destination network for agent moving by transporter.
     */
    public com.miremex.engine.markup.INetwork releaseDestinationNetwork( Agent entity ) {
        return null;
    }

    /**
     * Drop off destination level for agent moving by transporter.
     */
    public com.miremex.engine.markup.Level releaseDestinationLevel( Agent entity ) {
        return null;
    }

    /**
     * Determines rules for returning back transporter.
     *
     * @see ReleaseTransporter.TransporterReleaseReturnPolicy
     */
    public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy( Agent entity ) {
        return RP_IF_NO_OTHER_TASKS;
    }

    /**
     * This snippet is executed when agent enters the block.
     *
     * @param entity agent that entered the block
     */
    public void onEnter( T entity ) {
    }

    /**
     * This snippet is executed when the agent is about to exit the block.
     *
     * @param entity    agent that is about to exit
     */
    public void onAtExit( T entity ) {
    }

    /**
     * This snippet is executed when agent exits the block.
     *
     * @param entity     agent that exits the block
     */
    public void onExit( T entity ) {
    }

    /**
     * This snippet is executed when the task of the agent is terminated.
     *
     * @param entity    agent
     * @param transporter transporter that was moving the agent
     * @see #taskPreemptionPolicy
     */
    public void onTaskTerminated( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the agent is removed from the block.
     *
     * @param entity    agent
     */
    public void onRemove( T entity ) {
    }

    /**
     * This snippet is executed when the agent seizes a transporter.
     *
     * @param entity                   agent
     */
    public void onSeizeTransporter( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the agent starts being loaded on transporter.
     *
     * @param entity                   agent
     */
    public void onLoadingStarted( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the agent is loaded on transporter.
     *
     * @param entity                   agent
     */
    public void onLoadingFinished( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the task of the agent is suspended.
     *
     * @param entity                   agent
     */
    public void onTaskSuspended( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the task of the agent is resumed.
     *
     * @param entity                   agent
     */
    public void onTaskResumed( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when the transporter is released.
     *
     * @param entity                   agent
     * @param transporter transporter that executes the task
     */
    public void onReleaseTransporter( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when transporter starts unloading the agent.
     *
     * @param entity                   agent
     * @param transporter transporter that executes the task
     */
    public void onUnloadingStarted( T entity, Agent transporter ) {
    }

    /**
     * This snippet is executed when transporter finishes unloading the agent.
     *
     * @param entity                   agent
     * @param transporter transporter that executes the task
     */
    public void onUnloadingFinished( T entity, Agent transporter ) {
    }

    @Override
    public void setParametersToDefaultValues() {
        // Fields are assigned directly, so no onChange hooks run and the embedded blocks are not
        // updated from here.
        super.setParametersToDefaultValues();
        destinationType = _destinationType_DefaultValue_xjal();
        seizeTransporter = _seizeTransporter_DefaultValue_xjal();
        seizeDestinationType = _seizeDestinationType_DefaultValue_xjal();
        customizeTransporterChoice = _customizeTransporterChoice_DefaultValue_xjal();
        dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
        canceledDestinationType = _canceledDestinationType_DefaultValue_xjal();
        releaseTransporter = _releaseTransporter_DefaultValue_xjal();
        releaseDestinationType = _releaseDestinationType_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter( String parameterName, Object parameterValue,
            boolean useSetters ) {
        // With useSetters false, the field is set without hooks. For the five settings copied into
        // seize or release, the embedded block then keeps its previous value. Every name handled
        // here returns true.
        switch (parameterName) {
        case "destinationType":
            if (useSetters) {
                set_destinationType( (DestinationType) parameterValue );
            } else {
                this.destinationType = (DestinationType) parameterValue;
            }
            return true;
        case "seizeTransporter":
            // The Boolean cast unboxes, so a null value throws NullPointerException for the three
            // boolean parameters.
            if (useSetters) {
                set_seizeTransporter( (Boolean) parameterValue );
            } else {
                this.seizeTransporter = (Boolean) parameterValue;
            }
            return true;
        case "seizeDestinationType":
            if (useSetters) {
                set_seizeDestinationType( (SeizeTransporter.DestinationType) parameterValue );
            } else {
                this.seizeDestinationType = (SeizeTransporter.DestinationType) parameterValue;
            }
            return true;
        case "customizeTransporterChoice":
            if (useSetters) {
                set_customizeTransporterChoice( (Boolean) parameterValue );
            } else {
                this.customizeTransporterChoice = (Boolean) parameterValue;
            }
            return true;
        case "dispatchingPolicy":
            if (useSetters) {
                set_dispatchingPolicy( (SeizeTransporter.DispatchingPolicy) parameterValue );
            } else {
                this.dispatchingPolicy = (SeizeTransporter.DispatchingPolicy) parameterValue;
            }
            return true;
        case "canceledDestinationType":
            if (useSetters) {
                set_canceledDestinationType( (ReleaseTransporter.DestinationType) parameterValue );
            } else {
                this.canceledDestinationType = (ReleaseTransporter.DestinationType) parameterValue;
            }
            return true;
        case "releaseTransporter":
            if (useSetters) {
                set_releaseTransporter( (Boolean) parameterValue );
            } else {
                this.releaseTransporter = (Boolean) parameterValue;
            }
            return true;
        case "releaseDestinationType":
            if (useSetters) {
                set_releaseDestinationType(
                        (ReleaseTransporter.DestinationType) parameterValue );
            } else {
                this.releaseDestinationType =
                        (ReleaseTransporter.DestinationType) parameterValue;
            }
            return true;
        default:
            // Other names go to the superclass, which decides the result.
            return super.setParameter( parameterName, parameterValue, useSetters );
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getParameter( String parameterName ) {
        switch (parameterName) {
        case "destinationType":
            return (T) destinationType;
        case "seizeTransporter":
            return (T) (Boolean) seizeTransporter;
        case "seizeDestinationType":
            return (T) seizeDestinationType;
        case "customizeTransporterChoice":
            return (T) (Boolean) customizeTransporterChoice;
        case "dispatchingPolicy":
            return (T) dispatchingPolicy;
        case "canceledDestinationType":
            return (T) canceledDestinationType;
        case "releaseTransporter":
            return (T) (Boolean) releaseTransporter;
        case "releaseDestinationType":
            return (T) releaseDestinationType;
        default:
            return super.getParameter( parameterName );
        }
    }

    @Override
    public String[] getParameterNames() {
        // Computed once and cached in a static field shared by all instances. The array holds the
        // superclass names followed by the eight names of this block.
        String[] cache = parameterNamesCache;
        if (cache == null) {
            ArrayList<String> list =
                    new ArrayList<String>( Arrays.asList( super.getParameterNames() ) );
            list.add( "destinationType" );
            list.add( "seizeTransporter" );
            list.add( "seizeDestinationType" );
            list.add( "customizeTransporterChoice" );
            list.add( "dispatchingPolicy" );
            list.add( "canceledDestinationType" );
            list.add( "releaseTransporter" );
            list.add( "releaseDestinationType" );
            cache = list.toArray( new String[ list.size() ] );
            parameterNamesCache = cache;
        }
        return cache;
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors4 =
            createElementDescriptors( MoveByTransporter.class );

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors4;
    }

    @Override
    public String getNameOf( Agent agent ) {
        // Identity comparison; each returned name equals the field name.
        if( agent == delay ) {
            return "delay";
        }
        if( agent == enter ) {
            return "enter";
        }
        if( agent == exit ) {
            return "exit";
        }
        if( agent == seize ) {
            return "seize";
        }
        if( agent == release ) {
            return "release";
        }
        if( agent == loading ) {
            return "loading";
        }
        if( agent == seizeNeeded ) {
            return "seizeNeeded";
        }
        if( agent == releaseNeeded ) {
            return "releaseNeeded";
        }
        if( agent == unloading ) {
            return "unloading";
        }
        if( agent == plainTransfer ) {
            return "plainTransfer";
        }
        if( agent == conveyorEnter_xjal ) {
            return "conveyorEnter_xjal";
        }
        if( agent == destinationIsConveyor ) {
            return "destinationIsConveyor";
        }
        if( agent == selectOutput ) {
            return "selectOutput";
        }
        if( agent == freeSpaceSendTo ) {
            return "freeSpaceSendTo";
        }
        if( agent == lineGuidedSendTo ) {
            return "lineGuidedSendTo";
        }
        if( agent == resumeNonDeliveredAgent ) {
            return "resumeNonDeliveredAgent";
        }
        if( agent == resumeUnloading ) {
            return "resumeUnloading";
        }
        return super.getNameOf( agent );
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf( Agent agent ) {
        return super.getAnimationSettingsOf( agent );
    }

    @Override
    public String getNameOf( AgentList<?> list ) {
        return super.getNameOf( list );
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf( AgentList<?> list ) {
        return super.getAnimationSettingsOf( list );
    }

    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;

    public Delay<T> delay;
    public Enter<Agent> enter;
    public Exit<Agent> exit;
    public SeizeTransporter<T> seize;
    public ReleaseTransporter<T> release;
    public Delay<T> loading;
    public SelectOutput<T> seizeNeeded;
    public SelectOutput<T> releaseNeeded;
    public Delay<T> unloading;
    public PlainTransfer<T> plainTransfer;
    public ConveyorEnter_xjal<T> conveyorEnter_xjal;
    public SelectOutput<Agent> destinationIsConveyor;
    public SelectOutput<Agent> selectOutput;
    public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo;
    public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo;
    public Enter<Agent> resumeNonDeliveredAgent;
    public Enter<Agent> resumeUnloading;
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoSize_Font =
            new Font( "SansSerif", Font.PLAIN, 10 );
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoOut_Font = _iconInfoSize_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _iconInfoIn_Font = _iconInfoSize_Font;

    /**
     * Shape indices passed to onShapeClick. Switch labels need distinct values, and
     * _SHAPE_NEXT_ID_xjal is the next free one.
     */
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoSize = 2;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoOut = 3;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoIn = 4;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfo = 5;
    @MireMexInternalCodegenAPI
    protected static final int _rectangle = 6;
    @MireMexInternalCodegenAPI
    protected static final int _iconBarActive = 7;
    @MireMexInternalCodegenAPI
    protected static final int _iconOval3 = 8;
    @MireMexInternalCodegenAPI
    protected static final int _iconLine5 = 9;
    @MireMexInternalCodegenAPI
    protected static final int _iconLine3 = 10;
    @MireMexInternalCodegenAPI
    protected static final int _oval = 11;
    @MireMexInternalCodegenAPI
    protected static final int _arc = 12;
    @MireMexInternalCodegenAPI
    protected static final int _arc1 = 13;
    @MireMexInternalCodegenAPI
    protected static final int _polyline = 14;
    @MireMexInternalCodegenAPI
    protected static final int _iconOval4 = 15;
    @MireMexInternalCodegenAPI
    protected static final int _iconOval5 = 16;
    @MireMexInternalCodegenAPI
    protected static final int _iconMnemonic = 17;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoButton = 18;
    @MireMexInternalCodegenAPI
    protected static final int _iconInfoButtonLine = 19;
    @MireMexInternalCodegenAPI
    protected static final int _iconClickSensor = 20;
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 21;

    protected ShapeText iconInfoSize;
    protected ShapeText iconInfoOut;
    protected ShapeText iconInfoIn;
    protected ShapeGroup iconInfo;
    protected ShapeRectangle rectangle;
    protected ShapeRectangle iconBarActive;
    protected ShapeOval iconOval3;
    protected ShapeLine iconLine5;
    protected ShapePolyLine iconLine3;
    protected ShapeOval oval;
    protected ShapeArc arc;
    protected ShapeArc arc1;
    protected ShapePolyLine polyline;
    protected ShapeOval iconOval4;
    protected ShapeOval iconOval5;
    protected ShapeGroup iconMnemonic;
    protected ShapePolyLine iconInfoButton;
    protected ShapeLine iconInfoButtonLine;
    protected ShapePolyLine iconClickSensor;

    /**
     * @return array of doubles containing DX values for <b>iconLine3</b> points.
     * @see #_iconLine3_pointsDY_xjal()
     * @see #_iconLine3_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconLine3_pointsDX_xjal() {
        return new double[]{ 0.0, 4.0, 0.0 };
    }

    /**
     * @return array of doubles containing DY values for <b>iconLine3</b> points.
     * @see #_iconLine3_pointsDX_xjal()
     * @see #_iconLine3_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconLine3_pointsDY_xjal() {
        return new double[]{ 0.0, 4.0, 8.0 };
    }

    /**
     * @return array of doubles containing DZ values for <b>iconLine3</b> points.
     * @see #_iconLine3_pointsDX_xjal()
     * @see #_iconLine3_pointsDY_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconLine3_pointsDZ_xjal() {
        return new double[]{ 0.0, 0.0, 0.0 };
    }

    /**
     * @return array of doubles containing DX values for <b>polyline</b> points.
     * @see #_polyline_pointsDY_xjal()
     * @see #_polyline_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDX_xjal() {
        return new double[]{ 0.0, 0.0, 10.0, 10.0 };
    }

    /**
     * @return array of doubles containing DY values for <b>polyline</b> points.
     * @see #_polyline_pointsDX_xjal()
     * @see #_polyline_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDY_xjal() {
        return new double[]{ 0.0, 4.0, 4.0, 0.0 };
    }

    /**
     * @return array of doubles containing DZ values for <b>polyline</b> points.
     * @see #_polyline_pointsDX_xjal()
     * @see #_polyline_pointsDY_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDZ_xjal() {
        return new double[]{ 0.0, 0.0, 0.0, 0.0 };
    }

    /**
     * @return array of doubles containing DX values for <b>iconInfoButton</b> points.
     * @see #_iconInfoButton_pointsDY_xjal()
     * @see #_iconInfoButton_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDX_xjal() {
        return new double[]{ 0.0, 10.0, 10.0 };
    }

    /**
     * @return array of doubles containing DY values for <b>iconInfoButton</b> points.
     * @see #_iconInfoButton_pointsDX_xjal()
     * @see #_iconInfoButton_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDY_xjal() {
        return new double[]{ 0.0, 10.0, 0.0 };
    }

    /**
     * @return array of doubles containing DZ values for <b>iconInfoButton</b> points.
     * @see #_iconInfoButton_pointsDX_xjal()
     * @see #_iconInfoButton_pointsDY_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDZ_xjal() {
        return new double[]{ 0.0, 0.0, 0.0 };
    }

    /**
     * @return array of doubles containing DX values for <b>iconClickSensor</b> points.
     * @see #_iconClickSensor_pointsDY_xjal()
     * @see #_iconClickSensor_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconClickSensor_pointsDX_xjal() {
        return new double[]{ 0.0, 0.0, 38.0, 38.0, 30.0 };
    }

    /**
     * @return array of doubles containing DY values for <b>iconClickSensor</b> points.
     * @see #_iconClickSensor_pointsDX_xjal()
     * @see #_iconClickSensor_pointsDZ_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconClickSensor_pointsDY_xjal() {
        return new double[]{ 0.0, 28.0, 28.0, 8.0, 0.0 };
    }

    /**
     * @return array of doubles containing DZ values for <b>iconClickSensor</b> points.
     * @see #_iconClickSensor_pointsDX_xjal()
     * @see #_iconClickSensor_pointsDY_xjal()
     */
    @MireMexInternalCodegenAPI
    protected static final double[] _iconClickSensor_pointsDZ_xjal() {
        return new double[]{ 0.0, 0.0, 0.0, 0.0, 0.0 };
    }

    /**
     * Level 1.
     */
    protected com.miremex.engine.markup.Level level1;

    @MireMexInternalCodegenAPI
    private void initEvents() {

        level1.addAll( new LevelElement[0] );
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick( int index, int flags, double x, double y ) {
        // The counter group hides itself on click, the info button toggles it, and the click
        // sensor returns true. Any other index goes to the superclass.
        switch( index ) {
        case _iconInfo:
            setCountersVisible( false );
            return false;
        case _iconInfoButton:
            setCountersVisible( !isCountersVisible() );
            return false;
        case _iconClickSensor:
            return true;
        }
        return super.onShapeClick( index, flags, x, y );
    }

    /**
     * Updates dynamic properties of text <b>iconInfoSize</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateSizeText( ShapeText element ) {
        element.setX( +20.0 );
        element.setY( -27.0 );
        element.setText(
            size()
        );
    }

    /**
     * Updates dynamic properties of text <b>iconInfoOut</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateOutText( ShapeText element ) {
        element.setX( +41.0 );
        element.setY( +0.0 );
        element.setText(
            out.count()
        );
    }

    /**
     * Updates dynamic properties of text <b>iconInfoIn</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateInText( ShapeText element ) {
        element.setX( -1.0 );
        element.setY( 0.0 );
        element.setText(
            in.count()
        );
    }

    /**
     * Updates dynamic properties of group <b>iconInfo</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateInfoGroup( ShapeGroup element ) {
        element.setVisible(
            isCountersVisible()
        );
    }

    /**
     * Updates dynamic properties of rectangle <b>rectangle</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateRectangleFill( ShapeRectangle element ) {
        element.setFillColor(
            ShapeColors.statusColor(
                delay.in.count() > 0L
            )
        );
    }

    /**
     * Updates dynamic properties of rectangle <b>iconBarActive</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateBarActive( ShapeRectangle element ) {
        // 40.0 matches the width of rectangle.
        element.setWidth(
            ShapeColors.blinkPhase(
                this,
                size() > 0,
                40.0
            )
        );
        element.setFillColor(
            ShapeColors.activeColorAlt
        );
    }

    /**
     * Updates dynamic properties of polyline <b>iconInfoButton</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateButtonFill( ShapePolyLine element ) {
        element.setFillColor(
            ShapeColors.highlightColor
        );
    }

    /**
     * Updates dynamic properties of line <b>iconInfoButtonLine</b>.
     */
    @MireMexInternalCodegenAPI
    private void updateLineColor( ShapeLine element ) {
        element.setColor(
            ColorConstants.white
        );
    }

    private Level[] allLevels;

    @Override
    public Level[] getLevels() {
    
        // Null until onOwnerSet has run.
        return allLevels;
    }


    @MireMexInternalCodegenAPI
    private void initDataSets() {
        iconInfoSize = new ShapeText( SHAPE_DRAW_2D, true, +20.0, -15.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoSize_Font, ALIGNMENT_CENTER ) {
            @Override
            public void updateDynamicProperties() {
                updateSizeText( this );
                super.updateDynamicProperties();
            }
        };
        
        iconInfoOut = new ShapeText( SHAPE_DRAW_2D, true, +30.0, 0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut_Font, ALIGNMENT_LEFT ) {
            @Override
            public void updateDynamicProperties() {
                updateOutText( this );
                super.updateDynamicProperties();
            }
        };
        
        iconInfoIn = new ShapeText( SHAPE_DRAW_2D, true, +10.0, +0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT ) {
            @Override
            public void updateDynamicProperties() {
                updateInText( this );
                super.updateDynamicProperties();
            }
        };
        
        rectangle = new ShapeRectangle( SHAPE_DRAW_2D, true, 430.0, -565.0, 0.0, 0.0, null, ColorConstants.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID ) {
            @Override
            public void updateDynamicProperties() {
                updateRectangleFill( this );
                super.updateDynamicProperties();
            }
        };
        
        iconBarActive = new ShapeRectangle( SHAPE_DRAW_2D, true, 430.0, -565.0, 0.0, 0.0, null, ColorConstants.purple, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID ) {
            @Override
            public void updateDynamicProperties() {
                updateBarActive( this );
                super.updateDynamicProperties();
            }
        };
        
        iconOval3 = new ShapeOval( SHAPE_DRAW_2D, true, -1.0, 10.0, 0.0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID );
        
        iconLine5 = new ShapeLine( SHAPE_DRAW_2D, true, 1.0, -1.0, 0.0, ColorConstants.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID );
        
        iconLine3 = new ShapePolyLine( SHAPE_DRAW_2D, true, 9.0, -5.0, 0.0, ColorConstants.white, null, 3, _iconLine3_pointsDX_xjal(), _iconLine3_pointsDY_xjal(), _iconLine3_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID );
        
        oval = new ShapeOval( SHAPE_DRAW_2D, true, -11.5, -6.5, 0.0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID );
        
        arc = new ShapeArc( SHAPE_DRAW_2D, true, -11.5, -6.5, 0.0, 0.0, ColorConstants.white, null, 5.0, 5.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID );
        
        arc1 = new ShapeArc( SHAPE_DRAW_2D, true, -11.5, -6.5, 0.0, 0.0, ColorConstants.white, null, 8.0, 8.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID );
        
        polyline = new ShapePolyLine( SHAPE_DRAW_2D, true, -9.0, 2.0, 0.0, ColorConstants.white, null, 4, _polyline_pointsDX_xjal(), _polyline_pointsDY_xjal(), _polyline_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID );
        
        iconOval4 = new ShapeOval( SHAPE_DRAW_2D, true, -7.0, 10.0, 0.0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID );
        
        iconOval5 = new ShapeOval( SHAPE_DRAW_2D, true, -4.0, -1.0, 0.0, 0.0, null, ColorConstants.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID );
        
        iconInfoButton = new ShapePolyLine( SHAPE_DRAW_2D, true, 460.0, -565.0, 0.0, null, ColorConstants.purple, 3, _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID ) {
            @Override
            public void updateDynamicProperties() {
                updateButtonFill( this );
                super.updateDynamicProperties();
            }    
            
            @MireMexInternalCodegenAPI
            public boolean onClick( double xscreen, double yscreen ) {
                // The click is routed through onShapeClick with this shape's index.
                return MoveByTransporter.this.onShapeClick( _iconInfoButton, 0, xscreen, yscreen );
            }    
        };
        
        iconInfoButtonLine = new ShapeLine( SHAPE_DRAW_2D, true, 460.0, -565.0, 0.0, ColorConstants.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID ) {
            @Override
            public void updateDynamicProperties() {
                updateLineColor( this );
                super.updateDynamicProperties();
            }
        };
        
        iconClickSensor = new ShapePolyLine( SHAPE_DRAW_2D, true, 431.0, -564.0, 0.0, null, null, 5, _iconClickSensor_pointsDX_xjal(), _iconClickSensor_pointsDY_xjal(), _iconClickSensor_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID ) {
            @MireMexInternalCodegenAPI
            public boolean onClick( double xscreen, double yscreen ) {
                return MoveByTransporter.this.onShapeClick( _iconClickSensor, 0, xscreen, yscreen );
            }    
        };
    }

    @MireMexInternalCodegenAPI
    private void createLevels() {
    
        iconInfo = new ShapeGroup( this, SHAPE_DRAW_2D, true, 430.0, -550.0, 0.0, 0.0, 
            new Object[] {
            iconInfoSize,
            iconInfoOut,
            iconInfoIn
        } ) {
            @Override
            public void updateDynamicProperties() {
                updateInfoGroup( this );
                super.updateDynamicProperties();
            }    
            @MireMexInternalCodegenAPI
            public boolean onClick( double xscreen, double yscreen ) {
                return MoveByTransporter.this.onShapeClick( _iconInfo, 0, xscreen, yscreen );
            }    
            };
    
        iconMnemonic = new ShapeGroup( this, SHAPE_DRAW_2D, true, 451.0, -549.0, 0.0, 0.0, 
            new Object[] {
            iconOval3,
            iconLine5,
            iconLine3,
            oval,
            arc,
            arc1,
            polyline,
            iconOval4,
            iconOval5
        } );
    }

    @MireMexInternalCodegenAPI
    private void initialize() {
    }

    /**
     * Creates the level and the presentation shapes of the block.
     */
    private void onOwnerSet() {
        level1 = new Level( this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true );
        allLevels = (Level[]) UtilitiesArray.concatenateArrays( super.getLevels(), new Level[]{ level1 } );
        initDataSets();
    }

    /**
     * Data set: "presentation"
     */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return this.presentation;
    }

    /**
     * Data set: "icon"
     */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return this.icon;
    }

    /**
     * The input port of the block.
     * Used to deliver agents into the block.
     *
     * @see com.miremex.engine.FlowchartMappedPort
     */
    public FlowchartMappedPort in = new FlowchartMappedPort( this );

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf( Port<?, ?> port ) {
        if( port == in ) {
            return "in";
        }
        if( port == out ) {
            return "out";
        }
        return super.getNameOf( port );
    }

    /**
     * The main constructor of the given class. It should only be used by the engine.
     *
     * @param root       the engine
     * @param owner      the owner
     * @param population the owner population
     */
    public MoveByTransporter( Engine root, Agent owner,
            AgentList<? extends MoveByTransporter> population ) {
        super( root, owner, population );
        resetPlainVariables();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // The owner may differ from the one seen at construction, so store and retrieve are read
        // again.
        getRootBlock();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        resetPlainVariables();
    }

    /**
     * Builds every embedded block and the presentation level. It runs from the constructor and
     * again from instantiateBaseStructure_xjal, so each call replaces all blocks with new
     * instances.
     */
    @MireMexInternalCodegenAPI
    private void resetPlainVariables() {
        // Embedded blocks are listed in one fixed order here and in doCreate, doStart, doFinish,
        // onDestroy and getEmbeddedObjects. A new embedded block has to be added to each of them.
        delay = instantiate_delay_xjal();
        enter = instantiate_enter_xjal();
        exit = instantiate_exit_xjal();
        seize = instantiate_seize_xjal();
        release = instantiate_release_xjal();
        loading = instantiate_loading_xjal();
        seizeNeeded = instantiate_seizeNeeded_xjal();
        releaseNeeded = instantiate_releaseNeeded_xjal();
        unloading = instantiate_unloading_xjal();
        plainTransfer = instantiate_plainTransfer_xjal();
        conveyorEnter_xjal = instantiate_conveyorEnter_xjal_xjal();
        destinationIsConveyor = instantiate_destinationIsConveyor_xjal();
        selectOutput = instantiate_selectOutput_xjal();
        freeSpaceSendTo = instantiate_freeSpaceSendTo_xjal();
        lineGuidedSendTo = instantiate_lineGuidedSendTo_xjal();
        resumeNonDeliveredAgent = instantiate_resumeNonDeliveredAgent_xjal();
        resumeUnloading = instantiate_resumeUnloading_xjal();
        // onOwnerSet builds level1 and the icon shapes; getRootBlock then refreshes store and
        // retrieve.
        onOwnerSet();
        getRootBlock();
    }

    /**
     * Sets the {@link #store} and {@link #retrieve} references from the owner of the block.
     */
    @MireMexInternalCodegenAPI
    private void getRootBlock() {
        // Each is null unless the owner has that type.
        store = get_Store();
        retrieve = get_Retrieve();
    }

    /**
     * The empty constructor.
     */
    public MoveByTransporter() {
    }

    /**
     * The parametrised constructor.
     */
    public MoveByTransporter(
        DestinationType destinationType, boolean seizeTransporter,
        SeizeTransporter.DestinationType seizeDestinationType, boolean customizeTransporterChoice,
        SeizeTransporter.DispatchingPolicy dispatchingPolicy,
        ReleaseTransporter.DestinationType canceledDestinationType, boolean releaseTransporter,
        ReleaseTransporter.DestinationType releaseDestinationType
    ) {
        markParametersAreSet();
        this.destinationType = destinationType;
        this.seizeTransporter = seizeTransporter;
        this.seizeDestinationType = seizeDestinationType;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.dispatchingPolicy = dispatchingPolicy;
        this.canceledDestinationType = canceledDestinationType;
        this.releaseTransporter = releaseTransporter;
        this.releaseDestinationType = releaseDestinationType;
    }

    @MireMexInternalCodegenAPI
    private void onBeforeCreate() {
    
    }

    /**
      * MireMex internal method for model initialization.
      * It creates and connects embedded objects and sets up initial conditions.
      */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        onBeforeCreate();
        initPlainVariables();
        Map<Object, Object> customObject =
                ( (ExtRootModelAgent) getRootAgent().ext( ExtRootModelAgent.class ) ).getCustomObject( "UsdCollections", ()->new LinkedHashMap<>() );
        createLevels();
        initEvents();
        this.level1.initialize();
        presentation.initialize_xjal( false, false, new Object[] { level1 } );
        presentation.getConfiguration3D().setEnvironmentRotationX( 0 );
        presentation.getConfiguration3D().setEnvironmentRotationY( 0 );
        presentation.getConfiguration3D().setEnvironmentRotationZ( 0 );
        presentation.getConfiguration3D().setEnvironmentIntensity( 1.0 );
        presentation.getConfiguration3D().setUseEnvironmentForBackground( true );
        presentation.getConfiguration3D().setUseEnvironmentForLightning( true );
        presentation.getConfiguration3D().setSkybox( SkyboxType.NONE );
        presentation.getConfiguration3D().setBackgroundColor( ColorConstants.silver );
        onBeforeCreate();
        icon.initialize_xjal(
            (ModelElementDescriptorUtils[]) getElementProperty(
            "com.miremex.libraries.material_handling.MoveByTransporter.icon",
            "modelElementDescriptors"
        ),
            true, true, new Object[] {
            iconInfo,
            rectangle,
            iconBarActive,
            iconMnemonic,
            iconInfoButton,
            iconInfoButtonLine,
            iconClickSensor
        } );
        icon.setIconOffsets( 430.0, -560.0 );
        // Each embedded block is configured with this block's settings and then created.
        // configureSeize and configureRelease copy the parameter values at this point.
        configureDelay( delay, (TableInput) null );
        configureDelaySpeed( delay,  (TableInput) null );
        delay.createAsEmbedded();
        configureEnter( enter, (TableInput) null );
        configureEnterSpeed( enter,  null );
        enter.createAsEmbedded();
        configureExit( exit, (TableInput) null );
        configureExitSpeed( exit,  null );
        exit.createAsEmbedded();
        configureSeize( seize, (TableInput) null );
        configureSeizeDefaults( seize,  (TableInput) null );
        seize.createAsEmbedded();
        configureRelease( release, (TableInput) null );
        configureReleaseDefaults( release,  (TableInput) null );
        release.createAsEmbedded();
        configureLoading( loading, (TableInput) null );
        configureLoadingSpeed( loading,  (TableInput) null );
        loading.createAsEmbedded();
        configureSeizeNeeded( seizeNeeded, (TableInput) null );
        configureSeizeNeededSpeed( seizeNeeded,  (TableInput) null );
        seizeNeeded.createAsEmbedded();
        configureReleaseNeeded( releaseNeeded, (TableInput) null );
        configureReleaseNeededSpeed( releaseNeeded,  (TableInput) null );
        releaseNeeded.createAsEmbedded();
        configureUnloading( unloading, (TableInput) null );
        configureUnloadingSpeed( unloading,  (TableInput) null );
        unloading.createAsEmbedded();
        configurePlainTransfer( plainTransfer, (TableInput) null );
        configurePlainTransferSpeed( plainTransfer,  (TableInput) null );
        plainTransfer.createAsEmbedded();
        configureConveyorEnter( conveyorEnter_xjal, (TableInput) null );
        configureConveyorEnterDefaults( conveyorEnter_xjal,  (TableInput) null );
        conveyorEnter_xjal.createAsEmbedded();
        configureDestinationIsConveyor( destinationIsConveyor, (TableInput) null );
        configureDestinationIsConveyorSpeed( destinationIsConveyor,  (TableInput) null );
        destinationIsConveyor.createAsEmbedded();
        configureSelectOutput( selectOutput, (TableInput) null );
        configureSelectOutputSpeed( selectOutput,  null );
        selectOutput.createAsEmbedded();
        configureFreeSpaceSendTo( freeSpaceSendTo, (TableInput) null );
        configureFreeSpaceSendToDefaults( freeSpaceSendTo,  (TableInput) null );
        freeSpaceSendTo.createAsEmbedded();
        configureLineGuidedSendTo( lineGuidedSendTo, (TableInput) null );
        configureLineGuidedSendToDefaults( lineGuidedSendTo,  (TableInput) null );
        lineGuidedSendTo.createAsEmbedded();
        configureResumeNonDelivered( resumeNonDeliveredAgent, null );
        configureResumeNonDeliveredSpeed( resumeNonDeliveredAgent,  null );
        resumeNonDeliveredAgent.createAsEmbedded();
        configureResumeUnloading( resumeUnloading, null );
        configureResumeUnloadingSpeed( resumeUnloading,  null );
        resumeUnloading.createAsEmbedded();
        // Cargo route: in → seizeNeeded → either seize → loading → delay, or straight to delay →
        // releaseNeeded → either unloading → release → destinationIsConveyor → conveyorEnter or
        // direct → plainTransfer, or straight to plainTransfer → out.
        seize.out.connect( (Port) loading.in );
        loading.out.connect( (Port) delay.in );
        in.map( (Port) seizeNeeded.in );
        seizeNeeded.outT.connect( (Port) seize.in );
        // When seizing is off, the agent skips seize and loading. onDelayEntered then seizes its
        // preselected transporter directly from the fleet.
        seizeNeeded.outF.connect( (Port) delay.in );
        delay.out.connect( (Port) releaseNeeded.in );
        releaseNeeded.outT.connect( (Port) unloading.in );
        unloading.out.connect( (Port) release.in );
        // When release is off, the agent reaches plainTransfer without the conveyor check. This
        // block then neither places it at the destination nor puts it on a conveyor.
        releaseNeeded.outF.connect( (Port) plainTransfer.in );
        out.map( (Port) plainTransfer.out );
        plainTransfer.in.connect( (Port) conveyorEnter_xjal.out );
        conveyorEnter_xjal.in.connect( (Port) destinationIsConveyor.outT );
        destinationIsConveyor.in.connect( (Port) release.out );
        destinationIsConveyor.outF.connect( (Port) plainTransfer.in );
        // Transporter route: enter → selectOutput → lineGuidedSendTo for path-guided transporters,
        // freeSpaceSendTo otherwise → exit. The onExit of exit ends the cargo's manual delay
        // through onArrivalToTarget.
        enter.out.connect( (Port) selectOutput.in );
        freeSpaceSendTo.out.connect( (Port) exit.in );
        selectOutput.outF.connect( freeSpaceSendTo.in );
        selectOutput.outT.connect( lineGuidedSendTo.in );
        lineGuidedSendTo.out.connect( (Port) exit.in );
        // Resume entries: resumeNonDeliveredAgent starts loading over and resumeUnloading starts
        // unloading over.
        resumeNonDeliveredAgent.out.connect( (Port) loading.in );
        resumeUnloading.out.connect( (Port) unloading.in );
        setupInitialConditions_xjal( MoveByTransporter.class );
        initialize();
    }

    /**
      * MireMex internal method. Starts all embedded objects.
      */
    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        delay.startAsEmbedded();
        enter.startAsEmbedded();
        exit.startAsEmbedded();
        seize.startAsEmbedded();
        release.startAsEmbedded();
        loading.startAsEmbedded();
        seizeNeeded.startAsEmbedded();
        releaseNeeded.startAsEmbedded();
        unloading.startAsEmbedded();
        plainTransfer.startAsEmbedded();
        conveyorEnter_xjal.startAsEmbedded();
        destinationIsConveyor.startAsEmbedded();
        selectOutput.startAsEmbedded();
        freeSpaceSendTo.startAsEmbedded();
        lineGuidedSendTo.startAsEmbedded();
        resumeNonDeliveredAgent.startAsEmbedded();
        resumeUnloading.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    
    }

    /**
      * Returns the owner of the block if it is a {@link Store}.
      *
      * @return the owner {@link Store} or <code>null</code>
      */
    public Store get_Store() {
        Agent ownerAgent = getOwner();
        return ownerAgent instanceof Store ? (Store) ownerAgent : null;
    }

    /**
      * Returns the owner of the block if it is a {@link Retrieve}.
      *
      * @return the owner {@link Retrieve} or <code>null</code>
      */
    public Retrieve get_Retrieve() {
        Agent ownerAgent = getOwner();
        return ownerAgent instanceof Retrieve ? (Retrieve) ownerAgent : null;
    }

    /**
      * Common animation settings of the lines linking the agents of this block to their own agents.
      *
      * @see com.miremex.engine.LinkToAgentAnimationSettings
      */
    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal =
        new LinkToAgentAnimationSettingsImpl( false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0 );

    @Override
    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
        return _childrenCommonAnimationSettings_xjal;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
        return false;
    }

    @MireMexInternalCodegenAPI
    @Override
    public void drawLinksToAgents( boolean top, LinkToAgentAnimator drawer ) {
        super.drawLinksToAgents( top, drawer );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public List<Object> getEmbeddedObjects() {
        List<Object> res = super.getEmbeddedObjects();
        // The superclass may return null, and a new list is used then.
        if( res == null ) {
            res = new LinkedList<Object>();
        }
        res.add( delay );
        res.add( enter );
        res.add( exit );
        res.add( seize );
        res.add( release );
        res.add( loading );
        res.add( seizeNeeded );
        res.add( releaseNeeded );
        res.add( unloading );
        res.add( plainTransfer );
        res.add( conveyorEnter_xjal );
        res.add( destinationIsConveyor );
        res.add( selectOutput );
        res.add( freeSpaceSendTo );
        res.add( lineGuidedSendTo );
        res.add( resumeNonDeliveredAgent );
        res.add( resumeUnloading );
        return res;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AgentList<? extends MoveByTransporter> getPopulation() {
        return (AgentList<? extends MoveByTransporter>)super.getPopulation();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<? extends MoveByTransporter> agentsInRange( double range ) {
        return (List<? extends MoveByTransporter>)super.agentsInRange(range);
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB( LoggingType type ) {
        // This block and every embedded block return false, so nothing here is logged to the
        // database.
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        in.onDestroy();
        out.onDestroy();
        delay.onDestroy();
        enter.onDestroy();
        exit.onDestroy();
        seize.onDestroy();
        release.onDestroy();
        loading.onDestroy();
        seizeNeeded.onDestroy();
        releaseNeeded.onDestroy();
        unloading.onDestroy();
        plainTransfer.onDestroy();
        conveyorEnter_xjal.onDestroy();
        destinationIsConveyor.onDestroy();
        selectOutput.onDestroy();
        freeSpaceSendTo.onDestroy();
        lineGuidedSendTo.onDestroy();
        resumeNonDeliveredAgent.onDestroy();
        resumeUnloading.onDestroy();
        super.onDestroy();
    }

    /**
      * MireMex internal method. Finishes all embedded objects.
      */
    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // The superclass finishes first here, whereas onDestroy calls it last.
        super.doFinish();
        delay.doFinish();
        enter.doFinish();
        exit.doFinish();
        seize.doFinish();
        release.doFinish();
        loading.doFinish();
        seizeNeeded.doFinish();
        releaseNeeded.doFinish();
        unloading.doFinish();
        plainTransfer.doFinish();
        conveyorEnter_xjal.doFinish();
        destinationIsConveyor.doFinish();
        selectOutput.doFinish();
        freeSpaceSendTo.doFinish();
        lineGuidedSendTo.doFinish();
        resumeNonDeliveredAgent.doFinish();
        resumeUnloading.doFinish();
    }

    /**
     * Decides what a multi-load transporter does after one agent has been handled.
     * previousTaskAgent is the agent just loaded, or null when remove_xjal calls this for a tugger
     * whose load was removed. Nothing happens while the unit is waiting, or while the transporter
     * is still inside some flowchart block.
     */
    /** Called before the transporter sets off with the agent (a block that embeds this one prepares it). */
    void beforeMove( Agent transporter ) {
    }

    protected void onReadyToNextTask( TransporterExtension ext, Agent previousTaskAgent ) {
        Agent transporter = ext.getAgent();
        ResourceUnitMultiExtension resourceUnitMultiExtension =
                transporter.ext( ResourceUnitMultiExtension.class );
        if( resourceUnitMultiExtension.isWaiting() ) {
            return;
        }
        if( resourceUnitMultiExtension.getAgent().currentBlock() != null ) {
            return;
        }
        // A unit that has stopped collecting switches to its non-collecting action and starts
        // delivering the agent it serves.
        if( !resourceUnitMultiExtension.isCollecting() ) {
            resourceUnitMultiExtension.switchAction( false );
            ext.startDeliveryOfServicedEntity();
            return;
        }
        // otherwise, check what to do after the pickup of the previous agent:
        switch( ext.dispatcher.nextActionAfterPickup( previousTaskAgent ) ) {
        // For TIMEOUT and PICKUP, the unit is offered to the pending seize requests so it can pick
        // up more. A MultiLoadTimeout then re-checks the unit in a separate event.
        case TIMEOUT:
        case PICKUP:
            ext.getFleet().resourcePool.offerUnitToRequests( transporter );
            new MultiLoadTimeout( previousTaskAgent, ext );
            break;
        // DROPOFF ends collecting at once and delivers what is on board.
        case DROPOFF:
            resourceUnitMultiExtension.switchAction( false );
            ext.startDeliveryOfServicedEntity();
            break;
        // Any other answer leaves the unit unchanged.
        default:
            break;
        }
    }

    /**
     * Zero-delay event that starts the pickup timeout of a multi-load transporter. Because it runs
     * as a separate event, the offer made in onReadyToNextTask can take effect first. execute then
     * checks whether the unit has moved on.
     */
    class MultiLoadTimeout extends EventExecutor.Event implements Serializable {
        private static final long serialVersionUID = 0x01L;
        /**
         * The agent reference is transient with custom serialization; the extension is serialized
         * as an ordinary field.
         */
        @MireMexCustomSerialization
        private final transient Agent agent;
        private final TransporterExtension extension;

        MultiLoadTimeout( Agent agent, TransporterExtension extension ) {
            this.agent = agent;
            this.extension = extension;
            // Scheduling happens in the constructor, so creating an instance is enough to arm the
            // check. The caller keeps no reference to it.
            MoveByTransporter.this.getSettings().getEventExecutor().scheduleEvent( 0, this );
        }

        @Override
        public void run() {
            // A unit running a custom task is not put into WAITING and gets no timeout.
            if( extension.currentTask() instanceof ResourceUnitCustomTask ) {
                return;
            }
            // Work goes on only if the unit still serves the same agent, or if a non-null agent
            // was given and the unit now serves nobody. In every other case the unit has taken
            // another agent and the check is dropped.
            if( agent != extension.getServicedEntity() ) {
                if( agent == null || extension.getServicedEntity() != null ) {
                    return;
                }
            }
            extension.setState( TransporterState.WAITING );
            final TransporterFleet fleet = extension.getFleet();
            final TransporterFleet.DeliveryStartPolicy deliveryStartPolicy = fleet.deliveryStartPolicy;
            // Only the TIMEOUT and CONDITIONAL delivery start policies use a timer. Under any
            // other policy the unit is just left WAITING.
            if( deliveryStartPolicy == TransporterFleet.TIMEOUT
                    || deliveryStartPolicy == TransporterFleet.CONDITIONAL ) {
                final double waitingTime = pickupTimeoutOf( agent, extension );
                fleet.startMultiLoadTransporterTimeout( extension, waitingTime,
                        MoveByTransporter.this );
            }
        }
    }

    /**
     * Pickup timeout from the fleet for this agent and transporter. A negative value is reported
     * as an error; zero is passed on unchanged.
     */
    private double pickupTimeoutOf( Agent agent, TransporterExtension extension ) {
        final double waitingTime = extension.getFleet().pickupTimeout( agent, extension.getAgent() );
        if( waitingTime < 0 ) {
            error( MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText(
                    "pickupTimeout", waitingTime ) );
        }
        return waitingTime;
    }

    /**
     * The private methods from here to notifyTaskResumed adapt this block's snippets to the seize
     * block's overrides. The block argument is not used, and offsets are always passed in meters.
     */
    private TransporterFleet seizeFleet( SeizeTransporter<T> mhlBlock, T entity ) {
        return fleet( entity );
    }

    private Path seizeDestinationPath2( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent
    ) {
        return seizeDestinationPath( entity, agent );
    }

    private boolean seizePathOffsetFromBeginning( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeDestinationPathOffsetFromBeginning( entity, agent );
    }

    private double seizePathOffset( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationPathOffset( entity, agent, METER );
    }

    private Attractor seizeAttractor( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeDestinationAttractor( entity, agent );
    }

    private Node seizeNode( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationNode( entity, agent );
    }

    private ConveyorPath seizeConveyor( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeDestinationConveyor( entity, agent );
    }

    private boolean seizeConveyorOffsetFromBeginning( SeizeTransporter<T> tSeizeTransporter,
            T entity, Agent agent
    ) {
        return seizeDestinationConveyorOffsetFromBeginning( entity, agent );
    }

    private double seizeConveyorOffset( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeDestinationConveyorOffset( entity, agent, METER );
    }

    private PositionOnConveyor seizePositionOnConveyor( SeizeTransporter<T> tSeizeTransporter,
            T entity, Agent agent
    ) {
        return seizeDestinationPositionOnConveyor( entity, agent );
    }

    private ConveyorStation seizeConveyorStation( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeDestinationConveyorStation( entity, agent );
    }

    private double seizeX( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationX( entity, agent );
    }

    private double seizeY( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationY( entity, agent );
    }

    private double seizeZ( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationZ( entity, agent );
    }

    private boolean seizeInNetwork( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent
    ) {
        return seizeDestinationInNetwork( entity, agent );
    }

    private INetwork seizeNetwork( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationNetwork( entity, agent );
    }

    private Level seizeLevel( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent ) {
        return seizeDestinationLevel( entity, agent );
    }

    private double seizePriority( SeizeTransporter<T> tSeizeTransporter, T entity ) {
        return priority( entity );
    }

    private boolean seizeMayPreemptOthers( SeizeTransporter<T> tSeizeTransporter, T entity ) {
        return taskMayPreemptOtherTasks( entity );
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy seizePreemptionPolicy(
            SeizeTransporter<T> tSeizeTransporter, T entity
    ) {
        return taskPreemptionPolicy( entity );
    }

    private boolean seizeChoiceCondition( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent, TransporterFleet<?, ?> transporterFleet
    ) {
        return transporterChoiceCondition( entity, agent, transporterFleet );
    }

    private boolean seizeComparison( SeizeTransporter<T> tSeizeTransporter, Agent one, Agent two,
            T entity
    ) {
        return transporterComparison( one, two, entity );
    }

    private double seizeRating( SeizeTransporter<T> tSeizeTransporter, Agent transporter,
            T entity
    ) {
        return transporterRating( transporter, entity );
    }

    private SeizeTransporter.TransporterTaskPreemptionPolicy seizeDowntimePolicy(
            SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent, Downtime downtime
    ) {
        return seizeAtDowntimePolicy( entity, agent, downtime );
    }

    private Enter seizeTerminatedTasksEnter2( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        return seizeTerminatedTasksEnter( entity, agent );
    }

    private ReleaseTransporter.TransporterReleaseMovingPolicy seizeCanceledMovingPolicy(
            SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledMovingPolicy( agent );
    }

    private Path seizeCanceledPath( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationPath( agent );
    }

    private boolean seizeCanceledPathOffsetFromBeginning( SeizeTransporter<T> tSeizeTransporter,
            Agent agent
    ) {
        return canceledDestinationPathOffsetFromBeginning( agent );
    }

    private double seizeCanceledPathOffset( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationPathOffset( agent, METER );
    }

    private Attractor seizeCanceledAttractor( SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledDestinationAttractor( agent );
    }

    private Node seizeCanceledNode( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationNode( agent );
    }

    private ConveyorPath seizeCanceledConveyor( SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledDestinationConveyor( agent );
    }

    private boolean seizeCanceledConveyorOffsetFromBeginning(
            SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledDestinationConveyorOffsetFromBeginning( agent );
    }

    private double seizeCanceledConveyorOffset( SeizeTransporter<T> tSeizeTransporter,
            Agent agent
    ) {
        return canceledDestinationConveyorOffset( agent, METER );
    }

    private PositionOnConveyor seizeCanceledPositionOnConveyor(
            SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledDestinationPositionOnConveyor( agent );
    }

    private ConveyorStation seizeCanceledConveyorStation( SeizeTransporter<T> tSeizeTransporter,
            Agent agent
    ) {
        return canceledDestinationConveyorStation( agent );
    }

    private double seizeCanceledX( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationX( agent );
    }

    private double seizeCanceledY( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationY( agent );
    }

    private double seizeCanceledZ( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationZ( agent );
    }

    private boolean seizeCanceledInNetwork( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationInNetwork( agent );
    }

    private com.miremex.engine.markup.INetwork seizeCanceledNetwork(
            SeizeTransporter<T> tSeizeTransporter, Agent agent
    ) {
        return canceledDestinationNetwork( agent );
    }

    private com.miremex.engine.markup.Level seizeCanceledLevel( SeizeTransporter<T> tSeizeTransporter, Agent agent ) {
        return canceledDestinationLevel( agent );
    }

    private void notifySeizeTransporter( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        onSeizeTransporter( entity, agent );
    }

    private void notifyTaskTerminated( SeizeTransporter<T> tSeizeTransporter, T entity,
            Agent agent
    ) {
        onTaskTerminated( entity, agent );
    }

    private void notifyRemove( SeizeTransporter<T> tSeizeTransporter, T entity ) {
        onRemove( entity );
    }

    private void notifyTaskSuspended( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent
    ) {
        onTaskSuspended( entity, agent );
    }

    private void notifyTaskResumed( SeizeTransporter<T> tSeizeTransporter, T entity, Agent agent
    ) {
        onTaskResumed( entity, agent );
    }

    /**
     * The resolveRelease methods adapt this block's snippets to the release block the same way,
     * with offsets in meters.
     */
    private ReleaseTransporter.TransporterReleaseMovingPolicy resolveReleaseMovingPolicy(
            ReleaseTransporter<T> t, Agent agent
    ) {
        return releaseMovingPolicy( agent );
    }

    private Path resolveReleasePath( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationPath( agent );
    }

    private boolean resolveReleasePathOffsetFromBeginning( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationPathOffsetFromBeginning( agent );
    }

    private double resolveReleasePathOffset( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationPathOffset( agent, METER );
    }

    private Attractor resolveReleaseAttractor( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationAttractor( agent );
    }

    private Node resolveReleaseNode( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationNode( agent );
    }

    private ConveyorPath resolveReleaseConveyor( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationConveyor( agent );
    }

    private boolean resolveReleaseConveyorOffsetFromBeginning( ReleaseTransporter<T> t,
            Agent agent
    ) {
        return releaseDestinationConveyorOffsetFromBeginning( agent );
    }

    private double resolveReleaseConveyorOffset( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationConveyorOffset( agent, METER );
    }

    private PositionOnConveyor resolveReleasePositionOnConveyor( ReleaseTransporter<T> t,
            Agent agent
    ) {
        return releaseDestinationPositionOnConveyor( agent );
    }

    private ConveyorStation resolveReleaseConveyorStation( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationConveyorStation( agent );
    }

    private double resolveReleaseX( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationX( agent );
    }

    private double resolveReleaseY( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationY( agent );
    }

    private double resolveReleaseZ( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationZ( agent );
    }

    private boolean resolveReleaseInNetwork( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationInNetwork( agent );
    }

    private com.miremex.engine.markup.INetwork resolveReleaseNetwork( ReleaseTransporter<T> t, Agent agent
    ) {
        return releaseDestinationNetwork( agent );
    }

    private com.miremex.engine.markup.Level resolveReleaseLevel( ReleaseTransporter<T> t, Agent agent ) {
        return releaseDestinationLevel( agent );
    }

    private ReleaseTransporter.TransporterReleaseReturnPolicy resolveReleaseReturnPolicy(
            ReleaseTransporter<T> t, Agent agent
    ) {
        return releaseReturnPolicy( agent );
    }

    private void notifyReleaseTransporter( ReleaseTransporter<T> t, T entity, Agent agent ) {
        onReleaseTransporter( entity, agent );
    }

    /**
     * Runs when the cargo enters the manual delivery delay, either after loading or straight from
     * seizeNeeded when seizing is off. It fixes the destination and, with seizing off, seizes the
     * agent's preselected transporter. It then either sends the transporter on its route or, for a
     * multi-load transporter, queues the delivery and lets the dispatcher decide.
     */
    private void onDelayEntered( Delay<T> delay, T entity, double delayedTime ) {
        final MaterialItemExtension materialItemExtension = MaterialItemExtension.ext( entity );
        final Agent transporter = materialItemExtension.getTransporter();
        // The entry is always present here. Every agent passes seizeNeeded, whose onEnter creates
        // it, before it can reach this delay.
        final TaskInfo taskInfo = taskInfos.get( entity );
        // the destination is resolved once, on the first pass through the delay
        if( taskInfo.location == null ) {
            // An agent resumed from suspension passes through loading and this delay again.
            // Because location is kept from the first pass, the destination snippets are not
            // evaluated a second time for the same delivery.
            taskInfo.location = resolveDestination( transporter, entity );
            // The item extension gets the same location object that the transporter routes and the
            // final placement later read from taskInfos.
            materialItemExtension.setDestination( taskInfo.location );
        }
        // A null transporter means no transporter is assigned to the agent at delivery time. This
        // is reported as an error.
        if( transporter == null ) {
            error( MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.getFormattedText(
                    entity ) );
        }
        // An agent picked up from a conveyor is detached from that conveyor's controller before
        // the transporter takes it.
        final ConveyorPathController_xjal controller = materialItemExtension.getPathController();
        if( controller != null ) {
            controller.removeItemOfAgent( entity );
        }
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        // With seizing off, the seize step never ran, so the agent's preselected transporter is
        // seized from its fleet here.
        if( !seizeTransporter ) {
           ext.getFleet().onTransporterSeized( ext.getFleet().resourcePool, transporter, this );
        }
        ext.onLoadingFinished( entity );
        beforeMove( transporter );
        // A multi-load transporter does not leave yet. The delivery is recorded in its dispatcher
        // with the fixed location and the unit task is marked ready. onReadyToNextTask then
        // chooses between collecting more agents and starting delivery.
        if( ext.isMultiLoad() ) {
            ext.dispatcher.addDelivery( entity, taskInfo.location );
            transporter.ext( ResourceUnitMultiExtension.class )
                    .onTaskReady( entity );
            onReadyToNextTask( ext, entity );
        } else {
            // A single-load transporter is sent into the inner route: enter, selectOutput, one of
            // the send-to blocks, then exit. The cargo stays in the manual delay until exit calls
            // onArrivalToTarget.
            enter.take( transporter );
        }
    }

    /**
     * Runs when the cargo leaves the delivery delay, and only multi-load transporters need work
     * here. The delivery is dropped from the dispatcher. Another agent served by the same
     * transporter and bound for the same stop may be signalled as arrived too.
     */
    private void onDelayExited( Delay<T> delay, T entity ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        if( ext.isMultiLoad() ) {
            final ILocation location = ext.dispatcher.removeDelivery( entity );
            // The shared-stop check runs only when this block keeps the transporter and the
            // transporter is not loading or unloading at that moment.
            if( !releaseTransporter && !ext.isHandling() ) {
                // the serviced agent with the same destination has arrived as well
                final Agent servicedEntity = ext.getServicedEntity();
                // equalsOrSameNode makes two locations on the same node count as one stop.
                if( servicedEntity != null && !servicedEntity.equals( entity )
                        && ext.dispatcher.getDeliveryLocation( servicedEntity ).equalsOrSameNode( location ) ) {
                    final MaterialItemExtension servicedExtension = MaterialItemExtension.ext( servicedEntity );
                    // The serviced agent may be held by a different Move By Transporter block, so
                    // its arrival is signalled through the block recorded in its item extension.
                    // That reference is set in onSeizeNeeded and cleared in onPlainTransferExit.
                    if( servicedExtension.getMoveByTransporter() != null ) {
                        servicedExtension.getMoveByTransporter().onArrivalToTarget( transporter );
                    } else {
                        // A serviced agent with no recorded block is outside any Move By
                        // Transporter; this is reported as an error.
                        error( MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_MOVE_BY_TRANSPORTER.getFormattedText(
                                servicedExtension ) );
                    }
                }
            }
        }
    }

    /**
     * Clean-up for an agent taken out of the delivery delay. Its pending multi-load delivery is
     * dropped, its unit task is closed, and then the user's onRemove runs. The TaskInfo entry is
     * not touched here.
     */
    private void onDelayRemoved( Delay<T> delay, T entity ) {
        final MaterialItemExtension materialItemExtension = MaterialItemExtension.ext( entity );
        if( materialItemExtension.getTransporter() != null ) {
            final TransporterExtension ext = materialItemExtension.getTransporter()
                    .ext( TransporterExtension.class );
            if( ext.isMultiLoad() ) {
                ext.dispatcher.removeDelivery( entity );
            }
            final ResourceUnitMultiExtension resourceUnitMultiExtension =
                    materialItemExtension.getTransporter()
                            .tryExt( ResourceUnitMultiExtension.class );
            // tryExt gives null for a transporter without the multi-unit extension; such a
            // transporter has no unit task to close.
            if( resourceUnitMultiExtension != null ) {
                resourceUnitMultiExtension.onTaskFinished( entity );
            }
        }
        onRemove( entity );
    }

    private double loadingDelayTime( Delay<T> delay, T entity ) {
        return loadingTime( entity, SECOND );
    }

    private void onLoadingDelayEntered( Delay<T> stepLoading, T entity, double delayedTime ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        // The handling flag stays set for the whole loading time. While it is set, onDelayExited
        // skips the shared-stop check for this transporter.
        ext.setHandling( true );
        onLoadingStarted( entity, transporter );
    }

    private void onLoadingDelayExited( Delay<T> stepLoading, T entity ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        // Cleared on normal exit. suspend, remove and remove_xjal clear it themselves, because
        // they take the agent out without passing here.
        ext.setHandling( false );
        onLoadingFinished( entity, transporter );
    }

    private void onLoadingDelayRemoved( Delay<T> stepLoading, T entity ) {
        onRemove( entity );
    }

    /**
     * The field is read for each agent, so a change made through set_seizeTransporter applies to
     * the next agent routed.
     */
    private boolean seizeNeededCondition( SelectOutput<T> t, T entity ) {
        if( seizeTransporter ) {
            return true;
        }
        return false;
    }

    /**
     * Runs for every agent entering the block, since in maps straight to seizeNeeded. The TaskInfo
     * entry is made before onEnter, so size() and iteration already include the agent in the
     * user's callback.
     */
    private void onSeizeNeeded( SelectOutput<T> t, T entity ) {
        taskInfos.put( entity, new TaskInfo() );
        onEnter( entity );
        final MaterialItemExtension materialItemExtension = MaterialItemExtension.ext( entity );
        // This back-reference lets onDelayExited of another block reach this one for the agent.
        materialItemExtension.setMoveByTransporter( MoveByTransporter.this );
    }

    /**
     * True sends the agent through unloading and release. False skips both and goes straight to
     * plainTransfer, bypassing the conveyor check.
     */
    private boolean releaseNeededCondition( SelectOutput<T> tSelectOutput, T entity ) {
        return releaseTransporter;
    }

    private void onReleaseNeededFalse( SelectOutput<T> tSelectOutput, T entity ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        // On the no-release branch no unloading step runs, so the flag is cleared here instead.
        ext.setHandling( false );
    }

    private double unloadingDelayTime( Delay<T> delay, T entity ) {
        return unloadingTime( entity, SECOND );
    }

    private void onUnloadingDelayEntered( Delay<T> delay, T entity, double delayedTime ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        // The same handling flag as for loading, set for the whole unloading time.
        ext.setHandling( true );
        onUnloadingStarted( entity, transporter );
    }

    private void onUnloadingDelayExited( Delay<T> delay, T entity ) {
        final Agent transporter = MaterialItemExtension.ext( entity ).getTransporter();
        final TransporterExtension ext = transporter.ext( TransporterExtension.class );
        ext.setHandling( false );
        onUnloadingFinished( entity, transporter );
    }

    private void onUnloadingDelayRemoved( Delay<T> delay, T entity ) {
        onRemove( entity );
    }

    private void onPlainTransferAtExit( PlainTransfer<T> transfer, T entity ) {
        onAtExit( entity );
    }

    /**
     * Entering plainTransfer is the moment the agent leaves this block. The TaskInfo entry and the
     * back-reference are cleared before onExit, so size() in onExit no longer counts the agent.
     */
    private void onPlainTransferExit( PlainTransfer<T> plainTransfer, T entity ) {
        taskInfos.remove( entity );
        final MaterialItemExtension materialItemExtension = MaterialItemExtension.ext( entity );
        materialItemExtension.setMoveByTransporter( (MoveByTransporter) null );
        onExit( entity );
    }

    private void onEnterAgent( Enter<Agent> enter, Agent entity ) {
        // onAgentStarted is empty here. It is package-private, so classes in this package can
        // override it.
        onAgentStarted( entity );
    }

    private void onExitAgent( Exit<Agent> exit, Agent entity ) {
        onArrivalToTarget( entity );
    }

    /**
     * Conveyor destinations continue through conveyorEnter. Every other kind takes the false exit,
     * where the agent is placed at its destination.
     */
    private boolean destinationIsConveyorCondition( SelectOutput<Agent> tSelectOutput, Agent entity
    ) {
        return taskInfos.get( entity ).isOnConveyor();
    }

    private void onDestinationIsConveyorFalse( SelectOutput<Agent> tSelectOutput, Agent entity ) {
        final ILocation destination = taskInfos.get( entity ).location;
        MarkupUtils.moveAgentToLocation( entity, destination );
    }

    private boolean selectOutputCondition( SelectOutput<Agent> tSelectOutput, Agent entity ) {
        // path-guided transporters take the line-guided route
        return TransporterExtension.ext( entity ).getNavigationType()
                == TransporterNavigationType.PATH_GUIDED_NAVIGATION;
    }

    /**
     * The same location object as resolved in onDelayEntered; only conveyor-offset locations take
     * this route.
     */
    private ILocation conveyorEnterLocation( ConveyorEnter_xjal<T> conveyorEnter, T entity
    ) {
        return taskInfos.get( entity ).location;
    }

    private boolean conveyorEnterChangeOrientation( ConveyorEnter_xjal<T> tConveyorEnter,
            T entity
    ) {
        return changeOrientation( entity );
    }

    private AgentOrientation conveyorEnterOrientation( ConveyorEnter_xjal<T> tConveyorEnter,
            T entity ) {
        return orientation( entity );
    }

    private ILocation freeSpaceDestination( FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, Agent entity ) {
        return copiedServicedLocation( entity );
    }

    private void onFreeSpaceEntered( FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, Agent entity ) {
        final TransporterExtension ext = TransporterExtension.ext( entity );
        // The transporter is DELIVERING for the move, and the carried agent's network is set to
        // null for the free-space route.
        ext.setState( TransporterState.DELIVERING );
        if( ext.getServicedEntity() != null ) {
            ext.getServicedEntity().setNetwork( null );
        }
    }

    private void onFreeSpaceExited( FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, Agent entity ) {
        final TransporterExtension ext = TransporterExtension.ext( entity );
        // The fleet is told of the arrival before the state becomes PROCESSING. exit then calls
        // onArrivalToTarget for the cargo.
        ext.getFleet().onDestinationReached( entity );
        ext.setState( TransporterState.PROCESSING );
    }

    private ILocation lineGuidedDestination( LineGuidedSendTo_xjal<Agent> lineGuidedSendTo,
            Agent entity ) {
        return servicedEntityLocation(entity);
    }

    private void onLineGuidedEntered( LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, Agent entity ) {
        // Same state and network handling as the free-space route.
        final TransporterExtension ext = TransporterExtension.ext( entity );
        ext.setState( TransporterState.DELIVERING );
        if( ext.getServicedEntity() != null ) {
            ext.getServicedEntity().setNetwork( null );
        }
    }

    private void onLineGuidedExited( LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, Agent entity ) {
        final TransporterExtension ext = TransporterExtension.ext( entity );
        // Same order as the free-space exit: fleet first, then PROCESSING.
        ext.getFleet().onDestinationReached( entity );
        ext.setState( TransporterState.PROCESSING );
    }

    /**
     * Returns the number of agents being currently served by the block.
     */
    public int size() {
        // Counts agents from entry until plainTransfer, including those still waiting for a
        // transporter.
        return taskInfos.size();
    }

    private Agent servicedEntityOf( Agent agent ) {
        return agent.ext( TransporterExtension.class ).getServicedEntity();
    }

    /**
     * Turns destinationType into one ILocation for the agent and is called once per agent from
     * onDelayEntered. Every kind reports an error when its snippet gives no value.
     */
    private ILocation resolveDestination( Agent transporter, T entity ) {
        if( destinationType == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destintationType" ) );
        }
        switch( destinationType ) {
        case DEST_NODE:
            return nodeLocation( entity, transporter );
        case DEST_ATTRACTOR:
            return attractorLocation( entity, transporter );
        case DEST_PATH:
            return pathLocation( entity, transporter );
        case DEST_CONVEYOR:
            return conveyorLocation( entity, transporter );
        case DEST_POSITION_ON_CONVEYOR:
            return positionOnConveyorLocation( entity, transporter );
        case DEST_CONVEYOR_STATION:
            return conveyorStationLocation( entity, transporter );
        case DEST_XYZ:
            return xyzLocation( entity, transporter );
        default:
            // error returns the exception thrown here, which lets the switch end without a return
            // value.
            throw error( MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText( "destintation type" ) );
        }
    }

    private ILocation pathLocation( T entity, Agent transporter ) {
        final Path path = destinationPath( entity, transporter );
        if( path == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destintationPath" ) );
        }
        // Offsets are read in meters and must not be negative. Zero is the path start, or its end
        // when counted from the end.
        double offset = destinationPathOffset( entity, transporter, METER );
        if( offset < 0 ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText(
                    "destinationPathOffset", 0 ) );
        }
        // An offset from the end becomes one from the beginning: on a 20 m path, 5 m from the end
        // gives 15 m.
        if( !destinationPathOffsetFromBeginning( entity, transporter ) ) {
            offset = path.length( METER ) - offset;
        }
        return new LocationPathOffset( path, offset, null );
    }

    private ILocation attractorLocation( T entity, Agent transporter ) {
        final Attractor attractor = destinationAttractor( entity, transporter );
        if( attractor == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destinationAttractor" ) );
        }
        return new LocationAttractor( attractor );
    }

    private ILocation nodeLocation( T entity, Agent transporter ) {
        final Node node = destinationNode( entity, transporter );
        if( node == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destinationNode" ) );
        }
        final Position position = MarkupUtils.choosePosition( node, null );
        // A node with an attractor at its position is targeted through that attractor; otherwise
        // the node and its position are used.
        final Attractor attractor = MarkupUtils.findAttractorNear( node, (Point) position );
        if( attractor != null ) {
            return new LocationAttractor( attractor );
        } else {
            return new LocationNode( node, position );
        }
    }

    private ILocation xyzLocation( T entity, Agent transporter ) {
        final double x = destinationX( entity, transporter );
        final double y = destinationY( entity, transporter );
        final double z = destinationZ( entity, transporter );
        final Point point = new Point( x, y, z );
        // If the network flag is set but no network is given, or it is clear but no level is
        // given, the agent's own network, level or space is used, in that order.
        if( destinationInNetwork( entity, transporter ) ) {
            INetwork network = destinationNetwork( entity, transporter );
            if( network != null ) {
                return new LocationXYZ( network, point );
            }
        } else {
            Level level = destinationLevel( entity, transporter );
            if( level != null ) {
                return new LocationXYZ( level, point );
            }
        }
        // falls back to the current network, level or space of the agent
        if( entity.getNetwork() != null ) {
            return new LocationXYZ( entity.getNetwork(), point );
        } else if( entity.getLevel() != null ) {
            return new LocationXYZ( entity.getLevel(), point );
        } else {
            return new LocationXYZ( entity.getSpace(), point );
        }
    }

    private ILocation conveyorLocation( T entity, Agent transporter ) {
        final ConveyorPath destinationConveyor = destinationConveyor( entity, transporter );
        if( destinationConveyor == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destinationConveyor" ) );
        }
        double offset = destinationConveyorOffset( entity, transporter, METER );
        // Same rule as for paths: the offset is in meters and must not be negative.
        if( offset < 0 ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText(
                    "destinationConveyorOffset", 0 ) );
        }
        // On a 30 m conveyor, 4 m from the end gives 26 m from the beginning.
        if( !destinationConveyorOffsetFromBeginning( entity, transporter ) ) {
            offset = destinationConveyor.length( METER ) - offset;
        }
        return new LocationConveyorOffset( destinationConveyor, offset );
    }

    private ILocation positionOnConveyorLocation( T entity, Agent transporter ) {
        final PositionOnConveyor offset = destinationPositionOnConveyor( entity, transporter );
        if( offset == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destinationPositionOnConveyor" ) );
        }
        // PositionOnConveyor carries its own conveyor and offset, so no direction flag applies.
        final double destinationConveyorOffset = offset.getOffset( METER );
        return new LocationConveyorOffset( offset.getConveyor(), destinationConveyorOffset );
    }

    private ILocation conveyorStationLocation( T entity, Agent transporter ) {
        final ConveyorStation destinationConveyorStation = destinationConveyorStation( entity,
                transporter );
        if( destinationConveyorStation == null ) {
            error( MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText(
                    "destinationConveyorStation" ) );
        }
        // the start point of the station
        final double stopPointDepending = destinationConveyorStation.getOffset( METER )
                - destinationConveyorStation.getLength( METER ) * .5;
        // A station with offset 12 m and length 4 m gives 12 − 4 × 0.5 = 10 m on its conveyor.
        return new LocationConveyorOffset( destinationConveyorStation.getConveyor(),
                stopPointDepending );
    }

    protected Delay<T> instantiate_delay_xjal() {
        return new Delay<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public void onEnter( T entity, double delayedTime ) {
                onDelayEntered( this, entity, delayedTime );
            }

            public void onExit( T entity ) {
                onDelayExited( this, entity );
            }

            public void onRemove( T entity ) {
                onDelayRemoved( this, entity );
            }
        };
    }
    private void configureDelay( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
    
        // MANUAL means the delay has no time of its own: the agent stays until stopDelay is called
        // from onArrivalToTarget.
        delay.type = com.miremex.libraries.processmodeling.Delay.MANUAL;
        delay.capacity = delay._capacity_DefaultValue_xjal();
        // With maximumCapacity set, capacity does not limit how many agents are in delivery at
        // once.
        delay.maximumCapacity = true;
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureDelaySpeed( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
        delay.setSpeed(10, MPS );
    }

    protected Enter<Agent> instantiate_enter_xjal() {
        return new Enter<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public void onEnter( Agent agent ) {
                onEnterAgent( this, agent );
            }
        };
    }
    private void configureEnter( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
    
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureEnterSpeed( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
        enter.setSpeed(10, MPS );
    }

    protected Exit<Agent> instantiate_exit_xjal() {
        return new Exit<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public void onExit( Agent agent ) {
                onExitAgent( this, agent );
            }
        };
    }
    private void configureExit( Exit<Agent> exit, com.miremex.engine.database.TableInput input ) {
    
    }
    @MireMexInternalCodegenAPI
    private void configureExitSpeed( Exit<Agent> exit, com.miremex.engine.database.TableInput input ) {
        exit.setSpeed(10, MPS );
    }

    /**
     * Every snippet of the seize block calls back into this block. Pickup, choice, priority,
     * cancel and downtime settings are therefore all taken from Move By Transporter.
     */
    protected SeizeTransporter<T> instantiate_seize_xjal() {
        return new SeizeTransporter<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @Override
            public TransporterFleet fleet( T entity ) {
                return seizeFleet( this, entity );
            }

            @Override
            public Path destinationPath( T entity, Agent agent ) {
                return seizeDestinationPath2( this, entity, agent );
            }

            @Override
            public boolean destinationPathOffsetFromBeginning( T entity, Agent agent ) {
                return seizePathOffsetFromBeginning( this, entity, agent );
            }

            @Override
            public double destinationPathOffset( T entity, Agent agent ) {
                return seizePathOffset( this, entity, agent );
            }

            // METER, because seizePathOffset already converts to meters.
            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationPathOffset() {
                return METER;
            }

            @Override
            public com.miremex.engine.markup.Attractor destinationAttractor( T entity, Agent agent ) {
                return seizeAttractor( this, entity, agent );
            }

            @Override
            public com.miremex.engine.markup.Node destinationNode( T entity, Agent agent ) {
                return seizeNode( this, entity, agent );
            }

            @Override
            public com.miremex.engine.markup.ConveyorPath destinationConveyor( T entity, Agent agent ) {
                return seizeConveyor( this, entity, agent );
            }

            @Override
            public boolean destinationConveyorOffsetFromBeginning( T entity, Agent agent ) {
                return seizeConveyorOffsetFromBeginning( this, entity, agent );
            }

            @Override
            public double destinationConveyorOffset( T entity, Agent agent ) {
                return seizeConveyorOffset( this, entity, agent );
            }

            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
                return METER;
            }

            @Override
            public PositionOnConveyor destinationPositionOnConveyor( T entity, Agent agent ) {
                return seizePositionOnConveyor( this, entity, agent );
            }

            @Override
            public com.miremex.engine.markup.ConveyorStation destinationConveyorStation( T entity, Agent agent ) {
                return seizeConveyorStation( this, entity, agent );
            }

            @Override
            public double destinationX( T entity, Agent agent ) {
                return seizeX( this, entity, agent );
            }

            @Override
            public double destinationY( T entity, Agent agent ) {
                return seizeY( this, entity, agent );
            }

            @Override
            public double destinationZ( T entity, Agent agent ) {
                return seizeZ( this, entity, agent );
            }

            @Override
            public boolean destinationInNetwork( T entity, Agent agent ) {
                return seizeInNetwork( this, entity, agent );
            }

            @Override
            public com.miremex.engine.markup.INetwork destinationNetwork( T entity, Agent agent ) {
                return seizeNetwork( this, entity, agent );
            }

            @Override
            public com.miremex.engine.markup.Level destinationLevel( T entity, Agent agent ) {
                return seizeLevel( this, entity, agent );
            }

            @Override
            public double priority( T entity ) {
                return seizePriority( this, entity );
            }

            @Override
            public boolean taskMayPreemptOtherTasks( T entity ) {
                return seizeMayPreemptOthers( this, entity );
            }

            @Override
            public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy( T entity ) {
                return seizePreemptionPolicy( this, entity );
            }

            @Override
            public boolean transporterChoiceCondition( T entity, Agent agent,  TransporterFleet<?, ?> transporterFleet 
            ) {
                return seizeChoiceCondition( this, entity, agent, transporterFleet );
            }

            @Override
            public boolean transporterComparison( Agent one, Agent two, T entity ) {
                return seizeComparison( this, one, two, entity );
            }

            @Override
            public double transporterRating( Agent transporter,  T entity 
            ) {
                return seizeRating( this, transporter, entity );
            }

            @Override
            public SeizeTransporter.TransporterTaskPreemptionPolicy atDowntimePolicy( T entity, Agent agent, Downtime downtime 
            ) {
                return seizeDowntimePolicy( this, entity, agent, downtime );
            }

            @Override
            public com.miremex.libraries.processmodeling.Enter terminatedTasksEnter( T entity, Agent agent ) {
                return seizeTerminatedTasksEnter2( this, entity, agent );
            }

            @Override
            public ReleaseTransporter.TransporterReleaseMovingPolicy canceledMovingPolicy( Agent entity ) {
                return seizeCanceledMovingPolicy( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Path canceledDestinationPath( Agent entity ) {
                return seizeCanceledPath( this, entity );
            }

            @Override
            public boolean canceledDestinationPathOffsetFromBeginning( Agent entity ) {
                return seizeCanceledPathOffsetFromBeginning( this, entity );
            }

            @Override
            public double canceledDestinationPathOffset( Agent entity ) {
                return seizeCanceledPathOffset( this, entity );
            }

            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_canceledDestinationPathOffset() {
                return METER;
            }

            @Override
            public com.miremex.engine.markup.Attractor canceledDestinationAttractor( Agent entity ) {
                return seizeCanceledAttractor( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Node canceledDestinationNode( Agent entity ) {
                return seizeCanceledNode( this, entity );
            }

            @Override
            public com.miremex.engine.markup.ConveyorPath canceledDestinationConveyor( Agent entity ) {
                return seizeCanceledConveyor( this, entity );
            }

            @Override
            public boolean canceledDestinationConveyorOffsetFromBeginning( Agent entity ) {
                return seizeCanceledConveyorOffsetFromBeginning( this, entity );
            }

            @Override
            public double canceledDestinationConveyorOffset( Agent entity ) {
                return seizeCanceledConveyorOffset( this, entity );
            }

            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_canceledDestinationConveyorOffset() {
                return METER;
            }

            @Override
            public PositionOnConveyor canceledDestinationPositionOnConveyor( Agent entity ) {
                return seizeCanceledPositionOnConveyor( this, entity );
            }

            @Override
            public com.miremex.engine.markup.ConveyorStation canceledDestinationConveyorStation( Agent entity ) {
                return seizeCanceledConveyorStation( this, entity );
            }

            @Override
            public double canceledDestinationX( Agent entity ) {
                return seizeCanceledX( this, entity );
            }

            @Override
            public double canceledDestinationY( Agent entity ) {
                return seizeCanceledY( this, entity );
            }

            @Override
            public double canceledDestinationZ( Agent entity ) {
                return seizeCanceledZ( this, entity );
            }

            @Override
            public boolean canceledDestinationInNetwork( Agent entity ) {
                return seizeCanceledInNetwork( this, entity );
            }

            @Override
            public com.miremex.engine.markup.INetwork canceledDestinationNetwork( Agent entity ) {
                return seizeCanceledNetwork( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Level canceledDestinationLevel( Agent entity ) {
                return seizeCanceledLevel( this, entity );
            }

            @Override
            public void onSeizeTransporter( T entity, Agent agent ) {
                notifySeizeTransporter( this, entity, agent );
            }

            @Override
            public void onTaskTerminated( T entity, Agent agent ) {
                notifyTaskTerminated( this, entity, agent );
            }

            @Override
            public void onRemove( T entity ) {
                notifyRemove( this, entity );
            }

            @Override
            public void onTaskSuspended( T entity, Agent agent ) {
                notifyTaskSuspended( this, entity, agent );
            }

            @Override
            public void onTaskResumed( T entity, Agent agent ) {
                notifyTaskResumed( this, entity, agent );
            }

        };
    }
    /**
     * Copies the seize-related parameters at creation. Later changes reach the seize block only
     * through the set_ methods.
     */
    private void configureSeize( SeizeTransporter<T> seizeTransporter, com.miremex.engine.database.TableInput input ) {
    
        seizeTransporter.destinationType = seizeDestinationType;
        seizeTransporter.customizeTransporterChoice = customizeTransporterChoice;
        seizeTransporter.dispatchingPolicy = dispatchingPolicy;
        seizeTransporter.canceledDestinationType = canceledDestinationType;
    }
    @MireMexInternalCodegenAPI
    private void configureSeizeDefaults( SeizeTransporter<T> seizeTransporter, com.miremex.engine.database.TableInput input ) {
    
    }

    protected ReleaseTransporter<T> instantiate_release_xjal() {
        return new ReleaseTransporter<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @Override
            public ReleaseTransporter.TransporterReleaseMovingPolicy movingPolicy( Agent entity 
            ) {
                return resolveReleaseMovingPolicy( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Path destinationPath( Agent entity ) {
                return resolveReleasePath( this, entity );
            }

            @Override
            public boolean destinationPathOffsetFromBeginning( Agent entity ) {
                return resolveReleasePathOffsetFromBeginning( this, entity );
            }

            @Override
            public double destinationPathOffset( Agent entity ) {
                return resolveReleasePathOffset( this, entity );
            }

            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationPathOffset() {
                return METER;
            }

            @Override
            public com.miremex.engine.markup.Attractor destinationAttractor( Agent entity ) {
                return resolveReleaseAttractor( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Node destinationNode( Agent entity ) {
                return resolveReleaseNode( this, entity );
            }

            @Override
            public com.miremex.engine.markup.ConveyorPath destinationConveyor( Agent entity ) {
                return resolveReleaseConveyor( this, entity );
            }

            @Override
            public boolean destinationConveyorOffsetFromBeginning( Agent entity ) {
                return resolveReleaseConveyorOffsetFromBeginning( this, entity );
            }

            @Override
            public double destinationConveyorOffset( Agent entity ) {
                return resolveReleaseConveyorOffset( this, entity );
            }

            @Override
            @MireMexInternalCodegenAPI
            public com.miremex.engine.LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
                return METER;
            }

            @Override
            public PositionOnConveyor destinationPositionOnConveyor( Agent entity ) {
                return resolveReleasePositionOnConveyor( this, entity );
            }

            @Override
            public com.miremex.engine.markup.ConveyorStation destinationConveyorStation( Agent entity ) {
                return resolveReleaseConveyorStation( this, entity );
            }

            @Override
            public double destinationX( Agent entity ) {
                return resolveReleaseX( this, entity );
            }

            @Override
            public double destinationY( Agent entity ) {
                return resolveReleaseY( this, entity );
            }

            @Override
            public double destinationZ( Agent entity ) {
                return resolveReleaseZ( this, entity );
            }

            @Override
            public boolean destinationInNetwork( Agent entity ) {
                return resolveReleaseInNetwork( this, entity );
            }

            @Override
            public com.miremex.engine.markup.INetwork destinationNetwork( Agent entity ) {
                return resolveReleaseNetwork( this, entity );
            }

            @Override
            public com.miremex.engine.markup.Level destinationLevel( Agent entity ) {
                return resolveReleaseLevel( this, entity );
            }

            @Override
            public ReleaseTransporter.TransporterReleaseReturnPolicy returnPolicy( Agent entity ) {
                return resolveReleaseReturnPolicy( this, entity );
            }

            @Override
            public void onReleaseTransporter( T entity, Agent agent ) {
                notifyReleaseTransporter( this, entity, agent );
            }

        };
    }
    /**
     * Copies the release destination type at creation. Later changes arrive through
     * set_releaseDestinationType.
     */
    private void configureRelease( ReleaseTransporter<T> releaseTransporter, com.miremex.engine.database.TableInput input ) {
    
        releaseTransporter.destinationType = releaseDestinationType;
    }
    @MireMexInternalCodegenAPI
    private void configureReleaseDefaults( ReleaseTransporter<T> releaseTransporter, com.miremex.engine.database.TableInput input ) {
    
    }

    protected Delay<T> instantiate_loading_xjal() {
        return new Delay<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public double delayTime( T entity ) {
                return loadingDelayTime( this, entity );
            }

            // SECOND matches loadingDelayTime, which converts loadingTime to seconds.
            @MireMexInternalCodegenAPI
            public com.miremex.engine.TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            public void onEnter( T entity, double delayedTime ) {
                onLoadingDelayEntered( this, entity, delayedTime );
            }

            public void onExit( T entity ) {
                onLoadingDelayExited( this, entity );
            }

            public void onRemove( T entity ) {
                onLoadingDelayRemoved( this, entity );
            }
        };
    }
    private void configureLoading( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
    
        delay.type = delay._type_DefaultValue_xjal();
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = true;
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureLoadingSpeed( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
        delay.setSpeed(10, MPS );
    }

    protected SelectOutput<T> instantiate_seizeNeeded_xjal() {
        return new SelectOutput<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public boolean condition( T entity ) {
                return seizeNeededCondition( this, entity );
            }

            public void onEnter( T entity ) {
                onSeizeNeeded( this, entity );
            }
        };
    }
    private void configureSeizeNeeded( SelectOutput<T> selectOutput, com.miremex.engine.database.TableInput input ) {
    
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    @MireMexInternalCodegenAPI
    private void configureSeizeNeededSpeed( SelectOutput<T> selectOutput, com.miremex.engine.database.TableInput input ) {
        selectOutput.setSpeed(10, MPS );
    }

    protected SelectOutput<T> instantiate_releaseNeeded_xjal() {
        return new SelectOutput<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public boolean condition( T entity ) {
                return releaseNeededCondition( this, entity );
            }

            public void onExitFalse( T entity ) {
                onReleaseNeededFalse( this, entity );
            }
        };
    }
    private void configureReleaseNeeded( SelectOutput<T> selectOutput, com.miremex.engine.database.TableInput input ) {
    
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    @MireMexInternalCodegenAPI
    private void configureReleaseNeededSpeed( SelectOutput<T> selectOutput, com.miremex.engine.database.TableInput input ) {
        selectOutput.setSpeed(10, MPS );
    }

    protected Delay<T> instantiate_unloading_xjal() {
        return new Delay<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public double delayTime( T entity ) {
                return unloadingDelayTime( this, entity );
            }

            @MireMexInternalCodegenAPI
            public com.miremex.engine.TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            public void onEnter( T entity, double delayedTime ) {
                onUnloadingDelayEntered( this, entity, delayedTime );
            }

            public void onExit( T entity ) {
                onUnloadingDelayExited( this, entity );
            }

            public void onRemove( T entity ) {
                onUnloadingDelayRemoved( this, entity );
            }
        };
    }
    private void configureUnloading( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
    
        delay.type = delay._type_DefaultValue_xjal();
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = true;
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureUnloadingSpeed( Delay<T> delay, com.miremex.engine.database.TableInput input ) {
        delay.setSpeed(10, MPS );
    }

    protected PlainTransfer<T> instantiate_plainTransfer_xjal() {
        return new PlainTransfer<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            // plainTransfer is the last step, so its at-enter and enter hooks serve as this
            // block's at-exit and exit callbacks.
            public void onAtEnter( T entity ) {
                onPlainTransferAtExit( this, entity );
            }

            public void onEnter( T entity ) {
                onPlainTransferExit( this, entity );
            }
        };
    }
    private void configurePlainTransfer( PlainTransfer<T> plainTransfer, com.miremex.engine.database.TableInput input ) {
    
    }
    @MireMexInternalCodegenAPI
    private void configurePlainTransferSpeed( PlainTransfer<T> plainTransfer, com.miremex.engine.database.TableInput input ) {
        plainTransfer.setSpeed(10, MPS );
    }

    protected ConveyorEnter_xjal<T> instantiate_conveyorEnter_xjal_xjal() {
        return new ConveyorEnter_xjal<T>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            @Override
            public ILocation location( T entity ) {
                return conveyorEnterLocation( this, entity );
            }

            @Override
            public boolean changeOrientation( T entity ) {
                return conveyorEnterChangeOrientation( this, entity );
            }

            @Override
            public com.miremex.engine.AgentOrientation orientation( T entity ) {
                return conveyorEnterOrientation( this, entity );
            }

        };
    }
    private void configureConveyorEnter( ConveyorEnter_xjal<T> conveyorEnter, com.miremex.engine.database.TableInput input ) {
    
    }
    @MireMexInternalCodegenAPI
    private void configureConveyorEnterDefaults( ConveyorEnter_xjal<T> conveyorEnter, com.miremex.engine.database.TableInput input ) {
    
    }

    protected SelectOutput<Agent> instantiate_destinationIsConveyor_xjal() {
        return new SelectOutput<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public boolean condition( Agent agent ) {
                return destinationIsConveyorCondition( this, agent );
            }

            public void onExitFalse( Agent agent ) {
                onDestinationIsConveyorFalse( this, agent );
            }
        };
    }
    private void configureDestinationIsConveyor( SelectOutput<Agent> selectOutput, com.miremex.engine.database.TableInput input ) {
    
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    @MireMexInternalCodegenAPI
    private void configureDestinationIsConveyorSpeed( SelectOutput<Agent> selectOutput, com.miremex.engine.database.TableInput input ) {
    
    }

    protected SelectOutput<Agent> instantiate_selectOutput_xjal() {
        return new SelectOutput<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            public boolean condition( Agent agent ) {
                return selectOutputCondition( this, agent );
            }
        };
    }
    private void configureSelectOutput( SelectOutput<Agent> selectOutput, com.miremex.engine.database.TableInput input ) {
    
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    @MireMexInternalCodegenAPI
    private void configureSelectOutputSpeed( SelectOutput<Agent> selectOutput, com.miremex.engine.database.TableInput input ) {
    
    }

    protected FreeSpaceSendTo_xjal<Agent> instantiate_freeSpaceSendTo_xjal() {
        return new FreeSpaceSendTo_xjal<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }

            @Override
            public ILocation targetLocation( Agent agent ) {
                return freeSpaceDestination( this, agent );
            }

            @Override
            public void onEnter( Agent agent ) {
                onFreeSpaceEntered( this, agent );
            }

            @Override
            public void onExit( Agent agent ) {
                onFreeSpaceExited( this, agent );
            }
        };
    }
    private void configureFreeSpaceSendTo( FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, com.miremex.engine.database.TableInput input ) {
    
    }
    @MireMexInternalCodegenAPI
    private void configureFreeSpaceSendToDefaults( FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, com.miremex.engine.database.TableInput input ) {
    
    }

    protected LineGuidedSendTo_xjal<Agent> instantiate_lineGuidedSendTo_xjal() {
        return new LineGuidedSendTo_xjal<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @Override
            public ILocation targetLocation( Agent agent ) {
                return lineGuidedDestination( this, agent );
            }

            @Override
            public void onEnter( Agent agent ) {
                onLineGuidedEntered( this, agent );
            }

            @Override
            public void onExit( Agent agent ) {
                onLineGuidedExited( this, agent );
            }

        };
    }
    private void configureLineGuidedSendTo( LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, com.miremex.engine.database.TableInput input ) {
    
    }
    @MireMexInternalCodegenAPI
    private void configureLineGuidedSendToDefaults( LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, com.miremex.engine.database.TableInput input ) {
    
    }

    protected Enter<Agent> instantiate_resumeNonDeliveredAgent_xjal() {
        return new Enter<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }
        };
    }
    private void configureResumeNonDelivered( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
    
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureResumeNonDeliveredSpeed( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
        enter.setSpeed(10, MPS );
    }

    protected Enter<Agent> instantiate_resumeUnloading_xjal() {
        return new Enter<Agent>( MoveByTransporter.this.getEngine(), MoveByTransporter.this, null ) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type ) {
                return false;
            }
        };
    }
    private void configureResumeUnloading( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
    
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void configureResumeUnloadingSpeed( Enter<Agent> enter, com.miremex.engine.database.TableInput input ) {
        enter.setSpeed(10, MPS );
    }

    public FlowchartMappedPort out = new FlowchartMappedPort( this );

    private double currentTime() {
        return time();
    }

    /**
     * Owner of the block if it is a {@link Store}, otherwise <code>null</code>.
     *
     * @see #get_Store()
     */
    @MireMexCustomSerialization( MireMexCustomSerializationMode.REFERENCE )
    public transient Store store;

    /**
     * Owner of the block if it is a {@link Retrieve}, otherwise <code>null</code>.
     *
     * @see #get_Retrieve()
     */
    @MireMexCustomSerialization( MireMexCustomSerializationMode.REFERENCE )
    public transient Retrieve retrieve;

    /**
     * Free-space destination of a transporter: the stored location of the agent it serves. Node
     * and attractor locations are rebuilt as a new LocationNode with a new Point, so the route
     * never holds the stored object. An attractor becomes a node location at the attractor's
     * point.
     */
    private ILocation copiedServicedLocation( Agent agent ) {
        final TransporterExtension ext = agent.ext( TransporterExtension.class );
        final Agent servicedEntity = ext.getServicedEntity();
        // The serviced agent must have a TaskInfo entry in this block.
        ILocation result = taskInfos.get( servicedEntity ).location;
        // node and attractor destinations are sent as a copy of the node location
        if( result instanceof LocationNode ) {
            result = new LocationNode( ( (LocationNode) result ).getNode(),
                    new Point( ( (LocationNode) result ).getPoint() ) );
        }
        if( result instanceof LocationAttractor ) {
            result = new LocationNode( ( (LocationAttractor) result ).getNode(),
                    new Point( ( (LocationAttractor) result ).getPoint() ) );
        }
        return result;
    }

    /**
     * Line-guided routes get the stored location object itself.
     */
    private ILocation servicedEntityLocation( Agent transporter ) {
        final Agent servicedEntity = transporter.ext( TransporterExtension.class ).getServicedEntity();
        return taskInfos.get( servicedEntity ).location;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder( getFullName() + ": "
                + MoveByTransporter.class.getSimpleName() + "\n" );
        result.append( "  In:                  " + in.count() );
        result.append( "\n" );
        result.append( "  Out:                 " + out.count() );
        result.append( "\n" );
        result.append( "  Contains:            " + size() );
        result.append( "\n" );
        result.append( "  Seize transporter:   " + seizeTransporter );
        result.append( "\n" );
        // The seize and loading counts appear only when seizing is on, and the unloading count
        // only when releasing.
        if( seizeTransporter ) {
            result.append( "  Seize size:          " + seize.size() );
            result.append( "\n" );
            result.append( "  Number of loading:   " + numberOfLoading() );
            result.append( "\n" );
        }
        result.append( "  Release transporter: " + releaseTransporter );
        result.append( "\n" );
        if( releaseTransporter ) {
            result.append( "  Number of unloading: " + numberOfUnloading() );
            result.append( "\n" );
        }
        return result.toString();
    }

    /**
     * Agents come in entry order, since taskInfos is a LinkedHashMap.
     */
    @Override
    public Iterator<T> iterator() {
        return taskInfos.keySet().iterator();
    }

    /**
     * Delivery record of one agent, held in taskInfos from seizeNeeded until plainTransfer or
     * removal. location is null until the agent first enters the delivery delay, then stays fixed
     * for the rest of that delivery.
     */
    private class TaskInfo implements Serializable {

        private static final long serialVersionUID = 0x01L;

        /**
         * Delivery destination.
         */
        @MireMexCustomSerialization
        private transient ILocation location;

        /**
         * Only conveyor-offset locations count; path offsets do not. location must already be set.
         */
        boolean isOnConveyor() {
            if( location.getType() == LocationType.LOCATION_CONVEYOR_OFFSET ) {
                return true;
            }
            return false;
        }

    }

    /**
     * Force recalculation of resource choice conditions of the transporter tasks of the
     * specified agent.
     *
     * @param owner the owner agent
     * @see #recalculateResourceChoiceConditions()
     * @see SeizeTransporter#recalculateResourceChoiceConditions(com.miremex.engine.Agent)
     */
    public void recalculateResourceChoiceConditions( Agent owner ) {
        seize.recalculateResourceChoiceConditions( owner );
    }

    /**
     * Force recalculation of all resource choice conditions of the transporter tasks.
     *
     * @see #recalculateResourceChoiceConditions(com.miremex.engine.Agent)
     * @see SeizeTransporter#recalculateResourceChoiceConditions()
     */
    public void recalculateResourceChoiceConditions() {
        seize.recalculateResourceChoiceConditions();
    }

    /**
     * Recalculate priorities of all tasks in the seize queue.
     *
     * @see SeizeTransporter#recalculatePriorities()
     */
    public void recalculatePriorities() {
        seize.recalculatePriorities();
    }


    /**
     * Recalculates priority of the specified agent in the seize queue.
     *
     * @param agent param
     * @see SeizeTransporter#recalculateAgentPriority(com.miremex.engine.Agent)
     */
    public void recalculateAgentPriority( T agent ) {
        seize.recalculateAgentPriority( agent );
    }

    /**
     * Returns the number of agents that are being loaded onto transporter.
     */
    public int numberOfLoading() {
        return loading.size();
    }

    /**
     * Returns the number of agents that are being unloaded from transporter.
     */
    public int numberOfUnloading() {
        return unloading.size();
    }

    @MireMexInternalAPI
    public InPort getInPort( Port<?, ?> port ) {
        // Answers only for ports of plainTransfer. For those it returns the inner port reached
        // from seizeNeeded's true output; otherwise null.
        if( plainTransfer.getInPort( port ) != null ) {
            return seizeNeeded.getInPort( (Port) seizeNeeded.outputT.out );
        }
        return null;
    }

    /**
     *  Suspends the agent in the block.
     *
     *  @return suspended agent, or <code>null</code> if the agent could not be suspended.
     */
    @Override
    @MireMexInternalAPI
    public T suspend( Agent agent ) {
        // Suspends the agent in whichever step holds it, trying seize, delivery delay, loading and
        // unloading in that order. When no step holds it, a warning is logged and null is
        // returned.
        T suspended = null;
        // An agent whose seize task is already suspended ends the search here. The result may be
        // null, and no warning is logged in that case.
        if( ( suspended = seize.suspend( agent ) ) != null || seize.isTaskSuspended( agent ) ) {
            return suspended;
        }
        if( ( suspended = delay.suspend( agent ) ) != null || delay.isSuspended( agent ) ) {
            return suspended;
        }
        // loading:
        suspended = loading.suspend( agent );
        // A suspended load is no longer being handled, so the transporter's handling flag is
        // cleared. A null transporter is skipped.
        if( suspended != null ) {
            final MaterialItemExtension me = MaterialItemExtension.ext( agent );
            final Agent transporter = me.getTransporter();
            if( transporter != null ) {
                final TransporterExtension te = transporter.ext( TransporterExtension.class );
                te.setHandling( false );
            }
            return suspended;
        }
        // unloading:
        suspended = unloading.suspend( agent );
        // The same clearing applies to a suspended unload.
        if( suspended != null ) {
            final MaterialItemExtension me = MaterialItemExtension.ext( agent );
            final Agent transporter = me.getTransporter();
            if( transporter != null ) {
                final TransporterExtension te = transporter.ext( TransporterExtension.class );
                te.setHandling( false );
            }
            return suspended;
        }
        MHLLogger.warning( MoveByTransporter.class, "Can't suspend agent=%s", agent );
        return null;
    }

    /**
     *  Resumes the suspended agent in the block.
     *
     *  @return resumed agent, or <code>null</code> if the agent could not be resumed.
     */
    @Override
    @MireMexInternalAPI
    public T resume( Agent agent ) {
        // Resumes the agent in the step where it was suspended, trying seize, delivery delay,
        // loading and unloading in that order. Loading and unloading are not continued: the agent
        // is taken out and re-entered, so the step starts over and its time is sampled again.
        T resumed = null;
        if( ( resumed = seize.resume( agent ) ) != null ) {
            return resumed;
        }
        if( ( resumed = delay.resume( agent ) ) != null ) {
            final MaterialItemExtension me = agent.ext( MaterialItemExtension.class );
            final Agent transporter = me.getTransporter();
            // Short-circuit evaluation means the preemption flag is read, and so cleared, only
            // when seizing is on. Two cases send the agent back through loading: a seized task
            // that was not preempted, and any multi-load transporter. Otherwise only the
            // transporter is sent on its route again and the agent stays in the delay.
            if( seizeTransporter && !consumePreemptionFlag( transporter )
                    || transporter.ext( TransporterExtension.class ).isMultiLoad() ) {
                // The delay's remove callback is canceled for this agent, since leaving the delay
                // here is a step back inside the block, not a removal from it.
                delay.cancelRemoveCallback( agent );
                delay.remove( agent );
                // resumeNonDeliveredAgent feeds loading, so the agent is loaded again and then
                // re-enters the delay. Its stored destination is kept.
                resumeNonDeliveredAgent.take( agent );
            } else {
                // The transporter goes through enter again and reads the stored destination of the
                // agent it serves.
                enter.take( transporter );
            }
            return resumed;
        }
        // loading
        resumed = loading.resume( agent );
        // Loading starts over through resumeNonDeliveredAgent, and loadingTime is sampled again.
        if( resumed != null ) {
            loading.cancelRemoveCallback( agent );
            loading.remove( agent );
            resumeNonDeliveredAgent.take( agent );
            return resumed;
        }
        // unloading:
        resumed = unloading.resume( agent );
        // Unloading starts over through resumeUnloading, and unloadingTime is sampled again.
        if( resumed != null ) {
            unloading.cancelRemoveCallback( agent );
            unloading.remove( agent );
            resumeUnloading.take( agent );
            return resumed;
        }
        MHLLogger.warning( MoveByTransporter.class, "Can't resume agent=%s", agent );
        return null;
    }

    /**
     *  Removes the agent from the block if it is waiting for a transporter or being loaded.
     */
    @MireMexInternalAPI
    public Agent remove( Agent agent, FlowchartBlock block ) {
        // Only an agent still queued in seize or being loaded can be removed. An agent already in
        // delivery, unloading or release stays where it is, and a warning is issued. The
        // transporter is read before any removal.
        final Agent transporter = MaterialItemExtension.ext( agent ).getTransporter();
        if( seize.remove( agent, block ) != null ) {
            taskInfos.remove( agent );
            return agent;
        }
        if( loading.remove( agent, block ) != null ) {
            if( transporter != null ) {
                TransporterExtension te = transporter.ext( TransporterExtension.class );
                te.setHandling( false );
            }
            // The TaskInfo entry is dropped here because the agent will not reach plainTransfer,
            // where it is normally removed.
            taskInfos.remove( agent );
            return agent;
        }
        // Agents in later steps are reported instead of removed; agents not in this block give
        // null silently.
        if( taskInfos.containsKey( agent ) ) {
            warning( MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getLocalizedText(),
                    agent.getId() );
        }
        return null;
    }

    /**
     * Removes the agent from the embedded blocks.
     */
    @Override
    @MireMexInternalAPI
    public Agent remove_xjal( Agent agent ) {
        // Removes the agent from whichever embedded block holds it, and cargo agents also lose
        // their TaskInfo entry. Transporter agents on the inner route have no entry, so for them
        // only the block removal is done.
        final Agent transporter = agent.ext( MaterialItemExtension.class ).getTransporter();
        if( seize.remove_xjal( agent ) != null || loading.remove_xjal( agent ) != null ) {
            // The handling flag set by loading is cleared, since the cargo will not finish
            // loading.
            if( transporter != null ) {
               TransporterExtension ext = TransporterExtension.ext( transporter );
                ext.setHandling( false );
                // A tugger is asked for its next action with a null previous agent.
               if( TuggerUtils.isTugger( ext ) ) {
                    onReadyToNextTask( ext, null );
                }
            }
            taskInfos.remove( agent );
            return agent;
        }
        if( release.remove_xjal( agent ) != null
                || delay.remove_xjal( agent ) != null
                || unloading.remove_xjal( agent ) != null ) {
            taskInfos.remove( agent );
            return agent;
        }
        // Transporters on the inner route are removed without touching taskInfos, which is keyed
        // by cargo agents.
        if( lineGuidedSendTo.remove_xjal( agent ) != null
                || freeSpaceSendTo.remove_xjal( agent ) != null ) {
            return agent;
        }
        return null;
    }

    /**
    * Reads and clears whether the transporter's seize task was preempted, so each preemption is
     * acted on only once.
     */
    private boolean consumePreemptionFlag( Agent transporter ) {
        return seize.consumePreempted( transporter );
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible( Agent agent ) {
        return super.isEmbeddedAgentPresentationVisible( agent );
    }

    void onAgentStarted( Agent agent ) {
    }

    /**
     * Called when a transporter leaves the inner route through exit, and from onDelayExited of
     * another block for a second agent sharing the stop. It ends the manual delay of the agent the
     * transporter serves, which sends that agent on to releaseNeeded. It also finishes the unit
     * task of a multi-load transporter.
     */
    protected void onArrivalToTarget( Agent agent ) {
        final TransporterExtension ext = TransporterExtension.ext( agent );
        final Agent servicedEntity = ext.getServicedEntity();
        // The unchecked cast assumes the serviced agent is cargo held in this block's delay.
        delay.stopDelay( (T) servicedEntity );
        if( ext.isMultiLoad() ) {
            agent.ext( ResourceUnitMultiExtension.class )
                    .onTaskFinished();
        }
    }

}
