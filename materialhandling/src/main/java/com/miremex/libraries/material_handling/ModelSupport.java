/*
 * Holds two abstract serializable base types. ModelState keeps an active flag and amounts.
 * SafeDoubleEvaluator evaluates a double supplier and falls back to a default value on one narrow
 * kind of NullPointerException.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

class ModelSupport {
    abstract static class ModelState implements Serializable {
        private static final long serialVersionUID = 1L;

        boolean active;
        double amount;

        @Deprecated
        double legacyAmount;
    }

    abstract static class SafeDoubleEvaluator implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Returns the supplier's value on success. A NullPointerException is swallowed, giving
         * defValue, only when agent is null and the top stack frame's method name starts with
         * methodPrefix. Any other NullPointerException is rethrown, and other exceptions
         * propagate.
         */
        double evaluate( DoubleSupplier evaluator, String methodPrefix, double defValue, Agent agent) {
            double value = defValue;
            try {
                value = evaluator.getAsDouble();
            } catch ( NullPointerException e ) {
                // Without an agent, an NPE raised directly in the named method yields the default value
                boolean rethrow = true;
                StackTraceElement[] stackTrace = e.getStackTrace();
                if (agent == null && stackTrace.length != 0) {
                    StackTraceElement trace = stackTrace[ 0 ];
                    if (trace.getMethodName().startsWith(methodPrefix)) {
                        rethrow = false;
                    }
                }
                if ( rethrow ) {
                    throw e;
                }
            }
            return value;
        }
    }
}
