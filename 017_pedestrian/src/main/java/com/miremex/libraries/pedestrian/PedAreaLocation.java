/*
 * Holds one area node's pedestrian state: attractor queues, an optional social distance grid, the
 * slope direction with its speed scale, and the agents currently inside. The constructor resolves
 * the node's PedLocation from settings and registers the node with the grid registry, then builds
 * the grid, the queues and the slope. Each updateAgents call first drops members that left, then
 * admits or refreshes model agents. Membership is mirrored in this set and in each agent's own
 * area node set, and members receive the node's elevation, speed limit and slope scale.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.markup.Slope;
import com.miremex.engine.markup.SlopeType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-area-node state: attractor occupancy, social distance grid, slope and agents inside the area
 */
class PedAreaLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Half a meter, converted to model units in createGrid as the social grid cell size.
     */
    private final double personalSpace = 0.5;
    @MireMexCustomSerialization private final transient PedModel model;
    @MireMexCustomSerialization private final transient AreaNode<Agent> node;
    private final PedLocation location;
    private Map<Attractor, AttractorQueue> attractorQueues;
    private SocialDistanceGrid socialGrid;
    private final SlopeScale slopeFactor = new SlopeScale(1.0, 1.0);
    /**
     * Unit direction of the slope, set once by computeSlope. It is (1, 0, 0) when the node has no
     * slope.
     */
    private double dirX;
    private double dirY;
    private double dirZ;

    private Set<Agent> agents = new LinkedHashSet<>();

    PedAreaLocation(PedModel model, AreaNode<Agent> node) {
        this.model = model;
        this.node = node;
        // The location registered for this node is cast to PedLocation, so any other kind throws
        // ClassCastException.
        this.location = (PedLocation) getSettings().getLocations().getLocation(node);
        model.getGridRegistry().register(node);
        // Without social distance the grid stays null, and each grid method first reports an
        // internal error through settings via checkSocialDistance.
        if (getSettings().enableSocialDistance)
            createGrid();
        createAttractorQueues();
        computeSlope();
    }

    PedSettings getSettings() {
        return model.getPedSettings();
    }

    PedModel getModel() {
        return model;
    }

    AreaNode<Agent> getNode() {
        return node;
    }

    PedLocation getPedLocation() {
        return location;
    }

    SlopeScale getSlopeFactor() {
        return slopeFactor;
    }

    double getDirX() {
        return dirX;
    }

    double getDirY() {
        return dirY;
    }

    double getDirZ() {
        return dirZ;
    }

    NodeLocation newLocation(boolean inArea) {
        if (inArea)
            return new PedLocationAreaNodePoint(getPedLocation().getLevel(), this);
        else
            return randomLocation();
    }

    NodeLocation randomLocation() {
        return new NodeLocation(getPedLocation().getLevel(), randomPoint());
    }

    Point randomPoint() {
        return getPedLocation().getRandomPoint(getSettings());
    }

    /**
     * Returns null for a node without attractors. Otherwise it picks an index from 0 to size - 1
     * through uniform_discr.
     */
    Attractor randomAttractor() {
        List<Attractor> attractors = node.getAttractors();
        if (attractors.isEmpty())
            return null;
        return attractors.get(getSettings().uniform_discr(0, attractors.size() - 1));
    }

    Attractor findEmptyAttractor() {
        // Queues exist only when the node has attractors, so null here means there are none.
        // Otherwise the first attractor in node order with an empty queue is returned.
        if (attractorQueues == null)
            return null;
        for (Map.Entry<Attractor, AttractorQueue> ent : attractorQueues.entrySet()) {
            if (ent.getValue().isUnoccupied())
                return ent.getKey();
        }
        return null;
    }

    void checkSocialDistance() {
        if (!getSettings().enableSocialDistance)
            getSettings().error("Internal error: social distance grid requested with social distance disabled");
    }

    Point nextGridPoint() {
        checkSocialDistance();

        Point p = socialGrid.findFreePoint();
        // When the grid has no free cell, the agent gets a random point in the location that is
        // not checked against the grid.
        if (p == null) {
            // nowhere to put the agent
            p = randomPoint();
        }
        return p;
    }

    void enterAttractor(Attractor attractor, Agent agent) {
        attractorQueues.get(attractor).addAgent(agent);
    }

    void leaveAttractor(Attractor attractor, Agent agent) {
        attractorQueues.get(attractor).removeAgent(agent);
    }

    void addToGrid(Point p, Agent agent) {
        checkSocialDistance();
        socialGrid.addAgent(p, agent);
    }

    void removeFromGrid(Agent agent) {
        checkSocialDistance();
        socialGrid.removeAgent(agent);
    }

    void updateAgents() {
        // Removal runs first over current members. Then every model agent, not only members, is
        // tested for admission.
        removeStaleAgents();
        for (Agent agent : getModel().getAgents()) {
            updateAgent(PedExtension.of(agent));
        }
    }

    private void removeStaleAgents() {
        for (Iterator<Agent> it = agents.iterator(); it.hasNext(); ) {
            Agent agent = it.next();
            PedExtension ext = PedExtension.of(agent);
            // An agent is off when it has no settings or is on another level. It is gone when its
            // attractor map has no entry for this node, or when the entry is not allowed and its
            // position lies outside the location.
            boolean off = ext.getSettings() == null ||
                    node.getLevel() != agent.getLevel();
            boolean gone = false;
            if (!off) {
                AttractorMap.AttractorEntry entry = ext.getAttractorMap().find(node);
                gone = entry == null || !entry.allowed && !location.contains(ext.getPosition());
            }
            if (off || gone) {
                it.remove();
                ext.getAreaNodes().remove(node);
            }
            // Only a gone agent left with no area nodes falls back to its level's elevation and
            // has its movement reset. An agent that is only off keeps its elevation and movement.
            if (gone && ext.getAreaNodes().isEmpty()) {
                resetToLevel(ext);
            }
        }
    }

    void updateAgent(PedExtension ext) {
        AttractorMap.AttractorEntry entry = ext.getAttractorMap().find(node);
        // Admission mirrors the gone test: an entry must exist and either be allowed or the
        // location must contain the position. add returns true only on first admission, so the
        // node is added to the agent's set once.
        if (entry != null && (entry.allowed || location.contains(ext.getPosition()))) {
            if (agents.add(ext.getAgent())) {
                ext.getAreaNodes().add(node);
            }
            updateElevation(ext);
            applySpeedLimits(ext);
        }
    }

    private void updateElevation(PedExtension ext) {
        // Elevation follows the node surface at the agent's x and y, and the position is then
        // refreshed to take it in.
        ext.setElevation(node.getZ(ext.getPosition().x, ext.getPosition().y));
        ext.refreshPosition();
    }

    private void resetToLevel(PedExtension ext) {
        ext.setElevation(node.getLevel().getZ());
        ext.getSteering().getMovement().reset();
    }

    private void applySpeedLimits(PedExtension ext) {
        MovementController movement = ext.getSteering().getMovement();
        if (node.isSpeedRestricted()) {
            // A non-finite max speed leaves the movement untouched, and a node without a speed
            // restriction does not clear one set earlier.
            double maxSpeed = node.getMaxSpeed(AgentConstants.MPS);
            if (Double.isFinite(maxSpeed)) {
                movement.setSpeedRestricted(true);
                movement.setMaxSpeed(maxSpeed);
            }
        }
        if (node.getSlope() != null) {
            movement.getSlopeScale().set(getSlopeFactor());
        }
    }

    private void createGrid() {
        double gridSpacing = getModel().toLocalUnits(personalSpace, AgentConstants.METER);
        socialGrid = new SocialDistanceGrid(gridSpacing, getPedLocation());
    }

    SocialDistanceGrid getGrid() {
        return socialGrid;
    }

    private void createAttractorQueues() {
        if (node.getAttractors().isEmpty()) {
            return;
        }
        attractorQueues = new LinkedHashMap<>();
        for (Attractor attractor : node.getAttractors())
            attractorQueues.put(attractor, new AttractorQueue());
    }

    private void computeSlope() {
        Slope slope = node.getSlope();
        if (slope == null) {
            // With no slope the direction stays horizontal and the method returns early, so
            // slopeFactor keeps its initial 1.0.
            dirX = 1;
            dirY = 0;
            dirZ = 0;
            return;
        } else {
            double dx = slope.getDx(), dy = slope.getDy(), dz = slope.getDz();
            if (slope.getType() == SlopeType.SLOPE_TYPE_LINE) {
                // A line slope is normalized; for example, (3, 0, 4) becomes (0.6, 0, 0.8).
                double norm = Math.sqrt(dx * dx + dy * dy + dz * dz);
                dirX = dx / norm;
                dirY = dy / norm;
                dirZ = dz / norm;
            } else {
                double azimuth = slope.getHorizontalAngle();
                double zenith = slope.getVerticalAngle();
                if (zenith == 0) {
                    dirX = Math.cos(azimuth);
                    dirY = Math.sin(azimuth);
                    dirZ = 0;
                } else {
                    dirX = Math.cos(azimuth) * Math.cos(zenith);
                    dirY = Math.sin(azimuth) * Math.cos(zenith);
                    dirZ = Math.sin(zenith);
                }
            }
            if (node instanceof RectangularNode) {
                double rotation = ((RectangularNode) node).getRotation();
                // Rectangular nodes rotate the horizontal part of the direction by their rotation
                // angle, leaving the vertical part unchanged.
                if (rotation != 0) {
                    double cosR = Math.cos(rotation);
                    double sinR = Math.sin(rotation);
                    double xr = dirX * cosR - dirY * sinR;
                    double yr = dirX * sinR + dirY * cosR;
                    dirX = xr;
                    dirY = yr;
                }
            }
        }
        // Horizontal length over full length, which is the cosine of the incline. For example,
        // (0.6, 0, 0.8) gives 0.6, which is applied to both scale components.
        double factor = Math.sqrt(dirX * dirX + dirY * dirY) / Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        slopeFactor.set(Math.abs(factor), Math.abs(factor));
    }

    /**
     * Holds the agents at one attractor in arrival order. It is unoccupied only while empty, and
     * removeAgent drops only the first occurrence of an agent.
     */
    private class AttractorQueue implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<Agent> agents = new LinkedList<>();

        AttractorQueue() {
        }

        void addAgent(Agent agent) {
            agents.add(agent);
        }

        void removeAgent(Agent agent) {
            agents.remove(agent);
        }

        boolean isUnoccupied() {
            return agents.isEmpty();
        }
    }
}
