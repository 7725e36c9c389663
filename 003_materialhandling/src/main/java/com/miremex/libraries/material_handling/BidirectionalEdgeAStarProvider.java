/*
 * Filters the outgoing edges from the base conveyor-network A* provider so that a bidirectional
 * conveyor path is only followed in its current running direction; one-way paths and null entries
 * are kept as returned.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.routing.finders.ConveyorNetworkAStarProvider;

import java.util.Iterator;
import java.util.List;

class BidirectionalEdgeAStarProvider extends ConveyorNetworkAStarProvider {
    private static final long VERSION = 1L;

    BidirectionalEdgeAStarProvider(Object source, Point sourceLoc, Object target, Point targetLoc) {
        super(source, sourceLoc, target, targetLoc);
    }
    
    @Override
    public List<Object> getOutgoingEdges(Object node, Object edge) {
        List<Object> edges = super.getOutgoingEdges(node, edge);
        
        for (Iterator<Object> it = edges.iterator(); it.hasNext();) {
            ConveyorPath next = (ConveyorPath) it.next();
            
            if (next == null) {
                continue;
            }
            
            if (!next.isBidirectional())
                continue;
         
            // A forward-running path whose target is this node, or a backward-running path whose
            // source is this node, would be left against its flow, so it is dropped through the
            // iterator during the walk.
            if ((next.getDirection() == AgentConstants.CONVEYOR_FORWARD && next.getTarget() == node)
                    || next.getDirection() == AgentConstants.CONVEYOR_BACKWARD && next.getSource() == node) {
                it.remove();
            }
            
        }
        return edges;
    }
}
