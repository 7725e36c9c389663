// Stand-in for the simulation engine (host): ExtAgentWithSpatialMetrics.
package com.miremex.engine;

import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

/** Where an agent is and how it is shown; the agent's own extension of this kind keeps it on the agent. */
public interface ExtAgentWithSpatialMetrics extends AgentExtension {
    Agent getSpace();

    Level getLevel();

    void setLevel(Level level);

    INetwork getNetwork();

    void setNetwork(INetwork network);

    INode getNetworkNode();

    void setNetworkNode(INode node);

    void setNetworkNode(INode node, Point p);

    void setSpeed(double speed);

    void setSpeed(double speed, SpeedUnits units);

    void setRotation(double rotation);

    boolean isAutomaticHorizontalRotation();

    void setAutomaticHorizontalRotation(boolean automatic);

    boolean isAutomaticVerticalRotation();

    /** Brings the agent's shown position up to date. */
    void updatePosition();

    double getAnimationX();

    double getAnimationY();

    double getAnimationZ();

    Position getAnimationPosition(Position p);

    boolean isAnimationVisible_xjal();
}
