package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtDefaultAnimationProvider;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Presentable;
import com.miremex.engine.Scale;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeRectangle;

import java.awt.Color;

/**
 * Rectangle shape sized by the dimensions of an agent and colored with the agent's color.
 */
class AgentRectangleShape extends ShapeRectangle
{
    private final Agent agent;
    private boolean fillMode = true;

    @MireMexInternalAPI
    AgentRectangleShape(Agent agent)
    {
        // Geometry starts at zero and is set from the agent by updateGeometry.
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 0, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;
        updateGeometry();
    }

    /**
     * Constructor with rendering mode defining whether the rectangle interior is filled with some
     * color or only the border line is rendered.
     * 
     * @param agent agent for which the shape is defined
     * @param fillMode
     *            if <code>true</code> the rectangle is filled with some color, otherwise only the
     *            border is rendered
     */
    AgentRectangleShape(Agent agent, boolean fillMode)
    {
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 2, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;
        this.fillMode = fillMode;
        updateGeometry();
    }

    @MireMexInternalCodegenAPI
    public Agent getAgent()
    {
        return agent;
    }

    @MireMexInternalCodegenAPI
    public boolean onClick(double xScreen, double yScreen)
    {
        // Clicks are passed to the agent's default animation provider.
        return ((ExtDefaultAnimationProvider)agent.ext(ExtDefaultAnimationProvider.class)).onClick();
    }

    @MireMexCustomProposalPriority(-2)
    @Override
    public void updateDynamicProperties()
    {
        // Dimensions are reread each update, so changes to the agent's size show up.
        updateGeometry();
        Color agentColor = ((ExtEntity)agent.ext(AgentConstants.EXT_ENTITY)).getColor();
        if (fillMode)
        {
            setFillColor(agentColor);
        }
        else
        {
            setLineColor(agentColor);
        }
        // Different colors get slightly different z scales, from 1 up to 1 + 100/1024 ≈ 1.098. A
        // null color keeps 1.
        setScaleZ(agentColor != null ? 1 + Math.abs(agentColor.getRGB() % 101) / 1024.0 : 1);
        super.updateDynamicProperties();
    }

    private void updateGeometry()
    {
        Scale scale = agent.getScale();
        // The agent's length runs along x and its width along y.
        double width = scale.toPixels(agent.getLength(AgentConstants.METER), LengthUnits.METER);
        double height = scale.toPixels(agent.getWidth(AgentConstants.METER), LengthUnits.METER);
        double zHeight = scale.toPixels(agent.getHeight(AgentConstants.METER), LengthUnits.METER);

        // center the rectangle on the agent
        setX(-width / 2);
        setY(-height / 2);

        setWidth(width);
        setHeight(height);
        setZHeight(zHeight);
    }
}
