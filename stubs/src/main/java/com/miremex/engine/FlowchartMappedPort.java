// Stand-in for the simulation engine (host): the outer port of a flowchart block, mapped onto an embedded block's port.
package com.miremex.engine;

public class FlowchartMappedPort<A, B> extends Port<A, B> {
    private boolean error;

    public FlowchartMappedPort(Agent owner) {
        super(owner);
    }

    /** Marks the port as the place of a model error. */
    public void markError() {
        error = true;
    }

    /** True while the block refuses agents at this port; the block overrides it. */
    public boolean isCannotAccept() {
        return false;
    }
}
