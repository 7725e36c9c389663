/*
 * Groups the library's localized message constants into three enums: validation, error and
 * warning. Each constant stores only a numeric string key, taken from one counter shared by all
 * three enums, and gets its text from MHLResourceBundle through the LocalizedMessage defaults.
 * Keys depend on declaration order and on which enum the JVM initializes first, because each enum
 * class is initialized lazily on first use. Adding, removing or reordering a constant therefore
 * shifts the keys of every constant built after it, and the resource bundle entries must move with
 * them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
final class MessageCatalog {
  /**
   * Implementors supply only the key; both default methods resolve it through MHLResourceBundle,
   * so the enums carry no text of their own.
   */
  @MireMexInternalAPI
  interface LocalizedMessage {
    String getKey();

    default String getText() {
      return MHLResourceBundle.getString(getKey());
    }

    /**
     * The objects are passed as arguments for the bundle to format into the message stored under
     * this key.
     */
    default String format(Object... objects) {
      return MHLResourceBundle.format(getKey(), objects);
    }
  }

  /**
   * Shared by all three enums; its value at the moment each enum constant is constructed becomes
   * that constant's key.
   */
  private static int counter = 0;

  /**
   * Post-increment returns the value before the increment, so the first call yields "0", the next
   * "1", and so on.
   */
  static String nextId() {
    return String.valueOf(counter++);
  }

  /**
   * The 72 constants take keys in declaration order; if this enum is initialized first,
   * ARGUMENT_IS_NULL gets "0" and ROBOT_NON_POSITIVE_LINK_LENGTH gets "71".
   */
  enum ValidationMessage implements LocalizedMessage {
    /**
     * The qualified and unqualified calls reach the same static method and the same counter.
     */
    ARGUMENT_IS_NULL(MessageCatalog.nextId()),
    PARAMETER_IS_NOT_SPECIFIED(nextId()),
    PARAMETER_MUST_BE_GREATER_THAN(nextId()),
    PARAMETER_MUST_BE_LESSER_THAN(nextId()),
    PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY(nextId()),
    PARAMETER_SHOULD_BE_IN_RANGE(nextId()),
    INVALID_PARAMETER_VALUE(nextId()),
    AGENT_IS_NOT_IN_THE_CONVEYOR(nextId()),
    AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK(nextId()),
    AGENT_ALREADY_SEIZED_TRANSPORTER(nextId()),
    AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER(nextId()),
    AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE(nextId()),
    CONVEYOR_PATH_NOT_FOUND(nextId()),
    TARGET_LOCATION_INSIDE_STATION(nextId()),
    TRANSPORTER_PATH_NOT_FOUND(nextId()),
    INCORRECT_ROUTE(nextId()),
    UNSUPPORTED(nextId()),
    CANNOT_FIND_FREE_HOME_LOCATION(nextId()),
    AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK(nextId()),
    AGENT_SHOULD_BE_LOCATED_IN_SPACE(nextId()),
    AGENT_SHOULD_BE_LOCATED_IN_LEVEL(nextId()),
    COLLISION_DETECTED(nextId()),
    IMPOSSIBLE_TO_CALCULATE_DOWNTIME_METRIC_FOR_BLOCK(nextId()),
    AGENT_IS_NOT_ACCESSIBLE(nextId()),
    AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES(nextId()),
    DESTINATION_IS_NOT_ACCESSIBLE(nextId()),
    AGENT_IS_NOT_IN_QUEUE(nextId()),
    CANNOT_SET_PRIORITY(nextId()),
    OPERATION_TIME_IS_TOO_SMALL(nextId()),
    DESTINATION_AGENT_SPACE_CANNOT_BE_NULL(nextId()),
    AGENT_ALREADY_SEIZED_CRANE(nextId()),
    AGENT_DOES_NOT_HAVE_SEIZED_CRANE(nextId()),
    OVERHEAD_CRANE_INVALID_DIMENSIONS(nextId()),
    OVERHEAD_BRIDGE_INVALID_PARKING_POSITION(nextId()),
    MARKUP_PARAMETER_SHOULD_BE(nextId()),
    BRIDGES_CANNOT_REACH_BOTH_LOCATIONS(nextId()),
    CANNOT_OBTAIN_CONVEYING_SPEED(nextId()),
    NODE_MUST_BE_CONTAINED_IN_NETWORK(nextId()),
    HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP(nextId()),
    METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION(nextId()),
    INCORRENT_ANGLE_FOR_TRANSFER_TABLE(nextId()),
    FAILED_TO_STORE_AGENT_NO_NETWORK(nextId()),
    FAILED_TO_RETRIEVE_AGENT_NO_NETWORK(nextId()),
    FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE(nextId()),
    CANNOT_REMOVE_AGENT_BEING_DELIVERED(nextId()),
    NO_AVAILABLE_CELLS_IN_RANGE(nextId()),
    CELL_IS_NOT_ACCESSIBLE_REMOVE(nextId()),
    PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE(nextId()),
    CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE(nextId()),
    CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE(nextId()),
    CANNOT_RESUME_AGENT_HAS_NO_RESOURCE(nextId()),
    CANNOT_STORE_AGENT_WITH_RESERVATION_DUE_TO_SLOTTING_POLICY(nextId()),
    DIRECTION_OF_CONVEYORS_TRANSPORTING_AGENT_ARE_NOT_SYNCHRONIZED(nextId()),
    AGENT_TRANSFERING_TO_REVERSIBLE_CONVEYOR_IS_DETECTED(nextId()),
    DEADLOCK_DETECTED_FOR_CONVEYOR_STATION(nextId()),
    CANT_TRANSFER_AGENT_BECAUSE_IT_IS_TOO_LARGE(nextId()),
    INCORRECT_TURN_STATION_ROTATION(nextId()),
    SEQUENCE_OF_CONVEYOR_NOT_SUPPORTED_REVERSIVE_CONVEYORS(nextId()),
    ERROR_REMOVE_IN_ON_SEIZE_CRANE(nextId()),
    ROBOT_INITIAL_POSITION_OUTSIDE_MAX_REACH(nextId()),
    ROBOT_INITIAL_POSITION_IN_BLOCKED_ZONE(nextId()),
    ROBOT_INITIAL_POSITION_UNREACHABLE(nextId()),
    ROBOT_TARGET_POINT_OUTSIDE_MAX_REACH(nextId()),
    ROBOT_TARGET_POINT_UNREACHABLE(nextId()),
    ROBOT_TARGET_POINT_IN_BLOCKED_ZONE(nextId()),
    ROBOT_TARGET_AGENT_OUTSIDE_MAX_REACH(nextId()),
    ROBOT_TARGET_AGENT_UNREACHABLE(nextId()),
    ROBOT_TARGET_AGENT_IN_BLOCKED_ZONE(nextId()),
    ROBOT_AGENT_IN_DIFFERENT_SPACES(nextId()),
    ROBOT_CANNOT_REMOVE_FROM_BLOCK(nextId()),
    ROBOT_AGENT_HAS_NO_SPACE(nextId()),
    ROBOT_NON_POSITIVE_LINK_LENGTH(nextId());

    /**
     * Holds the bundle key, not the displayed text.
     */
    private final String text;

    ValidationMessage(String key) {
      this.text = key;
    }

    @Override
    public String getKey() {
      return text;
    }
  }


  /**
   * Keys continue from wherever the shared counter stands when this enum is first used; after
   * ValidationMessage alone, ERROR_PLE_SIMULATION_TIME gets "72" and ERROR_NOT_AVAILABLE gets
   * "73".
   */
  enum ErrorMessage implements LocalizedMessage {
    ERROR_PLE_SIMULATION_TIME(nextId()),
    ERROR_NOT_AVAILABLE(nextId());

    private String text;

    ErrorMessage(String key) {
      this.text = key;
    }

    @Override
    public String getKey() {
      return text;
    }
  }

  /**
   * The 27 constants take the next counter values; initialized after the other two enums, they run
   * from "74" to "100".
   */
  enum WarningMessage implements LocalizedMessage {
    SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED(nextId()),
    ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING(nextId()),
    DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION(nextId()),
    OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE(nextId()),
    OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE(nextId()),
    CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED(nextId()),
    CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED(nextId()),
    INTERSECTION_AFTER_IGNORE_COLLISION(nextId()),
    CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED(nextId()),
    CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED(nextId()),
    CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0(nextId()),
    NOT_ENOUGH_SPACE_ON_MAIN_CONVEYOR(nextId()),
    FAIL_CANNOT_START_NOW(nextId()),
    DEADLOCK_DETECTED_BETWEEN_AGENTS_ON_REVERSIBLE_CONVEYOR(nextId()),
    MANUAL_MOVEMENT_IGNORED_BUSY(nextId()),
    MANUAL_MOVEMENT_IGNORED_AT_DESTINATION(nextId()),
    MANUAL_MOVEMENT_IGNORED_GOING_TO_AGENT(nextId()),
    MANUAL_MOVEMENT_IGNORED_DELIVERING(nextId()),
    MANUAL_MOVE_INTERRUPTED_BY_ANOTHER_MOVE(nextId()),
    MANUAL_MOVEMENT_IGNORED_AT_DOWNTIME(nextId()),
    MANUAL_MOVEMENT_INTERRUPTED(nextId()),
    STOP_TASK_IGNORED(nextId()),
    ROBOT_SAME_SOURCE_AND_DESTINATION(nextId()),
    ROBOT_CANNOT_REACH_SAFE_HEIGHT(nextId()),
    ROBOT_CANNOT_CHANGE_END_EFFECTOR(nextId()),
    ROBOT_ARM_REACH_TOO_BIG(nextId()),
    ROBOT_REMOVE_PROCESSING_AGENT(nextId());

    private final String text;

    WarningMessage(String key) {
      this.text = key;
    }

    @Override
    public String getKey() {
      return text;
    }
  }

}
