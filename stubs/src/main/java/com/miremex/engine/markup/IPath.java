// Stand-in for the simulation engine (host): IPath.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

public interface IPath<T> {
    INode getSource();

    INode getTarget();

    int getSegmentCount();

    IMarkupSegment getSegment(int index);

    Point getStartPoint();

    Point getEndPoint();

    double length(LengthUnits units);

    String getName();

    Agent getSpace();

    /**
     * The point and direction at {@code offset} from the start, along the segments, written into
     * {@code out} (a new position when null); offsets beyond the ends give the ends.
     */
    Position getPositionAtOffset(double offset, LengthUnits units, Position out);
}
