/*
 * Checks where the rack policies allow storing and retrieving in one bay of two shelves with three
 * cells per slot. Cells are first occupied directly, then the controller is left to pick cells.
 * Each test starts from a fresh RackModel, so no state carries over. The storable helper turns
 * reachability into a string of depths, so one assertion covers a whole slot.
 */
package com.miremex.libraries.modules.rack_system_module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.StorageCell;

import org.junit.jupiter.api.Test;

/**
 * Which cells the storage policies let agents into and out of, and which cell they choose: a
 * selective rack reaches a cell when the cells in front of it in its slot are empty; a drive-in rack
 * when the cells in front of it are empty on every shelf of the bay.
 */
class PolicyTest {

    /** The deep positions of the cells of bay 0, shelf {@code shelf} that can take an agent now. */
    private static String storable(RackModel m, int shelf) {
        // Depths are appended in order 0, 1, 2, so "01" means the front and middle cells can take
        // an agent and the back one cannot, and an empty string means none can. Only three depths
        // are probed, matching the three cells per slot the tests build.
        StringBuilder b = new StringBuilder();
        for (int depth = 0; depth < 3; depth++) {
            if (m.descriptor.getCell(0, 0, shelf, depth).isAvailableToStore()) {
                b.append(depth);
            }
        }
        return b.toString();
    }

    /** Stores {@code a} in the cell the policy chooses for it on {@code shelf}. */
    private static int storeWhereThePolicyChooses(RackModel m, Agent a, int shelf) {
        // The controller reserves the cell it picks in rack 0, bay 0. store(a) without an address
        // then puts the agent into that cell, whose depth is returned.
        m.controller.reserveNextCellInSlot(new SlotPointer(m.storage, 0, 0, shelf), a, true);
        m.descriptor.store(a);
        return m.descriptor.getCell(a).getDeepPosition();
    }

    @Test
    void aSelectiveRackReachesACellPastEmptyCellsOfItsSlot() {
        // One bay, two shelves, three cells per slot; only the middle cell of shelf 0 is filled
        // before the checks.
        RackModel m = new RackModel(RackType.RACK_TYPE_SELECTIVE, 1, 2, 3);
        m.descriptor.getCell(0, 0, 0, 1).store(m.agent());
        // shelf 0: the back cell lies behind the occupied middle one; shelf 1 is open
        assertEquals("0", storable(m, 0));
        assertEquals("012", storable(m, 1));
        assertTrue(m.descriptor.getCell(0, 0, 0, 1).isAvailableToRetrieve());
        // the next agent for shelf 0 goes to the deepest cell it reaches, and then blocks the middle one
        assertEquals(0, storeWhereThePolicyChooses(m, m.agent(), 0));
        assertFalse(m.descriptor.getCell(0, 0, 0, 1).isAvailableToRetrieve());
        // for shelf 1 it is the back cell
        assertEquals(2, storeWhereThePolicyChooses(m, m.agent(), 1));
    }

    @Test
    void aDriveInRackReachesACellOnlyPastAnEmptyLaneOnEveryShelf() {
        // Same layout as the selective test, but here the single occupied middle cell on shelf 0
        // also limits shelf 1 to depths 0 and 1.
        RackModel m = new RackModel(RackType.RACK_TYPE_DRIVE_IN, 1, 2, 3);
        StorageCell middle = m.descriptor.getCell(0, 0, 0, 1);
        middle.store(m.agent());
        // the loader drives into the bay under every shelf: the middle cell on shelf 0 blocks the
        // back cells of both shelves
        assertEquals("01", storable(m, 1));
        assertEquals("0", storable(m, 0));
        assertTrue(middle.isAvailableToRetrieve());
        // a front cell on shelf 1 blocks the middle one on shelf 0
        assertEquals(1, storeWhereThePolicyChooses(m, m.agent(), 1));
        // Shelf 1 now holds its front and middle cells and its back cell is still blocked, so no
        // cell there can take an agent.
        m.descriptor.getCell(0, 0, 1, 0).store(m.agent());
        assertFalse(middle.isAvailableToRetrieve());
        assertEquals("", storable(m, 1));
    }
}
