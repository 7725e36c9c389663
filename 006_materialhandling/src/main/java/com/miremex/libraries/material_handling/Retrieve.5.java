package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * This block retrieves an agent from a rack. It wires together the seize switch (selectOutputIn1),
 * the crane, transporter and rack removal steps, and the release switch (selectOutputIn2). Each
 * sub-block calls back into a Retrieve method that supplies its values.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {

  public FlowchartMappedPort in = new FlowchartMappedPort(this);
  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  /**
   * Per-agent state is kept in insertion order, so iteration visits agents in the order they were
   * added.
   */
  private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<>();
  public boolean retrieveFromDeepPosition;
  public DestinationType destinationTypeTransporter;
  public SelectOutputIn<T> selectOutputIn1;
  public SelectOutputIn<T> selectOutputIn2;
  private static final boolean debugEnabled = false;
  private Level[] levels;

  protected SelectOutputIn<T> instantiate_selectOutputIn1_xjal() {
    return new SelectOutputIn<T>(this.getEngine(), this, null) {
      public SelectOutputOut choice(T agent) {
        return Retrieve.this.seizeOutput(this, agent);
      }
    };
  }

  /**
   * The route is decided by seizeOutput and not by probabilities. Because the choice is volatile,
   * it is taken from the agent's current state each time it is evaluated.
   */
  private void configureSelectOutputIn1(SelectOutputIn<T> block, TableInput params) {
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  /**
   * The reset hooks are left empty because these blocks keep nothing that needs restoring on
   * reset.
   */
  @MireMexInternalCodegenAPI
  private void resetSelectOutputIn1(SelectOutputIn<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_craneSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureCraneSeize(SelectOutputOut<T> block, TableInput params) {
    // This is one exit of the seize switch selectOutputIn1. The object seizeOutput returns must be
    // one of the exits registered with that switch.
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetCraneSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterSeize(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceSeize_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceSeize(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceSeize(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_withoutResource_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureWithoutResource(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetWithoutResource(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputIn<T> instantiate_selectOutputIn2_xjal() {
    return new SelectOutputIn<T>(this.getEngine(), this, null) {
      public SelectOutputOut choice(T agent) {
        return Retrieve.this.releaseOutput(this, agent);
      }

      // allowPreemption runs as the agent enters, before releaseOutput picks the release exit. The
      // agent's state is therefore updated before the choice is made.
      public void onEnter(T agent) {
        Retrieve.this.allowPreemption(this, agent);
      }
    };
  }

  /**
   * The route is decided by releaseOutput and not by probabilities. Because the choice is
   * volatile, it is taken from the agent's current state each time it is evaluated.
   */
  private void configureSelectOutputIn2(SelectOutputIn<T> block, TableInput params) {
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  @MireMexInternalCodegenAPI
  private void resetSelectOutputIn2(SelectOutputIn<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterRelease(SelectOutputOut<T> block, TableInput params) {
    // This is one exit of the release switch selectOutputIn2. The object releaseOutput returns
    // must be one of the exits registered with that switch.
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_craneRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureCraneRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetCraneRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceRelease(SelectOutputOut<T> block, TableInput params) {
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SeizeCrane<T> instantiate_seizeCr_xjal() {
    return new SeizeCrane<T>(this.getEngine(), this, null) {
      @Override
      public Crane crane(T agent) {
        return Retrieve.this.seizeCrane(this, agent);
      }

      @Override
      public double destinationX(T agent) {
        return Retrieve.this.seizeCraneX(this, agent);
      }

      @Override
      public double destinationY(T agent) {
        return Retrieve.this.seizeCraneY(this, agent);
      }

      @Override
      public double destinationZ(T agent) {
        return Retrieve.this.seizeCraneZ(this, agent);
      }

      @Override
      public double priority(T agent) {
        return Retrieve.this.seizeCranePriority(this, agent);
      }

      @Override
      public double safeHeight(Agent agent, Crane crane) {
        return Retrieve.this.seizeCraneTime(this, agent, crane);
      }

      // The value returned for safeHeight is taken in meters.
      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_safeHeight() {
        return METER;
      }

      @Override
      public void onEnter(T agent) {
        Retrieve.this.craneSeizeAttach(this, agent);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onSeizeCraneRemove(this, agent);
      }

      @Override
      public void onSeize(T agent, Crane crane) {
        Retrieve.this.onSeizeSRMHandler(this, agent, crane);
      }
    };
  }

  private void configureSeizeCrane(SeizeCrane<T> block, TableInput params) {
    // With DEST_XYZ the crane goes to the point returned by seizeCraneX, seizeCraneY and
    // seizeCraneZ, so the other destination kinds are not consulted.
    block.destinationType = SeizeCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSeizeCrane(SeizeCrane<T> block, TableInput params) {
  }

  protected MoveByCrane<T> instantiate_moveToDestC_xjal() {
    return new MoveByCrane<T>(this.getEngine(), this, null) {
      @Override
      public double destinationX(T agent) {
        return Retrieve.this.moveByCraneX(this, agent);
      }

      @Override
      public double destinationY(T agent) {
        return Retrieve.this.moveByCraneY(this, agent);
      }

      @Override
      public double destinationZ(T agent) {
        return Retrieve.this.moveByCraneZ(this, agent);
      }

      @Override
      public Level destinationLevel(T agent) {
        return Retrieve.this.moveByCraneLevel(this, agent);
      }

      @Override
      public double safeHeight(T agent, Crane crane) {
        return Retrieve.this.moveByCraneTime(this, agent, crane);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_safeHeight() {
        return METER;
      }

      @Override
      public double unloadingTime(T agent) {
        return Retrieve.this.moveByCraneMax(this, agent);
      }

      // The value returned by unloadingTime is taken in seconds.
      @Override
      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_unloadingTime() {
        return SECOND;
      }

      @Override
      public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
        return Retrieve.this.moveByCraneReleasePolicy(this, crane);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onMoveByCraneRemove(this, agent);
      }

      @Override
      public void onRelease(T agent, Crane crane) {
        Retrieve.this.onReleaseSRMHandler(this, agent, crane);
      }

      @Override
      public void onUnloadingStarted(T agent, Crane crane) {
        Retrieve.this.onUnloadingStartSRMHandler(this, agent, crane);
      }

      @Override
      public void onUnloadingFinished(T agent, Crane crane) {
        Retrieve.this.onUnloadingFinishedSRMHandler(this, agent, crane);
      }
    };
  }

  private void configureMoveByCrane(MoveByCrane<T> block, TableInput params) {
    // The target comes from moveByCraneX, moveByCraneY and moveByCraneZ, together with the level
    // returned by moveByCraneLevel.
    block.destinationType = MoveByCrane.DEST_XYZ;
    block.useOperationTime = block._useOperationTime_DefaultValue_xjal();
    // The crane is already held when the agent reaches this block, because seizeCr takes it first.
    // Seizing here as well would make the agent wait for a crane it already has.
    block.seizeCrane = false;
    block.releaseCrane = block._releaseCrane_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetMoveByCrane(MoveByCrane<T> block, TableInput params) {
  }

  protected RackRemoveInternal instantiate_rackRemoveInternal_xjal() {
    return new RackRemoveInternal(this.getEngine(), this, null) {
      @MireMexInternalAPI
      public boolean shouldResourceMove(Agent agent) {
        // Tugger agents are not moved by the rack's own resource logic. Every other agent is
        // moved.
        return !TuggerUtils.isTuggerAgent(agent);
      }

      public void onEnter(Agent agent) {
        Retrieve.this.prepareRemoval(this, agent);
      }

      public void onExit(Agent agent) {
        Retrieve.this.finishRemoval(this, agent);
      }

      public Boolean isFreeSpace(Agent agent) {
        return Retrieve.this.isDeepRemoval(this, agent);
      }

      public double delayTime(Agent agent) {
        return Retrieve.this.removalTime(this, agent);
      }

      public double liftSpeed(Agent agent, Agent agent1) {
        return Retrieve.this.loweringTime(this, agent, agent1);
      }
    };
  }

  private void configureRackRemove(RackRemoveInternal block, TableInput params) {
    // The flag is copied into the block when it is configured. Setting retrieveFromDeepPosition
    // afterwards does not reach a block that is already set up. The same copy is made for
    // rackBayQueue, and both copies must agree or the two blocks treat deep positions differently.
    block.ignoreAccessibility = this.retrieveFromDeepPosition;
  }

  @MireMexInternalCodegenAPI
  private void resetRackRemove(RackRemoveInternal block, TableInput params) {
  }

  protected SelectOutput<Agent> instantiate_selectOutput_xjal() {
    return new SelectOutput<Agent>(this.getEngine(), this, null) {
      public boolean condition(Agent agent) {
        // When isNotPmlResource returns true, the agent leaves by the true exit. Otherwise it
        // leaves by the false exit. Because the choice is volatile, it is recomputed for each
        // agent.
        return Retrieve.this.isNotPmlResource(this, agent);
      }
    };
  }

  private void configureSelectOutput(SelectOutput<Agent> block, TableInput params) {
    block.conditionIsProbabilistic = false;
    block.choiceIsVolatile = true;
  }

  @MireMexInternalCodegenAPI
  private void resetSelectOutput(SelectOutput<Agent> block, TableInput params) {
  }

  protected RackBayQueue instantiate_rackBayQueue_xjal() {
    return new RackBayQueue(this.getEngine(), this, null) {
      public BayPointer bay(Agent agent) {
        // The bay pointer returned here tells the queue which bay the agent is retrieved from.
        return Retrieve.this.bayOfRetrieval(this, agent);
      }

      public void onExit(Agent agent, BayPointer bayPointer) {
        Retrieve.this.checkBayAccess(this, agent, bayPointer);
      }

      public void onRemove(Agent agent) {
        Retrieve.this.onBayRemove(this, agent);
      }
    };
  }

  private void configureRackBayQueue(RackBayQueue block, TableInput params) {
    // The queue is used only to take items out of a bay, so storing is switched off.
    block.store = false;
    // This must match the value given to rackRemoveInternal, so that the bay queue and the removal
    // both either ignore accessibility or both respect it.
    block.ignoreAccessibility = this.retrieveFromDeepPosition;
  }

  @MireMexInternalCodegenAPI
  private void resetRackBayQueue(RackBayQueue block, TableInput params) {
  }

  protected Delay<T> instantiate_WA_1_xjal() {
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.seizeDelayTime(this, agent);
      }

      // The delay returned by seizeDelayTime is taken in seconds.
      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onSeizeDelayEnd(this, agent, currentTime);
      }

      public void onRemove(T agent) {
        Retrieve.this.onDelayRemove(this, agent);
      }
    };
  }

  private void configureWA1Delay(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    // Capacity is set to maximum, so agents are not held back from entering for lack of room. The
    // capacity default above therefore does not act as a limit. setTransporter and setPML use the
    // same settings, and all three should be kept in step.
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetWA1Delay(Delay<T> block, TableInput params) {
  }

  protected MoveByTransporter<T> instantiate_moveToDestTWithoutRelease_xjal() {
    return new MoveByTransporter<T>(this.getEngine(), this, null) {
      @Override
      public Path destinationPath(T agent, Agent transporter) {
        return Retrieve.this.transporterPath(this, agent, transporter);
      }

      @Override
      public boolean destinationPathOffsetFromBeginning(T agent, Agent transporter) {
        return Retrieve.this.transporterPathOffsetOrigin(this, agent, transporter);
      }

      @Override
      public double destinationPathOffset(T agent, Agent transporter) {
        return Retrieve.this.transporterPathOffset(this, agent, transporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
        return METER;
      }

      @Override
      public Attractor destinationAttractor(T agent, Agent transporter) {
        return Retrieve.this.transporterAttractor(this, agent, transporter);
      }

      @Override
      public Node destinationNode(T agent, Agent transporter) {
        return Retrieve.this.transporterNode(this, agent, transporter);
      }

      @Override
      public ConveyorPath destinationConveyor(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyor(this, agent, transporter);
      }

      @Override
      public boolean destinationConveyorOffsetFromBeginning(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorOffsetOrigin(this, agent, transporter);
      }

      @Override
      public double destinationConveyorOffset(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorOffset(this, agent, transporter);
      }

      @Override
      @MireMexInternalCodegenAPI
      public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
        return METER;
      }

      @Override
      public PositionOnConveyor destinationPositionOnConveyor(T agent, Agent transporter) {
        return Retrieve.this.transporterPositionOnConveyor(this, agent, transporter);
      }

      @Override
      public ConveyorStation destinationConveyorStation(T agent, Agent transporter) {
        return Retrieve.this.transporterConveyorStation(this, agent, transporter);
      }

      @Override
      public boolean changeOrientation(T agent) {
        return Retrieve.this.isTransporterOrientationChanged(this, agent);
      }

      @Override
      public AgentOrientation orientation(T agent) {
        return Retrieve.this.transporterOrientation(this, agent);
      }

      @Override
      public double destinationX(T agent, Agent transporter) {
        return Retrieve.this.transporterX(this, agent, transporter);
      }

      @Override
      public double destinationY(T agent, Agent transporter) {
        return Retrieve.this.transporterY(this, agent, transporter);
      }

      @Override
      public double destinationZ(T agent, Agent transporter) {
        return Retrieve.this.transporterZ(this, agent, transporter);
      }

      @Override
      public boolean destinationInNetwork(T agent, Agent transporter) {
        return Retrieve.this.isTransporterInNetwork(this, agent, transporter);
      }

      @Override
      public INetwork destinationNetwork(T agent, Agent transporter) {
        return Retrieve.this.transporterNetwork(this, agent, transporter);
      }

      @Override
      public Level destinationLevel(T agent, Agent transporter) {
        return Retrieve.this.transporterLevel(this, agent, transporter);
      }

      @Override
      public void onExit(T agent) {
        // The transporter seize record is cleared as the agent leaves the move. The next switch
        // then sees the agent as already moved.
        Retrieve.this.clearTransporterSeize(this, agent);
      }

      @Override
      public void onRemove(T agent) {
        Retrieve.this.onTransporterRemove(this, agent);
      }
    };
  }

  private void configureMoveToDestT(MoveByTransporter<T> block, TableInput params) {
    // destinationTypeTransporter must be set before this runs, or the call on it throws a
    // NullPointerException. Its value is read once here, so changing the field later does not
    // change the type the block was given.
    block.destinationType = this.destinationTypeTransporter.getMoveByTransporterType();
    // The move block neither seizes nor releases the transporter. Seizing is done on the
    // seizeOutput branches and releasing on the releaseOutput branches, and the move sits between
    // them. Turning either flag on here would make the transporter be seized or released twice.
    block.seizeTransporter = false;
    block.seizeDestinationType = block._seizeDestinationType_DefaultValue_xjal();
    block.customizeTransporterChoice = block._customizeTransporterChoice_DefaultValue_xjal();
    block.dispatchingPolicy = block._dispatchingPolicy_DefaultValue_xjal();
    block.canceledDestinationType = block._canceledDestinationType_DefaultValue_xjal();
    block.releaseTransporter = false;
    block.releaseDestinationType = block._releaseDestinationType_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetMoveToDestT(MoveByTransporter<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterWithoutRelease_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterWithoutRelease(SelectOutputOut<T> block, TableInput params) {
    // The transporter stays seized on this path, so the agent leaves the release switch still
    // holding it.
    block.selectOutputIn = this.selectOutputIn2;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterWithoutRelease(SelectOutputOut<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_transporterAlreadySeized_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureTransporterAlreadySeized(SelectOutputOut<T> block, TableInput params) {
    // This path is for an agent that already holds a transporter, so it skips the seize step.
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetTransporterAlreadySeized(SelectOutputOut<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_setTransporter_xjal() {
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.transferDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onTransporterSeized(this, agent, currentTime);
      }
    };
  }

  private void configureSetTransporter(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSetTransporter(Delay<T> block, TableInput params) {
  }

  protected SelectOutputOut<T> instantiate_resourceAlreadySeized_xjal() {
    return new SelectOutputOut<T>(this.getEngine(), this, null);
  }

  private void configureResourceAlreadySeized(SelectOutputOut<T> block, TableInput params) {
    // This path is for an agent that already holds a resource, so it skips the seize step.
    block.selectOutputIn = this.selectOutputIn1;
  }

  @MireMexInternalCodegenAPI
  private void resetResourceAlreadySeized(SelectOutputOut<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_setPML_xjal() {
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.unloadDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onTransferSeized(this, agent, currentTime);
      }
    };
  }

  private void configureSetPML(Delay<T> block, TableInput params) {
    block.type = block._type_DefaultValue_xjal();
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void resetSetPML(Delay<T> block, TableInput params) {
  }

  protected Delay<T> instantiate_clearPML_xjal() {
    return new Delay<T>(this.getEngine(), this, null) {
      public double delayTime(T agent) {
        return Retrieve.this.craneSeizeDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onEnter(T agent, double currentTime) {
        Retrieve.this.onUnloadDelayEnd(this, agent, currentTime);
      }
    };
  }

  // A move destination: each constructor sets one kind of target and records its type.
  private static class Destination implements Serializable {

    /**
     * Only the fields that match type are set. The constructor taking a node and a point sets
     * both; every other field stays null. Code that reads a Destination should branch on type
     * before using any field.
     */
    private Agent agent;
    private DestinationType type;
    private Attractor attractor;
    private INode node;
    private ConveyorPath conveyorPath;
    private ResourcePool resourcePool;
    private Point point;

    Destination(Attractor attractor) {
        this.attractor = attractor;
        this.type = DestinationType.DEST_ATTRACTOR;
    }

    Destination(INode node) {
        this.node = node;
        this.type = DestinationType.DEST_NODE;
    }

    Destination(Point point) {
        this.point = point;
        this.type = DestinationType.DEST_XYZ;
    }

    /**
     * DEST_NODE_XYZ is the only kind that carries two targets, a node and a point inside it.
     */
    Destination(INode node, Point point) {
        this.node = node;
        this.point = point;
        this.type = DestinationType.DEST_NODE_XYZ;
    }

    Destination(ConveyorPath conveyor) {
        this.conveyorPath = conveyor;
        this.type = DestinationType.DEST_CONVEYOR;
    }

    Destination(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
        this.type = DestinationType.DEST_RESOURCE;
    }

    Destination(Agent agent) {
        this.agent = agent;
        this.type = DestinationType.DEST_AGENT;
    }
  }
}
