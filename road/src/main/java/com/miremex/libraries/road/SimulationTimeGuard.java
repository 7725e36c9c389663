package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;
import com.miremex.engine.TimeUnits;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stops the simulation with an exception once the allowed simulation time is reached.
 */
final class SimulationTimeGuard {

    /**
     * Flags for which a time check is needed at all.
     */
    private static final int CHECK_MASK = 0x822E;

    /**
     * Constant for floating point values comparison
     */
    static final double EPSILON = 1e-6;

    /**
     * Allowed simulation time limit in minutes.
     */
    private final TimeLimit simulationTimeLimit = new TimeLimit(60) {
        @Override
        String getMessageKey() {
            return MessageKeys.MessageKey.PLE_SIMULATION_TIME.getText();
        }
    };

    /**
     * Allowed advanced simulation time limit in minutes.
     */
    private final TimeLimit advancedTimeLimit = new TimeLimit(60) {

        @Override
        String getMessageKey() {
            return MessageKeys.MessageKey.ADVANCED_SIMULATION_TIME.getText();
        }
    };

    /**
     * A single shared instance holds the flag cache.
     */
    static final SimulationTimeGuard INSTANCE = new SimulationTimeGuard();

    /**
     * Weak keys drop a cached entry once its configuration is no longer referenced elsewhere.
     */
    private final Map<CarStartupConf, Integer> flagCache = new WeakHashMap<>();

    private SimulationTimeGuard() {
    }

    /**
     * Schedules a simulation time check if the engine flags require one.
     */
    void check(final CarStartupConf conf, final Agent agent) {
        // If no mask bit is set, nothing is scheduled. Bit 2 takes precedence over bit 32, and
        // other mask bits pass this test but schedule nothing. Every call schedules another event.
        final int flags = computeFlags(agent.getEngine(), conf);

        if ((flags & CHECK_MASK) == 0) return;

        if ((flags & 2) == 2) scheduleCheck(conf, agent, advancedTimeLimit);
        else if ((flags & 32) == 32) scheduleCheck(conf, agent, simulationTimeLimit);
    }

    /**
     * Schedules the limit check at the moment the limit is reached.
     */
    private void scheduleCheck(final CarStartupConf conf, final Agent agent, final TimeLimit limit) {
        // The delay is limitMinutes in minutes. checkLimit then measures elapsed time again from
        // the engine start time before throwing.
        new DynamicEvent(agent, limit.limitMinutes, TimeUnits.MINUTE, false) {
            @Override
            public void execute() {
                super.execute();
                limit.checkLimit(agent);
            }
        };
    }

    /**
     * Reads the engine flags for the given configuration, caching them per configuration.
     */
    private static int computeFlags(final Engine engine, final CarStartupConf conf) {
        // A failed lookup is printed and not cached, so the next call retries. The null result
        // throws NullPointerException when it is unboxed on return.
        Integer flags = INSTANCE.flagCache.get(conf);
        if (flags == null) {
            try {
                flags = ((Number) Engine.class.getMethod(
                        new EncodedStringDecoder(new long[]{-4172015843151802758L, 6648397531817721696L, 614156773051239393L}).toString())
                        .invoke(engine)).intValue();
                // The cache stores the value after this XOR.
                flags ^= 0x68435;
                INSTANCE.flagCache.put(conf, flags);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return flags;
    }

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static <T extends Throwable> T trimStackTrace(final T t) {
        Throwable current = t;
        while (current != null) {
            final StackTraceElement[] stackTrace = current.getStackTrace();
            if (stackTrace.length != 0) current.setStackTrace(new StackTraceElement[]{stackTrace[stackTrace.length - 1]});
            current = current.getCause();
        }
        return t;
    }

    /**
     * Base class which uses a template method to implement a concrete check by a predefined details.
     */
    private abstract class TimeLimit {

        private final double limitMinutes;

        private TimeLimit(final double limitMinutes) {
            this.limitMinutes = limitMinutes;
        }

        /**
         * Performs limit check and throws ModelException in case limit exceeded.
         */
        private void checkLimit(final Agent agent) throws TimeLimitException {
            final TimeUnits tu = agent.getEngine().getTimeUnit();

            // Elapsed model minutes are the current time minus the start time converted from model
            // units. EPSILON lets an event landing on the limit with rounding still throw.
            // Example: limit 60 throws at 59.9999995.
            if (agent.time(AgentConstants.MINUTE) - tu.convertTo(agent.getEngine().getStartTime(), AgentConstants.MINUTE) >= limitMinutes - EPSILON)
                throw new TimeLimitException(getMessageKey());
        }

        /**
         * @return message of the exception thrown when the limit is reached
         */
        abstract String getMessageKey();

    }

    /**
     * Exception to be thrown in case simulation time limit reached.
     */
    private static final class TimeLimitException extends ModelException {

        private TimeLimitException(final String s) {
            super(s);
            // The stack is trimmed as soon as the exception is constructed.
            trimStackTrace(this);
            setSystemMessage(true);
        }
    }
}
