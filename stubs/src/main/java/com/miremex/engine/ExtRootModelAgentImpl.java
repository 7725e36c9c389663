// Stand-in for the simulation engine (host): keeps the model-wide objects of a root agent.
package com.miremex.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

class ExtRootModelAgentImpl extends AgentExtensionImpl implements ExtRootModelAgent {
    private final Map<Object, Object> objects = new HashMap<>();
    private final List<AgentDestroyListener> destroyListeners = new ArrayList<>();

    ExtRootModelAgentImpl(Agent agent) {
        super(agent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomObject(Object key, Supplier<?> factory) {
        return (T) objects.computeIfAbsent(key, k -> factory.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomObject(Object key) {
        return (T) objects.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomObject(Class<?> key) {
        return (T) objects.get(key);
    }

    @Override
    public void setCustomObject(Object key, Object value) {
        objects.put(key, value);
    }

    @Override
    public void addDestroyListener(AgentDestroyListener listener) {
        destroyListeners.add(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (AgentDestroyListener listener : destroyListeners) {
            listener.onDestroy(getAgent());
        }
    }
}
