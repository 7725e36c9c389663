// Stand-in for the simulation engine (host): StatisticsContinuous.
package com.miremex.engine.analysis;

import java.io.Serializable;

public class StatisticsContinuous implements Serializable {
    private boolean empty = true;
    private double firstTime, lastTime, lastValue, integral;

    /** The value holds from {@code time} until the next add (a time-weighted statistic). */
    public void add(double value, double time) {
        if (empty) {
            empty = false;
            firstTime = time;
        } else {
            integral += lastValue * (time - lastTime);
        }
        lastTime = time;
        lastValue = value;
    }

    /** Time-weighted mean from the first to the last add; the last value when no time has passed, 0 when empty. */
    public double mean() {
        if (empty) {
            return 0;
        }
        double duration = lastTime - firstTime;
        return duration > 0 ? integral / duration : lastValue;
    }

    public void reset() {
        empty = true;
        integral = 0;
    }

    /** Ends the chart updater; the stand-in has none. */
    public void destroyUpdater_xjal() {
    }
}
