package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * The library's descriptor of a lift: set on the lift markup's main landing (its library
 * descriptor) by the model, joined to the lift's controller when that is built, and the model's
 * way to fail and repair the lift.
 */
public class LiftDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient LiftController_xjal<?> controller;

    void setController(LiftController_xjal<?> controller) {
        this.controller = controller;
    }

    /** True while the lift is failed (false before its controller is built). */
    public boolean isFailed() {
        return controller != null && controller.isFailed();
    }

    /** Stops the lift where it is until {@link #repair()}; it goes on with what it was doing then. */
    public void fail() {
        controller.fail();
    }

    public void repair() {
        controller.repair();
    }
}
