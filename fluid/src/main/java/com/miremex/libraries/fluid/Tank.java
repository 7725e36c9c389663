/*
 * Keeps a fluid store whose port rates come from the FluidBlock solver and whose content and
 * batches are tracked between solves. createRates() adds the port, priority and rate-limit
 * constraints, and beforeSolve() re-adds the empty and full constraints from the amount held.
 * afterSolve() takes the solved port rates, brings the batch queue up to date, sets the
 * integrator's slope and reschedules the timeout events. Those events fire at times worked out
 * from the amount and the net rate, then call back into solveRates() or the overridable hooks.
 * onStartup() sets batchesTime and the initial batch before the ports start integrating and are
 * connected.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.markup.StorageTank;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Fluid storage between an in port and an out port, as ProcessTank and MixTank embed it. It holds
 * up to 'capacity', starting with 'initialAmount' of the initial batch, and keeps the batches it
 * holds in arrival order: fluid enters at the tail and leaves from the head. While empty the
 * outflow cannot exceed the inflow, and while full the inflow cannot exceed the outflow; the
 * outflow is capped at 'maxRateOut' if 'limitRateOut' is set. The out port carries the head batch,
 * the default batch or the batch outputBatch() gives, by 'modeOutputBatch'. onEmpty() runs when
 * the stored amount runs out, onAbove() when it rises to amountAbove() and onBelow() when it falls
 * to amountBelow() (with 'actionOnAbove' and 'actionOnBelow' set).
 */
public class Tank extends FluidBlock {
	// Parameters
	public double capacity;
	public double initialAmount;
	public boolean limitRateOut;
	public double maxRateOut;
	public boolean customPriority;
	public int priorityOutCustom;
	public boolean customInitialBatch;
	public Object initialBatch;
	public boolean customInitialBatchColor;
	public OutputBatchMode modeOutputBatch;
	public boolean customOutputBatchColor;
	public StorageTank storageTank;
	public boolean showBatchesInFlowchart;
	public boolean actionOnAbove;
	public boolean actionOnBelow;

	/**
	 * Batch news arriving at the in port goes to acceptIncomingBatch(), which starts a new batch
	 * record when the batch changes.
	 */
	public FluidInPort in = new FluidInPort(this) {
		@Override
		void setBatchInfo(Object batch, Color color) {
			Tank.this.acceptIncomingBatch(batch, color);
		}
	};
	public FluidOutPort out = new FluidOutPort(this);

	/**
	 * scheduleLevelEvents() and the change handlers schedule these timeouts, and executeActionOf()
	 * dispatches them. restart(0) puts a hook call in its own event at the current time.
	 */
	public EventTimeout empty = new EventTimeout(this);
	public EventTimeout full = new EventTimeout(this);
	public EventTimeout above = new EventTimeout(this);
	public EventTimeout below = new EventTimeout(this);
	public EventTimeout batchswitch = new EventTimeout(this);
	public EventTimeout eventOnNewBatchIn = new EventTimeout(this);
	public EventTimeout eventOnRateChange = new EventTimeout(this);

	/** Batches held, oldest (leaving first) at index 0. */
	private ArrayList<BatchRecord> batchQueue = new ArrayList<BatchRecord>();
	/**
	 * Holds the amount in m3. It is created in doCreate() from initialAmount, 0, capacity and the
	 * tolerance, and its change rate is set to in minus out after every solve.
	 */
	private LinearIntegrator contentIntegrator;
	/** Model time (seconds) up to which the batch sizes are brought. */
	private double batchesTime;
	/**
	 * The last batch and color announced at the in port. While inBatch is null, inflow is recorded
	 * as the default batch with the default color.
	 */
	private Object inBatch;
	private Color inColor;
	/**
	 * An action is armed only once the amount is seen more than TOLERANCE on the far side of its
	 * threshold, and is cleared when it fires. So each crossing fires once, not again and again
	 * while the amount sits at the threshold.
	 */
	private boolean aboveArmed;
	private boolean belowArmed;
	/**
	 * The zero-based out priority: priorityOutCustom - 1 when customPriority is set, else 0. The
	 * solver gets 1 + this, so the default priorityOutCustom of 1 gives port priority 1.
	 */
	private int outPriority;
	/** The outflow rate before and after its last change, for onRateChange. */
	private double reportedRate;
	private double lastReportedRate;

	/**
	 * The solver constraints this tank owns. Each is removed before it is replaced, null stands
	 * for none, and preInitialize() clears them.
	 */
	private RateConstraint rateConstraint;
	private RateConstraint emptyConstraint;
	private RateConstraint fullConstraint;

	public Tank(Engine engine, Agent owner, AgentList<? extends Tank> population) {
		super(engine, owner, population);
	}

	@MireMexInternalCodegenAPI
	public boolean _customPriority_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public int _priorityOutCustom_DefaultValue_xjal() {
		return 1;
	}

	@MireMexInternalCodegenAPI
	public boolean _customInitialBatch_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public Object _initialBatch_DefaultValue_xjal() {
		return BatchTypes.DEFAULT_BATCH;
	}

	@MireMexInternalCodegenAPI
	public boolean _customInitialBatchColor_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public StorageTank _storageTank_DefaultValue_xjal() {
		return null;
	}

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
		return true;
	}

	@MireMexInternalCodegenAPI
	public boolean _actionOnAbove_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public boolean _actionOnBelow_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_capacity() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_initialAmount() {
		return CUBIC_METER;
	}

	@MireMexInternalCodegenAPI
	public FlowRateUnits getUnitsForCodeOf_maxRateOut() {
		return CUBIC_METER_PER_SECOND;
	}

	@MireMexInternalCodegenAPI
	public AmountUnits getUnitsForCodeOf_amountAbove() {
		return CUBIC_METER;
	}

	/**
	 * An unchanged value returns early and triggers no re-solve. Otherwise the out cap is replaced
	 * and the rates are re-solved once the solver is ready.
	 */
	public void set_limitRateOut(boolean value) {
		if (value == limitRateOut) return;
		limitRateOut = value;
		onRateLimitChanged();
		onChange();
	}

	public void set_maxRateOut(double value) {
		if (value == maxRateOut) return;
		maxRateOut = value;
		onRateLimitChanged();
		onChange();
	}

	/**
	 * Before the solver is ready nothing is done here, because createRates() reads limitRateOut
	 * and maxRateOut when it builds the constraints.
	 */
	private void onRateLimitChanged() {
		if (isSolverReady()) {
			updateRateLimit();
			solveRates(true, false);
		}
	}

	/**
	 * Before onStartup() sets initialized, the port batch is left alone; the new mode is used
	 * whenever updateOutputBatch() next runs.
	 */
	public void set_modeOutputBatch(OutputBatchMode value) {
		if (value == modeOutputBatch) return;
		modeOutputBatch = value;
		if (initialized) updateOutputBatch();
		onChange();
	}

	public void set_customOutputBatchColor(boolean value) {
		if (value == customOutputBatchColor) return;
		customOutputBatchColor = value;
		if (initialized) updateOutputBatch();
		onChange();
	}

	/**
	 * Switching the action on reads amountAbove() afresh, so a changed threshold applies at once.
	 */
	public void set_actionOnAbove(boolean value) {
		if (value == actionOnAbove) return;
		actionOnAbove = value;
		// If the amount is already at or above amountAbove() when the action is switched on,
		// nothing fires. The amount must first fall more than TOLERANCE below the threshold to arm
		// it.
		aboveArmed = false;
		if (isSolverReady()) scheduleLevelEvents();
		onChange();
	}

	// Overridable hooks
	public Object outputBatch(Object batch) {
		// updateOutputBatch() calls this only in OUTPUT_BATCH_CUSTOM mode, passing the head batch;
		// a null result is refused by checkNotNull.
		return batch;
	}

	public Color outputBatchColor(Object batch) {
		return ColorPalette.colorForBatch(batch);
	}

	/** Color of the initial batch when 'customInitialBatchColor' is set. */
	public Color initialBatchColor(Object batch) {
		return ColorPalette.colorForBatch(batch);
	}

	/**
	 * scheduleLevelEvents() reads both thresholds each time it runs. By default the above action
	 * fires at capacity and the below action at 0.
	 */
	public double amountAbove() {
		return capacity;
	}

	public double amountBelow() {
		return 0;
	}

	/**
	 * Called after the empty event has set the amount to 0, cleared the batches and re-solved.
	 */
	public void onEmpty() {
	}

	public void onAbove(double amount) {
	}

	public void onBelow(double amount) {
	}

	public void onNewBatchIn(Object batch) {
	}

	/** Called after the outflow rate changed, with the rate before and after. */
	public void onRateChange(double oldRate, double newRate) {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout event) {
		if (event == empty) {
			// Batches are first advanced to now, so the outflow up to this moment is taken from
			// them. The integrator is then set to exactly 0 to drop any rounding from the
			// integrated rate, and the re-solve picks up the empty constraint through
			// beforeSolve().
			advanceBatches();
			contentIntegrator.setValue(0);
			batchQueue.clear();
			solveRates(true, false);
			onEmpty();
		} else if (event == full) {
			// Set to exactly capacity for the same reason; the re-solve then holds the inflow at
			// or below the outflow.
			contentIntegrator.setValue(capacity);
			solveRates(true, false);
		} else if (event == above) {
			// Disarmed before the hook runs, so a reschedule at the same amount does not fire it
			// again.
			aboveArmed = false;
			onAbove(amount());
		} else if (event == below) {
			belowArmed = false;
			onBelow(amount());
		} else if (event == batchswitch) {
			// The head batch has drained: advancing drops it, the out port takes the next batch,
			// and the next switch is scheduled.
			advanceBatches();
			updateOutputBatch();
			scheduleLevelEvents();
		} else if (event == eventOnNewBatchIn) {
			// Reports inBatch as it stands when the event runs, which is the latest batch if
			// several arrived at the same time.
			onNewBatchIn(inBatch);
		} else if (event == eventOnRateChange) {
			onRateChange(lastReportedRate, reportedRate);
		} else {
			super.executeActionOf(event);
		}
	}

	/**
	 * A block merged at one port is passed on to the other port too, so both sides end up with it.
	 * Nothing is passed on when the base merge returns false.
	 */
	@Override
	boolean mergeWithPort(FluidPort port, FluidBlock block) {
		if (!super.mergeWithPort(port, block)) return false;
		if (port != out) out.propagateBlock(block);
		if (port != in) in.propagateBlock(block);
		return true;
	}

	/**
	 * Each port starts over with this tank as its block.
	 */
	@Override
	void reset() {
		super.reset();
		in.propagateBlock(this);
		out.propagateBlock(this);
	}

	/**
	 * Chains the rate count through the in port and then the out port, each continuing from the
	 * count the previous one returned.
	 */
	@Override
	int accumulateRateCount(int rateCount) {
		return out.assignOrder(in.assignOrder(rateCount));
	}

	@Override
	void initializeConstraints() {
		in.resetOrder();
		out.resetOrder();
	}

	@Override
	void preInitialize() {
		rateConstraint = null;
		emptyConstraint = null;
		fullConstraint = null;
		outPriority = 0;
	}

	@Override
	void createRates() {
		addNotConnectedConstraint(in);
		addNotConnectedConstraint(out);
		// Example: customPriority set with priorityOutCustom 3 gives outPriority 2, and the out
		// port gets priority 3.
		outPriority = customPriority ? priorityOutCustom - 1 : 0;
		addPortPriority(out, 1 + outPriority);
		updateRateLimit();
		updateLevelConstraints();
	}

	/** The empty and full constraints follow the amount held at each solve. */
	@Override
	void beforeSolve() {
		updateLevelConstraints();
	}

	@Override
	void afterSolve() {
		// Acts only when a solved value differs from a port's current rate. An unchanged solve
		// leaves the batches, the integrator and the events as they are.
		if (in.rate() != getPortValue(in) || out.rate() != getPortValue(out)) {
			// Batches must advance before the port rates change, so the time since the last update
			// is charged at the old rates.
			advanceBatches();
			double oldRate = out.rate();
			in.updateRate();
			out.updateRate();
			contentIntegrator.setChangeRate(in.rate() - out.rate());
			updateOutputBatch();
			scheduleLevelEvents();
			if (out.rate() != oldRate) {
				lastReportedRate = oldRate;
				reportedRate = out.rate();
				// The two fields hold the rates the hook will receive when this event runs.
				eventOnRateChange.restart(0);
			}
		}
	}

	/**
	 * Without limitRateOut the cap is Utils.MAXIMUM_RATE, so a rate constraint is always present
	 * and is swapped whole when the limit changes.
	 */
	private void updateRateLimit() {
		removeConstraint(rateConstraint);
		rateConstraint = addMaxConstraint(out, limitRateOut ? maxRateOut : Utils.MAXIMUM_RATE);
	}

	/**
	 * At or below 0 the outflow may not exceed the inflow, and at or above capacity the inflow may
	 * not exceed the outflow; in between neither constraint is present.
	 */
	private void updateLevelConstraints() {
		removeConstraint(emptyConstraint);
		removeConstraint(fullConstraint);
		emptyConstraint = amount() <= 0 ? addLessOrEqualConstraint(out, in) : null;
		fullConstraint = amount() >= capacity ? addLessOrEqualConstraint(in, out) : null;
	}

	/**
	 * Schedules the moments the amount runs out, reaches the capacity, crosses the above and below
	 * thresholds and the head batch has left, from the amount now and the net rate.
	 */
	private void scheduleLevelEvents() {
		double amount = amount();
		double net = in.rate() - out.rate();
		// All five events are reset first, so only the times worked out from the present state
		// stay pending.
		empty.reset();
		full.reset();
		above.reset();
		below.reset();
		batchswitch.reset();
		// Example: 6 m3 held with in 1 and out 3 m3/s gives net -2, so empty fires in 6 / 2 = 3 s
		// and full is not scheduled.
		if (net < 0 && amount > 0) empty.restart(amount / -net, SECOND);
		if (net > 0 && amount < capacity) full.restart((capacity - amount) / net, SECOND);
		// Once armed, an amount already at the level fires at once. A rising amount fires after
		// (level - amount) / net, so 2 m3 short at net 0.5 m3/s gives 4 s. The below branch
		// mirrors this for a falling amount.
		if (actionOnAbove) {
			double level = amountAbove();
			if (amount < level - Utils.TOLERANCE) aboveArmed = true;
			if (aboveArmed && amount >= level) above.restart(0);
			else if (aboveArmed && net > 0) above.restart((level - amount) / net, SECOND);
		}
		if (actionOnBelow) {
			double level = amountBelow();
			if (amount > level + Utils.TOLERANCE) belowArmed = true;
			if (belowArmed && amount <= level) below.restart(0);
			else if (belowArmed && net < 0) below.restart((amount - level) / -net, SECOND);
		}
		// A switch is only needed when a second batch waits behind the head. With out at 2 m3/s
		// and a 5 m3 head it fires after 2.5 s.
		if (batchQueue.size() > 1 && out.rate() > 0)
			batchswitch.restart(batchQueue.get(0).size / out.rate(), SECOND);
	}

	/**
	 * Brings the batch sizes to the current time at the present rates: the inflow since then joins
	 * the tail batch (a new one if the incoming batch differs) and the outflow leaves from the head.
	 * A head that has run out is dropped while a later batch follows it.
	 */
	private void advanceBatches() {
		double now = time(SECOND);
		double dt = now - batchesTime;
		batchesTime = now;
		// A second call at the same time returns here, so several callers can advance in turn
		// without counting flow twice.
		if (dt <= 0) return;
		// Inflow and outflow use the port rates still in force, which is why callers advance
		// before the rates change.
		double added = in.rate() * dt;
		if (added > 0) {
			// Example: a tail batch X of 2 m3 receiving 3 s of X at 1 m3/s grows to 5 m3; a
			// different batch would start a new record instead.
			Object batch = inBatch != null ? inBatch : BatchTypes.DEFAULT_BATCH;
			int n = batchQueue.size();
			if (n > 0 && batch.equals(batchQueue.get(n - 1).batch))
				batchQueue.get(n - 1).size += added;
			else
				batchQueue.add(new BatchRecord(batch, added, inColor != null ? inColor : ColorPalette.defaultBatchColor));
		}
		double removed = out.rate() * dt;
		// Outflow drains the head first. A head left with no more than TOLERANCE is removed and
		// the rest moves on to the next batch, but the last batch stays even at zero. Example:
		// batches of 1 and 4 m3 with 3 m3 removed leave one batch of 2 m3.
		while (removed > 0 && !batchQueue.isEmpty()) {
			BatchRecord head = batchQueue.get(0);
			double taken = Math.min(head.size, removed);
			head.size -= taken;
			removed -= taken;
			if (head.size > Utils.TOLERANCE || batchQueue.size() == 1) break;
			batchQueue.remove(0);
		}
	}

	private void acceptIncomingBatch(Object batch, Color color) {
		// A null batch, or the same batch again, changes nothing.
		if (batch == null || batch.equals(inBatch)) return;
		// Advancing first charges the inflow so far to the old batch.
		advanceBatches();
		inBatch = batch;
		inColor = color;
		int n = batchQueue.size();
		// A zero-size record is added only when the tail holds another batch. With nothing held,
		// advanceBatches() creates the record once inflow arrives.
		if (n > 0 && !batch.equals(batchQueue.get(n - 1).batch))
			batchQueue.add(new BatchRecord(batch, 0, color));
		eventOnNewBatchIn.restart(0);
		// Before onStartup() sets initialized, only the batch is recorded and the new-batch event
		// is started.
		if (initialized) {
			updateOutputBatch();
			scheduleLevelEvents();
		}
	}

	/**
	 * Sets the batch at the out port from the head batch (the incoming one while nothing is held),
	 * by the output batch mode.
	 */
	public void updateOutputBatch() {
		Object head = batchQueue.isEmpty() ? inBatch : batchQueue.get(0).batch;
		Color headColor = batchQueue.isEmpty() ? inColor : batchQueue.get(0).color;
		// While nothing is held and no batch has been announced, the out port is left unchanged.
		if (head == null) return;
		Object batch = head;
		Color color = headColor;
		if (modeOutputBatch == OutputBatchMode.OUTPUT_BATCH_DEFAULT) {
			batch = BatchTypes.DEFAULT_BATCH;
			color = ColorPalette.defaultBatchColor;
		} else if (modeOutputBatch == OutputBatchMode.OUTPUT_BATCH_CUSTOM) {
			batch = outputBatch(head);
			checkNotNull("outputBatch()", batch);
			color = customOutputBatchColor ? outputBatchColor(batch) : ColorPalette.colorForBatch(batch);
			checkColorNotNull("outputBatchColor()", color);
		}
		// The port is set only when the batch or the color differs, so repeated calls with the
		// same result do not set it again.
		if (!batch.equals(out.batch()) || !color.equals(out.color()))
			out.setBatchInfo(batch, color);
	}

	/**
	 * Read from the integrator, so it follows the net rate between events. Batch sizes are only
	 * brought up to date by advanceBatches().
	 */
	public double amount() {
		return contentIntegrator.value();
	}

	/**
	 * checkAmountType is passed units of a different kind of amount; the result is converted from
	 * m3.
	 */
	public double amount(AmountUnits units) {
		checkAmountType(units.getAmountType());
		return CUBIC_METER.convertTo(amount(), units);
	}

	public boolean isEmpty() {
		return amount() <= 0;
	}

	public double amountPassedIn() {
		return in.amountPassed();
	}

	public double amountMin() {
		return contentIntegrator.min();
	}

	public double amountMax() {
		return contentIntegrator.max();
	}

	public double amountAverage() {
		return contentIntegrator.average();
	}

	/**
	 * Advances first so the count and sizes are current. The indexed getters call this for their
	 * range check, so they advance as well.
	 */
	public int numberOfBatches() {
		advanceBatches();
		return batchQueue.size();
	}

	public Object getBatch(int index) {
		checkIndexRange(index, numberOfBatches());
		return batchQueue.get(index).batch;
	}

	public double getBatchSize(int index) {
		checkIndexRange(index, numberOfBatches());
		return batchQueue.get(index).size;
	}

	public double getBatchSize(int index, AmountUnits units) {
		return CUBIC_METER.convertTo(getBatchSize(index), units);
	}

	public Color getBatchColor(int index) {
		checkIndexRange(index, numberOfBatches());
		return batchQueue.get(index).color;
	}

	/** The amount held below batch {@code index}: the sizes of the batches that leave before it. */
	public double getBatchOffset(int index) {
		checkIndexRange(index, numberOfBatches());
		// Example: batch sizes 2, 3 and 4 with index 2 give an offset of 5.
		double offset = 0;
		for (int i = 0; i < index; i++)
			offset += batchQueue.get(i).size;
		return offset;
	}

	@Override
	public void resetStats() {
		contentIntegrator.reset();
		in.resetStats();
		out.resetStats();
	}

	/**
	 * Every amount unit must be of the capacity's kind. The rate and threshold units are checked
	 * only when their features are switched on.
	 */
	@Override
	AmountType defaultAmountType() {
		AmountType type = getUnitsForCodeOf_capacity().getAmountType();
		checkCompatible(type, getUnitsForCodeOf_initialAmount().getAmountType());
		if (limitRateOut)
			checkCompatible(type, getUnitsForCodeOf_maxRateOut().getAmountUnits().getAmountType());
		if (actionOnAbove)
			checkCompatible(type, getUnitsForCodeOf_amountAbove().getAmountType());
		return type;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		// The integrator is made here, so amount() and the statistics cannot be read before
		// doCreate() has run.
		contentIntegrator = new LinearIntegrator(this, initialAmount, 0, capacity, Utils.TOLERANCE);
	}

	/**
	 * Starts the seven timeouts after the base start; they only fire once they are scheduled.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		empty.start();
		full.start();
		above.start();
		below.start();
		batchswitch.start();
		eventOnNewBatchIn.start();
		eventOnRateChange.start();
	}

	/**
	 * Runs once: checks the parameters, fills the tank with the initial batch, starts the ports
	 * and joins the blocks on both sides.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// The guard means later calls only run the base startup.
		if (initialized) return;
		initialized = true;
		checkPositiveValue("capacity", capacity);
		checkNonNegativeRate("initialAmount", initialAmount);
		checkNotGreater("initialAmount", initialAmount, "capacity", capacity);
		checkNonNegative("maxRateOut", maxRateOut);
		checkNonNegativeInt("priorityOutCustom", priorityOutCustom);
		// batchesTime starts at now, so the first advance counts only flow after startup.
		batchesTime = time(SECOND);
		if (initialAmount > 0) {
			Object batch = customInitialBatch ? initialBatch : BatchTypes.DEFAULT_BATCH;
			checkNotNull("initialBatch", batch);
			// Without a custom initial batch the default color is used. Otherwise
			// initialBatchColor() is used when customInitialBatchColor is set, else the palette
			// color for the batch.
			Color color = !customInitialBatch ? ColorPalette.defaultBatchColor
					: customInitialBatchColor ? initialBatchColor(batch) : ColorPalette.colorForBatch(batch);
			batchQueue.add(new BatchRecord(batch, initialAmount, color));
			updateOutputBatch();
		}
		// The ports start integrating and are connected only after the initial batch is in place.
		in.startIntegration();
		out.startIntegration();
		connectPorts(in, out);
	}

	/**
	 * Building the text advances the batch queue, through numberOfBatches().
	 */
	@Override
	public String toString() {
		return getFullName() + " - Tank\n"
				+ "in: Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n"
				+ "out: Rate = " + formatFlowRateUnits(out.rate(), getFlowRateUnits()) + "\n"
				+ "Contains " + formatAmountUnits(amount(), getAmountUnits2()) + " in " + numberOfBatches() + " batches\n";
	}

	/**
	 * The events and ports are destroyed before the base block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		empty.onDestroy();
		full.onDestroy();
		above.onDestroy();
		below.onDestroy();
		batchswitch.onDestroy();
		eventOnNewBatchIn.onDestroy();
		eventOnRateChange.onDestroy();
		in.onDestroy();
		out.onDestroy();
		super.onDestroy();
	}
}
