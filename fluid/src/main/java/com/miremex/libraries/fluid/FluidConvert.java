/*
 * Models a fluid block that converts the flow on its in port into a flow on its out port, tying
 * the two rates with a proportional constraint built from factor. It also carries batch identity
 * from input to output, either unchanged or mapped through the overridable customBatch and
 * batchColor. Each set_ setter runs an on...Changed hook and then onChange; the factor hook
 * rebuilds the conversion constraint and re-solves once the solver is ready. A new incoming batch
 * reaches setIncomingBatch through the in port override and restarts eventOnNewBatchIn, whose
 * action calls onNewBatchIn and then refreshOutputBatch. After each solve, afterSolve syncs port
 * rates, may issue a one-time zero-output warning, and restarts eventOnRateChange; the rest builds
 * presentation shapes and gives reflective access to parameters.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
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
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FluidConvert extends FluidBlock {
  /**
   * Conversion factor between the in and out rates; it is checked to be positive in
   * onFactorChanged and onStartup, and it is shown on the icon as a multiplier or divisor.
   */
  public double factor;
  /**
   * When true and the input carries a batch, the output batch comes from customBatch; otherwise
   * the input batch and color pass through unchanged.
   */
  public boolean modeBatchCustom;
  /**
   * Only consulted in custom batch mode: true takes the output color from batchColor, false from
   * ColorPalette.colorForBatch.
   */
  public boolean customBatchColor;
  /**
   * Passed to ColorPalette.colorForState when the converter body's fill color is computed.
   */
  public boolean showBatchesInFlowchart;
  
  @MireMexInternalCodegenAPI
  private static String[] cachedParameterNames;
  
  /**
   * Replaced on every rebuildConstraints call; preInitialize sets it to null, as it does the two
   * port constraints below.
   */
  private RateConstraint conversionConstraint;
  /**
   * Created in createRates from addNotConnectedConstraint for each port; listed by
   * constraintsToString when non-null.
   */
  private RateConstraint inConstraint;
  private RateConstraint outConstraint;
  
  public static final BatchTypes DEFAULT_BATCH       = BatchTypes.DEFAULT_BATCH;
  /**
   * Last distinct non-null batch reported by the in port; passed to onNewBatchIn and cleared by
   * resetPlainVariables.
   */
  private Object incomingBatch;
  /**
   * Ensures the zero-output warning in afterSolve is issued at most once until resetPlainVariables
   * clears it.
   */
  private boolean rateWarningIssued;
  
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidConvert.class);
  
  /**
   * Zero-delay user-mode event; setIncomingBatch restarts it so the batch callbacks run as a
   * scheduled action.
   */
  public EventTimeout eventOnNewBatchIn = new EventTimeout(this);
  
  /**
   * Zero-delay user-mode event restarted by afterSolve whenever port rates change; its action
   * calls onRateChange.
   */
  public EventTimeout eventOnRateChange = new EventTimeout(this);
  
  /**
   * Overrides setBatchInfo so that batch info from upstream goes to setIncomingBatch; the color
   * argument is not forwarded there.
   */
  public FluidInPort in = new FluidInPort(this) {
    @Override
    void setBatchInfo(Object batch, Color color) {
      FluidConvert.this.setIncomingBatch(batch, color);
    }
  };
  public FluidOutPort out = new FluidOutPort(this) {
  };
  
  /**
   * Runs the factor hook with the current value as the previous one, so the positivity check
   * always runs and the constraint is rebuilt only if the solver is ready.
   */
  protected void addLevelElements() {
    onFactorChanged(factor);
  }
  
  /**
   * The exact == comparison makes a repeated value a no-op, so no hook, re-solve or onChange
   * happens; otherwise the hook receives the old value.
   */
  public void set_factor(double val) {
    if (val == factor) return;
    double previous = factor;
    factor = val;
    onFactorChanged(previous);
    onChange();
  }
  
  @MireMexInternalCodegenAPI
  protected void onFactorChanged(double previous) {
    // A non-positive factor fails here before any constraint uses it.
    checkPositiveNumber("factor", factor);
    // Before the solver is ready there is nothing to rebuild; createRates builds the conversion
    // constraint later using whatever factor is then set.
    if (isSolverReady()) {
      rebuildConstraints();
      solveRates(true, false);
    }
  }
  
  /**
   * Applies the batch-mode hook once with the current value, which recomputes the output batch.
   */
  protected void setupLevels() {
    onModeBatchCustomChanged(modeBatchCustom);
  }
  
  public void set_modeBatchCustom(boolean val) {
    if (val == modeBatchCustom) return;
    boolean previous = modeBatchCustom;
    modeBatchCustom = val;
    onModeBatchCustomChanged(previous);
    onChange();
  }
  
  @MireMexInternalCodegenAPI
  protected void onModeBatchCustomChanged(boolean previous) {
    // A mode switch changes where the output batch comes from, so it is recomputed at once rather
    // than waiting for the next incoming batch.
    refreshOutputBatch();
  }
  
  /**
   * Default mapping ignores the input and always returns DEFAULT_BATCH; refreshOutputBatch calls
   * it only in custom mode and rejects a null result.
   */
  public Object customBatch(Object inBatch) {
    return DEFAULT_BATCH;
  }
  
  /**
   * Runs the color-mode hook with the current value; the hook body is empty.
   */
  protected void setupPresentation() {
    onCustomBatchColorChanged(customBatchColor);
  }
  
  public void set_customBatchColor(boolean val) {
    if (val == customBatchColor) return;
    boolean previous = customBatchColor;
    customBatchColor = val;
    onCustomBatchColorChanged(previous);
    onChange();
  }
  
  @MireMexInternalCodegenAPI
  protected void onCustomBatchColorChanged(boolean previous) {
  }
  
  /**
   * Default color used when customBatchColor is true; refreshOutputBatch rejects a null result.
   */
  public Color batchColor(Object batch) {
    return UtilitiesColor.deepSkyBlue;
  }
  
  /**
   * Runs the show-batches hook with the current value; the hook body is empty.
   */
  protected void finishCreate() {
    onShowBatchesChanged(showBatchesInFlowchart);
  }
  
  public void set_showBatchesInFlowchart(boolean val) {
    if (val == showBatchesInFlowchart) return;
    boolean previous = showBatchesInFlowchart;
    showBatchesInFlowchart = val;
    onShowBatchesChanged(previous);
    onChange();
  }
  
  @MireMexInternalCodegenAPI
  protected void onShowBatchesChanged(boolean previous) {
  }
  
  /**
   * User hook run from eventOnNewBatchIn's action before the output batch is refreshed, receiving
   * the stored incomingBatch.
   */
  public void onNewBatchIn(Object batch) {
  }
  
  /**
   * User hook receiving the in and out rates read when the event fires, not when it was restarted.
   */
  public void onRateChange(double in, double out) {
  }
  
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    factor = _factor_DefaultValue_xjal();
    modeBatchCustom = _modeBatchCustom_DefaultValue_xjal();
    customBatchColor = _customBatchColor_DefaultValue_xjal();
    showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
  }
  
  @Override
  public String[] getParameterNames() {
    if (cachedParameterNames == null) {
      // Superclass names come first, followed by this block's four parameters in fixed order.
      List list = new ArrayList(Arrays.asList(super.getParameterNames()));
      list.add("factor");
      list.add("modeBatchCustom");
      list.add("customBatchColor");
      list.add("showBatchesInFlowchart");
      cachedParameterNames = (String[])list.toArray(new String[list.size()]);
    }
    return cachedParameterNames;
  }
  
  @Override
  public boolean setParameter(final String name, final Object value, final boolean useSetter) {
    // Switches on the name's hash and then confirms with equals, since different strings can share
    // a hash; names not matched here fall through to the superclass.
    switch (name.hashCode()) {
      case -1282148017:   {
        if (name.equals("factor")) {
          // With useSetter true the setter runs hooks and onChange; otherwise the field is written
          // raw. Any Number is accepted for factor, while the Boolean casts below throw on other
          // types and on null unboxing.
          if (useSetter) set_factor(((Number) value).doubleValue());
          else factor = ((Number) value).doubleValue();
          return true;
        }
        break;
      }
      case -1438673496:   {
        if (name.equals("modeBatchCustom")) {
          if (useSetter) set_modeBatchCustom((Boolean) value);
          else modeBatchCustom = (Boolean) value;
          return true;
        }
        break;
      }
      case -144545126:   {
        if (name.equals("customBatchColor")) {
          if (useSetter) set_customBatchColor((Boolean) value);
          else customBatchColor = (Boolean) value;
          return true;
        }
        break;
      }
      case -1524770016:   {
        if (name.equals("showBatchesInFlowchart")) {
          if (useSetter) set_showBatchesInFlowchart((Boolean) value);
          else showBatchesInFlowchart = (Boolean) value;
          return true;
        }
        break;
      }
    }
    // Returns whatever the superclass reports, so false means the name was unknown at every level.
    if (super.setParameter(name,value, useSetter)) return true;
    return false;
  }
  
  @Override
  public <T> T getParameter(final String name) {
    // Same hash-then-equals dispatch as setParameter; primitives are boxed before the unchecked
    // cast to T.
    switch (name.hashCode()) {
      case -1282148017:   {
        if (name.equals("factor")) {
          return (T) ((Object )factor);
        }
        
        break;
      }
      case -1438673496:   {
        if (name.equals("modeBatchCustom")) {
          return (T) ((Object )modeBatchCustom);
        }
        
        break;
      }
      case -144545126:   {
        if (name.equals("customBatchColor")) {
          return (T) ((Object )customBatchColor);
        }
        
        break;
      }
      case -1524770016:   {
        if (name.equals("showBatchesInFlowchart")) {
          return (T) ((Object )showBatchesInFlowchart);
        }
        
        break;
      }
    }
    return super.getParameter(name);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout eventTimeout) {
    // Events are matched by identity against this block's own fields; anything else is named by
    // the superclass.
    if (eventTimeout == eventOnNewBatchIn) {
      return "eventOnNewBatchIn";
    }
    if (eventTimeout == eventOnRateChange) {
      return "eventOnRateChange";
    }
    return super.getNameOf(eventTimeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout event) {
    if (event == eventOnNewBatchIn) {
      // Both events are user-mode; unknown events defer to the superclass.
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (event == eventOnRateChange) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(event);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout event) {
    if (event == eventOnNewBatchIn) {
      // Zero seconds, converted to model time units, for both events' first occurrence.
      return toModelTime(0.0,  SECOND);
    }
    if (event == eventOnRateChange) {
      return toModelTime(0.0,  SECOND);
    }
    return super.getFirstOccurrenceTime(event);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(EventTimeout event) {
    if (event == eventOnNewBatchIn) {
      // A zero timeout means each restart runs the action at the same model time as the restart.
      return toModelTime(0.0,  SECOND);
    }
    if (event == eventOnRateChange) {
      return toModelTime(0.0,  SECOND);
    }
    return super.evaluateTimeoutOf(event);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout event) {
    if (event == eventOnNewBatchIn) {
      EventTimeout _this = event;
      // The user hook runs before refreshOutputBatch, so a custom mapping sees any state the hook
      // changes; refreshOutputBatch reads in.batch() rather than incomingBatch.
      onNewBatchIn(incomingBatch);
      refreshOutputBatch();
      return;
    }
    if (event == eventOnRateChange) {
      EventTimeout _this = event;
      // Rates are read at execution, so several restarts at one model time report the latest
      // values.
      onRateChange(in.rate(), out.rate());
      return;
    }
    super.executeActionOf(event);
  }
  
  @Override
  boolean mergeWithPort(FluidPort port, FluidBlock newBlock) {
    // After the superclass accepts the merge, newBlock is pushed through each port other than the
    // one it arrived on, which keeps it from being sent back the way it came.
    if (!super.mergeWithPort(port, newBlock)) return false;
    if (port != out) out.propagateBlock(newBlock);
    if (port != in) in.propagateBlock(newBlock);
    return true;
  }
  
  @Override
  int accumulateRateCount(int startOrder) {
    // The in port is numbered first from startOrder and out continues from the value in returns;
    // the final count is returned to the caller.
    return out.assignOrder(in.assignOrder(startOrder));
  }
  
  @Override
  void createRates() {
    // Both port constraints must exist before the conversion constraint is added by
    // rebuildConstraints.
    inConstraint = addNotConnectedConstraint(in);
    outConstraint = addNotConnectedConstraint(out);
    rebuildConstraints();
  }
  
  @Override
  void afterSolve() {
    // Exact comparison of each port's stored rate against its solved value; only a real change
    // updates ports, checks the warning and notifies listeners.
    if ((in.rate() != getPortValue(in)) || (out.rate() != getPortValue(out))) {
      in.updateRate();
      out.updateRate();
      if (!rateWarningIssued) {
        // Example: in rate 2 and factor 3 give 6; if out is then 0 the warning reports 6 together
        // with Utils.RATE_TOLERANCE, once only.
        double inPotential = in.rate() * factor;
        if ((0 < inPotential) && (out.rate() == 0)) {
          warning(Messages.get(Messages.ZERO_OUTPUT_WARNING), new Object[]{inPotential, Utils.RATE_TOLERANCE});
          rateWarningIssued = true;
        }
      }
      // Restarting, rather than calling onRateChange here, defers the user callback to the
      // zero-delay event.
      eventOnRateChange.restart();
    }
  }
  
  private void rebuildConstraints() {
    // Removes the old conversion constraint before adding the new one, so a factor change never
    // leaves two conversion constraints in place.
    removeConstraint(conversionConstraint);
    // Links in and out with coefficients 1 and factor.
    conversionConstraint = addProportionalConstraint(in, out, 1, factor);
  }
  
  @Override
  public String toString() {
    // Multi-line status text: rate, amount passed and priority for each port, followed by the
    // factor and the current input batch.
    String s = getFullName() + " - " + "FluidConvert" + "\n";
    s += "in:  Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n";
    s += "  Amount passed = " + formatAmountUnits(in.amountPassed(), getAmountUnits2()) + "\n";
    s += "  Priority = " + getPortPriority(in) + "\n";
    s += "out: Rate = " + formatFlowRateUnits(out.rate(), getFlowRateUnits()) + "\n";
    s += "  Amount passed = " + formatAmountUnits(out.amountPassed(), getAmountUnits2()) + "\n";
    s += "  Priority = " + getPortPriority(out) + "\n";
    s += "Factor = " + format(factor) + "\n";
    s += "Batch: " + in.batch() + "\n";
    return s;
  }
  
  private void setIncomingBatch(Object batch, Color color) {
    // A null batch is ignored, and a batch equal (by equals) to the stored one is ignored too, so
    // for example receiving A, A, B fires the event twice: once for A and once for B.
    if (batch == null) return;
    if (batch.equals(incomingBatch)) return;
    incomingBatch = batch;
    eventOnNewBatchIn.restart();
  }
  
  @Override
  void initializeConstraints() {
    // Port ordering is cleared here and reassigned later through accumulateRateCount.
    in.resetOrder();
    out.resetOrder();
  }
  
  @Override
  void preInitialize() {
    // Drops references to earlier constraints so constraintsToString and removeConstraint do not
    // reach stale ones from a previous setup.
    inConstraint = null;
    outConstraint = null;
    conversionConstraint = null;
  }
  
  public double amountPassedIn() {
    return in.amountPassed();
  }
  
  public double amountPassedOut() {
    return out.amountPassed();
  }
  
  private void refreshOutputBatch() {
    Object batch = null;
    Color batchColor = null;
    // Custom mapping applies only when the input actually has a batch; with no input batch the
    // else branch yields null and nothing is changed.
    if (modeBatchCustom && (in.batch() != null)) {
      batch = customBatch(in.batch());
      // A custom mapping must return a non-null batch; a null fails this check instead of silently
      // leaving the output unchanged.
      checkNotNull("customBatch()", batch);
      if (customBatchColor) {
        batchColor = batchColor(batch);
        checkColorNotNull("batchColor()", batchColor);
      } else {
        // Without a custom color the color is derived from the mapped batch, not from the input
        // color.
        batchColor = ColorPalette.colorForBatch(batch);
      }
    } else {
      batch = in.batch();
      batchColor = in.color();
    }
    // In pass-through mode a missing input batch leaves the output's batch info as it was.
    if (batch == null) return;
    out.setBatchInfo(batch, batchColor);
  }
  
  public double amountPassedIn(AmountUnits units) {
    // Rejects units of the wrong amount type, then converts the internal cubic-meter amount into
    // the requested units.
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amountPassedIn(), units);
  }
  
  public double amountPassedOut(AmountUnits units) {
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amountPassedOut(), units);
  }
  
  @Override
  AmountType defaultAmountType() {
    // The block accepts any amount type, which is what checkAmountType compares requested units
    // against.
    return AmountType.ANY;
  }
  
  public double currentRateOut() {
    return out.rate();
  }
  
  public double currentRateOut(FlowRateUnits units) {
    // The amount type of the rate's amount units is checked, and the rate is then converted from
    // the cubic-meter-per-second base.
    checkAmountType(units.getAmountUnits().getAmountType());
    return CUBIC_METER_PER_SECOND.convertTo(currentRateOut(), units);
  }
  
  public double currentRateIn() {
    return in.rate();
  }
  
  public double currentRateIn(FlowRateUnits units) {
    checkAmountType(units.getAmountUnits().getAmountType());
    return CUBIC_METER_PER_SECOND.convertTo(currentRateIn(), units);
  }
  
  public void setBatchOut(Object batch, Color color) {
    // Both batch and color must be non-null before being handed to the out port.
    checkNotNull("batch in setBatchOut()", batch);
    checkColorNotNull("color in setBatchOut()", color);
    out.setBatchInfo(batch, color);
  }
  
  public void setBatchOut(Object batch) {
    // Keeps the input's current color for the new batch.
    setBatchOut(batch, in.color());
  }
  
  @Override
  void reset() {
    // After the superclass reset, this block is propagated through both ports again.
    super.reset();
    in.propagateBlock(this);
    out.propagateBlock(this);
  }
  
  @Override
  public String constraintsToString() {
    // Lists only the constraints that currently exist, one per line; it is empty before
    // createRates.
    String s = "";
    if (inConstraint != null) s += inConstraint + "\n";
    if (outConstraint != null) s += outConstraint + "\n";
    if (conversionConstraint != null) s += conversionConstraint + "\n";
    return s;
  }
  
  public void updateOutputBatch() {
    // Public entry point for recomputing the output batch, for example after state used by
    // customBatch has changed.
    refreshOutputBatch();
  }
  
  @Override
  public void resetStats() {
    // Clears statistics of both ports only; it does not call the superclass.
    in.resetStats();
    out.resetStats();
  }
  
  /**
   * The engine constructor builds levels and shapes right away; shape groups are created later in
   * doCreate.
   */
  public FluidConvert(Engine engine, Agent owner, AgentList<? extends FluidConvert> population) {
    super(engine, owner, population);
    initPresentation();
  }
  
  public FluidConvert() {
  }
  
  public FluidConvert(double pFactor, boolean pModeBatchCustom, boolean pCustomBatchColor, boolean pShowBatchesInFlowchart) {
    // Fields are then assigned raw, so none of the change hooks run in this constructor.
    markParametersAreSet();
    factor = pFactor;
    modeBatchCustom = pModeBatchCustom;
    customBatchColor = pCustomBatchColor;
    showBatchesInFlowchart = pShowBatchesInFlowchart;
  }
  
  @Override
  public AgentList<? extends FluidConvert> getPopulation() {
    return (AgentList<? extends FluidConvert>) super.getPopulation();
  }
  
  @Override
  public List<? extends FluidConvert> agentsInRange(double r) {
    return (List<? extends FluidConvert>)super.agentsInRange(r);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator originator) {
    // Neither event's occurrences are logged to the database.
    if (originator == eventOnNewBatchIn) {
      return false;
    }
    if (originator == eventOnRateChange) {
      return false;
    }
    return super.isLoggingToDB(originator);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Events and ports are released before the superclass teardown runs.
    eventOnNewBatchIn.onDestroy();
    eventOnRateChange.onDestroy();
    in.onDestroy();
    out.onDestroy();
    super.onDestroy();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    }
    if (port == out) {
      return "out";
    }
    return super.getNameOf(port);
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
  
  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    // Plain variables are reset after the superclass sets up its own.
    super.setupPlainVariables_xjal();
    resetPlainVariables();
  }
  
  @MireMexInternalCodegenAPI
  public double _factor_DefaultValue_xjal() {
    // Default conversion factor.
    return 1;
  }
  
  @MireMexInternalCodegenAPI
  public boolean _modeBatchCustom_DefaultValue_xjal() {
    return false;
  }
  
  @MireMexInternalCodegenAPI
  public boolean _customBatchColor_DefaultValue_xjal() {
    return false;
  }
  
  @MireMexInternalCodegenAPI
  public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
    // Shows batch colors in the flowchart by default.
    return true;
  }
  
  @MireMexInternalCodegenAPI
  protected static final int ZERO_INDEX = 0;
  
  @MireMexInternalCodegenAPI
  protected static final Font smallFont = new Font("SansSerif",0,10);
  
  @MireMexInternalCodegenAPI
  protected static final Font labelFont = smallFont;
  
  @MireMexInternalCodegenAPI
  protected static final Font centerLabelFont = smallFont;
  
  @MireMexInternalCodegenAPI
  protected static final Font headerFont = new Font("SansSerif",0,12);
  
  @MireMexInternalCodegenAPI
  protected static final Font captionFont = headerFont;
  
  /**
   * Built with the int-and-alpha Color constructor, so the high byte of the value is taken as
   * alpha.
   */
  protected static final Color rectangleColor = new Color(-11051052,true);
  
  @MireMexInternalCodegenAPI
  protected static final double[] createLevels() {
    return new double[]{0.0,-10.0,-10.0,10.0,10.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] initStructure() {
    return new double[]{0.0,0.0,14.0,14.0,10.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] initOwnerState() {
    return new double[]{0.0,0.0,0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] resetAmountType() {
    return new double[]{0.0,0.0,-10.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] initPlainVariables() {
    return new double[]{0.0,-10.0,-10.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] batchArrowZ() {
    return new double[]{0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftCurveX() {
    return new double[]{0.0,0.0,-1.125,4.625,8.621,2.111};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftCurveY() {
    return new double[]{0.0,0.0,4.75,4.625,4.82,-2.232};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] zeroSpacingSix() {
    return new double[]{0.0,0.0,0.0,0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftWingX() {
    return new double[]{0.0,3.146,-1.104};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftWingY() {
    return new double[]{0.0,3.141,4.641};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] leftWingZ() {
    return new double[]{0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightCurveX() {
    return new double[]{0.0,0.0,1.125,-4.0,-7.995000000000001,-2.1109999999999998};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightCurveY() {
    return new double[]{0.0,0.0,-4.5,-4.75,-4.946,2.232};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] zeroOffsetSix() {
    return new double[]{0.0,0.0,0.0,0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightWingX() {
    return new double[]{0.0,-2.875,1.375};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightWingY() {
    return new double[]{0.0,-3.625,-4.625};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] rightWingZ() {
    return new double[]{0.0,0.0,0.0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_3 = 3;
  
  protected ShapePolyLine inArrow;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_4 = 4;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_5 = 5;
  
  protected ShapeText inRateText;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_6 = 6;
  
  protected ShapeText outRateText;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_8 = 8;
  
  protected ShapeText factorText;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_10 = 10;
  
  protected ShapeGroup countersGroup;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_14 = 14;
  
  protected ShapeRectangle converterBody;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_15 = 15;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_16 = 16;
  
  protected ShapePolyLine counterToggleArrow;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_17 = 17;
  
  protected ShapeLine connector;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_12 = 12;
  
  protected ShapeCurve leftCurve;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_18 = 18;
  
  protected ShapePolyLine leftWing;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_13 = 13;
  
  protected ShapeCurve rightCurve;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_19 = 19;
  
  protected ShapePolyLine rightWing;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_23 = 23;
  
  protected ShapeGroup arrowGroup;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_20 = 20;
  
  protected ShapeOval inErrorOval;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_21 = 21;
  
  protected ShapeOval outErrorOval;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_22 = 22;
  
  protected ShapeGroup errorGroup;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_7 = 7;
  
  protected ShapeLine batchesAxisLine;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_9 = 9;
  
  protected ShapeText batchesLabel;
  
  @MireMexInternalCodegenAPI
  protected static final int ELEMENT_ID_11 = 11;
  
  protected ShapeLine animationAxisLine;
  
  protected ShapeText animationLabel;
  
  protected Level animationLevel;
  
  private Level[] levels;
  
  @MireMexInternalCodegenAPI
  private void refreshOwnerState() {
  }
  
  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
    incomingBatch = null;
    rateWarningIssued = false;
  }
  
  @MireMexInternalCodegenAPI
  private void createShapes() {
    // Clicks on the input arrow go to onShapeClick with ELEMENT_ID_3, which only consumes them.
    inArrow = new ShapePolyLine(SHAPE_DRAW_2D,true, 60.0,43.0,0.0,null,null,5,createLevels(),initStructure(),initOwnerState(),true,10.0,1.0,LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidConvert.this.onShapeClick(ELEMENT_ID_3,ZERO_INDEX,x,y);
      }
    };
    inRateText = new ShapeText(SHAPE_DRAW_2D,true, 7.0,-5.0,0.0,0.0,UtilitiesColor.blue,"0",smallFont,ALIGNMENT_RIGHT) {
      // Each anonymous shape refreshes its dynamic values from this block before the superclass
      // update runs.
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateInRateText(this);
        super.updateDynamicProperties();
      }
    };
    outRateText = new ShapeText(SHAPE_DRAW_2D,true, 11.0,-6.0,0.0,0.0,UtilitiesColor.blue,"0",labelFont,ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateOutRateText(this);
        super.updateDynamicProperties();
      }
    };
    factorText = new ShapeText(SHAPE_DRAW_2D,true, 10.0,-5.0,0.0,0.0,UtilitiesColor.blue,"0",centerLabelFont,ALIGNMENT_CENTER) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateFactorText(this);
        super.updateDynamicProperties();
      }
    };
    converterBody = new ShapeRectangle(SHAPE_DRAW_2D,true, 50.0,43.0,0.0,0.0,null,rectangleColor,20.0,14.0,10.0,1.0,LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateBody(this);
        super.updateDynamicProperties();
      }
    };
    // Clicks here use ELEMENT_ID_9, which onShapeClick treats as a toggle for counter visibility.
    counterToggleArrow = new ShapePolyLine(SHAPE_DRAW_2D,true, 70.0,53.0,0.0,null,null,3,resetAmountType(),initPlainVariables(),batchArrowZ(),true,10.0,1.0,LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateCounterToggleArrow(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidConvert.this.onShapeClick(ELEMENT_ID_9,ZERO_INDEX,x,y);
      }
    };
    connector = new ShapeLine(SHAPE_DRAW_2D,true, 60.0,43.0,0.0,null,10.0,10.0,0.0,1.0,10.0,LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateConnector(this);
        super.updateDynamicProperties();
      }
    };
    // The curves are ungrouped here; arrowGroup collects them and both wings in createShapeGroups.
    leftCurve = new ShapeCurve(true, -5.75,-1.0,UtilitiesColor.white,null,6,true,leftCurveX(),leftCurveY(),false,1.0,LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidConvert.this.onShapeClick(ELEMENT_ID_11,ZERO_INDEX,x,y);
      }
    };
    leftWing = new ShapePolyLine(SHAPE_DRAW_2D,true, -2.021,1.109,0.0,null,UtilitiesColor.white,3,leftWingX(),leftWingY(),leftWingZ(),false,10.0,2.0,LINE_STYLE_SOLID);
    rightCurve = new ShapeCurve(true, 1.875,1.125,UtilitiesColor.white,null,6,true,rightCurveX(),rightCurveY(),false,1.0,LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidConvert.this.onShapeClick(ELEMENT_ID_13,ZERO_INDEX,x,y);
      }
    };
    rightWing = new ShapePolyLine(SHAPE_DRAW_2D,true, -1.75,-1.0,0.0,null,UtilitiesColor.white,3,rightWingX(),rightWingY(),rightWingZ(),false,10.0,2.0,LINE_STYLE_SOLID);
    inErrorOval = new ShapeOval(SHAPE_DRAW_2D,true, 0.0,0.0,0.0,0.0,null,null,6.0,6.0,10.0,0.0,LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateInErrorOval(this);
        super.updateDynamicProperties();
      }
    };
    outErrorOval = new ShapeOval(SHAPE_DRAW_2D,true, 20.0,0.0,0.0,0.0,null,null,6.0,6.0,0.0,0.0,LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateOutErrorOval(this);
        super.updateDynamicProperties();
      }
    };
    // These axis lines and labels start hidden and are placed on animationLevel by
    // addLevelElements4.
    batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D,false, 140.0,300.0,0.0,UtilitiesColor.black,620.0,0.0,0.0,1.0,10.0,LINE_STYLE_SOLID);
    batchesAxisLine.setVisible(false);
    batchesLabel = new ShapeText(SHAPE_DRAW_2D,false, 140.0,285.0,0.0,0.0,UtilitiesColor.black,"Batches",headerFont,ALIGNMENT_LEFT);
    batchesLabel.setVisible(false);
    animationAxisLine = new ShapeLine(SHAPE_DRAW_2D,false, 140.0,600.0,0.0,UtilitiesColor.black,620.0,0.0,0.0,1.0,10.0,LINE_STYLE_SOLID);
    animationAxisLine.setVisible(false);
    animationLabel = new ShapeText(SHAPE_DRAW_2D,false, 140.0,585.0,0.0,0.0,UtilitiesColor.black,"Animation",captionFont,ALIGNMENT_LEFT);
    animationLabel.setVisible(false);
  }
  
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    // Groups the three counter texts so one visibility flag drives them; clicking the group hides
    // them.
    countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D,true, 50.0,50.0,0.0,0.0,new Object[]{inRateText, outRateText, factorText}) {
      @Override
      public void updateDynamicProperties() {
        FluidConvert.this.updateCountersGroup(this);
        super.updateDynamicProperties();
      }
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidConvert.this.onShapeClick(ELEMENT_ID_7,ZERO_INDEX,x,y);
      }
    };
    arrowGroup = new ShapeGroup(this, SHAPE_DRAW_2D,true, 60.0,50.0,0.0,0.0,new Object[]{leftCurve, leftWing, rightCurve, rightWing});
    errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D,true, 50.0,50.0,0.0,0.0,new Object[]{inErrorOval, outErrorOval});
  }
  
  @MireMexInternalCodegenAPI
  private void addLevelElements4() {
    // Requires animationLevel and the shapes from createLevels4 to exist already.
    animationLevel.addAll(new LevelElement[]{batchesAxisLine, batchesLabel, animationAxisLine, animationLabel});
  }
  
  @MireMexInternalCodegenAPI
  private void afterCreate() {
  }
  
  private void createLevels4() {
    animationLevel = new Level(this, "level2",SHAPE_DRAW_2D3D,0.0,true,true);
    // This block's levels are the superclass levels followed by animationLevel, and getLevels
    // returns this array.
    levels = UtilitiesArray.concatenateArrays(super.getLevels(),new Level[]{animationLevel});
    createShapes();
  }
  
  @MireMexInternalCodegenAPI
  private void initPresentation() {
    // Runs from both the engine constructor and instantiateBaseStructure_xjal, and each call
    // recreates the level and shapes.
    createLevels4();
    refreshOwnerState();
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
  public Level[] getLevels() {
    return levels;
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int index, double localX, double localY) {
    // ELEMENT_ID_3, 11 and 13 return true; counter clicks act and then return false; unknown ids
    // go to the superclass.
    switch (shapeId) {
      case ELEMENT_ID_3: {
        ShapePolyLine sh = inArrow;
        return true;
      }
      case ELEMENT_ID_7: {
        ShapeGroup sh = countersGroup;
        setCountersVisible(false);
        break;
      }
      case ELEMENT_ID_9: {
        ShapePolyLine sh = counterToggleArrow;
        // The same click alternates counters between shown and hidden.
        if (!isCountersVisible()) {
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        }
        break;
      }
      case ELEMENT_ID_11: {
        ShapeCurve sh = leftCurve;
        return true;
      }
      case ELEMENT_ID_13: {
        ShapeCurve sh = rightCurve;
        return true;
      }
      default:
        return super.onShapeClick(shapeId, index, localX, localY);
    }
    return false;
  }
  
  @MireMexInternalCodegenAPI
  private void updateInRateText(ShapeText s) {
    s.setX(-1.0);
    s.setY(0.0);
    // Input rate shown as-is, right-aligned at x -1.
    s.setText(in.rate());
  }
  
  @MireMexInternalCodegenAPI
  private void updateOutRateText(ShapeText s) {
    s.setX(21.0);
    s.setY(0.0);
    s.setText(out.rate());
  }
  
  @MireMexInternalCodegenAPI
  private void updateFactorText(ShapeText s) {
    s.setY(-19.0);
    // Example: factor 2 shows "x" followed by format(2), and factor 0.25 shows "/" followed by
    // format(4), since 1/0.25 = 4; factor 1 shows as a multiplier.
    s.setText(factor >= 1.0 ? "x" + format(factor) : "/" + format(1.0 / factor));
  }
  
  @MireMexInternalCodegenAPI
  private void updateCountersGroup(ShapeGroup s) {
    s.setVisible(isCountersVisible());
  }
  
  @MireMexInternalCodegenAPI
  private void updateBody(ShapeRectangle s) {
    // Fill depends on whether any amount has passed in, the show-batches flag, the input rate and
    // the input color.
    s.setFillColor(ColorPalette.colorForState((amountPassedIn() > 0), showBatchesInFlowchart, in.rate(), in.color()));
  }
  
  @MireMexInternalCodegenAPI
  private void updateCounterToggleArrow(ShapePolyLine s) {
    s.setFillColor(ColorPalette.royalBlue);
  }
  
  @MireMexInternalCodegenAPI
  private void updateConnector(ShapeLine s) {
    s.setColor(UtilitiesColor.white);
  }
  
  @MireMexInternalCodegenAPI
  private void updateInErrorOval(ShapeOval s) {
    // Each error marker is visible only while its port reports an error, and is then filled red.
    boolean isError = in.isError();
    s.setVisible(isError);
    if (isError) {
      s.setFillColor(ColorPalette.red);
    }
  }
  
  @MireMexInternalCodegenAPI
  private void updateOutErrorOval(ShapeOval s) {
    boolean isError = out.isError();
    s.setVisible(isError);
    if (isError) {
      s.setFillColor(ColorPalette.red);
    }
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    refreshOwnerState();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    initPresentation();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    // Plain variables are reset before the groups and levels are built.
    resetPlainVariables();
    // Groups reference shapes created in initPresentation, so they can only be built after it has
    // run.
    createShapeGroups();
    addLevelElements4();
    animationLevel.initialize();
    presentationGroup.initialize_xjal(false,false,new Object[]{animationLevel});
    // The model-elements group receives the icon shapes and groups; errorGroup is last in this
    // list.
    modelElementsGroup.initialize_xjal(
      (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.FluidConvert.icon","modelElementDescriptors"),
      true,true,new Object[]{inArrow, countersGroup, converterBody, counterToggleArrow, connector, arrowGroup, errorGroup});
    modelElementsGroup.setIconOffsets(50.0,40.0);
    setupInitialConditions_xjal(FluidConvert.class);
    afterCreate();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // Both zero-delay events are started when the block starts.
    eventOnNewBatchIn.start();
    eventOnRateChange.start();
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
    super.onStartup();
    // The initialized flag limits this setup to one run: validate the factor, start integration on
    // both ports, then connect them.
    if (!initialized) {
      initialized = true;
      checkPositiveNumber("factor", factor);
      in.startIntegration();
      out.startIntegration();
      connectPorts(in, out);
    }
  }
  
}
