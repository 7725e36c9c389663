/*
 * A resource unit task that takes its priority, preemption settings, task type, usage state and
 * behaviour from a DowntimeDescriptor, evaluated for the given agent. The pool calls startCustom,
 * which either first sends a moving unit towards its downtime destination or starts the task at
 * once through onStart. onStart begins the work that matches the task type and then notifies the
 * descriptor. onTerminate and finish also notify the descriptor and then run the optional finish
 * callback.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

public class ResourceUnitCustomTask extends ResourceUnitBasicTask {
	
	private final DowntimeDescriptor descriptor;
	private final double startTime;
	Runnable finishCallback;

	private static final long serialVersionUID = 1L;
	
	@Deprecated
	public ResourceUnitCustomTask(DowntimeDescriptor descriptor, Agent agent, double startTime) {
		super(agent, descriptor.priority(agent), descriptor.mayPreempt(agent),
				descriptor.preemptionPolicy(agent).getTaskPreemptionPolicy());
		this.descriptor = descriptor;
		this.startTime = startTime;
	}
	
	@MireMexInternalAPI
	public ResourceUnitCustomTask(DowntimeDescriptor descriptor, Agent agent, double startTime, Runnable finishCallback) {
		this(descriptor, agent, startTime);
		this.finishCallback = finishCallback;
	}

	public Downtime taskDescriptor() {
		// Returns null when the descriptor is some other DowntimeDescriptor and not a Downtime.
		return descriptor instanceof Downtime ? (Downtime) descriptor : null;
	}
	
	DowntimeDescriptor getDescriptor() {
		return descriptor;
	}
	
	@Override
	public ResourceTaskType taskType() {
		return descriptor.taskType_xjal();
	}

	@Override
	public ResourceUsageState usageState() {
		return descriptor.usageState(unit);
	}
	
	double getStartTime() {
		return startTime;
	}
	
	void startCustom() {
		// Only a Downtime whose move option is not STAY_WHERE_IT_IS, on a unit from a moving pool,
		// is sent to the destination block, and onStart is not called from here in that case.
		if (descriptor instanceof Downtime &&
				((Downtime)descriptor).moveBeforeDowntime != Downtime.MoveBeforeDowntime.STAY_WHERE_IT_IS &&
				unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).
					getResourceType() == ResourcePool.RESOURCE_MOVING) {
			if (descriptor instanceof Downtime) {
				sendToToDowntimeDestEnterBlock();
			}
		} else {
			onStart();
		}
	}
	
	/**
	 * Sends the unit to the downtime destination enter block
	 */
	public void sendToToDowntimeDestEnterBlock() {
		((Downtime)descriptor).moveToDowntimeDestEnter.take(unit);
	}

	/**
	*	Called when the unit starts the task.
	*/
	@Override
	public void onStart() {
		switch(descriptor.taskType()) {
		case TASK_DELAY:
			double l;
			// The end time is the next schedule value after startTime, pushed later if the unit
			// starts late. For example, with startTime 10, next value 15 and current time 12, the
			// end is max(15, 12 + 5) = 17, so the full 5-unit length is kept.
			if (descriptor.triggerType() == DowntimeDescriptor.TriggerType.TRIGGER_SCHEDULE) {
				double t = descriptor.schedule(unit).getTimeOfNextValue(startTime);
				l = Math.max(t, unit.time() + (t - startTime));
			} else {
				// Otherwise the end time is now plus the descriptor's duration, measured in the
				// unit's time unit.
				l = unit.time() + descriptor.taskDuration(unit, Utils.getTimeUnit(unit));
			}
			this.unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool().scheduleTaskEnd(this, l);
			break;
		case TASK_FLOWCHART:
			ResourceTaskStart taskStart = descriptor.taskStartBlock(unit);
			// A flowchart task needs an enter block, so a missing one stops the model with an
			// error.
			if (taskStart == null) {
				throw unit.error("Enter block is not specified for task %s (unit %s)", descriptor.getName(), unit);
			}
			taskStart.startTask(unit);
			break;
		case TASK_WAIT_CALLBACK:
			// Wait for the callback to finish the task
			break;
		case TASK_DELAY_WITH_RESOURCES:
			// Only a Downtime has its own taskStart block, so any other descriptor starts nothing
			// here.
			if (descriptor instanceof Downtime) {
				Downtime downtime = (Downtime) descriptor;
				downtime.taskStart.startTask(unit);
			}
			break;
		default:
			throw this.unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool().
					error("Invalid task type: %s for task %s", descriptor.taskType(), descriptor.getName());
		}
		
		// Reached for every valid task type, after its work has begun.
		descriptor.onStart(unit, this);
	}

	/**
	*	Called when the task is terminated.
	*/
	@Override
	public void onTerminate() {
		descriptor.onTerminate(unit, this);
		runFinishCallback();
	}

	@Override
	public void finish() {
		descriptor.onFinish(unit, this);
		// The callback runs before super.finish.
		runFinishCallback();
		super.finish();
	}

	private void runFinishCallback() {
		if (finishCallback != null) {
			finishCallback.run();
		}
	}

	@Override
	public String toString() {
		return descriptor.getName() + " : " + super.toString();
	}
	
	@Override
	public DowntimeDescriptor getDowntimeDescriptor() {
		return descriptor;
	}
	
	@Override
	public ResourceUsageState getResourceUsageState() {
		return usageState();
	}

}
