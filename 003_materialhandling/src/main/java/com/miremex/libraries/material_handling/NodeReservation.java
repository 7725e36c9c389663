/*
 * Links a node location to a transporter and records the link on both sides. attach and detach
 * must alternate: attaching while held throws, and so does detaching while free. Each call also
 * stores or clears this reservation on the transporter's extension.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * Reservation of a node location by at most one transporter at a time.
 */
class NodeReservation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LocationNode node;
    @MireMexCustomSerialization
    private transient Agent agent;

    NodeReservation(LocationNode node) {
        this.node = node;
    }

    LocationNode getNode() {
        return node;
    }

    void attach(Agent transporter) {
        if (this.agent != null) {
            throw new RuntimeException();
        }
        TransporterExtension.ext(transporter).setNodeReservation(this);
        this.agent = transporter;
    }

    void detach() {
        if (agent == null) {
            throw new RuntimeException();
        }
        // Clears the transporter's link before dropping the reference, because the agent is needed
        // to reach its extension.
        TransporterExtension.ext(agent).setNodeReservation((NodeReservation)null);
        agent = null;
    }

    boolean isFree() {
        return agent == null;
    }
}
