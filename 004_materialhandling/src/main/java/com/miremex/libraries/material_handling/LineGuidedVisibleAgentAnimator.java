/*
 * Draws one small oval for each agent that a line-guided agent's vision processor reports as
 * visible, keeping only those whose route-based flag matches this animator's own flag. show()
 * creates a pool of ovals, fills it and attaches it to the current group. update() refreshes that
 * pool only while it exists, and hide() detaches it and drops it. setGroup moves any existing
 * ovals from the old group to the new one.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.libraries.modules.core.Animator;
import com.miremex.libraries.modules.core.FilteredIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LineGuidedVisibleAgentAnimator implements Animator {
    private static final long VERSION = 1L;

    @MireMexCustomSerialization
    private final transient MHLSettings settings;

    @MireMexCustomSerialization
    private final transient Agent agent;

    @MireMexCustomSerialization
    private transient ShapeGroup group;

    /**
     * A null list means hidden; update() and hide() use this as the shown/hidden state.
     */
    private List<ShapeOval> ovals;

    private boolean routeBased;

    LineGuidedVisibleAgentAnimator(MHLSettings settings, Agent agent, boolean routeBased) {
        this.settings = settings;
        this.agent = agent;
        this.routeBased = routeBased;
    }

    Agent getAgent() {
        return agent;
    }

    @Override
    public void setGroup(ShapeGroup group) {
        // Returning early for the same group avoids removing the ovals and adding them back.
        if (this.group == group) {
            return;
        }

        // remove from previous
        if (this.group != null && ovals != null) {
            ovals.forEach(p -> this.group.remove(p));
        }

        // insert into new one
        this.group = group;
        if (this.group != null && ovals != null) {
            ovals.forEach(group::add);
        }
    }

    @Override
    public void update() {
        if (ovals == null) {
            return;
        }
        applyAgent(agent, true);
    }

    private void applyAgent(Agent agent, boolean addToGroup) {
        MovableExtension extension = MovableExtension.getExtension(agent);
        // Agents with no movable extension, or whose behavior is not line-guided movement data,
        // draw nothing, and the existing ovals keep their last state.
        if (extension == null) {
            return;
        }

        MovableBehavior behavior = extension.getBehavior();
        if (behavior instanceof LineGuidedMovementData data) {
            applyMovement(data, addToGroup);
        }
    }

    private void applyMovement(LineGuidedMovementData movement, boolean addToGroup) {
        Iterator<LineGuidedVisionProcessor.VisibleAgent> it = movement.getVisionProcessor().getVisibleAgents();
        it = new FilteredIterator<>(it, v -> v.isRouteBased() == routeBased);
        int index = 0;
        while (it.hasNext()) {
            LineGuidedVisionProcessor.VisibleAgent visible = it.next();
            Position position = visible.getAgent().getPosition();
            boolean moving = visible.getMovementState().isMoving();
            boolean blocked = visible.isBlocked();

            // The pool only grows, one oval when index reaches its size; it never shrinks. For
            // example, 5 visible agents followed by 3 leaves ovals 3 and 4 hidden but kept.
            if (index == ovals.size()) {
                ShapeOval oval = new ShapeOval();
                oval.setRadius(2);
                oval.setLineWidth(1);
                oval.setLineColor(ColorConstants.red);
                ovals.add(oval);
                // show() passes false here because it adds the whole list to the group afterwards;
                // adding here as well would add each new oval twice.
                if (addToGroup && group != null) {
                    group.add(oval);
                }
            }

            ShapeOval oval = ovals.get(index);
            oval.setVisible(true);
            // A lime outline means moving and a red one means stopped; a red fill marks a blocked
            // agent, and a null fill leaves unblocked ones unfilled.
            oval.setLineColor(moving ? ColorConstants.lime : ColorConstants.red);
            oval.setFillColor(blocked ? ColorConstants.red : null);
            oval.setPos(position);

            index++;
        }

        // Ovals left over from an earlier, larger set of visible agents are hidden rather than
        // removed.
        for (int i = index; i < ovals.size(); i++) {
            ovals.get(i).setVisible(false);
        }
    }

    void show() {
        if (ovals != null) {
            return;
        }

        ovals = new ArrayList<>();
        applyAgent(agent, false);

        // add them
        if (group != null) {
            ovals.forEach(p -> group.add(p));
        }
    }

    void hide() {
        if (ovals == null) {
            return;
        }

        if (group != null) {
            ovals.forEach(p -> group.remove(p));
        }

        // reset state for add/remove
        ovals = null;
    }

    void dispose() {
        hide();
    }
}
