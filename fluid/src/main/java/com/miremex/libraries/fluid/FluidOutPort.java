/*
 * Implements the outgoing end of a fluid connection: receive checks that the other end is an in
 * port and then links the two ports to each other, and setBatchInfo records the current batch and
 * color here and copies them to the linked in port.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;

import java.awt.Color;
import java.io.Serializable;

/**
 * An out port of the blocks in the fluid library.
 */
public class FluidOutPort extends FluidPort implements Serializable
{

    private static final long serialVersionUID = 1L;

    public FluidOutPort(Agent agent)
    {
        super(agent);
    }


    /**
     * Receive "connect" event issued by owner transport agent.
     */
    public void receive(Object object)
    {
        if (object instanceof FluidOutPort)
        {
            error = true;
            getAgent().error(Messages.format(Messages.PORT_CONNECTED_TO_SAME_KIND, getName(), "FluidOutPort"));
        }

        if (!(object instanceof FluidInPort))
        {
            error = true;
            getAgent().error(Messages.format(Messages.PORT_CONNECTED_TO_WRONG_KIND, getName(), "FluidInPort"));
        }

        connect((FluidInPort) object);
        // The back link makes the in port record this port; connect accepts a repeat of the same
        // pair without change.
        connectedPort.connect(this);
    }

    void setBatchInfo(Object batch, Color color)
    {
        if (batch == null)
                getAgent().error("INTERNAL ERROR: null batch at FluidOutPort");
        if (color == null)
            getAgent().error("INTERNAL ERROR: null batch color at FluidOutPort");
        
        this.batch = batch;
        this.color = color;

        // Without a link the batch and color stay on this port only.
        if (connectedPort != null)
        {
            connectedPort.batch = batch;
            connectedPort.color = color;
            ((FluidInPort) connectedPort).setBatchInfo(batch, color);
        }
    }
}
