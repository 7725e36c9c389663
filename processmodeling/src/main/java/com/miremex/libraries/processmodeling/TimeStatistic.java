package com.miremex.libraries.processmodeling;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Time spent in one state of a resource unit (see StatisticManager): the intervals the state was
 * active, how often it was entered and left, and extra metrics summed while it was active. Times
 * are read from the controller's clock (model time units).
 *
 * <p>Members: a(t) starts active at t; a() whether the state counts as busy usage; b() total time
 * including a running interval; c() enter; d() leave; e() reset; f() intervals completed; g()
 * intervals entered; h() time of completed intervals; i() mean completed interval; j() active;
 * a(name, v) / a(name) add to / read an extra metric.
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

    void a(double time) {
        active = true;
        since = time;
    }

    boolean a() {
        return usageBusy;
    }

    double b() {
        return completedTime + (active ? clock.time() - since : 0.0);
    }

    void c() {
        if (!active) {
            active = true;
            since = clock.time();
            entered++;
        }
    }

    void d() {
        if (active) {
            completedTime += clock.time() - since;
            completed++;
            active = false;
        }
    }

    void e() {
        completedTime = 0.0;
        entered = 0;
        completed = 0;
        extras.clear();
        if (active) {
            since = clock.time();
        }
    }

    int f() {
        return completed;
    }

    int g() {
        return entered;
    }

    double h() {
        return completedTime;
    }

    double i() {
        return completed == 0 ? 0.0 : completedTime / completed;
    }

    boolean j() {
        return active;
    }

    void a(String metric, double increase) {
        extras.merge(metric, increase, Double::sum);
    }

    double a(String metric) {
        return extras.getOrDefault(metric, 0.0);
    }

    private static final long serialVersionUID = 1L;
}
