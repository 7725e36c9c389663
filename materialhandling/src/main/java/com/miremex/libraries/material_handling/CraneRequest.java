package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

/**
 * Request object passed to crane for processing
 *
 */
interface CraneRequest extends CraneHolder
{


    /**
     * Assigns the crane serving this request, the counterpart of getCrane from CraneHolder.
     */
    public void setCrane(Crane crane);

    /**
     * Returns the target of this request
     * @return
     */
    public CraneUtils.Priority getPriority();

    /**
     * Sets a destination information to this request
     * @param target
     */
    public void setPriority(CraneUtils.Priority target);

    /**
     * Represents the agent which holds this state
     * @return
     */
    public Agent getAgent();

    /**
     * Returns the destination point for crane hook
     * @return
     */
    public Point getTo();

    /**
     * Returns the hook destination point for crane trolley
     * @return hook destination point or null if trolley position coincides with hook position
     */
    public default Point getFrom()
    {
        // Null by default: the hook is taken to coincide with the trolley.
        return null;
    }

}
