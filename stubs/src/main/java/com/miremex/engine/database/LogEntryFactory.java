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

    /** A row of the agent movement log: agent id, its mean speed (m/s) and the dates it started and ended. */
    public static Object[] agentMovementLogEntry(int agentId, double speed, long startDateInMillis, long endDateInMillis) {
        return new Object[] { agentId, speed, startDateInMillis, endDateInMillis };
    }

    /** A row of the fluid units log: block, its amount units and its flow rate units (null where none apply). */
    public static Object[] fluidUnitsLogEntry(Agent block, String amountUnits, String rateUnits) {
        return new Object[] { block.getFullName(), amountUnits, rateUnits };
    }

    /** A row of the fluid storages log: block and the minimum, maximum and mean amount it held. */
    public static Object[] fluidStoragesLogEntry(Agent block, double min, double max, double mean) {
        return new Object[] { block.getFullName(), min, max, mean };
    }

    /** A row of the fluid rates log: block, port, the amount passed and the minimum, maximum and mean rate. */
    public static Object[] fluidRatesLogEntry(Agent block, String port, double amountPassed, double min, double max, double mean) {
        return new Object[] { block.getFullName(), port, amountPassed, min, max, mean };
    }

    /** A row of the fluid utilization log: block and its utilization. */
    public static Object[] fluidUtilizationLogEntry(Agent block, double utilization) {
        return new Object[] { block.getFullName(), utilization };
    }
}
