/*
 * Movement listener that adds a no-argument update method.
 */
package com.miremex.libraries.material_handling;

public interface IFreeSpaceMovementController extends AgentMovementListener {

    void update();

}
