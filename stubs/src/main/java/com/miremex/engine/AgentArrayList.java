// Stand-in for the simulation engine (host): a population of agents held in a list, owned by an agent.
package com.miremex.engine;

import com.miremex.engine.database.TableInput;

public class AgentArrayList<T extends Agent> extends AgentList<T> {
    private final Agent owner;
    private Agent environment;

    public AgentArrayList(Agent owner) {
        this.owner = owner;
    }

    public Agent getOwner() {
        return owner;
    }

    /** The agent whose space the members live in. */
    public void setEnvironment(Agent environment) {
        this.environment = environment;
        for (T agent : this) {
            agent.setEnvironment(environment);
        }
    }

    /** Makes member number {@code index}; generated populations override it. */
    public T instantiateAgent(int index) {
        throw new UnsupportedOperationException("The population of " + owner + " makes no agents");
    }

    public void callSetupParameters(T agent, int index, TableInput parametersTable) {
    }

    public void callSetupParameters(T agent, int index) {
        callSetupParameters(agent, index, null);
    }

    public void callCreate(T agent, int index, TableInput argsTable) {
        agent.create();
    }

    public void callCreate(T agent, int index) {
        callCreate(agent, index, null);
    }

    public void _add(T agent) {
        add(agent);
    }

    /** @return false if {@code agent} is not a member */
    public boolean _remove(T agent) {
        return remove(agent);
    }

    public boolean isPresentationEnabled() {
        return true;
    }
}
