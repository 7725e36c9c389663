// Stand-in for the simulation engine (host): LiftPortImpl.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.io.Serializable;

public class LiftPortImpl implements MarkupPort, Serializable {
    private final Lift<?> lift;
    private MarkupPort pairedPort;

    /** A door of {@code lift}; it joins the lift's ports. */
    public LiftPortImpl(Lift<?> lift) {
        this.lift = lift;
        lift.ports().add(this);
    }

    public Lift<?> getLift() {
        return lift;
    }

    /** A door lies on its landing's level. */
    @Override
    public Level getLevel() {
        return lift.getLevel();
    }

    /** A door stands where its landing stands. */
    @Override
    public Point getXYZ() {
        return lift.getXYZ();
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }

    /** Pairs this port and {@code port} with each other. */
    public void setPairedPort(MarkupPort port) {
        this.pairedPort = port;
    }
}
