/*
 * An agent type with an essentially empty presentation: one level with no elements, a top-level
 * presentation group wrapping that level, one origin view area and a link collection named
 * connections. The engine-taking constructor and instantiateBaseStructure_xjal both call
 * initStructure, which creates the level. doCreate then relies on that level existing, initializes
 * it, builds the presentation and icon groups, and configures a 500 by 500 space with steps
 * disabled and user-defined network and layout. Most hook methods such as onLevelsCreated,
 * onCreateFinished and initVariables have empty bodies here.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Scale;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FakeForRunConfiguration extends Agent {
	/**
	 * Built once when the class is initialized and shared by every instance; the getter hands out
	 * that same map.
	 */
	@MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FakeForRunConfiguration.class);
	@MireMexInternalCodegenAPI public Map<String, IElementDescriptor> getElementDesciptors() { return elementDescriptors; }

	@MireMexCustomProposalPriority(type=MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new com.miremex.engine.Scale( 10.0 );
	public Scale getScale() { return scale; }

	private double currentTime() { return time(); }

	/**
	 * No statecharts are declared for this agent type.
	 */
	@MireMexInternalCodegenAPI protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * A single view area at the origin, 1000 wide and 600 high.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(java.util.Map<String, ViewArea> views){
		// A null map means the caller only wants the count, so nothing is stored.
		if (views!=null) {
			views.put("_origin_VA", _origin_VA);
		}
		// Adds this class's one view area to the superclass count, so if the superclass reports 0
		// the result is 1.
		return 1 + super.getViewAreas(views);
	}

	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 1;
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() { return false; }

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agentInGroup) {
		return super.isEmbeddedAgentPresentationVisible(agentInGroup);
	}

	// presentation
	protected Level level;
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// Passes an empty array, so the level holds no presentation elements.
		level.addAll(new LevelElement[0]);
	}

	/**
	 * Holds exactly the one level once createLevels has run; null before that.
	 */
	private Level[] levels;

	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void onLevelsCreated() {
	}

	@MireMexInternalCodegenAPI
	private void onBeforeLevelsAdded() {
	}

	@MireMexInternalCodegenAPI
	private void onCreateFinished() {
	}

	private void createLevels() {
		// The level is assigned before the levels array is built, because the array wraps this
		// same instance.
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = new Level[] {
			level
		};
		onLevelsCreated();
	}
	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	// ELEMENT connections
	@MireMexInternalCodegenAPI public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0 );
	/**
	 * All links share the static settings above: a black, solid, width-1 line without arrows.
	 */
	public LinkToAgentCollection<Agent, Agent> connections = new LinkToAgentStandardImpl(this, _connections_commonAnimationSettings_xjal );

	// ENDOF ELEMENT connections

	public FakeForRunConfiguration(Engine __engine, Agent owner, AgentList<? extends FakeForRunConfiguration> agentList) {
		super(__engine, owner, agentList);
		// Builds the level right away, so doCreate can use it later.
		initStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		// Re-runs owner-dependent setup after the superclass has processed the new owner.
		initOwnerDependent();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// The no-argument constructor builds nothing, so this call is what creates the level on
		// that path.
		initStructure();
	}

	@MireMexInternalCodegenAPI
	private void initStructure() {
		createLevels();

		// Runs after createLevels, so owner-dependent setup can already see the level.
		initOwnerDependent();
	}

	@MireMexInternalCodegenAPI
	private void initOwnerDependent() {
	}

	/**
	 * Leaves level null until instantiateBaseStructure_xjal runs, and doCreate dereferences level,
	 * so that call must come first.
	 */
	public FakeForRunConfiguration() {
	}
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate(){
		super.doCreate();
		initVariables();
		// The cast is unchecked; it succeeds only if the root's "UsdCollections" custom object is
		// a Map, and the supplier provides an empty LinkedHashMap as the factory.
		Map<Object, Object> models = (Map<Object, Object>)getRootAgent().ext(ExtRootModelAgent.class).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());

		onBeforeLevelsAdded();
		this.addLevelElements();
		// The level is initialized before the presentation group is built around it.
		level.initialize();
		presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0,
			level
		);

		// Throws ClassCastException if the named element property is not a
		// ModelElementDescriptorUtils array.
		icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.modules.navigation_mesh.FakeForRunConfiguration.icon", "modelElementDescriptors" ), new Object[0]);
		icon.setIconOffsets(0.0, 0.0);

		// The space is 500 by 500 with zero depth, which is smaller than the 1000 by 600 view
		// area.
		setupSpace(500.0, 500.0, 0.0);
		disableSteps();
		setNetworkUserDefined();
		setLayoutType(LAYOUT_USER_DEFINED);
		setupInitialConditions_xjal(FakeForRunConfiguration.class);
		this.onCreateFinished();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart(){
		super.doStart();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		// Shares initVariables with doCreate, so both paths set variables the same way.
		initVariables();
	}

	@MireMexInternalCodegenAPI
	private void initVariables() {
	}
	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}
	@Override
	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean _movedWithinTheNode, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(_movedWithinTheNode, animator);
		// Links of this agent are drawn only when the flag is true, and always after the
		// superclass has drawn its own links.
		if (_movedWithinTheNode) {
			animator.drawLink(this, connections, true, true);
		}
	}

	@Override
	public AgentList<? extends FakeForRunConfiguration> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends FakeForRunConfiguration> agentsInRange(double radius) {
		return super.agentsInRange(radius);
	}

} // Agent
