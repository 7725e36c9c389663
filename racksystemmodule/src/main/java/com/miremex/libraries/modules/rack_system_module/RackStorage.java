package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.List;

/**
 * Contract for a storage place that tracks stored and reserved agents separately, along with
 * capacity, fill count and a deactivated flag.
 */
interface RackStorage extends Serializable {
    void addAgent(Agent agent);

    Agent takeAgent(Agent agent);

    int getCapacity();

    int getFillCount();

    int getReservedCount();

    void reserveAgent(Agent agent);

    void releaseAgent(Agent agent);

    List<Agent> releaseAgents();

    List<Agent> getReservedAgents();

    List<Agent> getStoredAgents();

    boolean containsAgent(Agent agent);

    boolean isReservable();

    boolean isEmpty();

    boolean isAgentInside();

    boolean isDeactivated();

    void setDeactivated(boolean deactivated);

    CellPointer getPointer();
}
