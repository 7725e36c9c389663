// Stand-in for the simulation engine (host): a port where the paths of a network end, paired with
// a port of another network (e.g. on another level) that the paths go on from.
package com.miremex.engine.markup;

import com.miremex.engine.Point;

public class NetworkPortImpl extends Node implements MarkupPort, NetworkPort {
    /** Paths end or start within this distance (pixels) of the port. */
    private static final double TOLERANCE = 1e-3;

    private MarkupPort pairedPort;

    public NetworkPortImpl(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.hypot(px - x, py - y) <= TOLERANCE;
    }

    /** The {@code index}-th path of the port's network that starts or ends at it. */
    @Override
    public Path getConnection(int index) {
        return (Path) super.getConnection(index);
    }

    @Override
    public Point getXYZ() {
        return new Point(x, y, z);
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }
}
