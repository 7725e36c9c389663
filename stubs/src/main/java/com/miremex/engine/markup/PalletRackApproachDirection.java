// Stand-in for the simulation engine (host): PalletRackApproachDirection.
package com.miremex.engine.markup;

public enum PalletRackApproachDirection {
    APPROACH_FROM_LEFT_AISLE, APPROACH_FROM_RIGHT_AISLE, APPROACH_FROM_BOTH_AISLES
}
