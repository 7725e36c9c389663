// Stand-in for the simulation engine (host): ExtAgentContinuous.
package com.miremex.engine;

public interface ExtAgentContinuous extends AgentExtension {
    boolean isAutomaticVerticalRotation();

    void setAutomaticVerticalRotation(boolean automatic);
}
