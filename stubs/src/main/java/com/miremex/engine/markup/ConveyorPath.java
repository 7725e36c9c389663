// Stand-in for the simulation engine (host): a conveyor path. It keeps its geometry (the path's
// segments), the elements placed on it (stations, positions, spurs) and its network; its properties
// and actions are those of the library descriptor it is given.
package com.miremex.engine.markup;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.material_handling.IConveyorPathDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ConveyorPath<T extends Agent> extends Path implements INetworkMarkupElement, HasLevel, StackerCraneIOSystemUnit {
    private final List<ConveyorStation<?>> stations = new ArrayList<>();
    private final List<PositionOnConveyor<?>> positions = new ArrayList<>();
    private final List<ConveyorSpur<?>> spurs = new ArrayList<>();
    private IConveyorPathDescriptor<T> libraryDescriptor;
    private ConveyorNetwork network;
    private boolean accumulating = true;
    private double width = 10;

    public IConveyorPathDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IConveyorPathDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    public ConveyorNetwork getNetwork() {
        return network;
    }

    void setNetwork_xjal(ConveyorNetwork network) {
        this.network = network;
    }

    /** Joins a transition path (of a node or a spur) to the network, its owner and level. */
    void join_xjal(Agent owner, Level level, ConveyorNetwork network) {
        setOwner(owner);
        setLevel_xjal(level);
        this.network = network;
    }

    @Override
    public ConveyorNode<?> getSource() {
        return (ConveyorNode<?>) super.getSource();
    }

    @Override
    public ConveyorNode<?> getTarget() {
        return (ConveyorNode<?>) super.getTarget();
    }

    public List<ConveyorStation<?>> getStations() {
        return stations;
    }

    public List<PositionOnConveyor<?>> getPositionsOnConveyor() {
        return positions;
    }

    public List<ConveyorSpur<?>> getSpurs() {
        return spurs;
    }

    /** Whether items wait behind a stopped item (true) or the whole conveyor stops with it. */
    public boolean isAccumulating() {
        return accumulating;
    }

    public void setAccumulating(boolean accumulating) {
        this.accumulating = accumulating;
    }

    public double getWidth(LengthUnits units) {
        return getSpace().toLengthUnits(width, units);
    }

    /** The point and direction (rotation, radians) at {@code offset} from the start, written into {@code out} (new when null). */
    public Position getPositionAtOffset(double offset, LengthUnits units, Position out) {
        Position p = out != null ? out : new Position();
        Point point = getPointAtOffset(offset, units, new Point());
        double length = length(units);
        double at = Math.max(0, Math.min(length, offset));
        double step = Math.min(1e-3, length / 2);
        Point a = getPointAtOffset(Math.max(0, at - step), units, new Point());
        Point b = getPointAtOffset(Math.min(length, at + step), units, new Point());
        p.setLocation(point.x, point.y, point.z);
        p.rotation = Math.atan2(b.y - a.y, b.x - a.x);
        return p;
    }

    public Position getStartPosition() {
        return getPositionAtOffset(0, LengthUnits.METER, null);
    }

    public Position getEndPosition() {
        return getPositionAtOffset(length(LengthUnits.METER), LengthUnits.METER, null);
    }

    public String getFullName() {
        return getOwner() == null ? getName() : getOwner().getFullName() + "." + getName();
    }

    public ConveyorType getType() {
        return libraryDescriptor.getType();
    }

    public double getMaxSpeed(SpeedUnits units) {
        return libraryDescriptor.getMaxSpeed(units);
    }

    public void setMaxSpeed(double value, SpeedUnits units) {
        libraryDescriptor.setMaxSpeed(value, units);
    }

    public double getInitialSpeed(SpeedUnits units) {
        return libraryDescriptor.getInitialSpeed(units);
    }

    public double getAcceleration(AccelerationUnits units) {
        return libraryDescriptor.getAcceleration(units);
    }

    public double getDeceleration(AccelerationUnits units) {
        return libraryDescriptor.getDeceleration(units);
    }

    public double getCellSize(LengthUnits units) {
        return libraryDescriptor.getCellSize(units);
    }

    public double getGap(LengthUnits units) {
        return libraryDescriptor.getGap(units);
    }

    public boolean isMaximumPriority() {
        return libraryDescriptor.isMaximumPriority();
    }

    public double priority(T unit) {
        return libraryDescriptor.priority(unit);
    }

    public void fail() {
        libraryDescriptor.fail();
    }

    public void repair() {
        libraryDescriptor.repair();
    }

    @SuppressWarnings("unchecked")
    public void onLeadingEdgeEnter(Agent unit) {
        libraryDescriptor.onLeadingEdgeEnter((T) unit);
    }

    @SuppressWarnings("unchecked")
    public void onTrailingEdgeEnter(Agent unit) {
        libraryDescriptor.onTrailingEdgeEnter((T) unit);
    }

    @SuppressWarnings("unchecked")
    public void onLeadingEdgeExit(Agent unit) {
        libraryDescriptor.onLeadingEdgeExit((T) unit);
    }

    @SuppressWarnings("unchecked")
    public void onTrailingEdgeExit(Agent unit) {
        libraryDescriptor.onTrailingEdgeExit((T) unit);
    }

    public void onStarted() {
        libraryDescriptor.onStarted();
    }

    public void onStopped() {
        libraryDescriptor.onStopped();
    }

    public void onFailed() {
        libraryDescriptor.onFailed();
    }

    public void onRepaired() {
        libraryDescriptor.onRepaired();
    }

    /** Told when the items' motion changes; the stand-in draws nothing. */
    public void onMotionChanged() {
    }
}
