// Stand-in for the simulation engine (host): Storage, the markup of a rack storage.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.rack_system.IRackSystemDescriptorFactory;
import com.miremex.engine.markup.rack_system.IStorageDescriptor;

import java.util.ServiceLoader;

/**
 * A storage of {@code racks} rack units standing side by side. In the storage's own frame (origin
 * at (x, y, z), turned by {@code rotation} about it) x runs across the racks: unit u starts at
 * u * (slot depth + aisle width), and its cells 0 .. cellsPerSlot-1 follow each other along x,
 * {@code cellDepth} each; bays run along y ({@code cellWidth} each) and shelves up z
 * ({@code cellHeight} each). Every unit is served from the aisle on its left: the left passage for
 * unit 0, the aisle between it and the previous unit otherwise. Lengths are in pixels, the rotation
 * in radians. What the geometry cannot answer (access sides, storage callbacks) is asked of the
 * rack library's descriptor, which the library's {@link IRackSystemDescriptorFactory} makes.
 */
public class Storage<T extends Agent> extends MarkupShape implements RackUnitAggregator {
    private final double rotation;
    private final RackType rackType;
    private final RackSkuFlow skuFlow;
    private final int racks, bays, shelves, cellsPerSlot;
    private final double cellWidth, cellDepth, cellHeight, aisleWidth, leftPassage;
    private final boolean ignoreCellAccessibility, simplifiedAgentAnimation;
    private final IStorageDescriptor descriptor;
    private RackUnitAggregator storageSystem;
    private StorageRetrievalSystem retrievalSystem;

    public Storage(double x, double y, double z, double rotation, RackType rackType, RackSkuFlow skuFlow,
                   int racks, int bays, int shelves, int cellsPerSlot,
                   double cellWidth, double cellDepth, double cellHeight, double aisleWidth, double leftPassage,
                   boolean ignoreCellAccessibility, boolean simplifiedAgentAnimation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        this.rackType = rackType;
        this.skuFlow = skuFlow;
        this.racks = racks;
        this.bays = bays;
        this.shelves = shelves;
        this.cellsPerSlot = cellsPerSlot;
        this.cellWidth = cellWidth;
        this.cellDepth = cellDepth;
        this.cellHeight = cellHeight;
        this.aisleWidth = aisleWidth;
        this.leftPassage = leftPassage;
        this.ignoreCellAccessibility = ignoreCellAccessibility;
        this.simplifiedAgentAnimation = simplifiedAgentAnimation;
        this.descriptor = descriptorFactory().createStorageDescriptor();
        descriptor.setMarkup(this);
    }

    private static IRackSystemDescriptorFactory descriptorFactory() {
        for (IRackSystemDescriptorFactory factory : ServiceLoader.load(IRackSystemDescriptorFactory.class)) {
            return factory;
        }
        throw new IllegalStateException("No rack system library on the class path");
    }

    /**
     * Joining its level makes the descriptor part of the model: it gets the number of shelves and
     * the shelf height (meters) and is created and started in the level owner's space.
     */
    @Override
    void setLevel_xjal(Level level) {
        super.setLevel_xjal(level);
        Agent agent = (Agent) descriptor;
        agent.setParametersToDefaultValues();
        agent.setParameter("numberOfShelves", shelves, false);
        agent.setParameter("shelfHeight", getSpace().toLengthUnits(cellHeight, LengthUnits.METER), false);
        agent.setOwner_xjal(getSpace(), null);
        agent.create();
        agent.start();
    }

    public IStorageDescriptor getLibraryDescriptor() {
        return descriptor;
    }

    public double getRotation() {
        return rotation;
    }

    public RackType getRackType() {
        return rackType;
    }

    public RackSkuFlow getSkuFlow() {
        return skuFlow;
    }

    public int getNumberOfRacks() {
        return racks;
    }

    public int getNumberOfBays() {
        return bays;
    }

    public int getNumberOfShelves() {
        return shelves;
    }

    public int getNumberOfCellsPerSlot() {
        return cellsPerSlot;
    }

    /** One aisle per rack unit, on its access side (the left passage counts for unit 0). */
    public int getNumberOfAisles() {
        return racks;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getCellDepth() {
        return cellDepth;
    }

    public double getCellHeight() {
        return cellHeight;
    }

    public double getAisleWidth() {
        return aisleWidth;
    }

    public double getLeftPassage() {
        return leftPassage;
    }

    /** Depth of a rack unit: its cells one behind the other. */
    public double getSlotDepth() {
        return cellsPerSlot * cellDepth;
    }

    /** Length of a rack unit along its bays. */
    public double getUnitLength() {
        return bays * cellWidth;
    }

    /** Height of a rack unit: all its shelves. */
    public double getUnitHeight() {
        return shelves * cellHeight;
    }

    /** Width of the storage across its racks, left passage included. */
    public double getFullWidth() {
        return leftPassage + racks * getSlotDepth() + (racks - 1) * aisleWidth;
    }

    /** Length of the storage along its bays. */
    public double getFullHeight() {
        return getUnitLength();
    }

    /**
     * The corners of the storage's rectangle (left passage included), counter-clockwise from the
     * outer corner of the left passage at bay 0: the first two along the width, the last two at the
     * far end of the bays.
     */
    public Point[] getCorners() {
        double w = getFullWidth(), h = getFullHeight();
        double[][] local = {{-leftPassage, 0}, {w - leftPassage, 0}, {w - leftPassage, h}, {-leftPassage, h}};
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Point(x + cos * local[i][0] - sin * local[i][1], y + sin * local[i][0] + cos * local[i][1], z);
        }
        return corners;
    }

    public double getFullHeight(LengthUnits units) {
        return toUnits(getFullHeight(), units);
    }

    /** Height of a shelf. */
    public double getShelfHeight(LengthUnits units) {
        return toUnits(cellHeight, units);
    }

    /**
     * The middle of cell {@code depth} of {@code unit} at {@code bay} and {@code shelf}, in the
     * coordinates of the storage's space: cells follow each other across the unit from its aisle,
     * bays along y, shelves up from the level the storage stands on.
     */
    public Point getCellPosition(int unit, int bay, int shelf, int depth) {
        double lx = (getSlotDepth() + aisleWidth) * unit + cellDepth * (depth + 0.5);
        double ly = cellWidth * (bay + 0.5);
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        return new Point(x + cos * lx - sin * ly, y + sin * lx + cos * ly, z + getOutsideLevelZ() + cellHeight * (shelf + 0.5));
    }

    public StorageCell getCell(int unit, int bay, int shelf, int depth) {
        return descriptor.getCell(unit, bay, shelf, depth);
    }

    /** Agents stored. */
    public int size() {
        return descriptor.size();
    }

    public int capacity() {
        return descriptor.capacity();
    }

    public int nReservedCells() {
        return descriptor.nReserved();
    }

    public boolean unitHasAvailableCells(int unit, Agent agent) {
        return descriptor.unitHasAvailableCells(unit, agent);
    }

    /** Whether the storage has a speed of its own for agents moving in its slots (its descriptor's). */
    public boolean isSpecifiedInslotSpeed() {
        return descriptor.isSpecifiedInslotSpeed();
    }

    public double getInslotSpeed(SpeedUnits units) {
        return descriptor.getInslotSpeed(units);
    }

    /** The stacker crane system (or other retrieval system) that serves the storage, or null. */
    public StorageRetrievalSystem getRetrievalSystem() {
        return retrievalSystem;
    }

    public void setRetrievalSystem(StorageRetrievalSystem retrievalSystem) {
        this.retrievalSystem = retrievalSystem;
    }

    public StackerCraneSystem<T> getStackerCraneSystem() {
        return retrievalSystem instanceof StackerCraneSystem ? (StackerCraneSystem<T>) retrievalSystem : null;
    }

    /** Whether stacker cranes serve the storage, or agents are put in and taken out by others. */
    public StorageServiceType getServiceType() {
        return getStackerCraneSystem() != null ? StorageServiceType.STORAGE_SERVICE_TYPE_STACKER_CRANES : StorageServiceType.STORAGE_SERVICE_TYPE_DEFAULT;
    }

    /**
     * The stand-in's racks stand alone, each served from the aisle on its left (the left passage
     * for the first), loaded from that side; there is no passage on the right.
     */
    public RackPlacement getRackPlacement() {
        return RackPlacement.RACK_PLACEMENT_STAND_ALONE;
    }

    /** Single racks at the sides only arise with racks placed back to back. */
    public boolean getPlaceSingleRacksAtSides() {
        return false;
    }

    public boolean isLoadingDirectionReversed() {
        return false;
    }

    public double getLeftPassage(LengthUnits units) {
        return toUnits(leftPassage, units);
    }

    public double getRightPassage(LengthUnits units) {
        return 0;
    }

    public double getAisleWidth(LengthUnits units) {
        return toUnits(aisleWidth, units);
    }

    /** Depth of a rack: its cells one behind the other. */
    public double getRackDepth(LengthUnits units) {
        return toUnits(getSlotDepth(), units);
    }

    public double getFullWidth(LengthUnits units) {
        return toUnits(getFullWidth(), units);
    }

    public boolean isIgnoreCellAccessibility() {
        return ignoreCellAccessibility;
    }

    public boolean isSimplifiedAgentAnimation() {
        return simplifiedAgentAnimation;
    }

    public RackUnitAggregator getStorageSystem() {
        return storageSystem;
    }

    public void setStorageSystem(RackUnitAggregator storageSystem) {
        this.storageSystem = storageSystem;
    }

    public boolean isUnitAccessibleFromLeftAdd(int unit) {
        return descriptor.isUnitAccessibleFromLeftAdd(unit);
    }

    public boolean isUnitAccessibleFromRightAdd(int unit) {
        return descriptor.isUnitAccessibleFromRightAdd(unit);
    }

    public boolean isUnitAccessibleFromRightRemove(int unit) {
        return descriptor.isUnitAccessibleFromRightRemove(unit);
    }

    public void onAgentStorage(Agent agent, StorageCell cell) {
        descriptor.onAgentStorage(agent, cell);
    }

    public void onAgentRetrieval(Agent agent, StorageCell cell) {
        descriptor.onAgentRetrieval(agent, cell);
    }

    /** Marks a cell as occupied or free on the storage's drawing; the stand-in draws nothing. */
    public void updateColorMap(int unit, int bay, int shelf, int depth, boolean occupied) {
    }
}
