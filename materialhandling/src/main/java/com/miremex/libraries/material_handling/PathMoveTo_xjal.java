/*
 * Moves each arriving agent along a path from a source offset to a target offset at a constant
 * speed, using the embedded Delay "moveTo" whose delay time equals the travel time. The first
 * getTraversal call for an agent builds a PathTraversal from the parameter methods and stores it
 * in traversals. On delay entry this block becomes the agent's mover, so updatePosition places the
 * agent from elapsed time. When the delay ends the traversal is frozen at its final distance, and
 * on exit or removal the entry and mover are cleared. doCreate configures and creates moveTo, then
 * maps the in and out ports onto it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.libraries.modules.core.CoreMath;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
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
import com.miremex.libraries.processmodeling.Delay;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PathMoveTo_xjal<T extends Agent>
    extends MHLBlock_xjal
   implements AgentPositionUpdater
{


  /**
   *  Returns the path along which the transporter will travel.
   */
  public Path path(T agent) {
    PathMoveTo_xjal self = this;
    // Default returns no path. getTraversal reads this once per agent and keeps it, so a later
    // change in the returned path does not affect an agent already moving.
    return null;
  }

  /**
   *  Returns the offset on the path from which the transporter starts moving.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double sourceOffset(T agent) {
    PathMoveTo_xjal self = this;
    // Read once per agent in getTraversal; it becomes both the traversal's starting progress and
    // the reference for the travel direction.
    return 0.0D;
  }

  /**
   *  Returns the offset on the path from which the transporter starts moving.
   */
  public final double sourceOffset(T agent, LengthUnits units) {
    // The parameter is held in meters, and this converts that value into the requested units.
    return METER.convertTo(sourceOffset(agent), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_sourceOffset() {
    return METER;
  }

  /**
   *  Returns the units in which this parameter is specified.
   */
  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_sourceOffset() {
    return METER;
  }

  /**
   *  Returns the offset on the path at which the transporter stops.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double targetOffset(T agent) {
    PathMoveTo_xjal self = this;
    // When this is smaller than sourceOffset, the traversal runs backward along the path with a
    // negated speed.
    return 0.0D;
  }

  /**
   *  Returns the offset on the path at which the transporter stops.
   */
  public final double targetOffset(T agent, LengthUnits units) {
    return METER.convertTo(targetOffset(agent), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_targetOffset() {
    return METER;
  }

  /**
   *  Returns the units in which this parameter is specified.
   */
  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_targetOffset() {
    return METER;
  }

  /**
   *  Returns the transporter speed.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
  public double speed(T agent) {
    PathMoveTo_xjal self = this;
    // A zero speed makes getTravelTime divide by zero, which for doubles gives infinity, or NaN
    // when the two offsets are equal.
    return 0.0D;
  }

  /**
   *  Returns the transporter speed.
   */
  public final double speed(T agent, SpeedUnits units) {
    // The speed is held in meters per second, and this converts that value into the requested
    // units.
    return MPS.convertTo(speed(agent), units);
  }

  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsForCodeOf_speed() {
    return MPS;
  }

  /**
   *  Returns the units in which this parameter is specified.
   */
  @MireMexInternalCodegenAPI
  public SpeedUnits getUnitsOf_speed() {
    return MPS;
  }

  /**
   *  A function called when transporter enters the block.
   */
  public void onEnter(T agent) {
    // Called from onDelayEnter before this block is registered as the agent's mover.
    PathMoveTo_xjal self = this;
  }

  /**
   *  A function called after transporter exits from the block.
   */
  public void onExit(T agent) {
    // Called from onDelayExit after the agent's traversal and mover have been cleared.
    PathMoveTo_xjal self = this;
  }

  /**
   *  A function called when the transporter is removed from the block.
   */
  public void onRemove(T agent) {
    // Called from onDelayRemove after the agent's traversal and mover have been cleared, as on
    // exit.
    PathMoveTo_xjal self = this;
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  /*
   *  Element descriptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors =
      createElementDescriptors(
          PathMoveTo_xjal.class
      );

  @Override
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   *  Returns scale at which icon is drawn
   */
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale =
      new Scale( 10D);
  @Override
  public Scale getScale() {
    // The icon is drawn at a scale of 10.
    return scale;
  }

  @Override
  public String getNameOf(Agent embeddedObject) {
    // Compares by identity, so only the exact embedded Delay instance is reported as "moveTo".
    if (embeddedObject == moveTo)
      return "moveTo";
    else
      return super.getNameOf(embeddedObject);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(Agent embeddedObject) {
    return super.getAnimationSettingsOf(embeddedObject);
  }

  @Override
  public String getNameOf(AgentList<?> embeddedPopulation) {
    return super.getNameOf(embeddedPopulation);
  }

  @Override
  public AgentAnimationSettings getAnimationSettingsOf(
      AgentList<?> embeddedPopulation) {
    return super.getAnimationSettingsOf(embeddedPopulation);
  }

  /**
   * Created in initEmbeddedBlocks, from the engine constructor or instantiateBaseStructure_xjal,
   * then configured and created in doCreate.
   */
  public Delay<T> moveTo;

  protected Delay<T> createDelay() {
    // Anonymous Delay whose callbacks forward to this block's private handlers, passing the delay
    // itself.
    return new Delay<T>(getEngine(), this, null){
      @MireMexInternalCodegenAPI
      private static final long serialVersionUID = -6187935680811368539L;
      public double delayTime(T agent) {
        // The delay lasts exactly the travel time. Offsets are in meters and speed is in meters
        // per second, so the result is in the seconds declared below.
        return PathMoveTo_xjal.this.getDelayTime(this  ,agent);
      }
      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }
      public void onEnter(T agent, double delayTime) {
        PathMoveTo_xjal.this.onDelayEnter(this  ,agent,delayTime);
      }
      @Override
      public void onAtExit(T agent) {
        // Runs when the delay time has elapsed, so the agent stops at the target while it waits to
        // leave.
        PathMoveTo_xjal.this.freezeAtFinalDistance(this  ,agent);
      }
      @Override
      public void onExit(T agent) {
        PathMoveTo_xjal.this.onDelayExit(this  ,agent);
      }
      @Override
      public void onRemove(T agent) {
        PathMoveTo_xjal.this.onDelayRemove(this  ,agent);
      }
    };
  }


  /**
   *  Called in initialization code of "moveTo" block.
   */
  private void configureDelay(Delay<T> delay) {
    applyDelayDefaults(delay, (TableInput)null);
  }

  /**
   *  Creates and initializes block instance.
   */
  @MireMexInternalCodegenAPI
  private void initDelay(Delay<T> delay) {
    createDelayInstance(delay, (TableInput)null);
  }

  private void applyDelayDefaults(Delay<T> delay, TableInput tableInput) {
    delay.type =
      delay._type_DefaultValue_xjal();
    delay.capacity =
      delay._capacity_DefaultValue_xjal();
    delay.maximumCapacity =
      true;
    delay.entityLocation =
      delay._entityLocation_DefaultValue_xjal();
    delay.pushProtocol =
      delay._pushProtocol_DefaultValue_xjal();
    delay.restoreEntityLocationOnExit =
      delay._restoreEntityLocationOnExit_DefaultValue_xjal();
    delay.forceStatisticsCollection =
      delay._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void createDelayInstance(Delay<T> delay, TableInput tableInput) {
    delay.create();
  }

  private double getDelayTime(Delay<T> delay, T agent) {
    // Creates the agent's traversal if it is absent. For example, source 10, target 40 and speed 2
    // give a 15 second delay.
    return getTraversal(agent).getTravelTime();
  }

  private void onDelayEnter(Delay<T> delay, T agent, double delayTime) {
    // The user hook runs first, and then this block is made the agent's mover so that position
    // updates are routed to updatePosition.
    onEnter(agent);
    TransporterExtension.ext(agent).setMover(this);
  }

  private void freezeAtFinalDistance(Delay<T> delay, T agent) {
    PathTraversal traversal = getTraversal(agent);
    // Folds the distance covered so far into progress. For example, progress 10 with speed 2 after
    // 15 seconds gives 40.
    traversal.progress = traversal.getCurrentDistance();
    // Restarts the motion at the current time with zero speed, so getCurrentDistance stays at the
    // stored progress while the agent waits to exit.
    traversal.motion = new ItemMotionProfile(time(SECOND), 0, 0);
    // Sets the position once here, because the frozen traversal no longer changes.
    agent.setPosition(traversal.getPosition());
  }

  private void onDelayExit(Delay<T> delay, T agent) {
    // The traversal and mover are cleared before the onExit hook, so the hook runs when
    // updatePosition no longer moves the agent.
    traversals.remove(agent);
    TransporterExtension.ext(agent).setMover((AgentPositionUpdater)null);
    onExit(agent);
  }

  private void onDelayRemove(Delay<T> delay, T agent) {
    // Same cleanup as on exit, for agents taken out of the delay without passing through its out
    // port.
    traversals.remove(agent);
    TransporterExtension.ext(agent).setMover((AgentPositionUpdater)null);
    onRemove(agent);
  }

  @MireMexCustomSerialization
  private transient LinkedHashMap<Agent, PathTraversal> traversals = new LinkedHashMap<>();

  /**
   * Lazily builds the traversal. All parameters and the agent's length in meters are sampled only
   * at this first call for the agent.
   */
  PathTraversal getTraversal(T agent) {
    PathTraversal traversal = traversals.get(agent);
    if (traversal == null) {
      traversal = new PathTraversal(
        path(agent),
        sourceOffset(agent),
        targetOffset(agent),
        speed(agent),
        agent.getLength(METER)
        );
      traversals.put(agent, traversal);
    }
    return traversal;
  }

  @Override
  public void updatePosition(Agent agent) {
    PathTraversal traversal = traversals.get(agent);
    // Agents without a traversal are left where they are.
    if (traversal != null) {
      agent.setPosition(traversal.getPosition());
    }
  }

  /**
   * Inner class, so it reads the model time in seconds from the enclosing block. It pairs a fixed
   * start, end and signed speed with a mutable progress and motion profile.
   */
  private class PathTraversal implements Serializable {
    private static final long serialVersionUID = 1L;
    @MireMexCustomSerialization
    private final transient Path path;
    private final double startOffset;
    private final double endOffset;
    private final double signedSpeed;
    private final double agentLength;
    private double progress;
    private ItemMotionProfile motion;
    PathTraversal(Path path, double sourceOffset, double targetOffset, double speed, double agentLength) {
      this.path = path;
      this.startOffset = sourceOffset;
      this.endOffset = targetOffset;
      // A backward move gets a negative speed. For example, source 50, target 20 and speed 5 give
      // -5, so the distance decreases over time.
      this.signedSpeed = (sourceOffset > targetOffset) ? -speed : speed;
      this.agentLength = agentLength;
      this.progress = sourceOffset;
      // The motion starts at the current model time with signedSpeed, and progress starts at the
      // source offset.
      this.motion = new ItemMotionProfile(time(SECOND), signedSpeed, 0);
    }
    double getCurrentDistance() {
      // Distance along the path is the stored progress plus the displacement the motion profile
      // reports for the current time.
      return progress + motion.distanceAt(time(SECOND));
    }
    Position getPosition() {
      double distance = getCurrentDistance();

      // the agent's position is its center, half its length behind the front in the direction of travel
      if (startOffset <= endOffset) {
        // For example, with the front at 30 and a length of 4, a forward move centers the agent at
        // 28.
        distance -= 0.5 * agentLength;
      }
      else {
        // For a backward move the center lies at a larger offset, so a front at 30 with a length
        // of 4 puts the center at 32.
        distance += 0.5 * agentLength;
      }

      // The distance is measured in meters along the path itself.
      Position position = CoreMath.getPositionAtOffset(path, distance, METER);
      // On a backward move the path's own orientation points against travel, so the heading is
      // turned by PI and the pitch is negated.
      if (startOffset > endOffset) {
        position.verticalRotation = -position.verticalRotation;
        position.rotation += PI;
      }
      return position;
    }
    double getTravelTime() {
      // For a backward move both the numerator and signedSpeed are negative, so the time stays
      // positive. For example, (20 - 50) / -5 gives 6 seconds.
      return (endOffset - startOffset) / signedSpeed;
    }
  }

  /**
   *  Removes the agent from the embedded "moveTo" block.
   */
  @MireMexInternalAPI
  public Agent remove(Agent agent, FlowchartBlock source) {
    // Agents live inside moveTo, so removal is delegated to it. Its onRemove then reaches
    // onDelayRemove.
    return moveTo.remove(agent, source);
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
    return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
  }

  /*
   *  Shape identifiers
   */
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_blockRectangle = 2;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_originOval = 3;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_connectorLine = 4;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_arrowPolyline = 5;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_portOval = 6;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_upperArc = 7;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_lowerArc = 8;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_lowerPolyline = 9;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_endOval = 10;
  @MireMexInternalCodegenAPI
  protected static final int SHAPE_ID_OF_shapeGroup = 11;
  @MireMexInternalCodegenAPI
  protected static final int NEXT_SHAPE_ID = 12;

  // shape fields
  protected  ShapeRectangle blockRectangle;

  protected  ShapeOval originOval;

  protected  ShapeLine connectorLine;

  protected  ShapePolyLine arrowPolyline;
  @MireMexInternalCodegenAPI
  protected static final double[] polylineXsA() {
    return new double[] {0D, 4D, 0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] polylineXsB() {
    return new double[] {0D, 4D, 8D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] polylineYsA() {
    return new double[] {0.0D, 0.0D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] polylineXsC() {
    return new double[] {0.0D, 0.0D, 10D, 10D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] polylineYsB() {
    return new double[] {0.0D, 4D, 4D, 0.0D};
  }

  @MireMexInternalCodegenAPI
  protected static final double[] polylineYsC() {
    return new double[] {0.0D, 0.0D, 0.0D, 0.0D};
  }

  protected  ShapeOval portOval;

  protected  ShapeArc upperArc;

  protected  ShapeArc lowerArc;

  protected  ShapePolyLine lowerPolyline;

  protected  ShapeOval endOval;

  protected  ShapeGroup shapeGroup;
  @MireMexInternalCodegenAPI
  private void createShapes() {
    // blockRectangle stands alone in the icon. The other eight shapes built here are grouped by
    // createShapeGroup, which needs these fields set first.
    blockRectangle =
        new ShapeRectangle(
          SHAPE_DRAW_2D,
          true,
          180D,
          285D,
          0.0D,
          0.0D,
          null,
          UtilitiesColor.purple,
          40D,
          30D,
          (double)10,
          1D,
          LINE_STYLE_SOLID
        ) ;

    originOval =
        new ShapeOval(
          SHAPE_DRAW_2D,
          true,
          -4D,
          6D,
          0.0D,
          0.0D,
          null,
          UtilitiesColor.white,
          2D,
          2D,
          (double)10,
          1D,
          LINE_STYLE_SOLID
        ) ;

    connectorLine =
        new ShapeLine(
          SHAPE_DRAW_2D,
          true,
          1D,
          -1D,
          0.0D,
          UtilitiesColor.white,
          8D,
          0.0D,
          0.0D,
          2D,
          (double)10,
          LINE_STYLE_SOLID
        ) ;

    arrowPolyline =
        new ShapePolyLine(
          SHAPE_DRAW_2D,
          true,
          9D,
          -5D,
          0.0D,
          UtilitiesColor.white,
          null,
          3,
          polylineXsA(),
          polylineXsB(),
          polylineYsA(),
          false,
          ( double)10,
          2D,
          LINE_STYLE_SOLID
        ) ;

    portOval =
        new ShapeOval(
          SHAPE_DRAW_2D,
          true,
          -11.5D,
          -6.5D,
          0.0D,
          0.0D,
          null,
          UtilitiesColor.white,
          2D,
          2D,
          (double)10,
          1D,
          LINE_STYLE_SOLID
        ) ;

    upperArc =
        new ShapeArc(
          SHAPE_DRAW_2D,
          true,
          -11.5D,
          -6.5D,
          0,
          0,
          UtilitiesColor.white,
          null,
          5D,
          5D,
          (double)10,
          0.0D,
          PI,
          PI / 2D,
          2D,
          LINE_STYLE_SOLID
        ) ;

    lowerArc =
        new ShapeArc(
          SHAPE_DRAW_2D,
          true,
          -11.5D,
          -6.5D,
          0,
          0,
          UtilitiesColor.white,
          null,
          8D,
          8D,
          (double)10,
          0.0D,
          PI,
          PI / 2D,
          2D,
          LINE_STYLE_SOLID
        ) ;

    lowerPolyline =
        new ShapePolyLine(
          SHAPE_DRAW_2D,
          true,
          -12D,
          -2D,
          0.0D,
          UtilitiesColor.white,
          null,
          4,
          polylineXsC(),
          polylineYsB(),
          polylineYsC(),
          false,
          ( double)10,
          2D,
          LINE_STYLE_SOLID
        ) ;

    endOval =
        new ShapeOval(
          SHAPE_DRAW_2D,
          true,
          -10D,
          6D,
          0.0D,
          0.0D,
          null,
          UtilitiesColor.white,
          2D,
          2D,
          (double)10,
          1D,
          LINE_STYLE_SOLID
        ) ;

  }

  @MireMexInternalCodegenAPI
  private void createShapeGroup() {
    // Groups the eight shapes drawn over the rectangle, positioned at 202, 302.
    shapeGroup =
        new ShapeGroup (
          this,
          SHAPE_DRAW_2D,
          true,
          202D,
          302D,
          0,
          0,
          new Object[]{ originOval,connectorLine,arrowPolyline,portOval,upperArc,lowerArc,lowerPolyline,endOval});
  }

  @MireMexInternalCodegenAPI
  private void afterCreateShapes() {

  }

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

  /**
   * Input port "in".
   */
  public Port<Object, Object> in;

  /**
   * Output port "out".
   */
  public Port<Object, Object> out;

  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> p) {
    if (p == in)
      return "in";
    else if (p == out)
      return "out";
    else
      return super.getNameOf(p);
  }


  /*
   *  Static properties of link to agent primitives.
   */
  @MireMexInternalCodegenAPI
  static LinkToAgentAnimationSettings linkSettings = new LinkToAgentAnimationSettingsImpl(
    false,
    UtilitiesColor.black,
    1D,
    LINE_STYLE_SOLID,
    ARROW_NONE,
    0D
    );

  /**
   * placeholder for links
   */
  public LinkToAgentCollection<Agent, Agent> connections;

  /*
   *  Constructor.
   */
  public PathMoveTo_xjal(Engine engine, Agent owner, AgentList<? extends PathMoveTo_xjal> indexInOwnerPopulation) {
    super(engine, owner, indexInOwnerPopulation);
    // Shapes must exist before doCreate, because createShapeGroup and the icon initialization
    // reference them.
    createShapes();
    in = new Port(this);
    out = new Port(this);
    connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this, linkSettings);
    // Creates moveTo, which must exist before doCreate configures it and maps the ports onto it.
    initEmbeddedBlocks();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onStructureChanged();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    // Recreates moveTo for this path of construction.
    initEmbeddedBlocks();
  }

  @MireMexInternalCodegenAPI
  private void initEmbeddedBlocks() {
    moveTo = createDelay();
    onStructureChanged();
  }

  @MireMexInternalCodegenAPI
  private void onStructureChanged() {
  }
  /*
   *  Constructor of agents to be used only with Agent main classes.
   */
  public PathMoveTo_xjal() {
    createShapes();
    in = new Port(this);
    out = new Port(this);
    connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this, linkSettings);
  }

  @MireMexInternalCodegenAPI
  private void onBeforeCreate() {
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    onBeforeCreate();

    onSetupVariablesHook();

    //shapes
    createShapeGroup();
    presentation.initialize_xjal(false, 
                 false, 
                 new Object[] {} );
    onBeforeCreate();
    icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.PathMoveTo_xjal.icon", "modelElementDescriptors"), 
                 true,
             true,
                 new Object[] {blockRectangle,shapeGroup} );

   // Offsets the icon by 180, 280, near the rectangle's 180, 285 origin.
   icon.setIconOffsets(180, 280);
    // create block
    configureDelay(this.moveTo);
    initDelay(this.moveTo);

    // create port mappings
    in.map((Port) moveTo.in );
    out.map((Port) moveTo.out );

    setupInitialConditions_xjal(PathMoveTo_xjal.class);
    afterCreateShapes();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    // The delay is started after this block's own start.
    moveTo.start();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    onSetupVariablesHook();
  }

  @MireMexInternalCodegenAPI
  private void onSetupVariablesHook() {
  }

  public TransporterNodeController_xjal get_TransporterNodeController_xjal() {
    Object owner = getOwner();
    // Returns null whenever the owner is not a TransporterNodeController_xjal.
    if (owner instanceof TransporterNodeController_xjal) {
      return (TransporterNodeController_xjal) owner;
    }
    return null;
  }

  public TransporterNetworkSystem_xjal get_TransporterNetworkSystem_xjal() {
    TransporterNodeController_xjal owner = get_TransporterNodeController_xjal();
    if (owner == null) {
      return null;
    }
    // Resolved through the owning controller, and null if there is no controller or it has no
    // system.
    TransporterNetworkSystem_xjal networkSystem = owner.get_TransporterNetworkSystem_xjal();
    if (networkSystem != null) {
      return networkSystem;
    }
    return null;
  }

  public MHLSettings get_MHLSettings() {
    TransporterNodeController_xjal owner = get_TransporterNodeController_xjal();
    if (owner == null) {
      return null;
    }
    // Resolved through the owning controller in the same way, and null if either link is missing.
    MHLSettings settings = owner.get_MHLSettings();
    if (settings != null) {
      return settings;
    }
    return null;
  }

  public LinkToAgentCollection <? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
    return connections;
  }

  @Override
  @MireMexInternalCodegenAPI
  public void drawLinksToAgents(boolean isUIVisible,
                                LinkToAgentAnimator linkAnimator) {
    super.drawLinksToAgents(isUIVisible, linkAnimator);
    // Links are drawn only when the UI is visible.
    if (isUIVisible) {
      linkAnimator.drawLink(this, connections, true, true);
    }
  }

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> list = super.getEmbeddedObjects();
    // Guards against a null list from the superclass before moveTo is appended.
    if (list == null) list = new LinkedList<Object>();
    list.add(moveTo);
    return list;
  }

  @Override
  public AgentList<? extends PathMoveTo_xjal> getPopulation() {
    return (AgentList<? extends PathMoveTo_xjal>)super.getPopulation();
  }

  @Override
  public List<? extends PathMoveTo_xjal> agentsInRange(double distance) {
    return (List<? extends PathMoveTo_xjal>)super.agentsInRange(distance);
  }

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // Ports and the embedded delay are destroyed before the superclass tears this block down.
    in.onDestroy();
    out.onDestroy();
    moveTo.onDestroy();
    super.onDestroy();
  }

  @Override
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    // The delay finishes after this block's own finish.
    moveTo.doFinish();
  }

  @MireMexInternalCodegenAPI
  private static final long serialVersionUID = -6187935679472422924L;

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // The transient map is null after deserialization and is replaced with an empty one.
    // Traversals in progress are not kept, so the next getTraversal call for an agent rebuilds one
    // starting at its source offset.
    traversals = new LinkedHashMap<>();
  }

}
