/*
 * Attaches an intersectable bounding shape to an agent and rewrites the shape's position and size
 * from the agent whenever the shape is set or updatePosition runs. Only an OrientedBox is handled.
 * Its width takes the agent's length and its height takes the agent's width, both measured in
 * meters and converted to pixels of the agent's space. Nothing changes while the shape is null or
 * the agent has no space, so a shape set before the agent is in a space keeps its old geometry
 * until a later position update.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.libraries.modules.core.IIntersectableShape;

/**
 * Keeps the bounding shape of an agent in sync with the agent's position and size.
 * @see IIntersectableShape
 */
class BoundingShapeDelegate extends ExtEntityDelegate<ExtEntity> {
    private static final long serialVersionUID = 1L;
    private IIntersectableShape shape;

    BoundingShapeDelegate(Agent template) {
        super(template);
    }

    IIntersectableShape getShape() {
        updateRotation();
        return shape;
    }

    void setShape(IIntersectableShape shape) {
        this.shape = shape;
        updateShapeGeometry();
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    @Override
    public void updatePosition() {
        super.updatePosition();
        // Runs after the base update so the box takes the agent's new position rather than the
        // previous one.
        updateShapeGeometry();
    }

    private void updateRotation() {
        this.getAgent().getRotation();
    }

    private void updateShapeGeometry() {
        Agent level = this.getAgent().getSpace();
        if (shape != null && level != null) {
            if (shape instanceof OrientedBox) {
                OrientedBox orientedBox = (OrientedBox) shape;
                orientedBox.setPosition(this.getAgent().getPosition());
                orientedBox.setWidth(level.toPixels(getLength(AgentConstants.METER), AgentConstants.METER));
                orientedBox.setHeight(level.toPixels(getWidth(AgentConstants.METER), AgentConstants.METER));
            } else {
                // Any non-null shape of another type fails here, both in setShape and on every
                // position update, whenever the agent is in a space.
                throw new RuntimeException("Internal error: unsupported bounding shape");
            }
        }
    }

    public static BoundingShapeDelegate getDelegate(Agent agent) {
        return (BoundingShapeDelegate) agent.ext(BoundingShapeDelegate.class);
    }

    public static BoundingShapeDelegate findDelegate(Agent agent) {
        return (BoundingShapeDelegate) agent.tryExt(BoundingShapeDelegate.class);
    }
}
