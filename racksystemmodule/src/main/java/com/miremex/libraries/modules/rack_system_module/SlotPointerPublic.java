/*
 * Exposes a slot pointer as the engine's StorageSlot, mapping shelf to level and rack to unit;
 * only this package can construct one.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageSlot;

public class SlotPointerPublic extends SlotPointer implements StorageSlot {
    private static final long serialVersionUID = 1L;

    SlotPointerPublic(Storage storage, int unit, int bay, int shelf) {
        super(storage, unit, bay, shelf);
    }

    public int getShelf() {
        return getLevel();
    }

    public int getRack() {
        return getUnit();
    }
}
