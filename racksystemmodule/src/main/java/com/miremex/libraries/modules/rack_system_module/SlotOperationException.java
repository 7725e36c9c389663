/*
 * Runtime exception that keeps the slot an operation failed on, so that callers can highlight it
 * through RackModuleHelper.
 */
package com.miremex.libraries.modules.rack_system_module;

public class SlotOperationException extends RuntimeException {
    private SlotPointer slot;

    SlotOperationException(String s, SlotPointer slot) {
        super(s);
        this.slot = slot;
    }

    public SlotPointer getSlot() {
        return slot;
    }

    public void highlightSlot() {
        RackModuleHelper.highlightSlot(slot);
    }
}
