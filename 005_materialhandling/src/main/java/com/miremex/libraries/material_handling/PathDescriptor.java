/*
 * An agent that stands for a path and reports which transporters are bound to it. The transporter
 * queries read one of two sources, chosen by MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED. With
 * the flag on, they read the local list kept by addTransporter and removeTransporter. With it off,
 * they ask the controller bound through setController. The rest is engine lifecycle: the
 * three-argument constructor or instantiateBaseStructure_xjal runs initialize, which creates the
 * single level. doCreate then fills that level and builds the presentation and model-element
 * shapes on it, so the level must exist before doCreate runs.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.IPathDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Describes a path and gives access to the transporters bound to it.
 */
public class PathDescriptor<T extends Agent> extends Agent implements IPathDescriptor<T>
{

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors
	    = createElementDescriptors( PathDescriptor.class );

	@MireMexInternalCodegenAPI
	protected static final int ZERO = 0;

	@MireMexInternalCodegenAPI
	protected static final int ONE = 1;

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}


	/**
	 * Transient, so default serialization skips it. It stays null until setController binds it,
	 * and each query below treats null as a path that is not in use.
	 */
	@MireMexCustomSerialization
	private transient TransporterPathController_xjal<T> pathController;

	/** Transporter list belonging to this path. Only used if {@link MHLSettings#ENABLE_FREE_SPACE_FOR_LINE_GUIDED} option is enabled. */
	private ArrayList<Agent> transporterList = new ArrayList<>();

	/**
	 * Binds this path to its controller, taking engine and owner from it if not set yet
	 */
	void setController(TransporterPathController_xjal pathController)
	{
		// Engine and owner are copied from the controller only when still unset, so a path that
		// already has its own engine or owner keeps them.
		this.pathController = pathController;
		if ( getEngine() == null )
		{
			setEngine( pathController.getEngine() );
		}

		if ( getOwner() == null )
		{
			restoreOwner( pathController.getOwner() );
		}
	}

	/**
	 * Returns a list of transporters binded to this path.
	 * Returned list will be empty if this path isn't used.
	 */
	public List<T> getTransporters()
	{
		// With the flag on, the result is a read-only view of transporterList. Callers see later
		// adds and removes but cannot change the list through it.
		if ( MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED ) return Collections.unmodifiableList( transporterList );

		return pathController == null ? Collections.emptyList() : pathController.getTransporters();
	}

	/**
	 * Returns number of transporters that are binded to this path.
	 * Returns zero if this path isn't used.
	 */
	public int getNumberOfTransporters()
	{
		if ( MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED ) return transporterList.size();

		return pathController == null ? 0 : pathController.getNumberOfTransporters();
	}

	/**
	 * Returns i-th transporter that is binded to this path.
	 * Returns null if this path isn't used.
	 */
	public T getTransporter( int i )
	{
		// In list mode, i must lie in 0..getNumberOfTransporters()-1, or ArrayList throws
		// IndexOutOfBoundsException.
		if ( MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED ) return ( T ) transporterList.get( i );

		return pathController == null ? null : pathController.getTransporter( i );
	}

	void addTransporter(Agent transporter)
	{
		// Duplicates are not rejected. Adding the same agent twice needs two removals, because
		// ArrayList.remove(Object) drops only the first match.
		transporterList.add( transporter );
	}

	void removeTransporter(Agent transporter)
	{
		transporterList.remove( transporter );
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined()
	{
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent child)
	{
		return super.isEmbeddedAgentPresentationVisible( child );
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		// An empty array is added, so the level holds no elements.
		level.addAll( new LevelElement[0] );
	}

	private Level[] levels;

	public Level[] getLevels()
	{
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void onLevelCreated()
	{
	}

	@MireMexInternalCodegenAPI
	private void onShapesPrepared()
	{
	}

	@MireMexInternalCodegenAPI
	private void onCreateFinished()
	{
	}

	protected Level level;

	private void createLevels()
	{
		level = new Level( this, "level", SHAPE_DRAW_2D3D
			, 0.0, true, true);

		// getLevels hands out this array itself, so changes to its entries are visible here.
		levels = new Level[] { level };
		onLevelCreated();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationShape;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsShape;
	}

	protected ShapeTopLevelPresentationGroup presentationShape;

	protected ShapeModelElementsGroup modelElementsShape;

	public PathDescriptor( Engine engine, Agent owner, AgentList<? extends PathDescriptor> treeList)
	{
	    super( engine, owner, treeList );
	    // Runs createLevels here. The no-argument constructor does not, and relies on
	    // instantiateBaseStructure_xjal to create the level instead.
	    initialize();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onStructureReady();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		initialize();
	}

	@MireMexInternalCodegenAPI
	private void initialize()
	{
		createLevels();
		onStructureReady();
	}

	@MireMexInternalCodegenAPI
	private void onStructureReady()
	{
	}

	public PathDescriptor()
	{
		super();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate()
	{
		super.doCreate();
		onPlainVariablesSetup();

		onShapesPrepared();
		addLevelElements();
		// Must run after addLevelElements and before the level is wrapped into presentationShape.
		// The constructor or instantiateBaseStructure_xjal must already have set level, or this
		// call fails with a NullPointerException.
		level.initialize();

		presentationShape = new ShapeTopLevelPresentationGroup( this, true, 0, 0, 0, 0, new Object[] {level} );
		// The element property is cast to ModelElementDescriptor[], so any other stored type fails
		// here with ClassCastException.
		modelElementsShape = new ShapeModelElementsGroup( this, ( ModelElementDescriptor[] ) getElementProperty(
			"com.miremex.libraries.material_handling.PathDescriptor.icon", "modelElementDescriptors" ), new Object[0] );
		modelElementsShape.setIconOffsets( 0, 0 );

		setupInitialConditions_xjal( PathDescriptor.class );
		onCreateFinished();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart()
	{
		super.doStart();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		onPlainVariablesSetup();
	}

	@MireMexInternalCodegenAPI
	private void onPlainVariablesSetup()
	{
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB( LoggingType loggingType )
	{
		// Every logging type is refused, so nothing about this agent is logged to the database.
		return false;
	}

	@Override
	public AgentList<? extends PathDescriptor> getPopulation()
	{
		return super.getPopulation();
	}

	@Override
	public List<? extends PathDescriptor> agentsInRange( double radius )
	{
		return super.agentsInRange( radius );
	}
}
