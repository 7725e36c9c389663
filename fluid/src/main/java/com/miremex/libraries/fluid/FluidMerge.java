/*
 * Merges two incoming fluid ports into one outgoing port by registering rate constraints with the
 * solver inherited from FluidBlock: a not-connected constraint per port, a sum constraint tying
 * in1 and in2 to out, an optional ratio constraint, per-port priorities and a cap on the output
 * rate. Each parameter setter stores the new value and calls a change hook, which rebuilds the
 * affected constraints and re-solves once the solver is ready. preInitialize clears the constraint
 * references and applied priorities so that createRates can rebuild them from none. Batches
 * arriving on in1 or in2 pass through zero-delay events to user callbacks and to
 * updateOutputBatch2, which chooses the output batch and forwards it to out through another event.
 * The presentation shapes are built from the constructor, then grouped and attached to levels in
 * doCreate.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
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

/**
 * Merges two incoming flows of fluid into one outgoing flow.
 */
public class FluidMerge extends FluidBlock {
  /**
   * Mode of operation: {@link #SPLITMERGE_NEUTRAL Neutral},
   * {@link #SPLITMERGE_PROPORTIONAL Proportional} or
   * {@link #SPLITMERGE_PRIORITY Priority}.
   */
  public SplitMergeMode mode;

  /**
   * Share of the first incoming flow in Proportional mode.
   */
  public double fraction1;

  /**
   * Share of the second incoming flow in Proportional mode.
   */
  public double fraction2;

  /**
   * Whether the priorities of the incoming flows are given by
   * {@link #priorityInput1Custom priorityInput1Custom} and {@link #priorityInput2Custom priorityInput2Custom}.
   */
  public boolean customPriorities;

  /**
   * Whether the flow priority of the first incoming pipe is higher than the priority of the second incoming pipe
   * in Priority mode. If set to true, the first pipe has higher priority.
   */
  public boolean priorityInput1;

  /**
   * Custom priority level for flow coming from the first incoming pipe.
   */
  public int priorityInput1Custom;

  /**
   * Custom priority level for flow coming from the second incoming pipe.
   */
  public int priorityInput2Custom;

  /**
   * Mode of selecting the batch for the outgoing flow.
   */
  public OutputBatchMode modeBatch;

  /**
   * Whether the color of the output batch is given by {@link #batchColor(Object) batchColor()} in custom batch mode.
   */
  public boolean customBatchColor;

  /**
   * Whether the output rate is limited by {@link #maxRateOut maxRateOut}.
   */
  public boolean limitRateOut;

  /**
   * Maximum output flow rate, in cubic meters per second.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
  public double maxRateOut;

  /**
   * Whether to visualize batches of fluid in the flowchart.
   */
  public boolean showBatchesInFlowchart;

  /**
   * Filled on the first call to getParameterNames and then shared by every instance; it stays null
   * until that call.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;

  /**
   * Holds in1 and in2 in the ratio fraction1 : fraction2. It is non-null only while mode is
   * Proportional, and updateProportionalConstraint removes and re-adds it on each update.
   */
  private RateConstraint proportionalConstraint;

  /**
   * Caps the rate of out at effectiveMaxRateOut(); updateOutputConstraint replaces it on every
   * call.
   */
  private RateConstraint outputConstraint;

  /**
   * This constraint and the two beside it come from addNotConnectedConstraint in createRates; they
   * are kept only so that constraintsToString can list them.
   */
  private RateConstraint in2RateConstraint;

  private RateConstraint outRateConstraint;

  private RateConstraint in1RateConstraint;

  /**
   * Sum constraint over in1, in2 and out, added in createRates.
   */
  private RateConstraint mergeRateConstraint;

  /**
   * These constants and the OUTPUT_BATCH_* constants further down are aliases of OutputBatchMode
   * values, so that modeBatch can be set through this class's names.
   */
  public static final OutputBatchMode OUTPUT_BATCH_IN1 = OutputBatchMode.OUTPUT_BATCH_IN1;

  public static final OutputBatchMode OUTPUT_BATCH_IN2 = OutputBatchMode.OUTPUT_BATCH_IN2;

  public static final OutputBatchMode OUTPUT_BATCH_PRIORITY = OutputBatchMode.OUTPUT_BATCH_PRIORITY;

  public static final OutputBatchMode OUTPUT_BATCH_CUSTOM = OutputBatchMode.OUTPUT_BATCH_CUSTOM;

  /**
   * Maximum allowed flow rate.
   */
  public static final double MAXIMUM_RATE = 1e10;

  /**
   * The priority amount that updatePriorityConstraints currently has added to in1. It is
   * subtracted before new priorities are added, so repeated updates do not pile up: a custom
   * priority of 3 changed to 5 subtracts 3 and adds 5, leaving a net 5.
   */
  private int activePriority1;

  /**
   * Same as activePriority1, for in2.
   */
  private int activePriority2;

  /**
   * Under this batch mode updateOutputBatch2 picks DEFAULT_BATCH with the palette's default batch
   * color.
   */
  public static final OutputBatchMode OUTPUT_BATCH_DEFAULT = OutputBatchMode.OUTPUT_BATCH_DEFAULT;

  /**
   * Neutral mode: no priorities or proportions are imposed on the incoming flows.
   */
  public static final SplitMergeMode SPLITMERGE_NEUTRAL = SplitMergeMode.SPLITMERGE_NEUTRAL;

  /**
   * Proportional mode: the incoming flows are kept in the ratio
   * {@link #fraction1 fraction1} : {@link #fraction2 fraction2}.
   */
  public static final SplitMergeMode SPLITMERGE_PROPORTIONAL = SplitMergeMode.SPLITMERGE_PROPORTIONAL;

  /**
   * Priority mode: the incoming flow with the higher priority is preferred.
   */
  public static final SplitMergeMode SPLITMERGE_PRIORITY = SplitMergeMode.SPLITMERGE_PRIORITY;

  /**
   * Returned by the default customBatch and used as the output batch under OUTPUT_BATCH_DEFAULT.
   */
  public static final BatchTypes DEFAULT_BATCH = BatchTypes.DEFAULT_BATCH;

  /**
   * The last non-null batch seen on in1 that differed from the one before it. onBatchIn1 sets it,
   * eventOnNewBatchIn1 hands it to onNewBatchIn1, and resetPlainVariables clears it.
   */
  private Object batchIn1;

  /**
   * Same as batchIn1, for in2, set by onBatchIn2.
   */
  private Object batchIn2;

  /**
   * The batch last chosen for the output. updateOutputBatch2 compares each new choice with it
   * using equals and restarts eventOnNewBatchOut only when they differ.
   */
  private Object batchOut;

  /**
   * The color paired with batchOut, passed together with it to out.setBatchInfo.
   */
  private Color colorOut;

  /**
   * Built once for the class when FluidMerge.class initializes, and returned by
   * getElementDesciptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidMerge.class);

  /**
   * Event that calls {@link #onNewBatchIn1(Object) onNewBatchIn1()} when a new batch comes from the first incoming pipe.
   */
  public EventTimeout eventOnNewBatchIn1 = new EventTimeout(this);

  /**
   * Event that calls {@link #onNewBatchIn2(Object) onNewBatchIn2()} when a new batch comes from the second incoming pipe.
   */
  public EventTimeout eventOnNewBatchIn2 = new EventTimeout(this);

  /**
   * Event that calls {@link #onNewBatchOut(Object) onNewBatchOut()} and passes the new batch to the outgoing pipe.
   */
  public EventTimeout eventOnNewBatchOut = new EventTimeout(this);

  /**
   * Event that calls {@link #onRateChange(double, double, double) onRateChange()} when the flow rates change.
   */
  public EventTimeout eventOnRateChange = new EventTimeout(this);

  // shape identifiers used by onShapeClick()
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_BASE = 0;

  /**
   * A plain (style 0) 10-point SansSerif font for the rate counters; smallFontAlt and
   * smallFontBold below refer to this same object, so all three counters share it.
   */
  @MireMexInternalCodegenAPI
  protected static final Font smallFont = new Font("SansSerif", 0, 10);

  @MireMexInternalCodegenAPI
  protected static final Font smallFontAlt = smallFont;

  @MireMexInternalCodegenAPI
  protected static final Font smallFontBold = smallFont;

  /**
   * A plain 12-point font for the Batches label; labelFontAlt refers to the same object and is
   * used by the Animation label.
   */
  @MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", 0, 12);

  @MireMexInternalCodegenAPI
  protected static final Font labelFontAlt = labelFont;

  /**
   * Outline color of outFlowLine.
   */
  protected static final Color lineColor = new Color(-11051052, true);

  /**
   * From here on the ids are passed to onShapeClick. Only SHAPE_ID_FLOW_LINE,
   * SHAPE_ID_PROPORTIONAL_FLOW_LINE and SHAPE_ID_COUNTERS_GROUP have cases there; any other id
   * goes to super.onShapeClick.
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_FLOW_LINE = 3;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_IN_RATE_TEXT = 4;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OUT_RATE_TEXT = 5;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_IN2_RATE_TEXT = 6;

  /**
   * A click on the counters group hides the counters.
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_COUNTERS_GROUP = 7;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OUT_FLOW_LINE = 8;

  /**
   * A click on the shape with this id toggles the counters between visible and hidden.
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_PROPORTIONAL_FLOW_LINE = 9;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_MERGE_LINE = 10;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_INPUT1_PRIORITY_OVAL = 11;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_INPUT2_PRIORITY_OVAL = 12;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_CONNECTOR_LINE = 13;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_PRIORITY_GROUP = 14;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_INPUT1_ERROR_OVAL = 15;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OUTPUT_ERROR_OVAL = 16;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_INPUT2_ERROR_OVAL = 17;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_ERROR_GROUP = 18;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_BATCHES_AXIS_LINE = 19;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_BATCHES_LABEL = 20;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_ANIMATION_AXIS_LINE = 21;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_ANIMATION_LABEL = 22;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_DETAIL_LEVEL = 23;

  /**
   * A five-point polyline drawn from mergeShapeXs/Ys/Zs; onShapeClick consumes its clicks by
   * returning true.
   */
  protected ShapePolyLine flowLine;

  /**
   * This text and the two after it are repositioned and given the current rate of in1, out or in2
   * on each updateDynamicProperties.
   */
  protected ShapeText inRateText;

  protected ShapeText outRateText;

  protected ShapeText in2RateText;

  /**
   * Groups the three rate texts; its visibility follows isCountersVisible().
   */
  protected ShapeGroup countersGroup;

  /**
   * A six-point polyline from connectorXs/Ys/Zs whose fill follows ColorPalette.colorForState for
   * the output.
   */
  protected ShapePolyLine outFlowLine;

  /**
   * A four-point polyline from flowXs/Ys/Zs with a fixed royal-blue fill; clicks on it toggle the
   * counters.
   */
  protected ShapePolyLine proportionalFlowLine;

  protected ShapeLine mergeLine;

  /**
   * This oval and input2PriorityOval mark the preferred input. They are shown in Proportional
   * mode, and in Priority mode for the input that wins.
   */
  protected ShapeOval input1PriorityOval;

  protected ShapeOval input2PriorityOval;

  /**
   * Visible only in Proportional mode.
   */
  protected ShapeLine connectorLine;

  protected ShapeGroup priorityGroup;

  /**
   * This oval and the next two are shown in red only while the matching port reports isError().
   */
  protected ShapeOval input1ErrorOval;

  protected ShapeOval outputErrorOval;

  protected ShapeOval input2ErrorOval;

  protected ShapeGroup errorGroup;

  /**
   * This shape and the three after it are created hidden and belong to detailLevel.
   */
  protected ShapeLine batchesAxisLine;

  protected ShapeText batchesLabel;

  protected ShapeLine animationAxisLine;

  protected ShapeText animationLabel;

  /**
   * Created in createLevels9 under the name "level2"; addLevelElements6 fills it with the axis and
   * label shapes.
   */
  protected Level detailLevel;

  /**
   * The levels of the superclass followed by detailLevel; getLevels returns this array.
   */
  private Level[] levels;

  /**
   * First incoming pipe.
   */
  public FluidInPort in1 = new FluidInPort(this) {

    // Routes batch information arriving at the first input into onBatchIn1. The color argument is
    // not kept there, because updateOutputBatch2 later reads in1.color() itself.
    @Override
    void setBatchInfo(Object batch, Color color) {
      onBatchIn1(batch, color);
    }

  };

  /**
   * Outgoing pipe.
   */
  public FluidOutPort out = new FluidOutPort(this) {
  };

  /**
   * Second incoming pipe.
   */
  public FluidInPort in2 = new FluidInPort(this) {

    // Routes batch information arriving at the second input into onBatchIn2; as with in1, the
    // color is read later from the port.
    @Override
    void setBatchInfo(Object batch, Color color) {
      onBatchIn2(batch, color);
    }

  };

  /**
   * The mixing tank this flow block is part of, if any.
   */
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient MixTank mixTank;

  /**
   * Default constructor.
   */
  public FluidMerge() {
  }

  /**
   * Creates an instance with the specified parameters.
   */
  public FluidMerge(SplitMergeMode mode, double fraction1, double fraction2, boolean customPriorities,
      boolean priorityInput1, int priorityInput1Custom,
      int priorityInput2Custom, OutputBatchMode modeBatch, boolean customBatchColor,
      boolean limitRateOut, double maxRateOut,
      boolean showBatchesInFlowchart) {
    // The fields below are assigned directly, so none of the change hooks or onChange run during
    // construction.
    markParametersAreSet();
    this.mode = mode;
    this.fraction1 = fraction1;
    this.fraction2 = fraction2;
    this.customPriorities = customPriorities;
    this.priorityInput1 = priorityInput1;
    this.priorityInput1Custom = priorityInput1Custom;
    this.priorityInput2Custom = priorityInput2Custom;
    this.modeBatch = modeBatch;
    this.customBatchColor = customBatchColor;
    this.limitRateOut = limitRateOut;
    this.maxRateOut = maxRateOut;
    this.showBatchesInFlowchart = showBatchesInFlowchart;
  }

  /**
   * Each set_ method follows the same pattern: an equal value returns at once with no side
   * effects; otherwise it stores the value, runs the matching on...Changed hook with the old
   * value, then calls onChange.
   */
  public void set_mode(SplitMergeMode _mode) {
    if (_mode == mode)
      return;

    final SplitMergeMode oldValue = mode;
    mode = _mode;
    onModeChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the mode hook with the current mode, which rebuilds priorities and re-solves when the
   * solver is ready.
   */
  protected void addLevelElements() {
    onModeChanged(mode);
  }

  @MireMexInternalCodegenAPI
  protected void onModeChanged(SplitMergeMode oldValue) {
    // oldValue is not read. Before the solver is ready nothing happens here, and createRates
    // applies the mode later. After that, updatePriorityConstraints also rebuilds the ratio
    // constraint and the output batch before rates are re-solved.
    if (isSolverReady()) {
      updatePriorityConstraints();
      solveRates(true, true);
    }
  }

  public void set_fraction1(double _fraction1) {
    if (_fraction1 == fraction1)
      return;

    final double oldValue = fraction1;
    fraction1 = _fraction1;
    onFraction1Changed(oldValue);
    onChange();
  }

  /**
   * Re-runs the fraction1 hook with the current value, so the positivity check runs again.
   */
  protected void setupLevels() {
    onFraction1Changed(fraction1);
  }

  @MireMexInternalCodegenAPI
  protected void onFraction1Changed(double oldValue) {
    // The check runs before the mode test, so fraction1 is validated in every mode. The constraint
    // is rebuilt only in Proportional mode, where the ratio actually binds.
    checkPositive("fraction1", fraction1);
    if (isSolverReady() && mode == SPLITMERGE_PROPORTIONAL) {
      updateProportionalConstraint();
      updateOutputBatch2();
      solveRates(true, false);
    }
  }

  public void set_fraction2(double _fraction2) {
    if (_fraction2 == fraction2)
      return;

    final double oldValue = fraction2;
    fraction2 = _fraction2;
    onFraction2Changed(oldValue);
    onChange();
  }

  /**
   * Re-runs the fraction2 hook with the current value.
   */
  protected void setupPresentation() {
    onFraction2Changed(fraction2);
  }

  @MireMexInternalCodegenAPI
  protected void onFraction2Changed(double oldValue) {
    // Checked in every mode, like fraction1; it changes the solved rates only in Proportional
    // mode.
    checkPositive("fraction2", fraction2);
    if (isSolverReady() && mode == SPLITMERGE_PROPORTIONAL) {
      updateProportionalConstraint();
      updateOutputBatch2();
      solveRates(true, false);
    }
  }

  public void set_customPriorities(boolean _customPriorities) {
    if (_customPriorities == customPriorities)
      return;

    final boolean oldValue = customPriorities;
    customPriorities = _customPriorities;
    onCustomPrioritiesChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the customPriorities hook with the current value.
   */
  protected void finishCreate() {
    onCustomPrioritiesChanged(customPriorities);
  }

  @MireMexInternalCodegenAPI
  protected void onCustomPrioritiesChanged(boolean oldValue) {
    // The choice between priorityInput1 and the custom levels matters only in Priority mode, so no
    // other mode re-solves here.
    if (isSolverReady() && mode == SPLITMERGE_PRIORITY) {
      updatePriorityConstraints();
      solveRates(false, true);
    }
  }

  public void set_priorityInput1(boolean _priorityInput1) {
    if (_priorityInput1 == priorityInput1)
      return;

    final boolean oldValue = priorityInput1;
    priorityInput1 = _priorityInput1;
    onPriorityInput1Changed(oldValue);
    onChange();
  }

  /**
   * Re-runs the priorityInput1 hook with the current value.
   */
  protected void createLevels() {
    onPriorityInput1Changed(priorityInput1);
  }

  @MireMexInternalCodegenAPI
  protected void onPriorityInput1Changed(boolean oldValue) {
    // priorityInput1 is ignored while customPriorities is set, so this hook only acts when custom
    // levels are off.
    if (isSolverReady() && mode == SPLITMERGE_PRIORITY && !(customPriorities)) {
      updatePriorityConstraints();
      solveRates(false, true);
    }
  }

  public void set_priorityInput1Custom(int _priorityInput1Custom) {
    if (_priorityInput1Custom == priorityInput1Custom)
      return;

    final int oldValue = priorityInput1Custom;
    priorityInput1Custom = _priorityInput1Custom;
    onPriorityInput1CustomChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the priorityInput1Custom hook with the current value.
   */
  protected void initStructure() {
    onPriorityInput1CustomChanged(priorityInput1Custom);
  }

  @MireMexInternalCodegenAPI
  protected void onPriorityInput1CustomChanged(int oldValue) {
    // Custom levels apply only when both Priority mode and customPriorities are set.
    if (isSolverReady() && mode == SPLITMERGE_PRIORITY && customPriorities) {
      updatePriorityConstraints();
      solveRates(false, true);
    }
  }

  public void set_priorityInput2Custom(int _priorityInput2Custom) {
    if (_priorityInput2Custom == priorityInput2Custom)
      return;

    final int oldValue = priorityInput2Custom;
    priorityInput2Custom = _priorityInput2Custom;
    onPriorityInput2CustomChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the priorityInput2Custom hook with the current value.
   */
  protected void initOwnerState() {
    onPriorityInput2CustomChanged(priorityInput2Custom);
  }

  @MireMexInternalCodegenAPI
  protected void onPriorityInput2CustomChanged(int oldValue) {
    // Same condition as the priorityInput1Custom hook.
    if (isSolverReady() && mode == SPLITMERGE_PRIORITY && customPriorities) {
      updatePriorityConstraints();
      solveRates(false, true);
    }
  }

  public void set_modeBatch(OutputBatchMode _modeBatch) {
    if (_modeBatch == modeBatch)
      return;

    final OutputBatchMode oldValue = modeBatch;
    modeBatch = _modeBatch;
    onModeBatchChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the modeBatch hook with the current value, repeating the mode check and the batch
   * selection.
   */
  protected void resetAmountType() {
    onModeBatchChanged(modeBatch);
  }

  @MireMexInternalCodegenAPI
  protected void onModeBatchChanged(OutputBatchMode oldValue) {
    // OUTPUT_BATCH_PRIORITY picks a batch from the priority settings, so it is reported as an
    // error outside Priority mode.
    if (modeBatch == OUTPUT_BATCH_PRIORITY && mode != SPLITMERGE_PRIORITY) {
      error(Messages.format(Messages.BATCH_PRIORITY_NEEDS_PRIORITY_MODE));
    }
    // Runs whether or not the solver is ready, since choosing a batch needs only the port batches
    // and the parameters.
    updateOutputBatch2();
  }

  /**
   * Returns the batch for the outgoing flow in the {@link #OUTPUT_BATCH_CUSTOM custom} batch mode.
   * Override this method to set the custom logic for determining the output batch.
   */
  public Object customBatch(Object in1, Object in2) {
    // Called only under OUTPUT_BATCH_CUSTOM, and only when at least one input batch is non-null.
    // updateOutputBatch2 passes the result to checkNotNull, so an override must not return null.
    return DEFAULT_BATCH;
  }

  public void set_customBatchColor(boolean _customBatchColor) {
    if (_customBatchColor == customBatchColor)
      return;

    final boolean oldValue = customBatchColor;
    customBatchColor = _customBatchColor;
    onCustomBatchColorChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the empty customBatchColor hook.
   */
  protected void initPlainVariables() {
    onCustomBatchColorChanged(customBatchColor);
  }

  /**
   * Nothing to rebuild here, because updateOutputBatch2 reads customBatchColor directly on each
   * call.
   */
  @MireMexInternalCodegenAPI
  protected void onCustomBatchColorChanged(boolean oldValue) {
  }

  /**
   * Returns the custom color for the given batch.
   * This method only has an effect if the {@link #customBatchColor customBatchColor} parameter is set.
   */
  public Color batchColor(Object batch) {
    // Consulted only when modeBatch is OUTPUT_BATCH_CUSTOM and customBatchColor is set; its result
    // is passed to checkColorNotNull.
    return UtilitiesColor.deepSkyBlue;
  }

  public void set_limitRateOut(boolean _limitRateOut) {
    if (_limitRateOut == limitRateOut)
      return;

    final boolean oldValue = limitRateOut;
    limitRateOut = _limitRateOut;
    onLimitRateOutChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the limitRateOut hook with the current value.
   */
  protected void reapplyLimitRateOut() {
    onLimitRateOutChanged(limitRateOut);
  }

  @MireMexInternalCodegenAPI
  protected void onLimitRateOutChanged(boolean oldValue) {
    // Switching the limit on or off changes effectiveMaxRateOut(), so the cap on out is replaced
    // and rates re-solved.
    if (isSolverReady()) {
      updateOutputConstraint();
      solveRates(true, false);
    }
  }

  public double maxRateOut(FlowRateUnits units) {
    // maxRateOut is stored in cubic meters per second, so the default of 10.0 read in cubic meters
    // per hour gives 36000.
    return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, units);
  }

  public void set_maxRateOut(double _maxRateOut, FlowRateUnits units) {
    // The value is converted to cubic meters per second first, so the equality test and hooks of
    // the one-argument setter work on the converted value.
    set_maxRateOut(units.convertTo(_maxRateOut, CUBIC_METER_PER_SECOND));
  }

  public void set_maxRateOut(double _maxRateOut) {
    if (_maxRateOut == maxRateOut)
      return;

    final double oldValue = maxRateOut;
    maxRateOut = _maxRateOut;
    onMaxRateOutChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the maxRateOut hook with the current value.
   */
  protected void reapplyMaxRateOut() {
    onMaxRateOutChanged(maxRateOut);
  }

  @MireMexInternalCodegenAPI
  protected void onMaxRateOutChanged(double oldValue) {
    // Both checks run before the solver test, so a bad value is reported even before rates exist.
    // Rebuilding the cap while limitRateOut is false still leaves it at MAXIMUM_RATE.
    checkNonNegative("maxRateOut", maxRateOut);
    checkNotTinyPositive("maxRateOut", maxRateOut);
    if (isSolverReady()) {
      updateOutputConstraint();
      solveRates(true, false);
    }
  }

  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
    // Also used by getFlowRateUnits and defaultAmountType, so all rates of this block are reported
    // in cubic meters per second.
    return CUBIC_METER_PER_SECOND;
  }

  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsOf_maxRateOut() {
    return CUBIC_METER_PER_SECOND;
  }

  public void set_showBatchesInFlowchart(boolean _showBatchesInFlowchart) {
    if (_showBatchesInFlowchart == showBatchesInFlowchart)
      return;

    final boolean oldValue = showBatchesInFlowchart;
    showBatchesInFlowchart = _showBatchesInFlowchart;
    onShowBatchesInFlowchartChanged(oldValue);
    onChange();
  }

  /**
   * Re-runs the empty showBatchesInFlowchart hook.
   */
  protected void reapplyShowBatchesInFlowchart() {
    onShowBatchesInFlowchartChanged(showBatchesInFlowchart);
  }

  /**
   * Nothing to rebuild, because updateOutFlowColor reads showBatchesInFlowchart on each redraw.
   */
  @MireMexInternalCodegenAPI
  protected void onShowBatchesInFlowchartChanged(boolean oldValue) {
  }

  /**
   * A callback method that is invoked when a new batch comes from the first incoming pipe.
   */
  public void onNewBatchIn1(Object newBatch) {
  }

  /**
   * A callback method that is invoked when a new batch comes from the second incoming pipe.
   */
  public void onNewBatchIn2(Object newBatch) {
  }

  /**
   * A callback method that is invoked when a new batch goes towards the output pipe.
   */
  public void onNewBatchOut(Object newBatch) {
  }

  /**
   * A callback method that is invoked when the flow rates have changed.
   */
  public void onRateChange(double rate1, double rate2, double sumRate) {
  }

  @Override
  public void setParametersToDefaultValues() {
    // The superclass defaults are applied first; the fields below are then assigned directly, with
    // no hooks or onChange.
    super.setParametersToDefaultValues();
    mode = _mode_DefaultValue_xjal();
    fraction1 = _fraction1_DefaultValue_xjal();
    fraction2 = _fraction2_DefaultValue_xjal();
    customPriorities = _customPriorities_DefaultValue_xjal();
    priorityInput1 = _priorityInput1_DefaultValue_xjal();
    priorityInput1Custom = _priorityInput1Custom_DefaultValue_xjal();
    priorityInput2Custom = _priorityInput2Custom_DefaultValue_xjal();
    modeBatch = _modeBatch_DefaultValue_xjal();
    customBatchColor = _customBatchColor_DefaultValue_xjal();
    limitRateOut = _limitRateOut_DefaultValue_xjal();
    maxRateOut = _maxRateOut_DefaultValue_xjal();
    showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
  }

  @Override
  public boolean setParameter(String name, Object valueObject, boolean setter) {
    // With setter true the value goes through the set_ method and its hooks; with false only the
    // field is written. Numeric values are taken as Number, so an Integer 2 given for fraction1
    // becomes 2.0. A value of the wrong type fails the cast. Names not listed here go to the
    // superclass.
    switch (name) {
      case "mode":
        if (setter) {
          set_mode((SplitMergeMode)valueObject);
        } else {
          mode = (SplitMergeMode)valueObject;
        }
        return true;
      case "fraction1":
        if (setter) {
          set_fraction1(((Number)valueObject).doubleValue());
        } else {
          fraction1 = ((Number)valueObject).doubleValue();
        }
        return true;
      case "fraction2":
        if (setter) {
          set_fraction2(((Number)valueObject).doubleValue());
        } else {
          fraction2 = ((Number)valueObject).doubleValue();
        }
        return true;
      case "customPriorities":
        if (setter) {
          set_customPriorities((Boolean)valueObject);
        } else {
          customPriorities = (Boolean)valueObject;
        }
        return true;
      case "priorityInput1":
        if (setter) {
          set_priorityInput1((Boolean)valueObject);
        } else {
          priorityInput1 = (Boolean)valueObject;
        }
        return true;
      case "priorityInput1Custom":
        if (setter) {
          set_priorityInput1Custom(((Number)valueObject).intValue());
        } else {
          priorityInput1Custom = ((Number)valueObject).intValue();
        }
        return true;
      case "priorityInput2Custom":
        if (setter) {
          set_priorityInput2Custom(((Number)valueObject).intValue());
        } else {
          priorityInput2Custom = ((Number)valueObject).intValue();
        }
        return true;
      case "modeBatch":
        if (setter) {
          set_modeBatch((OutputBatchMode)valueObject);
        } else {
          modeBatch = (OutputBatchMode)valueObject;
        }
        return true;
      case "customBatchColor":
        if (setter) {
          set_customBatchColor((Boolean)valueObject);
        } else {
          customBatchColor = (Boolean)valueObject;
        }
        return true;
      case "limitRateOut":
        if (setter) {
          set_limitRateOut((Boolean)valueObject);
        } else {
          limitRateOut = (Boolean)valueObject;
        }
        return true;
      case "maxRateOut":
        if (setter) {
          set_maxRateOut(((Number)valueObject).doubleValue());
        } else {
          maxRateOut = ((Number)valueObject).doubleValue();
        }
        return true;
      case "showBatchesInFlowchart":
        if (setter) {
          set_showBatchesInFlowchart((Boolean)valueObject);
        } else {
          showBatchesInFlowchart = (Boolean)valueObject;
        }
        return true;
      default:
        return super.setParameter(name, valueObject, setter);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getParameter(String name) {
    // Primitive fields are boxed before being cast to the caller's type T.
    switch (name) {
      case "mode":
        return (T)mode;
      case "fraction1":
        return (T)Double.valueOf(fraction1);
      case "fraction2":
        return (T)Double.valueOf(fraction2);
      case "customPriorities":
        return (T)Boolean.valueOf(customPriorities);
      case "priorityInput1":
        return (T)Boolean.valueOf(priorityInput1);
      case "priorityInput1Custom":
        return (T)Integer.valueOf(priorityInput1Custom);
      case "priorityInput2Custom":
        return (T)Integer.valueOf(priorityInput2Custom);
      case "modeBatch":
        return (T)modeBatch;
      case "customBatchColor":
        return (T)Boolean.valueOf(customBatchColor);
      case "limitRateOut":
        return (T)Boolean.valueOf(limitRateOut);
      case "maxRateOut":
        return (T)Double.valueOf(maxRateOut);
      case "showBatchesInFlowchart":
        return (T)Boolean.valueOf(showBatchesInFlowchart);
      default:
        return super.getParameter(name);
    }
  }

  @Override
  public String[] getParameterNames() {
    // On the first call the names of this class are appended after those of the superclass and the
    // result is cached; later calls return the cached array.
    String[] result = parameterNamesCache;
    if (result == null) {
      ArrayList<String> list = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      list.add("mode");
      list.add("fraction1");
      list.add("fraction2");
      list.add("customPriorities");
      list.add("priorityInput1");
      list.add("priorityInput1Custom");
      list.add("priorityInput2Custom");
      list.add("modeBatch");
      list.add("customBatchColor");
      list.add("limitRateOut");
      list.add("maxRateOut");
      list.add("showBatchesInFlowchart");
      result = list.toArray(new String[list.size()]);
      parameterNamesCache = result;
    }
    return result;
  }

  @MireMexInternalCodegenAPI
  public SplitMergeMode _mode_DefaultValue_xjal() {
    // Neutral by default, so no ratio or priority constraints exist until the mode changes.
    return SPLITMERGE_NEUTRAL;
  }

  @MireMexInternalCodegenAPI
  public double _fraction1_DefaultValue_xjal() {
    // With both fractions at 0.5, Proportional mode splits the inputs equally.
    return 0.5;
  }

  @MireMexInternalCodegenAPI
  public double _fraction2_DefaultValue_xjal() {
    return 0.5;
  }

  @MireMexInternalCodegenAPI
  public boolean _customPriorities_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean _priorityInput1_DefaultValue_xjal() {
    // Unless changed, the first input wins in Priority mode when custom levels are off.
    return true;
  }

  @MireMexInternalCodegenAPI
  public int _priorityInput1Custom_DefaultValue_xjal() {
    return 0;
  }

  @MireMexInternalCodegenAPI
  public int _priorityInput2Custom_DefaultValue_xjal() {
    return 0;
  }

  @MireMexInternalCodegenAPI
  public OutputBatchMode _modeBatch_DefaultValue_xjal() {
    // Unless changed, the output carries in1's batch.
    return OUTPUT_BATCH_IN1;
  }

  @MireMexInternalCodegenAPI
  public boolean _customBatchColor_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean _limitRateOut_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public double _maxRateOut_DefaultValue_xjal() {
    // 10 cubic meters per second, which takes effect only when limitRateOut is set.
    return 10.0;
  }

  @MireMexInternalCodegenAPI
  public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
    return true;
  }

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    // Returns the shared static map built at class initialization.
    return elementDescriptors;
  }

  /**
   * Retrieves the name of the specified port in this flowchart block.
   *
   * @param port the port for which to get the name
   * @return the name of the specified port
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    // Ports are matched by identity against the three fields; any other port goes to the
    // superclass.
    if (port == in1) {
      return "in1";
    }
    if (port == out) {
      return "out";
    }
    if (port == in2) {
      return "in2";
    }
    return super.getNameOf(port);
  }

  /**
   * Retrieves the name of the specified timeout event in this flowchart block.
   *
   * @param timeout the timeout event for which to get the name
   * @return the name of the specified event
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout timeout) {
    // Events are matched by identity; any other event goes to the superclass.
    if (timeout == eventOnNewBatchIn1) {
      return "eventOnNewBatchIn1";
    }
    if (timeout == eventOnNewBatchIn2) {
      return "eventOnNewBatchIn2";
    }
    if (timeout == eventOnNewBatchOut) {
      return "eventOnNewBatchOut";
    }
    if (timeout == eventOnRateChange) {
      return "eventOnRateChange";
    }
    return super.getNameOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout timeout) {
    // Each of the four events of this class reports the user mode.
    if (timeout == eventOnNewBatchIn1) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == eventOnNewBatchIn2) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == eventOnNewBatchOut) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == eventOnRateChange) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout timeout) {
    // Each of the four events first occurs after zero seconds of model time.
    if (timeout == eventOnNewBatchIn1) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnNewBatchIn2) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnNewBatchOut) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnRateChange) {
      return toModelTime(0.0, SECOND);
    }
    return super.getFirstOccurrenceTime(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(EventTimeout timeout) {
    // The timeout is also zero, so each restart runs the action at the current model time.
    if (timeout == eventOnNewBatchIn1) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnNewBatchIn2) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnNewBatchOut) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnRateChange) {
      return toModelTime(0.0, SECOND);
    }
    return super.evaluateTimeoutOf(timeout);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout current) {
    // The user callback runs first, then the output batch is recomputed, since in1's batch may be
    // the one the output follows.
    if (current == eventOnNewBatchIn1) {
      onNewBatchIn1(batchIn1);
      updateOutputBatch2();
      return;
    }
    if (current == eventOnNewBatchIn2) {
      onNewBatchIn2(batchIn2);
      updateOutputBatch2();
      return;
    }
    if (current == eventOnNewBatchOut) {
      // The callback sees the new batch before out.setBatchInfo passes it downstream.
      onNewBatchOut(batchOut);
      out.setBatchInfo(batchOut, colorOut);
      return;
    }
    if (current == eventOnRateChange) {
      // Passes the current rates of in1, in2 and out.
      onRateChange(in1.rate(), in2.rate(), out.rate());
      return;
    }
    super.executeActionOf(current);
  }

  @Override
  boolean mergeWithPort(FluidPort port, FluidBlock block) {
    // The superclass decides whether the port is taken; only then is the block passed on through
    // the other two ports, and never back through the port it came from.
    boolean isPortProcessed = super.mergeWithPort(port, block);
    if (!isPortProcessed) {
      return false;
    }
    if (port != in1) {
      in1.propagateBlock(block);
    }
    if (port != in2) {
      in2.propagateBlock(block);
    }
    if (port != out) {
      out.propagateBlock(block);
    }
    return true;
  }

  @Override
  int accumulateRateCount(int rateCount) {
    // The counter is threaded through in1, in2 and out in that order, each port taking its place
    // and returning the updated count.
    rateCount = in1.assignOrder(rateCount);
    rateCount = in2.assignOrder(rateCount);
    rateCount = out.assignOrder(rateCount);
    return rateCount;
  }

  @Override
  void createRates() {
    // Each port gets a not-connected constraint, then the sum ties in1 and in2 to out. The
    // priority update also builds the ratio constraint and the output batch, and the output cap
    // comes last.
    in1RateConstraint = addNotConnectedConstraint(in1);
    in2RateConstraint = addNotConnectedConstraint(in2);
    outRateConstraint = addNotConnectedConstraint(out);
    mergeRateConstraint = addSumConstraint(in1, in2, out);
    updatePriorityConstraints();
    updateOutputConstraint();
  }

  @Override
  void afterSolve() {
    // Compares each port's current rate with the solver's value and pushes new rates only when at
    // least one differs, so onRateChange fires only after a real change.
    if (in1.rate() != getPortValue(in1) || in2.rate() != getPortValue(in2) || out.rate() != getPortValue(out)) {
      in1.updateRate();
      in2.updateRate();
      out.updateRate();
      eventOnRateChange.restart();
    }
  }

  private void updateProportionalConstraint() {
    // The old ratio constraint is always removed first, so switching away from Proportional mode
    // leaves none behind.
    if (proportionalConstraint != null) {
      removeConstraint(proportionalConstraint);
      proportionalConstraint = null;
    }
    if (mode == SPLITMERGE_PROPORTIONAL) {
      proportionalConstraint = addProportionalConstraint(in1, in2, fraction1, fraction2);
    }
  }

  private void updateOutputConstraint() {
    // The cap is rebuilt even with limitRateOut off, in which case it is MAXIMUM_RATE, 1e10 cubic
    // meters per second.
    removeConstraint(outputConstraint);
    outputConstraint = addMaxConstraint(out, effectiveMaxRateOut());
  }

  private void updatePriorityConstraints() {
    // Removes the amounts added by the previous call. With priorityInput1 changed from true to
    // false, this subtracts 1 from in1, and in2 then receives 1.
    subtractPortPriority(in1, activePriority1);
    subtractPortPriority(in2, activePriority2);
    activePriority1 = 0;
    activePriority2 = 0;
    updateProportionalConstraint();
    if (mode == SPLITMERGE_PRIORITY) {
      // With custom levels both inputs receive their own non-negative level. Otherwise only the
      // winner gets 1 and the other stays at 0.
      if (customPriorities) {
        checkNonNegativeInt("priorityInput1Custom", priorityInput1Custom);
        checkNonNegativeInt("priorityInput2Custom", priorityInput2Custom);
        addPortPriority(in1, priorityInput1Custom);
        activePriority1 = priorityInput1Custom;
        addPortPriority(in2, priorityInput2Custom);
        activePriority2 = priorityInput2Custom;
      } else {
        if (priorityInput1) {
          addPortPriority(in1, 1);
          activePriority1 = 1;
        } else {
          addPortPriority(in2, 1);
          activePriority2 = 1;
        }
      }
    } else if (mode == SPLITMERGE_PROPORTIONAL) {
      // In Proportional mode both fractions are checked again, because they feed the ratio
      // constraint just rebuilt.
      checkPositive("fraction1", fraction1);
      checkPositive("fraction2", fraction2);
    }
    // The winner may have changed, which matters under OUTPUT_BATCH_PRIORITY, so the output batch
    // is chosen again.
    updateOutputBatch2();
  }

  /**
   * Returns a short summary of the state of this flow block.
   */
  @Override
  public String toString() {
    // Builds a multi-line text with the rate, amount passed and priority of each port, the
    // effective cap, the mode and the current batches.
    String s = getFullName() + " - " + "FluidMerge" + "\n";
    s += "in1: Rate = " + formatFlowRateUnits(in1.rate(), getFlowRateUnits()) + "\n";
    s += "  Amount passed = " + formatAmountUnits(in1.amountPassed(), getAmountUnits2()) + "\n";
    s += "  Priority = " + getPortPriority(in1) + "\n";
    s += "in2: Rate = " + formatFlowRateUnits(in2.rate(), getFlowRateUnits()) + "\n";
    s += "  Amount passed = " + formatAmountUnits(in2.amountPassed(), getAmountUnits2()) + "\n";
    s += "  Priority = " + getPortPriority(in2) + "\n";
    s += "out: Rate = " + formatFlowRateUnits(out.rate(), getFlowRateUnits()) + "\n";
    s += "  Amount passed = " + formatAmountUnits(out.amountPassed(), getAmountUnits2()) + "\n";
    s += "  Priority = " + getPortPriority(out) + "\n";
    s += "Maximum output rate = " + formatFlowRateUnits(effectiveMaxRateOut(), getFlowRateUnits()) + "\n";
    s += "Mode: ";
    switch (mode) {
      case SPLITMERGE_NEUTRAL :
        s += "Neutral\n";
        break;
      case SPLITMERGE_PROPORTIONAL :
        s += "Proportional: " + format(fraction1) + "/" + format(fraction2) + "\n";
        break;
      case SPLITMERGE_PRIORITY :
        // Shows the priority amounts actually applied, not the raw parameters; outside Priority
        // mode both are 0.
        s += "Priority: input 1 = " + activePriority1 + ", input 2 = " + activePriority2 + "\n";
        break;
    }
    s += "Batch at input 1: " + in1.batch() + "\n";
    s += "Batch at input 2: " + in2.batch() + "\n";
    s += "Batch at output: " + out.batch() + "\n";
    return s;
  }

  /**
   * Returns the current amount of fluid passed by this block.
   */
  public double amountPassed() {
    // Counts what has left through out, not what has entered.
    return out.amountPassed();
  }

  private void onBatchIn1(Object batch, Color color) {
    // A null batch, or one equal to the stored batch, is ignored, so the event fires only when in1
    // actually carries a different batch.
    if (batch == null || batch.equals(batchIn1)) {
      return;
    }
    batchIn1 = batch;
    // The restart schedules the zero-delay event that calls onNewBatchIn1 and recomputes the
    // output batch.
    eventOnNewBatchIn1.restart();
  }

  private void onBatchIn2(Object batch, Color color) {
    // Same filter as for in1: null and repeated batches are ignored.
    if (batch == null || batch.equals(batchIn2)) {
      return;
    }
    batchIn2 = batch;
    eventOnNewBatchIn2.restart();
  }

  /**
   * Chooses the output batch and color from modeBatch, falls back to the input batches when that
   * gives nothing, and starts eventOnNewBatchOut only when the result differs from batchOut.
   */
  private void updateOutputBatch2() {
    Object batch1 = in1.batch();
    Object batch2 = in2.batch();
    Color color1 = in1.color();
    Color color2 = in2.color();
    Object newBatchOut = null;
    Color newColorOut = null;
    switch (modeBatch) {
      case OUTPUT_BATCH_IN1 :
        newBatchOut = batch1;
        newColorOut = color1;
        break;
      case OUTPUT_BATCH_IN2 :
        newBatchOut = batch2;
        newColorOut = color2;
        break;
      case OUTPUT_BATCH_PRIORITY :
        // The first input wins under the same rule as its priority oval. A custom tie goes to in1:
        // levels 2 and 2 pick batch1.
        if (!customPriorities && priorityInput1 || customPriorities && priorityInput1Custom >= priorityInput2Custom) {
          newBatchOut = batch1;
          newColorOut = color1;
        } else {
          newBatchOut = batch2;
          newColorOut = color2;
        }
        break;
      case OUTPUT_BATCH_DEFAULT :
        newBatchOut = DEFAULT_BATCH;
        newColorOut = ColorPalette.defaultBatchColor;
        break;
      case OUTPUT_BATCH_CUSTOM :
        // With both input batches null the custom method is not called, and the fallback below
        // runs instead.
        if (batch1 != null || batch2 != null) {
          newBatchOut = customBatch(batch1, batch2);
          checkNotNull("customBatch()", newBatchOut);
          if (customBatchColor) {
            newColorOut = batchColor(newBatchOut);
            checkColorNotNull("batchColor()", newColorOut);
          } else {
            // Without a custom color the palette derives the color from the batch itself.
            newColorOut = ColorPalette.colorForBatch(newBatchOut);
          }
        }
        break;
      default :
        error(Messages.format(Messages.UNSUPPORTED_PARAMETER_VALUE, "modeBatch", modeBatch));
    }
    // select batch if modeBatch wasn't able to produce any
    if (newBatchOut == null) {
      // The fallback prefers an input that is flowing, checking in1 first. For example, under
      // OUTPUT_BATCH_IN1 with no batch on in1 yet, an in1 rate of 0 and an in2 rate of 0.3, batch2
      // is taken.
      if (in1.rate() > 0) {
        newBatchOut = batch1;
        newColorOut = color1;
      } else if (in2.rate() > 0) {
        newBatchOut = batch2;
        newColorOut = color2;
      } else if (batch1 != null) { // neither rate is positive, take any available batch
        newBatchOut = batch1;
        newColorOut = color1;
      } else if (batch2 != null) {
        newBatchOut = batch2;
        newColorOut = color2;
      }
    }
    // A null result never replaces the current output batch, and an equal one does not restart the
    // event.
    if (newBatchOut != null && !newBatchOut.equals(batchOut)) {
      batchOut = newBatchOut;
      colorOut = newColorOut;
      eventOnNewBatchOut.restart();
    }
  }

  private double effectiveMaxRateOut() {
    // With limitRateOut off the cap is MAXIMUM_RATE, 1e10, which in practice leaves the output
    // unconstrained.
    return limitRateOut ? maxRateOut : MAXIMUM_RATE;
  }

  @Override
  void initializeConstraints() {
    // Clears the order of each of the three ports.
    in1.resetOrder();
    in2.resetOrder();
    out.resetOrder();
  }

  /**
   * Forgets constraints from a previous setup so the next createRates() starts from none and
   * constraintsToString() shows no stale entries, and the priorities added to the old group's
   * rates, so the next createRates() subtracts none of them from the new ones.
   */
  @Override
  void preInitialize() {
    in1RateConstraint = null;
    in2RateConstraint = null;
    outRateConstraint = null;
    mergeRateConstraint = null;
    proportionalConstraint = null;
    outputConstraint = null;
    activePriority1 = 0;
    activePriority2 = 0;
  }

  /**
   * Returns the amount of fluid passed by this block in the given amount units.
   *
   * @param units the amount unit of measurement to use (e.g. M3)
   */
  public double amountPassed(AmountUnits units) {
    // The units must match the block's amount type; the amount is then converted from cubic
    // meters.
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amountPassed(), units);
  }

  /**
   * Returns the default amount type for this block.
   */
  @Override
  AmountType defaultAmountType() {
    // ANY unless the output limit is on, in which case the type comes from the amount units of
    // cubic meters per second.
    AmountType defaultType = AmountType.ANY;
    if (limitRateOut) {
      defaultType = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();
    }
    return defaultType;
  }

  /**
   * Returns the current flow rate of the fluid in the output pipe.
   */
  public double currentRate() {
    // The output rate equals in1 plus in2 under the sum constraint.
    return out.rate();
  }

  /**
   * Returns the current flow rate of the fluid in the output pipe in the given rate units.
   *
   * @param units the flow rate unit of measurement to use (e.g. M3_PER_HOUR)
   */
  public double currentRate(FlowRateUnits units) {
    // Checks that the units match the block's amount type, then converts from cubic meters per
    // second.
    checkAmountType(units.getAmountUnits().getAmountType());
    return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
  }

  @Override
  FlowRateUnits getFlowRateUnits() {
    // All rates of this block are formatted in the units of maxRateOut.
    return getUnitsForCodeOf_maxRateOut();
  }

  @Override
  void reset() {
    // After the superclass reset, this block is propagated through all three ports.
    super.reset();
    in1.propagateBlock(this);
    in2.propagateBlock(this);
    out.propagateBlock(this);
  }

  /**
   * Returns the constraints of this block as text, for debugging.
   */
  @Override
  public String constraintsToString() {
    // Only constraints that exist are listed, one per line, except that outputConstraint has no
    // trailing newline.
    String s = "";
    if (in1RateConstraint != null) {
      s += in1RateConstraint + "\n";
    }
    if (in2RateConstraint != null) {
      s += in2RateConstraint + "\n";
    }
    if (outRateConstraint != null) {
      s += outRateConstraint + "\n";
    }
    if (mergeRateConstraint != null) {
      s += mergeRateConstraint + "\n";
    }
    if (proportionalConstraint != null) {
      s += proportionalConstraint + "\n";
    }
    if (outputConstraint != null) {
      s += outputConstraint;
    }
    return s;
  }

  /**
   * Updates the batch at the output pipe according to the batch mode.
   */
  public void updateOutputBatch() {
    // Public entry point to the same output batch selection that the events and hooks use.
    updateOutputBatch2();
  }

  @Override
  public void resetStats() {
    // Resets the statistics of each of the three ports.
    in1.resetStats();
    in2.resetStats();
    out.resetStats();
  }

  /**
   * True only in Priority mode when in1 is the strictly preferred input yet flows slower than in2.
   * For example, custom levels 3 and 1 with rates 0.2 and 0.5 give true; equal levels give false.
   */
  private boolean isInput1Blocked() {
    if (mode != SPLITMERGE_PRIORITY) {
      return false;
    }
    if (!customPriorities) {
      if (priorityInput1 && in1.rate() < in2.rate()) {
        return true;
      }
    } else if (priorityInput1Custom > priorityInput2Custom && in1.rate() < in2.rate()) {
      return true;
    }
    return false;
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
  protected static final double[] mergeShapeXs() {
    // The five vertices of flowLine, matching the point count 5 passed in createShapes.
    return new double[]{0.0, 0.0, 2.0, 12.0, 12.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] mergeShapeYs() {
    return new double[]{0.0, 19.0, 20.0, 10.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] mergeShapeZs() {
    return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] connectorXs() {
    // The six vertices of outFlowLine.
    return new double[]{0.0, -3.0, -3.0, -1.0, 19.0, 20.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] connectorYs() {
    return new double[]{0.0, -1.0, -20.0, -22.0, -22.0, -20.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] connectorZs() {
    return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] flowXs() {
    // The four vertices of proportionalFlowLine.
    return new double[]{0.0, 0.0, 10.0, 8.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] flowYs() {
    return new double[]{0.0, 12.0, 2.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] flowZs() {
    return new double[]{0.0, 0.0, 0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  private void addLevelElements6() {
    // Requires createShapes to have built these four shapes and detailLevel to exist; doCreate
    // calls this after the constructor has done both.
    detailLevel.addAll(new LevelElement[]{
      batchesAxisLine, 
      batchesLabel, 
      animationAxisLine, 
      animationLabel
    });
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int shapeIndex, double canvasX, double canvasY) {
    // A flow line click is consumed by returning true. The other two cases change counter
    // visibility and return false.
    switch (shapeId) {
      case SHAPE_ID_FLOW_LINE :
        final ShapePolyLine flowLine = this.flowLine;
        return true;
      case SHAPE_ID_PROPORTIONAL_FLOW_LINE :
        final ShapePolyLine proportionalFlowLine = this.proportionalFlowLine;
        if (!(isCountersVisible())) {
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        }
        return false;
      case SHAPE_ID_COUNTERS_GROUP :
        final ShapeGroup countersGroup = this.countersGroup;
        setCountersVisible(false);
        return false;
      default :
        return super.onShapeClick(shapeId, shapeIndex, canvasX, canvasY);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateInRateText(ShapeText caller) {
    // Placed at x -3 on the first input's row and shows in1's current rate.
    caller.setX(-3.0);
    caller.setY(0.0);
    caller.setText(in1.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateOutRateText(ShapeText caller) {
    // Placed at x 22 and shows the output rate.
    caller.setX(22.0);
    caller.setY(0.0);
    caller.setText(out.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateIn2RateText(ShapeText caller) {
    // Placed at y 20, the second input's row, and shows in2's rate.
    caller.setX(-3.0);
    caller.setY(20.0);
    caller.setText(in2.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateCountersVisibility(ShapeGroup caller) {
    caller.setVisible(isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateOutFlowColor(ShapePolyLine caller) {
    // The state color depends on whether any fluid has passed, on showBatchesInFlowchart, on the
    // output rate and on the output batch color.
    caller.setFillColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, out.rate(), out.color()));
  }

  @MireMexInternalCodegenAPI
  private void updateProportionalFill(ShapePolyLine caller) {
    caller.setFillColor(ColorPalette.royalBlue);
  }

  @MireMexInternalCodegenAPI
  private void updateMergeLineColor(ShapeLine caller) {
    caller.setColor(UtilitiesColor.white);
  }

  @MireMexInternalCodegenAPI
  private void updateInput1PriorityOval(ShapeOval caller) {
    // In Priority mode it is shown when in1 wins, and on a custom tie both ovals are shown: levels
    // 2 and 2 make this one and input2PriorityOval both visible. It turns orange while
    // isInput1Blocked() is true.
    boolean visible = mode == SPLITMERGE_PROPORTIONAL || mode == SPLITMERGE_PRIORITY && (!customPriorities && priorityInput1 || customPriorities && priorityInput1Custom >= priorityInput2Custom);
    caller.setVisible(visible);
    if (visible) {
      caller.setFillColor(isInput1Blocked() ? UtilitiesColor.orange : UtilitiesColor.white);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateInput2PriorityOval(ShapeOval caller) {
    // Mirrors the first oval's rule for in2, with the tie also counted here.
    boolean visible = mode == SPLITMERGE_PROPORTIONAL || mode == SPLITMERGE_PRIORITY && (!customPriorities && !priorityInput1 || customPriorities && priorityInput1Custom <= priorityInput2Custom);
    caller.setVisible(visible);
    if (visible) {
      // The fill follows the same isInput1Blocked() test as the first oval.
      caller.setFillColor(isInput1Blocked() ? UtilitiesColor.orange : UtilitiesColor.white);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateProportionalLine(ShapeLine caller) {
    caller.setVisible(mode == SPLITMERGE_PROPORTIONAL);
  }

  @MireMexInternalCodegenAPI
  private void updateInput1ErrorOval(ShapeOval caller) {
    // Each error oval is shown in red only while its port reports an error.
    boolean isError = in1.isError();
    caller.setVisible(isError);
    if (isError) {
      caller.setFillColor(ColorPalette.red);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateOutputErrorOval(ShapeOval caller) {
    boolean isError = out.isError();
    caller.setVisible(isError);
    if (isError) {
      caller.setFillColor(ColorPalette.red);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateInput2ErrorOval(ShapeOval caller) {
    boolean isError = in2.isError();
    caller.setVisible(isError);
    if (isError) {
      caller.setFillColor(ColorPalette.red);
    }
  }

  @Override
  public Level[] getLevels() {
    return levels;
  }

  @MireMexInternalCodegenAPI
  private void createShapes() {
    // Each anonymous shape subclass refreshes its own properties from this block before calling
    // super.updateDynamicProperties, so drawing uses current values. Clickable shapes forward
    // their clicks to onShapeClick with their id.
    flowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 49.0, 50.0, 0.0, null, null, 5, mergeShapeXs(), mergeShapeYs(), mergeShapeZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidMerge.this.onShapeClick(SHAPE_ID_FLOW_LINE, 0, x, y);
      }
    };
    inRateText = new ShapeText(SHAPE_DRAW_2D, true, 6.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateInRateText(this);
        super.updateDynamicProperties();
      }
    };
    outRateText = new ShapeText(SHAPE_DRAW_2D, true, 7.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", smallFontAlt, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateOutRateText(this);
        super.updateDynamicProperties();
      }
    };
    in2RateText = new ShapeText(SHAPE_DRAW_2D, true, 6.0, 6.0, 0.0, 0.0, UtilitiesColor.blue, "0", smallFontBold, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateIn2RateText(this);
        super.updateDynamicProperties();
      }
    };
    outFlowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 71.0, 0.0, null, lineColor, 6, connectorXs(), connectorYs(), connectorZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateOutFlowColor(this);
        super.updateDynamicProperties();
      }
    };
    proportionalFlowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 61.0, 49.0, 0.0, null, null, 4, flowXs(), flowYs(), flowZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateProportionalFill(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidMerge.this.onShapeClick(SHAPE_ID_PROPORTIONAL_FLOW_LINE, 0, x, y);
      }
    };
    mergeLine = new ShapeLine(SHAPE_DRAW_2D, true, 61.0, 49.0, 0.0, null, 0.0, 12.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateMergeLineColor(this);
        super.updateDynamicProperties();
      }
    };
    input1PriorityOval = new ShapeOval(SHAPE_DRAW_2D, true, -13.0, -9.0, 0.0, 0.0, null, UtilitiesColor.white, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateInput1PriorityOval(this);
        super.updateDynamicProperties();
      }
    };
    input2PriorityOval = new ShapeOval(SHAPE_DRAW_2D, true, -13.0, -1.0, 0.0, 0.0, null, UtilitiesColor.white, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateInput2PriorityOval(this);
        super.updateDynamicProperties();
      }
    };
    connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, -18.0, -5.0, 0.0, UtilitiesColor.white, 10.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateProportionalLine(this);
        super.updateDynamicProperties();
      }
    };
    input1ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, 0.0, null, null, 6.0, 6.0, 10.0, 0.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateInput1ErrorOval(this);
        super.updateDynamicProperties();
      }
    };
    outputErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 20.0, 0.0, 0.0, 0.0, null, null, 6.0, 6.0, 0.0, 0.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateOutputErrorOval(this);
        super.updateDynamicProperties();
      }
    };
    input2ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0.0, 20.0, 0.0, 0.0, null, null, 6.0, 6.0, 10.0, 0.0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateInput2ErrorOval(this);
        super.updateDynamicProperties();
      }
    };
    // The detail-level shapes are built hidden; they become visible only through detailLevel.
    batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 600.0, 0.0, UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
    batchesAxisLine.setVisible(false);
    batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 585.0, 0.0, 0.0, UtilitiesColor.black, "Batches", labelFont, ALIGNMENT_LEFT);
    batchesLabel.setVisible(false);
    animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 1150.0, 0.0, UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
    animationAxisLine.setVisible(false);
    animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 1135.0, 0.0, 0.0, UtilitiesColor.black, "Animation", labelFontAlt, ALIGNMENT_LEFT);
    animationLabel.setVisible(false);
  }

  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    // Must run after createShapes, because the groups hold the shapes created there. The counters
    // group also forwards its clicks to onShapeClick.
    countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{
      inRateText, 
      outRateText, 
      in2RateText
    }) {
      @Override
      public void updateDynamicProperties() {
        FluidMerge.this.updateCountersVisibility(this);
        super.updateDynamicProperties();
      }

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidMerge.this.onShapeClick(SHAPE_ID_COUNTERS_GROUP, 0, x, y);
      }
    };
    priorityGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 68.0, 63.0, 0.0, 0.0, new Object[]{
      input1PriorityOval, 
      input2PriorityOval, 
      connectorLine
    });
    errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{
      input1ErrorOval, 
      outputErrorOval, 
      input2ErrorOval
    });
  }

  @MireMexInternalCodegenAPI
  private void afterShapesCreated() {
  }

  private void createLevels9() {
    // detailLevel is appended after the superclass levels before the shapes are built;
    // createShapeGroups and addLevelElements6 run later, in doCreate.
    detailLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{detailLevel});
    createShapes();
  }

  /**
   * Returns the shape used to present this model element in the animation.
   */
  @Override
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationGroup;
  }

  /**
   * Returns the shape used to display the public elements of this block over its icon.
   */
  @Override
  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsGroup;
  }

  public FluidMerge(Engine engine_xjal, Agent owner_xjal, AgentList<? extends FluidMerge> parentPopulation_xjal) {
    // After the superclass constructor, this builds the levels and shapes and resolves mixTank.
    super(engine_xjal, owner_xjal, parentPopulation_xjal);
    initStructure3();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    // A new owner may or may not be a MixTank, so the reference is looked up again.
    super.onOwnerChanged_xjal();
    refreshMixTank();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    // Rebuilds the levels and shapes and resolves mixTank, as the engine constructor does.
    initStructure3();
  }

  @MireMexInternalCodegenAPI
  private void initStructure3() {
    createLevels9();
    refreshMixTank();
  }

  @MireMexInternalCodegenAPI
  private void refreshMixTank() {
    // Set to the owner when the owner is a MixTank, and to null otherwise.
    mixTank = get_MixTank();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    // The order matters: variables are cleared, then the groups wrap the shapes made in the
    // constructor, then the level is filled and initialized before the presentation and icon
    // groups are initialized with it.
    super.doCreate();
    resetPlainVariables();
    createShapeGroups();
    addLevelElements6();
    detailLevel.initialize();
    presentationGroup.initialize_xjal(false, false, new Object[]{detailLevel});
    modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.FluidMerge.icon", "modelElementDescriptors"), true, true, new Object[]{
      flowLine, 
      countersGroup, 
      outFlowLine, 
      proportionalFlowLine, 
      mergeLine, 
      priorityGroup, 
      errorGroup
    });
    modelElementsGroup.setIconOffsets(40.0, 40.0);
    setupInitialConditions_xjal(FluidMerge.class);
    afterShapesCreated();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    // Starts all four events; with zero first occurrence they run at the current time.
    super.doStart();
    eventOnNewBatchIn1.start();
    eventOnNewBatchIn2.start();
    eventOnNewBatchOut.start();
    eventOnRateChange.start();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
    super.onStartup();
    // The initialized flag makes this run only once. maxRateOut is validated, integration starts
    // on each port, and the three ports are joined.
    if (!(initialized)) {
      initialized = true;
      checkNonNegative("maxRateOut", maxRateOut);
      checkNotTinyPositive("maxRateOut", maxRateOut);
      in1.startIntegration();
      in2.startIntegration();
      out.startIntegration();
      connectThreePorts(in1, in2, out);
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    // After the superclass setup, the batch and priority state is cleared.
    resetPlainVariables();
  }

  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    // With the batches cleared, the first non-null batch on each input counts as new and triggers
    // its event.
    activePriority1 = 0;
    activePriority2 = 0;
    batchIn1 = null;
    batchIn2 = null;
    batchOut = null;
    colorOut = null;
  }

  public MixTank get_MixTank() {
    // The owner is cast only when it is a MixTank; otherwise the result is null.
    final Agent _root = getOwner();
    if (_root instanceof MixTank) {
      return (MixTank)_root;
    }
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public AgentList<? extends FluidMerge> getPopulation() {
    // The cast only narrows the superclass result to FluidMerge elements.
    return (AgentList<? extends FluidMerge>)super.getPopulation();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<? extends FluidMerge> agentsInRange(double range) {
    return (List<? extends FluidMerge>)super.agentsInRange(range);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator eventOriginator) {
    // None of the four events of this block is logged; any other originator goes to the
    // superclass.
    if (eventOriginator == eventOnNewBatchIn1) {
      return false;
    }
    if (eventOriginator == eventOnNewBatchIn2) {
      return false;
    }
    if (eventOriginator == eventOnNewBatchOut) {
      return false;
    }
    if (eventOriginator == eventOnRateChange) {
      return false;
    }
    return super.isLoggingToDB(eventOriginator);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // The four events are destroyed first, then the three ports, and the superclass last.
    eventOnNewBatchIn1.onDestroy();
    eventOnNewBatchIn2.onDestroy();
    eventOnNewBatchOut.onDestroy();
    eventOnRateChange.onDestroy();
    in1.onDestroy();
    out.onDestroy();
    in2.onDestroy();
    super.onDestroy();
  }

}
