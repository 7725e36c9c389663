package com.miremex.libraries.material_handling;

/**
 * Crane request notifying its listener when the holding crane finishes.
 *
 */
interface CraneRequestDone extends CraneHolder
{

    /**
     * Completion flag, set through setDone.
     */
    boolean isCompleted();

    void setDone(boolean value);

    /**
     * @return the requester of crane loading/unloading action.
     */
    public Object getRequester();

    /**
     * Destination and handling plan the crane works from.
     */
    public CraneUtils.Destination getPlan();

    public CraneUtils.Handling getHandling();

    /**
     * Represents a listener to the request
     * @return
     */
    public ICraneRequestDoneListener getListener();

    /**
     * Executed when the holding crane finishes associated load operation. Notifies the listener by default.
     */
    @Override
    public default void onFinished()
    {
        // With no listener nothing is notified; overrides must notify the listener themselves if
        // still wanted.
        ICraneRequestDoneListener listener = getListener();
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
