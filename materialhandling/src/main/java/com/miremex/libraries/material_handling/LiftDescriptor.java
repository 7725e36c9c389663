/*
 * Keeps the link from a lift's library descriptor to its lift controller; setController() stores
 * it, and the transient field is left out of serialization.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * The library's descriptor of a lift: set on the lift markup's main landing (its library
 * descriptor) by the model, joined to the lift's controller when that is built.
 */
public class LiftDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient LiftController_xjal<?> controller;

    void setController(LiftController_xjal<?> controller) {
        this.controller = controller;
    }
}
