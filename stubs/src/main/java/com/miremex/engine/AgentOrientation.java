// Stand-in for the simulation engine (host): which side of an agent faces the direction of motion.
package com.miremex.engine;

public enum AgentOrientation {
    AGENT_ORIENTATION_FRONT, AGENT_ORIENTATION_RIGHT, AGENT_ORIENTATION_REAR, AGENT_ORIENTATION_LEFT
}
