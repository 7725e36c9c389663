/*
 * Runs the rack system example twice through LauncherTest.run and checks exact lines of the report
 * text it returns. The first run uses the default settings and covers storage calls made straight
 * on the storage, stores it refuses, put and remove programs carried out with a loader, and the
 * final statistics. The second run has one drive-in bay and no loader, so the agents drive into
 * their cells themselves. Every assertion passes the whole report as its message, so a failing
 * check prints it.
 */
package com.miremex.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RackSystemModelTest {

    @Test
    void rackSystemModelStoresThroughTheApiAndPutsAndRemovesWithALoader() {
        String report = LauncherTest.run("racksystem", Map.of());
        // the storage fills a slot from its back cell; the given cell is taken, then refused again
        assertTrue(report.contains("direct: stored agent in rack 0 bay 0 shelf 0 depth 1\n"
                + "direct: stored agent in rack 0 bay 0 shelf 0 depth 0\n"), report);
        // A reserved slot counts its cells as reserved until the reservation is cancelled. The
        // report shows capacity 47 after the deactivation. A store into a taken cell fails with
        // the storage's own exception text, which the report prints after "refused:".
        assertTrue(report.contains("direct: reserved slot rack 1 bay 3 shelf 0, reserved cells 1\n"
                + "direct: reservation cancelled, reserved cells 0\n"
                + "direct: deactivated rack 1 bay 3 shelf 2 depth 1, capacity 47\n"
                + "error: store into the occupied given cell: refused: Exception during storage: cell [Cell: [Storage: storage, "
                + "Rack: 0, Bay: 3, Shelf: 0, Depth: 0]] is already occupied by agent"), report);
        assertTrue(report.contains("error: store into the deactivated cell: refused: Exception during storage: storing agent in cell"), report);
        // Utilization is stored agents over capacity: 1 / 47 = 0.021.
        assertTrue(report.contains("direct: 1 stored, 47 free cells, 45 can take an agent now, utilization 0.021"), report);
        // Agent 1 stands with the loader at the front of the left passage (4.5, 0) m: it goes to the
        // bay entrance (5.5, 5.75) at 1 m/s (5.84 s) while the loader takes its place beside it, rises
        // 1 m to shelf 1 and 0.5 m to the side at 0.5 m/s (2.24 s), moves 2.2 m into the back cell
        // (2.2 s), is set down (1 s), and waits for the loader to reach the path (0.5 s).
        assertTrue(report.contains("put: agent 1 in rack 0 bay 0 shelf 1 depth 1, program 11.77 s"), report);
        // only the front cells let their agents out
        assertTrue(report.contains("remove: agent 2 from rack 0 bay 0 shelf 1 depth 0"), report);
        assertTrue(report.contains("remove: agent 6 from rack 0 bay 1 shelf 0 depth 0"), report);
        // 4 / 47 = 0.085, and 9 stored in total minus 5 retrieved leaves the 4 still stored.
        assertTrue(report.contains("capacity 47, stored 4, free 44, reserved 0, utilization 0.085, stored in total 9, retrieved 5"), report);
        // Of the 6 agents that arrived, 3 are in stock and 3 were shipped, so none waits in the
        // put queue.
        assertTrue(report.contains("flowchart: arrived 6, in put queue 0, in stock 3, shipped 3"), report);
    }

    @Test
    void rackSystemModelDrivesIntoTheBayWithoutALoader() {
        // Traced: agent 1 takes 5.84 + 1.7 + 1 = 8.54 s. Agent 2 takes 7.34 s, which puts its
        // front cell 0.5 m past the entrance. The removal takes 1 + 1.1 + 1 = 3.10 s at 1 m/s.
        String report = LauncherTest.run("racksystem", Map.of("rackType", "driveIn", "racks", "1", "bays", "1", "shelves", "1",
                "cellsPerSlot", "3", "loaders", "0", "direct", "0", "agents", "2", "retrieve", "2", "retrieveAt", "50"));
        // The back cell is deactivated: agent 1 gets the middle one, 1.7 m past the entrance, agent 2
        // the front one; each goes 5.84 m to the entrance, into its cell and is set down in 1 s.
        assertTrue(report.contains("put: agent 1 in rack 0 bay 0 shelf 0 depth 1, program 8.54 s\n"
                + "put: agent 2 in rack 0 bay 0 shelf 0 depth 0, program 7.34 s\n"), report);
        // Agent 1 is blocked by agent 2: only agent 2 leaves, 1 s to lift it, 1.1 m to the entrance and
        // 1 m to the path.
        assertTrue(report.contains("remove: agent 2 from rack 0 bay 0 shelf 0 depth 0, program 3.10 s, in storage false\n"
                + "storage storage (driveIn): capacity 2, stored 1"), report);
    }
}
