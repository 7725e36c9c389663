// Stand-in for the simulation engine (host): what counts the pedestrians crossing a flow statistics line.
package com.miremex.engine.markup;

public interface PedFlowStatisticsDataSource {
    /** Pedestrians counted so far. */
    long countPeds();

    /** Pedestrians per hour over the last minutes. */
    double traffic();

    /** Traffic per unit of line length. */
    double intensity();

    /** Starts the traffic window again. */
    void reset();
}
