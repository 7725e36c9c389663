/*
 * Runs trains out of the rail model through an embedded Delay block whose ports are mapped to this
 * block's own in and out ports. Each entering train is passed to handleEnteringTrain, which calls
 * the onEnter hook and, for trains that sit in a rail yard, rebuilds the train's car list without
 * its yard link through detachTrainCars. initBaseStructure (from the constructor or
 * instantiateBaseStructure_xjal) must run first: it builds the delay, the presentation level and
 * its shapes. doCreate then groups the shapes, configures and creates the delay and maps the
 * ports. doStart starts it, and doFinish and onDestroy pass on to it.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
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
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Agents of type T enter through the in port, pass through processBlock and leave through the out
 * port, so T bounds both the delay and the hook methods onEnter and removeFromSpace.
 */
public class TrainExit<T extends Agent> extends RailBlock_xjal implements ResourceCompatibleBlock {

	@MireMexInternalCodegenAPI
	private static Map<String,IElementDescriptor> elementDescriptors4 = createElementDescriptors(TrainExit.class); 

	@MireMexInternalCodegenAPI
	final static protected int slotIndex0 = 0;

	/**
	 *  Embedded delay block that the exiting trains pass through
	 */
	public Delay<T> processBlock;

	@MireMexInternalCodegenAPI
	final protected static Font flowchartFont = new Font("SansSerif", Font.BOLD, 14);
	@MireMexInternalCodegenAPI
	final protected static Font parametersFont = new Font("SansSerif", Font.BOLD, 16);
	@MireMexInternalCodegenAPI
	final protected static Font functionsFont = parametersFont;
	@MireMexInternalCodegenAPI
	final protected static Font counterFont = new Font("SansSerif", Font.PLAIN, 10);
	@MireMexInternalCodegenAPI
	final protected static Font counterRightFont = counterFont;
	/**
	 * Passing true makes Color read the top byte of the packed int as the alpha channel.
	 */
	final protected static Color panelColor = new Color(1845483264, true);
	final protected static Color highlightColor = new Color(-84223, true);

	// Shape identifiers
	@MireMexInternalCodegenAPI
	final protected static int _outlineBox = 2;
	@MireMexInternalCodegenAPI
	final protected static int _panelBox = 3;
	@MireMexInternalCodegenAPI
	final protected static int _flowchartLabel = 4;
	@MireMexInternalCodegenAPI
	final protected static int _flowchartGroup = 5;
	@MireMexInternalCodegenAPI
	final protected static int _parametersLabel = 6;
	@MireMexInternalCodegenAPI
	final protected static int _functionsLabel = 7;
	@MireMexInternalCodegenAPI
	final protected static int _flowchartIcon = 8;
	@MireMexInternalCodegenAPI
	final protected static int _outCountLabel = 9;
	@MireMexInternalCodegenAPI
	final protected static int _inCountLabel = 10;
	@MireMexInternalCodegenAPI
	final protected static int _counterGroup = 11;
	@MireMexInternalCodegenAPI
	final protected static int _counterBox = 12;
	@MireMexInternalCodegenAPI
	final protected static int _counterToggleArrow = 13;
	@MireMexInternalCodegenAPI
	final protected static int _counterToggleLine = 14;
	@MireMexInternalCodegenAPI
	final protected static int _iconArrowBody = 15;
	@MireMexInternalCodegenAPI
	final protected static int _iconArrowHead = 16;
	@MireMexInternalCodegenAPI
	final protected static int _iconArrowTail = 17;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine1 = 18;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine2 = 19;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine3 = 20;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine4 = 21;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine5 = 22;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine6 = 23;
	@MireMexInternalCodegenAPI
	final protected static int _iconLine7 = 24;
	@MireMexInternalCodegenAPI
	final protected static int _iconGroup = 25;
	@MireMexInternalCodegenAPI
	final protected static int _level3 = 26;

	/**
	 *  Mapped port: out
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 *  Mapped port: in
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Caches the owner when it is a TrainMoveTo and is null otherwise; updateTrainMoveTo refreshes
	 * it when the base structure is built and whenever the owner changes.
	 */
	@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
	public transient TrainMoveTo trainMoveTo;

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors4;
	}

	//************ AgentAnimationSettings  ******************//
	@Override
	public String getNameOf(AgentList<?> list) {
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
		return super.getAnimationSettingsOf(list);
	}

	/**
	 * Returns the name of the embedded agent.
	 */
	@Override
	public String getNameOf(Agent agent) {
		// Compared by identity, so only this block's own delay instance gets the fixed name; any
		// other agent falls through to the superclass.
		if(agent == processBlock) {
			return "processBlock";
		}
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
		return super.getAnimationSettingsOf(agent);
	}

	/**
	 * Creates the embedded {@link Delay} block. Its delay time and on-enter action are
	 * delegated to this {@link TrainExit} block.
	 * 
	 * @return a new instance of {@link Delay}
	 */
	protected Delay<T> addLevelElements() {
		// The anonymous subclass forwards delayTime and onEnter to private methods of this block,
		// so train handling stays in TrainExit while the Delay does the queuing.
		Delay<T> processBlock = new Delay<T>(getEngine(), this, null) {
			/**
			 * Events/statistics of the embedded block are not written to the database.
			 */
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				// Returning false for every logging type keeps the embedded delay's events out of
				// the database.
				return false;
			}

			public double delayTime(T agent) {
				// The returned number is read in the units given by getUnitsForCodeOf_delayTime,
				// here seconds.
				return processBlockDelayTime(this,agent);
			}

			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {return SECOND;}

			public void onEnter(T agent, double delayTime) {
				// Runs for each agent as it enters the delay, which makes it the point where a
				// train's exit is handled.
				onProcessBlockEnter(this,agent,delayTime);
			}
		};
		return processBlock;
	}

	private void configureProcessBlock(Delay<T> processBlock, TableInput _tab) {
		// Each setting is copied from the delay's own default, except maximumCapacity, which is
		// forced to true.
		processBlock.type = processBlock._type_DefaultValue_xjal();
		processBlock.capacity = processBlock._capacity_DefaultValue_xjal();
		processBlock.maximumCapacity = true ;
		processBlock.entityLocation = processBlock._entityLocation_DefaultValue_xjal();
		processBlock.pushProtocol = processBlock._pushProtocol_DefaultValue_xjal();
		processBlock.restoreEntityLocationOnExit = processBlock._restoreEntityLocationOnExit_DefaultValue_xjal();
		processBlock.forceStatisticsCollection = processBlock._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void setProcessBlockSpeed(Delay<T> processBlock, TableInput _tab) {
		// Fixes the embedded delay's speed at 10 metres per second.
		processBlock.setSpeed(10, MPS);

	}

	private double processBlockDelayTime(Delay<T> processBlock, T agent) {
		// Returning 0 gives every train a delay of 0 seconds, so it is held for no simulated time
		// before moving on to the out port.
		return 0;
	}

	private void onProcessBlockEnter(Delay<T> processBlock, T agent, double delayTime) {
		// Only the agent is passed on; the delay time given by the Delay is not used further.
		handleEnteringTrain(agent);
	}

	@Override
	public String toString() {
		// For a block named exitA after three entries the text is "exitA: TrainExit", a newline,
		// then "Trains exited: 3".
		StringBuffer msg = new StringBuffer();
		msg.append(getFullName());
		msg.append(": TrainExit\n");
		msg.append("Trains exited: ");
		msg.append(processBlock.in.count());
		return msg.toString();
	}

	/**
	 * Returns a cumulative count of agents that have entered block.
	 * @return a cumulative count of agents that have entered block
	 */	
	public long count() {
		// Reads the entry counter of the embedded delay's in port, so trains are counted when they
		// enter, not when they leave.
		return processBlock.in.count();
	}

	private void handleEnteringTrain(T trainAgent) {

		// A train that is not in a rail yard only gets the onEnter hook; its cars and couplings
		// are left as they are.
		TrainExtension trainExt = TrainAgents.getExtension(trainAgent);

		if (trainExt.getRailYard() == null) {
			// The train is not in a rail yard -- just exit
			onEnter(trainAgent);
			return;
		}
		// A train still moving in the yard is highlighted before the error is reported so it can
		// be picked out in the animation.
		if (trainExt.isMoving()) {
			trainExt.highlight(true);
			error("INTERNAL ERROR: A moving train cannot be removed from a rail yard");
		}

		// onEnter runs before detaching, so the hook still sees the train attached to its rail
		// yard.
		onEnter(trainAgent);

		// Detach the train cars from the rail yard
		detachTrainCars(trainAgent, removeFromSpace(trainAgent));

	}

	/**
	 * Returns true for every agent, so trains leaving a rail yard through this block always have
	 * their cars' space cleared.
	 */
	public boolean removeFromSpace(T agent) {
		TrainExit self = this;
		return true;
	}


	/**
	 * Hook with an empty body, called for every entering train whether or not it is in a rail
	 * yard.
	 */
	public void onEnter(T agent) {
		TrainExit self = this;
	}


	/**
	 * Traced case by case: for the out port, or for an input port the delay resolves, the result
	 * is the delay's in port looked up for processBlock.out; only an input port the delay cannot
	 * resolve gives null.
	 */
	public InPort getInPort(Port<?, ?> port) {
		if (port != out) {
			// Input port
			InPort innerInPort = processBlock.getInPort(port);
			if (innerInPort == null) {
				return null;
			}
		}
		return processBlock.getInPort(processBlock.out);
	}

	@MireMexInternalAPI
	public FlowchartActivityType defaultAgentActivityType() {
		// Agents inside this block are reported as waiting.
		return FlowchartActivityType.WAIT;
	}

	/**
	 * Must record the order and orientation first, because the removal loop uncouples every car
	 * and the coupling data read here is gone afterwards. An empty train skips all loops and only
	 * loses its rail yard.
	 */
	static void detachTrainCars(Agent trainAgent, boolean destroy) {
		TrainExtension trainExt = TrainAgents.getExtension(trainAgent);
		int trainCarsCount = trainExt.size();

		// Both arrays are sized from the car count taken before any car is removed, and the same
		// count bounds the rebuild loop.
		Agent[] carsInTrain = new Agent[trainCarsCount];
		// Orientation flag of each car, used when the cars are coupled again
		boolean[] carRequiresHitch = new boolean[trainCarsCount];
		// Remember the cars and their orientation
		for (int i = 0; i < trainCarsCount; i++) {
			Agent trainCar = trainExt.getCar(i);
			RailCarExtension carExt = RailCarAccess.extensionOf(trainCar);
			carsInTrain[i] = trainCar;
			if (i == 0) {
				// The flag notes which side of a car faces the car before it. A lone car takes the
				// train's direction. Otherwise the first car's flag is true when nothing is
				// coupled on its true side. For A, B, C where B's true side holds A, flag[1] is
				// true.
				carRequiresHitch[i] = trainCarsCount == 1 ? trainExt.isForward() : (carExt.getCoupledCar(true) == null);
			} else {
				// Each later car's flag is true when its true-side neighbour is the car recorded
				// just before it in the train.
				carRequiresHitch[i] = (carExt.getCoupledCar(true) == trainExt.getCar(i - 1));
			}
		}

		// Remove and uncouple all cars
		while (!trainExt.isEmpty()) {
			// Both sides are checked before uncoupling so a side with no coupled car is not
			// uncoupled.
			Agent lastCar = trainExt.removeCar();
			RailCarExtension lastCarExt = RailCarAccess.extensionOf(lastCar);

			if (lastCarExt.getCoupledCar(true) != null) {
				lastCarExt.uncouple(true);
			}
			if (lastCarExt.getCoupledCar(false) != null) {
				lastCarExt.uncouple(false);
			}
			// Each car's extension is disposed before the destroy flag is checked; with destroy
			// set, the car's space is cleared as well.
			lastCarExt.dispose();

			if (destroy) {
				lastCar.setSpace(null);
			}
		}

		// Rebuilds the train in the recorded order: car i joins on its flagged side to car i-1's
		// opposite side. In the A, B example where both flags are true, B's true side couples to
		// A's false side, keeping A's true side free as before.
		for (int i = 0; i < trainCarsCount; i++) {
			Agent trainCar = carsInTrain[i];
			RailCarExtension carExt = RailCarAccess.extensionOf(trainCar);

			if (i > 0) {
				// Couple the car to the previous one again
				carExt.couple(carRequiresHitch[i], carsInTrain[i - 1], !carRequiresHitch[i - 1]);
			}

			// Add the car back to the train
			trainExt.addCar(trainCar);
		}

		// Leaving the train without a rail yard means a later pass through handleEnteringTrain
		// takes the early exit branch.
		trainExt.setRailYard((RailYard_xjal) null);

	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	/**
	 * @param object Embedded agent of the block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent object) {
		return super.isEmbeddedAgentPresentationVisible(object);
	}



	//************ PRESENTATION  ******************//
	@MireMexInternalCodegenAPI	
	final static protected double[] initLevels (){return new double[]{0, 0, 38, 38, 30};}
	@MireMexInternalCodegenAPI	
	final static protected double[] initOther (){return new double[]{0, 28, 28, 8, 0}; }
	@MireMexInternalCodegenAPI	
	final static protected double[] finishCreate (){return new double[]{0, 0, 0, 0, 0};  }
	/**
	 * The next three hold the x, y and z points of counterToggleArrow, and the three after them
	 * those of iconArrowBody.
	 */
	@MireMexInternalCodegenAPI	
	final static protected double[] createLevels (){return new double[]{0, 10, 10}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] initStructure (){return new double[]{0, 10, 0};     }
	@MireMexInternalCodegenAPI	
	final static protected double[] updateOwner (){return new double[]{0, 0, 0};  }
	@MireMexInternalCodegenAPI	
	final static protected double[] resetVariables (){return new double[]{0, 5, 5};    }
	@MireMexInternalCodegenAPI	
	final static protected double[] getRootBlock (){return new double[]{0, 0, 7};  }
	@MireMexInternalCodegenAPI	
	final static protected double[] bodyZCoords (){return new double[]{0, 0, 0}  ;} 
	/**
	 * The head and tail arrays supply the three points each of iconArrowHead and iconArrowTail.
	 */
	@MireMexInternalCodegenAPI	
	final static protected double[] headXCoords (){return new double[]{0, 4, 1.959434878635765E-15}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] headYCoords (){return new double[]{0, 4, 8}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] headZCoords (){return new double[]{0, 0, 0}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] tailXCoords (){return new double[]{0, 5, 5}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] tailYCoords (){return new double[]{0, 0, -7}  ;}
	@MireMexInternalCodegenAPI	
	final static protected double[] tailZCoords (){return new double[]{0, 0, 0}  ;}


	/**
	 * Every shape field is assigned in createShapes, which createLevels3 calls, and is null before
	 * then; the groups come later in createShapeGroups.
	 */
	protected ShapeRoundedRectangle outlineBox;
	protected ShapeRoundedRectangle panelBox;
	protected ShapeText flowchartLabel;
	protected ShapeGroup flowchartGroup;
	protected ShapeText parametersLabel;
	protected ShapeText functionsLabel;

	protected ShapePolyLine flowchartIcon;
	protected ShapeText outCountLabel;
	protected ShapeText inCountLabel;
	protected ShapeGroup counterGroup;
	protected ShapeRectangle counterBox;
	protected ShapePolyLine counterToggleArrow;
	protected ShapeLine counterToggleLine;
	protected ShapePolyLine iconArrowBody;
	protected ShapePolyLine iconArrowHead;
	protected ShapePolyLine iconArrowTail;
	protected ShapeLine iconLine1;
	protected ShapeLine iconLine2;
	protected ShapeLine iconLine3;
	protected ShapeLine iconLine4;
	protected ShapeLine iconLine5;
	protected ShapeLine iconLine6;
	protected ShapeLine iconLine7;
	/**
	 * Group of the icon shapes.
	 */
	protected ShapeGroup iconGroup;

	protected Level level3;
	/**
	 * Holds the superclass levels followed by level3; getLevels returns this array as is.
	 */
	private Level[] levels3;

	@MireMexInternalCodegenAPI
    @SuppressWarnings("unchecked")
    private void addLevelElements3() {
		// flowchartGroup is assigned only in createShapeGroups, so this must run after that
		// method, as doCreate orders it.
		level3.addAll(new LevelElement[]{
				flowchartGroup, 
				parametersLabel, 
				functionsLabel
				});
	}




	/**
	 * Processes clicking on a shape or group of shapes.
	 * 
	 * @param code identifier of the clicked shape
	 * @param subIndex this parameters is used to distinguish between different shapes which constitute the group.
	 * @param x x mouse coordinate
	 * @param y mouse coordinate
	 * 
	 * @return true if this on-click is processed, false otherwise
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int code, int subIndex, double x, double y) {
		// Case 8 does nothing and reaches the final return true. Cases 11 and 13 change the
		// counters and the icon but return false. Other codes go to the superclass.
		switch(code) {
		case 8: {
			//Model element 2D 
			ShapePolyLine flowchartIcon = this.flowchartIcon;

			break;
		}
		case 11: {
			//Model element 2D 
			ShapeGroup counterGroup = this.counterGroup;
			// Clicking the counter group always hides the counters and resets the icon fill to
			// red.
			setCountersVisible(false);
			flowchartIcon.setFillColor(UtilitiesColor.red);
			return false;
		}
		case 13: {
			//Model element 2D 
			ShapePolyLine counterToggleArrow = this.counterToggleArrow;
			setCountersVisible(!isCountersVisible());
			// The fill follows the new visibility: gold when the counters are shown, red when
			// hidden.
			flowchartIcon.setFillColor(isCountersVisible() ? UtilitiesColor.gold : UtilitiesColor.red);
			return false;
		}
		default:
			return super.onShapeClick(code, subIndex, x, y);
		}
		return true;
	}


    @MireMexInternalCodegenAPI
    private void updateOutCountLabel(ShapeText outCountLabel) {
		// Every refresh moves the label to x 41 (43 - 2), whatever x it was built with, and shows
		// the out port's count.
		outCountLabel.setX(43 - 2);
		outCountLabel.setY(0);
		outCountLabel.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateInCountLabel(ShapeText inCountLabel) {
 		// Moved to x -1 (9 - 10). The label is right-aligned, so the in count grows leftward from
 		// that point.
 		inCountLabel.setX(9 - 10);
		inCountLabel.setY(0);
		inCountLabel.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateCounterGroupVisibility(ShapeGroup counterGroup) {
    	counterGroup.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateCounterBoxColor(ShapeRectangle counterBox) {
        // Before any train has entered, the count is 0 and the box takes the inactive colour;
        // after the first entry it takes the active one.
        counterBox.setFillColor(RailPalette.activeOrInactiveColor(processBlock.in.count() > 0));
    }

    @MireMexInternalCodegenAPI
    private void updateToggleArrowColor(ShapePolyLine counterToggleArrow) {
		counterToggleArrow.setFillColor(RailPalette.royalBlueColor);
    }

    @MireMexInternalCodegenAPI
    private void updateToggleLineColor(ShapeLine counterToggleLine) {
		counterToggleLine.setColor(UtilitiesColor.white);
    }

	@Override
	public Level[] getLevels() {
		return levels3;
	}

    @MireMexInternalCodegenAPI
	private void createShapes() {
		// Outline, panel and flowchart label start hidden; they are members of flowchartGroup,
		// which is hidden as well.
		outlineBox = new ShapeRoundedRectangle(
				true,
				-350, -190,
				0,
				null,
				UtilitiesColor.maroon,
				250, 30,
				10,
				1,
				LINE_STYLE_SOLID);
		outlineBox.setVisible(false);
		panelBox = new ShapeRoundedRectangle(
				true,
				-350, -190,
				0,
				UtilitiesColor.black,
				panelColor,
				250, 230,
				10,
				1,
				LINE_STYLE_SOLID);
		panelBox.setVisible(false);
		flowchartLabel = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				-340, -184,
				0,
				0,
				UtilitiesColor.white,
				"Flowchart",
				flowchartFont,
				ALIGNMENT_LEFT);
		flowchartLabel.setVisible(false);
		parametersLabel = new ShapeText(
				SHAPE_DRAW_2D,
				false,
				70, 60,
				0,
				0,
				UtilitiesColor.gray,
				"Parameters",
				parametersFont,
				ALIGNMENT_LEFT);
		functionsLabel = new ShapeText(
				SHAPE_DRAW_2D,
				false,
				370, 60,
				0,
				0,
				UtilitiesColor.gray,
				"Functions",
				functionsFont,
				ALIGNMENT_LEFT);
		// Built from the five points of initLevels, initOther and finishCreate, filled red;
		// onShapeClick switches this fill between red and gold.
		flowchartIcon = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				201, -264,
				0,
				null,
				UtilitiesColor.red,
				5, // Points count 
				initLevels(),
				initOther(),
				finishCreate(),
				true,
				10,
				1,
				LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				// Forwards clicks with code 8, the value of _flowchartIcon.
				return TrainExit.this.onShapeClick(8, 0, x, y);
			}
		}

		;
		outCountLabel = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				22, 1,
				0,
				0,
				UtilitiesColor.blue,
				"0",
				counterFont,
				ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				// Each dynamic shape sets its own values before calling super, so the superclass
				// refresh works with the updated position, text or colour.
				updateOutCountLabel(this);
				super.updateDynamicProperties();
			}
		}

		;
		inCountLabel = new ShapeText(
				SHAPE_DRAW_2D,
				true,
				8, 1,
				0,
				0,
				UtilitiesColor.blue,
				"0",
				counterRightFont,
				ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInCountLabel(this);
				super.updateDynamicProperties();
			}
		}

		;
		// highlightColor is only the starting fill; each refresh replaces it through
		// updateCounterBoxColor.
		counterBox = new ShapeRectangle(
				SHAPE_DRAW_2D,
				true,
				200, -265,
				0,
				0,
				null,
				highlightColor,
				40, 30,
				10,
				1,
				LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateCounterBoxColor(this);
				super.updateDynamicProperties();
			}
		}

		;
		counterToggleArrow = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				230, -265,
				0,
				null,
				null,
				3, // Points count 
				createLevels(),
				initStructure(),
				updateOwner(),
				true,
				10,
				1,
				LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateToggleArrowColor(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				// Forwards clicks with code 13, the value of _counterToggleArrow, which toggles
				// counter visibility.
				return TrainExit.this.onShapeClick(13, 0, x, y);
			}
		}

		;
		counterToggleLine = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				230, -265,
				0,
				null,
				10, 10,
				0,
				1,
				10,
				LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateToggleLineColor(this);
				super.updateDynamicProperties();
			}
		}

		;
		iconArrowBody = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				-3, -14,
				0,
				UtilitiesColor.maroon,
				null,
				3, // Points count 
				resetVariables(),
				getRootBlock(),
				bodyZCoords(),
				false,
				10,
				3,
				LINE_STYLE_SOLID);
		iconArrowHead = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				9, -8,
				0,
				UtilitiesColor.maroon,
				null,
				3, // Points count 
				headXCoords(),
				headYCoords(),
				headZCoords(),
				false,
				10,
				2,
				LINE_STYLE_SOLID);
		iconArrowTail = new ShapePolyLine(
				SHAPE_DRAW_2D,
				true,
				-3, 6,
				0,
				UtilitiesColor.maroon,
				null,
				3, // Points count 
				tailXCoords(),
				tailYCoords(),
				tailZCoords(),
				false,
				10,
				3,
				LINE_STYLE_SOLID);
		iconLine1 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				4, -4,
				0,
				UtilitiesColor.maroon,
				5, 0,
				0,
				2,
				10,
				LINE_STYLE_SOLID);
		iconLine2 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-15, -6,
				0,
				UtilitiesColor.maroon,
				13, 0,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
		iconLine3 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-15, -2,
				0,
				UtilitiesColor.maroon,
				13, 0,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
		iconLine4 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-13, -7,
				0,
				UtilitiesColor.maroon,
				0, 6,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
		iconLine5 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-10, -7,
				0,
				UtilitiesColor.maroon,
				0, 6,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
		iconLine6 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-7, -7,
				0,
				UtilitiesColor.maroon,
				0, 6,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
		iconLine7 = new ShapeLine(
				SHAPE_DRAW_2D,
				true,
				-4, -7,
				0,
				UtilitiesColor.maroon,
				0, 6,
				0,
				1,
				10,
				LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
	private void createShapeGroups()     {
		// Depends on the shapes from createShapes, so it must run after createLevels3; doCreate
		// calls it before addLevelElements3.
		flowchartGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				false,
				450, -140,
				0,
				0,
				new Object[]{outlineBox, panelBox, flowchartLabel});
		flowchartGroup.setVisible(false);
		// Visibility is re-read from isCountersVisible on each refresh, and clicks forward code 11
		// to onShapeClick.
		counterGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				200, -250,
				0,
				0,
				new Object[]{outCountLabel, inCountLabel}) {
			@Override
			public void updateDynamicProperties() {
				updateCounterGroupVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return TrainExit.this.onShapeClick(11, 0, x, y);
			}
		}

		;
		iconGroup = new ShapeGroup(
				this,
				SHAPE_DRAW_2D,
				true,
				221, -246,
				0,
				0,
				new Object[]{iconArrowBody, iconArrowHead, iconArrowTail, iconLine1, iconLine2, iconLine3, iconLine4, iconLine5, iconLine6, iconLine7});
    }

    @MireMexInternalCodegenAPI
	private void afterShapesCreated()     {
		// Nothing to do after the shapes are created
    }

	private void createLevels3() {
		level3 = new Level(
				this,
				"level1",
				SHAPE_DRAW_2D3D,
				0,
				true,
				true);
		// Appending level3 after the superclass levels keeps the inherited levels in getLevels;
		// the shapes are created only once level3 exists.
		levels3 = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level3});
		
		// Create shapes for elements defined on the level
		createShapes();
	}
		@MireMexInternalCodegenAPI
		@Override
		public ShapeTopLevelPresentationGroup getPresentationShape() {
			return presentationShape;
		}

		@MireMexInternalCodegenAPI
		@Override
		public ShapeModelElementsGroup getModelElementsShape() {
			return modelElementsShape;
		}

	// **************** Port names: begin ****************
	@MireMexInternalCodegenAPI 
	@Override
	public String getNameOf(Port<?,?> port) {
		if(port == out) return "out";
		if(port == in) return "in";
		return super.getNameOf(port);
	}
	// ****************   Port names: end  ****************


			

	/**
	 * Creates a TrainExit with the given engine, owner and population.
	 * 
	 * @param _engine a reference to the Engine instance
	 * @param _owner owner
	 * @param _host host 
	 */
	public TrainExit(Engine _engine, Agent _owner, AgentList<? extends TrainExit> _host) {
		// Builds the delay, level and shapes at once. The no-argument constructor skips this, so
		// such an instance needs instantiateBaseStructure_xjal before doCreate, which reads level3
		// and processBlock.
		super(_engine, _owner, _host);

		initBaseStructure();

	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
	    super.onOwnerChanged_xjal();
	    // Recomputes the cached TrainMoveTo because it is derived from the current owner.
	    updateTrainMoveTo();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initBaseStructure();
	}

	@MireMexInternalCodegenAPI
	private void initBaseStructure() 
	{
		// The delay is created before the shapes, since the counter box refresh reads
		// processBlock.
		processBlock = addLevelElements();
		createLevels3();

		
	    updateTrainMoveTo();
	}
	
	@MireMexInternalCodegenAPI
	private void updateTrainMoveTo()
	{
		this.trainMoveTo = get_TrainMoveTo();
	}

	/**
	 * Create a empty TrainExit.
	 */
	public TrainExit() {}

	@MireMexInternalCodegenAPI
	private void beforeCreateEmpty() {
	}

	@MireMexInternalCodegenAPI 
	@Override
	public void doCreate() {

		// Order matters here: groups before level elements, level3 initialized before the
		// presentation uses it, and the delay created before its ports are mapped.
		super.doCreate();

		beforeCreateEmpty();


		setupPlainVariablesEmpty();

		createShapeGroups();
		addLevelElements3();

		level3.initialize();

		// Initialize public presentation
		presentationShape.initialize_xjal(false, false, 
				new Object[]{level3}
		);



		beforeCreateEmpty();

		// Initialize model elements
		modelElementsShape.initialize_xjal(
				(ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.rail.TrainExit.icon", "modelElementDescriptors"),
				true, true,
				new Object[]{
						flowchartIcon, 
						counterGroup, 
						counterBox, 
						counterToggleArrow, 
						counterToggleLine, 
						iconGroup}
				);

		
		modelElementsShape.setIconOffsets(200,-260);

		configureProcessBlock(processBlock, null);

		setProcessBlockSpeed(processBlock, null);
		// configureProcessBlock and setProcessBlockSpeed set up the delay before createAsEmbedded
		// runs.
		processBlock.createAsEmbedded();

		// Mapping after createAsEmbedded links this block's ports to the delay's created ports.
		in.map(processBlock.in);

		out.map(processBlock.out);


		setupInitialConditions_xjal(TrainExit.class);

		afterShapesCreated();

	}


	/**
	 * Applies the default speed to an extension with spatial metrics when
	 * the agent has no spatial metrics extension with a space type.
	 * @param ext extension
	 */
	@MireMexInternalCodegenAPI
	@Override
	public void setupExt_xjal(AgentExtension ext) {
		// Only an extension that has both spatial metrics and a space type gets the speed, and
		// only when this block's own spatial metrics extension, found by tryExt, has no space
		// type.
		if(ext instanceof ExtAgentWithSpatialMetrics && (Object) ext instanceof ExtWithSpaceType) {
			ExtAgentWithSpatialMetrics asMetrics = tryExt(ExtAgentWithSpatialMetrics.class);
			if(!((Object) asMetrics instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics) ext).setSpeed(0.016666666666666666, MPS);
			}
		}
		
		
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {

	    super.doStart();

       // The delay starts only after the superclass start has run.
       processBlock.startAsEmbedded();
	}

	/**
	 * Assign non-database parameters, copy data tables and assign database parameters.
	 */
	@MireMexInternalCodegenAPI 
	@Override
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupPlainVariablesEmpty();
	}

	@MireMexInternalCodegenAPI
	private void setupPlainVariablesEmpty() {
	}
	
    /**
     * Returns the owner of this block if it is a train move-to block, otherwise null.
     */
    public TrainMoveTo get_TrainMoveTo() {
        // Any other owner, including none, yields null.
        Agent owner = getOwner();
        if (owner instanceof TrainMoveTo) {
            return (TrainMoveTo) owner;
        }
        return null;
    }

	/**
	 * Returns the embedded objects, including the embedded process block.
	 */
	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> objects = super.getEmbeddedObjects();
		
		// A null list from the superclass is replaced so that adding processBlock cannot fail.
		if(objects == null) objects = new LinkedList<Object>();

		objects.add(processBlock);


		return objects;

	}

	/**
	 * Generated override to make sure agent.getPopulation().get(int) returns
	 * agent of proper type without need to type cast.
	 * 
	 */
	@Override
	public AgentList<? extends TrainExit> getPopulation() {
		// Unchecked cast; it holds as long as the population really contains TrainExit agents.
		return (AgentList<? extends TrainExit>) super.getPopulation();

	}

	/**
	 * Generated override to make sure a call to agent.agentsInRange() returns
	 * agents of proper type without need to type cast.
	 * 
	 */
	@Override
	public List<? extends TrainExit> agentsInRange(double distance) {
		return (List<? extends TrainExit>) super.agentsInRange(distance);

	}

	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {

		// Destroy all objects owned by this agent
		out.onDestroy();
		// The mapped ports and the delay are destroyed before the superclass teardown.
		in.onDestroy();
		processBlock.onDestroy();




		super.onDestroy();


	}

	@MireMexInternalCodegenAPI
	@Override
	public void doFinish() {
		super.doFinish();

		// The delay is finished after the superclass finish.
		processBlock.doFinish();



	}

}
