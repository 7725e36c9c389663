// Stand-in for the simulation engine (host): a transfer table, a rectangular node (centre x, y,
// half sizes in pixels) that moves items across between the conveyors connected to it.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.TimeUnits;

public class ConveyorTransferTable<T extends Agent> extends ConveyorNode<T> {
    private final double halfWidth;
    private final double halfLength;
    private final double switchingDelay;
    private final boolean takeSpeedOfConnectedConveyors;
    private Object libraryDescriptor;

    /** {@code switchingDelay} in seconds. */
    public ConveyorTransferTable(double x, double y, double halfWidth, double halfLength, double switchingDelay, boolean takeSpeedOfConnectedConveyors) {
        super(x, y);
        this.halfWidth = halfWidth;
        this.halfLength = halfLength;
        this.switchingDelay = switchingDelay;
        this.takeSpeedOfConnectedConveyors = takeSpeedOfConnectedConveyors;
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.abs(px - x) <= halfWidth && Math.abs(py - y) <= halfLength;
    }

    public double getSwitchingDelay(TimeUnits units) {
        return TimeUnits.SECOND.convertTo(switchingDelay, units);
    }

    public boolean isTakeSpeedOfConnectedConveyors() {
        return takeSpeedOfConnectedConveyors;
    }

    public Object getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(Object libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    /** Told by the library when the table fails or is repaired; the stand-in draws nothing. */
    public void onFailed() {
    }

    public void onRepaired() {
    }
}
