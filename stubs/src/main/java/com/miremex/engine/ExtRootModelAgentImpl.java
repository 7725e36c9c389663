// Stand-in for the simulation engine (host): keeps the model-wide objects of a root agent.
package com.miremex.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

class ExtRootModelAgentImpl extends AgentExtensionImpl implements ExtRootModelAgent {
    private final Map<Object, Object> objects = new HashMap<>();

    ExtRootModelAgentImpl(Agent agent) {
        super(agent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomObject(String key, Supplier<T> factory) {
        return (T) objects.computeIfAbsent(key, k -> factory.get());
    }

    @Override
    public Object getCustomObject(Object key) {
        return objects.get(key);
    }

    @Override
    public void setCustomObject(Object key, Object value) {
        objects.put(key, value);
    }
}
