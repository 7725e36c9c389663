/*
 * Drives a carriage through three embedded blocks wired enter, move, exit. doCreate builds and
 * connects them, doStart starts them, and moveAlong hands the shuttle to enter after storing the
 * order that the move block reads back through order(). The fields order, segment and
 * activeMovement describe one movement and are cleared together on arrival or stop. getSettings
 * reads through the move block, so every method relying on settings needs doCreate to have run.
 * The frame transform is a pure translation by the shuttle's position and ignores rotation.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;

/**
 * One carriage of a crane (a stacker crane's base, lift or fork): an agent placed in its parent's
 * space (the crane or the carriage that carries it) that moves itself along a route through its
 * embedded {@link MoveShuttle_xjal} block: it enters the block, is moved by the block's delay and
 * leaves it when the block reports the route's end. The motion that drives it
 * ({@link CraneUtils.ShuttleMotion}) is its active movement until then; on arrival the motion is
 * told first, then {@link #onPositionChanged()} runs (the crane forwards it to its planner).
 */
public class Shuttle_xjal extends Agent implements INestedObject {
    private static final long serialVersionUID = 1L;

    public String name;

    /** The motion the shuttle is carrying out, or null while it stands. */
    CraneUtils.ShuttleMotion activeMovement;

    public Enter<Shuttle_xjal> enter;
    public MoveShuttle_xjal<Shuttle_xjal> move;
    public Exit<Shuttle_xjal> exit;

    private MoveShuttle_xjal<Shuttle_xjal>.MovementOrder order;
    /** The motion segment given before the movement started (the block moves the shuttle by it). */
    private MathUtils segment;

    public Shuttle_xjal(Engine engine, Agent owner, AgentList<? extends Shuttle_xjal> population) {
        super(engine, owner, population);
    }

    public String _name_DefaultValue_xjal() {
        return null;
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }

    @Override
    public void doCreate() {
        super.doCreate();
        enter = new Enter<>(getEngine(), this, null);
        // In this anonymous subclass the move block asks the shuttle for its order and reports
        // reaching the target back, which is how arrival reaches arrived().
        move = new MoveShuttle_xjal<Shuttle_xjal>(getEngine(), this, null) {
            @Override
            public MovementOrder order(Shuttle_xjal agent) {
                return order;
            }

            @Override
            public void onTargetReach(Shuttle_xjal agent) {
                arrived();
            }
        };
        exit = new Exit<>(getEngine(), this, null);
        for (Agent block : new Agent[] {enter, move, exit}) {
            // Each block's parameters are reset to defaults before it is created as embedded.
            block.setParametersToDefaultValues();
            block.createAsEmbedded();
        }
        // An agent taken by enter passes to move, then on to exit when move releases it.
        enter.out.connect(move.in);
        move.out.connect(exit.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        enter.startAsEmbedded();
        move.startAsEmbedded();
        exit.startAsEmbedded();
    }

    /**
     * Moves along {@code route} (in the space of its first movement) after {@code delay} seconds:
     * in {@code duration} seconds with the given acceleration and deceleration (m/s2, infinite:
     * at once), or, when a motion segment was given, by that segment (and the ones given later).
     */
    void moveAlong(RouteData route, double delay, double acceleration, double duration, double deceleration) {
        // A positive delay reschedules the whole call with zero delay and returns. The order is
        // thus built only when the movement starts, from the segment set at that time.
        if (delay > 0) {
            getSettings().getEventExecutor().scheduleEvent(delay, new EventExecutor.Event() {
                private static final long serialVersionUID = 1L;

                @Override
                void run() {
                    moveAlong(route, 0, acceleration, duration, deceleration);
                }
            });
            return;
        }
        // A set segment takes precedence; acceleration, duration and deceleration are then
        // ignored.
        if (segment != null) {
            order = move.new MovementOrder(route);
            order.setSegment(segment);
        } else {
            order = move.new MovementOrder(route, 0, acceleration,
                    cruiseSpeed(route.distance(AgentConstants.METER), duration, acceleration, deceleration), deceleration);
        }
        // Taking the shuttle into enter starts the flow; the move block then fetches the order
        // through the override in doCreate.
        enter.take(this);
    }

    /**
     * The speed at which a move of {@code distance} m, speeding up and slowing down at the given
     * rates, takes {@code duration} s (the fastest the rates allow when it cannot).
     */
    private static double cruiseSpeed(double distance, double duration, double acceleration, double deceleration) {
        // The move's time is distance/v + v/(2a) + v/(2b), so k·v² − duration·v + distance = 0 and
        // the smaller root is the speed. An infinite rate adds nothing to k. For example, distance
        // 10, both rates 1, duration 12 gives k = 1 and v ≈ 0.90. A negative discriminant means
        // the duration is shorter than the fastest possible move, where v = √(distance/k).
        double k = (Double.isFinite(acceleration) ? 0.5 / acceleration : 0) + (Double.isFinite(deceleration) ? 0.5 / deceleration : 0);
        if (k == 0) {
            return distance / duration;
        }
        double d = duration * duration - 4 * k * distance;
        return d < 0 ? Math.sqrt(distance / k) : (duration - Math.sqrt(d)) / (2 * k);
    }

    /** Puts the shuttle at the end of {@code route} at once. */
    void jumpTo(RouteData route) {
        IMovement last = route.getLastMovement();
        // A plain last movement gives the target, and its space is adopted too. Otherwise the
        // route's target location is used in the current space.
        Point end = last instanceof PlainMovement ? ((PlainMovement) last).getTarget() : route.getTargetLocation().getPosition();
        if (last instanceof PlainMovement) {
            setSpace(((PlainMovement) last).getSpace());
        }
        setXYZ(end);
        // arrived() clears the movement state and notifies as a normal arrival would.
        arrived();
    }

    /** Stops the shuttle where it is; its motion is not told of an arrival. */
    void stopMotion() {
        activeMovement = null;
        segment = null;
        order = null;
        // move is null before doCreate; only a shuttle still inside the move block is removed from
        // it.
        if (move != null && move.isMoving(this)) {
            move.removeMovement(this);
        }
    }

    /** The motion segment the shuttle moves by now (standing: zero). */
    MathUtils getMotionProfile() {
        // Before doCreate there is no move block, so the profile is zero.
        return move == null ? MathUtils.ZERO : move.getMotionSegment(this);
    }

    /** Moves the shuttle by {@code profile} from now on (or from the start of its next movement). */
    void setMotionProfile(MathUtils profile) {
        segment = profile;
        // While moving, the running order switches at once. Otherwise segment waits for the next
        // moveAlong, which copies it into its order.
        if (order != null && move.isMoving(this)) {
            order.setSegment(profile);
        }
    }

    private void arrived() {
        // The motion is read and all movement state cleared before it is told. onArrived can then
        // start a new movement without that movement's state being wiped afterwards.
        CraneUtils.ShuttleMotion motion = activeMovement;
        activeMovement = null;
        segment = null;
        order = null;
        if (motion != null) {
            motion.onArrived();
        }
        onPositionChanged();
    }

    /** Called when the shuttle reached the end of a movement. */
    public void onPositionChanged() {
    }

    MHLSettings getSettings() {
        return move.getSettings();
    }

    /** A point of the shuttle's own frame in its parent's frame: the frames differ by its position. */
    @Override
    public Point transformToOuterSpace(Point p, Point out) {
        double x = p.x + getX(), y = p.y + getY(), z = p.z + getZ();
        if (out == null) {
            out = new Point();
        }
        out.setLocation(x, y, z);
        return out;
    }

    @Override
    public boolean isOuterSpaceNestedObject() {
        // getOuterSpace holds only when this is true; otherwise its cast throws
        // ClassCastException.
        return getSpace() instanceof INestedObject;
    }

    @Override
    public INestedObject getOuterSpace() {
        return (INestedObject) getSpace();
    }
}
