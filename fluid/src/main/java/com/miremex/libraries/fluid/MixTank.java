/*
 * Runs a batch mixer block: it fills from up to five fluid inputs, holds the finished mix for a
 * processing delay, drains it through one output, and then repeats. Each input port maps to a
 * valve. The valve outputs are chained through four two-input merges into one internal tank, and
 * the tank's output passes through an output valve to the out port. A cycle starts in
 * startDispensing, which gives each input valve its target amount. As each valve finishes it
 * closes, and finishMixing starts the delay timer only once all five are closed. The timer's
 * action opens the output valve, and the tank's empty callback closes it and starts the next fill.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StorageTank;
import com.miremex.engine.markup.StorageTankDataSource;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeArc;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the data source of the configured StorageTank in onStartup and
 * onStorageTankChanged. While the block fills, its batch-query methods describe five stacked
 * layers, with position 4 taken from input 1 and position 0 from input 5. While it empties, a
 * single layer is reported and the queries are delegated to the inner tank.
 */
public class MixTank extends BlockWithAmountUnits implements StorageTankDataSource {

	// ======================================================= 
	// Variables 
	// ======================================================= 

	/**
	 * Defines if the mix is defined by amounts or fractions
	 */
	public boolean mixByAmounts;

	/**
	 * Amount of fluid to mix from the corresponding input
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double amount1;
	/**
	 * Amount of fluid to mix from the corresponding input
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double amount2;
	/**
	 * Amount of fluid to mix from the corresponding input
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double amount3;
	/**
	 * Amount of fluid to mix from the corresponding input
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double amount4;
	/**
	 * Amount of fluid to mix from the corresponding input
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double amount5;

	/**
	 * Defines which fraction of the mix should be taken from corresponding input. The sum of fractions does not need to total 1.
	 */
	public double fraction1;
	/**
	 * Defines which fraction of the mix should be taken from corresponding input. The sum of fractions does not need to total 1.
	 */
	public double fraction2;
	/**
	 * Defines which fraction of the mix should be taken from corresponding input. The sum of fractions does not need to total 1.
	 */
	public double fraction3;
	/**
	 * Defines which fraction of the mix should be taken from corresponding input. The sum of fractions does not need to total 1.
	 */
	public double fraction4;
	/**
	 * Defines which fraction of the mix should be taken from corresponding input. The sum of fractions does not need to total 1.
	 */
	public double fraction5;

	/**
	 * Processing time between the mix being filled and the output opening
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double delayTime;

	/**
	 * Defines if the output rate of the fluid block should be limited.
	 */
	public boolean limitRateOut;

	/**
	 * Maximum rate at which the fluid can leave the block
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
	public double maxRateOut;

	/**
	 * Selects how the output batch object is created
	 */
	public OutputBatchMode modeOutputBatch;

	/**
	 * Defines an algorithm for representing output batches in particle animation to illustrate mixed fluids.
	 */
	public boolean customOutputBatchColor;

	/**
	 * Defines the physical storage where the fluid flows
	 */
	public StorageTank storageTank;

	/**
	 * Defines if the colors of the input batches should be used in flowchart animation.<br><br>If this is not set, then the default color is used by the block.
	 */
	public boolean showBatchesInFlowchart;

	/**
	 * Filled on the first getParameterNames call and then shared by every MixTank instance,
	 * because the parameter list does not depend on instance state.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/**
	 * Holds the value delayTime had when the current processing started. getProcessingProgress
	 * divides by this copy, so a later set_delayTime does not skew the progress of the mix already
	 * being processed.
	 */
	private double lastProcessingDelay;

	/**
	 * These re-expose the two OutputBatchMode values on MixTank. The toString switch and
	 * getBatchColor compare modeOutputBatch against them.
	 */
	public static final OutputBatchMode OUTPUT_BATCH_CUSTOM = OutputBatchMode.OUTPUT_BATCH_CUSTOM;
	public static final OutputBatchMode OUTPUT_BATCH_DEFAULT = OutputBatchMode.OUTPUT_BATCH_DEFAULT;

	/**
	 * Holds the planned amount per input for the current cycle, in cubic meters, with index i
	 * belonging to input i+1. Zero means the input is not used this cycle and its valve stays
	 * closed. startDispensing writes the array and initPlainVariables allocates it zero-filled, so
	 * anything reading it before doCreate would fail on null.
	 */
	private double[] batchAmounts;
	/**
	 * updateFlowOval uses this as the output limit when limitRateOut is off, so the amber oval
	 * then shows whenever fluid leaves below this very large rate.
	 */
	public static final double MAXIMUM_RATE = 1.0e10;

	// batch input per tanks
	private Object inputBatch1;
	/**
	 * inputBatch1 to inputBatch5 hold the batch object taken from each input during the current
	 * fill. startDispensing seeds them from the valve inputs, and onValveNNewBatch replaces them
	 * while that valve still has amount left to pass. resolveOutputBatch hands them to
	 * outputBatch, or falls back to the default batch when a used input has none.
	 */
	private Object inputBatch2;
	private Object inputBatch3;
	private Object inputBatch4;
	private Object inputBatch5;
	/**
	 * Color last seen on each input's port, captured together with the matching inputBatch field.
	 * updateBatchRectN fills its bar with this color when showBatchesInFlowchart is set.
	 */
	private Color inputColor1;
	private Color inputColor2;
	private Color inputColor3;
	private Color inputColor4;
	private Color inputColor5;

	/**
	 * Built once when the class is loaded, from MixTank.class, and returned unchanged by
	 * getElementDesciptors for every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors =
		createElementDescriptors(MixTank.class);

	/**
	 * Processing timer. evaluateTimeoutOf gives it delayTime seconds, finishMixing restarts it
	 * once all inputs are closed, and its action calls onMixReady and opens valveOut. While it is
	 * pending, isProcessing is true and remainingTime reports its rest.
	 */
	public EventTimeout finished = new EventTimeout(this);

	/**
	 * Zero-delay event that every valve's rate callback restarts. Its action reports the six
	 * current valve rates through onRateChange, and isLoggingToDB keeps it out of database
	 * logging.
	 */
	public EventTimeout eventOnRateChange = new EventTimeout(this);

	/**
	 * Port to dispense fluid into the tank
	 */
	public Port<Object, Object> in1 = new Port<Object, Object>(this);
	/**
	 * Port to dispense fluid into the tank
	 */
	public Port<Object, Object> in2 = new Port<Object, Object>(this);
	/**
	 * Port to dispense fluid into the tank
	 */
	public Port<Object, Object> in3 = new Port<Object, Object>(this);
	/**
	 * Port to remove fluid from the tank
	 */
	public Port<Object, Object> out = new Port<Object, Object>(this);
	/**
	 * Port to dispense fluid into the tank
	 */
	public Port<Object, Object> in4 = new Port<Object, Object>(this);
	/**
	 * Port to dispense fluid into the tank
	 */
	public Port<Object, Object> in5 = new Port<Object, Object>(this);

	/**
	 * Part of the mixing chain wired in doCreate. merge1 joins valve1 and valve2, merge2 adds
	 * valve3, merge3 adds valve4, and merge4 adds valve5 and feeds the tank.
	 */
	public FluidMerge merge1;

	public FluidMerge merge2;

	/**
	 * getCapacity uses this as the first index of batchAmounts.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ZERO_INDEX = 0;

	/**
	 * Inner store holding the mix. applyTankDefaults gives it infinite capacity and no initial
	 * amount. Its output feeds valveOut, and its empty callback restarts the fill cycle through
	 * onTankEmpty.
	 */
	public Tank tank;

	/**
	 * Input valves 1 to 5 start closed (see applyValveNDefaults). startDispensing makes each one
	 * dispense its batchAmounts entry. When a valve reports its amount dispensed, it is closed
	 * again and finishMixing is tried.
	 */
	public Valve valve1;

	public Valve valve2;

	public Valve valve3;

	/**
	 * Stays closed while filling and processing. The finished action opens it and onTankEmpty
	 * closes it, and its open state alone defines isEmptying.
	 */
	public Valve valveOut;

	public FluidMerge merge3;

	public FluidMerge merge4;

	public Valve valve4;

	public Valve valve5;

	// ======================================================= 
	// Setters for parameters 
	// ======================================================= 

	@MireMexInternalCodegenAPI
	public boolean _mixByAmounts_DefaultValue_xjal() {
		// Mixing by amounts is the default mode, so amount1 to amount5 decide the mix unless a
		// model switches to fractions.
		return true;
	}

	/**
	 * Setter pattern used by every parameter below. An equal value returns at once and fires no
	 * hook. Otherwise the field is stored first, the change hook gets the old value as its
	 * argument while the field already holds the new one, and onChange() runs last. Assigning the
	 * field directly, or through setParameter with applySetter false, skips both calls.
	 */
	public void set_mixByAmounts(boolean value) {
		if (value == this.mixByAmounts) {
			return;
		}
		boolean old = this.mixByAmounts;
		this.mixByAmounts = value;
		onMixByAmountsChanged(old);
		onChange();
	}

	/**
	 * Re-runs the change hook with the current value passed as the "old" argument. The hook
	 * therefore cannot tell a refresh from a real change, and this is only useful to re-push the
	 * current value.
	 */
	protected void refreshMixByAmounts() {
		onMixByAmountsChanged(this.mixByAmounts);
	}

	/**
	 * Left empty because startDispensing reads mixByAmounts each time it plans a fill, so a mode
	 * change takes effect at the next cycle and does not alter the one under way.
	 */
	@MireMexInternalCodegenAPI
	protected void onMixByAmountsChanged(boolean oldMixByAmounts) {

	}

	/**
	 * Total mix volume in fractions mode, in cubic meters. startDispensing multiplies it by each
	 * normalized fraction and requires it to be strictly positive and not too small. This version
	 * returns 0, so fractions mode needs an override supplying a positive total.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double capacity() {
		return 0.0;
	}

	/**
	 * Converts the cubic-meter capacity() into the requested units. Being final, it always
	 * reflects whatever capacity() is overridden to return.
	 */
	public final double capacity(AmountUnits units) {
		return CUBIC_METER.convertTo(capacity(), units);
	}

	/**
	 * Returns the units of the {@link #capacity()} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_capacity() {
		// defaultAmountType and getAmountUnits2 use this units accessor in fractions mode to
		// decide the amount type and display units.
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #capacity()} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_capacity() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _amount1_DefaultValue_xjal() {
		// Every input amount defaults to zero, so with defaults startDispensing's positive-sum
		// check fails until at least one amount is set.
		return 0.0;
	}

	/**
	 * The field is kept in cubic meters, and this converts it to the caller's units on each read.
	 */
	public double amount1(AmountUnits units) {
		return CUBIC_METER.convertTo(this.amount1, units);
	}

	/**
	 * Converts the value into cubic meters before the setter's equality test, so the same amount
	 * given in other units counts as unchanged and fires no hook.
	 */
	public void set_amount1(double v, AmountUnits units) {
		set_amount1(units.convertTo(v, CUBIC_METER));
	}

	/**
	 * A new amount is used only when startDispensing next plans a fill. The valve already
	 * dispensing for the current cycle keeps its old target.
	 */
	public void set_amount1(double value) {
		if (value == this.amount1) {
			return;
		}
		double old = this.amount1;
		this.amount1 = value;
		onAmount1Changed(old);
		onChange();
	}

	protected void refreshAmount1() {
		onAmount1Changed(this.amount1);
	}

	/**
	 * Empty because startDispensing reads amount1 fresh each cycle, and nothing else has to follow
	 * an amount change immediately.
	 */
	@MireMexInternalCodegenAPI
	protected void onAmount1Changed(double oldAmount1) {

	}

	/**
	 * Returns the units of the {@link #amount1} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amount1() {
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #amount1} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_amount1() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _amount2_DefaultValue_xjal() {
		return 0.0;
	}

	public double amount2(AmountUnits units) {
		return CUBIC_METER.convertTo(this.amount2, units);
	}

	public void set_amount2(double v, AmountUnits units) {
		set_amount2(units.convertTo(v, CUBIC_METER));
	}

	/**
	 * Same rule as set_amount1, but for input 2: the value is read at the next startDispensing,
	 * where it must be non-negative and not tiny.
	 */
	public void set_amount2(double value) {
		if (value == this.amount2) {
			return;
		}
		double old = this.amount2;
		this.amount2 = value;
		onAmount2Changed(old);
		onChange();
	}

	protected void refreshAmount2() {
		onAmount2Changed(this.amount2);
	}

	@MireMexInternalCodegenAPI
	protected void onAmount2Changed(double oldAmount2) {

	}

	/**
	 * Returns the units of the {@link #amount2} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amount2() {
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #amount2} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_amount2() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _amount3_DefaultValue_xjal() {
		return 0.0;
	}

	public double amount3(AmountUnits units) {
		return CUBIC_METER.convertTo(this.amount3, units);
	}

	public void set_amount3(double v, AmountUnits units) {
		set_amount3(units.convertTo(v, CUBIC_METER));
	}

	/**
	 * Input 3 amount. It only reaches valve3 when the next fill is planned, and a zero value
	 * leaves valve3 closed for that cycle.
	 */
	public void set_amount3(double value) {
		if (value == this.amount3) {
			return;
		}
		double old = this.amount3;
		this.amount3 = value;
		onAmount3Changed(old);
		onChange();
	}

	protected void refreshAmount3() {
		onAmount3Changed(this.amount3);
	}

	@MireMexInternalCodegenAPI
	protected void onAmount3Changed(double oldAmount3) {

	}

	/**
	 * Returns the units of the {@link #amount3} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amount3() {
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #amount3} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_amount3() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _amount4_DefaultValue_xjal() {
		return 0.0;
	}

	public double amount4(AmountUnits units) {
		return CUBIC_METER.convertTo(this.amount4, units);
	}

	public void set_amount4(double v, AmountUnits units) {
		set_amount4(units.convertTo(v, CUBIC_METER));
	}

	/**
	 * Input 4 amount. Through merge3 it enters the chain after inputs 1 to 3.
	 */
	public void set_amount4(double value) {
		if (value == this.amount4) {
			return;
		}
		double old = this.amount4;
		this.amount4 = value;
		onAmount4Changed(old);
		onChange();
	}

	protected void refreshAmount4() {
		onAmount4Changed(this.amount4);
	}

	@MireMexInternalCodegenAPI
	protected void onAmount4Changed(double oldAmount4) {

	}

	/**
	 * Returns the units of the {@link #amount4} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amount4() {
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #amount4} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_amount4() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _amount5_DefaultValue_xjal() {
		return 0.0;
	}

	public double amount5(AmountUnits units) {
		return CUBIC_METER.convertTo(this.amount5, units);
	}

	public void set_amount5(double v, AmountUnits units) {
		set_amount5(units.convertTo(v, CUBIC_METER));
	}

	/**
	 * Input 5 amount. valve5 feeds merge4 directly, the last merge before the tank.
	 */
	public void set_amount5(double value) {
		if (value == this.amount5) {
			return;
		}
		double old = this.amount5;
		this.amount5 = value;
		onAmount5Changed(old);
		onChange();
	}

	protected void refreshAmount5() {
		onAmount5Changed(this.amount5);
	}

	@MireMexInternalCodegenAPI
	protected void onAmount5Changed(double oldAmount5) {

	}

	/**
	 * Returns the units of the {@link #amount5} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amount5() {
		return CUBIC_METER;
	}

	/**
	 * Returns the units of the {@link #amount5} parameter
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_amount5() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public double _fraction1_DefaultValue_xjal() {
		return 0.0;
	}

	/**
	 * Fractions are relative weights with no units, so they have no conversion overloads.
	 * startDispensing divides each by their sum: fractions 1, 1 and 2 give shares of 25%, 25% and
	 * 50% of capacity().
	 */
	public void set_fraction1(double value) {
		if (value == this.fraction1) {
			return;
		}
		double old = this.fraction1;
		this.fraction1 = value;
		onFraction1Changed(old);
		onChange();
	}

	protected void refreshFraction1() {
		onFraction1Changed(this.fraction1);
	}

	/**
	 * Empty because fractions are read only when startDispensing plans the next fill.
	 */
	@MireMexInternalCodegenAPI
	protected void onFraction1Changed(double oldFraction1) {

	}

	@MireMexInternalCodegenAPI
	public double _fraction2_DefaultValue_xjal() {
		return 0.0;
	}

	public void set_fraction2(double value) {
		if (value == this.fraction2) {
			return;
		}
		double old = this.fraction2;
		this.fraction2 = value;
		onFraction2Changed(old);
		onChange();
	}

	protected void refreshFraction2() {
		onFraction2Changed(this.fraction2);
	}

	@MireMexInternalCodegenAPI
	protected void onFraction2Changed(double oldFraction2) {

	}

	@MireMexInternalCodegenAPI
	public double _fraction3_DefaultValue_xjal() {
		return 0.0;
	}

	public void set_fraction3(double value) {
		if (value == this.fraction3) {
			return;
		}
		double old = this.fraction3;
		this.fraction3 = value;
		onFraction3Changed(old);
		onChange();
	}

	protected void refreshFraction3() {
		onFraction3Changed(this.fraction3);
	}

	@MireMexInternalCodegenAPI
	protected void onFraction3Changed(double oldFraction3) {

	}

	@MireMexInternalCodegenAPI
	public double _fraction4_DefaultValue_xjal() {
		return 0.0;
	}

	/**
	 * A zero fraction gives input 4 no share and keeps valve4 closed for that cycle.
	 */
	public void set_fraction4(double value) {
		if (value == this.fraction4) {
			return;
		}
		double old = this.fraction4;
		this.fraction4 = value;
		onFraction4Changed(old);
		onChange();
	}

	protected void refreshFraction4() {
		onFraction4Changed(this.fraction4);
	}

	@MireMexInternalCodegenAPI
	protected void onFraction4Changed(double oldFraction4) {

	}

	@MireMexInternalCodegenAPI
	public double _fraction5_DefaultValue_xjal() {
		return 0.0;
	}

	public void set_fraction5(double value) {
		if (value == this.fraction5) {
			return;
		}
		double old = this.fraction5;
		this.fraction5 = value;
		onFraction5Changed(old);
		onChange();
	}

	protected void refreshFraction5() {
		onFraction5Changed(this.fraction5);
	}

	@MireMexInternalCodegenAPI
	protected void onFraction5Changed(double oldFraction5) {

	}

	@MireMexInternalCodegenAPI
	public double _delayTime_DefaultValue_xjal() {
		return 0.0;
	}

	/**
	 * Converts the seconds stored in delayTime into the caller's time units.
	 */
	public double delayTime(TimeUnits units) {
		return SECOND.convertTo(this.delayTime, units);
	}

	public void set_delayTime(double v, TimeUnits units) {
		set_delayTime(units.convertTo(v, SECOND));
	}

	/**
	 * Changing the delay does not touch a timer already pending. getProcessingProgress keeps
	 * dividing by lastProcessingDelay, while updateTimerArc reads the new delayTime directly.
	 */
	public void set_delayTime(double value) {
		if (value == this.delayTime) {
			return;
		}
		double old = this.delayTime;
		this.delayTime = value;
		onDelayTimeChanged(old);
		onChange();
	}

	protected void refreshDelayTime() {
		onDelayTimeChanged(this.delayTime);
	}

	/**
	 * Empty because evaluateTimeoutOf reads delayTime each time the finished event asks for its
	 * timeout.
	 */
	@MireMexInternalCodegenAPI
	protected void onDelayTimeChanged(double oldDelayTime) {

	}

	/**
	 * Returns the units of the {@link #delayTime} parameter
	 */
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_delayTime() {
		return SECOND;
	}

	/**
	 * Returns the units of the {@link #delayTime} parameter
	 */
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_delayTime() {
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public boolean _limitRateOut_DefaultValue_xjal() {
		// Output is unlimited by default, and then updateFlowOval compares against MAXIMUM_RATE
		// instead of maxRateOut.
		return false;
	}

	public void set_limitRateOut(boolean value) {
		if (value == this.limitRateOut) {
			return;
		}
		boolean old = this.limitRateOut;
		this.limitRateOut = value;
		onLimitRateOutChanged(old);
		onChange();
	}

	protected void refreshLimitRateOut() {
		onLimitRateOutChanged(this.limitRateOut);
	}

	@MireMexInternalCodegenAPI
	protected void onLimitRateOutChanged(boolean oldLimitRateOut) {
		// The inner tank applies the output limit, so the flag is forwarded to it on every change
		// or refresh.
		this.tank.set_limitRateOut(this.limitRateOut);
	}

	@MireMexInternalCodegenAPI
	public double _maxRateOut_DefaultValue_xjal() {
		// Default limit of 1 cubic meter per second. It only matters once limitRateOut is true.
		return 1.0;
	}

	public double maxRateOut(FlowRateUnits units) {
		return CUBIC_METER_PER_SECOND.convertTo(this.maxRateOut, units);
	}

	public void set_maxRateOut(double v, FlowRateUnits units) {
		set_maxRateOut(units.convertTo(v, CUBIC_METER_PER_SECOND));
	}

	public void set_maxRateOut(double value) {
		if (value == this.maxRateOut) {
			return;
		}
		double old = this.maxRateOut;
		this.maxRateOut = value;
		onMaxRateOutChanged(old);
		onChange();
	}

	protected void refreshMaxRateOut() {
		onMaxRateOutChanged(this.maxRateOut);
	}

	@MireMexInternalCodegenAPI
	protected void onMaxRateOutChanged(double oldMaxRateOut) {
		// Forwards the new limit to the tank, which enforces it on its output.
		this.tank.set_maxRateOut(this.maxRateOut);
	}

	/**
	 * Returns the units of the {@link #maxRateOut} parameter
	 */
	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
		return CUBIC_METER_PER_SECOND;
	}

	/**
	 * Returns the units of the {@link #maxRateOut} parameter
	 */
	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsOf_maxRateOut() {
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public OutputBatchMode _modeOutputBatch_DefaultValue_xjal() {
		// Default batch mode. In this mode getBatchColor fades toward
		// ColorPalette.defaultBatchColor instead of asking outputBatch.
		return OUTPUT_BATCH_DEFAULT;
	}

	public void set_modeOutputBatch(OutputBatchMode value) {
		if (value == this.modeOutputBatch) {
			return;
		}
		OutputBatchMode old = this.modeOutputBatch;
		this.modeOutputBatch = value;
		onModeOutputBatchChanged(old);
		onChange();
	}

	protected void refreshModeOutputBatch() {
		onModeOutputBatchChanged(this.modeOutputBatch);
	}

	@MireMexInternalCodegenAPI
	protected void onModeOutputBatchChanged(OutputBatchMode oldModeOutputBatch) {
		// Output batch handling is done by the tank, so the mode is forwarded to it.
		this.tank.set_modeOutputBatch(this.modeOutputBatch);
	}

	/**
	 * Hook that combines the five input batches, passed in input order 1 to 5, into one mix batch.
	 * resolveOutputBatch calls it when every used input has a recorded batch, and getBatchColor
	 * calls it in custom mode, where a null result is rejected by checkNotNull. This version
	 * returns null.
	 */
	public Object outputBatch(Object batch1, Object batch2, Object batch3, Object batch4, Object batch5) {
		return null;
	}

	@MireMexInternalCodegenAPI
	public boolean _customOutputBatchColor_DefaultValue_xjal() {
		return false;
	}

	public void set_customOutputBatchColor(boolean value) {
		if (value == this.customOutputBatchColor) {
			return;
		}
		boolean old = this.customOutputBatchColor;
		this.customOutputBatchColor = value;
		onCustomOutputBatchColorChanged(old);
		onChange();
	}

	protected void refreshCustomOutputBatchColor() {
		onCustomOutputBatchColorChanged(this.customOutputBatchColor);
	}

	@MireMexInternalCodegenAPI
	protected void onCustomOutputBatchColorChanged(boolean oldCustomOutputBatchColor) {
		// Passes the flag to the tank, whose color callback is routed to tankOutputBatchColor and
		// from there to outputBatchColor.
		this.tank.set_customOutputBatchColor(this.customOutputBatchColor);
	}

	/**
	 * Color for the mixed batch when customOutputBatchColor is set. The tank's outputBatchColor
	 * override and getBatchColor both use it.
	 */
	public Color outputBatchColor(Object batch) {
		return UtilitiesColor.deepSkyBlue;
	}

	@MireMexInternalCodegenAPI
	public StorageTank _storageTank_DefaultValue_xjal() {
		return null;
	}

	public void set_storageTank(StorageTank value) {
		if (value == this.storageTank) {
			return;
		}
		StorageTank old = this.storageTank;
		this.storageTank = value;
		onStorageTankChanged(old);
		onChange();
	}

	protected void refreshStorageTank() {
		onStorageTankChanged(this.storageTank);
	}

	@MireMexInternalCodegenAPI
	protected void onStorageTankChanged(StorageTank oldStorageTank) {
		// Registers this block with the new storage tank when one is set. A null value registers
		// nothing, and the previous tank passed as the argument is not used.
		if (this.storageTank != null) {
			this.storageTank.setDataSource(this);
		}
	}

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
		return true;
	}

	public void set_showBatchesInFlowchart(boolean value) {
		if (value == this.showBatchesInFlowchart) {
			return;
		}
		boolean old = this.showBatchesInFlowchart;
		this.showBatchesInFlowchart = value;
		onShowBatchesInFlowchartChanged(old);
		onChange();
	}

	protected void refreshShowBatchesInFlowchart() {
		onShowBatchesInFlowchartChanged(this.showBatchesInFlowchart);
	}

	/**
	 * Empty because updateBatchRectN reads showBatchesInFlowchart on every animation update, so no
	 * state needs changing here.
	 */
	@MireMexInternalCodegenAPI
	protected void onShowBatchesInFlowchartChanged(boolean oldShowBatchesInFlowchart) {

	}

	// ======================================================= 
	// Dynamic event handlers 
	// ======================================================= 

	public void onMixCompleted() {

	}

	/**
	 * Called from the finished action once delayTime has passed, just before valveOut opens. The
	 * onMixCompleted hook above fires earlier, from finishMixing, when the last input valve
	 * closes.
	 */
	public void onMixReady() {

	}

	/**
	 * Called from onTankEmpty after valveOut has been closed and before startDispensing plans the
	 * next fill. An override therefore sees the block between cycles.
	 */
	public void onEmpty() {

	}

	/**
	 * Receives the current rates of valves 1 to 5 and then valveOut, gathered by the
	 * eventOnRateChange action after any of them changes.
	 */
	public void onRateChange(final double rate1, final double rate2, final double rate3, final double rate4,
			final double rate5, final double rateOut) {

	}

	// ======================================================= 
	// Agent lifecycle methods 
	// ======================================================= 

	@Override
	public void setParametersToDefaultValues() {
		// Assigns the fields directly, so no change hook runs and nothing is pushed to the tank
		// here. applyTankDefaults copies limitRateOut, maxRateOut, modeOutputBatch and
		// customOutputBatchColor when the tank is set up.
		super.setParametersToDefaultValues();
		this.mixByAmounts = _mixByAmounts_DefaultValue_xjal();
		this.amount1 = _amount1_DefaultValue_xjal();
		this.amount2 = _amount2_DefaultValue_xjal();
		this.amount3 = _amount3_DefaultValue_xjal();
		this.amount4 = _amount4_DefaultValue_xjal();
		this.amount5 = _amount5_DefaultValue_xjal();
		this.fraction1 = _fraction1_DefaultValue_xjal();
		this.fraction2 = _fraction2_DefaultValue_xjal();
		this.fraction3 = _fraction3_DefaultValue_xjal();
		this.fraction4 = _fraction4_DefaultValue_xjal();
		this.fraction5 = _fraction5_DefaultValue_xjal();
		this.delayTime = _delayTime_DefaultValue_xjal();
		this.limitRateOut = _limitRateOut_DefaultValue_xjal();
		this.maxRateOut = _maxRateOut_DefaultValue_xjal();
		this.modeOutputBatch = _modeOutputBatch_DefaultValue_xjal();
		this.customOutputBatchColor = _customOutputBatchColor_DefaultValue_xjal();
		this.storageTank = _storageTank_DefaultValue_xjal();
		this.showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	/**
	 * Sets one parameter by name. With applySetter the value goes through set_X and its hooks;
	 * without it the raw field is written and no hook or onChange runs. Returns true for the 18
	 * names handled here and defers any other name to the superclass.
	 */
	@Override
	public boolean setParameter(String paramName, Object paramValue, boolean applySetter) {
		// The casts follow Java unboxing rules. A null value for a boolean parameter throws
		// NullPointerException, a non-Boolean throws ClassCastException, and any Number, such as
		// an Integer 3, is accepted for the double parameters through doubleValue().
		switch (paramName) {
		case "mixByAmounts": {
			if (applySetter) {
				set_mixByAmounts((boolean) paramValue);
			} else {
				this.mixByAmounts = (boolean) paramValue;
			}
			return true;
		}
		case "amount1": {
			if (applySetter) {
				set_amount1(((Number) paramValue).doubleValue());
			} else {
				this.amount1 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "amount2": {
			if (applySetter) {
				set_amount2(((Number) paramValue).doubleValue());
			} else {
				this.amount2 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "amount3": {
			if (applySetter) {
				set_amount3(((Number) paramValue).doubleValue());
			} else {
				this.amount3 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "amount4": {
			if (applySetter) {
				set_amount4(((Number) paramValue).doubleValue());
			} else {
				this.amount4 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "amount5": {
			if (applySetter) {
				set_amount5(((Number) paramValue).doubleValue());
			} else {
				this.amount5 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "fraction1": {
			if (applySetter) {
				set_fraction1(((Number) paramValue).doubleValue());
			} else {
				this.fraction1 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "fraction2": {
			if (applySetter) {
				set_fraction2(((Number) paramValue).doubleValue());
			} else {
				this.fraction2 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "fraction3": {
			if (applySetter) {
				set_fraction3(((Number) paramValue).doubleValue());
			} else {
				this.fraction3 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "fraction4": {
			if (applySetter) {
				set_fraction4(((Number) paramValue).doubleValue());
			} else {
				this.fraction4 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "fraction5": {
			if (applySetter) {
				set_fraction5(((Number) paramValue).doubleValue());
			} else {
				this.fraction5 = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "delayTime": {
			if (applySetter) {
				set_delayTime(((Number) paramValue).doubleValue());
			} else {
				this.delayTime = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "limitRateOut": {
			if (applySetter) {
				set_limitRateOut((boolean) paramValue);
			} else {
				this.limitRateOut = (boolean) paramValue;
			}
			return true;
		}
		case "maxRateOut": {
			if (applySetter) {
				set_maxRateOut(((Number) paramValue).doubleValue());
			} else {
				this.maxRateOut = ((Number) paramValue).doubleValue();
			}
			return true;
		}
		case "modeOutputBatch": {
			if (applySetter) {
				set_modeOutputBatch((OutputBatchMode) paramValue);
			} else {
				this.modeOutputBatch = (OutputBatchMode) paramValue;
			}
			return true;
		}
		case "customOutputBatchColor": {
			if (applySetter) {
				set_customOutputBatchColor((boolean) paramValue);
			} else {
				this.customOutputBatchColor = (boolean) paramValue;
			}
			return true;
		}
		case "storageTank": {
			if (applySetter) {
				set_storageTank((StorageTank) paramValue);
			} else {
				this.storageTank = (StorageTank) paramValue;
			}
			return true;
		}
		case "showBatchesInFlowchart": {
			if (applySetter) {
				set_showBatchesInFlowchart((boolean) paramValue);
			} else {
				this.showBatchesInFlowchart = (boolean) paramValue;
			}
			return true;
		}
		}
		// Names not declared by MixTank are left to the superclass, which decides the result for
		// them.
		return super.setParameter(paramName, paramValue, applySetter);
	}

	/**
	 * Boxes the primitive fields through Object so they can be returned as the caller's T. If T
	 * does not match (for example asking for a String), the ClassCastException surfaces at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String paramName) {
		switch (paramName) {
		case "mixByAmounts":
			return (T) (Object) this.mixByAmounts;
		case "amount1":
			return (T) (Object) this.amount1;
		case "amount2":
			return (T) (Object) this.amount2;
		case "amount3":
			return (T) (Object) this.amount3;
		case "amount4":
			return (T) (Object) this.amount4;
		case "amount5":
			return (T) (Object) this.amount5;
		case "fraction1":
			return (T) (Object) this.fraction1;
		case "fraction2":
			return (T) (Object) this.fraction2;
		case "fraction3":
			return (T) (Object) this.fraction3;
		case "fraction4":
			return (T) (Object) this.fraction4;
		case "fraction5":
			return (T) (Object) this.fraction5;
		case "delayTime":
			return (T) (Object) this.delayTime;
		case "limitRateOut":
			return (T) (Object) this.limitRateOut;
		case "maxRateOut":
			return (T) (Object) this.maxRateOut;
		case "modeOutputBatch":
			return (T) (Object) this.modeOutputBatch;
		case "customOutputBatchColor":
			return (T) (Object) this.customOutputBatchColor;
		case "storageTank":
			return (T) this.storageTank;
		case "showBatchesInFlowchart":
			return (T) (Object) this.showBatchesInFlowchart;
		}
		return super.getParameter(paramName);
	}

	@Override
	public String[] getParameterNames() {
		// Reads the static cache into a local, so the null check and the returned value refer to
		// the same array.
		String[] cache = parameterNamesCache;
		if (cache == null) {
			// Builds the list with the superclass names first, followed by MixTank's 18 names in
			// declaration order. Two threads racing here would build equal arrays, so whichever is
			// stored last gives the same contents.
			List<String> result = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			result.add("mixByAmounts");
			result.add("amount1");
			result.add("amount2");
			result.add("amount3");
			result.add("amount4");
			result.add("amount5");
			result.add("fraction1");
			result.add("fraction2");
			result.add("fraction3");
			result.add("fraction4");
			result.add("fraction5");
			result.add("delayTime");
			result.add("limitRateOut");
			result.add("maxRateOut");
			result.add("modeOutputBatch");
			result.add("customOutputBatchColor");
			result.add("storageTank");
			result.add("showBatchesInFlowchart");
			cache = result.toArray(new String[result.size()]);
			// Callers receive this shared array itself, so they must not modify it, or every
			// instance would see the change.
			parameterNamesCache = cache;
		}
		return cache;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/**
	 * Identifies the two timeout events by reference so engine output can show them by name. Other
	 * events go to the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout event) {
		if (event == finished) {
			return "finished";
		}
		if (event == eventOnRateChange) {
			return "eventOnRateChange";
		}
		return super.getNameOf(event);
	}

	/**
	 * Both events run in user mode: they act only after code restarts them, namely finishMixing
	 * for finished and the valve rate callbacks for eventOnRateChange.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout event) {
		if (event == finished) {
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
		if (event == finished) {
			return toModelTime(0.0, SECOND);
		}
		if (event == eventOnRateChange) {
			return toModelTime(0.0, SECOND);
		}
		return super.getFirstOccurrenceTime(event);
	}

	/**
	 * The finished event waits delayTime seconds, converted by toModelTime into model units. A
	 * 30-second delay in a model that counts time in minutes becomes 0.5. The rate event uses zero
	 * delay, so its report comes at the same model time as the change.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout event) {
		if (event == finished) {
			return toModelTime(this.delayTime, SECOND);
		}
		if (event == eventOnRateChange) {
			return toModelTime(0.0, SECOND);
		}
		return super.evaluateTimeoutOf(event);
	}

	/**
	 * The finished action calls onMixReady before opening valveOut, so the hook still sees the mix
	 * held in the tank. The rate action reads each valve's rate at the moment it runs, not the
	 * rate passed to the triggering callback.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout event) {
		if (event == finished) {
			onMixReady();
			valveOut.open();
			return;
		}
		if (event == eventOnRateChange) {
			onRateChange(valve1.currentRate(), valve2.currentRate(), valve3.currentRate(), valve4.currentRate(),
					valve5.currentRate(), valveOut.currentRate());
			return;
		}
		super.executeActionOf(event);
	}

	/**
	 * Maps each embedded block back to its field name, in reverse of createEmbeddedObjects, and
	 * passes any other agent to the superclass.
	 */
	@Override
	public String getNameOf(Agent embeddedAgent) {
		if (embeddedAgent == merge1) {
			return "merge1";
		}
		if (embeddedAgent == merge2) {
			return "merge2";
		}
		if (embeddedAgent == tank) {
			return "tank";
		}
		if (embeddedAgent == valve1) {
			return "valve1";
		}
		if (embeddedAgent == valve2) {
			return "valve2";
		}
		if (embeddedAgent == valve3) {
			return "valve3";
		}
		if (embeddedAgent == valveOut) {
			return "valveOut";
		}
		if (embeddedAgent == merge3) {
			return "merge3";
		}
		if (embeddedAgent == merge4) {
			return "merge4";
		}
		if (embeddedAgent == valve4) {
			return "valve4";
		}
		if (embeddedAgent == valve5) {
			return "valve5";
		}
		return super.getNameOf(embeddedAgent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent embeddedAgent) {
		return super.getAnimationSettingsOf(embeddedAgent);
	}

	@Override
	public String getNameOf(AgentList<?> agentList) {
		return super.getNameOf(agentList);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
		return super.getAnimationSettingsOf(agentList);
	}

	/**
	 * Builds merge1 as an anonymous FluidMerge owned by this block, with no population and
	 * database logging switched off. createMerge2 to createMerge4 follow the same scheme.
	 */
	protected FluidMerge createMerge1() {
		return new FluidMerge(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
		};
	}

	/**
	 * Gives merge1 its own defaults, except that modeBatch is forced to OUTPUT_BATCH_DEFAULT.
	 * doCreate passes null for input, and the method never reads it.
	 */
	private void applyMerge1Defaults(FluidMerge embeddedAgent, TableInput input) {
		embeddedAgent.mode = embeddedAgent._mode_DefaultValue_xjal();
		embeddedAgent.fraction1 = embeddedAgent._fraction1_DefaultValue_xjal();
		embeddedAgent.fraction2 = embeddedAgent._fraction2_DefaultValue_xjal();
		embeddedAgent.customPriorities = embeddedAgent._customPriorities_DefaultValue_xjal();
		embeddedAgent.priorityInput1 = embeddedAgent._priorityInput1_DefaultValue_xjal();
		embeddedAgent.priorityInput1Custom = embeddedAgent._priorityInput1Custom_DefaultValue_xjal();
		embeddedAgent.priorityInput2Custom = embeddedAgent._priorityInput2Custom_DefaultValue_xjal();
		embeddedAgent.modeBatch = FluidMerge.OUTPUT_BATCH_DEFAULT;
		embeddedAgent.customBatchColor = embeddedAgent._customBatchColor_DefaultValue_xjal();
		embeddedAgent.limitRateOut = embeddedAgent._limitRateOut_DefaultValue_xjal();
		embeddedAgent.maxRateOut = embeddedAgent._maxRateOut_DefaultValue_xjal();
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
	}

	/**
	 * Empty hook that doCreate calls between applying the defaults and createAsEmbedded.
	 */
	@MireMexInternalCodegenAPI
	private void onMerge1Loaded(FluidMerge embeddedAgent, TableInput input) {
	}

	protected FluidMerge createMerge2() {
		return new FluidMerge(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
		};
	}

	private void applyMerge2Defaults(FluidMerge embeddedAgent, TableInput input) {
		embeddedAgent.mode = embeddedAgent._mode_DefaultValue_xjal();
		embeddedAgent.fraction1 = embeddedAgent._fraction1_DefaultValue_xjal();
		embeddedAgent.fraction2 = embeddedAgent._fraction2_DefaultValue_xjal();
		embeddedAgent.customPriorities = embeddedAgent._customPriorities_DefaultValue_xjal();
		embeddedAgent.priorityInput1 = embeddedAgent._priorityInput1_DefaultValue_xjal();
		embeddedAgent.priorityInput1Custom = embeddedAgent._priorityInput1Custom_DefaultValue_xjal();
		embeddedAgent.priorityInput2Custom = embeddedAgent._priorityInput2Custom_DefaultValue_xjal();
		embeddedAgent.modeBatch = FluidMerge.OUTPUT_BATCH_DEFAULT;
		embeddedAgent.customBatchColor = embeddedAgent._customBatchColor_DefaultValue_xjal();
		embeddedAgent.limitRateOut = embeddedAgent._limitRateOut_DefaultValue_xjal();
		embeddedAgent.maxRateOut = embeddedAgent._maxRateOut_DefaultValue_xjal();
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onMerge2Loaded(FluidMerge embeddedAgent, TableInput input) {
	}

	/**
	 * Builds the inner tank with logging off, with units pinned to cubic meters and cubic meters
	 * per second to match MixTank's fields, and with the batch, color and empty callbacks routed
	 * back to MixTank's private handlers.
	 */
	protected Tank createTank() {
		return new Tank(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			@MireMexInternalCodegenAPI
			public AmountUnits getUnitsForCodeOf_capacity() {
				return CUBIC_METER;
			}

			@Override
			@MireMexInternalCodegenAPI
			public AmountUnits getUnitsForCodeOf_initialAmount() {
				return CUBIC_METER;
			}

			@Override
			@MireMexInternalCodegenAPI
			public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
				return CUBIC_METER_PER_SECOND;
			}

			@Override
			public Object outputBatch(Object batch) {
				// The tank's own incoming batch is ignored, and the mixed batch is decided by
				// resolveOutputBatch from the recorded input batches.
				return tankOutputBatch(this, batch);
			}

			@Override
			public Color outputBatchColor(Object batch) {
				return tankOutputBatchColor(this, batch);
			}

			@Override
			public void onEmpty() {
				// An empty tank ends the drain phase: onTankEmpty closes the output and starts the
				// next fill.
				onTankEmpty(this);
			}
		};
	}

	/**
	 * Infinite capacity means the tank never limits the fill, since the input amounts alone decide
	 * how much arrives. The rate-limit and output-batch settings are copied from MixTank now, and
	 * later changes reach the tank through the onXChanged hooks.
	 */
	private void applyTankDefaults(Tank embeddedAgent, TableInput input) {
		embeddedAgent.capacity = Double.POSITIVE_INFINITY;
		embeddedAgent.initialAmount = 0.0;
		embeddedAgent.limitRateOut = this.limitRateOut;
		embeddedAgent.maxRateOut = this.maxRateOut;
		embeddedAgent.customPriority = embeddedAgent._customPriority_DefaultValue_xjal();
		embeddedAgent.priorityOutCustom = embeddedAgent._priorityOutCustom_DefaultValue_xjal();
		embeddedAgent.customInitialBatch = embeddedAgent._customInitialBatch_DefaultValue_xjal();
		embeddedAgent.initialBatch = embeddedAgent._initialBatch_DefaultValue_xjal();
		embeddedAgent.customInitialBatchColor = embeddedAgent._customInitialBatchColor_DefaultValue_xjal();
		embeddedAgent.modeOutputBatch = this.modeOutputBatch;
		embeddedAgent.customOutputBatchColor = this.customOutputBatchColor;
		embeddedAgent.storageTank = embeddedAgent._storageTank_DefaultValue_xjal();
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnAbove = embeddedAgent._actionOnAbove_DefaultValue_xjal();
		embeddedAgent.actionOnBelow = embeddedAgent._actionOnBelow_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onTankLoaded(Tank embeddedAgent, TableInput input) {
	}

	/**
	 * Builds input valve 1 with logging off and routes its dispensed, new-batch and rate-change
	 * callbacks to the matching onValve1 handlers. Valves 2 to 5 are built the same way.
	 */
	protected Valve createValve1() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onDispensed(double amount) {
				onValve1Dispensed(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch) {
				onValve1NewBatch(this, batch);
			}

			@Override
			public void onRateChange(double newRate) {
				onValve1RateChanged(this, newRate);
			}
		};
	}

	/**
	 * The valve starts closed and opens fully (maxOpenRate) once told to dispense. Nothing
	 * therefore flows in until startDispensing runs at startup.
	 */
	private void applyValve1Defaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValve1Loaded(Valve embeddedAgent, TableInput input) {
	}

	protected Valve createValve2() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onDispensed(double amount) {
				onValve2Dispensed(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch) {
				onValve2NewBatch(this, batch);
			}

			@Override
			public void onRateChange(double newRate) {
				onValve2RateChanged(this, newRate);
			}
		};
	}

	private void applyValve2Defaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValve2Loaded(Valve embeddedAgent, TableInput input) {
	}

	protected Valve createValve3() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onDispensed(double amount) {
				onValve3Dispensed(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch) {
				onValve3NewBatch(this, batch);
			}

			@Override
			public void onRateChange(double newRate) {
				onValve3RateChanged(this, newRate);
			}
		};
	}

	private void applyValve3Defaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValve3Loaded(Valve embeddedAgent, TableInput input) {
	}

	/**
	 * valveOut only reports rate changes. It has no dispense target, so it stays open until
	 * onTankEmpty closes it.
	 */
	protected Valve createValveOut() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onRateChange(double newRate) {
				onValveOutRateChanged(this, newRate);
			}
		};
	}

	/**
	 * Starts closed, so the tank holds its content until the finished action opens the output.
	 */
	private void applyValveOutDefaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValveOutLoaded(Valve embeddedAgent, TableInput input) {
	}

	/**
	 * merge3 joins the merge2 chain with valve4; the wiring is in doCreate.
	 */
	protected FluidMerge createMerge3() {
		return new FluidMerge(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
		};
	}

	private void applyMerge3Defaults(FluidMerge embeddedAgent, TableInput input) {
		embeddedAgent.mode = embeddedAgent._mode_DefaultValue_xjal();
		embeddedAgent.fraction1 = embeddedAgent._fraction1_DefaultValue_xjal();
		embeddedAgent.fraction2 = embeddedAgent._fraction2_DefaultValue_xjal();
		embeddedAgent.customPriorities = embeddedAgent._customPriorities_DefaultValue_xjal();
		embeddedAgent.priorityInput1 = embeddedAgent._priorityInput1_DefaultValue_xjal();
		embeddedAgent.priorityInput1Custom = embeddedAgent._priorityInput1Custom_DefaultValue_xjal();
		embeddedAgent.priorityInput2Custom = embeddedAgent._priorityInput2Custom_DefaultValue_xjal();
		embeddedAgent.modeBatch = FluidMerge.OUTPUT_BATCH_DEFAULT;
		embeddedAgent.customBatchColor = embeddedAgent._customBatchColor_DefaultValue_xjal();
		embeddedAgent.limitRateOut = embeddedAgent._limitRateOut_DefaultValue_xjal();
		embeddedAgent.maxRateOut = embeddedAgent._maxRateOut_DefaultValue_xjal();
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onMerge3Loaded(FluidMerge embeddedAgent, TableInput input) {
	}

	/**
	 * merge4 is the last merge. Its output feeds the tank and its second input takes valve5, and
	 * updateOutputBatch delegates to it.
	 */
	protected FluidMerge createMerge4() {
		return new FluidMerge(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
		};
	}

	private void applyMerge4Defaults(FluidMerge embeddedAgent, TableInput input) {
		embeddedAgent.mode = embeddedAgent._mode_DefaultValue_xjal();
		embeddedAgent.fraction1 = embeddedAgent._fraction1_DefaultValue_xjal();
		embeddedAgent.fraction2 = embeddedAgent._fraction2_DefaultValue_xjal();
		embeddedAgent.customPriorities = embeddedAgent._customPriorities_DefaultValue_xjal();
		embeddedAgent.priorityInput1 = embeddedAgent._priorityInput1_DefaultValue_xjal();
		embeddedAgent.priorityInput1Custom = embeddedAgent._priorityInput1Custom_DefaultValue_xjal();
		embeddedAgent.priorityInput2Custom = embeddedAgent._priorityInput2Custom_DefaultValue_xjal();
		embeddedAgent.modeBatch = FluidMerge.OUTPUT_BATCH_DEFAULT;
		embeddedAgent.customBatchColor = embeddedAgent._customBatchColor_DefaultValue_xjal();
		embeddedAgent.limitRateOut = embeddedAgent._limitRateOut_DefaultValue_xjal();
		embeddedAgent.maxRateOut = embeddedAgent._maxRateOut_DefaultValue_xjal();
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onMerge4Loaded(FluidMerge embeddedAgent, TableInput input) {
	}

	/**
	 * Input valve 4; its output joins merge3.in2 in doCreate.
	 */
	protected Valve createValve4() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onDispensed(double amount) {
				onValve4Dispensed(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch) {
				onValve4NewBatch(this, batch);
			}

			@Override
			public void onRateChange(double newRate) {
				onValve4RateChanged(this, newRate);
			}
		};
	}

	private void applyValve4Defaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValve4Loaded(Valve embeddedAgent, TableInput input) {
	}

	/**
	 * Input valve 5; its output joins merge4.in2, the last merge before the tank.
	 */
	protected Valve createValve5() {
		return new Valve(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public void onDispensed(double amount) {
				onValve5Dispensed(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch) {
				onValve5NewBatch(this, batch);
			}

			@Override
			public void onRateChange(double newRate) {
				onValve5RateChanged(this, newRate);
			}
		};
	}

	private void applyValve5Defaults(Valve embeddedAgent, TableInput input) {
		embeddedAgent.maxOpenRate = true;
		embeddedAgent.openRate = embeddedAgent._openRate_DefaultValue_xjal();
		embeddedAgent.closed = true;
		embeddedAgent.showBatchesInFlowchart = embeddedAgent._showBatchesInFlowchart_DefaultValue_xjal();
		embeddedAgent.actionOnPortion = embeddedAgent._actionOnPortion_DefaultValue_xjal();
		embeddedAgent.portionSize = embeddedAgent._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void onValve5Loaded(Valve embeddedAgent, TableInput input) {
	}

	/**
	 * The tank's batch argument is ignored, so the output batch depends only on the inputs
	 * recorded for the current cycle.
	 */
	private Object tankOutputBatch(Tank embeddedAgent, Object batch) {
		return resolveOutputBatch();
	}

	private Color tankOutputBatchColor(Tank embeddedAgent, Object batch) {
		return outputBatchColor(batch);
	}

	/**
	 * Closing valveOut first makes isEmptying false before onEmpty runs. startDispensing then
	 * opens the input valves for the next batch, so a new cycle starts as soon as the previous mix
	 * has left.
	 */
	private void onTankEmpty(Tank embeddedAgent) {
		valveOut.close();
		onEmpty();
		startDispensing();
	}

	/**
	 * The valve is closed before finishMixing because finishMixing checks that every input valve
	 * is closed. If this valve stayed open, the last valve to finish would still count as filling
	 * and the timer would never start.
	 */
	private void onValve1Dispensed(Valve embeddedAgent, double amount) {
		embeddedAgent.close();
		finishMixing();
	}

	/**
	 * Batches reaching the valve after its full amount has passed belong to the next cycle. With 5
	 * m³ to dispense, a batch arriving at 4.9999999 m³ (within Utils.TOLERANCE of the target)
	 * leaves the recorded batch unchanged.
	 */
	private void onValve1NewBatch(Valve embeddedAgent, Object batch) {
		// if all amount was dispensed do not replace the variable. 
		if (embeddedAgent.amountDispensedSoFar() < embeddedAgent.amountBeingDispensed() - Utils.TOLERANCE) {
			inputBatch1 = batch;
			inputColor1 = embeddedAgent.in.color();
		}
	}

	/**
	 * Every input or output rate change re-arms the zero-delay event, so onRateChange later
	 * reports all six rates together.
	 */
	private void onValve1RateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();
	}

	/**
	 * Same as input 1: close first so finishMixing can see that all inputs have finished.
	 */
	private void onValve2Dispensed(Valve embeddedAgent, double amount) {
		embeddedAgent.close();
		finishMixing();
	}

	private void onValve2NewBatch(Valve embeddedAgent, Object batch) {
		// if all amount was dispensed do not replace the variable. 
		if (embeddedAgent.amountDispensedSoFar() < embeddedAgent.amountBeingDispensed() - Utils.TOLERANCE) {
			inputBatch2 = batch;
			inputColor2 = embeddedAgent.in.color();
		}
	}

	private void onValve2RateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();

	}

	/**
	 * Input 3 finished its amount. Once all five valves are closed, finishMixing starts
	 * processing.
	 */
	private void onValve3Dispensed(Valve embeddedAgent, double amount) {
		embeddedAgent.close();
		finishMixing();
	}

	private void onValve3NewBatch(Valve embeddedAgent, Object batch) {
		// if all amount was dispensed do not replace the variable. 
		if (embeddedAgent.amountDispensedSoFar() < embeddedAgent.amountBeingDispensed() - Utils.TOLERANCE) {
			inputBatch3 = batch;
			inputColor3 = embeddedAgent.in.color();
		}
	}

	private void onValve3RateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();

	}

	private void onValveOutRateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();

	}

	/**
	 * Input 4 finished. Its planned amount stays in batchAmounts[3], which amountOf now reports
	 * because the valve is closed.
	 */
	private void onValve4Dispensed(Valve embeddedAgent, double amount) {
		embeddedAgent.close();
		finishMixing();
	}

	private void onValve4NewBatch(Valve embeddedAgent, Object batch) {
		// if all amount was dispensed do not replace the variable. 
		if (embeddedAgent.amountDispensedSoFar() < embeddedAgent.amountBeingDispensed() - Utils.TOLERANCE) {
			inputBatch4 = batch;
			inputColor4 = embeddedAgent.in.color();
		}
	}

	private void onValve4RateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();

	}

	/**
	 * Input 5 finished. If this was the last open valve, finishMixing starts the finished timer.
	 */
	private void onValve5Dispensed(Valve embeddedAgent, double amount) {
		embeddedAgent.close();
		finishMixing();

	}

	private void onValve5NewBatch(Valve embeddedAgent, Object batch) {
		// if all amount was dispensed do not replace the variable. 
		if (embeddedAgent.amountDispensedSoFar() < embeddedAgent.amountBeingDispensed() - Utils.TOLERANCE) {
			inputBatch5 = batch;
			inputColor5 = embeddedAgent.in.color();
		}
	}

	private void onValve5RateChanged(Valve embeddedAgent, double newRate) {
		eventOnRateChange.restart();
	}

	/**
	 * Chooses the amount type from amount1's units in amounts mode, after checking that amount2 to
	 * amount5 are compatible, and from capacity's units in fractions mode. When the output is
	 * limited, maxRateOut's amount units must match it too.
	 */
	@Override
	AmountType defaultAmountType() {
		AmountType type;
		if (mixByAmounts) {
			type = getUnitsForCodeOf_amount1().getAmountType();
			checkCompatible(type, getUnitsForCodeOf_amount2().getAmountType());
			checkCompatible(type, getUnitsForCodeOf_amount3().getAmountType());
			checkCompatible(type, getUnitsForCodeOf_amount4().getAmountType());
			checkCompatible(type, getUnitsForCodeOf_amount5().getAmountType());
		} else {
			type = getUnitsForCodeOf_capacity().getAmountType();
		}
		if (limitRateOut) {
			checkCompatible(type, getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType());
		}
		return type;
	}

	/**
	 * Rates are shown in maxRateOut's units when a limit is set, and otherwise in the superclass's
	 * choice.
	 */
	@Override
	FlowRateUnits getFlowRateUnits() {
		if (limitRateOut) {
			return getUnitsForCodeOf_maxRateOut();
		}
		return super.getFlowRateUnits();
	}

	/**
	 * Display units for amounts: amount1's units in amounts mode and capacity's in fractions mode.
	 * toString formats every amount with them.
	 */
	@Override
	AmountUnits getAmountUnits2() {
		if (mixByAmounts) {
			return getUnitsForCodeOf_amount1();
		} else {
			return getUnitsForCodeOf_capacity();
		}
	}

	/**
	 * Turns a finished fill into processing, but only once no input valve is open. The callers
	 * close their own valve first, so only the last one to finish gets past the guard.
	 */
	private void finishMixing() {
		if (!isFilling()) {
			// Asks the tank to refresh its output batch before onMixCompleted, so the hook already
			// sees the result for the finished mix.
			tank.updateOutputBatch();
			onMixCompleted();
			// The delay is captured before the timer starts, so getProcessingProgress has the
			// exact delay this processing period uses.
			lastProcessingDelay = delayTime;
			// A bad delayTime is rejected here, before finished is restarted with it.
			tank.checkNonNegativeStrict("delayTime", delayTime);
			finished.restart();
		}
	}

	/**
	 * Plans one fill cycle: it computes each input's amount into batchAmounts, starts or closes
	 * the five valves, and records each input's current batch and color. onStartup, onTankEmpty
	 * and updateAmounts call it.
	 */
	private void startDispensing() {
		if (mixByAmounts) {
			// Each amount must be non-negative and not tiny, and their sum must be positive.
			// Amounts 3, 0, 2, 0, 0 pass, open valves 1 and 3, and plan a 5 m³ mix.
			tank.checkNonNegativeRate("amount1", amount1);
			tank.checkNonNegativeRate("amount2", amount2);
			tank.checkNonNegativeRate("amount3", amount3);
			tank.checkNonNegativeRate("amount4", amount4);
			tank.checkNonNegativeRate("amount5", amount5);

			tank.checkNotTinySmall("amount1", amount1);
			tank.checkNotTinySmall("amount2", amount2);
			tank.checkNotTinySmall("amount3", amount3);
			tank.checkNotTinySmall("amount4", amount4);
			tank.checkNotTinySmall("amount5", amount5);

			tank.checkPositiveValue("amount1 + ... + amount5",
				amount1 + amount2 + amount3 + amount4 + amount5);

			batchAmounts[0] = amount1;
			batchAmounts[1] = amount2;
			batchAmounts[2] = amount3;
			batchAmounts[3] = amount4;
			batchAmounts[4] = amount5;
		} else {
			// Fractions are normalized by their sum. With capacity 10 and fractions 1, 1, 2, 0, 0
			// the sum is 4, and the amounts come out as 2.5, 2.5, 5, 0 and 0.
			double aTotal = capacity();
			tank.checkPositiveStrict("capacity()", aTotal);
			tank.checkNotTooSmall("capacity()", aTotal);

			tank.checkNonNegativeDouble("fraction1", fraction1);
			tank.checkNonNegativeDouble("fraction2", fraction2);
			tank.checkNonNegativeDouble("fraction3", fraction3);
			tank.checkNonNegativeDouble("fraction4", fraction4);
			tank.checkNonNegativeDouble("fraction5", fraction5);

			double fractionSum = fraction1 + fraction2 + fraction3 + fraction4 + fraction5;
			tank.checkPositiveNumber("The sum of fractions in mix", fractionSum);

			batchAmounts[0] = aTotal * fraction1 / fractionSum;
			batchAmounts[1] = aTotal * fraction2 / fractionSum;
			batchAmounts[2] = aTotal * fraction3 / fractionSum;
			batchAmounts[3] = aTotal * fraction4 / fractionSum;
			batchAmounts[4] = aTotal * fraction5 / fractionSum;
		}
		// Only inputs with a positive share dispense. The rest are closed so that isFilling and
		// finishMixing ignore them.
		if (batchAmounts[0] > 0) {
			valve1.dispense(batchAmounts[0]);
		} else {
			valve1.close();
		}
		if (batchAmounts[1] > 0) {
			valve2.dispense(batchAmounts[1]);
		} else {
			valve2.close();
		}
		if (batchAmounts[2] > 0) {
			valve3.dispense(batchAmounts[2]);
		} else {
			valve3.close();
		}
		if (batchAmounts[3] > 0) {
			valve4.dispense(batchAmounts[3]);
		} else {
			valve4.close();
		}

		if (batchAmounts[4] > 0) {
			valve5.dispense(batchAmounts[4]);
		} else {
			valve5.close();
		}
		// Seeds the recorded batch and color from what sits at each valve input when the fill
		// starts. onValveNNewBatch replaces them if a new batch arrives while that valve still has
		// amount to pass.
		inputBatch1 = valve1.in.batch();
		inputColor1 = valve1.in.color();
		inputBatch2 = valve2.in.batch();
		inputColor2 = valve2.in.color();
		inputBatch3 = valve3.in.batch();
		inputColor3 = valve3.in.color();
		inputBatch4 = valve4.in.batch();
		inputColor4 = valve4.in.color();
		inputBatch5 = valve5.in.batch();
		inputColor5 = valve5.in.color();
	}

	// =======================================================
	// Library methods
	// ======================================================= 

	/**
	 * Returns a mix tank amount in tank
	 * @return a mix tank amount in tank
	 */
	public double amount() {
		// The mix content is held only in the inner tank, so the amount and the empty test are
		// taken from it.
		return tank.amount();
	}

	/**
	 * Returns whether mix tank amount in tank is zero
	 * @return whether mix tank amount in tank is zero
	 */
	public boolean isEmpty() {
		return tank.isEmpty();
	}

	/**
	 * Builds a multi-line status report: a rate, amount and priority for each connected input, the
	 * output figures, the content, and the planned mix per input with its completion. It ends with
	 * the current phase and the output batch mode.
	 */
	@Override
	public String toString() {
		String result = getFullName() + " - " + "MixTank" + "\n";
		if (valve1.in.isConnected()) {
			result += "in1: Rate = " + formatFlowRateUnits(valve1.in.rate(), getFlowRateUnits()) + "\n";
			result += "  Amount passed = " + formatAmountUnits(valve1.in.amountPassed(), getAmountUnits2()) + "\n";
			result += "  Priority = " + valve1.getPortPriority(valve1.in) + "\n";
		}
		if (valve2.in.isConnected()) {
			result += "in2: Rate = " + formatFlowRateUnits(valve2.in.rate(), getFlowRateUnits()) + "\n";
			result += "  Amount passed = " + formatAmountUnits(valve2.in.amountPassed(), getAmountUnits2()) + "\n";
			result += "  Priority = " + valve2.getPortPriority(valve2.in) + "\n";
		}
		if (valve3.in.isConnected()) {
			result += "in3: Rate = " + formatFlowRateUnits(valve3.in.rate(), getFlowRateUnits()) + "\n";
			result += "  Amount passed = " + formatAmountUnits(valve3.in.amountPassed(), getAmountUnits2()) + "\n";
			result += "  Priority = " + valve3.getPortPriority(valve3.in) + "\n";
		}
		if (valve4.in.isConnected()) {
			result += "in4: Rate = " + formatFlowRateUnits(valve4.in.rate(), getFlowRateUnits()) + "\n";
			result += "  Amount passed = " + formatAmountUnits(valve4.in.amountPassed(), getAmountUnits2()) + "\n";
			result += "  Priority = " + valve4.getPortPriority(valve4.in) + "\n";
		}
		if (valve5.in.isConnected()) {
			result += "in5: Rate = " + formatFlowRateUnits(valve5.in.rate(), getFlowRateUnits()) + "\n";
			result += "  Amount passed = " + formatAmountUnits(valve5.in.amountPassed(), getAmountUnits2()) + "\n";
			result += "  Priority = " + valve5.getPortPriority(valve5.in) + "\n";
		}

		result += "out: Rate = " + formatFlowRateUnits(valveOut.out.rate(), getFlowRateUnits()) + "\n";
		result += "  Amount passed = " + formatAmountUnits(valveOut.out.amountPassed(), getAmountUnits2()) + "\n";
		result += "  Priority = " + valveOut.getPortPriority(valveOut.out) + "\n";
		if (limitRateOut) {
			result += "Maximum output rate = " +
				formatFlowRateUnits(maxRateOut, getUnitsForCodeOf_maxRateOut()) + "\n";
		}

		result += "Contains " + formatAmountUnits(amount(), getAmountUnits2()) + "\n";

		result += "Mix defined by: " + (mixByAmounts ? "amounts" : "fractions") + "\n";
		result += "  Total amount = " + formatAmountUnits(getCapacity(), getAmountUnits2()) + "\n";
		// Completion is truncated to a whole percent. With 2 of 5 m³ dispensed, 100 × 2 / 5 gives
		// 40%. Inputs with no planned amount are skipped, which also avoids dividing by zero.
		if (batchAmounts[0] > 0)
			result += "  1: " + formatAmountUnits(batchAmounts[0], getAmountUnits2()) + " " +
				valve1.out.batch() + " (" + (int) (100.0 * amountOf(1) / batchAmounts[0]) + "% completed)\n";
		if (batchAmounts[1] > 0)
			result += "  2: " + formatAmountUnits(batchAmounts[1], getAmountUnits2()) + " " +
				valve2.out.batch() + " (" + (int) (100.0 * amountOf(2) / batchAmounts[1]) + "% completed)\n";
		if (batchAmounts[2] > 0)
			result += "  3: " + formatAmountUnits(batchAmounts[2], getAmountUnits2()) + " " +
				valve3.out.batch() + " (" + (int) (100.0 * amountOf(3) / batchAmounts[2]) + "% completed)\n";
		if (batchAmounts[3] > 0)
			result += "  4: " + formatAmountUnits(batchAmounts[3], getAmountUnits2()) + " " +
				valve4.out.batch() + " (" + (int) (100.0 * amountOf(4) / batchAmounts[3]) + "% completed)\n";
		if (batchAmounts[4] > 0)
			result += "  5: " + formatAmountUnits(batchAmounts[4], getAmountUnits2()) + " " +
				valve5.out.batch() + " (" + (int) (100.0 * amountOf(5) / batchAmounts[4]) + "% completed)\n";
		// The phase is tested in order. Any open input valve means Filling, a pending timer means
		// Processing, and anything else is printed as Emptying.
		result += "Current state: ";
		if (isFilling()) {
			result += "Filling\n";
		} else if (isProcessing()) {
			result += "Processing, remaining time = " +
				formatTimeInterval(finished.getRest()) + "\n";
		} else {
			result += "Emptying\n";
		}

		result += "Output batch is: ";
		// The OUTPUT_BATCH_DEFAULT and OUTPUT_BATCH_CUSTOM labels are the enum constants, and for
		// any other mode nothing is appended.
		switch (modeOutputBatch) {
		case OUTPUT_BATCH_DEFAULT:
			result += "Default";
			break;
		case OUTPUT_BATCH_CUSTOM:
			result += "Custom, currently = " + tank.out.batch();
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Returns the amount dispensed from the specified block input
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double amountPassedIn(int input) {
		// Values outside 1..5 are reported through the tank's range check. The final return 0
		// exists because Java requires a return on every path after the switch.
		this.tank.checkIntInRange("input in select()", input, 1, 5);

		switch (input) {
		case 1:
			return valve1.amountPassed();
		case 2:
			return valve2.amountPassed();
		case 3:
			return valve3.amountPassed();
		case 4:
			return valve4.amountPassed();
		case 5:
			return valve5.amountPassed();
		}
		return 0;
	}

	/**
	 * Returns the amount dispensed through the output
	 * 
	 */
	public double amountPassedOut() {
		// Reads the total from valveOut, which is the only path out of the block.
		return valveOut.amountPassed();
	}

	/**
	 * Returns the amount in mix tank(s)
	 */
	public double amount(AmountUnits units) {
		return tank.amount(units);
	}

	/**
	 * Returns the amount passed through the specified block input
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double amountPassedIn(int input, AmountUnits units) {
		// The requested units must belong to the block's amount type. The cubic-meter total is
		// then converted, so 0.5 m³ is returned as 500 if the units hold 1000 per cubic meter.
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(amountPassedIn(input), units);
	}

	/**
	 * Returns the amount passed through the mix tank output.
	 */
	public double amountPassedOut(AmountUnits units) {
		return valveOut.amountPassed(units);
	}

	/**
	 * Returns a current block's input rate.
	 * For inputs that are not connected, it will always return 0.
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double currentRateIn(int input) {
		// Reads the rate of the valve behind the given input. An input with nothing flowing in
		// reports whatever its valve reports.
		this.tank.checkIntInRange("input in currentRateIn()", input, 1, 5);
		switch (input) {
		case 1:
			return valve1.currentRate();
		case 2:
			return valve2.currentRate();
		case 3:
			return valve3.currentRate();
		case 4:
			return valve4.currentRate();
		case 5:
			return valve5.currentRate();
		}
		return 0;
	}

	/**
	 * Returns a block's input rate.
	 * For inputs that are not connected, it will always return 0.
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double currentRateIn(FlowRateUnits units, int input) {
		// Takes units before the input number, unlike amountOf(int, AmountUnits). The units'
		// amount type is checked, and then the cubic-meter-per-second rate is converted.
		checkAmountType(units.getAmountUnits().getAmountType());
		return CUBIC_METER_PER_SECOND.convertTo(currentRateIn(input), units);
	}

	/**
	 * Returns the current flow rate through the mix tank output port
	 */
	public double currentRateOut() {
		return valveOut.currentRate();
	}

	/**
	 * Returns the current flow rate through the mix tank output port
	 */
	public double currentRateOut(FlowRateUnits units) {
		return valveOut.currentRate(units);
	}

	/**
	 * Returns the fluid amount from the specified input.
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double amountOf(int input) {
		// A closed valve reports its full planned amount, on the assumption that its part is done
		// or was never used. An open one reports what it has passed so far: with a 5 m³ plan, 2 m³
		// while filling and 5 once closed.
		this.tank.checkIntInRange("input in amountOf()", input, 1, 5);
		switch (input) {
		case 1:
			return valve1.isClosed() ? batchAmounts[0] : valve1.amountDispensedSoFar();
		case 2:
			return valve2.isClosed() ? batchAmounts[1] : valve2.amountDispensedSoFar();
		case 3:
			return valve3.isClosed() ? batchAmounts[2] : valve3.amountDispensedSoFar();
		case 4:
			return valve4.isClosed() ? batchAmounts[3] : valve4.amountDispensedSoFar();
		case 5:
			return valve5.isClosed() ? batchAmounts[4] : valve5.amountDispensedSoFar();
		}
		return 0;
	}

	/**
	 * Returns the fluid amount from the specified input.
	 * @param input - can be 1, 2, 3, 4, 5
	 */
	public double amountOf(int input, AmountUnits units) {
		// Same check-then-convert pattern as amountPassedIn with units, applied to amountOf.
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(amountOf(input), units);
	}

	/**
	 * Sum of the planned amounts, which is the size of one complete mix. The batch-rect widths and
	 * toString divide by it during emptying.
	 */
	@MireMexInternalAPI
	public double getCapacity() {
		// return total amount 
		return batchAmounts[ZERO_INDEX] + batchAmounts[1] + batchAmounts[2] + batchAmounts[3] + batchAmounts[4];
	}

	/**
	 * Returns the time remaining until the mixed fluid appears on the output, or 0 if the block is not processing
	 */
	public double remainingTime() {
		// Shortcut that reports the remaining processing time in seconds, or 0 when the finished
		// timer is not pending.
		return remainingTime(SECOND);
	}

	/**
	 * Returns "1" if the block is emptying, "5" otherwise
	 */
	public int numberOfBatches() {
		// While emptying, the mix is treated as one batch held by the tank. Otherwise the five
		// input layers are reported even when some of them are empty.
		return isEmptying() ? 1 : 5;
	}

	/**
	 * Returns the batch at the specified position
	 * @param position for batch
	 */
	public Object getBatch(int position) {
		// Positions run from top to bottom: 0 is input 5 and 4 is input 1. While emptying, the
		// single position 0 is delegated to the tank.
		validateBatchIndex(position);
		if (isEmptying()) {
			return tank.getBatch(position);
		} else {
			switch (position) {
			case 0:
				return valve5.in.batch;
			case 1:
				return valve4.in.batch;
			case 2:
				return valve3.in.batch;
			case 3:
				return valve2.in.batch;
			case 4:
				return valve1.in.batch;
			}
		}
		return null;
	}

	/**
	 * Returns the size of batch at the specified position
	 * @param position for batch
	 */
	@MireMexInternalAPI
	public double getBatchSize(int position) {
		// Position p maps to input 5 − p, so position 0 gives amountOf(5) and position 4 gives
		// amountOf(1), matching getBatch.
		validateBatchIndex(position);
		if (isEmptying()) {
			return tank.getBatchSize(position);
		} else {
			return amountOf(5 - position);
		}
	}

	/**
	 * Returns the size of batch at the specified position
	 * @param position for batch
	 */
	public double getBatchSize(int position, AmountUnits units) {
		// Converts the cubic-meter size from getBatchSize into the caller's units. The position
		// check happens inside getBatchSize.
		return CUBIC_METER.convertTo(getBatchSize(position), units);
	}

	/**
	 * Returns the color of batch at the specified position
	 * @param position of batch
	 */
	public Color getBatchColor(int position) {
		// While emptying, the tank's color is used. While filling or processing, each layer starts
		// from its input's port color and is faded toward the mix color during processing.
		validateBatchIndex(position);
		if (isEmptying()) {
			return tank.getBatchColor(position);
		} else {

			Color color = null;
			switch (position) {
			case 0:
				color = valve5.in.color;
				break;
			case 1:
				color = valve4.in.color;
				break;
			case 2:
				color = valve3.in.color;
				break;
			case 3:
				color = valve2.in.color;
				break;
			case 4:
				color = valve1.in.color;
				break;
			}

			// Fading happens only while the finished timer is pending and the input has a color.
			// Otherwise the raw input color is returned, which may be null.
			if (color != null && isProcessing()) {

				Color resultColor;
				if (modeOutputBatch == OUTPUT_BATCH_DEFAULT) {
					resultColor = ColorPalette.defaultBatchColor;
				} else {
					// getBatch(4) down to getBatch(0) passes the batches in input order 1 to 5,
					// the order outputBatch expects.
					Object outputBatch = outputBatch(getBatch(4), getBatch(3), getBatch(2), getBatch(1), getBatch(0));
					tank.checkNotNull("outputBatch()", outputBatch);
					if (customOutputBatchColor) {
						resultColor = outputBatchColor(outputBatch);
						tank.checkNotNull("outputBatchColor()", resultColor);
					} else {
						resultColor = ColorPalette.colorForBatch(outputBatch);
					}
				}

				// Progress is truncated to two decimals before blending: 0.678 becomes 67 and then
				// 0.67, which is the weight between the input color and the result color.
				double rate = (int) (getProcessingProgress() * 100) / 100.0;
				return UtilitiesColor.lerpColor(rate, color, resultColor);
			} else {
				return color;
			}
		}
	}

	/**
	 * Returns the offset of the batch at the specified position
	 * @param position of batch
	 */
	public double getBatchOffset(int position) {
		// A layer's offset is the amount below it. Position 2 (input 3) gets amountOf(1) +
		// amountOf(2). Position 0 adds inputs 1 to 4. Position 3 skips the loop and gets
		// amountOf(1).
		validateBatchIndex(position);
		if (isEmptying()) {
			return tank.getBatchOffset(position);
		} else if (position == 4) //The bottom batch is in contact with the tank
			return 0;
		else {
			double result = amountOf(1);
			for (int i = 3; i > position; --i) {
				result += amountOf(5 - i);
			}
			return result;
		}
	}

	/**
	 * Returns "true" when the block is processing
	 */
	public boolean isProcessing() {
		// Processing is defined purely by the finished timer being scheduled.
		return finished.isActive();
	}

	/**
	 * Returns "true" when the block is emptying
	 */
	public boolean isEmptying() {
		// Emptying is defined purely by valveOut being open, which holds from the finished action
		// until onTankEmpty.
		return !valveOut.isClosed();
	}

	/**
	 * Returns "true" when the block is filling
	 */
	public boolean isFilling() {
		// True as long as any of the five input valves is open. startDispensing opens them and the
		// onValveNDispensed handlers close them.
		if (valve1.isClosed() && valve2.isClosed() && valve3.isClosed() && valve4.isClosed() && valve5.isClosed())
			return false;
		else
			return true;
	}

	/**
	 * Method returns the value between 0 and 1.
	 */
	@MireMexInternalAPI
	public double getProcessingProgress() {
		// During processing, progress equals the elapsed share of the delay: with a 10 s delay and
		// 4 s left it is 1 − 4/10 = 0.6. While filling it is 0, and otherwise 1.
		if (finished.isActive()) {
			return 1.0 - (finished.getRest(SECOND) / lastProcessingDelay);
		}
		if (isFilling()) {
			return 0.0;
		}
		return 1.0;
	}

	/**
	 * Returns the time remaining before the processed fluid is ready for output
	 */
	public double remainingTime(TimeUnits units) {
		// Returns the pending timer's rest in the given units, or 0 whenever the block is not
		// processing.
		if (this.finished.isActive()) {
			return finished.getRest(units);
		} else {
			return 0;
		}
	}

	/**
	 * Updates the output batch of the mix.
	 */
	public void updateOutputBatch() {
		// Delegates to merge4, the last merge before the tank.
		merge4.updateOutputBatch();
	}

	/**
	 * Resets statistics on all eleven embedded blocks. Rate and amount figures reported by this
	 * block come from them.
	 */
	@Override
	public void resetStats() {
		valve1.resetStats();
		valve2.resetStats();
		valve3.resetStats();
		valve4.resetStats();
		valve5.resetStats();
		merge1.resetStats();
		merge2.resetStats();
		merge3.resetStats();
		merge4.resetStats();
		tank.resetStats();
		valveOut.resetStats();
	}

	/**
	 * && binds tighter than ||, so the test reads "emptying and not 0", or "below 0", or "above
	 * 4". While emptying only position 0 is valid, and otherwise positions 0 to 4 are.
	 */
	private void validateBatchIndex(int position) {
		if (isEmptying() && position != 0 || position < 0 || 4 < position) {
			error(Messages.format(Messages.BATCH_POSITION_OUT_OF_RANGE, position));
		}
	}

	/**
	 * Call this method for updating the amounts. Only works when the tank is empty.
	 */
	public void updateAmounts() {
		// Re-plans the fill with the current parameters, which is only allowed when the tank holds
		// nothing; otherwise an error is raised.
		if (!isEmpty()) {
			error(Messages.format(Messages.UPDATE_AMOUNTS_NOT_EMPTY));
			return;
		}
		startDispensing();
	}

	/**
	 * Falls back to BatchTypes.DEFAULT_BATCH when any input that has a planned amount has no
	 * recorded batch. Otherwise outputBatch is called with all five recorded batches, including
	 * those of unused inputs.
	 */
	private Object resolveOutputBatch() {
		if ((batchAmounts[0] > 0 && inputBatch1 == null) || (batchAmounts[1] > 0 && inputBatch2 == null) ||
			(batchAmounts[2] > 0 && inputBatch3 == null) || (batchAmounts[3] > 0 && inputBatch4 == null) ||
			(batchAmounts[4] > 0 && inputBatch5 == null)) {
			return BatchTypes.DEFAULT_BATCH;
		} else {
			return outputBatch(inputBatch1, inputBatch2, inputBatch3, inputBatch4, inputBatch5);
		}
	}

	// =======================================================
	// Presentation
	// ======================================================= 

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
		return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
	}

	/**
	 * Fonts for the header text and the counter labels. Each rate label gets its own alias of
	 * LABEL_FONT.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font TITLE_FONT = new Font("SansSerif", Font.PLAIN, 12);

	@MireMexInternalCodegenAPI
	protected static final Font TITLE_FONT_ANIMATION = TITLE_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_E = LABEL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_F = LABEL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_G = LABEL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_H = LABEL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_I = LABEL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT_K = LABEL_FONT;

	/**
	 * The tank outline and all five batch bars share one fully opaque ARGB outline color.
	 */
	protected static final Color TANK_OUTLINE_COLOR = new Color(0xFF575FD4, true);
	protected static final Color BATCH_RECT1_COLOR = new Color(0xFF575FD4, true);
	protected static final Color BATCH_RECT2_COLOR = new Color(0xFF575FD4, true);
	protected static final Color BATCH_RECT3_COLOR = new Color(0xFF575FD4, true);
	protected static final Color BATCH_RECT4_COLOR = new Color(0xFF575FD4, true);
	protected static final Color BATCH_RECT5_COLOR = new Color(0xFF575FD4, true);

	/**
	 * Outline points for the tank icon: (0,0), (0,50), (30,50), (30,10), (20,0). This gives a 30
	 * by 50 body with a slanted top-right corner.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] tankOutlineX() {
		return new double[] { 0, 0, 30, 30, 20 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] tankOutlineY() {
		return new double[] { 0, 50, 50, 10, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] tankOutlineZ() {
		return new double[] { 0, 0, 0, 0, 0 };
	}

	/**
	 * Three points, (0,0), (10,10) and (10,0), drawn as the filled output arrow.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] arrowX() {
		return new double[] { 0, 10, 10 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowY() {
		return new double[] { 0, 10, 0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowZ() {
		return new double[] { 0, 0, 0 };
	}

	/**
	 * Shape ids passed to onShapeClick. Only SHAPE_ID_6 (tank icon), SHAPE_ID_14 (labels group)
	 * and SHAPE_ID_21 (output arrow) have handlers.
	 */
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_2 = 2;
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
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_21 = 21;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_22 = 22;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_23 = 23;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_24 = 24;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_25 = 25;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_26 = 26;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_27 = 27;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_28 = 28;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_29 = 29;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_30 = 30;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_31 = 31;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_32 = 32;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_33 = 33;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_34 = 34;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_35 = 35;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_36 = 36;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_37 = 37;
	/**
	 * Shape fields created in createShapes and grouped in createShapeGroups. Most are redrawn
	 * through the matching updateX methods.
	 */
	protected ShapeLine batchesHeaderLine;
	protected ShapeText batchesHeaderText;
	protected ShapeLine animationHeaderLine;
	protected ShapeText animationHeaderText;
	protected ShapePolyLine tankIconPolyLine;
	protected ShapeText amountLabel;
	protected ShapeText outRateLabel;
	protected ShapeText in1RateLabel;
	protected ShapeText in2RateLabel;
	protected ShapeText in3RateLabel;
	protected ShapeText in4RateLabel;
	protected ShapeText in5RateLabel;
	protected ShapeGroup labelsGroup;
	protected ShapeRectangle tankBody;
	protected ShapeRectangle batchRect1;
	protected ShapeRectangle batchRect2;
	protected ShapeRectangle batchRect3;
	protected ShapeRectangle batchRect4;
	protected ShapeRectangle batchRect5;
	protected ShapePolyLine flowArrowPolyLine;
	protected ReplicatedShape<ShapeOval> inputDots;
	protected ReplicatedShape<ShapeOval> animationDots;
	protected ShapeArc timerArc;
	protected ShapeOval timerDot;
	protected ShapeLine timerHorizontalLine;
	protected ShapeLine timerVerticalLine;
	protected ShapeGroup timerGroup;
	protected ShapeOval error1Oval;
	protected ShapeOval errorOutOval;
	protected ShapeOval flowOval;
	protected ShapeOval error2Oval;
	protected ShapeOval error3Oval;
	protected ShapeOval error4Oval;
	protected ShapeOval error5Oval;
	protected ShapeGroup valveGroup;
	protected Level mainLevel;
	/**
	 * The superclass levels plus mainLevel, built in createLevels and returned by getLevels.
	 */
	private Level[] levels;

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// The header shapes must already exist here. createShapes builds them during construction,
		// and doCreate calls this later.
		mainLevel.addAll(new LevelElement[] { batchesHeaderLine, batchesHeaderText, animationHeaderLine,
				animationHeaderText });
	}

	/**
	 * A click on the tank icon is consumed with no action. A click on the labels group hides the
	 * counters. A click on the output arrow toggles them. Every other id goes to the superclass,
	 * and the two counter cases return false.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int shapeIndex, double x, double y) {
		switch (id) {
		case SHAPE_ID_6: {
			ShapePolyLine tankIconPolyLine = this.tankIconPolyLine;
			return true;
		}
		case SHAPE_ID_14: {
			ShapeGroup labelsGroup = this.labelsGroup;
			setCountersVisible(false);
			break;
		}
		case SHAPE_ID_21: {
			ShapePolyLine flowArrowPolyLine = this.flowArrowPolyLine;
			if (!isCountersVisible()) {
				setCountersVisible(true);
			} else {
				setCountersVisible(false);
			}
			break;
		}
		default:
			return super.onShapeClick(id, shapeIndex, x, y);
		}
		return false;
	}

	@MireMexInternalCodegenAPI
	private void updateAmountLabel(ShapeText amountLabel) {
		// Places the amount label above the icon and shows the tank's current amount on every
		// redraw.
		amountLabel.setY((double) -12);
		amountLabel.setText(amount());
	}

	@MireMexInternalCodegenAPI
	private void updateOutRateLabel(ShapeText outRateLabel) {
		// The output rate label sits beside the icon's lower right corner and shows the rate
		// leaving the tank.
		outRateLabel.setX((double) 31);
		outRateLabel.setY((double) 50);
		outRateLabel.setText(tank.out.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateIn1RateLabel(ShapeText in1RateLabel) {
		// A rate label is shown only for a connected input. The five labels stack 10 units apart,
		// at y 0 to 40, matching the error ovals.
		boolean visible = valve1.in.isConnected();
		in1RateLabel.setVisible(visible);
		if (visible) {
			in1RateLabel.setX((double) -1);
			in1RateLabel.setY((double) 0);
			in1RateLabel.setText(valve1.in.rate());
		}
	}

	@MireMexInternalCodegenAPI
	private void updateIn2RateLabel(ShapeText in2RateLabel) {
		boolean visible = valve2.in.isConnected();
		in2RateLabel.setVisible(visible);
		if (visible) {
			in2RateLabel.setX((double) -1);
			in2RateLabel.setY((double) 10);
			in2RateLabel.setText(valve2.in.rate());
		}
	}

	@MireMexInternalCodegenAPI
	private void updateIn3RateLabel(ShapeText in3RateLabel) {
		boolean visible = valve3.in.isConnected();
		in3RateLabel.setVisible(visible);
		if (visible) {
			in3RateLabel.setX((double) -1);
			in3RateLabel.setY((double) 20);
			in3RateLabel.setText(valve3.in.rate());
		}
	}

	@MireMexInternalCodegenAPI
	private void updateIn4RateLabel(ShapeText in4RateLabel) {
		boolean visible = valve4.in.isConnected();
		in4RateLabel.setVisible(visible);
		if (visible) {
			in4RateLabel.setX((double) -1);
			in4RateLabel.setY((double) 30);
			in4RateLabel.setText(valve4.in.rate());
		}
	}

	@MireMexInternalCodegenAPI
	private void updateIn5RateLabel(ShapeText in5RateLabel) {
		boolean visible = valve5.in.isConnected();
		in5RateLabel.setVisible(visible);
		if (visible) {
			in5RateLabel.setX((double) -1);
			in5RateLabel.setY((double) 40);
			in5RateLabel.setText(valve5.in.rate());
		}
	}

	@MireMexInternalCodegenAPI
	private void updateLabelsVisibility(ShapeGroup labelsGroup) {
		// The whole counter group follows isCountersVisible, which the arrow and label clicks
		// change.
		labelsGroup.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateTankFill(ShapeRectangle tankBody) {
		// The tank body's color depends only on whether anything has ever entered the tank.
		tankBody.setFillColor(ColorPalette.colorFor(tank.amountPassedIn() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRect1(ShapeRectangle batchRect1) {
		// While valveOut is closed, the bar width is 30 times the input's completed share: 2 of 5
		// m³ gives 12. While emptying, every used bar shrinks with the tank content, and 4 of 10
		// m³ left gives 12. Unused inputs get width 0.
		batchRect1.setWidth(batchAmounts[0] > 0
			? 30 * (valveOut.isClosed() ? amountOf(1) / batchAmounts[0] : amount() / getCapacity()) : 0);
		batchRect1.setFillColor(showBatchesInFlowchart ? inputColor1 : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRect2(ShapeRectangle batchRect2) {
		batchRect2.setWidth(batchAmounts[1] > 0
			? 30 * (valveOut.isClosed() ? amountOf(2) / batchAmounts[1] : amount() / getCapacity()) : 0);
		batchRect2.setFillColor(showBatchesInFlowchart ? inputColor2 : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRect3(ShapeRectangle batchRect3) {
		batchRect3.setWidth(batchAmounts[2] > 0
			? 30 * (valveOut.isClosed() ? amountOf(3) / batchAmounts[2] : amount() / getCapacity()) : 0);
		batchRect3.setFillColor(showBatchesInFlowchart ? inputColor3 : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRect4(ShapeRectangle batchRect4) {
		batchRect4.setWidth(batchAmounts[3] > 0
			? 30 * (valveOut.isClosed() ? amountOf(4) / batchAmounts[3] : amount() / getCapacity()) : 0);
		batchRect4.setFillColor(showBatchesInFlowchart ? inputColor4 : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRect5(ShapeRectangle batchRect5) {
		batchRect5.setWidth(batchAmounts[4] > 0
			? 30 * (valveOut.isClosed() ? amountOf(5) / batchAmounts[4] : amount() / getCapacity()) : 0);
		batchRect5.setFillColor(showBatchesInFlowchart ? inputColor5 : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateArrowColor(ShapePolyLine flowArrowPolyLine) {
		// The output arrow is always filled royal blue.
		flowArrowPolyLine.setFillColor(ColorPalette.royalBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateInputDot(ShapeOval oval, int index) {
		// Dots show only while fluid leaves the tank. Each sits at x = 5 + ((phase + 5 × index)
		// mod 20), so the four dots stay 5 apart across the 20-unit cycle. A phase of 17 puts dot
		// 1 at 5 + 2 = 7.
		boolean visible = tank.out.rate() > 0;
		oval.setVisible(visible);
		if (visible) {
			oval.setX(5
				+ ((ColorPalette.phase(this, 20) + index * 5) % 20));
			oval.setFillColor(ColorPalette.translucentWhite);
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createInputDot(int instance) {
		// Each dot starts at (5, 48) with zero size. updateInputDot moves it and sets its fill.
		return new ShapeOval(SHAPE_DRAW_2D, true, (double)5, (double)48, (double)0, (double)0, null, null,
			(double)1, (double)1, (double)10, (double)1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int inputDotCount() {
		return 4;
	}

	@MireMexInternalCodegenAPI
	private void updateAnimationDot(ShapeOval oval, int index) {
		// Eight dots run vertically while fluid enters the tank. Each is at y = 3 + ((phase + 5 ×
		// index) mod 40), and 8 dots spaced 5 apart cover the 40-unit cycle evenly.
		boolean visible = tank.in.rate() > 0;
		oval.setVisible(visible);
		if (visible) {
			oval.setY(3
				+ ((ColorPalette.phase(this, 40) + index * 5) % 40));
			oval.setFillColor(ColorPalette.translucentWhite);
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createAnimationDot(int instance) {
		return new ShapeOval(SHAPE_DRAW_2D, true, (double)2, (double)3, (double)0, (double)0, null, null,
			(double)1, (double)1, (double)10, (double)1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int animationDotCount() {
		return 8;
	}

	@MireMexInternalCodegenAPI
	private void updateTimerArc(ShapeArc timerArc) {
		// The arc shows only while processing. It sweeps 2π × (1 − rest / delayTime), so with 2 of
		// 8 seconds left it spans 1.5π.
		boolean is_active = finished.isActive();
		timerArc.setVisible(is_active);
		if (is_active) {
			timerArc.setLineColor(ColorPalette.translucentWhite);
			timerArc.setAngle(
				2 * Math.PI * (1 - finished.getRest(SECOND) / delayTime));
		}
	}

	@MireMexInternalCodegenAPI
	private void updateTimerDot(ShapeOval timerDot) {
		timerDot.setLineColor(ColorPalette.translucentWhite);
	}

	@MireMexInternalCodegenAPI
	private void updateError1Oval(ShapeOval error1Oval) {
		// Shows a red dot at input 1 while its port reports an error. The other error ovals do the
		// same for their own ports.
		boolean visible = valve1.in.isError();
		error1Oval.setVisible(visible);
		if (visible) {
			error1Oval.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateErrorOutOval(ShapeOval errorOutOval) {
		boolean visible = valveOut.out.isError();
		errorOutOval.setVisible(visible);
		if (visible) {
			errorOutOval.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateFlowOval(ShapeOval flowOval) {
		// The amber oval shows while the tank has content, the output is open, and the output rate
		// is below the limit. With a 2 m³/s limit, a rate of 1.5 shows it and a rate of 2 hides
		// it.
		double maxOutputRate = this.limitRateOut ? this.maxRateOut : MAXIMUM_RATE;
		boolean visible = tank.amount() > 0 && !valveOut.isClosed() && maxOutputRate > tank.out.rate();
		flowOval.setVisible(visible);
		if (visible) {
			flowOval.setFillColor(ColorPalette.amber);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateError2Oval(ShapeOval error2Oval) {
		boolean visible = valve2.in.isError();
		error2Oval.setVisible(visible);
		if (visible) {
			error2Oval.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateError3Oval(ShapeOval error3Oval) {
		boolean visible = valve3.in.isError();
		error3Oval.setVisible(visible);
		if (visible) {
			error3Oval.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateError4Oval(ShapeOval error4Oval) {
		boolean visible = valve4.in.isError();
		error4Oval.setVisible(visible);
		if (visible) {
			error4Oval.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateError5Oval(ShapeOval error5Oval) {
		boolean visible = valve5.in.isError();
		error5Oval.setVisible(visible);
		if (visible) {
			error5Oval.setFillColor(ColorPalette.red);
		}
	}

	@Override
	public Level[] getLevels() {
		// Returns the array built in createLevels, which is null until construction has created
		// the levels.
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Creates every shape with its fixed geometry. Dynamic shapes are anonymous subclasses
		// whose updateDynamicProperties runs the matching updateX method before the superclass
		// refresh. The clickable ones forward onClick to onShapeClick with their id.
		batchesHeaderLine = new ShapeLine(SHAPE_DRAW_2D, false, (double)540, (double)750, (double)0,
			UtilitiesColor.black, (double)620, (double)0, (double)0, (double)1, (double)10, LINE_STYLE_SOLID);
		batchesHeaderText = new ShapeText(SHAPE_DRAW_2D, false, (double)540, (double)735, (double)0, (double)0,
			UtilitiesColor.black, "Batches", TITLE_FONT, ALIGNMENT_LEFT);
		animationHeaderLine = new ShapeLine(SHAPE_DRAW_2D, false, (double)540, (double)1150, (double)0,
			UtilitiesColor.black, (double)620, (double)0, (double)0, (double)1, (double)10, LINE_STYLE_SOLID);
		animationHeaderText = new ShapeText(SHAPE_DRAW_2D, false, (double)540, (double)1135, (double)0, (double)0,
			UtilitiesColor.black, "Animation", TITLE_FONT_ANIMATION, ALIGNMENT_LEFT);
		tankIconPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, null, null, 5,
			tankOutlineX(), tankOutlineY(), tankOutlineZ(), true, (double)10, (double)1, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				// Forwards clicks on the tank icon to onShapeClick with SHAPE_ID_6, which consumes
				// them.
				return MixTank.this.onShapeClick(SHAPE_ID_6, 0, x, y);
			}
		};
		amountLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)15, (double)-1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT, ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties() {
				// The update method runs before super.updateDynamicProperties, so the superclass
				// refresh works with the new text and position.
				updateAmountLabel(this);
				super.updateDynamicProperties();
			}
		};
		outRateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)22, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_E, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateOutRateLabel(this);
				super.updateDynamicProperties();
			}
		};
		in1RateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)8, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_F, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateIn1RateLabel(this);
				super.updateDynamicProperties();
			}
		};
		in2RateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)8, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_G, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateIn2RateLabel(this);
				super.updateDynamicProperties();
			}
		};
		in3RateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)8, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_H, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateIn3RateLabel(this);
				super.updateDynamicProperties();
			}
		};
		in4RateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)8, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_I, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateIn4RateLabel(this);
				super.updateDynamicProperties();
			}
		};
		in5RateLabel = new ShapeText(SHAPE_DRAW_2D, true, (double)8, (double)1, (double)0, (double)0,
			UtilitiesColor.blue, "0", LABEL_FONT_K, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateIn5RateLabel(this);
				super.updateDynamicProperties();
			}
		};
		tankBody = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, (double)0, null,
			TANK_OUTLINE_COLOR, (double)30, (double)50, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateTankFill(this);
				super.updateDynamicProperties();
			}
		};
		batchRect1 = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, (double)0, null,
			BATCH_RECT1_COLOR, (double)30, (double)10, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBatchRect1(this);
				super.updateDynamicProperties();
			}
		};
		batchRect2 = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)60, (double)0, (double)0, null,
			BATCH_RECT2_COLOR, (double)30, (double)10, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBatchRect2(this);
				super.updateDynamicProperties();
			}
		};
		batchRect3 = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)70, (double)0, (double)0, null,
			BATCH_RECT3_COLOR, (double)30, (double)10, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBatchRect3(this);
				super.updateDynamicProperties();
			}
		};
		batchRect4 = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)80, (double)0, (double)0, null,
			BATCH_RECT4_COLOR, (double)30, (double)10, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBatchRect4(this);
				super.updateDynamicProperties();
			}
		};
		batchRect5 = new ShapeRectangle(SHAPE_DRAW_2D, true, (double)70, (double)90, (double)0, (double)0, null,
			BATCH_RECT5_COLOR, (double)30, (double)10, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBatchRect5(this);
				super.updateDynamicProperties();
			}
		};
		flowArrowPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, (double)90, (double)50, (double)0, null, null, 3,
			arrowX(), arrowY(), arrowZ(), true, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateArrowColor(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				// Forwards clicks on the output arrow to onShapeClick with SHAPE_ID_21, which
				// toggles the counters.
				return MixTank.this.onShapeClick(SHAPE_ID_21, 0, x, y);
			}
		};
		// Replicated dot sets. getReplication sets the count, and the _xjal methods adapt the
		// engine's generic Shape calls to createInputDot and updateInputDot. animationDots does
		// the same for the animation dot methods.
		inputDots =
			new ReplicatedShape<ShapeOval>() {
				public Class<ShapeOval> getShapeClass() {
					return ShapeOval.class;
				}

				public int getReplication() {
					return inputDotCount();
				}

				public ShapeOval createDot(int instance) {
					return createInputDot(instance);
				}

				public void updateDot(ShapeOval shape, int instance) {
					updateInputDot(shape, instance);
				}

				public Shape createShapeWithStaticProperties_xjal(int instance) {
					return createDot(instance);
				}

				public void setShapeDynamicProperties_xjal(Shape shape, int instance) {
					updateDot((ShapeOval)shape, instance);
				}
			};
		animationDots =
			new ReplicatedShape<ShapeOval>() {
				public Class<ShapeOval> getShapeClass() {
					return ShapeOval.class;
				}

				public int getReplication() {
					return animationDotCount();
				}

				public ShapeOval createDot(int instance) {
					return createAnimationDot(instance);
				}

				public void updateDot(ShapeOval shape, int instance) {
					updateAnimationDot(shape, instance);
				}

				public Shape createShapeWithStaticProperties_xjal(int instance) {
					return createDot(instance);
				}

				public void setShapeDynamicProperties_xjal(Shape shape, int instance) {
					updateDot((ShapeOval)shape, instance);
				}
			};
		timerArc = new ShapeArc(SHAPE_DRAW_2D, true, (double)15, (double)25, (double)0, (double)0, null, null,
			(double)7, (double)7, (double)10, (double)0, -Math.PI / 2, 3 * Math.PI / 2, (double)3, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateTimerArc(this);
				super.updateDynamicProperties();
			}
		};
		timerDot = new ShapeOval(SHAPE_DRAW_2D, true, (double)15, (double)25, (double)0, (double)0,
			UtilitiesColor.white, null, (double)8, (double)8, (double)10, (double)1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateTimerDot(this);
				super.updateDynamicProperties();
			}
		};
		timerHorizontalLine = new ShapeLine(SHAPE_DRAW_2D, true, (double)11, (double)25, (double)0,
			UtilitiesColor.white, (double)8, (double)0, (double)0, (double)1, (double)10, LINE_STYLE_SOLID);
		timerVerticalLine = new ShapeLine(SHAPE_DRAW_2D, true, (double)15, (double)21, (double)0,
			UtilitiesColor.white, (double)0, (double)8, (double)0, (double)1, (double)10, LINE_STYLE_SOLID);
		error1Oval = new ShapeOval(SHAPE_DRAW_2D, true, (double)0, (double)0, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateError1Oval(this);
				super.updateDynamicProperties();
			}
		};
		errorOutOval = new ShapeOval(SHAPE_DRAW_2D, true, (double)30, (double)50, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)0, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateErrorOutOval(this);
				super.updateDynamicProperties();
			}
		};
		flowOval = new ShapeOval(SHAPE_DRAW_2D, true, (double)30, (double)50, (double)0, (double)0, null, null,
			(double)4, (double)4, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateFlowOval(this);
				super.updateDynamicProperties();
			}
		};
		error2Oval = new ShapeOval(SHAPE_DRAW_2D, true, (double)0, (double)10, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateError2Oval(this);
				super.updateDynamicProperties();
			}
		};
		error3Oval = new ShapeOval(SHAPE_DRAW_2D, true, (double)0, (double)20, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateError3Oval(this);
				super.updateDynamicProperties();
			}
		};
		error4Oval = new ShapeOval(SHAPE_DRAW_2D, true, (double)0, (double)30, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateError4Oval(this);
				super.updateDynamicProperties();
			}
		};
		error5Oval = new ShapeOval(SHAPE_DRAW_2D, true, (double)0, (double)40, (double)0, (double)0, null, null,
			(double)6, (double)6, (double)10, (double)0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateError5Oval(this);
				super.updateDynamicProperties();
			}
		};
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// Groups the shapes for the icon. Labels, timer and valve markers each form a group placed
		// at (70, 50), the same origin as the tank body. The labels group also forwards clicks as
		// SHAPE_ID_14.
		labelsGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, (double)0,
			new Object[] { amountLabel, outRateLabel, in1RateLabel, in2RateLabel, in3RateLabel, in4RateLabel,
					in5RateLabel, }) {
			@Override
			public void updateDynamicProperties() {
				updateLabelsVisibility(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return MixTank.this.onShapeClick(SHAPE_ID_14, 0, x, y);
			}
		};
		timerGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, (double)0,
			new Object[] { inputDots, animationDots, timerArc, timerDot, timerHorizontalLine, timerVerticalLine, });
		valveGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, (double)70, (double)50, (double)0, (double)0,
			new Object[] { error1Oval, errorOutOval, flowOval, error2Oval, error3Oval, error4Oval, error5Oval, });
	}

	@MireMexInternalCodegenAPI
	private void finishDoCreate() {
	}

	private void createLevels() {
		// mainLevel is appended after the superclass levels, and createShapes runs here because
		// addLevelElements and the groups need the shapes later.
		mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, (double)0, true, true);
		this.levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { mainLevel });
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
	public String getNameOf(Port<?, ?> port) {
		// Maps each port field to its name, and passes other ports to the superclass.
		if (port == in1) {
			return "in1";
		}
		if (port == in2) {
			return "in2";
		}
		if (port == in3) {
			return "in3";
		}
		if (port == out) {
			return "out";
		}
		if (port == in4) {
			return "in4";
		}
		if (port == in5) {
			return "in5";
		}
		return super.getNameOf(port);
	}

	/**
	 * The no-argument constructor creates no embedded blocks. instantiateBaseStructure_xjal does
	 * that for an instance made this way.
	 */
	public MixTank() {
	}

	/**
	 * Embedded agent initialization constructor.
	 */
	public MixTank(Engine engine, Agent owner, AgentList<? extends MixTank> population) {
		// The superclass is set up first, then the eleven embedded blocks and the shapes are
		// created.
		super(engine, owner, population);
		createEmbeddedObjects();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// After an owner change, the superclass updates first and then the owner bindings are
		// refreshed; that refresh is currently empty.
		super.onOwnerChanged_xjal();
		refreshOwnerBindings();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Creates the embedded blocks for an instance built without the embedded-agent
		// constructor.
		createEmbeddedObjects();
	}

	@MireMexInternalCodegenAPI
	private void createEmbeddedObjects() {
		// Creates the merges, tank and valves, then the levels and shapes. Their parameters and
		// connections are applied later, in doCreate.
		this.merge1 = createMerge1();
		this.merge2 = createMerge2();
		this.tank = createTank();
		this.valve1 = createValve1();
		this.valve2 = createValve2();
		this.valve3 = createValve3();
		this.valveOut = createValveOut();
		this.merge3 = createMerge3();
		this.merge4 = createMerge4();
		this.valve4 = createValve4();
		this.valve5 = createValve5();
		createLevels();
		refreshOwnerBindings();
	}

	@MireMexInternalCodegenAPI
	private void refreshOwnerBindings() {
	}

	public MixTank(boolean mixByAmounts, double amount1, double amount2, double amount3, double amount4,
			double amount5, double fraction1, double fraction2, double fraction3, double fraction4, double fraction5,
			double delayTime, boolean limitRateOut, double maxRateOut, OutputBatchMode modeOutputBatch,
			boolean customOutputBatchColor, StorageTank storageTank, boolean showBatchesInFlowchart) {
		// Stores all parameters directly, without setters or hooks, after marking them as set.
		// Embedded blocks are not created by this constructor.
		markParametersAreSet();
		this.mixByAmounts = mixByAmounts;
		this.amount1 = amount1;
		this.amount2 = amount2;
		this.amount3 = amount3;
		this.amount4 = amount4;
		this.amount5 = amount5;
		this.fraction1 = fraction1;
		this.fraction2 = fraction2;
		this.fraction3 = fraction3;
		this.fraction4 = fraction4;
		this.fraction5 = fraction5;
		this.delayTime = delayTime;
		this.limitRateOut = limitRateOut;
		this.maxRateOut = maxRateOut;
		this.modeOutputBatch = modeOutputBatch;
		this.customOutputBatchColor = customOutputBatchColor;
		this.storageTank = storageTank;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	@MireMexInternalCodegenAPI
	private void prepareModelElements() {
	}

	// ======================================================= 
	// Agent lifecycle - do create. 
	// ======================================================= 

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// The order matters. initPlainVariables allocates batchAmounts before any shape can read
		// it, and the groups must exist before presentation and the model-element icon are
		// initialized. Each embedded block gets defaults, its loaded hook and createAsEmbedded
		// before the ports are connected.
		super.doCreate();
		prepareModelElements();
		initPlainVariables();
		createShapeGroups();
		addLevelElements();
		mainLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[] { mainLevel, });
		animationDots.createShapes();
		inputDots.createShapes();
		prepareModelElements();
		modelElementsGroup.initialize_xjal(
			(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.MixTank.icon",
				"modelElementDescriptors"),
			true, true, new Object[] { tankIconPolyLine, labelsGroup, tankBody, batchRect1, batchRect2, batchRect3,
					batchRect4, batchRect5, flowArrowPolyLine, timerGroup, valveGroup, });
		modelElementsGroup.setIconOffsets((double)70, (double)40);
		applyMerge1Defaults(merge1, null);
		onMerge1Loaded(merge1, null);
		merge1.createAsEmbedded();
		applyMerge2Defaults(merge2, null);
		onMerge2Loaded(merge2, null);
		merge2.createAsEmbedded();
		applyTankDefaults(tank, null);
		onTankLoaded(tank, null);
		tank.createAsEmbedded();
		applyValve1Defaults(valve1, null);
		onValve1Loaded(valve1, null);
		valve1.createAsEmbedded();
		applyValve2Defaults(valve2, null);
		onValve2Loaded(valve2, null);
		valve2.createAsEmbedded();
		applyValve3Defaults(valve3, null);
		onValve3Loaded(valve3, null);
		valve3.createAsEmbedded();
		applyValveOutDefaults(valveOut, null);
		onValveOutLoaded(valveOut, null);
		valveOut.createAsEmbedded();
		applyMerge3Defaults(merge3, null);
		onMerge3Loaded(merge3, null);
		merge3.createAsEmbedded();
		applyMerge4Defaults(merge4, null);
		onMerge4Loaded(merge4, null);
		merge4.createAsEmbedded();
		applyValve4Defaults(valve4, null);
		onValve4Loaded(valve4, null);
		valve4.createAsEmbedded();
		applyValve5Defaults(valve5, null);
		onValve5Loaded(valve5, null);
		valve5.createAsEmbedded();
		// Wires the chain described at the fields: valves into merges, merge4 into the tank, the
		// tank into valveOut, and the outer ports mapped onto the valve ends.
		merge2.in1.connect(merge1.out);
		valve1.out.connect(merge1.in1);
		valve2.out.connect(merge1.in2);
		valve3.out.connect(merge2.in2);
		valveOut.in.connect(tank.out);
		in1.map(valve1.in);
		in2.map(valve2.in);
		in3.map(valve3.in);
		out.map(valveOut.out);
		merge2.out.connect(merge3.in1);
		merge3.out.connect(merge4.in1);
		merge4.out.connect(tank.in);
		in4.map(valve4.in);
		valve4.out.connect(merge3.in2);
		in5.map(valve5.in);
		valve5.out.connect(merge4.in2);
		// Initial conditions are set up after all blocks are created and connected.
		setupInitialConditions_xjal(MixTank.class);
		finishDoCreate();
	}

	// ======================================================= 
	// Agent lifecycle - do start. 
	// ======================================================= 

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// The two events are started before the embedded blocks. Both run in user mode, so they
		// act only once code restarts them.
		super.doStart();
		this.finished.start();
		this.eventOnRateChange.start();
		this.merge1.startAsEmbedded();
		this.merge2.startAsEmbedded();
		this.tank.startAsEmbedded();
		this.valve1.startAsEmbedded();
		this.valve2.startAsEmbedded();
		this.valve3.startAsEmbedded();
		this.valveOut.startAsEmbedded();
		this.merge3.startAsEmbedded();
		this.merge4.startAsEmbedded();
		this.valve4.startAsEmbedded();
		this.valve5.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		// The storage tank is registered first, so it shows data from the first fill.
		// startDispensing then starts the first cycle.
		super.onStartup();
		if (storageTank != null) {
			storageTank.setDataSource(this);
		}
		startDispensing();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		// Resets the plain variables after the superclass does its own.
		super.setupPlainVariables_xjal();
		initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
		// Resets the plan to five zero amounts and clears the recorded batches and colors, so the
		// first startDispensing starts from a blank cycle.
		batchAmounts = new double[5];
		inputBatch1 = null;
		inputBatch2 = null;
		inputBatch3 = null;
		inputBatch4 = null;
		inputBatch5 = null;
		inputColor1 = null;
		inputColor2 = null;
		inputColor3 = null;
		inputColor4 = null;
		inputColor5 = null;
	}

	/**
	 * Returns a list of the agent embedded objects.
	 * @return collection of embedded objects
	 */
	@Override
	public List<Object> getEmbeddedObjects() {
		// Appends the eleven embedded blocks in creation order to the superclass list, or to a new
		// list when the superclass returns null.
		List<Object> result = super.getEmbeddedObjects();
		if (result == null) {
			result = new LinkedList<Object>();
		}
		result.add(merge1);
		result.add(merge2);
		result.add(tank);
		result.add(valve1);
		result.add(valve2);
		result.add(valve3);
		result.add(valveOut);
		result.add(merge3);
		result.add(merge4);
		result.add(valve4);
		result.add(valve5);
		return result;
	}

	/**
	 * Typed access to the agent population owner.
	 * @return agent population owner
	 */
	@Override
	public AgentList<? extends MixTank> getPopulation() {
		// The unchecked cast relies on a MixTank only ever being placed in a population of MixTank
		// agents.
		return (AgentList<? extends MixTank>) super.getPopulation();
	}

	/**
	 * Returns the agents of this type within the given distance.
	 * @param distance range
	 * @return list of agents found within the given range
	 */
	@Override
	public List<? extends MixTank> agentsInRange(double distance) {
		return (List<? extends MixTank>) super.agentsInRange(distance);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(EventOriginator eo) {
		// Rate-change events are kept out of database logging. Every other originator follows the
		// superclass rule.
		if (eo == eventOnRateChange) {
			return false;
		}
		return super.isLoggingToDB(eo);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// The events, ports and embedded blocks are destroyed first. The statistics entries below
		// then read their totals, minima, maxima and averages.
		this.finished.onDestroy();
		this.eventOnRateChange.onDestroy();
		this.in1.onDestroy();
		this.in2.onDestroy();
		this.in3.onDestroy();
		this.out.onDestroy();
		this.in4.onDestroy();
		this.in5.onDestroy();
		this.merge1.onDestroy();
		this.merge2.onDestroy();
		this.tank.onDestroy();
		this.valve1.onDestroy();
		this.valve2.onDestroy();
		this.valve3.onDestroy();
		this.valveOut.onDestroy();
		this.merge3.onDestroy();
		this.merge4.onDestroy();
		this.valve4.onDestroy();
		this.valve5.onDestroy();
		// Logs the units used for amounts and, when output is limited, for rates. The lambda
		// defers building the entry until logIfNeeded decides to log.
		UtilitiesDatabase.logIfNeeded(this,
			LoggingType.LOGGING_FLUID_STATISTICS,
			() -> LogEntryFactory.fluidUnitsLogEntry(
				this,
				this.getUnitsForCodeOf_capacity().getName(),
				this.limitRateOut ? this.getUnitsForCodeOf_maxRateOut().getName() : null));
		UtilitiesDatabase.logIfNeeded(this,
			LoggingType.LOGGING_FLUID_STATISTICS,
			() -> LogEntryFactory.fluidStoragesLogEntry(
				this,
				this.tank.amountMin(),
				this.tank.amountMax(),
				this.tank.amountAverage()));
		// inputName and valve are fresh locals in each pass, which makes them effectively final
		// and lets each lambda capture its own input. The loop index could not be captured.
		Valve[] inputs = {this.valve1,this.valve2,this.valve3,this.valve4, this.valve5};
		for (int i = 0; i < inputs.length; i++) {
			Valve valve = inputs[i];
			String inputName = "in" + (i+1);
			if(valve.in.isConnected()){
				UtilitiesDatabase.logIfNeeded(this,
					LoggingType.LOGGING_FLUID_STATISTICS,
					() -> LogEntryFactory.fluidRatesLogEntry(
						this,
						inputName,
						valve.in.amountPassed(),
						valve.in.minRate(),
						valve.in.maxRate(),
						valve.in.averageRate()));
			}
		}
		// Output statistics are taken from the tank's out port, which feeds valveOut.
		UtilitiesDatabase.logIfNeeded(this,
			LoggingType.LOGGING_FLUID_STATISTICS,
			() -> LogEntryFactory.fluidRatesLogEntry(
				this,
				"out",
				this.tank.out.amountPassed(),
				this.tank.out.minRate(),
				this.tank.out.maxRate(),
				this.tank.out.averageRate()));
		// The superclass is destroyed last, after all logging has read this block's state.
		super.onDestroy();
	}

	// ======================================================= 
	// Agent lifecycle - always generated methods 
	// ======================================================= 

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// Finishes the superclass first, then each embedded block in creation order.
		super.doFinish();
		merge1.doFinish();
		merge2.doFinish();
		tank.doFinish();
		valve1.doFinish();
		valve2.doFinish();
		valve3.doFinish();
		valveOut.doFinish();
		merge3.doFinish();
		merge4.doFinish();
		valve4.doFinish();
		valve5.doFinish();
	}

}
