// Stand-in for the simulation engine (host): MarkupShape.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;

public abstract class MarkupShape extends AbstractMarkup implements LevelElement {
    private Agent owner;
    private String name;
    private Level level;
    protected double x, y, z;

    /** The agent whose space holds this shape; {@link Level#initialize()} sets it to the level's owner when unset. */
    public Agent getOwner() {
        return owner;
    }

    public void setOwner(Agent owner) {
        this.owner = owner;
    }

    /** Coordinates are in pixels of this agent's space. */
    public Agent getSpace() {
        return owner;
    }

    public String getName() {
        return name != null ? name : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name with the full name of the agent that holds the shape before it. */
    public String getFullName() {
        return owner == null ? getName() : owner.getFullName() + "." + getName();
    }

    public Level getLevel() {
        return level;
    }

    void setLevel_xjal(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Height of the level the shape stands on. */
    public double getOutsideLevelZ() {
        return getLevel() == null ? 0 : getLevel().getZ();
    }

    /** {@code pixels} of this shape's space in {@code units} (as they are while the shape has no space). */
    double toUnits(double pixels, LengthUnits units) {
        return getSpace() == null ? pixels : getSpace().toLengthUnits(pixels, units);
    }

    /** Adds the shape's points to {@code r}. */
    void addBounds(BoundingRectangle r) {
        r.add(x, y);
    }

    /** Reports an error in this markup element: throws it; returned so {@code throw error(...)} compiles. */
    public RuntimeException error(String message) {
        throw new RuntimeException(message);
    }

    @Override
    public String toString() {
        return getName();
    }
}
