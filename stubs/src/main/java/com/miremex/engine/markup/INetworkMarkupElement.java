// Stand-in for the simulation engine (host): INetworkMarkupElement.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

public interface INetworkMarkupElement {
    /** The network the element belongs to, or null. */
    default INetwork<?, ?> getNetwork() {
        return null;
    }

    /** The point of the element nearest to {@code p} (pixels), written into {@code out}; returns its distance. */
    double getNearestPoint(Point p, Point out);
}
