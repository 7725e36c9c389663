// Stand-in for the simulation engine (host): LoggingType.
package com.miremex.engine.database;

public enum LoggingType {
    LOGGING, LOGGING_FLOWCHART_ENTRIES, LOGGING_FLOWCHART_PROCESS_STATES, LOGGING_FLUID_STATISTICS, LOGGING_AGENT_MOVEMENT;

    /** Whether the model logs this kind of entries; the stand-in has no model database, so none. */
    public boolean isLoggingOn(com.miremex.engine.Engine engine) {
        return false;
    }
}
