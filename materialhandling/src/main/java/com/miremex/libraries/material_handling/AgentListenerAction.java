/*
 * Agent listener that also carries a runnable action.
 */
package com.miremex.libraries.material_handling;

interface AgentListenerAction extends AgentListener
{
    public void run();
}
