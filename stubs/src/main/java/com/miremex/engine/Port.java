// Stand-in for the simulation engine (host): a port of an agent, connected to other ports and mapped onto inner ports.
package com.miremex.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ports are joined by connections (between blocks) and by mappings (an outer port of a block
 * standing for a port of one of its embedded agents). {@link #send(Object)} hands a message across
 * one connection to every end port reached: mappings are followed any number of times in both
 * directions, and the message goes to the ports that are not mapped onto another port.
 */
public class Port<A, B> implements Serializable {
    private final Agent owner;
    private final List<Port<?, ?>> connections = new ArrayList<>();
    private final List<Port<?, ?>> mappedFrom = new ArrayList<>();
    private Port<?, ?> mappedTo;

    public Port(Agent owner) {
        this.owner = owner;
    }

    public Agent getAgent() {
        return owner;
    }

    /** Connects this port with {@code other} (both ways). */
    public void connect(Port<?, ?> other) {
        if (!connections.contains(other)) {
            connections.add(other);
            other.connections.add(this);
        }
    }

    /** Makes this port stand for {@code inner} (a port of an embedded agent). */
    public void map(Port<?, ?> inner) {
        mappedTo = inner;
        inner.mappedFrom.add(this);
    }

    /** The outer ports mapped onto this one. */
    public List<Port<?, ?>> getMappedFrom() {
        return mappedFrom;
    }

    /** Hands {@code msg} to the end ports across the connections of this port and its aliases. */
    public void send(Object msg) {
        Set<Port<?, ?>> own = aliases(this);
        Set<Port<?, ?>> targets = new LinkedHashSet<>();
        for (Port<?, ?> p : own) {
            for (Port<?, ?> q : p.connections) {
                for (Port<?, ?> t : aliases(q)) {
                    if (t.mappedTo == null && !own.contains(t)) {
                        targets.add(t);
                    }
                }
            }
        }
        for (Port<?, ?> t : targets) {
            t.receive(msg);
        }
    }

    /** Called with each message that reaches this port; the base ignores it. */
    public void receive(Object msg) {
    }

    private static Set<Port<?, ?>> aliases(Port<?, ?> start) {
        Set<Port<?, ?>> seen = new LinkedHashSet<>();
        List<Port<?, ?>> todo = new ArrayList<>();
        todo.add(start);
        while (!todo.isEmpty()) {
            Port<?, ?> p = todo.remove(todo.size() - 1);
            if (seen.add(p)) {
                if (p.mappedTo != null) {
                    todo.add(p.mappedTo);
                }
                todo.addAll(p.mappedFrom);
            }
        }
        return seen;
    }

    /** Number of agents that passed the port: a mapped port counts those of its inner port. */
    public int count() {
        return mappedTo != null ? mappedTo.count() : 0;
    }

    public String getName() {
        return owner.getNameOf(this);
    }

    public String getFullName() {
        return owner.getFullName() + "." + getName();
    }

    public void onDestroy() {
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
