/*
 * Computes one slice of a social-force step in parallel. Each instance is a Callable that, when
 * called, applies applyAgentForces to a contiguous share of the pedestrians in
 * settings.getPeds_2(), chosen by taskIndex out of maxThreads, using the settings' time step in
 * seconds. The two parameters follow the setter pattern: set_ methods fire change hooks, and the
 * setParameter/getParameter switches route by name to them or to the superclass. The rest wires
 * presentation: a constructor builds three hidden text labels, and doCreate later adds them to
 * level1 before presentation is initialized, so construction must come before doCreate.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PedAlgorithmSFMTask_xjal extends PedAlgorithmSFM_xjal implements Callable<Object> {
    /**
     * Zero-based slice number; together with maxThreads it picks which contiguous range of
     * pedestrians call() processes.
     */
    public int taskIndex;
    /**
     * Number of slices the pedestrian list is divided into; it must be positive before call()
     * runs, because it is an integer divisor there.
     */
    public int maxThreads;
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors2 = createElementDescriptors(PedAlgorithmSFMTask_xjal.class);
    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 2 + 3;
    @MireMexInternalCodegenAPI
    protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
    @MireMexInternalCodegenAPI
    protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _VariablesLabel_Font = _ParametersLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final int _ParametersLabel = 2;
    @MireMexInternalCodegenAPI
    protected static final int _FunctionsLabel = 3;
    @MireMexInternalCodegenAPI
    protected static final int _VariablesLabel = 4;
    protected ShapeText ParametersLabel;
    protected ShapeText FunctionsLabel;
    protected ShapeText VariablesLabel;
    protected Level level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
    /**
     * Built during field initialization, after level1 (declared above) exists, by appending level1
     * to the levels the superclass reports; getLevels returns this array instead of the superclass
     * one.
     */
    private Level[] levels2 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});
    @MireMexInternalCodegenAPI
    private static String[] parameterNameCache;
    @MireMexInternalCodegenAPI
    private static final long serialVersionUID = -6158521761414419640L;

    @MireMexInternalCodegenAPI
    public int _taskIndex_DefaultValue_xjal() {
        PedAlgorithmSFMTask_xjal _this = this;
        return (0);
    }

    /**
     * Returns early when the value is unchanged, so neither hook fires for a no-op assignment;
     * otherwise the old value goes to the specific hook before the general onChange.
     */
    public void set_taskIndex(int _newValue) {
        if (_newValue == taskIndex) {
            return;
        }
        int _oldValue = taskIndex;
        taskIndex = _newValue;
        onChange_taskIndex_xjal(_oldValue);
        onChange();
    }

    /**
     * Passes the current value as the "old" value, so the hook can be re-run without an actual
     * change.
     */
    protected void onChange_taskIndex() {
        onChange_taskIndex_xjal(taskIndex);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_taskIndex_xjal(int _oldValue) {
        // do nothing
    }

    @MireMexInternalCodegenAPI
    public int _maxThreads_DefaultValue_xjal() {
        PedAlgorithmSFMTask_xjal _this = this;
        return (0);
    }

    /**
     * Same pattern as set_taskIndex: no hooks on an equal value, otherwise the specific hook with
     * the old value, then onChange.
     */
    public void set_maxThreads(int _newValue) {
        if (_newValue == maxThreads) {
            return;
        }
        int _oldValue = maxThreads;
        maxThreads = _newValue;
        onChange_maxThreads_xjal(_oldValue);
        onChange();
    }

    protected void onChange_maxThreads() {
        onChange_maxThreads_xjal(maxThreads);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_maxThreads_xjal(int _oldValue) {
        // do nothing
    }

    /**
     * Sets parameters to their default values.
     */
    @Override
    public void setParametersToDefaultValues() {
        // Superclass defaults are applied first; the two fields are then assigned directly,
        // bypassing the setters and their change hooks.
        super.setParametersToDefaultValues();
        taskIndex = _taskIndex_DefaultValue_xjal();
        maxThreads = _maxThreads_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean includeTreeProperties) {
        // Returns true when the name is handled here and otherwise defers to the superclass. The
        // value must be a Number, so a Double 2.7, for example, is truncated to 2 by intValue.
        switch (name) {
            case "taskIndex":
                // With includeTreeProperties the setter runs and fires change hooks; otherwise the
                // field is written silently.
                if (includeTreeProperties) set_taskIndex(((Number) value).intValue());
                else taskIndex = ((Number) value).intValue();
                return true;
            case "maxThreads":
                if (includeTreeProperties) set_maxThreads(((Number) value).intValue());
                else maxThreads = ((Number) value).intValue();
                return true;
            default:
                return super.setParameter(name, value, includeTreeProperties);
        }
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "taskIndex":
                // The int is boxed to Integer and cast unchecked to the caller's T, so asking for
                // any other type fails with ClassCastException where the result is assigned.
                return (T) (Integer) taskIndex;
            case "maxThreads":
                return (T) (Integer) maxThreads;
            default:
                return super.getParameter(name);
        }
    }

    @Override
    public String[] getParameterNames() {
        // The list is the superclass names followed by taskIndex and maxThreads, computed once;
        // later calls return the same array.
        if (parameterNameCache == null) {
            List<String> result = new ArrayList<>( Arrays.asList(super.getParameterNames()));
            result.add("taskIndex");
            result.add("maxThreads");
            parameterNameCache = result.toArray(new String[result.size()]);
        }
        return parameterNameCache;
    }

    /**
        * Get descriptors of all the properties of this class
        */
    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors2;
    }

    /**
     * Processes this task's share of the pedestrians, split evenly among maxThreads tasks.
     */
    @Override
    public Object call() {
        // Integer arithmetic splits a size n into maxThreads contiguous ranges that meet exactly:
        // for n = 10 and maxThreads = 3, tasks 0, 1 and 2 get [0,3), [3,6) and [6,10). With
        // maxThreads at its default 0, this division throws ArithmeticException.
        int startIndex = settings.getPeds_2().size() * taskIndex / maxThreads;
        int endIndex = settings.getPeds_2().size() * (taskIndex + 1) / maxThreads;
        int limit = endIndex - startIndex;

        // Each call creates its own iterator and skips startIndex elements, so the list must keep
        // its size and order for the duration of the call for the computed bounds to match the
        // elements visited.
        Iterator agentIterator = settings.getPeds_2().iterator();
        for (int i = startIndex; i > 0; i--) {
            agentIterator.next();
        }

        for (int i = 0; i < limit; i++) {
            // Every agent in the slice gets the same step length, read from settings on each
            // iteration and converted to seconds.
            applyAgentForces(
                (Agent) agentIterator.next(),
                settings.timeStep(TimeUnits.SECOND)
            );
        }

        // The result carries no value; callers use the Callable only to run the slice.
        return null;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embedded) {
        return super.isEmbeddedAgentPresentationVisible(embedded);
    }

    @MireMexInternalCodegenAPI
    private void addPedestrianForces() {
        // Relies on the three labels already created by addObstacleForces in a constructor;
        // otherwise the array would hold nulls.
        level1.addAll(new LevelElement[]{
            ParametersLabel,
            FunctionsLabel,
            VariablesLabel
        });
    }

    @Override
    public Level[] getLevels() {
        return levels2;
    }

    @MireMexInternalCodegenAPI
    private void addObstacleForces() {
        // Creates three gray, left-aligned 2D text labels at fixed positions, each hidden right
        // after creation, so they belong to the level without being drawn.
        ParametersLabel = new ShapeText(
            SHAPE_DRAW_2D,
            false,
            70.0D,
            60.0D,
            0.0D,
            0.0D,
            UtilitiesColor.gray,
            "Parameters",
            _ParametersLabel_Font,
            ALIGNMENT_LEFT
        );
        ParametersLabel.setVisible(false);
        FunctionsLabel = new ShapeText(
            SHAPE_DRAW_2D,
            false,
            670.0D,
            60.0D,
            0.0D,
            0.0D,
            UtilitiesColor.gray,
            "Functions",
            _FunctionsLabel_Font,
            ALIGNMENT_LEFT
        );
        FunctionsLabel.setVisible(false);
        VariablesLabel = new ShapeText(
            SHAPE_DRAW_2D,
            false,
            370.0D,
            60.0D,
            0.0D,
            0.0D,
            UtilitiesColor.gray,
            "Variables",
            _VariablesLabel_Font,
            ALIGNMENT_LEFT
        );
        VariablesLabel.setVisible(false);
    }

    @MireMexInternalCodegenAPI
    private void addGroupFormationForce() {}

    @MireMexInternalCodegenAPI
    private void addLevelElements() {}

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
        * Constructor of a compound object of the population group
        */
    public PedAlgorithmSFMTask_xjal(Engine _engine, Agent _owner, AgentList<? extends PedAlgorithmSFMTask_xjal> population) {
        // Builds the labels before initSettings so they exist by the time doCreate adds them to
        // level1.
        super(_engine, _owner, population);
        addObstacleForces();
        initSettings();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // Re-runs owner-dependent binding whenever the owner changes.
        initBindings();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initSettings();
    }

    @MireMexInternalCodegenAPI
    private void initSettings() {
        initBindings();
    }

    @MireMexInternalCodegenAPI
    private void initBindings() {}

    public PedAlgorithmSFMTask_xjal() {
        super();
        addObstacleForces();
    }

    /**
     * Kinematic state goes to the superclass; taskIndex and maxThreads are assigned directly, so
     * no change hooks fire during construction.
     */
    public PedAlgorithmSFMTask_xjal(double x, double y, PedSettings settings, double vx, double vy, double ax, double ay, int taskIndex, int maxThreads) {
        super(x, y, settings, vx, vy, ax, ay);
        addObstacleForces();
        this.taskIndex = taskIndex;
        this.maxThreads = maxThreads;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters here: superclass creation comes first, then the labels are added into
        // level1, then level1 is initialized and the presentation is built over it, and only then
        // come the icon and the initial conditions.
        super.doCreate();
        finishCreate();
        addGroupFormationForce();
        addPedestrianForces();
        level1.initialize();
        presentation.initialize_xjal(false, false, new Object[]{level1});

        icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedAlgorithmSFMTask_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
        icon.setIconOffsets(0, 0);

        setupInitialConditions_xjal(PedAlgorithmSFMTask_xjal.class);
        addLevelElements();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Applies only when the extension offers both spatial metrics and a space type, and the
        // agent's current spatial-metrics extension is not itself space-typed; in that case the
        // extension's speed is set to the fixed constant in MPS units.
        if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
            if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
                ((ExtAgentWithSpatialMetrics) ext).setSpeed(0.016666666666666666, MPS);
            }
        }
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
        finishCreate();
    }

    @MireMexInternalCodegenAPI
    private void finishCreate() {}

    /**
        * Returns the owner if it is a PedAlgorithmSFMProcess_xjal, otherwise null
        */
    public PedAlgorithmSFMProcess_xjal get_PedAlgorithmSFMProcess_xjal() {
        // Returns null both when there is no owner and when the owner is of another type.
        Agent owner = getOwner();
        if (owner instanceof PedAlgorithmSFMProcess_xjal) {
            return (PedAlgorithmSFMProcess_xjal) owner;
        }
        return null;
    }

    /**
        * Returns the PedSettings reachable through the owning process, or null
        */
    public PedSettings get_PedSettings() {
        // Resolves settings through the owning process; the result is null when the owner is not a
        // process or the process returns none.
        PedAlgorithmSFMProcess_xjal parent2Agent1 = get_PedAlgorithmSFMProcess_xjal();
        if (parent2Agent1 != null) {
            PedSettings r = parent2Agent1.get_PedSettings();
            if (r != null) {
                return r;
            }
        }

        return null;
    }

    /**
        * @return population of agents of type PedAlgorithmSFMTask_xjal.
        */
    @Override
    public AgentList<? extends PedAlgorithmSFMTask_xjal> getPopulation() {
        // Unchecked cast that narrows the superclass population type.
        return (AgentList<? extends PedAlgorithmSFMTask_xjal>) super.getPopulation();
    }

    /**
        * Returns a list of PedAlgorithmSFMTask_xjal agents that lie within a certain distance from this agent.
        * @param distance - radial distance
        * @return list of agents in range
        */
    @Override
    public List<? extends PedAlgorithmSFMTask_xjal> agentsInRange(double distance) {
        return (List<? extends PedAlgorithmSFMTask_xjal>) super.agentsInRange(distance);
    }

    /**
        * This agent does not log to the database.
        */
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(LoggingType type) {
        // Returns false for every logging type, so no kind of database logging is enabled for this
        // agent.
        return false;
    }
}
