// Stand-in for the simulation engine (host): Node.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

public abstract class Node extends MarkupShape implements INode, INetworkMarkupElement {
    private Network network;

    /** The network the node belongs to (set when its level is initialized), or null. */
    public Network getNetwork() {
        return network;
    }

    void setNetwork_xjal(Network network) {
        this.network = network;
    }

    /** True if (x, y), in pixels, lies in the node. */
    public abstract boolean contains(double x, double y);

    /**
     * Positions are the centres of a grid of {@code count} cells over the node's bounds, row by
     * row (a point node gives its centre).
     */
    @Override
    public Position getPosition(int index, int count, Position out) {
        Position p = out != null ? out : new Position();
        BoundingRectangle r = new BoundingRectangle();
        addBounds(r);
        int n = Math.max(count, 1);
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        int i = Math.floorMod(index, n);
        p.x = r.getMinX() + (i % cols + 0.5) * (r.getMaxX() - r.getMinX()) / cols;
        p.y = r.getMinY() + (i / cols + 0.5) * (r.getMaxY() - r.getMinY()) / rows;
        p.z = z;
        return p;
    }
}
