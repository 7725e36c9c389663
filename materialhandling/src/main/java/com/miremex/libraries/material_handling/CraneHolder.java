package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Crane;

/**
 * Base for crane requests, giving access to the crane and a completion callback.
 */
interface CraneHolder
{

    /**
     * @return Crane the agent is assigned to or null if crane is not assigned or the agent can't have assigned crane.
     */
    public Crane getCrane();

    /**
     * Executed when the holding crane finishes the movement
     */
    public void notifyDone();


}
