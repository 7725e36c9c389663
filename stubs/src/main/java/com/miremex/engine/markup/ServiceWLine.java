// Stand-in for the simulation engine (host): ServiceWLine.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public class ServiceWLine<T extends Agent> extends ServiceBase<T> {
    private final AreaNode<T> groupWaitingArea;
    private final java.util.List<ServicePoint> servicePoints = new java.util.ArrayList<>();
    private final java.util.List<QueuePath> queues = new java.util.ArrayList<>();
    private final java.util.List<QueueSerpentine> serpentines = new java.util.ArrayList<>();

    /** {@code groupWaitingArea} may be null. */
    public ServiceWLine(AreaNode<T> groupWaitingArea) {
        this.groupWaitingArea = groupWaitingArea;
    }

    public AreaNode<T> getGroupWaitingArea() {
        return groupWaitingArea;
    }

    /** Where agents are served. */
    public java.util.List<ServicePoint> getServicePoints() {
        return servicePoints;
    }

    /** The queues agents wait in before they are served. */
    public java.util.List<QueuePath> getQueues() {
        return queues;
    }

    /** A service point at (x, y), in pixels. */
    public ServicePoint addServicePoint(double x, double y) {
        ServicePoint point = new ServicePoint(this, x, y);
        servicePoints.add(point);
        return point;
    }

    /** A queue through the points (x, y, ... in pixels), from its back to its front at the service. */
    public QueuePath addQueue(double... xy) {
        QueuePath queue = new QueuePath(this);
        for (int i = 2; i + 1 < xy.length; i += 2) {
            queue.addSegment(new MarkupSegmentLine(xy[i - 2], xy[i - 1], 0, xy[i], xy[i + 1], 0));
        }
        queues.add(queue);
        return queue;
    }

    /** The serpentine queues agents move along before they are served. */
    public java.util.List<QueueSerpentine> getSerpentines() {
        return serpentines;
    }

    /** A serpentine {@code width} pixels wide through the points (x, y, ... in pixels), from its back to its front. */
    public QueueSerpentine addSerpentine(double width, double... xy) {
        QueueSerpentine serpentine = new QueueSerpentine(this, width);
        for (int i = 2; i + 1 < xy.length; i += 2) {
            serpentine.addSegment(new MarkupSegmentLine(xy[i - 2], xy[i - 1], 0, xy[i], xy[i + 1], 0));
        }
        serpentines.add(serpentine);
        return serpentine;
    }
}
