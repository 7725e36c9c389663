package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Crane;

/**
 * Receives the finished request typed as CraneHolder. Read anything more only after a cast to the
 * subtype.
 */
public interface ICraneRequestDoneListener {

    void notifyRequestDone(CraneHolder request);

    /** Told that {@code agent}'s seize of {@code crane} is preempted; only listeners of seizes that can be preempted take it. */
    default void preemptSeize(Agent agent, ICraneController controller, Crane crane) {
        throw new RuntimeException("Internal error: something went wrong with crane seize preemption");
    }

}
