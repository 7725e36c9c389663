/*
 * Drives a transporter through free space along a route, one movement at a time by index. The
 * constructor stores the obstacle clearance, caches the route's lifts in order and applies string
 * pulling to the whole route, in that order. prepare advances the index and drops the head lift
 * whenever a lift movement is passed, so getCurrentLift always gives the next lift still ahead.
 * buildRouteData rebuilds the remaining route from the agent's live position, and subclasses
 * supply onCompleted.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for commands causing transporter movement
 */
abstract class MovementCommand extends AbstractTransporterCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Lift> liftMovements;

    private double length;

    MovementCommand(Agent agent, RouteLink params) {
        super(agent, params);
        // Stored in meters; getLengthIn converts it on demand.
        length = MaterialHandlingUtils.getObstacleClearanceAtLocation(transporterExt, params);
        loadLiftMovements();
        updateRouteState(true);
    }

    //
    // Lifts
    //

    List<Lift> getLiftMovements() {
        return liftMovements;
    }

    private void loadLiftMovements() {
        if (route == null || route.getRouteData() == null) {
            return;
        }

        final Collection<IMovement> movements = route.getRouteData().getMovements();
        if (movements == null || movements.isEmpty()) {
            return;
        }
        // Only port movements that are lift movements are kept, mapped to their lift in route
        // order; a route with no data or no movements leaves the list null.
        liftMovements = movements.stream()
                .filter(PortMovement.class::isInstance).map(PortMovement.class::cast)
                .filter(RouteDataHelper::isLiftMovement)
                .map(RouteDataHelper::getLift)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    //
    // Route data
    //

    RouteData buildRouteData() {
        RouteData res = new RouteData();
        final IMovement current = getCurrentMovement();
        if (isAtEnd()) {
            return res;
        }
        // A navigation mesh step is restarted at the agent's current position with the same level,
        // target and vertices, so the rebuilt route does not go back to the step's old start; any
        // other movement type is reused as is.
        if (current instanceof NavMeshPlainMovement) {
            final NavMeshPlainMovement nmpm0 = (NavMeshPlainMovement) current;
            final Position currentPos = transporterExt.getAgent().getPosition();
            final NavMeshPlainMovement startMove = new NavMeshPlainMovement(
                    nmpm0.getLevel(),
                    currentPos,
                    nmpm0.getTarget(),
                    nmpm0.getSourceVertex(),
                    nmpm0.getTargetVertex()
            );
            res.addMovement(startMove);
        } else {
            res.addMovement(current);
        }

        getMovements().stream().skip(getMovementIndex() + 1).forEach(res::addMovement);
        return res;
    }

    double getLengthIn(LengthUnits unit) {
        // Example: a clearance of 1.5 m stored here reads as 150 when asked for in centimeters.
        return AgentConstants.METER.convertTo(length, unit);
    }

    //
    // Progress
    //

    @Override
    void prepare() {
        if (movementIndex < getMovements().size()) {
            // a passed lift movement removes its cached lift
            if (RouteDataHelper.isLiftMovement(getCurrentMovement())) {
                // The lift list must stay in step with the passed lift movements; if it has run
                // dry while a lift movement is being passed, the cached state no longer matches
                // the route and the fleet exception stops the run.
                if (liftMovements == null || liftMovements.isEmpty()) {
                    throw new TransporterFleet.FleetException(transporterExt.getAgent(), "Detected invalid state of route's cached lifts");
                }
                liftMovements.remove(0);
            }
            movementIndex++;
        }
    }

    @Override
    boolean isBlocked() {
        final Position currentPos = getAgent().getPosition();
        final Point movementPos = ILocation.getXYZ(getRoute().getTarget());
        // Compares only X and Y against the route target, so a height difference alone never
        // blocks; a gap above 0.0001 counts as blocked.
        if (currentPos.distance2D(movementPos) > 0.0001) {
            return true;
        }
        return false;
    }

    abstract void onCompleted();

    //
    // Movement
    //

    FreeSpaceMovementData getFreeSpaceMovementData() {
        // Reads the mover's current movement data rather than its motion; anything that is not
        // free-space data gives null, which getMovementData passes on.
        ITransporterMovementData data = (ITransporterMovementData) transporterExt.movable().currentMovementData();
        FreeSpaceMovementData fsd = data instanceof FreeSpaceMovementData ? (FreeSpaceMovementData) data : null;
        return fsd;
    }

    @Override
    public ICommand.CommandType getType() {
        return ICommand.CommandType.FREE_SPACE_SEND_TO;
    }


    void clearRouteState() {
        updateRouteState(false);
    }

    void updateRouteState(boolean init) {
        // String pulling covers the movements from the current index to the last one, using the
        // transporter's clearance radius in meters; init is true only from the constructor and
        // false through clearRouteState.
        MaterialHandlingUtils.applyStringPull(getAgent(), route, movementIndex, route.getRouteData().getMovements().size() - 1, MaterialHandlingUtils.getClearanceRadius(transporterExt, AgentConstants.METER), init);
    }

    Lift getCurrentLift() {
        if (liftMovements != null && !liftMovements.isEmpty()) {
            // The head of the list is the next lift ahead, since prepare removes each lift once
            // its movement is passed.
            return liftMovements.get(0);
        }
        return null;
    }

    @Override
    AbstractTransporterMovementData getMovementData() {
        return getFreeSpaceMovementData();
    }
}
