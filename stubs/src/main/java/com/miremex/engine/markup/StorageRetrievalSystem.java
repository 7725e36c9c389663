// Stand-in for the simulation engine (host): a system that stores into and retrieves from a
// storage's cells.
package com.miremex.engine.markup;

public interface StorageRetrievalSystem {
    /** The storage the system serves. */
    Storage getStorage();
}
