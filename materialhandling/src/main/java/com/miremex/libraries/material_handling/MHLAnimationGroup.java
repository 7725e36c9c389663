/*
 * Holds ShapeAnimator2 instances inside a shape group attached to an agent's presentation. Each
 * time the group's dynamic properties are updated, every registered animator is updated first, in
 * insertion order, and then the group itself is updated.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.presentation.ShapeGroup;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

class MHLAnimationGroup extends ShapeGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient List<ShapeAnimator2> animations;

    /**
     * The agent's presentation shape must already exist, because the constructor adds this group
     * to it at once.
     */
    MHLAnimationGroup(Agent agent) {
        super(agent);
        animations = new LinkedList<>();
        agent.getPresentationShape().add(this);
    }

    @Override
    public void updateDynamicProperties() {
        animations.forEach(ShapeAnimator2::update);
        super.updateDynamicProperties();
    }

    /**
     * Adding and removing also set or clear the animator's group, so that reference stays in step
     * with list membership.
     */
    void addAnimation(ShapeAnimator2 animator) {
        this.animations.add(animator);
        animator.setGroup(this);
    }

    void removeAnimation(ShapeAnimator2 animator) {
        this.animations.remove(animator);
        animator.setGroup(null);
    }
}
