package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLightSignal;

/**
 * Traffic Stop
 * Stop and possibly attached traffic light.
 *
 */
class TrafficStop extends RoadSidePart implements HasLength {
    private static final long serialVersionUID = 1L;

    private boolean available = true;
    private TrafficLightSignal signal = TrafficLightSignal.SIGNAL_NONE;
    private double stopOffset = 0;

    private StopLine<?> stopLine;
    private StopLineGroup group;
    /**
     * Infinite unless given, and reported through getLength.
     */
    private double limit = Double.POSITIVE_INFINITY;
    private boolean hasSignal = false;

    /**
     * Stop without traffic light
     */
    TrafficStop(Vec2D point, GuidelineSegment segment, double distance, MultilaneRoadSegment lane, StopLine<?> stopLine, double limit) {
        super(point, segment, distance, lane);
        this.stopLine = stopLine;
        this.limit = limit;
    }

    /**
     * Stop with traffic light
     */
    TrafficStop(Vec2D point, GuidelineSegment segment, double distance, MultilaneRoadSegment lane,
                StopLine<?> stopLine, double limit, TrafficLightSignal signal, double stopOffset) {
        this(point, segment, distance, lane, stopLine, limit);
        // Set before setSignal, which derives availability.
        this.hasSignal = true;
        this.stopOffset = stopOffset;
        setSignal(signal);
    }


    /**
     * Stop without a stop line
     *
     * @param point    stop point
     * @param segment  road segment to attach the stop to
     * @param distance distance along the segment
     * @param stopOffset distance short of the stop point at which cars halt
     */
    TrafficStop(Vec2D point, GuidelineSegment segment, double distance, double stopOffset) {
        // This form leaves stopLine null, so createSidePart returns null. hasSignal stays false
        // and limit stays infinite.
        super(point, segment, distance, null);
        this.stopOffset = stopOffset;
    }

    StopLine<?> getStopLine() {
        return stopLine;
    }

    boolean isAvailable() {
        return available;
    }

    StopLineGroup getGroup() {
        return group;
    }

    void setGroup(StopLineGroup group) {
        this.group = group;
    }

    void setSignal(TrafficLightSignal signal) {
        // Only red and yellow block the stop. Green, none and any other signal leave it available.
        this.available = signal != TrafficLightSignal.SIGNAL_RED && signal != TrafficLightSignal.SIGNAL_YELLOW;
        this.signal = signal;
    }

    TrafficLightSignal getSignal() {
        return signal;
    }

    double getStopOffset() {
        return stopOffset;
    }

    boolean hasSignal() {
        return hasSignal;
    }

    @Override
    AbstractRoadSidePart createSidePart() {
        return stopLine;
    }

    @Override
    public double getLength() {
        return limit;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
