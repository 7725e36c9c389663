package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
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
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.RackStore;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class Retrieve<T extends Agent> extends MHLBlock_xjal {

	/**
	 * The type of resources (PML, vehicle, crane) if any is required to move an
	 * agent during retrieval operation.
	 */
	public RackResourceType resourceType;

	/**
	 * Select true if moved unit is taken not from cell located on aisle exit, but from Deep position.
	 */
	public boolean retrieveFromDeepPosition;

	/**
	 * Define whether agent to be removed has been taken from its current position on the rack cell, located on aisle exit or has been taken from its current position on the rack cell even if in deeper cell.
	 */
	public TakeAgentFrom takeAgentFrom;

	/** Use this constant to set Resource type property to Move using PML. */
	public static final RackResourceType RESOURCE_PML = RackResourceType.RESOURCE_PML;

	/** Use this constant to set Resource type property to Move using tugger-towed transporter. */
	public static final RackResourceType RESOURCE_TRANSPORTER = RackResourceType.RESOURCE_TRANSPORTER;

	public static final TakeAgentFrom TAKE_FROM_AISLE = TakeAgentFrom.TAKE_FROM_AISLE;

	private static final boolean debugEnabled = false;

	/**
	 * Retrieval state per agent, in insertion order. size() reports its count.
	 */
	private LinkedHashMap<T, Retrieve<T>.AgentState> agentStates = new LinkedHashMap<>();

	public Release<T> release;
	public MoveTo<T> moveToDest;
	public SeizeTransporter<T> seizeTrans;
	public MoveByTransporter<T> moveToDestT;
	public Seize<T> seize;
	public SeizeCrane<T> seizeCr;
	public SelectOutputOut<T> transporterSeize;
	public SelectOutputOut<T> craneSeize;
	public SelectOutputOut<T> resourceSeize;
	public SelectOutputOut<T> withoutResource;
	public SelectOutputOut<T> transporterRelease;
	public SelectOutputOut<T> craneRelease;
	public SelectOutputOut<T> resourceRelease;
	public RackBayQueue rackBayQueue;
	public Delay<T> WA_1;

	protected Level level;

	private Level[] levels5;

	/** In-port of agents */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Each constructor sets one target and its type, except DEST_NODE_XYZ, which holds both a node
	 * and a point.
	 */
	private static class Destination implements Serializable{
		Destination(INode node) {
			this.node = node;
			this.type = DestinationType.DEST_NODE;
		}

		Destination(Attractor attractor) {
			this.attractor = attractor;
			this.type = DestinationType.DEST_ATTRACTOR;
		}

		Destination(ResourcePool resourcePool) {
			this.resourcePool = resourcePool;
			this.type = DestinationType.DEST_RESOURCE;
		}

		Destination(Agent agent) {
			this.agent = agent;
			this.type = DestinationType.DEST_AGENT;
		}

		Destination(Point point) {
			this.point = point;
			this.type = DestinationType.DEST_XYZ;
		}

		Destination(INode node, Point point) {
			this.node = node;
			this.point = point;
			this.type = DestinationType.DEST_NODE_XYZ;
		}

		Destination(ConveyorPath conveyor) {
			this.conveyorPath = conveyor;
			this.type = DestinationType.DEST_CONVEYOR;
		}

		private DestinationType type;
		private INode node;
		private Attractor attractor;
		private ResourcePool resourcePool;
		private Agent agent;
		private Point point;
		private ConveyorPath conveyorPath;
	}

	/**
	 * Runs before the agent leaves its cell. The seized resource cannot be preempted until
	 * allowPreemption clears the flag. A free-space transport is placed at the length-adjusted
	 * slot entrance, except a tugger, which keeps its position. Any other resource is placed at
	 * the recorded entrance.
	 */
	private void prepareRemoval(RackRemoveInternal removeModule, Agent agent) {
		AgentState info = infoOf(agent);
		CellPointer cellPointer = info.cellPointer;
		Agent resource = RackItemExtension.ext(agent).getSeizedResource();
		if (resource != null) {
			((ResourceUnitExtension) resource.ext(ResourceUnitExtension.class)).setCannotBePreempted(true);
		}
		if (resource != null && info.isFreeSpaceTransport()) {
			if (!TuggerUtils.isTugger(resource))
				resource.setPosition(controllerOf(cellPointer.getStorage()).getLengthAdjustedSlotEntrance(cellPointer.getUnit(), cellPointer.getBay(), resource, false));
		} else if (resource != null) {
			resource.setPosition(info.entrance);
		}
		info.computeDistance(agent);

		// The start callback fires only for TAKE_FROM_AISLE, matching the finish callback in
		// finishRemoval.
		if (takeAgentFrom == TakeAgentFrom.TAKE_FROM_AISLE) {
			StorageCell cellDetails_ = info.cellPointer.getStorage().getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth());
			onRetrievalStart((T) agent, resource, info.distance, cellDetails_);
		}

		// The rotation flag is saved before being turned off so that finishRemoval can restore it.
		if (resource != null) {
			info.autoselected = resource.isAutomaticHorizontalRotation();
			resource.setAutomaticHorizontalRotation(false);
		}
	}

	/**
	 * Undoes prepareRemoval and onTransporterSeized. The storage level is unblocked only when a
	 * fleet was recorded, the agent is marked as out of storage, and the saved rotation flag goes
	 * back to the resource.
	 */
	private void finishRemoval(RackRemoveInternal removeModule, Agent agent) {
		AgentState info = infoOf(agent);
		CellPointer cellPointer = info.cellPointer;
		Agent resource = ((RackItemExtension) agent.ext(RackItemExtension.class)).getSeizedResource();

		if (infoOf(agent).fleet != null) {
			Level level = cellPointer.getStorage().getLevel();
			getSettings().getLevelSettings(level).unblock(resource);
		}

		// A distance of -1 skips putting the agent back at the recorded entrance position.
		if (infoOf(agent).distance != -1) {
			agent.setPosition(originalPosition(agent));
		}

		if (takeAgentFrom == TakeAgentFrom.TAKE_FROM_AISLE) {
			onRetrievalFinished((T) agent);
		}

		if (resource != null) {
			resource.setAutomaticHorizontalRotation(info.autoselected);
		}

		MaterialItemExtension.ext(agent).setInStorage(false);
		if (resource != null) {
			TransporterExtension resExt = TransporterExtension.tryExt(resource);
			// On a multi-load transporter, the load is reported finished and tugger cargo
			// positions are refreshed. A free-space navigator restarts from the resource's current
			// position, because the resource was moved during removal.
			if (resExt != null && resExt.isMultiLoad()) {
				resExt.onLoadingFinished(agent);
				if (TuggerUtils.hasTugger(resExt)) {
					resExt.tugger().updateAgentsPositionToCargoPos();
				}
				MovementState movementState = resExt.movementHandler().currentState();
				if (movementState instanceof FreeSpaceAgent) {
					((FreeSpaceAgent) movementState).navigator.reset(resource.getPosition());
				}
			}
		}
	}

	private Boolean isDeepRemoval(RackRemoveInternal removeModule, Agent agent) {
		return infoOf(agent).isFreeSpaceTransport();
	}

	private double removalTime(RackRemoveInternal removeModule, Agent agent) {
		return infoOf(agent).distance;
	}

	private double loweringTime(RackRemoveInternal rackremoveinternal, Agent p, Agent p1) {
		return loweringSpeed(p, p1, SpeedUnits.MPS);
	}

	private boolean isNotPmlResource(SelectOutput<Agent> selectoutput, Agent p) {
		return resourceType != RESOURCE_PML;
	}

	private SelectOutputOut seizeOutput(SelectOutputIn<T> selectoutputin, T p) {
		return this.seizeOutputOf(p);
	}

	private SelectOutputOut releaseOutput(SelectOutputIn<T> selectoutputin, T p) {
		return this.releaseOutputOf(p);
	}

	/**
	 * Reverses the non-preemptible flag set in prepareRemoval.
	 */
	private void allowPreemption(SelectOutputIn<T> selectoutputin, T p) {
		Agent resource = RackItemExtension.ext(p).getSeizedResource();
		if (resource != null) {
			((ResourceUnitExtension) resource.ext(ResourceUnitExtension.class)).setCannotBePreempted(false);
		}
	}

	private BayPointer getBay(RackBayQueue agentdelay, Agent p) {
		return infoOf(p).cellPointer.slot().bay();
	}

	/**
	 * With retrieveFromDeepPosition, the accessibility check is skipped. Otherwise an inaccessible
	 * cell is highlighted and reported as an error.
	 */
	private void checkBayAccess(RackBayQueue agentdelay, Agent p, BayPointer po) {
		final RackItemExtension exp = RackItemExtension.ext(p);
		StorageController controller = controllerOf(exp.getStorage());
		boolean canAccess = retrieveFromDeepPosition || controller.isAccessibleToRetrieve(exp);
		if (!canAccess) {
			CellPointer cellPointer_ = exp.getCurrentCell();
			RackModuleHelper.highlightCell(cellPointer_);
			error(Messages.Errors.CELL_IS_NOT_ACCESSIBLE_REMOVE.format(cellPointer_, p));
		}
		controller.onBayAccessRetrieving(exp);
	}

	private void onBayRemove(RackBayQueue agentdelay, Agent p) {
		onRemove((T) p);
	}

	/**
	 * A zero-time delay serves as a hook that registers the agent before it moves on.
	 */
	private double seizeDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * Per-agent state is created here. Any infoOf call for this agent before this point reports an
	 * internal error.
	 */
	private void onSeizeDelayEnd(Delay<T> delay, T p, double delayTime) {
		registerRetrieval(p);
		AgentState info = infoOf(p);
		onEnter(p, info.cellPointer.getStorage().getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth()));
	}

	private void onDelayRemove(Delay<T> delay, T p) {
		onRemove(p);
	}

	private Path transporterPath(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathTransporter(p, p1);
	}

	private boolean transporterPathOffsetOrigin(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathOffsetFromBeginningTransporter(p, p1);
	}

	private double transporterPathOffset(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPathOffsetTransporter(p, p1, METER);
	}

	private Attractor transporterAttractor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationAttractorTransporter(p, p1);
	}

	private Node transporterNode(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationNodeTransporter(p, p1);
	}

	private ConveyorPath transporterConveyor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorTransporter(p, p1);
	}

	private boolean transporterConveyorOffsetOrigin(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorOffsetFromBeginningTransporter(p, p1);
	}

	private double transporterConveyorOffset(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorOffsetTransporter(p, p1, METER);
	}

	private PositionOnConveyor transporterPositionOnConveyor(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationPositionOnConveyorTransporter(p, p1);
	}

	private ConveyorStation transporterConveyorStation(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationConveyorStationTransporter(p, p1);
	}

	private boolean isTransporterOrientationChanged(MoveByTransporter<T> movebytransporter, T p) {
		return changeOrientation(p);
	}

	private AgentOrientation transporterOrientation(MoveByTransporter<T> movebytransporter, T p) {
		return orientation(p);
	}

	private double transporterX(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationXTransporter(p, p1);
	}

	private double transporterY(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationYTransporter(p, p1);
	}

	private double transporterZ(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationZTransporter(p, p1);
	}

	private boolean isTransporterInNetwork(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationInNetworkTransporter(p, p1);
	}

	private INetwork transporterNetwork(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationNetworkTransporter(p, p1);
	}

	private Level transporterLevel(MoveByTransporter<T> movebytransporter, T p, Agent p1) {
		return destinationLevelTransporter(p, p1);
	}

	/**
	 * Clears the seized resource so the agent no longer refers to the transporter.
	 */
	private void clearTransporterSeize(MoveByTransporter<T> movebytransporter, T p) {
		RackItemExtension.ext(p).setSeizedResource(null);
	}

	private void onTransporterRemove(MoveByTransporter<T> movebytransporter, T p) {
		onRemove(p);
	}

	private double transferDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * Blocks the vehicle on its level until finishRemoval unblocks it. A path-guided vehicle is
	 * also marked as not free.
	 */
	private void onTransporterSeized(Delay<T> delay, T p, double delayTime) {
		Agent vehicle = DoubleUtils.transporterOf(p);

		RackItemExtension.ext(p).setSeizedResource(vehicle);
		Level level = vehicle.getLevel();

		getSettings().getLevelSettings(level).block(vehicle);

		if (infoOf(p).isPathGuided()) {
			TransporterExtension.ext(vehicle).setFree(false);
		}
	}

	private double unloadDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	/**
	 * The agent takes the moving unit's speed, and its previous speed is kept in travelTime.
	 */
	private void onTransferSeized(Delay<T> delay, T p, double delayTime) {
		Agent movingResourceUnit = findMovingResourceUnit(p);
		RackItemExtension.ext(p).setSeizedResource(movingResourceUnit);

		infoOf(p).travelTime = p.getSpeed();
		p.setSpeed(movingResourceUnit.getSpeed());
	}

	private double craneSeizeDelayTime(Delay<T> delay, T p) {
		return 0;
	}

	private void onUnloadDelayEnd(Delay<T> delay, T p, double delayTime) {}

	/**
	 * A negative retrieving time is clamped to zero here. retrievingDuration treats a negative
	 * value as an error.
	 */
	private double craneLoadDelayTime(Delay<T> delay, T p) {
		return Math.max(0, getRetrievingTime(p));
	}

	/**
	 * The crane controller enters the loading state before the start callback. The callback
	 * receives the delay duration in seconds.
	 */
	private void onCraneSeizeDelayEnd(Delay<T> delay, T p, double delayTime) {
		Crane crane = CraneItemExtension.ext(p).getCrane();

		ICraneController cranecontroller = (ICraneController) getSettings().getController(getStackerCraneSystem2(p));
		cranecontroller.registerLoadingState(crane);

		CellPointer cellPointer_ = infoOf(p).cellPointer;
		StorageCell cellArrived = cellPointer_.getStorage().getCell(cellPointer_.getUnit(), cellPointer_.getBay(), cellPointer_.getLevel(),
				cellPointer_.getDepth());

		onRetrievalStartSRM(p, (StorageResourceManagementUnit) crane, delay.delayTime(p, SECOND), cellArrived);
	}

	private void onCraneLoadDelayEnd(Delay<T> delay, T p) {
		Crane crane1 = CraneItemExtension.ext(p).getCrane();
		crane1.onLoading(p);
		onRetrievalFinishedSRM(p);
	}

	/**
	 * A PML retrieval needs a resource pool and a transporter retrieval needs a fleet. Every
	 * retrieval needs the agent to be in a storage. The cell is captured now, so later steps use
	 * the cell held at registration.
	 */
	private void registerRetrieval(T agent) {
		AgentState info = new AgentState(agent);
		if (resourceType == RackResourceType.RESOURCE_PML) {
			info.resourcePool = resourcePool(agent);
			if (info.resourcePool == null) {
				error(Messages.Errors.ARGUMENT_IS_NULL.format("resourcePool"));
			}
		}
		if (resourceType == RackResourceType.RESOURCE_TRANSPORTER) {
			info.fleet = fleet(agent);
			if (info.fleet == null) {
				error(Messages.Errors.ARGUMENT_IS_NULL.format("fleet"));
			}
		}
		info.storage = RackItemExtension.ext(agent).getStorage();
		if (info.storage == null) {
			error(Messages.Errors.FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE.format(agent));
		}
		info.cellPointer = RackItemExtension.ext(agent).getCurrentCell();
		info.locate(agent);
		// Registering the same agent again replaces its earlier state.
		agentStates.put(agent, info);
	}

	private Retrieve<T>.AgentState infoOf(Agent agent) {
		AgentState ret = agentStates.get(agent);
		if (ret == null)
			error("Internal error: no info about agent %s", agent);
		return ret;
	}

	private StorageController controllerOf(Storage storageStore) {
		return getSettings().getController(storageStore);
	}

	public int size() {
		return agentStates.size();
	}

	/**
	 * Any type other than PML, transporter or crane leaves through withoutResource.
	 */
	private SelectOutputOut seizeOutputOf(Agent agent) {
		switch (resourceType) {
		case RESOURCE_PML:
			return resourceSeize;
		case RESOURCE_TRANSPORTER:
			return transporterSeize;
		case RESOURCE_CRANE:
			return craneSeize;
		default:
			return withoutResource;
		}
	}

	/**
	 * PML and every type not listed leave through resourceRelease.
	 */
	private SelectOutputOut releaseOutputOf(Agent agent) {
		switch (resourceType) {
		case RESOURCE_TRANSPORTER:
			return transporterRelease;
		case RESOURCE_CRANE:
			return craneRelease;
		default:
			return resourceRelease;
		}
	}

	private double retrievingDuration(Agent p) {
		AgentState info = infoOf(p);
		StorageSystem storageSystemAny_ = (StorageSystem) info.cellPointer.getStorage().getStorageSystem();
		Storage storageAny_ = info.cellPointer.getStorage();
		Agent resourceCA = RackItemExtension.ext(p).getSeizedResource();
		StorageCell slotT1 = storageAny_.getCell(info.cellPointer.getUnit(), info.cellPointer.getBay(), info.cellPointer.getLevel(), info.cellPointer.getDepth());
		double delayTime = retrievingTime(p, storageAny_, storageSystemAny_, slotT1, resourceCA, TimeUnits.SECOND);

		if (delayTime < 0) {
			error(Messages.Errors.INVALID_PARAMETER_VALUE.format("delayTime", delayTime));
		}
		return delayTime;
	}

	private Position originalPosition(Agent agent) {
		return infoOf(agent).entrance;
	}

	/**
	 * Tries each internal block in a fixed order and returns null when the agent was not removed.
	 * A hit in a seize block, the bay queue or WA_1 clears the seized resource and drops the
	 * agent's state. An agent riding a PML loses its RackItemExtension and state, and its units
	 * are released. An agent inside the rack removal step or still tracked is refused with a
	 * warning. A transporter move is tried last.
	 */
	@Override
	public Agent remove(Agent agent) {
		if (seizeTrans.remove(agent) == null && seizeCr.remove(agent) == null && seize.remove(agent) == null
				&& rackBayQueue.remove(agent) == null && WA_1.remove(agent) == null) {
			if (moveToDest.remove(agent) != null) {
				AgentState info = infoOf(agent);
				if (info != null) {
					agent.removeExt_xjal(agent.tryExt(RackItemExtension.class));
					agentStates.values().remove(info);
				}
				release.releaseUnitsOf(agent);
				return agent;
			}
			if (RackItemExtension.ext(agent).isInsideRemoveInternal()) {
				MHLLogger.warning(Store.class, Messages.Warnings.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.text(), new Object[] { agent });
				return null;
			}
			if (agentStates.containsKey(agent)) {
				MHLLogger.warning(RackStore.class, Messages.Errors.CANNOT_REMOVE_AGENT_BEING_DELIVERED.text(), new Object[] { agent });
				return null;
			}
			if (moveToDestT.remove(agent) != null) {
				return agent;
			}
			return null;
		}
		RackItemExtension rie = (RackItemExtension) agent.tryExt(RackItemExtension.class);
		if (rie != null) {
			rie.setSeizedResource(null);
		}
		agentStates.remove(agent);
		return agent;
	}

	/**
	 * The bay queue is tried first. Without a resource, suspension is an error. Transporter and
	 * crane agents can be suspended only while waiting to seize, and PML agents also while moving.
	 */
	@MireMexInternalAPI
	@Override
	public Agent suspend(Agent agent) {
		Agent ret = rackBayQueue.suspend(agent);
		if (ret != null)
			return ret;

		Agent ag;
		switch (resourceType) {
		case RESOURCE_FREE:
			error(Messages.Errors.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.format(agent));
			break;
		case RESOURCE_PML:
			if ((ag = seize.suspend(agent)) != null)
				return ag;
			if ((ag = moveToDest.suspend(agent)) != null) {
				// Moving agents record their current position as the new entrance, which later
				// placement and restoration read.
				infoOf(agent).entrance = agent.getPosition();
				return ag;
			}
			MHLLogger.warning(RackStore.class, "Can't suspend agent PML=%s", new Object[] { agent });
			break;
		case RESOURCE_TRANSPORTER:
			if ((ag = seizeTrans.suspend(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't suspend agent=%s", new Object[] { agent });
			break;
		case RESOURCE_CRANE:
			if ((ag = seizeCr.suspend(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't suspend agent=%s", new Object[] { agent });
			break;
		default:
			break;
		}
		return null;
	}

	@MireMexInternalAPI
	@Override
	public Agent resume(Agent agent) {
		Agent ret = rackBayQueue.resume(agent);
		if (ret != null)
			return ret;

		Agent ag;
		switch (resourceType) {
		case RESOURCE_FREE:
			error(Messages.Errors.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.format(agent));
			break;
		case RESOURCE_PML:
			if ((ag = seize.resume(agent)) != null)
				return ag;
			// Reattaches the agent to its seized PML unit after the move is resumed.
			if ((ag = moveToDest.resume(agent)) != null) {
				((ResourceUnitExtension) RackItemExtension.ext(ag).getSeizedResource().ext(ResourceUnitExtension.class)).setAttached(ag);
				return ag;
			}
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		case RESOURCE_TRANSPORTER:
			if ((ag = seizeTrans.resume(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		case RESOURCE_CRANE:
			if ((ag = seizeCr.resume(agent)) != null)
				return ag;
			MHLLogger.warning(RackStore.class, "Can't resume agent=%s", new Object[] { agent });
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Counts only the seize block of the configured resource type. Any other type gives 0.
	 */
	public int nWaitingForResource() {
		switch (resourceType) {
		case RESOURCE_PML:
			return seize.size();
		case RESOURCE_TRANSPORTER:
			return seizeTrans.size();
		case RESOURCE_CRANE:
			return seizeCr.size();
		default:
			return 0;
		}
	}

	/**
	 * Crane and other types are left unchanged. Without a resource, this call is an error.
	 */
	public void recalculateResourceChoiceConditions(T agent) {
		switch (resourceType) {
		case RESOURCE_PML:
			seize.recalculateResourceChoiceConditions(agent);
			break;
		case RESOURCE_TRANSPORTER:
			seizeTrans.recalculateResourceChoiceConditions(agent);
			break;
		case RESOURCE_FREE:
			error(Messages.Errors.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.text());
			break;
		default:
			break;
		}
	}

	/**
	 * The same per-type rules apply to all waiting agents.
	 */
	public void recalculateResourceChoiceConditions() {
		switch (resourceType) {
		case RESOURCE_PML:
			seize.recalculateResourceChoiceConditions();
			break;
		case RESOURCE_TRANSPORTER:
			seizeTrans.recalculateResourceChoiceConditions();
			break;
		case RESOURCE_FREE:
			error(Messages.Errors.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.text());
			break;
		default:
			break;
		}
	}
}
