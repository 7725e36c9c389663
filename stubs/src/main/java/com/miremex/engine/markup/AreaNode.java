// Stand-in for the simulation engine (host): AreaNode.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.descriptors.IAreaDataSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AreaNode<T extends Agent> extends Node {
    private boolean accessRestricted;
    private boolean speedRestricted;
    private PositionChoiceMode positionChoiceMode = PositionChoiceMode.POSITION_CHOICE_ARRANGED;
    private final List<Attractor> attractors = new ArrayList<>() {
        @Override
        public boolean add(Attractor a) {
            a.setOwner(AreaNode.this);
            return super.add(a);
        }

        @Override
        public boolean addAll(Collection<? extends Attractor> c) {
            c.forEach(a -> a.setOwner(AreaNode.this));
            return super.addAll(c);
        }
    };
    private AreaAccessRestrictionType accessRestrictionType = AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_MANUAL;
    private boolean open = true;
    private int capacity = Integer.MAX_VALUE;
    private boolean avoidedIfClosed;
    private double maxSpeed = Double.POSITIVE_INFINITY;
    private Slope slope;
    private final List<IAreaDataSource> dataSources = new ArrayList<>();
    private final Set<Agent> agents = new LinkedHashSet<>();
    private final List<Agent> waitingToEnter = new ArrayList<>();

    // ---- restricted access: agents wait at the border until the node lets them in ----

    public AreaAccessRestrictionType getAccessRestrictionType() {
        return accessRestrictionType;
    }

    public void setAccessRestrictionType(AreaAccessRestrictionType type) {
        accessRestrictionType = type;
        admitWaiting();
    }

    /** Agents inside at once (access by capacity). */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        admitWaiting();
    }

    /** Whether agents go round the node while it is closed. */
    public boolean isAvoidedIfClosed() {
        return avoidedIfClosed;
    }

    public void setAvoidedIfClosed(boolean avoidedIfClosed) {
        this.avoidedIfClosed = avoidedIfClosed;
    }

    /** Whether the access restriction applies to the agent (to every agent in the stand-in). */
    public boolean isApplied(Agent agent) {
        return accessRestricted;
    }

    /** Whether the agent may enter now. */
    public boolean isAllowedToEnter(Agent agent) {
        if (!accessRestricted || agents.contains(agent)) {
            return true;
        }
        if (accessRestrictionType == AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CAPACITY) {
            return agents.size() < capacity;
        }
        return open;
    }

    public void addAreaDataSource(IAreaDataSource source) {
        dataSources.add(source);
    }

    /** Whether {@code agent} is inside the node. */
    public boolean contains(Agent agent) {
        return agents.contains(agent);
    }

    /** The agents inside. */
    public Set<Agent> getAgents() {
        return agents;
    }

    /** Agents waiting at the border, in the order they came. */
    public List<Agent> getAgentsWaitingToEnter() {
        return waitingToEnter;
    }

    /** The agent is at the border and wants in: it enters at once if allowed, else when it is. */
    public void notifyReadyToEnter(Agent agent) {
        if (!waitingToEnter.contains(agent)) {
            waitingToEnter.add(agent);
            dataSources.forEach(s -> s.onReadyToEnter(agent));
            dataSources.forEach(s -> s.onUpdateQueue2(agent));
        }
        admitWaiting();
    }

    public void notifyCancelReadyToEnter(Agent agent) {
        if (waitingToEnter.remove(agent)) {
            dataSources.forEach(s -> s.onCancelReadyToEnter(agent));
        }
    }

    /** The agent is leaving the node. */
    public void notifyReadyToExit(Agent agent) {
        removeAgent(agent);
    }

    /** Puts the agent inside. */
    public void addAgent(Agent agent) {
        if (waitingToEnter.remove(agent)) {
            dataSources.forEach(s -> s.onCancelReadyToEnter(agent));
        }
        if (agents.add(agent)) {
            dataSources.forEach(s -> s.onEnter(agent));
        }
    }

    /** Takes the agent out; waiting agents that may now enter do. */
    public void removeAgent(Agent agent) {
        if (agents.remove(agent)) {
            dataSources.forEach(s -> s.onExit(agent));
            admitWaiting();
        }
    }

    private void admitWaiting() {
        for (Agent agent : new ArrayList<>(waitingToEnter)) {
            if (isAllowedToEnter(agent)) {
                addAgent(agent);
            }
        }
    }

    // ---- speed and slope ----

    /** A node's speed limit holds while it is speed restricted. */
    @Override
    public boolean isLimitSpeed() {
        return isSpeedRestricted();
    }

    /** Highest speed in the node (when speed restricted). */
    public double getMaxSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(maxSpeed, units);
    }

    public void setMaxSpeed(double maxSpeed, SpeedUnits units) {
        this.maxSpeed = units.convertTo(maxSpeed, SpeedUnits.MPS);
    }

    /** The node's slope (a ramp), or null when it is flat. */
    public Slope getSlope() {
        return slope;
    }

    /** Height of the node's floor at (x, y): on a slope it rises along the slope from (getX(), getY()). */
    public double getZ(double px, double py) {
        if (slope == null) {
            return getZ();
        }
        double horizontal = Math.hypot(slope.getDx(), slope.getDy());
        double along = ((px - x) * slope.getDx() + (py - y) * slope.getDy()) / horizontal;
        return getZ() + along * slope.getDz() / horizontal;
    }

    public PositionChoiceMode getPositionChoiceMode() {
        return positionChoiceMode;
    }

    public void setPositionChoiceMode(PositionChoiceMode positionChoiceMode) {
        this.positionChoiceMode = positionChoiceMode;
    }

    /** The node's attractors (a model adds to this list). */
    public List<Attractor> getAttractors() {
        return attractors;
    }

    /** In attractor mode position {@code index} is that attractor's; otherwise the node's grid. */
    @Override
    public Position getPosition(int index, int count, Position out) {
        if (positionChoiceMode == PositionChoiceMode.POSITION_CHOICE_BY_ATTRACTORS && !attractors.isEmpty()) {
            return attractors.get(Math.floorMod(index, attractors.size())).getPosition(out);
        }
        return super.getPosition(index, count, out);
    }

    public boolean isAccessRestricted() {
        return accessRestricted;
    }

    public void setAccessRestricted(boolean accessRestricted) {
        this.accessRestricted = accessRestricted;
    }

    /** The class of the agents the area takes when its access is restricted to a type: agents of any type. */
    public Class<? extends Agent> getRestrictedAgentClass() {
        return Agent.class;
    }

    public boolean isSpeedRestricted() {
        return speedRestricted;
    }

    public void setSpeedRestricted(boolean speedRestricted) {
        this.speedRestricted = speedRestricted;
    }
}
