// Stand-in for the simulation engine (host): the model clock, the event queue and the run loop.
package com.miremex.engine;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

/**
 * Discrete-event engine. Events are kept in time order; events due at the same time run in the
 * order they were scheduled. A run starts the root agent, then executes events until the queue is
 * empty, the stop time is passed, or {@link #pause()} is called.
 */
public class Engine {
    private final DescriptorRegistry descriptorRegistry = new DescriptorRegistry();
    /** One scheduled action; {@link #cancel()} drops it from the queue. */
    public static final class Event implements Comparable<Event> {
        private final double time;
        private final long order;
        private final Runnable action;
        private boolean cancelled;

        private Event(double time, long order, Runnable action) {
            this.time = time;
            this.order = order;
            this.action = action;
        }

        public double getTime() {
            return time;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Event o) {
            int c = Double.compare(time, o.time);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    private final PriorityQueue<Event> queue = new PriorityQueue<>();
    private final Random random;
    private final Set<String> disabledWarnings = new HashSet<>();
    private long order;
    private double time;
    private double startTime;
    private double stopTime = Double.POSITIVE_INFINITY;
    private long startDateInMillis;
    private TimeUnits timeUnit = TimeUnits.SECOND;
    private boolean stopping;
    private boolean paused;
    private boolean finished;
    private Agent root;

    public Engine() {
        this(1L);
    }

    public Engine(long seed) {
        random = new Random(seed);
    }

    /** Creates and starts the root agent at the start time; events it schedules wait for {@link #run()}. */
    public void start(Agent rootAgent) {
        root = rootAgent;
        time = startTime;
        stopping = false;
        rootAgent.setEngine_xjal(this);
        rootAgent.create();
        rootAgent.start();
    }

    /**
     * Executes events in time order until the queue is empty, the next event lies after the stop
     * time (the clock then stands at the stop time), or the run is stopped or paused.
     * @return true if the run came to its end (not paused)
     */
    public boolean run() {
        paused = false;
        while (!stopping && !paused) {
            Event e = queue.peek();
            if (e == null || e.time > stopTime) {
                if (stopTime != Double.POSITIVE_INFINITY) {
                    time = Math.max(time, stopTime);
                }
                stopping = true;
                break;
            }
            queue.poll();
            if (e.cancelled) {
                continue;
            }
            time = e.time;
            e.action.run();
        }
        if (stopping && root != null && !finished) {
            finished = true;
            root.doFinish();
        }
        return stopping;
    }

    /** Runs the model to the given model time (a shorthand for setStopTime and run). */
    public boolean runTo(double stopTime) {
        setStopTime(stopTime);
        return run();
    }

    /** Suspends the run after the event being executed; {@link #run()} goes on from there. */
    public void pause() {
        paused = true;
    }

    public boolean isStopping() {
        return stopping;
    }

    /** Schedules an action at the absolute model time {@code at} (never before now; at infinity it never runs). */
    public Event schedule(double at, Runnable action) {
        Event e = new Event(Math.max(at, time), order++, action);
        if (at != Double.POSITIVE_INFINITY) {
            queue.add(e);
        }
        return e;
    }

    public double time() {
        return time;
    }

    public double time(TimeUnits units) {
        return timeUnit.convertTo(time, units);
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStopTime(double stopTime) {
        this.stopTime = stopTime;
    }

    public TimeUnits getTimeUnit() {
        return timeUnit;
    }

    /** The calendar date (milliseconds since the epoch) of the given model time. */
    public long timeToDateInMillis(double modelTime) {
        return startDateInMillis + Math.round(timeUnit.convertTo(modelTime - startTime, TimeUnits.MILLISECOND));
    }

    /** The calendar date (milliseconds since the epoch) of the current model time. */
    public long dateInMillis() {
        return timeToDateInMillis(time);
    }

    /** Model time units per real second when run in real time; the stand-in runs as fast as it can, at scale 1. */
    public double getRealTimeScale() {
        return 1;
    }

    public Random getDefaultRandomGenerator() {
        return random;
    }

    public DescriptorRegistry getDescriptorRegistry() {
        return descriptorRegistry;
    }

    /** Warnings with this text are no longer printed. */
    public void disableWarning(String message) {
        disabledWarnings.add(message);
    }

    boolean isWarningDisabled(String message) {
        return disabledWarnings.contains(message);
    }
}
