/*
 * Draws an agent as an oval shown in 2D and 3D. The radius is fixed at construction from the
 * agent's pedestrian extension radius in meters, converted to pixels by the agent's scale. Fill
 * color and Z scale are refreshed from the agent's entity color on each dynamic update, before the
 * base update runs.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeOval;

import java.awt.Color;

/**
 * Internal class, presents agent as an oval on the scene.
 *
 */
@MireMexInternalAPI
class PedAgentShape extends ShapeOval
{

protected final Agent agent;

/**
 * Internal code, avoid calling.
 */
@MireMexInternalAPI
PedAgentShape (Agent agent)
{
	super (ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0.0, 0.0, 0.0, 0.0, null, null, 0.0, 0.0, 10.0, 0.0,
			Presentable.LINE_STYLE_SOLID);
	
	this.agent = agent;
	
	PedExtension ext = PedAgentAccess.getExtension(agent);
	setRadius(agent.getScale().toPixels(ext.getRadius(), LengthUnits.METER));
}

/**
 * Internal code.
 */
@MireMexInternalCodegenAPI
public Agent getAgent()
{
	return agent;
}

/**
 * Internal code, avoid calling.
 */
@MireMexCustomProposalPriority(-2)
@Override
public void updateDynamicProperties()
{
	ExtEntity entity = (ExtEntity) agent.ext(AgentConstants.EXT_ENTITY);
	Color color = entity.getColor();
	// The Z scale set next is 1 for a null color, otherwise 1 + |getRGB() % 101| / 1024. Java's
	// remainder keeps the sign of the ARGB int, and abs maps it into 0..100, so the scale stays
	// between 1.0 and about 1.098.
	setFillColor(color);
	// Z scale slightly varies with the fill color
	setScaleZ(color!=null ? (1.0+Math.abs(color.getRGB()%101)/1024.0) : 1);
	super.updateDynamicProperties();
}

}
