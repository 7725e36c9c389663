/*
 * Base for commands that move a transporter through free space along a route's movement list,
 * tracked by an index. The constructor derives a touch tolerance from obstacles near the target,
 * caches the route's lifts in order, and string-pulls an initial path with a navigation-mesh
 * funnel; replan repeats the pulling from the current index. advance steps the index and drops the
 * front cached lift whenever it leaves a lift movement, and buildRouteData rebuilds the rest of
 * the route from the agent's position.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

abstract class FreeSpaceSendToCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient TransporterExtension transporter;
    @MireMexCustomSerialization
    private final transient RouteConnection route;
    
    /**
     * Lifts of the route's lift movements, in route order, so the front is the lift of the next
     * lift movement at or after the index. It stays null when the route has no movements.
     */
    private List<Lift> cachedLifts;
    private int movementIndex = 0;

    /**
     * Computed once in the constructor; getLength treats it as meters.
     */
    private double freeSpaceDistance;
    
    private NavMeshFunnelAlgorithm funnel = new NavMeshFunnelAlgorithm();

    FreeSpaceSendToCommand(Agent agent, RouteConnection route) {
        Objects.requireNonNull(agent);
        Objects.requireNonNull(route);
        
        // Both fields must be set before the calls below, since each of those calls reads the
        // transporter or the route.
        this.transporter = TransporterExtension.ext(agent);
        this.route = route;

        this.freeSpaceDistance = computeTouchTolerance();
        cacheLifts();
        // generate initial plan
        planPath(true);
    }
    
    List<Lift> getLifts() {
        return cachedLifts;
    }
    
    private void cacheLifts() {
        if (this.route == null || this.route.getRouteData() == null) {
            return;
        }
        
        Collection<IMovement> movements = route.getRouteData().getMovements();
        
        if (movements == null || movements.isEmpty())
            return;
        
        // A LinkedList keeps removal of the front lift in advance cheap.
        cachedLifts = movements.stream()
                .filter(PortMovement.class::isInstance)
                .map(PortMovement.class::cast)
                .filter(RouteDataHelper::isLiftMovement)
                .map(RouteDataHelper::getLift)
                .collect(Collectors.toCollection(LinkedList::new));
    }
    
    private double computeTouchTolerance() {
        double halfWidth = MhlGeometry.getHalfWidthPixels(getAgent());
        double footprintWidth = MhlGeometry.getFootprintWidthPixels(getAgent());
        
        Point targetPoint = MarkupUtils.toPoint(route.getTarget());
        
        var levelInfo = transporter.getFleet().getSettings().getLevelInfo(transporter.getLevel());
        
        // Only obstacles within 1.2 footprint widths of the target point are examined, and the
        // nearest segment distance decides the tolerance.
        Iterator<Obstacle> obstaclesNearby = levelInfo.getObstacleIndex().findWithin(targetPoint, footprintWidth * 1.2d);
        
        double distance = Double.POSITIVE_INFINITY;
        while (obstaclesNearby.hasNext()) {
            Obstacle obstacle = obstaclesNearby.next();
            
            double dist = Utilities.getDistanceFromPointToSegment(obstacle.getX1(), 
                    obstacle.getY1(), 
                    obstacle.getX2(), 
                    obstacle.getY2(), 
                    targetPoint.x, 
                    targetPoint.y);
            
            if (dist < distance) 
                distance = dist;
            
        }
        
        // When the nearest obstacle is closer than half the agent's width, the tolerance becomes
        // 1.2 half widths converted to meters. Example: a half width of 20 px with an obstacle at
        // 15 px gives 24 px in meters. With no obstacle nearby, the distance stays infinite and
        // the default setting is used.
        if (distance < halfWidth) {
            return transporter.getSpace().toLengthUnits(halfWidth * 1.2d, AgentConstants.METER);
        }
        
        return MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
    }

    Agent getAgent() {
        return this.transporter.getAgent();
    }
    
    RouteConnection getRoute() {
        return this.route;
    }

    RouteData buildRouteData() {
        RouteData result = new RouteData(new IMovement[0]);

        if (isFinished()) 
            return result;
        // Only a NavMesh current movement is rebuilt, starting from the agent's present position
        // with the same level, target and vertices; any other kind of current movement is left
        // out. Later movements follow unchanged, so at index 1 of [m0, m1, m2] the result is
        // [agent to m1's target, m2].
        IMovement currentMovement = getCurrentMovement();
        
        // Add current movement 
        if (currentMovement instanceof NavMeshPlainMovement) {
            NavMeshPlainMovement movement = (NavMeshPlainMovement) currentMovement;
            
            Position agentPosition = transporter
                    .getAgent()
                    .getPosition();
            
            NavMeshPlainMovement moveFromAgent = new NavMeshPlainMovement(movement.getLevel(),
                    agentPosition,
                    movement.getTarget(),
                    movement.getSourceVertex(),
                    movement.getTargetVertex());
            
            result.addMovement(moveFromAgent);
        }
        // Add the rest ones
        getMovements()
                .stream()
                .skip(getMovementIndex() + 1)
                .forEach(result::addMovement);
            
        return result;
    }

    List<IMovement> getMovements() {
        return route.getRouteData().getMovements();
    }

    double getLength(LengthUnits targetUnits) {
        return AgentConstants.METER.convertTo(freeSpaceDistance, targetUnits);
    }

    boolean isFinished() {
        // The index reaching the list size marks completion, and advance never moves it past that.
        return movementIndex == getMovements().size();
    }

    void advance() {
        // Once finished, this does nothing. Leaving a lift movement consumes the front cached
        // lift, and an empty cache at that point throws FleetException.
        if (movementIndex < getMovements().size()) {
            if (RouteDataHelper.isLiftMovement(getCurrentMovement())) {
                if (cachedLifts == null || cachedLifts.isEmpty()) {
                    throw new TransporterFleet.FleetException(transporter.getAgent(), "Detected invalid state of route's cached lifts");
                }
                cachedLifts.remove(0);
            }
            
            movementIndex++;
        }
    }

    int getMovementIndex() {
        return movementIndex;
    }

    IMovement getCurrentMovement() {
        // After completion this keeps returning the last movement.
        return isFinished() ? getMovements().get(movementIndex - 1) : getMovements().get(movementIndex);
    }

    Iterator<IMovement> movementsIterator() {
        if (movementIndex >= getMovements().size()) {
            return Collections.emptyIterator();
        }
        // Starts at the current movement, so that movement is included.
        return getMovements().listIterator(movementIndex);
    }

    abstract void start();

    abstract void finish();

    abstract void update();

    abstract void cancel();

    abstract void moveTo(ILocation location);

    abstract void moveTo(AreaNode<?> node);

    @Override
    public CommandType getType() {
        return CommandType.FREE_SPACE_SEND_TO;
    }
    
    void replan() {
        planPath(false);
    }
    
    void planPath(boolean replan) {
        // Pulls the path over movements from the current index to the last one, from the agent's
        // XYZ to the target's, with the footprint width in meters as the cell-edge limit. The
        // constructor passes true and replan passes false.
        Point sourcePoint = getAgent().getXYZ();
        Point targetPoint = ILocation.getXYZ(route.getTarget());
        List<IMovement> movements = route.getRouteData().getMovements();
        
        double limitToReplanOnCellEdge = MhlGeometry.getFootprintWidth(getAgent(), AgentConstants.METER);
        
        funnel.stringPull(route.getRouteData(), movementIndex, movements.size() - 1, sourcePoint, targetPoint, limitToReplanOnCellEdge, replan);
    }

    Lift getCurrentLift() {
        // Null when the route had no lift movements or all of them have been consumed.
        if (cachedLifts == null || cachedLifts.isEmpty()) {
            return null;
        }
        
        return cachedLifts.get(0);
    }

}
