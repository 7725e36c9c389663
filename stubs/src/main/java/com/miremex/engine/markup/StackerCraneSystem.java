// Stand-in for the simulation engine (host): the stacker cranes serving the aisles of a storage.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.material_handling.IStackerCraneSystemDescriptor;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemLocation;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One stacker crane in each aisle of its storage: the aisle on the left of each rack unit (the left
 * passage for unit 0), the crane's rail along the aisle's middle. The system's frame is the
 * storage's (origin at the storage's corner, turned by its rotation): x across the racks, y along
 * the bays, z up; the rails reach {@code railOffset} (pixels) beyond both ends of the storage. The
 * input and output stations stand at the rails' ends (front: far end, back: near end, left or right
 * of the rail). Speeds and what the cranes do are the library descriptor's.
 */
public class StackerCraneSystem<T extends Agent> extends Crane<T> implements StorageRetrievalSystem, StorageResourceManagementUnit {
    private final Storage<T> storage;
    private final double railOffset, railHeight, baseLength, baseWidth;
    private final StackerCraneMovementMode movementMode;
    private final StackerCraneIOSystemType ioSystemType;
    private final StackerCraneIOSystemLocation inputLocation, outputLocation;
    private final List<StackerCrane<T>> cranes = new ArrayList<>();
    private IStackerCraneSystemDescriptor<T> libraryDescriptor;

    public StackerCraneSystem(Storage<T> storage, double railOffset, double craneHeight, double railHeight,
                              double baseLength, double baseWidth, StackerCraneMovementMode movementMode,
                              StackerCraneIOSystemType ioSystemType, StackerCraneIOSystemLocation inputLocation,
                              StackerCraneIOSystemLocation outputLocation) {
        this.storage = storage;
        this.x = storage.getX();
        this.y = storage.getY();
        this.z = storage.getZ();
        this.railOffset = railOffset;
        this.craneHeight = craneHeight;
        this.railHeight = railHeight;
        this.baseLength = baseLength;
        this.baseWidth = baseWidth;
        this.movementMode = movementMode;
        this.ioSystemType = ioSystemType;
        this.inputLocation = inputLocation;
        this.outputLocation = outputLocation;
        for (int aisle = 0; aisle < storage.getNumberOfAisles(); aisle++) {
            double left = aisle == 0 ? -storage.getLeftPassage()
                    : aisle * storage.getSlotDepth() + (aisle - 1) * storage.getAisleWidth();
            double width = aisle == 0 ? storage.getLeftPassage() : storage.getAisleWidth();
            cranes.add(new StackerCrane<>(this, aisle, left + width / 2));
        }
        storage.setRetrievalSystem(this);
    }

    @Override
    void setLevel_xjal(Level level) {
        super.setLevel_xjal(level);
        for (StackerCrane<T> crane : cranes) {
            crane.setOwner(getOwner());
            crane.setLevel_xjal(level);
        }
    }

    @Override
    public Storage<T> getStorage() {
        return storage;
    }

    public List<StackerCrane<T>> getStackerCranes() {
        return Collections.unmodifiableList(cranes);
    }

    /** The crane of aisle {@code index}, or null if there is no such aisle. */
    public StackerCrane<T> getStackerCrane(int index) {
        return index >= 0 && index < cranes.size() ? cranes.get(index) : null;
    }

    public double getRotation() {
        return storage.getRotation();
    }

    public Point getXYZ() {
        return new Point(x, y, z);
    }

    public double getOutsideLevelZ() {
        return storage.getOutsideLevelZ();
    }

    /** How far (pixels) the rails reach beyond each end of the storage. */
    public double getRailOffset() {
        return railOffset;
    }

    public double getRailOffset(LengthUnits units) {
        return toUnits(railOffset, units);
    }

    public double getRailHeight(LengthUnits units) {
        return toUnits(railHeight, units);
    }

    /** The length of the rails: the storage's length and the offset at both ends. */
    public double getFullYHeight(LengthUnits units) {
        return toUnits(storage.getFullHeight() + 2 * railOffset, units);
    }

    /** Length (pixels, along the rail) of a crane's base. */
    public double getBaseLength() {
        return baseLength;
    }

    /** Width (pixels, across the rail) of a crane's base. */
    public double getBaseWidth() {
        return baseWidth;
    }

    public StackerCraneMovementMode getMovementMode() {
        return movementMode;
    }

    public StackerCraneIOSystemType getInputOutputSystemType() {
        return ioSystemType;
    }

    public StackerCraneIOSystemLocation getInputSystemLocation() {
        return inputLocation;
    }

    public StackerCraneIOSystemLocation getOutputSystemLocation() {
        return outputLocation;
    }

    public IStackerCraneSystemDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IStackerCraneSystemDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
        libraryDescriptor.setMarkup(this);
    }

    /** Travel speed (m/s) along the rail, loaded or empty. */
    public double getTravelSpeed(T agent, boolean loaded) {
        return libraryDescriptor.getTravelSpeed(agent, loaded);
    }

    /** Lift speed (m/s) up and down the mast, loaded or empty. */
    public double getLiftSpeed(T agent, boolean loaded) {
        return libraryDescriptor.getLiftSpeed(agent, loaded);
    }

    /** Speed (m/s) of the shuttle that moves an agent into or out of a cell. */
    public double getTransferSpeed(T agent) {
        return libraryDescriptor.getTransferSpeed(agent);
    }

    public double getStatisticsStartTime() {
        return libraryDescriptor.getStatisticsStartTime();
    }

    public void onNewSRMUnit(StackerCrane<T> crane) {
        libraryDescriptor.onNewSRMUnit(crane);
    }

    public void onUnitStateChanged(StackerCrane<T> crane, StorageResourceManagementUnitState state) {
        libraryDescriptor.onUnitStateChanged(crane, state);
    }

    /** The system's lift, as a whole: that of the crane the library says serves it now (the first). */
    @Override
    public Position getAbsoluteHookPosition() {
        return cranes.get(0).getAbsoluteHookPosition();
    }
}
