/*
 * Serializable callback receiving an agent when it enters and when it exits.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

import java.io.Serializable;

interface AgentEventListener extends Serializable {

    void onEnter(Agent enter);

    void onExit(Agent exit);

}
