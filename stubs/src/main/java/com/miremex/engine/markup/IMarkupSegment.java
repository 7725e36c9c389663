// Stand-in for the simulation engine (host): IMarkupSegment.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.util.List;

public interface IMarkupSegment {
    /** Length in pixels. */
    double length();

    /** Start point, written into {@code out}. */
    Point getStart(Point out);

    /** End point, written into {@code out}. */
    Point getEnd(Point out);

    /** Point at {@code offset} pixels from the start, with the direction of travel as rotation. */
    Position getPositionAtOffset(double offset, Position out);

    /** Length of the chain {@code segments}, in pixels. */
    static double chainLength(List<? extends IMarkupSegment> segments) {
        double length = 0;
        for (IMarkupSegment s : segments) {
            length += s.length();
        }
        return length;
    }

    /**
     * The point and direction {@code offset} pixels along the chain {@code segments}, written into
     * {@code out}; offsets beyond its ends give the ends.
     */
    static Position positionAlong(List<? extends IMarkupSegment> segments, double offset, Position out) {
        double rest = Math.max(0, offset);
        for (int i = 0; i < segments.size(); i++) {
            IMarkupSegment s = segments.get(i);
            if (rest <= s.length() || i == segments.size() - 1) {
                return s.getPositionAtOffset(Math.min(rest, s.length()), out);
            }
            rest -= s.length();
        }
        return out;
    }
}
