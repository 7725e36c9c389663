/*
 * Draws a rectangle that follows an agent's footprint. The constructor and each presentation
 * update size it from the agent's length, width and height. Each update also takes the fill color
 * from the agent's entity extension. Mouse clicks are passed to the agent's default animation
 * provider.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtDefaultAnimationProvider;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Presentable;
import com.miremex.engine.Scale;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeRectangle;

import java.awt.Color;

/**
 * We need special shape for agents that is updated each time agent updates presentation data.
 *
 */
class AgentShape extends ShapeRectangle {
    @MireMexInternalAPI
    AgentShape(Agent agent) {
        // The zero geometry and null colors are placeholders here, because updateSize below sets
        // the real dimensions right away.
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 0, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;
        updateSize();
    }

    @MireMexInternalCodegenAPI
    public Agent getAgent() {
        return agent;
    }

    @MireMexInternalCodegenAPI
    public boolean onClick(double mouseX, double mouseY) {
        return agent.ext(ExtDefaultAnimationProvider.class).onClick();
    }

    @MireMexCustomProposalPriority(-2)
    public void updateDynamicProperties() {
        updateSize();

        Color color = agent.ext(AgentConstants.EXT_ENTITY).getColor();
        setFillColor(color);
        // Nudges the height scale by color: abs(getRGB() % 101) lies in 0..100, so the factor
        // ranges from 1 to about 1.098 (100 / 1024). It is exactly 1 when there is no color.
        setScaleZ(color != null ? 1 + Math.abs(color.getRGB() % 101) / 1024. : 1);

        super.updateDynamicProperties();
    }

    /**
     * Updates the rectangle according to the agent dimensions.
     */
    private void updateSize() {
        final Scale scale = agent.getScale();

        double length = scale.toPixels(agent.getLength(AgentConstants.METER), LengthUnits.METER);
        double width = scale.toPixels(agent.getWidth(AgentConstants.METER), LengthUnits.METER);
        double height = scale.toPixels(agent.getHeight(AgentConstants.METER), LengthUnits.METER);
        // Centers the rectangle on the agent origin. Agent length becomes the rectangle width and
        // agent width its height, so a 40 px length gives x = -20 and width 40.
        setX(-length / 2);
        setY(-width / 2);
        setWidth(length);
        setHeight(width);
        setZHeight(height);
    }

    private final Agent agent;
}
