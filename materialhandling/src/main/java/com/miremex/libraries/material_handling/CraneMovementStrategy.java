/*
 * Optional hooks a crane consults when moving, every one of which opts out by default: zero safe
 * height, a null hook destination, time mode off, a movement time of -1 and no return move.
 * Implementations override only the hooks they need.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

/**
 * Crane movement strategy interface
 */
interface CraneMovementStrategy<T extends Agent> {

    @MireMexInternalAPI
    default double getSafeHeight(Crane crane) {
        return 0.0;
    }

    @MireMexInternalAPI
    default Point getHookDestinationPoint(T target) {
        return null;
    }

    @MireMexInternalAPI
    default boolean isMovementTimeMode() {
        return false;
    }

    @MireMexInternalAPI
    default double getMovementTime(T target) {
        return -1.0;
    }

    @MireMexInternalAPI
    default boolean isReturnNeeded(Crane crane) {
        return false;
    }
}
