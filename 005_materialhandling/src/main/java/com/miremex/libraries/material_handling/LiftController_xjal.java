/*
 * Drives one lift: a statechart tracks whether the lift is idle, travelling for a pickup, picking
 * up, travelling for a drop-off, dropping off or failed, while embedded flowchart blocks move the
 * agents. One carrier agent, injected by build, cycles between platformWait and movePlatform and
 * follows a LiftTrip made of vertical segments between Landing objects. Cargo agents handed in by
 * enterLift wait in a queue and pass one at a time through a capacity-one restricted area. They
 * are moved onto the carrier, ride it to the other port's landing and are moved off onto a
 * conveyor, a path or a point before exit hands them back to the caller's flowchart. Flowchart
 * callbacks fire LiftEvent messages that advance the statechart, and state entry actions release
 * the carrier or the cargo from manual delays, so the two sides take turns through the shared
 * carrier, activeBinding and bindingByAgent fields.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Transition;
import com.miremex.engine.TransitionCondition;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.NetworkPortImpl;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.libraries.modules.core.CoreMarkupUtils;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.RestrictedAreaEnd;
import com.miremex.libraries.processmodeling.RestrictedAreaStart;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.Source;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Controller bound to one Lift markup, which build requires to be its own main landing. T is the
 * cargo type accepted by enter, queue and the exit-side select blocks; the carrier loop and the
 * blocks that carry cargo on and off the platform are typed Agent because the carrier and the
 * cargo both pass through Agent-typed callbacks such as jumpToSource and moveToPlatform.
 */
public class LiftController_xjal<T extends Agent> extends MHLBlock_xjal {
    /**
     * The lift this controller serves. Many callbacks read it without a null check (names for
     * logging, pickup and drop-off times, lifting speed, queue ordering), so it must be set before
     * build runs; set_markup is the path that also runs onMarkupChanged and onChange.
     */
    public Lift<T> markup;

    @MireMexInternalCodegenAPI
    private static java.lang.String[] parameterNames;
    /**
     * The platform agent with its current landing and trip. Null until platformSource emits its
     * agent; the Idle exit condition, getCarrierZ, getCarrierLift, onFailed, onRepaired and
     * updateCarrierSpeed test for that null, while the movement callbacks assume it is set.
     */
    private LiftController_xjal<T>.LiftCarrier carrier;
    @MireMexCustomSerialization
    private transient LiftController_xjal<T>.AgentBinding activeBinding;
    /**
     * Listener that attaches cargo to the carrier's motion during MoveForDropoff; created by
     * createMover from both doCreate and setupPlainVariables_xjal.
     */
    private LiftController_xjal<T>.LiftMover mover;

    @MireMexCustomSerialization
    private transient ArrayList<LiftController_xjal<T>.Landing> landings = new ArrayList();
    @MireMexCustomSerialization
    private transient LinkedHashMap<com.miremex.engine.markup.Lift, LiftController_xjal<T>.Landing> landingByLift = new LinkedHashMap();
    @MireMexCustomSerialization
    private transient LinkedHashMap<com.miremex.engine.Agent, LiftController_xjal<T>.AgentBinding> bindingByAgent = new LinkedHashMap();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(LiftController_xjal.class);
    @MireMexInternalCodegenAPI
    protected static final int DEFAULT_INDEX = 1;


    /**
     * The lift statechart; its states are LiftProcess_state values and it changes only through the
     * transitions below, driven by LiftEvent messages from flowchart callbacks and from fail and
     * repair.
     */
    public Statechart<LiftProcess_state> LiftProcess = new Statechart<>(this, (short)2);
    /**
     * Static aliases of the enum constants, so code in this class can write isStateActive(Idle) or
     * enterState(MoveForPickup, true) without qualification.
     */
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state state = LiftProcess_state.state;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state Failed = LiftProcess_state.Failed;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state Idle = LiftProcess_state.Idle;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state MoveForPickup = LiftProcess_state.MoveForPickup;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state PickingUp = LiftProcess_state.PickingUp;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state MoveForDropoff = LiftProcess_state.MoveForDropoff;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state DroppingOff = LiftProcess_state.DroppingOff;
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final LiftProcess_state history = LiftProcess_state.history;
    /**
     * The last simple state entered among Idle, MoveForPickup, PickingUp, MoveForDropoff and
     * DroppingOff; entering Failed does not change it. Entering the history pseudo-state re-enters
     * this value, which is how repair resumes the interrupted step.
     */
    @MireMexInternalCodegenAPI
    private LiftProcess_state currentState = Idle;
    /**
     * Condition transition that leaves Idle; the TransitionMessage fields are matched to one
     * LiftEvent each in testMessageOf.
     */
    public TransitionCondition transition = new TransitionCondition(this);
    /**
     * transition5 accepts FAIL from the composite state, transition4 REPAIR from Failed,
     * transition2 ARRIVE_FOR_PICKUP, transition1 PICKUP_FINISHED, transition3 ARRIVE_FOR_DROPOFF
     * and transition11 DROPOFF_FINISHED. Each is started by the entry action of its source state
     * and cancelled by that state's exit action.
     */
    public TransitionMessage transition5 = new TransitionMessage(this);
    public TransitionMessage transition4 = new TransitionMessage(this);
    public TransitionMessage transition2 = new TransitionMessage(this);
    public TransitionMessage transition1 = new TransitionMessage(this);
    public TransitionMessage transition3 = new TransitionMessage(this);
    public TransitionMessage transition11 = new TransitionMessage(this);
    /**
     * Carrier loop blocks: platformWait parks the carrier between trips, hold gates it,
     * hasMovements checks whether the trip has segments left and movePlatform plays one segment
     * per pass.
     */
    public Delay<Agent> platformWait;
    public MoveTo_xjal<Agent> movePlatform;
    public SelectOutput<Agent> hasMovements;
    public Source<Agent> platformSource;
    /**
     * Pickup side starts here: enter feeds queue, queueBlocker lets agents through until it blocks
     * itself, and restrictedAreaStart admits one agent at a time into waitForPickingUp.
     */
    public Enter<T> enter;
    public Queue<T> queue;
    /**
     * Manual delay where loaded cargo rides the carrier until the DroppingOff entry action
     * releases it.
     */
    public Delay<Agent> waitForDroppingOff;
    public Exit<Agent> exit;
    public SelectOutput<Agent> selectOutput;
    public ConveyorEnter_xjal<Agent> conveyorEnter;
    public SelectOutput<Agent> selectOutput1;
    public TransporterPathEnter_xjal<Agent> pathEnter;
    public SelectOutput<T> selectOutput2;
    public ConveyorExit<T> conveyorExit;
    public TransporterPathExit_xjal<T> pathExit;
    public SelectOutput<T> selectOutput3;
    public MoveTo<Agent> moveToPlatform;
    public MoveTo<Agent> moveFromPlatform;
    public PlainTransfer<Agent> jumpToSource;
    public Delay<Agent> waitForPickingUp;
    public PlainTransfer<Agent> jumpToTarget;
    public RestrictedAreaStart<Agent> restrictedAreaStart;
    public RestrictedAreaEnd<Agent> restrictedAreaEnd;
    public Delay<Agent> waitForPathEnter;
    public TransporterNodeExit_xjal<Agent> nodeExit;
    public SelectOutput<T> selectOutput4;
    public Hold<Agent> hold;
    public Hold<Agent> hold1;
    public Hold<Agent> hold2;
    /**
     * Zero-second delay between moveToPlatform and hold3 (see wa1WaitDelay).
     */
    public Delay<Agent> wa1;
    public Hold<Agent> hold3;
    public Hold<Agent> hold4;
    public Delay<Agent> waitForPathEnter1;
    public TransporterPathEnter_xjal<Agent> pathEnter1;
    public RestrictedAreaEnd<Agent> restrictedAreaEnd1;
    public SelectOutput<Agent> selectOutput7;
    /**
     * Self-blocking gate after the queue; transition11 unblocks it after each finished drop-off.
     */
    public Hold<Agent> queueBlocker;

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final Font titleFont = new Font("SansSerif", Font.BOLD, 16);
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final Font captionFont = titleFont;
    /**
     * Both colors are built from the same packed ARGB int with the alpha flag set, so the pickup
     * and drop-off frames share one line color.
     */
    protected static final Color highlightColor = new Color(1855638834, true);
    protected static final Color frameColor = new Color(1855638834, true);
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_2 = 2;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_3 = 3;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_4 = 4;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_5 = 5;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_6 = 6;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_7 = 7;
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int CODE_8 = 8;
    protected ShapeRoundedRectangle pickupFrame;
    protected ShapeText pickupLabel;
    protected ShapeGroup pickupGroup;
    protected ShapeRoundedRectangle dropoffFrame;
    protected ShapeText dropoffLabel;
    protected ShapeGroup dropoffGroup;
    /**
     * Presentation level created in createLevel; levels is the superclass levels with this one
     * appended, returned by getLevels.
     */
    protected Level level;
    private Level[] levels;

    @MireMexInternalCodegenAPI
    public Lift<T> _markup_DefaultValue_xjal() {
        LiftController_xjal thisLiftController_xjal = this;
        return null;
    }

    /**
     * Notifies only on a change of reference: assigning the same lift again skips both hooks.
     * onMarkupChanged receives the previous lift, which may be null on first assignment.
     */
    public void set_markup(Lift<T> v) {
        if (v != this.markup) {
            Lift old = this.markup;
            this.markup = v;
            this.onMarkupChanged(old);
            this.onChange();
        }

    }

    /**
     * Replays the change hook with the current lift passed as the old value.
     */
    protected void refreshMarkup() {
        this.onMarkupChanged(this.markup);
    }

    @MireMexInternalCodegenAPI
    protected void onMarkupChanged(Lift<T> v) {
    }

    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        this.markup = this._markup_DefaultValue_xjal();
    }

    /**
     * The hash-code switch narrows the candidates and the equals check confirms the name; any
     * other name, including one that only shares the hash, falls through to default and the
     * superclass. With updateDefaultValue the value goes through set_markup and its hooks;
     * otherwise the field is written directly and no hook runs.
     */
    public boolean setParameter(String name, Object value, boolean updateDefaultValue) {
        switch(name.hashCode()) {
            case -1081305560:
                if (name.equals("markup")) {
                    if (updateDefaultValue) {
                        this.set_markup((Lift)value);
                    } else {
                        this.markup = (Lift)value;
                    }

                    return true;
                }
            default:
                return super.setParameter(name, value, updateDefaultValue);
        }
    }

    /**
     * Same lookup as setParameter: markup is answered here and every other name is delegated. The
     * cast to the caller's type variable is unchecked, so a wrong target type surfaces only where
     * the result is used.
     */
    public <T> T getParameter(String name) {
        switch(name.hashCode()) {
            case -1081305560:
                if (name.equals("markup")) {
                    return (T) this.markup;
                }
            default:
                return (T) super.getParameter(name);
        }
    }

    /**
     * Appends markup after the superclass names on the first call and caches the array; later
     * calls return that same array, so callers must not modify it.
     */
    public String[] getParameterNames() {
        if (parameterNames == null) {
            List<String> allParameterNames = new ArrayList(Arrays.asList(super.getParameterNames()));
            allParameterNames.add("markup");
            parameterNames = (String[])allParameterNames.toArray(new String[allParameterNames.size()]);
        }

        return parameterNames;
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @MireMexInternalCodegenAPI
    public String getNameOf(Statechart statechart) {
        return statechart == this.LiftProcess ? "LiftProcess" : super.getNameOf(statechart);
    }

    @MireMexInternalCodegenAPI
    public int getIdOf(Statechart statechart) {
        // The lift statechart has id 0 in this class; other statecharts are answered by the
        // superclass.
        return statechart == this.LiftProcess ? 0 : super.getIdOf(statechart);
    }

    @MireMexInternalCodegenAPI
    public void executeActionOf(Statechart statechart) {
        if (statechart == this.LiftProcess) {
            this.enterState(state, true);
        } else {
            super.executeActionOf(statechart);
        }

    }

    @MireMexInternalCodegenAPI
    private void enterState(LiftProcess_state dest, boolean initial) {
        switch(dest) {
            case state:
                this.logToDBEnterState(this.LiftProcess, state);
                // Starting transition5 on the composite state lets FAIL be accepted from any
                // substate. With initial=false (the repair path) the substate is chosen by the
                // history case instead of Idle.
                this.transition5.start();
                if (initial) {
                    this.enterState(Idle, true);
                }
                break;
            case Failed:
                // Failed sits outside the composite state, and currentState is not updated here,
                // so it keeps the step that was interrupted for the history state to resume.
                this.logToDBEnterState(this.LiftProcess, Failed);
                this.LiftProcess.setActiveState_xjal(Failed);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "Failed");
                // onFailed runs before transition4 is started, so the carrier and the gates are
                // stopped before REPAIR can be accepted.
                this.onFailed();
                this.transition4.start();
                break;
            case Idle:
                this.logToDBEnterState(this.LiftProcess, Idle);
                this.LiftProcess.setActiveState_xjal(Idle);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "IDLE");
                this.currentState = Idle;
                // Once started, the condition transition lets the statechart leave Idle as soon as
                // both activeBinding and carrier are set.
                this.transition.start();
                break;
            case MoveForPickup:
                this.logToDBEnterState(this.LiftProcess, MoveForPickup);
                this.LiftProcess.setActiveState_xjal(MoveForPickup);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "MoveForPickUp");
                // Builds a trip from the carrier's current landing to the landing of the port the
                // cargo came in by, then releases the carrier from platformWait. The trip is
                // assigned before the release because hasMovements reads carrier.trip once the
                // carrier reaches it; onNoMovements later fires ARRIVE_FOR_PICKUP.
                this.carrier.trip = new LiftTrip((Landing)this.landingByLift.get(((LiftPortImpl)this.activeBinding.port).getLift()));
                this.platformWait.stopDelayForAll();
                this.currentState = MoveForPickup;
                this.transition2.start();
                break;
            case PickingUp:
                this.logToDBEnterState(this.LiftProcess, PickingUp);
                this.LiftProcess.setActiveState_xjal(PickingUp);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "PickingUp");
                // Releases the active cargo from waitForPickingUp; it then flows through the
                // exit-side selects, jumpToSource, moveToPlatform and wa1 to hold3, whose onEnter
                // fires PICKUP_FINISHED.
                this.waitForPickingUp.stopDelay(this.activeBinding.agent);
                this.currentState = PickingUp;
                this.transition1.start();
                break;
            case MoveForDropoff:
                this.logToDBEnterState(this.LiftProcess, MoveForDropoff);
                this.LiftProcess.setActiveState_xjal(MoveForDropoff);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "MoveForDropoff");
                // Same carrier release as MoveForPickup, but aimed at the landing of otherPort.
                // mover.onAgentArrived gives the cargo a movement controller tied to the carrier,
                // and LiftTrip.applyLocation also copies each carrier position to the cargo while
                // this state is active.
                this.carrier.trip = new LiftTrip((Landing)this.landingByLift.get(((LiftPortImpl)this.activeBinding.otherPort).getLift()));
                this.platformWait.stopDelayForAll();
                this.mover.onAgentArrived(this.activeBinding.agent);
                this.currentState = MoveForDropoff;
                this.transition3.start();
                break;
            case DroppingOff:
                this.logToDBEnterState(this.LiftProcess, DroppingOff);
                this.LiftProcess.setActiveState_xjal(DroppingOff);
                MHLLogger.debug(LiftController_xjal.class, this, "Change state {lift=%s, state=%s}", this.markup.getName(), "DroppingOff");
                // If the cargo is still parked in waitForDroppingOff it is released to move off
                // the platform, and hold4 or waitForPathEnter1 later fires DROPOFF_FINISHED. If it
                // is not there and moveFromPlatform, waitForPathEnter and waitForPathEnter1 are
                // all empty, the event is fired here, since none of those blocks holds an agent
                // that could fire it.
                if (this.waitForDroppingOff.size() > 0) {
                    this.waitForDroppingOff.stopDelay(this.activeBinding.agent);
                } else if (this.moveFromPlatform.size() == 0 && this.waitForPathEnter.size() == 0 && this.waitForPathEnter1.size() == 0) {
                    this.LiftProcess.fireEvent(LiftEvent.DROPOFF_FINISHED);
                }

                this.currentState = DroppingOff;
                this.transition11.start();
                break;
            case history:
                this.logToDBEnterState(this.LiftProcess, history);
                // Re-enters the recorded currentState with its entry action. For example, a lift
                // that failed in MoveForDropoff rebuilds its trip from the carrier's present
                // landing, releases the carrier again and reinstalls the cargo's movement
                // controller.
                this.enterState(this.currentState, true);
        }

    }

    @MireMexInternalCodegenAPI
    private void exitState(LiftProcess_state source, Transition appliedTransition, boolean shallow) {
        switch(source) {
            case state:
                this.logToDBExitState(this.LiftProcess, state);
                this.logToDB(this.LiftProcess, appliedTransition, state);
                if (shallow) {
                    // Leaving the composite state first exits the active simple substate, so its
                    // exit action runs; in MoveForDropoff that detaches the cargo from the
                    // carrier's motion.
                    this.exitStatesUpTo(state);
                }

                if (!shallow || appliedTransition != this.transition5) {
                    this.transition5.cancel();
                }
                break;
            case Failed:
                this.logToDBExitState(this.LiftProcess, Failed);
                this.logToDB(this.LiftProcess, appliedTransition, Failed);
                if (!shallow || appliedTransition != this.transition4) {
                    this.transition4.cancel();
                }

                // Leaving Failed is what resumes the carrier and reopens the holds, before the
                // REPAIR transition re-enters the composite state.
                this.onRepaired();
                break;
            case Idle:
                this.logToDBExitState(this.LiftProcess, Idle);
                this.logToDB(this.LiftProcess, appliedTransition, Idle);
                if (!shallow || appliedTransition != this.transition) {
                    this.transition.cancel();
                }
                break;
            case MoveForPickup:
                this.logToDBExitState(this.LiftProcess, MoveForPickup);
                this.logToDB(this.LiftProcess, appliedTransition, MoveForPickup);
                if (!shallow || appliedTransition != this.transition2) {
                    this.transition2.cancel();
                }
                break;
            case PickingUp:
                this.logToDBExitState(this.LiftProcess, PickingUp);
                this.logToDB(this.LiftProcess, appliedTransition, PickingUp);
                if (!shallow || appliedTransition != this.transition1) {
                    this.transition1.cancel();
                }
                break;
            case MoveForDropoff:
                this.logToDBExitState(this.LiftProcess, MoveForDropoff);
                this.logToDB(this.LiftProcess, appliedTransition, MoveForDropoff);
                if (!shallow || appliedTransition != this.transition3) {
                    this.transition3.cancel();
                }

                // Removes the movement controller installed on entry; this also runs when FAIL
                // interrupts the trip, and history reinstalls it on repair.
                this.mover.onAgentDeparted(this.activeBinding.agent);
                break;
            case DroppingOff:
                this.logToDBExitState(this.LiftProcess, DroppingOff);
                this.logToDB(this.LiftProcess, appliedTransition, DroppingOff);
                if (!shallow || appliedTransition != this.transition11) {
                    this.transition11.cancel();
                }
        }

    }

    @MireMexInternalCodegenAPI
    private void exitStatesUpTo(LiftProcess_state source) {
        // Walks from the active simple state up through container states until it reaches source,
        // exiting each one without a transition; with a single nesting level that is the one
        // active substate.
        for(LiftProcess_state current = (LiftProcess_state)this.LiftProcess.getActiveSimpleState(); current != source; current = (LiftProcess_state)current.getContainerState()) {
            this.exitState(current, null, false);
        }

    }

    @MireMexInternalCodegenAPI
    public String getNameOf(TransitionCondition transition) {
        return transition == this.transition ? "transition" : super.getNameOf(transition);
    }

    @MireMexInternalCodegenAPI
    public Statechart getStatechartOf(TransitionCondition transition) {
        return transition == this.transition ? this.LiftProcess : super.getStatechartOf(transition);
    }

    @MireMexInternalCodegenAPI
    public void executeActionOf(TransitionCondition transition) {
        if (transition == this.transition) {
            // Exit Idle, then enter MoveForPickup; the condition itself is evaluated in
            // testConditionOf.
            this.exitState(Idle, transition, true);
            this.enterState(MoveForPickup, true);
        } else {
            super.executeActionOf(transition);
        }

    }

    @MireMexInternalCodegenAPI
    public boolean testConditionOf(TransitionCondition transition) {
        if (transition == this.transition) {
            // Idle is left only when a cargo binding is waiting and the carrier exists. A cargo
            // that reaches waitForPickingUp before platformSource has emitted waits until
            // startCarrier calls onChange.
            return this.activeBinding != null && this.carrier != null;
        } else {
            return super.testConditionOf(transition);
        }
    }

    @MireMexInternalCodegenAPI
    public String getNameOf(TransitionMessage transition) {
        if (transition == this.transition5) {
            return "transition5";
        } else if (transition == this.transition4) {
            return "transition4";
        } else if (transition == this.transition2) {
            return "transition2";
        } else if (transition == this.transition1) {
            return "transition1";
        } else if (transition == this.transition3) {
            return "transition3";
        } else {
            return transition == this.transition11 ? "transition11" : super.getNameOf(transition);
        }
    }

    @MireMexInternalCodegenAPI
    public Statechart getStatechartOf(TransitionMessage transition) {
        if (transition == this.transition5) {
            return this.LiftProcess;
        } else if (transition == this.transition4) {
            return this.LiftProcess;
        } else if (transition == this.transition2) {
            return this.LiftProcess;
        } else if (transition == this.transition1) {
            return this.LiftProcess;
        } else if (transition == this.transition3) {
            return this.LiftProcess;
        } else {
            return transition == this.transition11 ? this.LiftProcess : super.getStatechartOf(transition);
        }
    }

    @MireMexInternalCodegenAPI
    public void executeActionOf(TransitionMessage transition, Object parameter) {
        // Each branch runs the source state's exit action, then the transition action, then the
        // target's entry action; parameter is the LiftEvent that matched in testMessageOf.
        if (transition == this.transition5) {
            this.exitState(state, transition, true);
            this.enterState(Failed, true);
        } else if (transition == this.transition4) {
            // Repair re-enters the composite state without descending into Idle and then uses
            // history to resume the step held in currentState.
            this.exitState(Failed, transition, true);
            this.enterState(state, false);
            this.enterState(history, true);
        } else if (transition == this.transition2) {
            this.exitState(MoveForPickup, transition, true);
            LiftEvent event = (LiftEvent)parameter;
            // The pickup is reported while the carrier still stands at the pickup landing, since
            // notifyPickupStarted reads carrier.landing.
            this.notifyPickupStarted(this.activeBinding.agent);
            this.enterState(PickingUp, true);
        } else if (transition == this.transition1) {
            this.exitState(PickingUp, transition, true);
            this.enterState(MoveForDropoff, true);
        } else if (transition == this.transition3) {
            this.exitState(MoveForDropoff, transition, true);
            this.enterState(DroppingOff, true);
        } else if (transition == this.transition11) {
            this.exitState(DroppingOff, transition, true);
            LiftEvent event = (LiftEvent)parameter;
            // Completes one delivery: the landing lift is told the drop-off finished,
            // activeBinding is cleared so the Idle condition waits for the next cargo, and
            // queueBlocker is unblocked so more queued agents can move toward waitForPickingUp.
            this.notifyDropoffFinished(this.activeBinding.agent);
            this.activeBinding = null;
            this.queueBlocker.unblock();
            this.enterState(Idle, true);
        } else {
            super.executeActionOf(transition, parameter);
        }

    }

    @MireMexInternalCodegenAPI
    public boolean testMessageOf(TransitionMessage transition, Object message) {
        if (transition == this.transition5) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.FAIL);
            } else {
                return false;
            }
        } else if (transition == this.transition4) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.REPAIR);
            } else {
                return false;
            }
        } else if (transition == this.transition2) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.ARRIVE_FOR_PICKUP);
            } else {
                return false;
            }
        } else if (transition == this.transition1) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.PICKUP_FINISHED);
            } else {
                return false;
            }
        } else if (transition == this.transition3) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.ARRIVE_FOR_DROPOFF);
            } else {
                return false;
            }
        } else if (transition == this.transition11) {
            if (message instanceof LiftEvent) {
                return ((LiftEvent)message).equals(LiftEvent.DROPOFF_FINISHED);
            } else {
                return false;
            }
        } else {
            return super.testMessageOf(transition, message);
        }
    }

    public String getNameOf(com.miremex.engine.Agent embeddedAgent) {
        // Maps each embedded block back to its field name by identity; unknown agents are named by
        // the superclass.
        if (embeddedAgent == this.platformWait) {
            return "platformWait";
        } else if (embeddedAgent == this.movePlatform) {
            return "movePlatform";
        } else if (embeddedAgent == this.hasMovements) {
            return "hasMovements";
        } else if (embeddedAgent == this.platformSource) {
            return "platformSource";
        } else if (embeddedAgent == this.enter) {
            return "enter";
        } else if (embeddedAgent == this.queue) {
            return "queue";
        } else if (embeddedAgent == this.waitForDroppingOff) {
            return "waitForDroppingOff";
        } else if (embeddedAgent == this.exit) {
            return "exit";
        } else if (embeddedAgent == this.selectOutput) {
            return "selectOutput";
        } else if (embeddedAgent == this.conveyorEnter) {
            return "conveyorEnter";
        } else if (embeddedAgent == this.selectOutput1) {
            return "selectOutput1";
        } else if (embeddedAgent == this.pathEnter) {
            return "pathEnter";
        } else if (embeddedAgent == this.selectOutput2) {
            return "selectOutput2";
        } else if (embeddedAgent == this.conveyorExit) {
            return "conveyorExit";
        } else if (embeddedAgent == this.pathExit) {
            return "pathExit";
        } else if (embeddedAgent == this.selectOutput3) {
            return "selectOutput3";
        } else if (embeddedAgent == this.moveToPlatform) {
            return "moveToPlatform";
        } else if (embeddedAgent == this.moveFromPlatform) {
            return "moveFromPlatform";
        } else if (embeddedAgent == this.jumpToSource) {
            return "jumpToSource";
        } else if (embeddedAgent == this.waitForPickingUp) {
            return "waitForPickingUp";
        } else if (embeddedAgent == this.jumpToTarget) {
            return "jumpToTarget";
        } else if (embeddedAgent == this.restrictedAreaStart) {
            return "restrictedAreaStart";
        } else if (embeddedAgent == this.restrictedAreaEnd) {
            return "restrictedAreaEnd";
        } else if (embeddedAgent == this.waitForPathEnter) {
            return "waitForPathEnter";
        } else if (embeddedAgent == this.nodeExit) {
            return "nodeExit";
        } else if (embeddedAgent == this.selectOutput4) {
            return "selectOutput4";
        } else if (embeddedAgent == this.hold) {
            return "hold";
        } else if (embeddedAgent == this.hold1) {
            return "hold1";
        } else if (embeddedAgent == this.hold2) {
            return "hold2";
        } else if (embeddedAgent == this.wa1) {
            return "wa1";
        } else if (embeddedAgent == this.hold3) {
            return "hold3";
        } else if (embeddedAgent == this.hold4) {
            return "hold4";
        } else if (embeddedAgent == this.waitForPathEnter1) {
            return "waitForPathEnter1";
        } else if (embeddedAgent == this.pathEnter1) {
            return "pathEnter1";
        } else if (embeddedAgent == this.restrictedAreaEnd1) {
            return "restrictedAreaEnd1";
        } else if (embeddedAgent == this.selectOutput7) {
            return "selectOutput7";
        } else {
            return embeddedAgent == this.queueBlocker ? "queueBlocker" : super.getNameOf(embeddedAgent);
        }
    }

    public AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.Agent embeddedAgent) {
        return super.getAnimationSettingsOf(embeddedAgent);
    }

    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> embeddedList) {
        return super.getAnimationSettingsOf(embeddedList);
    }

    /**
     * Each create method builds a block as an anonymous subclass that turns off database logging
     * and forwards its callbacks to private methods of this controller; the matching configure
     * method sets its parameters in doCreate, before createAsEmbedded.
     */
    protected Delay<Agent> createPlatformWait() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configurePlatformWait(Delay<Agent> b, TableInput table) {
        // MANUAL type holds the carrier until a MoveForPickup or MoveForDropoff entry action calls
        // stopDelayForAll.
        b.type = Delay.MANUAL;
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = b._maximumCapacity_DefaultValue_xjal();
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configurePlatformWaitEmbedded(Delay<Agent> b, TableInput table) {
    }

    protected MoveTo_xjal<Agent> createMovePlatform() {
        return new MoveTo_xjal<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public IMovement movement(Agent agent) {
                // movePlatform plays the first remaining segment of the current trip;
                // onTargetReach then advances the trip, removing that segment.
                return LiftController_xjal.this.movePlatformMovement(this, agent);
            }

            public double currentSpeed(Agent agent) {
                return LiftController_xjal.this.movePlatformSpeed(this, agent);
            }

            @MireMexInternalCodegenAPI
            public SpeedUnits getUnitsForCodeOf_currentSpeed() {
                // Speeds from movePlatformSpeed and movePlatformMaxSpeed are declared in meters
                // per second, matching the MPS reads on the carrier.
                return MPS;
            }

            public double maxSpeed(Agent agent) {
                return LiftController_xjal.this.movePlatformMaxSpeed(this, agent);
            }

            @MireMexInternalCodegenAPI
            public SpeedUnits getUnitsForCodeOf_maxSpeed() {
                return MPS;
            }

            public void onTargetReach(Agent agent) {
                LiftController_xjal.this.onMovePlatformTargetReached(this, agent);
            }
        };
    }

    private void configureMovePlatform(MoveTo_xjal<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureMovePlatformEmbedded(MoveTo_xjal<Agent> b, TableInput table) {
    }

    protected SelectOutput<Agent> createHasMovements() {
        return new SelectOutput<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(Agent agent) {
                return LiftController_xjal.this.hasMovementsCondition(this, agent);
            }

            public void onExitFalse(Agent agent) {
                // Reached when the trip has no segments left, that is, the carrier has arrived at
                // its target landing.
                LiftController_xjal.this.onNoMovements(this, agent);
            }
        };
    }

    private void configureHasMovements(SelectOutput<Agent> b, TableInput table) {
        // Deterministic condition: hasMovements routes by trip.hasSegments rather than treating
        // the value as a probability.
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureHasMovementsEmbedded(SelectOutput<Agent> b, TableInput table) {
    }

    protected Source<Agent> createPlatformSource() {
        return new Source<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onAtExit(Agent agent) {
                // The carrier agent is wrapped in a LiftCarrier as soon as it leaves the source,
                // before it reaches platformWait.
                LiftController_xjal.this.startCarrier(this, agent);
            }
        };
    }

    private void configurePlatformSource(Source<Agent> b, TableInput table) {
        // MANUAL arrivals: the source creates agents only when injected, and build injects one.
        b.arrivalType = Source.MANUAL;
        b.rate = b._rate_DefaultValue_xjal();
        b.firstArrivalMode = b._firstArrivalMode_DefaultValue_xjal();
        b.firstArrivalTime = b._firstArrivalTime_DefaultValue_xjal();
        b.rateSchedule = b._rateSchedule_DefaultValue_xjal();
        b.modifyRate = b._modifyRate_DefaultValue_xjal();
        b.arrivalSchedule = b._arrivalSchedule_DefaultValue_xjal();
        b.setAgentParametersFromDB = b._setAgentParametersFromDB_DefaultValue_xjal();
        b.databaseTable = b._databaseTable_DefaultValue_xjal();
        b.multipleEntitiesPerArrival = b._multipleEntitiesPerArrival_DefaultValue_xjal();
        b.limitArrivals = b._limitArrivals_DefaultValue_xjal();
        b.maxArrivals = b._maxArrivals_DefaultValue_xjal();
        b.locationType = b._locationType_DefaultValue_xjal();
        b.locationXYZInNetwork = b._locationXYZInNetwork_DefaultValue_xjal();
        b.enableCustomStartTime = b._enableCustomStartTime_DefaultValue_xjal();
        b.startTime = b._startTime_DefaultValue_xjal();
        b.addToCustomPopulation = b._addToCustomPopulation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.discardHangingEntities = b._discardHangingEntities_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configurePlatformSourceEmbedded(Source<Agent> b, TableInput table) {
    }

    protected Enter<T> createEnter() {
        return new Enter<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureEnter(Enter<T> b, TableInput table) {
        b.locationType = b._locationType_DefaultValue_xjal();
        b.locationXYZInNetwork = b._locationXYZInNetwork_DefaultValue_xjal();
        b.addToCustomPopulation = b._addToCustomPopulation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureEnterEmbedded(Enter<T> b, TableInput table) {
    }

    protected Queue<T> createQueue() {
        return new Queue<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double priority(T agent) {
                // Queue ordering is delegated to the lift markup; which of priority or comparison
                // is used follows createQueuingMode.
                return LiftController_xjal.this.queuePriority(this, agent);
            }

            public boolean comparison(T entity1, T entity2) {
                return LiftController_xjal.this.queueComparison(this, entity1, entity2);
            }
        };
    }

    private void configureQueue(Queue<T> b, TableInput table) {
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = true;
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        // The queuing discipline comes from the markup's selection mode; an unsupported mode
        // throws while doCreate configures the queue.
        b.queuing = this.createQueuingMode();
        b.enableTimeout = b._enableTimeout_DefaultValue_xjal();
        b.enablePreemption = b._enablePreemption_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureQueueEmbedded(Queue<T> b, TableInput table) {
    }

    protected Delay<Agent> createWaitForDroppingOff() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent, double timeoutTime) {
                LiftController_xjal.this.logWaitingForDroppingOff(this, agent, timeoutTime);
            }
        };
    }

    private void configureWaitForDroppingOff(Delay<Agent> b, TableInput table) {
        b.type = Delay.MANUAL;
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = b._maximumCapacity_DefaultValue_xjal();
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureWaitForDroppingOffEmbedded(Delay<Agent> b, TableInput table) {
    }

    protected Exit<Agent> createExit() {
        return new Exit<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onExit(Agent agent) {
                // The exiting cargo is handed back to the caller's flowchart in
                // releaseExitingAgent.
                LiftController_xjal.this.releaseExitingAgent(this, agent);
            }
        };
    }

    private void configureExit(Exit<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureExitEmbedded(Exit<Agent> b, TableInput table) {
    }

    protected SelectOutput<Agent> createSelectOutput() {
        return new SelectOutput<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(Agent agent) {
                // Routes drop-off cargo to conveyorEnter when its binding computed a conveyor
                // offset.
                return LiftController_xjal.this.hasConveyorLocation(this, agent);
            }
        };
    }

    private void configureSelectOutput(SelectOutput<Agent> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutputEmbedded(SelectOutput<Agent> b, TableInput table) {
    }

    protected ConveyorEnter_xjal<Agent> createConveyorEnter() {
        return new ConveyorEnter_xjal<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public ILocation location(Agent agent) {
                // conveyorEnter places the cargo at the offset computed in AgentBinding.
                return LiftController_xjal.this.conveyorEnterLocation(this, agent);
            }
        };
    }

    private void configureConveyorEnter(ConveyorEnter_xjal<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureConveyorEnterEmbedded(ConveyorEnter_xjal<Agent> b, TableInput table) {
    }

    protected SelectOutput<Agent> createSelectOutput1() {
        return new SelectOutput<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(Agent agent) {
                return LiftController_xjal.this.hasPathLocation(this, agent);
            }
        };
    }

    private void configureSelectOutput1(SelectOutput<Agent> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutput1Embedded(SelectOutput<Agent> b, TableInput table) {
    }

    protected TransporterPathEnter_xjal<Agent> createPathEnter() {
        return new TransporterPathEnter_xjal<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public LocationPathOffset location(Agent agent) {
                // pathEnter places the cargo at the path offset and direction computed in
                // AgentBinding.
                return LiftController_xjal.this.pathEnterLocation(this, agent);
            }
        };
    }

    private void configurePathEnter(TransporterPathEnter_xjal<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configurePathEnterEmbedded(TransporterPathEnter_xjal<Agent> b, TableInput table) {
    }

    protected SelectOutput<T> createSelectOutput2() {
        return new SelectOutput<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(T agent) {
                // Cargo carried on a conveyor leaves it through conveyorExit before moving onto
                // the platform.
                return LiftController_xjal.this.hasCarriedItem(this, agent);
            }
        };
    }

    private void configureSelectOutput2(SelectOutput<T> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutput2Embedded(SelectOutput<T> b, TableInput table) {
    }

    protected ConveyorExit<T> createConveyorExit() {
        return new ConveyorExit<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureConveyorExit(ConveyorExit<T> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureConveyorExitEmbedded(ConveyorExit<T> b, TableInput table) {
    }

    protected TransporterPathExit_xjal<T> createPathExit() {
        return new TransporterPathExit_xjal<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configurePathExit(TransporterPathExit_xjal<T> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configurePathExitEmbedded(TransporterPathExit_xjal<T> b, TableInput table) {
    }

    protected SelectOutput<T> createSelectOutput3() {
        return new SelectOutput<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(T agent) {
                // Cargo that holds a transporter path location leaves the path through pathExit.
                return LiftController_xjal.this.hasTransporterPath(this, agent);
            }
        };
    }

    private void configureSelectOutput3(SelectOutput<T> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutput3Embedded(SelectOutput<T> b, TableInput table) {
    }

    protected MoveTo<Agent> createMoveToPlatform() {
        return new MoveTo<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double destinationX(Agent agent) {
                // moveToPlatform heads to the carrier's current coordinates, which are the pickup
                // landing while PickingUp is active.
                return LiftController_xjal.this.carrierX(this, agent);
            }

            public double destinationY(Agent agent) {
                return LiftController_xjal.this.carrierY(this, agent);
            }

            public double destinationZ(Agent agent) {
                return LiftController_xjal.this.carrierZ(this, agent);
            }

            public MoveTo.MovementType movementType(Agent agent) {
                return LiftController_xjal.this.platformMovementType(this, agent);
            }

            public double tripTime(Agent agent) {
                // Trip time in seconds from the lift's pickingUpTime for the active cargo; the
                // units method below declares SECOND to match.
                return LiftController_xjal.this.pickupTripTime(this, agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_tripTime() {
                return SECOND;
            }

            public void onEnter(Agent agent) {
                LiftController_xjal.this.logMoveToPlatform(this, agent);
            }

            public void onExit(Agent agent) {
                // Vertical rotation is reset once the cargo is on the platform.
                LiftController_xjal.this.resetVerticalRotation(this, agent);
            }
        };
    }

    private void configureMoveToPlatform(MoveTo<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        // Destination is given as explicit XYZ from the carrier, moved in a straight line, with
        // rotation left to the move.
        b.destinationType = MoveTo.DEST_XYZ;
        b.destinationInNetwork = b._destinationInNetwork_DefaultValue_xjal();
        b.useOffsets = b._useOffsets_DefaultValue_xjal();
        b.straightMovement = true;
        b.destinationUseRotation = b._destinationUseRotation_DefaultValue_xjal();
        b.restoreSpeedOnArrival = b._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureMoveToPlatformEmbedded(MoveTo<Agent> b, TableInput table) {
    }

    protected MoveTo<Agent> createMoveFromPlatform() {
        return new MoveTo<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double destinationX(Agent agent) {
                // moveFromPlatform heads to the drop-off point stored in the active binding.
                return LiftController_xjal.this.dropoffDestinationX(this, agent);
            }

            public double destinationY(Agent agent) {
                return LiftController_xjal.this.dropoffDestinationY(this, agent);
            }

            public double destinationZ(Agent agent) {
                return LiftController_xjal.this.dropoffDestinationZ(this, agent);
            }

            public MoveTo.MovementType movementType(Agent agent) {
                return LiftController_xjal.this.dropoffMovementType(this, agent);
            }

            public double tripTime(Agent agent) {
                // Trip time in seconds from the lift's droppingOffTime for the active cargo.
                return LiftController_xjal.this.dropoffTripTime(this, agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_tripTime() {
                return SECOND;
            }

            public void onEnter(Agent agent) {
                LiftController_xjal.this.logMoveFromPlatform(this, agent);
            }

            public void onExit(Agent agent) {
                LiftController_xjal.this.resetVerticalRotationAfterDropoff(this, agent);
            }
        };
    }

    private void configureMoveFromPlatform(MoveTo<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        b.destinationType = MoveTo.DEST_XYZ;
        b.destinationInNetwork = b._destinationInNetwork_DefaultValue_xjal();
        b.useOffsets = b._useOffsets_DefaultValue_xjal();
        b.straightMovement = true;
        // Unlike moveToPlatform, the move off the platform uses the destination rotation.
        b.destinationUseRotation = true;
        b.restoreSpeedOnArrival = b._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureMoveFromPlatformEmbedded(MoveTo<Agent> b, TableInput table) {
    }

    protected PlainTransfer<Agent> createJumpToSource() {
        return new PlainTransfer<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent) {
                // On entry the cargo is detached from its network and placed in the carrier's
                // space, so the following straight move happens in that space.
                LiftController_xjal.this.detachFromNetwork(this, agent);
            }
        };
    }

    private void configureJumpToSource(PlainTransfer<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureJumpToSourceEmbedded(PlainTransfer<Agent> b, TableInput table) {
    }

    protected Delay<Agent> createWaitForPickingUp() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent, double timeoutTime) {
                LiftController_xjal.this.logWaitingForPickingUp(this, agent, timeoutTime);
            }
        };
    }

    private void configureWaitForPickingUp(Delay<Agent> b, TableInput table) {
        b.type = Delay.MANUAL;
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = b._maximumCapacity_DefaultValue_xjal();
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureWaitForPickingUpEmbedded(Delay<Agent> b, TableInput table) {
    }

    protected PlainTransfer<Agent> createJumpToTarget() {
        return new PlainTransfer<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent) {
                // On entry the cargo is snapped to the carrier's space and coordinates, so
                // moveFromPlatform starts from where the carrier stopped.
                LiftController_xjal.this.syncCarrierPosition(this, agent);
            }
        };
    }

    private void configureJumpToTarget(PlainTransfer<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureJumpToTargetEmbedded(PlainTransfer<Agent> b, TableInput table) {
    }

    protected RestrictedAreaStart<Agent> createRestrictedAreaStart() {
        return new RestrictedAreaStart<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureRestrictedAreaStart(RestrictedAreaStart<Agent> b, TableInput table) {
        // Capacity 1 admits a single cargo between restrictedAreaStart and restrictedAreaEnd or
        // restrictedAreaEnd1, both of which resolve to this start block; remove() also reports
        // exits to it.
        b.capacity = 1;
    }

    @MireMexInternalCodegenAPI
    private void configureRestrictedAreaStartEmbedded(RestrictedAreaStart<Agent> b, TableInput table) {
    }

    protected RestrictedAreaEnd<Agent> createRestrictedAreaEnd() {
        return new RestrictedAreaEnd<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public RestrictedAreaStart restrictedAreaStart() {
                // Both end blocks return the same start block, so either drop-off branch frees the
                // single slot.
                return LiftController_xjal.this.resolveRestrictedAreaStart(this);
            }
        };
    }

    private void configureRestrictedAreaEnd(RestrictedAreaEnd<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureRestrictedAreaEndEmbedded(RestrictedAreaEnd<Agent> b, TableInput table) {
    }

    protected Delay<Agent> createWaitForPathEnter() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double delayTime(Agent agent) {
                // Zero-second delay between moveFromPlatform and the drop-off selects.
                return LiftController_xjal.this.pathEnterWaitDelay(this, agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }
        };
    }

    private void configureWaitForPathEnter(Delay<Agent> b, TableInput table) {
        b.type = b._type_DefaultValue_xjal();
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = b._maximumCapacity_DefaultValue_xjal();
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureWaitForPathEnterEmbedded(Delay<Agent> b, TableInput table) {
    }

    protected TransporterNodeExit_xjal<Agent> createNodeExit() {
        return new TransporterNodeExit_xjal<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureNodeExit(TransporterNodeExit_xjal<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureNodeExitEmbedded(TransporterNodeExit_xjal<Agent> b, TableInput table) {
    }

    protected SelectOutput<T> createSelectOutput4() {
        return new SelectOutput<T>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(T agent) {
                // Path-guided transporters standing on a network node go through nodeExit before
                // jumpToSource; other cargo goes straight to jumpToSource.
                return LiftController_xjal.this.isPathGuidedNode(this, agent);
            }
        };
    }

    private void configureSelectOutput4(SelectOutput<T> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutput4Embedded(SelectOutput<T> b, TableInput table) {
    }

    protected Hold<Agent> createHold() {
        return new Hold<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureHold(Hold<Agent> b, TableInput table) {
        // hold, hold1, hold2, hold3 and hold4 keep default parameters; onFailed blocks and
        // onRepaired unblocks all five.
        b.mode = b._mode_DefaultValue_xjal();
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureHoldEmbedded(Hold<Agent> b, TableInput table) {
    }

    protected Hold<Agent> createHold1() {
        return new Hold<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureHold1(Hold<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureHold1Embedded(Hold<Agent> b, TableInput table) {
    }

    protected Hold<Agent> createHold2() {
        return new Hold<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }
        };
    }

    private void configureHold2(Hold<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureHold2Embedded(Hold<Agent> b, TableInput table) {
    }

    protected Delay<Agent> createWa1() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double delayTime(Agent agent) {
                return LiftController_xjal.this.wa1WaitDelay(this, agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }
        };
    }

    private void configureWa1(Delay<Agent> b, TableInput table) {
        b.type = b._type_DefaultValue_xjal();
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = b._maximumCapacity_DefaultValue_xjal();
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureWa1Embedded(Delay<Agent> b, TableInput table) {
    }

    protected Hold<Agent> createHold3() {
        return new Hold<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent) {
                // Reaching hold3 means the cargo is on the platform, so the pickup is complete.
                LiftController_xjal.this.onPickupFinished(this, agent);
            }
        };
    }

    private void configureHold3(Hold<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureHold3Embedded(Hold<Agent> b, TableInput table) {
    }

    protected Hold<Agent> createHold4() {
        return new Hold<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public void onEnter(Agent agent) {
                // Reaching hold4 means the cargo passed restrictedAreaEnd on the direct branch, so
                // the drop-off is complete.
                LiftController_xjal.this.onDropoffFinished(this, agent);
            }
        };
    }

    private void configureHold4(Hold<Agent> b, TableInput table) {
        b.mode = b._mode_DefaultValue_xjal();
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureHold4Embedded(Hold<Agent> b, TableInput table) {
    }

    protected Delay<Agent> createWaitForPathEnter1() {
        return new Delay<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public double delayTime(Agent agent) {
                return LiftController_xjal.this.pathEnterWaitDelay1(this, agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return SECOND;
            }

            public void onEnter(Agent agent, double timeoutTime) {
                // On the branch taken when the path is occupied, the drop-off counts as finished
                // when the cargo enters waitForPathEnter1, before it enters the path.
                LiftController_xjal.this.onDropoffWaitEnd(this, agent, timeoutTime);
            }
        };
    }

    private void configureWaitForPathEnter1(Delay<Agent> b, TableInput table) {
        b.type = b._type_DefaultValue_xjal();
        b.capacity = b._capacity_DefaultValue_xjal();
        b.maximumCapacity = true;
        b.entityLocation = b._entityLocation_DefaultValue_xjal();
        b.pushProtocol = b._pushProtocol_DefaultValue_xjal();
        b.restoreEntityLocationOnExit = b._restoreEntityLocationOnExit_DefaultValue_xjal();
        b.forceStatisticsCollection = b._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureWaitForPathEnter1Embedded(Delay<Agent> b, TableInput table) {
    }

    protected TransporterPathEnter_xjal<Agent> createPathEnter1() {
        return new TransporterPathEnter_xjal<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public LocationPathOffset location(Agent agent) {
                return LiftController_xjal.this.pathEnterLocation1(this, agent);
            }
        };
    }

    private void configurePathEnter1(TransporterPathEnter_xjal<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configurePathEnter1Embedded(TransporterPathEnter_xjal<Agent> b, TableInput table) {
    }

    protected RestrictedAreaEnd<Agent> createRestrictedAreaEnd1() {
        return new RestrictedAreaEnd<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public RestrictedAreaStart restrictedAreaStart() {
                return LiftController_xjal.this.resolveRestrictedAreaStart1(this);
            }
        };
    }

    private void configureRestrictedAreaEnd1(RestrictedAreaEnd<Agent> b, TableInput table) {
    }

    @MireMexInternalCodegenAPI
    private void configureRestrictedAreaEnd1Embedded(RestrictedAreaEnd<Agent> b, TableInput table) {
    }

    protected SelectOutput<Agent> createSelectOutput7() {
        return new SelectOutput<Agent>(this.getEngine(), this, (Agent)null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType eventType) {
                return false;
            }

            public boolean condition(Agent agent) {
                // Routes to pathEnter when no other transporter moves against the entry direction;
                // otherwise to restrictedAreaEnd1, waitForPathEnter1 and pathEnter1.
                return LiftController_xjal.this.isPathClear(this, agent);
            }
        };
    }

    private void configureSelectOutput7(SelectOutput<Agent> b, TableInput table) {
        b.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureSelectOutput7Embedded(SelectOutput<Agent> b, TableInput table) {
    }

    protected Hold<Agent> createQueueBlocker() {
        // The blocker keeps the default callbacks; configureQueueBlocker sets it to block itself
        // after a number of entities.
        return new Hold<Agent>(this.getEngine(), this, (Agent)null);
    }

    private void configureQueueBlocker(Hold<Agent> b, TableInput table) {
        // After the default count of agents passes, the gate blocks itself; transition11 unblocks
        // it after each drop-off.
        b.mode = Hold.BLOCK_AFTER_N_ENTITIES;
        b.nEntitiesForSelfBlock = b._nEntitiesForSelfBlock_DefaultValue_xjal();
        b.initiallyBlocked = b._initiallyBlocked_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureQueueBlockerEmbedded(Hold<Agent> b, TableInput table) {
    }

    private IMovement movePlatformMovement(MoveTo_xjal<Agent> block, Agent movedEntity) {
        // trip is set here because movePlatform is entered only after hasMovements found segments
        // left.
        return this.carrier.trip.currentMovement();
    }

    private double movePlatformSpeed(MoveTo_xjal<Agent> block, Agent movedEntity) {
        // While halted, getSpeed and getMaxSpeed return 0, which keeps movePlatform from advancing
        // during a failure.
        return this.carrier.getSpeed(MPS);
    }

    private double movePlatformMaxSpeed(MoveTo_xjal<Agent> block, Agent movedEntity) {
        return this.carrier.getMaxSpeed(MPS);
    }

    private void onMovePlatformTargetReached(MoveTo_xjal<Agent> block, Agent movedEntity) {
        // Advancing moves the carrier to the segment end and, if another segment remains, to that
        // segment's start.
        this.carrier.trip.advance();
    }

    private boolean hasMovementsCondition(SelectOutput<Agent> block, Agent agent) {
        return this.carrier.trip.hasSegments();
    }

    private void onNoMovements(SelectOutput<Agent> block, Agent agent) {
        // Clears the finished trip and reports the arrival matching the active state; an arrival
        // in any state other than MoveForPickup or MoveForDropoff raises RuntimeException.
        this.carrier.trip = null;
        if (this.LiftProcess.isStateActive(MoveForPickup)) {
            this.LiftProcess.fireEvent(LiftEvent.ARRIVE_FOR_PICKUP);
        } else {
            if (!this.LiftProcess.isStateActive(MoveForDropoff)) {
                throw new RuntimeException();
            }

            this.LiftProcess.fireEvent(LiftEvent.ARRIVE_FOR_DROPOFF);
        }

    }

    private void startCarrier(Source<Agent> block, Agent entity) {
        if (this.carrier != null) {
            new RuntimeException();
        }

        // The carrier starts at the landing of markup itself; createLandings runs before
        // platformSource.inject in build, so the lookup finds it.
        this.carrier = new LiftCarrier(entity, (Landing)this.landingByLift.get(this.markup));
        // Lets the statechart re-test the Idle condition now that carrier is set.
        this.LiftProcess.onChange();
    }

    private double queuePriority(Queue<T> block, T entity) {
        return this.markup.priority(entity);
    }

    private boolean queueComparison(Queue<T> block, T a, T b) {
        return this.markup.comparison(a, b);
    }

    private void logWaitingForDroppingOff(Delay<Agent> block, Agent agent, double timeoutTime) {
        MHLLogger.debug(LiftController_xjal.class, this, "Waiting for dropping off {lift=%s, agentId=%s}", this.markup.getName(), agent.getId());
    }

    private void releaseExitingAgent(Exit<Agent> block, Agent agent) {
        // Runs as the cargo leaves exit: the lift reference on its transporter extension is
        // cleared, the binding removed and the agent handed to the enter block of the flowchart
        // passed to enterLift. The binding must still exist; remove() has already dropped it for
        // agents taken out through remove, and a null result fails on the dereference.
        TransporterExtension ext = null;
        if (null != (ext = TransporterExtension.tryExt(agent))) {
            ext.setLift((Lift)null);
        }

        ((LiftController_xjal.AgentBinding)this.bindingByAgent.remove(agent)).flowchart.enter.take(agent);
    }

    private boolean hasConveyorLocation(SelectOutput<Agent> block, Agent agent) {
        // bindingByAgent lookups in the drop-off callbacks assume the agent was registered by
        // enterLift.
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(agent);
        return binding.conveyorOffset != null;
    }

    private ILocation conveyorEnterLocation(ConveyorEnter_xjal<Agent> block, Agent agent) {
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(agent);
        return binding.conveyorOffset;
    }

    private boolean hasPathLocation(SelectOutput<Agent> block, Agent agent) {
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(agent);
        return binding.pathOffset != null;
    }

    private LocationPathOffset pathEnterLocation(TransporterPathEnter_xjal<Agent> block, Agent agent) {
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(agent);
        return binding.pathOffset;
    }

    private boolean hasCarriedItem(SelectOutput<T> block, T agent) {
        // True only when the cargo has a material item extension whose conveyor location is set.
        return MaterialItemExtension.tryExt(agent) != null && MaterialItemExtension.ext(agent).getConveyorLocation() != null;
    }

    private boolean hasTransporterPath(SelectOutput<T> block, T agent) {
        // True only when the cargo has a transporter extension whose path location is set.
        return TransporterExtension.tryExt(agent) != null && TransporterExtension.ext(agent).getPathLocation() != null;
    }

    private double carrierX(MoveTo<Agent> block, Agent liftedEntity) {
        return this.carrier.agent.getX();
    }

    private double carrierY(MoveTo<Agent> block, Agent liftedEntity) {
        return this.carrier.agent.getY();
    }

    private double carrierZ(MoveTo<Agent> block, Agent liftedEntity) {
        return this.carrier.agent.getZ();
    }

    private MoveTo.MovementType platformMovementType(MoveTo<Agent> block, Agent liftedEntity) {
        // Both platform moves use a fixed trip time rather than a speed.
        return MoveTo.MOVE_TRIP_TIME;
    }

    private double pickupTripTime(MoveTo<Agent> block, Agent liftedEntity) {
        // Reads activeBinding, which logWaitingForPickingUp set before the cargo was released.
        return this.markup.pickingUpTime(this.activeBinding.agent, SECOND);
    }

    private void logMoveToPlatform(MoveTo<Agent> block, Agent liftedEntity) {
        MHLLogger.debug(LiftController_xjal.class, this, "Move to platform {lift=%s, agentId=%s}", this.markup.getName(), liftedEntity.getId());
    }

    private void resetVerticalRotation(MoveTo<Agent> block, Agent liftedEntity) {
        liftedEntity.setVerticalRotation(0.0D);
    }

    private double dropoffDestinationX(MoveTo<Agent> block, Agent liftedEntity) {
        return this.activeBinding.getX();
    }

    private double dropoffDestinationY(MoveTo<Agent> block, Agent liftedEntity) {
        return this.activeBinding.getY();
    }

    private double dropoffDestinationZ(MoveTo<Agent> block, Agent liftedEntity) {
        // Height adds the level offset stored for level-gate targets; for other targets
        // heightOffset is 0.
        return this.activeBinding.getHeight();
    }

    private MoveTo.MovementType dropoffMovementType(MoveTo<Agent> block, Agent liftedEntity) {
        return MoveTo.MOVE_TRIP_TIME;
    }

    private double dropoffTripTime(MoveTo<Agent> block, Agent liftedEntity) {
        return this.markup.droppingOffTime(this.activeBinding.agent, SECOND);
    }

    private void logMoveFromPlatform(MoveTo<Agent> block, Agent liftedEntity) {
        MHLLogger.debug(LiftController_xjal.class, this, "Move from platform {lift=%s, agentId=%s}", this.markup.getName(), liftedEntity.getId());
    }

    private void resetVerticalRotationAfterDropoff(MoveTo<Agent> block, Agent liftedEntity) {
        liftedEntity.setVerticalRotation(0.0D);
    }

    private void detachFromNetwork(PlainTransfer<Agent> block, Agent detachedEntity) {
        // Prepares cargo to leave its network: a transporter with a navigation type is removed
        // from its level settings, any route location is dropped, the network is cleared and the
        // agent is moved into the carrier's space.
        TransporterExtension ext = null;
        if (null != (ext = TransporterExtension.tryExt(detachedEntity)) && ext.getNavigationType() != null) {
            this.getSettings().getLevelSettings(detachedEntity.getLevel()).removeAgent(detachedEntity);
        }

        RouteLocationDelegate rld = null;
        if (null != (rld = RouteLocationDelegate.findExtension(detachedEntity))) {
            rld.setRouteLocation((IRouteLocation)null);
        }

        detachedEntity.setNetwork(null);
        detachedEntity.setSpace(this.carrier.agent.getSpace());
    }

    private void logWaitingForPickingUp(Delay<Agent> block, Agent agent, double timeoutTime) {
        // Besides logging, this is where a cargo becomes the active binding. The restricted area
        // admits one agent; an agent entering while activeBinding is still set raises
        // RuntimeException.
        MHLLogger.debug(LiftController_xjal.class, this, "Wait for picking up {lift=%s, agentId=%s}", this.markup.getName(), agent.getId());
        if (this.activeBinding != null) {
            throw new RuntimeException();
        } else {
            this.activeBinding = (AgentBinding)this.bindingByAgent.get(agent);
            // Lets the statechart re-test the Idle condition now that activeBinding is set.
            this.LiftProcess.onChange();
        }
    }

    private void syncCarrierPosition(PlainTransfer<Agent> block, Agent agent) {
        // Copies space before coordinates so the XYZ is read in the carrier's space.
        agent.setSpace(this.carrier.agent.getSpace());
        agent.setXYZ(this.carrier.agent.getXYZ());
    }

    private RestrictedAreaStart resolveRestrictedAreaStart(RestrictedAreaEnd<Agent> block) {
        return this.restrictedAreaStart;
    }

    private double pathEnterWaitDelay(Delay<Agent> block, Agent enteredEntity) {
        return 0.0D;
    }

    private boolean isPathGuidedNode(SelectOutput<T> block, T agent) {
        // True only for a transporter with path-guided navigation that currently stands on a
        // network node.
        return TransporterExtension.tryExt(agent) != null && TransporterExtension.ext(agent).getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION && agent.getNetworkNode() != null;
    }

    private double wa1WaitDelay(Delay<Agent> block, Agent enteredEntity) {
        return 0.0D;
    }

    private void onPickupFinished(Hold<Agent> block, Agent agent) {
        // Valid only in PickingUp; a cargo reaching hold3 in any other state raises
        // RuntimeException.
        if (this.LiftProcess.isStateActive(PickingUp)) {
            this.LiftProcess.fireEvent(LiftEvent.PICKUP_FINISHED);
        } else {
            throw new RuntimeException();
        }
    }

    private void onDropoffFinished(Hold<Agent> block, Agent agent) {
        // Valid only in DroppingOff; a cargo reaching hold4 in any other state raises
        // RuntimeException.
        if (this.LiftProcess.isStateActive(DroppingOff)) {
            this.LiftProcess.fireEvent(LiftEvent.DROPOFF_FINISHED);
        } else {
            throw new RuntimeException();
        }
    }

    private double pathEnterWaitDelay1(Delay<Agent> block, Agent enteredEntity) {
        return 0.0D;
    }

    private void onDropoffWaitEnd(Delay<Agent> block, Agent agent, double timeoutTime) {
        // Same check as onDropoffFinished for the occupied-path branch.
        if (this.LiftProcess.isStateActive(DroppingOff)) {
            this.LiftProcess.fireEvent(LiftEvent.DROPOFF_FINISHED);
        } else {
            throw new RuntimeException();
        }
    }

    private LocationPathOffset pathEnterLocation1(TransporterPathEnter_xjal<Agent> block, Agent entity) {
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(entity);
        return binding.pathOffset;
    }

    private RestrictedAreaStart resolveRestrictedAreaStart1(RestrictedAreaEnd<Agent> block) {
        return this.restrictedAreaStart;
    }

    private boolean isPathClear(SelectOutput<Agent> block, Agent movedEntity) {
        // For example, if the only other transporter on the path moves FORWARD and the binding's
        // entry direction is FORWARD, the path counts as clear and the cargo enters directly.
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(movedEntity);
        return !this.isPathOccupied(movedEntity, binding.pathOffset);
    }

    boolean isFailed() {
        // Package-level status used by other classes of the library.
        return this.LiftProcess.isStateActive(Failed);
    }

    void fail() {
        // Guarded so repeated calls while Failed fire nothing.
        if (!this.LiftProcess.isStateActive(Failed)) {
            this.LiftProcess.fireEvent(LiftEvent.FAIL);
        }

    }

    void repair() {
        // Guarded so a repair while not failed fires nothing.
        if (this.LiftProcess.isStateActive(Failed)) {
            this.LiftProcess.fireEvent(LiftEvent.REPAIR);
        }

    }

    void build() {
        super.build();
        // markup must be set, and it must be its own main landing, or build throws before anything
        // is registered.
        Objects.requireNonNull(this.markup);
        if (this.markup.getMainLanding() != this.markup) {
            throw new RuntimeException();
        } else {
            ((LiftDescriptor)this.markup.getLibraryDescriptor()).setController(this);
            this.createLandings();
            this.platformSource.inject(1);
        }
    }

    void updateCarrierSpeed() {
        // Applies the lift's current lifting speed to the carrier's base speed; does nothing
        // before the carrier exists.
        if (this.carrier != null) {
            MovingEntityDelegate.getDelegate(this.carrier.agent).setBaseSpeed(this.markup.getLiftingSpeed(MPS), MPS);
        }

    }

    private void onFailed() {
        // Halts the carrier and blocks the five hold gates so neither carrier nor cargo passes a
        // gate while failed; queueBlocker is not touched here. The lift markup is notified last.
        MHLLogger.debug(LiftController_xjal.class, "onFailed");
        if (this.carrier != null) {
            this.carrier.halt();
        }

        this.hold.block();
        this.hold1.block();
        this.hold2.block();
        this.hold3.block();
        this.hold4.block();
        this.markup.onFailed();
    }

    private void onRepaired() {
        // Reverses onFailed: the carrier regains the lifting speed, the holds reopen and the
        // markup is notified.
        MHLLogger.debug(LiftController_xjal.class, "onRepaired");
        if (this.carrier != null) {
            this.carrier.resume();
        }

        this.hold.unblock();
        this.hold1.unblock();
        this.hold2.unblock();
        this.hold3.unblock();
        this.hold4.unblock();
        this.markup.onRepaired();
    }

    void enterLift(InternalFlowchart_xjal flowchart, T agent, LiftPortImpl port, LiftPortImpl otherPort) {
        // Entry point for cargo from another flowchart: port is where it joins the lift and
        // otherPort where it leaves. The binding is registered before enter.take because later
        // callbacks look the agent up by identity; a second call for the same agent replaces its
        // binding.
        this.bindingByAgent.put(agent, this.new AgentBinding(flowchart, agent, port, otherPort));
        TransporterExtension ext = TransporterExtension.tryExt(agent);
        if (ext != null) {
            ext.setLift(this.markup);
        }

        this.enter.take(agent);
    }

    @MireMexInternalAPI
    public Agent removeInternal(Agent agent) {
        // Removal without a requesting flowchart block.
        return this.remove(agent, (FlowchartBlock)null);
    }

    void createLandings() {
        // Indices follow getLiftLandings order, so index 0 is the first listed landing and
        // LiftTrip moves up when the target index is larger.
        for(int i = 0; i < this.markup.getLiftLandings().size(); ++i) {
            Lift<?> l = (Lift)this.markup.getLiftLandings().get(i);
            LiftController_xjal.Landing landing = this.new Landing(l, i);
            this.landings.add(landing);
            this.landingByLift.put(l, landing);
        }

    }

    @MireMexInternalAPI
    public Agent remove(Agent agent, FlowchartBlock flowchartBlock) {
        // The binding is looked up first and removed only once the agent is removed. Agents this
        // lift does not know give null.
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(agent);
        if (binding == null) {
            return null;
        } else {
            Agent result;
            // Tries the blocks that hold cargo for a while, in order waitForPickingUp,
            // moveToPlatform, waitForDroppingOff, moveFromPlatform and wa1; the first one that
            // returns the agent wins. An agent in none of them is logged and left bound.
            if ((result = this.waitForPickingUp.remove(agent, flowchartBlock)) == null && (result = this.moveToPlatform.remove(agent, flowchartBlock)) == null && (result = this.waitForDroppingOff.remove(agent, flowchartBlock)) == null && (result = this.moveFromPlatform.remove(agent, flowchartBlock)) == null && (result = this.wa1.remove(agent, flowchartBlock)) == null) {
                MHLLogger.warning(LiftController_xjal.class, "Can't remove agent=%s", new Object[]{agent});
                return null;
            } else {
                this.bindingByAgent.remove(agent);
                // Frees the restricted area slot, since the agent will not reach an end block.
                this.restrictedAreaStart.entityExited(agent);
                if (TransporterExtension.tryExt(agent) != null) {
                    TransporterExtension.ext(agent).setLift((Lift)null);
                }

                return agent;
            }
        }
    }

    private Queue.QueuingMode createQueuingMode() {
        // Maps the lift's selection mode onto the queue discipline; any other mode throws with the
        // mode in the message.
        switch(this.markup.getSelectionMode()) {
            case LIFT_SELECTION_MODE_FIFO:
                return Queue.QueuingMode.QUEUING_FIFO;
            case LIFT_SELECTION_MODE_PRIORITY:
                return Queue.QueuingMode.QUEUING_PRIORITY;
            case LIFT_SELECTION_MODE_COMPARISON:
                return Queue.QueuingMode.QUEUING_COMPARISON;
            default:
                throw new RuntimeException("Internal error: Unsupported selection mode type: " + this.markup.getSelectionMode());
        }
    }

    double getCarrierZ() {
        // Reports 0 before the carrier exists.
        return this.carrier == null ? 0.0D : this.carrier.agent.getZ();
    }

    Lift<?> getCarrierLift() {
        // Null before the carrier exists; otherwise the landing lift the carrier last stood at or
        // is passing.
        return this.carrier == null ? null : this.carrier.landing.lift;
    }

    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative(Agent forAgent) {
        // A bound cargo is represented by the flowchart it came from; anything else by this
        // controller.
        LiftController_xjal<T>.AgentBinding binding = (AgentBinding)this.bindingByAgent.get(forAgent);
        return (FlowchartBlock)(binding == null ? this : binding.flowchart);
    }

    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative() {
        return this;
    }

    private void notifyPickupStarted(Agent agent) {
        // Reports to the lift of the carrier's current landing, which at transition2 is the pickup
        // landing.
        this.carrier.landing.lift.onPickupStarted(agent);
    }

    private void notifyDropoffFinished(Agent agent) {
        // Reports to the lift of the carrier's current landing, which after the drop-off trip is
        // the target landing.
        this.carrier.landing.lift.onDropoffFinished(agent);
    }

    int queueSize() {
        // Read-only access to the waiting cargo for other library classes.
        return this.queue.size();
    }

    Agent getQueuedAgent(int index) {
        return this.queue.get(index);
    }

    // True if another transporter on the path moves in a direction other than the entry direction.
    boolean isPathOccupied(Agent agent, LocationPathOffset pathOffset) {
        // Trace: transporters A (this agent), B moving FORWARD and C moving BACKWARD with entry
        // FORWARD; A and B are skipped and C returns true. With no other transporter the loop ends
        // and returns false. Every other transporter on the path must have a transporter extension
        // with a path location.
        Iterator iterator = pathOffset.getPath().getTransporters().iterator();

        Agent other;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            other = (Agent)iterator.next();
        } while(other == agent || TransporterExtension.ext(other).getPathLocation().getDirection() == pathOffset.getMovementDirection());

        return true;
    }

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        // Calls the superclass and then reports that a presentation is defined regardless of its
        // answer.
        super.isPublicPresentationDefined();
        return true;
    }

    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // The groups are added to the level after createShapeGroups has built them.
        this.level.addAll(new LevelElement[]{this.pickupGroup, this.dropoffGroup});
    }

    public Level[] getLevels() {
        return this.levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        // Both frames and labels share one layout; the pickup label starts hidden.
        this.pickupFrame = new ShapeRoundedRectangle(true, -350.0D, -80.0D, 0.0D, UtilitiesColor.yellowGreen, highlightColor, 820.0D, 160.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
        this.pickupLabel = new ShapeText(SHAPE_DRAW_2D, true, -340.0D, -70.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Picking up process", titleFont, ALIGNMENT_LEFT);
        this.pickupLabel.setVisible(false);
        this.dropoffFrame = new ShapeRoundedRectangle(true, -350.0D, -80.0D, 0.0D, UtilitiesColor.yellowGreen, frameColor, 820.0D, 160.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
        this.dropoffLabel = new ShapeText(SHAPE_DRAW_2D, true, -340.0D, -70.0D, 0.0D, 0.0D, UtilitiesColor.gray, "Dropping off process", captionFont, ALIGNMENT_LEFT);
    }

    @MireMexInternalCodegenAPI
    private void createShapeGroups() {
        // Both groups start hidden, one above the other at the same x.
        this.pickupGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 1380.0D, -650.0D, 0.0D, 0.0D, new Object[]{this.pickupFrame, this.pickupLabel});
        this.pickupGroup.setVisible(false);
        this.dropoffGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 1380.0D, -450.0D, 0.0D, 0.0D, new Object[]{this.dropoffFrame, this.dropoffLabel});
        this.dropoffGroup.setVisible(false);
    }

    @MireMexInternalCodegenAPI
    private void finishCreate() {
    }

    private void createLevel() {
        // Creates this class's level, appends it to the superclass levels and then builds the
        // shapes that the groups use.
        this.level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
        this.levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.level});
        this.createShapes();
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return this.presentation;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return this.icon;
    }

    public LiftController_xjal(Engine engine, Agent owner, AgentList<? extends LiftController_xjal> agentList) {
        // Engine constructor: blocks are created here and configured and connected later in
        // doCreate.
        super(engine, owner, agentList);
        this.createBlocks();
    }

    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        // Re-runs postCreate when the owner changes.
        super.onOwnerChanged_xjal();
        this.postCreate();
    }

    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        // Rebuilds the blocks after the base structure is instantiated.
        super.instantiateBaseStructure_xjal();
        this.createBlocks();
    }

    @MireMexInternalCodegenAPI
    private void createBlocks() {
        this.platformWait = this.createPlatformWait();
        this.movePlatform = this.createMovePlatform();
        this.hasMovements = this.createHasMovements();
        this.platformSource = this.createPlatformSource();
        this.enter = this.createEnter();
        this.queue = this.createQueue();
        this.waitForDroppingOff = this.createWaitForDroppingOff();
        this.exit = this.createExit();
        this.selectOutput = this.createSelectOutput();
        this.conveyorEnter = this.createConveyorEnter();
        this.selectOutput1 = this.createSelectOutput1();
        this.pathEnter = this.createPathEnter();
        this.selectOutput2 = this.createSelectOutput2();
        this.conveyorExit = this.createConveyorExit();
        this.pathExit = this.createPathExit();
        this.selectOutput3 = this.createSelectOutput3();
        this.moveToPlatform = this.createMoveToPlatform();
        this.moveFromPlatform = this.createMoveFromPlatform();
        this.jumpToSource = this.createJumpToSource();
        this.waitForPickingUp = this.createWaitForPickingUp();
        this.jumpToTarget = this.createJumpToTarget();
        this.restrictedAreaStart = this.createRestrictedAreaStart();
        this.restrictedAreaEnd = this.createRestrictedAreaEnd();
        this.waitForPathEnter = this.createWaitForPathEnter();
        this.nodeExit = this.createNodeExit();
        this.selectOutput4 = this.createSelectOutput4();
        this.hold = this.createHold();
        this.hold1 = this.createHold1();
        this.hold2 = this.createHold2();
        this.wa1 = this.createWa1();
        this.hold3 = this.createHold3();
        this.hold4 = this.createHold4();
        this.waitForPathEnter1 = this.createWaitForPathEnter1();
        this.pathEnter1 = this.createPathEnter1();
        this.restrictedAreaEnd1 = this.createRestrictedAreaEnd1();
        this.selectOutput7 = this.createSelectOutput7();
        this.queueBlocker = this.createQueueBlocker();
        this.createLevel();
        this.postCreate();
    }

    @MireMexInternalCodegenAPI
    private void postCreate() {
    }

    /**
     * Constructor that sets nothing; markup stays null until a parameter setter assigns it.
     */
    public LiftController_xjal() {
    }

    public LiftController_xjal(Lift<T> markup) {
        // Marks parameters as set so default values do not replace the given markup.
        this.markParametersAreSet();
        this.markup = markup;
    }

    @MireMexInternalCodegenAPI
    private void noOp() {
    }

    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        this.noOp();
        this.createMover();
        this.createShapeGroups();
        this.addLevelElements();
        this.level.initialize();
        this.presentation.initialize_xjal(false, false, new Object[]{this.level});
        this.noOp();
        this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.LiftController_xjal.icon", "modelElementDescriptors"), false, true);
        this.icon.setIconOffsets(0.0D, 0.0D);
        this.configurePlatformWait(this.platformWait, (TableInput)null);
        this.configurePlatformWaitEmbedded(this.platformWait, (TableInput)null);
        this.platformWait.createAsEmbedded();
        this.configureMovePlatform(this.movePlatform, (TableInput)null);
        this.configureMovePlatformEmbedded(this.movePlatform, (TableInput)null);
        this.movePlatform.createAsEmbedded();
        this.configureHasMovements(this.hasMovements, (TableInput)null);
        this.configureHasMovementsEmbedded(this.hasMovements, (TableInput)null);
        this.hasMovements.createAsEmbedded();
        this.configurePlatformSource(this.platformSource, (TableInput)null);
        this.configurePlatformSourceEmbedded(this.platformSource, (TableInput)null);
        this.platformSource.createAsEmbedded();
        this.configureEnter(this.enter, (TableInput)null);
        this.configureEnterEmbedded(this.enter, (TableInput)null);
        this.enter.createAsEmbedded();
        this.configureQueue(this.queue, (TableInput)null);
        this.configureQueueEmbedded(this.queue, (TableInput)null);
        this.queue.createAsEmbedded();
        this.configureWaitForDroppingOff(this.waitForDroppingOff, (TableInput)null);
        this.configureWaitForDroppingOffEmbedded(this.waitForDroppingOff, (TableInput)null);
        this.waitForDroppingOff.createAsEmbedded();
        this.configureExit(this.exit, (TableInput)null);
        this.configureExitEmbedded(this.exit, (TableInput)null);
        this.exit.createAsEmbedded();
        this.configureSelectOutput(this.selectOutput, (TableInput)null);
        this.configureSelectOutputEmbedded(this.selectOutput, (TableInput)null);
        this.selectOutput.createAsEmbedded();
        this.configureConveyorEnter(this.conveyorEnter, (TableInput)null);
        this.configureConveyorEnterEmbedded(this.conveyorEnter, (TableInput)null);
        this.conveyorEnter.createAsEmbedded();
        this.configureSelectOutput1(this.selectOutput1, (TableInput)null);
        this.configureSelectOutput1Embedded(this.selectOutput1, (TableInput)null);
        this.selectOutput1.createAsEmbedded();
        this.configurePathEnter(this.pathEnter, (TableInput)null);
        this.configurePathEnterEmbedded(this.pathEnter, (TableInput)null);
        this.pathEnter.createAsEmbedded();
        this.configureSelectOutput2(this.selectOutput2, (TableInput)null);
        this.configureSelectOutput2Embedded(this.selectOutput2, (TableInput)null);
        this.selectOutput2.createAsEmbedded();
        this.configureConveyorExit(this.conveyorExit, (TableInput)null);
        this.configureConveyorExitEmbedded(this.conveyorExit, (TableInput)null);
        this.conveyorExit.createAsEmbedded();
        this.configurePathExit(this.pathExit, (TableInput)null);
        this.configurePathExitEmbedded(this.pathExit, (TableInput)null);
        this.pathExit.createAsEmbedded();
        this.configureSelectOutput3(this.selectOutput3, (TableInput)null);
        this.configureSelectOutput3Embedded(this.selectOutput3, (TableInput)null);
        this.selectOutput3.createAsEmbedded();
        this.configureMoveToPlatform(this.moveToPlatform, (TableInput)null);
        this.configureMoveToPlatformEmbedded(this.moveToPlatform, (TableInput)null);
        this.moveToPlatform.createAsEmbedded();
        this.configureMoveFromPlatform(this.moveFromPlatform, (TableInput)null);
        this.configureMoveFromPlatformEmbedded(this.moveFromPlatform, (TableInput)null);
        this.moveFromPlatform.createAsEmbedded();
        this.configureJumpToSource(this.jumpToSource, (TableInput)null);
        this.configureJumpToSourceEmbedded(this.jumpToSource, (TableInput)null);
        this.jumpToSource.createAsEmbedded();
        this.configureWaitForPickingUp(this.waitForPickingUp, (TableInput)null);
        this.configureWaitForPickingUpEmbedded(this.waitForPickingUp, (TableInput)null);
        this.waitForPickingUp.createAsEmbedded();
        this.configureJumpToTarget(this.jumpToTarget, (TableInput)null);
        this.configureJumpToTargetEmbedded(this.jumpToTarget, (TableInput)null);
        this.jumpToTarget.createAsEmbedded();
        this.configureRestrictedAreaStart(this.restrictedAreaStart, (TableInput)null);
        this.configureRestrictedAreaStartEmbedded(this.restrictedAreaStart, (TableInput)null);
        this.restrictedAreaStart.createAsEmbedded();
        this.configureRestrictedAreaEnd(this.restrictedAreaEnd, (TableInput)null);
        this.configureRestrictedAreaEndEmbedded(this.restrictedAreaEnd, (TableInput)null);
        this.restrictedAreaEnd.createAsEmbedded();
        this.configureWaitForPathEnter(this.waitForPathEnter, (TableInput)null);
        this.configureWaitForPathEnterEmbedded(this.waitForPathEnter, (TableInput)null);
        this.waitForPathEnter.createAsEmbedded();
        this.configureNodeExit(this.nodeExit, (TableInput)null);
        this.configureNodeExitEmbedded(this.nodeExit, (TableInput)null);
        this.nodeExit.createAsEmbedded();
        this.configureSelectOutput4(this.selectOutput4, (TableInput)null);
        this.configureSelectOutput4Embedded(this.selectOutput4, (TableInput)null);
        this.selectOutput4.createAsEmbedded();
        this.configureHold(this.hold, (TableInput)null);
        this.configureHoldEmbedded(this.hold, (TableInput)null);
        this.hold.createAsEmbedded();
        this.configureHold1(this.hold1, (TableInput)null);
        this.configureHold1Embedded(this.hold1, (TableInput)null);
        this.hold1.createAsEmbedded();
        this.configureHold2(this.hold2, (TableInput)null);
        this.configureHold2Embedded(this.hold2, (TableInput)null);
        this.hold2.createAsEmbedded();
        this.configureWa1(this.wa1, (TableInput)null);
        this.configureWa1Embedded(this.wa1, (TableInput)null);
        this.wa1.createAsEmbedded();
        this.configureHold3(this.hold3, (TableInput)null);
        this.configureHold3Embedded(this.hold3, (TableInput)null);
        this.hold3.createAsEmbedded();
        this.configureHold4(this.hold4, (TableInput)null);
        this.configureHold4Embedded(this.hold4, (TableInput)null);
        this.hold4.createAsEmbedded();
        this.configureWaitForPathEnter1(this.waitForPathEnter1, (TableInput)null);
        this.configureWaitForPathEnter1Embedded(this.waitForPathEnter1, (TableInput)null);
        this.waitForPathEnter1.createAsEmbedded();
        this.configurePathEnter1(this.pathEnter1, (TableInput)null);
        this.configurePathEnter1Embedded(this.pathEnter1, (TableInput)null);
        this.pathEnter1.createAsEmbedded();
        this.configureRestrictedAreaEnd1(this.restrictedAreaEnd1, (TableInput)null);
        this.configureRestrictedAreaEnd1Embedded(this.restrictedAreaEnd1, (TableInput)null);
        this.restrictedAreaEnd1.createAsEmbedded();
        this.configureSelectOutput7(this.selectOutput7, (TableInput)null);
        this.configureSelectOutput7Embedded(this.selectOutput7, (TableInput)null);
        this.selectOutput7.createAsEmbedded();
        this.configureQueueBlocker(this.queueBlocker, (TableInput)null);
        this.configureQueueBlockerEmbedded(this.queueBlocker, (TableInput)null);
        this.queueBlocker.createAsEmbedded();
        // Carrier loop: platformSource to platformWait to hold to hasMovements; true goes to
        // movePlatform and back into hold after each segment, false goes back to platformWait.
        this.platformWait.in.connect(this.platformSource.out);
        this.hold.in.connect(this.movePlatform.out);
        this.hasMovements.outF.connect(this.platformWait.in);
        this.hasMovements.outT.connect(this.movePlatform.in);
        // Pickup side: enter, queue, queueBlocker, restrictedAreaStart, waitForPickingUp, hold2,
        // then selectOutput2 (conveyorExit), selectOutput3 (pathExit), selectOutput4 (nodeExit),
        // jumpToSource, moveToPlatform, wa1, hold3 and waitForDroppingOff.
        this.queue.in.connect(this.enter.out);
        this.selectOutput1.in.connect(this.conveyorEnter.out);
        this.selectOutput.outF.connect(this.selectOutput1.in);
        this.selectOutput1.outF.connect(this.restrictedAreaEnd.in);
        this.conveyorExit.in.connect(this.selectOutput2.outT);
        this.selectOutput2.outF.connect(this.selectOutput3.in);
        this.pathExit.in.connect(this.selectOutput3.outT);
        this.selectOutput3.in.connect(this.conveyorExit.out);
        this.moveToPlatform.in.connect(this.jumpToSource.out);
        this.selectOutput4.in.connect(this.pathExit.out);
        // Drop-off side: hold1, jumpToTarget, moveFromPlatform, waitForPathEnter, then
        // selectOutput (conveyorEnter), selectOutput1 and selectOutput7 (pathEnter when clear),
        // ending at restrictedAreaEnd, hold4 and exit, or at restrictedAreaEnd1,
        // waitForPathEnter1, pathEnter1 and exit.
        this.moveFromPlatform.in.connect(this.jumpToTarget.out);
        this.waitForPickingUp.in.connect(this.restrictedAreaStart.out);
        this.restrictedAreaEnd.in.connect(this.pathEnter.out);
        this.waitForPathEnter.in.connect(this.moveFromPlatform.out);
        this.selectOutput3.outF.connect(this.selectOutput4.in);
        this.selectOutput4.outT.connect(this.nodeExit.in);
        this.nodeExit.out.connect(this.jumpToSource.in);
        this.selectOutput4.outF.connect(this.jumpToSource.in);
        this.hasMovements.in.connect(this.hold.out);
        this.hold.in.connect(this.platformWait.out);
        this.jumpToTarget.in.connect(this.hold1.out);
        this.hold1.in.connect(this.waitForDroppingOff.out);
        this.selectOutput2.in.connect((Port)this.hold2.out);
        this.hold2.in.connect(this.waitForPickingUp.out);
        this.wa1.in.connect(this.moveToPlatform.out);
        this.waitForDroppingOff.in.connect(this.hold3.out);
        this.hold3.in.connect(this.wa1.out);
        this.exit.in.connect(this.hold4.out);
        this.hold4.in.connect(this.restrictedAreaEnd.out);
        this.pathEnter1.in.connect(this.waitForPathEnter1.out);
        this.pathEnter1.out.connect(this.exit.in);
        this.restrictedAreaEnd1.out.connect(this.waitForPathEnter1.in);
        this.selectOutput.outT.connect(this.conveyorEnter.in);
        this.selectOutput1.outT.connect(this.selectOutput7.in);
        this.selectOutput7.outT.connect(this.pathEnter.in);
        this.waitForPathEnter.out.connect(this.selectOutput.in);
        this.selectOutput7.outF.connect(this.restrictedAreaEnd1.in);
        this.restrictedAreaStart.in.connect(this.queueBlocker.out);
        this.queueBlocker.in.connect((Port)this.queue.out);
        // Initial conditions are applied after all ports are connected.
        this.setupInitialConditions_xjal(LiftController_xjal.class);
        this.finishCreate();
    }

    @MireMexInternalCodegenAPI
    public void doStart() {
        // The statechart starts before the blocks, so Idle and its condition are active before any
        // agent can move.
        super.doStart();
        this.LiftProcess.start();
        this.platformWait.startAsEmbedded();
        this.movePlatform.startAsEmbedded();
        this.hasMovements.startAsEmbedded();
        this.platformSource.startAsEmbedded();
        this.enter.startAsEmbedded();
        this.queue.startAsEmbedded();
        this.waitForDroppingOff.startAsEmbedded();
        this.exit.startAsEmbedded();
        this.selectOutput.startAsEmbedded();
        this.conveyorEnter.startAsEmbedded();
        this.selectOutput1.startAsEmbedded();
        this.pathEnter.startAsEmbedded();
        this.selectOutput2.startAsEmbedded();
        this.conveyorExit.startAsEmbedded();
        this.pathExit.startAsEmbedded();
        this.selectOutput3.startAsEmbedded();
        this.moveToPlatform.startAsEmbedded();
        this.moveFromPlatform.startAsEmbedded();
        this.jumpToSource.startAsEmbedded();
        this.waitForPickingUp.startAsEmbedded();
        this.jumpToTarget.startAsEmbedded();
        this.restrictedAreaStart.startAsEmbedded();
        this.restrictedAreaEnd.startAsEmbedded();
        this.waitForPathEnter.startAsEmbedded();
        this.nodeExit.startAsEmbedded();
        this.selectOutput4.startAsEmbedded();
        this.hold.startAsEmbedded();
        this.hold1.startAsEmbedded();
        this.hold2.startAsEmbedded();
        this.wa1.startAsEmbedded();
        this.hold3.startAsEmbedded();
        this.hold4.startAsEmbedded();
        this.waitForPathEnter1.startAsEmbedded();
        this.pathEnter1.startAsEmbedded();
        this.restrictedAreaEnd1.startAsEmbedded();
        this.selectOutput7.startAsEmbedded();
        this.queueBlocker.startAsEmbedded();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        // Recreates the mover on this setup path as well, so a LiftMover exists however the
        // instance was set up.
        super.setupPlainVariables_xjal();
        this.createMover();
    }

    @MireMexInternalCodegenAPI
    private void createMover() {
        // Each call replaces the mover; cargo still attached to the old one keeps its AgentMover,
        // which reads mover through the outer instance.
        this.mover = this.new LiftMover();
    }

    public MHLSettings get_MHLSettings() {
        // Returns the owner when it provides MHLSettings, otherwise null.
        Agent owner = this.getOwner();
        MHLSettings mhlSettings = null;
        if (owner instanceof MHLSettings) {
            mhlSettings = (MHLSettings)owner;
        }

        return mhlSettings;
    }

    public List<Object> getEmbeddedObjects() {
        // Appends the embedded blocks after whatever the superclass reports, starting a new list
        // if that is null.
        List<Object> l = super.getEmbeddedObjects();
        if (l == null) {
            l = new LinkedList();
        }

        ((List)l).add(this.platformWait);
        ((List)l).add(this.movePlatform);
        ((List)l).add(this.hasMovements);
        ((List)l).add(this.platformSource);
        ((List)l).add(this.enter);
        ((List)l).add(this.queue);
        ((List)l).add(this.waitForDroppingOff);
        ((List)l).add(this.exit);
        ((List)l).add(this.selectOutput);
        ((List)l).add(this.conveyorEnter);
        ((List)l).add(this.selectOutput1);
        ((List)l).add(this.pathEnter);
        ((List)l).add(this.selectOutput2);
        ((List)l).add(this.conveyorExit);
        ((List)l).add(this.pathExit);
        ((List)l).add(this.selectOutput3);
        ((List)l).add(this.moveToPlatform);
        ((List)l).add(this.moveFromPlatform);
        ((List)l).add(this.jumpToSource);
        ((List)l).add(this.waitForPickingUp);
        ((List)l).add(this.jumpToTarget);
        ((List)l).add(this.restrictedAreaStart);
        ((List)l).add(this.restrictedAreaEnd);
        ((List)l).add(this.waitForPathEnter);
        ((List)l).add(this.nodeExit);
        ((List)l).add(this.selectOutput4);
        ((List)l).add(this.hold);
        ((List)l).add(this.hold1);
        ((List)l).add(this.hold2);
        ((List)l).add(this.wa1);
        ((List)l).add(this.hold3);
        ((List)l).add(this.hold4);
        ((List)l).add(this.waitForPathEnter1);
        ((List)l).add(this.pathEnter1);
        ((List)l).add(this.restrictedAreaEnd1);
        ((List)l).add(this.selectOutput7);
        ((List)l).add(this.queueBlocker);
        return (List<Object>)l;
    }

    public AgentList<? extends LiftController_xjal> getPopulation() {
        return (AgentList<? extends LiftController_xjal>)super.getPopulation();
    }

    public List<? extends LiftController_xjal> agentsInRange(double range) {
        return (List<? extends LiftController_xjal>)super.agentsInRange(range);
    }

    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType eventType) {
        return false;
    }

    public void onChange() {
        // Also lets the lift statechart re-test its condition transition on any change.
        super.onChange();
        this.LiftProcess.onChange();
    }

    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The statechart is destroyed before the blocks, then the superclass.
        this.LiftProcess.onDestroy();
        this.platformWait.onDestroy();
        this.movePlatform.onDestroy();
        this.hasMovements.onDestroy();
        this.platformSource.onDestroy();
        this.enter.onDestroy();
        this.queue.onDestroy();
        this.waitForDroppingOff.onDestroy();
        this.exit.onDestroy();
        this.selectOutput.onDestroy();
        this.conveyorEnter.onDestroy();
        this.selectOutput1.onDestroy();
        this.pathEnter.onDestroy();
        this.selectOutput2.onDestroy();
        this.conveyorExit.onDestroy();
        this.pathExit.onDestroy();
        this.selectOutput3.onDestroy();
        this.moveToPlatform.onDestroy();
        this.moveFromPlatform.onDestroy();
        this.jumpToSource.onDestroy();
        this.waitForPickingUp.onDestroy();
        this.jumpToTarget.onDestroy();
        this.restrictedAreaStart.onDestroy();
        this.restrictedAreaEnd.onDestroy();
        this.waitForPathEnter.onDestroy();
        this.nodeExit.onDestroy();
        this.selectOutput4.onDestroy();
        this.hold.onDestroy();
        this.hold1.onDestroy();
        this.hold2.onDestroy();
        this.wa1.onDestroy();
        this.hold3.onDestroy();
        this.hold4.onDestroy();
        this.waitForPathEnter1.onDestroy();
        this.pathEnter1.onDestroy();
        this.restrictedAreaEnd1.onDestroy();
        this.selectOutput7.onDestroy();
        this.queueBlocker.onDestroy();
        super.onDestroy();
    }

    @MireMexInternalCodegenAPI
    public void doFinish() {
        // Finishes the superclass first, then each block in creation order.
        super.doFinish();
        this.platformWait.doFinish();
        this.movePlatform.doFinish();
        this.hasMovements.doFinish();
        this.platformSource.doFinish();
        this.enter.doFinish();
        this.queue.doFinish();
        this.waitForDroppingOff.doFinish();
        this.exit.doFinish();
        this.selectOutput.doFinish();
        this.conveyorEnter.doFinish();
        this.selectOutput1.doFinish();
        this.pathEnter.doFinish();
        this.selectOutput2.doFinish();
        this.conveyorExit.doFinish();
        this.pathExit.doFinish();
        this.selectOutput3.doFinish();
        this.moveToPlatform.doFinish();
        this.moveFromPlatform.doFinish();
        this.jumpToSource.doFinish();
        this.waitForPickingUp.doFinish();
        this.jumpToTarget.doFinish();
        this.restrictedAreaStart.doFinish();
        this.restrictedAreaEnd.doFinish();
        this.waitForPathEnter.doFinish();
        this.nodeExit.doFinish();
        this.selectOutput4.doFinish();
        this.hold.doFinish();
        this.hold1.doFinish();
        this.hold2.doFinish();
        this.wa1.doFinish();
        this.hold3.doFinish();
        this.hold4.doFinish();
        this.waitForPathEnter1.doFinish();
        this.pathEnter1.doFinish();
        this.restrictedAreaEnd1.doFinish();
        this.selectOutput7.doFinish();
        this.queueBlocker.doFinish();
    }

    /**
     * A stop of the lift: the landing lift, its index in landings and its floor position on its
     * level with the lift's rotation.
     */
    private class Landing implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient Lift lift;
        private final int index;
        private final Position position;

        private Landing(Lift<?> lift, int index) {
            this.lift = lift;
            this.index = index;
            // The lift's XYZ is projected onto its level; trips read this position's x, y and z.
            this.position = (Position)GeometryUtils.getPointOnLevel(lift.getXYZ(), lift.getLevel(), new Position());
            this.position.setRotation(lift.getRotation());
        }

        LiftController_xjal<T>.Landing getPrevious() {
            // Null at the first landing; getNext is null at the last, and LiftTrip never steps
            // past those ends because it stops at the target.
            return this.index == 0 ? null : (Landing)LiftController_xjal.this.landings.get(this.index - 1);
        }

        LiftController_xjal<T>.Landing getNext() {
            return this.index + 1 == LiftController_xjal.this.landings.size() ? null : (Landing)LiftController_xjal.this.landings.get(this.index + 1);
        }

        double getHeightInPixels() {
            // The landing lift's Z height converted from meters to pixels of the lift's space;
            // LiftTrip adds it to the landing's z for the top of that landing's travel.
            return LiftController_xjal.this.markup.getSpace().toPixels(this.lift.getZHeight(LiftController_xjal.METER), LiftController_xjal.METER);
        }
    }

    /**
     * Per-cargo state: the caller's flowchart, the entry and exit ports, and the drop-off target
     * derived from what the exit port is paired with.
     */
    private class AgentBinding implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient InternalFlowchart_xjal flowchart;
        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient LiftPortImpl port;
        @MireMexCustomSerialization
        private final transient LiftPortImpl otherPort;
        private LocationConveyorOffset conveyorOffset;
        private LocationPathOffset pathOffset;
        private Point position;
        private double heightOffset = 0.0D;

        private AgentBinding(InternalFlowchart_xjal flowchart, Agent agent, LiftPortImpl port, LiftPortImpl otherPort) {
            this.flowchart = flowchart;
            this.agent = agent;
            this.port = port;
            this.otherPort = otherPort;
            // Conveyor cargo: uses the first connection of the paired conveyor port. Example with
            // path length 10 m and cargo length 2 m: if the path starts at the port, offset is 0
            // and position is at -1 m; if it ends there, offset is 10 and position is at 11 m.
            if (MaterialItemExtension.tryExt(agent) != null && MaterialItemExtension.ext(agent).getConveyorRoute() != null) {
                ConveyorPortImpl sourcePort = (ConveyorPortImpl)otherPort.getPairedPort();
                ConveyorPath path = (ConveyorPath)sourcePort.getConnections().get(0);
                boolean atStart = path.getSource() == sourcePort;
                double offset = atStart ? 0.0D : path.length(LiftController_xjal.METER);
                this.conveyorOffset = new LocationConveyorOffset(path, offset);
                this.position = CoreMarkupUtils.getPositionAtOffset(path, offset + (atStart ? -agent.getLength(LiftController_xjal.METER) * 0.5D : agent.getLength(LiftController_xjal.METER) * 0.5D), LiftController_xjal.METER);
            } else if (CommandRegistry.find(agent) != null && CommandRegistry.get(agent).getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO) != null) {
                NetworkPortImpl sourcePort = (NetworkPortImpl)otherPort.getPairedPort();
                Path path = sourcePort.getConnection(0);
                boolean atStart = path.getSource() == sourcePort;
                double offset = atStart ? 0.0D : path.length(LiftController_xjal.METER);
                this.pathOffset = new LocationPathOffset(path, offset, atStart ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
                this.position = CoreMarkupUtils.getPositionAtOffset((IPath)path, offset + (atStart ? -agent.getLength(LiftController_xjal.METER) * 0.5D : agent.getLength(LiftController_xjal.METER) * 0.5D), LiftController_xjal.METER);
            } else if (otherPort.getPairedPort() instanceof LevelGate) {
                this.position = (Point)((LevelGate)otherPort.getPairedPort()).getCentroid().clone();
                this.heightOffset = ((LevelGate)otherPort.getPairedPort()).getLevel().getZ(this.position.x, this.position.y);
            } else {
                // Any other paired port: target is that port's XYZ with no height offset.
                this.position = otherPort.getPairedPort().getXYZ();
            }

        }

        private double getHeight() {
            return this.position.z + this.heightOffset;
        }

        private double getX() {
            return this.position.x;
        }

        private double getY() {
            return this.position.y;
        }
    }

    /**
     * Movement controller given to cargo riding the carrier; speed is read from the carrier and
     * position is copied from it when movement starts.
     */
    private class AgentMover implements TransporterMovementController {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient Agent agent;

        private AgentMover(Agent agent) {
            this.agent = agent;
        }

        @Override
        public AgentMovementListener getListener() {
            return LiftController_xjal.this.mover;
        }

        @Override
        public double getSpeed(SpeedUnits units) {
            return LiftController_xjal.this.mover.getSpeed(this.agent, units);
        }

        @Override
        public void setSpeed(double speed, SpeedUnits units) {
            // Speed changes are refused with an error on the lift markup.
            LiftController_xjal.this.mover.setSpeed(this.agent, speed, units);
        }

        @Override
        public void onMovementStart() {
            // Snaps the cargo to the carrier's position when movement starts.
            LiftController_xjal.this.mover.syncPosition(this.agent);
        }

        @Override
        public void onMovementStop() {
        }

        @Override
        public void onTargetReached() {
        }

        @Override
        public void onArrival() {
        }

        @Override
        public double getDistance(LengthUnits units) {
            // Reports no distance for the ride on the platform.
            return 0.0D;
        }
    }

    /**
     * The carrier agent with its current landing, the active trip and a halted flag that zeroes
     * its reported speeds.
     */
    private class LiftCarrier implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private transient LiftController_xjal<T>.Landing landing;
        private LiftController_xjal<T>.LiftTrip trip;
        private boolean halted = false;

        private LiftCarrier(Agent agent, LiftController_xjal<T>.Landing landing) {
            this.agent = agent;
            this.landing = landing;
            MaterialItemExtension ext = MaterialItemExtension.ext(agent);
            MovingEntityDelegate mmd = MovingEntityDelegate.getDelegate(agent);
            // Sets the carrier shape from the lift: width takes the lift depth and length the lift
            // width, with height 0.0001 m, and places it at the landing position at rest.
            agent.setColor((Color)null);
            agent.setAutomaticVerticalRotation(false);
            agent.setPosition(landing.position);
            agent.setSpeed(0.0D);
            agent.setWidth(LiftController_xjal.this.markup.getDepth(LiftController_xjal.METER), LiftController_xjal.METER);
            agent.setLength(LiftController_xjal.this.markup.getWidth(LiftController_xjal.METER), LiftController_xjal.METER);
            agent.setHeight(1.0E-4D, LiftController_xjal.METER);
        }

        double getSpeed(SpeedUnits units) {
            // Speed is read in meters per second; halted reports 0.
            return this.halted ? 0.0D : this.agent.getSpeed(LiftController_xjal.MPS);
        }

        double getMaxSpeed(SpeedUnits units) {
            return this.halted ? 0.0D : LiftController_xjal.this.markup.getLiftingSpeed(LiftController_xjal.MPS);
        }

        void halt() {
            // Sets speed and base speed to 0 and marks the carrier halted.
            this.halted = true;
            this.agent.setSpeed(0.0D, LiftController_xjal.MPS);
            MovingEntityDelegate.getDelegate(this.agent).setBaseSpeed(0.0D, LiftController_xjal.MPS);
        }

        void resume() {
            // Clears halted and restores base speed and speed to the lift's lifting speed.
            this.halted = false;
            MovingEntityDelegate.getDelegate(this.agent).setBaseSpeed(LiftController_xjal.this.markup.getLiftingSpeed(LiftController_xjal.MPS), LiftController_xjal.MPS);
            this.agent.setSpeed(LiftController_xjal.this.markup.getLiftingSpeed(LiftController_xjal.MPS), LiftController_xjal.MPS);
        }
    }

    /**
     * Attaches and detaches cargo from the carrier's motion; MoveForDropoff entry calls
     * onAgentArrived and its exit calls onAgentDeparted.
     */
    private class LiftMover implements AgentMovementListener {
        private static final long serialVersionUID = 1L;

        private LiftMover() {
        }

        @Override
        public void onAgentArrived(Agent agent) {
            MovingEntityDelegate.getDelegate(agent).setMotion(LiftController_xjal.this.new AgentMover(agent));
        }

        @Override
        public void onAgentDeparted(Agent agent) {
            MovingEntityDelegate.getDelegate(agent).setMotion((TransporterMovementController)null);
        }

        private double getSpeed(Agent agent, SpeedUnits units) {
            return LiftController_xjal.this.carrier.agent.getSpeed(units);
        }

        private void setSpeed(Agent agent, double speed, SpeedUnits units) {
            LiftController_xjal.this.markup.error("Can't change speed for agent being moved by lift");
        }

        private void syncPosition(Agent agent) {
            // Copies the carrier's coordinates; rotation is copied only when the cargo turns
            // automatically, and vertical rotation is reset to 0 under the same condition.
            Position position = LiftController_xjal.this.carrier.agent.getPosition();
            agent.setXYZ(position.x, position.y, position.z);
            if (agent.isAutomaticHorizontalRotation()) {
                agent.setRotation(position.rotation);
            }

            if (agent.isAutomaticVerticalRotation()) {
                agent.setVerticalRotation(0.0D);
            }

        }
    }

    /**
     * A route for the carrier to target as a queue of per-landing vertical movements;
     * buildSegments runs in the constructor and reads carrier.landing, so the carrier must exist.
     */
    private class LiftTrip implements Serializable {
        private static final long serialVersionUID = 1L;
        @MireMexCustomSerialization
        private final transient LiftController_xjal<T>.Landing target;
        private LinkedList<com.miremex.engine.Pair<LiftController_xjal<T>.Landing, PlainMovement>> segments = new LinkedList();

        private LiftTrip(LiftController_xjal<T>.Landing target) {
            this.target = target;
            this.buildSegments();
        }

        // One vertical segment per landing passed on the way from the carrier's landing to the target.
        private void buildSegments() {
            // Upward trace: landings 0, 1, 2 at z 0, 300 and 600, each 100 pixels high, carrier at
            // landing 0 with z 0, target 2. Segments are 0 to 100 at landing 0, 300 to 400 at
            // landing 1, then 600 to 600 at landing 2; the gaps between segments are crossed by
            // advance.
            LiftController_xjal<T>.Landing landing = LiftController_xjal.this.carrier.landing;
            double start = LiftController_xjal.this.carrier.agent.getZ();

            while (landing != this.target) {
                double end = landing.position.z;
                if (landing.index < this.target.index) {
                    end += landing.getHeightInPixels();
                }

                this.segments.add(this.createSegment(landing, start, end));
                LiftController_xjal<T>.Landing next;
                if (landing.index < this.target.index) {
                    next = landing.getNext();
                    start = next.position.z;
                } else {
                    next = landing.getPrevious();
                    start = next.position.z + next.getHeightInPixels();
                }

                landing = next;
            }

            // Downward trace with the same landings, carrier at landing 2 with z 600, target 0:
            // 600 to 600 at landing 2, 400 to 300 at landing 1, then 100 to 0 at landing 0. This
            // final segment is added in every case, so a new trip has at least one segment.
            this.segments.add(this.createSegment(landing, start, landing.position.z));
        }

        private Pair<LiftController_xjal<T>.Landing, PlainMovement> createSegment(LiftController_xjal<T>.Landing from, double fromZ, double toZ) {
            Position position = from.position;
            double rotation = from.lift.getRotation();
            // A vertical move at the landing's x and y from fromZ to toZ, with the landing lift's
            // rotation and its space.
            return Pair.of(from, new PlainMovement(from.lift.getSpace(), new Position(position.x, position.y, fromZ, rotation, 0.0D), new Position(position.x, position.y, toZ, rotation, 0.0D)));
        }

        IMovement currentMovement() {
            return (IMovement)this.segments.getFirst().getSecond();
        }

        LiftController_xjal<T>.Landing currentLanding() {
            return this.segments.getFirst().getFirst();
        }

        boolean hasSegments() {
            return !this.segments.isEmpty();
        }

        void advance() {
            // Puts the carrier at the end of the finished segment; if another remains, it moves to
            // that segment's start and its landing. In the upward trace this jumps the carrier
            // from z 100 to z 300.
            LiftController_xjal.this.carrier.landing = this.currentLanding();
            IMovement segmentMovement = this.currentMovement();
            IRouteLocation location = segmentMovement.getLocationAtOffset(segmentMovement.distance(LiftController_xjal.METER), LiftController_xjal.METER);
            this.applyLocation(location);
            this.segments.removeFirst();
            if (this.hasSegments()) {
                LiftController_xjal.this.carrier.landing = this.currentLanding();
                this.applyLocation(this.currentMovement().getLocationAtOffset(0.0D, LiftController_xjal.METER));
            }

        }

        void applyLocation(IRouteLocation location) {
            Position position = location.getPosition();
            // Sets space and level before coordinates so the XYZ is taken in the new space.
            LiftController_xjal.this.carrier.agent.setSpace(location.getSpace());
            LiftController_xjal.this.carrier.agent.setLevel(location.getLevel());
            LiftController_xjal.this.carrier.agent.setXYZ(position);
            LiftController_xjal.this.carrier.agent.setRotation(position.rotation);
            // While MoveForDropoff is active, the cargo is moved with the carrier.
            if (LiftController_xjal.this.LiftProcess.isStateActive(MoveForDropoff)) {
                LiftController_xjal.this.activeBinding.agent.setSpace(location.getSpace());
                LiftController_xjal.this.activeBinding.agent.setLevel(location.getLevel());
                LiftController_xjal.this.activeBinding.agent.setXYZ(position);
                if (LiftController_xjal.this.activeBinding.agent.isAutomaticHorizontalRotation()) {
                    LiftController_xjal.this.activeBinding.agent.setRotation(position.rotation);
                }
            }

        }
    }

    /**
     * States of the lift statechart: state is the composite parent of Idle through DroppingOff and
     * of the history pseudo-state, while Failed is its sibling outside it.
     */
    public static enum LiftProcess_state implements IStatechartState<LiftController_xjal, LiftController_xjal.LiftProcess_state> {
        state,
        Failed,
        Idle {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        },
        MoveForPickup {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        },
        PickingUp {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        },
        MoveForDropoff {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        },
        DroppingOff {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        },
        history {
            @MireMexInternalCodegenAPI
            public LiftProcess_state getParentState() {
                return LiftController_xjal.LiftProcess_state.state;
            }

            @Override
            public Enum getContainerState() {
                return this.getParentState();
            }
        };

        /**
         * Caches filled lazily by the getters below on first use.
         */
        @MireMexInternalCodegenAPI
        private Collection<LiftProcess_state> simpleStates;
        @MireMexInternalCodegenAPI
        private Set<LiftProcess_state> fullState;
        @MireMexInternalCodegenAPI
        private Set<LiftProcess_state> statesInside;

        private LiftProcess_state() {
        }

        @MireMexInternalCodegenAPI
        public Collection<LiftProcess_state> getSimpleStatesDeep() {
            Collection<LiftProcess_state> result = this.simpleStates;
            if (result == null) {
                this.simpleStates = result = this.calculateAllSimpleStatesDeep();
            }

            return result;
        }

        public Set<LiftProcess_state> getFullState() {
            Set<LiftProcess_state> result = this.fullState;
            if (result == null) {
                this.fullState = result = this.calculateFullState();
            }

            return result;
        }

        @MireMexInternalCodegenAPI
        public Set<LiftProcess_state> getStatesInside() {
            Set<LiftProcess_state> result = this.statesInside;
            if (result == null) {
                this.statesInside = result = this.calculateStatesInside();
            }

            return result;
        }

        @Override
        @MireMexInternalCodegenAPI
        public Statechart<LiftProcess_state> getStatechart(LiftController_xjal context) {
            return context.LiftProcess;
        }
    }

    /**
     * Events fired into the lift statechart; each one is accepted by exactly one transition in
     * testMessageOf.
     */
    private static enum LiftEvent {
        FAIL,
        REPAIR,
        ARRIVE_FOR_PICKUP,
        ARRIVE_FOR_DROPOFF,
        PICKUP_FINISHED,
        DROPOFF_FINISHED;
    }
}
