/*
 * Pedestrian command of type CHANGE_GROUND that holds an enter target and an exit target.
 * getTarget and getTargetNode both return the enter target, while getExit returns the other.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class ChangeGroundCommand extends PedCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    private CommandTarget target;
    private CommandTarget exit;

    protected ChangeGroundCommand(CommandTarget enter, CommandTarget exit) {
        this.target = enter;
        this.exit = exit;
    }

    @Override
    protected CommandTarget getTarget() {
        return target;
    }

    protected CommandTarget getTargetNode() {
        return target;
    }

    protected CommandTarget getExit() {
        return exit;
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.CHANGE_GROUND;
    }
}
