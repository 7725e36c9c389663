/*
 * Places each incoming train onto a railway track. Trains pass through an embedded zero-time
 * delay, and when the delay's at-exit hook fires, the block picks a track and an offset, attaches
 * the train to the rail yard, and lays its coupled cars one after another along the track. The
 * outer in and out ports are mapped onto the delay's ports in doCreate, so the delay's counters
 * report this block's throughput. Construction builds the delay and presentation levels, doCreate
 * builds groups, the icon and delay settings, and doStart starts the delay. Overridable functions
 * (track, offset, positionOnTrack, offsetFromBeginningOfTrack, orientation) supply the placement
 * inputs, selected by locationType.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

/**
 * Block that indicates the entry point of a train into a railway
 */
public class TrainEnter<T extends Agent> extends RailBlock_xjal implements ResourceCompatibleBlock {

    /**
     * Aliases for the two location modes, so model code can refer to them through this block's
     * class.
     */
    public static final RailConstants.LocationType LOCATION_TRACK_OFFSET = RailConstants.LocationType.TRACK_OFFSET;

    public static final RailConstants.LocationType LOCATION_POSITION_ON_TRACK = RailConstants.LocationType.POSITION_ON_TRACK;

    /**
     * Mapped onto processBlock.out in doCreate; a train leaves here only after it has been placed
     * on a track.
     */
    public FlowchartMappedPort out = new FlowchartMappedPort(this);

    /**
     * Mapped onto processBlock.in in doCreate, so arriving trains go straight into the embedded
     * delay.
     */
    public FlowchartMappedPort in = new FlowchartMappedPort(this);

    /**
     * Lazily built cache of parameter names, filled on the first getParameterNames call and then
     * shared by every instance.
     */
    @MireMexInternalCodegenAPI
    private static String[] _xjal_params;

    /**
     * Computed once when the class loads and returned unchanged by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TrainEnter.class);

    @MireMexInternalCodegenAPI
    protected static final int slotIndex0 = 0;

    /**
     * Default used by setParametersToDefaultValues. With POSITION_ON_TRACK, placement takes its
     * input from positionOnTrack unless the parameter is changed.
     */
    @MireMexInternalCodegenAPI
    public RailConstants.LocationType _locationType_DefaultValue_xjal() {
        return LOCATION_POSITION_ON_TRACK;
    }

    /**
     * Setting the current value again returns before any callback runs. Otherwise the field is
     * updated first, so onLocationTypeChanged sees the new value in the field and the previous one
     * in its argument, and only then is onChange called. setParameter uses this path only when
     * printWarnings is true.
     */
    public void set_locationType(RailConstants.LocationType v) {
        if (v == this.locationType)
            return;
        RailConstants.LocationType old = this.locationType;
        this.locationType = v;
        onLocationTypeChanged(old);
        onChange();
    }

    /**
     * Returns the offset of the train on the track
     *
     * @param agent the train
     * @param trackLength length of the track in the units of this function
     * @return the offset
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double offset(T agent, double trackLength) {
        // Default offset of 10, read in the units reported by getUnitsForCodeOf_offset (meters).
        // trackLength is ignored here, and the value is used only in TRACK_OFFSET mode.
        return 10;
    }

    /**
     * Creates the embedded delay block through which the trains pass
     *
     * @return the delay block
     */
    protected com.miremex.libraries.processmodeling.Delay<T> initLevels() {
        // The anonymous Delay subclass forwards its delay time, at-exit hook and exit hook back
        // into this block, so placement logic stays in TrainEnter. Called from initStructure2, and
        // the result becomes processBlock.
        return new com.miremex.libraries.processmodeling.Delay<T>(getEngine(), this, null) {

            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType o) {
                // The embedded delay never logs to the database, whatever the logging type.
                return false;
            }

            // The delay time comes from getDelayTime, which returns 0, so a train passes through
            // without waiting. The value is read in seconds, per the next method.
            public double delayTime(T agent) {
                return TrainEnter.this.getDelayTime(
                        this,
                        agent);
            }

            @MireMexInternalCodegenAPI
            public TimeUnits getUnitsForCodeOf_delayTime() {
                return TimeUnits.SECOND;
            }

            // Placement runs in the at-exit hook, so the cars are put on the track while the train
            // is still leaving the delay, before onExit fires.
            public void onAtExit(T agent) {
                TrainEnter.this.onDelayAtExit(
                        this,
                        agent);
            }

            // After the train has left the delay, this forwards to the block's public onExit hook,
            // which does nothing unless overridden.
            public void onExit(T agent) {
                TrainEnter.this.onDelayExit(
                        this,
                        agent);
            }
        };
    }

    /**
     * Copies the delay's own defaults into its fields, except maximumCapacity, which is forced to
     * true. tableInput is not read. doCreate calls this before createAsEmbedded, so the settings
     * are in place when the delay is created.
     */
    private void setupDelayDefaults(com.miremex.libraries.processmodeling.Delay<T> delay, com.miremex.engine.database.TableInput tableInput) {
        delay.type = delay._type_DefaultValue_xjal();
        delay.capacity = delay._capacity_DefaultValue_xjal();
        delay.maximumCapacity = true;
        delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
        delay.pushProtocol = delay._pushProtocol_DefaultValue_xjal();
        delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
        delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void configureDelaySpeed(com.miremex.libraries.processmodeling.Delay<T> delay, com.miremex.engine.database.TableInput tableInput) {
        // Gives the embedded delay agent a fixed speed of 10 meters per second.
        delay.setSpeed(10, MPS);
    }

    /**
     * Zero delay, so entry is instantaneous.
     */
    private double getDelayTime(com.miremex.libraries.processmodeling.Delay<T> delay, T agent) {
        return 0;
    }

    private void onDelayAtExit(com.miremex.libraries.processmodeling.Delay<T> delay, T agent) {
        placeTrainOnTrack(agent);
    }

    private void onDelayExit(com.miremex.libraries.processmodeling.Delay<T> delay, T agent) {
        onExit(agent);
    }

    /**
     * Embedded delay; it is null until initStructure2 runs. count, toString, getInPort, the
     * indicator update, onDestroy, doStart and doFinish all dereference it.
     */
    public com.miremex.libraries.processmodeling.Delay<T> processBlock;

    /**
     * Place the train on track.
     */
    private void placeTrainOnTrack(T agent) {
        // Steps: check that the train is not already in a rail yard and is not empty, resolve the
        // RailTrackImpl and head offset in meters from locationType, attach the train to that
        // track's rail yard, then walk the coupling chain from getFirst and add each car to the
        // settings at its own offset.
        TrainExtension t = TrainAgents.getExtension(agent);
        // A train already attached to a rail yard is reported as an error rather than placed a
        // second time.
        if (t.getRailYard() != null) {
            error("The train is already in a rail yard");
        }
        // An empty train has no first car to start the walk from.
        if (t.isEmpty()) {
            error("The train is empty");
        }
        RailTrackImpl railTrack = null;
        double offsetInMeters = 0;
        switch (locationType) {
            case TRACK_OFFSET: {
                RailwayTrack track = track(agent);
                if (track == null) {
                    error("You must specify the track where the new train should be placed");
                }
                // Maps the markup track to this block's settings. A track the settings do not know
                // is reported by name.
                railTrack = this.getSettings().findTrack(track);
                if (railTrack == null) {
                    error("There is no such track in the rail yard: " + track.getName());
                }
                // The train's rail yard is set before any car is added.
                t.setRailYard(railTrack.getRailYard());
                double trackLengthInMeters = railTrack.getLength();
                // The track length goes in as meters converted to the offset code units, and the
                // result comes back in meters. Since both are METER, a 500 m track reaches
                // offset(agent, 500) unchanged, and the default 10 comes back as 10.
                offsetInMeters = this.offset(agent,
                        LengthUnits.METER.convertTo(trackLengthInMeters, this.getUnitsForCodeOf_offset()),
                        LengthUnits.METER);

                // With offsetFromBeginningOfTrack false (the default), the offset is counted back
                // from the track end. Example: a 500 m track with offset 10 places the head at 500
                // - 10 = 490 m.
                if (!this.offsetFromBeginningOfTrack(agent)) {
                    offsetInMeters = trackLengthInMeters - offsetInMeters;
                }
                break;
            }
            case POSITION_ON_TRACK: {
                PositionOnTrack pos = this.positionOnTrack(agent);
                RailwayTrack track = pos != null ? pos.getTrack() : null;
                if (track == null) {
                    error("You must specify the track where the new train should be placed");
                }
                railTrack = this.getSettings().findTrack(track);
                if (railTrack == null) {
                    error("There is no such track in the rail yard: " + track.getName());
                }
                t.setRailYard(railTrack.getRailYard());
                // The position's offset is in pixels and is converted with the markup track's rail
                // yard. No from-end flip is applied in this mode.
                offsetInMeters = track.getRailYard().pixelsToMeters(pos.getOffset());
                break;
            }
        }
        // When true, each following car is placed at a smaller offset than the one before it. When
        // false, each following car is placed at a larger offset.
        boolean directionIsForward = this.orientation(agent);
        Agent car = t.getFirst();
        RailCarExtension railCarExtension = RailCarAccess.extensionOf(car);
        // A single car uses the train's forward-oriented flag. Otherwise the first car counts as
        // leading when nothing is coupled on its true side.
        boolean isLeading = (t.size() == 1) ? t.isForwardOriented() : (railCarExtension.getCoupledCar(true) == null);
        double railCarOffsetInMeters;
        int trainSizeCheck = 0;
        // walk along the couplings and place the cars one after another
        while (true) {
            double railCarLength = railCarExtension.getLength();
            // A car is placed facing forward along the track exactly when the direction flag
            // equals its leading flag.
            boolean carForward = (directionIsForward == isLeading);
            // Example: head offset 100, direction true, cars of 20 and 15 m. A leading first car
            // sits at 100, and the offset moves to 80. If the second car is leading, it sits at
            // 80. If it is reversed, it sits at 80 - 15 = 65. Either way the running offset ends
            // at 65.
            railCarOffsetInMeters = isLeading ? offsetInMeters
                    : offsetInMeters + (directionIsForward ? -railCarLength : railCarLength);
            // Each car is added to the track at its own offset and facing, so the cars lie end to
            // end along the track.
            this.getSettings().addCar(car, railTrack.getTrack(), railCarOffsetInMeters, carForward);
            // Advances by the car's length in the layout direction; the next car starts from here.
            offsetInMeters += directionIsForward ? -railCarLength : railCarLength;
            trainSizeCheck++;
            // A leading car continues from its false-side coupling and a reversed car from its
            // true-side coupling, so the walk moves away from the car it came from.
            Agent nextCar = railCarExtension.getCoupledCar(!isLeading);
            if (nextCar == null) {
                break;
            }
            // The next car counts as leading when its true-side coupling points back to the
            // current car.
            isLeading = (RailCarAccess.getCoupledCar(nextCar, true) == car);
            car = nextCar;
            railCarExtension = RailCarAccess.extensionOf(car);
        }
        // If the walk stops before visiting t.size() cars, the coupling chain does not cover the
        // whole train, and this is reported.
        if (trainSizeCheck != t.size()) {
            error("INTERNAL ERROR: the cars in the train are not coupled");
        }
    }

    /**
     *
     * Returns the current amount of trains that was placed into the railway
     *
     * @return current amount of trains that was placed into the railway
     */
    public long count() {
        // Counts agents that have left the delay's out port, which are the trains already placed
        // on a track.
        return processBlock.out.count();
    }

    @Override
    public String toString() {
        // Two-line summary: full name with block type, then the number of trains that have left
        // the delay.
        String toString = "";
        toString += this.getFullName() + ": " + "TrainEnter\n";
        toString += "Trains entered: " + processBlock.out.count() + "\n";

        return toString;
    }

    @MireMexInternalCodegenAPI
    private void updateOutCountLabel(com.miremex.engine.presentation.ShapeText shape) {
        // Recomputed on every dynamic update: fixed position, with the text taken from the outer
        // out port's count.
        shape.setX(41);
        shape.setY(0);
        shape.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateInCountLabel(com.miremex.engine.presentation.ShapeText shape) {
        // Same as the out label, but showing the outer in port's count.
        shape.setX(-1);
        shape.setY(0);
        shape.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(com.miremex.engine.presentation.ShapeGroup shape) {
        // Visibility follows isCountersVisible, which onShapeClick changes.
        shape.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateInputIndicatorColor(com.miremex.engine.presentation.ShapeRectangle shape) {
        // Shows the active colour once any train has entered the delay (in count above 0), and the
        // inactive colour before that.
        shape.setFillColor(RailPalette.activeOrInactiveColor(processBlock.in.count() > 0L));
    }

    /**
     * Fill colour is reset to the fixed royal blue on each update.
     */
    @MireMexInternalCodegenAPI
    private void updateHighlightColor(com.miremex.engine.presentation.ShapePolyLine shape) {
        shape.setFillColor(RailPalette.royalBlueColor);
    }

    @MireMexInternalCodegenAPI
    private void updateLineColor(com.miremex.engine.presentation.ShapeLine shape) {
        // Line colour is reset to white on each update.
        shape.setColor(UtilitiesColor.white);
    }

    /**
     * For this block's out port, or any port the delay resolves to an InPort, returns the delay's
     * InPort for its own out port. Every other port gets null.
     */
    public InPort getInPort(Port<?, ?> port) {
        if (port == out || processBlock.getInPort(port) != null) {
            return processBlock.getInPort(processBlock.out);
        }
        return null;
    }

    @MireMexInternalAPI
    public com.miremex.engine.FlowchartActivityType defaultAgentActivityType() {
        // Trains passing through this block are reported with the WAIT activity type.
        return com.miremex.engine.FlowchartActivityType.WAIT;
    }

    /**
     * How the location of the new train is specified: track and offset, or position on track
     */
    public RailConstants.LocationType locationType;

    /**
     * initOther, finishCreate and createLevels are the x, y and z point arrays of clickableBar's
     * 5-point polyline. Each call returns a fresh array.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] initOther() {
        return new double[]{0, 0, 38, 38, 30};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] finishCreate() {
        return new double[]{0, 28, 28, 8, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] createLevels() {
        return new double[]{0, 0, 0, 0, 0};
    }

    /**
     * initStructure, updateOwner and resetVariables are the x, y and z points of toggleArrow's
     * 3-point polyline.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] initStructure() {
        return new double[]{0, 10, 10};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] updateOwner() {
        return new double[]{0, 10, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] resetVariables() {
        return new double[]{0, 0, 0};
    }

    /**
     * getRootBlock, arrowYs and zeroTripleB give the three icon points of iconTop.
     * tickXs/tickYs/zeroTripleC serve iconLeft, and pinXs/pinYs/zeroTripleD serve iconRight.
     */
    @MireMexInternalCodegenAPI
    protected static final double[] getRootBlock() {
        return new double[]{0, -5, -5};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowYs() {
        return new double[]{0, 0, 7};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] zeroTripleB() {
        return new double[]{0, 0, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] tickXs() {
        return new double[]{0, 4, 1.959434878635765e-15};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] tickYs() {
        return new double[]{0, 4, 8};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] zeroTripleC() {
        return new double[]{0, 0, 0};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] pinXs() {
        return new double[]{0, -5, -5};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] pinYs() {
        return new double[]{0, 0, -7};
    }

    @MireMexInternalCodegenAPI
    protected static final double[] zeroTripleD() {
        return new double[]{0, 0, 0};
    }

    /**
     * The functions and variables headers reuse headerFont, and the counter labels reuse
     * labelFont, so these aliases are the same Font objects.
     */
    @MireMexInternalCodegenAPI
    protected static final Font titleFont = new Font("SansSerif", Font.BOLD, 14);

    @MireMexInternalCodegenAPI
    protected static final Font headerFont = new Font("SansSerif", Font.BOLD, 16);

    @MireMexInternalCodegenAPI
    protected static final Font functionsHeaderFont = headerFont;

    @MireMexInternalCodegenAPI
    protected static final Font variablesHeaderFont = headerFont;

    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

    @MireMexInternalCodegenAPI
    protected static final Font counterFont = labelFont;

    /**
     * Colours built from a packed int with the alpha flag set, so the top byte is read as alpha.
     */
    protected static final Color frameColor = new Color(1845483264, true);

    protected static final Color highlightColor = new Color(-84223, true);

    /**
     * Slot numbers must be compile-time constants to serve as case labels in onShapeClick. Only 9,
     * 12 and 14 are sent by the shapes' onClick overrides.
     */
    @MireMexInternalCodegenAPI
    protected static final int slotIndex2 = 2;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex3 = 3;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex4 = 4;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex5 = 5;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex6 = 6;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex7 = 7;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex8 = 8;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex9 = 9;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex10 = 10;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex11 = 11;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex12 = 12;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex13 = 13;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex14 = 14;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex15 = 15;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex16 = 16;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex17 = 17;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex18 = 18;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex19 = 19;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex20 = 20;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex21 = 21;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex22 = 22;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex23 = 23;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex24 = 24;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex25 = 25;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex26 = 26;

    @MireMexInternalCodegenAPI
    protected static final int slotIndex27 = 27;

    /**
     * These shapes are built in createFrameShapes during construction. Their groups are built
     * later, in createGroupShapes, during doCreate.
     */
    protected com.miremex.engine.presentation.ShapeRoundedRectangle frameBackground;

    protected com.miremex.engine.presentation.ShapeRoundedRectangle frameBorder;

    protected com.miremex.engine.presentation.ShapeText flowchartTitle;

    protected com.miremex.engine.presentation.ShapeText parametersLabel;

    protected com.miremex.engine.presentation.ShapeText functionsLabel;

    protected com.miremex.engine.presentation.ShapeText variablesLabel;

    protected com.miremex.engine.presentation.ShapePolyLine clickableBar;

    protected com.miremex.engine.presentation.ShapeText outCounter;

    protected com.miremex.engine.presentation.ShapeText inCounter;

    protected com.miremex.engine.presentation.ShapeRectangle inputIndicator;

    protected com.miremex.engine.presentation.ShapePolyLine toggleArrow;

    protected com.miremex.engine.presentation.ShapeLine toggleLine;

    protected com.miremex.engine.presentation.ShapePolyLine iconTop;

    protected com.miremex.engine.presentation.ShapePolyLine iconLeft;

    protected com.miremex.engine.presentation.ShapePolyLine iconRight;

    protected com.miremex.engine.presentation.ShapeLine iconBarA;

    protected com.miremex.engine.presentation.ShapeLine iconTickA;

    protected com.miremex.engine.presentation.ShapeLine iconTickB;

    protected com.miremex.engine.presentation.ShapeLine iconPinA;

    protected com.miremex.engine.presentation.ShapeLine iconPinB;

    protected com.miremex.engine.presentation.ShapeLine iconPinC;

    protected com.miremex.engine.presentation.ShapeLine iconPinD;

    protected com.miremex.engine.presentation.ShapeGroup titleGroup;

    protected com.miremex.engine.presentation.ShapeGroup countersGroup;

    protected com.miremex.engine.presentation.ShapeGroup iconGroup;

    /**
     * Created in initPresentationLevels and initialized in doCreate after its elements are added.
     */
    protected Level level1;

    @Override
    public java.util.List<Object> getEmbeddedObjects() {
        // The superclass may return null, so a new list is created before the embedded delay is
        // added.
        java.util.List<Object> ret = super.getEmbeddedObjects();
        if (ret == null)
            ret = new java.util.LinkedList<>();
        ret.add(processBlock);
        return ret;
    }

    @Override
    public AgentList<? extends TrainEnter> getPopulation() {
        // Narrows the superclass result to TrainEnter elements; no check is made.
        return (AgentList<? extends TrainEnter>) super.getPopulation();
    }

    @Override
    public java.util.List<? extends TrainEnter> agentsInRange(double meters) {
        return (java.util.List<? extends TrainEnter>) super.agentsInRange(meters);
    }

    @MireMexInternalCodegenAPI
    private void addShapesToLevel() {
        // Only the title group and the three section labels go onto level1. The clickable icon
        // shapes are handed to modelElementsShape in doCreate instead.
        level1.addAll(
                new LevelElement[]{titleGroup, parametersLabel, functionsLabel, variablesLabel});
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int slot, int i, double x, double y) {
        // Dispatches on the slot sent by each shape's onClick override. Unknown slots go to the
        // superclass.
        switch (slot) {
            // Clicking the counters group hides the counters and turns the bar red.
            case slotIndex12: {
                com.miremex.engine.presentation.ShapeGroup shape = countersGroup;
                setCountersVisible(false);
                clickableBar.setFillColor(UtilitiesColor.red);
                return false;
            }
            // The arrow toggles counter visibility. The bar becomes gold when the counters end up
            // visible and red when they end up hidden.
            case slotIndex14: {
                com.miremex.engine.presentation.ShapePolyLine shape = toggleArrow;
                setCountersVisible(!isCountersVisible());
                clickableBar.setFillColor(isCountersVisible() ? UtilitiesColor.gold : UtilitiesColor.red);
                return false;
            }
            // A click on the bar returns true and changes no state.
            case slotIndex9: {
                com.miremex.engine.presentation.ShapePolyLine shape = clickableBar;
                return true;
            }
            default:
                return super.onShapeClick(slot, i, x, y);
        }
    }

    /**
     * The superclass levels plus level1, set in initPresentationLevels and returned by getLevels.
     */
    private Level[] levels;

    @Override
    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createFrameShapes() {
        // The title frame, border and title text start hidden, and titleGroup is hidden too.
        frameBackground = new ShapeRoundedRectangle(
                true, -350, -190, 0, null, UtilitiesColor.maroon,
                250, 30, 10, 1, LINE_STYLE_SOLID
        );
        frameBackground.setVisible(false);

        frameBorder = new ShapeRoundedRectangle(
                true, -350, -190, 0, UtilitiesColor.black, frameColor,
                250, 230, 10, 1, LINE_STYLE_SOLID
        );
        frameBorder.setVisible(false);

        flowchartTitle = new ShapeText(SHAPE_DRAW_2D,
                true, -340, -184, 0, 0, UtilitiesColor.white, "Flowchart", titleFont, ShapeText.ALIGNMENT_LEFT
        );
        flowchartTitle.setVisible(false);

        // The three section labels are left visible; addShapesToLevel puts them on level1.
        parametersLabel = new ShapeText(SHAPE_DRAW_2D,
                false, 70, 60, 0, 0, UtilitiesColor.gray, "Parameters", headerFont, ShapeText.ALIGNMENT_LEFT
        );

        functionsLabel = new ShapeText(SHAPE_DRAW_2D,
                false, 670, 60, 0, 0, UtilitiesColor.gray, "Functions", functionsHeaderFont, ShapeText.ALIGNMENT_LEFT
        );

        variablesLabel = new ShapeText(SHAPE_DRAW_2D,
                false, 370, 60, 0, 0, UtilitiesColor.gray, "Variables", variablesHeaderFont, ShapeText.ALIGNMENT_LEFT
        );

        // The bar's clicks go to onShapeClick with slot 9.
        clickableBar = new ShapePolyLine(SHAPE_DRAW_2D,
                true, 201, -264, 0, null, UtilitiesColor.red, 5, initOther(), finishCreate(), createLevels(),
                true, 10, 1, LINE_STYLE_SOLID) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return TrainEnter.this.onShapeClick(9,
                        0, x, y);
            }
        };

        // Both counters refresh their text before the superclass update on every dynamic update.
        outCounter = new ShapeText(SHAPE_DRAW_2D,
                true, 22, 1, 0, 0, UtilitiesColor.blue, "0", labelFont, ShapeText.ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateOutCountLabel(this);
                super.updateDynamicProperties();
            }
        };

        inCounter = new ShapeText(SHAPE_DRAW_2D,
                true, 8, 1, 0, 0, UtilitiesColor.blue, "0", counterFont, ShapeText.ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateInCountLabel(this);
                super.updateDynamicProperties();
            }
        };

        // The indicator's fill changes with the delay's input count; see
        // updateInputIndicatorColor.
        inputIndicator = new ShapeRectangle(SHAPE_DRAW_2D,
                true, 200, -265, 0, 0, null, highlightColor,
                40, 30, 10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateInputIndicatorColor(this);
                super.updateDynamicProperties();
            }
        };

        // The arrow refreshes its fill on each update, and its clicks go to slot 14, which toggles
        // the counters.
        toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D,
                true, 230, -265, 0, null, null, 3, initStructure(), updateOwner(), resetVariables(),
                true, 10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateHighlightColor(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return TrainEnter.this.onShapeClick(14,
                        0, x, y);
            }
        };

        toggleLine = new ShapeLine(SHAPE_DRAW_2D,
                true, 230, -265, 0, null, 10, 10, 0, 1, 10, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateLineColor(this);
                super.updateDynamicProperties();
            }
        };

        // The icon strokes are static: no dynamic updates and no click handlers. They are bundled
        // into iconGroup.
        iconTop = new ShapePolyLine(SHAPE_DRAW_2D, true, 1, -14, 0, UtilitiesColor.maroon, null, 3, getRootBlock(), arrowYs(), zeroTripleB(),
                false, 10, 3, LINE_STYLE_SOLID);
        iconLeft = new ShapePolyLine(SHAPE_DRAW_2D, true, -10, -8, 0, UtilitiesColor.maroon, null, 3, tickXs(), tickYs(), zeroTripleC(),
                false, 10, 2, LINE_STYLE_SOLID);
        iconRight = new ShapePolyLine(SHAPE_DRAW_2D, true, 1, 6, 0, UtilitiesColor.maroon, null, 3, pinXs(), pinYs(), zeroTripleD(),
                false, 10, 3, LINE_STYLE_SOLID);
        iconBarA = new ShapeLine(SHAPE_DRAW_2D, true, -15, -4, 0, UtilitiesColor.maroon, 5, 0, 0, 2, 10, LINE_STYLE_SOLID);
        iconTickA = new ShapeLine(SHAPE_DRAW_2D, true, 0, -6, 0, UtilitiesColor.maroon, 13, 0, 0, 1, 10, LINE_STYLE_SOLID);
        iconTickB = new ShapeLine(SHAPE_DRAW_2D, true, 0, -2, 0, UtilitiesColor.maroon, 13, 0, 0, 1, 10, LINE_STYLE_SOLID);
        iconPinA = new ShapeLine(SHAPE_DRAW_2D, true, 2, -7, 0, UtilitiesColor.maroon, 0, 6, 0, 1, 10, LINE_STYLE_SOLID);
        iconPinB = new ShapeLine(SHAPE_DRAW_2D, true, 5, -7, 0, UtilitiesColor.maroon, 0, 6, 0, 1, 10, LINE_STYLE_SOLID);
        iconPinC = new ShapeLine(SHAPE_DRAW_2D, true, 8, -7, 0, UtilitiesColor.maroon, 0, 6, 0, 1, 10, LINE_STYLE_SOLID);
        iconPinD = new ShapeLine(SHAPE_DRAW_2D, true, 11, -7, 0, UtilitiesColor.maroon, 0, 6, 0, 1, 10, LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void createGroupShapes() {
        // Groups need their member shapes to exist already, and createFrameShapes builds them
        // during construction, before doCreate calls this method.
        titleGroup = new ShapeGroup(
                this, SHAPE_DRAW_2D,
                false, 450, -140, 0, 0,
                new Object[]{frameBackground, frameBorder, flowchartTitle});
        titleGroup.setVisible(false);

        // The counters group recomputes its visibility on each update, and a click on it goes to
        // slot 12, which hides it.
        countersGroup = new ShapeGroup(
                this, SHAPE_DRAW_2D,
                true, 200, -250, 0, 0,
                new Object[]{outCounter, inCounter}) {
            @Override
            public void updateDynamicProperties() {
                TrainEnter.this.updateCountersVisibility(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return TrainEnter.this.onShapeClick(12,
                        0, x, y);
            }
        };

        iconGroup = new ShapeGroup(
                this, SHAPE_DRAW_2D,
                true, 221, -246, 0, 0,
                new Object[]{iconTop, iconLeft, iconRight, iconBarA, iconTickA, iconTickB, iconPinA, iconPinB, iconPinC, iconPinD});
    }

    @MireMexInternalCodegenAPI
    private void initPresentationHook() {
    }

    /**
     * Initializes the levels of the element
     */
    private void initPresentationLevels() {
        // The level is created first, so the combined levels array can include it. Frame shapes
        // are built afterwards, so they exist before doCreate groups them.
        level1 = new com.miremex.engine.markup.Level(
                this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
        levels = UtilitiesArray.concatenateArrays(
                super.getLevels(), new com.miremex.engine.markup.Level[]{level1});

        createFrameShapes();
    }

    @Override
    public String getNameOf(AgentList<?> embeddedAgentList) {
        return super.getNameOf(embeddedAgentList);
    }

    @Override
    public String getNameOf(Agent embeddedAgent) {
        // The embedded delay is named processBlock. Every other agent is named by the superclass.
        if (embeddedAgent == processBlock)
            return "processBlock";
        return super.getNameOf(embeddedAgent);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @Override
    public String[] getParameterNames() {
        // On a cache miss, the superclass names plus locationType are collected and stored. Later
        // calls return the same array.
        String[] params = _xjal_params;
        if (params == null) {
            java.util.List<String> paramsList = new java.util.ArrayList<>(
                    java.util.Arrays.asList(super.getParameterNames())
            );
            paramsList.add("locationType");
            _xjal_params = params = paramsList.toArray(
                    new String[paramsList.size()]
            );
        }
        return params;
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();

        // Resets locationType through its default method after the superclass resets its own
        // parameters.
        this.locationType = this._locationType_DefaultValue_xjal();
    }

    @Override
    public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(AgentList<?> embedded) {
        return super.getAnimationSettingsOf(embedded);
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf(Agent embedded) {
        return super.getAnimationSettingsOf(embedded);
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "locationType":
                // Only locationType is handled here. Any other name falls through to the
                // superclass.
                return (T) this.locationType;
        }
        return super.getParameter(name);
    }

    @Override
    public boolean setParameter(String name, Object value, boolean printWarnings) {
        switch (name) {
            case "locationType":
                // With printWarnings true, the change goes through set_locationType and its
                // callbacks. Otherwise the field is assigned directly with no notification. Either
                // way true is returned.
                if (printWarnings) {
                    set_locationType((RailConstants.LocationType) value);
                } else {
                    this.locationType = (RailConstants.LocationType) value;
                }
                return true;
        }
        return super.setParameter(name, value, printWarnings);
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        // Names the two outer ports. Any other port is named by the superclass.
        if (port == out) return "out";
        if (port == in) return "in";
        return super.getNameOf(port);
    }

    /**
     * Called when the location type is updated
     *
     * @param oldLocationType previous location type
     */
    @MireMexInternalCodegenAPI
    protected void onLocationTypeChanged(com.miremex.libraries.rail.RailConstants.LocationType oldLocationType) {
    }

    protected void addLevelElements() {
        // Passes the current locationType as the "old" value.
        onLocationTypeChanged(locationType);
    }

    /**
     * The function that returns the position of the train on the track. It is taken into account only when location type is set to position on track.
     * @return position of the train on the track
     */
    public PositionOnTrack<?> positionOnTrack(T agent) {
        // Returns null by default, so in POSITION_ON_TRACK mode placement reaches the "You must
        // specify the track" error unless this is overridden.
        return null;
    }

    /**
     * The function which returns the track for train placement. It is taken into account only when location type is set to 'Track + offset'.
     * @return the track
     */
    public RailwayTrack track(T agent) {
        // Returns null by default, so in TRACK_OFFSET mode placement reports the missing track
        // unless this is overridden.
        return null;
    }

    /**
     * The function that returns whether the train offset must be measured from the beginning of the track
     *
     * @param agent the train
     * @return whether the train offset must be measured from the beginning of the track
     */
    public boolean offsetFromBeginningOfTrack(T agent) {
        // Default false: the offset is counted back from the track end.
        return false;
    }

    /**
     * The function that returns whether the train must be placed with an orientation
     *
     * @param agent the train
     * @return whether the train must be placed with an orientation
     */
    public boolean orientation(T agent) {
        // Default true: following cars are placed at decreasing offsets from the head.
        return true;
    }

    /**
     * The function that called when train exits from the block
     *
     * @param agent the train
     */
    public void onExit(T agent) {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Sets a speed of 1/60 m/s only when the new extension has both spatial-metrics and
        // space-type roles and the current spatial-metrics extension lacks the space-type role.
        if ((ext instanceof ExtAgentWithSpatialMetrics) && (ext instanceof ExtWithSpaceType) && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics) ext).setSpeed(1 / 60., MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Ports are destroyed first, then the embedded delay, then the superclass.
        out.onDestroy();
        in.onDestroy();
        processBlock.onDestroy();
        super.onDestroy();
    }

    /**
     * Builds nothing itself. instantiateBaseStructure_xjal later creates the delay and levels.
     */
    public TrainEnter() {}

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // The superclass structure is built before the delay and levels are added.
        initStructure2();
    }

    public TrainEnter(RailConstants.LocationType locationType) {
        // Marks the parameters as already set, then stores the given location type directly with
        // no change callbacks.
        markParametersAreSet();
        this.locationType = locationType;
    }

    @MireMexInternalCodegenAPI
    private void initStructure2() {
        // The delay is built first, then the levels (which also create the frame shapes), then the
        // owner state.
        processBlock = initLevels();
        initPresentationLevels();
        initOwnerState();
    }

    /**
     * constructor
     */
    public TrainEnter(Engine engine, Agent owner_, AgentList<? extends TrainEnter> list_) {
        // The superclass is set up with engine, owner and list before the delay and levels are
        // built.
        super(engine, owner_, list_);

        initStructure2();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerState() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // Owner-dependent state is refreshed after each owner change.
        initOwnerState();
    }

    @Override
    @MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationShape;
    }

    @MireMexInternalCodegenAPI
    private void initCreateHook() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Order matters here. Groups are built from the existing shapes and added to level1 before
        // it is initialized. The delay is configured before createAsEmbedded. Ports are mapped
        // only after the delay and its ports exist.
        super.doCreate();
        initCreateHook();
        initPlainVariables();
        createGroupShapes();
        addShapesToLevel();
        level1.initialize();
        presentationShape.initialize_xjal(
                false, false, new Object[]{level1});
        initCreateHook();
        modelElementsShape.initialize_xjal(
                (ModelElementDescriptor[]) (getElementProperty("com.miremex.libraries.rail.TrainEnter.icon", "modelElementDescriptors")),
                true, true, new Object[]{clickableBar, countersGroup, inputIndicator, toggleArrow, toggleLine, iconGroup});
        // The icon is offset by (200, -260), which is close to where the clickable shapes are
        // placed.
        modelElementsShape.setIconOffsets(200, -260);

        setupDelayDefaults(processBlock, null);
        configureDelaySpeed(processBlock, null);
        processBlock.createAsEmbedded();

        // After mapping, trains entering or leaving this block flow through the delay's ports, so
        // those counters drive count and the labels.
        in.map(processBlock.in);
        out.map(processBlock.out);
        setupInitialConditions_xjal(TrainEnter.class);
        initPresentationHook();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The embedded delay is started after the superclass start.
        processBlock.startAsEmbedded();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsForCodeOf_offset() {
        // Offset code and display units are both meters, so the conversions in placeTrainOnTrack
        // leave values unchanged.
        return METER;
    }

    @MireMexInternalCodegenAPI
    public LengthUnits getUnitsOf_offset() {
        return METER;
    }

    /**
     * Converts the overridable offset from meters to the requested units. Example: offset 10 with
     * METER gives 10.
     */
    public final double offset(T agent, double length, LengthUnits units) {
        return METER.convertTo(
                this.offset(agent, length), units);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        // The embedded delay is finished after the superclass finish.
        processBlock.doFinish();
    }
}
