/*
 * Serves as the base block for the road-traffic blocks, connecting every block under one root
 * agent to a single shared CarStartupConf. That configuration is created lazily on the root agent
 * and keyed by STARTUP_CONFIGURATION. onCreate registers the block with it, onStartup asks it to
 * initialize, and onDestroy tears down the road network descriptors this block owns before
 * deregistering. The error overrides set a flag on the outermost enclosing CarBlock_xjal. The
 * constructor builds the single drawing level, and doCreate fills it and wraps it in the top-level
 * presentation and model-elements groups.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarBlock_xjal extends FlowchartBlock {
    
    /**
     * Built once per class in the static initializer below and shared by every instance.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors;

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    static {
        elementDescriptors = createElementDescriptors(CarBlock_xjal.class);
        
    }

    static {
        // Runs once when the class loads, before any block instance is created.
        CarExtensionFactory.ensureRegistered();
    }

    /**
     * Looks up the configuration on the root agent and creates and stores it on first use. As a
     * result, every block under the same root shares one instance, and whichever block asks first
     * creates it.
     */
    CarStartupConf getStartupConf() {
        ExtRootModelAgent rootAgent = (ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class);

        CarStartupConf conf = (CarStartupConf) rootAgent.getCustomObject(RoadTrafficLibraryConstants.LibraryStage.STARTUP_CONFIGURATION);
        if (conf == null) {
            conf = new CarStartupConf();
            rootAgent.setCustomObject(RoadTrafficLibraryConstants.LibraryStage.STARTUP_CONFIGURATION, conf);
        }

        return conf;
    }

    /**
     * Follows the owner chain until an agent has no owner, whatever its type, and returns this
     * when there is no owner.
     */
    public Agent getRootAgent() {
        Agent topLevelFlowchart = this;
        while (topLevelFlowchart.getOwner() != null) {
            topLevelFlowchart = topLevelFlowchart.getOwner();
        }
        
        return topLevelFlowchart;
    }

	
	@MireMexInternalCodegenAPI
	protected static final int FIRST_INDEX = 0;
    /**
    * View area called {@code [Origin]}.
    * 
    * It can be accessed from custom code using {@code _origin_VA}.
    */
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]",  0.0,  0.0,  1000.0,  600.0);
	@MireMexInternalCodegenAPI
	protected static final int SECOND_INDEX = 1;
	
    /**
     * Registers this block in the shared configuration so that startup can see every block created
     * under the root.
     */
    public void onCreate() {
        
CarStartupConf conf = getStartupConf();
conf.addBlock(this);

    }
	
    /**
     * Every block triggers this on its own startup, so the shared configuration may be asked to
     * initialize several times; what repeated calls do is decided inside CarStartupConf.
     */
    public void onStartup() {
        
CarStartupConf conf = getStartupConf();
conf.initialize();

    }

    /**
     * Destroys only the descriptors whose owner is this exact block and leaves those of other
     * blocks in the shared map.
     */
    @Override
    public void onDestroy() {
        CarStartupConf conf = getStartupConf();

        Iterator<RoadNetworkDescriptor> itRoadNetwork = conf.roadNetworkDescriptors.values().iterator();
        while (itRoadNetwork.hasNext()) {
            RoadNetworkDescriptor descriptorToDestroy = itRoadNetwork.next();
            // Compares by identity, so a descriptor counts as owned only if its owner is this very
            // object.
            if (descriptorToDestroy.getOwner() == this) {
                descriptorToDestroy.onDestroy();
            }
        }

        super.onDestroy();
        // Deregistration happens after the base teardown, so the block is still listed in the
        // configuration while super.onDestroy runs.
        conf.removeBlock(this);
    }
    
	/**
	 * Set on the top block by the four error overrides and cleared by resetErrorFlag in doCreate
	 * and setupPlainVariables_xjal.
	 */
	private boolean hasError;
	
	@MireMexInternalCodegenAPI
	private void resetErrorFlag() {
	    
        hasError = false;
        
	}
    
    /**
     * Marks the outermost enclosing block as failed, then returns the exception built by the base
     * class for the caller to throw. The three overloads below follow the same pattern.
     */
    @Override
    public RuntimeException error(String s)
    {
        CarBlock_xjal topBlock = getTopBlock();
        topBlock.hasError = true;
        return super.error(s);
    }

    @Override
    public RuntimeException error(String message, Object... parameters)
    {
        CarBlock_xjal topBlock = getTopBlock();
        topBlock.hasError = true;
        return super.error(message, parameters);
    }
    
    @Override
    public RuntimeException errorInModel(String s)
    {
        CarBlock_xjal topBlock = getTopBlock();
        topBlock.hasError = true;
        return super.errorInModel(s);
    }

    @Override
    public RuntimeException errorInModel(String message, Object... parameters)
    {
        CarBlock_xjal topBlock = getTopBlock();
        topBlock.hasError = true;
        return super.errorInModel(message, parameters);
    }

    /**
     * Climbs the owners only while each one is a CarBlock_xjal and stops at the first owner of
     * another type. For example, block A inside block B inside a plain agent R yields B, and a
     * block with no block owner yields itself.
     */
    private CarBlock_xjal getTopBlock() {
        CarBlock_xjal topBlock = this;
        for (Agent owner = getOwner(); owner instanceof CarBlock_xjal; owner = owner.getOwner()) {
            topBlock = (CarBlock_xjal) owner;
        }
        
        return topBlock;
    }

	
	/**
	 * Holds exactly one element, level, and is filled in createLevels.
	 */
	private Level[] levels;
	protected Level level;
	
	protected ShapeTopLevelPresentationGroup presentationShape;
	protected ShapeModelElementsGroup modelElementsShape;
	
	

	/**
	 * The level is filled before it is initialized, and the presentation group is built around it
	 * only afterwards. The model-elements group takes its descriptors from the icon element
	 * property.
	 */
	@Override
    @MireMexInternalCodegenAPI
    public void doCreate()
    {
	    super.doCreate();

	    resetErrorFlag();
	    initShapes();
	    
	    // fill level
		fillLevel();
		level.initialize();
		// top-level presentation
		presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0.0,  0.0,  0.0,  0.0,
			new Object[] {level} );

		//model elements
		ModelElementDescriptor[] modelElementDescriptors = (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.CarBlock_xjal.icon", "modelElementDescriptors");
		modelElementsShape = new ShapeModelElementsGroup(this, modelElementDescriptors, new Object[] {  });
		modelElementsShape.setIconOffsets( 0.0,  0.0);
		setupInitialConditions_xjal(CarBlock_xjal.class);

        initPresentation();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart()
    {
        super.doStart();
    }

    /**
     * Speed is set only when the extension is both spatial-metrics and space-typed, and the one
     * currently registered is not space-typed or is absent. The value 10d/600d is about 0.0167 in
     * MPS units. Vertical rotation is enabled only if no continuous extension is registered yet.
     */
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
    	if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
    		if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) { 
    			// set speed only for the exact ExtAgentWithSpatialMetrics instance
    			ExtAgentWithSpatialMetrics em = (ExtAgentWithSpatialMetrics) ext;
    			em.setSpeed(10d/600d, MPS);
    		}
    	}
    	if (ext instanceof ExtAgentContinuous) {
    		if (tryExt(ExtAgentContinuous.class) == null) { // set for the exact extension instance
    			ExtAgentContinuous em = (ExtAgentContinuous) ext;
    			em.setAutomaticVerticalRotation(true);
    		}
    	}
    }

    /**
     * Clears the error flag so that a fresh run starts without an earlier error mark.
     */
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        resetErrorFlag();
    }
	
    /**
     * Returns the population of agents of the same type as this agent that are located in the same parent population, i.e the one this agent has been created in.
     * 
     * @return the population of agents of the same type as this agent that are located in the same parent population.
     */
    @Override
    public AgentList<? extends CarBlock_xjal> getPopulation() {
        return (AgentList<? extends CarBlock_xjal>) super.getPopulation();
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
    public List<? extends CarBlock_xjal> agentsInRange(double radius) {
        return (List<? extends CarBlock_xjal>) super.agentsInRange(radius);
    }


	/**
	 * Returns false for every logging type, so these blocks never log to the database.
	 */
	@MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType what) {
    	return false;
    }

    /**
     * The population is cast to a raw AgentList to fit the base constructor, and the levels are
     * built immediately.
     */
    public CarBlock_xjal(Engine engine, Agent owner, AgentList<? extends CarBlock_xjal> population) {
        super(engine, owner, (AgentList) population);
        initStructure();
	}

	/**
	 * Creates the levels before the owner state; it is also reached through
	 * instantiateBaseStructure_xjal.
	 */
	@MireMexInternalCodegenAPI
	private void initStructure() {
		
	    createLevels();
		initOwnerState();
	}

	@MireMexInternalCodegenAPI
	private void initOwnerState() {
	    
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		
		initOwnerState();
	}
	
    @MireMexInternalCodegenAPI
    private void fillLevel() {
    	level.addAll();
        
    }
    
    // Empty constructor
    public CarBlock_xjal() { super(); }
	
	/**
	 * Repeats initStructure after the base structure is set up; the empty constructor does not
	 * build levels itself.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		
		initStructure();
	}
	
    /*
     * 
     * Getters for levels
     * 
     */

	public Level[] getLevels() {
		
		return levels;
	}
	
	/**
	 * Must run before doCreate, because fillLevel and level.initialize there dereference level.
	 */
	private void createLevels() {
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
		levels = new Level[] {level};	
		
		initViewAreas();
	}

    /**
     * With a null map, the method only counts view areas. It adds "_origin_VA" and returns 1 plus
     * the count from the base class.
     */
    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> viewAreasMap) {
        if (viewAreasMap != null) {
            viewAreasMap.put("_origin_VA", _origin_VA);
        }
        return 1 + super.getViewAreas(viewAreasMap);
    }
    
    
	@MireMexInternalCodegenAPI
	private void initViewAreas() {
	}
    
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	
	/**
	 * Always false for this block.
	 */
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}
    
    @MireMexInternalCodegenAPI
    private void initShapes() {
        
    }
    
    
	@MireMexInternalCodegenAPI
	private void initPresentation() {
    }


    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationShape;
    }
	

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }
    
}
