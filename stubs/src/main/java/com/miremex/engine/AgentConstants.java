// Stand-in for the simulation engine (host): constants agents and blocks use unqualified.
package com.miremex.engine;

import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.TextAlignment;
import com.miremex.engine.presentation.ShapeDrawMode;

public interface AgentConstants {
    TimeUnits MILLISECOND = TimeUnits.MILLISECOND;
    TimeUnits SECOND = TimeUnits.SECOND;
    TimeUnits MINUTE = TimeUnits.MINUTE;

    LengthUnits METER = LengthUnits.METER;
    LengthUnits CENTIMETER = LengthUnits.CENTIMETER;

    SpeedUnits MPS = SpeedUnits.MPS;
    SpeedUnits KPH = SpeedUnits.KPH;
    SpeedUnits MPH = SpeedUnits.MPH;

    AccelerationUnits MPS_SQ = AccelerationUnits.MPS_SQ;

    RotationSpeedUnits RPM = RotationSpeedUnits.RPM;
    RotationSpeedUnits RAD_PER_SECOND = RotationSpeedUnits.RAD_PER_SECOND;
    AngleUnits RADIAN = AngleUnits.RADIAN;

    com.miremex.engine.markup.OverheadCraneMovementMode OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP = com.miremex.engine.markup.OverheadCraneMovementMode.OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP;
    com.miremex.engine.markup.JibCraneMovementMode JIB_CRANE_MOVEMENT_STEP_BY_STEP = com.miremex.engine.markup.JibCraneMovementMode.JIB_CRANE_MOVEMENT_STEP_BY_STEP;

    com.miremex.engine.markup.PositionChoiceMode POSITION_CHOICE_BY_ATTRACTORS = com.miremex.engine.markup.PositionChoiceMode.POSITION_CHOICE_BY_ATTRACTORS;

    AgentOrientation AGENT_ORIENTATION_FRONT = AgentOrientation.AGENT_ORIENTATION_FRONT;
    AgentOrientation AGENT_ORIENTATION_RIGHT = AgentOrientation.AGENT_ORIENTATION_RIGHT;
    AgentOrientation AGENT_ORIENTATION_REAR = AgentOrientation.AGENT_ORIENTATION_REAR;
    AgentOrientation AGENT_ORIENTATION_LEFT = AgentOrientation.AGENT_ORIENTATION_LEFT;

    com.miremex.engine.markup.ConveyorType CONVEYOR_TYPE_ROLLER = com.miremex.engine.markup.ConveyorType.CONVEYOR_TYPE_ROLLER;
    com.miremex.engine.markup.ConveyorSimpleStationDelayType CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT = com.miremex.engine.markup.ConveyorSimpleStationDelayType.CONVEYOR_SIMPLE_STATION_DELAY_TYPE_TIMEOUT;
    com.miremex.engine.markup.ConveyorSimpleStationLoadingMode SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING = com.miremex.engine.markup.ConveyorSimpleStationLoadingMode.SIMPLE_STATION_LOADING_MODE_AFTER_UNLOADING;
    com.miremex.engine.markup.ConveyorSimpleStationProcessingMode SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL = com.miremex.engine.markup.ConveyorSimpleStationProcessingMode.SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL;
    com.miremex.engine.markup.ConveyorSimpleStationProcessingMode SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS = com.miremex.engine.markup.ConveyorSimpleStationProcessingMode.SIMPLE_STATION_PROCESSING_WHEN_AGENT_ENTERS;
    com.miremex.engine.markup.ConveyorCustomStationAgentLocation CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_CENTER = com.miremex.engine.markup.ConveyorCustomStationAgentLocation.CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_CENTER;
    com.miremex.engine.markup.ConveyorCustomStationAgentLocation CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR = com.miremex.engine.markup.ConveyorCustomStationAgentLocation.CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR;
    com.miremex.engine.markup.ConveyorCustomStationAgentLocation CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_RANDOM = com.miremex.engine.markup.ConveyorCustomStationAgentLocation.CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_RANDOM;
    com.miremex.engine.markup.RobotApproachType ROBOT_APPROACH_TOP_SIDE = com.miremex.engine.markup.RobotApproachType.ROBOT_APPROACH_TOP_SIDE;
    com.miremex.engine.markup.RobotEndEffector ROBOT_END_EFFECTOR_GRIPPER = com.miremex.engine.markup.RobotEndEffector.ROBOT_END_EFFECTOR_GRIPPER;

    /** Driving directions of a road network. */
    int ROAD_RIGHT_HAND = 0;
    int ROAD_LEFT_HAND = 1;

    AmountUnits CUBIC_METER = AmountUnits.CUBIC_METER;
    AmountUnits KILOGRAM = AmountUnits.KILOGRAM;
    FlowRateUnits CUBIC_METER_PER_SECOND = FlowRateUnits.CUBIC_METER_PER_SECOND;
    FlowRateUnits KILOGRAM_PER_SECOND = FlowRateUnits.KILOGRAM_PER_SECOND;

    ShapeDrawMode SHAPE_DRAW_2D3D = ShapeDrawMode.SHAPE_DRAW_2D3D;
    ShapeDrawMode SHAPE_DRAW_2D = ShapeDrawMode.SHAPE_DRAW_2D;

    LineStyle LINE_STYLE_SOLID = LineStyle.LINE_STYLE_SOLID;
    LineStyle LINE_STYLE_DOTTED = LineStyle.LINE_STYLE_DOTTED;
    LineStyle LINE_STYLE_DASHED = LineStyle.LINE_STYLE_DASHED;

    TextAlignment ALIGNMENT_LEFT = TextAlignment.ALIGNMENT_LEFT;
    TextAlignment ALIGNMENT_CENTER = TextAlignment.ALIGNMENT_CENTER;
    TextAlignment ALIGNMENT_RIGHT = TextAlignment.ALIGNMENT_RIGHT;

    int ARROW_NONE = 0;

    int LAYOUT_USER_DEFINED = 0;

    EventTimeout.Mode EVENT_TIMEOUT_MODE_USER = EventTimeout.Mode.EVENT_TIMEOUT_MODE_USER;
    EventTimeout.Mode EVENT_TIMEOUT_MODE_CYCLIC = EventTimeout.Mode.EVENT_TIMEOUT_MODE_CYCLIC;

    Class<ExtEntity> EXT_ENTITY = ExtEntity.class;
    Class<ExtAgentContinuous> EXT_AGENT_CONTINUOUS = ExtAgentContinuous.class;
    Class<ExtAgentGIS> EXT_AGENT_GIS = ExtAgentGIS.class;

    com.miremex.engine.markup.AreaAccessRestrictionType AREA_ACCESS_RESTRICTION_MANUAL = com.miremex.engine.markup.AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_MANUAL;
    com.miremex.engine.markup.AreaAccessRestrictionType AREA_ACCESS_RESTRICTION_BY_SCHEDULE = com.miremex.engine.markup.AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_SCHEDULE;
    com.miremex.engine.markup.AreaAccessRestrictionType AREA_ACCESS_RESTRICTION_BY_CONDITION = com.miremex.engine.markup.AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CONDITION;
    com.miremex.engine.markup.AreaAccessRestrictionType AREA_ACCESS_RESTRICTION_BY_CAPACITY = com.miremex.engine.markup.AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_CAPACITY;
    com.miremex.engine.markup.AreaAccessRestrictionType AREA_ACCESS_RESTRICTION_BY_THROUGHPUT = com.miremex.engine.markup.AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_BY_THROUGHPUT;
    com.miremex.engine.markup.ExceededQueuePolicy EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE = com.miremex.engine.markup.ExceededQueuePolicy.EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE;
    com.miremex.engine.markup.ExceededQueuePolicy EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END = com.miremex.engine.markup.ExceededQueuePolicy.EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END;
    com.miremex.engine.markup.ServiceGroupBehavior SERVICE_GROUP_INDIVIDUAL_SERVING = com.miremex.engine.markup.ServiceGroupBehavior.SERVICE_GROUP_INDIVIDUAL_SERVING;
    com.miremex.engine.markup.ServiceGroupBehavior SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE = com.miremex.engine.markup.ServiceGroupBehavior.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE;
    com.miremex.engine.markup.ServiceGroupBehavior SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA = com.miremex.engine.markup.ServiceGroupBehavior.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA;
    com.miremex.engine.markup.ServiceGroupBehaviorMode SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS = com.miremex.engine.markup.ServiceGroupBehaviorMode.SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS;
    com.miremex.engine.markup.ServiceGroupBehaviorMode SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP = com.miremex.engine.markup.ServiceGroupBehaviorMode.SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP;
    com.miremex.engine.markup.ServiceQueueChoicePolicy SERVICE_QUEUE_LONGEST = com.miremex.engine.markup.ServiceQueueChoicePolicy.SERVICE_QUEUE_LONGEST;
    com.miremex.engine.markup.ServiceQueueChoicePolicy SERVICE_QUEUE_CLOSEST_STRICT = com.miremex.engine.markup.ServiceQueueChoicePolicy.SERVICE_QUEUE_CLOSEST_STRICT;
    com.miremex.engine.markup.ServiceQueueChoicePolicy SERVICE_QUEUE_CLOSEST_NON_EMPTY = com.miremex.engine.markup.ServiceQueueChoicePolicy.SERVICE_QUEUE_CLOSEST_NON_EMPTY;
    com.miremex.engine.markup.ServiceQueueChoicePolicy SERVICE_QUEUE_CUSTOM = com.miremex.engine.markup.ServiceQueueChoicePolicy.SERVICE_QUEUE_CUSTOM;
    com.miremex.engine.markup.FlowStatisticsDirection FLOW_STATISTICS_BOTH = com.miremex.engine.markup.FlowStatisticsDirection.FLOW_STATISTICS_BOTH;
}
