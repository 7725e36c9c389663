// Stand-in for the simulation engine (host): writes log entries to the model database.
package com.miremex.engine.database;

import com.miremex.engine.Agent;

import java.util.function.Supplier;

public class UtilitiesDatabase {
    /** The stand-in has no model database, so no entry is made or written. */
    public static void logIfNeeded(Agent agent, LoggingType type, Supplier<?> entry) {
    }
}
