/*
 * Records a rack reservation at bay, slot or cell granularity, storing it in one CellPointer
 * together with a Type fixed by the constructor used. Getters return clones, and a getter finer
 * than the reserved level returns null.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.markup.Storage;

import java.io.Serializable;

public class RackReservation implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        BAY, SLOT, CELL
    }

    private Type type;
    /**
     * Holds the reserved position; for BAY and SLOT reservations only its coarser parts are read.
     */
    CellPointer cellPointer = new CellPointer();

    public RackReservation(BayPointer bay) {
        this.type = Type.BAY;
        this.cellPointer.set(bay);
    }

    public RackReservation(SlotPointer slot) {
        this.type = Type.SLOT;
        this.cellPointer.set(slot);
    }

    public RackReservation(CellPointer cell) {
        this.type = Type.CELL;
        this.cellPointer.set(cell);
    }

    /**
     * Available for every type, since each reservation includes a bay.
     */
    public BayPointer getReservedBay() {
        return cellPointer.slot().bay().clone();
    }

    public SlotPointer getReservedSlot() {
        if (type == Type.BAY)
            return null;

        return cellPointer.slot().clone();
    }

    public CellPointer getReservedCell() {
        if (type == Type.BAY || type == Type.SLOT)
            return null;

        return cellPointer.clone();
    }

    public Type getType() {
        return type;
    }

    public Storage getStorage() {
        return cellPointer.getStorage();
    }

    public int getUnit() {
        return cellPointer.getUnit();
    }

    public String toUserFriendlyString() {
        switch (type) {
        case BAY:
            return getReservedBay().toString();
        case SLOT:
            return getReservedSlot().toString();
        case CELL:
            return getReservedCell().toString();
        }
        return "Empty reservation";
    }
}
