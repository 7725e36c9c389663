// Stand-in for the simulation engine (host): IMaintenanceable.
package com.miremex.engine;

public interface IMaintenanceable {
}
