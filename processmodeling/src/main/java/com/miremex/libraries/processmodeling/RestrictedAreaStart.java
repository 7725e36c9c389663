/*
 * Caps how many agents may be inside a region of a flowchart by passing every entering agent
 * through an embedded hold whose blocked flag follows a counter. Port in is mapped to the hold's
 * input, and the hold's onEnter override calls handleHoldEnter, which runs the onEnter hook,
 * increments entitiesCount and recomputes blocking; entityExited decrements the count and
 * recomputes it. The hold is blocked whenever entitiesCount >= capacity. Construction builds the
 * hold, level and counter shapes; doCreate then resets the count, assembles the presentation,
 * configures the hold and maps the ports, and doStart starts the hold.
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
import com.miremex.engine.SpeedUnits;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The Restricted Area Start block limits the number of agents simultaneously
 * present in a restricted area of a process.
 * </p>
 *
 * <p>
 * Each agent that enters the area adds one to the number of agents in the
 * area; {@link #entityExited(Agent)} reduces it by one.
 * </p>
 *
 * <p>
 * When the number of agents in the area reaches the specified capacity, the
 * internal hold is blocked and no further agent can enter until the number of
 * agents in the area drops below the capacity.
 * </p>
 */
@SuppressWarnings("all")
public class RestrictedAreaStart<T extends Agent>
	extends DEBlockResCompatible
	{

	/**
	 * The restricted area capacity.
	 */
	public int capacity;

	// Parameter data start

	@MireMexInternalCodegenAPI private static String[] parameterNamesCache = null;

	/**
	 * The number of agents currently located in the restricted area.
	 */
	private int entitiesCount;
	/**
	 * Built once when the class loads and shared by every instance; getElementDesciptors returns
	 * this same map.
	 */
	@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RestrictedAreaStart.class);

	// Parameter data end

	@MireMexInternalCodegenAPI protected static final int INDEX_ZERO = 0;

	/*
	 * The service hold.
	 */
	@MireMexInternalAPI public Hold<T> hold;

	/**
	 * The port through which an agent enters the Restricted Area Start block.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	@MireMexInternalCodegenAPI protected static final Font smallFont = new Font("SansSerif", 0, 10);
	/**
	 * The same Font instance as smallFont, so both counters render alike.
	 */
	@MireMexInternalCodegenAPI protected static final Font counterFont = smallFont;
	/**
	 * All four line colors come from the same ARGB value with alpha enabled; they are only the
	 * initial colors, because each line's update method sets its color on every dynamic refresh.
	 */
	protected static final Color topLineColor = new Color(-13276230, true);
	protected static final Color leftLineColor = new Color(-13276230, true);
	protected static final Color bottomLineColor = new Color(-13276230, true);
	protected static final Color sideLineColor = new Color(-13276230, true);

	/**
	 * The port through which an agent exits the Restricted Area Start block.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	// Ids of top-level elements. Are used for processing onShapeClick()
	@MireMexInternalCodegenAPI protected static final int FIRST_ID = 1;
	@MireMexInternalCodegenAPI protected static final int SECOND_ID = 2;
	/**
	 * Each clickable shape's onClick forwards one of these ids to onShapeClick; ids 3 to 7 are
	 * handled there and any other id goes to the superclass.
	 */
	@MireMexInternalCodegenAPI protected static final int COUNTERS_CLICK_ID = 3;
	@MireMexInternalCodegenAPI protected static final int TOP_LINE_CLICK_ID = 4;
	@MireMexInternalCodegenAPI protected static final int LEFT_LINE_CLICK_ID = 5;
	@MireMexInternalCodegenAPI protected static final int BOTTOM_LINE_CLICK_ID = 6;
	@MireMexInternalCodegenAPI protected static final int SIDE_LINE_CLICK_ID = 7;
	@MireMexInternalCodegenAPI protected static final int SPARE_ID_8 = 8;
	@MireMexInternalCodegenAPI protected static final int SPARE_ID_9 = 9;
	// Top level elements
	protected ShapeText rightCounterText;
	/**
	 * Shows entitiesCount, while rightCounterText shows how many agents have passed the hold's
	 * input port.
	 */
	protected ShapeText counterText;
	protected ShapeGroup counterGroup;
	/**
	 * The top and bottom arrows switch color with isBlocked; the left and side lines keep a fixed
	 * color.
	 */
	protected ShapePolyLine topArrowLine;
	protected ShapePolyLine leftArrowLine;
	protected ShapePolyLine bottomArrowLine;
	protected ShapeLine sideLine;
	protected ShapeGroup shapeGroup;
	/**
	 * The only entry of levelArray, created in createLevels.
	 */
	protected Level level;

	/**
	 * Root level container.
	 */
	private Level[] levelArray;

	/**
	 * Root presentation shape.
	 */
	protected ShapeTopLevelPresentationGroup presentationShape;

	/**
	 * Root model elements shape container.
	 */
	protected ShapeModelElementsGroup modelElementsShape;

	@MireMexInternalCodegenAPI
	public int _capacity_DefaultValue_xjal() {
		// Used by setParametersToDefaultValues, so a block left at defaults admits up to 10 agents
		// at once.
		return 10;
	}

	public void set_capacity(int val) {
		// An unchanged value returns early, so neither blocking nor onChange runs. Otherwise, e.g.
		// with 10 agents inside and capacity 10 (blocked), set_capacity(12) gives 10 >= 12 false
		// and the hold is unblocked.
		if (val == capacity) return;
		int oldValue = capacity;
		capacity = val;
		applyCapacity(oldValue);
		onChange();
	}

	protected void refreshCapacity() {
		// Re-applies the current capacity, updating blocking without firing onChange.
		applyCapacity(capacity);
	}

	@MireMexInternalCodegenAPI
	protected void applyCapacity(int oldValue) {
		// A negative capacity is reported through error before blocking is recomputed.
		if (capacity < 0) {
			error(Messages.get(Messages.CAPACITY_NEGATIVE_ERROR));
		}
		updateBlocking();
		{
			// Keeps the hold's initial flag under the same rule as its current blocked state.
			hold.set_initiallyBlocked(entitiesCount >= capacity);
		}
	}

	// on enter

	public void onEnter(T agent) {
	}


	@Override
	public void setParametersToDefaultValues() {
		// Superclass defaults are set first, then capacity.
		super.setParametersToDefaultValues();
		{
			capacity = _capacity_DefaultValue_xjal();
		}
	}

	@Override
	public boolean setParameter(String name, Object value, boolean evenInForm) {
		switch (name) {
			case "capacity":
				// With evenInForm the value goes through set_capacity, which re-evaluates blocking
				// and fires onChange; otherwise only the field is written and blocking is left as
				// it was. The value must be a Number: any other type throws ClassCastException and
				// null throws NullPointerException.
				if (evenInForm) {
					set_capacity(((Number) value).intValue());
					return true;
				} else {
					capacity = ((Number) value).intValue();
					return true;
				}
			default:
				return super.setParameter(name, value, evenInForm);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch (name) {
			case "capacity":
				// Boxed as Integer; a caller expecting another type gets a ClassCastException at
				// its assignment.
				return (T) (Integer) capacity;
			default:
				return super.getParameter(name);
		}
	}

	@Override
	public String[] getParameterNames() {
		// The cache is static, so it is built on the first call from the superclass names plus
		// "capacity" and then shared by every instance.
		String[] result = parameterNamesCache;
		if (result == null) {
			List<String> parameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			parameterNames.add("capacity");
			result = parameterNames.toArray(new String[parameterNames.size()]);
			parameterNamesCache = result;
		}
		return result;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent member) {
		// Matched by identity, so only this block's own hold is named "hold".
		if (member == hold) return "hold";
		return super.getNameOf(member);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent member) {
		return super.getAnimationSettingsOf(member);
	}

	// Collection functions
	@Override
	public String getNameOf(AgentList<?> collection) {
		return super.getNameOf(collection);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> collection) {
		return super.getAnimationSettingsOf(collection);
	}

	/**
	 * Counting is attached to the moment an agent enters the hold, not this block; database
	 * logging is turned off for the hold.
	 */
	protected Hold<T> createHold() {
		return new Hold<T>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType what) {
				return false;
			}

			@Override
			public void onEnter(T agent) {
				handleHoldEnter(this, agent);
			}
		};
	}

	private void configureHold(Hold<T> hold, TableInput tableInput) {
		// The hold gets its own defaults for mode and self-block count; its initial blocked flag
		// follows the current count, e.g. count 0 and capacity 10 gives false, while capacity 0
		// gives true.
		hold.mode = hold._mode_DefaultValue_xjal();
		hold.nEntitiesForSelfBlock = hold._nEntitiesForSelfBlock_DefaultValue_xjal();
		hold.initiallyBlocked = entitiesCount >= capacity;
	}

	@MireMexInternalCodegenAPI
	private void setHoldSpeed(Hold<T> hold, TableInput tableInput) {
		// The speed is always 10 in MPS units.
		SpeedUnits defaultSpeedUnit = MPS;
		double speedVal = 10.0;
		hold.setSpeed(speedVal, defaultSpeedUnit);
	}

	private void handleHoldEnter(Hold<T> hold, T agent) {
		// The hook runs before the increment, so entitiesInside called inside onEnter returns the
		// count without the arriving agent.
		onEnter(agent);
		entitiesCount++;
		updateBlocking();
	}

	private void updateBlocking() {
		// Blocked means count >= capacity, e.g. with capacity 2 the second entry (count 1 to 2)
		// blocks and the next exit (2 to 1) unblocks.
		hold.setBlocked(entitiesCount >= capacity);
		// additional check for selfBlocking hold
		if (hold.isBlocked() && entitiesCount < capacity) {
			hold.setBlocked(false);
		}
		else if (!hold.isBlocked() && entitiesCount >= capacity) {
			hold.setBlocked(true);
		}
	}

	/**
	 * Returns a boolean value indicating whether the restricted area is currently full (&quot;true&quot;) or not (&quot;false&quot;).
	 */
	public boolean isBlocked() {
		// Reports the hold's own flag, not a fresh comparison of count and capacity.
		return hold.isBlocked();
	}

	@Override
	public String toString() {
		// Builds one labelled line per property; the last line has no trailing newline.
		String result = "";
		result += getFullName() + ": RestrictedAreaStart" + "\n";
		result += Messages.get(Messages.CAPACITY_LABEL) + format(capacity) + "\n";
		result += Messages.get(Messages.IN_LABEL) + in + "\n";
		result += Messages.get(Messages.OUT_LABEL) + out + "\n";
		result += Messages.get(Messages.BLOCKED_LABEL) + (isBlocked() ? Messages.get(Messages.TRUE_TEXT) : Messages.get(Messages.FALSE_TEXT)) + "\n";
		result += Messages.get(Messages.ENTITIES_INSIDE_LABEL) + format(entitiesCount);
		return result;
	}

	/**
	 * Returns number of entities currently inside of the area.
	 */
	public int entitiesInside() {
		return entitiesCount;
	}

	/**
	 * This method is called when an entity leaves the restricted area.
	 *
	 * @exclude from public api
	 */
	@MireMexInternalLibraryAPI
	public void entityExited(Agent agent) {
		// The decrement comes first, so an exit with no matching entry drives the count to -1 and
		// is reported through error before blocking is recomputed.
		entitiesCount--;
		if (entitiesCount < 0) {
			error(Messages.get(Messages.ENTITIES_INSIDE_NEGATIVE_ERROR));
		}
		updateBlocking();
	}

	@MireMexInternalAPI
	@Override
	public InPort getInPort(Port<?, ?> port) {
		// Input ports are resolved by the hold, so arriving agents are delivered into it.
		return hold.getInPort(port);
	}


	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent target) {
		return super.isEmbeddedAgentPresentationVisible(target);
	}


	@MireMexInternalCodegenAPI
	protected static final double[] topLineXs() {
		// Points relative to the arrow's origin: (0,0) to (-5,0) to (-5,11); the bottom arrow
		// mirrors this downward to (-5,-11).
		return new double[]{
			0d, -5d, -5d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] topLineYs() {
		return new double[]{
			0d, 0d, 11d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] topLineZs() {
		return new double[]{
			0d, 0d, 0d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] leftLineXs() {
		// A chevron through (0,0), (4,4) and back to x near 0 at y 8.
		return new double[]{
			0d, 4d, 1.959434878635765e-15
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] leftLineYs() {
		return new double[]{
			0d, 4d, 8d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] leftLineZs() {
		return new double[]{
			0d, 0d, 0d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] bottomLineXs() {
		return new double[]{
			0d, -5d, -5d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] bottomLineYs() {
		return new double[]{
			0d, 0d, -11d
		};
	}


	@MireMexInternalCodegenAPI
	protected static final double[] bottomLineZs() {
		return new double[]{
			0d, 0d, 0d
		};
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// The array is empty, so no elements are added to the level here.
		level.addAll(new LevelElement[] {
			});
	}

	// Top-level elements' onClick


	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int subId, double x, double y) {
		// Counter clicks hide the counters and left or side line clicks toggle them, and these
		// cases reach the final return false; top and bottom arrow clicks return true at once, and
		// unknown ids go to the superclass.
		switch (id) {
			case COUNTERS_CLICK_ID: {
				{
					setCountersVisible(false);
				}
				break;
			}
			case TOP_LINE_CLICK_ID:
				{
					return true;
				}
			case LEFT_LINE_CLICK_ID:
				{
					setCountersVisible(!isCountersVisible());
				}
				break;
			case BOTTOM_LINE_CLICK_ID:
				{
					return true;
				}
			case SIDE_LINE_CLICK_ID:
				{
					setCountersVisible(!isCountersVisible());
				}
				break;
			default:
				return super.onShapeClick(id, subId, x, y);
		}
		return false;
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText shape) {
		// Each refresh moves the text to (7,0) instead of the (16,-4) it was constructed with, and
		// shows hold.in.count().
		shape.setX(7D);
		shape.setY(0D);
		shape.setColor(UtilitiesColor.blue);
		int input = hold.in.count();
		{
			shape.setText(input);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateEntityCountText(ShapeText shape) {
		// Each refresh moves the text to x 18 instead of the constructed 12.
		shape.setX(18D);
		shape.setY(-14D);
		shape.setColor(UtilitiesColor.blue);
		int input = entitiesCount;
		{
			shape.setText(input);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup shape) {
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateTopLineColor(ShapePolyLine shape) {
		// Blocked or unblocked color is chosen from isBlocked on each refresh.
		shape.setLineColor(isBlocked() ? ShapeColors.BLOCKED_COLOR : ShapeColors.UNBLOCKED_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateLeftLineColor(ShapePolyLine shape) {
		shape.setLineColor(ShapeColors.LINE_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateBottomLineColor(ShapePolyLine shape) {
		shape.setLineColor(isBlocked() ? ShapeColors.BLOCKED_COLOR : ShapeColors.UNBLOCKED_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateSideLineColor(ShapeLine shape) {
		shape.setColor(ShapeColors.LINE_COLOR);
	}

	public Level[] getLevels() {
		return levelArray;
	}

	// Create shapes

	@MireMexInternalCodegenAPI
	private void createCounterShapes() {
		{
			// Each shape's updateDynamicProperties calls its update method before the superclass,
			// so position, text or color is current when drawn.
			rightCounterText = new ShapeText(SHAPE_DRAW_2D, true, 16D, -4D, 0D, 0D, null, "0", smallFont, ALIGNMENT_RIGHT) {
				@Override
				public void updateDynamicProperties() {
					updateInCountText(this);
					super.updateDynamicProperties();
				}
			};
			counterText = new ShapeText(SHAPE_DRAW_2D, true, 12D, -14D, 0D, 0D, null, "0", counterFont, ALIGNMENT_LEFT) {
				@Override
				public void updateDynamicProperties() {
					updateEntityCountText(this);
					super.updateDynamicProperties();
				}
			};
			topArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 4D, -15D, 0D, topLineColor, null, 3, topLineXs(), topLineYs(), topLineZs(), false, 10D, 3D, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateTopLineColor(this);
					super.updateDynamicProperties();
				}

				@MireMexInternalCodegenAPI
				public boolean onClick(double x, double y) {
					return onShapeClick(TOP_LINE_CLICK_ID, INDEX_ZERO, x, y);
				}
			};
			leftArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -6D, -5D, 0D, leftLineColor, null, 3, leftLineXs(), leftLineYs(), leftLineZs(), false, 10D, 2D, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateLeftLineColor(this);
					super.updateDynamicProperties();
				}

				@MireMexInternalCodegenAPI
				public boolean onClick(double x, double y) {
					return onShapeClick(LEFT_LINE_CLICK_ID, INDEX_ZERO, x, y);
				}
			};
			bottomArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 4D, 13D, 0D, bottomLineColor, null, 3, bottomLineXs(), bottomLineYs(), bottomLineZs(), false, 10D, 3D, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateBottomLineColor(this);
					super.updateDynamicProperties();
				}

				@MireMexInternalCodegenAPI
				public boolean onClick(double x, double y) {
					return onShapeClick(BOTTOM_LINE_CLICK_ID, INDEX_ZERO, x, y);
				}
			};
			sideLine = new ShapeLine(SHAPE_DRAW_2D, true, -11D, -1D, 0D, sideLineColor, 5D, 0D, 0D, 2D, 10D, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateSideLineColor(this);
					super.updateDynamicProperties();
				}

				@MireMexInternalCodegenAPI
				public boolean onClick(double x, double y) {
					return onShapeClick(SIDE_LINE_CLICK_ID, INDEX_ZERO, x, y);
				}
			};
		}
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		{
			// Holds both counters; its visibility follows isCountersVisible, and clicking it sends
			// COUNTERS_CLICK_ID.
			counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60D, 50D, 0D, 0D, new Object[]{
				rightCounterText,
				counterText
			}) {
				@Override
				public void updateDynamicProperties() {
					updateCountersVisibility(this);
					super.updateDynamicProperties();
				}

				@MireMexInternalCodegenAPI
				public boolean onClick(double x, double y) {
					return onShapeClick(COUNTERS_CLICK_ID, INDEX_ZERO, x, y);
				}
			};
			// Groups the four lines without its own click handler, so each line reports its own
			// click id.
			shapeGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 75D, 51D, 0D, 0D, new Object[]{
				topArrowLine,
				leftArrowLine,
				bottomArrowLine,
				sideLine
			});
		}
	}

	@MireMexInternalCodegenAPI
	private void finishCreate() {
	}

	/**
	 * Shapes are made here, but grouped only in doCreate by createShapeGroups, which needs them to
	 * exist.
	 */
	private void createLevels() {
		// level
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0d, true, true);
		levelArray = new Level[]{level};
		createCounterShapes();
	}

	/**
	 * Root presentation shape.
	 *
	 * @exclude from public api
	 */
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationShape;
	}

	/**
	 * Root model elements shape container.
	 *
	 * @exclude from public api
	 */
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsShape;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		// Ports are matched by identity against this block's two fields.
		if (port == in) return "in";
		if (port == out) return "out";
		return super.getNameOf(port);
	}

	public RestrictedAreaStart(Engine engine, Agent owner, AgentList<? extends RestrictedAreaStart> population) {
		// Builds hold, level and counter shapes immediately after the superclass constructor.
		super(engine, owner, population);
		createBaseStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		{
		}
		{
			super.onOwnerChanged_xjal();
		}
		{
		}

		// after super
		refreshOwnerShape();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		{
		}
		{
			// Runs createBaseStructure after super, replacing the hold, level and counter shapes
			// with new ones.
			super.instantiateBaseStructure_xjal();
		}
		{
		}

		// after super
		createBaseStructure();
	}

	@MireMexInternalCodegenAPI
	private void createBaseStructure() {
		// The hold comes first; the shapes created next read it only when they refresh.
		hold = createHold();
		createLevels();
		refreshOwnerShape();
	}

	@MireMexInternalCodegenAPI
	private void refreshOwnerShape() {
	}

	/**
	 * Only the field initializers run, so hold and level stay null until
	 * instantiateBaseStructure_xjal runs createBaseStructure.
	 */
	public RestrictedAreaStart() {
	}

	public RestrictedAreaStart(int val) {
		// Capacity is written directly, bypassing the negative check in applyCapacity; onStartup
		// checks it later.
		markParametersAreSet();
		capacity = val;
	}

	@MireMexInternalCodegenAPI
	private void prepareCreate() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		{
		}
		{
			// Superclass creation runs first; the steps after it need the hold and shapes made by
			// createBaseStructure.
			super.doCreate();
		}
		{
		}

//after super

		prepareCreate();
		// The count is zeroed before configureHold, so the hold starts blocked only when capacity
		// is 0 or less.
		resetEntityCount();
		createShapeGroups();
		addLevelElements();
		level.initialize();
		presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0D, 0D, 0D, 0D, new Object[]{level});
		prepareCreate();
		{
			final String selfElementType = "com.miremex.libraries.processmodeling.RestrictedAreaStart.icon";
			// The icon's descriptors are read by key and cast to an array for the model elements
			// group.
			ModelElementDescriptor[] modelElementDescriptors = (ModelElementDescriptor[]) getElementProperty(selfElementType, "modelElementDescriptors");
			modelElementsShape = new ShapeModelElementsGroup(this, modelElementDescriptors, new Object[]{
				counterGroup,
				shapeGroup
			});
			modelElementsShape.setIconOffsets(60D, 30D);
		}
		// Ports are mapped only after the hold is configured and created as embedded, so in and
		// out point at its live ports.
		configureHold(hold, (TableInput) null);
		setHoldSpeed(hold, (TableInput) null);
		hold.createAsEmbedded();
		in.map(hold.in);
		out.map(hold.out);
		setupInitialConditions_xjal(RestrictedAreaStart.class);
		finishCreate();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// Speed is set only when the extension implements both interfaces and the current spatial
		// extension does not implement ExtWithSpaceType.
		if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
			ExtAgentWithSpatialMetrics target = tryExt(ExtAgentWithSpatialMetrics.class);
			if (!(target instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics) ext).setSpeed(0.016666666666666666D, MPS);
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		{
		}
		{
			super.doStart();
		}
		{
		}
		// The embedded hold is started after this block's own start.
		hold.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		{
		}
		{
			super.onStartup();
		}
		{
		}
		// Checked again here because the int constructor and setParameter without evenInForm store
		// capacity without the check.
		if (capacity < 0) {
			error(Messages.get(Messages.CAPACITY_NEGATIVE_ERROR));
		}
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		{
			// The count is set back to zero on this reset.
			resetEntityCount();
		}
	}

	@MireMexInternalCodegenAPI
	private void resetEntityCount() {
		entitiesCount = 0;
	}


	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> res = super.getEmbeddedObjects();
		// The superclass may return null, so a new list is made before the hold is appended.
		if (res == null) res = new LinkedList<>();
		res.add(hold);
		return res;
	}


	@Override
	public AgentList<? extends RestrictedAreaStart> getPopulation() {
		return super.getPopulation();
	}


	@Override
	public List<? extends RestrictedAreaStart> agentsInRange(double range) {
		return super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Both ports are destroyed, then the hold, then the superclass.
		in.onDestroy();
		out.onDestroy();
		hold.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		{
		}
		{
			super.doFinish();
		}
		{
		}
		// The hold is finished after this block's own finish.
		hold.doFinish();
	}

	/**
	 * Returns whether the port state is animated.
	 *
	 * @exclude from public api
	 */
	@MireMexInternalLibraryAPI
	public boolean isPortStateAnimated() {
		// Always false, so port state is not animated for this block.
		return false;
	}
}
