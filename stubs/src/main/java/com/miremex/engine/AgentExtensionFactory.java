// Stand-in for the simulation engine (host): makes an agent's extension of one kind on first use.
package com.miremex.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AgentExtensionFactory<T extends AgentExtension> {
    static final Map<Class<?>, AgentExtensionFactory<?>> REGISTRY = new ConcurrentHashMap<>();

    public abstract AgentExtension create(Agent agent);

    /** The factory registered for extensions of kind {@code key}, or null. */
    public static AgentExtensionFactory<?> get(Class<?> key) {
        return REGISTRY.get(key);
    }

    public static void register(Class<?> key, AgentExtensionFactory<?> factory) {
        REGISTRY.put(key, factory);
    }
}
