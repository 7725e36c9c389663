package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Flowchart block that places agents into storage cells, optionally using
 * transporters, stacker cranes or other resources.
 */
public class Store<T extends Agent> extends MHLBlock_xjal
{
	//-------------------- Properties --------------------
	public boolean useAlreadySeized;
	
	public RackResourceType resourceType;
	public AgentDestination moveAgentTo;
	
	//-------------------- Enums & contants --------------------
	public static final RackResourceType RESOURCE_TRANSPORTER 		 = RackResourceType.RESOURCE_TRANSPORTER;
	public static final RackResourceType RESOURCE_SRM 				 = RackResourceType.RESOURCE_SRM;
	public static final RackResourceType RESOURCE_PML 				 = RackResourceType.RESOURCE_PML;
	public static final RackResourceType RESOURCE_NONE 				 = RackResourceType.RESOURCE_NONE;
	public static final AgentDestination AGENT_DESTINATION_AISLE	 = AgentDestination.AGENT_DESTINATION_AISLE;
	
	// embedded objects
	public Delay<T> WA_1;
	public RackBayQueue rackBayQueue;
	public RackPutInternal rackPutInternal;
	public MoveByCrane<T> moveByCrane;
	public MoveByCrane<T> moveToCellByCrane;
	public MoveByTransporter<T> moveToTarget;
	public Delay<T> loading;
	public Delay<T> loadingCrane;
	public Delay<T> unloadingCrane;
	public Delay<T> setPML;
	@MireMexInternalAPI
	public Release<T> release;
	public Seize<T> seize;
	public PlainTransfer<Agent> plainTransfer;
	public ReleaseCrane<T> releaseCr;
	public ReleaseTransporter<T> releaseTrans;
	public SeizeCrane<T> seizeCr;
	public Delay<T> setTransporter;
	public SeizeTransporter<T> seizeTrans;
	public SelectOutputIn<T> selectOutputIn1;
	public SelectOutputIn<T> selectOutputIn2;
	public SelectOutputIn<Agent> selectStoragePutLogic;
	public MoveTo<T> moveToBay;
	public SelectOutputOut<T> craneSeize;
	public SelectOutputOut<T> craneRelease;
	public SelectOutputOut<T> pmlAlreadySeized;
	public SelectOutputOut<T> transporterAlreadySeized;
	public SelectOutputOut<T> resourceRelease;
	public SelectOutputOut<T> transporterRelease;
	public SelectOutputOut<T> resourceSeize;
	public SelectOutputOut<T> storagePutLogicByCrane;
	public SelectOutputOut<T> storagePutLogicInternal;
	public SelectOutputOut<T> transporterSeize;
	public SelectOutputOut<T> withoutResourceExit;
	public SelectOutputOut<T> withoutResource;
	
	// ports
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	
	/**
	 * Insertion order is kept, so iteration visits agents in the order they entered.
	 */
	private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<T, AgentState>();
	
	/**
	 * Enum for slotting strategy:
	 * {@link #SP_ACCORDING_TO_STORAGE} - agent assigned according to selected storage
	 * {@link #SP_RANDOM_AVAILABLE} - random cell is selected from the storage
	 * {@link #SP_SPECIFIC_SLOT} - cell given by the slot of the agent
	 */
	public enum SlottingPolicy {
		SP_ACCORDING_TO_STORAGE,
		SP_RANDOM_AVAILABLE,
		SP_SPECIFIC_SLOT;

		/**
		 * Picks the storage from the system first (nearest by the block's rule, or a random one),
		 * then a cell in it; SP_SPECIFIC_SLOT ignores the system and uses the agent's own slot.
		 */
		SlotPointer pointerForSystem(Store store, Agent agent, StorageSystem system) {
			switch (this) {
				case SP_ACCORDING_TO_STORAGE:
					return pointerForRacks(store, store.selectStorage(agent, system), agent);
				case SP_RANDOM_AVAILABLE:
					return randomAvailablePointer(store, store.selectRandomStorage(agent, system), agent);
				case SP_SPECIFIC_SLOT:
					return pointerFromSlot(store, agent);
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		/**
		 * Same as pointerForSystem, but the storage is already fixed by the caller.
		 */
		SlotPointer pointerForStorage(Store store, Agent agent, Storage storage) {
			switch (this) {
				case SP_ACCORDING_TO_STORAGE:
					return pointerForRacks(store, storage, agent);
				case SP_RANDOM_AVAILABLE:
					return randomAvailablePointer(store, storage, agent);
				case SP_SPECIFIC_SLOT:
					return pointerFromSlot(store, agent);
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		private SlotPointer pointerFromSlot(Store store, Agent agent) {
			StorageSlot slot = store.slot(agent);
			if (slot == null) {
				store.error("Slot is null");
			}
			// The cast through Object compiles whatever the slot's declared type is; a slot that
			// is not a SlotPointer fails only at run time with ClassCastException.
			return (SlotPointer) (Object) slot;
		}

		// For stacker crane storages only the racks served by the crane nearest to the agent are considered
		private SlotPointer pointerForRacks(Store store, Storage storage, Agent agent) {
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			int firstRackIndex = 0;
			// The rack range is inclusive at both ends, so a storage with 4 racks gives 0..3
			// unless a crane narrows it.
			int lastRackIndex = storage.getNumberOfRacks() - 1;
			if (storage.getServiceType() == Store.STORAGE_SERVICE_TYPE_STACKER_CRANES) {
				StackerCraneSystem system = store.stackerCraneSystemOf(storage);
				StackerCrane_xjal crane_xjal = store.getSettings().controllerOf(system).selectCrane(agent.getPosition(), null);
				if (crane_xjal == null) {
					store.error(MhlMessages.Message.AGENT_IS_NOT_ACCESSIBLE.format(agent.getName(), agent.getPosition()));
				}
				// The pair holds the first and last rack index served by the chosen crane, read as
				// Integer.
				Pair pr = MarkupUtils.getCraneRackRange(storage, crane_xjal.markup.getIndex());
				firstRackIndex = (Integer) pr.getFirst();
				lastRackIndex = (Integer) pr.getSecond();
			}

			// The unit must be set before findNextSlot, which fills in the rest of the pointer
			// within that unit.
			pointer.setUnit(store.unitForRacks(agent, storage, firstRackIndex, lastRackIndex));
			store.findNextSlot(agent, pointer);

			return pointer;
		}

		private SlotPointer randomAvailablePointer(Store store, Storage storage, Agent agent) {
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			store.selectRandomSlot(agent, pointer);
			return pointer;
		}
	}

	/**
	 * Enum for agent destination type:
	 * {@link #AGENT_DESTINATION_AISLE} - Agent is moved to aisle
	 * {@link #AGENT_DESTINATION_CELL} - Agent is moved to rack cell
	 */
	public enum AgentDestination {
		AGENT_DESTINATION_CELL, 
		AGENT_DESTINATION_AISLE;
	}

	/**
	 * Storing state of one agent: target cell, resource and positions.
	 */
	private class AgentState implements Serializable {

		final T agent;
		CellPointer cellPointer;
		boolean resolved;
		double elapsed;
		RackUnitAggregator unitAggregator;
		Position position;
		double waitTime;
		ResourcePool resourcePool;
		Point inputPoint = null;

		RackResourceType resourceType;
		TransporterFleet fleet;

		double distance;

		AgentState(T agent) {
			// The resource type is copied when the agent enters, so changing the block's property
			// later does not affect agents already inside.
			resourceType = Store.this.resourceType;
			cellPointer = new CellPointer();
			this.agent = agent;
		}

		/**
		 * Distance is 0 for stacker cranes, the storing time when the agent goes to the aisle, and
		 * -1 when it goes to the cell.
		 */
		void updateDistance(T agent, CellPointer cell) {
			if (isSrm()) {
				this.distance = 0.0;
			} else if (moveAgentTo == AGENT_DESTINATION_AISLE) {
				this.distance = getStoringTime(agent, cell);
			} else {
				this.distance = -1;
			}
		}

		void resolveInputPoint() {
			StackerCraneSystem system = cellPointer.getStorage().getStackerCraneSystem();
			StackerCraneSystemController_xjal controller = getSettings().controllerOf(system);
			StackerCrane_xjal closestCrane = controller.selectCrane(agent.getXYZ(), null);
			if (closestCrane == null) {
				throw error(MhlMessages.Message.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_STORING
					.format(system.getName(), agent.getName(), agent.getXYZ()));
			}
			// The closest crane's own input station point is used when it already exists.
			this.inputPoint = closestCrane.getInputStationPoint(true);
			if (inputPoint != null) {
				return;
			}

			// Otherwise the controller is asked for an IO unit and the point is read again
			// afterwards.
			StackerCraneIOSystemUnit ioUnit = controller.getIOUnit(closestCrane.markup, true, null);
			this.inputPoint = closestCrane.getInputStationPoint(true);

			if (ioUnit == null) {
				String msg;
				// The error message depends on the IO system type; any type other than CONVEYOR or
				// POINT_NODE throws.
				switch (system.getInputOutputSystemType()) {
					case CONVEYOR:
						msg = MhlMessages.Message.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_STORING
							.format(system.getName(), closestCrane.markup.getIndex());
						break;
					case POINT_NODE:
						msg = MhlMessages.Message.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_STORING
							.format(system.getName(), closestCrane.markup.getIndex());
						break;
					default:
						throw new IncompatibleClassChangeError();
				}
				throw error(msg);
			}

			// An IO unit was found, yet the input station point is still unset.
			if (inputPoint == null) {
				throw new RuntimeException("Internal error: The position of the stacker crane input station is still null.");
			}
		}

		// Resolved lazily on first request
		Point getInputPoint() {
			if (inputPoint == null) {
				resolveInputPoint();
			}
			return inputPoint;
		}

		/**
		 * Sets position to where the agent is handed over at the target cell, depending on how it
		 * is carried.
		 */
		void computeSlotPosition(T agent) {
			if (isSrm()) {
				position = getSlotEntrancePosition();

				// Replace the slot entrance by the crane's point for it, at the agent's height
				Point rp = getSettings().controllerOf(cellPointer.getStorage().getStackerCraneSystem())
						.getRailPoint((StackerCrane) craneOf(cellPointer), position);
				rp.z = agentLocation(agent).getZ();
				position.setLocation(rp);
			} else if (isFreeSpaceNavigation()) {
				position = getSlotEntrancePosition();
			} else {
				// Network movement needs a path exit next to the bay; with none, storing cannot
				// continue.
				position = getPathExitPosition();
				if (position == null) {
					error(MhlMessages.Message.FAILED_TO_STORE_AGENT_NO_NETWORK.format(agent, cellPointer.getStorage().getName(), cellPointer.getBay(), cellPointer.getUnit()));
				}
			}
		}

		/**
		 * With an already seized transporter, the fleet comes from the transporter carrying the
		 * agent. With no transporter, free space is assumed only when the bay has no path exit.
		 */
		private boolean isFreeSpaceNavigation() {
			// This local variable shadows the fleet field.
			TransporterFleet fleet = null;
			if (useAlreadySeized) {
				Agent agentOnTransp = TransporterUtils.getSeizedTransporter(agent);
				if  (agentOnTransp == null) {
					return getPathExitPosition() == null;
				}
				TransporterExtension state = (TransporterExtension) agentOnTransp.ext(TransporterExtension.class);
				fleet = state.getFleet();
			} else {
				if (resourceType != RESOURCE_TRANSPORTER) {
					return getPathExitPosition() == null;
				}
				fleet = this.fleet;
			}
			if (fleet != null && fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
				return true;
			}
			return false;
		}

		/**
		 * With useAlreadySeized, this depends on whether the agent currently has a seized
		 * transporter, not on resourceType.
		 */
		private boolean usesTransporter() {
			if (useAlreadySeized) {
				return TransporterUtils.getSeizedTransporter(agent) != null;
			} else {
				return resourceType == RESOURCE_TRANSPORTER;
			}
		}

		private boolean isSrm() {
			return resourceType == RESOURCE_SRM;
		}

		private Position getPathExitPosition() {
			return getStorageController(cellPointer.getStorage()).getPathExitAdd(cellPointer.getUnit(), cellPointer.getBay());
		}

		private Position getSlotEntrancePosition() {
			return getStorageController(cellPointer.getStorage()).getSlotEntranceAdd(cellPointer.getUnit(), cellPointer.getBay());
		}
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// The superclass may return null. Keep this list in step with onDestroy and doFinish when
		// an embedded block is added or removed.
		List result = super.getEmbeddedObjects();
		if(result == null) result = new LinkedList();
		result.add(moveToBay);
		result.add(moveToTarget);
		result.add(rackPutInternal);
		result.add(seize);
		result.add(plainTransfer);
		result.add(seizeCr);
		result.add(moveByCrane);
		result.add(releaseTrans);
		result.add(release);
		result.add(transporterSeize);
		result.add(selectOutputIn1);
		result.add(craneSeize);
		result.add(resourceSeize);
		result.add(withoutResource);
		result.add(transporterRelease);
		result.add(storagePutLogicByCrane);
		result.add(resourceRelease);
		result.add(withoutResourceExit);
		result.add(selectOutputIn2);
		result.add(rackBayQueue);
		result.add(seizeTrans);
		result.add(loading);
		result.add(WA_1);
		result.add(transporterAlreadySeized);
		result.add(pmlAlreadySeized);
		result.add(setTransporter);
		result.add(setPML);
		result.add(loadingCrane);
		result.add(moveToCellByCrane);
		result.add(selectStoragePutLogic);
		result.add(storagePutLogicInternal);
		result.add(unloadingCrane);
		result.add(releaseCr);
		result.add(craneRelease);
		return result;
	}

	@Override
	public AgentList<? extends Store> getPopulation() {
		// The cast is unchecked; it holds because the population contains only Store blocks.
		return (AgentList<? extends Store>) super.getPopulation();
	}

	@Override
	public List<? extends Store> agentsInRange(double distance) {
		return (List<? extends Store>) super.agentsInRange(distance);
	}

	@MireMexInternalCodegenAPI
	@Override public void onDestroy(){
		// Ports are destroyed first and the superclass last, after every embedded block.
		in.onDestroy();
		out.onDestroy();
		moveToBay.onDestroy();
		moveToTarget.onDestroy();
		rackPutInternal.onDestroy();
		seize.onDestroy();
		plainTransfer.onDestroy();
		seizeCr.onDestroy();
		moveByCrane.onDestroy();
		releaseTrans.onDestroy();
		release.onDestroy();
		transporterSeize.onDestroy();
		selectOutputIn1.onDestroy();
		craneSeize.onDestroy();
		resourceSeize.onDestroy();
		withoutResource.onDestroy();
		transporterRelease.onDestroy();
		storagePutLogicByCrane.onDestroy();
		resourceRelease.onDestroy();
		withoutResourceExit.onDestroy();
		selectOutputIn2.onDestroy();
		rackBayQueue.onDestroy();
		seizeTrans.onDestroy();
		loading.onDestroy();
		WA_1.onDestroy();
		transporterAlreadySeized.onDestroy();
		pmlAlreadySeized.onDestroy();
		setTransporter.onDestroy();
		setPML.onDestroy();
		loadingCrane.onDestroy();
		moveToCellByCrane.onDestroy();
		selectStoragePutLogic.onDestroy();
		storagePutLogicInternal.onDestroy();
		unloadingCrane.onDestroy();
		releaseCr.onDestroy();
		craneRelease.onDestroy();
		super.onDestroy();
	}

	@MireMexInternalCodegenAPI
	@Override public void doFinish() {
		// Here the superclass finishes first, the reverse of onDestroy.
		super.doFinish();
		moveToBay.doFinish();
		moveToTarget.doFinish();
		rackPutInternal.doFinish();
		seize.doFinish();
		plainTransfer.doFinish();
		seizeCr.doFinish();
		moveByCrane.doFinish();
		releaseTrans.doFinish();
		release.doFinish();
		transporterSeize.doFinish();
		selectOutputIn1.doFinish();
		craneSeize.doFinish();
		resourceSeize.doFinish();
		withoutResource.doFinish();
		transporterRelease.doFinish();
		storagePutLogicByCrane.doFinish();
		resourceRelease.doFinish();
		withoutResourceExit.doFinish();
		selectOutputIn2.doFinish();
		rackBayQueue.doFinish();
		seizeTrans.doFinish();
		loading.doFinish();
		WA_1.doFinish();
		transporterAlreadySeized.doFinish();
		pmlAlreadySeized.doFinish();
		setTransporter.doFinish();
		setPML.doFinish();
		loadingCrane.doFinish();
		moveToCellByCrane.doFinish();
		selectStoragePutLogic.doFinish();
		storagePutLogicInternal.doFinish();
		unloadingCrane.doFinish();
		releaseCr.doFinish();
		craneRelease.doFinish();
	}

}
