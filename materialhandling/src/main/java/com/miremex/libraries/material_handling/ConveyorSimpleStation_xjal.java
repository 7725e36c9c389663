/*
 * Models a station on a conveyor that keeps the agents currently overlapping it and passes
 * conveyor edge events on to its markup object. A conveyor item reports when its leading and
 * trailing edges enter and leave the station. Each callback pins that edge's offset to the
 * station's start or end, updates the agent list and then notifies the markup. The markup is a
 * parameter that can be set and read by name. The constructor that takes an engine, and the
 * base-structure hook, create a drawing level. doCreate later initializes that level, the
 * presentation and the icon in order.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSimpleStationState;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConveyorSimpleStation_xjal extends MHLBlock_xjal {

    public ConveyorSimpleStation<Agent> markup;
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;
    /**
     * Agents in the order their leading edges entered. An agent is added on leading-edge entry and
     * dropped on trailing-edge exit or on removal from the conveyor, so it stays listed while any
     * part of it overlaps the station.
     */
    private LinkedList<Agent> agents = new LinkedList();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSimpleStation_xjal.class);
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);

    @MireMexInternalCodegenAPI
    protected static final int FIRST_INDEX = 0;
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
    @MireMexInternalCodegenAPI
    protected static final int SECOND_INDEX = 2;
    protected Level level;
    private Level[] levels;

    @MireMexInternalCodegenAPI
    public ConveyorSimpleStation<Agent> _markup_DefaultValue_xjal() {
        return null;
    }

    /**
     * The check compares references, so assigning the same object again fires neither
     * onMarkupReplaced nor onChange. A new object passes the previous markup, which may be null,
     * to the hook before onChange runs.
     */
    public void set_markup(ConveyorSimpleStation<Agent> value) {
        if (value == this.markup) {
            return;
        } else {
            ConveyorSimpleStation<Agent> prevValue = this.markup;
            this.markup = value;
            this.onMarkupReplaced(prevValue);
            this.onChange();
        }
    }

    /**
     * Unlike set_markup, this passes the current markup rather than the old one and does not call
     * onChange.
     */
    protected void updateMarkup() {
        this.onMarkupReplaced(this.markup);
    }

    @MireMexInternalCodegenAPI
    protected void onMarkupReplaced(ConveyorSimpleStation<Agent> markup) {
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        this.markup = this._markup_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean notify) {
        String key = name;
        byte caseIndex = -1;
        // The hash only preselects the case. equals then confirms the name, so another string with
        // the same hash keeps caseIndex at -1 and falls through to the superclass.
        switch(name.hashCode()) {
            case -1081305560:
                if (key.equals("markup")) {
                    caseIndex = 0;
                }
            default:
                switch(caseIndex) {
                    case 0:
                        // With notify false, the field is written directly, bypassing both
                        // onMarkupReplaced and onChange.
                        if (notify) {
                            this.set_markup((ConveyorSimpleStation)value);
                        } else {
                            this.markup = (ConveyorSimpleStation)value;
                        }

                        return true;
                    default:
                        return super.setParameter(name, value, notify);
                }
        }
    }

    @Override
    public <T> T getParameter(String name) {
        String key = name;
        byte caseIndex = -1;
        // This uses the same hash-then-equals lookup as setParameter; any name other than "markup"
        // is answered by the superclass.
        switch(name.hashCode()) {
            case -1081305560:
                if (key.equals("markup")) {
                    caseIndex = 0;
                }
            default:
                switch(caseIndex) {
                    case 0:
                        return (T) this.markup;
                    default:
                        return (T) super.getParameter(name);
                }
        }
    }

    @Override
    public String[] getParameterNames() {
        // The names are built once and cached in a static field shared by all instances. They are
        // the inherited names followed by "markup", and later calls return that same array.
        String[] names = parameterNames;
        if (names == null) {
            List<String> nameList = new ArrayList(Arrays.asList(super.getParameterNames()));
            nameList.add("markup");
            names = nameList.toArray(new String[nameList.size()]);
            parameterNames = names;
        }

        return names;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }


    @Override
    public Scale getScale() {
        return scale;
    }

    void processFlowchart(InternalFlowchart_xjal block, Agent agent) {
        throw new RuntimeException("Not implemented");
    }

    void onLeadingEdgeEnter(ConveyorItem item) {
        Agent agent = item.getAgent();
        MHLLogger.debug(ConveyorSimpleBatchStation_xjal.class, "onLeadingEdgeEnter: {path=%s, station=%s, item=%s}", new Object[]{markup.getConveyor().getName(), markup.getName(), agent});
        // The station occupies the span from offset minus length to offset, in meters. With offset
        // 5 and length 2, an item whose leading edge enters is set to front offset 3.
        item.setFrontOffset(markup.getOffset(METER) - markup.getLength(METER));
        // The agent is recorded before the markup is notified, so contains, size and getAgents
        // already include it during the markup callback.
        agents.add(agent);
        markup.onLeadingEdgeEnter(agent);
    }

    void onTrailingEdgeEnter(ConveyorItem item) {
        Agent agent = item.getAgent();
        MHLLogger.debug(ConveyorSimpleBatchStation_xjal.class, "onTrailingEdgeEnter: {path=%s, station=%s, item=%s}", new Object[]{markup.getConveyor().getName(), markup.getName(), agent});
        // The rear edge is pinned to the same start point as the front edge on entry, offset minus
        // length.
        item.setRearOffset(markup.getOffset(METER) - markup.getLength(METER));
        markup.onTrailingEdgeEnter(agent);
    }

    void onLeadingEdgeExit(ConveyorItem item) {
        Agent agent = item.getAgent();
        MHLLogger.debug(ConveyorSimpleBatchStation_xjal.class, "onLeadingEdgeExit: {path=%s, station=%s, item=%s}", new Object[]{markup.getConveyor().getName(), markup.getName(), agent});
        // On exit the edge is placed at the station's end; with offset 5 it becomes front offset
        // 5.
        item.setFrontOffset(markup.getOffset(METER));
        markup.onLeadingEdgeExit(agent);
    }

    void onTrailingEdgeExit(ConveyorItem item) {
        Agent agent = item.getAgent();
        MHLLogger.debug(ConveyorSimpleBatchStation_xjal.class, "onTrailingEdgeExit: {path=%s, station=%s, item=%s}", new Object[]{markup.getConveyor().getName(), markup.getName(), agent});
        item.setRearOffset(markup.getOffset(METER));
        // The agent is dropped before the markup callback, so the markup no longer sees it in
        // getAgents.
        agents.remove(agent);
        markup.onTrailingEdgeExit(agent);
    }

    void onItemRemoved(ConveyorItem item) {
        // The log line is written only when the agent was still listed. An item that had already
        // left through its trailing edge is ignored quietly.
        if (agents.remove(item.getAgent())) {
            MHLLogger.debug(ConveyorSimpleBatchStation_xjal.class, "onRemove: {path=%s, station=%s, item=%s}",
                    new Object[]{markup.getConveyor().getName(), markup.getName(), item.getAgent()});
        }
    }

    public int size() {
        return agents.size();
    }

    /**
     * The index follows entry order, with 0 being the earliest leading-edge entry still present;
     * LinkedList throws IndexOutOfBoundsException outside 0 to size minus 1.
     */
    public Agent getAgent(int index) {
        return agents.get(index);
    }

    public List<Agent> getAgents() {
        // The unmodifiable wrapper is a live view, so later entries and exits show up in the
        // returned list, while callers cannot change it.
        return Collections.unmodifiableList(agents);
    }

    boolean isProcessOn() {
        return getProcess().isFailed();
    }

    void updateProcess() {
        getProcess().fail();
    }

    void resetProcess() {
        getProcess().repair();
    }

    void finishProcess() {
        getProcess().stopDelays();
    }


    public boolean contains(Agent agent) {
        return agents.contains(agent);
    }

    @Override
    public Agent remove(Agent agent) {
        throw new RuntimeException("Not supported yet");
    }

    boolean isProcessBusy() {
        return getProcess().isProcessing();
    }

    ConveyorSimpleStationState getProcessState() {
        return getProcess().getStateType();
    }

    public void resetStats() {
        getProcess().resetStats();
    }

    public double totalStateTime(ConveyorSimpleStationState state, TimeUnits timeunits) {
        return getProcess().totalStateTime(state, timeunits);
    }

    public double meanStateTime(ConveyorSimpleStationState state, TimeUnits timeunits) {
        return getProcess().meanStateTime(state, timeunits);
    }

    void enterAgent(Agent agent) {
        throw new RuntimeException("Not implemented");
    }

    boolean canEnter(Agent agent) {
        throw new RuntimeException("Not implemented");
    }

    void onInit() {
    }

    ConveyorSimpleStationProcess_xjal getProcess() {
        throw new RuntimeException("Not implemented");
    }

    public Agent removeInternal(Agent agent) {
        throw new RuntimeException("Not supported yet");
    }

    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> areas) {
        // A null map lets callers count view areas without collecting them; the count still
        // includes this station's area.
        if (areas != null) {
            areas.put("_origin_VA", this._origin_VA);
        }

        // The count is this class's single area plus all inherited ones.
        return 1 + super.getViewAreas(areas);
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
    private void addLevelElements() {
        this.level.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return this.levels;
    }

    @MireMexInternalCodegenAPI
    private void afterLevelsCreated() {
    }

    @MireMexInternalCodegenAPI
    private void initDefaults() {
    }

    @MireMexInternalCodegenAPI
    private void onCreated() {
    }

    private void createLevels() {
        this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        // Inherited levels come first and this station's level is appended last.
        this.levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level});
        this.afterLevelsCreated();
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return this.presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return this.icon;
    }

    public ConveyorSimpleStation_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorSimpleStation_xjal> population) {
        super(engine, owner, population);
        // createLevels must run before doCreate, which dereferences level; this constructor and
        // instantiateBaseStructure_xjal are the paths here that build it.
        this.buildStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        this.refreshOwner();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        this.buildStructure();
    }

    @MireMexInternalCodegenAPI
    private void buildStructure() {
        this.createLevels();
        this.refreshOwner();
    }

    @MireMexInternalCodegenAPI
    private void refreshOwner() {
    }

    public ConveyorSimpleStation_xjal() {
    }

    public ConveyorSimpleStation_xjal(ConveyorSimpleStation<Agent> markup) {
        // This constructor does not call buildStructure itself, so level is set only once
        // instantiateBaseStructure_xjal runs.
        this.markParametersAreSet();
        this.markup = markup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        this.initVariables();
        this.initDefaults();
        this.addLevelElements();
        // The level is initialized only after its elements are added. The presentation is then initialized with
        // this level.
        this.level.initialize();
        this.presentation.initialize_xjal(false, false, new Object[]{this.level});
        // The icon's descriptors are read from an element property keyed by this class's qualified
        // name plus ".icon". The call runs only after the presentation has been initialized with
        // the level.
        this.icon.initialize_xjal((ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.material_handling.ConveyorSimpleStation_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
        this.icon.setIconOffsets(0.0, 0.0);
        // setupInitialConditions_xjal runs after all presentation setup, and onCreated runs after
        // it, so that hook sees a fully initialized station.
        this.setupInitialConditions_xjal(ConveyorSimpleStation_xjal.class);
        this.onCreated();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        // initVariables also runs from doCreate, so whatever it initializes is set on both paths.
        this.initVariables();
    }

    @MireMexInternalCodegenAPI
    private void initVariables() {
    }

    @Override
    public AgentList<? extends ConveyorSimpleStation_xjal> getPopulation() {
        return (AgentList<? extends ConveyorSimpleStation_xjal>)super.getPopulation();
    }

    @Override
    public List<? extends ConveyorSimpleStation_xjal> agentsInRange(double range) {
        return (List<? extends ConveyorSimpleStation_xjal>)super.agentsInRange(range);
    }
}
