/*
 * Keeps one shape object per railway track and per railway switch, built lazily and held in two
 * hash maps, plus the agent plumbing for a single settings parameter, a presentation level and a
 * view area. getTrackShape and getSwitchShape look in the cache and, on a miss, build a new shape
 * from the rail yard that settings.a returns for the element's own rail yard. findTrackShape and
 * findSwitchShape only look and never build. initializeCaches creates the maps and is called by
 * doCreate and setupPlainVariables_xjal, so lookups before either of these runs meet null maps.
 * The settings field must be set before any shape is first built.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RailShapeManager_xjal extends Agent
{
	public RailSettings settings;


	@MireMexInternalCodegenAPI
	public RailSettings _settings_DefaultValue_xjal()
	{
		return null;
	}
	public void set_settings(RailSettings s)
	{
		// Identity check: setting the same instance again skips both callbacks.
		if( s==settings ) return;
		RailSettings old = settings;
		settings = s;
		// onSettingsChanged receives the previous value while the field already holds the new one,
		// and onChange runs after it.
		onSettingsChanged(old);
		onChange();
	}
	/**
	 * Re-runs the change hook with the current settings passed as the old pointer, so a subclass
	 * can rebuild without the value being swapped.
	 */
	protected void refreshSettings() { onSettingsChanged(settings); }

	@MireMexInternalCodegenAPI
	protected void onSettingsChanged(RailSettings oldPointer) {}

	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		// The default is null, so a new settings value is needed before any shape is built
		// afterwards.
		settings = _settings_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String parameterName, Object newValue, boolean callOnChange)
	{
		switch(parameterName)
		{
			case "settings":
				// With callOnChange true the value goes through set_settings and its hooks;
				// otherwise the field is written directly. Unknown names fall through to the
				// superclass.
				if( callOnChange )
					set_settings((RailSettings) newValue);
				else
					settings = (RailSettings) newValue;
				return true;
		}
		return super.setParameter(parameterName, newValue, callOnChange);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String parameterName)
	{
		switch(parameterName)
		{
			// Unchecked cast: if the caller's T is not RailSettings, the ClassCastException
			// appears at the call site, not here.
			case "settings": return (T)settings;
		}
		return super.getParameter( parameterName );
	}

	@Override
	public String[] getParameterNames()
	{
		// Built once on the first call and shared by all instances through the static field; the
		// superclass names come first and "settings" is appended last.
		if( parameterNames==null )
		{
			List<String> list = new ArrayList<String>( Arrays.asList(super.getParameterNames()) );
			list.add( "settings" );
			parameterNames = list.toArray( new String[list.size()] );
		}
		return parameterNames;
	}
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors =
			createElementDescriptors( RailShapeManager_xjal.class );


	//=========================================================================
	// Shapes caches
	//=========================================================================

	/**
	 * cache of track shapes, created on first request
	 */
	private Map<RailwayTrack, i> trackShapes;
	/**
	 * cache of switch shapes, created on first request
	 */
	private Map<RailwaySwitch, h> switchShapes;

	/**
	 * On a miss the shape is built and stored, so each later call for an equal track returns the
	 * same object; key matching follows RailwayTrack equality.
	 */
	i getTrackShape( RailwayTrack tr )
	{
		i ps = trackShapes.get(tr);
		if( ps==null )
		{
			ps = createTrackShape( tr );
			trackShapes.put(tr, ps);
		}
		return ps;
	}
	i createTrackShape( RailwayTrack tr )
	{
		// Throws NullPointerException when settings is null.
		RailYard_xjal ry = settings.a( tr.getRailYard() );
		return new i( ry, tr );
	}
	h getSwitchShape(RailwaySwitch rs)
	{
		h ps = switchShapes.get(rs);
		if( ps==null )
		{
			ps = createSwitchShape( rs );
			switchShapes.put(rs, ps);
		}
		return ps;
	}
	h createSwitchShape( RailwaySwitch rs )
	{
		RailYard_xjal ry = settings.a( rs.getRailYard() );
		return new h( ry, rs );
	}

	/**
	 * Returns null for a track whose shape was never requested.
	 */
	i findTrackShape( RailwayTrack tr )
	{
		return trackShapes.get( tr );
	}
	h findSwitchShape( RailwaySwitch rs )
	{
		return switchShapes.get( rs );
	}


	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas( Map<String, ViewArea> map )
	{if( map!=null ) { map.put( "_origin_VA", _origin_VA ); }
	// Adds one for the origin view area to the superclass count; a null map only counts and stores
	// nothing.
	return 1 + super.getViewAreas( map );
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined()
	{
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible( Agent agent )
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	//=========================================================================
	// Labels
	//=========================================================================

	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font( "SansSerif", Font.BOLD, 16 );
	@MireMexInternalCodegenAPI
	protected static final Font functionsFont = labelFont;
	@MireMexInternalCodegenAPI
	protected static final Font variablesFont = labelFont;
	@MireMexInternalCodegenAPI
	protected static final int VALUE_0 = 0;
	@MireMexInternalCodegenAPI
	protected static final int VALUE_1 = 1;
	@MireMexInternalCodegenAPI
	protected static final int VALUE_2 = 2;
	@MireMexInternalCodegenAPI
	protected static final int VALUE_3 = 3;
	@MireMexInternalCodegenAPI
	protected static final int VALUE_4 = 4;

	protected ShapeText parametersText;
	protected ShapeText functionsText;
	protected ShapeText variablesText;

	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		// Must run after createShapes, since the three texts are added by reference; doCreate
		// calls it before level.initialize.
		level.addAll( new LevelElement[]{ parametersText, functionsText, variablesText } );
	}

	protected Level level = new Level( this, "level", SHAPE_DRAW_2D3D, 0, true, true );

	private Level[] levels = { level };

	public Level[] getLevels()
	{
		return levels;
	}

	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup;

	//=========================================================================
	// Presentation and misc
	//=========================================================================
	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		// The parameters and functions labels are hidden; only the variables label stays visible.
		parametersText = new ShapeText( SHAPE_DRAW_2D, false, 70, 60, 0, 0, UtilitiesColor.gray, "Parameters", labelFont, ALIGNMENT_LEFT );
		parametersText.setVisible( false );
		functionsText = new ShapeText( SHAPE_DRAW_2D, false, 670, 60, 0, 0, UtilitiesColor.gray, "Functions", functionsFont, ALIGNMENT_LEFT );
		functionsText.setVisible( false );
		variablesText = new ShapeText( SHAPE_DRAW_2D, false, 370, 60, 0, 0, UtilitiesColor.gray, "Variables", variablesFont, ALIGNMENT_LEFT );
	}

	@MireMexInternalCodegenAPI
	private void initializeShapes()
	{
	}

	@MireMexInternalCodegenAPI
	private void finishShapes()
	{
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}
	//------------------ Constructors ------------------

	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = 2488416276762115416L;

	public RailShapeManager_xjal(Engine engine_xjal, Agent owner_xjal, AgentList<? extends RailShapeManager_xjal> populationOfThisReplicated_xjal)
	{
		super(engine_xjal, owner_xjal, populationOfThisReplicated_xjal);
		// createShapes comes first so the label texts exist; the caches are not made here but in
		// doCreate.
		createShapes();
		this.initializeBaseStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		initializeBaseStructureShapes();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		this.initializeBaseStructure();
	}
	@MireMexInternalCodegenAPI
	private void initializeBaseStructure()
	{
		this.initializeBaseStructureShapes();
	}

	@MireMexInternalCodegenAPI
	private void initializeBaseStructureShapes()
	{

	}
	public RailShapeManager_xjal()
	{
		createShapes();
	}

	/**
	 * Marks parameters as set before assigning, so the value passed here is kept rather than
	 * replaced by defaults.
	 */
	public RailShapeManager_xjal( RailSettings _settings )
	{
		createShapes();
		markParametersAreSet();
		settings = _settings;
	}

	@MireMexInternalCodegenAPI
	public void doCreate()
	{
		super.doCreate();
		// Resets the caches, so any shapes cached before doCreate are dropped.
		initializeCaches();
		//Shapes creation
		initializeShapes();
		addLevelElements();
		level.initialize();
		// The presentation group wraps the single level, which must already be initialized.
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{ level });
		modelElementsGroup = new ShapeModelElementsGroup( this,  (ModelElementDescriptor[])getElementProperty( "com.miremex.libraries.rail.RailShapeManager_xjal.icon", "modelElementDescriptors" ) );
		modelElementsGroup.setIconOffsets( 0, 0 );
		setupInitialConditions_xjal( RailShapeManager_xjal.class );
		finishShapes();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal( AgentExtension ext ) {
		// Applies only to an extension of both types, and only when the agent's current
		// spatial-metrics extension is not also a space-type one.
		if( ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType )
		{
			final Object st = this.tryExt( ExtAgentWithSpatialMetrics.class );
			if( !(st instanceof ExtWithSpaceType) )
			{
				ExtAgentWithSpatialMetrics e = (ExtAgentWithSpatialMetrics)ext;
				e.setSpeed( 0.01666666666666666666666666666667, MPS );
			}
		}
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
		initializeCaches();
	}

	@MireMexInternalCodegenAPI
	private void initializeCaches()
	{
		// Fresh empty maps replace any existing ones and discard all cached shapes.
		trackShapes = new HashMap<>();
		switchShapes = new HashMap<>();
	}


	public RailSettings get_RailSettings()
	{
		Agent owner = getOwner();
		// Returns the owner only when it is a RailSettings, otherwise null; this does not read the
		// settings field.
		if( owner instanceof RailSettings )
		{
			return (RailSettings)owner;
		}
		return null;
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB( LoggingType type ) { return false; }

	@Override
	public AgentList<? extends RailShapeManager_xjal> getPopulation()
	{
		return super.getPopulation();
	}

	@Override
	public List<? extends RailShapeManager_xjal> agentsInRange( double range )
	{
		return super.agentsInRange(range);
	}
}
