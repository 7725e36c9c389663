// Stand-in for the simulation engine (host): LoggingType.
package com.miremex.engine.database;

public enum LoggingType {
    LOGGING, LOGGING_FLOWCHART_ENTRIES, LOGGING_FLOWCHART_PROCESS_STATES, LOGGING_FLUID_STATISTICS
}
