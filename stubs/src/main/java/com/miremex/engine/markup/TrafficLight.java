// Stand-in for the simulation engine (host): a traffic light giving signals to stop lines in cyclic phases.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Phase {@code k} lasts {@code durations[k]} and shows {@code signals[k][i]} to stop line
 * {@code i}; after the last phase the first comes again. The phases run from {@link #start()}.
 * A light switched off shows no signal. Listeners are told of every change.
 */
public class TrafficLight implements Serializable {
    private final Agent owner;
    private final List<StopLine<?>> stopLines;
    private final double[] durations;
    private final TimeUnits units;
    private final TrafficLightSignal[][] signals;
    private final List<Runnable> listeners = new ArrayList<>();
    private int phase;
    private boolean on = true;

    public TrafficLight(Agent owner, StopLine<?>[] stopLines, double[] durations, TimeUnits units, TrafficLightSignal[][] signals) {
        this.owner = owner;
        this.stopLines = Arrays.asList(stopLines);
        this.durations = durations.clone();
        this.units = units;
        this.signals = signals.clone();
        for (StopLine<?> stopLine : stopLines) {
            stopLine.setTrafficLight_xjal(this);
        }
    }

    public void start() {
        setPhase(0);
    }

    private void setPhase(int phase) {
        this.phase = phase;
        owner.getEngine().schedule(owner.time() + owner.toModelTime(durations[phase], units), () -> setPhase((this.phase + 1) % durations.length));
        changed();
    }

    public boolean isOn() {
        return on;
    }

    public TrafficLightSignal getSignal(StopLine<?> stopLine) {
        int i = stopLines.indexOf(stopLine);
        return !on || i < 0 ? TrafficLightSignal.SIGNAL_NONE : signals[phase][i];
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    private void changed() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
