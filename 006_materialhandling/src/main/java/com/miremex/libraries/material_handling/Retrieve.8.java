package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.RackUnitAggregator;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.RackStore;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceType;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.Seize;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class Retrieve<T extends Agent> extends MHLBlock_xjal {

	/** 
	 * Determines which resource to use for retrieving items
	 */
	public RackResourceType resourceType;
	
	/** 
	 * Option defining if delays for loading/unloading will be time-driven or defined by the external resource.
	 */
	public RackLoadUnloadType loadUnloadDefinedBy;
	
	/** 
	 * Option defining whether to automatically select an output station among all the station blocks 
	 * available for rack retrieval
	 */
	public boolean autoselectOutputStationEnabled;

	private static final boolean DEBUG = false;

	/**
	 * Keyed by item. Insertion order is kept, so iteration follows the order in which items were
	 * added.
	 */
	private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<>();

	public Release<T> release;
	public MoveTo<T> moveToDest;
	public SeizeTransporter<T> seizeTrans;
	public MoveByTransporter<T> moveToDestT;
	public Seize<T> seize;
	public SeizeCrane<T> seizeCr;
	public RackBayQueue rackBayQueue;
	public Delay<T> WA_1;

	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoSize_Font = new Font("SansSerif", 0, 10);
	/**
	 * Both counter fonts share the size-text font, so changing that one changes all three.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOut_Font = Retrieve._iconInfoSize_Font;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoIn_Font = Retrieve._iconInfoSize_Font;

	protected Level level;
	private Level[] levels5;

	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Each constructor sets its DestinationType and only the fields that type uses. All other
	 * fields stay null. DEST_NODE_XYZ is the only type that sets two fields, node and point.
	 */
	private static class Destination implements Serializable {
		private DestinationType type;
		private Point point;
		private INode node;
		private Attractor attractor;
		private ResourcePool resourcePool;
		private ConveyorPath conveyorPath;
		private Agent agent;
		
		Destination(INode node) {
			this.node = node;
			this.type = DestinationType.DEST_NODE;
		}
		
		Destination(Attractor attractor) {
			this.attractor = attractor;
			this.type = DestinationType.DEST_ATTRACTOR;
		}

		Destination(ResourcePool resourcePool) {
			this.resourcePool = resourcePool;
			this.type = DestinationType.DEST_RESOURCE;
		}
		
		Destination(Agent agent) {
			this.agent = agent;
			this.type = DestinationType.DEST_AGENT;
		}
		
		Destination(Point point) {
			this.point = point;
			this.type = DestinationType.DEST_XYZ;
		}

		Destination(INode node, Point point) {
			this.node = node;
			this.point = point;
			this.type = DestinationType.DEST_NODE_XYZ;
		}
		
		Destination(ConveyorPath conveyorPath) {
			this.conveyorPath = conveyorPath;
			this.type = DestinationType.DEST_CONVEYOR;
		}
	}

	/**
	 * Priorities can be recalculated only when resources are seized through the Process Modeling
	 * Library Seize block. Every other resource type raises an error.
	 */
	public void recalculateAgentPriority(T agent)
	{
		switch(resourceType)
		{
		case PROCESSING_MODELING_LIBRARY_SEIZE:
			seize.recalculateAgentPriority(agent);
			break;
		default:
			error(Messages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.text());
		}
	}
	
	/**
	 * Same restriction as recalculateAgentPriority, applied to all waiting agents at once.
	 */
	public void recalculatePriorities()
	{
		switch(resourceType)
		{
		case PROCESSING_MODELING_LIBRARY_SEIZE:
			seize.recalculatePriorities();
			break;
		default:
			error(Messages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.text());
		}
	}
	
	@Override
	public String toString() {
		return getFullName() + ": Retrieve"
		+ "\n" + "  In:                  " + in.count()
		+ "\n" + "  Out:                 " + out.count()
		+ "\n" + "  Contains:            " + size()
		+ "\n" + "  Number of waiting:   " + nWaitingForResource()
		+ "\n";
	}
	
	/**
	 * Uses the speed of the seized resource in metres per second while one is held. Otherwise it
	 * uses the speed saved on the item.
	 */
	private double getItemSpeed(Agent rackItem) {
		double speed;
		RackItemExtension ext = RackItemExtension.ext(rackItem);
		Agent seizedResource = ext.getSeizedResource();
		if (seizedResource != null) {
			speed = seizedResource.getSpeed(MPS);		
		} else {
			speed = ext.getSavedSpeed();
		}
		return speed;
	}

	/**
	 * Returns a unit only when exactly one unit of the resource is in a moving resource pool and
	 * is not an ITransporter. No such unit, or two or more, gives null.
	 */
	private Agent findMovingResourceUnit(Agent resource) {
		Agent resourceUnit = null;
		for (Agent unit : resource.resourceUnits()) {
			ResourceUnitExtension ext = (ResourceUnitExtension) unit.tryExt(ResourceUnitExtension.class);
			if (ext != null) {
				ResourcePool pool = ext.resourcePool();
				if (pool != null && pool.type == ResourceType.RESOURCE_MOVING && !(unit instanceof ITransporter)) {
					if (resourceUnit == null) {
						resourceUnit = unit;
					} else {
						return null;
					}
				}
			}
		}
		return resourceUnit;
	}

	/**
	 * Each inner block is asked in turn, and the first one that held the agent wins. Only when
	 * none of the first five held it do the movement stages get checked. Null means this block did
	 * not remove the agent.
	 */
	@Override
	public Agent remove_xjal(Agent agent) {
		if (
				seizeTrans.remove_xjal(agent) == null &&
				seizeCr.remove_xjal(agent) == null &&
				seize.remove_xjal(agent) == null &&
				rackBayQueue.remove_xjal(agent) == null &&
				WA_1.remove_xjal(agent) == null) {
			// An agent taken out of moveToDest loses its rack item extension and its state entry,
			// and its seized units are released before it is returned.
			if (moveToDest.remove_xjal(agent) != null) {
				AgentState info = infoOf(agent);
				if (info != null) {
					agent.removeExt_xjal(agent.tryExt(RackItemExtension.class));
					// The entry is removed by its value because infoOf returned the state, not the
					// key.
					agentStates.values().remove(info);
				}
				release.releaseUnitsOf(agent);
				return agent;
			} else if (RackItemExtension.ext(agent).isInsideRemoveInternal()) {
				MHLLogger.warning(Store.class, Messages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.text(), new Object[]{agent});
			}else if (agentStates.containsKey(agent)) {
				MHLLogger.warning(RackStore.class, Messages.ErrorMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.text(), new Object[]{agent});
			} else if (moveToDestT.remove_xjal(agent) != null) {
				return agent;
			}
			return null;
		}
		
		// The agent left one of the waiting or seizing blocks, so the resource it recorded is
		// cleared along with its state.
		RackItemExtension ext = (RackItemExtension) agent.tryExt(RackItemExtension.class);
		if (ext != null) {
			ext.setSeizedResource(null);
		}
		
		agentStates.remove(agent);
		return agent;
	}
	
	/**
	 * The item must have a state with a cell pointer. Otherwise infoOf returns nothing to read the
	 * pointer from.
	 */
	private StorageResourceManagementUnit getSrmUnit(Agent rackItem) {
		CellPointer cellPointer = infoOf(rackItem).cellPointer;
		return getStackerCraneOf(cellPointer);
	}

	/**
	 * Checks in order that the cell has a storage, that the storage has a retrieval system, and
	 * that the system is a StackerCraneSystem. Each failure raises an error naming the storage or
	 * this block.
	 */
	private StackerCraneSystem getStackerCraneSystem2(Agent rackItem) {
		CellPointer pointer = infoOf(rackItem).cellPointer;
		Storage storage = pointer.getStorage();
		if (storage == null)
			error(Messages.ErrorMessage.RETRIEVE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.format(getFullName()));
		if (storage.getRetrievalSystem() == null)
			error(Messages.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.format(storage.getFullName()));
		StorageRetrievalSystem srs = storage.getRetrievalSystem();
		StackerCraneSystem crSystem2 = null;
		if (srs instanceof StackerCraneSystem) {
			crSystem2 = (StackerCraneSystem) srs;
		} else {
			error("Internal error: Unsupported storage and retrieval system");
		}
		
		return crSystem2;
	}
	
	/**
	 * Maps each SRM release moving policy to the crane policy of the same name. Any other value
	 * raises an error and leaves the result null.
	 */
	private ReleaseCrane.CraneReleaseMovingPolicy toCraneReleasePolicy(SRMReleaseMovingPolicy releaseMoving) {
		ReleaseCrane.CraneReleaseMovingPolicy crPolicy = null;
		switch (releaseMoving) {
			case MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS:
				crPolicy = ReleaseCrane.CraneReleaseMovingPolicy.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
				break;
			case MP_STAYS_WHERE_IT_IS:
				crPolicy = ReleaseCrane.CraneReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;
				break;
			default:
				error("Undefined SRM release moving policy %s", releaseMoving.toString());
		}
		return crPolicy;
	}

	/**
	 * Both supported crane types give 0.0. Any other type throws.
	 */
	private double checkCraneType(Crane crane) {
		if (crane instanceof StackerCraneSystem) {
			return 0.0;
		} else if (crane instanceof StackerCrane) {
			return 0.0;
		} else {
			throw error("Internal error: unsupported crane type");
		}
	}

	/**
	 * Negative infinity is never a valid duration. It marks that loading and unloading are not
	 * time-driven, so there is no time from this block.
	 */
	double getRetrievingTime(Agent rackItem) {
		if (loadUnloadDefinedBy == RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
			CellPointer cell = infoOf(rackItem).cellPointer;
			Storage storage = cell.getStorage();
			RackUnitAggregator storageSystem = storage.getStorageSystem();
			// ss is null when the storage's storage system is not a StorageSystem, and it is
			// passed on as null.
			StorageSystem ss = storageSystem instanceof StorageSystem ? (StorageSystem) storageSystem : null;
			return retrievingTimeSRM(rackItem, storage, ss, 
					cell.getStorage().getCell(cell.getUnit(), cell.getBay(), cell.getLevel(), cell.getDepth()), 
					getStackerCraneOf(cell), SECOND);
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	/**
	 * Like getRetrievingTime, this gives negative infinity unless loading and unloading are
	 * time-driven. The time is in seconds.
	 */
	double getUnloadingTime(Agent rackItem) {
		if (loadUnloadDefinedBy == RackLoadUnloadType.RACK_LOAD_UNLOAD_TYPE_TIME) {
			return unloadingTimeSRM((T) rackItem, SECOND);
		} else {
			return Double.NEGATIVE_INFINITY; 
		}
	}
	
	/**
	 * The crane is chosen by the aisle index of the cell, so every cell in one aisle maps to the
	 * same stacker crane.
	 */
	private StorageResourceManagementUnit getStackerCraneOf(CellPointer cell) {
		cell.getUnit();
		// aisle index of the cell, used to pick its stacker crane
		int aisle = MarkupUtils.aisleIndex(cell);
		return cell.getStorage().getStackerCraneSystem().getStackerCrane(aisle);
	}
		
	public boolean isAutoselectOutputStationEnabled() {
		return autoselectOutputStationEnabled;
	}

	private double initFlowcharts(){ 
		return time();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent rackItem) {
		return super.isEmbeddedAgentPresentationVisible(rackItem);
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDX_xjal(){
		return new double[]{ 0.0, 4.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDY_xjal(){
		return new double[]{ 0.0, 4.0, 8.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline3_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0 };
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDX_xjal(){
		return new double[]{ 0.0, 3.0, 3.0, 9.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDY_xjal(){
		return new double[]{ 0.0, 0.0, 8.0, 8.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _polyline4_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0, 0.0 };
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDX_xjal(){
		return new double[]{ 0.0, 10.0, 10.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDY_xjal(){
		return new double[]{ 0.0, 10.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] _iconInfoButton_pointsDZ_xjal(){
		return new double[]{ 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	private void initEvents()
	{
		// An empty array is passed, so the level gains no elements here.
		level.addAll(new LevelElement[0]);
	}

	/**
	 * The ids 5, 6 and 16 must match the ids that the onClick overrides of iconInfo, rectangle and
	 * iconInfoButton pass in. Any other id goes to the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int object, double x, double y) {
		switch (id) {
			// Clicking the counters group always hides it. The info button is the only place that
			// toggles it both ways.
			case 5: /* iconInfo->onClick */
				setCountersVisible(false);
				return false;
			case 6: /* rectangle->onClick */
				return true;
			case 16: /* iconInfoButton->onClick */
				if (!isCountersVisible()) {
					setCountersVisible(true);
				} else {
					setCountersVisible(false);
				}
				return false;
		}
		return super.onShapeClick(id, object, x, y);
	}

	@MireMexInternalCodegenAPI
	private void updateSizeText(com.miremex.engine.presentation.ShapeText element)
	{
		element.setX(20.0);
		element.setY(-27.0);
		element.setText(size());
	}
	@MireMexInternalCodegenAPI
	private void updateOutText(com.miremex.engine.presentation.ShapeText element)
	{
		element.setX(41.0);
		element.setY(0.0);
		element.setText(out.count());
	}
	@MireMexInternalCodegenAPI
	private void updateInText(com.miremex.engine.presentation.ShapeText element)
	{
		element.setX(-1.0);
		element.setY(0.0);
		element.setText(in.count());
	}
	
	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(com.miremex.engine.presentation.ShapeGroup element)
	{
		element.setVisible(isCountersVisible());
	}
	@MireMexInternalCodegenAPI
	private void updateInColor(com.miremex.engine.presentation.ShapeRectangle element)
	{
		element.setFillColor(IconStyle.activeFill(in.count() > 0L));
	}
	@MireMexInternalCodegenAPI
	private void updateSizeBar(com.miremex.engine.presentation.ShapeRectangle element)
	{
		// 40.0 is the full width of the rectangle. The bar starts at 10 wide and grows toward it
		// as IconStyle decides.
		element.setWidth(IconStyle.barWidth(this, size() > 0, 40.0));
		element.setFillColor(IconStyle.BAR_FILL);
	}
	@MireMexInternalCodegenAPI
	private void updateInfoButtonFill(com.miremex.engine.presentation.ShapePolyLine element)
	{
		element.setFillColor(IconStyle.INFO_BUTTON_FILL);
	}
	@MireMexInternalCodegenAPI
	private void updateLineColor(com.miremex.engine.presentation.ShapeLine element)
	{
		element.setColor(ColorConstants.white);
	}
	
	@Override
	public Level[] getLevels(){
		return levels5;
	}

	@MireMexInternalCodegenAPI
	private void initDataSets(){
		// Each dynamic shape sets its own values first and then calls
		// super.updateDynamicProperties, so the update works with the new position and text.
		iconInfoSize = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoSize_Font, ALIGNMENT_CENTER){
			@Override
			public void updateDynamicProperties(){
				updateSizeText(this);
				super.updateDynamicProperties();
			}			
		};
		
		iconInfoOut = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoOut_Font, ALIGNMENT_LEFT){
			@Override
			public void updateDynamicProperties(){
				updateOutText(this);
				super.updateDynamicProperties();
			}			
		};
		
		iconInfoIn = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, ColorConstants.blue, "0", _iconInfoIn_Font, ALIGNMENT_RIGHT){
			@Override
			public void updateDynamicProperties(){
				updateInText(this);
				super.updateDynamicProperties();
			}			
		};
		
		rectangle = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -25.0, -15.0, 0.0, 0.0, null, ColorConstants.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateInColor(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(6, 0, x, y);
			}
		};
		
		// Drawn at the same corner and height as rectangle, so the bar fills the icon from its
		// left edge.
		iconBarActive = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -25.0, -15.0, 0.0, 0.0, null, ColorConstants.purple, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateSizeBar(this);
				super.updateDynamicProperties();
			}			
		};
		
		line = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -16.0, -2.0, 0.0, ColorConstants.white, 10.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		line1 = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -16.0, 9.0, 0.0, ColorConstants.white, 10.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		line2 = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, -17.0, -11.0, 0.0, ColorConstants.white, 0.0, 22.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		rectangle1 = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -13.0, 2.0, 0.0, 0.0, null, ColorConstants.white, 7.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID);
		rectangle2 = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D, true, -13.0, -9.0, 0.0, 0.0, null, ColorConstants.white, 7.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID);
		
		polyline3 = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, 5.0, -3.0, 0.0, ColorConstants.white, null, 3, _polyline3_pointsDX_xjal(), _polyline3_pointsDY_xjal(), _polyline3_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		polyline4 = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, -4.0, -7.0, 0.0, ColorConstants.white, null, 4, _polyline4_pointsDX_xjal(), _polyline4_pointsDY_xjal(), _polyline4_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		
		// Its points, (0,0), (10,10) and (10,0), make a filled right triangle 10 units wide at the
		// icon corner. iconInfoButtonLine draws its diagonal.
		iconInfoButton = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D, true, 510.0, -405.0, 0.0, null, ColorConstants.purple, 3, _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateInfoButtonFill(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(16, 0, x, y);
			}
		};
		iconInfoButtonLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D, true, 510.0, -405.0, 0.0, ColorConstants.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID){
			@Override
			public void updateDynamicProperties(){
				updateLineColor(this);
				super.updateDynamicProperties();
			}			
		};
		
	}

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
	protected com.miremex.engine.presentation.ShapeGroup iconMnemonic;
	protected com.miremex.engine.presentation.ShapePolyLine iconInfoButton;
	protected com.miremex.engine.presentation.ShapeLine iconInfoButtonLine;

	@MireMexInternalCodegenAPI
	private void createLevels(){
		iconInfo = 
        new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true, 480.0, -390.0, 0.0, 0.0,
        		new Object[]{
        		iconInfoSize,
        		iconInfoOut,
        		iconInfoIn
        		}
        ){
			@Override
			public void updateDynamicProperties(){
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}			
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y){
				return Retrieve.this.onShapeClick(5, 0, x, y);
			}
        		
        };
		iconMnemonic = 
        new com.miremex.engine.presentation.ShapeGroup(this, SHAPE_DRAW_2D, true, 505.0, -390.0, 0.0, 0.0,
        		new Object[]{
        		rectangle,
        		iconBarActive,
        		line,
        		line1,
        		line2,
        		rectangle1,
        		rectangle2,
        		polyline3,
        		polyline4
        		}
        );
    }
    
    @MireMexInternalCodegenAPI
	private void initialize(){
	}

	/**
	 * The level must exist before initDataSets runs, and levels5 appends it after the levels of
	 * the superclass. Until this runs, getLevels returns null.
	 */
	private void onOwnerSet(){
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels5 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level} );
		
		initDataSets();
	}
}
