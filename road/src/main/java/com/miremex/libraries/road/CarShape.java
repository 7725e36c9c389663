/*
 * Draws a car agent as a rectangle centered on the agent, sized from its car's length and width in
 * meters converted to pixels by the agent's scale. The size is set once in the constructor.
 * updateDynamicProperties then refreshes the fill from the entity color, draws a red outline while
 * the car is highlighted, and sets a small Z scale derived from that color before the superclass
 * update runs. onClick hands clicks to the agent's default animation provider.
 */
package com.miremex.libraries.road;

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

@MireMexInternalAPI
class CarShape extends ShapeRectangle {

    private final Agent agent;

    @MireMexInternalAPI
    CarShape(Agent agent) {
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 5, Presentable.LINE_STYLE_SOLID);
        this.agent = agent;

        CarExtension ext = CarExtensions.getCarExtension(getAgent());
        Scale scale = getAgent().getScale();
        // shape length is designed in 'agent' scale
        double carLength = scale.toPixels(ext.getCar().getLength(), LengthUnits.METER);
        double carWidth = scale.toPixels(ext.getCar().getWidth(),LengthUnits.METER);
        double carHeight = scale.toPixels(1, LengthUnits.METER); // 1 meter height by default
        // Negative half-sizes center the rectangle on the agent's origin, with the car's length
        // along X. For example, 40 px by 20 px gives x = -20, y = -10, width 40 and height 20.
        setX(-carLength/2);
        setY(-carWidth/2);
        setWidth(carLength);
        setHeight(carWidth);
        setZHeight(carHeight);
    }

    @MireMexInternalCodegenAPI
    public Agent getAgent() {
        return agent;
    }

    @MireMexInternalCodegenAPI
    public boolean onClick(double x, double y) {
        ExtDefaultAnimationProvider provider = agent.ext(ExtDefaultAnimationProvider.class);
        return provider.onClick();
    }

    @Override
    @MireMexCustomProposalPriority(-2)
    public void updateDynamicProperties() {
        // look: here we use intentionally color, not fillColor property
        Color color = agent.<ExtEntity>ext(AgentConstants.EXT_ENTITY).getColor();
        setFillColor(color);
        CarExtension ext = agent.tryExt(CarExtension.class);
        if(ext != null) {
            setLineColor(ext.isHighlighted() ? Color.RED : null);
        }

        // The RGB int modulo 101 has an absolute value from 0 to 100, so scaleZ lies in [1, 1 +
        // 100/1024], about 1 to 1.098. A null color keeps 1.
        this.setScaleZ(color != null ? 1 + Math.abs(color.getRGB() % 101) / (1024.0) : 1);
        super.updateDynamicProperties();
    }

}
