// Stand-in for the simulation engine (host): the agent's own spatial extension, kept on the agent itself.
package com.miremex.engine;

import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

class ExtAgentWithSpatialMetricsImpl extends AgentExtensionImpl implements ExtAgentWithSpatialMetrics {
    ExtAgentWithSpatialMetricsImpl(Agent agent) {
        super(agent);
    }

    @Override
    public Agent getSpace() {
        return getAgent().getSpace();
    }

    @Override
    public Level getLevel() {
        return getAgent().getLevel();
    }

    @Override
    public void setLevel(Level level) {
        getAgent().setLevel(level);
    }

    @Override
    public INetwork getNetwork() {
        return getAgent().getNetwork();
    }

    @Override
    public void setNetwork(INetwork network) {
        getAgent().setNetwork(network);
    }

    @Override
    public INode getNetworkNode() {
        return getAgent().getNetworkNode();
    }

    @Override
    public void setNetworkNode(INode node) {
        getAgent().setNetworkNode(node);
    }

    @Override
    public void setNetworkNode(INode node, Point p) {
        getAgent().setNetworkNode(node, p);
    }

    @Override
    public void setSpeed(double speed) {
        getAgent().setSpeed(speed);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits units) {
        getAgent().setSpeed(speed, units);
    }

    @Override
    public void setRotation(double rotation) {
        getAgent().setRotation(rotation);
    }

    @Override
    public boolean isAutomaticHorizontalRotation() {
        return getAgent().isAutomaticHorizontalRotation();
    }

    @Override
    public void setAutomaticHorizontalRotation(boolean automatic) {
        getAgent().setAutomaticHorizontalRotation(automatic);
    }

    @Override
    public boolean isAutomaticVerticalRotation() {
        return getAgent().isAutomaticVerticalRotation();
    }

    @Override
    public void updatePosition() {
    }

    @Override
    public double getAnimationX() {
        return getAgent().getX();
    }

    @Override
    public double getAnimationY() {
        return getAgent().getY();
    }

    @Override
    public double getAnimationZ() {
        return getAgent().getZ();
    }

    @Override
    public Position getAnimationPosition(Position p) {
        return getAgent().getPosition(p);
    }

    @Override
    public boolean isAnimationVisible_xjal() {
        return true;
    }
}
