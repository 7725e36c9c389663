// Stand-in for the simulation engine (host): AreaNode.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import java.util.ArrayList;
import java.util.List;

public abstract class AreaNode<T extends Agent> extends Node {
    private boolean accessRestricted;
    private boolean speedRestricted;
    private PositionChoiceMode positionChoiceMode = PositionChoiceMode.POSITION_CHOICE_ARRANGED;
    private final List<Attractor> attractors = new ArrayList<>();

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

    public boolean isSpeedRestricted() {
        return speedRestricted;
    }

    public void setSpeedRestricted(boolean speedRestricted) {
        this.speedRestricted = speedRestricted;
    }
}
