// Stand-in for the simulation engine (host): makes an agent's extension of one kind on first use.
package com.miremex.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface AgentExtensionFactory<T extends AgentExtension> {
    Map<Class<?>, AgentExtensionFactory<?>> REGISTRY = new ConcurrentHashMap<>();

    AgentExtension create(Agent agent);

    static void register(Class<?> key, AgentExtensionFactory<?> factory) {
        REGISTRY.put(key, factory);
    }
}
