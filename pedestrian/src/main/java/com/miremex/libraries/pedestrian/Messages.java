/*
 * Maps many enums to localization keys taken from one shared counter, and looks up their text
 * through PedResourceBundle. Each constant passes nextKey() to its constructor, so it gets the
 * counter value current when its enum class is initialized; within one enum the numbers are
 * consecutive in declaration order. Each nested enum is its own class and is initialized on first
 * use, so the block of numbers an enum receives follows the order in which the enums are first
 * touched at run time, not their order in this file. getMessage() resolves a key to plain text,
 * and formatMessage(), where offered, also fills in parameters.
 */
package com.miremex.libraries.pedestrian;

/**
 * Keeps localization keys for many enums.
 * Keys are consecutive numbers used as property keys in the language file.
 */
final class Messages {
    /**
     * Shared by every nested enum and only ever incremented, so within one loading of this class
     * no two constants get the same key.
     */
    private static int counter = 0;

    /**
     * Gets the next free number to use it as property key in the language file.
     * First number will be 0, second 1 and so on.
     *
     * @return the next free number to be used as properties key in the language file
     */
    static String nextKey() {
        // Post-increment hands out the old value: with counter at 5 the key returned is "5" and
        // counter becomes 6.
        return String.valueOf(counter++);
    }

    /**
     * Inserting, removing or reordering a constant here renumbers every later constant in this
     * enum and every enum initialized after it, so the language file's numbering has to match.
     */
    enum WarningMessage {
        RESTRICTED_AREAS_ARE_USED_WITH_GROUPS(nextKey()),
        LEVELS_IN_MAY_CONTAIN_ERROR_AND_HAVE_THE_SAME_Z_COORDINATE(nextKey()),
        AGENTS_THAT_ARE_SPECIFIED_AS_FLOORS_FOR_THE_ELEVATOR_HAVE_DIFFERENT_SCALE_THAT_MAY_CAUSE_ERRORS_CONSIDER_USING_THE_SAME_SCALE(nextKey()),
        ELEVATOR_IS_MOVING_AND_CANNOT_DROP_OFF_PASSENGERS(nextKey()),
        PED_IS_ALREADY_BEING_DROPPED_OFF(nextKey()),
        ELEVATOR_IS_MOVING_AND_CANNOT_PICK_UP_PASSENGERS(nextKey()),
        PED_IS_ALREADY_BEING_PICKED_UP(nextKey()),
        ELEVATOR_BECAME_IDLE_WHILE_AGENTS_STILL_INSIDE(nextKey()),
        ELEVATOR_WON_T_BE_USED_PEDESTRIAN_IS_ALREADY_LOCATED_ON_THE_TARGET_LEVEL(nextKey()),
        PEDESTRIAN_ID_ENTERED_UNAVAILABLE_RESITRICTED_AREA_AT_ELEVATOR_EXIT(nextKey()),
        PEDESTRIAN_ID_CANNOT_ENTER_RESITRICTED_AREA_AT_ELEVATOR_EXIT(nextKey()),
        ELEVATOR_ALREADY_ON_TARGET_FLOOR(nextKey()),
        ELEVATOR_CANNOT_PICKUP_PART_OF_THE_GROUP(nextKey()),
        ELEVATOR_CANNOT_DROPOFF_PART_OF_THE_GROUP(nextKey()),
        ELEVATOR_IGNORES_RESTRICTED_AREAS_AT_EXIT(nextKey()),
        CANNOT_CHANGE_ELEVATOR_DOOR_AVAILABILITY(nextKey()),
        ELEVATOR_CANNOT_CANCEL_ALL(nextKey());
        ;
        /**
         * Holds the string form of the counter value taken at construction; being final, a
         * constant keeps its key for the life of the class.
         */
        private final String key;

        WarningMessage(String key) {
            this.key = key;
        }

        /**
         * Returns the raw number, e.g. "3" for PED_IS_ALREADY_BEING_DROPPED_OFF when
         * WarningMessage is the first enum initialized, since it is the fourth constant.
         */
        String getKey() {
            return key;
        }

        public String getMessage() {
            // Looks the key up as-is, with no parameter substitution.
            return PedResourceBundle.getLocalizedString(key);
        }

        @Deprecated
        public String formatMessage(Object... parameters) {
            // Hands the key and the given arguments to PedResourceBundle.getFormattedString, which
            // substitutes them into the localized pattern.
            return PedResourceBundle.getFormattedString(key, parameters);
        }
    }

    /**
     * Has 29 constants, so it takes 29 consecutive numbers; if it is the first enum initialized,
     * AREA_DESCRIPTOR gets "0" and WAIT_TOUCH_TOLERANCE gets "28".
     */
    enum BlockName {
        AREA_DESCRIPTOR(nextKey()),
        AREA_DESCRIPTOR_MAXIMUM_SPEED(nextKey()),
        AREA_DESCRIPTOR_SPEED_FACTOR(nextKey()),
        AREA_DESCRIPTOR_THROUGHPUT(nextKey()),
        AREA_DESCRIPTOR_MOVING_SPEED(nextKey()),
        CHANGE_GROUND(nextKey()),
        DENSITY_MAP(nextKey()),
        ENTER(nextKey()),
        ENTER_GROUPS(nextKey()),
        EXIT(nextKey()),
        GO_TO(nextKey()),
        GROUP_ASSEMBLE(nextKey()),
        GROUP_CHANGE_FORMATION(nextKey()),
        GROUP_DISASSEMBLE(nextKey()),
        SERVICE(nextKey()),
        ESCALATOR(nextKey()),
        ELEVATOR(nextKey()),
        SETTINGS(nextKey()),
        SETTINGS_SD(nextKey()),
        SINK(nextKey()),
        SOURCE(nextKey()),
        SOURCE_GROUPS(nextKey()),
        SOURCE_ARRIVAL(nextKey()),
        SOURCE_ARRIVAL_RATE(nextKey()),
        SOURCE_MAXIMUM_ARRIVALS(nextKey()),
        WAIT(nextKey()),
        WAIT_DELAY_STARS_WHEN(nextKey()),
        WAIT_CAPACITY(nextKey()),
        WAIT_TOUCH_TOLERANCE(nextKey());

        private final String key;

        BlockName(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }

        public String formatMessage(Object... parameters) {
            // Same lookup as getMessage(), but with the given parameters substituted into the
            // localized text.
            return PedResourceBundle.getFormattedString(key, parameters);
        }
    }

    /**
     * The enum is public while getKey() stays package-private, so callers outside this package
     * reach only the localized text through getMessage().
     */
    public enum ServiceGroupBehavior {
        INDIVIDUAL_SERVING(nextKey()),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE(nextKey()),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA(nextKey());

        /**
         * Not final, yet nothing in this enum reassigns it after the constructor runs.
         */
        private String key;

        ServiceGroupBehavior(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * CUSTOM here is a separate constant from the CUSTOM constants of other enums and receives its
     * own distinct key.
     */
    public enum QueueChoicePolicy {
        SHORTEST_QUEUE(nextKey()),
        CLOSEST_QUEUE(nextKey()),
        CUSTOM(nextKey());
        private String key;

        QueueChoicePolicy(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Offers both plain and parameterized lookup, like WarningMessage and ValidationMessage.
     */
    enum ErrorMessage {
        ERROR_PLE_BLOCK_COUNT(nextKey()),
        ERROR_PLE_UNSUPPORTED_BLOCKS(nextKey()),
        ERROR_PLE_BLOCK_TOTAL_COUNT(nextKey()),
        ERROR_PLE_SIMULATION_TIME(nextKey()),
        ERROR_NOT_AVAILABLE(nextKey());

        private String key;

        ErrorMessage(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }

        public String formatMessage(Object... parameters) {
            return PedResourceBundle.getFormattedString(key, parameters);
        }
    }

    /**
     * Offers plain lookup only; there is no formatMessage() in this enum.
     */
    enum BatchCriterion {
        SIZE_REACHED(nextKey()),
        TIMEOUT(nextKey()),
        TIME_GAP(nextKey()),
        CUSTOM(nextKey());

        private String key;

        BatchCriterion(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Three constants, so three consecutive keys starting wherever the counter stands when this
     * enum is first used.
     */
    public enum GroupFormation {
        SWARM(nextKey()),
        CHAIN(nextKey()),
        FRONT(nextKey());

        private String key;

        GroupFormation(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Its CLOSEST_QUEUE is distinct from QueueChoicePolicy.CLOSEST_QUEUE and takes its own number.
     */
    public enum EscalatorChoicePolicy {
        CLOSEST_QUEUE(nextKey()),
        CUSTOM(nextKey());

        private String key;

        EscalatorChoicePolicy(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Has 22 constants; like WarningMessage it stores its key in a final field.
     */
    enum ValidationMessage {
        PARAMETER_IS_NOT_SPECIFIED(nextKey()),
        PARAMETER_MUST_BE_GREATHER_THAN(nextKey()),
        PARAMETER_SHOULD_NOT_BE(nextKey()),
        PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY(nextKey()),
        PARAMETER_SHOULD_BE_IN_RANGE(nextKey()),
        MORE_THAN_ONE_SETTINGS_ON_DIAGRAM(nextKey()),
        UNREACHABLE_TARGET(nextKey()),
        POINT_IS_OUT_OF_GROUND_BOUNDS(nextKey()),
        ARGUMENT_IS_NULL(nextKey()),
        ELEMENT_DOES_NOT_BELONG_TO(nextKey()),
        PATHWAY_LOCATED_DIFFERENT_GROUND(nextKey()),
        QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES(nextKey()),
        PED_INSIDE_ELEVATOR(nextKey()),
        INVALID_TIMEOUT_FOR_PED(nextKey()),
        ELEVATOR_CANNOT_SERVE_LEVEL(nextKey()),
        ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_DROP_OFF_PASSENGERS(nextKey()),
        CANNOT_DROPOFF_PEDESTRIAN_IS_NOT_INSIDE_THE_ELEVATOR(nextKey()),
        NO_AVAILABLE_DOORS_FOR_ELEVATOR_AT_LEVEL(nextKey()),
        ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_MOVE(nextKey()),
        ELEVATOR_IS_CURRENTLY_BROKEN_AND_CANNOT_PICK_UP_PASSENGERS(nextKey()),
        CANNOT_PICKUP_PEDESTRIAN_NOT_FOUND_IN_WAITING_QUEUE(nextKey()),
        ELEVATOR_CANNOT_TRANSFER_A_GROUP_OF_THIS_SIZE(nextKey());
        ;
        private final String key;

        ValidationMessage(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }

        public String formatMessage(Object... parameters) {
            return PedResourceBundle.getFormattedString(key, parameters);
        }
    }

    /**
     * If ScaleType is touched right after an enum that left the counter at 40, LINEAR gets "40",
     * LOGARITHMIC "41" and CUSTOM "42".
     */
    enum ScaleType {
        LINEAR(nextKey()),
        LOGARITHMIC(nextKey()),
        CUSTOM(nextKey());

        private String key;

        ScaleType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Two constants, TIMEOUT first, so TIMEOUT always gets the lower of the two numbers.
     */
    public enum DelayType {
        TIMEOUT(nextKey()),
        MANUAL(nextKey());

        private String key;

        DelayType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Keys follow declaration order, so SINCE_ENTER_BLOCK gets the lowest of the three numbers
     * this enum receives.
     */
    public enum DelayStartsWhen {
        SINCE_ENTER_BLOCK(nextKey()),
        SINCE_BEGIN_WAIT(nextKey()),
        SINCE_MANUAL_CALL(nextKey());
        private String key;

        DelayStartsWhen(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * NONE is an ordinary constant and takes a key like the others.
     */
    public enum AttractorChoice {
        NONE(nextKey()),
        RANDOM(nextKey()),
        FREE(nextKey()),
        CUSTOM(nextKey());

        private String key;

        AttractorChoice(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }

    }

    /**
     * Takes two consecutive keys, BY_CONDITIONS before BY_MATCHING.
     */
    public enum AssemblingMode {
        BY_CONDITIONS(nextKey()),
        BY_MATCHING(nextKey());

        private String key;

        AssemblingMode(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }

    /**
     * Declared last, but its keys are the highest only if it is also the last enum to be
     * initialized.
     */
    public enum ArrivalType {
        RATE(nextKey()),
        INTERARRIVAL_TIME(nextKey()),
        RATE_SCHEDULE(nextKey()),
        ARRIVAL_SCHEDULE(nextKey()),
        MANUAL(nextKey());

        private String key;

        ArrivalType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage() {
            return PedResourceBundle.getLocalizedString(key);
        }
    }
}
