/*
 * Draws a rail car agent as a 2D/3D rectangle centred on the agent's origin. The constructor sizes
 * it once from the car's length and width, converted from meters to pixels with the agent's scale,
 * and gives it a fixed 5 m height. On each update, updateDynamicProperties copies the entity
 * colour into the fill and shows a red outline while the car is highlighted. Clicks are passed to
 * the agent's default animation provider.
 */
package com.miremex.libraries.rail;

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
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;

@MireMexInternalAPI
class CarShape extends ShapeRectangle {

    private final Agent agent;

    @MireMexInternalAPI
    CarShape(Agent agent) {
        //noinspection ConstantConditions
        super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 0, Presentable.LINE_STYLE_SOLID);

        this.agent = agent;

        // Length and width come from the car extension in meters; the 5 m passed for the z height
        // is a fixed value for every car.
        RailCarExtension car = RailCarAccess.extensionOf(agent);
        Scale scale = agent.getScale();
        double length = scale.toPixels(car.getLengthInMeters(), LengthUnits.METER);
        double width = scale.toPixels(car.getWidth(), LengthUnits.METER);
        double height = scale.toPixels(5, LengthUnits.METER);
        // Offsetting by half the length and half the width centres the rectangle on the agent,
        // e.g. a 20 px long car spans x from -10 to 10.
        setX(-length / 2.0);
        setY(-width / 2.0);
        setWidth(length);
        setHeight(width);
        setZHeight(height);
        // No outline by default; updateDynamicProperties sets it to red only while the car is
        // highlighted.
        setLineColor(null);
        setLineWidth(scale.toPixels(2, LengthUnits.METER)); // only visible when highlighted
    }

    @MireMexInternalCodegenAPI
    public Agent getAgent() {
        return agent;
    }

    @MireMexInternalCodegenAPI
    public boolean onClick(double x, double y) {
        // The click counts as handled exactly when the animation provider's onClick returns true.
        return agent.ext(ExtDefaultAnimationProvider.class).onClick();
    }

    @Override
    @MireMexCustomProposalPriority(-2)
    public void updateDynamicProperties() {
        // The entity colour may be null, which leaves the fill unset and keeps the z scale at 1.
        final Color color = ((ExtEntity) agent.ext(AgentConstants.EXT_ENTITY)).getColor();
        setFillColor(color);
        if (RailCarAccess.isHighlighted(agent)) {
            setLineColor(UtilitiesColor.red);
        } else {
            setLineColor(null);
        }
        // getRGB of an opaque colour is negative, and Java's % keeps the dividend's sign, so the
        // remainder lies in -100..100 and abs gives 0..100, a scale of 1 to about 1.098; e.g.
        // white gives -1 % 101 = -1, so 1 + 1/1024.
        setScaleZ(color != null ? (1 + Math.abs(color.getRGB() % 101) / 1024.0D) : 1);// vary the Z scale slightly with the color

        // Called after the fill, outline and z scale are set for this update.
        super.updateDynamicProperties();
    }

}
