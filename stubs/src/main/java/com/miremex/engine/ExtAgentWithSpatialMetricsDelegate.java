// Stand-in for the simulation engine (host): base of extensions that pass spatial metrics on to another extension of the agent.
package com.miremex.engine;

public abstract class ExtAgentWithSpatialMetricsDelegate<T extends ExtAgentWithSpatialMetrics> extends AgentExtensionImpl implements ExtAgentWithSpatialMetrics {
    public ExtAgentWithSpatialMetricsDelegate(Agent agent) {
        super(agent);
    }

    /** The class of the agent's extension this one passes calls on to. */
    public abstract Class<T> extClass();

    /** The agent's extension of {@link #extClass()}. */
    protected T delegate() {
        return getAgent().ext(extClass());
    }
}
