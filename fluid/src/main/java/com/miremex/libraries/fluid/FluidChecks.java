/*
 * Gates model execution on a flags value read reflectively from the Engine. checkEngine gets the
 * flags through lookupFlags and rejects the engine when no KEY bit is set. It then picks one timed
 * limit by the first set bit among 1, 5 and 9 and compares the elapsed model minutes with it.
 * Failures surface as ModelLimitException with a one-frame stack trace, and toModelException
 * rewraps any throwable's message as a system ModelException.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;

import java.lang.reflect.Method;

final class FluidChecks {

    private static final int KEY = 33326;
    /**
     * Holds a PriorityLimit, which checkEngine applies when bit 5 is set.
     */
    private final PriorityLimit neutralLimit = new PriorityLimit();
    /**
     * Holds a NeutralLimit, which checkEngine applies when bit 9 is set.
     */
    private final NeutralLimit priorityLimit = new NeutralLimit();
    private final ProportionalLimit proportionalLimit = new ProportionalLimit();
    /**
     * Null until the first successful lookupFlags call, and shared through INSTANCE.
     */
    private Integer cachedFlags = null;

    private static final FluidChecks INSTANCE = new FluidChecks();

    public static FluidChecks getInstance() {
        return INSTANCE;
    }

    private FluidChecks() {
    }

    void checkEngine(Engine engine) throws ModelLimitException {
        final int flags = lookupFlags(engine);
        // When no bit of KEY is set, the feature counts as absent and no other check runs.
        if ((flags & KEY) == 0) {
            throw new ModelLimitException(Messages.get(Messages.FEATURE_MISSING));
        }
        // Bits are tested in the order 1, 5, 9, and only the first set one applies; with none set,
        // no time limit is checked.
        if (((flags >> 1) & 1) == 1) {
            checkLimit(engine, proportionalLimit);
        } else if (((flags >> 5) & 1) == 1) {
            checkLimit(engine, neutralLimit);
        } else if (((flags >> 9) & 1) == 1) {
            checkLimit(engine, priorityLimit);
        }
    }

    private void checkLimit(Engine engine, TimedLimit limit) throws ModelLimitException {
        // Elapsed model time since the engine's start, converted from the engine's time unit to
        // minutes; for example, 5400 seconds gives 90, which exceeds the 60-minute limit and
        // throws.
        double minutes = engine.getTimeUnit().convertTo(engine.time() - engine.getStartTime(), AgentConstants.MINUTE);
        if (minutes > limit.limitMinutes) {
            throw new ModelLimitException(limit.message());
        }
    }

    private static int lookupFlags(Engine engine) {
        Integer flags = INSTANCE.cachedFlags;
        if (flags == null) {
            try {
                final Method m = Engine.class.getMethod(
                        new PackedText(new long[]{-4172015843151802758L,  6648397531817721696L,  614156773051239393L}).toString()
                );
                // The reflective result is XORed with a fixed constant and stored, so later calls
                // skip reflection; on any failure the trace is printed and nothing is cached, so
                // the next call tries again.
                flags = ((Number) m.invoke(engine)).intValue() ^ 0x68435;
                INSTANCE.cachedFlags = flags;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return flags;
    }

    /**
     * Cuts every throwable in the cause chain down to its last stack frame and leaves empty traces
     * as they are; for example, a 12-frame trace becomes one frame. It returns the same object so
     * it can be used inline.
     */
    static <T extends Throwable> T trimStackTrace(T th) {
        Throwable cause = th;
        while (cause != null) {
            final StackTraceElement[] trace = cause.getStackTrace();
            if (trace.length != 0) {
                cause.setStackTrace(new StackTraceElement[]{trace[trace.length-1]});
            }
            cause = cause.getCause();
        }
        return th;
    }

    static RuntimeException toModelException(Throwable th) {
        // Only the message is carried over; the original throwable is not attached as a cause.
        final ModelException exception = new ModelException(th.getMessage());
        exception.setSystemMessage(true);
        return exception;
    }

    static final class ModelLimitException extends Exception {
        private ModelLimitException(String message) {
            super(message);
            // The trace is trimmed at construction, so it keeps only the bottom frame of the place
            // where the exception was created.
            trimStackTrace(this);
        }
    }

    private static final class NeutralLimit extends TimedLimit {
        NeutralLimit() {
            super(60.0);
        }
        @Override
        protected String message() {
            return Messages.get(Messages.NEUTRAL_TIME_LIMIT);
        }
    }

    private static final class ProportionalLimit extends TimedLimit {
        ProportionalLimit() {
            super(60.0);
        }
        @Override
        protected String message() {
            return Messages.get(Messages.PROPORTIONAL_TIME_LIMIT);
        }
    }

    private static final class PriorityLimit extends TimedLimit {
        PriorityLimit() {
            super(60.0);
        }
        @Override
        protected String message() {
            return Messages.get(Messages.PRIORITY_TIME_LIMIT);
        }
    }

    private abstract static class TimedLimit {
        /**
         * All three subclasses set 60 minutes, and each supplies its own message.
         */
        final double limitMinutes;
        protected TimedLimit(double limitMinutes) {
            this.limitMinutes = limitMinutes;
        }
        protected abstract String message();
    }
}
