/*
 * Places arriving agents onto a conveyor path by chaining two embedded blocks. Agents reaching the
 * in port first pass through a plain transfer, whose out port feeds an inner conveyor-enter block,
 * whose out port is mapped to this block's out port. The inner blocks' location, orientation,
 * dimension and entry callbacks are routed through private helpers back to this block's
 * overridable methods, so a subclass changes behaviour by overriding those. Embedded blocks and
 * shapes are built in the constructor, wired in doCreate, started in doStart and torn down in
 * doFinish and onDestroy.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Enters agents onto a {@link ConveyorPath conveyor path}.
 */
public class ConveyorEnter<T extends Agent> extends MHLBlock_xjal implements ResourceCompatibleBlock {

	/**
	 * Specifies the type of the agent's location on the enter
	 * */
	public enum PositionType {
		/**
		 * Location is determined by {@link PositionOnConveyor} object
		 */
		POSITION_ON_CONVEYOR,

		/**
		 * Location is determined by conveyor path and offset from the path beginning
		 */
		CONVEYOR_OFFSET
	}

	/**
	 * Chooses which branch createLocation takes to build an agent's location. It defaults to
	 * CONVEYOR_OFFSET through setParametersToDefaultValues, and set_positionType or an external
	 * setParameter call runs the change hooks.
	 */
	public PositionType positionType;

	/**
	 * Shared by every instance; the first getParameterNames call fills it and later calls reuse
	 * it.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/** Location is determined by {@link PositionOnConveyor} object */
	public static final PositionType POSITION_ON_CONVEYOR = PositionType.POSITION_ON_CONVEYOR;

	/** Location is determined by conveyor path and offset from the path beginning */
	public static final PositionType CONVEYOR_OFFSET = PositionType.CONVEYOR_OFFSET;
	
	/**
	 * Built once per class and returned by getElementDesciptors for every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorEnter.class);

	@MireMexInternalCodegenAPI
	protected static final int ZERO_ID = 0;

	@MireMexInternalCodegenAPI
	private static final AgentAnimationSettings animationSettings = new AgentAnimationSettings(1000, 1000000000);

	/**
	 * Inner conveyor-enter block that receives agents from the enter transfer's out port. It is
	 * created by createConveyorEnter and replaced each time createEmbeddedAgents runs.
	 */
	public ConveyorEnter_xjal<T> conveyorEnter;

	/**
	 * Transfer that takes agents from this block's in port before they reach conveyorEnter; its
	 * onEnter rejects agents already on a conveyor.
	 */
	public PlainTransfer<T> enter;

	@MireMexInternalCodegenAPI
	protected static final Font textFont = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected static final Font rightTextFont = textFont;

	/**
	 * Sent by the path shape's click handler; onShapeClick answers true for it and does nothing
	 * else.
	 */
	@MireMexInternalCodegenAPI
	protected static final int PATH_CLICK_ID = 2;

	@MireMexInternalCodegenAPI
	protected static final int OUT_TEXT_ID = 3;

	@MireMexInternalCodegenAPI
	protected static final int IN_TEXT_ID = 4;

	/**
	 * Sent by the counters group's click handler; onShapeClick hides the counters for it.
	 */
	@MireMexInternalCodegenAPI
	protected static final int COUNTERS_GROUP_CLICK_ID = 5;

	@MireMexInternalCodegenAPI
	protected static final int RECTANGLE_ID = 6;

	@MireMexInternalCodegenAPI
	protected static final int SPOKE_ID = 7;

	@MireMexInternalCodegenAPI
	protected static final int BEAD_ID = 8;

	@MireMexInternalCodegenAPI
	protected static final int AXLE_ID = 9;

	@MireMexInternalCodegenAPI
	protected static final int INDICATOR_ID = 10;

	@MireMexInternalCodegenAPI
	protected static final int LEFT_ARROW_ID = 11;

	@MireMexInternalCodegenAPI
	protected static final int RIGHT_ARROW_ID = 12;

	@MireMexInternalCodegenAPI
	protected static final int ARROW_ID = 13;

	/**
	 * Sent by the arrow shape's click handler; onShapeClick flips counter visibility for it.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ARROW_CLICK_ID = 14;

	@MireMexInternalCodegenAPI
	protected static final int ARROW_LINE_ID = 15;

	@MireMexInternalCodegenAPI
	protected static final int BASE_LINE_ID = 16;

	/**
	 * Closed five-point outline of the block icon, placed at 231, -214, whose clicks go to
	 * onShapeClick.
	 */
	protected ShapePolyLine pathShape;

	/**
	 * Text with the number of agents that left this block
	 */
	protected ShapeText outCountText;

	/**
	 * Text with the number of agents that came into this block
	 */
	protected ShapeText inCountText;

	/**
	 * Shape group which corresponds to the texts
	 * with the input / output statistics
	 */
	protected ShapeGroup countersGroup;

	/**
	 * Rectangle whose fill color shows whether
	 * agents are waiting in the enter transfer
	 */
	protected ShapeRectangle occupancyRectangle;

	protected ShapeOval leftOval;

	protected ShapeOval rightOval;

	protected ShapeLine axleLine;

	protected ShapeOval indicatorOval;

	protected ShapePolyLine leftArrow;

	protected ShapePolyLine rightArrow;

	/**
	 * Holds the two ovals, the axle, the indicator and both small arrows, and is built in
	 * createShapeGroups.
	 */
	protected ShapeGroup iconGroup;

	/**
	 * Arrow that toggles the counters visibility on click
	 */
	protected ShapePolyLine arrowShape;

	protected ShapeLine baseLine;

	/**
	 * Main presentation level
	 */
	protected Level mainLevel;

	/**
	 * The superclass levels followed by mainLevel; built in initLevels and returned by getLevels.
	 */
	private Level[] levels;

	/**
	 * Mapped onto the enter transfer's input in doCreate, so agents arriving here start in that
	 * transfer.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Mapped onto the inner conveyor block's output in doCreate.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	
	@MireMexInternalCodegenAPI
	public PositionType _positionType_DefaultValue_xjal() {
		return CONVEYOR_OFFSET;
	}

	/**
	 * An unchanged value returns without any callback. Otherwise the field is updated first, so
	 * updatePositionType sees the new type in the field and the old one as its argument, and
	 * onChange runs last.
	 */
	public void set_positionType(PositionType value) {
		if (value == positionType)
			return;
		PositionType oldValue = positionType;
		positionType = value;
		updatePositionType(oldValue);
		onChange();
	}

	/**
	 * Passes the current value as the old one, so updatePositionType reruns with no change of
	 * type.
	 */
	protected void refreshPositionType() {
		updatePositionType(positionType);
	}

	@MireMexInternalCodegenAPI
	protected void updatePositionType(PositionType oldValue) {
	}

	/**
	 * Identifies the position on the conveyor where
	 * the agent should be put
	 */
	public PositionOnConveyor positionOnConveyor(T agent) {
		// Read only when positionType is POSITION_ON_CONVEYOR; createLocation reports a null
		// result as a missing parameter.
		return null;
	}

	/**
	 * Identifies the conveyor path on which the agent
	 * should be placed
	 */
	public ConveyorPath conveyor(T agent) {
		// Read only in the CONVEYOR_OFFSET branch of createLocation, which reports a null result
		// as a missing "conveyor" parameter.
		return null;
	}

	/**
	 * Indicates if offset is measured
	 * from the beginning of the conveyor path
	 */
	public boolean offsetFromBeginning(T agent) {
		// When this returns false, createLocation subtracts the offset from the path length so
		// that the offset is measured back from the path end.
		return true;
	}

	/**
	 * Defines the offset of the agent on the conveyor path
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double offset(T agent) {
		return 0;
	}

	/**
	 * Converts the meter value from offset(T) into the requested units; createLocation calls it
	 * with METER.
	 */
	public final double offset(T agentIn, LengthUnits units) {
		return METER.convertTo(offset(agentIn), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_offset() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_offset() {
		return METER;
	}

	/**
	 * Callback function which overrides standard agent orientation.
	 */
	public boolean changeOrientation(T agent) {
		return false;
	}

	/**
	 * Agent's orientation.
	 */
	public AgentOrientation orientation(T agent) {
		// Reached through resolveOrientation, which reports a null result as a missing
		// "orientation" parameter.
		return AGENT_ORIENTATION_FRONT;
	}

	/**
	 * Callback function which overrides standard agent dimensions.
	 */
	public boolean setDimensions(T agent) {
		return false;
	}

	/**
	 * Agent's length.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double length(T agent) {
		// Defaults to one meter. The value reaches the inner block through lengthFor, which
		// requests meters.
		return 1;
	}
	
	public final double length(T agentIn, LengthUnits units) {
		return METER.convertTo(length(agentIn), units);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_length() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_length() {
		return METER;
	}

	/**
	 * Agent's width.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double width(T agent) {
		return 1;
	}
	
	public final double width(T agentIn, LengthUnits units) {
		return METER.convertTo(width(agentIn), units);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_width() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_width() {
		return METER;
	}

	/**
	 * Agent's height.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double height(T agent) {
		return 1;
	}
	
	public final double height(T agentIn, LengthUnits units) {
		return METER.convertTo(height(agentIn), units);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_height() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_height() {
		return METER;
	}

	/**
	 * Executed when the agent enters the conveyor enter
	 */
	public void onEnter(T agent) {
	}
	
	/**
	 * Executed when the agent's entrance is cancelled
	 */
	public void onCancelEnter(T agent) {
	}

	/**
	 * Executed when the agent is at the enter
	 */
	public void onAtEnter(T agent) {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		// Runs after the superclass defaults, so positionType always ends up as CONVEYOR_OFFSET
		// here.
		positionType = _positionType_DefaultValue_xjal();
	}

	@Override
	public <T> T getParameter(String parameterName) {
		// Only positionType is answered here; every other name goes to the superclass. The result
		// is an unchecked cast to whatever type the caller expects.
		switch(parameterName) {
			case "positionType":
				return (T)this.positionType;
		}
		return super.getParameter(parameterName);
	}

	@Override
	public boolean setParameter(String parameterName, Object parameterValue, boolean fromExternalSource) {
		switch(parameterName) {
			case "positionType":
				// An external source goes through set_positionType, so updatePositionType and
				// onChange run. Internal sets write the field with no callbacks.
				if(fromExternalSource)
					set_positionType((PositionType)parameterValue);
				else
					this.positionType = (PositionType)parameterValue;
				return true;
		}
		return super.setParameter(parameterName, parameterValue, fromExternalSource);
	}

	@Override
	public String[] getParameterNames() {
		// The cache is static, so the first instance fills it from the superclass names plus
		// positionType and every later call returns that same array.
		String[] names = parameterNamesCache;
		if(names == null) {
			List<String> parameterNames = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			parameterNames.add("positionType");
			names = parameterNames.toArray(new String[parameterNames.size()]);
			parameterNamesCache = names;
		}
		return names;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() { 
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent emb) {
		// Matches the two embedded blocks by identity; any other agent is named by the superclass.
		if(emb == conveyorEnter)
			return "conveyorEnter";
		if(emb == enter)
			return "enter";
		return super.getNameOf(emb);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent emb) {
		return super.getAnimationSettingsOf(emb);
	}

	@Override
	public String getNameOf(AgentList<?> list) {
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
		return super.getAnimationSettingsOf(list);
	}

	protected ConveyorEnter_xjal<T> createConveyorEnter() {
		// Builds the inner block as an anonymous subclass. Each of its callbacks forwards to a
		// private helper of this block, so overriding location, orientation, dimensions or onEnter
		// here changes what the inner block does. Database logging is off for it.
		return new ConveyorEnter_xjal<T>(getEngine(), this, null) {

			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			@Override
			public ILocation location(T agent) {
				// Each time the inner block asks for an agent's location, a fresh one is built
				// from positionType and the current parameter callbacks.
				return locationFor(this, agent);
			}

			@Override
			public boolean changeOrientation(T agent) {
				return changeOrientationFor(this, agent);
			}

			@Override
			public AgentOrientation orientation(T agent) {
				return orientationFor(this, agent);
			}

			@Override
			public boolean setDimensions(T agent) {
				return setDimensionsFor(this, agent);
			}

			@Override
			public double length(T agent) {
				return lengthFor(this, agent);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_length() {
				return METER;
			}

			@Override
			public double width(T agent) {
				return widthFor(this, agent);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_width() {
				return METER;
			}

			@Override
			public double height(T agent) {
				return heightFor(this, agent);
			}

			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_height() {
				return METER;
			}

			@Override
			public void onEnter(T agent) {
				// The public onEnter hook fires here, when the inner conveyor block reports the
				// entry, and not when the transfer does.
				onEnterFor(this, agent);
			}

		};
	}

	private void initConveyorEnterFromTable(final ConveyorEnter_xjal<T> block, final TableInput tableInput) {
	}

	@MireMexInternalCodegenAPI
	private void initConveyorEnterDefaults(final ConveyorEnter_xjal<T> block, final TableInput table) {
	}

	protected PlainTransfer<T> createEnterTransfer() {
		// The at-enter and cancel callbacks forward to this block's hooks. The transfer's own
		// onEnter only performs the conveyor check.
		return new PlainTransfer<T>(getEngine(), this, null) {

			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}

			public void onAtEnter(T agent) {
				ConveyorEnter.this.onAtEnterFor(this, agent);
			}

			public void onCancelEnter(T agent) {
				ConveyorEnter.this.onCancelEnterFor(this, agent);
			}

			public void onEnter(T agent) {
				ConveyorEnter.this.checkNotOnConveyor(this, agent);
			}

		};
	}

	private void initEnterFromTable(final PlainTransfer<T> block, final TableInput tableInput) {
	}

	@MireMexInternalCodegenAPI
	private void initEnterSpeed(final PlainTransfer<T> block, final TableInput table) {
		// Fixed speed of 10 meters per second, set in doCreate before the transfer is created as
		// embedded.
		block.setSpeed(10, MPS);
	}

	private ILocation locationFor(ConveyorEnter_xjal<T> block, T agent) {
		return createLocation(agent);
	}

	private boolean changeOrientationFor(ConveyorEnter_xjal<T> block, T agent) {
		return changeOrientation(agent);
	}

	private AgentOrientation orientationFor(ConveyorEnter_xjal<T> block, T agent) {
		return resolveOrientation(agent);
	}

	private boolean setDimensionsFor(ConveyorEnter_xjal<T> block, T agent) {
		return setDimensions(agent);
	}

	private double lengthFor(ConveyorEnter_xjal<T> block, T agent) {
		// Requests meters, matching the METER units that the inner block's override reports for
		// length.
		return length(agent, METER);
	}

	private double widthFor(ConveyorEnter_xjal<T> block, T agent) {
		return width(agent, METER);
	}

	private double heightFor(ConveyorEnter_xjal<T> block, T agent) {
		return height(agent, METER);
	}

	private void onEnterFor(ConveyorEnter_xjal<T> block, T agent) {
		onEnter(agent);
	}

	private void onAtEnterFor(PlainTransfer<T> block, T agent) {
		onAtEnter(agent);
	}

	private void onCancelEnterFor(PlainTransfer<T> block, T agent) {
		onCancelEnter(agent);
	}

	/**
	 * Throws as soon as the agent's material-item extension already holds a conveyor item, which
	 * stops the agent from moving on into conveyorEnter.
	 */
	private void checkNotOnConveyor(PlainTransfer<T> block, T agent) {
		// validate that agent is not already on a conveyor
		if (MaterialItemExtension.ext(agent).getConveyorItem() != null) {
			throw new RuntimeException("Agent already added to conveyor");
		}
	}

	private ILocation createLocation(T agent) {
		// Reports positionType as not specified when it has no value.
		if(positionType == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("positionType"));
		}

		switch (positionType) {
			case POSITION_ON_CONVEYOR:
				// Takes both the conveyor and the offset from the position object, reading the
				// offset in meters.
				PositionOnConveyor position = positionOnConveyor(agent);
				if(position == null) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("positionOnConveyor"));
				}
				return new LocationConveyorOffset(position.getConveyor(), position.getOffset(METER));
			case CONVEYOR_OFFSET:
				ConveyorPath conveyor = conveyor(agent);
				if(conveyor == null) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("conveyor"));
				}
				// Read in meters, the same units used for the conveyor length below.
				double offset = offset(agent, METER);
				if(!offsetFromBeginning(agent)) {
					// Example: on a 20 m path with offset 5 m and offsetFromBeginning false, the
					// agent is placed 20 - 5 = 15 m from the path start.
					offset = conveyor.length(METER) - offset;
				}
				return new LocationConveyorOffset(conveyor, offset);
			default:
				throw new RuntimeException("Unsupported source type");
		}
	}

	private AgentOrientation resolveOrientation(T agent) {
		AgentOrientation agentOrientation = orientation(agent);
		if(agentOrientation == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("orientation"));
		}
		return agentOrientation;
	}

	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> inPort) {
		// The port counts only when the inner conveyor block recognizes it. The answer then comes
		// from the enter transfer's lookup on its own out port, and null is returned otherwise.
		if (conveyorEnter.getInPort(inPort) != null) {
			return enter.getInPort(enter.out);
		}
		return null;
	}

	@Override
	public String toString() {
		// Shows the full name, then the in and out port counts on separate lines.
		return "" + getFullName() + ": ConveyEnter\n" +
						"  In:  " + in.count() + '\n' +
						"  Out: " + out.count() + '\n';
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		// The superclass result is ignored, so this block always reports its public presentation
		// as defined.
		super.isPublicPresentationDefined();
		return true;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pathXCoords() {
		return new double[] {0.0, 0.0, 38.0, 38.0, 30.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pathYCoords() {
		return new double[] {0.0, 28.0, 28.0, 8.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] pathZCoords() {
		return new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] leftArrowXCoords() {
		return new double[] {0.0, -4.0, -8.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] leftArrowYCoords() {
		return new double[] {0.0, 4.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] leftArrowZCoords() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rightArrowXCoords() {
		return new double[] {0.0, 9.0, 9.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rightArrowYCoords() {
		return new double[] {0.0, 0.0, 5.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] rightArrowZCoords() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowXCoords() {
		return new double[] {0.0, 10.0, 10.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowYCoords() {
		return new double[] {0.0, 10.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowZCoords() {
		return new double[] {0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		mainLevel.addAll(new LevelElement[] {
		});
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int linePointIndex, double mouseX, double mouseY) {
		// Counter-group clicks always hide the counters and arrow clicks flip their visibility.
		// Path clicks only return true, and other identifiers fall through to the superclass.
		switch (shapeId) {
			case COUNTERS_GROUP_CLICK_ID:
				setCountersVisible(false);
				return false;
			case ARROW_CLICK_ID:
				if(!isCountersVisible()) {
					setCountersVisible(true);
				} else {
					setCountersVisible(false);
				}
				return false;
			case PATH_CLICK_ID:
				return true;
			default:
				return super.onShapeClick(shapeId, linePointIndex, mouseX, mouseY);
		}
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText shape) {
		// Position is reset and the count is re-read from the out port on every dynamic update.
		shape.setX(41.0);
		shape.setY(0.0);
		shape.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText shape) {
		shape.setX(-1.0);
		shape.setY(0.0);
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup shape) {
		// Visibility follows isCountersVisible, so onShapeClick shows or hides the counters only
		// by changing that flag.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateOccupancyColor(ShapeRectangle shape) {
		// The rectangle shows the busy state color while at least one agent is counted at the
		// enter transfer's input.
		shape.setFillColor(StatusColors.chooseStateColor(enter.in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateArrowColor(ShapePolyLine shape) {
		shape.setFillColor(StatusColors.purpleAccentColor);
	}

	@MireMexInternalCodegenAPI
	private void updateLineColor(ShapeLine shape) {
		shape.setColor(UtilitiesColor.white);
	}

	@Override
	public Level[] getLevels() {
		return this.levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Each shape with changing content is an anonymous subclass that applies this block's
		// update method before the superclass update. Colors, texts and visibility are therefore
		// recomputed on every refresh, and click handlers call onShapeClick with a fixed
		// identifier.
		pathShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 231.0, -214.0, 0.0, null, null, 5, pathXCoords(), pathYCoords(), pathZCoords(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double mouseX, double mouseY) {
				return ConveyorEnter.this.onShapeClick(PATH_CLICK_ID, 0, mouseX, mouseY);
			}
		};
		outCountText = new ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", textFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		inCountText = new ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", rightTextFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		occupancyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 230.0, -215.0, 0.0, 0.0, null, UtilitiesColor.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateOccupancyColor(this);
				super.updateDynamicProperties();
			}
		};
		leftOval = new ShapeOval(SHAPE_DRAW_2D, true, -11.0, 5.0, 0.0, 0.0, UtilitiesColor.white, null, 3.0, 3.0, 10.0, 2.0, LINE_STYLE_SOLID);
		rightOval = new ShapeOval(SHAPE_DRAW_2D, true, 9.0, 5.0, 0.0, 0.0, UtilitiesColor.white, null, 3.0, 3.0, 10.0, 2.0, LINE_STYLE_SOLID);
		axleLine = new ShapeLine(SHAPE_DRAW_2D, true, -11.0, 2.0, 0.0, UtilitiesColor.white, 20.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		indicatorOval = new ShapeOval(SHAPE_DRAW_2D, true, -12.0, -12.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
		leftArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 6.0, -7.0, 0.0, UtilitiesColor.white, null, 3, leftArrowXCoords(), leftArrowYCoords(), leftArrowZCoords(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		rightArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, -7.0, -12.0, 0.0, UtilitiesColor.white, null, 3, rightArrowXCoords(), rightArrowYCoords(), rightArrowZCoords(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		arrowShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 260.0, -215.0, 0.0, null, UtilitiesColor.purple, 3, arrowXCoords(), arrowYCoords(), arrowZCoords(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateArrowColor(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double mouseX, double mouseY) {
				return ConveyorEnter.this.onShapeClick(ARROW_CLICK_ID, 0, mouseX, mouseY);
			}
		};
		baseLine = new ShapeLine(SHAPE_DRAW_2D, true, 260.0, -215.0, 0.0, UtilitiesColor.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLineColor(this);
				super.updateDynamicProperties();
			}
		};
	}

	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// Runs in doCreate, after createShapes has already run from the constructor, because the
		// groups take the finished text and icon shapes as members.
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 231.0, -200.0, 0.0, 0.0, new Object[] {outCountText, inCountText}) {
			@Override
			public void updateDynamicProperties() {
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double mouseX, double mouseY) {
				return ConveyorEnter.this.onShapeClick(COUNTERS_GROUP_CLICK_ID, 0, mouseX, mouseY);
			}
		};
		iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 251.0, -199.0, 0.0, 0.0, new Object[] {leftOval, rightOval, axleLine, indicatorOval, leftArrow, rightArrow});
	}

	@MireMexInternalCodegenAPI
	private void onShapesCreated() {
	}

	private void initLevels() {
		// Reached from the constructor through createEmbeddedAgents. createShapes runs here so
		// that the shapes exist before doCreate groups them.
		mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
		this.levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {mainLevel});
		createShapes();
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
	public String getNameOf(Port<?, ?> p) {
		if(p == in) {
			return "in";
		}
		if(p == out) {
			return "out";
		}
		return super.getNameOf(p);
	}

	public ConveyorEnter(Engine engine, Agent root, AgentList<? extends ConveyorEnter> owner) {
		// The embedded blocks, levels and shapes are built right away; wiring and initialization
		// wait for doCreate.
		super(engine, root, owner);
		createEmbeddedAgents();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		afterOwnerChanged();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Rebuilds the embedded blocks, levels and shapes, replacing the ones held in the fields.
		createEmbeddedAgents();
	}

	@MireMexInternalCodegenAPI
	private void createEmbeddedAgents() {
		conveyorEnter = createConveyorEnter();
		enter = createEnterTransfer();
		initLevels();
		afterOwnerChanged();
	}

	@MireMexInternalCodegenAPI
	private void afterOwnerChanged() {
	}

	public ConveyorEnter() {
		super();
	}

	public ConveyorEnter(PositionType _positionType) {
		// Marks the parameters as supplied and writes the type directly, so neither
		// updatePositionType nor onChange runs.
		markParametersAreSet();
		this.positionType = _positionType;
	}

	@MireMexInternalCodegenAPI
	private void preCreateStep() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order matters here. Shape groups must exist before the level and presentation are
		// initialized, the icon takes the finished shapes, and each embedded block gets its
		// settings before createAsEmbedded. Only then are the ports mapped and connected.
		super.doCreate();
		preCreateStep();
		setupVariableDefaults();
		createShapeGroups();
		addLevelElements();
		mainLevel.initialize();
		presentation.initialize_xjal(false, false, new Object[] {mainLevel});
		preCreateStep();
		ModelElementDescriptor[] descr = (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorEnter.icon", "modelElementDescriptors");
		icon.initialize_xjal(descr, true, true, new Object[] {pathShape, countersGroup, occupancyRectangle, iconGroup, arrowShape, baseLine});
		icon.setIconOffsets(230.0, -210.0);
		initConveyorEnterFromTable(conveyorEnter, (TableInput) null);
		initConveyorEnterDefaults(conveyorEnter, (TableInput) null);
		conveyorEnter.createAsEmbedded();
		initEnterFromTable(enter, (TableInput) null);
		initEnterSpeed(enter, (TableInput) null);
		enter.createAsEmbedded();
		in.map(enter.in);
		// This connection makes every agent pass the transfer's not-on-conveyor check before the
		// conveyor block places it.
		enter.out.connect(conveyorEnter.in);
		out.map(conveyorEnter.out);
		setupInitialConditions_xjal(ConveyorEnter.class);
		onShapesCreated();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// Starts the conveyor block before the transfer that feeds it.
		super.doStart();
		conveyorEnter.startAsEmbedded();
		enter.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupVariableDefaults();
	}

	@MireMexInternalCodegenAPI
	private void setupVariableDefaults() {
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// Adds both embedded blocks to the superclass list, or to a new list when the superclass
		// returns null.
		List<Object> emb = super.getEmbeddedObjects();
		if(emb == null) {
			emb = new LinkedList<Object>();
		}
		emb.add(conveyorEnter);
		emb.add(enter);
		return emb;
	}

	@Override
	public AgentList<? extends ConveyorEnter> getPopulation() {
		return (AgentList<? extends ConveyorEnter>)super.getPopulation();
	}

	@Override
	public List<? extends ConveyorEnter> agentsInRange(double range) {
		return (List<? extends ConveyorEnter>)super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Releases the ports first, then both embedded blocks, and the superclass last.
		in.onDestroy();
		out.onDestroy();
		conveyorEnter.onDestroy();
		enter.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// Finishes the superclass before both embedded blocks.
		super.doFinish();
		conveyorEnter.doFinish();
		enter.doFinish();
	}
	
}
