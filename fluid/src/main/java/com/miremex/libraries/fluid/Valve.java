/*
 * Models a valve between one fluid inlet and one fluid outlet: the inlet and outlet rates are held
 * equal, and the outlet is capped at 0 when closed, at openRate, or at Utils.MAXIMUM_RATE when
 * maxOpenRate is set. Each parameter setter runs a change handler. Once the solver is ready, that
 * handler rebuilds the open-limit constraint, re-solves rates and updates the capacity integrator.
 * afterSolve reacts to a changed inlet rate by feeding it to the portion and dispense integrators
 * and rescheduling the portionPassed and dispenseCompleted timeouts from the remaining amount
 * divided by that rate. Those timeouts then raise zero-delay notification events that call the
 * overridable onPortion, onDispensed, onNewBatchIn and onRateChange hooks, while presentation
 * shapes and statistics logging read the same state.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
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
import java.util.List;
import java.util.Map;

/**
 * A fluid block whose rate is solved together with its neighbours. It adds four constraints of its
 * own and several timeout events that turn amounts passed into callbacks.
 */
public class Valve extends FluidBlock {
    /**
     * When true, the outlet cap is Utils.MAXIMUM_RATE and the capacity used for utilization is
     * infinite, so openRate is ignored while it stays set.
     */
    public boolean maxOpenRate;
    /**
     * Always stored in cubic metres per second; the unit-taking accessors convert to and from this
     * unit.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER_PER_SECOND)
    public double openRate;
    public boolean closed;
    public boolean showBatchesInFlowchart;
    public boolean actionOnPortion;
    /**
     * Stored in cubic metres. It is only copied into portionTarget when a portion starts, so a
     * change takes effect from the next portion on.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
    public double portionSize;
    /**
     * Shared by all Valve instances and filled on the first getParameterNames call.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNameCache;
    /**
     * Replaced on every updateOpenLimit call. The old constraint is removed first so that only one
     * cap is active on the outlet.
     */
    private RateConstraint openLimitConstraint;
    /**
     * This and the next two constraints are created in createRates, cleared in preInitialize and
     * printed by constraintsToString.
     */
    private RateConstraint inputConstraint;
    private RateConstraint outputConstraint;
    private RateConstraint transferConstraint;
    /**
     * Size of the portion that just finished. It is kept because startPortion overwrites
     * portionTarget before the zero-delay eventOnPortionPassed hands it to onPortion.
     */
    private double lastPortionAmount;
    /**
     * Dispense target captured before dispenseTarget is zeroed, so onDispensed still receives the
     * amount that was dispensed.
     */
    private double lastDispensedAmount;
    /**
     * Amount the current portion must reach before portionPassed fires. It is also the upper limit
     * of portionIntegrator.
     */
    private double portionTarget;
    /**
     * Last batch accepted from the inlet. It is forwarded to the outlet by eventOnNewBatchIn.
     */
    private Object currentBatch;
    private Color currentBatchColor;
    /**
     * A positive value means a dispense is in progress and the valve will close when it is
     * reached; 0 means no dispense.
     */
    private double dispenseTarget;
    /**
     * Integrates the inlet rate from 0 for the current portion, capped at portionTarget.
     */
    private LinearIntegrator portionIntegrator;
    /**
     * Integrates the inlet rate from 0 for the current dispense, capped at dispenseTarget.
     */
    private LinearIntegrator dispenseIntegrator;
    /**
     * Integrates the capacity value over time so utilizationTotal can divide by its time average.
     */
    private LinearIntegrator capacityIntegrator;
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors;
    /**
     * Fires when the amount in the current portion reaches portionTarget. It is rescheduled by
     * schedulePortionEvent.
     */
    public EventTimeout portionPassed = new EventTimeout(this);
    /**
     * Zero-timeout event restarted by acceptIncomingBatch. It calls onNewBatchIn and then forwards
     * the batch to the outlet if the valve is open.
     */
    public EventTimeout eventOnNewBatchIn = new EventTimeout(this);
    public EventTimeout eventOnPortionPassed = new EventTimeout(this);
    /**
     * Fires when dispenseTarget has passed. It is rescheduled by scheduleDispenseCompletion and
     * closes the valve.
     */
    public EventTimeout dispenseCompleted = new EventTimeout(this);
    public EventTimeout eventOnDispenseCompleted = new EventTimeout(this);
    /**
     * Restarted by afterSolve whenever the solved inlet rate differs from the published one. It
     * passes the new rate to onRateChange.
     */
    public EventTimeout eventOnRateChange = new EventTimeout(this);
    @MireMexInternalCodegenAPI
    protected static final int baseIndex = 0;
    @MireMexInternalCodegenAPI
    protected static final Font smallFont;
    @MireMexInternalCodegenAPI
    protected static final Font mediumFont;
    @MireMexInternalCodegenAPI
    protected static final Font labelFont;
    protected static final Color dimColor;
    /**
     * These ids are what the clickable shapes pass to onShapeClick, whose switch dispatches on
     * them.
     */
    @MireMexInternalCodegenAPI
    protected static final int bodyShapeId = 3;
    @MireMexInternalCodegenAPI
    protected static final int dotShapeId = 4;
    @MireMexInternalCodegenAPI
    protected static final int counterShapeId = 5;
    @MireMexInternalCodegenAPI
    protected static final int fillShapeId = 6;
    @MireMexInternalCodegenAPI
    protected static final int toggleShapeId = 7;
    @MireMexInternalCodegenAPI
    protected static final int shapeId8 = 8;
    @MireMexInternalCodegenAPI
    protected static final int shapeId9 = 9;
    @MireMexInternalCodegenAPI
    protected static final int shapeId10 = 10;
    @MireMexInternalCodegenAPI
    protected static final int shapeId11 = 11;
    @MireMexInternalCodegenAPI
    protected static final int shapeId12 = 12;
    @MireMexInternalCodegenAPI
    protected static final int shapeId13 = 13;
    @MireMexInternalCodegenAPI
    protected static final int shapeId14 = 14;
    @MireMexInternalCodegenAPI
    protected static final int shapeId15 = 15;
    @MireMexInternalCodegenAPI
    protected static final int shapeId16 = 16;
    protected ShapePolyLine bodyLine;
    protected ShapeText dotText;
    protected ShapeGroup counterGroup;
    protected ShapePolyLine fillLine;
    protected ShapePolyLine toggleLine;
    protected ShapeLine flowLine;
    protected ShapeOval inletOval;
    protected ShapeOval outletOval;
    protected ShapeGroup ovalGroup;
    protected ShapeLine batchesLine;
    protected ShapeText batchesLabel;
    protected ShapeLine animationLine;
    protected ShapeText animationLabel;
    /**
     * Extra level created in createLevels16. It holds the hidden batches and animation lines and
     * labels.
     */
    protected Level animationLevel;
    /**
     * Levels inherited from the superclass followed by animationLevel, returned by getLevels.
     */
    private Level[] levels;
    /**
     * Inlet port whose setBatchInfo override passes each incoming batch to acceptIncomingBatch.
     * The batch reaches the outlet only through eventOnNewBatchIn, and only while the valve is
     * open.
     */
    public FluidInPort in = new FluidInPort(this) {
        @Override
        void setBatchInfo(Object batch, Color color) {
            Valve.this.acceptIncomingBatch(batch, color);
        }
    };
    public FluidOutPort out = new FluidOutPort(this) {
    };
    /**
     * Set by bindOwnerTanks. It is non-null only when the owner is a ProcessTank; mixTank follows
     * the same rule for MixTank.
     */
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient ProcessTank processTank;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient MixTank mixTank;

    /**
     * This method and the other _DefaultValue_xjal methods supply the values that
     * setParametersToDefaultValues writes straight into the fields.
     */
    @MireMexInternalCodegenAPI
    public boolean _maxOpenRate_DefaultValue_xjal() {
        Valve valve = this;
        return false;
    }
    /**
     * Same pattern as every parameter setter here. An equal value returns early, so neither the
     * handler nor onChange runs. The field is assigned before the handler, so the handler reads
     * the new value and receives the old one as its argument.
     */
    public void set_maxOpenRate(boolean maxOpenRate) {
        if (maxOpenRate == this.maxOpenRate) return;
        boolean oldMaxOpenRate = this.maxOpenRate;
        this.maxOpenRate = maxOpenRate;
        onMaxOpenRateChanged(oldMaxOpenRate);
        onChange();
    }
    /**
     * Reruns the maxOpenRate handler with the current value. That handler does nothing until
     * isSolverReady() is true.
     */
    protected void addLevelElements() {
        onMaxOpenRateChanged( maxOpenRate );
    }
    @MireMexInternalCodegenAPI
    protected void onMaxOpenRateChanged(boolean oldValue) {
        if (isSolverReady()) {
            updateOpenLimit();
            solveRates(true, false);
            // Each capacity change is pushed to capacityIntegrator here to keep
            // utilizationTotal's average correct.
            this.capacityIntegrator.setValue(capacityLimit());
        }
    }

    @MireMexInternalCodegenAPI
    public double _openRate_DefaultValue_xjal() {
        Valve valve = this;
        return 0.5;
    }
    /**
     * Converts the stored cubic-metres-per-second value into the requested units; for example, 1
     * m³/s read in cubic metres per hour gives 3600.
     */
    public double openRate(FlowRateUnits units) {
        return CUBIC_METER_PER_SECOND.convertTo(openRate, units);
    }
    /**
     * Converts the value into cubic metres per second first, so the main setter, its equality
     * check and the validation all work in one unit.
     */
    public void set_openRate(double value, FlowRateUnits units) {
        set_openRate( units.convertTo(value, CUBIC_METER_PER_SECOND) );
    }
    public void set_openRate(double openRate) {
        if (openRate == this.openRate) return;
        double oldOpenRate = this.openRate;
        this.openRate = openRate;
        onOpenRateChanged(oldOpenRate);
        onChange();
    }
    /**
     * Reruns the openRate handler, which repeats its validation and re-applies the cap once the
     * solver is ready.
     */
    protected void setupLevels() {
        onOpenRateChanged( openRate );
    }
    @MireMexInternalCodegenAPI
    protected void onOpenRateChanged(double oldValue) {
        checkNonNegative("openRate", openRate);
        checkNotTinyPositive("openRate", openRate);
        if (isSolverReady()) {
            updateOpenLimit();
            solveRates(true, false);
            this.capacityIntegrator.setValue(capacityLimit());
        }
    }

    @MireMexInternalCodegenAPI
    public FlowRateUnits getUnitsForCodeOf_openRate() {
        return CUBIC_METER_PER_SECOND;
    }
    @MireMexInternalCodegenAPI
    public FlowRateUnits getUnitsOf_openRate() {
        return CUBIC_METER_PER_SECOND;
    }

    @MireMexInternalCodegenAPI
    public boolean _closed_DefaultValue_xjal() {
        Valve valve = this;
        return false;
    }
    /**
     * Changing closed goes through onClosedChanged, which re-solves rates; open(), close() and
     * toggle() all use this setter.
     */
    public void set_closed(boolean closed) {
        if (closed == this.closed) return;
        boolean oldClosed = this.closed;
        this.closed = closed;
        onClosedChanged(oldClosed);
        onChange();
    }
    protected void setupPresentation() {
        onClosedChanged( closed );
    }
    @MireMexInternalCodegenAPI
    protected void onClosedChanged(boolean oldValue) {
        if (isSolverReady()) {
            updateOpenLimit();
            solveRates(true, false);
            this.capacityIntegrator.setValue(capacityLimit());
        }
        if (!closed && in.batch() != null) out.setBatchInfo( in.batch(), in.color() );
    }

    @MireMexInternalCodegenAPI
    public boolean _showBatchesInFlowchart_DefaultValue_xjal() {
        Valve valve = this;
        return true;
    }
    /**
     * Setting this has no effect on rates; only updateFillColor reads it when the shape next
     * redraws.
     */
    public void set_showBatchesInFlowchart(boolean showBatchesInFlowchart) {
        if (showBatchesInFlowchart == this.showBatchesInFlowchart) return;
        boolean oldShowBatchesInFlowchart = this.showBatchesInFlowchart;
        this.showBatchesInFlowchart = showBatchesInFlowchart;
        onShowBatchesChanged(oldShowBatchesInFlowchart);
        onChange();
    }
    protected void finishCreate() {
        onShowBatchesChanged( showBatchesInFlowchart );
    }
    @MireMexInternalCodegenAPI
    protected void onShowBatchesChanged(boolean oldValue) {
    }

    @MireMexInternalCodegenAPI
    public boolean _actionOnPortion_DefaultValue_xjal() {
        Valve valve = this;
        return false;
    }
    /**
     * Goes through onActionOnPortionChanged, which starts or cancels portion tracking.
     */
    public void set_actionOnPortion(boolean actionOnPortion) {
        if (actionOnPortion == this.actionOnPortion) return;
        boolean oldActionOnPortion = this.actionOnPortion;
        this.actionOnPortion = actionOnPortion;
        onActionOnPortionChanged(oldActionOnPortion);
        onChange();
    }
    protected void createLevels() {
        onActionOnPortionChanged( actionOnPortion );
    }
    @MireMexInternalCodegenAPI
    protected void onActionOnPortionChanged(boolean oldValue) {
        if (isSolverReady()) {
            if (actionOnPortion) startPortion();
            schedulePortionEvent();
        }
    }

    @MireMexInternalCodegenAPI
    public double _portionSize_DefaultValue_xjal() {
        Valve valve = this;
        return 10.0;
    }
    /**
     * Converts the stored cubic metres into the requested amount units.
     */
    public double portionSize(AmountUnits units) {
        return CUBIC_METER.convertTo(portionSize, units);
    }
    /**
     * Converts the value into cubic metres before the main setter stores it.
     */
    public void set_portionSize(double value, AmountUnits units) {
        set_portionSize( units.convertTo(value, CUBIC_METER) );
    }
    public void set_portionSize(double portionSize) {
        if (portionSize == this.portionSize) return;
        double oldPortionSize = this.portionSize;
        this.portionSize = portionSize;
        onPortionSizeChanged(oldPortionSize);
        onChange();
    }
    protected void resetAmountType() {
        onPortionSizeChanged( portionSize );
    }
    @MireMexInternalCodegenAPI
    protected void onPortionSizeChanged(double oldValue) {
    }

    @MireMexInternalCodegenAPI
    public AmountUnits getUnitsForCodeOf_portionSize() {
        return CUBIC_METER;
    }
    @MireMexInternalCodegenAPI
    public AmountUnits getUnitsOf_portionSize() {
        return CUBIC_METER;
    }

    /**
     * Overridable hooks with empty bodies. They are called from the zero-delay notification
     * events, with the finished portion, the dispensed amount, the new batch and the new inlet
     * rate respectively.
     */
    public void onPortion(double portion) { }
    public void onDispensed(double dispensed) { }
    public void onNewBatchIn(Object batch) { }
    public void onRateChange(double rate) { }
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        maxOpenRate = _maxOpenRate_DefaultValue_xjal();
        openRate = _openRate_DefaultValue_xjal();
        closed = _closed_DefaultValue_xjal();
        showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
        actionOnPortion = _actionOnPortion_DefaultValue_xjal();
        portionSize = _portionSize_DefaultValue_xjal();
    }
    @Override
    public boolean setParameter(java.lang.String name, java.lang.Object value, boolean useSetter) {
        String key = name;
        switch (name.hashCode()) {
            case -1636455288:
                if ( !key.equals("portionSize") ) break;
                if ( useSetter ) set_portionSize( ((Number)value).doubleValue() );
                else this.portionSize = ((Number)value).doubleValue();
                return true;

            case -1524770016:
                if ( !key.equals("showBatchesInFlowchart") ) break;
                if ( useSetter ) set_showBatchesInFlowchart( (Boolean)value );
                else this.showBatchesInFlowchart = (Boolean)value;
                return true;

            case -1357520532:
                if ( !key.equals("closed") ) break;
                if ( useSetter ) set_closed( (Boolean)value );
                else this.closed = (Boolean)value;
                return true;

            case -694885518:
                if ( !key.equals("actionOnPortion") ) break;
                if ( useSetter ) set_actionOnPortion( (Boolean)value );
                else this.actionOnPortion = (Boolean)value;
                return true;

            case -504712630:
                if ( !key.equals("openRate") ) break;
                if ( useSetter ) set_openRate( ((Number)value).doubleValue() );
                else this.openRate = ((Number)value).doubleValue();
                return true;

            case 1527584718:
                if ( !key.equals("maxOpenRate") ) break;
                if ( useSetter ) set_maxOpenRate( (Boolean)value );
                else this.maxOpenRate = (Boolean)value;
                return true;

        }
        return super.setParameter(name, value, useSetter);
    }
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParameter(java.lang.String name) {
        String key = name;
        switch (key.hashCode()) {
            case -1636455288:
                if ( !key.equals("portionSize") ) break;
                return (T)Double.valueOf( this.portionSize );

            case -1524770016:
                if ( !key.equals("showBatchesInFlowchart") ) break;
                return (T)Boolean.valueOf( this.showBatchesInFlowchart );

            case -1357520532:
                if ( !key.equals("closed") ) break;
                return (T)Boolean.valueOf( this.closed );

            case -694885518:
                if ( !key.equals("actionOnPortion") ) break;
                return (T)Boolean.valueOf( this.actionOnPortion );

            case -504712630:
                if ( !key.equals("openRate") ) break;
                return (T)Double.valueOf( this.openRate );

            case 1527584718:
                if ( !key.equals("maxOpenRate") ) break;
                return (T)Boolean.valueOf( this.maxOpenRate );

        }
        return (T)super.getParameter(name);
    }
    @Override
    public java.lang.String[] getParameterNames() {
        String[] ret = parameterNameCache;
        if (ret == null) {
            java.util.List<java.lang.String> list = new java.util.ArrayList<java.lang.String>( java.util.Arrays.asList( super.getParameterNames() ) );
            // own parameters
            list.add("maxOpenRate");
            list.add("openRate");
            list.add("closed");
            list.add("showBatchesInFlowchart");
            list.add("actionOnPortion");
            list.add("portionSize");
            ret = list.toArray(new java.lang.String[list.size()]);
            parameterNameCache = ret;
        }
        return ret;
    }
    @Override
    @MireMexInternalCodegenAPI
    public java.util.Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }
    @Override
    @MireMexInternalCodegenAPI
    public java.lang.String getNameOf(com.miremex.engine.EventTimeout timeout) {
        if (timeout == portionPassed) return "portionPassed";
        else if (timeout == eventOnNewBatchIn) return "eventOnNewBatchIn";
        else if (timeout == eventOnPortionPassed) return "eventOnPortionPassed";
        else if (timeout == dispenseCompleted) return "dispenseCompleted";
        else if (timeout == eventOnDispenseCompleted) return "eventOnDispenseCompleted";
        else if (timeout == eventOnRateChange) return "eventOnRateChange";
        else return super.getNameOf(timeout);
    }
    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        if (timeout == portionPassed) return EVENT_TIMEOUT_MODE_USER;
        if (timeout == eventOnNewBatchIn) return EVENT_TIMEOUT_MODE_USER;
        if (timeout == eventOnPortionPassed) return EVENT_TIMEOUT_MODE_USER;
        if (timeout == dispenseCompleted) return EVENT_TIMEOUT_MODE_USER;
        if (timeout == eventOnDispenseCompleted) return EVENT_TIMEOUT_MODE_USER;
        if (timeout == eventOnRateChange) return EVENT_TIMEOUT_MODE_USER;
        return super.getModeOf(timeout);
    }
    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        if (timeout == portionPassed) return toModelTime(0.0, MINUTE);
        if (timeout == eventOnNewBatchIn) return toModelTime(0.0, SECOND);
        if (timeout == eventOnPortionPassed) return toModelTime(0.0, SECOND);
        if (timeout == dispenseCompleted) return toModelTime(0.0, MINUTE);
        if (timeout == eventOnDispenseCompleted) return toModelTime(0.0, SECOND);
        if (timeout == eventOnRateChange) return toModelTime(0.0, SECOND);
        return super.getFirstOccurrenceTime(timeout);
    }
    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout timeout) {
        if (timeout == portionPassed) return toModelTime(1.0, MINUTE);
        if (timeout == eventOnNewBatchIn) return toModelTime(0.0, SECOND);
        if (timeout == eventOnPortionPassed) return toModelTime(0.0, SECOND);
        if (timeout == dispenseCompleted) return toModelTime(1.0, MINUTE);
        if (timeout == eventOnDispenseCompleted) return toModelTime(0.0, SECOND);
        if (timeout == eventOnRateChange) return toModelTime(0.0, SECOND);
        return super.evaluateTimeoutOf(timeout);
    }
    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(com.miremex.engine.EventTimeout timeout) {
        if (timeout == portionPassed) {
            EventTimeout _tmout_portionPassed = timeout;
            lastPortionAmount = portionTarget;
            eventOnPortionPassed.restart();
            startPortion();
            schedulePortionEvent();
            return;
        }
        if (timeout == eventOnNewBatchIn) {
            EventTimeout _tmout_eventOnNewBatchIn = timeout;
            onNewBatchIn(currentBatch);
            if ( !isClosed() ) {
                out.setBatchInfo( currentBatch, currentBatchColor );
            }
            return;
        }
        if (timeout == eventOnPortionPassed) {
            EventTimeout _tmout_eventOnPortionPassed = timeout;
            onPortion(lastPortionAmount);
            return;
        }
        if (timeout == dispenseCompleted) {
            EventTimeout _tmout_dispenseCompleted = timeout;
            // dispenseTarget is zeroed before close(). The re-solve that close triggers can reach
            // scheduleDispenseCompletion through afterSolve, and with a zero target it only resets
            // the event instead of rescheduling it.
            lastDispensedAmount = dispenseTarget;
            eventOnDispenseCompleted.restart();
            dispenseTarget = 0.0;
            close();
            return;
        }
        if (timeout == eventOnDispenseCompleted) {
            EventTimeout _tmout_eventOnDispenseCompleted = timeout;
            onDispensed(lastDispensedAmount);
            return;
        }
        if (timeout == eventOnRateChange) {
            EventTimeout _tmout_eventOnRateChange = timeout;
            onRateChange(in.rate());
            return;
        }
        super.executeActionOf(timeout);
    }

    @Override
    boolean mergeWithPort(FluidPort port, FluidBlock block) {
        if (!super.mergeWithPort(port, block)) {
            return false;
        }
        if (port != out) {
            out.propagateBlock(block);
        }
        if (port != in) {
            in.propagateBlock(block);
        }
        return true;
    }

    @Override
    int accumulateRateCount(int count) {
        int order = in.assignOrder(count);
        return out.assignOrder(order);
    }

    @Override
    void createRates() {
        inputConstraint = addNotConnectedConstraint(in);
        outputConstraint = addNotConnectedConstraint(out);
        transferConstraint = addEqualityConstraint(in, out);
        updateOpenLimit();
    }

    @Override
    void afterSolve() {
        if (in.rate() != getPortValue(in)) {
            in.updateRate();
            out.updateRate();
            portionIntegrator.setChangeRate(in.rate());
            dispenseIntegrator.setChangeRate(in.rate());
            schedulePortionEvent();
            scheduleDispenseCompletion();
            eventOnRateChange.restart();
        }
    }

    /**
     * Called whenever closed, maxOpenRate or openRate changes, and from createRates. The cap comes
     * from currentLimit.
     */
    private void updateOpenLimit() {
        removeConstraint(openLimitConstraint);
        openLimitConstraint = addMaxConstraint(out, currentLimit());
    }

    public boolean isClosed() {
        return closed;
    }

    public void open() {
        set_closed(false);
    }

    public void close() {
        set_closed(true);
    }

    public void toggle() {
        set_closed(!closed);
    }

    /**
     * Returns 0 whenever portion tracking is off, whatever the integrator holds.
     */
    public double amountPassedInPortion() {
        return actionOnPortion ? portionIntegrator.value() : 0;
    }

    /**
     * Example: portionTarget 10, 4 passed and an inlet rate of 0.5 give a delta of 6 and an event
     * in 12 seconds. At a zero rate nothing is scheduled, and afterSolve reschedules once the rate
     * changes. A non-positive delta fires at once.
     */
    private void schedulePortionEvent() {
        portionPassed.reset();
        if ( !actionOnPortion ) return;

        double delta = portionTarget - amountPassedInPortion();
        if (delta <= 0) portionPassed.restart(0);
        else if (in.rate() > 0) portionPassed.restart(delta/in.rate(), SECOND);
    }

    @Override
    public String toString() {
        String ret = getFullName() + " - " + "Valve" + "\n";
        ret+= "in:  Rate = " + formatFlowRateUnits( in.rate(), getFlowRateUnits() ) +"\n" ;
        ret+= "   Amount passed = " + formatAmountUnits( in.amountPassed(), getAmountUnits2() ) + "\n";
        ret+= "   Priority = " + getPortPriority(in) + "\n";
        ret+= "Maximum rate when open = " + (maxOpenRate ? Utils.MAXIMUM_RATE : formatFlowRateUnits(openRate, getFlowRateUnits())) + "\n";
        ret+= "Rate through the valve:\n";
        ret+= "   Minimum: " + formatFlowRateUnits(in.minRate(), getFlowRateUnits()) +"\n";
        ret+= "   Maximum: " + formatFlowRateUnits(in.maxRate(), getFlowRateUnits()) +"\n";
        ret+= "   Average: " + formatFlowRateUnits(in.averageRate(), getFlowRateUnits()) +"\n";
        ret+= "Utilization of bandwidth:\n";
        ret+= "   Current: " + format((int)(100 * utilization()))+"%\n";
        ret+= "   Total:   " + format((int)(100 * utilizationTotal()))+"% since start of operation\n";
        ret+= "Currently " + (closed ? "Closed" : "Open") +"\n";
        if (actionOnPortion) {
            ret+= "Recurrent action on portion of " + formatAmountUnits(portionTarget, getAmountUnits2()) +" is on"+"\n";
            ret+= "   Amount dispensed in current portion = " + formatAmountUnits(amountPassedInPortion(), getAmountUnits2()) + "\n";
        }
        if (dispenseTarget > 0) {
            ret+= "Now dispensing " + formatAmountUnits(dispenseTarget, getAmountUnits2()) +" and will close then"+"\n";
            ret+= "   Amount dispensed so far = " + formatAmountUnits(amountDispensedSoFar(), getAmountUnits2()) + "\n";
        }
        ret+= "Batch: " + in.batch() + "\n";

        return ret;
    }

    /**
     * Cumulative amount through the inlet, in cubic metres.
     */
    public double amountPassed() {
        return in.amountPassed();
    }

    /**
     * A null batch, or one equal to the current batch, is ignored, so repeated notifications of
     * the same batch do not raise eventOnNewBatchIn again.
     */
    private void acceptIncomingBatch(Object batch, Color color) {
        if (batch == null || batch.equals(currentBatch)) return;
        currentBatch = batch;
        currentBatchColor = color;
        eventOnNewBatchIn.restart();
    }

    /**
     * Each call replaces any dispense in progress and restarts the count from zero. The explicit
     * scheduling after open() is needed because open() on a valve that is already open changes
     * nothing, so afterSolve would not run.
     */
    public void dispense(double amount) {
        checkPositiveValue("amount in dispense()", amount);
        checkNotTinySmall("amount in dispense()", amount);
        dispenseTarget = amount;
        dispenseIntegrator.setValue(0);
        dispenseIntegrator.setUpperLimit(dispenseTarget);
        open();
        scheduleDispenseCompletion();
    }

    @Override
    void initializeConstraints() {
        in.resetOrder();
        out.resetOrder();
    }

    @Override
    void preInitialize() {
        inputConstraint = null;
        outputConstraint = null;
        transferConstraint = null;
        openLimitConstraint = null;
    }

    /**
     * closed takes precedence over maxOpenRate, so a closed valve is capped at 0 either way.
     */
    private double currentLimit() {
        if (closed) return 0.0;
        else return (maxOpenRate ? Utils.MAXIMUM_RATE : openRate);
    }

    /**
     * checkAmountType validates the unit's amount type before converting from cubic metres. The
     * other unit-taking accessors below follow the same pattern.
     */
    public double amountPassed(AmountUnits units) {
        checkAmountType( units.getAmountType() );
        return CUBIC_METER.convertTo( amountPassed(), units);
    }
    public void dispense(double amount, AmountUnits units) {
        checkAmountType( units.getAmountType() );
        dispense( units.convertTo(amount, CUBIC_METER) );
    }
    public double amountPassedInPortion(AmountUnits units) {
        checkAmountType( units.getAmountType() );
        return CUBIC_METER.convertTo( amountPassedInPortion(), units);
    }

    @Override
    AmountType resolveAmountType() {
        AmountType openRateType = maxOpenRate
                ? AmountType.ANY
                : getUnitsForCodeOf_openRate().getAmountUnits().getAmountType();

        if (actionOnPortion) {
            AmountUnits portionSizeUnits = getUnitsForCodeOf_portionSize();
            AmountType portionSizeType = portionSizeUnits.getAmountType();

            checkCompatible(openRateType, portionSizeType);
            return portionSizeType;
        }

        return openRateType;
    }

    /**
     * Reads the outlet rate, which the equality constraint keeps equal to the inlet rate after
     * each solve.
     */
    public double currentRate() {
        return out.rate();
    }

    public double currentRate(FlowRateUnits units) {
        checkAmountType( units.getAmountUnits().getAmountType() );
        return CUBIC_METER_PER_SECOND.convertTo( currentRate(), units );
    }

    @Override
    FlowRateUnits getFlowRateUnits() {
        return getUnitsForCodeOf_openRate();
    }

    @Override
    void reset() {
        super.reset();
        in.propagateBlock(this);
        out.propagateBlock(this);
    }

    @Override
    public String constraintsToString() {
        String ret = "";
        if (inputConstraint != null) ret += inputConstraint + "\n";
        if (outputConstraint != null) ret += outputConstraint + "\n";
        if (transferConstraint != null) ret += transferConstraint + "\n";
        if (openLimitConstraint != null) ret += openLimitConstraint + "\n";

        return ret;
    }

    /**
     * portionSize is validated at every portion start, so an invalid size raises its error here
     * and not when it was set.
     */
    private void startPortion() {
        checkPositiveValue("portionSize", portionSize);
        checkNotTinySmall("portionSize", portionSize);
        portionTarget = portionSize;
        portionIntegrator.setValue(0);
        portionIntegrator.setUpperLimit(portionTarget);
    }

    /**
     * Example: dispensing 3 with 1 already passed at a rate of 0.25 leaves a delta of 2, so the
     * event fires in 8 seconds. With no dispense active, the event is only reset.
     */
    private void scheduleDispenseCompletion() {
        dispenseCompleted.reset();
        if (dispenseTarget <= 0) return;

        double delta = dispenseTarget - amountDispensedSoFar();
        if (delta <= 0) dispenseCompleted.restart(0);
        else if (in.rate() > 0) dispenseCompleted.restart(delta/in.rate(), SECOND);
    }

    /**
     * Returns 0 when no dispense is active, even if the integrator still holds an earlier value.
     */
    public double amountDispensedSoFar() {
        return dispenseTarget > 0 ? dispenseIntegrator.value() : 0;
    }

    public double amountDispensedSoFar(AmountUnits units) {
        checkAmountType( units.getAmountType() );
        return CUBIC_METER.convertTo( amountDispensedSoFar(), units );
    }

    /**
     * Example: capacity 2 and an inlet rate of 0.5 give 0.25. A closed valve has capacity 0, and
     * with maxOpenRate the capacity is infinite; both return 0.
     */
    public double utilization() {
        double limit = capacityLimit();
        if (limit <= 0) return 0;
        if (limit == Double.POSITIVE_INFINITY) return 0;

        return in.rate()/limit;
    }

    public double utilizationTotal() {
        // capacityIntegrator averages the capacity over time. The average rate divided by that
        // gives total utilization, for example 0.5 / 2.0 = 0.25. An infinite or non-positive
        // average capacity yields 0.
        double averageCapacity = capacityIntegrator.average();
        if (averageCapacity == Double.POSITIVE_INFINITY || averageCapacity <= 0) return 0;
        return averageRate()/averageCapacity;
    }

    /**
     * Time average of the inlet rate, delegated to the port.
     */
    public double averageRate() {
        return in.averageRate();
    }

    public double averageRate(FlowRateUnits units) {
        checkAmountType( units.getAmountUnits().getAmountType() );
        return CUBIC_METER_PER_SECOND.convertTo( averageRate(), units );
    }

    /**
     * This is the capacity fed into capacityIntegrator and used by utilization(). It is 0 when
     * closed and infinite when maxOpenRate is set.
     */
    private double capacityLimit() {
        if (closed) return 0;
        return (maxOpenRate ? Double.POSITIVE_INFINITY : openRate);
    }

    @Override
    public void resetStats() {
        capacityIntegrator.reset();
        in.resetStats();
        out.resetStats();
    }

    /**
     * Returns the target of the dispense in progress, not the amount dispensed so far; it is 0
     * when none is active.
     */
    public double amountBeingDispensed() {
        return dispenseTarget;
    }

    public double amountBeingDispensed(AmountUnits units) {
        checkAmountType( units.getAmountType() );
        return CUBIC_METER.convertTo( amountBeingDispensed(), units );
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }
    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent _agent) {
        return super.isEmbeddedAgentPresentationVisible(_agent);
    }


    /**
     * This method and the next two give the x, y and z coordinates of the seven body polyline
     * points. Like the other point-array methods, each call returns a new array.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] initOwnerState() {
        return new double[] {0.0,-2.0,-12.0,-12.0,-2.0,8.0,8.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] bodyPointsY() {
        return new double[] {0.0,1.0,-5.0,9.0,3.0,9.0,5.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] initPlainVariables() {
        return new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] fillPointsX() {
        return new double[] {0.0,0.0,10.0,20.0,20.0,10.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] fillPointsY() {
        return new double[] {0.0,-14.0,-8.0,-14.0,0.0,-6.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] fillPointsZ() {
        return new double[] {0.0,0.0,0.0,0.0,0.0,0.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] togglePointsX() {
        return new double[] {0.0,0.0,-8.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] togglePointsY() {
        return new double[] {0.0,-10.0,-5.0};
    }
    @MireMexInternalCodegenAPI
    protected static final double[] togglePointsZ() {
        return new double[] {0.0,0.0,0.0};
    }
    /**
     * Needs the shapes that createBodyShapes made when the constructor ran; doCreate calls this
     * before initializing animationLevel.
     */
    @MireMexInternalCodegenAPI
    private void addAnimationElements() {
        this.animationLevel.addAll(new LevelElement[]{batchesLine,batchesLabel,animationLine,animationLabel});
    }
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int shapeId, int subIndex, double x, double y) {
        switch ( shapeId ) {
            case bodyShapeId: // body
                ShapePolyLine body = bodyLine;
                return true;

            case counterShapeId: // counter
                ShapeGroup counter = counterGroup;
                setCountersVisible(false);
                break;

            case toggleShapeId: // toggle
                ShapePolyLine toggle = toggleLine;
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                } else {
                    setCountersVisible(false);
                }
                break;

            default:
                return super.onShapeClick(shapeId, subIndex, x, y);
        }
        return false;
    }
    @MireMexInternalCodegenAPI
    private void updateDotText(ShapeText shape) {
        shape.setX( 10 );
        shape.setY( 6 );
        shape.setText( in.rate() );
    }
    @MireMexInternalCodegenAPI
    private void updateCounterVisibility(ShapeGroup shape) {
        shape.setVisible( isCountersVisible() );
    }
    @MireMexInternalCodegenAPI
    private void updateFillColor(ShapePolyLine shape) {
        shape.setFillColor( isClosed() || openRate <= 0 ? ColorPalette.silver: ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(), in.color()) );
    }
    @MireMexInternalCodegenAPI
    private void updateToggleColor(ShapePolyLine shape) {
        shape.setFillColor( ColorPalette.royalBlue );
    }
    @MireMexInternalCodegenAPI
    private void updateFlowLineColor(ShapeLine shape) {
        shape.setColor( UtilitiesColor.white );
    }
    @MireMexInternalCodegenAPI
    private void updateInletError(ShapeOval shape) {
        boolean error = in.isError();
        shape.setVisible( error );
        if (error) {
            shape.setFillColor( ColorPalette.red );
        }
    }
    @MireMexInternalCodegenAPI
    private void updateOutletError(ShapeOval shape) {
        boolean error = out.isError();
        shape.setVisible( error );
        if (error) {
            shape.setFillColor( ColorPalette.red );
        }
    }
    @Override
    public Level[] getLevels() {
        return levels;
    }
    /**
     * Creates all standalone shapes. Clickable shapes route their clicks to onShapeClick with
     * their id, and dynamic shapes call the update methods above before their own update. The four
     * animation shapes start hidden.
     */
    @MireMexInternalCodegenAPI
    private void createBodyShapes() {
        bodyLine = new ShapePolyLine( SHAPE_DRAW_2D, true, 62.0,48.0,0.0, null,null, 7, initOwnerState(), bodyPointsY(), initPlainVariables(), true, 10.0,1.0, LINE_STYLE_SOLID) {
             @MireMexInternalCodegenAPI public boolean onClick( double x, double y ) {
                return Valve.this.onShapeClick(bodyShapeId, 0, x, y );
            }
        };
        dotText = new ShapeText( SHAPE_DRAW_2D, true, 4.0,-7.0,0.0, 0.0,UtilitiesColor.blue, ".", smallFont,ALIGNMENT_CENTER) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateDotText(this);
                super.updateDynamicProperties();
            }
        };
        fillLine = new ShapePolyLine( SHAPE_DRAW_2D, true, 50.0,57.0,0.0, null,dimColor, 6, fillPointsX(), fillPointsY(), fillPointsZ(), true, 10.0,1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateFillColor(this);
                super.updateDynamicProperties();
            }
        };
        toggleLine = new ShapePolyLine( SHAPE_DRAW_2D, true, 70.0,53.0,0.0, null,null, 3, togglePointsX(), togglePointsY(), togglePointsZ(), true, 10.0,1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateToggleColor(this);
                super.updateDynamicProperties();
            }
             @MireMexInternalCodegenAPI public boolean onClick( double x, double y ) {
                return Valve.this.onShapeClick(toggleShapeId, 0, x, y );
            }
        };
        flowLine = new ShapeLine( SHAPE_DRAW_2D, true, 62.0,48.0,0.0, null, 8.0,5.0,0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateFlowLineColor(this);
                super.updateDynamicProperties();
            }
        };
        inletOval = new ShapeOval( SHAPE_DRAW_2D, true, 0.0,0.0,0.0, 0.0, null,null, 6.0,6.0, 10.0, 0.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateInletError(this);
                super.updateDynamicProperties();
            }
        };
        outletOval = new ShapeOval( SHAPE_DRAW_2D, true, 20.0,0.0,0.0, 0.0, null,null, 6.0,6.0, 0.0, 0.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateOutletError(this);
                super.updateDynamicProperties();
            }
        };
        batchesLine = new ShapeLine( SHAPE_DRAW_2D, false, 140.0,700.0,0.0, UtilitiesColor.black, 620.0,0.0,0.0, 1.0, 10.0, LINE_STYLE_SOLID);
        batchesLine.setVisible(false);
        batchesLabel = new ShapeText( SHAPE_DRAW_2D, false, 140.0,685.0,0.0, 0.0,UtilitiesColor.black, "Batches", mediumFont,ALIGNMENT_LEFT);
        batchesLabel.setVisible(false);
        animationLine = new ShapeLine( SHAPE_DRAW_2D, false, 140.0,850.0,0.0, UtilitiesColor.black, 620.0,0.0,0.0, 1.0, 10.0, LINE_STYLE_SOLID);
        animationLine.setVisible(false);
        animationLabel = new ShapeText( SHAPE_DRAW_2D, false, 140.0,835.0,0.0, 0.0,UtilitiesColor.black, "Animation", labelFont,ALIGNMENT_LEFT);
        animationLabel.setVisible(false);
    }
    @MireMexInternalCodegenAPI
    private void createGroups() {
        counterGroup = new ShapeGroup( this, SHAPE_DRAW_2D, true, 50.0,50.0,0.0,0.0, new Object[]{dotText}) {
            @Override
            public void updateDynamicProperties() {
                Valve.this.updateCounterVisibility(this);
                super.updateDynamicProperties();
            }
             @MireMexInternalCodegenAPI public boolean onClick( double x, double y ) {
                return Valve.this.onShapeClick(counterShapeId, 0, x, y );
            }
        };
        ovalGroup = new ShapeGroup( this, SHAPE_DRAW_2D, true, 50.0,50.0,0.0,0.0, new Object[]{inletOval, outletOval});
    }
    @MireMexInternalCodegenAPI
    private void afterShapeCreation() {
    }
    /**
     * Builds the level array from the superclass levels plus animationLevel, then creates the
     * shapes.
     */
    private void createLevels16() {
        this.animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D,0.0, true, true);
        this.levels = UtilitiesArray.concatenateArrays(super.getLevels(),new Level[]{animationLevel});
        createBodyShapes();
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
    public java.lang.String getNameOf(com.miremex.engine.Port<?,?> port) {
        if (port == in) return "in";
        else if (port == out) return "out";
        else return super.getNameOf(port);
    }

    /**
     * Levels, shapes and tank bindings are created during construction, so they exist before
     * doCreate.
     */
    public Valve(Engine _engine, Agent _owner, AgentList<? extends Valve> _ownerPopulation) {
        super(_engine, _owner, _ownerPopulation);
        initializeLevelsAndTanks();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        bindOwnerTanks();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initializeLevelsAndTanks();
    }
    @MireMexInternalCodegenAPI
    private void initializeLevelsAndTanks() {
        createLevels16();
        bindOwnerTanks();
    }
    /**
     * Each field is null unless the owner is of that tank type.
     */
    @MireMexInternalCodegenAPI
    private void bindOwnerTanks() {
        processTank = get_ProcessTank();
        mixTank = get_MixTank();
    }

    /**
     * Creates no levels or tank bindings itself; instantiateBaseStructure_xjal does that.
     */
    public Valve() {}
    /**
     * Marks the parameters as set and assigns them directly. openRate is not validated until
     * onStartup.
     */
    public Valve(boolean maxOpenRate, double openRate, boolean closed, boolean showBatchesInFlowchart, boolean actionOnPortion, double portionSize) {
        markParametersAreSet();
        this.maxOpenRate = maxOpenRate;
        this.openRate = openRate;
        this.closed = closed;
        this.showBatchesInFlowchart = showBatchesInFlowchart;
        this.actionOnPortion = actionOnPortion;
        this.portionSize = portionSize;
    }
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        initializePlainVariables();
        createGroups();
        addAnimationElements();
        animationLevel.initialize();
        this.presentationGroup.initialize_xjal(false,false, new Object[]{animationLevel});
        this.modelElementsGroup.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.Valve.icon", "modelElementDescriptors"),true,true, new Object[]{bodyLine,counterGroup,fillLine,toggleLine,flowLine,ovalGroup});
        modelElementsGroup.setIconOffsets(50.0,40.0);
        setupInitialConditions_xjal( Valve.class );
        afterShapeCreation();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        portionPassed.start();
        eventOnNewBatchIn.start();
        eventOnPortionPassed.start();
        dispenseCompleted.start();
        eventOnDispenseCompleted.start();
        eventOnRateChange.start();
    }
    @Override
    @MireMexInternalCodegenAPI
    public void onStartup() {
        super.onStartup();
        if ( !initialized ) {
            initialized = true;
            checkNonNegative("openRate", openRate);
            checkNotTinyPositive("openRate", openRate);
            in.startIntegration();
            out.startIntegration();
            connectPorts(in, out);
        }
    }
    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initializePlainVariables();
    }
    @MireMexInternalCodegenAPI
    private void initializePlainVariables() {
        // portionTarget starts as portionSize. The integrators start at 0 with tolerance 1e-6, and
        // the capacity integrator starts at the present capacity with a finer 1e-9.
        this.portionTarget = portionSize;
        // Clears the batch and any dispense, so a fresh valve is neither forwarding a batch nor
        // dispensing.
        this.currentBatch = null;
        this.currentBatchColor = null;
        this.dispenseTarget = 0;
        this.portionIntegrator = new LinearIntegrator( this, 0.0, 0.0, Double.POSITIVE_INFINITY, Utils.TOLERANCE);
        this.dispenseIntegrator = new LinearIntegrator( this, 0.0, 0.0, Double.POSITIVE_INFINITY, Utils.TOLERANCE);
        // Starts at the current capacity, so the time average covers the period from creation.
        this.capacityIntegrator = new LinearIntegrator( this, capacityLimit(), 0.0, Double.POSITIVE_INFINITY, Utils.RATE_TOLERANCE);
    }
    /**
     * Returns the owner only if it is a MixTank, otherwise null; get_ProcessTank works the same
     * way for ProcessTank.
     */
    public MixTank get_MixTank() {
        Agent root = getOwner();
        if (root instanceof MixTank) return (MixTank)root;
        return null;
    }
    public ProcessTank get_ProcessTank() {
        Agent root = getOwner();
        if (root instanceof ProcessTank) return (ProcessTank)root;
        return null;
    }

    @Override
    public AgentList<? extends Valve> getPopulation() {
        return (AgentList<? extends Valve>)super.getPopulation();
    }
    @Override
    public List<? extends Valve> agentsInRange(double range) {
        return (List<? extends Valve>)super.agentsInRange(range);
    }
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(com.miremex.engine.EventOriginator event) {
        if (event == portionPassed) return false;
        if (event == eventOnNewBatchIn) return false;
        if (event == eventOnPortionPassed) return false;
        if (event == dispenseCompleted) return false;
        if (event == eventOnDispenseCompleted) return false;
        if (event == eventOnRateChange) return false;
        return super.isLoggingToDB(event);
    }
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        portionPassed.onDestroy();
        eventOnNewBatchIn.onDestroy();
        eventOnPortionPassed.onDestroy();
        dispenseCompleted.onDestroy();
        eventOnDispenseCompleted.onDestroy();
        eventOnRateChange.onDestroy();
        in.onDestroy();
        out.onDestroy();
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
                () -> LogEntryFactory.fluidUnitsLogEntry(this,
                    actionOnPortion ? getUnitsForCodeOf_portionSize().getName() : null,
                    maxOpenRate ? null : getUnitsForCodeOf_openRate().getName()));
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
                () -> LogEntryFactory.fluidUtilizationLogEntry(this, utilizationTotal()));
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS,
                () -> LogEntryFactory.fluidRatesLogEntry(this, "in", in.amountPassed(), in.minRate(), in.maxRate(), in.averageRate()));
        super.onDestroy();
    }
    static {
        parameterNameCache = null;
        elementDescriptors = createElementDescriptors( Valve.class);
        smallFont = new Font("SansSerif", Font.PLAIN, 10);
        mediumFont = new Font("SansSerif", Font.PLAIN, 12);
        labelFont = mediumFont;
        dimColor = new Color(0xff575fd4, true);
    }
}
