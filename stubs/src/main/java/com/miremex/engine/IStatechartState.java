// Stand-in for the simulation engine (host): a state of a statechart (implemented by generated enums).
package com.miremex.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A state that lies in a composite state answers that state from {@link #getContainerState()};
 * a top-level state answers null. The sets below are worked out from the enum's constants.
 */
public interface IStatechartState<AGENT, STATE extends Enum<STATE>> {
    default Enum getContainerState() {
        return null;
    }

    Statechart<STATE> getStatechart(AGENT agent);

    /** This state and the states nested in it, at any depth. */
    @SuppressWarnings("unchecked")
    default Set<STATE> calculateStatesInside() {
        Set<STATE> inside = new LinkedHashSet<>();
        for (Enum<?> s : ((Enum<?>) this).getDeclaringClass().getEnumConstants()) {
            for (Enum<?> c = s; c != null; c = ((IStatechartState<?, ?>) c).getContainerState()) {
                if (c == this) {
                    inside.add((STATE) s);
                    break;
                }
            }
        }
        return inside;
    }

    /** The simple states (those no other state lies in) among {@link #calculateStatesInside()}. */
    @SuppressWarnings("unchecked")
    default Collection<STATE> calculateAllSimpleStatesDeep() {
        List<STATE> simple = new ArrayList<>();
        Enum<?>[] all = ((Enum<?>) this).getDeclaringClass().getEnumConstants();
        for (STATE s : calculateStatesInside()) {
            boolean composite = false;
            for (Enum<?> other : all) {
                composite |= ((IStatechartState<?, ?>) other).getContainerState() == s;
            }
            if (!composite) {
                simple.add(s);
            }
        }
        return simple;
    }

    /** This state and the composite states that hold it, innermost first. */
    @SuppressWarnings("unchecked")
    default Set<STATE> calculateFullState() {
        Set<STATE> full = new LinkedHashSet<>();
        for (Enum<?> c = (Enum<?>) this; c != null; c = ((IStatechartState<?, ?>) c).getContainerState()) {
            full.add((STATE) c);
        }
        return full;
    }
}
