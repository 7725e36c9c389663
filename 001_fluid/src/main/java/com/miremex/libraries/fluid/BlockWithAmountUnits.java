/*
 * Works out whether a fluid block measures amounts as mass or volume, and from that picks its
 * amount and flow-rate units. The type is resolved lazily and cached: the block takes it from the
 * nearest owner that is also a BlockWithAmountUnits, and falls back to defaultAmountType only when
 * no such owner exists. The remaining code builds the block's single drawing level during
 * construction. doCreate then wraps that level in a 3D presentation group with fixed environment
 * settings and builds the icon. Both doCreate and setupPlainVariables_xjal clear the cached type,
 * so it is resolved again against the current owner chain.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a base class for common parts of different flow blocks
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BlockWithAmountUnits extends FlowchartBlock
{
	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors =
		createElementDescriptors (BlockWithAmountUnits.class);

	// Cached resolved type; null means not yet resolved, and resetAmountType puts it back to null.
	protected AmountType amountType;

	// Resolves only on the first call; later calls return the cached value even if the owner chain
	// changes, until resetAmountType clears it.
	AmountType resolveAmountType()
	{
		if (this.amountType == null){
			this.amountType = findAmountType();
		}
		return this.amountType;
	}

	// Each block asks its nearest block ancestor, which resolves the same way, so the topmost
	// block decides. For example, with block C inside B inside A and no cached types, C asks B, B
	// asks A, and A has no block owner, so A's default becomes the type of all three.
	AmountType findAmountType()
	{
		AmountType resolved = null;
		Agent currentAgent = getOwner();
		while (currentAgent != null)
		{
			if (currentAgent instanceof BlockWithAmountUnits)
			{
				resolved = ((BlockWithAmountUnits)currentAgent).resolveAmountType();
				break;
			}
			currentAgent = currentAgent.getOwner();
		}

		// The default is evaluated only when no owner's type was found.
		return resolved != null ? resolved : defaultAmountType();
	}

	// The base version throws UnsupportedOperationException, so a block with no block ancestor
	// fails on its first resolution unless a subclass overrides this or sets amountType.
	AmountType defaultAmountType()
	{
		throw new UnsupportedOperationException();
	}

	// Reports through error() with both type names when the resolved type is not compatible with
	// the required one; compatibility is decided by AmountType.isCompatibleTo.
	void verifyAmountType(AmountType requeredType)
	{
		if (!resolveAmountType().isCompatibleTo(requeredType))
		{
			error(Messages.a(Messages.J, requeredType.getName(), resolveAmountType()
					.getName()));
		}
	}

	// Checks two given types against each other without consulting this block's own type; the
	// message takes no arguments.
	void verifyCompatible(AmountType real, AmountType required)
	{
		if (!real.isCompatibleTo(required))
		{
			error(Messages.a(Messages.K));
		}
	}

	// Only MASS maps to kilograms; every other resolved type maps to cubic metres.
	AmountUnits getAmountUnits()
	{
		return resolveAmountType() == AmountType.MASS ?
						KILOGRAM : CUBIC_METER;
	}

	// Same rule for rates: kilograms per second for MASS, cubic metres per second for any other
	// type.
	FlowRateUnits getFlowRateUnits()
	{
		return resolveAmountType() == AmountType.MASS ?
						KILOGRAM_PER_SECOND : CUBIC_METER_PER_SECOND;
	}

	// The base version reports an error whenever it is called.
	public void resetStats()
	{
		error("INTERNAL ERROR: resetStats() is not implemented");
	}

	private double currentTime()
	{
		return time();
	}


	
	
	
	
	
	// The single view area of this block, anchored at the origin with size 1000 by 600.
	public ViewArea _origin_VA = new ViewArea(this,"[Origin]",0,0,1000,600);
	@MireMexInternalCodegenAPI static protected final int _STATECHART_COUNT_xjal = 0;
	@MireMexInternalCodegenAPI static protected final int _SHAPE_NEXT_ID_xjal = 1;

	@MireMexInternalCodegenAPI @Override
	public int getViewAreas(Map<String, ViewArea> tempViewAreas) {
		// A null map is allowed: nothing is stored, but the count is still returned, one for this
		// block plus whatever the superclass reports.
		if(tempViewAreas != null)
		{
			tempViewAreas.put("_origin_VA",_origin_VA);
		}
		return 1 + super.getViewAreas(tempViewAreas);
	}

	@MireMexInternalCodegenAPI @Override
	public boolean isPublicPresentationDefined(){return false;}

	@MireMexInternalCodegenAPI @Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent){return super.isEmbeddedAgentPresentationVisible(agent);}

	@MireMexInternalCodegenAPI @SuppressWarnings("unchecked") 
	private void initLevelElements()
	{
		level.addAll(
				);
	}
	protected Level level;
	@MireMexInternalCodegenAPI private void afterLevelsCreated(){}

	@MireMexInternalCodegenAPI private void preInitialize(){}

	@MireMexInternalCodegenAPI private void postCreate(){}

	// Must run before doCreate, because doCreate initializes this level and passes it to the
	// presentation group.
	private void createLevels()
	{
		level = new Level(this,"level",SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = new Level[]{level};
		afterLevelsCreated();
	}
	private Level[] levels;
	public Level[] getLevels()
	{
		return levels;
	}

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentation;
	}

	protected ShapeTopLevelPresentationGroup presentation;

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return icon;
	}

	protected ShapeModelElementsGroup icon;

	@MireMexInternalCodegenAPI private void updateOwnerState() {}

	

/** Use this constructor to create new BlockWithAmountUnits instance */
public BlockWithAmountUnits(Engine engine_xjal , Agent owner_xjal, AgentList<? extends BlockWithAmountUnits> population_xjal )
{
	super(engine_xjal, owner_xjal, population_xjal);
// Building the structure here gives the level a value before doCreate uses it.
initStructure();}



@MireMexInternalCodegenAPI @Override
public void onOwnerChanged_xjal() {
super.onOwnerChanged_xjal();
	
	updateOwnerState();
}

@MireMexInternalCodegenAPI @Override
public void instantiateBaseStructure_xjal()
{
	super.instantiateBaseStructure_xjal();
	initStructure();
}

@MireMexInternalCodegenAPI private void initStructure()
{
	createLevels();
	updateOwnerState();
}

// Does not call initStructure, so level and levels stay null until instantiateBaseStructure_xjal
// runs.
public BlockWithAmountUnits(){}

@Override
@MireMexInternalCodegenAPI public void doCreate()
{
	super.doCreate();
	// Clears any cached type before creation continues, so resolution later follows the owner
	// chain as it is now.
	resetAmountType();
	
	Map usdCollections = (Map) ((ExtRootModelAgent) getRootAgent().ext( ExtRootModelAgent.class )).getCustomObject(
					"UsdCollections",
					() -> {
						return new LinkedHashMap<>();
					});
	preInitialize();
	
	initLevelElements();
	// The level is initialized after initLevelElements has added its (here empty) element set.
	level.initialize();
	this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0,0,0,0, 
		 new Object[]{ level
		}
	);
	
	// The environment has no rotation and full intensity and is used for both background and
	// lighting, with no skybox and a silver background colour.
	presentation.getConfiguration3D().setEnvironmentRotationX(0f);
	presentation.getConfiguration3D().setEnvironmentRotationY(0f);
	presentation.getConfiguration3D().setEnvironmentRotationZ(0f);
	presentation.getConfiguration3D().setEnvironmentIntensity(1d);
	presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
	presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
	presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
	presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
	
	// The icon's descriptors come from the element property stored under this class's icon key.
	icon = new ShapeModelElementsGroup( this
	, (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.fluid.BlockWithAmountUnits.icon", "modelElementDescriptors")
	
	); 
	icon.setIconOffsets( 0.0 , 0.0 );
	setupSpace(500.0, 500.0, 0.0 );
	
	disableSteps();
	
	setNetworkUserDefined();
	setLayoutType(LAYOUT_USER_DEFINED);
	
	setupInitialConditions_xjal(BlockWithAmountUnits.class);
	postCreate();
}

@Override
@MireMexInternalCodegenAPI public void doStart()
{
	super.doStart();
}

@MireMexInternalCodegenAPI public void setupPlainVariables_xjal()
{
	// Repeats the reset so the type is re-resolved whenever plain variables are set up again.
	resetAmountType();
}

@MireMexInternalCodegenAPI
private void resetAmountType()
	{
		this.amountType = null;
	}

/**
 * Returns common animation (appearance) properties of automatically drawn links
 * to children agents.
 */
public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal()
{
	// Returns the shared static settings: black solid lines of width 1 with no arrows.
	return _childrenCommonAnimationSettings_xjal;
}

/**
 * Links to children agents are not drawn above those children.
 */
@MireMexInternalCodegenAPI
public boolean getChildrenLinkToAgentDrawAboveAgents_xjal()
{
	return false;
}

/**
 * Common animation & rendering properties of all links to children agents
 * drawn by this agent.
 */
@MireMexInternalCodegenAPI
public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0d, BlockWithAmountUnits.LINE_STYLE_SOLID, BlockWithAmountUnits.ARROW_NONE, 0.0d);

@MireMexInternalCodegenAPI @Override
public void drawLinksToAgents( boolean aboveAgents, LinkToAgentAnimator animator )
{
	super.drawLinksToAgents( aboveAgents, animator );
}

@Override
public AgentList<? extends BlockWithAmountUnits> getPopulation()
{
	return super.getPopulation();
}

@Override
public List<? extends BlockWithAmountUnits> agentsInRange( double range )
{
	return super.agentsInRange( range );
}
}
