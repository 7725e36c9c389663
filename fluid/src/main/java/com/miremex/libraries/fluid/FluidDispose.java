/*
 * Models a fluid sink: fluid arriving through the `in` port leaves the model, and the block
 * reports the port's flow rate and accumulated amount. The port forwards batch information to
 * onInBatch, which records a changed batch and restarts eventOnNewBatchIn. The solver path ends in
 * afterSolve, which restarts eventOnRateChange when the solved rate differs from the port's stored
 * rate. Both events run the overridable hooks onNewBatchIn and onRateChange. Presentation is built
 * in two phases: initStructure2 creates the level and the shapes, and doCreate wraps them in
 * groups and initializes them. Each animated shape reads port state on every refresh.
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
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeArc;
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
 * The FluidDispose is a sink that will destroy fluid flowing into it.
 */
public class FluidDispose extends FluidBlock {
	/**
	 * Represents event Event on New Batch In
	 */
	public EventTimeout eventOnNewBatchIn = new EventTimeout(this);
	/**
	 * Represents event Event on Rate Change
	 */
	public EventTimeout eventOnRateChange = new EventTimeout(this);
	/**
	 * Represents parameter Show batches in flowchart
	 */
	public boolean showBatchesInFlowchart;
	/**
	 * Cache of parameter names shared by all instances, filled on the first call to
	 * getParameterNames.
	 */
	@SuppressWarnings("hiding")
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	/**
	 * Set by createRates, cleared by preInitialize and printed by constraintsToString; stays null
	 * until createRates runs.
	 */
	private RateConstraint rateConstraint;
	/**
	 * Last non-null batch seen on the port. It is compared in onInBatch, handed to onNewBatchIn
	 * when the batch event fires, and reset to null by resetPlainVariables.
	 */
	private Object lastBatch;
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidDispose.class);
	@MireMexInternalCodegenAPI
	protected static final int DEFAULT_INDEX = 0;
	@MireMexInternalCodegenAPI
	protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);
	@MireMexInternalCodegenAPI
	protected static final Font valueFont = smallFont;
	@MireMexInternalCodegenAPI
	protected static final Font mediumFont = new Font("SansSerif", Font.PLAIN, 12);
	@MireMexInternalCodegenAPI
	protected static final Font titleFont = mediumFont;
	/**
	 * Built from a packed ARGB integer; the true flag makes the alpha bits count.
	 */
	protected static final Color ovalFillColor = new Color(-11051052, true);
	/**
	 * Click identifiers passed to onShapeClick. Only the arc, group and polyline identifiers are
	 * handled in this class; any other identifier goes to the superclass.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ARC_CLICK_ID = 3;
	@MireMexInternalCodegenAPI
	protected static final int OVAL_CLICK_ID = 4;
	@MireMexInternalCodegenAPI
	protected static final int LINE_CLICK_ID = 5;
	@MireMexInternalCodegenAPI
	protected static final int GROUP_CLICK_ID = 6;
	@MireMexInternalCodegenAPI
	protected static final int COUNTER_CLICK_ID = 7;
	@MireMexInternalCodegenAPI
	protected static final int POLYLINE_CLICK_ID = 8;
	@MireMexInternalCodegenAPI
	protected static final int TEXT_CLICK_ID = 9;
	@MireMexInternalCodegenAPI
	protected static final int LEVEL_ID = 10;
	@MireMexInternalCodegenAPI
	protected static final int STATE_ID = 11;
	@MireMexInternalCodegenAPI
	protected static final int REPLICA_ID = 12;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID = 13;
	@MireMexInternalCodegenAPI
	protected static final int SLOT_ID = 14;
	@MireMexInternalCodegenAPI
	protected static final int TIMER_ID = 15;
	@MireMexInternalCodegenAPI
	protected static final int ALIGN_ID = 16;
	@MireMexInternalCodegenAPI
	protected static final int MODE_ID = 17;
	@MireMexInternalCodegenAPI
	protected static final int STYLE_ID = 18;
	@MireMexInternalCodegenAPI
	protected static final int FLAG_ID = 19;
	@MireMexInternalCodegenAPI
	protected static final int COUNT_ID = 20;
	/**
	 * Created in createShapes; the groups built later in createGroups refer to several of them.
	 */
	protected ShapeArc arc;
	protected ShapeText valueText;
	protected ShapeText amountText;
	protected ShapeGroup counterGroup;
	protected ShapeOval batchOval;
	protected ShapePolyLine toggleLine;
	protected ShapePolyLine iconLine;
	protected ShapeLine crossLine1;
	protected ShapeLine crossLine2;
	protected ReplicatedShape<ShapeOval> batchOvals;
	protected ShapeGroup iconGroup;
	protected ShapeOval errorOval;
	protected ShapeGroup errorGroup;
	protected ShapeLine batchesTopLine;
	protected ShapeText batchesLabel;
	protected ShapeLine animationLine;
	protected ShapeText animationLabel;
	/**
	 * Represents level Level2
	 */
	protected Level detailLevel;
	/**
	 * The superclass levels followed by detailLevel, assembled in createLevels5.
	 */
	private Level[] levels;
	/**
	 * Represents port In
	 */
	public FluidInPort in = new FluidInPort(this) {

		// The color the port passes is not used; only the batch object reaches onInBatch.
		@Override
		void setBatchInfo(Object batch, Color color) {
			FluidDispose.this.onInBatch(batch, color);
		}
	};

	/**
	 * Applied by setParametersToDefaultValues, so batches are shown by default.
	 */
	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal(){
		return true;
	}

	/**
	 * An unchanged value returns early, so neither onShowBatchesChanged nor onChange fires.
	 * Otherwise the old value is kept, the field is written, and the hook receives the old value.
	 */
	public void set_showBatchesInFlowchart(boolean _showBatchesInFlowchart) {
		if (_showBatchesInFlowchart == showBatchesInFlowchart) return;
		boolean prev = showBatchesInFlowchart;
		showBatchesInFlowchart = _showBatchesInFlowchart;
		onShowBatchesChanged(prev);
		onChange();
	}

	/**
	 * Passes the current value where onShowBatchesChanged expects the previous one. The hook here
	 * is empty, so this has an effect only in a subclass that overrides it.
	 */
	protected void addLevelElements() {
		onShowBatchesChanged(showBatchesInFlowchart);
	}

	@MireMexInternalCodegenAPI
	protected void onShowBatchesChanged(boolean previousValue) {
	}
	/**
	 * Empty hook for subclasses. executeActionOf calls it with lastBatch when eventOnNewBatchIn
	 * fires.
	 */
	public void onNewBatchIn(Object value) {
		return;
	}
	/**
	 * Empty hook for subclasses. executeActionOf calls it with the port's current rate when
	 * eventOnRateChange fires.
	 */
	public void onRateChange(double value) {
		return;
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	/**
	 * With notify, the value goes through set_showBatchesInFlowchart, whose hooks run only on a
	 * real change. Without notify, the field is written with no hooks. The unboxing cast throws on
	 * a null or non-Boolean value. Unknown names are passed to the superclass.
	 */
	@Override
	public boolean setParameter(String parameter, Object value, boolean notify) {
		switch(parameter){
			case "showBatchesInFlowchart":
				if(notify){
					set_showBatchesInFlowchart((boolean)value);
				} else {
					showBatchesInFlowchart = (boolean)value;
				}
				return true;
			default: return super.setParameter(parameter, value, notify);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String parameter) {
		switch(parameter){
			// The primitive is boxed so it can be returned through the generic type.
			case "showBatchesInFlowchart" : return (T)(Boolean)showBatchesInFlowchart;
			default: return super.getParameter(parameter);
		}
	}

	/**
	 * Built once from the superclass names plus this block's single parameter. Later calls from
	 * any instance return the same array.
	 */
	@Override
	public String[] getParameterNames() {
		if(parameterNames == null){
			List<String> params = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			params.add("showBatchesInFlowchart");
			parameterNames = params.toArray(new String[params.size()]);
		}
		return parameterNames;
	}

	@MireMexInternalCodegenAPI
	public Map<String,IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}
	/**
	 * Matches by reference identity against the two event fields; any other timeout is named by
	 * the superclass.
	 */
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout timeout){
		if(timeout == eventOnNewBatchIn) return "eventOnNewBatchIn";
		if(timeout == eventOnRateChange) return "eventOnRateChange";
		return super.getNameOf(timeout);
	}
	@MireMexInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout timeout){
		if(timeout == eventOnNewBatchIn) return EVENT_TIMEOUT_MODE_USER;
		if(timeout == eventOnRateChange) return EVENT_TIMEOUT_MODE_USER;
		return super.getModeOf(timeout);
	}
	/**
	 * Both events start at zero seconds converted to model time.
	 */
	@MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout timeout) {
		if(timeout == eventOnNewBatchIn) return toModelTime(0.0, SECOND);
		if(timeout == eventOnRateChange) return toModelTime(0.0, SECOND);
		return super.getFirstOccurrenceTime(timeout);
	}
	/**
	 * Every restart of either event schedules its action zero seconds ahead in model time, not
	 * after a fixed period.
	 */
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout timeout) {
		if(timeout == eventOnNewBatchIn) return toModelTime(0.0, SECOND);
		if(timeout == eventOnRateChange) return toModelTime(0.0, SECOND);
		return super.evaluateTimeoutOf(timeout);
	}
	/**
	 * Sends each event to its hook. The batch event reads lastBatch as stored by onInBatch. The
	 * rate event reads the rate at the moment the action runs, not at the moment the event was
	 * restarted.
	 */
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout timeout) {
		if(timeout == eventOnNewBatchIn){
			onNewBatchIn(lastBatch);
			return;
		}
		if(timeout == eventOnRateChange){
			onRateChange(in.rate());
			return;
		}
		super.executeActionOf(timeout);
	}

	@Override
	boolean mergeWithPort(FluidPort port,FluidBlock otherBlock) {
		return super.mergeWithPort(port,otherBlock);
	}

	/**
	 * The block has only one port, so the count comes from in.assignOrder alone.
	 */
	@Override
	int accumulateRateCount(int c) {
		return in.assignOrder(c);
	}
	/**
	 * Compares the port's stored rate with the solver result for the port. Only a difference
	 * triggers updateRate and a restart of the rate event. For example, a stored rate of 2.0 with
	 * a solved 3.0 fires the hook, while a solved 2.0 does nothing. The comparison is exact on
	 * doubles.
	 */
	@Override
	void afterSolve() {
		if(in.rate() != getPortValue(in)) {
			in.updateRate();
			eventOnRateChange.restart();
		}
	}
	/**
	 * The only constraint this block adds is the one for its input port.
	 */
	@Override
	void createRates() {
		rateConstraint = addNotConnectedConstraint(in);
	}
	public String toString() {
		String info = "";
		info += getFullName() + " - FluidDispose";
		info += "\n";

		// The rate is shown in getFlowRateUnits() and the amount in getAmountUnits2(), not in cubic meters.
		info += "in: Rate = " + formatFlowRateUnits(currentRate(), getFlowRateUnits());
		info += "\n";
		info += "  Amount passed = " + formatAmountUnits(amountPassed(), getAmountUnits2());
		info += "\n";
		info += "  Priority = " + getPortPriority(in);
		info += "\n";
		// The batch line is added only when the port currently carries a batch.
		if(in.batch()!= null)
			info += "Batch: " + in.batch() + "\n";
		return info;
	}
	/**
	 * Returns the amount of fluid that passed through the dispose block.
	 * @return Amount
	 */
	public double amountPassed() {
		return in.amountPassed();
	}
	/**
	 * Remembers a new incoming batch and fires the batch event.
	 */
	private void onInBatch(Object batch, Color color) {
		if(batch != null && !batch.equals(lastBatch)) {
			lastBatch = batch;
			eventOnNewBatchIn.restart();
		}
	}
	/**
	 * Clears the port's order so that assignOrder can number it again.
	 */
	@Override
	void initializeConstraints() {
		in.resetOrder();
	}
	/**
	 * Drops the previous constraint before the solver structures are rebuilt.
	 */
	@Override
	void preInitialize() {
		rateConstraint = null;
	}
	/**
	 * Returns the amount of fluid that passed through the dispose block.
	 * @param units Amount units
	 * @return Amount
	 */
	public double amountPassed(AmountUnits units) {
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(in.amountPassed(), units);
	}

	@Override
	AmountType defaultAmountType() {
		return AmountType.ANY;
	}

	/**
	 * The current rate of fluid passing through the dispose block's input port.
	 * @return Current flow rate, m^3 / s
	 */
	public double currentRate() {
		return in.rate();
	}
	/**
	 * The current rate of fluid passing through the dispose block's input port.
	 * @param units Flow rate units
	 * @return Current flow rate
	 */
	public double currentRate(FlowRateUnits units) {
		checkAmountType(units.getAmountUnits().getAmountType());
		return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
	}
	/**
	 * After the superclass reset, the port is bound to this block again.
	 */
	@Override
	void reset() {
		super.reset();
		in.propagateBlock(this);
	}

	/**
	 * Returns an empty string when createRates has not run or preInitialize has cleared the
	 * constraint.
	 */
	@Override
	public String constraintsToString(){
		String res = "";
		if(rateConstraint!=null){
			res = res + rateConstraint + "\n";
		}
		return res;
	}

	/**
	 * Statistics live in the port only, so resetting the port resets the block.
	 */
	@Override
	public void resetStats() {
		in.resetStats();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * The three six-value arrays below give the point coordinates of toggleLine, which is a
	 * six-point polyline.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] setupLevels(){
		return new double[]{0.0, 6.875, 5.5, 3.875, 2.0, 0.0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] setupPresentation(){
		return new double[]{0.0, 0.0, -2.875, -4.875, -6.375, -7.25};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] finishCreate(){
		return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
	}
	/**
	 * The three three-value arrays below give the point coordinates of iconLine, which is a
	 * three-point polyline.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] createLevels(){
		return new double[]{0.0, 0.0, 8.0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] initStructure(){
		return new double[]{0.0, 7.0, 7.0};
	}
	@MireMexInternalCodegenAPI
	protected static final double[] initOwnerState(){
		return new double[]{0.0, 0.0, 0.0};
	}
	/**
	 * Puts the two hidden lines and two hidden labels on detailLevel. doCreate calls this after
	 * createShapes has built them, and before detailLevel.initialize.
	 */
	@MireMexInternalCodegenAPI
	private void resetAmountType(){
		detailLevel.addAll(new LevelElement[]{batchesTopLine, batchesLabel, animationLine, animationLabel});
	}
	/**
	 * The arc click returns true without any other action. The counter group click hides the
	 * counters. The toggle polyline click flips counter visibility. Both of these return false.
	 */
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int shapeIndex, double viewX, double viewY) {
		boolean result = false;
		switch(shapeId){
			case ARC_CLICK_ID:
			{
				result = true;
			}
			break;
			case GROUP_CLICK_ID:
			{
				setCountersVisible(false);
				result = false;
			}
			break;
			case POLYLINE_CLICK_ID:
			{
				if (!isCountersVisible()){
					setCountersVisible(true);
					result = false;
				}else{
					setCountersVisible(false);
					result = false;
				}
			}
			break;
			default: return super.onShapeClick(shapeId, shapeIndex, viewX, viewY);
		}
		return result;
	}
	/**
	 * Pins the text at a fixed offset inside counterGroup and shows the raw port rate, in cubic
	 * meters per second.
	 */
	@MireMexInternalCodegenAPI
	private void updateRateText(ShapeText shape){
		shape.setX(-1.0);
		shape.setY(0.0);
		shape.setText(in.rate());
	}
	/**
	 * Shows the accumulated amount in cubic meters, at a fixed offset inside counterGroup.
	 */
	@MireMexInternalCodegenAPI
	private void updateAmountText(ShapeText shape){
		shape.setX(24.0);
		shape.setY(-6.0);
		shape.setText(amountPassed());
	}
	/**
	 * Keeps counterGroup's visibility tied to the counters flag that onShapeClick toggles.
	 */
	@MireMexInternalCodegenAPI
	private void updateGroupVisibility(ShapeGroup shape){
		shape.setVisible(isCountersVisible());
	}
	/**
	 * The fill is chosen from four inputs: whether any fluid has passed, the
	 * showBatchesInFlowchart flag, the current rate, and the port color.
	 */
	@MireMexInternalCodegenAPI
	private void updateOvalFill(ShapeOval shape){
		shape.setFillColor(ColorPalette.colorForState(amountPassed()>0, showBatchesInFlowchart, in.rate(), in.color()));
	}
	@MireMexInternalCodegenAPI
	private void updatePolyLineFill(ShapePolyLine shape){
		shape.setFillColor(ColorPalette.royalBlue);
	}
	@MireMexInternalCodegenAPI
	private void updatePolyLineColor(ShapePolyLine shape){
		shape.setLineColor(UtilitiesColor.white);
	}
	/**
	 * Shown only while fluid flows. Each of the four replicas sits 5 units apart on a 20-unit span
	 * from -10 to 10 and wraps around. For example, with a phase of 7, index 2 gives (7+10)%20 =
	 * 17, so x = 7. Index 3 gives 22%20 = 2, so x = -8.
	 */
	@MireMexInternalCodegenAPI
	private void updateReplicaOval(ShapeOval shape, int index){
		boolean oval1Visible = in.rate()>0;
		shape.setVisible(oval1Visible);
		if (oval1Visible){
			shape.setX(-10.0+(ColorPalette.phase(this, 20.0)+index*5)%20.0);
			shape.setFillColor(ColorPalette.translucentWhite);
		}
	}
	/**
	 * Each replica starts at the left end of the span; updateReplicaOval sets its position and
	 * fill on every refresh.
	 */
	@MireMexInternalCodegenAPI
	protected ShapeOval createReplicaOval(int index){
		return new ShapeOval(SHAPE_DRAW_2D, true, -10.0, 0.0, 0.0, 0.0, null, null, 1.0, 1.0, 10.0, 1.0, LINE_STYLE_SOLID);
	}
	/**
	 * Supplies the replica count of batchOvals, which is four ovals.
	 */
	@MireMexInternalCodegenAPI
	private int initPlainVariables(){
		return 4;
	}
	/**
	 * The fill is set only while the port reports an error; otherwise the oval is hidden.
	 */
	@MireMexInternalCodegenAPI
	private void updateErrorOval(ShapeOval shape){
		boolean visible = in.isError();
		shape.setVisible(visible);
		if (visible) shape.setFillColor(ColorPalette.red);
	}
	public Level[] getLevels() {
		return levels;
	}
	/**
	 * Each animated shape is an anonymous subclass that refreshes its own properties from block
	 * state before the superclass update runs. Clickable shapes send their identifier to
	 * onShapeClick. Must run before createGroups and resetAmountType, which use these fields.
	 */
	@MireMexInternalCodegenAPI
	private void createShapes() {
		arc = new ShapeArc(SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, null, null, 11.5, 11.5, 10.0, 0.0, -0.17453292519943295, 5.061454830783556, 1.0, LINE_STYLE_SOLID){

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double viewX, double viewY) {
				return onShapeClick(ARC_CLICK_ID, 0, viewX, viewY);
			}
		};
		valueText = new ShapeText(SHAPE_DRAW_2D, true, 14.0, -5.0, 0.0, 0.0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_RIGHT){

			@Override
			public void updateDynamicProperties() {
				updateRateText(this);
				super.updateDynamicProperties();
			}
		};
		amountText = new ShapeText(SHAPE_DRAW_2D, true, 6.0, -6.0, 0.0, 0.0, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_LEFT){

			@Override
			public void updateDynamicProperties() {
				updateAmountText(this);
				super.updateDynamicProperties();
			}
		};
		batchOval = new ShapeOval(SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, null, ovalFillColor, 12.0, 12.0, 10.0, 1.0, LINE_STYLE_SOLID){

			@Override
			public void updateDynamicProperties() {
				updateOvalFill(this);
				super.updateDynamicProperties();
			}
		};
		toggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 64.0, 46.0, 0.0, null, null, 6, setupLevels(), setupPresentation(), finishCreate(), true, 10.0, 1.0, LINE_STYLE_SOLID){

			@Override
			public void updateDynamicProperties() {
				updatePolyLineFill(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double viewX, double viewY) {
				return onShapeClick(POLYLINE_CLICK_ID, 0, viewX, viewY);
			}
		};
		iconLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 63.0, 39.0, 0.0, null, null, 3, createLevels(), initStructure(), initOwnerState(), false, 10.0, 1.0, LINE_STYLE_SOLID){

			@Override
			public void updateDynamicProperties() {
				updatePolyLineColor(this);
				super.updateDynamicProperties();
			}
		};
		crossLine1 = new ShapeLine(SHAPE_DRAW_2D, true, -5.0, -5.0, 0.0, UtilitiesColor.white, 10.0, 10.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID);
		crossLine2 = new ShapeLine(SHAPE_DRAW_2D, true, -5.0, 5.0, 0.0, UtilitiesColor.white, 10.0, -10.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID);
		// The replicated ovals take their count from initPlainVariables. The _xjal creation and
		// update callbacks go through the local methods to the block's createReplicaOval and
		// updateReplicaOval.
		batchOvals = new ReplicatedShape<ShapeOval>(){

			@MireMexInternalCodegenAPI
			public Class<ShapeOval> getShapeClass() {
				return ShapeOval.class;
			}
			@MireMexInternalCodegenAPI
			public int getReplication() {
				return initPlainVariables();
			}
			@MireMexInternalCodegenAPI
			public ShapeOval createReplicaOval(int index) {
				return FluidDispose.this.createReplicaOval(index);
			}
			@MireMexInternalCodegenAPI
			public void updateReplicaOval(ShapeOval shape, int index) {
				FluidDispose.this.updateReplicaOval(shape, index);
			}

			@MireMexInternalCodegenAPI
			@Override
			public Shape createShapeWithStaticProperties_xjal(int index) {
				return this.createReplicaOval(index);
			}

			@MireMexInternalCodegenAPI
			@Override
			public void setShapeDynamicProperties_xjal(Shape shape, int index) {
				this.updateReplicaOval((ShapeOval)shape, index);
			}
		};
		errorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, 0.0, null, null, 6.0, 6.0, 0.0, 0.0, LINE_STYLE_SOLID){

			@Override
			public void updateDynamicProperties() {
				updateErrorOval(this);
				super.updateDynamicProperties();
			}
		};
		// These four shapes are created hidden; resetAmountType later assigns them to detailLevel.
		batchesTopLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 200.0, 0.0, UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		batchesTopLine.setVisible(false);
		batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 185.0, 0.0, 0.0, UtilitiesColor.black, "Batches", mediumFont, ALIGNMENT_LEFT);
		batchesLabel.setVisible(false);
		animationLine = new ShapeLine(SHAPE_DRAW_2D, false, 140.0, 400.0, 0.0, UtilitiesColor.black, 620.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		animationLine.setVisible(false);
		animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140.0, 385.0, 0.0, 0.0, UtilitiesColor.black, "Animation", titleFont, ALIGNMENT_LEFT);
		animationLabel.setVisible(false);
	}
	/**
	 * Wraps shapes that already exist, so it depends on createShapes having run. counterGroup
	 * follows the counters flag and hides the counters when clicked. The icon and error groups
	 * have no click handler.
	 */
	@MireMexInternalCodegenAPI
	private void createGroups() {
		counterGroup = new ShapeGroup(this,SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{valueText, amountText}){

			@Override
			public void updateDynamicProperties() {
				updateGroupVisibility(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double viewX, double viewY) {
				return onShapeClick(GROUP_CLICK_ID, 0, viewX, viewY);
			}
		};
		iconGroup = new ShapeGroup(this,SHAPE_DRAW_2D, true, 60.0, 50.0, 0.0, 0.0, new Object[]{crossLine1, crossLine2, batchOvals});
		errorGroup = new ShapeGroup(this,SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{errorOval});
	}
	@MireMexInternalCodegenAPI
	private void afterCreate(){
	}
	/**
	 * Appends detailLevel to the superclass levels, then builds the shapes that later steps place
	 * on that level.
	 */
	private void createLevels5() {
		detailLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { detailLevel });
		createShapes();
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape(){
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape(){
		return modelElementsGroup;
	}

	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?,?> _p) {
		if(_p == in) return "in";
		return super.getNameOf(_p);
	}

	/**
	 * Builds the levels and shapes right away. The default constructor leaves that to
	 * instantiateBaseStructure_xjal, which runs the same initStructure2.
	 */
	public FluidDispose(Engine engine, Agent owner, AgentList<? extends FluidDispose> population){
		super(engine,owner,population);
		initStructure2();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initOwner();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal(){
		super.instantiateBaseStructure_xjal();
		initStructure2();
	}
	@MireMexInternalCodegenAPI
	private void initStructure2() {
		createLevels5();
		initOwner();
	}
	@MireMexInternalCodegenAPI
	private void initOwner(){
	}

	/**
	* Default constructor.
	*/
		public FluidDispose() {
	}
	/**
	* Convenience constructor that takes all agent parameter values
	* that are defined in this agent.
	*/
		public FluidDispose(boolean _showBatchesInFlowchart) {
		this();
		markParametersAreSet();
		showBatchesInFlowchart = _showBatchesInFlowchart;
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doCreate(){
	super.doCreate();
		resetPlainVariables();
		createGroups();
		resetAmountType();
		detailLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[]{detailLevel});
		// The replica ovals are created before the icon group containing them is placed into
		// modelElementsGroup.
		batchOvals.createShapes();
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidDispose.icon", "modelElementDescriptors"), true, true, new Object[]{arc, counterGroup, batchOval, toggleLine, iconLine, iconGroup, errorGroup});
		modelElementsGroup.setIconOffsets(50.0, 30.0);
		setupInitialConditions_xjal(FluidDispose.class);
		afterCreate();
	}
	@MireMexInternalCodegenAPI
	public void doStart(){
		super.doStart();
		eventOnNewBatchIn.start();
		eventOnRateChange.start();
	}
	@MireMexInternalCodegenAPI
	public void onStartup(){
		super.onStartup();
		if (!initialized) {
			initialized = true;
			in.startIntegration();
			onPortConnected(in);
		}
	}
	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		this.resetPlainVariables();
	}
	/**
	 * Clearing lastBatch means the first non-null batch after a reset always fires the batch
	 * event.
	 */
	@MireMexInternalCodegenAPI
	private void resetPlainVariables() {
		lastBatch = null;
	}
	@Override
	public AgentList<? extends FluidDispose> getPopulation() {
		return (AgentList<? extends FluidDispose>)super.getPopulation();
	}
	@Override
	public List<? extends FluidDispose> agentsInRange(double range){
		return (List<? extends FluidDispose>)super.agentsInRange(range);
	}

	/**
	 * Both events are excluded from database logging; any other originator is decided by the
	 * superclass.
	 */
	@MireMexInternalCodegenAPI
	@Override
	public boolean isLoggingToDB(EventOriginator eo){
		{
			EventTimeout _e = eventOnNewBatchIn;
			if (_e == eo) return false;
		}
		{
			EventTimeout _e = eventOnRateChange;
			if (_e == eo) return false;
		}
		return super.isLoggingToDB(eo);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		eventOnNewBatchIn.onDestroy();
		eventOnRateChange.onDestroy();
		in.onDestroy();
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidRatesLogEntry(this, "in",in.amountPassed(), in.minRate(), in.maxRate(), in.averageRate()) );
		super.onDestroy();
	}
}
