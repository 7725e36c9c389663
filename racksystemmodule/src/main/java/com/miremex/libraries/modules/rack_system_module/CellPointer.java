/*
 * Mutable, serializable address of one cell: a SlotPointer for storage, rack, bay and shelf, plus
 * a depth index that starts at -1. Every location getter and setter except those for depth
 * delegates to the owned slot. Both constructors create that slot, so it is not null after
 * construction. clone copies through set, equality compares slot contents with equals and depth by
 * value, and isValid extends the slot check with a range check on depth.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.markup.Storage;

import java.io.Serializable;

public class CellPointer implements Serializable {

  /**
   * set updates this slot in place through slot.set instead of replacing the reference, so a slot
   * obtained earlier from slot() stays the one in use.
   */
  private SlotPointer slot;
  private int depth = -1;
  private static final long serialVersionUID = 1L;

  public CellPointer() {
    slot = new SlotPointer();
  }

  CellPointer(Storage storage, int unit, int bay, int level, int depth) {
    slot = new SlotPointer(storage, unit, bay, level);
    this.depth = depth;
  }

  public void set(CellPointer other) {
    slot.set(other.slot());
    this.depth = other.depth;
  }

  /**
   * Depth is left unchanged; only the slot receives the bay pointer.
   */
  public void set(BayPointer other) {
    slot.set(other);
  }

  public void set(SlotPointer other) {
    slot.set(other);
  }

  public Storage getStorage() {
    return slot.getStorage();
  }

  public int getLevel() {
    return slot.getLevel();
  }

  public int getUnit() {
    return slot.getUnit();
  }

  public int getBay() {
    return slot.getBay();
  }

  public int getDepth() {
    return depth;
  }

  public void setStorage(Storage storage) {
    slot.setStorage(storage);
  }

  public void setLevel(int level) {
    slot.setLevel(level);
  }

  public void setUnit(int unit) {
    slot.setUnit(unit);
  }

  public void setBay(int bay) {
    slot.setBay(bay);
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * Returns the live slot, not a copy, so changes made through it alter this cell.
   */
  public SlotPointer slot() {
    return slot;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Cell: [").append("Storage: ").append(getStorage().getName()).append(", Rack: ")
        .append(getUnit()).append(", Bay: ").append(getBay()).append(", Shelf: ").append(getLevel())
        .append(", Depth: ").append(depth).append("]");
    return sb.toString();
  }

  @Override
  public CellPointer clone() {
    CellPointer clone = new CellPointer();
    clone.set(this);
    return clone;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    CellPointer other = (CellPointer) obj;
    if (!other.slot.equals(slot)) return false;
    if (other.depth != this.depth) return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((slot == null) ? 0 : slot.hashCode());
    result = prime * result + Integer.hashCode(depth);
    return result;
  }

  public boolean isValid() {
    return isValid(slot.getStorage(), slot.getUnit(), slot.getBay(), slot.getLevel(), depth);
  }  

  public static boolean isValid(Storage storage, int unit, int bay, int shelf, int cell) {
    // Depth is zero-based within a slot. With 3 cells per slot, depths 0, 1 and 2 pass and depth 3
    // fails. The depth check runs only if the slot part is valid.
    if (!SlotPointer.isValid(storage, unit, bay, shelf) || cell < 0 || cell >= storage.getNumberOfCellsPerSlot()) {
      return false;
    }
    return true;
  }

}
