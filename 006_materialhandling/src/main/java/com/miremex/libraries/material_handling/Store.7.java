package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Pair;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.RackModuleMessages;
import com.miremex.libraries.modules.rack_system_module.RackReservation;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores agents in storage cells, optionally using a transporter, a resource pool or a crane.
 *
 * @param <T> type of agent that Store processes
 */
public class Store<T extends Agent> extends MHLBlock_xjal
{
	public boolean useAlreadySeized;
	public RackResourceType resourceType;
	public SlottingPolicy slottingPolicy;

	public static final SlottingPolicy SP_ACCORDING_TO_STORAGE = SlottingPolicy.SP_ACCORDING_TO_STORAGE;
	public static final SlottingPolicy SP_RANDOM_AVAILABLE = SlottingPolicy.SP_RANDOM_AVAILABLE;
	public static final SlottingPolicy SP_SPECIFIC_SLOT = SlottingPolicy.SP_SPECIFIC_SLOT;

	public static final RackResourceType RESOURCE_TRANSPORTER = RackResourceType.RESOURCE_TRANSPORTER;
	public static final RackResourceType RESOURCE_PML = RackResourceType.RESOURCE_PML;

	/**
	 * Agents currently in the block with their state.
	 */
	private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<T, AgentState>();
	/**
	 * Element descriptors.
	 */
	@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);
	public MoveTo<T> moveToBay;
	public Seize<T> seize;
	public SeizeCrane<T> seizeCr;
	public MoveByCrane<T> moveByCrane;
	public ReleaseTransporter<T> releaseTrans;
	@MireMexInternalAPI public Release<T> release;
	public SelectOutputOut<T> transporterSeize;
	public SelectOutputOut<T> craneSeize;
	public SelectOutputOut<T> resourceSeize;
	public SelectOutputOut<T> withoutResource;
	public SelectOutputOut<T> transporterRelease;
	public SelectOutputOut<T> resourceRelease;
	public SelectOutputOut<T> withoutResourceExit;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public RackBayQueue rackBayQueue;
	public SeizeTransporter<T> seizeTrans;
	public Delay<T> WA_1;
	public SelectOutputOut<T> transporterAlreadySeized;
	public SelectOutputOut<T> pmlAlreadySeized;
	public Delay<T> loadingCrane;
	public MoveByCrane<T> moveToCellByCrane;
	public Delay<T> unloadingCrane;
	public SelectOutputOut<T> craneRelease;
	private static volatile int[] resourceTypeCases;
	private static volatile int[] slottingPolicyCases;

	private void reserveAndStore(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{

		AgentState entry = createEntry(p_item);

		Storage storage = entry.cellPointer.getStorage();
		StorageController controller = getStorageController(storage);

		//ensure that we may put the item to the slot
		RackItemExtension ext = RackItemExtension.ext(p_item);
		RackReservation reservation = ext.getReservation();

		if (reservation != null)
		{
			//slotting policies according to storage and random available can't be used with reservation
			if (slottingPolicy == SlottingPolicy.SP_ACCORDING_TO_STORAGE || slottingPolicy == SlottingPolicy.SP_RANDOM_AVAILABLE)
			{
				error(MHLMessages.Common.CANNOT_STORE_AGENT_WITH_RESERVATION_DUE_TO_SLOTTING_POLICY.format(p_item, reservation.toAddressString(), getFullName()));
			}
			else if (!reservation.isCompatible(entry.cellPointer.slot()))
			{
				error(RackModuleMessages.Error.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.getMessage(new Object[]{p_item, entry.cellPointer.slot(), reservation.toAddressString()}));
			}
		}

		// Drive-in racks reserve the whole bay, and the pointer's level is set to -1 so it names
		// no single level. An existing reservation already covers the agent, so nothing more is
		// reserved.
		if (storage.getRackType() == RACK_TYPE_DRIVE_IN)
		{
			if (reservation == null)
			{
				entry.cellPointer.setLevel(-1);
				controller.reserveBay(entry.cellPointer.slot().bay(), p_item);
			}
		}
		else
		{
			// A bay reservation still leaves the slot to be reserved. A reservation of any other
			// type already covers the slot, so no second one is made.
			if (reservation == null || reservation.getType() == RackReservation.Type.BAY)
			{
				controller.reserveSlot(entry.cellPointer.slot(), p_item);
			}
		}

		// The slot position is computed only after the reservation above, once the cell pointer is
		// final.
		entry.computeSlotPosition(p_item);

		// The entry is stored before onEnter, so callbacks that look the agent up through getEntry
		// find it. Agents are put here only, so agents still waiting to seize have no entry.
		agentStates.put(p_item, entry);
		RackItemExtension.ext(p_item).saveSpeed();
		onEnter(p_item);
	}

	private void removeAgent(Delay<T> p_block, T p_item)
	{
		onRemove(p_item);
	}

	private double zeroStoringDelay(Delay<T> p_block, T p_item)
	{
		return 0D;
	}

	private void seizeResource(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedResource(TransporterItemUtils.getSeizedTransporter(p_item));
	}

	private double zeroSeizeDelay(Delay<T> p_block, T p_item)
	{
		return 0D;
	}

	private void startSeizeResource(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		Agent seized = findSeizedResource(p_item);
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedResource(seized);
		// The item moves at the seized resource's speed before onSeizeResource runs, so the
		// callback sees the item at that speed.
		p_item.setSpeed(seized.getSpeed(MPS));
		onSeizeResource(p_item, seized);
		AgentState entry = getEntry(p_item);
		entry.elapsed = p_item.getSpeed();
		p_item.setSpeed(seized.getSpeed());
	}

	private double getSeizeDelay(Delay<T> p_block, T p_item)
	{
		// A negative seize delay is clamped, so -2 gives 0.
		return Math.max(0D, computeSeizeDelay(p_item));
	}

	private void startLoading(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		StorageResourceManagementUnit seizedSRMUnit = ext.getSeizedSRMUnit();

		CraneItemExtension craneItemExtension = CraneItemExtension.ext(p_item);
		Crane craneA = craneItemExtension.getCrane();
		// The crane is marked as loading before onLoadingStartSRM, so the callback sees the
		// crane's new state.
		getSettings().craneController(craneA).registerLoadingState(craneA);

		onLoadingStartSRM(p_item, seizedSRMUnit);
	}

	private void finishLoading(Delay<T> p_block, T p_item)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		StorageResourceManagementUnit seizedSRMUnit = ext.getSeizedSRMUnit();
		onLoadingFinishedSRM(p_item, seizedSRMUnit);
	}

	private void removeDelivered(Delay<T> p_block, T p_item)
	{
		onRemove(p_item);
	}

	private double getCraneX(MoveByCrane<T> p_block, T p_item)
	{
		return getTargetPoint(p_item).getX();
	}

	private double getCraneY(MoveByCrane<T> p_block, T p_item)
	{
		return getTargetPoint(p_item).getY();
	}

	private double getCraneZ(MoveByCrane<T> p_block, T p_item)
	{
		return getTargetPoint(p_item).getZ();
	}

	private Level getCraneLevel(MoveByCrane<T> p_block, T p_item)
	{
		return getEntry(p_item).cellPointer.getStorage().getLevel();
	}

	private double craneTravelTime(MoveByCrane<T> p_block, T p_item, Crane p_crane)
	{
		return computeCraneTime(p_crane);
	}

	private void removeByCrane(MoveByCrane<T> p_block, T p_item)
	{
		onRemove(p_item);
	}

	private SelectOutputOut selectOutput(SelectOutputIn<Agent> p_block, Agent p_item)
	{
		return selectOutputFor(p_item);
	}

	private double getUnloadingTime(Delay<T> p_block, T p_item)
	{
		// A negative unloading time is clamped to 0 rather than reported.
		return Math.max(0, computeUnloadingTime(p_item));
	}

	private void startStorage(Delay<T> p_block, T p_item, double p_delayInSeconds)
	{
		CraneItemExtension craneItemExtension = CraneItemExtension.ext(p_item);
		Crane craneA = craneItemExtension.getCrane();
		// The crane is marked as unloading before the callback. The callback gets the delay in
		// seconds and the reserved cell.
		getSettings().craneController(craneA).registerUnloadingState(craneA);

		RackItemExtension ext = RackItemExtension.ext(p_item);
		CellPointer reservedCell = ext.getReservedCell();
		StorageCell cell = reservedCell.getStorage().getCell(reservedCell.getUnit(),
				reservedCell.getBay(),
				reservedCell.getLevel(),
				reservedCell.getDepth());

		onStorageStartSRM(p_item, findSeizedSRMUnit(p_item), p_block.delayTime(p_item, TimeUnits.SECOND), cell);
	}

	private void finishStorage(Delay<T> p_block, T p_item)
	{
		CraneItemExtension craneItemExtension = CraneItemExtension.ext(p_item);
		craneItemExtension.getCrane();
		onStorageFinished(p_item);
	}

	private ReleaseCrane.CraneReleaseMovingPolicy releaseMovingPolicy3(ReleaseCrane<T> ca, Crane p_resource)
	{
		// The crane must be a StorageResourceManagementUnit; any other crane type fails the cast.
		return toCraneReleaseMovingPolicy(releaseMovingPolicySRM((StorageResourceManagementUnit) p_resource));
	}

	private double releaseCraneTime(ReleaseCrane<T> ca, T p_item, Crane p_resource)
	{
		return computeCraneTime(p_resource);
	}

	private void clearSeizedSRMUnit(ReleaseCrane<T> p_block, T p_item)
	{
		RackItemExtension ext = RackItemExtension.ext(p_item);
		ext.setSeizedSRMUnit(null);
	}

	private void releaseSRMUnit(ReleaseCrane<T> p_block, T p_item, Crane p_resource)
	{
		// A crane that is not a storage resource management unit is left alone: it is neither
		// freed nor reported.
		if (p_resource != null && (!(p_resource instanceof StorageResourceManagementUnit)))
			return;
		StorageResourceManagementUnit unit = (StorageResourceManagementUnit) p_resource;
		freeSRMUnit(p_item, unit);
		onReleaseSRM(p_item, unit);

	}

	@Override
	@MireMexInternalAPI
	public Agent suspend(Agent agent)
	{
		Agent suspended = null;
		// Agents waiting in the rack bay queue are suspended there first, whatever the resource
		// type. The blocks below are tried only when the queue did not hold the agent.
		suspended = rackBayQueue.suspend(agent);
		if (suspended != null)
			return suspended;
		if (useAlreadySeized)
		{
			error(MHLMessages.Common.CANNOT_SUSPEND_AGENT_WITH_ALREADY_SEIZED_RESOURCE.format(agent));
		}
		else
		{
			// cases: 1 - transporter, 2 - resource pool, 3 - crane, 4 - no resource
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					suspended = seize.suspend(agent);
					if (suspended == null)
					{
						suspended = moveToBay.suspend(agent);
						if (suspended == null)
							MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
					}
					break;
				case 1:
					suspended = seizeTrans.suspend(agent);
					if (suspended == null)
					{
						MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
					}
					break;
				case 3:
					// For a crane the agent may be in any step of the crane flow, so each block is
					// asked in flow order until one holds it.
					suspended = seizeCr.suspend(agent);
					if (suspended == null)
					{
						suspended = loadingCrane.suspend(agent);
						if (suspended == null)
						{
							suspended = moveByCrane.suspend(agent);
							if (suspended == null)
							{
								suspended = unloadingCrane.suspend(agent);
								if (suspended == null)
								{
									suspended = moveToCellByCrane.suspend(agent);
									if (suspended == null)
										MHLLogger.warning(Store.class, "Can't suspend agent=%s", agent);
								}
							}
						}
					}
					break;
				case 4:
					error(MHLMessages.Common.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.format(agent));
					break;
				default:
					break;
			}
		}

		return null;
	}

	@Override
	public Agent remove(Agent agent)
	{
		// The blocks are probed with short-circuit OR, so probing stops at the first block that
		// held the agent and no later block is asked.
		boolean inRemoveBlocks = false;
		if (releaseTrans.remove(agent) != null ||
				seizeTrans.remove(agent) != null ||
				seize.remove(agent) != null ||
				seizeCr.remove(agent) != null ||
				moveToCellByCrane.release.remove(agent) != null ||
				rackBayQueue.remove(agent) != null ||
				WA_1.remove(agent) != null
		)
		{
			inRemoveBlocks = true;
		}
		if (loadingCrane.remove(agent) != null ||
				moveByCrane.remove(agent) != null ||
				unloadingCrane.remove(agent) != null ||
				moveToCellByCrane.remove(agent) != null
		)
		{
			inRemoveBlocks = true;
		}
		// This block is probed on its own because an agent removed from moveToBay already holds
		// units from the seize step, and those units are released here.
		if (moveToBay.remove(agent) != null)
		{
			inRemoveBlocks = true;
			release.releaseUnitsOf(agent);
		}
		AgentState entry = getEntry(agent);
		// An agent is taken out only when a block gave it up and it has a state entry. Its
		// reservation is then dropped, its rack extension detached and its entry removed, in that
		// order, while the entry still gives the storage.
		if (inRemoveBlocks && entry != null)
		{
			StorageController controller = getStorageController(entry.cellPointer.getStorage());
			controller.unreserve(agent);
			//detach the rack extension from the item
			RackItemExtension ext = agent.tryExt(RackItemExtension.class);
			agent.removeExt_xjal(ext);
			agentStates.values().remove(entry);
			return agent;
		}
		else
		{
			RackItemExtension ext = RackItemExtension.ext(agent);
			// An agent still inside a put cannot be removed; the call warns and returns null, and
			// nothing is unreserved.
			if (ext.isInsidePutInternal())
			{
				MHLLogger.warning(Store.class, MHLMessages.RackItem.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.message(), agent);
				return null;
			}
			// The agent is known to this block but sits in no block that allows removal, so it
			// stays and only a warning is logged.
			if (agentStates.containsKey(agent))
			{
				MHLLogger.warning(Store.class, MHLMessages.Common.CANNOT_REMOVE_AGENT_BEING_DELIVERED.text(), agent);
			}
			return null;
		}
	}

	private AgentState createEntry(T p_item)
	{
		AgentState state = new AgentState(p_item);
		// With "Use already seized resources" on, the agent must bring a transporter or a seized
		// resource; otherwise storing stops with an error.
		if (useAlreadySeized)
		{
			boolean hasTransporter = TransporterItemUtils.getSeizedTransporter(p_item) != null;
			if (!hasTransporter && findSeizedResource(p_item) == null)
				throw error("Impossible to store item in block [%s] because the agent [%s] has no seized resources or transporters. Consider seizing a resource/agent within the block by switching \"Use already seized resources\" off.", this, p_item);
		}
		else
		{
			if (resourceType == RESOURCE_PML)
			{
				state.resourcePool = resourcePool(p_item);
				if (state.resourcePool == null)
				{
					error(MHLMessages.Common.ARGUMENT_IS_NULL.format("resourcePool"));
				}
			}
			if (resourceType == RESOURCE_TRANSPORTER)
			{
				state.fleet = fleet(p_item);
				if (state.fleet == null)
				{
					error(MHLMessages.Common.ARGUMENT_IS_NULL.format("fleet"));
				}
			}
		}
		// With a specific slot no storage is asked for, so unitAggregator stays null and the
		// pointer comes from pointerForStorage.
		if (slottingPolicy != SP_SPECIFIC_SLOT)
		{
			state.unitAggregator = storage(p_item);
			if (state.unitAggregator == null)
			{
				error(MHLMessages.Common.ARGUMENT_IS_NULL.format("storage"));
			}
		}

		// A storage system lets the policy choose among its storages; anything else is treated as
		// a single storage.
		if (state.unitAggregator instanceof StorageSystem)
		{
			StorageSystem sSystem = (StorageSystem) state.unitAggregator;
			state.cellPointer.set(slottingPolicy.pointerForSystem(this, p_item, sSystem));
		}
		else
		{
			Storage st = (Storage) state.unitAggregator;
			state.cellPointer.set(slottingPolicy.pointerForStorage(this, p_item, st));
		}

		return state;
	}

	private AgentState getEntry(Agent p_item)
	{
		return agentStates.get(p_item);
	}

	private StorageController getStorageController(Storage storage)
	{
		return getSettings().storageController(storage);
	}

	private Storage selectStorage(Agent p_item, StorageSystem p_storageSystem)
	{
		// The first accessible storage in collection order is used. No accessible storage, or a
		// null collection, is an error.
		Collection<Storage> accessible = p_storageSystem.getAccessibleStorages(p_item);
		if (accessible == null || accessible.isEmpty())
		{
			error(MHLMessages.Common.NO_AVAILABLE_CELLS_IN_RANGE.format(p_storageSystem.getName()));
		}

		return accessible.iterator().next();
	}

	private void findNextSlot(Agent agent, SlotPointer slot)
	{
		StorageController controller = getSettings().storageController(slot.getStorage());
		// Cell accessibility is checked unless the storage markup says to ignore it.
		SlotPointer pointerInUnit = controller.findNextAvailableSlotInUnit(slot.getUnit(), agent, !controller.markup.isIgnoreCellAccessibility());
		if (pointerInUnit == null)
		{
			// The unit is highlighted before the error so the full unit can be seen in the model.
			RackModuleHelper.highlightUnit(slot.getStorage(), slot.getUnit());
			error(MHLMessages.Common.NO_AVAILABLE_CELLS_IN_RANGE.format(RackModuleHelper.unitToString(slot.getStorage(), slot.getUnit())));
		}
		slot.set(pointerInUnit);
	}

	private int findRackIndex(Agent p_item, Storage p_storage)
	{
		// The search covers every rack, with both ends included; for 4 racks the range is 0 to 3.
		return findRackIndexInRange(p_item, p_storage, 0, p_storage.getNumberOfRacks() - 1);
	}

	private Storage selectRandomStorage(Agent p_item, StorageSystem p_storageSystem)
	{
		// No accessible storage, or a null collection, is an error; otherwise one accessible
		// storage is chosen at random.
		Collection<Storage> accessible = p_storageSystem.getAccessibleStorages(p_item);
		if (accessible == null || accessible.isEmpty())
		{
			error(MHLMessages.Common.NO_AVAILABLE_CELLS_IN_RANGE.format(p_storageSystem.getName()));
		}
		return randomFrom(accessible);
	}

	/**
	 * Returns number of agents currently in block.
	 *
	 * @return current number of agents in block.
	 */
	public int size()
	{
		// Agents still waiting to seize a resource are not counted.
		return agentStates.size();
	}

	/**
	 * Compute storing time using {@link #storingTime(Agent, StorageSystem, Storage, StorageCell, Agent, TimeUnits)} function.
	 *
	 * @param p_item      agent to store
	 * @param p_cellPointer pointer to the cell
	 */

	private double getStoringTime(Agent p_item, CellPointer p_cellPointer)
	{
		StorageSystem storageSystem = (StorageSystem) p_cellPointer.getStorage().getStorageSystem();
		Storage storage = p_cellPointer.getStorage();
		RackItemExtension ext = RackItemExtension.ext(p_item);
		Agent resource = ext.getSeizedResource();
		StorageCell cell = p_cellPointer.getStorage().getCell(
				p_cellPointer.getUnit(),
				p_cellPointer.getBay(),
				p_cellPointer.getLevel(),
				p_cellPointer.getDepth());
		// The time is asked for in seconds, so the result is compared and returned in seconds.
		double delayInSeconds = storingTime(p_item, storageSystem, storage, cell, resource, TimeUnits.SECOND);
		// A negative storing time is an error; unlike the seize and unloading delays, it is not
		// clamped to zero.
		if (delayInSeconds < 0)
		{
			error(MHLMessages.Common.INVALID_PARAMETER_VALUE.format("delayTime", delayInSeconds));
		}
		return delayInSeconds;
	}

	/**
	 * Chooses the exit through which the agent goes to seize its resource.
	 */
	private SelectOutputOut getSeizeOutput(Agent p_item)
	{
		if (useAlreadySeized)
		{
			// An agent that holds a transporter always goes to the transporter exit, even if it
			// also holds other resources.
			boolean hasTransporter = TransporterItemUtils.getSeizedTransporter(p_item) != null;
			if (hasTransporter)
				return transporterAlreadySeized;
			else
				return pmlAlreadySeized;
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					return resourceSeize;
				case 1:
					return transporterSeize;
				case 3:
					return craneSeize;
				default:
					// Any resource type not matched above goes out with no resource.
					return withoutResource;
			}
		}
	}

	private SelectOutputOut getReleaseOutput(Agent p_item)
	{
		if (useAlreadySeized)
		{
			boolean hasTransporter = TransporterItemUtils.getSeizedTransporter(p_item) != null;
			if (hasTransporter)
				return transporterRelease;
			else
				return resourceRelease;
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					return resourceRelease;
				case 1:
					// Transporter release happens only if the agent really holds a transporter;
					// otherwise it leaves through the no-resource exit.
					return TransporterItemUtils.getSeizedTransporter(p_item) != null ? transporterRelease : withoutResourceExit;
				case 3:
					return craneRelease;
				case 4:
					return withoutResourceExit;
			}
		}
		return withoutResourceExit;
	}

	@Override
	@MireMexInternalAPI
	public Agent resume(Agent agent)
	{
		Agent resumed = null;
		resumed = rackBayQueue.resume(agent);
		if (resumed != null)
			return resumed;
		if (useAlreadySeized)
		{
			error(MHLMessages.Common.CANNOT_RESUME_AGENT_WITH_ALREADY_SEIZED_RESOURCE.format(agent));
		}
		else
		{
			// cases: 1 - transporter, 2 - resource pool, 3 - crane, 4 - no resource
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					resumed = seize.resume(agent);
					if (resumed == null)
					{
						resumed = moveToBay.resume(agent);
						if (resumed == null)
							MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
					}
					break;
				case 1:
					resumed = seizeTrans.resume(agent);
					if (resumed == null)
					{
						MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
					}
					break;
				case 3:
					resumed = seizeCr.resume(agent);
					if (resumed == null)
					{
						resumed = loadingCrane.resume(agent);
						if (resumed == null)
						{
							resumed = moveByCrane.resume(agent);
							if (resumed == null)
							{
								resumed = unloadingCrane.resume(agent);
								if (resumed == null)
								{
									resumed = moveToCellByCrane.resume(agent);
									if (resumed == null)
										MHLLogger.warning(Store.class, "Can't resume agent=%s", agent);
								}
							}
						}
					}
					break;
				case 4:
					error(MHLMessages.Common.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.format(agent));
					break;
				default:
					break;
			}
		}
		return null;
	}

	private void selectRandomSlot(Agent agent, SlotPointer targetCell)
	{
		Storage storage = targetCell.getStorage();
		StorageController controller = getSettings().storageController(storage);
		Collection<SlotPointer> pointers;
		if (storage.getServiceType() == STORAGE_SERVICE_TYPE_STACKER_CRANES)
		{
			// only the racks served by the crane that can reach the agent are considered
			StackerCraneSystem system = getStackerCraneSystem(storage);
			StackerCrane_xjal crane = getSettings().stackerCraneSystemController(system).findCrane(agent.getPosition(), null);
			if (crane == null)
			{
				error(MHLMessages.Common.AGENT_IS_NOT_ACCESSIBLE.format(agent.getName(), agent.getPosition()));
			}
			Pair<Integer, Integer> rackRange = MarkupUtils.getRackRange(storage, crane.markup.getIndex());
			pointers = controller.getAvailableSlotsInRackRange(agent, rackRange.getFirst(), rackRange.getSecond());
		}
		else
		{
			pointers = controller.getAvailableSlots(agent);
		}

		// An empty set of free slots is an error naming the storage.
		if (pointers.isEmpty())
		{
			error(MHLMessages.Common.NO_AVAILABLE_CELLS_IN_RANGE.format(targetCell.getStorage().getName()));
		}

		targetCell.set(randomFrom(pointers));
	}

	/**
	 * Number of agents currently waiting to seize the resource.
	 */
	public int nWaitingForResource()
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method nWaitingForResource always returns 0 if \"Use already seized resources\" is switched on");
			return 0;
		}
		switch (resourceTypeSwitchTable()[resourceType.ordinal()])
		{
			case 2:
				return seize.size();
			case 1:
				return seizeTrans.size();
			case 3:
				// With a crane, agents waiting in the crane seize block are counted.
				return seizeCr.size();
			case 4:
				return 0;
		}
		return 0;
	}

	/**
	 * Recalculates resource choice conditions for a specific agent.
	 *
	 * @param p_p_agent agent to re-calculate
	 */
	public void recalculateResourceChoiceConditions(T p_p_agent)
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateResourceChoiceConditions does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateResourceChoiceConditions(p_p_agent);
					break;
				case 1:
					seizeTrans.recalculateResourceChoiceConditions(p_p_agent);
					break;
				// Cranes have no resource choice conditions, so this does nothing and raises no
				// warning.
				case 3:
					break;
				case 4:
					error(MHLMessages.Common.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.text());
					break;
			}
		}
	}

	/**
	 * Recalculates resource choice conditions of all agents waiting in the seize queue.
	 */
	public void recalculateResourceChoiceConditions()
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateResourceChoiceConditions does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateResourceChoiceConditions();
					break;
				case 1:
					seizeTrans.recalculateResourceChoiceConditions();
					break;
				// Cranes have no resource choice conditions, so this does nothing and raises no
				// warning.
				case 3:
					break;
				case 4:
					error(MHLMessages.Common.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.text());
					break;
			}
		}
	}

	/**
	 * Force recalculation of priority for an agent that is waiting to seize a resource.
	 * Only available when the block seizes resources of a resource pool; otherwise an error is raised.
	 */
	public void recalculateAgentPriority(T agent)
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculateAgentPriority does nothing if \"Use already seized resources\" is switched on", agent);
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculateAgentPriority(agent);
					break;
				default:
					error(MHLMessages.Common.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.text());
					break;
			}
		}
	}

	/**
	 * Force recalculation of priorities for ALL agents that are waiting to seize a resource.
	 * Only available when the block seizes resources of a resource pool; otherwise an error is raised.
	 */
	public void recalculatePriorities()
	{
		if (useAlreadySeized)
		{
			MHLLogger.warning(Store.class, "Method recalculatePriorities does nothing if \"Use already seized resources\" is switched on");
		}
		else
		{
			switch (resourceTypeSwitchTable()[resourceType.ordinal()])
			{
				case 2:
					seize.recalculatePriorities();
					break;
				default:
					error(MHLMessages.Common.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.text());
					break;
			}
		}
	}
}
