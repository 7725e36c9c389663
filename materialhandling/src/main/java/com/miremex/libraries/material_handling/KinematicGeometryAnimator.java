/*
 * Shape animator whose constructor, lifecycle methods, update and group setter all do nothing; it
 * does not keep the settings or agent it is given.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.ShapeGroup;

public class KinematicGeometryAnimator implements ShapeAnimator2 {

    public KinematicGeometryAnimator(MHLSettings settings, Agent agent) {

    }

    void initialize() {
    }

    @Override
    public void update() {
    }

    @Override
    public void setGroup(ShapeGroup group) {
    }

    void dispose() {
    }
}
