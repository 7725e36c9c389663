/*
 * Gives each error, error-code and warning key a distinct numeric string from one shared counter,
 * and lets any key be turned into text through MHLResourceBundle. Each enum constant calls
 * nextCode() as its constructor argument, so the key it gets depends on the order of constants
 * within its enum and on which enum is initialized first. MessageKey supplies default methods that
 * look the key up as it is, or with arguments, so the three enums only need to return their stored
 * code.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

/**
 * All error messages and error codes of material handling library.
 * <br/><br/>
 * Unique error message keys are added automatically.
 */
@MireMexInternalAPI
final class ErrorMessages {
    /**
     * Shared by all three enums and never reset, so no two constants get the same code.
     */
    private static int counter = 0;

    static String nextCode() {
        // Post-increment returns the current value and then advances it, so the first call yields
        // "0", the second "1", and so on.
        return String.valueOf(counter++);
    }

    /**
     * Error messages keys.
     */
    enum ErrorMessage implements MessageKey {
        /**
         * Constants get consecutive codes in declaration order, so inserting, removing or
         * reordering one shifts the key of every constant after it. Any bundle entry looked up by
         * those keys then points at a different constant.
         */
        ARGUMENT_IS_NULL(nextCode()),
        PARAMETER_IS_NOT_SPECIFIED(nextCode()),
        PARAMETER_MUST_BE_GREATER_THAN(nextCode()),
        PARAMETER_MUST_BE_LESSER_THAN(nextCode()),
        PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY(nextCode()),
        PARAMETER_SHOULD_BE_IN_RANGE(nextCode()),
        INVALID_PARAMETER_VALUE(nextCode()),

        AGENT_IS_NOT_IN_THE_CONVEYOR(nextCode()),

        AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK(nextCode()),
        AGENT_ALREADY_SEIZED_TRANSPORTER(nextCode()),
        AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER(nextCode()),

        AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE(nextCode()),
        CONVEYOR_PATH_NOT_FOUND(nextCode()),
        TARGET_LOCATION_INSIDE_STATION(nextCode()),
        TRANSPORTER_PATH_NOT_FOUND(nextCode()),
        INCORRECT_ROUTE(nextCode()),
        UNSUPPORTED(nextCode()),

        CANNOT_FIND_FREE_HOME_LOCATION(nextCode()),
        AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK(nextCode()),
        AGENT_SHOULD_BE_LOCATED_IN_SPACE(nextCode()),
        AGENT_SHOULD_BE_LOCATED_IN_LEVEL(nextCode()),
        COLLISION_DETECTED(nextCode()),
        AGENT_IS_NOT_ACCESSIBLE(nextCode()),

        AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES(nextCode()),
        DESTINATION_IS_NOT_ACCESSIBLE(nextCode()),

        AGENT_IS_NOT_IN_QUEUE(nextCode()),
        CANNOT_SET_PRIORITY(nextCode()),
        OPERATION_TIME_IS_TOO_SMALL(nextCode()),
        DESTINATION_AGENT_SPACE_CANNOT_BE_NULL(nextCode()),

        AGENT_ALREADY_SEIZED_CRANE(nextCode()),
        AGENT_DOES_NOT_HAVE_SEIZED_CRANE(nextCode()),

        OVERHEAD_CRANE_INVALID_DIMENSIONS(nextCode()),
        OVERHEAD_BRIDGE_INVALID_PARKING_POSITION(nextCode()),

        MARKUP_PARAMETER_SHOULD_BE(nextCode()),

        BRIDGES_CANNOT_REACH_BOTH_LOCATIONS(nextCode()),
        CANNOT_OBTAIN_CONVEYING_SPEED(nextCode()),

        NODE_MUST_BE_CONTAINED_IN_NETWORK(nextCode()),
        HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP(nextCode()),
        METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION(nextCode()),
        INCORRENT_ANGLE_FOR_TRANSFER_TABLE(nextCode()),

        FAILED_TO_STORE_AGENT_NO_NETWORK(nextCode()),
        FAILED_TO_RETRIEVE_AGENT_NO_NETWORK(nextCode()),
        FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE(nextCode()),
        CANNOT_REMOVE_AGENT_BEING_DELIVERED(nextCode()),

        NO_AVAILABLE_CELLS_IN_RANGE(nextCode()),
        CELL_IS_NOT_ACCESSIBLE_REMOVE(nextCode()),
        PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE(nextCode()),
        CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE(nextCode()),
        CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE(nextCode()),
        CANNOT_RESUME_AGENT_HAS_NO_RESOURCE(nextCode());

        private final String message;

        /**
         * The string is the code handed out by nextCode(), not message text, and key() returns it
         * unchanged.
         */
        ErrorMessage(String message) {
            this.message = message;
        }

        @Override
        public String key() {
            return message;
        }
    }


    /**
     * Error code keys.
     */
    enum ErrorCode implements MessageKey {
        /**
         * These draw from the same counter, so their codes continue from whatever was handed out
         * before this enum was first used. The codes are not fixed numbers.
         */
        ERROR_PLE_SIMULATION_TIME(nextCode()),
        ERROR_NOT_AVAILABLE(nextCode());

        private String message;

        ErrorCode(String message) {
            this.message = message;
        }

        @Override
        public String key() {
            return message;
        }
    }

    @MireMexInternalAPI
    interface MessageKey {
        String key();

        /**
         * The key is passed to the bundle unchanged, with no formatting step.
         */
        default String localize() {
            return MHLResourceBundle.getString(key());
        }

        /**
         * The key and the arguments go together to MHLResourceBundle.format, which supplies the
         * placeholders in the looked-up text.
         */
        default String localize(Object... args) {
            return MHLResourceBundle.format(key(), args);
        }
    }

    /**
     * Warnings follow the same scheme, so their codes also depend on initialization order relative
     * to the other two enums.
     */
    enum WarningKey implements MessageKey {
        SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED(nextCode()),
        ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING(nextCode()),
        DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION(nextCode()),
        OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE(nextCode()),
        OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE(nextCode()),

        CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED(nextCode()),
        CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED(nextCode()),

        INTERSECTION_AFTER_IGNORE_COLLISION(nextCode()),
        CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0(nextCode());

        private final String message;

        WarningKey(String message) {
            this.message = message;
        }

        @Override
        public String key() {
            return message;
        }
    }
}
