/*
 * WAIT path command at a node with a minimum time, a range, a timeout and a stop-after flag; the
 * maximum time is derived once in the constructor.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class WaitCommand extends PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private PathNode node;
    private double minTime;
    private double range;
    private double maxTime;
    private double timeout;
    private boolean stopAfter;

    protected WaitCommand(PathNode node, double minTime, double range, double timeout, boolean stopAfter) {
        this.node = node;
        this.minTime = minTime;
        this.range = range;
        // Example: minTime 2 and range 3 give maxTime 5.
        this.maxTime = minTime + range;

        this.timeout = timeout;
        this.stopAfter = stopAfter;
    }

    @Override
    protected PathNode getPathNode() {
        return node;
    }

    /**
     * Only the node can be replaced after construction; the times stay fixed.
     */
    protected void setNode(PathNode node) {
        this.node = node;
    }

    protected double getMinTime() {
        return minTime;
    }

    protected double getRange() {
        return range;
    }

    protected double getMaxTime() {
        return maxTime;
    }

    protected double getTimeout() {
        return timeout;
    }

    protected boolean isStopAfter() {
        return stopAfter;
    }

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.WAIT;
    }
}
