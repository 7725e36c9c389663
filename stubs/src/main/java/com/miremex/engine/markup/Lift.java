// Stand-in for the simulation engine (host): Lift.
package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** One landing of a lift shaft; the main landing holds the list of all landings. */
public class Lift extends MarkupShape {
    private final Lift mainLanding;
    private final double floorElevationInMeters;
    private final List<Lift> landings = new ArrayList<>();
    private final List<MarkupPort> ports = new ArrayList<>();

    /** {@code mainLanding} null makes this the main landing of a new shaft. */
    public Lift(Lift mainLanding, double floorElevationInMeters) {
        this.mainLanding = mainLanding;
        this.floorElevationInMeters = floorElevationInMeters;
        getMainLanding().landings.add(this);
    }

    public Lift getMainLanding() {
        return mainLanding == null ? this : mainLanding;
    }

    public boolean isMainLanding() {
        return mainLanding == null;
    }

    public double getFloorElevation(LengthUnits units) {
        return LengthUnits.METER.convertTo(floorElevationInMeters, units);
    }

    /** The doors of this landing (live list). */
    public List<MarkupPort> ports() {
        return ports;
    }

    /** The ports paired with the doors of every landing of the shaft that pass {@code filter}. */
    public List<MarkupPort> collectAllPairedPorts(Predicate<MarkupPort> filter) {
        List<MarkupPort> result = new ArrayList<>();
        for (Lift landing : getMainLanding().landings) {
            for (MarkupPort port : landing.ports) {
                MarkupPort paired = port.getPairedPort();
                if (paired != null && filter.test(paired)) {
                    result.add(paired);
                }
            }
        }
        return result;
    }
}
