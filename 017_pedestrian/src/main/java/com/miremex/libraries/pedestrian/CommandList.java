/*
 * Keeps a command stack as a singly linked chain. Tail is the newest command, each command's next
 * points to the one appended before it, and head stays the oldest. contains walks from tail back
 * to head.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Linked list of {@link PedCommand}s that represents stack of behavior for this agent
 */
class CommandList implements Serializable {
    private static final long serialVersionUID = 1L;
    private PedCommand head;
    private PedCommand tail;

    protected final PedCommand getHead() {
        return head;
    }

    protected final PedCommand getTail() {
        return tail;
    }

    protected final PedConstants.CommandType getTailType() {
        return tail == null ? PedConstants.CommandType.NULL : tail.getType();
    }

    protected final CommandTarget getTailTarget() {
        return tail == null ? null : tail.getTarget();
    }

    protected final void append(PedCommand command) {
        if (tail == null)
            head = command;
        else
            command.setNext(tail);
        tail = command;
    }

    protected final void remove(PedCommand command) {
        if (!contains(command)) {
            throw new RuntimeException("Command not found");
        }
        if (head == command) {
            head = null;
            tail = null;
        } else {
            // Removing a command that is not head makes its next the new tail, so it and every
            // command appended after it leave the list. Removing head empties the list.
            tail = command.getNext();
        }
        command.setNext(null);
    }

    protected final boolean contains(PedCommand command) {
        PedCommand node = tail;
        while (node != null) {
            if (node == command)
                return true;
            node = node.getNext();
        }
        return false;
    }
}
