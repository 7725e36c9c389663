/*
 * Models one row of a rack as a grid of bays, each split into levels (slots) and each level into
 * depth cells, with sizes taken from the Storage. Reservations come in three layers. An agent can
 * hold a bay-level or slot-level reservation that uses up capacity until it is narrowed to one
 * cell, which drops the broader hold. Each bay also has an entry queue that lets one waiting agent
 * at a time seize it, and a cached set of cells open for adding that is cleared whenever
 * reservations or contents change. Add and remove direction and the start and end depths depend on
 * the side from which the storage says the unit is accessible.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.Storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

// a row of rack bays
class RackUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Per-cell capacity handed to every slot's initCells; RackSlot builds SimpleCell instances
	 * only when it equals 1.
	 */
	private final int capacity = 1;

	/**
	 * Indexed by bay number, 0 to storage.getNumberOfBays() - 1, and filled once in the
	 * constructor.
	 */
	private final RackBay[] bays;

	private Storage storage;

	/**
	 * Position of this unit in the storage; copied into every pointer made here and used to ask
	 * the storage which side the unit is accessible from.
	 */
	private int unitIndex;

	/**
	 * Creates rack unit 
	 */
	RackUnit(Storage storage, int unitIndex) {
		// Builds the whole grid eagerly: e.g. 3 bays, 4 shelves and 2 cells per slot give 3 bays
		// of 4 slots, 24 cells in all.
		this.storage = storage;
		this.unitIndex = unitIndex;

		// create and initialize bays
		final int bayNo = storage.getNumberOfBays();
		final int levelNo = storage.getNumberOfShelves();
		final int depthNo = storage.getNumberOfCellsPerSlot();
		this.bays = new RackBay[bayNo];

		for (int bay = 0; bay < bayNo; bay++) {
			BayPointer point = new BayPointer(storage, unitIndex, bay);
			RackBay b = new RackBay(point);
			bays[bay] = b;
			b.initSlots(levelNo, depthNo, capacity);
		}
	}

	boolean isCellDeactivated(CellPointer cell) {
		return isCellDeactivatedAt(cell.getBay(), cell.getLevel(), cell.getDepth());
	}

	/**
	 * True when the cell is deactivated.
	 */
	boolean isCellDeactivatedAt(int bay, int level, int depth) {
		// Coordinates index the arrays directly, so values out of range raise
		// ArrayIndexOutOfBoundsException.
		RackStorage cell = getCell(bay, level, depth);
		return cell.isDeactivated();
	}

	void setCellDeactivated(CellPointer cell, boolean value) {
		// SimpleCell.setDeactivated throws CellOperationException while the cell is reserved, so
		// it only succeeds on an unreserved cell.
		RackStorage c = getCell(cell);
		c.setDeactivated(value);
	}

	// *********************************************************************************************

	private BayEnterQueue getBayQueue(int bay) {
		return bays[bay].getEnterQueue();
	}

	void processBayQueue(int bay) {
		// Re-runs the grant step, for example once a waiting agent's listener may have become
		// ready; nothing is granted while the bay is held.
		BayEnterQueue queue = bays[bay].getEnterQueue();
		grantBaySeize(queue);
	}

	/**
	 * Enters the agent to the bay's input queue
	 */
	void enterBayQueue(int bay, Agent agent, IBayQueueListener listener) {
		BayEnterQueue queue = getBayQueue(bay);
		// An agent already waiting is not queued twice; its first listener stays in effect.
		if (queue.isWaiting(agent)) {
			return;
		}
		queue.addWaiting(agent, listener);
		// Try at once, so a free bay is seized straight away if this or an earlier waiting
		// listener is ready.
		grantBaySeize(queue);
	}

	/**
	 * Grants the bay to the first waiting agent, in insertion order, whose listener reports ready;
	 * agents that are not ready are skipped and keep their place. At most one grant happens per
	 * call, and the bay stays held until releaseBayQueue.
	 */
	private void grantBaySeize(BayEnterQueue queue) {
		if (queue.isReady()) {
			Iterator<Pair<Agent, IBayQueueListener>> iterator = queue.waitingIterator();
			Pair<Agent, IBayQueueListener> listenerPair = null;
			while (iterator.hasNext()) {
				listenerPair = iterator.next();

				IBayQueueListener listener = listenerPair.getSecond();
				if (listener.isReady(listenerPair.getFirst())) {
					// Ready is cleared before the callback, so a call back into processBayQueue or
					// releaseBayQueue-free paths from onBaySeize finds the bay held and grants
					// nothing more.
					queue.setReady(false);

					listener.onBaySeize(listenerPair.getFirst(),
							new BayPointer(storage, unitIndex, queue.bayIndex));
					// The granted entry leaves the queue only after onBaySeize returns.
					iterator.remove();
					break;
				}
			}
		}
	}

	Agent removeFromBayQueues(Agent agent) {
		// Checks bays in index order and stops at the first queue that actually removed the agent;
		// returns the agent then, otherwise null.
		boolean removed = Arrays.stream(bays)
				.map(bay -> bay.getEnterQueue())
				.filter(q -> q != null)
				.anyMatch(q -> q.removeWaiting(agent));
		return removed ? agent : null;
	}

	Agent removeFromBayQueue(Agent agent, BayPointer bay) {
		BayEnterQueue queue = getBayQueue(bay.getBay());
		// Touches only the given bay's queue and does not run the grant step.
		if (queue.removeWaiting(agent)) {
			return agent;
		}
		return null;
	}

	void releaseBayQueue(int bay) {
		BayEnterQueue queue = bays[bay].getEnterQueue();
		// Marks the bay free and hands it to the next ready waiting agent; without this call the
		// bay is never granted again after a seize.
		queue.setReady(true);
		grantBaySeize(queue);
	}


	// *********************************************************************************************

	Storage getStorage() {
		return storage;
	}

	double getAddDirection() {
		// Right access gives -1 and left gives 1; right is checked first, so a unit open on both
		// sides uses -1. A unit open on neither side throws.
		if (storage.isUnitAccessibleFromRightAdd(unitIndex)) {
			return -1;
		} else if (storage.isUnitAccessibleFromLeftAdd(unitIndex)) {
			return 1;
		} else {
			throw new RuntimeException("Internal error: unit is not accessible");
		}
	}

	double getRemoveDirection() {
		// Always the opposite sign of getAddDirection, so it throws in the same case.
		return -getAddDirection();
	}

	int getStartDepth() {
		// Adding starts at the far end for right access: e.g. 5 cells per slot gives start 4 and
		// end 0, while left access gives start 0 and end 4.
		if (storage.isUnitAccessibleFromRightAdd(unitIndex)) {
			return getCellsPerSlot() - 1;
		} else if (storage.isUnitAccessibleFromLeftAdd(unitIndex)) {
			return 0;
		} else {
			throw new RuntimeException("Internal error: unit is not accessible");
		}
	}

	int getEndDepth() {
		if (storage.isUnitAccessibleFromRightAdd(unitIndex)) {
			return 0;
		} else if (storage.isUnitAccessibleFromLeftAdd(unitIndex)) {
			return getCellsPerSlot() - 1;
		} else {
			throw new RuntimeException("Internal error: unit is not accessible");
		}
	}

	int getUnitIndex() {
		return unitIndex;
	}

	// *********************************************************************************************

	int getTotalCapacity() {
		// Deactivated cells report capacity 0, so they are left out of the sum.
		return Arrays.stream(bays).mapToInt(b -> b.getTotalCapacity()).sum();
	}

	Agent removeAgentFromCell(CellPointer cell, Agent agent) {
		RackStorage c = getCell(cell);
		// The bay's accessible-cell cache is cleared before taking; takeAgent returns null and
		// changes nothing when another agent holds the cell.
		bays[cell.getBay()].setAccessibleCells(null);
		return c.takeAgent(agent);
	}

	void putAgentInCell(CellPointer cell, Agent agent) {
		// RackBay.putAgentInCell also clears that bay's accessible-cell cache.
		bays[cell.getBay()].putAgentInCell(cell, agent);
	}

	void reserveBay(BayPointer bay, Agent agent) {
		bays[bay.getBay()].reserveBay(agent);
	}

	void reserveSlot(SlotPointer slot, Agent agent) {
		bays[slot.getBay()].reserveSlot(slot, agent);
	}

	void reserveCell(CellPointer cell, Agent agent) {
		bays[cell.getBay()].reserveCell(cell, agent);
	}

	boolean isCellFree(int bay, int level, int depth) {
		RackStorage cell = getCell(bay, level, depth);
		// Free means no agent is inside; a cell that is reserved but still empty counts as free.
		return cell.isEmpty();
	}

	void unreserveCell(CellPointer cell, Agent agent) {
		bays[cell.getBay()].unreserveCell(cell, agent);
	}

	List<Agent> releaseCellAgents(CellPointer cell) {
		bays[cell.getBay()].setAccessibleCells(null);
		// releaseAgents throws when the reserving agent is still inside, so it must be taken out
		// before its reservation can be dropped here.
		return getCell(cell).releaseAgents();
	}

	boolean isCellReservedBy(CellPointer cell, Agent agent) {
		// True for a reservation, whether or not the agent is inside; a null agent matches any
		// reservation, and a deactivated cell never matches.
		return getCell(cell).containsAgent(agent);
	}

	boolean canReserveAnyBay(Agent agent) {
		// True when any bay has room or already holds a bay reservation for this agent.
		return Arrays.stream(bays).anyMatch(bay -> bay.canReserveBay(agent));
	}

	boolean canReserveBay(BayPointer bay, Agent agent) {
		return canReserveBayAt(bay.getBay(), agent);
	}

	boolean canReserveBayAt(int bay, Agent agent) {
		return bays[bay].canReserveBay(agent);
	}

	boolean canReserveCell(CellPointer cell, Agent agent) {
		return canReserveCellAt(cell.getBay(), cell.getLevel(), cell.getDepth(), agent);
	}

	boolean canReserveCellAt(int bay, int level, int depth, Agent agent) {
		return bays[bay].canReserveCell(level, depth, agent);
	}

	boolean canReserveSlot(SlotPointer slot, Agent agent) {
		return bays[slot.getBay()].canReserveSlot(slot, agent);
	}

	void releaseSlot(SlotPointer slot, Agent agent) {
		bays[slot.getBay()].setAccessibleCells(null);
		// Drops a slot-level reservation directly; nothing happens if the agent held none there.
		bays[slot.getBay()].slots[slot.getLevel()].reservedAgents.remove(agent);
	}

	void releaseBay(BayPointer bay, Agent agent) {
		bays[bay.getBay()].setAccessibleCells(null);
		// Drops a bay-level reservation directly; nothing happens if the agent held none.
		bays[bay.getBay()].reservedAgents.remove(agent);
	}

	List<Agent> getAgentsInside(CellPointer cell) {
		RackStorage c = getCell(cell);
		// Empty unless the reserving agent is inside the cell.
		return c.getStoredAgents();
	}

	int getCapacity() {
		return capacity;
	}

	private RackStorage getCell(int bay, int level, int depth) {
		return bays[bay].slots[level].cells[depth];
	}

	@Deprecated
	RackStorage getCell(CellPointer cell) {
		return getCell(cell.getBay(), cell.getLevel(), cell.getDepth());
	}

	int getCellInsideCount(CellPointer cell) {
		return getCell(cell).getFillCount();
	}

	int getTotalInsideCount() {
		return Arrays.stream(bays).mapToInt(b -> b.getInsideCount()).sum();
	}

	boolean isCellAccessibleToAdd(CellPointer cell, StoragePolicy policy) {
		// Uses the bay's cached set when present, otherwise computes and caches it. The cache does
		// not record which policy built it, and is kept until a reservation, release or placement
		// in the bay sets it to null.
		Set<CellPointer> accessible = bays[cell.getBay()].getAccessibleCells();
		if (accessible == null) {
			accessible = computeAccessibleCells(cell.slot().bay(), policy);
			bays[cell.getBay()].setAccessibleCells(accessible);
		}
		return accessible.contains(cell);
	}

	/**
	 * Walks the bay in the order the policy gives and picks cells with free capacity until every
	 * slot and bay reservation of the bay is covered. Slot reservations must land on their own
	 * level, while bay reservations may use any level. The first pass only takes cells the policy
	 * calls accessible, unless the storage ignores accessibility; after one wrap-around that check
	 * is dropped.
	 */
	Set<CellPointer> computeAccessibleCells(BayPointer bay, StoragePolicy policy) {
		Set<CellPointer> accessibleCells = new HashSet<>();

		int[] slotReservationsLeft = new int[getLevelCount()];
		int totalSlotReservationsLeft = 0;

		int bayIndex = bay.getBay();

		for (int i = 0; i < slotReservationsLeft.length; i++) {
			// Each entry starts as the number of slot reservations on that level
			// and counts down as cells are assigned to them.
			slotReservationsLeft[i] = bays[bayIndex].slots[i].reservedAgents.size();
			totalSlotReservationsLeft += slotReservationsLeft[i];
		}

		int bayReservedSize = bays[bayIndex].reservedAgents.size();

		CellPointer c = null;
		boolean firstSearch = true;
		// Example with capacity-1 cells, one level-0 slot reservation and one bay reservation: the
		// first free usable level-0 cell pays the slot (slot 1 to 0, total 1 to 0), and the next
		// free usable cell on any level pays the bay (bay 1 to 0), so the loop ends with two
		// cells.
		while (totalSlotReservationsLeft > 0 || bayReservedSize > 0) {
			c = policy.incrementInsideBay(c, bayIndex, this);
			// A null result means the policy has walked past the last cell of the bay.
			if (c == null) {
				// wrap around once; on the second pass cell accessibility is not checked
				if (firstSearch) {
					firstSearch = false;
					c = policy.incrementInsideBay(null, bayIndex, this);
				} else {
					// A second run past the end means the outstanding reservations cannot all be
					// placed on cells of this bay.
					throw new RuntimeException( 
							String.format("Internal error: invalid state has been detected for bay %s", bay));
				}
			}

			int levelIndex = c.getLevel();
			// This level's own reservations are covered and no bay reservation is left, so its
			// cells are not needed.
			if (slotReservationsLeft[levelIndex] <= 0 && bayReservedSize <= 0) {
				continue;
			}

			RackStorage cell = getCell(c);
			// Reservations already on the cell use up its capacity; a reserved capacity-1 cell
			// gives 0 and is skipped.
			int cellFreeCapacity = cell.getCapacity() - cell.getReservedCount();
			if (cellFreeCapacity > 0 &&
					(!firstSearch 
							|| storage.isIgnoreCellAccessibility() 
							|| policy.isAccessibleToAdd(this, c.getBay(), c.getLevel(), c.getDepth()))) {

				// the cell can be accessed
				accessibleCells.add(cell.getPointer());

				// update counters to find the next accessible cell
				if (cellFreeCapacity <= slotReservationsLeft[levelIndex]) {
					slotReservationsLeft[levelIndex] -= cellFreeCapacity;
					totalSlotReservationsLeft -= cellFreeCapacity;
				} else {
					bayReservedSize -= cellFreeCapacity - slotReservationsLeft[levelIndex];
					totalSlotReservationsLeft -= slotReservationsLeft[levelIndex];
					slotReservationsLeft[levelIndex] = 0;
				}
			}
		}
		return accessibleCells;
	}

	int getSlotReservedCount(int bay, int level) {
		return bays[bay].slots[level].reservedAgents.size();
	}

	int getBayReservedCount(int bay) {
		return bays[bay].reservedAgents.size();
	}

	int getCellReservedCount(CellPointer cell) {
		return getCell(cell).getReservedCount();
	}

	double getCellFillRatio(int bay, int level, int depth) {
		return getCell(bay, level, depth).getFillCount() / getCapacity();
	}

	boolean isColumnFree(int bay, int startDepth, int endDepth) {
		// The order of the two depths does not matter; the range is inclusive and every level of
		// the bay is checked.
		if (startDepth > endDepth) {
			int tmp = endDepth;
			endDepth = startDepth;
			startDepth = tmp;
		}
		int levelsSize = storage.getNumberOfShelves();
		for (int level = 0; level < levelsSize; level++) {
			if (!isDepthRangeFree(bay, level, startDepth, endDepth)) {
				return false;
			}
		}
		return true;
	}

	boolean isDepthRangeFree(int bay, int level, int startDepth, int endDepth) {
		// Inclusive range; startDepth greater than endDepth checks no cell and returns true.
		for (int i = startDepth; i <= endDepth; i++) {
			RackStorage cell = getCell(bay, level, i);
			if (!cell.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	int getLevelCount() {
		return storage.getNumberOfShelves();
	}

	int getBayCount() {
		return storage.getNumberOfBays();
	}

	int getCellsPerSlot() {
		return storage.getNumberOfCellsPerSlot();
	}

	CellPointer createCellPointer(int bay, int level, int depth) {
		// A new pointer object is built on each call, with this unit's storage and index.
		return new CellPointer(storage, unitIndex, bay, level, depth);
	}

	SlotPointer createSlotPointer(int bay, int level) {
		return new SlotPointer(storage, unitIndex, bay, level);		
	}

	BayPointer createBayPointer(int bay) {
		return new BayPointer(storage, unitIndex, bay);	
	}

	Collection<SlotPointer> collectReservableSlots(Collection<SlotPointer> list, Agent agent) {
		// Appends to the caller's collection, bay by bay, every slot the agent may reserve, and
		// returns that same collection.
		for (RackBay bay : bays) {
			bay.collectReservableSlots(list, agent);
		}
		return list;
	}

	// *********************************************************************************************

	private static class RackBay implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Created on the first getEnterQueue call; null until then.
		 */
		BayEnterQueue enterQueue;

		RackSlot[] slots;

		/**
		 * Agents holding a bay-level reservation not yet narrowed to a slot or cell; each uses one
		 * unit of the bay's capacity.
		 */
		List<Agent> reservedAgents = new LinkedList<>();

		BayPointer pointer;

		/**
		 * Result of computeAccessibleCells for this bay; null means it must be recomputed.
		 */
		private Set<CellPointer> accessibleCells;

		RackBay(BayPointer pointer) {
			this.pointer = pointer;
		}

		void initSlots(int levelNo, int depthNo, int capacity) {
			slots = new RackSlot[levelNo];
			for (int i = 0; i < levelNo; i++) {
				SlotPointer slotPointer = new SlotPointer();
				// Each slot pointer copies the bay pointer and adds its level.
				slotPointer.set(pointer);
				slotPointer.setLevel(i);
				slots[i] = new RackSlot(slotPointer);
				slots[i].initCells(depthNo, capacity);
			}
		}

		void setAccessibleCells(Set<CellPointer> cells) {
			this.accessibleCells = cells;
		}

		Set<CellPointer> getAccessibleCells() {
			return accessibleCells;
		}

		void putAgentInCell(CellPointer cell, Agent agent) {
			RackSlot slot = slots[cell.getLevel()];
			slot.putAgent(cell, agent);
			accessibleCells = null;
		}

		void reserveBay(Agent agent) {
			// A second reservation by the same agent and a bay without room both throw
			// BayOperationException.
			if (reservedAgents.contains(agent)) {
				throw new BayOperationException(
						String.format("Internal error: bay already reserved by the agent %s", agent),
						this.pointer);
			} else if (!canReserveBay(agent)) {
				throw new BayOperationException(
						"Internal error: bay has no reservable cells",
						this.pointer);
			}
			reservedAgents.add(agent);
			accessibleCells = null;
		}

		void reserveSlot(SlotPointer slot, Agent agent) {
			if (!canReserveSlot(slot, agent)) {
				throw new BayOperationException(
						"Internal error: slot has no reservable cells",
						this.pointer);
			}
			// Narrowing: the agent's bay reservation, if any, is dropped as it takes a slot, so it
			// still counts once.
			reservedAgents.remove(agent);
			RackSlot rackSlot = slots[slot.getLevel()];
			rackSlot.reserveSlot(agent);
			accessibleCells = null;
		}

		void reserveCell(CellPointer cell, Agent agent) {
			if (!canReserveCell(cell.getLevel(), cell.getDepth(), agent)) {
				throw new BayOperationException("Internal error: cell cannot be reserved",
						this.pointer);
			}
			// Narrowing from bay to cell; RackSlot.reserveCell also drops any slot reservation of
			// the agent.
			reservedAgents.remove(agent);
			RackSlot rackSlot = slots[cell.getLevel()];
			rackSlot.reserveCell(cell, agent);
			accessibleCells = null;
		}

		private Collection<SlotPointer> collectReservableSlots(Collection<SlotPointer> list, Agent agent) {
			for (RackSlot slot : slots) {
				if (canReserveSlot(slot.getPointer(), agent)) {
					list.add(slot.getPointer());
				}
			}
			return list;
		}

		BayEnterQueue getEnterQueue() {
			if (enterQueue == null) {
				enterQueue = new BayEnterQueue();
				enterQueue.bayIndex = pointer.getBay();
			}
			return enterQueue;
		}

		/**
		 * True for an agent already holding a bay reservation, else only while reservations across
		 * bay, slots and cells are below active capacity: 4 active cells with 1 bay, 2 slot and 1
		 * cell reservation give 4, not below 4, so false.
		 */
		boolean canReserveBay(Agent agent) {
			if (agent != null && reservedAgents.contains(agent)) {
				return true;
			}
			if (getReservedCount() < getTotalCapacity()) {
				return true;
			}
			return false;
		}

		int getReservedCount() {
			return reservedAgents.size() +
					Arrays.stream(slots).mapToInt(s -> s.getReservedCount()).sum();
		}

		int getInsideCount() {
			return Arrays.stream(slots).mapToInt(s -> s.getInsideCount()).sum();
		}


		boolean canReserveSlot(SlotPointer slotPointer, Agent agent) {
			RackSlot slot = slots[slotPointer.getLevel()];
			// The slot must have room first; then an agent already holding this bay or slot
			// passes, else the bay as a whole needs room.
			if (!slot.canReserve(agent)) {
				return false;
			}
			if (agent != null
					&& (reservedAgents.contains(agent) || slot.reservedAgents.contains(agent))) {
				return true;
			}
			if (getReservedCount() < getTotalCapacity()) {
				return true;
			}
			return false;
		}

		boolean canReserveCell(int level, int depth, Agent agent) {
			RackSlot slot = slots[level];
			// The slot-level cell check runs first; an agent already holding the bay, slot or cell
			// then passes without a bay capacity check.
			if (!slot.canReserveCell(depth, agent)) {
				return false;
			}
			if (agent != null) {
				if (reservedAgents.contains(agent) 
						|| slot.reservedAgents.contains(agent) 
						|| slot.cells[depth].containsAgent(agent)) {
					return true;
				}
			}
			if (getTotalCapacity() - getReservedCount() > 0) {
				return true;
			}
			return false;
		}

		void unreserveCell(CellPointer cell, Agent agent) {
			RackStorage cellStorage = slots[cell.getLevel()].cells[cell.getDepth()];
			// releaseAgent throws when the agent did not reserve this cell or the cell is
			// deactivated.
			cellStorage.releaseAgent(agent);
			accessibleCells = null;
		}

		int getTotalCapacity() {
			return Arrays.stream(slots).mapToInt(s -> s.getCapacity()).sum();
		}
	}

	private static class BayEnterQueue implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Waiting entries in arrival order; agents are matched by identity, not equals.
		 */
		private List<Pair<Agent, IBayQueueListener>> waitingAgents = new LinkedList<>();

		/**
		 * True while no agent holds the bay seize; starts true.
		 */
		private boolean ready = true;

		/**
		 * Set by RackBay.getEnterQueue and used to build the BayPointer passed to onBaySeize.
		 */
		int bayIndex;

		boolean isReady() {
			return ready;
		}

		void setReady(boolean val) {
			ready = val;
		}

		boolean isWaiting(Agent agent) {
			return waitingAgents.stream().anyMatch(p -> p.getFirst() == agent);
		}

		void addWaiting(Agent agent, IBayQueueListener listener) {
			waitingAgents.add(new Pair<>(agent, listener));
		}

		boolean removeWaiting(Agent agent) {
			return waitingAgents.removeIf(p -> p.getFirst() == agent);
		}

		Pair<Agent, IBayQueueListener> pollNext() {
			return waitingAgents.isEmpty() ? null : waitingAgents.remove(0);
		}

		Iterator<Pair<Agent, IBayQueueListener>> waitingIterator() {
			return waitingAgents.iterator();
		}
	}

	// *********************************************************************************************

	/**
	 * Storage cell of simple rack depth cell
	 */
	private static class SimpleCell implements RackStorage {

		private static final long serialVersionUID = 1L;

		/** Points to the only {@link Agent} reserved for this cell. */
		@MireMexCustomSerialization
		private transient Agent reservedBy;

		/**
		 * true when the {@link #reservedBy} agent is inside the cell.
		 */
		private boolean inside;

		/**
		 * The total capacity is always 1 for simple depth cell.
		 */
		private int capacity = 1;

		/**
		 * When set, disable the using of the cell fully.
		 */
		private boolean deactivated;

		private CellPointer pointer;

		SimpleCell(CellPointer pointer) {
			this.pointer = pointer;
		}

		@Override
		public CellPointer getPointer() {
			return pointer;
		}

		@Override
		public void addAgent(Agent agent) {
			if (deactivated) {
				throw new CellOperationException("internal error: cannot put agent in deactivated cell", this.pointer);
			}
			if (getFillCount() != 0) {
				throw new CellOperationException("internal error: cannot put more than one agent to simple cell", this.pointer);
			}
			// Placing needs a prior reserveAgent by this same agent; an unreserved cell rejects
			// every non-null agent.
			if (agent != reservedBy) {
				throw new CellOperationException("internal error: cell reserved by another agent", this.pointer);
			}
			if (inside) {
				throw new CellOperationException("internal error: already inside", this.pointer);
			}
			inside = true;
		}

		@Override
		public Agent takeAgent(Agent agent) {
			// Any other agent gets null with no change; a matching take also clears the
			// reservation, so the cell can be reserved again.
			if (reservedBy != agent) {
				return null;
			}
			if (deactivated) {
				throw new CellOperationException("internal error: cannot remove agent from deactivated cell", this.pointer);
			}
			reservedBy = null;
			inside = false;
			return agent;
		}

		@Override
		public int getFillCount() {
			return inside ? 1 : 0;
		}

		/**
		 * Reserves the cell for the agent, and only one reservation is
		 * allowed.
		 */
		@Override
		public void reserveAgent(Agent agent) {
			if (deactivated) {
				throw new CellOperationException("internal error: cannot reserve deactivated cell", this.pointer);
			}
			if (agent == null) {
				throw new CellOperationException("internal error: null reservator", this.pointer);
			}
			if (reservedBy != null) {
				throw new CellOperationException("internal error: already reserved", this.pointer);
			}
			reservedBy = agent;
		}

		/**
		 * Clears the reservation, and only for the agent that made it.
		 */
		@Override
		public void releaseAgent(Agent agent) {
			if (deactivated) {
				throw new CellOperationException("internal error: cannot unreserve deactivated cell", this.pointer);
			}
			if (agent == null) {
				throw new CellOperationException("internal error: null reservator", this.pointer);
			}
			if (reservedBy != agent) {
				throw new CellOperationException("internal error: agent has not reserved the cell", this.pointer);
			}
			reservedBy = null;
		}

		@Override
		public List<Agent> getStoredAgents() {
			if (reservedBy == null || !inside) {
				return Collections.emptyList();
			}
			return Collections.singletonList(reservedBy);
		}

		@Override
		public List<Agent> getReservedAgents() {
			if (reservedBy == null) {
				return Collections.emptyList();
			} else {
				return Collections.singletonList(reservedBy);
			}
		}

		@Override
		public boolean containsAgent(Agent agent) {
			if (deactivated) {
				return false;
			}
			if (reservedBy == null) {
				return false;
			}
			// A null agent acts as a wildcard for any reservation.
			return (agent == null) || (agent == reservedBy);
		}

		@Override
		public int getReservedCount() {
			return reservedBy == null ? 0 : 1;
		}

		@Override
		public boolean isReservable() {
			if (deactivated) {
				return false;
			}
			if (reservedBy == null) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isAgentInside() {
			return inside;
		}

		@Override
		public boolean isEmpty() {
			return !inside;
		}

		@Override
		public int getCapacity() {
			// A deactivated cell reports 0, so slot and bay capacity sums leave it out.
			if (deactivated) {
				return 0;
			}
			return capacity;
		}

		@Override
		public boolean isDeactivated() {
			return deactivated;
		}

		@Override
		public List<Agent> releaseAgents() {
			List<Agent> agents = new ArrayList<>();
			// Releasing succeeds only when the reserving agent is outside; otherwise the call
			// throws and the reservation stays.
			if (reservedBy != null) {
				agents.add(reservedBy);			
				if (inside) {
					throw new CellOperationException("internal error: agent is inside the cell", this.pointer);
				}
				reservedBy = null;
			}
			return agents;
		}

		@Override
		public void setDeactivated(boolean val) throws CellOperationException {
			// Only an unreserved cell can change its deactivated state, in either direction.
			if (reservedBy != null) {
				throw new CellOperationException("internal error: cell cannot be disabled: already reserved", this.pointer);
			}
			deactivated = val;
		}
	}

	// *********************************************************************************************

	private static class RackSlot implements Serializable {

		private static final long serialVersionUID = 1L;

		RackStorage[] cells;

		/**
		 * Agents holding a slot-level reservation not yet tied to a cell; each uses one unit of
		 * the slot's capacity.
		 */
		List<Agent> reservedAgents = new LinkedList<>();

		SlotPointer pointer;

		RackSlot(SlotPointer pointer) {
			this.pointer = pointer;
		}

		void initCells(int cellsNo, int capacity) {
			// Only capacity 1 produces cells; SimpleCell holds at most one agent.
			cells = new SimpleCell[cellsNo];
			for (int i = 0; i < cellsNo; i++) {
				if (capacity == 1) {
					CellPointer cellPointer = new CellPointer();
					cellPointer.set(pointer);
					cellPointer.setDepth(i);
					cells[i] = new SimpleCell(cellPointer);
				}
			}
		}

		void putAgent(CellPointer cell, Agent agent) {
			RackStorage storage = cells[cell.getDepth()];
			storage.addAgent(agent);
		}

		void reserveSlot(Agent agent) {
			if (reservedAgents.contains(agent)) {
				throw new SlotOperationException(String.format(
						"Internal error: slot already reserved by the agent %s", agent),
						this.pointer);
			} else if (!canReserve(agent)) {
				throw new SlotOperationException(
						"Internal error: slot has no reservable cells",
						this.pointer);
			}
			reservedAgents.add(agent);
		}

		void reserveCell(CellPointer cell, Agent agent) {
			// Narrowing: the agent's slot reservation is dropped before the cell is reserved, so
			// the agent counts once.
			reservedAgents.remove(agent);
			cells[cell.getDepth()].reserveAgent(agent);
		}

		int getCapacity() {
			// Deactivated cells are excluded here and also report capacity 0.
			return Arrays.stream(cells).filter(c -> !c.isDeactivated()).mapToInt(c -> c.getCapacity()).sum();
		}

		int getReservedCount() {
			return reservedAgents.size() +
					Arrays.stream(cells).mapToInt(cell -> cell.getReservedCount()).sum();
		}

		int getInsideCount() {
			return Arrays.stream(cells).mapToInt(cell -> cell.getFillCount()).sum();
		}

		boolean canReserve(Agent agent) {
			// An agent already holding this slot passes even when the slot is full.
			if (agent != null && reservedAgents.contains(agent)) {
				return true;
			}
			if (getReservedCount() < getCapacity()) {
				return true;
			}
			return false;
		}

		boolean canReserveCell(int depth, Agent agent) {
			if (cells[depth].isDeactivated()) {
				return false;
			}
			// Order matters: an agent already holding this cell passes before the reservable
			// check, which would reject the cell as taken.
			if (agent != null 
					&& cells[depth].containsAgent(agent)) {
				return true;
			}
			// isReservable is true when the cell has no reservation.
			if (!cells[depth].isReservable()) {
				return false;
			}
			if (agent != null 
					&& reservedAgents.contains(agent)) {
				return true;
			}
			if (getReservedCount() < getCapacity()) {
				return true;
			}
			return false;
		}

		SlotPointer getPointer() {
			return pointer;
		}
	}
}
