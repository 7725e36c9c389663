/*
 * Turns a downtime descriptor's triggers into downtime tasks added to a resource unit agent. The
 * triggers are elapsed model time, accumulated busy time, finished service cycles, or the 'on'
 * intervals of a Boolean schedule. start() arms them through scheduleTriggers, which draws
 * intervals from lazily computed values and queues timed events on the shared executor. Every
 * firing goes through triggerAt, which cancels all other triggers and adds one custom task
 * carrying a TaskStarter that re-arms the triggers when run. taskChanged pauses the busy-time and
 * schedule triggers while the unit is on an end-of-shift task, resumes them afterwards unless a
 * downtime task is pending, and counts finished service subtasks.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.IMaintenanceable;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Schedule;
import com.miremex.engine.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.IMaintenanceableMarkup;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A helper for adding downtimes triggered by custom schedules or by arbitrary
 * task details to a resource unit.
 * 
 */
@MireMexInternalAPI
public class ResourceUnitTaskHandler<T extends IMaintenanceable> implements TaskChangeListener, Serializable {

  protected final T unit;
  /**
   * Source of the unit's usage state and busy notifications for the busy-time event, taken from
   * the agent's extension or from the markup's proxy.
   */
  private final IMaintenanceableProxy proxy;
  protected final DowntimeDescriptor<T> descriptor;
  private final String errorPrefix;
  private final ScheduledTasksExecutor executor;

  /**
   * Wraps a changing value allocating on demand.
   */
  private abstract static class LazyValue<N extends Number> implements Serializable {
    /**
     * When true, a zero value still counts as active; schedule trigger times use this because 0 is
     * a valid model time.
     */
    final boolean persistent;
    /**
     * Once false it stays false, because ensureActive only recomputes values that are still
     * active.
     */
    boolean active;
    /**
     * Null after takeValue until ensureActive computes the next one.
     */
    N value;
    private static final long serialVersionUID = 1L;

    LazyValue(N value) {
      this(value, false);
    }

    /**
     * A zero initial value means no custom first occurrence, so the default is computed at once
     * and a zero default disables the trigger. Example: first 0 with default 5 gives an active
     * trigger holding 5, while default 0 gives an inactive one.
     */
    LazyValue(N value, boolean persistent) {
      this.persistent = persistent;
      if (!persistent && value.doubleValue() == 0) {
        this.value = createDefault();
        this.active = (this.value.doubleValue() != 0);
      } else {
        this.value = value;
        this.active = true;
      }
    }

    abstract N createDefault();

    /**
     * Returns true if the wrapped value is non-zero.
     */
    boolean isActive() {
      return this.active;
    }

    /**
     * Returns true if the wrapped value is non-zero, calculates the value if needed.
     */
    boolean ensureActive() {
      // Only an active value that has already been taken is recomputed, and the new result decides
      // whether the trigger stays on.
      if (this.active && this.value == null) {
        this.value = createDefault();
        this.active = this.persistent || this.value.doubleValue() != 0;
      }
      return this.active;
    }

    /**
     * Returns the current value, computing it if needed, and clears it so that the next call computes a new one.
     */
    N takeValue() {
      // Taking from a disabled trigger is a state error, so callers check ensureActive first.
      if (!ensureActive()) {
        throw new RuntimeException("Resource unit task handler state error");
      }
      N v = this.value;
      this.value = null;
      return v;
    }
  };

  /**
   * Its default is also 0, so it is created inactive and disables the trigger it stands for.
   */
  private static LazyValue<Double> zeroDoubleValue() {
    return new LazyValue<Double>(0.) {
      private static final long serialVersionUID = 1L;

      @Override
      Double createDefault() {
        return 0.;
      }
    };
  }

  private static LazyValue<Integer> zeroIntegerValue() {
    return new LazyValue<Integer>(0) {
      private static final long serialVersionUID = 1L;

      @Override
      Integer createDefault() {
        return 0;
      }
    };
  }

  /**
   * Set by triggerAt while a downtime task is queued and cleared by scheduleTriggers; it blocks
   * further tasks and delays resuming after a shift break.
   */
  private boolean taskPending = false;

  /**
   * Sources of the next interval for each trigger kind: with a schedule trigger the first three
   * are constant zero, otherwise the schedule one is.
   */
  private final LazyValue<Double> totalTimeTrigger;
  private final LazyValue<Double> workingTimeTrigger;
  private final LazyValue<Integer> cyclesTrigger;
  private final LazyValue<Double> busyTimeValue;
  private final LazyValue<Double> scheduleTrigger;

  /**
   * Events holding a time of negative infinity are not queued.
   */
  private TimedEvent totalTimeEvent;
  private BusyWaitEvent workingTimeEvent;
  /**
   * Service subtasks still to finish before the cycles trigger fires, or null when no count is
   * running.
   */
  private Integer cyclesLeft;
  private TimedEvent scheduleEvent;

  /**
   * Time of the last schedule firing; the schedule's next search skips an 'on' interval that
   * started at or before it.
   */
  double lastOccurrenceTime = Double.NEGATIVE_INFINITY;
  boolean enabled = true;

  private static final long serialVersionUID = 1L;

  /**
   * Throws for units that are neither agents nor markup. Time units and the clock come from the
   * descriptor when it is a Downtime, and otherwise from the unit as an agent.
   */
  public ResourceUnitTaskHandler(T unit, DowntimeDescriptor<T> descriptor, ScheduledTasksExecutor executor,
      String errorPrefix) {
    this.unit = unit;
    if (unit instanceof Agent) {
      this.proxy = (IMaintenanceableProxy) ((Agent) unit).ext(ProcessModelingUtils.UNIT_EXTENSION_KEY);
    } else if (unit instanceof IMaintenanceableMarkup) {
      this.proxy = (IMaintenanceableProxy) ((IMaintenanceableMarkup) unit).getPMLProxy();
    } else {
      throw new RuntimeException("internal error");
    }
    this.descriptor = descriptor;
    this.errorPrefix = errorPrefix;

    this.executor = executor;

    TimeUnits timeUnits = ProcessModelingUtils.getTimeUnits(
        descriptor instanceof Downtime ? (Downtime) descriptor : (Agent) unit);
    final LengthUnits lengthUnits = AgentConstants.METER;

    final boolean useSchedule = descriptor.triggerType() == DowntimeDescriptor.TriggerType.TRIGGER_SCHEDULE;
    // A custom first occurrence takes the first interval from the descriptor's first-occurrence
    // methods; a result of 0 falls back to the regular default, as in the non-custom case.
    final boolean firstOccurrenceIsCustom = descriptor.customFirstOccurrence(unit);
    this.totalTimeTrigger =
        useSchedule ? zeroDoubleValue() :
            new LazyValue<Double>(firstOccurrenceIsCustom ?
                descriptor.totalTimeToFirstOccurrence(unit, timeUnits) : 0.) {
          private static final long serialVersionUID = 1L;

          @Override
          Double createDefault() {
            // checkTime maps an infinite interval to 0, which disables this trigger.
            return checkTime(descriptor.totalTimeToOccurrence(unit, timeUnits), "total time to occurrence");
          }
        };
    this.workingTimeTrigger =
        useSchedule ? zeroDoubleValue() :
            new LazyValue<Double>(firstOccurrenceIsCustom ?
                descriptor.workingTimeToFirstOccurrence(unit, timeUnits) : 0.) {
          private static final long serialVersionUID = 1L;

          @Override
          Double createDefault() {
            return checkTime(descriptor.workingTimeToOccurrence(unit, timeUnits), "working time to occurrence");
          }
        };
    this.cyclesTrigger =
        useSchedule ? zeroIntegerValue() :
            new LazyValue<Integer>(firstOccurrenceIsCustom ?
                descriptor.cyclesToFirstOccurrence(unit) : 0) {
          private static final long serialVersionUID = 1L;

          @Override
          Integer createDefault() {
            return checkCount(descriptor.cyclesToOccurrence(unit), "cycles time to occurrence");
          }
        };
    this.busyTimeValue = zeroDoubleValue();

    if (useSchedule) {
      // getValue's result is unboxed to boolean below, so a schedule of another value type shows
      // up as ClassCastException.
      @SuppressWarnings("unchecked")
      Schedule<Boolean> schedule = (Schedule<Boolean>) descriptor.schedule(unit);
      if (schedule == null) {
        throw createError("schedule is not specified");
      }

      double currentTime = (descriptor instanceof Downtime ? (Downtime) descriptor : (Agent) unit).time();
      boolean s = true;

      try {
        s = schedule.getValue(currentTime);
      } catch (ClassCastException e) {
        throw createError("Only schedule of Boolean value type is supported");
      }
      // The first trigger time is now if the schedule is on now, otherwise the first later 'on'
      // time.
      double triggerTime = (s && schedule.getTimeOfValue(currentTime) == currentTime) ?
          currentTime :
          findScheduleOnTime(schedule, currentTime);
      // Persistent, so a trigger time of 0 stays active.
      this.scheduleTrigger = new LazyValue<Double>(triggerTime, true) {
        private static final long serialVersionUID = 1L;

        @Override
        Double createDefault() {
          double currentTime = (descriptor instanceof Downtime ? (Downtime) descriptor : (Agent) unit).time();
          double startTime = currentTime;
          // An 'on' interval that has already fired is skipped; the search starts at its end.
          if (schedule.getValue(currentTime) && schedule.getTimeOfValue(currentTime) <= lastOccurrenceTime) {
            startTime = schedule.getTimeOfNextValue(currentTime);
            if (Double.isInfinite(startTime)) {
              throw createError("schedule should contain items with 'on' value");
            }
          }
          return findScheduleOnTime(schedule, startTime);
        }
      };
    } else {
      this.scheduleTrigger = zeroDoubleValue();
    }
  }

  protected DowntimeDescriptor<T> getDescriptor() {
    return descriptor;
  }

  /**
   * Walks value changes forward from startTime, checking at most 1000 of them, and returns the
   * first time at which the schedule is on. Throws if none is found or the next change time is
   * infinite.
   */
  private double findScheduleOnTime(Schedule<Boolean> schedule, double startTime) {
    double time = startTime;
    for (int i = 0; i < 1000; i++) {
      if (schedule.getValue(time))
        return time;
      time = schedule.getTimeOfNextValue(time);
      if (Double.isInfinite(time))
        break;
    }

    throw createError("schedule should contain items with 'on' value");
  }

  /**
   * Remaining model time, or infinity if the trigger is disabled or its event is not queued, as
   * after resetTriggers.
   */
  double timeUntilTotalTimeTrigger() {
    double timeLeft = Double.POSITIVE_INFINITY;
    if (this.totalTimeTrigger.isActive()) {
      if (this.totalTimeEvent == null || this.totalTimeEvent.time == Double.NEGATIVE_INFINITY) {
        // No trigger event - return infinity.
        return Double.POSITIVE_INFINITY;
      }
      timeLeft = this.totalTimeEvent.time - currentTime();
    }
    return timeLeft;
  }

  /**
   * Measured in unit busy time rather than model time. Example: target busy time 10 with 7
   * accumulated leaves 3.
   */
  double timeUntilWorkingTimeTrigger() {
    double timeLeft = Double.POSITIVE_INFINITY;
    if (this.workingTimeTrigger.isActive()) {
      if (this.workingTimeEvent == null || this.workingTimeEvent.time == Double.NEGATIVE_INFINITY) {
        // No trigger event - return infinity.
        return Double.POSITIVE_INFINITY;
      }
      timeLeft = this.workingTimeEvent.targetBusyTime - unitBusyTime();
    }
    return timeLeft;
  }

  /**
   * Integer.MAX_VALUE stands for no pending cycles trigger.
   */
  int cyclesUntilTrigger() {
    int numCyclesLeft = Integer.MAX_VALUE;
    if (this.cyclesTrigger.isActive()) {
      if (this.cyclesLeft == null) {
        // No trigger event - return infinity.
        return Integer.MAX_VALUE;
      }
      numCyclesLeft = this.cyclesLeft;
    }
    return numCyclesLeft;
  }

  double timeUntilScheduleTrigger() {
    double timeLeft = Double.POSITIVE_INFINITY;
    if (this.scheduleTrigger.isActive()) {
      if (this.scheduleEvent == null || this.scheduleEvent.time == Double.NEGATIVE_INFINITY) {
        // No trigger event - return infinity.
        return Double.POSITIVE_INFINITY;
      }
      timeLeft = this.scheduleEvent.time - currentTime();
    }
    return timeLeft;
  }

  /**
   * Runs on every task switch of the unit. The break checks only react to a move into or out of an
   * end-of-shift task, so a switch between two breaks or between two ordinary tasks changes no
   * trigger.
   */
  @Override
  public void taskChanged(Agent agent, ResourceUnitTask curTask, ResourceUnitTask newTask,
      TaskPreemptionPolicy preemptionPolicy) {
    boolean currentIsBreak = curTask instanceof ResourceUnitEndOfShiftTask;
    boolean nextIsBreak = newTask instanceof ResourceUnitEndOfShiftTask;

    if (currentIsBreak && !nextIsBreak && !taskPending) {
      // Trigger is disabled while unit is off-shift. Must enable it immediately if the unit task not blocked
      // either by wrap-up or subtask. Otherwise it will be enabled later on task change.
      scheduleTriggers(false);
    }
    if (nextIsBreak && !currentIsBreak) {
      // Trigger is disabled while unit is off-shift.
      pauseTriggers();
    }
    if (curTask instanceof ResourceUnitEntityServiceSubtask) {
      // Cycles count should always be decremented after the subtask is finished.
      decrementCyclesCount();
    }
  }

  /**
   * Does nothing when no count is running. On reaching 0 the count is cleared and the downtime
   * fires; the restarting TaskStarter later draws a fresh count. Example: a count of 3 fires after
   * the third finished subtask.
   */
  public void decrementCyclesCount() {
    if (cyclesLeft != null && --cyclesLeft == 0) {
      cyclesLeft = null;
      triggerAt(currentTime(), new TaskStarter());
    }
  }

  public void start() {
    scheduleTriggers(true);
  }

  /**
   * Clears taskPending and arms each active trigger. pauseTriggers leaves the total-time event
   * queued through shift breaks, so resuming after a break passes false, which skips the
   * total-time trigger and avoids queueing it twice.
   */
  private void scheduleTriggers(boolean initialLaunch) {
    taskPending = false;

    if (initialLaunch && this.totalTimeTrigger.ensureActive()) {
      if (this.totalTimeEvent == null) {
        this.totalTimeEvent = new TimedEvent() {
          private static final long serialVersionUID = 1L;

          @Override
          public void execute() {
            // triggerAt runs first because its reset removes this event and clears its time;
            // rescheduling afterwards keeps the next occurrence. If time counts from the task end,
            // the starter re-arms this trigger; otherwise the event reschedules itself here from
            // now and the starter skips it.
            triggerAt(this.time, new TaskStarter(descriptor.timeStartsAfterTaskEnd()));
            if (!descriptor.timeStartsAfterTaskEnd() && totalTimeTrigger.ensureActive()) {
              double interval = totalTimeTrigger.takeValue();
              validateTaskTime(interval);
              this.time = currentTime() + interval;
              executor.schedule(this);
            }
          }
        };
      }
      double interval = this.totalTimeTrigger.takeValue();
      validateTaskTime(interval);
      this.totalTimeEvent.time = currentTime() + interval;
      executor.schedule(this.totalTimeEvent);
    }

    if (this.workingTimeTrigger.ensureActive()) {
      if (this.workingTimeEvent == null) {
        this.workingTimeEvent = new BusyWaitEvent(proxy) {
          private static final long serialVersionUID = 1L;

          @Override
          public void execute() {
            // Re-checks the remaining busy time when the event fires. If the target is reached the
            // downtime fires. If the unit is busy, busy time grows with model time, so the event
            // is requeued for the remainder. Otherwise it waits for onBecameBusy. Example: target
            // 10 and busy time 7 at time 100 while busy requeue it at 103.
            double timeLeft = targetBusyTime - unitBusyTime();
            double currentTime = currentTime();
            double triggerTime = currentTime + timeLeft;
            if (triggerTime <= currentTime) {
              // Handle the case of zero task time till this event.
              triggerAt(this.time, new TaskStarter());
            } else {
              if (proxy.getResourceUsageState() == ResourceUsageState.USAGE_BUSY) {
                this.time = triggerTime;
                executor.schedule(this);
              } else {
                waitingForBusy = true;
                proxy.addBusyListener(this);
              }
            }
          }
        };
      }
      // Resuming after a pause keeps the old target and uses the remaining busy time. A negative
      // interval, meaning no pause or a target already passed, draws a fresh interval and target.
      // A remainder of exactly 0 is kept and fires at once.
      double interval = Double.NEGATIVE_INFINITY;
      if (this.workingTimeEvent.paused) {
        interval = this.workingTimeEvent.targetBusyTime - unitBusyTime();
        this.workingTimeEvent.paused = false;
      }
      if (interval < 0) {
        interval = this.workingTimeTrigger.takeValue();
        this.workingTimeEvent.targetBusyTime = unitBusyTime() + interval;
      }
      // The first check assumes the unit stays busy, and execute re-evaluates this when the event
      // fires.
      this.workingTimeEvent.time = currentTime() + interval;
      executor.schedule(this.workingTimeEvent);
    }

    if (this.cyclesTrigger.ensureActive()) {
      // An existing count survives resuming after a shift break; only a cleared count draws a new
      // one.
      if (this.cyclesLeft == null) {
        this.cyclesLeft = this.cyclesTrigger.takeValue();
      }
    } else {
      this.cyclesLeft = null;
    }

    if (this.scheduleTrigger.ensureActive()) {
      if (this.scheduleEvent == null) {
        this.scheduleEvent = new TimedEvent() {
          private static final long serialVersionUID = 1L;

          @Override
          public void execute() {
            lastOccurrenceTime = this.time;
            triggerAt(this.time, new TaskStarter());
          }
        };
      }
      // The value is an absolute model time, not an interval, and each take computes the next 'on'
      // time.
      this.scheduleEvent.time = this.scheduleTrigger.takeValue();
      executor.schedule(this.scheduleEvent);
    }
  }

  /**
   * The working event keeps its time and target and is marked paused so scheduleTriggers can
   * resume it. waitingForBusy is cleared so busy notifications during the break do not run it.
   * Total time and cycles keep running.
   */
  void pauseTriggers() {
    if (this.workingTimeEvent != null && this.workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
      executor.remove(this.workingTimeEvent);
      this.workingTimeEvent.paused = true;
      this.workingTimeEvent.waitingForBusy = false;
    }
    if (this.scheduleEvent != null && this.scheduleEvent.time > Double.NEGATIVE_INFINITY) {
      executor.remove(this.scheduleEvent);
    }
  }

  /**
   * Removes every queued event, marks it unqueued and drops the cycles count; the guards skip
   * events that were never queued.
   */
  public void resetTriggers(boolean removeExistingDowntime) {
    if (removeExistingDowntime) {
      removeExistingPendingTask();
    }
    if (this.totalTimeEvent != null && this.totalTimeEvent.time > Double.NEGATIVE_INFINITY) {
      executor.remove(this.totalTimeEvent);
      this.totalTimeEvent.time = Double.NEGATIVE_INFINITY;
    }
    if (this.workingTimeEvent != null && this.workingTimeEvent.time > Double.NEGATIVE_INFINITY) {
      executor.remove(this.workingTimeEvent);
      this.workingTimeEvent.time = Double.NEGATIVE_INFINITY;
      this.workingTimeEvent.paused = false;
      this.workingTimeEvent.waitingForBusy = false;
    }
    this.cyclesLeft = null;
    if (this.scheduleEvent != null && this.scheduleEvent.time > Double.NEGATIVE_INFINITY) {
      executor.remove(this.scheduleEvent);
      this.scheduleEvent.time = Double.NEGATIVE_INFINITY;
    }
  }

  /**
   * Matches the task by the identity of its descriptor; only agent units are supported.
   */
  protected void removeExistingPendingTask() {
    if (unit instanceof Agent) {
      ResourceUnitExtension unitExt = (ResourceUnitExtension) ((Agent) unit).ext(ProcessModelingUtils.UNIT_EXTENSION_KEY);
      // Look for the task among unit's current tasks.
      ResourceUnitTask pendingTask = unitExt.findTask(
          (Predicate<ResourceUnitTask> & Serializable) t -> t instanceof ResourceUnitCustomTask &&
              ((ResourceUnitCustomTask) t).taskDescriptor() == descriptor);
      if (pendingTask != null) {
        unitExt.removeTask(pendingTask);
      }
    } else {
      throw new RuntimeException(
          "Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
    }
  }

  /**
   * Model time, raised to the last schedule firing time when that is later, so intervals are never
   * measured from before it.
   */
  private double currentTime() {
    return Math.max((descriptor instanceof Downtime ? (Downtime) descriptor : (Agent) unit).time(), lastOccurrenceTime);
  }

  protected double unitBusyTime() {
    if (unit instanceof Agent) {
      ResourceUnitExtension unitExt = ((ResourceUnitExtension) ((Agent) unit).ext(ProcessModelingUtils.UNIT_EXTENSION_KEY));
      return unitExt.getBusyTime();
    } else {
      throw new RuntimeException(
          "Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
    }
  }

  /**
   * With resetPreviousTrigger false the task gets no starter, so the triggers cleared by triggerAt
   * are not re-armed through it.
   */
  protected void triggerTaskOccurrenceManually(boolean resetPreviousTrigger) {
    TaskStarter starter = resetPreviousTrigger ? new TaskStarter() : null;
    triggerAt((descriptor instanceof Downtime ? (Downtime) descriptor : (Agent) unit).time(), starter);
  }

  /**
   * Cancels every trigger first, so no second trigger fires while this downtime is outstanding.
   * The Downtime block is notified on every firing, but while taskPending is set no further task
   * is added.
   */
  void triggerAt(double occurrenceTime, Runnable startNextDowntime) {
    resetTriggers(false);
    // Notify the downtime block that the downtime was triggered.
    if (descriptor instanceof Downtime) {
      ((Downtime) descriptor).onDowntimeTriggered(unit);
    }
    if (taskPending) {
      return;
    }
    taskPending = true;
    addDowntimeTask(occurrenceTime, startNextDowntime);
  }

  /**
   * The task carries the starter that re-arms the triggers; only agent units are supported.
   */
  protected void addDowntimeTask(double occurrenceTime, Runnable startNextDowntime) {
    if (unit instanceof Agent) {
      ResourceUnitExtension unitExt = ((ResourceUnitExtension) ((Agent) unit).ext(ProcessModelingUtils.UNIT_EXTENSION_KEY));
      ResourceUnitTask task = new ResourceUnitCustomTask(descriptor, (Agent) unit, occurrenceTime,
          startNextDowntime);
      unitExt.addTask(task);
    } else {
      throw new RuntimeException(
          "Internal error in downtime logic. Unit of type agent expected, got " + unit.getClass().getSimpleName());
    }
  }

  /**
   * !(time >= 0) rejects NaN as well as negative times. An infinite time maps to 0, which makes
   * the lazy value inactive and so disables the trigger.
   */
  private double checkTime(double time, String value) {
    if (!(time >= 0)) {
      throw createError(String.format("Invalid %s: %s", value, time));
    }
    return time < Double.POSITIVE_INFINITY ? time : 0;
  }

  /**
   * Integer.MAX_VALUE plays the role of infinity and maps to 0, which disables the cycles trigger.
   */
  private int checkCount(int count, String value) {
    if (!(count >= 0)) {
      throw createError(String.format("Invalid %s: %s", value, count));
    }
    return count < Integer.MAX_VALUE ? count : 0;
  }

  /**
   * createError throws on its own, so this bare call still aborts on a NaN or negative time.
   */
  private void validateTaskTime(double time) {
    if (Double.isNaN(time) || time < 0)
      createError(String.format("Invalid time for task: %s", time));
  }

  /**
   * Throws rather than returns, so the throw statements around its calls are never reached. The
   * message joins the prefix, the unit's full or markup name and the text.
   */
  private RuntimeException createError(String msg) {
    String name = unit instanceof Agent ? ((Agent) unit).getFullName() : ((IMaintenanceableMarkup) unit).getName();
    throw new RuntimeException(errorPrefix + name + ": " + msg);
  }

  /**
   * Runnable handed to the downtime task. Running it re-arms the triggers, and restart decides
   * whether the total-time trigger is re-armed too.
   */
  class TaskStarter implements Serializable, Runnable {
    private static final long serialVersionUID = 1L;
    private final boolean restart;

    TaskStarter() {
      this(true);
    }

    TaskStarter(boolean allowStart) {
      restart = allowStart;
    }

    @Override
    public void run() {
      scheduleTriggers(restart);
    }

  }

  public static interface BusyStateListener {
    void onBecameBusy();
  }

  /**
   * The default method maps the statistics usage state onto ResourceUsageState and raises
   * IncompatibleClassChangeError for any other constant.
   */
  public static interface IMaintenanceableProxy extends Serializable {
    StatisticManager.UsageState getUsageState();

    default ResourceUsageState getResourceUsageState() {
      ResourceUsageState result;
      switch (getUsageState()) {
        case BUSY:
          result = ResourceUsageState.USAGE_BUSY;
          break;

        case FREE:
          result = ResourceUsageState.USAGE_IDLE;
          break;

        case NONE:
          result = ResourceUsageState.USAGE_NOT_COUNTED;
          break;

        default:
          throw new IncompatibleClassChangeError();
      }
      return result;
    }

    void addBusyListener(BusyStateListener l);
  }

  /**
   * A busy notification re-runs execute only while waitingForBusy is set, so registrations that
   * are stale or paused do nothing.
   */
  static abstract class BusyWaitEvent extends TimedEvent implements BusyStateListener {
    double targetBusyTime;
    boolean paused = false;
    boolean waitingForBusy = false;
    private final IMaintenanceableProxy usageProxy;
    private static final long serialVersionUID = 1L;

    BusyWaitEvent(IMaintenanceableProxy usageProvider) {
      this.usageProxy = usageProvider;
    }

    @Override
    public String toString() {
      return "(" + this.time + ", targetUnitBusyTime=" + targetBusyTime + ", " + (paused ? "paused" : "active") + ")";
    }

    @Override
    public void onBecameBusy() {
      if (waitingForBusy) {
        waitingForBusy = false;
        execute();
      }
    }
  }

  /**
   * Queued by the executor and ordered through compareTime. time holds negative infinity when the
   * event is not queued, and the handler checks this before removing it.
   */
  static abstract class TimedEvent implements TimedEntry {

    double time = Double.NEGATIVE_INFINITY;
    private static final long serialVersionUID = 1L;

    @Override
    public double getTime() {
      return this.time;
    }

    @Override
    public String toString() {
      return "(" + this.time + ")";
    }

    @Override
    public int compareTo(Object arg0) {
      return compareTime((TimedEntry) arg0);
    }

  };

}
