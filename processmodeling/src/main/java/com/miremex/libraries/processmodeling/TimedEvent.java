/*
 * Event with a firing time and action, ordered against other TimedEvents by time alone.
 */
package com.miremex.libraries.processmodeling;

import java.io.Serializable;

interface TimedEvent extends Serializable, Comparable {
    double getTime();
    void fire();

    default int compareByTime(TimedEvent o) {
        return Double.compare(getTime(), o.getTime());
    }

    @Override
    default int compareTo(Object o) {
        return compareByTime((TimedEvent)o);
    }
}
