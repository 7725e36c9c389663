// Stand-in for the simulation engine (host): the state a storage resource management unit reports
// to its system (the library's unit states are these).
package com.miremex.engine.markup;

public interface StorageResourceManagementUnitState {
}
