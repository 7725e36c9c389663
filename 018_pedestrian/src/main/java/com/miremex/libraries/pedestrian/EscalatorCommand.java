/*
 * Escalator path command holding only the next node; it keeps the base getPathNode, so the command
 * list sees no path node for it.
 */
package com.miremex.libraries.pedestrian;

class EscalatorCommand extends PedPathCommand {
    private static final long serialVersionUID = 1L;

    private final PathNode node;

    EscalatorCommand(PathNode nextNode) {
        this.node = nextNode;
    }

    PathNode getNode() {
        return node;
    }

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.ESCALATOR;
    }
}
