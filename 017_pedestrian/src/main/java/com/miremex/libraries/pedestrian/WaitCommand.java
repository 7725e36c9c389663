/*
 * WAIT command that stores a target, minimum and maximum times, a deadline and a random flag. Only
 * the target can change after construction, through setTarget.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class WaitCommand extends PedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    private CommandTarget target;
    private double minTime;
    private double maxTime;
    private double duration;
    private double deadline;
    private boolean random;

    protected WaitCommand(CommandTarget target, double minTime, double maxTime, double waitUntil, boolean isRandom) {
        this.target = target;
        this.minTime = minTime;
        this.maxTime = maxTime;
        // Duration is fixed here as the sum of both times, not a value between them; for example,
        // minTime 2 and maxTime 5 give 7.
        this.duration = minTime + maxTime;
        this.deadline = waitUntil;
        this.random = isRandom;
    }

    @Override
    protected CommandTarget getTarget() {
        return target;
    }

    protected void setTarget(CommandTarget target) {
        this.target = target;
    }

    protected double getMinTime() {
        return minTime;
    }

    protected double getMaxTime() {
        return maxTime;
    }

    protected double getDuration() {
        return duration;
    }

    protected double getDeadline() {
        return deadline;
    }

    protected boolean isRandom() {
        return random;
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.WAIT;
    }
}
