// Stand-in for the simulation engine (host): ShapeTopLevelPresentationGroup.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;

public class ShapeTopLevelPresentationGroup extends ShapeGroup {
    private final Configuration3D configuration3D = new Configuration3D();

    /** A top-level group at (x, y, z) holding the given contents (its shapes become members). */
    public ShapeTopLevelPresentationGroup(Agent owner, boolean ismodelElementsVisible, double x, double y, double z, double rotation, Object... contents) {
        super(owner);
        setPos(x, y);
        addShapes(contents);
    }

    /** Fills a group made before its contents existed. */
    public void initialize_xjal(boolean isPublic, boolean ismodelElementsVisible, Object... contents) {
        addShapes(contents);
    }

    public Configuration3D getConfiguration3D() {
        return configuration3D;
    }
}
