package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Base command stored in a {@link CommandList}; extended by {@link GoToCommand}, {@link WaitCommand} and other pedestrian commands
 */
abstract class PedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Links to the command appended before this one in a CommandList.
     */
    private PedCommand next;

    protected PedCommand getNext() {
        return next;
    }

    protected void setNext(PedCommand next) {
        this.next = next;
    }

    /**
     * Commands without a target return null.
     */
    protected CommandTarget getTarget() {
        return null;
    }

    protected abstract PedConstants.CommandType getType();
}
