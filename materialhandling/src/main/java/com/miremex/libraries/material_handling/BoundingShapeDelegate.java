/*
 * Agent delegate that keeps an oriented bounding box in line with its agent. setShape and every
 * updatePosition copy the agent's position and size onto the box, converting meters to pixels
 * through the agent's space.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.libraries.modules.core.IIntersectableShape;

class BoundingShapeDelegate extends ExtEntityDelegate<ExtEntity> {
    private static final long serialVersionUID = 1L;

    private IIntersectableShape shape;

    BoundingShapeDelegate(Agent e) {
        super(e);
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
        Agent space = getAgent().getSpace();
        // With no shape, or while the agent has no space, nothing is synced, and the box keeps its
        // old values until the next updatePosition.
        if (this.shape == null || space == null) return;

        if (this.shape instanceof ObbShape) {
            ObbShape obb = (ObbShape)this.shape;
            obb.setPosition(getAgent().getPosition());
            // The agent's length becomes the box width and its width becomes the box height. For
            // example, an agent 2 m long and 1 m wide gives a box 2 m wide and 1 m high, each
            // converted to pixels.
            obb.setWidth(space.toPixels(getLength(AgentConstants.METER), AgentConstants.METER));
            obb.setHeight(space.toPixels(getWidth(AgentConstants.METER), AgentConstants.METER));
        } else {
            throw new RuntimeException("Internal error: unsupported bounding shape");
        }
    }

    public static BoundingShapeDelegate get(Agent obj) {
        return (BoundingShapeDelegate)obj.ext(BoundingShapeDelegate.class);
    }

    public static BoundingShapeDelegate find(Agent obj) {
        return (BoundingShapeDelegate)obj.tryExt(BoundingShapeDelegate.class);
    }
}
