/*
 * Models a fluid block that fills an internal tank up to a capacity, holds the contents for a
 * delay, then drains them completely before it starts filling again, and animates that cycle.
 * Fluid enters at port in, passes through valveIn into tank, and leaves through valveOut to port
 * out; doCreate configures the three embedded children and wires these links. The cycle runs on
 * callbacks: tank's above-threshold action at currentCapacity closes valveIn and restarts the
 * finished timer, the timer opens valveOut, and tank's empty callback closes valveOut, recomputes
 * currentCapacity and reopens valveIn. Parameter setters push changes to tank through on...Changed
 * hooks, while the update methods of the shapes read the same valve, tank and timer state on each
 * redraw.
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
 * Processing fluid blocks have an input port to receive incoming fluid batches and an output port 
 * to transfer batches out.
 */
public class ProcessTank extends BlockWithAmountUnits implements StorageTankDataSource
{
	public static final OutputBatchMode OUTPUT_BATCH_CUSTOM = OutputBatchMode.OUTPUT_BATCH_CUSTOM;
	public static final OutputBatchMode OUTPUT_BATCH_DEFAULT = OutputBatchMode.OUTPUT_BATCH_DEFAULT;
	/**
	 * Used by updateFullIndicator as the output limit when limitRateOut is false; the literal 10e9
	 * equals 1.0E10.
	 */
	public static final double MAXIMUM_RATE = 10e9;
	public static final OutputBatchMode OUTPUT_BATCH_IN1 = OutputBatchMode.OUTPUT_BATCH_IN1;
	/**
	 * Time to process a batch
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double delayTime;
	/**
	 * Enables simulation of limited output transfer rate
	 */
	public boolean limitRateOut;
	/**
	 * Maximum rate used to transfer fluid out
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
	public double maxRateOut;
	/**
	 * Determines, how to select a batch for a batch that is added to the output port.
	 */
	public OutputBatchMode modeOutputBatch;
	/**
	 * Allows you to set the color manually for an output batch
	 */
	public boolean customOutputBatchColor;
	/**
	 * The other storage tank block connected to this block.
	 */
	public StorageTank storageTank;
	/**
	 * Sets whether a stored batch should be displayed in block's animation or not
	 */
	public boolean showBatchesInFlowchart;
	/**
	 * Static, so getParameterNames builds this list once, lazily, and every ProcessTank instance
	 * then shares it.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;
	
	/**
	 * Event which is triggered after delay time is fulfilled and the processed batch can be 
	 * removed from the tank.
	 */
	public EventTimeout finished = new EventTimeout(this);
	/**
	 * Tank which holds batches for specified processing time.
	 */
	public Tank tank;
	/**
	 * Valve which lets fluid into the tank while it is filling.
	 */
	public Valve valveIn;
	/**
	 * Valve to transfer a processed batch into output port.
	 */
	public Valve valveOut;
	/**
	 * Flow chart port for incoming fluid
	 */
	public Port<Object,Object> in = new Port<Object, Object>(this);
	/**
	 * Flow chart port for outputting fluid
	 */
	public Port<Object,Object> out = new Port<Object, Object>(this);
	/**
	 * Copy of delayTime taken when processing starts, used by getProcessingProgress as the full
	 * duration, so a later change to delayTime does not rescale the progress of the batch already
	 * being processed.
	 */
	private double processingTime;
	/**
	 * Target color for batches in custom output mode, set by refreshOutputBatchColor whenever a
	 * batch enters the tank in OUTPUT_BATCH_CUSTOM mode; it stays null until the first such batch.
	 */
	private Color outputBatchColorCache;
	/**
	 * Fill threshold in cubic meters, taken from capacity() through computeCapacity at creation,
	 * after each emptying and in updateCapacity. tank's amountAbove returns it, so reaching it
	 * ends the filling phase; it is also the denominator for the level, the batch drawing and the
	 * percent shown in toString.
	 */
	private double currentCapacity;
	/**
	 * Built once per class when the class loads and returned by getElementDesciptors for every
	 * instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ProcessTank.class);
	
	/**
	 * User hook, called right after valveIn closes, both when the tank reaches currentCapacity and
	 * when forceProcessing starts processing early.
	 */
	public void onFull()
	{
	}

	/**
	 * User hook, called when finished fires and before valveOut opens, so the output is still
	 * closed while it runs.
	 */
	public void onReady()
	{
	}

	/**
	 * User hook, called after valveOut closes and before capacity() is read again, so state
	 * changed here can affect the capacity of the next fill.
	 */
	public void onEmpty()
	{
	}

	/**
	 * User hook, forwarded from tank's rate change callback with the old and new rate.
	 */
	public void onRateChange(double oldRate, double newRate)
	{
	}

	/**
	 * Returns the capacity of the block.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
	public double capacity() {
		// Default fill threshold of one cubic meter; override to vary it. The value is read again
		// after every emptying, and computeCapacity passes it to the tank's positive and not-tiny
		// checks.
		return 1;
	}
	
	/**
	 * Returns the capacity of the block.
	 */
	public final double capacity(AmountUnits units)
	{
		// Converts from cubic meters; for example capacity() of 2 asked for in liters gives 2000.
		return CUBIC_METER.convertTo(capacity(), units);
	}

	/**
	 * capacity() is always read as cubic meters; this unit feeds defaultAmountType and
	 * getAmountUnits2, and so sets the units of the amounts that toString prints.
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_capacity()
	{
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_capacity()
	{
		return CUBIC_METER;
	}

	/**
	 * Default used by setParametersToDefaultValues: no processing delay.
	 */
	@MireMexInternalCodegenAPI
	public double _delayTime_DefaultValue_xjal()
	{
		return 0;
	}

	/**
	 * Returns the value of the delayTime property converted to the given units.
	 */
	public double delayTime(TimeUnits units)
	{
		// delayTime is stored in seconds; for example 90 s asked for in minutes gives 1.5.
		return SECOND.convertTo(delayTime, units);
	}
	
	/**
	 * Sets the delayTime property of this object to the specified value.
	 * The value is expressed using the specified units.
	 */
	public void set_delayTime(double delayTime, TimeUnits units)
	{
		// Converts to seconds first, for example 2 minutes becomes 120, and then goes through the
		// plain setter, so the hooks run only once.
		set_delayTime(units.convertTo(delayTime, SECOND));
	}
	
	/**
	 * Sets the delayTime property of this object to the specified value.
	 * The value is expressed in the default units for delayTime (second).
	 */
	public void set_delayTime(double delayTime)
	{
		// An unchanged value returns here, so neither onDelayTimeChanged nor onChange runs.
		if( delayTime == this.delayTime ) return;
		double oldDelayTime = this.delayTime;
		this.delayTime = delayTime;
		// The field is already updated when the hook runs, so the hook sees the new value in the
		// field and the previous one as its argument.
		onDelayTimeChanged(oldDelayTime);
		onChange();
	}
	
	protected void addLevelElements()
	{
		// Runs the delayTime change hook again with the current value passed as the old value.
		onDelayTimeChanged(this.delayTime);
	}

	@MireMexInternalCodegenAPI
	protected void onDelayTimeChanged(double oldDelayTime)
	{
		
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_delayTime()
	{
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_delayTime()
	{
		return SECOND;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _limitRateOut_DefaultValue_xjal()
	{
		return false;
	}

	/**
	 * Sets whether the output rate of the block is limited.
	 */
	public void set_limitRateOut(boolean limitRateOut)
	{
		// An unchanged value returns early, so tank is not touched and onChange does not run.
		if( limitRateOut == this.limitRateOut ) return;
		boolean oldLimitRateOut = this.limitRateOut;
		this.limitRateOut = limitRateOut;
		onLimitRateOutChanged(oldLimitRateOut);
		onChange();
	}
	
	protected void setupLevels()
	{
		// Runs the limitRateOut hook with the current value, which copies the flag into tank
		// again.
		onLimitRateOutChanged(this.limitRateOut);
	}

	@MireMexInternalCodegenAPI
	protected void onLimitRateOutChanged(boolean oldLimitRateOut)
	{
		// tank keeps its own copy of the flag, so this keeps the two in step; tank must already
		// exist, which createChildren ensures.
		tank.set_limitRateOut(limitRateOut);
	}
	
	@MireMexInternalCodegenAPI
	public double _maxRateOut_DefaultValue_xjal()
	{
		// Default output limit of one cubic meter per second; it only matters while limitRateOut
		// is true.
		return 1;
	}

	/**
	 * Returns the value of the maxRateOut property converted to the given units.
	 * Maximum rate used to transfer fluid out.
	 */
	public double maxRateOut(FlowRateUnits units)
	{
		// Stored in cubic meters per second; for example 0.5 asked for in liters per second gives
		// 500.
		return CUBIC_METER_PER_SECOND.convertTo(maxRateOut, units);
	}
	
	/**
	 * Sets the maxRateOut property of this object to the specified value.
	 * The value is expressed using the specified units.
	 */
	public void set_maxRateOut(double maxRateOut, FlowRateUnits units)
	{
		// Converts into cubic meters per second and then reuses the plain setter, which does the
		// change detection.
		set_maxRateOut(units.convertTo(maxRateOut, CUBIC_METER_PER_SECOND));
	}
	
	/**
	 * Sets the maxRateOut property of this object to the specified value.
	 * The value is expressed in the default units for maxRateOut (cubic meter per second).
	 */
	public void set_maxRateOut(double maxRateOut)
	{
		if( maxRateOut == this.maxRateOut ) return;
		double oldMaxRateOut = this.maxRateOut;
		this.maxRateOut = maxRateOut;
		onMaxRateOutChanged(oldMaxRateOut);
		onChange();
	}
	
	protected void setupPresentation()
	{
		// Runs the maxRateOut hook with the current value, so the value is copied into tank again.
		onMaxRateOutChanged(this.maxRateOut);
	}

	@MireMexInternalCodegenAPI
	protected void onMaxRateOutChanged(double oldMaxRateOut)
	{
		// Keeps tank's own maxRateOut equal to this block's value.
		tank.set_maxRateOut(maxRateOut);
	}
	
	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsForCodeOf_maxRateOut()
	{
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsOf_maxRateOut()
	{
		return CUBIC_METER_PER_SECOND;
	}
	
	@MireMexInternalCodegenAPI
	public OutputBatchMode _modeOutputBatch_DefaultValue_xjal()
	{
		// Default mode; in OUTPUT_BATCH_IN1 mode getBatchColor returns the tank's batch colors
		// unchanged.
		return OUTPUT_BATCH_IN1;
	}

	/**
	 * Determines, how to select a batch for a batch that is added to the output port.
	 */
	public void set_modeOutputBatch(OutputBatchMode modeOutputBatch)
	{
		if( modeOutputBatch == this.modeOutputBatch ) return;
		OutputBatchMode oldModeOutputBatch = this.modeOutputBatch;
		this.modeOutputBatch = modeOutputBatch;
		onModeOutputBatchChanged(oldModeOutputBatch);
		onChange();
	}
	
	protected void finishCreate()
	{
		// Runs the modeOutputBatch hook with the current value, so the mode is copied into tank
		// again.
		onModeOutputBatchChanged(this.modeOutputBatch);
	}

	@MireMexInternalCodegenAPI
	protected void onModeOutputBatchChanged(OutputBatchMode oldModeOutputBatch)
	{
		// tank holds its own mode field, so this keeps the two in step.
		tank.set_modeOutputBatch(modeOutputBatch);
	}
	
	/**
	 * Specifies a batch which is added to the output port.
	 */
	public Object outputBatch(Object batch)
	{
		// Override point for the batch that leaves the block. tank reaches it through
		// tankOutputBatch, and refreshOutputBatchColor passes its result to checkNotNull, so
		// override it before using OUTPUT_BATCH_CUSTOM.
		return null;
	}

	@MireMexInternalCodegenAPI
	public boolean _customOutputBatchColor_DefaultValue_xjal()
	{
		return false;
	}

	/**
	 * Allows you to set the color manually for an output batch
	 */
	public void set_customOutputBatchColor(boolean customOutputBatchColor)
	{
		if( customOutputBatchColor == this.customOutputBatchColor ) return;
		boolean oldCustomOutputBatchColor = this.customOutputBatchColor;
		this.customOutputBatchColor = customOutputBatchColor;
		onCustomOutputBatchColorChanged(oldCustomOutputBatchColor);
		onChange();
	}
	
	protected void createLevels()
	{
		// Runs the customOutputBatchColor hook with the current value, so the flag is copied into
		// tank again.
		onCustomOutputBatchColorChanged(this.customOutputBatchColor);
	}

	@MireMexInternalCodegenAPI
	protected void onCustomOutputBatchColorChanged(boolean oldCustomOutputBatchColor)
	{
		// Keeps tank's copy of the flag in step with this block.
		tank.set_customOutputBatchColor(customOutputBatchColor);
	}
	
	/**
	 * A function which defines a color for the output batch
	 */
	public Color outputBatchColor(Object batch)
	{
		// Override point; refreshOutputBatchColor calls it only when customOutputBatchColor is
		// true, and tank calls it through tankOutputBatchColor.
		return UtilitiesColor.deepSkyBlue;
	}

	@MireMexInternalCodegenAPI
	public StorageTank _storageTank_DefaultValue_xjal()
	{
		// Default: no linked storage tank.
		return null;
	}

	/**
	 * The other storage tank block connected to this block.
	 */
	public void set_storageTank(StorageTank storageTank)
	{
		if( storageTank == this.storageTank ) return;
		StorageTank oldStorageTank = this.storageTank;
		this.storageTank = storageTank;
		onStorageTankChanged(oldStorageTank);
		onChange();
	}
	
	protected void initStructure()
	{
		// Runs the storageTank hook again, which registers this block with the current storage
		// tank if there is one.
		onStorageTankChanged(this.storageTank);
	}

	@MireMexInternalCodegenAPI
	protected void onStorageTankChanged(StorageTank oldStorageTank)
	{
		// Registers this block as the new storage tank's data source; with null nothing is
		// registered. The old tank is passed in but not used.
		if ( storageTank != null )
			storageTank.setDataSource(this);
	}
	
	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal()
	{
		// Default: draw one rectangle per stored batch instead of a single level bar.
		return true;
	}

	/**
	 * Sets whether a stored batch should be displayed in block's animation or not
	 */
	public void set_showBatchesInFlowchart(boolean showBatchesInFlowchart)
	{
		if( showBatchesInFlowchart == this.showBatchesInFlowchart ) return;
		boolean oldShowBatchesInFlowchart = this.showBatchesInFlowchart;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
		onShowBatchesInFlowchartChanged(oldShowBatchesInFlowchart);
		onChange();
	}
	
	protected void initOwnerState()
	{
		// Runs the showBatchesInFlowchart hook with the current value; that hook does nothing.
		onShowBatchesInFlowchartChanged(this.showBatchesInFlowchart);
	}

	@MireMexInternalCodegenAPI
	protected void onShowBatchesInFlowchartChanged(boolean oldShowBatchesInFlowchart)
	{
		
	}
	
	@Override
	public void setParametersToDefaultValues()
	{
		// The superclass defaults are applied first; the fields below are then written directly,
		// so no change hooks or onChange run.
		super.setParametersToDefaultValues();
		delayTime = _delayTime_DefaultValue_xjal();
		limitRateOut = _limitRateOut_DefaultValue_xjal();
		maxRateOut = _maxRateOut_DefaultValue_xjal();
		modeOutputBatch = _modeOutputBatch_DefaultValue_xjal();
		customOutputBatchColor = _customOutputBatchColor_DefaultValue_xjal();
		storageTank = _storageTank_DefaultValue_xjal();
		showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}
	
	@Override
	public boolean setParameter(String name, Object value, boolean useSetter)
	{
		// useSetter chooses between the setter, which skips equal values and runs the hook and
		// onChange, and a raw field write with no side effects. Double parameters accept any
		// Number, so Integer 5 becomes 5.0; a value of the wrong type fails its cast with
		// ClassCastException. Unknown names go to the superclass.
		switch( name )
		{
		case "delayTime" : 
			if( useSetter ) set_delayTime(((Number)value).doubleValue());
			else delayTime = ((Number)value).doubleValue();
			return true;
		case "limitRateOut" : 
			if( useSetter ) set_limitRateOut((Boolean)value);
			else limitRateOut = (Boolean)value;
			return true;
		case "maxRateOut" : 
			if( useSetter ) set_maxRateOut(((Number)value).doubleValue());
			else maxRateOut = ((Number)value).doubleValue();
			return true;
		case "modeOutputBatch" : 
			if( useSetter ) set_modeOutputBatch((OutputBatchMode)value);
			else modeOutputBatch = (OutputBatchMode)value;
			return true;
		case "customOutputBatchColor" : 
			if( useSetter ) set_customOutputBatchColor((Boolean)value);
			else customOutputBatchColor = (Boolean)value;
			return true;
		case "storageTank" : 
			if( useSetter ) set_storageTank((StorageTank)value);
			else storageTank = (StorageTank)value;
			return true;
		case "showBatchesInFlowchart" : 
			if( useSetter ) set_showBatchesInFlowchart((Boolean)value);
			else showBatchesInFlowchart = (Boolean)value;
			return true;
		}
		// The name is not one of this block's seven parameters, so the superclass decides.
		return super.setParameter(name, value, useSetter);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(String name)
	{
		// Primitive values are boxed; the cast to T is unchecked, so asking for the wrong type
		// fails later, at the caller's assignment, and not here.
		switch( name )
		{
		case "delayTime" : 
			return (T)(Double)delayTime;
		case "limitRateOut" : 
			return (T)(Boolean)limitRateOut;
		case "maxRateOut" : 
			return (T)(Double)maxRateOut;
		case "modeOutputBatch" : 
			return (T)modeOutputBatch;
		case "customOutputBatchColor" : 
			return (T)(Boolean)customOutputBatchColor;
		case "storageTank" : 
			return (T)storageTank;
		case "showBatchesInFlowchart" : 
			return (T)(Boolean)showBatchesInFlowchart;
		}
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterNames()
	{
		// The first call fixes the order: superclass names first, then these seven in declaration
		// order.
		if( parameterNamesCache == null )
		{
			List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			names.add("delayTime");
			names.add("limitRateOut");
			names.add("maxRateOut");
			names.add("modeOutputBatch");
			names.add("customOutputBatchColor");
			names.add("storageTank");
			names.add("showBatchesInFlowchart");
			parameterNamesCache = names.toArray(new String[names.size()]);
		}
		return parameterNamesCache;
	}

	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout event)
	{
		// Matches the event by identity, not by name.
		if (event == finished)
			return "finished";
		return super.getNameOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout event)
	{
		if (event == finished)
			return EVENT_TIMEOUT_MODE_USER;
		return super.getModeOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout event)
	{
		// Returns zero seconds converted to model time as the event's first occurrence time.
		if (event == finished)
			return toModelTime(0.0, SECOND);
		return super.getFirstOccurrenceTime(event);
	}

	
	@Override
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout event)
	{
		// Each time finished is evaluated, the current delayTime is read and converted from
		// seconds to model time units.
		if (event == finished)
			return toModelTime(delayTime, SECOND);
		return super.evaluateTimeoutOf(event);
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout event)
	{
		// When processing ends, onReady runs before valveOut opens and the tank starts draining;
		// tank's empty callback later closes valveOut again.
		if (event == finished)
		{
			EventTimeout thisEvent = (EventTimeout)event;
			onReady();
			valveOut.open();
		}
		else super.executeActionOf(event);
	}
	

	@Override
	public String getNameOf(Agent agent)
	{
		// Identifies the three embedded children by reference.
		if (agent == tank)
			return "tank";
		if (agent == valveIn)
			return "valveIn";
		if (agent == valveOut)
			return "valveOut";
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		// Pass-through: no agent here has its own animation settings.
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(com.miremex.engine.AgentList<?> list)
	{
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}

	protected Tank resetAmountType()
	{		
		// Creates the embedded tank as an anonymous Tank whose callbacks all call back into this
		// block's private tank handlers. Its units are fixed to cubic meters and its database
		// logging is turned off, so statistics are logged only by this block's onDestroy.
		return new Tank(getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type)
			{
				return false;
			}

			@Override
			@MireMexInternalCodegenAPI
			public AmountUnits getUnitsForCodeOf_capacity()
			{
				return CUBIC_METER;
			}

			@Override
			@MireMexInternalCodegenAPI
			public AmountUnits getUnitsForCodeOf_initialAmount()
			{
				return CUBIC_METER;
			}

			@Override
			@MireMexInternalCodegenAPI
			public FlowRateUnits getUnitsForCodeOf_maxRateOut()
			{
				return CUBIC_METER_PER_SECOND;
			}

			@Override
			public Object outputBatch(Object batch)
			{
				// Delegates to tankOutputBatch, which ignores the batch argument.
				return tankOutputBatch(this, batch);
			}

			@Override
			public Color outputBatchColor(Object batch)
			{
				return tankOutputBatchColor(this, batch);
			}

			@Override
			public void onEmpty()
			{
				// Starts the next fill cycle through onTankEmpty.
				onTankEmpty(this);
			}

			@Override
			public double amountAbove()
			{
				// Threshold for tank's above action: fluid rising past currentCapacity calls
				// onAbove, which ends filling.
				return tankAmountAbove(this);
			}

			@Override
			@MireMexInternalCodegenAPI
			public AmountUnits getUnitsForCodeOf_amountAbove()
			{
				return CUBIC_METER;
			}

			@Override
			public void onAbove(double amount)
			{
				// Switches the block from filling to processing through onTankAbove.
				onTankAbove(this, amount);
			}

			@Override
			public void onNewBatchIn(Object batch)
			{
				// Lets the block refresh its cached output color for each incoming batch.
				onTankNewBatchIn(this, batch);
			}

			@Override
			public void onRateChange(double oldRate, double newRate)
			{
				onTankRateChange(this, oldRate, newRate);
			}
		};
	}

	private void configureTank(Tank tank, TableInput tableInput)
	{
		// Infinite capacity means the tank itself never stops inflow; the fill limit comes only
		// from the above action at currentCapacity, which is enabled further down.
		tank.capacity = Double.POSITIVE_INFINITY;
		tank.initialAmount = 0;
		// The tank gets this block's current rate, mode and color settings; later changes reach it
		// through the on...Changed hooks.
		tank.limitRateOut = this.limitRateOut;
		tank.maxRateOut = this.maxRateOut;
		tank.customPriority = tank._customPriority_DefaultValue_xjal();
		tank.priorityOutCustom = tank._priorityOutCustom_DefaultValue_xjal();
		tank.customInitialBatch = tank._customInitialBatch_DefaultValue_xjal();
		tank.initialBatch = tank._initialBatch_DefaultValue_xjal();
		tank.customInitialBatchColor = tank._customInitialBatchColor_DefaultValue_xjal();
		tank.modeOutputBatch = this.modeOutputBatch;
		tank.customOutputBatchColor = this.customOutputBatchColor;
		tank.storageTank = tank._storageTank_DefaultValue_xjal();
		tank.showBatchesInFlowchart = tank._showBatchesInFlowchart_DefaultValue_xjal();
		// Enables onAbove, without which filling would never stop and processing would never
		// start.
		tank.actionOnAbove = true;
		tank.actionOnBelow = tank._actionOnBelow_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void prepareTank(Tank tank, TableInput tableInput)
	{
	}

	protected Valve createValveIn()
	{		
		// Input valve with database logging turned off; doCreate configures it later with
		// configureValveIn.
		return new Valve(getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type)
			{
				return false;
			}
		};
	}

	private void configureValveIn(Valve valveIn, TableInput tableInput)
	{
		// Opens at full rate, so the input rate is set by the upstream flow.
		valveIn.maxOpenRate = true;
		valveIn.openRate = valveIn._openRate_DefaultValue_xjal();
		// Starts with the valve's default closed value; the valve is then opened and closed by
		// onTankEmpty, onTankAbove and forceProcessing.
		valveIn.closed = valveIn._closed_DefaultValue_xjal();
		valveIn.showBatchesInFlowchart = valveIn._showBatchesInFlowchart_DefaultValue_xjal();
		valveIn.actionOnPortion = valveIn._actionOnPortion_DefaultValue_xjal();
		valveIn.portionSize = valveIn._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void prepareValveIn(Valve valveIn, TableInput tableInput)
	{
	}

	protected Valve createValveOut()
	{		
		return new Valve(getEngine(), this, null)
		{
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type)
			{
				return false;
			}
		};
	}

	private void configureValveOut(Valve valveOut, TableInput tableInput)
	{
		// Drains at full rate; only tank's own limitRateOut and maxRateOut restrict output.
		valveOut.maxOpenRate = true;
		valveOut.openRate = valveOut._openRate_DefaultValue_xjal();
		// Starts closed so nothing leaves the block until finished fires and opens it.
		valveOut.closed = true;
		valveOut.showBatchesInFlowchart = valveOut._showBatchesInFlowchart_DefaultValue_xjal();
		valveOut.actionOnPortion = valveOut._actionOnPortion_DefaultValue_xjal();
		valveOut.portionSize = valveOut._portionSize_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void prepareValveOut(Valve valveOut, TableInput tableInput)
	{
	}

	private Object tankOutputBatch(Tank block, Object batch)
	{
		// Passes the batch at tank's input through the user's outputBatch; the block and batch
		// arguments are not used.
		return outputBatch(tank.in.batch());
	}

	private Color tankOutputBatchColor(Tank block, Object batch)
	{
		// Forwards to the user's outputBatchColor override.
		return outputBatchColor(batch);
	}

	private void onTankEmpty(Tank block)
	{
		// Output stops first, so the empty tank does not go on pulling fluid downstream while the
		// block switches back to filling.
		valveOut.close();
		onEmpty();
		// capacity() is read again before the valve opens, so each cycle can have its own
		// threshold; the value still goes through the positive and not-tiny checks.
		this.currentCapacity = computeCapacity();
		// Reopening valveIn is the last step, so a new fill starts only after capacity and hooks
		// are settled.
		valveIn.open();
	}

	private double tankAmountAbove(Tank block)
	{
		// Gives the tank its above threshold, read from the current cycle's capacity.
		return currentCapacity;
	}

	private void onTankAbove(Tank block, double oldAmount)
	{
		// Inflow stops first so that no more fluid enters during processing.
		valveIn.close();
		onFull();
		// Copies the delay into processingTime before the timer starts, so getProcessingProgress
		// divides by the same delay that the timer was given.
		this.processingTime = delayTime;
		tank.checkNonNegativeStrict("delayTime", delayTime);
		// Restarting finished schedules the end of processing; its action opens valveOut.
		finished.restart();
	}

	private void onTankNewBatchIn(Tank block, Object batch)
	{
		// The cached color is refreshed only in custom mode; the other modes do not use
		// outputBatchColorCache.
		if( modeOutputBatch == OUTPUT_BATCH_CUSTOM ) refreshOutputBatchColor(batch);
	}

	private void onTankRateChange(Tank block, double oldRate, double newRate)
	{
		onRateChange(oldRate, newRate);
	}
	
	@Override
	AmountType defaultAmountType()
	{
		// The amount type comes from the capacity units; when the output is rate-limited, the
		// amount type of the maxRateOut units must be compatible with it.
		AmountType amountType = getUnitsForCodeOf_capacity().getAmountType();
		if (limitRateOut)
		{
			AmountType maxRateOutAmountType = getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType();
			checkCompatible(amountType, maxRateOutAmountType);
		}
		return amountType;
	}
	
	@Override
	FlowRateUnits getFlowRateUnits()
	{
		// When output is rate-limited, rates are shown in the maxRateOut units; otherwise the
		// superclass chooses.
		if (limitRateOut)
			return getUnitsForCodeOf_maxRateOut();
		return super.getFlowRateUnits();
	}

	@Override
	AmountUnits getAmountUnits2()
	{
		// Amounts in toString are shown in the capacity units, cubic meters.
		return getUnitsForCodeOf_capacity();
	}
		
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getFullName() + " - " + "ProcessTank" + "\n");

		// The in and out figures come from the valves' outer ports, that is, what crosses the
		// block boundary.
		sb.append("in: Rate = " + formatFlowRateUnits(valveIn.in.rate(), getFlowRateUnits()) + "\n");
		sb.append("  Amount passed = " + formatAmountUnits(valveIn.in.amountPassed(), getAmountUnits2()) + "\n");
		sb.append("  Priority = " + valveIn.getPortPriority(valveIn.in) + "\n");
		
		sb.append("out: Rate = " + formatFlowRateUnits(valveOut.out.rate(), getFlowRateUnits()) + "\n");
		sb.append("  Amount passed = " + formatAmountUnits(valveOut.out.amountPassed(), getAmountUnits2()) + "\n");
		sb.append("  Priority = " + valveOut.getPortPriority(valveOut.out) + "\n");
		
		if (limitRateOut)
			sb.append("Maximum output rate = " + formatFlowRateUnits(maxRateOut, getUnitsForCodeOf_maxRateOut()) + "\n");
		
		sb.append("Capacity = " + formatAmountUnits(currentCapacity, getAmountUnits2()) + "\n");
		
		// The percent is truncated, not rounded: amount 0.75 with capacity 2 gives 37.5, which
		// prints as 37.
		sb.append("Contains " + formatAmountUnits(amount(), getAmountUnits2()) + " ( " + (int)(amount()/currentCapacity * 100) + "% full )" + "\n");

		sb.append("Current state: ");
		// Filling is tested first, then processing; with valveIn closed and the timer inactive the
		// state is reported as Emptying.
		if (isFilling())
			sb.append("Filling" + "\n");
		else if (isProcessing())
			sb.append("Processing, remaining time = " + formatTimeInterval(finished.getRest()) + "\n");
		else
			sb.append("Emptying" + "\n");
		
		sb.append("Output batch is: ");
		// Only DEFAULT and CUSTOM append text; in OUTPUT_BATCH_IN1 mode the line ends right after
		// the label.
		switch (modeOutputBatch)
		{
			case OUTPUT_BATCH_DEFAULT : sb.append("Default"); break;
			case OUTPUT_BATCH_CUSTOM : sb.append("Custom, currently = " + tank.out.batch()); break;
		}
		sb.append("\n");

		sb.append("Batches (oldest to newest):\n");
		// At most 100 batches are listed; for example 130 batches print 100 lines followed by "...
		// and 30 more...".
		final int numberOfBatches = tank.numberOfBatches();
		final int MAX_BATCHES_TO_DISPLAY = 100;
		for (int i = 0; i < Math.min(numberOfBatches, MAX_BATCHES_TO_DISPLAY); i++)
			sb.append("  " + tank.getBatch(i) + " [" + formatAmountUnits(tank.getBatchSize(i), getAmountUnits2()) + "]\n");
		if (numberOfBatches > MAX_BATCHES_TO_DISPLAY)
			sb.append("... and " + (numberOfBatches - MAX_BATCHES_TO_DISPLAY) + " more...");
		return sb.toString();
	}

	/**
	 * Returns the current amount of fluid in the block.
	 */
	public double amount()
	{
		return tank.amount();
	}

	/**
	 * Returns true if the block is currently processing a batch, otherwise returns false.
	 */
	public boolean isProcessing()
	{
		// Processing means the finished timer is counting; it stops being active once it has fired
		// and valveOut has opened.
		return finished.isActive();
	}

	/**
	 * Returns true if the block is empty, otherwise returns false.
	 */
	public boolean isEmpty()
	{
		return tank.isEmpty();
	}

	/**
	 * Returns the cumulative amount that has passed into the block.
	 */
	public double amountPassedIn()
	{
		return valveIn.amountPassed();
	}

	/**
	 * Returns the cumulative amount that has passed out of the block.
	 */
	public double amountPassedOut()
	{
		return valveOut.amountPassed();
	}
	
	/**
	 * Returns the current amount of fluid in the block in the specified units.
	 */
	public double amount(AmountUnits units)
	{
		return tank.amount(units);
	}

	/**
	 * Returns the cumulative amount that has passed into the block in the specified units.
	 */
	public double amountPassedIn(AmountUnits units)
	{
		return valveIn.amountPassed(units);
	}

	/**
	 * Returns the cumulative amount that has passed out of the block in the specified units.
	 */
	public double amountPassedOut(AmountUnits units)
	{
		return valveOut.amountPassed(units);
	}	

	/**
	 * Returns the current rate with which fluid enters the block.
	 */
	public double currentRateIn()
	{
		return valveIn.currentRate();
	}

	/**
	 * Returns the current rate in the specified units with which fluid enters the block.
	 */
	public double currentRateIn(FlowRateUnits units)
	{
		return valveIn.currentRate(units);
	}

	/**
	 * Returns the current rate with which fluid exits the block.
	 */
	public double currentRateOut()
	{
		return valveOut.currentRate();
	}

	/**
	 * Returns the current rate in the specified units with which fluid exits the block.
	 */
	public double currentRateOut(FlowRateUnits units)
	{
		return valveOut.currentRate(units);
	}

	/**
	 * Returns the delay time remaining till the end of processing of the current batch in seconds. 
	 */
	public double remainingTime()
	{
		// Same as remainingTime(SECOND): zero when no batch is being processed.
		return remainingTime(SECOND);
	}

	private double sumBatchSizesBefore(int i)
	{
		// Total size of the batches older than batch i, which gives the stacking offset; for
		// example sizes 0.2, 0.3, 0.5 and i = 2 give 0.5, and i = 0 gives 0.
		double res = 0;
		for (int j = 0; j < i; j++)
			res += tank.getBatchSize(j);
		return res;
	}

	/**
	 * Returns the number of batches in the block.
	 */
	public int numberOfBatches()
	{
		return tank.numberOfBatches();
	}

	/**
	 * Returns the i'th batch in the block, where batches are sorted from oldest to newest.
	 */
	public Object getBatch(int i)
	{
		return tank.getBatch(i);
	}
	
	/**
	 * Returns the size of the i'th batch in the block, where batches are sorted from oldest to newest.
	 */
	public double getBatchSize(int i)
	{
		return tank.getBatchSize(i);
	}

	/**
	 * Returns the size in the specified units of the i'th batch in the block, where batches are sorted from  
	 * oldest to newest.
	 */
	public double getBatchSize(int i, AmountUnits units)
	{
		return tank.getBatchSize(i, units);
	}

	/**
	 * Returns the color of the i'th batch in the block, where batches are sorted from oldest to newest.
	 */
	public Color getBatchColor(int i)
	{
		// The color changes from the tank's batch color to the output color as processing goes on;
		// in OUTPUT_BATCH_IN1 mode and while filling the tank color is returned unchanged.
		Color superColor = tank.getBatchColor(i);
		if (modeOutputBatch == OUTPUT_BATCH_IN1 || isFilling())
			return superColor;
		Color newColor;
		// In default mode the target is the palette default; otherwise it is the cached custom
		// color.
		if (modeOutputBatch == OUTPUT_BATCH_DEFAULT)
			newColor = ColorPalette.defaultBatchColor;
		else
			newColor = outputBatchColorCache;
		// For example progress 0.537 becomes (int)53.7 = 53, then 0.53.
		double progress = (int)(getProcessingProgress() * 100) / 100.0; // quantized to steps of 0.01
		return UtilitiesColor.lerpColor(progress, superColor, newColor);
	}

	/**
	 * Returns the offset of the i'th batch in the block, where batches are sorted from  
	 * oldest to newest.
	 */
	public double getBatchOffset(int i)
	{
		return tank.getBatchOffset(i);
	}
	
	@MireMexInternalAPI
	public double getCapacity()
	{
		// Exposes the current threshold to the linked storage tank, which reads this block as its
		// data source.
		return currentCapacity;
	}
	
	/**
	 * Returns true if the block is emptying its stored amount by output.
	 */
	public boolean isEmptying()
	{
		// Emptying is defined only by valveOut being open, so it stays true until the empty
		// callback closes it.
		return !valveOut.isClosed();
	}
	
	/**
	 * Returns true if the block is filling its stored amount by input.
	 */
	public boolean isFilling()
	{
		// Filling is defined only by valveIn being open.
		return !valveIn.isClosed();
	}

	@MireMexInternalAPI
	public double getProcessingProgress()
	{
		// While the timer runs, progress is the elapsed fraction: processingTime 20 s with 5 s
		// left gives 1 - 5/20 = 0.75. Otherwise it is 0 while filling and 1 in any other state.
		if(finished.isActive())
		{
			return 1 - finished.getRest(SECOND)/processingTime;
		}
		if(isFilling())
			return 0;
		return 1;
	}

	/**
	 * Returns the delay time remaining till the end of processing of the current batch.
	 */
	public double remainingTime(TimeUnits units)
	{
		// Returns zero outside processing, so callers need not check isProcessing first.
		if (finished.isActive())
			return finished.getRest(units);
		return 0;
	}

	/**
	 * Updates the current output batch.
	 */
	public void updateOutputBatch()
	{
		// Delegates to tank, which keeps the output batch.
		tank.updateOutputBatch();
	}

	@Override
	public void resetStats()
	{
		// Clears the statistics of all three children in the order in which fluid passes through
		// them.
		valveIn.resetStats();
		tank.resetStats();
		valveOut.resetStats();
	}

	/**
	 * Starts processing of a batch.
	 */
	public void forceProcessing()
	{
		// Has no effect unless the block is filling and holds some fluid; for example capacity 1
		// with 0.4 stored starts processing 0.4.
		if(!isFilling() || isEmpty())
		{
			return;
		}
		// Same steps as onTankAbove, so the rest of the cycle (timer, drain, refill) runs
		// unchanged.
		valveIn.close();
		onFull();
		this.processingTime = delayTime;
		tank.checkNonNegativeStrict("delayTime", delayTime);
		finished.restart();		
	}

	/**
	 * Updates the capacity of the block. Use it only if the new capacity is higher than #amount.
	 */
	public void updateCapacity()
	{
		// The new capacity must be strictly above the current amount: with 1.5 stored, a capacity
		// of 2 is accepted but 1.5 is not.
		final double newCapacity = computeCapacity();
		double amountNow = amount();
		if (amountNow >= newCapacity)
		{
			// The old threshold stays in place when the new capacity is rejected.
			error(Messages.format(Messages.capacityNotAboveAmount, newCapacity, amountNow));
		}
		else
		{
			currentCapacity = newCapacity;
			// re-arm the above-threshold action with the new capacity
			tank.set_actionOnAbove(false);
			tank.set_actionOnAbove(true);
		}
	}

	private double computeCapacity()
	{
		// The value comes from the capacity() override and goes through tank's positive and
		// not-tiny checks before it is used.
		double newCapacity = capacity();
		tank.checkPositiveValue("capacity()", newCapacity);
		tank.checkNotTinySmall("capacity()", newCapacity);
		return newCapacity;
	}
	
	private void refreshOutputBatchColor(Object newBatch)
	{
		// The parameter is replaced by the user's output batch, so the color below is computed for
		// the batch that will leave, not the one that arrived.
		newBatch = outputBatch(newBatch);
		tank.checkNotNull("outputBatch()", newBatch);
		// With customOutputBatchColor the user's function chooses the color and the result must
		// not be null; otherwise the palette derives a color from the output batch.
		if (customOutputBatchColor)
		{
			outputBatchColorCache = outputBatchColor(newBatch);
			tank.checkColorNotNull("outputBatchColor()", outputBatchColorCache);
		}
		else
			outputBatchColorCache = ColorPalette.colorForBatch(newBatch);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}


	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int shapeIndex, double x, double y)
	{
		// Clicks on countersGroup always hide the counters, clicks on flowArrow show or hide them,
		// and clicks on bodyShape return true without changing anything.
		switch(shapeId)
		{
		case shapeIdTen:
			setCountersVisible(false);
			return false;
		case shapeIdFourteen:
			if(!isCountersVisible())
			{
				setCountersVisible(true);
				return false;
			}
			setCountersVisible(false);
			return false;
		case shapeIdSix:
			return true;
		default:
			return super.onShapeClick(shapeId, shapeIndex, x, y);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateAmountText(ShapeText shape)
	{
		// Only the vertical position and text are set; the horizontal position keeps its value
		// from construction.
		double valueX = -12;
		shape.setY(valueX);
		shape.setText(amount());
	}

	@MireMexInternalCodegenAPI
	private void updateRateOutText(ShapeText shape)
	{
		shape.setX(31);
		double valueY = 50;
		shape.setY(valueY);
		// Shows the rate at tank's own output port, not at the block's out port.
		shape.setText(tank.out.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateRateInText(ShapeText shape)
	{
		shape.setX(-1);
		double valueY = 0;
		shape.setY(valueY);
		// Shows the rate at the block's input side, valveIn.in.
		shape.setText(valveIn.in.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateCounterGroup(ShapeGroup shape)
	{
		// Visibility follows the counters flag, which the click handlers toggle.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateBodyFill(ShapeRectangle shape)
	{
		// The body fill depends on whether any fluid has ever entered the tank, not on how much it
		// holds now.
		shape.setFillColor(ColorPalette.colorFor(tank.amountPassedIn() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateLevelRectangle(ShapeRectangle shape)
	{
		// Exactly one of the single level bar and the per-batch rectangles is shown, chosen by
		// showBatchesInFlowchart.
		final boolean visible = !showBatchesInFlowchart;
		shape.setVisible(visible);
		if (visible)
		{
			// The bar is 50 units at full capacity; the product and currentCapacity are passed to
			// zidz to get the width.
			shape.setWidth(zidz(50 * amount(), currentCapacity));
			shape.setFillColor(ColorPalette.defaultBatchColor);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateBatchRectangle(ShapeRectangle shape, int i)
	{
		final boolean visible = showBatchesInFlowchart;
		shape.setVisible(visible);
		if (visible)
		{
			// Batches stack in a 50-unit column: with capacity 2 and batches of 0.5 and 1, batch 1
			// gets y = 100 - 50*0.5/2 = 87.5 and height 50*1/2 = 25.
			double valueY = 100 - 50 * sumBatchSizesBefore(i) / currentCapacity;
			shape.setY(valueY);
			double valueHeight = 50 * tank.getBatchSize(i) / currentCapacity;
			shape.setHeight(valueHeight);
			shape.setFillColor(getBatchColor(i));
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeRectangle createBatchRectangle(int i)
	{		
		// Created at (100, 100), rotated by π, 30 wide and 7 high; updateBatchRectangle then sets
		// y, height and fill on every update.
		return new ShapeRectangle(SHAPE_DRAW_2D, true, 100, 100, 0, 1.5707963267948966*2, null, outlineColor, 30, 7, 10, 1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int batchCount()
	{
		// One rectangle is kept per batch in the tank, so the count follows batches as they arrive
		// and drain.
		return tank.numberOfBatches();
	}

	@MireMexInternalCodegenAPI
	private void updateFlowArrowFill(ShapePolyLine shape)
	{
		shape.setFillColor(ColorPalette.royalBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateTimerArc(ShapeArc shape)
	{
		// The arc is shown only while processing; its sweep is the elapsed fraction of delayTime:
		// delayTime 10 s with 2.5 s left gives 0.75, an angle of 1.5π.
		boolean visible = finished.isActive();
		shape.setVisible(visible);
		if (visible)
		{
			double value = 1 - finished.getRest(SECOND) / delayTime;
			shape.setLineColor(ColorPalette.translucentWhite);
			shape.setAngle(2 * Math.PI * value);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateIndicatorOval(ShapeOval shape)
	{
		shape.setLineColor(ColorPalette.translucentWhite);
	}

	@MireMexInternalCodegenAPI
	private void updateOutFlowDrop(ShapeOval shape, int i)
	{
		// Output drops appear only while fluid is actually leaving through valveOut.
		final boolean visible = valveOut.currentRate() > 0;
		shape.setVisible(visible);
		if (visible)
		{
			// Drops are 5 units apart in a 20-unit cycle: if phase returns 12, drop 2 gets (12 +
			// 10) % 20 = 2 and x = 7.
			double phase = ColorPalette.phase(this, 20) + 5*i;
			phase = phase % 20;
			shape.setX(5 + phase);
			shape.setFillColor(ColorPalette.translucentWhite);
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createOutFlowDrop(int i)
	{		
		// Only the static shape is made here; x and fill are set by updateOutFlowDrop.
		return new ShapeOval(SHAPE_DRAW_2D, true, 5, 48, 0, 0, null, null, 1, 1, 10, 1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int outFlowDropCount()
	{
		// Four drops, 5 apart, cover the 20-unit cycle used in updateOutFlowDrop.
		return 4;
	}

	@MireMexInternalCodegenAPI
	private void updateInFlowDrop(ShapeOval shape, int i)
	{
		// Input drops move along y in a 40-unit cycle, and only while valveIn has a positive rate.
		final boolean visible = valveIn.currentRate() > 0;
		shape.setVisible(visible);
		if (visible)
		{
			double phase = ColorPalette.phase(this, 40) + 5*i;
			phase = phase % 40;
			shape.setY(3 + phase);
			shape.setFillColor(ColorPalette.translucentWhite);
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createInFlowDrop(int i)
	{		
		return new ShapeOval(SHAPE_DRAW_2D, true, 2, 3, 0, 0, null, null, 1, 1, 10, 1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int inFlowDropCount()
	{
		// Eight drops, 5 apart, cover the 40-unit cycle used in updateInFlowDrop.
		return 8;
	}

	@MireMexInternalCodegenAPI
	private void updateInErrorIndicator(ShapeOval shape)
	{
		// Shown in red only while the input port reports an error.
		boolean visible = valveIn.in.isError();
		shape.setVisible(visible);
		if (visible)
			shape.setFillColor(ColorPalette.red);
	}

	@MireMexInternalCodegenAPI
	private void updateOutErrorIndicator(ShapeOval shape)
	{
		// Shown in red only while the output port reports an error.
		boolean visible = valveOut.out.isError();
		shape.setVisible(visible);
		if (visible)
			shape.setFillColor(ColorPalette.red);
	}

	@MireMexInternalCodegenAPI
	private void updateFullIndicator(ShapeOval shape)
	{
		// Amber while there is fluid, the output is open and the output rate is below its limit,
		// maxRateOut if limited and otherwise MAXIMUM_RATE; for example limit 1 with rate 0.4
		// shows it, and rate 1 hides it.
		boolean visible = tank.amount() > 0 && !valveOut.isClosed() && (limitRateOut ? maxRateOut : MAXIMUM_RATE) > tank.out.rate();
		shape.setVisible(visible);
		if (visible)
			shape.setFillColor(ColorPalette.amber);
	}
	@Override
	public Level[] getLevels(){
		// Returns the array built in createMainLevel, the superclass levels followed by mainLevel,
		// or null before createChildren has run.
		return levels;
	}


	protected Level mainLevel;
	private Level[] levels;
	protected ShapeRectangle levelRectangle;
	protected ShapePolyLine bodyShape;
	protected ShapeText amountText;
	protected ShapeText rateOutText;
	protected ShapeText rateInText;
	protected ShapeRectangle bodyRectangle;
	protected ReplicatedShape<ShapeRectangle> batchRectangles;
	protected ShapePolyLine flowArrow;
	protected ShapeArc timerArc;
	protected ShapeOval indicatorOval;
	protected ReplicatedShape<ShapeOval> outFlowDrops;
	protected ReplicatedShape<ShapeOval> inFlowDrops;
	protected ShapeLine timerHandLeft;
	protected ShapeLine timerHandRight;
	protected ShapeGroup countersGroup;
	protected ShapeGroup flowIndicatorGroup;
	protected ShapeOval inErrorIndicator;
	protected ShapeOval outErrorIndicator;
	protected ShapeOval fullIndicator;
	protected ShapeGroup indicatorGroup;
	/**
	 * Passed as the shape index by every click callback here; onShapeClick dispatches on the shape
	 * id only.
	 */
	@MireMexInternalCodegenAPI
	protected static final int shapeIdZero = 0;
	@MireMexInternalCodegenAPI
	protected static final Font headingFont = new Font("SansSerif", 0, 12);
	@MireMexInternalCodegenAPI
	protected static final Font animationLabelFont = headingFont;
	@MireMexInternalCodegenAPI
	protected static final Font smallFont = new Font("SansSerif", 0, 10);
	@MireMexInternalCodegenAPI
	protected static final Font valueFont = smallFont;
	@MireMexInternalCodegenAPI
	protected static final Font valueRightFont = smallFont;
	/**
	 * All three colors use the same packed ARGB value with alpha enabled.
	 */
	protected static final Color fillColor = new Color(-11051052, true);
	protected static final Color errorColor = new Color(-11051052, true);
	protected static final Color outlineColor = new Color(-11051052, true);
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwo = 2;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdThree = 3;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFour = 4;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFive = 5;
	/**
	 * onShapeClick handles ids six, ten and fourteen: six comes from bodyShape, ten from
	 * countersGroup and fourteen from flowArrow.
	 */
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSix = 6;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSeven = 7;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdEight = 8;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdNine = 9;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTen = 10;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdEleven = 11;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwelve = 12;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdThirteen = 13;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFourteen = 14;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdFifteen = 15;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSixteen = 16;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdSeventeen = 17;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdEighteen = 18;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdNineteen = 19;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwenty = 20;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentyOne = 21;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentyTwo = 22;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentyThree = 23;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentyFour = 24;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentyFive = 25;
	@MireMexInternalCodegenAPI
	protected static final int shapeIdTwentySix = 26;
	/**
	 * Static lines and labels added directly to mainLevel, not to the block's icon group.
	 */
	protected ShapeLine batchesSeparatorLine;
	protected ShapeText batchesLabel;
	protected ShapeLine animationSeparatorLine;
	protected ShapeText animationLabel;

	@MireMexInternalCodegenAPI
	protected static final double[] bodyXCoords()
	{
		// Together with bodyYCoords this gives a 30 by 50 outline whose top-right corner is cut
		// from (30, 10) to (20, 0); each call returns a new array.
		return new double[]{0.0, 0.0, 30.0, 30.0, 20.0};
	}
	

	@MireMexInternalCodegenAPI
	protected static final double[] bodyYCoords()
	{
		return new double[]{0.0, 50.0, 50.0, 10.0, 0.0};
	}
	

	@MireMexInternalCodegenAPI
	protected static final double[] bodyZCoords()
	{
		return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
	}
	

	@MireMexInternalCodegenAPI
	protected static final double[] flowArrowXCoords()
	{
		// A right triangle with vertices (0, 0), (10, 10) and (10, 0), used by flowArrow.
		return new double[]{0.0, 10.0, 10.0};
	}
	

	@MireMexInternalCodegenAPI
	protected static final double[] flowArrowYCoords()
	{
		return new double[]{0.0, 10.0, 0.0};
	}
	

	@MireMexInternalCodegenAPI
	protected static final double[] flowArrowZCoords()
	{
		return new double[]{0.0, 0.0, 0.0};
	}
	

	@MireMexInternalCodegenAPI
	private void addMainLevelElements()
	{
		// Must run after createBaseShapes and before mainLevel.initialize, which is the order
		// doCreate and createChildren keep.
		mainLevel.addAll(new LevelElement[]{batchesSeparatorLine, batchesLabel, animationSeparatorLine, animationLabel});
	}
	

	@MireMexInternalCodegenAPI
	private void createBaseShapes()
	{
		// The two separator lines are 620 long and 400 apart, each with its heading text 15 units
		// above it.
		batchesSeparatorLine = new ShapeLine(SHAPE_DRAW_2D, false, 390, 550, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
		batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 390, 535, 0, 0, UtilitiesColor.black, "Batches", headingFont, ALIGNMENT_LEFT);
		animationSeparatorLine = new ShapeLine(SHAPE_DRAW_2D, false, 390, 950, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
		animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 390, 935, 0, 0, UtilitiesColor.black, "Animation", animationLabelFont, ALIGNMENT_LEFT);
		// Clicks on the body report shapeIdSix, for which onShapeClick returns true.
		bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 70, 50, 0, null, null, 5, bodyXCoords(), bodyYCoords(), bodyZCoords(), true, 10, 1, LINE_STYLE_SOLID)
		{
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return ProcessTank.this.onShapeClick(shapeIdSix, shapeIdZero, x, y);
			}
		};
		// Each dynamic shape runs its update method before the superclass update, so that update
		// uses the values just set.
		amountText = new ShapeText(SHAPE_DRAW_2D, true, 15, -1, 0, 0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_CENTER)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateAmountText(this);
				super.updateDynamicProperties();
			}
		};
		rateOutText = new ShapeText(SHAPE_DRAW_2D, true, 22, 1, 0, 0, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_LEFT)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateRateOutText(this);
				super.updateDynamicProperties();
			}
		};
		rateInText = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", valueRightFont, ALIGNMENT_RIGHT)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateRateInText(this);
				super.updateDynamicProperties();
			}
		};
		bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 70, 50, 0, 0, null, fillColor, 30, 50, 10, 1, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateBodyFill(this);
				super.updateDynamicProperties();
			}
		};
		// Rotated by 3π/2; updateLevelRectangle sets its visibility, width and fill.
		levelRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 70, 100, 0, 1.5707963267948966 * 3, null, errorColor, 12, 30, 10, 1, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateLevelRectangle(this);
				super.updateDynamicProperties();
			}
		};
		// Replicated once per tank batch; the engine creates shapes through
		// createShapeWithStaticProperties_xjal and refreshes them through
		// setShapeDynamicProperties_xjal, which forward to the typed methods below.
		batchRectangles = new ReplicatedShape<ShapeRectangle>()
					{
						public java.lang.Class<ShapeRectangle> getShapeClass()
						{
							return ShapeRectangle.class;
						}
						
						public int getReplication()
						{
							return batchCount();
						}
						
						public ShapeRectangle createRectangle(int i)
						{
							return createBatchRectangle(i);
						}
						
						public void updateRectangle(ShapeRectangle shape, int i)
						{
							updateBatchRectangle(shape, i);
						}
						
					public com.miremex.engine.presentation.Shape createShapeWithStaticProperties_xjal(int i)
					{
						return createRectangle(i);
					}
					
					public void setShapeDynamicProperties_xjal(com.miremex.engine.presentation.Shape shape, int i)
					{
						ShapeRectangle typedShape = (ShapeRectangle)shape;
						updateRectangle(typedShape, i);
					}
					};
		// Clicks on the arrow report shapeIdFourteen, which shows or hides the counters.
		flowArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 90, 50, 0, null, null, 3, flowArrowXCoords(), flowArrowYCoords(), flowArrowZCoords(), true, 10, 1, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateFlowArrowFill(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return ProcessTank.this.onShapeClick(shapeIdFourteen, shapeIdZero, x, y);
			}
		};
		// Timer arc at the same center as indicatorOval; updateTimerArc sets its sweep and shows
		// it only during processing.
		timerArc = new ShapeArc(SHAPE_DRAW_2D, true, 15, 25, 0, 0, null, null, 7, 7, 10, 0, Math.PI/-2.0, 3 * Math.PI / 2, 3.0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateTimerArc(this);
				super.updateDynamicProperties();
			}
		};
		indicatorOval = new ShapeOval(SHAPE_DRAW_2D, true, 15, 25, 0, 0, UtilitiesColor.white, null, 8, 8, 10, 1, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateIndicatorOval(this);
				super.updateDynamicProperties();
			}
		};
		// Four drops that updateOutFlowDrop shows and moves only while valveOut has a positive
		// rate.
		outFlowDrops = new ReplicatedShape<ShapeOval>()
					{
						public java.lang.Class<ShapeOval> getShapeClass()
						{
							return ShapeOval.class;
						}
						
						public int getReplication()
						{
							return outFlowDropCount();
						}
						
						public ShapeOval createDrop(int i)
						{
							return createOutFlowDrop(i);
						}
						
						public void updateDrop(ShapeOval shape, int i)
						{
							updateOutFlowDrop(shape, i);
						}
						
					public com.miremex.engine.presentation.Shape createShapeWithStaticProperties_xjal(int i)
					{
						return createDrop(i);
					}
					
					public void setShapeDynamicProperties_xjal(com.miremex.engine.presentation.Shape shape, int i)
					{
						ShapeOval typedShape = (ShapeOval)shape;
						updateDrop(typedShape, i);
					}
					};
		// Eight drops that updateInFlowDrop shows and moves only while valveIn has a positive
		// rate.
		inFlowDrops = new ReplicatedShape<ShapeOval>()
					{
						public java.lang.Class<ShapeOval> getShapeClass()
						{
							return ShapeOval.class;
						}
						
						public int getReplication()
						{
							return inFlowDropCount();
						}
						
						public ShapeOval createDrop(int i)
						{
							return createInFlowDrop(i);
						}
						
						public void updateDrop(ShapeOval shape, int i)
						{
							updateInFlowDrop(shape, i);
						}
						
					public com.miremex.engine.presentation.Shape createShapeWithStaticProperties_xjal(int i)
					{
						return createDrop(i);
					}
					
					public void setShapeDynamicProperties_xjal(com.miremex.engine.presentation.Shape shape, int i)
					{
						ShapeOval typedShape = (ShapeOval)shape;
						updateDrop(typedShape, i);
					}
					};
		// The two clock hands are fixed white lines with no update method.
		timerHandLeft = new ShapeLine(SHAPE_DRAW_2D, true, 13, 25, 0, UtilitiesColor.white, 7, 2, 0, 1, 10, LINE_STYLE_SOLID);
		timerHandRight = new ShapeLine(SHAPE_DRAW_2D, true, 15, 19, 0, UtilitiesColor.white, 0, 8, 0, 1, 10, LINE_STYLE_SOLID);
		inErrorIndicator = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, null, null, 6, 6, 10, 0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateInErrorIndicator(this);
				super.updateDynamicProperties();
			}
		};
		outErrorIndicator = new ShapeOval(SHAPE_DRAW_2D, true, 30, 50, 0, 0, null, null, 6, 6, 0, 0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateOutErrorIndicator(this);
				super.updateDynamicProperties();
			}
		};
		fullIndicator = new ShapeOval(SHAPE_DRAW_2D, true, 30, 50, 0, 0, null, null, 4, 4, 10, 0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				updateFullIndicator(this);
				super.updateDynamicProperties();
			}
		};
	}
	

	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		// Clicks anywhere on the counters report shapeIdTen, which hides them.
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70, 50, 0, 0, new Object[]{amountText, rateOutText, rateInText})
		{
			@Override
			public void updateDynamicProperties()
			{
				updateCounterGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return ProcessTank.this.onShapeClick(shapeIdTen, shapeIdZero, x, y);
			}
		};
		// Groups the timer, the flow drops and the clock hands at the block origin (70, 50).
		flowIndicatorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70, 50, 0, 0, new Object[]{timerArc, indicatorOval, outFlowDrops, inFlowDrops, timerHandLeft, timerHandRight});
		// Groups the error and full indicators, each of which decides its own visibility on
		// update.
		indicatorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70, 50, 0, 0, new Object[]{inErrorIndicator, outErrorIndicator, fullIndicator});
	}
	

	@MireMexInternalCodegenAPI
	private void onPostCreate()
	{
	}
	

	private void createMainLevel()
	{
		// Builds the levels array first; the base shapes are created here but added to mainLevel
		// only in doCreate.
		mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{mainLevel});
		createBaseShapes();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationGroup;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port)
	{
		if (port == in)
			return "in";
		if (port == out)
			return "out";
		return super.getNameOf(port);
	}

	public ProcessTank(Engine engine, Agent owner, AgentList<? extends ProcessTank> populationIn)
	{
		super(engine, owner, populationIn);
		// Children are built at construction on this path, so the setter hooks that use tank work
		// right away.
		createChildren();
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onOwnerSet();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		// Rebuilds tank, valves, level and base shapes whenever the base structure is
		// instantiated.
		createChildren();
	}

	@MireMexInternalCodegenAPI
	private void createChildren()
	{
		// Children are created before the level, so the shape update methods, which read tank and
		// the valves, can rely on them.
		tank = resetAmountType();
		valveIn = createValveIn();
		valveOut = createValveOut();
		createMainLevel();
		onOwnerSet();
	}
	

	@MireMexInternalCodegenAPI
	private void onOwnerSet()
	{
	}
	
	public ProcessTank()
	{
		// Builds no children here; they come from instantiateBaseStructure_xjal.
		super();
	}

	public ProcessTank(double delayTime, boolean limitRateOut, double maxRateOut, OutputBatchMode modeOutputBatch, boolean customOutputBatchColor, StorageTank storageTank, boolean showBatchesInFlowchart)
	{
		super();
		// Fields are assigned directly, so none of the on...Changed hooks run; tank, which those
		// hooks need, is not built here.
		markParametersAreSet();
		this.delayTime = delayTime;
		this.limitRateOut = limitRateOut;
		this.maxRateOut = maxRateOut;
		this.modeOutputBatch = modeOutputBatch;
		this.customOutputBatchColor = customOutputBatchColor;
		this.storageTank = storageTank;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	@MireMexInternalCodegenAPI
	private void onShapesInitializing()
	{
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate()
	{
		super.doCreate();
		onShapesInitializing();
		// Needs tank to exist, since computeCapacity uses tank's check methods.
		refreshCapacity();
		createShapeGroups();
		addMainLevelElements();
		mainLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[]{mainLevel});
		// The replicated shapes are created after presentationGroup is initialized.
		inFlowDrops.createShapes();
		outFlowDrops.createShapes();
		batchRectangles.createShapes();
		onShapesInitializing();
		// The icon shows these eight elements, placed with an icon offset of (70, 40).
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.ProcessTank.icon", "modelElementDescriptors"), true, true, new Object[]{bodyShape, countersGroup, bodyRectangle, levelRectangle, batchRectangles, flowArrow, flowIndicatorGroup, indicatorGroup});
		modelElementsGroup.setIconOffsets(70, 40);
		// Each child is configured before createAsEmbedded, so it is created with this block's
		// settings.
		configureTank(tank, null);
		prepareTank(tank, null);
		tank.createAsEmbedded();
		configureValveIn(valveIn, null);
		prepareValveIn(valveIn, null);
		valveIn.createAsEmbedded();
		configureValveOut(valveOut, null);
		prepareValveOut(valveOut, null);
		valveOut.createAsEmbedded();
		// Links the internal chain valveIn, tank, valveOut, then maps the block's own in and out
		// ports to its two ends.
		valveIn.out.connect(tank.in);
		valveOut.in.connect(tank.out);
		in.map(valveIn.in);
		out.map(valveOut.out);
		// Applies initial conditions only after the children are created and connected.
		setupInitialConditions_xjal(ProcessTank.class);
		onPostCreate();
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void doStart()
	{
		super.doStart();
		// finished is started before the children start.
		finished.start();
		tank.startAsEmbedded();
		valveIn.startAsEmbedded();
		valveOut.startAsEmbedded();
	}
	

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup()
	{
		super.onStartup();
		// Registers this block with the linked storage tank again at startup, since the fields may
		// have been set without the setter.
		if (storageTank != null)
			storageTank.setDataSource(this);
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();
		// Reads capacity() again whenever plain variables are set up, so currentCapacity matches
		// the parameters.
		refreshCapacity();
	}
	
	@MireMexInternalCodegenAPI
	private void refreshCapacity()
	{
		// Keeps currentCapacity unchanged if computeCapacity rejects the value.
		this.currentCapacity = computeCapacity();
	}

	@Override
	public List<Object> getEmbeddedObjects()
	{
		// If the superclass returns null a new list is used; the three children are then added in
		// creation order.
		List<Object> result = super.getEmbeddedObjects();
		if (result == null)
			result = new LinkedList<Object>();
		result.add(tank);
		result.add(valveIn);
		result.add(valveOut);
		return result;
	}

	@Override
	public AgentList<? extends ProcessTank> getPopulation()
	{
		return (AgentList<? extends ProcessTank>)super.getPopulation();
	}

	@Override
	public List<? extends ProcessTank> agentsInRange(double radius)
	{
		return (List<? extends ProcessTank>)super.agentsInRange(radius);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy()
	{
		// The timer, ports and children are destroyed before the statistics are logged, and the
		// superclass is destroyed last.
		finished.onDestroy();
		in.onDestroy();
		out.onDestroy();
		tank.onDestroy();
		valveIn.onDestroy();
		valveOut.onDestroy();
		// When fluid statistics logging is on, four entries are written: the units, then storage
		// min, max and average, then in and out rates, all taken from tank.
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidUnitsLogEntry(this, getUnitsForCodeOf_capacity().getName(), limitRateOut ? getUnitsForCodeOf_maxRateOut().getName() : null));
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidStoragesLogEntry(this, tank.amountMin(), tank.amountMax(), tank.amountAverage()));
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidRatesLogEntry(this, "in", tank.in.amountPassed(), tank.in.minRate(), tank.in.maxRate(), tank.in.averageRate()));
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidRatesLogEntry(this, "out", tank.out.amountPassed(), tank.out.minRate(), tank.out.maxRate(), tank.out.averageRate()));
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish()
	{
		// The superclass finishes first, then the children in creation order.
		super.doFinish();
		tank.doFinish();
		valveIn.doFinish();
		valveOut.doFinish();
	}
}
