/*
 * Moves an agent through free space to a target location as a chain of embedded flowchart blocks,
 * keeping one AgentState per agent in the states map. An agent that arrives through in gets a
 * state and waits in delayForRouteCalculation. On exit from that delay a route is planned and a
 * RouteCommand is registered. The agent then passes through idle to selectProcess, which picks the
 * next block from the route's current movement. Plain moves wait in moveProcess until the command
 * releases them, level-gate crossings and lift rides wait in manual delays until the restricted
 * areas ahead admit the agent, and a stop sends the agent back through recalculateRouteAction.
 * Each branch rejoins idle, and a finished route leaves through exitAction to out.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * T is the type of agent carried through the block. A single instance serves many agents at once
 * and tells them apart only by their entries in states.
 */
public class FreeSpaceSendTo_xjal<T extends Agent> extends MHLBlock_xjal {
   /**
    * Maps each agent inside the block to its AgentState, in insertion order. An entry is created
    * when the agent enters, replaced on recalculation, and dropped on exit or remove. Most
    * handlers call get without a null check, so they rely on the agent still having an entry.
    */
   @MireMexCustomSerialization
   private transient LinkedHashMap<Agent, FreeSpaceSendTo_xjal<T>.AgentState> states = new LinkedHashMap();
   /**
    * Built once per class from FreeSpaceSendTo_xjal.class and shared by every instance through
    * getElementDesciptors.
    */
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FreeSpaceSendTo_xjal.class);
   @MireMexInternalCodegenAPI
   protected static final int BASE_INDEX = 0;
   /**
    * These thirteen embedded blocks are created in initializeStructure, configured and wired in
    * doCreate, and started in doStart. getNameOf, getEmbeddedObjects, onDestroy and doFinish each
    * walk the same set.
    */
   public Delay<T> delayForRouteCalculation;
   public SelectOutputOut<T> exitAction;
   public SelectOutputIn<T> selectProcess;
   public SelectOutputOut<T> levelGateAction;
   public SelectOutputOut<T> liftAction;
   public SelectOutputOut<T> moveAction;
   public Delay<T> moveProcess;
   public InternalFlowchart_xjal<Agent> liftProcess;
   public Delay<T> idle;
   public SelectOutputOut<T> recalculateRouteAction;
   public PlainTransfer<T> enter;
   public Delay<T> levelGateProcess;
   public Delay<T> waitForRestrictedArea;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_2 = 2;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_3 = 3;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_4 = 4;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_5 = 5;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_6 = 6;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_7 = 7;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_8 = 8;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_9 = 9;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_10 = 10;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_11 = 11;
   @MireMexInternalCodegenAPI
   protected static final int INDEX_12 = 12;
   protected ShapeRectangle backgroundRect;
   protected ShapeOval dotOval;
   protected ShapeLine strokeLine;
   protected ShapePolyLine arrowLine;
   protected ShapeOval pinOval;
   protected ShapeArc outerArc;
   protected ShapeArc innerArc;
   protected ShapePolyLine tailLine;
   protected ShapeOval pinOval2;
   protected ShapeGroup iconGroup;
   /**
    * The single drawing level of this block. createLevels appends it after the levels of the
    * superclass.
    */
   protected Level level;
   private Level[] levels;
   /**
    * in is mapped onto enter.in and out onto exitAction.out in doCreate, so agents cross the block
    * boundary only through those two inner ports.
    */
   public Port<Object, Object> in = new Port(this);
   public Port<Object, Object> out = new Port(this);
   /**
    * Resolved along the owner chain by initializeStores, both at construction and whenever the
    * owner changes. It stays null when no Seize, Release or MoveBy transporter owner supplies one.
    */
   @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
   public transient Store store;
   @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
   public transient Retrieve retrieve;

   /**
    * Reports no database logging for every logging type.
    */
   @MireMexInternalCodegenAPI
   public boolean isLoggingToDB(LoggingType type) {
      return false;
   }

   /**
    * Used when a state stores no explicit location. planRoute and findRoute call getType on the
    * result, so a subclass must return a non-null location for every agent that enters without
    * one.
    */
   public ILocation targetLocation(T agent) {
      return null;
   }

   /**
    * Hook called after the agent's state has been created in onEnterTransfer, so the state already
    * exists while it runs.
    */
   public void onEnter(T agent) {
   }

   /**
    * Hook called after the agent's state has been removed and its route cancelled, just as the
    * agent leaves through exitAction.
    */
   public void onExit(T agent) {
   }

   /**
    * Hook called when an agent is removed from delayForRouteCalculation, moveProcess, idle,
    * levelGateProcess or waitForRestrictedArea. The gate and wait handlers first cancel the
    * agent's pending area notifications.
    */
   public void onRemove(T agent) {
   }

   /**
    * Hook called from RouteCommand.onStart, right after moveProcess has released the agent.
    */
   public void onTargetReach(T agent) {
   }

   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
   }

   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors;
   }

   /**
    * Schedules a restricted-area retry after a relative time. RouteCommand.enterArea passes 0,
    * which asks for the retry at the current time.
    */
   public TryEnterToRestrictedAreaEvent create_TryEnterToRestrictedAreaEvent(double time, T agent) {
      return new TryEnterToRestrictedAreaEvent(this, time, agent);
   }

   public TryEnterToRestrictedAreaEvent create_TryEnterToRestrictedAreaEvent(double time, TimeUnits units, T agent) {
      return new TryEnterToRestrictedAreaEvent(this, time, units, agent);
   }

   /**
    * Same as the factories above, but time is an absolute model time, because the event is built
    * with absolute set to true.
    */
   @MireMexInternalAPI
   public TryEnterToRestrictedAreaEvent create_TryEnterToRestrictedAreaEvent_absoluteTime_xjal(double time, T agent) {
      return new TryEnterToRestrictedAreaEvent(this, time, true, agent);
   }

   /**
    * Runs when a retry event fires. An agent that no longer has a state is ignored. Otherwise the
    * agent is released only if every ready area node admits it. An empty set of ready nodes leaves
    * ready at true and also releases it. For example, with two nodes where the first admits and
    * the second refuses, ready ends false and the agent keeps waiting. restrictedAreaEvent is
    * cleared in every case, so enterArea can schedule a fresh retry.
    */
   @MireMexInternalCodegenAPI
   public void on_TryEnterToRestrictedAreaEvent_xjal(T agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state;
      if ((state = this.states.get(agent)) != null) {
         RestrictedAreaExtension extension = RestrictedAreaExtension.tryOf(agent);
         boolean ready = true;
         Iterator iterator = extension.getReadyAreaNodes().iterator();

         // every pending area must accept the agent before it may go on
         while(iterator.hasNext()) {
            AreaNode node = (AreaNode)iterator.next();
            if (!(ready = node.isAllowedToEnter(agent))) {
               break;
            }
         }

         // stopDelay is called on both manual delays because the agent may be waiting either
         // before a level gate or after a lift ride.
         if (ready) {
            this.levelGateProcess.stopDelay(agent);
            this.waitForRestrictedArea.stopDelay(agent);
         }

         state.restrictedAreaEvent = null;
      }

   }

   /**
    * Resolves an embedded block to its field name by identity comparison and falls back to the
    * superclass for anything else.
    */
   public String getNameOf(Agent agent) {
      if (agent == this.delayForRouteCalculation) {
         return "delayForRouteCalculation";
      } else if (agent == this.exitAction) {
         return "exitAction";
      } else if (agent == this.selectProcess) {
         return "selectProcess";
      } else if (agent == this.levelGateAction) {
         return "levelGateAction";
      } else if (agent == this.liftAction) {
         return "liftAction";
      } else if (agent == this.moveAction) {
         return "moveAction";
      } else if (agent == this.moveProcess) {
         return "moveProcess";
      } else if (agent == this.liftProcess) {
         return "liftProcess";
      } else if (agent == this.idle) {
         return "idle";
      } else if (agent == this.recalculateRouteAction) {
         return "recalculateRouteAction";
      } else if (agent == this.enter) {
         return "enter";
      } else if (agent == this.levelGateProcess) {
         return "levelGateProcess";
      } else {
         return agent == this.waitForRestrictedArea ? "waitForRestrictedArea" : super.getNameOf(agent);
      }
   }

   public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
      return super.getAnimationSettingsOf(agent);
   }

   public String getNameOf(AgentList<?> list) {
      return super.getNameOf(list);
   }

   public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
      return super.getAnimationSettingsOf(list);
   }

   /**
    * The delay length comes from the agent's fleet. Leaving the delay plans the route, and removal
    * from it calls the public onRemove hook.
    */
   protected Delay<T> createRouteDelay() {
      return new Delay<T>(this.getEngine(), this, (AgentList)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public double delayTime(T agent) {
            return FreeSpaceSendTo_xjal.this.routeDelayTime(this, agent);
         }

         @MireMexInternalCodegenAPI
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return TimeUnits.SECOND;
         }

         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onRouteDelayExit(this, agent);
         }

         public void onRemove(T agent) {
            FreeSpaceSendTo_xjal.this.onRouteDelayRemove(this, agent);
         }
      };
   }

   /**
    * Uses the default values of the delay for everything except maximumCapacity. idle below is
    * configured the same way.
    */
   private void configureRouteDelay(Delay<T> delay, TableInput input) {
      delay.type = delay._type_DefaultValue_xjal();
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureRouteDelay(Delay<T> delay, TableInput input) {
      delay.setSpeed(10.0D, MPS);
   }

   /**
    * Terminal branch. Its port is mapped to the block's out, so leaving it leaves the block.
    */
   protected SelectOutputOut<T> createExitAction() {
      return new SelectOutputOut<T>(this.getEngine(), this, (AgentList)null) {
         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onExitAction(this, agent);
         }
      };
   }

   /**
    * Linking this output to selectProcess lets chooseOutput return this instance to send an agent
    * here. Every SelectOutputOut in the block is linked the same way.
    */
   private void configureExitAction(SelectOutputOut<T> out, TableInput input) {
      out.selectOutputIn = FreeSpaceSendTo_xjal.this.selectProcess;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureExitAction(SelectOutputOut<T> out, TableInput input) {
   }

   /**
    * Delegates the routing decision to selectOutputFor through chooseOutput.
    */
   protected SelectOutputIn<T> createSelectProcess() {
      return new SelectOutputIn<T>(this.getEngine(), this, (AgentList)null) {
         public SelectOutputOut choice(T agent) {
            return FreeSpaceSendTo_xjal.this.chooseOutput(this, agent);
         }
      };
   }

   /**
    * With a non-probabilistic condition, the branch is fixed by the output that choice returns for
    * each agent.
    */
   private void configureSelectProcess(SelectOutputIn<T> in, TableInput input) {
      in.conditionIsProbabilistic = false;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureSelectProcess(SelectOutputIn<T> in, TableInput input) {
   }

   protected SelectOutputOut<T> createLevelGateAction() {
      return new SelectOutputOut<T>(this.getEngine(), this, (AgentList)null) {
         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onLevelGateAction(this, agent);
         }
      };
   }

   private void configureLevelGateAction(SelectOutputOut<T> out, TableInput input) {
      out.selectOutputIn = FreeSpaceSendTo_xjal.this.selectProcess;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureLevelGateAction(SelectOutputOut<T> out, TableInput input) {
   }

   protected SelectOutputOut<T> createLiftAction() {
      return new SelectOutputOut<T>(this.getEngine(), this, (AgentList)null) {
         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onLiftAction(this, agent);
         }
      };
   }

   private void configureLiftAction(SelectOutputOut<T> out, TableInput input) {
      out.selectOutputIn = FreeSpaceSendTo_xjal.this.selectProcess;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureLiftAction(SelectOutputOut<T> out, TableInput input) {
   }

   protected SelectOutputOut<T> createMoveAction() {
      return new SelectOutputOut<T>(this.getEngine(), this, (AgentList)null) {
         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onMoveAction(this, agent);
         }
      };
   }

   private void configureMoveAction(SelectOutputOut<T> out, TableInput input) {
      out.selectOutputIn = FreeSpaceSendTo_xjal.this.selectProcess;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureMoveAction(SelectOutputOut<T> out, TableInput input) {
   }

   /**
    * A manual delay with no timeout: an agent stays here until RouteCommand calls stopDelay on
    * arrival, on start, or on a stop outside a lift ride.
    */
   protected Delay<T> createMoveProcess() {
      return new Delay<T>(this.getEngine(), this, (AgentList)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public void onRemove(T agent) {
            FreeSpaceSendTo_xjal.this.onMoveProcessRemove(this, agent);
         }
      };
   }

   private void configureMoveProcess(Delay<T> delay, TableInput input) {
      delay.type = Delay.MANUAL;
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureMoveProcess(Delay<T> delay, TableInput input) {
   }

   /**
    * Performs a lift ride. The lift and the source and target lift ports are read from the current
    * PortMovement of the agent's route through its AgentState.
    */
   protected InternalFlowchart_xjal<Agent> createLiftProcess() {
      return new InternalFlowchart_xjal<Agent>(this.getEngine(), this, (AgentList)null) {
         public Lift lift(Agent agent) {
            return FreeSpaceSendTo_xjal.this.liftOf(this, agent);
         }

         public LiftPortImpl sourceLiftPort(Agent agent) {
            return FreeSpaceSendTo_xjal.this.sourceLiftPortOf(this, agent);
         }

         public LiftPortImpl targetLiftPort(Agent agent) {
            return FreeSpaceSendTo_xjal.this.targetLiftPortOf(this, agent);
         }

         public void onExit(Agent agent) {
            FreeSpaceSendTo_xjal.this.onLiftProcessExit(this, agent);
         }
      };
   }

   /**
    * Sets the internal flowchart to its LIFT type, which relies on the lift, sourceLiftPort and
    * targetLiftPort overrides above.
    */
   private void configureLiftProcess(InternalFlowchart_xjal<Agent> flowchart, TableInput input) {
      flowchart.type = InternalFlowchart_xjal.LIFT;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureLiftProcess(InternalFlowchart_xjal<Agent> flowchart, TableInput input) {
   }

   /**
    * Every branch except the exit and the recalculation flows through this delay before reaching
    * selectProcess.
    */
   protected Delay<T> createIdle() {
      return new Delay<T>(this.getEngine(), this, (AgentList)null) {
         public double delayTime(T agent) {
            return FreeSpaceSendTo_xjal.this.idleDelayTime(this, agent);
         }

         @MireMexInternalCodegenAPI
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return TimeUnits.SECOND;
         }

         public void onRemove(T agent) {
            FreeSpaceSendTo_xjal.this.onIdleRemove(this, agent);
         }
      };
   }

   private void configureIdle(Delay<T> delay, TableInput input) {
      delay.type = delay._type_DefaultValue_xjal();
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureIdle(Delay<T> delay, TableInput input) {
   }

   /**
    * Sends the agent back to delayForRouteCalculation after its state has been replaced by
    * onRecalculateRouteAction.
    */
   protected SelectOutputOut<T> createRecalculateRouteAction() {
      return new SelectOutputOut<T>(this.getEngine(), this, (AgentList)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onRecalculateRouteAction(this, agent);
         }
      };
   }

   private void configureRecalculateRouteAction(SelectOutputOut<T> out, TableInput input) {
      out.selectOutputIn = FreeSpaceSendTo_xjal.this.selectProcess;
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureRecalculateRouteAction(SelectOutputOut<T> out, TableInput input) {
      out.setSpeed(10.0D, MPS);
   }

   /**
    * On entry, creates the per-agent state before calling the public onEnter hook.
    */
   protected PlainTransfer<T> createEnter() {
      return new PlainTransfer<T>(this.getEngine(), this, (AgentList)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public void onEnter(T agent) {
            FreeSpaceSendTo_xjal.this.onEnterTransfer(this, agent);
         }
      };
   }

   private void configureEnter(PlainTransfer<T> transfer, TableInput input) {
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureEnter(PlainTransfer<T> transfer, TableInput input) {
   }

   /**
    * Holds an agent in front of a level gate. Entry checks the restricted areas beyond the gate,
    * exit moves the agent across, and removal withdraws its pending area requests.
    */
   protected Delay<T> createLevelGateProcess() {
      return new Delay<T>(this.getEngine(), this, (AgentList)null) {
         public void onEnter(T agent, double delayTime) {
            FreeSpaceSendTo_xjal.this.onLevelGateEnter(this, agent, delayTime);
         }

         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onLevelGateExit(this, agent);
         }

         public void onRemove(T agent) {
            FreeSpaceSendTo_xjal.this.onLevelGateRemove(this, agent);
         }
      };
   }

   /**
    * Manual type: the agent waits until checkRestrictedAreaAtGate or the retry event calls
    * stopDelay.
    */
   private void configureLevelGateProcess(Delay<T> delay, TableInput input) {
      delay.type = Delay.MANUAL;
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureLevelGateProcess(Delay<T> delay, TableInput input) {
   }

   /**
    * Holds an agent after a lift ride until the restricted areas at its landing position admit it.
    * Exit then places the agent on the target level.
    */
   protected Delay<T> createWaitForRestrictedArea() {
      return new Delay<T>(this.getEngine(), this, (AgentList)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType type) {
            return false;
         }

         public void onEnter(T agent, double delayTime) {
            FreeSpaceSendTo_xjal.this.onWaitEnter(this, agent, delayTime);
         }

         public void onExit(T agent) {
            FreeSpaceSendTo_xjal.this.onWaitExit(this, agent);
         }

         public void onRemove(T agent) {
            FreeSpaceSendTo_xjal.this.onWaitRemove(this, agent);
         }
      };
   }

   private void configureWaitForRestrictedArea(Delay<T> delay, TableInput input) {
      delay.type = Delay.MANUAL;
      delay.capacity = delay._capacity_DefaultValue_xjal();
      delay.maximumCapacity = true;
      delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
      delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
      delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
      delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void afterConfigureWaitForRestrictedArea(Delay<T> delay, TableInput input) {
   }

   /**
    * Asks the agent's fleet for the route-calculation time in seconds, the same unit the delay
    * declares for delayTime.
    */
   private double routeDelayTime(Delay<T> delay, T agent) {
      return TransporterExtension.ext(agent).getFleet().delayForRouteCalculation(agent, TimeUnits.SECOND);
   }

   /**
    * The route is planned as the agent leaves this delay, so state.route is set before
    * selectOutputFor reads it. The agent's state must exist at this point, because get is not
    * null-checked.
    */
   private void onRouteDelayExit(Delay<T> delay, T agent) {
      this.states.get(agent).planRoute();
   }

   private void onRouteDelayRemove(Delay<T> delay, T agent) {
      this.onRemove(agent);
   }

   /**
    * The state is removed, which cancels the route and releases the agent from the area manager,
    * before the hook runs. The hook therefore sees the agent as no longer tracked.
    */
   private void onExitAction(SelectOutputOut<T> out, T agent) {
      MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Exit action {item=%s}", new Object[]{agent});
      this.removeState(agent);
      this.onExit(agent);
   }

   private SelectOutputOut chooseOutput(SelectOutputIn<T> in, T agent) {
      return this.selectOutputFor(agent);
   }

   /**
    * The level-gate, lift and move actions only log. The work happens in the blocks their outputs
    * connect to.
    */
   private void onLevelGateAction(SelectOutputOut<T> out, T agent) {
      MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Level gate action {item=%s}", new Object[]{agent});
   }

   private void onLiftAction(SelectOutputOut<T> out, T agent) {
      MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Lift action {item=%s}", new Object[]{agent});
   }

   private void onMoveAction(SelectOutputOut<T> out, T agent) {
      MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Move action {item=%s}", new Object[]{agent});
   }

   private void onMoveProcessRemove(Delay<T> delay, T agent) {
      this.onRemove(agent);
   }

   /**
    * The three lift lookups read the current movement of the agent's route, which is a lift
    * PortMovement whenever selectOutputFor has chosen liftAction.
    */
   private Lift liftOf(InternalFlowchart_xjal<Agent> flowchart, Agent agent) {
      return this.states.get(agent).lift();
   }

   private LiftPortImpl sourceLiftPortOf(InternalFlowchart_xjal<Agent> flowchart, Agent agent) {
      return this.states.get(agent).sourceLiftPort();
   }

   private LiftPortImpl targetLiftPortOf(InternalFlowchart_xjal<Agent> flowchart, Agent agent) {
      return this.states.get(agent).targetLiftPort();
   }

   /**
    * Records the lift on the transporter and places the agent on the target gate's level at that
    * gate's centroid. The lift reference stays set until onWaitExit or onWaitRemove clears it.
    */
   private void onLiftProcessExit(InternalFlowchart_xjal<Agent> flowchart, Agent agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state = this.states.get(agent);
      TransporterExtension.ext(agent).setLift(state.lift());
      LevelGate target = (LevelGate)((PortMovement)state.route.getCurrentMovement()).getTarget();
      this.getSettings().getLevelSystem(target.getLevel());
      Level targetLevel = target.getLevel();
      agent.setLevel(targetLevel);
      AgentUtils.setPositionOnLevel(agent, targetLevel, target.getCentroid());
   }

   /**
    * A zero-length delay, so agents pass through idle without waiting for simulated time.
    */
   private double idleDelayTime(Delay<T> delay, T agent) {
      return 0.0D;
   }

   private void onIdleRemove(Delay<T> delay, T agent) {
      this.onRemove(agent);
   }

   /**
    * The old state must be read before removeState discards it, because only its location is
    * carried into the new state. The new state has no route and recalculate is false, so the next
    * pass through delayForRouteCalculation plans from scratch.
    */
   private void onRecalculateRouteAction(SelectOutputOut<T> out, T agent) {
      MHLLogger.debug(FreeSpaceSendTo_xjal.class, this, "Recalculate route action {item=%s}", new Object[]{agent});
      FreeSpaceSendTo_xjal<T>.AgentState state = this.states.get(agent);
      this.removeState(agent);
      this.putState(agent, state.location);
   }

   /**
    * The state is created with no location, so planning later falls back to targetLocation.
    */
   private void onEnterTransfer(PlainTransfer<T> transfer, T agent) {
      this.createState(agent);
      this.onEnter(agent);
   }

   private void onLevelGateEnter(Delay<T> delay, T agent, double delayTime) {
      this.checkRestrictedAreaAtGate(agent);
   }

   /**
    * The ready nodes are copied into a list first, so the loop walks a snapshot while each node is
    * notified of the cancellation. The crossing happens after the cancellations.
    */
   private void onLevelGateExit(Delay<T> delay, T agent) {
      RestrictedAreaExtension.tryOf(agent).getReadyAreaNodes().stream().collect(Collectors.toList()).forEach((node) -> {
         node.notifyCancelReadyToEnter(agent);
      });
      this.moveAcrossLevelGate(agent);
   }

   /**
    * Withdraws the agent's readiness from every area node before the public removal hook runs.
    */
   private void onLevelGateRemove(Delay<T> delay, T agent) {
      RestrictedAreaExtension.tryOf(agent).getReadyAreaNodes().stream().collect(Collectors.toList()).forEach((node) -> {
         node.notifyCancelReadyToEnter(agent);
      });
      this.onRemove(agent);
   }

   /**
    * Looks for restricted areas at the agent's current position on its current level. If there are
    * none, the agent is released immediately. Otherwise each area node is told the agent is ready,
    * and release waits for the retry event.
    */
   private void onWaitEnter(Delay<T> delay, T agent, double delayTime) {
      Iterator areas = this.getSettings().getLevelSystem(agent.getLevel()).getLevelGrid().restrictedAreasAt(agent.getXYZ(), agent);
      if (!areas.hasNext()) {
         this.waitForRestrictedArea.stopDelay(agent);
      } else {
         areas.forEachRemaining((Consumer<RestrictedAreaData>) (data) -> {
            data.getAreaNode().notifyReadyToEnter(agent);
         });
      }

   }

   /**
    * Clears the lift recorded by onLiftProcessExit, withdraws pending area requests, and only then
    * places the agent on the target level.
    */
   private void onWaitExit(Delay<T> delay, T agent) {
      TransporterExtension.ext(agent).setLift((Lift)null);
      RestrictedAreaExtension.tryOf(agent).getReadyAreaNodes().stream().collect(Collectors.toList()).forEach((node) -> {
         node.notifyCancelReadyToEnter(agent);
      });
      this.moveThroughLevelGate(agent);
   }

   private void onWaitRemove(Delay<T> delay, T agent) {
      TransporterExtension.ext(agent).setLift((Lift)null);
      RestrictedAreaExtension.tryOf(agent).getReadyAreaNodes().stream().collect(Collectors.toList()).forEach((node) -> {
         node.notifyCancelReadyToEnter(agent);
      });
      this.onRemove(agent);
   }

   /**
    * Tolerates an agent with no state. When a state exists, its route is cancelled after the entry
    * has left the map.
    */
   private void removeState(Agent agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state = this.states.remove(agent);
      if (state != null) {
         state.cancelRoute();
      }

   }

   /**
    * Returns null for an agent this block does not track. Otherwise the agent is taken from the
    * first of idle, moveProcess, delayForRouteCalculation, levelGateProcess and
    * waitForRestrictedArea that returns it;
    * the && chain stops there. If none returns it, a RuntimeException is thrown and the state is
    * kept. On success the state is dropped and its route cancelled.
    */
   @MireMexInternalAPI
   public Agent remove(Agent agent, FlowchartBlock block) {
      if (!this.states.containsKey(agent)) {
         return null;
      } else if (this.idle.remove(agent, block) == null && this.moveProcess.remove(agent, block) == null && this.delayForRouteCalculation.remove(agent, block) == null && this.levelGateProcess.remove(agent, block) == null && this.waitForRestrictedArea.remove(agent, block) == null) {
         throw new RuntimeException();
      } else {
         this.removeState(agent);
         return agent;
      }
   }

   // picks the next step from the current movement of the agent's route
   private SelectOutputOut selectOutputFor(T agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state = this.states.get(agent);
      // The checks run in a fixed order: a finished route exits even if recalculate is set, and a
      // recalculation takes precedence over the current movement. For a PortMovement between two
      // LevelGates, gates paired with each other give levelGateAction, while gates whose paired
      // ports are both LiftPortImpl give liftAction. Any other movement raises an error.
      if (state.route.isFinished()) {
         return this.exitAction;
      } else if (state.recalculate) {
         return this.recalculateRouteAction;
      } else {
         IMovement movement;
         if ((movement = state.route.getCurrentMovement()) instanceof PlainMovement) {
            return this.moveAction;
         } else if (movement instanceof PortMovement) {
            PortMovement portMovement = (PortMovement)movement;
            MarkupPort source = portMovement.getSource();
            MarkupPort target = portMovement.getTarget();
            if (source instanceof LevelGate && target instanceof LevelGate) {
               if (source.getPairedPort() == target) {
                  return this.levelGateAction;
               } else if (source.getPairedPort() instanceof LiftPortImpl && target.getPairedPort() instanceof LiftPortImpl) {
                  return this.liftAction;
               } else {
                  throw this.error("Internal error: Incorrect PortMovement");
               }
            } else {
               throw this.error("Internal error: Incorrect PortMovement");
            }
         } else {
            throw this.error("Internal error: Unsupported movement");
         }
      }
   }

   /**
    * Maps the agent's position from the source gate to the target gate and raises z to the target
    * level's height. It then searches the target level's grid at that point. This is the position
    * the agent will take when moveAcrossLevelGate runs.
    */
   private void checkRestrictedAreaAtGate(T agent) {
      PortMovement movement = (PortMovement)this.states.get(agent).route.getCurrentMovement();
      LevelGate source = (LevelGate)movement.getSource();
      LevelGate target = (LevelGate)movement.getTarget();
      // Speed is refreshed here, as the agent enters the gate delay, and again in
      // moveAcrossLevelGate.
      MovingEntityDelegate.getDelegate(agent).refreshSpeed();
      Position position;
      (position = (Position)AgentUtils.mapPointBetweenGatesNew(agent.getPosition(), source, target)).z = target.getLevel().getZ();
      Iterator areas = this.getSettings().getLevelSystem(target.getLevel()).getLevelGrid().restrictedAreasAt(position, agent);
      // If no restricted area lies at the landing point, the gate delay is released immediately.
      // Otherwise each area node is told the agent is ready, and release waits for
      // on_TryEnterToRestrictedAreaEvent_xjal.
      if (!areas.hasNext()) {
         this.levelGateProcess.stopDelay(agent);
      } else {
         areas.forEachRemaining((Consumer<RestrictedAreaData>) (data) -> {
            data.getAreaNode().notifyReadyToEnter(agent);
         });
      }

   }

   /**
    * Replaces any existing entry for the agent with a fresh state that keeps the given location.
    */
   private void putState(T agent, ILocation location) {
      this.states.put(agent, new AgentState(agent, location));
   }

   /**
    * Starts from the agent's current level and XYZ. A null location falls back to targetLocation.
    * A conveyor offset is routed with its own overload. The five point-like location types are
    * first reduced to a point on the location's level. Any other type leaves route null.
    */
   private RouteLink findRoute(T agent, ILocation location) {
      LocationXYZ start = new LocationXYZ(agent.getLevel(), agent.getXYZ());
      RouteLink route = null;
      if (location == null) {
         location = this.targetLocation(agent);
      }

      switch(location.getType()) {
      case LOCATION_CONVEYOR_OFFSET:
         route = this.getSettings().findRoute(agent, start, (LocationConveyorOffset)location, true);
         break;
      case LOCATION_CONVEYOR_CUSTOM_STATION:
      case LOCATION_PATH_OFFSET:
      case LOCATION_NODE:
      case LOCATION_ATTRACTOR:
      case LOCATION_XYZ:
         Point targetPoint = MarkupUtils.getLocationPoint(location);
         LocationXYZ target = new LocationXYZ(location.getLevel(), targetPoint);
         route = this.getSettings().findRoute(agent, start, target, true);
         break;
      default:
         break;
      }

      // When no route is found, a path-not-found marker is shown at the target point in the
      // agent's space and an error is reported with the source and target levels and positions.
      // The possibly null route is still returned to planRoute.
      if (route == null) {
         Point point = MarkupUtils.getLocationPoint(location);
         agent.getSpace();
         PathNotFoundAnimator animator = new PathNotFoundAnimator(agent, point);
        AnimatorShapeGroups.getShapeGroup(agent.getSpace()).addAnimator(animator);
         animator.show();
         this.error("Path not found! {agent=%s, source={level=%s, pos=%s}, target={level=%s, pos=%s}}", agent, agent.getLevel() == null ? null : agent.getLevel().getName(), agent.getXYZ(), location.getLevel() == null ? null : location.getLevel().getName(), point);
      }

      return route;
   }

   /**
    * The state starts with no location and no route. planRoute fills the route when the agent
    * leaves delayForRouteCalculation.
    */
   private void createState(T agent) {
      this.states.put(agent, new AgentState(agent));
   }

   /**
    * Moves an agent between two paired level gates. It is taken off the source level system, given
    * the target level and the mapped position, and added to the target level system. Its
    * free-space motion is marked blocked, and the route advances past the gate movement.
    */
   private void moveAcrossLevelGate(T agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state;
      PortMovement movement = (PortMovement)(state = this.states.get(agent)).route.getCurrentMovement();
      LevelGate source = (LevelGate)movement.getSource();
      LevelGate target = (LevelGate)movement.getTarget();
      MovingEntityDelegate.getDelegate(agent).refreshSpeed();
      Position position;
      (position = (Position)AgentUtils.mapPointBetweenGatesNew(agent.getPosition(), source, target)).z = target.getLevel().getZ();
      LevelSystem sourceSystem = this.getSettings().getLevelSystem(source.getLevel());
      LevelSystem targetSystem = this.getSettings().getLevelSystem(target.getLevel());
      sourceSystem.removeAgent(agent);
      agent.setLevel(target.getLevel());
      agent.setPosition(position);
      targetSystem.addAgent(agent);
      ((FreeSpaceMovementData)MovingEntityDelegate.getDelegate(agent).getMotion()).setBlocked(true);
      state.route.advance();
   }

   /**
    * Used after a lift ride. The agent is put at the target gate's centroid on the target level
    * and added to that level system. The route then advances past the lift movement.
    */
   private void moveThroughLevelGate(T agent) {
      FreeSpaceSendTo_xjal<T>.AgentState state = this.states.get(agent);
      LevelGate target = (LevelGate)((PortMovement)state.route.getCurrentMovement()).getTarget();
      LevelSystem targetSystem = this.getSettings().getLevelSystem(target.getLevel());
      Level targetLevel = target.getLevel();
      agent.setLevel(targetLevel);
      AgentUtils.setPositionOnLevel(agent, targetLevel, target.getCentroid());
      targetSystem.addAgent(agent);
      state.route.advance();
   }

   @MireMexInternalCodegenAPI
   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   @MireMexInternalCodegenAPI
   public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
   }

   /**
    * Vertices of the arrow polyline, (0,0), (4,4) and (0,8), which form a chevron. The three
    * arrays must have the same length as the count of 3 passed in createShapes.
    */
   @MireMexInternalCodegenAPI
   protected static final double[] lineXs() {
      return new double[]{0.0D, 4.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] lineYs() {
      return new double[]{0.0D, 4.0D, 8.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] lineZs() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }

   /**
    * Vertices of the tail polyline, (0,0), (0,4), (10,4) and (10,0), an open three-sided shape.
    * The four points match the count of 4 in createShapes.
    */
   @MireMexInternalCodegenAPI
   protected static final double[] tailXs() {
      return new double[]{0.0D, 0.0D, 10.0D, 10.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] tailYs() {
      return new double[]{0.0D, 4.0D, 4.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   protected static final double[] tailZs() {
      return new double[]{0.0D, 0.0D, 0.0D, 0.0D};
   }

   @MireMexInternalCodegenAPI
   private void addLevelElements() {
      this.level.addAll(new LevelElement[0]);
   }

   public Level[] getLevels() {
      return this.levels;
   }

   /**
    * Builds the icon shapes. All of them except backgroundRect are later grouped in iconGroup,
    * whose origin offsets their coordinates.
    */
   @MireMexInternalCodegenAPI
   private void createShapes() {
      this.backgroundRect = new ShapeRectangle(this.SHAPE_DRAW_2D, true, 280.0D, -515.0D, 0.0D, 0.0D, (java.awt.Color)null, UtilitiesColor.purple, 40.0D, 30.0D, 10.0D, 1.0D, this.LINE_STYLE_SOLID);
      this.dotOval = new ShapeOval(this.SHAPE_DRAW_2D, true, -4.0D, 6.0D, 0.0D, 0.0D, (java.awt.Color)null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, this.LINE_STYLE_SOLID);
      this.strokeLine = new ShapeLine(this.SHAPE_DRAW_2D, true, 1.0D, -1.0D, 0.0D, UtilitiesColor.white, 8.0D, 0.0D, 0.0D, 2.0D, 10.0D, this.LINE_STYLE_SOLID);
      this.arrowLine = new ShapePolyLine(this.SHAPE_DRAW_2D, true, 9.0D, -5.0D, 0.0D, UtilitiesColor.white, (java.awt.Color)null, 3, lineXs(), lineYs(), lineZs(), false, 10.0D, 2.0D, this.LINE_STYLE_SOLID);
      this.pinOval = new ShapeOval(this.SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, (java.awt.Color)null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, this.LINE_STYLE_SOLID);
      this.outerArc = new ShapeArc(this.SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, (java.awt.Color)null, 5.0D, 5.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, this.LINE_STYLE_SOLID);
      this.innerArc = new ShapeArc(this.SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, (java.awt.Color)null, 8.0D, 8.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, this.LINE_STYLE_SOLID);
      this.tailLine = new ShapePolyLine(this.SHAPE_DRAW_2D, true, -12.0D, -2.0D, 0.0D, UtilitiesColor.white, (java.awt.Color)null, 4, tailXs(), tailYs(), tailZs(), false, 10.0D, 2.0D, this.LINE_STYLE_SOLID);
      this.pinOval2 = new ShapeOval(this.SHAPE_DRAW_2D, true, -10.0D, 6.0D, 0.0D, 0.0D, (java.awt.Color)null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, this.LINE_STYLE_SOLID);
   }

   @MireMexInternalCodegenAPI
   private void createIconGroup() {
      this.iconGroup = new ShapeGroup(this, this.SHAPE_DRAW_2D, true, 302.0D, -498.0D, 0.0D, 0.0D, new Object[]{this.dotOval, this.strokeLine, this.arrowLine, this.pinOval, this.outerArc, this.innerArc, this.tailLine, this.pinOval2});
   }

   @MireMexInternalCodegenAPI
   private void afterCreateShapes() {
   }

   /**
    * Creates this block's own level and appends it to the superclass's levels, so getLevels
    * returns both. Shapes are built afterwards, in the same call.
    */
   private void createLevels() {
      this.level = new Level(this, "level1", this.SHAPE_DRAW_2D3D, 0.0D, true, true);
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

   /**
    * Resolves the two boundary ports by identity and defers to the superclass for any other port.
    */
   public String getNameOf(Port<?, ?> port) {
      if (port == this.in) {
         return "in";
      } else {
         return port == this.out ? "out" : super.getNameOf(port);
      }
   }

   /**
    * Builds the embedded blocks, the level and the store and retrieve references during
    * construction.
    */
   public FreeSpaceSendTo_xjal(Engine engine, Agent owner, AgentList<? extends FreeSpaceSendTo_xjal> list) {
      super(engine, owner, list);
      this.initializeStructure();
   }

   /**
    * The store and retrieve lookups depend on the owner, so they are redone whenever the owner
    * changes.
    */
   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      this.initializeStores();
   }

   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      this.initializeStructure();
   }

   /**
    * Only instantiates the blocks. Their configuration and their links, including the
    * selectOutputIn links to selectProcess, are set later in doCreate.
    */
   @MireMexInternalCodegenAPI
   private void initializeStructure() {
      this.delayForRouteCalculation = this.createRouteDelay();
      this.exitAction = this.createExitAction();
      this.selectProcess = this.createSelectProcess();
      this.levelGateAction = this.createLevelGateAction();
      this.liftAction = this.createLiftAction();
      this.moveAction = this.createMoveAction();
      this.moveProcess = this.createMoveProcess();
      this.liftProcess = this.createLiftProcess();
      this.idle = this.createIdle();
      this.recalculateRouteAction = this.createRecalculateRouteAction();
      this.enter = this.createEnter();
      this.levelGateProcess = this.createLevelGateProcess();
      this.waitForRestrictedArea = this.createWaitForRestrictedArea();
      this.createLevels();
      this.initializeStores();
   }

   @MireMexInternalCodegenAPI
   private void initializeStores() {
      this.store = this.get_Store();
      this.retrieve = this.get_Retrieve();
   }

   public FreeSpaceSendTo_xjal() {
   }

   @MireMexInternalCodegenAPI
   private void prepareCreate() {
   }

   /**
    * For each embedded block, doCreate configures it, applies the after-configure step, and
    * creates it as embedded. It then connects the ports. selectProcess is created before the
    * actions are configured, so the selectOutputIn links refer to an existing block.
    */
   @MireMexInternalCodegenAPI
   public void doCreate() {
      super.doCreate();
      this.prepareCreate();
      this.prepareVariables();
      this.createIconGroup();
      this.addLevelElements();
      this.level.initialize();
      this.presentation.initialize_xjal(false, false, new Object[]{this.level});
      this.prepareCreate();
      this.icon.initialize_xjal((ModelElementDescriptor[])this.getElementProperty("com.miremex.libraries.material_handling.FreeSpaceSendTo_xjal.icon", "modelElementDescriptors"), true, true, new Object[]{this.backgroundRect, this.iconGroup});
      this.icon.setIconOffsets(280.0D, -510.0D);
      this.configureRouteDelay(this.delayForRouteCalculation, (TableInput)null);
      this.afterConfigureRouteDelay(this.delayForRouteCalculation, (TableInput)null);
      this.delayForRouteCalculation.createAsEmbedded();
      this.configureExitAction(this.exitAction, (TableInput)null);
      this.afterConfigureExitAction(this.exitAction, (TableInput)null);
      this.exitAction.createAsEmbedded();
      this.configureSelectProcess(this.selectProcess, (TableInput)null);
      this.afterConfigureSelectProcess(this.selectProcess, (TableInput)null);
      this.selectProcess.createAsEmbedded();
      this.configureLevelGateAction(this.levelGateAction, (TableInput)null);
      this.afterConfigureLevelGateAction(this.levelGateAction, (TableInput)null);
      this.levelGateAction.createAsEmbedded();
      this.configureLiftAction(this.liftAction, (TableInput)null);
      this.afterConfigureLiftAction(this.liftAction, (TableInput)null);
      this.liftAction.createAsEmbedded();
      this.configureMoveAction(this.moveAction, (TableInput)null);
      this.afterConfigureMoveAction(this.moveAction, (TableInput)null);
      this.moveAction.createAsEmbedded();
      this.configureMoveProcess(this.moveProcess, (TableInput)null);
      this.afterConfigureMoveProcess(this.moveProcess, (TableInput)null);
      this.moveProcess.createAsEmbedded();
      this.configureLiftProcess(this.liftProcess, (TableInput)null);
      this.afterConfigureLiftProcess(this.liftProcess, (TableInput)null);
      this.liftProcess.createAsEmbedded();
      this.configureIdle(this.idle, (TableInput)null);
      this.afterConfigureIdle(this.idle, (TableInput)null);
      this.idle.createAsEmbedded();
      this.configureRecalculateRouteAction(this.recalculateRouteAction, (TableInput)null);
      this.afterConfigureRecalculateRouteAction(this.recalculateRouteAction, (TableInput)null);
      this.recalculateRouteAction.createAsEmbedded();
      this.configureEnter(this.enter, (TableInput)null);
      this.afterConfigureEnter(this.enter, (TableInput)null);
      this.enter.createAsEmbedded();
      this.configureLevelGateProcess(this.levelGateProcess, (TableInput)null);
      this.afterConfigureLevelGateProcess(this.levelGateProcess, (TableInput)null);
      this.levelGateProcess.createAsEmbedded();
      this.configureWaitForRestrictedArea(this.waitForRestrictedArea, (TableInput)null);
      this.afterConfigureWaitForRestrictedArea(this.waitForRestrictedArea, (TableInput)null);
      this.waitForRestrictedArea.createAsEmbedded();
      // Wiring: in goes to enter, then delayForRouteCalculation, then idle, then selectProcess.
      // The move path runs moveAction, moveProcess, idle. The gate path runs levelGateAction,
      // levelGateProcess, idle. The lift path runs liftAction, liftProcess, waitForRestrictedArea,
      // idle. recalculateRouteAction leads back to delayForRouteCalculation, and exitAction leads
      // to out.
      this.out.map((Port)this.exitAction.out);
      this.moveAction.out.connect((Port)this.moveProcess.in);
      this.moveProcess.out.connect((Port)this.idle.in);
      this.liftAction.out.connect(this.liftProcess.in);
      this.delayForRouteCalculation.out.connect((Port)this.idle.in);
      this.idle.out.connect((Port)this.selectProcess.in);
      this.recalculateRouteAction.out.connect((Port)this.delayForRouteCalculation.in);
      this.in.map((Port)this.enter.in);
      this.enter.out.connect((Port)this.delayForRouteCalculation.in);
      this.levelGateAction.out.connect((Port)this.levelGateProcess.in);
      this.levelGateProcess.out.connect((Port)this.idle.in);
      this.liftProcess.out.connect((Port)this.waitForRestrictedArea.in);
      this.waitForRestrictedArea.out.connect((Port)this.idle.in);
      this.setupInitialConditions_xjal(FreeSpaceSendTo_xjal.class);
      this.afterCreateShapes();
   }

   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
      this.delayForRouteCalculation.startAsEmbedded();
      this.exitAction.startAsEmbedded();
      this.selectProcess.startAsEmbedded();
      this.levelGateAction.startAsEmbedded();
      this.liftAction.startAsEmbedded();
      this.moveAction.startAsEmbedded();
      this.moveProcess.startAsEmbedded();
      this.liftProcess.startAsEmbedded();
      this.idle.startAsEmbedded();
      this.recalculateRouteAction.startAsEmbedded();
      this.enter.startAsEmbedded();
      this.levelGateProcess.startAsEmbedded();
      this.waitForRestrictedArea.startAsEmbedded();
   }

   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      this.prepareVariables();
   }

   @MireMexInternalCodegenAPI
   private void prepareVariables() {
   }

   /**
    * Returns the owner when it is a SeizeTransporter. Otherwise it asks an owning
    * ReleaseTransporter for its SeizeTransporter, and returns null if neither path gives one.
    */
   public SeizeTransporter get_SeizeTransporter() {
      Agent owner;
      if ((owner = this.getOwner()) instanceof SeizeTransporter) {
         return (SeizeTransporter)owner;
      } else {
         ReleaseTransporter releaseTransporter;
         if ((releaseTransporter = this.get_ReleaseTransporter()) != null) {
            SeizeTransporter seizeTransporter = releaseTransporter.get_SeizeTransporter();
            if (seizeTransporter != null) {
               return seizeTransporter;
            }
         }

         return null;
      }
   }

   public ReleaseTransporter get_ReleaseTransporter() {
      Agent owner;
      if ((owner = this.getOwner()) instanceof ReleaseTransporter) {
         return (ReleaseTransporter)owner;
      } else {
         return null;
      }
   }

   /**
    * Checks, in order, the owner itself, then the SeizeTransporter found through the owner chain,
    * then an owning ReleaseTransporter. It returns the first non-null MoveByTransporter.
    */
   public MoveByTransporter get_MoveByTransporter() {
      Agent owner;
      if ((owner = this.getOwner()) instanceof MoveByTransporter) {
         return (MoveByTransporter)owner;
      } else {
         SeizeTransporter seizeTransporter;
         MoveByTransporter moveByTransporter;
         if ((seizeTransporter = this.get_SeizeTransporter()) != null) {
            moveByTransporter = seizeTransporter.get_MoveByTransporter();
            if (moveByTransporter != null) {
               return moveByTransporter;
            }
         }

         ReleaseTransporter releaseTransporter;
         if ((releaseTransporter = this.get_ReleaseTransporter()) != null) {
            moveByTransporter = releaseTransporter.get_MoveByTransporter();
            if (moveByTransporter != null) {
               return moveByTransporter;
            }
         }

         return null;
      }
   }

   /**
    * Takes the first non-null Store from the Seize, Release and MoveBy transporters, in that
    * order. It returns null when none of them is found or none has a store.
    */
   public Store get_Store() {
      SeizeTransporter seizeTransporter;
      if ((seizeTransporter = this.get_SeizeTransporter()) != null) {
         Store store = seizeTransporter.get_Store();
         if (store != null) {
            return store;
         }
      }

      ReleaseTransporter releaseTransporter;
      if ((releaseTransporter = this.get_ReleaseTransporter()) != null) {
         Store store = releaseTransporter.get_Store();
         if (store != null) {
            return store;
         }
      }

      MoveByTransporter moveByTransporter;
      if ((moveByTransporter = this.get_MoveByTransporter()) != null) {
         Store store = moveByTransporter.get_Store();
         if (store != null) {
            return store;
         }
      }

      return null;
   }

   /**
    * Follows the same Seize, Release, MoveBy order as get_Store, but for Retrieve.
    */
   public Retrieve get_Retrieve() {
      SeizeTransporter seizeTransporter;
      if ((seizeTransporter = this.get_SeizeTransporter()) != null) {
         Retrieve retrieve = seizeTransporter.get_Retrieve();
         if (retrieve != null) {
            return retrieve;
         }
      }

      ReleaseTransporter releaseTransporter;
      if ((releaseTransporter = this.get_ReleaseTransporter()) != null) {
         Retrieve retrieve = releaseTransporter.get_Retrieve();
         if (retrieve != null) {
            return retrieve;
         }
      }

      MoveByTransporter moveByTransporter;
      if ((moveByTransporter = this.get_MoveByTransporter()) != null) {
         Retrieve retrieve = moveByTransporter.get_Retrieve();
         if (retrieve != null) {
            return retrieve;
         }
      }

      return null;
   }

   /**
    * Starts from the superclass list, or a new list when that is null, and appends all thirteen
    * embedded blocks in their creation order.
    */
   public List<Object> getEmbeddedObjects() {
      List embeddedObjects = super.getEmbeddedObjects();
      if (embeddedObjects == null) {
         embeddedObjects = new LinkedList();
      }

      embeddedObjects.add(this.delayForRouteCalculation);
      embeddedObjects.add(this.exitAction);
      embeddedObjects.add(this.selectProcess);
      embeddedObjects.add(this.levelGateAction);
      embeddedObjects.add(this.liftAction);
      embeddedObjects.add(this.moveAction);
      embeddedObjects.add(this.moveProcess);
      embeddedObjects.add(this.liftProcess);
      embeddedObjects.add(this.idle);
      embeddedObjects.add(this.recalculateRouteAction);
      embeddedObjects.add(this.enter);
      embeddedObjects.add(this.levelGateProcess);
      embeddedObjects.add(this.waitForRestrictedArea);
      return embeddedObjects;
   }

   public AgentList<? extends FreeSpaceSendTo_xjal> getPopulation() {
      return (AgentList<? extends FreeSpaceSendTo_xjal>)super.getPopulation();
   }

   public List<? extends FreeSpaceSendTo_xjal> agentsInRange(double distance) {
      return (List<? extends FreeSpaceSendTo_xjal>)super.agentsInRange(distance);
   }

   /**
    * Destroys the two boundary ports, then every embedded block, and only then the superclass
    * part.
    */
   @MireMexInternalCodegenAPI
   public void onDestroy() {
      this.in.onDestroy();
      this.out.onDestroy();
      this.delayForRouteCalculation.onDestroy();
      this.exitAction.onDestroy();
      this.selectProcess.onDestroy();
      this.levelGateAction.onDestroy();
      this.liftAction.onDestroy();
      this.moveAction.onDestroy();
      this.moveProcess.onDestroy();
      this.liftProcess.onDestroy();
      this.idle.onDestroy();
      this.recalculateRouteAction.onDestroy();
      this.enter.onDestroy();
      this.levelGateProcess.onDestroy();
      this.waitForRestrictedArea.onDestroy();
      super.onDestroy();
   }

   /**
    * Unlike onDestroy, finishes the superclass first and then each embedded block.
    */
   @MireMexInternalCodegenAPI
   public void doFinish() {
      super.doFinish();
      this.delayForRouteCalculation.doFinish();
      this.exitAction.doFinish();
      this.selectProcess.doFinish();
      this.levelGateAction.doFinish();
      this.liftAction.doFinish();
      this.moveAction.doFinish();
      this.moveProcess.doFinish();
      this.liftProcess.doFinish();
      this.idle.doFinish();
      this.recalculateRouteAction.doFinish();
      this.enter.doFinish();
      this.levelGateProcess.doFinish();
      this.waitForRestrictedArea.doFinish();
   }

   /**
    * Connects one agent's route to the block. The movement system calls these methods back, and
    * each one acts through the shared states map and the moveProcess delay.
    */
   private class RouteCommand extends FreeSpaceSendToCommand {
      RouteCommand(Agent agent, RouteLink route) {
         super(agent, route);
      }

      /**
       * Releases the agent from moveProcess and then reports the target as reached through
       * onTargetReach.
       */
      public void onStart() {
         Agent agent = this.getAgent();
         FreeSpaceSendTo_xjal.this.moveProcess.stopDelay(agent);
         FreeSpaceSendTo_xjal.this.onTargetReach((T)agent);
      }

      /**
       * A cancelled route is replaced at once: the old one is cancelled and a new one is planned
       * for the same stored location, as long as the agent is still tracked.
       */
      void onCancel() {
         AgentState state;
         if ((state = FreeSpaceSendTo_xjal.this.states.get(this.getAgent())) != null) {
            state.cancelRoute();
            state.planRoute();
         }

      }

      void onArrival() {
         FreeSpaceSendTo_xjal.this.moveProcess.stopDelay(this.getAgent());
      }

      /**
       * The stop location is the target of the current route link, or null when there is none. A
       * null location makes the later replan fall back to targetLocation.
       */
      void onStop() {
         ILocation location = null;
         if (this.getRouteLink() != null) {
            location = this.getRouteLink().getTarget();
         }

         this.enterLocation(location);
      }

      /**
       * Stops the motion, flags the state for recalculation and stores the new location. The agent
       * is then released from moveProcess, so selectOutputFor sends it to recalculateRouteAction.
       * The release is skipped while a lift ride is in progress, and the flag is acted on the next
       * time the agent reaches selectProcess.
       */
      void enterLocation(ILocation location) {
         AgentState state;
         if ((state = FreeSpaceSendTo_xjal.this.states.get(this.getAgent())) != null) {
            state.stopMoving();
            state.recalculate = true;
            state.location = location;
            if (state.route != null) {
               IMovement movement;
               // a lift ride is not interrupted
               if ((movement = state.route.getCurrentMovement()) instanceof PortMovement && RouteDataHelper.isLiftMovement((PortMovement)movement)) {
                  return;
               }

               FreeSpaceSendTo_xjal.this.moveProcess.stopDelay(this.getAgent());
            }

         }
      }

      /**
       * Schedules a single retry event, with zero delay, for the agent to try its restricted
       * areas. While one is pending, further calls do nothing until the event handler clears the
       * field.
       */
      void enterArea(AreaNode<?> node) {
         AgentState state;
         if ((state = FreeSpaceSendTo_xjal.this.states.get(this.getAgent())).restrictedAreaEvent == null) {
            state.restrictedAreaEvent = FreeSpaceSendTo_xjal.this.create_TryEnterToRestrictedAreaEvent(0.0D, (T)this.getAgent());
         }

      }
   }

   /**
    * Per-agent record for the block: the agent, its current RouteCommand, the recalculate flag, an
    * optional override location, and the pending restricted-area retry event.
    */
   private class AgentState implements Serializable {
      private static final long serialVersionUID = 1L;
      @MireMexCustomSerialization
      final transient T agent;
      FreeSpaceSendTo_xjal<T>.RouteCommand route;
      private boolean recalculate;
      private ILocation location;
      private TryEnterToRestrictedAreaEvent<T> restrictedAreaEvent;

      AgentState(T agent) {
         this.agent = agent;
      }

      AgentState(T agent, ILocation location) {
         this.agent = agent;
         this.location = location;
      }

      /**
       * Order matters here. The old route is cancelled first, then the route is found and wrapped
       * in a command. The command is stored through the states map before the agent is registered
       * with the area manager and the command is added to the agent's registry.
       */
      void planRoute() {
         if (this.route != null) {
            this.cancelRoute();
         }

         ILocation target = this.location == null ? FreeSpaceSendTo_xjal.this.targetLocation(this.agent) : this.location;
         RouteLink routeLink = FreeSpaceSendTo_xjal.this.findRoute(this.agent, target);
         MHLLogger.debug(FreeSpaceSendTo_xjal.class, FreeSpaceSendTo_xjal.this, "Route {item=%s, route=%s}", new Object[]{this.agent, routeLink});
         FreeSpaceSendTo_xjal<T>.RouteCommand command = FreeSpaceSendTo_xjal.this.new RouteCommand(this.agent, routeLink);
         FreeSpaceSendTo_xjal.this.states.get(this.agent).route = command;
         FreeSpaceSendTo_xjal.this.getSettings().getAreaManager().registerAgent(this.agent, routeLink);
         FreeSpaceSendTo_xjal.this.getSettings().startTransporterUpdates();
         CommandRegistry.get(this.agent).add(command);
      }

      /**
       * Does nothing when no route has been planned. Otherwise it stops the motion, frees the
       * agent in the area manager and unregisters the command. The route field itself is left set.
       */
      void cancelRoute() {
         if (this.route != null) {
            this.stopMoving();
            FreeSpaceSendTo_xjal.this.getSettings().getAreaManager().releaseAgent(this.agent);
            CommandRegistry.get(this.agent).remove(this.route);
         }
      }

      /**
       * Stops the agent's free-space motion through the movement controller of the level the agent
       * is on now.
       */
      void stopMoving() {
         FreeSpaceMovementData motion = (FreeSpaceMovementData)MovingEntityDelegate.getDelegate(this.agent).getMotion();
         FreeSpaceSendTo_xjal.this.getSettings().getLevelSystem(this.agent.getLevel()).getFreeSpaceMovementController().stop(motion);
      }

      /**
       * The lift is the main landing of the lift that owns the lift port paired with the source
       * gate of the current movement.
       */
      Lift lift() {
         return ((LiftPortImpl)((PortMovement)this.route.getCurrentMovement()).getSource().getPairedPort()).getLift().getMainLanding();
      }

      LiftPortImpl sourceLiftPort() {
         return (LiftPortImpl)((PortMovement)this.route.getCurrentMovement()).getSource().getPairedPort();
      }

      LiftPortImpl targetLiftPort() {
         return (LiftPortImpl)((PortMovement)this.route.getCurrentMovement()).getTarget().getPairedPort();
      }
   }

   /**
    * Carries the agent for a restricted-area retry. The block passed to the constructor becomes
    * the event's owner, which execute casts back to dispatch the retry.
    */
   public static class TryEnterToRestrictedAreaEvent<T extends Agent> extends DynamicEvent {
      public T agent;

      public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal block, double time, T agent) {
         this(block, time, false, agent);
      }

      public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal block, double time, TimeUnits units, T agent) {
         this(block, time, units, false, agent);
      }

      public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal block, double time, boolean absolute, T agent) {
         super(block, time, absolute);
         this.agent = agent;
      }

      public TryEnterToRestrictedAreaEvent(FreeSpaceSendTo_xjal block, double time, TimeUnits units, boolean absolute, T agent) {
         super(block, time, units, absolute);
         this.agent = agent;
      }

      @MireMexInternalCodegenAPI
      public void execute() {
         // After the base event runs, the owner block re-checks the restricted areas for the
         // stored agent.
         super.execute();
         ((FreeSpaceSendTo_xjal)this.getAgent()).on_TryEnterToRestrictedAreaEvent_xjal(this.agent);
      }
   }
}
