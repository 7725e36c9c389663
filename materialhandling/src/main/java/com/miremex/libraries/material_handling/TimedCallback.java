package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * Immutable pairing of a callback with the path offset at which it fires.
 */
class TimedCallback implements Serializable {
    private static final long serialVersionUID = 1L;

    final double offset;
    final ICallback callback;

    TimedCallback(double offset, ICallback callback) {
        this.offset = offset;
        this.callback = callback;
    }
}
