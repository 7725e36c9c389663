// Stand-in for the simulation engine (host): ExtEntity.
package com.miremex.engine;

import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.util.List;

public interface ExtEntity extends ExtAgentWithSpatialMetrics, ExtDefaultAnimationProvider {
    /** The flowchart block the entity is in, or null. */
    FlowchartBlock currentBlock();

    /** Puts {@code agent} into this entity's contents (e.g. a batch or container). */
    void addAgentToContents(Agent agent);

    boolean removeAgentFromContents(Agent agent);

    /** The agents in this entity's contents. */
    List<Agent> contents();

    /** The resource units the entity holds, in the order it seized them. */
    List<Agent> resourceUnits();

    /** Id of the entity, unique in the model. */
    int getId();

    /** What the entity is doing in {@code block} (e.g. moving), for the block's statistics and log. */
    void setFlowchartActivityType(FlowchartActivityType activityType, FlowchartBlock block);

    /** Model time the entity entered its current block. */
    double getBlockEnterTime();

    /** Destroys the entity (and its contents). */
    void destroyEntity();

    double getLength();

    double getLength(LengthUnits units);

    void setLength(double length);

    void setLength(double length, LengthUnits units);

    double getWidth();

    double getWidth(LengthUnits units);

    void setWidth(double width);

    void setWidth(double width, LengthUnits units);

    double getHeight();

    double getHeight(LengthUnits units);

    void setHeight(double height);

    void setHeight(double height, LengthUnits units);

    Color getColor();

    void setColor(Color color);

    /** The shapes the entity is shown with when the model gives it none. */
    ShapeTopLevelPresentationGroup getDefaultAnimation();

    /** Called when the entity's shape is clicked; true if the click was handled. */
    boolean onClick();
}
