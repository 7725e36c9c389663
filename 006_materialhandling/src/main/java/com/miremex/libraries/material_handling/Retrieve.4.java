package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.WrapUpPolicy;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Material-handling block made of embedded process blocks. Each embedded block (seize, seize
 * transporter, move on its own, move by transporter, transfer, release) is built by an instantiate
 * method whose callbacks forward to Retrieve. A matching setup method then configures it.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {

	public Release<T> release;
	public Seize<T> seize;

	/**
	 * Per-agent state keyed by the agent itself. LinkedHashMap keeps entries in the order agents
	 * were first put, so iteration follows arrival order.
	 */
	private LinkedHashMap<T, Retrieve<T>.AgentState> agentStates = new LinkedHashMap<T, Retrieve<T>.AgentState>();

	private Level[] levels;

	/**
	 * Destination of a movement: exactly one of node, attractor, resource pool, agent,
	 * point (optionally with a node) or conveyor, tagged with its type.
	 */
	private static class Destination implements Serializable {
		/**
		 * Each constructor sets exactly one tag. Fields the tag does not name stay null, so code
		 * reading a Destination has to check type before using a field.
		 */
		private DestinationType type;
		private INode node;
		private Attractor attractor;
		private ResourcePool resourcePool;
		private Agent agent;
		private Point point;
		private ConveyorPath conveyorPath;
		Destination(INode node)                   { this.node          = node;        type = DestinationType.DEST_NODE; }
		Destination(Attractor attractor)          { this.attractor     = attractor;   type = DestinationType.DEST_ATTRACTOR; }
		Destination(ResourcePool resourcePool)    { this.resourcePool  = resourcePool;type = DestinationType.DEST_RESOURCE; }
		Destination(Agent agent)                  { this.agent         = agent;       type = DestinationType.DEST_AGENT; }
		Destination(Point point)                  { this.point         = point;       type = DestinationType.DEST_XYZ; }
		/**
		 * The only form that fills two fields: both node and point are stored under DEST_NODE_XYZ.
		 */
		Destination(INode node, Point point)      { this.node = node; this.point = point;  type = DestinationType.DEST_NODE_XYZ; }
		Destination(ConveyorPath conveyorPath)    { this.conveyorPath  = conveyorPath;type = DestinationType.DEST_CONVEYOR; }
	}
	/**
	 * Configuration read by the setup methods when they run; set these before the embedded blocks
	 * are configured.
	 */
	public DestinationType destinationType;
	public DestinationType destinationTypeTransporter;
	public ReleaseTransporter.DestinationType transporterReleaseDestinationType;
	public boolean customizeResourceChoice;
	public boolean customizeTransporterChoice;
	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
	private static final boolean debugEnabled = false;

	/**
	 * Every override forwards to a Retrieve method and passes the Release itself as the first
	 * argument. Inside the anonymous class, this is the Release, not the Retrieve.
	 */
	protected Release<T> instantiate_release_xjal() {
		return new Release<T>(getEngine(), this, null) {
			public boolean movingGoHome(T agent, Agent resourceUnit) {
				return Retrieve.this.releaseMovingGoHome(this, agent, resourceUnit);
			}

			public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent resourceUnit) {
				return Retrieve.this.releaseWrapUpTaskPolicyType(this, agent, resourceUnit);
			}

			public double wrapUpTaskPriority(T agent, Agent resourceUnit) {
				return Retrieve.this.releaseWrapUpTaskPriority(this, agent, resourceUnit);
			}

			public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent resourceUnit) {
				return Retrieve.this.releaseWrapUpTaskPreemptionPolicy(this, agent, resourceUnit);
			}

			public void onReleaseUnit(T agent, Agent resourceUnit) {
				Retrieve.this.releaseOnReleaseUnit(this, agent, resourceUnit);
			}

			public void onExit(T agent) {
				Retrieve.this.releaseOnExit(this, agent);
			}

		};
	}
	private void setupRelease(Release<T> release, TableInput input) {
		// ALL_FROM_SEIZES ties this Release to the listed Seize blocks, so it frees the units
		// those blocks seized for the agent.
		release.releaseMode = Release.ALL_FROM_SEIZES;
		// The array holds the value of seize at the moment this runs, so seize must already be
		// created. Assigning a new Seize to the field later leaves this Release pointing at the
		// old one.
		release.seizeBlocks = new Seize[] {seize};
	}
	@MireMexInternalCodegenAPI
	private void setupReleaseFromTable(Release<T> release, TableInput input) {
		
	}
	protected PlainTransfer<T> instantiate_plainTransfer_xjal() {
		return new PlainTransfer<T>(getEngine(), this, null) {
			public void onEnter(T agent) {
				Retrieve.this.plainTransferOnEnter(this, agent);
			}

		};
	}
	private void setupPlainTransfer(PlainTransfer<T> transfer, TableInput input) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupPlainTransferFromTable(PlainTransfer<T> transfer, TableInput input) {
		
	}
	/**
	 * Moves the agent without a transporter. Its destination kind comes from destinationType
	 * through setupMoveToDest.
	 */
	protected MoveTo<T> instantiate_moveToDest_xjal() {
		return new MoveTo<T>(getEngine(), this, null) {
			public INode destinationNode(T agent) {
				return Retrieve.this.moveToDestDestinationNode(this, agent);
			}

			public Attractor destinationAttractor(T agent) {
				return Retrieve.this.moveToDestDestinationAttractor(this, agent);
			}

			public ResourcePool destinationResource(T agent) {
				return Retrieve.this.moveToDestDestinationResource(this, agent);
			}

			public Agent destinationAgent(T agent) {
				return Retrieve.this.moveToDestDestinationAgent(this, agent);
			}

			public double destinationX(T agent) {
				return Retrieve.this.moveToDestDestinationX(this, agent);
			}

			public double destinationY(T agent) {
				return Retrieve.this.moveToDestDestinationY(this, agent);
			}

			public double destinationZ(T agent) {
				return Retrieve.this.moveToDestDestinationZ(this, agent);
			}

			public double destinationRotation(T agent) {
				return Retrieve.this.moveToDestDestinationRotation(this, agent);
			}

			public boolean setSpeed(T agent) {
				return Retrieve.this.moveToDestSetSpeed(this, agent);
			}

			public double speed(T agent) {
				return Retrieve.this.moveToDestSpeed(this, agent);
			}

			@MireMexInternalCodegenAPI
			public SpeedUnits getUnitsForCodeOf_speed() {
				// Values returned by moveToDestSpeed are read as meters per second.
				return MPS;
			}

			public void onEnter(T agent) {
				Retrieve.this.moveToDestOnEnter(this, agent);
			}

			public void onRemove(T agent) {
				Retrieve.this.moveToDestOnRemove(this, agent);
			}

		};
	}
	/**
	 * Reads this.destinationType, so that field must be set before this runs; if it is null,
	 * getMoveToType() throws a NullPointerException. Every other setting keeps the MoveTo default
	 * except rotation.
	 */
	private void setupMoveToDest(MoveTo<T> to, TableInput input) {
		to.mode = to._mode_DefaultValue_xjal();
		to.destinationType = this.destinationType.getMoveToType();
		to.destinationInNetwork = to._destinationInNetwork_DefaultValue_xjal();
		to.useOffsets = to._useOffsets_DefaultValue_xjal();
		to.straightMovement = to._straightMovement_DefaultValue_xjal();
		// Forced on, so the agent's final rotation comes from moveToDestDestinationRotation.
		to.destinationUseRotation = true;
		to.restoreSpeedOnArrival = to._restoreSpeedOnArrival_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupMoveToDestFromTable(MoveTo<T> to, TableInput input) {
		
	}
	/**
	 * Seizes a transporter from the fleet returned by seizeTransFleet and sends it to a fixed
	 * point (see setupSeizeTrans).
	 */
	protected SeizeTransporter<T> instantiate_seizeTrans_xjal() {
		return new SeizeTransporter<T>(getEngine(), this, null) {
			public TransporterFleet fleet(T agent) {
				return Retrieve.this.seizeTransFleet(this, agent);
			}

			public double destinationX(T agent, Agent unit) {
				return Retrieve.this.seizeTransDestinationX(this, agent, unit);
			}

			public double destinationY(T agent, Agent unit) {
				return Retrieve.this.seizeTransDestinationY(this, agent, unit);
			}

			public double destinationZ(T agent, Agent unit) {
				return Retrieve.this.seizeTransDestinationZ(this, agent, unit);
			}

			public Level destinationLevel(T agent, Agent unit) {
				return Retrieve.this.seizeTransDestinationLevel(this, agent, unit);
			}

			public double priority(T agent) {
				return Retrieve.this.seizeTransPriority(this, agent);
			}

			public TransporterTaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Retrieve.this.seizeTransTaskPreemptionPolicy(this, agent);
			}

			public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
				return Retrieve.this.seizeTransTransporterChoiceCondition(this, agent, transporter, fleet);
			}

			public boolean transporterComparison(Agent transporter0, Agent transporter1, T agent) {
				return Retrieve.this.seizeTransTransporterComparison(this, transporter0, transporter1, agent);
			}

			public double transporterRating(Agent transporter, T agent) {
				return Retrieve.this.seizeTransTransporterRating(this, transporter, agent);
			}

			public TransporterTaskPreemptionPolicy atDowntimePolicy(T agent, Agent transporter, Downtime downtime) {
				return Retrieve.this.seizeTransAtDowntimePolicy(this, agent, transporter, downtime);
			}

			public Enter terminatedTasksEnter(T agent, Agent transporter) {
				return Retrieve.this.seizeTransTerminatedTasksEnter(this, agent, transporter);
			}

			public void onSeizeTransporter(T agent, Agent transporter) {
				Retrieve.this.seizeTransOnSeizeTransporter(this, agent, transporter);
			}

			public void onTaskTerminated(T agent, Agent transporter) {
				Retrieve.this.seizeTransOnTaskTerminated(this, agent, transporter);
			}

			public void onRemove(T agent) {
				Retrieve.this.seizeTransOnRemove(this, agent);
			}

			public void onExit(T agent) {
				Retrieve.this.seizeTransOnExit(this, agent);
			}

			public void onTaskSuspended(T agent, Agent transporter) {
				Retrieve.this.seizeTransOnTaskSuspended(this, agent, transporter);
			}

			public void onTaskResumed(T agent, Agent transporter) {
				Retrieve.this.seizeTransOnTaskResumed(this, agent, transporter);
			}

		};
	}
	/**
	 * Copies customizeTransporterChoice and dispatchingPolicy as they are when this runs; later
	 * changes to those fields do not affect the block.
	 */
	private void setupSeizeTrans(SeizeTransporter<T> transporter, TableInput input) {
		// DEST_XYZ sends the seized transporter to the point given by seizeTransDestinationX/Y/Z,
		// on the level from seizeTransDestinationLevel.
		transporter.destinationType = SeizeTransporter.DEST_XYZ;
		transporter.customizeTransporterChoice = customizeTransporterChoice;
		transporter.dispatchingPolicy = dispatchingPolicy;
		transporter.canceledDestinationType = transporter._canceledDestinationType_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupSeizeTransFromTable(SeizeTransporter<T> transporter, TableInput input) {
		
	}
	/**
	 * Moves the agent by transporter. Its destination kind comes from destinationTypeTransporter,
	 * and where the transporter goes on release comes from transporterReleaseDestinationType.
	 */
	protected MoveByTransporter<T> instantiate_moveToDestT_xjal() {
		return new MoveByTransporter<T>(getEngine(), this, null) {
			public Path destinationPath(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationPath(this, agent, transporter);
			}

			public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationPathOffsetFromBeginning(this, agent, transporter);
			}

			public double destinationPathOffset(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationPathOffset(this, agent, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				// Offsets returned by moveToDestTDestinationPathOffset are in meters. The conveyor
				// and release offsets below are in meters too.
				return METER;
			}

			public Attractor destinationAttractor(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationAttractor(this, agent, transporter);
			}

			public Node destinationNode(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationNode(this, agent, transporter);
			}

			public ConveyorPath destinationConveyor(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationConveyor(this, agent, transporter);
			}

			public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationConveyorOffsetFromBeginning(this, agent, transporter);
			}

			public double destinationConveyorOffset(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationConveyorOffset(this, agent, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				return METER;
			}

			public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationPositionOnConveyor(this, agent, transporter);
			}

			public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationConveyorStation(this, agent, transporter);
			}

			public boolean changeOrientation(T agent) {
				return Retrieve.this.moveToDestTChangeOrientation(this, agent);
			}

			public AgentOrientation orientation(T agent) {
				return Retrieve.this.moveToDestTOrientation(this, agent);
			}

			public double destinationX(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationX(this, agent, transporter);
			}

			public double destinationY(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationY(this, agent, transporter);
			}

			public double destinationZ(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationZ(this, agent, transporter);
			}

			public boolean destinationInNetwork(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationInNetwork(this, agent, transporter);
			}

			public INetwork destinationNetwork(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationNetwork(this, agent, transporter);
			}

			public Level destinationLevel(T agent, Agent transporter) {
				return Retrieve.this.moveToDestTDestinationLevel(this, agent, transporter);
			}

			public double unloadingTime(T agent) {
				return Retrieve.this.moveToDestTUnloadingTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_unloadingTime() {
				// Values returned by moveToDestTUnloadingTime are read as seconds.
				return SECOND;
			}

			public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseMovingPolicy(this, transporter);
			}

			public Path releaseDestinationPath(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationPath(this, transporter);
			}

			public boolean releaseDestinationPathOffsetFromBeginning(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationPathOffsetFromBeginning(this, transporter);
			}

			public double releaseDestinationPathOffset(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationPathOffset(this, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset() {
				return METER;
			}

			public Attractor releaseDestinationAttractor(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationAttractor(this, transporter);
			}

			public Node releaseDestinationNode(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationNode(this, transporter);
			}

			public ConveyorPath releaseDestinationConveyor(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationConveyor(this, transporter);
			}

			public boolean releaseDestinationConveyorOffsetFromBeginning(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationConveyorOffsetFromBeginning(this, transporter);
			}

			public double releaseDestinationConveyorOffset(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationConveyorOffset(this, transporter);
			}

			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset() {
				return METER;
			}

			public PositionOnConveyor releaseDestinationPositionOnConveyor(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationPositionOnConveyor(this, transporter);
			}

			public ConveyorStation releaseDestinationConveyorStation(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationConveyorStation(this, transporter);
			}

			public double releaseDestinationX(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationX(this, transporter);
			}

			public double releaseDestinationY(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationY(this, transporter);
			}

			public double releaseDestinationZ(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationZ(this, transporter);
			}

			public boolean releaseDestinationInNetwork(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationInNetwork(this, transporter);
			}

			public INetwork releaseDestinationNetwork(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationNetwork(this, transporter);
			}

			public Level releaseDestinationLevel(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseDestinationLevel(this, transporter);
			}

			public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy(Agent transporter) {
				return Retrieve.this.moveToDestTReleaseReturnPolicy(this, transporter);
			}

			public void onRemove(T agent) {
				Retrieve.this.moveToDestTOnRemove(this, agent);
			}

			public void onReleaseTransporter(T agent, Agent transporter) {
				Retrieve.this.moveToDestTOnReleaseTransporter(this, agent, transporter);
			}

			public void onUnloadingStarted(T agent, Agent transporter) {
				Retrieve.this.moveToDestTOnUnloadingStarted(this, agent, transporter);
			}

			public void onUnloadingFinished(T agent, Agent transporter) {
				Retrieve.this.moveToDestTOnUnloadingFinished(this, agent, transporter);
			}

		};
	}
	/**
	 * Reads destinationTypeTransporter and transporterReleaseDestinationType at call time, so both
	 * must be set first; a null destinationTypeTransporter throws here. Changing those fields
	 * afterwards does not reach the block.
	 */
	private void setupMoveToDestT(MoveByTransporter<T> transporter, TableInput input) {
		transporter.destinationType = this.destinationTypeTransporter.getMoveByTransporterType();
		// Off, so this block moves with a transporter but does not seize one itself; the
		// transporter seizing is set up in setupSeizeTrans.
		transporter.seizeTransporter = false;
		transporter.seizeDestinationType = transporter._seizeDestinationType_DefaultValue_xjal();
		transporter.customizeTransporterChoice = transporter._customizeTransporterChoice_DefaultValue_xjal();
		transporter.dispatchingPolicy = transporter._dispatchingPolicy_DefaultValue_xjal();
		transporter.canceledDestinationType = transporter._canceledDestinationType_DefaultValue_xjal();
		transporter.releaseTransporter = transporter._releaseTransporter_DefaultValue_xjal();
		transporter.releaseDestinationType = this.transporterReleaseDestinationType;
		
	}
	@MireMexInternalCodegenAPI
	private void setupMoveToDestTFromTable(MoveByTransporter<T> transporter, TableInput input) {
		
	}
	/**
	 * Seizes resource units from the pools returned by seizeResourceSets. The setRelease block
	 * frees them through setupRelease.
	 */
	protected Seize<T> instantiate_seize_xjal() {
		return new Seize<T>(getEngine(), this, null) {
			public ResourcePool[][] resourceSets(T agent) {
				return Retrieve.this.seizeResourceSets(this, agent);
			}

			public boolean sendResources(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeSendResources(this, agent, seizeLocation);
			}

			public double destinationX(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeDestinationX(this, agent, seizeLocation);
			}

			public double destinationY(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeDestinationY(this, agent, seizeLocation);
			}

			public double destinationZ(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeDestinationZ(this, agent, seizeLocation);
			}

			public double priority(T agent) {
				return Retrieve.this.seizePriority(this, agent);
			}

			public boolean taskMayPreemptOtherTasks(T agent) {
				return Retrieve.this.seizeTaskMayPreemptOtherTasks(this, agent);
			}

			public TaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Retrieve.this.seizeTaskPreemptionPolicy(this, agent);
			}

			public boolean resourceChoiceCondition(T agent, Agent seizeLocation, ResourcePool pool) {
				return Retrieve.this.seizeResourceChoiceCondition(this, agent, seizeLocation, pool);
			}

			public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool pool) {
				return Retrieve.this.seizeResourceSelectionMode(this, agent, pool);
			}

			public double resourceRating(Agent seizeLocation, T agent) {
				return Retrieve.this.seizeResourceRating(this, seizeLocation, agent);
			}

			public boolean resourceComparison(Agent seizeLocation, Agent resourceUnit0, T agent) {
				return Retrieve.this.seizeResourceComparison(this, seizeLocation, resourceUnit0, agent);
			}

			public Release canceledUnitsRelease(T agent, Agent seizeLocation) {
				return Retrieve.this.seizeCanceledUnitsRelease(this, agent, seizeLocation);
			}

			public void onSeizeUnit(T agent, Agent seizeLocation) {
				Retrieve.this.seizeOnSeizeUnit(this, agent, seizeLocation);
			}

			public void onPrepareUnit(T agent, Agent seizeLocation) {
				Retrieve.this.seizeOnPrepareUnit(this, agent, seizeLocation);
			}

			public void onRemove(T agent) {
				Retrieve.this.seizeOnRemove(this, agent);
			}

			public void onTaskSuspended(T agent, Agent seizeLocation) {
				Retrieve.this.seizeOnTaskSuspended(this, agent, seizeLocation);
			}

			public void onTaskResumed(T agent, Agent seizeLocation) {
				Retrieve.this.seizeOnTaskResumed(this, agent, seizeLocation);
			}

		};
	}
	/**
	 * Only customizeResourceChoice comes from this block's own fields; everything else is either a
	 * Seize default or a fixed value set here.
	 */
	private void setupSeize(Seize<T> seize, TableInput input) {
		seize.seizeFromOnePool = seize._seizeFromOnePool_DefaultValue_xjal();
		seize.seizePolicy = seize._seizePolicy_DefaultValue_xjal();
		seize.capacity = seize._capacity_DefaultValue_xjal();
		// Always true for this block, unlike its neighbours, which keep Seize defaults.
		seize.maximumCapacity = true;
		// DEST_XYZ sends resources to the point given by seizeDestinationX/Y/Z.
		seize.destinationType = Seize.DEST_XYZ;
		seize.entityLocationQueue = seize._entityLocationQueue_DefaultValue_xjal();
		// An agent whose task is terminated is removed from the flowchart.
		seize.terminatedTaskProcessing = Seize.TERMINATED_REMOVE_FROM_FLOWCHART;
		seize.suspendResumeEntities = seize._suspendResumeEntities_DefaultValue_xjal();
		seize.customizeResourceChoice = customizeResourceChoice;
		seize.taskStartBlocksAreConnected = seize._taskStartBlocksAreConnected_DefaultValue_xjal();
		seize.taskStartBlocks = seize._taskStartBlocks_DefaultValue_xjal();
		seize.enableTimeout = seize._enableTimeout_DefaultValue_xjal();
		seize.enablePreemption = seize._enablePreemption_DefaultValue_xjal();
		// Canceled units go through release wrap-up, using the Release returned by
		// seizeCanceledUnitsRelease.
		seize.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
		seize.pushProtocol = seize._pushProtocol_DefaultValue_xjal();
		seize.restoreEntityLocationOnExit = seize._restoreEntityLocationOnExit_DefaultValue_xjal();
		seize.forceStatisticsCollection = seize._forceStatisticsCollection_DefaultValue_xjal();
		
	}
	@MireMexInternalCodegenAPI
	private void setupSeizeFromTable(Seize<T> seize, TableInput input) {
		
	}
}
