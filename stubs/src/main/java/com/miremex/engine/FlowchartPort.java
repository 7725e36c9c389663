// Stand-in for the simulation engine (host): a flowchart port that can tell whether an agent is ready to leave.
package com.miremex.engine;

public interface FlowchartPort {
    boolean isReadyToExit();
}
