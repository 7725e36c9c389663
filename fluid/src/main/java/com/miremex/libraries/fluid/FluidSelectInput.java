/*
 * A fluid block with two inputs and one output that passes flow from whichever input is selected.
 * It keeps six rate constraints for the block's solver: one "not connected" constraint per port
 * and a sum constraint over all three ports, which createRates builds once. It also keeps a
 * zero-rate constraint on the unselected input and a maximum-rate constraint on the output, which
 * are rebuilt and re-solved whenever the selection or the output limit changes. Batch info
 * arriving at an input is held as pending and handed on by a zero-timeout event, which forwards it
 * to the output only if that input is selected when the event fires. afterSolve restarts a third
 * event when any port rate changes, so onRateChange sees the new rates. The shape code draws rate
 * counters, error ovals and a line for the selected input.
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

public class FluidSelectInput extends com.miremex.libraries.fluid.FluidBlock {

	/**
	 * True routes in1 to the output and false routes in2. It defaults to true, and
	 * set_selectInput1, select and toggle change it.
	 */
	public boolean selectInput1;
	/**
	 * When true, the output cap is maxRateOut. When false, it is MAXIMUM_RATE; currentMaxRate
	 * makes this choice.
	 */
	public boolean limitRateOut;
	/**
	 * Stored in cubic meters per second. It defaults to 10 and only limits the output while
	 * limitRateOut is true.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
	public double maxRateOut;
	/**
	 * Read only when the input lines are drawn, where it goes to ColorPalette.colorForState.
	 * applyShowBatches does nothing with it.
	 */
	public boolean showBatchesInFlowchart;

	/**
	 * Equal values return early, so applySelectInput and onChange run only on a real change. The
	 * old value is handed to apply, which ignores it.
	 */
	public void set_selectInput1(boolean p) {
		if (p == this.selectInput1) {
			return;
		}
		boolean valPrev = this.selectInput1;
		this.selectInput1 = p;
		applySelectInput(valPrev);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _selectInput1_DefaultValue_xjal() {
		return true;
	}

	@MireMexInternalCodegenAPI
	protected void applySelectInput(boolean boolPrev) {
		// Before the solver is ready the field change alone is enough, because createRates later
		// reads selectInput1 through refreshSelectedConstraint.
		if(isSolverReady()){
			refreshSelectedConstraint();
			solveRates(true, false);
		}
		if(this.selectInput1){
			if(in1.batch() != null){
				out.setBatchInfo(in1.batch(), in1.color());
			}
		}else{
			if(in2.batch() != null){
				out.setBatchInfo(in2.batch(), in2.color());
			}
		}
	}

	public void set_limitRateOut(boolean p) {
		if (p == this.limitRateOut) {
			return;
		}
		boolean valPrev = this.limitRateOut;
		this.limitRateOut = p;
		applyLimitRateOut(valPrev);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _limitRateOut_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	protected void applyLimitRateOut(boolean boolPrev) {
		if (isSolverReady()) {
			refreshOutputConstraint();
			solveRates(true, false);
		}
	}

	public void set_maxRateOut(double p) {
		if (p == this.maxRateOut) {
			return;
		}
		double valPrev = this.maxRateOut;
		this.maxRateOut = p;
		applyMaxRateOut(valPrev);
		onChange();
	}

	public void set_maxRateOut(double p, FlowRateUnits units) {
		// Converts a value in any flow units to cubic meters per second first, so the stored field
		// and the equality check in the other setter are always in that unit.
		set_maxRateOut(units.convertTo(p, CUBIC_METER_PER_SECOND));
	}

	@MireMexInternalCodegenAPI
	protected void applyMaxRateOut(double doublePrev) {
		checkNonNegative("maxRateOut", maxRateOut);
		checkNotTinyPositive("maxRateOut", maxRateOut);
		if (isSolverReady()) {
			refreshOutputConstraint();
			solveRates(true, false);
		}
	}

	@MireMexInternalCodegenAPI
	public double _maxRateOut_DefaultValue_xjal() {
		return 10;
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsOf_maxRateOut() {
		return CUBIC_METER_PER_SECOND;
	}

	public double maxRateOut(FlowRateUnits units) {
		// Converts the stored cubic-meters-per-second value into the requested units on every
		// read.
		return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, units);
	}

	public void set_showBatchesInFlowchart(boolean p) {
		if (p == this.showBatchesInFlowchart) {
			return;
		}
		boolean valPrev = this.showBatchesInFlowchart;
		this.showBatchesInFlowchart = p;
		applyShowBatches(valPrev);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
		return true;
	}

	@MireMexInternalCodegenAPI
	protected void applyShowBatches(boolean boolPrev) {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.selectInput1 = _selectInput1_DefaultValue_xjal();
		this.limitRateOut = _limitRateOut_DefaultValue_xjal();
		this.maxRateOut = _maxRateOut_DefaultValue_xjal();
		this.showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean updateNow) {
		switch(name){
		case "selectInput1":
			if (updateNow) {
				set_selectInput1((Boolean) value);
			} else {
				this.selectInput1 = (Boolean) value;
			}
			return true;
		case "limitRateOut":
			if (updateNow) {
				set_limitRateOut((Boolean) value);
			} else {
				this.limitRateOut = (Boolean) value;
			}
			return true;
		case "maxRateOut":
			if (updateNow) {
				set_maxRateOut(((Number) value).doubleValue());
			} else {
				this.maxRateOut = ((Number) value).doubleValue();
			}
			return true;
		case "showBatchesInFlowchart":
			if (updateNow) {
				set_showBatchesInFlowchart((Boolean) value);
			} else {
				this.showBatchesInFlowchart = (Boolean) value;
			}
			return true;
		default:
			return super.setParameter(name, value, updateNow);
	}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String name) {
		switch(name){
			case "selectInput1":
				return (T) Boolean.valueOf(this.selectInput1);
			case "limitRateOut":
				return (T) Boolean.valueOf(this.limitRateOut);
			case "maxRateOut":
				return (T) Double.valueOf(this.maxRateOut);
			case "showBatchesInFlowchart":
				return (T) Boolean.valueOf(this.showBatchesInFlowchart);
			default:
				return super.getParameter(name);
		}
	}

	@SuppressWarnings("hiding")
	@Override
	public String[] getParameterNames() {
		// Built on the first call and cached in a static field, so every instance shares one
		// array. It holds the superclass names first, then the four names of this class.
		String [] result = parameterNames;
		if(result == null){
			List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			names.add("selectInput1");
			names.add("limitRateOut");
			names.add("maxRateOut");
			names.add("showBatchesInFlowchart");
			result = names.toArray(new String[names.size()]);
			parameterNames = result;
		}
		return result;
	}

	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	@MireMexInternalCodegenAPI
	@Override
	@SuppressWarnings({"unchecked", "hiding"})
	public Map<String, IElementDescriptor> getElementDesciptors() {
		// The descriptor map is created once for the class when it loads and shared by all
		// instances.
		return elementDescriptors3;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors3 = createElementDescriptors(FluidSelectInput.class );

	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(EventTimeout event) {
		// Events are matched by identity, not equality. Events this class doesn't own go to the
		// superclass.
		if (event == eventOnNewBatchIn1) {
			return "eventOnNewBatchIn1";
		}
		if (event == eventOnNewBatchIn2) {
			return "eventOnNewBatchIn2";
		}
		if (event == eventOnRateChange) {
			return "eventOnRateChange";
		}
		return super.getNameOf(event);
	}

	@MireMexInternalCodegenAPI
	@Override
	public EventTimeout.Mode getModeOf(EventTimeout event) {
		if (event == eventOnNewBatchIn1) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		if (event == eventOnNewBatchIn2) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		if (event == eventOnRateChange) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		return super.getModeOf(event);
	}

	@MireMexInternalCodegenAPI
	@Override
	public double getFirstOccurrenceTime(EventTimeout event) {
		// All three events first fire at model time zero after doStart starts them.
		if (event == eventOnNewBatchIn1) {
			return toModelTime( 0, SECOND  );
		}
		if (event == eventOnNewBatchIn2) {
			return toModelTime( 0, SECOND  );
		}
		if (event == eventOnRateChange) {
			return toModelTime( 0, SECOND  );
		}
		return super.getFirstOccurrenceTime(event);
	}

	@MireMexInternalCodegenAPI
	@Override
	public double evaluateTimeoutOf(EventTimeout event) {
		// Each of the three timeouts evaluates to zero seconds. Restarting one from receiveBatch1,
		// receiveBatch2 or afterSolve therefore runs its action without advancing model time.
		if (event == eventOnNewBatchIn1) {
			return toModelTime( 0, SECOND  );
		}
		if (event == eventOnNewBatchIn2) {
			return toModelTime( 0, SECOND  );
		}
		if (event == eventOnRateChange) {
			return toModelTime( 0, SECOND  );
		}
		return super.evaluateTimeoutOf(event);
	}

	/**
	 * Output cap used by currentMaxRate whenever limitRateOut is false.
	 */
	public static final double MAXIMUM_RATE = 1e10;

	/**
	 * Maximum-rate constraint on out, replaced by refreshOutputConstraint.
	 */
	private RateConstraint outputRateConstraint;

	/**
	 * Zero-rate constraint on whichever input is not selected, replaced by
	 * refreshSelectedConstraint.
	 */
	private RateConstraint selectedInputConstraint;

	/**
	 * This and the next three constraints are added once in createRates. preInitialize clears them
	 * along with the two refreshable ones.
	 */
	private RateConstraint input2Constraint;

	private RateConstraint outputConstraint;

	private RateConstraint input1Constraint;

	private RateConstraint allPortsConstraint;

	/**
	 * Overrides the port's batch hook so incoming batch info goes through receiveBatch1's
	 * duplicate filter and event rather than straight on.
	 */
	public FluidInPort in1 = new FluidInPort(this){
		@Override
		void setBatchInfo(Object batch, Color color){
			receiveBatch1(batch, color);
		}
	};

	public FluidOutPort out = new FluidOutPort(this){};

	public FluidInPort in2 = new FluidInPort(this){
		@Override
		void setBatchInfo(Object batch, Color color){
			receiveBatch2(batch, color);
		}
	};

	/**
	 * The last distinct non-null batch and colour seen on each input. They serve as the duplicate
	 * filter and as the data the batch events deliver.
	 */
	private Object pendingBatch1;
	private Object pendingBatch2;
	private Color pendingBatch1Color;
	private Color pendingBatch2Color;

	/**
	 * Restarted by receiveBatch1, receiveBatch2 and afterSolve, and started in doStart.
	 */
	public EventTimeout eventOnNewBatchIn1 = new EventTimeout(this);
	public EventTimeout eventOnNewBatchIn2 = new EventTimeout(this);
	public EventTimeout eventOnRateChange = new EventTimeout(this);

	/**
	 * Empty hooks that executeActionOf calls, for overriding in a subclass or instance.
	 */
	public void onNewBatchIn1(Object batch1){
	}

	public void onNewBatchIn2(Object batch2){
	}

	/**
	 * Receives the rates of in1, in2 and out as read when eventOnRateChange fires, not when
	 * afterSolve detected the change.
	 */
	public void onRateChange(double in1Rate, double in2Rate, double out1rate){
	}

	@MireMexInternalCodegenAPI
	@Override
	public void executeActionOf(EventTimeout event) {
		if (event == eventOnNewBatchIn1) {
			onNewBatchIn1(pendingBatch1);
			if(selectInput1){
				out.setBatchInfo(pendingBatch1, pendingBatch1Color);
			}
			return;
		}
		if (event == eventOnNewBatchIn2) {
			onNewBatchIn2(pendingBatch2);
			if(!selectInput1){
				out.setBatchInfo(pendingBatch2, pendingBatch2Color);
			}
			return;
		}
		if (event == eventOnRateChange) {
			onRateChange(in1.rate(), in2.rate(), out.rate());
			return;
		}
		super.executeActionOf(event);
	}

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_0 = 0;

	/**
	 * The three rate counters share one 10-point font, and the batches and animation labels share
	 * one 12-point font.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font counterFont = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected static final Font counterLeftFont = counterFont;

	@MireMexInternalCodegenAPI
	protected static final Font counterRightFont = counterFont;

	@MireMexInternalCodegenAPI
	protected static final Font batchesLabelFont = new Font("SansSerif", Font.PLAIN, 12);

	@MireMexInternalCodegenAPI
	protected static final Font animationLabelFont = batchesLabelFont;

	protected static final Color defaultLineColor = new Color(0xff575fd4, true);
	protected static final Color errorColor = new Color( 0xff575fd4, true );

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_3 = 3;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_4 = 4;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_5 = 5;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_6 = 6;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_7 = 7;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_8 = 8;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_9 = 9;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_10 = 10;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_11 = 11;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_12 = 12;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_13 = 13;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_14 = 14;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_15 = 15;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_16 = 16;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_17 = 17;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_18 = 18;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_CODE_19 = 19;

	/**
	 * These shapes are assigned in createShapes and createShapeGroups. Those must run before
	 * doCreate hands them to the presentation groups.
	 */
	@SuppressWarnings("hiding")
	protected ShapeText inputRateLabel;
	@SuppressWarnings("hiding")
	protected ShapeText outputRateLabel;
	@SuppressWarnings("hiding")
	protected ShapeText input2RateLabel;
	@SuppressWarnings("hiding")
	protected ShapeGroup countersGroup;
	@SuppressWarnings("hiding")
	protected ShapePolyLine input2Line;
	@SuppressWarnings("hiding")
	protected ShapeLine input1Line;
	@SuppressWarnings("hiding")
	protected ShapePolyLine outputArrow;
	@SuppressWarnings("hiding")
	protected ShapePolyLine selectorArrow;
	@SuppressWarnings("hiding")
	protected ShapeOval input1ErrorOval;
	@SuppressWarnings("hiding")
	protected ShapeOval outputErrorOval;
	@SuppressWarnings("hiding")
	protected ShapeOval input2ErrorOval;
	@SuppressWarnings("hiding")
	protected ShapeGroup errorIndicatorGroup;
	@SuppressWarnings("hiding")
	protected ShapeLine batchesAxisLine;
	@SuppressWarnings("hiding")
	protected ShapeText batchesLabel;
	@SuppressWarnings("hiding")
	protected ShapeLine animationAxisLine;
	@SuppressWarnings("hiding")
	protected ShapeText animationLabel;
	@SuppressWarnings("hiding")
	protected Level animationLevel;

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeCallbackCode, int shapeIndex, double shapePointX, double shapePointY) {
		switch(shapeCallbackCode){
		case SHAPE_CODE_6:
			{
				ShapeGroup shape = countersGroup;
				setCountersVisible(false);
			}
			break;
		case SHAPE_CODE_7:
			{
				ShapePolyLine shape = input2Line;
				return true;
			}
		case SHAPE_CODE_8:
			{ShapeLine shape = input1Line;
				return true;
			}
		case SHAPE_CODE_9:
			{
				ShapePolyLine shape = outputArrow;
				if (!isCountersVisible()) {
					setCountersVisible(true);
				} else {
					setCountersVisible(false);
				}
			}
			break;
		default:
			return super.onShapeClick(shapeCallbackCode, shapeIndex, shapePointX, shapePointY);
		}
		return false;
	}

	@MireMexInternalCodegenAPI
	protected static final double[] createLevels(){
		return new double[]{0.0, -10.0, -20.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] initStructure(){
		return new double[]{0.0, 0.0, 20.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] initOwnerState(){
		return new double[]{0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] resetAmountType(){
		return new double[]{0.0, 0.0, -7.0, -7.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] initPlainVariables(){
		return new double[]{0.0, -7.0, -7.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] outputArrowZs(){
		return new double[]{0.0, 0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] selectorArrowXs(){
		return new double[]{0.0, -7.0, -7.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] selectorArrowYs(){
		return new double[]{0.0, 0.0, 7.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] selectorArrowZs(){
		return new double[]{0.0, 0.0, 0.0};
	}

	/**
	 * The superclass levels followed by animationLevel, assembled in createLevels2.
	 */
	private Level[] levels3;

	@Override
	public Level[] getLevels() {
		return levels3;
	}

	/**
	 * Builds the level and all shapes straight away through initializeStructure.
	 */
	public FluidSelectInput(Engine engine, Agent owner, AgentList<? extends FluidSelectInput> population) {
		super(engine, owner, population);
		initializeStructure();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initializeOwner();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal() {
		// Calls initializeStructure again, so the level and every shape field are created anew
		// here.
		super.instantiateBaseStructure_xjal();
		initializeStructure();
	}

	@MireMexInternalCodegenAPI
	private void initializeStructure() {
		createLevels2();
		initializeOwner();
	}

	/**
	 * Re-applies the current selection, and with it the solver refresh and batch copy if the
	 * solver is ready. The current value is passed as the "previous" one, which the apply method
	 * ignores.
	 */
	protected void addLevelElements() {
		applySelectInput(selectInput1);
	}

	/**
	 * Re-applies the output limit, refreshing the cap if the solver is ready.
	 */
	protected void setupLevels() {
		applyLimitRateOut(limitRateOut);
	}

	/**
	 * Re-applies maxRateOut, which also re-runs its validation checks.
	 */
	protected void setupPresentation() {
		applyMaxRateOut(maxRateOut);
	}

	/**
	 * Calls applyShowBatches, which does nothing.
	 */
	protected void finishCreate() {
		applyShowBatches(showBatchesInFlowchart);
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
		return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
	}

	@MireMexInternalCodegenAPI
	private void initializeOwner() {
	}

	/**
	 * Builds no levels or shapes itself; instantiateBaseStructure_xjal later calls
	 * initializeStructure.
	 */
	public FluidSelectInput() {
	}

	/**
	 * Returns the input selected after the flip. Starting with in1 selected, selectInput1 becomes
	 * false and the method returns 2.
	 */
	public int toggle() {
		set_selectInput1(!selectInput1);
		return selectInput1 ? 1 : 2;
	}

	// the input that is not selected is held at zero rate
	private void refreshSelectedConstraint(){
		removeConstraint(selectedInputConstraint);
		selectedInputConstraint = selectInput1 ? addZeroRateConstraint(in2) :
			addZeroRateConstraint(in1);
	}

	/**
	 * With limitRateOut false, the cap is 1e10. With it true and maxRateOut at 10, the cap is 10
	 * cubic meters per second.
	 */
	private void refreshOutputConstraint(){
		removeConstraint(outputRateConstraint);
		outputRateConstraint = addMaxConstraint(out, currentMaxRate());
	}

	public void select(int input) {
		// Rejects anything outside 1 to 2 through checkIntInRange. select(2) stores false and
		// select(1) stores true.
		checkIntInRange("input in select()", input, 1, 2);
		set_selectInput1(input == 1);
	}

	@Override
	public String toString() {
		// Rates appear in getFlowRateUnits, which is cubic meters per second. The maximum shown
		// comes from currentMaxRate, so it reads 1e10 while the limit is off.
		String result = getFullName() + " - " + "FluidSelectInput" + "\n";
		result += "in1: " + "Rate" + " = " + formatFlowRateUnits(in1.rate(), getFlowRateUnits()) + "\n";
		result += "  " + "Amount passed" + " = " + formatAmountUnits(in1.amountPassed(), getAmountUnits2()) + "\n";
		result += "  " + "Priority" + " = " + getPortPriority(in1) + "\n";
		result += "in2: " + "Rate" + " = " + formatFlowRateUnits(in2.rate(), getFlowRateUnits()) + "\n";
		result += "  " + "Amount passed" + " = " + formatAmountUnits(in2.amountPassed(), getAmountUnits2()) + "\n";
		result += "  " + "Priority" + " = " + getPortPriority(in2) + "\n";
		result += "out: " + "Rate" + " = " + formatFlowRateUnits(out.rate(), getFlowRateUnits()) + "\n";
		result += "  " + "Amount passed" + " = " + formatAmountUnits(out.amountPassed(), getAmountUnits2()) + "\n";
		result += "  " + "Priority" + " = " + getPortPriority(out) + "\n";
		result += "Maximum output rate" + " = " + formatFlowRateUnits(currentMaxRate(), getFlowRateUnits()) + "\n";
		result += "Selected input" + ": " + (selectInput1 ? "1" : "2") + "\n";
		result += "Batch at output" + ": " + out.batch() + "\n";
		return result;
	}

	/**
	 * Taken from the output port, in cubic meters, as the unit overload's conversion from
	 * CUBIC_METER assumes.
	 */
	public double amountPassed(){
		return out.amountPassed();
	}

	@Override
	void createRates() {
		input1Constraint = addNotConnectedConstraint(in1);
		input2Constraint = addNotConnectedConstraint(in2);
		outputConstraint = addNotConnectedConstraint(out);
		allPortsConstraint = addSumConstraint(in1, in2, out);
		refreshSelectedConstraint();
		refreshOutputConstraint();

	}

	@Override
	void afterSolve(){
		if (in1.rate() != getPortValue(in1)
			|| in2.rate() != getPortValue(in2)
			|| out.rate() != getPortValue(out)) {
			in1.updateRate();
			in2.updateRate();
			out.updateRate();
			eventOnRateChange.restart();
		}
	}

	private void receiveBatch1(Object batch, Color color){
		// Null batches and batches equal to the last pending one are ignored, so repeated notices
		// of the same batch don't restart the event. The pending value is cleared only by
		// resetPendingBatches.
		if(batch != null && !batch.equals(pendingBatch1)){
			this.pendingBatch1 = batch;
			this.pendingBatch1Color = color;
			eventOnNewBatchIn1.restart();
		}
	}

	private void receiveBatch2(Object batch, Color color){
		if(batch != null && !batch.equals(pendingBatch2)){
			this.pendingBatch2 = batch;
			this.pendingBatch2Color = color;
			eventOnNewBatchIn2.restart();
		}
	}

	/**
	 * Single place where the limit flag picks the output cap for refreshOutputConstraint and
	 * toString.
	 */
	private double currentMaxRate(){
		return limitRateOut ? maxRateOut : MAXIMUM_RATE;
	}

	@Override
	void initializeConstraints() {
		in1.resetOrder();
		in2.resetOrder();
		out.resetOrder();
	}

	@Override
	void preInitialize() {
		input1Constraint = null;
		input2Constraint = null;
		outputConstraint = null;
		allPortsConstraint = null;
		selectedInputConstraint = null;
		outputRateConstraint = null;
	}

	public double amountPassed(AmountUnits units){
		// Checks that the requested units match the block's amount type, then converts from cubic
		// meters.
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(amountPassed(), units);
	}

	@Override
	AmountType defaultAmountType() {
		AmountType amountType = AmountType.ANY;
		if(limitRateOut){
			amountType = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();
		}
		return amountType;
	}

	public double currentRate(){
		return out.rate();
	}

	public double currentRate(FlowRateUnits units){
		// Checks the amount type before converting the output rate from cubic meters per second.
		checkAmountType(units.getAmountUnits().getAmountType());
		return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
	}

	@Override
	FlowRateUnits getFlowRateUnits(){
		return getUnitsForCodeOf_maxRateOut();
	}

	@Override
	void reset() {
		super.reset();
		in1.propagateBlock(this);
		in2.propagateBlock(this);
		out.propagateBlock(this);

	}

	@Override
	public String constraintsToString() {
		String result = "";
		if(input1Constraint != null){
			result += input1Constraint + "\n";
		}
		if(input2Constraint != null){
			result += input2Constraint + "\n";
		}
		if(outputConstraint != null){
			result += outputConstraint + "\n";
		}
		if(allPortsConstraint != null){
			result += allPortsConstraint + "\n";
		}
		if(selectedInputConstraint != null){
			result += selectedInputConstraint + "\n";
		}
		if(outputRateConstraint != null){
			result += outputRateConstraint;
		}
		return result;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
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

	@Override
	boolean mergeWithPort(FluidPort port, com.miremex.libraries.fluid.FluidBlock owner) {
		if(!super.mergeWithPort(port, owner)){
			return false;
		}
		if( port != in1) {
			in1.propagateBlock(owner);
		}
		if( port != in2) {
			in2.propagateBlock(owner);
		}
		if( port != out) {
			out.propagateBlock(owner);
		}
		return true;
	}

	@Override
	int accumulateRateCount(int count) {
		count = in1.assignOrder(count);
		count = in2.assignOrder(count);
		count = out.assignOrder(count);
		return count;
	}

	@Override
	public void resetStats() {
		in1.resetStats();
		in2.resetStats();
		out.resetStats();
	}

	/**
	 * Assigns the parameters directly, so no validation or solver refresh runs here. onStartup
	 * checks maxRateOut later.
	 */
	public FluidSelectInput(boolean selectInput1, boolean limitRateOut, double maxRate, boolean showBatchesInFlowchart){
		markParametersAreSet();
		this.selectInput1 = selectInput1;
		this.limitRateOut = limitRateOut;
		this.maxRateOut = maxRate;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("hiding")
	@Override
	public void doCreate() {
		// Pending batches are cleared first. The groups are built from shapes created earlier in
		// initializeStructure, and the animation elements are added before the level initializes.
		// The presentation group receives the level, and the model-elements group receives the
		// icon shapes.
		super.doCreate();
		resetPendingBatches();
		createShapeGroups();
		addAnimationLevelElements();
		animationLevel.initialize();
		presentationGroup.initialize_xjal(false,
			false,
			new Object[] {animationLevel}
			);
		modelElementsGroup.initialize_xjal(
			(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidSelectInput.icon", "modelElementDescriptors"),
			true,
			true,
			new Object[] {countersGroup,input2Line,input1Line,outputArrow,selectorArrow,errorIndicatorGroup}
			);
		modelElementsGroup.setIconOffsets(
				50.0,
				40.0
			);
		this.setupInitialConditions_xjal(FluidSelectInput.class);
		afterShapes();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doStart() {
		// Starts the three events, which first fire at model time zero.
		super.doStart();
		eventOnNewBatchIn1.start();
		eventOnNewBatchIn2.start();
		eventOnRateChange.start();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onStartup() {
		super.onStartup();
		// The initialized flag limits validation, port integration and connectThreePorts to the
		// first startup, even if onStartup is called again.
		if(!initialized) {
			initialized = true;
			checkNonNegative("maxRateOut", maxRateOut);
			checkNotTinyPositive("maxRateOut", maxRateOut);
			in1.startIntegration();
			in2.startIntegration();
			out.startIntegration();
			connectThreePorts(in1, in2, out);
		}
	}

	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		// Clears the pending batches, so the duplicate filter in receiveBatch1 and receiveBatch2
		// starts empty.
		resetPendingBatches();
	}

	@MireMexInternalCodegenAPI
	private void resetPendingBatches(){
		pendingBatch1 = pendingBatch2 = null;
		pendingBatch1Color = pendingBatch2Color = null;

	}

	@SuppressWarnings("unchecked")
	@Override
	public AgentList<? extends FluidSelectInput> getPopulation() {
		return (AgentList<? extends FluidSelectInput>) super.getPopulation();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends FluidSelectInput> agentsInRange(double range) {
		return (List<? extends FluidSelectInput>) super.agentsInRange(range);
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isLoggingToDB(EventOriginator event) {
		if (event == eventOnNewBatchIn1) {
			return false;
		}
		if (event == eventOnNewBatchIn2) {
			return false;
		}
		if (event == eventOnRateChange) {
			return false;
		}
		return super.isLoggingToDB(event);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		eventOnNewBatchIn1.onDestroy();
		eventOnNewBatchIn2.onDestroy();
		eventOnRateChange.onDestroy();
		in1.onDestroy();
		out.onDestroy();
		in2.onDestroy();
		super.onDestroy();
	}

	@MireMexInternalCodegenAPI
	private void addAnimationLevelElements() {
		// These four elements are created hidden and not drawn in 2D, so the level carries them
		// without showing them.
		animationLevel.addAll(new LevelElement[] {batchesAxisLine, batchesLabel, animationAxisLine, animationLabel});
	}

	@MireMexInternalCodegenAPI
	private void updateInputRateText(ShapeText shape){
		shape.setX(0.0);
		shape.setY(0.0);
		shape.setText(in1.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateOutputRateText(ShapeText shape){
		shape.setX(24.0);
		shape.setY(0.0);
		shape.setText(out.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateInput2RateText(ShapeText shape){
		shape.setX(0.0);
		shape.setY(20.0);
		shape.setText(in2.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup shape){
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateInput2Line(ShapePolyLine shape){
		boolean visible = !selectInput1;
		shape.setVisible(visible);
		if(visible){
			shape.setLineColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, out.rate(), out.color()));
		}
	}

	@MireMexInternalCodegenAPI
	private void updateInput1Line(ShapeLine shape){
		// Mirrors updateInput2Line: visible only while in1 is selected, with the same output-based
		// colour.
		boolean visible = selectInput1;
		shape.setVisible(visible);
		if(visible){
			shape.setColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, out.rate(), out.color()));
		}
	}

	@MireMexInternalCodegenAPI
	private void updateOutputArrow(ShapePolyLine shape){
		shape.setFillColor(ColorPalette.royalBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateSelectorArrow(ShapePolyLine shape){
		shape.setLineColor( UtilitiesColor.white);
	}

	@MireMexInternalCodegenAPI
	private void updateInput1Error(ShapeOval shape){
		// The oval shows only while the port reports an error, and is then placed and filled red.
		// updateOutputError and updateInput2Error repeat this for the other ports at their own
		// positions.
		boolean visible = in1.isError();
		shape.setVisible(visible);
		if(visible){
			shape.setX(0.0);
			shape.setY(0.0);
			shape.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateOutputError(ShapeOval shape){
		boolean visible = out.isError();
		shape.setVisible(visible);
		if(visible){
			shape.setX(20.0);
			shape.setY(0.0);
			shape.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateInput2Error(ShapeOval shape){
		boolean visible = in2.isError();
		shape.setVisible(visible);
		if(visible){
			shape.setX(0.0);
			shape.setY(20.0);
			shape.setFillColor(ColorPalette.red);
		}
	}

	@MireMexInternalCodegenAPI
	private void createShapes(){
		// Each dynamic shape runs its update method before the superclass's
		// updateDynamicProperties. Clickable shapes forward clicks to onShapeClick with their own
		// code.
		inputRateLabel = new ShapeText(SHAPE_DRAW_2D, true, 6.0, 1.0, 0.0, 0.0, UtilitiesColor.blue   , ".", counterFont, ShapeText.ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties() {
				updateInputRateText(this);
				super.updateDynamicProperties();
			}
		};
		outputRateLabel = new ShapeText(SHAPE_DRAW_2D, true, 5.0, -2.0, 0.0, 0.0, UtilitiesColor.blue   , ".", counterLeftFont, ShapeText.ALIGNMENT_LEFT){
			@Override
			public void updateDynamicProperties() {
				updateOutputRateText(this);
				super.updateDynamicProperties();
			}
		};
		input2RateLabel = new ShapeText(SHAPE_DRAW_2D, true, 6.0, 2.0, 0.0, 0.0, UtilitiesColor.blue   , ".", counterRightFont, ShapeText.ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties() {
				updateInput2RateText(this);
				super.updateDynamicProperties();
			}
		};
		input2Line = new ShapePolyLine(SHAPE_DRAW_2D, true, 70.0, 50.0, 0.0  , defaultLineColor, null, 3, createLevels(), initStructure(), initOwnerState(), false, 10.0, 3.0, ShapePolyLine.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateInput2Line(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return onShapeClick(SHAPE_CODE_7, 0, x, y);
			}
		};
		input1Line = new ShapeLine(SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0  , errorColor, 20.0, 0.0, 0.0, 3.0, 10.0, ShapeLine.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateInput1Line(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return onShapeClick(SHAPE_CODE_8, 0, x, y);
			}
		};
		outputArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 68.0, 59.0, 0.0 , null, null, 4, resetAmountType(), initPlainVariables(), outputArrowZs(), true, 10.0, 1.0, ShapePolyLine.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateOutputArrow(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return onShapeClick(SHAPE_CODE_9, 0, x, y);
			}
		};
		selectorArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 68.0, 52.0, 0.0  , null, null, 3, selectorArrowXs(), selectorArrowYs(), selectorArrowZs(), false, 10.0, 1.0, ShapePolyLine.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateSelectorArrow(this);
				super.updateDynamicProperties();
			}
		};
		input1ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 16.0, 9.0, 0.0, 0.0, null, null, 6.0, 6.0, 10.0, 0.0, ShapeOval.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateInput1Error(this);
				super.updateDynamicProperties();
			}
		};
		outputErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15.0, 7.0, 0.0, 0.0, null, null, 6.0, 6.0, 0.0, 3.0, ShapeOval.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateOutputError(this);
				super.updateDynamicProperties();
			}
		};
		input2ErrorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15.0, 7.0, 0.0, 0.0, null, null, 6.0, 6.0, 0.0, 3.0, ShapeOval.LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties() {
				updateInput2Error(this);
				super.updateDynamicProperties();
			}
		};
		// The axis lines and labels are created not drawn in 2D and also hidden.
		batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 300.0, 0.0  , UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, ShapeLine.LINE_STYLE_SOLID);
		batchesAxisLine.setVisible( false);
		batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 285.0, 0.0, 0.0, UtilitiesColor.black, "Batches", batchesLabelFont, ShapeText.ALIGNMENT_LEFT);
		batchesLabel.setVisible( false);
		animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 500.0, 0.0  , UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, ShapeLine.LINE_STYLE_SOLID);
		animationAxisLine.setVisible( false);
		animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 485.0, 0.0, 0.0, UtilitiesColor.black, "Animation", animationLabelFont, ShapeText.ALIGNMENT_LEFT);
		animationLabel.setVisible( false);
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups(){
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0 , 0.0,new Object[] {inputRateLabel,outputRateLabel,input2RateLabel}){
			@Override
			public void updateDynamicProperties() {
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return onShapeClick(SHAPE_CODE_6, 0, x, y);
			}
		};
		errorIndicatorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0  , 0.0,new Object[] {input1ErrorOval,outputErrorOval,input2ErrorOval});
	}

	@MireMexInternalCodegenAPI
	private void afterShapes(){
	}

	private void createLevels2() {
		// The level is created before the levels array is assembled, and createShapes runs last.
		animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels3 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {animationLevel});
		createShapes();
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup;
	}

}
