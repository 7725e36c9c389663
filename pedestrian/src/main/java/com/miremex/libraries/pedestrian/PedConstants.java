/*
 * Holds the pedestrian library's shared tuning numbers and the option enums its blocks choose
 * between. Most enums wrap a Messages entry and expose its text through getMessage. Several also
 * carry the matching engine or process-modeling constant, so a chosen setting can be handed on
 * through a getter. Three enums convert back from the engine constant with a switch that throws on
 * an unknown or null value, while ServiceChoicePolicy searches its values and returns null
 * instead. defaultSpeed and defaultMass are the only mutable static fields, so a change to either
 * is seen by every reader of this class.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.ExceededQueuePolicy;
import com.miremex.engine.markup.ServiceGroupBehavior;
import com.miremex.engine.markup.ServiceGroupBehaviorMode;
import com.miremex.engine.markup.ServiceQueueChoicePolicy;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Source;

import java.awt.Color;

/**
 * Shared constants and option enums. Most enums pair each value with a message text and/or the
 * matching engine or process-modeling constant.
 */
public final class PedConstants {

    /**
     * Tolerance for floating-point comparisons: 1.0E-5.
     */
    static final double EPSILON = 1.0E-5;

    /**
     * Each constant is tied to the Messages.BatchCriterion entry of the same name, so a new
     * constant must be given a matching message entry in its constructor call.
     */
    public enum GroupingMode {
        SIZE_REACHED(Messages.BatchCriterion.SIZE_REACHED), TIMEOUT(Messages.BatchCriterion.TIMEOUT), TIME_GAP(
                Messages.BatchCriterion.TIME_GAP), CUSTOM(Messages.BatchCriterion.CUSTOM);

        /**
         * Package-private and not final, so code in this package could reassign it, and getMessage
         * reads whatever it holds at call time.
         */
        Messages.BatchCriterion message;

        GroupingMode(Messages.BatchCriterion message) {
            this.message = message;
        }

        /**
         * Delegates to the stored Messages entry, so the text comes from that entry and not from
         * the constant's name.
         */
        String getMessage() {
            return message.getMessage();
        }
    }

    /**
     * Each constant names a formation and also builds its own formation object through
     * createFormation, so the enum doubles as a small factory.
     */
    public enum GroupFormation {
        SWARM(Messages.GroupFormation.SWARM), CHAIN(Messages.GroupFormation.CHAIN), FRONT(Messages.GroupFormation.FRONT);

        Messages.GroupFormation message;

        GroupFormation(Messages.GroupFormation message) {
            this.message = message;
        }

        /**
         * Returns a new formation object on every call. Null is reached only by a constant that
         * has no case here.
         */
        AbstractFormation createFormation() {
            switch (this) {
                case SWARM:
                    return new SwarmFormation();
                case CHAIN:
                    return new ChainFormation();
                case FRONT:
                    return new FrontFormation();
            }
            return null;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    /**
     * Not final, so it can be changed at run time. defaultMass is the same.
     */
    static double defaultSpeed = 0.25;
    /**
     * halfWidth, and through it defaultAreaSize, are computed from this value during class
     * initialization, so changing it scales both: a radius of 0.3 would give 0.6 and then 12.0.
     */
    static final double defaultRadius = 0.25;
    static final boolean enableAvoidance = false;
    static final boolean enableQueueing = false;
    /**
     * Uses RGB 225, 240, 190 with the default alpha of 255, so the color is fully opaque.
     */
    static final Color defaultColor = new Color(225, 240, 190);
    static final double maxSpeedFactor = 2.0;
    static final double walkingSpeedFactor = 0.6;
    static final double minGap = 0.25;
    /**
     * 0.25 * 2.0 = 0.5.
     */
    static final double halfWidth = defaultRadius * 2.0;
    static double defaultMass = 80.0;
    /**
     * 0.5 * 20.0 = 10.0.
     */
    static final double defaultAreaSize = halfWidth * 20.0;
    static final double maxDistance = 100.0;
    /**
     * Meters beyond its radius at which a pedestrian heading into a restricted area announces that
     * it is ready to enter.
     */
    static final double readyToEnterDistance = 0.5;
    /**
     * A factor of 1.0 leaves any value it scales unchanged.
     */
    static final double unitFactor = 1.0;

    public enum LocationType {
        /**
         * AREA is deprecated but kept, so existing uses of the name and later ordinals stay valid.
         */
        POINT, LINE, NODE, @Deprecated AREA
    }

    /**
     * The constants use mixed-case names, so valueOf lookups must match that spelling exactly, for
     * example "ReachTarget" rather than "REACH_TARGET".
     */
    public enum GoToMode {
        ReachTarget, FollowRoute
    }

    public enum PathChoice {
        AUTO, CUSTOM
    }

    /**
     * Unlike GroupingMode's field, the message field here is private, so outside PedConstants only
     * getMessage reaches it.
     */
    public enum QueueChoicePolicy {
        SHORTEST_QUEUE(Messages.QueueChoicePolicy.SHORTEST_QUEUE), CLOSEST_QUEUE(Messages.QueueChoicePolicy.CLOSEST_QUEUE), CUSTOM(
                Messages.QueueChoicePolicy.CUSTOM);

        private Messages.QueueChoicePolicy message;

        QueueChoicePolicy(Messages.QueueChoicePolicy message) {
            this.message = message;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    /**
     * Maps each constant one-to-one onto the Messages.DelayStartsWhen entry of the same name and
     * carries no engine constant.
     */
    public enum DelayStartsWhen {
        SINCE_ENTER_BLOCK(Messages.DelayStartsWhen.SINCE_ENTER_BLOCK), SINCE_BEGIN_WAIT(
                Messages.DelayStartsWhen.SINCE_BEGIN_WAIT), SINCE_MANUAL_CALL(
                Messages.DelayStartsWhen.SINCE_MANUAL_CALL);

        private Messages.DelayStartsWhen message;

        DelayStartsWhen(Messages.DelayStartsWhen message) {
            this.message = message;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    public enum QueueType {
        PATH_SFM, PATH_PM, AREA, MANUAL
    }

    /**
     * Package-private, unlike most enums here, so it can be used only inside this package.
     */
    enum PedTaskType {
        /**
         * NULL is an ordinary constant, distinct from a null reference.
         */
        GO_TO, WAIT, QUEUE_SFM, QUEUE_PM, ESCALATOR, CHANGE_GROUND, NULL
    }

    public enum AttractorChoice {
        NONE(Messages.AttractorChoice.NONE), RANDOM(Messages.AttractorChoice.RANDOM), FREE(
                Messages.AttractorChoice.FREE), CUSTOM(Messages.AttractorChoice.CUSTOM);

        Messages.AttractorChoice message;

        AttractorChoice(Messages.AttractorChoice message) {
            this.message = message;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    public enum AssemblingMode {
        BY_CONDITIONS(Messages.AssemblingMode.BY_CONDITIONS), BY_MATCHING(Messages.AssemblingMode.BY_MATCHING);

        Messages.AssemblingMode message;

        AssemblingMode(Messages.AssemblingMode message) {
            this.message = message;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    public enum StopReason {
        OBSTACLES, PEDS, NONE
    }

    /**
     * Each value carries the Source arrival type it maps to. getSourceType passes that mapping on.
     */
    public enum ArrivalType {
        /**
         * The Source constants are fixed when the enum is created, so getSourceType returns the
         * same object on every call for a given value; for example, RATE_SCHEDULE always yields
         * Source.RATE_SCHEDULE.
         */
        RATE(Source.RATE, Messages.ArrivalType.RATE), INTERARRIVAL_TIME(Source.INTERARRIVAL_TIME,
                Messages.ArrivalType.INTERARRIVAL_TIME), RATE_SCHEDULE(Source.RATE_SCHEDULE,
                Messages.ArrivalType.RATE_SCHEDULE), ARRIVAL_SCHEDULE(Source.ARRIVAL_SCHEDULE,
                Messages.ArrivalType.ARRIVAL_SCHEDULE), MANUAL(Source.MANUAL, Messages.ArrivalType.MANUAL);

        private Source.ArrivalType sourceType;
        private Messages.ArrivalType message;

        ArrivalType(Source.ArrivalType sourceType, Messages.ArrivalType message) {
            this.sourceType = sourceType;
            this.message = message;
        }

        Source.ArrivalType getSourceType() {
            return sourceType;
        }

        /**
         * Public, unlike most getMessage methods here, so ArrivalType text can be read from
         * outside the package.
         */
        public String getMessage() {
            return message.getMessage();
        }
    }

    /**
     * Each value carries the Delay type it maps to. Only TIMEOUT and MANUAL exist.
     */
    public enum DelayType {
        TIMEOUT(Delay.TIMEOUT, Messages.DelayType.TIMEOUT), MANUAL(Delay.MANUAL, Messages.DelayType.MANUAL);

        private Delay.Type delayType;
        private Messages.DelayType message;

        DelayType(Delay.Type delayType, Messages.DelayType message) {
            this.delayType = delayType;
            this.message = message;
        }

        Delay.Type getDelayType() {
            return delayType;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    /**
     * Carries only the engine policy and no message text. getAgentPolicy converts forward and
     * fromAgentPolicy converts back, so the two must stay in step when a constant is added.
     */
    public enum ExceededQueueLinePolicy {
        EXTEND_QUEUE_TO_THE_FREE_SPACE(AgentConstants.EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE),
        CROWD_ROUND_AT_THE_QUEUE_END(AgentConstants.EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END);

        private ExceededQueuePolicy agentPolicy;

        /**
         * Throws IllegalArgumentException for any policy without a case. A null argument makes the
         * switch throw NullPointerException instead.
         */
        static ExceededQueueLinePolicy fromAgentPolicy(ExceededQueuePolicy agentPolicy) {
            // The case labels are the bare ExceededQueuePolicy constant names, as Java requires in
            // an enum switch; for example, EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END returns
            // CROWD_ROUND_AT_THE_QUEUE_END.
            switch (agentPolicy) {
                case EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE:
                    return ExceededQueueLinePolicy.EXTEND_QUEUE_TO_THE_FREE_SPACE;
                case EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END:
                    return ExceededQueueLinePolicy.CROWD_ROUND_AT_THE_QUEUE_END;
                // Reached by any engine constant that has no matching case above.
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Enum constructors run once per constant during class initialization, so agentPolicy is
         * set before any getAgentPolicy call.
         */
        ExceededQueueLinePolicy(ExceededQueuePolicy agentPolicy) {
            this.agentPolicy = agentPolicy;
        }

        ExceededQueuePolicy getAgentPolicy() {
            return agentPolicy;
        }
    }

    public enum EscalatorChoicePolicy {
        /**
         * CLOSEST is paired with the message entry named CLOSEST_QUEUE, so its displayed text
         * comes from that entry and not from a CLOSEST one.
         */
        CLOSEST(Messages.EscalatorChoicePolicy.CLOSEST_QUEUE), CUSTOM(Messages.EscalatorChoicePolicy.CUSTOM);

        private Messages.EscalatorChoicePolicy message;

        EscalatorChoicePolicy(Messages.EscalatorChoicePolicy message) {
            this.message = message;
        }

        public String getMessage() {
            return message.getMessage();
        }
    }

    public enum ServiceType {
        POINT, PASSAGE
    }

    /**
     * Carries both the engine behavior and a message, and getAgentBehavior and fromAgentBehavior
     * convert in opposite directions.
     */
    public enum ServiceGroupBehaviorType {
        INDIVIDUAL_SERVING(AgentConstants.SERVICE_GROUP_INDIVIDUAL_SERVING,
                Messages.ServiceGroupBehavior.INDIVIDUAL_SERVING),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE(
                AgentConstants.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE,
                Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA(
                AgentConstants.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA,
                Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA);

        private ServiceGroupBehavior agentBehavior;
        private Messages.ServiceGroupBehavior message;

        /**
         * Unknown behaviors throw IllegalArgumentException. A null argument throws
         * NullPointerException from the switch.
         */
        static ServiceGroupBehaviorType fromAgentBehavior(ServiceGroupBehavior agentBehavior) {
            // Every case assigns this before its break and the default throws, so the compiler
            // accepts the return without an initial value.
            ServiceGroupBehaviorType result;
            switch (agentBehavior) {

                case SERVICE_GROUP_INDIVIDUAL_SERVING:
                    result = ServiceGroupBehaviorType.INDIVIDUAL_SERVING;
                    break;

                case SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE:
                    result = ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE;
                    break;

                case SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA:
                    result = ServiceGroupBehaviorType.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }

        ServiceGroupBehaviorType(ServiceGroupBehavior agentBehavior, Messages.ServiceGroupBehavior message) {
            this.agentBehavior = agentBehavior;
            this.message = message;
        }

        ServiceGroupBehavior getAgentBehavior() {
            return agentBehavior;
        }

        String getMessage() {
            return message.getMessage();
        }
    }

    public enum ServiceGroupBehaviorModeType {
        SAME_FOR_ALL_GROUPS(AgentConstants.SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS),
        DEPENDS_ON_INCOMING_GROUP(AgentConstants.SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP);

        private ServiceGroupBehaviorMode agentMode;

        /**
         * Unknown modes throw IllegalArgumentException. A null argument throws
         * NullPointerException from the switch.
         */
        static ServiceGroupBehaviorModeType fromAgentMode(ServiceGroupBehaviorMode agentMode) {
            ServiceGroupBehaviorModeType result;
            // For both values a round trip through getAgentMode and fromAgentMode returns the same
            // constant; for example, DEPENDS_ON_INCOMING_GROUP's engine mode maps back to
            // DEPENDS_ON_INCOMING_GROUP.
            switch (agentMode) {
                case SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS:
                    result = ServiceGroupBehaviorModeType.SAME_FOR_ALL_GROUPS;
                    break;
                case SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP:
                    result = ServiceGroupBehaviorModeType.DEPENDS_ON_INCOMING_GROUP;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }

        ServiceGroupBehaviorModeType(ServiceGroupBehaviorMode agentMode) {
            this.agentMode = agentMode;
        }

        ServiceGroupBehaviorMode getAgentMode() {
            return agentMode;
        }
    }

    /**
     * Carries no message text, only the engine queue-choice constant set in the constructor.
     */
    public enum ServiceChoicePolicy {
        LONGEST_QUEUE(AgentConstants.SERVICE_QUEUE_LONGEST),
        CLOSEST_STRICT(AgentConstants.SERVICE_QUEUE_CLOSEST_STRICT),
        CLOSEST_NON_EMPTY(AgentConstants.SERVICE_QUEUE_CLOSEST_NON_EMPTY),
        CUSTOM(AgentConstants.SERVICE_QUEUE_CUSTOM);

        private ServiceQueueChoicePolicy agentPolicy;

        ServiceChoicePolicy(ServiceQueueChoicePolicy agentPolicy) {
            this.agentPolicy = agentPolicy;
        }

        ServiceQueueChoicePolicy getAgentPolicy() {
            return agentPolicy;
        }

        /**
         * Linear search by identity. Unlike the switch-based converters, it returns null for both
         * an unmatched and a null argument rather than throwing.
         */
        static ServiceChoicePolicy fromAgentPolicy(ServiceQueueChoicePolicy agentPolicy) {
            for (ServiceChoicePolicy policy : ServiceChoicePolicy.values()) {
                // Compares references with ==, so it matches the exact object stored by the
                // constructor. The first match in declaration order wins, so if two constants
                // shared an engine policy, the earlier one would be returned.
                if (policy.agentPolicy == agentPolicy) {
                    return policy;
                }
            }
            return null;
        }
    }

    /**
     * Package-private, so only code in this package can use its key.
     */
    enum StartupKeys {
        /**
         * Key under which PedBlock_xjal stores the shared PedBlockHolder on the root model agent.
         */
        STARTUP_CONFIGURATION
    }
}
