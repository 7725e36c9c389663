/*
 * Runs an embedded delay that holds each agent while it travels along a route by a time-based
 * motion model, and releases it when the route distance is covered. When an agent enters, the
 * block asks order() for a MovementOrder and keeps a MovementState per agent in movements. It then
 * starts either a two-phase MotionProfile or, in BY_MOTION mode, a ConstantMotion built from an
 * externally given segment. A scheduled MotionEvent ends the trip: the agent is placed at the
 * route end, the delay releases it and onTargetReach runs. A listener attaches a MovementControl2
 * to each moving agent, and calls on that controller re-plan the remaining distance from the
 * current speed.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.MovementType;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.Delay;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MoveShuttle_xjal<T extends Agent> extends MHLBlock_xjal {
    /**
     * Hook run after an agent is removed from the embedded delay and its movement state has been
     * dropped; it does nothing unless overridden.
     */
    public void onRemove(T agent) {
        MoveShuttle_xjal self = this;
    }

    /**
     * Must be overridden: startMovement reads routeData from the returned order straight away with
     * no null check, so the null returned here fails on the first agent that enters.
     */
    public MovementOrder order(T agent) {
        MoveShuttle_xjal self = this;
        return null;
    }

    /**
     * Hook run after the agent's movement has been started, so movement queries such as isMoving
     * already see the agent.
     */
    public void onEnter(T agent) {
        MoveShuttle_xjal self = this;
    }

    /**
     * Hook run after the agent's movement state has been removed on exit from the delay.
     */
    public void onExit(T agent) {
        MoveShuttle_xjal self = this;
    }

    /**
     * Hook run once the route end is reached, after the agent has been placed at the end point and
     * released from the delay.
     */
    public void onTargetReach(T agent) {
        MoveShuttle_xjal self = this;
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(MoveShuttle_xjal.class);

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);

    @Override
    public Scale getScale() {
        return scale;
    }

    @Override
    public String getNameOf(Agent agent) {
        // Gives the embedded delay its element name; every other agent is named by the superclass.
        return agent == delay ? "delay" : super.getNameOf(agent);
    }

    @MireMexInternalCodegenAPI
    protected static final int INDEX_0 = 0;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_3 = 3;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_5 = 5;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_6 = 6;
    @MireMexInternalCodegenAPI
    protected static final int INDEX_7 = 7;

    /**
     * Embedded delay that holds agents for as long as they move; it is created in initStructure
     * and configured in doCreate.
     */
    public Delay<T> delay;

    protected ShapeRectangle rectangle;

    protected ShapeOval oval;

    protected ShapePolyLine polyLine;

    protected ShapeCurve curve;

    protected ShapeGroup group;

    protected Level level;

    private Level[] levels;

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }

    protected Delay<T> createDelay() {
        // Anonymous subclass that forwards the delay's enter, exit and remove callbacks to this
        // block's handlers, which start and stop movement.
        return new Delay<T>(MoveShuttle_xjal.this.getEngine(), MoveShuttle_xjal.this, null) {
            @Override
            public void onEnter(T movingEntity, double delayTime) {
                handleDelayEnter(this, movingEntity, delayTime);
            }

            @Override
            public void onExit(T movingEntity) {
                handleDelayExit(this, movingEntity);
            }

            @Override
            public void onRemove(T movingEntity) {
                handleDelayRemove(this, movingEntity);
            }
        };
    }

    private void configureDelay(final Delay<T> delay, TableInput inputTable) {
        // With the manual type, the delayTime handed to onEnter is ignored; agents leave through
        // the stopDelay calls in onDelayFinished and removeMovement.
        delay.type = Delay.MANUAL;
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = true;
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = false;
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureDelayPresentation(final Delay<T> delay, TableInput inputTable) {
    }

    private void handleDelayEnter(Delay<T> delay, T movingEntity, double delayTime) {
        // Movement starts before the user hook runs, so onEnter can already query the agent's
        // motion and segment.
        startMovement(movingEntity);
        onEnter(movingEntity);
    }

    private void handleDelayExit(Delay<T> delay, T movingEntity) {
        // On normal completion onDelayFinished has already stopped the state, leaving motion null,
        // so cancel does nothing here and only the map entry is dropped.
        stopMovement(movingEntity);
        onExit(movingEntity);
    }

    private void handleDelayRemove(Delay<T> delay, T movingEntity) {
        // The controller is detached only if the agent is still registered; after removeMovement
        // the entry is already gone and the listener was notified there.
        if (isMoving(movingEntity)) {
            movementListener.onAgentDeparted(movingEntity);
        }
        stopMovement(movingEntity);
        onRemove(movingEntity);
    }

    private void startMovement(T agent) {
        // Registering the state in movements must come before onAgentArrived, because the
        // MovementControl2 created there reads movements.get(agent).order; the reverse order would
        // fail on a null state.
        MovementOrder order = order(agent);
        if (order.routeData == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("routeData"));
        }
        // The agent is moved into the space of the route's first movement before any position is
        // written.
        agent.setSpace(getRouteSpace(order.routeData));
        MovementState state = new MovementState(agent, order);
        // The back-link lets setSegment restart this state when a BY_MOTION order gets a new
        // segment later.
        order.state = state;
        movements.put(agent, state);
        if (order.mode == MovementMode.ALONG_ROUTE) {
            state.start();
        } else {
            // In BY_MOTION mode applySegment returns at once if no segment has been set, so the
            // agent stays registered with no motion until setSegment supplies one.
            order.applySegment();
        }
        movementListener.onAgentArrived(agent);
        MovingEntityDelegate.getDelegate(agent).updatePosition();
    }

    private void stopMovement(Agent agent) {
        // Removing before cancelling means later map lookups no longer find the agent; cancel
        // still snaps its position to where it was at this moment.
        MovementState state = movements.remove(agent);
        if (state != null) {
            state.cancel();
        }
    }

    /**
     * Runs from the MotionEvent. It returns early if the agent was already removed, and otherwise
     * detaches the controller, places the agent at the route end, releases it from the delay and
     * only then calls the user hook.
     */
    private void onDelayFinished(T agent) {
        MovementState state = movements.get(agent);
        if (state == null) {
            return;
        }
        movementListener.onAgentDeparted(agent);
        state.stop();
        delay.stopDelay(agent);
        onTargetReach(agent);
    }

    private Agent getRouteSpace(RouteData routeData) {
        // Assumes the route has a first movement; the whole route is taken to share that
        // movement's space.
        return routeData.getFirstMovement().getSpace();
    }

    private static Position positionOnMovement(IMovement movement, double offset, Position pt) {
        // Dispatches on the concrete movement class; any other IMovement type ends in a
        // RuntimeException.
        if (movement instanceof PlainMovement) {
            return positionOnPlainMovement((PlainMovement) movement, offset, pt);
        } else if (movement instanceof PathMovement) {
            return positionOnPathMovement((PathMovement) movement, offset, pt);
        }
        throw new RuntimeException();
    }

    private static Position positionOnPlainMovement(PlainMovement movement, double offset, Position pt) {
        // offset is in meters and is converted to the movement's space before it is applied along
        // the unit direction from source to target.
        double distance = movement.getSpace().toPixels(offset, METER);
        Point p1 = movement.getSource();
        Point p2 = movement.getTarget();
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;

        double d = Utilities.getLength(dx, dy, dz);
        // The negated test also catches a NaN length; the agent is then placed at the source and
        // its rotation fields are left as they were.
        if (!(d > 0)) {
            if (pt == null) {
                pt = new Position();
            }
            pt.setLocation(p1);
            return pt;
        }

        double ux = dx / d;
        double uy = dy / d;
        double uz = dz / d;

        // Example: source (0,0,0), target (3,4,0) gives d=5, unit (0.6,0.8,0), rotation
        // atan2(0.8,0.6)≈0.927 rad and vertical rotation 0; a converted distance of 2.5 puts the
        // point at (1.5,2.0,0).
        double rotation = Math.atan2(uy, ux);
        // A target above the source gives a negative vertical rotation, because the z component of
        // the unit vector is negated.
        double verticalRotation = -Math.asin(uz);

        if (pt == null) {
            pt = new Position();
        }
        pt.x = p1.x + ux * distance;
        pt.y = p1.y + uy * distance;
        pt.z = p1.z + uz * distance;
        pt.rotation = rotation;
        pt.verticalRotation = verticalRotation;
        return pt;
    }

    private static Position positionOnPathMovement(PathMovement movement, double offset, Position pt) {
        // The offset is measured from where the movement starts on its path, so the source offset
        // is added before the path is sampled.
        return movement.getPath().getPositionAtOffset(movement.getSourceOffset(METER) + offset, METER, pt);
    }

    private Point getRouteEndPoint(RouteData routeData) {
        // The end point comes from the last movement: the target offset on its path, or the plain
        // target. Any other movement type yields null.
        IMovement movement = routeData.getLastMovement();
        if (movement.getType() == MovementType.PATH) {
            double off = ((PathMovement) movement).getTargetOffset(METER);
            return ((PathMovement) movement).getPath().getPositionAtOffset(off, METER, null);
        } else if (movement.getType() == MovementType.PLAIN) {
            return ((PlainMovement) movement).getTarget();
        } else {
            return null;
        }
    }

    void removeMovement(Agent agent) {
        // Unlike onDelayFinished, this path releases the agent without moving it to the route end
        // and without calling onTargetReach. Because the entry is removed first, the delay's exit
        // callback finds nothing to stop.
        MovementState data = movements.remove(agent);
        if (data == null) {
            return;
        }
        movementListener.onAgentDeparted(agent);
        data.cancel();
        delay.stopDelay(agent);
    }

    /**
     * Returns MathUtils.ZERO for an agent that is not moving in this block.
     */
    MathUtils getMotionSegment(T agent) {
        // Otherwise the state's motion is asked for its segment at the current time, which can
        // itself be ZERO when no motion is running.
        MovementState data = movements.get(agent);
        if (data == null) {
            return MathUtils.ZERO;
        }
        return data.currentSegment();
    }

    boolean isMoving(T agent) {
        // True from startMovement until removal, including a BY_MOTION agent that has no segment
        // yet.
        return movements.containsKey(agent);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    protected static final double[] pathPoints() {
        return new double[]{0.000000, 4.000000, 0.000000};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] pathSizes() {
        return new double[]{0.000000, 4.000000, 8.000000};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] pathOrigin() {
        return new double[]{0.000000, 0.000000, 0.000000};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curvePoints() {
        return new double[]{0.000000, 0.000000, -1.000000, 2.000000, 5.000000, 3.000000, 7.000000, 11.000000, 10.000000, 12.000000, 14.000000, 13.000000, 14.000000, 15.000000, 17.000000, 17.000000, 4.000000, 12.333333333333334};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curveValues() {
        return new double[]{0.000000, 0.000000, -5.000000, -5.000000, -5.000000, 4.000000, 4.000000, 4.000000, -5.000000, -5.000000, -5.000000, -2.000000, -1.000000, 0.000000, -1.000000, -1.000000, -5.667000, -0.3333333333333333};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curveZeros() {
        return new double[]{0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000, 0.000000};
    }

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // An empty element array is added, so the level holds no markup elements.
        level.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 130.000000, -115.000000, 0.000000, 0.000000, null, UtilitiesColor.purple, 40.000000, 30.000000, 10.000000, 1.000000, LINE_STYLE_SOLID);
        oval = new ShapeOval(SHAPE_DRAW_2D, true, 0.000000, 0.000000, 0.000000, 0.000000, null, UtilitiesColor.white, 4.000000, 4.000000, 10.000000, 1.000000, LINE_STYLE_SOLID);
        polyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 24.000000, -4.000000, 0.000000, UtilitiesColor.white, null, 3, pathPoints(), pathSizes(), pathOrigin(), false, 10.000000, 2.000000, LINE_STYLE_SOLID);
        curve = new ShapeCurve(true, 7.000000, 1.000000, UtilitiesColor.white, null, 18, true, curvePoints(), curveValues(), false, 2.000000, LINE_STYLE_SOLID);

    }

    @MireMexInternalCodegenAPI
    private void createShapeGroup() {
        group = new ShapeGroup(MoveShuttle_xjal.this, SHAPE_DRAW_2D, true, 138.000000, -100.000000, 0.000000, 0.000000, new Object[]{oval, polyLine, curve});
    }

    @MireMexInternalCodegenAPI
    private void onCreateFinished() {
    }

    private void createLevel() {
        // The level is appended to the inherited levels, so getLevels returns the superclass
        // levels followed by this one.
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.000000, true, true);
        levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level});
        // Shapes are created here, during construction, so that doCreate can later group and place
        // them.
        createShapes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        // Maps each of the two ports to its element name; any other port falls back to the
        // superclass.
        return port == in ? "in" : port == out ? "out" : super.getNameOf(port);
    }

    /**
     * Both ports are mapped onto the delay's own ports in doCreate, so agents pass straight into
     * and out of the delay.
     */
    public Port<Object, Object> in = new Port<Object, Object>(this);

    public Port<Object, Object> out = new Port<Object, Object>(this);

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient Shuttle_xjal shuttle_xjal;

    /**
     * The no-argument constructor does not build the structure; that path relies on
     * instantiateBaseStructure_xjal instead.
     */
    public MoveShuttle_xjal(Engine engine, Agent owner, AgentList<? extends MoveShuttle_xjal> ownerPopulation) {
        super(engine, owner, ownerPopulation);
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // The cached owner reference must follow the new owner, or shuttle_xjal would keep
        // pointing at the previous one.
        updateShuttleReference();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initStructure();
    }

    @MireMexInternalCodegenAPI
    private void initStructure() {
        // The delay must exist before doCreate configures it; createLevel builds the shapes used
        // for the icon.
        delay = createDelay();
        createLevel();
        updateShuttleReference();
    }

    @MireMexInternalCodegenAPI
    private void updateShuttleReference() {
        @SuppressWarnings("unchecked")
        Shuttle_xjal cast = get_Shuttle_xjal();
        shuttle_xjal = cast;
    }

    public MoveShuttle_xjal() {
    }

    @MireMexInternalCodegenAPI
    private void resetPresentation() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters: the listener has to exist before any agent can enter; the shape group
        // needs the shapes created in createLevel; the delay is configured before it is created as
        // embedded, and the ports are mapped only after that.
        super.doCreate();
        resetPresentation();
        createMovementListener();
        createShapeGroup();
        addLevelElements();
        level.initialize();
        presentation.initialize_xjal(false, false, new Object[]{level});
        resetPresentation();
        icon.initialize_xjal(
                (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.MoveShuttle_xjal.icon", "modelElementDescriptors"),
                true, true, new Object[]{rectangle,
                        group});
        // The icon is offset by (130, -110) from the block's origin.
        icon.setIconOffsets(110.000000 + 20.000000, -110.000000 + 0.000000);
        configureDelay(delay, null);
        configureDelayPresentation(delay, null);
        // The delay is configured before being created as embedded, so its manual type and
        // capacity settings are in place when it starts receiving agents.
        delay.createAsEmbedded();
        in.map((Port) delay.in);
        out.map((Port) delay.out);
        setupInitialConditions_xjal(MoveShuttle_xjal.class);
        onCreateFinished();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The embedded delay starts after the superclass, so the block itself is started first.
        delay.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        // Both this path and doCreate create a fresh listener, replacing any previous one, so
        // either setup path has one before agents arrive.
        createMovementListener();
    }

    @MireMexInternalCodegenAPI
    private void createMovementListener() {
        movementListener = new MovementListenerImpl();
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // When the superclass reports no embedded objects, a new list is made so the delay is
        // still included.
        List<Object> result = super.getEmbeddedObjects();
        if (result == null) {
            result = new LinkedList<>();
        }
        result.add(delay);
        return result;
    }

    @Override
    public AgentList<? extends MoveShuttle_xjal> getPopulation() {
        return (AgentList<? extends MoveShuttle_xjal>) super.getPopulation();
    }

    @Override
    public List<? extends MoveShuttle_xjal> agentsInRange(double range) {
        return (List<? extends MoveShuttle_xjal>) super.agentsInRange(range);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType type) {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Ports and the delay are destroyed before the superclass tears down the block.
        in.onDestroy();
        out.onDestroy();
        delay.onDestroy();
        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        delay.doFinish();
    }

    @MireMexCustomSerialization
    private transient LinkedHashMap<T, MovementState> movements = new LinkedHashMap<T, MovementState>();

    private AgentMovementListener movementListener;

    /**
     * ALONG_ROUTE plans its own speed profile from the order's parameters; BY_MOTION follows
     * segments supplied by setSegment.
     */
    enum MovementMode {
        BY_MOTION, ALONG_ROUTE
    }

    /**
     * A MovementOrder's mode is fixed by the constructor used, and its state link is set by
     * startMovement. The speed fields matter only in ALONG_ROUTE mode, and MovementControl2 reads
     * them again to restore parameters.
     */
    class MovementOrder implements Serializable {

        private static final long serialVersionUID = 1L;

        final MovementMode mode;

        double startSpeed;

        double cruiseSpeed;

        double acceleration;

        double deceleration;

        RouteData routeData;

        @MireMexCustomSerialization
        private transient MovementState state;

        /**
         * A zero acceleration or deceleration given here is turned into an instant speed change by
         * MovementState and MovementControl2.
         */
        MovementOrder(RouteData routeData, double startSpeed, double acceleration, double cruiseSpeed, double breakingDeceleration) {
            mode = MovementMode.ALONG_ROUTE;
            this.startSpeed = startSpeed;
            this.acceleration = acceleration;
            this.deceleration = breakingDeceleration;
            this.cruiseSpeed = cruiseSpeed;
            this.routeData = routeData;
        }

        MovementOrder(RouteData routeData) {
            mode = MovementMode.BY_MOTION;
            this.routeData = routeData;
        }

        void setSegment(MathUtils segment) {
            // Only BY_MOTION orders accept segments; an ALONG_ROUTE order throws.
            if (mode != MovementMode.BY_MOTION) {
                throw new RuntimeException("invalid movement mode");
            }
            // When called before the movement starts, the state is still null and the segment is
            // only stored; startMovement applies it later.
            this.segment = segment;
            applySegment();
        }

        private MathUtils segment;

        // restarts the current movement with the externally given segment
        void applySegment() {
            if (state == null || segment == null) {
                return;
            }
            // Cancelling first saves the distance covered so far and nulls the motion, which
            // startConstant requires; the new constant motion then covers only what remains.
            state.cancel();
            state.startConstant(segment);
        }

        MathUtils getSegment() {
            return segment;
        }
    }

    /**
     * timeAt returns a duration from the motion's start, used directly as the event delay.
     * speedAt, distanceAt and segmentAt take absolute model time in seconds.
     */
    interface Motion {

        double timeAt(double distance);

        double speedAt(double time);

        double distanceAt(double time);

        MathUtils segmentAt(double time);
    }

    private class MotionEvent extends EventExecutor.Event {

        private static final long serialVersionUID = 1L;

        /**
         * The event schedules itself on construction, so creating one is enough to arm it.
         */
        MotionEvent(double delayTime, T agent) {
            this.agent = agent;
            MoveShuttle_xjal.this.getSettings().getEventExecutor().scheduleEvent(delayTime, this);
        }

        @MireMexCustomSerialization
        private final transient T agent;

        @Override
        public void run() {
            // Hands the agent back to the block, which ends its trip.
            onDelayFinished(agent);
        }
    }

    private class ConstantMotion implements Motion, Serializable {

        ConstantMotion(MathUtils segment) {
            // The given segment is sampled at the current time. A segment with zero speed and zero
            // acceleration is kept as it is; a decelerating one is re-based to stop at speed 0;
            // otherwise the new segment has no upper speed limit.
            this.startTime = time(SECOND);
            double speed = segment.speedAt(startTime);
            double acceleration = segment.accelerationAt(startTime);
            if (acceleration == 0.0 && speed == 0.0) {
                this.segment = segment;
                return;
            }
            if (acceleration < 0) {
                this.segment = new MathUtils(startTime, speed, acceleration, 0.0);
                return;
            }
            this.segment = new MathUtils(startTime, speed, acceleration, Double.POSITIVE_INFINITY);
            return;
        }

        @Override
        public double timeAt(double distance) {
            // Distances within 0.0001 of zero or of the segment's limit distance return exact
            // values, so rounding cannot push the arrival time past the limit.
            if (Math.abs(distance) < 0.0001) {
                return 0.0;
            }
            if (Math.abs((segment.getDistanceToLimit() - distance)) < 0.0001) {
                return segment.getTimeToLimit();
            }
            return segment.timeToDistance(distance);
        }

        @Override
        public double speedAt(double time) {
            // Before the motion's start time, nothing has moved yet, so speed and distance are
            // both 0.
            if (time < startTime) {
                return 0.0;
            }
            return segment.speedAt(time);
        }

        @Override
        public double distanceAt(double time) {
            if (time < startTime) {
                return 0.0;
            }
            return segment.distanceTo(time);
        }

        @Override
        public MathUtils segmentAt(double time) {
            if (time < startTime) {
                return MathUtils.ZERO;
            }
            return segment;
        }

        private MathUtils segment;

        private double startTime;
    }

    // Two-phase motion: acceleration (or cruising) followed by deceleration to the final speed
    private class MotionProfile implements Motion, Serializable {

        MotionProfile(double initialTime, double initialSpeed, double maxSpeed, double acceleration, double deceleration, double finalSpeed, double distance) {
            // start, startSpeed and the other parameters are kept on the object; the phases are
            // planned once here and later queries only read them.
            this.start = initialTime;
            this.startSpeed = initialSpeed;
            this.cruiseSpeed = maxSpeed;
            this.acceleration = acceleration;
            this.deceleration = deceleration;
            // Negative distances and distances within 0.0001 of zero are both treated as zero.
            if (Math.abs(distance) < 0.0001) {
                distance = 0;
            } else if (distance < 0.0) {
                distance = 0.0;
            }
            this.totalDistance = distance;
            // A final speed above the cruise speed is replaced by 0.
            if (finalSpeed > cruiseSpeed) {
                finalSpeed = 0;
            }
            // With nothing to travel, both phases are ZERO and every duration is 0, so timeAt
            // returns 0 and the end event fires at once.
            if (distance == 0.0) {
                first = MathUtils.ZERO;
                second = MathUtils.ZERO;
                firstDistance = 0.0;
                firstDuration = 0.0;
                secondDuration = 0.0;
                secondDistance = 0.0;
                return;
            }
            // Starting faster than maxSpeed: the first phase brakes down to maxSpeed and then
            // cruises, and the second brakes from maxSpeed to finalSpeed. The cruise length is the
            // distance left after the braking distance from initialSpeed to finalSpeed.
            if (initialSpeed > maxSpeed) {
                first = new MathUtils(initialTime, initialSpeed, -deceleration, maxSpeed);
                double cruiseDistance = distance;
                cruiseDistance = cruiseDistance - distanceForSpeedChange(initialSpeed, finalSpeed, -deceleration);
                if (cruiseDistance > 0.0) {
                    firstDuration = first.getTimeToLimit() + cruiseDistance / maxSpeed;
                    firstDistance = first.distanceBetween(initialTime, initialTime + firstDuration);
                } else {
                    firstDuration = first.getTimeToLimit();
                    firstDistance = first.getDistanceToLimit();
                }
                second = new MathUtils(initialTime + firstDuration, maxSpeed, -deceleration, finalSpeed);
                secondDistance = second.getDistanceToLimit();
                secondDuration = second.getTimeToLimit();
                return;
            }
            double maxAccDeltaDistance;
            // Starting below maxSpeed: the distance is compared with accelerating fully to
            // maxSpeed plus braking fully from it, to choose between a profile that never reaches
            // cruise speed and one that does.
            if (initialSpeed < maxSpeed) {
                maxAccDeltaDistance = distanceForSpeedChange(initialSpeed, maxSpeed, acceleration);
                double maxDecDeltaDistance = distanceForSpeedChange(maxSpeed, finalSpeed, -deceleration);
                if (distance <= maxDecDeltaDistance + maxAccDeltaDistance) {
                    // There is room to accelerate only if the distance exceeds the plain braking
                    // distance from initialSpeed to finalSpeed, with a 0.0001 margin.
                    if (distance > distanceForSpeedChange(initialSpeed, finalSpeed, -deceleration) + 0.0001) {
                        // Infinite deceleration, which comes from a zero deceleration, means the
                        // agent accelerates over the whole distance with no braking phase.
                        if (!Double.isFinite(deceleration)) {
                            firstDuration = MathUtils.timeForDistance(initialSpeed, acceleration, distance);
                            first = new MathUtils(initialTime, initialSpeed, acceleration, initialSpeed + firstDuration * acceleration);
                            firstDistance = first.getDistanceToLimit();
                            second = MathUtils.ZERO;
                        } else if (!Double.isFinite(acceleration)) {
                            // speed reached instantly, only the deceleration phase remains
                            double sq = Math.sqrt(square(finalSpeed) + 2.0 * deceleration * distance);
                            firstDuration = 0.0;
                            firstDistance = 0.0;
                            first = MathUtils.ZERO;
                            second = new MathUtils(initialTime, sq, -deceleration, finalSpeed);
                        } else {
                            // switching time between the acceleration and deceleration phases
                            double alpha = acceleration;
                            // Example: v0=0, vf=0, acceleration 1, deceleration 1, distance 4
                            // (cruise 3): sum=2, a=2, sqrt(2·(0+0+8))=4, so
                            // firstDuration=(4−0)/2=2. The agent reaches 2 m/s over 2 m, then
                            // brakes 2 m back to 0.
                            double decel = deceleration;
                            double currentSpeedCf = square(initialSpeed);
                            double finalSpeedCf = square(finalSpeed);
                            double sum = alpha + decel;
                            double a = square(alpha) + alpha * decel;
                            firstDuration = -(alpha * initialSpeed + decel * initialSpeed - Math.sqrt(sum * (decel * (currentSpeedCf) + alpha * (finalSpeedCf) + 2.0 * distance * alpha * decel))) / a;
                            first = new MathUtils(initialTime, initialSpeed, acceleration, initialSpeed + firstDuration * acceleration);
                            firstDistance = first.getDistanceToLimit();
                            second = new MathUtils(initialTime + firstDuration, first.getLimit(), -deceleration, finalSpeed);
                        }
                        // A negative switching time means the planned phases do not fit the
                        // distance, and it is reported as an error.
                        if (firstDuration < 0.0) {
                            throw new RuntimeException("Internal error in ComplexMovement");
                        }
                    } else {
                        // Too short to accelerate at all: the agent brakes from initialSpeed right
                        // away.
                        first = MathUtils.ZERO;
                        second = new MathUtils(initialTime, initialSpeed, -deceleration, finalSpeed);
                        firstDistance = 0.0;
                        firstDuration = 0.0;
                    }
                } else {
                    // Long enough to reach cruise speed: the first phase covers everything except
                    // the final braking. Example: v0=0, max 2, acceleration 1, deceleration 1,
                    // distance 10 gives accelerate and brake distances of 2 each, so
                    // firstDistance=8.
                    first = new MathUtils(initialTime, initialSpeed, acceleration, maxSpeed);
                    firstDistance = distance - maxDecDeltaDistance;
                    firstDuration = first.timeToDistance(initialTime, firstDistance);
                    second = new MathUtils(initialTime + firstDuration, maxSpeed, -deceleration, finalSpeed);
                }
            } else {
                // Reached only when initialSpeed equals maxSpeed: the agent cruises for whatever
                // the braking distance from initialSpeed leaves, then brakes.
                maxAccDeltaDistance = distance;
                maxAccDeltaDistance -= distanceForSpeedChange(initialSpeed, finalSpeed, -deceleration);
                if (maxAccDeltaDistance > 0.0) {
                    first = new MathUtils(initialTime, maxSpeed, 0.0, maxSpeed);
                    firstDistance = maxAccDeltaDistance;
                    firstDuration = first.timeToDistance(initialTime, firstDistance);
                    second = new MathUtils(initialTime + firstDuration, maxSpeed, -deceleration, finalSpeed);
                } else {
                    first = MathUtils.ZERO;
                    firstDistance = 0.0;
                    firstDuration = 0.0;
                    second = new MathUtils(initialTime, maxSpeed, -deceleration, finalSpeed);
                }
            }
            // The second phase always runs to its own limit speed, so its limit distance and time
            // give its length and duration.
            secondDistance = second.getDistanceToLimit();
            secondDuration = second.getTimeToLimit();
        }

        double totalDuration() {
            return firstDuration + secondDuration;
        }

        @Override
        public MathUtils segmentAt(double time) {
            if (time > start && time <= firstPhaseEnd()) {
                return first;
            } else if (time > firstPhaseEnd() && time <= secondPhaseEnd()) {
                return second;
            } else {
                return MathUtils.ZERO;
            }
        }

        @Override
        public double distanceAt(double time) {
            if (time < start) {
                return 0.0;
            } else if (time <= firstPhaseEnd()) {
                return first.distanceTo(time);
            } else if (time <= secondPhaseEnd()) {
                return second.distanceTo(time) + firstDistance;
            } else {
                return totalDistance;
            }
        }

        @Override
        public double speedAt(double time) {
            // Speed is reported as 0 exactly at start and after the profile ends, even when the
            // initial speed was not zero.
            if (time <= start) {
                return 0.0;
            } else if (time <= firstPhaseEnd()) {
                return first.speedAt(time);
            } else if (time <= secondPhaseEnd()) {
                return second.speedAt(time);
            } else {
                return 0.0;
            }
        }

        @Override
        public double timeAt(double distance) {
            // Arrival within 0.0001 of the total distance maps to totalDuration, avoiding rounding
            // in the segment math. Distances that cannot be reached give infinity.
            if (Math.abs(distance - totalDistance) < 0.0001) {
                return totalDuration();
            }
            if (distance <= firstDistance) {
                return first.timeToDistance(distance);
            } else if (distance < firstDistance + secondDistance) {
                return second.timeToDistance(distance - firstDistance) + firstDuration;
            } else {
                return Double.POSITIVE_INFINITY;
            }
        }

        private double firstPhaseEnd() {
            return start + firstDuration;
        }

        private double secondPhaseEnd() {
            return start + firstDuration + secondDuration;
        }

        private double square(double x) {
            return x * x;
        }


        private double distanceForSpeedChange(double from, double to, double acc) {
            // An infinite rate means an instant speed change, covering no distance.
            if (Double.isInfinite(acc)) {
                return 0;
            }
            // Example: from 4 to 0 at acc −2 gives dt=2 and distance 2·(4−2)=4 m.
            double dt = (to - from) / acc; // acc * dt = to - from
            return dt * (from + acc * dt / 2);
        }

        private final double firstDuration;
        private final double secondDuration;

        private final double firstDistance;
        private final double secondDistance;


        private double start;
        private double startSpeed;
        private double cruiseSpeed;
        private double acceleration;
        private double deceleration;
        private double totalDistance;
        MathUtils first;
        MathUtils second;
    }


    /**
     * Holds one agent's progress along its route. Successive motions are chained through
     * distanceOffset, so re-planning keeps the distance already travelled and plans only what
     * remains.
     */
    private class MovementState implements Serializable {

        private static final long serialVersionUID = 1L;

        MovementState(T agent, MovementOrder order) {
            this.agent = agent;
            routeData = order.routeData;
            this.order = order;
            if (this.order.mode == MovementMode.ALONG_ROUTE) {
                cruiseSpeed = this.order.cruiseSpeed;
                acceleration = this.order.acceleration;
                // A zero rate from the order is stored as infinity, which the profile treats as an
                // instant speed change.
                if (acceleration == 0.0) {
                    acceleration = Double.POSITIVE_INFINITY;
                }
                deceleration = this.order.deceleration;
                if (deceleration == 0.0) {
                    deceleration = Double.POSITIVE_INFINITY;
                }
                startSpeed = this.order.startSpeed;
            }
        }

        // remembers travelled distance and speed before the motion is replaced
        private void cacheState() {
            // Must run before motion is nulled: currentDistance already includes the old offset,
            // so offsets accumulate over replans, and speed read afterwards would come from
            // cachedSpeed.
            if (motion == null) {
                distanceOffset = 0;
            } else {
                distanceOffset = currentDistance();
            }
            cachedSpeed = currentSpeed();
        }

        void startConstant(MathUtils segment) {
            // Callers must cancel any running motion first; starting on top of one is an internal
            // error.
            if (motion != null) {
                throw new RuntimeException("Shuttle motion internal error");
            }
            double distance = routeData.distance(METER) - distanceOffset;
            motion = new ConstantMotion(segment);
            double time = motion.timeAt(distance);
            if (time < 0.0) {
                throw new RuntimeException("Shuttle motion internal error");
            }
            // When no finite arrival time exists, no event is armed and the agent stays in the
            // delay until a new segment or removal.
            if (Double.isFinite(time)) {
                event = new MotionEvent(time, agent);
            }
        }

        void start() {
            startProfile(startSpeed);
        }

        /**
         * Always plans to stop at speed 0 at the route end, starting from the given speed over the
         * remaining distance.
         */
        void startProfile(double initialSpeed) {
            if (motion != null) {
                throw new RuntimeException("Shuttle motion internal error");
            }
            double distance = routeData.distance(METER) - distanceOffset;
            double finalSpeed = 0.0;
            motion = new MotionProfile(time(SECOND), initialSpeed, cruiseSpeed, acceleration, deceleration, finalSpeed, distance);
            double t = motion.timeAt(distance);
            if (t < 0.0) {
                throw new RuntimeException("Shuttle motion internal error");
            }
            event = new MotionEvent(t, agent);
        }

        void stop() {
            // Called from the end event itself, so there is no pending event to cancel; the agent
            // is placed on the route's end point.
            cacheState();
            motion = null;
            agent.setLocation(getRouteEndPoint(routeData));
        }

        void cancel() {
            if (motion == null) {
                return;
            }
            // The position is refreshed before the snapshot, so the agent is shown where it was
            // when the motion was cut off. cancel does nothing when no motion is running.
            updatePosition();
            cacheState();
            motion = null;
            if (event != null) {
                event.cancel();
                event = null;
            }
        }

        double currentSpeed() {
            if (motion == null) {
                return cachedSpeed;
            }
            double t = time(SECOND);
            return motion.speedAt(t);
        }

        private double currentDistance() {
            if (motion == null) {
                return distanceOffset;
            }
            double currentTime = time(SECOND);
            return motion.distanceAt(currentTime) + distanceOffset;
        }

        private Position currentPosition() {
            // Walks the route's movements, subtracting each length until the distance falls inside
            // one. Example: lengths 5 and 3 with distance 6.5 give 1.5 m into the second movement,
            // and exactly 5 stays at the end of the first. A distance past the total length gives
            // null.
            double distance = currentDistance();
            Position result = null;
            for (IMovement movement : routeData.getMovements()) {
                double length = movement.distance(METER);
                if (distance > length) {
                    distance = distance - length;
                    continue;
                }
                result = positionOnMovement(movement, distance, null);
                break;
            }
            return result;
        }

        private void updatePosition() {
            double t = time(SECOND);
            // Skips work when model time has not advanced since the last update; lastTime starts
            // at −1, so an update at time 0 still runs.
            if (t <= lastTime) {
                return;
            }
            Position pos = currentPosition();
            if (pos == null) {
                return;
            }
            agent.setXYZ(pos.x, pos.y, pos.z);
            // Rotations are written only when the agent has automatic rotation enabled for that
            // axis.
            if (agent.isAutomaticHorizontalRotation()) {
                agent.setRotation(pos.rotation);
            }
            if (agent.isAutomaticVerticalRotation()) {
                agent.setVerticalRotation(pos.verticalRotation);
            }
            lastTime = t;
        }

        private MathUtils currentSegment() {
            return motion == null ? MathUtils.ZERO : motion.segmentAt(time(SECOND));
        }

        @MireMexCustomSerialization
        private final transient T agent;

        @MireMexCustomSerialization
        private final transient MovementOrder order;

        private RouteData routeData;

        private Motion motion;

        private EventExecutor.Event event;

        private double cachedSpeed = 0.0;

        /**
         * Meters from the route start covered by earlier, replaced motions.
         */
        private double distanceOffset = 0.0;

        private double startSpeed;

        private double cruiseSpeed;

        private double acceleration;

        private double deceleration;

        private double lastTime = -1;
    }

    /**
     * Controller attached to an agent while it is moving. Each callback cancels the current
     * motion, keeping distance and speed, and restarts a profile from the current speed. onArrival
     * restores the order's cruise speed, onMovementStop its acceleration and onTargetReached its
     * deceleration. Creating it requires the agent to be registered in movements.
     */
    private class MovementControl2 implements TransporterMovementController, Serializable {

        private static final long serialVersionUID = 1L;

        MovementControl2(Agent agent) {
            this.agent = agent;
            this.order = movements.get(agent).order;
        }

        @Override
        public AgentMovementListener getListener() {
            return movementListener;
        }

        @Override
        public double getDistance(LengthUnits units) {
            // Always reports 0, whatever units are requested.
            return 0;
        }

        @Override
        public double getSpeed(SpeedUnits units) {
            return movements.get(agent).currentSpeed();
        }

        @Override
        public void setSpeed(double speed, SpeedUnits units) {
            // The speed is converted to meters per second and becomes the initial speed of a new
            // profile over the remaining distance.
            speed = units.convertTo(speed, MPS);
            MovementState data = movements.get(agent);
            data.cancel();
            data.startProfile(speed);
        }

        @Override
        public void onMovementStart() {
            MovementState data = movements.get(agent);
            data.updatePosition();
            // The position is brought up to date before the agent's route location is recomputed
            // from it.
            RouteLocationDelegate.getExtension(agent).setRouteLocation(RouteDataHelper.getRouteLocation(agent));
        }

        @Override
        public void onArrival() {
            MovementState movement = movements.get(agent);
            double speed = movement.currentSpeed();
            movement.cancel();
            movement.cruiseSpeed = order.cruiseSpeed;
            movement.startProfile(speed);
        }

        @Override
        public void onMovementStop() {
            MovementState movement = movements.get(agent);
            double speed = movement.currentSpeed();
            movement.cancel();
            movement.acceleration = order.acceleration == 0.0 ? Double.POSITIVE_INFINITY : order.acceleration;
            movement.startProfile(speed);
        }

        @Override
        public void onTargetReached() {
            MovementState state = movements.get(agent);
            double speed = state.currentSpeed();
            state.cancel();
            state.deceleration = order.deceleration == 0.0 ? Double.POSITIVE_INFINITY : order.deceleration;
            state.startProfile(speed);
        }

        @MireMexCustomSerialization
        private final transient Agent agent;

        @MireMexCustomSerialization
        private final transient MovementOrder order;
    }

    /**
     * Attaches a new controller when an agent starts moving and clears it on departure.
     */
    private class MovementListenerImpl implements AgentMovementListener, Serializable {

        @Override
        public void onAgentArrived(Agent agent) {
            TransporterMovementController c = new MovementControl2(agent);
            MovingEntityDelegate.getDelegate(agent).setMotion(c);
        }

        @Override
        public void onAgentDeparted(Agent agent) {
            MovingEntityDelegate.getDelegate(agent).setMotion((TransporterMovementController) null);
        }
    }

    public Shuttle_xjal get_Shuttle_xjal() {
        // Returns the owner only when it is a Shuttle_xjal, and null otherwise.
        Agent agent = getOwner();
        if(agent instanceof Shuttle_xjal) {
            return (Shuttle_xjal)agent;
        }
        return null;
    }
}
