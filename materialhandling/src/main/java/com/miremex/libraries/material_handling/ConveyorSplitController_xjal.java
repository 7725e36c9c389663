/*
 * Moves an agent handed over at a conveyor spur through an embedded enter, transfer and exit
 * chain, then passes it back to the flowchart that sent it. acceptAgent records an entry holding
 * the agent, its flowchart, its spur and a target location, and pushes the agent into enter. Enter
 * feeds transfer, which reads the stored location, and transfer feeds exit, whose callback returns
 * the agent to the recorded flowchart. The agentEntries map is the shared state: the transfer and
 * exit callbacks look up the entry that acceptAgent put there, and entries leave it on exit, on
 * removal from enter or through releaseAgent. The embedded blocks are built in createStructure,
 * configured and wired in doCreate, and started in doStart.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorPortImpl;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConveyorSplitController_xjal<T extends Agent> extends MHLBlock_xjal {

	public ConveyorPath<T> conveyor;

	@MireMexCustomSerialization
	private transient LinkedHashMap<Agent, AgentEntry> agentEntries = new LinkedHashMap<Agent, AgentEntry>();

	/**
	 * Per-agent record of where the agent came from and where transfer should move it. The
	 * location is computed once, at construction.
	 */
	private class AgentEntry implements Serializable {
		private static final long serialVersionUID = 1;
		@MireMexCustomSerialization
		private final transient T agent;
		@MireMexCustomSerialization
		private final transient InternalFlowchart_xjal flowchart;
		@MireMexCustomSerialization
		private final transient ConveyorSpur<?> spur;

		private final ILocation location;

		private AgentEntry(T agent, InternalFlowchart_xjal flowchart, ConveyorSpur<?> spur) {
			super();
			this.agent = agent;
			this.flowchart =  flowchart;
			this.spur = spur;
			this.location = createLocation();
		}

		private ILocation createLocation() {
			// The target conveyor is connection 0 of the port paired with the spur.
			final ConveyorPath<?> c = ((ConveyorPortImpl)spur.getPairedPort()).getConnection(0);
			// The offset is the negated merge length in metres, so a merge length of 1.5 m gives
			// -1.5 on that conveyor.
			return new LocationConveyorOffset(c, -spur.getMergeLength(METER));
		}
	}

	@MireMexInternalCodegenAPI
	public ConveyorPath<T> _conveyor_DefaultValue_xjal() {
		return null;
	}

	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorSplitController_xjal.class);
	@MireMexInternalCodegenAPI
	protected static final int DEFAULT_FLAG = 0;
	@MireMexInternalCodegenAPI
	protected static final int LEGACY_FLAG = 2;
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
	public Enter<T> enter;
	public Exit<T> exit;
	public ConveyorTransfer_xjal<Agent> transfer;
	protected Level level;
	private Level[] levels;

	public void set_conveyor(ConveyorPath<T> conveyor) {
		// The same reference returns at once, so neither applyConveyor nor onChange runs.
		if(conveyor == this.conveyor)
			return;
		ConveyorPath<T> oldObject = this.conveyor;
		this.conveyor = conveyor;
		// applyConveyor receives the previous value. The new value is already in the field when it
		// runs, and onChange follows it.
		this.applyConveyor(oldObject);
		onChange();

	}

	protected void refreshConveyor() {
		// The current conveyor is passed in the old-value slot, so an override sees old and new as
		// the same object.
		applyConveyor(conveyor);
	}

	@MireMexInternalCodegenAPI
	protected void applyConveyor(ConveyorPath<T> oldObject) {
		// override if necessary
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		conveyor = _conveyor_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean callOnChange) {
		switch (name) {
		case "conveyor":
			// With callOnChange false the field is assigned directly, and applyConveyor and
			// onChange are skipped.
			if(callOnChange)
				set_conveyor((ConveyorPath<T>)value);
			else
				conveyor = (ConveyorPath<T>)value;
			return true;
		}
		return super.setParameter(name, value, callOnChange);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch (name) {
		case "conveyor":
			return (T)conveyor;
		}
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterNames() { 
		String[] names = parameterNamesCache;
		if (names == null)
		{
			// The superclass names come first and "conveyor" is appended last.
			List<String> parNames = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			parNames.add("conveyor");
			names = parNames.toArray(new String[parNames.size()]);
			parameterNamesCache = names;
		}
		return names;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent a) {
		// These checks compare references against the three embedded blocks; any other agent falls
		// through to the superclass.
		if (a == enter)
			return "enter";
		if (a == exit)
			return "exit";
		if (a == transfer)
			return "transfer";
		else
		return super.getNameOf(a);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent a) {
		return super.getAnimationSettingsOf(a);
	}

	@Override
	public String getNameOf(AgentList<?> l) {
		return super.getNameOf(l);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> l) {
		return super.getAnimationSettingsOf(l);
	}

	protected Enter<T> createEnter() {
		// The onRemove override keeps agentEntries in step when an agent is taken out of enter.
		return new Enter<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) { return false; }
			@Override
			public void onRemove(T agent) {
				handleEnterRemove(this, agent);
			}
		};
	}

	private void configureEnter(final Enter<T> __block, final TableInput __input) {
		__block.locationType = __block._locationType_DefaultValue_xjal();
		__block.locationXYZInNetwork = __block._locationXYZInNetwork_DefaultValue_xjal();
		__block.addToCustomPopulation = __block._addToCustomPopulation_DefaultValue_xjal();
		// With pushProtocol off, enter is set to the value other than push for how agents leave
		// it.
		__block.pushProtocol = false;
	}

	@MireMexInternalCodegenAPI
	private void configureEnterSpeed(final Enter<T> __block, final TableInput __input) {
		// Enter and exit are each given a speed of 10 m/s here.
		__block.setSpeed(10.0, MPS);
	}

	protected Exit<T> createExit() {
		// Each agent that leaves exit goes through handleExitAgent, which returns it to its
		// flowchart.
		return new Exit<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) { return false; }
			@Override
			public void onExit(T agent) {
				handleExitAgent(this, agent);
			}
		};
	}

	private void configureExit(final Exit<T> __block, final TableInput __input) {
	}

	@MireMexInternalCodegenAPI
	private void configureExitSpeed(final Exit<T> __block, final TableInput __input) {
		__block.setSpeed(10.0, MPS);
	}

	protected ConveyorTransfer_xjal<Agent> createTransfer() {
		// Transfer asks location(agent) for each agent's destination and reports each departure
		// through onExit; both are routed back to this controller.
		return new ConveyorTransfer_xjal<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) { return false; }
			@Override
			public ILocation location(Agent agent) {
				return transferLocation(this, agent);
			}
			@Override
			public void onExit(Agent agent) {
				onTransferExit(this, agent);
        	}
		};
	}

	private void configureTransfer(final ConveyorTransfer_xjal<Agent> __block, final TableInput __input) {
	}

	@MireMexInternalCodegenAPI
	private void configureTransferDefaults(final ConveyorTransfer_xjal<Agent> __block, final TableInput __input) {
	}

	private void handleEnterRemove(Enter<T> enter, T a) {
		removeEntry(a);
	}

	private void handleExitAgent(Exit<T> exit, T a) {
		// The flowchart is read before the entry is removed, because removeEntry discards the only
		// reference to it.
		final AgentEntry entry = agentEntries.get(a);
		final InternalFlowchart_xjal flow = entry.flowchart;
		removeEntry(a);
		// The agent is handed back only after its entry is gone, so agentEntries no longer holds
		// it when the flowchart receives it.
		flow.acceptAgent(a);
	}

	private ILocation transferLocation(ConveyorTransfer_xjal<Agent> transfer, Agent a) {
		// Returns the location built in AgentEntry from the spur recorded by acceptAgent.
		return agentEntries.get(a).location;
	}

	private void onTransferExit(ConveyorTransfer_xjal<Agent> transfer, Agent a) {
		// Works on the conveyor item that follows the agent's current one.
		final ConveyorItem nextItem = MaterialItemExtension.ext(a).getConveyorItem().getNext();
		// Both offsets are read before setCustomLength is called. The values applied afterwards
		// are therefore the ones from before the length is cleared.
		final double rearOffset = nextItem.getRearOffset();
		final double frontOffset = nextItem.getFrontOffset();
		nextItem.setCustomLength(0.0);
		nextItem.setRearOffset(rearOffset);
		// The gap is taken in metres; for example, a front offset of 1.0 and a gap of 0.2 m pass
		// 0.8.
		nextItem.setOffset2(frontOffset - nextItem.getPathController().markup.getGap(METER));
		// After its offsets are adjusted, the item is unscheduled from its path controller.
		nextItem.getPathController().unscheduleItem(nextItem);
	}



	/**
	 * Entry point for an agent arriving at a spur. The unchecked casts to T assume the agent fits
	 * this controller's type.
	 */
	void acceptAgent(InternalFlowchart_xjal flow, Agent a, ConveyorSpur<?> spur)
	{
		AgentEntry entry = new AgentEntry((T)a, flow, spur);
		// The entry is stored before enter.take, so it already exists when the agent reaches
		// transfer and exit.
		agentEntries.put(a, entry);
		enter.take((T)a);
	}

	private void removeEntry(Agent a) {
		// Removing an agent that has no entry leaves the map unchanged, so repeated removal does
		// nothing.
		agentEntries.remove(a);
	}

	/**
	 * Pulls an agent out before it finishes the chain. It returns null for an agent with no entry,
	 * and otherwise returns what enter.remove gave back.
	 */
	Agent releaseAgent(Agent a) {
		AgentEntry entry = agentEntries.get(a);
		if(entry == null) {
			return null;
		}

		final Agent agentEntered = enter.remove((T)a);
		// An agent that has an entry but is not held by enter counts as an inconsistent state and
		// raises an exception.
		if(agentEntered == null)
			throw new RuntimeException();

		removeEntry(a);
		return agentEntered;
	}


	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> areas)
	{
		// Returns one area for this class plus the superclass count, even when areas is null and
		// nothing is stored.
		if (areas != null)
			areas.put("_origin_VA", _origin_VA);
		return 1 + super.getViewAreas(areas);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined() ;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent a) {
		return super.isEmbeddedAgentPresentationVisible(a);
	}


	@MireMexInternalCodegenAPI
	private void populateLevels() {
		level.addAll(new LevelElement[] {
		});
	}

	@Override
	public Level[] getLevels() { 
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void afterLevelsCreated() {
	}

	@MireMexInternalCodegenAPI
	private void afterInitialize() {
	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	private void createLevels() {
		level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
		// The new level is appended after the superclass levels.
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level});
		afterLevelsCreated();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() { 
		return presentation; 
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	public ConveyorSplitController_xjal(Engine root, Agent owner, AgentList<? extends ConveyorSplitController_xjal> population) {
		super(root, owner, population);
		// Builds the three embedded blocks and the level as part of construction.
		createStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onStructureReady();
	}

	@Override
	@MireMexInternalCodegenAPI
        public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Rebuilds the embedded blocks and the level after the base structure is instantiated.
		createStructure();
	}

	@MireMexInternalCodegenAPI
	private void createStructure() {
		// The blocks must exist before createLevels and doCreate, which configure and reference
		// them.
		enter = createEnter();
		exit = createExit();
		transfer = createTransfer();
		createLevels();
		onStructureReady();
	}

	@MireMexInternalCodegenAPI
	private void onStructureReady() {
	}

	public ConveyorSplitController_xjal() {}

	public ConveyorSplitController_xjal(ConveyorPath<T> conveyor) {
		// Only stores the parameter and does not build the embedded structure.
		markParametersAreSet();
		this.conveyor = conveyor;
	}

	@MireMexInternalCodegenAPI
	private void onPreCreate() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		onPreCreate();
		onSetupVariables();
		afterInitialize();
		populateLevels();
		level.initialize();
		presentation.initialize_xjal(false, false, new Object[] { level });
		onPreCreate();
		icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ConveyorSplitController_xjal.icon", "modelElementDescriptors"), false, true);
		icon.setIconOffsets(0.0, 0.0);
		// Each block is configured before createAsEmbedded, so it is created with these settings.
		configureEnter(enter, null);
		configureEnterSpeed(enter, null);
		enter.createAsEmbedded();
		configureExit(exit, null);
		configureExitSpeed(exit, null);
		exit.createAsEmbedded();
		configureTransfer(transfer, null);
		configureTransferDefaults(transfer, null);
		transfer.createAsEmbedded();

		// Ports are connected only after all three blocks exist, forming the chain enter to
		// transfer to exit.
		transfer.in.connect(enter.out);
		transfer.out.connect(exit.in);

		setupInitialConditions_xjal(ConveyorSplitController_xjal.class);
		afterCreate();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// The embedded blocks are started after the superclass, in chain order.
		enter.startAsEmbedded();
		exit.startAsEmbedded();
		transfer.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal() ;
		onSetupVariables();
	}

	@MireMexInternalCodegenAPI
	private void onSetupVariables() {
	}

	public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
		Agent root = getOwner();
		if (root instanceof ConveyorSystem_xjal)
			return (ConveyorSystem_xjal)root;
		else
		return null;
	}

	public MHLSettings get_MHLSettings() {
		ConveyorSystem_xjal system = get_ConveyorSystem_xjal();
		// Returns null when the owner is not a ConveyorSystem_xjal or when that system has no
		// settings.
		if (system == null) {
			return null;
		}

		final MHLSettings settings = system.get_MHLSettings();
		if (settings == null) {
			return null;
		}
		return settings;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> result = super.getEmbeddedObjects();
		// A null list from the superclass is replaced with an empty list, so the three blocks are
		// always added.
		if (result == null)
			result = new LinkedList<Object>();
		result.add(enter);
		result.add(exit);
		result.add(transfer);
		return result;
	}

	@Override
	public AgentList<? extends ConveyorSplitController_xjal> getPopulation() {
		return (AgentList<? extends ConveyorSplitController_xjal>)super.getPopulation();
	}

	@Override
	public List<? extends ConveyorSplitController_xjal> agentsInRange(double range) {
		return (List<? extends ConveyorSplitController_xjal>)super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) { return false; }

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// The embedded blocks are destroyed before the superclass; doFinish below runs the
		// superclass first instead.
		enter.onDestroy();
		exit.onDestroy();
		transfer.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		enter.doFinish();
		exit.doFinish();
		transfer.doFinish();
	}

}
