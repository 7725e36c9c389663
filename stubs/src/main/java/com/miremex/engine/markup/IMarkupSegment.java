// Stand-in for the simulation engine (host): IMarkupSegment.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

public interface IMarkupSegment {
    /** Length in pixels. */
    double length();

    /** Start point, written into {@code out}. */
    Point getStart(Point out);

    /** End point, written into {@code out}. */
    Point getEnd(Point out);

    /** Point at {@code offset} pixels from the start, with the direction of travel as rotation. */
    Position getPositionAtOffset(double offset, Position out);
}
