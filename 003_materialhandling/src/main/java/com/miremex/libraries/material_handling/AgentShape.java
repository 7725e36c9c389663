/*
 * Draws an agent as a rectangle, shown in both 2D and 3D, centred on the shape's own origin and
 * sized in pixels from the agent's dimensions in metres. Geometry is set in the constructor and
 * again on every dynamic update, so changes to the agent's size show up. Each update also fills
 * the shape with the entity colour and sets a small colour-based Z scale. A click is passed to the
 * agent's default animation provider extension.
 */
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

class AgentShape extends ShapeRectangle {

  private final Agent agent;

  @MireMexInternalAPI
  AgentShape(Agent agent) {
    // Position, size and colours start at zero or null here; updateGeometry sets the real size
    // just after this call.
    super(ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, null, null, 0, 0, 0, 0, Presentable.LINE_STYLE_SOLID);
    this.agent = agent;
    // Needs the agent field set first, which is why it runs after the assignment.
    updateGeometry();
  }

  @MireMexInternalCodegenAPI
  public Agent getRepresentedAgent() {
    return agent;
  }


  @Override
  @MireMexInternalCodegenAPI
  public boolean onClick(double x, double y) {
    return agent.ext(ExtDefaultAnimationProvider.class).onClick();
  }

  @Override
  @MireMexCustomProposalPriority(-2)
  public void updateDynamicProperties() {
    updateGeometry();
    Color color = ((ExtEntity) agent.ext(AgentConstants.EXT_ENTITY)).getColor();
    setFillColor(color);
    // getRGB() can be negative, so abs keeps the remainder in 0..100 and the scale in 1..about
    // 1.098; a remainder of 5 gives 1 + 5/1024 ≈ 1.0049.
    setScaleZ(color != null ?
      1 + (Math.abs(color.getRGB() % 101) / 1024.0) :  // order of visual elements
      1
    );
    super.updateDynamicProperties();
  }

  /**
   * Centres the rectangle on the shape origin by offsetting x and y by minus half the size in each
   * direction.
   */
  private void updateGeometry() {
    Scale scale = agent.getScale();
    // The agent's length becomes the drawn width along x, and its width becomes the drawn height
    // along y.
    double width_px = scale.toPixels(agent.getLength(AgentConstants.METER), LengthUnits.METER);
    double length_px = scale.toPixels(agent.getWidth(AgentConstants.METER), LengthUnits.METER);
    double height_px = scale.toPixels(agent.getHeight(AgentConstants.METER), LengthUnits.METER);
    setX(-width_px / 2);
    setY(-length_px / 2);
    setWidth(width_px);
    setHeight(length_px);
    setZHeight(height_px);
  }

}
