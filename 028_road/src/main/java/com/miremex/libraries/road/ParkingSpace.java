/*
 * Tracks one parking space's life cycle from AVAILABLE through RESERVED, APPROACHING, PARKED and
 * LEAVING back to AVAILABLE, together with the car holding it. Every transition goes through
 * setState, which calls the optional listener only when the space enters or leaves AVAILABLE. It
 * passes true on entry and false on exit, and moves between the busy states stay silent.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

import java.util.function.Consumer;

class ParkingSpace extends ParkingSpot
{
    protected SpaceState state = SpaceState.AVAILABLE;

    @SuppressWarnings("rawtypes")
    @MireMexCustomSerialization
    protected transient Car_xjal car;

    /**
     * Transient, so it is null after deserialization until the owning chain installs it again;
     * while it is null, changes are not reported.
     */
    protected transient Consumer<Boolean> listener = null;

    private static final long serialVersionUID = 1L;

    SpaceState getState()
    {
        return state;
    }

    @SuppressWarnings("rawtypes")
    Car_xjal getCar()
    {
        return car;
    }

    @SuppressWarnings("rawtypes")
    @Override
    void reserve(Car_xjal car)
    {
        this.car = car;
        setState(SpaceState.RESERVED);
    }

    @Override
    void approach()
    {
        setState(SpaceState.APPROACHING);
    }

    @Override
    void park()
    {
        setState(SpaceState.PARKED);
    }

    @Override
    void leave()
    {
        setState(SpaceState.LEAVING);
    }

    @Override
    void release()
    {
        // The listener runs before car is cleared, so during the callback the space is already
        // AVAILABLE but still names its last car.
        setState(SpaceState.AVAILABLE);
        car = null;
    }

    private void setState(SpaceState state)
    {
        boolean wasAvailable = this.state == SpaceState.AVAILABLE;
        this.state = state;

        boolean isAvailable = this.state == SpaceState.AVAILABLE;

        if (listener != null)
        {
            // RESERVED to APPROACHING reports nothing, LEAVING to AVAILABLE reports true, and
            // AVAILABLE to RESERVED reports false.
            if (isAvailable != wasAvailable)
            {
                listener.accept(isAvailable);
            }
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    static enum SpaceState
    {
        RESERVED,

        APPROACHING,

        PARKED,

        LEAVING,

        AVAILABLE
    }
}
