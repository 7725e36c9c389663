// Stand-in for the simulation engine (host): the state of one storage cell.
package com.miremex.engine.markup;

public enum StorageCellState {
    FREE, RESERVED, OCCUPIED
}
