/*
 * Holds an intersectable bounding shape for an agent and keeps it matched to the agent's
 * placement. The shape is resized and moved when it is set and again after each position update.
 * Only an oriented box is handled; any other shape makes the sync throw.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.libraries.modules.core.IIntersectableShape;

/**
 * @exclude
 */
class BoundingShapeDelegate extends ExtEntityDelegate<ExtEntity> {

    private static final long serialVersionUID = 1L;

    private IIntersectableShape shape;

    BoundingShapeDelegate(Agent agent) {
        super(agent);
    }

    IIntersectableShape getShape() {
        syncRotation();
        return shape;
    }

    void setShape(IIntersectableShape shape) {
        this.shape = shape;
        syncShape();
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    @Override
    public void updatePosition() {
        super.updatePosition();
        syncShape();
    }


    private void syncRotation() {
        getAgent().getRotation();
    }

    private void syncShape() {
        final Agent space = getAgent().getSpace();
        // With no shape yet, or before the agent is placed in a space, there is nothing to convert
        // to pixels, so the sync is skipped until a later set or position update.
        if (shape == null || space == null) {
            return;
        }

        if (shape instanceof OrientedBox) {
            final OrientedBox box = (OrientedBox) shape;
            box.setPosition(getAgent().getPosition());
            // The agent's metric length becomes the box width and its metric width the box height,
            // both turned into pixels by the space's scale; for example, at 10 px per meter a 2 m
            // long agent gives a 20 px wide box.
            box.setWidth(space.toPixels(getLength(AgentConstants.METER), AgentConstants.METER));
            box.setHeight(space.toPixels(getWidth(AgentConstants.METER), AgentConstants.METER));
        } else {
            // Any shape type other than an oriented box fails on set or on the next position
            // update, not when it is first read.
            throw new RuntimeException("Internal error: unsupported bounding shape");
        }
    }

    public static BoundingShapeDelegate ofAgent(Agent agent) {
        return agent.ext(BoundingShapeDelegate.class);
    }

    public static BoundingShapeDelegate ofAgentOrNull(Agent agent) {
        return agent.tryExt(BoundingShapeDelegate.class);
    }
}
