/*
 * Holds the rail blocks of one group and remembers the RailSettings block among them, which other
 * code uses to reach the engine. Both fields are transient and marked for custom serialization. A
 * RailSettings block added later replaces the remembered one, but both stay in the list.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

final class RailBlockGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization private transient RailSettings settings;
    @MireMexCustomSerialization private transient List<RailBlock_xjal> blocks = new ArrayList<RailBlock_xjal>();

    RailSettings getSettings() {
        return settings;
    }

    List<RailBlock_xjal> getBlocks() {
        return blocks;
    }

    void addBlock(RailBlock_xjal block) {
        // A RailSettings block is both remembered and listed, so getBlocks includes it.
        if (block instanceof RailSettings) {
            this.settings = (RailSettings) block;
        }
        blocks.add(block);
    }

    void removeBlock(RailBlock_xjal block) {
        // Compared by identity, so removing another block leaves the settings in place;
        // List.remove drops only the first equal entry.
        if (this.settings == block) {
            this.settings = null;
        }
        blocks.remove(block);
    }

}
