/*
 * Drives a transporter along a path-guided route, one movement at a time by index. prepare
 * advances the index, and buildRouteData rebuilds the rest of the route from where the agent now
 * stands: the current movement is trimmed to the live location, then every later movement is
 * copied. The blocked check and the movement data both read the mover's motion, which counts here
 * only when it is line-guided data.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;

/**
 * Base class for commands causing line-guided transporter movement
 */
abstract class LineGuidedCommand extends AbstractTransporterCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    LineGuidedCommand(Agent agent, RouteLink params) {
        super(agent, params);
    }

    @Override
    void prepare() {
        // The index may reach the movement count, one past the last movement, which marks the end;
        // later calls leave it there.
        if (movementIndex < getMovements().size()) {
            movementIndex++;
        }
    }

    IMovement getNextMovement() {
        int index = movementIndex + 1;
        // Looks one step past the current index, so it gives null on the last movement and after
        // the end.
        return index < getMovements().size() ? getMovements().get(index) : null;
    }

    @Override
    boolean isBlocked() {
        LineGuidedTransporterData movementData = getLineGuidedMovementData();
        // No line-guided motion, including no motion at all, counts as blocked.
        if (movementData == null) {
            return true;
        } else {
            // Blocked while the motion still reports a distance above 0.0001 or while any movement
            // has been passed; only a zero distance with nothing passed unblocks.
            if ((movementData.getMotionInfo().getDistance() > 0.0001) || getPassedMovementCount() > 0) {
                return true;
            } else {
                return false;
            }
        }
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
        if (current instanceof PathMovement) {
            PathMovement lpm0 = (PathMovement) current;
            final IRouteLocation currentPos = RouteLocationDelegate.getExtension(transporterExt.getAgent()).getCurrentLocation();
            // The current movement is kept only when the agent stands on the same path object;
            // otherwise it is dropped and only the later movements are added.
            if (currentPos instanceof PathRouteLocation && lpm0.getPath() == ((PathRouteLocation) currentPos).getPath()) {
                double sourceOffset = lpm0.getSourceOffset(AgentConstants.METER);
                double targetOffset = lpm0.getTargetOffset(AgentConstants.METER);
                double offset = ((PathRouteLocation) currentPos).getOffset(AgentConstants.METER);
                // keep the offset within the movement's bounds
                switch (lpm0.getDirection()) {
                    case FORWARD:
                        if (offset < sourceOffset) {
                            offset = sourceOffset;
                        } else if (offset > targetOffset) {
                            offset = targetOffset;
                        }
                        break;
                    case BACKWARD:
                        if (offset > sourceOffset) {
                            offset = sourceOffset;
                        } else if (offset < targetOffset) {
                            offset = targetOffset;
                        }
                        break;
                }
                res.addPathMovement(lpm0.getPath(), offset, targetOffset, AgentConstants.METER);
            }
        } else if (current instanceof PlainMovement) {
            PlainMovement rpm0 = (PlainMovement) current;
            final IRouteLocation currentPos = RouteLocationDelegate.getExtension(transporterExt.getAgent()).getCurrentLocation();
            // The agent must still be in the movement's space, level and network element; the new
            // movement then starts at its current position and keeps the old target, placed in the
            // most specific container present: network element, network, level, then space.
            if (rpm0.getSpace() == currentPos.getSpace() && rpm0.getLevel() == currentPos.getLevel() && rpm0.getNetworkElement() == currentPos.getNetworkElement()) {
                if (rpm0.getNetworkElement() != null) {
                    res.addMovement(new PlainMovement(rpm0.getNetworkElement(), currentPos.getPosition(), rpm0.getTarget()));
                } else if (rpm0.getNetwork() != null) {
                    res.addMovement(new PlainMovement(rpm0.getNetwork(), currentPos.getPosition(), rpm0.getTarget()));
                } else if (rpm0.getLevel() != null) {
                    res.addMovement(new PlainMovement(rpm0.getLevel(), currentPos.getPosition(), rpm0.getTarget()));
                } else if (rpm0.getSpace() != null) {
                    res.addMovement(new PlainMovement(rpm0.getSpace(), currentPos.getPosition(), rpm0.getTarget()));
                }
            }
        }

        // Appends every movement after the current index unchanged, so the result is the trimmed
        // current step followed by the untouched rest of the route.
        getMovements().stream().skip(getMovementIndex() + 1).forEach(res::addMovement);
        return res;
    }

    //
    // Movement
    //

    LineGuidedTransporterData getLineGuidedMovementData() {
        // A null motion yields null, but a non-null motion that is not transporter movement data
        // fails this cast.
        ITransporterMovementData data = (ITransporterMovementData) transporterExt.movable().getMotion();
        LineGuidedTransporterData lgd = data instanceof LineGuidedTransporterData ? (LineGuidedTransporterData) data : null;
        return lgd;
    }

    @Override
    public ICommand.CommandType getType() {
        return ICommand.CommandType.LINE_GUIDED_SEND_TO;
    }

    @Override
    AbstractTransporterMovementData getMovementData() {
        return getLineGuidedMovementData();
    }
}
