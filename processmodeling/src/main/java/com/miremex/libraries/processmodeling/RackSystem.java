/*
 * Holds the draw mode that this system's pallet racks use to place stored agents. The enum's
 * offsets put an agent in the middle of its cell along the rack and in the middle of one deep slot
 * across it.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.markup.PalletRack;

/**
 * Rack system block: groups pallet racks (their {@link RackDescriptor_xjal}s) and tells them how
 * stored agents are drawn and whether statistics are collected.
 */
public abstract class RackSystem extends DEBlock {

    /**
     * How stored agents are shown in the racks.
     */
    public enum DrawMode {
        /** Agents are placed at the centre of their cell slot. */
        DRAW_AGENTS,
        /** Agents are hidden; the rack only marks occupied cells. */
        DRAW_INDICATION_ONLY;

        /** Offset along the position: the middle of the cell. */
        double getInCellOffset(PalletRack rack) {
            return rack.getCellWidth() / 2;
        }

        /** Depth inside a deep slot: the middle of the slot. */
        double getInCellDepth(PalletRack rack, int row, int deepPosition) {
            // The rack depth is divided evenly over its deep positions and then halved, which
            // gives the middle of one slot.
            return rack.getDepth() / rack.numberOfDeepPositions() / 2;
        }
    }

    public static final DrawMode DRAW_DEFAULT = DrawMode.DRAW_AGENTS;

    public DrawMode drawMode = DRAW_DEFAULT;
}
