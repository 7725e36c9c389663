/*
 * Keeps a uniform grid of cells over one pedestrian level so that queries about nearby agents,
 * obstacles and density scan a few cells instead of every agent. initGrid reads the level
 * geometry's bounds and obstacles, builds a PedGrid, links each obstacle to the cells its line
 * crosses, and then layers a DensityGrid on the finished grid. Agents enter and leave through
 * addPed and removePed, which update both the local set and the grid, and updatePed or
 * updateAllPeds reallocate them. Lookups turn a coordinate or agent into a GridCell and return
 * reusable iterators, throwing RuntimeException when the point lies outside every cell. The grid
 * fields stay null until initGrid runs, so every grid call depends on it being called first, after
 * level, cellSize, offset and neighourOffset are set.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.UtilitiesColor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class PedLevelGridManager_xjal extends Agent {
    /**
     * Level whose geometry initGrid reads for bounds and obstacles. It defaults to null and is
     * separate from the owner that get_PedLevel_xjal returns, so it must be assigned before
     * initGrid.
     */
    public PedLevel_xjal level;

    /**
     * Passed to PedGrid as the cell size, with a default of 0.5. This class reads it only in
     * initGrid, so changing it afterwards does not resize a grid that is already built.
     */
    public double cellSize;

    /**
     * Passed to PedGrid as the last constructor argument, with a default of 2. This class reads it
     * only in initGrid.
     */
    public int neighourOffset;

    /**
     * Passed to PedGrid just before neighourOffset, with a default of 4. This class reads it only
     * in initGrid.
     */
    public int offset;

    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    /**
     * Null until initGrid runs. Every add, remove, update and lookup below dereferences it.
     */
    private PedGrid grid;

    /**
     * Built by initGrid after the obstacles are linked, so it sees a complete grid. Null before
     * initGrid.
     */
    private DensityGrid densityGrid;

    /**
     * Agents currently registered in the grid.
     */
    @MireMexCustomSerialization
    private transient LinkedHashSet<Agent> peds = new LinkedHashSet<>();

    @com.miremex.engine.MireMexInternalCodegenAPI
    private static java.util.Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors = createElementDescriptors(PedLevelGridManager_xjal.class);

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0
            ;
    /**
     * Created by each engine constructor and again by instantiateBaseStructure_xjal, bound and
     * configured in doCreate, started in doStart, and finished and destroyed together with this
     * agent.
     */
    public PedLevelGridAnimator_xjal animator_xjal;

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final java.awt.Font _ParametersLabel_Font = new java.awt.Font(java.awt.Font.
                SANS_SERIF, java.awt.Font.BOLD, (int)(24/1.5));

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final java.awt.Font _FunctionsLabel_Font = _ParametersLabel_Font;

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final java.awt.Font _VariablesLabel_Font = _ParametersLabel_Font;


    /**
     * Shape ids 1 to 3 belong to the three labels, and _SHAPE_NEXT_ID_xjal holds the next free id,
     * 4.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int _ParametersLabel = 1;


    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int _FunctionsLabel = 2;


    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int _VariablesLabel = 3;


    @com.miremex.engine.MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 4
            ;

    /**
     * Created hidden by createLabels and added to labelLayer in doCreate.
     */
    protected ShapeText ParametersLabel;
    protected ShapeText FunctionsLabel;
    protected ShapeText VariablesLabel;

    @com.miremex.engine.MireMexInternalCodegenAPI
    private static final long serialVersionUID = -9076299596235709733L;

    @com.miremex.engine.MireMexInternalCodegenAPI
        public PedLevel_xjal _level_DefaultValue_xjal() {
   return null;}
  
    /**
     * The reference comparison returns early, so the hook and onChange fire only when a different
     * level object is assigned. The hook receives the previous value.
     */
    public void set_level( PedLevel_xjal level ) {
        if ( level == this.level )
            return;
        PedLevel_xjal oldLevel = this.level;
        this.level = level;
        onChange_level_xjal( oldLevel );
        onChange();
    }
  

    /**
     * Fires the change hook without assigning anything, passing the current level in the old-value
     * slot.
     */
    protected void onChange_level() {
        onChange_level_xjal( level );
    }
  

    /**
     * Empty hook that subclasses can override to react to level changes.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void onChange_level_xjal( PedLevel_xjal oldLevel ) {
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
        public double _cellSize_DefaultValue_xjal() {
   return 0.5;}
  
    /**
     * Because the check uses ==, assigning NaN when the field already holds NaN still fires the
     * hook, since NaN never equals itself.
     */
    public void set_cellSize( double cellSize ) {
        if ( cellSize == this.cellSize )
            return;
        double oldCellSize = this.cellSize;
        this.cellSize = cellSize;
        onChange_cellSize_xjal( oldCellSize );
        onChange();
    }
  

    protected void onChange_cellSize() {
        onChange_cellSize_xjal( cellSize );
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void onChange_cellSize_xjal( double oldValue ) {
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
        public int _neighourOffset_DefaultValue_xjal() {
   return 2;}
  
    public void set_neighourOffset( int neighourOffset ) {
        if ( neighourOffset == this.neighourOffset )
            return;
        int oldNeighourOffset = this.neighourOffset;
        this.neighourOffset = neighourOffset;
        onChange_neighourOffset_xjal( oldNeighourOffset );
        onChange();
    }
  

    protected void onChange_neighourOffset() {
        onChange_neighourOffset_xjal( neighourOffset );
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void onChange_neighourOffset_xjal( int oldValue ) {
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
        public int _offset_DefaultValue_xjal() {
   return 4;}
  
    public void set_offset( int offset ) {
        if ( offset == this.offset )
            return;
        int oldOffset = this.offset;
        this.offset = offset;
        onChange_offset_xjal( oldOffset );
        onChange();
    }
  

    protected void onChange_offset() {
        onChange_offset_xjal( offset );
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    protected void onChange_offset_xjal( int oldValue ) {
    }
  

    @Override
    public void setParametersToDefaultValues() {
        // Assigns the fields directly instead of calling the setters, so no change hooks and no
        // onChange run here.
        super.setParametersToDefaultValues();
    level = _level_DefaultValue_xjal(); cellSize = _cellSize_DefaultValue_xjal(); neighourOffset = _neighourOffset_DefaultValue_xjal(); offset = _offset_DefaultValue_xjal(); 
    }
  

    @Override
    public boolean setParameter( java.lang.String parameterName, Object parameterValue, boolean callSetter ) {
    // callSetter chooses between the setter path, which runs hooks and onChange, and a plain field
    // write. Numeric values may be any Number: an Integer 1 for cellSize becomes 1.0, and a Double
    // 2.7 for offset becomes 2 through intValue. A non-Number value throws ClassCastException, and
    // a null numeric value throws NullPointerException. Unknown names go to the superclass.
    switch ( parameterName ) {
            case "level":
                if ( callSetter )
                    set_level(  (PedLevel_xjal) parameterValue  );
                else
                    this.level =  (PedLevel_xjal) (parameterValue) ;
                return true;
            case "cellSize":
                if ( callSetter )
                    set_cellSize(  ((Number)parameterValue).doubleValue()  );
                else
                    this.cellSize =  ((Number)(parameterValue)).doubleValue() ;
                return true;
            case "neighourOffset":
                if ( callSetter )
                    set_neighourOffset(  ((Number)parameterValue).intValue()  );
                else
                    this.neighourOffset =  ((Number)(parameterValue)).intValue() ;
                return true;
            case "offset":
                if ( callSetter )
                    set_offset(  ((Number)parameterValue).intValue()  );
                else
                    this.offset =  ((Number)(parameterValue)).intValue() ;
                return true;
                default: return super.setParameter(parameterName, parameterValue, callSetter);
        }
    }
  
    
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getParameter(String parameterName) {
            // Primitive fields are boxed and then cast unchecked, so asking for the wrong T fails
            // with ClassCastException at the caller's assignment, not inside this method.
            switch ( parameterName ) {
            case "level":
                return (T)(Object)level;
            case "cellSize":
                return (T)(Double)(cellSize);
            case "neighourOffset":
                return (T)(Integer)(neighourOffset);
            case "offset":
                return (T)(Integer)(offset);
                default: return super.getParameter(parameterName);
            }
        }
  

    @Override
    public String[] getParameterNames() {
        // Builds the list once from the superclass names followed by the four parameters of this
        // class. Later calls on any instance return the same array.
        String[] result = parameterNames;
        if ( result == null ) {
            final java.util.List<String> paramList = new java.util.ArrayList<String>(java.util.Arrays.asList(super.getParameterNames()));
            paramList.add("level");
            paramList.add("cellSize");
            paramList.add("neighourOffset");
            paramList.add("offset");
            parameterNames = result = paramList.toArray(new String[paramList.size()]);
        }
        return result;
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    public java.util.Map<java.lang.String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors()
    {
        return elementDescriptors;
    }
  

    @Override
    public java.lang.String getNameOf( com.miremex.engine.Agent nestedAgent ) {
        // The reference comparison only recognises the animator instance currently held in
        // animator_xjal.
        if ( nestedAgent == animator_xjal )
            return "animator_xjal";
        return super.getNameOf( nestedAgent );
    }
  

    @Override
    public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf( com.miremex.engine.Agent nestedAgent  ) {
        return  super.getAnimationSettingsOf( nestedAgent );
    }
  

    @Override
    public java.lang.String getNameOf( com.miremex.engine.AgentList<?> nestedAgentList ) {
        return super.getNameOf( nestedAgentList );
    }
  

    @Override
    public com.miremex.engine.presentation.AgentAnimationSettings getAnimationSettingsOf( com.miremex.engine.AgentList<?> listOfAgents  ) {
        return  super.getAnimationSettingsOf( listOfAgents );
    }
  

    protected PedLevelGridAnimator_xjal instantiate_animator_xjal_xjal() {
        // The anonymous subclass switches off database logging for the animator. It is created
        // with this agent as owner and no population.
        return new PedLevelGridAnimator_xjal( getEngine(), this, null ) {
            @com.miremex.engine.MireMexInternalCodegenAPI private static final long serialVersionUID = -9076299582282123317L;

            @Override
            @com.miremex.engine.MireMexInternalCodegenAPI
            public boolean isLoggingToDB( com.miremex.engine.database.LoggingType logType )
            {
                return false;
            }
        };
    }
  

        /**
         * Binds animator to manager.
         */
        private void bindAnimatorToManager( PedLevelGridAnimator_xjal animator, com.miremex.engine.database.TableInput parentInput ) {
            // Gives the animator its back-reference to this manager. doCreate calls it before
            // createAsEmbedded, so the animator can use the reference from the moment it is
            // created.
            animator.gridManager = this;
        }
        
@com.miremex.engine.MireMexInternalCodegenAPI
private void setAnimatorSpeed( PedLevelGridAnimator_xjal animator, com.miremex.engine.database.TableInput parentInput )
 {
    // Called from doCreate right after binding, before the animator is created as embedded.
    animator.setSpeed(  10.0, MPS  );
}

    //Adds agent to store
    protected void addPed( Agent ped ) {
        // Registers the agent in both the local set and the grid. Requires initGrid to have run,
        // because otherwise grid is null and the call throws NullPointerException.
        peds.add( ped );
        grid.addPed( ped );
    }

    //Remove agent from store
    protected void removePed( Agent ped ) {
        // Removing an agent that is not registered leaves the set unchanged. The call is still
        // forwarded to the grid.
        peds.remove( ped );
        grid.removePed( ped );
    }

    //Update allocation of agent
    protected void updatePed( Agent ped ) {
        // Touches only the grid and not peds, so it also accepts agents that were never added
        // through addPed.
        grid.updatePed( ped );
    }

    //Update all agents from store
    protected void updateAllPeds() {
        // updatePed does not modify peds, so iterating the set here cannot trigger
        // ConcurrentModificationException.
        for ( Agent p : peds ) {
            updatePed( p );
        }
    }

    void initGrid() {
        // The grid covers exactly the geometry's bounding box, so any point outside it has no cell
        // and makes the lookups below throw.
        GridBounds bounds = level.getGeometry().getBounds();
        // Argument order is min x, min y, max x, max y, then cellSize, offset and neighourOffset.
        grid = new PedGrid( bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), cellSize, offset, neighourOffset );

        // Add obstacles into grid
        for ( Obstacle2 obstacle : level.getGeometry().getObstacles() ) {
            // Split obstacle to grid cells
            for ( GridCell cell : grid.getCells( obstacle.getLine().getPoint( 0 ).getX(), obstacle.getLine().getPoint( 0 ).getY(), obstacle.getLine().getPoint( 1 ).getX(), obstacle.getLine().getPoint( 1 ).getY() ) ) {
                // Link obstacle to grid matrix cell
                cell.addObstacle( obstacle );
            }
        }

        // Created last so that it wraps a grid that already holds its obstacles.
        densityGrid = new DensityGrid( grid, 2, true );
    }

    //Get iterator of neighbour peds for specific position
    protected PedIterator getNeighourPeds( Coordinate pos ) {
        // Unpacks the coordinate and delegates to the (x, y) overload.
        return getNeighourPeds( pos.getX(), pos.getY() );
    }

    //Get iterator of neighbour peds for specific position
    protected PedIterator getNeighourPeds( double xPos, double yPos ) {
        // A null cell means the point lies outside the grid. The message carries both coordinates,
        // for example "Not found grid cell {-1.0, 3.5}".
        GridCell cell = grid.getCell( xPos, yPos );
        if ( cell == null ) {
            throw new RuntimeException( String.format( "Not found grid cell {%s, %s}", xPos, yPos ) );
        }
        // Allocates a new iterator on every call. The overload that takes an existing PedIterator
        // reuses one instead.
        return new PedIterator( cell );
    }

    //Get iterator of neighbour obstacles for specific position
    protected Iterator<Obstacle2> getNeighourObstacles( Coordinate pos ) {
        // Unpacks the coordinate and delegates to the (x, y) overload.
        return getNeighourObstacles( pos.getX(), pos.getY() );
    }

    //Get iterator of neighbour obstacles for specific position
    protected Iterator<Obstacle2> getNeighourObstacles( double xPos, double yPos ) {
        GridCell cell = grid.getCell( xPos, yPos );
        if ( cell == null ) {
            throw new RuntimeException( String.format( "Not found grid cell {%s, %s}", xPos, yPos ) );
        }
        // Unlike PedIterator, this iterator covers only the obstacles linked to this single cell
        // and not those of neighbouring cells.
        return new ObstacleIterator( cell );
    }

    //Gets peds density in specific coordinate
    protected double getDensity( Coordinate pos ) {
        // Unpacks the coordinate and delegates to the (x, y) overload.
        return getDensity( pos.getX(), pos.getY() );
    }

    //Gets peds density in specific coordinate
    protected double getDensity( double x, double y ) {
        // Looks the point up in the density grid rather than the pedestrian grid and throws the
        // same kind of RuntimeException when no cell is found.
        DensityCell densityCell = densityGrid.getCell( x, y );
        if ( densityCell == null ) {
            throw new RuntimeException( String.format( "Not found grid cell {%s, %s}", x, y ) );
        }
        return densityCell.getDensity();
    }

    PedGrid getGrid() {
        return grid;
    }

    DensityGrid getDensityGrid() {
        return densityGrid;
    }

    protected PedIterator getNeighourPeds( Agent ped ) {
        // Locates the cell from the agent itself. The agent's position is fetched only to build
        // the error message.
        GridCell cell = grid.getCell( ped );
        if ( cell == null ) {
            Coordinate pos = AgentPositions.getPosition( ped );
            throw new RuntimeException( String.format( "Not found grid cell %s", pos.toString() ) );
        }
        return new PedIterator( cell );
    }

    /**
     * Resets the caller's iterator instead of allocating a new one, which lets one instance serve
     * repeated queries.
     */
    protected void getNeighourPeds( Agent ped, PedIterator iterator ) {
        GridCell cell = grid.getCell( ped );
        if ( cell == null ) {
            Coordinate pos = AgentPositions.getPosition( ped );
            throw new RuntimeException( String.format( "Not found grid cell %s", pos.toString() ) );
        }
        iterator.reset( cell );
    }

    void setDensityEnabled( boolean enable ) {
        // Requires initGrid first, because densityGrid is null until then.
        densityGrid.setEnabled( enable );
    }

    //Reset iterator to neighbour obstacles of specific position
    protected void getNeighourObstacles( Coordinate pos, ObstacleIterator iterator ) {
        // Uses the grid's Coordinate lookup and resets the caller's iterator instead of creating
        // one.
        GridCell cell = grid.getCell( pos );
        if ( cell == null ) {
            throw new RuntimeException( String.format( "Not found grid cell %s", pos.toString() ) );
        }
        iterator.reset( cell );
    }

    //Inserts obstacle to grid
    protected void addObstacle( Obstacle2 obstacle ) {
        // Split obstacle to grid cells
        for ( GridCell cell : grid.getCells( obstacle.getLine().getPoint( 0 ).getX(), obstacle.getLine().getPoint( 0 ).getY(), obstacle.getLine().getPoint( 1 ).getX(), obstacle.getLine().getPoint( 1 ).getY() ) ) {
            // Link obstacle to grid matrix cell
            cell.addObstacle( obstacle );
        }
    }

    //Removes obstacle from grid
    protected void removeObstacle( Obstacle2 obstacle ) {
        // Finds the cells from the obstacle's current endpoints. If the line moved since
        // addObstacle, the cells recomputed here can differ and the old cells keep their link.
        for ( GridCell cell : grid.getCells( obstacle.getLine().getPoint( 0 ).getX(), obstacle.getLine().getPoint( 0 ).getY(), obstacle.getLine().getPoint( 1 ).getX(), obstacle.getLine().getPoint( 1 ).getY() ) ) {
            // Unlink obstacle from grid matrix cell
            cell.removeObstacle( obstacle );
        }
    }

    PedLevelGridAnimator_xjal getAnimator() {
        return animator_xjal;
    }

    /**
     * Checks the first point before the second, so when both are outside the grid the exception
     * names the first. Only when both points have cells does the grid decide connectivity.
     */
    boolean isConnected( double x1, double y1, double x2, double y2 ) {
        GridCell cell1 = grid.getCell( x1, y1 );
        if ( cell1 == null ) {
            throw new RuntimeException( String.format( "Not found grid cell {%s, %s}", x1, y1 ) );
        }
        GridCell cell2 = grid.getCell( x2, y2 );
        if ( cell2 == null ) {
            throw new RuntimeException( String.format( "Not found grid cell {%s, %s}", x2, y2 ) );
        }
        return grid.isConnected( x1, y1, x2, y2 );
    }

// presentation
    @com.miremex.engine.MireMexInternalCodegenAPI
        public boolean isPublicPresentationDefined() {
            // Reports that no public presentation is defined for this agent.
            return false;
        }


    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }


    @com.miremex.engine.MireMexInternalCodegenAPI
    private void addLabelsToLayer() {
        // doCreate calls this before labelLayer.initialize, so the labels are in the layer when it
        // initialises.
        labelLayer.addAll(new LevelElement[] {ParametersLabel, FunctionsLabel, VariablesLabel});
    }

    /**
     * Declared before levels, whose initializer reads it. Moving levels above this line would put
     * null into that array.
     */
    protected com.miremex.engine.markup.Level labelLayer = new com.miremex.engine.markup.Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0, true, true);
    protected com.miremex.engine.presentation.ShapeTopLevelPresentationGroup presentation;
    protected com.miremex.engine.presentation.ShapeModelElementsGroup icon;

    public com.miremex.engine.markup.Level[] getLevels() {
        return levels;
    }
    private com.miremex.engine.markup.Level[] levels = {labelLayer};


    /**
     * All three labels share y = 60 at x = 70, 670 and 370, and each is hidden right after
     * creation. Every constructor calls this method.
     */
    @com.miremex.engine.MireMexInternalCodegenAPI
    private void createLabels() {
        // Text shape
        ParametersLabel = new com.miremex.engine.presentation.ShapeText(
        SHAPE_DRAW_2D, false, 
        70.0, 60.0, 0.0, 0.0,
            UtilitiesColor.gray,
            "Parameters",
            _ParametersLabel_Font,
            ALIGNMENT_LEFT);

            ParametersLabel.setVisible(false);

        FunctionsLabel = new com.miremex.engine.presentation.ShapeText(
        SHAPE_DRAW_2D, false, 
        670.0, 60.0, 0.0, 0.0,
            UtilitiesColor.gray,
            "Functions",
            _FunctionsLabel_Font,
            ALIGNMENT_LEFT);

            FunctionsLabel.setVisible(false);

        VariablesLabel = new com.miremex.engine.presentation.ShapeText(
        SHAPE_DRAW_2D, false, 
        370.0, 60.0, 0.0, 0.0,
            UtilitiesColor.gray,
            "Variables",
            _VariablesLabel_Font,
            ALIGNMENT_LEFT);

            VariablesLabel.setVisible(false);


    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void initPresentationShapes() {
    }


    @com.miremex.engine.MireMexInternalCodegenAPI
    private void afterCreate() {
    }


    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }


    @com.miremex.engine.MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }


// end of presentation
    public PedLevelGridManager_xjal( com.miremex.engine.Engine engine, com.miremex.engine.Agent owner_xjal, com.miremex.engine.AgentList<? extends PedLevelGridManager_xjal> populationOfThisAgent )  {
        // Creates the labels and then the embedded animator, so animator_xjal is non-null once
        // this constructor returns.
        super( engine, owner_xjal, populationOfThisAgent );
        createLabels(
);


        createAnimator();

    }
  

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        refreshAnimatorOwner();
    }
  

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
    // Creates a new animator, replacing any that a constructor already made.
    createAnimator();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void createAnimator() {
            animator_xjal = instantiate_animator_xjal_xjal();
            refreshAnimatorOwner();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void refreshAnimatorOwner() {
    }
  

    /**
     * Creates only the labels. No animator exists until instantiateBaseStructure_xjal runs.
     */
    public PedLevelGridManager_xjal(
                                    )
                 {
                 createLabels();
    }

    /**
     * Marks the parameters as set and then writes the fields directly, so no change hooks fire.
     * Like the no-argument constructor, it leaves animator_xjal unset.
     */
    public PedLevelGridManager_xjal(
                                    PedLevel_xjal level, double cellSize, int neighourOffset, int offset) {
        createLabels() ;

                markParametersAreSet() ;

                this.level = level;
                this.cellSize = cellSize;
                this.neighourOffset = neighourOffset;
                this.offset = offset;
    }

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void beforePresentation() {
    }
  

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        beforePresentation();
        initPlainVariables();
        initPresentationShapes();

        addLabelsToLayer();
        labelLayer.initialize();
        presentation = new com.miremex.engine.presentation.ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, labelLayer);
        beforePresentation();
        icon = new com.miremex.engine.presentation.ShapeModelElementsGroup( this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedLevelGridManager_xjal.icon", "modelElementDescriptors" ));
        icon.setIconOffsets( 0, 0 );
                    bindAnimatorToManager( animator_xjal, null );
        setAnimatorSpeed( animator_xjal, null );
        animator_xjal.createAsEmbedded();

        setupInitialConditions_xjal(PedLevelGridManager_xjal.class);
        afterCreate();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    public void setupExt_xjal(final com.miremex.engine.AgentExtension ext )
 {
    // Sets the speed only when the extension implements both interfaces and the extension already
    // registered for spatial metrics does not also carry a space type.
    if ( ext instanceof com.miremex.engine.ExtAgentWithSpatialMetrics && ext instanceof com.miremex.engine.ExtWithSpaceType && !( tryExt( com.miremex.engine.ExtAgentWithSpatialMetrics.class ) instanceof com.miremex.engine.ExtWithSpaceType ) )
    ((com.miremex.engine.ExtAgentWithSpatialMetrics)ext).setSpeed(  1/60d  , MPS);
}
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    @Override
    public void doStart() {
        super.doStart();
    // Starts the animator after the superclass start, matching doCreate, which creates it as
    // embedded.
    animator_xjal.startAsEmbedded();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariables();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }
  

        /**
         * Derived from the owner, not from the level field, and returns null when the owner is not
         * a PedLevel_xjal.
         */
        public PedLevel_xjal get_PedLevel_xjal() {
            Agent owner = getOwner();
            if (owner instanceof PedLevel_xjal)
                return (PedLevel_xjal)owner;
            return null;
        }
        
    public PedSettings get_PedSettings() {
            // Returns null both when there is no owning level and when that level has no settings.
            PedLevel_xjal level = get_PedLevel_xjal();
            if ( level != null ) {
                PedSettings ped = level.get_PedSettings();
                if ( ped != null )
                    return ped;
            }
            return null;
        }
        
    @Override
        public List<Object> getEmbeddedObjects() {
            // Falls back to a new LinkedList when the superclass returns null, so the animator is
            // always appended to a non-null list.
            List<Object> objects = super.getEmbeddedObjects();
            objects = objects != null ? objects : new LinkedList<>();
            objects.add( animator_xjal );
            return objects;
        }
        
@Override
public com.miremex.engine.AgentList<? extends PedLevelGridManager_xjal> getPopulation() {
        return super.getPopulation();
    }
  

@Override
public java.util.List<? extends PedLevelGridManager_xjal> agentsInRange( double range ) {
        return super.agentsInRange( range);
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    public boolean isLoggingToDB(  com.miremex.engine.database.LoggingType logType  ) {
        return false;
    }
  

    @Override
    @com.miremex.engine.MireMexInternalCodegenAPI
    public void onDestroy() {
        // Destroys the animator before the superclass destroys this agent. doFinish uses the
        // opposite order.
        animator_xjal.onDestroy();
        super.onDestroy();
    }
  

    @com.miremex.engine.MireMexInternalCodegenAPI
    @Override
    public void doFinish() {
        super.doFinish();
     animator_xjal.doFinish();
    }
  

    /**
     * Recreates the transient store of agents after deserialization.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException  {
        // Only the set is recreated here. Agents registered before serialization are not restored
        // into it and have to be added again.
        in.defaultReadObject();
        peds = new LinkedHashSet<>();
    }

    /**
     * Iterator over obstacles of a grid cell
     */
    static class ObstacleIterator implements Iterator {

        private GridCell cell;
        private int index;

        /**
         * Leaves cell null, so reset must be called before hasNext is used.
         */
        protected ObstacleIterator() {
            cell = null;
            index = 0;
        }

        protected ObstacleIterator( GridCell cell ) {
            this.cell = cell;
            index = 0;
        }

        /**
         * Lets a single instance be reused across queries without allocating a new one.
         */
        protected void reset( GridCell cell ) {
            this.cell = cell;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            // Reads the list size on every call, so obstacles added to the cell during iteration
            // are still reached.
            if ( index < cell.getObstacles().size() ) {
                return true;
            } else {
                return false;
            }
        }

        public Obstacle2 nextObstacle() {
            if ( !hasNext() ) {
                throw new NoSuchElementException();
            }
            Obstacle2 obstacle = cell.getObstacles().get( index );
            index++;
            return obstacle;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextObstacle();
        }

    }

    /**
     * Iterator over agents of the neighbour cells of a grid cell
     */
    static class PedIterator implements Iterator {

        private GridCell cell;
        private int cellIndex;
        private int agentIndex;

        /**
         * Leaves cell null, so reset must be called before any other method.
         */
        protected PedIterator() {
            cell = null;
            cellIndex = -1;
            agentIndex = -1;
        }

        protected PedIterator( GridCell cell ) {
            this.cell = cell;
            cellIndex = -1;
            agentIndex = -1;
            // Positions the iterator on the first agent, so hasNext is already correct before the
            // first nextPed call.
            advance();
        }

        protected void reset( GridCell cell ) {
            this.cell = cell;
            cellIndex = -1;
            agentIndex = -1;
            advance();
        }

        // Moves to the next neighbour cell that has agents, unless the current one has more
        private void advance() {
            // Keeps the current neighbour while it still has unread agents.
            if ( hasNext() ) {
                return;
            }

            cellIndex++;
            // For example, with neighbours holding 0, 2, 0 and 1 agents, this loop first stops at
            // index 1. After two reads it moves on to index 3, and after one more read cellIndex
            // reaches 4, the array length, so agentIndex becomes -1 and three agents have been
            // returned in total.
            while ( cellIndex < cell.getNeighbours().length ) {
                if ( !cell.getNeighbours()[cellIndex].getPeds().isEmpty() ) {
                    agentIndex = 0;
                    return;
                }
                cellIndex++;
            }

            agentIndex = -1;
        }

        @Override
        public boolean hasNext() {
            // The agentIndex >= 0 test runs first, so the neighbour array is never indexed with
            // cellIndex -1 or with the value past the end that is left after exhaustion.
            if ( agentIndex >= 0 && agentIndex < cell.getNeighbours()[cellIndex].getPeds().size() ) {
                return true;
            } else {
                return false;
            }
        }

        public Agent nextPed() {
            if ( !hasNext() ) {
                throw new NoSuchElementException();
            }
            Agent ped = cell.getNeighbours()[cellIndex].getPeds().get( agentIndex );
            // Moves to the next agent and calls advance before returning, so hasNext always
            // reflects the element that will come next.
            agentIndex++;
            advance();
            return ped;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextPed();
        }

    }

    /**
     * Iterator for grid cells agents
     */
    static class CellArrayIterator implements Iterator {
        private GridCell[] cells;
        private int cellIndex;
        private int agentIndex;

        CellArrayIterator() {
            cells = null;
            cellIndex = -1;
            agentIndex = -1;
        }

        CellArrayIterator( GridCell[] cells ) {
            this.cells = cells;
            cellIndex = -1;
            agentIndex = -1;
            // Positions the iterator on the first non-empty cell, or marks it exhausted when every
            // cell is empty or the array has length zero.
            advance();
        }

        void reset( GridCell[] cells ) {
            this.cells = cells;
            cellIndex = -1;
            agentIndex = -1;
            advance();
        }

        // Moves to the next cell that has agents, unless the current one has more
        private void advance() {
            if ( hasNext() ) {
                return;
            }

            cellIndex++;
            // Skips cells with no agents. Reaching the end of the array leaves agentIndex at -1.
            while ( cellIndex < cells.length ) {
                if ( !cells[cellIndex].getPeds().isEmpty() ) {
                    agentIndex = 0;
                    return;
                }
                cellIndex++;
            }

            agentIndex = -1;
        }

        @Override
        public boolean hasNext() {
            // The short-circuit on agentIndex keeps cells from being indexed with -1 or past its
            // end.
            if ( agentIndex >= 0 && agentIndex < cells[cellIndex].getPeds().size() ) {
                return true;
            } else {
                return false;
            }
        }

        public Agent nextPed() {
            if ( !hasNext() ) {
                throw new NoSuchElementException();
            }
            Agent ped = cells[cellIndex].getPeds().get( agentIndex );
            // Advancing right after the read keeps hasNext accurate for the following call.
            agentIndex++;
            advance();
            return ped;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return nextPed();
        }

    }
}
