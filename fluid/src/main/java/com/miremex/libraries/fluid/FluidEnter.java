/*
 * Models a fluid source block that feeds a single out port and reports batch and rate changes
 * through two zero-delay events. Three parameters, limitRateOut, maxRateOut in cubic meters per
 * second and showBatchesInFlowchart, are set through setters or the name-based setParameter. Two
 * of those setters rebuild a rate constraint and re-solve rates once the solver is ready. The
 * block adds up to three constraints on its out port: a not-connected one, a maximum-rate one and,
 * while no FluidExit is attached, a zero-rate one. After each solve, afterSolve compares the
 * solved value with the port's rate and fires eventOnRateChange. The presentation part builds icon
 * shapes whose colors, texts and visibility follow the port's rate, amount and batch color, and it
 * routes shape clicks to onShapeClick.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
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
import java.util.Collections;
import java.util.List;

/**
 * The Enter block models a source of the flow. 
 * <p>
 * Outgoing flow can be 
 * limited by the parameter <code>maxRateOut</code>.
 * <p>
 * Different batches can be distinguished by their color.
 */
public class FluidEnter extends FluidBlock
{
	/**
	 * When true, the outgoing rate is capped at maxRateOut; when false, currentRateLimit falls
	 * back to MAXIMUM_RATE.
	 */
	public boolean limitRateOut;

    /**
     * Stored in cubic meters per second; the unit-taking accessors convert to and from this unit.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
	public double maxRateOut;

	/**
	 * Read only by the fill-color updates, which pass it to ColorPalette.colorForState;
	 * refreshBatchVisibility has no body.
	 */
	public boolean showBatchesInFlowchart;

	/**
	 * Static, so it is built once and shared by every instance; see getParameterNames.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/**
	 * Zero-rate constraint that exists only while no exit is attached; see
	 * refreshConnectionConstraint.
	 */
	private RateConstraint connectionConstraint;
	/**
	 * The FluidExit at the other end of the pipe, or null when unconnected, which is also what
	 * isConnected reports.
	 */
	private FluidExit connectedExit;
	/**
	 * Rebuilt by refreshRateLimitConstraint each time limitRateOut or maxRateOut changes after the
	 * solver is ready.
	 */
	private RateConstraint rateLimitConstraint;
	/**
	 * Created once in createRates from the out port.
	 */
	private RateConstraint notConnectedConstraint;
	/**
	 * Upper bound used for the rate constraint when limitRateOut is false, so the constraint
	 * always exists even when there is no user limit.
	 */
	public static final double MAXIMUM_RATE = 1e10;
	/**
	 * Last accepted batch and its color, kept until eventOnNewBatchOut runs and hands them to the
	 * out port.
	 */
	private Object batchObject;
	private Color batchColor;

	/**
	 * Built once per class through createElementDescriptors and returned by getElementDesciptors.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	static private java.util.Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(FluidEnter.class);

	/**
	 * Event allows responding to new batches.
	 */
	public EventTimeout eventOnNewBatchOut = new EventTimeout(this);

	/**
	 * Event allows responding to changes in outgoing rate.
	 */
	public EventTimeout eventOnRateChange = new EventTimeout(this);

	//////	PRESENTATION SHAPES & GROUPS & GENERATORS 
	//////
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int alignLeft = 0;
	/**
	 * Shares the same Font object as smallFont; the right-aligned text differs only by its
	 * alignment argument.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final Font smallFont = new Font("SansSerif", 0, 10);
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final Font smallRightFont = smallFont;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final Font mediumFont = new Font("SansSerif", 0, 12);
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final Font labelFont = mediumFont;
	/**
	 * Two separate Color objects built from the same ARGB value; the true flag makes the high byte
	 * count as alpha.
	 */
	protected static final Color outlineColor = new Color(-11051052, true);
	
	protected static final Color curveColor = new Color(-11051052, true);
	
	

	
	// Unique shape id in the active object
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int errorShapeId = 3;
	/**
	 * These ids are the switch labels in onShapeClick; the click handlers in createShapes and
	 * createShapeGroups pass errorShapeId, lineShapeId, groupShapeId and curveShapeId, so changing
	 * a value changes which branch runs.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int batchShapeId = 4;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int circleShapeId = 5;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int lineShapeId = 6;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int textShapeId = 7;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int groupShapeId = 8;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int ovalShapeId = 9;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int polyShapeId = 10;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int curveShapeId = 11;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int counterShapeId = 12;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int flowShapeId = 13;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int rateShapeId = 14;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int amountShapeId = 15;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int fillShapeId = 16;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int highlightShapeId = 17;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int dotShapeId = 18;
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int separatorShapeId = 19;


	/**
	 * Each field below is filled by createShapes or createShapeGroups and read by doCreate, so
	 * both must run before doCreate uses them.
	 */
	protected ShapePolyLine flowArrow;
	protected ShapeText leftDotText;
	protected ShapeText rightDotText;
	protected ShapeGroup counterGroup;
	protected ShapePolyLine batchFillLine;
	protected ShapePolyLine rateLine;
	protected ShapePolyLine highlightLine;
	protected ReplicatedShape<ShapeOval> batchCircles;
	protected ShapeCurve flowCurve;
	protected ShapeGroup flowGroup;
	protected ShapeOval errorOval;
	protected ShapeGroup errorGroup;
	protected ShapeLine batchesLine;
	protected ShapeText batchesLabel;
	protected ShapeLine animationLine;
	protected ShapeText animationLabel;

    /**
     * Created in createLevels7 and filled by addAnimationElements; a null value here would fail in
     * doCreate.
     */
    protected Level animationLevel;
	
	/**
	 * Superclass levels followed by animationLevel, built in createLevels7.
	 */
	private Level[] levels;

	/**
	 * Out port.
	 */
	public FluidOutPort out = new FluidOutPort(this){};
	
	/**
	 * Default used by setParametersToDefaultValues: the rate limit starts disabled.
	 */
	@MireMexInternalCodegenAPI
	public boolean _limitRateOut_DefaultValue_xjal() {
		return false;
	}
	

	/**
	 * Sets the value to the "limitRateOut" variable.
	 * 
	 * @see #limitRateOut
	 */
	public void set_limitRateOut(boolean value) {
		// An unchanged value returns early, so neither the constraint rebuild nor onChange runs.
		if (value == limitRateOut) {
			return;
		}
		boolean oldValue = limitRateOut;
		limitRateOut = value;
		// The old value is passed on, but refreshRateLimit reads only the fields it needs.
		refreshRateLimit(oldValue);
		onChange();
	}
	
	protected void addLevelElements() {
		// Passes the current value as the old one; the result is the same constraint rebuild, run
		// only if the solver is ready.
		refreshRateLimit(limitRateOut);
	}
	
	@MireMexInternalCodegenAPI
	protected void refreshRateLimit(boolean oldValue) {
		// Before the solver is ready nothing is rebuilt; createRates later builds the constraint
		// from the field values.
		if (isSolverReady()) {
			refreshRateLimitConstraint();
			solveRates(true, false);
		}
	}
	
	@MireMexInternalCodegenAPI
	public double _maxRateOut_DefaultValue_xjal() {
		return 10;
	}
	
	/** Returns rate of the "maxRateOut" parameter in the specified units. */
	public double maxRateOut(FlowRateUnits targetUnits){ return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, targetUnits); }

	/** Sets the value to the "maxRateOut" parameter in the specified units. */
	public void set_maxRateOut(double value, FlowRateUnits units) { set_maxRateOut(units.convertTo(value, CUBIC_METER_PER_SECOND)); }

	/**
	 * Sets the value to the "maxRateOut" variable.
	 * 
	 * @see #maxRateOut
	 */
	public void set_maxRateOut(double value) {
		// Uses exact double equality; any different value, however close, triggers the refresh.
		if (value == maxRateOut) {
			return;
		}
		double oldValue = maxRateOut;
		maxRateOut = value;
		// Validates and, if the solver is ready, rebuilds the constraint and re-solves before
		// listeners learn of the change through onChange.
		refreshMaxRate(oldValue);
		onChange();
	}
	
	protected void setupLevels() {
		refreshMaxRate(maxRateOut);
	}
	
	@MireMexInternalCodegenAPI
	protected void refreshMaxRate(double oldValue) {
		// These checks run even when the solver is not ready, so a negative or tiny positive value
		// is reported as soon as it is set.
		checkNonNegative("maxRateOut", maxRateOut);
		checkNotTinyPositive("maxRateOut", maxRateOut);
		if (isSolverReady()) {
			refreshRateLimitConstraint();
			solveRates(true, false);
		}
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsForCodeOf_maxRateOut(){
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsOf_maxRateOut(){
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
		return true;
	}
	

	/**
	 * Sets the value to the "showBatchesInFlowchart" variable.
	 * 
	 * @see #showBatchesInFlowchart
	 */
	public void set_showBatchesInFlowchart(boolean value) {
		// Same early-return rule as the other setters; an unchanged flag does not reach onChange.
		if (value == showBatchesInFlowchart) {
			return;
		}
		boolean oldValue = showBatchesInFlowchart;
		showBatchesInFlowchart = value;
		refreshBatchVisibility(oldValue);
		onChange();
	}
	
	protected void setupPresentation() {
		// refreshBatchVisibility does nothing, so this call has no effect; the flag acts only
		// through the fill-color updates.
		refreshBatchVisibility(showBatchesInFlowchart);
	}
	
	@MireMexInternalCodegenAPI
	protected void refreshBatchVisibility(boolean oldValue) {
	}

	/**
	 * Called each time a new batch is created. Argument batch refers to the corresponding object 
	 * representing batch of the fluid.
	 */
	public void onNewBatchOut( Object batch) {
	}

	/**
	 * Called on each change of the outgoing rates. Argument newRate is new outgoing rate for out port.
	 */
	public void onRateChange( double newRate) {
	}

	/**
	* Sets parameters to their default values.
	 */
	@Override
	public void setParametersToDefaultValues() {
		// Setting interface parameters to their default values
		super.setParametersToDefaultValues();
		// Applied after the superclass defaults, writing the fields directly with no validation or
		// re-solving.
		limitRateOut = _limitRateOut_DefaultValue_xjal();
		maxRateOut = _maxRateOut_DefaultValue_xjal();
		showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	/**
	 * Used by MireMex internal engine to set parameters of the object with specified names
	 */
    @Override
    public boolean setParameter(String name, Object value, boolean callSetter) {
        // Each known name is handled here and reports true; unknown names go to the superclass.
        switch (name) {
        	case "limitRateOut":
        		// With callSetter the change goes through the setter and its refresh; otherwise
        		// the field is written directly. A null value fails on unboxing, and a value that
        		// is not a Boolean fails the cast.
        		if (callSetter) set_limitRateOut((Boolean)value);
        		else this.limitRateOut = (Boolean)value;
        		return true;
        	case "maxRateOut":
        		// Any Number is accepted, so an Integer 5 is stored as 5.0.
        		if (callSetter) set_maxRateOut(((Number)value).doubleValue());
        		else this.maxRateOut = ((Number)value).doubleValue();
        		return true;
        	case "showBatchesInFlowchart":
        		if (callSetter) set_showBatchesInFlowchart((Boolean)value);
        		else this.showBatchesInFlowchart = (Boolean)value;
        		return true;
        }

        // Names not listed above are delegated, so the superclass parameters stay settable through
        // the same entry point.
        return super.setParameter(name, value, callSetter);
    }

	@Override
    public <T> T getParameter(String name) {
        // Values are boxed; the caller's T decides the cast, so asking for the wrong type fails at
        // the caller.
        switch (name) {
			case "limitRateOut":
				return (T)Boolean.valueOf(this.limitRateOut);
			case "maxRateOut":
				return (T)Double.valueOf(this.maxRateOut);
			case "showBatchesInFlowchart":
				return (T)Boolean.valueOf(this.showBatchesInFlowchart);
        }

		return super.getParameter(name);
    }

	@Override
    public String[] getParameterNames() {
		// First call builds the list as the superclass names followed by the three names here;
		// later calls return the same array.
		if (parameterNamesCache == null) {
			List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			Collections.addAll(list,"limitRateOut","maxRateOut","showBatchesInFlowchart");
			parameterNamesCache = list.toArray(new String[list.size()]);
		}

		return parameterNamesCache;        
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public java.util.Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors(){
		return elementDescriptors;
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public java.lang.String getNameOf(com.miremex.engine.EventTimeout timeout) {
		// Events are matched by reference, not by name.
		if (timeout == eventOnNewBatchOut)
			return "eventOnNewBatchOut";
		if (timeout == eventOnRateChange)
			return "eventOnRateChange";
		return super.getNameOf(timeout);
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public com.miremex.engine.EventTimeout.Mode getModeOf(com.miremex.engine.EventTimeout timeout) {
		// Both events report the user mode; other timeouts use the superclass answer.
		if (timeout == eventOnNewBatchOut)
			return EVENT_TIMEOUT_MODE_USER;
		if (timeout == eventOnRateChange)
			return EVENT_TIMEOUT_MODE_USER;
		return super.getModeOf(timeout);
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public double getFirstOccurrenceTime(com.miremex.engine.EventTimeout timeout) {
		// Both events use a zero-second timeout, converted into model time units.
		if (timeout == eventOnNewBatchOut)
			return toModelTime(0, SECOND);
		if (timeout == eventOnRateChange)
			return toModelTime(0, SECOND);
		return super.getFirstOccurrenceTime(timeout);
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public double evaluateTimeoutOf(com.miremex.engine.EventTimeout timeout) {
		// Zero seconds again, so each restart asks for the action with no added delay.
		if (timeout == eventOnNewBatchOut)
			return toModelTime(0, SECOND);
		if (timeout == eventOnRateChange)
			return toModelTime(0, SECOND);
		return super.evaluateTimeoutOf(timeout);
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public void executeActionOf(com.miremex.engine.EventTimeout timeout) {
		// The user hook sees the batch before the out port is given it, so inside onNewBatchOut
		// the port still carries the previous batch.
		if (timeout == eventOnNewBatchOut) {
			this.onNewBatchOut(batchObject);
			out.setBatchInfo(batchObject, batchColor);
			return;
		}
		if (timeout == eventOnRateChange) {
			// The rate passed is the port's rate when the event runs, not when it was restarted.
			this.onRateChange(out.rate());
			return;
		}
		super.executeActionOf(timeout);
	}

	
	/**
	 * Returns false without further steps if the superclass refuses the merge.
	 */
	@Override
	boolean mergeWithPort(FluidPort port, FluidBlock block){
		if (!super.mergeWithPort(port, block))
			return false;
		// Propagates to out unless the merge came from out itself, which avoids sending the block
		// back where it came from.
		if (port != out)
			out.propagateBlock(block);
		// The exit is called with a null port; in this class a null port skips the forward to the
		// exit, so the merge does not come back to the exit a second time.
		if (port != null  &&  connectedExit != null)
			connectedExit.mergeWithPort(null, block);
		return true;
	}

	@Override
	int accumulateRateCount(int priority){
		return out.assignOrder(priority);
	}


	@Override
	void afterSolve(){
		// Exact comparison: only a real change updates the port and restarts eventOnRateChange, so
		// an unchanged solve triggers no callback.
		if (out.rate() != getPortValue(out)){
			out.updateRate();
			eventOnRateChange.restart();
		}
	}

	/**
	 * Builds the block's constraints in a fixed order: the not-connected one, then the rate limit
	 * from the current fields, then the zero-rate one if no exit is attached.
	 */
	@Override
	void createRates(){
		notConnectedConstraint = addNotConnectedConstraint(out);
		refreshRateLimitConstraint();
		refreshConnectionConstraint();
	}

	@Override
	public String toString(){
		// Debug text with one line for each fact, built from the out port's rate, amount,
		// priority, connection and batch.
		String result = getFullName() +" - FluidEnter" + "\n";
		result += "out: Rate = " + formatFlowRateUnits(out.rate(), getFlowRateUnits()) + "\n";
		result += "  Amount passed = " + formatAmountUnits(out.amountPassed(), getAmountUnits2()) + "\n";
		result += "  Priority = " + getPortPriority(out) + "\n";
		if (connectedExit == null)
			result += "Currently not connected" + "\n";
		else
			result += "Connected to " + connectedExit.getFullName() + "\n";
		result += "Batch: " + out.batch() + "\n";
		return result;
	}

	/**
	 * Returns amount passed through the block since the beginning of simulation.
	 */
	public double amountPassed(){
		return out.amountPassed();
	}

	/**
	 * Ignores null and any batch equal to the stored one, so repeating the same batch restarts no
	 * event and keeps its first color.
	 */
	void acceptBatch(Object batch, Color color){
		if (batch != null  &&  !batch.equals(batchObject)){
			batchObject = batch;
			batchColor = color;
			// Restarting with a zero timeout schedules executeActionOf, which passes batchObject
			// and batchColor to the out port.
			eventOnNewBatchOut.restart();
		}
	}

	/**
	 * Clears the link to any exit.
	 */
	void finishCreate(){
		connectedExit = null;
	}

	/**
	 * The previous constraint is removed first; a new zero-rate constraint is added only while no
	 * exit is attached, so an unconnected source cannot push flow.
	 */
	private void refreshConnectionConstraint(){
		removeConstraint(connectionConstraint);
		if (connectedExit == null)
			connectionConstraint = addZeroRateConstraint(out);
	}

	/**
	 * True exactly when connectedExit is non-null.
	 */
	public boolean isConnected(){
		if (connectedExit != null)
			return true;
		return false;
	}

	/**
	 * Sets FluidExit block which is at another end of the pipe.
	 */
	void attachExit(FluidExit exit){
		connectedExit = exit;
	}

	/**
	 * Returns FluidExit block which is at another end of the pipe.
	 */
	public FluidExit getConnection(){
		return connectedExit;
	}

	/**
	 * Removes the old cap and adds a new one, so at most one max constraint from this block is
	 * active.
	 */
	private void refreshRateLimitConstraint(){
		removeConstraint(rateLimitConstraint);
		rateLimitConstraint = addMaxConstraint(out, currentRateLimit());
	}

	/**
	 * For example, limitRateOut true with maxRateOut 10 gives 10, and limitRateOut false gives
	 * 1e10 whatever maxRateOut holds.
	 */
	private double currentRateLimit(){
		return limitRateOut ? maxRateOut : MAXIMUM_RATE;
	}

	@Override
	void initializeConstraints(){
		out.resetOrder();
	}

	@Override
	void preInitialize(){
		notConnectedConstraint = null;
		connectionConstraint = null;
		rateLimitConstraint = null;
	}

	/**
	 * Returns amount passed through the block since the beginning of simulation.
	 * Value is converted according to the specified units.
	 */
	public double amountPassed(AmountUnits units){
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(amountPassed(), units);
	}


	@Override
	AmountType resolveAmountType(){
		AmountType type = AmountType.ANY;

		if ( limitRateOut == true)

			type = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();

		return type;
	}

	/**
	 * Returns current outgoing rate in cubic meters per second.
	 */
	public double currentRate(){
		return out.rate();
	}

	/**
	 * Returns current outgoing rate converted according to specified units.
	 */
	public double currentRate(FlowRateUnits units){
		checkAmountType(units.getAmountUnits().getAmountType());
		return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
	}

	 @Override
	FlowRateUnits getFlowRateUnits(){
		return getUnitsForCodeOf_maxRateOut();
	}

	@Override
	void reset(){
		super.reset();
		out.propagateBlock(this);
		if (connectedExit != null)
			connectedExit.mergeWithPort(null, this);
	}

	@Override
	public String constraintsToString(){
		String result = "";
		if (notConnectedConstraint != null)
			result += notConnectedConstraint + "\n";
		if (rateLimitConstraint != null)
			result += rateLimitConstraint + "\n";
		if (connectionConstraint != null)
			result += connectionConstraint + "\n";
		return result;
	}

	@Override
	public void resetStats(){
		out.resetStats();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined(){
		return super.isPublicPresentationDefined();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent presentationOwner){
		return super.isEmbeddedAgentPresentationVisible(presentationOwner);
	}

// These methods build arrays of plain double values
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] arrowXCoords(){ 
		return new double[] {0, -8, -8, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] arrowYCoords(){ 
		return new double[] {0, 0, -4, -4}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] zeroCoordsFour(){ 
		return new double[] {0, 0, 0, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] fillXCoords(){ 
		return new double[] {0, -8, -8, 0, 0, 8, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] fillYCoords(){ 
		return new double[] {0, 0, -4, -4, -7, -2, 3}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] zeroCoordsSeven(){ 
		return new double[] {0, 0, 0, 0, 0, 0, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] curveXCoords(){ 
		return new double[] {0, 8, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] curveYCoords(){ 
		return new double[] {0, -5, -10}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] zeroCoordsThree(){ 
		return new double[] {0, 0, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] zeroCoordsTwo(){ 
		return new double[] {0, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] lineYCoords(){ 
		return new double[] {0, 4}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] lineZeroCoords(){ 
		return new double[] {0, 0}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] ovalXCoords(){ 
		return new double[] {0, 0, -5, 0, 5, 0, 0, 0, 2}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] ovalYCoords(){ 
		return new double[] {0, 0, 7, 7, 7, 0, 0, -3.333, -2.333}; 
	} 
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected static final double[] zeroCoordsNine(){ 
		return new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0}; 
	} 

	// Creates shape elements of levels
////////////////////////////////////////

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void addAnimationElements() {
		animationLevel. addAll(new LevelElement[]{batchesLine, batchesLabel, animationLine, animationLabel});
	}


	// Callbacks triggered on shape mouse action:
	/////////////////////////////////////////////

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public boolean onShapeClick(int shapeId, int shapeIndex, double x, double y) {
		// Clicks on errorShapeId or curveShapeId are reported as handled and change nothing. A
		// click on lineShapeId hides the counters, and a click on groupShapeId toggles them; both
		// of these return false.
		switch (shapeId) {
			case errorShapeId: {
				ShapePolyLine flowArrow = this.flowArrow;
				return true;
			}
			case lineShapeId: {
				ShapeGroup counterGroup = this.counterGroup;
				setCountersVisible(false);
				break;
			}
			case groupShapeId: {
				ShapePolyLine rateLine = this.rateLine;
				if (!isCountersVisible()) {
				setCountersVisible(true);
				} else {
				setCountersVisible(false);
				}
				break;
			}
			case curveShapeId: {
				ShapeCurve flowCurve = this.flowCurve;
				return true;
			}
			default:
				// Any other id is passed to the superclass.
				return super.onShapeClick(shapeId, shapeIndex, x, y);
		}
		return false;
	}

	// Update the value of shapes when parameters, agent variables, or random variables change
	/////////////////////////////////////////////////////////////////////////////////////////
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateRateText(ShapeText rateText) {
		rateText. setX(1.0);
		rateText. setY(0.0);
		rateText. setText(out.rate());
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateAmountText(ShapeText amountText) {
		// Shows the total amount passed, using the same value as amountPassed.
		amountText. setX(-24.);
		amountText. setY(-6.);
		amountText. setText(amountPassed());
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateCounterVisibility(ShapeGroup counterGroup) {
		// Follows the counters flag that onShapeClick toggles.
		counterGroup. setVisible(isCountersVisible());
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateFillColor(ShapePolyLine batchFillLine) {
		// The color is chosen from whether any fluid has passed, the batch flag, the current rate
		// and the port's color.
		batchFillLine. setFillColor( ColorPalette.colorForState(amountPassed()>0, showBatchesInFlowchart, out.rate(), out.color()) );
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateEmptyFill(ShapePolyLine rateLine) {
		rateLine. setFillColor( ColorPalette.royalBlue );
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateHighlightLine(ShapePolyLine highlightLine) {
		highlightLine. setLineColor(UtilitiesColor.white);
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateBatchCircle(ShapeOval oval, int index) {
		// Circles are shown only while fluid flows; at zero rate all four are hidden.
		boolean visible = out.rate() > 0;
		oval.setVisible( visible );
		if (visible) {
			// Each circle is offset 5 units from the previous one within a 20-unit span, starting
			// at -10. For example, phase 3 and index 2 give (3+10)%20 = 13, so x is 3.
			oval. setX(-10+ (ColorPalette.phase(this, 20.0)+index*5) %20.0 );
			oval. setFillColor(ColorPalette.translucentWhite);
		}
	}	
	@com.miremex.engine.MireMexInternalCodegenAPI
	protected ShapeOval createBatchCircle(int index) {
		// Fixed starting values; updateBatchCircle sets the position, visibility and fill each
		// update.
		return new ShapeOval(SHAPE_DRAW_2D, true, -10., 0., 0., 0., null, null, 1., 1., 10, 1.0, LINE_STYLE_SOLID);
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private int getBatchCircleCount() {
		// Four circles at 5-unit spacing fill the 20-unit span used in updateBatchCircle.
		return 4;
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateCurveFill(ShapeCurve flowCurve) {
		// Same color rule as the fill line, so the curve and the fill always match.
		flowCurve.setFillColor( ColorPalette.colorForState(amountPassed()>0, showBatchesInFlowchart, out.rate(), out.color())  );
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	private void updateErrorOval(ShapeOval errorOval) {
		// The red marker is visible only while the out port reports an error.
		boolean visible = out.isError();
		errorOval.setVisible(visible);
		if (visible) {
			errorOval. setFillColor(ColorPalette.red);
		}
	}

	@Override
	public Level[] getLevels() {
		return levels;
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void createShapes() {
		// Each dynamic shape below overrides updateDynamicProperties, applying this block's update
		// first and then the superclass update. The clickable ones call onShapeClick with a fixed
		// id.
		this.flowArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 89.0, 52.0, 0, null, null, 4, FluidEnter.arrowXCoords(), FluidEnter.arrowYCoords(), FluidEnter.zeroCoordsFour(), true, 10, 1.0, LINE_STYLE_SOLID) {
			@com.miremex.engine.MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return FluidEnter.this.onShapeClick(errorShapeId, 0, x, y);
			}
		};
		this.leftDotText = new ShapeText(SHAPE_DRAW_2D, true, -11.0, -9.0, 0.0, 0.0, UtilitiesColor.blue, ".", smallFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateRateText(this);
				super.updateDynamicProperties();
			}
		};
		this.rightDotText = new ShapeText(SHAPE_DRAW_2D, true, -8.0, -9.0, 0.0, 0.0, UtilitiesColor.blue, ".", smallRightFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateAmountText(this);
				super.updateDynamicProperties();
			}
		};
		this.batchFillLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 89.0, 52.0, 0, null, outlineColor, 7, FluidEnter.fillXCoords(), FluidEnter.fillYCoords(), FluidEnter.zeroCoordsSeven(), false, 10, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateFillColor(this);
				super.updateDynamicProperties();
			}
		};
		// Clicking this line sends groupShapeId, which toggles the counters.
		this.rateLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 89.0, 55.0, 0, null, null, 3, FluidEnter.curveXCoords(), FluidEnter.curveYCoords(), FluidEnter.zeroCoordsThree(), true, 10, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateEmptyFill(this);
				super.updateDynamicProperties();
			}
			@com.miremex.engine.MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return FluidEnter.this.onShapeClick(groupShapeId, 0, x, y);
			}
		};
		this.highlightLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 89.0, 48.0, 0, null, null, 2, FluidEnter.zeroCoordsTwo(), FluidEnter.lineYCoords(), FluidEnter.lineZeroCoords(), false, 10, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateHighlightLine(this);
				super.updateDynamicProperties();
			}
		};
		// Replicates ovals: getReplication gives the count, and the _xjal methods delegate to
		// createBatchCircle and updateBatchCircle, with index running over the replicas.
		this.batchCircles = new ReplicatedShape<ShapeOval>() {
			public Class<ShapeOval> getShapeClass() {
				return ShapeOval.class;
			}
			public int getReplication() {
				return getBatchCircleCount();
			}
			public ShapeOval createBatchCircle(int index) {
				return FluidEnter.this.createBatchCircle(index);
			}
			public void updateBatchCircle(ShapeOval oval, int index) {
				FluidEnter.this.updateBatchCircle(oval, index);
			}
			public Shape createShapeWithStaticProperties_xjal(int index) {
				return createBatchCircle(index);
			}
			public void setShapeDynamicProperties_xjal(Shape shape, int index) {
				updateBatchCircle((ShapeOval)shape, index);
			}
		};
		// Clicking the curve sends curveShapeId, which is reported as handled and does nothing
		// else.
		this.flowCurve = new ShapeCurve(true, -12.0, -9.0, null, curveColor, 9, true, FluidEnter.ovalXCoords(), FluidEnter.ovalYCoords(), false, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateCurveFill(this);
				super.updateDynamicProperties();
			}
			@com.miremex.engine.MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return FluidEnter.this.onShapeClick(curveShapeId, 0, x, y);
			}
		};
		this.errorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0.0, 0.0, 0., 0., null, null, 6.0, 6.0, 0.0, 3, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateErrorOval(this);
				super.updateDynamicProperties();
			}
		};
		// The animation-level lines and labels are created hidden and stay hidden here.
		this.batchesLine = new ShapeLine(SHAPE_DRAW_2D, false, 190.0, 400.0, 0, UtilitiesColor.black, 620.0, 0.0, 0, 1, 10, LINE_STYLE_SOLID);
		batchesLine.setVisible(false);
	
		this.batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 190.0, 385.0, 0, 0, UtilitiesColor.black, "Batches", mediumFont, ALIGNMENT_LEFT);
		batchesLabel.setVisible(false);
	
		this.animationLine = new ShapeLine(SHAPE_DRAW_2D, false, 190.0, 600.0, 0, UtilitiesColor.black, 620.0, 0.0, 0, 1, 10, LINE_STYLE_SOLID);
		animationLine.setVisible(false);
	
		this.animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 190.0, 585.0, 0, 0, UtilitiesColor.black, "Animation", labelFont, ALIGNMENT_LEFT);
		animationLabel.setVisible(false);
	
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// Needs the two dot texts from createShapes. Clicking the group sends lineShapeId, which
		// hides the counters.
		this.counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 100.0, 50.0, 0.0, 0.0, new Object[] {leftDotText, rightDotText}) {
			@Override
			public void updateDynamicProperties() {
				FluidEnter.this.updateCounterVisibility(this);
				super.updateDynamicProperties();
			}
			@com.miremex.engine.MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return FluidEnter.this.onShapeClick(lineShapeId, 0, x, y);
			}
		};
		// Groups the replicated circles with the curve, so they share the group's position.
		this.flowGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 90.0, 50.0, 0.0, 0.0, new Object[] {batchCircles, flowCurve});
		this.errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 100.0, 50.0, 0.0, 0.0, new Object[] {errorOval});
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void initAnimation() {		
	}

	private void createLevels7() {
		// Must come before createShapes' callers use animationLevel; the level is added after the
		// superclass levels.
		animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);

		this.levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {animationLevel});		
		createShapes();
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape(){
		return presentationGroup; // top-level presentation group
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape(){
		return modelElementsGroup; // group with model elements icons of all parts 
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public java.lang.String getNameOf(com.miremex.engine.Port<?, ?> port) {
		if (port == out)
			return "out";
		return super.getNameOf(port);
	}

	/**
	 * Builds the levels and shapes at once; groups and level contents wait for doCreate.
	 */
	public FluidEnter(Engine root, Agent owner, AgentList<? extends FluidEnter> population){
		super(root, owner, population);
		initPresentation(); 
		
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
		// onOwnerReady has no body, so this adds nothing beyond the superclass step.
		onOwnerReady();
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal(){
		super.instantiateBaseStructure_xjal();
		// Builds the levels and shapes for this instance, the same as the engine constructor does.
		initPresentation();
		
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void initPresentation(){
		// Levels come first, because createLevels7 then creates the shapes.
		createLevels7();
		onOwnerReady();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void onOwnerReady(){
	}
	public FluidEnter(){
	}
	/**
	 * Writes the fields directly, so no validation or re-solving happens here; maxRateOut is
	 * checked in onStartup.
	 */
	public FluidEnter(boolean limitRateOut, double maxRateOut, boolean showBatchesInFlowchart){
		markParametersAreSet();
		this.limitRateOut = limitRateOut;
		this.maxRateOut = maxRateOut;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void doCreate(){
		// The order matters: groups need the shapes, the level needs its elements before
		// initialize, and the model-elements group takes the icon shapes and groups built just
		// before.
		super.doCreate();
		resetBatchState();
		createShapeGroups();
		addAnimationElements();
		animationLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[]{animationLevel});
		batchCircles.createShapes();
		// The descriptor property is cast to ModelElementDescriptor[]; a value of another type
		// fails the cast.
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidEnter.icon", "modelElementDescriptors"), true, true, new Object[]{flowArrow, counterGroup, batchFillLine, rateLine, highlightLine, flowGroup, errorGroup});
		modelElementsGroup.setIconOffsets(70, 40);
		this.setupInitialConditions_xjal(FluidEnter.class);
		initAnimation();
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void doStart(){
		// Starts both user events after the superclass start.
		super.doStart();
		eventOnNewBatchOut.start();
		eventOnRateChange.start();
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void onStartup(){
		super.onStartup();
		// The flag makes validation, integration start and the port connection run only once.
		if (!initialized) {
			initialized = true;
			checkNonNegative("maxRateOut", maxRateOut);
			checkNotTinyPositive("maxRateOut", maxRateOut);
			out.startIntegration();
			// connectedExit may be null here when no exit is attached.
			connectToBlock(out, connectedExit);
		}
	}
	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal(){
		super.setupPlainVariables_xjal();
		// Batch state starts empty, so the first non-null batch passed to acceptBatch always
		// counts as new.
		resetBatchState();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
	private void resetBatchState(){
		this.batchObject= null;
		this.batchColor= null;
	}

	@Override
	public AgentList<? extends FluidEnter> getPopulation(){
		// Unchecked cast, correct only while the population holds FluidEnter agents.
		return (AgentList<? extends FluidEnter>)super.getPopulation();
	}

	@Override
	public List<? extends FluidEnter> agentsInRange(double range){
		return (List<? extends FluidEnter>)super.agentsInRange(range);
	}


	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public boolean isLoggingToDB(com.miremex.engine.EventOriginator eventOriginator){
		// Neither event is logged to the database; other originators use the superclass rule.
		if ( eventOriginator == eventOnNewBatchOut )
			return false;
		if ( eventOriginator == eventOnRateChange )
			return false;
		return super.isLoggingToDB(eventOriginator);
	}

	@Override
	@com.miremex.engine.MireMexInternalCodegenAPI
	public void onDestroy() {
		// Both events and the out port are destroyed before the superclass cleanup runs.
		eventOnNewBatchOut.onDestroy();
		eventOnRateChange.onDestroy();
		out.onDestroy();
		super.onDestroy();
	}
}
