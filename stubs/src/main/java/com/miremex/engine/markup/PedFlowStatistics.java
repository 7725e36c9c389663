// Stand-in for the simulation engine (host): a flow statistics line of pedestrian markup; its data source does the counting.
package com.miremex.engine.markup;

public class PedFlowStatistics extends MarkupShape {
    private final double endX, endY;
    private final FlowStatisticsDirection direction;
    private PedFlowStatisticsDataSource dataSource;

    /** A line from (startX, startY) to (endX, endY), in pixels. */
    public PedFlowStatistics(double startX, double startY, double endX, double endY, FlowStatisticsDirection direction) {
        this.x = startX;
        this.y = startY;
        this.endX = endX;
        this.endY = endY;
        this.direction = direction;
    }

    public double getStartX() {
        return x;
    }

    public double getStartY() {
        return y;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    public FlowStatisticsDirection getDirection() {
        return direction;
    }

    public void setDataSource(PedFlowStatisticsDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public long countPeds() {
        return dataSource.countPeds();
    }

    public double traffic() {
        return dataSource.traffic();
    }

    public double intensity() {
        return dataSource.intensity();
    }

    public void reset() {
        dataSource.reset();
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(x, y);
        r.add(endX, endY);
    }
}
