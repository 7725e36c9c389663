// Stand-in for the simulation engine (host): makes the rows of the model database's logs.
package com.miremex.engine.database;

import com.miremex.engine.Agent;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;

public class LogEntryFactory {
    /** A row of the flowchart entries log: time, agent and the block it entered (or null). */
    public static Object[] flowchartEntry(Agent agent, FlowchartBlock block) {
        return new Object[] { agent.time(), agent.getFullName(), block == null ? null : block.getFullName() };
    }

    /** A row of the flowchart process states log. */
    public static Object[] flowchartProcessStateChangedLogEntry(Agent agent, FlowchartBlock block, FlowchartActivityType type, long startDateInMillis) {
        return new Object[] { agent.getFullName(), block == null ? null : block.getFullName(), type, startDateInMillis, agent.getEngine().dateInMillis() };
    }
}
