// Stand-in for the simulation engine (host): which crossings of a flow statistics line are counted.
package com.miremex.engine.markup;

public enum FlowStatisticsDirection {
    /** Crossings either way. */
    FLOW_STATISTICS_BOTH,
    /** Crossings to the left of the line (seen from its start). */
    FLOW_STATISTICS_LEFT,
    FLOW_STATISTICS_RIGHT
}
