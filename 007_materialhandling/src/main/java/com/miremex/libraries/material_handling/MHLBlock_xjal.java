package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.List;
import java.util.Map;

public class MHLBlock_xjal extends FlowchartBlock
{
	// ============================================================
	// parameters
	@MireMexCustomSerialization
	private transient MHLSettings settings;
	
	// ============================================================
	// variables

	/** Whether any error occurred during model run. */
	boolean errorOccurred;
	// ============================================================
	// METHODS: auxiliary functions
	
	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}
	
	void build()
	{
		settings = getStartupConf().a();
	}
	
	public MHLSettings getSettings()
	{
		// Falls back to the startup configuration while the field is null: before build(), and
		// after resetPlainVariables() or onDestroy() clear it.
		if (settings == null)
		{
			return getStartupConf().a();
		}
		return settings;
	}
	
	void clearSettings()
	{
		settings = null;
	}
	
	MHLStartupConf getStartupConf()
	{
		return be.a(this);
	}
	
	// ============================================================
	// UI presentation

	@MireMexInternalCodegenAPI
	@Override
	public boolean isPublicPresentationDefined()
	{
		return false;
	}

	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsShape;
	}
	
	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		level.addAll();
	}
	
	public Level[] getLevels()
	{
		return levels;
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationShape;
	}
	
	// ============================================================
	// STRUCTURE: sub-agents, collections etc.

	// fields
	/**
	 * The zero-level of this agent (always non-null). Other levels, if any, are its children. All
	 * graphical elements on this levels are instances of {@link LevelElement} subclasses.<br/>
	 * Note that if level is a component or pedestrian (agent), the same elements appear on all
	 * instances.
	 */
	protected Level level;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentationShape;
	protected ShapeModelElementsGroup modelElementsShape;

	// support

	public MHLBlock_xjal(
		Engine engine,
		Agent owner,
		AgentList<? extends MHLBlock_xjal> population
	)
	{
		super(engine, owner, population);
		// Levels are built here, so level is non-null before doCreate() wraps it in the
		// presentation group.
		initStructure();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		refreshStructure();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	@MireMexInternalCodegenAPI
	private void initStructure()
	{
		createLevels();
		refreshStructure();
	}

	@MireMexInternalCodegenAPI
	private void refreshStructure()
	{
	}

	/**
	 * This constructor leaves level null until instantiateBaseStructure_xjal() builds the
	 * structure.
	 */
	public MHLBlock_xjal()
	{
	}

	// ============================================================
	// CREATE & START STATEMENTS

	@MireMexInternalCodegenAPI
	@Override
	public void doCreate()
	{
		super.doCreate();
		// Runs first so that a reused instance starts with no cached settings and the error flag
		// cleared.
		resetPlainVariables();
		createLevelElements();
		addLevelElements();
		// Elements must be created and added before initialize(), and the level itself must
		// already exist from initStructure().
		level.initialize();
		presentationShape = new ShapeTopLevelPresentationGroup(
				this, true, 0, 0, 0.0, 0.0, new Object[]{level });
		modelElementsShape = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.MHLBlock_xjal.icon", "modelElementDescriptors"), new Object[0] );
		modelElementsShape.setIconOffsets(0, 0);
		setupInitialConditions_xjal(MHLBlock_xjal.class);
		afterCreate();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doStart()
	{
		super.doStart();
	}

	/**
	 * Initializes internal plain-java variables (i.e. ones out of embedded MireMex structures
	 * like collections, tables, additional agent levels and so forth).<br/>
	 * Typically, those are non-collection/table variables of primitive type or of type String.
	 */
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		resetPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void resetPlainVariables()
	{
		settings = null;
		errorOccurred = false;
	}

	@Override
	public AgentList<? extends MHLBlock_xjal> getPopulation()
	{
		return super.getPopulation();
	}

	@Override
	public List<? extends MHLBlock_xjal> agentsInRange(double range)
	{
		return super.agentsInRange(range);
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType loggingType)
	{
		return false;
	}
	
	public void onCreate()
	{
		getStartupConf().a(this);
	}

	@Override
	public void onStartup()
	{
		//Create settings with default parameters if not defined on other agent
		MHLStartupConf startupConf = getStartupConf();
		// Default settings are created and started only when the configuration has none yet. The
		// new object is owned by this block, which lets onDestroy() recognize it later.
		MHLSettings startupSettings = startupConf.a();
		if (startupSettings == null)
		{
			startupSettings = new MHLSettings(getEngine(), this, null);
			startupSettings.setParametersToDefaultValues();
			startupSettings.create();
			startupSettings.start();
		}
	}

	// ============================================================
	// DESTROY STATEMENTS

	@Override
	public void onDestroy()
	{
		MHLStartupConf startupConf = getStartupConf();
		MHLSettings startupSettings = startupConf.a();
		// Only settings owned by this block are destroyed. Settings created by another agent are
		// left alone.
		if (startupSettings != null && startupSettings.getOwner() == this)
		{
			startupSettings.onDestroy();
		}
		// The cached reference is cleared before super.onDestroy(). Any later getSettings() call
		// then reads through the configuration, which is released only after the superclass
		// teardown.
		clearSettings();
		super.onDestroy();
		startupConf.b(this);
	}

	// ============================================================
	@Override
	public RuntimeException error(String message)
	{
		// The flag is set as soon as the exception is built, even if the caller never throws it.
		getRootBlock().errorOccurred = true;
		return super.error(message);
	}

	@Override
	public RuntimeException error(String format, Object... args)
	{
		// The flag is set before formatting, so it stays set even if the format arguments make the
		// super call fail.
		getRootBlock().errorOccurred = true;
		return super.error(format, args);
	}

	@Override
	public RuntimeException errorInModel(String message)
	{
		getRootBlock().errorOccurred = true;
		return super.errorInModel(message);
	}

	@Override
	public RuntimeException errorInModel(String format, Object... args)
	{
		getRootBlock().errorOccurred = true;
		return super.errorInModel(format, args);
	}

	/**
	 * Walks the owner chain while owners are blocks and returns the outermost one, or this block
	 * when its owner is not a block. Nested blocks therefore all report errors to a single flag.
	 */
	private MHLBlock_xjal getRootBlock()
	{
		MHLBlock_xjal root = this;
		Agent blockAgent = getOwner();
		while (blockAgent instanceof MHLBlock_xjal)
		{
			root = (MHLBlock_xjal) blockAgent;
			blockAgent = blockAgent.getOwner();
		}
		return root;
	}
	
	// ============================================================
	// static elements
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(MHLBlock_xjal.class);
	@MireMexInternalCodegenAPI
	protected static final int MODE_NONE = 0;
	@MireMexInternalCodegenAPI
	protected static final int MODE_DEFAULT = 1;
	@MireMexInternalCodegenAPI
	private void afterLevelsCreated() { }
	@MireMexInternalCodegenAPI
	private void createLevelElements() { }
	@MireMexInternalCodegenAPI
	private void afterCreate() { }
	private void createLevels()
	{
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
		levels = new Level[]{level };
		afterLevelsCreated();
	}
}
