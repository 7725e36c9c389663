/*
 * Ends pedestrian flow. Pedestrians arriving at the in port pass into an embedded PedExit, then
 * through its out port into an embedded process-modeling Sink, whose count countPeds reports. The
 * constructor's initialize builds both blocks, the level and the shapes. doCreate then builds
 * shape groups, initializes presentation and icon, creates both blocks at speed 10 MPS, maps in to
 * pedExit.in and connects pedExit.out to sink.in. doStart, doFinish and onDestroy forward to both
 * blocks. The icon shows the count at the in port, and its background colour depends on whether
 * the sink has counted any pedestrian; clicks toggle the counter.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.processmodeling.Sink;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PedSink<T extends com.miremex.engine.Agent> extends PedBlock_xjal
{
/**
 * Built once per class and returned by getElementDesciptors for every instance.
 */
@MireMexInternalCodegenAPI private static java.util.Map<String, IElementDescriptor> elementDescriptors2 = createElementDescriptors(PedSink.class);
@MireMexInternalCodegenAPI
protected static final int _STATECHART_COUNT_xjal = 0;
 /**
  * Reached for each pedestrian that arrives at the embedded PedExit, via handleExitArrival. Its
  * body does nothing here, so a subclass can override it to react to arrivals.
  */
 public void onEnter(T ped)
 {
  PedSink<T> _this = this;
 }
public PedExit<T> pedExit;
public Sink<T> sink;
@MireMexInternalCodegenAPI
protected static final Font
_ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
@MireMexInternalCodegenAPI
protected static final Font
_FunctionsLabel_Font = _ParametersLabel_Font;
@MireMexInternalCodegenAPI
protected static final Font
_text16_Font = new Font("SansSerif", Font.BOLD, 14);
@MireMexInternalCodegenAPI
protected static final Font
_iconInfoIn_Font = new Font("SansSerif", Font.PLAIN, 10);
protected static final Color
_roundRectangle_Fill_Color = new Color(1838861618, true);
protected static final Color
_iconBackground_Fill_Color = new Color(-13714642, true);
/**
 * onShapeClick compares _iconBackground and _iconInfo against the id passed in by those shapes'
 * onClick overrides.
 */
@MireMexInternalCodegenAPI
protected static final int
_ParametersLabel = 2,
_FunctionsLabel = 3,
_roundRectangle1 = 4,
_roundRectangle = 5,
_text16 = 6,
_group10 = 7,
_iconFakeShape = 8,
_iconInfoIn = 9,
_iconInfo = 10,
_iconBackground = 11,
_line3 = 12,
_line4 = 13,
_iconMnemonic = 14,
_SHAPE_NEXT_ID_xjal = 15;
protected ShapeText ParametersLabel;
protected ShapeText FunctionsLabel;
protected ShapeRoundedRectangle roundRectangle1;
protected ShapeRoundedRectangle roundRectangle;
protected ShapeText text16;
protected ShapeGroup group10;
protected ShapeLine iconFakeShape;
protected ShapeText iconInfoIn;
protected ShapeGroup iconInfo;
protected ShapeOval iconBackground;
protected ShapeLine line3;
protected ShapeLine line4;
protected ShapeGroup iconMnemonic;
protected Level level1;
private Level[] levels2;
/**
 * The block's outward input. doCreate maps it onto pedExit.in, so arrivals go straight into the
 * embedded exit block.
 */
public FlowchartMappedPort in = new FlowchartMappedPort(this);
@Override
public void setParametersToDefaultValues() {
	super.setParametersToDefaultValues();
}
@Override
@MireMexInternalCodegenAPI
	public java.util.Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors2;
	}
@Override
public String getNameOf(Agent agentParam)
{
	// Identity comparison, so only the exact embedded instances are named; any other agent goes to
	// the superclass.
	if (agentParam == this.pedExit) return "pedExit";
	if (agentParam == this.sink) return "sink";
	return super.getNameOf(agentParam);
}
@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent agentParam)
{
	return super.getAnimationSettingsOf(agentParam);
}
@Override
public String getNameOf(AgentList<?> agentListParam)
{
	return super.getNameOf(agentListParam);
}
@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentListParam)
{
	return super.getAnimationSettingsOf(agentListParam);
}
/**
 * The anonymous subclass turns off database logging and routes every onEnter to handleExitArrival,
 * which is how this block's own onEnter hook fires.
 */
protected PedExit<T> instantiate_pedExit_xjal() {
	final PedSink<T> _this = this;
	return new PedExit<T>(getEngine(), _this, null) {
	@MireMexInternalCodegenAPI @Override public boolean isLoggingToDB(LoggingType logType)
	{
		return false;
	}
	@Override
	public void onEnter(T ped) 
	{
		handleExitArrival(this, ped);
	}
	};
}
private void applyPedExitParameters(PedExit<T> instance, TableInput parametersData)
{
	// do nothing
}
@MireMexInternalCodegenAPI
private void setPedExitSpeed(PedExit<T> instance, TableInput parametersData) {
	// Always 10 MPS, whatever parametersData holds; doCreate passes null for it.
	instance.setSpeed(10.0, MPS);
}
protected Sink<T> instantiate_sink_xjal() {
	final PedSink<T> _this = this;
	// Database logging is turned off. There is no arrival hook here, because pedestrians reach the
	// sink only through pedExit.out.
	return new Sink<T>(getEngine(), _this, null) {
	@MireMexInternalCodegenAPI @Override public boolean isLoggingToDB(LoggingType logType)
	{
		return false;
	}
	};
}
private void applySinkParameters(Sink<T> instance, TableInput parametersData)
{
	// do nothing
}
@MireMexInternalCodegenAPI
private void setSinkSpeed(Sink<T> instance, TableInput parametersData) {
	instance.setSpeed(10.0, MPS);
}
private void handleExitArrival(PedExit<T> exit, T ped)
{
	onEnter(ped);
}
@Override
void loadSettings() {
	super.loadSettings();
}
 /**
  * Reads the embedded sink's count, so pedestrians still inside pedExit are not included.
  */
 public long countPeds()
 {
  return sink.count();}
 @Override
 public String toString()
 {
  // Formats the block name with the count on the in port of the exit block's processBlock.
  return Messages.BlockName.SINK.formatMessage(getFullName(), 	pedExit.processBlock.in.count());}
 private double currentTime()
 {
  return 
time();
}
@Override
@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	return super.isPublicPresentationDefined();
}
@Override 
@MireMexInternalCodegenAPI
public boolean isEmbeddedAgentPresentationVisible(Agent agent)
{
	return super.isEmbeddedAgentPresentationVisible(agent);
}
@MireMexInternalCodegenAPI
private void addLabelsToLayer() {
	level1.addAll(new LevelElement[]{ParametersLabel, FunctionsLabel, group10});
}
/**
 * A click on the background toggles counter visibility and colours iconFakeShape yellow when the
 * counter is shown, red when hidden. A click on the info group always hides it and colours it red.
 * Both return false; other ids go to the superclass.
 */
@Override
@MireMexInternalCodegenAPI public boolean onShapeClick(int shapeId, int handleId, double offX, double offY)
{
	switch(shapeId)
	{
	case _iconBackground: 
		{
			ShapeOval iconBackground = this.iconBackground;
			setCountersVisible(!isCountersVisible());
			iconFakeShape.setColor(isCountersVisible() ? ColorConstants.yellow : ColorConstants.red);
			return false;
		}
	case _iconInfo: 
		{
			ShapeGroup iconInfo = this.iconInfo;
			setCountersVisible(false);
			iconFakeShape.setColor(ColorConstants.red);
			return false;
		}
	}
	return super.onShapeClick(shapeId, handleId, offX, offY);
}
@MireMexInternalCodegenAPI
private void updateCountText(ShapeText instance) {
	instance.setX(-1.0);
	instance.setY(0.0);
	instance.setText(in.count());
}
@MireMexInternalCodegenAPI private void updateIconInfoVisibility(ShapeGroup instance) {
	instance.setVisible(isCountersVisible());
}
/**
 * Picks a colour through PedColors by whether the sink has counted at least one pedestrian; a
 * count of 0 passes false.
 */
@MireMexInternalCodegenAPI private void updateIconBackgroundColor(ShapeOval instance) {
	instance.setFillColor(
PedColors.pickGreenOrSilver(countPeds() > 0));
}
@Override
public Level[] getLevels()
{
	return levels2;
}
@MireMexInternalCodegenAPI
private void prepareLabels() {
	// These shapes must exist before onLevelsCreated runs, because the groups it builds hold these
	// instances.
	ParametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70.0, 60.0, 0.0, 0.0, ColorConstants.gray, "Parameters",  _ParametersLabel_Font, ALIGNMENT_LEFT); // id=_ParametersLabel
	FunctionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 370.0, 60.0, 0.0, 0.0, ColorConstants.gray, "Functions",  _FunctionsLabel_Font, ALIGNMENT_LEFT); // id=_FunctionsLabel
	roundRectangle1 = new ShapeRoundedRectangle(true, -350.0, -190.0, 0.0, null, ColorConstants.oliveDrab, 300.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID); // id=_roundRectangle1
	roundRectangle1.setVisible(false);
	roundRectangle = new ShapeRoundedRectangle(true, -350.0, -190.0, 0.0, ColorConstants.black, _roundRectangle_Fill_Color, 300.0, 230.0, 10.0, 1.0, LINE_STYLE_SOLID); // id=_roundRectangle
	roundRectangle.setVisible(false);
	text16 = new ShapeText(SHAPE_DRAW_2D, true, -340.0, -184.0, 0.0, 0.0, ColorConstants.white, "Flowchart",  _text16_Font, ALIGNMENT_LEFT); // id=_text16
	text16.setVisible(false);
	iconFakeShape = new ShapeLine(SHAPE_DRAW_2D, true, 155.0, -200.0, 0.0, ColorConstants.red, 14.0, 0.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID); // id=_iconFakeShape
	iconInfoIn = new ShapeText(SHAPE_DRAW_2D, true, 14.0, -5.0, 0.0, 0.0, ColorConstants.blue, "0",  _iconInfoIn_Font, ALIGNMENT_RIGHT) { // id=_iconInfoIn
	@Override 
	public void updateDynamicProperties()
		{
			updateCountText(this);
			super.updateDynamicProperties();
		}
	};
	// The click is routed through onShapeClick with this shape's id, so the shared switch handles
	// it.
	iconBackground = new ShapeOval(SHAPE_DRAW_2D, true, 160.0, -200.0, 0.0, 0.0, null, _iconBackground_Fill_Color, 12.0, 12.0, 10.0, 1.0, LINE_STYLE_SOLID) { // id=_iconBackground
	@Override 
	public void updateDynamicProperties()
		{
			updateIconBackgroundColor(this);
			super.updateDynamicProperties();
		}
	@MireMexInternalCodegenAPI @Override public boolean onClick(double x, double y)
	{
		return onShapeClick(_iconBackground, 0, x, y);
	}
	};
	line3 = new ShapeLine(SHAPE_DRAW_2D, true, -6.0, -6.0, 0.0, ColorConstants.white, 10.0, 10.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID); // id=_line3
	line4 = new ShapeLine(SHAPE_DRAW_2D, true, -6.0, 4.0, 0.0, ColorConstants.white, 10.0, -10.0, 0.0, 2.0, 0.0, LINE_STYLE_SOLID); // id=_line4
}
@MireMexInternalCodegenAPI
private void onLevelsCreated() {
	group10 = new ShapeGroup(this, SHAPE_DRAW_2D, false, 400.0, -90.0, 0.0, 0.0, new Object[] {
		roundRectangle1,
		roundRectangle,
		text16,
	}); // id=_group10
	group10.setVisible(false);
	// The group's visibility follows isCountersVisible on every update, and its clicks are routed
	// through onShapeClick under _iconInfo.
	iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 150.0, -200.0, 0.0, 0.0, new Object[] {
		iconInfoIn,
	}) { // id=_iconInfo
	@Override 
	public void updateDynamicProperties()
		{
			updateIconInfoVisibility(this);
			super.updateDynamicProperties();
		}
	@MireMexInternalCodegenAPI @Override public boolean onClick(double x, double y)
	{
		return onShapeClick(_iconInfo, 0, x, y);
	}
	};
	iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 161.0, -199.0, 0.0, 0.0, new Object[] {
		line3,
		line4,
	}); // id=_iconMnemonic
}
@MireMexInternalCodegenAPI
private void onCreated()
{
	// do nothing
}
private void createLevels() {
	level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
	// levels2 holds the superclass levels followed by level1, and getLevels returns this combined
	// array.
	levels2 = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {
		level1,
	});
	prepareLabels();
}
@Override
@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
	return presentation;
}
@Override
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
	return icon;
}
@Override
@MireMexInternalCodegenAPI
public String getNameOf(final Port<?,?> portParam)
{
	if (portParam == this.in) return "in";
	return super.getNameOf(portParam);
}
/**
 * Runs initialize at once, so the embedded blocks and shapes exist right after construction. The
 * no-argument constructor does not call it; instantiateBaseStructure_xjal does.
 */
public PedSink(final Engine __engine, final Agent __parent, final AgentList<? extends PedSink> __owner)
{
	super(__engine, __parent, __owner);
	initialize();
}
@MireMexInternalCodegenAPI
@Override
public void onOwnerChanged_xjal() {
	super.onOwnerChanged_xjal();
	refreshOwner();
}
@Override
@MireMexInternalCodegenAPI
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	initialize();
}
@MireMexInternalCodegenAPI
private void initialize() {
	// pedExit and sink must exist before doCreate, which configures, creates and wires them.
	pedExit = instantiate_pedExit_xjal();
	sink = instantiate_sink_xjal();
	createLevels();
	refreshOwner();
}
@MireMexInternalCodegenAPI
private void refreshOwner() {
	// do nothing
}
public PedSink() {
	super();
}
@MireMexInternalCodegenAPI
private void resetState() {
	// do nothing
}
@Override
@MireMexInternalCodegenAPI public void doCreate()
{
	super.doCreate();
	resetState();
	getRootBlock();
	final Map usdCollections_variable_ROOT = ((ExtRootModelAgent)         getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", ()->new LinkedHashMap());
	{
		// The groups are built from the shapes prepareLabels made. group10 and the two labels are
		// then added to level1 before level1 is initialized.
		onLevelsCreated();
		addLabelsToLayer();
	}
	level1.initialize();
	presentation.initialize_xjal(false, false, new Object[] {
		level1,
	});
	resetState();
	// The icon receives the four icon shapes. Its offset of 150, -200 matches the position of the
	// iconInfo group.
	icon.initialize_xjal((ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.pedestrian.PedSink.icon","modelElementDescriptors"), true, true, new Object[] {
		iconFakeShape,
		iconInfo,
		iconBackground,
		iconMnemonic,
	});
	icon.setIconOffsets(150.0, -200.0);
	{
		applyPedExitParameters(pedExit, /*parametersData*/null);
		setPedExitSpeed(pedExit, /*parametersData*/null);
		pedExit.createAsEmbedded();
	}
	{
		applySinkParameters(sink, /*parametersData*/null);
		setSinkSpeed(sink, /*parametersData*/null);
		sink.createAsEmbedded();
	}
	// Wiring comes after both blocks are created: in forwards to pedExit.in, and pedExit's output
	// feeds the sink.
	in.map(pedExit.in);
	pedExit.out.connect(sink.in);
	setupInitialConditions_xjal(PedSink.class);
	onCreated();
}
@Override
@MireMexInternalCodegenAPI public void setupExt_xjal(AgentExtension e)
{
	// Sets the speed only when the extension is both spatial-metrics and space-typed, and the
	// agent's current spatial-metrics extension is not space-typed.
	if (e instanceof ExtAgentWithSpatialMetrics && (e instanceof ExtWithSpaceType) &&
			    		!       ((tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)))
	       ((ExtAgentWithSpatialMetrics)e).setSpeed(0.016666666666666666, MPS);
}
@Override
@MireMexInternalCodegenAPI public void doStart()
{
	super.doStart();
	pedExit.startAsEmbedded();
	sink.startAsEmbedded();
}
@MireMexInternalCodegenAPI
@Override
public void setupPlainVariables_xjal() {
	super.setupPlainVariables_xjal();
	getRootBlock();
}
@MireMexInternalCodegenAPI
private void getRootBlock() {
}
@SuppressWarnings("serial")
@Override
public List<Object> getEmbeddedObjects()
{
	List rootList = super.getEmbeddedObjects();
	// A null list from the superclass is replaced with a new one, so both embedded blocks are
	// still appended and returned.
	if(rootList == null) rootList = new LinkedList();
	{
		rootList.add(pedExit);
		rootList.add(sink);
	}
	return rootList;
}
@SuppressWarnings("unchecked") @Override
public AgentList<? extends PedSink> getPopulation()
{
	return (AgentList<? extends PedSink>)super.getPopulation();
}
@SuppressWarnings("unchecked") @Override
public List<? extends PedSink> agentsInRange(double radius)
{
	return (java.util.List<? extends PedSink>)super.agentsInRange(radius);
}
@MireMexInternalCodegenAPI
@Override
public void onDestroy()
{
	// The port is destroyed first, then both embedded blocks, and the superclass last.
	in.onDestroy();
	pedExit.onDestroy();
	sink.onDestroy();
	super.onDestroy();
}
@MireMexInternalCodegenAPI
@Override
public void doFinish()
{
	// The superclass finishes first, then each embedded block.
	super.doFinish();
	pedExit.doFinish();
	sink.doFinish();
}
}
