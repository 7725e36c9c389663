/*
 * Draws one resource unit agent as an oval in 2D and 3D. On every dynamic-property update it takes
 * the fill color from the agent's entity extension, and hides units that should not be shown by
 * clearing that color.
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

//===== shaped resource unit

@MireMexInternalAPI
class ResourceUnitShape extends ShapeOval {

    @Override
    @MireMexCustomProposalPriority(-2)
    public void updateDynamicProperties() {
        ExtEntity ee = (ExtEntity) agent.ext(AgentConstants.EXT_ENTITY);
        Color color = ee.getColor();
        if (color != null) {
            // Hide the color for static pools without default animation or during the end of shift
            ResourceUnitExtension ext = (ResourceUnitExtension) agent.tryExt(ProcessModelingUtils.RESOURCE_UNIT_EXT);
            // Without a resource unit extension, the entity color is shown unchanged.
            if (ext != null) {
                ResourcePool pool = ext.resourcePool();
                // Units of a static pool are hidden unless showDefaultAnimationStatic is set, and
                // any unit is hidden while its current task is end of shift.
                if ((pool.type == ResourceType.RESOURCE_STATIC && !pool.showDefaultAnimationStatic)
                        || ext.currentTaskType() == ResourceTaskType.TASK_END_OF_SHIFT) color = null;
            }
        }
        setFillColor(color);
        // Hack to make objects draw in certain order.
        setScaleZ(color != null ? 1.0 + (double)(Math.abs(color.getRGB() % 101)) / 1024 : 1.0);

        super.updateDynamicProperties();
    }

    private final Agent agent;

    @MireMexInternalCodegenAPI
    public Agent getAgent() { return agent; }

    @MireMexInternalAPI
    ResourceUnitShape(Agent agent) {
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0.0, 0.0, 0.0, 0.0, null, null, 3.0,
                3.0, 2.0, 0.0, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;
    }

}
