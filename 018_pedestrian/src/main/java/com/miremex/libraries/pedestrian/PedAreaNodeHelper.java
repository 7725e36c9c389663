/*
 * Keeps per-area state for pedestrians inside one area node and applies it to them. The
 * constructor registers the node, builds the social distance grid when enabled, maps each
 * attractor to its occupants and derives a slope direction and speed scale. updateAgents first
 * drops agents that left the area or level, then lets every pedestrian of the model re-enter,
 * which sets its height from the node and applies speed limits and slope scaling.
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

// Tracks pedestrians inside an area node: elevation, speed limit, slope,
// attractors and the social distance grid
class PedAreaNodeHelper implements Serializable {
    private static final long serialVersionUID = 1L;

	/**
	 * Cell size of the social distance grid, in meters.
	 */
	private final double gridRadius = 0.5;

    @MireMexCustomSerialization
    private final transient PedModel model;

    @MireMexCustomSerialization
    private final transient AreaNode<Agent> areaNode;

    private final AreaLocation location;

	/**
	 * Null when the area node has no attractors; entries follow the node's attractor order.
	 */
	private Map<Attractor, AttractorAgents> attractorAgents;

	private SocialDistanceGrid socialGrid;

	/**
	 * Horizontal share of the slope direction; stays 1, 1 when the node has no slope.
	 */
	private final PedScale scale = new PedScale(1.0, 1.0);

	private double slopeX;
	private double slopeY;
	private double slopeZ;

	/**
	 * Agents currently counted inside; insertion-ordered, duplicates ignored.
	 */
	private Set<Agent> agents = new LinkedHashSet<>();

    PedAreaNodeHelper(PedModel model, AreaNode<Agent> areaNode) {
        this.model = model;
        this.areaNode = areaNode;
        // The location must be set before createSocialGrid, which builds the grid over it.
        location = (AreaLocation) getSettings().getLocations().getLocation(areaNode);

		model.getAreaNodeRegistry().register(areaNode);

        if (getSettings().enableSocialDistance) {
            createSocialGrid();
        }
        createAttractorMap();
		computeSlopeDirection();
	}

    PedSettings getSettings() {
        return model.getSettings();
    }

    PedModel getModel() { return model; }

    AreaNode<Agent> getAreaNode() {
        return areaNode;
    }

    AreaLocation getLocation2() {
        return location;
    }

	PedScale getScale() {
		return scale;
	}

	double getSlopeX() {
		return slopeX;
	}

	double getSlopeY() {
		return slopeY;
	}

	double getSlopeZ() {
		return slopeZ;
	}

	AttractorLocation getRandomPosition(boolean ignoreAreaAttractors) {
		if (ignoreAreaAttractors) {
			return new PedLocationAreaNodePoint(getLocation2().getLevel(), this);
		} else {
			return getRandomPositionInArea();
		}
	}

	AttractorLocation getRandomPositionInArea() {
		return new AttractorLocation(getLocation2().getLevel(), getRandomPoint2());
	}

	Point getRandomPoint2() {
		return getLocation2().getRandomPoint(getSettings());
	}

	Attractor randomAttractor() {
		// No attractors gives null; otherwise the index comes from uniform_discr between 0 and the
		// last index.
		List<Attractor> attractors = (List<Attractor>) (List) areaNode.getAttractors();
		if (attractors.isEmpty()) {
			return null;
		} else {
			return attractors.get(getSettings().uniform_discr(0, attractors.size() - 1));
		}
	}

	Attractor findFreeAttractor() {
		if (attractorAgents == null) {
			return null;
		}

        // First attractor in the node's order with no agents; null when all are taken.
        for (Map.Entry<Attractor, AttractorAgents> attractor : attractorAgents.entrySet()) {
            if (attractor.getValue().isEmpty2()) {
                return attractor.getKey();
            }
        }

		return null;
	}

	void checkSocialDistanceEnabled() {
        if (!getSettings().enableSocialDistance) {
            getSettings().error("Internal error: social distance grid requested with social distance disabled");
        }
	}

	Point nextGridPoint() {
        checkSocialDistanceEnabled();

		// Free cells are kept shuffled, so the first one is a random free cell; with none free, a
		// random point in the area is used.
		Point point = socialGrid.getFreeCellPoint();

		if (point == null) {
			point = getRandomPoint2();
		}

		return point;
	}

	void enterAttractor(Attractor attractor, Agent agent) {
		// The attractor must be one of this node's attractors, or the lookup yields null.
		attractorAgents.get(attractor).addAgent(agent);
	}

	void leaveAttractor(Attractor attractor, Agent agent) {
		attractorAgents.get(attractor).removeAgent(agent);
	}

	void addToGrid(Point point, Agent agent) {
        checkSocialDistanceEnabled();
		socialGrid.addAgent(point, agent);
	}

	void removeFromGrid(Agent agent) {
		checkSocialDistanceEnabled();
		socialGrid.removeAgent(agent);
	}

	void updateAgents() {
		removeStaleAgents();

		for (Agent agent : getModel().getPedestrians()) {
			enterArea(PedExtension.of(agent));
		}
	}

	private void removeStaleAgents() {
		Iterator<Agent> it = agents.iterator();
		while (it.hasNext()) {
			Agent agent = it.next();
			PedExtension ext = PedExtension.of(agent);

			// Agents whose settings are gone or who are on another level are dropped without being
			// reset.
			boolean remove = ext.getSettings() == null || areaNode.getLevel() != agent.getLevel();

			boolean outside = false;

			if (!remove) {
				// agent has left the area
				AttractorRegistry.AttractorEntry info = ext.getAttractorRegistry().getEntry(areaNode);
				// Without a registry entry, or neither flagged inside nor within the location, the
				// agent has left.
				if (info == null || (!info.inside && !location.contains(ext.getPosition()))) {
					outside = true;
					remove = true;
				}
			}

			if (remove) {
				it.remove();
				ext.getAreaNodes().remove(areaNode);
			}

			// Only agents that walked out and are in no other area node drop back to the level
			// height with reset steering.
			if (outside && ext.getAreaNodes().isEmpty()) {
				resetAgentToLevel(ext);
			}
		}
	}

	void enterArea(PedExtension ext) {
		AttractorRegistry.AttractorEntry info = ext.getAttractorRegistry().getEntry(areaNode);

		if (info != null) {
			if (info.inside || location.contains(ext.getPosition())) {
				// add fails for agents already counted, so the node is added to the agent's list
				// once; height, speed and slope are still applied on every call.
				if (agents.add(ext.getAgent())) {
					ext.getAreaNodes().add(areaNode);
				}

				placeAgentOnZ(ext);
				applySpeedAndSlope(ext);
			}
		}
	}

	private void placeAgentOnZ(PedExtension ext) {
		double z = areaNode.getZ(ext.getPosition().x, ext.getPosition().y);
		ext.setZ(z);
		ext.updateLocation();
	}

	private void resetAgentToLevel(PedExtension ext) {
		double z = areaNode.getLevel().getZ();
		ext.setZ(z);
		ext.getMovement().getSteering().reset();
	}

	private void applySpeedAndSlope(PedExtension ext) {
		PedSteering steering = ext.getMovement().getSteering();
		if (areaNode.isSpeedRestricted()) {
			double limit = areaNode.getMaxSpeed(AgentConstants.MPS);
			// An infinite limit leaves the steering's speed restriction untouched.
			if (Double.isFinite(limit)) {
				steering.setSpeedRestricted(true);
				steering.setMaxSpeed(limit);
			}
		}
		if (areaNode.getSlope() != null) {
			steering.getScales().add(getScale());
		}
	}

	private void createSocialGrid() {
		this.socialGrid = new SocialDistanceGrid(getModel().toSpaceLength(gridRadius, AgentConstants.METER), getLocation2());
	}

	SocialDistanceGrid getSocialGrid() {
		return socialGrid;
	}

	private void createAttractorMap() {
		if (areaNode.getAttractors().isEmpty()) {
			return;
		}

		attractorAgents = new LinkedHashMap<>();
        for (Attractor attractor : (List<Attractor>) (List) areaNode.getAttractors()) {
            attractorAgents.put(attractor, new AttractorAgents());
        }
	}

	private void computeSlopeDirection() {
		Slope slope = areaNode.getSlope();
		if (slope == null) {
			slopeX = 1.0;
			slopeY = 0.0;
			slopeZ = 0.0;
			return;
		}

		double dx = slope.getDx();
		double dy = slope.getDy();
		double dz = slope.getDz();

		// Line slopes normalize the given vector; other types build a unit vector from horizontal
		// angle phi and vertical angle theta. Example: line (3, 0, 4) becomes (0.6, 0, 0.8).
		if (slope.getType() == SlopeType.SLOPE_TYPE_LINE) {
			double norm = Math.sqrt(dx*dx + dy*dy + dz*dz);
			dx /= norm;
			dy /= norm;
			dz /= norm;
		} else {
			double phi = slope.getHorizontalAngle();
			double theta = slope.getVerticalAngle();
			if (theta == 0.0) {
				dx = Math.cos(phi);
				dy = Math.sin(phi);
				dz = 0.0;
			} else {
				dx = Math.cos(phi) * Math.cos(theta);
				dy = Math.sin(phi) * Math.cos(theta);
				dz = Math.sin(theta);
			}
		}

		slopeX = dx;
		slopeY = dy;
		slopeZ = dz;

		// rotate around z
		if (areaNode instanceof RectangularNode) {
			RectangularNode node = (RectangularNode) areaNode;
			double rot = node.getRotation();
			if (rot != 0.0) {
				double cos = Math.cos(rot);
				double sin = Math.sin(rot);
				double tmp = slopeX*cos - slopeY*sin;
				slopeY = slopeX*sin + slopeY*cos;
				slopeX = tmp;
			}
		}

		// apply slope adjustment
		double slopeXY = Math.sqrt(slopeX * slopeX + slopeY * slopeY);
		double slope3d = Math.sqrt(slopeX * slopeX + slopeY * slopeY + slopeZ * slopeZ);
		// Scale is the horizontal part over the full length: (0.6, 0, 0.8) gives 0.6 / 1 = 0.6 on
		// both axes, and a flat slope gives 1.
		double f = slopeXY / slope3d;
		scale.set(Math.abs(f), Math.abs(f));
	}

    /**
     * Agents at one attractor; an empty list marks the attractor free for findFreeAttractor.
     */
    private class AttractorAgents implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Agent> agents = new LinkedList<>();

		AttractorAgents() {
		}

        void addAgent(Agent agent) {
            agents.add(agent);
        }

        void removeAgent(Agent agent) {
            // Removes one occurrence of the agent.
            agents.remove(agent);
        }

		boolean isEmpty2() {
			return agents.isEmpty();
		}
    }
}
