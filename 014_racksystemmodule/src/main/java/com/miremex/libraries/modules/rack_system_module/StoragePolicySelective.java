/*
 * Answers placement and retrieval questions for a selective rack, where the accessibility of a
 * cell at depth d depends on the unit's answer for depths 0 to d-1 of its slot. Search methods
 * walk a unit's bays, slots and cells with the shared StorageIterators, test each cell with
 * isReservable and RackUnit queries, and return the first match or null. The composed iterators
 * built in the constructor drive increment and incrementInsideBay, which advance the caller's
 * pointer in place. getStoreIndex flattens a pointer into a single index.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class StoragePolicySelective implements IStoragePolicy<AbstractProgramInfo>, Serializable {

  private static final long serialVersionUID = 1L;
  private static final boolean ALWAYS_TRUE = true;
  private static final boolean ALWAYS_FALSE = false;

  /** Iterates over the cells of one bay, slot by slot */
  final CellIterator cellInBayIterator;

  /** Iterates over the cells across slots, bays and units */
  final CellIterator cellInUnitIterator;

  StoragePolicySelective() {
    this(StorageIterators.OUTSIDE_ITERATOR);
  }

  /**
   * Each composed iterator is built from the one before it, so the in-slot iterator passed here
   * also sets the order used by the bay and unit iterators.
   */
  StoragePolicySelective(CellIterator outsideSlotsIterator) {
    cellInBayIterator = new StorageIterators.a(outsideSlotsIterator, StorageIterators.SLOT_ITERATOR_PLUS);
    cellInUnitIterator = new StorageIterators.a(cellInBayIterator, StorageIterators.BAY_ITERATOR_PLUS, StorageIterators.UNIT_ITERATOR_PLUS);
  }

  @Override
  public RackProgram getProgram(AbstractProgramInfo programInfo, RackProgramType type) {
    switch (type) {
      case PROGRAM_PUT:
        return buildPutProgram(programInfo);
      case PROGRAM_REMOVE:
        return buildRemoveProgram(programInfo);
      // Any type other than put or remove is reported through the program info and yields null, so
      // callers must handle a null program.
      default:
        programInfo.a.error("Internal error: unsupported rack program type");
        return null;
    }
  }

  RackProgram buildPutProgram(AbstractProgramInfo programInfo) {
    RackProgram.SelectiveBuilder builder = RackProgram.b(programInfo);

    // A move to the aisle takes a short sequence and returns early, skipping the steps below that
    // depend on the flag.
    if (programInfo.isMoveToAisle()) {
      builder.a(programInfo.m);
      builder.a(RackCommandCallback.a.PUT);
      builder.d(true);
      return builder.b();
    }

    if (!programInfo.l) {
      builder.g(true);
    }

    builder.c();
    builder.a(true);
    builder.f();
    builder.a(RackCommandCallback.a.PUT);
    if (!programInfo.l) {
      builder.c(true);
    }
    builder.d(true);

    return builder.b();
  }

  RackProgram buildRemoveProgram(AbstractProgramInfo programInfo) {
    RackProgram.SelectiveBuilder builder = RackProgram.b(programInfo);

    if (programInfo.isMoveToAisle()) {
      builder.a(RackCommandCallback.a.REMOVE);
      builder.a(programInfo.m);
      builder.d(false);
      return builder.b();
    }

    if (!programInfo.l) {
      builder.g(false);
    }

    builder.f();
    builder.g();
    builder.a(RackCommandCallback.a.REMOVE);
    builder.g();
    builder.b(false);
    builder.d();
    if (!programInfo.l) {
      builder.c(false);
    }
    builder.g();
    builder.d(false);

    return builder.b();
  }

  @Override
  public boolean isAccessibleToAdd(RackUnit u, CellPointer cp) {
    // Depth counts from the front edge, so for depth 3 the unit is asked about depths 0 to 2 of
    // the same slot.
    int cellRetrieveDistance = cp.getDepth();
    if (cellRetrieveDistance == 0) { // the cell is on the front edge
      return true;
    }
    return u.a(cp.slot(), 0, cellRetrieveDistance - 1);
  }

  @Override
  public boolean isAccessibleToRemove(RackUnit u, CellPointer cp) {
    return isAccessibleToAdd(u, cp);
  }

  @Override
  public boolean hasAvailableCellsInBay(final RackUnit u, BayPointer bp, Agent reservator) {
    CellPointer cp = new CellPointer();
    cp.set(bp);
    if (StorageIterators.SLOT_ITERATOR_PLUS.findFirstCell(
        cellInThisBay -> a(u, cellInThisBay.slot(), reservator), cp
    ) != null) {
      return true;
    }

    return false;
  }

  @Override
  public boolean hasReservableCellsInSlot(final RackUnit u, SlotPointer slotPointer, Agent reservator, boolean needAccessibleToPlace) {
    CellPointer firstCellInSlot = StorageIterators.INSIDE_ITERATOR.a(
        cellInThisSlot -> isReservable(u, cellInThisSlot, reservator),
        slotPointer
    );
    // Only the first reservable cell found is tested for accessibility, so the result is false
    // when that cell is inaccessible, even if a later cell would pass.
    if (firstCellInSlot != null) {
      if (needAccessibleToPlace && !isAccessibleToAdd(u, firstCellInSlot)) {
        return false;
      }

      return true;
    }
    return false;
  }

  @Override
  public SlotPointer findNextAvailableSlotInBay(final RackUnit u, BayPointer bp, Agent reservator) {
    return findNextSlot(u, bp, reservator, true);
  }

  @Override
  public SlotPointer findNextReservableSlotInBay(final RackUnit u, BayPointer bp, Agent reservator) {
    return findNextSlot(u, bp, reservator, false);
  }

  private SlotPointer findNextSlot(final RackUnit u, BayPointer bp, Agent reservator, final boolean isAvailable) {
    CellPointer cp = new CellPointer();
    cp.set(bp);

    // The do-while tests the slot set by reset before the first advance, so the bay's first slot
    // is checked too; the first slot with a matching cell wins.
    StorageIterators.SLOT_ITERATOR_PLUS.reset(cp);
    do {
      if (findNextCell(u, cp.slot(), reservator, isAvailable) != null) {
        return cp.slot();
      }
    }
    while (StorageIterators.SLOT_ITERATOR_PLUS.next(cp));

    return null;
  }

  @Override
  public CellPointer findNextAvailableCellInSlot(RackUnit unit, SlotPointer sp, Agent agent) {
    return findNextCell(unit, sp, agent, true);
  }

  @Override
  public CellPointer findNextReservableCellInSlot(RackUnit unit, SlotPointer sp, Agent agent) {
    return findNextCell(unit, sp, agent, false);
  }

  /**
   * With isAvailable false, a reservable cell counts even when it is not accessible; with true,
   * both tests must pass.
   */
  private CellPointer findNextCell(final RackUnit unit, SlotPointer sp, final Agent reservator, final boolean isAvailable) {
    return StorageIterators.OUTSIDE_ITERATOR.a(
        cp -> isReservable(unit, cp, reservator) && (!isAvailable || isAccessibleToAdd(unit, cp)),
        sp
    );
  }

  @Override
  public CellPointer findNextCellToRetrieve(final RackUnit u, SlotPointer sp) {
    return StorageIterators.INSIDE_ITERATOR.a(
        cp -> !u.b(cp),
        sp
    );
  }

  @Override
  public CellPointer findNextCellToRetrieve(RackUnit u, BayPointer bp) {
    CellPointer cp = new CellPointer();
    cp.set(bp);
    StorageIterators.SLOT_ITERATOR_MINUS.reset(cp);

    do {
      CellPointer retrieveCell = findNextCellToRetrieve(u, cp.slot());
      if (retrieveCell != null) {
        return retrieveCell;
      }
    }
    while (StorageIterators.SLOT_ITERATOR_MINUS.next(cp));

    return null;
  }

  @Override
  public CellPointer findNextCellToRetrieve(RackUnit u) {
    BayPointer bp = u.c(-1);

    // Bays are searched from the last index down to 0, reusing the pointer from u.c(-1) and
    // changing only its bay each round.
    for (int i = u.l() - 1; i >= 0; i--) {
      bp.setBay(i);
      CellPointer retrieveCell = findNextCellToRetrieve(u, bp);
      if (retrieveCell != null) {
        return retrieveCell;
      }
    }

    return null;
  }

  @Override
  public CellPointer increment(CellPointer cp, List<RackUnit> units) {
    // A null pointer starts a new walk at the first unit's storage and returns the reset position;
    // an empty list throws IndexOutOfBoundsException from get(0).
    if (cp == null) {
      // start from the first unit
      RackUnit firstUnit = units.get(0);
      CellPointer newcp = new CellPointer();
      newcp.setStorage(firstUnit.a());
      cellInUnitIterator.reset(newcp);
      return newcp;
    }

    // Later calls advance the caller's pointer in place and return that same object, or null once
    // the iterator has no further cell.
    if (cellInUnitIterator.next(cp)) {
      return cp;
    }

    return null;
  }

  @Override
  public CellPointer incrementInsideBay(CellPointer cp, BayPointer bp, RackUnit unit) {
    if (cp == null) {
      return a(cellInBayIterator, bp);
    }

    if (cellInBayIterator.next(cp)) {
      return cp;
    }

    return null;
  }

  @Override
  public Collection<CellPointer> findNextAvailableCells(RackUnit u) {
    return collectCells(u, b(u, null), (u1, sp) -> findNextAvailableCellInSlot(u1, sp, null));
  }

  @Override
  public Collection<CellPointer> findNextReservableCells(RackUnit u) {
    return collectCells(u, u.a((Collection) null, (Agent) null), (u1, sp) -> findNextReservableCellInSlot(u1, sp, null));
  }

  private Collection<CellPointer> collectCells(final RackUnit u, Collection<SlotPointer> leadingSlots, BiFunction<RackUnit, SlotPointer, CellPointer> f) {
    // Each leading slot maps to at most one cell, and slots with no match are dropped, so the
    // result never holds more entries than there are slots.
    return leadingSlots.stream()
        .map(sp -> f.apply(u, sp))
        .filter(cp -> cp != null)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  @Override
  public int getStoreIndex(CellPointer cp) {
    Storage s = cp.getStorage();
    int l = s.getNumberOfBays();
    int m = s.getNumberOfShelves();
    int n = s.getNumberOfCellsPerSlot();
    // Despite the names, bayIndex is the stride of one unit, levelIndex of one bay and slotIndex
    // of one level. With 3 cells per slot, 4 shelves and 5 bays, unit 1, bay 2, level 3 and depth
    // 0 give 60 + 24 + 9 + 2 = 95.
    int bayIndex = n * m * l;
    int levelIndex = n * m;
    int slotIndex = n;
    // Depth is reversed, so the front cell at depth 0 gets the highest index in its slot and the
    // deepest cell gets index 0.
    int cellIndex = n - cp.getDepth() - 1;

    return cp.getUnit() * bayIndex + cp.getBay() * levelIndex + cp.getLevel() * slotIndex + cellIndex;
  }

  @Override
  public Collection<Agent> getRetrieveBlockers(RackUnit u, CellPointer cp) {
    int cellRetrieveDistance = cp.getDepth();
    // A front-edge cell has no blockers; otherwise the unit is queried with the bay, level and
    // level+1, and 0 and the cell's depth as bounds.
    if (cellRetrieveDistance < 1) {
      return Collections.emptyList();
    }

    return u.a(cp.slot().bay(), cp.getLevel(), cp.getLevel() + 1, 0, cellRetrieveDistance);
  }
}
