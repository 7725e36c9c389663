/*
 * Holds each arriving agent in an embedded MANUAL Delay while fluid from the inFluid port
 * accumulates in a LinearIntegrator, then reports the amount and batch through onExit, empties the
 * integrator and releases the agent. In pickup-by-amount mode the target comes from fluidToPickup
 * when the agent enters, and afterSolve reschedules the amountReady timeout from the solved input
 * rate so it fires when the target is reached. In pickup-by-batch mode, setBatch completes the
 * pickup as soon as a different batch reaches the port. A zero-rate constraint holds inflow at
 * zero while no agent is held or an exit is pending, and solveRates is re-run after each such
 * change. The block also feeds a StorageTank through the StorageTankDataSource methods and builds
 * an icon whose shapes read amount, rate and counters on each redraw.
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
 * A block which holds the agent while fluid accumulates in it. The accumulated fluid is then
 * picked up by the agent and the agent exits the block:<ul>
 * <li>after the specified amount of fluid has accumulated (pickup by amount), or
 * <li>when a batch different from the accumulated one starts to arrive (pickup by batch).
 * </ul>
 * To find out how much and what kind of fluid has accumulated at one time or another, use methods
 * <code>amount()</code> and <code>getBatch()</code>.
 * 
 * @param <T>
 *     agent type
 */
@SuppressWarnings("hiding")
public class FluidPickup<T extends Agent>
	extends com.miremex.libraries.fluid.FluidBlock
	implements StorageTankDataSource
{

	/**
	 * [ELEMENT PARAMETER] Determine whether the pickup is started with the specified amount.
	 * <p>
	 * When the option <b>On</b> is chosen (default), the pickup will be completed after the amount of
	 * fluid calculated by property {@linkplain #fluidToPickup} has accumulated.
	 * <p>
	 * When the option <b>Off</b> is chosen, the pickup will be completed when a batch different from
	 * the accumulated one starts to flow into the block.
	 */
	public boolean pickupByAmount;

	/**
	 * [ELEMENT PARAMETER] The location at which agents will be waiting during fluid accumulation.
	 */
	public AnimationStaticLocationProvider agentLocation;

	/**
	 * [ELEMENT PARAMETER] The storage tank that displays the fluid accumulated in this block; the
	 * block becomes its data source. This parameter is only relevant for fluid animation.
	 */
	public StorageTank storageTank;

	/**
	 * [ELEMENT PARAMETER] Select whether to display the batch of fluid accumulated in this block in
	 * the flowchart icon.
	 * <p>
	 * If selected, the level indicator of the icon is drawn in the color of the accumulated batch.
	 * <p>
	 * If not selected, the level indicator is always drawn in the default color.
	 */
	public boolean showBatchesInFlowchart;

	/**
	 * @see #set_pickupByAmount(boolean)
	 */
	@MireMexInternalCodegenAPI
	public boolean _pickupByAmount_DefaultValue_xjal ()
	{
		// Pickup by amount is the default mode; setParametersToDefaultValues reads it from here.
		return true;
	}

	/**
	 * {@code pickupByAmount} setter; 
	 * take a note that this setter is not invoked in the constructor 
	 * that accepts parameter values as defined in {@link #getParameterNames()}
	 * see also {@link #markParametersAreSet()}
	 */
	public void set_pickupByAmount(boolean _v_)
	{
		// All four setters share this shape: an equal value is a no-op, otherwise the field is
		// stored, the hook runs with the old value, and onChange follows.
		if (_v_ == pickupByAmount ) {
			return;
		}

		boolean  _oldPickupByAmount  = pickupByAmount;
		this.pickupByAmount  =  _v_;
		notifyPickupByAmountChanged(_oldPickupByAmount);
		onChange();
	}

	protected void addLevelElements()
	{
		// Reapplies the hook with the current value; the hook ignores its argument anyway.
		notifyPickupByAmountChanged(pickupByAmount);
	}

	@MireMexInternalCodegenAPI
	protected void notifyPickupByAmountChanged(boolean prevValue)
	{
		// Every change of the mode is checked by name against the block's initialization state;
		// the previous value plays no part.
		checkNotInitialized("pickupByAmount");
	}

	/**
	 * [ELEMENT PROPERTY] The amount of fluid that needs to be accumulated in the block before the
	 * pickup is completed. The pickup transfers the accumulated fluid and then exits the
	 * agent from this block.
	 * <p>
	 * The amount is specified when the accumulation starts, so it can be different for different
	 * agents.
	 * 
	 * @param agent
	 *     the agent starting the accumulation
	 */
	@MireMexCustomProposalType (MireMexCustomProposalType.Label.CUBIC_METER)
	public double fluidToPickup (T agent)
	{
		// The default target is 100 in cubic meters. It is evaluated once per entering agent in
		// onDelayEnter, so an override may return a different target per agent.
		return 100;
	}

	/**
	 * [ELEMENT PROPERTY] Same as {@link #fluidToPickup} property, but the returned value is
	 * converted to the requested amount units.
	 * 
	 * @param agent
	 *     the agent starting the accumulation
	 * 
	 * @param requestedAmountUnits
	 *     the units to which the value should converted
	 */
	public final double fluidToPickup (T agent, AmountUnits requestedAmountUnits)
	{
		// Example: an override returning 100 is taken as 100 cubic meters and converted from
		// CUBIC_METER into the requested units.
		return CUBIC_METER.convertTo(fluidToPickup(agent), requestedAmountUnits);
	}

	/**
	 * Generated method. Returns the units of the corresponding property.
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_fluidToPickup ()
	{
		// Both unit getters report cubic meters, the base that amount(AmountUnits),
		// amountPassed(AmountUnits) and fluidToPickup(agent, units) convert from.
		return CUBIC_METER;
	}

	/**
	 * Generated method. Returns the units of the corresponding property.
	 */
	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsOf_fluidToPickup ()
	{
		return CUBIC_METER;
	}

	/**
	 * @see #set_agentLocation(AnimationStaticLocationProvider)
	 */
	@MireMexInternalCodegenAPI
	public AnimationStaticLocationProvider _agentLocation_DefaultValue_xjal ()
	{
		return null;
	}

	/**
	 * {@code agentLocation} setter; 
	 * take a note that this setter is not invoked in the constructor 
	 * that accepts parameter values as defined in {@link #getParameterNames()}
	 * see also {@link #markParametersAreSet()}
	 */
	public void set_agentLocation(AnimationStaticLocationProvider _v_)
	{
		if (_v_ == agentLocation ) {
			return;
		}

		AnimationStaticLocationProvider  _oldAgentLocation  = agentLocation;
		this.agentLocation  =  _v_;
		// setDelayLocation ignores its argument and reads agentLocation, so the field must already
		// hold the new value here.
		setDelayLocation(_oldAgentLocation);
		onChange();
	}

	protected void setupLevels()
	{
		// Reapplies the current agentLocation to the embedded delay.
		setDelayLocation(agentLocation);
	}

	@MireMexInternalCodegenAPI
	protected void setDelayLocation(AnimationStaticLocationProvider prevValue)
	{
		// Goes through the delay's setter; during doCreate, configureDelay writes
		// delay.entityLocation directly instead.
		delay.set_entityLocation(agentLocation);
	}

	/**
	 * @see #set_storageTank(StorageTank)
	 */
	@MireMexInternalCodegenAPI
	public StorageTank _storageTank_DefaultValue_xjal ()
	{
		return null;
	}

	/**
	 * {@code storageTank} setter; 
	 * take a note that this setter is not invoked in the constructor 
	 * that accepts parameter values as defined in {@link #getParameterNames()}
	 * see also {@link #markParametersAreSet()}
	 */
	public void set_storageTank(StorageTank _v_)
	{
		if (_v_ == storageTank ) {
			return;
		}

		StorageTank  _oldStorageTank  = storageTank;
		this.storageTank  =  _v_;
		// Only the new tank is given this block as its data source; the old value is passed but
		// not used.
		setStorageTankDataSource(_oldStorageTank);
		onChange();
	}

	protected void setupPresentation()
	{
		// Re-registers this block with whatever tank is currently set.
		setStorageTankDataSource(storageTank);
	}

	@MireMexInternalCodegenAPI
	protected void setStorageTankDataSource(StorageTank oldValue)
	{
		// A null tank is allowed and just means no tank is fed.
		if (storageTank != null) {
			storageTank.setDataSource(this);
		}
	}

	/**
	 * @see #set_showBatchesInFlowchart(boolean)
	 */
	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal ()
	{
		return true;
	}

	/**
	 * {@code showBatchesInFlowchart} setter; 
	 * take a note that this setter is not invoked in the constructor 
	 * that accepts parameter values as defined in {@link #getParameterNames()}
	 * see also {@link #markParametersAreSet()}
	 */
	public void set_showBatchesInFlowchart(boolean _v_)
	{
		if (_v_ == showBatchesInFlowchart ) {
			return;
		}

		boolean  _oldShowBatchesInFlowchart  = showBatchesInFlowchart;
		this.showBatchesInFlowchart  =  _v_;
		// The hook is empty because updatePassRectangle reads showBatchesInFlowchart on every
		// redraw, so the icon follows the new value without extra work.
		onShowBatchesChanged(_oldShowBatchesInFlowchart);
		onChange();
	}

	protected void finishCreate()
	{
		onShowBatchesChanged(showBatchesInFlowchart);
	}

	@MireMexInternalCodegenAPI
	protected void onShowBatchesChanged(boolean prevValue)
	{
	}

	/**
	 * Callback function executed when an agent enters the block.
	 */
	public void onEnter (T agent)
	{
	}

	/**
	 * Callback function which is executed after the fluid pickup has been finished and the agent is
	 * ready to exit.
	 * 
	 * @param agent
	 *     agent about to exit the block
	 * 
	 * @param amount
	 *     the amount of accumulated fluid
	 * 
	 * @param batch
	 *     the batch of accumulated fluid
	 */
	public void onExit (T agent, double amount, Object batch)
	{
	}

	/**
	 * Callback function executed when the flow rate changes.
	 * <p>
	 * It is called from the event {@code eventOnRateChange}, which is restarted whenever the input
	 * rate changes.
	 */
	public void onRateChange (double newRate)
	{
	}

	@Override
	public void setParametersToDefaultValues()
	{
		// Inherited parameters get their defaults first, then this block's four from their
		// default-value methods.
		super.setParametersToDefaultValues();
		pickupByAmount  = _pickupByAmount_DefaultValue_xjal();
		agentLocation  = _agentLocation_DefaultValue_xjal();
		storageTank  = _storageTank_DefaultValue_xjal();
		showBatchesInFlowchart  = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String parameterName, Object parameterValue, boolean asDefaultValue)
	{
		switch (parameterName) {
			case "pickupByAmount" : {
				// With asDefaultValue the value goes through the setter, so hooks and onChange
				// run; otherwise the field is written raw. A wrong type throws ClassCastException,
				// and a null for a boolean parameter fails on unboxing.
				if (asDefaultValue) {
					set_pickupByAmount((Boolean) parameterValue);
				} else {
					pickupByAmount  = (Boolean) parameterValue;
				}
				// Returning true marks the name as handled; names not listed here fall through to
				// the superclass.
				return true;
			}
			case "agentLocation" : {
				if (asDefaultValue) {
					set_agentLocation((AnimationStaticLocationProvider) parameterValue);
				} else {
					agentLocation  = (AnimationStaticLocationProvider) parameterValue;
				}
				return true;
			}
			case "storageTank" : {
				if (asDefaultValue) {
					set_storageTank((StorageTank) parameterValue);
				} else {
					storageTank  = (StorageTank) parameterValue;
				}
				return true;
			}
			case "showBatchesInFlowchart" : {
				if (asDefaultValue) {
					set_showBatchesInFlowchart((Boolean) parameterValue);
				} else {
					showBatchesInFlowchart  = (Boolean) parameterValue;
				}
				return true;
			}
		}
		return super.setParameter(parameterName, parameterValue, asDefaultValue);
	}

	@SuppressWarnings ("unchecked") // cast from Object introduces an unchecked warning
	@Override
	public <T> T getParameter(String parameterName)
	{
		switch (parameterName) {
			case "pickupByAmount" : {
				// Booleans come back boxed; the unchecked cast to the caller's T fails only where
				// the caller uses the result as another type.
				return (T) ((Object) pickupByAmount);
			}
			case "agentLocation" : {
				return (T) ((Object) agentLocation);
			}
			case "storageTank" : {
				return (T) ((Object) storageTank);
			}
			case "showBatchesInFlowchart" : {
				return (T) ((Object) showBatchesInFlowchart);
			}
		}
		return super.getParameter(parameterName);
	}

	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames = null;

	@Override
	public String[] getParameterNames()
	{
		String[] names = cachedParameterNames;
		if (names == null) {
			// The superclass names come first, then the four names of this block in the same order
			// as the four-argument constructor.
			List<String> nameList = new ArrayList<String>( Arrays.asList (super.getParameterNames()) );
			nameList.add("pickupByAmount");
			nameList.add("agentLocation");
			nameList.add("storageTank");
			nameList.add("showBatchesInFlowchart");
			names = (String[]) nameList.toArray( new String[nameList.size()] );
			cachedParameterNames = names;
		}
		return names;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidPickup.class);

	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	/**
	 * Constraint added by createRates for the unconnected case of inFluid; constraintsToString
	 * prints it.
	 */
	private RateConstraint fluidConstraint;

	/**
	 * Zero-rate constraint on inFluid, present only while no agent is held or an exit is pending;
	 * null otherwise.
	 */
	private RateConstraint delayConstraint;

	/**
	 * Its action is completePickup; updateAmountReadyTimeout resets and restarts it whenever the
	 * input rate changes.
	 */
	public EventTimeout amountReady = new EventTimeout(this);

	/**
	 * Restarted by afterSolve on each rate change; its action hands the new rate to onRateChange.
	 */
	public EventTimeout eventOnRateChange = new EventTimeout(this);

	/**
	 * Holds the agent during accumulation; in and out are mapped onto its ports in doCreate.
	 */
	public Delay<T> delay;

	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(EventTimeout timeout)
	{
		// Events are matched by identity, the same pattern used by the other per-event methods
		// below.
		if (timeout == amountReady) {
			return "amountReady";
		}
		if (timeout == eventOnRateChange) {
			return "eventOnRateChange";
		}
		return super.getNameOf(timeout);
	}

	@MireMexInternalCodegenAPI
	@Override
	public EventTimeout.Mode getModeOf(EventTimeout timeout)
	{
		if (timeout == amountReady) {
			// Both events report user mode; this class starts, resets and restarts them itself.
			return EVENT_TIMEOUT_MODE_USER;
		}
		if (timeout == eventOnRateChange) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		return super.getModeOf(timeout);
	}

	@MireMexInternalCodegenAPI
	@Override
	public double getFirstOccurrenceTime(EventTimeout timeout)
	{
		if (timeout == amountReady) {
			return toModelTime(0, MINUTE);
		}
		if (timeout == eventOnRateChange) {
			return toModelTime(0, SECOND);
		}
		return super.getFirstOccurrenceTime(timeout);
	}

	@MireMexInternalCodegenAPI
	@Override
	public double evaluateTimeoutOf(EventTimeout timeout)
	{
		if (timeout == amountReady) {
			return toModelTime(1, MINUTE);
		}
		if (timeout == eventOnRateChange) {
			return toModelTime(0, SECOND);
		}
		return super.evaluateTimeoutOf(timeout);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void executeActionOf(EventTimeout timeout)
	{
		if (timeout == amountReady) {
			// The amount target has been reached, so the held fluid is reported and the agent
			// released.
			completePickup();
			return;
		}
		if (timeout == eventOnRateChange) {
			// Passes the port rate that afterSolve has just stored.
			onRateChange(inFluid.rate());
			return;
		}
		super.executeActionOf(timeout);
	}

	@Override
	public String getNameOf(Agent agent)
	{
		// Gives the embedded delay its element name.
		if (agent == delay) {
			return "delay";
		}
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> agentList)
	{
		return super.getNameOf(agentList);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList)
	{
		return super.getAnimationSettingsOf(agentList);
	}

	protected Delay<T> createDelay()
	{
		// An anonymous Delay owned by this block. It forwards its entry and exit callbacks to the
		// private handlers, so the pickup logic stays in this class.
		return new Delay<T>(getEngine(), this, null) {

			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType loggingType)
			{
				// Rows for this internal delay are never written to the database.
				return false;
			}

			@Override
			public void onEnter(T agent, double delay)
			{
				// Entry into the delay is the point where the pickup target and integrator limit
				// are fixed.
				onDelayEnter( this, agent, delay);
			}

			@Override
			public void onExit(T agent)
			{
				// Exit from the delay ends the pending-exit state set by completePickup.
				onDelayExit( this, agent);
			}
		};
	}

	private void configureDelay(Delay<T> delay, TableInput delayDelays)
	{
		// In MANUAL mode, the agent is released in this class only by the stopDelayForAll call in
		// completePickup.
		delay.type = Delay.MANUAL;
		delay.capacity = delay._capacity_DefaultValue_xjal();
		delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
		// Copies agentLocation as it stands at creation; later changes go through
		// setDelayLocation.
		delay.entityLocation = agentLocation;
		delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
		delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
		delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setDelaySpeed(Delay<T> delay, TableInput delaySpeed)
	{
		// Fixed movement speed of 10 metres per second for agents in the delay.
		delay.setSpeed (10, MPS);
	}

	/**
	 * Label of the latest batch seen at inFluid, or null before any batch arrives; setBatch
	 * maintains it.
	 */
	private Object batch;

	/**
	 * True from completePickup until the delay reports the agent's exit; while set,
	 * updateDelayConstraint keeps inflow at zero.
	 */
	private boolean exitPending;

	private void onDelayEnter(Delay<T> delay, T agent, double routeTime)
	{
		// The user callback runs before fluidToPickup is evaluated for the same agent.
		onEnter(agent);
		if (pickupByAmount) {
			amountToPickup = fluidToPickup(agent);
			// A zero or negative target is passed to checkPositiveValue under the name
			// fluidToPickup().
			checkPositiveValue("fluidToPickup()", amountToPickup);
			// The integrator is capped at the target, so the amount cannot overshoot it; by batch
			// the cap is removed with positive infinity.
			fluidIntegrator.setUpperLimit(amountToPickup);
		} else {
			fluidIntegrator.setUpperLimit(Double.POSITIVE_INFINITY);
		}
		// With an agent now held, the zero-rate constraint is dropped unless an exit is still
		// pending, and the rates are re-solved so fluid can flow in.
		updateDelayConstraint();
		solveRates( true, false);
	}

	private void onDelayExit(Delay<T> delay, T agent)
	{
		// Only the flag is cleared; the delay constraint is rebuilt on the next
		// updateDelayConstraint call, for example at the next agent's entry.
		exitPending = false;
	}

	@Override
	boolean mergeWithPort(FluidPort newPort, FluidBlock sourceBlock)
	{
		return super.mergeWithPort( newPort, sourceBlock);
	}

	@Override
	int accumulateRateCount(int count)
	{
		// The only fluid port here is inFluid, so its order is assigned from the running count and
		// the updated count is returned.
		return inFluid.assignOrder( count);
	}

	@Override
	void afterSolve()
	{
		// Only a change between the port's stored rate and the solved value triggers updates.
		// Example: stored 0, solved 2 m3/s, so the integrator starts growing at 2, the amountReady
		// timeout is rescheduled, and eventOnRateChange is restarted.
		if (inFluid.rate() != getPortValue(inFluid)) {
			// input rate has changed
			inFluid.updateRate();
			// The integrator takes the new rate before the timeout is recomputed, because
			// updateAmountReadyTimeout reads both the amount and inFluid.rate().
			fluidIntegrator.setChangeRate(inFluid.rate());
			updateAmountReadyTimeout();
			eventOnRateChange.restart();
		}
	}

	@Override
	public String toString()
	{
		// Diagnostic text built from the delay counters, port rate, amount passed, priority, held
		// amount, batch and mode.
		String str = getFullName() + " - " + "FluidPickup" + "\n";
		str += "in count = " + delay.in.count() + "\n";
		str += "out count = " + delay.out.count() + "\n";
		str += "inFluid:  Rate = " + formatFlowRateUnits(inFluid.rate(), getFlowRateUnits()) + "\n";
		str += "   Amount passed = " + formatAmountUnits(inFluid.amountPassed(), getAmountUnits2()) + "\n";
		str += "   Priority = " + getPortPriority(inFluid) + "\n";
		str += "Contains " + formatAmountUnits(amount(), getAmountUnits2()) + "\n";
		str += "   (Last) batch: " + batch + "\n";
		str += "Mode: " + (pickupByAmount ? "Pickup amount" : "Pickup by batch") + "\n";
		// The target is printed only in amount mode while some fluid is held.
		if (pickupByAmount && amount() > 0) {
			str += "   Amount to pickup: " + formatAmountUnits(amountToPickup, getAmountUnits2()) + "\n";
		}
		// Only the first held agent is listed.
		if (delay.size() > 0) {
			str += "Agent:\n";
			str += "   " + delay.get(0) + "\n";
		}
		return str;
	}

	/**
	 * Batch information from the port is routed to setBatch, which may end a pickup by batch.
	 */
	public FluidInPort inFluid = new FluidInPort(this) {
		@Override
		void setBatchInfo(Object batch, Color color)
		{
			FluidPickup.this.setBatch( batch, color);
		}
	};

	/**
	 * Flowchart ports mapped onto delay.out and delay.in in doCreate, so agents pass straight into
	 * and out of the embedded delay.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Index of the held agent that completePickup reports to onExit.
	 */
	@MireMexInternalCodegenAPI
	protected static final int initialIndex = 0;

	@MireMexInternalCodegenAPI
	protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected static final Font valueFont = smallFont;

	@MireMexInternalCodegenAPI
	protected static final Font rightLabelFont = smallFont;

	@MireMexInternalCodegenAPI
	protected static final Font rightValueFont = smallFont;

	@MireMexInternalCodegenAPI
	protected static final Font captionFont = new Font("SansSerif", Font.PLAIN, 12);

	@MireMexInternalCodegenAPI
	protected static final Font animationFont = captionFont;

	/**
	 * The int constructor takes a packed ARGB value, and true keeps its alpha byte.
	 */
	protected static final Color fillColorPrimary = new Color(-8740391, true);

	protected static final Color fillColorSecondary = new Color(-11051052, true);

	protected static final Color fillColorTertiary = new Color(-11051052, true);

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot3 = 3;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot4 = 4;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot5 = 5;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot6 = 6;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot7 = 7;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot8 = 8;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot9 = 9;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot10 = 10;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot11 = 11;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot12 = 12;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot13 = 13;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot14 = 14;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot15 = 15;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot16 = 16;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot17 = 17;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot18 = 18;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot19 = 19;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot20 = 20;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot21 = 21;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot22 = 22;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot23 = 23;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot24 = 24;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot25 = 25;

	@MireMexInternalCodegenAPI
	protected static final int shapeIdSlot26 = 26;

	/**
	 * Icon shapes below are created in createShapes and grouped in createShapeGroups.
	 */
	protected ShapePolyLine inletPolyline;

	protected ShapeText amountText;

	protected ShapeText outCountText;

	protected ShapeText rateText;

	protected ShapeText inCountText;

	protected ShapeGroup countersGroup;

	protected ShapeRectangle inRectangle;

	protected ShapeRectangle contentRectangle;

	protected ShapeRectangle passRectangle;

	protected ShapePolyLine counterToggleLine;

	protected ShapeLine whiteLine;

	protected ShapeCurve rateCurve;

	protected ReplicatedShape<ShapeOval> rippleOvals;

	protected ShapeLine flowArrowLineA;

	protected ShapeLine flowArrowLineB;

	protected ShapeOval whiteDot;

	protected ShapeGroup decorationGroup;

	protected ShapeOval errorOval;

	protected ShapeGroup errorGroup;

	protected ShapeLine batchesTopLine;

	protected ShapeText batchesLabel;

	protected ShapeLine animationTopLine;

	protected ShapeText animationLabel;

	/**
	 * Extra level holding the hidden section markers; createLevels10 creates it and doCreate
	 * initializes it.
	 */
	protected Level secondLevel;

	@MireMexInternalCodegenAPI
	protected static final double[] inletPolylineXs()
	{
		// X and Y arrays give the five vertices of the inlet outline, paired by index.
		return new double[]{  0,   0,  40,  40, 30};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] inletPolylineYs()
	{
		return new double[]{  0,  30,  30,  10,   0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] inletPolylineFlags()
	{
		return new double[]{  0,   0,   0,   0,   0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] counterToggleLineXs()
	{
		// Three points shared by the counter toggle line with batchLineYs and batchLineFlags.
		return new double[]{  0,  10,  10};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] batchLineYs()
	{
		return new double[]{  0,  10,   0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] batchLineFlags()
	{
		return new double[]{  0,   0,   0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rateCurveXs()
	{
		// Nine control points of the white rate glyph, paired by index with rateCurveYs.
		return new double[]{  0,   0,  -7,   0,   7,   0,   0,   0,   2};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rateCurveYs()
	{
		return new double[]{  0,   0,  11,  11,  11,   0,   0,-3.333,-2.333};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rateCurveFlags()
	{
		return new double[]{  0,   0,   0,   0,   0,   0,   0,   0,   0};
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements7()
	{
		// The four section markers are all created hidden in createShapes.
		secondLevel.addAll(new LevelElement[] {
			batchesTopLine, 
			batchesLabel, 
			animationTopLine, 
			animationLabel});
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean onShapeClick(int shapeId, int replicaIndex, double x, double y)
	{
		boolean click_result = true;
		switch (shapeId) {
			// Clicking the inlet triggers no action and returns true.
			case (3) : {
				ShapePolyLine inletPolyline = this.inletPolyline;
				click_result = true;
				break;
			}
			case (8) : {
				ShapeGroup countersGroup = this.countersGroup;
				// Clicking the counters group hides it and returns false.
				setCountersVisible(false);
				click_result = false;
				break;
			}
			case (12) : {
				ShapePolyLine counterToggleLine = this.counterToggleLine;
				// The toggle line switches counter visibility in either direction and returns
				// false both ways.
				if (!isCountersVisible()) {
					setCountersVisible(true);
					click_result = false;
				} else {
					setCountersVisible(false);
					click_result = false;
				}
				break;
			}
			default : {
				// Ids not listed here fall back to the superclass.
				click_result = super.onShapeClick(shapeId, replicaIndex, x, y);
				break;
			}
		}
		return click_result;
	}

	@MireMexInternalCodegenAPI
	private void updateAmountText(ShapeText amountText)
	{
		// Only Y is repositioned; the text is the current held amount.
		amountText.setY(-27);
		amountText.setText(amount());
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText outCountText)
	{
		outCountText.setX(41);
		outCountText.setY(0);
		// Shows the number of agents that have left through the delay.
		outCountText.setText(delay.out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateRateText(ShapeText rateText)
	{
		rateText.setX(9);
		rateText.setY(-27);
		rateText.setText(inFluid.rate());
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText inCountText)
	{
		inCountText.setX(-1);
		inCountText.setY(0);
		inCountText.setText(delay.in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateCountersGroup(ShapeGroup countersGroup)
	{
		countersGroup.setVisible( isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateInRectangle(ShapeRectangle inRectangle)
	{
		// Silver before any agent has entered, dark blue while an agent is held, and light blue
		// otherwise.
		inRectangle.setFillColor( (delay.in.count() == 0) ? ColorPalette.silver : (delay.size() > 0) ? ColorPalette.darkBlue : ColorPalette.lightBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateContentRectangle(ShapeRectangle contentRectangle)
	{
		// The flag passed to colorFor is true once any fluid has ever passed or is held.
		contentRectangle.setFillColor( ColorPalette.colorFor((amount() > 0) || (amountPassed() > 0)));
	}

	@MireMexInternalCodegenAPI
	private void updatePassRectangle(ShapeRectangle passRectangle)
	{
		// By amount, the width comes from zidz over 15 times the held amount and the target; by
		// batch it is a fixed 5 while anything is held, else 0.
		passRectangle.setWidth( pickupByAmount ? zidz(15*amount(), amountToPickup) : (amount() > 0) ? 5 : 0);
		// The batch color is used only when the flag is on and a batch is known; otherwise the
		// palette default applies.
		passRectangle.setFillColor( (showBatchesInFlowchart && (batch != null)) ? batchColor : ColorPalette.defaultBatchColor);
	}

	@MireMexInternalCodegenAPI
	private void updateBatchLine(ShapePolyLine counterToggleLine)
	{
		counterToggleLine.setFillColor(ColorPalette.royalBlue);
	}

	@MireMexInternalCodegenAPI
	private void updateWhiteLine(ShapeLine whiteLine)
	{
		whiteLine.setColor(UtilitiesColor.white);
	}

	@MireMexInternalCodegenAPI
	private void updateRippleOval(ShapeOval oval, int index)
	{
		// Ripples show only while fluid is flowing in.
		boolean visible = inFluid.rate() > 0;
		oval.setVisible(visible);
		// Example with a phase of 7: oval 0 gets Y = -13 + 7 = -6, and oval 1 gets Y = -13 + (7 +
		// 5) % 10 = -11.
		if (visible) {
			// consecutive ovals are shifted by half of the motion range
			oval.setY(-13 + (ColorPalette.phase(this, 10) + index * 5) % 10);
			oval.setFillColor(ColorPalette.translucentWhite);
		}
	}

	@MireMexInternalCodegenAPI
	protected ShapeOval createRippleOval(int index)
	{
		// Static properties only; position and fill are set each redraw by updateRippleOval.
		return new ShapeOval(SHAPE_DRAW_2D, true, 2, -3, 0, 0, null, null, 1, 1, 10, 1, LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI
	private int getReplicationCount()
	{
		// Two replicas, matching the offset of 5 per index within the motion range of 10.
		return 2;
	}

	@MireMexInternalCodegenAPI
	private void updateErrorOval(ShapeOval errorOval)
	{
		// The red error marker follows inFluid.isError().
		boolean visible = inFluid.isError();
		errorOval.setVisible(visible);
		if (visible) {
			errorOval.setFillColor(ColorPalette.red);
		}
	}

	/**
	 * Superclass levels followed by secondLevel, filled in createLevels10.
	 */
	private Level[] levels;

	@Override
	public Level[] getLevels()
	{
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		// Each dynamic shape below runs its own update method first and then the base update, so
		// the values it sets are in place for that redraw.
		inletPolyline = new ShapePolyLine(SHAPE_DRAW_2D, true, 60, 35, 0, null, null, 5, inletPolylineXs(), inletPolylineYs(), inletPolylineFlags(), true, 10, 1, LINE_STYLE_SOLID) {

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				// Clickable shapes route their clicks through onShapeClick with their slot id.
				return onShapeClick(shapeIdSlot3, 0, x, y);
			}
		};
		amountText = new ShapeText(SHAPE_DRAW_2D, true, 13, -1, 0, 0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_LEFT) {

			@Override
			public void updateDynamicProperties()
			{
				updateAmountText(this);
				super.updateDynamicProperties();
			}
		};
		outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22, 1, 0, 0, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_LEFT) {

			@Override
			public void updateDynamicProperties()
			{
				updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		rateText = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {

			@Override
			public void updateDynamicProperties()
			{
				updateRateText(this);
				super.updateDynamicProperties();
			}
		};
		inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", rightValueFont, ALIGNMENT_RIGHT) {

			@Override
			public void updateDynamicProperties()
			{
				updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		inRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 50, 0, 0, null, fillColorPrimary, 40, 15, 10, 1, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updateInRectangle(this);
				super.updateDynamicProperties();
			}
		};
		contentRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 35, 0, 0, null, fillColorSecondary, 40, 15, 10, 1, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updateContentRectangle(this);
				super.updateDynamicProperties();
			}
		};
		// Rotated by 3π/2 radians so the bar runs upward from its anchor.
		passRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 50, 0, 4.71238898038469, null, fillColorTertiary, 5, 40, 10, 1, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updatePassRectangle(this);
				super.updateDynamicProperties();
			}
		};
		counterToggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, null, 3, counterToggleLineXs(), batchLineYs(), batchLineFlags(), true, 10, 1, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updateBatchLine(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return onShapeClick(shapeIdSlot12, 0, x, y);
			}
		};
		whiteLine = new ShapeLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, 10, 10, 0, 1, 10, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updateWhiteLine(this);
				super.updateDynamicProperties();
			}
		};
		rateCurve = new ShapeCurve(true, 20, -13, null, UtilitiesColor.white, 9, true, rateCurveXs(), rateCurveYs(), false, 1, LINE_STYLE_SOLID);
		// Replica count comes from getReplicationCount; each replica is built by createRippleOval
		// and refreshed by updateRippleOval.
		rippleOvals = new ReplicatedShape<ShapeOval>() {

			@Override
			public Class<ShapeOval> getShapeClass()
			{
				return ShapeOval.class;
			}

			@Override
			public int getReplication()
			{
				return getReplicationCount();
			}

			public ShapeOval createShapeWithStaticProperties(int index)
			{
				return createRippleOval( index);
			}

			public void updateShape(ShapeOval shape, int index)
			{
				updateRippleOval( shape, index);
			}

			@Override
			public Shape createShapeWithStaticProperties_xjal(int replicaIndex)
			{
				return createShapeWithStaticProperties(replicaIndex);
			}

			@Override
			public void setShapeDynamicProperties_xjal(Shape sh, int replicaIndex)
			{
				updateShape((ShapeOval) sh, replicaIndex);
			}
		};
		flowArrowLineA = new ShapeLine(SHAPE_DRAW_2D, true, 20, 8, 0, UtilitiesColor.white, 0, -5, 0, 1.5, 10, LINE_STYLE_SOLID);
		flowArrowLineB = new ShapeLine(SHAPE_DRAW_2D, true, 24, 8, 0, UtilitiesColor.white, -5, -1, 0, 1.5, 10, LINE_STYLE_SOLID);
		whiteDot = new ShapeOval(SHAPE_DRAW_2D, true, 20, 7, 0, 0, UtilitiesColor.white, null, 5.25, 5.25, 10, 2, LINE_STYLE_SOLID);
		errorOval = new ShapeOval(SHAPE_DRAW_2D, true, 10, -10, 0, 0, null, null, 6, 6, 10, 0, LINE_STYLE_SOLID) {

			@Override
			public void updateDynamicProperties()
			{
				updateErrorOval(this);
				super.updateDynamicProperties();
			}
		};
		// Section markers are created hidden and are only attached to secondLevel, not to the
		// icon.
		batchesTopLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 400, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
		batchesTopLine.setVisible(false);
		batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 190, 385, 0, 0, UtilitiesColor.black, "Batches", captionFont, ALIGNMENT_LEFT);
		batchesLabel.setVisible(false);
		animationTopLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 600, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
		animationTopLine.setVisible(false);
		animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 190, 585, 0, 0, UtilitiesColor.black, "Animation", animationFont, ALIGNMENT_LEFT);
		animationLabel.setVisible(false);
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		// Groups wrap shapes that must already exist, so this runs in doCreate after the
		// constructor path has called createShapes.
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {amountText, outCountText, rateText, inCountText}) {

			@Override
			public void updateDynamicProperties()
			{
				updateCountersGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double x, double y)
			{
				return onShapeClick(shapeIdSlot8, 0, x, y);
			}
		};
		// Static decoration pieces are grouped with the replicated ripples so they share the
		// group's position.
		decorationGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {rateCurve, rippleOvals, flowArrowLineA, flowArrowLineB, whiteDot});
		errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {errorOval});
	}

	@MireMexInternalCodegenAPI
	private void finishCreate2()
	{
	}

	private void createLevels10()
	{
		// The level must exist before the levels array is formed and before the shapes are added
		// to it.
		secondLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {secondLevel});
		// Shapes are built here at structure time; their groups come later in doCreate.
		createShapes();
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}

	@MireMexInternalCodegenAPI
	@Override
	public String getNameOf(Port<?, ?> port)
	{
		if (port == inFluid) {
			return "inFluid";
		}
		if (port == out) {
			return "out";
		}
		if (port == in) {
			return "in";
		}
		return super.getNameOf(port);
	}

	public FluidPickup(Engine engine, Agent owner, AgentList<? extends FluidPickup> agentList)
	{
		super(engine, owner, agentList);
		// The engine-aware constructor builds the delay, levels and shapes at once.
		initializeStructure();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		// Owner-dependent state is rebuilt whenever the owner changes.
		initializeOwnerState();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		// The structure is built on this path when no engine constructor ran.
		initializeStructure();
	}

	@MireMexInternalCodegenAPI
	private void initializeStructure()
	{
		// The delay must exist before doCreate configures it and maps the in and out ports to it.
		delay = createDelay();
		createLevels10();
		initializeOwnerState();
	}

	@MireMexInternalCodegenAPI
	private void initializeOwnerState()
	{
	}

	/**
	 * Builds no structure itself; initializeStructure is reached through
	 * instantiateBaseStructure_xjal.
	 */
	public FluidPickup()
	{
	}

	public FluidPickup(boolean pickupByAmount , AnimationStaticLocationProvider agentLocation , StorageTank storageTank , boolean showBatchesInFlowchart)
	{
		// Fields are marked as set and assigned directly, so none of the setter hooks run here.
		markParametersAreSet();
		this.pickupByAmount = pickupByAmount;
		this.agentLocation = agentLocation;
		this.storageTank = storageTank;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	@SuppressWarnings ("hiding")
	@MireMexInternalCodegenAPI
	private void prepareCreate()
	{
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		// Order matters: plain variables, then groups, level elements and level initialization,
		// then the icon group, then delay configuration before createAsEmbedded, and the port
		// mapping last.
		super.doCreate();

		// prepare
		prepareCreate();
		// The integrator is created here, before any redraw or callback can read amount().
		initializePlainVariables();
		createShapeGroups();
		addLevelElements7();
		secondLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[] {secondLevel});
		rippleOvals.createShapes();
		prepareCreate();
		// The icon is assembled from the listed shapes and descriptors stored under this block's
		// icon element property.
		modelElementsGroup.initialize_xjal(((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidPickup.icon", "modelElementDescriptors")), true, true, new Object[] {inletPolyline, 
			countersGroup, 
			inRectangle, 
			contentRectangle, 
			passRectangle, 
			counterToggleLine, 
			whiteLine, 
			decorationGroup, 
			errorGroup});
		modelElementsGroup.setIconOffsets(60, 30);
		// Delay type, location and speed are set before createAsEmbedded finalizes it.
		configureDelay(delay, null);
		setDelaySpeed(delay, null);
		delay.createAsEmbedded();
		// After mapping, agents entering in go straight into delay.in, and delay.out feeds out.
		in.map(delay.in);
		out.map(delay.out);
		setupInitialConditions_xjal(FluidPickup.class);

		finishCreate2();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		super.doStart();
		// Both events are started before the delay, so they exist before any agent can enter.
		amountReady.start();
		eventOnRateChange.start();
		delay.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onStartup()
	{
		super.onStartup();
		// The inherited initialized flag makes this body run only once per block.
		if (!initialized) {
			initialized = true;
			// Integration on inFluid starts before the port is announced as connected.
			inFluid.startIntegration();
			onPortConnected( inFluid);
			if (storageTank != null) {
				// Registers this block with the tank set at startup, including a tank assigned
				// through setParameter without the setter.
				storageTank.setDataSource(this);
			}
		}
	}

	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();
		initializePlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initializePlainVariables()
	{
		// Every run starts with no target, no batch and no pending exit.
		amountToPickup = 0;
		batch = null;
		exitPending = false;
		// A new integrator replaces any previous one, so the accumulated amount and its statistics
		// start over.
		fluidIntegrator = new LinearIntegrator( this, 0, 0, Double.POSITIVE_INFINITY, Utils.TOLERANCE);
	}

	@Override
	public List<Object> getEmbeddedObjects()
	{
		List<Object> res = super.getEmbeddedObjects();
		if (res == null) {
			res = new LinkedList<Object>();
		}
		// The delay is listed as an embedded object, on a new list if the superclass returns null.
		res.add( delay);
		return res;
	}

	@Override
	public AgentList<? extends FluidPickup> getPopulation()
	{
		return (AgentList<? extends FluidPickup>)super.getPopulation();
	}

	@Override
	public List<? extends FluidPickup> agentsInRange(double radius)
	{
		return (List<? extends FluidPickup>)super.agentsInRange(radius);
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isLoggingToDB(EventOriginator eventSrc)
	{
		// Neither internal event is logged to the database.
		if (eventSrc == amountReady) {
			return false;
		}
		if (eventSrc == eventOnRateChange) {
			return false;
		}
		return super.isLoggingToDB(eventSrc);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy()
	{
		// The events, ports and delay are destroyed first; the three statistics entries are then
		// logged as lambdas before the superclass cleanup.
		amountReady.onDestroy();
		eventOnRateChange.onDestroy();
		inFluid.onDestroy();
		out.onDestroy();
		in.onDestroy();
		delay.onDestroy();
		/*
		 * Collect FluidBlock statistics.
		 */
		UtilitiesDatabase.logIfNeeded( this, LoggingType.LOGGING_FLUID_STATISTICS, () -> 
			{
				// The units name is logged only in amount mode; by batch null is passed.
				return LogEntryFactory.fluidUnitsLogEntry(FluidPickup.this, pickupByAmount ? getUnitsForCodeOf_fluidToPickup().getName() : null, null);
			});
		UtilitiesDatabase.logIfNeeded( this, LoggingType.LOGGING_FLUID_STATISTICS, () -> 
			{
				// Storage statistics are taken from the integrator's minimum, maximum and average.
				return LogEntryFactory.fluidStoragesLogEntry(FluidPickup.this, fluidIntegrator.min(), fluidIntegrator.max(), fluidIntegrator.average());
			});
		UtilitiesDatabase.logIfNeeded( this, LoggingType.LOGGING_FLUID_STATISTICS, () -> 
			{
				// Rate statistics are taken from inFluid: amount passed and min, max and average
				// rate.
				return LogEntryFactory.fluidRatesLogEntry(FluidPickup.this, "inFluid", inFluid.amountPassed(), inFluid.minRate(), inFluid.maxRate(), inFluid.averageRate());
			});
		super.onDestroy();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doFinish()
	{
		super.doFinish();
		// The embedded delay is finished after the block itself.
		delay.doFinish();
	}

	/**
	 * Target for the current agent in cubic meters, fixed in onDelayEnter; 0 before any agent.
	 */
	private double amountToPickup;

	/**
	 * Color delivered with the current batch; used by the icon and getBatchColor.
	 */
	private Color batchColor;

	/**
	 * Holds the accumulated amount: its rate is set in afterSolve, its limit in onDelayEnter, and
	 * it is zeroed in completePickup.
	 */
	private LinearIntegrator fluidIntegrator;

	@Override
	void initializeConstraints()
	{
		// The port's solving order is cleared before constraints are rebuilt.
		inFluid.resetOrder();
	}

	@Override
	void preInitialize()
	{
		// Both constraints are forgotten so createRates starts clean.
		fluidConstraint = null;
		delayConstraint = null;
	}

	public double amount (AmountUnits requestedUnits)
	{
		// Units of a different amount type go to checkAmountType. Example: 2 cubic meters
		// requested in litres gives 2000.
		checkAmountType( requestedUnits.getAmountType());
		return CUBIC_METER.convertTo( amount(), requestedUnits);
	}

	public double amountPassed (AmountUnits requestedUnits)
	{
		checkAmountType( requestedUnits.getAmountType());
		return CUBIC_METER.convertTo( amountPassed(), requestedUnits);
	}

	@Override
	AmountType defaultAmountType()
	{
		// In amount mode the type follows the fluidToPickup units; by batch any amount type is
		// accepted.
		return pickupByAmount ? getUnitsForCodeOf_fluidToPickup().getAmountType() : com.miremex.engine.AmountType.ANY;
	}

	public double currentRate ()
	{
		return inFluid.rate();
	}

	public double currentRate (FlowRateUnits requestedUnits)
	{
		checkAmountType( requestedUnits.getAmountUnits().getAmountType());
		// The port rate is in cubic meters per second and is converted to the requested flow-rate
		// units after the same type check.
		return CUBIC_METER_PER_SECOND.convertTo( currentRate(), requestedUnits);
	}

	@Override
	AmountUnits getAmountUnits2()
	{
		// Units used by toString when formatting the amount and target.
		return getUnitsForCodeOf_fluidToPickup();
	}

	public double amount()
	{
		// The integrator value is the fluid currently held, in cubic meters.
		return fluidIntegrator.value();
	}

	public double amountPassed()
	{
		return inFluid.amountPassed();
	}

	private void updateAmountReadyTimeout()
	{
		// A countdown that was active and has already reached the target within tolerance fires at
		// once with a zero delay, so completion runs as its own event.
		boolean wasRunning = amountReady.isActive();
		amountReady.reset();
		if (pickupByAmount) {
			if (wasRunning && (amount() >= amountToPickup-Utils.TOLERANCE)) {
				amountReady.restart( 0);
			} else if (inFluid.rate() > 0) {
				// Otherwise the time left is the remaining amount over the rate. Example: target
				// 100, held 40, rate 2 m3/s gives 30 s. With zero rate, or in batch mode, nothing
				// is scheduled.
				amountReady.restart( (amountToPickup - amount()) / inFluid.rate(), SECOND);
			}
		}
	}

	@Override
	void reset()
	{
		super.reset();
		// After the base reset, this block is propagated through inFluid.
		inFluid.propagateBlock(this);
	}

	private void updateDelayConstraint()
	{
		// The old constraint is always removed first, so at most one delay constraint exists at a
		// time.
		if (delayConstraint != null) {
			removeConstraint(delayConstraint);
			delayConstraint = null;
		}
		if (delay.size() == 0 || exitPending) {
			// No agent held, or an exit pending, means inflow must be zero.
			delayConstraint = addZeroRateConstraint( inFluid);
		}
	}

	@Override
	public String constraintsToString()
	{
		// Each non-null constraint goes on its own line; the result is empty when neither exists.
		String str = "";

		if (fluidConstraint != null) {
			str += fluidConstraint + "\n";
		}

		if (delayConstraint != null) {
			str += delayConstraint + "\n";
		}

		return str;
	}

	@Override
	void createRates()
	{
		// The not-connected constraint is added first, then the delay constraint for the current
		// state.
		fluidConstraint = addNotConnectedConstraint( inFluid);
		updateDelayConstraint();
	}

	@Override
	public void resetStats()
	{
		// Statistics of the integrator, the port and the delay are all reset together.
		fluidIntegrator.reset();
		inFluid.resetStats();
		delay.resetStats();
	}

	private void setBatch (Object newBatch, Color batchColor)
	{
		// When nothing is held, any incoming batch replaces the old one without completing a
		// pickup.
		if (batch == null || amount() <= 0) { // first batch
			batch = newBatch;
			this.batchColor = batchColor;
			return;
		}
		// Comparison uses equals, so equal batch objects count as the same batch.
		if (newBatch.equals(batch)) {
			return;
		}
		/*
		 * A different batch arrives. If pickup by batch, the ongoing pickup is finished immediately;
		 * in both modes the new batch then becomes the current one.
		 */
		if (!pickupByAmount) {
			// completePickup runs before the replacement, so onExit still receives the old batch
			// and its amount. Example: 30 of batch A is held when B arrives, so onExit gets 30 and
			// A.
			completePickup();
		}
		// In amount mode the fluid already held is from now on reported under the new batch.
		batch = newBatch;
		this.batchColor = batchColor;
	}

	public Object getBatch()
	{
		return batch;
	}

	private void completePickup()
	{
		// The agent at initialIndex (the first held one) is reported with the amount before it is
		// zeroed.
		onExit(delay.get( initialIndex), amount(), batch);
		// The next agent starts counting from zero.
		fluidIntegrator.setValue(0);
		// From here until the agent actually leaves (at once if the next block takes it, and
		// onDelayExit then clears the flag), exitPending makes updateDelayConstraint block all
		// inflow. Fluid arriving in that gap is therefore not counted toward the next agent.
		exitPending = true;
		// Releases the held agent, which the MANUAL delay would otherwise keep.
		delay.stopDelayForAll();
		updateDelayConstraint();
		// Inflow is re-solved under the new zero-rate constraint.
		solveRates( true, false);
	}

	@MireMexInternalAPI
	@Override
	public double getCapacity()
	{
		// By batch the capacity is three times the held amount. Example: 20 held gives 60, so the
		// amount is always a third of the reported capacity.
		return pickupByAmount ? amountToPickup : 3 * amount();
	}

	@MireMexInternalAPI
	@Override
	public int numberOfBatches()
	{
		// At most one batch is held at a time.
		return (amount() > 0) ? 1 : 0;
	}

	@MireMexInternalAPI
	@Override
	public double getBatchSize(int batch)
	{
		// The index is ignored because there is never more than one batch.
		return amount();
	}

	@MireMexInternalAPI
	@Override
	public Color getBatchColor(int batch)
	{
		// No color is reported while the block is empty.
		return (amount() > 0) ? batchColor : null;
	}

	@MireMexInternalAPI
	@Override
	public double getProcessingProgress()
	{
		// Accumulation reports no separate processing progress.
		return 0;
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
}
