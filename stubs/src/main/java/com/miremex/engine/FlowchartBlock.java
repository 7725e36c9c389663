// Stand-in for the simulation engine (host): a flowchart block agents pass through.
package com.miremex.engine;

import com.miremex.engine.database.LoggingType;

public interface FlowchartBlock {
    String getFullName();

    boolean isLoggingToDB(LoggingType type);

    FlowchartBlock getFlowchartBlockRepresentative(Agent agent);

    FlowchartActivityType defaultAgentActivityType();

    Agent remove(Agent agent);

    Agent suspend(Agent agent);

    Agent resume(Agent agent);

    /** Takes the agent out of the block (used when it leaves it other than through a port). */
    default Agent remove_xjal(Agent agent) {
        return remove(agent);
    }
}
