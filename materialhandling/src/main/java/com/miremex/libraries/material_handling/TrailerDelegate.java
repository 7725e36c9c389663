/*
 * Lets an agent ride as a trailer behind a leader agent. attach binds the leader, its transporter
 * extension and its moving delegate, and setTrailerIndex then fixes how far behind the leader's
 * center this trailer sits. On each updatePosition the trailer takes one placement: the route
 * location the transporter reports for it, a point on the tugger's current or cached route data at
 * its offset, or a point stepped back from an anchor snapshot of the agent ahead. The tugger's
 * cached movement data and cached route data with their leave offsets let a trailer be placed on
 * routes the leader has already left, and syncLocation moves level, level system and network along
 * with it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;

import java.util.List;

/**
 * Provides functionality to MireMex agent so that it can attach to another agent as a trailer.
 */
class TrailerDelegate extends ExtEntityDelegate<ExtEntity> {

    /**
     * The leader and its helpers are transient and set by attach; onDestroy clears them, and
     * updatePosition stops early once the transporter is null.
     */
    @MireMexCustomSerialization
    private transient Agent leaderAgent;

    @MireMexCustomSerialization
    private transient TransporterExtension transporter;

    @MireMexCustomSerialization
    private transient MovingEntityDelegate movable;

    /**
     * Place in the chain, where 0 is the trailer right behind the leader; it selects which agent
     * is used as the anchor.
     */
    private int trailerIndex;

    /**
     * Distance in meters from the leader's center to this trailer's center, set by
     * setTrailerIndex.
     */
    private double offset;

    /**
     * Anchor snapshot: the position of the agent ahead and the leader's absolute travelled
     * distance when the anchor was last reset; computePosition steps back from it.
     */
    private Position position = new Position();
    private double lastDistance = 0;
    /**
     * Cleared when the trailer takes a position straight from its route location, and set again by
     * snapToPath.
     */
    private boolean autoPositioned = true;
    private Position cachedPosition;

    @MireMexCustomSerialization
    private transient Lift lift;

    private static final long serialVersionUID = 1L;

    TrailerDelegate(Agent trailerAgent) {
        super(trailerAgent);
    }

    int getTrailerIndex() {
        return trailerIndex;
    }

    void attach(Agent leader) {
        // A trailer can be attached only once and only to a non-null leader; setTrailerIndex and
        // the position methods rely on these references.
        if (this.leaderAgent != null || leader == null) throw new RuntimeException();
        this.leaderAgent = leader;
        this.transporter = TransporterExtension.ext(leader);
        this.movable = MovingEntityDelegate.getDelegate(leader);
    }


    private TuggerComponent getTugger() {
        return transporter.tugger();
    }

    private void setPositionAndOffset(Position position, double distance) {
        this.position.setLocation(position);
        this.lastDistance = distance;
    }

    protected void resetPosition() {
        // Trailer 0 anchors on the leader, any other on the trailer ahead of it; the cached
        // position is dropped so the next computePosition rebuilds it.
        setPositionAndOffset(trailerIndex == 0 ? leaderAgent.getPosition() : transporter.getTrailer(trailerIndex - 1).getPosition(),
                movable.getAbsolutePosition(AgentConstants.METER));
        cachedPosition = null;
    }

    /** The leader's send-to command (line-guided or free-space) while it is on its way, or null. */
    private ICommand activeCommand() {
        CommandRegistry commands = CommandRegistry.find(getLeaderAgent());
        if (commands == null) {
            return null;
        }
        ICommand command = commands.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        // When both kinds of send-to command are present, the line-guided one wins.
        return command != null ? command : commands.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
    }

    /** How far the leader has come along its current route, in meters. */
    private double leaderTraveled() {
        TransporterMovementController motion = movable.getMotion();
        // Line-guided motion reports its travelled distance, other transporter motion its distance
        // in meters, and anything else counts as 0.
        return motion instanceof LineGuidedTransporterData ? ((LineGuidedTransporterData) motion).getMotionInfo().getTraveled()
                : motion instanceof ITransporterMovementData ? ((ITransporterMovementData) motion).getDistance(AgentConstants.METER) : 0;
    }

    Agent getLeaderAgent() {
        return leaderAgent;
    }

    TransporterExtension getTransporter() {
        return this.transporter;
    }

    boolean isAutoPositioned() {
        return autoPositioned;
    }

    public void snapToPath() {
        autoPositioned = true;
        resetPosition();
        getAgent().setPosition(computePosition());
    }

    boolean isLastTrailer() {
        if (transporter != null) {
            // True only for the highest index, one below the trailer count.
            return getTrailerIndex() == transporter.getNumberOfTrailers() - 1;
        } else {
            throw new RuntimeException("Internal error: the trailer does not have leader");
        }
    }


    void setLift(Lift lift) {
        this.lift = lift;
    }

    Lift getLift() {
        return this.lift;
    }


    double getRemainingDistance() {
        double sum = 0;
        // Sums the distances of the tugger's cached movements after the one this trailer is on;
        // with no current movement every entry counts, and a current movement not found in the
        // list gives 0.
        List<ITransporterMovementData> movements = getTugger().getMovementData();
        if (movements == null || movements.isEmpty()) {
            return sum;
        }
        final ITransporterMovementData currentMovement = getCurrentMovement();
        int indexOfCurrentMovement = -1;
        if (currentMovement != null) {
            indexOfCurrentMovement = movements.indexOf(currentMovement);
            if (indexOfCurrentMovement < 0) {
                return sum;
            }
        }
        for (int i = indexOfCurrentMovement + 1, n = movements.size(); i < n; i++) {
            ITransporterMovementData m = movements.get(i);
            sum += m.getDistance(AgentConstants.METER);
        }
        return sum;
    }

    ITransporterMovementData getCurrentMovement() {
        ITransporterMovementData leaderMovement = (ITransporterMovementData) movable.getMotion();
        List<ITransporterMovementData> cache = getTugger().getMovementData();
        double distance = 0d;
        if (leaderMovement != null) {
            // A negative value means the trailer is still behind the start of the leader's current
            // movement by that many meters.
            distance = leaderMovement.getDistance(AgentConstants.METER) - getOffsetMeters();
        } else if (activeCommand() != null) {
            // tugger during tugging
            distance = getTugDistance() - getOffsetMeters();
        } else {
            distance = -getOffsetMeters();
        }
        // With no cache, or when the trailer is already within the leader's movement, it shares
        // that movement, which may be null.
        if (cache.isEmpty() || distance >= 0) {
            return leaderMovement;
        }
        // traverse tugger's cached movement details
        for (int i = cache.size() - 1; i > 0; i--) {
            ITransporterMovementData movement = cache.get(i);
            distance += movement.getDistance(AgentConstants.METER);
            if (distance >= 0) {
                return movement;
            }
        }
        return cache.get(0);
    }

    RouteData findRouteData(double offset) {
        TransporterNavigationType navigationType = transporter.getNavigationType();
        switch (navigationType) {
            case PATH_GUIDED_NAVIGATION:
                // Path-guided navigation expects line-guided motion here; any other non-null
                // motion fails this cast.
                LineGuidedTransporterData m = (LineGuidedTransporterData) movable.getMotion();
                // The live route is used when nothing is cached, or when exactly one route is
                // cached and the offset is positive, meaning the trailer is already on the
                // leader's current route.
                if (m != null && (getTugger().getCachedRouteData().isEmpty() || getTugger().getCachedRouteData().size() == 1 && offset > 0d)) {
                    return m.getRouteInfo().getRouteData();
                }
                // Adds leave offsets from the newest cached route back; for example, offset -3
                // with leave offsets 5 then 2 (newest) gives -1, then 4 at index 0, so the oldest
                // route is returned.
                for (int i = getTugger().getCachedRouteData().size() - 1; i >= 0; i--) {
                    offset += getTugger().getCachedRouteDataLeaveOffset().get(i);
                    if (offset >= 0) {
                        return getTugger().getCachedRouteData().get(i);
                    } else if (offset < 0 && i == 0) {
                        // the first cached route data is used as fallback
                        return getTugger().getCachedRouteData().get(i);
                    }
                }
                // Reached only when the cache is empty and there is no motion.
                return getTugger().getCurrentRouteData();
            case FREE_SPACE_NAVIGATION:
                throw new RuntimeException("Internal error: free-space navigation does not have route data");
            default:
                return null;
        }
    }

    RouteData getRouteData() {
        TransporterNavigationType navigationType = getTransporter().getNavigationType();
        switch (navigationType) {
            case PATH_GUIDED_NAVIGATION:
                LineGuidedTransporterData m = (LineGuidedTransporterData) movable.getMotion();
                double offset = 0d;
                if (m != null) {
                    // The trailer's point on the route is the leader's travelled distance less the
                    // trailer offset; with no motion the method returns null.
                    offset = m.getMotionInfo().getTraveled() - getOffsetMeters();
                    return findRouteData(offset);
                }
                break;
            case FREE_SPACE_NAVIGATION:
                throw new RuntimeException("Internal error: free-space navigation does not have route data");
        }

        return null;
    }

    public Class<ExtEntity> extClass() {
        return ExtEntity.class;
    }

    @Override
    public void updatePosition() {
        if (transporter == null) {
            return;  // trailer was destroyed
        }
        IRouteLocation routeLocation = transporter.getTrailerLocation(this);
        Position location = routeLocation != null ? routeLocation.getPosition() : null;
        Agent trailer = getAgent();
        TransporterMovementController curBhv = movable.getMotion();
        AbstractTransporterMovementData m = curBhv instanceof AbstractTransporterMovementData ? (AbstractTransporterMovementData) curBhv : null;
        // Branch order matters: a reported route location wins unless a lift is in use or the
        // motion still needs rotating, then lifts, then tugging, and finally the anchor-based
        // placement.
        if (location != null && getLift() == null && m != null && !m.needsRotation()) {
            // trailer takes the position of its route location
            if (routeLocation.getSpace() != getSpace()) {
                return;
            }
            Position newPos = new Position(routeLocation.getPosition());
            // Takes the route location's point but keeps the trailer's own angles where automatic
            // rotation is off.
            if (!trailer.isAutomaticHorizontalRotation()) {
                newPos.setRotation(trailer.getRotation());
            }
            if (!trailer.isAutomaticVerticalRotation()) {
                newPos.setVerticalRotation(trailer.getVerticalRotation());
            }
            trailer.setPosition(newPos);
            // From now on the anchor-based branch is skipped until snapToPath turns automatic
            // positioning back on.
            this.autoPositioned = false;
        } else if (getLift() != null) {
            // On a lift the trailer keeps its anchor and only recomputes from it while the
            // transporter has route data and no send-to command; otherwise it re-anchors first.
            if ((transporter.getRouteData() != null) && activeCommand() == null) {
                computePosition();
            } else {
                this.snapToPath();
            }
            trailer.setPosition(getCachedPosition());
        } else if (activeCommand() != null) {
            // tugger during tugging
            double dist = getTugDistance();
            // Once the tug distance covers the trailer offset, the trailer simply follows behind
            // the agent ahead.
            if (getOffsetMeters() - dist <= 0) {
                this.snapToPath();
            } else {
                Position posAtOffset = getPositionAtOffset(dist);
                if (posAtOffset != null) {
                    trailer.setPosition(posAtOffset);
                } else {
                    // fallback method
                    this.snapToPath();
                }
            }
        } else if (autoPositioned) {
            // Recomputes while the transporter moves, while the motion needs rotation or when
            // nothing is cached yet; the anchor is reset only when the transporter has trailers.
            if ((transporter.isMoving() || (m != null && m.needsRotation()) || cachedPosition == null)) {
                if (TuggerUtils.hasTrailers(transporter)) {
                    resetPosition();
                }
                computePosition();
            }
            trailer.setPosition(getCachedPosition());
        }
    }

    void syncLocation() {
        IRouteLocation routeLocation = transporter.getTrailerLocation(this);
        if (routeLocation == null) {
            return;
        }
        // The space is read before the level and network change so that a space change caused by
        // them can be detected at the end.
        final Agent prevSpace = getSpace();
        final Position location = routeLocation != null ? routeLocation.getPosition() : null;
        final INetwork network = routeLocation.getNetwork();
        final Level level = routeLocation.getLevel();

        final Agent loadedAgent = getTugger().getLoadedAgent(getAgent());
        if (level != getLevel()) {
            final Level oldLevel = getLevel();
            final LevelSystem oldLevelSystem = transporter.getFleet().getSettings().getLevelSystem(oldLevel);
            final LevelSystem newLevelSystem = transporter.getFleet().getSettings().getLevelSystem(level);
            // The agent leaves the old level's system before the level is switched and joins the
            // new one afterwards; any loaded agent follows the level and the network.
            oldLevelSystem.removeAgent(getAgent());
            setLevel(level);
            newLevelSystem.attachAgent(getAgent());
            if (loadedAgent != null) {
                loadedAgent.setLevel(level);
            }
        }
        if (network != null && network != getNetwork()) {
            setNetwork(network);
            if (loadedAgent != null) {
                loadedAgent.setNetwork(network);
            }
        }
        if (prevSpace != getSpace()) {
            // A new space invalidates the old pixel position, so the trailer is placed again at
            // once.
            updatePosition();
        }
    }

    private double getTugDistance() {
        double dist = 0d;
        List<ITransporterMovementData> datas = transporter.tugger().getMovementData();
        if (datas.isEmpty()) {
            return 0;
        }
        // Only the newest cached movement data is used.
        final ITransporterMovementData lastLoad = datas.get(datas.size() - 1);
        if (lastLoad instanceof FreeSpaceMovementData) {
            // For free-space data the result is the straight XY distance from the leader to that
            // movement's home position.
            dist = com.miremex.engine.Utilities.getDistance(leaderAgent.getX(), leaderAgent.getY(),
                    ((FreeSpaceMovementData) lastLoad).motionState.homePosition.getX(),
                    ((FreeSpaceMovementData) lastLoad).motionState.homePosition.getY());
        } else if (findRouteData(0) != null) {
            ICommand.CommandType cmdType = null;
            switch (getTransporter().getNavigationType()) {
                case FREE_SPACE_NAVIGATION:
                    cmdType = ICommand.CommandType.FREE_SPACE_SEND_TO;
                    break;
                case PATH_GUIDED_NAVIGATION:
                    cmdType = ICommand.CommandType.LINE_GUIDED_SEND_TO;
                    break;
                default:
                    throw new RuntimeException("Internal error: unsupported navigation type");
            }
            // Otherwise it is the XY distance from the leader to the point on the route at the
            // leader's travelled distance.
            final Position pos = findRouteData(0).getLocationAtOffset(leaderTraveled(), AgentConstants.METER).getPosition();
            dist = Utilities.getDistance(leaderAgent.getX(), leaderAgent.getY(),
                    pos.getX(),
                    pos.getY());
        }
        // The pixel distance is converted to meters through the space's scale.
        return leaderAgent.getSpace().getScale().toLengthUnits(dist, AgentConstants.METER);
    }

    private Position getPositionAtOffset(double dist) {
        final TransporterNavigationType navigationType = getTransporter().getNavigationType();
        switch (navigationType) {
            case PATH_GUIDED_NAVIGATION:
                final double trailerOffset = getOffsetMeters();
                final double diff = trailerOffset - dist;
                // For example, offset 6 and tug distance 2 give diff 4, so with the leader 10 m
                // along, the point at 6 m is used; a tug distance of 0 uses the tugger's current
                // route.
                RouteData routeData = dist == 0d ? getTugger().getCurrentRouteData() : findRouteData(leaderTraveled() - diff);
                return routeData.getLocationAtOffset(leaderTraveled() - diff, AgentConstants.METER).getPosition();
            case FREE_SPACE_NAVIGATION:
                // the free-space motion keeps no track behind the tugger: the caller snaps the
                // trailer behind the one ahead
                return null;
            default:
                throw new RuntimeException("Internal error: unsupported navigation type");
        }
    }

    IMovement findMovement(TuggerComponent tugger, LineGuidedTransporterData currentMovement) {
        // An offset greater than the leader's travel on its current route means the trailer is
        // still on a route the leader has left.
        if (getOffset() > currentMovement.getMotionInfo().getTraveled()) {
            return findMovementBackward(tugger, currentMovement);
        } else {
            return findMovementOnRoute(currentMovement);
        }
    }


    private IMovement findMovementOnRoute(LineGuidedTransporterData movementData) {
        final LineGuidedRouteProcessor.RouteInfo info = movementData.getRouteInfo();
        final RouteData rd = movementData.getRouteData();
        // Trailer offset less the distance already covered within the active movement; for
        // example, offset 5 with 2 m covered leaves 3 m to find behind it.
        double offset = getOffset() - (movementData.getMotionInfo().getTraveled() - info.getActiveStart());
        if (offset <= 0) {
            return info.getActiveMovement();
        } else {
            int index = info.getActiveIndex();
            // Steps back one movement at a time, subtracting its length; with 3 m left and a
            // previous movement of 4 m, the offset becomes -1 and that movement is returned. It
            // gives null when movement 0 is passed with offset still left.
            do {
                if (offset > 0) {
                    --index;
                    offset -= rd.getMovement(index).distance(AgentConstants.METER);
                } else return rd.getMovement(index);
            } while (!(offset > 0) || index != 0);

            return null;
        }
    }

    /**
     * Cached routes are walked from the newest and their movements from the last. Counting in each
     * route starts at the movement that holds the leave offset, and only the part before that
     * offset counts. Returns null when all cached distance is shorter than the trailer offset.
     */
    private IMovement findMovementBackward(TuggerComponent tugger, LineGuidedTransporterData movementData) {
        List<Double> cachedRouteDataLeaveOffset = tugger.getCachedRouteDataLeaveOffset();
        List<RouteData> cachedRouteData = tugger.getCachedRouteData();

        final double offset = movementData.getMotionInfo().getTraveled();
        double currentOffset = offset;
        for (int i = cachedRouteData.size() - 1; i >= 0; --i) {
            final RouteData rd = cachedRouteData.get(i);
            final List<IMovement> movements = rd.getMovements();
            final double leaveOffset = cachedRouteDataLeaveOffset.get(i);
            // After subtracting a movement's length, d is that movement's start along the route.
            double d = 0;
            for (IMovement mv : movements) {
                d += mv.distance(AgentConstants.METER);
            }
            for (int j = movements.size() - 1; j >= 0; --j) {
                final IMovement m = movements.get(j);
                final double length = m.distance(AgentConstants.METER);
                d -= length;
                // Movements that start at or past the leave offset were never driven on this route
                // and are skipped.
                if (d >= leaveOffset) {
                    continue;
                }
                // Only the part before the leave offset counts; for example, lengths 4 and 6 with
                // leave offset 7 add 3 and then 4.
                currentOffset += Math.min(length, leaveOffset - d);
                if (currentOffset > getOffset()) {
                    return m;
                }
            }
        }
        return null;
    }

    private Position getCachedPosition() {
        return cachedPosition;
    }


    /**
     * Computes and caches the trailer position behind the agent in front of it.
     */
    private Position computePosition() {
        double dist = this.offset;
        Agent leader = leaderAgent;
        // Past the first trailer, the gap is the difference from the trailer ahead's offset, since
        // the anchor is that trailer.
        if (trailerIndex != 0) {
            Agent prevTrailer = transporter.getTrailer(trailerIndex - 1);
            leader = prevTrailer;
            dist -= prevTrailer.ext(TrailerDelegate.class).offset;
        }
        double travelledDistance = transporter.getDistanceTravelled(AgentConstants.METER);
        // Leader travel since the anchor was taken shortens the gap; for example, a gap of 4 m
        // with 1 m travelled leaves 3 m.
        dist += lastDistance - travelledDistance;
        // The gap in meters becomes a backward step in pixels; at 10 px per meter, 3 m gives -30.
        double s = leader.getSpace().getScale().toPixels(1.0, AgentConstants.METER) * -dist;
        cachedPosition = ORCASolver.moveForward(position, s);
        if (!getAgent().isAutomaticHorizontalRotation()) {
            cachedPosition.setRotation(getAgent().getRotation());
        }
        if (!getAgent().isAutomaticVerticalRotation()) {
            cachedPosition.setVerticalRotation(getAgent().getVerticalRotation());
        }
        return cachedPosition;
    }

    double getOffsetIn(LengthUnits distanceUnit) {
        return AgentConstants.METER.convertTo(offset, distanceUnit);
    }

    double getOffsetMeters() {
        return getOffsetIn(AgentConstants.METER);
    }

    void setTrailerIndex(int trailerIndex) {
        this.trailerIndex = trailerIndex;
        final double leaderLength = leaderAgent.getLength(AgentConstants.METER);
        final double trailerGap = transporter.getFleet().tuggerTrailerGap(AgentConstants.METER);
        final double length = getLength(AgentConstants.METER);
        // Requires attach first, since it reads the leader's length and the fleet's trailer gap.
        this.offset = computeOffset(leaderLength, trailerGap, length, trailerIndex);
    }

    static double computeOffset(double leaderLength, double trailerGap, double trailerLength, int index) {
        // Half the leader plus one gap per trailer up to this one plus the trailers ahead and half
        // of this one, all at this trailer's length; for example, leader 4, gap 1 and length 2
        // give 4 at index 0 and 7 at index 1.
        return leaderLength / 2.0d +
                (index + 1) * trailerGap +
                (index + 0.5) * trailerLength;
    }

    @Override
    public void onDestroy() {
        // Cleared references make later position updates return early.
        this.leaderAgent = null;
        this.transporter = null;
        this.movable = null;
        this.position = null;
        super.onDestroy();
    }

    @Override
    public double getSpeed(SpeedUnits units) {
        // A trailer always reports its leader's speed.
        return leaderAgent.getSpeed(units);
    }

    public double getSpeed() {
        return getSpeed(AgentConstants.MPS);
    }

    static TrailerDelegate getTrailer(Agent agent) {
        return agent.ext(TrailerDelegate.class);
    }

    static TrailerDelegate findTrailer(Agent agent) {
        return agent.tryExt(TrailerDelegate.class);
    }

    //
    // Presentation
    //

    ShapeTopLevelPresentationGroup defaultAnimation = null;

    public ShapeTopLevelPresentationGroup getDefaultAnimation() {
        // Built once and then reused; building it copies the leader's color onto the trailer, so
        // attach must come first.
        if (defaultAnimation == null) {
            defaultAnimation = createDefaultAnimation();
        }
        return defaultAnimation;
    }

    public ShapeTopLevelPresentationGroup createDefaultAnimation() {
        Agent owner = getAgent();
        owner.setColor(leaderAgent.getColor());
        return new ShapeTopLevelPresentationGroup(owner, true, 0.0, 0.0, 0.0, 0.0, new Object[]{
                new AgentShape(getAgent()),
        });
    }

    public double getOffset() {
        // Meters from the leader's center, as set by setTrailerIndex.
        return this.offset;
    }

}
