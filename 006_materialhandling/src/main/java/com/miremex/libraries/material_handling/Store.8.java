package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Position;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceType;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store<T extends Agent> extends MHLBlock_xjal {

    public boolean useAlreadySeized;

    public RackResourceType resourceType;

    public static final RackResourceType RESOURCE_SRM = RackResourceType.RESOURCE_SRM;

    /**
     * Defines how the loading and unloading time of items is specified.
     */
    public RackLoadUnloadType loadUnloadDefinedBy;

    /**
     * Insertion order is kept, so iteration follows the order in which agents got their state.
     */
    private LinkedHashMap<T, AgentState> agentStates =
            new LinkedHashMap<>();

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);

	/**
	 * Returns a text summary of this block.
	 */
	@Override
	public String toString() {
		// Reports the in and out counts, the current content and the number of agents waiting for
		// a resource.
		StringBuilder sb = new StringBuilder();
		sb.append(getFullName()).append(": Store\n");
		sb.append("  In:                  ").append(in.count()).append("\n");
		sb.append("  Out:                 ").append(out.count()).append("\n");
		sb.append("  Contains:            ").append(size()).append("\n");
		sb.append("  Number of waiting:   ").append(nWaitingForResource()).append("\n");
		return sb.toString();
	}

    public MoveTo<T> moveToBay;
    public MoveByTransporter<T> moveToTarget;
    public Seize<T> seize;
    public SeizeCrane<T> seizeCr;
    public MoveByCrane<T> moveByCrane;
    public ReleaseTransporter<T> releaseTrans;
    @MireMexInternalAPI
    public Release<T> release;
    public SelectOutputOut<T> storagePutLogicByCrane;
    public RackBayQueue rackBayQueue;
    public SeizeTransporter<T> seizeTrans;
    public Delay<T> WA_1;
    public Delay<T> loadingCrane;
    public MoveByCrane<T> moveToCellByCrane;
    public SelectOutputOut<T> storagePutLogicInternal;
    public Delay<T> unloadingCrane;
    public ReleaseCrane<T> releaseCr;
    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _iconInfoSize_Font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);

    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _iconInfoOut_Font = _iconInfoSize_Font;

    @MireMexInternalCodegenAPI
    protected static final java.awt.Font _iconInfoIn_Font = _iconInfoSize_Font;
    protected com.miremex.engine.presentation.ShapeText iconInfoSize;
    protected com.miremex.engine.presentation.ShapeText iconInfoOut;
    protected com.miremex.engine.presentation.ShapeText iconInfoIn;
    protected com.miremex.engine.presentation.ShapeGroup iconInfo;
    protected com.miremex.engine.presentation.ShapeRectangle rectangle;
    protected com.miremex.engine.presentation.ShapeRectangle iconBarActive;
    protected com.miremex.engine.presentation.ShapeLine line;
    protected com.miremex.engine.presentation.ShapeLine line1;
    protected com.miremex.engine.presentation.ShapeLine line2;
    protected com.miremex.engine.presentation.ShapeRectangle rectangle1;
    protected com.miremex.engine.presentation.ShapeRectangle rectangle2;
    protected com.miremex.engine.presentation.ShapePolyLine polyline3;
    protected com.miremex.engine.presentation.ShapePolyLine polyline4;
    protected com.miremex.engine.presentation.ShapePolyLine iconInfoButton;
    protected com.miremex.engine.presentation.ShapeLine iconInfoButtonLine;
    protected com.miremex.engine.markup.Level level2;

    public FlowchartMappedPort in = new FlowchartMappedPort(this);
    public FlowchartMappedPort out = new FlowchartMappedPort(this);

    // Cached mapping from resource type ordinals to switch cases
    private static volatile int[] resourceTypeSwitchMap;

    /**
     * With useAlreadySeized there is no release block of this Store to point to, so null is
     * returned. Otherwise the release block matching the resource type is returned.
     */
    private Release resolveRelease() {
        if (useAlreadySeized) {
            return null;
        }
        // The switch reads the case number stored in the cached table for the ordinal, not the
        // ordinal itself. Cases 1 to 3 are table entries.
        switch (access$000()[resourceType.ordinal()]) {
            case 1:
                return releaseTrans.release;
            case 2:
                return release;
            case 3:
                return releaseCr.plainTransfer.get_Release();
            default:
                return null;
        }
    }

    /**
     * When the release is premature, the unit goes back to the depot of the main agent's level and
     * becomes IDLE. That happens only if units were seized beforehand or the entry names a fleet.
     * Requires a state entry for mainAgent_.
     */
    private void releaseUnit(Agent mainAgent_, Agent u, boolean prematurely) {
        if (prematurely) {
            if (useAlreadySeized || getEntry(mainAgent_).fleet != null) {
                final Level l = mainAgent_.getLevel();
                getSettings().getDepot(l).returnTransporter(u);
                TransporterExtension.ext(u).setState(TransporterState.IDLE);
            }
        }
        // These steps run on every release, premature or not. They restore the saved rotation
        // setting, let the unit be preempted again and clear the item's seized resource.
        u.setAutomaticHorizontalRotation(
                getEntry(mainAgent_).resolved);
        ((ResourceUnitExtension)u.ext(
                ResourceUnitExtension.class)).setCannotBePreempted(false);
        RackItemExtension.ext(mainAgent_).setSeizedResource(null);
    }

    /**
     * Returns the only moving-type unit held by the agent that is not a transporter. It returns
     * null when there are none or more than one. Units without a resource-unit extension or
     * without a pool are skipped.
     */
    private Agent findSingleMovingUnit(Agent mainAgent) {
        Agent result = null;
        for (Agent a : (List<Agent>) mainAgent.resourceUnits()) {
            ResourceUnitExtension ue = (ResourceUnitExtension)a.tryExt(ResourceUnitExtension.class);
            if(ue != null) {
                ResourcePool pool = ue.resourcePool();
                boolean isMoving = null != pool && pool.type == ResourceType.RESOURCE_MOVING;
                if (isMoving && !(a instanceof ITransporter)) {
                    if (result == null) {
                        result = a;
                    } else {
                        // A second match makes the result ambiguous, so the scan stops and returns
                        // null.
                        return null;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Agent remove_xjal(Agent a) {
        boolean removed = false;

        // Each group uses short-circuit ||, so once one inner block returns the agent, the rest of
        // that group are not asked. An agent is expected to be held by at most one block in each
        // group.
        if (null != releaseTrans.remove_xjal(a) || null != seizeTrans.remove_xjal(a)
                || null != seizeCr.remove_xjal(a) || null != moveToCellByCrane.release.remove_xjal(a)
                || null != seize.remove_xjal(a) || null != rackBayQueue.remove_xjal(a)
                || null != WA_1.remove_xjal(a)) {
            removed = true;
        }
        //crane
        if (null != loadingCrane.remove_xjal(a) || null != moveByCrane.remove_xjal(a)
                || null != unloadingCrane.remove_xjal(a) || null != moveToCellByCrane.remove_xjal(a)) {
            removed = true;
        }
        //mainTransfer
        if (null != moveToBay.remove_xjal(a) || null != moveToTarget.remove_xjal(a)) {
            release.releaseUnitsOf(a);
            removed = true;
        }

        AgentState entry = getEntry(a);
        // Cleanup runs only when some inner block held the agent and it still has a state entry.
        // It releases the cell reservation, drops the rack item extension and forgets the state.
        // Otherwise the agent stays, a warning may be logged, and null is returned.
        if(removed && entry != null) {
            CellPointer cellPointer = entry.cellPointer;
            getStorageController(cellPointer.getStorage()).unreserve(a);
            a.removeExt_xjal(a.tryExt(RackItemExtension.class));
            // Removal goes through values() because the map is keyed by agent. This drops the
            // first mapping whose value equals the entry.
            agentStates.values().remove(entry);
            return a;
        } else if (RackItemExtension.ext(a).isInsidePutInternal()) {
            MHLLogger.warning(Store.class, CraneErrorMessage.WarningMessage.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.text(), new Object[]{a});
        } else if (agentStates.containsKey(a)) {
            MHLLogger.warning(Store.class, CraneErrorMessage.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.text(), new Object[]{a});
        }
        return null;
    }

    /**
     * Only clears the item's seized SRM unit; ret is not read.
     */
    private void clearSeizedSRMUnitOf(Agent mainAgent, StorageResourceManagementUnit ret) {
	    RackItemExtension.ext(mainAgent).setSeizedSRMUnit(null);
    }

    /**
     * Requires a state entry for mainAgent, because the cell pointer comes from it.
     */
    private StorageResourceManagementUnit srmUnitOf(Agent mainAgent) {
        return stackerCraneOf(getEntry(mainAgent).cellPointer);
    }

    private StackerCraneSystem craneSystemOf(Agent mainAgent) {
        return stackerCraneSystemOf(getEntry(mainAgent).cellPointer.getStorage());
    }

    /**
     * Maps the SRM policy onto the crane release policy. An unknown value reports an error and
     * yields null.
     */
    private ReleaseCrane.CraneReleaseMovingPolicy craneReleaseMovingPolicy(SRMReleaseMovingPolicy policy) {
        ReleaseCrane.CraneReleaseMovingPolicy result;
        switch (access$100()[policy.ordinal()]) {
            case 1:
                result = ReleaseCrane.CraneReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
                break;
            case 2:
                result = ReleaseCrane.CraneReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;
                break;
            default:
                error("Undefined SRM release moving policy %s", policy.toString());
                result = null;
        }
        return result;
    }

    /**
     * Accepts only stacker crane systems and single stacker cranes and throws for any other kind.
     * Always returns 0 otherwise.
     */
    private double checkCraneSupported(Crane crane) {
        if (!(crane instanceof StackerCraneSystem) && !(crane instanceof StackerCrane)) {
            throw error("Internal error: unsupported crane type");
        }
        return 0;
    }

    /**
     * Scans units fromUnit to toUnit inclusive and returns the first one that has a cell available
     * for the agent. If fromUnit is greater than toUnit, nothing is scanned and the error is
     * reported.
     */
    private int findAvailableCell(Agent mainAgent, Storage storage, int fromUnit, int toUnit) {
        int available = -1;
        for (int unit = fromUnit; unit <= toUnit; unit++) {
            if (storage.unitHasAvailableCells(unit, mainAgent)) {
                available = unit;
                break;
            }
        }
        // If error returns instead of throwing, the caller receives -1.
        if (available == -1) {
            error(CraneErrorMessage.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.format(storage.getName()));
        }
        return available;
    }

    /**
     * Reports an error when no storage is linked, the storage has no retrieval system, or that
     * system is not a stacker crane system. Null is returned only if error returns.
     */
    private StackerCraneSystem stackerCraneSystemOf(Storage storage) {
        if (storage == null) {
            error(CraneErrorMessage.ErrorMessage.STORE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.format(getFullName()));
        }
        if (storage.getRetrievalSystem() == null) {
            error(CraneErrorMessage.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.format(storage.getFullName()));
        }
        StorageRetrievalSystem system = storage.getRetrievalSystem();
        if (system instanceof StackerCraneSystem) {
            return (StackerCraneSystem) system;
        } else {
            error("Internal error: Unsupported storage and retrieval system");
            return null;
        }
    }

    /**
     * NEGATIVE_INFINITY means no storing time applies. That is the case when times are not defined
     * by duration or no cell is reserved yet. Times are in seconds.
     */
    double storingTimeOf(Agent mainAgent) {
        if (loadUnloadDefinedBy != RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
            return Double.NEGATIVE_INFINITY;
        }
        CellPointer cellPointer = RackItemExtension.ext(mainAgent).getReservedCell();
        if (cellPointer == null) {
            return Double.NEGATIVE_INFINITY;
        }
        Storage storage = cellPointer.getStorage();
        RackUnitAggregator aggregator = storage.getStorageSystem();
        // The storage system is passed as null when the aggregator is not a StorageSystem.
        StorageSystem system = aggregator instanceof StorageSystem ? (StorageSystem) aggregator : null;
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
                cellPointer.getLevel(), cellPointer.getDepth());
        return storingTimeSRM((T) mainAgent, system, storage, cell, stackerCraneOf(cellPointer), SECOND);
    }

    /**
     * Returns a point half a shelf height below the reserved cell's z. Example: a 2 m shelf in a
     * space drawn at 10 px per metre gives 20 px, so z becomes the cell's z minus 10. Requires a
     * reserved cell.
     */
    Position reservedCellPosition(Agent mainAgent) {
        CellPointer cellPointer = RackItemExtension.ext(mainAgent).getReservedCell();
        StorageCell cell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(),
                cellPointer.getLevel(), cellPointer.getDepth());
        double height = cellPointer.getStorage().getShelfHeight(METER);
        double halfHeight = cellPointer.getStorage().getSpace().toPixels(height, METER) / 2;
        Position position = new Position();
        position.setLocation(cell.getX(), cell.getY(), cell.getZ() - halfHeight);
        return position;
    }

    /**
     * SRM resources store through the crane logic branch; every other resource type uses the
     * internal branch.
     */
    private SelectOutputOut putLogicOf(Agent mainAgent) {
        if (resourceType == RESOURCE_SRM) {
            return storagePutLogicByCrane;
        } else {
            return storagePutLogicInternal;
        }
    }

    /**
     * The crane is looked up by the index MarkupUtils derives from the cell pointer, not by the
     * raw level. Returns null when the system has no crane at that index.
     */
    private StorageResourceManagementUnit stackerCraneOf(CellPointer cellPointer) {
        int storageUnit = cellPointer.getUnit();
        int storageLevel = MarkupUtils.stackerCraneIndexOf(cellPointer);
        StackerCrane crane = stackerCraneSystemOf(cellPointer.getStorage()).getStackerCrane(storageLevel);
        return crane == null ? null : (StorageResourceManagementUnit) crane;
    }

    /**
     * Same sentinel as storingTimeOf. Loading time needs no reserved cell.
     */
    double loadingTimeOf(Agent mainAgent) {
        if (loadUnloadDefinedBy != RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
            return Double.NEGATIVE_INFINITY;
        }
        return loadingTimeSRM((T) mainAgent, SECOND);
    }

    private double simTime() {
	    return time();
    }

	/**
	 * @return true if public presentation element is defined, otherwise false
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent){
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDX_xjal(){
        return new double[]{0.0,4.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDY_xjal(){
        return new double[]{0.0,4.0,8.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline3_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDX_xjal(){
        return new double[]{0.0,4.0,4.0,8.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDY_xjal(){
        return new double[]{0.0,0.0,-7.0,-7.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _polyline4_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDX_xjal(){
        return new double[]{0.0,10.0,10.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDY_xjal(){
        return new double[]{0.0,10.0,0.0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] _iconInfoButton_pointsDZ_xjal(){
        return new double[]{0.0,0.0,0.0};
    }

    @MireMexInternalCodegenAPI
    private void addLevelElements(){
        level2.addAll(new LevelElement[]{
        });
    }

    /**
     * Clicking the info group hides the counters, and the info button toggles them. Clicking the
     * main rectangle returns true, so the click goes no further. Other ids go to the superclass.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int elementId, int shapeIndex, double localX, double localY) {
        switch(elementId) {
        case 5: {
            ShapeGroup elem5 = this.iconInfo;
            setCountersVisible(false);
            break;
        }
        case 6: {
            ShapeRectangle elem6 = this.rectangle;
            return true;
        }
        case 16: {
            ShapePolyLine elem16 = this.iconInfoButton;
            if (!isCountersVisible()) {
                setCountersVisible(true);
                break;
            }
            setCountersVisible(false);
            break;
        }
        default:
            return super.onShapeClick(elementId, shapeIndex, localX, localY);
        }
        return false;
    }

    @MireMexInternalCodegenAPI
    private void updateSizeText(ShapeText elem20) {
                elem20.setX(20.0);
    elem20.setY(-27.0);
        elem20.setText(size());
    }

    @MireMexInternalCodegenAPI
    private void updateOutText(ShapeText elem21) {
                elem21.setX(41.0);
    elem21.setY(0.0);
        elem21.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateInText(ShapeText elem22) {
                elem22.setX(-1.0);
    elem22.setY(0.0);
        elem22.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateInfoGroup(ShapeGroup elem18) {
                elem18.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateRectangleFill(ShapeRectangle elem7) {
        // The icon shows its active color once any agent has entered through in.
        elem7.setFillColor(IconUtils.activeColor(in.count()> 0));
    }

    @MireMexInternalCodegenAPI
    private void updateBarActive(ShapeRectangle elem14) {
        // The bar is drawn against a full width of 40, the icon rectangle's width, and is active
        // while the block holds agents.
        elem14.setWidth(IconUtils.barWidth(this,
            size() > 0, 40.0));
        elem14.setFillColor(IconUtils.barColor);
    }

    @MireMexInternalCodegenAPI
    private void updateButtonFill(ShapePolyLine elemROOT) {
        elemROOT.setFillColor(IconUtils.buttonColor);
    }

    @MireMexInternalCodegenAPI
    private void updateLineColor(ShapeLine elem19) {
        elem19.setColor(ColorConstants.white);
    }

    @Override
    public Level[] getLevels() {
        return levels8;
    }

    private Level[] levels8;
    @MireMexInternalCodegenAPI
    private void createLevels() {
        iconInfoSize = new ShapeText(SHAPE_DRAW_2D, true,
			20.0,-15.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoSize_Font,
			ALIGNMENT_CENTER) {
            @Override
            public void updateDynamicProperties() {
                updateSizeText(this);
                super.updateDynamicProperties();
            }
        };

        iconInfoOut = new ShapeText(SHAPE_DRAW_2D, true,
			30.0,0.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoOut_Font,
			ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                updateOutText(this);
                super.updateDynamicProperties();
            }
        };

        iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true,
			10.0,0.0,0.0,
			0.0,ColorConstants.blue,"0", _iconInfoIn_Font,
			ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                updateInText(this);
                super.updateDynamicProperties();
            }
        };

        rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true,
			-20.0,-15.0,0.0,
			0.0,null,ColorConstants.purple,40.0,
			30.0,10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateRectangleFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            @Override
            public boolean onClick(double localX, double localY) {
                return Store.this.onShapeClick(6, 0, localX, localY);
            }
        };

        iconBarActive = new ShapeRectangle(SHAPE_DRAW_2D, true,
			-20.0,-15.0,0.0,
			0.0,null,ColorConstants.purple,10.0,
			30.0,10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateBarActive(this);
                super.updateDynamicProperties();
            }
        };

        line = new ShapeLine(SHAPE_DRAW_2D, true,
			2.0,-3.0,0.0,
			ColorConstants.white,10.0,0.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        line1 = new ShapeLine(SHAPE_DRAW_2D, true,
			2.0,8.0,0.0,
			ColorConstants.white,10.0,0.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        line2 = new ShapeLine(SHAPE_DRAW_2D, true,
			13.0,-11.0,0.0,
			ColorConstants.white,0.0,22.0,
			0.0,2.0, 10.0, LINE_STYLE_SOLID);

        rectangle1 = new ShapeRectangle(SHAPE_DRAW_2D, true,
			2.0,1.0,0.0,
			0.0,null,ColorConstants.white,7.0,
			4.0,10.0, 1.0, LINE_STYLE_SOLID);

        rectangle2 = new ShapeRectangle(SHAPE_DRAW_2D, true,
			2.0,-10.0,0.0,
			0.0,null,ColorConstants.white,7.0,
			4.0,10.0, 1.0, LINE_STYLE_SOLID);

        polyline3 = new ShapePolyLine(SHAPE_DRAW_2D, true,
			-5.0,-11.0,0.0,
			ColorConstants.white,null,3,
			_polyline3_pointsDX_xjal(),_polyline3_pointsDY_xjal(),_polyline3_pointsDZ_xjal(),
			false, 10.0, 2.0, LINE_STYLE_SOLID);

        polyline4 = new ShapePolyLine(SHAPE_DRAW_2D, true,
			-13.0,0.0,0.0,
			ColorConstants.white,null,4,
			_polyline4_pointsDX_xjal(),_polyline4_pointsDY_xjal(),_polyline4_pointsDZ_xjal(),
			false, 10.0, 2.0, LINE_STYLE_SOLID);

        iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, true,
			340.0,-425.0,0.0,
			null,ColorConstants.purple,3,
			_iconInfoButton_pointsDX_xjal(),_iconInfoButton_pointsDY_xjal(),_iconInfoButton_pointsDZ_xjal(),
			true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateButtonFill(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            @Override
            public boolean onClick(double localX, double localY) {
                return Store.this.onShapeClick(16, 0, localX, localY);
            }
        };

        iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, true,
			340.0,-425.0,0.0,
			ColorConstants.white,10.0,10.0,
			0.0,1.0, 10.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                updateLineColor(this);
                super.updateDynamicProperties();
            }
        };
    }
}
