/*
 * Runs a conveyor transfer table by moving each item through a fixed chain of embedded flowchart
 * blocks. Each item is queued and then held until the table can take it. If needed, the table
 * waits a switching delay to turn toward the item's source, the item rides the source transition
 * onto the table, and a second delay can turn the table toward the item's target. The item then
 * rides the target transition onto the outgoing conveyor and goes back to the flowchart that
 * started it. The shared fields activeSource and activeTarget hold the transitions the table
 * currently lines up with, and the hold, the select-output conditions and the merge check all read
 * them. Per-item state lives in transfers and agents, and removeTransfer clears both and makes
 * enterHold re-check. Blocks are created in createElements but configured and wired only in
 * doCreate, and build needs a non-null markup.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Split;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConveyorTransferTableController_xjal<T extends Agent> extends MHLBlock_xjal implements AgentPositionUpdater {

    /**
     * Table markup this controller drives; build calls requireNonNull on it, and every
     * switching-delay time, transition lookup and failure call goes through it.
     */
    public ConveyorTransferTable<T> markup;

    /**
     * Static, so it is filled once by the first getParameterNames call and then shared by every
     * instance.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    /**
     * Set by fail and cleared by repair; the guards there turn repeated calls into no-ops.
     */
    private boolean failed;

    /**
     * Entry-side transition the table currently lines up with; it is set to null on entering any
     * of the three delays. canAdvance, canSwitchOutput and isMergeBlocked compare it with an
     * item's source transition.
     */
    @MireMexCustomSerialization
    private transient ConveyorPath activeSource;

    /**
     * Exit-side transition paired with activeSource; isOutputChanged compares it with an item's
     * target transition to decide whether the item must wait in switchingDelay2.
     */
    @MireMexCustomSerialization
    private transient ConveyorPath activeTarget;

    /**
     * Transition of the sole incoming path, set in build only when exactly one incoming path
     * exists. With several it stays null, so isMergeBlocked is false, selectOutput1 always sends
     * items straight to exit, and restoreOrientation never receives a copy.
     */
    @MireMexCustomSerialization
    private transient ConveyorPath incomingPath;

    /**
     * Attached to each outgoing transition's path controller in build; the instance is made by
     * initPlainVariables.
     */
    @MireMexCustomSerialization
    private transient ConveyorItemListener itemListener;

    /**
     * True after initPlainVariables. The first item to reach selectOutput2 then fails
     * canSwitchOutput, takes the false branch, and onSwitchOutput aligns the table to it at once
     * and clears the flag.
     */
    private transient boolean resetPending;

    // runtime state
    @MireMexCustomSerialization
    private transient LinkedHashMap<Agent, TransferItem> transfers = new LinkedHashMap<>();

    @MireMexCustomSerialization
    private transient ArrayList<ConveyorPathController_xjal> pathControllers = new ArrayList<>();

    @MireMexCustomSerialization
    private transient ArrayList<T> agents = new ArrayList<>();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorTransferTableController_xjal.class);

    @MireMexInternalCodegenAPI
    protected static final int BASE_INDEX = 0;

    public ConveyorTransfer_xjal<T> fromSource;

    public ConveyorMoveTo_xjal<T> toProcess;

    public ConveyorMoveTo_xjal<T> toExit;

    public ConveyorTransfer_xjal<T> toTarget;

    public ConveyorTransfer_xjal<T> fromProcess;

    public Enter<T> enter;

    public Exit<T> exit;

    public Hold<T> enterHold;

    public Delay<T> switchingDelay2;

    public SelectOutput<T> selectOutput;

    public Delay<T> switchingDelay1;

    public SelectOutput<T> selectOutput2;

    public ConveyorNodePriorityQueue_xjal<Agent> queue;

    public Delay<T> restoreOrientation;

    public Sink<Agent> sink;

    public Split<Agent, Agent> split;

    public SelectOutput<Agent> selectOutput1;

    @MireMexInternalCodegenAPI
    protected static final int LEVEL_INDEX = BASE_INDEX + 2;

    // <editor-fold desc="defaultValues">
    @MireMexInternalCodegenAPI
    public ConveyorTransferTable<T> _markup_DefaultValue_xjal() {
        return null;
    }
    // </editor-fold>

    public void set_markup(ConveyorTransferTable<T> markup) {
        if (markup == this.markup)
            return;

        ConveyorTransferTable<T> oldValue = this.markup;
        this.markup = markup;

        onMarkupChanged(oldValue);
        onChange();
    }

    /**
     * Re-pushes the current markup into queue without replacing it, passing the markup as its own
     * old value.
     */
    protected void refreshMarkup() {
        onMarkupChanged(this.markup);
    }

    @MireMexInternalCodegenAPI
    protected void onMarkupChanged(ConveyorTransferTable<T> oldValue) {
        queue.set_node(markup);
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        markup = _markup_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object val, boolean fullSpecified) {
        // Only "markup" is handled here. A fully specified value goes through set_markup and so
        // reaches queue and onChange, while a partial one is assigned to the field with no
        // callbacks; any other name goes to the superclass.
        switch (name) {
            case "markup" :
                if (fullSpecified)
                    set_markup((ConveyorTransferTable<T>) val);
                else
                    this.markup = (ConveyorTransferTable<T>) val;
                return true;
        }
        return super.setParameter(name, val, fullSpecified);
    }

    @Override
    public <T> T getParameter(String name) {
        // The method's type parameter T shadows the class's T; the unchecked cast means a caller
        // asking for the wrong type gets a ClassCastException only where the value is used.
        switch (name) {
            case "markup" :
                return (T) markup;
        }
        return super.getParameter(name);
    }

    @Override
    public String[] getParameterNames() {
        // Built once from the superclass names plus "markup" and cached, so every later call
        // returns that same array.
        if (parameterNames == null){
            List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            list.add("markup");
            parameterNames = list.toArray(new String[list.size()]);
        }
        return parameterNames;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public String getNameOf(Agent element) {
        // Maps each embedded block to its field name by identity; any other agent is named by the
        // superclass.
        if (element == fromSource) return "fromSource";
        if (element == toProcess) return "toProcess";
        if (element == toExit) return "toExit";
        if (element == toTarget) return "toTarget";
        if (element == fromProcess) return "fromProcess";
        if (element == enter) return "enter";
        if (element == exit) return "exit";
        if (element == enterHold) return "enterHold";
        if (element == switchingDelay2) return "switchingDelay2";
        if (element == selectOutput) return "selectOutput";
        if (element == switchingDelay1) return "switchingDelay1";
        if (element == selectOutput2) return "selectOutput2";
        if (element == queue) return "queue";
        if (element == restoreOrientation) return "restoreOrientation";
        if (element == sink) return "sink";
        if (element == split) return "split";
        if (element == selectOutput1) return "selectOutput1";
        return super.getNameOf(element);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
        return super.getAnimationSettingsOf(element);
    }

    @Override
    public String getNameOf(AgentList<?> element) {
        return super.getNameOf(element);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> element) {
        return super.getAnimationSettingsOf(element);
    }

    protected ConveyorTransfer_xjal<T> createFromSource() {
        // Each create method returns an anonymous block subclass that turns off database logging
        // and forwards its callbacks to a private handler of this controller, passing the block
        // and the item. fromSource asks for the start of the item's source transition.
        return new ConveyorTransfer_xjal<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ILocation location(T item) {
                return ConveyorTransferTableController_xjal.this.getFromSourceLocation(this, item);
            }
        };
    }

    private void configureFromSource(ConveyorTransfer_xjal<T> _fromSource, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyFromSourceSpeed(ConveyorTransfer_xjal<T> fromSource, TableInput _in) {
        // no speed properties
    }

    protected ConveyorMoveTo_xjal<T> createToProcess() {
        // Moves the item along its source transition to the point getToProcessLocation computes,
        // which lies beyond the transition end for a turning item.
        return new ConveyorMoveTo_xjal<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ILocation location(T item) {
                return ConveyorTransferTableController_xjal.this.getToProcessLocation(this, item);
            }
        };
    }

    private void configureToProcess(ConveyorMoveTo_xjal<T> toProcess, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyToProcessSpeed(ConveyorMoveTo_xjal<T> toProcess, TableInput _in) {
        // no speed properties
    }

    protected ConveyorMoveTo_xjal<T> createToExit() {
        // Moves the item to the far end of its target transition.
        return new ConveyorMoveTo_xjal<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ILocation location(T item) {
                return ConveyorTransferTableController_xjal.this.getToExitLocation(this, item);
            }
        };
    }

    private void configureToExit(ConveyorMoveTo_xjal<T> toExit, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyToExitSpeed(ConveyorMoveTo_xjal<T> toExit, TableInput _in) {
        // no speed properties
    }

    protected ConveyorTransfer_xjal<T> createToTarget() {
        // Transfers the item onto the connected outgoing conveyor at its start, which is the last
        // conveyor step on the table.
        return new ConveyorTransfer_xjal<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ILocation location(T item) {
                return ConveyorTransferTableController_xjal.this.getToTargetLocation(this, item);
            }
        };
    }

    private void configureToTarget(ConveyorTransfer_xjal<T> toTarget, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyToTargetSpeed(ConveyorTransfer_xjal<T> toTarget, TableInput _in) {
        // no speed properties
    }

    protected ConveyorTransfer_xjal<T> createFromProcess() {
        // Transfers the item from the source transition onto the target transition.
        // changeOrientation answers true for every item, and the orientation it supplies is the
        // one rotated by the table's angle difference.
        return new ConveyorTransfer_xjal<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ILocation location(T item) {
                return ConveyorTransferTableController_xjal.this.getFromProcessLocation(this, item);
            }

            @Override
            public boolean changeOrientation(T item) {
                return ConveyorTransferTableController_xjal.this.canChangeOrientation(this, item);
            }

            @Override
            public AgentOrientation orientation(T item) {
                return ConveyorTransferTableController_xjal.this.getFromProcessOrientation(this, item);
            }
        };
    }

    private void configureFromProcess(ConveyorTransfer_xjal<T> fromProcess, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyFromProcessSpeed(ConveyorTransfer_xjal<T> fromProcess, TableInput _in) {
        // no speed properties
    }

    protected Enter<T> createEnter() {
        // Entry point of the chain that startTransfer feeds through enter.take; removing an item
        // from it drops the item's transfer record.
        return new Enter<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void onRemove(T p) {
                ConveyorTransferTableController_xjal.this.onEnterRemove(this, p);
            }
        };
    }

    private void configureEnter(Enter<T> enter, TableInput _in) {
        // Every Enter option keeps its default value.
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applyEnterSpeed(Enter<T> enter, TableInput _in) {
        enter.setSpeed(10, MPS);
    }

    protected Exit<T> createExit() {
        // Last block of the chain; onExit gives the item back to the flowchart that started its
        // transfer.
        return new Exit<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void onExit(T p) {
                ConveyorTransferTableController_xjal.this.onExitRemove(this, p);
            }
        };
    }

    private void configureExit(Exit<T> exit, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applyExitSpeed(Exit<T> exit, TableInput _in) {
        exit.setSpeed(10, MPS);
    }

    protected Hold<T> createEnterHold() {
        // Gate in front of the table; its condition is isBlocked, the negation of canAdvance, and
        // each entering item is recorded in agents.
        return new Hold<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean condition(T item) {
                return ConveyorTransferTableController_xjal.this.isBlocked(this, item);
            }

            @Override
            public void onEnter(T item) {
                ConveyorTransferTableController_xjal.this.onHoldEnter(this, item);
            }
        };
    }

    private void configureEnterHold(Hold<T> enterHold, TableInput _in) {
        // CONDITIONAL mode lets condition decide the hold's state. recalculateConditions is called
        // from removeTransfer, onRestoreExit, onRestoreRemove and the item listener, because those
        // are the places where the inputs of canAdvance change.
        enterHold.mode = Hold.CONDITIONAL;
        enterHold.nEntitiesForSelfBlock = enterHold._nEntitiesForSelfBlock_DefaultValue_xjal();
        enterHold.initiallyBlocked = enterHold._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applyEnterHoldSpeed(Hold<T> enterHold, TableInput _in) {
        enterHold.setSpeed(10, MPS);
    }

    protected Delay<T> createSwitchingDelay2() {
        // Turns the table toward an item's target for markup's switching delay: the alignment is
        // cleared when the item enters and set to the item's target when it leaves.
        return new Delay<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public double delayTime(T agent) {
                return ConveyorTransferTableController_xjal.this.getSwitchingDelay2Time(this, agent);
            }

            @MireMexInternalCodegenAPI
            @Override
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            @Override
            public void onEnter(T p, double predictedDelayTime) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay2Enter(this, p, predictedDelayTime);
            }

            @Override
            public void onAtExit(T p) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay2AtExit(this, p);
            }

            @Override
            public void onRemove(T p) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay2Remove(this, p);
            }
        };
    }

    private void configureSwitchingDelay2(Delay<T> switchingDelay2, TableInput _in) {
        switchingDelay2.type = switchingDelay2._type_DefaultValue_xjal();
        switchingDelay2.capacity = switchingDelay2._capacity_DefaultValue_xjal();
        switchingDelay2.maximumCapacity = switchingDelay2._maximumCapacity_DefaultValue_xjal();
        switchingDelay2.entityLocation = switchingDelay2._entityLocation_DefaultValue_xjal();
        switchingDelay2.pushProtocol = switchingDelay2._pushProtocol_DefaultValue_xjal();
        switchingDelay2.restoreEntityLocationOnExit = false;
        switchingDelay2.forceStatisticsCollection = switchingDelay2._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applySwitchingDelay2Speed(Delay<T> switchingDelay2, TableInput _in) {
        switchingDelay2.setSpeed(10, MPS);
    }

    protected SelectOutput<T> createSelectOutput() {
        // Placed after toProcess. isOutputChanged sends an item whose target transition differs
        // from activeTarget out through outT into switchingDelay2; other items go from outF
        // straight to fromProcess.
        return new SelectOutput<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean condition(T item) {
                return ConveyorTransferTableController_xjal.this.isOutputChanged(this, item);
            }
        };
    }

    private void configureSelectOutput(SelectOutput<T> selectOutput, TableInput _in) {
        selectOutput.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void applySelectOutputSpeed(SelectOutput<T> selectOutput, TableInput _in) {
        selectOutput.setSpeed(10, MPS);
    }

    protected Delay<T> createSwitchingDelay1() {
        // Turns the table toward an item's source before the item rolls onto it, for the same
        // switching delay as the other two delays.
        return new Delay<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public double delayTime(T agent) {
                return ConveyorTransferTableController_xjal.this.getSwitchingDelay1Time(this, agent);
            }

            @MireMexInternalCodegenAPI
            @Override
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            @Override
            public void onEnter(T p, double predictedDelayTime) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay1Enter(this, p, predictedDelayTime);
            }

            @Override
            public void onAtExit(T p) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay1AtExit(this, p);
            }

            @Override
            public void onRemove(T p) {
                ConveyorTransferTableController_xjal.this.onSwitchingDelay1Remove(this, p);
            }
        };
    }

    private void configureSwitchingDelay1(Delay<T> switchingDelay1, TableInput _in) {
        switchingDelay1.type = switchingDelay1._type_DefaultValue_xjal();
        switchingDelay1.capacity = switchingDelay1._capacity_DefaultValue_xjal();
        switchingDelay1.maximumCapacity = switchingDelay1._maximumCapacity_DefaultValue_xjal();
        switchingDelay1.entityLocation = switchingDelay1._entityLocation_DefaultValue_xjal();
        switchingDelay1.pushProtocol = switchingDelay1._pushProtocol_DefaultValue_xjal();
        switchingDelay1.restoreEntityLocationOnExit = false;
        switchingDelay1.forceStatisticsCollection = switchingDelay1._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applySwitchingDelay1Speed(Delay<T> switchingDelay1, TableInput _in) {
        switchingDelay1.setSpeed(10, MPS);
    }

    protected SelectOutput<T> createSelectOutput2() {
        // Placed after enterHold. canSwitchOutput true sends the item through switchingDelay1,
        // while false sends it straight to fromSource and runs onSwitchOutput.
        return new SelectOutput<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean condition(T item) {
                return ConveyorTransferTableController_xjal.this.canSwitchOutput(this, item);
            }

            @Override
            public void onExitFalse(T item) {
                ConveyorTransferTableController_xjal.this.onSwitchOutput(this, item);
            }
        };
    }

    private void configureSelectOutput2(SelectOutput<T> selectOutput2, TableInput _in) {
        selectOutput2.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void applySelectOutput2Speed(SelectOutput<T> selectOutput2, TableInput _in) {
        selectOutput2.setSpeed(10, MPS);
    }

    protected ConveyorNodePriorityQueue_xjal<Agent> createQueue() {
        // Priority queue of items waiting for the table; for each agent it asks for the connected
        // incoming path through getSourcePath.
        return new ConveyorNodePriorityQueue_xjal<Agent>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public ConveyorPath sourcePath(Agent agent) {
                return ConveyorTransferTableController_xjal.this.getSourcePath(this, agent);
            }
        };
    }

    private void configureQueue(ConveyorNodePriorityQueue_xjal<Agent> queue, TableInput _in) {
        // Assigns the node field directly, not through set_node, with whatever markup holds when
        // doCreate runs.
        queue.node = markup;
    }

    @MireMexInternalCodegenAPI
    private void applyQueueSpeed(ConveyorNodePriorityQueue_xjal<Agent> queue, TableInput _in) {
        // no speed properties
    }

    protected Delay<T> createRestoreOrientation() {
        // Holds copies made by split for one switching delay. While it holds any, canAdvance
        // refuses every item and isMergeBlocked is false; exit or removal turns the table back to
        // incomingPath and re-checks the hold.
        return new Delay<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public double delayTime(T agent) {
                return ConveyorTransferTableController_xjal.this.getRestoreDelayTime(this, agent);
            }

            @MireMexInternalCodegenAPI
            @Override
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            @Override
            public void onEnter(T p, double predictedDelayTime) {
                ConveyorTransferTableController_xjal.this.onRestoreEnter(this, p, predictedDelayTime);
            }

            @Override
            public void onAtExit(T p) {
                ConveyorTransferTableController_xjal.this.onRestoreAtExit(this, p);
            }

            @Override
            public void onExit(T p) {
                ConveyorTransferTableController_xjal.this.onRestoreExit(this, p);
            }

            @Override
            public void onRemove(T p) {
                ConveyorTransferTableController_xjal.this.onRestoreRemove(this, p);
            }
        };
    }

    private void configureRestoreOrientation(Delay<T> restoreOrientation, TableInput _in) {
        restoreOrientation.type = restoreOrientation._type_DefaultValue_xjal();
        restoreOrientation.capacity = restoreOrientation._capacity_DefaultValue_xjal();
        restoreOrientation.maximumCapacity = restoreOrientation._maximumCapacity_DefaultValue_xjal();
        restoreOrientation.entityLocation = restoreOrientation._entityLocation_DefaultValue_xjal();
        restoreOrientation.pushProtocol = restoreOrientation._pushProtocol_DefaultValue_xjal();
        restoreOrientation.restoreEntityLocationOnExit = false;
        restoreOrientation.forceStatisticsCollection = restoreOrientation._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applyRestoreOrientationSpeed(Delay<T> restoreOrientation, TableInput _in) {
        restoreOrientation.setSpeed(10, MPS);
    }

    protected Sink<Agent> createSink() {
        // Disposes of the copies leaving restoreOrientation.
        return new Sink<Agent>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }
        };
    }

    private void configureSink(Sink<Agent> sink, TableInput _in) {
        // no properties
    }

    @MireMexInternalCodegenAPI
    private void applySinkSpeed(Sink<Agent> sink, TableInput _in) {
        sink.setSpeed(10, MPS);
    }

    protected Split<Agent, Agent> createSplit() {
        // Used only when the merge check blocks: the item itself leaves on out toward exit, and
        // the copy on outCopy goes through restoreOrientation.
        return new Split<Agent, Agent>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }
        };
    }

    private void configureSplit(Split<Agent, Agent> split, TableInput _in) {
        split.locationType = split._locationType_DefaultValue_xjal();
        split.locationXYZInNetwork = split._locationXYZInNetwork_DefaultValue_xjal();
        split.addToCustomPopulation = split._addToCustomPopulation_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void applySplitSpeed(Split<Agent, Agent> split, TableInput _in) {
        split.setSpeed(10, MPS);
    }

    protected SelectOutput<Agent> createSelectOutput1() {
        // Placed after toTarget. canSelectNext true sends the item straight to exit, while false
        // routes it through split so that a copy can turn the table back.
        return new SelectOutput<Agent>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            @Override
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean condition(Agent p) {
                return ConveyorTransferTableController_xjal.this.canSelectNext(this, p);
            }
        };
    }

    private void configureSelectOutput1(SelectOutput<Agent> selectOutput1, TableInput _in) {
        selectOutput1.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void applySelectOutput1Speed(SelectOutput<Agent> selectOutput1, TableInput _in) {
        selectOutput1.setSpeed(10, MPS);
    }

    private ILocation getFromSourceLocation(ConveyorTransfer_xjal<T> transfer, T item) {
        // Each location getter looks up the item's TransferItem and lets it compute the offset;
        // this one is offset 0 at the start of the source transition.
        return transfers.get(item).getSourceOffset();
    }

    private ILocation getToProcessLocation(ConveyorMoveTo_xjal<T> moveTo, T item) {
        return transfers.get(item).getToProcessOffset();
    }

    private ILocation getToExitLocation(ConveyorMoveTo_xjal<T> moveTo, T item) {
        return transfers.get(item).getToExitOffset();
    }

    private ILocation getToTargetLocation(ConveyorTransfer_xjal<T> transfer, T item) {
        return transfers.get(item).getToTargetOffset();
    }

    private ILocation getFromProcessLocation(ConveyorTransfer_xjal<T> transfer, T item) {
        return transfers.get(item).getFromProcessOffset();
    }

    private boolean canChangeOrientation(ConveyorTransfer_xjal<T> transfer, T item) {
        // Returns true for every item, whether or not it turns.
        return true;
    }

    private AgentOrientation getFromProcessOrientation(ConveyorTransfer_xjal<T> transfer, T item) {
        return transfers.get(item).getRotatedOrientation();
    }

    private void onEnterRemove(Enter<T> enter, T item) {
        removeTransfer(item);
    }

    private void onExitRemove(Exit<T> exit, T item) {
        // The flowchart is read before removeTransfer because the record is gone afterwards. The
        // agent is handed to acceptAgent only once this controller no longer tracks it, so from
        // then on updatePosition and remove ignore it here.
        TransferItem transferItem = transfers.get(item);
        InternalFlowchart_xjal flowchart = transferItem.flowchart;
        removeTransfer(item);
        flowchart.acceptAgent(item);
    }

    private boolean isBlocked(Hold<T> hold, T item) {
        return !canAdvance(item);
    }

    private void onHoldEnter(Hold<T> hold, T item) {
        // From here on the item counts in canAdvance and getItemCount, including while it still
        // waits in the hold.
        agents.add(item);
    }

    private double getSwitchingDelay2Time(Delay<T> delay, T item) {
        // All three delays use markup's switching delay converted to seconds, which matches the
        // SECOND units their delay blocks declare.
        return markup.getSwitchingDelay(SECOND);
    }

    private void onSwitchingDelay2Enter(Delay<T> delay, T item, double delayTime) {
        // Clearing both transitions marks the table as switching: while agents is non-empty
        // canAdvance refuses items, and isOutputChanged reports a change for any target.
        activeSource = null;
        activeTarget = null;
    }

    private void onSwitchingDelay2AtExit(Delay<T> delay, T item) {
        // The table now faces the item's target. activeSource becomes the incoming transition
        // whose start heading equals that target's end heading, or null when none matches.
        activeTarget = transfers.get(item).getTargetTransition();
        activeSource = findPreviousTransition(activeTarget);
    }

    private void onSwitchingDelay2Remove(Delay<T> delay, T item) {
        activeSource = null;
        activeTarget = null;
    }

    private boolean isOutputChanged(SelectOutput<T> selectOutput, T item) {
        // For example, if activeTarget still points at the previous item's straight-on exit and
        // this item heads to a side exit, the result is true and the item waits in
        // switchingDelay2.
        return activeTarget != transfers.get(item).getTargetTransition();
    }

    private double getSwitchingDelay1Time(Delay<T> delay, T item) {
        return markup.getSwitchingDelay(SECOND);
    }

    private void onSwitchingDelay1Enter(Delay<T> delay, T item, double delayTime) {
        activeSource = null;
        activeTarget = null;
    }

    private void onSwitchingDelay1AtExit(Delay<T> delay, T item) {
        // The table now faces the item's source, and activeTarget becomes the outgoing transition
        // collinear with it, or null when none lines up.
        activeSource = transfers.get(item).getSourceTransition();
        activeTarget = findNextTransition(activeSource);
    }

    private void onSwitchingDelay1Remove(Delay<T> delay, T item) {
        activeSource = null;
        activeTarget = null;
    }

    private boolean canSwitchOutput(SelectOutput<T> selectOutput2, T item) {
        // False while the reset is pending and false when the table already faces the item's
        // source, so no switching delay is spent in either case.
        return !resetPending && activeSource != transfers.get(item).getSourceTransition();
    }

    private void onSwitchOutput(SelectOutput<T> selectOutput2, T item) {
        // Acts only on the first item after a reset; later false-branch items pass with the
        // alignment left as it is.
        if (resetPending) {
            resetPending = false;
            activeSource = transfers.get(item).getSourceTransition();
            activeTarget = findNextTransition(activeSource);
        }
    }

    private ConveyorPath getSourcePath(ConveyorNodePriorityQueue_xjal<Agent> queue, Agent item) {
        // Returns the connected incoming path, not the table's transition, as the basis of the
        // queue's priority order.
        return transfers.get(item).sourcePath;
    }

    private double getRestoreDelayTime(Delay<T> delay, T item) {
        return markup.getSwitchingDelay(SECOND);
    }

    private void onRestoreEnter(Delay<T> delay, T item, double delayTime) {
        activeSource = null;
        activeTarget = null;
    }

    private void onRestoreAtExit(Delay<T> delay, T item) {
        // When the copy leaves, the table faces the single incoming path and its straight-through
        // exit.
        activeSource = incomingPath;
        activeTarget = findNextTransition(activeSource);
    }

    private void onRestoreExit(Delay<T> delay, T item) {
        // Re-checks once the copy is gone, since canAdvance refuses all items while
        // restoreOrientation holds anything.
        enterHold.recalculateConditions();
    }

    private void onRestoreRemove(Delay<T> delay, T item) {
        // Applies the same alignment and re-check for a copy removed from the delay as
        // onRestoreAtExit and onRestoreExit do for one that leaves.
        activeSource = incomingPath;
        activeTarget = findNextTransition(activeSource);
        enterHold.recalculateConditions();
    }

    private boolean canSelectNext(SelectOutput<Agent> selectOutput1, Agent p) {
        // The item goes straight to exit unless the merge check wants a copy to turn the table
        // back.
        return !isMergeBlocked();
    }

    void startTransfer(InternalFlowchart_xjal f, Agent item, ConveyorPath startTransition, ConveyorPath endTransition) {
        // Entry from the owning flowchart, which is kept in the record so onExitRemove can return
        // the item to it.
        TransferItem transfer = new TransferItem(item, f, startTransition, endTransition);

        if (transfer.isTurning()) {
            AgentOrientation orientation = MaterialItemExtension.ext(item).getOrientationOnConveyor();
            double sourceCapacity = transfer.getSourceTransition().length(METER);
            double targetCapacity = transfer.getTargetTransition().length(METER);
            // Half the item's length in each orientation, less a 0.0001 tolerance, must fit on
            // that transition. For example, an oriented length of 1.0 needs 0.4999, so a source
            // transition of 0.45 triggers markup.error.
            double sourceRequiredCapacity = 0.5 * AgentUtils.getOrientedLength(item, orientation) - 0.0001;
            double targetRequiredCapacity = 0.5 * AgentUtils.getOrientedLength(item, transfer.getRotatedOrientation()) - 0.0001;
            if (sourceCapacity < sourceRequiredCapacity || targetCapacity < targetRequiredCapacity) {
                markup.error("Can't transfer the item, because it is too large");
            }
        }

        // The record is stored before enter.take because the downstream callbacks, starting with
        // the queue's sourcePath, look the agent up in transfers.
        transfers.put(item, transfer);
        enter.take(item);
    }

    @Override
    public void updatePosition(Agent agent) {
        // Only items on this table are refreshed, through the path controller held by their
        // material extension.
        if (transfers.containsKey(agent)) {
            MaterialItemExtension.ext(agent).getPathController().refreshItemPosition(agent);
        }
    }

    private void removeTransfer(Agent item) {
        // Drops the agent from both collections and re-checks enterHold, because canAdvance
        // depends on agents; a second call for the same agent only repeats the re-check.
        transfers.remove(item);
        agents.remove(item);
        enterHold.recalculateConditions();
    }

    @Override
    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
        // An agent on the table reports the block chosen by the flowchart that started its
        // transfer; an unknown agent reports this controller.
        TransferItem transferItem = transfers.get(agent);
        return transferItem == null ? this : transferItem.flowchart.getFlowchartBlockRepresentative(agent);
    }

    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative() {
        return this;
    }

    private boolean queuesEmpty() {
        for (ConveyorPathController_xjal controller : pathControllers) {
            if (!controller.isItemQueueEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    void build() {
        super.build();
        // Throws a NullPointerException when markup is unset; the descriptor cast assumes the
        // markup's library descriptor is a ConveyorTransferTableDescriptor.
        ConveyorTransferTableDescriptor descriptor = (ConveyorTransferTableDescriptor) Objects.requireNonNull(markup).getLibraryDescriptor();
        descriptor.registerController(this);

        // For each exit, the table's transition may take the connected conveyor's maximum speed,
        // and its path controller gets the item listener and joins pathControllers for canAdvance.
        for (ConveyorPath exitPath : markup.getOutgoingPaths()) {
            ConveyorPath startTransition = markup.getTransition(exitPath);
            if (markup.isTakeSpeedOfConnectedConveyors()) {
                startTransition.setMaxSpeed(exitPath.getMaxSpeed(MPS), MPS);
            }

            ConveyorPathController_xjal pathController = getSettings().getPathController(startTransition);
            // Relies on itemListener already having been made by initPlainVariables.
            pathController.addItemListener(itemListener);
            pathControllers.add(pathController);
        }

        // Entry transitions only copy speed; their controllers are not tracked.
        for (ConveyorPath entryPath : markup.getIncomingPaths()) {
            ConveyorPath endTransition = markup.getTransition(entryPath);
            if (markup.isTakeSpeedOfConnectedConveyors()) {
                endTransition.setMaxSpeed(entryPath.getMaxSpeed(MPS), MPS);
            }
        }

        // incomingPath is set only for exactly one entry, which is what turns on the merge check
        // and the restore step.
        if (markup.getIncomingPaths().size() == 1) {
            ConveyorPath entryPath = markup.getIncomingPaths().get(0);
            incomingPath = markup.getTransition(entryPath);
        }

        // The embedded conveyor blocks are built after the transition speeds and incomingPath are
        // set.
        queue.build();
        fromSource.build();
        toProcess.build();
        fromProcess.build();
        toExit.build();
        toTarget.build();
    }

    void setTransitionSpeed(double minSpeed, double maxSpeed) {
        // Applies only when speeds are not copied from the connected conveyors; in that case every
        // transition's maximum speed becomes maxSpeed.
        if (!markup.isTakeSpeedOfConnectedConveyors()) {
            markup.getTransitions().forEach(conveyorPath -> conveyorPath.setMaxSpeed(maxSpeed, MPS));
        }
    }

    void applyTransitionSpeed(double minSpeed, double maxSpeed) {
    }

    boolean isFailed() {
        return failed;
    }

    void fail() {
        // Only the first call after a repair fails the transitions and notifies the markup.
        if (!failed) {
            failed = true;
            onFailed();
        }
    }

    void repair() {
        // Only the first call after a failure repairs the transitions and notifies the markup.
        if (failed) {
            failed = false;
            onRepaired();
        }
    }

    private void onFailed() {
        MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onFailed");

        // Every transition is failed before the markup's own onFailed runs.
        markup.getTransitions().forEach(ConveyorPath::fail);
        markup.onFailed();
    }

    private void onRepaired() {
        MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onRepaired");

        // Every transition is repaired before the markup's own onRepaired runs.
        markup.getTransitions().forEach(ConveyorPath::repair);
        markup.onRepaired();
    }

    int getItemCount() {
        // Counts items from their entry into enterHold, not those still in enter or queue.
        return agents.size();
    }

    T getAgent(int index) {
        // Index follows the order in which items entered enterHold; an index outside the range
        // throws as the list does.
        return agents.get(index);
    }

    List<T> getAgents() {
        // Read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(agents);
    }

    boolean containsAgent(Agent agent) {
        return agents.contains(agent);
    }

    @Override
    public Agent remove(Agent agent) {
        // Returns null for an agent not on this table. An agent inside a Convey block is removed
        // by that block and any other through removeFromStages; either removal returning null
        // throws, and otherwise the item is also removed from its path controller.
        if (!transfers.containsKey(agent)) {
            return null;
        } else {
            FlowchartBlock currentBlock = agent.currentBlock();
            if (currentBlock instanceof Convey) {
                if (currentBlock.remove(agent) == null) {
                    throw new RuntimeException();
                }
            } else if (removeFromStages(agent) == null) {
                throw new RuntimeException();
            }

            MaterialItemExtension.ext(agent).getPathController().removeItemOfAgent(agent);
            return agent;
        }
    }

    Agent removeFromStages(Agent agent) {
        if (transfers.get(agent) == null) {
            return null;
        } else {
            // Short-circuit OR stops at the first stage that releases the agent, trying enter,
            // queue, switchingDelay1, toProcess, switchingDelay2 and toExit in that order.
            if (enter.remove(agent) != null
                    || queue.remove(agent) != null
                    || switchingDelay1.remove(agent) != null
                    || toProcess.remove(agent) != null
                    || switchingDelay2.remove(agent) != null
                    || toExit.remove(agent) != null) {
                removeTransfer(agent);
                return agent;
            } else {
                // A tracked agent that none of these stages releases throws a RuntimeException.
                throw new RuntimeException();
            }
        }
    }

    void recalculatePriorities() {
        queue.recalculatePriorities();
    }

    private boolean canAdvance(T item) {
        // A restore copy in progress blocks every item.
        if (restoreOrientation.size() != 0) {
            return false;
        } else {
            TransferItem transferItem = transfers.get(item);
            // Items are already recorded past the hold: this item may join only if the table faces
            // its source and none of them turns.
            if (!agents.isEmpty()) {
                if (activeSource != transferItem.getSourceTransition()) {
                    return false;
                } else {
                    // The loop returns true when it runs out of agents and false at the first
                    // agent whose transfer turns; for example, agents [A straight, B turning]
                    // gives false.
                    Iterator<T> iterator = agents.iterator();

                    Agent agent;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        agent = iterator.next();
                    } while (!transfers.get(agent).isTurning());

                    return false;
                }
            } else if (activeSource != null && activeSource != transferItem.getSourceTransition()) {
                for (ConveyorPathController_xjal controller : pathControllers) {
                    if (!controller.isItemQueueEmpty()) {
                        return false;
                    }
                }

                return true;
            } else {
                // No recorded items, and the table is either unaligned or already facing this
                // source.
                return true;
            }
        }
    }

    ConveyorPath findNextTransition(ConveyorPath startTransition) {
        // Returns the first outgoing transition whose end heading matches startTransition's start
        // heading within 0.0001, or null. For example, with a source starting at 0 and exits
        // ending at 1.5708 and at 0, the second exit is chosen.
        for (ConveyorPath exitPath : markup.getOutgoingPaths()) {
            ConveyorPath transition = markup.getTransition(exitPath);
            if (Math.abs(transition.getEndPosition().rotation - startTransition.getStartPosition().rotation) < 0.0001) {
                return transition;
            }
        }

        return null;
    }

    ConveyorPath findPreviousTransition(ConveyorPath endTransition) {
        // Returns the first incoming transition whose start heading equals endTransition's end
        // heading within 0.0001, or null when none matches.
        for (ConveyorPath entryPath : markup.getIncomingPaths()) {
            ConveyorPath transition = markup.getTransition(entryPath);
            if (Math.abs(endTransition.getEndPosition().rotation - transition.getStartPosition().rotation) < 0.0001) {
                return transition;
            }
        }

        return null;
    }

    /**
     * True only when all of these hold: there is a single incoming path, queue.queuesEmpty() is
     * true, activeSource is not incomingPath, and restoreOrientation holds no agent.
     * With several incoming paths incomingPath stays null, so this is always false.
     */
    boolean isMergeBlocked() {
        if (incomingPath != null && queue.queuesEmpty() && activeSource != incomingPath && restoreOrientation.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Per-agent transfer record. sourcePath and targetPath are the connected paths, and the
     * getters map them to the table's transitions on every call. flowchart receives
     * acceptAgent when the agent exits.
     */
    class TransferItem implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;

        @MireMexCustomSerialization
        private final transient InternalFlowchart_xjal flowchart;

        @MireMexCustomSerialization
        private final transient ConveyorPath sourcePath;

        @MireMexCustomSerialization
        private final transient ConveyorPath targetPath;

        TransferItem(Agent agent, InternalFlowchart_xjal flowchart, ConveyorPath sourcePath, ConveyorPath targetPath) {
            this.agent = agent;
            this.flowchart = flowchart;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }

        ConveyorPath getSourceTransition() {
            return markup.getTransition(sourcePath);
        }

        LocationConveyorOffset getSourceOffset() {
            return new LocationConveyorOffset(getSourceTransition(), 0);
        }

        LocationConveyorOffset getToProcessOffset() {
            // End of the source transition, pushed further by half the item's size when turning;
            // for example, a length of 0.6 and a size of 0.8 give an offset of 1.0.
            ConveyorItem item = MaterialItemExtension.ext(agent).getConveyorItem();
            double offset = isTurning() ? 0.5 * item.getSize() : 0.0;
            ConveyorPath transition = getSourceTransition();
            return new LocationConveyorOffset(transition, transition.length(METER) + offset);
        }

        ConveyorPath getTargetTransition() {
            return markup.getTransition(targetPath);
        }

        LocationConveyorOffset getFromProcessOffset() {
            // Half the item's length in its rotated orientation when turning, otherwise 0; for
            // example, a rotated length of 1.2 gives an offset of 0.6.
            double offset = isTurning() ? 0.5 * AgentUtils.getOrientedLength(agent, getRotatedOrientation()) : 0.0;
            return new LocationConveyorOffset(getTargetTransition(), offset);
        }

        LocationConveyorOffset getToExitOffset() {
            // Far end of the target transition.
            ConveyorPath transition = getTargetTransition();
            return new LocationConveyorOffset(transition, transition.length(METER));
        }

        LocationConveyorOffset getToTargetOffset() {
            // Uses targetPath itself, the connected outgoing conveyor, at its start rather than on
            // the table's transition.
            return new LocationConveyorOffset(targetPath, 0.0);
        }

        double getAngleDifference() {
            // Target end heading minus source start heading, with no wrapping; for example, 1.5708
            // minus 0 gives 1.5708.
            return getTargetTransition().getEndPosition().rotation - getSourceTransition().getStartPosition().rotation;
        }

        AgentOrientation getRotatedOrientation() {
            MaterialItemExtension item = MaterialItemExtension.ext(agent);
            double delta = getAngleDifference();
            try {
                // Rotates by the negated difference; an IllegalArgumentException from
                // rotateOrientation becomes a model error naming the table.
                return AgentUtils.rotateOrientation(item.getOrientationOnConveyor(), -delta);
            } catch (IllegalArgumentException e) {
                throw error(MaterialHandlingMessages.ErrorMessage.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.getFormattedText(markup.getFullName()));
            }
        }

        boolean isTurning() {
            // A difference within 0.0001 either way counts as a straight pass.
            if (Math.abs(getAngleDifference()) > 0.0001) {
                return true;
            } else {
                return false;
            }
        }
    }

    class ItemListener implements ConveyorItemListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void onItemEnter(ConveyorPathController_xjal controller, ConveyorItem item) {
            // An item entering a transition whose controller's queue is empty can change what
            // canAdvance returns, so enterHold re-checks.
            if (controller.isItemQueueEmpty()) {
                enterHold.recalculateConditions();
            }
        }
    }

    protected Level level;

    private Level[] levels;

    // <editor-fold desc="levels">
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        level.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void initLevels() {
    }

    @MireMexInternalCodegenAPI
    private void afterLevelsCreated() {
    }

    @MireMexInternalCodegenAPI
    private void afterCreate() {
    }

    private void createLevels() {
        // Adds one level drawn in 2D and 3D after the inherited ones; levels is the combined array
        // that getLevels returns.
        level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);

        levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level});
        initLevels();
    }
    // </editor-fold>

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }


    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    // constructor
    public ConveyorTransferTableController_xjal(Engine engine, Agent owner, AgentList<? extends ConveyorTransferTableController_xjal> population) {
        // Blocks are created right away but configured and wired only in doCreate.
        super(engine, owner, population);

        createElements();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwners();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Recreates every embedded block and the level, replacing any made earlier.
        createElements();
    }

    @MireMexInternalCodegenAPI
    private void createElements() {
        // Creates the blocks in a fixed order and then the level; configuration and port wiring
        // wait for doCreate.
        fromSource = createFromSource();
        toProcess = createToProcess();
        toExit = createToExit();
        toTarget = createToTarget();
        fromProcess = createFromProcess();
        enter = createEnter();
        exit = createExit();
        enterHold = createEnterHold();
        switchingDelay2 = createSwitchingDelay2();
        selectOutput = createSelectOutput();
        switchingDelay1 = createSwitchingDelay1();
        selectOutput2 = createSelectOutput2();
        queue = createQueue();
        restoreOrientation = createRestoreOrientation();
        sink = createSink();
        split = createSplit();
        selectOutput1 = createSelectOutput1();

        createLevels();
        initOwners();
    }

    @MireMexInternalCodegenAPI
    private void initOwners() {
    }
    //------------------------------------------------------------------------------------------------
    public ConveyorTransferTableController_xjal(){
    }

    public ConveyorTransferTableController_xjal(ConveyorTransferTable<T> _markup){
        // Stores markup directly without onMarkupChanged; this constructor creates no embedded
        // blocks, so queue is not touched.
        markParametersAreSet();
        this.markup = _markup;
    }

    @MireMexInternalCodegenAPI
    private void initPresentation() {

    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();

        initPresentation();
        // Sets itemListener and resetPending before any block is configured or wired.
        initPlainVariables();

        // shape
        afterLevelsCreated();
        addLevelElements();
        level.initialize();
        presentation.initialize_xjal(false, false, new Object[] {level});

        // animated presentation
        initPresentation();

        // icon
        icon.initialize_xjal(
                (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorTransferTableController_xjal.icon", "modelElementDescriptors"),
                false, true);
        // icon rel offset
        icon.setIconOffsets(0, 0);

        // Each block is configured, given its speed and created before any port is connected.
        configureFromSource(fromSource, null);
        applyFromSourceSpeed(fromSource, null);
        fromSource.createAsEmbedded();
        configureToProcess(toProcess, null);
        applyToProcessSpeed(toProcess, null);
        toProcess.createAsEmbedded();
        configureToExit(toExit, null);
        applyToExitSpeed(toExit, null);
        toExit.createAsEmbedded();
        configureToTarget(toTarget, null);
        applyToTargetSpeed(toTarget, null);
        toTarget.createAsEmbedded();
        configureFromProcess(fromProcess, null);
        applyFromProcessSpeed(fromProcess, null);
        fromProcess.createAsEmbedded();
        configureEnter(enter, null);
        applyEnterSpeed(enter, null);
        enter.createAsEmbedded();
        configureExit(exit, null);
        applyExitSpeed(exit, null);
        exit.createAsEmbedded();
        configureEnterHold(enterHold, null);
        applyEnterHoldSpeed(enterHold, null);
        enterHold.createAsEmbedded();
        configureSwitchingDelay2(switchingDelay2, null);
        applySwitchingDelay2Speed(switchingDelay2, null);
        switchingDelay2.createAsEmbedded();
        configureSelectOutput(selectOutput, null);
        applySelectOutputSpeed(selectOutput, null);
        selectOutput.createAsEmbedded();
        configureSwitchingDelay1(switchingDelay1, null);
        applySwitchingDelay1Speed(switchingDelay1, null);
        switchingDelay1.createAsEmbedded();
        configureSelectOutput2(selectOutput2, null);
        applySelectOutput2Speed(selectOutput2, null);
        selectOutput2.createAsEmbedded();
        configureQueue(queue, null);
        applyQueueSpeed(queue, null);
        queue.createAsEmbedded();
        configureRestoreOrientation(restoreOrientation, null);
        applyRestoreOrientationSpeed(restoreOrientation, null);
        restoreOrientation.createAsEmbedded();
        configureSink(sink, null);
        applySinkSpeed(sink, null);
        sink.createAsEmbedded();
        configureSplit(split, null);
        applySplitSpeed(split, null);
        split.createAsEmbedded();
        configureSelectOutput1(selectOutput1, null);
        applySelectOutput1Speed(selectOutput1, null);
        selectOutput1.createAsEmbedded();
        // <editor-fold defaultState="collapsed" desc="generated hook connection">
        toProcess.in.connect(fromSource.out);
        toTarget.in.connect(toExit.out);
        fromProcess.out.connect(toExit.in);
        enterHold.out.connect(selectOutput2.in);
        selectOutput.in.connect(toProcess.out);
        switchingDelay2.out.connect(fromProcess.in);
        selectOutput.outF.connect(fromProcess.in);
        selectOutput2.outT.connect(switchingDelay1.in);
        switchingDelay1.out.connect(fromSource.in);
        enter.out.connect(queue.in);
        queue.out.connect(enterHold.in);
        selectOutput.outT.connect(switchingDelay2.in);
        sink.in.connect(restoreOrientation.out);
        selectOutput1.in.connect(toTarget.out);
        selectOutput1.outT.connect(exit.in);
        selectOutput1.outF.connect(split.in);
        split.out.connect(exit.in);
        split.outCopy.connect(restoreOrientation.in);
        selectOutput2.outF.connect(fromSource.in);
        // </editor-fold>
        setupInitialConditions_xjal(ConveyorTransferTableController_xjal.class);
        afterCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();

        // Each embedded block is started after the superclass, in the same order as it was
        // created.
        fromSource.startAsEmbedded();
        toProcess.startAsEmbedded();
        toExit.startAsEmbedded();
        toTarget.startAsEmbedded();
        fromProcess.startAsEmbedded();
        enter.startAsEmbedded();
        exit.startAsEmbedded();
        enterHold.startAsEmbedded();
        switchingDelay2.startAsEmbedded();
        selectOutput.startAsEmbedded();
        switchingDelay1.startAsEmbedded();
        selectOutput2.startAsEmbedded();
        queue.startAsEmbedded();
        restoreOrientation.startAsEmbedded();
        sink.startAsEmbedded();
        split.startAsEmbedded();
        selectOutput1.startAsEmbedded();

    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        // Re-runs initPlainVariables, so a new itemListener is made and the next item at
        // selectOutput2 again aligns the table without a switching delay.
        initPlainVariables();

    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
        itemListener = new ItemListener();
        resetPending = true;
    }

    public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
        Agent owner = getOwner();
        // Returns the owner when it is a conveyor system, and null for any other owner.
        if (owner instanceof ConveyorSystem_xjal) {
            return (ConveyorSystem_xjal) owner;
        }

        return null;
    }



    public MHLSettings get_MHLSettings() {
        // searching through the hierarchy
        ConveyorSystem_xjal cs;

        // Settings come only from an owning conveyor system; any other owner gives null.
        if ((cs = get_ConveyorSystem_xjal()) != null) {
            MHLSettings mhlSettings;
            if ((mhlSettings = cs.get_MHLSettings()) != null) {
                return mhlSettings;
            }
        }

        return null;
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> embeddedObjects = super.getEmbeddedObjects();
        // A null list from the superclass is replaced with a new one, and the blocks follow in
        // creation order.
        if (embeddedObjects == null) embeddedObjects = new LinkedList<>();
        embeddedObjects.add(fromSource);
        embeddedObjects.add(toProcess);
        embeddedObjects.add(toExit);
        embeddedObjects.add(toTarget);
        embeddedObjects.add(fromProcess);
        embeddedObjects.add(enter);
        embeddedObjects.add(exit);
        embeddedObjects.add(enterHold);
        embeddedObjects.add(switchingDelay2);
        embeddedObjects.add(selectOutput);
        embeddedObjects.add(switchingDelay1);
        embeddedObjects.add(selectOutput2);
        embeddedObjects.add(queue);
        embeddedObjects.add(restoreOrientation);
        embeddedObjects.add(sink);
        embeddedObjects.add(split);
        embeddedObjects.add(selectOutput1);

        return embeddedObjects;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AgentList<? extends ConveyorTransferTableController_xjal> getPopulation() {
        return (AgentList<? extends ConveyorTransferTableController_xjal>)super.getPopulation();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<? extends ConveyorTransferTableController_xjal> agentsInRange(double radius) {
        return (List<? extends ConveyorTransferTableController_xjal>)super.agentsInRange(radius);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType type) {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Children are destroyed before the superclass, whereas doFinish below finishes the
        // superclass first.
        fromSource.onDestroy();
        toProcess.onDestroy();
        toExit.onDestroy();
        toTarget.onDestroy();
        fromProcess.onDestroy();
        enter.onDestroy();
        exit.onDestroy();
        enterHold.onDestroy();
        switchingDelay2.onDestroy();
        selectOutput.onDestroy();
        switchingDelay1.onDestroy();
        selectOutput2.onDestroy();
        queue.onDestroy();
        restoreOrientation.onDestroy();
        sink.onDestroy();
        split.onDestroy();
        selectOutput1.onDestroy();

        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        fromSource.doFinish();
        toProcess.doFinish();
        toExit.doFinish();
        toTarget.doFinish();
        fromProcess.doFinish();
        enter.doFinish();
        exit.doFinish();
        enterHold.doFinish();
        switchingDelay2.doFinish();
        selectOutput.doFinish();
        switchingDelay1.doFinish();
        selectOutput2.doFinish();
        queue.doFinish();
        restoreOrientation.doFinish();
        sink.doFinish();
        split.doFinish();
        selectOutput1.doFinish();
    }
}
