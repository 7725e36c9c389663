// Stand-in for the simulation engine (host): a parking lot along a road.
package com.miremex.engine.markup;

/** A row of parking spaces side by side along the road, each {@code spaceWidth} wide and {@code spaceLength} deep (pixels). */
public class ParkingLot extends AbstractRoadSidePart {
    private final int spaceCount;
    private final double spaceWidth;
    private final double spaceLength;
    private ParkingLotDataSource dataSource;

    public ParkingLot(Road road, double offset, boolean forwardSide, int spaceCount, double spaceWidth, double spaceLength) {
        super(road, offset, spaceCount * spaceWidth, forwardSide);
        this.spaceCount = spaceCount;
        this.spaceWidth = spaceWidth;
        this.spaceLength = spaceLength;
    }

    public int getSpaceCount() {
        return spaceCount;
    }

    public double getSpaceWidth() {
        return spaceWidth;
    }

    public double getSpaceLength() {
        return spaceLength;
    }

    public ParkingLotDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ParkingLotDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
