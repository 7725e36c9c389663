/*
 * Exercises StorageDescriptor and StorageCell calls directly, without flowchart blocks, each test
 * on its own RackModel with one shelf and two cells per slot. Successful calls are checked through
 * cell states and the descriptor's counters. Refusals are checked through the exact exception
 * messages, which name the addressed cell or range in the bracketed form shown.
 */
package com.miremex.libraries.modules.rack_system_module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageCellState;

import org.junit.jupiter.api.Test;

/** The storage's direct API: storage, retrieval, reservation and deactivation, and the refusals. */
class StorageTest {

    @Test
    void storesInAChosenOrAGivenCellAndRetrievesByAgentAndByCell() {
        // Two bays of one shelf with two cells each give four cells, the capacity asserted below.
        RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 2, 1, 2);
        Agent a = m.agent(), b = m.agent(), c = m.agent();
        m.descriptor.store(a);
        // With a at the back of bay 0's slot, b takes that slot's front cell, leaving bay 1's
        // front cell open for c.
        m.descriptor.store(b);
        StorageCell given = m.descriptor.getCell(0, 1, 0, 0);
        given.store(c);
        // the storage fills a slot from its back cell
        assertEquals(1, m.descriptor.getCell(a).getDeepPosition());
        assertEquals(0, m.descriptor.getCell(b).getDeepPosition());
        assertSame(given, m.descriptor.getCell(c));
        assertEquals(StorageCellState.OCCUPIED, given.getState());
        assertEquals(4, m.descriptor.capacity());
        assertEquals(3, m.descriptor.size());
        // The one free cell is bay 1's back cell behind c; 3 of 4 cells occupied gives 0.75.
        assertEquals(1, m.descriptor.nFreeCells());
        assertEquals(0.75, m.descriptor.utilization());

        // a is taken out from depth 1 although b sits in front of it: retrieval by agent through
        // the descriptor succeeds here.
        assertSame(a, m.descriptor.retrieveAgent(a));
        assertSame(c, given.retrieve());
        assertFalse(m.descriptor.contains(a));
        assertTrue(given.isFree());
        assertEquals(1, m.descriptor.size());
        // size counts agents present now (3 in, 2 out leaves 1), while nStored and nRetrieved
        // count operations so far.
        assertEquals(3, m.descriptor.nStored());
        assertEquals(2, m.descriptor.nRetrieved());
        assertTrue(RackModel.refusal(given::retrieve).startsWith("Exception during retrieval: cell [Cell: [Storage: Storage, Rack: 0, Bay: 1, Shelf: 0, Depth: 0]] is empty."));
    }

    @Test
    void aReservationHoldsCellsForItsAgentOnly() {
        RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 1, 1, 2);
        Agent owner = m.agent(), other = m.agent();
        // The reservation is made on a slot address, leaving the choice of cell to the storage.
        m.descriptor.reserve(0, 0, 0, owner);
        assertEquals(1, m.descriptor.nReserved());
        // The unnamed agent takes the slot's other cell, so the reserved cell is the only one
        // left.
        m.descriptor.store(m.agent());
        // the slot's last free cell is held for the owner
        assertEquals("Error during reservation: all cells in the specified range [Slot: [Storage: Storage, Rack: 0, Bay: 0, Shelf: 0]] "
                + "are either occupied or reserved already.", RackModel.refusal(() -> m.descriptor.reserve(0, 0, 0, other)));
        // Storing the owner in its slot uses its reservation, which brings the reserved count back
        // to zero.
        m.descriptor.store(owner, 0, 0, 0);
        assertEquals(0, m.descriptor.getCell(owner).getDeepPosition());
        assertEquals(0, m.descriptor.nReserved());

        // A separate model gives a clean slot for the checks on a single cell's reservation.
        RackModel n = new RackModel(RackType.RACK_TYPE_SELECTIVE, 1, 1, 2);
        StorageCell back = n.descriptor.getCell(0, 0, 0, 1);
        back.setReservation(owner);
        assertTrue(RackModel.refusal(() -> back.store(other)).startsWith("Exception during storage: cell [Cell: [Storage: Storage, Rack: 0, "
                + "Bay: 0, Shelf: 0, Depth: 1]] is already reserved by agent"));
        // Cancelling gives back the agent the cell was held for and opens the cell to any agent.
        assertSame(owner, back.cancelReservation());
        back.store(other);
        assertSame(other, back.getAgent());
        // cancelling a cell that is not reserved warns and gives nothing back
        assertNull(n.descriptor.getCell(0, 0, 0, 0).cancelReservation());
    }

    @Test
    void aDeactivatedCellTakesNoAgentAndOnlyAnEmptyUnreservedCellIsDeactivated() {
        RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 1, 1, 2);
        StorageCell back = m.descriptor.getCell(0, 0, 0, 1), front = m.descriptor.getCell(0, 0, 0, 0);
        // Deactivating the empty back cell lowers capacity from 2 to 1.
        back.deactivate();
        assertFalse(back.isActive());
        assertEquals(1, m.descriptor.capacity());
        assertFalse(back.isAvailableToStore());
        assertTrue(RackModel.refusal(() -> back.store(m.agent())).startsWith("Exception during storage: storing agent in cell"));
        // a storage by the storage's choice goes to the active cell
        Agent a = m.agent();
        m.descriptor.store(a);
        assertSame(front, m.descriptor.getCell(a));
        assertEquals("Cell [Cell: [Storage: Storage, Rack: 0, Bay: 0, Shelf: 0, Depth: 0]] cannot be deactivated because it "
                + "contains an agent or is reserved.", RackModel.refusal(front::deactivate));
        // With the front cell occupied and the back one inactive, the slot has no cell left for a
        // later agent.
        Agent late = m.agent();
        assertEquals("Exception during storage: agent [" + late + "] cannot be stored because all cells in the specified cells' range "
                + "[Slot: [Storage: Storage, Rack: 0, Bay: 0, Shelf: 0]] are either occupied or reserved.",
                RackModel.refusal(() -> m.descriptor.store(late, 0, 0, 0)));
    }

    @Test
    void anAddressOutsideTheStorageIsRefused() {
        // There are bays 0 and 1, one shelf and one rack, so bay 2, shelf 1 and rack 1 are each
        // one past the end.
        RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 2, 1, 2);
        assertEquals("Invalid address [Cell: [Storage: Storage, Rack: 0, Bay: 2, Shelf: 0, Depth: 0]]. This cell doesn't exist.",
                RackModel.refusal(() -> m.descriptor.getCell(0, 2, 0, 0)));
        assertEquals("Invalid address [Slot: [Storage: Storage, Rack: 0, Bay: 0, Shelf: 1]]. This range doesn't exist.",
                RackModel.refusal(() -> m.descriptor.store(m.agent(), 0, 0, 1)));
        // The store overload with a single index addresses a whole rack.
        assertEquals("Invalid address [Rack: [Storage: Storage, Rack: 1]]. This range doesn't exist.",
                RackModel.refusal(() -> m.descriptor.store(m.agent(), 1)));
    }
}
