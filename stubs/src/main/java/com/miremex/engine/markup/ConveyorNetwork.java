// Stand-in for the simulation engine (host): a network of conveyor paths and the nodes where they
// meet. When its level is initialized, each path's ends are joined to the nodes they lie in, the
// nodes learn their incoming and outgoing paths, turntables, transfer tables and turn stations
// make their transition paths, and the spurs' transition paths join the network.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.Collections;
import java.util.List;

public class ConveyorNetwork extends Network {
    public ConveyorNetwork(MarkupShape... elements) {
        super(elements);
    }

    @Override
    void initialize(Agent owner, Level level) {
        super.initialize(owner, level);
        for (Node node : nodes()) {
            if (node instanceof ConveyorNode) {
                ((ConveyorNode<?>) node).connect_xjal(this);
            }
        }
        for (Path path : paths()) {
            if (!(path instanceof ConveyorPath)) {
                continue;
            }
            ConveyorPath<?> conveyor = (ConveyorPath<?>) path;
            conveyor.setNetwork_xjal(this);
            if (conveyor.getSource() != null) {
                conveyor.getSource().getOutgoingPaths().add(conveyor);
            }
            if (conveyor.getTarget() != null) {
                conveyor.getTarget().getIncomingPaths().add(conveyor);
            }
            for (ConveyorSpur<?> spur : conveyor.getSpurs()) {
                spur.getTransition().join_xjal(conveyor.getOwner(), level, this);
            }
        }
        for (Node node : nodes()) {
            if (node instanceof ConveyorTurntable || node instanceof ConveyorTransferTable || node instanceof ConveyorTurnStation) {
                ((ConveyorNode<?>) node).addTransitions_xjal();
            }
        }
    }

    /** The networks joined to this one (by lifts or ports of other levels); the stand-in joins none. */
    public List<ConveyorNetwork> getRelatedNetworks() {
        return Collections.singletonList(this);
    }
}
