// Stand-in for the simulation engine (host): a population of agents, kept in insertion order.
package com.miremex.engine;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AgentList<T extends Agent> extends AbstractList<T> implements Serializable {
    private final List<T> agents = new ArrayList<>();

    @Override
    public T get(int index) {
        return agents.get(index);
    }

    @Override
    public int size() {
        return agents.size();
    }

    @Override
    public void add(int index, T agent) {
        if (agent.getPopulation() == null) {
            agent.setPopulation_xjal(this);
        }
        agents.add(index, agent);
    }

    @Override
    public T remove(int index) {
        return agents.remove(index);
    }

    /** The first member that fulfils {@code condition}, or null. */
    public T findFirst(Predicate<? super T> condition) {
        for (T agent : agents) {
            if (condition.test(agent)) {
                return agent;
            }
        }
        return null;
    }
}
