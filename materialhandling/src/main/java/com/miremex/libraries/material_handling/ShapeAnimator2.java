package com.miremex.libraries.material_handling;

import com.miremex.engine.presentation.ShapeGroup;

import com.miremex.libraries.modules.core.Animator;

/**
 * Implementations are Serializable, so they are stored with the model state.
 */
interface ShapeAnimator2 extends Animator {

    /**
     * Sets the group used by the animation.
     *
     * @param group animation group.
     */
    void setGroup(ShapeGroup group);

    /**
     * Updates animation state.
     */
    void update();

}
