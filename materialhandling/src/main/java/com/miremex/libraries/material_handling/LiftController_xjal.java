/*
 * Runs one lift: a single platform agent travels between the lift's landings, while agents handed
 * in by takeAgent queue up and are carried one at a time from the landing of their entry port to
 * the landing of their exit port. Two chains of embedded blocks, wired at the end of doCreate, do
 * the moving. A platform loop walks the segments of a LiftRoute, and an agent chain runs from
 * enter through queue, queueBlocker and a restricted area to the pickup, the ride and the dropoff,
 * ending at exit. The LiftProcess statechart couples the two: block callbacks fire LiftEvent
 * messages or ask for a condition re-test, and state entry actions build routes, release waiting
 * blocks and bind the rider's motion to the platform. Shared state lives in activeLoad,
 * activeEntry and entriesByAgent; build needs markup set, and a failure freezes everything until a
 * repair resumes the interrupted step through history.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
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
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.libraries.modules.core.CoreMath;
import com.miremex.libraries.modules.core.IIntersectableShape;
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
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * T is the type of agent that callers hand in through takeAgent and that waits in enter, queue,
 * selectOutput2 and conveyorExit; the platform and the remaining blocks work on plain Agent.
 * markup has to be set, and has to be its own main landing, before build runs, because build and
 * several callbacks read it without null checks.
 */
public class LiftController_xjal<T extends Agent> extends MHLBlock_xjal
{
    //Agent Parameters
    
    public Lift<T> markup;
    
    /**
     * The default lift is null, so a controller whose markup was never assigned stops at the
     * requireNonNull check in build.
     */
    @MireMexInternalCodegenAPI
    public Lift<T> _markup_DefaultValue_xjal() { return null; }
    /**
     * Assigning the same reference returns at once without any hooks. Otherwise the new value is
     * stored first, the previous one goes to the change hook, and onChange finally makes
     * LiftProcess test its condition transition again, so a change can let Idle move on without
     * waiting for another event.
     */
    public void set_markup( final Lift<T> value )
    {
        if ( value == this.markup )
        {
            return;
        }
        final Lift<T> oldValue = this.markup;
        this.markup = value;
        onChange_markup_xjal( oldValue );
        onChange();
    }
    /**
     * Passes the current markup as the old value, so a hook called this way sees the old and new
     * values as the same object.
     */
    protected void onChange_markup()
    {
        onChange_markup_xjal( this.markup );
    }
    
    
    @MireMexInternalCodegenAPI
    protected void onChange_markup_xjal( final Lift<T> oldValue )
    {
    }
    
    
    /**
     * Static, so it is shared by every controller and filled once, lazily, by getParameterNames.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;
    
    /**
     * Restores the inherited parameters first and then sets markup back to its default of null,
     * directly and without the change hooks.
     */
    @Override
    public void setParametersToDefaultValues()
    {
        super.setParametersToDefaultValues();
        markup = _markup_DefaultValue_xjal();
        
    }
    
    /**
     * During initialization the value goes through set_markup, so the change hook and onChange
     * run; later updates assign the field directly and skip both. Names other than markup are
     * passed on to the superclass and its answer is returned. The cast to Lift is unchecked, so a
     * wrong object type surfaces only when the lift is later used.
     */
    @Override
    @SuppressWarnings( { "boxing", "unchecked" } )
    public boolean setParameter( String name, Object value, boolean forInitialization )
    {
        switch ( name )
        {
            case "markup":
                if ( forInitialization )
                {
                    set_markup( ( Lift )value );
                }
                else
                {
                    markup = ( Lift )value;
                }
                return true;
        }
        return super.setParameter( name, value, forInitialization );
    }
    
    /**
     * The method's own type variable hides the class's T. The cast is unchecked, so a caller
     * expecting the wrong type fails only where it uses the returned value, not here.
     */
    @Override
    @SuppressWarnings( { "unchecked" } )
    public < T > T getParameter( String name )
    {
        switch ( name )
        {
            case "markup":
                return ( T )markup;
        }
        return super.getParameter( name );
    }
    
    @Override
    public String[] getParameterNames()
    {
        // Built on the first call from the superclass names plus markup and then reused by all
        // later calls and by all instances, so callers must not change the returned array.
        if ( parameterNames == null )
        {
            List< String > names = new ArrayList<>( Arrays.asList( super.getParameterNames() ) );
            names.add( "markup" );
            parameterNames = names.toArray( new String[ names.size() ] );
        }
        return parameterNames;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public Map< String, IElementDescriptor > getElementDesciptors()
    {
        return elementDescriptors3;
    }
    
    /**
     * Descriptors are created once per class from this class's element metadata and shared by
     * every instance through getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map< String, IElementDescriptor > elementDescriptors3 =
        createElementDescriptors( LiftController_xjal.class );
    
    @MireMexInternalCodegenAPI
    protected final static int _STATECHART_COUNT_xjal = 1;
    
    /**
     * The one statechart of this agent; it sequences pickup and dropoff for one agent at a time,
     * its states are the LiftProcess_state constants and its triggers are LiftEvent values.
     */
    public Statechart< LiftProcess_state > LiftProcess = new Statechart( this, ( short )2 );
    // region LiftProcess states
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state state = LiftProcess_state.state;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state Failed = LiftProcess_state.Failed;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state Idle = LiftProcess_state.Idle;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state MoveForPickup = LiftProcess_state.MoveForPickup;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state PickingUp = LiftProcess_state.PickingUp;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state MoveForDropoff = LiftProcess_state.MoveForDropoff;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state DroppingOff = LiftProcess_state.DroppingOff;
    @MireMexCustomProposalPriority( type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT )
    public static final LiftProcess_state history = LiftProcess_state.history;
    // endregion
    
    @MireMexInternalCodegenAPI
    private LiftProcess_state currentState = Idle;
    
    /**
     * state is the composite that holds the five working states and history. Failed and state do
     * not override parentState, while every other constant reports state as its container;
     * exitStatesUntil relies on that chain to climb from a working state up to state.
     */
    public enum LiftProcess_state implements IStatechartState< LiftController_xjal, LiftProcess_state >
    {
        state,
        Failed,
        Idle
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        },
        MoveForPickup
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        },
        PickingUp
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        },
        MoveForDropoff
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        },
        DroppingOff
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        },
        history
        {
            @MireMexInternalCodegenAPI
            public LiftProcess_state parentState()
            {
                return state;
            }
            @Override
            public Enum getContainerState()
            {
                return parentState();
            }
            
        };
        
        /**
         * The three caches below sit on the enum constants themselves, which are static, so every
         * controller shares them; each is computed on first use and kept afterwards.
         */
        @MireMexInternalCodegenAPI
        private Collection< LiftProcess_state > simpleStates;
        
        @MireMexInternalCodegenAPI
        public Collection< LiftProcess_state > getSimpleStatesDeep()
        {
            Collection< LiftProcess_state > simpleStates = this.simpleStates;
            if ( simpleStates == null )
            {
                this.simpleStates = simpleStates = calculateAllSimpleStatesDeep();
            }
            return simpleStates;
        }
        
        @MireMexInternalCodegenAPI
        private Set< LiftProcess_state > fullState;
        
        public Set< LiftProcess_state > getFullState()
        {
            Set< LiftProcess_state > fullState = this.fullState;
            if ( fullState == null )
            {
                this.fullState = fullState = calculateFullState();
            }
            return fullState;
        }
        
        @MireMexInternalCodegenAPI
        private Set< LiftProcess_state > statesInside;
        
        @MireMexInternalCodegenAPI
        public Set< LiftProcess_state > getStatesInside()
        {
            Set< LiftProcess_state > statesInside = this.statesInside;
            if ( statesInside == null )
            {
                this.statesInside = statesInside = calculateStatesInside();
            }
            return statesInside;
        }
        
        @Override
        @MireMexInternalCodegenAPI
        public Statechart< LiftProcess_state > getStatechart( LiftController_xjal owner )
        {
            return owner.LiftProcess;
        }
    }
    
    /**
     * Idle's only way out, a condition transition that fires once activeEntry and activeLoad are
     * both set; it is re-tested whenever LiftProcess.onChange is called.
     */
    public TransitionCondition transition = new TransitionCondition( this );
    /**
     * Leaves the composite state for Failed on FAIL; it is armed on entering state, so it catches
     * a failure in any working state.
     */
    public TransitionMessage transition5 = new TransitionMessage( this );
    /**
     * Armed while Failed and fires on REPAIR, returning into state through history.
     */
    public TransitionMessage transition4 = new TransitionMessage( this );
    /**
     * MoveForPickup to PickingUp on ARRIVE_FOR_PICKUP, which onArrivedAtLift sends when the
     * platform's route is used up.
     */
    public TransitionMessage transition2 = new TransitionMessage( this );
    /**
     * PickingUp to MoveForDropoff on PICKUP_FINISHED, sent by hold3 once the agent is on the
     * platform.
     */
    public TransitionMessage transition1 = new TransitionMessage( this );
    /**
     * MoveForDropoff to DroppingOff on ARRIVE_FOR_DROPOFF, again sent by onArrivedAtLift.
     */
    public TransitionMessage transition3 = new TransitionMessage( this );
    /**
     * DroppingOff back to Idle on DROPOFF_FINISHED, sent by hold4 or directly by DroppingOff's
     * entry.
     */
    public TransitionMessage transition11 = new TransitionMessage( this );
    
    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf( Statechart statechart )
    {
        // Matched by identity, not by name; any other statechart is resolved by the superclass.
        if ( statechart == LiftProcess )
        {
            return "LiftProcess";
        }
        return super.getNameOf( statechart );
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public int getIdOf( Statechart statechart )
    {
        if ( statechart == LiftProcess )
        {
            return 0;
        }
        return super.getIdOf( statechart );
    }
    
    /**
     * Start action of LiftProcess: entering state as a direct target arms the FAIL transition and
     * then continues into Idle, so a started lift is always in Idle first.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf( Statechart statechart )
    {
        if ( statechart == LiftProcess )
        {
            enterState( state, true );
            return;
        }
        super.executeActionOf( statechart );
    }
    
    /**
     * Runs the entry action of one state. isDirectState tells whether the state itself is the
     * target; for state, true means continue into Idle as its default, while false, used on the
     * repair path, leaves the sub-state to the caller, which enters history next.
     */
    @MireMexInternalCodegenAPI
    private void enterState( LiftProcess_state stateToEnter, boolean isDirectState )
    {
        switch ( stateToEnter )
        {
            case state:
                logToDBEnterState( LiftProcess, stateToEnter );
                // Arming FAIL on the composite rather than on each sub-state is what lets a
                // failure interrupt any step; exiting state cancels it again unless it is the
                // transition firing.
                transition5.start();
                if ( isDirectState )
                {
                    enterState( Idle, true );
                }
                break;
            case Failed:
                logToDBEnterState( LiftProcess, stateToEnter );
                // Failed does not record itself in currentState, so history later returns to the
                // working state that was active before the failure.
                LiftProcess.setActiveState_xjal( Failed );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "Failed" );
                // activeLoad is null only before the platform agent has left platformSource,
                // because nothing shown ever clears it.
                if ( activeLoad != null )
                {
                    activeLoad.freeze();
                }
                // Blocking the five holds stops both chains at their next step: the platform
                // cannot start another segment and the rider cannot reach the pickup or dropoff
                // points; queueBlocker is left as it is.
                hold.block();
                hold1.block();
                hold2.block();
                hold3.block();
                hold4.block();
                // Only REPAIR can now leave Failed; a repeated FAIL finds no armed transition, and
                // fail() does not send one anyway.
                transition4.start();
                break;
            case Idle:
                logToDBEnterState( LiftProcess, stateToEnter );
                LiftProcess.setActiveState_xjal( Idle );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "IDLE" );
                currentState = stateToEnter;
                // If activeEntry and activeLoad are already set, for example when another agent
                // reached waitForPickingUp during the previous trip, the condition holds at once
                // and the lift leaves Idle without further events.
                transition.start();
                break;
            case MoveForPickup:
                logToDBEnterState( LiftProcess, stateToEnter );
                LiftProcess.setActiveState_xjal( MoveForPickup );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "MoveForPickUp" );
                // The route starts from the platform's current landing and height and ends at the
                // landing of the entry port's lift. It must exist before the release below,
                // because hasMovements reads it for its first decision.
                activeLoad.route = new LiftRoute( landingByLift.get( activeEntry.entryPort.getLift() ) );
                // Releases the parked platform into hold and hasMovements, where it follows the
                // new route segment by segment until onArrivedAtLift reports the arrival.
                platformWait.stopDelayForAll();
                currentState = stateToEnter;
                transition2.start();
                break;
            case PickingUp:
                logToDBEnterState( LiftProcess, stateToEnter );
                LiftProcess.setActiveState_xjal( PickingUp );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "PickingUp" );
                // Lets the served agent leave waitForPickingUp; it then passes hold2,
                // selectOutput2 and jumpToSource and rides moveToPlatform onto the platform, and
                // hold3 fires PICKUP_FINISHED when it arrives.
                waitForPickingUp.stopDelay( activeEntry.agent );
                currentState = stateToEnter;
                transition1.start();
                break;
            case MoveForDropoff:
                logToDBEnterState( LiftProcess, stateToEnter );
                LiftProcess.setActiveState_xjal( MoveForDropoff );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "MoveForDropoff" );
                // The new route runs from wherever the platform now is, normally the entry
                // landing, to the landing of the exit port's lift.
                activeLoad.route = new LiftRoute( landingByLift.get( activeEntry.exitPort.getLift() ) );
                platformWait.stopDelayForAll();
                // Binds the rider's motion to the platform through LiftMovementData; applyLocation
                // also moves the rider together with the platform while this state is active. The
                // exit action of this state undoes the binding.
                movementController.onAgentArrived( activeEntry.agent );
                currentState = stateToEnter;
                transition3.start();
                break;
            case DroppingOff:
                logToDBEnterState( LiftProcess, stateToEnter );
                LiftProcess.setActiveState_xjal( DroppingOff );
                MHLLogger.debug(
                    LiftController_xjal.class,
                    this,
                    "Change state {lift=%s, state=%s}",
                    markup.getName(),
                    "DroppingOff" );
                // The rider normally waits in waitForDroppingOff and is released here toward
                // jumpToTarget, with hold4 later sending DROPOFF_FINISHED. It assumes the agent
                // waiting there is activeEntry's agent.
                if ( waitForDroppingOff.size() > 0 )
                {
                    waitForDroppingOff.stopDelay( activeEntry.agent );
                }
                else if ( moveFromPlatform.size() == 0 && waitForPathEnter.size() == 0 )
                {
                    // When nobody is in waitForDroppingOff, moveFromPlatform or waitForPathEnter,
                    // the finishing event is sent here instead of from hold4, so DroppingOff is
                    // still left for Idle.
                    LiftProcess.fireEvent( LiftEvent.DROPOFF_FINISHED );
                }
                currentState = stateToEnter;
                transition11.start();
                break;
            case history:
                logToDBEnterState( LiftProcess, stateToEnter );
                // currentState holds the last working state entered (Idle, MoveForPickup,
                // PickingUp, MoveForDropoff or DroppingOff) and starts as Idle. It is re-entered
                // as a direct target, so its entry action runs again: a repair during a trip
                // rebuilds the route from the platform's current landing and height and releases
                // platformWait once more.
                enterState( currentState, true );
                break;
            default:
                break;
        }
    }
    
    /**
     * Runs the exit action of one state. A state's outgoing transition is cancelled unless it is
     * the transition now firing; with isFromTransition false, as exitStatesUntil passes, it is
     * always cancelled.
     */
    @MireMexInternalCodegenAPI
    private void exitState( LiftProcess_state xjalStateToExit, Transition exitingVia, boolean isFromTransition )
    {
        switch ( xjalStateToExit )
        {
            case state:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                // Leaving the composite by a transition first exits the active working state chain
                // up to state, so exit actions such as MoveForDropoff's motion release still run
                // when a failure strikes mid-ride.
                if ( isFromTransition )
                {
                    exitStatesUntil( xjalStateToExit );
                }
                if ( !isFromTransition || exitingVia != transition5 )
                {
                    transition5.cancel();
                }
                break;
            case Failed:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition4 )
                {
                    transition4.cancel();
                }
                // Undoes Failed's entry: the platform gets its lifting speed back and the five
                // holds reopen, so both chains continue from where they were stopped.
                if ( activeLoad != null )
                {
                    activeLoad.unfreeze();
                }
                hold.unblock();
                hold1.unblock();
                hold2.unblock();
                hold3.unblock();
                hold4.unblock();
                break;
            case Idle:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition )
                {
                    transition.cancel();
                }
                break;
            case MoveForPickup:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition2 )
                {
                    transition2.cancel();
                }
                break;
            case PickingUp:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition1 )
                {
                    transition1.cancel();
                }
                break;
            case MoveForDropoff:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition3 )
                {
                    transition3.cancel();
                }
                // Clears the rider's lift motion and marks its entry active. This runs on every
                // exit from MoveForDropoff, including the one caused by a failure, and is repeated
                // in reverse when history re-enters the state.
                movementController.onAgentDeparted( activeEntry.agent );
                break;
            case DroppingOff:
                logToDBExitState( LiftProcess, xjalStateToExit );
                logToDB( LiftProcess, exitingVia, xjalStateToExit );
                if ( !isFromTransition || exitingVia != transition11 )
                {
                    transition11.cancel();
                }
                break;
            default:
                break;
        }
    }
    
    @MireMexInternalCodegenAPI
    private void exitStatesUntil( LiftProcess_state lowestNeedToExit )
    {
        // Starts at the deepest active state and walks upward; lowestNeedToExit itself is not
        // exited here, the caller exits it.
        LiftProcess_state lowest = ( LiftProcess_state )LiftProcess.getActiveSimpleState();
        // Example: with MoveForPickup active and state as target, the loop exits MoveForPickup
        // once, moves up to state and stops.
        while ( lowest != lowestNeedToExit )
        {
            exitState( lowest, null, false );
            lowest = ( LiftProcess_state )lowest.getContainerState();
        }
    }
    
    @MireMexInternalCodegenAPI
    @Override
    public String getNameOf( TransitionCondition transition )
    {
        // Identity check against the single condition transition; any other one goes to the
        // superclass.
        if ( transition == this.transition )
        {
            return "transition";
        }
        return super.getNameOf( transition );
    }
    
    @MireMexInternalCodegenAPI
    @Override
    public Statechart getStatechartOf( TransitionCondition transition )
    {
        if ( transition == this.transition )
        {
            return LiftProcess;
        }
        return super.getStatechartOf( transition );
    }

    
    /**
     * Fires Idle to MoveForPickup: exit Idle first, which keeps this transition since it is the
     * one firing, then enter MoveForPickup, whose entry builds the pickup route.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void executeActionOf( TransitionCondition transition )
    {
        //*** from the state Idle to the state MoveForPickup - transition ***
        if ( transition == this.transition )
        {
            //Exit source state
            exitState( Idle, transition, true );
            
            //Enter target state
            enterState( MoveForPickup, true );
            return;
        }
        super.executeActionOf( transition );
    }
    
    /**
     * The guard of Idle's exit. activeEntry is set when an agent enters waitForPickingUp and
     * activeLoad when the platform leaves platformSource, so the lift starts a trip only once both
     * an agent and the platform exist.
     */
    @MireMexInternalCodegenAPI
    @Override
    public boolean testConditionOf( TransitionCondition transition )
    {
        if ( transition == this.transition )
        {
            return activeEntry != null && activeLoad != null;
        }
        return super.testConditionOf( transition );
    }

    //Overload getNameOf method for transitions TransitionMessage
    @MireMexInternalCodegenAPI
    @Override
    public String getNameOf( TransitionMessage transition )
    {
        // Names are resolved by identity against the six message transitions; others go to the
        // superclass.
        if ( transition == this.transition5 )
        {
            return "transition5";
        }
        if ( transition == this.transition4 )
        {
            return "transition4";
        }
        if ( transition == this.transition2 )
        {
            return "transition2";
        }
        if ( transition == this.transition1 )
        {
            return "transition1";
        }
        if ( transition == this.transition3 )
        {
            return "transition3";
        }
        if ( transition == this.transition11 )
        {
            return "transition11";
        }
        return super.getNameOf( transition );
    }

    //Overload getStatechartOf method for transitions TransitionMessage
    @MireMexInternalCodegenAPI
    @Override
    public Statechart getStatechartOf( TransitionMessage transition )
    {
        // All six message transitions belong to LiftProcess; unmatched ones are resolved by the
        // superclass.
        if ( transition == this.transition5 )
        {
            return LiftProcess;
        }
        if ( transition == this.transition4 )
        {
            return LiftProcess;
        }
        if ( transition == this.transition2 )
        {
            return LiftProcess;
        }
        if ( transition == this.transition1 )
        {
            return LiftProcess;
        }
        if ( transition == this.transition3 )
        {
            return LiftProcess;
        }
        if ( transition == this.transition11 )
        {
            return LiftProcess;
        }
        return super.getStatechartOf( transition );
    }

    //executeActionOf which implements logic and moving from a statechart - TransitionMessage
    @MireMexInternalCodegenAPI
    @Override
    public void executeActionOf( TransitionMessage transition, Object message )
    {
        //*** from the state state to the state Failed - transition5 ***
        if ( transition == this.transition5 )
        {
            //Exit source state
            exitState( state, transition, true );
            
            //Enter target state
            enterState( Failed, true );
            return;
        }
        //*** from the state Failed to the history state - transition4 ***
        else if ( transition == this.transition4 )
        {
            //Exit source state
            exitState( Failed, transition, true );
            
            //Enter target state
            enterState( state, false );
            // The call before enters state as an indirect target, which re-arms FAIL without
            // defaulting to Idle; history then resumes the remembered working state.
            enterState( history, true );
            return;
        }
        //*** from the state MoveForPickup to the state PickingUp - transition2 ***
        else if ( transition == this.transition2 )
        {
            //Exit source state
            exitState( MoveForPickup, transition, true );
            
            LiftEvent msg = ( LiftEvent )message;
            
            // Runs after MoveForPickup's exit and before PickingUp's entry. After the arrival the
            // platform's current landing is the entry landing, so that lift is told the pickup
            // starts.
            notifyPickupStarted( activeEntry.agent );
            //Enter target state
            enterState( PickingUp, true );
            return;
        }
        //*** from the state PickingUp to the state MoveForDropoff - transition1 ***
        else if ( transition == this.transition1 )
        {
            //Exit source state
            exitState( PickingUp, transition, true );
            
            //Enter target state
            enterState( MoveForDropoff, true );
            return;
        }
        //*** from the state MoveForDropoff to the state DroppingOff - transition3 ***
        else if ( transition == this.transition3 )
        {
            //Exit source state
            exitState( MoveForDropoff, transition, true );
            
            //Enter target state
            enterState( DroppingOff, true );
            return;
        }
        //*** from the state DroppingOff to the state Idle - transition11 ***
        else if ( transition == this.transition11 )
        {
            //Exit source state
            exitState( DroppingOff, transition, true );
            
            LiftEvent msg = ( LiftEvent )message;
            
            // The lift told is the one at the platform's current landing, which is the exit
            // landing after the dropoff trip.
            notifyDropoffFinished( activeEntry.agent );
            // Clearing activeEntry before Idle is entered keeps Idle's condition from firing for
            // the agent just served; the next agent sets it when it reaches waitForPickingUp.
            activeEntry = null;
            // Reopens the gate behind the queue so the next waiting agent can move toward the
            // restricted area and waitForPickingUp.
            queueBlocker.unblock();
            //Enter target state
            enterState( Idle, true );
            return;
        }
        super.executeActionOf( transition, message );
    }

    /**
     * Each message transition accepts only a LiftEvent equal to its single trigger. Anything else,
     * including other message types forwarded by onReceive, is rejected by the instanceof check
     * and never reaches the cast.
     */
    @MireMexInternalCodegenAPI
    @Override
    public boolean testMessageOf( TransitionMessage transition, Object message )
    {
        //*** from the state state to the state Failed - transition5 ***
        if ( transition == this.transition5 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.FAIL ) );
        }
        //*** from the state Failed to the history state - transition4 ***
        else if ( transition == this.transition4 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.REPAIR ) );
        }
        //*** from the state MoveForPickup to the state PickingUp - transition2 ***
        else if ( transition == this.transition2 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.ARRIVE_FOR_PICKUP ) );
        }
        //*** from the state PickingUp to the state MoveForDropoff - transition1 ***
        else if ( transition == this.transition1 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.PICKUP_FINISHED ) );
        }
        //*** from the state MoveForDropoff to the state DroppingOff - transition3 ***
        else if ( transition == this.transition3 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.ARRIVE_FOR_DROPOFF ) );
        }
        //*** from the state DroppingOff to the state Idle - transition11 ***
        else if ( transition == this.transition11 )
        {
            if ( ! ( message instanceof LiftEvent ) )
            {
                return false;
            }
            
            //transition Guard
            return ( ( ( LiftEvent )message ).equals( LiftEvent.DROPOFF_FINISHED ) );
        }
        return super.testMessageOf( transition, message );
    }
    
    /**
     * Maps each embedded block to its field name by identity; agents not held in these fields fall
     * through to the superclass.
     */
    @Override
    public String getNameOf( Agent agent )
    {
        if ( agent == platformWait )
        {
            return "platformWait";
        }
        if ( agent == movePlatform )
        {
            return "movePlatform";
        }
        if ( agent == hasMovements )
        {
            return "hasMovements";
        }
        if ( agent == platformSource )
        {
            return "platformSource";
        }
        if ( agent == enter )
        {
            return "enter";
        }
        if ( agent == queue )
        {
            return "queue";
        }
        if ( agent == waitForDroppingOff )
        {
            return "waitForDroppingOff";
        }
        if ( agent == exit )
        {
            return "exit";
        }
        if ( agent == selectOutput )
        {
            return "selectOutput";
        }
        if ( agent == conveyorEnter )
        {
            return "conveyorEnter";
        }
        if ( agent == selectOutput2 )
        {
            return "selectOutput2";
        }
        if ( agent == conveyorExit )
        {
            return "conveyorExit";
        }
        if ( agent == moveToPlatform )
        {
            return "moveToPlatform";
        }
        if ( agent == moveFromPlatform )
        {
            return "moveFromPlatform";
        }
        if ( agent == jumpToSource )
        {
            return "jumpToSource";
        }
        if ( agent == waitForPickingUp )
        {
            return "waitForPickingUp";
        }
        if ( agent == jumpToTarget )
        {
            return "jumpToTarget";
        }
        if ( agent == restrictedAreaStart )
        {
            return "restrictedAreaStart";
        }
        if ( agent == restrictedAreaEnd )
        {
            return "restrictedAreaEnd";
        }
        if ( agent == waitForPathEnter )
        {
            return "waitForPathEnter";
        }
        if ( agent == hold )
        {
            return "hold";
        }
        if ( agent == hold1 )
        {
            return "hold1";
        }
        if ( agent == hold2 )
        {
            return "hold2";
        }
        if ( agent == wa1 )
        {
            return "wa1";
        }
        if ( agent == hold3 )
        {
            return "hold3";
        }
        if ( agent == hold4 )
        {
            return "hold4";
        }
        if ( agent == queueBlocker )
        {
            return "queueBlocker";
        }
        return super.getNameOf( agent );
    }
    
    /**
     * No per-block animation settings; everything is left to the superclass.
     */
    @Override
    public AgentAnimationSettings getAnimationSettingsOf( Agent agent )
    {
        return super.getAnimationSettingsOf( agent );
    }
    
    @Override
    public String getNameOf( AgentList<?> list )
    {
        return super.getNameOf( list );
    }
    
    @Override
    public AgentAnimationSettings getAnimationSettingsOf( AgentList<?> list )
    {
        return super.getAnimationSettingsOf( list );
    }
    
    
    /**
     * Manual delay where the platform agent parks between trips; entering MoveForPickup or
     * MoveForDropoff releases it with stopDelayForAll.
     */
    public Delay<Agent> platformWait;
    /**
     * Moves the platform along the current route segment at the load's speed, capped by the
     * lifting speed; each segment end advances the route.
     */
    public MoveTo_xjal<Agent> movePlatform;
    /**
     * Sends the platform back into movePlatform while the route has segments; otherwise it reports
     * the arrival and returns the platform to platformWait.
     */
    public SelectOutput<Agent> hasMovements;
    /**
     * Creates the single platform agent when build calls inject; activeLoad is created as that
     * agent leaves.
     */
    public Source<Agent> platformSource;
    /**
     * Entry point for agents handed in by takeAgent; its output goes straight into queue.
     */
    public Enter<T> enter;
    /**
     * Holds agents waiting for the lift, ordered by the lift's selection mode.
     */
    public Queue<T> queue;
    /**
     * Manual delay where the rider waits on the platform until DroppingOff's entry releases it.
     */
    public Delay<Agent> waitForDroppingOff;
    /**
     * Last block of the agent chain; its exit callback returns the agent to the flowchart that
     * handed it in.
     */
    public Exit<Agent> exit;
    /**
     * After dropoff, sends agents with a conveyor offset to conveyorEnter and all others straight
     * to restrictedAreaEnd.
     */
    public SelectOutput<Agent> selectOutput;
    public ConveyorEnter_xjal<Agent> conveyorEnter;
    /**
     * At pickup, sends conveyed material items through conveyorExit and all others straight to
     * jumpToSource.
     */
    public SelectOutput<T> selectOutput2;
    public ConveyorExit<T> conveyorExit;
    /**
     * Timed move from the pickup point onto the platform; its destination is currentPosition.
     */
    public MoveTo<Agent> moveToPlatform;
    /**
     * Timed move from the platform to the exit point of the served agent's entry.
     */
    public MoveTo<Agent> moveFromPlatform;
    /**
     * Zero-time step that detaches the agent from its network and places it in the platform's
     * space.
     */
    public PlainTransfer<Agent> jumpToSource;
    /**
     * Manual delay where the agent to be served waits for the platform; entering it claims
     * activeEntry.
     */
    public Delay<Agent> waitForPickingUp;
    /**
     * Zero-time step that places the rider at its unloading position before moveFromPlatform.
     */
    public PlainTransfer<Agent> jumpToTarget;
    /**
     * Capacity 1, so at most one agent is between pickup and dropoff at a time.
     */
    public RestrictedAreaStart<Agent> restrictedAreaStart;
    public RestrictedAreaEnd<Agent> restrictedAreaEnd;
    /**
     * Zero-second delay between moveFromPlatform and selectOutput.
     */
    public Delay<Agent> waitForPathEnter;
    /**
     * hold, hold1, hold2, hold3 and hold4 stay open except in Failed, whose entry blocks them;
     * hold3 and hold4 also send the finishing events.
     */
    public Hold<Agent> hold;
    public Hold<Agent> hold1;
    public Hold<Agent> hold2;
    /**
     * Zero-second delay between moveToPlatform and hold3.
     */
    public Delay<Agent> wa1;
    public Hold<Agent> hold3;
    public Hold<Agent> hold4;
    /**
     * Self-blocking gate after the queue, reopened only when a dropoff finishes.
     */
    public Hold<Agent> queueBlocker;
    
    
    /**
     * Creates embedded object platformWait
     */
    @MireMexInternalCodegenAPI
    protected Delay<Agent> instantiate_platformWait_xjal()
    {
        // Each embedded block below, except queueBlocker, overrides isLoggingToDB to return false,
        // so these blocks write nothing to the database log.
        return new Delay<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    /**
     * The TableInput argument is not read; every call in doCreate passes null. The same holds for
     * every configure and after method below.
     */
    @MireMexInternalCodegenAPI
    private void configurePlatformWait( Delay<Agent> delay, final TableInput input )
    {
        // Manual type: agents stay until code releases them, here through stopDelayForAll in the
        // entry actions of the two move states.
        delay.type = com.miremex.libraries.processmodeling.Delay.MANUAL;
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterPlatformWait( Delay<Agent> delay, final TableInput input )
    {
    }
    /**
     * Creates embedded object movePlatform
     */
    @MireMexInternalCodegenAPI
    protected MoveTo_xjal<Agent> instantiate_movePlatform_xjal()
    {
        // Instead of a destination, the move is given ready-made IMovement segments from the
        // route, with current and maximum speed in meters per second.
        return new MoveTo_xjal<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            @Override
            public IMovement movement( Agent _xjal_movedAgent )
            {
                return platformMovement( this, _xjal_movedAgent );
            }
            
            @Override
            public double currentSpeed( Agent _xjal_movedAgent )
            {
                return platformSpeed( this, _xjal_movedAgent );
            }
            
            @Override
            @MireMexInternalCodegenAPI
            public SpeedUnits getUnitsForCodeOf_currentSpeed()
            {
                return MPS;
            }
            
            @Override
            public double maxSpeed( Agent agent )
            {
                return platformMaxSpeed( this, agent );
            }
            
            @Override
            @MireMexInternalCodegenAPI
            public SpeedUnits getUnitsForCodeOf_maxSpeed()
            {
                return MPS;
            }
            
            // Each segment end advances the route, so the next pass through hasMovements sees the
            // following segment or an empty route.
            @Override
            public void onTargetReach( Agent agent )
            {
                onPlatformTargetReached( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureMovePlatform( MoveTo_xjal<Agent> moveTo, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterMovePlatform( MoveTo_xjal<Agent> moveTo, final TableInput input )
    {
    }
    /**
     * Creates embedded object hasMovements
     */
    @MireMexInternalCodegenAPI
    protected SelectOutput<Agent> instantiate_hasMovements_xjal()
    {
        // The condition decides whether the platform has another segment to run; leaving by the
        // false branch means the route is used up and triggers the arrival handling.
        return new SelectOutput<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            public boolean condition( Agent agent )
            {
                return canMoveToPlatform( this, agent );
            }
            
            
            public void onExitFalse( Agent agent )
            {
                onArrivedAtLift( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHasMovements( SelectOutput<Agent> selectOutput, final TableInput input )
    {
        // A plain boolean condition rather than a probability, with the choice marked volatile, is
        // the same setting used by the other two SelectOutput blocks.
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    
    @MireMexInternalCodegenAPI
    private void afterHasMovements( SelectOutput<Agent> selectOutput, final TableInput input )
    {
    }
    /**
     * Creates embedded object platformSource
     */
    @MireMexInternalCodegenAPI
    protected Source<Agent> instantiate_platformSource_xjal()
    {
        // onAtExit fires as the platform agent leaves the source, which is where activeLoad is
        // created.
        return new Source<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public void onAtExit( Agent agent )
            {
                startLoad( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configurePlatformSource( Source<Agent> source, final TableInput input )
    {
        // Manual arrivals: agents appear only when inject is called, which build does once with 1,
        // so there is exactly one platform agent.
        source.arrivalType = com.miremex.libraries.processmodeling.Source.MANUAL;
        source.rate = source._rate_DefaultValue_xjal();
        source.firstArrivalMode = source._firstArrivalMode_DefaultValue_xjal();
        source.firstArrivalTime = source._firstArrivalTime_DefaultValue_xjal();
        source.rateSchedule = source._rateSchedule_DefaultValue_xjal();
        source.modifyRate = source._modifyRate_DefaultValue_xjal();
        source.arrivalSchedule = source._arrivalSchedule_DefaultValue_xjal();
        source.setAgentParametersFromDB = source._setAgentParametersFromDB_DefaultValue_xjal();
        source.databaseTable = source._databaseTable_DefaultValue_xjal();
        source.multipleEntitiesPerArrival = source._multipleEntitiesPerArrival_DefaultValue_xjal();
        source.limitArrivals = source._limitArrivals_DefaultValue_xjal();
        source.maxArrivals = source._maxArrivals_DefaultValue_xjal();
        source.locationType = source._locationType_DefaultValue_xjal();
        source.locationXYZInNetwork = source._locationXYZInNetwork_DefaultValue_xjal();
        source.enableCustomStartTime = source._enableCustomStartTime_DefaultValue_xjal();
        source.startTime = source._startTime_DefaultValue_xjal();
        source.addToCustomPopulation = source._addToCustomPopulation_DefaultValue_xjal();
        source.pushProtocol = source._pushProtocol_DefaultValue_xjal();
        source.discardHangingEntities = source._discardHangingEntities_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterPlatformSource( Source<Agent> source, final TableInput input )
    {
    }
    /**
     * Creates embedded object enter
     */
    @MireMexInternalCodegenAPI
    protected Enter<T> instantiate_enter_xjal()
    {
        return new Enter<T>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureEnter( Enter<T> enter, final TableInput input )
    {
        enter.locationType = enter._locationType_DefaultValue_xjal();
        enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
        enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
        enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterEnter( Enter<T> enter, final TableInput input )
    {
    }
    /**
     * Creates embedded object queue
     */
    @MireMexInternalCodegenAPI
    protected Queue<T> instantiate_queue_xjal()
    {
        // Priority and comparison both forward to the lift markup; which of them the queue uses
        // follows queuingMode.
        return new Queue<T>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public double priority( T agent )
            {
                return queuePriority( this, agent );
            }
            
            
            public boolean comparison( T agent1, T agent2 )
            {
                return queueComparison( this, agent1, agent2 );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureQueue( Queue<T> queue, final TableInput input )
    {
        queue.capacity = queue._capacity_DefaultValue_xjal();
        queue.maximumCapacity = true;
        queue.entityLocation = queue._entityLocation_DefaultValue_xjal();
        // The selection mode comes from markup, so markup must be set before doCreate configures
        // the queue; an unsupported mode throws there.
        queue.queuing = queuingMode();
        queue.enableTimeout = queue._enableTimeout_DefaultValue_xjal();
        queue.enablePreemption = queue._enablePreemption_DefaultValue_xjal();
        queue.restoreEntityLocationOnExit = queue._restoreEntityLocationOnExit_DefaultValue_xjal();
        queue.forceStatisticsCollection = queue._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterQueue( Queue<T> queue, final TableInput input )
    {
    }
    /**
     * Creates embedded object waitForDroppingOff
     */
    @MireMexInternalCodegenAPI
    protected Delay<Agent> instantiate_waitForDroppingOff_xjal()
    {
        // Entering only logs the agent; the manual release comes from DroppingOff's entry.
        return new Delay<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public void onEnter( Agent agent, double timeout )
            {
                logWaitingForDropoff( this, agent, timeout );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureWaitForDroppingOff( Delay<Agent> delay, final TableInput input )
    {
        // Manual type: only DroppingOff's entry releases the rider, through stopDelay on
        // activeEntry's agent.
        delay.type = com.miremex.libraries.processmodeling.Delay.MANUAL;
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterWaitForDroppingOff( Delay<Agent> delay, final TableInput input )
    {
    }
    /**
     * Creates embedded object exit
     */
    @MireMexInternalCodegenAPI
    protected Exit<Agent> instantiate_exit_xjal()
    {
        // Leaving the lift hands the agent back to its caller's flowchart and drops its entry.
        return new Exit<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public void onExit( Agent agent )
            {
                releaseAgent( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureExit( Exit<Agent> exit, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterExit( Exit<Agent> exit, final TableInput input )
    {
    }
    /**
     * Creates embedded object selectOutput
     */
    @MireMexInternalCodegenAPI
    protected SelectOutput<Agent> instantiate_selectOutput_xjal()
    {
        // True for agents whose entry computed a conveyor offset, so they re-enter a conveyor at
        // that location.
        return new SelectOutput<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            public boolean condition( Agent agent )
            {
                return hasConveyorLocation( this, agent );
            }
            
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureSelectOutput( SelectOutput<Agent> selectOutput, final TableInput input )
    {
        selectOutput.conditionIsProbabilistic = false;
        selectOutput.choiceIsVolatile = true;
    }
    
    @MireMexInternalCodegenAPI
    private void afterSelectOutput( SelectOutput<Agent> selectOutput, final TableInput input )
    {
    }
    /**
     * Creates embedded object conveyorEnter
     */
    @MireMexInternalCodegenAPI
    protected ConveyorEnter_xjal<Agent> instantiate_conveyorEnter_xjal()
    {
        // The entry location comes from the agent's entry, computed when takeAgent created it.
        return new ConveyorEnter_xjal<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            @Override
            public ILocation location( Agent agent )
            {
                return conveyorLocation( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureConveyorEnter( ConveyorEnter_xjal<Agent> conveyorEnter, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterConveyorEnter( ConveyorEnter_xjal<Agent> conveyorEnter, final TableInput input )
    {
    }
    /**
     * Creates embedded object selectOutput2
     */
    @MireMexInternalCodegenAPI
    protected SelectOutput<T> instantiate_selectOutput2_xjal()
    {
        // True for conveyed material items, which must leave their conveyor through conveyorExit
        // before jumpToSource.
        return new SelectOutput<T>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            public boolean condition( T agent )
            {
                return hasLiftableItem( this, agent );
            }
            
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureSelectOutput2( SelectOutput<T> selectOutput2, final TableInput input )
    {
        selectOutput2.conditionIsProbabilistic = false;
        selectOutput2.choiceIsVolatile = true;
    }
    
    @MireMexInternalCodegenAPI
    private void afterSelectOutput2( SelectOutput<T> selectOutput2, final TableInput input )
    {
    }
    /**
     * Creates embedded object conveyorExit
     */
    @MireMexInternalCodegenAPI
    protected ConveyorExit<T> instantiate_conveyorExit_xjal()
    {
        return new ConveyorExit<T>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureConveyorExit( ConveyorExit<T> conveyorExit, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterConveyorExit( ConveyorExit<T> conveyorExit, final TableInput input )
    {
    }
    /**
     * Creates embedded object moveToPlatform
     */
    @MireMexInternalCodegenAPI
    protected MoveTo<Agent> instantiate_moveToPlatform_xjal()
    {
        // Destination is currentPosition, set by jumpToSource immediately before; the trip takes
        // the lift's picking-up time, in seconds.
        return new MoveTo<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public double destinationX( Agent agent )
            {
                return platformX( this, agent );
            }
            
            
            public double destinationY( Agent agent )
            {
                return platformY( this, agent );
            }
            
            
            public double destinationZ( Agent agent )
            {
                return platformZ( this, agent );
            }
            
            
            // MOVE_TRIP_TIME means the move lasts tripTime rather than following a speed.
            public com.miremex.libraries.processmodeling.MoveTo.MovementType movementType( Agent agent )
            {
                return tripMovementType( this, agent );
            }
            
            @Override
            public double tripTime( Agent agent )
            {
                return pickupTripTime( this, agent );
            }
            
            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_tripTime()
            {
                return SECOND;
            }
            
            
            // Entry logs and schedules the trailer events; exit tidies up a tugger's trailers.
            public void onEnter( Agent agent )
            {
                logMoveToPlatform( this, agent );
            }
            
            
            public void onExit( Agent agent )
            {
                finishMoveToPlatform( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureMoveToPlatform( MoveTo<Agent> moveToPlatform, final TableInput input )
    {
        moveToPlatform.mode = moveToPlatform._mode_DefaultValue_xjal();
        // Moves in a straight line to an XYZ point instead of a network destination.
        moveToPlatform.destinationType = com.miremex.libraries.processmodeling.MoveTo.DEST_XYZ;
        moveToPlatform.destinationInNetwork = moveToPlatform._destinationInNetwork_DefaultValue_xjal();
        moveToPlatform.useOffsets = moveToPlatform._useOffsets_DefaultValue_xjal();
        moveToPlatform.straightMovement = true;
        moveToPlatform.destinationUseRotation = moveToPlatform._destinationUseRotation_DefaultValue_xjal();
        moveToPlatform.restoreSpeedOnArrival = moveToPlatform._restoreSpeedOnArrival_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterMoveToPlatform( MoveTo<Agent> moveToPlatform, final TableInput input )
    {
    }
    /**
     * Creates embedded object moveFromPlatform
     */
    @MireMexInternalCodegenAPI
    protected MoveTo<Agent> instantiate_moveFromPlatform_xjal()
    {
        // Destination is the served agent's exit point at topZ; the trip takes the lift's
        // dropping-off time, in seconds.
        return new MoveTo<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public double destinationX( Agent agent )
            {
                return activeX( this, agent );
            }
            
            
            public double destinationY( Agent agent )
            {
                return activeY( this, agent );
            }
            
            
            public double destinationZ( Agent agent )
            {
                return activeZ( this, agent );
            }
            
            
            public com.miremex.libraries.processmodeling.MoveTo.MovementType movementType( Agent agent )
            {
                return dropoffMovementType( this, agent );
            }
            
            @Override
            public double tripTime( Agent agent )
            {
                return dropoffTripTime( this, agent );
            }
            
            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_tripTime()
            {
                return SECOND;
            }
            
            
            public void onEnter( Agent agent )
            {
                logMoveFromPlatform( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureMoveFromPlatform( MoveTo<Agent> moveFromPlatform, final TableInput input )
    {
        moveFromPlatform.mode = moveFromPlatform._mode_DefaultValue_xjal();
        moveFromPlatform.destinationType = com.miremex.libraries.processmodeling.MoveTo.DEST_XYZ;
        moveFromPlatform.destinationInNetwork = moveFromPlatform._destinationInNetwork_DefaultValue_xjal();
        moveFromPlatform.useOffsets = moveFromPlatform._useOffsets_DefaultValue_xjal();
        moveFromPlatform.straightMovement = true;
        // Unlike moveToPlatform, this move also uses the destination rotation.
        moveFromPlatform.destinationUseRotation = true;
        moveFromPlatform.restoreSpeedOnArrival = moveFromPlatform._restoreSpeedOnArrival_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterMoveFromPlatform( MoveTo<Agent> moveFromPlatform, final TableInput input )
    {
    }
    /**
     * Creates embedded object jumpToSource
     */
    @MireMexInternalCodegenAPI
    protected PlainTransfer<Agent> instantiate_jumpToSource_xjal()
    {
        return new PlainTransfer<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Runs on entry, before the agent is moved on, so currentPosition is ready when
            // moveToPlatform asks for its destination.
            public void onEnter( Agent agent )
            {
                moveToSource( this, agent );
            }
            
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureJumpToSource( PlainTransfer<Agent> jumpToSource, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterJumpToSource( PlainTransfer<Agent> jumpToSource, final TableInput input )
    {
    }
    /**
     * Creates embedded object waitForPickingUp
     */
    @MireMexInternalCodegenAPI
    protected Delay<Agent> instantiate_waitForPickingUp_xjal()
    {
        // Entering claims the agent as activeEntry, which can start a trip from Idle.
        return new Delay<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            public void onEnter( Agent agent, double timeout )
            {
                logWaitForPickup( this, agent, timeout );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureWaitForPickingUp( Delay<Agent> delay, final TableInput input )
    {
        // Manual type: the agent leaves only when PickingUp's entry calls stopDelay for it.
        delay.type = com.miremex.libraries.processmodeling.Delay.MANUAL;
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterWaitForPickingUp( Delay<Agent> delay, final TableInput input )
    {
    }
    /**
     * Creates embedded object jumpToTarget
     */
    @MireMexInternalCodegenAPI
    protected PlainTransfer<Agent> instantiate_jumpToTarget_xjal()
    {
        return new PlainTransfer<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Places the rider at its unloading position before moveFromPlatform starts.
            public void onEnter( Agent agent )
            {
                moveToTarget( this, agent );
            }
            
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureJumpToTarget( PlainTransfer<Agent> jumpToTarget, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterJumpToTarget( PlainTransfer<Agent> jumpToTarget, final TableInput input )
    {
    }
    /**
     * Creates embedded object restrictedAreaStart
     */
    @MireMexInternalCodegenAPI
    protected RestrictedAreaStart<Agent> instantiate_restrictedAreaStart_xjal()
    {
        return new RestrictedAreaStart<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureRestrictedAreaStart( RestrictedAreaStart<Agent> restrictedAreaStart, final TableInput input )
    {
        // One agent at a time between pickup and dropoff; remove frees this slot through
        // entityExited.
        restrictedAreaStart.capacity = 1;
    }
    
    @MireMexInternalCodegenAPI
    private void afterRestrictedAreaStart( RestrictedAreaStart<Agent> restrictedAreaStart, final TableInput input )
    {
    }
    /**
     * Creates embedded object restrictedAreaEnd
     */
    @MireMexInternalCodegenAPI
    protected RestrictedAreaEnd<Agent> instantiate_restrictedAreaEnd_xjal()
    {
        return new RestrictedAreaEnd<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Ties this end to restrictedAreaStart, so agents passing here free that area's slot.
            public RestrictedAreaStart restrictedAreaStart()
            {
                return areaStart( this );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureRestrictedAreaEnd( RestrictedAreaEnd<Agent> restrictedAreaEnd, final TableInput input )
    {
    }
    
    @MireMexInternalCodegenAPI
    private void afterRestrictedAreaEnd( RestrictedAreaEnd<Agent> restrictedAreaEnd, final TableInput input )
    {
    }
    /**
     * Creates embedded object waitForPathEnter
     */
    @MireMexInternalCodegenAPI
    protected Delay<Agent> instantiate_waitForPathEnter_xjal()
    {
        return new Delay<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Zero seconds, so agents leave at the same model time they entered.
            public double delayTime( Agent agent )
            {
                return pathEnterDelay( this, agent );
            }
            
            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime()
            {
                return SECOND;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureWaitForPathEnter( Delay<Agent> delay, final TableInput input )
    {
        delay.type = delay._type_DefaultValue_xjal();
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterWaitForPathEnter( Delay<Agent> delay, final TableInput input )
    {
    }
    /**
     * Creates embedded object hold
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_hold_xjal()
    {
        // The plain holds keep default settings; only Failed's entry and exit change them.
        return new Hold<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHold( Hold<Agent> hold, final TableInput input )
    {
        hold.mode = hold._mode_DefaultValue_xjal();
        hold.nEntitiesForSelfBlock = hold._nEntitiesForSelfBlock_DefaultValue_xjal();
        hold.initiallyBlocked = hold._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterHold( Hold<Agent> hold, final TableInput input )
    {
    }
    /**
     * Creates embedded object hold1
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_hold1_xjal()
    {
        return new Hold<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHold1( Hold<Agent> hold1, final TableInput input )
    {
        hold1.mode = hold1._mode_DefaultValue_xjal();
        hold1.nEntitiesForSelfBlock = hold1._nEntitiesForSelfBlock_DefaultValue_xjal();
        hold1.initiallyBlocked = hold1._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterHold1( Hold<Agent> hold1, final TableInput input )
    {
    }
    /**
     * Creates embedded object hold2
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_hold2_xjal()
    {
        return new Hold<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHold2( Hold<Agent> hold2, final TableInput input )
    {
        hold2.mode = hold2._mode_DefaultValue_xjal();
        hold2.nEntitiesForSelfBlock = hold2._nEntitiesForSelfBlock_DefaultValue_xjal();
        hold2.initiallyBlocked = hold2._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterHold2( Hold<Agent> hold2, final TableInput input )
    {
    }
    /**
     * Creates embedded object wa1
     */
    @MireMexInternalCodegenAPI
    protected Delay<Agent> instantiate_wa1_xjal()
    {
        return new Delay<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Zero seconds, so the rider passes to hold3 at the same model time it arrived.
            public double delayTime( Agent agent )
            {
                return wa1Delay( this, agent );
            }
            
            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime()
            {
                return SECOND;
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureWa1( Delay<Agent> delay, final TableInput input )
    {
        delay.type = delay._type_DefaultValue_xjal();
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = delay._maximumCapacity_DefaultValue_xjal();
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterWa1( Delay<Agent> delay, final TableInput input )
    {
    }
    /**
     * Creates embedded object hold3
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_hold3_xjal()
    {
        return new Hold<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Entering hold3 means the rider has reached the platform, so the pickup is reported
            // as finished.
            public void onEnter( Agent agent )
            {
                finishPickup( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHold3( Hold<Agent> hold3, final TableInput input )
    {
        hold3.mode = hold3._mode_DefaultValue_xjal();
        hold3.nEntitiesForSelfBlock = hold3._nEntitiesForSelfBlock_DefaultValue_xjal();
        hold3.initiallyBlocked = hold3._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterHold3( Hold<Agent> hold3, final TableInput input )
    {
    }
    /**
     * Creates embedded object hold4
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_hold4_xjal()
    {
        return new Hold<Agent>( getEngine(), this, null ){
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType type )
            {
                return false;
            }
            
            
            // Entering hold4 means the rider has passed the restricted area's end, so the dropoff
            // is reported as finished.
            public void onEnter( Agent agent )
            {
                finishDropoff( this, agent );
            }
        };
    }
    
    @MireMexInternalCodegenAPI
    private void configureHold4( Hold<Agent> hold4, final TableInput input )
    {
        hold4.mode = hold4._mode_DefaultValue_xjal();
        hold4.nEntitiesForSelfBlock = hold4._nEntitiesForSelfBlock_DefaultValue_xjal();
        hold4.initiallyBlocked = hold4._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterHold4( Hold<Agent> hold4, final TableInput input )
    {
    }
    /**
     * Creates embedded object queueBlocker
     */
    @MireMexInternalCodegenAPI
    protected Hold<Agent> instantiate_queueBlocker_xjal()
    {
        // Unlike the other blocks, this one keeps the inherited database logging behaviour.
        return new Hold<Agent>( getEngine(), this, null );
    }
    
    @MireMexInternalCodegenAPI
    private void configureQueueBlocker( Hold<Agent> queueBlocker, final TableInput input )
    {
        // Closes itself after its configured number of entries; only the action of the
        // dropoff-finished transition reopens it, so agents pass the queue in step with completed
        // dropoffs.
        queueBlocker.mode = com.miremex.libraries.processmodeling.Hold.BLOCK_AFTER_N_ENTITIES;
        queueBlocker.nEntitiesForSelfBlock = queueBlocker._nEntitiesForSelfBlock_DefaultValue_xjal();
        queueBlocker.initiallyBlocked = queueBlocker._initiallyBlocked_DefaultValue_xjal();
    }
    
    @MireMexInternalCodegenAPI
    private void afterQueueBlocker( Hold<Agent> queueBlocker, final TableInput input )
    {
    }
    
    
    // Custom Code
    
    private IMovement platformMovement( MoveTo_xjal<Agent> moveTo, Agent movedAgent )
    {
        // The segment in hand; after each onTargetReach the finished one is gone, so the next call
        // returns the following segment.
        return activeLoad.route.currentMovement();
    }
    
    
    /**
     * Zero while the load is frozen, which is how Failed stops the platform in the middle of a
     * segment.
     */
    private double platformSpeed( MoveTo_xjal<Agent> moveTo, Agent movedAgent )
    {
        return activeLoad.speed( MPS );
    }
    
    /**
     * The lifting speed caps the move; it also drops to zero while frozen.
     */
    private double platformMaxSpeed( MoveTo_xjal<Agent> moveTo, Agent movedAgent )
    {
        return activeLoad.liftingSpeed( MPS );
    }
    
    
    private void onPlatformTargetReached( MoveTo_xjal<Agent> moveTo, Agent agent )
    {
        // Moves the platform to the end of the finished segment and, if one follows, to the start
        // of the next.
        activeLoad.route.advanceSegment();
    }

    /**
     * Movement listener for riders: speed reads come from the platform, speed writes are refused,
     * and each movement start snaps the rider onto the platform.
     */
    private class LiftMovementController implements AgentMovementListener
    {
        private static final long serialVersionUID = 1L;
        
        @Override
        public void onAgentArrived( Agent agent )
        {
            // Replaces the rider's motion with lift data, so its movement callbacks go to this
            // controller while the platform carries it.
            MovingEntityDelegate.getDelegate( agent ).setMotion( new LiftMovementData( agent ) );
        }

        @Override
        public void onAgentDeparted( Agent agent )
        {
            // The typed null selects the setMotion overload that clears the motion; the entry is
            // then marked active, which hasEntry reports.
            MovingEntityDelegate.getDelegate( agent ).setMotion( ( TransporterMovementController )null );
            AgentLiftEntry entry = entriesByAgent.get( agent );
            if ( entry != null )
            {
                entry.setActive( true );
            }
        }
        
        private double speedOf( Agent agent, SpeedUnits units )
        {
            // The rider's own speed is ignored; the answer is the platform agent's speed in the
            // requested units.
            return activeLoad.agent.getSpeed( units );
        }

        private void setSpeedFor( Agent agent, double value, SpeedUnits units )
        {
            // Riders cannot change speed; the request is reported as an error on the lift markup
            // and no speed changes.
            markup.error( "Can't change speed for agent being moved by lift" );
        }
        
        private void placeAgent( Agent agent )
        {
            // The stored load position is copied, so changing z here leaves the load's own
            // Position untouched.
            final Position position = activeLoad.getPosition().clone();
            // x, y and rotation come from the stored position, z from the platform agent's current
            // height.
            position.z = activeLoad.agent.getZ();
            agent.setXYZ( position.x, position.y, position.z );
            if ( agent.isAutomaticHorizontalRotation() )
            {
                agent.setInternalRotation( position.rotation );
            }
            // Automatic vertical rotation is reset to level while riding.
            if ( agent.isAutomaticVerticalRotation() )
            {
                agent.setVerticalRotation( 0 );
            }
            TransporterExtension transporterExt = TransporterExtension.tryExt( agent );
            // A tugger's trailers are re-placed after the tugger itself has moved.
            if ( TuggerUtils.hasTrailers( transporterExt ) )
            {
                transporterExt.getTrailers().forEach( trailer ->
                    ((TrailerDelegate)trailer.ext( TrailerDelegate.class )).updatePosition()
                );
            }
        }
    }

    /**
     * Motion data attached to a rider; its speed and start callbacks go to movementController, the
     * remaining callbacks do nothing, and the distance reported is always zero.
     */
    private class LiftMovementData implements ITransporterMovementData
    {
        private static final long serialVersionUID = 1L;
        
        @MireMexCustomSerialization
        private final transient Agent agent;
        
        private LiftMovementData( Agent agent )
        {
            this.agent = agent;
        }

        @Override
        public AgentMovementListener getListener()
        {
            // Returns the controller's single listener, shared by every rider.
            return movementController;
        }

        @Override
        public double getSpeed( SpeedUnits units )
        {
            return movementController.speedOf( agent, units );
        }

        @Override
        public void setSpeed( double value, SpeedUnits units )
        {
            movementController.setSpeedFor( agent, value, units );
        }

        @Override
        public void onMovementStart()
        {
            movementController.placeAgent( agent );
        }
        
        @Override
        public void onArrival()
        {
        }

        @Override
        public void onMovementStop()
        {
        }

        @Override
        public void onTargetReached()
        {
        }

        @Override
        public double getDistance( LengthUnits units )
        {
            return 0;
        }
        
        @Override
        public void onTransporterStateChanged()
        {
        }
        
        public TransporterExtension getTransporterExt()
        {
            return TransporterExtension.ext( agent );
        }

        public IIntersectableShape getBoundingShape()
        {
            return BoundingShapeDelegate.get( agent ).getShape();
        }

        public IRouteLocation getTrailerLocation( TrailerDelegate trailerData )
        {
            // A trailer's location is its current position on the rider's level.
            return new XYZRouteLocation( agent.getLevel(), trailerData.getAgent().getPosition() );
        }

        // Remaining length of the current segment plus all following segments
        double pathLength()
        {
            IMovement current = activeLoad.route.currentMovement();
            // Example: with segments of 4, 3 and 2 m and 1.5 m left on the first, the loop starts
            // at index 1 and returns 1.5 + 3 + 2 = 6.5 m.
            double length = movePlatform.distanceLeft( current );
            final List< Pair< LiftLanding, PlainMovement > > segments = activeLoad.route.segments;
            for ( int i = 1; i < segments.size(); i++ )
            {
                length += segments.get( i ).getSecond().distance( METER );
            }
            return length;
        }
    }
    
    private boolean canMoveToPlatform( SelectOutput<Agent> selectOutput, Agent agent )
    {
        // The route is set before platformWait releases the platform and cleared only after this
        // test fails, so it is present at every test.
        return activeLoad.route.hasSegments();
    }

    private void onArrivedAtLift( SelectOutput<Agent> selectOutput, Agent agent )
    {
        // Dropped before the event so a later trip always starts with a new route from its state's
        // entry.
        activeLoad.route = null;
        // The matching arrival event goes out for the trip in progress; any other active state
        // throws, since the platform leaves platformWait only on entering one of the two move
        // states.
        if ( LiftProcess.isStateActive( MoveForPickup ) )
        {
            LiftProcess.fireEvent( LiftEvent.ARRIVE_FOR_PICKUP );
        }
        else if ( LiftProcess.isStateActive( MoveForDropoff ) )
        {
            LiftProcess.fireEvent( LiftEvent.ARRIVE_FOR_DROPOFF );
        }
        else
        {
            throw new RuntimeException();
        }
    }

    private void startLoad( Source<Agent> source, Agent load )
    {
        if ( activeLoad != null )
        {
            new RuntimeException();
        }
        // The platform starts at the landing of markup itself, which build has checked is the main
        // landing; initLandings must already have filled landingByLift.
        activeLoad = new LiftLoad( load, landingByLift.get( markup ) );
        // Lets Idle's condition fire if an agent is already waiting in waitForPickingUp.
        LiftProcess.onChange();
    }
    
    /**
     * Triggers of LiftProcess, one per message transition.
     */
    private enum LiftEvent
    {
        FAIL,
        REPAIR,
        ARRIVE_FOR_PICKUP,
        ARRIVE_FOR_DROPOFF,
        PICKUP_FINISHED,
        DROPOFF_FINISHED;
    }
    
    private double queuePriority( Queue<T> queue, T agent )
    {
        // Queue priority is whatever the lift markup assigns to the agent.
        return markup.priority( agent );
    }

    private boolean queueComparison( Queue<T> queue, T agent1, T agent2 )
    {
        return markup.comparison( agent1, agent2 );
    }

    private void logWaitingForDropoff( Delay<Agent> delay, Agent agent, double timeout )
    {
        MHLLogger.debug(
            LiftController_xjal.class,
            this,
            "Waiting for dropping off {lift=%s, agentId=%s}",
            markup.getName(),
            agent.getId() );
    }

    private void releaseAgent( Exit<Agent> exit, Agent agent )
    {
        TransporterExtension transExt = TransporterExtension.tryExt( agent );
        if ( transExt != null )
        {
            transExt.setLift( ( Lift<?> )null );
        }
        // The entry must still exist here. Removing it and passing the agent to the entry's
        // flowchart enter block returns the agent to the caller that handed it in.
        entriesByAgent.remove( agent ).flowchart.enter.take( agent );
    }

    private boolean hasConveyorLocation( SelectOutput<Agent> selectOutput, Agent agent )
    {
        // Only entries created for conveyed material items carry a conveyor offset.
        return entriesByAgent.get( agent ).conveyorOffset != null;
    }

    private ILocation conveyorLocation( ConveyorEnter_xjal<Agent> conveyorEnter, Agent agent )
    {
        return entriesByAgent.get( agent ).conveyorOffset;
    }

    private boolean hasLiftableItem( SelectOutput<T> selectOutput, T agent )
    {
        // Only material items a Convey block conveys pass through conveyorExit. Everything else
        // goes directly to jumpToSource.
        return MaterialItemExtension.tryExt( agent ) != null && MaterialItemExtension.ext( agent ).getConvey() != null;
    }

    private double platformX( MoveTo<Agent> moveTo, Agent agent )
    {
        // currentPosition comes from moveToSource, which runs before moveToPlatform asks for these
        // coordinates.
        return currentPosition.getX();
    }
    
    private double platformY( MoveTo<Agent> moveTo, Agent agent )
    {
        return currentPosition.getY();
    }
    
    private double platformZ( MoveTo<Agent> moveTo, Agent agent )
    {
        return currentPosition.getZ();
    }
    
    public onTrailerEnterLift create_onTrailerEnterLift( double timeout, Agent agent )
    {
        // Schedules a one-shot event on this agent that, after timeout, ties the given trailer to
        // the main landing.
        return new onTrailerEnterLift<>( this, timeout, agent );
    }
    
    public onTrailerEnterLift create_onTrailerEnterLift( double timeout, TimeUnits units, Agent agent )
    {
        return new onTrailerEnterLift<>( this, timeout, units, agent );
    }
    
    @MireMexInternalAPI
    public onTrailerEnterLift create_onTrailerEnterLift_absoluteTime_xjal( double time, Agent agent )
    {
        // time is an absolute model time, not a delay from now.
        return new onTrailerEnterLift<>( this, time, true, agent );
    }
    
    /**
     * Dynamic event carrying one trailer; the constructors differ only in time units and whether
     * the time is absolute.
     */
    public static class onTrailerEnterLift<T extends Agent> extends DynamicEvent
    {
        public Agent agent;
       
        public onTrailerEnterLift( LiftController_xjal controller, double timeout, Agent agent )
        {
            this( controller, timeout, false, agent );
        }
       
        public onTrailerEnterLift( LiftController_xjal controller, double timeout, TimeUnits timeUnits, Agent agent )
        {
            this( controller, timeout, timeUnits, false, agent );
        }
        
        public onTrailerEnterLift( LiftController_xjal controller, double timeout, boolean isAbsoluteTime, Agent agent )
        {       
            super( controller, timeout, isAbsoluteTime ); 
            this.agent = agent;
        }
       
        public onTrailerEnterLift( LiftController_xjal controller, double timeout, TimeUnits timeUnits, boolean isAbsoluteTime,
            Agent agent )
        {       
            super( controller, timeout, timeUnits, isAbsoluteTime ); 
            this.agent = agent;
        }
        
        @Override
        @MireMexInternalCodegenAPI
        public void execute()
        {
            // The base execute runs first; then the owner, cast back to the controller, handles
            // the trailer.
            super.execute();
            ( (LiftController_xjal<T>)getAgent() ).on_onTrailerEnterLift_xjal( agent );
        }		
    }
    
    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl( false,
        ColorConstants.black, 1.0, LINE_STYLE_SOLID,
        ARROW_NONE, 0 );
    
    
    @MireMexInternalCodegenAPI
    public void on_onTrailerEnterLift_xjal( Agent agent )
    {
        // The timed trailer event ties the trailer to the main landing, the same landing the
        // tugger was given in takeAgent.
        final TrailerDelegate trailerExt = TrailerDelegate.getTrailer( agent );
        // Same landing as the tugger itself gets in takeAgent and as finishMoveToPlatform uses for
        // path-guided trailers.
        trailerExt.setLift( markup.getMainLanding() );
    }
    
    
    
    private void finishMoveToPlatform( MoveTo<Agent> moveToPlatform, Agent agent )
    {
        TransporterExtension transporterExt = TransporterExtension.tryExt( agent );
        // Agents that are not tuggers, and tuggers without trailers, pass unchanged.
        if ( TuggerUtils.isTugger( transporterExt ) )
        {
            if ( transporterExt.tugger().getNumberOfTrailers() > 0 )
            {
                if ( transporterExt.getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION )
                {
                    transporterExt.tugger().getLastTrailer();
                    // The controller is taken from the tugger's first movement data, which must be
                    // line-guided data for path-guided navigation.
                    final LineGuidedMovementController controller = ( ( LineGuidedTransporterData )transporterExt.tugger().getMovementData().get( 0 ) ).getController();
                    // Each network element in the cached movements is released once, thanks to
                    // distinct, before the cache is cleared.
                    transporterExt.tugger()
                            .getCachedMovements()
                                    .stream()
                                    .map( movement -> movement.getNetworkElement() )
                                    .distinct().forEach( element -> controller.releaseElement( element, agent ) );
                    transporterExt.tugger()
                            .getTrailers()
                                    .stream()
                                    .map( trailer -> TrailerDelegate.getTrailer( trailer ) )
                                    .forEach( trailerData -> trailerData.setLift( markup.getMainLanding() ) );
                }
                transporterExt.tugger().clearCachedMovements();
                // Each trailer leaves the level system of its own level, as the tugger did in
                // moveToSource.
                transporterExt.tugger().getTrailers().forEach( trailer -> getSettings().getLevelSystem( trailer.getLevel() ).removeAgent( trailer ) );
            }
        }
    }

    private void logMoveToPlatform( MoveTo<Agent> moveToPlatform, Agent agent )
    {
        MHLLogger.debug(
            LiftController_xjal.class,
            this,
            "Move to platform {lift=%s, agentId=%s}",
            markup.getName(),
            agent.getId() );
        TransporterExtension transporterExt = TransporterExtension.tryExt( agent );
        // Trailer events are timed by each trailer's offset at the average speed of this trip.
        if ( moveToPlatform.tripTime( agent ) > 0 )
        {
            // Example: 6 m to currentPosition with a 3 s trip gives 2 m/s, so a trailer 4 m behind
            // the tugger gets a timeout of 4 / 2 = 2.
            double speed = agent.distanceTo( currentPosition.getX(), currentPosition.getY(), currentPosition.getZ(), METER )
                / moveToPlatform.tripTime( agent );
            if ( TuggerUtils.isTugger( transporterExt ) )
            {
                transporterExt.tugger()
                        .getTrailers()
                                .stream()
                                .map( trailer -> TrailerDelegate.getTrailer( trailer ) )
                                .forEach( trailerExt -> 
                                    create_onTrailerEnterLift( trailerExt.getOffsetMeters() / speed, trailerExt.getAgent() )
                                );
            }
        } 
        else
        {
            // With a trip time of zero or less, every trailer gets timeout 0, and no division
            // happens.
            if ( TuggerUtils.isTugger( transporterExt ) )
            {
                transporterExt.tugger()
                        .getTrailers()
                                .stream()
                                .forEach( trailer -> create_onTrailerEnterLift( 0, trailer ) );
            }
        }
    }

    private MoveTo.MovementType tripMovementType( MoveTo<Agent> moveToPlatform, Agent agent )
    {
        return com.miremex.libraries.processmodeling.MoveTo.MOVE_TRIP_TIME;
    }
    
    private double pickupTripTime( MoveTo<Agent> moveToPlatform, Agent agent )
    {
        // Seconds match the units this move's getUnitsForCodeOf_tripTime declares.
        return markup.pickingUpTime( activeEntry.agent, SECOND );
    }

    private double activeX( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        return activeEntry.xPosition();
    }

    private void logMoveFromPlatform( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        MHLLogger.debug(
            LiftController_xjal.class,
            this,
            "Move from platform {lift=%s, agentId=%s}",
            markup.getName(),
            agent.getId() );
    }

    private double activeY( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        return activeEntry.yPosition();
    }

    private double activeZ( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        // topZ adds a level gate's height offset to the point's z, so a gate drop point lands on
        // its level's surface.
        return activeEntry.topZ();
    }
    
    private com.miremex.libraries.processmodeling.MoveTo.MovementType dropoffMovementType( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        return com.miremex.libraries.processmodeling.MoveTo.MOVE_TRIP_TIME;
    }
    
    private double dropoffTripTime( MoveTo<Agent> moveFromPlatform, Agent agent )
    {
        // Seconds match the units this move's getUnitsForCodeOf_tripTime declares.
        return markup.droppingOffTime( activeEntry.agent, SECOND );
    }

    private void moveToSource( PlainTransfer<Agent> jumpToSource, Agent agent )
    {
        TransporterExtension transportExt = TransporterExtension.tryExt( agent );
        if ( transportExt != null )
        {
            // Only a transporter with a navigation type is taken out of its level's level system.
            if ( transportExt.getNavigationType() != null )
            {
                getSettings().getLevelSystem( agent.getLevel() ).removeAgent( agent );
            }
        }
        RouteLocationDelegate handle = RouteLocationDelegate.findExtension( agent );
        if ( handle != null )
        {
            handle.setRouteLocation( ( IRouteLocation )null );
        }
        // Clearing the route location and network detaches the agent from path movement before it
        // joins the platform.
        agent.setNetwork( null );

        agent.setSpace( activeLoad.agent.getSpace() );
        // The same pickup spot becomes moveToPlatform's target and the load's stored position,
        // which placeAgent and applyLocation read later.
        currentPosition = activeLoad.positionFor( agent, false );
        activeLoad.setPosition( currentPosition );
    }

    private void logWaitForPickup( Delay<Agent> delay, Agent agent, double value )
    {
        MHLLogger.debug(
            LiftController_xjal.class,
            this,
            "Wait for picking up {lift=%s, agentId=%s}",
            markup.getName(),
            agent.getId() );
        // A second agent entering while one is still being served throws, so queueBlocker and the
        // restricted area must keep this block to one agent.
        if ( activeEntry != null )
        {
            throw new RuntimeException();
        }
        activeEntry = entriesByAgent.get( agent );
        // Lets Idle's condition fire now that there is an agent to serve.
        LiftProcess.onChange();
    }

    private void moveToTarget( PlainTransfer<Agent> jumpToTarget, Agent agent )
    {
        agent.setSpace( activeLoad.agent.getSpace() );

        // With unloadingOverride true, positionFor turns a tugger's train the other way round for
        // leaving the platform.
        final Position position = activeLoad.positionFor( agent, true );
        entriesByAgent.get( agent ).point.clone().sub( activeLoad.agent.getXYZ() );

        // Places the rider at that position before moveFromPlatform starts.
        agent.setPosition( position );
    }

    private RestrictedAreaStart areaStart( RestrictedAreaEnd<Agent> restrictedAreaEnd )
    {
        return restrictedAreaStart;
    }

    private double pathEnterDelay( Delay<Agent> delay, Agent agent )
    {
        return 0.0;
    }

    private double wa1Delay( Delay<Agent> delay, Agent agent )
    {
        return 0.0;
    }

    private void finishPickup( Hold<Agent> hold, Agent agent )
    {
        // Reaching hold3 outside PickingUp throws, so the chain and the statechart cannot drift
        // apart silently.
        if ( !LiftProcess.isStateActive( PickingUp ) )
        {
            throw new RuntimeException();
        }
        LiftProcess.fireEvent( LiftEvent.PICKUP_FINISHED );
    }

    private void finishDropoff( Hold<Agent> hold, Agent agent )
    {
        // Reaching hold4 outside DroppingOff throws for the same reason.
        if ( !LiftProcess.isStateActive( DroppingOff ) )
        {
            throw new RuntimeException();
        }
        LiftProcess.fireEvent( LiftEvent.DROPOFF_FINISHED );
    }
    
    /**
     * State of the one platform: its agent, the landing it stands at or is crossing, its route,
     * the position used to place riders and a frozen flag for failures.
     */
    private class LiftLoad implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private transient LiftLanding landing;
        /**
         * Set by the two move states' entry actions and cleared by onArrivedAtLift.
         */
        private LiftRoute route;
        
        /**
         * Shared with riders: applyLocation changes its z in place and placeAgent copies it.
         */
        private Position position;
        
        private boolean frozen = false;
        
        private LiftLoad( Agent agent, LiftController_xjal<T>.LiftLanding landing )
        {
            this.agent = agent;
            this.landing = landing;
            // A copy, so later changes to this position leave the landing's own position
            // untouched.
            this.position = landing.position.clone();

            MaterialItemExtension.ext( agent );
            MovingEntityDelegate.getDelegate( agent );
            agent.setColor( null );
            agent.setAutomaticVerticalRotation( false );
            agent.setXYZ( position.getX(), position.getY(), position.getZ() );
            agent.setInternalRotation( position.rotation );
            agent.setSpeed( 0 );
            // Width is taken from the lift's depth and length from its width; the height is a
            // near-zero 0.0001 m.
            agent.setWidth( markup.getDepth( METER ), METER );
            agent.setLength( markup.getWidth( METER ), METER );
            agent.setHeight( 0.0001, METER );
        }
        
        /**
         * Computes where an agent stands on the platform. A tugger with trailers is laid along the
         * lift's width or depth axis and faced along dist, then shifted by half the last trailer's
         * offset. Other agents get the landing position, keeping their own rotation if it is not
         * automatic, and vertical rotation is kept where it is not automatic.
         */
        Position positionFor( Agent agent, boolean unloadingOverride )
        {
            Position pos = landing.position.clone();
            final TransporterExtension transportExt = TransporterExtension.tryExt( agent );
            if ( TuggerUtils.hasTrailers( transportExt ) )
            {
                final Agent trailer = transportExt.tugger().getLastTrailer();
                final double trailerLength = TuggerUtils.getTotalLength( transportExt, METER );
                final double offset = agent.toPixels(
                    TrailerDelegate.getTrailer( trailer ).getOffsetMeters(),
                    METER );
                final double width = landing.lift.getWidth( LengthUnits.METER );
                final double depth = landing.lift.getDepth( LengthUnits.METER );
                final double rotation = landing.lift.getRotation();
                // Angle of the vector from the agent to the landing. Example: agent at (10, 0) and
                // landing at (0, 0) give atan2(0, -10) = π.
                double dist = Math.atan2(
                    -agent.getY() + landing.position.y,
                    -agent.getX() + landing.position.x );
                // Unloading reverses the direction by π, so the train faces away from where it
                // came in.
                if ( unloadingOverride )
                {
                    dist -= Math.PI;
                }
                final boolean width2;
                // Example: lift width 3 m and depth 2 m with a 2.5 m train: longer than depth
                // only, so width2 is true. A 3.5 m train exceeds both, warns on loading and takes
                // the longer side, here width.
                if ( trailerLength > width && trailerLength > depth )
                {
                    if ( !unloadingOverride )
                    {
                        transportExt.getFleet().warning(
                            MaterialHandlingMessages.WarningMessage.TUGGER_LENGTH_IS_BIGGER_THAN_LIFT_SIZE.getLocalizedText(),
                            new Object[]{ agent, landing.lift.getName() } );
                    }
                    width2 = width > depth;
                } else if ( trailerLength > width )
                {
                    width2 = false;
                } else if ( trailerLength > depth )
                {
                    width2 = true;
                } else
                {
                    // When the train fits either way, the axis follows the approach: width2 holds
                    // if dist is within π/4 of the lift rotation in either direction, so an
                    // angleDiff of 0.3 gives true and 1.2 gives false.
                    final double angleDiff = Math.abs( PointCalculator.normalizeAngle( rotation - dist ) );
                    width2 = angleDiff < Math.PI / 4.0 || angleDiff > 3.0 * Math.PI / 4.0;
                }
                double angle = rotation;
                // Turning by π/2 makes the depth axis the chosen one.
                if ( !width2 )
                {
                    angle -= Math.PI / 2.0;
                }
                double diff = Math.abs( PointCalculator.normalizeAngle( angle - dist ) );
                // Flips the axis by π when it points more than π/2 away from dist. Example:
                // rotation 0 and dist π give diff π, so angle becomes -π.
                if ( diff > Math.PI / 2.0 )
                {
                    angle -= Math.PI;
                }
                pos = offsetPosition( angle, offset );
            } else if ( !agent.isAutomaticHorizontalRotation() )
            {
                pos.setRotation( agent.getRotation() );
            }

            if ( !agent.isAutomaticVerticalRotation() )
            {
                pos.setVerticalRotation( agent.getVerticalRotation() );
            }
            return pos;
        }
        
        /**
         * Moves the landing position by half the offset along x, then passes it with the landing
         * position and angle to TuggerUtils.rotatePosition; the result takes angle as its
         * rotation. Example: an offset of 200 pixels shifts x by 100 before rotating.
         */
        private Position offsetPosition( double angle, double offset )
        {
            Position pos = landing.position.clone();
            pos.x += offset / 2.0;
            final Position rotated = TuggerUtils.rotatePosition( pos, landing.position, angle );
            rotated.rotation = angle;
            return rotated;
        }

        Position getPosition()
        {
            return this.position;
        }
        
        void setPosition( Position position )
        {
            this.position = position;
        }
        
        /**
         * In meters per second, and zero while frozen; movePlatform reads it as its current speed.
         */
        double speed( SpeedUnits units )
        {
            return frozen ? 0 : agent.getSpeed( MPS );
        }
        
        double liftingSpeed( SpeedUnits units )
        {
            return frozen ? 0 : markup.getLiftingSpeed( MPS );
        }
        
        /**
         * Sets both current and base speed to zero, so the platform stays still until unfreeze.
         */
        void freeze()
        {
            frozen = true;
            agent.setSpeed( 0.0, MPS );
            MovingEntityDelegate.getDelegate( agent ).setBaseSpeed( 0.0, MPS );
        }
        
        void unfreeze()
        {
            frozen = false;
            // Restores the lift's lifting speed, not whatever speed the platform had before
            // freezing.
            MovingEntityDelegate.getDelegate( agent ).setBaseSpeed( markup.getLiftingSpeed( MPS ), MPS );
            agent.setSpeed( markup.getLiftingSpeed( MPS ), MPS );
        }
    }
    
    /**
     * Ordered vertical segments from the platform's current landing and height to the destination;
     * each pair holds the landing a segment belongs to and its movement in that landing's level.
     */
    private class LiftRoute implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        @MireMexCustomSerialization
        private final transient LiftLanding landing;
        
        private LinkedList< Pair< LiftLanding, PlainMovement > > segments = new LinkedList<>();
        
        private LiftRoute( LiftLanding destination )
        {
            this.landing = destination;
            buildRoute();
        }
        
        /**
         * Going up climbs from fromZ to the top of each landing below the destination and restarts
         * at the base of the next; going down descends to each landing's base and restarts at the
         * top of the one below; the last segment ends at the destination's base. Example: landings
         * at z 0 with height 100, from landing 0 at height 0 up to 2 give 0→100, 0→100, 0→0; from
         * 2 down to 0 give 0→0, 100→0, 100→0.
         */
        private void buildRoute()
        {
            LiftLanding segmentLanding = LiftController_xjal.this.activeLoad.landing;
            double fromZ = LiftController_xjal.this.activeLoad.agent.getZ();
            // Each pass moves one index toward the destination, so the destination must be one of
            // landings.
            while ( segmentLanding != landing )
            {
                double toZ = segmentLanding.position.z;
                if ( segmentLanding.index < landing.index )
                {
                    toZ += segmentLanding.height();
                }
                segments.add( segmentOf( segmentLanding, fromZ, toZ ) );
                if ( segmentLanding.index < landing.index )
                {
                    segmentLanding = segmentLanding.next();
                    fromZ = segmentLanding.position.z;
                }
                else
                {
                    segmentLanding = segmentLanding.previous();
                    fromZ = segmentLanding.position.z + segmentLanding.height();
                }
            }
            // When the platform is already at the destination this is the only segment, from its
            // current height to the landing's base.
            segments.add( segmentOf( segmentLanding, fromZ, segmentLanding.position.z ) );
        }
        
        /**
         * The segment keeps the landing's x and y, uses the lift's rotation and runs only in z
         * within that lift's level.
         */
        private Pair< LiftLanding, PlainMovement > segmentOf( LiftLanding stopLanding, double fromZ, double toZ )
        {
            final Position pos = stopLanding.position;
            double rotation = stopLanding.lift.getRotation();
            return Pair.of(
                stopLanding,
                new PlainMovement(
                    stopLanding.lift.getLevel(),
                    new Position( pos.x, pos.y, fromZ, rotation, 0 ),
                    new Position( pos.x, pos.y, toZ, rotation, 0 ) ) );
        }
        
        IMovement currentMovement()
        {
            // Like currentLanding, it reads the first segment and therefore needs a non-empty
            // route, which hasMovements checks first.
            return segments.getFirst().getSecond();
        }
        
        LiftLanding currentLanding()
        {
            return segments.getFirst().getFirst();
        }
        
        boolean hasSegments()
        {
            return !segments.isEmpty();
        }
        
        void advanceSegment()
        {
            // The platform's landing follows the segment in hand, so notifications and the next
            // route start from the right landing.
            activeLoad.landing = currentLanding();
            final IMovement segment = currentMovement();
            // Snaps the platform to the exact end of the finished segment.
            applyLocation( segment.getLocationAtOffset( segment.distance( METER ), METER ) );
            segments.removeFirst();
            if ( hasSegments() )
            {
                activeLoad.landing = currentLanding();
                // Jumps at once to the next segment's start, which may be in another level and
                // space. Example: after 0→100 in landing 0's level, the platform moves to height 0
                // in landing 1's level.
                applyLocation( currentMovement().getLocationAtOffset( 0, METER ) );
            }
        }
        
        void applyLocation( final IRouteLocation location )
        {
            final Position pos = LiftController_xjal.this.activeLoad.getPosition();
            // Only z of the shared load Position changes; x, y and rotation stay as positionFor or
            // the landing set them.
            pos.z = location.getPosition().getZ();
            LiftController_xjal.this.activeLoad.agent.setSpace( location.getSpace() );
            LiftController_xjal.this.activeLoad.agent.setLevel( location.getLevel() );
            LiftController_xjal.this.activeLoad.agent.setXYZ( pos );
            LiftController_xjal.this.activeLoad.agent.setInternalRotation( pos.rotation );
            // While the dropoff trip runs, the rider is moved to the same point; it is turned only
            // if its horizontal rotation is automatic or it is a tugger.
            if ( LiftController_xjal.this.LiftProcess.isStateActive( LiftController_xjal.MoveForDropoff ) )
            {
                LiftController_xjal.this.activeEntry.agent.setSpace( location.getSpace() );
                LiftController_xjal.this.activeEntry.agent.setLevel( location.getLevel() );
                LiftController_xjal.this.activeEntry.agent.setXYZ( pos );
                if ( LiftController_xjal.this.activeEntry.agent.isAutomaticHorizontalRotation() || 
                    TuggerUtils.isTuggerAgent( LiftController_xjal.this.activeEntry.agent ) )
                {
                    LiftController_xjal.this.activeEntry.agent.setInternalRotation( pos.rotation );
                }
            }
        }
    }
    
    
    /**
     * Set once by startLoad; no shown code clears it.
     */
    private LiftLoad activeLoad;
    /**
     * The agent being served: set when it enters waitForPickingUp and cleared by the
     * dropoff-finished transition; null means the lift has nothing to do.
     */
    @MireMexCustomSerialization
    private transient AgentLiftEntry activeEntry;
    
    /**
     * Pickup spot for the boarding agent, written by moveToSource and read by moveToPlatform's
     * destination and logMoveToPlatform.
     */
    private Position currentPosition;
    
    /**
     * Created in doCreate and again in setupPlainVariables_xjal, and shared by every rider's
     * LiftMovementData.
     */
    private LiftMovementController movementController;
    
    /**
     * Landings in the order markup.getLiftLandings returns, so a landing's index is its place here
     * and buildRoute compares indices to choose up or down.
     */
    @MireMexCustomSerialization
    private transient ArrayList< LiftLanding > landings = new ArrayList<>();
    /**
     * Lets an entry's port lift or markup be turned into its landing; filled together with
     * landings.
     */
    @MireMexCustomSerialization
    private transient LinkedHashMap< Lift, LiftLanding > landingByLift = new LinkedHashMap<>();
    
    /**
     * The lift serves only agents with an entry here. takeAgent adds the entry; releaseAgent,
     * remove and cancel take it away.
     */
    @MireMexCustomSerialization
    private transient LinkedHashMap<Agent, AgentLiftEntry> entriesByAgent = new LinkedHashMap<>();

    /**
     * One stop of the lift; navigation to its neighbours goes through the controller's landings
     * list.
     */
    private class LiftLanding implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        @MireMexCustomSerialization
        private final transient Lift lift;
        private final int index;
        private final Position position;
        
        private LiftLanding( Lift<?> lift, int index )
        {
            this.lift = lift;
            this.index = index;
            // The lift's point on its own level, given the lift's rotation.
            this.position = (Position)AgentUtils.getPointOnLevel( lift.getXYZ(), lift.getLevel(), new Position() );
            position.setRotation( lift.getRotation() );
        }
        
        LiftLanding previous()
        {
            // Null at either end of the list.
            return index == 0 ? null : landings.get( index - 1 );
        }
        
        LiftLanding next()
        {
            return index + 1 == landings.size() ? null : landings.get( index + 1 );
        }
        
        double height()
        {
            // The lift's Z height converted from meters into pixels of markup's space.
            return markup.getSpace().toPixels( lift.getZHeight( METER ), METER );
        }
    }
    
    /**
     * What is needed to serve one agent: the flowchart to return it to, its entry and exit ports,
     * and a drop point computed once from the exit port's paired element.
     */
    private class AgentLiftEntry implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        @MireMexCustomSerialization
        private final transient InternalFlowchart_xjal flowchart;
        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient LiftPortImpl entryPort;
        @MireMexCustomSerialization
        private final transient LiftPortImpl exitPort;
        
        private LocationConveyorOffset conveyorOffset;
        private LocationPathOffset pathOffset;
        private Point point;
        private double zOffset = 0;
        
        /**
         * Becomes true when the agent leaves the platform after its ride; hasEntry reports it.
         */
        private boolean active;
        
        private AgentLiftEntry( InternalFlowchart_xjal flowchart, Agent agent, LiftPortImpl entryPort, LiftPortImpl exitPort )
        {
            this.flowchart = flowchart;
            this.agent = agent;
            this.entryPort = entryPort;
            this.exitPort = exitPort;
            // Example: on a 10 m conveyor whose target is the paired port, distanceFromStart is 10
            // and a 1 m agent gets offset 10.5; on a forward one it is 0 and the offset -0.5. Only
            // the port's first connection is read.
            if ( MaterialItemExtension.tryExt( agent ) != null && MaterialItemExtension.ext( agent ).getConvey() != null )
            {
                ConveyorPortImpl conveyorPort = ( ConveyorPortImpl )exitPort.getPairedPort();
                ConveyorPath conveyor = ( ConveyorPath )conveyorPort.getConnections().get( 0 );
                final boolean forward = conveyor.getSource() == conveyorPort;
                double distanceFromStart = forward ? 0.0 : conveyor.length( METER );
                conveyorOffset = new LocationConveyorOffset( conveyor, distanceFromStart );
                point = CoreMath.getPositionAtOffset(
                    conveyor,
                    distanceFromStart + (
                        forward
                            ? -agent.getLength( METER ) * 0.5
                            : agent.getLength( METER ) * 0.5
                    ),
                    METER );
            }
            else if ( exitPort.getPairedPort() instanceof LevelGate<?> )
            {
                // A level gate's centroid becomes the point, and that level's Z there becomes
                // zOffset, which topZ adds.
                this.point = ( ( LevelGate<?> )exitPort.getPairedPort() ).getCentroid().clone();
                this.zOffset = ( ( LevelGate<?> )exitPort.getPairedPort() ).getLevel().getZ( point.x, point.y );
            }
            else
            {
                // Any other paired port's own position is used as the point.
                point = exitPort.getPairedPort().getXYZ();
            }
        }
        
        private double topZ()
        {
            return point.z + zOffset;
        }
        
        private double xPosition()
        {
            return point.x;
        }
        
        private double yPosition()
        {
            return point.y;
        }
        
        void setActive( boolean active )
        {
            this.active = active;
        }
        
        boolean isActive()
        {
            return active;
        }
    }
    
    boolean isFailed()
    {
        // True only while the statechart is in Failed.
        return LiftProcess.isStateActive( Failed );
    }
    
    void fail()
    {
        // Guarded, so a repeated failure sends nothing; FAIL is accepted only from state.
        if ( !LiftProcess.isStateActive( Failed ) )
        {
            LiftProcess.fireEvent( LiftEvent.FAIL );
        }
    }

    void repair()
    {
        // Guarded, so a repair outside Failed sends nothing.
        if ( LiftProcess.isStateActive( Failed ) )
        {
            LiftProcess.fireEvent( LiftEvent.REPAIR );
        }
    }
    
    @Override
    void build()
    {
        super.build();
        // A missing markup stops here; a lift that is not its own main landing throws next.
        Objects.requireNonNull( markup );
        if ( markup.getMainLanding() != markup )
        {
            throw new RuntimeException();
        }
        ( ( LiftDescriptor )markup.getLibraryDescriptor() ).setController( this );
        
        // Landings must exist before the platform is injected, because startLoad looks up the main
        // landing in landingByLift.
        initLandings();
        
        // Creates the single platform agent, whose exit from the source creates activeLoad.
        platformSource.inject( 1 );
    }
    
    /**
     * Changes only the platform's base speed; movePlatform's cap reads the lifting speed directly
     * anyway.
     */
    void updateLiftingSpeed()
    {
        if ( activeLoad != null )
        {
            MovingEntityDelegate.getDelegate( activeLoad.agent ).setBaseSpeed(
                markup.getLiftingSpeed( MPS ),
                MPS );
        }
    }
    
    void takeAgent( InternalFlowchart_xjal liftFlowchart, T agent,
        LiftPortImpl entryPort, LiftPortImpl exitPort )
    {
        // The entry must be stored before enter.take, because blocks downstream look it up by
        // agent.
        entriesByAgent.put( agent, new AgentLiftEntry( liftFlowchart, agent, entryPort, exitPort ) );
        TransporterExtension transportExt =
            TransporterExtension.tryExt( agent );
        if ( transportExt != null )
        {
            // Ties a transporter to the main landing while it is handled by this lift.
            transportExt.setLift( markup.getMainLanding() );
        }
        enter.take( agent );
    }
    
    @MireMexInternalAPI
    public Agent removeInternal(Agent agent) {
        return remove(agent, null);
    }
    
    /**
     * Appends without clearing, so it is meant to run once per controller, from build.
     */
    void initLandings()
    {
        for ( int i = 0; i < markup.getLiftLandings().size(); i++ )
        {
            final Lift<?> lift = ( Lift<?> )markup.getLiftLandings().get( i );
            LiftLanding landing = new LiftLanding( lift, i );
            landings.add( landing );
            landingByLift.put( lift, landing );
        }
    }
    
    @MireMexInternalAPI
    public Agent remove( Agent agent, FlowchartBlock flowchartBlock )
    {
        // An agent without an entry returns null. Only the blocks listed are searched, and the
        // search stops at the first block that held the agent. If none held it, only a warning is
        // logged and null is returned, with the entry kept.
        if ( entriesByAgent.get( agent ) == null )
        {
            return null;
        }
        // The calls short-circuit, so only blocks up to the first one that held the agent are
        // asked.
        if ( waitForPickingUp.remove( agent, flowchartBlock ) == null &&
            moveToPlatform.remove( agent, flowchartBlock ) == null &&
            waitForDroppingOff.remove( agent, flowchartBlock ) == null &&
            moveFromPlatform.remove( agent, flowchartBlock ) == null &&
            wa1.remove( agent, flowchartBlock ) == null )
        {
            MHLLogger.warning( LiftController_xjal.class, "Can't remove agent=%s", new Object[]{ agent } );
            return null;
        }
        // The entry is dropped, the restricted area is told the agent left so its one slot frees,
        // and a transporter is untied from the lift.
        entriesByAgent.remove( agent );
        restrictedAreaStart.entityExited( agent );
        
        TransporterExtension transExt = TransporterExtension.tryExt( agent );
        if ( transExt != null )
        {
            transExt.setLift( ( Lift<?> )null );
        }

        return agent;
    }
    
    /**
     * Maps the lift's selection mode onto the queue's queuing mode; any other mode throws when
     * doCreate configures the queue.
     */
    private Queue.QueuingMode queuingMode()
    {
        switch ( markup.getSelectionMode() )
        {
            case LIFT_SELECTION_MODE_FIFO:
                return Queue.QueuingMode.QUEUING_FIFO;
            case LIFT_SELECTION_MODE_PRIORITY:
                return Queue.QueuingMode.QUEUING_PRIORITY;
            case LIFT_SELECTION_MODE_COMPARISON:
                return Queue.QueuingMode.QUEUING_COMPARISON;
            default:
                throw new RuntimeException( "Internal error: Unsupported selection mode type: " + markup.getSelectionMode() );
        }
    }

    double getPlatformZ()
    {
        // Zero before the platform exists.
        return activeLoad == null ? 0.0 : activeLoad.agent.getZ();
    }
    
    Lift<?> getCurrentLift()
    {
        // Null before the platform exists; otherwise the lift at the landing the platform is at or
        // crossing.
        return activeLoad == null ? null : activeLoad.landing.lift;
    }
    
    @Override
    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative( Agent obj )
    {
        // Agents with an entry are reported as belonging to the flowchart that handed them in.
        AgentLiftEntry entry = entriesByAgent.get( obj );
        return entry == null ? this : entry.flowchart;
    }
    
    @MireMexInternalAPI
    public FlowchartBlock getFlowchartBlockRepresentative()
    {
        return this;
    }
    
    private void notifyPickupStarted( Agent agent )
    {
        // Called from the pickup transition's action, after the arrival at the entry landing.
        activeLoad.landing.lift.onPickupStarted( agent );
    }
    
    private void notifyDropoffFinished( Agent agent )
    {
        activeLoad.landing.lift.onDropoffFinished( agent );
    }
    
    int getQueueSize()
    {
        return queue.size();
    }

    Agent getQueuedAgent( int index )
    {
        return queue.get( index );
    }
    
    @MireMexInternalAPI
    public void cancel( Agent agent )
    {
        // Agents without an entry are ignored.
        AgentLiftEntry entry = entriesByAgent.get( agent );
        if ( entry == null )
        {
            return;
        }
        // Only agents still in queue are taken back; for agents further along nothing happens and
        // their entry stays.
        if ( queue.remove( agent ) != null )
        {
            entriesByAgent.remove( agent );
            entry.flowchart.enter.take( agent );
        }
    }

    private void updateCurrentPosition( Agent agent )
    {
        // Recomputes the pickup spot for the agent with unloadingOverride false, as moveToSource
        // does.
        currentPosition = activeLoad.positionFor( agent, false );
    }
    
    double getTargetLandingZ()
    {
        // Zero before the platform exists; otherwise reads the current route's destination, so a
        // route must be in place.
        return activeLoad == null ? 0.0 : activeLoad.route.landing.position.getZ();
    }
    
    boolean hasEntry( T agent )
    {
        AgentLiftEntry entry = entriesByAgent.get( agent );
        // False for unknown agents and for agents not yet marked active.
        return entry != null ? entry.isActive() : false;
    }
    
    private double currentTime()
    {
        return time();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined()
    {
        // The superclass is still asked, but its answer is discarded and true is returned.
        super.isPublicPresentationDefined();
        return true;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible( Agent agent )
    {
        return super.isEmbeddedAgentPresentationVisible( agent );
    }
    
    @MireMexInternalCodegenAPI
    protected static final Font _text_Font = new Font( "SansSerif", 1, 16 );
    @MireMexInternalCodegenAPI
    protected static final Font _text1_Font = _text_Font;
    /**
     * Both rectangles use the same fill colour.
     */
    protected static final Color _roundRectangle_Fill_Color = new Color( 1855638834, true );
    protected static final Color _roundRectangle1_Fill_Color = new Color( 1855638834, true );
    @MireMexInternalCodegenAPI
    protected static final int _roundRectangle = 2;
    @MireMexInternalCodegenAPI
    protected static final int _text = 3;
    @MireMexInternalCodegenAPI
    protected static final int _group = 4;
    @MireMexInternalCodegenAPI
    protected static final int _roundRectangle1 = 5;
    @MireMexInternalCodegenAPI
    protected static final int _text1 = 6;
    @MireMexInternalCodegenAPI
    protected static final int _group1 = 7;
    /**
     * Shape ids run from 2 to 7; this is the next free one.
     */
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 8;
    protected ShapeRoundedRectangle roundRectangle;
    protected ShapeText text;
    protected ShapeGroup group;
    protected ShapeRoundedRectangle roundRectangle1;
    protected ShapeText text1;
    protected ShapeGroup group1;
    private Level[] levels;
    protected Level level1;
    
    @MireMexInternalCodegenAPI
    private void addShapesToLevel(){
        level1.addAll(new LevelElement[]{group, group1});
    }
    
    @Override
    public Level[] getLevels()
    {
        return levels;
    }
    
    @MireMexInternalCodegenAPI
    private void createPresentationShapes(){
        // Two identical rectangles with captions for the pickup and dropoff processes; only the
        // first caption is hidden here, and both groups are hidden when created.
        roundRectangle = new ShapeRoundedRectangle(true,-350,-80,0,ColorConstants.yellowGreen,_roundRectangle_Fill_Color,670,160,10,1,LINE_STYLE_SOLID);
        text = new ShapeText(SHAPE_DRAW_2D,true,-340,-70,0,0,ColorConstants.gray,"Picking up process",_text_Font,ALIGNMENT_LEFT);
        text.setVisible(false);
        roundRectangle1 = new ShapeRoundedRectangle(true,-350,-80,0,ColorConstants.yellowGreen,_roundRectangle1_Fill_Color,670,160,10,1,LINE_STYLE_SOLID);
        text1 = new ShapeText(SHAPE_DRAW_2D,true,-340,-70,0,0,ColorConstants.gray,"Dropping off process",_text1_Font,ALIGNMENT_LEFT);
    }
    
    @MireMexInternalCodegenAPI
    private void createPresentationGroups(){
        group = new ShapeGroup(this,SHAPE_DRAW_2D,true,1380,-650,0,0,new Object[]{roundRectangle,text});
        group.setVisible(false);
        group1 = new ShapeGroup(this,SHAPE_DRAW_2D,true,1380,-450,0,0,new Object[]{roundRectangle1,text1});
        group1.setVisible(false);
    }
    
    @MireMexInternalCodegenAPI
    private void afterPresentationCreated(){
        
    }
    
    private void createPresentationLevels(){
        level1 = new Level(this,"level1",SHAPE_DRAW_2D3D,0,true,true);
        // The superclass levels come first, then level1; the shapes follow, while the groups wait
        // for doCreate.
        levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});
        createPresentationShapes();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape(){
        return presentation;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape(){
        return icon;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void onReceive( Object message, Agent sender )
    {
        // Every received message is also fired into LiftProcess; only LiftEvent values get past
        // testMessageOf.
        super.onReceive( message, sender );
        ( ( Statechart )LiftProcess ).fireEvent( message );
    }
    
    public LiftController_xjal( final Engine engine,
        final Agent owner,
        final AgentList<? extends LiftController_xjal>
        populationOfThisAgent )
    {
        super( engine, owner, populationOfThisAgent );
        // Blocks are instantiated here but configured, created and wired only in doCreate.
        instantiateEmbeddedBlocks();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal()
    {
        super.onOwnerChanged_xjal();
        setupOwnerReferences();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal()
    {
        super.instantiateBaseStructure_xjal();
        instantiateEmbeddedBlocks();
    }
    
    @MireMexInternalCodegenAPI
    private void instantiateEmbeddedBlocks()
    {
        this.platformWait = instantiate_platformWait_xjal();
        this.movePlatform = instantiate_movePlatform_xjal();
        this.hasMovements = instantiate_hasMovements_xjal();
        this.platformSource = instantiate_platformSource_xjal();
        this.enter = instantiate_enter_xjal();
        this.queue = instantiate_queue_xjal();
        this.waitForDroppingOff = instantiate_waitForDroppingOff_xjal();
        this.exit = instantiate_exit_xjal();
        this.selectOutput = instantiate_selectOutput_xjal();
        this.conveyorEnter = instantiate_conveyorEnter_xjal();
        this.selectOutput2 = instantiate_selectOutput2_xjal();
        this.conveyorExit = instantiate_conveyorExit_xjal();
        this.moveToPlatform = instantiate_moveToPlatform_xjal();
        this.moveFromPlatform = instantiate_moveFromPlatform_xjal();
        this.jumpToSource = instantiate_jumpToSource_xjal();
        this.waitForPickingUp = instantiate_waitForPickingUp_xjal();
        this.jumpToTarget = instantiate_jumpToTarget_xjal();
        this.restrictedAreaStart = instantiate_restrictedAreaStart_xjal();
        this.restrictedAreaEnd = instantiate_restrictedAreaEnd_xjal();
        this.waitForPathEnter = instantiate_waitForPathEnter_xjal();
        this.hold = instantiate_hold_xjal();
        this.hold1 = instantiate_hold1_xjal();
        this.hold2 = instantiate_hold2_xjal();
        this.wa1 = instantiate_wa1_xjal();
        this.hold3 = instantiate_hold3_xjal();
        this.hold4 = instantiate_hold4_xjal();
        this.queueBlocker = instantiate_queueBlocker_xjal();
        createPresentationLevels();
        setupOwnerReferences();
    }
    
    @MireMexInternalCodegenAPI
    private void setupOwnerReferences()
    {
    }
    
    public LiftController_xjal()
    {
    }
    
    /**
     * Sets markup directly, so no change hook or onChange runs.
     */
    public LiftController_xjal( Lift<T> markup )
    {
        markParametersAreSet();
        this.markup = markup;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy()
    {
        // The statechart is torn down before the blocks and the superclass last.
        LiftProcess.onDestroy();
        platformWait.onDestroy();
        this.movePlatform.onDestroy();
        this.hasMovements.onDestroy();
        this.platformSource.onDestroy();
        this.enter.onDestroy();
        this.queue.onDestroy();
        this.waitForDroppingOff.onDestroy();
        this.exit.onDestroy();
        this.selectOutput.onDestroy();
        this.conveyorEnter.onDestroy();
        this.selectOutput2.onDestroy();
        this.conveyorExit.onDestroy();
        this.moveToPlatform.onDestroy();
        this.moveFromPlatform.onDestroy();
        this.jumpToSource.onDestroy();
        this.waitForPickingUp.onDestroy();
        this.jumpToTarget.onDestroy();
        this.restrictedAreaStart.onDestroy();
        this.restrictedAreaEnd.onDestroy();
        this.waitForPathEnter.onDestroy();
        this.hold.onDestroy();
        this.hold1.onDestroy();
        this.hold2.onDestroy();
        this.wa1.onDestroy();
        this.hold3.onDestroy();
        this.hold4.onDestroy();
        this.queueBlocker.onDestroy();
        super.onDestroy();
    }

    @MireMexInternalCodegenAPI
    private void prepareCreation()
    {
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate()
    {
        super.doCreate();
        prepareCreation();
        // Created before any block so that riders can be bound as soon as the chains run.
        createMovementController();
        Map usdCollections = ((ExtRootModelAgent)this.getRootAgent(
            ).ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections",
            () -> new LinkedHashMap());
        // Groups are built after the levels and shapes, then added to level1 before it
        // initializes.
        createPresentationGroups();
        addShapesToLevel();
        level1.initialize();
        presentation.initialize_xjal(false,false,new Object[]{level1});
        presentation.getConfiguration3D().setEnvironmentRotationX(0);
        presentation.getConfiguration3D().setEnvironmentRotationY(0);
        presentation.getConfiguration3D().setEnvironmentRotationZ(0);
        presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
        presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
        presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
        presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
        presentation.getConfiguration3D().setBackgroundColor( ColorConstants.silver);
        prepareCreation();
        icon.initialize_xjal((ModelElementDescriptorUtils[])getElementProperty(
        "com.miremex.libraries.material_handling.LiftController_xjal.icon",
        "modelElementDescriptors"),false,true,new Object[]{});
        icon.setIconOffsets(0,0);
        // Each block is configured, then the after hook runs, then it is created; the queue's
        // configuration reads markup.
        configurePlatformWait(this.platformWait, null);
        afterPlatformWait(this.platformWait, null);
        this.platformWait.createAsEmbedded();
        configureMovePlatform(this.movePlatform, null);
        afterMovePlatform(this.movePlatform, null);
        this.movePlatform.createAsEmbedded();
        configureHasMovements(this.hasMovements, null);
        afterHasMovements(this.hasMovements, null);
        this.hasMovements.createAsEmbedded();
        configurePlatformSource(this.platformSource, null);
        afterPlatformSource(this.platformSource, null);
        this.platformSource.createAsEmbedded();
        configureEnter(this.enter, null);
        afterEnter(this.enter, null);
        this.enter.createAsEmbedded();
        configureQueue(this.queue, null);
        afterQueue(this.queue, null);
        this.queue.createAsEmbedded();
        configureWaitForDroppingOff(this.waitForDroppingOff, null);
        afterWaitForDroppingOff(this.waitForDroppingOff, null);
        this.waitForDroppingOff.createAsEmbedded();
        configureExit(this.exit, null);
        afterExit(this.exit, null);
        this.exit.createAsEmbedded();
        configureSelectOutput(this.selectOutput, null);
        afterSelectOutput(this.selectOutput, null);
        this.selectOutput.createAsEmbedded();
        configureConveyorEnter(this.conveyorEnter, null);
        afterConveyorEnter(this.conveyorEnter, null);
        this.conveyorEnter.createAsEmbedded();
        configureSelectOutput2(this.selectOutput2, null);
        afterSelectOutput2(this.selectOutput2, null);
        this.selectOutput2.createAsEmbedded();
        configureConveyorExit(this.conveyorExit, null);
        afterConveyorExit(this.conveyorExit, null);
        this.conveyorExit.createAsEmbedded();
        configureMoveToPlatform(this.moveToPlatform, null);
        afterMoveToPlatform(this.moveToPlatform, null);
        this.moveToPlatform.createAsEmbedded();
        configureMoveFromPlatform(this.moveFromPlatform, null);
        afterMoveFromPlatform(this.moveFromPlatform, null);
        this.moveFromPlatform.createAsEmbedded();
        configureJumpToSource(this.jumpToSource, null);
        afterJumpToSource(this.jumpToSource, null);
        this.jumpToSource.createAsEmbedded();
        configureWaitForPickingUp(this.waitForPickingUp, null);
        afterWaitForPickingUp(this.waitForPickingUp, null);
        this.waitForPickingUp.createAsEmbedded();
        configureJumpToTarget(this.jumpToTarget, null);
        afterJumpToTarget(this.jumpToTarget, null);
        this.jumpToTarget.createAsEmbedded();
        configureRestrictedAreaStart(this.restrictedAreaStart, null);
        afterRestrictedAreaStart(this.restrictedAreaStart, null);
        this.restrictedAreaStart.createAsEmbedded();
        configureRestrictedAreaEnd(this.restrictedAreaEnd, null);
        afterRestrictedAreaEnd(this.restrictedAreaEnd, null);
        this.restrictedAreaEnd.createAsEmbedded();
        configureWaitForPathEnter(this.waitForPathEnter, null);
        afterWaitForPathEnter(this.waitForPathEnter, null);
        this.waitForPathEnter.createAsEmbedded();
        configureHold(this.hold, null);
        afterHold(this.hold, null);
        this.hold.createAsEmbedded();
        configureHold1(this.hold1, null);
        afterHold1(this.hold1, null);
        this.hold1.createAsEmbedded();
        configureHold2(this.hold2, null);
        afterHold2(this.hold2, null);
        this.hold2.createAsEmbedded();
        configureWa1(this.wa1, null);
        afterWa1(this.wa1, null);
        this.wa1.createAsEmbedded();
        configureHold3(this.hold3, null);
        afterHold3(this.hold3, null);
        this.hold3.createAsEmbedded();
        configureHold4(this.hold4, null);
        afterHold4(this.hold4, null);
        this.hold4.createAsEmbedded();
        configureQueueBlocker(this.queueBlocker, null);
        afterQueueBlocker(this.queueBlocker, null);
        this.queueBlocker.createAsEmbedded();
        
        // Connecting elements
        this.platformWait.in.connect(this.platformSource.out);
        // Platform loop: the source feeds platformWait; platformWait and movePlatform both feed
        // hold, and hold feeds hasMovements, whose true branch goes to movePlatform and false
        // branch back to platformWait.
        this.hold.in.connect(this.movePlatform.out);
        this.hasMovements.outF.connect(this.platformWait.in);
        this.hasMovements.outT.connect(this.movePlatform.in);
        // Agent chain: enter, queue, queueBlocker, restrictedAreaStart, waitForPickingUp, hold2,
        // selectOutput2, optional conveyorExit, jumpToSource, moveToPlatform, wa1, hold3,
        // waitForDroppingOff, hold1, jumpToTarget, moveFromPlatform, waitForPathEnter,
        // selectOutput, optional conveyorEnter, restrictedAreaEnd, hold4 and exit.
        this.queue.in.connect(this.enter.out);
        this.restrictedAreaEnd.in.connect(this.conveyorEnter.out);
        this.selectOutput.outF.connect(this.restrictedAreaEnd.in);
        this.conveyorExit.in.connect(this.selectOutput2.outT);
        this.selectOutput2.outF.connect(this.jumpToSource.in);
        this.moveToPlatform.in.connect(this.jumpToSource.out);
        this.moveFromPlatform.in.connect(this.jumpToTarget.out);
        this.waitForPickingUp.in.connect(this.restrictedAreaStart.out);
        this.waitForPathEnter.in.connect(this.moveFromPlatform.out);
        this.hasMovements.in.connect(this.hold.out);
        this.hold.in.connect(this.platformWait.out);
        this.jumpToTarget.in.connect(this.hold1.out);
        this.hold1.in.connect(this.waitForDroppingOff.out);
        this.selectOutput2.in.connect(this.hold2.out);
        this.hold2.in.connect(this.waitForPickingUp.out);
        this.wa1.in.connect(this.moveToPlatform.out);
        this.waitForDroppingOff.in.connect(this.hold3.out);
        this.hold3.in.connect(this.wa1.out);
        this.exit.in.connect(this.hold4.out);
        this.hold4.in.connect(this.restrictedAreaEnd.out);
        this.selectOutput.outT.connect(this.conveyorEnter.in);
        this.waitForPathEnter.out.connect(this.selectOutput.in);
        this.restrictedAreaStart.in.connect(this.queueBlocker.out);
        this.queueBlocker.in.connect(this.queue.out);
        this.conveyorExit.out.connect(this.jumpToSource.in);
        
        setupInitialConditions_xjal(LiftController_xjal.class);
        afterPresentationCreated();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart()
    {
        super.doStart();
        // The statechart starts before the blocks, so Idle is active before any agent moves.
        LiftProcess.start();
        platformWait.startAsEmbedded();
        this.movePlatform.startAsEmbedded();
        this.hasMovements.startAsEmbedded();
        this.platformSource.startAsEmbedded();
        this.enter.startAsEmbedded();
        this.queue.startAsEmbedded();
        this.waitForDroppingOff.startAsEmbedded();
        this.exit.startAsEmbedded();
        this.selectOutput.startAsEmbedded();
        this.conveyorEnter.startAsEmbedded();
        this.selectOutput2.startAsEmbedded();
        this.conveyorExit.startAsEmbedded();
        this.moveToPlatform.startAsEmbedded();
        this.moveFromPlatform.startAsEmbedded();
        this.jumpToSource.startAsEmbedded();
        this.waitForPickingUp.startAsEmbedded();
        this.jumpToTarget.startAsEmbedded();
        this.restrictedAreaStart.startAsEmbedded();
        this.restrictedAreaEnd.startAsEmbedded();
        this.waitForPathEnter.startAsEmbedded();
        this.hold.startAsEmbedded();
        this.hold1.startAsEmbedded();
        this.hold2.startAsEmbedded();
        this.wa1.startAsEmbedded();
        this.hold3.startAsEmbedded();
        this.hold4.startAsEmbedded();
        this.queueBlocker.startAsEmbedded();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void doFinish()
    {
        super.doFinish();
        platformWait.doFinish();
        this.movePlatform.doFinish();
        this.hasMovements.doFinish();
        this.platformSource.doFinish();
        this.enter.doFinish();
        this.queue.doFinish();
        this.waitForDroppingOff.doFinish();
        this.exit.doFinish();
        this.selectOutput.doFinish();
        this.conveyorEnter.doFinish();
        this.selectOutput2.doFinish();
        this.conveyorExit.doFinish();
        this.moveToPlatform.doFinish();
        this.moveFromPlatform.doFinish();
        this.jumpToSource.doFinish();
        this.waitForPickingUp.doFinish();
        this.jumpToTarget.doFinish();
        this.restrictedAreaStart.doFinish();
        this.restrictedAreaEnd.doFinish();
        this.waitForPathEnter.doFinish();
        this.hold.doFinish();
        this.hold1.doFinish();
        this.hold2.doFinish();
        this.wa1.doFinish();
        this.hold3.doFinish();
        this.hold4.doFinish();
        this.queueBlocker.doFinish();
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal()
    {
        // Re-creates the rider listener along with the plain variables.
        super.setupPlainVariables_xjal();
        createMovementController();
    }
    
    @MireMexInternalCodegenAPI
    private void createMovementController()
    {
        movementController = new LiftMovementController();
    }
    
    public MHLSettings get_MHLSettings()
    {
        // Settings come from the owner only when it is an MHLSettings agent; otherwise null.
        final Agent owner = this.getOwner();
        if ( owner instanceof MHLSettings )
        {
            return ( MHLSettings )owner;
        }
        else
        {
            return null;
        }
    }
    


    @Override
    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal()
    {
        return _childrenCommonAnimationSettings_xjal;
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal()
    {
        return false;
    }


    @Override
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents( boolean regular, LinkToAgentAnimator animator )
    {
        super.drawLinksToAgents( regular, animator );
    }
    
    /**
     * Returns the list of embedded objects of this agent.
     */
    @Override
    public List< Object > getEmbeddedObjects()
    {
        // Appends to the superclass list, or to a new one when that is null.
        List< Object > ret = super.getEmbeddedObjects() ;
        if ( ret == null )
        {
            ret = new LinkedList<>();
        }
        ret.add(this.platformWait);
        ret.add(this.movePlatform);
        ret.add(this.hasMovements);
        ret.add(this.platformSource);
        ret.add(this.enter);
        ret.add(this.queue);
        ret.add(this.waitForDroppingOff);
        ret.add(this.exit);
        ret.add(this.selectOutput);
        ret.add(this.conveyorEnter);
        ret.add(this.selectOutput2);
        ret.add(this.conveyorExit);
        ret.add(this.moveToPlatform);
        ret.add(this.moveFromPlatform);
        ret.add(this.jumpToSource);
        ret.add(this.waitForPickingUp);
        ret.add(this.jumpToTarget);
        ret.add(this.restrictedAreaStart);
        ret.add(this.restrictedAreaEnd);
        ret.add(this.waitForPathEnter);
        ret.add(this.hold);
        ret.add(this.hold1);
        ret.add(this.hold2);
        ret.add(this.wa1);
        ret.add(this.hold3);
        ret.add(this.hold4);
        ret.add(this.queueBlocker);
        return ret;
    }
    

    /**
     * Returns a <code>AgentList</code> of all agents of this model element. The
     * returned <code>AgentList</code> implements <code>List</code>, which can as
     * well be used as an ordinary <code>List</code>.
     */
    @Override
    public AgentList<? extends LiftController_xjal> getPopulation()
    {
        return ( AgentList<? extends LiftController_xjal> )super.getPopulation();
    }
    
    @Override
    public List<? extends LiftController_xjal > agentsInRange( double range )
    {
        return ( List<? extends LiftController_xjal> )super.agentsInRange( range );
    }
    
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB( final LoggingType loggingType )
    {
        return false;
    }
    
    @Override
    public void onChange()
    {
        super.onChange();
        // Re-tests LiftProcess as well, which lets set_markup and other changes make Idle's
        // condition fire.
        LiftProcess.onChange();
    }
}
