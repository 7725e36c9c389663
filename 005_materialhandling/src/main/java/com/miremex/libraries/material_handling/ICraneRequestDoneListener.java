package com.miremex.libraries.material_handling;

/**
 * Receives the finished request typed as CraneHolder. Read anything more only after a cast to the
 * subtype.
 */
public interface ICraneRequestDoneListener {

    void notifyRequestDone(CraneHolder request);

}
