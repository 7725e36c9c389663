/*
 * Holds the Pedestrian library's shared numeric defaults and the enums its blocks use for options.
 * Most enums pair each constant with a Messages entry, read back as a display string through
 * getLabel or getMessage. Some also pair it with a process-modeling type (Source, Delay) or an
 * engine type from AgentConstants. The enums that wrap engine types convert in both directions: a
 * getter goes from library constant to engine value, and a static from-method maps an engine value
 * back. Everything is static, so there is no instance state and calls can happen in any order.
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
 * Utility constants and types for Pedestrian library.
 */
public final class PedConstants {

    // constants

    static final double EPSILON = 0.00001;

    /**
     * Primitive static final fields set from constant expressions are compile-time constants, so
     * other classes in this package inline their values; after changing one, those classes must be
     * recompiled to see the new value.
     */
    static final double DEFAULT_FRACTION = 0.25;

    static final boolean ENABLED_FLAG = false;
    /**
     * DEFAULT_FLAG is defined through ENABLED_FLAG, so both are false now, and editing
     * ENABLED_FLAG changes the default as well.
     */
    static final boolean DEFAULT_FLAG = ENABLED_FLAG;

    /**
     * The three-argument Color constructor gives an opaque colour (alpha 255) with these red,
     * green and blue components.
     */
    static final Color AREA_COLOR = new Color(225, 240, 190);

    static final double DEFAULT_SPEED_FACTOR = 0.6;

    /**
     * DEFAULT_SHARE aliases DEFAULT_FRACTION, so both are 0.25 and change together.
     */
    static final double DEFAULT_SHARE = DEFAULT_FRACTION;

    static final double DEFAULT_RATIO = 0.5;

    static final double DEFAULT_PERCENT = 80.0;

    static final double DEFAULT_MIN_VALUE = 10.0;

    static final double DEFAULT_MAX_PERCENT = 100.0;

    static final double DEFAULT_UNIT = 1.0;

    // types

    public enum ArrivalType {

        /**
         * Each constant carries the matching Source arrival type plus a message, so one choice
         * here drives both the underlying Source and the label the user sees.
         */
        RATE(Source.RATE, Messages.ArrivalType.RATE),
        INTERARRIVAL_TIME(Source.INTERARRIVAL_TIME, Messages.ArrivalType.INTERARRIVAL_TIME),
        RATE_SCHEDULE(Source.RATE_SCHEDULE, Messages.ArrivalType.RATE_SCHEDULE),
        ARRIVAL_SCHEDULE(Source.ARRIVAL_SCHEDULE, Messages.ArrivalType.ARRIVAL_SCHEDULE),
        MANUAL(Source.MANUAL, Messages.ArrivalType.MANUAL);

        private Source.ArrivalType sourceType;
        private Messages.ArrivalType messageType;

        private ArrivalType(Source.ArrivalType sourceType, Messages.ArrivalType messageType) {
            this.sourceType = sourceType;
            this.messageType = messageType;
        }

        /**
         * Package-private, so only classes in this package can reach the Source type a choice maps
         * to.
         */
        Source.ArrivalType getSourceType() {
            return sourceType;
        }

        /**
         * Unlike most enums here, which expose getLabel to the package only, this label accessor
         * is public.
         */
        public String getMessage() {
            return messageType.getMessage();
        }

    }

    public enum AssemblingMode {
        /**
         * The label comes from the Messages entry passed to each constant's constructor.
         */
        BY_CONDITIONS(Messages.AssemblingMode.BY_CONDITIONS),
        BY_MATCHING(Messages.AssemblingMode.BY_MATCHING);

        Messages.AssemblingMode message;

        private AssemblingMode(Messages.AssemblingMode message) {
            this.message = message;
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    /**
     * Defines a policy to use when agent is assigned a new destination.
     */
    public enum AttractorChoice {
        /**
         * Each option's display text is resolved through its own Messages.AttractorChoice entry.
         */
        NONE(Messages.AttractorChoice.NONE),
        RANDOM(Messages.AttractorChoice.RANDOM),
        FREE(Messages.AttractorChoice.FREE),
        CUSTOM(Messages.AttractorChoice.CUSTOM);

        Messages.AttractorChoice message;

        private AttractorChoice(Messages.AttractorChoice message) {
            this.message = message;
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    /**
     * Package-private and without labels, so these values are only used internally and never shown
     * through Messages.
     */
    enum ActionType {

        GO_TO,
        WAIT,
        QUEUE_SFM,
        QUEUE_PM,
        ESCALATOR,
        CHANGE_GROUND,
        NULL
    }

    public enum DelayStartsWhen {

        /**
         * Only the label is stored here; the enum holds no timing logic of its own.
         */
        SINCE_ENTER_BLOCK(Messages.DelayStartsWhen.SINCE_ENTER_BLOCK),
        SINCE_BEGIN_WAIT(Messages.DelayStartsWhen.SINCE_BEGIN_WAIT),
        SINCE_MANUAL_CALL(Messages.DelayStartsWhen.SINCE_MANUAL_CALL);

        private Messages.DelayStartsWhen message;

        private DelayStartsWhen(Messages.DelayStartsWhen message) {
            this.message = message;
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    public enum DelayType {
        /**
         * Pairs each option with the Delay block type it selects, read back through getDelayType.
         */
        TIMEOUT(Delay.TIMEOUT, Messages.DelayType.TIMEOUT),
        MANUAL(Delay.MANUAL, Messages.DelayType.MANUAL);

        private Delay.Type delayType;
        private Messages.DelayType message;

        private DelayType(Delay.Type delayType, Messages.DelayType message) {
            this.delayType = delayType;
            this.message = message;
        }

        Delay.Type getDelayType() {
            return delayType;
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    public enum EscalatorChoicePolicy {
        /**
         * CLOSEST takes its label from the CLOSEST_QUEUE message entry, so the constant and
         * message names differ.
         */
        CLOSEST(Messages.EscalatorChoicePolicy.CLOSEST_QUEUE),
        CUSTOM(Messages.EscalatorChoicePolicy.CUSTOM);

        private Messages.EscalatorChoicePolicy message;

        EscalatorChoicePolicy(Messages.EscalatorChoicePolicy message) {
            this.message = message;
        }

        public String getMessage() {
            return message.getMessage();
        }

    }

    // Copy of exceeded queue policy enumerator
    public enum ExceededQueueLinePolicy {
        /**
         * Each constant wraps one engine ExceededQueuePolicy value; getQueuePolicy and
         * fromQueuePolicy convert between the two.
         */
        EXTEND_QUEUE_TO_THE_FREE_SPACE(AgentConstants.EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE),
        CROWD_ROUND_AT_THE_QUEUE_END(AgentConstants.EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END);

        private ExceededQueuePolicy queuePolicy;

        ExceededQueueLinePolicy(ExceededQueuePolicy queuePolicy) {
            this.queuePolicy = queuePolicy;
        }

        ExceededQueuePolicy getQueuePolicy() {
            return queuePolicy;
        }

        /**
         * Engine values with no case here throw IllegalArgumentException. A null policy fails
         * earlier, because a switch on a null enum throws NullPointerException.
         */
        static ExceededQueueLinePolicy fromQueuePolicy(ExceededQueuePolicy policy) {
            switch (policy) {
                case EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE:
                    return EXTEND_QUEUE_TO_THE_FREE_SPACE;
                case EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END:
                    return CROWD_ROUND_AT_THE_QUEUE_END;
                default:
                    throw new IllegalArgumentException();
            }
        }

    }

    /**
     * The constant names are in mixed case, so name() and valueOf use "ReachTarget" and
     * "FollowRoute" exactly as written.
     */
    public enum GoToMode {
        ReachTarget,
        FollowRoute
    }

    public enum GroupFormation {

        SWARM(Messages.GroupFormation.SWARM),
        CHAIN(Messages.GroupFormation.CHAIN),
        FRONT(Messages.GroupFormation.FRONT);

        Messages.GroupFormation message;

        private GroupFormation(Messages.GroupFormation message) {
            this.message = message;
        }

        /**
         * Creates the formation model for this formation type.
         */
        FormationModel createStrategy() {
            // Each call builds a new model object rather than returning a shared one; the default
            // branch returns null only if a constant has no case above.
            switch (this) {
                case SWARM:
                    return new SwarmFormationModel();
                case CHAIN:
                    return new ChainFormationModel();
                case FRONT:
                    return new FrontFormationModel();
                default:
                    return null;
            }
        }

        String getLabel() {
            return message.getMessage();
        }
    }

    public enum GroupingMode {
        /**
         * Labels come from Messages.AssemblyCriterion, not from a type named after this enum.
         */
        SIZE_REACHED(Messages.AssemblyCriterion.SIZE_REACHED),
        TIMEOUT(Messages.AssemblyCriterion.TIMEOUT),
        TIME_GAP(Messages.AssemblyCriterion.TIME_GAP),
        CUSTOM(Messages.AssemblyCriterion.CUSTOM);

        Messages.AssemblyCriterion message;

        private GroupingMode(Messages.AssemblyCriterion message) {
            this.message = message;
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    /**
     * This and the other enums with bare constants have no message, so no display label exists for
     * them.
     */
    public enum LocationType {
        POINT,
        LINE,
        AREA
    }

    public enum PathChoice {
        AUTO,
        CUSTOM
    }

    public enum QueueChoicePolicy {
        /**
         * Same pattern as the other labelled enums: the stored Messages entry supplies the label
         * text.
         */
        SHORTEST_QUEUE(Messages.QueueChoicePolicy.SHORTEST_QUEUE),
        CLOSEST_QUEUE(Messages.QueueChoicePolicy.CLOSEST_QUEUE),
        CUSTOM(Messages.QueueChoicePolicy.CUSTOM);

        private Messages.QueueChoicePolicy message;

        QueueChoicePolicy(Messages.QueueChoicePolicy message) {
            this.message = message;
        }

        String getLabel() {
            return message.getMessage();
        }
    }

    public enum QueueType {

        PATH_SFM,
        PATH_PM,
        AREA,
        MANUAL
    }

    /**
     * Package-private, with a single constant.
     */
    enum StartupType {

        STARTUP_CONFIGURATION
    }

    // Copy of queue service policy enumerator
    public enum ServiceChoicePolicy {
        /**
         * Each option wraps an engine ServiceQueueChoicePolicy from AgentConstants.
         */
        LONGEST_QUEUE(AgentConstants.SERVICE_QUEUE_LONGEST),
        CLOSEST_STRICT(AgentConstants.SERVICE_QUEUE_CLOSEST_STRICT),
        CLOSEST_NON_EMPTY(AgentConstants.SERVICE_QUEUE_CLOSEST_NON_EMPTY),
        CUSTOM(AgentConstants.SERVICE_QUEUE_CUSTOM);

        private ServiceQueueChoicePolicy queuePolicy;

        ServiceChoicePolicy(ServiceQueueChoicePolicy queuePolicy) {
            this.queuePolicy = queuePolicy;
        }

        ServiceQueueChoicePolicy getQueuePolicy() {
            return queuePolicy;
        }

        /**
         * Unlike the switch-based converters in this class, this one searches values() in order
         * and compares by reference. An unmatched or null policy returns null rather than
         * throwing, so callers must handle a null result.
         */
        static ServiceChoicePolicy fromQueuePolicy(ServiceQueueChoicePolicy policy) {
            for (ServiceChoicePolicy choice : values()){
                if (choice.queuePolicy == policy) {
                    return choice;
                }
            }

            return null;
        }

    }

    // Copy of queue service group mode enumerator
    public enum ServiceGroupBehaviorModeType {
        /**
         * Wraps the two engine group-behaviour modes, converted back by fromMode.
         */
        SAME_FOR_ALL_GROUPS(AgentConstants.SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS),
        DEPENDS_ON_INCOMING_GROUP(AgentConstants.SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP);

        private ServiceGroupBehaviorMode mode;

        ServiceGroupBehaviorModeType(ServiceGroupBehaviorMode mode) {
            this.mode = mode;
        }

        ServiceGroupBehaviorMode getMode() {
            return mode;
        }

        /**
         * Any other mode throws IllegalArgumentException, and a null mode throws
         * NullPointerException from the switch.
         */
        static ServiceGroupBehaviorModeType fromMode(ServiceGroupBehaviorMode mode) {
            switch (mode) {
                case SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS:
                    return SAME_FOR_ALL_GROUPS;
                case SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP:
                    return DEPENDS_ON_INCOMING_GROUP;
                default:
                    throw new IllegalArgumentException();
            }
        }

    }

    // Copy of queue service group behavior enumerator
    public enum ServiceGroupBehaviorType {
        /**
         * Each constant carries both the engine ServiceGroupBehavior and its Messages label, so
         * getBehavior and getLabel always describe the same option.
         */
        INDIVIDUAL_SERVING(AgentConstants.SERVICE_GROUP_INDIVIDUAL_SERVING, Messages.ServiceGroupBehavior.INDIVIDUAL_SERVING),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE(AgentConstants.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE, Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE),
        ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA(AgentConstants.SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA, Messages.ServiceGroupBehavior.ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA);

        private ServiceGroupBehavior behavior;
        private Messages.ServiceGroupBehavior message;

        ServiceGroupBehaviorType(ServiceGroupBehavior behavior, Messages.ServiceGroupBehavior message) {
            this.behavior = behavior;
            this.message = message;
        }

        ServiceGroupBehavior getBehavior() {
            return behavior;
        }

        /**
         * Maps all three engine behaviours back to their constants. Other values throw
         * IllegalArgumentException, and null throws NullPointerException because the switch is on
         * an enum.
         */
        static ServiceGroupBehaviorType fromBehavior(ServiceGroupBehavior behavior) {
            switch (behavior) {
                case SERVICE_GROUP_INDIVIDUAL_SERVING:
                    return INDIVIDUAL_SERVING;
                case SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE:
                    return ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_QUEUE;
                case SERVICE_GROUP_ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA:
                    return ONE_MEMBER_IS_SERVED_OTHERS_WAIT_IN_AREA;
                default:
                    throw new IllegalArgumentException();
            }
        }

        String getLabel() {
            return message.getMessage();
        }

    }

    public enum ServiceType {
        POINT,
        PASSAGE
    }

    /**
     * Bare constants with no label or engine mapping; the enum holds no logic for choosing among
     * them.
     */
    public enum StopReason {

        OBSTACLES,
        PEDS,
        NONE
    }

}
