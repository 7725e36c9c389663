/*
 * Path command of type CHANGE_GROUND that carries a start node and an end node; the command list
 * reads the start node as its path node.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class ChangeGroundCommand extends PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private PathNode node;
    /**
     * Node where the ground change finishes, read back through getEndNode.
     */
    private PathNode endNode;

    protected ChangeGroundCommand(PathNode node, PathNode endNode) {
        this.node = node;
        this.endNode = endNode;
    }

    @Override
    protected PathNode getPathNode() {
        return node;
    }

    protected PathNode getNode() {
        return node;
    }

    protected PathNode getEndNode() {
        return endNode;
    }

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.CHANGE_GROUND;
    }
}
