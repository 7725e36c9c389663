/*
 * Pedestrian command of type ESCALATOR that carries one fixed target through getEscalatorTarget.
 * getTarget is not overridden, so it keeps the base class result of null.
 */
package com.miremex.libraries.pedestrian;

class EscalatorCommand extends PedCommand {
    private static final long serialVersionUID = 1L;

    private final CommandTarget target;

    EscalatorCommand(CommandTarget target) {
        this.target = target;
    }

    CommandTarget getEscalatorTarget() {
        return target;
    }

    @Override
    protected PedConstants.CommandType getType() {
        return PedConstants.CommandType.ESCALATOR;
    }
}
