/*
 * Tracks one agent's presence on a conveyor path, adding conveyor-specific state to the generic
 * path item. Items can be chained through previous/next links, so an agent spanning paths has one
 * item per path, and the mid position is computed from this item's front and the chain tail's
 * rear. updateState turns the current edge offsets into an ordered queue of callbacks for the
 * conveyor ends, simple stations and position controllers still ahead. Items start deactivated and
 * count as active while any position controller holds them. Delayed events are scheduled through
 * the owning block's event executor and are cancelled by cancelEvents or setPendingEvent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.modules.core.CoreMath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

class ConveyorItem extends PathItem<ConveyorItem> {
    private final ConveyorPathController_xjal<?> pathController;
    /**
     * Position controllers currently holding this item; while the list is non-empty, isActive
     * reports true even if the base item is deactivated.
     */
    private final List<ConveyorPositionController_xjal> positionControllers = new LinkedList<>();
    /**
     * Doubly linked chain: linkBehind sets this.previous and previous.next together, and getLast
     * follows next links to the tail.
     */
    private ConveyorItem previous, next;
    private double offset;
    /**
     * NaN means unset; getSize uses it only while this item is linked behind another.
     */
    private double customLength = Double.NaN;
    EventExecutor.Event pendingEvent;

    ConveyorItem(ConveyorPathController_xjal<?> pathController, Agent ag, AgentOrientation orientation, double offset0) {
        super(ag, orientation, PathMovementDirection.FORWARD, offset0);
        this.pathController = pathController;
        // The item starts inactive and becomes active through the base class or through a position
        // controller.
        this.deactivate();
    }

    ConveyorPathController_xjal<?> getPathController() {
        return pathController;
    }

    ConveyorPath getConveyorPath() {
        return pathController.markup;
    }

    @Override
    double getLength() {
        // Reads the base size directly, so a custom length on a linked item never changes this
        // value.
        return super.getSize();
    }

    void addPositionController(ConveyorPositionController_xjal controller) {
        positionControllers.add(controller);
    }

    void removePositionController(ConveyorPositionController_xjal controller) {
        positionControllers.remove(controller);
    }

    boolean hasPrevious() {
        return previous != null;
    }

    /** The item this one is linked behind (the front part of the agent on the next path), or null. */
    ConveyorItem getPrevious() {
        return previous;
    }

    ConveyorItem getNext() {
        return next;
    }

    ConveyorItem getLast() {
        ConveyorItem item = this;
        // Returns this item itself when nothing is linked behind it.
        while (item.next != null)
            item = item.next;
        return item;
    }

    void linkBehind(ConveyorItem item) {
        if (item == null) {
            // Unlinking needs a link that previous confirms by pointing back to this item,
            // otherwise IllegalStateException is thrown; the stored offset is then reset to 0.
            if (previous == null || previous.next != this) { throw new IllegalStateException(); }
            previous.next = null;
            previous = null;
            offset = 0;
            return;
        }
        // Self-links and items that already have a follower are refused, so linking here never
        // replaces an existing follower.
        if (item == this || item.next != null) { throw new IllegalStateException(); }
        previous = item;
        previous.next = this;
        // Stores the current front offset less 5e-5.
        offset = getFrontOffset() - 5e-5;
    }

    void setOffset2(double offset) {
        this.offset = offset;
    }

    double getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "ConveyorItem {" +
                "agentId=" + getAgent().getId() +
                ", conveyor=" + pathController.markup.getName() +
                ", offset=" + getFrontOffset() +
                ", length=" + getSize() +
                ", motion=" + getOffsetTracker() +
                ", phantom=" + hasPrevious() +
                '}';
    }

    void setPendingEvent(EventExecutor.Event pendingEvent) {
        // The old event is cancelled before it is replaced, so passing null simply cancels and
        // clears it.
        if (this.pendingEvent != null) {
            this.pendingEvent.cancel();
        }
        this.pendingEvent = pendingEvent;
    }

    @Override
    void cancelEvents() {
        // Scheduled delayed events are cancelled, except movement events due at the current time,
        // which are left to fire and stay in the list, so that removing the item cancels them. Every
        // entry must be a DelayedEvent, or the cast throws.
        cancelCurrentEvent();
        pendingEvents.stream()
                .map(DelayedEvent.class::cast)
                .filter(EventExecutor.Event::isScheduled)
                .filter(unusedEvent -> unusedEvent.timeUntil() != 0 || !unusedEvent.movementRequired)
                .forEach(EventExecutor.Event::cancel);
        pendingEvents.removeIf(event -> !event.isScheduled());
    }

    @Override
    boolean isActive() {
        // An item held by a position controller stays active even after the base item deactivates.
        return super.isActive() || hasPositionControllers();
    }

    boolean hasPositionControllers() {
        return !positionControllers.isEmpty();
    }

    /**
     * The front end comes from this item's path and the rear end from the last chained item's
     * path. The centre is placed half the agent size, in pixels, from the front toward the rear,
     * and it faces back toward the front. Example: front (0,0,0), rear (-10,0,0), size 10 px gives
     * angle π, centre x = -5 and rotation 2π.
     */
    Position getMidPosition() {
        double offsetFront = getFrontOffset();
        ConveyorItem itemEnd = getLast();

        Position frontEnd = CoreMath.getPositionAtOffset(getConveyorPath(), offsetFront, AgentConstants.METER);
        Position rearEnd = CoreMath.getPositionAtOffset(itemEnd.getConveyorPath(), itemEnd.getRearOffset(), AgentConstants.METER);

        double dx = rearEnd.x - frontEnd.x;
        double dy = rearEnd.y - frontEnd.y;
        double dz = rearEnd.z - frontEnd.z;
        double angle = Utilities.atan2fast(dy, dx);
        double length = getSpace().toPixels(getSize(), AgentConstants.METER);
        Position center = new Position(
            frontEnd.x + 0.5 * length * Math.cos(angle),
            frontEnd.y + 0.5 * length * Math.sin(angle),
            angle + Math.PI);
        // The vertical tilt is measured against the agent length rather than the horizontal
        // distance between the ends.
        double angleZ = Utilities.atan2fast(dz, length);
        center.z = frontEnd.z + 0.5 * length * Math.sin(angleZ);
        center.verticalRotation = angleZ;
        return center;
    }

    Position getPosition2() {
        return getPosition();
    }

    @Override
    void updateState() {
        // Keys are front offsets at which a callback fires; the map sorts them ascending, and
        // callbacks sharing a key keep the order in which they were added.
        TreeMap<Double, List<TimedCallback>> callbacksMap = new TreeMap<>();

        double offset1 = getFrontOffset();
        double offset2 = getRearOffset();
        double l = getSize();

        // Only events still ahead are queued: a leading-edge event needs the front before the
        // point, and a trailing-edge event needs the rear before it.
        if (offset1 < 0) {
            callbacksMap.computeIfAbsent(0.0, d -> new ArrayList<>())
                    .add(new TimedCallback(0, new ICallback.OnConveyorLeadingEdgeEnter(pathController, this)));
        }
        // A trailing-edge event at point p is keyed p + l, the front offset at which it fires.
        if (offset2 < 0) {
            callbacksMap.computeIfAbsent(l, d -> new ArrayList<>())
                    .add(new TimedCallback(l, new ICallback.OnConveyorTrailingEdgeEnter(pathController, this)));
        }
        // Example: conveyor length 10, l = 0.5, front 3, rear 2.5 queues only the leading-edge
        // exit at 10 and the trailing-edge exit at 10.5.
        double length = pathController.markup.length(AgentConstants.METER); //length of the entire conveyor
        if (offset1 < length) {
            callbacksMap.computeIfAbsent(length, d -> new ArrayList<>())
                    .add(new TimedCallback(length, new ICallback.OnConveyorLeadingEdgeExit(pathController, this)));
        }
        if (offset2 < length) {
            callbacksMap.computeIfAbsent(length + l, d -> new ArrayList<>())
                    .add(new TimedCallback(length + l, new ICallback.OnConveyorTrailingEdgeExit(pathController, this)));
        }
        for (ConveyorSimpleStation_xjal station : pathController.getSimpleStations()) {
            ConveyorStation markup = station.markup;
            // The station spans from its offset minus its length up to its offset, so entry is
            // keyed at the start and exit at the end.
            double offset3 = markup.getOffset(AgentConstants.METER) - markup.getLength(AgentConstants.METER);
            double offset4 = markup.getOffset(AgentConstants.METER);
            if (offset1 < offset3) {
                callbacksMap.computeIfAbsent(offset3, d -> new ArrayList<>())
                        .add(new TimedCallback(offset3, new ICallback.OnConveyorSimpleStationLeadingEdgeEnter(station, this)));
            }
            if (offset2 < offset3) {
                callbacksMap.computeIfAbsent(offset3 + l, d -> new ArrayList<>())
                        .add(new TimedCallback(offset3 + l, new ICallback.OnConveyorSimpleStationTrailingEdgeEnter(station, this)));
            }
            if (offset1 < offset4) {
                callbacksMap.computeIfAbsent(offset4, d -> new ArrayList<>())
                        .add(new TimedCallback(offset4, new ICallback.OnConveyorSimpleStationLeadingEdgeExit(station, this)));
            }
            if (offset2 < offset4) {
                callbacksMap.computeIfAbsent(offset4 + l, d -> new ArrayList<>())
                        .add(new TimedCallback(offset4 + l, new ICallback.OnConveyorSimpleStationTrailingEdgeExit(station, this)));
            }
        }
        // A position controller is a single point, so only a leading-edge enter and a
        // trailing-edge exit are queued for it.
        for (ConveyorPositionController_xjal controller : pathController.getPositionControllers()) {
            double offset = controller.markup.getOffset(AgentConstants.METER);
            if (offset1 < offset) {
                callbacksMap.computeIfAbsent(offset, d -> new ArrayList<>())
                        .add(new TimedCallback(offset, new ICallback.OnConveyorPositionLeadingEdgeEnter(controller, this)));
            }
            if (offset2 < offset) {
                callbacksMap.computeIfAbsent(offset + l, d -> new ArrayList<>())
                        .add(new TimedCallback(offset + l, new ICallback.OnConveyorPositionTrailingEdgeExit(controller, this)));
            }
        }
        // The queue is rebuilt from scratch on each call, discarding any commands left over from
        // before.
        pendingCommands = new LinkedList<>();
        callbacksMap.values().forEach(pendingCommands::addAll);
    }

    void setCustomLength(double customLength) {
        this.customLength = customLength;
    }

    @Override
    double getSize() {
        // A finite custom length applies only while linked; an unlinked item or a NaN value falls
        // back to the base size.
        return hasPrevious() && Double.isFinite(customLength) ? customLength : super.getSize();
    }

    @Override
    Agent getOwnerAgent() {
        // The path controller is the agent that owns this item.
        return getPathController();
    }

    @Override
    ConveyorPath getPath() {
        return getConveyorPath();
    }

    static abstract class DelayedEvent extends EventExecutor.Event {
        protected final boolean movementRequired;

        /**
         * The event schedules itself with the block's event executor at construction.
         * movementRequired lets cancelEvents keep zero-delay movement events alive.
         */
        protected DelayedEvent(MHLBlock_xjal block, double delay, boolean movementRequired) {
            this.movementRequired = movementRequired;
            block.getSettings().getEventExecutor().scheduleEvent(delay, this);
        }
    }
}
