// Stand-in for the simulation engine (host): Lift.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * One landing of a lift shaft; the main landing holds the list of all landings (bottom to top) and
 * the shaft's properties: its cabin (width along the landing's rotation, depth across it, height of
 * each landing's stretch of the shaft, meters), lifting speed, the times to get on and off, the
 * order agents are served in and the library's descriptor. A landing stands at (x, y, z) of its
 * level. Priority, comparison and the pickup and dropoff actions are the model author's (override).
 */
public class Lift<T extends Agent> extends MarkupShapeWithPorts {
    private final Lift<T> mainLanding;
    private final double floorElevationInMeters;
    private final List<Lift<T>> landings = new ArrayList<>();
    private double rotation;
    private double width = 2, depth = 2, zHeight = 3;
    private double liftingSpeed = 1, pickingUpTime, droppingOffTime;
    private LiftSelectionMode selectionMode = LiftSelectionMode.LIFT_SELECTION_MODE_FIFO;
    private Object libraryDescriptor;

    /** {@code mainLanding} null makes this the main landing of a new shaft. */
    public Lift(Lift<T> mainLanding, double floorElevationInMeters) {
        this.mainLanding = mainLanding;
        this.floorElevationInMeters = floorElevationInMeters;
        getMainLanding().landings.add(this);
    }

    /** A landing at (x, y, z) of its level, turned by {@code rotation} (radians). */
    public Lift(Lift<T> mainLanding, double floorElevationInMeters, double x, double y, double z, double rotation) {
        this(mainLanding, floorElevationInMeters);
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
    }

    public Lift<T> getMainLanding() {
        return mainLanding == null ? this : mainLanding;
    }

    /** The landings of the shaft, bottom to top. */
    public List<Lift<T>> getLiftLandings() {
        return getMainLanding().landings;
    }

    public Point getXYZ() {
        return new Point(x, y, z);
    }

    public double getRotation() {
        return rotation;
    }

    /** Sets the shaft's cabin size and the height of each landing's stretch of the shaft (meters). */
    public void setSize(double width, double depth, double zHeight) {
        Lift<T> main = getMainLanding();
        main.width = width;
        main.depth = depth;
        main.zHeight = zHeight;
    }

    public double getWidth(LengthUnits units) {
        return LengthUnits.METER.convertTo(getMainLanding().width, units);
    }

    public double getDepth(LengthUnits units) {
        return LengthUnits.METER.convertTo(getMainLanding().depth, units);
    }

    public double getZHeight(LengthUnits units) {
        return LengthUnits.METER.convertTo(getMainLanding().zHeight, units);
    }

    public double getLiftingSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(getMainLanding().liftingSpeed, units);
    }

    public void setLiftingSpeed(double value, SpeedUnits units) {
        getMainLanding().liftingSpeed = units.convertTo(value, SpeedUnits.MPS);
    }

    /** Sets the times (seconds) an agent takes to get on and off the platform. */
    public void setTransferTimes(double pickingUpTime, double droppingOffTime) {
        getMainLanding().pickingUpTime = pickingUpTime;
        getMainLanding().droppingOffTime = droppingOffTime;
    }

    public double pickingUpTime(Agent agent, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(getMainLanding().pickingUpTime, units);
    }

    public double droppingOffTime(Agent agent, TimeUnits units) {
        return TimeUnits.SECOND.convertTo(getMainLanding().droppingOffTime, units);
    }

    public LiftSelectionMode getSelectionMode() {
        return getMainLanding().selectionMode;
    }

    public void setSelectionMode(LiftSelectionMode selectionMode) {
        getMainLanding().selectionMode = selectionMode;
    }

    /** The priority of {@code agent} in the queue (priority mode): higher goes first. */
    public double priority(T agent) {
        return 0;
    }

    /** True if {@code agent1} goes before {@code agent2} (comparison mode). */
    public boolean comparison(T agent1, T agent2) {
        return false;
    }

    /** Called when the platform, standing at this landing, starts to take {@code agent} on. */
    public void onPickupStarted(Agent agent) {
    }

    /** Called when {@code agent} has left the platform at this landing. */
    public void onDropoffFinished(Agent agent) {
    }

    public Object getLibraryDescriptor() {
        return getMainLanding().libraryDescriptor;
    }

    public void setLibraryDescriptor(Object libraryDescriptor) {
        getMainLanding().libraryDescriptor = libraryDescriptor;
    }

    public boolean isMainLanding() {
        return mainLanding == null;
    }

    public double getFloorElevation(LengthUnits units) {
        return LengthUnits.METER.convertTo(floorElevationInMeters, units);
    }

    /** The ports paired with the doors of every landing of the shaft that pass {@code filter}. */
    public List<MarkupPort> collectAllPairedPorts(Predicate<MarkupPort> filter) {
        List<MarkupPort> result = new ArrayList<>();
        for (Lift<T> landing : getMainLanding().landings) {
            for (MarkupPort port : landing.ports()) {
                MarkupPort paired = port.getPairedPort();
                if (paired != null && filter.test(paired)) {
                    result.add(paired);
                }
            }
        }
        return result;
    }
}
