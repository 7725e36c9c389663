// Stand-in for the simulation engine (host): RailwayTrack, a track of a rail yard made of segments.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;
import com.miremex.engine.markup.rail.TrackDataSource;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

/**
 * Offsets along the track are in pixels from its start point. Its ends are joined to the switches
 * standing there when the rail yard is made.
 */
public class RailwayTrack extends MarkupShape implements DensityMapCompatibleNetworkElement {
    private final List<MarkupSegment> segments;
    private RailwayNetwork railYard;
    private RailwaySwitch startSwitch, endSwitch;
    private boolean blocked;
    private Color color;
    /** Width of the track in pixels. */
    private double width = 10;
    private TrackDataSource dataSource;

    public RailwayTrack(MarkupSegment... segments) {
        this.segments = Arrays.asList(segments);
    }

    void join_xjal(RailwayNetwork railYard, RailwaySwitch startSwitch, RailwaySwitch endSwitch) {
        this.railYard = railYard;
        this.startSwitch = startSwitch;
        this.endSwitch = endSwitch;
        for (RailwaySwitch s : new RailwaySwitch[] {startSwitch, endSwitch}) {
            if (s != null && !s.getTracks().contains(this)) {
                s.getTracks().add(this);
            }
        }
    }

    public RailwayNetwork getRailYard() {
        return railYard;
    }

    /** The switch at the track's end ({@code atEnd}) or start, or null for an open end. */
    public RailwaySwitch getSwitch(boolean atEnd) {
        return atEnd ? endSwitch : startSwitch;
    }

    Point getStartPoint() {
        return segments.get(0).getStart(new Point());
    }

    Point getEndPoint() {
        return segments.get(segments.size() - 1).getEnd(new Point());
    }

    /** Length in pixels. */
    public double length() {
        return IMarkupSegment.chainLength(segments);
    }

    public double length(LengthUnits units) {
        return getSpace().toLengthUnits(length(), units);
    }

    /** Point at {@code offset} pixels from the start (clamped to the track), with the track's direction there as rotation. */
    public Position getPositionAtOffset(double offset, Position out) {
        return IMarkupSegment.positionAlong(segments, offset, out != null ? out : new Position());
    }

    /** Offset (pixels) of the track point nearest to (px, py). */
    double offsetNearestTo(double px, double py) {
        double best = Double.POSITIVE_INFINITY, offset = 0, start = 0;
        Point a = new Point(), b = new Point();
        for (MarkupSegment s : segments) {
            s.getStart(a);
            s.getEnd(b);
            Point p = Utilities.getNearestPointOnSegment(null, a.x, a.y, b.x, b.y, px, py);
            double d = Utilities.getDistance(p.x, p.y, px, py);
            if (d < best) {
                best = d;
                double chord = Utilities.getDistance(a.x, a.y, b.x, b.y);
                offset = start + (chord == 0 ? 0 : s.length() * Utilities.getDistance(a.x, a.y, p.x, p.y) / chord);
            }
            start += s.length();
        }
        return offset;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** Blocks or unblocks the track; the library's data object is told of the change. */
    public void setBlocked(boolean blocked) {
        if (this.blocked != blocked) {
            this.blocked = blocked;
            if (dataSource != null) {
                dataSource.onToggleBlock();
            }
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    @Override
    public Agent getSpace() {
        return railYard.getSpace();
    }

    @Override
    public Level getLevel() {
        return railYard.getLevel();
    }

    /** The library's data object of this track, made when the yard is given the library's factory. */
    public TrackDataSource getDataSource() {
        return dataSource;
    }

    void setDataSource_xjal(TrackDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DensityMapCompatibleNetwork getDensityMapCompatibleNetwork() {
        return railYard;
    }

    /** The track's length times its width. */
    @Override
    public double getDensityMapArea(AreaUnits units) {
        LengthUnits lu = units == null ? null : units.getLengthUnits();
        return lu == null ? length() * width : length(lu) * getSpace().toLengthUnits(width, lu);
    }

    @Override
    void addBounds(BoundingRectangle r) {
        Point p = getStartPoint();
        r.add(p.x, p.y);
        p = getEndPoint();
        r.add(p.x, p.y);
    }
}
