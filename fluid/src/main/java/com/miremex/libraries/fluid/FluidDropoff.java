/*
 * Models a flowchart block that drains a per-agent amount of fluid while holding that agent. An
 * agent entering through in goes into an embedded Delay, and the delay's enter hook calls
 * handleDelayEnter. That method computes fluidToDropoff, stores it in dropoffAmount and injects it
 * into an embedded FluidSource that starts empty and feeds outFluid at the desired rate. When the
 * source reports it is empty, handleSourceEmpty calls onExit with the stored amount and makes the
 * delay release the agent to out. Parameter setters forward new values to the source or the delay,
 * and the rest of the class builds the icon, its live labels and markers, and a storage tank view
 * of the stored fluid.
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
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StorageTank;
import com.miremex.engine.markup.StorageTankDataSource;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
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
import com.miremex.libraries.processmodeling.Delay;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the agent type carried through in and out; it also types the embedded delay and the
 * per-agent callbacks. The StorageTankDataSource methods near the end feed an attached tank from
 * the embedded source's content.
 */
public class FluidDropoff<T extends Agent> extends BlockWithAmountUnits implements StorageTankDataSource
{

	/**
	 * Fluid output port; mapped to the output of the embedded fluid source.
	 */
	public Port<Object,Object> outFluid = new Port<>(this);

	/**
	 * Input port for agents; mapped to the input of the embedded delay block.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Output port for agents; mapped to the output of the embedded delay block.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Calculates the amount of fluid which should be injected into the dropoff for each entering agent.
	 *
	 * @param agent
	 *            an incoming agent
	 * @return the amount of fluid in {@link #getAmountUnits2()}.
	 */
	@MireMexCustomProposalType( MireMexCustomProposalType.Label.CUBIC_METER )
	public double fluidToDropoff(T agent)
	{
		// Default amount for every agent, read as cubic meters; an override can return a different
		// amount per agent, and handleDelayEnter checks the value with the source's positive-value
		// check before injecting it.
		return 100;
	}

	/**
	 * Alternative of {@link #fluidToDropoff(Agent)} in which return fluid amount is in the specified units.
	 */
 public final double fluidToDropoff(T agent, AmountUnits units) {
  // The overridable variant is always treated as cubic meters and converted afterwards; with units
  // CUBIC_METER the default returns 100 unchanged.
  return CUBIC_METER.convertTo(fluidToDropoff(agent), units);
 }

	@MireMexInternalCodegenAPI
 public AmountUnits getUnitsForCodeOf_fluidToDropoff() {
  // Cubic meters is the code unit for the dropoff amount; getAmountUnits2, defaultAmountType and
  // every amount conversion in this class start from it.
  return CUBIC_METER;
 }
	
	@MireMexInternalCodegenAPI
 public AmountUnits getUnitsOf_fluidToDropoff() {
  return CUBIC_METER;
 }

	/**
	 * Desired output rate of the dropoff.
	 */
	@MireMexCustomProposalType( MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND )
	public double rate;

	@MireMexInternalCodegenAPI
	public double _rate_DefaultValue_xjal()
	{
		// Default desired rate of 1 cubic meter per second; with the default amount of 100 the
		// source would take 100 seconds to drain if the output ran at the full desired rate.
		return 1;
	}

	/**
	 * The field is held in cubic meters per second, so this converts it out to the caller's units.
	 */
	public double rate( FlowRateUnits units ) { return CUBIC_METER_PER_SECOND.convertTo( rate,  units ); }
	 
	/**
	 * Converts the caller's value into cubic meters per second first, so the field never holds any
	 * other unit.
	 */
	public void set_rate( double _value, FlowRateUnits unitsOf_value ) { set_rate( unitsOf_value.convertTo(  _value, CUBIC_METER_PER_SECOND ) ); }

	/**
	 * Changes the desired rate for the new value.<br>
	 * This setter is recommended when modifying {@link #rate} at runtime.
	 *
	 */
	public void set_rate(double rate)
	{
		// An equal value returns early, so neither the embedded source nor onChange is touched.
		if (rate == this.rate) return;
		double oldValue = this.rate;
		this.rate = rate;
		// The push method reads this.rate rather than its argument, so the field has to be
		// assigned before this call or the source would receive the old rate.
		pushRateToSource(oldValue);
		onChange();
	}

	// Re-applies the current rate to the embedded fluid source
	protected void addLevelElements()
	{
		// Sends the current rate to the embedded source; fluidSource must already exist, so this
		// only works after createBaseStructure.
		pushRateToSource(rate);
	}

	@MireMexInternalCodegenAPI protected void pushRateToSource(double valueToOverwriteInEmbeddedSource)
	{
		// Uses the source's setter, unlike applyFluidSourceParameters, which writes the source's
		// field directly before the source is created.
		fluidSource.set_rate(rate);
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
	 * Custom priority flag, passed to the embedded fluid source.
	 */
	public boolean customPriority;

	@MireMexInternalCodegenAPI
	public boolean _customPriority_DefaultValue_xjal()
	{
		// False by default, so the embedded source starts without the custom priority mode.
		return false;
	}

	/**
	 * Changes the custom priority mode for the new value.<br>
	 * This setter is recommended when modifying {@link #customPriority} at runtime.
	 *
	 */
	public void set_customPriority(boolean customPriority)
	{
		// Same guard, assign, push and onChange order as set_rate; the push reads the field, not
		// the old value it is given.
		if (customPriority == this.customPriority) return;
		boolean oldValue = this.customPriority;
		this.customPriority = customPriority;
		pushCustomPriorityToSource(oldValue);
		onChange();
	}

	// Re-applies the custom priority flag to the embedded fluid source
	protected void setupLevels()
	{
		// Resends the current custom priority flag to fluidSource; needs the embedded source to
		// exist.
		pushCustomPriorityToSource(customPriority);
	}

	@MireMexInternalCodegenAPI protected void pushCustomPriorityToSource(boolean valueToOverwriteInEmbeddedSource)
	{
		fluidSource.set_customPriority(customPriority);
	}

	/**
	 * Custom output priority, passed to the embedded fluid source.
	 */
	public int priorityOutCustom;

	@MireMexInternalCodegenAPI
	public int _priorityOutCustom_DefaultValue_xjal()
	{
		// Default custom output priority of 1, copied into the source by
		// applyFluidSourceParameters.
		return 1;
	}

	/**
	 * Changes the custom output priority for the new value.<br>
	 * This setter is recommended when modifying {@link #priorityOutCustom} at runtime.
	 *
	 */
	public void set_priorityOutCustom(int priorityOutCustom)
	{
		// An unchanged value returns early; otherwise the field is set before the push, which
		// reads it.
		if (priorityOutCustom == this.priorityOutCustom) return;
		int oldValue = this.priorityOutCustom;
		this.priorityOutCustom = priorityOutCustom;
		pushPriorityOutCustomToSource(oldValue);
		onChange();
	}

	// Re-applies the custom output priority to the embedded fluid source
	protected void setupPresentation()
	{
		// Resends the current output priority to fluidSource; it does nothing to the shapes
		// despite where it sits.
		pushPriorityOutCustomToSource(priorityOutCustom);
	}

	@MireMexInternalCodegenAPI protected void pushPriorityOutCustomToSource(int valueToOverwriteInEmbeddedSource)
	{
		fluidSource.set_priorityOutCustom(priorityOutCustom);
	}

	/**
	 * Whether the fluid injected for the agent forms a custom batch.<br>
	 * If 'true', {@link #customBatch} gives the batch object.
	 */
 public boolean modeBatchCustom(T agent) {
  // With the default false every agent's fluid goes through the plain inject(amount) branch in
  // handleDelayEnter.
  return false;
 }

	/**
	 * The batch object for the fluid injected for the agent.<br>
	 * Only used if {@link #modeBatchCustom} returns 'true'.
	 */
 public Object customBatch(T agent)
	{
		// Only reached when modeBatchCustom returns true; by default the batch object is the
		// agent's string form, so each agent tends to form its own batch.
		return agent.toString();
	}

	/**
	 * Defines whether the custom batch color is used.<br>
	 * If 'false', the color is derived from the batch object automatically.
	 * Otherwise, {@link #batchColor} returns the batch color.
	 */
	public boolean customBatchColor;

	@MireMexInternalCodegenAPI
	public boolean _customBatchColor_DefaultValue_xjal()
	{
		// False by default, so handleDelayEnter takes the batch color from
		// ColorPalette.colorForBatch.
		return false;
	}

	/**
	 * Changes the use custom batch color mode for the new value.<br>
	 * This setter is recommended when modifying {@link #customBatchColor} at runtime.
	 *
	 */
	public void set_customBatchColor(boolean customBatchColor)
	{
		// Equal values return early; otherwise the field changes and onChange runs, while the push
		// step below does nothing.
		if (customBatchColor == this.customBatchColor) return;
		boolean oldValue = this.customBatchColor;
		this.customBatchColor = customBatchColor;
		pushCustomBatchColorToSource(oldValue);
		onChange();
	}

	protected void finishCreate()
	{
		// Calls the empty push for the batch color flag, so this has no effect on the embedded
		// source.
		pushCustomBatchColorToSource(customBatchColor);
	}

	/**
	 * Left empty because the flag is never copied into the source: handleDelayEnter reads
	 * customBatchColor itself on each entry, so a change applies from the next agent that enters.
	 */
	@MireMexInternalCodegenAPI protected void pushCustomBatchColorToSource(boolean valueToOverwriteInEmbeddedSource)
	{
	}

	/**
	 * Specifies the color of a custom batch.<br>
	 * Used if {@link #customBatchColor} is 'true'.
	 *
	 * @return the batch color
	 */
 public Color batchColor(T agent, Object batch) {
  // Consulted only when customBatchColor is true and modeBatchCustom returned true; the color is
  // fixed at injection time for that agent's fluid.
  return UtilitiesColor.deepSkyBlue;
 }

	/**
	 * Location of the agent while it is in the dropoff; passed to the embedded delay.<br>
	 * `null` by default.
	 */
	public AnimationStaticLocationProvider agentLocation;

	@MireMexInternalCodegenAPI
	public AnimationStaticLocationProvider _agentLocation_DefaultValue_xjal()
	{
		// Null by default, which is then copied into the delay's entity location by
		// applyDelayParameters.
		return null;
	}

	/**
	 * Changes the agent location for the new value.<br>
	 * This setter is recommended when modifying {@link #agentLocation} at runtime.
	 *
	 */
	public void set_agentLocation(AnimationStaticLocationProvider agentLocation)
	{
		// Compares references, so a different provider object with the same location still counts
		// as a change.
		if (agentLocation == this.agentLocation) return;
		AnimationStaticLocationProvider oldValue = this.agentLocation;
		this.agentLocation = agentLocation;
		pushAgentLocationToDelay(oldValue);
		onChange();
	}

	// Re-applies the agent location to the embedded delay
	protected void createLevels()
	{
		// Resends the current agent location to the embedded delay; delay must already exist.
		pushAgentLocationToDelay(agentLocation);
	}

	@MireMexInternalCodegenAPI protected void pushAgentLocationToDelay(AnimationStaticLocationProvider valueToOverwriteInEmbeddedSource)
	{
		// Goes through the delay's setter; applyDelayParameters instead writes
		// delay.entityLocation directly before the delay is created.
		delay.set_entityLocation(agentLocation);
	}

	/**
	 * Optional storage tank that visualizes the amount stored in the dropoff.<br>
	 * This block becomes the data source of the tank.
	 */
	public StorageTank storageTank;

	@MireMexInternalCodegenAPI
	public StorageTank _storageTank_DefaultValue_xjal()
	{
		// No tank by default, so attachStorageTankDataSource and onStartup attach nothing.
		return null;
	}

	/**
	 * Changes the storage tank for the new value.<br>
	 * This setter is recommended when modifying {@link #storageTank} at runtime.
	 *
	 */
	public void set_storageTank(StorageTank storageTank)
	{
		if (storageTank == this.storageTank) return;
		StorageTank oldValue = this.storageTank;
		this.storageTank = storageTank;
		// The old tank is passed, but the attach method reads the field, so it is the new tank
		// that gets this block as its data source.
		attachStorageTankDataSource(oldValue);
		onChange();
	}

	// Re-attaches this block to the current storage tank
	protected void initStructure()
	{
		attachStorageTankDataSource(storageTank);
	}

	@MireMexInternalCodegenAPI protected void attachStorageTankDataSource(StorageTank valueToOverwriteInEmbeddedSource)
	{
		// A null tank is skipped; otherwise the tank reads capacity, batch count, size and color
		// from the StorageTankDataSource methods of this block.
		if (storageTank != null)
			storageTank.setDataSource(this);
	}

	/**
	 * Whether fluid batches are shown in the flowchart; passed to the embedded fluid source.
	 */
	public boolean showBatchesInFlowchart;

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal()
	{
		// Batches are shown in the flowchart by default, and the flag is copied into the source.
		return true;
	}

	/**
	 * Changes the show fluid batches in flowchart for the new value.<br>
	 * This setter is recommended when modifying {@link #showBatchesInFlowchart} at runtime.
	 *
	 */
	public void set_showBatchesInFlowchart(boolean showBatchesInFlowchart)
	{
		// An unchanged flag returns early; the field is set before the push because the push reads
		// it.
		if (showBatchesInFlowchart == this.showBatchesInFlowchart) return;
		boolean oldValue = this.showBatchesInFlowchart;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
		pushShowBatchesToSource(oldValue);
		onChange();
	}

	// Re-applies the batch display flag to the embedded fluid source
	protected void initOwnerState()
	{
		// Resends the batch display flag to fluidSource; requires the embedded source to exist.
		pushShowBatchesToSource(showBatchesInFlowchart);
	}

	@MireMexInternalCodegenAPI protected void pushShowBatchesToSource(boolean valueToOverwriteInEmbeddedSource)
	{
		fluidSource.set_showBatchesInFlowchart(showBatchesInFlowchart);
	}

	/**
	 * Called when an agent arrives to this block.
	 * @param agent arrived agent
	 */
	public void onEnter(T agent)
	{
	}

	/**
	 * Called when the fluid for the agent has been dropped off, before the agent is released.
	 * @param agent exited agent
	 * @param outputFluidAmount output fluid amount measured in {@link #getAmountUnits2()}
	 */
	public void onExit(T agent, double outputFluidAmount)
	{
	}

	/**
	 * Called when the output rate of the embedded fluid source changes.
	 * @param newRate new rate measured in {@link #getFlowRateUnits()}
	 */
	public void onRateChange(double newRate)
	{
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override public void setParametersToDefaultValues()
	{
		// The superclass runs first, then each field takes its default; fields are written
		// directly, so nothing is forwarded to the embedded source or delay here.
		super.setParametersToDefaultValues();
		rate = _rate_DefaultValue_xjal();
		customPriority = _customPriority_DefaultValue_xjal();
		priorityOutCustom = _priorityOutCustom_DefaultValue_xjal();
		customBatchColor = _customBatchColor_DefaultValue_xjal();
		agentLocation = _agentLocation_DefaultValue_xjal();
		storageTank = _storageTank_DefaultValue_xjal();
		showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override public boolean setParameter(final java.lang.String parameterName, final java.lang.Object value, final boolean callSetter)
	{
		// With callSetter true the value goes through the setter and reaches the embedded objects;
		// with false only the field changes. Numeric values accept any Number, so an Integer 2 for
		// rate becomes 2.0 and a Double 2.7 for priorityOutCustom becomes 2 by intValue. A
		// non-Boolean for a flag throws ClassCastException, and null throws NullPointerException
		// on unboxing. Unknown names fall through to the superclass.
		switch (parameterName)
		{
			case "rate" : if (callSetter) set_rate(((Number)value).doubleValue()); else rate = ((Number)value).doubleValue(); return true;
			case "customPriority" : if (callSetter) set_customPriority((Boolean)value); else customPriority = (Boolean)value; return true;
			case "priorityOutCustom" : if (callSetter) set_priorityOutCustom(((Number)value).intValue()); else priorityOutCustom = ((Number)value).intValue(); return true;
			case "customBatchColor" : if (callSetter) set_customBatchColor((Boolean)value); else customBatchColor = (Boolean)value; return true;
			case "agentLocation" : if (callSetter) set_agentLocation((AnimationStaticLocationProvider)value); else agentLocation = (AnimationStaticLocationProvider)value; return true;
			case "storageTank" : if (callSetter) set_storageTank((StorageTank)value); else storageTank = (StorageTank)value; return true;
			case "showBatchesInFlowchart" : if (callSetter) set_showBatchesInFlowchart((Boolean)value); else showBatchesInFlowchart = (Boolean)value; return true;
			default : return super.setParameter(parameterName, value, callSetter);
		}
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@SuppressWarnings("unchecked")
	@Override public <T> T getParameter(final java.lang.String parameterName)
	{
		switch (parameterName)
		{
			// Primitives are boxed and cast to the caller's T without a check, so asking for the
			// wrong type fails at the caller's assignment.
			case "rate" :  return (T)Double.valueOf(rate);
			case "customPriority" :  return (T)Boolean.valueOf(customPriority);
			case "priorityOutCustom" :  return (T)Integer.valueOf(priorityOutCustom);
			case "customBatchColor" :  return (T)Boolean.valueOf(customBatchColor);
			case "agentLocation" :  return (T)agentLocation;
			case "storageTank" :  return (T)storageTank;
			case "showBatchesInFlowchart" :  return (T)Boolean.valueOf(showBatchesInFlowchart);
			default : return super.getParameter(parameterName);
		}
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override public String[] getParameterNames()
	{
		// The static cache is filled on the first call; every later call returns that same array
		// instance.
		String[] parameterNames = cachedParameterNames;
		if (parameterNames == null)
		{
			// The superclass names are copied into an ArrayList because the list from
			// Arrays.asList is fixed-size and cannot take the seven names added below.
			List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			names.add("rate");
			names.add("customPriority");
			names.add("priorityOutCustom");
			names.add("customBatchColor");
			names.add("agentLocation");
			names.add("storageTank");
			names.add("showBatchesInFlowchart");
			parameterNames = names.toArray(new String[names.size()]);
			cachedParameterNames = parameterNames;
		}
		return parameterNames;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		// Returns the static map that createElementDescriptors built once for FluidDropoff.class
		// when the class was loaded.
		return elementDescriptors6;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	public String getNameOf(Agent a)
	{
		// Identifies the two embedded objects by reference; any other agent is named by the
		// superclass.
		if (a == fluidSource) return "fluidSource";
		if (a == delay) return "delay";
		return super.getNameOf(a);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent a)
	{
		return super.getAnimationSettingsOf(a);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String getNameOf(AgentList<?> list)
	{
		return super.getNameOf(list);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	@SuppressWarnings("deprecation")
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}

	protected FluidSource resetAmountType()
	{
		// Despite the name, this builds a new anonymous FluidSource owned by this block;
		// createBaseStructure stores it in fluidSource. Its database logging is switched off
		// because this block logs fluid statistics itself in onDestroy. Its units are fixed to
		// cubic meters to match this block, and its empty and rate-change events are routed to the
		// handlers below.
		return new FluidSource(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@MireMexInternalCodegenAPI
			@Override public FlowRateUnits getUnitsForCodeOf_rate() {
			  return CUBIC_METER_PER_SECOND;
			}

			@MireMexInternalCodegenAPI
			@Override public AmountUnits getUnitsForCodeOf_initialAmount() {
			  return CUBIC_METER;
			}

			@Override
			public void onEmpty()
			{ handleSourceEmpty(this); }

			@Override
			public void onRateChange(double newRate)
			{ handleSourceRateChange(this, newRate);  }
		};
	}

	private void applyFluidSourceParameters(FluidSource source, TableInput tableInput)
	{
		// Writes the source's fields directly; doCreate calls this before
		// fluidSource.createAsEmbedded so the source starts with these values.
		source.maxRate = source._maxRate_DefaultValue_xjal();
		source.rate = rate;
		// Finite capacity and a zero initial amount make the source start empty, and its content
		// comes only from the inject calls in handleDelayEnter.
		source.infiniteCapacity = false;
		source.initialAmount = 0;
		source.customPriority = customPriority;
		source.priorityOutCustom = priorityOutCustom;
		// The source's own batch, color and tank options stay at its defaults; custom batches are
		// passed per injection, and the tank is attached to this block instead.
		source.modeBatchCustom = source._modeBatchCustom_DefaultValue_xjal();
		source.customBatch = source._customBatch_DefaultValue_xjal();
		source.customBatchColor = source._customBatchColor_DefaultValue_xjal();
		source.storageTank = source._storageTank_DefaultValue_xjal();
		source.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	private void configureFluidSourceExtras(FluidSource embeddedObject, TableInput tableInput)
	{
	}

	protected Delay<T> createDelay()
	{
		// Builds the anonymous embedded Delay; its per-entry hook hands each arriving agent to
		// handleDelayEnter, and its own database logging is off.
		return new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public void onEnter(T agent, double fluidAmount)
			{
				handleDelayEnter(this, agent, fluidAmount);
			}
		};
	}

	private void applyDelayParameters(Delay<T> delay, TableInput tableInput)
	{
		// In the code shown here, the only call that ends this manual delay is stopDelayForAll in
		// handleSourceEmpty, so each agent waits until its fluid has left the source.
		delay.type = Delay.MANUAL;
		delay.capacity = delay._capacity_DefaultValue_xjal();
		delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
		// The delay shows the agent at this block's agentLocation; null leaves it at the delay's
		// default placement.
		delay.entityLocation = agentLocation;
		delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
		delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
		delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	private void configureDelaySpeed(Delay<T> delay, TableInput tableInput)
	{
		// Sets the delay's speed to 10 in MPS units; the value is fixed and is not taken from any
		// parameter of this block.
		delay.setSpeed(10, MPS);
	}


	private void handleSourceEmpty(FluidSource source)
	{
		// Converts from cubic meters to the fluidToDropoff code units, which are also cubic
		// meters, so for example 100 stays 100.
		double currentAmount = CUBIC_METER.convertTo(dropoffAmount, getUnitsForCodeOf_fluidToDropoff());
		// onExit runs before the release so delay.get(0) still returns the agent; this relies on
		// an agent being inside the delay whenever the source reports it is empty.
		this.onExit(delay.get(0), currentAmount);
		// Releases every agent in the delay, ending the dropoff cycle; dropoffAmount keeps its
		// value until the next agent enters.
		delay.stopDelayForAll();
	}

	private void handleSourceRateChange(FluidSource source, double newRate)
	{
		// Forwards the embedded source's new output rate to this block's onRateChange callback
		// unchanged.
		this.onRateChange(newRate);
	}

	private void handleDelayEnter(Delay<T> delay, T agent, double fluidAmount)
	{
		// The user's onEnter runs before fluidToDropoff, so any state it sets on the agent is
		// visible when the amount is computed.
		this.onEnter(agent);
		// Overwritten for each entering agent and not cleared on exit, which is why the accessors
		// below check delay.size before reporting it.
		dropoffAmount = fluidToDropoff(agent);
		// The label "fluidToDropoff()" names the user method in the source's check, so a
		// non-positive amount is reported against that method.
		fluidSource.checkPositiveValue("fluidToDropoff()", dropoffAmount);

		if (modeBatchCustom(agent))
		{
			final Object batch = customBatch(agent);
			// A custom color comes from batchColor only when customBatchColor is true; otherwise
			// ColorPalette derives it from the batch object.
			final Color batchColor = customBatchColor ? batchColor(agent, batch) : ColorPalette.colorForBatch(batch);
			fluidSource.inject(dropoffAmount, batch, batchColor);
		}
		else
		{
			// Plain injection with no batch or color arguments, used whenever modeBatchCustom
			// returns false.
			fluidSource.inject(dropoffAmount);
		}
	}

	@Override
	public String toString()
	{
		// Builds a multi-line status text from the delay's counters and the source's output port,
		// formatted in this block's units.
		String info = getFullName() + " - " + "FluidDropoff" + "\n";
		info += "in count = " + delay.in.count() + "\n";
		info += "out count = " + delay.out.count() + "\n";
		info += "outFluid: Rate = " + formatFlowRateUnits(fluidSource.out.rate(), getFlowRateUnits()) + "\n";
		info += "  " + "Amount passed = " + formatAmountUnits(fluidSource.out.amountPassed(), getAmountUnits2()) + "\n";
		info += "  " + "Priority = " + fluidSource.getPortPriority(fluidSource.out) + "\n";
		info += "Desired output rate = " + formatFlowRateUnits(rate, getFlowRateUnits()) + "\n";
		info += "Contains fluid: " + formatAmountUnits(amount(), getAmountUnits2()) + "\n";
		// Batch, amount and agent lines appear only while an agent is inside, since dropoffAmount
		// keeps the last agent's value after it leaves.
		if (delay.size() > 0)
		{
			info += "Batch: " + fluidSource.out.batch() + "\n";
			info += "Total amount to dropoff: " + formatAmountUnits(dropoffAmount, getAmountUnits2()) + "\n";
			info += "Agent:" + "\n";
			info += "  " + delay.get(0) + "\n";
		}
		return info;
	}

	/**
	 * Returns the total accumulated volume of fluid which have already passed through this block.<br>
	 * Measured in {@link #getAmountUnits2()}.
	 */
	public double amountPassed()
	{
		// Reads the total passed from the embedded source, which is the only thing feeding
		// outFluid.
		return fluidSource.amountPassed();
	}

	/**
	 * Returns the amount of fluid stored inside the dropoff.
	 * Measured in {@link #getAmountUnits2()}.
	 */
	public double amount()
	{
		// Fluid still stored in the embedded source, that is the part of the current agent's
		// amount not yet drained.
		return fluidSource.amount();
	}

	/**
	 * Returns the total amount of fluid to drop off for the agent in the dropoff.<br>
	 * Returns 0 if the dropoff is empty.<br>
	 * Measured in {@link #getAmountUnits2()}.
	 */
	public double totalAmountToDropoff()
	{
		// Guarded by delay.size because dropoffAmount keeps the previous agent's amount; an empty
		// block reports 0 instead.
		if (delay.size() > 0)
		{
			return dropoffAmount;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns the agent currently located in the dropoff.<br>
	 * Returns `null` if the dropoff is empty.
	 */
	public T agent()
	{
		// The delay holds at most the agent being served in the normal cycle, so get(0) is that
		// agent.
		if (delay.size() == 0)
		{
			return null;
		}
		else
		{
			return delay.get(0);
		}
	}

	/**
	 * Returns the amount of fluid stored inside the dropoff in the given units.
	 */
	public double amount(AmountUnits units)
	{
		// Delegates unit conversion to the embedded source.
		return fluidSource.amount(units);
	}

	/**
	 * Returns the total accumulated volume of fluid which have already passed through this block in the given units.
	 */
	public double amountPassed(AmountUnits units)
	{
		// Delegates unit conversion of the passed total to the embedded source.
		return fluidSource.amountPassed(units);
	}

	/**
	 * Returns the total amount of fluid to drop off for the agent in the dropoff in the given units.<br>
	 * Returns 0 if the dropoff is empty.<br>
	 *
	 */
	public double totalAmountToDropoff(AmountUnits units)
	{
		// Checks the requested units with checkAmountType, then converts from cubic meters; with
		// an agent needing 100 and units CUBIC_METER this returns 100, and it returns 0 in any
		// unit when the block is empty.
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(totalAmountToDropoff(), units);
	}

	@Override
	AmountType defaultAmountType()
	{
		// The amount type comes from the dropoff amount units and is checked against the amount
		// part of the rate units; both are cubic-meter based here.
		AmountType amountType = getUnitsForCodeOf_fluidToDropoff().getAmountType();
		checkCompatible(amountType, getUnitsForCodeOf_rate().getAmountUnits().getAmountType());
		return amountType;
	}

	/**
	 * Returns the current rate of the embedded fluid source.
	 * Measured in {@link #getFlowRateUnits()}.
	 */
	public double currentRate()
	{
		// The embedded source's actual rate, which can differ from the desired rate field.
		return fluidSource.currentRate();
	}

	/**
	 * Returns the current rate of the embedded fluid source in the given units.
	 */
	public double currentRate(FlowRateUnits units)
	{
		return fluidSource.currentRate(units);
	}

	@Override
	FlowRateUnits getFlowRateUnits()
	{
		// Flow rates in this block are reported in the rate code units, cubic meters per second.
		return getUnitsForCodeOf_rate();
	}

	@Override
	AmountUnits getAmountUnits2()
	{
		// Amounts in this block are reported in the fluidToDropoff code units, cubic meters.
		return getUnitsForCodeOf_fluidToDropoff();
	}

	/*
	 * StorageTankDataSource
	 */

	@MireMexInternalAPI
	public double getCapacity()
	{
		// The tank's full scale is the current agent's total, so with 25 stored out of a
		// dropoffAmount of 100 the tank shows a quarter full.
		return dropoffAmount;
	}

	@MireMexInternalAPI
	public int numberOfBatches()
	{
		// Everything stored belongs to a single agent, so the tank sees one batch while fluid
		// remains and none otherwise.
		return amount() > 0 ? 1 : 0;
	}

	@MireMexInternalAPI
	public double getBatchSize(int index)
	{
		// Any index returns the whole stored amount, matching the single batch reported above.
		return amount();
	}

	@MireMexInternalAPI
	public Color getBatchColor(int index)
	{
		// Takes the color of the source's first batch while fluid is stored, and null when it is
		// empty.
		return amount() > 0 ? fluidSource.getBatchColor(0) : null;
	}

	@MireMexInternalAPI
	public double getProcessingProgress()
	{
		// Always 0 here; this block reports no processing progress to the tank.
		return 0;
	}

	@Override
	public void resetStats()
	{
		// Statistics live in the two embedded objects, so both are reset.
		fluidSource.resetStats();
		delay.resetStats();
	}

	@MireMexInternalCodegenAPI
	@Override public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override public boolean isEmbeddedAgentPresentationVisible(Agent embeddedObject)
	{
		return super.isEmbeddedAgentPresentationVisible(embeddedObject);
	}

	/**
	 * Object index passed with every click from a non-replicated shape.
	 */
	@MireMexInternalCodegenAPI
	protected static final int INDEX_ZERO = 0;

	/**
	 * Built once when the class loads and returned by getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors6 = createElementDescriptors(FluidDropoff.class);

	/**
	 * LABEL_FONT, COUNT_FONT and LEFT_LABEL_FONT below all refer to this same Font instance.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected static final Font LABEL_FONT = SMALL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font COUNT_FONT = SMALL_FONT;

	@MireMexInternalCodegenAPI
	protected static final Font LEFT_LABEL_FONT = SMALL_FONT;

	/**
	 * ANIMATION_HEADER_FONT refers to this same instance.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font HEADER_FONT = new Font("SansSerif", Font.PLAIN, 12);

	@MireMexInternalCodegenAPI
	protected static final Font ANIMATION_HEADER_FONT = HEADER_FONT;

	/**
	 * Initial fills for the three rectangles; their update methods replace the fill on every
	 * dynamic update.
	 */
	protected static final Color SHAPE_FILL_COLOR = new Color(0xFF7AA1D9, true);

	protected static final Color SHAPE_FILL_COLOR_2 = new Color(0xFF575FD4, true);

	protected static final Color SHAPE_FILL_COLOR_3 = new Color(0xFF575FD4, true);

	/**
	 * The shape ids handled by onShapeClick are 2 for inputPolyLine, 7 for counterGroup and 11 for
	 * toggleArrow.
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

	// Total amount to drop off for the agent currently in the dropoff
	private double dropoffAmount;

	/**
	 * Fill shows agent traffic through updateInCountBoxColor.
	 */
	protected ShapeRectangle inCountBox;

	/**
	 * Fill shows whether any fluid is stored or has passed, through updateAmountBoxColor.
	 */
	protected ShapeRectangle outCountBox;

	protected ShapePolyLine inputPolyLine;

	protected ShapeText amountText;

	protected ShapeText rateText;

	protected ShapeLine batchesAxisLine;

	protected ShapeText inCountText;

	protected ShapeText outCountText;

	protected ShapeGroup counterGroup;

	/**
	 * Width tracks the stored fraction of the current agent's amount.
	 */
	protected ShapeRectangle fillLevelBar;

	protected ShapePolyLine toggleArrow;

	protected ShapeLine toggleArrowLine;

	protected ShapeLine iconLineA;

	protected ShapeLine iconLineB;

	protected ShapeCurve iconCurve;

	protected ShapeGroup iconGroup;

	/**
	 * Seven ovals that move along the icon while fluid flows out.
	 */
	protected ReplicatedShape<ShapeOval> flowDots;

	protected ShapeOval iconCircle;

	protected ShapeText batchesLabel;

	/**
	 * Shown while fluid is stored but the output runs below the desired rate.
	 */
	protected ShapeOval overRateMarker;

	protected ShapeOval errorMarker;

	protected ShapeGroup alertGroup;

	protected ShapeLine animationAxisLine;

	protected ShapeText animationLabel;

	protected Level mainLevel;

	/**
	 * This block's levels, its superclass levels followed by mainLevel, built in createLevels6.
	 */
	private Level[] levels6;

	@MireMexInternalCodegenAPI
	protected static final double[] inflowLineXs()
	{
		// Point x coordinates for inputPolyLine, paired by index with the y and z arrays; all
		// three hold five values to match the point count 5 passed in createShapes, so a length
		// change needs that count changed too.
		return new double[] {0,0,40,40,30};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] inflowLineYs()
	{
		return new double[] {0,30,30,10,0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] inflowLineZs()
	{
		return new double[] {0,0,0,0,0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowXs()
	{
		// Three points for toggleArrow, matching the count 3 passed in createShapes.
		return new double[] {0,10,10};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowYs()
	{
		return new double[] {0,10,0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowZs()
	{
		return new double[] {0,0,0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconCurveXs()
	{
		// Nine points for iconCurve, matching the count 9 passed to ShapeCurve.
		return new double[] {0,0,-7,0,7,0,0,0,2};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconCurveYs()
	{
		return new double[] {0,0,11,11,11,0,0,-3.333,-2.333};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] iconCurveZs()
	{
		return new double[] {0,0,0,0,0,0,0,0,0};
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements5()
	{
		// These four shapes are created hidden and placed on mainLevel instead of on the icon.
		mainLevel.addAll(new LevelElement[] {batchesAxisLine,batchesLabel,animationAxisLine,animationLabel});
	}

	@MireMexInternalCodegenAPI
	@Override public boolean onShapeClick(int shapeId, int objectIndex, double x, double y)
	{
		// Clicks from the icon shapes arrive here with the ids set in createShapes and
		// createShapeGroups; other ids go to the superclass.
		switch (shapeId)
		{
			case SHAPE_ID_2:
				{
					ShapePolyLine shape = inputPolyLine;
				}
				// Consumes the click on the input polyline without doing anything else.
				return true;

			case SHAPE_ID_11:
				{
					ShapePolyLine shape = toggleArrow;
					// Flips the counter labels between shown and hidden on each click of the
					// arrow.
					if (!isCountersVisible())
					{
						setCountersVisible(true);
					}
					else
					{
						setCountersVisible(false);
					}
				}
				// Leaves the switch, so this case returns false below.
				break;

			case SHAPE_ID_7:
				{
					ShapeGroup shape = counterGroup;
					// Clicking the counters hides them; the arrow brings them back.
					setCountersVisible(false);
				}
				return false;

			default:
			return super.onShapeClick(shapeId, objectIndex, x, y);
		}
		return false;
	}

	@MireMexInternalCodegenAPI
	private void updateAmountText(ShapeText shape)
	{
		// Position is set on every update, so it overrides the coordinates given in the
		// constructor.
		shape.setX(25);
		shape.setY(15);
		shape.setText(amount());
	}

	@MireMexInternalCodegenAPI
	private void updateRateText(ShapeText shape)
	{
		shape.setX(31);
		shape.setY(15);
		// Shows the actual output rate of the source, not the desired rate field.
		shape.setText(fluidSource.out.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText shape)
	{
		shape.setX(-1);
		shape.setY(0);
		// Shows how many agents have entered through the delay's input.
		shape.setText(delay.in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText shape)
	{
		shape.setX(41);
		shape.setY(0);
		shape.setText(delay.out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateCounterGroupVisibility(ShapeGroup shape)
	{
		// Follows isCountersVisible, which the click handlers toggle.
		shape.setVisible(isCountersVisible());

	}

	@MireMexInternalCodegenAPI
	private void updateInCountBoxColor(ShapeRectangle shape)
	{
		// Silver until the first agent enters, dark blue while an agent is inside, light blue when
		// agents have passed but none is inside.
		shape.setFillColor(delay.in.count() == 0 ? ColorPalette.silver : delay.size() > 0 ? ColorPalette.darkBlue : ColorPalette.lightBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateAmountBoxColor(ShapeRectangle shape)
	{
		// The color depends only on whether any fluid is stored or has ever passed.
		shape.setFillColor(ColorPalette.colorFor(amount() > 0 || amountPassed() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateFillLevelBar(ShapeRectangle shape)
	{
		// The width scales 15 by the stored fraction, so 50 stored of a dropoffAmount of 100 gives
		// 7.5.
		shape.setWidth(zidz(15 * amount(), dropoffAmount));
		shape.setFillColor(fluidSource.flowColor());
	}

	@MireMexInternalCodegenAPI
	private void updateToggleArrowColor(ShapePolyLine shape)
	{
		shape.setFillColor(ColorPalette.royalBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateToggleArrowLineColor(ShapeLine shape)
	{
		shape.setColor(UtilitiesColor.white);
	}

	@MireMexInternalCodegenAPI
	private void updateFlowDot(ShapeOval shape, int index)
	{
		// Dots are hidden whenever nothing flows out.
		boolean visible = fluidSource.out.rate() > 0;
		shape.setVisible(visible);
		if (!visible)
		{
			return;
		}
		// Each dot is spaced 5 apart and wraps within 35; with phase 30 the dot at index 3 goes to
		// 2 plus (30 plus 15) mod 35, that is 12.
		shape.setX(2 + (ColorPalette.phase(this, 35.0) + index * 5) % 35.0);
		shape.setFillColor(ColorPalette.translucentWhite);
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createFlowDot(int index)
	{
		// Every dot starts at the same place; updateFlowDot sets its x and color.
		return new ShapeOval( SHAPE_DRAW_2D, true, 2,13,0, 0, null, null, 1,1,10, 1, LINE_STYLE_SOLID );
	}

	@MireMexInternalCodegenAPI
	private int getFlowDotCount()
	{
		// Seven dots at spacing 5 cover exactly the 35 span used by the modulo in updateFlowDot.
		return 7;
	}

	@MireMexInternalCodegenAPI
	private void updateOverRateMarker(ShapeOval shape)
	{
		// With a desired rate of 1, an actual output of 0.4 and fluid stored, the marker shows.
		boolean visible = amount() > 0 && rate > fluidSource.out.rate();
		shape.setVisible(visible);
		if (!visible)
		{
			return;
		}
		shape.setFillColor(ColorPalette.amber);
	}

	@MireMexInternalCodegenAPI
	private void updateErrorMarker(ShapeOval shape)
	{
		// Shown only while the source's output port reports an error.
		boolean visible = fluidSource.out.isError();
		shape.setVisible(visible);
		if (!visible)
		{
			return;
		}
		shape.setFillColor(ColorPalette.red);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override public Level[] getLevels()
	{
		// Returns the array built in createLevels6, which includes the superclass levels.
		return levels6;
	}

	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		// Called from createLevels6 during construction; shapes that accept clicks forward them to
		// onShapeClick with their ids.
		inputPolyLine = new ShapePolyLine( SHAPE_DRAW_2D, true, 60,35,0, null, null, 5, inflowLineXs(), inflowLineYs(), inflowLineZs(), true, 10, 1, LINE_STYLE_SOLID ) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return onShapeClick(SHAPE_ID_2, INDEX_ZERO, x, y);
			}
		};
		// Each dynamic shape applies its update method and then the superclass update.
		amountText = new ShapeText( SHAPE_DRAW_2D, true, 20,-1,0, 0, UtilitiesColor.blue, "0", SMALL_FONT, ALIGNMENT_RIGHT ) {
			@Override
			public void updateDynamicProperties()
			{
				updateAmountText(this);
				super.updateDynamicProperties();
			}
		};
		rateText = new ShapeText( SHAPE_DRAW_2D, true, 22,1,0, 0, UtilitiesColor.blue, "0", LABEL_FONT, ALIGNMENT_LEFT ) {
			@Override
			public void updateDynamicProperties()
			{
				updateRateText(this);
				super.updateDynamicProperties();
			}
		};
		inCountText = new ShapeText( SHAPE_DRAW_2D, true, 8,1,0, 0, UtilitiesColor.blue, "0", COUNT_FONT, ALIGNMENT_RIGHT ) {
			@Override
			public void updateDynamicProperties()
			{
				updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		outCountText = new ShapeText( SHAPE_DRAW_2D, true, 30,0,0, 0, UtilitiesColor.blue, "0", LEFT_LABEL_FONT, ALIGNMENT_LEFT ) {
			@Override
			public void updateDynamicProperties()
			{
				updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		// Despite its name, this rectangle's fill is driven by updateInCountBoxColor.
		inCountBox = new ShapeRectangle( SHAPE_DRAW_2D, true, 60,35,0, 0, null, SHAPE_FILL_COLOR, 40,15, 10, 1, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateInCountBoxColor(this);
				super.updateDynamicProperties();
			}
		};
		// Despite its name, this rectangle's fill is driven by stored and passed amounts.
		outCountBox = new ShapeRectangle( SHAPE_DRAW_2D, true, 60,50,0, 0, null, SHAPE_FILL_COLOR_2, 40,15, 10, 1, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateAmountBoxColor(this);
				super.updateDynamicProperties();
			}
		};
		fillLevelBar = new ShapeRectangle( SHAPE_DRAW_2D, true, 60,65,0, 4.71238898038469, null, SHAPE_FILL_COLOR_3, 5,40, 10, 1, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateFillLevelBar(this);
				super.updateDynamicProperties();
			}
		};
		toggleArrow = new ShapePolyLine( SHAPE_DRAW_2D, true, 90,35,0, null, null, 3, toggleArrowXs(), toggleArrowYs(), toggleArrowZs(), true, 10, 1, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateToggleArrowColor(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return onShapeClick(SHAPE_ID_11, INDEX_ZERO, x, y);
			}
		};
		toggleArrowLine = new ShapeLine( SHAPE_DRAW_2D, true, 90,35,0, null, 10,10,0, 1, 10, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateToggleArrowLineColor(this);
				super.updateDynamicProperties();
			}
		};
		iconLineA = new ShapeLine( SHAPE_DRAW_2D, true, 20,-7,0, UtilitiesColor.white, 0,-5,0, 1.5, 10, LINE_STYLE_SOLID );
		iconLineB = new ShapeLine( SHAPE_DRAW_2D, true, 24,-7,0, UtilitiesColor.white, -5,-1,0, 1.5, 10, LINE_STYLE_SOLID );
		iconCurve = new ShapeCurve( true, 20,2, null, UtilitiesColor.white, 9, true, iconCurveXs(), iconCurveYs(), false, 1, LINE_STYLE_SOLID );
		// The replicated shape asks getFlowDotCount for its size and delegates creation and
		// per-update changes to createFlowDot and updateFlowDot.
		flowDots = new ReplicatedShape<ShapeOval>() {
			@Override
			public Class<ShapeOval> getShapeClass()
			{
				return ShapeOval.class;
			}
			@Override
			public int getReplication()
			{
				return getFlowDotCount();
			}
			public ShapeOval createFlowDotShape(int i)
			{
				return createFlowDot(i);
			}
			public void updateFlowDotShape(ShapeOval shape, int i)
			{
				updateFlowDot(shape, i);
			}
			public Shape createShapeWithStaticProperties_xjal(int iterationIndex) {
				return createFlowDotShape(iterationIndex);
			}
			public void setShapeDynamicProperties_xjal(Shape shape, int iterationIndex) {
				updateFlowDotShape((ShapeOval) shape, iterationIndex);
			}
		};
		iconCircle = new ShapeOval( SHAPE_DRAW_2D, true, 20,-8,0, 0, UtilitiesColor.white, null, 5.25,5.25, 10, 2, LINE_STYLE_SOLID );
		overRateMarker = new ShapeOval( SHAPE_DRAW_2D, true, 30,10,0, 0, null, null, 4,4, 10, 0, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateOverRateMarker(this);
				super.updateDynamicProperties();
			}
		};
		errorMarker = new ShapeOval( SHAPE_DRAW_2D, true, 30,10,0, 0, null, null, 6,6, 0, 0, LINE_STYLE_SOLID ) {
			@Override
			public void updateDynamicProperties()
			{
				updateErrorMarker(this);
				super.updateDynamicProperties();
			}
		};
		// These four shapes are created non-public and hidden; addLevelElements5 adds them to
		// mainLevel.
		batchesAxisLine = new ShapeLine( SHAPE_DRAW_2D, false, 190,450,0, UtilitiesColor.black, 620,0,0, 1, 10, LINE_STYLE_SOLID );
		batchesAxisLine.setVisible(false);
		batchesLabel = new ShapeText( SHAPE_DRAW_2D, false, 190,435,0, 0, UtilitiesColor.black, "Batches", HEADER_FONT, ALIGNMENT_LEFT );
		batchesLabel.setVisible(false);
		animationAxisLine = new ShapeLine( SHAPE_DRAW_2D, false, 190,750,0, UtilitiesColor.black, 620,0,0, 1, 10, LINE_STYLE_SOLID );
		animationAxisLine.setVisible(false);
		animationLabel = new ShapeText( SHAPE_DRAW_2D, false, 190,735,0, 0, UtilitiesColor.black, "Animation", ANIMATION_HEADER_FONT, ALIGNMENT_LEFT );
		animationLabel.setVisible(false);
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		// Groups hold references to shapes from createShapes, which must have run first or they
		// would contain nulls.
		counterGroup = new ShapeGroup( this, SHAPE_DRAW_2D, true, 60,50,0, 0, new Object[] {amountText,rateText,inCountText,outCountText} ) {
			@Override
			public void updateDynamicProperties()
			{
				updateCounterGroupVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return onShapeClick(SHAPE_ID_7, INDEX_ZERO, x, y);
			}
		};
		iconGroup = new ShapeGroup( this, SHAPE_DRAW_2D, true, 60,50,0, 0, new Object[] {iconLineA,iconLineB,iconCurve,flowDots,iconCircle} );
		alertGroup = new ShapeGroup( this, SHAPE_DRAW_2D, true, 60,50,0, 0, new Object[] {overRateMarker,errorMarker} );
	}

	@MireMexInternalCodegenAPI
	private void afterDoCreate()
	{
	}

	private void createLevels6()
	{
		// Creates mainLevel, then the levels array, then the shapes; doCreate later initializes
		// the level.
		mainLevel = new Level( this, "level1", SHAPE_DRAW_2D3D, 0, true, true );
		levels6 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {mainLevel});
		createShapes();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationGroup;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(Port<?,?> p)
	{
		// Names the three ports by reference; others go to the superclass.
		if (p == outFluid) return "outFluid";
		if (p == in) return "in";
		if (p == out) return "out";
		return super.getNameOf(p);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	public FluidDropoff(Engine engine, Agent owner, AgentList<? extends FluidDropoff> pop)
	{
		// Builds the embedded objects and shapes at once; the no-argument constructors leave that
		// to instantiateBaseStructure_xjal.
		super(engine, owner, pop);
		createBaseStructure();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		setupOwnerState();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal()
	{
		// Builds the same embedded objects and shapes as the engine constructor, for instances
		// made without one.
		super.instantiateBaseStructure_xjal();
		createBaseStructure();
	}

	@MireMexInternalCodegenAPI
	private void createBaseStructure()
	{
		// The source and delay are built before the shapes, because the shape update methods read
		// fluidSource and delay.
		fluidSource = resetAmountType();
		delay = createDelay();
		createLevels6();
		setupOwnerState();
	}

	@MireMexInternalCodegenAPI
	private void setupOwnerState()
	{
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	public FluidDropoff()
	{
		// Leaves fluidSource, delay and the shapes null until instantiateBaseStructure_xjal runs.
		super();
	}

	public FluidDropoff(double rate, boolean customPriority, int priorityOutCustom, boolean customBatchColor, AnimationStaticLocationProvider agentLocation, StorageTank storageTank, boolean showBatchesInFlowchart)
	{
		super();
		// Fields are assigned directly because fluidSource and delay do not exist yet, and the
		// setters would dereference them.
		markParametersAreSet();
		this.rate = rate;
		this.customPriority = customPriority;
		this.priorityOutCustom = priorityOutCustom;
		this.customBatchColor = customBatchColor;
		this.agentLocation = agentLocation;
		this.storageTank = storageTank;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	public FluidSource fluidSource;

	public Delay<T> delay;

	@MireMexInternalCodegenAPI
	private void prepareCreate()
	{
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		// Shapes and presentation are initialized first, then the embedded objects are configured
		// and created, then ports are mapped to them.
		super.doCreate();
		prepareCreate();
		resetDropoffAmount();
		createShapeGroups();
		addLevelElements5();
		mainLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[] {mainLevel});
		flowDots.createShapes();
		prepareCreate();
		// Registers the icon shapes as the block's model element presentation, using the
		// descriptors stored as an element property.
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.FluidDropoff.icon", "modelElementDescriptors"), true, true, new Object[] {inputPolyLine,counterGroup,inCountBox,outCountBox,fillLevelBar,toggleArrow,toggleArrowLine,iconGroup,alertGroup});
		modelElementsGroup.setIconOffsets(60, 30);
		// Parameters must be written into the source and the delay before their createAsEmbedded
		// calls.
		applyFluidSourceParameters(fluidSource, null);
		configureFluidSourceExtras(fluidSource, null);
		fluidSource.createAsEmbedded();
		applyDelayParameters(delay, null);
		configureDelaySpeed(delay, null);
		delay.createAsEmbedded();
		// Maps the outer ports onto the embedded objects' ports, so agents and fluid pass straight
		// through to them.
		outFluid.map(fluidSource.out);
		in.map((Port)delay.in);
		out.map((Port)delay.out);
		setupInitialConditions_xjal(FluidDropoff.class);
		afterDoCreate();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		super.doStart();
		// Starts the embedded source and delay after the superclass start.
		fluidSource.startAsEmbedded();
		delay.startAsEmbedded();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void onStartup()
	{
		super.onStartup();
		// Attaches the tank at startup as well, since the tank may have been assigned by the
		// constructor or setParameter without going through the setter.
		if (storageTank != null)
			storageTank.setDataSource(this);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();
		// Clears the amount along with the superclass's plain variables.
		resetDropoffAmount();
	}

	@MireMexInternalCodegenAPI
	private void resetDropoffAmount()
	{
		dropoffAmount = 0;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	public java.util.List<Object> getEmbeddedObjects()
	{
		java.util.List<Object> embeddedObjects = super.getEmbeddedObjects();
		// Falls back to a new list when the superclass returns null, then appends both embedded
		// objects.
		if ( embeddedObjects == null ) embeddedObjects = new LinkedList<>();
		embeddedObjects.add(fluidSource);
		embeddedObjects.add(delay);
		return embeddedObjects;
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	public AgentList<? extends FluidDropoff> getPopulation()
	{
		// Narrows the superclass population to FluidDropoff lists with an unchecked cast.
		return (AgentList<? extends FluidDropoff>)super.getPopulation();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@Override
	public java.util.List<? extends FluidDropoff> agentsInRange(double radius)
	{
		return (java.util.List<? extends FluidDropoff>)super.agentsInRange(radius);
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy()
	{
		// Destroys the ports and embedded objects, then logs unit names, storage statistics and
		// outFluid rate statistics under fluid statistics logging.
		outFluid.onDestroy();
		in.onDestroy();
		out.onDestroy();
		fluidSource.onDestroy();
		delay.onDestroy();
		// Each entry is passed as a lambda, so it is built inside logIfNeeded rather than here.
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> {
		  return LogEntryFactory.fluidUnitsLogEntry(this, getUnitsForCodeOf_fluidToDropoff().getName(), getUnitsForCodeOf_rate().getName());
		});
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> {
		  return LogEntryFactory.fluidStoragesLogEntry(this, fluidSource.contentIntegrator.min(), fluidSource.contentIntegrator.max(), fluidSource.contentIntegrator.average());
		});
		UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> {
		  return LogEntryFactory.fluidRatesLogEntry(this, "outFluid", fluidSource.out.amountPassed(), fluidSource.out.minRate(), fluidSource.out.maxRate(), fluidSource.out.averageRate());
		});
		super.onDestroy();
	}

	/*
	 * Internal MireMex CodeGen API
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void doFinish()
	{
		// Finishes the superclass first, then the two embedded objects.
		super.doFinish();
		fluidSource.doFinish();
		delay.doFinish();
	}
}
