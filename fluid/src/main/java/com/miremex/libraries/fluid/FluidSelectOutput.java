/*
 * Routes fluid from one input port to one of two output ports, and the rate solver holds the other
 * output at zero rate. Each parameter setter stores the value, runs its change hook and then calls
 * onChange(). Hooks that affect flow rebuild the matching rate constraints and re-solve when the
 * solver is ready. Incoming batch info is parked in pendingBatch and handed on by a zero-delay
 * event, which may first pick the output through condition() and then calls onNewBatchIn before
 * forwarding the batch. After each solve, changed port rates restart a second zero-delay event
 * that reports them through onRateChange. The rest builds the flowchart icon, whose lines, rate
 * texts and error ovals read port state on every redraw.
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

/**
 * Three-port fluid block with ports in, out1 and out2. Rate state lives in the constraints built
 * by createRates, and batch state lives in pendingBatch and pendingColor.
 */
public class FluidSelectOutput extends FluidBlock {

  /**
   * When true, the batch event chooses the output again for each new batch: condition(batch)
   * returning true selects output 1, false selects output 2.
   */
  public boolean selectOnCondition;

  /**
   * True sends flow and batch info to out1, false to out2. The solver holds the unselected output
   * at zero rate through selectedConstraint.
   */
  public boolean selectOutput1;

  /**
   * When true, both outputs are capped at maxRateOut; when false, the cap is MAXIMUM_RATE. It also
   * makes defaultAmountType follow the units of maxRateOut.
   */
  public boolean limitRateOut;

  /**
   * Stored in cubic meters per second whatever units were used to set it. It only takes effect
   * while limitRateOut is true.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
  public double maxRateOut;

  /**
   * Passed to ColorPalette.colorForState when the active output line is coloured on redraw.
   */
  public boolean showBatchesInFlowchart;

  /**
   * Every setter here follows the same pattern. An unchanged value returns early, so no hook and
   * no onChange() run. Otherwise the field is updated before the hook is called, and the hook
   * receives the previous value.
   */
  public void set_selectOnCondition(final boolean selectOnCondition) {
    if (selectOnCondition == this.selectOnCondition) {
      return;
    }
    boolean previousSelectOnCondition = this.selectOnCondition;
    this.selectOnCondition = selectOnCondition;
    onSelectOnConditionChanged(previousSelectOnCondition);
    onChange();
  }

  /**
   * Replays the selectOnCondition hook with the current value; that hook is empty in this class.
   */
  protected void addLevelElements() {
    onSelectOnConditionChanged(selectOnCondition);
  }

  /**
   * Empty hook for subclasses; selectOnCondition is read directly in executeActionOf when the
   * batch event fires.
   */
  @MireMexInternalCodegenAPI
  protected void onSelectOnConditionChanged(boolean value) {
  }

  /**
   * Decides the output for a batch when selectOnCondition is true, and returning true selects
   * output 1. With this default, every batch goes to output 1.
   */
  public boolean condition(final Object batch) {
    return true;
  }

  /**
   * select() and toggle() also go through this setter, so every switch of output reaches
   * onSelectOutput1Changed.
   */
  public void set_selectOutput1(final boolean selectOutput1) {
    if (selectOutput1 == this.selectOutput1) {
      return;
    }
    boolean previousSelectOutput1 = this.selectOutput1;
    this.selectOutput1 = selectOutput1;
    onSelectOutput1Changed(previousSelectOutput1);
    onChange();
  }

  /**
   * Replays the selectOutput1 hook with the current value, so the solver constraint and the
   * forwarded batch match the field even though the value did not change.
   */
  protected void setupLevels() {
    onSelectOutput1Changed(selectOutput1);
  }

  /**
   * Ignores its argument and reads the field. If the solver is ready, it moves the zero-rate
   * constraint to the newly unselected port and re-solves. Then, if the input currently carries a
   * batch, it gives that batch and its colour to the newly selected output without waiting for the
   * next batch.
   */
  @MireMexInternalCodegenAPI
  protected void onSelectOutput1Changed(boolean value) {
    if (isSolverReady()) {
      // refreshing effects of selectOutput1 in solver
      updateSelectedConstraint();
      solveRates(true, false);
    }
    if (in.batch() != null) {
      if (selectOutput1) {
        out1.setBatchInfo(in.batch(), in.color());
      } else {
        out2.setBatchInfo(in.batch(), in.color());
      }
    }
  }

  public void set_limitRateOut(final boolean limitRateOut) {
    if (limitRateOut == this.limitRateOut) {
      return;
    }
    boolean previousLimitRateOut = this.limitRateOut;
    this.limitRateOut = limitRateOut;
    onLimitRateOutChanged(previousLimitRateOut);
    onChange();
  }

  /**
   * Replays the limitRateOut hook, so the output caps are rebuilt from the current fields.
   */
  protected void setupPresentation() {
    onLimitRateOutChanged(limitRateOut);
  }

  /**
   * Toggling the limit rebuilds both output max constraints, because getMaxOutputRate switches
   * between maxRateOut and MAXIMUM_RATE.
   */
  @MireMexInternalCodegenAPI
  protected void onLimitRateOutChanged(boolean value) {
    if (isSolverReady()) {
      // refreshing effects of limitRateOut in solver
      updateOutputConstraints();
      solveRates(true, false);
    }
  }

  /**
   * Converts the stored per-second value into the requested units; for example, a per-hour unit
   * would read the default 10 as 36000.
   */
  public double maxRateOut(FlowRateUnits units) {
    return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, units);
  }

  /**
   * Converts to cubic meters per second first, so the equality check in the plain setter compares
   * values in stored units.
   */
  public void set_maxRateOut(final double value, FlowRateUnits units) {
    set_maxRateOut(units.convertTo(value, CUBIC_METER_PER_SECOND));
  }

  public void set_maxRateOut(final double maxRateOut) {
    if (maxRateOut == this.maxRateOut) {
      return;
    }
    double previousMaxRateOut = this.maxRateOut;
    this.maxRateOut = maxRateOut;
    onMaxRateOutChanged(previousMaxRateOut);
    onChange();
  }

  /**
   * Replays the maxRateOut hook, which validates the current value and rebuilds the caps if the
   * solver is ready.
   */
  protected void finishCreate() {
    onMaxRateOutChanged(maxRateOut);
  }

  /**
   * Validates the field, not the previous value passed in, with the non-negative and tiny-positive
   * checks before touching the solver. Re-solving happens even when limitRateOut is false,
   * although the caps then stay at MAXIMUM_RATE.
   */
  @MireMexInternalCodegenAPI
  protected void onMaxRateOutChanged(double value) {
    checkNonNegative("maxRateOut", maxRateOut);
    checkNotTinyPositive("maxRateOut", maxRateOut);
    if (isSolverReady()) {
      // refreshing effects of maxRateOut in solver
      updateOutputConstraints();
      solveRates(true, false);
    }
  }

  /**
   * This method and getUnitsOf_maxRateOut both report cubic meters per second; getFlowRateUnits
   * and defaultAmountType derive their units from this one.
   */
  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
    return CUBIC_METER_PER_SECOND;
  }

  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsOf_maxRateOut() {
    return CUBIC_METER_PER_SECOND;
  }

  public void set_showBatchesInFlowchart(final boolean showBatchesInFlowchart) {
    if (showBatchesInFlowchart == this.showBatchesInFlowchart) {
      return;
    }
    boolean previousShowBatchesInFlowchart = this.showBatchesInFlowchart;
    this.showBatchesInFlowchart = showBatchesInFlowchart;
    onShowBatchesInFlowchartChanged(previousShowBatchesInFlowchart);
    onChange();
  }

  /**
   * Replays the showBatchesInFlowchart hook, which is empty.
   */
  protected void createLevels() {
    onShowBatchesInFlowchartChanged(showBatchesInFlowchart);
  }

  /**
   * Empty because the flag has no effect on the solver; updateOut1Line and updateOut2Line read it
   * on each redraw.
   */
  @MireMexInternalCodegenAPI
  protected void onShowBatchesInFlowchartChanged(boolean value) {
  }

  /**
   * Overridable callback run by the batch event after any condition-based selection and before the
   * batch is passed on. A call to select() from here therefore decides which output receives this
   * batch.
   */
  public void onNewBatchIn(Object batch) {
    // called when a new batch reaches the input; empty by default
  }

  /**
   * Overridable callback run by eventOnRateChange with the input rate and both output rates, read
   * when the event fires.
   */
  public void onRateChange(double inRate, double out1Rate, double out2Rate) {
    // called when the port rates change; empty by default
  }

  /**
   * The defaults are: selection by condition off, output 1 selected, limit off, cap of 10 cubic
   * meters per second, and batches shown.
   */
  @MireMexInternalCodegenAPI
  public boolean _selectOnCondition_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public boolean _selectOutput1_DefaultValue_xjal() {
    return true;
  }

  @MireMexInternalCodegenAPI
  public boolean _limitRateOut_DefaultValue_xjal() {
    return false;
  }

  @MireMexInternalCodegenAPI
  public double _maxRateOut_DefaultValue_xjal() {
    return 10.0;
  }

  @MireMexInternalCodegenAPI
  public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
    return true;
  }

  /**
   * Assigns the defaults straight to the fields and bypasses the setters, so no hooks, validation
   * or onChange() run.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    selectOnCondition = _selectOnCondition_DefaultValue_xjal();
    selectOutput1 = _selectOutput1_DefaultValue_xjal();
    limitRateOut = _limitRateOut_DefaultValue_xjal();
    maxRateOut = _maxRateOut_DefaultValue_xjal();
    showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
  }

  /**
   * Handles this class's five parameters and passes other names to the superclass. With useSetter,
   * the value goes through the setter and its hooks; otherwise it is stored raw. Boolean values
   * are cast directly, so a wrong type throws ClassCastException and null throws
   * NullPointerException on unboxing. maxRateOut accepts any Number, so Integer 5 becomes 5.0.
   */
  @Override
  public boolean setParameter(String name, Object value, boolean useSetter) {
    switch (name) {
      case "selectOnCondition":
        if (useSetter) {
          set_selectOnCondition((Boolean)value);
        } else {
          selectOnCondition = (Boolean)value;
        }
        return true;
      case "selectOutput1":
        if (useSetter) {
          set_selectOutput1((Boolean)value);
        } else {
          selectOutput1 = (Boolean)value;
        }
        return true;
      case "limitRateOut":
        if (useSetter) {
          set_limitRateOut((Boolean)value);
        } else {
          limitRateOut = (Boolean)value;
        }
        return true;
      case "maxRateOut":
        if (useSetter) {
          set_maxRateOut(((Number)value).doubleValue());
        } else {
          maxRateOut = ((Number)value).doubleValue();
        }
        return true;
      case "showBatchesInFlowchart":
        if (useSetter) {
          set_showBatchesInFlowchart((Boolean)value);
        } else {
          showBatchesInFlowchart = (Boolean)value;
        }
        return true;
    }
    return super.setParameter(name, value, useSetter);
  }

  /**
   * Boxes the field for the caller's type, so a caller that expects the wrong type gets a
   * ClassCastException at the call site. Unknown names go to the superclass.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getParameter(String name) {
    switch (name) {
      case "selectOnCondition": return (T)(Boolean)(selectOnCondition);
      case "selectOutput1": return (T)(Boolean)(selectOutput1);
      case "limitRateOut": return (T)(Boolean)(limitRateOut);
      case "maxRateOut": return (T)(Double)(maxRateOut);
      case "showBatchesInFlowchart": return (T)(Boolean)(showBatchesInFlowchart);
    }
    return super.getParameter(name);
  }

  /**
   * Static, so one array is shared by all instances; it is filled on the first getParameterNames
   * call.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNameCache;

  /**
   * Lists the superclass names followed by this class's five and caches the array in the static
   * field. Later calls return that same array object, so a caller that modifies it changes what
   * every instance returns.
   */
  @Override
  public String[] getParameterNames() {
    String[] _names = parameterNameCache;
    if (_names == null) {
      List<String> _list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      _list.add("selectOnCondition");
      _list.add("selectOutput1");
      _list.add("limitRateOut");
      _list.add("maxRateOut");
      _list.add("showBatchesInFlowchart");
      _names = _list.toArray(new String[_list.size()]);
      parameterNameCache = _names;
    }
    return _names;
  }

  /**
   * Built once, when the class is initialised, from FluidSelectOutput.class, and returned by
   * getElementDesciptors for every instance.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors4 =
      createElementDescriptors(FluidSelectOutput.class);

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors4;
  }

  /**
   * Restarted by receiveBatch; it fires with zero delay to route pendingBatch.
   */
  public EventTimeout eventOnNewBatchIn = new EventTimeout(this);

  /**
   * Restarted by afterSolve when a port rate changed; it fires with zero delay and calls
   * onRateChange.
   */
  public EventTimeout eventOnRateChange = new EventTimeout(this);

  /**
   * Compares by identity, so only these two event instances are named here; any other timeout is
   * passed to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout timeout) {
    if (timeout == eventOnNewBatchIn) {
      return "eventOnNewBatchIn";
    }
    if (timeout == eventOnRateChange) {
      return "eventOnRateChange";
    }
    return super.getNameOf(timeout);
  }

  /**
   * Both events run in user mode.
   */
  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout timeout) {
    if (timeout == eventOnNewBatchIn) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == eventOnRateChange) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(timeout);
  }

  /**
   * Both events first occur at 0 seconds converted to model time; evaluateTimeoutOf gives the same
   * zero delay, so a restart fires at the current model time.
   */
  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout timeout) {
    if (timeout == eventOnNewBatchIn) {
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
    if (timeout == eventOnNewBatchIn) {
      return toModelTime(0.0, SECOND);
    }
    if (timeout == eventOnRateChange) {
      return toModelTime(0.0, SECOND);
    }
    return super.evaluateTimeoutOf(timeout);
  }

  /**
   * For the batch event, selection by condition happens first, then the user callback, and only
   * then is the batch forwarded using selectOutput1 as it stands at that point. The rate event
   * reports the current rates. Any other timeout goes to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout timeout) {
    if (timeout == eventOnNewBatchIn) {
      EventTimeout nTimeout = timeout;
      if (selectOnCondition) {
        if (condition(pendingBatch)) {
          select(1);
        } else {
          select(2);
        }
      }
      onNewBatchIn(pendingBatch);
      if (selectOutput1) {
        out1.setBatchInfo(pendingBatch, pendingColor);
      } else {
        out2.setBatchInfo(pendingBatch, pendingColor);
      }
      return;
    }
    if (timeout == eventOnRateChange) {
      EventTimeout nTimeout = timeout;
      onRateChange(in.rate(), out1.rate(), out2.rate());
      return;
    }
    super.executeActionOf(timeout);
  }

  /**
   * Overrides the input's batch handling, so new batches are queued through receiveBatch instead
   * of being forwarded immediately.
   */
  public FluidInPort in = new FluidInPort(this) {
    @Override
    void setBatchInfo(Object batch, Color color) {
      receiveBatch(batch, color);
    }
  };

  public FluidOutPort out1 = new FluidOutPort(this) {
  };

  public FluidOutPort out2 = new FluidOutPort(this) {
  };

  /**
   * Once the superclass accepts the merge, the block is passed on through every port except the
   * one it arrived on, so propagation spreads outward without bouncing back. If the superclass
   * refuses, no port is touched and false is returned.
   */
  @Override
  boolean mergeWithPort(FluidPort port, FluidBlock block) {
    if (!super.mergeWithPort(port, block)) {
      return false;
    }
    if (port != in) {
      in.propagateBlock(block);
    }
    if (port != out1) {
      out1.propagateBlock(block);
    }
    if (port != out2) {
      out2.propagateBlock(block);
    }
    return true;
  }

  /**
   * Threads the running order counter through in, out1 and out2 in that fixed order and returns
   * the value the next block continues from.
   */
  @Override
  int accumulateRateCount(int order) {
    order = in.assignOrder(order);
    order = out1.assignOrder(order);
    order = out2.assignOrder(order);
    return order;
  }

  /**
   * Zero-rate constraint on the unselected output, replaced whenever the selection changes.
   */
  private RateConstraint selectedConstraint;

  /**
   * Per-output rate caps, replaced together by updateOutputConstraints.
   */
  private RateConstraint out1RateConstraint;

  private RateConstraint out2RateConstraint;

  private RateConstraint out2Constraint;

  private RateConstraint inConstraint;

  /**
   * Ties the rates of out1, out2 and in together; it is built once in each createRates call,
   * alongside the three not-connected constraints.
   */
  private RateConstraint sharedConstraint;

  private RateConstraint out1Constraint;

  /**
   * Removes the old selection constraint before adding a new one, so it is replaced rather than
   * duplicated. When selectOutput1 is true, out2 is held at zero rate; when false, out1 is.
   */
  private void updateSelectedConstraint() {
    removeConstraint(selectedConstraint);
    selectedConstraint = selectOutput1 ? addZeroRateConstraint(out2) : addZeroRateConstraint(out1);
  }

  /**
   * Compares each port's cached rate with the solver's value. If any of the three differs, all
   * three are refreshed and the rate event is restarted, so onRateChange fires only after a real
   * change.
   */
  @Override
  void afterSolve() {
    if (in.rate() != getPortValue(in) || out1.rate() != getPortValue(out1)
        || out2.rate() != getPortValue(out2)) {
      in.updateRate();
      out1.updateRate();
      out2.updateRate();
      eventOnRateChange.restart();
    }
  }

  /**
   * Builds the constraints in this order: connection constraints, sum, selection, caps. The last
   * two go through the update methods so that later parameter changes can replace them.
   */
  @Override
  void createRates() {
    inConstraint = addNotConnectedConstraint(in);
    out1Constraint = addNotConnectedConstraint(out1);
    out2Constraint = addNotConnectedConstraint(out2);
    sharedConstraint = addSumConstraint(out1, out2, in);
    updateSelectedConstraint();
    updateOutputConstraints();
  }

  /**
   * Replaces each output cap; both outputs get the same limit from getMaxOutputRate.
   */
  private void updateOutputConstraints() {
    removeConstraint(out1RateConstraint);
    out1RateConstraint = addMaxConstraint(out1, getMaxOutputRate());
    removeConstraint(out2RateConstraint);
    out2RateConstraint = addMaxConstraint(out2, getMaxOutputRate());
  }

  /**
   * Drops references to constraints from an earlier solver setup, so createRates and
   * constraintsToString start from nothing.
   */
  @Override
  void preInitialize() {
    inConstraint = null;
    out1Constraint = null;
    out2Constraint = null;
    sharedConstraint = null;
    selectedConstraint = null;
    out1RateConstraint = null;
    out2RateConstraint = null;
  }

  /**
   * Flips the selection through the setter and returns the new output number: 1 for out1, 2 for
   * out2.
   */
  public int toggle() {
    set_selectOutput1(!selectOutput1);
    return selectOutput1 ? 1 : 2;
  }

  /**
   * Only 1 or 2 pass the range check. 1 selects out1, and 2 sets selectOutput1 to false, which
   * selects out2.
   */
  public void select(final int output) {
    checkIntInRange("output in select()", output, 1, 2);
    set_selectOutput1(output == 1);
  }

  /**
   * Returns ANY when output is unlimited. With a cap, it returns the amount type of the cap's
   * units.
   */
  @Override
  AmountType defaultAmountType() {
    AmountType amountType = AmountType.ANY;
    if (limitRateOut) {
      amountType = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();
    }
    return amountType;
  }

  /**
   * After the base reset, registers this block on all three ports again.
   */
  @Override
  void reset() {
    super.reset();

    in.propagateBlock(this);
    out1.propagateBlock(this);
    out2.propagateBlock(this);
  }

  /**
   * Lists the non-null constraints in creation order, one per line. Only the last entry has no
   * trailing newline, so if out2RateConstraint is null the result ends with a newline.
   */
  @Override
  public String constraintsToString() {
    String s = "";
    if (inConstraint != null) {
      s += inConstraint + "\n";
    }
    if (out1Constraint != null) {
      s += out1Constraint + "\n";
    }
    if (out2Constraint != null) {
      s += out2Constraint + "\n";
    }
    if (sharedConstraint != null) {
      s += sharedConstraint + "\n";
    }
    if (selectedConstraint != null) {
      s += selectedConstraint + "\n";
    }
    if (out1RateConstraint != null) {
      s += out1RateConstraint + "\n";
    }
    if (out2RateConstraint != null) {
      s += out2RateConstraint;
    }
    return s;
  }

  @Override
  public void resetStats() {
    in.resetStats();
    out1.resetStats();
    out2.resetStats();
  }

  /**
   * Rates are shown in getFlowRateUnits. The maximum line shows MAXIMUM_RATE when the limit is
   * off.
   */
  @Override
  public String toString() {
    String str = getFullName() + " - " + "FluidSelectOutput" + "\n";
    str += "in: Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n";
    str += "  Amount passed = " + formatAmountUnits(in.amountPassed(), getAmountUnits2()) + "\n";
    str += "  Priority = " + getPortPriority(in) + "\n";
    str += "out1: Rate = " + formatFlowRateUnits(out1.rate(), getFlowRateUnits()) + "\n";
    str += "  Amount passed = " + formatAmountUnits(out1.amountPassed(), getAmountUnits2()) + "\n";
    str += "  Priority = " + getPortPriority(out1) + "\n";
    str += "out2: Rate = " + formatFlowRateUnits(out2.rate(), getFlowRateUnits()) + "\n";
    str += "  Amount passed = " + formatAmountUnits(out2.amountPassed(), getAmountUnits2()) + "\n";
    str += "  Priority = " + getPortPriority(out2) + "\n";
    str += "Maximum output rate = "
        + formatFlowRateUnits(getMaxOutputRate(), getFlowRateUnits()) + "\n";
    str += "Selected output: " + (selectOutput1 ? "1" : "2") + "\n";
    str += "Batch: " + in.batch() + "\n";
    return str;
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(final Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * The input port's amount passed stands for the whole block, in cubic meters.
   */
  public double amountPassed() {
    return in.amountPassed();
  }

  /**
   * Checks that the requested units fit the block's amount type, then converts from cubic meters.
   */
  public double amountPassed(AmountUnits units) {
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amountPassed(), units);
  }

  /**
   * The input port's rate stands for the block's rate, in cubic meters per second.
   */
  public double currentRate() {
    return in.rate();
  }

  /**
   * Checks the amount type of the units, then converts from cubic meters per second.
   */
  public double currentRate(FlowRateUnits units) {
    checkAmountType(units.getAmountUnits().getAmountType());
    return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
  }

  /**
   * Ignores null batches and any batch equal to the one already pending, so repeated notices of
   * the same batch do not fire the event again. Otherwise it stores the batch and colour and
   * restarts the event, so a notice that has not fired yet is replaced.
   */
  private void receiveBatch(Object batch, Color color) {
    if (batch == null || batch.equals(pendingBatch)) {
      return;
    }
    pendingBatch = batch;
    pendingColor = color;
    eventOnNewBatchIn.restart();
  }

  /**
   * With the limit off this returns 1e10; with the limit on and the default value it returns 10.
   */
  private double getMaxOutputRate() {
    return limitRateOut ? maxRateOut : MAXIMUM_RATE;
  }

  @Override
  FlowRateUnits getFlowRateUnits() {
    return getUnitsForCodeOf_maxRateOut();
  }

  /**
   * Clears the order on all three ports before accumulateRateCount assigns it again.
   */
  @Override
  void initializeConstraints() {
    in.resetOrder();
    out1.resetOrder();
    out2.resetOrder();
  }

  /**
   * Output cap used when limitRateOut is false, which leaves the outputs effectively unbounded.
   */
  public static final double MAXIMUM_RATE = 1e10;

  /**
   * Latest batch from the input waiting for the batch event; it is null until the first batch and
   * after resetPendingBatch.
   */
  private Object pendingBatch;

  private Color pendingColor;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_0 = 0;

  /**
   * One font shared by all three rate labels.
   */
  @MireMexInternalCodegenAPI
  protected static final Font RATE_FONT = new Font("SansSerif", Font.PLAIN, 10);

  @MireMexInternalCodegenAPI
  protected static final Font OUT1_RATE_FONT = RATE_FONT;

  @MireMexInternalCodegenAPI
  protected static final Font OUT2_RATE_FONT = RATE_FONT;

  @MireMexInternalCodegenAPI
  protected static final Font BATCHES_FONT = new Font("SansSerif", Font.PLAIN, 12);

  @MireMexInternalCodegenAPI
  protected static final Font ANIMATION_FONT = BATCHES_FONT;

  /**
   * PORT_LINE_COLOR and ERROR_COLOR are built from the same packed int, with the alpha taken from
   * the value.
   */
  protected static final Color PORT_LINE_COLOR = new Color(-11051052, true);

  protected static final Color ERROR_COLOR = new Color(-11051052, true);

  /**
   * Ids passed to onShapeClick by click handlers: 6 for the rate group, 7 for the out2 line, 8 for
   * the out1 line, 9 for the arrow.
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_3 = 3;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_4 = 4;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_5 = 5;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_6 = 6;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_7 = 7;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_8 = 8;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_9 = 9;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_10 = 10;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_11 = 11;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_12 = 12;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_13 = 13;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_14 = 14;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_15 = 15;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_16 = 16;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_17 = 17;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_18 = 18;

  @MireMexInternalCodegenAPI
  protected static final int SHAPE_INDEX_19 = 19;

  /**
   * Returns a fresh array on each call. The three points run from (0,0) to (10,0) and then to
   * (20,20), where the out2 error oval sits.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] out2LinePointsX() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 10;
    points[2] = 20;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] out2LinePointsY() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 0;
    points[2] = 20;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] out2LinePointsZ() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 0;
    points[2] = 0;
    return points;
  }

  /**
   * Four corners of a 7-unit square lying up and to the left of the origin; the constructor call
   * marks it closed and it is filled on each refresh.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] arrowLinePointsX() {
    final double[] points = new double[4];
    points[0] = 0;
    points[1] = 0;
    points[2] = -7;
    points[3] = -7;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowLinePointsY() {
    final double[] points = new double[4];
    points[0] = 0;
    points[1] = -7;
    points[2] = -7;
    points[3] = 0;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] arrowLinePointsZ() {
    final double[] points = new double[4];
    points[0] = 0;
    points[1] = 0;
    points[2] = 0;
    points[3] = 0;
    return points;
  }

  /**
   * Runs right by 7 and then down by 7 from the origin.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] outLinePointsX() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 7;
    points[2] = 7;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] outLinePointsY() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 0;
    points[2] = 7;
    return points;
  }

  @MireMexInternalCodegenAPI
  protected static final double[] outLinePointsZ() {
    final double[] points = new double[3];
    points[0] = 0;
    points[1] = 0;
    points[2] = 0;
    return points;
  }

  /**
   * Adds the hidden axis lines and labels to level2; it needs both createLevel and
   * createLevelShapes to have run.
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements2() {
    level2.addAll(new LevelElement[] {batchesAxisLine, batchesLabel, animationAxisLine,
        animationLabel});
  }

  /**
   * A click on the rate group hides the counters. Clicks on the output lines return true with no
   * other effect. A click on the arrow toggles counter visibility. Other ids go to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, final int shapeIndex, double xOnLayer, double yOnLayer) {
    switch (shapeId) {
      case SHAPE_INDEX_6:
        ShapeGroup inGroup = this.inGroup;
        setCountersVisible(false);
        return false;
      case SHAPE_INDEX_7:
        ShapePolyLine out2Line = this.out2Line;
        return true;
      case SHAPE_INDEX_8:
        ShapeLine out1Line = this.out1Line;
        return true;
      case SHAPE_INDEX_9:
        ShapePolyLine arrowLine = this.arrowLine;
        if (!isCountersVisible()) {
          setCountersVisible(true);
          return false;
        }
        setCountersVisible(false);
        return false;
    }
    return super.onShapeClick(shapeId, shapeIndex, xOnLayer, yOnLayer);
  }

  /**
   * Holds the superclass levels followed by level2, as built in createLevel.
   */
  @Override
  public Level[] getLevels() {
    return levels4;
  }

  private Level[] levels4;

  protected ShapeText inRateText;

  protected ShapeText out1RateText;

  protected ShapeText out2RateText;

  protected ShapeGroup inGroup;

  protected ShapePolyLine out2Line;

  protected ShapeLine out1Line;

  protected ShapePolyLine arrowLine;

  protected ShapePolyLine outLine;

  protected ShapeOval inErrorOval;

  protected ShapeOval out1ErrorOval;

  protected ShapeOval out2ErrorOval;

  protected ShapeGroup modelElementsGroup2;

  protected ShapeLine batchesAxisLine;

  protected ShapeText batchesLabel;

  protected ShapeLine animationAxisLine;

  protected ShapeText animationLabel;

  /**
   * Each update method runs from a shape's updateDynamicProperties before the base update, so the
   * values set here apply to that refresh. The input rate text sits at the group's origin.
   */
  @MireMexInternalCodegenAPI
  private void updateInRateText(ShapeText shape) {
    ;
    shape.setX(0);
    shape.setY(0);
    shape.setText(in.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateOut1RateText(ShapeText shape) {
    ;
    shape.setX(24);
    shape.setY(0);
    shape.setText(out1.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateOut2RateText(ShapeText shape) {
    ;
    shape.setX(24);
    shape.setY(20);
    shape.setText(out2.rate());
  }

  @MireMexInternalCodegenAPI
  private void updateGroupVisibility(ShapeGroup shape) {
    ;
    shape.setVisible(isCountersVisible());
  }

  /**
   * The out2 line is shown only while output 2 is selected. Its colour depends on whether anything
   * has passed, the batch flag, the input rate and the input colour.
   */
  @MireMexInternalCodegenAPI
  private void updateOut2Line(ShapePolyLine shape) {
    ;
    boolean visible = !selectOutput1;
    shape.setVisible(visible);
    if (visible) {
      shape.setLineColor(
          ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(),
              in.color()));
    }
  }

  /**
   * Mirror of updateOut2Line: the out1 line is shown only while output 1 is selected.
   */
  @MireMexInternalCodegenAPI
  private void updateOut1Line(ShapeLine shape) {
    ;
    boolean visible = selectOutput1;
    shape.setVisible(visible);
    if (visible) {
      shape.setColor(
          ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(),
              in.color()));
    }
  }

  /**
   * Sets the same fill on every refresh.
   */
  @MireMexInternalCodegenAPI
  private void setArrowFill(ShapePolyLine shape) {
    ;
    shape.setFillColor(ColorPalette.royalBlue);
  }

  @MireMexInternalCodegenAPI
  private void resetLineColor(ShapePolyLine shape) {
    ;
    shape.setLineColor(UtilitiesColor.white);
  }

  /**
   * Shown only while the port reports an error; the position and fill are set only then.
   */
  @MireMexInternalCodegenAPI
  private void updateInErrorOval(ShapeOval shape) {
    ;
    boolean visible = in.isError();
    shape.setVisible(visible);
    if (visible) {
      shape.setX(0);
      shape.setY(0);
      shape.setFillColor(ColorPalette.red);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateOut1ErrorOval(ShapeOval shape) {
    ;
    boolean visible = out1.isError();
    shape.setVisible(visible);
    if (visible) {
      shape.setX(20);
      shape.setY(0);
      shape.setFillColor(ColorPalette.red);
    }
  }

  @MireMexInternalCodegenAPI
  private void updateOut2ErrorOval(ShapeOval shape) {
    ;
    boolean visible = out2.isError();
    shape.setVisible(visible);
    if (visible) {
      shape.setX(20);
      shape.setY(20);
      shape.setFillColor(ColorPalette.red);
    }
  }

  /**
   * Builds every level shape. Each anonymous subclass hooks its update method into redraw, and the
   * clickable shapes route clicks to onShapeClick with their id. The axis lines and labels start
   * hidden.
   */
  @MireMexInternalCodegenAPI
  private void createLevelShapes() {
    ;
    inRateText = new ShapeText(SHAPE_DRAW_2D, true, 18, 4, 0, 0, UtilitiesColor.blue, ".", RATE_FONT,
        ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        updateInRateText(this);
        super.updateDynamicProperties();
      }

      ;
    };
    out1RateText = new ShapeText(SHAPE_DRAW_2D, true, 14, 1, 0, 0, UtilitiesColor.blue, ".", OUT1_RATE_FONT,
        ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut1RateText(this);
        super.updateDynamicProperties();
      }

      ;
    };
    out2RateText = new ShapeText(SHAPE_DRAW_2D, true, 11, -4, 0, 0, UtilitiesColor.blue, ".", OUT2_RATE_FONT,
        ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        updateOut2RateText(this);
        super.updateDynamicProperties();
      }

      ;
    };
    out2Line = new ShapePolyLine(SHAPE_DRAW_2D, true, 50, 50, 0, PORT_LINE_COLOR, null, 3, out2LinePointsX(), out2LinePointsY(),
        out2LinePointsZ(), false, 10, 3, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateOut2Line(this);
        super.updateDynamicProperties();
      }

      ;
      @MireMexInternalCodegenAPI
      public boolean onClick(double xOnLayer, double yOnLayer) {
        return onShapeClick(SHAPE_INDEX_7, 0, xOnLayer, yOnLayer);
      }
    };
    out1Line = new ShapeLine(SHAPE_DRAW_2D, true, 50, 50, 0, ERROR_COLOR, 20, 0, 0, 3, 10,
        LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateOut1Line(this);
        super.updateDynamicProperties();
      }

      ;
      @MireMexInternalCodegenAPI
      public boolean onClick(double xOnLayer, double yOnLayer) {
        return onShapeClick(SHAPE_INDEX_8, 0, xOnLayer, yOnLayer);
      }
    };
    arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 59, 59, 0, null, null, 4, arrowLinePointsX(), arrowLinePointsY(), arrowLinePointsZ(),
        true, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        setArrowFill(this);
        super.updateDynamicProperties();
      }

      ;
      @MireMexInternalCodegenAPI
      public boolean onClick(double xOnLayer, double yOnLayer) {
        return onShapeClick(SHAPE_INDEX_9, 0, xOnLayer, yOnLayer);
      }
    };
    outLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 52, 52, 0, null, null, 3, outLinePointsX(), outLinePointsY(), outLinePointsZ(), false,
        10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        resetLineColor(this);
        super.updateDynamicProperties();
      }

      ;
    };
    inErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 16, 9, 0, 0, null, null, 6, 6, 10, 0,
        LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateInErrorOval(this);
        super.updateDynamicProperties();
      }

      ;
    };
    out1ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15, 7, 0, 0, null, null, 6, 6, 0, 3,
        LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateOut1ErrorOval(this);
        super.updateDynamicProperties();
      }

      ;
    };
    out2ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15, 7, 0, 0, null, null, 6, 6, 0, 3,
        LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        updateOut2ErrorOval(this);
        super.updateDynamicProperties();
      }

      ;
    };
    batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 400, 0, UtilitiesColor.black, 620, 0, 0, 1, 10,
        LINE_STYLE_SOLID);
    batchesAxisLine.setVisible(false);
    batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 385, 0, 0, UtilitiesColor.black, "Batches",
        BATCHES_FONT, ALIGNMENT_LEFT);
    batchesLabel.setVisible(false);
    animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 600, 0, UtilitiesColor.black, 620, 0, 0, 1, 10,
        LINE_STYLE_SOLID);
    animationAxisLine.setVisible(false);
    animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 585, 0, 0, UtilitiesColor.black, "Animation",
        ANIMATION_FONT, ALIGNMENT_LEFT);
    animationLabel.setVisible(false);
  }

  /**
   * Must run after createLevelShapes, because both groups take those shapes as children.
   */
  @MireMexInternalCodegenAPI
  private void createGroups() {
    inGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50, 50, 0, 0,
        new Object[] {inRateText, out1RateText, out2RateText}) {
      @Override
      public void updateDynamicProperties() {
        updateGroupVisibility(this);
        super.updateDynamicProperties();
      }

      ;
      @MireMexInternalCodegenAPI
      public boolean onClick(double xOnLayer, double yOnLayer) {
        return onShapeClick(SHAPE_INDEX_6, 0, xOnLayer, yOnLayer);
      }
    };
    ;
    modelElementsGroup2 = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50, 50, 0, 0,
        new Object[] {inErrorOval, out1ErrorOval, out2ErrorOval});
    ;
  }

  private Level level2;

  @MireMexInternalCodegenAPI
  private void afterCreate() {
  }

  /**
   * Creates level2, appends it after the superclass levels, then builds the shapes; doCreate
   * relies on level2 existing before addLevelElements2.
   */
  private void createLevel() {
    ;
    level2 = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
    ;
    ;
    levels4 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level2});
    ;
    createLevelShapes();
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

  /**
   * Names the three ports by identity; any other port goes to the superclass.
   */
  @MireMexInternalCodegenAPI
  @Override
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
   * Builds the level and shapes during construction; the groups and the presentation are wired
   * later in doCreate.
   */
  public FluidSelectOutput(Engine engine, Agent owner,
      AgentList<? extends FluidSelectOutput> population) {
    super(engine, owner, population);
    initializeStructure();
  }

  public FluidSelectOutput() {
    super();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onStructureReady();
  }

  /**
   * Builds the level and shapes on top of the base structure, as the engine constructor does
   * directly.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initializeStructure();
  }

  /**
   * Builds the level and its shapes first, then calls the empty ready hook.
   */
  @MireMexInternalCodegenAPI
  private void initializeStructure() {
    createLevel();
    onStructureReady();
  }

  @MireMexInternalCodegenAPI
  private void onStructureReady() {
  }

  /**
   * Stores the values directly without setters, so no hooks or validation run here; maxRateOut is
   * checked in onStartup.
   */
  public FluidSelectOutput(final boolean selectOnCondition, final boolean selectOutput1,
      final boolean limitRateOut, double maxRateOut, final boolean showBatchesInFlowchart) {
    ((FluidSelectOutput)this).markParametersAreSet();
    this.selectOnCondition = selectOnCondition;
    this.selectOutput1 = selectOutput1;
    this.limitRateOut = limitRateOut;
    this.maxRateOut = maxRateOut;
    this.showBatchesInFlowchart = showBatchesInFlowchart;
  }

  /**
   * Clears the pending batch, builds the groups from shapes made at construction, and adds the
   * axis shapes to level2. It then initializes the level and hands level2 and the icon shapes to
   * the presentation groups. The groups must exist before they are passed in.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    resetPendingBatch();
    createGroups();
    addLevelElements2();
    level2.initialize();
    this.presentationGroup.initialize_xjal(false, false, (Object[])new Object[] {level2});
    this.modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty(
        "com.miremex.libraries.fluid.FluidSelectOutput.icon", "modelElementDescriptors"), true,
        true, (Object[])new Object[] {inGroup, out2Line, out1Line, arrowLine, outLine,
        modelElementsGroup2});
    ;
    ((ShapeModelElementsGroup)this.modelElementsGroup).setIconOffsets(50, 40);
    setupInitialConditions_xjal(FluidSelectOutput.class);
    afterCreate();
  }

  /**
   * Starts both events after the base start.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    eventOnNewBatchIn.start();
    eventOnRateChange.start();
  }

  /**
   * The initialized flag makes this body run once. It validates maxRateOut, starts integration on
   * each port, and then connects the three ports.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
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

  /**
   * Clears the pending batch, so receiveBatch compares new batches against nothing.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    resetPendingBatch();
  }

  @MireMexInternalCodegenAPI
  private void resetPendingBatch() {
    pendingBatch = null;
    pendingColor = null;
  }

  /**
   * Narrows the superclass result to this type.
   */
  @SuppressWarnings("unchecked")
  @Override
  public AgentList<? extends FluidSelectOutput> getPopulation() {
    return (AgentList<? extends FluidSelectOutput>)super.getPopulation();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends FluidSelectOutput> agentsInRange(final double range) {
    return (List<? extends FluidSelectOutput>)super.agentsInRange(range);
  }

  /**
   * Neither event is logged to the database.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator originator) {
    if (originator == eventOnNewBatchIn) {
      return false;
    }
    if (originator == eventOnRateChange) {
      return false;
    }
    return super.isLoggingToDB(originator);
  }

  /**
   * Destroys the events and ports before the base teardown.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    eventOnNewBatchIn.onDestroy();
    eventOnRateChange.onDestroy();
    in.onDestroy();
    out1.onDestroy();
    out2.onDestroy();
    super.onDestroy();
  }
}
