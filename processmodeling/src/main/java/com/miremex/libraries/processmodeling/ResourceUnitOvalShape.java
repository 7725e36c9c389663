/*
 * Draws a resource unit agent as an oval whose fill is refreshed on each dynamic update. The fill
 * comes from the agent's entity color. It is cleared for static pools that hide the default static
 * animation, or when the unit's task is end of shift.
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

@MireMexInternalAPI
class ResourceUnitOvalShape extends ShapeOval {
	
	private final Agent agent;

	@MireMexInternalAPI
	ResourceUnitOvalShape(Agent agent) {
		super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0.0, 0.0, 0.0, 0.0, null, null, 3.0, 3.0, 2.0, 0.0, Presentable.LINE_STYLE_SOLID);
		this.agent = agent;
	}
	
	@MireMexInternalCodegenAPI
	public Agent getAgent() {
		return agent;
	}

	@Override
	@MireMexCustomProposalPriority(-2)
	public void updateDynamicProperties() {
		
		Color color = agent.ext(AgentConstants.EXT_ENTITY).getColor();
		if(color != null) {
			AbstractResourceUnitExtension ext = agent.tryExt(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
			if(ext != null) {
				ResourcePool pool = ext.resourcePool();
				if((pool.type == ResourceType.RESOURCE_STATIC && !pool.showDefaultAnimationStatic) || ext.currentTaskType() == ResourceTaskType.TASK_END_OF_SHIFT) {
					color = null;
				}
			}
		}
		setFillColor(color);
		// Example: opaque black has getRGB() -16777216, and -16777216 % 101 is -5, so the scale is
		// 1 + 5/1024 ≈ 1.0049. A null color keeps a scale of 1. The result stays between 1 and
		// about 1.098.
		setScaleZ(color != null ? (1 + Math.abs(color.getRGB() % 101) / 1024d) : 1);
		
		super.updateDynamicProperties();
	}
}
