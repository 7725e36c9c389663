/*
 * Singleton check run before library features. It reads an integer of flags from the engine
 * through a reflectively invoked method and caches it. It refuses when none of the masked bits is
 * set, and when either of two other bits is set it also enforces a 60-minute limit on simulated
 * time. LicenseException keeps one stack frame per cause, and wrapAsModelException turns a failure
 * into a system ModelException.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;

class LicenseGuard {

    private final SimulationTimeLimit timeLimit = new SimulationTimeLimit();

    /**
     * Null until the first successful read. A failed read leaves it null, so the next call tries
     * again.
     */
    private Integer cachedFlags = null;

    /**
     * checks license and throws exceptions if extra control is needed - now it's only time limit
     * @throws LicenseException if the feature is not available or the time limit is exceeded
     */
    void checkLicense(final Engine engine) throws LicenseException {
        final int flags = computeFlags(engine);
        if ((flags & 33326) == 0) {
            throw new LicenseException(MaterialHandlingMessages.GeneralErrorMessage.ERROR_NOT_AVAILABLE.getLocalizedText());
        }

        // Bit 5 or bit 9 of the flags turns on the simulated-time limit.
        if ((flags >> 5 & 1) == 1 || (flags >> 9 & 1) == 1) {
            checkTimeLimit(engine, timeLimit);
        }
    }

    private void checkTimeLimit(Engine engine, TimeLimit timeLimit) throws LicenseException {
        // Elapsed model time since start, converted from the engine's time unit to minutes.
        double elapsedRls = engine.time() - engine.getStartTime();
        double elapsedMin = engine.getTimeUnit().convertTo(elapsedRls, AgentConstants.MINUTE);

        if (elapsedMin > timeLimit.limitMinutes) {
            throw new LicenseException(timeLimit.getErrorMessage());
        }
    }

    /**
     * The method name comes from StringDecoder, and the value it returns is XORed with a fixed
     * constant before caching. Reflection failures are printed, and null is returned.
     */
    private static int computeFlags(final Engine engine) {
        Integer flags = INSTANCE.cachedFlags;
        if (flags == null) {
            try {
                flags = ((Number) Engine.class
                    .getMethod(new StringDecoder(new long[] {-4172015843151802758L, 6648397531817721696L, 614156773051239393L}).toString()).invoke(engine)).intValue() ^ 0x68435;
                INSTANCE.cachedFlags = flags;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return flags;
    }

    /**
     * Keeps only the last stack element, the outermost frame, of each throwable along the cause
     * chain.
     */
    static <T extends Throwable> T trimStackTrace(T e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            final StackTraceElement[] stackTrace = t.getStackTrace();
            if (stackTrace.length != 0) {
                t.setStackTrace(new StackTraceElement[] {stackTrace[stackTrace.length - 1]});
            }
        }
        return e;
    }

    /**
     * Only the message is carried over; the original throwable is not attached as a cause.
     */
    static RuntimeException wrapAsModelException(final Throwable t) {
        final ModelException exception = new ModelException(t.getMessage());
        exception.setSystemMessage(true);
        return exception;
    }


    private static final class SimulationTimeLimit extends TimeLimit {
        /**
         * Time limit for the ERROR_PLE_SIMULATION_TIME error
         */
        SimulationTimeLimit() {
            super(60.0);
        }

        @Override
        protected String getErrorMessage() {
            return MaterialHandlingMessages.GeneralErrorMessage.ERROR_PLE_SIMULATION_TIME.getLocalizedText();
        }
    }

    private static abstract class TimeLimit {
        final double limitMinutes;

        protected TimeLimit(double limitMinutes) {
            this.limitMinutes = limitMinutes;
        }

        protected abstract String getErrorMessage();
    }

    public static LicenseGuard getInstance() {
        return INSTANCE;
    }

    private LicenseGuard() {
    }

    private static final int checkMask = 33326;
    private static final LicenseGuard INSTANCE = new LicenseGuard();

    static final class LicenseException extends Exception {
        private LicenseException(String message) {
            super(message);
            trimStackTrace(this);
        }
    }
}
