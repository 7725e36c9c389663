/*
 * Marks where cars leave the road: cars arriving at the in port are passed to an embedded Sink.
 * Each arrival first runs the overridable onEnter hook and then removes the car from its road
 * network. The constructor creates the sink, the extra level and the counter shapes. doCreate
 * groups those shapes into the presentation, embeds the sink and maps in onto the sink's input. A
 * click on the counter oval toggles the counters, and the label shows how many cars have entered.
 * doStart, doFinish and onDestroy forward each lifecycle step to the sink.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Sink;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A road object representing the place where cars leave the road.
 * This road object has one input port and serves only to dispose of the cars that have reached the end of their way.
 *
 */
public class CarDispose<T extends Agent> extends CarBlock_xjal {
	
	/**
	 * Separate from the parent's map because descriptors are built per class.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors;

    /*
     * 
     * Static initializer to create element descriptors
     * 
     */
    
    static {
        elementDescriptors = createElementDescriptors(CarDispose.class);
    }
        
    @Override
    @MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }
    
    @MireMexInternalCodegenAPI
	protected static final int FIRST_INDEX2 = 0;
    @MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", 0, 10);
    protected static final Color counterColor = new Color(-11513776, true);
    @MireMexInternalCodegenAPI
	protected static final int THIRD_INDEX = 2;
    @MireMexInternalCodegenAPI
	protected static final int FOURTH_INDEX = 3;
    @MireMexInternalCodegenAPI
	protected static final int FIFTH_INDEX = 4;
    @MireMexInternalCodegenAPI
	protected static final int SIXTH_INDEX = 5;
    @MireMexInternalCodegenAPI
	protected static final int SEVENTH_INDEX = 6;
    @MireMexInternalCodegenAPI
	protected static final int EIGHTH_INDEX = 7;
    @MireMexInternalCodegenAPI
	protected static final int NINTH_INDEX = 8;
    
    
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}
	

	/**
	 * Created in initDisposeStructure, and the only embedded agent this block adds to
	 * getEmbeddedObjects.
	 */
	@MireMexInternalAPI
	public Sink<T> sink;
	
	// Shapes
	protected ShapeText label;
	protected ShapeGroup counterGroup;
	protected ShapeOval counterOval;
	protected ShapeLine crossLineA;
	protected ShapeLine crossLineB;
	protected ShapeGroup crossGroup;
	
	/**
	 * Compares by identity, so only this block's own sink is reported as "sink".
	 */
	@Override
	public String getNameOf( Agent item ) {
		if( item == sink ) {
			return "sink";
		}
		return super.getNameOf( item );
	}

	/*
	 *
	 * Levels
	 *
	 */

	protected Level level1;
    /**
     * Holds the parent's levels followed by level1, built in initLevels.
     */
    private Level[] levels2;
	
	@Override
	public AgentAnimationSettings getAnimationSettingsOf( Agent item ) {
		return super.getAnimationSettingsOf( item );
	}
	
	@Override
	public String getNameOf( AgentList<?> item ) {
		return super.getNameOf( item );
	}
	
	@Override
	public AgentAnimationSettings getAnimationSettingsOf( AgentList<?> item ) {
		return super.getAnimationSettingsOf( item );
	}
	
	/*
	 * 
	 * Agents 
	 * 
	 */
	
	protected Sink<T> createSink() {
		return new Sink<T>(getEngine(), this, null){
			
			@MireMexInternalCodegenAPI
            public boolean isLoggingToDB( LoggingType what ) 
	        {
	            return false;
	        }			
			

			@Override
			public void onEnter(T agent) {
				CarDispose.this.onSinkEnter(this, agent);
			}
		};
	}
	
	/**
    * This method is called each time an agent enters the sink of this block.
    * @param agent entering agent
    */
    public void onEnter(T agent) {
        CarDispose self = this;
    }
	
	/**
	 * Called from doCreate with a null dataset.
	 */
	private void configureSink(Sink<T> agent, TableInput dataset) {
	    
        
	}
	
	@MireMexInternalCodegenAPI
	private void configureSinkDb(Sink<T> agent, TableInput dataset) {
		
	}
	
	/**
	 * Calls the user hook first, so the car is still on its road network inside onEnter. Only
	 * after that does it remove the car, reached through its car extension.
	 */
	private void onSinkEnter(Sink<T> flowchartBlock, T agent) {
		onEnter(agent);
		CarExtensions.getCarExtension(agent).getCar().removeFromNetwork();
	}
	
	/*
	 * 
	 * Ports 
	 * 
	 */
	
	/**
	 * Input port, the location where new road users arrive to the car dispose.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	
	
	/**
	 * Runs after the parent constructor has built level, so initLevels can append level1 to the
	 * parent's levels.
	 */
	public CarDispose(Engine engine, Agent owner, AgentList<? extends CarDispose> population) {
		super(engine, owner, (AgentList)population);
		initDisposeStructure();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initDisposeOwnerState();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initDisposeStructure();
	}
	
	/**
	 * The sink comes first, then initLevels, which also creates the label, oval and cross lines
	 * that createShapeGroups in doCreate will group.
	 */
	@MireMexInternalCodegenAPI
	private void initDisposeStructure() {
		sink = createSink();
		
		initLevels();
        
        initDisposeOwnerState();
	}
	
	@MireMexInternalCodegenAPI
	private void initDisposeOwnerState() {
	}
	
	/**
	 * The label and oval recompute their properties on every refresh. A click on the oval reaches
	 * onShapeClick with number 4.
	 */
	@MireMexInternalCodegenAPI
	private void createShapes() {
	    label = new ShapeText(SHAPE_DRAW_2D,true,  14.0, -5.0,  0.0,  0.0,  UtilitiesColor.blue, "0", labelFont, ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                CarDispose.this.updateLabel(this);
                super.updateDynamicProperties();
            }
        };
        counterOval = new ShapeOval(SHAPE_DRAW_2D,true,  210, -210,  0.0,  0.0,  null, counterColor, 12.0, 12.0, 10, 1, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                CarDispose.this.updateCounterOval(this);
                super.updateDynamicProperties();
            }
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(double screenX, double screenY) {
                return CarDispose.this.onShapeClick(4, 0, screenX, screenY);
            }
        };
        
        crossLineA = new ShapeLine(SHAPE_DRAW_2D,true,  -6.0, -6.0,  0.0,  UtilitiesColor.white,  10.0, 10.0,  0.0, 2.0,  0.0,  LINE_STYLE_SOLID);
        crossLineB = new ShapeLine(SHAPE_DRAW_2D,true,  -6.0,  4.0,  0.0,  UtilitiesColor.white,  10.0, -10.0,  0.0, 2.0,  0.0,  LINE_STYLE_SOLID);
    }
	
    /**
     * Resets the position on each refresh, replacing the initial (14, -5), and shows the number of
     * cars counted at in.
     */
    private void updateLabel(ShapeText shape) {
        shape.setX( -1.0 );
        shape.setY( 0.0 );
        shape.setText( in.count() );
    }
    
    /**
     * Makes the label group visible only while counters are turned on.
     */
    private void updateCounterGroup(ShapeGroup shape) {
        shape.setVisible( isCountersVisible() );
    }
    
    /**
     * The color depends only on whether at least one car has arrived, so it switches once, at the
     * first arrival.
     */
    private void updateCounterOval(ShapeOval shape) {
        shape.setFillColor( RoadStyle.markingColor( in.count() > 0 ) );
    }
    
    
	/**
	 * Relies on createShapes having run, because both groups take the label and cross lines as
	 * members. A click on counterGroup reaches onShapeClick with number 3.
	 */
	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
        
		counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D,true, 200.0, -210.0,  0.0,  0.0,  
		    label ) {
            @Override
            public void updateDynamicProperties() {
                CarDispose.this.updateCounterGroup(this);
                super.updateDynamicProperties();
            }
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(double screenX, double screenY) {
                return CarDispose.this.onShapeClick(3, 0, screenX, screenY);
            }
        };
        crossGroup = new ShapeGroup(this, SHAPE_DRAW_2D,true, 211.0, -209.0,  0.0,  0.0,  
		    crossLineA, 
		    crossLineB );
    }
	
    /**
     * Number 3, the counter group, always hides the counters, while number 4, the oval, toggles
     * them. Both return false, and any other number goes to the parent class.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick( int shapeNum, int identifier, double screenX, double screenY ) {
    	switch (shapeNum) {
    	case 3: {
    	    ShapeGroup self = counterGroup;
    	    setCountersVisible( false );
    	    return false;
    	}
    	case 4: {
    	    ShapeOval self = counterOval;
    	    setCountersVisible( !isCountersVisible() );
    	    return false;
    	}
    	default: 
    		return super.onShapeClick( shapeNum, identifier, screenX, screenY); 
    	}
    }
    
	@MireMexInternalCodegenAPI
	private void finishCreate() {
	}
	
	/**
	 * Calls super.getLevels() explicitly because the override below would return levels2, which is
	 * still null at this point.
	 */
	private void initLevels() {
        level1 = new Level(this, "level1", SHAPE_DRAW_2D3D , 0, true, true);
		levels2 = UtilitiesArray.concatenateArrays(
			super.getLevels(),
						new Level[] {level1}
		);
		createShapes();
	}
	
    @Override
    public Level[] getLevels() {
        return levels2;
    }
    
    // Empty constructor
    public CarDispose() { super(); }
	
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
	
	
    @MireMexInternalCodegenAPI
	private void fillLevel1() {
    	level1.addAll();
	}
	
	/*
	 * 
	 * Presentation
	 * 
	 */
	
	@Override
	@MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
		return super.getPresentationShape();
	}
	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return super.getModelElementsShape();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf( Port<?, ?> port ) {
		if( port == in ) {
			return "in";
		}
		return super.getNameOf( port );
	}
    
	@MireMexInternalCodegenAPI
	private void prepareShapes() {
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		
		resetPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void resetPlainVariables() {
	    
	}
	
	/**
	 * The base doCreate has already built the presentation and model-elements groups, and they are
	 * re-initialized here with level1 and the counter shapes. The sink must be created as embedded
	 * before in is mapped onto sink.in, so that cars entering in reach the sink.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
        super.doCreate();
        
        prepareShapes();
        resetPlainVariables();
        
        createShapeGroups();
		fillLevel1();
        
        //presentation
        level1.initialize();
        presentationShape.initialize_xjal( false, false, 
			new Object[] {level1} );
			
		prepareShapes();
		modelElementsShape.initialize_xjal( (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.CarDispose.icon", "modelElementDescriptors"), true, true, 
                new Object[] {counterGroup, counterOval, crossGroup} );
		// Matches the counter group's position at (200, -210).
		modelElementsShape.setIconOffsets( 200.0, -210.0);
		
		configureSink(sink, null);
        configureSinkDb(sink, null);
        sink.createAsEmbedded();
        
        // connect mapped enter port
        in.map((Port) sink.in);
        
		setupInitialConditions_xjal(CarDispose.class);
        finishCreate();
	}
    
	/**
	 * Starts the embedded sink only after the base start has completed.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		
		sink.startAsEmbedded();
	}
	
	/**
	 * Replaces a null list from the parent with a new one and always appends the sink.
	 */
	@Override
	public List<Object> getEmbeddedObjects() {
        List<Object> localEmbeddedObjects = super.getEmbeddedObjects();
        if (localEmbeddedObjects == null) {
        	localEmbeddedObjects = new LinkedList<Object>();
        }

        localEmbeddedObjects.add(sink);
        return localEmbeddedObjects;
    }
    
    
    /**
     * Returns the population of agents of the same type as this agent that are located in the same parent population, i.e the one this agent has been created in.
     * 
     * @return the population of agents of the same type as this agent that are located in the same parent population.
     */
    @Override
    public AgentList<? extends CarDispose> getPopulation() {
        return (AgentList<? extends CarDispose>) super.getPopulation();
    }

    /**
     * Returns the list of agents of the same type as this agent that are located inside the neighborhood of the given radius.
     * Only the current agent population will be examined, that is the one this agent has been created in.
     * Use <code>findAgentsInRange(double radius, PopulationIdentifier<?>... populations)</code> to iterate through multiple populations.
     * 
     * @param radius neighborhood, distance to this agent
     * @return the list of agents of the same type as this agent that are located inside the neighborhood of the given radius.
     */
    @Override
    public List<? extends CarDispose> agentsInRange(double radius) {
        return (List<? extends CarDispose>) super.agentsInRange(radius);
    }
    
    
    
    /**
     * Returns the total number of cars that have exited at the sink.
     * 
     * @return the count of cars that have exited at the sink
     */
    public long count() {
    	// Counts entries through the sink's own input port, not through the mapped in port that
    	// the label reads.
    	return sink.in.count();
    }
    
    
    /**
     * Produces the full name, ": CarDispose", a newline and "Cars exited: " followed by the
     * formatted sink count, for example five cars gives "...: CarDispose\nCars exited: 5".
     */
    @Override
    public String toString() {
        
        StringBuffer buf = new StringBuffer();
        buf.append( getFullName() );
        buf.append( ": " );
        buf.append( "CarDispose" );
        buf.append( "\n" );
       
		buf.append( "Cars exited: " );
		buf.append( format( sink.in.count() ) );
        
        return buf.toString();
    }
	
	/**
	 * Destroys the port and the sink before the parent removes owned network descriptors and
	 * deregisters the block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		in.onDestroy();  
		sink.onDestroy();  
		super.onDestroy();
	}

	/**
	 * Finishes the base block first, then the sink.
	 */
	@Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        sink.doFinish();
    }
}
