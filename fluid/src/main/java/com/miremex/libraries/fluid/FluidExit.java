/*
 * Models the end of a fluid flowchart as a block with one inbound fluid port. The port can be
 * linked to a FluidEnter, whose out port is then tied to this port's rate by an equality
 * constraint; when unlinked, the rate is held at zero. Batch labels that reach the port go through
 * setBatch, which restarts a zero-delay event that calls onNewBatchIn and passes the batch on to
 * the linked enter. Rate changes found after a solve restart a second event that calls
 * onRateChange. connect and disconnect detach earlier partners and, once started, reset the
 * affected blocks; the rest builds the icon shapes and name lookups.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeCurve;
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
import java.util.List;
import java.util.Map;

public class FluidExit extends FluidBlock {

	@MireMexInternalCodegenAPI
	public FluidEnter _fluidEnter_DefaultValue_xjal() { return null; }
    /** 
     * Fluid enter this exit is connected to.
     */
    public FluidEnter fluidEnter;

	/**
	 * Setter used when the parameter is changed at runtime: equal values are ignored, otherwise
	 * the field is updated and applyEnterConnection rewires the blocks starting from the previous
	 * enter, followed by onChange.
	 */
	public void set_fluidEnter(FluidEnter fluidEnter) {
		if (fluidEnter == this.fluidEnter)
			return;
		FluidEnter oldFluidEnter = this.fluidEnter;
		this.fluidEnter = fluidEnter;
		applyEnterConnection(oldFluidEnter);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _showBatchesInFlowchart_DefaultValue_xjal() { return true; }
    /**
     * Whether batches are shown in the flowchart presentation.
     */
    public boolean showBatchesInFlowchart;

	/**
	 * Ignores an unchanged value; otherwise stores it and passes the previous value to
	 * onShowBatchesChanged before calling onChange.
	 */
	public void set_showBatchesInFlowchart(boolean showBatchesInFlowchart) {
		if (showBatchesInFlowchart == this.showBatchesInFlowchart)
			return;
		boolean oldShowBatchesInFlowchart = this.showBatchesInFlowchart;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
		onShowBatchesChanged(oldShowBatchesInFlowchart);
		onChange();
	}

    /**
     * Restarted by setBatch; its action hands the newest batch to onNewBatchIn and to the linked
     * enter.
     */
    public EventTimeout eventOnNewBatchIn = new EventTimeout(this);

    /**
     * Restarted by afterSolve when the port's rate has moved; its action passes the current rate
     * to onRateChange.
     */
    public EventTimeout eventOnRateChange = new EventTimeout(this);

    /**
     * Hook that runs from eventOnNewBatchIn before the batch is forwarded to the linked enter; it
     * does nothing here.
     */
    public void onNewBatchIn(Object batch) {
	}

    /**
     * Hook that runs from eventOnRateChange with the port's rate at firing time; it does nothing
     * here.
     */
    public void onRateChange(double currentRate) {
	}

    /**
     * Last batch accepted by setBatch, kept together with its colour so that the batch event can
     * forward both.
     */
    private Object batch;

    private Color batchColor;

	/**
	 * The port overrides setBatchInfo so that batch labels arriving from upstream are routed into
	 * setBatch.
	 */
	public FluidInPort in = new FluidInPort(this) {
        @Override
        void setBatchInfo(Object newBatch, Color color) {
            setBatch(newBatch, color);
        }
	};

	public FluidExit() {
    }


	/**
	 * Connects this port to given port of {@link FluidEnter}.
	 * @param newFluidEnter object of {@link FluidEnter}
	 */
	public void connect(FluidEnter newFluidEnter){
		// A null argument is reported through error with the standard null-parameter message.
		if(newFluidEnter == null)
			error(Messages.format(Messages.NULL_PARAMETER, "newFludEnter"));

		// Reconnecting to the current enter does nothing, so repeated calls have no effect.
		if (newFluidEnter != fluidEnter) {

			FluidEnter oldBlock = null;
			// Detaches the enter this exit currently feeds: it calls finishCreate on it, then
			// setupPresentation, which clears this exit's fluidEnter field.
			if(fluidEnter!=null){
				oldBlock = fluidEnter;

				oldBlock.finishCreate();
				setupPresentation();
			}

			// If the new enter is already fed by another exit, that exit's link is cleared the
			// same way, so each enter ends up with only one exit.
			FluidExit newBlock = newFluidEnter.getConnection();
			if(newBlock != null){
				newBlock.setupPresentation();
				newFluidEnter.finishCreate();
			}

			setEnter(newFluidEnter);
			newFluidEnter.attachExit(this);

			// After startup the rates and merged blocks are stale, so this block is reset and the
			// current batch and colour of the port are pushed into the new enter at once.
			if (initialized) {
				reset();
				newFluidEnter.acceptBatch(in.batch(),in.color());

				// The old enter and the displaced exit are reset too, unless containsSlave reports
				// them as already covered by this block.
				if(oldBlock!=null && !containsSlave(oldBlock))
					oldBlock.reset();
		        if(newBlock!=null && !containsSlave(newBlock))
		        	newBlock.reset();
			}
		}
	}

	/**
	 * Not connected means nothing to undo. Otherwise the enter gets finishCreate and the link is
	 * cleared through setupPresentation; after startup this block and the former enter, unless
	 * containsSlave covers it, are reset.
	 */
	public void disconnect(){
		if(fluidEnter==null)
			return;

		FluidEnter oldBlock = fluidEnter;

		fluidEnter.finishCreate();
		setupPresentation();

		if(initialized){
			reset();

			if(!containsSlave(oldBlock))
				oldBlock.reset();
		}
    }

    /**
     * Lets the port take its ordering number from the running count and returns the count as
     * advanced by the port.
     */
    @Override
    int accumulateRateCount(int rateCount) {
        rateCount = in.assignOrder(rateCount);
        return rateCount;
    }

    /**
     * Runs after each solve. When the solved value for the port differs from the rate it reports,
     * the port copies the new rate and eventOnRateChange is restarted, so onRateChange only fires
     * on an actual change.
     */
    @Override
	void afterSolve(){
		if(in.rate() != getPortValue(in)){
			in.updateRate();
			eventOnRateChange.restart();
		}
	}

	/**
	 * Builds the port's base constraint first, then the link constraint, which depends on whether
	 * an enter is set.
	 */
	@Override
    void createRates() {
        inConstraint = addNotConnectedConstraint(in);
        updateConnectionConstraint();
    }

    @Override
    public String toString() {
        // For example, an unlinked exit yields its name, the rate, amount and priority lines,
        // "Currently not connected" and "Batch: null" when no batch has arrived.
        String s = getFullName() + " - FluidExit\n";
        s += "in: Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n";
        s += "  Amount passed = " + formatAmountUnits(in.amountPassed(), getAmountUnits2()) + "\n";
        s += "  Priority = "+getPortPriority(in)+"\n";

        if (fluidEnter == null)
            s += "Currently not connected\n";
        else
            s += "Connected to " + fluidEnter.getFullName() + "\n";

        s += "Batch: " + in.batch() + "\n";
        return s;
    }

	/**
	 * @return Amount passed to exit block, in cubic meters
	 * @see #amountPassed(AmountUnits)
	 */
    public double amountPassed() { return in.amountPassed(); }

	/**
	 * Null batches and batches equal to the current one are ignored, so the event fires once per
	 * distinct batch and the previous batch stays in place when null arrives.
	 */
	private void setBatch(Object newBatch, Color newBatchColor){
		if(newBatch != null && !newBatch.equals(batch)){
			batch = newBatch;
			batchColor = newBatchColor;
			eventOnNewBatchIn.restart();
		}
	}

    /**
     * After the base reset, this block is spread through its port; then, if linked, the enter is
     * asked to merge with this block, passing no port.
     */
    @Override
    void reset() {
        super.reset();
        in.propagateBlock(this);

        FluidEnter fluidEnterPort = getConnection();
        if (fluidEnterPort != null) {
            fluidEnterPort.mergeWithPort(null, this);
        }
    }

	/**
	 * Stops when the base class refuses the merge. The port is spread with prevBlock unless it is
	 * the port the merge came through. The merge continues into the linked enter only when it came
	 * in through a port, not when it started here with a null port.
	 */
	@Override
    boolean mergeWithPort(FluidPort port, FluidBlock prevBlock){
		if(!super.mergeWithPort(port, prevBlock))
			return false;

		if(port != in)
			in.propagateBlock(prevBlock);

		if(port != null && fluidEnter != null)
			fluidEnter.mergeWithPort(null, prevBlock);

		return true;
	}

	/**
	 * Drops the previous link constraint and adds either a zero-rate constraint on the port when
	 * unlinked or an equality between this port and the enter's out port.
	 */
	private void updateConnectionConstraint(){
        removeConstraint(connectionConstraint);
        if(fluidEnter == null){
            connectionConstraint = addZeroRateConstraint(in);
        } else {
            connectionConstraint = addEqualityConstraint(in, fluidEnter.out);
        }
    }

    /**
     * Base constraint of the port, set in createRates and cleared by preInitialize.
     */
    private RateConstraint inConstraint;

    private RateConstraint connectionConstraint;

    /**
     * Here this only clears the link field; connect and disconnect use it to detach a block
     * without touching the partner.
     */
    void setupPresentation(){
		setEnter(null);
	}

	public boolean isConnected(){
		return fluidEnter != null;
    }

	/**
	 * Replays the current showBatchesInFlowchart value through onShowBatchesChanged.
	 */
	protected void setupLevels() {
		onShowBatchesChanged(showBatchesInFlowchart);
	}

	/**
	 * Returns {@link FluidEnter} object to which this exit is connected.
	 * @return {@link FluidEnter} object connected to this port.
	 */
	public FluidEnter getConnection() {
		return fluidEnter;
	}

	/**
	 * Sets the field only, with no rewiring, constraints or events.
	 */
	void setEnter(FluidEnter newFluidEnter) {
		fluidEnter = newFluidEnter;
	}

	@Override
	void initializeConstraints(){
		in.resetOrder();
	}

	/**
	 * Clears both constraint references so that createRates builds fresh ones.
	 */
	@Override
	void preInitialize() {
		inConstraint = null;
		connectionConstraint = null;
	}

	@MireMexInternalCodegenAPI
	protected void onShowBatchesChanged(boolean show){
	}

	/**
	 * Returns the amount passed to this object.
	 * @param amountUnits Units in which amount is measured
	 * @return Amount passed from {@link FluidEnter} to this object, measured in given units.
	 */
	public double amountPassed(AmountUnits amountUnits) {
		// Rejects units of a different amount type before converting the stored cubic-metre value.
		checkAmountType(amountUnits.getAmountType());
		return CUBIC_METER.convertTo(amountPassed(), amountUnits);
	}

	/**
	 * Returns an amount type that this fluid block supports
	 * @return AmountType.ANY
	 */
	@Override
	AmountType defaultAmountType(){
		return AmountType.ANY;
	}

	/**
	 * Returns current flow rate in cubic meters per second
	 * @return Current flow rate entering block
	 */
	public double currentRate(){
		return in.rate();
	}

	public double currentRate(FlowRateUnits flowRateUnits){
        // The amount type is checked through the units of the flow rate; the stored value is in
        // cubic metres per second and is converted.
        checkAmountType(flowRateUnits.getAmountUnits().getAmountType());
		return CUBIC_METER_PER_SECOND.convertTo(currentRate(), flowRateUnits);
	}

	@Override
	public void resetStats() {
		in.resetStats();
	}

	@Override
	public String constraintsToString() {
		// Empty when neither constraint exists, for example after preInitialize and before
		// createRates.
		String s = "";
		if (inConstraint != null)
			s += inConstraint + "\n";
		if (connectionConstraint != null)
			s += connectionConstraint + "\n";
		return s;
	}
	




	// PRESENTATION
	@MireMexInternalCodegenAPI
	protected static final Font largeFont = new Font("SansSerif", Font.PLAIN, 12);
	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	@MireMexInternalCodegenAPI
	protected static final Font smallLabelFont = labelFont;
	@MireMexInternalCodegenAPI
	protected static final Font titleFont = largeFont;

	protected static final Color fillColor = new Color(-11051052, true);
	protected static final Color outlineColor = new Color(-11051052, true);


	/**
	 * Arrow at the block's input; a click on it is consumed by onShapeClick.
	 */
	protected ShapePolyLine arrowLine;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_0 = 0;
	@MireMexInternalCodegenAPI
	protected static final int ARROW_CLICK_ID = 3;
	/**
	 * Descriptor map is built once per class and shared by all instances through
	 * getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidExit.class);

	protected ShapeText rateLabel;

	protected ShapeText amountLabel;

	protected ShapeGroup counterGroup;

	protected ShapePolyLine flowFillLine;
	
	protected ShapePolyLine counterLine;
	
	@MireMexInternalCodegenAPI
	protected static final int COUNTER_GROUP_CLICK_ID = 6;
	

	protected ShapePolyLine highlightLine;
	
	/**
	 * Four small ovals that move along the flow while the rate is positive; see updateRateDot.
	 */
	protected ReplicatedShape<ShapeOval> rateDots;


	/**
	 * Extra level that holds the axis lines and labels hidden in createShapes; initLevels appends
	 * it to the inherited levels.
	 */
	protected Level secondLevel;
	
	@MireMexInternalCodegenAPI
	protected static final int COUNTER_LINE_CLICK_ID = 8;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_9 = 9;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_10 = 10;

	protected ShapeCurve flowCurve;
	@MireMexInternalCodegenAPI
	protected static final int CURVE_CLICK_ID = 11;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_12 = 12;
	protected ShapeGroup flowGroup;
	protected ShapeOval errorOval;
	protected ShapeGroup errorGroup;
	protected ShapeLine batchesAxisLine;
	protected ShapeText batchesLabel;
	protected ShapeLine animationAxisLine;
	protected ShapeText animationLabel;
	
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_13 = 13;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_14 = 14;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_15 = 15;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_16 = 16;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_17 = 17;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_18 = 18;
	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_19 = 19;

	
	/**
	 * The three arrays from here supply the arrowLine's four x, y and z points.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] arrowPointsX(){
		return new double[]{ 0.0, -8.0, -8.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] createLevels(){
		return new double[]{ 0.0, 0.0, -4.0, -4.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] initStructure(){
		return new double[]{ 0.0, 0.0, 0.0, 0.0 };
	}
	/**
	 * The next three arrays supply the seven x, y and z points of flowFillLine.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] initOwnerState(){
		return new double[]{ 0.0, -8.0, -8.0, 0.0, 0.0, 8.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] resetAmountType(){
		return new double[]{ 0.0, 0.0, -4.0, -4.0, -7.0, -2.0, 3.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] initPlainVariables(){
		return new double[]{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] counterPointsX(){
		return new double[]{ 0.0, 8.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] counterPointsY(){
		return new double[]{ 0.0, -5.0, -10.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] counterPointsZ(){
		return new double[]{ 0.0, 0.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] highlightPointsX(){
		return new double[]{ 0.0, 0.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] highlightPointsY(){
		return new double[]{ 0.0, 4.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] highlightPointsZ(){
		return new double[]{ 0.0, 0.0 };
	}
	/**
	 * The curve arrays hold nine x, y and z control points for flowCurve.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] curvePointsX(){
		return new double[]{ 0.0, 0.0, -5.0, 0.0, 5.0, 0.0, 0.0, 0.0, 2.0 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] curvePointsY(){
		return new double[]{ 0.0, 0.0, 7.0, 7.0, 7.0, 0.0, 0.0, -3.333, -2.333 };
	}
	@MireMexInternalCodegenAPI
	protected static final double[] curvePointsZ(){
		return new double[]{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	private void addSecondLevelElements(){
		secondLevel.addAll(new LevelElement[]{batchesAxisLine, batchesLabel, animationAxisLine, animationLabel});
	}


	@MireMexInternalCodegenAPI
	private void setupHook(){
	}

	/**
	 * Inherited levels followed by secondLevel, set in initLevels.
	 */
	private Level[] levels;

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape(){
		return presentationGroup;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape(){
		return modelElementsGroup;
	}

	@Override
	public Level[] getLevels(){
		return levels;
	}

    /**
     * Reapplies the link to the current enter; passing the field itself means the current enter is
     * restored before connect runs.
     */
    protected void addLevelElements() {
        applyEnterConnection(fluidEnter);
    }

	@MireMexInternalCodegenAPI
    protected void applyEnterConnection(FluidEnter oldEnter) {
        FluidEnter newEnter = fluidEnter;
        setEnter(oldEnter);
        if (newEnter != null)
            connect(newEnter);
        else
            disconnect();
    }
	/**
	 * The level and levels array are needed before the shapes are built, and createGroups, run in
	 * doCreate, needs the shapes made here.
	 */
	private void initLevels(){
		secondLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{secondLevel});
		createShapes();
	}
	@MireMexInternalCodegenAPI
	private void createShapes(){
		// The click ids wired into these shapes are handled in onShapeClick.
		arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 62, 52, 0, null, null, 4, arrowPointsX(), createLevels(), initStructure(), true, 10, 1, LINE_STYLE_SOLID){
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(ARROW_CLICK_ID, 0, x, y);
            }
        };
		// Both labels re-read their text on every update: the rate shows in.rate() and the amount
		// shows amountPassed(), in cubic metres.
		rateLabel = new ShapeText(SHAPE_DRAW_2D, true, 9, -9, 0, 0, UtilitiesColor.blue, ".", labelFont, ALIGNMENT_RIGHT){
            @Override
            public void updateDynamicProperties(){
                updateRateLabel(this);
                super.updateDynamicProperties();
            }
        };
		amountLabel = new ShapeText(SHAPE_DRAW_2D, true, 13, -9, 0, 0, UtilitiesColor.blue, ".", smallLabelFont, ALIGNMENT_LEFT){
            @Override
            public void updateDynamicProperties(){
                updateAmountLabel(this);
                super.updateDynamicProperties();
            }
        };
		// Fill of this polyline is recomputed on each update from the passed amount, batch display
		// flag, rate and port colour.
		flowFillLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 62, 52, 0, null, fillColor, 7, initOwnerState(), resetAmountType(), initPlainVariables(), false, 10, 1, LINE_STYLE_SOLID){
            @Override
            public void updateDynamicProperties(){
                updateFlowFill(this);
                super.updateDynamicProperties();
            }
        };
        // Clicking this polyline toggles the counter labels.
        counterLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 62, 55, 0, null, null, 3, counterPointsX(), counterPointsY(), counterPointsZ(), true, 10, 1, LINE_STYLE_SOLID){
            @Override
            public void updateDynamicProperties(){
                updateCounterFill(this);
                super.updateDynamicProperties();
            }
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(COUNTER_LINE_CLICK_ID, 0, x, y);
            }
        };
		highlightLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 62, 48, 0, null, null, 2, highlightPointsX(), highlightPointsY(), highlightPointsZ(), false, 10, 1, LINE_STYLE_SOLID){
            @Override
            public void updateDynamicProperties(){
                updateHighlightLine(this);
                super.updateDynamicProperties();
            }
        };
		// Adapter that lets the engine build and refresh the rate dots through this block's
		// createRateDot, updateRateDot and getReplicationCount.
		rateDots = new ReplicatedShape<ShapeOval>(){

		   public Class<ShapeOval> getShapeClass(){
		      return ShapeOval.class;
		   }

		   public int getReplication(){
		      return FluidExit.this.getReplicationCount();
		   }

		   public ShapeOval createRateDot(int i){
		      return FluidExit.this.createRateDot(i);
		   }

		   public void updateRateDot(ShapeOval rate, int i){
		      FluidExit.this.updateRateDot(rate, i);
		   }

		   public Shape createShapeWithStaticProperties_xjal(int i){
		      return createRateDot(i);
		   }

		   public void setShapeDynamicProperties_xjal(Shape shape, int index){
		      updateRateDot((ShapeOval)shape, index);
		   }
		};
		flowCurve = new ShapeCurve(true, 10, 2, null, outlineColor, 9, true, curvePointsX(), curvePointsY(), false, 1, LINE_STYLE_SOLID){
            @Override
            public void updateDynamicProperties(){
                updateFlowCurve(this);
                super.updateDynamicProperties();
            }
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(CURVE_CLICK_ID, 0, x, y);
            }
        };
		errorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, null, null, 6, 6, 0, 0, LINE_STYLE_SOLID){
            @Override
            public void updateDynamicProperties(){
                updateErrorOval(this);
                super.updateDynamicProperties();
            }
        };
		// Axis lines and labels start hidden and belong to secondLevel through
		// addSecondLevelElements.
		batchesAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 350, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
        batchesAxisLine.setVisible( false );
		batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 335, 0, 0, UtilitiesColor.black, "Batches", largeFont, ALIGNMENT_LEFT);
        batchesLabel.setVisible( false );
		animationAxisLine = new ShapeLine(SHAPE_DRAW_2D, false, 140, 550, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
        animationAxisLine.setVisible( false );
		animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 140, 535, 0, 0, UtilitiesColor.black, "Animation", titleFont, ALIGNMENT_LEFT);
        animationLabel.setVisible( false );
	}
	@MireMexInternalCodegenAPI
	private void createGroups(){
		// Group holding both counter labels; it is shown only while counters are visible, and
		// clicking it hides the counters.
		counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50, 50, 0, 0, new Object[]{rateLabel, amountLabel}){
            @Override
            public void updateDynamicProperties(){
                updateCounterVisibility(this);
                super.updateDynamicProperties();
            }
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(COUNTER_GROUP_CLICK_ID, 0, x, y);
            }
        };
		flowGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[]{rateDots, flowCurve});
		errorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50, 50, 0, 0, new Object[]{errorOval});
	}
	@MireMexInternalCodegenAPI
	private void updateRateLabel(ShapeText shape){
		shape.setX(-1);
		shape.setY(0);
		shape.setText(in.rate());
	}
	@MireMexInternalCodegenAPI
	private void updateAmountLabel(ShapeText shape){
		shape.setX(24);
		shape.setY(-6);
		shape.setText(amountPassed());
	}
	@MireMexInternalCodegenAPI
	private void updateCounterVisibility(ShapeGroup shape){
		shape.setVisible(isCountersVisible());
	}
	@MireMexInternalCodegenAPI
	private void updateFlowFill(ShapePolyLine shape){
		// Uses the same colour rule as updateFlowCurve so that the fill and the curve stay in
		// step.
		shape.setFillColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(), in.color()));
	}
	@MireMexInternalCodegenAPI
	private void updateCounterFill(ShapePolyLine shape){
		shape.setFillColor(ColorPalette.royalBlue);
	}
	@MireMexInternalCodegenAPI
	private void updateHighlightLine(ShapePolyLine shape){
		shape.setLineColor(UtilitiesColor.white);
	}
	@MireMexInternalCodegenAPI
	private void updateRateDot(ShapeOval shape, int rateDotIndex){
		// Dots are hidden when the rate is zero or negative.
		boolean rateNonZero = in.rate()>0;
		shape.setVisible(rateNonZero);
		if(rateNonZero){
			// Dots are spaced 5 apart and wrap within 20: with phase 7, dot 2 gives -10+(7+10)%20
			// = 7 and dot 3 gives -10+(7+15)%20 = -8.
			shape.setX(-10 + (ColorPalette.phase(this, 20) + rateDotIndex*5)%20);
			shape.setFillColor(ColorPalette.translucentWhite);
		}
	}
	@MireMexInternalCodegenAPI
	protected ShapeOval createRateDot(int rateDotIndex){
		return new ShapeOval(SHAPE_DRAW_2D, true, -10, 0, 0, 0, null, null, 1, 1,10,1 , LINE_STYLE_SOLID);
	}
	@MireMexInternalCodegenAPI
	private int getReplicationCount(){
		return 4;
	}
	@MireMexInternalCodegenAPI
	private void updateFlowCurve(ShapeCurve shape){
		shape.setFillColor(ColorPalette.colorForState(amountPassed() > 0, showBatchesInFlowchart, in.rate(), in.color()));
	}
	@MireMexInternalCodegenAPI
	private void updateErrorOval(ShapeOval shape){
		// The red oval shows only while the port reports an error.
		boolean visible = in.isError();
		shape.setVisible(visible);
		if(visible)
			shape.setFillColor(ColorPalette.red);
	}


	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_4 = 4;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_5 = 5;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_7 = 7;





	/**
	 * Runs in both the engine constructor and instantiateBaseStructure_xjal, so the levels and
	 * shapes exist before doCreate.
	 */
	@MireMexInternalCodegenAPI
	private void initPresentation(){
		initLevels();
		initOwnerDependent();
	}

	@MireMexInternalCodegenAPI
	private void initOwnerDependent(){
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate(){
		// Order matters: groups need the shapes, the level must be filled before it is
		// initialized, and the replicated dots are created before the icon group that holds
		// flowGroup is initialized.
		super.doCreate();
		clearBatch();
		createGroups();
		addSecondLevelElements();
		secondLevel.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[]{secondLevel});
		rateDots.createShapes();
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.fluid.FluidExit.icon", "modelElementDescriptors"), true, true, new Object[]{arrowLine, counterGroup, flowFillLine, counterLine, highlightLine, flowGroup, errorGroup});
		modelElementsGroup.setIconOffsets(50, 40);
		setupInitialConditions_xjal(FluidExit.class);
		setupHook();
	}

	@MireMexInternalCodegenAPI
	private void clearBatch() {
		this.batch = null;
		this.batchColor = null;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onStartup(){
		// The initialized flag makes the body run once; connect and disconnect also read it to
		// decide whether to reset blocks.
		super.onStartup();
		if (initialized)
			return;
		initialized = true;

		// An enter set as a parameter is claimed here when it has no exit; if another block
		// already holds it, an error names both blocks.
		if (fluidEnter != null) {
			FluidBlock conn = fluidEnter.getConnection();
			if (conn == null) {
				fluidEnter.attachExit(this);
			} else if (conn != (FluidBlock) this) {
                error(Messages.format(Messages.ENTER_ALREADY_CONNECTED, fluidEnter.getFullName(), conn.getFullName()));
            }
		}

		// Integration starts before the port is attached to the enter.
		in.startIntegration();
		connectToBlock(in, fluidEnter);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal(){
		super.setupPlainVariables_xjal();
		clearBatch();
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.fluidEnter = _fluidEnter_DefaultValue_xjal();
		this.showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
	}

	/**
	 * Stores the parameters directly with no connect call; the link is checked and made in
	 * onStartup.
	 */
	public FluidExit(
	   	FluidEnter fluidEnter, 
	   	boolean showBatchesInFlowchart
	){
		markParametersAreSet();
		this.fluidEnter = fluidEnter;
		this.showBatchesInFlowchart = showBatchesInFlowchart;
	}

	public FluidExit(final Engine engine, final Agent owner, final AgentList<? extends FluidExit> population){
		super(engine,owner,population);
		initPresentation();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
		initOwnerDependent();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initPresentation();
	}

	@Override
	public AgentList<? extends FluidExit> getPopulation(){
		return (AgentList<? extends FluidExit>)super.getPopulation();
	}

	@Override
	public List<? extends FluidExit> agentsInRange(double range){
		return (List<? extends FluidExit>)super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int shapeIndex, double cursorX, double cursorY){
		switch(id){
			case COUNTER_GROUP_CLICK_ID:
				setCountersVisible(false);
				break;
			case ARROW_CLICK_ID:
				return true;
			case CURVE_CLICK_ID:
				return true;
			case COUNTER_LINE_CLICK_ID:
				if (!isCountersVisible())
					setCountersVisible(true);
				else
					setCountersVisible(false);
				break;
			default:
				return super.onShapeClick(id, shapeIndex, cursorX, cursorY);
		}
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(EventOriginator originator){
		// Neither of this block's own events is logged to the database.
		if(originator==eventOnNewBatchIn)
			return false;
		else if(originator==eventOnRateChange)
			return false;
		else
			return super.isLoggingToDB(originator);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined(){
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent){
		return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
	}

	@Override
	public boolean setParameter(String name, Object p_val, boolean forceSet) {
		switch (name) {
			case "fluidEnter": {
				FluidEnter newParam = (FluidEnter)p_val;
				if (forceSet)
					this.set_fluidEnter(newParam);
				else
					this.fluidEnter = newParam;
				return true;
			}
			case "showBatchesInFlowchart": {
				Boolean newParam = (Boolean)p_val;
				if (forceSet)
					this.set_showBatchesInFlowchart(newParam);
				else
					this.showBatchesInFlowchart = newParam;
				return true;
			}
		}
		return super.setParameter(name, p_val, forceSet);
	}

	@Override
	public <T> T getParameter(String name) {
		switch (name) {
			case "fluidEnter":
					return (T)fluidEnter;
			case "showBatchesInFlowchart":
					return (T)(Boolean)showBatchesInFlowchart;
		}
		return super.getParameter(name);
	}

	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;

	@Override
	public String[] getParameterNames() {
		// The merged list of names is built on the first call and then stored in a static field,
		// so every instance returns the same array.
		String[] _result = cachedParameterNames;
		if (_result == null) {
			List<String> _names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			_names.add("fluidEnter");
			_names.add("showBatchesInFlowchart");
		_result = _names.toArray(new String[_names.size()]);
			cachedParameterNames = _result;
		}
		return _result;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout event){
		if(event == eventOnNewBatchIn)
			return "eventOnNewBatchIn";
		else if(event == eventOnRateChange)
			return "eventOnRateChange";
		else return super.getNameOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port){
		if(port == in)
			return "in";
		else return super.getNameOf(port);
	}

	@Override
	@MireMexInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout event){
		if(event == eventOnNewBatchIn)
			return EVENT_TIMEOUT_MODE_USER;
		else if(event == eventOnRateChange)
			return EVENT_TIMEOUT_MODE_USER;
		else return super.getModeOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout event){
		// Both events have zero delay, so a restart fires at the current model time.
		if(event == eventOnNewBatchIn)
			return toModelTime(0, SECOND);
		else if(event == eventOnRateChange)
			return toModelTime(0, SECOND);
		else return super.getFirstOccurrenceTime(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout event){
		if(event == eventOnNewBatchIn)
			return toModelTime(0, SECOND);
		else if(event == eventOnRateChange)
			return toModelTime(0, SECOND);
		else return super.evaluateTimeoutOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout event){
		// The batch is forwarded only while an enter is linked; the hook runs either way.
		if(event == eventOnNewBatchIn){
			onNewBatchIn(batch);
			if(fluidEnter != null){
				fluidEnter.acceptBatch(batch, batchColor);
			}
		}
		else if(event == eventOnRateChange)
			onRateChange(in.rate());
		else super.executeActionOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart(){
		super.doStart();
		eventOnNewBatchIn.start();
		eventOnRateChange.start();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy(){
		// Both events and the port are torn down before the base class is destroyed.
		eventOnNewBatchIn.onDestroy();
		eventOnRateChange.onDestroy();
		in.onDestroy();

		super.onDestroy();
	}
 }
