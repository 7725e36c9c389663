// Stand-in for the simulation engine (host): base of extensions that pass spatial metrics on to another extension of the agent.
package com.miremex.engine;

import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

public abstract class ExtAgentWithSpatialMetricsDelegate<T extends ExtAgentWithSpatialMetrics> extends AgentExtensionImpl implements ExtAgentWithSpatialMetrics {
    public ExtAgentWithSpatialMetricsDelegate(Agent agent) {
        super(agent);
    }

    /** The class of the agent's extension this one passes calls on to. */
    public abstract Class<T> extClass();

    /** The agent's extension of {@link #extClass()}. */
    protected T delegate() {
        return getAgent().ext(extClass());
    }

    @Override
    public Agent getSpace() {
        return delegate().getSpace();
    }

    /** Puts the agent into another agent's space. */
    public void setSpace(Agent space) {
        getAgent().setSpace(space);
    }

    @Override
    public Level getLevel() {
        return delegate().getLevel();
    }

    @Override
    public void setLevel(Level level) {
        delegate().setLevel(level);
    }

    @Override
    public INetwork getNetwork() {
        return delegate().getNetwork();
    }

    @Override
    public void setNetwork(INetwork network) {
        delegate().setNetwork(network);
    }

    @Override
    public INode getNetworkNode() {
        return delegate().getNetworkNode();
    }

    @Override
    public void setNetworkNode(INode node) {
        delegate().setNetworkNode(node);
    }

    @Override
    public void setNetworkNode(INode node, Point p) {
        delegate().setNetworkNode(node, p);
    }

    @Override
    public void setSpeed(double speed) {
        delegate().setSpeed(speed);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits units) {
        delegate().setSpeed(speed, units);
    }

    @Override
    public void setRotation(double rotation) {
        delegate().setRotation(rotation);
    }

    @Override
    public boolean isAutomaticHorizontalRotation() {
        return delegate().isAutomaticHorizontalRotation();
    }

    @Override
    public void setAutomaticHorizontalRotation(boolean automatic) {
        delegate().setAutomaticHorizontalRotation(automatic);
    }

    @Override
    public boolean isAutomaticVerticalRotation() {
        return delegate().isAutomaticVerticalRotation();
    }

    @Override
    public void updatePosition() {
        delegate().updatePosition();
    }

    @Override
    public double getAnimationX() {
        return delegate().getAnimationX();
    }

    @Override
    public double getAnimationY() {
        return delegate().getAnimationY();
    }

    @Override
    public double getAnimationZ() {
        return delegate().getAnimationZ();
    }

    @Override
    public Position getAnimationPosition(Position p) {
        return delegate().getAnimationPosition(p);
    }

    @Override
    public boolean isAnimationVisible_xjal() {
        return delegate().isAnimationVisible_xjal();
    }

    /** Straight distance to {@code other}, in pixels. */
    public double distanceTo(Agent other) {
        return getAgent().distanceTo(other);
    }

    public double distanceTo(Agent other, LengthUnits units) {
        return getAgent().distanceTo(other.getX(), other.getY(), other.getZ(), units);
    }

    /** Straight distance to the point (x, y) at the agent's height, in pixels. */
    public double distanceTo(double x, double y) {
        return Utilities.getDistance(getAgent().getX(), getAgent().getY(), x, y);
    }

    public double distanceTo(double x, double y, LengthUnits units) {
        return getAgent().distanceTo(x, y, getAgent().getZ(), units);
    }

    public double distanceTo(Point point) {
        return distanceTo(point.getX(), point.getY());
    }

    public double distanceTo(Point point, LengthUnits units) {
        return distanceTo(point.getX(), point.getY(), units);
    }
}
