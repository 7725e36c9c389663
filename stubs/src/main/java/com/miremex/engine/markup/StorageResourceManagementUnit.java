// Stand-in for the simulation engine (host): a unit that serves a storage's cells (a stacker
// crane, or the system of them).
package com.miremex.engine.markup;

public interface StorageResourceManagementUnit {
}
