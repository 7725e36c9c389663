/*
 * Models one position on a conveyor as an agent that keeps its own blocked flag and passes agent
 * queries and block changes to a controller attached from within the package. The initiallyBlocked
 * parameter is copied into the flag at startup. After that, block and unblock change the flag and
 * tell the controller when one is attached. Building the single presentation level happens in
 * initStructure, reached from the engine-and-owner constructor or from
 * instantiateBaseStructure_xjal. doCreate then fills that level and wraps it in presentation
 * groups, so it needs initStructure to have run first.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.IPositionOnConveyorDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * T is the agent type that getAgent and removeAgent return through unchecked casts of what the
 * controller holds.
 */
public class PositionOnConveyorDescriptor<T extends Agent> extends com.miremex.engine.Agent implements IPositionOnConveyorDescriptor<T> 
{
	/**
	 * Built once per class in the static block below and handed out unchanged by
	 * getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI
	private static java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> elementDescriptors;
	static
	{
		elementDescriptors = createElementDescriptors(com.miremex.libraries.material_handling.PositionOnConveyorDescriptor.class);
	}
	
	@MireMexInternalCodegenAPI 
	protected static final int MODE_DEFAULT = 0;  
	@MireMexInternalCodegenAPI 
	protected static final int MODE_ALTERNATE = 1;  
	   
	// Presentation
	protected Level level;
	
	/**
	 * Holds only level and is filled in createLevels.
	 */
	private Level[] levels;
    
	protected com.miremex.engine.presentation.ShapeTopLevelPresentationGroup presentationGroup;
	
	protected com.miremex.engine.presentation.ShapeModelElementsGroup modelElementsGroup;
	
	
	/**
	 * Static, so the names built on the first getParameterNames call are shared by every instance.
	 */
	@MireMexInternalCodegenAPI 
	private static String parameterNames[];
	
	// Parameters
	public boolean initiallyBlocked;
	
	@MireMexInternalCodegenAPI 
	public boolean _initiallyBlocked_DefaultValue_xjal()
	{
		return false;
	}
	
	/**
	 * Returns early on an unchanged value, so only a real change reaches rejectDynamicChange; the
	 * field already holds the new value when the error is raised.
	 */
	public void set_initiallyBlocked(boolean _initiallyBlocked)
	{
		if(_initiallyBlocked == initiallyBlocked) return;
		boolean oldValue = initiallyBlocked;
		initiallyBlocked   = _initiallyBlocked;
		rejectDynamicChange(oldValue);
		onChange();
	}
	
	/**
	 * Raises the same error on every call, whatever the current value is.
	 */
	protected void reapplyInitiallyBlocked()
	{
		rejectDynamicChange(initiallyBlocked);
	}
	
	/** The parameter cannot be changed at runtime; any change is reported as an error. */
	@MireMexInternalCodegenAPI 
	protected void rejectDynamicChange(boolean old)
	{
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("initiallyBlocked"));
	}
	
	// State
	@MireMexCustomSerialization
	private transient ConveyorPositionController_xjal controller;
	/**
	 * Runtime state. doCreate and setupPlainVariables_xjal set it to false, onStartup copies
	 * initiallyBlocked into it, and block and unblock flip it.
	 */
	private boolean blocked;
	
	public void onLeadingEdgeEnter(T agent)
	{
		
	}
	
	public void onTrailingEdgeExit(T agent)
	{
		
	}
	
	public void onCellEnter()
	{
		
	}
	
	public void onCellExit()
	{
		
	}
	
	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		initiallyBlocked = _initiallyBlocked_DefaultValue_xjal();
	}
	
	/**
	 * With restartWithNewValue the value goes through set_initiallyBlocked and its error path;
	 * otherwise it is stored with no check. The Boolean cast unboxes, so a null newValue throws
	 * NullPointerException. Unknown names fall through to super.
	 */
	@Override
	public boolean setParameter(final String parameterName, final Object newValue, final boolean restartWithNewValue)
	{
		switch(parameterName)
		{
			case "initiallyBlocked":
				if (restartWithNewValue)
				{	
					set_initiallyBlocked((Boolean)newValue);
				}
				else
				{
					initiallyBlocked = (Boolean)newValue;
				}
				return true;
		}
		return super.setParameter(parameterName, newValue, restartWithNewValue);
	}
	
	/**
	 * The method's type parameter T shadows the class's T, so the caller picks the result type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Object> T getParameter(final String parameterName)
	{
		switch(parameterName)
		{
			case "initiallyBlocked":
				return (T) Boolean.valueOf(initiallyBlocked);
		}
		return super.getParameter(parameterName);
	}
	
	/**
	 * The first call copies the parent's names and appends this one. If super returns two names,
	 * the cached array has three, with "initiallyBlocked" last.
	 */
	@Override
	public String[] getParameterNames()
	{
		if (parameterNames == null)
		{
			java.util.List<String> modelParams = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			modelParams.add("initiallyBlocked");
			parameterNames = modelParams.toArray(new String[modelParams.size()]);
		}
		return parameterNames;
	}
	
	@MireMexInternalCodegenAPI
	public java.util.Map<String, com.miremex.engine.elements.IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}
	
	/**
	 * With no controller attached, only the flag changes and the controller is not updated later.
	 */
	public void block()
	{
		blocked = true;
		if(controller != null)
		{
			controller.clearBlock();
		}
	}
	
	/**
	 * Clears the flag and asks the controller to release all of its items.
	 */
	public void unblock()
	{
		blocked = false;
		if(controller != null)
		{
			controller.unblockAllItems();
		}
	}
	
	/**
	 * Keeps any engine or owner already set. The controller is read only to fill whichever of the
	 * two is missing.
	 */
	void attachController(ConveyorPositionController_xjal controller)
	{
		this.controller = controller;
		if(getEngine() == null)
		{
			setEngine(controller.getEngine());
		}
		if(getOwner() == null)
		{
			restoreOwner(controller.getOwner());
		}
	}
	
	public boolean isBlocked()
	{
		return blocked;
	}
	
	/**
	 * The agent behind the conveyor position.
	 */
	public T getAgent()
	{
		// Null when no controller is attached; otherwise the controller's first agent, cast to T
		// without a check.
		return controller == null ? null : (T)controller.getFirstAgent();
	}
	
	public boolean contains(Agent agent)
	{
		// Returns false when no controller is attached.
		return controller == null ? false : controller.containsAgent(agent);
	}
	
	/**
	 * Extract the agent from the position.
	 * Returns null if no controller is attached.
	 */
	public T removeAgent()
	{
		return controller == null ? null : (T)controller.extractFirstAgent();
	}
	
	@MireMexInternalCodegenAPI 
	public boolean isPublicPresentationDefined()
	{
		return false;
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(final com.miremex.engine.Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	
	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		level.addAll(new LevelElement[0]);
		
	}
	
	public Level[] getLevels()
	{
		return levels;
	}
	
	@MireMexInternalCodegenAPI
	private void onLevelsCreated()
	{
		
	
	}
	
	@MireMexInternalCodegenAPI
	private void initPresentation()
	{
		
	}
	
	/**
	 * Empty hook run at the end of doCreate().
	 */
	@MireMexInternalCodegenAPI
	private void onCreated()
	{
	}
	
	private void createLevels()
	{
	    // The only level, and the one that doCreate later fills, initializes and wraps.
	    level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
		levels = new Level[]
		{
			level,
		};
		
		onLevelsCreated();
		
		
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationGroup;
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}
	
	/**
	 * Only this constructor calls initStructure directly. The other two leave it to
	 * instantiateBaseStructure_xjal.
	 */
	public PositionOnConveyorDescriptor(Engine engine, Agent owner, AgentList<? extends PositionOnConveyorDescriptor> population)
	{
		super(engine, owner, population);
		initStructure();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onOwnerSet();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal()
	{ 
		super.instantiateBaseStructure_xjal();
		initStructure(); 
	}
	
	//Part of code that should be executed on construction that may be in either (or both) in constructor or instantiateBaseStructure
	//(depending on who creates agent: user or descendant)
	@MireMexInternalCodegenAPI
	private void initStructure()
	{
		
		createLevels();
		
		onOwnerSet();
	}
	
	@MireMexInternalCodegenAPI
	private void onOwnerSet()
	{ 
	}
	
	public PositionOnConveyorDescriptor(){
	}
	
	/**
	 * Stores the value directly, so set_initiallyBlocked and its error are bypassed.
	 */
	public PositionOnConveyorDescriptor(boolean _initiallyBlocked)
	{
		markParametersAreSet();
		initiallyBlocked = _initiallyBlocked;
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		// addLevelElements must run before level.initialize, and both use level from createLevels;
		// without initStructure first, level is null here.
		super.doCreate();
		resetBlocked();
		initPresentation();
		
		addLevelElements();
		level.initialize();
		// Construct top level presentation wrapper
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0,0,0,0,new Object[]{ level, });
		
		// Looks up the icon's descriptors by element property key and casts the result to an
		// array.
		ModelElementDescriptor[] modelElementDescriptors = (ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.material_handling.PositionOnConveyorDescriptor.icon", "modelElementDescriptors");
		modelElementsGroup =  new ShapeModelElementsGroup(this, modelElementDescriptors, new Object[0]);
		modelElementsGroup.setIconOffsets(0, 0);
		setupInitialConditions_xjal(PositionOnConveyorDescriptor.class);
		onCreated();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		super.doStart();
		
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void onStartup()
	{
		super.onStartup();
		// Runs after doCreate reset the flag to false, so the parameter sets the flag the position
		// starts with.
		blocked = initiallyBlocked;
	}
	
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		resetBlocked();
	}

	@MireMexInternalCodegenAPI
	private void resetBlocked() {
		blocked = false;
	}
		
	@Override
	public com.miremex.engine.AgentList<? extends PositionOnConveyorDescriptor> getPopulation()
	{
		return super.getPopulation();
	}

	@Override
	public java.util.List<? extends PositionOnConveyorDescriptor> agentsInRange(double x)
	{
		return super.agentsInRange(x);
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType){
		return false;
	}
}
