// Stand-in for the simulation engine (host): Level.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeDrawMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.Serializable;

public class Level implements Serializable {
    private final Agent owner;
    private final String name;
    private final double z;
    private final List<LevelElement> elements = new ArrayList<>();
    private boolean initialized;

    public Level(Agent owner, String name, ShapeDrawMode drawMode, double z, boolean visible, boolean showInterior) {
        this.owner = owner;
        this.name = name;
        this.z = z;
    }

    public Agent getOwner() {
        return owner;
    }

    /** Coordinates of the level's elements are in pixels of this agent's space. */
    public Agent getSpace() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public double getZ() {
        return z;
    }

    /** Height of the level's floor at (x, y): the stand-in's levels are flat, so it is {@link #getZ()}. */
    public double getZ(double x, double y) {
        return getZ();
    }

    public void addAll(LevelElement... elements) {
        this.elements.addAll(Arrays.asList(elements));
    }

    /**
     * Makes the elements part of this level (owner and level set), and connects the paths of each
     * network to its nodes. Runs once.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        for (LevelElement e : elements) {
            if (e instanceof MarkupShape) {
                MarkupShape shape = (MarkupShape) e;
                if (shape.getOwner() == null) {
                    shape.setOwner(owner);
                }
                shape.setLevel_xjal(this);
            }
            if (e instanceof Network) {
                ((Network) e).initialize(owner, this);
            }
        }
    }

    private <T> List<T> elementsOf(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (LevelElement e : elements) {
            if (type.isInstance(e)) {
                result.add(type.cast(e));
            }
        }
        return result;
    }

    public List<Obstacle> getObstacles() {
        return elementsOf(Obstacle.class);
    }

    public List<LevelGate> getGates() {
        return elementsOf(LevelGate.class);
    }

    public List<Lift> getLifts() {
        return elementsOf(Lift.class);
    }

    public List<Network> getNetworks() {
        return elementsOf(Network.class);
    }

    public List<ConveyorNetwork> getConveyorNetworks() {
        return elementsOf(ConveyorNetwork.class);
    }

    /** The markup elements placed on the level itself (those of its networks are the networks'). */
    public List<MarkupShape> getMarkups() {
        return elementsOf(MarkupShape.class);
    }

    public List<RailwayNetwork> getRailwayNetworks() {
        return elementsOf(RailwayNetwork.class);
    }

    /** The level's density map of this type and basis, or null. */
    public DensityMap getDensityMap(DensityMapType type, DensityMapBasisType basisType) {
        for (DensityMap map : elementsOf(DensityMap.class)) {
            if (map.getType() == type && map.getBasisType() == basisType) {
                return map;
            }
        }
        return null;
    }

    /** The level's grid-based density map of this kind (pedestrian markup names the kind), or null. */
    public DensityMap getDensityMap(com.miremex.engine.markup.DensityMapType type) {
        return getDensityMap(DensityMapType.valueOf(type.name()), DensityMapBasisType.SPACE);
    }

    /** Area nodes placed on the level itself (not in a network). */
    public List<AreaNode<?>> getAreas() {
        List<AreaNode<?>> result = new ArrayList<>();
        elementsOf(AreaNode.class).forEach(result::add);
        return result;
    }

    public List<ServiceBase<?>> getServices() {
        List<ServiceBase<?>> result = new ArrayList<>();
        elementsOf(ServiceBase.class).forEach(result::add);
        return result;
    }

    /** The smallest rectangle holding all markup elements of the level. */
    public BoundingRectangle getBoundingRectangle() {
        BoundingRectangle r = new BoundingRectangle();
        elementsOf(MarkupShape.class).forEach(e -> e.addBounds(r));
        return r;
    }

    @Override
    public String toString() {
        return name;
    }
}
