/*
 * Routes agents through a conveyor node so that agents from a maximum-priority incoming path pass
 * straight through, while others wait until no competing item is about to reach the node. Agents
 * arriving at in go to the isMainQueue select block. If their source path has maximum priority,
 * they take mainQueue to out; otherwise they enter priorityQueue, ordered by source path priority,
 * and then the priorityQueueBlocker hold, whose condition is true while isPathClear finds a
 * competing item close to the node. build registers a listener on each incoming path controller
 * and adds the node's crossing time to transferTime, which sets how near a competing item counts
 * as close. The blocker's conditions are recalculated whenever mainQueue gains or loses an agent,
 * and when an item enters an incoming path while mainQueue is empty.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConveyorNodePriorityQueue_xjal<T extends Agent> extends MHLBlock_xjal {

    /**
     * Default for node is null, so after setParametersToDefaultValues the block has no node until
     * one is assigned; build iterates the node's incoming paths and so needs one set first.
     */
    @MireMexInternalCodegenAPI
    public ConveyorNode<?> _node_DefaultValue_xjal() {
        return null;
    }

    /**
     * The conveyor node this block controls; build reads its incoming paths and, for a transfer
     * table or turntable, its first transition. Assigning this field directly skips onNodeChanged
     * and onChange, which only set_node triggers.
     */
    public ConveyorNode<?> node;

    /**
     * Assigning the same reference returns early with no callbacks. Otherwise the field is updated
     * first, so onNodeChanged sees the new node in the field and the previous one as its argument,
     * and onChange runs after it.
     */
    public void set_node(ConveyorNode<?> newNode) {
        if( newNode == node ) return;
        ConveyorNode<?> previousNode = node;
        node = newNode;
        onNodeChanged( previousNode );
        onChange();
    }

    /**
     * Re-runs the change hook with the current node passed as the previous value, letting an
     * override of onNodeChanged rebuild node-dependent state without the node changing.
     */
    protected void refreshNode() {
        onNodeChanged(node);
    }

    /**
     * Empty here, so in this class a node change has no effect beyond the field and onChange.
     */
    @MireMexInternalCodegenAPI
    protected void onNodeChanged(ConveyorNode<?> was) {
    }

    /**
     * Returns the conveyor path the given agent comes from.
     *
     * @param agent an agent which enters or leaves the node.
     * @return conveyor path associated with the agent.
     */
    public ConveyorPath sourcePath(T agent) {
        // Returns null here, yet computePriority and hasMaximumPriority call methods on the
        // result, so any agent routed through this block needs an override that returns its real
        // incoming path.
        return null;
    }

    /**
     * Called from isMainQueue's onEnter, so it fires for every agent arriving at in, whichever
     * queue it is then sent to.
     */
    public void onEnter(T agent) {
    }

    /**
     * Called when an agent leaves mainQueue or priorityQueue; for a lower-priority agent the
     * latter is its move into priorityQueueBlocker, not its departure through out.
     */
    public void onExit(T agent) {
    }

    /**
     * Called from the onRemove callbacks of both queues.
     */
    public void onRemove(T agent) {
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        // Plain assignment, so resetting to defaults triggers neither onNodeChanged nor onChange.
        node = _node_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object v, boolean changeStateVariables) {
        switch (name){
            case "node": {
                // With changeStateVariables true the new node goes through set_node and its
                // callbacks; otherwise it is stored silently. The cast throws ClassCastException
                // if v is not a ConveyorNode, while null passes.
                if (changeStateVariables)
                    set_node((ConveyorNode<?>) v);
                else
                    node = (ConveyorNode<?>)v;
                // Returning true reports the name as handled here; any other name falls through to
                // the superclass.
                return true;
            }
        }
        return super.setParameter(name, v, changeStateVariables);
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name){
            // Unchecked cast to the caller's type parameter, so a type mismatch surfaces only
            // where the caller uses the result.
            case "node": return (T)node;
        }
        return super.getParameter(name);
    }

    @Override
    public String[] getParameterNames() {
        String[] _result;
        // Built once from the superclass names plus node, then cached in a static field shared by
        // every instance; later calls return that same array object.
        if( parameterNames == null ) {
            List<String> _params = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            _params.add("node");
            _result = _params.toArray(new String[_params.size()]);
            parameterNames = _result;
        } else {
            _result = parameterNames;
        }
        return _result;
    }

    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    /**
     * Computed once when the class is initialised and returned by getElementDesciptors for every
     * instance.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorNodePriorityQueue_xjal.class );

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public String getNameOf(Agent agent) {
        // Embedded blocks are matched by reference; any other agent is named by the superclass.
        if( agent == priorityQueue ) {
            return "priorityQueue";
        }
        if( agent == mainQueue ) {
            return "mainQueue";
        }
        if( agent == isMainQueue ) {
            return "isMainQueue";
        }
        if( agent == priorityQueueBlocker ) {
            return "priorityQueueBlocker";
        }
        return super.getNameOf(agent);
    }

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

    /** Embedded objects */
    public Queue<T> priorityQueue;
    /**
     * Holds agents from a maximum-priority path; its out is mapped to out, and each enter, exit or
     * remove recalculates the blocker's conditions.
     */
    public Queue<T> mainQueue;
    /**
     * Routing switch: a true condition sends the agent through outT to mainQueue, false through
     * outF to priorityQueue.
     */
    public SelectOutput<T> isMainQueue;
    /**
     * Gate between priorityQueue and out; this class calls its recalculateConditions from
     * mainQueue's callbacks and from the path listener.
     */
    public Hold<T> priorityQueueBlocker;
    /**
     * Anonymous Queue whose priority is taken from the agent's source path; with QUEUING_PRIORITY
     * set in configurePriorityQueue, these values order the waiting agents. Exit and remove are
     * forwarded to the hooks, and database logging is off.
     */
    protected Queue<T> createPriorityQueue(){
        return new Queue<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType outputType) {
                return false;
            }
            public double priority(T agent) {
                return computePriority(this, agent);
            }
            public void onExit(T agent) {
                handleExit(this, agent);
            }
            public void onRemove(T agent) {
                handleRemove(this, agent);
            }
        };
    }
    private void configurePriorityQueue(final Queue<T> _obj, TableInput table) {
        _obj.capacity = _obj._capacity_DefaultValue_xjal();
        _obj.maximumCapacity = true;
        _obj.entityLocation = _obj._entityLocation_DefaultValue_xjal();
        // Priority queuing is what makes priority(agent), and so computePriority, order this
        // queue; all other settings stay at their defaults apart from maximumCapacity.
        _obj.queuing = Queue.QUEUING_PRIORITY;
        _obj.enableTimeout = _obj._enableTimeout_DefaultValue_xjal();
        _obj.enablePreemption = _obj._enablePreemption_DefaultValue_xjal();
        _obj.restoreEntityLocationOnExit = _obj._restoreEntityLocationOnExit_DefaultValue_xjal();
        _obj.forceStatisticsCollection = _obj._forceStatisticsCollection_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void setPriorityQueueSpeed(final Queue<T> _obj, TableInput table) {
        // 10 metres per second, the same speed given to all four embedded blocks.
        _obj.setSpeed(10.0, MPS);
    }
    /**
     * Anonymous Queue that recalculates the blocker on every enter, exit and remove. Exit and
     * remove also reach the hooks, but onEnter is not forwarded, since isMainQueue already fired
     * it for this agent.
     */
    protected Queue<T> createMainQueue(){
        return new Queue<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType outputType) {
                return false;
            }
            public void onEnter(T agent) {
                recalcBlockerOnEnter(this, agent);
            }
            public void onExit(T agent) {
                recalcBlockerOnExit(this, agent);
            }
            public void onRemove(T agent) {
                recalcBlockerOnRemove(this, agent);
            }
        };
    }
    private void configureMainQueue(final Queue<T> _obj, TableInput table) {
        _obj.capacity = _obj._capacity_DefaultValue_xjal();
        _obj.maximumCapacity = true;
        _obj.entityLocation = _obj._entityLocation_DefaultValue_xjal();
        // Unlike priorityQueue, this queue keeps the default queuing mode.
        _obj.queuing = _obj._queuing_DefaultValue_xjal();
        _obj.enableTimeout = _obj._enableTimeout_DefaultValue_xjal();
        _obj.enablePreemption = _obj._enablePreemption_DefaultValue_xjal();
        _obj.restoreEntityLocationOnExit = _obj._restoreEntityLocationOnExit_DefaultValue_xjal();
        _obj.forceStatisticsCollection = _obj._forceStatisticsCollection_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void setMainQueueSpeed(final Queue<T> _obj, TableInput table) {
        _obj.setSpeed(10.0, MPS);
    }
    /**
     * Anonymous SelectOutput that routes by hasMaximumPriority and forwards every arrival to the
     * onEnter hook.
     */
    protected SelectOutput<T> createIsMainQueue(){
        return new SelectOutput<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType outputType) {
                return false;
            }
            public boolean condition(T agent) {
                return hasMaximumPriority(this, agent);
            }
            public void onEnter(T agent) {
                handleEnter(this, agent);
            }
        };
    }
    private void configureSelectOutput(final SelectOutput<T> _obj, TableInput table) {
        // The condition's boolean picks the branch directly rather than being read as a
        // probability.
        _obj.conditionIsProbabilistic = false;
    }
    @MireMexInternalCodegenAPI
    private void setSelectOutputSpeed(final SelectOutput<T> _obj, TableInput table) {
        _obj.setSpeed(10.0, MPS);
    }
    protected Hold<T> createBlocker(){
        return new Hold<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType outputType) {
                return false;
            }
            public boolean condition(T agent) {
                // The qualified call names the enclosing block's isBlocked explicitly from inside
                // the anonymous Hold.
                return ConveyorNodePriorityQueue_xjal.this.isBlocked(this, agent);
            }
        };
    }
    private void configureBlocker(final Hold<T> _obj, TableInput table) {
        // Conditional mode makes the hold depend on condition; the self-block count and initial
        // blocked state keep their defaults.
        _obj.mode = Hold.CONDITIONAL;
        _obj.nEntitiesForSelfBlock = _obj._nEntitiesForSelfBlock_DefaultValue_xjal();
        _obj.initiallyBlocked = _obj._initiallyBlocked_DefaultValue_xjal();
    }
    @MireMexInternalCodegenAPI
    private void setBlockerSpeed(final Hold<T> _obj, TableInput table) {
        _obj.setSpeed(10.0, MPS);
    }
    
    private double computePriority(Queue<T> _obj, T agent) {
        // Priority comes from the agent's source path, and the agent is passed along, so agents
        // from the same path may still differ if that path's priority depends on the agent.
        return sourcePath(agent).priority(agent);
    }
    
    private void handleExit(Queue<T> _obj, T agent) {
        onExit(agent);
    }
    
    private void handleRemove(Queue<T> _obj, T agent) {
        onRemove(agent);
    }
    
    private void recalcBlockerOnEnter(Queue<T> _obj, T agent) {
        // Each mainQueue entry rechecks the blocker; the exit and remove variants below also fire
        // the hooks, after the recheck.
        priorityQueueBlocker.recalculateConditions();
    }
    
    private void recalcBlockerOnExit(Queue<T> _obj, T agent) {
        priorityQueueBlocker.recalculateConditions();
        onExit(agent);
    }
    
    private void recalcBlockerOnRemove(Queue<T> _obj, T agent) {
        priorityQueueBlocker.recalculateConditions();
        onRemove(agent);
    }
    
    private boolean hasMaximumPriority(SelectOutput<T> _obj, T agent) {
        // True sends the agent to mainQueue, so it never passes through the blocker.
        return sourcePath(agent).isMaximumPriority();
    }
    private void handleEnter(SelectOutput<T> _obj, T agent) {
        onEnter(agent);
    }
    private boolean isBlocked(Hold<T> _obj, T agent) {
        // True while some competing item is close to the node, per isPathClear.
        return !isPathClear(agent);
    }
    
    /**
     * Seconds an item needs to cross the node. initVariables sets it to 1.0, build adds the
     * node-specific time, and isPathClear multiplies it by a path's maximum speed to get a
     * distance.
     */
    private double transferTime;
    @MireMexCustomSerialization
    private transient ArrayList<ConveyorPathController_xjal> pathControllers = new ArrayList<>();
    
    @Override void build(){
        super.build();
        // Each incoming path's controller gets the shared listener, so an arrival on any incoming
        // path can trigger a blocker recheck.
        for( ConveyorPath path : node.getIncomingPaths() ){
            ConveyorPathController_xjal controller = getSettings().getPathController(path);
            controller.addItemListener(listener);
            pathControllers.add(controller);
        }
        // time an item needs to cross the node: switching delay plus a double pass of the first transition
        if( node instanceof ConveyorTransferTable) {
            ConveyorTransferTable transferTable = (ConveyorTransferTable) node;
            transferTime += transferTable.getSwitchingDelay(SECOND);
            if (!transferTable.getTransitions().isEmpty()) {
                ConveyorPath p = (ConveyorPath) transferTable.getTransitions().get(0);
                // Example: base 1.0 s, switching delay 0.5 s, first transition 1 m at 2 m/s gives
                // 1.0 + 0.5 + 2.0 / 2 = 2.5 s.
                double length = 2.0 * p.length(METER);
                double speed = p.getMaxSpeed(MPS);
                // A maximum speed of zero is replaced with 1 m/s, so the division gives the
                // doubled length as seconds instead of infinity.
                if (speed == 0.0)
                    speed = 1.0;
                transferTime += length / speed;
            }
        }
        else
            if( node instanceof ConveyorTurntable ){
                ConveyorTurntable turntable = (ConveyorTurntable) node;
                if( !turntable.getTransitions().isEmpty() ){
                    ConveyorPath p = (ConveyorPath) turntable.getTransitions().get(0);
                    double length = 2.0 * p.length(METER);
                    double speed = p.getMaxSpeed(MPS);
                    if( speed == 0.0 )
                        speed = 1.0;
                    transferTime += length / speed;
                }
            }
    }
    
    @Override
    public Agent remove(Agent agent) {
        // mainQueue is tried first and priorityQueue only if that returns null; an agent held in
        // the blocker or select block is not found, and null is returned.
        return mainQueue.remove(agent) != null || priorityQueue.remove(agent) != null ? agent : null;
    }

    public void recalculatePriorities() {
        // Call after path priorities change so agents already waiting in priorityQueue are
        // reordered by the current values.
        priorityQueue.sortAgents();
    }
    
    /**
     * Listener shared by all incoming path controllers that links conveyor arrivals to the
     * blocker.
     */
    class MainQueueEmptyListener implements ConveyorItemListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void onItemEnter(ConveyorPathController_xjal source, ConveyorItem item) {
            // Rechecks only while mainQueue is empty; while it holds agents, each of their exits
            // already recalculates the blocker.
            if( mainQueue.size() == 0 ){
                priorityQueueBlocker.recalculateConditions();
            }
        }
    }
    
    @MireMexCustomSerialization
    private transient ConveyorNodePriorityQueue_xjal<T>.MainQueueEmptyListener listener;
    
    /**
     * Skips the agent's own path and empty paths, and checks only the head item of each other
     * path. That item blocks when its path has maximum priority or a higher priority value than
     * the agent and it lies within the clear distance of the path end. Example: transferTime 2.5 s
     * and max speed 0.4 m/s give 1 m, so on a 5 m path a front offset above 4 m returns false.
     */
    boolean isPathClear(Agent agent) {
        // The agent's path is read through its material-item extension, so the agent must
        // currently be a conveyor item with a path controller.
        ConveyorPath agentPath = MaterialItemExtension.ext(agent).getConveyorItem().getPathController().markup;
        double priority = agentPath.priority(agent);
        for( ConveyorPathController_xjal controller : pathControllers ){
            ConveyorPath path = controller.markup;
            if( path != agentPath && !controller.items.isEmpty() ) {
                ConveyorItem item = (ConveyorItem) controller.items.getHead();
                // Equal priority does not block; only a strictly higher value on the competing
                // path, or a maximum-priority path, does.
                if( path.isMaximumPriority() || priority < path.priority(item.getAgent()) ) {
                    double clearDistance = transferTime * path.getMaxSpeed(MPS);
                    if( item.getFrontOffset() > path.length(METER) - clearDistance ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    boolean queuesEmpty() {
        // True only when neither queue holds an agent; agents waiting in the blocker are not
        // counted.
        return mainQueue.size() == 0 && priorityQueue.size() == 0 ? true : false;
    }

    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

    protected ShapeRectangle bodyShape;
    protected ShapePolyLine arrowShape;
    protected ShapeLine shapeLineRight;
    protected ShapeLine shapeLineLeft;
    protected Level mainLevel;
    /**
     * Superclass levels followed by mainLevel, built in createLevels and returned as is by
     * getLevels.
     */
    private Level[] levels;

    /** 
     * Input port.
     */
    public Port<Object, Object> in = new Port<Object, Object>(this);

    /** 
     * Output port. This port is an exit point for an agent after it leaves the node.
     */
    public Port<Object, Object> out = new Port<Object, Object>(this);

    /**
     * Puts the view areas of this agent into the given map.
     *
     * @return number of view areas
     */
    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> _c) {
        // A null map is skipped but still counted, so the result is this class's one view area
        // plus the superclass count.
        if( _c != null ) {
            _c.put("_origin_VA", _origin_VA);
        }
        int _result = 0;
        _result += super.getViewAreas(_c);
        return 1 + _result;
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
    protected static final double[] polyLineXs() {
        // Read by index alongside polyLineYs and polyLineZs, these give arrowShape's four vertices
        // (0,0), (18,0), (18,9), (0,9), all at z 0.
        return new double[]{0, 18, 18, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] polyLineYs() {
        return new double[]{0, 0, 9, 9};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] polyLineZs() {
        return new double[]{0, 0, 0, 0};
    }

    @MireMexInternalCodegenAPI protected static final int SLOT_A=0x0;
    @MireMexInternalCodegenAPI protected static final int SLOT_B=0x2;
    @MireMexInternalCodegenAPI protected static final int SLOT_C=0x3;
    @MireMexInternalCodegenAPI protected static final int SLOT_D=0x4;
    @MireMexInternalCodegenAPI protected static final int SLOT_E=0x5;
    @MireMexInternalCodegenAPI protected static final int SLOT_F=0x6;

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // An empty element array, so this class puts no level elements into mainLevel.
        mainLevel.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        // The four shapes built here are handed to icon in doCreate, in this order.
        bodyShape = new ShapeRectangle(SHAPE_DRAW_2D, true, 330, 235, 0, 0, null, UtilitiesColor.purple, 40, 30, 10, 1, LINE_STYLE_SOLID);
        arrowShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 341, 245, 0, UtilitiesColor.white, null, 4, polyLineXs(), polyLineYs(), polyLineZs(), false, 10, 2, LINE_STYLE_SOLID);
        shapeLineRight = new ShapeLine(SHAPE_DRAW_2D, true, 352, 245, 0, UtilitiesColor.white, 0, 9, 0, 2, 10, LINE_STYLE_SOLID);
        shapeLineLeft = new ShapeLine(SHAPE_DRAW_2D, true, 345, 245, 0, UtilitiesColor.white, 0, 9, 0, 2, 10, LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void initAgentPresentation() {
    }

    @MireMexInternalCodegenAPI
    private void afterSetup() {
    }

    private void createLevels() {
        mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
        levels = (Level[]) UtilitiesArray.concatenateArrays( super.getLevels(), new Level[]{ mainLevel } );
        // Shapes are built here, so they exist as soon as the embedded objects do and before
        // doCreate passes them to icon.
        createShapes();
    }

    /**
     * Presentation for this container
     *
     * @return ShapeTopLevelPresentationGroup for the presentation
     */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    /**
     * Presentation model elements for this container
     *
     * @return ShapeModelElementsGroup with model elements presentation
     */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    /**
     * Return name of given embedded ports object
     */
    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> thePort) {
        if( thePort == this.in ) {
            return "in";
        }
        if( thePort == this.out ) {
            return "out";
        }
        return super.getNameOf(thePort);
    }

    public ConveyorNodePriorityQueue_xjal(Engine _engine, Agent _owner, AgentList<? extends ConveyorNodePriorityQueue_xjal> list) {
        // The embedded blocks are created here, but they are configured, wired and created as
        // agents only in doCreate.
        super(_engine, _owner, list);        
        createEmbeddedObjects();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();        
        initOwnerLinks();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Builds fresh blocks, levels and shapes, replacing any made before.
        createEmbeddedObjects();
    }

    @MireMexInternalCodegenAPI
    private void createEmbeddedObjects() {//create embedded objects
        // The four blocks are created before the levels and shapes; initOwnerLinks runs last and
        // is empty here.
        priorityQueue = createPriorityQueue();
        mainQueue = createMainQueue();
        isMainQueue = createIsMainQueue();
        priorityQueueBlocker = createBlocker();
        createLevels();
        initOwnerLinks();
    }
    
    @MireMexInternalCodegenAPI
    private void initOwnerLinks() {
    }

    /**
     * Creates no embedded blocks, unlike the engine constructor.
     */
    public ConveyorNodePriorityQueue_xjal() {}

    public ConveyorNodePriorityQueue_xjal(ConveyorNode<?> node) {
        // Marks parameters as set and stores node directly, so no set_node callbacks run and no
        // embedded blocks are created.
        markParametersAreSet();
        this.node = node;
    }

    @MireMexInternalCodegenAPI
    private void prepareCreate() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        prepareCreate();
        // Creates the path listener and resets transferTime to its 1.0 s base before the blocks
        // are set up.
        initVariables();
        initAgentPresentation();
        addLevelElements();
        mainLevel.initialize();
        presentation.initialize_xjal(false, false, new Object[]{ mainLevel });
        prepareCreate();
        icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorNodePriorityQueue_xjal.icon", "modelElementDescriptors"), true, true, new Object[]{ bodyShape, arrowShape, shapeLineRight, shapeLineLeft });
        icon.setIconOffsets(330.0, 230.0);
        // Each block is configured, given its speed and created as an embedded agent before any
        // port is connected.
        configurePriorityQueue(priorityQueue, null);
        setPriorityQueueSpeed(priorityQueue, null);
        priorityQueue.createAsEmbedded();
        configureMainQueue(mainQueue, null);
        setMainQueueSpeed(mainQueue, null);
        mainQueue.createAsEmbedded();
        configureSelectOutput(isMainQueue, null);
        setSelectOutputSpeed(isMainQueue, null);
        isMainQueue.createAsEmbedded();
        configureBlocker(priorityQueueBlocker, null);
        setBlockerSpeed(priorityQueueBlocker, null);
        priorityQueueBlocker.createAsEmbedded();
        // in feeds isMainQueue; outT leads to mainQueue and outF to priorityQueue, which feeds the
        // blocker; out is mapped to both mainQueue's out and the blocker's out.
        in.map((Port) isMainQueue.in);
        out.map((Port) mainQueue.out);
        isMainQueue.outT.connect((Port) mainQueue.in);
        isMainQueue.outF.connect((Port) priorityQueue.in);
        priorityQueue.out.connect((Port) priorityQueueBlocker.in);
        out.map((Port) priorityQueueBlocker.out);
        setupInitialConditions_xjal(ConveyorNodePriorityQueue_xjal.class);
        afterSetup();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // The superclass starts first, then the four blocks in creation order.
        super.doStart();
        priorityQueue.startAsEmbedded();
        mainQueue.startAsEmbedded();
        isMainQueue.startAsEmbedded();
        priorityQueueBlocker.startAsEmbedded();
    }

    /** Setups initial values for all variables declared out of functions */
    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initVariables();
    }

    @MireMexInternalCodegenAPI
    private void initVariables() {
        listener = new MainQueueEmptyListener();
        // Base crossing time in seconds; build adds the node's switching and transition time on
        // top of it.
        transferTime = 1.0;
    }

    public ConveyorTurntableController_xjal get_ConveyorTurntableController_xjal() {
        // Returns the owner only when it is a turntable controller, otherwise null.
        Agent owner = getOwner();
        if( owner instanceof ConveyorTurntableController_xjal ) {
            return (ConveyorTurntableController_xjal )owner;
        }
        return null;
    }

    public ConveyorTransferTableController_xjal get_ConveyorTransferTableController_xjal() {
        // Returns the owner only when it is a transfer table controller, otherwise null.
        Agent owner = getOwner();
        if( owner instanceof ConveyorTransferTableController_xjal ) {
            return (ConveyorTransferTableController_xjal )owner;
        }
        return null;
    }

    public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
        {
            // Tries the turntable-controller owner first, then the transfer-table one, returning
            // the first non-null system, or null if neither yields one.
            ConveyorTurntableController_xjal owner = get_ConveyorTurntableController_xjal();
            if( owner != null ) {
                ConveyorSystem_xjal system = owner.get_ConveyorSystem_xjal();
                if( system != null ) {
                    return system;
                }
            }
        }
        {
            ConveyorTransferTableController_xjal owner = get_ConveyorTransferTableController_xjal();
            if( owner != null ) {
                ConveyorSystem_xjal system = owner.get_ConveyorSystem_xjal();
                if( system != null ) {
                    return system;
                }
            }
        }
        return null;
    }

    public MHLSettings get_MHLSettings() {
        {
            // Same lookup order as get_ConveyorSystem_xjal, applied to the settings.
            ConveyorTurntableController_xjal owner = get_ConveyorTurntableController_xjal();
            if( owner != null ) {
                MHLSettings settings = owner.get_MHLSettings();
                if( settings != null ) {
                    return settings;
                }
            }
        }
        {
            ConveyorTransferTableController_xjal owner = get_ConveyorTransferTableController_xjal();
            if( owner != null ) {
                MHLSettings settings = owner.get_MHLSettings();
                if( settings != null ) {
                    return settings;
                }
            }
        }
        return null;
    }

    /**
     * Returns the embedded objects of the superclass plus the blocks of this agent.
     *
     * @return	list of all blocks in agent.
     */
    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> _embeddedCollection = super.getEmbeddedObjects();
        // A null list from the superclass is replaced with a new LinkedList; the four blocks are
        // appended in creation order.
        if( _embeddedCollection == null ) {
            _embeddedCollection = new LinkedList<Object>();
        }
        _embeddedCollection.add(priorityQueue);
        _embeddedCollection.add(mainQueue);
        _embeddedCollection.add(isMainQueue);
        _embeddedCollection.add(priorityQueueBlocker);
        return _embeddedCollection;
    }

    /**
     * Returns population which contains each instance of this agent
     */
    @Override
    public AgentList<? extends ConveyorNodePriorityQueue_xjal> getPopulation() {
        return (AgentList<? extends ConveyorNodePriorityQueue_xjal>)super.getPopulation();
    }

    /**
     * Returns all agents of the same class which are within the specified range from this agent.
     *
     * @param range acceptable distance between centers of bounding boxes of the source and every returning agent
     * @return collection of agents within the range from this agent
     */
    @Override
    public List<? extends ConveyorNodePriorityQueue_xjal> agentsInRange(double range) {
        return (List<? extends ConveyorNodePriorityQueue_xjal>)super.agentsInRange(range);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType outputType) {
        // Every output type reaches default, so this block never logs to the database.
        switch( outputType ){
            default:
                return false;
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Ports are released first, then the four blocks, then the superclass.
        in.onDestroy();
        out.onDestroy();
        priorityQueue.onDestroy();
        mainQueue.onDestroy();
        isMainQueue.onDestroy();
        priorityQueueBlocker.onDestroy();
        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // The superclass finishes first here, the reverse of the order in onDestroy.
        super.doFinish();
        priorityQueue.doFinish();
        mainQueue.doFinish();
        isMainQueue.doFinish();
        priorityQueueBlocker.doFinish();
    }

}
