// Stand-in for the simulation engine (host): a population of agents held in a list, owned by an agent.
package com.miremex.engine;

public class AgentArrayList<T extends Agent> extends AgentList<T> {
    private final Agent owner;

    public AgentArrayList(Agent owner) {
        this.owner = owner;
    }

    public Agent getOwner() {
        return owner;
    }
}
