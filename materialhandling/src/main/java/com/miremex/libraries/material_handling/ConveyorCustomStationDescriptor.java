/*
 * Defines an agent type that describes a custom conveyor station, with default answers that
 * subclasses can override: agentLocation places every arriving agent near the conveyor, and
 * onEnter does nothing. Its structure is a single level. Constructing with an engine, or calling
 * instantiateBaseStructure_xjal, builds that level; doCreate later fills and initializes it and
 * wraps it in the presentation and model-element groups. The no-argument constructor builds
 * nothing, so instantiateBaseStructure_xjal must run before doCreate in that case.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorCustomStationAgentLocation;
import com.miremex.engine.markup.material_handling.IConveyorCustomStationDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.List;
import java.util.Map;

public class ConveyorCustomStationDescriptor<T extends Agent> extends Agent  implements IConveyorCustomStationDescriptor<T>  {
	/**
	 * Republish the inherited CONVEYOR_CUSTOM_STATION_AGENT_LOCATION values under shorter names.
	 */
	public static final ConveyorCustomStationAgentLocation AGENT_LOCATION_NEAR_CONVEYOR = CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR;
	public static final ConveyorCustomStationAgentLocation AGENT_LOCATION_CENTER = CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_CENTER;
	public static final ConveyorCustomStationAgentLocation AGENT_LOCATION_RANDOM = CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_RANDOM;

	//here, we fill a collection of descriptors for elements found inside the current agent
	 @SuppressWarnings("unused")
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors( com.miremex.libraries.material_handling.ConveyorCustomStationDescriptor.class );

	/**
	 * View area named [Origin] at (0, 0), 1000 wide and 600 high; getViewAreas reports it under
	 * the key _origin_VA.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);


	@MireMexInternalCodegenAPI
	protected static final int STATION_INDEX_A = 0;

	@MireMexInternalCodegenAPI
	protected static final int STATION_INDEX_B = 1;
	/**
	  * Level with all the objects in it.
	  */
	protected com.miremex.engine.markup.Level level;

	/**
	  * All levels of this agent.
	  */
	private com.miremex.engine.markup.Level[] levels;


	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup; 




	/**
	 * Default that ignores the agent and returns the near-conveyor location for every agent.
	 */
	public ConveyorCustomStationAgentLocation agentLocation(T agent) {
		return CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR;
	}
	
	public  void onEnter(T agent)  {
		 
	}
	
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		
	}
	
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors ;
	}
	
	/**
	  * Puts the view areas into the given map (if not {@code null}) and returns their count.
	  */
	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> result) {
		// The origin view area is counted even when result is null, so the count is correct
		// without a map. The total adds whatever the superclass reports, for example 1 + 0 = 1
		// when the superclass has none.
		int count = 0;
		if (result != null) {
			result.put("_origin_VA", _origin_VA);
		}
		count++;
		count += super.getViewAreas(result);
		return count;
	}

	
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		
		return false;
	}
	
		/**
	  * Check if the presentation of the embedded agent is visible
	  */
	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible( Agent embeddedAgent) {
		return super.isEmbeddedAgentPresentationVisible( embeddedAgent);
	}
	
	
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		level.addAll();
	}

	public com.miremex.engine.markup.Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void onLevelsCreated() {}

	
	@MireMexInternalCodegenAPI
	private void  beforeCreate() {
	}


	@MireMexInternalCodegenAPI
	private void  afterCreate() {
	}
	
	/**
	 * Creates the single level and makes it the only entry of levels. This must run before
	 * doCreate, which calls level.addAll and level.initialize.
	 */
	private void  createLevels() {
		level = new com.miremex.engine.markup.Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		
		levels = new com.miremex.engine.markup.Level[] {level};
		
		onLevelsCreated();
		
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup ;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup ;
	}
		
	

	/**
	 * Builds the level at once through initStructure, so doCreate can be called next.
	 */
	public ConveyorCustomStationDescriptor(Engine engine, Agent owner, AgentList<? extends ConveyorCustomStationDescriptor> population) {
		super(engine, owner, population);
		initStructure();
	}


	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onStructureChanged();
	} 

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		initStructure();
	} 

	@MireMexInternalCodegenAPI
	private void initStructure()
	{
		createLevels();
		onStructureChanged();
	}

	@MireMexInternalCodegenAPI
	private void onStructureChanged() {
		
	}
	public ConveyorCustomStationDescriptor() {}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order matters here: the level is filled and initialized before the presentation group is
		// built around it. afterCreate runs last, after the initial conditions are set up.
		super.doCreate();
		initPlainVariables();
		beforeCreate();
		addLevelElements();
		level.initialize();
		
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {
				level
		});
		modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorCustomStationDescriptor.icon", "modelElementDescriptors"));		modelElementsGroup.setIconOffsets(0.0, 0.0);	
		setupInitialConditions_xjal(com.miremex.libraries.material_handling.ConveyorCustomStationDescriptor.class);
		
		afterCreate();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	 private void initPlainVariables() {
	}
	
	@Override
	public  AgentList<? extends ConveyorCustomStationDescriptor> getPopulation() {
		// Unchecked cast of the superclass population to the descriptor population type.
		return (AgentList<? extends ConveyorCustomStationDescriptor>) super.getPopulation();
	}
	
	@Override
	public  List<? extends ConveyorCustomStationDescriptor>  agentsInRange(double d) {
		return super.agentsInRange(d);
	}
	
	/**
	 * Logging to a database is off for every logging type.
	 */
	@MireMexInternalCodegenAPI
	public  boolean isLoggingToDB(com.miremex.engine.database.LoggingType type) {return false;}

 }
