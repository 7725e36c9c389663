/*
 * Models a fluid block with one inlet and two outlets. A solver finds the rates under constraints
 * this class registers: a sum constraint over out1, out2 and in, a maximum-rate constraint on each
 * output, an optional proportional constraint and port priorities. Each parameter setter stores
 * the value and then runs an on...Changed handler, which validates it and, once isSolverReady() is
 * true, rebuilds the affected constraints and calls solveRates. After a solve, afterSolve pushes
 * the new rates to the ports and restarts eventOnRateChange, and an incoming batch restarts
 * eventOnNewBatchIn, which passes the batch on to both outputs. The rest builds the block's
 * shapes, whose refresh callbacks read the mode, priorities, rates and port error flags.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FluidSplit extends FluidBlock {
    @Override
    public AgentList<? extends FluidSplit> getPopulation() {
        return (AgentList<? extends FluidSplit>) super.getPopulation();
    }

    @Override
    public List<? extends FluidSplit> agentsInRange(double distance) {
        return (List<? extends FluidSplit>) super.agentsInRange(distance);
    }

    /**
     * Selects which extra constraints apply: PROPORTIONAL adds the fraction constraint, PRIORITY
     * adds port priorities, and NEUTRAL adds neither. Writing the field directly skips
     * onModeChanged, so the solver is not updated; set_mode runs the handler.
     */
    public SplitMergeMode mode;

    /**
     * Default used by setParametersToDefaultValues: NEUTRAL, so a new block starts with neither a
     * proportional split nor output priorities.
     */
    @MireMexInternalCodegenAPI
    public SplitMergeMode _mode_DefaultValue_xjal() {
        FluidSplit agent = this;
        return SplitMergeMode.SPLITMERGE_NEUTRAL;
    }

    /**
     * Split distribution mode.
     */
    public void set_mode(SplitMergeMode newValue) {
        // An equal value returns before the handler, so setting the current mode again triggers no
        // re-solve and no onChange.
        if (newValue == mode)
            return;

        SplitMergeMode oldValue = mode;
        mode = newValue;
        // The handler receives the previous value, but onModeChanged does not read it and
        // reapplies everything from the current fields.
        onModeChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the mode handler with the current value. That handler ignores its argument, so this
     * reapplies priorities and re-solves when the solver is ready, and does nothing otherwise.
     */
    protected void addLevelElements() {
        onModeChanged(mode);
    }

    /**
     * Does nothing until isSolverReady(). After that, applyPriorities both clears the old port
     * priorities and rebuilds or drops the proportional constraint, so this one call covers
     * entering or leaving either mode. It is the only handler here that passes true for both
     * solveRates flags.
     */
    @MireMexInternalCodegenAPI
    protected void onModeChanged(SplitMergeMode oldValue) {
        if (isSolverReady()) {
            applyPriorities();
            solveRates(true, true);
        }
    }

    /**
     * Relative weight of out1 in proportional mode; only its ratio to fraction2 matters. For
     * example, 1 and 3 send a quarter of the inflow to out1, and so do 2 and 6.
     */
    public double fraction1;

    @MireMexInternalCodegenAPI
    public double _fraction1_DefaultValue_xjal() {
        FluidSplit agent = this;
        return 0.5;
    }

    /**
     * The first fraction of the outgoing fluid rate.
     *
     * <p>Proportion <code>fraction1 / (fraction1 + fraction2)</code> of
     * the incoming fluid is sent into output port <code>out1</code>.
     */
    public void set_fraction1(double newValue) {
        // An unchanged value returns early. Because NaN never equals itself, setting NaN always
        // reaches the handler, while writing -0.0 over 0.0 counts as no change.
        if (newValue == fraction1)
            return;

        double oldValue = fraction1;
        fraction1 = newValue;
        onFraction1Changed(oldValue);
        onChange();
    }

    /**
     * Reruns the fraction1 handler with the current value. This repeats its checkPositive
     * validation and, in proportional mode with a ready solver, the constraint rebuild and
     * re-solve.
     */
    protected void setupLevels() {
        onFraction1Changed(fraction1);
    }

    /**
     * checkPositive runs first, whether or not the solver is ready, so the value is checked even
     * before the solver exists. Only proportional mode rebuilds the constraint; in any other mode
     * updateProportionalConstraint would only drop it, and fraction1 has no other effect on the
     * solver.
     */
    @MireMexInternalCodegenAPI
    protected void onFraction1Changed(double oldValue) {
        checkPositive("fraction1", fraction1);
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PROPORTIONAL) {
            updateProportionalConstraint();
            solveRates(true, false);
        }
    }

    public double fraction2;

    @MireMexInternalCodegenAPI
    public double _fraction2_DefaultValue_xjal() {
        FluidSplit agent = this;
        return 0.5;
    }

    /**
     * The second fraction of the outgoing fluid rate.
     * <p>
     * <p>Proportion <code>fraction2 / (fraction1 + fraction2)</code> of the incoming fluid is sent into
     * output port <code>out2</code>.
     */
    public void set_fraction2(double newValue) {
        if (newValue == fraction2)
            return;

        double oldValue = fraction2;
        fraction2 = newValue;
        onFraction2Changed(oldValue);
        onChange();
    }

    /**
     * Reruns the fraction2 handler with the current value, repeating its validation and, where it
     * applies, the proportional rebuild.
     */
    protected void setupPresentation() {
        onFraction2Changed(fraction2);
    }

    /**
     * Both fractions feed one constraint, so a change to either rebuilds it from the pair. For
     * example, raising fraction2 from 0.5 to 1.5 with fraction1 at 0.5 moves out1's share from one
     * half to one quarter.
     */
    @MireMexInternalCodegenAPI
    protected void onFraction2Changed(double oldValue) {
        checkPositive("fraction2", fraction2);
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PROPORTIONAL) {
            updateProportionalConstraint();
            solveRates(true, false);
        }
    }

    /**
     * Chooses how priority mode assigns priorities. When false, the boolean priorityOutput1
     * applies: the chosen output gets priority 1 and the other gets 0. When true, the integers
     * priorityOutput1Custom and priorityOutput2Custom apply.
     */
    public boolean customPriorities;

    @MireMexInternalCodegenAPI
    public boolean _customPriorities_DefaultValue_xjal() {
        FluidSplit agent = this;
        return false;
    }

    /**
     * Custom priorities of the outputs. Used only if split mode is "Priority".
     */
    public void set_customPriorities(boolean newValue) {
        if (newValue == customPriorities)
            return;

        boolean oldValue = customPriorities;
        customPriorities = newValue;
        onCustomPrioritiesChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the customPriorities handler with the current value, so priorities are reapplied in
     * priority mode when the solver is ready.
     */
    protected void finishCreate() {
        onCustomPrioritiesChanged(customPriorities);
    }

    /**
     * Only priority mode reacts, because applyPriorities reads customPriorities only there. It
     * subtracts the previously applied values first, so toggling the flag never stacks old and new
     * priorities.
     */
    @MireMexInternalCodegenAPI
    protected void onCustomPrioritiesChanged(boolean oldValue) {
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PRIORITY) {
            applyPriorities();
            solveRates(false, true);
        }
    }

    /**
     * When true, out1 receives priority 1 and out2 none; when false, out2 receives it. Ignored
     * while customPriorities is set.
     */
    public boolean priorityOutput1;

    @MireMexInternalCodegenAPI
    public boolean _priorityOutput1_DefaultValue_xjal() {
        FluidSplit agent = this;
        return true;
    }

    /**
     * Priority of 1st output. Applicable only if split mode is "Priority" and custom priorities are not used.
     */
    public void set_priorityOutput1(boolean newValue) {
        if (newValue == priorityOutput1)
            return;

        boolean oldValue = priorityOutput1;
        priorityOutput1 = newValue;
        onPriorityOutput1Changed(oldValue);
        onChange();
    }

    /**
     * Reruns the priorityOutput1 handler with the current value.
     */
    protected void createLevels() {
        onPriorityOutput1Changed(priorityOutput1);
    }

    /**
     * Skipped when customPriorities is true: applyPriorities then ignores this flag, so reapplying
     * would not change any port priority.
     */
    @MireMexInternalCodegenAPI
    protected void onPriorityOutput1Changed(boolean oldValue) {
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PRIORITY && !customPriorities) {
            applyPriorities();
            solveRates(false, true);
        }
    }

    /**
     * Integer priority added to out1 in custom priority mode. applyPriorities passes it to
     * checkNonNegativeInt before adding it.
     */
    public int priorityOutput1Custom;

    @MireMexInternalCodegenAPI
    public int _priorityOutput1Custom_DefaultValue_xjal() {
        FluidSplit agent = this;
        return 0;
    }

    /**
     * Priority of 1st output. Applicable only if split mode is "Priority" and custom priorities are used.
     */
    public void set_priorityOutput1Custom(int newValue) {
        if (newValue == priorityOutput1Custom)
            return;

        int oldValue = priorityOutput1Custom;
        priorityOutput1Custom = newValue;
        onPriorityOutput1CustomChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the priorityOutput1Custom handler with the current value.
     */
    protected void initStructure() {
        onPriorityOutput1CustomChanged(priorityOutput1Custom);
    }

    /**
     * Reacts only in priority mode with custom priorities, which is the only case where this value
     * reaches the ports.
     */
    @MireMexInternalCodegenAPI
    protected void onPriorityOutput1CustomChanged(int oldValue) {
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PRIORITY && customPriorities) {
            applyPriorities();
            solveRates(false, true);
        }
    }

    /**
     * Counterpart of priorityOutput1Custom for out2. When the two values are equal, both priority
     * ovals are shown.
     */
    public int priorityOutput2Custom;

    @MireMexInternalCodegenAPI
    public int _priorityOutput2Custom_DefaultValue_xjal() {
        FluidSplit agent = this;
        return 0;
    }

    /**
     * Priority of 2nd output. Applicable only if split mode is "Priority" and custom priorities are used.
     */
    public void set_priorityOutput2Custom(int newValue) {
        if (newValue == priorityOutput2Custom)
            return;

        int oldValue = priorityOutput2Custom;
        priorityOutput2Custom = newValue;
        onPriorityOutput2CustomChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the priorityOutput2Custom handler with the current value.
     */
    protected void initOwnerState() {
        onPriorityOutput2CustomChanged(priorityOutput2Custom);
    }

    @MireMexInternalCodegenAPI
    protected void onPriorityOutput2CustomChanged(int oldValue) {
        if (isSolverReady() && mode == SplitMergeMode.SPLITMERGE_PRIORITY && customPriorities) {
            applyPriorities();
            solveRates(false, true);
        }
    }

    /**
     * When false, effectiveMaxRate returns MAXIMUM_RATE instead of maxRateOut, so both outputs
     * keep a max constraint either way. When true, it also makes defaultAmountType return the
     * amount type of maxRateOut's units instead of ANY.
     */
    public boolean limitRateOut;

    @MireMexInternalCodegenAPI
    public boolean _limitRateOut_DefaultValue_xjal() {
        FluidSplit agent = this;
        return false;
    }

    /**
     * Flag "Limit outgoing rate".
     */
    public void set_limitRateOut(boolean newValue) {
        if (newValue == limitRateOut)
            return;

        boolean oldValue = limitRateOut;
        limitRateOut = newValue;
        onLimitRateOutChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the limit handler with the current flag, which rebuilds both max constraints when the
     * solver is ready.
     */
    protected void resetAmountType() {
        onLimitRateOutChanged(limitRateOut);
    }

    /**
     * Both outputs share one cap, so both max constraints are replaced. For example, turning the
     * flag on with maxRateOut at 10 lowers each output's cap from 1E10 to 10 before the re-solve.
     */
    @MireMexInternalCodegenAPI
    protected void onLimitRateOutChanged(boolean oldValue) {
        if (isSolverReady()) {
            updateOutputConstraints();
            solveRates(true, false);
        }
    }

    /**
     * Per-output cap, stored in cubic meters per second whatever unit the caller used. out1 and
     * out2 each get it separately, so these two constraints alone bound the combined outflow at
     * twice this value.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
    public double maxRateOut;

    @MireMexInternalCodegenAPI
    public double _maxRateOut_DefaultValue_xjal() {
        FluidSplit agent = this;
        return 10;
    }

    @MireMexInternalCodegenAPI
    public FlowRateUnits getUnitsOf_maxRateOut() {
        return CUBIC_METER_PER_SECOND;
    }

    @MireMexInternalCodegenAPI
    public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
        return CUBIC_METER_PER_SECOND;
    }

    /**
     * Maximum rate of the outgoing fluid.
     */
    public double maxRateOut(FlowRateUnits units) {
        return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, units);
    }

    /**
     * Converts the argument from the caller's units into cubic meters per second. It then goes
     * through the plain setter, so validation and re-solving happen the same way.
     */
    public void set_maxRateOut(double newValue, FlowRateUnits units) {
        set_maxRateOut(units.convertTo(newValue, CUBIC_METER_PER_SECOND));
    }

    public void set_maxRateOut(double newValue) {
        if (newValue == maxRateOut)
            return;

        double oldValue = maxRateOut;
        maxRateOut = newValue;
        onMaxRateOutChanged(oldValue);
        onChange();
    }

    /**
     * Reruns the max-rate handler with the current value, repeating both checks and, with a ready
     * solver, the constraint rebuild.
     */
    protected void initPlainVariables() {
        onMaxRateOutChanged(maxRateOut);
    }

    /**
     * Both checks run before the solver test, so a value is checked even before the solver is
     * ready; onStartup repeats them for values assigned without the setter. The rebuild also runs
     * when limitRateOut is false, and then it simply re-adds the MAXIMUM_RATE caps.
     */
    @MireMexInternalCodegenAPI
    protected void onMaxRateOutChanged(double oldValue) {
        checkNonNegative("maxRateOut", maxRateOut);
        checkNotTinyPositive("maxRateOut", maxRateOut);
        if (isSolverReady()) {
            updateOutputConstraints();
            solveRates(true, false);
        }
    }

    /**
     * Read by updateFlowColor when it picks the flow fill. The change handler below is empty, so a
     * new value shows only at the next shape refresh.
     */
    public boolean showBatchesInFlowchart;

    @MireMexInternalCodegenAPI
    public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
        FluidSplit agent = this;
        return true;
    }

    /**
     * Flag "Show batches in flowchart".
     */
    public void set_showBatchesInFlowchart(boolean newValue) {
        if (newValue == showBatchesInFlowchart)
            return;

        boolean oldValue = showBatchesInFlowchart;
        showBatchesInFlowchart = newValue;
        onShowBatchesChanged(oldValue);
        onChange();
    }

    protected void refreshShowBatches() {
        onShowBatchesChanged(showBatchesInFlowchart);
    }

    @MireMexInternalCodegenAPI
    protected void onShowBatchesChanged(boolean oldValue) {
    }

    /**
     * User hook run from eventOnNewBatchIn before the batch is passed on to the outputs; its body
     * is empty here.
     */
    public void onNewBatchIn(Object batch) {
        FluidSplit agent = this;
    }

    /**
     * User hook run from eventOnRateChange with the in, out1 and out2 rates read when the event
     * fires; afterSolve has already updated the ports by then. Its body is empty here.
     */
    public void onRateChange(double newIn1, double newOut1, double newOut2) {
        FluidSplit agent = this;
    }

    /**
     * Inlet port. Its override forwards each incoming batch and colour to setBatch, which filters
     * out repeats and schedules eventOnNewBatchIn.
     */
    public FluidInPort in = new FluidInPort(this) {
        @Override
        void setBatchInfo(Object batch, Color color) {
            FluidSplit.this.setBatch(batch, color);
        }
    };

    /**
     * Outlet ports. Batch info reaches them only through the eventOnNewBatchIn action, never
     * directly from in.
     */
    public FluidOutPort out1 = new FluidOutPort(this) {
    };

    public FluidOutPort out2 = new FluidOutPort(this) {
    };

    /**
     * Handles of the constraints this block registered. They are kept so they can be replaced and
     * printed by constraintsToString, and preInitialize nulls them all.
     */
    private RateConstraint proportionalConstraint;
    private RateConstraint out1MaxConstraint;
    private RateConstraint out2MaxConstraint;
    private RateConstraint out2Constraint;
    private RateConstraint inConstraint;
    private RateConstraint splitConstraint;
    private RateConstraint out1Constraint;
    /**
     * Cap used for both outputs when limitRateOut is false, so the max constraints exist even when
     * no limit is wanted.
     */
    public static final double MAXIMUM_RATE = 1E10;

    /**
     * Amounts last added to the out1 and out2 port priorities. applyPriorities subtracts exactly
     * these before adding new ones, so priorities do not build up across changes.
     */
    private int appliedPriority1, appliedPriority2;

    public static final SplitMergeMode SPLITMERGE_NEUTRAL = SplitMergeMode.SPLITMERGE_NEUTRAL;
    public static final SplitMergeMode SPLITMERGE_PROPORTIONAL = SplitMergeMode.SPLITMERGE_PROPORTIONAL;
    public static final SplitMergeMode SPLITMERGE_PRIORITY = SplitMergeMode.SPLITMERGE_PRIORITY;

    /**
     * Zero-timeout events restarted by setBatch and afterSolve. The matching user hook then runs
     * from executeActionOf, not inside the batch forwarding or the solve.
     */
    public EventTimeout eventOnNewBatchIn = new EventTimeout(this);
    public EventTimeout eventOnRateChange = new EventTimeout(this);

    /**
     * Last batch accepted by setBatch and its colour, forwarded to both outputs when
     * eventOnNewBatchIn fires. rateWarningShown limits the zero-rate warning to one until
     * resetPlainVariables clears the flag.
     */
    private Object batch;
    private Color batchColor;
    private boolean rateWarningShown;

    /**
     * Built once for the class and returned to every instance by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidSplit.class);

    /**
     * Applies the parent's defaults first, then assigns the fields directly rather than through
     * setters, so no handler, validation or re-solve runs.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        mode = _mode_DefaultValue_xjal();
        fraction1 = _fraction1_DefaultValue_xjal();
        fraction2 = _fraction2_DefaultValue_xjal();
        customPriorities = _customPriorities_DefaultValue_xjal();
        priorityOutput1 = _priorityOutput1_DefaultValue_xjal();
        priorityOutput1Custom = _priorityOutput1Custom_DefaultValue_xjal();
        priorityOutput2Custom = _priorityOutput2Custom_DefaultValue_xjal();
        limitRateOut = _limitRateOut_DefaultValue_xjal();
        maxRateOut = _maxRateOut_DefaultValue_xjal();
        showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
    }

    /**
     * With callSetter, the set_ method runs its handler and onChange; without it, the field is
     * written raw, skipping validation and solver updates. Numbers are read through Number, so an
     * Integer 2 for fraction1 becomes 2.0 and a Double 2.7 for a custom priority becomes 2 through
     * intValue. A value of the wrong class fails the cast, and null for a numeric or boolean
     * parameter throws a NullPointerException on unboxing. Unknown names go to the parent, whose
     * result is returned.
     */
    @Override
    public boolean setParameter(String name, Object newValue, boolean callSetter) {
        switch (name) {
            case "mode":
                if (callSetter) set_mode((SplitMergeMode)newValue);
                else mode = (SplitMergeMode)newValue;
                return true;
            case "fraction1":
                if (callSetter) set_fraction1(((Number)newValue).doubleValue());
                else fraction1 = ((Number)newValue).doubleValue();
                return true;
            case "fraction2":
                if (callSetter) set_fraction2(((Number)newValue).doubleValue());
                else fraction2 = ((Number)newValue).doubleValue();
                return true;
            case "customPriorities":
                if (callSetter) set_customPriorities(((Boolean)newValue).booleanValue());
                else customPriorities = ((Boolean)newValue).booleanValue();
                return true;
            case "priorityOutput1":
                if (callSetter) set_priorityOutput1(((Boolean)newValue).booleanValue());
                else priorityOutput1 = ((Boolean)newValue).booleanValue();
                return true;
            case "priorityOutput1Custom":
                if (callSetter) set_priorityOutput1Custom(((Number)newValue).intValue());
                else priorityOutput1Custom = ((Number)newValue).intValue();
                return true;
            case "priorityOutput2Custom":
                if (callSetter) set_priorityOutput2Custom(((Number)newValue).intValue());
                else priorityOutput2Custom = ((Number)newValue).intValue();
                return true;
            case "limitRateOut":
                if (callSetter) set_limitRateOut(((Boolean)newValue).booleanValue());
                else limitRateOut = ((Boolean)newValue).booleanValue();
                return true;
            case "maxRateOut":
                if (callSetter) set_maxRateOut(((Number)newValue).doubleValue());
                else maxRateOut = ((Number)newValue).doubleValue();
                return true;
            case "showBatchesInFlowchart":
                if (callSetter) set_showBatchesInFlowchart(((Boolean)newValue).booleanValue());
                else showBatchesInFlowchart = ((Boolean)newValue).booleanValue();
                return true;

            default:
                return super.setParameter(name, newValue, callSetter);
        }
    }

    /**
     * Primitives are boxed before the unchecked cast to T, so the caller must expect Double,
     * Integer or Boolean. A mismatch shows up as a ClassCastException where the result is used.
     */
    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "mode":
                return (T) mode;
            case "fraction1":
                return (T) Double.valueOf(fraction1);
            case "fraction2":
                return (T) Double.valueOf(fraction2);
            case "customPriorities":
                return (T) Boolean.valueOf(customPriorities);
            case "priorityOutput1":
                return (T) Boolean.valueOf(priorityOutput1);
            case "priorityOutput1Custom":
                return (T) Integer.valueOf(priorityOutput1Custom);
            case "priorityOutput2Custom":
                return (T) Integer.valueOf(priorityOutput2Custom);
            case "limitRateOut":
                return (T) Boolean.valueOf(limitRateOut);
            case "maxRateOut":
                return (T) Double.valueOf(maxRateOut);
            case "showBatchesInFlowchart":
                return (T) Boolean.valueOf(showBatchesInFlowchart);

            default:
                return super.getParameter(name);
        }
    }

    /**
     * Static, so the array built by the first getParameterNames call is shared by every
     * FluidSplit.
     */
    @MireMexInternalCodegenAPI
    static private String[] parameterNamesCache;

    @Override
    public String[] getParameterNames() {
        // The parent's names come first, then these ten in declaration order. Later calls return
        // the same array instance, so changing its contents changes what every later call sees.
        String[] result = parameterNamesCache;
        if (result == null) {
            List<String> nameList = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            nameList.add("mode");
            nameList.add("fraction1");
            nameList.add("fraction2");
            nameList.add("customPriorities");
            nameList.add("priorityOutput1");
            nameList.add("priorityOutput1Custom");
            nameList.add("priorityOutput2Custom");
            nameList.add("limitRateOut");
            nameList.add("maxRateOut");
            nameList.add("showBatchesInFlowchart");

            result = nameList.toArray(new String[nameList.size()]);
            parameterNamesCache = result;
        }
        return result;
    }

    @MireMexInternalCodegenAPI
    @Override
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Maps the two events to their field names by identity; any other event is named by the
     * parent.
     */
    @MireMexInternalCodegenAPI
    @Override
    public String getNameOf(EventTimeout event) {
        if (event == eventOnNewBatchIn) {
            return "eventOnNewBatchIn";
        }
        if (event == eventOnRateChange) {
            return "eventOnRateChange";
        }
        return super.getNameOf(event);
    }

    @MireMexInternalCodegenAPI
    @Override
    public EventTimeout.Mode getModeOf(EventTimeout event) {
        if (event == eventOnNewBatchIn) return EVENT_TIMEOUT_MODE_USER;
        if (event == eventOnRateChange) return EVENT_TIMEOUT_MODE_USER;
        return super.getModeOf(event);
    }

    @MireMexInternalCodegenAPI
    @Override
    public double evaluateTimeoutOf(EventTimeout event) {
        // Both events report a zero-second timeout and first occurrence, converted by toModelTime,
        // so each restart schedules its action with a timeout of zero.
        if (event == eventOnNewBatchIn) return toModelTime(0, SECOND);
        if (event == eventOnRateChange) return toModelTime(0, SECOND);
        return super.evaluateTimeoutOf(event);
    }

    @MireMexInternalCodegenAPI
    @Override
    public double getFirstOccurrenceTime(EventTimeout event) {
        if (event == eventOnNewBatchIn) return toModelTime(0, SECOND);
        if (event == eventOnRateChange) return toModelTime(0, SECOND);
        return super.getFirstOccurrenceTime(event);
    }

    /**
     * The batch event calls the user hook first and only then hands the stored batch and colour to
     * out1 and out2. The rate event reads the ports' rates when it fires, not when afterSolve
     * restarted it.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void executeActionOf(EventTimeout event) {
        if (event == eventOnNewBatchIn) {
            EventTimeout source = event;
            onNewBatchIn(batch);
            out1.setBatchInfo(batch, batchColor);
            out2.setBatchInfo(batch, batchColor);
            return;
        }
        if (event == eventOnRateChange) {
            EventTimeout source = event;
            onRateChange(in.rate(), out1.rate(), out2.rate());
            return;
        }
        super.executeActionOf(event);
    }

    /**
     * Only after the parent accepts the merge is the block propagated to the two ports other than
     * the one just added. If the parent rejects it, nothing is propagated and false is returned.
     */
    @Override
    boolean mergeWithPort(FluidPort addedPort, FluidBlock thisBlock) {
        if (!super.mergeWithPort(addedPort, thisBlock))
            return false;

        if (addedPort != in)
            in.propagateBlock(thisBlock);
        if (addedPort != out1)
            out1.propagateBlock(thisBlock);
        if (addedPort != out2)
            out2.propagateBlock(thisBlock);

        return true;
    }

    /**
     * Threads the running index through in, out1 and out2 in that fixed order, with each
     * assignOrder call returning the start for the next. initializeConstraints resets the three
     * orders for this.
     */
    @Override
    int accumulateRateCount(int startAt) {
        startAt = in.assignOrder(startAt);
        startAt = out1.assignOrder(startAt);
        return out2.assignOrder(startAt);
    }

    /**
     * Always removes the current constraint first, so a rebuild with new fractions never leaves
     * two; outside proportional mode the field stays null. For example, fractions 1 and 3 build a
     * constraint over out1 and out2 from those numbers, which by the field docs sends a quarter of
     * the inflow to out1.
     */
    private void updateProportionalConstraint() {
        if (proportionalConstraint != null) {
            removeConstraint(proportionalConstraint);
            proportionalConstraint = null;
        }
        if (mode == SplitMergeMode.SPLITMERGE_PROPORTIONAL) {
            proportionalConstraint = addProportionalConstraint(out1, out2, fraction1, fraction2);
        }
    }

    /**
     * Acts only when at least one port's current rate differs from the solved value given by
     * getPortValue. All three ports are then updated together and eventOnRateChange is restarted,
     * so a solve that changes nothing fires no rate event.
     */
    @Override
    void afterSolve() {
        if (in.rate() != getPortValue(in) || out1.rate() != getPortValue(out1) || out2.rate() != getPortValue(out2)) {
            in.updateRate();
            out1.updateRate();
            out2.updateRate();
            // warn once when an output with a positive share receives no fluid
            if (!rateWarningShown && mode == SplitMergeMode.SPLITMERGE_PROPORTIONAL) {
                // Expected shares are computed from the updated inflow. For example, in.rate() 8
                // with fractions 1 and 3 gives 2 and 6; if out1 then carries exactly 0 while 2 was
                // expected, a warning with 2 and the tolerance is raised. Only an exact zero
                // counts, and the flag is tested once before both checks, so both outputs can warn
                // in the same pass.
                double fractSum = fraction1 + fraction2;
                double out1Calc = in.rate() * fraction1 / fractSum;
                double out2Calc = in.rate() * fraction2 / fractSum;
                if (0.0 < out1Calc && out1.rate() == 0.0) {
                    warning(Messages.get(Messages.PROPORTIONAL_OUTPUT_ZERO_RATE), new Object[]{out1Calc, Utils.RATE_TOLERANCE});
                    rateWarningShown = true;
                }
                if (0.0 < out2Calc && out2.rate() == 0.0) {
                    warning(Messages.get(Messages.PROPORTIONAL_OUTPUT_ZERO_RATE), new Object[]{out2Calc, Utils.RATE_TOLERANCE});
                    rateWarningShown = true;
                }
            }
            eventOnRateChange.restart();
        }
    }

    /**
     * Registers the structural constraints first, then applyPriorities, which also builds the
     * proportional constraint, then the max caps. The not-connected and split handles are kept
     * only for constraintsToString.
     */
    @Override
    void createRates() {
        inConstraint = addNotConnectedConstraint(in);
        out1Constraint = addNotConnectedConstraint(out1);
        out2Constraint = addNotConnectedConstraint(out2);
        splitConstraint = addSumConstraint(out1, out2, in);

        applyPriorities();
        updateOutputConstraints();
    }

    /**
     * Replaces both caps with the current effectiveMaxRate. For example, limitRateOut false gives
     * 1E10 whatever maxRateOut holds, while true with maxRateOut 10 gives 10 on each output.
     */
    private void updateOutputConstraints() {
        removeConstraint(out1MaxConstraint);
        out1MaxConstraint = addMaxConstraint(out1, effectiveMaxRate());

        removeConstraint(out2MaxConstraint);
        out2MaxConstraint = addMaxConstraint(out2, effectiveMaxRate());
    }

    /**
     * Undoes the last applied priorities, then adds the new ones and records them. For example,
     * custom values 2 and 5 add 2 to out1 and 5 to out2; a later switch to the boolean form with
     * priorityOutput1 true subtracts 2 and 5 and adds 1 to out1 only. Proportional mode only
     * validates the fractions, and neutral mode adds nothing.
     */
    private void applyPriorities() {
        subtractPortPriority(out1, appliedPriority1);
        subtractPortPriority(out2, appliedPriority2);
        appliedPriority1 = 0;
        appliedPriority2 = 0;

        updateProportionalConstraint();

        if (mode == SplitMergeMode.SPLITMERGE_PRIORITY) {
            if (customPriorities) {
                // Both custom values pass through the check before either is added to a port.
                checkNonNegativeInt("priorityOutput1Custom", priorityOutput1Custom);
                checkNonNegativeInt("priorityOutput2Custom", priorityOutput2Custom);
                addPortPriority(out1, priorityOutput1Custom);
                appliedPriority1 = priorityOutput1Custom;
                addPortPriority(out2, priorityOutput2Custom);
                appliedPriority2 = priorityOutput2Custom;
            } else {
                if (priorityOutput1) {
                    addPortPriority(out1, 1);
                    appliedPriority1 = 1;
                } else {
                    addPortPriority(out2, 1);
                    appliedPriority2 = 1;
                }
            }
        } else if (mode == SplitMergeMode.SPLITMERGE_PROPORTIONAL) {
            checkPositive("fraction1", fraction1);
            checkPositive("fraction2", fraction2);
        }
    }

    /**
     * Builds a multi-line report of each port's rate, amount passed and priority, the effective
     * cap and the mode. In priority mode it prints the applied amounts, so the boolean form with
     * out1 preferred shows output 1 = 1, output 2 = 0.
     */
    public String toString() {
        String result = getFullName() + " - " + "FluidSplit" + "\n";
        result = result + "in:   Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n";
        result = result + "  Amount passed = " + formatAmountUnits(in.amountPassed(), getAmountUnits2()) + "\n";
        result = result + "  Priority = " + getPortPriority(in) + "\n";

        result = result + "out1: Rate = " + formatFlowRateUnits(out1.rate(), getFlowRateUnits()) + "\n";
        result = result + "  Amount passed = " + formatAmountUnits(out1.amountPassed(), getAmountUnits2()) + "\n";
        result = result + "  Priority = " + getPortPriority(out1) + "\n";

        result = result + "out2: Rate = " + formatFlowRateUnits(out2.rate(), getFlowRateUnits()) + "\n";
        result = result + "  Amount passed = " + formatAmountUnits(out2.amountPassed(), getAmountUnits2()) + "\n";
        result = result + "  Priority = " + getPortPriority(out2) + "\n";

        result = result + "Maximum output rate = " + formatFlowRateUnits(effectiveMaxRate(), getFlowRateUnits()) + "\n";
        result = result + "Mode: ";
        switch (mode) {
            case SPLITMERGE_NEUTRAL:
                result = result + "Neutral" + "\n";
                break;
            case SPLITMERGE_PROPORTIONAL:
                result = result + "Proportional: " + format(fraction1) + "/" + format(fraction2) + "\n";
                break;
            case SPLITMERGE_PRIORITY:
                result = result + "Priority: output 1 = " + appliedPriority1 +
                        ", output 2 = " + appliedPriority2 + "\n";
                break;
            default:
                break;
        }
        result = result + "Batch: " + in.batch() + "\n";
        return result;
    }

    /**
     * Returns the total amount of fluid that passed through port
     * <code>in</code> since the simulation start.
     * This is not the level of fluid in this object.
     */
    public double amountPassed() {
        return in.amountPassed();
    }

    /**
     * Ignores null and any batch equal to the stored one, so only a change restarts
     * eventOnNewBatchIn. A new colour arriving with the same batch is therefore not stored.
     */
    private void setBatch(Object batch, Color color) {
        if (batch == null || batch.equals(this.batch))
            return;

        this.batch = batch;
        this.batchColor = color;
        eventOnNewBatchIn.restart();
    }

    /**
     * Cap used for both max constraints: maxRateOut when limiting, otherwise MAXIMUM_RATE.
     */
    private double effectiveMaxRate() {
        return limitRateOut ? maxRateOut : MAXIMUM_RATE;
    }

    /**
     * Clears the order of all three ports so that accumulateRateCount can assign fresh indices.
     */
    @Override
    void initializeConstraints() {
        in.resetOrder();
        out1.resetOrder();
        out2.resetOrder();
    }

    /**
     * The constraint references are cleared, and constraintsToString prints nothing for a null
     * handle. The priorities added to the old group's rates are cleared too, so the next
     * applyPriorities subtracts none of them from the new ones.
     */
    @Override
    void preInitialize() {
        inConstraint = null;
        out1Constraint = null;
        out2Constraint = null;
        splitConstraint = null;
        proportionalConstraint = null;
        out1MaxConstraint = null;
        out2MaxConstraint = null;
        appliedPriority1 = 0;
        appliedPriority2 = 0;
    }

    /**
     * Returns the total amount of fluid that passed through port
     * <code>in</code> since the simulation start, in the specified units.
     * This is not the level of fluid in this object.
     */
    public double amountPassed(AmountUnits units) {
        // Passes the units' amount type to checkAmountType, then converts the cubic-meter total
        // into the requested units.
        checkAmountType(units.getAmountType());
        return CUBIC_METER.convertTo(amountPassed(), units);
    }

    /**
     * Returns ANY unless the rate limit is on; then it uses the amount type behind the
     * cubic-meters-per-second units of maxRateOut.
     */
    @Override
    AmountType defaultAmountType() {
        AmountType result = AmountType.ANY;
        if (limitRateOut)
            result = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();
        return result;
    }

    /**
     * Returns the current inflow rate.
     * The inflow rate will be equal to the sum of the outgoing rates
     * (<code>out1</code> + <code>out2</code>).
     */
    public double currentRate() {
        return in.rate();
    }

    /**
     * Returns the current inflow rate, equal
     * to the sum of the outgoing rates (<code>out1</code> + <code>out2</code>),
     * in the specified rate units.
     */
    public double currentRate(FlowRateUnits units) {
        // Checks the amount type of the requested units, then converts the inflow from cubic
        // meters per second.
        checkAmountType(units.getAmountUnits().getAmountType());
        return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
    }

    /**
     * Rates are held in cubic meters per second, the same units as maxRateOut, and toString
     * formats them with these units.
     */
    @Override
    FlowRateUnits getFlowRateUnits() {
        return getUnitsForCodeOf_maxRateOut();
    }

    /**
     * After the parent's reset, this block is propagated again to all three ports.
     */
    @Override
    void reset() {
        super.reset();
        in.propagateBlock(this);
        out1.propagateBlock(this);
        out2.propagateBlock(this);
    }

    /**
     * Lists only the constraints that exist, one per line in a fixed order. The last max
     * constraint gets no trailing newline.
     */
    @Override
    public String constraintsToString() {
        String result = "";
        if (inConstraint != null) {
            result = result + inConstraint + "\n";
        }
        if (out1Constraint != null) {
            result = result + out1Constraint + "\n";
        }
        if (out2Constraint != null) {
            result = result + out2Constraint + "\n";
        }
        if (splitConstraint != null) {
            result = result + splitConstraint + "\n";
        }
        if (proportionalConstraint != null) {
            result = result + proportionalConstraint + "\n";
        }
        if (out1MaxConstraint != null) {
            result = result + out1MaxConstraint + "\n";
        }
        if (out2MaxConstraint != null) {
            result = result + out2MaxConstraint;
        }
        return result;
    }

    /**
     * Resets the statistics of the three ports.
     */
    @Override
    public void resetStats() {
        in.resetStats();
        out1.resetStats();
        out2.resetStats();
    }

    /**
     * True only in priority mode when out1 is the preferred output yet carries less than out2. In
     * the boolean form, priorityOutput1 true with out1 at rate 2 and out2 at rate 5 gives true.
     * The custom form needs priorityOutput1Custom strictly above priorityOutput2Custom, so equal
     * priorities give false.
     */
    private boolean isPriorityOutput1Active() {
        if (mode != SplitMergeMode.SPLITMERGE_PRIORITY) {
            return false;
        }
        if (!customPriorities) {
            if (priorityOutput1 && out1.rate() < out2.rate()) return true;
            else return false;
        } else {
            if (priorityOutput1Custom > priorityOutput2Custom && out1.rate() < out2.rate())
                return true;
            else return false;
        }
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

    /**
     * Outline points of the block body, relative to the shape's position. createShapes passes them
     * with a point count of 6, matching these arrays, and each call returns a new array.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] bodyXPoints() {
        return new double[]{0, 12, 22, 22, 19, -2};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] bodyYPoints() {
        return new double[]{0, 0, 10, 21, 22, 2};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] bodyControlPoints() {
        return new double[]{0, 0, 0, 0, 0, 0};
    }

    /**
     * Outline of the filled flow area, five points, passed with a count of 5.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] flowXPoints() {
        return new double[]{0, 22, 22, 19, -2};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] flowYPoints() {
        return new double[]{0, 0, 21, 22, 2};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] flowControlPoints() {
        return new double[]{0, 0, 0, 0, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final int NO_SHAPE_ID = 0;
    /**
     * SMALL_FONT_ALT and LABEL_FONT refer to the same Font object as SMALL_FONT, and TITLE_FONT to
     * the same one as LARGE_FONT.
     */
    @MireMexInternalCodegenAPI
    protected static final Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 10);
    @MireMexInternalCodegenAPI
    protected static final Font SMALL_FONT_ALT = SMALL_FONT;
    @MireMexInternalCodegenAPI
    protected static final Font LABEL_FONT = SMALL_FONT;
    @MireMexInternalCodegenAPI
    protected static final Font LARGE_FONT = new Font("SansSerif", Font.PLAIN, 12);
    @MireMexInternalCodegenAPI
    protected static final Font TITLE_FONT = LARGE_FONT;
    /**
     * Built from a packed ARGB integer; the true flag keeps its alpha bits.
     */
    protected static final Color FLOW_COLOR = new Color(-11051052, true);

    /**
     * Ids passed to onShapeClick. Its switch acts on body, counters and toggle clicks and hands
     * every other id to the parent.
     */
    @MireMexInternalCodegenAPI
    protected static final int BODY_CLICK_ID = 3;
    @MireMexInternalCodegenAPI
    protected static final int IN_RATE_ID = 4;
    @MireMexInternalCodegenAPI
    protected static final int OUT1_RATE_ID = 5;
    @MireMexInternalCodegenAPI
    protected static final int OUT2_RATE_ID = 6;
    @MireMexInternalCodegenAPI
    protected static final int COUNTERS_CLICK_ID = 7;
    @MireMexInternalCodegenAPI
    protected static final int FLOW_ID = 8;
    @MireMexInternalCodegenAPI
    protected static final int TOGGLE_CLICK_ID = 9;
    @MireMexInternalCodegenAPI
    protected static final int PRIORITY1_ID = 10;
    @MireMexInternalCodegenAPI
    protected static final int PRIORITY2_ID = 11;
    @MireMexInternalCodegenAPI
    protected static final int ERROR_IN_ID = 12;
    @MireMexInternalCodegenAPI
    protected static final int ERROR_OUT1_ID = 13;
    @MireMexInternalCodegenAPI
    protected static final int ERROR_OUT2_ID = 14;
    @MireMexInternalCodegenAPI
    protected static final int BRANCH_ID = 15;
    @MireMexInternalCodegenAPI
    protected static final int MODE_ID = 16;
    @MireMexInternalCodegenAPI
    protected static final int ANIMATION_ID = 17;
    @MireMexInternalCodegenAPI
    protected static final int BATCHES_ID = 18;
    @MireMexInternalCodegenAPI
    protected static final int ANIMATION_LABEL_ID = 19;
    @MireMexInternalCodegenAPI
    protected static final int PROPORTION_ID = 20;
    @MireMexInternalCodegenAPI
    protected static final int PROPORTION_LINE_ID = 21;
    @MireMexInternalCodegenAPI
    protected static final int PROPORTION_OVAL_ID = 22;
    @MireMexInternalCodegenAPI
    protected static final int GROUP_ID = 23;

    /**
     * Shapes built by createShapes. The group fields are filled later in createShapeGroups, which
     * needs these members to exist first.
     */
    protected ShapePolyLine bodyLine;
    protected ShapeText inRateText;
    protected ShapeText out1RateText;
    protected ShapeText out2RateText;
    protected ShapeGroup countersGroup;
    protected ShapePolyLine flowLine;
    protected ShapePolyLine counterToggleLine;
    protected ShapePolyLine branchLine;
    protected ShapeOval priority1Oval;
    protected ShapeOval priority2Oval;
    protected ShapeLine proportionLine;
    protected ShapeGroup modeGroup;
    protected ShapeOval inErrorOval;
    protected ShapeOval out1ErrorOval;
    protected ShapeOval out2ErrorOval;
    protected ShapeGroup errorGroup;
    protected ShapeLine batchesAxisLine;
    protected ShapeText batchesLabel;
    protected ShapeLine animationAxisLine;
    protected ShapeText animationLabel;
    protected Level animationLevel;

    /**
     * Each dynamic shape overrides updateDynamicProperties to run its update helper before the
     * superclass call, so the helper's changes are in place for that refresh. The four axis and
     * label shapes are static, hidden at creation, and later placed on animationLevel.
     */
    @MireMexInternalCodegenAPI
    private void createShapes() {
        bodyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 50, 49, 0.0,
                null, null, 6, bodyXPoints(), bodyYPoints(), bodyControlPoints(), true,
                10, 1, LINE_STYLE_SOLID) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double mouseX, double mouseY) {
                return FluidSplit.this.onShapeClick(BODY_CLICK_ID, NO_SHAPE_ID, mouseX, mouseY);
            }
        };
        inRateText = new ShapeText(SHAPE_DRAW_2D, true, 15, -1, 0.0,
                0, UtilitiesColor.blue, "0", SMALL_FONT,
                ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                updateInRateText(this);
                super.updateDynamicProperties();
            }
        }
        ;
        out1RateText = new ShapeText(SHAPE_DRAW_2D, true, 13, 1, 0.0,
                0, UtilitiesColor.blue, "0", SMALL_FONT_ALT,
                ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                updateOut1RateText(this);
                super.updateDynamicProperties();
            }
        }
        ;
        out2RateText = new ShapeText(SHAPE_DRAW_2D, true, 14, 5, 0.0,
                0, UtilitiesColor.blue, "0", LABEL_FONT,
                ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                updateOut2RateText(this);
                super.updateDynamicProperties();
            }
        }
        ;
        // Starts filled with FLOW_COLOR; updateFlowColor replaces the fill on every refresh.
        flowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 50, 49, 0.0,
                null, FLOW_COLOR, 5, flowXPoints(), flowYPoints(), flowControlPoints(), true,
                10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateFlowColor(this);
                super.updateDynamicProperties();
            }
        };
        // Clicks on this arrow toggle the counters group through TOGGLE_CLICK_ID.
        counterToggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 72, 59, 0.0,
                null, null, 3, counterToggleXPoints(), counterToggleYPoints(), counterToggleControlPoints(), true,
                10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateArrowFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double mouseX, double mouseY) {
                return FluidSplit.this.onShapeClick(TOGGLE_CLICK_ID, NO_SHAPE_ID, mouseX, mouseY);
            }
        };
        branchLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 62, 49, 0.0,
                null, null, 2, branchXPoints(), branchYPoints(), branchControlPoints(), false,
                10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateBranchLineColor(this);
                super.updateDynamicProperties();
            }
        };
        // Visibility and fill of both priority ovals are recomputed on each refresh by their
        // update helpers.
        priority1Oval = new ShapeOval(SHAPE_DRAW_2D, true, 14, 4, 0.0,
                0, null, UtilitiesColor.white, 1.5,
                1.5, 10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updatePriority1Oval(this);
                super.updateDynamicProperties();
            }
        }
        ;
        priority2Oval = new ShapeOval(SHAPE_DRAW_2D, true, 14, 12, 0.0,
                0, null, UtilitiesColor.white, 1.5,
                1.5, 10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updatePriority2Oval(this);
                super.updateDynamicProperties();
            }
        }
        ;
        proportionLine = new ShapeLine(SHAPE_DRAW_2D, true, 9, 8, 0.0,
                UtilitiesColor.white, 1 + 9.0, 0, 0, 2, 10,
                LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateProportionLine(this);
                super.updateDynamicProperties();
            }
        }
        ;
        // Each error oval gets its position and red fill only while its port reports an error.
        inErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 16, 9, 0.0,
                0, null, null, 6.0,
                6.0, 10, 0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateInErrorOval(this);
                super.updateDynamicProperties();
            }
        }
        ;
        out1ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15, 7, 0.0,
                0, null, null, 6.0, 6.0,
                0, 3, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateOut1ErrorOval(this);
                super.updateDynamicProperties();
            }
        }
        ;
        out2ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15, 7, 0.0,
                0, null, null, 6.0, 6.0,
                0, 3, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateOut2ErrorOval(this);
                super.updateDynamicProperties();
            }
        }
        ;
        // Hidden axis and label shapes that addAnimationLevelElements adds to animationLevel.
        batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 600, 0.0,
                UtilitiesColor.black, 140 + 480.0, 0, 0, 1, 10,
                LINE_STYLE_SOLID);
        batchesAxisLine.setVisible(false);

        batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 585, 0.0,
                0, UtilitiesColor.black, "Batches", LARGE_FONT,
                ALIGNMENT_LEFT);
        batchesLabel.setVisible(false);

        animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 750, 0.0,
                UtilitiesColor.black, 140 + 480.0, 0, 0, 1, 10,
                LINE_STYLE_SOLID);
        animationAxisLine.setVisible(false);

        animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 735, 0.0,
                0, UtilitiesColor.black, "Animation", TITLE_FONT,
                ALIGNMENT_LEFT);
        animationLabel.setVisible(false);
    }

    /**
     * Three points for the toggle arrow, passed with a count of 3.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] counterToggleXPoints() {
        return new double[]{0, 0, -10};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] counterToggleYPoints() {
        return new double[]{0, -10, -10};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] counterToggleControlPoints() {
        return new double[]{0, 0, 0};
    }

    /**
     * Two-point diagonal for the branch line, passed with a count of 2.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] branchXPoints() {
        return new double[]{0, 10};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] branchYPoints() {
        return new double[]{0, 10};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] branchControlPoints() {
        return new double[]{0, 0};
    }

    /**
     * Must run after createShapes, because each group captures its shape objects in an array when
     * it is constructed. doCreate calls it after the parent's doCreate.
     */
    @MireMexInternalCodegenAPI
    private void createShapeGroups() {
        countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50, 50,
                0.0, 0, new Object[]{inRateText, out1RateText, out2RateText}) {
            @Override
            public void updateDynamicProperties() {
                updateCountersVisibility(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double mouseX, double mouseY) {
                return FluidSplit.this.onShapeClick(COUNTERS_CLICK_ID, NO_SHAPE_ID, mouseX, mouseY);
            }
        }
        ;
        modeGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50,
                50, 0.0, 0, new Object[]{priority1Oval, priority2Oval,
                proportionLine});
        errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50,
                50, 0.0, 0, new Object[]{inErrorOval, out1ErrorOval,
                out2ErrorOval});
    }

    /**
     * Shows or hides the rate counters according to isCountersVisible().
     */
    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(ShapeGroup shape) {
        shape.setVisible(isCountersVisible());
    }

    /**
     * Delegates to ColorPalette.colorForState, passing whether any fluid has passed, the
     * batch-display flag, the current inflow and the inlet colour.
     */
    @MireMexInternalCodegenAPI
    private void updateFlowColor(ShapePolyLine shape) {
        shape.setFillColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(), in.color()));
    }

    @MireMexInternalCodegenAPI
    private void updateArrowFill(ShapePolyLine shape) {
        shape.setFillColor(ColorPalette.royalBlue);
    }

    @MireMexInternalCodegenAPI
    private void updateBranchLineColor(ShapePolyLine shape) {
        shape.setLineColor(UtilitiesColor.white);
    }

    /**
     * Proportional mode shows both ovals. Priority mode shows this one when out1 is preferred, and
     * for custom values that includes a tie, so 3 and 3 show both ovals. Both ovals take their
     * fill from the same isPriorityOutput1Active result, so they turn orange together.
     */
    @MireMexInternalCodegenAPI
    private void updatePriority1Oval(ShapeOval shape) {
        boolean visibility = (mode == SPLITMERGE_PROPORTIONAL) || (mode == SPLITMERGE_PRIORITY && (!customPriorities && priorityOutput1 || customPriorities && priorityOutput1Custom >= priorityOutput2Custom));
        shape.setVisible(visibility);
        if (visibility) shape.setFillColor(isPriorityOutput1Active() ? UtilitiesColor.orange : UtilitiesColor.white);
    }

    /**
     * Mirror of updatePriority1Oval for out2; a tie between custom values again counts as visible.
     */
    @MireMexInternalCodegenAPI
    private void updatePriority2Oval(ShapeOval shape) {
        boolean visibility = (mode == SPLITMERGE_PROPORTIONAL) || (mode == SPLITMERGE_PRIORITY && (!customPriorities && !priorityOutput1 || customPriorities && priorityOutput1Custom <= priorityOutput2Custom));
        shape.setVisible(visibility);
        if (visibility) shape.setFillColor(isPriorityOutput1Active() ? UtilitiesColor.orange : UtilitiesColor.white);
    }

    /**
     * The proportion line is visible only in proportional mode.
     */
    @MireMexInternalCodegenAPI
    private void updateProportionLine(ShapeLine shape) {
        shape.setVisible(mode == SPLITMERGE_PROPORTIONAL);
    }

    /**
     * Each error oval is shown only while its port reports an error and is then placed at that
     * port's spot in errorGroup: in at 0,0, out1 at 20,0 and out2 at 20,20.
     */
    @MireMexInternalCodegenAPI
    private void updateInErrorOval(ShapeOval shape) {
        boolean visibility = in.isError();
        shape.setVisible(visibility);
        if (visibility) {
            shape.setX(0.0);
            shape.setY(0.0);
            shape.setFillColor(ColorPalette.red);
        }
    }

    @MireMexInternalCodegenAPI
    private void updateOut1ErrorOval(ShapeOval shape) {
        boolean visibility = out1.isError();
        shape.setVisible(visibility);
        if (visibility) {
            shape.setX(20.0);
            shape.setY(0.0);
            shape.setFillColor(ColorPalette.red);
        }
    }

    @MireMexInternalCodegenAPI
    private void updateOut2ErrorOval(ShapeOval shape) {
        boolean visibility = out2.isError();
        shape.setVisible(visibility);
        if (visibility) {
            shape.setX(20.0);
            shape.setY(20.0);
            shape.setFillColor(ColorPalette.red);
        }
    }

    /**
     * Needs animationLevel from createLevelsAndShapes and the shapes from createShapes. doCreate
     * calls it before initializing the level.
     */
    @MireMexInternalCodegenAPI
    private void addAnimationLevelElements() {
        animationLevel.addAll(new LevelElement[]{batchesAxisLine, batchesLabel, animationAxisLine, animationLabel});
    }

    /**
     * The parent's levels followed by animationLevel, built in createLevelsAndShapes.
     */
    private Level[] levels;

    @Override
    public Level[] getLevels() {
        return levels;
    }

    /**
     * A body click is consumed and returns true with no other effect. A counters click hides the
     * counters and a toggle click flips their visibility, and both then return false. Unknown ids
     * return the parent's answer.
     */
    @MireMexInternalCodegenAPI
    @Override
    public boolean onShapeClick(int id, int subId, double mouseX, double mouseY) {
        switch (id) {
            case BODY_CLICK_ID:
                ShapePolyLine source = bodyLine;
                return true;
            case COUNTERS_CLICK_ID:
                ShapeGroup group = countersGroup;
                setCountersVisible(false);
                break;
            case TOGGLE_CLICK_ID:
                ShapePolyLine toggleLine = counterToggleLine;
                if (!isCountersVisible())
                    setCountersVisible(true);
                else
                    setCountersVisible(false);
                break;
            default:
                return super.onShapeClick(id, subId, mouseX, mouseY);
        }
        return false;
    }

    /**
     * Rate labels sit in the counters group: inflow at 0,0, out1 at 24,0 and out2 at 24,20. Each
     * refresh takes the text from the port's current rate.
     */
    @MireMexInternalCodegenAPI
    private void updateInRateText(ShapeText shape) {
        shape.setX(0);
        shape.setY(0);
        shape.setText(in.rate());
    }

    @MireMexInternalCodegenAPI
    private void updateOut1RateText(ShapeText shape) {
        shape.setX(24);
        shape.setY(0);
        shape.setText(out1.rate());
    }

    @MireMexInternalCodegenAPI
    private void updateOut2RateText(ShapeText shape) {
        shape.setX(24);
        shape.setY(20);
        shape.setText(out2.rate());
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        if (port == in) {
            return "in";
        }
        if (port == out1) {
            return "out1";
        }
        if (port == out2) {
            return "out2";
        }
        return super.getNameOf(port);
    }

    /**
     * initializeOwner has an empty body, so only the parent's handling has effect here.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initializeOwner();
    }

    /**
     * Calls initializeShapes, as the engine constructor does. The no-argument and parameter
     * constructors do not, so for those instances the shapes are built here.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initializeShapes();
    }

    /**
     * Builds levels and shapes right after the parent constructor.
     */
    public FluidSplit(Engine engine, Agent owner, AgentList<? extends FluidSplit> population) {
        super(engine, owner, population);
        initializeShapes();
    }

    @MireMexInternalCodegenAPI
    private void initializeShapes() {
        createLevelsAndShapes();
        initializeOwner();
    }

    /**
     * The new level is appended after the parent's levels so the parent's levels keep their
     * positions, and the shapes are then created.
     */
    private void createLevelsAndShapes() {
        animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = UtilitiesArray.concatenateArrays(super.getLevels(),
                new Level[]{animationLevel});
        createShapes();
    }

    @MireMexInternalCodegenAPI
    private void afterCreate() {

    }

    @MireMexInternalCodegenAPI
    private void initializeOwner() {
    }

    public FluidSplit() {
        super();
    }

    /**
     * Fields are set directly after markParametersAreSet, so no handler runs. applyPriorities
     * validates the fraction and priority values when it runs in the matching mode, and onStartup
     * validates maxRateOut.
     */
    public FluidSplit(SplitMergeMode mode, double fraction1, double fraction2, boolean customPriorities, boolean priorityOutput1, int priorityOutput1Custom, int priorityOutput2Custom, boolean limitRateOut, double maxRateOut, boolean showBatchesInFlowchart) {
        markParametersAreSet();
        this.mode = mode;
        this.fraction1 = fraction1;
        this.fraction2 = fraction2;
        this.customPriorities = customPriorities;
        this.priorityOutput1 = priorityOutput1;
        this.priorityOutput1Custom = priorityOutput1Custom;
        this.priorityOutput2Custom = priorityOutput2Custom;
        this.limitRateOut = limitRateOut;
        this.maxRateOut = maxRateOut;
        this.showBatchesInFlowchart = showBatchesInFlowchart;
    }

    /**
     * Order matters: plain variables are reset, then groups are built from the existing shapes,
     * then the level gets its elements and is initialized before the presentation groups use it.
     * afterCreate runs last.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        resetPlainVariables();
        createShapeGroups();
        addAnimationLevelElements();

        animationLevel.initialize();
        presentationGroup.initialize_xjal(false, false,
                new Object[]{animationLevel});
        modelElementsGroup.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidSplit.icon", "modelElementDescriptors"),
                true, true, new Object[]{bodyLine, countersGroup,
                flowLine, counterToggleLine, branchLine, modeGroup, errorGroup});
        modelElementsGroup.setIconOffsets(50.0, 40.0);

        setupInitialConditions_xjal(FluidSplit.class);

        afterCreate();
    }

    @MireMexInternalCodegenAPI
    @Override
    public void doStart() {
        // After the parent starts, both events are started with the zero first occurrence given
        // above.
        super.doStart();
        eventOnNewBatchIn.start();
        eventOnRateChange.start();
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onStartup() {
        // The initialized guard makes this setup run once. maxRateOut is rechecked because direct
        // assignments bypass its handler, then port integration starts and connectThreePorts links
        // the three ports.
        super.onStartup();
        if (!initialized) {
            initialized = true;

            checkNonNegative("maxRateOut", maxRateOut);
            checkNotTinyPositive("maxRateOut", maxRateOut);

            in.startIntegration();
            out1.startIntegration();
            out2.startIntegration();

            connectThreePorts(in, out1, out2);
        }
    }

    @MireMexInternalCodegenAPI
    @Override
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        resetPlainVariables();
    }

    /**
     * Zeroes the applied priorities, batch state and warning flag; called from doCreate and
     * setupPlainVariables_xjal.
     */
    @MireMexInternalCodegenAPI
    private void resetPlainVariables() {
        appliedPriority1 = 0;
        appliedPriority2 = 0;
        batch = null;
        batchColor = null;
        rateWarningShown = false;
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(EventOriginator originator) {
        // Neither event is logged to the database; any other originator is decided by the parent.
        if (originator == eventOnNewBatchIn)
            return false;
        if (originator == eventOnRateChange)
            return false;
        return super.isLoggingToDB(originator);
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onDestroy() {
        // Destroys the events and the ports before the parent's teardown.
        eventOnNewBatchIn.onDestroy();
        eventOnRateChange.onDestroy();

        in.onDestroy();
        out1.onDestroy();
        out2.onDestroy();

        super.onDestroy();
    }
}
