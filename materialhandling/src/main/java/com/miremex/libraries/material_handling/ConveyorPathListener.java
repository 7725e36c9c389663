package com.miremex.libraries.material_handling;

/**
 * Listener with callback functions for certain events during conveyor path execution
 *
 */
interface ConveyorPathListener
{
    /**
     * User of the block called startNewTraffic() on an empty conveyor active joint
     * @param controller
     */
    public default void onStart(ConveyorPathController_xjal controller)
    {
        // empty method
    }

    /**
     * User of the block called stopEmptyJoint() or stopAndGotoEmptyJoint() to stop all remaining traffic
     * @param controller
     */
    public default void onStop(ConveyorPathController_xjal controller)
    {
        // empty method
    }

    /**
     * Conveyor controller moved the traffic (on update cycle)
     * @param controller
     */
    public default void onUpdate(ConveyorPathController_xjal controller)
    {
        // empty method
    }

    /**
     * Item from the conveyor joint is accepted to the conveyor path
     * @param controller
     * @param item
     */
    public default void onItemEnter(ConveyorPathController_xjal controller, ConveyorItem item)
    {
        // empty method
    }


    /**
     * Item exited a conveyor path and ready to move to the next joint
     * @param controller
     * @param item
     */
    public default void onItemExit(ConveyorPathController_xjal controller, ConveyorItem item)
    {
        // empty method
    }
}
