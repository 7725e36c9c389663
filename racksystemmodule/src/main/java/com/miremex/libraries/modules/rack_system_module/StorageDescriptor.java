/*
 * Models a rack storage as a simulation agent: it holds four shelf parameters (shelf count, shelf
 * height in meters, an in-slot speed flag and an in-slot speed in meters per second), exposes them
 * through typed setters, unit-converting accessors and name-based setParameter/getParameter, and
 * runs the engine lifecycle that builds one drawing level and its presentation groups. Storage
 * operations such as store, reserve, retrieve, counts, free-cell queries and deactivation check
 * unit, bay, slot or cell addresses against the Storage markup and then delegate to a
 * StorageController. The controller comes from setController or is fetched lazily from
 * RackModuleHelper using the markup, so setMarkup must run before any method that calls
 * ensureController. Methods that skip ensureController fall back to empty lists, zero, null or a
 * fixed boolean while no controller is present.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Pair;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.RackAccessSide;
import com.miremex.engine.markup.RackSkuFlow;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageCellState;
import com.miremex.engine.markup.StorageSlot;
import com.miremex.engine.markup.rack_system.IStorageDescriptor;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements IStorageDescriptor on top of Agent; the parameter fields are public, but writes that
 * should fire change hooks must go through the set_ methods.
 */
public class StorageDescriptor extends Agent implements IStorageDescriptor {

	/**
	 * Defaults to 1 in setParametersToDefaultValues and must be positive when onStartup runs
	 * checkParameters.
	 */
	public int numberOfShelves;

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double shelfHeight;

	/**
	 * Defaults to false; unlike the other three parameters it is not checked in checkParameters.
	 */
	public boolean specifiedInslotSpeed;

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double inslotSpeed;

	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	/**
	 * Null until setController or ensureController supplies it; many query methods test it for
	 * null and return a default instead of fetching it.
	 */
	private StorageController controller;
	/**
	 * Used for address validation, error reporting and controller lookup; setMarkup casts whatever
	 * AbstractMarkup it gets to Storage, so another subtype fails with ClassCastException.
	 */
	public Storage markup;
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(StorageDescriptor.class);

	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10);
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;
	/**
	 * The single view area that getViewAreas registers under the key _origin_VA.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 1;
	/**
	 * Created by createLevels during initStructure; levels wraps just this one level.
	 */
	protected Level level;
	private Level[] levels;

	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

	/**
	 * Link collection that drawLinksToAgents draws and getLinkToAgentStandard_xjal exposes.
	 */
	public LinkToAgentCollection<Agent, Agent> connections = new LinkToAgentStandardImpl<>(this, _connections_commonAnimationSettings_xjal);

	public StorageDescriptor() {
	}

	/**
	 * Calls markParametersAreSet, then writes the four fields directly instead of through the set_
	 * methods, so no change hooks or onChange run; unlike the engine constructor it does not call
	 * initStructure.
	 */
	public StorageDescriptor(int numberOfShelves, double shelfHeight, boolean specifiedInslotSpeed, double inslotSpeed) {
		markParametersAreSet();

		this.numberOfShelves = numberOfShelves;
		this.shelfHeight = shelfHeight;
		this.specifiedInslotSpeed = specifiedInslotSpeed;
		this.inslotSpeed = inslotSpeed;
	}

	public StorageDescriptor(Engine engine, Agent owner, AgentList<? extends StorageDescriptor> ownerPopulation) {
		// initStructure runs right after the super constructor, so the level already exists when
		// doCreate later initializes and wraps it.
		super(engine, owner, ownerPopulation);
		initStructure();
	}

	@MireMexInternalCodegenAPI
	public int _numberOfShelves_DefaultValue_xjal() {
		return 1;
	}

	@MireMexInternalCodegenAPI
	protected void onChange_numberOfShelves_xjal(int oldValue) {
	}

	protected void onChange_numberOfShelves() {
		onChange_numberOfShelves_xjal(this.numberOfShelves);
	}

	/**
	 * Assigns the value, then fires the _xjal hook with the previous value and then onChange, but
	 * only when the value differs; setting the current value does nothing.
	 */
	public void set_numberOfShelves(int numberOfShelves) {
		if (numberOfShelves != this.numberOfShelves) {
			int oldValue = this.numberOfShelves;
			this.numberOfShelves = numberOfShelves;
			this.onChange_numberOfShelves_xjal(oldValue);
			this.onChange();
		}
	}

	@MireMexInternalCodegenAPI
	public double _shelfHeight_DefaultValue_xjal() {
		return 1.0D;
	}

	public double shelfHeight(LengthUnits units) {
		// Converts the stored meter value into the requested units without changing the field.
		return METER.convertTo(this.shelfHeight, units);
	}

	@MireMexInternalCodegenAPI
	protected void onChange_shelfHeight_xjal(double oldValue) {
	}

	protected void onChange_shelfHeight() {
		onChange_shelfHeight_xjal(this.shelfHeight);
	}

	public void set_shelfHeight(double shelfHeight) {
		// Uses exact != on doubles, so any difference, even one from rounding, counts as a change
		// and fires the hooks.
		if (shelfHeight != this.shelfHeight) {
			double oldValue = this.shelfHeight;
			this.shelfHeight = shelfHeight;
			this.onChange_shelfHeight_xjal(oldValue);
			this.onChange();
		}
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_shelfHeight() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_shelfHeight() {
		return METER;
	}

	public void set_shelfHeight(double value, LengthUnits units) {
		// Converts the caller's value to meters first, so the change test in set_shelfHeight
		// compares meters with meters.
		this.set_shelfHeight(units.convertTo(value, METER));
	}

	@MireMexInternalCodegenAPI
	public boolean _specifiedInslotSpeed_DefaultValue_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	protected void onChange_specifiedInslotSpeed_xjal(boolean oldValue) {
	}

	protected void onChange_specifiedInslotSpeed() {
		onChange_specifiedInslotSpeed_xjal(this.specifiedInslotSpeed);
	}

	public void set_specifiedInslotSpeed(boolean specifiedInslotSpeed) {
		if (specifiedInslotSpeed != this.specifiedInslotSpeed) {
			boolean oldValue = this.specifiedInslotSpeed;
			this.specifiedInslotSpeed = specifiedInslotSpeed;
			this.onChange_specifiedInslotSpeed_xjal(oldValue);
			this.onChange();
		}
	}

	@MireMexInternalCodegenAPI
	public double _inslotSpeed_DefaultValue_xjal() {
		return 1.0D;
	}

	public double inslotSpeed(SpeedUnits units) {
		// Converts the stored meters-per-second value into the requested units without changing
		// the field.
		return MPS.convertTo(this.inslotSpeed, units);
	}

	@MireMexInternalCodegenAPI
	protected void onChange_inslotSpeed_xjal(double oldValue) {
	}

	protected void onChange_inslotSpeed() {
		onChange_inslotSpeed_xjal(this.inslotSpeed);
	}

	public void set_inslotSpeed(double inslotSpeed) {
		// Same exact double comparison as set_shelfHeight: hooks and onChange fire only on a real
		// change.
		if (inslotSpeed != this.inslotSpeed) {
			double oldValue = this.inslotSpeed;
			this.inslotSpeed = inslotSpeed;
			this.onChange_inslotSpeed_xjal(oldValue);
			this.onChange();
		}
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_inslotSpeed() {
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_inslotSpeed() {
		return MPS;
	}

	public void set_inslotSpeed(double value, SpeedUnits units) {
		// Converts to meters per second before the plain setter compares and stores it.
		this.set_inslotSpeed(units.convertTo(value, MPS));
	}

	public void onAgentStorage(Agent agent, StorageCell cell) {
	}

	public void onAgentRetrieval(Agent agent, StorageCell cell) {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.numberOfShelves = this._numberOfShelves_DefaultValue_xjal();
		this.shelfHeight = this._shelfHeight_DefaultValue_xjal();
		this.specifiedInslotSpeed = this._specifiedInslotSpeed_DefaultValue_xjal();
		this.inslotSpeed = this._inslotSpeed_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean callOnChange) {
		// Dispatches on the name's hash and confirms with equals, because distinct strings can
		// share a hash; a name matching no case, or a hash match whose equals fails, drops through
		// to the superclass.
		switch (name.hashCode()) {
			case -535542456:
				if (name.equals("numberOfShelves")) {
					// With callOnChange the typed setter runs and fires hooks only on a real
					// change; otherwise the field is written silently. Any Number is accepted and
					// narrowed, e.g. a Double of 2.7 becomes 2 shelves.
					if (callOnChange) {
						this.set_numberOfShelves(((Number) value).intValue());
					} else {
						this.numberOfShelves = ((Number) value).intValue();
					}

					return true;
				}
				break;
			case 116003825:
				if (name.equals("shelfHeight")) {
					if (callOnChange) {
						this.set_shelfHeight(((Number) value).doubleValue());
					} else {
						this.shelfHeight = ((Number) value).doubleValue();
					}

					return true;
				}
				break;
			case 832872804:
				if (name.equals("inslotSpeed")) {
					if (callOnChange) {
						this.set_inslotSpeed(((Number) value).doubleValue());
					} else {
						this.inslotSpeed = ((Number) value).doubleValue();
					}

					return true;
				}
				break;
			case 1842978196:
				if (name.equals("specifiedInslotSpeed")) {
					if (callOnChange) {
						// Casting to boolean unboxes, so value must be a Boolean; null throws
						// NullPointerException and another type throws ClassCastException.
						this.set_specifiedInslotSpeed((boolean) value);
					} else {
						this.specifiedInslotSpeed = (boolean) value;
					}

					return true;
				}
		}

		return super.setParameter(name, value, callOnChange);
	}

	@Override
	public <T> T getParameter(String name) {
		// Boxes the matching field; the cast to T is unchecked, so requesting the wrong type fails
		// only where the caller uses the result.
		switch (name.hashCode()) {
			case -535542456:
				if (name.equals("numberOfShelves")) {
					return (T) Integer.valueOf(this.numberOfShelves);
				}
				break;
			case 116003825:
				if (name.equals("shelfHeight")) {
					return (T) Double.valueOf(this.shelfHeight);
				}
				break;
			case 832872804:
				if (name.equals("inslotSpeed")) {
					return (T) (Double.valueOf(this.inslotSpeed));
				}
				break;
			case 1842978196:
				if (name.equals("specifiedInslotSpeed")) {
					return (T) (Boolean.valueOf(this.specifiedInslotSpeed));
				}
		}

		// Names handled by none of the cases are resolved by the superclass.
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterNames() {
		// On the first call, builds the superclass names followed by the four parameters in
		// declaration order and stores them in the static cache, so later calls return the same
		// array instance.
		String[] names = parameterNames;
		if (names == null) {
			List list = new ArrayList(Arrays.asList(super.getParameterNames()));
			list.add("numberOfShelves");
			list.add("shelfHeight");
			list.add("specifiedInslotSpeed");
			list.add("inslotSpeed");
			names = (String[]) list.toArray(new String[list.size()]);
			parameterNames = names;
		}

		return names;
	}

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> viewAreas) {
		// A null map only counts: the result is this class's one view area plus whatever the
		// superclass reports.
		if (viewAreas != null) {
			viewAreas.put("_origin_VA", this._origin_VA);
		}

		return 1 + super.getViewAreas(viewAreas);
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	public Scale getScale() {
		return scale;
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return this.presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return this.icon;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		// Rebuilds the level structure after the base structure, just as the engine constructor
		// does.
		super.instantiateBaseStructure_xjal();
		this.initStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		// Runs the owner update after the superclass has handled the owner change.
		this.updateOwner();
	}

	@MireMexInternalCodegenAPI
	private void initStructure() {
		// Levels are created before the owner update, so the level field is set by the time
		// doCreate runs.
		this.createLevels();
		this.updateOwner();
	}

	@MireMexInternalCodegenAPI
	private void updateOwner() {
	}

	@MireMexInternalCodegenAPI
	private void initShapes() {
	}

	public Level[] getLevels() {
		return this.levels;
	}

	@MireMexInternalCodegenAPI
	private void initLevelElements() {
		// Adds an empty element array, so the level holds no shapes of its own.
		this.level.addAll(new LevelElement[0]);
	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	@MireMexInternalCodegenAPI
	private void afterLevelsCreated() {
	}

	private void createLevels() {
		// Builds the single level drawn in both 2D and 3D at height 0, then stores it as the one
		// entry of levels.
		this.level = (new Level(this, "level", SHAPE_DRAW_2D3D, 0.0D, true, true));
		this.levels = new Level[]{this.level};
		this.afterLevelsCreated();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order matters: the level from initStructure must receive its elements and be initialized
		// before the presentation group wraps it; the icon reads its model element descriptors
		// from the element property keyed by this class's full name, initial conditions are
		// applied next, and afterCreate runs last.
		super.doCreate();
		this.setupVariables();
		this.initShapes();
		this.initLevelElements();
		this.level.initialize();
		this.presentation = (new ShapeTopLevelPresentationGroup(this, true, 0.0D, 0.0D, 0.0D, 0.0D, new Object[]{this.level}));
		this.icon = (new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.modules.rack_system_module.StorageDescriptor.icon", "modelElementDescriptors"), new Object[0]));
		this.icon.setIconOffsets(0.0D, 0.0D);
		this.setupInitialConditions_xjal(StorageDescriptor.class);
		this.afterCreate();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// Parameters are checked only after the superclass startup has run, with the markup used
		// for error reporting.
		checkParameters();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		this.setupVariables();
	}

	@MireMexInternalCodegenAPI
	private void setupVariables() {
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return this.connections;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean drawLinks, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(drawLinks, animator);
		// The connections collection is drawn only when links are requested; the superclass
		// drawing runs in both cases.
		if (drawLinks) {
			animator.drawLink(this, this.connections, true, true);
		}

	}

	@Override
	public AgentList<? extends StorageDescriptor> getPopulation() {
		// Narrows the superclass result to a population of StorageDescriptor; the cast is
		// unchecked.
		return (AgentList<? extends StorageDescriptor>) super.getPopulation();
	}

	@Override
	public List<? extends StorageDescriptor> agentsInRange(double distance) {
		return (List<? extends StorageDescriptor>) super.agentsInRange(distance);
	}

	public double getFillRatio(int unit, int bay, int level, int depth) {
		// Needs a controller, so it is fetched here if absent before the fill ratio of that cell
		// address is read.
		ensureController();
		return controller.getFillRatio(unit, bay, level, depth);
	}

	@MireMexInternalAPI
	public void setController(StorageController controller) {
		this.controller = controller;
	}

	public void enableDebugAnimator(ShapeDrawMode drawMode) {
		ensureController();
		controller.createDebugAnimator(drawMode);
	}

	// Asks the rack module helper for this storage's controller when none has been set yet.
	private void ensureController() {
		// An existing controller, whether from setController or an earlier lookup, is kept;
		// otherwise the helper for the markup's space returns the controller for this markup, and
		// it is cached in the field.
		if (controller == null) {
			// The lookup below needs the markup's space, so a missing markup is reported as an
			// internal error.
			if (markup == null) {
				error("Internal error: markup is not ready yet");
			}
			RackModuleHelper helper = RackModuleHelper.getHelper(markup.getSpace());
			controller = helper.getStorageController(markup);
		}
	}

	public void setMarkup(AbstractMarkup markup) {
		this.markup = (Storage) markup;
	}

	/**
	 * Because getAccessSide returns LEFT for every unit, this yields true for selective and
	 * drive-in racks and false for any other rack type.
	 */
	public boolean isUnitAccessibleFromLeftAdd(int unit) {
		if (markup.getRackType() == RackType.RACK_TYPE_SELECTIVE) {
			if (getAccessSide(unit) == RackAccessSide.LEFT) {
				return true;
			}
			return false;
		} else if (markup.getRackType() == RackType.RACK_TYPE_DRIVE_IN) {
			if (getAccessSide(unit) == RackAccessSide.LEFT) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * With every unit on the LEFT side this yields false for all rack types.
	 */
	public boolean isUnitAccessibleFromRightAdd(int unit) {
		if (markup.getRackType() == RackType.RACK_TYPE_SELECTIVE) {
			if (getAccessSide(unit) == RackAccessSide.RIGHT) {
				return true;
			}
			return false;
		} else if (markup.getRackType() == RackType.RACK_TYPE_DRIVE_IN) {
			if (getAccessSide(unit) == RackAccessSide.RIGHT) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean isUnitAccessibleFromLeftRemove(int unit) {
		// Under LIFO the removal side equals the adding side; under any other SKU flow it is the
		// opposite side. Example: a selective LIFO rack gives true here, and the same rack with
		// another flow gives false.
		if (markup.getRackType() == RackType.RACK_TYPE_SELECTIVE) {
			boolean isLifo = markup.getSkuFlow() == RackSkuFlow.RACK_SKU_FLOW_LIFO;
			boolean isUnitAccessibleFromLeftAdd = isUnitAccessibleFromLeftAdd(unit);
			return isLifo ? isUnitAccessibleFromLeftAdd : !isUnitAccessibleFromLeftAdd;
		} else if (markup.getRackType() == RackType.RACK_TYPE_DRIVE_IN) {
			boolean isLifo = markup.getSkuFlow() == RackSkuFlow.RACK_SKU_FLOW_LIFO;
			boolean isUnitAccessibleFromLeftAdd = isUnitAccessibleFromLeftAdd(unit);
			return isLifo ? isUnitAccessibleFromLeftAdd : !isUnitAccessibleFromLeftAdd;
		}
		return false;
	}

	public boolean isUnitAccessibleFromRightRemove(int unit) {
		// Mirror of the left check: a selective or drive-in rack with a non-LIFO flow gives true,
		// because the right side is not an adding side, while LIFO gives false; other rack types
		// give false.
		if (markup.getRackType() == RackType.RACK_TYPE_SELECTIVE) {
			boolean isLifo = markup.getSkuFlow() == RackSkuFlow.RACK_SKU_FLOW_LIFO;
			boolean isUnitAccessibleFromRightAdd = isUnitAccessibleFromRightAdd(unit);
			return isLifo ? isUnitAccessibleFromRightAdd : !isUnitAccessibleFromRightAdd;
		} else if (markup.getRackType() == RackType.RACK_TYPE_DRIVE_IN) {
			boolean isLifo = markup.getSkuFlow() == RackSkuFlow.RACK_SKU_FLOW_LIFO;
			boolean isUnitAccessibleFromRightAdd = isUnitAccessibleFromRightAdd(unit);
			return isLifo ? isUnitAccessibleFromRightAdd : !isUnitAccessibleFromRightAdd;
		}
		return false;
	}

	private void checkParameters() {
		// Each value is checked positive, with the markup passed so errors are reported against
		// this storage.
		RackUtils.checkValueIsPositive(numberOfShelves, "numberOfShelves", markup);
		RackUtils.checkValueIsPositive(inslotSpeed, "inslotSpeed", markup);
		RackUtils.checkValueIsPositive(shelfHeight, "shelfHeight", markup);
	}

	public int getNumberOfShelves() {
		return numberOfShelves;
	}

	public void setNumberOfShelves(int numberOfShelves) {
		set_numberOfShelves(numberOfShelves);
	}

	@Override
	public double getInslotSpeed(SpeedUnits speedUnits) {
		return inslotSpeed(speedUnits);
	}

	public void setInslotSpeed(double inslotSpeed, SpeedUnits units) {
		set_inslotSpeed(inslotSpeed, units);
	}

	public double getShelfHeight(LengthUnits lengthUnits) {
		return shelfHeight(lengthUnits);
	}

	public void setShelfHeight(double shelfHeight, LengthUnits units) {
		set_shelfHeight(shelfHeight, units);
	}

	/**
	 * Total capacity comes from the controller, which is fetched first if missing.
	 */
	public int capacity() {
		ensureController();
		return controller.getTotalCapacity();
	}

	public List<StorageCell> reservedCells(int unit, int bay, int slot) {
		// The slot address is checked even when no controller exists; without one, an immutable
		// empty list is returned.
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		if (controller != null) {
			return controller.getCellsInSlot(StorageCellState.RESERVED, slotPointer);
		}
		return Collections.emptyList();
	}

	public List<Agent> getAgentsInCell(int unit, int bay, int level, int depth) {
		// Checks the four-part cell address against the markup before looking up agents; an
		// immutable empty list is returned when there is no controller.
		if (!CellPointer.isValid(this.markup, unit, bay, level, depth)) {
			this.markup.error(StorageMessages.StorageError.INVALID_CELL_ADDRESS.formatMessage(new CellPointer(this.markup, unit, bay, level, depth)));
		}
		if (controller != null) {
			return controller.getAgentsAt(unit, bay, level, depth);
		}
		return Collections.emptyList();
	}

	public List<Agent> getAgents() {
		if (controller != null) {
			return controller.getAllAgents();
		}
		return Collections.emptyList();
	}

	/**
	 * Looks up the pair of agent and cell for the given agent and returns its agent; null when
	 * there is no controller or the controller returns no pair.
	 */
	public Agent retrieveAgent(Agent agent) {
		if (controller != null) {
			Pair<Agent, CellPointer> retrieved = controller.getAgentAndCell(agent);
			if (retrieved != null) {
				Agent retrievedAgent = retrieved.getFirst();
				CellPointer cell = retrieved.getSecond();
				return retrievedAgent;
			}
		}
		return null;
	}

	public int nRetrieved() {
		if (controller != null) {
			return controller.getRetrievedCount();
		}
		return 0;
	}

	public boolean contains(Agent agent) {
		if (controller != null) {
			return controller.containsAgent(agent);
		}
		return false;
	}

	public List<StorageCell> getCells() {
		ensureController();
		return controller.getAllCells();
	}

	/**
	 * Fetches the controller first, then asks whether the checked slot can still be reserved.
	 */
	public boolean hasSpace(int unit, int bay, int slot) {
		ensureController();
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		return controller.canReserveSlot(slotPointer);
	}

	public void resetStats() {
		if (controller != null) {
			controller.resetCounters();
		}
	}

	/**
	 * Counts cells in RESERVED state; zero without a controller.
	 */
	public int nReserved() {
		if (controller != null) {
			return controller.countCells(StorageCellState.RESERVED);
		}
		return 0;
	}

	public int nStored() {
		if (controller != null) {
			return controller.getStoredCount();
		}
		return 0;
	}

	/**
	 * Utilization is 0 while there is no controller.
	 */
	public double utilization() {
		if (controller != null) {
			return controller.getUtilization();
		}
		return 0d;
	}

	/**
	 * Reserves the checked slot for the agent; the controller is fetched first, so this fails
	 * without markup.
	 */
	public void reserve(int unit, int bay, int slot, Agent agent) {
		ensureController();
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		controller.reserveSlot(slotPointer, agent);
	}

	/**
	 * Same pattern as the slot overload but at bay level: check, then reserved cells of that bay
	 * or an immutable empty list.
	 */
	public List<StorageCell> reservedCells(int unit, int bay) {
		BayPointer bayPointer = new BayPointer(markup, unit, bay);
		if (!bayPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(bayPointer));
		}
		if (controller != null) {
			return controller.getCellsInBay(StorageCellState.RESERVED, bayPointer);
		}
		return Collections.emptyList();
	}

	public void unreserve(Agent agent) {
		if (controller != null) {
			controller.unreserve(agent);
		}
	}

	/**
	 * True when the controller reports any unit with room; unlike the address overload it checks
	 * no address.
	 */
	public boolean hasSpace() {
		ensureController();
		return controller.anyUnitAvailable();
	}

	public int nFreeCells() {
		ensureController();
		return controller.countCells(StorageCellState.FREE);
	}

	public StorageCell getRandomFreeCell() {
		ensureController();
		return controller.getRandomAvailableCell();
	}

	public List<StorageCell> freeCellsInUnit(int unit) {
		ensureController();
		// Valid units run from 0 to getNumberOfRacks() minus 1; with 3 racks, unit 3 or -1 is
		// reported.
		if (unit < 0 || unit >= this.markup.getNumberOfRacks()) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(this.markup, unit)));
		}
		return controller.getCellsInUnit(StorageCellState.FREE, unit);
	}

	public List<StorageCell> freeCellsInBay(int unit, int bay) {
		ensureController();
		BayPointer bayPointer = new BayPointer(markup, unit, bay);
		if (!bayPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(bayPointer));
		}
		return controller.getCellsInBay(StorageCellState.FREE, bayPointer);
	}

	public List<StorageCell> freeCellsInSlot(int unit, int bay, int slot) {
		ensureController();
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		return controller.getCellsInSlot(StorageCellState.FREE, slotPointer);
	}

	public boolean isFree(int unit, int bay, int slot, int depth) {
		// Without a controller every address reports true after the check; with one, only a cell
		// in FREE state counts, so a RESERVED cell reports false.
		if (!CellPointer.isValid(markup, unit, bay, slot, depth)) {
			markup.error(StorageMessages.StorageError.INVALID_CELL_ADDRESS.formatMessage(new CellPointer(markup, unit, bay, slot, depth)));
		}
		if (controller != null) {
			StorageCell cell = controller.getCellAt(unit, bay, slot, depth);
			return cell.getState() == StorageCellState.FREE;
		}
		return true;
	}

	public int size() {
		if (controller != null) {
			return controller.getOccupiedCount();
		}
		return 0;
	}

	/**
	 * Returns the agent the controller takes from the checked slot, or null when there is no
	 * controller or nothing is returned.
	 */
	public Agent retrieve(int unit, int bay, int slot) {
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		if (controller != null) {
			Pair<Agent, CellPointer> retrieved = controller.retrieveFromSlot(slotPointer);
			if (retrieved != null) {
				Agent retrievedAgent = retrieved.getFirst();
				CellPointer cell = retrieved.getSecond();
				return retrievedAgent;
			}
		}
		return null;
	}

	/**
	 * No address is given, so the controller picks where the agent goes.
	 */
	public void store(Agent agent) {
		ensureController();
		controller.store(agent);
	}

	public int nFreeCells(int unit) {
		ensureController();
		if (unit < 0 || unit >= this.markup.getNumberOfRacks()) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(this.markup, unit)));
		}
		return controller.countCellsInUnit(StorageCellState.FREE, unit);
	}

	public int nFreeCells(int unit, int bay) {
		ensureController();
		// Uses the static validity check and builds a BayPointer only for the error message.
		if (!BayPointer.isValid(this.markup, unit, bay)) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(new BayPointer(this.markup, unit, bay)));
		}
		return controller.countCellsInBay(StorageCellState.FREE, unit, bay);
	}

	public int nFreeCells(int unit, int bay, int level) {
		ensureController();
		if (!SlotPointer.isValid(this.markup, unit, bay, level)) {
			// The third index is checked as a slot address and passed on as a level.
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(new SlotPointer(this.markup, unit, bay, level)));
		}
		return controller.countCellsInSlot(StorageCellState.FREE, unit, bay, level);
	}

	public List<StorageCell> reservedCells(int unit) {
		// Unlike freeCellsInUnit, this does not fetch the controller, so without one it returns an
		// immutable empty list after the range check.
		if (unit < 0 || unit >= this.markup.getNumberOfRacks()) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(this.markup, unit)));
		}
		if (controller != null) {
			return controller.getCellsInUnit(StorageCellState.RESERVED, unit);
		}
		return Collections.emptyList();
	}

	public boolean unitHasAvailableCells(int unit, Agent agent) {
		// Without a controller the unit is treated as having room for any agent.
		if (controller == null) {
			return true;
		}
		return controller.unitHasAvailableCells(unit, agent);
	}

	public StorageCell getCell(int unit, int bay, int level, int depth) {
		ensureController();
		if (!CellPointer.isValid(markup, unit, bay, level, depth)) {
			markup.error(StorageMessages.StorageError.INVALID_CELL_ADDRESS.formatMessage(new CellPointer(markup, unit, bay, level, depth)));
		}
		return controller.getCellAt(unit, bay, level, depth);
	}

	public void reserve(int unit, int bay, Agent agent) {
		ensureController();
		BayPointer bayPointer = new BayPointer(markup, unit, bay);
		if (!bayPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(bayPointer));
		}
		controller.reserveBay(bayPointer, agent);
	}

	/**
	 * Finds the cell holding the given agent through the controller, which is fetched first if
	 * missing.
	 */
	public StorageCell getCell(Agent agent) {
		ensureController();
		return controller.getCellOf(agent);
	}

	/**
	 * Bay-level retrieval: returns the agent taken from the checked bay, or null when there is no
	 * controller or nothing is returned.
	 */
	public Agent retrieve(int unit, int bay) {
		BayPointer bayPointer = new BayPointer(markup, unit, bay);
		if (!bayPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(bayPointer));
		}
		if (controller != null) {
			Pair<Agent, CellPointer> retrieved = controller.retrieveFromBay(bayPointer);
			if (retrieved != null) {
				Agent retrievedAgent = retrieved.getFirst();
				CellPointer cell = retrieved.getSecond();
				return retrievedAgent;
			}
		}
		return null;
	}

	/**
	 * Unit-level retrieval after the same 0 to getNumberOfRacks() minus 1 range check.
	 */
	public Agent retrieve(int unit) {
		if (unit < 0 || unit >= this.markup.getNumberOfRacks()) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(this.markup, unit)));
		}
		if (controller != null) {
			Pair<Agent, CellPointer> retrieved = controller.retrieveFromUnit(unit);
			if (retrieved != null) {
				Agent retrievedAgent = retrieved.getFirst();
				CellPointer cell = retrieved.getSecond();
				return retrievedAgent;
			}
		}
		return null;
	}

	public boolean isSpecifiedInslotSpeed() {
		return this.specifiedInslotSpeed;
	}

	public void setSpecifiedInslotSpeed(boolean specifiedInslotSpeed) {
		set_specifiedInslotSpeed(specifiedInslotSpeed);
	}

	// Every unit is currently accessed from the left side.
	private RackAccessSide getAccessSide(int unit) {
		return RackAccessSide.LEFT;
	}

	public void enableGeometryAnimator() {
		ensureController();
		controller.createGeometryAnimator();
	}

	public StorageSlot getSlotPointer(int unit, int bay, int slot) {
		// The checked pointer object itself is returned as the StorageSlot; the controller is
		// fetched first.
		ensureController();
		SlotPointerPublic spp = new SlotPointerPublic(markup, unit, bay, slot);
		if (!spp.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(spp));
		}
		return spp;
	}

	public void store(Agent agent, int unit) {
		// The unit range is checked before the controller is fetched, so an invalid unit is
		// reported first even when no controller exists yet.
		if (unit < 0 || unit >= this.markup.getNumberOfRacks()) {
			this.markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(this.markup, unit)));
		}
		ensureController();
		controller.storeInUnit(agent, unit);
	}

	public void store(Agent agent, int unit, int bay) {
		// Same order as the unit overload: check the bay address, then fetch the controller and
		// store into that bay.
		BayPointer bayPointer = new BayPointer(markup, unit, bay);
		if (!bayPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(bayPointer));
		}
		ensureController();
		controller.storeInBay(agent, bayPointer);
	}

	public void store(Agent agent, int unit, int bay, int slot) {
		SlotPointer slotPointer = new SlotPointer(markup, unit, bay, slot);
		if (!slotPointer.isValid()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(slotPointer));
		}
		ensureController();
		controller.storeInSlot(agent, slotPointer);
	}

	public void deactivateCells(int unit, int bay, int slot) {
		// The third index is passed to deactivateLevel, so the slot here is addressed as a level
		// of that bay.
		if (!SlotPointer.isValid(markup, unit, bay, slot)) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(new SlotPointer(markup, unit, bay, slot)));
		}
		ensureController();
		controller.deactivateLevel(unit, bay, slot);
	}

	public void deactivateCells(int unit, int bay) {
		if (!BayPointer.isValid(markup, unit, bay)) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(new BayPointer(markup, unit, bay)));
		}
		ensureController();
		controller.deactivateBay(unit, bay);
	}

	/**
	 * Deactivates a whole unit after the same range check used by the other unit-level methods.
	 */
	public void deactivateCells(int unit) {
		if (unit < 0 || unit >= markup.getNumberOfRacks()) {
			markup.error(StorageMessages.StorageError.INVALID_RANGE_ADDRESS.formatMessage(RackModuleHelper.unitToString(markup, unit)));
		}
		ensureController();
		controller.deactivateUnit(unit);
	}
}
