// Stand-in for the simulation engine (host): ShapeModelElementsGroup.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;

public class ShapeModelElementsGroup extends ShapeGroup {
    private double iconOffsetX, iconOffsetY;

    /** The icon group of an agent type: its element descriptors and contents (its shapes become members). */
    public ShapeModelElementsGroup(Agent owner, Object[] descriptors, Object... contents) {
        super(owner);
        addShapes(contents);
    }

    /** Fills an icon group made before its contents existed. */
    public void initialize_xjal(ModelElementDescriptor[] descriptors, boolean isPublic, boolean isVisible, Object... contents) {
        addShapes(contents);
    }

    public void setIconOffsets(double x, double y) {
        this.iconOffsetX = x;
        this.iconOffsetY = y;
    }
}
