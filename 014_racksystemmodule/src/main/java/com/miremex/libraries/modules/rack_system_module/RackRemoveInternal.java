/*
 * Runs a removal step for rack items as a flowchart block that hands all agent flow to an embedded
 * RackCommandExecutor, whose in and out ports are mapped onto this block's own in and out ports in
 * doCreate. The executor's program, enter, exit and remove callbacks are routed back into this
 * class. For each item, a removal program is requested from the storage controller that the shared
 * helper returns for the item's storage, built from parameters gathered from the item's extension
 * and cell. The item's inside-remove flag is raised on entry and cleared on exit around the
 * overridable onEnter and onExit hooks. Construction builds the executor and shapes first,
 * doCreate then resolves the helper, wires presentation and ports and embeds the executor, and
 * doStart starts it.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RackRemoveInternal extends FlowchartBlock
{



	/**
	 * Built once per class from RackRemoveInternal.class, so every instance returns this same map
	 * from getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(
		RackRemoveInternal.class);

	/**
	 * Static and shared by all instances; getScale returns it.
	 */
	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10);

	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	// embedded objects
	public RackCommandExecutor executor;

	/**
	 * Resolved by initHelper; every executor callback that reaches a storage controller goes
	 * through it, so it must be set before agents enter.
	 */
	private RackModuleHelper helper;

	//! named connections
	public LinkToAgentCollection<Agent, Agent> connections = (LinkToAgentCollection) new LinkToAgentStandardImpl(this,
		_connections_commonAnimationSettings_xjal);

	@MireMexInternalCodegenAPI
	protected static final Font _text4_Font = new Font("SansSerif", Font.PLAIN, 9);

	/**
	 * Shape ids used by onShapeClick to dispatch; _SHAPE_NEXT_ID_xjal is the first id after the
	 * two shapes declared here.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _rectangle = 1;

	@MireMexInternalCodegenAPI
	protected static final int _text4 = 2;

	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 3;

	protected ShapeRectangle rectangle;

	protected ShapeText text4;


	/**
	 * Sole level; createLevels also places it in the levels array, and doCreate fills and
	 * initializes it before wrapping it in the presentation group.
	 */
	protected Level level_default;

	private Level[] levels;

	protected ShapeTopLevelPresentationGroup presentation;

	protected ShapeModelElementsGroup icon;

	public Level[] getLevels()
	{
		return levels;
	}

	//! controls flow of agents
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * Mapped to executor.out in doCreate, so agents the executor releases leave the block here.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Being static, this is initialized at class load, before the instance field connections reads
	 * it, even though it is declared later.
	 */
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
		false, ColorConstants.black, 1, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	public Scale getScale()
	{
		return scale;
	}

	@Override
	public String getNameOf(Agent agent)
	{
		// Compares by identity, so only the current embedded executor instance is named
		// "executor".
		if(agent == executor) return "executor";
		return super.getNameOf(agent);
	}

	//! agent animation settings overrides
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> list)
	{
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}

	protected RackCommandExecutor instantiate_executor_xjal()
	{
		// Each of the four overrides passes the executor itself plus the agent to a private method
		// of this block, so the block decides the program and reacts to enter, exit and removal.
		return new RackCommandExecutor(getEngine(), this, null)
		{
			/* overrides */
			@Override
			public RackProgram program(Agent programAgent)
			{
				return programOf(this, programAgent);
			}

			@Override
			public void onEnter(Agent agent)
			{
				onEnterExecutor(this, agent);
			}

			@Override
			public void onExit(Agent agent)
			{
				onExitExecutor(this, agent);
			}

			@Override
			public void onRemove(Agent agent)
			{
				onRemoveExecutor(this, agent);
			}



		};
	}

	/**
	 * The table input is ignored; the executor's default release block is assigned, and doCreate
	 * calls this before createAsEmbedded.
	 */
	private void setDefaultReleaseBlock(RackCommandExecutor embedded, TableInput input)
	{
		embedded.releaseBlock = embedded._releaseBlock_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("unused")
	private void applyTableInput(RackCommandExecutor embedded, TableInput input)
	{
		// empty implementation
	}

	/**
	 * The embedded executor argument is not used; the program depends only on the item.
	 */
	private RackProgram programOf(RackCommandExecutor embedded, Agent subject)
	{
		return programRemove(subject);
	}

	/**
	 * The inside-remove flag is set before the onEnter hook runs, so the hook already sees the
	 * item as inside.
	 */
	private void onEnterExecutor(RackCommandExecutor embedded, Agent programAgent)
	{
		RackItemExtension.ext(programAgent).setInsideRemoveInternal(true);
		onEnter(programAgent);
	}

	/**
	 * The flag is cleared before onExit, so the hook sees the item as outside.
	 */
	private void onExitExecutor(RackCommandExecutor embedded, Agent programAgent)
	{
		RackItemExtension itemExt = programAgent.ext(RackItemExtension.class);
		itemExt.setInsideRemoveInternal(false);
		itemExt.getSeizedResource();
		onExit(programAgent);
	}

	/**
	 * The second argument is true whenever delayTime is not exactly -1; with the default delayTime
	 * of 0 it is true.
	 */
	private void onRemoveExecutor(RackCommandExecutor embedded, Agent item)
	{
		RackItemExtension itemExt = item.ext(RackItemExtension.class);
		helper
			.getStorageController(itemExt.getStorage())
			.registerAgentRemoval(item, !isDelayUnset(item));
	}


	/**
	 * The controller is chosen by the storage stored on the item's extension, while the program
	 * info reads storage from the item's current cell.
	 */
	private RackProgram programRemove(Agent item)
	{
		RackItemExtension itemExt = RackItemExtension.ext(item);
		IProgramInfo programInfo = buildProgramInfo(item);

		return helper.getStorageController(itemExt.getStorage()).getProgramRemove(programInfo);
	}

	private IProgramInfo buildProgramInfo(Agent item)
	{
		RackItemExtension itemExt = item.ext(RackItemExtension.class);
		CellPointer cell = itemExt.getCurrentCell();
		Agent seizedResource = itemExt.getSeizedResource();
		double inslotSpeed;
		Storage storage = cell.getStorage();


		// Uses the storage's own inslot speed in MPS when it is specified, otherwise the speed
		// saved on the item's extension.
		if (storage.isSpecifiedInslotSpeed()) inslotSpeed = storage.getInslotSpeed(MPS);
		else inslotSpeed = itemExt.getSavedSpeed();


		// The seized resource is passed as the manipulator, so an overriding liftSpeed can vary by
		// resource.
		double liftSpeed = liftSpeed(item, RackItemExtension.ext(item).getSeizedResource());
		double detachTime = detachTime(item);
		// Accessibility is checked for the unit of the item's current cell, from the right side.
		boolean unitAccessible = storage.isUnitAccessibleFromRightRemove(cell.getUnit());
		boolean isFreeSpace = isFreeSpace(item);
		double delayTime = delayTime(item);
		Point unitLocation = new Point();


		return new AbstractProgramInfo(
			item,
			seizedResource,
			storage,
			detachTime,
			inslotSpeed,
			liftSpeed,
			unitAccessible,
			isFreeSpace,
			delayTime,
			unitLocation);
	}


	//parameters
	public Boolean isFreeSpace(Agent item)
	{
		return false;
	}

	/**
	 * Default is 0, so isDelayUnset is false and removals register with a delay; returning -1
	 * marks the delay as unset.
	 */
	public double delayTime(Agent item)
	{
		return 0;
	}


	/**
	 * Default is 0 for every item and manipulator.
	 */
	public double liftSpeed(Agent item, Agent manipulator)
	{
		return 0;
	}

	/**
	 * Returns int; buildProgramInfo stores it in a double.
	 */
	public int detachTime(Agent item)
	{
		return 0;
	}



	// a delay time of -1 means the delay is not set
	private boolean isDelayUnset(Agent agent)
	{
		// Exact comparison: only -1.0 means unset, so any other negative value counts as a set
		// delay.
		return delayTime(agent) == -1.0;
	}

	private double currentTime()
	{
		return time();
	}

	// MireMex helper methods

	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined()
	{
		return false;
	}

	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent embeddedExecutor)
	{
		return super.isEmbeddedAgentPresentationVisible(embeddedExecutor);
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		level_default.addAll(new LevelElement[0]);
	}

	@MireMexInternalCodegenAPI
	public boolean onShapeClick(final int shapeId, final int arrayItemId, double rootX, double rootY)
	{
		// A click on the rectangle is consumed (returns true) without further action; every other
		// id goes to the superclass.
		switch(shapeId)
		{
			case _rectangle:
				if(rectangle != null){};
				return true;
		}
		return super.onShapeClick(shapeId, arrayItemId, rootX, rootY);
	}

	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		// The rectangle spans 40 by 30 from (280, -95); the text starts at (282, -92), inside it,
		// and doCreate groups both into the icon.
		rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 280, -95, 0.0, 0.0, null, ColorConstants.mediumOrchid, 40, 30, 10, 1, LINE_STYLE_SOLID)
		{
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y)
			{
				return onShapeClick(_rectangle, 0, x, y);
			}
		};
		text4 = new ShapeText(SHAPE_DRAW_2D, true, 282, -92, 0.0, 0.0, ColorConstants.white, "rack rem\ninternal", _text4_Font, ALIGNMENT_LEFT)
		;
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("unused")
	private void prepareCreate()
	{
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings("unused")
	private void finishCreate()
	{
	}

	/**
	 * Shapes are created after the level exists; they are not added to it here, since
	 * addLevelElements adds an empty array.
	 */
	private void createLevels()
	{
		level_default = new Level(this, "level_default", SHAPE_DRAW_2D3D, 0, true, true);

		levels = new Level[]{level_default};
		createShapes();
	}

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return icon;
	}

	@MireMexInternalCodegenAPI
	@SuppressWarnings({"fallthrough", "StatementWithEmptyBody"})
	public String getNameOf(Port<?, ?> port)
	{
		if(port == in) return "in";
		if(port == out) return "out";
		return super.getNameOf(port);
	}

	/**
	 * A standard MireMex agent constructor
	 * 
	 * @param engine engine this agent runs in
	 * @param parent parent this agent belongs to or null, if it is a model root
	 * @param population agent population that this agent belongs to
	 */
	public RackRemoveInternal(Engine engine, Agent parent, AgentList<? extends RackRemoveInternal> population)
	{
		// createComponents runs here and in instantiateBaseStructure_xjal, so the executor and
		// shapes exist before doCreate uses them on either path.
		super(engine, parent, population);

		createComponents();
	}

	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();

		updateOwnership();
	}

	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();

		createComponents();
	}

	/**
	 * The executor must exist before doCreate embeds it and maps the ports; the shapes must exist
	 * before doCreate groups them into the icon.
	 */
	@MireMexInternalCodegenAPI
	private void createComponents()
	{
		// embedded objects
		executor = instantiate_executor_xjal();

		// levels
		createLevels();

		updateOwnership();
	}

	@MireMexInternalCodegenAPI
	private void updateOwnership()
	{
	}

	// root object constructor
	public RackRemoveInternal()
	{
	}

	@MireMexInternalCodegenAPI
	private void prepareBaseStructure()
	{
	}

	/**
	 * The order matters: the helper is set first, the release block is set before
	 * createAsEmbedded, and the ports are mapped only after the executor is embedded.
	 */
	@MireMexInternalCodegenAPI
	public void doCreate()
	{
		java.util.Map<String /* collection name */, LinkedHashMap<?, java.util.Collection<?>>> customObject;
		super.doCreate();

		prepareBaseStructure();

		initHelper();

		customObject = ((ExtRootModelAgent)getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections",
			() -> new LinkedHashMap<String /* collection name */, LinkedHashMap<?, java.util.Collection<?>>>());

		prepareCreate();
		addLevelElements();
		level_default.initialize();

		presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{level_default});

		prepareBaseStructure();

		icon = new ShapeModelElementsGroup(this, ((ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.modules.rack_system_module.RackRemoveInternal.icon", "modelElementDescriptors")), new Object[]{/* shapes */
			rectangle, text4});

		icon.setIconOffsets(280, -90);

		setupSpace(500.0, 500.0, 0.0);

		disableSteps();
		setNetworkUserDefined();
		setLayoutType(LAYOUT_USER_DEFINED);

		setDefaultReleaseBlock(executor, (TableInput)null);

		applyTableInput(executor, (TableInput)null);

		executor.createAsEmbedded();

		out.map(executor.out);

		in.map(executor.in);

		setupInitialConditions_xjal(RackRemoveInternal.class);

		finishCreate();
	}

	@MireMexInternalCodegenAPI
	public void doStart()
	{
		// The block itself starts before its embedded executor does.
		super.doStart();
		executor.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		// Also sets the helper here, so it is available even on paths that skip doCreate.
		initHelper();

	}

	@MireMexInternalCodegenAPI
	private void initHelper()
	{
		helper = RackModuleHelper.getHelper(this);
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal()
	{
		return connections;
	}

	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean forEmbeddedObject, LinkToAgentAnimator animator)
	{
		super.drawLinksToAgents(forEmbeddedObject, animator);
		// Connections are drawn only when this block is drawn as an embedded object.
		if(forEmbeddedObject)
		{
			animator.drawLink(this, connections, true, true);
		}
	}

	/**
	 * Get all embedded objects related to this agent
	 * 
	 * @return list of embedded objects
	 */
	@Override
	public List<Object> getEmbeddedObjects()
	{
		List<Object> embeddedObjects = super.getEmbeddedObjects();

		// The superclass may return null; a new list ensures the executor is always listed.
		if(embeddedObjects == null) embeddedObjects = new LinkedList<Object>();

		embeddedObjects.add(executor);
		return embeddedObjects;
	}

	@Override
	public AgentList<? extends RackRemoveInternal> getPopulation()
	{
		return (AgentList<? extends RackRemoveInternal>)super.getPopulation();
	}

	@Override
	public List<? extends RackRemoveInternal> agentsInRange(double r)
	{
		return (List<? extends RackRemoveInternal>)super.agentsInRange(r);
	}

	@MireMexInternalCodegenAPI
	public void onDestroy()
	{
		// Ports and the executor are destroyed before the block itself.
		in.onDestroy();
		out.onDestroy();
		executor.onDestroy();
		// destroy self
		super.onDestroy();
	}

	@MireMexInternalCodegenAPI
	public void doFinish()
	{
		// The block finishes before its embedded executor.
		super.doFinish();

		executor.doFinish();
	}


	// predefined methods
	public void onEnter(Agent item)
	{
	}

	/**
	 * Empty hook called from onExitExecutor after the inside-remove flag is cleared.
	 */
	public void onExit(Agent item)
	{
	}
}
