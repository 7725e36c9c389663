/*
 * Gives example models a shared base: typed lookup of string parameters with defaults, a stop time
 * read from them, a hook for a run that ended by an exception, and a stack search along the cause
 * chain to tell which class threw. Launcher builds the subclass, reads stopTime, runs the engine,
 * hands any run exception to runEndedBy and then calls report.
 */
package com.miremex.examples;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;

import java.io.PrintStream;
import java.util.Map;

/**
 * Root agent of an example model: it takes its parameters from the command line (key=value), builds
 * and connects one library's blocks, and reports what they did after the run.
 */
public abstract class ExampleModel extends Agent {
    private final Map<String, String> parameters;

    protected ExampleModel(Engine engine, Map<String, String> parameters) {
        super(engine, null, null);
        this.parameters = parameters;
    }

    /**
     * The overload is picked by the default's type. parameter("n", 5) parses an int and rejects
     * "5.0" with NumberFormatException, while parameter("n", 5.0) accepts both.
     */
    protected double parameter(String name, double defaultValue) {
        String value = parameters.get(name);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    protected int parameter(String name, int defaultValue) {
        String value = parameters.get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    protected String parameter(String name, String defaultValue) {
        return parameters.getOrDefault(name, defaultValue);
    }

    /** Model time at which the run stops. */
    public double stopTime() {
        return parameter("stopTime", 100.0);
    }

    /**
     * Called when an event of the run threw, which ends the run (a library's licence check refuses
     * on the stand-in engine); the report follows. By default the exception goes on to the caller.
     */
    public void runEndedBy(RuntimeException e) {
        // Rethrowing by default means Launcher.run neither prints its stop line nor calls report.
        throw e;
    }

    /**
     * Whether a library's check (its class, by name: the checks are not public) refused: the class
     * stands in the stack of the exception or of one of its causes.
     */
    protected static boolean thrownBy(Throwable e, String checkClass) {
        // Follows getCause down the chain and checks every frame of each throwable; a match
        // anywhere returns true.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(checkClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Prints what the blocks computed. */
    public abstract void report(PrintStream out);
}
