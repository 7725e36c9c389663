/*
 * Agent enter and exit listener that can also be told to finish.
 */
package com.miremex.libraries.material_handling;

interface CompletableAgentListener extends AgentEventListener {

    void finish();

}
