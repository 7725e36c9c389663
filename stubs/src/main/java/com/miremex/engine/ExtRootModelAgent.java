// Stand-in for the simulation engine (host): the root agent's extension holding model-wide objects.
package com.miremex.engine;

import java.util.function.Supplier;

public interface ExtRootModelAgent extends AgentExtension {
    /** The object stored under {@code key}, made by {@code factory} and stored on first use. */
    <T> T getCustomObject(Object key, Supplier<?> factory);

    <T> T getCustomObject(Object key);

    /** The object stored under the class {@code key}, or null. */
    <T> T getCustomObject(Class<?> key);

    /** {@code listener} is told when the root agent is destroyed. */
    void addDestroyListener(AgentDestroyListener listener);

    void setCustomObject(Object key, Object value);
}
