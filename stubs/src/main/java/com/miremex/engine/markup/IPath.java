// Stand-in for the simulation engine (host): IPath.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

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
}
