// Stand-in for the simulation engine (host): MarkupSegment.
package com.miremex.engine.markup;

import java.io.Serializable;

public abstract class MarkupSegment implements IMarkupSegment, Serializable {
    public abstract double getStartX();

    public abstract double getStartY();

    public abstract double getStartZ();

    public abstract double getEndX();

    public abstract double getEndY();

    public abstract double getEndZ();
}
