/*
 * Runs a per-agent command program inside a flowchart block. An agent entering by the in port gets
 * its own command list, and any resource it has seized is injected through resourceEnter with a
 * second list from the same program. Both loop through the manual buffer and the selectOI router
 * to a wait delay, a straight move, a put or remove callback, or a hold on another command. Each
 * of those blocks drops the head command as the agent leaves, then sends the agent back to buffer.
 * The infos map is the state all these steps share; an agent's entry lives from startExecution
 * until releaseAgent, and an agent with an empty list leaves through outputExit (items) or
 * outputResourceExit (resources).
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Port;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The two-argument constructor builds every block at once, while the no-argument one leaves all
 * block fields null until instantiateBaseStructure_xjal calls createElements; doCreate then
 * configures, embeds and wires them, so it needs one of those two paths to have run first.
 */
public class RackCommandExecutor extends FlowchartBlock {

	/**
	 * Built once for the class and shared by every instance; getElementDesciptors returns this
	 * same map.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RackCommandExecutor.class);

	/**
	 * Specifies how to convert pixels into units of measurement used in the model.
	 */
	@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
	public static final Scale scale = new Scale(10.0);

	/**
	 * Zero, since the block declares no statecharts.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * Injects the seized resource into the flowchart so it runs its own command list
	 */
	public Enter<Agent> resourceEnter;

	/**
	 * Holds the agent until its current command may be executed
	 */
	public Delay<Agent> buffer;

	/**
	 * Routes agents according to their current command
	 */
	public SelectOutputIn<Agent> selectOI;

	/**
	 * Sends agents with wait commands into the Wait delay time
	 */
	public SelectOutputOut<Agent> outputWait;

	/**
	 * Sends agents with move commands into the Move To block
	 */
	public SelectOutputOut<Agent> outputMove;

	/**
	 * Waits for certain time while in the wait command of the program.
	 */
	public Delay<Agent> commandWait;

	/**
	 * Moves the agent when the agent is in the command move of the program.
	 */
	public MoveTo<Agent> commandMove;

	/**
	 * Defines the exit for the instances of the Agent's class after executing a program.
	 */
	public SelectOutputOut<Agent> outputExit;

	/**
	 * Sends the resource to the exit once its program is done.
	 */
	public SelectOutputOut<Agent> outputResourceExit;

	/**
	 * Removes the resource from the flowchart
	 */
	public Exit<Agent> exit;

	/**
	 * Accepts agents arriving through the input port of the block.
	 */
	public PlainTransfer<Agent> plainTransfer;

	/**
	 * Calls the corresponding put or remove handler
	 */
	public SelectOutputOut<Agent> outputCallback;

	/**
	 * Receives agents whose head command is a RackCommandFake and passes them to commandFake.
	 */
	public SelectOutputOut<Agent> outputFake;

	/**
	 * Holds the agent until the linked command is done
	 */
	public Delay<Agent> commandFake;

	@MireMexInternalCodegenAPI
	protected static final Font _text4_Font = new Font("SansSerif", 0, 14);
	@MireMexInternalCodegenAPI
	protected static final Font _text10_Font = new Font("SansSerif", 0, 10);
	/**
	 * Ids handed to onShapeClick: the rectangle is 1, the two texts 2 and 3, and
	 * _SHAPE_NEXT_ID_xjal is the first unused id, 4.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _rectangle = 1;
	@MireMexInternalCodegenAPI
	protected static final int _text4 = 2;
	@MireMexInternalCodegenAPI
	protected static final int _text10 = 3;
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 4;

	protected ShapeRectangle rectangle;

	protected ShapeText text4;

	protected ShapeText text10;

	/**
	 * The single level that holds this block's presentation; createLevels creates it, and doCreate
	 * wraps it in presentation.
	 */
	protected Level level;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;

	/**
	 * Entrance for the input port of the flowchart block
	 */
	public FlowchartMappedPort in;
	{
		// doCreate maps this port to plainTransfer.in, so every arriving agent starts execution in
		// onPlainTransferEnter.
		this.in = new FlowchartMappedPort(this);
	}

	/**
	 * Exit for the output port of the block.
	 */
	public FlowchartMappedPort out;
	{
		// doCreate maps this port to outputExit.out, so only items leave the block here; resources
		// end at exit instead.
		this.out = new FlowchartMappedPort(this);
	}
	/**
	 * Shared link drawing settings: black, width 1, solid line and no arrow.
	 */
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1.0D, RackCommandExecutor.LINE_STYLE_SOLID, RackCommandExecutor.ARROW_NONE, 0.0D);
	/**
	 * Read by drawLinksToAgents and returned by getLinkToAgentStandard_xjal.
	 */
	public LinkToAgentCollection<Agent, Agent> connections = new LinkToAgentStandardImpl<Agent, Agent>(this, _connections_commonAnimationSettings_xjal);
	
	/**
	 * One agent's run record, stored in infos.
	 */
	private class ExecutionState implements Serializable {
		/**
		 * Commands still to run, head first; finishCommand removes index 0 as each command ends,
		 * and an empty list means the program is done.
		 */
		List<RackCommand> commands;
		/**
		 * True for the resource stored by startExecution and false for the item that came in by
		 * the port; once the list is empty, this chooses outputResourceExit or outputExit.
		 */
		boolean isResource;
		/**
		 * The agent's speed when execution began; releaseAgent puts it back, because commandMove
		 * applies each move command's own speed.
		 */
		double savedSpeed;
		ExecutionState(List<RackCommand> commands, boolean isResource, double savedSpeed) {
			this.commands = commands;
			this.isResource = isResource;
			this.savedSpeed = savedSpeed;
		}
	}
	/**
	 * Execution state for every agent currently in the block, items and resources alike, keyed by
	 * agent instance. currentCommand, isResourceAgent, finishCommand and releaseAgent all need the
	 * entry to exist. Only stopBufferDelayIfReady checks for a missing entry, to tell whether a
	 * resource has already been released.
	 */
	public LinkedHashMap<Agent, ExecutionState> infos = new LinkedHashMap<>();
	
	/**
	 * Returns null in this class; startExecution takes mainCommands from the result for the item
	 * and secondaryCommands for its resource.
	 */
	public RackProgram program(Agent items) {
		RackCommandExecutor self = this;
		return null;
	}
	
	/**
	 * Empty here; onPlainTransferEnter calls it before startExecution, so the agent has no infos
	 * entry yet.
	 */
	public void onEnter(Agent item) {	
		RackCommandExecutor self = this;
	}
	
	/**
	 * Called after releaseAgent, so the item's speed is already restored and its infos entry is
	 * gone.
	 */
	public void onExit(Agent item) {	
		RackCommandExecutor self = this;
	}
	
	/**
	 * Called while the callback command is still the head of the list, because onOutputCallback
	 * calls finishCommand only afterwards.
	 */
	public void onPut(Agent item) {	
		RackCommandExecutor self = this;
	}
	
	/**
	 * Same timing as onPut, but for REMOVE callback commands.
	 */
	public void onRemove(Agent item) {	
		RackCommandExecutor self = this;
	}
	
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	public Scale getScale() {
		return this.scale;
	}
	/**
	 * Matches each embedded block instance to its field name by identity; anything else falls back
	 * to the superclass.
	 */
	@Override
	public String getNameOf(Agent element) {
		if (element == this.resourceEnter) return "resourceEnter";
		if (element == this.buffer) return "buffer";
		if (element == this.selectOI) return "selectOI";
		if (element == this.outputWait) return "outputWait";
		if (element == this.outputMove) return "outputMove";
		if (element == this.commandWait) return "commandWait";
		if (element == this.commandMove) return "commandMove";
		if (element == this.outputExit) return "outputExit";
		if (element == this.outputResourceExit) return "outputResourceExit";
		if (element == this.exit) return "exit";
		if (element == this.plainTransfer) return "plainTransfer";
		if (element == this.outputCallback) return "outputCallback";
		if (element == this.outputFake) return "outputFake";
		if (element == this.commandFake) return "commandFake";
		return super.getNameOf(element);
	}
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
		return super.getAnimationSettingsOf(element);
	}
	@Override
	public String getNameOf(AgentList<?> agentList) {
		return super.getNameOf(agentList);
	}
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
		return super.getAnimationSettingsOf(agentList);
	}

	/**
	 * Agents reach this block through the take call in startExecution rather than through a port;
	 * its out feeds buffer.
	 */
	protected Enter<Agent> instantiate_resourceEnter_xjal() {
		return new Enter(this.getEngine(), this, null);
	}

	private void configureResourceEnter(Enter<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.locationType = xjalobj._locationType_DefaultValue_xjal();
		xjalobj.locationXYZInNetwork = xjalobj._locationXYZInNetwork_DefaultValue_xjal();
		xjalobj.addToCustomPopulation = xjalobj._addToCustomPopulation_DefaultValue_xjal();
		xjalobj.pushProtocol = xjalobj._pushProtocol_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void postConfigureResourceEnter(Enter<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * The onEnter hook checks each arriving agent in stopBufferDelayIfReady; finishCommand and
	 * onOutputResourceExit release agents later.
	 */
	protected Delay<Agent> instantiate_buffer_xjal() {
		return new Delay<Agent>(this.getEngine(), this, null) {
			public void onEnter(Agent agent, double amount) {
				RackCommandExecutor.this.stopBufferDelayIfReady((Delay<Agent>) this, agent, amount);
			} 
		};
	}

	private void configureBuffer(Delay<Agent> xjalobj, TableInput xjaltbl) {
		// Manual delay: agents stay until one of this class's stopDelay calls releases them.
		xjalobj.type = Delay.MANUAL;
		xjalobj.capacity = xjalobj._capacity_DefaultValue_xjal();
		xjalobj.maximumCapacity = true;
		xjalobj.entityLocation = xjalobj._entityLocation_DefaultValue_xjal();
		xjalobj.pushProtocol = xjalobj._pushProtocol_DefaultValue_xjal();
		xjalobj.restoreEntityLocationOnExit = xjalobj._restoreEntityLocationOnExit_DefaultValue_xjal();
		xjalobj.forceStatisticsCollection = xjalobj._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void postConfigureBuffer(Delay<Agent> xjalobj, TableInput xjaltbl) {
	}

	protected SelectOutputIn<Agent> instantiate_selectOI_xjal() {
		return new SelectOutputIn<Agent>(this.getEngine(), this, null) {
			public SelectOutputOut choice(Agent agent) {
				return RackCommandExecutor.this.selectOutput((SelectOutputIn<Agent>) this, agent);
			} 
		};
	}

	private void configureSelectOI(SelectOutputIn<Agent> xjalobj, TableInput xjaltbl) {
		// Not probabilistic: selectOutputFor picks the exit for each agent.
		xjalobj.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureSelectOI(SelectOutputIn<Agent> xjalobj, TableInput xjaltbl) {
	}

	protected SelectOutputOut<Agent> instantiate_outputWait_xjal() {
		return new SelectOutputOut(this.getEngine(), this, null);
	}

	private void configureOutputWait(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		// Binding to selectOI makes this one of the exits that selectOutputFor can return.
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputWait(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	protected SelectOutputOut<Agent> instantiate_outputMove_xjal() {
		return new SelectOutputOut(this.getEngine(), this, null);
	}

	private void configureOutputMove(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputMove(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * The delay comes from the head wait command and is read in seconds. The exit hook finishes
	 * that command before the agent goes back to buffer.
	 */
	protected Delay<Agent> instantiate_commandWait_xjal() {
		return new Delay<Agent>(this.getEngine(), this, null) {
			public double delayTime(Agent agent) {
				return RackCommandExecutor.this.waitDelayTime((Delay<Agent>) this, agent);
			} 
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			} 
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onCommandWaitExit((Delay<Agent>) this, agent_);
			} 
		};
	}

	private void configureCommandWait(Delay<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.type = xjalobj._type_DefaultValue_xjal();
		xjalobj.capacity = xjalobj._capacity_DefaultValue_xjal();
		xjalobj.maximumCapacity = true;
		xjalobj.entityLocation = xjalobj._entityLocation_DefaultValue_xjal();
		xjalobj.pushProtocol = xjalobj._pushProtocol_DefaultValue_xjal();
		xjalobj.restoreEntityLocationOnExit = xjalobj._restoreEntityLocationOnExit_DefaultValue_xjal();
		xjalobj.forceStatisticsCollection = xjalobj._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void postConfigureCommandWait(Delay<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * Destination and speed come from the head move command, with speed in metres per second; the
	 * exit hook finishes the command.
	 */
	protected MoveTo<Agent> instantiate_commandMove_xjal() {
		return new MoveTo<Agent>(this.getEngine(), this, null) {
			public double destinationX(Agent agent) {
				return RackCommandExecutor.this.destinationX2((MoveTo<Agent>) this, agent);
			} 
			public double destinationY(Agent agent) {
				return RackCommandExecutor.this.destinationY2((MoveTo<Agent>) this, agent);
			} 
			public double destinationZ(Agent agent) {
				return RackCommandExecutor.this.destinationZ2((MoveTo<Agent>) this, agent);
			} 
			public boolean setSpeed(Agent agent) {
				return RackCommandExecutor.this.setSpeed2((MoveTo<Agent>) this, agent);
			} 
			public double speed(Agent agent) {
				return RackCommandExecutor.this.moveSpeed((MoveTo<Agent>) this, agent);
			} 
			@MireMexInternalCodegenAPI
			public SpeedUnits getUnitsForCodeOf_speed() {
				return MPS;
			} 
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onCommandMoveExit((MoveTo<Agent>) this, agent_);
			} 
		};
	}

	private void configureCommandMove(MoveTo<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.mode = xjalobj._mode_DefaultValue_xjal();
		// XYZ destination with straight movement, so the agent travels in a line to the command's
		// x, y and z.
		xjalobj.destinationType = MoveTo.DEST_XYZ;
		xjalobj.destinationInNetwork = xjalobj._destinationInNetwork_DefaultValue_xjal();
		xjalobj.useOffsets = xjalobj._useOffsets_DefaultValue_xjal();
		xjalobj.straightMovement = true;
		xjalobj.destinationUseRotation = xjalobj._destinationUseRotation_DefaultValue_xjal();
		xjalobj.restoreSpeedOnArrival = xjalobj._restoreSpeedOnArrival_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void postConfigureCommandMove(MoveTo<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * On exit the item is released and then onExit runs; this output's out is mapped to the
	 * block's out port.
	 */
	protected SelectOutputOut<Agent> instantiate_outputExit_xjal() {
		return new SelectOutputOut<Agent>(this.getEngine(), this, null) {
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onOutputExit((SelectOutputOut<Agent>) this, agent_);
			} 
		};
	}

	private void configureOutputExit(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputExit(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * On exit the resource wakes the item it serviced and then drops its own state; doCreate
	 * connects this output to exit.
	 */
	protected SelectOutputOut<Agent> instantiate_outputResourceExit_xjal() {
		return new SelectOutputOut<Agent>(this.getEngine(), this, null) {
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onOutputResourceExit((SelectOutputOut<Agent>) this, agent_);
			} 
		};
	}

	private void configureOutputResourceExit(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputResourceExit(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	protected Exit<Agent> instantiate_exit_xjal() {
		return new Exit(this.getEngine(), this, null);
	}

	private void configureExit(Exit<Agent> xjalobj, TableInput xjaltbl) {
	}

	@MireMexInternalCodegenAPI
	private void postConfigureExit(Exit<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * Entry point for agents arriving at the in port.
	 */
	protected PlainTransfer<Agent> instantiate_plainTransfer_xjal() {
		return new PlainTransfer<Agent>(this.getEngine(), this, null) {
			public void onEnter(Agent agent) {
				RackCommandExecutor.this.onPlainTransferEnter((PlainTransfer<Agent>) this, agent);
			} 
		};
	}

	private void configurePlainTransfer(PlainTransfer<Agent> xjalobj, TableInput xjaltbl) {
	}

	@MireMexInternalCodegenAPI
	private void postConfigurePlainTransfer(PlainTransfer<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * The callback is dispatched as the agent leaves; the out is wired straight back to buffer.
	 */
	protected SelectOutputOut<Agent> instantiate_outputCallback_xjal() {
		return new SelectOutputOut<Agent>(this.getEngine(), this, null) {
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onOutputCallback((SelectOutputOut<Agent>) this, agent_);
			} 
		};
	}

	private void configureOutputCallback(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputCallback(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	protected SelectOutputOut<Agent> instantiate_outputFake_xjal() {
		return new SelectOutputOut(this.getEngine(), this, null);
	}

	private void configureOutputFake(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
		xjalobj.selectOutputIn = this.selectOI;
	}

	@MireMexInternalCodegenAPI
	private void postConfigureOutputFake(SelectOutputOut<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * On entry, an agent is released at once if its fake command's target is already done;
	 * otherwise finishCommand releases it later.
	 */
	protected Delay<Agent> instantiate_commandFake_xjal() {
		return new Delay<Agent>(this.getEngine(), this, null) {
			public void onEnter(Agent agent, double amount) {
				RackCommandExecutor.this.checkFakeEnter((Delay<Agent>) this, agent, amount);
			} 
			public void onExit(Agent agent_) {
				RackCommandExecutor.this.onCommandFakeExit((Delay<Agent>) this, agent_);
			} 
		};
	}

	private void configureCommandFake(Delay<Agent> xjalobj, TableInput xjaltbl) {
		// Manual delay, released only by stopDelay in checkFakeEnter or finishCommand.
		xjalobj.type = Delay.MANUAL;
		xjalobj.capacity = xjalobj._capacity_DefaultValue_xjal();
		xjalobj.maximumCapacity = true;
		xjalobj.entityLocation = xjalobj._entityLocation_DefaultValue_xjal();
		xjalobj.pushProtocol = xjalobj._pushProtocol_DefaultValue_xjal();
		xjalobj.restoreEntityLocationOnExit = xjalobj._restoreEntityLocationOnExit_DefaultValue_xjal();
		xjalobj.forceStatisticsCollection = xjalobj._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void postConfigureCommandFake(Delay<Agent> xjalobj, TableInput xjaltbl) {
	}

	/**
	 * Decides on buffer entry whether the agent may go on now. An item with an empty list stays
	 * while its seized resource still has an infos entry, and onOutputResourceExit frees it later.
	 * Otherwise the agent is released at once when its list is empty, its head command has no
	 * second, or that second is done; if not, it waits for a stopDelay from finishCommand.
	 */
	private void stopBufferDelayIfReady(Delay<Agent> d, Agent agent, double amount)
	{
		RackCommand command = currentCommand(agent);
		if (command == null && !infos.get(agent).isResource) 
		{
			// the item waits here until its resource has finished its own program
			Agent resource = agent.ext(RackItemExtension.class).getSeizedResource();
			// A null resource, or one already released, has no entry, so the item goes on to the
			// check below and is released with its empty list.
			if (infos.get(resource) != null) return;
		}
		if (command == null || command.second == null || command.second.done)
		{
			d.stopDelay(agent);
		}
	}

	/**
	 * This method and the ones below adapt block callbacks to the agent-keyed methods of the
	 * execution model.
	 */
	private SelectOutputOut selectOutput(SelectOutputIn<Agent> s, Agent agent)
	{
		return selectOutputFor(agent);
	}

	private double waitDelayTime(Delay<Agent> d, Agent agent)
	{
		return waitTime(agent);
	}

	private void onCommandWaitExit(Delay<Agent> d, Agent agent)
	{
		finishCommand(agent);		
	}

	private double destinationX2(MoveTo<Agent> d, Agent agent)
	{
		return moveX(agent);
	}

	private double destinationY2(MoveTo<Agent> d, Agent agent)
	{
		return moveY(agent);
	}

	private double destinationZ2(MoveTo<Agent> d, Agent agent)
	{
		return moveZ(agent);
	}

	/**
	 * Always true, so commandMove uses moveSpeed for every agent.
	 */
	private boolean setSpeed2(MoveTo<Agent> d, Agent agent)
	{
		return true;
	}

	private double moveSpeed(MoveTo<Agent> d, Agent agent)
	{
		return moveSpeed(agent);
	}

	private void onCommandMoveExit(MoveTo<Agent> d, Agent agent)
	{
		finishCommand(agent);		
	}

	private void onOutputExit(SelectOutputOut<Agent> s, Agent agent)
	{
		// Releasing before onExit means the hook sees the restored speed and no infos entry.
		releaseAgent(agent);
		onExit(agent);
	}

	private void onOutputResourceExit(SelectOutputOut<Agent> s, Agent agent)
	{
		// Wakes the serviced item, which stopBufferDelayIfReady keeps in buffer while its list is
		// empty and this resource still has an entry.
		buffer.stopDelay(agent.ext(ResourceUnitExtension.class).getServicedEntity());
		releaseAgent(agent);
	}

	private void onPlainTransferEnter(PlainTransfer<Agent> p, Agent agent)
	{
		onEnter(agent);
		// The infos entries are created only after the onEnter hook, and before plainTransfer
		// passes the agent to buffer, where stopBufferDelayIfReady reads them.
		startExecution(agent);
	}

	private void onOutputCallback(SelectOutputOut<Agent> s, Agent agent)
	{
		// Order matters: dispatchCallback reads the head command, and finishCommand removes it.
		dispatchCallback(agent);
		finishCommand(agent);
	}

	private void checkFakeEnter(Delay<Agent> c, Agent agent, double amount)
	{
		RackCommand command = currentCommand(agent);
		// Every agent routed here must have a fake command at its head; selectOutputFor only sends
		// RackCommandFake heads to outputFake.
		if (command == null) error("Internal error: command is null");
		if (!(command instanceof RackCommandFake)) error("Internal error: invalid command type");
		// If the target is not done, the agent stays until finishCommand ends a command whose
		// third refers to this agent.
		if (((RackCommandFake)command).target.done)
		{
			c.stopDelay(agent);
		}
	}

	private void onCommandFakeExit(Delay<Agent> c, Agent agent)
	{
		finishCommand(agent);	
	}

	//RACK EXECUTION MODEL
	void finishCommand(Agent agent) {
		List<RackCommand> commands = infos.get(agent).commands;
		// An empty list here would mean a command block held an agent that had no command.
		if (commands.isEmpty()) error("Internal error: invalid state");
		RackCommand previous = commands.remove(0);
		// Steps run in this order: remove the head, complete it, wake the agent held in
		// commandFake, then wake the agent in buffer.
		previous.complete();
		if (previous.third != null)
		{
			// Frees the agent that commandFake holds for this finished command.
			commandFake.stopDelay(previous.third.getAgent());
		}
		// wake up the agent whose command waited for this one
		RackCommand next = previous.getFirst();
		if (next != null) buffer.stopDelay(next.getAgent());
	}

	SelectOutputOut selectOutputFor(Agent agent)
	{
		// An empty list goes to outputResourceExit for resources and outputExit for items. Wait,
		// move, callback and fake heads go to their own outputs, and any other command type gives
		// null.
		RackCommand command = currentCommand(agent);
		if (command == null)
		{
			if (isResourceAgent(agent))
			{
				return outputResourceExit;
			}
			else
			{
				return outputExit;
			}
		}
		if (command instanceof RackCommandWait)
		{
			return outputWait;
		}
		if (command instanceof RackCommandMove)
		{
			return outputMove;
		}
		if (command instanceof RackCommandCallback)
		{
			return outputCallback;
		}
		if (command instanceof RackCommandFake)
		{
			return outputFake;
		}
		return null;
	}

	double waitTime(Agent agent)
	{
		RackCommand cmd = currentCommand(agent);
		// The result is read in seconds, per commandWait's delay units.
		if (!(cmd instanceof RackCommandWait)) error("Internal error: requested delay time from a non-wait command");
		RackCommandWait wc = (RackCommandWait)cmd;
		return wc.delay;
	}

	void startExecution(Agent agent) {	
		// The item and its resource get separate lists from one program: mainCommands for the item
		// and secondaryCommands for the resource. With no seized resource, only the item's entry
		// is made.
		RackProgram program = program(agent);		
		infos.put(agent, new ExecutionState(program.mainCommands, false, agent.getSpeed()));
		Agent resource = agent.ext(RackItemExtension.class).getSeizedResource();
		if (resource != null) {
			// Put into infos before take, so the resource's state exists when it reaches buffer.
			// The resource is stored with isResource true, the item with false.
			infos.put(resource, new ExecutionState(program.secondaryCommands, true, resource.getSpeed()));
			resourceEnter.take(resource);
		}
	}

	double moveX(Agent agent)
	{
		// moveY and moveZ do the same head check and read y and z.
		RackCommand cmd = currentCommand(agent);
		if (!(cmd instanceof RackCommandMove)) error("Internal error: requested coords from a non-move command");
		return ((RackCommandMove)cmd).x;
	}

	void releaseAgent(Agent agent) {
		// After this removal, currentCommand and isResourceAgent can no longer be used for the
		// agent.
		agent.setSpeed(infos.get(agent).savedSpeed);
		infos.remove(agent);
	}

	boolean isResourceAgent(Agent agent)
	{
		// Needs an infos entry for the agent.
		return infos.get(agent).isResource;
	}

	double moveY(Agent agent)
	{
		RackCommand cmd = currentCommand(agent);
		if (!(cmd instanceof RackCommandMove)) error("Internal error: requested coords from a non-move command");
		return ((RackCommandMove)cmd).y;
	}

	double moveZ(Agent agent)
	{
		RackCommand cmd = currentCommand(agent);
		if (!(cmd instanceof RackCommandMove)) error("Internal error: requested coords from a non-move command");
		return ((RackCommandMove)cmd).z;
	}

	RackCommand currentCommand(Agent owner)
	{
		// Head of the list, or null when the list is empty; the agent must have an infos entry.
		return infos.get(owner).commands.isEmpty()? null : infos.get(owner).commands.get(0);
	}

	double moveSpeed(Agent agent)
	{
		RackCommand cmd = currentCommand(agent);
		if (!(cmd instanceof RackCommandMove)) error("Internal error: requested delay time from a non-move command");
		return ((RackCommandMove)cmd).speed;
	}

	private RackCommandCallback.Action callbackType(Agent agent)
	{
		RackCommand cmd = currentCommand(agent);
		// Only RackCommandCallback heads reach this, via outputCallback.
		if (!(cmd instanceof RackCommandCallback)) error("Internal error: requested delay time from a non-move command");
		return ((RackCommandCallback)cmd).action;
	}

	private void dispatchCallback(Agent agent)
	{
		// Only REMOVE and PUT reach a hook; any other action does nothing, and onOutputCallback
		// still finishes the command.
		switch (callbackType(agent))
		{
		case REMOVE:
			onRemove(agent);
			break;
		case PUT:
			onPut(agent);
			break;
		default:
			break;
		}
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}
	@MireMexInternalCodegenAPI
	@Override
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// Adds only text10 to the level; rectangle and text4 go into the icon group in doCreate.
		this.level.addAll(new LevelElement[] {
			this.text10
		});
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int index, double _x, double _y) {
		// A click on the rectangle is taken (true) with no other action; other ids go to the
		// superclass.
		switch (id) {
			case _rectangle: {
				ShapeRectangle self = this.rectangle;
				return true;
			}
			default:
				return super.onShapeClick(id, index, _x, _y);
		}
	}

	public Level[] getLevels() {
		return this.levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Rectangle at (500, -415), 40 by 30, with text4 drawn inside at (505, -410); doCreate
		// groups both as the icon with offsets (500, -410).
		this.rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 500.0, -415.0, 0.0, 0.0, null, UtilitiesColor.mediumOrchid, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double modelX, double modelY) {
				return RackCommandExecutor.this.onShapeClick(_rectangle, 0, modelX, modelY);
			}
		};

		this.text4 = new ShapeText(SHAPE_DRAW_2D, true, 505.0, -410.0, 0.0, 0.0, UtilitiesColor.white, "Mr. E", _text4_Font, ALIGNMENT_LEFT);

		this.text10 = new ShapeText(SHAPE_DRAW_2D, false, 780.0, 40.0, 0.0, 0.0, UtilitiesColor.gray, "Right now we do\n not allow preemption\n of resource while it\n is controlled by module", _text10_Font, ALIGNMENT_LEFT);

	}

	@MireMexInternalCodegenAPI
	private void initPresentation() {
	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	private void createLevels() {
		// The level must exist before createShapes and before addLevelElements and
		// level.initialize in doCreate.
		this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		this.levels = new Level[] {
			this.level
		};
		createShapes();
	}

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return this.presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return this.icon;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if (port == this.in)
			return "in";
		if (port == this.out)
			return "out";
		return super.getNameOf(port);

	}

	public RackCommandExecutor(Engine root, Agent owner, AgentList<? extends RackCommandExecutor> collection) {
		super(root, owner, collection);
		this.createElements();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initOnOwnerChange();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Rebuilds the blocks for instances made with the no-argument constructor.
		this.createElements();
	}

	@MireMexInternalCodegenAPI
	private void createElements() {
		// Instantiates the fourteen blocks, then the level and shapes; configuration and wiring
		// wait for doCreate.
		this.resourceEnter = instantiate_resourceEnter_xjal();
		this.buffer = instantiate_buffer_xjal();
		this.selectOI = instantiate_selectOI_xjal();
		this.outputWait = instantiate_outputWait_xjal();
		this.outputMove = instantiate_outputMove_xjal();
		this.commandWait = instantiate_commandWait_xjal();
		this.commandMove = instantiate_commandMove_xjal();
		this.outputExit = instantiate_outputExit_xjal();
		this.outputResourceExit = instantiate_outputResourceExit_xjal();
		this.exit = instantiate_exit_xjal();
		this.plainTransfer = instantiate_plainTransfer_xjal();
		this.outputCallback = instantiate_outputCallback_xjal();
		this.outputFake = instantiate_outputFake_xjal();
		this.commandFake = instantiate_commandFake_xjal();
		this.createLevels();
		this.initOnOwnerChange();
	}

	@MireMexInternalCodegenAPI
	private void initOnOwnerChange() {
	}

	public RackCommandExecutor() {
	}

	@MireMexInternalCodegenAPI
	private void preCreate() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		this.preCreate();
		this.initPlainVariables();
		this.initPresentation();
		this.addLevelElements();
		// Presentation and icon are set up first. Then each block is configured, post-configured
		// and embedded, and ports are connected only after every block exists.
		this.level.initialize();
		this.presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {
			this.level
		});
		this.preCreate();
		this.icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.modules.rack_system_module.RackCommandExecutor.icon", "modelElementDescriptors"), new Object[] {
				this.rectangle, this.text4
		});
		icon.setIconOffsets(500.0, -410.0);
		this.configureResourceEnter(this.resourceEnter, null);
		this.postConfigureResourceEnter(this.resourceEnter, null);
		this.resourceEnter.createAsEmbedded();

		this.configureBuffer(this.buffer, (TableInput)null);
		this.postConfigureBuffer(this.buffer, (TableInput)null);
		this.buffer.createAsEmbedded();

		this.configureSelectOI(this.selectOI, (TableInput)null);
		this.postConfigureSelectOI(this.selectOI, null);
		this.selectOI.createAsEmbedded();

		this.configureOutputWait(this.outputWait, (TableInput)null);
		this.postConfigureOutputWait(this.outputWait, (TableInput)null);
		this.outputWait.createAsEmbedded();

		this.configureOutputMove(this.outputMove, (TableInput)null);
		this.postConfigureOutputMove(this.outputMove, null);
		this.outputMove.createAsEmbedded();

		this.configureCommandWait(this.commandWait, (TableInput)null);
		this.postConfigureCommandWait(this.commandWait, null);
		this.commandWait.createAsEmbedded();

		this.configureCommandMove(this.commandMove, (TableInput)null);
		this.postConfigureCommandMove(this.commandMove, (TableInput)null);
		this.commandMove.createAsEmbedded();

		this.configureOutputExit(this.outputExit, null);
		this.postConfigureOutputExit(this.outputExit, null);
		this.outputExit.createAsEmbedded();

		this.configureOutputResourceExit(this.outputResourceExit, null);
		this.postConfigureOutputResourceExit(this.outputResourceExit, null);
		this.outputResourceExit.createAsEmbedded();

		this.configureExit(this.exit, null);
		this.postConfigureExit(this.exit, null);
		this.exit.createAsEmbedded();

		this.configurePlainTransfer(this.plainTransfer, (TableInput)null);
		this.postConfigurePlainTransfer(this.plainTransfer, null);
		this.plainTransfer.createAsEmbedded();

		this.configureOutputCallback(this.outputCallback, null);
		this.postConfigureOutputCallback(this.outputCallback, null);
		this.outputCallback.createAsEmbedded();

		this.configureOutputFake(this.outputFake, null);
		this.postConfigureOutputFake(this.outputFake, null);
		this.outputFake.createAsEmbedded();

		this.configureCommandFake(this.commandFake, null);
		this.postConfigureCommandFake(this.commandFake, null);
		this.commandFake.createAsEmbedded();

		// Wiring: resourceEnter, plainTransfer and every command block feed buffer, so buffer then
		// selectOI starts each pass. outputExit leaves by the out port, and outputResourceExit
		// ends at exit.
		this.buffer.in.connect(this.resourceEnter.out);
		this.selectOI.in.connect(this.buffer.out);
		this.commandWait.in.connect(this.outputWait.out);
		this.commandMove.in.connect(this.outputMove.out);
		this.commandWait.out.connect(this.buffer.in);
		this.commandMove.out.connect(this.buffer.in);
		this.out.map(this.outputExit.out);
		this.exit.in.connect(this.outputResourceExit.out);
		this.in.map(this.plainTransfer.in);
		this.plainTransfer.out.connect(this.buffer.in);
		this.outputCallback.out.connect(this.buffer.in);
		this.commandFake.in.connect(this.outputFake.out);
		this.commandFake.out.connect(this.buffer.in);
		setupInitialConditions_xjal(RackCommandExecutor.class);
		this.afterCreate();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// Each block is started after the superclass, in creation order.
		this.resourceEnter.startAsEmbedded();
		this.buffer.startAsEmbedded();
		this.selectOI.startAsEmbedded();
		this.outputWait.startAsEmbedded();
		this.outputMove.startAsEmbedded();
		this.commandWait.startAsEmbedded();
		this.commandMove.startAsEmbedded();
		this.outputExit.startAsEmbedded();
		this.outputResourceExit.startAsEmbedded();
		this.exit.startAsEmbedded();
		this.plainTransfer.startAsEmbedded();
		this.outputCallback.startAsEmbedded();
		this.outputFake.startAsEmbedded();
		this.commandFake.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		this.initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
		return;
	}
	public RackPutInternal get_RackPutInternal() {
		Agent owner = getOwner();
		// Returns the owner cast when it is a RackPutInternal, else null; get_RackRemoveInternal
		// does the same for its type.
		if (owner instanceof RackPutInternal) {
			return (RackPutInternal) owner;
		} else {
			return null;
		}
		
	}

	public RackRemoveInternal get_RackRemoveInternal() {
		Agent owner = getOwner();
		if (owner instanceof RackRemoveInternal) {
			return (RackRemoveInternal) owner;
		} else {
			return null;
		}
		
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean visible, LinkToAgentAnimator view) {
		super.drawLinksToAgents(visible, view);
		// Links are drawn only while visible.
		if (visible) {
			view.drawLink(this,  connections,  true,  true);
		}
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> list = super.getEmbeddedObjects();
		// The superclass may return null, so a new list is used and the fourteen blocks are added
		// in creation order.
		if (list == null) {
			list = new LinkedList<Object>();
		}
		list.add(this.resourceEnter);
		list.add(this.buffer);
		list.add(this.selectOI);
		list.add(this.outputWait);
		list.add(this.outputMove);
		list.add(this.commandWait);
		list.add(this.commandMove);
		list.add(this.outputExit);
		list.add(this.outputResourceExit);
		list.add(this.exit);
		list.add(this.plainTransfer);
		list.add(this.outputCallback);
		list.add(this.outputFake);
		list.add(this.commandFake);
		return list;
	}
	@Override
	public AgentList<? extends RackCommandExecutor> getPopulation() {
		return super.getPopulation();
	}
	@Override
	public List<? extends RackCommandExecutor> agentsInRange(double range) {
		return super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Ports are torn down first, then each block, then the superclass.
		this.in.onDestroy();
		this.out.onDestroy();
		this.resourceEnter.onDestroy();
		this.buffer.onDestroy();
		this.selectOI.onDestroy();
		this.outputWait.onDestroy();
		this.outputMove.onDestroy();
		this.commandWait.onDestroy();
		this.commandMove.onDestroy();
		this.outputExit.onDestroy();
		this.outputResourceExit.onDestroy();
		this.exit.onDestroy();
		this.plainTransfer.onDestroy();
		this.outputCallback.onDestroy();
		this.outputFake.onDestroy();
		this.commandFake.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// The superclass finishes first, then each block in creation order.
		super.doFinish();
		this.resourceEnter.doFinish();
		this.buffer.doFinish();
		this.selectOI.doFinish();
		this.outputWait.doFinish();
		this.outputMove.doFinish();
		this.commandWait.doFinish();
		this.commandMove.doFinish();
		this.outputExit.doFinish();
		this.outputResourceExit.doFinish();
		this.exit.doFinish();
		this.plainTransfer.doFinish();
		this.outputCallback.doFinish();
		this.outputFake.doFinish();
		this.commandFake.doFinish();
	}

}
