/*
 * Moves an item from one conveyor to another by wrapping an embedded ConveyorEnter block whose in
 * and out ports are mapped onto this block's in and out ports. The embedded block's location,
 * orientation, enter and exit callbacks are routed back to this block's overridable methods. On
 * enter, the item's current ConveyorItem is stored in an insertion-ordered map. The item is then
 * either removed from its path controller (target on the same conveyor) or has its conveyor link
 * cleared. On exit to a different conveyor, the stored ConveyorItem is linked behind the item's
 * new one before the entry is dropped. The constructor builds the embedded block, level and
 * shapes; doCreate initializes the presentation and maps ports; doStart starts the embedded block.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A block that transfers an item from one conveyor to another.
 */
public class ConveyorTransfer_xjal<T extends Agent> extends MHLBlock_xjal {

	////// ADDITIONAL API
	@MireMexCustomSerialization
	private transient LinkedHashMap<T, ItemEntry> entries = new LinkedHashMap<>();

	/**
	 * Keeps the ConveyorItem an item carried at the moment it entered, so handleExit can still
	 * reach it after handleEnter has cleared the item's own link. The field is transient, so
	 * default Java serialization does not write it; it is marked for the engine's custom
	 * serialization instead.
	 */
	class ItemEntry implements Serializable {
		private static final long serialVersionUID = 1;
		@MireMexCustomSerialization
		private final transient ConveyorItem item;

		ItemEntry(final ConveyorItem item) {
			this.item = item;
		}
	}

	/**
	 * Built once per class from ConveyorTransfer_xjal.class and shared by all instances;
	 * getElementDesciptors returns this same map.
	 */
	@MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorTransfer_xjal.class);

	@MireMexInternalCodegenAPI
    protected static final int FIRST_INDEX = 0;

    /**
	 * 
	 * Embedded enter block that items pass through.
	 */
    public ConveyorEnter_xjal<T> enter;

    @MireMexInternalCodegenAPI
    protected static final int SECOND_INDEX = 2;

    @MireMexInternalCodegenAPI
    protected static final int THIRD_INDEX = 3;

    @MireMexInternalCodegenAPI
    protected static final int FOURTH_INDEX = 4;

    @MireMexInternalCodegenAPI
    protected static final int FIFTH_INDEX = 5;

    @MireMexInternalCodegenAPI
    protected static final int SIXTH_INDEX = 6;

    @MireMexInternalCodegenAPI
    protected static final int SEVENTH_INDEX = 7;

    @MireMexInternalCodegenAPI
    protected static final int EIGHTH_INDEX = 8;

    @MireMexInternalCodegenAPI
    protected static final int NINTH_INDEX = 9;

    @MireMexInternalCodegenAPI
    protected static final int TENTH_INDEX = 10;

    @MireMexInternalCodegenAPI
    protected static final int ELEVENTH_INDEX = 11;

    // container for shape elements
    protected ShapeRectangle mainRect;
    /**
     * Shapes assigned in createShapes; the six from leftDot through polyLine are later grouped
     * into shapeGroup, and mainRect, shapeGroup and sideLine form the icon.
     */
    protected ShapeOval leftDot;
    protected ShapeOval rightDot;
    protected ShapeLine rightLine;
    protected ShapeOval smallOval;
    protected ShapeLine leftLine;
    protected ShapePolyLine polyLine;
	protected ShapeGroup shapeGroup;
	protected ShapeLine sideLine;
    protected Level level;
    /**
     * This block's levels appended to those of the superclass by createLevel; null until
     * initStructure has run.
     */
    private Level[] levels;

    /**
	 * 
	 * <p>
	 * Called when the item enters this element and returns the position in the 3D world<br/>
	 * coordinate system where the item will be located.
	 * </p>
	 * <p style="color:#3f7f5f;">Default value: null</p>
	 */
    public ILocation location(T item) {return null;}

    /**
	 * 
	 * <p>
	 * Called when the item enters this element and returns the result indicating whether
	 * the item's orientation should change.
	 * </p>
	 * <p style="color:#3f7f5f;">Default value: <code>false</code></p>
	 */
    public boolean changeOrientation(T item) {return false;}

    /**
	 * 
	 * <p>
	 * Returns the orientation of the item on this element.
	 * </p>
	 * <p style="color:#3f7f5f;">Default value: <code>AGENT_ORIENTATION_FRONT</code></p>
	 */
    public AgentOrientation orientation(T item) {return AGENT_ORIENTATION_FRONT;}

    /**
	 * 
	 * <p>
	 * Called when the item has just entered the transfer.
	 * </p>
	 * <p style="color:#3f7f5f;">Default value: null</p>
	 */
    public void onEnter(T item) {}

    /**
	 * 
	 * <p>
	 * Called just before the item leaves the transfer.
	 * </p>
	 * <p style="color:#3f7f5f;">Default value: null</p>
	 */
    public void onExit(T item) {}


    /**
     * Mapped onto the embedded block's in port in doCreate, so arriving items go straight into
     * that block.
     */
    public Port<Object, Object> in = new Port<>(this);

    /**
     * Mapped onto the embedded block's out port in doCreate, so items leave through it after
     * handleExit has run.
     */
    public Port<Object, Object> out = new Port<>(this);

@Override
public void setParametersToDefaultValues() {
  super.setParametersToDefaultValues();
}


@Override
@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
  return elementDescriptors;
}


/**
 * Reports "enter" for the embedded block, compared by identity; every other agent is named by the
 * superclass.
 */
@Override
public String getNameOf(Agent _element) {
  if (_element == enter) {
    return "enter";
  }
  return super.getNameOf(_element);
}


@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent _element) {
  return super.getAnimationSettingsOf(_element);
}


@Override
public String getNameOf(AgentList<?> list) {
   return super.getNameOf(list);
}


@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> _population) {
  return super.getAnimationSettingsOf(_population);
}

/**
 * Creates new ConveyorEnter object.
 */
protected ConveyorEnter_xjal<T> createEnter() {
  // The anonymous subclass forwards each callback to a private helper here, which calls this
  // block's public method. Overriding location, orientation, onEnter or onExit on the transfer
  // therefore changes the embedded block's behaviour. Database logging is switched off for the
  // embedded block.
  return new ConveyorEnter_xjal<T>(getEngine(), this, null) {

    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(LoggingType type) {
      return false;
    }

    @Override
    public ILocation location(T item) {
      return getEntryLocation(this, item);
    }

    @Override
    public boolean changeOrientation(T item) {
      return changeEnterOrientation(this, item);
    }

    @Override
    public AgentOrientation orientation(T item) {
      return getEnterOrientation(this, item);
    }

    @Override
    public void onEnter(T item) {
      handleEnter(this, item);
    }

    @Override
    public void onExit(T item) {
      handleExit(this, item);
    }
  };
}

/**
 * Empty hook; doCreate calls it with a null table before the embedded block is created.
 */
private void configureEnter(ConveyorEnter_xjal<T> enter, TableInput _table) {
}

@MireMexInternalCodegenAPI
private void applyEnterDefaults(ConveyorEnter_xjal<T> enter, TableInput _params) {
}


/**
 * The enter argument is not used; the answer always comes from this block's location(item).
 */
private ILocation getEntryLocation(ConveyorEnter_xjal<T> enter, T item) {
  return location(item);
}


private boolean changeEnterOrientation(ConveyorEnter_xjal<T> enter, T item) {
  return changeOrientation(item);
}


private AgentOrientation getEnterOrientation(ConveyorEnter_xjal<T> enter, T item) {
  return orientation(item);
}


/**
 * The user onEnter runs before registerItem, so it sees the item while its conveyor link is still
 * in place. registerItem throws if the item has no ConveyorItem, and entries.get below relies on
 * that put.
 */
private void handleEnter(ConveyorEnter_xjal<T> enter, T item) {
  onEnter(item);
  registerItem(item);
  ItemEntry entry = entries.get(item);
  // location is evaluated again here and must yield a LocationConveyorOffset because of the cast.
  // Its conveyor is compared by identity with the markup of the controller currently carrying the
  // item.
  ILocation location = location(item);
  ConveyorItem conveyorItem = entry.item;
  ConveyorPathController_xjal conveyorPathController = conveyorItem.getPathController();
  // Same conveyor: the item is taken off its controller through removeItem. Other conveyor: only
  // the extension's link is set to null, while the old ConveyorItem stays with its controller and
  // in entries for handleExit.
  if (conveyorPathController.markup == ((LocationConveyorOffset) location).getConveyor()) {
    conveyorPathController.removeItem(conveyorItem);
  }
  else {
    MaterialItemExtension.ext(item).setConveyorItem((ConveyorItem) null);
  }
}


/**
 * Expects handleEnter to have registered the item: the entry looked up here is dereferenced
 * without a check, and location is cast and compared exactly as in handleEnter.
 */
private void handleExit(ConveyorEnter_xjal<T> enter, T item) {
  ItemEntry data = entries.get(item);
  ILocation location = location(item);
  ConveyorItem conveyorItem = data.item;
  ConveyorPathController_xjal conveyorPathController = conveyorItem.getPathController();
  // When the target conveyor differs, the item's extension must by now hold a new ConveyorItem,
  // since handleEnter cleared the old one. The saved item, still on the old controller, is linked
  // behind it and moves on with the new item's motion (its events there are scheduled again).
  if (conveyorPathController.markup != ((LocationConveyorOffset) location).getConveyor()) {
    ConveyorItem newItem = MaterialItemExtension.ext(item).getConveyorItem();
    conveyorItem.linkBehind(newItem);
    if (!conveyorPathController.applyItemSpeed(conveyorItem, newItem.getOffsetTracker())) {
      conveyorPathController.unscheduleItem(conveyorItem);
    }
  }
  // The entry is removed before the user onExit runs, so entries holds an item only between its
  // enter and exit callbacks.
  unregisterItem(item);
  onExit(item);
}


/**
 * Captures the ConveyorItem the item carries right now, before handleEnter can clear it. A missing
 * one raises a RuntimeException with no message. Registering the same item twice replaces the
 * earlier entry.
 */
void registerItem(T item) {
  ConveyorItem conveyorItem = MaterialItemExtension.ext(item).getConveyorItem();
  if (conveyorItem == null) throw new RuntimeException();
  entries.put(item, new ItemEntry(conveyorItem));
}


/**
 * Removing an item that was never registered leaves the map unchanged.
 */
void unregisterItem(T item) {
  entries.remove(item);
}


@Override
@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return super.isPublicPresentationDefined();
}


@Override
@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent _element) {
	return super.isEmbeddedAgentPresentationVisible(_element);
}


/**
 * X coordinates of polyLine's three vertices; together with pointsY they give the points (0,0),
 * (4,4) and (0,8).
 */
@MireMexInternalCodegenAPI
protected final static double[] pointsX() {
  return new double[] {0.000000, 4.000000, 0.000000};
}


@MireMexInternalCodegenAPI
protected final static double[] pointsY() {
  return new double[] {0.000000, 4.000000, 8.000000};
}


/**
 * All three vertices lie in the z = 0 plane.
 */
@MireMexInternalCodegenAPI
protected final static double[] pointsZ() {
  return new double[] {0.000000, 0.000000, 0.000000};
}


/**
 * Adds nothing to the level, since the element array is empty.
 */
@MireMexInternalCodegenAPI
private void initLevelElements() {
  level.addAll(new LevelElement[] {});
}


@Override
public Level[] getLevels() {
  return levels;
}


/**
 * Runs from createLevel during initStructure, so every shape field exists before doCreate groups
 * them and hands them to the icon.
 */
@MireMexInternalCodegenAPI
private void createShapes() {
  mainRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 230.000000, -215.000000, 0.000000, 0.000000, null, UtilitiesColor.purple, 40.000000, 30.000000, 10.000000, 1.000000, LINE_STYLE_SOLID);
  leftDot = new ShapeOval(SHAPE_DRAW_2D, true, -5.000000, 5.000000, 0.000000, 0.000000, UtilitiesColor.white, null, 3.000000, 3.000000, 10.000000, 2.000000, LINE_STYLE_SOLID);
  rightDot = new ShapeOval(SHAPE_DRAW_2D, true, 5.000000, 5.000000, 0.000000, 0.000000, UtilitiesColor.white, null, 3.000000, 3.000000, 10.000000, 2.000000, LINE_STYLE_SOLID);
  rightLine = new ShapeLine(SHAPE_DRAW_2D, true, 5.000000, 2.000000, 0.000000, UtilitiesColor.white, 10.000000, 0.000000, 0.000000, 2.000000, 10.000000, LINE_STYLE_SOLID);
  smallOval = new ShapeOval(SHAPE_DRAW_2D, true, -8.000000, -3.000000, 0.000000, 0.000000, null, UtilitiesColor.white, 2.500000, 2.500000, 10.000000, 1.000000, LINE_STYLE_SOLID);
  leftLine = new ShapeLine(SHAPE_DRAW_2D, true, -3.000000, -7.000000, 0.000000, UtilitiesColor.white, 8.000000, 0.000000, 0.000000, 2.000000, 10.000000, LINE_STYLE_SOLID);
  polyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 5.000000, -11.000000,  0.000000, UtilitiesColor.white,  null, 3,  pointsX(),  pointsY(), 
            pointsZ(),  false, 10.000000, 2.000000, LINE_STYLE_SOLID);
  sideLine = new ShapeLine(SHAPE_DRAW_2D, true, 236.000000, -197.000000, 0.000000, UtilitiesColor.white, 10.000000, 0.000000, 0.000000, 2.000000, 10.000000, LINE_STYLE_SOLID);
}


/**
 * Must run after createShapes: it puts the current values of the six shape fields into the group,
 * so calling it earlier would store nulls.
 */
@MireMexInternalCodegenAPI
private void createShapeGroup() {
  shapeGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 251.000000, -199.000000, 0.000000, 0.000000,  new Object[] {
      leftDot,
      rightDot,
      rightLine,
      smallOval,
      leftLine,
      polyLine
    } );
}


@MireMexInternalCodegenAPI 
private void afterCreateShapes() {
}


/**
 * The level is appended after the superclass levels; for example, one inherited level gives a
 * two-element levels array with this one last.
 */
private void createLevel() {
  level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.000000, true, true);
  levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level});
  createShapes();
}

/**
 * Returns the presentation shape of the agent.
 */
@Override
@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
  return presentation;
}

/**
 * Returns the shape of agent for animation.
 */
@Override
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
  return icon;
}

@Override
@MireMexInternalCodegenAPI
public String getNameOf(Port<?, ?> _element) {
  if (_element == in) {
    return "in";
  }
  if (_element == out) {
    return "out";
  }
  return super.getNameOf(_element);
}

/**
 * ConveyorTransfer constructor
 */
public ConveyorTransfer_xjal(Engine engine_xjal, Agent owner_xjal, AgentList<? extends ConveyorTransfer_xjal> list_xjal){
  super(engine_xjal, owner_xjal, list_xjal);
  initStructure();
}


/**
 * Runs the onStructureReady hook again after the owner changes; the hook is currently empty.
 */
@Override
@MireMexInternalCodegenAPI
public void onOwnerChanged_xjal() {
	super.onOwnerChanged_xjal();
	onStructureReady();
}


@Override
@MireMexInternalCodegenAPI
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	initStructure();
}


/**
 * The embedded block is created first, then the level, which also creates the shapes; the empty
 * ready hook runs last.
 */
@MireMexInternalCodegenAPI
private void initStructure() {
	 enter = createEnter();
	 createLevel();
	 onStructureReady();
}


@MireMexInternalCodegenAPI 
private void onStructureReady() {
}

/**
 * Creates nothing; the structure is built later when instantiateBaseStructure_xjal calls
 * initStructure.
 */
public ConveyorTransfer_xjal() {
}


@MireMexInternalCodegenAPI 
private void onPreCreate() {
}


/**
 * The group is built from the shapes before the icon uses it, and the level is initialized before
 * being passed to the presentation. The embedded block is configured and created before its ports
 * exist to be mapped onto in and out.
 */
@Override
@MireMexInternalCodegenAPI
public void doCreate() {
  super.doCreate();
  onPreCreate();
  initPlainVariables();
  createShapeGroup();
  initLevelElements();
  level.initialize();
  presentation.initialize_xjal(false, false, new Object[] {level});
  onPreCreate();
  icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorTransfer_xjal.icon", "modelElementDescriptors"), true, true, new Object[] {
      mainRect,
      shapeGroup,
      sideLine
    } );
  // Icon offsets of 230 and -210 relative to the model.
  icon.setIconOffsets(230.000000, -210.000000);
  configureEnter(enter, null);
  applyEnterDefaults(enter, null);
  enter.createAsEmbedded();
  out.map((Port) enter.out);
  in.map((Port) enter.in);
  setupInitialConditions_xjal(ConveyorTransfer_xjal.class);
  afterCreateShapes();
}


/**
 * The embedded block starts only after this block's own start logic has run.
 */
@Override
@MireMexInternalCodegenAPI
public void doStart() {
  super.doStart();
  enter.startAsEmbedded();
}


@Override
@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal() {
  super.setupPlainVariables_xjal();
  initPlainVariables();
}


@MireMexInternalCodegenAPI
private void initPlainVariables() {
}

/**
 * Returns the owner only when it is a Convey, otherwise null; the five getters below use the same
 * owner test.
 */
public Convey get_Convey() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof Convey) return (Convey)mireMexOwner;
	return null;
}

public ConveyorTurntableController_xjal get_ConveyorTurntableController_xjal() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof ConveyorTurntableController_xjal) return (ConveyorTurntableController_xjal)mireMexOwner;
	return null;
}

public ConveyorTurnStationController_xjal get_ConveyorTurnStationController_xjal() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof ConveyorTurnStationController_xjal) return (ConveyorTurnStationController_xjal)mireMexOwner;
	return null;
}

public ConveyorTransferTableController_xjal get_ConveyorTransferTableController_xjal() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof ConveyorTransferTableController_xjal) return (ConveyorTransferTableController_xjal)mireMexOwner;
	return null;
}

public ConveyorMergeController_xjal get_ConveyorMergeController_xjal() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof ConveyorMergeController_xjal) return (ConveyorMergeController_xjal)mireMexOwner;
	return null;
}

public ConveyorSplitController_xjal get_ConveyorSplitController_xjal() {
	Object mireMexOwner = getOwner();
	if(mireMexOwner instanceof ConveyorSplitController_xjal) return (ConveyorSplitController_xjal)mireMexOwner;
	return null;
}

/**
 * Asks each possible owner type in a fixed order: turntable, turn station, transfer table, merge,
 * then split. The first non-null system wins, and null is returned when none yields one.
 */
public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
	ConveyorTurntableController_xjal turntableController = get_ConveyorTurntableController_xjal();
	if(turntableController != null) {
		ConveyorSystem_xjal system = turntableController.get_ConveyorSystem_xjal();
		if(system != null) return system;
	}
	ConveyorTurnStationController_xjal turnStationController = get_ConveyorTurnStationController_xjal();
	if(turnStationController != null) {
		ConveyorSystem_xjal system = turnStationController.get_ConveyorSystem_xjal();
		if(system != null) return system;
	}
	ConveyorTransferTableController_xjal transferTableController = get_ConveyorTransferTableController_xjal();
	if(transferTableController != null) {
		ConveyorSystem_xjal system = transferTableController.get_ConveyorSystem_xjal();
		if(system != null) return system;
	}
	ConveyorMergeController_xjal mergeController = get_ConveyorMergeController_xjal();
	if(mergeController != null) {
		ConveyorSystem_xjal system = mergeController.get_ConveyorSystem_xjal();
		if(system != null) return system;
	}
	ConveyorSplitController_xjal splitController = get_ConveyorSplitController_xjal();
	if(splitController != null) {
		ConveyorSystem_xjal system = splitController.get_ConveyorSystem_xjal();
		if(system != null) return system;
	}
	return null;
}

/**
 * Same lookup order as get_ConveyorSystem_xjal, applied to MHLSettings; returns null when no owner
 * provides settings.
 */
public MHLSettings get_MHLSettings() {
	ConveyorTurntableController_xjal turntableController = get_ConveyorTurntableController_xjal();
	if(turntableController != null) {
		MHLSettings settings = turntableController.get_MHLSettings();
		if(settings != null) return settings;
	}
	ConveyorTurnStationController_xjal turnStationController = get_ConveyorTurnStationController_xjal();
	if(turnStationController != null) {
		MHLSettings settings = turnStationController.get_MHLSettings();
		if(settings != null) return settings;
	}
	ConveyorTransferTableController_xjal transferTableController = get_ConveyorTransferTableController_xjal();
	if(transferTableController != null) {
		MHLSettings settings = transferTableController.get_MHLSettings();
		if(settings != null) return settings;
	}
	ConveyorMergeController_xjal mergeController = get_ConveyorMergeController_xjal();
	if(mergeController != null) {
		MHLSettings settings = mergeController.get_MHLSettings();
		if(settings != null) return settings;
	}
	ConveyorSplitController_xjal splitController = get_ConveyorSplitController_xjal();
	if(splitController != null) {
		MHLSettings settings = splitController.get_MHLSettings();
		if(settings != null) return settings;
	}
	return null;
}

/**
 * Adds the embedded block to the list returned by the superclass, or to a new LinkedList when the
 * superclass returns null.
 */
@Override
public List<Object> getEmbeddedObjects() {
  List<Object> embeddedObjects = super.getEmbeddedObjects();
  if (embeddedObjects == null) {
    embeddedObjects = new LinkedList<>();
  }
  embeddedObjects.add(enter);
  return embeddedObjects;
}

/**
 * returns population to which this agent belongs to
 */
@Override
public AgentList<? extends ConveyorTransfer_xjal> getPopulation(){
  return (AgentList<? extends ConveyorTransfer_xjal>) super.getPopulation();
}

/**
 * Searches for agents located within radius of distanceof this agent
 */
@Override
public List<? extends ConveyorTransfer_xjal> agentsInRange(double distance){
  return (List<? extends ConveyorTransfer_xjal>) super.agentsInRange(distance);
}


/**
 * Database logging is off for this block for every logging type.
 */
@Override
@MireMexInternalCodegenAPI
public boolean isLoggingToDB(LoggingType _reason) {
	return false;
}


/**
 * Ports and the embedded block are destroyed before the superclass tears down this block.
 */
@Override
@MireMexInternalCodegenAPI
public void onDestroy() {
  in.onDestroy();
  out.onDestroy();
  enter.onDestroy();
  super.onDestroy();
}


/**
 * Unlike doStart's order, the superclass finishes first and the embedded block after it.
 */
@Override
@MireMexInternalCodegenAPI
public void doFinish() {
  super.doFinish();
  enter.doFinish();
}


}
