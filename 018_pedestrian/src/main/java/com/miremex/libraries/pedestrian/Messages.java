package com.miremex.libraries.pedestrian;

final class Messages {
    /**
     * Specifies the ways of defining the arrival process of pedestrians for the
     * source.
     */
    public enum ArrivalType {
        /**
         * Each constant draws its key from the shared counter when this enum is initialized. The
         * key is the only link to its text, so the order of constants matters.
         */
        RATE(Messages.nextCode()),

        INTERARRIVAL_TIME(Messages.nextCode()),

        RATE_SCHEDULE(Messages.nextCode()),

        ARRIVAL_SCHEDULE(Messages.nextCode()),

        MANUAL(Messages.nextCode());

        private String key;

        ArrivalType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies the ways of placing multiple pedestrians into groups.
     */
    public enum AssemblingMode {
        BY_CONDITIONS(Messages.nextCode()),

        BY_MATCHING(Messages.nextCode());

        private String key;

        AssemblingMode(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies ways of selecting an attractor among the specified candidates.
     */
    public enum AttractorChoice {
        NONE(Messages.nextCode()),

        RANDOM(Messages.nextCode()),

        FREE(Messages.nextCode()),

        CUSTOM(Messages.nextCode());

        private String key;

        AttractorChoice(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies when the countdown of the delay should start.
     */
    public enum DelayStartsWhen {

        SINCE_ENTER_BLOCK(Messages.nextCode()),

        SINCE_BEGIN_WAIT(Messages.nextCode()),

        SINCE_MANUAL_CALL(Messages.nextCode());

        private String key;

        DelayStartsWhen(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies the type of delay.
     */
    public enum DelayType {
        TIMEOUT(Messages.nextCode()),

        MANUAL(Messages.nextCode());

        private String key;

        DelayType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    enum ScaleType {
        LINEAR(Messages.nextCode()),

        LOGARITHMIC(Messages.nextCode()),

        CUSTOM(Messages.nextCode());

        private String key;

        ScaleType(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Performs the same lookup as getMessage in the public enums. ScaleType is
         * package-private, so only code in this package reaches it.
         */
        public String getMessage2() {
            return PedResourceBundle.get(key);
        }

    }

    /**
     * These keys depend on when ErrorMessage is first used relative to the other enums in this
     * class. The text found for each constant is tied to that order.
     */
    enum ErrorMessage {

        PARAMETER_IS_NOT_SPECIFIED(Messages.nextCode()),

        PARAMETER_MUST_BE_GREATHER_THAN(Messages.nextCode()),

        PARAMETER_SHOULD_NOT_BE(Messages.nextCode()),

        PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY(Messages.nextCode()),

        PARAMETER_SHOULD_BE_IN_RANGE(Messages.nextCode()),

        MORE_THAN_ONE_SETTINGS_ON_DIAGRAM(Messages.nextCode()),

        UNREACHABLE_TARGET(Messages.nextCode()),

        POINT_IS_OUT_OF_GROUND_BOUNDS(Messages.nextCode()),

        ARGUMENT_IS_NULL(Messages.nextCode()),

        ELEMENT_DOES_NOT_BELONG_TO(Messages.nextCode()),

        PATHWAY_LOCATED_DIFFERENT_GROUND(Messages.nextCode()),

        QUEUE_ARE_NOT_SPECIFIED_FOR_SERVICES(Messages.nextCode());

        private final String key;

        ErrorMessage(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage3() {
            // Returns the text as stored; formatMessage below is the variant that fills
            // placeholders from its arguments.
            return PedResourceBundle.get(key);
        }

        /**
         * Returns the textual representation of the value.
         *
         * @param args arguments to insert into placeholders in the message text.
         * @return the textual representation of the value.
         */
        public String formatMessage(Object... args) {
            return PedResourceBundle.format(key, args);
        }
    }

    /**
     * Rules to select the escalator for the agent to go to.
     */
    public enum EscalatorChoicePolicy {
        CLOSEST_QUEUE(Messages.nextCode()),

        CUSTOM(Messages.nextCode());

        private String key;

        EscalatorChoicePolicy(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies group's behavior during its formation and movement.
     */
    public enum GroupFormation {

        SWARM(Messages.nextCode()),

        CHAIN(Messages.nextCode()),

        FRONT(Messages.nextCode());

        private String key;

        GroupFormation(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    enum AssemblyCriterion {

        SIZE_REACHED(Messages.nextCode()),

        TIMEOUT(Messages.nextCode()),

        TIME_GAP(Messages.nextCode()),

        CUSTOM(Messages.nextCode());

        private String key;

        AssemblyCriterion(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage4() {
            return PedResourceBundle.get(key);
        }

    }

    /**
     * The thirteen constants take thirteen consecutive keys. Example: if 20 keys were issued
     * before this enum is first used, ERROR_EDUCATIONAL_BLOCK_COUNT gets "20" and
     * ERROR_NOT_AVAILABLE gets "32".
     */
    enum ModelLimitError {

        ERROR_EDUCATIONAL_BLOCK_COUNT(Messages.nextCode()),

        ERROR_EDUCATIONAL_UNSUPPORTED_BLOCKS(Messages.nextCode()),

        ERROR_EDUCATIONAL_BLOCK_TOTAL_COUNT(Messages.nextCode()),

        ERROR_EDUCATIONAL_SIMULATION_TIME(Messages.nextCode()),

        ERROR_PLE_BLOCK_COUNT(Messages.nextCode()),

        ERROR_PLE_UNSUPPORTED_BLOCKS(Messages.nextCode()),

        ERROR_PLE_BLOCK_TOTAL_COUNT(Messages.nextCode()),

        ERROR_PLE_SIMULATION_TIME(Messages.nextCode()),

        ERROR_ADVANCED_BLOCK_COUNT(Messages.nextCode()),

        ERROR_ADVANCED_UNSUPPORTED_BLOCKS(Messages.nextCode()),

        ERROR_ADVANCED_BLOCK_TOTAL_COUNT(Messages.nextCode()),

        ERROR_ADVANCED_SIMULATION_TIME(Messages.nextCode()),

        ERROR_NOT_AVAILABLE(Messages.nextCode());

        private String key;

        ModelLimitError(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage5() {
            return PedResourceBundle.get(key);
        }

        /**
         * Returns textual representation of the enum entry with placeholders.
         */
        public String formatMessage(Object... args) {
            return PedResourceBundle.format(key, args);
        }
    }

    public enum QueueChoicePolicy {
        SHORTEST_QUEUE(Messages.nextCode()),

        CLOSEST_QUEUE(Messages.nextCode()),

        CUSTOM(Messages.nextCode());
        private String key;

        QueueChoicePolicy(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * Specifies service group behavior during the service process.
     */
    public enum ServiceGroupBehavior {

        INDIVIDUAL_SERVING(Messages.nextCode()),

        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE(Messages.nextCode()),

        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA(Messages.nextCode());

        private String key;

        ServiceGroupBehavior(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        /**
         * Returns the textual representation of the value.
         *
         * @return the textual representation of the value.
         */
        public String getMessage() {
            return PedResourceBundle.get(key);
        }
    }

    /**
     * The 28 constants consume 28 consecutive keys in one run, so any change here shifts the keys
     * of every enum initialized afterwards.
     */
    enum BlockTitle {
        AREA_DESCRIPTOR(Messages.nextCode()),

        AREA_DESCRIPTOR_MAXIMUM_SPEED(Messages.nextCode()),

        AREA_DESCRIPTOR_SPEED_FACTOR(Messages.nextCode()),

        AREA_DESCRIPTOR_THROUGHPUT(Messages.nextCode()),

        AREA_DESCRIPTOR_MOVING_SPEED(Messages.nextCode()),

        CHANGE_GROUND(Messages.nextCode()),

        DENSITY_MAP(Messages.nextCode()),

        ENTER(Messages.nextCode()),

        ENTER_GROUPS(Messages.nextCode()),

        EXIT(Messages.nextCode()),

        GO_TO(Messages.nextCode()),

        GROUP_ASSEMBLE(Messages.nextCode()),

        GROUP_CHANGE_FORMATION(Messages.nextCode()),

        GROUP_DISASSEMBLE(Messages.nextCode()),

        SERVICE(Messages.nextCode()),

        ESCALATOR(Messages.nextCode()),

        SETTINGS(Messages.nextCode()),

        SETTINGS_SD(Messages.nextCode()),

        SINK(Messages.nextCode()),

        SOURCE(Messages.nextCode()),

        SOURCE_GROUPS(Messages.nextCode()),

        SOURCE_ARRIVAL(Messages.nextCode()),

        SOURCE_ARRIVAL_RATE(Messages.nextCode()),

        SOURCE_MAXIMUM_ARRIVALS(Messages.nextCode()),

        WAIT(Messages.nextCode()),

        WAIT_DELAY_STARS_WHEN(Messages.nextCode()),

        WAIT_CAPACITY(Messages.nextCode()),

        WAIT_TOUCH_TOLERANCE(Messages.nextCode());

        private final String key;

        BlockTitle(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage6() {
            return PedResourceBundle.get(key);
        }

        public String formatMessage(Object... args) {
            return PedResourceBundle.format(key, args);
        }
    }

    /**
     * The single constant consumes exactly one key from the shared counter.
     */
    enum RestrictedAreaError {
        RESTRICTED_AREAS_ARE_USED_WITH_GROUPS(Messages.nextCode());

        private final String key;

        RestrictedAreaError(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        public String getMessage7() {
            return PedResourceBundle.get(key);
        }

        public String formatMessage(Object... args) {
            return PedResourceBundle.format(key, args);
        }
    }


    /**
     * One counter serves every nested enum, so each constant gets a distinct key. A nested enum's
     * constants are numbered when that enum is first initialized, which happens on first use
     * rather than in the order the enums appear here. Within one enum, the keys run consecutively
     * in declaration order. Example: if ArrivalType is initialized first, its keys are "0" to "4",
     * and whichever enum is initialized next starts at "5". Adding, removing or reordering a
     * constant, or using an enum earlier, shifts the keys of every enum initialized after it. The
     * resource lookup then returns different texts unless its keys shift the same way.
     */
    private static int counter = 0;

    // Resource keys are handed out as sequential numbers in initialization order.
    static String nextCode() {
        // Post-increment returns the current value before raising it, so the first key handed out
        // is "0".
        return String.valueOf(counter++);
    }
}
