/*
 * Groups an array of Storage objects into one storage system for a rack system: it finds which
 * storages still have free cells for an agent, maps a system-wide rack index to an index inside
 * one storage, and adds up size, capacity and reserved cells for the text report and the icon. The
 * storages and drawMode parameters are meant to be fixed before start, through the constructor or
 * setParameter; the set_ methods report an error when a value really changes. Base structure
 * (levels and shapes) is built on construction, shape groups and presentation in doCreate, and
 * build() runs at startup to check the storages and link each one back to this system. Icon shapes
 * refresh through updateDynamicProperties hooks that read the current totals.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Storage system that groups several {@link Storage storages} and collects
 * their statistics.
 */
public class StorageSystem<T extends com.miremex.engine.Agent> extends MHLBlock_xjal implements com.miremex.engine.markup.RackUnitAggregator, com.miremex.engine.markup.rack_system.IStorageSystem<T> {

    /**
     * List of storages that belong to the system.
     * It is used to collect statistics.
     */
    public com.miremex.engine.markup.Storage[] storages;

    /**
     * How stored agents are drawn; isSimplifiedAnimation turns the chosen mode into a per-storage
     * yes or no.
     */
    enum DrawMode {ACCORDING_TO_STORAGE, COLOR_INDICATION, AGENT_ANIMATION};

    /**
     * Static aliases, so callers can write StorageSystem.COLOR_INDICATION instead of going through
     * the package-private enum.
     */
    public static final DrawMode ACCORDING_TO_STORAGE = DrawMode.ACCORDING_TO_STORAGE;
    public static final DrawMode COLOR_INDICATION = DrawMode.COLOR_INDICATION;
    public static final DrawMode AGENT_ANIMATION = DrawMode.AGENT_ANIMATION;

    /** Defines how agent storage should be visualized. */
    public DrawMode drawMode;

    /**
     * The default is null, so a system whose storages are never set fails the check in build() at
     * startup.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    public com.miremex.engine.markup.Storage[] _storages_DefaultValue_xjal() {
        return null;
    }

    /**
     * Sets new value for parameter {@link #storages}.
     * Changing this parameter dynamically is reported as an error.
     */
    public void set_storages(final com.miremex.engine.markup.Storage[] value) {
        // Compares array references, so passing the same array object returns quietly even if its
        // contents were edited in place.
        if ( value == this.storages ) return;

        // The field is updated before the error is reported, so any code that reads it afterwards
        // sees the new array.
        final com.miremex.engine.markup.Storage[] old = this.storages;
        this.storages = value;
        rejectStoragesChange(old);
        // onChange runs only if error returns normally.
        this.onChange();
    }

    /**
     * Applies the current value of parameter {@link #storages}.
     */
    protected void applyStorages() {
        // Reports the error whenever it is called, because rejectStoragesChange reports without
        // looking at its argument.
        rejectStoragesChange(this.storages);
    }

    /**
     * Reports that parameter {@link #storages} cannot be changed dynamically.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void rejectStoragesChange(com.miremex.engine.markup.Storage[] old) {
        // Builds the message from the shared error enum, using the parameter name "storages".
        error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("storages"));
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    public DrawMode _drawMode_DefaultValue_xjal() {
        // ACCORDING_TO_STORAGE leaves the choice of simplified animation to each storage's own
        // setting.
        return ACCORDING_TO_STORAGE;
    }

    /**
     * Sets new value for parameter {@link #drawMode}.
     * Changing this parameter dynamically is reported as an error.
     */
    public void set_drawMode(final DrawMode value) {
        // Enum constants are singletons, so == is enough to detect a real change; null to null
        // also returns early.
        if ( value == this.drawMode ) return;

        final DrawMode old = this.drawMode;
        this.drawMode = value;
        rejectDrawModeChange(old);
        this.onChange();
    }

    /**
     * Applies the current value of parameter {@link #drawMode}.
     */
    protected void applyDrawMode() {
        rejectDrawModeChange(this.drawMode);
    }

    /**
     * Reports that parameter {@link #drawMode} cannot be changed dynamically.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void rejectDrawModeChange(DrawMode old) {
        error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("drawMode"));
    }

    /** Called when agent is stored in the specified cell of the rack system. */
    public void onAgentStorage(T agent, com.miremex.engine.markup.StorageCell cell) {
    }

    /** Called when agent is retrieved from specified cell of the rack system. */
    public void onAgentRetrieval(T agent, com.miremex.engine.markup.StorageCell cell) {
    }

    /**
     * super runs first so the inherited parameters are reset before this class sets its own two.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        // Leaves storages null; the caller must set it before build() runs, or the
        // missing-parameter error is reported.
        storages = _storages_DefaultValue_xjal();
        drawMode = _drawMode_DefaultValue_xjal();
    }
    @Override
	public boolean setParameter(final String name, final Object val, final boolean recompile) {
		// With recompile set, the value goes through the setter, which reports an error if it
		// differs from the current one; without it, the field is assigned directly, with no check
		// and no onChange. Names not handled here go to the superclass.
		switch (name) {
            case "storages":
                if (recompile)
                    set_storages((com.miremex.engine.markup.Storage[]) val);
                else
				    storages = (com.miremex.engine.markup.Storage[]) val;
                // Returning true tells the caller the name belonged to this class, so the
                // superclass is not asked.
                return true;
            case "drawMode":
                if (recompile)
                    set_drawMode((DrawMode) val);
                else
				    drawMode = (DrawMode) val;
                return true;
		}
		// Only names other than "storages" and "drawMode" reach the superclass.
		return super.setParameter(name, val, recompile);
	}
    /**
     * This method's type variable T hides the class's T; the cast is unchecked, so a caller that
     * expects the wrong type gets a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
	@Override
	public <T> T getParameter(final String name) {
		switch (name) {
            case "storages":
                return (T) storages;
            case "drawMode":
                return (T) drawMode;
		}
		return super.getParameter(name);
	}
    /**
     * Static, so one array is shared by every StorageSystem; it is filled on first use.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    private static String[] parameterNamesCache = null;
    @Override
	public String[] getParameterNames() {
		// The first call copies the superclass names and appends "storages" and "drawMode"; later
		// calls return the same array object.
		if (parameterNamesCache == null) {
			List<String> knownNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            knownNames.add("storages");
            knownNames.add("drawMode");
			parameterNamesCache = knownNames.toArray(new String[knownNames.size()]);
		}
		return parameterNamesCache;
	}

    /**
     * Built once when the class is loaded and shared by all instances.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    private static java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(StorageSystem.class);

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }



    /**
     * One static Scale object shared by all instances and returned by getScale.
     */
    @com.miremex.engine.MireMexCustomProposalPriority(type = com.miremex.engine.MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final com.miremex.engine.Scale scale = new com.miremex.engine.Scale(10);

    public com.miremex.engine.Scale getScale() {
        return scale;
    }

    /** Creates a storage system without parameters set. */
    public StorageSystem(){}
    /**
     * Creates a storage system with the given parameters.
     */
    public StorageSystem(final Storage[] storages, final DrawMode drawMode) {
        super();
        markParametersAreSet();
        this.storages = storages;
        this.drawMode = drawMode;
    }

    /**
     * Keeps, in array order, each storage whose controller reports a free cell for the agent. The
     * second argument is true unless the storage ignores cell accessibility. Returns an empty
     * immutable list when storages is null, empty, or has no match.
     */
    Collection<Storage> findStoragesWithAvailableCells(Agent agent) {
        Collection<Storage> result = null;
        if (storages != null && storages.length > 0) {
            for (int i=0; i<storages.length; i++) {
                // The controller comes from getSettings() for each storage in turn, so the result
                // reflects the settings at the time of the call.
                if (getSettings().storageController(storages[i]).hasAvailableCells(agent, !storages[i].isIgnoreCellAccessibility())) {
                    if (result == null) {
                        // The list is created only on the first match, with room for the storages
                        // not yet checked. For example, with 4 storages and a first match at i =
                        // 1, the capacity is 4 - 1 = 3.
                        result = new ArrayList<>(storages.length - i);
                    }
                    result.add(storages[i]);
                }
            }
        }
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * Turns a system-wide rack index into an index inside the storage that holds it, by
     * subtracting each storage's rack count in order. For example, with rack counts 3 and 5 and
     * index 4: 4 is not below 3, so index becomes 1, and 1 < 5 returns 1. The result does not say
     * which storage it belongs to. storages must be non-null.
     */
    int findRackIndex(int index) {
        for (Storage storage : storages) {
            if (index < storage.getNumberOfRacks())
                return index;
            index -= storage.getNumberOfRacks();
        }
        // Returned when the index is past the total number of racks across all storages.
        return -1;
    }

    @Override
    void build() {
        super.build();
        // A null or empty array is reported as a missing parameter at startup.
        if (storages == null || storages.length == 0) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("storages"));
        }
        // Each storage gets a reference back to this system through setStorageSystem.
        for (Storage storage : storages) {
            storage.setStorageSystem(this);
        }
    }

    /**
     * ACCORDING_TO_STORAGE uses the storage's own flag. Otherwise the animation is simplified only
     * under COLOR_INDICATION, so AGENT_ANIMATION or a null mode gives false.
     */
    public boolean isSimplifiedAnimation(Storage storage) {
        return drawMode == ACCORDING_TO_STORAGE ? storage.isSimplifiedAgentAnimation() :
                (drawMode == COLOR_INDICATION);
    }

    /**
     * Share of capacity in use, from 0 upward. For example, 30 agents in 120 cells gives 0.25.
     */
    private double getUtilization() {
        var totalCapacity = getTotalCapacity();
        // Zero total capacity returns 0 rather than dividing by zero.
        if (totalCapacity == 0) return 0;
        // The cast comes before the division so that integer division does not cut the result to
        // 0.
        return (double)getTotalSize() / totalCapacity;
    }

    /**
     * Adds nReservedCells over all storages; called on every label refresh and in toString.
     */
    private int getReservedCells() {
        int reservedCells = 0;
        for (Storage storage : storages) {
            reservedCells += storage.nReservedCells();
        }
        return reservedCells;
    }

    /**
     * Adds the current number of stored agents over all storages, as an int.
     */
    private int getTotalSize() {
        int size = 0;
        for (Storage storage : storages) {
            size += storage.size();
        }
        return size;
    }

    /**
     * Adds the cell capacity of all storages; 0 when every storage has zero capacity.
     */
    private int getTotalCapacity() {
        int capacity = 0;
        for (Storage storage : storages) {
            capacity += storage.capacity();
        }
        return capacity;
    }

    @Override
    public String toString() {
        // Utilization is printed as a percentage, so a ratio of 0.25 shows as 25.0%. Every line
        // here walks all storages again.
        return getFullName() + ": StorageSystem\n" +
                "  Capacity:                  " + getTotalCapacity() + " cells\n" +
                "  Reserved:                 " + getReservedCells() + " cells\n" +
                "  Utilization:            " + 100 * getUtilization() + "%\n" +
                "  Size:   " + getTotalSize() + " agents\n";
    }

	/**
	 * Both overrides only call the superclass.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}
	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	///////////////////////
	// PRESENTATION CODE //
    ///////////////////////

    /// BASIC SHAPE IDENTIFIERS ///

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int defaultShapeId = 0;

    /// SHAPE IDENTIFIERS ///

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final java.awt.Font labelFont = new java.awt.Font("SansSerif",0,10);

    /**
     * The shape ids are passed by onClick handlers to onShapeClick to say which shape was clicked;
     * input, toggle, counters and output arrow are handled here.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int inputShapeId = 2;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int groupShapeId = 3;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int countersShapeId = 4;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int lineShapeId = 5;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int rectangleShapeId = 6;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int outputArrowShapeId = 7;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int toggleShapeId = 8;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int textShapeId = 9;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int levelShapeId = 10;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int counterShapeId = 11;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int cornerShapeId = 12;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int fillShapeId = 13;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int bodyShapeId = 14;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int wedgeShapeId = 15;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int tipShapeId = 16;

    @com.miremex.engine.MireMexInternalCodegenAPI
	protected static final int baseShapeId = 17;

    /// SHAPES ///

    protected com.miremex.engine.presentation.ShapePolyLine inputArrow;

    /**
     * Its text is rebuilt on each refresh by updateCountText.
     */
    protected com.miremex.engine.presentation.ShapeText countLabel;

    protected com.miremex.engine.presentation.ShapeGroup countersGroup;

    protected com.miremex.engine.presentation.ShapeLine tickLine;

    protected com.miremex.engine.presentation.ShapeRectangle fillBar;

    protected com.miremex.engine.presentation.ShapePolyLine outputArrow;

    protected com.miremex.engine.presentation.ShapePolyLine toggleArrow;

    protected com.miremex.engine.presentation.ShapeLine tickLineA;

    protected com.miremex.engine.presentation.ShapeLine tickLineB;

    protected com.miremex.engine.presentation.ShapeRectangle slotRectangleC;

    protected com.miremex.engine.presentation.ShapeRectangle slotRectangleD;

    protected com.miremex.engine.presentation.ShapeLine tickLineE;

    protected com.miremex.engine.presentation.ShapeLine tickLineF;

    protected com.miremex.engine.presentation.ShapeGroup iconGroup;

    protected com.miremex.engine.presentation.ShapePolyLine fillShape;

	/**
	 * Each call returns a new array, and points are relative to the shape's own position; the z
	 * arrays are all zero because the shapes are 2D.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] inputArrowXCoords() {
        return new double[] { 0.0,0.0,29.0,38.0,38.0,8.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] inputArrowYCoords() {
        return new double[] { 0.0,10.0,10.0,1.0,-8.0,-8.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] inputArrowZCoords() {
        return new double[] { 0.0,0.0,0.0,0.0,0.0,0.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] outputArrowXCoords() {
        return new double[] { 0.0,0.0,40.0,40.0,9.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] outputArrowYCoords() {
        return new double[] { 0.0,11.0,11.0,-9.0,-9.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] outputArrowZCoords() {
        return new double[] { 0.0,0.0,0.0,0.0,0.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] toggleArrowXCoords() {
        // The third x value is a floating-point value next to zero, so that point sits almost
        // directly above the origin.
        return new double[] { 0.0,-10.0,6.123233995736766E-16 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] toggleArrowYCoords() {
        return new double[] { 0.0,10.0,10.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] toggleArrowZCoords() {
        return new double[] { 0.0,0.0,0.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] fillShapeXCoords() {
        return new double[] { 0.0,9.0,9.0,0.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] fillShapeYCoords() {
        return new double[] { 0.0,0.0,-20.0,-11.0 };
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    protected static final double[] fillShapeZCoords() {
        return new double[] { 0.0,0.0,0.0,0.0 };
    }

	/// LEVELS ///
    @Override
    public com.miremex.engine.markup.Level[] getLevels(){return levels;}

    /**
     * The level that holds this block's presentation, created in createLevels.
     */
    protected com.miremex.engine.markup.Level level;

    /**
     * The inherited levels followed by this block's own level.
     */
    private com.miremex.engine.markup.Level[] levels;

    /**
     * Passes an empty array, so no elements are added to the level.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    private void addLevelElements() {
        level.addAll(new LevelElement[0]);
    }

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public boolean onShapeClick(int shapeId, int index, double x, double y) {
        // The toggle flips the visibility of the counters and the counters group hides itself, and
        // both return false. The input and output arrows only return true. Any other id goes to
        // the superclass.
        switch(shapeId) {

            case outputArrowShapeId:
                com.miremex.engine.presentation.ShapePolyLine __outputArrow__ = outputArrow;
                return true;

            case toggleShapeId:
                com.miremex.engine.presentation.ShapePolyLine __toggleArrow__ = toggleArrow;
                // Flips the current state, so each click alternately shows and hides the counters
                // group.
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                } else {
                    setCountersVisible(false);
                }
                return false;

            case countersShapeId:
                com.miremex.engine.presentation.ShapeGroup __countersGroup__ = countersGroup;
                setCountersVisible(false);
                return false;

            case inputShapeId:
                com.miremex.engine.presentation.ShapePolyLine __inputArrow__ = inputArrow;
                return true;
        }

        return super.onShapeClick( shapeId, index, x, y );
    }


    @com.miremex.engine.MireMexInternalCodegenAPI
    private void updateCountText(com.miremex.engine.presentation.ShapeText _this) {

        // Position is set again on every refresh, not only when the shape is created.
        _this.setX(20.0);
        _this.setY(9.0);

    // Shows size [reserved]/capacity when any cells are reserved, for example 30 [5]/120, and
    // size/capacity otherwise, for example 30/120.
    _this.setText(getReservedCells() > 0 ?
            format(getTotalSize()) + " [" + format(getReservedCells()) + "]"
            + "/" + format(getTotalCapacity()) :
            format(getTotalSize()) + "/" + format(getTotalCapacity()));
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void updateCountersVisibility(com.miremex.engine.presentation.ShapeGroup _this) {

    // Ties the group to the shared visible flag, so clicks on the toggle or on the group take
    // effect on the next refresh.
    _this.setVisible(isCountersVisible());
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void applyWhiteColor(com.miremex.engine.presentation.ShapeLine _this) {

        _this.setColor(UtilitiesColor.white);
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void updateRectangleFill(com.miremex.engine.presentation.ShapeRectangle _this) {

        // The bar's width follows size against capacity through ShapeColors.proportionalValue,
        // with 20.0 as the scale value.
        _this.setWidth(ShapeColors.proportionalValue(getTotalSize(), getTotalCapacity(), false, 20.0));
        _this.setFillColor(ShapeColors.activeColorAlt);
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void applyBaseFill(com.miremex.engine.presentation.ShapePolyLine _this) {

    _this.setFillColor(ShapeColors.highlightColor);
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void applyUtilizationFill(com.miremex.engine.presentation.ShapePolyLine _this) {

    // The fill colour follows the utilization ratio, so it changes as agents are stored and
    // retrieved.
    _this.setFillColor(ShapeColors.loadColor(getUtilization()));
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void createShapes() {
        // Shapes have fixed positions in the icon. Clickable ones override onClick to forward
        // their id to onShapeClick.
        inputArrow = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,true,101.0,-61.0,0.0,null,null,6,inputArrowXCoords(),inputArrowYCoords(),inputArrowZCoords(),true,10.0,1.0,LINE_STYLE_SOLID){

            @com.miremex.engine.MireMexInternalCodegenAPI
            public boolean onClick(final double x, final double y) {
                return StorageSystem.this.onShapeClick(inputShapeId,0,x,y);
            }
        };


        countLabel = new com.miremex.engine.presentation.ShapeText(SHAPE_DRAW_2D,true,20.0,-2.0,0.0,0.0,UtilitiesColor.blue,"0",labelFont,ALIGNMENT_CENTER){

            @Override
            public void updateDynamicProperties(){
               // The property is recomputed before super.updateDynamicProperties, so the refresh
               // uses the new value.
               updateCountText(this);
               super.updateDynamicProperties();
            }

        };


        tickLine = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,true,140.0,-60.0,0.0,null,-10.0,10.0,0.0,1.0,10.0,LINE_STYLE_SOLID){

            @Override
            public void updateDynamicProperties(){
               applyWhiteColor(this);
               super.updateDynamicProperties();
            }

        };


        fillBar = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D,true,109.0,-50.0,0.0,4.71238898038469,null,UtilitiesColor.purple,8.000000000000007,31.0,10.0,1.0,LINE_STYLE_SOLID){

            @Override
            public void updateDynamicProperties(){
               updateRectangleFill(this);
               super.updateDynamicProperties();
            }

        };


        outputArrow = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,true,100.0,-61.0,0.0,null,UtilitiesColor.purple,5,outputArrowXCoords(),outputArrowYCoords(),outputArrowZCoords(),true,10.0,1.0,LINE_STYLE_SOLID){

            @com.miremex.engine.MireMexInternalCodegenAPI
            public boolean onClick(final double x, final double y) {
                return StorageSystem.this.onShapeClick(outputArrowShapeId,0,x,y);
            }
        };


        toggleArrow = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,true,140.0,-60.0,0.0,null,null,3,toggleArrowXCoords(),toggleArrowYCoords(),toggleArrowZCoords(),true,10.0,1.0,LINE_STYLE_SOLID){

            @Override
            public void updateDynamicProperties(){
               applyBaseFill(this);
               super.updateDynamicProperties();
            }

            @com.miremex.engine.MireMexInternalCodegenAPI
            public boolean onClick(final double x, final double y) {
                return StorageSystem.this.onShapeClick(toggleShapeId,0,x,y);
            }
        };


        tickLineA = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,true,-2.0,2.0,0.0,UtilitiesColor.white,10.0,0.0,0.0,2.0,10.0,LINE_STYLE_SOLID);


        tickLineB = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,true,8.0,-9.0,0.0,UtilitiesColor.white,0.0,14.0,0.0,2.0,10.0,LINE_STYLE_SOLID);


        slotRectangleC = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D,true,-1.0,-5.0,0.0,0.0,null,UtilitiesColor.white,6.0,4.0,10.0,1.0,LINE_STYLE_SOLID);


        slotRectangleD = new com.miremex.engine.presentation.ShapeRectangle(SHAPE_DRAW_2D,true,-13.0,-5.0,0.0,0.0,null,UtilitiesColor.white,6.0,4.0,10.0,1.0,LINE_STYLE_SOLID);


        tickLineE = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,true,-4.0,-9.0,0.0,UtilitiesColor.white,0.0,14.0,0.0,2.0,10.0,LINE_STYLE_SOLID);


        tickLineF = new com.miremex.engine.presentation.ShapeLine(SHAPE_DRAW_2D,true,-14.0,2.0,0.0,UtilitiesColor.white,10.0,0.0,0.0,2.0,10.0,LINE_STYLE_SOLID);


        fillShape = new com.miremex.engine.presentation.ShapePolyLine(SHAPE_DRAW_2D,true,100.0,-50.0,0.0,null,UtilitiesColor.purple,4,fillShapeXCoords(),fillShapeYCoords(),fillShapeZCoords(),true,10.0,1.0,LINE_STYLE_SOLID){

            @Override
            public void updateDynamicProperties(){
               applyUtilizationFill(this);
               super.updateDynamicProperties();
            }

        };

    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void createShapeGroups() {

        // Holds only countLabel, so createShapes must have run first. That is the case, because
        // createShapes runs from createLevels during construction and this method runs in
        // doCreate.
        countersGroup = new com.miremex.engine.presentation.ShapeGroup(this,SHAPE_DRAW_2D,true,100.0,-60.0,0.0,0.0,new Object[] {countLabel}){

            @Override
            public void updateDynamicProperties(){
               updateCountersVisibility(this);
               super.updateDynamicProperties();
            }

            @com.miremex.engine.MireMexInternalCodegenAPI
            public boolean onClick(final double x, final double y) {
                return StorageSystem.this.onShapeClick(countersShapeId,0,x,y);
            }
        };


        // Groups the six fixed white shapes into one unit, placed at a single offset within the
        // icon.
        iconGroup = new com.miremex.engine.presentation.ShapeGroup(this,SHAPE_DRAW_2D,true,124.0,-59.0,0.0,0.0,new Object[] {tickLineA,tickLineB,slotRectangleC,slotRectangleD,tickLineE,tickLineF});

    }

    private void createLevels() {
        // The level is created before createShapes runs, and the levels array adds it after
        // whatever the superclass returns.
        level = new com.miremex.engine.markup.Level(this,"level",SHAPE_DRAW_2D3D,0.0,true,true);
        levels =  com.miremex.engine.UtilitiesArray.concatenateArrays(super.getLevels(), new com.miremex.engine.markup.Level[] {level});
        createShapes();
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
    @Override
	public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {return presentation;}

	@com.miremex.engine.MireMexInternalCodegenAPI
    @Override
	public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {return icon;}


    /**
     * Builds levels and shapes right away, so doCreate can later group and initialize them.
     */
    public StorageSystem(com.miremex.engine.Engine e,com.miremex.engine.Agent index,com.miremex.engine.AgentList<? extends StorageSystem> ds){
        super(e,index,ds);
        initBaseStructure();
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    @Override
	public void onOwnerChanged_xjal() {
    	super.onOwnerChanged_xjal();
        // onOwnerInit runs again whenever the owner changes; its body is empty.
        onOwnerInit();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
    @Override
	public void instantiateBaseStructure_xjal() {
    	// The same setup as the engine constructor, used when the base structure is created
    	// through this path.
    	super.instantiateBaseStructure_xjal();
        this.initBaseStructure();
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void initBaseStructure() {
        createLevels();
        onOwnerInit();
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
	private void onOwnerInit(){
    }

	/**
	 * Create component with all the parameters set.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
    @Override
	public void doCreate() {
		// Order matters: shape groups need the shapes from construction, and the level must be
		// initialized before the presentation that includes it.
		super.doCreate();
		initPlainVariables();
		createShapeGroups();
        addLevelElements();
        level.initialize();
        presentation.initialize_xjal(false, false, new Object[] { level });
		// The icon receives every top-level shape, with its descriptors read from the element
		// property under this class's icon key.
		icon.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptor[])
            this.getElementProperty("com.miremex.libraries.material_handling.StorageSystem.icon", "modelElementDescriptors"),
            false, true, new Object[] { inputArrow,countersGroup,tickLine,fillBar,outputArrow,toggleArrow,iconGroup,fillShape });

        // Matches the origin of countersGroup at 100, -60.
        icon.setIconOffsets(100.0, -60.0);
		setupInitialConditions_xjal(StorageSystem.class);
		afterCreate();
	}

	@com.miremex.engine.MireMexInternalCodegenAPI
    private void afterCreate() {
}

	/** Start component */
	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public void doStart() {
        super.doStart();
	}

	/**
	 * build() runs after super.onStartup, so storage checks and linking happen when the model
	 * starts, not at creation.
	 */
	@com.miremex.engine.MireMexInternalCodegenAPI
    @Override
    public void onStartup() {
	    super.onStartup();
        build();
    }

	@com.miremex.engine.MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal(){
		super.setupPlainVariables_xjal();
        initPlainVariables();
	}


	@com.miremex.engine.MireMexInternalCodegenAPI
	private void initPlainVariables(){
	}


	/** {@inheritDoc}*/
	@SuppressWarnings({ "unchecked" })
	public com.miremex.engine.AgentList<? extends com.miremex.libraries.material_handling.StorageSystem> getPopulation(){
		return (com.miremex.engine.AgentList<? extends com.miremex.libraries.material_handling.StorageSystem>) super.getPopulation();
	}

	/** {@inheritDoc}*/
	@SuppressWarnings({ "unchecked" })
	public java.util.List<? extends com.miremex.libraries.material_handling.StorageSystem> agentsInRange(double x){
		// Narrows the superclass result in the same way; any wrong element type surfaces where the
		// list is used.
		return (java.util.List<? extends com.miremex.libraries.material_handling.StorageSystem>)super.agentsInRange(x);
	}

}
