// Stand-in for the simulation engine (host): an agent, with the hooks generated agent code overrides.
package com.miremex.engine;

import com.miremex.engine.analysis.DataSet;
import com.miremex.engine.analysis.HistogramSmartData;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.analysis.StatisticsDiscrete;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Life cycle: an agent made with the no-argument constructor gets its structure from
 * {@link #instantiateBaseStructure_xjal()} when it is created; one made with
 * {@code (engine, owner, population)} builds it in its own constructor. {@link #create()} (or
 * {@link #createAsEmbedded()}) then runs {@link #doCreate()} and {@link #onCreate()};
 * {@link #start()} (or {@link #startAsEmbedded()}) runs {@link #doStart()} and
 * {@link #onStartup()}; {@link #remove()} destroys it ({@link #onDestroy()}).
 * Agent code reaches the {@link Utilities} helpers unqualified. Coordinates are in pixels of the agent's space; speeds are kept in meters per second.
 */
public class Agent extends Utilities implements Presentable, EventOriginator, IMaintenanceable, Serializable {
    private static final Scale DEFAULT_SCALE = new Scale(10);

    private transient Engine engine;
    private Agent owner;
    private AgentList<? extends Agent> population;
    private Agent space;
    private Agent environment;
    private boolean spaceSet;
    private final boolean structureBuilt;
    private boolean created;
    private boolean destroyed;
    private boolean highlighted;
    private final Map<Class<?>, AgentExtension> extensions = new LinkedHashMap<>();

    private double x, y, z;
    private double rotation, verticalRotation;
    private boolean automaticHorizontalRotation = true;
    private boolean automaticVerticalRotation;
    private double speed = 10;
    private Level level;
    private INetwork network;
    private INode networkNode;
    private double latitude, longitude;

    private double fromX, fromY, fromZ, toX, toY, toZ;
    private double moveStart, moveEnd;
    private transient Engine.Event arrival;
    private ArrivalCallback arrivalCallback;

    public Agent() {
        structureBuilt = false;
    }

    public Agent(Engine engine, Agent owner, AgentList<? extends Agent> ownerPopulation) {
        this.engine = engine;
        this.owner = owner;
        this.population = ownerPopulation;
        structureBuilt = true;
    }

    // ---- engine, owner, names ----

    public Engine getEngine() {
        if (engine == null && owner != null) {
            engine = owner.getEngine();
        }
        return engine;
    }

    /** The registry of markup descriptors of this agent's engine. */
    public DescriptorRegistry getDescriptorRegistry() {
        return getEngine().getDescriptorRegistry();
    }

    void setEngine_xjal(Engine engine) {
        this.engine = engine;
    }

    /** Gives an agent made without an engine (e.g. a descriptor) the engine of the model it joins. */
    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public Agent getOwner() {
        return owner;
    }

    /** Sets the owner (for agents made with the no-argument constructor, before they are created). */
    public void setOwner_xjal(Agent owner, AgentList<? extends Agent> population) {
        this.owner = owner;
        this.population = population;
        onOwnerChanged_xjal();
    }

    /** Sets the owner of an agent that has none (e.g. a descriptor made apart from the model). */
    public void restoreOwner(Agent owner) {
        setOwner_xjal(owner, population);
    }

    /** The agent whose space this agent lives in (its owner unless set). */
    public void setEnvironment(Agent environment) {
        this.environment = environment;
    }

    public void onOwnerChanged_xjal() {
    }

    @SuppressWarnings("rawtypes")
    public AgentList getPopulation() {
        return population;
    }

    void setPopulation_xjal(AgentList<? extends Agent> population) {
        this.population = population;
    }

    /**
     * Moves the agent out of its population into {@code population}; the owner of an
     * {@link AgentArrayList} becomes the agent's owner.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void goToPopulation(AgentList<? extends Agent> population) {
        if (this.population != null) {
            this.population.remove(this);
        }
        setOwner_xjal(population instanceof AgentArrayList ? ((AgentArrayList<?>) population).getOwner() : owner, population);
        ((AgentList) population).add(this);
    }

    /** Position of the agent in its population, or -1. */
    public int getIndex() {
        return population == null ? -1 : population.indexOf(this);
    }

    /** The top of the owner chain. */
    public Agent getRootAgent() {
        Agent a = this;
        while (a.owner != null) {
            a = a.owner;
        }
        return a;
    }

    public String getName() {
        if (owner == null) {
            return getClass().getSimpleName().toLowerCase();
        }
        if (population != null) {
            return owner.getNameOf(population) + "[" + getIndex() + "]";
        }
        return owner.getNameOf(this);
    }

    public String getFullName() {
        return owner == null ? getName() : owner.getFullName() + "." + getName();
    }

    /** Name of an embedded agent; generated code answers for its own fields. */
    public String getNameOf(Agent agent) {
        return agent.getClass().getSimpleName();
    }

    public String getNameOf(AgentList<?> list) {
        return "population";
    }

    public String getNameOf(Port<?, ?> port) {
        return "port";
    }

    public String getNameOf(EventTimeout timeout) {
        return "timeout";
    }

    @Override
    public String toString() {
        return getFullName();
    }

    // ---- life cycle ----

    /** Builds the structure of an agent made with the no-argument constructor. */
    public void instantiateBaseStructure_xjal() {
    }

    public void setupPlainVariables_xjal() {
    }

    public void setParametersToDefaultValues() {
    }

    public void markParametersAreSet() {
    }

    public void setupInitialConditions_xjal(Class<?> agentClass) {
    }

    /** Creates the agent: structure (if not yet built), then doCreate and onCreate. */
    public void create() {
        if (created) {
            return;
        }
        created = true;
        if (!structureBuilt) {
            instantiateBaseStructure_xjal();
        }
        doCreate();
        onCreate();
    }

    public void createAsEmbedded() {
        create();
    }

    /** Starts the agent: doStart, then onStartup. */
    public void start() {
        doStart();
        onStartup();
    }

    public void startAsEmbedded() {
        start();
    }

    public void doCreate() {
    }

    public void doStart() {
    }

    public void onCreate() {
    }

    public void onStartup() {
    }

    /** Called when the run finishes. */
    public void doFinish() {
    }

    /** Called when the agent is destroyed: stops its movement and tells its extensions. */
    public void onDestroy() {
        if (arrival != null) {
            arrival.cancel();
            arrival = null;
            if (arrivalCallback != null) {
                arrivalCallback.onDestroy(this);
            }
        }
        for (AgentExtension e : extensions.values()) {
            if (e instanceof AgentExtensionImpl) {
                ((AgentExtensionImpl) e).onDestroy();
            }
        }
    }

    /** Destroys the agent and takes it out of its population. */
    public void remove() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        onDestroy();
        if (population != null) {
            population.remove(this);
        }
    }

    /** Destroys the agent (same as {@link #remove()}). */
    public void deleteSelf() {
        remove();
    }

    /** Takes the agent out of the flowchart block it is in, if any (generated code, when it leaves its population). */
    public void removeFromFlowchart() {
        FlowchartBlock block = currentBlock();
        if (block != null) {
            block.remove_xjal(this);
        }
    }

    /** Takes the agent's 3D scene objects away; the stand-in draws none. */
    public void removeUsdObjects() {
    }

    /** Marks the agent destroyed once it has left its population, and tells it. */
    public void setDestroyed() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        onDestroy();
    }

    /** Called by the owner when a parameter changed. */
    public void onChange() {
    }

    /** Called when a message sent to this agent arrives; generated code answers for its own. */
    public void onReceive(Object message, Agent sender) {
    }

    // ---- parameters ----

    public String[] getParameterNames() {
        return new String[0];
    }

    /** Generated code answers for its parameters; the base has none. */
    public <T> T getParameter(String name) {
        throw error("No parameter '%s' in %s", name, getFullName());
    }

    /** Generated code sets its parameters; the base has none and returns false. */
    public boolean setParameter(String name, Object value, boolean callOnChange) {
        return false;
    }

    /** Value of a design-time element property; none are stored in the stand-in. */
    public Object getElementProperty(String elementName, String propertyName) {
        return null;
    }

    public static Map<String, IElementDescriptor> createElementDescriptors(Class<?> agentClass) {
        return new LinkedHashMap<>();
    }

    public List<Object> getEmbeddedObjects() {
        return null;
    }

    // ---- events ----

    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        return EVENT_TIMEOUT_MODE_USER;
    }

    public double getFirstOccurrenceTime(EventTimeout timeout) {
        return time();
    }

    public double evaluateTimeoutOf(EventTimeout timeout) {
        return Double.POSITIVE_INFINITY;
    }

    public void executeActionOf(EventTimeout timeout) {
    }

    // ---- statecharts: generated code answers for its own statecharts and transitions ----

    public String getNameOf(Statechart<?> statechart) {
        return "statechart";
    }

    public int getIdOf(Statechart<?> statechart) {
        return -1;
    }

    /** Enters the statechart's initial state. */
    public void executeActionOf(Statechart<?> statechart) {
    }

    public String getNameOf(TransitionTimeout timeout) {
        return "transition";
    }

    public Statechart getStatechartOf(TransitionTimeout timeout) {
        throw new IllegalStateException("transition of no statechart of " + this);
    }

    public void executeActionOf(TransitionTimeout timeout) {
    }

    public double evaluateTimeoutOf(TransitionTimeout timeout) {
        return Double.POSITIVE_INFINITY;
    }

    public String getNameOf(TransitionMessage message) {
        return "transition";
    }

    public Statechart getStatechartOf(TransitionMessage message) {
        throw new IllegalStateException("transition of no statechart of " + this);
    }

    public boolean testMessageOf(TransitionMessage message, Object payload) {
        return false;
    }

    public void executeActionOf(TransitionMessage message, Object payload) {
    }

    public String getNameOf(TransitionCondition condition) {
        return "transition";
    }

    public Statechart getStatechartOf(TransitionCondition condition) {
        throw new IllegalStateException("transition of no statechart of " + this);
    }

    public boolean testConditionOf(TransitionCondition condition) {
        return false;
    }

    public void executeActionOf(TransitionCondition condition) {
    }

    /** The stand-in has no database: state changes are not logged. */
    public void logToDBEnterState(Statechart<?> statechart, Enum<?> state) {
    }

    public void logToDBExitState(Statechart<?> statechart, Enum<?> state) {
    }

    public void logToDB(Statechart<?> statechart, Transition transition, Enum<?> state) {
    }

    // ---- time and randomness ----

    public double time() {
        return getEngine().time();
    }

    public double time(TimeUnits units) {
        return getEngine().time(units);
    }

    /** One second in model time units. */
    public double second() {
        return toModelTime(1, TimeUnits.SECOND);
    }

    public TimeUnits getModelTimeUnits() {
        return getEngine().getTimeUnit();
    }

    /** A duration given in {@code units} in model time units. */
    public double toModelTime(double value, TimeUnits units) {
        return units.convertTo(value, getModelTimeUnits());
    }

    /** A duration in model time units given in {@code units}. */
    public double toTimeUnits(double modelTime, TimeUnits units) {
        return getModelTimeUnits().convertTo(modelTime, units);
    }

    /** A duration in model time units as text, in seconds, e.g. "90 s". */
    public String formatTimeInterval(double modelTime) {
        return format(toTimeUnits(modelTime, TimeUnits.SECOND)) + " s";
    }

    public Date timeToDate(double modelTime) {
        return new Date(getEngine().timeToDateInMillis(modelTime));
    }

    private Random random() {
        return getEngine().getDefaultRandomGenerator();
    }

    public double uniform() {
        return random().nextDouble();
    }

    public double uniform(double max) {
        return uniform(0, max);
    }

    public double uniform(double min, double max) {
        return min + (max - min) * random().nextDouble();
    }

    /** A whole number from {@code min} to {@code max}, both included. */
    public int uniform_discr(int min, int max) {
        return min + random().nextInt(max - min + 1);
    }

    public int uniform_discr(int max) {
        return uniform_discr(0, max);
    }

    /** A constant of {@code type} chosen with equal probability from the model's random stream. */
    public <E extends Enum<E>> E randomFrom(Class<E> type) {
        return randomFrom(type, random());
    }

    /** An element of {@code c} chosen with equal probability from the model's random stream. */
    public <T> T randomFrom(Collection<T> c) {
        int i = random().nextInt(c.size());
        for (T t : c) {
            if (i-- == 0) {
                return t;
            }
        }
        return null;
    }

    /** True with probability {@code p}. */
    public boolean randomTrue(double p) {
        return uniform() < p;
    }

    public double exponential(double rate) {
        return -Math.log(1 - random().nextDouble()) / rate;
    }

    /** Triangular distribution with the given minimum, mode and maximum. */
    public double triangular(double min, double mode, double max) {
        double u = random().nextDouble();
        double f = (mode - min) / (max - min);
        return u < f ? min + Math.sqrt(u * (max - min) * (mode - min))
                : max - Math.sqrt((1 - u) * (max - min) * (max - mode));
    }

    /** Triangular distribution around {@code average}, spreading {@code relativeDelta} of it either way. */
    public double triangularAV(double average, double relativeDelta) {
        return triangular(average * (1 - relativeDelta), average, average * (1 + relativeDelta));
    }

    // ---- errors and trace ----

    /** Makes the model error, prints nothing and throws it; returned so {@code throw error(...)} compiles. */
    public RuntimeException error(String format, Object... args) {
        throw error((Throwable) null, format, args);
    }

    /** Makes the model error with {@code message} as it is and throws it, like {@link #error(String, Object...)}. */
    public RuntimeException error(String message) {
        throw error((Throwable) null, "%s", message);
    }

    public RuntimeException errorInModel(String message) {
        return error(message);
    }

    /** An error in the model's structure or data; thrown like {@link #error}. */
    public RuntimeException errorInModel(String format, Object... args) {
        return error(format, args);
    }

    public RuntimeException error(Throwable cause, String format, Object... args) {
        throw new RuntimeException(args.length == 0 ? format : String.format(format, args), cause);
    }

    public void warning(String format, Object... args) {
        String text = args.length == 0 ? format : String.format(format, args);
        if (!getEngine().isWarningDisabled(format)) {
            System.err.println("Warning: " + text);
        }
    }

    public boolean isLoggingToDB(LoggingType type) {
        return false;
    }

    public boolean isLoggingToDB(EventOriginator originator) {
        return false;
    }

    /** The stand-in has no database: nothing is written. */
    public void logToDB(StatisticsContinuous statistics, String name) {
    }

    public void logToDB(DataSet dataSet, String name) {
    }

    public void logToDB(StatisticsDiscrete statistics, String name) {
    }

    public void logToDB(HistogramSmartData histogram, String name) {
    }

    // ---- extensions ----

    /** The extension of class {@code key}, made (by its registered factory) on first use. */
    public <T extends AgentExtension> T ext(Class<? extends T> key) {
        T e = tryExt(key);
        if (e == null) {
            AgentExtension made = makeExtension(key);
            if (made == null) {
                throw error("No extension %s for %s", key.getName(), getFullName());
            }
            setupExt_xjal(made);
            extensions.put(key, made);
            e = key.cast(made);
        }
        return e;
    }

    /**
     * The extension of class {@code key} if the agent has one, else null. Keys registered with the
     * same factory share one extension.
     */
    public <T extends AgentExtension> T tryExt(Class<? extends T> key) {
        AgentExtension e = extensions.get(key);
        AgentExtensionFactory<?> f = AgentExtensionFactory.REGISTRY.get(key);
        if (e == null && f != null) {
            for (Map.Entry<Class<?>, AgentExtension> x : extensions.entrySet()) {
                if (AgentExtensionFactory.REGISTRY.get(x.getKey()) == f) {
                    e = x.getValue();
                }
            }
        }
        return key.cast(e);
    }

    /** Takes {@code extension} off the agent; the next {@link #ext} of its kind makes a new one. */
    public void removeExt_xjal(AgentExtension extension) {
        extensions.values().removeIf(e -> e == extension);
    }

    private AgentExtension makeExtension(Class<?> key) {
        AgentExtensionFactory<?> f = AgentExtensionFactory.REGISTRY.get(key);
        if (f != null) {
            return f.create(this);
        }
        if (key == ExtRootModelAgent.class) {
            return new ExtRootModelAgentImpl(this);
        }
        if (key == ExtAgentWithSpatialMetrics.class) {
            return new ExtAgentWithSpatialMetricsImpl(this);
        }
        try {
            Constructor<?> c = key.getDeclaredConstructor(Agent.class);
            c.setAccessible(true);
            return (AgentExtension) c.newInstance(this);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /** Called with each extension made for this agent, before it is stored. */
    public void setupExt_xjal(AgentExtension extension) {
    }

    /** The flowchart block the agent is in (through its entity extension), or null. */
    public FlowchartBlock currentBlock() {
        ExtEntity e = tryExt(ExtEntity.class);
        if (e == null && AgentExtensionFactory.REGISTRY.containsKey(ExtEntity.class)) {
            e = ext(ExtEntity.class);
        }
        return e == null ? null : e.currentBlock();
    }

    /** Called when the agent, as a flowchart entity, leaves {@code block}. */
    public void onExitFlowchartBlock(FlowchartBlock block) {
    }

    /** Called when the agent, as a flowchart entity, enters {@code block} coming from {@code previous}. */
    public void onEnterFlowchartBlock(FlowchartBlock previous, FlowchartBlock block) {
    }

    /** Called when the agent seizes resource unit {@code unit}. */
    public void onSeizeResource(Agent unit) {
    }

    /** Called when the agent releases resource unit {@code unit}. */
    public void onReleaseResource(Agent unit) {
    }

    /** The resource units the agent holds (through its entity extension). */
    public List<Agent> resourceUnits() {
        return ext(ExtEntity.class).resourceUnits();
    }

    /** Puts {@code agent} into this agent's contents (through its entity extension). */
    public void addAgentToContents(Agent agent) {
        ext(ExtEntity.class).addAgentToContents(agent);
    }

    // ---- space and presentation ----

    /** The agent whose space this agent is in (by default its owner). */
    public Agent getSpace() {
        return spaceSet ? space : owner;
    }

    public void setSpace(Agent space) {
        this.space = space;
        spaceSet = true;
    }

    public Scale getScale() {
        return DEFAULT_SCALE;
    }

    public double toPixels(double length, LengthUnits units) {
        return getScale().toPixels(length, units);
    }

    public double toLengthUnits(double pixels, LengthUnits units) {
        return getScale().toLengthUnits(pixels, units);
    }

    private Scale spaceScale() {
        Agent s = getSpace();
        return s == null ? getScale() : s.getScale();
    }

    public void setupSpace(double width, double height, double zHeight) {
    }

    public void disableSteps() {
    }

    public void setNetworkUserDefined() {
    }

    /** The stand-in lays nothing out. */
    public void setLayoutType(int layoutType) {
    }

    public int getViewAreas(Map<String, ViewArea> areas) {
        return 0;
    }

    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return false;
    }

    /** Whether the agent has a presentation of its own (the stand-in draws none). */
    public boolean isPublicPresentationDefined() {
        return false;
    }

    public boolean onShapeClick(int shapeType, int shapeIndex, double x, double y) {
        return true;
    }

    public void drawLinksToAgents(boolean underAgents, LinkToAgentAnimator animator) {
    }

    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return null;
    }

    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return null;
    }

    /** The agent's top-level presentation group, made when first asked for (it draws nothing). */
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        if (presentationShape == null) {
            presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);
        }
        return presentationShape;
    }

    private ShapeTopLevelPresentationGroup presentationShape;

    public Level[] getLevels() {
        return null;
    }

    // ---- location and movement ----

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public INetwork getNetwork() {
        return network;
    }

    public void setNetwork(INetwork network) {
        this.network = network;
    }

    public INode getNetworkNode() {
        return networkNode;
    }

    public void setNetworkNode(INode node) {
        networkNode = node;
    }

    /** Puts the agent into {@code node} at {@code p}. */
    public void setNetworkNode(INode node, Point p) {
        networkNode = node;
        if (p != null) {
            jumpTo(p.x, p.y, p.z);
        }
    }

    public void setLatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private double progress() {
        double now = time();
        return moveEnd > moveStart ? Math.min(1, (now - moveStart) / (moveEnd - moveStart)) : 1;
    }

    public double getX() {
        return arrival == null ? x : fromX + (toX - fromX) * progress();
    }

    public double getY() {
        return arrival == null ? y : fromY + (toY - fromY) * progress();
    }

    public double getZ() {
        return arrival == null ? z : fromZ + (toZ - fromZ) * progress();
    }

    /** Id of the agent as a flowchart entity (kept by its entity extension). */
    public int getId() {
        return ext(ExtEntity.class).getId();
    }

    /** Colour of the agent as a flowchart entity (kept by its entity extension). */
    public java.awt.Color getColor() {
        return ext(ExtEntity.class).getColor();
    }

    /** Null draws the agent in its default colour. */
    public void setColor(java.awt.Color color) {
        ext(ExtEntity.class).setColor(color);
    }

    /** The agent's current point. */
    public Point getXYZ() {
        return new Point(getX(), getY(), getZ());
    }

    /** The agent's current point, written into {@code out} (a new point when null). */
    public Point getXYZ(Point out) {
        return out == null ? getXYZ() : out.setLocation(getX(), getY(), getZ());
    }

    /** Length of the agent (meters), kept by its entity extension. */
    public double getLength() {
        return ext(ExtEntity.class).getLength();
    }

    /** Width of the agent (meters), kept by its entity extension. */
    public double getWidth() {
        return ext(ExtEntity.class).getWidth();
    }

    /** Height of the agent (meters), kept by its entity extension. */
    public double getHeight() {
        return ext(ExtEntity.class).getHeight();
    }

    /** Sizes of the agent in {@code units}, kept by its entity extension. */
    public double getLength(LengthUnits units) {
        return ext(ExtEntity.class).getLength(units);
    }

    public double getWidth(LengthUnits units) {
        return ext(ExtEntity.class).getWidth(units);
    }

    public double getHeight(LengthUnits units) {
        return ext(ExtEntity.class).getHeight(units);
    }

    public void setLength(double length, LengthUnits units) {
        ext(ExtEntity.class).setLength(length, units);
    }

    public void setWidth(double width, LengthUnits units) {
        ext(ExtEntity.class).setWidth(width, units);
    }

    public void setHeight(double height, LengthUnits units) {
        ext(ExtEntity.class).setHeight(height, units);
    }

    /** The rotation; as the engine does before it reads a position, the entity delegates first bring the agent up to date. */
    public double getRotation() {
        updatePositionByDelegates();
        return rotation;
    }

    private boolean updatingPosition;

    /** Runs updatePosition of each entity delegate of the agent, in the order they were made (once each, not re-entered). */
    private void updatePositionByDelegates() {
        if (updatingPosition) {
            return;
        }
        updatingPosition = true;
        try {
            java.util.Set<AgentExtension> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (AgentExtension e : new ArrayList<>(extensions.values())) {
                if (e instanceof ExtEntityDelegate && done.add(e)) {
                    ((ExtEntityDelegate<?>) e).updatePosition();
                }
            }
        } finally {
            updatingPosition = false;
        }
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    /** Sets the rotation without touching anything else (used while moving along markup). */
    public void setInternalRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getVerticalRotation() {
        return verticalRotation;
    }

    public void setVerticalRotation(double verticalRotation) {
        this.verticalRotation = verticalRotation;
    }

    /** Marks the agent as highlighted (or not) in the animation; the stand-in only keeps the mark. */
    public void highlight(boolean on) {
        highlighted = on;
    }

    public boolean isAutomaticHorizontalRotation() {
        return automaticHorizontalRotation;
    }

    /** Whether moving turns the agent to face its direction of travel. */
    public void setAutomaticHorizontalRotation(boolean automatic) {
        automaticHorizontalRotation = automatic;
    }

    public boolean isAutomaticVerticalRotation() {
        return automaticVerticalRotation;
    }

    /** Whether moving up or down tilts the agent along its direction of travel. */
    public void setAutomaticVerticalRotation(boolean automatic) {
        automaticVerticalRotation = automatic;
    }

    public Position getPosition() {
        return getPosition(new Position());
    }

    /** Writes the current position and rotation into {@code out} and returns it. */
    public Position getPosition(Position out) {
        if (out == null) {
            out = new Position();
        }
        out.setLocation(getX(), getY(), getZ());
        out.rotation = rotation;
        out.verticalRotation = verticalRotation;
        return out;
    }

    public void setPosition(Position p) {
        setXYZ(p);
        rotation = p.rotation;
        verticalRotation = p.verticalRotation;
    }

    public void setXY(double x, double y) {
        setXYZ(x, y, z);
    }

    public void setXYZ(double x, double y, double z) {
        jumpTo(x, y, z);
    }

    public void setXYZ(Point p) {
        jumpTo(p.x, p.y, p.z);
    }

    /** Puts the agent at the given point at once; a movement under way ends without arrival. */
    public void jumpTo(double x, double y) {
        jumpTo(x, y, getZ());
    }

    public void jumpTo(double x, double y, double z) {
        if (arrival != null) {
            arrival.cancel();
            arrival = null;
        }
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void jumpTo(Point p) {
        jumpTo(p.x, p.y, p.z);
    }

    /** Puts the agent at {@code p}. */
    public void setLocation(Point p) {
        jumpTo(p.x, p.y, p.z);
    }

    /** Puts the agent where {@code other} is. */
    public void setLocation(Agent other) {
        jumpTo(other.getX(), other.getY(), other.getZ());
    }

    public double distanceTo(Agent other) {
        return Utilities.getLength(other.getX() - getX(), other.getY() - getY(), other.getZ() - getZ());
    }

    /** Distance to the point (x, y, z) of the agent's space, in {@code units}. */
    public double distanceTo(double x, double y, double z, LengthUnits units) {
        return spaceScale().toLengthUnits(Utilities.getLength(x - getX(), y - getY(), z - getZ()), units);
    }

    /** Distance to {@code other} along the route; the stand-in has no routing, so it is straight. */
    public double distanceByRoute(Agent other) {
        return distanceTo(other);
    }

    /** Agents of this agent's population within {@code range} of it (the agent itself excluded). */
    @SuppressWarnings("rawtypes")
    public List agentsInRange(double range) {
        List<Agent> result = new ArrayList<>();
        if (population != null) {
            for (Agent a : population.toArray(new Agent[0])) {
                if (a != this && distanceTo(a) <= range) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    /** Speed in meters per second; while an entity delegate moves the agent (not moveTo), the delegate's. */
    public double getSpeed() {
        return askDelegates(d -> d.isMoving() ? d.getSpeed(SpeedUnits.MPS) : null, speed);
    }

    public double getSpeed(SpeedUnits units) {
        return askDelegates(d -> d.isMoving() ? d.getSpeed(units) : null, SpeedUnits.MPS.convertTo(speed, units));
    }

    /** Sets the speed (meters per second). */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setSpeed(double speed, SpeedUnits units) {
        setSpeed(units.convertTo(speed, SpeedUnits.MPS));
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, null);
    }

    public void moveTo(Point p) {
        moveTo(p.x, p.y, p.z, null);
    }

    /**
     * Moves straight to (x, y, z) at the agent's speed: the trip takes distance / speed model time,
     * then the agent stands at the target, {@link #onArrival()} runs and {@code callback} is told.
     */
    public void moveTo(double x, double y, double z, ArrivalCallback callback) {
        double meters = spaceScale().toLengthUnits(Utilities.getLength(x - getX(), y - getY(), z - getZ()), LengthUnits.METER);
        double duration = meters == 0 ? 0 : speed == Double.POSITIVE_INFINITY ? 0 : toModelTime(meters / speed, TimeUnits.SECOND);
        moveToInTime(x, y, z, duration, callback);
    }

    /** Moves straight to (x, y, z) in {@code tripTime} model time units. */
    public void moveToInTime(double x, double y, double z, double tripTime, ArrivalCallback callback) {
        double cx = getX(), cy = getY(), cz = getZ();
        if (arrival != null) {
            arrival.cancel();
        }
        fromX = cx;
        fromY = cy;
        fromZ = cz;
        toX = x;
        toY = y;
        toZ = z;
        if (isAutomaticHorizontalRotation() && (x != cx || y != cy)) {
            rotation = Math.atan2(y - cy, x - cx);
        }
        moveStart = time();
        moveEnd = moveStart + tripTime;
        arrivalCallback = callback;
        arrival = getEngine().schedule(moveEnd, this::arrive);
    }

    private void arrive() {
        arrival = null;
        x = toX;
        y = toY;
        z = toZ;
        ArrivalCallback callback = arrivalCallback;
        arrivalCallback = null;
        onArrival();
        if (callback != null) {
            callback.onArrival(this);
        }
    }

    /** Called when a movement ends at its target. */
    public void onArrival() {
    }

    /** Whether moveTo or one of the agent's entity delegates (a library's that moves the agent itself) moves it. */
    public boolean isMoving() {
        return arrival != null || askDelegates(d -> d.isMoving() ? Boolean.TRUE : null, false);
    }

    private boolean askingDelegates;

    /**
     * The first answer (not null) of the agent's entity delegates while moveTo is not moving it, else
     * {@code own}; not re-entered, so a delegate falling back on the agent gets the agent's own values.
     */
    private <V> V askDelegates(java.util.function.Function<ExtEntityDelegate<?>, V> ask, V own) {
        if (arrival != null || askingDelegates) {
            return own;
        }
        askingDelegates = true;
        try {
            for (AgentExtension e : new ArrayList<>(extensions.values())) {
                V answer = e instanceof ExtEntityDelegate ? ask.apply((ExtEntityDelegate<?>) e) : null;
                if (answer != null) {
                    return answer;
                }
            }
            return own;
        } finally {
            askingDelegates = false;
        }
    }

    /** Where the movement under way ends; where the agent stands when it is not moving. */
    public Point getTargetPoint() {
        return arrival == null ? new Point(x, y, z) : new Point(toX, toY, toZ);
    }

    /** Stops a movement under way where the agent is now; no arrival follows. */
    public void stop() {
        if (arrival != null) {
            double cx = getX(), cy = getY(), cz = getZ();
            arrival.cancel();
            arrival = null;
            arrivalCallback = null;
            x = cx;
            y = cy;
            z = cz;
        }
    }
}
