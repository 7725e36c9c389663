/*
 * Holds an immutable snapshot of one rival car at a shared conflict: both cars' remaining
 * distances to the conflict and both priorities. The values are set once in the constructor and
 * only read through getters, so a Progress describes the moment it was built and does not follow
 * either car afterwards.
 */
package com.miremex.libraries.road;

import java.io.Serializable;

/**
 * Another car heading for the same crossing or merge as a car: its distance to the conflict and
 * the car's own, and the priorities (arrival times) of both there. The car gives way to it when
 * its own priority is the lower.
 */
class Progress implements Serializable {
    private final Car_xjal car;
    /**
     * Both distances leave out the car's own length, so they are gaps measured from the car's
     * front rather than from its reference point.
     */
    private final double distance;
    private final double otherDistance;
    /**
     * Both priorities are stored as given; this class never compares them.
     */
    private final double ownPriority;
    private final double otherPriority;

    /**
     * @param car the other car
     * @param distance this car's distance to the conflict, less its length
     * @param otherDistance the other car's distance to the conflict, less its length
     * @param ownPriority this car's priority there
     * @param otherPriority the other car's priority there
     */
    Progress(Car_xjal car, double distance, double otherDistance, double ownPriority, double otherPriority) {
        this.car = car;
        this.distance = distance;
        this.otherDistance = otherDistance;
        this.ownPriority = ownPriority;
        this.otherPriority = otherPriority;
    }

    Car_xjal getCar() {
        return car;
    }

    double getDistance() {
        return distance;
    }

    double getOtherDistance() {
        return otherDistance;
    }

    double getOwnPriority() {
        return ownPriority;
    }

    double getOtherPriority() {
        return otherPriority;
    }

    private static final long serialVersionUID = 1L;
}
