// Stand-in for the simulation engine (host): base of extensions that pass entity calls on to the agent's entity extension.
package com.miremex.engine;

import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.util.List;

public abstract class ExtEntityDelegate<T extends ExtEntity> extends ExtAgentWithSpatialMetricsDelegate<T> implements ExtEntity {
    public ExtEntityDelegate(Agent agent) {
        super(agent);
    }

    /** The agent's own speed; delegates that move the agent themselves answer instead. */
    public double getSpeed(SpeedUnits units) {
        return getAgent().getSpeed(units);
    }

    public boolean isMoving() {
        return getAgent().isMoving();
    }

    @Override
    public FlowchartBlock currentBlock() {
        return delegate().currentBlock();
    }

    @Override
    public void addAgentToContents(Agent agent) {
        delegate().addAgentToContents(agent);
    }

    @Override
    public boolean removeAgentFromContents(Agent agent) {
        return delegate().removeAgentFromContents(agent);
    }

    @Override
    public List<Agent> contents() {
        return delegate().contents();
    }

    @Override
    public List<Agent> resourceUnits() {
        return delegate().resourceUnits();
    }

    @Override
    public int getId() {
        return delegate().getId();
    }

    @Override
    public void setFlowchartActivityType(FlowchartActivityType activityType, FlowchartBlock block) {
        delegate().setFlowchartActivityType(activityType, block);
    }

    @Override
    public double getBlockEnterTime() {
        return delegate().getBlockEnterTime();
    }

    @Override
    public void destroyEntity() {
        delegate().destroyEntity();
    }

    @Override
    public double getLength() {
        return delegate().getLength();
    }

    @Override
    public double getLength(LengthUnits units) {
        return delegate().getLength(units);
    }

    @Override
    public void setLength(double v) {
        delegate().setLength(v);
    }

    @Override
    public void setLength(double v, LengthUnits units) {
        delegate().setLength(v, units);
    }

    @Override
    public double getWidth() {
        return delegate().getWidth();
    }

    @Override
    public double getWidth(LengthUnits units) {
        return delegate().getWidth(units);
    }

    @Override
    public void setWidth(double v) {
        delegate().setWidth(v);
    }

    @Override
    public void setWidth(double v, LengthUnits units) {
        delegate().setWidth(v, units);
    }

    @Override
    public double getHeight() {
        return delegate().getHeight();
    }

    @Override
    public double getHeight(LengthUnits units) {
        return delegate().getHeight(units);
    }

    @Override
    public void setHeight(double v) {
        delegate().setHeight(v);
    }

    @Override
    public void setHeight(double v, LengthUnits units) {
        delegate().setHeight(v, units);
    }

    @Override
    public Color getColor() {
        return delegate().getColor();
    }

    @Override
    public void setColor(Color color) {
        delegate().setColor(color);
    }

    @Override
    public ShapeTopLevelPresentationGroup getDefaultAnimation() {
        return delegate().getDefaultAnimation();
    }

    @Override
    public ShapeTopLevelPresentationGroup createDefaultAnimation() {
        return delegate().createDefaultAnimation();
    }

    @Override
    public boolean onClick() {
        return delegate().onClick();
    }
}
