/*
 * Adapts the process-modeling ResourceUnitTaskHandler to a maintenance controller. The unit,
 * downtime descriptor, queue and group id go to the base class, while queuing and removing
 * downtime tasks and reading busy time are delegated to the controller.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.IMaintenanceable;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.ScheduledTaskQueue_xjal;

import java.io.Serializable;

class MaintenanceTaskHandler<T extends IMaintenanceable> extends ResourceUnitTaskHandler<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    transient MaintenanceController_xjal controller;

    MaintenanceTaskHandler(
            final MaintenanceController_xjal controller,
            final T unit,
            Downtime<T> descriptor,
            final ScheduledTaskQueue_xjal queue,
            final String groupId) {
        super(unit, descriptor, queue, groupId);

        this.controller = controller;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Only this handler and the runnable reach the controller; the delay argument is not passed
     * on.
     */
    protected void addDowntimeTask(double delay, Runnable runnable) {

        controller.addDowntimeTask(this, runnable);
    }

    protected void removeExistingPendingTask() {
        controller.removePendingTask(this);
    }

    protected double unitBusyTime() {
        return controller.getBusyTime();
    }

    /**
     * The base descriptor is the Downtime given to the constructor, so the unchecked cast holds.
     */
    Downtime<T> getDowntime() {
        return (Downtime)super.getDescriptor();
    }

    @Override
    public void triggerTaskOccurrenceManually(final boolean resourceRetaken) {
        super.triggerTaskOccurrenceManually(resourceRetaken);
    }
}
