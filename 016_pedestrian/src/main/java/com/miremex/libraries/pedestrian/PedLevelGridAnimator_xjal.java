/*
 * Draws a debug overlay of a pedestrian grid onto the presentation of the level's owner: lines
 * along cell borders, filled rectangles over non-empty cells, and a dashed rectangle around the
 * grid's outer bounds. The one parameter, gridManager, supplies the grid and, through its level
 * field, both the scale and the owner whose top-level group receives the shapes, so it must be set
 * before showGrid or showBounds is called. Each overlay is kept in its own field (gridShape,
 * boundsAnimation): a show call with true builds that group once and adds it, and a call with
 * false removes it and clears the field so the next build reads the grid afresh. All coordinates
 * and line widths are given in grid units and pass through the level's scale before drawing.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Presentable;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PedLevelGridAnimator_xjal extends Agent {
	/**
	 * Source of the grid, the level, the scale and the presentable owner; the drawing helpers
	 * dereference it without a null check.
	 */
	public PedLevelGridManager_xjal gridManager;
	@MireMexInternalCodegenAPI
	private static String[] parameterNameCache;
	
	/**
	 * Supplies the default for gridManager, which is null; setParametersToDefaultValues assigns it
	 * directly, so no change hook fires on reset.
	 */
	@MireMexInternalCodegenAPI
	public PedLevelGridManager_xjal _gridManager_DefaultValue_xjal() {
		PedLevelGridAnimator_xjal self = this;
		return null;
	}
	
	/**
	 * Compares by reference, so setting the same instance does nothing; otherwise it stores the
	 * value, then calls the per-parameter hook with the previous value, then the agent-wide
	 * onChange.
	 */
	public void set_gridManager( PedLevelGridManager_xjal newValue ) {
		if ( newValue == gridManager ) {
			return;
		}
		PedLevelGridManager_xjal old_gridManager = gridManager;
		gridManager = newValue;
		onChange_gridManager_xjal( old_gridManager );
		onChange();
	}
	
	/**
	 * No previous value is kept here, so the hook receives the current value in the old-value
	 * slot.
	 */
	protected void onChange_gridManager(){
		onChange_gridManager_xjal( gridManager );
	}
	
	@MireMexInternalCodegenAPI
	protected void onChange_gridManager_xjal( PedLevelGridManager_xjal old_gridManager ){
	}
	
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	    gridManager = _gridManager_DefaultValue_xjal();
	}
	
	
	/**
	 * With isDefault true the value goes through set_gridManager and its change hooks; with false
	 * it is assigned silently. A value of another type fails the cast with ClassCastException, and
	 * any other name is passed to the superclass.
	 */
	@Override
	public boolean setParameter(String parameterName, Object value, boolean isDefault) {
		switch(parameterName) {
		case "gridManager" : 
			if ( isDefault ) {
				set_gridManager( (PedLevelGridManager_xjal) value );
			} else {
				gridManager = (PedLevelGridManager_xjal) value;
			}
			return true;
		default:
			return super.setParameter(parameterName, value, isDefault);
		}
	}
	
	/**
	 * The cast to T is unchecked, so a wrong type argument only fails where the caller uses the
	 * result.
	 */
	@Override
	public <T> T getParameter(String parameterName) {
		switch(parameterName) {
		case "gridManager" : 
            return (T) gridManager;
		default:
			return super.<T>getParameter(parameterName);
		}
	}
	
	/**
	 * The cache is static and therefore shared by every instance; it is built on first call by
	 * appending "gridManager" to the superclass's names, e.g. a superclass list [a, b] yields [a,
	 * b, gridManager].
	 */
	@Override
	public String[] getParameterNames() {
		String[] paramNames = parameterNameCache;
		
		if (paramNames == null) {
			List<String> pNames = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			pNames.add( "gridManager" );
			paramNames = pNames.toArray(new String[pNames.size()]);
			parameterNameCache = paramNames;
		}
		return paramNames;
	}
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors(){
		return PedLevelGridAnimator_xjal.elementDescriptors;
	}
	
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors( PedLevelGridAnimator_xjal.class );
	
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;
	
	private PedSettings getLevelSettings() {
        return gridManager.level.getSettings();
    }
	
	/**
	 * Converts a length or coordinate from grid units to drawing units using the level; every
	 * position and line width in this class passes through it.
	 */
	private double scale(double value)
    {
        return gridManager.level.scale( value );
    }

    private ShapeTopLevelPresentationGroup getTopLevelGroup()
    {
        return getPresentableOwner().getPresentationShape();
    }

    /**
     * The level's owner is cast to Presentable, so an owner of any other kind fails here with
     * ClassCastException.
     */
    private Presentable getPresentableOwner()
    {
        return (Presentable)gridManager.level.level.getOwner();
    }

    protected void showGrid(boolean showGrid)
    {
        if(showGrid) {
            buildGrid();
        } else {
            removeGrid();
        }
    }

    /**
     * Returns early if a grid group already exists, so changes in cell contents appear only after
     * removeGrid and a rebuild. Line positions are computed in grid units and scaled inside
     * createGridLine.
     */
    private void buildGrid()
    {
        if(gridShape != null)
            return;
        gridShape = new ShapeGroup(getPresentableOwner());
        PedGrid grid = gridManager.getGrid();
        GridBounds gridbounds = grid.getBounds();
        // The bound is inclusive because n columns need n+1 vertical lines; e.g. 3 columns of cell
        // size 2 with minX 0 give lines at x = 0, 2, 4, 6.
        for(int i = 0; i <= grid.getColumnCount(); i++)
        {
            Shape line = createGridLine(gridbounds.getMinX() + (double)i * grid.getCellSize(), gridbounds.getMinY(), gridbounds.getMinX() + (double)i * grid.getCellSize(), gridbounds.getMaxY());
            gridShape.add(line);
        }

        // Likewise rows+1 horizontal lines, each spanning the full width from minX to maxX.
        for(int j = 0; j <= grid.getRowCount(); j++)
        {
            Shape line = createGridLine(gridbounds.getMinX(), gridbounds.getMinY() + (double)j * grid.getCellSize(), gridbounds.getMaxX(), gridbounds.getMinY() + (double)j * grid.getCellSize());
            gridShape.add(line);
        }

        // highlight every non-empty cell
        // Cell bounds are in grid units and are converted through the level's scale before
        // drawing.
        for(int i = 0; i < grid.getColumnCount(); i++) {
			// The first getCell index runs over columns and the second over rows, matching the
			// bounds of the two loops.
			for(int j = 0; j < grid.getRowCount(); j++)
            {
				if(grid.getCell(i, j).getContents().isEmpty())
                    continue;
                GridBounds cellBounds = grid.getCell(i, j).getBounds();
                ShapeRectangle rect = new ShapeRectangle();
                // Filled in the grid colour with no outline, so occupied cells show as tinted
                // blocks between the grid lines.
                rect.setFillColor(gridColor);
                rect.setLineColor(null);
                rect.setX(scale(cellBounds.getMinX()));
                rect.setY(scale(cellBounds.getMinY()));
                rect.setWidth(scale(cellBounds.getWidth()));
                rect.setHeight(scale(cellBounds.getHeight()));
                gridShape.add(rect);
            }
        }

        // The group joins the owner's top-level presentation only after all its children are
        // added.
        getTopLevelGroup().add(gridShape);
    }

    /**
     * Safe to call repeatedly: with no grid group it does nothing, otherwise it detaches the group
     * and clears the field so buildGrid can run again.
     */
    private void removeGrid()
    {
        if(gridShape == null)
        {
            return;
        } else
        {
            getTopLevelGroup().remove(gridShape);
            gridShape = null;
            return;
        }
    }

    /**
     * Takes two end points in grid units and stores the start point plus the offset to the end,
     * both scaled; e.g. (0, 0) to (0, 5) gives dx 0 and dy scale(5). The line width is 0.1 grid
     * units, also scaled.
     */
    Shape createGridLine(double x0, double y0, double x1, double y1)
    {
        ShapeLine line = new ShapeLine();
        line.setColor(gridColor);
        line.setLineStyle(LineStyle.LINE_STYLE_SOLID);
        line.setLineWidth(scale(0.10000000000000001D));
        line.setX(scale(x0));
        line.setY(scale(y0));
        line.setDx(scale(x1 - x0));
        line.setDy(scale(y1 - y0));
        return line;
    }

    /**
     * Built once like the grid; the rectangle reflects the bounds at build time and is not updated
     * while it is shown.
     */
    private void buildBoundsAnimation()
    {
        if(boundsAnimation != null)
            return;
        boundsAnimation = new ShapeGroup(getPresentableOwner());
        Shape boundsShape = createBoundsRectangle(gridManager.getGrid().getBounds());
        boundsAnimation.add(boundsShape);
        getTopLevelGroup().add(boundsAnimation);
    }

    /**
     * Detaches and clears the bounds group so a later showBounds(true) builds it again; does
     * nothing when none exists.
     */
    private void removeBoundsAnimation()
    {
        if(boundsAnimation == null)
        {
            return;
        } else
        {
            getTopLevelGroup().remove(boundsAnimation);
            boundsAnimation = null;
            return;
        }
    }

    protected void showBounds(boolean showBounds)
    {
        if(showBounds)
            buildBoundsAnimation();
        else
            removeBoundsAnimation();
    }

    Shape createBoundsRectangle(GridBounds bounds)
    {
        ShapeRectangle rect = new ShapeRectangle();
        rect.setLineColor(boundsColor);
        rect.setX(scale(bounds.getMinX()));
        rect.setY(scale(bounds.getMinY()));
        rect.setWidth(scale(bounds.getMaxX() - bounds.getMinX()));
        rect.setHeight(scale(bounds.getMaxY() - bounds.getMinY()));
        rect.setLineWidth(scale(0.25D));
        rect.setLineStyle(LineStyle.LINE_STYLE_DASHED);
        return rect;
    }

    /**
     * Transient, so the grid group is not serialized with the agent, while boundsAnimation below
     * is an ordinary public field.
     */
    private transient ShapeGroup gridShape;
    public ShapeGroup boundsAnimation;
    /**
     * Alpha 150 of 255 makes both overlays semi-transparent red over the model.
     */
    private static final Color gridColor = new Color(255, 0, 0, 150);
    private static final Color boundsColor = new Color(255, 0, 0, 150);
    
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined(){
		return false;
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
		return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
	}
	
	
	@MireMexInternalCodegenAPI
	protected final static Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
	@MireMexInternalCodegenAPI
	protected final static Font _FunctionsLabel_Font = _ParametersLabel_Font;
	@MireMexInternalCodegenAPI
	protected final static Font _VariablesLabel_Font = _ParametersLabel_Font;
	
	
	@MireMexInternalCodegenAPI
	protected static final int _ParametersLabel = 1;
	@MireMexInternalCodegenAPI
	protected static final int _FunctionsLabel = _ParametersLabel+1;
	@MireMexInternalCodegenAPI
	protected static final int _VariablesLabel = _FunctionsLabel+1;
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = _VariablesLabel + 1;
	
	protected ShapeText ParametersLabel;
	protected ShapeText FunctionsLabel;
	protected ShapeText VariablesLabel;
	/**
	 * The agent's own single level, which holds the three hidden labels and is the only element of
	 * its top-level presentation.
	 */
	protected Level level = new Level( this, "level", SHAPE_DRAW_2D3D, 0.0, true, true );
	private Level[] levels = new Level[]{level};
	
	public Level[] getLevels(){
		return this.levels;
	}
	@MireMexInternalCodegenAPI
	private void addLevelElements(){
		this.level.addAll(new LevelElement[]{ParametersLabel, FunctionsLabel, VariablesLabel});
	}
	
	/**
	 * Labels are created hidden at fixed positions; they have to exist before addLevelElements
	 * puts them into the level.
	 */
	@MireMexInternalCodegenAPI
	private void createLabels(){
		ParametersLabel = new ShapeText( SHAPE_DRAW_2D, false, 70.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT );
		ParametersLabel.setVisible(false);
		FunctionsLabel = new ShapeText( SHAPE_DRAW_2D, false, 670.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT );
		FunctionsLabel.setVisible(false);
		VariablesLabel = new ShapeText( SHAPE_DRAW_2D, false, 370.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT );
		VariablesLabel.setVisible(false);
	}
	@MireMexInternalCodegenAPI
	private void initBeforeLevels(){
	}
	@MireMexInternalCodegenAPI
	private void finishCreate(){
	}
	
	
	protected ShapeTopLevelPresentationGroup presentation;
	
	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape(){
		return presentation;
	}
	
	protected ShapeModelElementsGroup icon;
	
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape(){
		return icon;
	}
	
	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = 2894127618971382650L;
	
	/**
	 * Creates the labels first so they exist when doCreate adds them to the level.
	 */
	public PedLevelGridAnimator_xjal( Engine engine, Agent owner, AgentList<? extends PedLevelGridAnimator_xjal> population ) {
		super( engine, owner, population );
		createLabels();
		initDefaults();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initOwnerDefaults();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initDefaults();
	}
	
	@MireMexInternalCodegenAPI
	private void initDefaults() {
		initOwnerDefaults();
	}
	
	@MireMexInternalCodegenAPI
	private void initOwnerDefaults() {
	}
	
	public PedLevelGridAnimator_xjal(){
		createLabels();
	}
	
	/**
	 * Stores the manager directly, so no change hook fires for this initial value.
	 */
	public PedLevelGridAnimator_xjal( PedLevelGridManager_xjal _gridManager ){
		createLabels();
		markParametersAreSet();
		this.gridManager = _gridManager;
	}
	
	/**
	 * Order matters: the labels are added to the level before level.initialize, and the
	 * presentation group wrapping the level is built only afterwards.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		initPlainVariables();
		initBeforeLevels();
		addLevelElements();
		level.initialize();
		presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {
			level
		});
		
		icon = new ShapeModelElementsGroup(this, ((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedLevelGridAnimator_xjal.icon", "modelElementDescriptors")) , new Object[] {
		});
		icon.setIconOffsets(0.0,0.0);
		
		setupInitialConditions_xjal(PedLevelGridAnimator_xjal.class);
		finishCreate();
	}
	
	
	
	
	/**
	 * Sets a speed of 1/60 m/s only when the extension implements both spatial interfaces and the
	 * agent's current spatial-metrics extension is not a space-type one.
	 */
	@MireMexInternalCodegenAPI
	public void setupExt_xjal( AgentExtension ext ) {
		if ( ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !( tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType ) )
		{
			ExtAgentWithSpatialMetrics spaceExt = (ExtAgentWithSpatialMetrics) ext;
			spaceExt.setSpeed(1.0/60.0, MPS);
		}
		
	}
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void doStart(){
		super.doStart();
		
		
	}
	
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}
	
	@MireMexInternalCodegenAPI
	private void initPlainVariables(){
	}
	
	
	/**
	 * Returns the owner when it is a grid manager, and null for any other owner or none.
	 */
	public PedLevelGridManager_xjal get_PedLevelGridManager_xjal() {
		Agent owner = this.getOwner();
		if (owner instanceof PedLevelGridManager_xjal) {
			return (PedLevelGridManager_xjal) owner;
		}
		return null;
	}
	
	/**
	 * Reaches the level through the owning grid manager; null when there is no such owner or it
	 * reports no level.
	 */
	public PedLevel_xjal get_PedLevel_xjal() {
	    PedLevelGridManager_xjal grandOwner = get_PedLevelGridManager_xjal();
	    if (grandOwner != null) {
	        PedLevel_xjal result = grandOwner.get_PedLevel_xjal();
	        if (result != null) {
	            return result;
	        }
	    }
	    return null;
	}
	
	/**
	 * Same lookup for settings, going through the owning grid manager and returning null if either
	 * step yields nothing.
	 */
	public PedSettings get_PedSettings() {
	    PedLevelGridManager_xjal grandOwner = get_PedLevelGridManager_xjal();
	    if (grandOwner != null) {
	        PedSettings result = grandOwner.get_PedSettings();
	        if (result != null) {
	            return result;
	        }
	    }
	    return null;
	}
	
	
	@Override
	public AgentList<? extends PedLevelGridAnimator_xjal> getPopulation(){
		return super.getPopulation();
	}
	
	@Override
	public List<? extends PedLevelGridAnimator_xjal> agentsInRange( double r ){
		return super.agentsInRange( r );
	}
	
	/**
	 * Returns false for every logging type, so this agent never logs to the database.
	 */
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB( LoggingType logType ) {
		return false;
	}
}
