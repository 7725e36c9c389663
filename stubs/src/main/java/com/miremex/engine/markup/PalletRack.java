// Stand-in for the simulation engine (host): PalletRack.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

public class PalletRack extends MarkupShape {
    private final PalletRackType type;
    private final int positions, levels, deepPositions;
    private final double cellWidth, depth, aisleWidth, levelHeight;
    private Network network;

    /**
     * A rack from (x, y, z), in pixels: positions run along x ({@code cellWidth} each), the first
     * rack row lies from y to y + depth, then the aisle, then the second row (if any); levels go up
     * by {@code levelHeight}; each cell holds {@code deepPositions} slots one behind the other.
     */
    public PalletRack(PalletRackType type, double x, double y, double z, int positions, int levels, int deepPositions,
                      double cellWidth, double depth, double aisleWidth, double levelHeight) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.positions = positions;
        this.levels = levels;
        this.deepPositions = deepPositions;
        this.cellWidth = cellWidth;
        this.depth = depth;
        this.aisleWidth = aisleWidth;
        this.levelHeight = levelHeight;
    }

    public PalletRackType getType() {
        return type;
    }

    public int numberOfPositions() {
        return positions;
    }

    public int numberOfLevels() {
        return levels;
    }

    public int numberOfDeepPositions() {
        return deepPositions;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getDepth() {
        return depth;
    }

    public double getLevelHeight() {
        return levelHeight;
    }

    /** Number of cells slots: rows x positions x levels x deep positions. */
    public int capacity() {
        return type.numberOfRows() * positions * levels * deepPositions;
    }

    public Network getNetwork() {
        return network;
    }

    /** The network whose aisle the rack stands at. */
    public void setNetwork(Network network) {
        this.network = network;
    }

    /** Joins the block that keeps the rack's contents; the stand-in keeps no link back. */
    public void setConnectedSystem_xjal(Object system) {
    }

    /** Marks a cell slot as occupied or free on the rack's drawing; the stand-in draws nothing. */
    public void updateColorMap(int row, int position, int level, int deepPosition, boolean occupied) {
    }

    /** y of the aisle side of the given row: row 0 ends at the aisle, row 1 starts after it. */
    private double aisleSideY(int row) {
        return row == 0 ? y + depth : y + depth + aisleWidth;
    }

    /** Point in the aisle in front of the position (at the rack face with dockAtRack). */
    public Position getPositionInAisle(int row, int position, boolean dockAtRack, Position reuse) {
        Position p = reuse != null ? reuse : new Position();
        p.x = x + (position + 0.5) * cellWidth;
        p.y = dockAtRack ? aisleSideY(row) : y + depth + aisleWidth / 2;
        p.z = z;
        return p;
    }

    /** Point at the aisle face of the cell, at its level (in the aisle middle without dockAtRack). */
    public Position getPositionAtCellEntry(int row, int position, int level, boolean dockAtRack, Position reuse) {
        Position p = getPositionInAisle(row, position, dockAtRack, reuse);
        p.z = z + level * levelHeight;
        return p;
    }

    /**
     * Point inside a cell: {@code inPositionOffset} along the position from its start and
     * {@code inPositionDepth} into the deep slot, counted from the aisle.
     */
    public Position getPositionAtCell(int row, int position, int level, int deepPosition, double inPositionOffset, double inPositionDepth, boolean dockAtRack, Position reuse) {
        Position p = reuse != null ? reuse : new Position();
        double fromAisle = deepPosition * depth / deepPositions + inPositionDepth;
        p.x = x + position * cellWidth + inPositionOffset;
        p.y = row == 0 ? aisleSideY(0) - fromAisle : aisleSideY(1) + fromAisle;
        p.z = z + level * levelHeight;
        return p;
    }
}
