/*
 * QUEUE_PM path command holding a queue node plus an entry and an exit path node; it reports no
 * path node of its own, so the command list's tail path node is null while it is last.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

class QueuePMCommand extends PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient QueueNode node;

    private final PathNode inNode;
    private final PathNode outNode;

    public QueuePMCommand(QueueNode node, PathNode inNode, PathNode outNode) {
        this.node = node;
        this.inNode = inNode;
        this.outNode = outNode;
    }

    public QueueNode getNode() {
        return node;
    }

    public PathNode getInNode() {
        return inNode;
    }

    public PathNode getOutNode() {
        return outNode;
    }

    @Override
    protected PathNode getPathNode() {
        return null;
    }

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.QUEUE_PM;
    }
}
