/*
 * Movement listener whose tracked state can also be reset.
 */
package com.miremex.libraries.material_handling;

interface AgentMovementResettable extends AgentMovementListener {
    void reset();
}
