// Stand-in for the simulation engine (host): PositionOnTrack, a marked place on a rail track.
package com.miremex.engine.markup;

/** Marks the point of its track nearest to (x, y); {@code T} is the kind of agent the place is for. */
public class PositionOnTrack<T> extends MarkupShape {
    private final RailwayTrack track;

    public PositionOnTrack(RailwayTrack track, double x, double y) {
        this.track = track;
        this.x = x;
        this.y = y;
    }

    public RailwayTrack getTrack() {
        return track;
    }

    /** Offset of the place on its track, in pixels from the track's start. */
    public double getOffset() {
        return track.offsetNearestTo(x, y);
    }
}
