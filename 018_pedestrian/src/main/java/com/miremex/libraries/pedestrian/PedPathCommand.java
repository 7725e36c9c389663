/*
 * Base of the pedestrian path commands, each with a next link that PedCommandList chains them by;
 * the path node defaults to null.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

abstract class PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private PedPathCommand next;

    protected PedPathCommand getNext() {
        return next;
    }

    protected void setNext(PedPathCommand next) {
        this.next = next;
    }

    /**
     * Default implementation
     */
    protected PathNode getPathNode() {
        return null;
    }

    protected abstract PedConstants.ActionType getType();
}
