/*
 * Holds path commands as a singly linked chain from the newest command, tail, back through next
 * links to the oldest, head. Appending makes the new command the tail; the list's type and path
 * node are the tail's, or NULL and null when empty.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class PedCommandList implements Serializable {
    private static final long serialVersionUID = 1L;

    private PedPathCommand head;
    private PedPathCommand tail;

    protected final PedPathCommand getHead() {
        return head;
    }

    protected final PedPathCommand getTail() {
        return tail;
    }

    protected final PedConstants.ActionType getType() {
        return tail == null ? PedConstants.ActionType.NULL : tail.getType();
    }

    protected final PathNode getTailPathNode() {
        return tail == null? null : tail.getPathNode();
    }

    protected final void append(PedPathCommand behavior) {
        if (tail == null) {
            head = behavior;
        } else {
            behavior.setNext(tail);
        }

        tail = behavior;
    }

    protected final void remove(PedPathCommand command) {
        if (!contains(command)) {
            // contains walks the whole chain first, so every removal costs a pass over it.
            throw new RuntimeException("Command not found");
        }

        if (head == command) {
            // removing last command
            head = null;
            tail = null;
        } else {
            tail = command.getNext();
        }

        command.setNext(null);
    }

    protected final boolean contains(PedPathCommand instruction) {
        // Walks from the newest command through next links until null.
        PedPathCommand candidate = tail;

        while (null != candidate) {
            if (candidate == instruction) {
                return true;
            }
            candidate = candidate.getNext();
        }

        return false;
    }
}
