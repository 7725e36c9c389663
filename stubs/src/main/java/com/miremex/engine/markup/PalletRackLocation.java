// Stand-in for the simulation engine (host): PalletRackLocation.
package com.miremex.engine.markup;

import java.io.Serializable;

public class PalletRackLocation implements Serializable {
    public int row, position, level;

    public PalletRackLocation(int row, int position, int level) {
        this.row = row;
        this.position = position;
        this.level = level;
    }

    public PalletRackLocation(PalletRackLocation other) {
        this(other.row, other.position, other.level);
    }
}
