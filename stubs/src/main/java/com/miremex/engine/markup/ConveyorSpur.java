// Stand-in for the simulation engine (host): a spur, where a side conveyor (its transition path,
// led from or to a paired port) joins a conveyor path at an offset (pixels). The spur and a
// paired conveyor port are each other's paired ports.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

public class ConveyorSpur<T extends Agent> extends MarkupShape implements MarkupPort {
    private final ConveyorPath<?> conveyor;
    private final double offset;
    private final double itemEnterOffset;
    private final double mergeLength;
    private final ConveyorPath<?> transition;
    private final MarkupPort pairedPort;

    /**
     * A spur on {@code conveyor} at {@code offset}; items from the side enter the conveyor at
     * {@code itemEnterOffset} after a merge of {@code mergeLength} (all pixels). It joins the
     * conveyor's spurs.
     */
    public ConveyorSpur(ConveyorPath<?> conveyor, double offset, double itemEnterOffset, double mergeLength, ConveyorPath<?> transition, MarkupPort pairedPort) {
        this.conveyor = conveyor;
        this.offset = offset;
        this.itemEnterOffset = itemEnterOffset;
        this.mergeLength = mergeLength;
        this.transition = transition;
        this.pairedPort = pairedPort;
        conveyor.getSpurs().add(this);
        if (pairedPort instanceof ConveyorPortImpl) {
            ((ConveyorPortImpl) pairedPort).pair_xjal(this);
        }
    }

    public ConveyorPath<?> getConveyor() {
        return conveyor;
    }

    @Override
    public Agent getSpace() {
        return conveyor.getSpace();
    }

    public double getOffset(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(offset, units);
    }

    public double getItemEnterOffset(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(itemEnterOffset, units);
    }

    public double getMergeLength(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(mergeLength, units);
    }

    public ConveyorPath getTransition() {
        return transition;
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }

    /** The point of the conveyor at the spur's offset. */
    @Override
    public Point getXYZ() {
        return conveyor.getPointAtOffset(getOffset(LengthUnits.METER), LengthUnits.METER, new Point());
    }
}
