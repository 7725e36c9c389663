// Stand-in for the simulation engine (host): Node.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.material_handling.INodeDescriptor;

import java.util.ArrayList;
import java.util.List;

public abstract class Node extends MarkupShape implements INode, INetworkMarkupElement {
    private Network network;

    /** The network the node belongs to (set when its level is initialized), or null. */
    public Network getNetwork() {
        return network;
    }

    void setNetwork_xjal(Network network) {
        this.network = network;
    }

    /**
     * A point drawn uniformly (with the owner's random numbers) inside the node's outline, at the
     * node's height; a node without area gives its centre.
     */
    public Point randomPointInside() {
        BoundingRectangle r = new BoundingRectangle();
        addBounds(r);
        if (!(r.getMaxX() > r.getMinX()) || !(r.getMaxY() > r.getMinY())) {
            return new Point(x, y, z);
        }
        while (true) {
            double px = getOwner().uniform(r.getMinX(), r.getMaxX());
            double py = getOwner().uniform(r.getMinY(), r.getMaxY());
            if (contains(px, py)) {
                return new Point(px, py, z);
            }
        }
    }

    /** Inside the node: the point itself at the node's height; outside: the node's centre. */
    @Override
    public double getNearestPoint(Point p, Point out) {
        if (contains(p.x, p.y)) {
            out.setLocation(p.x, p.y, z);
        } else {
            out.setLocation(x, y, z);
        }
        return p.distance(out);
    }

    private double maxSpeed = Double.POSITIVE_INFINITY;
    private INodeDescriptor<?> materialLibraryDescriptor;

    /** The paths of the node's network that start or end at the node. */
    private List<Path> connections() {
        List<Path> result = new ArrayList<>();
        if (network != null) {
            for (Path p : network.paths()) {
                if (p.getSource() == this || p.getTarget() == this) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    public int getConnectionsCount() {
        return connections().size();
    }

    /** The {@code index}-th path that starts or ends at the node. */
    public Object getConnection(int index) {
        return connections().get(index);
    }

    /** True if a speed limit was set in the node. */
    public boolean isLimitSpeed() {
        return maxSpeed != Double.POSITIVE_INFINITY;
    }

    public double getMaxSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(maxSpeed, units);
    }

    /** The material handling library's descriptor of the node, or null. */
    public INodeDescriptor<?> getMaterialLibraryDescriptor() {
        return materialLibraryDescriptor;
    }

    public void setMaterialLibraryDescriptor(INodeDescriptor<?> descriptor) {
        this.materialLibraryDescriptor = descriptor;
    }

    /** The number of transporters in the node now, as its descriptor keeps them (0 without one). */
    public int getNumberOfTransporters() {
        return materialLibraryDescriptor == null ? 0 : materialLibraryDescriptor.getNumberOfTransporters();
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
