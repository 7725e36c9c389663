/*
 * Addresses one shelf level inside a bay by wrapping a BayPointer (storage, unit, bay) and adding
 * a level index. Getters and setters forward to the wrapped pointer. set copies values into the
 * owned BayPointer and never replaces the reference, and clone builds a fresh pointer through set.
 * equals and hashCode combine the bay pointer and the level, and isValid checks the bay and then
 * the level range.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.markup.Storage;

import java.io.Serializable;

public class SlotPointer implements Serializable {
    private BayPointer bayPointer;

    /**
     * -1 means no level is set, and isValid rejects it.
     */
    private int level = -1;

    private static final long serialVersionUID = 1L;

    public SlotPointer() {
        bayPointer = new BayPointer();
    }

    public SlotPointer(Storage storage, int unit, int bay, int level) {
        this.bayPointer = new BayPointer(storage, unit, bay);
        this.level = level;
    }

    public Storage getStorage() {
        return bayPointer.getStorage();
    }

    public int getLevel() {
        return level;
    }

    public int getUnit() {
        return bayPointer.getUnit();
    }

    public int getBay() {
        return bayPointer.getBay();
    }

    public void setStorage(Storage storage) {
        bayPointer.setStorage(storage);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUnit(int unit) {
        bayPointer.setUnit(unit);
    }

    public void setBay(int bay) {
        bayPointer.setBay(bay);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Slot: ");
        sb.append("[");
        // Units are printed as Rack and levels as Shelf.
        sb.append("Storage: ").append(getStorage().getName());
        sb.append(", Rack: ").append(getUnit());
        sb.append(", Bay: ").append(getBay());
        sb.append(", Shelf: ").append(getLevel());
        sb.append("]");
        return sb.toString();
    }

    public void set(BayPointer bayPointer) {
        // Delegates to the owned BayPointer instead of storing the argument's reference.
        this.bayPointer.set(bayPointer);
    }

    public void set(SlotPointer slotPointer) {
        // Goes through the source's bay() so that only its bay fields reach this object's own
        // BayPointer; the level is copied directly.
        this.set(slotPointer.bay());
        this.level = slotPointer.level;
    }

    /**
     * Returns the owned BayPointer itself, so changes made through it alter this slot.
     */
    public BayPointer bay() {
        return bayPointer;
    }

    /**
     * Builds a new pointer and fills it through set rather than Object.clone, so the copy gets its
     * own BayPointer.
     */
    public SlotPointer clone() {
        SlotPointer sp = new SlotPointer();
        sp.set(this);
        return sp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so a SlotPointerPublic never equals a plain SlotPointer with
        // the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SlotPointer other = (SlotPointer) obj;
        if (!other.bayPointer.equals(bayPointer)) {
            return false;
        }
        if (other.level != level) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bayPointer == null) ? 0 : bayPointer.hashCode());
        result = prime * result + ((Integer) level).hashCode();
        return result;
    }

    public boolean isValid() {
        if (!bayPointer.isValid()) {
            return false;
        }
        // The level must lie in [0, shelf count): with 5 shelves, levels 0 to 4 pass and -1 or 5
        // fail.
        if (level < 0 || level >= getStorage().getNumberOfShelves())
            return false;
        return true;
    }

    public static boolean isValid(Storage storage, int Unit, int bay, int level) {
        if (!BayPointer.isValid(storage, Unit, bay)) {
            return false;
        }
        if (level < 0 || level >= storage.getNumberOfShelves())
            return false;
        return true;
    }
}
