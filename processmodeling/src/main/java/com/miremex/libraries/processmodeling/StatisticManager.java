/*
 * Tracks how long a modelled object spends in each of its states, with states grouped by category
 * so several state dimensions run side by side. Each category holds at most one current key in
 * currentStates, and every key entered has a TimeStatistic in statistics. registerStateEnter
 * switches the main state and derives a usage (busy, free or none) from it. That usage is mirrored
 * into a utilization category, which is wiped on reset, and a busy-time category, which is kept.
 * Entering a failure state also opens a per-descriptor downtime statistic, closed when that state
 * is left; the queries turn these into utilization, MTTR and MTBF.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@MireMexInternalAPI
public class StatisticManager<S extends StatisticManager.SmartState, T extends StatisticManager.SmartStateInfoProvider> implements Serializable
{

  private final StatisticController<S, T> controller;
  /**
   * Used as category keys in currentStates next to SmartState categories, so a SmartState whose
   * category equals one of these strings would share its slot.
   */
  private static final String utilizationCategory = "UTILIZATION_INTERNAL";
  private static final String busyTimeCategory = "BUSY_TIME_INTERNAL";


  /**
   * Holds one statistic per key ever entered or initialized. SmartState and InternalStates keys
   * share this map, so lookups rely on the keys' equals and hashCode.
   */
  private Map<StatisticKey, TimeStatistic> statistics;
  /**
   * Keyed by downtime descriptor, not by state, so failures with the same descriptor accumulate in
   * one statistic whichever fail state carried them.
   */
  private Map<DowntimeDescriptor, TimeStatistic> downtimeStatistics = new HashMap<>();


  /**
   * Set only when a downtime state is entered while the old main state is suspendable;
   * resumeSuspendedState re-enters it.
   */
  private S suspendedState;
  /**
   * Descriptor of the most recently entered downtime state; exitState uses it to close the
   * downtime when a fail state is left.
   */
  private DowntimeDescriptor currentDowntime;


  /**
   * Maps each category to its current key. Switching in a category requires an entry here, because
   * exitState rejects an unknown old state.
   */
  private Map<Object, StatisticKey> currentStates;

  private static interface StatisticKey extends Serializable
  {
    Object category();

    boolean isResetable();
  }

  public enum UsageState {
    BUSY, FREE, NONE;

    /**
     * Example: BUSY maps to UT_BUSY. The default branch is only reachable if a constant is added
     * to the enum without updating this switch.
     */
    public InternalStates toIntenralUtilizationState() {
      switch (this) {
        case BUSY:
          return InternalStates.UT_BUSY;
        case FREE:
          return InternalStates.UT_FREE;
        case NONE:
          return InternalStates.UT_NONE;
        default:
          throw new IncompatibleClassChangeError();
      }
    }

    public InternalStates toInternalBusyTimeState() {
      switch (this) {
        case BUSY:
          return InternalStates.BT_BUSY;
        case FREE:
          return InternalStates.BT_FREE;
        case NONE:
          return InternalStates.BT_NONE;
        default:
          throw new IncompatibleClassChangeError();
      }
    }

    /**
     * Example: USAGE_IDLE maps to FREE, so an idle downtime counts as free time rather than busy
     * time.
     */
    public static UsageState fromDowntime(ResourceUsageState downtimeUsageState) {
      // FIXME: we need nicer solution than switch by all values
      switch (downtimeUsageState) {
        case USAGE_BUSY:
          return UsageState.BUSY;
        case USAGE_IDLE:
          return UsageState.FREE;
        case USAGE_NOT_COUNTED:
          return UsageState.NONE;
        default:
          throw new IncompatibleClassChangeError();
      }
    }
  }

  public static interface SmartState extends StatisticKey
  {
    public static final String DEFAULT_CATEGORY = "DEFAULT_CATEGORY";

    @Override
    default boolean isResetable()
    {
      return true;
    }

    @Override
    default Object category()
    {
      return DEFAULT_CATEGORY;
    }

    /**
     * States that default to this rule take their usage from the ResourceUsageState passed on
     * entry, not from toUtilizationType.
     */
    default boolean isUsageSpecifiedByTask() {
      return isDowntimeState();
    }

    UsageState toUtilizationType();

    boolean isDowntimeState();

    boolean isSuspendableState();

    boolean isFail();
  }

  public static interface SmartStateInfoProvider extends Serializable
  {
    public DowntimeDescriptor getDowntimeDescriptor();

    public ResourceUsageState getResourceUsageState();
  }

  public static enum InternalStates implements StatisticKey
  {
    UT_BUSY(utilizationCategory, UsageState.BUSY),
    UT_FREE(utilizationCategory, UsageState.FREE),
    UT_NONE(utilizationCategory, UsageState.NONE),

    BT_BUSY(busyTimeCategory, UsageState.BUSY),
    BT_FREE(busyTimeCategory, UsageState.FREE),
    BT_NONE(busyTimeCategory, UsageState.NONE),
    ;

    private final UsageState usageState;

    private final String categoryName;
    private InternalStates(String category, UsageState utilizationState) {
      this.usageState = utilizationState;
      this.categoryName = category;
    }

    public boolean isDowntimeState()
    {
      return false;
    }

    public boolean isSuspendableState()
    {
      return false;
    }

    public boolean isFail()
    {
      return false;
    }

    @Override
    public boolean isResetable()
    {
      // The identity comparison holds because categoryName is always one of the two shared
      // constants. UT_* keys are wiped on reset, while BT_* keys keep lifetime totals.
      return category() == utilizationCategory;
    }

    @Override
    public Object category()
    {
      return categoryName;
    }

    public UsageState getUsageState() {
      return usageState;
    }
  }

  public static interface StatisticController<S extends SmartState, T extends SmartStateInfoProvider>
  {
    /**
     * Each returned state is entered recursively with the same parameter after the main state.
     */
    default Collection<S> getSecondaryStates(S state, T params)
    {
      return Collections.emptyList();
    }

    default void stateEnterCallback(S old, S newState) {}

    double time();

    default void becameBusyCallback() {}
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public StatisticManager(StatisticController<S, T> controller, double time, S... initialState) {
    this.controller = controller;
    currentStates = new HashMap<>();
    statistics = new HashMap<>();

    initializeStates(time, initialState);
  }

  /**
   * Task-specified states are rejected because no info provider exists at construction to supply
   * their usage. If two initial states share a category, both statistics start, but the later one
   * becomes current.
   */
  private void initializeStates(double time, S[] initialState) {
    for (int i=0; i< initialState.length; i++) {
      SmartState state = initialState[i];

      if (state.isUsageSpecifiedByTask()) {
        throw new RuntimeException("Internal error: task-specified states is not acceptible as initial state");
      }
      registerState(state, time);
      UsageState utilizationState = state.toUtilizationType();

      // A null usage leaves the utilization and busy-time categories unregistered, and a later
      // non-null usage on entry would then fail in exitState.
      if (utilizationState != null) {
        registerState(utilizationState.toIntenralUtilizationState(), time);
        registerState(utilizationState.toInternalBusyTimeState(), time);
      }
    }
  }

  private void registerState(StatisticKey initialState, double time)
  {
    // Started at the given construction time, whereas switchState uses enter() without a time
    // argument.
    TimeStatistic statistic = new TimeStatistic(controller, false);
    statistic.start(time);
    currentStates.put(initialState.category(), initialState);
    statistics.put(initialState, statistic);
  }

  @SuppressWarnings("unchecked")
  public S currentState() {
    return (S) currentStates.get(SmartState.DEFAULT_CATEGORY);
  }

  @SuppressWarnings("unchecked")
  public S currentState(Object category) {
    return (S) currentStates.get(category);
  }


  public UsageState currentUsageState()
  {
    // Reads the busy-time category because reset never touches its key. This requires that some
    // state with a usage was registered, otherwise the lookup finds no entry.
    return ((InternalStates) currentStates.get(busyTimeCategory)).getUsageState();
  }

  /**
   * Reads the resettable UT_* statistic, so the result restarts from zero after reset.
   */
  public double getResetableUsageTimeInModelUnits(UsageState state) {
    TimeStatistic stat = statistics.get(state.toIntenralUtilizationState());
    return stat == null ? 0 : stat.getTotalTime();
  }


  /**
   * @return Total time spent at given state (wiped, when statistics reseted).
   */
  public double getTotalStateTimeInModelUnits(S state) {
    return computeStateTime(state);
  }

  public double getAverageStateTimeInModelUnits(S state) {
    return computeAverageStateTime(state);
  }

  /**
   * Keys never entered yield 0 instead of failing.
   */
  private double computeStateTime(StatisticKey key) {
    TimeStatistic stat = statistics.get(key);
    return stat == null ? 0 :stat.getTotalTime();
  }

  private double computeAverageStateTime(StatisticKey key)
  {
    TimeStatistic stat = statistics.get(key);

    return stat == null
        ? 0
        : stat.getMeanCompletedTime();
  }


  public int getDowntimeCounter(DowntimeDescriptor descriptor)
  {
    TimeStatistic stat = downtimeStatistics.get(descriptor);
    return stat == null ? 0 : stat.getEnteredCount();
  }

  public int getDowntimeCounter() {
    return downtimeStatistics.values().stream()
        .mapToInt(s -> s.getEnteredCount())
        .sum();
  }

  public int countStarted(S state)
  {
    // TODO check if +1
    // might always +1 instead
    TimeStatistic statistics = this.statistics.get(state);
    return statistics == null ? 0 : statistics.getEnteredCount();
  }

  public boolean isActive(S state)
  {
    TimeStatistic statistics = this.statistics.get(state);

    return statistics == null
        ? false
        : statistics.isActive();
  }

  /**
   * Averages over completed downtimes of every descriptor together, weighting each by its count.
   * Example: completed times 8 and 4 over 3 completions give 12 / 3 = 4.
   */
  public double getMTTRInModelUnits() {
    // TO-DO: Make sure how to compute have full downtimes
    double sum = 0;
    int count = 0;
    for (TimeStatistic stat: downtimeStatistics.values()) {
      sum += stat.getCompletedTime();
      count += stat.getCompletedCount();
    }
    if (count == 0) {
      return 0;
    }
    else {
      return sum / count;
    }
  }

  public double getMTTRInModelUnits(DowntimeDescriptor downtimeDescriptor) {
    TimeStatistic stat = downtimeStatistics.get(downtimeDescriptor);
    return stat == null ? 0 : stat.getMeanCompletedTime();
  }

  // TO-DO: Make sure how to compute have full downtimes
  public double getMTBFInModelUnits() {
    int statCount = 0;
    double timeOutEstimations = 0.0;

    // The busy flag is fixed when the descriptor's statistic is first created in startDowntime;
    // later failures with another usage state do not change it.
    for (TimeStatistic stat: downtimeStatistics.values()) {
      if (stat.isUsageBusy()) { // If there is an uncounted time for downtime -- need to subtract it from utilization time estimations
        timeOutEstimations += stat.getTotalTime();
      }
      statCount += stat.getEnteredCount();
    }

    if (statCount == 0) {
      return 0;
    }
    else {
      // Compute here total utilization time (just summarize utiliztion for every state)
      double utilizedTime = computeStateTime(InternalStates.UT_BUSY) - timeOutEstimations;

      return utilizedTime / statCount;
    }
  }

  public double getMTBFInModelUnits(DowntimeDescriptor downtimeDescriptor) {
    TimeStatistic stat = downtimeStatistics.get(downtimeDescriptor);

    int statCount = stat == null ? 0 : stat.getEnteredCount();
    double timeOutEstimations = stat != null && stat.isUsageBusy()
        ? stat.getTotalTime()
        : 0.0;

    if (statCount == 0) {
      return 0;
    }
    else {
      // Compute here total utilization time (just summarize utiliztion for every state)
      double utilizedTime = computeStateTime(InternalStates.UT_BUSY) - timeOutEstimations;
      return utilizedTime / statCount;
    }
  }


  /**
   * UT_NONE time is excluded. Example: busy 30 and free 10 give 30 / 40 = 0.75.
   */
  public double utilization() {
    double busy = computeStateTime(InternalStates.UT_BUSY);
    double free = computeStateTime(InternalStates.UT_FREE);
    if (free + busy == 0.0) {
      return 0.0;
    } else {
      return busy / (busy + free);
    }
  }

  public double getTotalBusyTimeForTriggerInModelUnits() {
    return computeStateTime(InternalStates.UT_BUSY);
  }

  public void registerStateEnter(S continuationState, T param)
  {
    // The state switch runs first so that leaving a failed state ends the downtime still held in
    // currentDowntime, before it is replaced with the new descriptor.
    S oldState = switchState(continuationState);

    int flag = 0;

    // currentDowntime is replaced for every downtime state, but a downtime statistic is opened
    // only for failures.
    if (continuationState.isDowntimeState()) {

      currentDowntime = param.getDowntimeDescriptor();

      if (continuationState.isFail()) {
        boolean isResourceUsage_Busy = false;
        UsageState downtimeState = UsageState.fromDowntime(param.getResourceUsageState());
        // Traced: USAGE_BUSY maps to BUSY and then BT_BUSY, so only that usage state marks the
        // downtime as busy.
        if (downtimeState.toInternalBusyTimeState() == InternalStates.BT_BUSY) {
          isResourceUsage_Busy = true;
        }

        startDowntime(currentDowntime, isResourceUsage_Busy);
        flag = 1;
      }

      if (oldState.isSuspendableState()) {
        suspendedState = oldState;
      }
    }

    // get special case
    UsageState uState;
    if (continuationState.isUsageSpecifiedByTask()) {
      uState = UsageState.fromDowntime(param.getResourceUsageState());
    } else {
      uState = continuationState.toUtilizationType();
    }

    // Both internal categories are switched so that the resettable and the lifetime usage figures
    // stay in step.
    if (uState != null) {
      handleBusyTransition(uState.toIntenralUtilizationState());
      handleBusyTransition(uState.toInternalBusyTimeState());
    }


    // Secondary states are full entries, so one with its own usage overrides the usage just set,
    // and the last one entered wins.
    controller.getSecondaryStates(continuationState, param)
              .stream()
              .forEach(state -> registerStateEnter(state, param));

    // Runs after the secondary states, so the callback sees every category already updated.
    controller.stateEnterCallback(oldState, continuationState);
  }
  
  private void handleBusyTransition(InternalStates nextState)
  {
    InternalStates old = switchState(nextState);
    // The callback fires only on a change into BT_BUSY; re-entering BUSY while already busy does
    // not repeat it.
    if (nextState == InternalStates.BT_BUSY && old != nextState) {
      controller.becameBusyCallback();
    }
  }

  /*
   * Activate a state and deactivate the old one.
   */
  @SuppressWarnings("unchecked")
  private<A extends StatisticKey> A switchState(A key)
  {
    // Re-entering the current key still exits and re-enters its statistic, so its entry count
    // grows. The returned old key is cast on the assumption that a category holds keys of a single
    // type.
    Object category = key.category();
    StatisticKey old = currentStates.get(category);
    exitState(old);

    statistics.computeIfAbsent(key, k -> new TimeStatistic(controller, false)).enter();

    currentStates.put(category, key);

    return (A) old;
  }

  public void addExtraMetricToCurrentStates(String nameOfMetricExtra, double increaseMetricValue) {
    // Adds the value to the statistic of the current key in every category, internal ones
    // included.
    currentStates.values().stream()
        .map(s -> statistics.get(s))
        .forEach(s -> s.addMetric(nameOfMetricExtra, increaseMetricValue));
  }

  public double getExtraMetricSum(SmartState state, String nameOfMetricExtra)
  {
    TimeStatistic statistic = statistics.get(state);

    return statistic == null
        ? 0.0
        : statistic.getMetric(nameOfMetricExtra);
  }

  public void resumeSuspendedState()
  {
    // Re-enters the saved state through the normal path, so it exits the current state and closes
    // any open failure downtime.
    registerStateEnter(suspendedState, null); // FIXME: separate callbacks or different logic for interruption and resuming
  }

  public void reset()
  {
    // TODO We might want to query states by category only
    statistics.entrySet().stream()
        .filter(e -> e.getKey().isResetable())
        .map(Map.Entry::getValue)
        .forEach(TimeStatistic::reset);

    // Every downtime statistic is reset, since none of them carries a resettable flag.
    downtimeStatistics.values().stream()
        .forEach(TimeStatistic::reset);
  }

  private void exitState(StatisticKey state) {
    TimeStatistic stat = statistics.get(state);
    // A null state, meaning a category with no current key, also ends here.
    if (stat == null) {
      throw new RuntimeException("Internal error: unknown state " + state);
    }
    stat.leave();


    if (state instanceof SmartState) {
      SmartState smartState = (SmartState) state;

      // Closing here, inside the exit, is why registerStateEnter switches the state before it
      // overwrites currentDowntime.
      if (smartState.isFail()) {
        endDowntime(currentDowntime);
      }
    }
  }

  private void startDowntime(DowntimeDescriptor descriptor, boolean isUsageBusy)
  {
    Objects.requireNonNull(descriptor, "Internal error: Downtime descriptor cannot be null");

    // The flag applies only when this descriptor is seen for the first time.
    downtimeStatistics.computeIfAbsent(descriptor, dd -> new TimeStatistic(controller, isUsageBusy)).enter();
  }

  private void endDowntime(DowntimeDescriptor descriptor)
  {
    Objects.requireNonNull(descriptor, "Internal error: Downtime descriptor cannot be null");
    TimeStatistic stat = downtimeStatistics.get(descriptor);
    // The descriptor's statistic exists only if a fail state with it was entered via
    // startDowntime.
    if (stat == null) {
      throw new RuntimeException("Internal error");
    }
    stat.leave();
  }


}
