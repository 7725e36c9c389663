/*
 * Holds a lift with its from and to lift ports as a command of type LIFT. getMarkup casts the lift
 * to MarkupShape, which throws ClassCastException for a lift that is not one.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupShape;

class LiftCommand implements ICommand {
    private static final long serialVersionUID = 1L;

    final Lift<?> lift;
    final LiftPortImpl fromPort;
    final LiftPortImpl toPort;

    LiftCommand(Lift<?> lift, LiftPortImpl fromPort, LiftPortImpl toPort) {
        this.lift = lift;
        this.fromPort = fromPort;
        this.toPort = toPort;
    }

    public Lift getLift() {
        return this.lift;
    }

    @Override
    public CommandType getType() {
        return CommandType.LIFT;
    }

    @Override
    public MarkupShape getMarkup() {
        return (MarkupShape) getLift();
    }
}
