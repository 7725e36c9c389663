// Stand-in for the simulation engine (host): which side of an agent faces the direction of motion.
package com.miremex.engine;

public enum AgentOrientation {
    AGENT_ORIENTATION_FRONT(0), AGENT_ORIENTATION_RIGHT(Math.PI / 2), AGENT_ORIENTATION_REAR(Math.PI), AGENT_ORIENTATION_LEFT(-Math.PI / 2);

    private final double angle;

    AgentOrientation(double angle) {
        this.angle = angle;
    }
}
