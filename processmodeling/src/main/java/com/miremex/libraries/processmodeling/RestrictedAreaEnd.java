/*
 * Models the exit point of a restricted area in a flowchart: agents arriving at the in port are
 * handed to an embedded PlainTransfer, and that transfer's entry hook runs handleAgentExit, which
 * calls the user onEnter hook and then tells the paired start block through entityExited. The
 * constructor, or instantiateBaseStructure_xjal, builds the transfer, the single presentation
 * level and the count and arrow shapes. doCreate then wraps the shapes in groups, builds the
 * presentation and icon groups, creates the transfer as embedded and maps both outer ports onto
 * it. doStart starts the transfer. On every refresh the shapes pull the exit count, the inside
 * count and the blocked state. Clicks on them reach onShapeClick as numeric ids.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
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
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the agent type carried through the embedded transfer and passed to the onEnter hook.
 */
public class RestrictedAreaEnd<T extends Agent> extends DEBlockResCompatible {

/**
 * Built once per class from RestrictedAreaEnd.class and shared by every instance through
 * getElementDesciptors.
 */
@MireMexInternalCodegenAPI
private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RestrictedAreaEnd.class);
    
/**
 * Every use of the paired start block goes through this method. toString prints "?" when it yields
 * null, while onStartup and handleAgentExit report an error instead.
 */
public RestrictedAreaStart restrictedAreaStart(){
	return null;
}


	/**
	 * The code that you put in this field will be executed immediately after a unit of flow arrives to this object.
	 * 
	 * @param agent the agent that represents the flow unit 
	 */
	public void onEnter(T agent) {
	}

public void setParametersToDefaultValues(){
	super.setParametersToDefaultValues();
}

@MireMexInternalCodegenAPI
protected static final int BASE_INDEX = 0;

@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
	return elementDescriptors;
}

    /**
     * valueFont is the same Font object as labelFont, so both count texts draw in 10-point plain
     * SansSerif.
     */
    @MireMexInternalCodegenAPI
    protected static final Font labelFont    = new Font("SansSerif", Font.PLAIN, 10);
    @MireMexInternalCodegenAPI
    protected static final Font valueFont    = labelFont;

    /**
     * All four colors use the same ARGB value with alpha enabled. They are only the colors passed
     * to the shape constructors, because the update methods replace each line color from
     * ShapeColors on every refresh.
     */
    protected static final Color counterLineColor = new Color(-13276230, true);
    protected static final Color arrowLineColor = new Color(-13276230, true);
    protected static final Color blockedArrowColorUp = new Color(-13276230, true);
    protected static final Color blockedArrowColorDown = new Color(-13276230, true);

/**
 * The embedded block that does the actual movement. Ports, lifecycle calls, getInPort and
 * getEmbeddedObjects all delegate to or include it.
 */
@MireMexInternalAPI
public PlainTransfer<T> plainTransfer;

/**
 * Compares by identity, so only the exact embedded transfer instance is named "plainTransfer".
 */
public String getNameOf(Agent agent){
	if(agent==plainTransfer){
		return "plainTransfer";
	}
	return super.getNameOf(agent);
}

public AgentAnimationSettings getAnimationSettingsOf(Agent agent){
	return super.getAnimationSettingsOf(agent);
}

public String getNameOf(AgentList<?> agentCollection){
	return super.getNameOf(agentCollection);
}

public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentCollection){
	return super.getAnimationSettingsOf(agentCollection);
}

	/**
	 * Returns an anonymous PlainTransfer owned by this block, with database logging turned off for
	 * every log type. Its onEnter override is the only link from the transfer back to this block's
	 * exit bookkeeping.
	 */
	protected PlainTransfer<T> createPlainTransfer() {
		return new PlainTransfer<T>(getEngine(), this /* owner */, null /* own dbfield value */) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType logType) {
				return false;
			}

			@Override
			public void onEnter(T agent) {
				RestrictedAreaEnd.this.handleAgentExit(this /* self */, agent);
			}

		};
	}

	private void handleTableInput(PlainTransfer<T> self, TableInput dbTable) {
	}

	/**
	 * The speed is always 10 metres per second. The table argument is not read, and doCreate
	 * passes null.
	 */
	@MireMexInternalCodegenAPI
	private void configureTransferSpeed(PlainTransfer<T> self, TableInput localDbTable) {
		self.setSpeed(10, MPS);
	}

	/**
	 * The user hook runs first, so code in onEnter still sees the agent counted inside the area.
	 * If no start block is found, an error is reported before entityExited can be reached.
	 */
	private void handleAgentExit(PlainTransfer<T> self, T agent) {
		RestrictedAreaEnd.this.onEnter(agent);
		if (restrictedAreaStart() == null) {
			error(Messages.get(Messages.RESTRICTED_AREA_START_NOT_SET));
		}

		restrictedAreaStart().entityExited(agent);
	}

	/**
	 * Builds a multi-line summary, for example the full name, then capacity, then the in and out
	 * ports, then the blocked state, then the number inside. The capacity, blocked and inside
	 * lines show "?" when no start block is available.
	 */
	@Override
	public String toString() {
		RestrictedAreaStart start = restrictedAreaStart();
		String res = getFullName() + ": RestrictedAreaEnd\n";
		res += Messages.get(Messages.CAPACITY_LABEL) + (start == null ? "?" : format(start.capacity)) + "\n";
		res += Messages.get(Messages.IN_LABEL) + in + "\n";
		res += Messages.get(Messages.OUT_LABEL) + out + "\n";
		res += Messages.get(Messages.BLOCKED_LABEL) + (start == null ? "?" : start.isBlocked() ? Messages.get(Messages.BLOCKED_TRUE) : Messages.get(Messages.BLOCKED_FALSE)) + "\n";
		res += Messages.get(Messages.ENTITIES_INSIDE_LABEL) + (start == null ? "?" : format(start.entitiesInside()));
		return res;
	}

/**
 * The input port through which agents enter the object
 */
public FlowchartMappedPort in = new FlowchartMappedPort(this);

/**
 * The output port through which agents exit the object
 */
public FlowchartMappedPort out = new FlowchartMappedPort(this);

/**
 * Input lookups are answered by the embedded transfer, because the outer in port is only mapped
 * onto it.
 */
public InPort getInPort(Port<?, ?> port){
	return plainTransfer.getInPort(port);
}

@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return false;
}

@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
	return super.isEmbeddedAgentPresentationVisible(agent);
}
/**
 * Arrow drawn from (0,0) to (4,4) and back to (about 0, 8), forming a chevron. The first x value
 * in the last point is a near-zero value.
 */
@MireMexInternalCodegenAPI
protected static final double[] getPolyline1X(){ return new double[]{0,4,1.959434878635765E-15}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline1Y(){ return new double[]{0,4,8}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline1Z(){ return new double[]{0,0,0}; }
/**
 * L-shaped line from (0,0) right 5.5 units, then down 11 units, used for the upper blocked arrow.
 */
@MireMexInternalCodegenAPI
protected static final double[] getPolyline2X(){ return new double[]{0,5.5,5.5}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline2Y(){ return new double[]{0,0,11}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline2Z(){ return new double[]{0,0,0}; }
/**
 * Mirror image of polyline 2 on the y axis, going to -11, used for the lower blocked arrow.
 */
@MireMexInternalCodegenAPI
protected static final double[] getPolyline3X(){ return new double[]{0,5.5,5.5}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline3Y(){ return new double[]{0,0,-11}; }
@MireMexInternalCodegenAPI
protected static final double[] getPolyline3Z(){ return new double[]{0,0,0}; }


/**
 * These ids must equal the literals that each shape's onClick passes to onShapeClick: 3 for
 * countGroup, 4 for counterArrow, 5 for counterLine, 6 for blockedArrowUp and 7 for
 * blockedArrowDown.
 */
@MireMexInternalCodegenAPI
protected static final int OUT_COUNT_TEXT_ID  = 1;
@MireMexInternalCodegenAPI
protected static final int INSIDE_COUNT_TEXT_ID  = 2;
@MireMexInternalCodegenAPI
protected static final int COUNT_GROUP_ID  = 3;
@MireMexInternalCodegenAPI
protected static final int COUNTER_ARROW_ID  = 4;
@MireMexInternalCodegenAPI
protected static final int COUNTER_LINE_ID  = 5;
@MireMexInternalCodegenAPI
protected static final int BLOCKED_ARROW_UP_ID  = 6;
@MireMexInternalCodegenAPI
protected static final int BLOCKED_ARROW_DOWN_ID  = 7;
@MireMexInternalCodegenAPI
protected static final int ARROW_GROUP_ID  = 8;
@MireMexInternalCodegenAPI
protected static final int LEVEL_ID  = 9;


/**
 * Adds an empty array, so the level holds no extra elements beyond what later presentation setup
 * attaches.
 */
@MireMexInternalCodegenAPI
private void addLevelElements() {
	level.addAll(new LevelElement[] {
		
	});
}
/**
 * Clicking the count group hides the counters. Clicking the counter arrow or the counter line
 * toggles them. For example, when counters are hidden, a click on counterLine arrives as id 5 and
 * sets them visible, and countGroup shows them on its next refresh. The blocked arrows consume the
 * click and return true. Handled count clicks return false, and unknown ids go to the superclass.
 */
@MireMexInternalCodegenAPI
public boolean onShapeClick(final int shapeId, final int modifiers,
		final double x, final double y) {
	switch( shapeId ) {
		case COUNT_GROUP_ID: {
			setCountersVisible(false /* visible */);
			break;
		}
		case COUNTER_ARROW_ID: {
			if (!isCountersVisible()) {
				setCountersVisible( true);
			} 
			else {
				setCountersVisible( false);
			}

			break;
		}
		case COUNTER_LINE_ID: {
			if (!isCountersVisible()) {
				setCountersVisible( true);
			} 
			else {
				setCountersVisible( false);
			}

			break;
		}
		case BLOCKED_ARROW_UP_ID: {
			return true;
		}
		case BLOCKED_ARROW_DOWN_ID: {
			return true;
		}
		default:
			return super.onShapeClick(shapeId, modifiers, x, y);
	}
	return false;
}
/**
 * Reapplied on every refresh: the position is reset to (15, 0) and the text shows the out port's
 * count.
 */
@MireMexInternalCodegenAPI
private void updateOutCountText(ShapeText self) {
	self.setX(15);
	self.setY(0);
	self.setColor(UtilitiesColor.blue /* color */);
	self.setText(out.count());
}
/**
 * Reapplied on every refresh, so after the first refresh the x of 4 replaces the constructor's x
 * of 10. The text shows how many entities the start block reports inside.
 */
@MireMexInternalCodegenAPI
private void updateInsideCountText(ShapeText self) {
	self.setX(4);
	self.setY(-14);
	self.setColor(UtilitiesColor.blue /* color */);
	self.setText(restrictedAreaStart().entitiesInside());
}
/**
 * Makes the group follow the flag that onShapeClick toggles.
 */
@MireMexInternalCodegenAPI
private void updateCountersVisibility(ShapeGroup self) {
	self.setVisible(isCountersVisible() /* visible */);
}
@MireMexInternalCodegenAPI
private void updateArrowColor(ShapePolyLine self) {
	self.setLineColor(ShapeColors.LINE_COLOR);
}
@MireMexInternalCodegenAPI
private void updateCounterLineColor(ShapeLine self) {
	self.setColor(ShapeColors.LINE_COLOR /* color */);
}
/**
 * Both blocked arrows switch between the blocked and unblocked colors according to the start
 * block's state at each refresh.
 */
@MireMexInternalCodegenAPI
private void updateBlockedLineColor(ShapePolyLine self) {
	self.setLineColor(restrictedAreaStart().isBlocked() ? ShapeColors.BLOCKED_COLOR : ShapeColors.UNBLOCKED_COLOR /* color */);
}
@MireMexInternalCodegenAPI
private void updateBlockedArrowColor(ShapePolyLine self) {
	self.setLineColor(restrictedAreaStart().isBlocked() ? ShapeColors.BLOCKED_COLOR : ShapeColors.UNBLOCKED_COLOR /* color */);
}
/**
 * The presentation level of this block
 */
protected Level level;
/**
 * Holds exactly the one level made in createLevel. It is exposed through getLevels.
 */
private Level[] levels;
public Level[] getLevels() {
	return levels;
}

protected ShapeText outCountText;

protected ShapeText insideCountText;

protected ShapeGroup countGroup;

protected ShapePolyLine counterArrow;

protected ShapeLine counterLine;

protected ShapePolyLine blockedArrowUp;

protected ShapePolyLine blockedArrowDown;
/**
 * Each shape overrides updateDynamicProperties to run its update method before the superclass
 * refresh, so the values from the model win over the constructor values. The four clickable shapes
 * forward their fixed id to onShapeClick. Must run before createShapeGroups, which puts these
 * fields into groups.
 */
@MireMexInternalCodegenAPI
private void createCountShapes() {
	// define outCountText
	outCountText = new ShapeText
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, 4                    /* x*/ 
			, 0                    /* y*/ 
			, 0                    /* z*/ 
			, 0  /* rotation*/ 
			, null
			, "0"  /* text*/ 
			, labelFont  /* font*/ 
			, ALIGNMENT_LEFT  /* align*/ 
		) {
			public void updateDynamicProperties() {
		updateOutCountText(this /* self*/);
		super.updateDynamicProperties();
			}
	};

	// define insideCountText
	insideCountText = new ShapeText
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, 10                    /* x*/ 
			, -14                    /* y*/ 
			, 0                    /* z*/ 
			, 0  /* rotation*/ 
			, null
			, "0"  /* text*/ 
			, valueFont  /* font*/ 
			, ALIGNMENT_RIGHT  /* align*/ 
		) {
			public void updateDynamicProperties() {
		updateInsideCountText(this /* self*/);
		super.updateDynamicProperties();
			}
	};

	// define counterArrow
	counterArrow = new ShapePolyLine
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, 3                    /* x*/ 
			, -5                    /* y*/ 
			, 0                    /* z*/ 
			, counterLineColor  /* lineColor*/ 
			, null  /* fillColor*/ 
			, 3
			, getPolyline1X()
			, getPolyline1Y()
			, getPolyline1Z()
			, false
			, 10
			, 2
			, LINE_STYLE_SOLID  /* linestyle*/ 
		) {
			public void updateDynamicProperties() {
		updateArrowColor(this /* self*/);
		super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				// The literal 4 matches COUNTER_ARROW_ID in onShapeClick.
				return RestrictedAreaEnd.this.onShapeClick(4 /* shapeId*/, 0 /* modifiers*/, x, y);
			}
	};

	// define counterLine
	counterLine = new ShapeLine
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, -2
			, -1
			, 0                    /* z*/ 
			, arrowLineColor  /* color*/ 
			, 5
			, 0
			, 0
			, 2
			, 10
			, LINE_STYLE_SOLID  /* lineStyle*/ 
		) {
			public void updateDynamicProperties() {
		updateCounterLineColor(this /* self*/);
		super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return RestrictedAreaEnd.this.onShapeClick(5 /* shapeId*/, 0 /* modifiers*/, x, y);
			}
	};

	// define blockedArrowUp
	blockedArrowUp = new ShapePolyLine
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, -7                    /* x*/ 
			, -15                    /* y*/ 
			, 0                    /* z*/ 
			, blockedArrowColorUp  /* lineColor*/ 
			, null  /* fillColor*/ 
			, 3
			, getPolyline2X()
			, getPolyline2Y()
			, getPolyline2Z()
			, false
			, 10
			, 3
			, LINE_STYLE_SOLID  /* linestyle*/ 
		) {
			public void updateDynamicProperties() {
		updateBlockedLineColor(this /* self*/);
		super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return RestrictedAreaEnd.this.onShapeClick(6 /* shapeId*/, 0 /* modifiers*/, x, y);
			}
	};

	// define blockedArrowDown
	blockedArrowDown = new ShapePolyLine
		(SHAPE_DRAW_2D  /* draw mode*/ 
			, true
			, -7                    /* x*/ 
			, 13                    /* y*/ 
			, 0                    /* z*/ 
			, blockedArrowColorDown  /* lineColor*/ 
			, null  /* fillColor*/ 
			, 3
			, getPolyline3X()
			, getPolyline3Y()
			, getPolyline3Z()
			, false
			, 10
			, 3
			, LINE_STYLE_SOLID  /* linestyle*/ 
		) {
			public void updateDynamicProperties() {
		updateBlockedArrowColor(this /* self*/);
		super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return RestrictedAreaEnd.this.onShapeClick(7 /* shapeId*/, 0 /* modifiers*/, x, y);
			}
	};
}

protected ShapeGroup arrowGroup;
/**
 * Relies on createCountShapes having already filled the shape fields. The count group sits at
 * (60,50) and the arrow group at (68,51). Only countGroup reacts to clicks as a group.
 */
@MireMexInternalCodegenAPI
private void createShapeGroups() {
	// define countGroup
	countGroup = new ShapeGroup
		(this /* owner*/, SHAPE_DRAW_2D  /* drawMode*/ 
			, true
			, 60                   /* x*/ 
			, 50                   /* y*/ 
			, 0                   /* z*/ 
			, 0  /* rotation*/ 
			, new Object[] {outCountText,insideCountText}) {
			public void updateDynamicProperties() {
		updateCountersVisibility(this /* self*/);
		super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return RestrictedAreaEnd.this.onShapeClick(3 /* shapeId*/, 0 /* modifiers*/, x, y);
			}
	};

	// define arrowGroup
	arrowGroup = new ShapeGroup
		(this /* owner*/, SHAPE_DRAW_2D  /* drawMode*/ 
			, true
			, 68                   /* x*/ 
			, 51                   /* y*/ 
			, 0                   /* z*/ 
			, 0  /* rotation*/ 
			, new Object[] {counterArrow, counterLine, blockedArrowUp, blockedArrowDown});
}
@MireMexInternalCodegenAPI
private void initEmptyShapes() {
}
/**
 * Creates the single 2D/3D level, registers it as the only entry in levels, and then builds the
 * count shapes that belong to it.
 */
private void createLevel() {
	level = new Level(this /* agent*/, "level", SHAPE_DRAW_2D3D  /* mode*/, 0, true, true);
	levels = new Level[]{
		level
	};

	createCountShapes();
}

protected ShapeTopLevelPresentationGroup presentationGroup;

protected ShapeModelElementsGroup modelElementsGroup;

@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape(){
	return presentationGroup;
}
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape(){
	return modelElementsGroup;
}

@MireMexInternalCodegenAPI
public String getNameOf(Port<?, ?> port) {
	if (port == in) {
		return "in";
	};
	if (port == out) {
		return "out";
	}
	return super.getNameOf(port);
}
/**
 * Builds the transfer, the level and the shapes immediately, so doCreate can assume they exist.
 */
public RestrictedAreaEnd(Engine engine, Agent owner, AgentList<? extends RestrictedAreaEnd> population){
	super(engine, owner, population);
	createAgentStructure();
}
@MireMexInternalCodegenAPI
public void onOwnerChanged_xjal(){
	super.onOwnerChanged_xjal();
	initializeOwnerState();
}
@MireMexInternalCodegenAPI
public void instantiateBaseStructure_xjal(){
	super.instantiateBaseStructure_xjal();
	createAgentStructure();
}
@MireMexInternalCodegenAPI
private void createAgentStructure(){
	plainTransfer = createPlainTransfer();
	createLevel();
	initializeOwnerState();
}
@MireMexInternalCodegenAPI
private void initializeOwnerState(){
}
//Default constructor
public RestrictedAreaEnd(){
	super();
}
@MireMexInternalCodegenAPI
private void initBeforeCreate() {
}
@MireMexInternalCodegenAPI
public void doCreate(){
	super.doCreate();
	initBeforeCreate();
	setupPlainVariablesHook();
	createShapeGroups();
	addLevelElements();
	level.initialize();
	presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0
		, new Object[] {level});
	
	initBeforeCreate();
	// The icon descriptors are read from the element property for this class's icon. The icon
	// shows the count and arrow groups, offset by (60, 30).
	modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.RestrictedAreaEnd.icon", "modelElementDescriptors"), new Object[] {countGroup, arrowGroup});
	modelElementsGroup.setIconOffsets(60, 30);
	
	handleTableInput(plainTransfer, null);
	configureTransferSpeed(plainTransfer, null);
	plainTransfer.createAsEmbedded();
	in.map(plainTransfer.in);
	out.map(plainTransfer.out);
	setupInitialConditions_xjal(RestrictedAreaEnd.class);
	initEmptyShapes();
}

@MireMexInternalCodegenAPI
public void setupExt_xjal(AgentExtension ext){
	if (ext instanceof ExtAgentWithSpatialMetrics) {
		if (ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
			((ExtAgentWithSpatialMetrics) ext).setSpeed(1.0 / 60, MPS);
		}
	}
}
@Override
@MireMexInternalCodegenAPI
public void doStart(){
	super.doStart();
	plainTransfer.startAsEmbedded();
}
@Override
@MireMexInternalCodegenAPI
public void onStartup(){
	super.onStartup();
	if (restrictedAreaStart() == null) {
		error(Messages.get(Messages.RESTRICTED_AREA_START_NOT_SET));
	}
}

@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal(){
	setupPlainVariablesHook();
}
@MireMexInternalCodegenAPI
private void setupPlainVariablesHook(){
}

/**
 * If the superclass returns null, a new list is created. The transfer is then appended, so it is
 * always listed as embedded.
 */
public List<Object> getEmbeddedObjects(){
	List<Object> r = super.getEmbeddedObjects();
	if (r == null ) {
		r = new LinkedList<Object>();
	}

	r.add(plainTransfer);
	return r;
}

public AgentList<? extends RestrictedAreaEnd> getPopulation(){
	return (AgentList<? extends RestrictedAreaEnd>) super.getPopulation();
}

public  List <? extends RestrictedAreaEnd> agentsInRange(double rangeMeters){
	return (List <? extends RestrictedAreaEnd>)super.agentsInRange(rangeMeters);
}
@MireMexInternalCodegenAPI
public void onDestroy(){
	in.onDestroy();
	out.onDestroy();
	plainTransfer.onDestroy();
	super.onDestroy();
}
@MireMexInternalCodegenAPI
public void doFinish(){
	super.doFinish();
	plainTransfer.doFinish();
}
@MireMexInternalLibraryAPI 
public boolean isPortStateAnimated(){
	return false;
}
}
