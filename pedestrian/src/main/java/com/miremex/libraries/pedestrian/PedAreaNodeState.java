/*
 * Keeps the state shared by all pedestrians on one area node: the agents currently inside, an
 * optional social-distance grid, the occupancy of each attractor, and a unit slope direction with
 * its horizontal scale. The constructor resolves the node's polygon, registers the node with the
 * avoidance field, then builds the grid (only when social distance is enabled), the attractor map
 * (only when the node has attractors) and the slope. updateAgents first drops agents that left and
 * then re-enters every agent of the level context, which also sets their ground height and speed
 * bounds. Grid methods call checkSocialDistance first because the grid is built only when social
 * distance was enabled at construction.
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
 * Contains state that is common for all agents on a single area node
 */
class PedAreaNodeState implements Serializable {

  /**
   * Both engine references are transient and carry the custom serialization marker, so default
   * Java serialization does not write them.
   */
  @MireMexCustomSerialization
  private final transient LevelNavigator context;
  @MireMexCustomSerialization
  private final transient AreaNode<Agent> areaNode;
  /**
   * Resolved from the settings' location registry and cast to PolygonArea; containment tests,
   * random points and the social grid all use it.
   */
  private final PolygonArea location;

  PedSettings getSettings() {
    return context.getSettings();
  }

  LevelNavigator getContext() {
    return context;
  }

  AreaNode<Agent> getAreaNode() {
    return areaNode;
  }

  PolygonArea getLocation() {
    return location;
  }

  /**
   * Equals the horizontal length of the slope direction divided by its full length, in both
   * components; it stays (1, 1) when the node has no slope.
   */
  Vector2D getSlopeScale() {
    return slopeScale;
  }

  /**
   * The three components form the unit slope direction; without a slope they are (1, 0, 0).
   */
  double getSlopeDx() {
    return slopeDx;
  }

  double getSlopeDy() {
    return slopeDy;
  }

  double getSlopeDz() {
    return slopeDz;
  }

  /**
   * On the ground the location is tied to this node state; otherwise it is a fixed random point on
   * the node's level.
   */
  PointArea createLocation(boolean onTheGround) {
    return onTheGround ? new PedLocationAreaNodePoint(getLocation().getLevel(), this) : createRandomLocation();
  }

  PointArea createRandomLocation() {
    return new PointArea(getLocation().getLevel(), randomPoint());
  }

  Point randomPoint() {
    return getLocation().getRandomPoint(getSettings());
  }

  /**
   * Picks an index uniformly from 0 to size - 1; the list is untyped, so the element is cast.
   * Returns null when the node has no attractors.
   */
  Attractor randomAttractor() {
    List<?> attractors = areaNode.getAttractors();
    if (attractors.isEmpty()) {
      return null;
    } else {
      return (Attractor) attractors.get(getSettings().uniform_discr(0, attractors.size() - 1));
    }
  }

  /**
   * Returns the first attractor with no agents, in the node's attractor order because the map is
   * insertion-ordered. Returns null when the map was never built (no attractors) or when every
   * attractor is taken.
   */
  Attractor findFreeAttractor() {
    if (attractorAgents == null) {
      return null;
    }
    for (Map.Entry<Attractor, AttractorAgents> e : attractorAgents.entrySet()) {
      if (e.getValue().isEmpty()) {
        return e.getKey();
      }
    }
    return null;
  }

  /**
   * Reports an internal error through the settings when the grid is used while social distance is
   * disabled, since the grid is then never built.
   */
  void checkSocialDistance() {
    if (!getSettings().enableSocialDistance) {
      getSettings().error("Internal error: social distance grid requested with social distance disabled");
    }
  }

  /**
   * Uses the centre of a free grid cell, or falls back to a random point in the polygon when every
   * cell is occupied.
   */
  Point findFreePoint() {
    checkSocialDistance();
    Point free = socialDistanceGrid.findFreePoint();
    return free == null ? randomPoint() : free;
  }

  /**
   * The attractor must be one of this node's attractors, because only those are keys in
   * attractorAgents; the map exists only when the node has attractors.
   */
  void addAgentToAttractor(Attractor free, Agent agent) {
    attractorAgents.get(free).add(agent);
  }

  void removeAgentFromAttractor(Attractor attractor, Agent agent) {
    attractorAgents.get(attractor).remove(agent);
  }

  /**
   * Marks every cell within social distance plus the agent's radius of p as occupied by the agent.
   */
  void addToGrid(Point p, Agent agent) {
    checkSocialDistance();
    socialDistanceGrid.addAgent(p, agent);
  }

  void removeFromGrid(Agent agent) {
    checkSocialDistance();
    socialDistanceGrid.removeAgent(agent);
  }

  /**
   * Stale agents are removed before re-entry so an agent that moved out is not counted. Agents
   * still inside are added again without effect because the set ignores duplicates, but their
   * height and speed bounds are refreshed on every call.
   */
  void updateAgents() {
    removeStaleAgents();
    for (Agent agent : getContext().getAgents()) {
      enterAgent(PedExtension.findExtension(agent));
    }
  }

  /**
   * An agent leaves this node when its level changed, its settings are null, or neither its cell
   * entry covers the node nor its position lies inside. Only when it is in no other node are its
   * speed bounds cleared and, if it is still on this node's level, its height reset to the level.
   */
  private void removeStaleAgents() {
    for (Iterator<Agent> iterator = agentsInside.iterator(); iterator.hasNext(); ) {
      Agent agent = iterator.next();
      PedExtension ext = PedExtension.findExtension(agent);
      // A null settings object is treated like a level change; in that case outOfNode stays true,
      // so exit handling also runs once the agent is in no other node.
      boolean levelChanged = ext.getSettings() == null || areaNode.getLevel() != agent.getLevel();
      boolean outOfNode = true;
      if (!levelChanged) {
        ConstraintGridCell.AreaEntry localEntry = ext.getConstraintCell().getAreaEntry(areaNode);
        outOfNode = localEntry == null || !(localEntry.covers || location.contains(ext.getPosition()));
      }
      if (levelChanged || outOfNode) {
        // Removal goes through the iterator so agentsInside can be modified during the loop.
        iterator.remove();
        ext.getAreaNodes().remove(areaNode);
      }
      // outOfNode keeps its initial true value when the level changed. exitToLevel then resets the
      // speed bounds, but it resets the height only if the agent is still on this node's level.
      if (outOfNode && ext.getAreaNodes().isEmpty()) {
        exitToLevel(ext);
      }
    }
  }

  void enterAgent(PedExtension ext) {
    ConstraintGridCell.AreaEntry localEntry = ext.getConstraintCell().getAreaEntry(areaNode);
    // the agent is within this node
    if (localEntry != null && (localEntry.covers || location.contains(ext.getPosition()))) {
      // add returns false for an agent already inside, so the node is added to the agent's node
      // set only on first entry; ground placement and the speed limit still run on every call.
      if (agentsInside.add(ext.getAgent())) {
        ext.getAreaNodes().add(areaNode);
      }
      placeOnGround(ext);
      applySpeedLimit(ext);
    }
  }

  private void placeOnGround(PedExtension ext) {
    // The height comes from the node's surface at the agent's x and y; the animation position is
    // updated afterwards so the drawn figure matches the new height.
    ext.setZ(areaNode.getZ(ext.getPosition().x, ext.getPosition().y));
    ext.updateAnimationPosition();
  }

  private void exitToLevel(PedExtension ext) {
    if (ext.getAgent().getLevel() == areaNode.getLevel()) {
      ext.setZ(areaNode.getLevel().getZ());
    }
    // Clears any speed limit and velocity divisor that were set by applySpeedLimit.
    ext.getDynamics().getBounds().reset();
  }

  /**
   * Infinite max speeds leave the bounds unchanged. On a slope, the velocity divisor takes the
   * slope scale.
   */
  private void applySpeedLimit(PedExtension ext) {
    PedBounds bounds = ext.getDynamics().getBounds();
    if (areaNode.isSpeedRestricted()) {
      double maxSpeed = areaNode.getMaxSpeed(AgentConstants.MPS);
      if (Double.isFinite(maxSpeed)) {
        bounds.setLimited(true);
        bounds.setMaxValue(maxSpeed);
      }
    }
    if (areaNode.getSlope() != null) {
      bounds.getVelocityDivisor().set(getSlopeScale());
    }
  }

  private void createSocialGrid() {
    // The fixed 0.5 m cell size is converted to the level's pixels before the grid is laid over
    // the polygon's bounds.
    socialDistanceGrid =
        new PedSocialDistanceGrid(getContext().toPixels(SOCIAL_GRID_CELL_SIZE, AgentConstants.METER), getLocation());
  }

  PedSocialDistanceGrid getSocialGrid() {
    return socialDistanceGrid;
  }

  private void createAttractorStates() {
    // The map stays null for nodes without attractors; findFreeAttractor checks for that.
    if (areaNode.getAttractors().isEmpty()) {
      return;
    }
    attractorAgents = new LinkedHashMap<Attractor, AttractorAgents>();
    for (Attractor attractor : areaNode.getAttractors()) {
      attractorAgents.put(attractor, new AttractorAgents());
    }
  }

  private void computeSlope() {
    Slope slope = areaNode.getSlope();
    if (slope == null) {
      slopeDx = 1;
      slopeDy = 0;
      slopeDz = 0;
      return;
    }
    double dx = slope.getDx();
    double dy = slope.getDy();
    double dz = slope.getDz();
    // A line slope gives a direction vector that is normalised here; for example (3, 0, 4) becomes
    // (0.6, 0, 0.8).
    if (slope.getType() == SlopeType.SLOPE_TYPE_LINE) {
      double size = Math.sqrt(dx * dx + dy * dy + dz * dz);
      dx = dx / size;
      dy = dy / size;
      dz = dz / size;
    } else {
      // Otherwise the direction is built from a horizontal angle and a vertical angle. With a
      // vertical angle of 0 the general formula gives the same flat unit vector.
      double hAngle = slope.getHorizontalAngle();
      double vAngle = slope.getVerticalAngle();
      if (vAngle == 0) {
        dx = Math.cos(hAngle);
        dy = Math.sin(hAngle);
        dz = 0;
      } else {
        dx = Math.cos(hAngle) * Math.cos(vAngle);
        dy = Math.sin(hAngle) * Math.cos(vAngle);
        dz = Math.sin(vAngle);
      }
    }
    this.slopeDx = dx;
    this.slopeDy = dy;
    this.slopeDz = dz;
    // A rotated rectangular node rotates only the horizontal part of the direction. For example, a
    // rotation of π/2 turns (0.6, 0) into (0, 0.6), and dz is left unchanged.
    if (areaNode instanceof RectangularNode) {
      double rotation = ((RectangularNode) areaNode).getRotation();
      if (rotation != 0) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double newDx = this.slopeDx * cos - this.slopeDy * sin;
        double newDy = this.slopeDx * sin + this.slopeDy * cos;
        this.slopeDx = newDx;
        this.slopeDy = newDy;
      }
    }
    // The scale is the cosine of the slope's inclination; for (0.6, 0, 0.8) it is 0.6 / 1.0 = 0.6.
    // applySpeedLimit uses it as the velocity divisor.
    double horizontalSize = Math.sqrt(this.slopeDx * this.slopeDx + this.slopeDy * this.slopeDy);
    double totalSize = Math.sqrt(this.slopeDx * this.slopeDx + this.slopeDy * this.slopeDy + this.slopeDz * this.slopeDz);
    double scale = horizontalSize / totalSize;
    this.slopeScale.set(Math.abs(scale), Math.abs(scale));
  }

  PedAreaNodeState(LevelNavigator context, AreaNode<Agent> area) {
    this.context = context;
    this.areaNode = area;
    // context must already be set here, because getSettings reads it. location must be set before
    // createSocialGrid, which builds the grid over it.
    this.location = (PolygonArea)getSettings().getLocations().getLocation(areaNode);
    context.getAvoidanceField().addAreaNode(area);
    if (getSettings().enableSocialDistance) {
      createSocialGrid();
    }
    createAttractorStates();
    computeSlope();
  }

  /**
   * Agents occupying one attractor. Because it is a list, the same agent can appear twice, and
   * remove drops only the first occurrence.
   */
  private class AttractorAgents implements Serializable {

    AttractorAgents() {
      agents = new LinkedList<Agent>();
    }

    void add(Agent agent) {
      agents.add(agent);
    }

    void remove(Agent agent) {
      agents.remove(agent);
    }

    boolean isEmpty() {
      return agents.isEmpty();
    }

    private List<Agent> agents;
    private static final long serialVersionUID = 1L;
  }

  private final Vector2D slopeScale = new Vector2D(1, 1);
  private double slopeDx;
  private double slopeDy;
  private double slopeDz;

  /**
   * Grid cell edge length in meters; createSocialGrid converts it to pixels.
   */
  private final double SOCIAL_GRID_CELL_SIZE = 0.5;

  /* Social Distancing */
  private PedSocialDistanceGrid socialDistanceGrid;
  /**
   * Null when the node has no attractors; otherwise it has one entry per attractor, in the node's
   * order.
   */
  private Map<Attractor, AttractorAgents> attractorAgents;
  /**
   * Insertion-ordered, so removeStaleAgents visits agents in the order they entered.
   */
  private Set<Agent> agentsInside = new LinkedHashSet<Agent>();

  private static final long serialVersionUID = 1L;
}
