package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;
import com.miremex.libraries.material_handling.MaterialHandlingMessages.GeneralErrorMessage;

import java.lang.reflect.Method;

/**
 * Checks the availability flags reported by the engine and, when the flags require it,
 * limits the simulation time.
 */
class SimulationLimitGuard {

  /**
   * Built together with the single instance, so every check compares against the same 300-minute
   * limit.
   */
  private final SimulationTimeLimit timeLimit = new SimulationTimeLimit();

  /**
   * Set on the first successful read and reused afterwards; stays null until a read has succeeded.
   */
  private Integer cachedFlags = null;
  private static final SimulationLimitGuard INSTANCE = new SimulationLimitGuard();

  public static SimulationLimitGuard getInstance() {
    return INSTANCE;
  }

  private SimulationLimitGuard() {
  }

  /**
   * Any one of the bits in this mask is enough to pass the availability check.
   */
  private static final int availabilityMask = 0x8024;

  /**
   * Checks the availability flags and, if they require it, the simulation time limit.
   *
   * @param engine current simulation engine
   * @throws SimulationException if the library is not available or the time limit is exceeded
   */
  void checkAvailable(Engine engine) throws SimulationException {
    int flags = readFlags(engine);
    if ((flags & availabilityMask) == 0) {
      throw new SimulationException(GeneralErrorMessage.ERROR_NOT_AVAILABLE.getLocalizedText());
    }
    // Bit 5 or bit 9 switches on the time limit; with neither set, no elapsed time is checked
    // here.
    if (((flags >> 5) & 1) == 1 || ((flags >> 9) & 1) == 1) {
      checkTimeLimit(engine, timeLimit);
    }
  }

  private void checkTimeLimit(Engine engine, TimeLimit timeLimit) throws SimulationException {
    // Elapsed model time since the start, converted to minutes to match TimeLimit.limit; 6 hours
    // of model time gives 360, which exceeds 300.
    double timePassed = engine.getTimeUnit().convertTo(engine.time() - engine.getStartTime(), AgentConstants.MINUTE);
    if (timePassed > timeLimit.limit) {
      throw new SimulationException(timeLimit.getMessage());
    }
  }

  // reads the flags once through a reflectively looked up engine method and caches them
  private static int readFlags(Engine engine) {
    Integer flags = INSTANCE.cachedFlags;
    if (flags == null) {
      Method method;
      try {
        method = Engine.class.getMethod(new PackedStringDecoder(
                new long[]{-4172015843151802758L, 6648397531817721696L, 614156773051239393L}).toString());
        // The engine value is XORed with a fixed constant, and the cached value is the XORed one.
        flags = ((Number) method.invoke(engine)).intValue() ^ 0x68435;
        INSTANCE.cachedFlags = flags;
      } catch (Throwable e) {
        // On any failure the trace is printed and nothing is cached, so the next call looks the
        // method up again.
        e.printStackTrace();
      }
    }

    return flags;
  }

  /**
   * Leaves only the last frame of each throwable in the cause chain. Throwables with an empty
   * trace are not changed. Returns the same instance.
   */
  static <T extends Throwable> T trimStackTrace(T exception) {
    for (Throwable current = exception; current != null; current = current.getCause()) {
      final StackTraceElement[] stackTrace = current.getStackTrace();
      if (stackTrace.length != 0) {
        current.setStackTrace(new StackTraceElement[]{stackTrace[stackTrace.length - 1]});
      }
    }
    return exception;
  }

  static RuntimeException wrapException(Throwable throwable) {
    // Only the message is carried over; the original throwable is not attached as a cause.
    ModelException modelException = new ModelException(throwable.getMessage());
    modelException.setSystemMessage(true);
    return modelException;
  }

  private abstract static class TimeLimit {
    final double limit; // in minutes;

    protected TimeLimit(double limit) {
      this.limit = limit;
    }

    protected abstract String getMessage();
  }

  private final static class SimulationTimeLimit extends TimeLimit {

    SimulationTimeLimit() {
      // 300 minutes, that is 5 hours of model time.
      super(300);
    }

    @Override
    protected String getMessage() {
      return GeneralErrorMessage.ERROR_PLE_SIMULATION_TIME.getLocalizedText();
    }
  }

  /**
   * This exception is thrown when the library is not available or the simulation time limit is reached
   */
  final static class SimulationException extends Exception {
    private SimulationException(String message) {
      super(message);
      // Trimmed here so that every instance carries a single frame.
      trimStackTrace(this);
    }
  }
}
