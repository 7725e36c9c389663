package com.miremex.libraries.material_handling;

import com.miremex.engine.presentation.ShapeGroup;

import java.io.Serializable;

/**
 * Implementations are Serializable, so they are stored with the model state.
 */
interface ShapeAnimator2 extends Serializable {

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
