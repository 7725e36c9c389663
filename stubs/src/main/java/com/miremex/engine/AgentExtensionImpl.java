// Stand-in for the simulation engine (host): base of agent extensions, bound to one agent.
package com.miremex.engine;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AgentExtensionImpl implements AgentExtension, Serializable {
    private final Agent agent;

    public AgentExtensionImpl(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Agent getAgent() {
        return agent;
    }

    /** Makes the model error for the agent (see {@link Agent#error}). */
    public RuntimeException error(String format, Object... args) {
        return agent.error(format, args);
    }

    /** The interfaces an extension class implements, with the interfaces they extend. */
    protected static Set<Class<?>> getSupportedInterfaces_xjal(Class<?> extensionClass) {
        Set<Class<?>> result = new HashSet<>();
        for (Class<?> c = extensionClass; c != null; c = c.getSuperclass()) {
            addInterfaces(c, result);
        }
        return result;
    }

    private static void addInterfaces(Class<?> c, Set<Class<?>> result) {
        for (Class<?> i : c.getInterfaces()) {
            if (result.add(i)) {
                addInterfaces(i, result);
            }
        }
    }

    /** Called when the agent is destroyed. */
    public void onDestroy() {
    }
}
