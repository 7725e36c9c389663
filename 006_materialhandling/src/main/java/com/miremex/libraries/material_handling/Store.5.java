package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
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
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Material-handling block assembled from inner blocks: transporter seizing, delays, crane moves,
 * crane release and output selectors. Each inner block is created by an instantiate method and set
 * up by a matching configure method.
 */
public class Store<T extends Agent> extends MHLBlock_xjal {
	public SeizeTransporter.DestinationType seizeDestinationType;

	public boolean customizeTransporterChoice;

	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;

	/**Connection port
	 * @see FlowchartMappedPort
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	/**Connection port
	 * @see FlowchartMappedPort
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Per-agent state for agents inside this block, keyed by the agent itself and kept in
	 * insertion order. The destination callbacks below read position and cell data from the entry
	 * returned by getEntry, so an agent's entry must exist before any move block asks it for a
	 * destination.
	 */
	private LinkedHashMap<T, Store<T>.AgentState> agentStates = new LinkedHashMap<>();

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Store.class);

	public SelectOutputIn<T> selectOutputIn1;

	public SelectOutputIn<T> selectOutputIn2;

	public SelectOutputIn<Agent> selectStoragePutLogic;

	/**
	 * Static, so one array reference is shared by every Store instance in the model. volatile only
	 * makes a newly assigned array visible to other threads; writes to its elements get no such
	 * guarantee.
	 */
	private static volatile int[] cachedIndices;

	private static volatile int[] aisleIndexes;

	/**
	 * Builds the inner SeizeTransporter as an anonymous subclass. Every callback forwards to a
	 * Store method and passes the inner block as the first argument, so Store can tell which block
	 * is asking.
	 */
	protected SeizeTransporter<T> instantiate_seizeTrans_xjal() {
		return new SeizeTransporter<T>(getEngine(), this, null) {
			@Override
			public TransporterFleet fleet(T agent) {
				return Store.this.seizeTransFleet(this, agent);
			}

			@Override
			public Path destinationPath(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationPath(this, agent, transporter);
			}

			@Override
			public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationPathOffsetFromBeginning(this, agent, transporter);
			}

			@Override
			public double destinationPathOffset(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationPathOffset(this, agent, transporter);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				// Offsets returned by seizeTransDestinationPathOffset are read as meters.
				return METER;
			}

			@Override
			public Attractor destinationAttractor(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationAttractor(this, agent, transporter);
			}

			@Override
			public Node destinationNode(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationNode(this, agent, transporter);
			}

			@Override
			public ConveyorPath destinationConveyor(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationConveyor(this, agent, transporter);
			}

			@Override
			public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationConveyorOffsetFromBeginning(this, agent, transporter);
			}

			@Override
			public double destinationConveyorOffset(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationConveyorOffset(this, agent, transporter);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				// Offsets returned by seizeTransDestinationConveyorOffset are read as meters.
				return METER;
			}

			@Override
			public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationPositionOnConveyor(this, agent, transporter);
			}

			@Override
			public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationConveyorStation(this, agent, transporter);
			}

			@Override
			public double destinationX(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationX(this, agent, transporter);
			}

			@Override
			public double destinationY(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationY(this, agent, transporter);
			}

			@Override
			public double destinationZ(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationZ(this, agent, transporter);
			}

			@Override
			public boolean destinationInNetwork(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationInNetwork(this, agent, transporter);
			}

			@Override
			public INetwork destinationNetwork(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationNetwork(this, agent, transporter);
			}

			@Override
			public Level destinationLevel(T agent, Agent transporter) {
				return Store.this.seizeTransDestinationLevel(this, agent, transporter);
			}

			@Override
			public double priority(T agent) {
				return Store.this.seizeTransPriority(this, agent);
			}

			@Override
			public boolean taskMayPreemptOtherTasks(T agent) {
				return Store.this.seizeTransTaskMayPreemptOtherTasks(this, agent);
			}

			@Override
			public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy(T agent) {
				return Store.this.seizeTransTaskPreemptionPolicy(this, agent);
			}

			@Override
			public boolean transporterChoiceCondition(T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
				return Store.this.seizeTransTransporterChoiceCondition(this, agent, transporter, fleet);
			}

			@Override
			public boolean transporterComparison(Agent bestTransporter, Agent transporter, T agent) {
				return Store.this.seizeTransTransporterComparison(this, bestTransporter, transporter, agent);
			}

			@Override
			public double transporterRating(Agent transporter, T agent) {
				return Store.this.seizeTransTransporterRating(this, transporter, agent);
			}

			@Override
			public SeizeTransporter.TransporterTaskPreemptionPolicy atDowntimePolicy(T agent, Agent transporter,
					Downtime downtime) {
				return Store.this.seizeTransAtDowntimePolicy(this, agent, transporter, downtime);
			}

			@Override
			public Enter terminatedTasksEnter(T agent, Agent transporter) {
				return Store.this.seizeTransTerminatedTasksEnter(this, agent, transporter);
			}

			@Override
			public void onSeizeTransporter(T agent, Agent transporter) {
				Store.this.onSeizeTransSeizeTransporter(this, agent, transporter);
			}

			@Override
			public void onTaskTerminated(T agent, Agent transporter) {
				Store.this.onSeizeTransTaskTerminated(this, agent, transporter);
			}

			@Override
			public void onRemove(T agent) {
				Store.this.onSeizeTransRemove(this, agent);
			}

			@Override
			public void onTaskSuspended(T agent, Agent transporter) {
				Store.this.onSeizeTransTaskSuspended(this, agent, transporter);
			}

			@Override
			public void onTaskResumed(T agent, Agent transporter) {
				Store.this.onSeizeTransTaskResumed(this, agent, transporter);
			}
		};
	}

	/**
	 * Copies this block's transporter parameters into the inner SeizeTransporter. Values are
	 * copied once, so later changes to the Store fields do not reach the inner block. The
	 * canceled-destination type is always reset to the inner block's own default.
	 */
	private void configureSeizeTransporter(SeizeTransporter<T> seizeTrans, TableInput table) {
		seizeTrans.destinationType = seizeDestinationType;
		seizeTrans.customizeTransporterChoice = customizeTransporterChoice;
		seizeTrans.dispatchingPolicy = dispatchingPolicy;
		seizeTrans.canceledDestinationType = seizeTrans._canceledDestinationType_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptySeizeTransporterSetup(SeizeTransporter<T> seizeTrans, TableInput table) {
	}

	protected Delay<T> instantiate_loading_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				// Keeps this inner delay out of database logging for every logging type. The
				// setTransporter, setPML and loadingCrane delays do the same, but the WA_1 and
				// unloadingCrane delays do not override this.
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.loadingDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				// The value from loadingDelayTime is read as seconds; for example, a return of 2.5
				// means 2.5 s of model time.
				return SECOND;
			}

			public void onEnter(T agent, double maxTimeOut) {
				Store.this.onLoadingEnter(this, agent, maxTimeOut);
			}

			public void onExit(T agent) {
				Store.this.onLoadingExit(this, agent);
			}

			public void onRemove(T agent) {
				Store.this.onLoadingRemove(this, agent);
			}
		};
	}

	private void configureLoadingDelay(Delay<T> loadingDelay, TableInput table) {
		loadingDelay.type = loadingDelay._type_DefaultValue_xjal();
		loadingDelay.capacity = loadingDelay._capacity_DefaultValue_xjal();
		// Overrides the capacity value assigned just above, so the number of agents delayed at
		// once is not limited by it. The same pattern is used for every delay in this block.
		loadingDelay.maximumCapacity = true;
		loadingDelay.entityLocation = loadingDelay._entityLocation_DefaultValue_xjal();
		loadingDelay.pushProtocol = loadingDelay._pushProtocol_DefaultValue_xjal();
		loadingDelay.restoreEntityLocationOnExit = loadingDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		loadingDelay.forceStatisticsCollection = loadingDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setLoadingDelaySpeed(Delay<T> loadingDelay, TableInput table) {
		// The loading, set-transporter, set-PML and loading-crane delays all use the same 10 m/s.
		// Change them together if they are meant to stay equal.
		loadingDelay.setSpeed(10.0, MPS);
	}

	protected Delay<T> instantiate_WA_1_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			public double delayTime(T agent) {
				return Store.this.wa1DelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.onWa1Enter(this, agent, moveStartTime);
			}

			public void onRemove(T agent) {
				Store.this.onWa1Remove(this, agent);
			}
		};
	}

	private void configureWA1Delay(Delay<T> wa1Delay, TableInput table) {
		wa1Delay.type = wa1Delay._type_DefaultValue_xjal();
		wa1Delay.capacity = wa1Delay._capacity_DefaultValue_xjal();
		wa1Delay.maximumCapacity = true;
		wa1Delay.entityLocation = wa1Delay._entityLocation_DefaultValue_xjal();
		wa1Delay.pushProtocol = wa1Delay._pushProtocol_DefaultValue_xjal();
		wa1Delay.restoreEntityLocationOnExit = wa1Delay._restoreEntityLocationOnExit_DefaultValue_xjal();
		wa1Delay.forceStatisticsCollection = wa1Delay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptyWA1DelaySetup(Delay<T> wa1Delay, TableInput table) {
	}

	protected SelectOutputOut<T> instantiate_transporterAlreadySeized_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureTransporterAlreadySeized(SelectOutputOut<T> transporterAlreadySeized, TableInput table) {
		// transporterAlreadySeized and pmlAlreadySeized are both exits of the same selector,
		// selectOutputIn1. The reference is copied here, so selectOutputIn1 must already be
		// assigned when this runs; otherwise the exit keeps null.
		transporterAlreadySeized.selectOutputIn = selectOutputIn1;
	}

	@MireMexInternalCodegenAPI
	private void emptyTransporterAlreadySeizedSetup(SelectOutputOut<T> transporterAlreadySeized, TableInput table) {
	}

	protected SelectOutputOut<T> instantiate_pmlAlreadySeized_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configurePmlAlreadySeized(SelectOutputOut<T> pmlAlreadySeized, TableInput table) {
		pmlAlreadySeized.selectOutputIn = selectOutputIn1;
	}

	@MireMexInternalCodegenAPI
	private void emptyPmlAlreadySeizedSetup(SelectOutputOut<T> pmlAlreadySeized, TableInput table) {
	}

	protected Delay<T> instantiate_setTransporter_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.setTransporterDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.onSetTransporterEnter(this, agent, moveStartTime);
			}
		};
	}

	private void configureSetTransporterDelay(Delay<T> setTransporterDelay, TableInput table) {
		setTransporterDelay.type = setTransporterDelay._type_DefaultValue_xjal();
		setTransporterDelay.capacity = setTransporterDelay._capacity_DefaultValue_xjal();
		setTransporterDelay.maximumCapacity = true;
		setTransporterDelay.entityLocation = setTransporterDelay._entityLocation_DefaultValue_xjal();
		setTransporterDelay.pushProtocol = setTransporterDelay._pushProtocol_DefaultValue_xjal();
		setTransporterDelay.restoreEntityLocationOnExit = setTransporterDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		setTransporterDelay.forceStatisticsCollection = setTransporterDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setSetTransporterDelaySpeed(Delay<T> setTransporterDelay, TableInput table) {
		setTransporterDelay.setSpeed(10.0, MPS);
	}

	protected Delay<T> instantiate_setPML_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.setPmlDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double moveStartTime) {
				Store.this.onSetPmlEnter(this, agent, moveStartTime);
			}
		};
	}

	private void configureSetPmlDelay(Delay<T> setPmlDelay, TableInput table) {
		setPmlDelay.type = setPmlDelay._type_DefaultValue_xjal();
		setPmlDelay.capacity = setPmlDelay._capacity_DefaultValue_xjal();
		setPmlDelay.maximumCapacity = true;
		setPmlDelay.entityLocation = setPmlDelay._entityLocation_DefaultValue_xjal();
		setPmlDelay.pushProtocol = setPmlDelay._pushProtocol_DefaultValue_xjal();
		setPmlDelay.restoreEntityLocationOnExit = setPmlDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		setPmlDelay.forceStatisticsCollection = setPmlDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setSetPmlDelaySpeed(Delay<T> setPmlDelay, TableInput table) {
		setPmlDelay.setSpeed(10.0, MPS);
	}

	protected Delay<T> instantiate_loadingCrane_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public double delayTime(T agent) {
				return Store.this.loadingCraneDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double delayTime) {
				Store.this.onLoadingCraneEnter(this, agent, delayTime);
			}

			public void onExit(T agent) {
				Store.this.onLoadingCraneExit(this, agent);
			}

			public void onRemove(T agent) {
				Store.this.onLoadingCraneRemove(this, agent);
			}
		};
	}

	private void configureLoadingCraneDelay(Delay<T> loadingCraneDelay, TableInput table) {
		loadingCraneDelay.type = loadingCraneDelay._type_DefaultValue_xjal();
		loadingCraneDelay.capacity = loadingCraneDelay._capacity_DefaultValue_xjal();
		loadingCraneDelay.maximumCapacity = true;
		loadingCraneDelay.entityLocation = loadingCraneDelay._entityLocation_DefaultValue_xjal();
		loadingCraneDelay.pushProtocol = loadingCraneDelay._pushProtocol_DefaultValue_xjal();
		loadingCraneDelay.restoreEntityLocationOnExit = loadingCraneDelay._restoreEntityLocationOnExit_DefaultValue_xjal();
		loadingCraneDelay.forceStatisticsCollection = loadingCraneDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setLoadingCraneDelaySpeed(Delay<T> loadingCraneDelay, TableInput table) {
		loadingCraneDelay.setSpeed(10.0, MPS);
	}

	protected MoveByCrane<T> instantiate_moveToCellByCrane_xjal() {
		return new MoveByCrane<T>(getEngine(), this, null) {
			@Override
			public double destinationX(T agent) {
				return Store.this.moveToCellByCraneDestinationX(this, agent);
			}

			@Override
			public double destinationY(T agent) {
				return Store.this.moveToCellByCraneDestinationY(this, agent);
			}

			@Override
			public double destinationZ(T agent) {
				return Store.this.moveToCellByCraneDestinationZ(this, agent);
			}

			@Override
			public Level destinationLevel(T agent) {
				return Store.this.moveToCellByCraneDestinationLevel(this, agent);
			}

			@Override
			public double safeHeight(T loadOwner, Crane crane) {
				return Store.this.moveToCellByCraneSafeHeight(this, loadOwner, crane);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}

			@Override
			public void onRemove(T agent) {
				Store.this.onMoveToCellByCraneRemove(this, agent);
			}
		};
	}

	private void configureMoveToCellByCrane(MoveByCrane<T> moveToCellByCrane, TableInput table) {
		// The crane target is given as coordinates, taken from the destinationX, Y and Z
		// callbacks, which forward to Store.
		moveToCellByCrane.destinationType = MoveByCrane.DEST_XYZ;
		moveToCellByCrane.useOperationTime = moveToCellByCrane._useOperationTime_DefaultValue_xjal();
		// This block neither seizes nor releases the crane. Holding the crane around the move is
		// left to the other crane blocks, such as releaseCr.
		moveToCellByCrane.seizeCrane = false;
		moveToCellByCrane.releaseCrane = false;
	}

	@MireMexInternalCodegenAPI
	private void emptyMoveToCellByCraneSetup(MoveByCrane<T> moveToCellByCrane, TableInput table) {
	}

	protected SelectOutputIn<Agent> instantiate_selectStoragePutLogic_xjal() {
		return new SelectOutputIn<Agent>(getEngine(), this, null) {
			@Override
			public SelectOutputOut choice(Agent agent) {
				return Store.this.selectStoragePutLogicChoice(this, agent);
			}
		};
	}

	private void configureStoragePutSelectIn(SelectOutputIn<Agent> storagePutSelectIn, TableInput table) {
		// The branch is chosen by selectStoragePutLogicChoice, not by probabilities.
		storagePutSelectIn.conditionIsProbabilistic = false;
		storagePutSelectIn.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI
	private void emptyStoragePutSelectInSetup(SelectOutputIn<Agent> storagePutSelectIn, TableInput table) {
	}

	protected SelectOutputOut<T> instantiate_storagePutLogicInternal_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureStoragePutLogic(SelectOutputOut<T> storagePutLogicInternal, TableInput table) {
		// Makes this the exit of selectStoragePutLogic. That field must be assigned before this
		// method runs, for the same reason as the other exits.
		storagePutLogicInternal.selectOutputIn = selectStoragePutLogic;
	}

	@MireMexInternalCodegenAPI
	private void emptyStoragePutLogicSetup(SelectOutputOut<T> storagePutLogicInternal, TableInput table) {
	}

	protected Delay<T> instantiate_unloadingCrane_xjal() {
		return new Delay<T>(getEngine(), this, null) {
			public double delayTime(T agent) {
				return Store.this.unloadingCraneDelayTime(this, agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}

			public void onEnter(T agent, double maxTimeOut) {
				Store.this.onUnloadingCraneEnter(this, agent, maxTimeOut);
			}

			public void onExit(T agent) {
				Store.this.onUnloadingCraneExit(this, agent);
			}
		};
	}

	private void configureUnloadingCraneDelay(Delay<T> unloadingCraneDelay, TableInput table) {
		unloadingCraneDelay.type = unloadingCraneDelay._type_DefaultValue_xjal();
		unloadingCraneDelay.capacity = unloadingCraneDelay._capacity_DefaultValue_xjal();
		unloadingCraneDelay.maximumCapacity = true;
		unloadingCraneDelay.entityLocation = unloadingCraneDelay._entityLocation_DefaultValue_xjal();
		unloadingCraneDelay.pushProtocol = unloadingCraneDelay._pushProtocol_DefaultValue_xjal();
		// Unlike every other delay here, agents keep the location they reached during the
		// unloading crane delay. They are not put back where they were on entry.
		unloadingCraneDelay.restoreEntityLocationOnExit = false;
		unloadingCraneDelay.forceStatisticsCollection = unloadingCraneDelay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void emptyUnloadingCraneDelaySetup(Delay<T> unloadingCraneDelay, TableInput table) {
	}

	protected ReleaseCrane<T> instantiate_releaseCr_xjal() {
		return new ReleaseCrane<T>(getEngine(), this, null) {
			@Override
			public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
				return Store.this.releaseCrReturnToInitialPositionPolicy(this, crane);
			}

			@Override
			public double safeHeight(T loadOwner, Crane crane) {
				return Store.this.releaseCrSafeHeight(this, loadOwner, crane);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}

			@Override
			public void onExit(T agent) {
				Store.this.onReleaseCrExit(this, agent);
			}

			@Override
			public void onRelease(T agent, Crane releasedCrane) {
				Store.this.onReleaseCrRelease(this, agent, releasedCrane);
			}
		};
	}

	private void emptyReleaseCraneSetup(ReleaseCrane<T> release, TableInput table) {
	}

	@MireMexInternalCodegenAPI
	private void postReleaseCraneSetup(ReleaseCrane<T> release, TableInput table) {
	}

	protected SelectOutputOut<T> instantiate_craneRelease_xjal() {
		return new SelectOutputOut(getEngine(), this, null);
	}

	private void configureCraneRelease(SelectOutputOut<T> craneRelease, TableInput table) {
		// Exit of selectOutputIn2, which is separate from the selector used by the already-seized
		// exits.
		craneRelease.selectOutputIn = selectOutputIn2;
	}

	@MireMexInternalCodegenAPI
	private void emptyCraneReleaseSetup(SelectOutputOut<T> craneRelease, TableInput table) {
	}

	/**
	 * The MoveTo destination and rotation are read straight from the stored position of the
	 * agent's state.
	 */
	private double getMoveToDestinationX(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.x;
	}

	private double getMoveToDestinationY(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.y;
	}

	private double getMoveToDestinationZ(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.z;
	}

	private double getMoveToRotation(MoveTo<T> moveTo, T agent) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.rotation;
	}

	/**
	 * Removal from the MoveTo block triggers the same cleanup as removal from this block.
	 */
	private void clearMoveToAgent(MoveTo<T> moveTo, T agent) {
		onRemove(agent);
	}

	/**
	 * The transporter destination is the same stored position that MoveTo uses, so both kinds of
	 * move target one point.
	 */
	private double getMoveByTransporterDestinationX(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getX();
	}

	private double getMoveByTransporterDestinationY(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getY();
	}

	private double getMoveByTransporterDestinationZ(MoveByTransporter<T> moveByTransporter, T agent,
			Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		return state.position.getZ();
	}

	private Level getMoveByTransporterLevel(MoveByTransporter<T> moveByTransporter, T agent, Agent transporter) {
		Store<T>.AgentState state = getEntry(agent);
		// The level comes from the storage that holds the agent's target cell, not from the stored
		// position, so the cell pointer must be set as well.
		return state.cellPointer.getStorage().getLevel();
	}

	/**
	 * Called when an agent starts moving with a transporter. The transporter is first detached
	 * from the settings of the level it is on, so it does not stay registered there while it
	 * travels. For a fleet with path-guided navigation it is also unblocked. Agents with no
	 * transporter extension or no fleet skip the unblocking. Finally the material item is flagged
	 * as in transport; exitTransporterMove clears that flag.
	 */
	private void enterTransporterMove(MoveByTransporter<T> moveByTransporter, T agent) {
		Agent transporter = DoubleUtils.getTransporter(agent);
		Level level = transporter.getLevel();
		getSettings().getLevelSettings(level).detach(transporter);
		TransporterExtension ext = TransporterExtension.tryExt(transporter);
		if ((ext != null && ext.getFleet() != null)
				&& ext.getFleet().navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
			ext.setBlocked(false);
		}
		MaterialItemExtension materialExt = MaterialItemExtension.ext(agent);
		materialExt.setInTransport(true);
	}

	/**
	 * Runs the same per-agent cleanup as removal from the block, then clears the in-transport flag
	 * that enterTransporterMove set.
	 */
	private void exitTransporterMove(MoveByTransporter<T> moveByTransporter, T agent) {
		onRemove(agent);
		MaterialItemExtension materialExt = MaterialItemExtension.ext(agent);
		materialExt.setInTransport(false);
	}

}
