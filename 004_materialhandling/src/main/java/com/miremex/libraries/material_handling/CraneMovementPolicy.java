package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

/**
 * Implements delegation for movement policies to customize current crane movement situation.
 */
interface  CraneMovementPolicy
<T extends Agent>
{

    /**
     * Defines height of the crane to be lifted before the start of the movement
     *
     * @param crane
     * @return
     */
    @MireMexInternalAPI
    default double getSafeHeight(Crane crane)
    {
        // Zero by default, meaning no lift before moving.
        return 0;
    }

    /**
     * Null by default; the policy gives no hook destination of its own.
     */
    @MireMexInternalAPI
    default Point getHookDestinationPoint(T agent)
    {
        return null;
    }

    /**
     * True to enable defined in policy movement time for the next move
     * @return
     */
    @MireMexInternalAPI
    default boolean isMovementTimeMode()
    {
        return false;
    }

    /**
     * Movement time implementation for policy. Will be called if MovementTimeMode is true
     * @param agent
     * @return
     */
    @MireMexInternalAPI
    default double getMovementTime(T agent)
    {
        // The -1 default applies only when isMovementTimeMode() is false, so an overriding policy
        // must return a real time when it enables that mode.
        return -1;
    }

    /**
     * True to instruct the policy to return the trolley back to the starting position
     * @param crane
     * @return
     */
    @MireMexInternalAPI
    default boolean isReturnNeeded(Crane crane)
    {
        return false;
    }
}
