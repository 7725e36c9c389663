package com.miremex.libraries.processmodeling;

import java.io.Serializable;

/**
 * Small adapter of schedule / unschedule functionality
 */
public interface EventScheduler extends Serializable {
    /**
     * Schedules an event at its getTime(); remove takes it off the schedule again.
     */
    void schedule(TimedEvent event);
    void remove(TimedEvent event);
}
