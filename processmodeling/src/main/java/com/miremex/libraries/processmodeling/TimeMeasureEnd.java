/*
 * Measures how long each agent takes to cross a process segment that begins at one of several
 * start blocks and ends here. Agents arrive through the in port, which doCreate maps to an
 * embedded PlainTransfer. The transfer's onEnter callback calls handleEnteredAgent, and
 * recordElapsedTime then takes the agent's start time out of a start block's startTimes map and
 * adds the difference from the current time to a histogram and a time-stamped dataset.
 * Construction builds the transfer and the marker shapes, doCreate groups and wires them, and
 * onStartup checks the start blocks and applies the dataset capacity.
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
import com.miremex.engine.analysis.DataSet;
import com.miremex.engine.analysis.HistogramSmartData;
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
 * The TimeMeasureEnd block measures the time agents spend going through a segment of 
 * a process.
 * To use it, place a TimeMeasureStart and a TimeMeasureEnd object on both ends of the segment.
 */
public class TimeMeasureEnd<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {
	/** List of TimeMeasureStart objects corresponding to this End one. */
	public TimeMeasureStart[] startObjects;
	/** Capacity of the dataset storing the measured times. */
	public int datasetCapacity;

	@MireMexInternalCodegenAPI
	public TimeMeasureStart[] _startObjects_DefaultValue_xjal() {
		return new TimeMeasureStart[0];
	}

	@MireMexInternalCodegenAPI
	protected void onStartObjectsChanged(TimeMeasureStart[] startObjects) {
	}

	/**
	 * The early return compares array references, not contents, so passing a new array with the
	 * same elements still runs the hook and onChange. The hook receives the previous array, while
	 * the field already holds the new one.
	 */
	public void set_startObjects(TimeMeasureStart[] startObjects) {
		//do not perform operations if value unchanged
		if (startObjects == this.startObjects) return;
		TimeMeasureStart[] oldStartObjects = this.startObjects;
		this.startObjects = startObjects;
		onStartObjectsChanged(oldStartObjects);
		onChange();
	}

	/**
	 * Unlike set_startObjects, this passes the current value to the hook, so the hook runs with no
	 * old value to compare against.
	 */
	protected void updateStartObjects() {
		onStartObjectsChanged(startObjects);
	}

	@MireMexInternalCodegenAPI
	public int _datasetCapacity_DefaultValue_xjal() {
		return 100;
	}

	@MireMexInternalCodegenAPI
	protected void onDatasetCapacityChanged(int datasetCapacity) {
	}

	/**
	 * An equal int returns early without calling the hook or onChange; otherwise the hook is given
	 * the old capacity after the field has changed.
	 */
	public void set_datasetCapacity(int datasetCapacity) {
		//do not perform operations if value unchanged
		if (datasetCapacity == this.datasetCapacity) return;
		int oldDatasetCapacity = this.datasetCapacity;
		this.datasetCapacity = datasetCapacity;
		onDatasetCapacityChanged(oldDatasetCapacity);
		onChange();
	}

	protected void updateDatasetCapacity() {
		onDatasetCapacityChanged(datasetCapacity);
	}

	/**
	 * Extension point for subclasses, called after the elapsed time for the agent has been
	 * recorded, so the histogram and dataset already include it.
	 */
	public void onEnter(T agent) {
	}

	/**
	 * The histogram storing the distribution of agents spent time on the segment.
	 */
	public HistogramSmartData distribution = new HistogramSmartData(20, 0.1, true, false, 0.1, 0.1);
	/**
	 * The dataset storing the times agents spent on the segment against the time they left it.
	 */
	public DataSet dataset = new DataSet(100);


	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		startObjects = _startObjects_DefaultValue_xjal();
		datasetCapacity = _datasetCapacity_DefaultValue_xjal();
	}

	/**
	 * With notifyListeners true the value goes through the setter and its hooks; with false the
	 * field is written directly and no hook or onChange runs. The capacity is read through Number,
	 * so an Integer, Long or Double is accepted and truncated by intValue (12.7 becomes 12); a
	 * value that is not a Number fails the cast. Names not handled here go to the superclass.
	 */
	@Override
	public boolean setParameter(String parameter, Object value, boolean notifyListeners) {
		switch (parameter) {
			case "startObjects":
				if (notifyListeners) {
					set_startObjects((TimeMeasureStart[]) value);
				} else {
					startObjects = (TimeMeasureStart[]) value;
				}
				return true;
			case "datasetCapacity":
				if (notifyListeners) {
					set_datasetCapacity(((Number) value).intValue());
				} else {
					datasetCapacity = ((Number) value).intValue();
				}
				return true;
		}
		return super.setParameter(parameter, value, notifyListeners);
	}

	@Override
	public <T> T getParameter(String parameter) {
		switch (parameter) {
			case "startObjects":
				return (T) (Object) startObjects;
			case "datasetCapacity":
				return (T) (Object) datasetCapacity;
		}
		return (T) super.getParameter(parameter);
	}

	@MireMexInternalCodegenAPI
	private static String[] parameterNameCache = null;

	/**
	 * The list is static and shared by every instance, built on the first call from the superclass
	 * names plus the two parameters here and reused afterwards.
	 */
	@Override
	public String[] getParameterNames() {
		String[] cached = parameterNameCache;
		if (cached != null) return cached;
		List<String> names = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
		names.add("startObjects");
		names.add("datasetCapacity");
		cached = names.toArray(new String[names.size()]);
		parameterNameCache = cached;
		return cached;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TimeMeasureEnd.class);

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent child) {
		if (child == plainTransfer) return "plainTransfer";
		return super.getNameOf(child);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent a) {
		return super.getAnimationSettingsOf(a);
	}

	@Override
	public String getNameOf(AgentList<?> list) {
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
		return super.getAnimationSettingsOf(list);
	}

	@MireMexInternalCodegenAPI
	protected static final int initialState = 0;

	@MireMexInternalAPI
	public PlainTransfer<T> plainTransfer;

	/**
	 * The anonymous subclass turns off database logging for every entity type and sends each
	 * arriving agent to handleEnteredAgent, which is the only place timing is recorded.
	 */
	protected PlainTransfer<T> createPlainTransfer() {
		return new PlainTransfer<T>(
				getEngine(),
				this,
				null
		) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType entity) {
				return false;
			}

			@Override
			public void onEnter(T a) {
				TimeMeasureEnd.this.handleEnteredAgent(this, a);
			}
		};
	}

	private void setUpTransfer(PlainTransfer<T> transfer, TableInput input) {
	}

	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", 0, 10);

	/**
	 * Fixes the embedded transfer's speed at 10 in the MPS unit; the input table is not read.
	 */
	@MireMexInternalCodegenAPI
	private void setUpTransferSpeed(PlainTransfer<T> transfer, TableInput input) {
		transfer.setSpeed(10.0, MPS);
	}

	/**
	 * Recording happens before the user hook so that onEnter always sees statistics that already
	 * include this agent.
	 */
	private void handleEnteredAgent(PlainTransfer<T> transfer, T agent) {
		recordElapsedTime(agent);
		onEnter(agent);
	}

	@Override
	public String toString() {
		// Gives the full name, both ports and the histogram's own text form, in that order.
		String r = getFullName() + ": TimeMeasureEnd\n";
		r += Messages.get(Messages.inPortLabel) + in + "\n";
		r += Messages.get(Messages.outPortLabel) + out + "\n";
		r += Messages.get(Messages.distributionLabel);
		r += distribution.toString();
		return r;
	}

	/**
	 * Clears both collections together so the histogram and dataset keep describing the same set
	 * of passages.
	 */
	public void resetStats() {
		distribution.reset();
		dataset.reset();
	}

	/**
	 * Checks start blocks in array order and stops at the first one holding an entry for the
	 * agent, so each passage adds one sample. Example: an agent recorded at time 12.5 that arrives
	 * here at 20 adds 7.5 to the histogram and the point (20, 7.5) to the dataset. The entry is
	 * removed, so an agent that arrives again without passing a start block again finds no entry,
	 * and the block reports an error.
	 */
	void recordElapsedTime(T agent) {
		for (TimeMeasureStart startObject : startObjects) {
			Double startTime = (Double) startObject.startTimes.remove(agent);
			if (startTime != null) {
				double elapsed = this.time() - startTime;
				distribution.add(elapsed);
				dataset.add(this.time(), elapsed);
				return;
			}
		}
		error(Messages.get(Messages.noStartTimeError));
	}

	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> port) {
		// Port lookups go to the embedded transfer, which is what actually receives agents.
		return plainTransfer.getInPort(port);
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent subAgent) {
		return super.isEmbeddedAgentPresentationVisible(subAgent);
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pointsX() {
		return new double[]{0.0, 4.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pointsY() {
		return new double[]{0.0, 4.0, 8.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pointsZ() {
		return new double[]{0.0, 0.0, 0.0};
	}

	/**
	 * All seven marker colours use the same ARGB value with its alpha kept; it only sets the
	 * starting look, since the dynamic update methods recolour these shapes.
	 */
	protected static final Color ovalColor = new Color(-13276230, true);
	protected static final Color upperLineColor = new Color(-13276230, true);
	protected static final Color leftLineColor = new Color(-13276230, true);
	protected static final Color leftTickColor = new Color(-13276230, true);
	protected static final Color rightTickColor = new Color(-13276230, true);
	protected static final Color arrowHeadColor = new Color(-13276230, true);
	protected static final Color bottomLineColor = new Color(-13276230, true);
	@MireMexInternalCodegenAPI
	protected static final int clickIdOne = 1;
	@MireMexInternalCodegenAPI
	protected static final int clickIdTwo = 2;
	@MireMexInternalCodegenAPI
	protected static final int clickIdThree = 3;
	@MireMexInternalCodegenAPI
	protected static final int clickIdFour = 4;
	@MireMexInternalCodegenAPI
	protected static final int clickIdFive = 5;
	@MireMexInternalCodegenAPI
	protected static final int clickIdSix = 6;
	@MireMexInternalCodegenAPI
	protected static final int clickIdSeven = 7;
	@MireMexInternalCodegenAPI
	protected static final int clickIdEight = 8;
	@MireMexInternalCodegenAPI
	protected static final int clickIdNine = 9;
	@MireMexInternalCodegenAPI
	protected static final int clickIdTen = 10;
	@MireMexInternalCodegenAPI
	protected static final int clickIdEleven = 11;

	protected ShapeText valueText;
	protected ShapeGroup textGroup;
	protected ShapeOval inOval;
	protected ShapeLine upperLine;
	protected ShapeLine leftLine;
	protected ShapeLine leftTick;
	protected ShapeLine rightTick;
	protected ShapePolyLine arrowHead;
	protected ShapeLine bottomLine;
	protected ShapeGroup markerGroup;
	protected Level level;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentationGroup;
	protected ShapeModelElementsGroup modelElementsGroup;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		level.addAll(new LevelElement[0]);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int clickId, int shapeId, double x, double y) {
		switch (clickId) {
			case clickIdOne:
				return super.onShapeClick(clickId, shapeId, x, y);
			case clickIdTwo:
				this.setCountersVisible(false);
				return false;
			case clickIdThree:
				return true;
			case clickIdFour:
				return super.onShapeClick(clickId, shapeId, x, y);
			case clickIdFive:
				return super.onShapeClick(clickId, shapeId, x, y);
			case clickIdSix:
				// Same effect as setCountersVisible(!isCountersVisible()), with false returned on
				// both branches.
				if (!this.isCountersVisible()) {
					this.setCountersVisible(true);
					return false;
				} else {
					this.setCountersVisible(false);
					return false;
				}
			case clickIdSeven:
				return true;
			case clickIdEight:
				if (!this.isCountersVisible()) {
					this.setCountersVisible(true);
					return false;
				} else {
					this.setCountersVisible(false);
					return false;
				}
			case clickIdNine:
				return true;
			case clickIdTen:
				return super.onShapeClick(clickId, shapeId, x, y);
			case clickIdEleven:
				return super.onShapeClick(clickId, shapeId, x, y);
			default: return super.onShapeClick(clickId, shapeId, x, y);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateValueText(ShapeText shape) {
		shape.setX(5.0);
		shape.setY(3.0);
		shape.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateGroupVisibility(ShapeGroup shape) {
		// Ties the text group to the counters flag, so the clicks that toggle it show or hide the
		// count label.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateInOval(ShapeOval shape) {
		// The line colour follows ShapeColors.FILL_COLOR, based on whether in.count() is positive.
		shape.setLineColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateUpperLine(ShapeLine shape) {
		shape.setColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateLeftLine(ShapeLine shape) {
		shape.setColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateLeftTick(ShapeLine shape) {
		// Unlike the neighbouring lines, this tick always uses the fixed fill colour and ignores
		// the in count.
		shape.setColor(ShapeColors.FILL_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateRightTick(ShapeLine shape) {
		shape.setColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateArrowHead(ShapePolyLine shape) {
		// Also kept at the fixed fill colour, so the arrow head does not change with activity.
		shape.setLineColor(ShapeColors.FILL_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateBottomLine(ShapeLine shape) {
		shape.setColor(ShapeColors.activityColor(in.count() > 0));
	}

	public Level[] getLevels() {
		// Returns the internal array itself, so changes made by a caller reach this block's
		// levels.
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createValueShapes() {
		valueText = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				5.0,
				-15.0,
				0.0, 0.0,
				UtilitiesColor.blue,
				"0",
				labelFont,
				ALIGNMENT_CENTER
		) {
			@Override
			public void updateDynamicProperties() {
				updateValueText(this);
				super.updateDynamicProperties();
			}
		};
		inOval = new ShapeOval(
				SHAPE_DRAW_2D,
				true,
				4.0,
				-4.0,
				0.0, 0.0,
				ovalColor,
				UtilitiesColor.white,
				5.0,
				5.0,
				10.0,
				2.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateInOval(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdThree, 0, clickX, clickY);
			}
		};
		upperLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				4.0,
				-2.0,
				0.0,
				upperLineColor,
				0.0,
				-5.0,
				0.0,
				2.0,
				10.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateUpperLine(this);
				super.updateDynamicProperties();
			}
		};
		leftLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				9.0,
				-2.0,
				0.0,
				leftLineColor,
				-7.0,
				-2.0,
				0.0,
				2.0,
				10.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateLeftLine(this);
				super.updateDynamicProperties();
			}
		};
		leftTick = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-12.0,
				-4.0,
				0.0,
				leftTickColor,
				5.0,
				0.0,
				0.0,
				2.0,
				10.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateLeftTick(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdSix, 0, clickX, clickY);
			}
		};
		rightTick = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				6.0,
				-11.0,
				0.0,
				rightTickColor,
				-4.0,
				0.0,
				0.0,
				2.0,
				10.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateRightTick(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdSeven, 0, clickX, clickY);
			}
		};
		arrowHead = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				-8.0,
				-8.0,
				0.0,
				arrowHeadColor,
				null,
				3,
				pointsX(),
				pointsY(),
				pointsZ(),
				false,
				10.0,
				2.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateArrowHead(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdEight, 0, clickX, clickY);
			}
		};
		bottomLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				4.0,
				2.0,
				0.0,
				bottomLineColor,
				0.0,
				8.0,
				0.0,
				2.0,
				10.0,
				LINE_STYLE_SOLID
		) {
			@Override
			public void updateDynamicProperties() {
				updateBottomLine(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdNine, 0, clickX, clickY);
			}
		};
	}

	@MireMexInternalCodegenAPI
	private void createGroupShapes() {
		textGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				50.0,
				50.0,
				0.0, 0.0, new Object[]{
				valueText
		}
		) {
			@Override
			public void updateDynamicProperties() {
				updateGroupVisibility(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickX, double clickY) {
				return TimeMeasureEnd.this.onShapeClick(clickIdTwo, 0, clickX, clickY);
			}
		};
		markerGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				51.0,
				45.0,
				0.0, 0.0, new Object[]{
				inOval,
				upperLine,
				leftLine,
				leftTick,
				rightTick,
				arrowHead,
				bottomLine
		}
		);
	}

	@MireMexInternalCodegenAPI
	private void onCreateDone() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if (port == in) return "in";
		if (port == out) return "out";
		return super.getNameOf(port);
	}

	/**
	 * This constructor builds the transfer, level and value shapes right away, which doCreate
	 * later relies on.
	 */
	public TimeMeasureEnd(final Engine engine, Agent owner, AgentList<? extends TimeMeasureEnd> population) {
		super(engine, owner, population);
		initStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		refreshOwnerState();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		// Runs initStructure again, so a new transfer, level and set of value shapes replace the
		// ones made before.
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	@MireMexInternalCodegenAPI
	private void initStructure() {
		// The transfer must exist before the levels and shapes, since their update methods read
		// the ports that doCreate will map onto it.
		plainTransfer = createPlainTransfer();
		createLevels();
		refreshOwnerState();
	}

	private void createLevels() {
		level = new Level(
				this,
				"level",
				SHAPE_DRAW_2D3D,
				0.0,
				true,
				true
		);
		levels = new Level[]{level};
		createValueShapes();
	}

	@MireMexInternalCodegenAPI
	private void refreshOwnerState() {
	}

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup;
	}

	/**
	 * Neither this constructor nor the parameter one calls initStructure, so plainTransfer and the
	 * shapes stay null until instantiateBaseStructure_xjal runs.
	 */
	public TimeMeasureEnd() {
	}

	public TimeMeasureEnd(TimeMeasureStart[] startObjects, int datasetCapacity) {
		// Fields are set directly, so the change hooks and onChange do not run for these starting
		// values.
		markParametersAreSet();
		this.startObjects = startObjects;
		this.datasetCapacity = datasetCapacity;
	}

	@MireMexInternalCodegenAPI
	private void prepareShapes() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Groups are created only after the value shapes exist, and the level is initialised only
		// after its elements are added. The transfer is set up and created as embedded before the
		// ports are mapped to its in and out, so the mapping points at live ports.
		super.doCreate();
		prepareShapes();
		setupPlainVariableDefaults();
		createGroupShapes();
		addLevelElements();
		level.initialize();
		presentationGroup = new ShapeTopLevelPresentationGroup(
				this,
				true,
				0.0,
				0.0,
				0.0,
				0.0, new Object[]{
				level
		}
		);
		prepareShapes();
		modelElementsGroup = new ShapeModelElementsGroup(
				this,
				(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.TimeMeasureEnd.icon", "modelElementDescriptors"),
				new Object[]{
					textGroup,
					markerGroup
				}
		);
		// Shifts the element group's icon by 30 on both axes.
		modelElementsGroup.setIconOffsets(30.0, 30.0);
		setUpTransfer(plainTransfer, null);
		setUpTransferSpeed(plainTransfer, null);
		plainTransfer.createAsEmbedded();
		in.map(plainTransfer.in);
		out.map(plainTransfer.out);
		setupInitialConditions_xjal(TimeMeasureEnd.class);
		onCreateDone();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension extM) {
		// The speed is set only when the extension is both a spatial-metrics extension and a
		// space-type extension, and the one tryExt currently finds is not already of the space
		// type. 1/60 in the MPS unit is one unit per minute.
		if (extM instanceof ExtAgentWithSpatialMetrics
				&& extM instanceof ExtWithSpaceType
				&& !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
			((ExtAgentWithSpatialMetrics) extM).setSpeed(1.0 / 60.0, MPS);
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// The transfer starts after the superclass, so this block is fully started when agents
		// begin to flow.
		plainTransfer.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// A null or empty start list is reported here, before any agent arrives, instead of on
		// every arrival in recordElapsedTime.
		if (startObjects == null || startObjects.length == 0) {
			error(Messages.get(Messages.noStartObjectsError));
		}
		// The dataset takes its capacity from the parameter here, at startup.
		dataset.setCapacity(datasetCapacity);
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		setupPlainVariableDefaults();
	}

	@MireMexInternalCodegenAPI
	private void setupPlainVariableDefaults() {
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// The superclass may return null, in which case a new list is created; the transfer is
		// always appended so the engine treats it as an embedded object of this block.
		List<Object> r = super.getEmbeddedObjects();
		if (r == null) r = new LinkedList<>();
		r.add(plainTransfer);
		return r;
	}

	@Override
	public AgentList<? extends TimeMeasureEnd> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends TimeMeasureEnd> agentsInRange(double r) {
		return super.agentsInRange(r);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Ports and the transfer are torn down and updaters stopped before the histogram and
		// dataset are logged under their names, and the superclass is destroyed last.
		in.onDestroy();
		out.onDestroy();
		plainTransfer.onDestroy();
		distribution.destroyUpdater_xjal();
		dataset.destroyUpdater_xjal();
		logToDB(distribution, "distribution");
		logToDB(dataset, "dataset");
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// The superclass finishes first, then the embedded transfer, which doFinish does not
		// otherwise reach.
		super.doFinish();
		plainTransfer.doFinish();
	}

	@MireMexInternalLibraryAPI
	public boolean isPortStateAnimated() {
		return false;
	}
}
