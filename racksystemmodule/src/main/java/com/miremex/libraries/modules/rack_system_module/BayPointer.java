/*
 * Mutable, serializable address of one bay: a storage plus a rack (unit) index and a bay index.
 * Pointers get their values from the package constructor, the setters, or set(other), which copies
 * all three fields; clone builds a fresh pointer and fills it through set. Equality needs the same
 * storage object and equal indices, and hashCode mixes the same three fields. isValid checks both
 * indices against the storage's rack and bay counts.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.markup.Storage;

import java.io.Serializable;

public class BayPointer implements Serializable {

  private Storage storage;
  /**
   * Both indices start at -1, and isValid rejects any negative value, so a pointer from the
   * no-argument constructor is invalid until it is filled in.
   */
  private int unit = -1;
  private int bay = -1;
  private static final long serialVersionUID = 1L;

  public BayPointer() {
  }

  BayPointer(Storage storage, int unit, int bay) {
    this.storage = storage;
    this.bay = bay;
    this.unit = unit;
  }

  public Storage getStorage() {
    return storage;
  }

  public int getUnit() {
    return unit;
  }

  public int getBay() {
    return bay;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  public void setUnit(int unit) {
    this.unit = unit;
  }

  public void setBay(int bay) {
    this.bay = bay;
  }

  public void set(BayPointer other) {
    this.storage = other.storage;
    this.unit = other.unit;
    this.bay = other.bay;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Bay: [").append("Storage: ").append(getStorage().getName()).append(", Rack: ").append(getUnit()).append(", Bay: ").append(getBay()).append("]");
    return sb.toString();
  }

  @Override
  public BayPointer clone() {
    BayPointer clone = new BayPointer();
    clone.set(this);
    return clone;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    BayPointer other = (BayPointer) obj;
    if (other.bay != this.bay) return false;
    if (other.unit != this.unit) return false;
    // Storage is compared by reference, so two pointers match only when they name the very same
    // Storage instance.
    if (other.storage != this.storage) return false;      
    return true;
  }

  @Override 
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((storage == null) ? 0 : storage.hashCode());
    result = prime * result + Integer.hashCode(unit);
    result = prime * result + Integer.hashCode(bay);
    return result;
  }

  public boolean isValid() {
    return isValid(storage, unit, bay);
  }

  /**
   * Both indices are zero-based. With 4 racks and 6 bays, units 0 to 3 and bays 0 to 5 pass, while
   * unit 4 or bay -1 fails. A null storage fails before any count is read.
   */
  public static boolean isValid(Storage storage, int unit, int bay) {
    if ((storage == null) ||
        (unit < 0) || (unit >= storage.getNumberOfRacks()) ||
        (bay < 0) || (bay >= storage.getNumberOfBays())) {
      return false;
    }
    return true;
  }

}
