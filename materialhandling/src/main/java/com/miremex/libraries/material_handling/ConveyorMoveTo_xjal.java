package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Block that moves entered agents on the conveyor network to the location
 * returned by location(agent) and holds them until the target is reached.
 */
public class ConveyorMoveTo_xjal<T extends Agent> extends MHLBlock_xjal {
    /**
     * Set by suspend and cleared by resume; while true, attached agents are not on the conveyor
     * network.
     */
    public boolean suspended;
    /**
     * Holds one TargetEntry per agent from the delay's enter event until the agent exits, is
     * removed or is released. addToConveyor, removeFromConveyor and reachTarget look the entry up
     * here, so an agent must be registered before any of them is called. LinkedHashMap keeps
     * insertion order, so suspend and resume visit agents in the order they entered.
     */
    @MireMexCustomSerialization private transient LinkedHashMap<T, ConveyorMoveTo_xjal<T>.TargetEntry> agentEntries = new LinkedHashMap<T, ConveyorMoveTo_xjal<T>.TargetEntry>();

    /*
     * Methods to be overridden
     */
    /**
     * Returns the target location the agent moves to after entering the block.
     */
    public ILocation location(final T agent){
        // Whatever is returned here, null included, is stored as the agent's target by
        // registerEntry without any check.
        return null; // to be defined by code editor
    }

    /**
     * Executes when agent enters this block.
     */
    public void onEnter(final T agent){
        // to be defined by code editor
    }

    /**
     * Executes when agent reaches the provided target.
     */
    public void onTargetReach(final T agent, final ILocation location){
        // to be defined by code editor
    }

    /**
     * Executes on agent at exit event.
     */
    public void onAtExit(final T agent){
        // to be defined by code editor
    }

    /**
     * Executes on agent exit event.
     */
    public void onExit(final T agent){
        // to be defined by code editor
    }

    /**
     * Executes on agent remove event.
     */
    public void onRemove(final T agent){
        // to be defined by code editor
    }

    /**
     * Executes when the agent's movement is cancelled and it leaves
     * through the ccl port.
     */
    public void onCancel(final T agent){
        // to be defined by code editor
    }

    /**
     * Sets all parameters of this object to their default values.
     */
    @Override
    public void setParametersToDefaultValues(){
        super.setParametersToDefaultValues();
    }

    /**
     * Returns information about embedded elements.
     * For internal use only.
     */
    @MireMexInternalCodegenAPI
    @SuppressWarnings("unchecked")
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorMoveTo_xjal.class);

    @MireMexInternalCodegenAPI
    @Override
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return ConveyorMoveTo_xjal.elementDescriptors;
    }

    /**
     * @return name of this element.
     */
    @Override
    public String getNameOf(final Agent element) {
        // Names match the field names of the embedded blocks.
        if (element == delay) { return "delay"; }
        if (element == cclEnter) { return "cclEnter"; }
        return super.getNameOf(element);
    }

    /**
     * @return the animation settings of the element.
     */
    @Override
    public AgentAnimationSettings getAnimationSettingsOf(final Agent element) {
        return super.getAnimationSettingsOf(element);
    }

    /**
     * @return name of the population.
     */
    @Override
    public String getNameOf(final AgentList<?> population) {
        return super.getNameOf(population);
    }

    /**
     * @return the animation settings of the population.
     */
    @Override
    public AgentAnimationSettings getAnimationSettingsOf(final AgentList<?> population) {
        return super.getAnimationSettingsOf(population);
    }

    /**
     * Embedded Delay that holds agents while they move to the target.
     */
    public Delay<T> delay;

    /**
     * Embedded Enter that releases agents through the ccl port.
     */
    public Enter<T> cclEnter;

    /**
     * Delay delegate factory.
     */
    protected Delay<T> createDelay() {
        return new Delay<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(final LoggingType loggingType) {
                // Embedded blocks do not write their own log rows.
                return false;
            }

            /**
             * Executes on agent enter event.
             */
            @Override
            public void onEnter(final T e, final double timeout) {
                ConveyorMoveTo_xjal.this.onDelayEnter(this, e, timeout);
            }

            /**
             * Executes on agent at exit event.
             */
            @Override
            public void onAtExit(final T e) {
                ConveyorMoveTo_xjal.this.onDelayAtExit(this, e);
            }

            /**
             * Executes on agent exit event.
             */
            @Override
            public void onExit(final T e) {
                ConveyorMoveTo_xjal.this.onDelayExit(this, e);
            }

            /**
             * Executes on agent remove event.
             */
            @Override
            public void onRemove(final T e) {
                ConveyorMoveTo_xjal.this.onDelayRemove(this, e);
            }


        };
    }

    /**
     * Configuration logic of Delay
     */
    private void configureDelay(final Delay<T> parent, final TableInput tableData) {
        // MANUAL means agents leave the delay only when stopDelay is called, which happens in
        // reachTarget.
        parent.type = Delay.MANUAL;
        parent.capacity = parent._capacity_DefaultValue_xjal();
        // Maximum capacity is on, so the capacity default does not limit how many agents can be
        // moving at once.
        parent.maximumCapacity = true;
        parent.entityLocation = parent._entityLocation_DefaultValue_xjal();
        parent.pushProtocol = parent._pushProtocol_DefaultValue_xjal();
        // On exit the agent keeps the position it reached on the conveyor rather than returning to
        // its entry location.
        parent.restoreEntityLocationOnExit = false;
        parent.forceStatisticsCollection = parent._forceStatisticsCollection_DefaultValue_xjal();
    }

    /**
     * Speed of Delay
     */
    @MireMexInternalCodegenAPI
    private void setDelaySpeed(final Delay<T> parent, final TableInput tableData) {
        // Speed of the embedded delay, 10 meters per second.
        parent.setSpeed(
            
                                      (10),
                                      
                                MPS
        
                              );

    }

    /**
     * Enter delegate factory.
     */
    protected Enter<T> createEnter() {
        return new Enter<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(final LoggingType loggingType) {
                return false;
            }

            /**
             * Executes when the agent enters.
             */
            @Override
            public void onEnter(final T e) {
                ConveyorMoveTo_xjal.this.onEnterCancel(this, e);
            }


        };
    }

    /**
     * Configuration logic of Enter
     */
    private void configureEnter(final Enter<T> parent, final TableInput tableData) {
        parent.locationType = parent._locationType_DefaultValue_xjal();
        parent.locationXYZInNetwork = parent._locationXYZInNetwork_DefaultValue_xjal();
        parent.addToCustomPopulation = parent._addToCustomPopulation_DefaultValue_xjal();
        parent.pushProtocol = parent._pushProtocol_DefaultValue_xjal();
    }

    /**
     * Extra configuration logic of Enter
     */
    @MireMexInternalCodegenAPI
    private void configureEnterExtra(final Enter<T> parent, final TableInput tableData) {
    }

    /**
     * Delay enter event dispatching logic.
     */
    private void onDelayEnter(final Delay<T> block, final T entity, final double timeout) {
        // Order matters: the user callback runs first, then location(agent) is called while
        // registering, and only then, unless suspended, is the agent put on the conveyor.
        // addToConveyor reads the entry from agentEntries, so it must come after registerEntry.
        onEnter(entity);
        registerEntry(entity);
        if(!suspended) {
            addToConveyor(entity);
        }
    }

    /**
     * Delay atExit event dispatching logic.
     */
    private void onDelayAtExit(final Delay<T> block, final T entity) {
        onAtExit(entity);
    }

    /**
     * Delay exit event dispatching logic.
     */
    private void onDelayExit(final Delay<T> block, final T entity) {
        // The entry is dropped before onExit runs, so in onExit the agent is no longer known to
        // this block and TargetEntry.apply will ignore it.
        unregisterEntry(entity);
        onExit(entity);
    }

    /**
     * Delay remove event dispatching logic.
     */
    private void onDelayRemove(final Delay<T> block, final T entity) {
        // No unregister here; remove(Agent) clears the entry itself before asking the delay to
        // drop the agent.
        onRemove(entity);
    }

    /**
     * Enter onEnter event dispatching logic.
     */
    private void onEnterCancel(final Enter<T> block, final T entity) {
        onCancel(entity);
    }

    /**
     * Register agent entry through this move to target block.
     */
    private void registerEntry(final T agent) {
        final ILocation location = location(agent);
        agentEntries.put(agent, new TargetEntry(location));
    }

    /**
     * Unregister agent entry.
     */
    private void unregisterEntry(final T agent) {
        agentEntries.remove(agent);
    }

    /**
     * Internal. Reach target functionality.
     * NOTE: keep it package protected!
     */
    void reachTarget(final T agent) {
        // Steps must stay in this order. The conveyor lookup and the location lookup both need the
        // entry, and stopDelay makes the agent exit, which unregisters it. After that,
        // agentEntries.get would return null.
        removeFromConveyor(agent);
        onTargetReach(agent, agentEntries.get(agent).getLocation());
        delay.stopDelay(agent);
    }

    /**
     * Internal. Add agent to conveyor network
     * NOTE: keep it package protected!
     */
    void addToConveyor(final T agent) {
        // Registers the entry as the agent's command and starts its movement; resume calls this
        // again for each attached agent.
        CommandRegistry.get(agent).add(agentEntries.get(agent));
        MaterialItemExtension.ext(agent).getPathController().cancelCellEntry(agent);
    }

    /**
     * Internal. Remove agent from conveyor network
     * NOTE: keep it package protected!
     */
    void removeFromConveyor(final T agent) {
        // Counterpart of addToConveyor, using the same entry, so it must run before
        // unregisterEntry.
        CommandRegistry.get(agent).remove(agentEntries.get(agent));
        MaterialItemExtension.ext(agent).getPathController().scheduleCellEntry(agent);
    }

    /**
     * Remove agent from block, canceling its move to
     * the target and removing it from the delay.
     */
    @Override
    public Agent remove(final Agent agent) {
        // Agents without an entry are not held here; null tells the caller nothing was removed.
        if(!agentEntries.containsKey(agent)) {
            return null;
        }

        // Taken off the conveyor while the entry still exists, because removeFromConveyor looks it
        // up.
        removeFromConveyor((T)agent);
        unregisterEntry((T)agent);
        return delay.remove(agent);
    }

    /**
     * Releases agent from this move to block, cancels its move to
     * and passes it to the ccl output.
     */
    void releaseAgent(final Agent agent) {
        // Unknown agents are ignored, so releasing the same agent twice has no effect.
        if(!agentEntries.containsKey(agent)) {
            return;
        }

        removeFromConveyor((T)agent);
        unregisterEntry((T)agent);

        // A registered agent is expected to still be in the delay; if it is not, the state is
        // inconsistent and an exception is thrown.
        if(delay.remove(agent) == null) {
            throw new RuntimeException();
        }

        // Passing the agent to cclEnter fires its onEnter, which calls onCancel, and then sends
        // the agent out through the ccl port.
        cclEnter.take(agent);
    }

    /**
     * Clears all agents from this move to block
     */
    void clearAgents() {
        // Ends only because each releaseAgent takes the last agent out of the delay, so every
        // agent held by the delay must have an entry. An empty delay does nothing.
        while(delay.size() != 0) {
            releaseAgent(delay.get(delay.size() - 1));
        }
    }

    /**
     * Suspends the block, removing all attached agents
     * from the conveyor network.
     */
    void suspend() {
        // Repeated calls are no-ops, so agents are not taken off the conveyor twice.
        if(suspended) {
            return;
        }

        suspended = true;

        for(final Map.Entry<T, ConveyorMoveTo_xjal<T>.TargetEntry> entry : agentEntries.entrySet()) {
            // Detached entries are skipped, both here and in resume.
            if(!entry.getValue().detached) {
                removeFromConveyor(entry.getKey());
            }
        }
    }

    /**
     * Resumes the block, if it is suspended, adding all attached
     * agents back to the conveyor network.
     */
    void resume() {
        // Resume without a prior suspend does nothing, so movement is not started twice.
        if(!suspended) {
            return;
        }

        for(final Map.Entry<T, ConveyorMoveTo_xjal<T>.TargetEntry> entry : agentEntries.entrySet()) {
            if(!entry.getValue().detached) {
                addToConveyor(entry.getKey());
            }
        }

        // The flag is cleared only after all attached agents are back on the conveyor.
        suspended = false;
    }

    /**
     * @return whether this object has any user controlled presentation
     */
    @MireMexInternalCodegenAPI
    @Override
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    /**
     * @return whether this embedded agent has any user controlled presentation
     */
    @MireMexInternalCodegenAPI
    @Override
    public boolean isEmbeddedAgentPresentationVisible(final Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    // BEGIN ACTIVE OBJECT ICON

    /**
     * Internal field. Do not use it.
     */
    protected ShapeRectangle bodyRectangle;
    protected ShapeOval leftWheel;
    protected ShapeOval rightWheel;
    protected ShapeLine axle;
    protected ShapeOval hub;
    protected ShapeLine pin;
    protected ShapePolyLine arrow;

    // shape group
    protected ShapeGroup iconGroup;

    @MireMexInternalCodegenAPI
    protected static final int PRIMARY_PORT_INDEX = 0;

    // element ids
    @MireMexInternalCodegenAPI
    protected static final int BODY_RECTANGLE_ID = 2;
    @MireMexInternalCodegenAPI
    protected static final int LEFT_WHEEL_ID = 3;
    @MireMexInternalCodegenAPI
    protected static final int RIGHT_WHEEL_ID = 4;
    @MireMexInternalCodegenAPI
    protected static final int AXLE_ID = 5;
    @MireMexInternalCodegenAPI
    protected static final int HUB_ID = 6;
    @MireMexInternalCodegenAPI
    protected static final int PIN_ID = 7;
    @MireMexInternalCodegenAPI
    protected static final int ARROW_ID = 8;
    @MireMexInternalCodegenAPI
    protected static final int ICON_GROUP_ID = 9;
    @MireMexInternalCodegenAPI
    protected static final int MAIN_LEVEL_ID = 10;

    // point lists
   @MireMexInternalCodegenAPI
    protected static final double[] polyX() {
        // With polyY, the arrow points are (0,0), (4,4) and (0,8), an open chevron pointing right.
        return
            new double[] {
            0,
            (4),
            0
        };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] polyY() {
        return
            new double[] {
            0,
            (4),
            (8)
        };
    }


    @MireMexInternalCodegenAPI
    protected static final double[] polyZ() {
        return
            new double[] {
            0,
            0,
            0
        };
    }



    // END ACTIVE OBJECT ICON


    protected Level mainLevel;

    /**
     * Internal. Adds elements to the main level.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        final LevelElement[] elements = {
        };
        mainLevel.addAll(elements);
    }

    /**
     * The level structure. For internal use only.
     */
    private Level[] levels;

    @Override
    public Level[] getLevels() {
        return levels;
    }

    /**
     * Internal. Creates shapes.
     */
    @MireMexInternalCodegenAPI
    private void createShapes() {
        // object's top-level shapes
        bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true,
            (180), // x
            (-215), // y
            0, // z
            0, // rotation, deg
            null, // fill
            UtilitiesColor.purple, // line
            (40), // width
            (30), // height
            (10), // transparency, %
            (1), // line width, mm
            LINE_STYLE_SOLID
        );
        leftWheel = new ShapeOval(SHAPE_DRAW_2D, true,
            (-11), // x
            (5), // y
            0, // z
            0, // rotation, deg
            UtilitiesColor.white, // fill
            null, // line
            (3), // width
            (3), // height
            (10), // transparency, %
            (2), // line width, mm
            LINE_STYLE_SOLID
        );
        rightWheel = new ShapeOval(SHAPE_DRAW_2D, true,
            (9), // x
            (5), // y
            0, // z
            0, // rotation, deg
            UtilitiesColor.white, // fill
            null, // line
            (3), // width
            (3), // height
            (10), // transparency, %
            (2), // line width, mm
            LINE_STYLE_SOLID
        );
        axle = new ShapeLine(SHAPE_DRAW_2D, true,
            (-11), // x
            (2), // y
            0, // z
            UtilitiesColor.white, // line
            (20), // length
            0, // rotation, deg
            0, // yaw
            (2), // line width, mm
            (10), // transparency, %
            LINE_STYLE_SOLID
        );
        hub = new ShapeOval(SHAPE_DRAW_2D, true,
            (-8), // x
            (-3), // y
            0, // z
            0, // rotation, deg
            null, // fill
            UtilitiesColor.white, // line
            (2.5), // width
            (2.5), // height
            (10), // transparency, %
            (1), // line width, mm
            LINE_STYLE_SOLID
        );
        pin = new ShapeLine(SHAPE_DRAW_2D, true,
            (-3), // x
            (-7), // y
            0, // z
            UtilitiesColor.white, // line
            (8), // length
            0, // rotation, deg
            0, // yaw
            (2), // line width, mm
            (10), // transparency, %
            LINE_STYLE_SOLID
        );
        arrow = new ShapePolyLine(SHAPE_DRAW_2D, true,
            (5), // x
            (-11), // y
            0, // z
            UtilitiesColor.white, // line
            null, // fill
            3, // npoints, 2 or 3
            polyX(),  // x coordinates
            polyY(),  // y coordinates
            polyZ(),  // z coordinates
            false, // closed path?
            (10), // transparency, %
            (2), // line width, mm
            LINE_STYLE_SOLID
        );
    }

    /**
     * Icon generation
     */
    @MireMexInternalCodegenAPI
    private void createShapeGroup() {
        // Group origin is (201, -199), about the centre of the body rectangle, which spans x
        // 180..220 and y -215..-185. Shape coordinates inside the group are relative to this
        // point.
        iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true,
            (180+21), // x
            (-215+16), // y
            0, // z
            0, // rotation, deg
            leftWheel, rightWheel, axle, hub, pin, arrow
        );

    }
    @MireMexInternalCodegenAPI
    private void afterCreate() {
    }

    /**
     * Internal. Creates and initializes levels hierarchy
     */
    private void createLevels() {
        // create levels
        mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);

        // set up levels' hierarchy
        levels = (Level[]) UtilitiesArray.concatenateArrays(
            super.getLevels(),
            new Level[] { mainLevel }
        );

        // create shapes
        createShapes();
    }


    /**
     * Internal.
     * @return top-level presentation group
     */
    @MireMexInternalCodegenAPI
    @Override
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    /**
     * Internal.
     * @return model elements group
     */
    @MireMexInternalCodegenAPI
    @Override
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    /**
     * @return Name of the specified port.
     */
    @MireMexInternalCodegenAPI
    @Override
    public String getNameOf(final Port<?, ?> port) {
        if (port == in) { return "in"; }
        if (port == out) { return "out"; }
        if (port == ccl) { return "ccl"; }
        return super.getNameOf(port);
    }

    public ConveyorMoveTo_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorMoveTo_xjal> agentList) {
        super(engine, owner, agentList);
        // Also called from instantiateBaseStructure_xjal, so the delegates, levels and cached
        // owners are rebuilt there too.
        initializeDelegates();
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // The cached station references depend on the owner, so they are refreshed whenever the
        // owner changes.
        updateConveyorOwners();
    }

    /**
     * For internal use only
     */
    @MireMexInternalCodegenAPI
    @Override
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initializeDelegates();
    }

    @MireMexInternalCodegenAPI
    private void initializeDelegates() {
        delay = createDelay();
        cclEnter = createEnter();

        createLevels();

        updateConveyorOwners();
    }

    @MireMexInternalCodegenAPI
    private void updateConveyorOwners() {
        // Each field is null unless the current owner is of that type.
        conveyorSimpleBatchStation_xjal = get_ConveyorSimpleBatchStation_xjal();
        conveyorSimpleAsyncStation_xjal = get_ConveyorSimpleAsyncStation_xjal();
    }

    /**
     * Default constructor.
     **/
    public ConveyorMoveTo_xjal() {
        super();
    }

    /**
     * Internal method. Do not use it.
     */
    @MireMexInternalCodegenAPI
    private void prepareShapes(){
    }

    /**
     * Internal method. Do not use it.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void doCreate() {
        super.doCreate();

        prepareShapes();

        // initialize variables
        setupVariables();

        // create and initialize icon (shape group)
        createShapeGroup();
        addLevelElements();
        mainLevel.initialize();

        // presentation
        presentation.initialize_xjal(false, false, new Object[] {mainLevel});
        prepareShapes();
        icon.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorMoveTo_xjal.icon", "modelElementDescriptors"), true, true,
            new Object[] {
                bodyRectangle, iconGroup
            });
        // Icon offset (180, -210): left edge of the body rectangle and 5 below its top.
        icon.setIconOffsets(
            (180), // x
            (-215+5) // y
        );

        // modeling

        configureDelay(this.delay, (TableInput)null);
        setDelaySpeed(this.delay, (TableInput)null);

        // Parameters must be configured before createAsEmbedded, which creates the block with
        // these values.
        this.delay.createAsEmbedded();
        configureEnter(this.cclEnter, (TableInput)null);
        configureEnterExtra(this.cclEnter, (TableInput)null);

        this.cclEnter.createAsEmbedded();
        // The outer ports are mapped to the embedded blocks: in and out go through the delay, and
        // ccl is fed only by cclEnter.
        this.in.map(this.delay.in);
        this.out.map(this.delay.out);
        this.ccl.map(this.cclEnter.out);

        setupInitialConditions_xjal(ConveyorMoveTo_xjal.class);

        afterCreate();

    }

    /**
     * Internal method. Do not use it.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void doStart() {
        super.doStart();
        // Embedded blocks start only after the parent has started.
        this.delay.startAsEmbedded();
        this.cclEnter.startAsEmbedded();
    }

    /**
     * Internal method. Do not use it.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        setupVariables();
    }

    @MireMexInternalCodegenAPI
    private void setupVariables() {
    }



    // BEGIN CONVEYOR HELPERS

    /**
     * Returns the owner if it is a Convey, otherwise null.
     */
    public Convey get_Convey() {
        final Agent owner = getOwner();
        return (owner instanceof Convey) ? (Convey)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorTurntableController_xjal, otherwise null.
     */
    public ConveyorTurntableController_xjal get_ConveyorTurntableController_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorTurntableController_xjal) ? (ConveyorTurntableController_xjal)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorTurnStationController_xjal, otherwise null.
     */
    public ConveyorTurnStationController_xjal get_ConveyorTurnStationController_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorTurnStationController_xjal) ? (ConveyorTurnStationController_xjal)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorTransferTableController_xjal, otherwise null.
     */
    public ConveyorTransferTableController_xjal get_ConveyorTransferTableController_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorTransferTableController_xjal) ? (ConveyorTransferTableController_xjal)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorMergeController_xjal, otherwise null.
     */
    public ConveyorMergeController_xjal get_ConveyorMergeController_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorMergeController_xjal) ? (ConveyorMergeController_xjal)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorSimpleBatchStation_xjal, otherwise null.
     */
    public ConveyorSimpleBatchStation_xjal get_ConveyorSimpleBatchStation_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorSimpleBatchStation_xjal) ? (ConveyorSimpleBatchStation_xjal)owner : null;
    }

    /**
     * Returns the owner if it is a ConveyorSimpleAsyncStation_xjal, otherwise null.
     */
    public ConveyorSimpleAsyncStation_xjal get_ConveyorSimpleAsyncStation_xjal() {
        final Agent owner = getOwner();
        return (owner instanceof ConveyorSimpleAsyncStation_xjal) ? (ConveyorSimpleAsyncStation_xjal)owner : null;
    }

    /**
     * Returns the ConveyorSystem_xjal of the first owner that provides one, or null.
     */
    public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
        // Owners are tried in a fixed order: turntable, turn station, transfer table, merge, batch
        // station, async station. The first non-null system wins. A matching owner that returns
        // null does not stop the search.
        final ConveyorTurntableController_xjal turntableController = this.get_ConveyorTurntableController_xjal();
        if (turntableController != null) {
            final ConveyorSystem_xjal ret = turntableController.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorTurnStationController_xjal turnStationController = this.get_ConveyorTurnStationController_xjal();
        if (turnStationController != null) {
            final ConveyorSystem_xjal ret = turnStationController.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorTransferTableController_xjal transferTableController = this.get_ConveyorTransferTableController_xjal();
        if (transferTableController != null) {
            final ConveyorSystem_xjal ret = transferTableController.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorMergeController_xjal mergeController = this.get_ConveyorMergeController_xjal();
        if (mergeController != null) {
            final ConveyorSystem_xjal ret = mergeController.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorSimpleBatchStation_xjal batchStation = this.get_ConveyorSimpleBatchStation_xjal();
        if (batchStation != null) {
            final ConveyorSystem_xjal ret = batchStation.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorSimpleAsyncStation_xjal asyncStation = this.get_ConveyorSimpleAsyncStation_xjal();
        if (asyncStation != null) {
            final ConveyorSystem_xjal ret = asyncStation.get_ConveyorSystem_xjal();
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Kept as references for custom serialization and recomputed by updateConveyorOwners.
     */
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE) public transient ConveyorSimpleBatchStation_xjal conveyorSimpleBatchStation_xjal;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE) public transient ConveyorSimpleAsyncStation_xjal conveyorSimpleAsyncStation_xjal;

    /**
     * Returns the MHLSettings of the first owner that provides one, or null.
     */
    public MHLSettings get_MHLSettings() {
        // Same search order as get_ConveyorSystem_xjal.
        final ConveyorTurntableController_xjal turntableController = this.get_ConveyorTurntableController_xjal();
        if (turntableController != null) {
            final MHLSettings ret = turntableController.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorTurnStationController_xjal turnStationController = this.get_ConveyorTurnStationController_xjal();
        if (turnStationController != null) {
            final MHLSettings ret = turnStationController.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorTransferTableController_xjal transferTableController = this.get_ConveyorTransferTableController_xjal();
        if (transferTableController != null) {
            final MHLSettings ret = transferTableController.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorMergeController_xjal mergeController = this.get_ConveyorMergeController_xjal();
        if (mergeController != null) {
            final MHLSettings ret = mergeController.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorSimpleBatchStation_xjal batchStation = this.get_ConveyorSimpleBatchStation_xjal();
        if (batchStation != null) {
            final MHLSettings ret = batchStation.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        final ConveyorSimpleAsyncStation_xjal asyncStation = this.get_ConveyorSimpleAsyncStation_xjal();
        if (asyncStation != null) {
            final MHLSettings ret = asyncStation.get_MHLSettings();
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    // END CONVEYOR HELPERS

    /**
     * For utility purpose only.
     */
    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> embeddedObjects = super.getEmbeddedObjects();
        // The parent may return null; a new list is created so the two embedded blocks are always
        // reported.
        if (null == embeddedObjects) {
            embeddedObjects = new LinkedList<Object>();
        }
        embeddedObjects.add(delay);

        embeddedObjects.add(cclEnter);

        return embeddedObjects;
    }

    @Override
    public AgentList<? extends ConveyorMoveTo_xjal> getPopulation(){
        return (AgentList<? extends ConveyorMoveTo_xjal>)super.getPopulation();
    }

    @Override
    public List<? extends ConveyorMoveTo_xjal> agentsInRange(double range){
        return (List<? extends ConveyorMoveTo_xjal>)super.agentsInRange(range);
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(final LoggingType loggingType) {
        return false;
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onDestroy() {
        this.in.onDestroy();
        this.out.onDestroy();
        this.ccl.onDestroy();

        // Ports are destroyed first, then the embedded blocks, then the parent.
        this.delay.onDestroy();
        this.cclEnter.onDestroy();

        super.onDestroy();
    }

    @MireMexInternalCodegenAPI
    @Override
    public void doFinish() {
        super.doFinish();
        this.delay.doFinish();
        this.cclEnter.doFinish();
    }

    // ports

    /**
     * Input for agents to be moved to their target location.
     */
    public Port<Object, Object> in = new Port<>(this);

    /**
     * Output for agents that have reached their target.
     */
    public Port<Object, Object> out = new Port<>(this);

    /**
     * Output for agents whose movement was cancelled.
     */
    public Port<Object, Object> ccl = new Port<>(this);


    /**
     * Internal class to handle agents arrived to target position
     */
    private class TargetEntry extends MoveToCommand {
        /**
         * Only read by suspend and resume; no shown code sets it to true.
         */
        private boolean detached = false;

        private TargetEntry(ILocation location) { super(location); }

        /**
         * The guard makes a command that fires after the agent was removed or released do nothing,
         * instead of stopping a delay that no longer holds it.
         */
        @Override void apply(Agent agent) {
            // mark reached
            if(agentEntries.containsKey(agent)) {
                reachTarget((T)agent);
            }
        }
    }
}
