/*
 * Callbacks for items entering or leaving a conveyor path; both default to doing nothing.
 */
package com.miremex.libraries.material_handling;

interface ConveyorItemListener {
    default void onItemExit(ConveyorPathController_xjal controller, ConveyorItem item) {

    }

    default void onItemEnter(ConveyorPathController_xjal controller, ConveyorItem item) {

    }
}
