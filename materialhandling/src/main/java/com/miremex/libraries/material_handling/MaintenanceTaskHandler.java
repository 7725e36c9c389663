/*
 * Adapts the process-modelling resource task handler to maintenance units by routing its
 * scheduling through a maintenance controller: pending downtime tasks are added to and removed
 * from the controller, and the unit's busy time is read from it. The controller reference is
 * transient, so standard serialization does not write it and it is handled by the engine's custom
 * serialization instead.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.IMaintenanceable;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.EventScheduler;

import java.io.Serializable;

class MaintenanceTaskHandler<T extends IMaintenanceable>
			extends ResourceUnitTaskHandler<T>
			implements Serializable {

	@MireMexCustomSerialization
	transient MaintenanceController_xjal controller;

	private static final long serialVersionUID = 1L;

	MaintenanceTaskHandler(MaintenanceController_xjal controller,
						   T unit,
						   Downtime<T> descriptor,
						   EventScheduler queue,
						   String timeFormat) {
		super(unit, descriptor, queue, timeFormat);
		this.controller = controller;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	protected void addDowntimeTask(double delay, Runnable task) {
		// The delay argument is not forwarded; only the handler and task reach the controller.
		controller.addTask(this, task);
	}

	@Override
	protected void removeExistingPendingTask() {
		controller.removeTask(this);
	}

	@Override
	protected double unitBusyTime() {
		return controller.getBusyTime();
	}

	Downtime<T> getDowntime() {
		return (Downtime<T>) super.getDescriptor();
	}

	@Override
	public void triggerTaskOccurrenceManually(boolean checkCondition) {
		super.triggerTaskOccurrenceManually(checkCondition);
	}
}
