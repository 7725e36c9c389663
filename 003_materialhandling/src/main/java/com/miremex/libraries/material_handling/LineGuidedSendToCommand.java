/*
 * Base for commands that drive a transporter along a route of line-guided movements, tracked by an
 * index into the route's movement list. advance, isFinished and the current and next accessors
 * walk that index. buildRouteData turns what is left into a fresh RouteData whose first movement
 * starts at the agent's present route location. Subclasses supply start, finish, cancel and
 * moveTo.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

abstract class LineGuidedSendToCommand implements ICommand, Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient TransporterExtension transporter;
    @MireMexCustomSerialization
    private final transient RouteConnection route;

    private int movementIndex = 0;

    /**
     * Only the extension and the route are captured; no route data is read until a method asks for
     * movements.
     */
    LineGuidedSendToCommand(Agent agent, RouteConnection route) {
        Objects.requireNonNull(agent);
        Objects.requireNonNull(route);

        this.transporter = TransporterExtension.ext(agent);
        this.route = route;
    }

    Agent getAgent() {
        return this.transporter.getAgent();
    }
    
    RouteConnection getRoute() {
        return this.route;
    }

    List<IMovement> getMovements() {
        return route.getRouteData().getMovements();
    }

    boolean isFinished() {
        return movementIndex == getMovements().size();
    }

    void advance() {
        // Stops at the list size, so calls after completion do nothing and isFinished stays true.
        if (movementIndex < getMovements().size()) {
            movementIndex++;
        }
    }

    int getMovementIndex() {
        return movementIndex;
    }

    IMovement getCurrentMovement() {
        // After completion the last movement is returned again.
        return isFinished() ? getMovements().get(movementIndex - 1) : getMovements().get(movementIndex);
    }
    
    IMovement getNextMovement() {
        // Null when the current movement is the last one or the route is finished.
        int next = movementIndex + 1;
        return next < getMovements().size() ? getMovements().get(next) : null;
    }

    RouteData buildRouteData() {
        RouteData newRouteData = new RouteData(new IMovement[0]);

        if (isFinished()) 
            return newRouteData;
        // The current movement is rebuilt from the agent's location when that location matches it
        // and dropped otherwise; movements after the index are appended unchanged.
        IMovement currentMovement = getCurrentMovement();
        
        // Add current movement 
        if (currentMovement instanceof PathMovement) {
            PathMovement movement = (PathMovement) currentMovement;
            IRouteLocation agentLocation = RouteLocationDelegate.getFor(transporter.getAgent()).getRouteLocation();
            
            // A path movement is rebuilt only when the agent stands on the very same path object.
            if (agentLocation instanceof PathRouteLocation && movement.getPath() == ((PathRouteLocation) agentLocation).getPath()) {

                // The agent's offset is clamped into the movement's span, so the rebuilt movement
                // never starts outside it: FORWARD uses the source as the low bound and the target
                // as the high one, and BACKWARD the reverse. Example: FORWARD from 2 m to 10 m
                // with the agent at 11 m starts at 10 m, giving a zero-length movement. BACKWARD
                // from 10 m to 2 m with the agent at 12 m also starts at 10 m. Other directions
                // keep the offset.
                double sourceOffset = movement.getSourceOffset(AgentConstants.METER);
                double targetOffset = movement.getTargetOffset(AgentConstants.METER);
                double agentOffset = ((PathRouteLocation) agentLocation).getOffset(AgentConstants.METER);
                // replace current offset
                switch (movement.getDirection()) {
                    case FORWARD:
                        if (agentOffset < sourceOffset) 
                            agentOffset = sourceOffset;
                        else if (agentOffset > targetOffset)
                            agentOffset = targetOffset;
                        break;
                    case BACKWARD:
                        if (agentOffset > sourceOffset)
                            agentOffset = sourceOffset;
                        else if (agentOffset < targetOffset)
                            agentOffset = targetOffset;
                        break;
                    default:
                }
                
                newRouteData.addPathMovement(movement.getPath(), agentOffset, targetOffset, AgentConstants.METER);
            }
        }
        else if(currentMovement instanceof PlainMovement) {
            PlainMovement movement = (PlainMovement) currentMovement;
            IRouteLocation agentLocation = RouteLocationDelegate.getFor(transporter.getAgent()).getRouteLocation();
            
            // Space, level and network element must all be the same objects before the agent's
            // position can replace the start.
            boolean locationsMatch = movement.getSpace() == agentLocation.getSpace() && 
                    movement.getLevel()== agentLocation.getLevel() &&
                    movement.getNetworkElement() == agentLocation.getNetworkElement();
            // The rebuilt movement uses the most specific container the original has, trying
            // network element, then network, then level and finally space; if all are null,
            // nothing is added.
            if (locationsMatch) {
                // build a movement
                if (movement.getNetworkElement() != null) {
                    newRouteData.addMovement(new PlainMovement(movement.getNetworkElement(), agentLocation.getPosition(), movement.getTarget()));
                }
                else if (movement.getNetwork() != null) {
                    newRouteData.addMovement(new PlainMovement(movement.getNetwork(), agentLocation.getPosition(), movement.getTarget()));
                }
                else if (movement.getLevel() != null) {
                    newRouteData.addMovement(new PlainMovement(movement.getLevel(), agentLocation.getPosition(), movement.getTarget()));
                }
                else if (movement.getSpace() != null) {
                    newRouteData.addMovement(new PlainMovement(movement.getSpace(), agentLocation.getPosition(), movement.getTarget()));
                }
            }
        }
        // Add the rest ones
        getMovements()
                .stream()
                .skip(getMovementIndex() + 1)
                .forEach(newRouteData::addMovement);
            
        return newRouteData;
    }

    @Override
    public CommandType getType() {
        return CommandType.LINE_GUIDED_SEND_TO;
    }
    
    abstract void start();
    
    abstract void finish();
    
    abstract void cancel();
    
    abstract void moveTo(ILocation location);
    
    abstract void moveTo(AreaNode<?> node);

}
