// Stand-in for the simulation engine (host): PalletRackType.
package com.miremex.engine.markup;

/** Layout of a pallet rack: how many rack rows and how many aisles serve them. */
public enum PalletRackType {
    ONE_RACK_ONE_AISLE(1, 1),
    TWO_RACKS_ONE_AISLE(2, 1),
    ONE_RACK_TWO_AISLES(1, 2);

    private final int rows, aisles;

    PalletRackType(int rows, int aisles) {
        this.rows = rows;
        this.aisles = aisles;
    }

    public int numberOfRows() {
        return rows;
    }

    public int numberOfAisles() {
        return aisles;
    }
}
