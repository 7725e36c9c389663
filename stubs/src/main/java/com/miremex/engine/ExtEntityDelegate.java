// Stand-in for the simulation engine (host): base of extensions that pass entity calls on to the agent's entity extension.
package com.miremex.engine;

public abstract class ExtEntityDelegate<T extends ExtEntity> extends ExtAgentWithSpatialMetricsDelegate<T> implements ExtEntity {
    public ExtEntityDelegate(Agent agent) {
        super(agent);
    }

    @Override
    public FlowchartBlock currentBlock() {
        return delegate().currentBlock();
    }

    @Override
    public void addAgentToContents(Agent agent) {
        delegate().addAgentToContents(agent);
    }
}
