/*
 * Gives each material handling message a short string key and fetches its localized text from
 * MHLResourceBundle by that key. Three enums (general errors, errors and warnings) implement one
 * Message interface, so a caller can pass any constant to code that needs only getKey or the
 * default text methods. Keys come from one shared counter that nextId reads as each enum's
 * constants are created. The keys are therefore unique across all three enums. They also depend on
 * the order in which the JVM initializes the enums: an enum's constants are built the first time
 * that enum is used, not when this class loads.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
/* package-private */ final class MaterialHandlingMessages {
    /**
     * This is the contract shared by the three enums. An implementor supplies only getKey, and the
     * two default methods turn that key into text, so a new message type needs nothing more than
     * one key per constant.
     */
    @MireMexInternalAPI
    static interface Message {
        /**
         * Returns the counter-based string assigned when the constant was created. It is the only
         * link between a constant and its text in MHLResourceBundle.
         */
        String getKey();

        /**
         * Passes the key alone to MHLResourceBundle.lookup. Use it for messages that take no
         * values.
         */
        default String getLocalizedText() {
            return MHLResourceBundle.lookup(getKey());
        }

        /**
         * Does the same key lookup as getLocalizedText, but also passes the varargs to
         * MHLResourceBundle.lookupFormatted so the message can carry values. Calling it with no
         * arguments passes an empty array.
         */
        default String getFormattedText(Object... args) {
            return MHLResourceBundle.lookupFormatted(getKey(), args);
        }
    }

    /**
     * This counter is shared by all three enums and only grows. It starts at zero when this class
     * is initialized, which happens on the first nextId call from whichever enum is initialized
     * first.
     */
    private static int counter = 0;

    // Keys are sequential numbers handed out as the enum constants get initialized
    static String nextId() {
        // Post-increment returns the current value and then increases it. The first call yields
        // "0" and the next "1", so no number is handed out twice in one run.
        return String.valueOf(counter++);
    }

    /**
     * Holds the general errors. Its key field is set only in the constructor.
     */
    static enum GeneralErrorMessage implements Message {
        /**
         * Constant initializers run in declaration order. If this enum is initialized before the
         * other two, this constant gets "0" and ERROR_NOT_AVAILABLE gets "1".
         */
        ERROR_PLE_SIMULATION_TIME(nextId()),
        ERROR_NOT_AVAILABLE(nextId());

        private String key;

        /**
         * Stores the key that nextId produced in the constant's initializer. Nothing else assigns
         * the field afterwards.
         */
        private GeneralErrorMessage(String key) {
            this.key = key;
        }

        /**
         * Returns the stored key unchanged. The default text methods call this and pass the result
         * to MHLResourceBundle.
         */
        @Override
        public String getKey() {
            return this.key;
        }
    }

    /**
     * Holds the errors. Each constant's key is computed once, at construction. Inserting a
     * constant in the middle shifts the key of every later constant, and of every constant in any
     * enum that is initialized afterwards.
     */
    static enum ErrorMessage implements Message {
        /**
         * Continuing the example where GeneralErrorMessage is initialized first, this constant
         * takes "2" and each later one takes the next number. The last of the 136 constants,
         * TRANSPORTER_JUMP_RESTRICTED_ACCESS, therefore takes "137".
         */
        ARGUMENT_IS_NULL(nextId()),
        PARAMETER_IS_NOT_SPECIFIED(nextId()),
        PARAMETER_MUST_BE_GREATER_THAN(nextId()),
        PARAMETER_MUST_BE_LESSER_THAN(nextId()),
        PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY(nextId()),
        PARAMETER_SHOULD_BE_IN_RANGE(nextId()),
        INVALID_PARAMETER_VALUE(nextId()),
        AGENT_IS_NOT_IN_THE_CONVEYOR(nextId()),
        AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK(nextId()),
        AGENT_IS_NOT_IN_MOVE_BY_TRANSPORTER(nextId()),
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
        UNSUPPORTED_MANUAL_MOVEMENT_TYPE(nextId()),
        CANNOT_MOVE_MANUALLY_WHILE_ITS_OPERATED_VIA_FLOWCHART(nextId()),
        ONLY_MANUAL_MOVEMENT_MAY_BE_PAUSED(nextId()),
        ONLY_PAUSED_MANUAL_MOVEMENT_MAY_BE_RESUMED(nextId()),
        ONLY_MANUAL_MOVEMENT_MAY_BE_CANCELED(nextId()),
        TRANSPORTER_MAX_LOADS_MUST_BE_POSITIVE(nextId()),
        AGENT_HAS_NO_SPACE_FOR_TRANSPORTER(nextId()),
        AGENT_HAS_NO_SPACE_FOR_CLOSEST_DISPATCHING(nextId()),
        TUGGER_DOES_NOT_HAVE_TRAILER_BY_INDEX(nextId()),
        TUGGER_API_CALLED_FOR_NON_TUGGER(nextId()),
        TUGGER_GET_CARGO_POSITION_CALLED_FOR_NON_TUGGER(nextId()),
        TUGGER_NOT_INITIALIZED(nextId()),
        TUGGER_NUMBER_OF_TRAILERS_CAN_BE_CHANGED_FOR_SPECIFIED_EXPLICITLY_OPTION_OLNY(nextId()),
        TUGGER_CANNOT_HAVE_NEGATIVE_NUMBER_OF_TRAILERS(nextId()),
        TUGGER_WRONG_GET_CARGO_POSITION_CALLED(nextId()),
        CANNOT_PREEMPT_MANUAL_MOVE(nextId()),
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
        STACKER_CRANES_CANNOT_REACH_BOTH_LOCATIONS(nextId()),
        STACKER_CRANE_IS_NOT_FOUND_IN_STACKER_CRANE_SYSTEM(nextId()),
        STACKER_CRANE_INPUT_STATION_IS_NOT_FOUND(nextId()),
        STACKER_CRANE_OUTPUT_STATION_IS_NOT_FOUND(nextId()),
        STACKER_CRANE_MANUAL_MOVEMENT_INFEASIBLE_TARGETS(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_STORING(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_STORING(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_STORING(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_RETRIEVING(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_RETRIEVING(nextId()),
        STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_RETRIEVING(nextId()),
        DESTINATION_POINT_IS_NOT_ACCESSIBLE_BY_STACKER_CRANE(nextId()),
        STACKER_CRANE_SYSTEM_IS_EMPTY(nextId()),
        CANNOT_ATTACH_ALREADY_ATTACHED_AGENT_TO_THE_STACKER_CRANE(nextId()),
        CANNOT_ATTACH_AGENT_TO_THE_ALREADY_SEIZED_STACKER_CRANE(nextId()),
        CANNOT_DETACH_AGENT_ANIMATION_BY_STACKER_CRANE_WITHOUT_AGENT(nextId()),
        STORAGE_HAS_NO_RETRIEVAL_SYSTEM(nextId()),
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
        CANNOT_SUSPEND_AGENT_WITH_ALREADY_SEIZED_RESOURCE(nextId()),
        CANNOT_RESUME_AGENT_WITH_ALREADY_SEIZED_RESOURCE(nextId()),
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
        ROBOT_NON_POSITIVE_LINK_LENGTH(nextId()),
        AISLE_AGENT_NOT_FOUND_ERROR(nextId()),
        STORE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE(nextId()),
        RETRIEVE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE(nextId()),
        STORAGE_NOT_FOUND_ERROR(nextId()),
        STORAGE_INDEX_NOT_FOUND_ERROR(nextId()),
        AGENT_NOT_FOUND_ERROR(nextId()),
        RESERVATION_NOT_FOUND_ERROR(nextId()),
        STORE_ERROR_BECAUSE_OCCUPIED(nextId()),
        STORE_ERROR_BECAUSE_OTHER_RESERVATION(nextId()),
        RETRIEVAL_ERROR(nextId()),
        FIFO_LIFO_ERROR(nextId()),
        NO_FREE_CELLS_ERROR(nextId()),
        NO_FREE_SLOTS_ERROR(nextId()),
        AGENT_ALREADY_HAVE_SEIZED_ROBOT(nextId()),
        AGENT_DOES_NOT_HAVE_SEIZED_ROBOT(nextId()),
        ROBOT_CANNOT_TRANSPORT_AGENT_ALONG_PATH_INSIDE_THIS_AGENT(nextId()),
        ROBOT_CANNOT_MOVE_ALONG_PATH_IN_THIS_SPACE(nextId()),
        ROBOT_SEIZED_CANNOT_ATTACH(nextId()),
        ROBOT_HAVE_ATTACHED_AGENT_CANNOT_SEIZE(nextId()),
        ROBOT_CANNOT_DETACH_HAVE_SEIZED(nextId()),
        ROBOT_CANNOT_ATTACH_UNREACHABLE(nextId()),
        ROBOT_CANNOT_ATTACH_HAVE_ATTACHED(nextId()),
        TRANSPORTER_CANNOT_JUMP_INTO_RESTRICTED_AREA(nextId()),
        TRANSPORTER_JUMP_NODE_NOT_FOUND_FOR_PATH_GUIDED(nextId()),
        TRANSPORTER_JUMP_MULTIPLE_NODES_FOR_PATH_GUIDED(nextId()),
        TRANSPORTER_JUMP_COORDINATES_NOT_IN_NODE(nextId()),
        TRANSPORTER_JUMP_TARGET_AGENT_NOT_IN_NODE_FOR_PATH_GUIDED(nextId()),
        TRANSPORTER_JUMP_RESTRICTED_ACCESS(nextId());

        /**
         * The field is final, so a constant's key cannot change after construction.
         */
        private final String key;

        /**
         * Enum constructors are private. This one only keeps the string that the constant's own
         * nextId call returned.
         */
        private ErrorMessage(String key) {
            this.key = key;
        }

        /**
         * Returns the key fixed at construction. Both default methods of Message route through
         * this call.
         */
        @Override
        public String getKey() {
            return this.key;
        }
    }

    /**
     * Holds the warnings. They use the same counter as the two error enums, so within one run no
     * warning key equals any error key.
     */
    static enum WarningMessage implements Message {
        /**
         * If the enums are initialized in declaration order, this first warning gets "138". After
         * 66 constants, STACKER_CRANE_SWITCHED_TO_OPERATION_TIME_MODE gets "203". If a warning is
         * used before any error enum, the warnings take "0" to "65" instead, and the error keys
         * move up.
         */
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
        POTENTIAL_DEADLOCK_BETWEEN_RESTRICTED_AREAS(nextId()),
        WAITING_TIME_IN_RESTRICTED_AREA_IS_NOT_INCLUDED_IN_ETA(nextId()),
        REMOVE_NOT_SUPPORTED_IN_RELEASE_TRANSPORTER_BLOCK(nextId()),
        /**
         * This name also appears in ErrorMessage. The two constants belong to different enum types
         * and each gets its own number from the counter, so they never share a key.
         */
        CANNOT_REMOVE_AGENT_BEING_DELIVERED(nextId()),
        TRANSPORTER_SET_MAX_NUMBER_LOADS_IGNORED(nextId()),
        TRANSPORTER_UNRESERVE_ON_MAX_NUMBER_LOADS_CHANGE(nextId()),
        TRANSPORTER_POTENTIAL_DEADLOCK_ON_DOWNTIME(nextId()),
        TUGGER_SET_CARGO_POSITION_CALLED_FOR_NON_TUGGER(nextId()),
        TUGGER_LOADED_TRAILERS_WERE_NOT_REMOVED(nextId()),
        TUGGER_NOT_SUPPORTED_IN_HEAT_MAP(nextId()),
        TUGGER_UNRESERVE_ON_SIZE_CHANGE(nextId()),
        TUGGER_MIN_DISTANCE_TO_OBSTACLE_VIOLATED(nextId()),
        TUGGER_GENERATED_ON_TOP_OF_ANOTHER_TRANSPORTER(nextId()),
        TUGGER_FOUND_ROUTE_THROUGH_PATH_WHERE_IT_LOCATES(nextId()),
        TUGGER_LENGTH_IS_BIGGER_THAN_LIFT_SIZE(nextId()),
        TUGGER_IN_NARROW_CORRIDOR(nextId()),
        TUGGER_WRONG_SET_CARGO_POSITION_CALLED(nextId()),
        TUGGER_MAX_NUMBER_LOADS_DEFINED_BY_TRAILERS(nextId()),
        TUGGER_CANNOT_ROTATE_WITH_TRAILERS(nextId()),
        TUGGER_IGNORE_DISABLE_ROTATION(nextId()),
        ROBOT_SAME_SOURCE_AND_DESTINATION(nextId()),
        ROBOT_CANNOT_REACH_SAFE_HEIGHT(nextId()),
        ROBOT_CANNOT_CHANGE_END_EFFECTOR(nextId()),
        ROBOT_ARM_REACH_TOO_BIG(nextId()),
        ROBOT_REMOVE_PROCESSING_AGENT(nextId()),
        STORAGE_SYSTEM_IS_EMPTY(nextId()),
        STORAGE_SYSTEM_IS_OVERFILLED(nextId()),
        AGENT_HAS_NO_SEIZED_ROBOT_TO_RELEASE(nextId()),
        ROBOT_CANNOT_MOVE_ALONG_PATH_WITHIN_VERTICALLY_ROTATED_AGENT(nextId()),
        AGENT_HAS_SEIZED_ROBOT_ON_DESTROY(nextId()),
        ROBOT_MOVE_INTERRUPTED_BY_BLOCK(nextId()),
        ROBOT_MOVE_IGNORED_ALREADY_OPERATING(nextId()),
        ROBOT_MOVE_INTERRUPTED_BY_MOVE(nextId()),
        ROBOT_CANNOT_ATTACH_WHILE_MOVING(nextId()),
        ROBOT_CANNOT_DETACH_WHILE_MOVING(nextId()),
        ROBOT_CANNOT_DETACH_NO_ATTACHED_AGENT(nextId()),
        ROBOT_CANNOT_REACH_POSTPROCESS_TARGET(nextId()),
        ROBOT_POSTPROCESS_TARGET_OUTSIDE_WORKING_AREA(nextId()),
        ROBOT_CONFLICT_APPROACH_TYPE(nextId()),
        TRANSPORTER_JUMP_TO_NOT_RECOMMENDED(nextId()),
        TRANSPORTER_JUMP_WHEN_MOVING(nextId()),
        TRANSPORTER_RELEASE_NOT_APPLIED(nextId()),
        TRANSPORTER_CANNOT_START_DELIVERY_NOW(nextId()),
        STACKER_CRANE_SWITCHED_TO_OPERATION_TIME_MODE(nextId());

        /**
         * Final like the ErrorMessage key, so a warning's key stays as nextId returned it.
         */
        private final String key;

        private WarningMessage(String key) {
            this.key = key;
        }

        /**
         * Returns the stored key unchanged. getLocalizedText and getFormattedText build on this
         * value.
         */
        @Override
        public String getKey() {
            return this.key;
        }
    }
}
