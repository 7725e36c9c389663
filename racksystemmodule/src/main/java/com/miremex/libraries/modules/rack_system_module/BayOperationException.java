/*
 * Unchecked exception holding the bay it concerns; highlightBay passes that bay to
 * RackModuleHelper.highlightBay.
 */
package com.miremex.libraries.modules.rack_system_module;

public class BayOperationException extends RuntimeException {

  private BayPointer bay;

  BayOperationException(String message, BayPointer bay) {
    super(message);
    this.bay = bay;
  }

  public BayPointer getBay() {
    return bay;
  }

  public void highlightBay() {
    RackModuleHelper.highlightBay(bay);
  }
}
