/*
 * Contract for a transporter resource unit that belongs to a fleet. It reports its state, time
 * spent in states, distance travelled, current location and route data. Callers can read or change
 * its speed limits, acceleration, deceleration and cargo placement. The recalculateRoute overloads
 * re-plan toward a coordinate, node, attractor, path offset, conveyor offset, position or station,
 * and collision checks can be switched off outright or for a set duration.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.IResourceUnit;

public interface ITransporter extends IResourceUnit {
    TransporterFleet getFleet();
    TransporterState getState();
    double timeInState(TransporterState _p, TimeUnits _returnUnits);
    double timeInState(TransporterState state);
    double getDistanceTravelled(LengthUnits _u);
    void resetDistanceTravelled();
    ILocation getCurrentLocation();
    double getMaximumSpeed(SpeedUnits _u);
    void setMaximumSpeed(double speed, SpeedUnits _u);
    /**
     * Curved segments carry their own speed cap, set and read apart from getMaximumSpeed.
     */
    double getMaximumSpeedOnCurvedSegment(SpeedUnits _u);
    void setMaximumSpeedOnCurvedSegment(double speed, SpeedUnits _u);
    double getAcceleration(AccelerationUnits _u);
    void setAcceleration(double acceleration, AccelerationUnits _u);
    double getDeceleration(AccelerationUnits _u);
    void setDeceleration(double deceleration, AccelerationUnits _u);
    Position getCargoPosition();
    /**
     * Cargo placement can be given with a horizontal and a vertical rotation, or as coordinates
     * alone.
     */
    void setCargoPosition(double x, double y, double z, LengthUnits _u, double rotation, double verticalRotation);
    void setCargoPosition(double x, double y, double z, LengthUnits _u);
    void resetCargoPosition();
    /**
     * The no-argument form takes no target. The overloads below name the target as coordinates,
     * optionally on a given level, or as a markup element, with offsets along a path or conveyor
     * in the passed length units.
     */
    void recalculateRoute();
    void recalculateRoute(double x, double y, double z);
    void recalculateRoute(Level level, double x, double y, double z);
    void recalculateRoute(Node node);
    void recalculateRoute(Attractor attractor);
    void recalculateRoute(Path path, double offset, LengthUnits _u);
    void recalculateRoute(ConveyorPath conveyor, double offset, LengthUnits _u);
    void recalculateRoute(PositionOnConveyor position);
    void recalculateRoute(ConveyorStation station);
    void ignoreCollisions(boolean ignore);
    void ignoreCollisionsFor(double duration, TimeUnits _u);
    /**
     * Downtime totals are split into repair, maintenance, breaks and custom tasks. Each is
     * available without units or converted to given time units, and all are marked as internal
     * API.
     */
    @MireMexInternalAPI double totalDowntime();
    @MireMexInternalAPI double totalRepairTime();
    @MireMexInternalAPI double totalMaintenanceTime();
    @MireMexInternalAPI double totalBreaksTime();
    @MireMexInternalAPI double totalCustomTasksTime();
    @MireMexInternalAPI double totalDowntime(TimeUnits _u);
    @MireMexInternalAPI double totalRepairTime(TimeUnits _u);
    @MireMexInternalAPI double totalMaintenanceTime(TimeUnits _u);
    @MireMexInternalAPI double totalBreaksTime(TimeUnits _u);
    @MireMexInternalAPI double totalCustomTasksTime(TimeUnits _u);
    RouteData getRouteData();
}
