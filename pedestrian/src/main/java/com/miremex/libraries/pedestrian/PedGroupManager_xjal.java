/*
 * Manages pedestrian groups inside the simulation: it forms groups, breaks them up, moves
 * pedestrians in and out, changes a group's leader or formation, and tells registered listeners
 * about each change. Each pedestrian's PedExtension is pointed at its group on the way in and
 * cleared on the way out. A formation attached to a group is also registered as a listener for as
 * long as it stays attached. update forwards a tick to the formation of each active group. The
 * remaining members are agent scaffolding: the single settings parameter, a 500 by 500 space, and
 * one level holding three hidden labels.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;

import java.awt.Font;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PedGroupManager_xjal extends Agent {

	public com.miremex.libraries.pedestrian.PedSettings settings;

	@MireMexInternalCodegenAPI private static String[] parameterNames;

	/**
	 * Read-only live view over activeGroups that getGroups returns. It is transient, so it is
	 * rebuilt by initVariables and readCustomData instead of being restored from the stream.
	 */
	private transient Set<PedGroup> groups;
	private SequenceCounter groupIdCounter;
	/**
	 * The groups currently under management, kept in insertion order, so update and getGroups
	 * visit groups in the order they were added. A group is added only by assemble and leaves
	 * through disassemble or when removePed empties it.
	 */
	private LinkedHashSet<PedGroup> activeGroups = new LinkedHashSet<>();
	/**
	 * Listeners in registration order; every notify method calls them in this order, and
	 * formations appear here while attached to a group.
	 */
	private LinkedList<PedGroupListener> listeners = new LinkedList<>();

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedGroupManager_xjal.class);

	@MireMexInternalCodegenAPI protected static final int _STATECHART_COUNT_xjal = 0;
	@MireMexInternalCodegenAPI protected static final Font _ParametersLabel_Font = new Font("SansSerif",1,16);
	@MireMexInternalCodegenAPI protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font;
	@MireMexInternalCodegenAPI protected static final Font _VariablesLabel_Font = _ParametersLabel_Font;
	@MireMexInternalCodegenAPI protected static final int _ParametersLabel = 1;
	@MireMexInternalCodegenAPI protected static final int _FunctionsLabel = 2;
	@MireMexInternalCodegenAPI protected static final int _VariablesLabel = 3;
	@MireMexInternalCodegenAPI protected static final int _SHAPE_NEXT_ID_xjal = 4;
	protected ShapeText ParametersLabel;
	protected ShapeText FunctionsLabel;
	protected ShapeText VariablesLabel;
	protected Level level;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;

	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

	@MireMexInternalCodegenAPI
	public com.miremex.libraries.pedestrian.PedSettings _settings_DefaultValue_xjal() {
		PedGroupManager_xjal pedGroupManager = this;
		return null;
	}

	/**
	 * Uses reference comparison, so passing the same object again fires no hooks. Otherwise the
	 * old value reaches onChange_settings_xjal before the general onChange runs.
	 */
	public void set_settings(com.miremex.libraries.pedestrian.PedSettings settings) {
		if ( settings == this.settings) {
			return;
		}
		com.miremex.libraries.pedestrian.PedSettings old_settings = this.settings;
		this.settings = settings;
		onChange_settings_xjal( old_settings );
		onChange();
	}

	protected void onChange_settings() {
		onChange_settings_xjal( settings );
	}

	@MireMexInternalCodegenAPI
	protected void onChange_settings_xjal( com.miremex.libraries.pedestrian.PedSettings old_settings ) {

	}


	/**
	 * Runs initialize straight away, so the level and labels exist before doCreate adds them to
	 * the level.
	 */
	public PedGroupManager_xjal(Engine engine, Agent owner, AgentList<? extends PedGroupManager_xjal> pop) {
		super(engine, owner, pop);
		initialize();
	}

	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onOwnerInit();
	}

	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initialize();
	}

	@MireMexInternalCodegenAPI
	private void initialize() {
		createLevels();
		onOwnerInit();
	}

	@MireMexInternalCodegenAPI
	private void onOwnerInit() {

	}

	/**
	 * Default constructor for the agent class
	 */
	public PedGroupManager_xjal () {
	}

	/**
	 * Marks the parameters as set before storing the given settings.
	 */
	public PedGroupManager_xjal (com.miremex.libraries.pedestrian.PedSettings settings) {
		markParametersAreSet();
		this.settings = settings;
	}

	/**
	 * The order matters here: initVariables runs first so the group view exists, labels are added
	 * before level.initialize, and the level is initialized before the presentation group that
	 * wraps it is built.
	 */
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		initVariables();
		Map<String, Object> ucontainer_0 = (Map) ((ExtRootModelAgent)getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
		initCustomElements();
		addLevelElements();
		level.initialize();
		presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {level});
		presentation.getConfiguration3D().setEnvironmentRotationX(0.000f);
		presentation.getConfiguration3D().setEnvironmentRotationY(0.000f);
		presentation.getConfiguration3D().setEnvironmentRotationZ(0.000f);
		presentation.getConfiguration3D().setEnvironmentIntensity(1.00);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		icon = new ShapeModelElementsGroup(this, (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.pedestrian.PedGroupManager_xjal.icon", "modelElementDescriptors"), new Object[0]);
		icon.setIconOffsets( 0.0,0.0);
		// Sets a 500 by 500 space with zero depth; disableSteps then turns off step execution for
		// this agent.
		setupSpace(  500.0 , 500.0 , 0.0);
		disableSteps(); 
		setNetworkUserDefined( );
		setLayoutType( LAYOUT_USER_DEFINED); 
		setupInitialConditions_xjal(PedGroupManager_xjal.class);
		finishCreate();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal( AgentExtension ext ) {
		// Sets the speed only when the extension has both capabilities and the existing spatial
		// extension is not already space-typed. The value 1 / 60. m/s works out to one metre per
		// simulated minute.
		if ( ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType  && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType) ) {
			((ExtAgentWithSpatialMetrics)ext).setSpeed(  1 / 60. , MPS); 
		}
	}

	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initVariables();
	}

	@MireMexInternalCodegenAPI
	private void initVariables() {
		// The unmodifiable view wraps activeGroups rather than copying it, so later additions and
		// removals show through getGroups at once.
		groups = java.util.Collections.unmodifiableSet(activeGroups);
		// Ids restart from a fresh counter each time the plain variables are set up.
		groupIdCounter = new SequenceCounter();
	}

	/**
	 * Returns the owner only when the owner itself is a PedSettings agent, and null in every other
	 * case, including when there is no owner.
	 */
	public com.miremex.libraries.pedestrian.PedSettings get_PedSettings() {
		Agent owner = this.getOwner();
		if ( owner instanceof com.miremex.libraries.pedestrian.PedSettings ) {
			return (com.miremex.libraries.pedestrian.PedSettings)owner;
		}
		return null;
	}

	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
		return _childrenCommonAnimationSettings_xjal;
	}

	@MireMexInternalCodegenAPI
	public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
		return false;
	}

	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean drawOverAgents, LinkToAgentAnimator linkDrawer) {
		super.drawLinksToAgents(drawOverAgents, linkDrawer);


	}

	@Override
	public AgentList<? extends PedGroupManager_xjal> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends PedGroupManager_xjal> agentsInRange(double distance) {
		return super.agentsInRange(distance);
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) {
		return false;
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        level.addAll(new LevelElement[] {ParametersLabel, FunctionsLabel, VariablesLabel});
    }

    @Override
    public Level[] getLevels() {
        return this.levels;
    }

	@MireMexInternalCodegenAPI
	private void createLabels() {
			// The three labels are built hidden on a 2D row at y = 60, with Parameters at x 70,
			// Variables at 370 and Functions at 670. They are built into locals first and then
			// assigned to the fields together.
			ShapeText ParametersLabel_1 = new ShapeText(SHAPE_DRAW_2D , false, 70 , 60 , 0 , 0 , ColorConstants.gray, "Parameters" , _ParametersLabel_Font, ALIGNMENT_LEFT);
			ParametersLabel_1.setVisible( false);
			ShapeText FunctionsLabel_1 = new ShapeText(SHAPE_DRAW_2D , false, 670 , 60 , 0 , 0 , ColorConstants.gray, "Functions" , _FunctionsLabel_Font, ALIGNMENT_LEFT);
			FunctionsLabel_1.setVisible( false);
			ShapeText VariablesLabel_1 = new ShapeText(SHAPE_DRAW_2D , false, 370 , 60 , 0 , 0 , ColorConstants.gray, "Variables" , _VariablesLabel_Font, ALIGNMENT_LEFT);
			VariablesLabel_1.setVisible( false);
			ParametersLabel = ParametersLabel_1;
			FunctionsLabel = FunctionsLabel_1;
			VariablesLabel = VariablesLabel_1;
	
	}

	@MireMexInternalCodegenAPI
	private void initCustomElements() {

	}

	@MireMexInternalCodegenAPI
	private void finishCreate() {
	}

	/**
	 * Must run before createLabels' results are used: addLevelElements in doCreate expects level
	 * and all three labels to be non-null.
	 */
	private void createLevels() {
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0d, true, true);
		levels = new Level[] {level};
		createLabels();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	@MireMexInternalCodegenAPI
	private String[] createParameterNames(){
		// Parameter names from the superclass come first, and "settings" is appended last.
		List<String> parameterNamesList = new ArrayList<>(Arrays.asList(super.getParameterNames()));

		parameterNamesList.add("settings");

		String[] parameterNamesList_tempArray = new String[parameterNamesList.size()];
		parameterNamesList_tempArray = parameterNamesList.toArray(parameterNamesList_tempArray);
		return parameterNamesList_tempArray;
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		settings = _settings_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String parameterName, Object value, boolean onChange) {
		switch(parameterName){
			// With onChange true, the value goes through set_settings and its hooks. Otherwise it
			// is stored directly and no hook runs. Either way "settings" reports true, and any
			// other name falls through to the superclass.
			case "settings": if (onChange) {set_settings( (com.miremex.libraries.pedestrian.PedSettings)value);} else {settings = (com.miremex.libraries.pedestrian.PedSettings)value;} return true;
		}
		return super.setParameter(parameterName, value, onChange);
	}

	@SuppressWarnings("unchecked") @Override
	public <T> T getParameter(String parameterName) {
		switch(parameterName){
			case "settings": return (T)settings;
		}
		return super.getParameter(parameterName);
	}

	@Override
	public String[] getParameterNames() {
		// Built lazily once and kept in a static field, so every instance shares the same array.
		if (parameterNames == null){
			parameterNames = createParameterNames();
		}
		return parameterNames;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}


	/**
	 * Gives the group an id if it has none, then links each pedestrian to the group. The leader
	 * and formation are set explicitly, so no pedAdded or leaderChanged events fire during
	 * assembly.
	 */
	public PedGroup assemble(Collection<? extends Agent> peds, Agent leader, AbstractFormation formation) {
		PedGroup group = new PedGroup(this);
		assignGroupId(group);

		for (Agent ped : peds) {
			// findExtension is called for every pedestrian, and its result is used without a null
			// check, so each agent in peds is expected to carry a PedExtension.
			PedExtension ext = PedExtension.findExtension(ped);
			group.addPed(ped);
			ext.setGroup(group);
		}
		group.setLeader(leader);
		group.setPedFormation(formation);

		activeGroups.add(group);
		// The formation is registered before notifyAssembled runs, so it receives the
		// groupAssembled event for its own group.
		addListener(formation);

		notifyAssembled(group);

		return group;
	}

	public void disassemble(PedGroup group) {
		// Detaches the formation listener first, so the formation hears none of the per-pedestrian
		// removal events that follow.
		removeListener((AbstractFormation) group.getPedFormation());
		// Walks backwards because removePed shrinks the list. With peds [A, B, C] and leader A, C
		// and B go first, then A; the group is empty by then, so the leader is cleared without a
		// leaderChanged event.
		for (int i = group.size() - 1; i >= 0; --i) {
			removePed(group, group.getPeds().get(i));
		}

		// If the last removePed already dropped the emptied group and announced it, remove returns
		// false here. That stops groupDisassembled from firing twice.
		if (activeGroups.remove(group)) {
			notifyDisassembled(group);
		}
	}

	/**
	 * Does nothing when the leader is unchanged. Otherwise listeners get both the previous leader
	 * and the new one, and the previous one may be null.
	 */
	public void setLeader(PedGroup group, Agent newLeader) {
		if (group.getLeader() == newLeader) {
			return;
		}
		Agent previousLeader = group.getLeader();
		group.setLeader(newLeader);

		notifyLeaderChanged(group, previousLeader, newLeader);
	}

	public void setFormation(PedGroup group, AbstractFormation newFormation) {
		if (group.getPedFormation() == newFormation) {
			return;
		}

		// The outgoing formation is unregistered before the event fires and the new one is
		// registered first. Only the new formation therefore hears formationChanged, and
		// releaseGroup runs on the old one after all listeners have run.
		AbstractFormation current = (AbstractFormation) group.getPedFormation();
		removeListener(current);

		group.setPedFormation(newFormation);
		addListener(newFormation);

		notifyFormationChanged(group, current, newFormation);

		current.releaseGroup();
	}

	/**
	 * Promotes the pedestrian to leader when the group has none. In that case leaderChanged fires
	 * before pedAdded.
	 */
	public void addPed(PedGroup group, Agent ped) {
		PedExtension ext = PedExtension.findExtension(ped);
		group.addPed(ped);
		ext.setGroup(group);

		if (group.getLeader() == null) {
			setLeader(group, ped);
		}
		notifyPedAdded(group, ped);
	}


	/**
	 * Clears the pedestrian's group link. If the leader leaves and others remain, the first
	 * remaining pedestrian becomes leader through setLeader, so leaderChanged fires before
	 * pedRemoved.
	 */
	public void removePed(PedGroup group, Agent ped) {
		PedExtension ext = PedExtension.findExtension(ped);
		group.removePed(ped);
		ext.setGroup(null);

		if (group.getLeader() == ped) {
			if (group.size() == 0) {
				group.setLeader(null);
			} else {
				setLeader(group, group.getPeds().get(0));
			}
		}

		notifyPedRemoved(group, ped);

		// an empty group is dropped unless it is still being assembled
		if (!group.isAssembling() && group.size() == 0) {
			this.activeGroups.remove(group);
			notifyDisassembled(group);
		}
	}

	/**
	 * Like the other notify methods, this calls each registered listener once, in registration
	 * order, on the caller's thread.
	 */
	private void notifyAssembled(PedGroup group) {
		for (PedGroupListener listener : listeners) {
			listener.groupAssembled(group);
		}
	}

	private void notifyDisassembled(PedGroup group) {
		for (PedGroupListener listener : listeners) {
			listener.groupDisassembled(group);
		}
	}

	private void notifyLeaderChanged(PedGroup group, Agent previousLeader, Agent newLeader) {
		for (PedGroupListener listener : listeners) {
			listener.leaderChanged(group, previousLeader, newLeader);
		}
	}

	private void notifyFormationChanged(PedGroup group,
			PedFormation oldFormation, PedFormation newFormation) {

		for (PedGroupListener listener : listeners) {
			listener.formationChanged(group, oldFormation, newFormation);
		}
	}

	private void notifyPedAdded(PedGroup group, Agent added) {
		for (PedGroupListener listener : listeners) {
			listener.pedAdded(group, added);
		}
	}

	private void notifyPedRemoved(PedGroup group, Agent removed) {
		for (PedGroupListener listener : listeners) {
			listener.pedRemoved(group, removed);
		}
	}

	/**
	 * Callers get the live read-only view, which cannot be used to add or remove groups.
	 */
	public Set<PedGroup> getGroups() {
		return groups;
	}

	protected void addListener(PedGroupListener listener) {
		this.listeners.add(listener);
	}

	protected void removeListener(PedGroupListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Forwards one update to the formation of each active group, in insertion order.
	 */
	protected void update() {
		for (PedGroup group : activeGroups) {
			group.getPedFormation().update();
		}
	}

	/**
	 * Any id above -1 counts as already assigned and is kept. Only ids of -1 or lower draw the
	 * next value from groupIdCounter.
	 */
	private void assignGroupId(PedGroup group) {
		if (group.getId() > -1) {
			return;
		}

		group.setId(groupIdCounter.next());
	}

	@SuppressWarnings("unchecked")
	public void readCustomData( ObjectInputStream ois ) {
		groups = java.util.Collections.unmodifiableSet(this.activeGroups);
	}


	/**
	 * Thin wrapper over the agent's current model time.
	 */
	private double currentTime() {
		return time();
	}

}
