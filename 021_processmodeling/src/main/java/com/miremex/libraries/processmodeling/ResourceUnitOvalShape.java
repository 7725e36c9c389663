/*
 * Draws a resource unit as an oval whose fill follows the unit's entity color. The fill is hidden
 * for units of a static pool without default static animation and for units at end of shift. Each
 * updateDynamicProperties call recomputes the fill color and a small Z scale before delegating to
 * the base class.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeOval;

import java.awt.Color;

/**
 *      ResourceUnitOvalShape is an implementation of a ShapeOval which updates
 *      presentation according to current resource's state
 */
@MireMexInternalAPI
class ResourceUnitOvalShape extends ShapeOval {
    private final Agent agent;

    /**
     * @param agent resource unit to be animated by this shape
     */
    @MireMexInternalAPI
    ResourceUnitOvalShape(Agent agent) {
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0,
                null, null, 3, 3, 2, 0, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;
    }

    /**
     * @return the resource unit animated by this shape
     */
    @MireMexInternalCodegenAPI
    public Agent getAgent() {
        return agent;
    }

    @Override
    @MireMexCustomProposalPriority(-2)
    public void updateDynamicProperties() {
        Color color = agent.<ExtEntity>ext(AgentConstants.EXT_ENTITY).getColor();

        if(color != null) {
            // A null result means the agent has no resource unit extension; then only the entity
            // color applies.
            ResourceUnitExtension extension = agent.tryExt(ProcessModelingUtils.resourceUnitExtensionKey);
            if(extension != null) {
                ResourcePool resourcePool = extension.resourcePool();
                // The static-pool check is tested first, so for such pools the task type is never
                // consulted.
                if(resourcePool.type == ResourceType.RESOURCE_STATIC && !resourcePool.showDefaultAnimationStatic) {
                    color = null;
                } else if(extension.currentTaskType() == ResourceTaskType.TASK_END_OF_SHIFT) {
                    color = null;
                }
            }
        }
        setFillColor(color);
        // Scale is 1 plus |RGB mod 101| / 1024, ranging from 1 to 1 + 100/1024, since Java's
        // remainder keeps the sign and abs removes it; a remainder of -51 gives 1 + 51/1024 ≈
        // 1.0498, and a null color gives 1.
        setScaleZ(color != null ? 1 + ((double) Math.abs((color.getRGB() % 101)) / 1024) : 1);

        super.updateDynamicProperties();
    }
}
