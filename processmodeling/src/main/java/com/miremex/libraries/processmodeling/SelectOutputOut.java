/*
 * Models one outgoing branch of a select-output pair. Agents leave through the out port, which is
 * mapped to an embedded OutputBlock whose input block is the input of the SelectOutputIn held in
 * selectOutputIn. Construction calls initializeBlocks, which builds the output block, the level
 * and the icon shapes. doCreate then adds the count group and presentation groups, configures and
 * embeds the block and maps the port, and onStartup registers this branch with selectOutputIn. The
 * branch weight is read through probabilityOf, and the embedded block's exit callback is forwarded
 * to onExit.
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
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectOutputOut<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {

	/**
	 * Built once per class from SelectOutputOut.class and shared by every instance;
	 * getElementDesciptors returns this same map.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(SelectOutputOut.class);

	/*
	Model elements
	*/

	/**
	 * Tells the current selectOutputIn
	 */
	@SuppressWarnings("rawtypes")
	public SelectOutputIn selectOutputIn;

	@MireMexInternalCodegenAPI
	public SelectOutputIn _selectOutputIn_DefaultValue_xjal() {
		// The default is null, so setParametersToDefaultValues leaves the branch unbound, and
		// onStartup reports an error if it is still null then.
		return null;
	}

	/**
	 * Defines the probability for an agent to leave through this output.
	 */
	public double probability(T agent) {
		// Read through probabilityOf with an unchecked cast to T; this default returns 1 whatever
		// the agent.
		return 1;
	}

	/**
	 * Defines actions to be performed when an agent exits the SelectOutputOut block.
	 */
	public void onExit(T agent) {}
	/**
	 * Replaced each time initializeBlocks runs; doCreate maps out onto its out port, and count()
	 * and getInPort read through it.
	 */
	@MireMexInternalAPI
	public OutputBlock<T> output;
	/**
	 * Agents leave block through this port.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/*
	View areas
	*/

	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600);

	/*
	Constants
	*/

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_NONE = 0;

	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Built from a packed ARGB int with hasalpha true, so the top byte is taken as alpha; passed
	 * to countBar when it is created.
	 */
	protected static final Color highlightColor = new Color(0xFF529FD3, true/*has alpha*/);

	/**
	 * Shape ids passed by the shape click overrides to onShapeClick, which handles only ARROW,
	 * COUNT_GROUP and TOGGLE_ARROW itself and sends every other id to the superclass.
	 */
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_ARROW = 1;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_TOGGLE_AREA = 2;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_COUNT_GROUP = 3;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_COUNT_BAR = 4;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_TOGGLE_ARROW = 5;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_CONNECTOR = 6;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_LEVEL = 7;

	/*
	Icon shapes
	*/

	protected ShapePolyLine topArrow;
	protected ShapeText countLabel;
	/**
	 * Not created with the other shapes: createCountGroup builds it in doCreate, after
	 * createShapes has made the countLabel it wraps.
	 */
	protected ShapeGroup countGroup; // Includes [countLabel]
	protected ShapePolyLine countBar;
	protected ShapePolyLine toggleArrow;
	protected ShapeLine connectorLine;

	/*
	Presentation exports
	*/

	/**
	 * The level of this element.
	 */
	protected Level mainLevel;

	/**
	 * All levels  of this element.
	 */
	private Level[] levels;

	/**
	 * Returns all levels  of this element.
	 * @return all levels 
	 */
	public Level[] getLevels() {
		// Holds only mainLevel, set in createLevels; the field's own array is returned, so changes
		// by the caller affect it.
		return levels;
	}

	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup;

	/*
	Internal API - define current animation state
	*/
	@MireMexInternalLibraryAPI
	public boolean isPortStateAnimated() {
		return false;
	}

	/*
	Constructors
	*/

	public SelectOutputOut(Engine engine, Agent owner, AgentList<? extends SelectOutputOut> pop) {
		super(engine, owner, pop);
		// Building the block and shapes here ensures output, mainLevel and the shapes exist before
		// doCreate reads them.
		initializeBlocks();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Runs initializeBlocks again after base structure instantiation, replacing output,
		// mainLevel, levels and the icon shapes with new objects.
		initializeBlocks();
	}

	@MireMexInternalCodegenAPI
	private void initializeBlocks() {
		// Order matters: createLevels calls createShapes, and doCreate later relies on mainLevel
		// and those shapes.
		output = createOutputBlock();
		createLevels();
		onOwnerChangedHook();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onOwnerChangedHook();
	}

	@MireMexInternalCodegenAPI
	private void onOwnerChangedHook() {
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// Sets speed 1D/60 in MPS units only when the given extension implements both interfaces
		// and the extension found for ExtAgentWithSpatialMetrics is not an ExtWithSpaceType.
		if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType &&
				!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
			((ExtAgentWithSpatialMetrics) ext).setSpeed(1D / 60, MPS);
		}
	}

	public SelectOutputOut() {
	}

	public SelectOutputOut(
		@SuppressWarnings("rawtypes") final SelectOutputIn selectOutputIn
	) {
		// Parameters are marked as set before the field is assigned; unlike the engine
		// constructor, this one does not call initializeBlocks.
		markParametersAreSet();
		this.selectOutputIn = selectOutputIn;
	}

	/*
	Mutators for variables with onChanged event handlers
	*/

	public void set_selectOutputIn(@SuppressWarnings("rawtypes") final SelectOutputIn selectOutputIn) {
		// The same reference is a no-op: no error is reported and onChange is not called.
		if (selectOutputIn == this.selectOutputIn) return;
		SelectOutputIn before = this.selectOutputIn;
		this.selectOutputIn = selectOutputIn;
		// The new value is stored before reportInputError reports that the parameter cannot be
		// changed, and onChange comes after that.
		reportInputError(before);
		
		onChange();
	}

	protected void refreshInputBinding() {
		// Reports the same cannot-be-changed error for the current value, whatever it is.
		reportInputError(selectOutputIn);
	}

	/**
	 * Reports an error about the selectOutputIn parameter.
	 * @param oldRef previous value of the parameter
	 */
	@MireMexInternalCodegenAPI
	@SuppressWarnings("rawtypes")
	protected void reportInputError(final SelectOutputIn oldRef) {
		// The message always names selectOutputIn, whichever reference is passed.
		error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "selectOutputIn"));
	}

	/*
	Getters
	*/

	double probabilityOf(final Agent agent) {
		//noinspection unchecked
		return probability((T)agent);
	}

	/** Calls block's count() method. */
	public int count() {
		// Delegates to the embedded output block built by createOutputBlock.
		return output.count();
	}

	/*
	Parameters set
	*/

	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/** Sets all parameters to default values defined in UI */
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		// Restores the null default, so the branch is unbound until it is set again.
		selectOutputIn = _selectOutputIn_DefaultValue_xjal();
	}

	/**
	 * Sets agent's parameter by name.<br>
	 * Returns <code>true</code> if parameter was successfully set.
	 * @param name <code>String</code> parameter name. see {@link #getParameterNames()}.
	 * @param value <code>Object</code> parameter value.
	 * @param fire <code>boolean</code> whether <code>onChanged</code> event should be called.
	 * @return <code>boolean</code> whether parameter was successfully set.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean setParameter(String name, Object value, boolean fire) {
		// With fire true the value goes through set_selectOutputIn, which reports an error for any
		// different reference. With fire false the field is replaced without a report. Both paths
		// return true.
		switch(name) {
			case "selectOutputIn":
				if(fire) {
					this.set_selectOutputIn((SelectOutputIn)value);
				} else {
					this.selectOutputIn = (SelectOutputIn)value;
				}
				return true;
		}
		// Names other than selectOutputIn fall through to the superclass.
		return super.setParameter(name, value, fire);
	}

	/**
	 * Returns agent's parameter value by given name.
	 * @param name <code>String</code> parameter name.
	 * @return parameter value.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch(name) {
			case "selectOutputIn":
				return (T) selectOutputIn;
		}
		return (T) super.getParameter(name);
	}

	/**
	 * Returns <code>String[]</code> containing class parameters named in UI.
	 * @return <code>String[]</code> of parameter names.
	 */
	@Override
	public String[] getParameterNames() {
		// The cache is static and shared by all instances. The first call copies the superclass
		// names and appends selectOutputIn, so a superclass list [a, b] gives [a, b,
		// selectOutputIn]. Later calls return that same array.
		if (parameterNamesCache != null)
			return parameterNamesCache;
		List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
		names.add("selectOutputIn");
		parameterNamesCache = names.toArray(new String[names.size()]);
		return parameterNamesCache;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/*
	LINKED ELEMENTS ANIMATION BEGIN
	*/

	@Override
	public String getNameOf(Agent p) {
		// The embedded output block is reported under the name output; any other agent is named by
		// the superclass.
		if(p == output) return "output";
		else return super.getNameOf(p);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent p) {
		return super.getAnimationSettingsOf(p);
	}

	@Override
	public String getNameOf(AgentList<?> p) {
		return super.getNameOf(p);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> p) {
		return super.getAnimationSettingsOf(p);
	}

	/*
	LINKED ELEMENTS ANIMATION END
	*/

	/**
	 * Creates a new output block.
	 * To be overridden in subclass.
	 * @return new OutputBlock
	 */
	protected OutputBlock<T> createOutputBlock() {
		// The anonymous subclass sends the block's hooks back to this outer object: logging to the
		// database is off, transmission is instant, the input block comes from selectOutputIn, and
		// exits go through onBlockExit to onExit.
		return new OutputBlock<T>(getEngine(), SelectOutputOut.this, null) {

			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}

			@Override
			public boolean instantTransmissionFromInput() {
				return SelectOutputOut.this.isInstantTransmission(this);
			}

			@Override
			public InputBlock inputBlock() {
				// Resolved on every call, so it reflects whatever selectOutputIn holds at that
				// moment.
				return SelectOutputOut.this.getInputBlock(this);
			}

			@Override
			public void onExit(T agent) {
				SelectOutputOut.this.onBlockExit(this, agent);
			}
		};
	}

	/**
	 * Sets block's parameters according to UI.
	 * Does not set database table-driven parameters.
	 */
	private void configureOutputBlock(OutputBlock<T> block, TableInput tableInput) {
		// Only the two defaults are applied; doCreate passes null as the table input.
		block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
		block.allowDisconnectedOutPort = block._allowDisconnectedOutPort_DefaultValue_xjal();
	}

	/**
	 * Sets block's speed.
	 */
	@MireMexInternalCodegenAPI
	private void setOutputBlockSpeed(final OutputBlock<T> block, TableInput tableInput) {
		// A fixed speed of 10 in MPS units, applied in doCreate right after configureOutputBlock.
		block.setSpeed(10, MPS);
	}

	private boolean isInstantTransmission(OutputBlock<T> block) {
		return true;
	}

	private InputBlock getInputBlock(OutputBlock<T> block) {
		@SuppressWarnings("rawtypes")
		final SelectOutputIn oi = selectOutputIn;
		// Requires selectOutputIn to be set; the embedded block's input is the SelectOutputIn's
		// input block, which links both sides of the pair.
		return oi.input;
	}

	private void onBlockExit(OutputBlock<T> block, T agent) {
		onExit(agent);
	}

	/*
	Standard toString implementation.
	*/
	@Override
	public String toString() {
		String str = "";
		str += getFullName();
		str += ": SelectOutputOut\n";
		// Reads selectOutputIn.in and its full name, so selectOutputIn must be set before this is
		// called.
		str += Messages.get(Messages.INPUT_LABEL) + selectOutputIn.in + " (" + selectOutputIn.getFullName() + ")";
		str += Messages.get(Messages.OUT_PORT_LABEL) + out;
		return str;
	}

	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> thisBlockPort) {
		// For the embedded block's out port this answers the in port of selectOutputIn's input
		// block; any other port gives null.
		if(thisBlockPort == output.out) return selectOutputIn.input.in;
		return null;
	}

	/*
	View areas implementation
	*/

	@MireMexInternalCodegenAPI
	@Override
	public int getViewAreas(final Map<String, ViewArea> map) {
		// Adds the single origin view area when a map is given and counts it, so a superclass
		// count of 2 yields 3; with a null map it only counts.
		if(map != null) map.put("_origin_VA", _origin_VA);
		return 1 + super.getViewAreas(map);
	}

	/*
	Initialization method
	*/
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}
	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent p) {
		return super.isEmbeddedAgentPresentationVisible(p);
	}

	/*
	Shape coordinates
	*/

	@MireMexInternalCodegenAPI
	protected static final double[] topArrowXCoords() {
		// The three points (0,0), (9,9), (0,18) form an open arrowhead 9 wide and 18 tall, used by
		// topArrow.
		return new double[] { 0.0, 9.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] topArrowYCoords() {
		return new double[] { 0.0, 9.0, 18.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] topArrowZCoords() {
		return new double[] { 0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowXCoords() {
		// Four points forming a diamond 20 wide and 20 tall, centred at x -10; the near-10 values
		// are floating-point forms of 10. countBar uses these arrays.
		return new double[] { 0.0, -9.999999999999998, -20.0, -10.000000000000002};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowYCoords() {
		return new double[] { 0.0, 10.000000000000002, 0.0, -9.999999999999998};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] toggleArrowZCoords() {
		return new double[] { 0.0, 0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] connectorXCoords() {
		// A chevron from (0,0) to (-7,-7) and back to (0,-14); toggleArrow uses these arrays.
		return new double[] { 0.0, -7.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] connectorYCoords() {
		return new double[] { 0.0, -7.0, -14.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] connectorZCoords() {
		return new double[] { 0.0, 0.0, 0.0};
	}

	/*
	Simulation engine methods
	*/
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate() {
		super.doCreate();
		onPresentationCreated();
		initPlainVariables();
		// countGroup needs countLabel from createShapes, and it must exist before the model
		// elements group below lists it.
		createCountGroup();
		addLevelElements();
		// The level is initialized before the top-level presentation group wraps it.
		mainLevel.initialize();
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {mainLevel});
		onPresentationCreated();
		// Icon descriptors are fetched by element property key, and the group holds the five icon
		// shapes in this order; offsets of 60 and 40 follow.
		modelElementsGroup = new ShapeModelElementsGroup(this,(ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.SelectOutputOut.icon","modelElementDescriptors"), new Object[] {topArrow, countGroup, countBar, toggleArrow, connectorLine});
		modelElementsGroup.setIconOffsets(60, 40);
		// The block is configured and given its speed before createAsEmbedded, and out is mapped
		// to output.out only after that.
		configureOutputBlock(output, null);
		setOutputBlockSpeed(output, null);
		output.createAsEmbedded();
		out.map(output.out);
		setupInitialConditions_xjal(SelectOutputOut.class);
		onShapesCreated();
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// The array is empty, so no elements are added to mainLevel.
		mainLevel.addAll(new LevelElement[] {
		});
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> result = super.getEmbeddedObjects();
		// The superclass may return null; a new list is made then, so output is always included.
		if(result == null) result = new LinkedList<>();
		result.add(output);
		return result;
	}

	@Override
	public AgentList<? extends SelectOutputOut> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends SelectOutputOut> agentsInRange(double distance) {
		return super.agentsInRange(distance);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doStart() {
		super.doStart();
		// Starts the embedded block after the superclass start, matching createAsEmbedded in
		// doCreate.
		output.startAsEmbedded();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void onStartup() {
		super.onStartup();
		// selectOutputIn must be set by startup; the branch then registers itself with it.
		if(selectOutputIn == null) error(Messages.get(Messages.PARAMETER_NOT_SET, "selectOutputIn"));
		selectOutputIn.registerOutput(this);

	}
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		// Teardown order is the mapped port, then the embedded block, then the superclass.
		out.onDestroy();
		output.onDestroy();
		super.onDestroy();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void doFinish() {
		super.doFinish();
		// Finishing passes on to the embedded block after the superclass finishes.
		output.doFinish();
	}
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeIndex, int instanceIndex, double markupX, double markupY) {
		// An arrow click is consumed by returning true. Counter clicks change visibility and then
		// return false. Unknown ids go to the superclass.
		switch(shapeIndex) {
			case SHAPE_ID_ARROW:
				return true;
			case SHAPE_ID_COUNT_GROUP:
				// Clicking the count group only hides the counters; showing them again takes the
				// toggle arrow.
				setCountersVisible(false);
				break;
			case SHAPE_ID_TOGGLE_ARROW:
				if (isCountersVisible()) {
					setCountersVisible(false);
				} else {
					setCountersVisible(true);
				}
				break;
			default:
				return super.onShapeClick(shapeIndex, instanceIndex, markupX, markupY);
		}
		return false;
	}

	/*
	Presentation code
	*/
	@MireMexInternalCodegenAPI
	private void onPresentationCreated() {
	}
	@MireMexInternalCodegenAPI
	private void updateCountLabel(ShapeText sh) {
		sh.setX(0.0);
		sh.setY(0.0);
		// Shows the out port's count at the group's origin, refreshed on every dynamic update.
		sh.setText(out.count());
		

	}
	@MireMexInternalCodegenAPI
	private void updateCountGroupVisibility(ShapeGroup sh) {
		sh.setVisible(isCountersVisible());
		

	}
	@MireMexInternalCodegenAPI
	private void updateCountBarColor(ShapePolyLine sh) {
		// activityColor gets true only while out.count() is positive, so a count of 0 passes
		// false.
		sh.setFillColor(ShapeColors.activityColor(out.count() > 0L));
		

	}
	@MireMexInternalCodegenAPI
	private void updateToggleArrowColor(ShapePolyLine sh) {
		sh.setFillColor(ShapeColors.ARROW_COLOR);
		

	}
	@MireMexInternalCodegenAPI
	private void updateConnectorColor(ShapeLine sh) {
		sh.setColor(UtilitiesColor.white);
		

	}
	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Each shape has fixed icon coordinates. The click and update overrides call back into
		// this object, so colour, text and visibility are recomputed from out and
		// isCountersVisible on every refresh.
		topArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 70, 41, 0, null, null, 3, topArrowXCoords(), topArrowYCoords(), topArrowZCoords(), false, 10, 1, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double markupX, double markupY) {
				return SelectOutputOut.this.onShapeClick(SHAPE_ID_ARROW, 0, markupX, markupY);
			}
		};

		countLabel = new ShapeText(SHAPE_DRAW_2D, true, -13, -5, 0, 0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
			
			@Override
			public void updateDynamicProperties() {
				SelectOutputOut.this.updateCountLabel(this);
				super.updateDynamicProperties();
			}
		};

		// countBar is drawn from the four-point diamond arrays, and toggleArrow below from the
		// three-point chevron arrays.
		countBar = new ShapePolyLine(SHAPE_DRAW_2D, true, 80, 50, 0, null, highlightColor, 4, toggleArrowXCoords(), toggleArrowYCoords(), toggleArrowZCoords(), false, 10, 1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				SelectOutputOut.this.updateCountBarColor(this);
				super.updateDynamicProperties();
			}
		};

		toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 69, 57, 0, null, UtilitiesColor.white, 3, connectorXCoords(), connectorYCoords(), connectorZCoords(), false, 10, 1, LINE_STYLE_SOLID) {
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double markupX, double markupY) {
				return SelectOutputOut.this.onShapeClick(SHAPE_ID_TOGGLE_ARROW, 0, markupX, markupY);
			}
			@Override
			public void updateDynamicProperties() {
				SelectOutputOut.this.updateToggleArrowColor(this);
				super.updateDynamicProperties();
			}
		};

		connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 69, 43, 0, null, 0.0, 14.0, 0, 1, 10, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				SelectOutputOut.this.updateConnectorColor(this);
				super.updateDynamicProperties();
			}
		};
	}
	@MireMexInternalCodegenAPI
	private void onShapesCreated() {
	}

	/*
	Simulation libraries init code
	*/
	private void createLevels() {
		// A single level: levels holds only mainLevel, and createShapes runs afterwards so the
		// shapes exist before doCreate.
		mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);

		levels = new Level[] {
				mainLevel
		};
		createShapes();
	}

	@MireMexInternalCodegenAPI
	private void createCountGroup() {
		// Placed at the same (80,50) origin as countBar; its visibility follows isCountersVisible
		// on every refresh, and a click on it hides the counters.
		countGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 80, 50, 0, 0,new Object[]{countLabel}) {
			@Override
			public void updateDynamicProperties() {
				SelectOutputOut.this.updateCountGroupVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double markupX, double markupY) {
				return SelectOutputOut.this.onShapeClick(SHAPE_ID_COUNT_GROUP, 0, markupX, markupY);
			}
		};
	}

	@SuppressWarnings("deprecation")
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup;
	}

	@SuppressWarnings("deprecation")
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> childPort) {
		// The mapped out port is named out; other ports are named by the superclass.
		if (childPort == out) return "out";
		return super.getNameOf(childPort);
	}
}
