/*
 * Defines a resource unit's recurring task: when it first occurs and recurs, how long it runs, its
 * priority, preemption, usage state and callbacks, plus the icon shapes that draw it. Both
 * constructors build the icon's polylines and lines; doCreate then groups them into the
 * presentation and model-element groups. Scheduling hooks inherited from Downtime are routed to
 * the task methods: the first occurrence delay comes from initialOccurrenceTime and later ones
 * from timeBetweenTasks. Every time-valued method returns seconds, and its final overload converts
 * that value to the units the caller asks for.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Schedule;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * The ResourceTask class is used to describe a task for a resource unit.
 *
 * <p>The type of the task can be one of the following:</p>
 * <ol>
 *   <li>
 *     <p><em>Delay</em>, during which the task only consumes time.</p>
 *   </li>
 *   <li>
 *     <p><em>Flowchart</em>, a sequence of other process modeling blocks starting at
 *     the block returned by <code>taskStartBlock</code>.</p>
 *   </li>
 * </ol>
 * <p>ResourceTask also defines whether the task may preempt other tasks and how it is
 * preempted, what usage state is reported during the task execution, what triggers
 * the task, and what the priority of the task is.</p>
 */
public class ResourceTask<T extends Agent> extends Downtime<T> implements ResourceTaskDescriptor<T> {

	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = 2305988014788049295L;

    /**
     * Built once, when the class loads, from ResourceTask.class. It is shared by every instance
     * and returned by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceTask.class);

    /**
     * These aliases let subclasses and user code name the enum values without qualifying them by
     * the enum type.
     */
    public static final ResourceTaskDescriptor.TaskType TASK_DELAY = ResourceTaskDescriptor.TaskType.TASK_DELAY;

    public static final ResourceTaskDescriptor.TaskType TASK_FLOWCHART = ResourceTaskDescriptor.TaskType.TASK_FLOWCHART;

    public static final ResourcePreemptionPolicy PP_NO_PREEMPTION = ResourcePreemptionPolicy.PP_NO_PREEMPTION;

    public static final ResourcePreemptionPolicy PP_TERMINATE = ResourcePreemptionPolicy.PP_TERMINATE;

    public static final ResourceTaskDescriptor.TriggerType TRIGGER_TIME_BETWEEN = ResourceTaskDescriptor.TriggerType.TRIGGER_TIME_BETWEEN;

    public static final ResourceTaskDescriptor.TriggerType TRIGGER_SCHEDULE = ResourceTaskDescriptor.TriggerType.TRIGGER_SCHEDULE;

    public static final ResourceUsageState USAGE_BUSY = ResourceUsageState.USAGE_BUSY;
    public static final ResourceUsageState USAGE_IDLE = ResourceUsageState.USAGE_IDLE;
    public static final ResourceUsageState USAGE_NOT_COUNTED = ResourceUsageState.USAGE_NOT_COUNTED;

    // Local constants
    protected static final Color defaultColor = new Color(-8740391, true);
    @MireMexInternalCodegenAPI
    protected static final int CODE_1 = 1;
    @MireMexInternalCodegenAPI
    protected static final int CODE_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int CODE_3 = 3;
    @MireMexInternalCodegenAPI
    protected static final int CODE_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int CODE_5 = 5;
    @MireMexInternalCodegenAPI
    protected static final int CODE_6 = 6;
    @MireMexInternalCodegenAPI
    protected static final int CODE_7 = 7;
    // Plain shapes
    /**
     * outline of the icon
     */
    protected ShapePolyLine outline;

    /**
     * arrow
     */
    protected ShapePolyLine arrow;
    /**
     * line 1
     */
    protected ShapeLine line1;
    /**
     * line 2
     */
    protected ShapeLine line2;
    /**
     * line 3
     */
    protected ShapeLine line3;
    // Groups
    protected ShapeGroup symbolGroup;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
    // Point coordinates of the icon polylines
    @MireMexInternalCodegenAPI
    protected static final double[] firstXPoints() {
        // Vertex offsets of the outline, relative to the shape's position. There are five entries,
        // matching the point count of 5 passed in initShapes, and the Y and Z arrays must have the
        // same length.
        return new double[]{0.0, 0.0, 20.0, 20.0, 5.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] firstYPoints() {
        return new double[]{0.0, 15.0, 15.0, -5.0, -5.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] firstZPoints() {
        // All Z values are zero because the shapes are drawn in 2D.
        return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] secondXPoints() {
        // Three arrow vertices, matching the count of 3 passed for the arrow in initShapes.
        return new double[]{0.0, 2.0, 5.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] secondYPoints() {
        return new double[]{0.0, 3.0, -3.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] secondZPoints() {
        return new double[]{0.0, 0.0, 0.0};
    }

    /**
     * Runs in both constructors, so outline, arrow and the three lines exist before doCreate
     * places them into groups. Each call gets fresh coordinate arrays from the static helpers.
     */
    @MireMexInternalCodegenAPI
    private void initShapes() {
            // The outline is placed at (-10, -5). The arrow below is at (-8, -5), so both share
            // the same vertical origin.
            outline = new ShapePolyLine(SHAPE_DRAW_2D, true, -10.0D, -5.0D, 0.0D, null, defaultColor, 5, firstXPoints(), firstYPoints(), firstZPoints(), true, 10.0D, 1.0D, LINE_STYLE_SOLID);
            arrow = new ShapePolyLine(SHAPE_DRAW_2D, true, -8.0D, -5.0D, 0.0D, UtilitiesColor.white, null, 3, secondXPoints(), secondYPoints(), secondZPoints(), false, 10.0D, 2.0D, LINE_STYLE_SOLID);
            // All three lines start at x = 6, at y values -2, 2 and 6. line1 differs from the
            // other two only in its y offset and in passing -7.0 where they pass -14.0.
            line1 = new ShapeLine(SHAPE_DRAW_2D, true, 6.0D, -2.0D, 0.0D, UtilitiesColor.white, -7.0D, 0.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
            line2 = new ShapeLine(SHAPE_DRAW_2D, true, 6.0D, 2.0D, 0.0D, UtilitiesColor.white, -14.0D, 0.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
            line3 = new ShapeLine(SHAPE_DRAW_2D, true, 6.0D, 6.0D, 0.0D, UtilitiesColor.white, -14.0D, 0.0D, 0.0D, 2.0D, 10.0D, LINE_STYLE_SOLID);
        }

    @MireMexInternalCodegenAPI
    private void initSymbolGroup() {
            // Needs arrow and the lines to be non-null, which initShapes guarantees. The outline
            // is not in this group; doCreate adds it directly beside this group.
            symbolGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 1.0D, 0.0D, 0.0D, 0.0D, new Object[] {arrow, line1, line2, line3});
        }

    /**
     * Empty, but doCreate calls it as its last step, after initial conditions are set up.
     */
    @MireMexInternalCodegenAPI
    private void finishPresentation() {
        }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        // Null until doCreate has run.
        return presentationGroup;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }
    // Constructors
    public ResourceTask(Engine engine, Agent _ParentAgent, AgentList<? extends ResourceTask> _ownAgentsList_Tasks) {
        // The cast to raw AgentList is needed to pass the wildcard-typed task list to the
        // superclass constructor.
        super(engine, _ParentAgent, (AgentList) _ownAgentsList_Tasks);
        initShapes();
        // Leads through initAgentShapes to initOwnerShapes, which is empty, so only initShapes has
        // an effect here.
        initAgentShapes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
            // The superclass handles the owner change first, then owner-dependent shapes are
            // rebuilt.
            super.onOwnerChanged_xjal();
            initOwnerShapes();
        }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
            super.instantiateBaseStructure_xjal();
            initAgentShapes();
        }

    @MireMexInternalCodegenAPI
    private void initAgentShapes() {
            initOwnerShapes();
        }

    @MireMexInternalCodegenAPI
    private void initOwnerShapes() {
        }

    /**
     * Unlike the three-argument constructor, this one calls only initShapes and skips
     * initAgentShapes.
     */
    public ResourceTask() {
        initShapes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
            // The order matters: superclass creation, then the symbol group (which needs the
            // shapes from the constructor), then the two top-level groups that reference it.
            super.doCreate();
            initPlainShapes();
            initSymbolGroup();
            presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[] {});
            // Model-element descriptors are looked up by the icon's element key and cast to an
            // array. The group then holds outline and symbolGroup, in that order.
            modelElementsGroup = new ShapeModelElementsGroup(this,
            		(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.ResourceTask.icon", "modelElementDescriptors"), 
                    new Object[] {outline, symbolGroup});
            modelElementsGroup.setIconOffsets(-10.0D, 0.0D);

            // Runs only after both groups exist, so initial conditions can work on a complete
            // presentation.
            setupInitialConditions_xjal(ResourceTask.class);
            finishPresentation();
        }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
            // Speed is set only when the extension implements both interfaces and the agent does
            // not yet carry a spatial-metrics extension, so an existing one is not overridden.
            if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && this.tryExt(ExtAgentWithSpatialMetrics.class) == null) {
                ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666D, MPS);
            }

        }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
            super.doStart();
        }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainShapes();
    }

    @MireMexInternalCodegenAPI
    private void initPlainShapes() {
    }

    @Override
    public AgentList<? extends ResourceTask> getPopulation() {
        // Narrows the superclass's population type for callers; the cast is unchecked.
        return (AgentList<? extends ResourceTask>) super.getPopulation();
    }

    @Override
    public List<? extends ResourceTask> agentsInRange(double distance) {
        return (List<? extends ResourceTask>) super.agentsInRange(distance);
    }
    // Customer-overridable methods
    public double priority(T arg_resourceUnit_resourceUnit) {
        // With the default of 0, every unit gets the same priority unless a subclass overrides
        // this.
        return 0.0D;
    }

    public boolean mayPreempt(T arg_resourceUnit_resourceUnit) {
        return false;
    }

    public ResourcePreemptionPolicy preemptionPolicy(T arg_resourceUnit_resourceUnit) {
        // Matches mayPreempt returning false: by default the task neither preempts others nor
        // declares a preemption policy other than none.
        return PP_NO_PREEMPTION;
    }

    public ResourceTaskDescriptor.TriggerType triggerType() {
        return TRIGGER_TIME_BETWEEN;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double initialOccurrenceTime(T arg_resourceUnit_resourceUnit) {
        // A new uniform sample between 0 and 1000 seconds is drawn on each call, so repeated calls
        // for the same unit give different values.
        return uniform(0.0D, 1000.0D);
    }

    public final double initialOccurrenceTime(T arg_resourceUnit_resourceUnit, TimeUnits timeUnits) {
        // Converts the seconds value from the overridable method; for example, 120 seconds
        // requested in minutes gives 2.0. Being final, it always goes through that method.
        return TimeUnits.SECOND.convertTo(initialOccurrenceTime(arg_resourceUnit_resourceUnit), timeUnits);
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_initialOccurrenceTime() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_initialOccurrenceTime() {
        return TimeUnits.SECOND;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double timeBetweenTasks(T arg_resourceUnit_resourceUnit) {
        // Returns a fresh random sample, in seconds, on every call.
        return triangularAV(1000.0D, 0.1D);
    }

    public final double timeBetweenTasks(T arg_resourceUnit_resourceUnit, TimeUnits timeUnits) {
        return TimeUnits.SECOND.convertTo(timeBetweenTasks(arg_resourceUnit_resourceUnit), timeUnits);
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_timeBetweenTasks() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_timeBetweenTasks() {
        return TimeUnits.SECOND;
    }

    // The units of resourcePools run the task through Downtime's total-time trigger.
    @Override
    public boolean customFirstOccurrence(T unit) {
        // Returning true makes Downtime take the first occurrence from totalTimeToFirstOccurrence
        // below rather than from its own default.
        return true;
    }

    @Override
    public double totalTimeToFirstOccurrence(T unit) {
        // Overriding initialOccurrenceTime therefore changes when the Downtime first fires for
        // each unit.
        return initialOccurrenceTime(unit);
    }

    @Override
    public double totalTimeToOccurrence(T unit) {
        // Each later occurrence delay is drawn again from timeBetweenTasks, so the gap between
        // occurrences can vary from one occurrence to the next.
        return timeBetweenTasks(unit);
    }

    public boolean timeStartsAfterTaskEnd() {
        return true;
    }

    public Schedule<Boolean> schedule(T arg_resourceUnit_resourceUnit) {
        // Returns null by default. A subclass that returns TRIGGER_SCHEDULE from triggerType
        // supplies its schedule here.
        return null;
    }

    public ResourceTaskDescriptor.TaskType taskType() {
        // The default delay type pairs with taskDuration; because of this, taskStartBlock
        // returning null is consistent with the default.
        return TASK_DELAY;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
    public double taskDuration(T arg_resourceUnit_resourceUnit) {
        // Returns a triangular sample between 10 and 30 seconds with parameter 20, drawn fresh on
        // each call.
        return triangular(10.0D, 20.0D, 30.0D);
    }

    public final double taskDuration(T arg_resourceUnit_resourceUnit, TimeUnits timeUnits) {
        return TimeUnits.SECOND.convertTo(taskDuration(arg_resourceUnit_resourceUnit), timeUnits);
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsForCodeOf_taskDuration() {
        return TimeUnits.SECOND;
    }

    @MireMexInternalCodegenAPI
    public TimeUnits getUnitsOf_taskDuration() {
        return TimeUnits.SECOND;
    }

    public ResourceTaskStart taskStartBlock(T arg_resourceUnit_resourceUnit) {
        return null;
    }

    public ResourceUsageState usageState(T arg_resourceUnit_resourceUnit) {
        // By default, time spent on this task is reported as neither busy nor idle.
        return USAGE_NOT_COUNTED;
    }

    /**
     * The three callbacks are empty and are meant to be overridden with per-occurrence actions.
     */
    public void onStart(T arg_resourceUnit_resourceUnit, ResourceUnitTask arg_resourceUnitTask) {
    }

    public void onFinish(T arg_resourceUnit_resourceUnit, ResourceUnitTask arg_resourceUnitTask) {
    }

    public void onTerminate(T arg_resourceUnit_resourceUnit, ResourceUnitTask arg_resourceUnitTask) {
    }
    // Agent methods
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
    }
    //
    // Element descriptors
    //
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @MireMexInternalAPI
    public ResourceTaskType taskType_xjal() {
        // Always TASK_CUSTOM, independent of what taskType returns.
        return ResourceTaskType.TASK_CUSTOM;
    }
    //
    // Presentation customizing support
    //
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        // Returning false means no public presentation is declared for this class.
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }
}
