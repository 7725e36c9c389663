package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;

import java.awt.Color;
import java.io.Serializable;

/**
 * An in port of the blocks in the fluid library.
 */
public class FluidInPort extends FluidPort implements Serializable {

    private static final long serialVersionUID = 1L;

    public FluidInPort(Agent agent) {
        super(agent);
    }


    /**
     * Receive "connect" event issued by owner transport agent.
     */
    public void receive(Object object) {
        // Two in ports cannot be joined; the error flag is set before the owner agent reports it.
        if (object instanceof FluidInPort) {
            error = true;
            getAgent().error(Messages.format(Messages.PORT_CONNECTED_TO_SAME_KIND, getName(), "FluidInPort"));
        }

        if (!(object instanceof FluidOutPort)) {
            error = true;
            getAgent().error(Messages.format(Messages.PORT_CONNECTED_TO_WRONG_KIND, getName(), "FluidOutPort"));
        }

        // Links both sides, so each port's connectedPort points at the other.
        connect((FluidOutPort) object);
        connectedPort.connect(this);
    }


    /**
     * The API stub at the in port.
     */
    void setBatchInfo(Object batch, Color color) {

    }


}
