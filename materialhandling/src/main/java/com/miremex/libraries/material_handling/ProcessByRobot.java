package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.Robot;
import com.miremex.engine.markup.RobotApproachType;
import com.miremex.engine.markup.RobotEndEffector;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.EntityLocationUpdater;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessByRobot<T extends Agent> extends MHLBlock_xjal implements EntityLocationUpdater {
  /**
   * The enumeration type of a destination point of RobotProcess.
   * See more at {@link #startPointType(Agent)}, {@link #endPointType(Agent)}. 
   */
  public enum DestinationType {
    DEST_ATTRACTOR, DEST_NODE, DEST_CONVEYOR, DEST_POSITION_ON_CONVEYOR, DEST_XYZ, 
    DEST_AGENT;
  }
  /**
   * Type of movement of the robot.
   */
  public enum MovementType {
    MOVEMENT_TYPE_POINT_TO_POINT, MOVEMENT_TYPE_PATH;
  }
  /**
   * Action after operation of RobotProcess.
   * See more at {@link #afterOperation(Agent)}.
   */
  public enum ActionAfterOperation {
    AFTER_OPERATION_STAY, AFTER_OPERATION_MOVE_TO_INITIAL_POSITION, 
    AFTER_OPERATION_MOVE_TO_TARGET;
  }
  
  /**
   * Per-agent record kept in infos while the agent is inside the block. Each getter evaluates its
   * parameter method on first use and caches the result, with null meaning "not evaluated yet". A
   * parameter that depends on agent or model state therefore sees that state at first access, and
   * later changes are not picked up for this agent. The agent, process and controller fields are
   * transient and marked for the engine's custom serialization, since default Java serialization
   * skips them.
   */
  class AgentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @com.miremex.engine.MireMexCustomSerialization
    final transient T agent;
    @com.miremex.engine.MireMexCustomSerialization
    final transient ProcessByRobot process;
    @com.miremex.engine.MireMexCustomSerialization
    final transient RobotController_xjal controller;
    //
    //  Cached values.
    //
    private ILocation startLocation;
    private RobotApproachType startApproachType;
    private ILocation endLocation;
    private RobotApproachType endApproachType;
    private Double operationTime;
    private Double postprocessTime;
    private ActionAfterOperation afterOperation;
    private ILocation afterLocation;
    private RobotApproachType afterApproachType;
    private Boolean pickupAgent;
    private Double safeHeight;
    private Boolean changeEndEffector;
    private RobotEndEffector endEffector;

    /**
     * The controller is fixed here, once per agent. enterDelay builds the info before putting it
     * into infos, so getControllerOf finds no entry and resolves robot(agent) through the block
     * settings. A null controller is reported by enterDelay right after construction.
     */
    AgentInfo(T agent, ProcessByRobot process) {
      this.agent = agent;
      this.process = process;
      this.controller = process.getControllerOf(agent);
    }

    ILocation getStartLocation() {
      if (startLocation == null) {
        startLocation = process.getStartLocation(agent);
      }
      
      return startLocation;
    }

    RobotApproachType getStartApproachType() {
      if (startApproachType == null) {
        startApproachType = process.approachType(agent);
      }
      
      return startApproachType;
    }

    ILocation getEndLocation() {
      if (endLocation == null) {
        endLocation = process.getEndLocation(agent);
      }
      
      return endLocation;
    }

    RobotApproachType getEndApproachType() {
      if (endApproachType == null) {
        endApproachType = process.approachType(agent);
      }
      
      return endApproachType;
    }

    /**
     * Cached in seconds, not in the minutes operationTime(agent) returns. For example, the default
     * of 1 minute is stored as 60.
     */
    double getOperationTime() {
      if (operationTime == null) {
        operationTime = process.operationTime(agent, SECOND);
      }
      
      return operationTime;
    }

    /**
     * postprocessTime() takes no agent, but it is still evaluated and cached per agent, in
     * seconds. The default of 1 minute becomes 60.
     */
    double getPostprocessTime() {
      if (postprocessTime == null) {
        postprocessTime = process.postprocessTime(SECOND);
      }
      
      return postprocessTime;
    }

    ActionAfterOperation getAfterOperation() {
      if (afterOperation == null) {
        afterOperation = process.afterOperation(agent);
      }
      
      return afterOperation;
    }

    /**
     * Resolved through this agent's controller, not the agent, because the after-operation
     * parameters take no agent.
     */
    ILocation getAfterLocation() {
      if (afterLocation == null) {
        afterLocation = process.getAfterOperationLocation(controller);
      }
      
      return afterLocation;
    }

    RobotApproachType getAfterApproachType() {
      if (afterApproachType == null) {
        afterApproachType = process.afterOperationApproachType();
      }
      
      return afterApproachType;
    }

    boolean isPickupAgent() {
      if (pickupAgent == null) {
        pickupAgent = process.pickupAgent(agent);
      }
      
      return pickupAgent;
    }

    double getSafeHeight() {
      if (safeHeight == null) {
        safeHeight = process.safeHeight(agent);
      }
      
      return safeHeight;
    }

    boolean isChangeEndEffector() {
      if (changeEndEffector == null) {
        changeEndEffector = process.changeEndEffector(agent);
      }
      
      return changeEndEffector;
    }

    RobotEndEffector getEndEffector() {
      if (endEffector == null) {
        endEffector = process.endEffector(agent);
      }
      
      return endEffector;
    }

    /**
     * True only when the robot carries the agent and the end location is a conveyor offset. An
     * agent that is not picked up never goes through conveyorEnter, even if its end point lies on
     * a conveyor. Calling this also resolves and caches the end location if that has not happened
     * yet.
     */
    boolean isPlacedOnConveyor() {
      if (isPickupAgent() && getEndLocation().getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
        return true;
      }
      
      return false;
    }
  }  //  end of AgentInfo class
  
  /**
   * Infos of the agents currently in the block.
   */
  public LinkedHashMap<Agent, AgentInfo> infos = new LinkedHashMap<>();

  /**
   * Map with all embedded elements' descriptors.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ProcessByRobot.class);

  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _STATECHART_COUNT_xjal = 0;

  /**
   * The embedded Delay block.
   */
  public Delay<T> delay;

  /**
   * The embedded Enter block.
   */
  public Enter<T> enterCancel;

  /**
   * The embedded SelectOutput block.
   */
  public SelectOutput<T> placeOnConveyor;

  /**
   * The embedded ConveyorEnter block.
   */
  public com.miremex.libraries.material_handling.ConveyorEnter_xjal<T> conveyorEnter;

  /**
   * The embedded PlainTransfer block.
   */
  public PlainTransfer<T> releaseRobot;

  //
  //  Fonts of the icon texts.
  //
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final Font _iconInfoSize_Font = new Font("SansSerif", 0, 10);
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final Font _iconInfoOut_Font = _iconInfoSize_Font;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final Font _iconInfoIn_Font = _iconInfoSize_Font;

  //
  //  Shape identifiers.
  //
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoButton = 2;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoButtonLine = 3;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoSize = 4;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoOut = 5;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoIn = 6;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfo = 7;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _rectangle = 8;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconBarActive = 9;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _rectangle22 = 10;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _polyline34 = 11;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _line73 = 12;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _rectangle23 = 13;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _line70 = 14;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _polyline35 = 15;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _polyline36 = 16;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _line72 = 17;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _oval64 = 18;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconMnemonic = 19;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoButton1 = 20;
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _iconInfoButtonLine1 = 21;
  /**
   * One past the highest shape id. The ids above are passed as ownerId to onShapeClick to tell the
   * clicked shape apart.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final int _SHAPE_NEXT_ID_xjal = 22;

  /**
   * The embedded level.
   */
  protected Level level;

  /**
   * All levels, including the inherited ones.
   */
  private Level[] levels;

  /**
   * The embedded infobox button.
   */
  protected com.miremex.engine.presentation.ShapeGroup iconInfo;

  /**
   * The embedded icon Group.
   */
  protected com.miremex.engine.presentation.ShapeGroup iconMnemonic;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapePolyLine iconInfoButton;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeLine iconInfoButtonLine;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeText iconInfoSize;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeText iconInfoOut;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeText iconInfoIn;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeRectangle rectangle;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeRectangle iconBarActive;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeRectangle rectangle22;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapePolyLine polyline34;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeLine line73;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeRectangle rectangle23;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeLine line70;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapePolyLine polyline35;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapePolyLine polyline36;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeLine line72;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeOval oval64;

  /**
   * The embedded infobox button.
   */
  protected com.miremex.engine.presentation.ShapePolyLine iconInfoButton1;

  /**
   * The embedded shapes.
   */
  protected com.miremex.engine.presentation.ShapeLine iconInfoButtonLine1;

  //
  //  Port objects
  //
  /**
   * Input port for the agents to be processed.
   */
  public com.miremex.engine.FlowchartMappedPort in = new com.miremex.engine.FlowchartMappedPort(this);

  /**
   * Output port for the agents that finished the process.
   */
  public com.miremex.engine.FlowchartMappedPort out = new com.miremex.engine.FlowchartMappedPort(this);

  /**
   * Output port for the cancelled agents. See more at {@link #cancel(Agent)}.
   */
  public com.miremex.engine.Port<Object, Object> ccl = new com.miremex.engine.Port<Object, Object>(this);

  /**
   * Destination type of RobotProcess.
   */
  public static DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
  public static DestinationType DEST_NODE = DestinationType.DEST_NODE;
  public static DestinationType DEST_CONVEYOR = DestinationType.DEST_CONVEYOR;
  public static DestinationType DEST_POSITION_ON_CONVEYOR = DestinationType.DEST_POSITION_ON_CONVEYOR;
  public static DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
  public static DestinationType DEST_AGENT = DestinationType.DEST_AGENT;

  /**
   * Movement type of RobotProcess.
   */
  public static MovementType MOVEMENT_TYPE_POINT_TO_POINT = MovementType.MOVEMENT_TYPE_POINT_TO_POINT;
  public static MovementType MOVEMENT_TYPE_PATH = MovementType.MOVEMENT_TYPE_PATH;

  /**
   * Action after operation of RobotProcess.
   */
  public static ActionAfterOperation AFTER_OPERATION_STAY = ActionAfterOperation.AFTER_OPERATION_STAY;
  public static ActionAfterOperation AFTER_OPERATION_MOVE_TO_INITIAL_POSITION = ActionAfterOperation.AFTER_OPERATION_MOVE_TO_INITIAL_POSITION;
  public static ActionAfterOperation AFTER_OPERATION_MOVE_TO_TARGET = ActionAfterOperation.AFTER_OPERATION_MOVE_TO_TARGET;

  /**
   * Returns the robot that processes the given agent.
   * @param agent processed agent
   */
  public Robot robot(T agent) {
    // By default no robot is given, so the settings lookup in getControllerOf decides which
    // controller is used. A null controller is reported when an agent enters.
    return null;
  }

  /**
   * Indicates whether the robot should change its end effector for the agent.
   */
  public boolean changeEndEffector(T agent) {
    return false;
  }

  /**
   * Indicates the end effector to use.
   */
  public RobotEndEffector endEffector(T agent) {
    return ROBOT_END_EFFECTOR_GRIPPER;
  }

  /**
   * Indicates whether the robot should pick up the agent.
   */
  public boolean pickupAgent(T agent) {
    return true;
  }

  /**
   * Time of processing the agent by the robot, in minutes.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.MINUTE)
  public double operationTime(T agent) {
    return 1;
  }

  /**
   * Converts the operation time to the given units.
   * @param agent Parameter of the overridden method
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #operationTime(Agent)}
   */
  public final double operationTime(T agent, com.miremex.engine.TimeUnits units) {
    // Minutes to the requested unit. For example, 1.5 minutes in SECOND gives 90.
    return MINUTE.convertTo(operationTime(agent), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.TimeUnits getUnitsForCodeOf_operationTime() {
    return MINUTE;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.TimeUnits getUnitsOf_operationTime() {
    return MINUTE;
  }

  /**
   * Type of the point, where the robot should take the agent.
   */
  public DestinationType startPointType(T agent) {
    // By default the robot takes the agent at the agent's current location.
    return DEST_AGENT;
  }

  /**
   * Indicates the attractor point where should be the robot to process the entity according to the
   * startPointType.
   */
  public Attractor startAttractor(T agent) {
    return null;
  }

  /**
   * Indicates the node point where should be the robot to process the entity according to the
   * startPointType.
   */
  public Node startNode(T agent) {
    return null;
  }

  /**
   * Indicates the conveyor, where should be the robot to process the entity according to the
   * startPointType.
   */
  public ConveyorPath startConveyor(T agent) {
    return null;
  }

  /**
   * Indicates the offset type on the conveyor, where should be the robot to process the entity
   * according to the startPointType.
   */
  public boolean startConveyorOffsetFromBeginning(T agent) {
    return true;
  }

  /**
   * Indicates the offset on the conveyor, where should be the robot to process the entity according
   * to the startPointType.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.METER)
  public double startConveyorOffset(T agent) {
    return 0;
  }

  /**
   * Converts the start conveyor offset to the given units.
   * @param agent Parameter of the overridden method
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #startConveyorOffset(Agent)}
   */
  public final double startConveyorOffset(T agent, com.miremex.engine.LengthUnits units) {
    // Meters to the requested unit. The location code always asks for METER, so the value passes
    // through unchanged there.
    return METER.convertTo(startConveyorOffset(agent), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsForCodeOf_startConveyorOffset() {
    return METER;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsOf_startConveyorOffset() {
    return METER;
  }

  /**
   * Indicates the position on the conveyor, where should be the robot to process the entity
   * according to the startPointType.
   */
  public PositionOnConveyor startPositionOnConveyor(T agent) {
    return null;
  }

  /**
   * X coordinate of the point, where the robot should take the agent.
   */
  public double startX(T agent) {
    return 0;
  }

  /**
   * Y coordinate of the point, where the robot should take the agent.
   */
  public double startY(T agent) {
    return 0;
  }

  /**
   * Z coordinate of the point, where the robot should take the agent.
   */
  public double startZ(T agent) {
    return 0;
  }

  /**
   * Type of the point, where the robot should put the agent.
   */
  public DestinationType endPointType(T agent) {
    // With the defaults the end point is a node while endNode returns null, so the end location is
    // reported as unspecified unless one of the two is overridden.
    return DEST_NODE;
  }

  /**
   * Indicates the attractor point where should be the robot to process the entity according to the
   * endPointType.
   */
  public Attractor endAttractor(T agent) {
    return null;
  }

  /**
   * Indicates the node point where should be the robot to process the entity according to the
   * endPointType.
   */
  public Node endNode(T agent) {
    return null;
  }

  /**
   * Indicates the conveyor, where should be the robot to process the entity according to the
   * endPointType.
   */
  public ConveyorPath endConveyor(T agent) {
    return null;
  }

  /**
   * Indicates the offset type on the conveyor, where should be the robot to process the entity
   * according to the endPointType.
   */
  public boolean endConveyorOffsetFromBeginning(T agent) {
    return true;
  }

  /**
   * Indicates the offset on the conveyor, where should be the robot to process the entity according
   * to the endPointType.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.METER)
  public double endConveyorOffset(T agent) {
    return 0;
  }

  /**
   * Converts the end conveyor offset to the given units.
   * @param agent Parameter of the overridden method
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #endConveyorOffset(Agent)}
   */
  public final double endConveyorOffset(T agent, com.miremex.engine.LengthUnits units) {
    return METER.convertTo(endConveyorOffset(agent), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsForCodeOf_endConveyorOffset() {
    return METER;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsOf_endConveyorOffset() {
    return METER;
  }

  /**
   * Indicates the position on the conveyor, where should be the robot to process the entity
   * according to the endPointType.
   */
  public PositionOnConveyor endPositionOnConveyor(T agent) {
    return null;
  }

  /**
   * X coordinate of the point, where the robot should put the agent.
   */
  public double endX(T agent) {
    return 0;
  }

  /**
   * Y coordinate of the point, where the robot should put the agent.
   */
  public double endY(T agent) {
    return 0;
  }

  /**
   * Z coordinate of the point, where the robot should put the agent.
   */
  public double endZ(T agent) {
    return 0;
  }

  /**
   * Indicates the end agent, where should be the robot to process the entity according to the
   * endPointType.
   */
  public com.miremex.engine.Agent endAgent(T agent) {
    return null;
  }

  /**
   * Defines how the robot approaches agents either on the side or on top of them.
   */
  public RobotApproachType approachType(T agent) {
    return ROBOT_APPROACH_TOP_SIDE;
  }

  /**
   * Safe height defines the expected height of the robot arm to avoid collision with obstacles.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.METER)
  public double safeHeight(T agent) {
    return 1;
  }

  /**
   * Converts the safe height to the given units.
   * @param agent Parameter of the overridden method
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #safeHeight(Agent)}
   */
  public final double safeHeight(T agent, com.miremex.engine.LengthUnits units) {
    return METER.convertTo(safeHeight(agent), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsForCodeOf_safeHeight() {
    return METER;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsOf_safeHeight() {
    return METER;
  }

  /**
   * Defines robot action on the <b>end</b> point after the operation.
   */
  public ActionAfterOperation afterOperation(T agent) {
    // With AFTER_OPERATION_STAY, none of the after-operation point parameters are needed.
    return AFTER_OPERATION_STAY;
  }

  /**
   * Type of the point, where the robot should go after processing.
   */
  public DestinationType afterOperationPointType() {
    // With the default XYZ type, the after-operation point is (0, 0, 0) in the robot's space.
    return DEST_XYZ;
  }

  /**
   * Indicates the attractor point where should be the robot after the operation according to the
   * afterOperationPointType.
   */
  public Attractor afterOperationAttractor() {
    return null;
  }

  /**
   * Indicates the node point where should be the robot to process the entity according to the
   * afterOperationPointType.
   */
  public Node afterOperationNode() {
    return null;
  }

  /**
   * Indicates the conveyor, where should be the robot to process the entity according to the
   * afterOperationPointType.
   */
  public ConveyorPath afterOperationConveyor() {
    return null;
  }

  /**
   * Indicates the offset type on the conveyor, where should be the robot to process the entity
   * according to the afterOperationPointType.
   */
  public boolean afterOperationConveyorOffsetFromBeginning() {
    return true;
  }

  /**
   * Indicates the offset on the conveyor, where should be the robot to process the entity according
   * to the afterOperationPointType.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.METER)
  public double afterOperationConveyorOffset() {
    return 0;
  }

  /**
   * Converts the after operation conveyor offset to the given units.
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #afterOperationConveyorOffset()}
   */
  public final double afterOperationConveyorOffset(com.miremex.engine.LengthUnits units) {
    return METER.convertTo(afterOperationConveyorOffset(), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsForCodeOf_afterOperationConveyorOffset() {
    return METER;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.LengthUnits getUnitsOf_afterOperationConveyorOffset() {
    return METER;
  }

  /**
   * Indicates the position on the conveyor, where should be the robot to process the entity
   * according to the afterOperationPointType.
   */
  public PositionOnConveyor afterOperationPositionOnConveyor() {
    return null;
  }

  /**
   * X coordinate of the point, where the robot should go after the operation.
   */
  public double afterOperationX() {
    return 0;
  }

  /**
   * Y coordinate of the point, where the robot should go after the operation.
   */
  public double afterOperationY() {
    return 0;
  }

  /**
   * Z coordinate of the point, where the robot should go after the operation.
   */
  public double afterOperationZ() {
    return 0;
  }

  /**
   * Indicates the after operation agent, where should be the robot to process the entity according
   * to the afterOperationPointType.
   */
  public com.miremex.engine.Agent afterOperationAgent() {
    return null;
  }

  /**
   * Defines how the robot approaches agents either on the side or on top of them.
   */
  public RobotApproachType afterOperationApproachType() {
    return ROBOT_APPROACH_TOP_SIDE;
  }

  /**
   * Time of postprocessing by the robot, in minutes.
   */
  @com.miremex.engine.MireMexCustomProposalType(com.miremex.engine.MireMexCustomProposalType.Label.MINUTE)
  public double postprocessTime() {
    return 1;
  }

  /**
   * Converts the postprocess time to the given units.
   * @param units Expected measurement units of the returned value
   * @return      Converted result of {@link #postprocessTime()}
   */
  public final double postprocessTime(com.miremex.engine.TimeUnits units) {
    return MINUTE.convertTo(postprocessTime(), units);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.TimeUnits getUnitsForCodeOf_postprocessTime() {
    return MINUTE;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public com.miremex.engine.TimeUnits getUnitsOf_postprocessTime() {
    return MINUTE;
  }

  //------------------------------------------------------------------------------------------
  //  User events
  //------------------------------------------------------------------------------------------

  /**
   * User event. Called when an agent enters the block.
   * @param agent agent
   */
  public void onEnter(T agent) {
    
  }

  /**
   * User event. Called when the robot is seized for the agent.
   * @param agent agent
   * @param robot robot that seized agent
   */
  public void onSeize(T agent, Robot robot) {
    
  }

  /**
   * User event. Called when the robot starts processing the agent.
   * @param agent agent to be processed
   * @param robot robot that starts to process agent
   */
  public void onProcessingStart(T agent, Robot robot) {
    
  }

  /**
   * User event. Called when the robot finishes processing the agent.
   * @param agent agent to be processed
   * @param robot robot that ends processing agent
   */
  public void onProcessingEnd(T agent, Robot robot) {
    
  }

  /**
   * User event. Called after the robot is released.
   * @param agent agent that finished the process
   * @param robot robot that releases agent
   */
  public void onRelease(T agent, Robot robot) {
    
  }

  /**
   * User event. Called when an agent is about to exit the block.
   * @param agent agent
   */
  public void onAtExit(T agent) {
    
  }

  /**
   * User event. Called when an agent exits the block (after {@link #onAtExit(Agent)}).
   * @param agent agent
   */
  public void onExit(T agent) {
    
  }

  /**
   * User event. This is called when entity is removed from the block by alternative means
   * (not through ProcessByRobot output port or {@link #cancel(Agent)} method).
   * @param agent agent removed
   */
  public void onRemove(T agent) {
    
  }

  /**
   * User event. Called when an agent is cancelled.
   * @param agent agent cancelled
   */
  public void onCancel(T agent) {
    
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * Returns the scale of this block.
   * @return the scale
   */
  public Scale getScale() {
    // The scale is a static constant of 10.0, shared by all instances of the block.
    return scale;
  }

  /**
   * Scale of the block.
   */
  @com.miremex.engine.MireMexCustomProposalPriority(type = com.miremex.engine.MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final Scale scale = new Scale(10.0);

  @Override
  public String getNameOf(com.miremex.engine.Agent child) {
    // Names match the field names of the embedded blocks; any other child is named by the
    // superclass.
    if(child == delay) {
      return "delay";
    }
    if(child == enterCancel) {
      return "enterCancel";
    }
    if(child == placeOnConveyor) {
      return "placeOnConveyor";
    }
    if(child == conveyorEnter) {
      return "conveyorEnter";
    }
    if(child == releaseRobot) {
      return "releaseRobot";
    }
    return super.getNameOf(child);
  }

  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.Agent child) {
    return super.getAnimationSettingsOf(child);
  }

  @Override
  public String getNameOf(com.miremex.engine.AgentList<?> child) {
    return super.getNameOf(child);
  }

  @Override
  public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(com.miremex.engine.AgentList<?> child) {
    return super.getAnimationSettingsOf(child);
  }

  /**
   * Instantiates the delay block.
   */
  protected Delay<T> instantiate_delay_xjal() {
    return new Delay<T>(getEngine(), this, null) {

      @Override
      public void onEnter(T agent, double entryTime) {
        // Every agent arriving at the delay is registered here. This is the only place where
        // entries are added to infos.
        enterDelay(this, agent, entryTime);
      }
    };
  }

  /**
   * Finishes configuring the delay block.
   */
  private void configureDelay(Delay<T> block, com.miremex.engine.database.TableInput table_xjal) {
    // MANUAL means the delay never ends by itself. An agent leaves only when processFinished calls
    // stopDelay. maximumCapacity lets the delay accept every arriving agent, so agents waiting for
    // a robot wait inside this block rather than upstream of in.
    block.type = Delay.MANUAL;
    block.capacity = block._capacity_DefaultValue_xjal();
    block.maximumCapacity = true;
    block.entityLocation = block._entityLocation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
    block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
    block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postConfigureDelay(Delay<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  /**
   * Instantiates the enterCancel block.
   */
  protected Enter<T> instantiate_enterCancel_xjal() {
    return new Enter<T>(getEngine(), this, null);
  }

  /**
   * Finishes configuring the enterCancel block.
   */
  private void configureEnterCancel(Enter<T> block, com.miremex.engine.database.TableInput table_xjal) {
    block.locationType = block._locationType_DefaultValue_xjal();
    block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
    block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
    block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postConfigureEnterCancel(Enter<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  /**
   * Instantiates the placeOnConveyor block.
   */
  protected SelectOutput<T> instantiate_placeOnConveyor_xjal() {
    return new SelectOutput<T>(getEngine(), this, null) {

      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType) {
        // The internal routing block is kept out of database logging.
        return false;
      }

      @Override
      public boolean condition(T agent) {
        return isPlacedOnConveyor(this, agent);
      }
    };
  }

  /**
   * Finishes configuring the placeOnConveyor block.
   */
  private void configurePlaceOnConveyor(SelectOutput<T> block, com.miremex.engine.database.TableInput table_xjal) {
    // The route is a deterministic boolean from isPlacedOnConveyor, not a probability.
    block.conditionIsProbabilistic = false;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postConfigurePlaceOnConveyor(SelectOutput<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  /**
   * Instantiates the conveyorEnter block.
   */
  protected com.miremex.libraries.material_handling.ConveyorEnter_xjal<T> instantiate_conveyorEnter_xjal() {
    return new com.miremex.libraries.material_handling.ConveyorEnter_xjal<T>(getEngine(), this, null) {
      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType) {
        // The internal conveyor entry is kept out of database logging as well.
        return false;
      }

      @Override
      public ILocation location(T agent) {
        // The conveyor entry point is the cached end location, the same object isPlacedOnConveyor
        // tested, so routing and placement cannot disagree for one agent.
        return getConveyorLocation(this, agent);
      }
    };
  }

  /**
   * Finishes configuring the conveyorEnter block.
   */
  private void configureConveyorEnter(com.miremex.libraries.material_handling.ConveyorEnter_xjal<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postConfigureConveyorEnter(com.miremex.libraries.material_handling.ConveyorEnter_xjal<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  /**
   * Instantiates the releaseRobot block.
   */
  protected PlainTransfer<T> instantiate_releaseRobot_xjal() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @Override
      public void onAtEnter(T agent) {
        // Fires onAtExit as the agent reaches releaseRobot, before the robot is released in
        // completeRelease.
        onReleaseEntered(this, agent);
      }

      @Override
      public void onEnter(T agent) {
        completeRelease(this, agent);
      }
    };
  }

  /**
   * Finishes configuring the releaseRobot block.
   */
  private void configureReleaseRobot(PlainTransfer<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postConfigureReleaseRobot(PlainTransfer<T> block, com.miremex.engine.database.TableInput table_xjal) {
  }

  /**
   * Registers the entering agent and adds it to the queue of its robot.
   */
  private void enterDelay(Delay<T> delay, T agent, double entryTime) {
    
    // Order matters here. The info is created and its controller checked, then it is put in infos
    // before onEnter, and only then handed to the controller. User code in onEnter already sees
    // contains(agent) as true. Every later lookup by agent (the placeOnConveyor condition, the
    // conveyor entry location, completeRelease, cancel and remove) depends on this entry being
    // present.
    AgentInfo info = new AgentInfo(agent, this);
    
    if (info.controller == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("Robot"));
    }
    
    infos.put(agent, info);
    
    onEnter(agent);
    
    // Queued last, after registration. The agent stays in the manual delay while it waits in the
    // controller's queue and while the robot works on it.
    info.controller.addToQueue(info);
  }

  /**
   * Returns whether the agent is to be placed on a conveyor.
   */
  private boolean isPlacedOnConveyor(SelectOutput<T> block, T agent) {
    
    // Evaluated when the agent leaves the delay, and its result decides the route. It needs the
    // agent's entry in infos, which enterDelay put there.
    return infos.get(agent).isPlacedOnConveyor();
  }

  /**
   * Returns the location where the agent enters the conveyor.
   */
  private ILocation getConveyorLocation(com.miremex.libraries.material_handling.ConveyorEnter_xjal<T> conveyor, T agent) {
    
    // Requires the agent to still be in infos; its entry is removed only by completeRelease,
    // cancel or remove.
    return infos.get(agent).getEndLocation();
  }

  /**
   * Called when the agent reaches the release block.
   */
  private void onReleaseEntered(PlainTransfer<T> block, T agent) {
    
    onAtExit(agent);
  }

  /**
   * Completes robot releasing at the end of the process.
   */
  private void completeRelease(PlainTransfer<T> block, T agent) {
    
    // Runs when the agent enters releaseRobot, after onAtExit was fired from onReleaseEntered. The
    // steps run in this order: onProcessingEnd while the robot still holds the agent, then the
    // robot is released, then onRelease, then the info is dropped. contains() is therefore already
    // false when onExit runs.
    AgentInfo info = infos.get(agent);
    // controller.markup is the Robot handed to the user callbacks; the same object is passed to
    // onProcessingEnd and onRelease.
    onProcessingEnd(agent, info.controller.markup);
    
    info.controller.releaseFromAgent(agent);
    
    onRelease(agent, info.controller.markup);
    
    infos.remove(agent);
    
    onExit(agent);
  }

  /**
   * Counts only the agents held by the delay, i.e. queued or being processed by a robot. Agents
   * that have moved on into conveyorEnter are not counted, although contains() still reports them
   * while their info exists.
   */
  public int size() {
    
    return delay.size();
  }

  private ILocation getStartLocation(T agent) {
    // A null type is reported before the switch. The default branch is reached only by enum values
    // not handled below.
    if (startPointType(agent) == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("startPointType"));
    }
    
    switch (startPointType(agent)) {
      case DEST_ATTRACTOR:
        return getStartAttractorLocation(agent);
      
      case DEST_NODE:
        return getStartNodeLocation(agent);
      
      case DEST_CONVEYOR:
        return getStartConveyorLocation(agent);
      
      case DEST_POSITION_ON_CONVEYOR:
        return getStartPositionLocation(agent);
      
      case DEST_XYZ:
        return getStartXYZLocation(agent);
      
      // As a start point, DEST_AGENT means the processed agent itself, so the robot takes it where
      // it currently is.
      case DEST_AGENT:
        return getAgentLocation(agent);
      
      default:
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("startPointType"));
    }
  }

  private LocationAttractor getStartAttractorLocation(T agent) {
    Attractor start = startAttractor(agent);
    if (start == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("startAttractor"));
    }
    
    return new LocationAttractor(start);
  }

  private LocationNode getStartNodeLocation(T agent) {
    Node start = startNode(agent);
    if (start == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("startNode"));
    }
    
    // The node point depends on the robot as well as the node and the agent, so the controller is
    // resolved before the location.
    Point point = RobotUtils.getNodePoint(start, getControllerOf(agent), agent);
    return new LocationNode(start, point);
  }

  /**
   * XYZ start points are created in the space of the processed agent.
   */
  private LocationXYZ getStartXYZLocation(T agent) {
    double x = startX(agent);
    double y = startY(agent);
    double z = startZ(agent);
    Point point = new Point(x, y, z);
    return new LocationXYZ(agent.getSpace(), point);
  }

  private LocationConveyorOffset getStartConveyorLocation(T agent) {
    ConveyorPath path = startConveyor(agent);
    if (path == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("startConveyor"));
    }
    
    double offset = startConveyorOffset(agent, METER);
    
    
    // Zero is accepted and negative values are reported. The check runs on the value as given,
    // before it is converted to a distance from the beginning.
    if (offset < 0) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("startConveyorOffset", (int) 0));
    }
    
    // With offsetFromBeginning false, the offset is counted from the conveyor's end. On a 10 m
    // conveyor an offset of 3 m becomes 7 m from the beginning. Offsets are handled in meters
    // throughout.
    if (!startConveyorOffsetFromBeginning(agent)) {
      offset = path.length(METER) - offset;
    }
    return new LocationConveyorOffset(path, offset);
  }

  private LocationConveyorOffset getStartPositionLocation(T agent) {
    PositionOnConveyor start = startPositionOnConveyor(agent);
    if (start == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("startPositionOnConveyor"));
    }
    // The offset of a PositionOnConveyor is used as given, in meters, with no sign check and no
    // direction adjustment.
    double offset = start.getOffset(METER);
    
    return new LocationConveyorOffset(start.getConveyor(), offset);
  }

  private ILocation getEndLocation(T agent) {
    DestinationType type = endPointType(agent);
    if (type == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endPointType"));
    }
    
    switch (type) {
      case DEST_ATTRACTOR:
        return getEndAttractorLocation(agent);
      
      case DEST_NODE:
        return getEndNodeLocation(agent);
      
      case DEST_CONVEYOR:
        return getEndConveyorLocation(agent);
      
      case DEST_POSITION_ON_CONVEYOR:
        return getEndPositionLocation(agent);
      
      case DEST_XYZ:
        return getEndXYZLocation(agent);
      
      case DEST_AGENT:
        // As an end point, DEST_AGENT refers to another agent, given by endAgent(agent). A null
        // result is reported as an unspecified parameter.
        return getEndAgentLocation(endAgent(agent));
      
      default:
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("endPointType"));
    }
  }

  private LocationAttractor getEndAttractorLocation(T agent) {
    Attractor end = endAttractor(agent);
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endAttractor"));
    }
    
    return new LocationAttractor(end);
  }

  private LocationNode getEndNodeLocation(T agent) {
    Node end = endNode(agent);
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endNode"));
    }
    
    Point point = RobotUtils.getNodePoint(end, getControllerOf(agent), agent);
    return new LocationNode(end, point);
  }

  /**
   * XYZ end points are also placed in the processed agent's space.
   */
  private LocationXYZ getEndXYZLocation(T agent) {
    double x = endX(agent);
    double y = endY(agent);
    double z = endZ(agent);
    Point point = new Point(x, y, z);
    return new LocationXYZ(agent.getSpace(), point);
  }

  private LocationConveyorOffset getEndConveyorLocation(T agent) {
    ConveyorPath path = endConveyor(agent);
    if (path == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endConveyor"));
    }
    
    double offset = endConveyorOffset(agent, METER);
    
    
    if (offset < 0) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("endConveyorOffset", (int) 0));
    }
    
    // Same end-relative conversion as for the start point. For example, a 12 m conveyor with an
    // offset of 2 m gives 10 m.
    if (!endConveyorOffsetFromBeginning(agent)) {
      offset = path.length(METER) - offset;
    }
    return new LocationConveyorOffset(path, offset);
  }

  private LocationConveyorOffset getEndPositionLocation(T agent) {
    PositionOnConveyor end = endPositionOnConveyor(agent);
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endPositionOnConveyor"));
    }
    // Same as the start position: offset and conveyor both come from the PositionOnConveyor.
    double offset = end.getOffset(METER);
    
    return new LocationConveyorOffset(end.getConveyor(), offset);
  }

  private RobotController_xjal getControllerOf(T agent) {
    
    AgentInfo info = infos.get(agent);
    // For an agent already registered, the cached controller is used. Otherwise robot(agent) is
    // resolved through the block settings, which enterDelay treats as possibly null.
    return info == null ? getSettings().getController(robot(agent)) : info.controller;
  }

  @com.miremex.engine.MireMexInternalLibraryAPI
  public boolean updateCoordinates(Agent obj, boolean deep) {
    // Part of EntityLocationUpdater. It returns false when no controller can be found for the
    // agent, and the deep flag is not used. The cast to T is unchecked.
    RobotController_xjal controller = getControllerOf((T) obj);
    
    if (controller != null) {
      return controller.updateCoordinates(obj);
    }
    return false;
  }

  private ILocation getAgentLocation(Agent agent) {
    return new LocationAgent(agent);
  }

  public void cancel(T agent) {
    if (agent == null) {
      error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getLocalizedText(), "agent");
    }
    
    // The info is removed first. An agent that is not, or no longer, in the block is ignored
    // without an error. The controller is taken from the removed info, as fixed when the agent
    // entered.
    AgentInfo info = infos.remove(agent);
    
    if (info == null) {
      return;
    }
    
    T processed = info.agent;
    // A null result means the agent has already left the delay, so it is taken out of the conveyor
    // entry instead. The delay and conveyorEnter are the two places checked for an agent that
    // still has an info.
    if (delay.remove(processed) == null) {
      conveyorEnter.removeAgent(processed);
    }
    
    info.controller.cancel(processed);
    // The controller drops the agent first. Then the agent is re-emitted through enterCancel,
    // which is mapped to ccl, so a cancelled agent leaves through the ccl port and not through
    // out. onCancel runs after take.
    enterCancel.take(processed);
    
    onCancel(processed);
  }

  @Override
  public T remove(Agent agent) {
    if (agent == null) {
      error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getLocalizedText(), "agent");
    }
    
    // Same removal path as cancel, but the agent is not sent to ccl: it is returned to the caller
    // and onRemove fires instead. Returns null for an agent that is not in the block, so a second
    // remove of the same agent is harmless.
    AgentInfo agentInfo = infos.remove(agent);
    if (agentInfo == null) {
      return null;
    }
    T taken = agentInfo.agent;
    if (delay.remove(taken) == null) {
      conveyorEnter.removeAgent(taken);
    }
    // As in cancel, the controller is taken from the removed info, not looked up again through
    // robot(taken).
    agentInfo.controller.remove(taken);
    onRemove(taken);
    return taken;
  }

  protected void processFinished(com.miremex.engine.Agent agent) {
    // Ends the manual delay for this agent, so it moves on to placeOnConveyor. Neither infos nor
    // the robot are touched here; the robot is released later in completeRelease.
    delay.stopDelay(agent);
  }

  /**
   * Based on infos, so it covers an agent from enterDelay until completeRelease, cancel or remove,
   * including the time it spends entering the conveyor.
   */
  public boolean contains(Agent agent) {
    return infos.containsKey(agent);
  }

  private ILocation getAfterOperationLocation(RobotController_xjal controller) {
    DestinationType type = afterOperationPointType();
    if (type == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationPointType"));
    }
    
    switch (type) {
      case DEST_ATTRACTOR:
        return getAfterOperationAttractorLocation();
      
      case DEST_NODE:
        return getAfterOperationNodeLocation(controller);
      
      case DEST_CONVEYOR:
        return getAfterOperationConveyorLocation();
      
      case DEST_POSITION_ON_CONVEYOR:
        return getAfterOperationPositionLocation();
      
      case DEST_XYZ:
        return getAfterOperationXYZLocation(controller);
      
      case DEST_AGENT:
        return getAfterOperationAgentLocation(afterOperationAgent());
      
      default:
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("afterOperationPointType"));
    }
  }

  private LocationAttractor getAfterOperationAttractorLocation() {
    Attractor end = afterOperationAttractor();
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationAttractor"));
    }
    
    return new LocationAttractor(end);
  }

  private LocationNode getAfterOperationNodeLocation(RobotController_xjal controller) {
    Node end = afterOperationNode();
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationNode"));
    }
    
    // No processed agent is available for the after-operation point, so the node point is resolved
    // with a null agent.
    Point point = RobotUtils.getNodePoint(end, controller, null);
    return new LocationNode(end, point);
  }

  private LocationXYZ getAfterOperationXYZLocation(RobotController_xjal controller) {
    double x = afterOperationX();
    double y = afterOperationY();
    double z = afterOperationZ();
    Point point = new Point(x, y, z);
    // Uses the robot's space, since the after-operation point has no agent whose space could be
    // used.
    return new LocationXYZ(controller.markup.getSpace(), point);
  }

  private LocationConveyorOffset getAfterOperationConveyorLocation() {
    ConveyorPath path = afterOperationConveyor();
    if (path == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationConveyor"));
    }
    
    double offset = afterOperationConveyorOffset(METER);
    
    
    if (offset < 0) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("postprocessConveyorOffset", (int) 0));
    }
    
    // Same end-relative conversion as for start and end points, here using the after-operation
    // conveyor.
    if (!afterOperationConveyorOffsetFromBeginning()) {
      offset = path.length(METER) - offset;
    }
    return new LocationConveyorOffset(path, offset);
  }

  private LocationConveyorOffset getAfterOperationPositionLocation() {
    PositionOnConveyor end = afterOperationPositionOnConveyor();
    if (end == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationPositionOnConveyor"));
    }
    double offset = end.getOffset(METER);
    
    return new LocationConveyorOffset(end.getConveyor(), offset);
  }

  @Override
  public String toString() {
    //
    //  Additional information in the console output.
    //
    StringBuilder b = new StringBuilder();
    b.append(getFullName()).append(": ProcessByRobot\n");
    b.append("  In:                   ").append(in.count()).append("\n");
    b.append("  Out:                  ").append(out.count()).append("\n");
    
    //
    //  Separate the in-progress and queued agents.
    //
    b.append("  In progress:          ");
    // This flag turns true once any in-progress agent has been printed, so later ones get a comma
    // first. An agent counts as in progress when it is its controller's currentInfo; every other
    // agent counts as queued.
    boolean inProgressPrinted = false;
    int queueSize = 0;
    final int MAX_AGENTS_TO_LIST = 100;
    StringBuilder inQueue = new StringBuilder();
    // infos keeps insertion order, so agents are listed in order of entry.
    for (AgentInfo info : infos.values()) {
      if (info.controller.currentInfo == info) {
        if (inProgressPrinted) {
          b.append(", ");
        }
        b.append("'").append(info.agent.getId()).append("'");
        inProgressPrinted = true;
      }
      else {
        queueSize++;
        // The check follows the increment, so at most 99 queued agents are listed. "..." is added
        // once the count reaches 100, while the printed total stays exact.
        if (queueSize < MAX_AGENTS_TO_LIST) {
          inQueue.append("    ").append(info.agent.getId()).append("\n");
        }
      }
    }
    if (!inProgressPrinted) {
      b.append("None");
    }
    b.append("\n");
    b.append("  Seize queue contains: ").append(queueSize).append("\n");
    b.append(inQueue.toString());
    if (queueSize >= MAX_AGENTS_TO_LIST) {
      b.append("  ...\n");
    }
    return b.toString();
  }

  private ILocation getEndAgentLocation(Agent end) {
    Agent agent = end;
    if (agent == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("endAgent"));
    }
    
    return new LocationAgent(agent);
  }

  private ILocation getAfterOperationAgentLocation(Agent end) {
    Agent agent = end;
    if (agent == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("afterOperationAgent"));
    }
    
    return new LocationAgent(agent);
  }

  private double getCurrentTime() {
    return time();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    return super.isPublicPresentationDefined();
  }

  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
    return super.isEmbeddedAgentPresentationVisible(agent);
  }

  /**
   * Pre-evaluated X-coordinates for points of shape iconInfoButton.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDX_xjal() {
    return new double[] {0.0, 10.0, 10.0};
  }

  /**
   * Pre-evaluated Y-coordinates for points of shape iconInfoButton.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDY_xjal() {
    return new double[] {0.0, 10.0, 0.0};
  }

  /**
   * Pre-evaluated Z-coordinates for points of shape iconInfoButton.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton_pointsDZ_xjal() {
    return new double[] {0.0, 0.0, 0.0};
  }

  /**
   * Pre-evaluated X-coordinates for points of shape polyline34.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline34_pointsDX_xjal() {
    return new double[] {0.0, -2.0, -2.0};
  }

  /**
   * Pre-evaluated Y-coordinates for points of shape polyline34.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline34_pointsDY_xjal() {
    return new double[] {0.0, 1.0, 6.0};
  }

  /**
   * Pre-evaluated Z-coordinates for points of shape polyline34.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline34_pointsDZ_xjal() {
    return new double[] {0.0, 0.0, 0.0};
  }

  /**
   * Pre-evaluated X-coordinates for points of shape polyline35.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline35_pointsDX_xjal() {
    return new double[] {0.0, 2.0, 2.0};
  }

  /**
   * Pre-evaluated Y-coordinates for points of shape polyline35.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline35_pointsDY_xjal() {
    return new double[] {0.0, 1.0, 6.0};
  }

  /**
   * Pre-evaluated Z-coordinates for points of shape polyline35.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline35_pointsDZ_xjal() {
    return new double[] {0.0, 0.0, 0.0};
  }

  /**
   * Pre-evaluated X-coordinates for points of shape polyline36.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline36_pointsDX_xjal() {
    return new double[] {0.0, 4.0, 0.0};
  }

  /**
   * Pre-evaluated Y-coordinates for points of shape polyline36.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline36_pointsDY_xjal() {
    return new double[] {0.0, 4.0, 8.0};
  }

  /**
   * Pre-evaluated Z-coordinates for points of shape polyline36.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _polyline36_pointsDZ_xjal() {
    return new double[] {0.0, 0.0, 0.0};
  }

  /**
   * Pre-evaluated X-coordinates for points of shape iconInfoButton1.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton1_pointsDX_xjal() {
    return new double[] {0.0, 10.0, 10.0};
  }

  /**
   * Pre-evaluated Y-coordinates for points of shape iconInfoButton1.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton1_pointsDY_xjal() {
    return new double[] {0.0, 10.0, 0.0};
  }

  /**
   * Pre-evaluated Z-coordinates for points of shape iconInfoButton1.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  protected static final double[] _iconInfoButton1_pointsDZ_xjal() {
    return new double[] {0.0, 0.0, 0.0};
  }

  /**
   * Adds all necessary elements to the level.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  private void addLevelElements() {
    level.addAll(new LevelElement[0]);
  }

  //
  //  Infrastructure for embedded presentation.
  //
  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public boolean onShapeClick(int ownerId, int elementId, double mouseX, double mouseY) {
    switch (ownerId) {
      case _iconInfoButton : {
        com.miremex.engine.presentation.ShapePolyLine shape = this.iconInfoButton;
        // Both info buttons toggle the counters group. Clicking the counters themselves only hides
        // them.
        if (isCountersVisible() == false) {
          setCountersVisible(true);
        }
        else {
          setCountersVisible(false);
        }
        return false;
      }
      case _iconInfoButton1 : {
        com.miremex.engine.presentation.ShapePolyLine shape = this.iconInfoButton1;
        if (isCountersVisible() == false) {
          setCountersVisible(true);
        }
        else {
          setCountersVisible(false);
        }
        return false;
      }
      case _iconInfo : {
        com.miremex.engine.presentation.ShapeGroup shape = this.iconInfo;
        setCountersVisible(false);
        return false;
      }
      case _rectangle : {
        com.miremex.engine.presentation.ShapeRectangle shape = this.rectangle;
        return true;
      }
    }
    return super.onShapeClick(ownerId, elementId, mouseX, mouseY);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateButtonFill(com.miremex.engine.presentation.ShapePolyLine shape) {
    shape.setFillColor(StatusColors.purpleAccentColor);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateButtonLine(com.miremex.engine.presentation.ShapeLine shape) {
    shape.setColor(com.miremex.engine.presentation.ColorConstants.white);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateSizeText(com.miremex.engine.presentation.ShapeText shape) {
    shape.setX(20.0);
    shape.setY(-27.0);
    // The size label is moved to y = -27 on each update, above the y = -15 it was created with.
    shape.setText(size());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateOutText(com.miremex.engine.presentation.ShapeText shape) {
    shape.setX(41.0);
    shape.setY(0.0);
    shape.setText(out.count());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateInText(com.miremex.engine.presentation.ShapeText shape) {
    shape.setX(-1.0);
    shape.setY(0.0);
    shape.setText(in.count());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateCountersVisibility(com.miremex.engine.presentation.ShapeGroup shape) {
    shape.setVisible(isCountersVisible());
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateRectangleFill(com.miremex.engine.presentation.ShapeRectangle shape) {
    // The state colour depends on the input port count, not on size(), so it can differ from the
    // active bar.
    shape.setFillColor(StatusColors.chooseStateColor(in.count() > 0));
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateIconBarActive(com.miremex.engine.presentation.ShapeRectangle shape) {
    // getBlinkPhase is given 40, the width of the background rectangle, and the bar is active only
    // while the delay holds at least one agent.
    shape.setWidth(StatusColors.getBlinkPhase(this, size() > 0, 40.0));
    shape.setFillColor(StatusColors.purpleColor);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateButtonFill1(com.miremex.engine.presentation.ShapePolyLine shape) {
    shape.setFillColor(StatusColors.purpleAccentColor);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void updateButtonLine1(com.miremex.engine.presentation.ShapeLine shape) {
    shape.setColor(com.miremex.engine.presentation.ColorConstants.white);
  }

  @Override
  public Level[] getLevels() {
    return levels;
  }

  /**
   * Creates all embedded shapes of this presentation object.
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createShapes() {
    iconInfoButton = new com.miremex.engine.presentation.ShapePolyLine(
    SHAPE_DRAW_2D, true, 300.0, -315.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.purple, 3,
        _iconInfoButton_pointsDX_xjal(),
        _iconInfoButton_pointsDY_xjal(),
        _iconInfoButton_pointsDZ_xjal(),
        true, 10.0, 1.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateButtonFill(this);
        super.updateDynamicProperties();
      }
      
      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean onClick(double x, double y) {
        return ProcessByRobot.this.onShapeClick(_iconInfoButton, 0, x, y);
      }
      
    };
    iconInfoButtonLine = new com.miremex.engine.presentation.ShapeLine(
    SHAPE_DRAW_2D, true, 300.0, -315.0, 0.0, com.miremex.engine.presentation.ColorConstants.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateButtonLine(this);
        super.updateDynamicProperties();
      }
      
    };
    iconInfoSize = new com.miremex.engine.presentation.ShapeText(
    SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, com.miremex.engine.presentation.ColorConstants.blue, "0", _iconInfoSize_Font, ALIGNMENT_CENTER) {
  
      @Override
      public void updateDynamicProperties() {
        updateSizeText(this);
        super.updateDynamicProperties();
      }
      
    };
    iconInfoOut = new com.miremex.engine.presentation.ShapeText(
    SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, com.miremex.engine.presentation.ColorConstants.blue, "0", _iconInfoOut_Font, ALIGNMENT_LEFT) {
  
      @Override
      public void updateDynamicProperties() {
        updateOutText(this);
        super.updateDynamicProperties();
      }
      
    };
    iconInfoIn = new com.miremex.engine.presentation.ShapeText(
    SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, com.miremex.engine.presentation.ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT) {
  
      @Override
      public void updateDynamicProperties() {
        updateInText(this);
        super.updateDynamicProperties();
      }
      
    };
    rectangle = new com.miremex.engine.presentation.ShapeRectangle(
    SHAPE_DRAW_2D, true, -20.0, -15.0, 0.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateRectangleFill(this);
        super.updateDynamicProperties();
      }
      
      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean onClick(double x, double y) {
        return ProcessByRobot.this.onShapeClick(_rectangle, 0, x, y);
      }
      
    };
    iconBarActive = new com.miremex.engine.presentation.ShapeRectangle(
    SHAPE_DRAW_2D, true, -20.0, -15.0, 0.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.purple, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateIconBarActive(this);
        super.updateDynamicProperties();
      }
      
    };
    rectangle22 = new com.miremex.engine.presentation.ShapeRectangle(
    SHAPE_DRAW_2D, true, -8.0, -10.3, 0.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.white, 4.0, 3.0, 10.0, 1.0, LINE_STYLE_SOLID);
    polyline34 = new com.miremex.engine.presentation.ShapePolyLine(
    SHAPE_DRAW_2D, true, -9.057, 0.843, 0.0, com.miremex.engine.presentation.ColorConstants.white, null, 3,
        _polyline34_pointsDX_xjal(),
        _polyline34_pointsDY_xjal(),
        _polyline34_pointsDZ_xjal(),
        false, 10.0, 2.0, LINE_STYLE_SOLID);
    line73 = new com.miremex.engine.presentation.ShapeLine(
    SHAPE_DRAW_2D, true, 1.8, -0.3, 0.0, com.miremex.engine.presentation.ColorConstants.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    rectangle23 = new com.miremex.engine.presentation.ShapeRectangle(
    SHAPE_DRAW_2D, true, -8.0, -1.3, 0.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.white, 4.0, 3.0, 10.0, 1.0, LINE_STYLE_SOLID);
    line70 = new com.miremex.engine.presentation.ShapeLine(
    SHAPE_DRAW_2D, true, -6.0, -6.3, 0.0, com.miremex.engine.presentation.ColorConstants.white, 0.0, 4.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    polyline35 = new com.miremex.engine.presentation.ShapePolyLine(
    SHAPE_DRAW_2D, true, -3.057, 0.843, 0.0, com.miremex.engine.presentation.ColorConstants.white, null, 3,
        _polyline35_pointsDX_xjal(),
        _polyline35_pointsDY_xjal(),
        _polyline35_pointsDZ_xjal(),
        false, 10.0, 2.0, LINE_STYLE_SOLID);
    polyline36 = new com.miremex.engine.presentation.ShapePolyLine(
    SHAPE_DRAW_2D, true, 9.8, -4.3, 0.0, com.miremex.engine.presentation.ColorConstants.white, null, 3,
        _polyline36_pointsDX_xjal(),
        _polyline36_pointsDY_xjal(),
        _polyline36_pointsDZ_xjal(),
        false, 10.0, 2.0, LINE_STYLE_SOLID);
    line72 = new com.miremex.engine.presentation.ShapeLine(
    SHAPE_DRAW_2D, true, -17.0, -9.0, 0.0, com.miremex.engine.presentation.ColorConstants.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
    oval64 = new com.miremex.engine.presentation.ShapeOval(
    SHAPE_DRAW_2D, true, -6.2, 6.7, 0.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.white, 1.969, 1.969, 10.0, 1.0, LINE_STYLE_SOLID);
    iconInfoButton1 = new com.miremex.engine.presentation.ShapePolyLine(
    SHAPE_DRAW_2D, true, 300.0, -315.0, 0.0, null, com.miremex.engine.presentation.ColorConstants.purple, 3,
        _iconInfoButton1_pointsDX_xjal(),
        _iconInfoButton1_pointsDY_xjal(),
        _iconInfoButton1_pointsDZ_xjal(),
        true, 10.0, 1.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateButtonFill1(this);
        super.updateDynamicProperties();
      }
      
      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean onClick(double x, double y) {
        return ProcessByRobot.this.onShapeClick(_iconInfoButton1, 0, x, y);
      }
      
    };
    iconInfoButtonLine1 = new com.miremex.engine.presentation.ShapeLine(
    SHAPE_DRAW_2D, true, 300.0, -315.0, 0.0, com.miremex.engine.presentation.ColorConstants.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
  
      @Override
      public void updateDynamicProperties() {
        updateButtonLine1(this);
        super.updateDynamicProperties();
      }
      
    };
  }

  /**
   * Creates all embedded icon groups. 
   */
  @com.miremex.engine.MireMexInternalCodegenAPI
  private void createIconGroups() {
    iconInfo = new com.miremex.engine.presentation.ShapeGroup(this,
    SHAPE_DRAW_2D, true, 270.0, -300.0, 0.0, 0.0, new Object[] {
      iconInfoSize,
      iconInfoOut,
      iconInfoIn
    }) {
    
      @Override
      public void updateDynamicProperties() {
        updateCountersVisibility(this);
        super.updateDynamicProperties();
      }
      
      @com.miremex.engine.MireMexInternalCodegenAPI
      @Override
      public boolean onClick(double x, double y) {
        return ProcessByRobot.this.onShapeClick(_iconInfo, 0, x, y);
      }
    
    };
    iconMnemonic = new com.miremex.engine.presentation.ShapeGroup(this,
    SHAPE_DRAW_2D, true, 290.0, -300.0, 0.0, 0.0, new Object[] {
      rectangle,
      iconBarActive,
      rectangle22,
      polyline34,
      line73,
      rectangle23,
      line70,
      polyline35,
      polyline36,
      line72,
      oval64
    });
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void postCreate() {
  }

  /**
   * Creates the level.
   */
  private void createLevel() {
    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    // Inherited levels come first and this block's level last; getLevels returns this combined
    // array.
    levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level});
    
    // Shapes are created during construction, so they already exist when doCreate builds the icon
    // groups from them.
    createShapes();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  @Override
  @com.miremex.engine.MireMexInternalCodegenAPI
  public String getNameOf(Port<?, ?> port) {
    if (port == in) {
      return "in";
    }
    if (port == out) {
      return "out";
    }
    if (port == ccl) {
      return "ccl";
    }
    return super.getNameOf(port);
  }

  /**
   * Constructor
   */
  public ProcessByRobot(com.miremex.engine.Engine _engine_xjal, com.miremex.engine.Agent _owner_xjal, com.miremex.engine.AgentList<? extends ProcessByRobot> _population_xjal) {
    super(_engine_xjal, _owner_xjal, _population_xjal);
    // The no-argument constructor skips this call. Embedded objects are then built in
    // instantiateBaseStructure_xjal, which runs the same method.
    instantiateEmbeddedObjects();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    initializeOwner();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    instantiateEmbeddedObjects();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void instantiateEmbeddedObjects() {
    // Blocks are only instantiated here. Their parameters are set and they are created in
    // doCreate, and they are started in doStart.
    delay = instantiate_delay_xjal();
    enterCancel = instantiate_enterCancel_xjal();
    placeOnConveyor = instantiate_placeOnConveyor_xjal();
    conveyorEnter = instantiate_conveyorEnter_xjal();
    releaseRobot = instantiate_releaseRobot_xjal();
    
    createLevel();
    initializeOwner();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void initializeOwner() {
  }

  public ProcessByRobot() {
    super();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void preCreate() {
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void doCreate() {
    super.doCreate();
    preCreate();
    
    initializeVariables();
    
    //
    //  Create structures
    //
    Map arrayMap = (Map) ((ExtRootModelAgent) ((Agent) getRootAgent()).ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
    // The icon groups reference shapes built by createShapes, and icon.initialize_xjal below
    // references these groups, so this call must stay between them.
    createIconGroups();
    
    addLevelElements();
    
    //
    //  Level and presentation initialization.
    //
    level.initialize();
    presentation.initialize_xjal(false, false, new Object[] {level});
    
    preCreate();
    icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.ProcessByRobot.icon", "modelElementDescriptors"), true, true, new Object[] {
      iconInfoButton,
      iconInfoButtonLine,
      iconInfo,
      iconMnemonic,
      iconInfoButton1,
      iconInfoButtonLine1
    });
    icon.setIconOffsets(270.0, -310.0);
    
    // Each embedded block is configured before createAsEmbedded, so it is created with its final
    // settings, such as the MANUAL delay type.
    configureDelay(delay, null);
    postConfigureDelay(delay, null);
    delay.createAsEmbedded();
    configureEnterCancel(enterCancel, null);
    postConfigureEnterCancel(enterCancel, null);
    enterCancel.createAsEmbedded();
    configurePlaceOnConveyor(placeOnConveyor, (com.miremex.engine.database.TableInput) null);
    postConfigurePlaceOnConveyor(placeOnConveyor, null);
    placeOnConveyor.createAsEmbedded();
    configureConveyorEnter(conveyorEnter, (com.miremex.engine.database.TableInput) null);
    postConfigureConveyorEnter(conveyorEnter, null);
    conveyorEnter.createAsEmbedded();
    configureReleaseRobot(releaseRobot, (com.miremex.engine.database.TableInput) null);
    postConfigureReleaseRobot(releaseRobot, (com.miremex.engine.database.TableInput) null);
    releaseRobot.createAsEmbedded();
    
    
    // Internal flow: in leads to delay and then placeOnConveyor. Agents for which
    // isPlacedOnConveyor holds go through conveyorEnter, the rest go straight to releaseRobot.
    // Both paths join at releaseRobot, which feeds out. Cancelled agents leave through
    // enterCancel, mapped to ccl. These connections are made only after every embedded block has
    // been configured and created above.
    in.map((com.miremex.engine.Port) delay.in);
    ccl.map((com.miremex.engine.Port) enterCancel.out);
    placeOnConveyor.outT.connect((com.miremex.engine.Port) conveyorEnter.in);
    placeOnConveyor.in.connect((com.miremex.engine.Port) delay.out);
    placeOnConveyor.outF.connect((com.miremex.engine.Port) releaseRobot.in);
    conveyorEnter.out.connect((com.miremex.engine.Port) releaseRobot.in);
    out.map((com.miremex.engine.Port) releaseRobot.out);
    
    setupInitialConditions_xjal(ProcessByRobot.class);
    
    postCreate();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    super.doStart();
    // Embedded blocks start after the superclass, in the same order they were created.
    delay.startAsEmbedded();
    enterCancel.startAsEmbedded();
    placeOnConveyor.startAsEmbedded();
    conveyorEnter.startAsEmbedded();
    releaseRobot.startAsEmbedded();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    initializeVariables();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  private void initializeVariables() {
  }

  @Override
  public List<Object> getEmbeddedObjects() {
    List<Object> list = super.getEmbeddedObjects();
    // When the superclass reports no embedded objects, a new list is used so the five blocks are
    // still returned.
    if (list == null) {
      list = new LinkedList<>();
    }
    list.add(delay);
    list.add(enterCancel);
    list.add(placeOnConveyor);
    list.add(conveyorEnter);
    list.add(releaseRobot);
    return list;
  }

  @Override
  public AgentList<? extends ProcessByRobot> getPopulation() {
    return (AgentList<? extends ProcessByRobot>) super.getPopulation();
  }

  @Override
  public List<? extends ProcessByRobot> agentsInRange(double range) {
    return (List<? extends ProcessByRobot>) super.agentsInRange(range);
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void onDestroy() {
    // Ports are destroyed before the embedded blocks, and the superclass last.
    in.onDestroy();
    out.onDestroy();
    ccl.onDestroy();
    delay.onDestroy();
    enterCancel.onDestroy();
    placeOnConveyor.onDestroy();
    conveyorEnter.onDestroy();
    releaseRobot.onDestroy();
    super.onDestroy();
  }

  @com.miremex.engine.MireMexInternalCodegenAPI
  @Override
  public void doFinish() {
    super.doFinish();
    // The superclass finishes first, then each embedded block, in creation order.
    delay.doFinish();
    enterCancel.doFinish();
    placeOnConveyor.doFinish();
    conveyorEnter.doFinish();
    releaseRobot.doFinish();
  }
}
