/*
 * Command of type QUEUE_SFM that carries a delay, a speed and a NodeLocation target, all fixed at
 * construction.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class SfmQueueCommand extends PedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    private CommandTarget<NodeLocation> target;
    private double speed;
    private double delay;

    /**
     * Arguments come as delay, speed, target, which is the reverse of the field order. Swapping
     * the two doubles would still compile.
     */
    SfmQueueCommand(double delay, double speed, CommandTarget<NodeLocation> target) {
        this.target = target;
        this.speed = speed;
        this.delay = delay;
    }

    double getDelay() {
        return delay;
    }

    double getSpeed() {
        return speed;
    }

    @Override
    protected CommandTarget<NodeLocation> getTarget() {
        return target;
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.QUEUE_SFM;
    }
}
