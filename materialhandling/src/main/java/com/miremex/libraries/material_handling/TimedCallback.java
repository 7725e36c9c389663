package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Immutable pairing of a callback with its time.
 */
class TimedCallback implements Serializable {
    private static final long serialVersionUID = 1L;

    final double time;
    final ICallback callback;

    TimedCallback(double time, ICallback callback) {
        this.time = time;
        this.callback = callback;
    }
}
