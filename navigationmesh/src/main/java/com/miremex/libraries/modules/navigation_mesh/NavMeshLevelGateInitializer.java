/*
 * Adds cross-level edges to a navigation mesh for level gates and lifts. initialize first joins
 * each gate on the mesh level to its paired level gate, then joins lift gates pairwise. Polygons
 * on other levels are looked up through vertexFinder, so it must answer for those levels too. Each
 * edge gets its own NavMeshLevelGatePortal naming both gates.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Point;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.MarkupPort;

import java.util.Collection;
import java.util.List;

public class NavMeshLevelGateInitializer {

    private final NavMesh navMesh;
    private final INavMeshVertexFinder vertexFinder;

    public NavMeshLevelGateInitializer(NavMesh navMesh, INavMeshVertexFinder vertexFinder) {
        this.navMesh = navMesh;
        this.vertexFinder = vertexFinder;
    }

    public void initialize() {
        connectLevelGates();
        connectLifts();
    }

    private void connectLevelGates() {
        // Gates whose paired port is not a LevelGate, including unpaired ones, are skipped.
        for (LevelGate levelGate: navMesh.getLevel().getGates()) {
            if (!(levelGate.getPairedPort() instanceof LevelGate)) {
                // does not have paired level gate
                continue;
            }
            LevelGate pairedLevelGate = (LevelGate)levelGate.getPairedPort();
            connectGateVertices(levelGate, pairedLevelGate);
        }
    }

    /**
     * Uses the one polygon under each gate's centroid and adds a single edge in the order gate to
     * pairedGate.
     */
    private void connectGatePair(LevelGate gate, LevelGate pairedGate) {
        Point location = gate.getCentroid();
        NavMeshVertex v1 = vertexFinder.findVertex(gate.getLevel(), location.x, location.y);

        location = pairedGate.getCentroid();
        NavMeshVertex v2 = vertexFinder.findVertex(pairedGate.getLevel(), location.x, location.y);

        navMesh.addEdge(v1, v2, new NavMeshLevelGatePortal(navMesh, gate, pairedGate));
    }

    private void connectGateVertices(LevelGate gate, LevelGate pairedGate) {
        // Adds one edge for every combination of polygons crossed by the two gate segments. For
        // example, 2 polygons under the gate and 3 under the paired gate give 6 edges.
        Collection<NavMeshVertex> v1 = vertexFinder.findVertices(gate.getLevel(),
                gate.getLeft().x, gate.getLeft().y, gate.getRight().x, gate.getRight().y);
        Collection<NavMeshVertex> v2 = vertexFinder.findVertices(pairedGate.getLevel(),
                pairedGate.getLeft().x, pairedGate.getLeft().y, pairedGate.getRight().x, pairedGate.getRight().y);
        for (NavMeshVertex vertex1 : v1) {
            for (NavMeshVertex vertex2 : v2) {
                navMesh.addEdge(vertex1, vertex2, new NavMeshLevelGatePortal(navMesh, gate, pairedGate));
            }
        }
    }

    void connectLifts() {
        for (Lift lift: navMesh.getLevel().getLifts()) {
            // A lift is processed if it is its own main landing or has none, so lifts that point
            // to a different main landing are skipped.
            if (!(lift.isMainLanding() || lift.getMainLanding() == null)) {
                // connect lift at main landing or at non-virtual lift
                continue;
            }

            // Collects the paired ports that are level gates on levels other than this mesh's.
            List<MarkupPort> gates = lift.collectAllPairedPorts(port -> {
                if (!(port instanceof LevelGate)) {
                    return false;
                }
                if (((LevelGate)port).getLevel() == navMesh.getLevel()) {
                    // take only ports that are outside the mesh level
                    return false;
                }
                return true;
            });

            // If the lift's ports pair with gate g here and gates h and k elsewhere, and the
            // collected list holds h and k, the pairs joined are g–h, g–k, h–k and k–h. The
            // self-comparison stops a gate from being joined to itself.
            for (MarkupPort markupPort: lift.ports()) {
                if (!(markupPort.getPairedPort() instanceof LevelGate)) {
                    // not interested
                    continue;
                }
                LevelGate gate = (LevelGate)markupPort.getPairedPort();

                for (MarkupPort p2: gates) {
                    if (p2 == gate) {
                        continue;
                    }
                    LevelGate gate2 = (LevelGate)p2;
                    connectGatePair(gate, gate2);
                }
            }
        }
    }
}
