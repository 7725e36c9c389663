/*
 * Command of type QUEUE_PM holding a queue together with entrance and exit targets. getTarget
 * explicitly returns null, so a CommandList with this command on top reports no tail target.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * Waits in a queueing line
 */
class PmQueueCommand extends PedCommand implements Serializable {
    /** Explicit serial version UID for serialization. */
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so default Java serialization does not write the queue and leaves it null on read
     * unless the custom serialization marked here restores it.
     */
    @MireMexCustomSerialization private final transient PmQueue queue;
    private final CommandTarget entrance;
    private final CommandTarget exit;

    public PmQueueCommand(PmQueue queue, CommandTarget entrance, CommandTarget exit) {
        this.queue = queue;
        this.entrance = entrance;
        this.exit = exit;
    }

    public PmQueue getQueue() {
        return queue;
    }

    public CommandTarget getEntrance() {
        return entrance;
    }

    public CommandTarget getExit() {
        return exit;
    }

    @Override
    protected CommandTarget getTarget() {
        return null;
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.QUEUE_PM;
    }
}
