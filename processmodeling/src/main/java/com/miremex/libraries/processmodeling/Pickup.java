/*
 * Models a flowchart block in which a container agent entering through port in collects agents
 * from a Queue and then leaves through out, carrying them in its contents. The container agent
 * passes through an embedded Delay (container). On entry, three of the four pickup types take
 * matching agents from the queue straight away, with a zero delay time. In the exact-quantity mode
 * the Delay is switched to manual and the agent is held. During that hold, agents arriving through
 * port inPickup are routed by the embedded InputBlock (queueReceiver) into the held agent, which
 * is released once the requested count is reached. The private fields delayedAgent and
 * remainingQuantity are shared between the hold logic and the receiver callbacks; the block also
 * counts pickups and draws its icon and counters.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * TContainer is the agent type that enters the block and receives contents; T is the type of the
 * agents taken from the queue and added to those contents.
 */
public class Pickup <TContainer extends Agent, T extends Agent> extends DEBlock implements ResourceCompatibleBlock {

public Pickup() {
}

/**
 * Assigns the three parameters directly rather than through their setters, so none of the apply
 * methods or onChange run here.
 */
public Pickup(PickupType pickupType_, boolean queueIsConnectedToPort_, boolean pushProtocol_) {
	markParametersAreSet();
	this.pickupType = pickupType_;
	this.queueIsConnectedToPort = queueIsConnectedToPort_;
	this.pushProtocol = pushProtocol_;
}

/** A 'by condition' value for the parameter 'pickupType' */
public static final PickupType BY_CONDITION = PickupType.BY_CONDITION;

/** A 'quantity' value for the parameter 'pickupType' */
public static final PickupType QUANTITY = PickupType.QUANTITY;

/** An 'all' value for the parameter 'pickupType' */
public static final PickupType ALL = PickupType.ALL;

/** An 'exact quantity' value for the parameter 'pickupType' */
public static final PickupType EXACT_QUANTITY = PickupType.EXACT_QUANTITY;

/**
 * Defaults used by setParametersToDefaultValues: pick up by condition, take agents from the queue
 * connected to inPickup, and no push protocol on the embedded Delay.
 */
@MireMexInternalCodegenAPI
public PickupType _pickupType_DefaultValue_xjal() {
	return BY_CONDITION;
}

@MireMexInternalCodegenAPI
public boolean _queueIsConnectedToPort_DefaultValue_xjal() {
	return true;
}

@MireMexInternalCodegenAPI
public boolean _pushProtocol_DefaultValue_xjal() {
	return false;
}

/** Defines a block behavior: pick up by condition / pick up specific quantity / pick up all / or hold the agent until the given quantity of agents is picked up. */
public PickupType pickupType;

/**
 * Returns early when the value is unchanged; otherwise it stores the new type, switches the
 * embedded Delay between MANUAL and TIMEOUT, and then calls onChange.
 */
public void set_pickupType(PickupType v) {
	if(v == pickupType) return;
	PickupType oldValue = pickupType;
	pickupType = v;
	updatePickupTypeOnDelay(oldValue);
	onChange();
}

/**
 * Re-applies the current type to the embedded Delay without changing it, passing the current value
 * as the old one.
 */
protected void refreshPickupType() {
	updatePickupTypeOnDelay(pickupType);
}

/**
 * Only EXACT_QUANTITY needs MANUAL, because that mode releases the container through stopDelay
 * once enough agents have arrived. The other types rely on the zero-length timeout. The oldValue
 * argument is not read.
 */
@MireMexInternalCodegenAPI
protected void updatePickupTypeOnDelay(PickupType oldValue) {
	container.set_type( (pickupType == EXACT_QUANTITY ? Delay.MANUAL : Delay.TIMEOUT));
}

/** Condition checked for each queued agent when type is BY_CONDITION */
public boolean condition(TContainer container, T queueItem){
	// The default accepts every queued agent, so BY_CONDITION without an override picks up the
	// whole queue.
	return true;
}

/** Quantity parameter is ignored if type is ALL, but is used to determine the maximum number of agents to pick up when type is QUANTITY or the exact number of agents when type is EXACT_QUANTITY */
public int quantity(TContainer container){
	// With the default of 1, QUANTITY takes at most one agent and EXACT_QUANTITY holds the
	// container until one agent arrives.
	return 1;
}

/** The option is enabled by default. */
public boolean queueIsConnectedToPort;

/**
 * Same pattern as set_pickupType: no-op on an equal value, otherwise store, apply and notify.
 */
public void set_queueIsConnectedToPort(boolean v) {
	if(v == queueIsConnectedToPort) return;
	boolean oldValue = queueIsConnectedToPort;
	queueIsConnectedToPort = v;
	applyQueueConnection(oldValue);
	onChange();
}

protected void refreshQueueConnection() {
	applyQueueConnection(queueIsConnectedToPort);
}

/**
 * This has an empty body, so the new flag only takes effect on the next pickupFromQueue call,
 * which reads the field directly.
 */
@MireMexInternalCodegenAPI
protected void applyQueueConnection(boolean oldValue) {
}

public Queue queue(TContainer container){
	// Consulted only when queueIsConnectedToPort is false. The default of null makes
	// pickupFromQueue fall back to the queue connected to inPickup.
	return null;
}

/** Sets Delay's pushProtocol parameter to passed value. By default is false. */
public boolean pushProtocol;

public void set_pushProtocol(boolean v) {
	if(v == pushProtocol) return;
	boolean oldValue = pushProtocol;
	pushProtocol = v;
	applyPushProtocol(oldValue);
	onChange();
}

protected void refreshPushProtocol() {
	applyPushProtocol(pushProtocol);
}

/**
 * Pushes the current flag into the embedded Delay; the oldValue argument is not used.
 */
@MireMexInternalCodegenAPI
protected void applyPushProtocol(boolean oldValue) {
	container.set_pushProtocol(pushProtocol);
}

/**
 * User hooks. onEnter runs when the container enters, before any pickup. onPickup runs once per
 * agent, after it has been added to the contents. onExit runs when the container leaves the
 * embedded Delay.
 */
public void onEnter(TContainer container){
}

public void onPickup(TContainer container, T queueItem){
}

public void onExit(TContainer container){
}

/**
 * The superclass defaults are applied first, then this block's three parameters are assigned
 * directly without setter side effects.
 */
@Override
public void setParametersToDefaultValues() {
	super.setParametersToDefaultValues();
	this.pickupType = _pickupType_DefaultValue_xjal();
	this.queueIsConnectedToPort = _queueIsConnectedToPort_DefaultValue_xjal();
	this.pushProtocol = _pushProtocol_DefaultValue_xjal();
}

@Override
public boolean setParameter(String name, Object value, boolean useSetters) {
	switch (name) {
		case "pickupType": {
			if(useSetters) {
				set_pickupType((PickupType)value);
			} else {
				pickupType = (PickupType)value;
			}
			return true;
		}
		case "queueIsConnectedToPort": {
			if(useSetters) {
				set_queueIsConnectedToPort((Boolean)value);
			} else {
				queueIsConnectedToPort = (Boolean)value;
			}
			return true;
		}
		case "pushProtocol": {
			if(useSetters) {
				set_pushProtocol((Boolean)value);
			} else {
				pushProtocol = (Boolean)value;
			}
			return true;
		}
		default: 
			return super.setParameter(name, value, useSetters);
	}
}

@Override
@SuppressWarnings("unchecked")
public <T> T getParameter(String name) {
	// Booleans are boxed before the unchecked cast to the caller's type; unknown names are
	// resolved by the superclass.
	switch (name) {
		case "pickupType": 
			return (T)this.pickupType;
		case "queueIsConnectedToPort": 
			return (T)(Boolean)this.queueIsConnectedToPort;
		case "pushProtocol": 
			return (T)(Boolean)this.pushProtocol;
		default: 
			return super.getParameter(name);
	}
}

private static String[] parameterNamesCache;

@Override
public String[] getParameterNames() {
	// The list is built once per class from the superclass names plus this block's three
	// parameters, then stored in a static field and reused by every instance.
	String[] names = parameterNamesCache;
	if(names == null) {
		List<String> namesList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
		namesList.add("pickupType");
		namesList.add("queueIsConnectedToPort");
		namesList.add("pushProtocol");
		names = namesList.toArray(new String[namesList.size()]);
		parameterNamesCache = names;
	}
	return names;
}

/** Internal table of element descriptors for this type. */
@MireMexInternalCodegenAPI
private static Map<String, IElementDescriptor> elementDescriptors = 
	createElementDescriptors(Pickup.class);

@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
	return elementDescriptors;
}

/** @return name of the given embedded agent within this agent */
@Override
public String getNameOf(Agent object) {
	// Matches by reference identity against the two embedded blocks, so any other agent falls
	// through to the superclass.
	if(object == queueReceiver)
		return "queueReceiver";
	if(object == container)
		return "container";
	return super.getNameOf(object);
}

/** @return animation settings of the given object within this agent */
@Override
public AgentAnimationSettings getAnimationSettingsOf(Agent object) {
	return super.getAnimationSettingsOf(object);
}

/** @return name of the given agent collection within this agent */
@Override
public String getNameOf(AgentList<?> object) {
	return super.getNameOf(object);
}

/** @return animation settings of the given collection within this agent */
@Override
public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> object) {
	return super.getAnimationSettingsOf(object);
}

/**
 * Receives agents through port inPickup while a container is held in EXACT_QUANTITY mode.
 */
@MireMexInternalAPI
public InputBlock<T> queueReceiver;

protected InputBlock<T> createQueueReceiver() {
	// Each callback of the anonymous InputBlock is forwarded to a private method of this block, so
	// the receiver's behaviour depends on the current value of delayedAgent.
	return new InputBlock<T>(getEngine(), this, null) {
		@Override public boolean isOpen() {
			return isQueueReceiverOpen(this);
		}
		
		@Override public boolean receiveImmediately(T queueObject, boolean tryPendingMessages) {
			return receiveQueueAgent(this,  queueObject,  tryPendingMessages);
		}
		
		@Override
		public void onEnter(T queueObject, boolean isTerminated){
			onQueueAgentEntered(this, queueObject,  isTerminated);
		}
		
		@Override public boolean isCannotAccept() {
			return isQueueReceiverBlocked(this);
		}
		
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType type) {
			return false;
		}
		
	};
}

@SuppressWarnings("unused")
private void configureQueueReceiver(InputBlock<T> queueReceiver, TableInput oldTableInput) {
}

/**
 * Called from doCreate after configureQueueReceiver and before createAsEmbedded.
 */
@MireMexInternalCodegenAPI
private void setQueueReceiverSpeed(InputBlock<T> queueReceiver, TableInput oldTableInput) {
	queueReceiver.setSpeed(10.0, MPS);
}

@SuppressWarnings("unused") // as may be unused by the implementation
private boolean isQueueReceiverOpen(InputBlock<T> input) {
	// The receiver is open only while a container is held, which happens only in EXACT_QUANTITY
	// mode.
	return delayedAgent != null;
}

@SuppressWarnings("unused") // as may be unused by the implementation
private boolean receiveQueueAgent(InputBlock<T> input, T object, boolean fromQueue) {
	// Acceptance follows the same rule as isQueueReceiverOpen; the fromQueue flag does not affect
	// the result.
	return delayedAgent != null;
}

@SuppressWarnings("unused") // as may be unused by the implementation
private void onQueueAgentEntered(InputBlock<T> input, T object, boolean isTerminated) {
	// Each arriving agent goes into the held container and decrements the remaining count. For
	// example, with quantity 3 the third arrival brings the count to 0, which stops the delay and
	// clears delayedAgent, closing the receiver again.
	pickUpAgent(object, delayedAgent);
	--remainingQuantity;
	if(remainingQuantity==0) {
		container.stopDelay(delayedAgent);
		delayedAgent = null;
	}
}

@SuppressWarnings("unused") // as may be unused by the implementation
private boolean isQueueReceiverBlocked(InputBlock<T> input) {
	// This is the inverse of the open test: the receiver reports that it cannot accept whenever no
	// container is held.
	return delayedAgent == null;
}

/**
 * Embedded Delay that every container agent passes through between ports in and out.
 */
@MireMexInternalAPI
public Delay<TContainer> container;

protected Delay<TContainer> createContainer() {
	// The anonymous Delay takes its delay time and its entry and exit callbacks from private
	// methods of this block; delay code is interpreted in seconds.
	return new Delay<TContainer>(getEngine(), this, null) {
		@Override public double delayTime(TContainer delayObject) {
			return computeDelayTime(this, delayObject);
		}
		@Override
		@MireMexInternalCodegenAPI
		public TimeUnits getUnitsForCodeOf_delayTime() {
			return TimeUnits.SECOND;
		}
		
		@Override
		public void onEnter(TContainer delayObject, double delayTimeout){
			onContainerEntered(this, delayObject,  delayTimeout);
		}
		@Override public void onExit(TContainer delayObject){
			onContainerExited(this, delayObject);
		}
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType type) {
			return false;
		}
		
	};
}

private void configureContainer(Delay<TContainer> container, TableInput oldTableInput) {

	// The Delay type and push protocol follow this block's parameters; every other Delay parameter
	// is reset to the Delay's own default.
	container.type = (pickupType == EXACT_QUANTITY ? Delay.MANUAL : Delay.TIMEOUT);
	container.capacity = container._capacity_DefaultValue_xjal();
	container.maximumCapacity = container._maximumCapacity_DefaultValue_xjal();
	container.entityLocation = container._entityLocation_DefaultValue_xjal();
	container.pushProtocol = pushProtocol;
	container.restoreEntityLocationOnExit = container._restoreEntityLocationOnExit_DefaultValue_xjal();
	container.forceStatisticsCollection = container._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void setContainerSpeed(Delay<TContainer> container, TableInput oldTableInput) {
	container.setSpeed(10.0, MPS);
}

@SuppressWarnings("unused") // as may be unused by the implementation
private double computeDelayTime(Delay<TContainer> container, TContainer object) {
	// Zero seconds, so in TIMEOUT mode the container is not held beyond the pickup performed on
	// entry.
	return 0;
}

@SuppressWarnings("unused") // as may be unused by the implementation
private void onContainerEntered(Delay<TContainer> container, TContainer object, double timeout) {
	// The user hook runs before the pickup, so anything it changes (such as quantity inputs) is
	// seen by the pickup. The switch then chooses between an immediate pickup and a hold.
	onEnter(object);
	switch(pickupType) {
		case BY_CONDITION:
		case QUANTITY:
		case ALL:
			pickupFromQueue(object);
			break;
		case EXACT_QUANTITY:
			holdContainer(object);
			break;
		default:
			error("INTERNAL ERROR: Unsupported type: " + pickupType);
	}
}

@SuppressWarnings("unused") // as may be unused by the implementation
private void onContainerExited(Delay<TContainer> container, TContainer object) {
	// Forwards the Delay's exit to the user hook; nothing is reset here.
	onExit(object);
}

@Override
public String toString() {
	// Builds a multi-line summary with the block name, the in port, the picked-up count and the
	// out port, using localized labels.
	String s = getFullName() + ": Pickup\n";
	s += (((Messages.get(Messages.LABEL_IN))) + in + "\n");
	s += (((Messages.get(Messages.LABEL_PICKED_UP))) + format(pickedUpCount) + "\n");
	s += (((Messages.get(Messages.LABEL_OUT))) + out);
	return s;
}

/**
 * Total number of agents picked up, across both modes. It is reset to 0 on creation and shown by
 * the queue counter text.
 */
private long pickedUpCount;

/**
 * Lazily resolved by getConnectedQueue and kept for the life of the block.
 */
private Queue connectedQueue;

/**
 * Resolves, on the first call, the single block connected to inPickup and caches it. Failure to
 * read connections is turned into a model error, as is a connected block that is not a Queue. More
 * or fewer than one connection marks inPickup in error and reports it.
 */
private Queue getConnectedQueue() {
	if(connectedQueue==null){
		List<FlowchartBlock> connectedBlocks;
		try{
			connectedBlocks = queueReceiver.getConnectedBlocks();
		} catch(Exception e){
			throw error(Messages.get(Messages.ERROR_CONNECTED_BLOCKS_UNAVAILABLE, new Object[0]));
		}
		if(connectedBlocks.size()!=1){
			inPickup.markError();
			error("'inPickup' port should be connected with exactly one Queue object");
		}
		FlowchartBlock destQueue = connectedBlocks.get(0);
		if(!(destQueue instanceof Queue))
			throw error(Messages.get((Messages.ERROR_CONNECTED_BLOCK_NOT_QUEUE)));
		connectedQueue = ((Queue)destQueue);
	}
	return connectedQueue;
}

@MireMexInternalAPI
@Override
public FlowchartActivityType defaultAgentActivityType(){
	return FlowchartActivityType.WAIT;
}

@Override public AgentList<? extends Pickup> getPopulation(){return (AgentList<? extends Pickup> )(super.getPopulation());}

@Override public List<? extends Pickup> agentsInRange(double distance){return (List<? extends Pickup> )(super.agentsInRange(distance));}

private void pickupFromQueue(TContainer container) {
	// A custom queue is used only when queueIsConnectedToPort is false. If queue() returns null,
	// the connected queue is used instead.
	Queue q = queueIsConnectedToPort ? null : queue(container);
	if(q == null) q = getConnectedQueue();
		
	// n is used only for QUANTITY; the other types leave it at 0 and never read it.
	int n = 0;
	if(pickupType==QUANTITY) {
		n = quantity(container);
		if(n<0)
			error(Messages.get((Messages.ERROR_NEGATIVE_PARAMETER),"quantity",n));
	}
	
	EntityPortState portState = container.ext(Utils.ENTITY_CLASS);
	// Scans the queue from the front. With QUANTITY and n=2 on a queue of five, the first two
	// agents are taken and the third iteration breaks. A quantity of 0 takes none. BY_CONDITION
	// skips agents that fail the condition but keeps scanning, and ALL takes every agent.
	for (int i = 0; i < q.size(); i++){
		Agent agent = q.get(i);
		if(pickupType==BY_CONDITION) {
			if(!condition(container, (T) agent))
				continue;
		} else if(pickupType==QUANTITY) {
			if(n>0) n--;
			else break;
		}
			
		// The queue is told that this block removed the agent before the agent is moved into the
		// container.
		q.remove(i, this);
		pickUpAgent((T) agent, container);
		// The removal shifts later agents down by one, so the index is stepped back to examine the
		// agent that now occupies position i.
		i--;
	}
}

/**
 * Number of agents still to arrive for the held container; it is meaningful only while
 * delayedAgent is non-null.
 */
private int remainingQuantity; 

/**
 * The container currently held in EXACT_QUANTITY mode, or null. At most one may be held at a time,
 * and the receiver is open only while this is set.
 */
private TContainer delayedAgent;

/**
 * Entered only for EXACT_QUANTITY. A second container arriving while one is already held is
 * reported as an internal error.
 */
private void holdContainer(TContainer container) {
	queueReceiver.getConnectedBlocks();
	
	if(delayedAgent!=null){
		error("INTERNAL ERROR: Agent collision, 2 containers: %s and %s",delayedAgent, container);
	}
	// A positive quantity holds the container and asks the receiver to accept pending agents at
	// once. Zero releases the container immediately. A negative quantity is a model error.
	int n = quantity(container);
	if(n>0){
		delayedAgent = container;
		remainingQuantity = n;
		queueReceiver.receivePendingEntities(false);
	} else if (n == 0) {
		this.container.stopDelay(container);
	} else {
		error(Messages.get(Messages.ERROR_NEGATIVE_PARAMETER, "quantity", n));
	}
}

/**
 * Marks the agent as detached, removes it from its space and from any flowchart block, and then
 * adds it to the container's contents. Only after that does the onPickup hook run and the counter
 * increase.
 */
private void pickUpAgent(T agent, TContainer container) {
	EntityPortState portState = agent.ext(Utils.ENTITY_CLASS);
	portState.setDetached(true);
	agent.setSpace(null);
	portState.enterFlowchartBlock((FlowchartBlock) null);
	container.addAgentToContents(agent);
	onPickup(container, agent);
	pickedUpCount++;
}

@Override
@MireMexInternalAPI
public InPort getInPort(Port<?, ?> port){
	// Port lookups are delegated to the embedded Delay, because the block's in port is mapped onto
	// it.
	return container.getInPort(port);
}

/** Pickup block types */
public enum PickupType {

	BY_CONDITION,  
	
	QUANTITY,   
	
	ALL,   
	         
	EXACT_QUANTITY;
}

/** Font of the counter texts */
@MireMexInternalCodegenAPI
protected static final Font countFont = new Font("SansSerif", 0, 10);

@MireMexInternalCodegenAPI
protected static final Font countFontRight = countFont;

@MireMexInternalCodegenAPI
protected static final Font countFontAlt = countFont;

/** Fill color of the block rectangle */
protected static final Color rectangleFillColor = new Color(-8740391, true);

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_0 = 0;

/**
 * This update is attached to the text shape held in inCountText: it places that shape at x 41 and
 * shows the count of port out.
 */
@MireMexInternalCodegenAPI
private void updateOutCountText(ShapeText shortest) {
	shortest.setX(41.0);
	shortest.setY(0.0);
	shortest.setText(out.count());
}

/**
 * This update is attached to the text shape held in outCountText: it places that shape at x -1 and
 * shows the count of port in.
 */
@MireMexInternalCodegenAPI
private void updateInCountText(ShapeText richest) {
	richest.setX(-1.0);
	richest.setY(0.0);
	richest.setText(in.count());
}

/**
 * Shows pickedUpCount rather than a queue length.
 */
@MireMexInternalCodegenAPI
private void updateQueueCountText(ShapeText queue) {
	queue.setX(13.0);
	queue.setY(14.0);
	queue.setText(pickedUpCount);
}

@MireMexInternalCodegenAPI
private void updateCountersVisibility(ShapeGroup group) {
	group.setVisible(isCountersVisible());
}

/**
 * The body is drawn in the active color once port in has counted at least one agent.
 */
@MireMexInternalCodegenAPI
private void updateBodyFill(ShapeRectangle rectangle) {
	final boolean active = in.count() > 0;
	rectangle.setFillColor(ShapeColors.activityColor(active));
}

@MireMexInternalCodegenAPI
private void updateArrowFill(ShapePolyLine arrow1) {
	arrow1.setFillColor(ShapeColors.ARROW_COLOR);
}

@MireMexInternalCodegenAPI
private void updateConnectorColor(ShapeLine connector) {
	connector.setColor(UtilitiesColor.white);
}

/** All levels of this block */
private Level[] levels;

/** @return all levels of this block */
public Level[] getLevels() {
	return levels;
}

/** Shape indices passed to onShapeClick */
@MireMexInternalCodegenAPI
protected static final int STATE_CODE_1 = 1;

protected ShapePolyLine bodyLine;
protected ShapeText inCountText;
protected ShapeText outCountText;
protected ShapeText queueCountText;
protected ShapeGroup countersGroup;
protected ShapeRectangle bodyRectangle;
protected ShapePolyLine countersToggleLine;
protected ShapeLine bodyConnectorLine;
protected ShapePolyLine upperArrowLine;
protected ShapePolyLine middleArrowLine;
protected ShapePolyLine lowerArrowLine;
protected ShapeOval leftDotOval;
protected ShapeOval rightDotOval;
protected ShapeGroup iconGroup;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_2 = 2;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_3 = 3;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_4 = 4;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_5 = 5;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_6 = 6;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_7 = 7;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_8 = 8;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_9 = 9;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_10 = 10;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_11 = 11;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_12 = 12;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_13 = 13;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_14 = 14;

@MireMexInternalCodegenAPI
protected static final int STATE_CODE_15 = 15;

protected ShapeTopLevelPresentationGroup presentationGroup;

protected ShapeModelElementsGroup modelElementsGroup;

/** @return the topmost presentation shape of this block */
@MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape() {
	return presentationGroup;
}

/** @return grouping of shapes that are used to represent embedded model elements */
@MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape() {
	return modelElementsGroup;
}

@Override
@MireMexInternalCodegenAPI
public String getNameOf(Port<?, ?> object) {
	if (object == in) return "in";
	if (object == out) return "out";
	if (object == inPickup) return "inPickup";
	return super.getNameOf(object);
}

public FlowchartMappedPort in = new FlowchartMappedPort(this);
public FlowchartMappedPort out = new FlowchartMappedPort(this);
/** Port connected to the queue that supplies the agents to pick up */
public FlowchartMappedPort inPickup = new FlowchartMappedPort(this){  
public boolean isPortStateAnimated(){return false;}};

/**
 * Creates the structure of the agent, i.e. its embedded blocks and levels.
 */
public Pickup(Engine engine, Agent owner, AgentList<? extends Pickup> ownerPopulation) {
	// Builds the embedded blocks, the level and the body shapes immediately, so they exist before
	// doCreate runs.
	super(engine, owner, ownerPopulation);
	createBaseStructure();
}

@Override
@MireMexInternalCodegenAPI
public void onOwnerChanged_xjal() {
	// Re-runs the structure extras hook after an owner change; the hook has an empty body.
	super.onOwnerChanged_xjal();
	initBaseStructureExtras();
}

@Override
@MireMexInternalCodegenAPI
public void instantiateBaseStructure_xjal() {
	super.instantiateBaseStructure_xjal();
	createBaseStructure();
}

@MireMexInternalCodegenAPI
private void createBaseStructure() {
	// The receiver and container must exist before doCreate configures them. createLevels also
	// builds the body shapes that createGroupShapes later places into groups.
	queueReceiver = createQueueReceiver();
	container = createContainer();
	createLevels();
	initBaseStructureExtras();
}

@MireMexInternalCodegenAPI
private void initBaseStructureExtras() {
}

private void createLevels() {
	// Creates the block's only level and then its body shapes.
	level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
	levels = new Level[] {level};

	createBodyShapes();
}

@MireMexInternalCodegenAPI
public void setupExt_xjal(final AgentExtension ext) {
	// Sets a speed of 1/60 metres per second only when the extension provides both spatial metrics
	// and a space type, and the block's current spatial-metrics extension is not already a
	// space-type one.
	if(ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && ! (tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
		ExtAgentWithSpatialMetrics extWithSpatialMetrics = (ExtAgentWithSpatialMetrics)ext;
		extWithSpatialMetrics.setSpeed(1 / 60.0, MPS);
	}
}

@MireMexInternalCodegenAPI
private void onBeforeCreate() {
}

@Override
@MireMexInternalCodegenAPI
public void doCreate() {
	// Order matters. Shapes and groups are created before the level is initialized and before the
	// presentation groups that reference them. The embedded blocks are configured and given a
	// speed before createAsEmbedded. Ports are mapped only after the embedded blocks exist.
	super.doCreate();
	onBeforeCreate();
	resetPickedUpCount();
	createGroupShapes();
	addLevelElements();
	level.initialize();
	presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {level});
	onBeforeCreate();
	ModelElementDescriptor[] descriptors = (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.Pickup.icon", "modelElementDescriptors");
	modelElementsGroup = new ShapeModelElementsGroup(this, descriptors, new Object[] {bodyLine, countersGroup, bodyRectangle, countersToggleLine, bodyConnectorLine, iconGroup});
	modelElementsGroup.setIconOffsets(50.0, 30.0);
	configureQueueReceiver(queueReceiver, null);
	setQueueReceiverSpeed(queueReceiver, null);
	queueReceiver.createAsEmbedded();
	configureContainer(container, null);
	setContainerSpeed(container, null);
	container.createAsEmbedded();
	// inPickup feeds the receiver, while in and out route containers through the embedded Delay.
	inPickup.map(queueReceiver.in);
	out.map(container.out);
	in.map(container.in);
	setupInitialConditions_xjal(Pickup.class);
	onShapesCreated();
}

@Override
@MireMexInternalCodegenAPI
public void doStart() {
	// The embedded blocks start after the superclass, in creation order.
	super.doStart();
	queueReceiver.startAsEmbedded();
	container.startAsEmbedded();
}

@MireMexInternalCodegenAPI
public void setupPlainVariables_xjal() {
	// Plain-variable setup only clears the pickup counter.
	resetPickedUpCount();
}

@MireMexInternalCodegenAPI
private void resetPickedUpCount() {
	pickedUpCount = 0;
}

@MireMexInternalCodegenAPI
private void onShapesCreated() {
}

@Override
public List<Object> getEmbeddedObjects() {
	List<Object> result = super.getEmbeddedObjects();
	// The superclass may return null; in that case a new list is created so the two embedded
	// blocks can still be added.
	if(result == null) result = new LinkedList<>();
	result.add(queueReceiver);
	result.add(container);
	return result;
}

/** The only level of this block */
protected Level level;

@MireMexInternalCodegenAPI
private void addLevelElements() {
	// The level receives no elements.
	level.addAll(new LevelElement[0]);
}

/**
 * An overridable call-back that is invoked when user clicks on a shape.
 *
 * @param shapeIndex the index of the shape user has clicked on
 * @return true, if the click is handled, false if it should be processed normally
 */
@Override
@MireMexInternalCodegenAPI
public boolean onShapeClick(int shapeIndex, int shapeUserTag, double shapeX, double shapeY) {
	// Index 1 is the body outline and is reported as handled. Index 5 is the counters group, where
	// a click hides the counters. Index 7 is the small corner shape, which toggles them. Other
	// indices go to the superclass.
	switch(shapeIndex) {
	case 1:
		return true;
	case 5:
		setCountersVisible(false);
		return false;
	case 7:
		// toggles the counters
		if(!isCountersVisible()) {
			setCountersVisible(true);
		} else {
			setCountersVisible(false);
		}
		return false;
	}
	return super.onShapeClick(shapeIndex, shapeUserTag, shapeX, shapeY);
}

@MireMexInternalCodegenAPI
private void createBodyShapes() {
	// Shapes with onClick overrides pass fixed indices to onShapeClick; the text and fill shapes
	// refresh their properties on each dynamic update.
	bodyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, bodyPolyXs(), bodyPolyYs(), bodyPolyZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
				@MireMexInternalCodegenAPI
				public boolean onClick(double shapeX, double shapeY) {
					return Pickup.this.onShapeClick(1, 0, shapeX, shapeY);
				}
			
			};
	inCountText = new ShapeText(SHAPE_DRAW_2D, true, 22.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", countFont, ALIGNMENT_LEFT) {
				@Override
				public void updateDynamicProperties() {
					updateOutCountText(this);
					super.updateDynamicProperties();
				}
			};
	outCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", countFontRight, ALIGNMENT_RIGHT) {
				@Override
				public void updateDynamicProperties() {
					updateInCountText(this);
					super.updateDynamicProperties();
				}
			};
	queueCountText = new ShapeText(SHAPE_DRAW_2D, true, 18.0, 3.0, 0.0, 0.0, UtilitiesColor.blue, "0", countFontAlt, ALIGNMENT_LEFT) {
				@Override
				public void updateDynamicProperties() {
					updateQueueCountText(this);
					super.updateDynamicProperties();
				}
			};
	bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, rectangleFillColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateBodyFill(this);
					super.updateDynamicProperties();
				}
			};
	countersToggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, connectorPolyXs(), connectorPolyYs(), connectorPolyZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateArrowFill(this);
					super.updateDynamicProperties();
				}
			
				@MireMexInternalCodegenAPI
				public boolean onClick(double shapeX, double shapeY) {
					return Pickup.this.onShapeClick(7, 0, shapeX, shapeY);
				}
			};
	bodyConnectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
				@Override
				public void updateDynamicProperties() {
					updateConnectorColor(this);
					super.updateDynamicProperties();
				}
			};
	upperArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -3.0, 4.0, 0.0, UtilitiesColor.white, null, 3, upperArrowXs(), upperArrowYs(), upperArrowZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
	middleArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -7.0, 4.0, 0.0, UtilitiesColor.white, null, 3, middleArrowXs(), middleArrowYs(), middleArrowZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
	lowerArrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -12.0, -1.0, 0.0, UtilitiesColor.white, null, 5, lowerArrowXs(), lowerArrowYs(), lowerArrowZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
	leftDotOval = new ShapeOval(SHAPE_DRAW_2D, true, -5.0, -4.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
	rightDotOval = new ShapeOval(SHAPE_DRAW_2D, true, 2.0, -4.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
}

@MireMexInternalCodegenAPI
protected static final double[] bodyPolyXs() {
	return new double[] {0.0, 0.0, 38.0, 38.0, 30.0};
}

@MireMexInternalCodegenAPI
protected static final double[] bodyPolyYs() {
	return new double[] {0.0, 28.0, 28.0, 8.0, 0.0};
}

@MireMexInternalCodegenAPI
protected static final double[] bodyPolyZs() {
	return new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
}

@MireMexInternalCodegenAPI
protected static final double[] connectorPolyXs() {
	return new double[] {0.0, 10.0, 10.0};
}

@MireMexInternalCodegenAPI
protected static final double[] connectorPolyYs() {
	return new double[] {0.0, 10.0, 0.0};
}

@MireMexInternalCodegenAPI
protected static final double[] connectorPolyZs() {
	return new double[] {0.0, 0.0, 0.0};
}

@MireMexInternalCodegenAPI
private void createGroupShapes() {
	// Both groups wrap shapes built by createBodyShapes, so this must run after createLevels;
	// clicking the counters group sends index 5.
	countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[] {inCountText, outCountText, queueCountText}) {
				@Override
				public void updateDynamicProperties() {
					updateCountersVisibility(this);
					super.updateDynamicProperties();
				}
			
				@MireMexInternalCodegenAPI
				public boolean onClick(double shapeX, double shapeY) {
					return Pickup.this.onShapeClick(5, 0, shapeX, shapeY);
				}
			};
	iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 72.0, 52.0, 0.0, 0.0, new Object[] {upperArrowLine, middleArrowLine, lowerArrowLine, leftDotOval, rightDotOval});
}

@MireMexInternalCodegenAPI
protected static final double[] upperArrowXs() {
	return new double[] {0.0, 0.0, -5.0};
}

@MireMexInternalCodegenAPI
protected static final double[] upperArrowYs() {
	return new double[] {0.0, 5.0, 5.0};
}

@MireMexInternalCodegenAPI
protected static final double[] upperArrowZs() {
	return new double[] {0.0, 0.0, 0.0};
}

@MireMexInternalCodegenAPI
protected static final double[] middleArrowXs() {
	return new double[] {0.0, 3.999999999999999, 8.0};
}

@MireMexInternalCodegenAPI
protected static final double[] middleArrowYs() {
	return new double[] {0.0, -4.000000000000001, -1.4695761589768238E-15};
}

@MireMexInternalCodegenAPI
protected static final double[] middleArrowZs() {
	return new double[] {0.0, 0.0, 0.0};
}

@MireMexInternalCodegenAPI
protected static final double[] lowerArrowXs() {
	return new double[] {0.0, 0.0, 21.0, 21.0, 17.0};
}

@MireMexInternalCodegenAPI
protected static final double[] lowerArrowYs() {
	return new double[] {0.0, -10.0, -10.0, 8.0, 8.0};
}

@MireMexInternalCodegenAPI
protected static final double[] lowerArrowZs() {
	return new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
}

@MireMexInternalCodegenAPI
public boolean isPublicPresentationDefined() {
	// Reports that this block defines no public presentation of its own.
	return false;
}

@MireMexInternalCodegenAPI
@Override
public boolean isEmbeddedAgentPresentationVisible(Agent object) {
	return super.isEmbeddedAgentPresentationVisible(object);
}

@Override
@MireMexInternalCodegenAPI
public void onDestroy() {
	// Ports are destroyed first, then the embedded receiver and Delay, and only then the
	// superclass.
	in.onDestroy();
	out.onDestroy();
	inPickup.onDestroy();
	queueReceiver.onDestroy();
	container.onDestroy();
	super.onDestroy();
}

@Override
@MireMexInternalCodegenAPI
public void doFinish() {
	// Finishes the superclass first, then the two embedded blocks.
	super.doFinish();
	queueReceiver.doFinish();
	container.doFinish();
}

}
