/*
 * Moves each incoming agent into a cell of a rack storage and then out through the out port. On
 * entry, the zero-time WA_1 delay builds a StorageRecord for the agent (chosen storage and slot,
 * target position, and resource pool or fleet), reserves the slot or bay, and files the record in
 * agentRecords, where every later callback looks it up. selectOutputIn1 then routes the agent by
 * resourceType: to a transporter branch (seizeTrans, loading, moveToBayT), a resource-pool branch
 * (seize, moveToBay) or a no-resource branch (moveToBay). All branches meet at rackBayQueue, which
 * waits for the bay and fixes the exact cell before rackPutInternal places the agent.
 * selectOutputIn2 picks the matching release, and plainTransfer finally fires onExit and drops the
 * record.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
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
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.modules.rack_system_module.RackReservation;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * The Store block puts agents into rack storages.
 * <p/>
 * The workflow of entering an incoming agent into Store is as follows:
 * <ul>
 * <li>Choose a slot for the agent, according to the given {@link Store.SlottingPolicy}</li>
 * <li>Seize a resource for the agent, depending on the selected {@link RackResourceType}</li>
 * <li>Move the agent to the selected storage and wait (if necessary) until its bay is accessible</li>
 * <li>Store the agent into the cell.</li>
 * </ul>
 *
 * According to the {@link #moveAgentTo} parameter, agents are either delivered to the cell or stay
 * in the aisle for the storing time.
 * </p>
 */
public class Store<T extends Agent> extends MHLBlock_xjal
{

	/**
	 * Type of agent slotting.
	 */
	public enum SlottingPolicy
	{

		/**
		 * According to storage
		 */
		SP_ACCORDING_TO_STORAGE,

		/**
		 * Into random available slot according to storage
		 */
		SP_RANDOM_AVAILABLE,

		/**
		 * Into specific slot
		 */
		SP_SPECIFIC_SLOT;

		/**
		 * Chooses the target slot when storage(agent) returned a whole StorageSystem. The two
		 * storage-based policies first narrow the system to one Storage: the first available one,
		 * or a random available one. They then pick a slot inside that Storage. SP_SPECIFIC_SLOT
		 * ignores the system and takes slot(agent) directly.
		 */
		SlotPointer selectSlot(Store store, Agent agent, StorageSystem system)
		{
			switch (this) {
				case SP_ACCORDING_TO_STORAGE: {
					// pickStorageFromSystem takes the first storage in the iteration order of the
					// system's available storages. If several storages qualify, the choice depends
					// on that collection's order.
					Storage storage = store.pickStorageFromSystem(agent, system);
					return slotInStorage(store, storage, agent);
				}
				case SP_RANDOM_AVAILABLE: {
					Storage storage = store.pickRandomStorageFromSystem(agent, system);
					return randomSlotInStorage(store, storage, agent);
				}
				case SP_SPECIFIC_SLOT:
					return slotOf(store, agent);
				// Each of the three constants has its own case, so none of them reaches this
				// branch. If it runs, it reports an error and returns null, which
				// createStorageRecord would hand to cellPointer.set.
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		/**
		 * Same choice when storage(agent) returned a single Storage. This overload also runs when
		 * SP_SPECIFIC_SLOT left the record's storage null: null is never an instance of
		 * StorageSystem, so createStorageRecord lands here, and slotOf never reads the storage
		 * argument.
		 */
		SlotPointer selectSlot(Store store, Agent agent, Storage storage)
		{
			switch (this) {
				case SP_ACCORDING_TO_STORAGE:
					return slotInStorage(store, storage, agent);
				case SP_RANDOM_AVAILABLE:
					return randomSlotInStorage(store, storage, agent);
				case SP_SPECIFIC_SLOT:
					return slotOf(store, agent);
				default:
					store.error("Unsupported slotting policy: %s", this);
					return null;
			}
		}

		/**
		 * Takes the slot given by the user's slot(agent) method. The result is cast to
		 * SlotPointer, so slot() must return a SlotPointer instance; any other StorageSlot
		 * implementation fails the cast with a ClassCastException. A null slot is reported through
		 * store.error before the cast.
		 */
		private SlotPointer slotOf(Store store, Agent agent)
		{
			StorageSlot slot = store.slot(agent);
			if (slot == null) {
				store.error("Slot is null");
			}
			return (SlotPointer)slot;
		}

		/**
		 * Builds a pointer for the first rack in the storage that has a free cell for the agent,
		 * then asks the storage controller for a free slot inside that rack. The unit must be set
		 * before findSlotForAgent, because that search covers only slotPointer.getUnit(). Example:
		 * racks 0 and 1 are full and rack 2 has space, so the unit becomes 2 and the slot is
		 * searched only in rack 2.
		 */
		private SlotPointer slotInStorage(Store store, Storage storage, Agent agent)
		{
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			pointer.setUnit(store.findRackForAgent(agent, storage));
			store.findSlotForAgent(agent, pointer);
			return pointer;
		}

		/**
		 * Unlike slotInStorage, no rack index is chosen beforehand. pickRandomSlot picks among
		 * every slot the storage controller reports as available for the agent and copies the
		 * chosen one into the pointer.
		 */
		private SlotPointer randomSlotInStorage(Store store, Storage storage, Agent agent)
		{
			SlotPointer pointer = new SlotPointer();
			pointer.setStorage(storage);
			store.pickRandomSlot(agent, pointer);
			return pointer;
		}
	}

	/**
	 * Put item into a slot chosen according to storage
	 */
	public static final SlottingPolicy SP_ACCORDING_TO_STORAGE = SlottingPolicy.SP_ACCORDING_TO_STORAGE;
	/**
	 * Put item into random available slot according to storage
	 */
	public static final SlottingPolicy SP_RANDOM_AVAILABLE = SlottingPolicy.SP_RANDOM_AVAILABLE;
	/**
	 * Put item into specific slot
	 */
	public static final SlottingPolicy SP_SPECIFIC_SLOT = SlottingPolicy.SP_SPECIFIC_SLOT;


	/**
	 * Where the agent itself ends up while being stored. With AGENT_DESTINATION_AISLE,
	 * onRackPutEnter computes a storing time and calls onStorageStart, and onRackPutExit calls
	 * onStorageFinished. With AGENT_DESTINATION_CELL neither callback runs, and the recorded
	 * storing time stays -1.
	 */
	public enum AgentDestination
	{
		AGENT_DESTINATION_CELL,
		AGENT_DESTINATION_AISLE
	}

	/**
	 * Do not use resource to move agent to the storage.
	 */
	public static final RackResourceType RESOURCE_NONE = RackResourceType.RESOURCE_NONE;
	/**
	 * Move agent to storage by a transporter.
	 */
	public static final RackResourceType RESOURCE_TRANSPORTER = RackResourceType.RESOURCE_TRANSPORTER;
	/**
	 * Use some material handling resource to move agent to the storage.
	 */
	public static final RackResourceType RESOURCE_PML = RackResourceType.RESOURCE_PML;
	/**
	 * Aliases for the ReleaseTransporter destination kinds. The chosen one is stored in
	 * releaseDestinationType and from there copied into releaseTrans.destinationType.
	 */
	public static final ReleaseTransporter.DestinationType RELEASE_PATH = ReleaseTransporter.DEST_PATH;
	public static final ReleaseTransporter.DestinationType RELEASE_ATTRACTOR = ReleaseTransporter.DEST_ATTRACTOR;
	public static final ReleaseTransporter.DestinationType RELEASE_NODE = ReleaseTransporter.DEST_NODE;
	public static final ReleaseTransporter.DestinationType RELEASE_XYZ = ReleaseTransporter.DEST_XYZ;
	public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR = ReleaseTransporter.DEST_CONVEYOR;
	public static final ReleaseTransporter.DestinationType RELEASE_POSITION_ON_CONVEYOR = ReleaseTransporter.DEST_POSITION_ON_CONVEYOR;
	public static final ReleaseTransporter.DestinationType RELEASE_CONVEYOR_STATION = ReleaseTransporter.DEST_CONVEYOR_STATION;
	/**
	 * Units are busy during wrap-up.
	 */
	public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
	/**
	 * Units are idle during wrap-up.
	 */
	public static final ResourceUsageState USAGE_IDLE = ResourceUsageState.USAGE_IDLE;
	/**
	 * Wrap-up is not counted in the units utilization.
	 */
	public static final ResourceUsageState USAGE_NOT_COUNTED = ResourceUsageState.USAGE_NOT_COUNTED;
	/**
	 * Wrap-up work cannot be preempted
	 */
	public static final ResourcePreemptionPolicy WPP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;
	/**
	 * Wrap-up work is terminated when preempted
	 */
	public static final ResourcePreemptionPolicy WPP_TERMINATE = ResourcePreemptionPolicy.PP_TERMINATE;
	/**
	 * Wrap-up is always performed.
	 */
	public static final WrapUpPolicy WRAP_UP_ALWAYS = WrapUpPolicy.WRAP_UP_ALWAYS;
	/**
	 * In this mode wrap-up only for units without tasks in queue
	 */
	public static final WrapUpPolicy WRAP_UP_IF_NO_TASKS = WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
	/**
	 * Wrap-up competes with other tasks on priority basis
	 */
	public static final WrapUpPolicy WRAP_UP_PRIORITY_BASED = WrapUpPolicy.WRAP_UP_PRIORITY_BASED;
	/**
	 * The transporter returns to its home position after release.
	 */
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = ReleaseTransporter.MP_RETURNS_TO_HOME;
	/**
	 * The transporter returns to the nearest home position after release.
	 */
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME = ReleaseTransporter.MP_RETURNS_TO_NEAREST_HOME;
	/**
	 * The transporter stays where it is after release.
	 */
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS = ReleaseTransporter.MP_STAYS_WHERE_IT_IS;
	/**
	 * The transporter moves to the given destination after release.
	 */
	public static final ReleaseTransporter.TransporterReleaseMovingPolicy MP_GO_TO = ReleaseTransporter.MP_GO_TO;
	/**
	 * The transporter returns each time it is released
	 */
	public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_EACH_TIME = ReleaseTransporter.RP_EACH_TIME;
	/**
	 * The transporter returns only if it has no other tasks
	 */
	public static final ReleaseTransporter.TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = ReleaseTransporter.RP_IF_NO_OTHER_TASKS;

	/**
	 * The task is not preempted
	 */
	public static final TaskPreemptionPolicy RPP_NO_PREEMPTION = TaskPreemptionPolicy.PP_NO_PREEMPTION;
	/**
	 * Seize any other suitable resource when preempted
	 */
	public static final TaskPreemptionPolicy RPP_SEIZE_ANY_RESOURCE = TaskPreemptionPolicy.PP_SEIZE_ANY_RESOURCE;
	/**
	 * Wait for the original resource when preempted
	 */
	public static final TaskPreemptionPolicy RPP_WAIT_FOR_ORIGINAL_RESOURCE = TaskPreemptionPolicy.PP_WAIT_FOR_ORIGINAL_RESOURCE;

	/**
	 * Select some suitable unit.
	 */
	public static final ResourceSelectionMode RESOURCE_SELECTION_SOME_UNIT = ResourceSelectionMode.RESOURCE_SELECTION_SOME_UNIT;
	/**
	 * According to nearest unit distance
	 */
	public static final ResourceSelectionMode RESOURCE_SELECTION_NEAREST = ResourceSelectionMode.RESOURCE_SELECTION_NEAREST;
	/**
	 * According to given comparison condition
	 */
	public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_COMPARISON = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_COMPARISON;
	/**
	 * According to given rating value
	 */
	public static final ResourceSelectionMode RESOURCE_SELECTION_BASED_ON_RATING_VALUE = ResourceSelectionMode.RESOURCE_SELECTION_BASED_ON_RATING_VALUE;
	/**
	 * Agent.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_AGENT = SeizeTransporter.DEST_AGENT;
	/**
	 * Path.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_PATH = SeizeTransporter.DEST_PATH;
	/**
	 * Attractor.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_ATTRACTOR = SeizeTransporter.DEST_ATTRACTOR;
	/**
	 * Node.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_NODE = SeizeTransporter.DEST_NODE;
	/**
	 * XYZ location.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_XYZ = SeizeTransporter.DEST_XYZ;
	/**
	 * Conveyor
	 */
	public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR = SeizeTransporter.DEST_CONVEYOR;
	/**
	 * Position on conveyor.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_POSITION_ON_CONVEYOR = SeizeTransporter.DEST_POSITION_ON_CONVEYOR;
	/**
	 * Station.
	 */
	public static final SeizeTransporter.DestinationType PICKUP_CONVEYOR_STATION = SeizeTransporter.DEST_CONVEYOR_STATION;

	/**
	 * Pick any available transporter
	 */
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SOME_TRANSPORTER = SeizeTransporter.DISPATCHING_POLICY_SOME_TRANSPORTER;
	/**
	 * According to nearest transporter distance
	 */
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_NEAREST = SeizeTransporter.DISPATCHING_POLICY_NEAREST;
	/**
	 * According to given comparison condition
	 */
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_COMPARISON = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_COMPARISON;
	/**
	 * According to given rating value
	 */
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_BASED_ON_RATING_VALUE = SeizeTransporter.DISPATCHING_POLICY_BASED_ON_RATING_VALUE;
	/**
	 * According to shortest path length
	 */
	public static final SeizeTransporter.DispatchingPolicy DISPATCHING_POLICY_SHORTEST_PATH = SeizeTransporter.DISPATCHING_POLICY_SHORTEST_PATH;

	/**
	 * The task is not preempted
	 */
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_NO_PREEMPTION = SeizeTransporter.PP_NO_PREEMPTION;
	/**
	 * Seize any other suitable transporter when preempted
	 */
	public static final SeizeTransporter.TransporterTaskPreemptionPolicy TPP_SEIZE_ANY_RESOURCE = SeizeTransporter.PP_SEIZE_ANY_RESOURCE;

	/**
	 * Aliases of the AgentDestination values used for moveAgentTo. They are compared by identity
	 * in StorageRecord.recordAisleGoal, onRackPutEnter and onRackPutExit.
	 */
	public static final AgentDestination AGENT_DESTINATION_CELL = AgentDestination.AGENT_DESTINATION_CELL;
	public static final AgentDestination AGENT_DESTINATION_AISLE = AgentDestination.AGENT_DESTINATION_AISLE;

	// *** Fields ***************************************************************************************

	public RackResourceType resourceType;

	/**
	 * Kind of pickup point for seizeTrans. It is copied into seizeTrans in
	 * configureSeizeTransporter and pushed again by propagateSeizeDestinationType whenever
	 * set_seizeDestinationType changes it.
	 */
	public SeizeTransporter.DestinationType seizeDestinationType;

	/**
	 * Policy used by createStorageRecord to choose a slot. SP_SPECIFIC_SLOT also skips the
	 * storage(agent) call. A run-time change through set_slottingPolicy reports an error.
	 */
	public SlottingPolicy slottingPolicy;

	/**
	 * Read live at every rack put, so it decides whether storingTime is computed and whether
	 * onStorageStart and onStorageFinished fire. A run-time change through set_moveAgentTo reports
	 * an error.
	 */
	public AgentDestination moveAgentTo;

	/**
	 * Release destination kind for the transporter branch. It is copied into releaseTrans at
	 * configuration and on every change through set_releaseDestinationType.
	 */
	public ReleaseTransporter.DestinationType releaseDestinationType;

	/**
	 * Defines whether released resource units return to their home position
	 */
	public boolean movingGoHome;

	/**
	 * Copied into seizeTrans.customizeTransporterChoice by configureSeizeTransporter and kept in
	 * sync by set_customizeTransporterChoice.
	 */
	public boolean customizeTransporterChoice;

	/**
	 * Dispatching policy of the seizeTrans block.
	 */
	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;

	/**
	 * If set, the resourceChoiceCondition function is used to define the suitable resource units.
	 */
	public boolean customizeResourceChoice;

	/**
	 * Holds one StorageRecord per agent currently inside the block, from WA_1 entry until
	 * plainTransfer entry or a successful remove(). size() is its entry count. Every embedded
	 * block's callback depends on the agent having an entry here; storageRecordOf returns null for
	 * an agent without one, and the callbacks would then fail on dereference.
	 */
	private LinkedHashMap<T, StorageRecord> agentRecords = new LinkedHashMap<T, StorageRecord>();

	/**
	 * Per-agent state for one storing operation. Being an inner class, it reads the block's
	 * fields: resourceTypeOfRecord copies resourceType once at construction, while moveAgentTo and
	 * resourceType are read live whenever its methods run.
	 */
	private class StorageRecord implements Serializable
	{
		/**
		 * Point the agent or its carrier moves to before rack put. For network-bound resources
		 * this is the path exit in front of the bay; otherwise it is the slot entrance. Set by
		 * computeStoragePosition at entry and read by every move block's destination getters.
		 */
		Position position;

		/**
		 * What storage(agent) returned. It stays null under SP_SPECIFIC_SLOT, which sends
		 * createStorageRecord to the Storage overload of selectSlot.
		 */
		RackUnitAggregator storage;

		/**
		 * Snapshot of the block's resourceType taken when the record is made;
		 * isTransporterResource tests this copy.
		 */
		RackResourceType resourceTypeOfRecord = resourceType;

		/**
		 * Set only when resourceType is RESOURCE_PML. seizeResourceSets offers this pool, alone,
		 * to seize.
		 */
		ResourcePool resourcePool;

		/**
		 * Set only for RESOURCE_TRANSPORTER. Its navigationType selects path-guided or free-space
		 * handling, and a non-null value makes onRackPutExit attach the transporter to its level
		 * again.
		 */
		TransporterFleet fleet;

		/**
		 * Target cell, holding storage, unit, bay, level and depth. At entry it is filled from the
		 * chosen slot, with level -1 for drive-in racks. When the agent leaves rackBayQueue it is
		 * overwritten with the cell actually reserved.
		 */
		CellPointer cellPointer = new CellPointer();

		/**
		 * Aisle storing time in seconds, or -1 when agents go into the cell. Recorded at rack put
		 * entry and returned as rackPutInternal's delay time.
		 */
		double storingTime;

		/**
		 * The resource's automatic horizontal rotation flag. It is saved at rack put entry, where
		 * rotation is switched off, and restored at rack put exit.
		 */
		boolean rotationAutomatic;

		/**
		 * storingTimeOf reads both the cell pointer and the seized resource. onRackPutEnter
		 * therefore calls this only after rackBayQueue has fixed the final cell.
		 */
		void recordAisleGoal(T agent)
		{
			if (moveAgentTo == AGENT_DESTINATION_AISLE) {
				storingTime = storingTimeOf(agent);
			} else {
				// Marks that no aisle storing time applies. storingTimeOf is not called in this
				// case, so the user's storingTime method never runs in cell mode.
				storingTime = -1;
			}
		}

		/**
		 * Decides where the carrier stops before rack put. Network-bound resources stop at the
		 * bay's path exit; free-space transporters, and PML or no-resource setups whose bay has no
		 * path exit, go to the slot entrance. Examples: a path-guided transporter with a path exit
		 * gets the path exit; a free-space transporter gets the slot entrance; RESOURCE_NONE
		 * without a path exit makes needsNoResource true and gets the slot entrance; RESOURCE_PML
		 * with a path exit gets the path exit.
		 */
		void computeStoragePosition(T agent)
		{
			if (!isFreeSpaceNavigation() && !needsNoResource()) {
				position = pathExitPosition();
				// PML and no-resource setups never arrive here with a null exit, because
				// needsNoResource is then true. A null here therefore comes from a transporter
				// record that is not in free-space mode, for example a path-guided transporter
				// whose bay has no path exit.
				if (position == null) {
					error(ErrorMessages.ErrorCode.FAILED_TO_STORE_AGENT_NO_NETWORK.format(
							agent,
							cellPointer.getStorage().getName(),
							cellPointer.getBay(),
							cellPointer.getUnit()));
				}
			} else {
				position = slotEntrancePosition();
			}
		}

		/**
		 * Tests the snapshot taken at record creation, not the block's current resourceType.
		 */
		private boolean isTransporterResource()
		{
			return (resourceTypeOfRecord == RESOURCE_TRANSPORTER);
		}

		/**
		 * False when fleet is null, so a transporter record without a fleet counts as neither
		 * path-guided nor free-space.
		 */
		private boolean isPathGuidedNavigation()
		{
			return isTransporterResource() && (fleet != null)
					&& (fleet.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION);
		}

		private boolean isFreeSpaceNavigation()
		{
			return isTransporterResource() && (fleet != null)
					&& (fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION);
		}

		/**
		 * True for PML or no-resource blocks when the bay has no path exit. In that case
		 * computeStoragePosition and isRackPutFreeSpace treat the move like a free-space
		 * transporter's.
		 */
		private boolean needsNoResource()
		{
			return ((resourceType == RESOURCE_PML) || (resourceType == RESOURCE_NONE))
					&& (pathExitPosition() == null);
		}

		/**
		 * Asks the storage's controller for the path exit of the record's unit and bay. Callers
		 * treat a null result as "no path exit".
		 */
		private Position pathExitPosition()
		{
			return storageController(cellPointer.getStorage()).getPathExit(cellPointer.getUnit(), cellPointer.getBay());
		}

		/**
		 * Slot entrance for the record's unit and bay, used as the stop point whenever the path
		 * exit does not apply.
		 */
		private Position slotEntrancePosition()
		{
			return storageController(cellPointer.getStorage()).getSlotEntranceRemove(
					cellPointer.getUnit(),
					cellPointer.getBay());
		}
	}

	/**
	 * Must be overridden when resourceType is RESOURCE_PML; for this null default,
	 * createStorageRecord reports ARGUMENT_IS_NULL for "resourcePool".
	 */
	public ResourcePool resourcePool(T agent)
	{
		return null;
	}

	/**
	 * Must be overridden when resourceType is RESOURCE_TRANSPORTER, which is the default type. For
	 * this null default, createStorageRecord reports ARGUMENT_IS_NULL for "fleet". seizeTrans also
	 * reads it through seizeTransporterFleet.
	 */
	public TransporterFleet fleet(T agent)
	{
		return null;
	}

	/**
	 * Loading time of the agent onto a seized transporter, in seconds. The default returns a new
	 * draw of triangular(0.5, 1, 1.5) on each call, so agents get independent loading times.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTime(T agent)
	{
		return triangular(0.5, 1, 1.5);
	}

	/**
	 * Converts the seconds value into the requested unit. Example: a 1-second draw requested in
	 * minutes comes back as 1/60, about 0.0167. delayLoadingTime asks for SECOND, so the loading
	 * delay receives the value unchanged.
	 */
	public final double loadingTime(T agent, TimeUnits timeUnits)
	{
		return SECOND.convertTo(loadingTime(agent), timeUnits);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_loadingTime()
	{
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_loadingTime()
	{
		return SECOND;
	}

	/**
	 * Pickup-point settings for seizeTrans. Each is forwarded by the matching seizeTransporter*
	 * method in createSeizeTransporter; the defaults return null, false or 0.
	 */
	public Path seizeDestinationPath(T agent, Agent transporter)
	{
		return null;
	}

	public boolean seizeDestinationPathOffsetFromBeginning(T agent, Agent transporter)
	{
		return false;
	}

	/**
	 * Offset in meters. The overload that takes a LengthUnits argument converts it, and
	 * seizeTransporterPathOffset requests METER, so seizeTrans gets the value as written.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double seizeDestinationPathOffset(T agent, Agent transporter)
	{
		return 0.0;
	}

	/**
	 * Example: an offset of 2 meters requested in centimeters comes back as 200.
	 */
	public final double seizeDestinationPathOffset(T agent, Agent transporter, LengthUnits lengthUnits)
	{
		return METER.convertTo(seizeDestinationPathOffset(agent, transporter), lengthUnits);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_seizeDestinationPathOffset()
	{
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_seizeDestinationPathOffset()
	{
		return METER;
	}

	public Attractor seizeDestinationAttractor(T agent, Agent transporter)
	{
		return null;
	}

	public Node seizeDestinationNode(T agent, Agent transporter)
	{
		return null;
	}

	public ConveyorPath seizeDestinationConveyor(T agent, Agent transporter)
	{
		return null;
	}

	public boolean seizeDestinationConveyorOffsetFromBeginning(T agent, Agent transporter)
	{
		return false;
	}

	/**
	 * Also in meters; seizeTransporterConveyorOffset requests METER, matching the METER units
	 * declared in createSeizeTransporter.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double seizeDestinationConveyorOffset(T agent, Agent transporter)
	{
		return 0.0;
	}

	public final double seizeDestinationConveyorOffset(T agent, Agent transporter, LengthUnits lengthUnits)
	{
		return METER.convertTo(seizeDestinationConveyorOffset(agent, transporter), lengthUnits);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_seizeDestinationConveyorOffset()
	{
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_seizeDestinationConveyorOffset()
	{
		return METER;
	}

	public PositionOnConveyor seizeDestinationPositionOnConveyor(T agent, Agent transporter)
	{
		return null;
	}

	public ConveyorStation seizeDestinationConveyorStation(T agent, Agent transporter)
	{
		return null;
	}

	/**
	 * Coordinates of an XYZ pickup point. All three default to 0, the origin.
	 */
	public double seizeDestinationX(T agent, Agent transporter)
	{
		return 0.0;
	}

	public double seizeDestinationY(T agent, Agent transporter)
	{
		return 0.0;
	}

	public double seizeDestinationZ(T agent, Agent transporter)
	{
		return 0.0;
	}

	/**
	 * Whether the XYZ pickup point lies in a network; defaults to false, with a null network and
	 * level below.
	 */
	public boolean seizeDestinationInNetwork(T agent, Agent transporter)
	{
		return false;
	}

	public INetwork seizeDestinationNetwork(T agent, Agent transporter)
	{
		return null;
	}

	public Level seizeDestinationLevel(T agent, Agent transporter)
	{
		return null;
	}

	/**
	 * Storage or storage system to put the agent into; required unless slottingPolicy is
	 * SP_SPECIFIC_SLOT. If it returns a StorageSystem, the slotting policy first picks one of that
	 * system's storages.
	 */
	public RackUnitAggregator storage(T agent)
	{
		return null;
	}

	/**
	 * Used only by SP_SPECIFIC_SLOT. The returned object must be a SlotPointer, and a null result
	 * is reported as an error.
	 */
	public StorageSlot slot(T agent)
	{
		return null;
	}

	/**
	 * Lift speed in meters per second, handed to rackPutInternal through rackPutLiftSpeed; the
	 * default is 0.2 m/s.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double elevationSpeed(Agent transporter, Agent agentInCell)
	{
		return 0.2;
	}

	/**
	 * Example: 0.2 m/s requested in km/h gives 0.72. rackPutLiftSpeed asks for MPS, so overrides
	 * written in m/s pass through unchanged.
	 */
	public final double elevationSpeed(Agent transporter, Agent agentInCell, SpeedUnits spUnits)
	{
		return MPS.convertTo(elevationSpeed(transporter, agentInCell), spUnits);
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_elevationSpeed()
	{
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_elevationSpeed()
	{
		return MPS;
	}

	/**
	 * Aisle storing time in seconds, consulted only when moveAgentTo is AGENT_DESTINATION_AISLE.
	 * storingTimeOf reports a negative result as INVALID_PARAMETER_VALUE. The resource argument is
	 * the seized resource, or null when none was seized.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double storingTime(Agent agent, StorageSystem system, Storage storage, StorageCell cell, Agent resource)
	{
		return 0.0;
	}

	/**
	 * storingTimeOf calls this overload with SECOND, so the user's value is used as seconds.
	 */
	public final double storingTime(Agent agent, StorageSystem system, Storage storage, StorageCell cell, Agent resource,
									TimeUnits timeUnits)
	{
		return SECOND.convertTo(storingTime(agent, system, storage, cell, resource), timeUnits);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_storingTime()
	{
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_storingTime()
	{
		return SECOND;
	}

	/**
	 * Task priority used by both seize and seizeTrans, so the same value applies whichever
	 * resource branch is active.
	 */
	public double priority(T agent)
	{
		return 0.0;
	}

	/**
	 * Also passed to both seize and seizeTrans.
	 */
	public boolean taskMayPreemptOtherTasks(T agent)
	{
		return true;
	}

	/**
	 * Passed only to seize in the PML branch; transporterTaskPreemptionPolicy supplies the policy
	 * for seizeTrans.
	 */
	public TaskPreemptionPolicy resourceTaskPreemptionPolicy(T agent)
	{
		return RPP_NO_PREEMPTION;
	}

	public SeizeTransporter.TransporterTaskPreemptionPolicy transporterTaskPreemptionPolicy(T agent)
	{
		return TPP_NO_PREEMPTION;
	}

	/**
	 * Release settings for releaseTrans, each forwarded by a releaseTransporter* method in
	 * createReleaseTransporter. The default sends the transporter home.
	 */
	public ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy(Agent transporter)
	{
		return MP_RETURNS_TO_HOME;
	}

	public Path releaseDestinationPath(Agent transporter)
	{
		return null;
	}

	/**
	 * Unlike the seize-side defaults, release path and conveyor offsets are counted from the
	 * beginning by default.
	 */
	public boolean releaseDestinationPathOffsetFromBeginning(Agent transporter)
	{
		return true;
	}

	/**
	 * In meters; releaseTransporterPathOffset requests METER.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double releaseDestinationPathOffset(Agent transporter)
	{
		return 0.0;
	}

	public final double releaseDestinationPathOffset(Agent transporter, LengthUnits lengthUnits)
	{
		return METER.convertTo(releaseDestinationPathOffset(transporter), lengthUnits);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_releaseDestinationPathOffset()
	{
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_releaseDestinationPathOffset()
	{
		return METER;
	}

	public Attractor releaseDestinationAttractor(Agent transporter)
	{
		return null;
	}

	public Node releaseDestinationNode(Agent transporter)
	{
		return null;
	}

	public ConveyorPath releaseDestinationConveyor(Agent transporter)
	{
		return null;
	}

	public boolean releaseDestinationConveyorOffsetFromBeginning(Agent transporter)
	{
		return true;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double releaseDestinationConveyorOffset(Agent transporter)
	{
		return 0.0;
	}

	public final double releaseDestinationConveyorOffset(Agent transporter, LengthUnits lengthUnits)
	{
		return METER.convertTo(releaseDestinationConveyorOffset(transporter), lengthUnits);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_releaseDestinationConveyorOffset()
	{
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_releaseDestinationConveyorOffset()
	{
		return METER;
	}

	public PositionOnConveyor releaseDestinationPositionOnConveyor(Agent transporter)
	{
		return null;
	}

	public ConveyorStation releaseDestinationConveyorStation(Agent transporter)
	{
		return null;
	}

	public double releaseDestinationX(Agent transporter)
	{
		return 0.0;
	}

	public double releaseDestinationY(Agent transporter)
	{
		return 0.0;
	}

	public double releaseDestinationZ(Agent transporter)
	{
		return 0.0;
	}

	public boolean releaseDestinationInNetwork(Agent transporter)
	{
		return false;
	}

	public INetwork releaseDestinationNetwork(Agent transporter)
	{
		return null;
	}

	public Level releaseDestinationLevel(Agent transporter)
	{
		return null;
	}

	/**
	 * By default the transporter returns only when it has no other tasks.
	 */
	public ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy(Agent transporter)
	{
		return RP_IF_NO_OTHER_TASKS;
	}

	/**
	 * Wrap-up settings for units released by release in the PML branch. By default a unit wraps up
	 * only if it has no queued tasks, at priority 0, cannot be preempted during wrap-up, and
	 * counts as busy.
	 */
	public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent unit)
	{
		return WRAP_UP_IF_NO_TASKS;
	}

	public double wrapUpTaskPriority(T agent, Agent unit)
	{
		return 0.0;
	}

	public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T agent, Agent unit)
	{
		return WPP_NO_PREEMPTION;
	}

	public ResourceUsageState wrapUpUsageState(T agent, Agent unit)
	{
		return USAGE_BUSY;
	}

	/**
	 * Transporter filter, reached by seizeTrans through seizeTransporterChoiceCondition. The
	 * default accepts every transporter.
	 */
	public boolean transporterChoiceCondition(T agent, Agent unit, TransporterFleet<?> fleet)
	{
		return true;
	}

	/**
	 * Reached through seizeTransporterComparison; the default answers false for every pair.
	 */
	public boolean transporterComparison(Agent unit1, Agent unit2, T agent)
	{
		return false;
	}

	/**
	 * Reached through seizeTransporterRating; the default rates every transporter 0.
	 */
	public double transporterRating(Agent unit, T agent)
	{
		return 0.0;
	}

	/**
	 * Unit filter, reached by seize through seizeResourceChoiceCondition. The default accepts
	 * every unit.
	 */
	public boolean resourceChoiceCondition(T agent, Agent unit, ResourcePool resourcePool)
	{
		return true;
	}

	/**
	 * The default lets seize take some suitable unit from the pool.
	 */
	public ResourceSelectionMode resourceSelectionMode(T agent, ResourcePool pool)
	{
		return RESOURCE_SELECTION_SOME_UNIT;
	}

	public double resourceRating(Agent unit, T agent)
	{
		return 0.0;
	}

	public boolean resourceComparison(Agent unit1, Agent unit2, T agent)
	{
		return false;
	}

	/**
	 * Called at the end of WA_1 entry, after the slot is chosen and reserved and the record
	 * stored.
	 */
	public void onEnter(T agent)
	{
	}

	/**
	 * Called after the unit is stored as the agent's seized resource in its RackItemExtension.
	 */
	public void onSeizeResource(T agent, Agent unit)
	{
	}

	/**
	 * Called after the transporter is stored as the agent's seized resource.
	 */
	public void onSeizeTransporter(T agent, Agent transporter)
	{
	}

	/**
	 * Called from seize's onPrepareUnit.
	 */
	public void onResourceArrived(T agent, Agent resource)
	{
	}

	/**
	 * Called when the agent enters the loading delay. The resource comes from RackItemExtension,
	 * so for transporters it is the one stored in onSeizeTransporterCallback.
	 */
	public void onLoadingStart(T agent, Agent resource)
	{
	}

	public void onLoadingFinished(T agent, Agent resource)
	{
	}

	/**
	 * Fires only in aisle mode, at rack put entry, with the storing time in seconds and the target
	 * cell.
	 */
	public void onStorageStart(T agent, Agent resource, double storingTime, StorageCell cell)
	{
	}

	/**
	 * Fires only in aisle mode, at rack put exit.
	 */
	public void onStorageFinished(T agent)
	{
	}

	/**
	 * Called by release for each unit it releases.
	 */
	public void onReleaseResource(T agent, Agent unit)
	{
	}

	public void onReleaseTransporter(T agent, Agent transporter)
	{
	}

	/**
	 * Called when the agent enters plainTransfer, just before its record is dropped. The cell is
	 * looked up from the final cell pointer, and the system is the storage's StorageSystem.
	 */
	public void onExit(T agent, StorageSystem system, StorageCell cell)
	{
	}

	/**
	 * Called from the onRemove hooks of moveToBay, moveToBayT, seize, seizeTrans, loading and
	 * WA_1.
	 */
	public void onRemove(T agent)
	{
	}

	/**
	 * Called after the agent's seized resource in RackItemExtension has been cleared.
	 */
	public void onTaskSuspendedResource(T agent, Agent resource)
	{
	}

	public void onTaskResumedResource(T agent, Agent transporter)
	{
	}

	/**
	 * Called after the seized resource is cleared because seizeTrans suspended the transporter
	 * task.
	 */
	public void onTaskSuspendedTransporter(T agent, Agent resource)
	{
	}

	public void onTaskResumedTransporter(T agent, Agent transporter)
	{
	}

	// *** Embedded objects *****************************************************************************
	//
	/**
	 * Moves the agent to the storage location when no transporter is used.
	 */
	public MoveTo<T> moveToBay;
	/**
	 * Moves the seized transporter with the agent to the storage location.
	 */
	public MoveByTransporter<T> moveToBayT;
	/**
	 * Internal Put agent into rack
	 */
	public RackPutInternal rackPutInternal;
	/**
	 * Seizes a resource unit for the agent.
	 */
	public Seize<T> seize;
	/**
	 * Exit point of the block.
	 */
	public PlainTransfer<Agent> plainTransfer;
	/**
	 * Releases the crane.
	 */
	public ReleaseCrane<T> releaseCr;
	/**
	 * Seize resource (crane).
	 */
	public SeizeCrane<Agent> seizeCr;
	/**
	 * Moves the agent by crane to the storage location.
	 */
	public MoveByCrane<T> moveByCrane;
	/**
	 * Releases the transporter.
	 */
	public ReleaseTransporter<T> releaseTrans;
	/**
	 * Releases the resource units seized by the seize block.
	 */
	@MireMexInternalAPI
	public Release<T> release;
	/**
	 * Output to the transporter seizing.
	 */
	public SelectOutputOut<T> transporterSeize;
	/**
	 * Chooses the seizing branch by the resource type.
	 */
	public SelectOutputIn<T> selectOutputIn1;
	/**
	 * Output to the crane seizing.
	 */
	public SelectOutputOut<T> craneSeize;
	/**
	 * Output to the resource seizing.
	 */
	public SelectOutputOut<T> resourceSeize;
	/**
	 * Output used without resource.
	 */
	public SelectOutputOut<T> withoutResource;
	/**
	 * Output to the transporter release.
	 */
	public SelectOutputOut<T> transporterRelease;
	/**
	 * Output to the crane release.
	 */
	public SelectOutputOut<T> craneRelease;
	/**
	 * Output to the resource release.
	 */
	public SelectOutputOut<T> resourceRelease;
	/**
	 * Exit used without resource.
	 */
	public SelectOutputOut<T> withoutResourceExit;
	/**
	 * Chooses the release branch by the resource type.
	 */
	public SelectOutputIn<T> selectOutputIn2;
	/**
	 * Agents wait here until their rack bay can be entered.
	 */
	public RackBayQueue rackBayQueue;
	/**
	 * Find suitable transporter and seize it.
	 */
	public SeizeTransporter<T> seizeTrans;
	/**
	 * Loading delay of the agent onto the transporter.
	 */
	public Delay<T> loading;
	/**
	 * Zero delay at the entry, where the storage slot is chosen and reserved.
	 */
	public Delay<T> WA_1;

	// *** Constructor **********************************************************************************
	public Store()
	{
		super();
	}

	/**
	 * Creates a block with every parameter given. markParametersAreSet runs before the fields are
	 * assigned.
	 */
	public Store(final RackResourceType rt, final SeizeTransporter.DestinationType t3,
				 final SlottingPolicy sp, final AgentDestination ad, final ReleaseTransporter.DestinationType rdt,
				 final boolean movingGoHome, final boolean customizeTransporterChoice, final SeizeTransporter.DispatchingPolicy dp,
				 final boolean customizeResourceChoice) {
		// Mark all parameters (including the default ones) as being set
		markParametersAreSet();
		this.resourceType = rt;
		this.seizeDestinationType = t3;
		this.slottingPolicy = sp;
		this.moveAgentTo = ad;
		this.releaseDestinationType = rdt;
		this.movingGoHome = movingGoHome;
		this.customizeTransporterChoice = customizeTransporterChoice;
		this.dispatchingPolicy = dp;
		this.customizeResourceChoice = customizeResourceChoice;
	}

	// *** Callbacks and methods **************************************************************************
	@Override
	public void setParametersToDefaultValues()
	{
		// Resets the nine parameters to the defaults defined at the end of the class, after the
		// superclass resets its own.
		super.setParametersToDefaultValues();
		resourceType = _resourceType_DefaultValue_xjal();
		seizeDestinationType = _seizeDestinationType_DefaultValue_xjal();
		slottingPolicy = _slottingPolicy_DefaultValue_xjal();
		moveAgentTo = _moveAgentTo_DefaultValue_xjal();
		releaseDestinationType = _releaseDestinationType_DefaultValue_xjal();
		movingGoHome = _movingGoHome_DefaultValue_xjal();
		customizeTransporterChoice = _customizeTransporterChoice_DefaultValue_xjal();
		dispatchingPolicy = _dispatchingPolicy_DefaultValue_xjal();
		customizeResourceChoice = _customizeResourceChoice_DefaultValue_xjal();
	}

	/**
	 * Sets a parameter by name and returns true for the nine handled here; unknown names are
	 * passed to the superclass. With initializeInputs, the set_ method runs: a change to
	 * resourceType, slottingPolicy or moveAgentTo reports an error, and the other parameters are
	 * pushed into the embedded blocks. Without it, the field is written directly.
	 */
	@Override
	public boolean setParameter(final String parameterName, final Object value, final boolean initializeInputs)
	{
		switch (parameterName) {
			case "resourceType":
				if (initializeInputs) {
					set_resourceType((RackResourceType)value);
				} else {
					resourceType = (RackResourceType)value;
				}
				return true;
			case "seizeDestinationType":
				if (initializeInputs) {
					set_seizeDestinationType((SeizeTransporter.DestinationType)value);
				} else {
					seizeDestinationType = (SeizeTransporter.DestinationType)value;
				}
				return true;
			case "slottingPolicy":
				if (initializeInputs) {
					set_slottingPolicy((SlottingPolicy)value);
				} else {
					slottingPolicy = (SlottingPolicy)value;
				}
				return true;
			case "moveAgentTo":
				if (initializeInputs) {
					set_moveAgentTo((AgentDestination)value);
				} else {
					moveAgentTo = (AgentDestination)value;
				}
				return true;
			case "releaseDestinationType":
				if (initializeInputs) {
					set_releaseDestinationType((ReleaseTransporter.DestinationType)value);
				} else {
					releaseDestinationType = (ReleaseTransporter.DestinationType)value;
				}
				return true;
			case "movingGoHome":
				if (initializeInputs) {
					// Casting to boolean unboxes the value, so a null or a non-Boolean value fails
					// here with an exception.
					set_movingGoHome((boolean)value);
				} else {
					movingGoHome = (boolean)value;
				}
				return true;
			case "customizeTransporterChoice":
				if (initializeInputs) {
					set_customizeTransporterChoice((boolean)value);
				} else {
					customizeTransporterChoice = (boolean)value;
				}
				return true;
			case "dispatchingPolicy":
				if (initializeInputs) {
					set_dispatchingPolicy((SeizeTransporter.DispatchingPolicy)value);
				} else {
					dispatchingPolicy = (SeizeTransporter.DispatchingPolicy)value;
				}
				return true;
			case "customizeResourceChoice":
				if (initializeInputs) {
					set_customizeResourceChoice((boolean)value);
				} else {
					customizeResourceChoice = (boolean)value;
				}
				return true;
			default:
				return super.setParameter(parameterName, value, initializeInputs);
		}
	}

	/**
	 * Reads a parameter by name; the three boolean parameters come back boxed. The cast is
	 * unchecked, so a mismatch with the caller's expected type only shows up at the caller.
	 */
	@Override
	public <T> T getParameter(String parameterName)
	{
		switch (parameterName) {
			case "resourceType":
				return (T)resourceType;
			case "seizeDestinationType":
				return (T)seizeDestinationType;
			case "slottingPolicy":
				return (T)slottingPolicy;
			case "moveAgentTo":
				return (T)moveAgentTo;
			case "releaseDestinationType":
				return (T)releaseDestinationType;
			case "movingGoHome":
				return (T)Boolean.valueOf(movingGoHome);
			case "customizeTransporterChoice":
				return (T)Boolean.valueOf(customizeTransporterChoice);
			case "dispatchingPolicy":
				return (T)dispatchingPolicy;
			case "customizeResourceChoice":
				return (T)Boolean.valueOf(customizeResourceChoice);
			default:
				return super.getParameter(parameterName);
		}
	}

	/**
	 * Shared by every Store instance and filled on the first getParameterNames call.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNameCache;

	@Override
	public String[] getParameterNames()
	{
		// Built once: the superclass names followed by this block's nine names, in declaration
		// order. The cached array itself is returned, so writing into it changes what every later
		// caller sees.
		if (parameterNameCache == null) {
			List<String> result = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			result.add("resourceType");
			result.add("seizeDestinationType");
			result.add("slottingPolicy");
			result.add("moveAgentTo");
			result.add("releaseDestinationType");
			result.add("movingGoHome");
			result.add("customizeTransporterChoice");
			result.add("dispatchingPolicy");
			result.add("customizeResourceChoice");
			parameterNameCache = result.toArray(new String[result.size()]);
		}
		return parameterNameCache;
	}

	/**
	 * Destination getters for moveToBay. They read the position computed at entry, so the agent's
	 * record must exist.
	 */
	private double moveToDestinationX(MoveTo<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.x;
	}

	private double moveToDestinationY(MoveTo<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.y;
	}

	private double moveToDestinationZ(MoveTo<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.z;
	}

	/**
	 * Used because configureMoveTo sets destinationUseRotation to true.
	 */
	private double moveToDestinationRotation(MoveTo<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.rotation;
	}

	private void onMoveToRemove(MoveTo<T> moveTo, T agent)
	{
		onRemove(agent);
	}

	/**
	 * Same target position for moveToBayT, which carries the agent on its transporter.
	 */
	private double moveByTransporterDestinationX(MoveByTransporter<T> moveByTransporter,
												 T agent, Agent transporter)
	{
		return storageRecordOf(agent).position.x;
	}

	private double moveByTransporterDestinationY(MoveByTransporter<T> moveByTransporter,
												 T agent, Agent transporter)
	{
		return storageRecordOf(agent).position.y;
	}

	private double moveByTransporterDestinationZ(MoveByTransporter<T> moveByTransporter,
												 T agent, Agent transporter)
	{
		return storageRecordOf(agent).position.z;
	}

	/**
	 * The target storage's level, so the transporter heads to the level the rack is on.
	 */
	private Level moveByTransporterDestinationLevel(MoveByTransporter<T> moveByTransporter,
													T agent, Agent transporter)
	{
		return storageRecordOf(agent).cellPointer.getStorage().getLevel();
	}

	/**
	 * When moveToBayT finishes, the seized transporter is detached from the level controller of
	 * its current level, and path-guided transporters are also marked as off the path.
	 * onRackPutExit attaches it again when the record has a fleet.
	 */
	private void onMoveByTransporterExit(MoveByTransporter<T> moveByTransporter, T agent)
	{
		RackItemExtension ext = agent.ext(RackItemExtension.class);
		Agent resource = ext.getSeizedResource();
		getSettings().getLevelController(resource.getLevel()).detachTransporter(resource);
		if (storageRecordOf(agent).isPathGuidedNavigation()) {
			TransporterExtension.ext(resource).setOnPath(false);
		}
	}

	private void onMoveByTransporterRemove(MoveByTransporter<T> moveByTransporter, T agent)
	{
		onRemove(agent);
	}

	/**
	 * Prepares the rack put for one agent. It locks the seized unit against preemption (undone in
	 * onSelectOutputEnter), places the unit, puts the agent at a transporter's cargo position, and
	 * chooses the in-slot speed. It then records the aisle storing time, fires onStorageStart in
	 * aisle mode, and switches off the unit's automatic rotation.
	 */
	private void onRackPutEnter(RackPutInternal rackPutInternal, Agent agent)
	{
		RackItemExtension rackItemExtension = RackItemExtension.ext(agent);
		Agent resource = RackItemExtension.ext(agent).getSeizedResource();
		if (resource != null) {
			ResourceUnitExtension resourceUnitExt = resource.ext(ResourceUnitExtension.class);
			resourceUnitExt.setCannotBePreempted(true);
		}
		StorageRecord record = storageRecordOf((T)agent);
		CellPointer cellPointer = record.cellPointer;
		// Free-space transporters, and PML units whose bay has no path exit, start from the slot
		// entrance adjusted for the resource's length; every other unit is set to the path exit
		// computed at entry.
		if (resource != null
				&& (record.isFreeSpaceNavigation() || record.needsNoResource())) {
			resource.setPosition(
					storageController(cellPointer.getStorage()).getLengthAdjustedSlotEntrance(
							cellPointer.getUnit(),
							cellPointer.getBay(),
							resource));
		} else if (resource != null) {
			resource.setPosition(record.position);
		}
		// For transporters the agent is placed at the vehicle's cargo position.
		if (record.isTransporterResource()) {
			Position position = TransporterExtension.ext(resource).getCargoPosition();
			agent.setPosition(position);
		}

		// In-slot speed, always in m/s, is taken in this order: the storage's own speed if
		// specified; else the fleet's maximum speed for a transporter; else the resource's own
		// speed; else, with no resource, the agent's speed. Example: no storage speed and a PML
		// unit moving at 1.5 m/s gives 1.5.
		if (record.cellPointer.getStorage().isSpecifiedInslotSpeed()) {
			rackItemExtension.setInslotSpeed(record.cellPointer.getStorage().getInslotSpeed(SpeedUnits.MPS));
		} else {
			if (resource != null) {
				if (record.isTransporterResource()) {
					TransporterExtension transporterExtension = TransporterExtension.ext(resource);
					TransporterFleet fleet = transporterExtension.getFleet();
					rackItemExtension.setInslotSpeed(fleet.maximumSpeed(resource));
				} else {
					rackItemExtension.setInslotSpeed(resource.getSpeed(SpeedUnits.MPS));
				}
			} else {
				rackItemExtension.setInslotSpeed(agent.getSpeed(MPS));
			}
		}

		// Runs after rackBayQueue has set the final cell and after the resource was recorded,
		// because storingTimeOf reads both.
		record.recordAisleGoal((T)agent);

		if (moveAgentTo == AGENT_DESTINATION_AISLE) {
			StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(),
					cellPointer.getBay(),
					cellPointer.getLevel(),
					cellPointer.getDepth());
			onStorageStart((T)agent, resource, record.storingTime, cell);
		}
		// Saved here and restored in onRackPutExit.
		if (resource != null) {
			record.rotationAutomatic = resource.isAutomaticHorizontalRotation();
			resource.setAutomaticHorizontalRotation(false);
		}
	}

	/**
	 * Finishes the rack put. It tells the storage controller that the agent has left the bay,
	 * attaches transporters again to the level controller of the agent's level, fires
	 * onStorageFinished in aisle mode, and restores the resource's rotation flag.
	 */
	private void onRackPutExit(RackPutInternal rackPutInternal, Agent agent)
	{
		StorageRecord record = storageRecordOf((T)agent);
		CellPointer cellPointer = record.cellPointer;
		storageController(cellPointer.getStorage()).notifyBayExit(cellPointer.slot().bay());
		RackItemExtension rackItemExtension = agent.ext(RackItemExtension.class);
		Agent resource = rackItemExtension.getSeizedResource();
		// fleet is non-null only in transporter records, matching the detach done in
		// onMoveByTransporterExit.
		if (storageRecordOf((T)agent).fleet != null) {
			Level level = agent.getLevel();
			getSettings().getLevelController(level).attachTransporter(resource);
		}
		if (moveAgentTo == AGENT_DESTINATION_AISLE) {
			onStorageFinished((T)agent);
		}
		if (resource != null) {
			resource.setAutomaticHorizontalRotation(record.rotationAutomatic);
		}
	}

	/**
	 * Free-space put applies in the same cases in which computeStoragePosition chooses the slot
	 * entrance.
	 */
	private Boolean isRackPutFreeSpace(RackPutInternal rackPutInternal, Agent agent)
	{
		return storageRecordOf((T)agent).needsNoResource()
				|| storageRecordOf((T)agent).isFreeSpaceNavigation();
	}

	/**
	 * Seconds in aisle mode, -1 in cell mode (see recordAisleGoal).
	 */
	private double rackPutDelayTime(RackPutInternal rackPutInternal, Agent agent)
	{
		return storageRecordOf((T)agent).storingTime;
	}

	/**
	 * Asks for the lift speed in MPS, so overrides of elevationSpeed are read as m/s.
	 */
	private double rackPutLiftSpeed(RackPutInternal rackPutInternal, Agent agent, Agent transporter)
	{
		return elevationSpeed(transporter, agent, SpeedUnits.MPS);
	}

	/**
	 * Detach time is fixed at zero for every agent.
	 */
	private int rackPutDetachTime(RackPutInternal rackPutInternal, Agent agent)
	{
		return 0;
	}

	/**
	 * A single alternative that contains only the record's pool, so seize draws units from that
	 * pool alone.
	 */
	private ResourcePool[][] seizeResourceSets(Seize<T> seize, T agent)
	{
		ResourcePool[][] result = { { storageRecordOf(agent).resourcePool }
		};
		return result;
	}

	/**
	 * seize sends every seized unit to the agent and attaches it, for every agent.
	 */
	private boolean seizeSendResources(Seize<T> seize, T agent, Agent unit)
	{
		return true;
	}

	private boolean seizeAttachResources(Seize<T> seize, T agent, Agent unit)
	{
		return true;
	}

	private double seizePriority(Seize<T> seize, T agent)
	{
		return priority(agent);
	}

	private boolean seizeMayPreempt(Seize<T> seize, T agent)
	{
		return taskMayPreemptOtherTasks(agent);
	}

	private TaskPreemptionPolicy seizePreemptionPolicy(Seize<T> seize, T agent)
	{
		return resourceTaskPreemptionPolicy(agent);
	}

	private boolean seizeResourceChoiceCondition(Seize<T> seize, T agent, Agent unit,
												 ResourcePool resourcePool)
	{
		return resourceChoiceCondition(agent, unit, resourcePool);
	}

	private ResourceSelectionMode seizeResourceSelectionMode(Seize<T> seize, T agent,
															 ResourcePool resourcePool)
	{
		return resourceSelectionMode(agent, resourcePool);
	}

	private double seizeResourceRating(Seize<T> seize, Agent unit, T agent)
	{
		return resourceRating(unit, agent);
	}

	private boolean seizeResourceComparison(Seize<T> seize, Agent unit1, Agent unit2, T agent)
	{
		return resourceComparison(unit1, unit2, agent);
	}

	/**
	 * Units cancelled during seize go to release; configureSeize sets
	 * CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP to match.
	 */
	private Release seizeCanceledUnitsRelease(Seize<T> seize, T agent, Agent unit)
	{
		return release;
	}

	/**
	 * Records the unit in RackItemExtension before the user callback, so loading, rack put,
	 * storingTimeOf and the release blocks find it.
	 */
	private void onSeizeUnit2(Seize<T> seize, T agent, Agent unit)
	{
		RackItemExtension.ext(agent).setSeizedResource(unit);
		onSeizeResource(agent, unit);
	}

	private void onPrepareUnit2(Seize<T> seize, T agent, Agent unit)
	{
		onResourceArrived(agent, unit);
	}

	private void onSeizeRemove(Seize<T> seize, T agent)
	{
		onRemove(agent);
	}

	/**
	 * While the task is suspended, getSeizedResource returns null; onSeizeTaskResumed stores the
	 * new unit.
	 */
	private void onSeizeTaskSuspended(Seize<T> seize, T agent, Agent unit)
	{
		RackItemExtension.ext(agent).setSeizedResource(null);
		onTaskSuspendedResource(agent, unit);
	}

	private void onSeizeTaskResumed(Seize<T> seize, T agent, Agent unit)
	{
		RackItemExtension.ext(agent).setSeizedResource(unit);
		onTaskResumedResource(agent, unit);
	}

	/**
	 * Last step for every branch. It reports onExit with the storage system and the final cell,
	 * then drops the record, which lowers size() by one.
	 */
	private void onPlainTransferEnter(PlainTransfer<Agent> plainTransfer, Agent agent)
	{
		CellPointer cellPointer = storageRecordOf((T)agent).cellPointer;
		StorageCell cell = cellPointer.getStorage().getCell(
				cellPointer.getUnit(),
				cellPointer.getBay(),
				cellPointer.getLevel(),
				cellPointer.getDepth());
		onExit((T)agent, (StorageSystem)cellPointer.getStorage().getStorageSystem(), cell);
		agentRecords.remove(agent);
	}

	/**
	 * Clears the seized resource after the crane release, as the other release exits do.
	 */
	private void onReleaseCraneExit(ReleaseCrane<T> releaseCrane, T agent)
	{
		RackItemExtension rackItemExtension = RackItemExtension.ext(agent);
		rackItemExtension.setSeizedResource(null);
	}

	/**
	 * Target of moveByCrane: the same position computed at entry.
	 */
	private double moveByCraneDestinationX(MoveByCrane<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.x;
	}

	private double moveByCraneDestinationY(MoveByCrane<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.y;
	}

	private double moveByCraneDestinationZ(MoveByCrane<T> moveTo, T agent)
	{
		return storageRecordOf(agent).position.z;
	}

	/**
	 * Forwards the release settings to releaseTrans. Offsets are requested in meters, matching the
	 * METER units declared in createReleaseTransporter.
	 */
	private ReleaseTransporter.TransporterReleaseMovingPolicy releaseTransporterMovingPolicy(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)
	{
		return releaseMovingPolicy(transporter);
	}

	private Path releaseTransporterPath(ReleaseTransporter<T> releaseTransporter,
										Agent transporter)
	{
		return releaseDestinationPath(transporter);
	}

	private boolean releaseTransporterPathOffsetFromBeginning(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)
	{
		return releaseDestinationPathOffsetFromBeginning(transporter);
	}

	private double releaseTransporterPathOffset(ReleaseTransporter<T> releaseTransporter,
												Agent transporter)
	{
		return releaseDestinationPathOffset(transporter, LengthUnits.METER);
	}

	private Attractor releaseTransporterAttractor(ReleaseTransporter<T> releaseTransporter,
												  Agent transporter)
	{
		return releaseDestinationAttractor(transporter);
	}

	private Node releaseTransporterNode(ReleaseTransporter<T> releaseTransporter,
										Agent transporter)
	{
		return releaseDestinationNode(transporter);
	}

	private ConveyorPath releaseTransporterConveyor(ReleaseTransporter<T> releaseTransporter,
													Agent transporter)
	{
		return releaseDestinationConveyor(transporter);
	}

	private boolean releaseTransporterConveyorOffsetFromBeginning(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)
	{
		return releaseDestinationConveyorOffsetFromBeginning(transporter);
	}

	private double releaseTransporterConveyorOffset(ReleaseTransporter<T> releaseTransporter,
													Agent transporter)
	{
		return releaseDestinationConveyorOffset(transporter, LengthUnits.METER);
	}

	private PositionOnConveyor releaseTransporterPositionOnConveyor(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)
	{
		return releaseDestinationPositionOnConveyor(transporter);
	}

	private ConveyorStation releaseTransporterConveyorStation(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)
	{
		return releaseDestinationConveyorStation(transporter);
	}

	private double releaseTransporterDestinationX(ReleaseTransporter<T> releaseTransporter,
												  Agent transporter)
	{
		return releaseDestinationX(transporter);
	}

	private double releaseTransporterDestinationY(ReleaseTransporter<T> releaseTransporter,
												  Agent transporter)
	{
		return releaseDestinationY(transporter);
	}

	private double releaseTransporterDestinationZ(ReleaseTransporter<T> releaseTransporter,
												  Agent transporter)
	{
		return releaseDestinationZ(transporter);
	}

	private boolean releaseTransporterInNetwork(ReleaseTransporter<T> releaseTransporter,
												Agent transporter)
	{
		return releaseDestinationInNetwork(transporter);
	}

	private INetwork releaseTransporterNetwork(ReleaseTransporter<T> releaseTransporter,
											   Agent transporter)
	{
		return releaseDestinationNetwork(transporter);
	}

	private Level releaseTransporterLevel(ReleaseTransporter<T> releaseTransporter,
										  Agent transporter)
	{
		return releaseDestinationLevel(transporter);
	}

	private ReleaseTransporter.TransporterReleaseReturnPolicy releaseTransporterReturnPolicy(
			ReleaseTransporter<T> releaseTransporter, Agent transporter)

	{
		return releaseReturnPolicy(transporter);
	}

	/**
	 * Turns releaseTrans's notice into the user's onReleaseTransporter callback.
	 */
	private void onReleaseTransporterCallback(ReleaseTransporter<T> releaseTransporter,
											  T agent, Agent transporter)
	{
		onReleaseTransporter(agent, transporter);
	}

	/**
	 * Clears the seized resource once releaseTrans is done.
	 */
	private void onReleaseTransporterExit(ReleaseTransporter<T> releaseTransporter, T agent)
	{
		RackItemExtension rackItemExtension = RackItemExtension.ext(agent);
		rackItemExtension.setSeizedResource(null);
	}

	/**
	 * Asked per unit by release, but always answers with the block-wide movingGoHome, read live.
	 */
	private boolean releaseMovingGoHome(Release<T> release, T agent, Agent unit)
	{
		return movingGoHome;
	}

	/**
	 * Wrap-up settings are passed straight from the user's methods to release.
	 */
	private WrapUpPolicy releaseWrapUpTaskPolicyType(Release<T> release, T agent, Agent unit)
	{
		return wrapUpTaskPolicyType(agent, unit);
	}

	private double releaseWrapUpTaskPriority(Release<T> release, T agent, Agent unit)
	{
		return wrapUpTaskPriority(agent, unit);
	}

	private ResourcePreemptionPolicy releaseWrapUpTaskPreemptionPolicy(Release<T> release,
																	   T agent, Agent unit)
	{
		return wrapUpTaskPreemptionPolicy(agent, unit);
	}

	private ResourceUsageState releaseWrapUpUsageState(Release<T> release, T agent, Agent unit)
	{
		return wrapUpUsageState(agent, unit);
	}

	private void onReleaseUnitCallback(Release<T> release, T agent, Agent unit)

	{
		onReleaseResource(agent, unit);
	}

	/**
	 * Clears the seized resource once release has freed the units.
	 */
	private void onReleaseExit(Release<T> release, T agent)
	{
		RackItemExtension rackItemExtension = RackItemExtension.ext(agent);
		rackItemExtension.setSeizedResource(null);
	}

	/**
	 * Routing for selectOutputIn1 by resourceType; see seizeOutputFor.
	 */
	private SelectOutputOut selectOutputChoice(SelectOutputIn<T> selectOutputIn, T agent)
	{
		return seizeOutputFor(agent);
	}

	/**
	 * Routing for selectOutputIn2 by resourceType; see releaseOutputFor.
	 */
	private SelectOutputOut selectOutputAltChoice(SelectOutputIn<T> selectOutputIn, T agent)
	{
		return releaseOutputFor(agent);
	}

	/**
	 * Entering the release selector ends the rack put, so the unit locked against preemption in
	 * onRackPutEnter becomes preemptible again.
	 */
	private void onSelectOutputEnter(SelectOutputIn<T> selectOutputIn, T agent)
	{
		Agent resource = RackItemExtension.ext(agent).getSeizedResource();
		if (resource != null) {
			ResourceUnitExtension resourceUnitExt = resource.ext(ResourceUnitExtension.class);
			resourceUnitExt.setCannotBePreempted(false);
		}
	}

	/**
	 * Bay the agent queues for, taken from the record's cell pointer.
	 */
	private BayPointer rackBayOf(RackBayQueue rackBayQueue, Agent agent)
	{
		return storageRecordOf((T)agent).cellPointer.slot().bay();
	}

	/**
	 * On leaving the queue, the exact cell is reserved: the next cell in the reserved bay or in
	 * the reserved slot, depending on the reservation type. The aisle is blocked unless the
	 * storage ignores cell accessibility. The record's pointer then takes the reserved cell, which
	 * for drive-in racks replaces the level of -1 set at entry.
	 */
	private void onRackBayQueueExit(RackBayQueue rackBayQueue, Agent agent, BayPointer bay)

	{
		RackItemExtension rackItemExt = RackItemExtension.ext(agent);
		RackReservation reservation = rackItemExt.getReservation();
		StorageController storageController = storageController(reservation.getStorage());
		boolean aisleBlocking = !reservation.getStorage().isIgnoreCellAccessibility();
		switch (reservation.getType()) {
			case BAY:
				storageController.reserveNextCellInBay(
						reservation.getReservedBay(),
						agent,
						aisleBlocking);
				break;
			case SLOT:
				storageController.reserveNextCellInSlot(
						reservation.getReservedSlot(),
						agent,
						aisleBlocking);
				break;
		}
		// Everything after this point reads the updated pointer: the rack put positions, the
		// storing time and the cell passed to onExit.
		storageRecordOf((T)agent).cellPointer.set(rackItemExt.getReservation().getReservedCell());
	}

	/**
	 * Same user fleet(agent) method that createStorageRecord checks for null.
	 */
	private TransporterFleet seizeTransporterFleet(SeizeTransporter<T> seizeTransporter, T agent)
	{
		return fleet(agent);
	}

	private Path seizeTransporterPath(SeizeTransporter<T> seizeTransporter, T agent,
									  Agent transporter)
	{
		return seizeDestinationPath(agent, transporter);
	}

	private boolean seizeTransporterPathOffsetFromBeginning(
			SeizeTransporter<T> seizeTransporter, T agent, Agent transporter)
	{
		return seizeDestinationPathOffsetFromBeginning(agent, transporter);
	}

	/**
	 * Converted to meters to match the METER units declared in createSeizeTransporter.
	 */
	private double seizeTransporterPathOffset(SeizeTransporter<T> seizeTransporter, T agent,
											  Agent transporter)
	{
		return seizeDestinationPathOffset(agent, transporter, LengthUnits.METER);
	}

	private Attractor seizeTransporterAttractor(SeizeTransporter<T> seizeTransporter, T agent,
												Agent transporter)
	{
		return seizeDestinationAttractor(agent, transporter);
	}

	private Node seizeTransporterNode(SeizeTransporter<T> seizeTransporter, T agent,
									  Agent transporter)
	{
		return seizeDestinationNode(agent, transporter);
	}

	private ConveyorPath seizeTransporterConveyor(SeizeTransporter<T> seizeTransporter, T agent,
												  Agent transporter)
	{
		return seizeDestinationConveyor(agent, transporter);
	}

	private boolean seizeTransporterConveyorOffsetFromBeginning(
			SeizeTransporter<T> seizeTransporter, T agent, Agent transporter)
	{
		return seizeDestinationConveyorOffsetFromBeginning(agent, transporter);
	}

	private double seizeTransporterConveyorOffset(SeizeTransporter<T> seizeTransporter, T agent,
												  Agent transporter)
	{
		return seizeDestinationConveyorOffset(agent, transporter, LengthUnits.METER);
	}

	private PositionOnConveyor seizeTransporterPositionOnConveyor(
			SeizeTransporter<T> seizeTransporter, T agent, Agent transporter)
	{
		return seizeDestinationPositionOnConveyor(agent, transporter);
	}

	private ConveyorStation seizeTransporterConveyorStation(SeizeTransporter<T> seizeTransporter,
															T agent, Agent transporter)
	{
		return seizeDestinationConveyorStation(agent, transporter);
	}

	private double seizeTransporterDestinationX(SeizeTransporter<T> seizeTransporter, T agent,
												Agent transporter)
	{
		return seizeDestinationX(agent, transporter);
	}

	private double seizeTransporterDestinationY(SeizeTransporter<T> seizeTransporter, T agent,
												Agent transporter)
	{
		return seizeDestinationY(agent, transporter);
	}

	private double seizeTransporterDestinationZ(SeizeTransporter<T> seizeTransporter, T agent,
												Agent transporter)
	{
		return seizeDestinationZ(agent, transporter);
	}

	private boolean seizeTransporterInNetwork(SeizeTransporter<T> seizeTransporter, T agent,
											  Agent transporter)
	{
		return seizeDestinationInNetwork(agent, transporter);
	}

	private INetwork seizeTransporterNetwork(SeizeTransporter<T> seizeTransporter, T agent,
											 Agent transporter)
	{
		return seizeDestinationNetwork(agent, transporter);
	}

	private Level seizeTransporterLevel(SeizeTransporter<T> seizeTransporter, T agent,
										Agent transporter)
	{
		return seizeDestinationLevel(agent, transporter);
	}

	/**
	 * Same priority and preemption answers as seize, so both resource kinds share the user
	 * settings.
	 */
	private double seizeTransporterPriority(SeizeTransporter<T> seizeTransporter, T agent)
	{
		return priority(agent);
	}

	private boolean seizeTransporterMayPreempt(SeizeTransporter<T> seizeTransporter, T agent)
	{
		return taskMayPreemptOtherTasks(agent);
	}

	private SeizeTransporter.TransporterTaskPreemptionPolicy seizeTransporterPreemptionPolicy(
			SeizeTransporter<T> seizeTransporter, T agent)
	{
		return transporterTaskPreemptionPolicy(agent);
	}

	private boolean seizeTransporterChoiceCondition(SeizeTransporter<T> seizeTransporter,
													T agent, Agent transporter, TransporterFleet<?> fleet)
	{
		return transporterChoiceCondition(agent, transporter, fleet);
	}

	private boolean seizeTransporterComparison(SeizeTransporter<T> seizeTransporter,
											   Agent transporter1, Agent transporter2, T agent)
	{
		return transporterComparison(transporter1, transporter2, agent);
	}

	private double seizeTransporterRating(SeizeTransporter<T> seizeTransporter,
										  Agent transporter, T agent)
	{
		return transporterRating(transporter, agent);
	}

	/**
	 * Stores the transporter before the user callback, so the loading callbacks, rack put and
	 * storingTimeOf can fetch it.
	 */
	private void onSeizeTransporterCallback(SeizeTransporter<T> seizeTransporter, T agent,
											Agent transporter)

	{
		RackItemExtension rackItemExt = RackItemExtension.ext(agent);
		rackItemExt.setSeizedResource(transporter);
		onSeizeTransporter(agent, transporter);
	}

	private void onSeizeTransporterRemove(SeizeTransporter<T> seizeTransporter, T agent)
	{
		onRemove(agent);
	}

	/**
	 * While the transporter task is suspended, getSeizedResource returns null.
	 */
	private void onSeizeTransporterSuspended(SeizeTransporter<T> seizeTransporter, T agent,
											 Agent transporter)
	{
		RackItemExtension rackItemExt = RackItemExtension.ext(agent);
		rackItemExt.setSeizedResource(null);
		onTaskSuspendedTransporter(agent, transporter);
	}

	/**
	 * Restores the seized resource to the transporter that resumed the task.
	 */
	private void onSeizeTransporterResumed(SeizeTransporter<T> seizeTransporter, T agent,
										   Agent transporter)
	{
		RackItemExtension rackItemExt = RackItemExtension.ext(agent);
		rackItemExt.setSeizedResource(transporter);
		onTaskResumedTransporter(agent, transporter);
	}

	/**
	 * Requests seconds, matching the SECOND unit declared in createLoading.
	 */
	private double delayLoadingTime(Delay<T> loading, T agent)
	{
		return loadingTime(agent, SECOND);
	}

	/**
	 * The delay time argument is not passed on; only the agent and its seized transporter are.
	 */
	private void onLoadingStart2(Delay<T> delay, T agent, double delayTime)
	{
		onLoadingStart(agent, RackItemExtension.ext(agent).getSeizedResource());
	}

	private void onLoadingFinished2(Delay<T> delay, T agent)
	{
		onLoadingFinished(agent, RackItemExtension.ext(agent).getSeizedResource());
	}

	private void onDelayRemove(Delay<T> loading, T agent)
	{
		onRemove(agent);
	}

	/**
	 * WA_1 passes agents through with no delay; its work is done by onDelayEnter.
	 */
	private double delayZero(Delay<T> loading, T agent)
	{
		return 0;
	}

	/**
	 * Entry setup, in order: createStorageRecord chooses the slot, the bay (drive-in) or slot is
	 * reserved, the stop position is computed, and only then is the record stored and onEnter
	 * fired. computeStoragePosition reads only the record's own fields, so it can run before the
	 * record is in agentRecords.
	 */
	private void onDelayEnter(Delay<T> delay, T agent, double delayTime)
	{
		StorageRecord agentRecord = createStorageRecord(agent);
		Storage storage = agentRecord.cellPointer.getStorage();
		StorageController storageController = storageController(storage);
		// Drive-in racks reserve the whole bay and leave the level open (-1); reserveNextCellInBay
		// chooses the cell at rackBayQueue exit. Other rack types reserve the chosen slot now.
		if (storage.getRackType() == RACK_TYPE_DRIVE_IN) {
			agentRecord.cellPointer.setLevel(-1);
			storageController.reserveBay(
					agentRecord.cellPointer.slot().bay(),
					agent);
		} else {
			storageController.reserveSlot(
					agentRecord.cellPointer.slot(),
					agent);
		}
		agentRecord.computeStoragePosition(agent);
		// From this point on, storageRecordOf finds the agent and size() includes it.
		agentRecords.put(agent, agentRecord);
		onEnter(agent);
	}

	private void onWaitDelayRemove(Delay<T> delay, T agent)
	{
		onRemove(agent);
	}

	/**
	 * Suspends the agent wherever it waits: rackBayQueue first, then seizeTrans for transporters,
	 * or seize and then moveToBay for PML. Returns the suspended agent, or null after a warning
	 * when none of these blocks holds it. With RESOURCE_NONE it reports an error.
	 */
	@MireMexInternalAPI
	public Agent suspend(Agent agent)
	{
		Agent suspended = rackBayQueue.suspend(agent);
		if (suspended != null) {
			return suspended;
		}
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				suspended = seizeTrans.suspend(agent);
				if (suspended != null) {
					return suspended;
				}
				MHLLogger.warning(Store.class, "Can't suspend agent=%s", new Object[] { agent });
				break;
			case RESOURCE_PML:
				suspended = seize.suspend(agent);
				if (suspended != null) {
					return suspended;
				}
				suspended = moveToBay.suspend(agent);
				if (suspended != null) {
					return suspended;
				}
				MHLLogger.warning(Store.class, "Can't suspend agent=%s", new Object[] { agent });
				break;
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.format(agent));
				break;
		}
		return null;
	}

	/**
	 * Removes the agent if it sits in releaseTrans, seizeTrans, seize, rackBayQueue, WA_1 or
	 * moveToBay; the || chain stops at the first block that gives it back. On success, the
	 * reservation is undone, the RackItemExtension removed and the record dropped. An agent that
	 * has a record but sits elsewhere, for example in loading, moveToBayT or rackPutInternal,
	 * stays in place with a warning, and null is returned.
	 */
	@Override
	public Agent remove(Agent agent)
	{
		boolean fromEmbedded = false;
		if (releaseTrans.remove(agent) != null
				|| seizeTrans.remove(agent) != null
				|| seize.remove(agent) != null
				|| rackBayQueue.remove(agent) != null
				|| WA_1.remove(agent) != null) {
			fromEmbedded = true;
		}
		// If agent currently inside moveTo then it also uses release and we
		// need to release all the units of this agent
		if (moveToBay.remove(agent) != null) {
			release.releaseUnitsOf(agent);
			fromEmbedded = true;
		}
		StorageRecord agentRecord = storageRecordOf((T)agent);
		// Requiring a record keeps an agent that has none from reaching storageController and
		// unreserve.
		if (fromEmbedded && agentRecord != null) {
			storageController(agentRecord.cellPointer.getStorage()).unreserve(agent);
			agent.removeExt_xjal(agent.tryExt(RackItemExtension.class));
			// values().remove deletes the entry that holds this record object, which is the
			// agent's own entry.
			agentRecords.values().remove(agentRecord);
			return agent;
		} else if (agentRecords.containsKey(agent)) {
			// Reached when the agent has a record but none of the checked blocks held it.
			MHLLogger.warning(Store.class, ErrorMessages.ErrorCode.CANNOT_REMOVE_AGENT_BEING_DELIVERED.message(), new Object[] { agent });
		}
		return null;
	}

	/**
	 * Builds the record. It takes the pool for PML, the fleet for transporters, and the storage
	 * unless the slot is specific; each null result reports ARGUMENT_IS_NULL. The selectSlot
	 * overload is then chosen by the storage's runtime type, and the returned slot is copied into
	 * the cell pointer.
	 */
	private Store<T>.StorageRecord createStorageRecord(T agent)
	{
		StorageRecord agentRecord = new StorageRecord();
		if (resourceType == RESOURCE_PML) {
			agentRecord.resourcePool = resourcePool(agent);
			if (agentRecord.resourcePool == null) {
				error(ErrorMessages.ErrorCode.ARGUMENT_IS_NULL.format("resourcePool"));
			}
		}
		if (resourceType == RESOURCE_TRANSPORTER) {
			agentRecord.fleet = fleet(agent);
			if (agentRecord.fleet == null) {
				error(ErrorMessages.ErrorCode.ARGUMENT_IS_NULL.format("fleet"));
			}
		}
		if (slottingPolicy != SP_SPECIFIC_SLOT) {
			agentRecord.storage = storage(agent);
			if (agentRecord.storage == null) {
				error(ErrorMessages.ErrorCode.ARGUMENT_IS_NULL.format("storage"));
			}
		}
		// A StorageSystem needs a storage picked first; a plain Storage, or null under
		// SP_SPECIFIC_SLOT, goes to the Storage overload.
		if (agentRecord.storage instanceof StorageSystem) {
			agentRecord.cellPointer.set(slottingPolicy.selectSlot(
					this,
					agent,
					(StorageSystem)agentRecord.storage));
		} else {
			agentRecord.cellPointer.set(slottingPolicy.selectSlot(
					this,
					agent,
					(Storage)agentRecord.storage));
		}
		return agentRecord;
	}

	private StorageRecord storageRecordOf(T agent)
	{
		return agentRecords.get(agent);
	}

	private StorageController storageController(Storage storage)
	{
		return getSettings().getStorageController(storage);
	}

	/**
	 * Returns the first storage in the collection's iteration order. A null or empty collection
	 * reports NO_AVAILABLE_CELLS_IN_RANGE with the system's name.
	 */
	private Storage pickStorageFromSystem(Agent agent, StorageSystem storageSystem)
	{
		Collection storages = storageSystem.getAvailableStorages(agent);
		if (storages == null || storages.isEmpty()) {
			error(ErrorMessages.ErrorCode.NO_AVAILABLE_CELLS_IN_RANGE.format(storageSystem.getName()));
		}
		return (Storage)storages.iterator().next();
	}

	/**
	 * Asks the controller for the next free slot in the pointer's unit, honouring cell
	 * accessibility unless the storage ignores it.
	 */
	private void findSlotForAgent(Agent agent, final SlotPointer slotPointer)
	{
		StorageController controller = getSettings()
				.getStorageController(slotPointer.getStorage());
		controller.findNextAvailableSlotInUnit(
				slotPointer.getUnit(),
				slotPointer,
				agent,
				!controller.markup.isIgnoreCellAccessibility());
		// A bay or level of -1 after the search means nothing was found: the unit is highlighted
		// and NO_AVAILABLE_CELLS_IN_RANGE is reported with the unit's description.
		if (slotPointer.getBay() == -1 || slotPointer.getLevel() == -1) {
			RackModuleHelper.highlightUnit(slotPointer.getStorage(), slotPointer.getUnit());
			error(ErrorMessages.ErrorCode.NO_AVAILABLE_CELLS_IN_RANGE.format(RackModuleHelper.unitToString(slotPointer.getStorage(),
					slotPointer.getUnit())));
		}
	}

	/**
	 * Linear scan that returns the lowest-index rack with an available cell for the agent.
	 * Example: with 3 racks and only rack 1 free, it returns 1. If none is free, an error is
	 * reported and -1 is returned.
	 */
	private int findRackForAgent(Agent agent, Storage storage)
	{
		int foundUnit = -1;
		int numberOfUnits = storage.getNumberOfRacks();
		for (int i = 0; i < numberOfUnits; i++) {
			if (storage.unitHasAvailableCells(i, agent)) {
				foundUnit = i;
				break;
			}
		}
		if (foundUnit == -1) {
			error(ErrorMessages.ErrorCode.NO_AVAILABLE_CELLS_IN_RANGE.format(storage.getName()));
		}
		return foundUnit;
	}

	/**
	 * Same checks as pickStorageFromSystem, but picks one available storage at random.
	 */
	private Storage pickRandomStorageFromSystem(Agent agent, StorageSystem storageSystem)
	{
		Collection storages = storageSystem.getAvailableStorages(agent);
		if (storages == null || storages.isEmpty()) {
			error(ErrorMessages.ErrorCode.NO_AVAILABLE_CELLS_IN_RANGE.format(storageSystem.getName()));
		}
		return (Storage)randomFrom(storages);
	}

	/**
	 * Returns the number of agents currently in the block.
	 *
	 * @return Number of agents.
	 */
	public int size()
	{
		// Counts agents between WA_1 entry and plainTransfer entry, whichever branch they are in.
		return agentRecords.size();
	}

	/**
	 * Gathers the storage system, the storage, the final cell and the seized resource (null when
	 * none), then asks storingTime for seconds.
	 */
	private double storingTimeOf(Agent agent)
	{
		CellPointer cellPointer = storageRecordOf((T)agent).cellPointer;
		StorageSystem storageSystem = (StorageSystem)cellPointer.getStorage().getStorageSystem();
		Storage storage = cellPointer.getStorage();
		Agent transporter = RackItemExtension.ext(agent).getSeizedResource();
		final StorageCell cell = cellPointer.getStorage().getCell(
				cellPointer.getUnit(),
				cellPointer.getBay(),
				cellPointer.getLevel(),
				cellPointer.getDepth());
		double storingTime = storingTime(agent, storageSystem, storage, cell, transporter, SECOND);
		// Zero is accepted; only negative times are reported.
		if (storingTime < 0) {
			error(ErrorMessages.ErrorCode.INVALID_PARAMETER_VALUE.format("delayTime", storingTime));
		}
		return storingTime;
	}

	/**
	 * Transporters go to transporterSeize, PML to resourceSeize, and any other type to
	 * withoutResource.
	 */
	private SelectOutputOut seizeOutputFor(Agent agent)
	{
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				return transporterSeize;
			case RESOURCE_PML:
				return resourceSeize;
			default:
				return withoutResource;
		}
	}

	/**
	 * Mirrors seizeOutputFor on the release side: transporterRelease, resourceRelease or
	 * withoutResourceExit.
	 */
	private SelectOutputOut releaseOutputFor(Agent agent)
	{
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				return transporterRelease;
			case RESOURCE_PML:
				return resourceRelease;
			default:
				return withoutResourceExit;
		}
	}

	/**
	 * Same search order as suspend: rackBayQueue, then the seize block of the active type, with
	 * moveToBay also tried for PML.
	 */
	@MireMexInternalAPI
	public Agent resume(Agent agent)
	{
		Agent resumed = rackBayQueue.resume(agent);
		if (resumed != null) {
			return resumed;
		}
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				resumed = seizeTrans.resume(agent);
				if (resumed != null) {
					return resumed;
				}
				MHLLogger.warning(Store.class, "Can't resume agent=%s", new Object[] { agent });
				break;
			case RESOURCE_PML:
				resumed = seize.resume(agent);
				if (resumed != null) {
					return resumed;
				}
				resumed = moveToBay.resume(agent);
				if (resumed != null) {
					return resumed;
				}
				MHLLogger.warning(Store.class, "Can't resume agent=%s", new Object[] { agent });
				break;
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.format(agent));
				break;
		}
		return null;
	}

	/**
	 * Chooses one slot at random from the controller's available slots for the agent and copies it
	 * into the pointer; an empty collection reports NO_AVAILABLE_CELLS_IN_RANGE.
	 */
	private void pickRandomSlot(Agent agent, SlotPointer slotPointer)
	{
		Collection slots = getSettings().getStorageController(slotPointer.getStorage()).getAvailableSlots(
				agent);
		if (slots.isEmpty()) {
			error(ErrorMessages.ErrorCode.NO_AVAILABLE_CELLS_IN_RANGE.format(slotPointer.getStorage()
					.getName()));
		}
		slotPointer.set((SlotPointer)randomFrom(slots));
	}

	/**
	 * Returns the number of agents in the queue waiting for resources of the particular type.
	 */
	public int nWaitingForResource()
	{
		// Counts only agents in the seize block of the active branch; agents waiting in
		// rackBayQueue are not included.
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				return seizeTrans.size();
			case RESOURCE_PML:
				return seize.size();
			case RESOURCE_NONE:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Recalculates resource choice conditions for the given agent waiting for seizing a resource with
	 * this block.
	 *
	 * @param agent the agent
	 */
	public void recalculateResourceChoiceConditions(T agent)
	{
		// Forwarded to the seize block of the active branch; RESOURCE_NONE has none and reports an
		// error.
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				seizeTrans.recalculateResourceChoiceConditions(agent);
				break;
			case RESOURCE_PML:
				seize.recalculateResourceChoiceConditions(agent);
				break;
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.message());
				break;
		}
	}

	/**
	 * Recalculates resource choice conditions for all agents waiting for seizing a resource with this
	 * block.
	 */
	public void recalculateResourceChoiceConditions()
	{
		// Recalculates for every waiting agent in the active seize block; RESOURCE_NONE reports an
		// error.
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
				seizeTrans.recalculateResourceChoiceConditions();
				break;
			case RESOURCE_PML:
				seize.recalculateResourceChoiceConditions();
				break;
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.message());
				break;
		}
	}

	/**
	 * Recalculates priority of an agent which is waiting for a resource in the seize block queue.
	 */
	public void recalculateAgentPriority(T agent)
	{
		// Only seize, in the PML branch, supports priority recalculation; the other types report
		// an error.
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.message());
				break;
			case RESOURCE_PML:
				seize.recalculateAgentPriority(agent);
				break;
		}
	}

	/**
	 * Recalculates priority for all agents waiting for a resource in the seize block queue.
	 */
	public void recalculatePriorities()
	{
		// Same restriction as recalculateAgentPriority, applied to every waiting agent.
		switch (resourceType) {
			case RESOURCE_TRANSPORTER:
			case RESOURCE_NONE:
				error(ErrorMessages.ErrorCode.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.message());
				break;
			case RESOURCE_PML:
				seize.recalculatePriorities();
				break;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Produces five lines: the full name followed by ": Store", then In and Out port counts,
		// Contains from size() and Number of waiting from nWaitingForResource().
		sb.append(getFullName())
				.append(": Store\n")
				.append("  In:                  ")
				.append(in.count())
				.append("\n")
				.append("  Out:                 ")
				.append(out.count())
				.append("\n")
				.append("  Contains:            ")
				.append(size())
				.append("\n")
				.append("  Number of waiting:   ")
				.append(nWaitingForResource())
				.append("\n");
		return sb.toString();
	}

	// *** Presentation *******************************************************************************************

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	// *** Counters ***

	protected ShapeText sizeText;
	protected ShapeText outText;
	protected ShapeText inText;
	protected ShapeGroup countersGroup;
	protected ShapeRectangle inRectangle;
	protected ShapeRectangle sizeRectangle;

	// counters' predefined values
	@MireMexInternalCodegenAPI
	protected static final Font sizeFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * All three counter fonts share the single sizeFont instance.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font outFont = sizeFont;
	@MireMexInternalCodegenAPI
	protected static final Font inFont = sizeFont;

	// *** Icon
	protected ShapeLine forkLine1;
	protected ShapeLine forkLine2;
	protected ShapeLine forkLine3;
	protected ShapeRectangle topBlock;
	protected ShapeRectangle bottomBlock;
	protected ShapePolyLine triangleUp;
	protected ShapePolyLine triangleDown;

	protected ShapeGroup iconGroup;

	// *** hideable counters
	protected ShapePolyLine countersToggle;
	protected ShapeLine counterLine;

	@MireMexInternalCodegenAPI
	protected static final int stateCode0 = 0;
	@MireMexInternalCodegenAPI
	protected static final int stateCode2 = 2;
	@MireMexInternalCodegenAPI
	protected static final int stateCode3 = 3;
	@MireMexInternalCodegenAPI
	protected static final int stateCode4 = 4;
	@MireMexInternalCodegenAPI
	protected static final int stateCode5 = 5;
	@MireMexInternalCodegenAPI
	protected static final int stateCode6 = 6;
	@MireMexInternalCodegenAPI
	protected static final int stateCode7 = 7;
	@MireMexInternalCodegenAPI
	protected static final int stateCode8 = 8;
	@MireMexInternalCodegenAPI
	protected static final int stateCode9 = 9;
	@MireMexInternalCodegenAPI
	protected static final int stateCode10 = 10;
	@MireMexInternalCodegenAPI
	protected static final int stateCode11 = 11;
	@MireMexInternalCodegenAPI
	protected static final int stateCode12 = 12;
	@MireMexInternalCodegenAPI
	protected static final int stateCode13 = 13;
	@MireMexInternalCodegenAPI
	protected static final int stateCode14 = 14;
	@MireMexInternalCodegenAPI
	protected static final int stateCode15 = 15;
	@MireMexInternalCodegenAPI
	protected static final int stateCode16 = 16;
	@MireMexInternalCodegenAPI
	protected static final int stateCode17 = 17;
	@MireMexInternalCodegenAPI
	protected static final int stateCode18 = 18;

	/**
	 * Click dispatch. Id 16, sent by countersToggle, flips counter visibility; id 5, sent by
	 * countersGroup, hides the counters; id 6, sent by inRectangle, returns true. Other ids go to
	 * the superclass. The result becomes the shape's onClick return value.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public boolean onShapeClick(int shapeId, int button, double x, double y)
	{
		switch (shapeId) {
			case 16:
				setCountersVisible(!isCountersVisible());
				return false;
			case 5:
				setCountersVisible(false);
				return false;
			case 6:
				return true;
			default:
				return super.onShapeClick(shapeId, button, x, y);
		}
	}

	/**
	 * Vertices of triangleUp: (0,0), (4,4) and (0,8).
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] triangleXPoints()
	{
		return new double[] { 0, 4, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] triangleYPoints()
	{
		return new double[] { 0, 4, 8 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] triangleZPoints()
	{
		return new double[] { 0, 0, 0 };
	}

	/**
	 * Four vertices (0,0), (4,0), (4,-7) and (8,-7), used by triangleDown.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] forkXPoints()
	{
		return new double[] { 0, 4, 4, 8 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] forkYPoints()
	{
		return new double[] { 0, 0, -7, -7 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] forkZPoints()
	{
		return new double[] { 0, 0, 0, 0 };
	}

	/**
	 * Vertices (0,0), (10,10) and (10,0) of the countersToggle polyline.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] arrowXPoints()
	{
		return new double[] { 0, 10, 10 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowYPoints()
	{
		return new double[] { 0, 10, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowZPoints()
	{
		return new double[] { 0, 0, 0 };
	}

	// Add elements to levels
	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		// Adds an empty set of elements to level2.
		level2.addAll(new LevelElement[0]);
	}

	/**
	 * Created in createLevels and initialized in doCreate before the presentation.
	 */
	protected Level level2;

	/**
	 * The superclass levels followed by level2; getLevels returns this array.
	 */
	private Level[] levels;

	/**
	 * Each counter text is repositioned and its value refreshed every time its shape updates
	 * dynamic properties.
	 */
	@MireMexInternalCodegenAPI
	private void updateSizeText(ShapeText obj)
	{
		obj.setX(20);
		obj.setY(-27);
		obj.setText(size());
	}

	@MireMexInternalCodegenAPI
	private void updateOutText(ShapeText obj)
	{
		obj.setX(41);
		obj.setY(0);
		obj.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateInText(ShapeText obj)
	{
		obj.setX(-1);
		obj.setY(0);
		obj.setText(in.count());
	}

	/**
	 * Creates the counter texts, status rectangles, icon lines and toggle. Each dynamic shape
	 * overrides updateDynamicProperties to call its update method before the superclass. This must
	 * run before createShapeGroups, which bundles these objects; createLevels calls it from
	 * createEmbeddedObjects, ahead of doCreate.
	 */
	@MireMexInternalCodegenAPI
	private void createCounterShapes()
	{
		sizeText = new ShapeText(SHAPE_DRAW_2D, true, 20, -15, 0, 0, UtilitiesColor.blue, "0", sizeFont, ALIGNMENT_CENTER)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateSizeText(this);
				super.updateDynamicProperties();
			}
		};
		outText = new ShapeText(SHAPE_DRAW_2D, true, 30, 0, 0, 0, UtilitiesColor.blue, "0", outFont, ALIGNMENT_LEFT)
		{

			@Override
			public void updateDynamicProperties()
			{
				updateOutText(this);
				super.updateDynamicProperties();
			}
		};
		inText = new ShapeText(SHAPE_DRAW_2D, true, 10, 0, 0, 0, UtilitiesColor.blue, "0", inFont, ALIGNMENT_RIGHT)
		{

			@Override
			public void updateDynamicProperties()
			{
				updateInText(this);
				super.updateDynamicProperties();
			}
		};
		// Clicking the rectangle reports shape id 6 to onShapeClick.
		inRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, -20, -15, 0, 0, null, UtilitiesColor.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID)
		{

			@Override
			public void updateDynamicProperties()
			{
				updateInRectangle(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				// Routes the click to the block's own onShapeClick under id 6.
				return Store.this.onShapeClick(6, 0, x, y);
			}
		};

		sizeRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, -20, -15, 0, 0, null, UtilitiesColor.purple, 10, 30, 10, 1, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateSizeRectangle(this);
				super.updateDynamicProperties();
			}
		};

		// icon
		forkLine1 = new ShapeLine(SHAPE_DRAW_2D, true, 2, -3, 0, UtilitiesColor.white, 10, 0, 0, 2, 10, LINE_STYLE_SOLID);
		forkLine2 = new ShapeLine(SHAPE_DRAW_2D, true, 2, 8, 0, UtilitiesColor.white, 10, 0, 0, 2, 10, LINE_STYLE_SOLID);
		forkLine3 = new ShapeLine(SHAPE_DRAW_2D, true, 13, -11, 0, UtilitiesColor.white, 0, 22, 0, 2, 10, LINE_STYLE_SOLID);
		topBlock = new ShapeRectangle(SHAPE_DRAW_2D, true, 2, 1, 0, 0, null, UtilitiesColor.white, 7, 4, 10, 1, LINE_STYLE_SOLID);
		bottomBlock = new ShapeRectangle(SHAPE_DRAW_2D, true, 2, -10, 0, 0, null, UtilitiesColor.white, 7, 4, 10, 1, LINE_STYLE_SOLID);
		triangleUp = new ShapePolyLine(SHAPE_DRAW_2D, true, -5, -11, 0, UtilitiesColor.white, null, 3, triangleXPoints(), triangleYPoints(), triangleZPoints(), false, 10, 2, LINE_STYLE_SOLID);
		triangleDown = new ShapePolyLine(SHAPE_DRAW_2D, true, -13, 0, 0, UtilitiesColor.white, null, 4, forkXPoints(), forkYPoints(), forkZPoints(), false, 10, 2, LINE_STYLE_SOLID);

		// hideable counters
		countersToggle = new ShapePolyLine(SHAPE_DRAW_2D, true, 330, -365, 0, null, UtilitiesColor.purple, 3, arrowXPoints(), arrowYPoints(), arrowZPoints(), true, 10, 1, LINE_STYLE_SOLID)
		{

			@Override
			public void updateDynamicProperties()
			{
				updateTogglePolyLine(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				// Id 16 makes onShapeClick flip counter visibility.
				return Store.this.onShapeClick(16, 0, x, y);
			}
		};
		counterLine = new ShapeLine(SHAPE_DRAW_2D, true, 330, -365, 0, UtilitiesColor.white, 10, 10, 0, 1, 10, LINE_STYLE_SOLID)
		{

			@Override
			public void updateDynamicProperties()
			{
				updateLineColor(this);
				super.updateDynamicProperties();
			}
		};
	}

	@MireMexInternalCodegenAPI
	private void updateCountersGroup(ShapeGroup obj)
	{
		obj.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateInRectangle(ShapeRectangle obj)
	{
		boolean occupied = in.count() > 0;
		obj.setFillColor(IconStyle.statusColor(occupied));
	}

	@MireMexInternalCodegenAPI
	private void updateSizeRectangle(ShapeRectangle obj)
	{
		boolean occupied = size() > 0;
		// Width comes from IconStyle.blinkPhase, given whether the block holds agents and the
		// value 40.
		double sizeRectangleW = IconStyle.blinkPhase(this, occupied, 40);
		obj.setWidth(sizeRectangleW);
		obj.setFillColor(IconStyle.activeColorAlt);
	}

	@MireMexInternalCodegenAPI
	private void updateTogglePolyLine(ShapePolyLine obj)
	{
		obj.setFillColor(IconStyle.highlightColor);
	}

	@MireMexInternalCodegenAPI
	private void updateLineColor(ShapeLine obj)
	{
		obj.setColor(UtilitiesColor.white);
	}

	/**
	 * Groups the counter texts and the icon parts; the shapes must already exist when this runs.
	 */
	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 300, -350, 0, 0, new Object[] { sizeText, outText, inText })
		{
			@Override
			public void updateDynamicProperties()
			{
				updateCountersGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				// Clicking the counter group reports id 5, which hides the counters.
				return Store.this.onShapeClick(5, 0, x, y);
			}
		};

		iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 320, -350, 0, 0,
				new Object[] { inRectangle,
						sizeRectangle,
						forkLine1,
						forkLine2,
						forkLine3,
						topBlock,
						bottomBlock,
						triangleUp,
						triangleDown });
	}

	/**
	 * Creates level2, appends it to the superclass levels, then creates the counter shapes.
	 */
	private void createLevels()
	{
		level2 = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
		levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { level2 });

		createCounterShapes();
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentation;
	}

	// Expose shape group
	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return icon;
	}

	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	/**
	 * Built once for the Store class and shared by every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Store.class);

	/**
	 * Maps an embedded block to its field name by reference identity; unknown objects go to the
	 * superclass.
	 */
	@Override
	public String getNameOf(final Agent embeddedObject)
	{
		if (embeddedObject == moveToBay) {
			return "moveToBay";
		}
		if (embeddedObject == moveToBayT) {
			return "moveToBayT";
		}
		if (embeddedObject == rackPutInternal) {
			return "rackPutInternal";
		}
		if (embeddedObject == seize) {
			return "seize";
		}
		if (embeddedObject == plainTransfer) {
			return "plainTransfer";
		}
		if (embeddedObject == releaseCr) {
			return "releaseCr";
		}
		if (embeddedObject == seizeCr) {
			return "seizeCr";
		}
		if (embeddedObject == moveByCrane) {
			return "moveByCrane";
		}
		if (embeddedObject == releaseTrans) {
			return "releaseTrans";
		}
		if (embeddedObject == release) {
			return "release";
		}
		if (embeddedObject == transporterSeize) {
			return "transporterSeize";
		}
		if (embeddedObject == selectOutputIn1) {
			return "selectOutputIn1";
		}
		if (embeddedObject == craneSeize) {
			return "craneSeize";
		}
		if (embeddedObject == resourceSeize) {
			return "resourceSeize";
		}
		if (embeddedObject == withoutResource) {
			return "withoutResource";
		}
		if (embeddedObject == transporterRelease) {
			return "transporterRelease";
		}
		if (embeddedObject == craneRelease) {
			return "craneRelease";
		}
		if (embeddedObject == resourceRelease) {
			return "resourceRelease";
		}
		if (embeddedObject == withoutResourceExit) {
			return "withoutResourceExit";
		}
		if (embeddedObject == selectOutputIn2) {
			return "selectOutputIn2";
		}
		if (embeddedObject == rackBayQueue) {
			return "rackBayQueue";
		}
		if (embeddedObject == seizeTrans) {
			return "seizeTrans";
		}
		if (embeddedObject == loading) {
			return "loading";
		}
		if (embeddedObject == WA_1) {
			return "WA_1";
		}
		return super.getNameOf(embeddedObject);
	}

	@Override
	public Scale getScale()
	{
		return scale;
	}

	/**
	 * Static, so every Store shares one scale.
	 */
	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10);

	@Override
	public Level[] getLevels()
	{
		return levels;
	}

	/**
	 * Mapped onto WA_1.in in doCreate, so every agent starts at the zero-time entry delay.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Mapped onto plainTransfer.out in doCreate.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(final Port<?, ?> port)
	{
		if (port == in) {
			return "in";
		}
		if (port == out) {
			return "out";
		}
		return super.getNameOf(port);
	}

	// Animation settings for embedded agents
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(final Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(final AgentList<?> list)
	{
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(final AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}
	
	// Life cycle callbacks
	
	public Store(Engine engine, Agent owner, AgentList<? extends Store> population)
	{
		// Embedded blocks exist right after construction, so doCreate can configure and wire them.
		super(engine, owner, population);
		createEmbeddedObjects();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onOwnerChangedHook();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		// Each call assigns new instances to every embedded-block field.
		createEmbeddedObjects();
	}

	/**
	 * MoveTo whose XYZ and rotation targets come from the record's position.
	 */
	protected MoveTo<T> createMoveTo() {
		return new MoveTo<T>(getEngine(), this, null) {
			@Override
			public double destinationX(T _agent) {
				return moveToDestinationX(this, _agent);
			}
			
			@Override
			public double destinationY(T _agent) {
				return moveToDestinationY(this, _agent);
			}
			
			@Override
			public double destinationZ(T _agent) {
				return moveToDestinationZ(this, _agent);
			}
			
			@Override
			public double destinationRotation(T _agent) {
				return moveToDestinationRotation(this, _agent);
			}

			@Override
			public void onRemove(T _agent) {
				onMoveToRemove(this, _agent);
			}
		};
	}
	
	private void configureMoveTo(MoveTo<T> _block, TableInput _data) {
		_block.mode = _block._mode_DefaultValue_xjal();
		// DEST_XYZ makes moveToBay use the overridden coordinate getters; rotation is switched on
		// below.
		_block.destinationType = MoveTo.DEST_XYZ;
		_block.destinationInNetwork = _block._destinationInNetwork_DefaultValue_xjal();
		_block.useOffsets = _block._useOffsets_DefaultValue_xjal();
		_block.straightMovement = _block._straightMovement_DefaultValue_xjal();
		_block.destinationUseRotation = true;
		_block.restoreSpeedOnArrival = _block._restoreSpeedOnArrival_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureMoveTo(MoveTo<T> _block, TableInput _data) {
	}
	
	protected MoveByTransporter<T> createMoveByTransporter() {
		return new MoveByTransporter<T>(getEngine(), this, null) {
			@Override
			public double destinationX(T _agent, Agent _transporter) {
				return moveByTransporterDestinationX(this, _agent, _transporter);
			}
			
			@Override
			public double destinationY(T _agent, Agent _transporter) {
				return moveByTransporterDestinationY(this, _agent, _transporter);
			}
			
			@Override
			public double destinationZ(T _agent, Agent _transporter) {
				return moveByTransporterDestinationZ(this, _agent, _transporter);
			}
			
			@Override
			public Level destinationLevel(T _agent, Agent _transporter) {
				return moveByTransporterDestinationLevel(this, _agent, _transporter);
			}
			
			@Override
			public void onExit(T _agent) {
				onMoveByTransporterExit(this, _agent);
			}
			
			@Override
			public void onRemove(T _agent) {
				onMoveByTransporterRemove(this, _agent);
			}
		};
	}
	
	private void configureMoveByTransporter(MoveByTransporter<T> _block, TableInput _data) {
		_block.destinationType = MoveByTransporter.DEST_XYZ;
		// Seizing and releasing are off because seizeTrans seizes the transporter upstream and
		// releaseTrans releases it downstream.
		_block.seizeTransporter = false;
		_block.seizeDestinationType = _block._seizeDestinationType_DefaultValue_xjal();
		_block.customizeTransporterChoice = _block._customizeTransporterChoice_DefaultValue_xjal();
		_block.dispatchingPolicy = _block._dispatchingPolicy_DefaultValue_xjal();
		_block.canceledDestinationType = _block._canceledDestinationType_DefaultValue_xjal();
		_block.releaseTransporter = false;
		_block.releaseDestinationType = _block._releaseDestinationType_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureMoveByTransporter(MoveByTransporter<T> _block, TableInput _data) {
	}
	
	/**
	 * Every hook of rackPutInternal is routed to the block's own methods, which read the agent's
	 * record.
	 */
	protected RackPutInternal createRackPutInternal() {
		return new RackPutInternal(getEngine(), this, null) {
			@Override
			public void onEnter(Agent _agent) {
				onRackPutEnter(this, _agent);
			}
			
			@Override
			public void onExit(Agent _agent) {
				onRackPutExit(this, _agent);
			}
			
			@Override
			public Boolean isFreeSpace(Agent _agent) {
				return isRackPutFreeSpace(this, _agent);
			}
			
			@Override
			public double delayTime(Agent _agent) {
				return rackPutDelayTime(this, _agent);
			}
			
			@Override
			public double liftSpeed(Agent _agent, Agent _transporter) {
				return rackPutLiftSpeed(this, _agent, _transporter);
			}
			
			@Override
			public int detachTime(Agent _agent) {
				return rackPutDetachTime(this, _agent);
			}
		};
	}
	
	private void configureRackPutInternal(RackPutInternal _block, TableInput _data) {
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureRackPutInternal(RackPutInternal _block, TableInput _data) {
	}
	
	/**
	 * seize delegates all decisions to the user methods through the private seize* methods.
	 */
	protected Seize<T> createSeize() {
		return new Seize<T>(getEngine(), this, null) {
			@Override
			public ResourcePool[][] resourceSets(T _agent) {
				return seizeResourceSets(this, _agent);
			}
			
			@Override
			public boolean sendResources(T _agent, Agent _unit) {
				return seizeSendResources(this, _agent, _unit);
			}
			
			@Override
			public boolean attachResources(T _agent, Agent _unit) {
				return seizeAttachResources(this, _agent, _unit);
			}
			
			@Override
			public double priority(T _agent) {
				return seizePriority(this, _agent);
			}
			
			@Override
			public boolean taskMayPreemptOtherTasks(T _agent) {
				return seizeMayPreempt(this, _agent);
			}
			
			@Override
			public TaskPreemptionPolicy taskPreemptionPolicy(T _agent) {
				return seizePreemptionPolicy(this, _agent);
			}
			
			@Override
			public boolean resourceChoiceCondition(T _agent, Agent _unit, ResourcePool _resourcePool) {
				return seizeResourceChoiceCondition(this, _agent, _unit, _resourcePool);
			}
			
			@Override
			public ResourceSelectionMode resourceSelectionMode(T _agent, ResourcePool _resourcePool) {
				return seizeResourceSelectionMode(this, _agent, _resourcePool);
			}
			
			@Override
			public double resourceRating(Agent _unit, T _agent) {
				return seizeResourceRating(this, _unit, _agent);
			}
			
			@Override
			public boolean resourceComparison(Agent _unit1, Agent _unit2, T _agent) {
				return seizeResourceComparison(this, _unit1, _unit2, _agent);
			}
			
			@Override
			public Release canceledUnitsRelease(T _agent, Agent _unit) {
				return seizeCanceledUnitsRelease(this, _agent, _unit);
			}
			
			@Override
			public void onSeizeUnit(T _agent, Agent _unit) {
				onSeizeUnit2(this, _agent, _unit);
			}
			
			@Override
			public void onPrepareUnit(T _agent, Agent _unit) {
				onPrepareUnit2(this, _agent, _unit);
			}
			
			@Override
			public void onRemove(T _agent) {
				onSeizeRemove(this, _agent);
			}
			
			@Override
			public void onTaskSuspended(T _agent, Agent _suspendedUnit) {
				onSeizeTaskSuspended(this, _agent, _suspendedUnit);
			}
			
			@Override
			public void onTaskResumed(T _agent, Agent _seizedUnit) {
				onSeizeTaskResumed(this, _agent, _seizedUnit);
			}
		};
	}
	
	private void configureSeize(Seize<T> _block, TableInput _data) {
		_block.seizeFromOnePool = _block._seizeFromOnePool_DefaultValue_xjal();
		_block.seizePolicy = _block._seizePolicy_DefaultValue_xjal();
		_block.capacity = _block._capacity_DefaultValue_xjal();
		_block.maximumCapacity = true;
		_block.destinationType = _block._destinationType_DefaultValue_xjal();
		_block.entityLocationQueue = _block._entityLocationQueue_DefaultValue_xjal();
		// Agents whose task is terminated are removed from the flowchart.
		_block.terminatedTaskProcessing = Seize.TERMINATED_REMOVE_FROM_FLOWCHART;
		_block.suspendResumeEntities = _block._suspendResumeEntities_DefaultValue_xjal();
		// Copied from the block's parameter; later changes arrive through
		// propagateCustomizeResourceChoice.
		_block.customizeResourceChoice = customizeResourceChoice;
		_block.taskStartBlocksAreConnected = _block._taskStartBlocksAreConnected_DefaultValue_xjal();
		_block.taskStartBlocks = _block._taskStartBlocks_DefaultValue_xjal();
		_block.enableTimeout = _block._enableTimeout_DefaultValue_xjal();
		_block.enablePreemption = _block._enablePreemption_DefaultValue_xjal();
		// Cancelled units go to release for wrap-up; seizeCanceledUnitsRelease names that block.
		_block.canceledUnitsBehavior = Seize.CANCELED_UNITS_GO_TO_RELEASE_WRAP_UP;
		_block.pushProtocol = _block._pushProtocol_DefaultValue_xjal();
		_block.restoreEntityLocationOnExit = _block._restoreEntityLocationOnExit_DefaultValue_xjal();
		_block.forceStatisticsCollection = _block._forceStatisticsCollection_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureSeize(Seize<T> _block, TableInput _data) {
	}
	
	/**
	 * The block's final step; its onEnter drops the agent's record.
	 */
	protected PlainTransfer<Agent> createPlainTransfer() {
		return new PlainTransfer<Agent>(getEngine(), this, null) {
			@Override
			public void onEnter(Agent _agent) {
				onPlainTransferEnter(this, _agent);
			}
		};
	}
	
	private void configurePlainTransfer(PlainTransfer<Agent> _block, TableInput _data) {
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigurePlainTransfer(PlainTransfer<Agent> _block, TableInput _data) {
	}
	
	protected ReleaseCrane<T> createReleaseCrane() {
		return new ReleaseCrane<T>(getEngine(), this, null) {
			@Override
			public void onExit(T _agent) {
				onReleaseCraneExit(this, _agent);
			}
		};
	}
	
	private void configureReleaseCrane(ReleaseCrane<T> _block, TableInput _data) {
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureReleaseCrane(ReleaseCrane<T> _block, TableInput _data) {
	}
	
	protected SeizeCrane<Agent> createSeizeCrane() {
		return new SeizeCrane<Agent>(getEngine(), this, null);
	}
	
	private void configureSeizeCrane(SeizeCrane<Agent> _block, TableInput _data) {
		_block.destinationType = _block._destinationType_DefaultValue_xjal();
		_block.useOperationTime = _block._useOperationTime_DefaultValue_xjal();
		_block.customPriority = _block._customPriority_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureSeizeCrane(SeizeCrane<Agent> _block, TableInput _data) {
	}
	
	protected MoveByCrane<T> createMoveByCrane() {
		return new MoveByCrane<T>(getEngine(), this, null) {
			@Override
			public double destinationX(T _agent) {
				return moveByCraneDestinationX(this, _agent);
			}
			
			@Override
			public double destinationY(T _agent) {
				return moveByCraneDestinationY(this, _agent);
			}
			
			@Override
			public double destinationZ(T _agent) {
				return moveByCraneDestinationZ(this, _agent);
			}
		};
	}
	
	private void configureMoveByCrane(MoveByCrane<T> _block, TableInput _data) {
		_block.destinationType = MoveByCrane.DEST_XYZ;
		_block.useOperationTime = _block._useOperationTime_DefaultValue_xjal();
		// Crane seizing and releasing are off: seizeCr comes before moveByCrane in the wiring, and
		// releaseCr sits on the crane release path.
		_block.seizeCrane = false;
		_block.customPriority = _block._customPriority_DefaultValue_xjal();
		_block.releaseCrane = false;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureMoveByCrane(MoveByCrane<T> _block, TableInput _data) {
	}
	
	protected ReleaseTransporter<T> createReleaseTransporter() {
		return new ReleaseTransporter<T>(getEngine(), this, null) {
			@Override
			public ReleaseTransporter.TransporterReleaseMovingPolicy movingPolicy(Agent _transporter) {
				return releaseTransporterMovingPolicy(this, _transporter);
			}
			
			@Override
			public Path destinationPath(Agent _transporter) {
				return releaseTransporterPath(this, _transporter);
			}
			
			@Override
			public boolean destinationPathOffsetFromBeginning(Agent _transporter) {
				return releaseTransporterPathOffsetFromBeginning(this, _transporter);
			}
			
			@Override
			public double destinationPathOffset(Agent _transporter) {
				return releaseTransporterPathOffset(this, _transporter);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				return LengthUnits.METER;
			}
			
			@Override
			public Attractor destinationAttractor(Agent _transporter) {
				return releaseTransporterAttractor(this, _transporter);
			}
			
			@Override
			public Node destinationNode(Agent _transporter) {
				return releaseTransporterNode(this, _transporter);
			}
			
			@Override
			public ConveyorPath destinationConveyor(Agent _transporter) {
				return releaseTransporterConveyor(this, _transporter);
			}
			
			@Override
			public boolean destinationConveyorOffsetFromBeginning(Agent _transporter) {
				return releaseTransporterConveyorOffsetFromBeginning(this, _transporter);
			}
			
			@Override
			public double destinationConveyorOffset(Agent _transporter) {
				return releaseTransporterConveyorOffset(this, _transporter);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				return LengthUnits.METER;
			}
			
			@Override
			public PositionOnConveyor destinationPositionOnConveyor(Agent _transporter) {
				return releaseTransporterPositionOnConveyor(this, _transporter);
			}
			
			@Override
			public ConveyorStation destinationConveyorStation(Agent _transporter) {
				return releaseTransporterConveyorStation(this, _transporter);
			}
			
			@Override
			public double destinationX(Agent _transporter) {
				return releaseTransporterDestinationX(this, _transporter);
			}
			
			@Override
			public double destinationY(Agent _transporter) {
				return releaseTransporterDestinationY(this, _transporter);
			}
			
			@Override
			public double destinationZ(Agent _transporter) {
				return releaseTransporterDestinationZ(this, _transporter);
			}
			
			@Override
			public boolean destinationInNetwork(Agent _transporter) {
				return releaseTransporterInNetwork(this, _transporter);
			}
			
			@Override
			public INetwork destinationNetwork(Agent _transporter) {
				return releaseTransporterNetwork(this, _transporter);
			}
			
			@Override
			public Level destinationLevel(Agent _transporter) {
				return releaseTransporterLevel(this, _transporter);
			}
			
			@Override
			public ReleaseTransporter.TransporterReleaseReturnPolicy returnPolicy(Agent _transporter) {
				return releaseTransporterReturnPolicy(this, _transporter);
			}
			
			@Override
			public void onReleaseTransporter(T _agent, Agent _transporter) {
				onReleaseTransporterCallback(this, _agent, _transporter);
			}
			
			@Override
			public void onExit(T _agent) {
				onReleaseTransporterExit(this, _agent);
			}
		};
	}
	
	/**
	 * Release destination kind from the block parameter; set_releaseDestinationType pushes later
	 * changes.
	 */
	private void configureReleaseTransporter(ReleaseTransporter<T> _block, TableInput _data) {
		_block.destinationType = releaseDestinationType;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureReleaseTransporter(ReleaseTransporter<T> _block, TableInput _data) {
	}
	
	protected Release<T> createRelease() {
		return new Release<T>(getEngine(), this, null) {
			@Override
			public boolean movingGoHome(T _agent, Agent _unit) {
				return releaseMovingGoHome(this, _agent, _unit);
			}
			
			@Override
			public WrapUpPolicy wrapUpTaskPolicyType(T _agent, Agent _unit) {
				return releaseWrapUpTaskPolicyType(this, _agent, _unit);
			}
			
			@Override
			public double wrapUpTaskPriority(T _agent, Agent _unit) {
				return releaseWrapUpTaskPriority(this, _agent, _unit);
			}
			
			@Override
			public ResourcePreemptionPolicy wrapUpTaskPreemptionPolicy(T _agent, Agent _unit) {
				return releaseWrapUpTaskPreemptionPolicy(this, _agent, _unit);
			}
			
			@Override
			public ResourceUsageState wrapUpUsageState(T _agent, Agent _unit) {
				return releaseWrapUpUsageState(this, _agent, _unit);
			}
			
			@Override
			public void onReleaseUnit(T _agent, Agent _unit) {
				onReleaseUnitCallback(this, _agent, _unit);
			}
			
			@Override
			public void onExit(T _agent) {
				onReleaseExit(this, _agent);
			}
		};
	}
	
	private void configureRelease(Release<T> _block, TableInput _data) {
		// Releases every unit seized by this block's seize. createEmbeddedObjects has already
		// created seize when this runs.
		_block.releaseMode = Release.ALL_FROM_SEIZES;
		_block.seizeBlocks = new Seize[] {seize};
	}
	
	/**
	 * Release block speed set to 10 m/s.
	 */
	@MireMexInternalCodegenAPI
	private void afterConfigureRelease(Release<T> _block, TableInput _data) {
		_block.setSpeed(10, SpeedUnits.MPS);
	}
	
	protected SelectOutputOut<T> createTransporterSeize() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	/**
	 * Ties this output to selectOutputIn1; selectOutputChoice returns one of the four outputs
	 * configured this way.
	 */
	private void configureTransporterSeize(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn1;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureTransporterSeize(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputIn<T> createSelectOutputIn1() {
		return new SelectOutputIn<T>(getEngine(), this, null) {
			@Override
			public SelectOutputOut choice(T _agent) {
				return selectOutputChoice(this, _agent);
			}
		};
	}
	
	private void configureSelectOutputIn1(SelectOutputIn<T> _block, TableInput _data) {
		// Choice is made by the choice method, not by probabilities.
		_block.conditionIsProbabilistic = false;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureSelectOutputIn1(SelectOutputIn<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createCraneSeize() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureCraneSeize(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn1;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureCraneSeize(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createResourceSeize() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureResourceSeize(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn1;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureResourceSeize(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createWithoutResource() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureWithoutResource(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn1;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureWithoutResource(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createTransporterRelease() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureTransporterRelease(SelectOutputOut<T> _block, TableInput _data) {
		// Outputs of the release selector tie to selectOutputIn2.
		_block.selectOutputIn = selectOutputIn2;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureTransporterRelease(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createCraneRelease() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureCraneRelease(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn2;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureCraneRelease(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createResourceRelease() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureResourceRelease(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn2;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureResourceRelease(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputOut<T> createWithoutResourceExit() {
		return new SelectOutputOut<T>(getEngine(), this, null);
	}
	
	private void configureWithoutResourceExit(SelectOutputOut<T> _block, TableInput _data) {
		_block.selectOutputIn = selectOutputIn2;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureWithoutResourceExit(SelectOutputOut<T> _block, TableInput _data) {
	}
	
	protected SelectOutputIn<T> createSelectOutputIn2() {
		return new SelectOutputIn<T>(getEngine(), this, null) {
			@Override
			public SelectOutputOut choice(T _agent) {
				return selectOutputAltChoice(this, _agent);
			}
			
			@Override
			public void onEnter(T _agent) {
				onSelectOutputEnter(this, _agent);
			}
		};
	}
	
	private void configureSelectOutputIn2(SelectOutputIn<T> _block, TableInput _data) {
		_block.conditionIsProbabilistic = false;
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureSelectOutputIn2(SelectOutputIn<T> _block, TableInput _data) {
	}
	
	/**
	 * The queue asks for the agent's bay and, on exit, reserves the concrete cell.
	 */
	protected RackBayQueue createRackBayQueue() {
		return new RackBayQueue(getEngine(), this, null) {
			@Override
			public BayPointer bay(Agent _agent) {
				return rackBayOf(this, _agent);
			}
			
			@Override
			public void onExit(Agent _agent, BayPointer _bay) {
				onRackBayQueueExit(this, _agent, _bay);
			}
		};
	}
	
	private void configureRackBayQueue(RackBayQueue _block, TableInput _data) {
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureRackBayQueue(RackBayQueue _block, TableInput _data) {
	}
	
	protected SeizeTransporter<T> createSeizeTransporter() {
		return new SeizeTransporter<T>(getEngine(), this, null) {
			@Override
			public TransporterFleet fleet(T _agent) {
				return seizeTransporterFleet(this, _agent);
			}
			
			@Override
			public Path destinationPath(T _agent, Agent _transporter) {
				return seizeTransporterPath(this, _agent, _transporter);
			}
			
			@Override
			public boolean destinationPathOffsetFromBeginning(T _agent, Agent _transporter) {
				return seizeTransporterPathOffsetFromBeginning(this, _agent, _transporter);
			}
			
			@Override
			public double destinationPathOffset(T _agent, Agent _transporter) {
				return seizeTransporterPathOffset(this, _agent, _transporter);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
				return LengthUnits.METER;
			}
			
			@Override
			public Attractor destinationAttractor(T _agent, Agent _transporter) {
				return seizeTransporterAttractor(this, _agent, _transporter);
			}
			
			@Override
			public Node destinationNode(T _agent, Agent _transporter) {
				return seizeTransporterNode(this, _agent, _transporter);
			}
			
			@Override
			public ConveyorPath destinationConveyor(T _agent, Agent _transporter) {
				return seizeTransporterConveyor(this, _agent, _transporter);
			}
			
			@Override
			public boolean destinationConveyorOffsetFromBeginning(T _agent, Agent _transporter) {
				return seizeTransporterConveyorOffsetFromBeginning(this, _agent, _transporter);
			}
			
			@Override
			public double destinationConveyorOffset(T _agent, Agent _transporter) {
				return seizeTransporterConveyorOffset(this, _agent, _transporter);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
				return LengthUnits.METER;
			}
			
			@Override
			public PositionOnConveyor destinationPositionOnConveyor(T _agent, Agent _transporter) {
				return seizeTransporterPositionOnConveyor(this, _agent, _transporter);
			}
			
			@Override
			public ConveyorStation destinationConveyorStation(T _agent, Agent _transporter) {
				return seizeTransporterConveyorStation(this, _agent, _transporter);
			}
			
			@Override
			public double destinationX(T _agent, Agent _transporter) {
				return seizeTransporterDestinationX(this, _agent, _transporter);
			}
			
			@Override
			public double destinationY(T _agent, Agent _transporter) {
				return seizeTransporterDestinationY(this, _agent, _transporter);
			}
			
			@Override
			public double destinationZ(T _agent, Agent _transporter) {
				return seizeTransporterDestinationZ(this, _agent, _transporter);
			}
			
			@Override
			public boolean destinationInNetwork(T _agent, Agent _transporter) {
				return seizeTransporterInNetwork(this, _agent, _transporter);
			}
			
			@Override
			public INetwork destinationNetwork(T _agent, Agent _transporter) {
				return seizeTransporterNetwork(this, _agent, _transporter);
			}
			
			@Override
			public Level destinationLevel(T _agent, Agent _transporter) {
				return seizeTransporterLevel(this, _agent, _transporter);
			}
			
			@Override
			public double priority(T _agent) {
				return seizeTransporterPriority(this, _agent);
			}
			
			@Override
			public boolean taskMayPreemptOtherTasks(T _agent) {
				return seizeTransporterMayPreempt(this, _agent);
			}
			
			@Override
			public SeizeTransporter.TransporterTaskPreemptionPolicy taskPreemptionPolicy(T _agent) {
				return seizeTransporterPreemptionPolicy(this, _agent);
			}
			
			@Override
			public boolean transporterChoiceCondition(T _agent, Agent _transporter, TransporterFleet<?> _fleet) {
				return seizeTransporterChoiceCondition(this, _agent, _transporter, _fleet);
			}
			
			@Override
			public boolean transporterComparison(Agent _transporter1, Agent _transporter2, T _agent) {
				return seizeTransporterComparison(this, _transporter1, _transporter2, _agent);
			}
			
			@Override
			public double transporterRating(Agent _transporter, T _agent) {
				return seizeTransporterRating(this, _transporter, _agent);
			}
			
			@Override
			public void onSeizeTransporter(T _agent, Agent _transporter) {
				onSeizeTransporterCallback(this, _agent, _transporter);
			}
			
			@Override
			public void onRemove(T _agent) {
				onSeizeTransporterRemove(this, _agent);
			}
			
			@Override
			public void onTaskSuspended(T _agent, Agent _suspendedTransporter) {
				onSeizeTransporterSuspended(this, _agent, _suspendedTransporter);
			}
			
			@Override
			public void onTaskResumed(T _agent, Agent _seizedTransporter) {
				onSeizeTransporterResumed(this, _agent, _seizedTransporter);
			}
		};
	}
	
	/**
	 * Destination kind, custom choice flag and dispatching policy come from the block's
	 * parameters; the set_ methods push later changes.
	 */
	private void configureSeizeTransporter(SeizeTransporter<T> _block, TableInput _data) {
		_block.destinationType = seizeDestinationType;
		_block.customizeTransporterChoice = customizeTransporterChoice;
		_block.dispatchingPolicy = dispatchingPolicy;
		_block.canceledDestinationType = _block._canceledDestinationType_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureSeizeTransporter(SeizeTransporter<T> _block, TableInput _data) {
	}
	
	protected Delay<T> createLoading() {
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _loggingType) {
				// Loading delays are not logged to the database.
				return false;
			}
			
			@Override
			public double delayTime(T _agent) {
				return delayLoadingTime(this, _agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return TimeUnits.SECOND;
			}
			
			@Override
			public void onEnter(T _agent, double _delayTime) {
				onLoadingStart2(this, _agent, _delayTime);
			}
			
			@Override
			public void onExit(T _agent) {
				onLoadingFinished2(this, _agent);
			}
			
			@Override
			public void onRemove(T _agent) {
				onDelayRemove(this, _agent);
			}
		};
	}
	
	private void configureLoading(Delay<T> _block, TableInput _data) {
		_block.type = _block._type_DefaultValue_xjal();
		_block.capacity = _block._capacity_DefaultValue_xjal();
		_block.maximumCapacity = true;
		_block.entityLocation = _block._entityLocation_DefaultValue_xjal();
		_block.pushProtocol = _block._pushProtocol_DefaultValue_xjal();
		_block.restoreEntityLocationOnExit = _block._restoreEntityLocationOnExit_DefaultValue_xjal();
		_block.forceStatisticsCollection = _block._forceStatisticsCollection_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureLoading(Delay<T> _block, TableInput _data) {
		_block.setSpeed(10, SpeedUnits.MPS);
	}
	
	/**
	 * Zero-time entry delay; its onEnter creates and reserves the agent's record.
	 */
	protected Delay<T> createWaitDelay() {
		return new Delay<T>(getEngine(), this, null) {
			@Override
			public double delayTime(T _agent) {
				return delayZero(this, _agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return TimeUnits.SECOND;
			}
			
			@Override
			public void onEnter(T _agent, double _delayTime) {
				onDelayEnter(this, _agent, _delayTime);
			}
			
			@Override
			public void onRemove(T _agent) {
				onWaitDelayRemove(this, _agent);
			}
		};
	}
	
	private void configureWaitDelay(Delay<T> _block, TableInput _data) {
		_block.type = _block._type_DefaultValue_xjal();
		_block.capacity = _block._capacity_DefaultValue_xjal();
		_block.maximumCapacity = true;
		_block.entityLocation = _block._entityLocation_DefaultValue_xjal();
		_block.pushProtocol = _block._pushProtocol_DefaultValue_xjal();
		_block.restoreEntityLocationOnExit = _block._restoreEntityLocationOnExit_DefaultValue_xjal();
		_block.forceStatisticsCollection = _block._forceStatisticsCollection_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void afterConfigureWaitDelay(Delay<T> _block, TableInput _data) {
	}
	
	@MireMexInternalCodegenAPI
	private void onOwnerChangedHook() {
	}
	
	@MireMexInternalCodegenAPI
	private void createEmbeddedObjects() {
		// All embedded blocks are created before any is configured; configureRelease, for example,
		// refers to seize.
		moveToBay = createMoveTo();
		moveToBayT = createMoveByTransporter();
		rackPutInternal = createRackPutInternal();
		seize = createSeize();
		plainTransfer = createPlainTransfer();
		releaseCr = createReleaseCrane();
		seizeCr = createSeizeCrane();
		moveByCrane = createMoveByCrane();
		releaseTrans = createReleaseTransporter();
		release = createRelease();
		transporterSeize = createTransporterSeize();
		selectOutputIn1 = createSelectOutputIn1();
		craneSeize = createCraneSeize();
		resourceSeize = createResourceSeize();
		withoutResource = createWithoutResource();
		transporterRelease = createTransporterRelease();
		craneRelease = createCraneRelease();
		resourceRelease = createResourceRelease();
		withoutResourceExit = createWithoutResourceExit();
		selectOutputIn2 = createSelectOutputIn2();
		rackBayQueue = createRackBayQueue();
		seizeTrans = createSeizeTransporter();
		loading = createLoading();
		WA_1 = createWaitDelay();
		// Builds level2 and the counter shapes that createShapeGroups later groups.
		createLevels();
		onOwnerChangedHook();
	}
	
	@MireMexInternalCodegenAPI
	private void preCreate() {}
	
	@MireMexInternalCodegenAPI
	private void afterCreate() {}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		// Build order: presentation groups and level, icon, then for each block configure,
		// after-configure and createAsEmbedded, then port wiring and initial conditions.
		super.doCreate();
		preCreate();
		setupPlainVariablesHook();

		createShapeGroups();
		addLevelElements();
		level2.initialize();
		presentation.initialize_xjal(false, false,
				new Object[] { level2 });

		preCreate();
		S_initializeIcon();
		configureMoveTo(moveToBay, null);
		afterConfigureMoveTo(moveToBay, null);
		moveToBay.createAsEmbedded();
		configureMoveByTransporter(moveToBayT, null);
		afterConfigureMoveByTransporter(moveToBayT, null);
		moveToBayT.createAsEmbedded();
		configureRackPutInternal(rackPutInternal, null);
		afterConfigureRackPutInternal(rackPutInternal, null);
		rackPutInternal.createAsEmbedded();
		configureSeize(seize, null);
		afterConfigureSeize(seize, null);
		seize.createAsEmbedded();
		configurePlainTransfer(plainTransfer, null);
		afterConfigurePlainTransfer(plainTransfer, null);
		plainTransfer.createAsEmbedded();
		configureReleaseCrane(releaseCr, null);
		afterConfigureReleaseCrane(releaseCr, null);
		releaseCr.createAsEmbedded();
		configureSeizeCrane(seizeCr, null);
		afterConfigureSeizeCrane(seizeCr, null);
		seizeCr.createAsEmbedded();
		configureMoveByCrane(moveByCrane, null);
		afterConfigureMoveByCrane(moveByCrane, null);
		moveByCrane.createAsEmbedded();
		configureReleaseTransporter(releaseTrans, null);
		afterConfigureReleaseTransporter(releaseTrans, null);
		releaseTrans.createAsEmbedded();
		configureRelease(release, null);
		afterConfigureRelease(release, null);
		release.createAsEmbedded();
		configureTransporterSeize(transporterSeize, null);
		afterConfigureTransporterSeize(transporterSeize, null);
		transporterSeize.createAsEmbedded();
		configureSelectOutputIn1(selectOutputIn1, null);
		afterConfigureSelectOutputIn1(selectOutputIn1, null);
		selectOutputIn1.createAsEmbedded();
		configureCraneSeize(craneSeize, null);
		afterConfigureCraneSeize(craneSeize, null);
		craneSeize.createAsEmbedded();
		configureResourceSeize(resourceSeize, null);
		afterConfigureResourceSeize(resourceSeize, null);
		resourceSeize.createAsEmbedded();
		configureWithoutResource(withoutResource, null);
		afterConfigureWithoutResource(withoutResource, null);
		withoutResource.createAsEmbedded();
		configureTransporterRelease(transporterRelease, null);
		afterConfigureTransporterRelease(transporterRelease, null);
		transporterRelease.createAsEmbedded();
		configureCraneRelease(craneRelease, null);
		afterConfigureCraneRelease(craneRelease, null);
		craneRelease.createAsEmbedded();
		configureResourceRelease(resourceRelease, null);
		afterConfigureResourceRelease(resourceRelease, null);
		resourceRelease.createAsEmbedded();
		configureWithoutResourceExit(withoutResourceExit, null);
		afterConfigureWithoutResourceExit(withoutResourceExit, null);
		withoutResourceExit.createAsEmbedded();
		configureSelectOutputIn2(selectOutputIn2, null);
		afterConfigureSelectOutputIn2(selectOutputIn2, null);
		selectOutputIn2.createAsEmbedded();
		configureRackBayQueue(rackBayQueue, null);
		afterConfigureRackBayQueue(rackBayQueue, null);
		rackBayQueue.createAsEmbedded();
		configureSeizeTransporter(seizeTrans, null);
		afterConfigureSeizeTransporter(seizeTrans, null);
		seizeTrans.createAsEmbedded();
		configureLoading(loading, null);
		afterConfigureLoading(loading, null);
		loading.createAsEmbedded();
		configureWaitDelay(WA_1, null);
		afterConfigureWaitDelay(WA_1, null);
		WA_1.createAsEmbedded();
		// Wiring: in feeds WA_1, which feeds selectOutputIn1; its outputs lead to seizeTrans,
		// loading and moveToBayT, to seize and moveToBay, to moveToBay alone, or to seizeCr and
		// moveByCrane.
		out.map(plainTransfer.out);
		// moveToBay has two inputs: the no-resource output and seize's output.
		moveToBay.in.connect(withoutResource.out);
		rackPutInternal.out.connect(selectOutputIn2.in);
		moveToBay.in.connect(seize.out);
		releaseCr.out.connect(plainTransfer.in);
		seizeCr.in.connect(craneSeize.out);
		moveByCrane.in.connect(seizeCr.out);
		moveByCrane.out.connect(rackBayQueue.in);
		// All release paths, and the no-resource exit, end in plainTransfer.
		plainTransfer.in.connect(releaseTrans.out);
		plainTransfer.in.connect(release.out);
		moveToBay.out.connect(rackBayQueue.in);
		resourceSeize.out.connect(seize.in);
		craneRelease.out.connect(releaseCr.in);
		transporterRelease.out.connect(releaseTrans.in);
		resourceRelease.out.connect(release.in);
		withoutResourceExit.out.connect(plainTransfer.in);
		moveToBayT.out.connect(rackBayQueue.in);
		// Every carrying branch converges at rackBayQueue, which alone feeds rackPutInternal,
		// which feeds selectOutputIn2.
		rackBayQueue.out.connect(rackPutInternal.in);
		transporterSeize.out.connect(seizeTrans.in);
		seizeTrans.out.connect(loading.in);
		loading.out.connect(moveToBayT.in);
		selectOutputIn1.in.connect(WA_1.out);
		// Incoming agents enter at WA_1, where their storage record is created.
		in.map(WA_1.in);

		setupInitialConditions_xjal(Store.class);
		afterCreate();
	}

	@MireMexInternalCodegenAPI
	private void S_initializeIcon()
	{
		icon.initialize_xjal(
				(ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.Store.icon", "modelElementDescriptors"),
				true,
				true,
				new Object[] { countersGroup, iconGroup, countersToggle, counterLine });

		// Offset of the icon shapes, matching the group coordinates near (300, -350).
		icon.setIconOffsets(300, -360);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		// Embedded blocks start after the superclass, in the same order they were created.
		super.doStart();
		moveToBay.startAsEmbedded();
		moveToBayT.startAsEmbedded();
		rackPutInternal.startAsEmbedded();
		seize.startAsEmbedded();
		plainTransfer.startAsEmbedded();
		releaseCr.startAsEmbedded();
		seizeCr.startAsEmbedded();
		moveByCrane.startAsEmbedded();
		releaseTrans.startAsEmbedded();
		release.startAsEmbedded();
		transporterSeize.startAsEmbedded();
		selectOutputIn1.startAsEmbedded();
		craneSeize.startAsEmbedded();
		resourceSeize.startAsEmbedded();
		withoutResource.startAsEmbedded();
		transporterRelease.startAsEmbedded();
		craneRelease.startAsEmbedded();
		resourceRelease.startAsEmbedded();
		withoutResourceExit.startAsEmbedded();
		selectOutputIn2.startAsEmbedded();
		rackBayQueue.startAsEmbedded();
		seizeTrans.startAsEmbedded();
		loading.startAsEmbedded();
		WA_1.startAsEmbedded();
	}
	
	@MireMexInternalCodegenAPI
	private void setupPlainVariablesHook() {}

	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();
		setupPlainVariablesHook();
	}
	
	/**
	 * Adds this block's embedded blocks to the superclass list, or to a new list when the
	 * superclass returns null.
	 */
	@Override
	public List<Object> getEmbeddedObjects()
	{
		List<Object> embeddedObjects = super.getEmbeddedObjects();
		if (embeddedObjects == null) {
			embeddedObjects = new LinkedList<Object>();
		}
		embeddedObjects.add(moveToBay);
		embeddedObjects.add(moveToBayT);
		embeddedObjects.add(rackPutInternal);
		embeddedObjects.add(seize);
		embeddedObjects.add(plainTransfer);
		embeddedObjects.add(releaseCr);
		embeddedObjects.add(seizeCr);
		embeddedObjects.add(moveByCrane);
		embeddedObjects.add(releaseTrans);
		embeddedObjects.add(release);
		embeddedObjects.add(transporterSeize);
		embeddedObjects.add(selectOutputIn1);
		embeddedObjects.add(craneSeize);
		embeddedObjects.add(resourceSeize);
		embeddedObjects.add(withoutResource);
		embeddedObjects.add(transporterRelease);
		embeddedObjects.add(craneRelease);
		embeddedObjects.add(resourceRelease);
		embeddedObjects.add(withoutResourceExit);
		embeddedObjects.add(selectOutputIn2);
		embeddedObjects.add(rackBayQueue);
		embeddedObjects.add(seizeTrans);
		embeddedObjects.add(loading);
		embeddedObjects.add(WA_1);
		return embeddedObjects;
	}

	// Overridden subtypes
	@SuppressWarnings("unchecked")
	@Override
	public AgentList<? extends Store> getPopulation()
	{
		return (AgentList<? extends Store>)super.getPopulation();
	}

	@Override
	public List<? extends Store> agentsInRange(double range)
	{
		return (List<? extends Store>)super.agentsInRange(range);
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy()
	{
		// Ports are destroyed first, then the embedded blocks, then the superclass.
		in.onDestroy();
		out.onDestroy();
		moveToBay.onDestroy();
		moveToBayT.onDestroy();
		rackPutInternal.onDestroy();
		seize.onDestroy();
		plainTransfer.onDestroy();
		releaseCr.onDestroy();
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
		craneRelease.onDestroy();
		resourceRelease.onDestroy();
		withoutResourceExit.onDestroy();
		selectOutputIn2.onDestroy();
		rackBayQueue.onDestroy();
		seizeTrans.onDestroy();
		loading.onDestroy();
		WA_1.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish()
	{
		super.doFinish();
		moveToBay.doFinish();
		moveToBayT.doFinish();
		rackPutInternal.doFinish();
		seize.doFinish();
		plainTransfer.doFinish();
		releaseCr.doFinish();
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
		craneRelease.doFinish();
		resourceRelease.doFinish();
		withoutResourceExit.doFinish();
		selectOutputIn2.doFinish();
		rackBayQueue.doFinish();
		seizeTrans.doFinish();
		loading.doFinish();
		WA_1.doFinish();
	}
	
	// Parameter advanced methods
	
	public void set_resourceType(RackResourceType newValue)
	{
		// Setting the current value returns at once. A real change stores the new value, then
		// rejectResourceTypeChange reports PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.
		if (newValue == this.resourceType) {
			return;
		}

		RackResourceType previousValue = this.resourceType;
		this.resourceType = newValue;

		rejectResourceTypeChange(previousValue);
		this.onChange();
	}

	/**
	 * Calls the reject method, which reports the error whatever the current value.
	 */
	protected void reapplyResourceType()
	{
		rejectResourceTypeChange(this.resourceType);
	}
	
	@MireMexInternalCodegenAPI
	protected void rejectResourceTypeChange(RackResourceType previousValue)
	{
		this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("resourceType"));

	}

	/**
	 * The default is RESOURCE_TRANSPORTER, so an unmodified block needs fleet(agent) overridden.
	 */
	@MireMexInternalCodegenAPI
	public RackResourceType _resourceType_DefaultValue_xjal()
	{
		return RackResourceType.RESOURCE_TRANSPORTER;
	}
	
	public void set_seizeDestinationType(SeizeTransporter.DestinationType newValue)
	{
		if (newValue == this.seizeDestinationType) {
			return;
		}

		SeizeTransporter.DestinationType previousValue = this.seizeDestinationType;
		this.seizeDestinationType = newValue;

		// Pushes the new value into seizeTrans, then notifies through onChange.
		propagateSeizeDestinationType(previousValue);
		this.onChange();
	}

	protected void reapplySeizeDestinationType()
	{
		propagateSeizeDestinationType(this.seizeDestinationType);
	}
	
	@MireMexInternalCodegenAPI
	protected void propagateSeizeDestinationType(SeizeTransporter.DestinationType previousValue)
	{
		this.seizeTrans.set_destinationType(this.seizeDestinationType);
	}

	/**
	 * The default pickup point is the agent itself.
	 */
	@MireMexInternalCodegenAPI
	public SeizeTransporter.DestinationType _seizeDestinationType_DefaultValue_xjal()
	{
		return PICKUP_AGENT;
	}
	
	public void set_slottingPolicy(SlottingPolicy newValue)
	{
		if (newValue == this.slottingPolicy) {
			return;
		}

		SlottingPolicy previousValue = this.slottingPolicy;
		this.slottingPolicy = newValue;

		// Like resourceType, a real change reports PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.
		rejectSlottingPolicyChange(previousValue);
		this.onChange();
	}

	protected void reapplySlottingPolicy()
	{
		rejectSlottingPolicyChange(this.slottingPolicy);
	}
	
	@MireMexInternalCodegenAPI
	protected void rejectSlottingPolicyChange(SlottingPolicy previousValue)
	{
		this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("slottingPolicy"));

	}

	@MireMexInternalCodegenAPI
	public SlottingPolicy _slottingPolicy_DefaultValue_xjal()
	{
		return SP_ACCORDING_TO_STORAGE;
	}
	
	public void set_moveAgentTo(AgentDestination newValue)
	{
		if (newValue == this.moveAgentTo) {
			return;
		}

		AgentDestination previousValue = this.moveAgentTo;
		this.moveAgentTo = newValue;

		rejectMoveAgentToChange(previousValue);
		this.onChange();
	}

	protected void reapplyMoveAgentTo()
	{
		rejectMoveAgentToChange(this.moveAgentTo);
	}
	
	@MireMexInternalCodegenAPI
	protected void rejectMoveAgentToChange(AgentDestination previousValue)
	{
		this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("moveAgentTo"));

	}

	/**
	 * By default agents are delivered into the cell, so no storing time is used.
	 */
	@MireMexInternalCodegenAPI
	public AgentDestination _moveAgentTo_DefaultValue_xjal()
	{
		return AGENT_DESTINATION_CELL;
	}
	
	public void set_releaseDestinationType(ReleaseTransporter.DestinationType newValue)
	{
		if (newValue == this.releaseDestinationType) {
			return;
		}

		ReleaseTransporter.DestinationType previousValue = this.releaseDestinationType;
		this.releaseDestinationType = newValue;

		propagateReleaseDestinationType(previousValue);
		this.onChange();
	}

	protected void reapplyReleaseDestinationType()
	{
		propagateReleaseDestinationType(this.releaseDestinationType);
	}
	
	@MireMexInternalCodegenAPI
	protected void propagateReleaseDestinationType(ReleaseTransporter.DestinationType previousValue)
	{
		// Copies the block's current value into releaseTrans.
		this.releaseTrans.set_destinationType(this.releaseDestinationType);
	}

	@MireMexInternalCodegenAPI
	public ReleaseTransporter.DestinationType _releaseDestinationType_DefaultValue_xjal()
	{
		return RELEASE_NODE;
	}
	
	public void set_movingGoHome(boolean newValue)
	{
		if (newValue == this.movingGoHome) {
			return;
		}

		boolean previousValue = this.movingGoHome;
		this.movingGoHome = newValue;

		// The hook is empty; release reads movingGoHome live through releaseMovingGoHome, so
		// nothing needs pushing.
		onMovingGoHomeChanged(previousValue);
		this.onChange();
	}

	protected void reapplyMovingGoHome()
	{
		onMovingGoHomeChanged(this.movingGoHome);
	}
	
	@MireMexInternalCodegenAPI
	protected void onMovingGoHomeChanged(boolean previousValue)
	{

	}

	/**
	 * By default released units go home.
	 */
	@MireMexInternalCodegenAPI
	public boolean _movingGoHome_DefaultValue_xjal()
	{
		return true;
	}
	
	public void set_customizeTransporterChoice(boolean newValue)
	{
		if (newValue == this.customizeTransporterChoice) {
			return;
		}

		boolean previousValue = this.customizeTransporterChoice;
		this.customizeTransporterChoice = newValue;

		propagateCustomizeTransporterChoice(previousValue);
		this.onChange();
	}

	protected void reapplyCustomizeTransporterChoice()
	{
		propagateCustomizeTransporterChoice(this.customizeTransporterChoice);
	}
	
	@MireMexInternalCodegenAPI
	protected void propagateCustomizeTransporterChoice(boolean previousValue)
	{
		// Copies the flag into seizeTrans.
		this.seizeTrans.set_customizeTransporterChoice(this.customizeTransporterChoice);
	}

	@MireMexInternalCodegenAPI
	public boolean _customizeTransporterChoice_DefaultValue_xjal()
	{
		return false;
	}
	
	public void set_dispatchingPolicy(SeizeTransporter.DispatchingPolicy newValue)
	{
		if (newValue == this.dispatchingPolicy) {
			return;
		}

		SeizeTransporter.DispatchingPolicy previousValue = this.dispatchingPolicy;
		this.dispatchingPolicy = newValue;

		propagateDispatchingPolicy(previousValue);
		this.onChange();
	}

	protected void reapplyDispatchingPolicy()
	{
		propagateDispatchingPolicy(this.dispatchingPolicy);
	}
	
	@MireMexInternalCodegenAPI
	protected void propagateDispatchingPolicy(SeizeTransporter.DispatchingPolicy previousValue)
	{
		// Copies the policy into seizeTrans; the default is DISPATCHING_POLICY_NEAREST.
		this.seizeTrans.set_dispatchingPolicy(this.dispatchingPolicy);
	}

	@MireMexInternalCodegenAPI
	public SeizeTransporter.DispatchingPolicy _dispatchingPolicy_DefaultValue_xjal()
	{
		return DISPATCHING_POLICY_NEAREST;
	}
	
	public void set_customizeResourceChoice(boolean newValue)
	{
		if (newValue == this.customizeResourceChoice) {
			return;
		}

		boolean previousValue = this.customizeResourceChoice;
		this.customizeResourceChoice = newValue;

		propagateCustomizeResourceChoice(previousValue);
		this.onChange();
	}

	protected void reapplyCustomizeResourceChoice()
	{
		propagateCustomizeResourceChoice(this.customizeResourceChoice);
	}
	
	@MireMexInternalCodegenAPI
	protected void propagateCustomizeResourceChoice(boolean previousValue)
	{
		// Copies the flag into seize, the block that configureSeize set up with the starting
		// value.
		this.seize.set_customizeResourceChoice(this.customizeResourceChoice);
	}

	@MireMexInternalCodegenAPI
	public boolean _customizeResourceChoice_DefaultValue_xjal()
	{
		return false;
	}
}
