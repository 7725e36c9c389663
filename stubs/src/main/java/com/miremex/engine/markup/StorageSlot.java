// Stand-in for the simulation engine (host): one slot (a rack's bay at one shelf) of a storage.
package com.miremex.engine.markup;

public interface StorageSlot {
    int getRack();

    int getShelf();
}
