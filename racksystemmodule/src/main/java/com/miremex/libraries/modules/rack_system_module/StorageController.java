/*
 * Stores and retrieves agents in a grid of rack cells addressed by unit, bay, shelf (level) and
 * depth. It keeps one RackUnit per unit for occupancy and reservations, and one CellAPI per cell
 * as the handle given to callers. Each store path takes the agent's bay, slot or cell reservation,
 * or finds a free slot, and narrows it to one reserved cell; placeAgent then moves the agent,
 * updates counters and animation and notifies listeners, and removeAgent undoes this on retrieval.
 * Search order and accessibility rules come from the StoragePolicy, and a checkAccess flag
 * switches to the units' plain reservability tests. Construction builds cells and units, collects
 * boundary network paths and then derives bay entrances and path exits from them, so
 * collectBoundaryPaths must run before computeBayEntrances.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PathConnector;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageCellState;
import com.miremex.engine.markup.rack_system.IStorageSystem;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.libraries.modules.rack_system_module.StorageMessages.ReservationError;
import com.miremex.libraries.modules.rack_system_module.StorageMessages.StorageError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Representation of Storage as a bunch of RackUnits linked together
 * This class acts as the controller facade class for rack simulation model
 */
public class StorageController implements Serializable {
	/**
	 * Supplies dimensions, geometry, accessibility settings and error reporting. CellPointers and
	 * reservations are tested for belonging to this storage by comparing their storage with this
	 * reference by identity.
	 */
	public Storage markup;
	//used to access agent.engine functions
	private Agent space;

	/**
	 * Stays null until createDebugAnimator runs, and updateDebugAnimator skips it while null.
	 */
	private DebugAnimator debugAnimator;
	/**
	 * Created at most once, by createGeometryAnimator.
	 */
	private GeometryAnimator geometryAnimator;
	/**
	 * Set at the end of initStructure. Access-aware searches, retrieval order and the cell walk in
	 * getAllAgents and getAllCells all go through it.
	 */
	private StoragePolicy policy;

	/**
	 * Cell collection, indexed by unit, then bay, then shelf, then depth
	 */
	private CellAPI[][][][] cells;

	private CellPointer currentPointer;

	/**
	 * Statistics only
	 */
	private int retrievedCount = 0;

	/**
	 * Incremented by each placeAgent and reset with retrievedCount by resetCounters.
	 */
	private int storedCount = 0;

	/**
	 * Goes up in placeAgent and down in removeAgent only when an agent was actually removed.
	 * resetCounters leaves it as is, so it follows current contents and feeds getUtilization.
	 */
	private int occupiedCellCount = 0;

	/**
	 * List of individual rack units
	 */
	@MireMexCustomSerialization
	private transient ArrayList<RackUnit> rackUnits = new ArrayList<>();

	/**
	 * Position of bay entrances on storage boundary
	 * Indexed by [unit][bay]
	 */
	public Position[][] baySEadd;

	/**
	 * Holds the exit point on the nearest boundary path for each [unit][bay]. An entry stays null
	 * when no path was close enough, and getPathExit then returns null.
	 */
	public Position[][] bayPEadd;

	/**
	 * Paths that are belong to storage borders
	 */
	List<Path> boundaryPaths = new ArrayList<>();


	private static final long serialVersionUID = -8502791743034455014L;

	/**
	 * The space comes from markup.getSpace(), and the whole structure is built at once by
	 * initStructure.
	 */
	public StorageController(Storage markup, Agent agent) {
		this.markup = markup;
		this.space = markup.getSpace();

		initStructure();
	}

	/**
	 * Initialize storage cells structure according to parameters specified in storage markup
	 */
	private void initStructure() {
		// Fails with NullPointerException before the descriptor cast and the dimension reads.
		Objects.requireNonNull(markup);

		((StorageDescriptor) markup.getLibraryDescriptor()).setController(this);

		// The dimensions are read once. For example, 2 racks × 10 bays × 4 shelves × 2 cells per
		// slot gives 160 CellAPI handles, each bound to its own CellPointer.
		int racksCount = markup.getNumberOfRacks();
		int rackBaysCount = markup.getNumberOfBays();
		int rackShelfCount = markup.getNumberOfShelves();
		int slotCellCount = markup.getNumberOfCellsPerSlot();

		cells = new CellAPI[racksCount][rackBaysCount][rackShelfCount][slotCellCount];

		// Exactly one RackUnit is added per rack, in index order, so rackUnits.get(i) matches
		// cells[i].
		for (int i = 0; i < racksCount; i++) {
			//Rack bay instances instantiation
			rackUnits.add(new RackUnit(markup, i));

			for (int j = 0; j < rackBaysCount; j++) {
				for (int k = 0; k < rackShelfCount; k++) {
					for (int l = 0; l < slotCellCount; l++) {
						cells[i][j][k][l] = new CellAPI(i, j, k, l);
					}
				}
			}
		}

		// The order matters: computeBayEntrances reads boundaryPaths, which collectBoundaryPaths
		// fills. Entrances are computed for the add direction.
		collectBoundaryPaths();
		computeBayEntrances(true);

		// The policy is fetched last, so any policy-based call, such as CellAPI.getState, sees a
		// null policy before this line.
		policy = RackModuleHelper.getHelper(space).getStoragePolicy(markup);
	}

	/**
	 * Delegates to the unit, which reads bay, level and depth within itself.
	 */
	double getFillRatio(int unit, int bay, int level, int depth) {
		return rackUnits.get(unit).getCellFillRatio(bay, level, depth);
	}

	/**
	 * Uses tryExt, so an agent without a rack extension yields null. The reservation returned may
	 * belong to another storage, which callers check.
	 */
	public RackReservation getReservation( Agent agent) {
		RackItemExtension ext = RackItemExtension.tryExt(agent);
		if(ext != null){
			return ext.getReservation();
		}
		return null;
	}

	/**
	 * This is the final step of every store path. Callers must reserve the cell for this agent
	 * first, through reserveCellForAgent or a reserveNextCell method.
	 */
	void placeAgent(CellPointer cell, Agent agent) {
		// A cell reserved by another agent, or by none, is highlighted and reported before the
		// put.
		if (!unitOf(cell).isCellReservedBy(cell, agent)) {
			RackModuleHelper.highlightCell(cell);
			markup.error(String.format("The cell [%s] isn't reseved by  the agent [%s]", cell, agent));
		}

		unitOf(cell).putAgentInCell(cell, agent);

		RackItemExtension ext = RackItemExtension.ext(agent);
		ext.enterCell(cell);

		// The agent is moved to the floor centre that RackUtils computes from the cell address.
		agent.setPosition(RackUtils.getCellFloorCenterXYZ(cell));

		updateDebugAnimator();
		updateCellAnimation( ext, cell, true);
		storedCount++;
		occupiedCellCount++;
		// Listeners are notified last, after the counters and animation have changed.
		notifyStorage(agent, cell);
	}

	/**
	 * Counterpart of placeAgent. The unit returns the removed agent or null, and only a real
	 * removal clears the extension's cell and reservation, changes counters and notifies
	 * listeners. A null result leaves all state as it was.
	 */
	Agent removeAgent( CellPointer cell,  Agent agent) {
		Agent agentRemoved = this.rackUnits.get(cell.getUnit())
				.removeAgentFromCell(cell, agent);

		if (agentRemoved != null) {
			RackItemExtension ext = RackItemExtension.ext(agentRemoved);
			ext.exitCell();
			ext.clearReservation();

			updateDebugAnimator();
			updateCellAnimation( ext, cell, false);
			retrievedCount++;
			occupiedCellCount--;
			notifyRetrieval(agentRemoved, cell);
		}
		return agentRemoved;
	}

	/**
	 * An aggregator that implements IStorageSystem is told first, then the markup itself. Both
	 * receive the CellAPI handle rather than the pointer.
	 */
	private void notifyStorage( Agent agent,  CellPointer cellPointer) {
		RackUnitAggregator aggregator = markup.getStorageSystem();
		if(aggregator instanceof IStorageSystem){
			((IStorageSystem)(aggregator)).onAgentStorage(agent, getCellApi(cellPointer));
		}

		markup.onAgentStorage(agent, getCellApi(cellPointer));
	}

	/**
	 * Uses the same order as notifyStorage, for retrievals.
	 */
	private void notifyRetrieval( Agent agent,  CellPointer cellPointer) {
		RackUnitAggregator aggregator = markup.getStorageSystem();
		if(aggregator instanceof IStorageSystem){
			((IStorageSystem)(aggregator)).onAgentRetrieval(agent, getCellApi(cellPointer));
		}

		markup.onAgentRetrieval(agent, getCellApi(cellPointer));
	}

	/**
	 * Only simplified animation does anything here. The markup's colour map for the cell is
	 * updated, and the agent's own animation is hidden on placement and shown again on removal.
	 */
	private void updateCellAnimation(RackItemExtension ext,  CellPointer cell, boolean isPlacement) {
		boolean isSimplifiedAnimation;

		// An IStorageSystem aggregator decides the animation mode; otherwise the markup's own
		// setting applies.
		RackUnitAggregator aggregator = markup.getStorageSystem();
		if(aggregator instanceof IStorageSystem){
			isSimplifiedAnimation = ((IStorageSystem)(aggregator)).isSimplifiedAnimation(markup);
		}
		else {
			isSimplifiedAnimation = markup.isSimplifiedAgentAnimation();
		}

		if (isSimplifiedAnimation) {

			markup.updateColorMap(cell.getUnit(), cell.getBay(), cell.getLevel(), cell.getDepth(), isPlacement);
			ext.setAnimationVisible(!isPlacement);
		}
	}

	/**
	 * Retrieve the first found agent from presence list of the cell
	 *
	 * @param cell address
	 * @return found agent
	 */
	private Agent retrieveFirstAgent(CellPointer cell) {
		// Takes index 0 of the presence list. A null or empty list returns null and changes
		// nothing.
		List<Agent> list = unitOf(cell).getAgentsInside(cell);
		if (list != null && !list.isEmpty()) {
			Agent found = list.get(0);
			removeAgent(cell, found);
			return found;
		} else {
			return null;
		}
	}

	/**
	 * A second call keeps the first animator and ignores the new mode.
	 */
	void createDebugAnimator(ShapeDrawMode mode) {
		if (debugAnimator != null) return;
		debugAnimator = new DebugAnimator(markup, mode);
	}

	void createGeometryAnimator() {
		if (geometryAnimator != null) return;
		geometryAnimator = new GeometryAnimator(markup);
	}

	private void updateDebugAnimator() {
		if (debugAnimator != null) {
			debugAnimator.update();
		}
	}

	/**
	 * Find address of the entrance position (3d position) to access specified unit/bay
	 * address for placement operation.
	 */
	public Position getSlotEntranceAdd( int rackUnit,  int bay) {
		return new Position(
				baySEadd[rackUnit][bay]);
	}

	public RackProgram getProgramPut(IProgramInfo progInfo) {
		return policy.getProgram(progInfo, RackProgramType.PROGRAM_PUT);
	}

	/**
	 * With checkAccess, the policy's accessibility-aware test runs with no agent; without it, each
	 * unit's reservability test runs. Returns true at the first matching unit, and false when
	 * there are no units.
	 */
	public boolean hasAvailableCells( boolean checkAccess) {
		if (checkAccess) {
			return rackUnits.stream()
					.anyMatch(unit -> policy.hasAvailableCells(unit, null));
		} else {
			return rackUnits.stream()
					.anyMatch(unit -> unit.canReserveAnyBay((Agent) null));
		}
	}

	/**
	 * Same as the overload above, but passes the agent to both tests.
	 */
	public boolean hasAvailableCells( Agent agent,  boolean checkAccess) {
		if (checkAccess) {
			return rackUnits.stream()
					.anyMatch(unit -> policy.hasAvailableCells(unit, agent));
		} else {
			return rackUnits.stream()
					.anyMatch(unit -> unit.canReserveAnyBay(agent));
		}
	}

	/**
	 * Reports an out-of-range index through markup.error before indexing. Several methods call it
	 * only to validate a unit index.
	 */
	public RackUnit getRackUnit( int index) {
		if (index < 0 || index >= rackUnits.size()) {
			markup.error(StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(markup, index)));
		}
		return rackUnits.get(index);
	}

	/**
	 * Has no range check, unlike getRackUnit.
	 */
	private RackUnit unitOf( CellPointer cell) {
		return rackUnits.get(cell.getUnit());
	}

	/**
	 * Keeps both records in step: the unit marks the cell reserved, and the agent's extension
	 * stores the cell as its reservation. A null agent is rejected.
	 */
	private void reserveCellForAgent( CellPointer cell,  Agent agent) {
		Objects.requireNonNull(agent, "null reservator");

		rackUnits.get(cell.getUnit())
				.reserveCell(cell, agent);

		RackItemExtension.ext(agent).setReservation(cell);
	}

	/**
	 * Reserves the whole bay in the unit and records a bay reservation. A single cell is chosen
	 * later, for example by onBayAccessStoring or a store method.
	 */
	public void reserveBay( BayPointer bay,  Agent agent) {
		Objects.requireNonNull(agent, "null reservator");

		RackUnit unit = rackUnits.get(bay.getUnit());

		if(!unit.canReserveBay(bay, agent)){
			RackModuleHelper.highlightBay(bay);
			markup.error(StorageError.RANGE_HAS_NO_RESERVABLE_CELLS.formatMessage(bay));
		}

		unit.reserveBay(bay, agent);
		RackItemExtension.ext(agent).setReservation(bay);
	}

	/**
	 * Same as reserveBay, one level down: the slot is checked, reserved in the unit and recorded
	 * in the extension.
	 */
	public void reserveSlot( SlotPointer slot,  Agent agent) {
		Objects.requireNonNull(agent, "null reservator");

		RackUnit unit = rackUnits.get(slot.getUnit());
		if(!unit.canReserveSlot(slot, agent)){
			RackModuleHelper.highlightSlot(slot);
			markup.error(StorageError.RANGE_HAS_NO_RESERVABLE_CELLS.formatMessage(slot));
		}

		unit.reserveSlot(slot, agent);
		RackItemExtension.ext(agent).setReservation(slot);

	}

	/**
	 * Releases the agent's reservation at the granularity it was made with. A missing reservation,
	 * or one in another storage, only produces a warning and returns.
	 */
	public void unreserve( Agent agent) {
		RackItemExtension ext = RackItemExtension.ext(agent);
		RackReservation reservation = ext.getReservation();

		if (reservation == null || reservation.getStorage() != markup) {
			space.warning(StorageError.RESERVATION_FOR_AGENT_NOT_FOUND_INSIDE.getLocalizedMessage(),
					agent, markup.getName());
			return;
		}

		// validates the unit index
		getRackUnit(reservation.getUnit());

		// The unit releases the reservation first, then the extension is cleared, which is the
		// reverse of reserveCellForAgent.
		switch (reservation.getType()) {
			case BAY:
				unreserveBay(reservation.getReservedBay(), agent);
				break;
			case SLOT:
				unreserveSlot(reservation.getReservedSlot(), agent);
				break;
			case CELL:
				unreserveCell(reservation.getReservedCell(), agent);
				break;
		}

		ext.clearReservation();
	}


	/**
	 * Cell reservations are released with unreserveCell; bay and slot reservations below are
	 * released with releaseBay and releaseSlot.
	 */
	private void unreserveCell(CellPointer cell, Agent agent) {
		rackUnits.get(cell.getUnit()).unreserveCell(cell, agent);
	}

	private void unreserveBay(BayPointer bay, Agent agent) {
		rackUnits.get(bay.getUnit()).releaseBay(bay, agent);
	}

	private void unreserveSlot(SlotPointer slot, Agent agent) {
		rackUnits.get(slot.getUnit()).releaseSlot(slot, agent);
	}

	/**
	 * Moves the given SlotPointer in place: first its bay advances to the next bay that qualifies,
	 * then its level within that bay. checkAccess picks the policy's accessible search or its
	 * reservable search. An invalid bay after the first step throws a RuntimeException.
	 */
	public void findNextAvailableSlotInUnit(int unit,  SlotPointer start, Agent agent,  boolean checkAccess) {

		if (checkAccess) {
			policy.findNextAvailableBayInUnit(rackUnits.get(unit), start.bay(), agent);
			if (!start.bay().isValid()) {
				throw new RuntimeException("Internal error: Couldn't find available bay in rack");
			}
			policy.findNextAvailableSlotInBay(rackUnits.get(unit), start, agent);
		} else {
			policy.findNextReservableBayInUnit(rackUnits.get(unit), start.bay(), agent);
			if (!start.bay().isValid()) {
				throw new RuntimeException("Internal error: Couldn't find reservable bay in rack");
			}
			policy.findNextReservableSlotInBay(rackUnits.get(unit), start, agent);
		}
	}

	/**
	 * Moves place in place; callers check place.isValid() afterwards.
	 */
	public void findNextAvailableCellInSlot( SlotPointer slot,  CellPointer place,  Agent agent,  boolean checkAccess) {
		if (checkAccess) {
			policy.findNextAvailableCellInSlot(rackUnits.get(slot.getUnit()), slot, place, agent);
		} else {
			policy.findNextReservableCellInSlot(rackUnits.get(slot.getUnit()), slot, place, agent);
		}
	}

	/**
	 * Only place is moved; the bay argument only selects the unit.
	 */
	public void findNextAvailableSlotInBay( BayPointer bay,  SlotPointer place,  Agent agent,  boolean checkAccess) {
		if (checkAccess) {
			policy.findNextAvailableSlotInBay(rackUnits.get(bay.getUnit()), place, agent);
		} else {
			policy.findNextReservableSlotInBay(rackUnits.get(bay.getUnit()), place, agent);
		}
	}

	/**
	 * Reads the same baySEadd table as getSlotEntranceAdd.
	 */
	public Position getSlotEntranceRemove(int unit, int bay) {
		return new Position(
				baySEadd[unit][bay]);
	}

	/**
	 * Shifts the entrance by half the agent's length. The length is converted from meters to
	 * pixels, halved, signed by the unit's add side (+ when accessible from the right), rotated
	 * with the storage and added. For example, a 2 m agent at 10 px/m gives 20 px, so the margin
	 * is (±10, 0) before rotation.
	 */
	public Position getLengthAdjustedSlotEntrance(int unit, int bay, Agent agent) {
		Point base = new Point(getSlotEntranceAdd(unit, bay));
		double agentLength = markup.getSpace().toPixels(agent.getLength(), AgentConstants.METER);

		double delta = agentLength / 2;
		int dirCoeff = markup.isUnitAccessibleFromRightAdd(unit) ? 1 : -1;
		Point margin = new Point(delta * dirCoeff, 0);
		RackUtils.rotateInPlace(markup, margin);
		base.add(margin);

		// The heading is the storage rotation on either side.
		return new Position(base, markup.getRotation(), 0);
	}

	/**
	 * Null when no boundary path was close enough in computeBayEntrances.
	 */
	public Position getPathExit(int unit,  int bay) {
		return bayPEadd[unit][bay] != null
				? new Position(bayPEadd[unit][bay])
				: null;
	}

	public Collection<SlotPointer> getAvailableSlots() {
		return getAvailableSlots(null);
	}

	/**
	 * checkAccess follows the markup's ignore-accessibility flag: either the policy's slot search
	 * or the unit's reservable slots. Results are appended unit by unit in rackUnits order.
	 */
	public Collection<SlotPointer> getAvailableSlots( Agent agent) {
		Collection<SlotPointer> results = new ArrayList<>();
		boolean checkAccess = !markup.isIgnoreCellAccessibility();
		for (RackUnit u : rackUnits) {
			if (checkAccess) {
				results.addAll(policy.findAvailableSlots(u, agent));
			} else {
				u.collectReservableSlots(results, agent);
			}
		}
		return results;
	}

	/** The available slots of the rack units first .. last (both included), as getAvailableSlots finds them. */
	public Collection<SlotPointer> getAvailableSlotsInRackRange(Agent agent, Integer first, Integer last) {
		Collection<SlotPointer> results = new ArrayList<>();
		for (SlotPointer slot : getAvailableSlots(agent)) {
			// Both bounds are inclusive. first and last are unboxed, so a null bound throws
			// NullPointerException.
			if (slot.getUnit() >= first && slot.getUnit() <= last) {
				results.add(slot);
			}
		}
		return results;
	}

	/**
	 * The agent has reached its bay to be stored: a reservation of a bay or a slot is narrowed to
	 * the next available cell in it, the cell the put is made for.
	 */
	public void onBayAccessStoring(RackItemExtension ext) {
		RackReservation reservation = ext.getReservation();
		boolean checkAccess = !markup.isIgnoreCellAccessibility();
		// A CELL reservation is already a single cell and is left unchanged. The reservation must
		// not be null.
		if (reservation.getType() == RackReservation.Type.BAY) {
			reserveNextCellInBay(reservation.getReservedBay(), ext.getAgent(), checkAccess);
		} else if (reservation.getType() == RackReservation.Type.SLOT) {
			reserveNextCellInSlot(reservation.getReservedSlot(), ext.getAgent(), checkAccess);
		}
	}

	public RackProgram getProgramRemove(IProgramInfo progInfo) {
		return policy.getProgram(progInfo, RackProgramType.PROGRAM_REMOVE);
	}

	/**
	 * getRackUnit validates the unit index before the policy test.
	 */
	public boolean isCellAccessibleRemove(CellPointer cell) {
		return policy.isAccessibleToRemove(getRackUnit(cell.getUnit()), cell);
	}

	/**
	 * Investigate the content of the cell
	 *
	 * @param unit  number
	 * @param bay   number
	 * @param shelf number
	 * @param depth number
	 * @return content as agent list
	 */
	List<Agent> getAgentsAt(int unit, int bay, int shelf, int depth) {
		// The returned list is a read-only view, so later changes by the unit still show through
		// it.
		CellPointer cell = new CellPointer(markup, unit, bay, shelf, depth);
		return Collections.unmodifiableList(unitOf(cell).getAgentsInside(cell));
	}

	/**
	 * Collect all cells with all agents and return as a list.
	 */
	List<Agent> getAllAgents() {
		// Walks every cell in the policy's increment order: null starts the walk and a null result
		// ends it.
		List<Agent> allAgents = new ArrayList<>();
		CellPointer current = policy.increment(null, rackUnits);
		while (current != null) {
			allAgents.addAll(unitOf(current).getAgentsInside(current));
			current = policy.increment(current, rackUnits);
		}

		return allAgents;
	}

	List<StorageCell> getAllCells() {

		// use max possible size as capacity
		List<StorageCell> result = new ArrayList<>(markup.getNumberOfCellsPerSlot()
				* markup.getNumberOfShelves()
				* markup.getNumberOfBays()
				* markup.getNumberOfRacks());
		// Uses the same increment walk as getAllAgents, so the order follows the policy.
		CellPointer current = policy.increment(null, rackUnits);
		while (current != null) {
			result.add(getCellApi(current));
			current = policy.increment(current, rackUnits);
		}

		return result;
	}

	/**
	 * A fresh CellPointer starts at the slot, the search moves it to the first cell that
	 * qualifies, and that cell is reserved for the agent. A search that finds nothing after the
	 * availability check has passed throws.
	 */
	public CellAPI reserveNextCellInSlot( SlotPointer slot,  Agent agent,  boolean checkAccess) {
		if (!hasAvailableCellsInSlot(slot, agent, checkAccess)) {
			RackModuleHelper.highlightSlot(slot);
			markup.error(StorageError.THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE.formatMessage(slot));
		}

		CellPointer result = new CellPointer();
		result.set(slot);

		this.findNextAvailableCellInSlot(result.slot(), result, agent, checkAccess);
		if (!result.isValid()) {
			throw new RuntimeException("Internal error: Couldn't find available cell in slot");
		}
		reserveCellForAgent(result, agent);

		return getCellApi(result);
	}

	/**
	 * Searches in two stages: the slot within the bay first, then the cell within that slot.
	 */
	public CellAPI reserveNextCellInBay( BayPointer bay,  Agent agent,  boolean checkAccess) {
		if (!hasAvailableCellsInBay(bay, agent, checkAccess)) {
			RackModuleHelper.highlightBay(bay);
			markup.error(StorageError.THERE_ARE_NO_AVAILABLE_CELLS_IN_RANGE.formatMessage(bay));
		}

		CellPointer result = new CellPointer();
		result.set(bay);

		// result.slot() is moved in place, so result carries the chosen level into the cell
		// search.
		this.findNextAvailableSlotInBay(result.slot().bay(), result.slot(), agent, checkAccess);
		if (!result.slot().isValid()) {
			throw new RuntimeException("Internal error: Couldn't find available slot in bay");
		}
		this.findNextAvailableCellInSlot(result.slot(), result, agent, checkAccess);
		if (!result.isValid()) {
			throw new RuntimeException("Internal error: Couldn't find available cell in slot");
		}
		reserveCellForAgent(result, agent);
		return getCellApi(result);
	}

	StorageCell getRandomAvailableCell() {

		Collection<SlotPointer> availableSlots = getAvailableSlots();
		if(availableSlots.isEmpty()){
			markup.error(StorageError.NO_AVAILABLE_CELLS.getLocalizedMessage());
		}

		// One slot is drawn by space.randomFrom.
		SlotPointer selectedSlot = space.randomFrom(availableSlots);

		final CellPointer p = new CellPointer();
		p.set(selectedSlot);
		// The cell is only located, not reserved. The search follows the storage's accessibility setting and uses no agent.
		findNextAvailableCellInSlot(selectedSlot, p, null, !markup.isIgnoreCellAccessibility());
		if (!p.isValid()) {
			throw new RuntimeException("Internal error: Couldn't find available cell in slot");
		}

		return getCellApi(p);
	}

	/**
	 * Scans every cell of the unit and evaluates each CellAPI state afresh.
	 */
	List<StorageCell> getCellsInUnit( StorageCellState state, int unit) {
		return cellApisInUnit(unit)
				.filter(c -> c.getState() == state)
				.collect(Collectors.toList());
	}

	List<StorageCell> getCellsInBay( StorageCellState state, BayPointer bay) {
		return cellApisInBay(bay.getUnit(), bay.getBay())
				.filter( c -> c.getState() == state)
				.collect(Collectors.toList());
	}

	/**
	 * cells[unit][bay][level] is the depth row of one slot.
	 */
	List<StorageCell> getCellsInSlot( StorageCellState state,  SlotPointer slot) {
		return Arrays.stream(cells[slot.getUnit()][slot.getBay()][slot.getLevel()])
				.filter( c -> c.getState() == state)
				.collect(Collectors.toList());
	}

	/**
	 * Method checks availability of rack space
	 */
	public boolean unitHasAvailableCells(int unit, Agent agent) {

		// The accessibility mode follows the markup flag. When access is checked, the policy test
		// receives no agent.
		boolean checkAccess = !markup.isIgnoreCellAccessibility();

		if (checkAccess) {
			return policy.hasAvailableCells(rackUnits.get(unit), null);
		} else {
			return rackUnits.get(unit).canReserveAnyBay(agent);
		}
	}

	/**
	 * Private tests switch on checkAccess: the policy test with the agent, or the unit's
	 * reservability test.
	 */
	private boolean hasAvailableCellsInBay( BayPointer bay,  Agent agent,  boolean checkAccess) {
		if (checkAccess) {
			return policy.hasAvailableCellsInBay(rackUnits.get(bay.getUnit()), bay.getBay(), agent);
		} else {
			return rackUnits.get(bay.getUnit()).canReserveBay(bay, agent);
		}
	}

	private boolean hasAvailableCellsInSlot( SlotPointer slot,  Agent agent,  boolean checkAccess) {
		if (checkAccess) {
			return policy.hasAvailableCellsInSlot(rackUnits.get(slot.getUnit()), slot, agent);
		} else {
			return rackUnits.get(slot.getUnit()).canReserveSlot(slot, agent);
		}
	}

	/**
	 * Validates the full address and reports it before indexing. It returns the prebuilt CellAPI,
	 * so repeated calls give the same object.
	 */
	StorageCell getCellAt( int unit,  int bay,  int shelf,  int depth) {
		if (!CellPointer.isValid(markup, unit, bay, shelf, depth)) {
			markup.error(StorageError.INVALID_CELL_ADDRESS.formatMessage(new CellPointer(markup, unit, bay, shelf, depth)));
		}

		return cells[unit][bay][shelf][depth];
	}

	/**
	 * No validation: an out-of-range pointer throws ArrayIndexOutOfBoundsException.
	 */
	private CellAPI getCellApi( CellPointer p) {
		return cells[p.getUnit()][p.getBay()][p.getLevel()][p.getDepth()];
	}

	/**
	 * Flattens unit → bay → level → depth in array order, unlike the policy-ordered walk in
	 * getAllCells.
	 */
	private Stream<CellAPI> allCellApis() {
		return Arrays.stream(cells)
				.flatMap(units -> Arrays.stream(units))
				.flatMap(bays -> Arrays.stream(bays))
				.flatMap(levels -> Arrays.stream(levels));
	}

	private Stream<CellAPI> cellApisInUnit(int unit) {
		return Arrays.stream(cells[unit])
				.flatMap(bays -> Arrays.stream(bays))
				.flatMap(levels -> Arrays.stream(levels));
	}

	private Stream<CellAPI> cellApisInBay(int unit, int bay) {
		return Arrays.stream(cells[unit][bay])
				.flatMap(levels -> Arrays.stream(levels));
	}

	/**
	 * Keeps a path when its start point lies inside the storage rectangle, or when its nearest
	 * point on one of the four edge rays lies at or ahead of the ray start and within the edge
	 * length of that corner. Results are appended to boundaryPaths.
	 */
	void collectBoundaryPaths() {
		Point[] corners = markup.getCorners();

		double height = (markup.getFullHeight());
		double width = (markup.getFullWidth());

		Point tempPoint = new Point();

		for (Network net : markup.getLevel().getNetworks()) {
			// Candidates are the network's own paths plus paths reached through PointNode
			// connectors. The set removes duplicates and drops null connectors.
			Set<Path> lookupSet = new HashSet<>(net.paths());
			lookupSet.addAll(net.nodes().stream()
					.filter(node -> node instanceof PointNode)
					.map(node -> (PointNode) node)
					.flatMap(n -> n.getConnectors().stream())
					.map(PathConnector::getPathConnector)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet()));

			for (Path p : lookupSet) {
				// The start point and corner 0 get the same transform (to storage space, then
				// shifted by the storage x and y), so the inside test compares them in one frame.
				p.getStartPoint(tempPoint);
				RackUtils.toStorageSpaceInPlace(markup, tempPoint);

				tempPoint.x += markup.getX();
				tempPoint.y += markup.getY();

				Point origin = new Point(corners[0].x, corners[0].y);
				RackUtils.toStorageSpaceInPlace(markup, origin);
				origin.x += markup.getX();
				origin.y += markup.getY();
				// First test: the start point lies inside the width × height rectangle anchored at
				// the transformed corner 0.
				if (Utilities.isPointInsideRectangle(
						origin.x, origin.y,
						width, height,
						tempPoint.x, tempPoint.y
				)) {
					boundaryPaths.add(p);
					continue;
				}

				// Tests edge corners[0]→corners[1], limited to the width. r >= 0 keeps only hits
				// not behind corner 0, and the distance is measured to the point written into
				// tempPoint.
				if (p.getNearestPointOnRay(corners[0].x, corners[0].y,
						corners[1].x, corners[1].y, tempPoint) >= 0
						&& Utilities.getDistanceSq(corners[0].x, corners[0].y, tempPoint.x, tempPoint.y)
						<= Utilities.sqr(width)) {

					boundaryPaths.add(p);
					continue;
				}

				// Tests edge corners[3]→corners[2], also limited to the width, measured from
				// corners[3].
				if (p.getNearestPointOnRay(corners[3].x, corners[3].y,
						corners[2].x, corners[2].y, tempPoint) >= 0
						&& Utilities.getDistanceSq(corners[3].x, corners[3].y, tempPoint.x, tempPoint.y)
						<= Utilities.sqr(width)) {

					boundaryPaths.add(p);
					continue;
				}

				// Tests edge corners[1]→corners[2], limited to the height, measured from
				// corners[1].
				if (p.getNearestPointOnRay(corners[1].x, corners[1].y,
						corners[2].x, corners[2].y, tempPoint) >= 0
						&& Utilities.getDistanceSq(corners[1].x, corners[1].y, tempPoint.x, tempPoint.y)
						<= Utilities.sqr(height)) {

					boundaryPaths.add(p);
					continue;
				}

				// Tests edge corners[0]→corners[3], limited to the height. As the last test, it
				// needs no continue.
				if (p.getNearestPointOnRay(corners[0].x, corners[0].y,
						corners[3].x, corners[3].y, tempPoint) >= 0
						&& Utilities.getDistanceSq(corners[0].x, corners[0].y, tempPoint.x, tempPoint.y)
						<= Utilities.sqr(height)) {

					boundaryPaths.add(p);
				}
			}
		}
	}

	/**
	 * Compute entrance positions from border of storage to bay entrances, and then
	 * match them with boundary paths of specific CCS level
	 *
	 * @param addOrRemove whether - true => compute entrance for 'add' operation
	 *                    false => for 'remove'
	 */
	void computeBayEntrances(boolean addOrRemove) {
		// The side is taken from unit 0 and used for every unit. When the rack is accessible from
		// the right, the standoff point lies 0.5 m beyond the rack front (the slot depth) and
		// faces the other way (rotation + π); otherwise it lies 0.5 m before x = 0.
		boolean leftOfCell = addOrRemove ? markup.isUnitAccessibleFromRightAdd(0) : markup.isUnitAccessibleFromRightRemove(0);
		double standOff = markup.getSpace().toPixels(0.5, AgentConstants.METER);
		double angle = markup.getRotation();
		double rackFront = markup.getSlotDepth();
		double xBay0 = leftOfCell ? rackFront + standOff : -standOff;
		if (leftOfCell) {
			angle += Math.PI;
		}
		// Entrances sit at the mid-width of the first bay.
		double yBay0 = 0.5 * markup.getCellWidth();

		// entr1 is on the rack face and entr2 at the standoff; the ray entr1→entr2 is cast at the
		// boundary paths.
		Point entr1 = new Point(leftOfCell ? rackFront : 0D, yBay0, 0D);
		Point entr2 = new Point(xBay0, yBay0, 0D);

		RackUtils.toOuterSpaceInPlace(markup, entr1);
		RackUtils.toOuterSpaceInPlace(markup, entr2);

		double x1 = entr1.x;
		double y1 = entr1.y;
		double x2 = entr2.x;
		double y2 = entr2.y;

		// dBay first holds one bay step (cell width along y), then one unit step (slot depth plus
		// aisle width along x), each rotated. After that it serves as the out point of the ray
		// queries.
		Point dBay = new Point();
		dBay.setLocation(0, markup.getCellWidth());

		RackUtils.rotateInPlace(markup, dBay);

		double dxBay = dBay.x;
		double dyBay = dBay.y;

		dBay.setLocation(rackFront + markup.getAisleWidth(), 0);
		RackUtils.rotateInPlace(markup, dBay);
		double dxUnit = dBay.x;
		double dyUnit = dBay.y;

		int rackCount = markup.getNumberOfRacks();
		int bayCount = markup.getNumberOfBays();

		baySEadd = new Position[rackCount][bayCount];
		bayPEadd = new Position[rackCount][bayCount];
		Point exitPoint = null;

		double maxDist = markup.getAisleWidth() * markup.getAisleWidth();
		double maxDist0 = markup.getLeftPassage() * markup.getLeftPassage();
		for (int rack = 0; rack < rackCount; rack++) {
			for (int bay = 0; bay < bayCount; bay++) {
				// Shifts both ray points by the bay and unit steps; for example, rack 1, bay 3
				// adds three bay steps and one unit step.
				double x1bis = x1 + (bay * dxBay + rack * dxUnit);
				double y1bis = y1 + (bay * dyBay + rack * dyUnit);
				double x2bis = x2 + (bay * dxBay + rack * dxUnit);
				double y2bis = y2 + (bay * dyBay + rack * dyUnit);

				double dmin = Double.POSITIVE_INFINITY;
				Path minPath = null;
				double rmin = 0D;

				for (Path p : boundaryPaths) {
					// Only hits at or ahead of the ray start count, and the nearest by squared
					// distance wins. The hit is stored as a new Point because dBay is overwritten
					// on each query.
					double r = p.getNearestPointOnRay(x1bis, y1bis, x2bis, y2bis, dBay);
					if (r < 0) continue;

					double dSq = Utilities.getDistanceSq(x1bis, y1bis, dBay.x, dBay.y);
					if (dSq < dmin) {
						dmin = dSq;
						minPath = p;
						rmin = r;
						exitPoint = new Point(dBay);
					}
				}

				// Compares squared distances: rack 0 allows the left passage width, other racks
				// the aisle width. For example, an aisle width of 3 gives a limit of 9, so a hit 4
				// away (16) is dropped and no exit is stored.
				if (dmin > (rack == 0 ? maxDist0 : maxDist)) {
					minPath = null;
					rmin = Double.POSITIVE_INFINITY;
				}

				// entr2 is reused as scratch for the shifted standoff point.
				entr2.x = x2bis;
				entr2.y = y2bis;

				// The slot entrance is stored whether or not a path matched.
				baySEadd[rack][bay] = new Position(entr2, angle, 0D);

				if (minPath != null) {
					bayPEadd[rack][bay] = new Position(exitPoint, angle, 0D);
				}
			}
		}
	}

	/**
	 * The policy queues the agent for the bay and keeps the listener.
	 */
	void pendBayEnter( BayPointer bay,  Agent agent,  IBayQueueListener listener) {
		policy.pendBayEnter(getRackUnit(bay.getUnit()), bay.getBay(), agent, listener);
	}

	/**
	 * Every unit is asked to drop the agent from all of its bay queues.
	 */
	void removeFromBayQueues( Agent agent) {
		rackUnits.stream().forEach(unit -> unit.removeFromBayQueues(agent));
	}

	/**
	 * The bay is passed to every unit, not only to the unit at bay.getUnit().
	 */
	void removeFromBayQueue( Agent agent,  BayPointer bay) {
		rackUnits.stream().forEach(unit -> unit.removeFromBayQueue(agent, bay));
	}

	/**
	 * Releases the bay queue in the bay's unit.
	 */
	public void notifyBayExit( BayPointer bay) {
		getRackUnit(bay.getUnit()).releaseBayQueue(bay.getBay());
	}

	/**
	 * Acts only for a reservation in this storage, and processes the queue of its reserved bay.
	 */
	void processBayQueueFor( Agent agent) {
		RackReservation reservation = RackItemExtension.ext(agent).getReservation();
		if (reservation != null && reservation.getStorage() == markup) {
			getRackUnit(reservation.getUnit())
					.processBayQueue(reservation.getReservedBay().getBay());
		}
	}

	/**
	 * The agent needs an extension and a current cell in this storage; otherwise an error is
	 * reported.
	 */
	Pair<Agent, CellPointer> getAgentAndCell(Agent agent) {
		RackItemExtension ext = RackItemExtension.tryExt(agent);
		if (ext == null) {
			markup.error(StorageError.CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE.formatMessage(agent, markup.getName()));
		}

		CellPointer cell = ext.getCurrentCell();
		if (cell == null || cell.getStorage() != markup) {
			markup.error(
					StorageError.CANNOT_RETRIEVE_AGENT_NOT_STORED_IN_THE_STORAGE.formatMessage(agent, markup.getName()));
		}

		// This removes the given agent from its recorded cell and returns it together with that
		// cell.
		return new Pair<>( removeAgent(cell, agent), cell);
	}

	/**
	 * The policy picks the cell. A null or invalid result is reported as an empty range; otherwise
	 * the first agent in that cell is removed.
	 */
	Pair<Agent, CellPointer> retrieveFromUnit( int unit) {
		CellPointer result = this.policy.findNextCellToRetrieve(getRackUnit(unit));
		if (result == null || !result.isValid()) {
			RackModuleHelper.highlightUnit(markup, unit);
			markup.error(StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.formatMessage(RackModuleHelper.unitToString(markup, unit)));
		}
		Agent agent = retrieveFirstAgent(result);

		return new Pair<>(agent, result);
	}

	/**
	 * Same as retrieveFromUnit, with the policy's choice limited to the bay.
	 */
	Pair<Agent, CellPointer> retrieveFromBay( BayPointer bay) {
		CellPointer result = this.policy.findNextCellToRetrieve(getRackUnit(bay.getUnit()), bay);
		if (result == null || !result.isValid()) {
			RackModuleHelper.highlightBay(bay);
			markup.error(StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.formatMessage(bay));
		}

		Agent agent = retrieveFirstAgent(result);

		return new Pair<>(agent, result);
	}

	/**
	 * Same as retrieveFromUnit, with the policy's choice limited to the slot.
	 */
	Pair<Agent, CellPointer> retrieveFromSlot( SlotPointer slot) {
		CellPointer result = this.policy.findNextCellToRetrieve(getRackUnit(slot.getUnit()), slot);
		if (result == null || !result.isValid()) {
			RackModuleHelper.highlightSlot(slot);
			markup.error(StorageError.CANNOT_RETRIEVE_RANGE_IS_EMPTY.formatMessage(slot));
		}

		Agent agent = retrieveFirstAgent(result);

		return new Pair<>(agent, result);
	}

	/**
	 * Without a reservation, picks the lowest-index unit with room, moves a blank pointer to its
	 * next reservable slot and reserves a cell there. With a reservation in this storage, a bay or
	 * slot reservation is narrowed to a cell and a cell reservation is used as is. The searches
	 * pass checkAccess false, so only reservability counts.
	 */
	void store( Agent agent) {
		CellPointer cellPointer = null;
		RackReservation reservation = getReservation(agent);

		if (reservation == null) {
			int unitToAddTo = -1;
			for (int unit = 0; unit < rackUnits.size(); unit++) {
				if (this.unitHasAvailableCells(unit, agent)) {
					unitToAddTo = unit;

					break;
				}
			}

			if (unitToAddTo == -1) {
				markup.error(StorageError.CANNOT_BE_STORED_NO_AVAILABLE.formatMessage(agent, markup.getName()));
			}

			// The -1 bay, level and depth give a pointer for the slot search to move.
			CellPointer freeSlot = rackUnits.get(unitToAddTo).createCellPointer(-1, -1, -1);
			findNextAvailableSlotInUnit(unitToAddTo, freeSlot.slot(), agent, false);
			if (!freeSlot.slot().isValid()) {
				throw new RuntimeException("Internal error: Couldn't find available slot in rack");
			}
			cellPointer = this.reserveNextCellInSlot(freeSlot.slot(), agent, false).pointer;

		} else {
			if (reservation.getStorage() != markup) {
				markup.error(StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.formatMessage(agent, markup.getName(), reservation.toUserFriendlyString()));
			}
			switch (reservation.getType()) {
				case BAY:
					cellPointer = this.reserveNextCellInBay(reservation.getReservedBay(), agent, false).pointer;
					break;
				case SLOT:
					cellPointer = this.reserveNextCellInSlot(reservation.getReservedSlot(), agent, false).pointer;
					break;
				case CELL:
					cellPointer = reservation.getReservedCell();
					break;
			}
		}

		placeAgent(cellPointer, agent);
	}

	/**
	 * An existing reservation must cover the target slot: a bay reservation must be the slot's
	 * bay, a slot reservation the same slot, a cell reservation a cell in it. A bay reservation is
	 * then narrowed to a cell in the requested slot.
	 */
	void storeInSlot( Agent agent,  SlotPointer slot) {
		RackReservation reservation = getReservation(agent);
		CellPointer cellPointer = null;

		if (reservation != null) {

			if (isSlotMismatch(reservation, slot)) {
				markup.error(StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.formatMessage(agent, slot, reservation.toUserFriendlyString()));
			}

			switch (reservation.getType()) {
				case BAY:
					if (getRackUnit(slot.getUnit()).canReserveSlot(slot, agent)) {
						cellPointer = this.reserveNextCellInSlot(slot, agent, false).pointer;
					} else {
						RackModuleHelper.highlightSlot(slot);
						markup.error(StorageError.CANNOT_BE_STORED_NO_AVAILABLE.formatMessage(agent, slot));
					}
					break;
				case SLOT:
					cellPointer = this.reserveNextCellInSlot(slot, agent, false).pointer;
					break;
				case CELL:
					// CELL is the last case, so it needs no break.
					cellPointer = reservation.getReservedCell();
			}

		} else {
			if (!hasAvailableCellsInSlot(slot, agent, false)) {
				RackModuleHelper.highlightSlot(slot);

				markup.error(StorageError.CANNOT_BE_STORED_NO_AVAILABLE.formatMessage(agent, slot));
			}
			cellPointer = this.reserveNextCellInSlot(slot, agent, false).pointer;
		}


		// Final guard: any path that leaves no valid cell throws instead of placing.
		if (cellPointer != null && cellPointer.isValid()) {
			placeAgent(cellPointer, agent);
		} else {
			throw new RuntimeException("Internal error: cannot reserve cell");
		}
	}

	/**
	 * Mirrors storeInSlot one level up. The reservation must lie in the bay; a bay reservation
	 * searches the requested bay, and a slot reservation its own slot.
	 */
	void storeInBay( Agent agent,  BayPointer bay) {
		RackReservation reservation = getReservation(agent);
		CellPointer cellPointer = null;

		if (reservation != null) {
			if (isBayMismatch(reservation, bay)) {
				markup.error(StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.formatMessage(agent, bay, reservation.toUserFriendlyString()));
			}

			switch (reservation.getType()) {
				case BAY:
					cellPointer = this.reserveNextCellInBay(bay, agent, false).pointer;
					break;
				case SLOT:
					cellPointer = this.reserveNextCellInSlot(reservation.getReservedSlot(), agent, false).pointer;
					break;
				case CELL:
					cellPointer = reservation.getReservedCell();
					break;
			}
		} else {
			if (!hasAvailableCellsInBay(bay, agent, false)) {
				RackModuleHelper.highlightBay(bay);
				markup.error(StorageError.CANNOT_BE_STORED_NO_AVAILABLE.formatMessage(agent, bay));
			}
			cellPointer = this.reserveNextCellInBay(bay, agent, false).pointer;
		}

		if (cellPointer != null && cellPointer.isValid()) {
			placeAgent(cellPointer, agent);
		} else {
			throw new RuntimeException("Internal error: cannot reserve cell");
		}
	}

	/**
	 * A reservation must match only in storage and unit. Without one, this follows store's path
	 * limited to the given unit.
	 */
	void storeInUnit( Agent agent,  int unit) {
		RackReservation reservation = getReservation(agent);
		CellPointer cellPointer = null;

		if (reservation != null) {
			if (reservation.getStorage() != markup || reservation.getUnit() != unit) {
				markup.error(StorageError.CANNOT_BE_STORED_HAS_ALREADY_RESERVED.formatMessage(agent, unit, reservation.toUserFriendlyString()));
			}

			switch (reservation.getType()) {
				case BAY:
					cellPointer = this.reserveNextCellInBay(reservation.getReservedBay(), agent, false).pointer;
					break;
				case SLOT:
					cellPointer = this.reserveNextCellInSlot(reservation.getReservedSlot(), agent, false).pointer;
					break;
				case CELL:
					cellPointer = reservation.getReservedCell();
					break;
			}
		} else {
			if (!unitHasAvailableCells(unit, agent)) {
				RackModuleHelper.highlightUnit(markup, unit);
				markup.error(StorageError.CANNOT_BE_STORED_NO_AVAILABLE.formatMessage(agent, RackModuleHelper.unitToString(markup, unit)));
			}

			CellPointer freeSlot = rackUnits.get(unit).createCellPointer(-1, -1, -1);
			findNextAvailableSlotInUnit(unit, freeSlot.slot(), agent, false);
			if (!freeSlot.slot().isValid()) {
				throw new RuntimeException("Internal error: Couldn't find available slot in unit");
			}
			cellPointer = this.reserveNextCellInSlot(freeSlot.slot(), agent, false).pointer;
		}

		if (cellPointer != null && cellPointer.isValid()) {
			placeAgent(cellPointer, agent);
		} else {
			throw new RuntimeException("Internal error: cannot reserve cell");
		}
	}

	/**
	 * Null when the agent has no current cell.
	 */
	StorageCell getCellOf( Agent agent) {
		CellPointer p = RackItemExtension.ext(agent).getCurrentCell();
		return p == null ? null : getCellApi(p);

	}

	/**
	 * Zero capacity returns 0 instead of dividing; for example, 30 occupied of 120 gives 0.25.
	 */
	double getUtilization() {
		int capacity = getTotalCapacity();
		if (capacity == 0) {
			return 0D;
		} else {
			return ((double) getOccupiedCount()) / capacity;
		}
	}

	/**
	 * Resets only the throughput counters, leaving occupiedCellCount to follow the current
	 * contents.
	 */
	void resetCounters() {
		retrievedCount = storedCount = 0;

	}

	int getOccupiedCount() {
		return occupiedCellCount;
	}

	/**
	 * Summed from the units on each call.
	 */
	int getTotalCapacity() {
		return rackUnits.stream().mapToInt(u -> u.getTotalCapacity()).sum();
	}

	/**
	 * Requires the recorded cell to belong to this storage and the agent to still be in that
	 * cell's list.
	 */
	boolean containsAgent( Agent agent) {
		RackItemExtension ext = RackItemExtension.tryExt(agent);
		if (ext == null) return false;

		CellPointer pointer = ext.getCurrentCell();
		if (pointer == null || pointer.getStorage() != markup) return false;

		return unitOf(pointer).getAgentsInside(pointer).contains(agent);
	}

	/**
	 * Checks with no agent, as anyUnitAvailable below does.
	 */
	boolean canReserveSlot( SlotPointer slot) {
		return rackUnits.get(slot.getUnit()).canReserveSlot(slot, null);
	}

	boolean anyUnitAvailable() {
		return rackUnits.stream().anyMatch(unit -> unit.canReserveAnyBay((Agent) null));
	}

	int getRetrievedCount() {
		return retrievedCount;
	}

	/**
	 * Counts over all cells via allCellApis, evaluating each state.
	 */
	int countCells( StorageCellState state) {
		return (int)allCellApis()
				.filter(c -> c.getState() == state)
				.count();
	}

	int countCellsInUnit( StorageCellState state, int unit) {
		return (int)cellApisInUnit(unit)
				.filter(c -> c.getState() == state)
				.count();
	}

	int countCellsInBay( StorageCellState state, int unit, int bay) {
		return (int) cellApisInBay(unit, bay)
				.filter(c -> c.getState() == state)
				.count();
	}

	int countCellsInSlot( StorageCellState state, int unit, int bay, int level) {
		return (int) Arrays.stream(cells[unit][bay][level])
				.filter(c -> c.getState() == state)
				.count();
	}

	int getStoredCount() {
		return storedCount;
	}

	boolean isCellDeactivated(CellPointer cellPointer) {
		return unitOf(cellPointer).isCellDeactivated(cellPointer);
	}

	void setCellDeactivated(CellPointer cellPointer, boolean isDeactivated) {
		unitOf(cellPointer).setCellDeactivated(cellPointer, isDeactivated);
	}

	/**
	 * Each cell deactivates separately, so CellAPI.deactivate reports any occupied or reserved
	 * cell in the row.
	 */
	void deactivateLevel( int unit,  int bay,  int level) {
		Arrays.stream(cells[unit][bay][level]).forEach(c -> c.deactivate());
	}

	void deactivateBay( int unit,  int bay) {
		cellApisInBay(unit, bay).forEach(c -> c.deactivate());
	}

	void deactivateUnit( int unit) {
		cellApisInUnit(unit).forEach(c -> c.deactivate());
	}

	/**
	 * True when the cell lies outside the reserved range at the reservation's granularity. An
	 * unknown type counts as a mismatch.
	 */
	private static boolean isReservationMismatch( RackReservation reservation,  CellPointer cell) {
		switch(reservation.getType()) {
			case BAY:
				return !reservation.getReservedBay().equals(cell.slot().bay());
			case SLOT:
				return !reservation.getReservedSlot().equals(cell.slot());
			case CELL:
				return !reservation.getReservedCell().equals(cell);
			default:
				return true;
		}
	}

	/**
	 * Same test for a slot target; a cell reservation matches when its slot equals the target.
	 */
	public static boolean isSlotMismatch( RackReservation reservation,  SlotPointer slot) {
		switch(reservation.getType()) {
			case BAY:
				return !reservation.getReservedBay().equals(slot.bay());
			case SLOT:
				return !reservation.getReservedSlot().equals(slot);
			case CELL:
				return !reservation.getReservedCell().slot().equals(slot);
			default:
				return true;
		}
	}

	/**
	 * Same test for a bay target, comparing at bay level for each reservation type.
	 */
	private static boolean isBayMismatch( RackReservation reservation,  BayPointer bay) {
		switch(reservation.getType()) {
			case BAY:
				return !reservation.getReservedBay().equals(bay);
			case SLOT:
				return !reservation.getReservedSlot().bay().equals(bay);
			case CELL:
				return !reservation.getReservedCell().slot().bay().equals(bay);
			default:
				return true;
		}
	}

	/**
	 * API, which is returned to the user as independent object for access
	 * of the polygonal cell.
	 */
	public class CellAPI implements StorageCell, Serializable {
		/**
		 * The handle's fixed address. All state is read live from the unit, so the handle holds no
		 * occupancy of its own.
		 */
		private final CellPointer pointer;
		private static final long serialVersionUID = -1L;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// The content part is read live from the unit.
			sb.append("Cell: [")
					.append("Storage: ").append(getStorage().getName()).append(", ")
					.append("Rack: ").append(getRack()).append(", ")
					.append("Bay: ").append(getBay()).append(", ")
					.append("Shelf: ").append(getShelf()).append(", ")
					.append("Depth: ").append(getDeepPosition()).append(", ")
					.append("content: ")
					.append(StorageController.this.unitOf(pointer).getAgentsInside(pointer))
					.append("]");
			return sb.toString();
		}

		/**
		 * Each handle owns a CellPointer bound to this storage's markup.
		 */
		CellAPI( int unit,  int bay,  int slot,  int position) {
			pointer = new CellPointer(markup, unit, bay, slot, position);
		}

		/**
		 * Occupancy is checked first, so an occupied, reserved cell reports OCCUPIED. A cell the
		 * unit reports as accessible to add counts as RESERVED, the implicit reservation that
		 * cancelReservation refuses.
		 */
		@Override
		public StorageCellState getState() {
			RackUnit u = unitOf(pointer);
			if (u.getCellInsideCount(pointer) != 0) {
				return StorageCellState.OCCUPIED;
			} else if (u.getCellReservedCount(pointer) != 0
					|| unitOf(pointer).isCellAccessibleToAdd(pointer, policy)) {
				return StorageCellState.RESERVED;
			} else {
				return StorageCellState.FREE;
			}
		}

		/**
		 * Needs at least one agent inside and, unless accessibility is ignored, the policy's
		 * removal accessibility.
		 */
		public boolean isAvailableToRetrieve() {
			if (!(unitOf(pointer).getCellInsideCount(pointer) <= 0)
					&& (markup.isIgnoreCellAccessibility()
					|| policy.isAccessibleToRemove(unitOf(pointer), pointer))) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Needs the cell to be reservable with no agent and, unless accessibility is ignored,
		 * accessible to add.
		 */
		public boolean isAvailableToStore() {
			if (unitOf(pointer).canReserveCell(pointer, null)
					&& (markup.isIgnoreCellAccessibility()
					|| policy.isAccessibleToAdd(unitOf(pointer), pointer))) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Reports a conflict, then reserves through reserveCellForAgent so the agent's extension
		 * records this cell.
		 */
		public void setReservation( Agent agent) {
			if (!unitOf(pointer).canReserveCell(pointer, agent)) {
				RackModuleHelper.highlightCell(pointer);
				markup.error(StorageError.CELL_ALREADY_RESERVED.formatMessage(pointer));
			}

			reserveCellForAgent(pointer, agent);
		}

		public Agent cancelReservation() {
			RackUnit u = unitOf(pointer);

			// A reserved count of 0 is treated as no reservation. Both warnings return null rather
			// than raising an error.
			if (u.getCell(pointer).getReservedCount() == 0) {
				space.warning(ReservationError.CELL_IS_NOT_RESERVED.getLocalizedMessage(), pointer);
				return null;
			}

			// An implicit reservation, where the cell is accessible to add, cannot be cancelled.
			if (unitOf(pointer).isCellAccessibleToAdd(pointer, policy)) {
				space.warning(ReservationError.CANNOT_CANCEL_IMPLICIT_RESERVATION.getLocalizedMessage(), markup.getName());
				return null;
			}

			// Returns the first agent the unit released, or null.
			List<Agent> agents = u.releaseCellAgents(pointer);
			if (agents == null || agents.isEmpty()) {
				return null;
			} else {
				return agents.get(0);
			}
		}

		/**
		 * Checks in order: another agent holding the first reservation (reported as occupied or
		 * reserved by fill count), the agent's own reservation pointing elsewhere, then
		 * reservability. If the agent has not reserved this cell yet, it is reserved now so that
		 * placeAgent's check passes.
		 */
		public void store( Agent agent) {
			Objects.requireNonNull(agent);

			RackUnit u = unitOf(pointer);

			RackStorage c = u.getCell(pointer);
			List<Agent> reservations = c.getReservedAgents();

			if (reservations != null && !reservations.isEmpty()) {
				Agent reservator = reservations.get(0);

				if (reservator != agent) {
					RackModuleHelper.highlightCell(pointer);

					if (c.getFillCount() != 0) {
						markup.error(StorageError.CANNOT_STORE_CELL_ALREADY_OCCUPIED_BY_AGENT.formatMessage(pointer, reservator));
					} else {
						markup.error(StorageError.CANNOT_STORE_CELL_ALREADY_RESERVED_BY_AGENT.formatMessage(pointer, reservator));
					}
				}
			}

			RackItemExtension ext = RackItemExtension.ext(agent);
			RackReservation reservation = ext.getReservation();

			if (reservation != null && isReservationMismatch(reservation, pointer)) {
				RackModuleHelper.highlightCell(pointer);
				markup.error(StorageError.CANNOT_STORE_AGENT_ALREADY_RESERVED_ANOTHER.formatMessage(agent, reservation.toUserFriendlyString()));
			}

			if (!u.canReserveCell(pointer, agent)) {
				RackModuleHelper.highlightCell(pointer);
				markup.error(StorageError.CANNOT_STORE_WITHOUT_VIOLATION_OF_ANOTHER_RESERVATIONS.formatMessage(pointer));
			} else {
				if (!u.isCellReservedBy(pointer, agent)) {
					reserveCellForAgent(pointer, agent);
				}
			}

			placeAgent(pointer, agent);
		}

		/**
		 * Removes the first agent inside; an empty cell is reported.
		 */
		public Agent retrieve() {
			Agent result = retrieveFirstAgent(pointer);
			if (result == null) {
				RackModuleHelper.highlightCell(pointer);
				markup.error(StorageError.CANNOT_RETRIEVE_CELL_IS_EMPTY.formatMessage(pointer));
			}
			return result;
		}

		public boolean isFree() {
			if (this.getState() == StorageCellState.FREE) {
				return true;
			} else {
				return false;
			}
		}

		public Agent getAgent() {
			List<Agent> content = unitOf(pointer).getAgentsInside(pointer);
			return (content == null || content.isEmpty()) ? null
					: content.get(0);
		}

		public boolean isActive() {
			return !isCellDeactivated(pointer);
		}

		/**
		 * Refuses a cell that holds agents or reservations. The deactivated flag is kept by the
		 * unit.
		 */
		public void deactivate() {
			RackStorage c = unitOf(pointer).getCell(pointer);
			if (!c.isEmpty() || c.getReservedCount() > 0) {
				RackModuleHelper.highlightCell(pointer);
				markup.error(StorageError.CELL_CANNOT_BE_DEACTIVATED_CAUSE_RESERVED.formatMessage(pointer));
			}
			setCellDeactivated(pointer, true);
		}

		public Storage getStorage() {
			return pointer.getStorage();
		}

		/**
		 * The getters map the user-facing names: rack is the unit, shelf the level, and deep
		 * position the depth.
		 */
		public int getRack() {
			return pointer.getUnit();
		}

		public int getShelf() {
			return pointer.getLevel();
		}

		public int getBay() {
			return pointer.getBay();
		}

		public int getDeepPosition() {
			return pointer.getDepth();
		}


	}

}
