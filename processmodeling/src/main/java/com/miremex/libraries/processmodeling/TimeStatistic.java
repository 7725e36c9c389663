/*
 * Accumulates how long one state is active by pairing enter and leave calls against the
 * controller's clock. enter opens an interval at clock.time() and counts an entry; leave adds the
 * elapsed time to completedTime and counts a completion; getTotalTime adds any still-open interval
 * on top. start opens an interval at a given time without counting an entry. reset clears totals,
 * counts and extra metrics, but restarts an open interval at the current time so it keeps running.
 */
package com.miremex.libraries.processmodeling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Time spent in one state of a resource unit (see StatisticManager): the intervals the state was
 * active, how often it was entered and left, and extra metrics summed while it was active. Times
 * are read from the controller's clock (model time units). getTotalTime includes a running
 * interval; isUsageBusy says whether the state counts as busy usage.
 */
final class TimeStatistic implements Serializable {

    private final StatisticManager.StatisticController<?, ?> clock;
    private final boolean usageBusy;

    private boolean active;
    private double since;
    private double completedTime;
    private int entered;
    private int completed;
    private final Map<String, Double> extras = new HashMap<>();

    TimeStatistic(StatisticManager.StatisticController<?, ?> clock, boolean usageBusy) {
        this.clock = clock;
        this.usageBusy = usageBusy;
    }

    void start(double time) {
        active = true;
        since = time;
    }

    boolean isUsageBusy() {
        return usageBusy;
    }

    double getTotalTime() {
        // With completedTime 12, an interval open since 5 and the clock at 9, this gives 12 + (9 -
        // 5) = 16.
        return completedTime + (active ? clock.time() - since : 0.0);
    }

    void enter() {
        // A repeated enter while active is ignored, so it neither restarts the interval nor counts
        // a second entry.
        if (!active) {
            active = true;
            since = clock.time();
            entered++;
        }
    }

    void leave() {
        if (active) {
            completedTime += clock.time() - since;
            completed++;
            active = false;
        }
    }

    void reset() {
        completedTime = 0.0;
        entered = 0;
        completed = 0;
        extras.clear();
        if (active) {
            since = clock.time();
        }
    }

    int getCompletedCount() {
        return completed;
    }

    int getEnteredCount() {
        return entered;
    }

    double getCompletedTime() {
        return completedTime;
    }

    double getMeanCompletedTime() {
        // Zero completions give 0 instead of dividing by zero.
        return completed == 0 ? 0.0 : completedTime / completed;
    }

    boolean isActive() {
        return active;
    }

    void addMetric(String metric, double increase) {
        extras.merge(metric, increase, Double::sum);
    }

    double getMetric(String metric) {
        return extras.getOrDefault(metric, 0.0);
    }

    private static final long serialVersionUID = 1L;
}
