/*
 * Models one stacker crane as three nested shuttles: a base that travels along the rail, a lift
 * that moves vertically inside the base, and a fork that moves horizontally inside the lift. The
 * system controller hands tasks over through startTask and startCurrentTask. StackerCraneMotion
 * then plans a path of points and splits each leg into synchronized base, lift and fork movements,
 * driven either by cached speed settings or by one fixed duration. When the motion completes,
 * finishCurrentTask drops the task and reports back to the controller. State changes are recorded
 * in a StatisticManager and passed to the controller, at once for loading and unloading and
 * through a deferred event otherwise.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.CraneProgram;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneDirection;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneState;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.StatisticManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StackerCrane_xjal extends MHLBlock_xjal implements INestedObject,
        StatisticManager.StatisticController<CraneBridgeSmartState, MHLMaintenanceTask> {
    /**
     * Parameter value; set_name and setParameter change it, and setParametersToDefaultValues
     * resets it to null.
     */
    public String name;
    /**
     * Crane markup, read for the initial hook point, rail height and rail location; errors are
     * reported through it.
     */
    public StackerCrane markup;
    /**
     * Owning system controller: it supplies speeds and coordinate transforms, decides whether the
     * base may move, and receives task and state callbacks.
     */
    public StackerCraneSystemController_xjal controller;
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;
    /**
     * Moves along the rail; its space is the crane itself, set in build.
     */
    private Shuttle_xjal baseShuttle;
    /**
     * Positioned inside the base shuttle, so its coordinates are relative to the base.
     */
    private Shuttle_xjal liftShuttle;
    /**
     * Positioned inside the lift shuttle; attached agents ride on it, and getHookPoint starts from
     * it.
     */
    private Shuttle_xjal forkShuttle;
    /**
     * Motion of the current movement task, or null when none runs; startCurrentTask creates it,
     * and stopCurrentMotion or onMotionsExhausted clears it.
     */
    private StackerCraneMotion motion;
    /**
     * Task being processed; null between tasks. endCurrentTask clears it and startTask sets it.
     */
    StackerCraneSystemController_xjal.StackerCraneTask currentTask;
    @MireMexCustomSerialization
    private transient Agent attachedAgent;
    /**
     * Counter raised by incrementCycle and reset to zero by resetStatistics.
     */
    private int cycleCount;
    /**
     * When set, its command list is trimmed together with taskList in removeFirstTask.
     */
    CraneProgram program;
    Point homePoint;
    /**
     * IO unit stored by setIOUnit with pick false; the matching point is ioPointOff.
     */
    private StackerCraneIOSystemUnit ioUnitOff;
    /**
     * IO unit stored by setIOUnit with pick true; the matching point is ioPointOn.
     */
    private StackerCraneIOSystemUnit ioUnitOn;
    private Point ioPointOff;
    private Point ioPointOn;
    /**
     * Base motion profile saved by holdMotionState; non-null means a hold is active and
     * releaseMotionState can restore it.
     */
    private MathUtils heldState;
    /**
     * Base Y the crane is heading for, in pixels. It equals getBaseY while idle, and getDirection
     * and computeMotionParams measure from it.
     */
    public double currentTarget;
    /**
     * Cached result of controller.getSpeeds; null forces getMotionParams to fetch it again.
     */
    private CraneUtils.Speeds motionParams;
    /**
     * Deferred state notification scheduled by scheduleStateNotify; non-null while that event
     * waits to run.
     */
    private EventExecutor.Event pendingEvent;
    boolean unusedFlag;
    /**
     * Agent holding the crane; null means free. getForkSpeed and the controller's speed choice
     * depend on it.
     */
    private Agent seizedAgent;
    boolean paused;
    /**
     * Priority given with the last seize call that changed the seizing agent.
     */
    CraneUtils.Priority seizePriority;
    private CraneBridgeSmartState state;
    private boolean suspended;

    /** The task the crane was running when its system controller put it aside. */
    StackerCraneSystemController_xjal.StackerCraneTask savedTask;
    /** Where (absolute) the last step of the crane's program ends. */
    Point programEndPoint;

    // Tasks assigned to the crane, processed in order
    ArrayList<StackerCraneSystemController_xjal.StackerCraneTask> taskList = new ArrayList<>();

    public LinkedList<StackerCraneSystemController_xjal.StackerCraneTask> taskQueue = new LinkedList<>();


    /**
     * Default used by setParametersToDefaultValues for the name parameter.
     */
    @MireMexInternalCodegenAPI
    public String _name_DefaultValue_xjal() {
        return null;
    }

    /**
     * Compares by reference, so a distinct but equal string still fires onChange_name_xjal with
     * the old value and then onChange.
     */
    public void set_name(String _value) {
        if(_value == this.name)
            return;

        String old = this.name;
        this.name = _value;

        onChange_name_xjal(old);
        onChange();
    }

    /**
     * Passes the current value as the old value, because no earlier value is known here.
     */
    protected void onChange_name() {
        onChange_name_xjal(name);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_name_xjal(String oldValue) {

    }

    @MireMexInternalCodegenAPI
    public StackerCrane _markup_DefaultValue_xjal() {
        return null;
    }

    /**
     * Same pattern as set_name: a reference comparison, then the hook receives the old markup,
     * then onChange.
     */
    public void set_markup(StackerCrane _value) {
        if(_value == this.markup)
            return;

        StackerCrane old = this.markup;
        this.markup = _value;

        onChange_markup_xjal(old);
        onChange();
    }

    /**
     * Passes the current markup as the old value.
     */
    protected void onChange_markup() {
        onChange_markup_xjal(markup);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_markup_xjal(StackerCrane oldValue) {

    }

    @MireMexInternalCodegenAPI
    public StackerCraneSystemController_xjal _controller_DefaultValue_xjal() {
        return null;
    }

    /**
     * Same pattern as set_name for the controller parameter.
     */
    public void set_controller(StackerCraneSystemController_xjal _value) {
        if(_value == this.controller)
            return;

        StackerCraneSystemController_xjal old = this.controller;
        this.controller = _value;

        onChange_controller_xjal(old);
        onChange();
    }

    /**
     * Passes the current controller as the old value.
     */
    protected void onChange_controller() {
        onChange_controller_xjal(controller);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_controller_xjal(StackerCraneSystemController_xjal oldValue) {

    }

    /**
     * After the base class resets its parameters, name, markup and controller all become null
     * through their default methods.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        name = _name_DefaultValue_xjal();
        markup = _markup_DefaultValue_xjal();
        controller = _controller_DefaultValue_xjal();
    }

    /**
     * When createReplication is true the value goes through the setter, so change callbacks fire;
     * otherwise the field is assigned silently. The method returns true for the three names
     * handled here and defers any other name to the base class.
     */
    @Override
    public boolean setParameter(String propertyName, Object value, boolean createReplication) {
        switch(propertyName) {
            case "name":
                if(createReplication) {
                    set_name(((String) value));
                } else {
                this.name = (String) value;
                }
                return true;
            case "markup":
                if(createReplication) {
                    set_markup(((StackerCrane) value));
                } else {
                this.markup = (StackerCrane) value;
                }
                return true;
            case "controller":
                if(createReplication) {
                    set_controller(((StackerCraneSystemController_xjal) value));
                } else {
                this.controller = (StackerCraneSystemController_xjal) value;
                }
                return true;
            default:
                return super.setParameter(propertyName, value, createReplication);
        }
    }

    /**
     * The cast to T is unchecked, so a caller asking for the wrong type gets a ClassCastException
     * only where the result is used.
     */
    @Override
    public <T> T getParameter(String propertyName) {
        switch(propertyName) {
            case "name":
                return (T) name;
            case "markup":
                return (T) markup;
            case "controller":
                return (T) controller;
        }
        return super.getParameter(propertyName);
    }

    /**
     * The first call builds the list as the base-class names followed by name, markup and
     * controller and stores it statically, so later calls return the same array.
     */
    @Override
    public String[] getParameterNames() {
        if(parameterNames == null) {
            List<String> parameterNamesList = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            parameterNamesList.add("name");
            parameterNamesList.add("markup");
            parameterNamesList.add("controller");
            parameterNames = parameterNamesList.toArray(new String[parameterNamesList.size()]);
        }
        return parameterNames;
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors8 = createElementDescriptors(StackerCrane_xjal.class);

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors8;
    }

    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);

    @Override
    public Scale getScale() {
        return scale;
    }

    @Override
    public String getNameOf(Agent embeddedAgent) {
        return super.getNameOf(embeddedAgent);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent embeddedAgent) {
        return super.getAnimationSettingsOf(embeddedAgent);
    }

    /**
     * Recognizes the shuttles population by reference identity; any other population is named by
     * the base class.
     */
    @Override
    public String getNameOf(AgentList<?> embeddedPopulation) {
        if (embeddedPopulation == shuttles) return "shuttles";
        return super.getNameOf(embeddedPopulation);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> embeddedPopulation) {
        return super.getAnimationSettingsOf(embeddedPopulation);
    }


    /**
     * Statecharts count of this active object type
     */
    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;

    @MireMexCustomProposalType(value=MireMexCustomProposalType.Label.POPULATION,customText="Shuttle_xjal")
    public _shuttles_Population shuttles = new _shuttles_Population(this);

    public Shuttle_xjal shuttles(int index) {
        return shuttles.get(index);
    }

    /**
     * The new shuttle's index is the population size before it is added; parameters are set up,
     * then it is created and started.
     */
    public Shuttle_xjal add_shuttles() {
        int index = shuttles.size();
        Shuttle_xjal instance = instantiate_shuttles_xjal(index);
        shuttles.callSetupParameters(instance, index);
        shuttles.callCreate(instance, index);
        instance.start();
        return instance;
    }

    /**
     * markParametersAreSet plus a direct name assignment takes the place of callSetupParameters,
     * so initShuttle does not reset the name to its default. build uses this overload.
     */
    public Shuttle_xjal add_shuttles(String name) {
        int index = shuttles.size();
        Shuttle_xjal instance = instantiate_shuttles_xjal(index);
        instance.markParametersAreSet();
        instance.name = name;
        shuttles.callCreate(instance, index);
        instance.start();
        return instance;
    }

    /**
     * Returns false with no side effects when the instance is not in the population; otherwise it
     * removes it from the flowchart, marks it destroyed and removes its Usd objects.
     */
    public boolean remove_shuttles(Shuttle_xjal instance) {
        if (!shuttles._remove(instance)) return false;

        instance.removeFromFlowchart();
        instance.setDestroyed();
        instance.removeUsdObjects();

        return true;
    }

    /**
     * Each shuttle is an anonymous subclass whose onPositionChanged forwards to the active crane
     * motion, which lets the motion follow segment progress. The instance is added to the
     * population here, so callers must not add it again.
     */
    protected Shuttle_xjal instantiate_shuttles_xjal(int index) {
        Shuttle_xjal instance = new Shuttle_xjal(getEngine(), StackerCrane_xjal.this, shuttles) {
            @Override
            public void onPositionChanged() {
                if(motion != null) {
                    motion.onShuttleDone(this);
                }
            }
        };
        shuttles._add(instance);
        return instance;
    }

    /**
     * Resets the shuttle's name to its default value; the table and index are not used.
     */
    private void initShuttle(Shuttle_xjal instance, int replicationIndex, TableInput table) {
        instance.name = instance._name_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setShuttleEnvironment(Shuttle_xjal instance, int replicationIndex, TableInput table) {

        instance.setEnvironment(StackerCrane_xjal.this);

    }

    /**
     * The shuttles are created and then nested base in crane, lift in base, fork in lift, so each
     * later position is relative to its parent. Meter values are converted to pixels first. The
     * base takes the hook's x and y and the system's z, the lift takes the hook z plus the rail
     * height, and the fork sits at the lift's origin. currentTarget then starts at the base's Y,
     * so the crane begins with no direction.
     */
    @Override
    public void build() {
        super.build();

        // Get the markup information from the new object
        Point initialHookPoint = markup.getInitialHookPoint(METER);

        // Create the base, lift and fork shuttles
        baseShuttle = add_shuttles("base");
        liftShuttle = add_shuttles("lift");
        forkShuttle = add_shuttles("fork");

        // Assign parents to the crane shuttles
        baseShuttle.setSpace(this);
        liftShuttle.setSpace(baseShuttle);
        forkShuttle.setSpace(liftShuttle);

        // Convert from meters to pixels
        initialHookPoint.x = toPixels(initialHookPoint.x, METER);
        initialHookPoint.y = toPixels(initialHookPoint.y, METER);
        initialHookPoint.z = toPixels(initialHookPoint.z, METER);

        // Rail height in pixels, added to the lift's starting height.
        double dRailShift = toPixels(markup.getStackerCraneSystem().getRailHeight(METER), METER);

        // Set the initial position of the shuttles
        baseShuttle.setXYZ(initialHookPoint.getX(), initialHookPoint.getY(), markup.getStackerCraneSystem().getZ());
        liftShuttle.setXYZ(0.0, 0.0, initialHookPoint.getZ() + dRailShift);	// the lift carries the rail height shift
        forkShuttle.setXYZ(0.0, 0.0, 0.0);

        // Set the current coordinate location on the track
        currentTarget = getBaseY();
        // Init statistics
        initStatistics();

        // Notify the system markup about the new unit
        EventExecutor.Event action = new EventExecutor.Event() {
            @Override
            public void run() {
                controller.markup.onNewSRMUnit(markup);
            }
        };
        getSettings().getEventExecutor().scheduleEvent(0.0, action);
    }

    // Our controller is in charge of converting and transforming coordinates.
    @Override
    public Point transformToOuterSpace(Point absoluteCopy, Point absoluteResultCopy) {
        // Coordinates of everything inside the crane are mapped outward by the controller.
        return controller.transformToOuterSpace(absoluteCopy, absoluteResultCopy);
    }


    /*
     * Computes the current motion parameters of the base shuttle
     * from the crane's speed settings.
     */
    CraneUtils.MotionParams computeBaseMotionParams() {
        CraneUtils.Speeds motionParams = getMotionParams();

        double targetLoc = toLengthUnits(Math.abs(getBaseY() - currentTarget), METER);
        double time = time(SECOND);

        CraneUtils.MotionParams segment;
        segment = new CraneUtils.MotionParams((Crane) markup, time, motionParams.travelSpeed, 0.0, Double.POSITIVE_INFINITY, false);
        return applyCraneLimits(computeMotionParams(segment, motionParams.travelSpeed));
    }

    /**
     * Acts only while a non-waiting, non-paused task runs and a motion exists. cancelFirstMove
     * then re-applies freshly computed parameters to the base segment of the first leg, for
     * example after the speed settings change.
     */
    void recomputeBaseSpeed() {
        if(currentTask != null
                && !(currentTask instanceof StackerCraneSystemController_xjal.WaitingTask)
                && !((StackerCraneSystemController_xjal.MovementTask) currentTask).isPaused()) {
            if(motion == null)
                return;

            motion.cancelFirstMove();
        }
    }

    /**
     * Clamps a segment to the limits that CraneUtils.normalizeParams reads from the crane markup.
     */
    private CraneUtils.MotionParams applyCraneLimits(CraneUtils.MotionParams segment) {
        return CraneUtils.normalizeParams((Crane) markup, segment);
    }

    /**
     * The remaining distance is |baseY - currentTarget| converted to meters: a base at 300 px with
     * a target of 100 px gives the meter length of 200 px. The current time is in seconds and the
     * start speed is the base profile's speed at that time.
     */
    CraneUtils.MotionParams computeMotionParams(CraneUtils.MotionParams segment, double endSpeed) {
        double targetLoc = toLengthUnits(Math.abs(getBaseY() - currentTarget), METER);
        double time = time(SECOND);

        return CraneUtils.computeMotion((Crane) markup, time, targetLoc, segment, getBaseMotionState().speedAt(time), endSpeed, 0.0, 0.0);
    }

    /**
     * Position along the rail, in pixels inside the crane's space.
     */
    double getBaseY() {
        return baseShuttle.getY();
    }

    /**
     * Only records the task and its target position; the motion starts when startCurrentTask is
     * called. A task that is neither a movement nor a wait task leaves the crane without a current
     * task, because endCurrentTask has already cleared it.
     */
    void startTask(StackerCraneSystemController_xjal.StackerCraneTask newTask) {
        // Drop the previous task before taking the new one
        endCurrentTask();

        if (newTask instanceof ICraneMovementTask) {
            ICraneMovementTask moveTask = (ICraneMovementTask) newTask;

            currentTask = newTask;
            Point targetPoint = moveTask.getTarget();
            if(Double.isNaN(targetPoint.x) && Double.isNaN(targetPoint.z)) {
                // No hook target given: keep the current hook x and stay at least at the safe height
                Point currentPos = getHookPoint();
                // For example, a safe height of 3 and a hook z of 25 give max(3 × 10.0, 25) = 30.
                targetPoint.x = currentPos.x;
                targetPoint.z = Math.max(moveTask.getSafeHeight() * 10.0, currentPos.z);
            }
            // The base's destination along the rail; getDirection and the motion computations
            // measure from it.
            currentTarget = newTask.getTargetPosition();

        }
        else
        if (newTask instanceof ICraneWaitTask) {
            currentTask = newTask;
            currentTarget = newTask.getTargetPosition();
        }
    }

    /**
     * Wait tasks are only marked active; no motion is built for them. A movement task gets a new
     * motion from the current hook point to its target with an unbounded end speed. It runs over
     * the task's move time in time mode, otherwise at the cached speeds after the fork speeds are
     * filled in.
     */
    void startCurrentTask() {

        if(currentTask == null)
            return;

        currentTask.setActive(true);

        // Any earlier motion is cancelled first, so only one motion drives the shuttles at a time.
        stopCurrentMotion();

        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask) {
            StackerCraneSystemController_xjal.MovementTask taskParams = (StackerCraneSystemController_xjal.MovementTask) currentTask;
            motion = new StackerCraneMotion(getHookPoint(), taskParams.getTarget(), taskParams.getCraneMode(), Double.POSITIVE_INFINITY);

            if(taskParams.isTimeMode())
                motion.start(taskParams.getMoveTime());
            else
            {
                CraneUtils.Speeds initialState = getMotionParams();
                // This fills fork speeds into the cached speed settings, so they stay there until
                // clearSpeedCache clears the cache.
                applyForkSpeeds(initialState);
                motion.start(initialState);
            }
        }
    }

    private CraneUtils.Speeds getMotionParams() {
        // Speed settings are cached. clearSpeedCache clears the cache whenever the attached or seized
        // agent changes, so the next call recomputes them for the new load and agent.
        if(motionParams == null)
            motionParams = controller.getSpeeds(isLoaded(), seizedAgent);
        return motionParams;
    }

    /**
     * No-op without a motion; otherwise the motion is cancelled and the reference dropped.
     */
    private void stopCurrentMotion() {
        if(motion == null)
            return;

        motion.cancel();
        motion = null;
    }

    /**
     * No-op without a task. Otherwise the task is deactivated and cleared, and currentTarget is
     * pinned to the base's position, so getDirection reports NONE until the next task.
     */
    void endCurrentTask() {

        if(currentTask == null)
            return;

        currentTask.setActive(false);
        currentTask = null;

        // The crane stays where the base currently is.
        currentTarget = getBaseY();

        stopCurrentMotion();
    }

    /**
     * Called whenever the attached or seized agent changes.
     */
    void clearSpeedCache() {
        motionParams = null;
    }

    /** Forgets where the program the crane ran ended. */
    void resetProgramState() {
        programEndPoint = null;
    }

    /**
     * Runs from the motion's onPendingCleared; only movement tasks are reported to the controller.
     */
    private void notifyMoveStarted()
    {
        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask) {
            StackerCraneSystemController_xjal.MovementTask taskParams = (StackerCraneSystemController_xjal.MovementTask) currentTask;
            controller.onMovementTaskUpdated(this, taskParams);

        }
    }

    /**
     * The task is captured before endCurrentTask clears it, so onTaskFinished receives the task
     * while currentTask is already null. Tasks of other types are left untouched.
     */
    void finishCurrentTask() {

        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask) {
            StackerCraneSystemController_xjal.MovementTask taskParams = (StackerCraneSystemController_xjal.MovementTask) currentTask;
            endCurrentTask();
            controller.onTaskFinished(this, (StackerCraneSystemController_xjal.StackerCraneTask) taskParams);
        } else
        if(currentTask instanceof StackerCraneSystemController_xjal.WaitingTask) {
            StackerCraneSystemController_xjal.WaitingTask taskParams = (StackerCraneSystemController_xjal.WaitingTask) currentTask;
            endCurrentTask();
            controller.onTaskFinished(this, taskParams);
        }
    }

    /**
     * Each state entry is recorded without maintenance info. Only category 0 states reach the
     * controller: loading and unloading are reported at once and cancel any deferred notification,
     * while other states go through scheduleStateNotify.
     */
    void enterState(CraneBridgeSmartState value) {

            MHLMaintenanceTask info = null;
            StackerCraneState bpState = getCraneState();

        this.statistics.registerStateEnter(value, info);

        if (value.category().equals(0)) {
            if (value == CraneBridgeSmartState.LOADING || value == CraneBridgeSmartState.UNLOADING) {
                controller.updateCraneState(this, bpState);
                if (pendingEvent != null) {
                    pendingEvent.cancel();
                    pendingEvent = null;
                }
            } else {
                scheduleStateNotify(bpState);
            }
        }

    }

    /**
     * Reads the current category 0 statistic state and maps it to the crane state reported to the
     * controller.
     */
    StackerCraneState getCraneState() {
        int category = 0;
        return CraneBridgeSmartState.toCraneState(this.statistics.currentState(category));
    }

    /**
     * While one notification is pending, further calls return early, so the controller receives a
     * single update carrying the state captured by the first call. The event clears pendingEvent
     * when it runs, which allows the next one.
     */
    private void scheduleStateNotify(StackerCraneState bpState) {
        if(pendingEvent != null)
            return;

        pendingEvent = new EventExecutor.Event() {
            @Override
            public void run() {
                controller.updateCraneState(StackerCrane_xjal.this, bpState);
                pendingEvent = null;
            }
        };
        getSettings().getEventExecutor().scheduleEvent(0.0, pendingEvent);
    }


    /**
     * Attaching the same agent again does nothing. A different agent while one is attached, or
     * while another agent holds the seize, is reported as an error through the markup. The agent
     * is then put on the fork at the markup's level, and the speed cache is dropped so the loaded
     * speeds apply.
     */
    void attachAgent(Agent agent) {
        if(attachedAgent == agent)
            return;

        if(attachedAgent != null)
            markup.error(MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_ALREADY_ATTACHED_AGENT_TO_THE_STACKER_CRANE.getFormattedText(agent, markup.getFullName(), attachedAgent));
        if(seizedAgent != null && seizedAgent != agent)
            markup.error(MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_AGENT_TO_THE_ALREADY_SEIZED_STACKER_CRANE.getFormattedText(agent, markup.getFullName(), seizedAgent));

        attachedAgent = agent;
        CraneItemExtension.getExt(agent).attachToShuttle(forkShuttle, markup.getLevel());

        clearSpeedCache();
    }

    /**
     * Without an attached agent this reports an error only when errorIfNoAgent is true, and
     * otherwise returns quietly. Detaching also drops the speed cache.
     */
    void detachAgent(boolean errorIfNoAgent) {

        if(errorIfNoAgent && attachedAgent == null)
            markup.error(MaterialHandlingMessages.ErrorMessage.CANNOT_DETACH_AGENT_ANIMATION_BY_STACKER_CRANE_WITHOUT_AGENT.getFormattedText(markup.getFullName()));

        if(attachedAgent == null)
            return;

        CraneItemExtension.getExt(attachedAgent).detach();
        attachedAgent = null;

        clearSpeedCache();
    }

    /**
     * True exactly while an agent is attached.
     */
    boolean isLoaded() {
        if(attachedAgent != null)
            return true;
        return  false;
    }

    Agent getAttachedAgent() {
        return attachedAgent;
    }

    /**
     * Routes the population's instantiation, parameter setup and creation hooks to the crane's own
     * methods; presentation is disabled.
     */
    public class _shuttles_Population extends AgentArrayList<Shuttle_xjal> {


        _shuttles_Population(Agent root) {
            super(root);
        }

        @MireMexInternalCodegenAPI
        @Override
        public Shuttle_xjal instantiateAgent(int replicationIndex) {
            return instantiate_shuttles_xjal(replicationIndex);
        }

        @MireMexInternalCodegenAPI
        @Override
        public void callSetupParameters(Shuttle_xjal instance, int replicationIndex, TableInput table) {
            initShuttle(instance, replicationIndex, table);
        }

        @MireMexInternalCodegenAPI
        @Override
        public void callCreate(Shuttle_xjal instance, int replicationIndex, TableInput table) {
            setShuttleEnvironment(instance, replicationIndex, table);
            instance.create();
        }

        @MireMexInternalCodegenAPI
        public boolean isPresentationEnabled() {
            return false;
        }
    }

    /**
     * Raised from outside this class; resetStatistics zeroes it.
     */
    void incrementCycle() {
        ++cycleCount;
    }

    int getCycleCount() {
        return cycleCount;
    }

    /**
     * Clears the collected statistics and the cycle count together.
     */
    void resetStatistics() {
        statistics.reset();
        cycleCount = 0;
    }

    /**
     * True exactly while an agent holds the crane.
     */
    boolean isSeized() {
        if(seizedAgent != null)
            return true;
        return false;
    }

    public double getTimeInBusyState() {
        return this.statistics.getTotalBusyTimeForTriggerInModelUnits();
    }

    Agent getSeizedAgent() {
        return seizedAgent;
    }

    /**
     * Repeating the current agent does nothing, so the priority is not updated either. Passing
     * null frees the crane. Either change drops the speed cache.
     */
    void seize(Agent agent, CraneUtils.Priority p) {
        if(seizedAgent == agent)
            return;

        seizedAgent = agent;
        seizePriority = p;

        clearSpeedCache();
    }

    /**
     * Travel speed during a movement task, and 0 otherwise; the call may fetch and cache speeds.
     */
    @Override
    public double getSpeed() {
        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask)
            return getMotionParams().travelSpeed;
        return 0.0;
    }

    /**
     * The task is marked paused even when no motion exists. The base profile is zeroed with no
     * recompute timer before the motion is cancelled; resumeTaskMotion later builds a new motion.
     */
    void suspendTaskMotion() {

        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask) {
            StackerCraneSystemController_xjal.MovementTask taskParams = (StackerCraneSystemController_xjal.MovementTask) currentTask;
            taskParams.setPaused(true);
            if(motion == null)
                return;

            // stop the base shuttle, then drop the motion
            motion.setBaseProfile(MathUtils.ZERO, Double.POSITIVE_INFINITY);
            stopCurrentMotion();
        }

    }

    /**
     * Unpauses the task and restarts it, which plans a fresh path from the hook's present
     * location.
     */
    void resumeTaskMotion() {

        if(currentTask instanceof StackerCraneSystemController_xjal.MovementTask) {
            StackerCraneSystemController_xjal.MovementTask taskParams = (StackerCraneSystemController_xjal.MovementTask) currentTask;
            taskParams.setPaused(false);
            startCurrentTask();
        }

    }

    /**
     * Unlike suspendTaskMotion, the motion object is kept and only the base profile is frozen; the
     * lift and fork segments continue.
     */
    void suspend() {
        suspended = true;
        holdMotionState();
    }

    /**
     * Restores the base profile saved by suspend, if one was saved.
     */
    void resume() {
        suspended = false;
        releaseMotionState();
    }

    boolean isSuspended() {
        return suspended;
    }

    /**
     * Motion profile of the base shuttle, saved by holdMotionState and read for the current speed.
     */
    MathUtils getBaseMotionState() {
        return baseShuttle.getMotionProfile();
    }

    /**
     * Uses exact equality: a target of 500 with the base at 300 gives FORWARD, at 700 BACKWARD,
     * and at exactly 500 NONE.
     */
    StackerCraneDirection getDirection() {
        return currentTarget == getBaseY() ? StackerCraneDirection.NONE
                : currentTarget > getBaseY() ? StackerCraneDirection.FORWARD : StackerCraneDirection.BACKWARD;
    }

    /**
     * The fork's local position is mapped out through the lift and then the base, which gives the
     * hook point in the crane's space.
     */
    Point getHookPoint() {
        Point res = forkShuttle.getXYZ();
        Point liftRes = liftShuttle.transformToOuterSpace(res, res);
        return baseShuttle.transformToOuterSpace(liftRes, liftRes);
    }


    /**
     * Converts the crane state to its statistic counterpart before recording it.
     */
    void enterCraneState(StackerCraneState newState) {
        enterState(CraneBridgeSmartState.fromCraneState(newState));
    }

    /**
     * Tasks are appended, and peekTask and removeFirstTask work from the front.
     */
    void addTask(StackerCraneSystemController_xjal.StackerCraneTask newTask) {
        taskList.add(newTask);
    }

    /**
     * Returns the head without removing it, or null when the list is empty.
     */
    StackerCraneSystemController_xjal.StackerCraneTask peekTask() {
        if(taskList.isEmpty())
            return null;

        return taskList.get(0);
    }

    /**
     * The first program command is removed with the first task, so the two lists stay aligned. On
     * an empty list an internal routing error is reported through the markup first.
     */
    void removeFirstTask() {
        if(taskList.isEmpty())
            markup.error("Internal StackerCraneSystem manual routing error!");

        taskList.remove(0);

        if(program != null)
            program.getCommandsInternal().remove(0);
    }

    /**
     * True when any queued task is a movement task.
     */
    boolean hasMovementTask() {
        if(taskList.isEmpty())
            return false;

        return taskList.stream().filter(task -> task instanceof ICraneMovementTask).findAny().isPresent();
    }

    /**
     * True when some queued movement task targets a rail position outside POSITION_TOLERANCE of
     * the base's current Y.
     */
    boolean hasUnreachedMoveTask() {
        if(taskList.isEmpty())
            return false;

        return taskList.stream()
                .filter(ICraneMovementTask.class::isInstance).map(StackerCraneSystemController_xjal.MovementTask.class::cast)
                .filter(taskParams -> !MaterialHandlingUtils.isWithinTolerance(taskParams.getTargetPosition(), getBaseY(), MaterialHandlingUtils.POSITION_TOLERANCE))
                .findAny().isPresent();
    }


    /**
     * Origin of the fork mapped to the outermost space, with the system's rotation applied.
     */
    Position getForkPosition() {
        Position res = new Position();
        forkShuttle.transformToOutermostSpace(res, res);
        res.rotation = controller.markup.getRotation();
        return res;
    }


    /**
     * The statistics start time is the current time in seconds minus the system's statistics start
     * time, converted to model time: for example, now at 120 s with a start at 20 s gives 100 s.
     * States recorded by enterState need this manager, so build must run first.
     */
    private void initStatistics() {
        double t = toModelTime(time(SECOND) - controller.markup.getStatisticsStartTime(), SECOND);
        statistics = new StatisticManager<>(this, t,
                new CraneBridgeSmartState[]{CraneBridgeSmartState.IDLE_WAITING, CraneBridgeSmartState.OUT_OF_CYCLE, CraneBridgeSmartState.MASTER});
    }

    /**
     * IDLE combines idle moving and idle waiting time; every other state maps to a single
     * statistic state.
     */
    double getStateTime(StackerCraneState state) {
        if(state == StackerCraneState.IDLE)
            return getBpStateTime(CraneBridgeSmartState.IDLE_MOVING) + getBpStateTime(CraneBridgeSmartState.IDLE_WAITING);

        return getBpStateTime(CraneBridgeSmartState.fromCraneState(state));
    }

    double getBpStateTime(CraneBridgeSmartState state) {
        return statistics.getTotalStateTimeInModelUnits(state);
    }

    /**
     * Same totals converted from model time to the given units.
     */
    double getStateTimeIn(StackerCraneState state, TimeUnits timeUnits) {
        return toTimeUnits(getStateTime(state), timeUnits);
    }

    double getBpStateTimeIn(CraneBridgeSmartState state, TimeUnits timeUnits) {
        return toTimeUnits(getBpStateTime(state), timeUnits);
    }

    /**
     * Mean time per UNLOADING visit, in model time units.
     */
    double getAverageUnloadingTime() {
        return statistics.getAverageStateTimeInModelUnits(CraneBridgeSmartState.UNLOADING);
    }

    /**
     * Mean time per LOADING visit, in model time units.
     */
    double getAverageLoadingTime() {
        return statistics.getAverageStateTimeInModelUnits(CraneBridgeSmartState.LOADING);
    }

    /**
     * Utilization as computed by the statistics manager.
     */
    double getUtilization() {
        return statistics.utilization();
    }

    Position getBasePosition() {
        return computeBasePosition();
    }

    /**
     * Takes the center of the base footprint, with half the width as the first coordinate and half
     * the length as the second: a base 4 long and 2 wide gives (1, 2). This point is mapped out
     * through the base shuttle, given the system rotation, and placed at floor level.
     */
    Position computeBasePosition() {
        // we set the base position at the center of the base
        double x = controller.markup.getBaseLength() / 2.;
        double y = controller.markup.getBaseWidth() / 2.;

        Position p1 = new Position(y, x, 0, 0, 0);
        baseShuttle.transformToOutermostSpace(p1, p1);
        p1.rotation = controller.markup.getRotation();
        p1.z = 0; // the crane base is always on the floor
        return p1;
    }

    /**
     * Origin of the lift mapped to the outermost space, with the system rotation applied.
     */
    Position getLiftPosition() {
        Position liftPos = new Position();
        liftShuttle.transformToOutermostSpace(liftPos, liftPos);
        liftPos.rotation = controller.markup.getRotation();
        return liftPos;
    }

    /**
     * Returns early without a motion or when a hold is already active, so repeated suspends keep
     * the first saved profile. The stop uses an infinite delay, so no recompute timer is
     * scheduled.
     */
    private void holdMotionState() {
        if(motion == null || heldState != null)
            return;

        heldState = getBaseMotionState();
        // Stop the base shuttle until the motion state is released.
        motion.setBaseProfile(MathUtils.ZERO, Double.POSITIVE_INFINITY);
    }

    /**
     * Returns early without a motion or a saved profile. The saved profile is restored with an
     * infinite delay, so no recompute timer is scheduled until something else applies new
     * parameters.
     */
    private void releaseMotionState() {
        if(motion == null || heldState == null)
            return;

        motion.setBaseProfile(heldState, Double.POSITIVE_INFINITY);
        heldState = null;
    }

    /**
     * pick selects the "on" slots and otherwise the "off" slots; the unit and its point are
     * replaced together.
     */
    void setIOUnit(StackerCraneIOSystemUnit unit, Point pointClone, boolean pick) {
        if(pick) {
            ioPointOn = pointClone;
            ioUnitOn = unit;
        } else {
            ioPointOff = pointClone;
            ioUnitOff = unit;
        }
    }

    /**
     * The stored point is copied into resultClone only when both exist; otherwise resultClone is
     * left unchanged. The unit is returned in every case.
     */
    StackerCraneIOSystemUnit getIOUnit(boolean pick, Point resultClone) {
        Point p = pick ? ioPointOn : ioPointOff;
        if(resultClone != null && p != null)
            resultClone.setLocation(p);
        return pick ? ioUnitOn : ioUnitOff;
    }

    /**
     * Returns a copy, so callers cannot change the stored point; null when none is stored.
     */
    Point getIOPoint(boolean pick) {
        Point p = pick ? ioPointOn : ioPointOff;
        return p == null ? null : new Point(p);
    }

    /**
     * Derives the fork speeds at the start and the end of the current movement task
     * from the task's start and end times.
     * @param initialState motion settings updated with the fork speeds.
     */
    void applyForkSpeeds(CraneUtils.Speeds initialState) {
        if(!(currentTask instanceof StackerCraneSystemController_xjal.MovementTask))
            return;

        StackerCraneSystemController_xjal.MovementTask movementTask = (StackerCraneSystemController_xjal.MovementTask) currentTask;

        if(initialState == null)
            return;

        // When neither time is positive, the cached speeds stay as they are.
        if(movementTask.getSeizeTime() <= 0 && movementTask.getDepartTime() <= 0)
            return;

        Point hookPoint = getHookPoint(), targetPoint = movementTask.getTarget();

        // distances from the rail are measured in crane coordinates
        hookPoint = controller.absoluteToRelativeCoordinates(hookPoint);
        targetPoint = controller.absoluteToRelativeCoordinates(targetPoint);

        hookPoint = CraneUtils.toLengthPoint(hookPoint, controller);
        targetPoint = CraneUtils.toLengthPoint(targetPoint, controller);

        double baseLocation = markup.getRailLocation(METER);

        // Distances of the hook and target from the rail along x, in meters. For example, a hook
        // 1.5 m from the rail with a seize time of 3 gives a loadingSpeed of 0.5.
        double preDistance = Math.abs(hookPoint.getX() - baseLocation);
        double postDistance = Math.abs(targetPoint.getX() - baseLocation);
        // Distances at or below 1 mm count as being at the rail and leave the matching speed
        // unchanged, which also avoids near-zero speeds.
        double tolerance = 1e-3;

        if(preDistance > tolerance && movementTask.getSeizeTime() > 0)
            initialState.loadingSpeed = preDistance / movementTask.getSeizeTime();
        if(postDistance > tolerance && movementTask.getDepartTime() > 0)
            initialState.unloadingSpeed = postDistance / movementTask.getDepartTime();
    }

    /**
     * Current model time, in model units.
     */
    private double getCurrentTime() {
        return time();
    }

    /**
     * One leg of the path, grouping the base, lift and fork segments that run together. The
     * no-argument form is speed-driven, the duration form is fixed-time, and events go to the
     * crane's event executor.
     */
    class TimedMotion extends CraneUtils.AbsSynchronousMotion<ShuttleMovement> {

        public TimedMotion() {

        }

        public TimedMotion(double duration) {
            super(duration);
        }

        @Override
        void schedule(double delay, EventExecutor.Event event) {
            StackerCrane_xjal.this.getSettings().getEventExecutor().scheduleEvent(delay, event);
        }
    }


    /**
     * Movement of one shuttle within a leg. Only base segments set waitForController, which makes
     * them wait for the controller's permission and follow recomputed parameters.
     */
    class ShuttleMovement extends CraneUtils.ShuttleMotion {

        private final boolean waitForController;
        private EventExecutor.Event timer;

        /**
         * Speed-driven form; the superclass receives only the start speed.
         */
        ShuttleMovement(double startSpeed, double endSpeed, double startAccel, double endAccel,
                        Shuttle_xjal instance, RouteData route, boolean waitForController) {
            super(startSpeed, instance, route);
            this.waitForController = waitForController;
        }

        /**
         * Fixed-duration form: starts from zero and finishes in the given duration.
         */
        ShuttleMovement(double duration, Shuttle_xjal instance, RouteData route, boolean waitForController) {
            super(0.0, duration, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, instance, route);
            this.waitForController = waitForController;
        }

        private void scheduleEvent(EventExecutor.Event event, double delay) {
            StackerCrane_xjal.this.getSettings().getEventExecutor().scheduleEvent(delay, event);
        }

        /**
         * Base parameters recomputed from the crane's current speeds and its distance to
         * currentTarget.
         */
        CraneUtils.MotionParams currentParams() {
            return StackerCrane_xjal.this.computeBaseMotionParams();
        }

        /**
         * Base segments wait while the controller disallows base movement; all other segments
         * never wait.
         */
        @Override
        boolean mustWait() {
            if(!waitForController || StackerCrane_xjal.this.controller.isBaseMovementAllowed()) {
                return false;
            }
            // wait until the controller allows the base to move
            return true;
        }

        /**
         * Stops the recompute timer so it cannot fire after the segment has ended.
         */
        @Override
        void onEnd() {
            if(waitForController) {
                cancelTimer();
            }
        }

        /**
         * Only the base's movement is driven by the parameters recomputed from the crane's speed
         * settings (and their timer, which onEnd cancels); the lift and fork move at their own speeds.
         */
        @Override
        void onBegin() {
            if(waitForController) {
                resumeWithParams();
            }
        }

        /**
         * No-op when the shuttle has no active movement. Otherwise it builds a profile from the
         * recomputed position, velocity and acceleration and keeps it for timeLeft.
         */
        private void resumeWithParams() {
            if(shuttle.activeMovement == null)
                return;

            CraneUtils.MotionParams params = currentParams();
            applyState(new MathUtils(params.position, params.velocity, params.acceleration), params.timeLeft);
        }

        /**
         * The previous timer is cancelled first, so each segment has at most one recompute timer.
         * A finite delay schedules resumeWithParams for when the parameters expire; an infinite
         * delay leaves the profile in place indefinitely.
         */
        private void applyState(MathUtils params, double delay) {
            cancelTimer();
            if(delay != Double.POSITIVE_INFINITY) {
                this.timer = new EventExecutor.Event() {
                    @Override
                    public void run() {
                        // recompute the motion parameters when the current ones expire
                        resumeWithParams();
                    }
                };
                scheduleEvent(this.timer, delay);
            }

            shuttle.setMotionProfile(params);
        }

        /**
         * Safe to call repeatedly; the timer reference is cleared after the cancel.
         */
        private void cancelTimer() {
            if(timer == null)
                return;
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Turns a start point and target into a path, plans one TimedMotion per leg, and reports back
     * to the crane when base movement begins, when the motion completes, and when its legs run
     * out.
     */
    class StackerCraneMotion extends CraneUtils.SynchronousMovement<TimedMotion, CraneUtils.Speeds, Point> {
        private static final long serialVersionUID = 1L;

        /**
         * Pixel tolerance used by buildPath to decide whether coordinates already match.
         */
        private static final double TOLERANCE = 1.0E-4;

        /**
         * The crane is passed as owner, along with the endpoints, mode and end speed.
         */
        StackerCraneMotion(Point from, Point to, CraneUtils.CraneMode mode, double endSpeed) {
            super(StackerCrane_xjal.this, from, to, mode, endSpeed, null);
        }

        @Override
        LinkedList<Point> buildPath(Point from, Point to, CraneUtils.CraneMode mode, double exitSpeed) {
            LinkedList<Point> path = new LinkedList<>();

            double railPos = StackerCrane_xjal.this.toPixels(StackerCrane_xjal.this.markup.getRailLocation(StackerCrane_xjal.METER), StackerCrane_xjal.METER);

            double railHeight = StackerCrane_xjal.this.toPixels(StackerCrane_xjal.this.markup.getStackerCraneSystem().getRailHeight(StackerCrane_xjal.METER), StackerCrane_xjal.METER);
            double fromZ = Math.max(from.z, railHeight);
            double toZ = Math.max(to.z, railHeight);

            Point start = new Point(from.x, from.y, fromZ);
            path.add(start);

            boolean needsNoHorizontalShift = MaterialHandlingUtils.isWithinTolerance(from.y, to.y, TOLERANCE);
            boolean needsNoBaseMotion = MaterialHandlingUtils.isWithinTolerance(fromZ, toZ, TOLERANCE);

            // just drop to destination
            boolean needsNoMove = needsNoHorizontalShift && needsNoBaseMotion;
            // task without specific destination
            boolean hasNoDestCoords = Double.isNaN(to.y) && Double.isNaN(to.z);
            if(needsNoMove || hasNoDestCoords) {
                path.add(to);
            } else {
                // The retract leg is skipped when the fork is already within tolerance of the
                // rail.
                if(!MaterialHandlingUtils.isWithinTolerance(from.x, railPos, TOLERANCE))
                    path.add(new Point(railPos, from.y, fromZ));

                double maxHeight = toZ;

                double lastX = path.getLast().x;
                double lastH = path.getLast().z;

                switch(mode) {
                    case STEP_BY_STEP:

                        if(to.z < lastH) {
                            path.add(new Point(lastX, to.y, maxHeight));
                            path.add(new Point(to.x, to.y, maxHeight));
                            break;
                        }

                        path.add(new Point(lastX, to.y, maxHeight));
                        path.add(new Point(to.x, to.y, maxHeight));

                        break;

                    default:
                        // Any mode other than STEP_BY_STEP stops planning with an error.
                        throw StackerCrane_xjal.this.error("Internal error: Unsupported crane movement mode");
                }
            }

            // filter adjacent dups
            Iterator<Point> i = path.iterator();
            Point prev = path.getFirst();
            i.next();
            while(i.hasNext()) {
                Point current = i.next();
                if(prev.equals(current, 0.0)) {
                    i.remove();
                } else {
                    prev = current;
                }
            }
            // duplicate last element, creating valid move with zero duration
            if(path.size() == 1) {
                path.add(path.get(0));
            }
            return path;
        }

        /**
         * Only base segments are counted, which matches the incrementPending calls that
         * planMotions makes for base segments.
         */
        @Override
        boolean isCounted(Shuttle_xjal instance) {
            return isBaseShuttle(instance);
        }

        /**
         * Picks the starting fork speed for a segment; pos is the rail position. When the target
         * is nearer the rail than the start (retracting), the loading speed is used; when it is
         * farther (extending), the unloading speed is used; when it is equally far, the transfer speed is used.
         * For example, with start 40, target 10 and rail 10, near is 0 and far is 30, so
         * the loading speed is returned. Without a seizing agent it is always the transfer speed.
         */
        double getForkSpeed(double v0, double v1, double pos, CraneUtils.Speeds motionState) {

            double nearDist = Math.abs(pos - v1);
            double farDist = Math.abs(pos - v0);

            if(!isSeized())
                return motionState.transferSpeed;

            if (nearDist < farDist)
                return motionState.loadingSpeed;
            if(nearDist > farDist)
                return motionState.unloadingSpeed;
            return motionState.transferSpeed;
        }

        /**
         * A leg creates a segment for each axis that changes: the base moves along y at the rail x
         * in the crane's space, the lift moves in z within the base, and the fork moves in x
         * relative to the rail within the lift. For example, the leg (10,100,50) to (10,300,80)
         * moves the base and lift only. Base segments wait for the controller and raise the
         * pending count.
         */
        @Override
        void planMotions(CraneUtils.Speeds motionState, LinkedList<Point> path) {
            Iterator<Point> i = path.listIterator(1);
            Point prev = path.getFirst();
            double railPos = StackerCrane_xjal.this.toPixels(StackerCrane_xjal.this.markup.getRailLocation(StackerCrane_xjal.METER), StackerCrane_xjal.METER);

            while(i.hasNext()) {
                Point dest = i.next();
                TimedMotion proto = new TimedMotion();

                // the base moves along the rail
                if(prev.y != dest.y) {
                    Point baseDest0 = new Point(railPos, prev.y, 0);
                    Point baseDest1 = new Point(railPos, dest.y, 0);

                    PlainMovement baseMove = new PlainMovement(StackerCrane_xjal.this, baseDest0, baseDest1);
                    RouteData baseRoute = new RouteData(new IMovement[]{baseMove});

                    boolean waitForController = true;
                    ShuttleMovement baseMotion = new ShuttleMovement(
                            motionState.travelSpeed, motionState.travelSpeed, 0, 0,
                            baseShuttle, baseRoute, waitForController);
                    proto.addSegment(baseMotion);
                    incrementPending();
                }

                // lift move is relative
                if(prev.z != dest.z) {
                    Point liftDest0 = new Point(0, 0, prev.z);
                    Point liftDest1 = new Point(0, 0, dest.z);

                    PlainMovement liftMove = new PlainMovement(baseShuttle, liftDest0, liftDest1);
                    RouteData liftRoute = new RouteData(new IMovement[]{liftMove});

                    boolean waitForController = false;
                    ShuttleMovement liftMotion = new ShuttleMovement(
                            motionState.liftSpeed, motionState.liftSpeed, 0, 0,
                            liftShuttle, liftRoute, waitForController);
                    proto.addSegment(liftMotion);
                }

                // fork move is relative
                if(prev.x != dest.x) {
                    Point craneDest0 = new Point(prev.x - railPos, 0, 0);
                    Point craneDest1 = new Point(dest.x - railPos, 0, 0);

                    PlainMovement forkMove = new PlainMovement(liftShuttle, craneDest0, craneDest1);
                    RouteData forkRoute = new RouteData(new IMovement[]{forkMove});

                    boolean waitForController = false;
                    ShuttleMovement forkMotion = new ShuttleMovement(
                            getForkSpeed(prev.x, dest.x, railPos, motionState), motionState.transferSpeed,
                            0, 0, forkShuttle, forkRoute, waitForController);
                    proto.addSegment(forkMotion);
                }

                motions.add(proto);
                prev = dest;
            }
        }

        /**
         * Same leg decomposition as the speed-driven form, but every segment of a leg shares that
         * leg's slice of the total duration.
         */
        @Override
        void planMotions(double duration, LinkedList<Point> path) {

            double[] partial = computeSegmentDurations(duration, path);

            int index = 0;

            Iterator<Point> i = path.listIterator(1);
            Point prev = path.getFirst();

            double railPos = StackerCrane_xjal.this.toPixels(StackerCrane_xjal.this.markup.getRailLocation(StackerCrane_xjal.METER), StackerCrane_xjal.METER);

            while(i.hasNext()) {
                Point dest = i.next();
                double duration1 = partial[index++];
                TimedMotion proto = new TimedMotion(duration1);

                if(prev.y != dest.y) {
                    Point baseDest0 = new Point(railPos, prev.y, 0);
                    Point baseDest1 = new Point(railPos, dest.y, 0);

                    PlainMovement baseMove = new PlainMovement(StackerCrane_xjal.this, baseDest0, baseDest1);
                    RouteData baseRoute = new RouteData(new IMovement[]{baseMove});

                    boolean waitForController = true;
                    ShuttleMovement baseMotion = new ShuttleMovement(duration1, baseShuttle, baseRoute, waitForController);
                    proto.addSegment(baseMotion);
                    incrementPending();
                }

                if(prev.z != dest.z) {
                    Point liftDest0 = new Point(0, 0, prev.z);
                    Point liftDest1 = new Point(0, 0, dest.z);
                    PlainMovement liftMove = new PlainMovement(baseShuttle, liftDest0, liftDest1);
                    RouteData liftRoute = new RouteData(new IMovement[]{liftMove});
                    boolean waitForController = false;
                    ShuttleMovement liftMotion = new ShuttleMovement(duration1, liftShuttle, liftRoute, waitForController);
                    proto.addSegment(liftMotion);
                }

                if(prev.x != dest.x) {
                    Point craneDest0 = new Point(prev.x - railPos, 0, 0);
                    Point craneDest1 = new Point(dest.x - railPos, 0, 0);
                    PlainMovement forkMove = new PlainMovement(liftShuttle, craneDest0, craneDest1);
                    RouteData forkRoute = new RouteData(new IMovement[]{forkMove});
                    boolean waitForController = false;
                    ShuttleMovement forkMotion = new ShuttleMovement(duration1, forkShuttle, forkRoute, waitForController);
                    proto.addSegment(forkMotion);
                }

                motions.add(proto);
                prev = dest;
            }
        }

        /**
         * Each leg's share is its straight-line length over the total length. Legs of 30, 200 and
         * 50 with a duration of 14 give 1.5, 10 and 2.5. The partial array is reused for the
         * result, and each entry is read before it is overwritten.
         */
        private double[] computeSegmentDurations(double duration, LinkedList<Point> path) {

            Iterator<Point> i = path.listIterator(1);
            double[] partial = new double[path.size() - 1];

            double sumPartial = 0;

            Point prev = path.getFirst();

            int index = 0;
            while(i.hasNext()) {
                Point dest = i.next();
                partial[index] = prev.distance(dest);
                sumPartial += partial[index];
                prev = dest;
                ++index;
            }

            double[] d = partial;

            for(int a = 0; a < d.length; ++a) {
                double share = partial[a] / sumPartial;

                d[a] = (Double.isFinite(share) ? share : 1 / partial.length) * duration;
            }

            return d;
        }

        /**
         * Only the base segment of the first pending leg is refreshed with recomputed parameters;
         * the lift and fork keep their current profiles.
         */
        void cancelFirstMove() {

            if (motions.isEmpty())
                return;

            // Only the base shuttle's movement is updated
            motions.getFirst().segments.stream().filter(movement -> movement.shuttle == baseShuttle).findAny().ifPresent(
                    state -> state.resumeWithParams());

        }

        /**
         * Applies the given profile to the base segment of the first leg; an infinite fakeTime
         * means no recompute timer is scheduled.
         */
        void setBaseProfile(MathUtils heldState, double fakeTime) {

            if (motions.isEmpty())
                return;

            motions.getFirst().segments.stream().filter(movement -> movement.shuttle == baseShuttle).findAny().ifPresent(
                    state -> state.applyState(heldState, fakeTime));

        }

        @Override
        void update(double d) {

        }

        /**
         * Reports the movement task to the controller through the crane.
         */
        @Override
        void onPendingCleared() {
            StackerCrane_xjal.this.notifyMoveStarted();
        }

        /**
         * Ends the crane's task and notifies the controller.
         */
        @Override
        void onCompleted() {
            StackerCrane_xjal.this.finishCurrentTask();
        }

        /**
         * Cancels and clears the crane's motion field when no legs remain.
         */
        @Override
        void onMotionsExhausted() {
            if(motion == null)
                return;

            motion.cancel();
            motion = null;
        }

        /**
         * Returns the crane's current motion, which may be a different object from this one or
         * null.
         */
        @Override
        CraneUtils.SynchronousMovement getMovement() {
            return motion;
        }

        boolean isBaseShuttle(Shuttle_xjal instance) {
            if(instance == baseShuttle)
                return true;
            return false;
        }

        /**
         * Only distance along the rail counts, so a move in x or z alone has length 0.
         */
        @Override
        double pathLength(Point p1, Point p2) {
            return Math.abs(p1.y - p2.y);
        }
    }





    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 2;

    /**
     * Drawing level created in createLevels3 and initialized in doCreate.
     */
    protected Level level;

    @Override
    public Level[] getLevels() {
        return levels7;
    }


    /**
     * The level receives no elements.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements4() {
        level.addAll(new LevelElement[0]);
    }

    private Level[] levels7;

    @MireMexInternalCodegenAPI
    private void afterLevelsCreated() {
    }


    @MireMexInternalCodegenAPI
    private void beforeLevelsInit() {
    }

    @MireMexInternalCodegenAPI
    private void afterCreate() {
    }

    /**
     * The crane's level is appended after the base class levels; getLevels returns the combined
     * array.
     */
    private void createLevels3() {
        level = new Level(StackerCrane_xjal.this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels7 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level});
        afterLevelsCreated();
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


    /**
     * Adds the origin view area when a map is given and counts it on top of the base class's
     * areas.
     */
    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> root) {
        if (root != null)
            root.put("_origin_VA", _origin_VA);
        return 1 + super.getViewAreas(root);
    }


    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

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


    /**
     * Creates the levels and caches the owner references as soon as the owner is known.
     */
    public StackerCrane_xjal(Engine engine, Agent owner, AgentList<? extends StackerCrane_xjal> pop) {
        super(engine, owner, pop);
        initDerivedState();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        refreshOwnerReferences();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initDerivedState();
    }

    /**
     * Shared by the owner constructor and instantiateBaseStructure_xjal.
     */
    @MireMexInternalCodegenAPI
    private void initDerivedState() {
        createLevels3();
        refreshOwnerReferences();
    }

    /**
     * Both cached references become null when the owner is not a stacker crane system controller.
     */
    @MireMexInternalCodegenAPI
    private void refreshOwnerReferences() {
        stackerCraneSystemController_xjal = get_StackerCraneSystemController_xjal();
        mHLSettings = get_MHLSettings();
    }

    /**
     * Default constructor
     */
    public StackerCrane_xjal() {
    }
    /**
     * Marks the parameters as set, then assigns the three values directly, without change
     * callbacks.
     */
    public StackerCrane_xjal(
            String name,
            StackerCrane markup,
            StackerCraneSystemController_xjal controller) {
        this.markParametersAreSet();
        this.name = name;
        this.markup = markup;
        this.controller = controller;
    }


    @MireMexInternalCodegenAPI
    private void preCreateHook() {

    }


    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters: plain variables are reset, the level is filled and initialized before the
        // presentation that uses it, and the shuttles are created as embedded agents before the
        // initial conditions are set up. The UsdCollections map is created in the root agent's
        // extension if it does not exist yet.
        super.doCreate();
        preCreateHook();

        initPlainVariables();
        Map customUsdObjects = (Map) getRootAgent().ext(ExtRootModelAgent.class).getCustomObject(
                "UsdCollections", () -> new LinkedHashMap<>());

        beforeLevelsInit();
        addLevelElements4();

        this.level.initialize();

        this.presentation.initialize_xjal(false, false, new Object[] {this.level});
        this.presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
        this.presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
        this.presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
        this.presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
        this.presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
        this.presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
        this.presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
        preCreateHook();


        this.icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.StackerCrane_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
        this.icon.setIconOffsets(0.0, 0.0);

        this.shuttles.setEnvironment(this);
        for (int i = 0; i < this.shuttles.size(); ++i) {
            Shuttle_xjal instance = this.shuttles.get(i);
            initShuttle(instance, i, null);
            setShuttleEnvironment(instance, i, null);
            instance.createAsEmbedded();
        }

        setupInitialConditions_xjal(StackerCrane_xjal.class);
        afterCreate();
    }


    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();

        for(Iterator<? extends Agent> iterator = shuttles.iterator(); iterator.hasNext();) {
            Agent shuttle = iterator.next();
            shuttle.startAsEmbedded();
        }
    }

    @MireMexInternalCodegenAPI
    @Override
    public void setupPlainVariables_xjal() {
        // Plain variables are reset after the base class resets its own.
        super.setupPlainVariables_xjal();
        initPlainVariables();
    }

    /**
     * Sets plain variables to their initial values
     */
    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
        // Only these fields are reset here; the task, motion, attachment and cycle fields are left
        // unchanged.
        currentTarget = 0.0;
        motionParams = null;
        pendingEvent = null;
        unusedFlag = false;
        seizedAgent = null;
        paused = false;
        seizePriority = null;
        state = CraneBridgeSmartState.WAITING;
        this.suspended = false;
    }




    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient StackerCraneSystemController_xjal stackerCraneSystemController_xjal;

    /**
     * Returns the owner when it is a stacker crane system controller, otherwise null.
     */
    public StackerCraneSystemController_xjal get_StackerCraneSystemController_xjal() {
        Agent owner = getOwner();
        return owner instanceof StackerCraneSystemController_xjal ? (StackerCraneSystemController_xjal)owner : null;
    }

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient MHLSettings mHLSettings;

    /**
     * Null when there is no owning controller or the controller has no settings.
     */
    public MHLSettings get_MHLSettings() {
        StackerCraneSystemController_xjal stackerCraneSystemController_xjal = get_StackerCraneSystemController_xjal();
        if(stackerCraneSystemController_xjal != null) {
            MHLSettings val;
            if((val = stackerCraneSystemController_xjal.get_MHLSettings())!= null)
                return val;
        }
            return null;
    }

    @Override
    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
        return _childrenCommonAnimationSettings_xjal;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
        return false;
    }

    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false,
            ColorConstants.black,
            1.0,
            LINE_STYLE_SOLID,
            ARROW_NONE,
            0.0);

    @Override
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean above, LinkToAgentAnimator animator) {
        super.drawLinksToAgents(above, animator);
    }


    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> objects = super.getEmbeddedObjects();
        if (objects == null) {
            objects = new LinkedList<>();
        }
        objects.add(shuttles);
        return objects;
    }


    @Override
    public AgentList<? extends StackerCrane_xjal> getPopulation() {
        return (AgentList<? extends StackerCrane_xjal>) super.getPopulation();
    }

    @Override
    public List<? extends StackerCrane_xjal> agentsInRange(double radius) {
        return (List<? extends StackerCrane_xjal>) super.agentsInRange(radius);
    }


    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        for(Iterator<? extends Agent> iterator = shuttles.iterator(); iterator.hasNext();) {
            Agent shuttle = iterator.next();
            shuttle.onDestroy();
        }


        super.onDestroy();
    }


    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();

        for(Iterator<? extends Agent> iterator = shuttles.iterator(); iterator.hasNext();) {
            Agent shuttle = iterator.next();
            shuttle.doFinish();
        }
    }


    StackerCraneData craneData;

    /**
     * Created in initStatistics during build; state recording and all time queries rely on it.
     */
    StatisticManager<CraneBridgeSmartState, MHLMaintenanceTask> statistics;

    /**
     * Exposes the same manager that records the crane's states.
     */
    public StatisticManager<?, MHLMaintenanceTask> getStatManager() {
        return statistics;
    }
}
