/*
 * Models a fluid source block that sends fluid out through a single out port, either from an
 * endless supply or from a finite stock that injections can top up. Each parameter setter passes
 * the change to an update hook, which revalidates the value, rebuilds the batch queue or the rate
 * constraints and, once the solver is ready, solves rates again and re-arms the timeouts. The
 * stored amount lives in contentIntegrator. afterSolve sets its slope to minus the out rate, and
 * the empty and batchswitch timeouts are scheduled from that amount and the head of batchQueue.
 * Injections wait in pendingBatches until onStartup sets started, and each new head batch is
 * reported through eventOnNewBatchOut. The rest of the class builds the icon shapes, handles
 * clicks on them and logs fluid statistics when the block is destroyed.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.UtilitiesCollection;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StorageTank;
import com.miremex.engine.markup.StorageTankDataSource;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeCurve;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Fluid provider
 * <p>
 * Creates and places fluid in the subsequent blocks in the FlowChart.
 * <p>
 * In the 'Initial amount' mode the Source holds the initial amount of fluid plus any injected amounts.
 * <p>
 * In the 'Infinite amount' mode the source produces fluid uninterruptedly.
 * <p>
 * The source has the following events that occur during the model execution:
 * <p>
 * {@link #onEmpty empty}, {@link #onRateChange eventOnRateChange}, {@link #onNewBatchOut eventOnNewBatchOut}.
 * 
 */
@SuppressWarnings("all")
public class FluidSource extends FluidBlock implements StorageTankDataSource {
  // Parameters
  /**
   * Defines whether the outflow rate is limited by the 'Rate' parameter.
   * <p>
   * - If true, a very large rate limit is used instead of 'Rate'.
   * <p>
   * - If false, then the outgoing flow rate is limited by 'Rate' parameter.
   * 
   */
  public boolean maxRate;
  
  @MireMexInternalCodegenAPI
  public boolean _maxRate_DefaultValue_xjal() {
    return false;
  }
  
  /**
   * Every setter follows this pattern. An equal value returns at once, with no hook and no
   * onChange. Otherwise the field is stored first, so the update hook already sees the new value,
   * and the previous value is passed to the hook.
   */
  public void set_maxRate(boolean value) {
    if (value == maxRate) {
      return;
    }
    boolean _value_old = maxRate;
    maxRate = value;
    updateMaxRate(_value_old);
    onChange();
  }
  
  /**
   * Reapplies the current maxRate through its update hook. The argument is the current value
   * rather than an older one, so the hook only rebuilds the rate constraint, and only if the
   * solver is ready.
   */
  protected void addLevelElements() {
    updateMaxRate(maxRate);
  }
  
  /**
   * The rate limit depends on maxRate, so the max constraint is replaced before rates are solved
   * again. Before the solver is ready nothing happens here; createRates also builds this
   * constraint through updateRateConstraint.
   */
  @MireMexInternalCodegenAPI
  protected void updateMaxRate(boolean oldValue) {
    if (isSolverReady()) {
      updateRateConstraint();
      solveRates(true, false);
    }
  }
  
  /**
   * The maximum fluid outflow rate from the Source.
   * <p>
   * The property is ignored if 'Maximum rate' is enabled.
   * 
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
  public double rate;
  
  @MireMexInternalCodegenAPI
  public double _rate_DefaultValue_xjal() {
    return 1.0;
  }
  
  /**
   * Rate is stored in cubic meters per second. This converts the stored value into the requested
   * units and leaves the field unchanged.
   */
  public double rate(FlowRateUnits convertToUnits) {
    return CUBIC_METER_PER_SECOND.convertTo(rate, convertToUnits);
  }
  
  /**
   * Converts the incoming value to cubic meters per second first, so the plain setter and the
   * stored field always work in that unit.
   */
  public void set_rate(double value, FlowRateUnits units) {
    set_rate(units.convertTo(value, CUBIC_METER_PER_SECOND));
  }
  
  public void set_rate(double value) {
    if (value == rate) {
      return;
    }
    double _value_old = rate;
    rate = value;
    updateRate(_value_old);
    onChange();
  }
  
  /**
   * Reapplies the current rate through updateRate. That repeats the validation and, if the solver
   * is ready, rebuilds the rate constraint.
   */
  protected void setupLevels() {
    updateRate(rate);
  }
  
  /**
   * Validation runs before the solver check, so a negative or tiny positive rate is rejected even
   * before the solver exists. A new limit takes effect through a fresh max constraint on the out
   * port, followed by a rate solve.
   */
  @MireMexInternalCodegenAPI
  protected void updateRate(double oldValue) {
    checkNonNegative("rate", rate);
    checkNotTinyPositive("rate", rate);
    if (isSolverReady()) {
      updateRateConstraint();
      solveRates(true, false);
    }
  }
  
  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsForCodeOf_rate() {
    return CUBIC_METER_PER_SECOND;
  }
  
  @MireMexInternalCodegenAPI
  public FlowRateUnits getUnitsOf_rate() {
    return CUBIC_METER_PER_SECOND;
  }
  
  /**
   * Defines how much fluid the Source holds.
   * <p>
   * - If <b>true</b>, then the source produces fluid uninterruptedly.
   * <p>
   * - If <b>false</b>, then the source holds the initial amount of fluid plus any injected amounts.
   * 
   */
  public boolean infiniteCapacity;
  
  @MireMexInternalCodegenAPI
  public boolean _infiniteCapacity_DefaultValue_xjal() {
    return true;
  }
  
  public void set_infiniteCapacity(boolean value) {
    if (value == infiniteCapacity) {
      return;
    }
    boolean _value_old = infiniteCapacity;
    infiniteCapacity = value;
    updateInfiniteCapacity(_value_old);
    onChange();
  }
  
  /**
   * Reapplies infiniteCapacity through its update hook. As a side effect, that hook resets the
   * stored amount and the batch queue.
   */
  protected void setupPresentation() {
    updateInfiniteCapacity(infiniteCapacity);
  }
  
  /**
   * Switching mode discards the queue and the stored amount. Infinite mode sets the amount to
   * positive infinity and queues one endless batch. Finite mode sets the amount to 0 and leaves
   * the queue empty, so the source holds nothing until initialAmount is set again or fluid is
   * injected. capacity follows the new amount, for example 0 after switching to finite.
   */
  @MireMexInternalCodegenAPI
  protected void updateInfiniteCapacity(boolean oldValue) {
    contentIntegrator.setValue((infiniteCapacity ? Double.POSITIVE_INFINITY : 0));
    capacity = amount();
    batchQueue.clear();
    if (infiniteCapacity) {
      Object batch = resolveBatch();
      Color batchColor = resolveBatchColor(batch);
      batchQueue.add(new BatchRecord(batch, Double.POSITIVE_INFINITY, batchColor));
      notifyNewBatch(batch, batchColor);
    }
    // Once the solver runs, an amount of 0 adds the zero rate constraint. The empty and batch
    // switch timeouts are then re-armed from the new state.
    if (isSolverReady()) {
      updateEmptyConstraint();
      solveRates(true, false);
      updateEmptyTimeout();
      updateBatchSwitchTimeout();
    }
  }
  
  /**
   * The fluid amount at the beginning, in the moment when the model starts.
   * <p>
   * The property is ignored if 'Infinite capacity' is enabled.
   * 
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
  public double initialAmount;
  
  @MireMexInternalCodegenAPI
  public double _initialAmount_DefaultValue_xjal() {
    return 1000.0;
  }
  
  public double initialAmount(AmountUnits convertToUnits) {
    return CUBIC_METER.convertTo(initialAmount, convertToUnits);
  }
  
  /**
   * Converts to cubic meters before calling the common setter, so the validation and the batch
   * reset always see cubic meters.
   */
  public void set_initialAmount(double value, AmountUnits units) {
    set_initialAmount(units.convertTo(value, CUBIC_METER));
  }
  
  public void set_initialAmount(double value) {
    if (value == initialAmount) {
      return;
    }
    double _value_old = initialAmount;
    initialAmount = value;
    updateInitialAmount(_value_old);
    onChange();
  }
  
  /**
   * Reapplies initialAmount through updateInitialAmount, which rebuilds the batch queue and the
   * stored amount from it.
   */
  protected void finishCreate() {
    updateInitialAmount(initialAmount);
  }
  
  /**
   * Initial amount is validated, then the batch queue and the stored amount are rebuilt from it.
   * Once the solver is ready the empty constraint, the rates and the timeouts follow the new amount.
   */
  @MireMexInternalCodegenAPI
  protected void updateInitialAmount(double oldValue) {
    checkNonNegativeRate("initialAmount", initialAmount);
    checkNotTinySmall("initialAmount", initialAmount);
    resetBatchesFromInitialAmount();
    if (isSolverReady()) {
      updateEmptyConstraint();
      solveRates(true, false);
      updateEmptyTimeout();
      updateBatchSwitchTimeout();
    }
  }
  
  @MireMexInternalCodegenAPI
  public AmountUnits getUnitsForCodeOf_initialAmount() {
    return CUBIC_METER;
  }
  
  @MireMexInternalCodegenAPI
  public AmountUnits getUnitsOf_initialAmount() {
    return CUBIC_METER;
  }
  
  /**
   * Defines whether the out port uses 'priorityOutCustom' as its priority.
   * 
   */
  public boolean customPriority;
  
  @MireMexInternalCodegenAPI
  public boolean _customPriority_DefaultValue_xjal() {
    return false;
  }
  
  public void set_customPriority(boolean value) {
    if (value == customPriority) {
      return;
    }
    boolean _value_old = customPriority;
    customPriority = value;
    updateCustomPriority(_value_old);
    onChange();
  }
  
  protected void createLevels() {
    updateCustomPriority(customPriority);
  }
  
  /**
   * Turning custom priority on or off changes the priority offset, so the port priority is
   * recomputed before rates are solved again.
   */
  @MireMexInternalCodegenAPI
  protected void updateCustomPriority(boolean oldValue) {
    if (isSolverReady()) {
      updateOutPriority();
      solveRates(false, true);
    }
  }
  
  /**
   * Port priority
   * <p>
   * The property is used only if 'Custom priority' is enabled.
   * 
   */
  public int priorityOutCustom;
  
  @MireMexInternalCodegenAPI
  public int _priorityOutCustom_DefaultValue_xjal() {
    return 1;
  }
  
  public void set_priorityOutCustom(int value) {
    if (value == priorityOutCustom) {
      return;
    }
    int _value_old = priorityOutCustom;
    priorityOutCustom = value;
    updatePriorityOutCustom(_value_old);
    onChange();
  }
  
  /**
   * Reapplies priorityOutCustom through its hook. The hook validates the value and, with custom
   * priority on and the solver ready, updates the port priority.
   */
  protected void initStructure() {
    updatePriorityOutCustom(priorityOutCustom);
  }
  
  /**
   * The value is checked on every change. The port priority is recomputed only while
   * customPriority is on, because updateOutPriority ignores priorityOutCustom otherwise.
   */
  @MireMexInternalCodegenAPI
  protected void updatePriorityOutCustom(int oldValue) {
    checkNonNegativeInt("priorityOutCustom", priorityOutCustom);
    if (isSolverReady() && customPriority) {
      updateOutPriority();
      solveRates(false, true);
    }
  }
  
  /**
   * Defines which batch the produced fluid belongs to.
   * <p>
   * - If <b>false</b>, the fluid belongs to the default batch.
   * <p>
   * - If <b>true</b>, the fluid belongs to 'customBatch'.
   * 
   */
  public boolean modeBatchCustom;
  
  @MireMexInternalCodegenAPI
  public boolean _modeBatchCustom_DefaultValue_xjal() {
    return false;
  }
  
  public void set_modeBatchCustom(boolean value) {
    if (value == modeBatchCustom) {
      return;
    }
    boolean _value_old = modeBatchCustom;
    modeBatchCustom = value;
    updateModeBatchCustom(_value_old);
    onChange();
  }
  
  /**
   * Reapplies modeBatchCustom through its update hook.
   */
  protected void initOwnerState() {
    updateModeBatchCustom(modeBatchCustom);
  }
  
  /**
   * Only infinite mode is updated in place. Its single endless record takes the default batch or
   * customBatch, with the matching color, and notifyNewBatch reports it if it differs from the
   * last batch reported. In finite mode the queued records keep their batches; the new mode
   * applies to later injections and to the next reset from initialAmount. This relies on a record
   * existing at index 0, which updateInfiniteCapacity and resetBatchesFromInitialAmount add in
   * infinite mode.
   */
  @MireMexInternalCodegenAPI
  protected void updateModeBatchCustom(boolean oldValue) {
    if (infiniteCapacity) {
      Object batch = (modeBatchCustom ? resolveBatch() : DEFAULT_BATCH);
      Color batchColor = resolveBatchColor(batch);
      batchQueue.get(0).batch = batch;
      batchQueue.get(0).color = batchColor;
      notifyNewBatch(batch, batchColor);
    }
  }
  
  /**
   * The batch object of the produced fluid.
   * <p>
   * The property is used only if 'modeBatchCustom' is enabled.
   * 
   */
  public Object customBatch;
  
  @MireMexInternalCodegenAPI
  public Object _customBatch_DefaultValue_xjal() {
    return DEFAULT_BATCH;
  }
  
  public void set_customBatch(Object value) {
    if (value == customBatch) {
      return;
    }
    Object _value_old = customBatch;
    customBatch = value;
    updateCustomBatch(_value_old);
    onChange();
  }
  
  /**
   * Reapplies customBatch through its update hook.
   */
  protected void resetAmountType() {
    updateCustomBatch(customBatch);
  }
  
  /**
   * A new custom batch matters at once only when it is the batch being produced, that is in
   * infinite mode with modeBatchCustom on. In that case resolveBatch checks that customBatch is
   * not null.
   */
  @MireMexInternalCodegenAPI
  protected void updateCustomBatch(Object oldValue) {
    if (infiniteCapacity && modeBatchCustom) {
      Object batch = resolveBatch();
      Color batchColor = resolveBatchColor(batch);
      batchQueue.get(0).batch = batch;
      batchQueue.get(0).color = batchColor;
      notifyNewBatch(batch, batchColor);
    }
  }
  
  /**
   * Defines how batch colors are chosen.
   * <p>
   * - If <b>true</b> - batchColor method is called on each new batch to determine its color.
   * <p>
   * - If <b>false</b> - the color is derived from the batch object.
   * 
   */
  public boolean customBatchColor;
  
  @MireMexInternalCodegenAPI
  public boolean _customBatchColor_DefaultValue_xjal() {
    return false;
  }
  
  public void set_customBatchColor(boolean value) {
    if (value == customBatchColor) {
      return;
    }
    boolean _value_old = customBatchColor;
    customBatchColor = value;
    updateCustomBatchColor(_value_old);
    onChange();
  }
  
  protected void initPlainVariables() {
    updateCustomBatchColor(customBatchColor);
  }
  
  @MireMexInternalCodegenAPI
  protected void updateCustomBatchColor(boolean oldValue) {
  }
  
  /**
   * Overridable method to customize batch color
   */
  public Color batchColor(Object batch) {
    // resolveBatchColor calls this only when both modeBatchCustom and customBatchColor are on.
    // Otherwise the color comes from ColorPalette.
    return UtilitiesColor.deepSkyBlue;
  }
  
  /**
   * An external StorageTank that gets this FluidSource as its data source.
   * 
   */
  public StorageTank storageTank;
  
  @MireMexInternalCodegenAPI
  public StorageTank _storageTank_DefaultValue_xjal() {
    return null;
  }
  
  public void set_storageTank(StorageTank value) {
    if (value == storageTank) {
      return;
    }
    StorageTank _value_old = storageTank;
    storageTank = value;
    updateStorageTank(_value_old);
    onChange();
  }
  
  protected void reapplyStorageTank() {
    updateStorageTank(storageTank);
  }
  
  /**
   * A non-null tank gets this source as its data source at once. onStartup repeats the
   * registration, so a tank set before startup is bound then as well.
   */
  @MireMexInternalCodegenAPI
  protected void updateStorageTank(StorageTank oldValue) {
    if (storageTank != null) {
      storageTank.setDataSource(this);
    }
  }
  
  /**
   * Defines if batches are displayed when model runs.
   * <p>
   * - If <b>true</b>, batch colors are set to represent actual batches that are produced by the Source now.
   * <p>
   * - If <b>false</b>, batches are displayed with their default colors.
   * 
   */
  public boolean showBatchesInFlowchart;
  
  @MireMexInternalCodegenAPI
  public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
    return true;
  }
  
  public void set_showBatchesInFlowchart(boolean value) {
    if (value == showBatchesInFlowchart) {
      return;
    }
    boolean _value_old = showBatchesInFlowchart;
    showBatchesInFlowchart = value;
    updateShowBatchesInFlowchart(_value_old);
    onChange();
  }
  
  protected void reapplyShowBatchesInFlowchart() {
    updateShowBatchesInFlowchart(showBatchesInFlowchart);
  }
  
  @MireMexInternalCodegenAPI
  protected void updateShowBatchesInFlowchart(boolean oldValue) {
  }
  
  // Variables
  /**
   * A timeout that tracks the time when all fluid will leave the Source.
   * <p>
   * This timeout has an effect only when 'Infinite capacity' is disabled.
   * 
   */
  public EventTimeout empty = new EventTimeout(this);
  
  /**
   * A timeout that tracks the batch change: it fires when the first batch in the queue has left the Source.
   * <p>
   * This timeout has an effect only when 'Infinite capacity' is disabled.
   * 
   */
  public EventTimeout batchswitch = new EventTimeout(this);
  
  /**
   * Event that happens each time when fluid outflow rate changes, in particular when the Source is empty and the outflow
   * rate becomes zero.
   * 
   */
  public EventTimeout eventOnRateChange = new EventTimeout(this);
  
  /**
   * Fluid exit port
   * <p>
   * Fluid exits from the block through this port and enters a subsequent block connected to this one.
   * 
   */
  public FluidOutPort out = new FluidOutPort(this) {};
  
  /**
   * The owner of this block if it is a FluidDropoff, otherwise null.
   * 
   */
  @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
  public transient FluidDropoff fluidDropoff;
  
  /**
   * Priority added to the out port (1 plus the offset)
   * 
   */
  @MireMexInternalCodegenAPI
  private int outPriority;
  
  /**
   * Batches in the order they leave, with index 0 being the batch flowing out now. The head
   * record's size is not reduced as fluid leaves, so headBatchSize derives the real head size.
   * Records behind the head keep their full size, and addBatch merges equal consecutive batches.
   */
  private ArrayList<BatchRecord> batchQueue = new ArrayList<BatchRecord>();
  
  /**
   * Batches that have been injected before model started
   * 
   */
  private LinkedList<BatchRecord> pendingBatches = new LinkedList<BatchRecord>();
  
  /**
   * The default batch.
   * 
   */
  public static final BatchTypes DEFAULT_BATCH = BatchTypes.DEFAULT_BATCH;
  
  /**
   * The batch most recently reported through notifyNewBatch. A batch equal to it is not reported
   * again, and initPlainVariables2 sets it back to null.
   */
  private Object lastBatch;
  
  /**
   * Element descriptors of this class
   * 
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidSource.class);
  
  /**
   * Largest amount of fluid stored in the block: the initial amount (infinity if 'Infinite capacity' is enabled),
   * raised by injections.
   * 
   */
  private double capacity;
  
  /**
   * Cached parameter names array.
   * 
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNamesCache;
  
  /**
   * Max rate constraint on the out port. It is replaced whenever maxRate or rate changes.
   */
  private RateConstraint rateConstraint;
  
  /**
   * Zero rate constraint, present only while the stored amount is at most 0 and null otherwise.
   */
  private RateConstraint emptyConstraint;
  
  /**
   * Constraint from addNotConnectedConstraint for the out port. createRates creates it,
   * preInitialize clears it and constraintsToString lists it.
   */
  private RateConstraint inflowConstraint;
  
  /**
   * Time integrator for stored amount
   * 
   */
  LinearIntegrator contentIntegrator;
  
  /**
   * Flag indicating source is started. This is used to remember pending injections that were done before source was
   * created or started. Once source is started, all pending injections are made.
   * 
   */
  private boolean started;
  
  /**
   * Index zero
   * 
   */
  @MireMexInternalCodegenAPI
  protected static final int zeroIndex = 0;
  
  /**
   * Default font: small sans-serif
   * 
   */
  @MireMexInternalCodegenAPI
  protected static final Font smallFont = new Font("SansSerif", 0, 10);
  
  /**
   * Font for value
   * 
   */
  @MireMexInternalCodegenAPI
  protected static final Font valueFont = smallFont;
  
  /**
   * Title font
   * 
   */
  @MireMexInternalCodegenAPI
  protected static final Font titleFont = new Font("SansSerif", 0, 12);
  
  /**
   * Alternative title font
   * 
   */
  @MireMexInternalCodegenAPI
  protected static final Font titleFontAlt = titleFont;
  
  protected static final Color ovalFillColor = new Color(-11051052, true);
  
  // Presentation shape ids
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_3 = 3;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_4 = 4;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_5 = 5;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_6 = 6;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_7 = 7;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_8 = 8;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_9 = 9;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_10 = 10;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_11 = 11;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_12 = 12;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_13 = 13;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_14 = 14;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_15 = 15;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_16 = 16;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_17 = 17;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_18 = 18;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_19 = 19;
  
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_20 = 20;
  
  protected ShapeArc arcShape;
  
  /**
   * Text for flow value
   * 
   */
  protected ShapeText valueText;
  
  /**
   * Text for amount value
   * 
   */
  protected ShapeText amountText;
  
  /**
   * counter values
   * 
   */
  protected ShapeGroup counterGroup;
  
  /**
   * Batch color oval
   * 
   */
  protected ShapeOval batchOval;
  
  /**
   * Six-point outline drawn from outletXs, outletYs and outletZs. Clicking it toggles the
   * counters.
   */
  protected ShapePolyLine outletLine;
  
  /**
   * Three-point open line drawn from the inlet arrays, always painted white by updateInletLine.
   */
  protected ShapePolyLine inletLine;
  
  /**
   * Animation curve
   * 
   */
  protected ShapeCurve animationCurve;
  
  /**
   * Small ovals, one for each index below dropletCount. updateDroplet moves them while fluid
   * flows.
   */
  protected ReplicatedShape<ShapeOval> dropletShapes;
  
  /**
   * Holds animationCurve and the droplets inside the block icon.
   */
  protected ShapeGroup animationGroup;
  
  /**
   * Flowchart marker shown when the outflow is below the rate limit
   * 
   */
  protected ShapeOval lowOval;
  
  /**
   * Flowchart marker shown when the out port is in error
   * 
   */
  protected ShapeOval highOval;
  
  /**
   * Holds the low and high markers inside the block icon.
   */
  protected ShapeGroup flowGroup;
  
  /**
   * Batch axis
   * 
   */
  protected ShapeLine batchAxisLine;
  
  /**
   * Batch axis label
   * 
   */
  protected ShapeText batchLabel;
  
  /**
   * Animation axis
   * 
   */
  protected ShapeLine animationAxisLine;
  
  /**
   * Animation axis label
   * 
   */
  protected ShapeText animationText;
  
  /**
   * Presentation level
   * 
   */
  protected Level animationLevel;
  
  /**
   * The superclass levels followed by animationLevel, built in createLevels11.
   */
  private Level[] levels;
  
  // Custom methods
  public void onEmpty() {
    // Empty hook for subclasses. It is called from the empty timeout after the stored amount has
    // been set to 0, rates have been solved again and the last batch has been removed.
    FluidSource self = this;
    
  }
  
  public void onNewBatchOut(Object batch) {
    // Empty hook for subclasses. on_eventOnNewBatchOut_xjal calls it before the out port is given
    // the new batch and color.
    FluidSource self = this;
    
  }
  
  public void onRateChange(double newOutRate) {
    // Empty hook for subclasses. The eventOnRateChange timeout calls it with the out rate current
    // at that moment; afterSolve restarts that timeout whenever the port rate changes.
    FluidSource self = this;
    
  }
  
  /**
   * Assigns the fields straight from the default helpers, after the superclass defaults, so no
   * update hook or onChange runs for them.
   */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    maxRate = _maxRate_DefaultValue_xjal();
    rate = _rate_DefaultValue_xjal();
    infiniteCapacity = _infiniteCapacity_DefaultValue_xjal();
    initialAmount = _initialAmount_DefaultValue_xjal();
    customPriority = _customPriority_DefaultValue_xjal();
    priorityOutCustom = _priorityOutCustom_DefaultValue_xjal();
    modeBatchCustom = _modeBatchCustom_DefaultValue_xjal();
    customBatch = _customBatch_DefaultValue_xjal();
    customBatchColor = _customBatchColor_DefaultValue_xjal();
    storageTank = _storageTank_DefaultValue_xjal();
    showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
  }
  
  /**
   * Dispatch uses the hash code of the name, with equals guarding against collisions; unknown
   * names fall through to the superclass. With initialSetting true the value goes through the
   * setter, so hooks and onChange run; with false only the field is written. Numeric values are
   * read through Number, so an Integer 2 for rate becomes 2.0. Booleans are unboxed by cast, which
   * fails on null.
   */
  @Override
  public boolean setParameter(String parameter, Object value, boolean initialSetting) {
    switch (parameter.hashCode()) {
    case 309553205:
      if (parameter.equals("customPriority")) {
        if (initialSetting) {
          set_customPriority((boolean)value);
        }
        else {
          customPriority = (boolean)value;
        }
        return true;
      }
      break;
    case 3493088:
      if (parameter.equals("rate")) {
        if (initialSetting) {
          set_rate(((Number)value).doubleValue());
        }
        else {
          rate = ((Number)value).doubleValue();
        }
        return true;
      }
      break;
    case 844043364:
      if (parameter.equals("maxRate")) {
        if (initialSetting) {
          set_maxRate((boolean)value);
        }
        else {
          maxRate = (boolean)value;
        }
        return true;
      }
      break;
    case -2089775378:
      if (parameter.equals("infiniteCapacity")) {
        if (initialSetting) {
          set_infiniteCapacity((boolean)value);
        }
        else {
          infiniteCapacity = (boolean)value;
        }
        return true;
      }
      break;
    case -674557764:
      if (parameter.equals("initialAmount")) {
        if (initialSetting) {
          set_initialAmount(((Number)value).doubleValue());
        }
        else {
          initialAmount = ((Number)value).doubleValue();
        }
        return true;
      }
      break;
    case -1804871095:
      if (parameter.equals("customBatch")) {
        if (initialSetting) {
          set_customBatch(value);
        }
        else {
          customBatch = value;
        }
        return true;
      }
      break;
    case -144545126:
      if (parameter.equals("customBatchColor")) {
        if (initialSetting) {
          set_customBatchColor((boolean)value);
        }
        else {
          customBatchColor = (boolean)value;
        }
        return true;
      }
      break;
    case -525584891:
      if (parameter.equals("storageTank")) {
        if (initialSetting) {
          set_storageTank((StorageTank)value);
        }
        else {
          storageTank = (StorageTank)value;
        }
        return true;
      }
      break;
    case -1524770016:
      if (parameter.equals("showBatchesInFlowchart")) {
        if (initialSetting) {
          set_showBatchesInFlowchart((boolean)value);
        }
        else {
          showBatchesInFlowchart = (boolean)value;
        }
        return true;
      }
      break;
    case -1438673496:
      if (parameter.equals("modeBatchCustom")) {
        if (initialSetting) {
          set_modeBatchCustom((boolean)value);
        }
        else {
          modeBatchCustom = (boolean)value;
        }
        return true;
      }
      break;
    case -2142096613:
      if (parameter.equals("priorityOutCustom")) {
        if (initialSetting) {
          set_priorityOutCustom(((Number)value).intValue());
        }
        else {
          priorityOutCustom = ((Number)value).intValue();
        }
        return true;
      }
      break;
    }
    return super.setParameter(parameter, value, initialSetting);
  }
  
  /**
   * Uses the same hash-and-equals dispatch as setParameter. Primitives are boxed before the
   * unchecked cast to T, so a wrong T shows up only where the caller uses the result.
   */
  @Override
  public <T extends Object> T getParameter(String parameter) {
    switch (parameter.hashCode()) {
    case 309553205:
      if (parameter.equals("customPriority")) {
        return (T)(Boolean)customPriority;
      }
      break;
    case 3493088:
      if (parameter.equals("rate")) {
        return (T)(Double)rate;
      }
      break;
    case 844043364:
      if (parameter.equals("maxRate")) {
        return (T)(Boolean)maxRate;
      }
      break;
    case -2089775378:
      if (parameter.equals("infiniteCapacity")) {
        return (T)(Boolean)infiniteCapacity;
      }
      break;
    case -674557764:
      if (parameter.equals("initialAmount")) {
        return (T)(Double)initialAmount;
      }
      break;
    case -1804871095:
      if (parameter.equals("customBatch")) {
        return (T)customBatch;
      }
      break;
    case -144545126:
      if (parameter.equals("customBatchColor")) {
        return (T)(Boolean)customBatchColor;
      }
      break;
    case -525584891:
      if (parameter.equals("storageTank")) {
        return (T)storageTank;
      }
      break;
    case -1524770016:
      if (parameter.equals("showBatchesInFlowchart")) {
        return (T)(Boolean)showBatchesInFlowchart;
      }
      break;
    case -1438673496:
      if (parameter.equals("modeBatchCustom")) {
        return (T)(Boolean)modeBatchCustom;
      }
      break;
    case -2142096613:
      if (parameter.equals("priorityOutCustom")) {
        return (T)(Integer)priorityOutCustom;
      }
      break;
    }
    return super.getParameter(parameter);
  }
  
  /**
   * The array is built once and kept in a static cache shared by every instance. The superclass
   * names come first, followed by this block's eleven names in declaration order.
   */
  @Override
  public String[] getParameterNames() {
    String[] ret = parameterNamesCache;
    if (ret == null) {
      List<String> result = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      result.add("maxRate");
      result.add("rate");
      result.add("infiniteCapacity");
      result.add("initialAmount");
      result.add("customPriority");
      result.add("priorityOutCustom");
      result.add("modeBatchCustom");
      result.add("customBatch");
      result.add("customBatchColor");
      result.add("storageTank");
      result.add("showBatchesInFlowchart");
      ret = result.toArray(new String[result.size()]);
      parameterNamesCache = ret;
    }
    return ret;
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }
  
  /**
   * Matches each timeout field by identity. Any other timeout is passed to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(EventTimeout timeout) {
    if (timeout == empty) {
      return "empty";
    }
    if (timeout == batchswitch) {
      return "batchswitch";
    }
    if (timeout == eventOnRateChange) {
      return "eventOnRateChange";
    }
    return super.getNameOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public EventTimeout.Mode getModeOf(EventTimeout timeout) {
    if (timeout == empty) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == batchswitch) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    if (timeout == eventOnRateChange) {
      return EVENT_TIMEOUT_MODE_USER;
    }
    return super.getModeOf(timeout);
  }
  
  /**
   * Returns the first occurrence times for the three timeouts. The block re-arms empty and
   * batchswitch itself with explicit delays in updateEmptyTimeout and updateBatchSwitchTimeout.
   */
  @Override
  @MireMexInternalCodegenAPI
  public double getFirstOccurrenceTime(EventTimeout timeout) {
    if (timeout == empty) {
      return toModelTime(0, MINUTE);
    }
    if (timeout == batchswitch) {
      return toModelTime(0, SECOND);
    }
    if (timeout == eventOnRateChange) {
      return toModelTime(0, SECOND);
    }
    return super.getFirstOccurrenceTime(timeout);
  }
  
  /**
   * Periods for the three timeouts. eventOnRateChange gets zero here, and afterSolve restarts it
   * with no explicit delay.
   */
  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(EventTimeout timeout) {
    if (timeout == empty) {
      return toModelTime(1, MINUTE);
    }
    if (timeout == batchswitch) {
      return toModelTime(1, SECOND);
    }
    if (timeout == eventOnRateChange) {
      return toModelTime(0, SECOND);
    }
    return super.evaluateTimeoutOf(timeout);
  }
  
  /**
   * Handles the three timeouts by identity. Any other timeout goes to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(EventTimeout timeout) {
    if (timeout == empty) {
      EventTimeout activeEvent = timeout;
      
      // --- Actions for: empty event 
      contentIntegrator.setValue(0);
      // The stored amount has just been set to exactly 0, so this adds the zero rate constraint,
      // and the solve that follows can bring the out rate down to zero.
      updateEmptyConstraint();
      solveRates(true, false);
      
      // The last remaining batch has now left. It must be removed before onEmpty so that the
      // callback sees an empty queue. An initial amount of 0 set while fluid was left has already
      // emptied it.
      if (!batchQueue.isEmpty()) {
        batchQueue.remove(0);
      }
      onEmpty();
      return;
    }
    if (timeout == batchswitch) {
      EventTimeout activeEvent = timeout;
      
      // --- Actions for: batchswitch event 
      batchQueue.remove(0);
      // The old head has just been removed. The record now at index 0 becomes the flowing batch
      // and is reported unless it equals the last one. updateBatchSwitchTimeout arms this event
      // only when there are at least two records, and here it is re-armed for the new head.
      notifyNewBatch(batchQueue.get(0).batch, batchQueue.get(0).color);
      updateBatchSwitchTimeout();
      return;
    }
    if (timeout == eventOnRateChange) {
      EventTimeout activeEvent = timeout;
      
      // --- Actions for: eventOnRateChange event 
      onRateChange(out.rate());
      return;
    }
    super.executeActionOf(timeout);
  }
  
  /**
   * Creates the event that hands batch and color to on_eventOnNewBatchOut_xjal when it executes.
   * notifyNewBatch uses this overload with time 0.
   */
  public eventOnNewBatchOut create_eventOnNewBatchOut(double time, Object batch, Color color) {
    return new eventOnNewBatchOut(this, time, batch, color);
  }
  
  public eventOnNewBatchOut create_eventOnNewBatchOut(double time, TimeUnits units, Object batch, Color color) {
    return new eventOnNewBatchOut(this, time, units, batch, color);
  }
  
  @MireMexInternalAPI
  public eventOnNewBatchOut create_eventOnNewBatchOut_absoluteTime_xjal(double endTimeInModelTime, Object batch, Color color) {
    return new eventOnNewBatchOut(this, endTimeInModelTime, true, batch, color);
  }
  
  /**
   * onNewBatchOut runs first, so the callback runs before setBatchInfo gives the port the new
   * batch and color.
   */
  @MireMexInternalCodegenAPI
  public void on_eventOnNewBatchOut_xjal(Object batch, Color color) {
    onNewBatchOut(batch);
    out.setBatchInfo(batch, color);
  }
  
  @Override
  boolean mergeWithPort(FluidPort p, FluidBlock host) {
    return super.mergeWithPort(p, host);
  }
  
  /**
   * Ordering is delegated to the out port; this returns whatever assignOrder returns for the given
   * order.
   */
  @Override
  int accumulateRateCount(int order) {
    return out.assignOrder(order);
  }
  
  /**
   * Acts only when the solved port value differs from the rate the port currently reports. The
   * port then takes the new rate, the stored amount falls at that rate, and both timeouts are
   * re-armed from the remaining amount. For example, 300 cubic meters at a new rate of 2 per
   * second re-arms empty to 150 seconds.
   */
  @Override
  void afterSolve() {
    if ((out.rate() != getPortValue(out))) {
      out.updateRate();
      contentIntegrator.setChangeRate((-out.rate()));
      updateEmptyTimeout();
      updateBatchSwitchTimeout();
      eventOnRateChange.restart();
    }
  }
  
  /**
   * Builds this block's constraints in a fixed order. First the port priority, then the
   * not-connected constraint, then the empty constraint while the stored amount is at most 0, and
   * last the rate limit.
   */
  @Override
  void createRates() {
    updateOutPriority();
    inflowConstraint = addNotConnectedConstraint(out);
    updateEmptyConstraint();
    updateRateConstraint();
  }
  
  /**
   * The previous max constraint is removed before the new one is added, so at most one rate limit
   * exists. With maxRate on, the limit is Utils.MAXIMUM_RATE and rate is ignored.
   */
  private void updateRateConstraint() {
    removeConstraint(rateConstraint);
    rateConstraint = addMaxConstraint(out, (maxRate ? Utils.MAXIMUM_RATE : rate));
  }
  
  /**
   * Builds a multi-line description: rate, amount passed, priority, maximum rate and mode, then
   * the remaining amount in finite mode, then the batch queue.
   */
  @Override
  public String toString() {
    StringBuilder debugString = new StringBuilder((getFullName() + " - " + "FluidSource" + "\n"));
    debugString.append(("out: Rate = " + formatFlowRateUnits(currentRate(), getUnitsForCodeOf_rate()) + "\n"));
    debugString.append(("  Amount passed = " + formatAmountUnits(amountPassed(), getAmountUnits2()) + "\n"));
    // The printed priority is the port's priority, which is 1 plus the offset.
    debugString.append(("  Priority = " + getPortPriority(out) + "\n"));
    debugString.append(("Maximum output rate = " + formatFlowRateUnits((maxRate ? Utils.MAXIMUM_RATE : rate), getUnitsForCodeOf_rate()) + "\n"));
    debugString.append(("Mode: " + (infiniteCapacity ? "Infinite capacity" : "Limited amount") + "\n"));
    if (!infiniteCapacity) {
      debugString.append(("Remaining amount: " + formatAmountUnits(amount(), getAmountUnits2()) + "\n"));
    }
    debugString.append("Batch queue (oldest to newest):\n");
    int batchQueueSize = batchQueue.size();
    if (batchQueueSize > 0) {
      // The head is printed with headBatchSize rather than its record size, because the record
      // size is not reduced as fluid leaves.
      debugString.append((("  " + batchQueue.get(0).batch + " [" + formatAmountUnits(headBatchSize(), getAmountUnits2()) + "]" + "\n")));
    }
    // Prints at most 100 queue entries including the head. For example, 150 records print the
    // head, records 1 to 99, and then "... and 50 more...".
    for (int i = 1; i < Math.min(batchQueueSize, 100); i++) {
      debugString.append((("  " + batchQueue.get(i).toString(getAmountUnits2()) + "\n")));
    }
    if (batchQueueSize > 100) {
      debugString.append(("... and " + (batchQueueSize - 100) + " more..."));
    }
    return debugString.toString();
  }
  
  /**
   * Amount passed.
   * 
   */
  public double amountPassed() {
    return out.amountPassed();
  }
  
  /**
   * Current fluid amount.
   * 
   */
  public double amount() {
    return contentIntegrator.value();
  }
  
  /**
   * Keeps at most one zero rate constraint. Any old one is removed, and a new one is added only
   * while the stored amount is at most 0, so a source that holds fluid again gets its normal
   * limits back.
   */
  private void updateEmptyConstraint() {
    if (emptyConstraint != null) {
      removeConstraint(emptyConstraint);
      emptyConstraint = null;
    }
    if (amount() <= 0) {
      emptyConstraint = addZeroRateConstraint(out);
    }
  }
  
  /**
   * Re-arms empty from scratch, in finite mode only. If it was active and the amount has already
   * reached 0, it restarts with delay 0 and fires at once. Otherwise, with a positive out rate, it
   * fires after amount divided by rate seconds: 300 cubic meters at 2 per second gives 150 s. With
   * a zero rate and fluid left, it stays off until a later solve gives a rate.
   */
  private void updateEmptyTimeout() {
    boolean isActive = empty.isActive();
    empty.reset();
    if (!infiniteCapacity) {
      if (isActive && amount() <= 0) {
        empty.restart(0);
      }
      else if ((out.rate() > 0)) {
        empty.restart((amount() / out.rate()), SECOND);
      }
    }
  }
  
  /**
   * Injects the specified amount of fluid with the specified batch and batch color.
   * <p>Injections made before the source is started are applied when it starts.
   * 
   */
  public void inject(double amount, Object batch, Color batchColor) {
    // Each injection is validated, appended to pendingBatches and flushed at once. Before startup
    // flushPendingBatches returns early, so the record waits there until onStartup.
    checkPositiveValue("amount in inject()", amount);
    checkNotTinySmall("amount in inject()", amount);
    checkNotNull("batch in inject()", batch);
    checkColorNotNull("color in inject()", batchColor);
    pendingBatches.addLast(new BatchRecord(batch, amount, batchColor));
    flushPendingBatches();
  }
  
  /**
   * Picks the icon color. A finite source with nothing left is silver if no fluid has ever passed,
   * and primaryColor once some has. Otherwise the head batch color is used while
   * showBatchesInFlowchart is on and the port carries a batch; in any other case the default batch
   * color is used.
   */
  Color flowColor() {
    if ((!infiniteCapacity && !(amount() > 0))) {
      if (amountPassed() <= 0) {
        return ColorPalette.silver;
      }
      return ColorPalette.primaryColor;
    }
    if (showBatchesInFlowchart && out.batch() != null) {
      // Color of the first batch in the queue
      return batchQueue.get(0).color;
    }
    return ColorPalette.defaultBatchColor;
  }
  
  /**
   * The head size is the stored amount minus the full sizes of all records behind the head. For
   * example, 70 stored with records of 30 and 20 behind the head gives 20. A queue of one record
   * gives the whole amount, and infinite mode gives infinity.
   */
  private double headBatchSize() {
    if (infiniteCapacity) {
      return Double.POSITIVE_INFINITY;
    }
    double headSize = 0;
    for (int i = 1; i < batchQueue.size(); i++) {
      headSize += batchQueue.get(i).size;
    }
    return amount() - headSize;
  }
  
  /**
   * Armed only in finite mode with at least two records, since a single batch never switches. An
   * active timeout whose head is already used up fires at once. Otherwise a head of 20 at 4 per
   * second fires after 5 s. With a zero rate it stays off.
   */
  private void updateBatchSwitchTimeout() {
    boolean isActive = batchswitch.isActive();
    batchswitch.reset();
    if (!infiniteCapacity && batchQueue.size() > 1) {
      double headSize = headBatchSize();
      if (isActive && headSize <= 0) {
        batchswitch.restart(0);
      }
      else if (out.rate() > 0) {
        batchswitch.restart(headSize / out.rate(), SECOND);
      }
    }
  }
  
  /**
   * Appends an injected amount at the tail. If the tail holds an equal batch, its size grows and
   * the new color is dropped, so 10 and then 5 of the same batch give one record of 15. A new
   * record is reported only when it is the only entry; a record behind the head is reported later
   * by the batchswitch event.
   */
  private void addBatch(double amount, Object batch, Color color) {
    boolean merged = false;
    int batchQueueSize = batchQueue.size();
    if (batchQueueSize > 0) {
      if (batch.equals(batchQueue.get(batchQueueSize - 1).batch)) {
        batchQueue.get(batchQueueSize - 1).size += amount;
        merged = true;
      }
    }
    if (!merged) {
      batchQueue.add(new BatchRecord(batch, amount, color));
    }
    if (!merged && batchQueue.size() == 1) {
      notifyNewBatch(batch, color);
    }
  }
  
  /**
   * Injects the specified amount of fluid.
   * <p>The batch and its color are taken from the source's batch settings.
   * 
   */
  public void inject(double amount) {
    // Batch and color come from the current batch settings, chosen the same way as the infinite
    // batch and the initial batch.
    Object batch = resolveBatch();
    inject(amount, batch, resolveBatchColor(batch));
  }
  
  /**
   * Schedules eventOnNewBatchOut only for a non-null batch that is not equal to lastBatch, and
   * then remembers it. The same batch arriving again, for example after a merge or a mode toggle,
   * causes no second event.
   */
  private void notifyNewBatch(Object batch, Color batchColor) {
    if (batch != null && !batch.equals(lastBatch)) {
      lastBatch = batch;
      create_eventOnNewBatchOut(0, batch, batchColor);
    }
  }
  
  @Override
  void createConstraints() {
    // Reports the current head batch, if there is one. notifyNewBatch skips it when it equals the
    // last batch reported.
    if (!batchQueue.isEmpty()) {
      notifyNewBatch(batchQueue.get(0).batch, batchQueue.get(0).color);
    }
  }
  
  /**
   * Returns DEFAULT_BATCH unless modeBatchCustom is on. In custom mode, customBatch is checked for
   * null before it is returned.
   */
  private Object resolveBatch() {
    if (!modeBatchCustom) {
      return DEFAULT_BATCH;
    }
    checkNotNull("customBatch", customBatch);
    return customBatch;
  }
  
  /**
   * The color depends only on the mode flags. Outside custom mode it is the default batch color.
   * With customBatchColor on it comes from the overridable batchColor. Otherwise ColorPalette
   * derives it from the batch.
   */
  private Color resolveBatchColor(Object batch) {
    if (modeBatchCustom) {
      if (customBatchColor) {
        return batchColor(batch);
      }
      else {
        return ColorPalette.colorForBatch(batch);
      }
    }
    else {
      return ColorPalette.defaultBatchColor;
    }
  }
  
  /**
   * Injects the specified amount of fluid with the batch defined by the argument.
   * <p>The batch color is chosen by the source's batch color settings.
   * 
   */
  public void inject(double amount, Object batch) {
    // Applies the source's color rules to the given batch, so outside custom mode any batch gets
    // the default batch color.
    inject(amount, batch, resolveBatchColor(batch));
  }
  
  /**
   * The port's priority is 1 plus an offset. The offset is priorityOutCustom - 1 with custom
   * priority on and 0 otherwise. For example, priorityOutCustom 3 gives offset 2 and adds 3. The
   * priority added last time is subtracted first.
   */
  private void updateOutPriority() {
    subtractPortPriority(out, outPriority);
    outPriority = 1 + (customPriority ? (priorityOutCustom - 1) : 0);
    addPortPriority(out, outPriority);
  }
  
  @Override
  void initializeConstraints() {
    out.resetOrder();
  }
  
  /**
   * Drops the constraint references, and the priority added to the old group's rate, before the
   * constraints are built again.
   */
  @Override
  void preInitialize() {
    // clear flow rate constraints
    inflowConstraint = null;
    rateConstraint = null;
    emptyConstraint = null;
    outPriority = 0;
  }
  
  /**
   * Current fluid amount with specified units.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public double amount(AmountUnits units) {
    // The units must match the block's amount type. The stored amount, kept in cubic meters, is
    // then converted to them.
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amount(), units);
  }
  
  /**
   * Amount passed with specified units.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public double amountPassed(AmountUnits units) {
    checkAmountType(units.getAmountType());
    return CUBIC_METER.convertTo(amountPassed(), units);
  }
  
  /**
   * Injects the specified amount of fluid with the specified units, batch and batch color.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public void inject(double amount, AmountUnits units, Object batch, Color batchColor) {
    // Checks the units and converts to cubic meters, then takes the same validation and pending
    // path as the cubic meter overload.
    checkAmountType(units.getAmountType());
    inject(units.convertTo(amount, CUBIC_METER), batch, batchColor);
  }
  
  /**
   * Injects the specified amount of fluid with the specified units.
   * <p>The batch and its color are taken from the source's batch settings.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public void inject(double amount, AmountUnits units) {
    checkAmountType(units.getAmountType());
    inject(units.convertTo(amount, CUBIC_METER));
  }
  
  /**
   * Injects the specified amount of fluid with the specified units and batch defined by the argument.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public void inject(double amount, AmountUnits units, Object batch) {
    checkAmountType(units.getAmountType());
    inject(units.convertTo(amount, CUBIC_METER), batch);
  }
  
  /**
   * With maxRate on, the rate units do not constrain the amount type, so ANY is returned.
   * Otherwise the type comes from the rate units. In finite mode the initial amount's units must
   * also be compatible with that type.
   */
  @Override
  AmountType resolveAmountType() {
    AmountType amountType;
    if (maxRate) {
      amountType = AmountType.ANY;
    }
    else {
      amountType = getUnitsForCodeOf_rate().getAmountUnits().getAmountType();
    }
    if (!infiniteCapacity) {
      checkCompatible(amountType, getUnitsForCodeOf_initialAmount().getAmountType());
    }
    return amountType;
  }
  
  /**
   * Fluid transfer rate of the output port.
   * 
   */
  public double currentRate() {
    return out.rate();
  }
  
  /**
   * Fluid transfer rate of the output port with specified units.
   * <p>If specified units are not compatible with the element's flow rate setting exception will be thrown
   * 
   */
  public double currentRate(FlowRateUnits units) {
    // Checks the amount type of the units' amount part, then converts the out rate from cubic
    // meters per second.
    checkAmountType(units.getAmountUnits().getAmountType());
    return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
  }
  
  @Override
  AmountUnits getAmountUnits2() {
    return getUnitsForCodeOf_initialAmount();
  }
  
  @Override
  FlowRateUnits getFlowRateUnits() {
    return getUnitsForCodeOf_rate();
  }
  
  @Override
  void reset() {
    // After the superclass reset, the out port propagates this block.
    super.reset();
    out.propagateBlock(this);
  }
  
  /**
   * Lists the existing constraints one per line, in the order inflow, rate, empty. An empty string
   * means none exist, for example right after preInitialize.
   */
  @Override
  public String constraintsToString() {
    String result = "";
    if (inflowConstraint != null) {
      result += (inflowConstraint + "\n");
    }
    if (rateConstraint != null) {
      result += (rateConstraint + "\n");
    }
    if (emptyConstraint != null) {
      result += (emptyConstraint + "\n");
    }
    return result;
  }
  
  /**
   * The largest amount held so far. Resets set it, flushed injections raise it, and infinite mode
   * makes it infinity.
   */
  @MireMexInternalAPI
  public double getCapacity() {
    return capacity;
  }
  
  public int numberOfBatches() {
    return batchQueue.size();
  }
  
  /**
   * Index 0 is the batch flowing out now. The index is range-checked against the queue size.
   */
  public Object getBatch(int batchIndex) {
    checkIndexRange(batchIndex, batchQueue.size());
    return batchQueue.get(batchIndex).batch;
  }
  
  /**
   * Index 0 goes through headBatchSize because the head record's stored size is not reduced as
   * fluid leaves. Later records report their stored size.
   */
  public double getBatchSize(int batchIndex) {
    checkIndexRange(batchIndex, batchQueue.size());
    if (batchIndex == 0) {
      return headBatchSize();
    }
    return batchQueue.get(batchIndex).size;
  }
  
  /**
   * Returns size of the batch with specified index (measured in specified units). If there is no batch with such index an exception
   * is raised.
   * 
   */
  public double getBatchSize(int batchIndex, AmountUnits units) {
    return CUBIC_METER.convertTo(getBatchSize(batchIndex), units);
  }
  
  public Color getBatchColor(int batchIndex) {
    checkIndexRange(batchIndex, batchQueue.size());
    return batchQueue.get(batchIndex).color;
  }
  
  /**
   * The offset is the amount that leaves before this batch starts to flow. It is zero for the
   * head, and otherwise the head size plus every record in between. With 70 stored and records of
   * 30 and 20 behind the head, the offsets are 0, 20 and 50.
   */
  public double getBatchOffset(int batchIndex) {
    checkIndexRange(batchIndex, batchQueue.size());
    if (batchIndex == 0) {
      return 0;
    }
    double offset = headBatchSize();
    for (int i = 1; i < batchIndex; i++) {
      offset += batchQueue.get(i).size;
    }
    return offset;
  }
  
  /**
   * Processing progress; always 0 for a source.
   * 
   */
  @MireMexInternalAPI
  public double getProcessingProgress() {
    return 0;
  }
  
  @Override
  public void resetStats() {
    contentIntegrator.reset();
    out.resetStats();
  }
  
  /**
   * Rebuilds the queue from the initial amount. Infinite mode gets an endless batch. A finite zero
   * amount leaves the queue empty. An existing head record is reused in place rather than
   * replaced, and the records behind it are dropped. The stored amount and the capacity are both
   * set to the new value.
   */
  private void resetBatchesFromInitialAmount() {
    double newCapacity = initialAmount;
    if (infiniteCapacity) {
      newCapacity = Double.POSITIVE_INFINITY;
    }
    // For example, initialAmount 500 in finite mode with three queued records keeps one record of
    // 500 with the current batch and color. Capacity and the stored amount then both become 500.
    if (infiniteCapacity || initialAmount > 0) {
      Object batch = resolveBatch();
      Color color = resolveBatchColor(batch);
      if (batchQueue.isEmpty()) {
        batchQueue.add(new BatchRecord(batch, newCapacity, color));
      }
      else {
        BatchRecord record = batchQueue.get(0);
        record.batch = batch;
        record.size = initialAmount;
        record.color = color;
        // Clearing the subList view removes every record after the head in one step.
        batchQueue.subList(1, batchQueue.size()).clear();
      }
    }
    else {
      if (!batchQueue.isEmpty()) {
        batchQueue.clear();
      }
    }
    capacity = newCapacity;
    contentIntegrator.setValue(newCapacity);
  }
  
  /**
   * Does nothing before startup or when nothing is pending. In infinite mode pending amounts are
   * dropped. In finite mode each record, oldest first, raises the stored amount, lifts capacity
   * when it is exceeded, and joins the queue. For example, 0 stored plus injections of 40 and 10
   * gives 50.
   */
  private void flushPendingBatches() {
    if (!started || pendingBatches.isEmpty()) {
      return;
    }
    if (infiniteCapacity) {
      // Ignore any injected batches because they are replaced by an infinite batch
      pendingBatches.clear();
    }
    else {
      while (!pendingBatches.isEmpty()) {
        BatchRecord batchRecord = pendingBatches.removeFirst();
        contentIntegrator.setValue(amount() + batchRecord.size);
        if (capacity < amount()) {
          capacity = amount();
        }
        addBatch(batchRecord.size, batchRecord.batch, batchRecord.color);
      }
      // An empty constraint being present means the source was empty. Recomputing it removes the
      // zero rate limit now that fluid exists, and the solve lets the fluid flow again.
      if (emptyConstraint != null) {
        updateEmptyConstraint();
        solveRates(true, false);
      }
      updateEmptyTimeout();
      updateBatchSwitchTimeout();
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
   * Each array gives one axis of a point list for an icon line. The outlet has six points,
   * matching the count passed in createShapes, and all its z values are 0.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] outletXs() {
    return new double[] {0, 0, -2.875, -4.875, -6.375, -7.25};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] outletYs() {
    return new double[] {0, -6.875, -5.5, -3.875, -2, 0};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] outletZs() {
    return new double[] {0, 0, 0, 0, 0, 0};
  }
  
  /**
   * Three points forming the inlet's open two-segment line.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] inletXs() {
    return new double[] {0, 7, 7};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] inletYs() {
    return new double[] {0, 0, -6};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] inletZs() {
    return new double[] {0, 0, 0};
  }
  
  /**
   * Nine points for animationCurve, whose constructor is also given 9.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] curveXs() {
    return new double[] {0, 0, -7, 0, 7, 0, 0, 0, 2};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] curveYs() {
    return new double[] {0, 0, 11, 11, 11, 0, 0, -3.333, -2.333};
  }
  
  @MireMexInternalCodegenAPI
  protected static final double[] curveZs() {
    return new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
  }
  
  /**
   * Puts the hidden axis lines and labels on animationLevel. createShapes must have built them
   * first.
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements8() {
    animationLevel.addAll(new LevelElement[] {batchAxisLine, batchLabel, animationAxisLine, animationText});
  }
  
  /**
   * Click handling by shape id. The counter group hides the counters, the outlet toggles them, and
   * the arc does nothing but return true. Unknown ids go to the superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int shapeIndex, double x, double y) {
    switch (shapeId) {
    case SHAPE_ID_3:
      ShapeArc arcShape = this.arcShape;
      return true;
    case SHAPE_ID_6:
      ShapeGroup counterGroup = this.counterGroup;
      setCountersVisible(false);
      return false;
    case SHAPE_ID_8:
      ShapePolyLine outletLine = this.outletLine;
      if (!isCountersVisible()) {
        setCountersVisible(true);
        return false;
      }
      else {
        setCountersVisible(false);
        return false;
      }
    default:
    return super.onShapeClick(shapeId, shapeIndex, x, y);
    }
  }
  
  /**
   * Runs on each dynamic refresh and shows the current out rate, placed inside its counter group.
   */
  @MireMexInternalCodegenAPI
  private void updateValueText(ShapeText valueText) {
    valueText.setX(1);
    valueText.setY(0);
    valueText.setText(out.rate());
  }
  
  /**
   * Runs on each dynamic refresh and shows the total amount passed through the out port.
   */
  @MireMexInternalCodegenAPI
  private void updateAmountText(ShapeText amountText) {
    amountText.setX(-24);
    amountText.setY(-6);
    amountText.setText(amountPassed());
  }
  
  @MireMexInternalCodegenAPI
  private void updateCounterGroup(ShapeGroup counterGroup) {
    counterGroup.setVisible(isCountersVisible());
  }
  
  @MireMexInternalCodegenAPI
  private void updateBatchOval(ShapeOval batchOval) {
    batchOval.setFillColor(flowColor());
  }
  
  @MireMexInternalCodegenAPI
  private void updateOutletLine(ShapePolyLine outletLine) {
    outletLine.setFillColor(ColorPalette.royalBlue);
  }
  
  @MireMexInternalCodegenAPI
  private void updateInletLine(ShapePolyLine inletLine) {
    inletLine.setLineColor(UtilitiesColor.white);
  }
  
  /**
   * Droplets show only while fluid flows. Each x is -10 plus the ColorPalette.phase(this, 20.0)
   * value shifted by 5 per index, taken modulo 20, so the droplets sit 5 apart across 20 units and
   * wrap. For example, phase 7 puts index 2 at 7 and index 3 at -8.
   */
  @MireMexInternalCodegenAPI
  private void updateDroplet(ShapeOval droplet, int index) {
    boolean visible = out.rate() > 0;
    droplet.setVisible(visible);
    if (visible) {
      droplet.setX(-10 + (ColorPalette.phase(this, 20.0) + 5 * index) % 20);
      droplet.setFillColor(ColorPalette.translucentWhite);
    }
  }
  
  @MireMexInternalCodegenAPI
  protected ShapeOval createDroplet(int index) {
    return new ShapeOval(SHAPE_DRAW_2D, true, -10, 0, 0, 0, null, null, 1, 1, 10, 1, LINE_STYLE_SOLID);
  }
  
  @MireMexInternalCodegenAPI
  private int dropletCount() {
    return 4;
  }
  
  /**
   * Compares the rate field with the current out rate. For example, rate 5 with an out rate of 3
   * and fluid left shows the amber marker, while an empty source never shows it.
   */
  @MireMexInternalCodegenAPI
  private void updateLowOval(ShapeOval lowOval) {
    boolean visible = amount() > 0 && rate > out.rate();
    lowOval.setVisible(visible);
    if (visible) {
      lowOval.setFillColor(ColorPalette.amber);
    }
  }
  
  @MireMexInternalCodegenAPI
  private void updateHighOval(ShapeOval highOval) {
    boolean visible = out.isError();
    highOval.setVisible(visible);
    if (visible) {
      highOval.setFillColor(ColorPalette.red);
    }
  }
  
  @Override
  public Level[] getLevels() {
    return levels;
  }
  
  /**
   * Each shape with dynamic properties overrides updateDynamicProperties to apply its update
   * method before the superclass refresh. Clickable shapes forward their id to onShapeClick. The
   * axis lines and labels start hidden.
   */
  @MireMexInternalCodegenAPI
  private void createShapes() {
    arcShape = new ShapeArc(SHAPE_DRAW_2D, true, 90, 50, 0, 0, null, null, 11.5, 11.5, 10, 0, -1.6580627893946132, 5.061454830783556, 1, LINE_STYLE_SOLID) {
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidSource.this.onShapeClick(SHAPE_ID_3, 0, x, y);
      }
    };
    valueText = new ShapeText(SHAPE_DRAW_2D, true, -14, -4, 0, 0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_LEFT) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateValueText(this);
        super.updateDynamicProperties();
      }
    };
    amountText = new ShapeText(SHAPE_DRAW_2D, true, -12, -6, 0, 0, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_RIGHT) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateAmountText(this);
        super.updateDynamicProperties();
      }
    };
    batchOval = new ShapeOval(SHAPE_DRAW_2D, true, 90, 50, 0, 0, null, ovalFillColor, 12, 12, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateBatchOval(this);
        super.updateDynamicProperties();
      }
    };
    outletLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 86.5, 45.375, 0, null, null, 6, outletXs(), outletYs(), outletZs(), true, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateOutletLine(this);
        super.updateDynamicProperties();
      }
      
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidSource.this.onShapeClick(SHAPE_ID_8, 0, x, y);
      }
    };
    inletLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 79, 45, 0, null, null, 3, inletXs(), inletYs(), inletZs(), false, 10, 1, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateInletLine(this);
        super.updateDynamicProperties();
      }
    };
    animationCurve = new ShapeCurve(true, 0, -6, null, UtilitiesColor.white, 9, true, curveXs(), curveYs(), false, 1, LINE_STYLE_SOLID);
    // The copy count comes from dropletCount, each copy from createDroplet, and each refresh from
    // updateDroplet.
    dropletShapes = new ReplicatedShape<ShapeOval>() {
      public Class<ShapeOval> getShapeClass() {
        return ShapeOval.class;
      }
      public ShapeOval createStaticShape(int index) {
        return FluidSource.this.createDroplet(index);
      }
      public int getReplication() {
        return FluidSource.this.dropletCount();
      }
      public void updateDynamicShape(ShapeOval obj, int index) {
        FluidSource.this.updateDroplet(obj, index);
      }
      public Shape createShapeWithStaticProperties_xjal(int index) {
        return createStaticShape(index);
      }
      public void setShapeDynamicProperties_xjal(Shape shape, int index) {
        updateDynamicShape((ShapeOval) shape, index);
      }
    };
    lowOval = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, null, null, 4, 4, 10, 0, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateLowOval(this);
        super.updateDynamicProperties();
      }
    };
    highOval = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, null, null, 6, 6, 0, 3, LINE_STYLE_SOLID) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateHighOval(this);
        super.updateDynamicProperties();
      }
    };
    batchAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 500, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
    batchAxisLine.setVisible(false);
    batchLabel = new ShapeText(SHAPE_DRAW_2D, false, 190, 485, 0, 0, UtilitiesColor.black, "Batches", titleFont, ALIGNMENT_LEFT);
    batchLabel.setVisible(false);
    animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 950, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
    animationAxisLine.setVisible(false);
    animationText = new ShapeText(SHAPE_DRAW_2D, false, 190, 935, 0, 0, UtilitiesColor.black, "Animation", titleFontAlt, ALIGNMENT_LEFT);
    animationText.setVisible(false);
  }
  
  /**
   * The groups hold references to shapes built in createShapes, so that method must run first.
   * counterGroup also forwards its clicks as SHAPE_ID_6.
   */
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 100, 50, 0, 0, new Object[] {
      valueText,
      amountText
    }) {
      @Override
      public void updateDynamicProperties() {
        FluidSource.this.updateCounterGroup(this);
        super.updateDynamicProperties();
      }
      
      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return FluidSource.this.onShapeClick(SHAPE_ID_6, 0, x, y);
      }
    };
    animationGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 90, 50, 0, 0, new Object[] {
      animationCurve,
      dropletShapes
    });
    flowGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 100, 50, 0, 0, new Object[] {
      lowOval,
      highOval
    });
  }
  
  @MireMexInternalCodegenAPI
  private void onShapesCreated() {
  }
  
  /**
   * Adds animationLevel after the superclass levels and then builds all shapes, so getLevels and
   * createShapeGroups find them ready.
   */
  private void createLevels11() {
    animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
    levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {
      animationLevel
    });
    createShapes();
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
  public String getNameOf(Port<?,?> port) {
    if (port == out) {
      return "out";
    }
    return super.getNameOf(port);
  }
  
  
  public FluidSource(Engine _engine, Agent _owner, AgentList<? extends FluidSource> _population) {
    super(_engine, _owner, _population);
    
    // Builds the levels and shapes, and binds the dropoff owner, right after the superclass
    // constructor.
    initStructure4();
  }
  
  /**
   * A new owner may or may not be a FluidDropoff, so the reference is refreshed.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    bindFluidDropoff();
  }
  
  /**
   * Runs the same level, shape and owner setup as the engine constructor, after the superclass
   * structure is in place.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    
    initStructure4();
  }
  
  @MireMexInternalCodegenAPI
  private void initStructure4() {
    createLevels11();
    bindFluidDropoff();
  }
  
  @MireMexInternalCodegenAPI
  private void bindFluidDropoff() {
    fluidDropoff = get_FluidDropoff();
  }
  
  /**
   * Builds no levels or shapes itself; instantiateBaseStructure_xjal does that.
   */
  public FluidSource() {
  }
  
  public FluidSource(boolean maxRate, double rate, boolean infiniteCapacity, double initialAmount, boolean customPriority, int priorityOutCustom, boolean modeBatchCustom, Object customBatch, boolean customBatchColor, StorageTank storageTank, boolean showBatchesInFlowchart) {
    // markParametersAreSet is called first, then the fields are written directly with no
    // validation, hooks or onChange. onStartup validates the amount, the rate and the priority
    // later.
    markParametersAreSet();
    this.maxRate = maxRate;
    this.rate = rate;
    this.infiniteCapacity = infiniteCapacity;
    this.initialAmount = initialAmount;
    this.customPriority = customPriority;
    this.priorityOutCustom = priorityOutCustom;
    this.modeBatchCustom = modeBatchCustom;
    this.customBatch = customBatch;
    this.customBatchColor = customBatchColor;
    this.storageTank = storageTank;
    this.showBatchesInFlowchart = showBatchesInFlowchart;
  }
  
  /**
   * DynamicEvent for method onNewBatchOut
   * 
   */
  public static class eventOnNewBatchOut extends DynamicEvent {
    /**
     * Batch and color are captured when the event is created and handed to
     * on_eventOnNewBatchOut_xjal when it executes.
     */
    public Object batch;
    public Color color;
  
    
    public eventOnNewBatchOut(FluidSource _dstAgent, double _time, Object batch, Color color) {
      this(_dstAgent, _time, false, batch, color);
    }
    
    public eventOnNewBatchOut(FluidSource _dstAgent, double _time, boolean _useRatio, Object batch, Color color) {
      super(_dstAgent, _time, _useRatio);
      this.batch = batch;
      this.color = color;
    }
    
    public eventOnNewBatchOut(FluidSource _dstAgent, double _time, TimeUnits _timeUnits, Object batch, Color color) {
      this(_dstAgent, _time, _timeUnits, false, batch, color);
    }
    
    public eventOnNewBatchOut(FluidSource _dstAgent, double _time, TimeUnits _timeUnits, boolean _useRatio, Object batch, Color color) {
      super(_dstAgent, _time, _timeUnits, _useRatio);
      this.batch = batch;
      this.color = color;
    }
    
    /**
     * Runs the superclass part first, then calls back into the FluidSource the event was created
     * for.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void execute() {
      super.execute();
      ((FluidSource)getAgent()).on_eventOnNewBatchOut_xjal(batch, color);
    }
  }
  
  /**
   * The order matters. initPlainVariables2 creates contentIntegrator before anything reads the
   * amount. The groups are built from existing shapes before they are added to levels and
   * presentation groups. The droplets are created before the icon group that contains
   * animationGroup is initialized.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    initPlainVariables2();
    createShapeGroups();
    addLevelElements8();
    animationLevel.initialize();
    presentationGroup.initialize_xjal(false, false
      , new Object[] {
      animationLevel
      });
    dropletShapes.createShapes();
    UtilitiesCollection.addAll(batchQueue);
    
    modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.FluidSource.icon", "modelElementDescriptors"), true, true
      , new Object[] {
      arcShape,
      counterGroup,
      batchOval,
      outletLine,
      inletLine,
      animationGroup,
      flowGroup
      });
    modelElementsGroup.setIconOffsets(70, 40);
    setupInitialConditions_xjal(FluidSource.class);
    onShapesCreated();
  }
  
  /**
   * Starts the three timeouts. Their later timing is set by the re-arming in updateEmptyTimeout,
   * updateBatchSwitchTimeout and afterSolve.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    empty.start();
    batchswitch.start();
    eventOnRateChange.start();
  }
  
  /**
   * Runs once, guarded by initialized. After validation, the port starts integrating and
   * onPortConnected is called. The queue is rebuilt from initialAmount, and only then is started
   * set, so flushPendingBatches adds earlier injections on top of the initial amount. For example,
   * 1000 initial plus a 200 injection made before startup gives 1200 stored. A storage tank, if
   * any, is bound last.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onStartup() {
    super.onStartup();
    if (initialized) {
      return;
    }
    initialized = true;
    checkNonNegativeRate("initialAmount", initialAmount);
    checkNotTinySmall("initialAmount", initialAmount);
    checkNonNegative("rate", rate);
    checkNotTinyPositive("rate", rate);
    checkNonNegativeInt("priorityOutCustom", priorityOutCustom);
    out.startIntegration();
    onPortConnected(out);
    resetBatchesFromInitialAmount();
    started = true;
    flushPendingBatches();
    if (storageTank != null) {
      storageTank.setDataSource(this);
    }
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    initPlainVariables2();
  }
  
  /**
   * Resets plain state: no priority added yet, no batch reported, capacity 0, and started false so
   * injections wait. contentIntegrator is recreated with initialAmount, or infinity in infinite
   * mode, and Utils.TOLERANCE.
   */
  @MireMexInternalCodegenAPI
  private void initPlainVariables2() {
    outPriority = 0;
    lastBatch = null;
    capacity = 0;
    contentIntegrator = new LinearIntegrator(this, (infiniteCapacity ? Double.POSITIVE_INFINITY : initialAmount), 0, Double.POSITIVE_INFINITY, Utils.TOLERANCE);
    started = false;
  }
  
  /**
   * The owner cast to AgentToFluid, or null when the owner is absent or of another type.
   */
  public AgentToFluid get_AgentToFluid() {
    Agent _o = getOwner();
    return (_o instanceof AgentToFluid ? ((AgentToFluid)_o) : null);
  }
  
  /**
   * The owner cast to FluidDropoff, or null when the owner is absent or of another type.
   */
  public FluidDropoff get_FluidDropoff() {
    Agent _o = getOwner();
    return (_o instanceof FluidDropoff ? ((FluidDropoff)_o) : null);
  }
  
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public AgentList<? extends FluidSource> getPopulation() {
    return (AgentList<? extends FluidSource>)super.getPopulation();
  }
  
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public List<? extends FluidSource> agentsInRange(double range) {
    return (List<? extends FluidSource>)super.agentsInRange(range);
  }
  
  /**
   * The three timeouts are never logged to the database. Other originators are decided by the
   * superclass.
   */
  @Override
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(EventOriginator eventOriginator) {
    if (eventOriginator == empty) {
      return false;
    }
    if (eventOriginator == batchswitch) {
      return false;
    }
    if (eventOriginator == eventOnRateChange) {
      return false;
    }
    return super.isLoggingToDB(eventOriginator);
  }
  
  /**
   * Destroys the timeouts and the port, then passes three fluid statistics entries to logIfNeeded.
   * The first holds the units, with null amount units in infinite mode and null rate units with
   * maxRate on. The second holds the stored amount's min, max and average. The third holds the out
   * port's totals and rates. The superclass runs last.
   */
  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    empty.onDestroy();
    batchswitch.onDestroy();
    eventOnRateChange.onDestroy();
    out.onDestroy();
    
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
            () -> LogEntryFactory.fluidUnitsLogEntry(this,
                    infiniteCapacity ? null : getUnitsForCodeOf_initialAmount().getName(),
                    maxRate ? null : getUnitsForCodeOf_rate().getName()));
    
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
            () -> LogEntryFactory.fluidStoragesLogEntry(this,
                    contentIntegrator.min(),
                    contentIntegrator.max(),
                    contentIntegrator.average()));
    
    
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
            () -> LogEntryFactory.fluidRatesLogEntry(this, "out",
                    out.amountPassed(),
                    out.minRate(),
                    out.maxRate(),
                    out.averageRate()));
    
    super.onDestroy();
  }
}
