package com.miremex.libraries.material_handling;

/**
 * Crane request notifying its listener when the holding crane finishes.
 *
 */
interface CraneRequestDone extends CraneHolder
{

    /**
     * @return the requester of crane loading/unloading action.
     */
    public Object getParent();

    /**
     * Destination and handling plan the crane works from.
     */
    public CraneUtils.Priority getPriority();

    public CraneUtils.CraneTaskType getTaskType();

    /**
     * Represents a listener to the request
     * @return
     */
    public ICraneRequestDoneListener getDoneListener();

    /**
     * Executed when the holding crane finishes associated load operation. Notifies the listener by default.
     */
    @Override
    public default void notifyDone()
    {
        // With no listener nothing is notified; overrides must notify the listener themselves if
        // still wanted.
        ICraneRequestDoneListener listener = getDoneListener();
        if (listener != null)
            listener.notifyRequestDone(this);
    }

    /**
     * Defines if request is scheduled on the cell, but to be executed instantaneously for load/unload actions
     */
    default public boolean isImmediate()
    {
        // False by default, so requests are executed as normal scheduled actions.
        return false;
    }
}
