/*
 * Optional crane movement settings for an agent type, where every default means no override:
 * movement-time mode off, safe height 0, no hook destination, movement time -1 and no return
 * needed.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

interface CraneMovementPolicy<T extends Agent> {

    @MireMexInternalAPI
    default boolean isMovementTimeMode() {
        return false;
    }

    @MireMexInternalAPI
    default double getSafeHeight(Crane crane) {
        return 0;
    }

    /**
     * Provides hook destination point.
     */
    @MireMexInternalAPI
    default Point getHookDestinationPoint(T agent) {
        return null;
    }

    @MireMexInternalAPI
    default double getMovementTime(T agent) {
        return -1;
    }

    @MireMexInternalAPI
    default boolean isReturnNeeded(Crane crane) {
        return false;
    }

}
