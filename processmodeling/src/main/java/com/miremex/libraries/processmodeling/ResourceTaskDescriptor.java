package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;

/**
 * ResourceTaskDescriptor. Describes a task performed by a resource unit; implemented by
 * {@link com.miremex.libraries.processmodeling.ResourceTask}.
 */
public interface ResourceTaskDescriptor<T extends Agent> extends DowntimeDescriptor<T> {

	// TaskType and TriggerType are DowntimeDescriptor's: a ResourceTask is run as a Downtime of its pools' units.

	/**
	 * ResourceTask declares no getName of its own, so it comes from its superclass. The time
	 * methods below take a target TimeUnits; ResourceTask implements them as final converters from
	 * values given in seconds. Because this interface extends Serializable, every field of an
	 * implementing task must be serializable as well, or Java serialization fails with
	 * NotSerializableException.
	 */
	public String getName();

	/**
	 * Returns the priority of this task for the given resource unit.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @return double       The priority of task
	 */
	double priority(T resourceUnit);

	/**
	 * Indicates whether this task can preempt other tasks.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @return <tt>true</tt> if the task can preempt; <tt>false</tt> otherwise.
	 */
	boolean mayPreempt(T resourceUnit);

	/**
	 * Defines how the task is preempted by other tasks of the resource unit.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @return {@link ResourcePreemptionPolicy}
	 */
	ResourcePreemptionPolicy preemptionPolicy(T resourceUnit);

	/**
	 * Indicates what triggers this task occurrence.
	 *
	 * @return {@link ResourceTaskDescriptor.TriggerType}
	 */
	TriggerType triggerType();

	/**
	 * Indicates whether the time between tasks is counted from the end of the previous task occurrence.
	 */
	boolean timeStartsAfterTaskEnd();

	/**
	 * Defines the type of the task.
	 *
	 * @return {@link ResourceTaskDescriptor.TaskType}
	 */
	TaskType taskType();

	/**
	 * Defines the internal type of the task. Do not override.
	 *
	 * @return {@link ResourceTaskType}
	 */
	@MireMexInternalAPI
	ResourceTaskType taskType_xjal();

	/**
	 * Defines schedule for a task, if you want to use its schedule to trigger the task occurrence.
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 */
	Schedule<Boolean> schedule(T resourceUnit);

	/**
	 * Provides start of the block flowchart, which is executed if task type is {@link ResourceTaskDescriptor.TaskType#TASK_FLOWCHART}
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 */
	ResourceTaskStart<?> taskStartBlock(T resourceUnit);

	/**
	 * Defines the time of the first task occurrence.
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param timeUnits {@link TimeUnits} the value should be converted to
	 */
	double initialOccurrenceTime(T resourceUnit, TimeUnits timeUnits);

	/**
	 * Defines the time between task occurrences. Takes into account the {@link #timeStartsAfterTaskEnd()}.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param timeUnits {@link TimeUnits} the value should be converted to
	 */
	double timeBetweenTasks(T resourceUnit, TimeUnits timeUnits);

	/**
	 * Defines duration of the resource task.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param timeUnits {@link TimeUnits} the value should be converted to
	 */
	double taskDuration(T resourceUnit, TimeUnits timeUnits);

	/**
	 * Defines the usage state reported by the resource unit while the task is executing.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 */
	ResourceUsageState usageState(T resourceUnit);

	/**
	 * Called when the task starts.
	 *
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param task - {@code ResourceUnitTask} executing the task
	 */
	void onStart(T resourceUnit, ResourceUnitTask task);

	/**
	 * Called when the task finishes.
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param task - {@code ResourceUnitTask} executing the task
	 */
	void onFinish(T resourceUnit, ResourceUnitTask task);

	/**
	 * Called when the task is terminated.
	 * @param resourceUnit  The {@code ResourceUnit} the task is performed by
	 * @param task - {@code ResourceUnitTask} executing the task
	 */
	void onTerminate(T resourceUnit, ResourceUnitTask task);
}
