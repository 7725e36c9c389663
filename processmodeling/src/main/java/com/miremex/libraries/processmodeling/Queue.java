/*
 * Implements a flowchart queue block that stores arriving agents in a ring buffer and offers them
 * through out, with optional timeout exits through outTimeout and preemption exits through
 * outPreempted. Agents come in through an embedded input block whose callbacks
 * (forwardImmediately, canReceiveImmediately, onInputEnter) decide whether an agent is stored,
 * displaces another or is sent away at once. Three embedded output blocks then pull agents back
 * out through the retrieve methods. The first non-suspended agent is the leader and is offered on
 * out by refreshOutputReady, while a priority queue ordered by timeout time drives the
 * nextOutTimeout event. The ring buffer indices, the suspended set, the overflow list of displaced
 * agents and enterPendingCount are shared by all these paths, and onCreate must run before any
 * agent arrives because it allocates the buffer.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AnimationMovingLocationProvider;
import com.miremex.engine.markup.AnimationStaticLocationProvider;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A block that represents a queue.
 * <p>Each queue contains an array of agents. This array has an upper bound of <b>capacity</b>
 * when <b>Maximum capacity</b> checkbox is unselected, therefore can not hold more agents than the capacity.
 * When <b>Maximum capacity</b> is selected, the array grows as needed.
 */
public class Queue<T extends Agent> extends DEBlockResCompatible implements EntityContainer<T>, EntityLocationUpdater,
        ResourceCompatibleBlock, Iterable<T> {

        /**
         * Upper bound on the total size, counting displaced agents still in overflow, when
         * maximumCapacity is false; it must be positive, as onCreate and onCapacityChanged check.
         * With maximumCapacity true it only sets the initial buffer size.
         */
        public int capacity;

        /**
         * When true the buffer doubles on demand instead of refusing agents, the input is never
         * reported blocked, and preemption is off because isPreemptionActive requires a bounded
         * queue.
         */
        public boolean maximumCapacity;

        /**
         * Location on the presentation where the agents in the queue get located.
         */
        public AnimationStaticLocationProvider entityLocation;

        /**
         * Ordering rule used on insertion; it cannot be changed at run time, since
         * onQueuingChanged always raises an error.
         */
        public QueuingMode queuing;

        /**
         * Enables per-agent timeouts: onInputEnter then stamps each agent's timeoutTime, and
         * validateConnections requires outTimeout to be connected on the first arrival.
         */
        public boolean enableTimeout;

        /**
         * Enables displacement of the lowest-ranked stored agent when a newcomer meets a full
         * queue; requires outPreempted to be connected and has no effect when maximumCapacity is
         * set.
         */
        public boolean enablePreemption;

        public boolean restoreEntityLocationOnExit;

        /**
         * Defines whether to force collection of statistics for this element.
         */
        public boolean forceStatisticsCollection;

        /**
         * Agents held in place by suspend: they stay in the buffer but are skipped by
         * firstAvailableIndex, lastAvailableIndex, timeout release and retrieveFromOutputT.
         * LinkedHashSet keeps insertion order and gives constant-time lookups.
         */
        private LinkedHashSet<T> suspendedAgents = new LinkedHashSet<T>();

        /**
         * Cache for getParameterNames, shared by every Queue instance and filled on the first
         * call.
         */
        @MireMexInternalCodegenAPI private static String[] parameterNames;

        /**
         * The _DefaultValue_xjal methods supply the initial values that
         * setParametersToDefaultValues writes into the fields.
         */
        @MireMexInternalCodegenAPI
        public int _capacity_DefaultValue_xjal()
        {
            return 100;
        }

        /**
         * Every setter follows one pattern: an equal value is ignored, otherwise the field is
         * stored, the matching change hook receives the previous value, and onChange runs.
         * Example: set_capacity(150) on a bounded queue of 100 grows the buffer to 150 and
         * triggers acceptPendingEntitiesAsync so agents waiting at the input can enter.
         */
        public void set_capacity(int p_capacity)
        {
            if (p_capacity == this.capacity)
                return;
            int previousCapacity = this.capacity;
            this.capacity = p_capacity;
            onCapacityChanged(previousCapacity);
            onChange();
        }

        /**
         * Reruns the change hook with the current value passed as the previous one, so only the
         * checks and buffer growth happen; the capacity-increase branch cannot fire because
         * capacity is never greater than itself.
         */
        protected void refreshCapacity()
        {
            onCapacityChanged(capacity);
        }

        @MireMexInternalCodegenAPI
        protected void onCapacityChanged(int previousCapacity)
        {
            // A non-positive capacity is reported as an error. The buffer only ever grows here:
            // lowering capacity keeps the larger array, and canReceiveImmediately and
            // isInputBlocked then refuse newcomers until the size falls below the new limit.
            if (capacity <= 0)
            error(Messages.get(Messages.INVALID_CAPACITY));

            ensureArrayCapacity(capacity);

            // Only an increase on a bounded queue can free room for agents waiting at the input;
            // an unbounded queue never holds them back by capacity.
            if (capacity > previousCapacity && !maximumCapacity)
                acceptPendingEntitiesAsync.trigger();
        }

        @MireMexInternalCodegenAPI
        public boolean _maximumCapacity_DefaultValue_xjal()
        {
            return false;
        }

        public void set_maximumCapacity(boolean p_maximumCapacity)
        {
            if (p_maximumCapacity == this.maximumCapacity)
                return;
            boolean previousMaximumCapacity = this.maximumCapacity;
            this.maximumCapacity = p_maximumCapacity;
            onMaximumCapacityChanged(previousMaximumCapacity);
            onChange();
        }

        protected void refreshMaximumCapacity()
        {
            onMaximumCapacityChanged(maximumCapacity);
        }

        @MireMexInternalCodegenAPI
        protected void onMaximumCapacityChanged(boolean previousValue)
        {
            // Switching to unbounded lets every agent held at the input enter, so a
            // pending-acceptance pass is triggered; switching back to bounded triggers nothing.
            if (maximumCapacity && !previousValue)
                acceptPendingEntitiesAsync.trigger();
        }

        @MireMexInternalCodegenAPI
        public AnimationStaticLocationProvider _entityLocation_DefaultValue_xjal()
        {
            return null;
        }

        public void set_entityLocation(AnimationStaticLocationProvider p_entityLocation)
        {
            if (p_entityLocation == this.entityLocation)
                return;
            AnimationStaticLocationProvider previousEntityLocation = this.entityLocation;
            this.entityLocation = p_entityLocation;
            onEntityLocationChanged(previousEntityLocation);
            onChange();
        }

        protected void refreshEntityLocation()
        {
            onEntityLocationChanged(entityLocation);
        }

        @MireMexInternalCodegenAPI
        protected void onEntityLocationChanged(AnimationStaticLocationProvider previousValue)
        {
            // Both a change and a refresh only ask Utils to refresh the current location provider;
            // the previous value is ignored.
            Utils.refreshLocation(entityLocation);
        }

        /**
         * Enumerator that defines ordering of the elements in the queue.
         */
        public enum QueuingMode
        {
            /**
             * Elements in the queue will be ordered according to the order of their arrival.
             */
            QUEUING_FIFO,

            /**
             * Elements in the queue will be ordered by their priority value.
             */
            QUEUING_PRIORITY,

            /**
             * Elements in the queue will be ordered using the comparison function.
             */
            QUEUING_COMPARISON,

            /**
             * Elements in the queue will be ordered by the reverse order of their arrival.
             */
            QUEUING_LIFO

        }

        @MireMexInternalCodegenAPI
        public QueuingMode _queuing_DefaultValue_xjal()
        {
            return QUEUING_FIFO;
        }

        public void set_queuing(QueuingMode p_queuing)
        {
            if (p_queuing == this.queuing)
                return;
            QueuingMode previousQueuing = this.queuing;
            this.queuing = p_queuing;
            onQueuingChanged(previousQueuing);
            onChange();
        }

        protected void refreshQueuing()
        {
            onQueuingChanged(queuing);
        }

        @MireMexInternalCodegenAPI
        protected void onQueuingChanged(QueuingMode previousValue)
        {
            // Any run-time change of queuing raises an error; refreshQueuing reaches the same
            // error even with an unchanged value, and the same holds for enableTimeout and
            // enablePreemption below.
            error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "queuing"));
        }

        /**
         * Returns the priority value for the agent, used when queuing is QUEUING_PRIORITY.
         */
        public double priority(T agent)
        {
            // The default priority is 0 for every agent, so under QUEUING_PRIORITY
            // findPriorityIndex places each newcomer after all equal priorities and the queue
            // behaves as FIFO until this is overridden. NaN results are rejected in addInputAgent.
            return 0;
        }

        /**
         * Used when queuing is QUEUING_COMPARISON: returns true if the first agent should be placed before the second.
         */
        public boolean comparison(T agentFirst, T agentSecond)
        {
            // Returning false by default puts every newcomer at the end under QUEUING_COMPARISON,
            // since findComparisonIndex returns arrayCount when the agent does not precede the
            // last one. Overrides must be consistent along the queue, because the binary search
            // assumes that once a newcomer precedes some position it precedes every later one.
            return false;
        }

        @MireMexInternalCodegenAPI
        public boolean _enableTimeout_DefaultValue_xjal()
        {
            return false;
        }

        public void set_enableTimeout(boolean p_enableTimeout)
        {
            if (p_enableTimeout == this.enableTimeout)
                return;
            boolean previousEnableTimeout = this.enableTimeout;
            this.enableTimeout = p_enableTimeout;
            onEnableTimeoutChanged(previousEnableTimeout);
            onChange();
        }

        protected void refreshEnableTimeout()
        {
            onEnableTimeoutChanged(enableTimeout);
        }

        @MireMexInternalCodegenAPI
        protected void onEnableTimeoutChanged(boolean previousValue)
        {
            error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "enableTimeout"));
        }

        /**
         * Timeout for the agent, in seconds.
         */
        @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
        public double timeout(T agent)
        {
            // Default timeout of 100 seconds per agent; onInputEnter converts it to model units
            // through timeout(agent, units) and rejects negative or NaN values.
            return 100.0;
        }

        /**
         * Returns the evaluated parameter <b>timeout</b> in the units specified.
         *
         * @param units in what units to return
         * @return the evaluated parameter <b>timeout</b> in the units specified
         */
        public final double timeout(T agent, TimeUnits units)
        {
            // Converts from seconds because the raw value is defined in SECOND; for example 120
            // seconds requested in MINUTE gives 2.
            return SECOND.convertTo( timeout(agent), units );
        }

        /**
         * Returns the measurement unit in which the parameter <b>timeout</b> is defined.
         *
         * @return the measurement unit in which the parameter <b>timeout</b> is defined.
         */
        @MireMexInternalCodegenAPI
        public TimeUnits getUnitsForCodeOf_timeout()
        {
            return SECOND;
        }

        /**
         * Returns the measurement unit in which the parameter <b>timeout</b> is defined.
         *
         * @return the measurement unit in which the parameter <b>timeout</b> is defined.
         */
        @MireMexInternalCodegenAPI
        public TimeUnits getUnitsOf_timeout()
        {
            return SECOND;
        }

        @MireMexInternalCodegenAPI
        public boolean _enablePreemption_DefaultValue_xjal()
        {
            return false;
        }

        public void set_enablePreemption(boolean p_enablePreemption)
        {
            if (p_enablePreemption == this.enablePreemption)
                return;
            boolean previousEnablePreemption = this.enablePreemption;
            this.enablePreemption = p_enablePreemption;
            onEnablePreemptionChanged(previousEnablePreemption);
            onChange();
        }

        protected void refreshEnablePreemption()
        {
            onEnablePreemptionChanged(enablePreemption);
        }

        @MireMexInternalCodegenAPI
        protected void onEnablePreemptionChanged(boolean previousValue)
        {
            error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "enablePreemption"));
        }

        @MireMexInternalCodegenAPI
        public boolean _restoreEntityLocationOnExit_DefaultValue_xjal()
        {
            return true;
        }

        public void set_restoreEntityLocationOnExit(boolean p_restoreEntityLocationOnExit)
        {
            if (p_restoreEntityLocationOnExit == this.restoreEntityLocationOnExit)
                return;
            boolean previousRestoreEntityLocationOnExit = this.restoreEntityLocationOnExit;
            this.restoreEntityLocationOnExit = p_restoreEntityLocationOnExit;
            onRestoreEntityLocationOnExitChanged(previousRestoreEntityLocationOnExit);
            onChange();
        }

        @MireMexInternalCodegenAPI
        protected void onRestoreEntityLocationOnExitChanged(boolean previousValue)
        {
        }

        protected void refreshRestoreEntityLocationOnExit()
        {
            onRestoreEntityLocationOnExitChanged(restoreEntityLocationOnExit);
        }

        @MireMexInternalCodegenAPI
        public boolean _forceStatisticsCollection_DefaultValue_xjal()
        {
            return false;
        }

        public void set_forceStatisticsCollection(boolean p_forceStatisticsCollection)
        {
            if (p_forceStatisticsCollection == this.forceStatisticsCollection)
                return;
            boolean previousForceStatisticsCollection = this.forceStatisticsCollection;
            this.forceStatisticsCollection = p_forceStatisticsCollection;
            onForceStatisticsCollectionChanged(previousForceStatisticsCollection);
            onChange();
        }

        @MireMexInternalCodegenAPI
        protected void onForceStatisticsCollectionChanged(boolean previousValue)
        {
        }

        protected void refreshForceStatisticsCollection()
        {
            onForceStatisticsCollectionChanged(forceStatisticsCollection);
        }

        /**
         * Called when an agent enters the queue.
         */
        public void onEnter(T agent)
        {
        }

        /**
         * Called when an agent is about to exit the queue through <b>out</b>.
         */
        public void onAtExit(T agent)
        {
        }

        /**
         * Called when an agent exits the queue through <b>out</b>.
         */
        public void onExit(T agent)
        {
        }

        /**
         * Called when an agent exits the queue through <b>outTimeout</b>.
         */
        public void onExitTimeout(T agent)
        {
        }

        /**
         * Called when an agent exits the queue through <b>outPreempted</b>.
         */
        public void onExitPreempted(T agent)
        {
        }

        /**
         * Called when an agent is removed from the queue.
         */
        @Override
        public void onRemove(T agent)
        {
        }

        /**
         * Assigns the fields directly, so none of the change hooks run; this matters because the
         * queuing, timeout and preemption hooks always raise errors.
         */
        @Override
        public void setParametersToDefaultValues() {
            super.setParametersToDefaultValues();
            capacity = _capacity_DefaultValue_xjal();
            maximumCapacity = _maximumCapacity_DefaultValue_xjal();
            entityLocation = _entityLocation_DefaultValue_xjal();
            queuing = _queuing_DefaultValue_xjal();
            enableTimeout = _enableTimeout_DefaultValue_xjal();
            enablePreemption = _enablePreemption_DefaultValue_xjal();
            restoreEntityLocationOnExit = _restoreEntityLocationOnExit_DefaultValue_xjal();
            forceStatisticsCollection = _forceStatisticsCollection_DefaultValue_xjal();
        }

        @Override
        public boolean setParameter(String name, Object value, boolean callBuiltInActionsAndEventsOnSet) {
            // When callBuiltInActionsAndEventsOnSet is true the set_ methods run their change
            // hooks, otherwise the field is assigned silently. capacity accepts any Number and is
            // truncated by intValue, so 12.7 becomes 12; unlisted names fall through to the
            // superclass.
            switch (name) {
                    case "capacity":
                        if (callBuiltInActionsAndEventsOnSet) set_capacity(((Number)value).intValue());
                        else capacity = ((Number)value).intValue();
                        return true;
                    case "maximumCapacity":
                        if (callBuiltInActionsAndEventsOnSet) set_maximumCapacity((boolean)value);
                        else maximumCapacity = (boolean)value;
                        return true;
                    case "entityLocation":
                        if (callBuiltInActionsAndEventsOnSet) set_entityLocation((AnimationStaticLocationProvider)value);
                        else entityLocation = (AnimationStaticLocationProvider)value;
                        return true;
                    case "queuing":
                        if (callBuiltInActionsAndEventsOnSet) set_queuing((QueuingMode)value);
                        else queuing = (QueuingMode)value;
                        return true;
                    case "enableTimeout":
                        if (callBuiltInActionsAndEventsOnSet) set_enableTimeout((boolean)value);
                        else enableTimeout = (boolean)value;
                        return true;
                    case "enablePreemption":
                        if (callBuiltInActionsAndEventsOnSet) set_enablePreemption((boolean)value);
                        else enablePreemption = (boolean)value;
                        return true;
                    case "restoreEntityLocationOnExit":
                        if (callBuiltInActionsAndEventsOnSet) set_restoreEntityLocationOnExit((boolean)value);
                        else restoreEntityLocationOnExit = (boolean)value;
                        return true;
                    case "forceStatisticsCollection":
                        if (callBuiltInActionsAndEventsOnSet) set_forceStatisticsCollection((boolean)value);
                        else forceStatisticsCollection = (boolean)value;
                        return true;
            }
            return super.setParameter(name, value, callBuiltInActionsAndEventsOnSet);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getParameter(String name) {
            // Primitive parameters are boxed before the unchecked cast to the caller's type;
            // unknown names are delegated to the superclass.
            switch (name) {
                    case "capacity":
                        return (T)Integer.valueOf(capacity);
                    case "maximumCapacity":
                        return (T)Boolean.valueOf(maximumCapacity);
                    case "entityLocation":
                        return (T)entityLocation;
                    case "queuing":
                        return (T)queuing;
                    case "enableTimeout":
                        return (T)Boolean.valueOf(enableTimeout);
                    case "enablePreemption":
                        return (T)Boolean.valueOf(enablePreemption);
                    case "restoreEntityLocationOnExit":
                        return (T)Boolean.valueOf(restoreEntityLocationOnExit);
                    case "forceStatisticsCollection":
                        return (T)Boolean.valueOf(forceStatisticsCollection);
            }
            return super.getParameter(name);
        }

        @Override
        public String[] getParameterNames() {
            // Copies the superclass names and appends this block's eight, caching the array in the
            // static field; later calls return that same array.
            String[] parameterNames = Queue.parameterNames;
            if (parameterNames == null) {
                List<String> parameterNamesList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
                parameterNamesList.add("capacity");
                parameterNamesList.add("maximumCapacity");
                parameterNamesList.add("entityLocation");
                parameterNamesList.add("queuing");
                parameterNamesList.add("enableTimeout");
                parameterNamesList.add("enablePreemption");
                parameterNamesList.add("restoreEntityLocationOnExit");
                parameterNamesList.add("forceStatisticsCollection");
                parameterNames = parameterNamesList.toArray(new String[parameterNamesList.size()]);
                Queue.parameterNames = parameterNames;
            }
            return parameterNames;
        }

        @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Queue.class);

        @MireMexInternalCodegenAPI
        public Map<String, IElementDescriptor> getElementDesciptors() {
            return elementDescriptors;
        }

        /**
         * Fires when the earliest timeout of the queued agents expires.
         */
        public EventTimeout nextOutTimeout = new EventTimeout(this);

        @Override
        @MireMexInternalCodegenAPI
        public String getNameOf(EventTimeout timeout) {
            if (timeout == nextOutTimeout) {
                return "nextOutTimeout";
            }
            return super.getNameOf(timeout);
        }

        /**
         * nextOutTimeout is reported in user mode; its firing times in this class are set through
         * restartTo in onInputEnter, receivePendingInputs, removeFromTimeouts and executeActionOf.
         */
        @Override
        @MireMexInternalCodegenAPI
        public EventTimeout.Mode getModeOf(EventTimeout timeout) {
            if (timeout == nextOutTimeout) {
                return EVENT_TIMEOUT_MODE_USER;
            }
            return super.getModeOf(timeout);
        }

        @Override
        @MireMexInternalCodegenAPI
        public double getFirstOccurrenceTime(EventTimeout timeout) {
            if (timeout == nextOutTimeout) {
                return toModelTime(0.0, MINUTE);
            }
            return super.getFirstOccurrenceTime(timeout);
        }

        @Override
        @MireMexInternalCodegenAPI
        public double evaluateTimeoutOf(EventTimeout timeout) {
            if (timeout == nextOutTimeout) {
                return toModelTime(1.0, MINUTE);
            }
            return super.evaluateTimeoutOf(timeout);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void executeActionOf(EventTimeout timeout) {
            if (timeout == nextOutTimeout) {
                // Runs when the earliest stored timeout expires: it takes the head of timeoutQueue
                // and then every further agent with exactly the same timeoutTime, offering each
                // one on outTimeout. Example: queued timeouts 5, 5 and 8 at time 5 release two
                // agents, and the event is then restarted for 8.
                T agent = timeoutQueue.poll();
                EntityPortState tos = agent.ext(Utils.ENTITY_CLASS);
                double timeoutTime = tos.timeoutTime;
                // release every agent whose timeout expires at this same moment
                while (true) {
                    // An expired agent already offered on out is withdrawn there, so it leaves
                    // through outTimeout instead, and the next leader is offered on out.
                    if (output.isStateReady(tos)) {
                        output.cancelReady(agent);
                        checkForNewLeaderAsync.trigger();
                    }
                    // A suspended agent is still dropped from timeoutQueue but not offered, so
                    // nothing reschedules it; resume compares its timeoutTime with the current
                    // time and offers it on outTimeout then.
                    if (!suspendedAgents.contains(agent)) {
                        outputT.notifyReady(agent);
                        timeoutReadyCount++;
                    }
                    // With no timeouts left the event is not rescheduled; a later arrival restarts
                    // it from onInputEnter.
                    if (timeoutQueue.isEmpty()) {
                        return;
                    }
                    tos = timeoutQueue.peek().ext(Utils.ENTITY_CLASS);
                    // The loop stops at the first strictly later time, and that agent stays in
                    // timeoutQueue until the event fires again.
                    if (tos.timeoutTime != timeoutTime) {
                        break;
                    }
                    agent = timeoutQueue.poll();
                }
                nextOutTimeout.restartTo(tos.timeoutTime);
                return;
            }
            super.executeActionOf(timeout);
        }

        /**
         * Embedded input block; every decision it makes is delegated to the Queue methods wired in
         * createInputBlock.
         */
        @MireMexInternalAPI
        public InputBlock<T> input;

        /**
         * Embedded output that feeds outTimeout with agents whose timeout expired.
         */
        @MireMexInternalAPI
        public OutputBlock<T> outputT;

        /**
         * Embedded output that feeds outPreempted with displaced agents and rejected newcomers.
         */
        @MireMexInternalAPI
        public OutputBlock<T> outputP;

        /**
         * Embedded output that feeds out; refreshOutputReady offers the leader through it.
         */
        @MireMexInternalAPI
        public OutputBlock<T> output;

        /**
         * Each of the three actions runs its bound Queue method through action() when triggered:
         * acceptPendingEntities, checkOnEntityRemoved and checkForNewLeader respectively.
         */
        @MireMexInternalAPI
        public AsynchronousSingleAction_xjal acceptPendingEntitiesAsync;

        @MireMexInternalAPI
        public AsynchronousSingleAction_xjal checkOnEntityRemovedAsync;

        @MireMexInternalAPI
        public AsynchronousSingleAction_xjal checkForNewLeaderAsync;

    /**
     * Time-weighted size statistics that include overflow agents; onStartup sets it to null when
     * statistics are not collected, so updateUtilizationStats, resetStats and onDestroy guard
     * against null.
     */
    public StatisticsContinuous statsSize = new StatisticsContinuous();

    @MireMexInternalCodegenAPI protected static final Font labelFont = new Font("SansSerif", 0, 10);
    @MireMexInternalCodegenAPI protected static final Font outCountFont = labelFont;
    @MireMexInternalCodegenAPI protected static final Font sizeFont = labelFont;
    @MireMexInternalCodegenAPI protected static final Font timeoutFont = labelFont;
    protected static final Color bodyColor = new Color(-8740391, true);
    protected static final Color sizeBarColor = new Color(-8740391, true);

    // identifiers of the presentation shapes
    @MireMexInternalCodegenAPI protected static final int SHAPE_NONE = 0;
    /**
     * Identifiers passed to onShapeClick by the clickable shapes; only the body, counters group
     * and counters toggle are handled there.
     */
    @MireMexInternalCodegenAPI protected static final int SHAPE_BODY = 1;
    @MireMexInternalCodegenAPI protected static final int SHAPE_IN_COUNT_TEXT = 2;
    @MireMexInternalCodegenAPI protected static final int SHAPE_OUT_COUNT_TEXT = 3;
    @MireMexInternalCodegenAPI protected static final int SHAPE_SIZE_TEXT = 4;
    @MireMexInternalCodegenAPI protected static final int SHAPE_TIMEOUT_TEXT = 5;
    @MireMexInternalCodegenAPI protected static final int SHAPE_COUNTERS_GROUP = 6;
    @MireMexInternalCodegenAPI protected static final int SHAPE_BODY_RECTANGLE = 7;
    @MireMexInternalCodegenAPI protected static final int SHAPE_SIZE_BAR = 8;
    @MireMexInternalCodegenAPI protected static final int SHAPE_COUNTERS_TOGGLE = 9;
    @MireMexInternalCodegenAPI protected static final int SHAPE_CONNECTOR_LINE = 10;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_ONE = 11;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_TWO = 12;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_THREE = 13;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_FOUR = 14;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_LINE_FIVE = 15;
    @MireMexInternalCodegenAPI protected static final int SHAPE_ICON_GROUP = 16;
    @MireMexInternalCodegenAPI protected static final int SHAPE_DEFAULT_LEVEL = 17;

        public static final QueuingMode QUEUING_FIFO = QueuingMode.QUEUING_FIFO;

    public static final QueuingMode QUEUING_PRIORITY = QueuingMode.QUEUING_PRIORITY;

    public static final QueuingMode QUEUING_COMPARISON = QueuingMode.QUEUING_COMPARISON;

    public static final QueuingMode QUEUING_LIFO = QueuingMode.QUEUING_LIFO;

    /**
     * Physical slot of the first stored agent in agents, or -1 when the ring is empty; the index
     * methods test this sign before reading a slot.
     */
    private int headIndex = -1;

    // agents pushed out by preemption and waiting to leave through outPreempted
    private List<T> overflowAgents = Collections.emptyList();

    private int timeoutReadyCount;

    /**
     * Number of agents that reached the input but are neither stored nor sent away: incremented in
     * onInputAtEnter and decremented when an agent is accepted, rejects itself, is cancelled while
     * frozen or is pulled in for a displaced agent. receivePendingInputs keeps pulling only while
     * it is positive.
     */
    private int enterPendingCount;

    /**
     * False while receivePendingInputs pulls a batch, so onInputEnter does not restart
     * nextOutTimeout for each agent; the batch ends with at most one restart.
     */
    private boolean timeoutRestartAllowed;

    /**
     * Model time of the last coordinate pass; it is NaN after setupInitialVariables, and since NaN
     * equals nothing the first call to updateCoordinates always runs.
     */
    private double lastLocationUpdateTime;

        public FlowchartMappedPort in = new FlowchartMappedPort(this){
        @Override
        public boolean isCannotAccept()
        {
            // The port is closed only when a bounded queue without preemption holds exactly
            // capacity agents, matching isInputBlocked.
            if(Queue.this.size()==Queue.this.capacity&&!Queue.this.maximumCapacity&&!Queue.this.enablePreemption)return true;return false;
        }
    };

        public FlowchartMappedPort out = new FlowchartMappedPort(this);
        public FlowchartMappedPort outTimeout = new FlowchartMappedPort(this);
        public FlowchartMappedPort outPreempted = new FlowchartMappedPort(this);

        /**
         * Builds the embedded blocks and presentation levels at once; the no-argument constructor
         * leaves this to instantiateBaseStructure_xjal.
         */
        public Queue(Engine engine, Agent owner, AgentList<? extends Queue> population) {
            super(engine, owner, population);
            initBaseStructure();
        }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal()
    {
        super.onOwnerChanged_xjal();
        refreshOwnerState();
    }

        @Override
        @MireMexInternalCodegenAPI
        public void instantiateBaseStructure_xjal() {
            super.instantiateBaseStructure_xjal();
            initBaseStructure();
        }

    @MireMexInternalCodegenAPI
        private void initBaseStructure()
        {
            // Blocks are only instantiated here; their configuration, createAsEmbedded and port
            // mapping happen in doCreate, and their start in doStart.
            input = createInputBlock();
            outputT = createOutputTBlock();
            outputP = createOutputPBlock();
            output = createOutputBlock();
            acceptPendingEntitiesAsync = createAcceptPendingAction();
            checkOnEntityRemovedAsync = createCheckOnRemovedAction();
            checkForNewLeaderAsync = createCheckLeaderAction();
            createLevels();
            refreshOwnerState();
         }

    @MireMexInternalCodegenAPI
    private void refreshOwnerState()
    {
    }

        public Queue() {
        }

        /**
         * Stores parameter values without running change hooks or validation; capacity and queuing
         * are checked later in onCreate.
         */
        public Queue(int p_capacity, boolean p_maximumCapacity, AnimationStaticLocationProvider p_entityLocation, QueuingMode p_queuing, boolean p_enableTimeout, boolean p_enablePreemption, boolean p_restoreEntityLocationOnExit, boolean p_forceStatisticsCollection) {
            markParametersAreSet();
            this.capacity = p_capacity;
            this.maximumCapacity = p_maximumCapacity;
            this.entityLocation = p_entityLocation;
            this.queuing = p_queuing;
            this.enableTimeout = p_enableTimeout;
            this.enablePreemption = p_enablePreemption;
            this.restoreEntityLocationOnExit = p_restoreEntityLocationOnExit;
            this.forceStatisticsCollection = p_forceStatisticsCollection;
        }

    @MireMexInternalCodegenAPI
    private void prepareCreateHook()
    {
    }

        @Override
        @MireMexInternalCodegenAPI
        public void doCreate()
        {
            // Builds the presentation first, then configures, sets the speed of and creates each
            // embedded block, and only afterwards maps the public ports onto the block ports, so
            // each mapping targets a created block.
            super.doCreate();
            prepareCreateHook();
            setupInitialVariables();
            createGroupShapes();
            addLevelElements();
            defaultLevel.initialize();
            presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0,0,0,0, new Object[] {defaultLevel});
            prepareCreateHook();
            modelElementsGroup = new ShapeModelElementsGroup(this, ( ModelElementDescriptor[] )getElementProperty( "com.miremex.libraries.processmodeling.Queue.icon", "modelElementDescriptors" ), new Object[] {bodyShape, countersGroup, bodyRectangle, sizeBarRectangle, countersToggleShape, connectorLine, iconGroup });
            modelElementsGroup.setIconOffsets(70,30);
            configureInput(input, null);
            setInputSpeed(input, null);
            input.createAsEmbedded();
            configureOutputT(outputT, null);
            setOutputTSpeed(outputT, null);
            outputT.createAsEmbedded();
            configureOutputP(outputP, null);
            setOutputPSpeed(outputP, null);
            outputP.createAsEmbedded();
            configureOutput(output, null);
            setOutputSpeed(output, null);
            output.createAsEmbedded();
            configureAcceptPending(acceptPendingEntitiesAsync, null);
            setAcceptPendingSpeed(acceptPendingEntitiesAsync, null);
            acceptPendingEntitiesAsync.createAsEmbedded();
            configureCheckOnRemoved(checkOnEntityRemovedAsync, null);
            setCheckOnRemovedSpeed(checkOnEntityRemovedAsync, null);
            checkOnEntityRemovedAsync.createAsEmbedded();
            configureCheckLeader(checkForNewLeaderAsync, null);
            setCheckLeaderSpeed(checkForNewLeaderAsync, null);
            checkForNewLeaderAsync.createAsEmbedded();
            // Public ports are aliases: in delivers to input.in, and out, outTimeout and
            // outPreempted are fed by output, outputT and outputP respectively.
            out.map(output.out);
            in.map(input.in);
            outTimeout.map(outputT.out);
            outPreempted.map(outputP.out);
            setupInitialConditions_xjal(Queue.class);
            postCreateHook();
        }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext)
    {
        // Sets a speed on the extension only when it has both interfaces and the spatial-metrics
        // extension currently attached to this agent does not have a space type.
        if(ext instanceof ExtAgentWithSpatialMetrics&&ext instanceof ExtWithSpaceType &&!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)){
            ((ExtAgentWithSpatialMetrics) ext).setSpeed(0.016666666666666666,MPS );
        }
    }

        @Override
        @MireMexInternalCodegenAPI
        public void doStart()
        {
            super.doStart();
            // The timeout event and the seven embedded blocks are started after the superclass
            // start.
            nextOutTimeout.start();
            input.startAsEmbedded();
            outputT.startAsEmbedded();
            outputP.startAsEmbedded();
            output.startAsEmbedded();
            acceptPendingEntitiesAsync.startAsEmbedded();
            checkOnEntityRemovedAsync.startAsEmbedded();
            checkForNewLeaderAsync.startAsEmbedded();
         }

        @Override
        @MireMexInternalCodegenAPI
        public void onStartup()
        {
            super.onStartup();
            // Dropping statsSize when statistics are off turns updateUtilizationStats into a
            // no-op; the call that follows records the starting size at the current time.
            if (!isStatisticsCollected())
                statsSize = null;
            updateUtilizationStats();
            Utils.refreshLocation(entityLocation);
        }

        @MireMexInternalCodegenAPI
        public void setupPlainVariables_xjal()
        {
            setupInitialVariables();
        }

    @MireMexInternalCodegenAPI
    private void setupInitialVariables()
    {
        // Resets run state: nothing pending or stored, batch restarts of the timeout allowed, the
        // next location pass forced, and connection checks redone on the next arrival.
        // timeoutQueue is transient and is rebuilt here with initial capacity 11 and the shared
        // timeout comparator.
        enterPendingCount=0;headIndex = -1;timeoutRestartAllowed=true;lastLocationUpdateTime=Double.NaN;
        timeoutQueue=new PriorityQueue<T>(11,queueTimeoutComparator);
        initialized=false;
    }

        public Batch get_Batch() {
            // Returns the owner only when it is a Batch, otherwise null; get_Match and
            // get_Assembler follow the same rule for their types.
            Agent owner = getOwner();
            if (!(owner instanceof Batch)) return null;
            return (Batch)owner;
        }

        public Match get_Match() {
            Agent owner = getOwner();
            if (!(owner instanceof Match)) return null;
            return (Match)owner;
        }

        public Assembler get_Assembler() {
            Agent owner = getOwner();
            if (!(owner instanceof Assembler)) return null;
            return (Assembler)owner;
        }

        @Override
        public List<Object> getEmbeddedObjects()
        {
            // Appends the seven embedded blocks to whatever the superclass reports, creating a
            // list when it returns null.
            List<Object> embeddedObjects = super.getEmbeddedObjects();
            if ( embeddedObjects == null ) embeddedObjects = new LinkedList<Object>();
            embeddedObjects.add(input);
            embeddedObjects.add(outputT);
            embeddedObjects.add(outputP);
            embeddedObjects.add(output);
            embeddedObjects.add(acceptPendingEntitiesAsync);
            embeddedObjects.add(checkOnEntityRemovedAsync);
            embeddedObjects.add(checkForNewLeaderAsync);
            return embeddedObjects;
        }

        @Override
        public AgentList<? extends Queue> getPopulation() {
            return (AgentList<? extends Queue>)super.getPopulation();
        }

        @Override
        public List<? extends Queue> agentsInRange(double distance) {
            return (List<? extends Queue>)super.agentsInRange(distance);
        }

    @MireMexInternalCodegenAPI @Override
        public boolean isLoggingToDB(EventOriginator source) {
         // Executions of nextOutTimeout are never logged to the database.
         if (source == nextOutTimeout) { return false; }
                return super.isLoggingToDB(source);
        }

        @Override
        @MireMexInternalCodegenAPI
        public void onDestroy()
        {
            // Destroys the timeout event, the four public ports and the seven embedded blocks,
            // then detaches the size statistics updater before statsSize is logged.
            nextOutTimeout.onDestroy();
            in.onDestroy();
            out.onDestroy();
            outTimeout.onDestroy();
            outPreempted.onDestroy();
            input.onDestroy();
            outputT.onDestroy();
            outputP.onDestroy();
            output.onDestroy();
            acceptPendingEntitiesAsync.onDestroy();
            checkOnEntityRemovedAsync.onDestroy();
            checkForNewLeaderAsync.onDestroy();
            if( statsSize != null ) statsSize.destroyUpdater_xjal();
            logToDB(statsSize, "statsSize");
            super.onDestroy();
        }

        @Override
        @MireMexInternalCodegenAPI
        public void doFinish()
        {
            super.doFinish();
            input.doFinish();
            outputT.doFinish();
            outputP.doFinish();
            output.doFinish();
            acceptPendingEntitiesAsync.doFinish();
            checkOnEntityRemovedAsync.doFinish();
            checkForNewLeaderAsync.doFinish();
         }

        // orders agents by the time their timeout expires
        private static final Comparator<Agent> queueTimeoutComparator=new TimeoutComparator();
        /**
         * Agents with a finite timeout that have not yet been released, ordered by timeoutTime;
         * the head gives the next firing time of nextOutTimeout. Agents with an infinite timeout
         * are never added.
         */
        @MireMexCustomSerialization private transient PriorityQueue<T> timeoutQueue;
        /**
         * Set by validateConnections on the first arrival so the port checks run once per run;
         * cleared again in setupInitialVariables.
         */
        public boolean initialized;

        /**
         * Orders agents by their stored timeoutTime using Double.compare, so equal times compare
         * as equal and PriorityQueue gives no fixed order among them; executeActionOf therefore
         * drains all agents of one time together.
         */
        private static final class TimeoutComparator implements Serializable, Comparator
        {
            private static final long serialVersionUID = 1L;
            public int compareTimeouts(Agent agent1, Agent agent2)
            {
                EntityPortState tos1=agent1.ext(Utils.ENTITY_CLASS);
                EntityPortState tos2=agent2.ext(Utils.ENTITY_CLASS);

                return Double.compare(tos1.timeoutTime, tos2.timeoutTime);
            }
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareTimeouts((Agent)o1, (Agent)o2);
            }
        }

        @MireMexInternalCodegenAPI protected static final double[] bodyPointsX()
        {
            return new double[] { 0d, 0d, 38d, 38d, 29d };
        }

        @MireMexInternalCodegenAPI protected static final double[] bodyPointsY()
        {
            return new double[] { 0d, 28d, 28d, 9d, 0d };
        }

        @MireMexInternalCodegenAPI protected static final double[] bodyPointsZ()
        {
            return new double[] { 0d, 0d, 0d, 0d, 0d };
        }

        @MireMexInternalCodegenAPI protected static final double[] countersPointsX()
        {
            return new double[] { 0d, 10d, 10d };
        }

        @MireMexInternalCodegenAPI protected static final double[] countersPointsY()
        {
            return new double[] { 0d, 10d, 0d };
        }

        @MireMexInternalCodegenAPI protected static final double[] countersPointsZ()
        {
            return new double[] { 0d, 0d, 0d };
        }

        @MireMexInternalCodegenAPI private void addLevelElements() {
            // The default level receives no extra elements.
            defaultLevel.addAll(new LevelElement[0]);
        }

        protected ShapePolyLine bodyShape;

    @MireMexInternalCodegenAPI @Override public boolean onShapeClick(int shapeID, int modifierMask, double localX, double localY)
    {
        // Body clicks are consumed; a click on the counters group hides the counters, the toggle
        // flips their visibility, and both of those return false; any other id goes to the
        // superclass.
        switch (shapeID) {
            case SHAPE_BODY: {
                return true;
            }
            case SHAPE_COUNTERS_GROUP: {
                setCountersVisible(false);
                break;
            }
            case SHAPE_COUNTERS_TOGGLE: {
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                    break;
                }
                setCountersVisible(false);
                break;
            }
            default:
                return super.onShapeClick(shapeID, modifierMask, localX, localY);
        }
        return false;
    }

        protected ShapeText inCountText;

    @MireMexInternalCodegenAPI private void updateInCountText(ShapeText dynamicShape_xjal) {
            dynamicShape_xjal.setX(-1);
            dynamicShape_xjal.setY(0);
            dynamicShape_xjal.setText(in.count());
        }

        protected ShapeText outCountText;

        @MireMexInternalCodegenAPI private void updateOutCountText(ShapeText dynamicShape_xjal) {
            dynamicShape_xjal.setX(41);
            dynamicShape_xjal.setY(0);
            dynamicShape_xjal.setText(out.count());
        }

        protected ShapeText sizeText;

        @MireMexInternalCodegenAPI private void updateSizeText(ShapeText dynamicShape_xjal) {
            dynamicShape_xjal.setX(18);
            dynamicShape_xjal.setY(-27);
            dynamicShape_xjal.setText(size());
        }

        protected ShapeText timeoutText;

        @MireMexInternalCodegenAPI private void updateTimeoutText(ShapeText dynamicShape_xjal) {
            // The text appears only after at least one agent has left through outPreempted or
            // outTimeout, showing those two counts separated by a slash.
            boolean visible_xjal=(outPreempted.count()+outTimeout.count())>0;
            dynamicShape_xjal.setVisible(visible_xjal);
            if(visible_xjal){
                dynamicShape_xjal.setX(41);
                dynamicShape_xjal.setY(-17);
                dynamicShape_xjal.setText(format(outPreempted.count())+" / "+format(outTimeout.count()));
            }
        }

        protected ShapeGroup countersGroup;

        @MireMexInternalCodegenAPI private void updateCountersGroup(ShapeGroup dynamicShape_xjal) {
            dynamicShape_xjal.setVisible( isCountersVisible() );
        }

        protected ShapeRectangle bodyRectangle;

        @MireMexInternalCodegenAPI private void updateBodyColor(ShapeRectangle dynamicShape_xjal) {
            // The body fill depends only on whether any agent has entered through in.
            dynamicShape_xjal.setFillColor(ShapeColors.activityColor(in.count()>0));
        }

        protected ShapeRectangle sizeBarRectangle;

        @MireMexInternalCodegenAPI private void updateSizeBar(ShapeRectangle dynamicShape_xjal) {
            // Width comes from ShapeColors.barWidth with a full length of 40, using the total size
            // including overflow and the capacity setting.
            dynamicShape_xjal.setWidth(ShapeColors.barWidth(size(), capacity, maximumCapacity, 40.));
            dynamicShape_xjal.setFillColor(ShapeColors.BAR_COLOR);
        }

        protected ShapePolyLine countersToggleShape;

        @MireMexInternalCodegenAPI private void updateToggleColor(ShapePolyLine dynamicShape_xjal) {
            dynamicShape_xjal.setFillColor(ShapeColors.ARROW_COLOR);
        }

        protected ShapeLine connectorLine;

        @MireMexInternalCodegenAPI private void updateConnectorColor(ShapeLine dynamicShape_xjal) {
            dynamicShape_xjal.setColor(UtilitiesColor.white);
        }

        protected ShapeLine iconLineOne;
        protected ShapeLine iconLineTwo;
        protected ShapeLine iconLineThree;
        protected ShapeLine iconLineFour;
        protected ShapeLine iconLineFive;
        protected ShapeGroup iconGroup;

        protected Level defaultLevel;
        private Level[] levels;

        public Level[] getLevels() {
            return levels;
        }

        protected ShapeTopLevelPresentationGroup presentationGroup;
        protected ShapeModelElementsGroup modelElementsGroup;

        @MireMexInternalCodegenAPI private void createBodyShapes() {
            // Shapes are built before any agent exists; their updateDynamicProperties overrides
            // read current counts and size from this queue whenever the presentation updates them.
            bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 71., 36., 0., null, null, 5, bodyPointsX(), bodyPointsY(), bodyPointsZ(), true, 10., 1., LINE_STYLE_SOLID)
            {
                @MireMexInternalCodegenAPI public boolean onClick(double localX, double localY)
                {
                    return Queue.this.onShapeClick(SHAPE_BODY, 0, localX, localY);
                }
            };
            inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8., 1., 0., 0., UtilitiesColor.blue, "0", labelFont, ALIGNMENT_RIGHT) {
                @Override
                public void updateDynamicProperties() {
                    updateInCountText(this);
                    super.updateDynamicProperties();
                }
            };
            outCountText = new ShapeText(SHAPE_DRAW_2D, true, 32., 1., 0., 0., UtilitiesColor.blue, "0", outCountFont, ALIGNMENT_LEFT) {
                @Override
                public void updateDynamicProperties() {
                    updateOutCountText(this);
                    super.updateDynamicProperties();
                }
            };
            sizeText = new ShapeText(SHAPE_DRAW_2D, true, 9., -14., 0., 0., UtilitiesColor.blue, "0", sizeFont, ALIGNMENT_RIGHT) {
                @Override
                public void updateDynamicProperties() {
                    updateSizeText(this);
                    super.updateDynamicProperties();
                }
            };
            timeoutText = new ShapeText(SHAPE_DRAW_2D, true, 32., -14., 0., 0., UtilitiesColor.blue, "0", timeoutFont, ALIGNMENT_LEFT) {
                @Override
                public void updateDynamicProperties() {
                    updateTimeoutText(this);
                    super.updateDynamicProperties();
                }
            };
            bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 70., 35., 0., 0., null, bodyColor, 40., 30., 10., 1., LINE_STYLE_SOLID) {
                @Override
                public void updateDynamicProperties() {
                    updateBodyColor(this);
                    super.updateDynamicProperties();
                }
            };
            sizeBarRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 110., 65., 0., 3.141592653589793, null, sizeBarColor, 7.999999999999999, 29.999999999999996, 10., 1., LINE_STYLE_SOLID) {
                @Override
                public void updateDynamicProperties() {
                    updateSizeBar(this);
                    super.updateDynamicProperties();
                }
            };
            countersToggleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 100., 35., 0., null, null, 3, countersPointsX(), countersPointsY(), countersPointsZ(), true, 10., 1., LINE_STYLE_SOLID) {
                @Override
                public void updateDynamicProperties() {
                    updateToggleColor(this);
                    super.updateDynamicProperties();
                }

                @MireMexInternalCodegenAPI public boolean onClick(double localX, double localY)
                {
                    return Queue.this.onShapeClick(SHAPE_COUNTERS_TOGGLE, 0, localX, localY);
                }
            };
            connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 100., 35., 0., null, 10., 10., 0., 1., 10., LINE_STYLE_SOLID) {
                @Override
                public void updateDynamicProperties() {
                    updateConnectorColor(this);
                    super.updateDynamicProperties();
                }
            };
            iconLineOne = new ShapeLine(SHAPE_DRAW_2D, true, -1., 4., 0., UtilitiesColor.white, 0., -9., 0., 2., 10., LINE_STYLE_SOLID);
            iconLineTwo = new ShapeLine(SHAPE_DRAW_2D, true, 6., 4., 0., UtilitiesColor.white, 0., -9., 0., 2., 10., LINE_STYLE_SOLID);
            iconLineThree = new ShapeLine(SHAPE_DRAW_2D, true, 7., 4., 0., UtilitiesColor.white, -19., 0., 0., 2., 10., LINE_STYLE_SOLID);
            iconLineFour = new ShapeLine(SHAPE_DRAW_2D, true, 7., -5., 0., UtilitiesColor.white, -19., 0., 0., 2., 10., LINE_STYLE_SOLID);
            iconLineFive = new ShapeLine(SHAPE_DRAW_2D, true, -8., 4., 0., UtilitiesColor.white, 0., -9., 0., 2., 10., LINE_STYLE_SOLID);
         }

        @MireMexInternalCodegenAPI private void createGroupShapes() {
            // Groups the four counter texts so the single visibility flag in updateCountersGroup
            // shows or hides them together; clicks on the group route to onShapeClick.
            countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70., 50., 0., 0., new Object[] { inCountText, outCountText, sizeText, timeoutText })
            {
                @Override
                public void updateDynamicProperties() {
                    updateCountersGroup(this);
                    super.updateDynamicProperties();
                }

                @MireMexInternalCodegenAPI public boolean onClick(double localX, double localY)
                {
                    return Queue.this.onShapeClick(SHAPE_COUNTERS_GROUP, 0, localX, localY);
                }
            };

            iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 92., 51., 0., 0., new Object[] { iconLineOne, iconLineTwo, iconLineThree, iconLineFour, iconLineFive });
        }

        @MireMexInternalCodegenAPI private void postCreateHook() {
        }

        private void createLevels() {
            // Creates the single level and then the body shapes, which createGroupShapes and
            // doCreate later assemble into groups.
            defaultLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
            levels      = (new Level[] {defaultLevel });
            createBodyShapes();
        }

        @MireMexInternalCodegenAPI public ShapeTopLevelPresentationGroup getPresentationShape() {
            return presentationGroup;
        }

        @MireMexInternalCodegenAPI public ShapeModelElementsGroup getModelElementsShape() {
            return modelElementsGroup;
        }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent)
    {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @Override @MireMexInternalAPI public FlowchartActivityType defaultAgentActivityType() {return FlowchartActivityType.WAIT;}

        @Override
        public String getNameOf(Agent embeddedAgent) {
            if (embeddedAgent == input) return "input";
            if (embeddedAgent == outputT) return "outputT";
            if (embeddedAgent == outputP) return "outputP";
            if (embeddedAgent == output) return "output";
            if (embeddedAgent == acceptPendingEntitiesAsync) return "acceptPendingEntitiesAsync";
            if (embeddedAgent == checkOnEntityRemovedAsync) return "checkOnEntityRemovedAsync";
            if (embeddedAgent == checkForNewLeaderAsync) return "checkForNewLeaderAsync";
            return super.getNameOf(embeddedAgent);
        }

        @Override public AgentAnimationSettings getAnimationSettingsOf(Agent embeddedAgent)
    {
        return super.getAnimationSettingsOf(embeddedAgent);
    }

        @Override
        public String getNameOf(AgentList<?> list) {
            return super.getNameOf(list);
        }

        @Override
        public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
            return super.getAnimationSettingsOf(list);
        }

        @MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() { return false; }

    protected InputBlock<T> createInputBlock() {
        // Each input-block callback is forwarded to a private Queue method, so the block holds no
        // queue state of its own; database logging is off for this and the other embedded blocks.
        return new InputBlock<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean isOpen() {
                return Queue.this.isInputOpen(this);
            }

            @Override
            public boolean forwardImmediatelyToOutput(T agent, boolean canPendingList) {
                return Queue.this.forwardImmediately(this, agent, canPendingList);
            }

            @Override
            public OutputBlock outputBlock(T agent, boolean canImmediate) {
                return Queue.this.selectOutputBlock(this, agent, canImmediate);
            }

            @Override
            public boolean receiveImmediately(T agent, boolean canPendingList) {
                return Queue.this.canReceiveImmediately(this, agent, canPendingList);
            }

            @Override
            public void onAtEnter(T agent) {
                Queue.this.onInputAtEnter(this, agent);
            }

            @Override
            public void onCancelEnter(T agent, boolean frozen) {
                Queue.this.onInputCancelEnter(this, agent, frozen);
            }

            @Override
            public void onEnter(T agent, boolean canImmediate) {
                Queue.this.onInputEnter(this, agent, canImmediate);
            }

            @Override
            public boolean isCannotAccept() {
                return Queue.this.isInputBlocked(this);
            }
        };
    }

    private void configureInput(InputBlock<T> block, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setInputSpeed(InputBlock<T> block, TableInput tableInput) {
        block.setSpeed(10.0, MPS);
    }

    protected OutputBlock<T> createOutputTBlock() {
        return new OutputBlock<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public T entityRetrievalByRequest(List<DEPort> fromPorts, boolean requestedByDestination) {
                return Queue.this.retrieveFromOutputT(this, fromPorts, requestedByDestination);
            }

            @Override
            public void entityRetrievalImmediate(T agent) {
                Queue.this.retrieveImmediatelyOutputT(this, agent);
            }

            @Override
            public void onExit(T agent) {
                Queue.this.handleOutputTExit(this, agent);
            }
        };
    }

    private void configureOutputT(OutputBlock<T> block, TableInput tableInput) {
        // outputT and outputP use the push protocol, so offered agents are sent as soon as
        // possible; output keeps its default protocol but may stay disconnected.
        block.pushProtocol = true;
        block.allowDisconnectedOutPort = block._allowDisconnectedOutPort_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setOutputTSpeed(OutputBlock<T> block, TableInput tableInput) {
        block.setSpeed(10.0, MPS);
    }

    protected OutputBlock<T> createOutputPBlock() {
        return new OutputBlock<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public T entityRetrievalByRequest(List<DEPort> fromPorts, boolean requestedByDestination) {
                return Queue.this.retrieveFromOutputP(this, fromPorts, requestedByDestination);
            }

            @Override
            public void onExit(T agent) {
                Queue.this.handleOutputPExit(this, agent);
            }
        };
    }

    private void configureOutputP(OutputBlock<T> block, TableInput tableInput) {
        block.pushProtocol = true;
        block.allowDisconnectedOutPort = block._allowDisconnectedOutPort_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setOutputPSpeed(OutputBlock<T> block, TableInput tableInput) {
        block.setSpeed(10.0, MPS);
    }

    protected OutputBlock<T> createOutputBlock() {
        return new OutputBlock<T>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public T entityRetrievalByRequest(List<DEPort> fromPorts, boolean requestedByDestination) {
                return Queue.this.retrieveFromOutput(this, fromPorts, requestedByDestination);
            }

            @Override
            public void entityRetrievalImmediate(T agent) {
                Queue.this.retrieveOutputImmediate(this, agent);
            }

            @Override
            public void onAtExit(T agent) {
                Queue.this.onOutputAtExit(this, agent);
            }

            @Override
            public void onExit(T agent) {
                Queue.this.handleOutputExit(this, agent);
            }
        };
    }

    private void configureOutput(OutputBlock<T> block, TableInput tableInput) {
        block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
        block.allowDisconnectedOutPort = true;
    }

    @MireMexInternalCodegenAPI
    private void setOutputSpeed(OutputBlock<T> block, TableInput tableInput) {
        block.setSpeed(10.0, MPS);
    }

    protected AsynchronousSingleAction_xjal createAcceptPendingAction() {
        return new AsynchronousSingleAction_xjal(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void action() {
                Queue.this.acceptPendingEntities(this);
            }
        };
    }

    private void configureAcceptPending(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setAcceptPendingSpeed(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {
        actionBlock_xjal.setSpeed(10.0, MPS);
    }

    protected AsynchronousSingleAction_xjal createCheckOnRemovedAction() {
        return new AsynchronousSingleAction_xjal(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void action() {
                Queue.this.checkOnEntityRemoved(this);
            }
        };
    }

    private void configureCheckOnRemoved(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setCheckOnRemovedSpeed(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {
        actionBlock_xjal.setSpeed(10.0, MPS);
    }

    protected AsynchronousSingleAction_xjal createCheckLeaderAction() {
        return new AsynchronousSingleAction_xjal(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void action() {
                Queue.this.checkForNewLeader(this);
            }
        };
    }

    private void configureCheckLeader(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {}

    @MireMexInternalCodegenAPI
    private void setCheckLeaderSpeed(AsynchronousSingleAction_xjal actionBlock_xjal, TableInput tableInput) {
        actionBlock_xjal.setSpeed(10.0, MPS);
    }

    private boolean isInputOpen(InputBlock<T> block){return true;}

    /**
     * Called for each arriving agent before storage. It first evaluates the agent's priority,
     * then, only when preemption applies and the queue is full, picks who leaves through
     * outPreempted. Returning true sends the newcomer itself there through selectOutputBlock;
     * returning false lets normal entry continue.
     */
    private boolean forwardImmediately(InputBlock<T> block, T agent, boolean canPendingList){
        addInputAgent(agent);
        if(!isPreemptionActive()){
            return false;
        }
        // Choice of victim: under priority the last available agent is pushed out if the
        // newcomer's priority is strictly higher; under comparison if comparison(newcomer, last)
        // holds; under LIFO the tail always yields; under FIFO nobody stored is displaced. Example
        // with capacity 3 and priorities 5, 4, 2: a newcomer of 3 displaces the 2, while a
        // newcomer of 2 or 1 is itself sent to outPreempted.
        if(canPendingList && size()>=capacity){
            Agent p=null;
            switch(queuing){
                case QUEUING_PRIORITY:
                    if(agent.ext(Utils.ENTITY_CLASS).priority
                            >getLast().ext(Utils.ENTITY_CLASS).priority)p=removeTail();
                    break;
                case QUEUING_COMPARISON:
                    if(comparison(agent,getLast()))p=removeTail();
                    break;
                case QUEUING_LIFO:
                    p=removeTail();
                    break;
                default:
                    break;
            }
            // No victim in the queue means the newcomer is sent to outPreempted, and it stops
            // counting as pending at the input.
            if(p==null)p=agent;
            if(p==agent){
                enterPendingCount--;
                return true;
            }
            // The displaced agent must lose any offer on out or outTimeout before being offered on
            // outPreempted, so it cannot leave by two ports; it stays counted in size() through
            // overflowAgents until handleOutputPExit removes it.
            EntityPortState tos2=p.ext(Utils.ENTITY_CLASS);
            if(outputT.isStateReady(tos2)){
                timeoutReadyCount--;outputT.cancelReady((T)p);
            }else if(output.isStateReady(tos2)){
                output.cancelReady((T)p);
            }
            // Remembering the newcomer lets handleOutputPExit pull exactly that agent in once the
            // displaced one has left; if the newcomer enters first, onInputEnter clears this link.
            tos2.preemptor=agent;
            overflowAgents.add((T)p);
            outputP.notifyReady((T)p);
            return false;
        }
        return false;
    }

    private OutputBlock selectOutputBlock(InputBlock<T> block, T agent, boolean canImmediate){
        // An agent forwarded immediately from the input is always a rejected newcomer, so it
        // always goes to outputP.
        return outputP;
    }

    private boolean canReceiveImmediately(InputBlock<T> block, T agent, boolean canPendingList){
        // Room exists while the total size, overflow included, is below capacity, or always when
        // the queue is unbounded.
        return size()<capacity||maximumCapacity;
    }

    private void onInputAtEnter(InputBlock<T> block, T agent){
        validateConnections();
        // Connections are validated on the first arrival; every arrival is then counted as pending
        // until it is stored, rejected or cancelled.
        enterPendingCount++;
    }

    private void onInputCancelEnter(InputBlock<T> block, T agent, boolean frozen){
        if(frozen)enterPendingCount--;
    }

    private void onInputEnter(InputBlock<T> block, T agent, boolean canImmediate){
        // canImmediate true means the agent is stored here; otherwise it is not stored and only
        // the onEnter callback runs.
        if(canImmediate){
            enterPendingCount--;
            // The agent has now entered, so a displaced agent that still names it as preemptor is
            // unlinked; otherwise handleOutputPExit would try to receive it a second time.
            if(!overflowAgents.isEmpty()){
                for(Agent p:overflowAgents){
                    EntityPortState tos=p.ext(Utils.ENTITY_CLASS);
                    if(tos.preemptor==agent){tos.preemptor=null;break;}
                }
            }

            EntityPortState tos1=agent.ext(Utils.ENTITY_CLASS);

            if(enableTimeout){
                double timeout = timeout(agent, getModelTimeUnits());
                // The negated test also catches NaN, which fails every comparison; a timeout of 0
                // is accepted and expires at the current time.
                if (!(timeout >= 0)) {
                    error(String.format("Invalid timeout (%f) for agent '%s'", timeout, agent));
                }
                tos1.timeoutTime=time()+timeout;
                // An infinite timeout is never queued, so it cannot affect the event. The event is
                // restarted only when this agent becomes the earliest timeout and no batch is
                // being received; e.g. with queued times 20 and 30, an arrival at time 10 with
                // timeout 5 restarts it to 15.
                if(tos1.timeoutTime<Double.POSITIVE_INFINITY){
                    timeoutQueue.add(agent);
                    if(timeoutRestartAllowed&&timeoutQueue.peek()==agent){
                        nextOutTimeout.restartTo(tos1.timeoutTime);
                    }
                }
            }else{
                tos1.timeoutTime=Double.POSITIVE_INFINITY;
            }
            // put the entered agent in the queue
            T pre=getFirst();
            // FIFO appends, LIFO prepends, and priority or comparison modes binary-search the
            // insertion point, so the buffer stays ordered from leader to tail.
            if(queuing==QUEUING_FIFO){
                addTail(agent);
            }else if(queuing==QUEUING_LIFO){
                addHead(agent);
            }else{
                insertSorted(agent,tos1);
            }

            // If the newcomer took first place, the former leader's offer on out is withdrawn;
            // refreshOutputReady below then offers the new leader.
            if(getFirst()!=pre&&pre!=null&&output.hasReady(pre))output.cancelReady(pre);

            // Location, statistics and the user callback run before the leader is offered, so
            // onEnter sees the agent already stored and counted.
            Utils.applyEntityLocation(tos1, entityLocation,restoreEntityLocationOnExit);
            updateUtilizationStats();
            onEnter(agent);
            refreshOutputReady();
        }else{
            onEnter(agent);
        }
    }

    /**
     * Closed only at exactly capacity; with preemption the input stays open so forwardImmediately
     * can displace or reject arrivals.
     */
    private boolean isInputBlocked(InputBlock<T> block){
        return this.size()==this.capacity&&!maximumCapacity&&!enablePreemption;
    }

    private T retrieveFromOutputT(OutputBlock<T> block, List<DEPort> fromPorts, boolean requestedByDestination){
        // Expired agents were already polled from timeoutQueue, so their timeoutTime is strictly
        // below the earliest remaining one; the first such agent that is ready for outTimeout and
        // not suspended is removed from the buffer. With no timeouts pending the bound is
        // infinity.
        double mint=!timeoutQueue.isEmpty()
                ?timeoutQueue.peek().ext(Utils.ENTITY_CLASS).timeoutTime
                :Double.POSITIVE_INFINITY;
        int count=arrayCount();
        for(int index=0;index<count;index++){
            T a=agentAt(index);
            if(a.ext(Utils.ENTITY_CLASS).timeoutTime<mint
                    &&block.isReadyForTransmission(a,fromPorts)&&!suspendedAgents.contains(a)){
                onAgentDetached(a);
                removeAt(index);
                return a;
            }
        }
        return null;
    }

    /**
     * Removes exactly the agent outputT chose, found by identity; an agent that is no longer
     * stored is ignored.
     */
    private void retrieveImmediatelyOutputT(OutputBlock<T> block, T agent){
        int count=arrayCount();
        for(int index=0;index<count;index++){
            T a=agentAt(index);
            if(a==agent){
                onAgentDetached(a);
                removeAt(index);
                return;
            }
        }
    }

    private void handleOutputTExit(OutputBlock<T> block, T agent){
        // A timeout exit frees a slot, which is offered to agents waiting at the input.
        timeoutReadyCount--;
        onExitTimeout(agent);
        onAgentRemoved(agent);
        receivePendingInputs();
    }

    private T retrieveFromOutputP(OutputBlock<T> block, List<DEPort> fromPorts, boolean requestedByDestination){
        // Displaced agents are served first and stay in overflowAgents until handleOutputPExit; if
        // none is ready, a rejected newcomer is taken directly from the input.
        for(T o:overflowAgents){
            if(block.isReadyForTransmission(o,fromPorts)){
                onAgentDetached(o);
                return o;
            }
        }
        return input.receiveEntity(fromPorts, true);
    }

    private void handleOutputPExit(OutputBlock<T> block, T agent){
        // A displaced agent frees its slot on exit. If its preemptor is still waiting, that exact
        // agent is received next so it claims the slot; otherwise any pending arrivals may enter.
        // A rejected newcomer was never stored, so only its callback runs.
        if(overflowAgents.remove(agent)){
            onExitPreempted(agent);
            onAgentRemoved(agent);
            EntityPortState tos = agent.ext(Utils.ENTITY_CLASS);
            Agent preemptor=tos.preemptor;
            tos.preemptor=null;
            if(preemptor!=null){
                enterPendingCount--;
                input.receiveEntity((T)preemptor);
                if(queuing==QUEUING_FIFO){
                    throw new IllegalStateException("Internal error: queue without priorities has invalid preemption output.");
                }
            }else{
                receivePendingInputs();
            }
        }else{
            onExitPreempted(agent);
        }
    }

    private T retrieveFromOutput(OutputBlock<T> block, List<DEPort> fromPorts, boolean requestedByDestination){
        // Destination-initiated requests get null; otherwise the first non-suspended agent is
        // removed if the output block accepts it.
        if(requestedByDestination)return null;
        T a=getFirst();
        if(a!=null&&block.isReadyForTransmission(a,fromPorts)) {
            onAgentDetached(a);
            removeHead();
            return a;
        }
        return null;
    }

    private void retrieveOutputImmediate(OutputBlock<T> block, T agent){
        onAgentDetached(agent);
        // Removes the first available agent and lets the block check that it is the agent it
        // expected.
        block.checkRetrieved(agent, removeHead());
    }

    private void onOutputAtExit(OutputBlock<T> block, T agent){
        onAtExit(agent);
    }

    private void handleOutputExit(OutputBlock<T> block, T agent){
        onExit(agent);
        onAgentRemoved(agent);
        // After a normal exit the next leader is offered before pending arrivals are taken in.
        refreshOutputsAndInputs();
    }

    /**
     * These three are the bodies of the deferred actions: acceptPendingEntities only pulls
     * arrivals, while the other two also refresh the leader or only refresh it.
     */
    private void acceptPendingEntities(AsynchronousSingleAction_xjal actionBlock_xjal){
        receivePendingInputs();
    }

    private void checkOnEntityRemoved(AsynchronousSingleAction_xjal actionBlock_xjal){
        refreshOutputsAndInputs();
    }

    private void checkForNewLeader(AsynchronousSingleAction_xjal actionBlock_xjal){
        refreshOutputReady();
    }

    private void receivePendingInputs(){
        // Returns at once while the input is already receiving an agent, so a nested call does not
        // start a second batch.
        if (this.input.isReceivingEntity()) return;
        // The earliest timeout is sampled before and after the batch so nextOutTimeout restarts at
        // most once. Example: the queue holds a timeout at 30 and two pending agents enter with
        // timeouts ending at 40 and 25; only one restart happens, to 25.
        T prev = peekTimeoutAgent();
        timeoutRestartAllowed=false;
        // Each pass pulls one pending agent; the loop stops when none are pending, the queue is
        // full, or the input returns null.
        while ( enterPendingCount>0
                && (this.size() < this.capacity || maximumCapacity)
                && this.input.receiveEntity(false) != null)
        {
        }
        timeoutRestartAllowed=true;
        T next = peekTimeoutAgent();
        if( next!=null && next!=prev ) {
            nextOutTimeout.restartTo(next.ext(Utils.ENTITY_CLASS).timeoutTime);
        }
    }

        /**
         * Returns the number of agents in the queue, including preempted agents waiting to exit.
         */
        @Override
        public int size() {
            // Overflow agents count against capacity until they leave through outPreempted, so a
            // displacement does not make room at once.
            return arrayCount()+overflowAgents.size();
        }

        public void onCreate()
        {
            // Validation and allocation run before any agent can arrive. An unbounded queue starts
            // with at least ten slots, so capacity 4 gives 10 and capacity 50 gives 50; a bounded
            // queue gets exactly capacity. Only preemption with a non-FIFO order gets a growable
            // overflow list, since FIFO preemption always rejects the newcomer.
            if ( capacity <= 0 ) {
                error(Messages.get(Messages.INVALID_CAPACITY));
            }
            if(queuing!=QUEUING_FIFO&&queuing!=QUEUING_PRIORITY&&queuing!=QUEUING_COMPARISON&&queuing!=QUEUING_LIFO){
                error(String.format("Illegal %s value: %d", "queuing", queuing));
            }
            agents = new Agent[maximumCapacity?Math.max(10,capacity):capacity];
            overflowAgents = (enablePreemption&&!(queuing==QUEUING_FIFO))
            ? new ArrayList<T>() : Collections.<T> emptyList();
        }

        // circular buffer of queued agents: [headIndex; tailIndex], headIndex < 0 when empty
        private Agent[] agents;
        /**
         * Physical slot of the last stored agent; meaningful only while headIndex is non-negative.
         */
        private int tailIndex;
        private int arrayCount()
        {
            // Counts slots from head to tail around the ring. Example: 8 slots, head 6, tail 1
            // gives (1 + 8 - 6) % 8 + 1 = 4, the agents in slots 6, 7, 0 and 1.
            return headIndex>=0?((tailIndex + agents.length - headIndex) % agents.length) + 1:0;
        }
        /**
         * Grows the array, never shrinks it, and unwraps the contents so the head lands at slot 0.
         * Example: 4 slots, head 2, tail 0: slots 2 and 3 go to 0 and 1, slot 0 goes to 2, giving
         * head 0 and tail 2.
         */
        private void ensureArrayCapacity(int size) {
            if (agents.length >= size)
                return;

            Agent[] newObjArray = new Agent[size];
            if (headIndex >= 0) {
                if (tailIndex >= headIndex) {
                    int length = (tailIndex - headIndex) + 1;
                    System.arraycopy(agents, headIndex, newObjArray, 0, length); // [head; tail]
                    headIndex = 0;
                    tailIndex = length - 1;
                } else if (tailIndex < headIndex) {
                    int length = agents.length - headIndex;
                    System.arraycopy(agents, headIndex, newObjArray, 0, length); // [head; array_end]
                    System.arraycopy(agents, 0, newObjArray, length, tailIndex + 1); // [array_begin; tail]

                    headIndex = 0;
                    tailIndex = length + tailIndex;
                }
            }
            agents = newObjArray;
        }
        private T removeHead()
        {
            // Removes the first non-suspended agent. When suspended agents sit in front, removal
            // goes through removeAt to close the gap; a free head is cleared directly, emptying
            // the ring when head equals tail.
            int idx = firstAvailableIndex();
            if (idx < 0)
                return null;
            if (idx != 0)
                return removeAt(idx);
            Agent value = agents[headIndex];
            agents[headIndex] = null;
            if (headIndex == tailIndex)
                headIndex = -1;
            else
                headIndex = (headIndex + 1) % agents.length;
            return (T) value;
        }
        private T removeTail()
        {
            // Mirror of removeHead for the last non-suspended agent; preemption uses it to
            // displace the lowest-ranked stored agent.
            int idx = lastAvailableIndex();
            if (idx < 0)
                return null;
            if (idx != arrayCount() - 1)
                return removeAt(idx);
            Agent value = agents[tailIndex];
            agents[tailIndex] = null;
            if (headIndex == tailIndex)
                headIndex = -1;
            else
                tailIndex = (tailIndex + agents.length - 1) % agents.length;
            return (T) value;
        }
        private void addTail(T agent)
        {
            int size = arrayCount();
            // A full array doubles when unbounded and throws when bounded. Example: 10 slots
            // holding 10 agents grow to 20 before the append.
            if (size + 1 > agents.length) {
                if ( maximumCapacity )
                    ensureArrayCapacity(arrayCount() * 2);
                else
                    throw new IllegalStateException("Queue is full: can't add.");
            }
            if(headIndex>=0){
                tailIndex = (tailIndex + 1) % agents.length;
                agents[tailIndex] =  agent;
            }else{
                tailIndex = headIndex = 0;
                agents[tailIndex] =  agent;
            }
        }
        /**
         * Maps a logical position, 0 being the head, to its physical slot; callers keep the index
         * below arrayCount.
         */
        private T agentAt(int index){
            return (T)agents[(headIndex + index) % agents.length];
        }
        private T removeAt(int index)
        {
            // Closes the gap by shifting one side of the ring by a slot: when the physical slot is
            // past half the count, the agents after it move back and the tail retreats, otherwise
            // the agents before it move forward and the head advances. Example: 5 slots, head 3,
            // tail 1, removing logical 1 (slot 4): slot 0 moves to 4, slot 1 to 0, and the tail
            // becomes 0.
            if (!(index < arrayCount()) || !(index >= 0))
                throw new IndexOutOfBoundsException(String.format("index %d is out of bounds of queue size %d", index, arrayCount()));
            int pos = (headIndex + index) % agents.length;
            Agent value = agents[pos];
            if (headIndex == tailIndex) {
                agents[pos] = null;
                headIndex = -1;
            }
            else if (pos > arrayCount() / 2) {
                if (tailIndex > pos)
                    System.arraycopy(agents, pos + 1, agents, pos, tailIndex - pos);
                else if (tailIndex < pos) {
                    // Wrapped case: shift up to the array end, carry slot 0 into the last slot,
                    // then shift the wrapped part that starts at slot 0.
                    if (pos < agents.length - 1)
                        System.arraycopy(agents, pos + 1, agents, pos, agents.length - 1 - pos);
                    agents[agents.length - 1] = agents[0];

                    if (tailIndex > 0)
                        System.arraycopy(agents, 1, agents, 0, tailIndex);
                }

                agents[tailIndex] = null;
                tailIndex = (tailIndex + agents.length - 1) % agents.length;
            } else {
                if (headIndex < pos)
                    System.arraycopy(agents, headIndex, agents, headIndex + 1, pos - headIndex);
                else if (headIndex > pos) {
                    // Wrapped case on the head side: shift the start of the array up, carry the
                    // last slot into slot 0, then shift from the head to the array end.
                    if (pos > 0)
                        System.arraycopy(agents, 0, agents, 1, pos);
                    agents[0] = agents[agents.length - 1];

                    if (headIndex < agents.length - 1)
                        System.arraycopy(agents, headIndex, agents, headIndex + 1, agents.length - 1 - headIndex);
                }

                agents[headIndex] = null;
                headIndex = (headIndex + 1) % agents.length;

            }

            return (T) value;
        }
        /**
         * Inserts at a logical position by opening a gap, growing first when unbounded. Positions
         * past half the count shift later agents toward the tail; others shift earlier agents
         * toward the head, so index 0 just moves the head back one slot. An index equal to the
         * count, including 0 on an empty ring, appends.
         */
        private void insertAt(int index, T agent) {
            int size = arrayCount();
            if (size + 1 > agents.length) {
                if (!maximumCapacity)
                    throw new IllegalStateException("Queue is full: can't add.");
                ensureArrayCapacity(arrayCount() * 2);
            }

            if (index < arrayCount() && index >= 0) {
                if (index > arrayCount() / 2) {
                    int lastPtr = (headIndex + index) % agents.length;

                    // fromEnd counts agents from the insertion slot to the tail, inclusive; the
                    // move is split into a run up to the array end, one carry from the last slot
                    // to slot 0, and a run at the array start.
                    int fromEnd = (tailIndex - lastPtr) + 1;
                    if (fromEnd < 0)
                        fromEnd = fromEnd + agents.length;

                    int copyNoWrap = lastPtr < agents.length - 1 ? Math.min(fromEnd,
                                                                            agents.length - lastPtr - 1) : 0;
                    boolean copyWithWrap = fromEnd - copyNoWrap > 0;

                    int copyFromStartCnt = copyWithWrap ? fromEnd - copyNoWrap - 1 : fromEnd - copyNoWrap;

                    if (copyFromStartCnt > 0)
                        System.arraycopy(agents, 0, agents, 1, copyFromStartCnt);

                    if (copyWithWrap)
                        agents[0] = agents[agents.length - 1];

                    if (copyNoWrap > 0)
                        System.arraycopy(agents, lastPtr, agents, lastPtr + 1, copyNoWrap);

                    agents[lastPtr] = agent;

                    tailIndex = (tailIndex + 1) % agents.length;
                } else {
                    boolean headWillMove = index != 0;
                    // lastPtr is the slot just before the insertion point; agents from the head
                    // through it each move back one slot, split in the same way into an unwrapped
                    // run, a carry across slot 0 and a run at the array end.
                    int lastPtr = (headIndex + index + agents.length - 1) % agents.length;

                    if (headWillMove) {
                        int fromAsIndex = lastPtr - headIndex + 1;
                        if (fromAsIndex < 0)
                            fromAsIndex = fromAsIndex + agents.length;

                        int copyNoWrap = lastPtr > 0 ? Math.min(fromAsIndex, lastPtr) : 0;
                        boolean copyWithWrap = fromAsIndex - copyNoWrap > 0;

                        int copyFromEnd = copyWithWrap ? fromAsIndex - copyNoWrap - 1 : fromAsIndex - copyNoWrap;

                        if (copyFromEnd > 0)
                            System.arraycopy(agents, agents.length - copyFromEnd, agents, agents.length - copyFromEnd
                                    - 1, copyFromEnd);

                        if (copyWithWrap)
                            agents[agents.length - 1] = agents[0];

                        if (copyNoWrap > 0)
                            System.arraycopy(agents, lastPtr - copyNoWrap + 1, agents, lastPtr - copyNoWrap,
                                             copyNoWrap);
                    }
                    agents[lastPtr] = agent;

                    headIndex = (headIndex + agents.length - 1) % agents.length;
                }
            } else if (index == arrayCount())
                addTail(agent);
            else
                throw new IndexOutOfBoundsException(String.format("index %d is out of bounds of queue size %d", index,
                                                                  arrayCount()));
        }
        /**
         * Returns the last non-suspended agent, or null when none; preemption compares newcomers
         * against it.
         */
        public  T getLast(){
            int idx = lastAvailableIndex();
            return idx>=0?agentAt(idx):null;
        }
        /**
         * Keeps the buffer in descending priority by returning the index of the first agent with
         * strictly lower priority, so equal priorities keep arrival order. Example: priorities 9,
         * 5, 5, 2 and a new 5 give index 3; a new 10 gives 0; a new 1 gives 4, the end.
         */
        private int findPriorityIndex(double priority)
        {
            int lowIdx = 0;
            int highIdx = arrayCount() - 1;
            if (highIdx < 0)
                return 0;

            if (priority > agentAt(lowIdx).ext(Utils.ENTITY_CLASS).priority)
                return 0;
            else if (priority <= agentAt(highIdx).ext(Utils.ENTITY_CLASS).priority)
                return arrayCount();

            while (highIdx - lowIdx > 1) {
                int midIdx = (lowIdx + highIdx) / 2;
                if (priority > agentAt(midIdx).ext(Utils.ENTITY_CLASS).priority)
                    highIdx = midIdx;
                else
                    lowIdx = midIdx;
            }
            return highIdx;
        }
        /**
         * Same search driven by comparison: returns the first index whose agent the newcomer
         * should precede, or the end when it does not precede the last agent. Suspended agents
         * take part in the search.
         */
        private int findComparisonIndex(T agent){
            int lowIdx = 0;
            int highIdx = arrayCount() - 1;
            if (highIdx < 0)
                return 0;

            if (comparison(agent,agentAt(lowIdx)))
                return 0;
            else if (!comparison(agent,agentAt(highIdx)))
                return arrayCount();

            while (highIdx - lowIdx > 1) {
                int midIdx = (lowIdx + highIdx) / 2;
                if (comparison(agent,agentAt(midIdx)))
                    highIdx = midIdx;
                else
                    lowIdx = midIdx;
            }
            return highIdx;
        }

        public T getFirst() {
            int idx = firstAvailableIndex();
            return idx>=0?agentAt(idx):null;
        }

        /**
         * Offers the leader on out unless it is already offered on any output. Returns early when
         * every stored agent is suspended, which includes an empty queue, so getFirst is non-null
         * after that check.
         */
        void refreshOutputReady(){
            if (arrayCount() == suspendedAgents.size())
                return;

            T p = getFirst();
            if(p==null)error("!");
            if(!isAgentReady(p))output.notifyReady(p);
        }

        @Override
        public String toString()
        {
            // Builds a multi-line report: settings, ports, optional mean size, size with the count
            // of pending timeouts, at most 100 agents and the pending-arrival count.
            String res = getFullName()+": Queue\n";
            res+=Messages.get(Messages.CAPACITY_LABEL)+Utils.formatValue(capacity, maximumCapacity)+ "\n";
            res+=Messages.get(Messages.TIMEOUT_LABEL)+(enableTimeout?Messages.get(Messages.ENABLED_VALUE):Messages.get(Messages.DISABLED_VALUE))+ "\n";
            res+=Messages.get(Messages.PREEMPTION_LABEL)+(enablePreemption?Messages.get(Messages.ENABLED_VALUE):Messages.get(Messages.DISABLED_VALUE))+ "\n";
            res+=Messages.get(Messages.IN_PORT_LABEL)+in + "\n";
            res+=Messages.get(Messages.OUT_PORT_LABEL)+out + "\n";
            if(enableTimeout)
            res+=Messages.get(Messages.OUT_TIMEOUT_PORT_LABEL)+outTimeout + "\n";
            if(enablePreemption)
            res+=Messages.get(Messages.OUT_PREEMPTED_PORT_LABEL)+outPreempted + "\n";
            if (isStatisticsCollected()) {
                res+=Messages.get(Messages.MEAN_SIZE_LABEL)+format(statsSize.mean())+ "\n";
            }
            res+=Messages.get(Messages.SIZE_LABEL)+format(size())+" ("+timeoutQueue.size()+Messages.get(Messages.WITH_TIMEOUT_SUFFIX)+"\n";

            for(int i=0,k=Math.min(100,arrayCount());i<k;i++){
                res+="  "+agentAt(i)+"\n";
            }
            if(arrayCount()>100){res+="  ...\n";}
            res+="Has at Enter: "+enterPendingCount;
            return res;
        }

        /**
         * Prepends for LIFO by moving the head back one slot, wrapping from slot 0 to the last
         * slot; growth follows the same rule as addTail.
         */
        private void addHead(T agent)
        {
            int size = arrayCount();
            if (size + 1 > agents.length) {
                if ( maximumCapacity )
                    ensureArrayCapacity(arrayCount() * 2);
                else
                    throw new IllegalStateException("Queue is full: can't add.");
            }
            if(headIndex>=0){
                headIndex = ((headIndex + agents.length) - 1) % agents.length;
                agents[headIndex] =  agent;
            }else{
                tailIndex = headIndex = 0;
                agents[headIndex] =  agent;
            }

        }

        public T get(int i){
            // Logical indices cover stored agents first, then overflow agents; with 3 stored and 1
            // displaced, get(3) returns the displaced one.
            if(!(i<size()) || i < 0)
                throw new IndexOutOfBoundsException(String.format("index %d is out of bounds of queue size %d",i,arrayCount()));

            if(i<arrayCount())return agentAt(i);
            return overflowAgents.get(i-arrayCount());
        }

        public T remove(int i){
            return remove(i, null);
        }

        @Override
        public T remove(Agent agent){
            return remove(agent, null);
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates stored agents by logical index, then the overflow list; removal through the
            // iterator is not supported.
            return new IteratorChain<T>(new Iterator<T>(){
                int ind=0;
                @Override
                public boolean hasNext(){if(ind<arrayCount())return true;return false;}
                public T nextAgent(){return get(ind++);}
                @Override
                public void remove() {throw new UnsupportedOperationException(Messages.get(Messages.ITERATOR_REMOVE_UNSUPPORTED));}
                @Override
                public T next(){return nextAgent();}
            }, overflowAgents.iterator());
        }

        @Override
        @MireMexInternalAPI
        public boolean updateCoordinates(Agent agent, boolean withAgents) {
            // Places each agent at a slot of the location provider, at most once per model time.
            // The slot count is capacity for a bounded queue, or the larger of the library setting
            // and the current size when unbounded.
            AnimationStaticLocationProvider provider = this.entityLocation;
            if( provider == null )
               return false;
            if( time() == lastLocationUpdateTime )
               return true;
            lastLocationUpdateTime = time();

            int size = maximumCapacity ? Math.max(getLibrarySettings().animationLocationInitialCapacity, this.size()) : capacity;

            boolean movingProvider = provider instanceof AnimationMovingLocationProvider;
            Position position = new Position();

            int count = arrayCount();
            for( int i = 0 ; i < count ; i++ ) {
              // Static locations use the physical slot so agents keep their spot while the head
              // moves around the ring; moving locations use queue order. Example: capacity 5 with
              // the head at slot 3 puts the leader at location 3 on a static provider and at 0 on
              // a moving one.
              int indexOfPosition = movingProvider ? i : toPhysicalIndex(i);
              Utils.jumpToPosition(agentAt(i), provider.getPosition(indexOfPosition % size, size, position));
            }

            // preempted agents are placed at the last location
            Position lastPosition = provider.getPosition(size - 1, size, position);
            for( Agent a : overflowAgents )
               Utils.jumpToPosition(a, lastPosition );

            return true;
       }

        @MireMexInternalAPI
        public T remove(int i, FlowchartBlock exitBlock){
            onAgentDetached(agentAt(i));
            T agent = removeAt(i);
            suspendedAgents.remove(agent);
            EntityPortState tos=agent.ext(Utils.ENTITY_CLASS);
            if(output.isStateReady(tos)){
                output.cancelReady(agent);
            }else if(outputT.isStateReady(tos)){
                timeoutReadyCount--;outputT.cancelReady(agent);
            }
            tos.enterFlowchartBlock(exitBlock);
            onAgentRemoved(agent);
            getLibrarySettings().onEntityRemoved(agent, this);
            checkOnEntityRemovedAsync.trigger();
            return agent;
        }

        @MireMexInternalAPI
        public T remove(Agent agent, FlowchartBlock exitBlock){
            // A null agent is an error; lookup is by identity among stored agents only, so
            // displaced overflow agents give null.
            if(agent==null){
                error(Messages.get(Messages.ARGUMENT_IS_NULL, "agent"));
            }
            int index = indexOf(agent);
            if(index >= 0){
                return remove(index, exitBlock);
            }
            return null;
        }

        /**
         * Overflow agents count against capacity; an unbounded queue always reports true.
         */
        public boolean canEnter(){
             if(size()>=capacity){
                 if(!maximumCapacity)
                     return false;
             }

             return true;
        }
        private void removeFromTimeouts(Agent agent){
            // Only removing the earliest timeout affects scheduling: the event moves to the next
            // time, stays put when that time is the same, or is reset when no timeout remains.
            if(timeoutQueue.isEmpty())return;
            boolean headRemoved=agent==timeoutQueue.peek();
            timeoutQueue.remove(agent);
            if(headRemoved){
                double nextTime;
                if(!timeoutQueue.isEmpty()){
                    nextTime=timeoutQueue.peek().ext(Utils.ENTITY_CLASS).timeoutTime;
                    if(nextTime!=agent.ext(Utils.ENTITY_CLASS).timeoutTime){
                        nextOutTimeout.restartTo(nextTime);
                    }
                }else{
                    nextOutTimeout.reset();
                }
            }
        }
        private T peekTimeoutAgent()
        {
            return timeoutQueue.peek();
        }

        @Override
        @MireMexInternalAPI
        public InPort getInPort(Port<?, ?> inputBlockOutput){
            // Routes all three output ports back to the input port; any other port gives null.
            if( inputBlockOutput == output.out ||
                      	  inputBlockOutput == outputP.out ||
                      	  inputBlockOutput == outputT.out)
                                               return input.in;
            return null;
        }

        /**
         * Lets a stored agent behind the head be offered on out early. Returns false when the
         * agent is not stored, is at position 0, or is already offered on any output; otherwise it
         * is offered and true is returned.
         */
        public boolean release(T agent){
            if(agent==null){
                error("agent is null");
            }
            int index =0,count=arrayCount();
            while(index<count){
                if(agent==agentAt(index)){
                    if(index==0){
                        return false;
                    }
                    if(isAgentReady(agent)){
                        return false;
                    }
                    output.notifyReady(agent);
                    return true;
                }
                index++;
            }
            return false;
        }

          private void validateConnections() {
              // Runs once per run, on the first arrival: each option must match whether its port
              // is connected in both directions, so a connected outTimeout with timeouts disabled
              // is an error too.
              if(initialized)return;
              initialized=true;
            if (enableTimeout != outputT.isConnected()) {
                 if (enableTimeout) {
                     error(Messages.get(Messages.OPTION_REQUIRES_CONNECTED_PORT),Messages.get(Messages.TIMEOUT_OPTION_NAME),"outTimeout");
                 } else {
                     error(Messages.get(Messages.PORT_CONNECTED_BUT_OPTION_DISABLED),"outTimeout",Messages.get(Messages.TIMEOUT_OPTION_NAME));
                 }
            }
            if (enablePreemption != outputP.isConnected()) {
                 if (enablePreemption) {
                     error(Messages.get(Messages.OPTION_REQUIRES_CONNECTED_PORT),Messages.get(Messages.PREEMPTION_OPTION_NAME),"outPreemption");
                 } else {
                     error(Messages.get(Messages.PORT_CONNECTED_BUT_OPTION_DISABLED),"outPreemption",Messages.get(Messages.PREEMPTION_OPTION_NAME));
                 }
            }
         }

        public T removeFirst(){
            // Removes the first non-suspended agent through the full removal path, or returns null
            // when none.
            int idx = firstAvailableIndex();
            return idx>=0?remove(idx,null):null;
        }

        /**
         * Re-sorts after priorities or comparisons change; FIFO and LIFO need nothing. Each
         * priority is re-evaluated, the buffer is cleared and every agent reinserted with the
         * current mode's search. If the previously offered leader is no longer first, its offer is
         * withdrawn and a leader check is scheduled.
         */
        public void sortAgents(){
            switch(queuing){
              case QUEUING_FIFO:
              case QUEUING_LIFO:
                  return;
              default:
                  if(arrayCount()==0)return;
                  T leader =getFirst();
                  if(!output.hasReady(leader))leader=null;
                  Agent[] ent = new Agent[arrayCount()];
                  for (int i = 0; i < ent.length; i++) {
                      Agent agent = agentAt(i);
                      addInputAgent(agent);
                      ent[i] = agent;
                  }
                  clearArray();

                  for (Agent agent : ent) {
                      insertSorted((T)agent, agent.ext(Utils.ENTITY_CLASS));
                  }
                  if (getFirst()!=leader) {
                      output.cancelReady(leader);
                      checkForNewLeaderAsync.trigger();
                  }
                  return;
            }
        }

        private void insertSorted(T agent,EntityPortState tos) {
            // Priority mode searches by the cached priority; any other mode reaching here uses
            // comparison.
            insertAt(queuing==QUEUING_PRIORITY?findPriorityIndex(tos.priority):findComparisonIndex(agent), agent);
         }
        private void clearArray(){
            // Nulls the occupied slots, using two fills when the ring wraps, and marks the ring
            // empty.
            if (headIndex <= tailIndex)
                Arrays.fill(agents, headIndex, tailIndex + 1, null);
            else {
                Arrays.fill(agents, headIndex, agents.length, null);
                Arrays.fill(agents, 0, tailIndex + 1, null);
            }
            headIndex = -1;
            tailIndex = 0;
        }
        private int toPhysicalIndex(int index)
        {
            return (headIndex + index) % agents.length;
        }

        public void resetStats(){
            if(statsSize!=null)statsSize.reset();
        }

        @Override
        void updateUtilizationStats(){
             if (statsSize != null) {
                int size = size();
                statsSize.add(size , time());
            }
        }

        @Override
        public T suspend(Agent agent) {
            int index = indexOf(agent);
            if(index < 0)
                return null;

            suspendedAgents.add((T)agent);
            EntityPortState tos=agent.ext(Utils.ENTITY_CLASS);
            if(output.isStateReady(tos)){
                output.cancelReady((T)agent);
                checkForNewLeaderAsync.trigger();
            }else if(outputT.isStateReady(tos)){
                outputT.cancelReady((T)agent);
                timeoutReadyCount--;
                boolean anyFirst = true;
                for(int i = index - 1; i >= 0; --i){
                    if(suspendedAgents.contains(agentAt(i))){
                        anyFirst = false;
                        break;
                    }
                }
                if(anyFirst)
                    checkForNewLeaderAsync.trigger();
                return (T)agent;
            }
            return (T)agent;
        }

        @Override
        public T resume(Agent agent) {
            // Returns null when the agent was not suspended. An agent whose timeout passed while
            // suspended was skipped by executeActionOf and is offered on outTimeout now.
            // Otherwise, if it is again the first available, the next agent behind it that held
            // the out offer loses it and a leader check follows.
            if(!suspendedAgents.remove(agent))
                return null;

            EntityPortState tos=agent.ext(Utils.ENTITY_CLASS);
            if( time() >= tos.timeoutTime   ){
                outputT.notifyReady((T)agent);
                timeoutReadyCount++;
            }else{
                // if the resumed agent becomes the leader, the previous leader loses readiness
                int index = firstAvailableIndex();

                if(agent==agentAt(index)) {
                    for(int i = index + 1; i < arrayCount(); ++i){
                        T next = agentAt(i);
                        if(output.hasReady(next)){
                            output.cancelReady(next);
                            break;
                        }
                    }
                    checkForNewLeaderAsync.trigger();
                    return (T)agent;
                }
            }
            return (T)agent;
        }

        @Override
        void onAgentDetached( Agent agent ) {
            if (enableTimeout) {
                removeFromTimeouts(agent);
            }
            Utils.restoreEntityLocation(this, agent, entityLocation,restoreEntityLocationOnExit);
        }
        private int firstAvailableIndex()
        {
            // Returns -1 when every stored agent is suspended, which also covers the empty ring,
            // so agents[headIndex] is never read with head -1. The physical head is logical index
            // 0.
            if (arrayCount() == suspendedAgents.size())
                return -1;

            if (!suspendedAgents.contains(agents[headIndex]))
                return 0;
            for (int i = 1; i < arrayCount(); i++)
                if (!suspendedAgents.contains(agentAt(i)))
                    return i;
            return -1;
        }
        private int lastAvailableIndex()
        {
            // Same check scanning from the tail; the physical tail is logical index arrayCount
            // minus one.
            if (arrayCount() == suspendedAgents.size())
                return -1;

            if (!suspendedAgents.contains(agents[tailIndex]))
                return arrayCount() - 1;
            for (int i = arrayCount() - 2; i >= 0; i--)
                if (!suspendedAgents.contains(agentAt(i)))
                    return i;
            return -1;
        }
        /**
         * Identity comparison over stored agents only; overflow agents are not found.
         */
        private int indexOf(Agent agent)
        {
            int count = arrayCount();
            for (int i = 0; i < count; i++) {
                if (agent == agentAt(i))
                    return i;
            }
            return -1;
        }
        private boolean isPreemptionActive()
        {
            // An unbounded queue is never full, so preemption applies only with a capacity limit.
            return enablePreemption && !maximumCapacity;
        }
        private void refreshOutputsAndInputs()
        {
            refreshOutputReady();
            receivePendingInputs();
        }
        private void addInputAgent(Agent agent)
        {
            // Priority is evaluated once on arrival and cached in the agent's port state, so later
            // changes to priority() take effect only through sortAgents.
            if (queuing == QUEUING_PRIORITY) {
                double priority = priority((T) agent);
                if (Double.isNaN(priority)) {
                    error(String.format("Invalid priority value %f for agent %s", priority, agent));
                }
                agent.ext(Utils.ENTITY_CLASS).priority = priority;
            }
        }
        /**
         * Ready means currently offered on any of the three outputs.
         */
        boolean isAgentReady( Agent agent ) {
            EntityPortState tos = agent.ext(Utils.ENTITY_CLASS);
            return output.isStateReady(tos)
                    || outputT.isStateReady(tos)
                    || outputP.isStateReady(tos);
        }

        @Deprecated
        public void sortEntities() {
            sortAgents();
        }

        @MireMexInternalCodegenAPI
        @Override
        public String getNameOf(Port<?, ?> port) {
            // Names the four public ports; any other port goes to the superclass.
            if( port == in )
                return "in";
            if( port == out )
                return "out";
            if( port == outTimeout )
                return "outTimeout";
            if( port == outPreempted )
                return "outPreempted";
            return super.getNameOf(port);
        }


}
