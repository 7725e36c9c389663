// Stand-in for the simulation engine (host): IMaintenanceableMarkup.
package com.miremex.engine.markup;

public interface IMaintenanceableMarkup {
    /** The library-side proxy through which downtime handlers reach this markup's usage state. */
    Object getPMLProxy();

    String getName();
}
