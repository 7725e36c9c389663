/*
 * Moves each item across a turntable conveyor node using a chain of embedded flowchart blocks.
 * takeItem stores the agent's source path, target path and calling flowchart in an ItemRoute and
 * hands the agent to enter. The agent then passes through a priority queue and a conditional hold.
 * If needed, the table turns toward the item's source transition. The item moves across and, if
 * needed, is rotated toward its target transition. It is then transferred onto the target path,
 * and exit returns it to its flowchart. The shared fields currentPath, nextPath and
 * currentTableRotation record which pair of transitions the table faces; each of the three turning
 * blocks clears that pair on entry and sets it when its delay ends. The hold asks canTakeItem
 * whether the current state admits an agent, and is rechecked on release, on the end of a return
 * turn, and when an outgoing transition reports an empty queue.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Port;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Controller of a {@link ConveyorTurntable}: moves the items across the table
 * and keeps track of the table rotation.
 */
public class ConveyorTurntableController_xjal<T extends Agent > extends MHLBlock_xjal implements AgentPositionUpdater {

	/**
	 * Code-reference to this element. Defines the internal structure of the conveyor
	 */
	public ConveyorTurntable<T> markup;


	/**
	 * The default is null, and build calls Objects.requireNonNull on markup, so a real turntable
	 * must be assigned before the controller is built.
	 */
	@MireMexInternalCodegenAPI
	public ConveyorTurntable<T> _markup_DefaultValue_xjal() {
    return null;
}


	/**
	 * Setter for the {@link #markup}.
	 * @param newValue  The new value to be assigned.
	 */
	public void set_markup(ConveyorTurntable<T> newValue) {
		// Identity check: assigning the instance already held skips both the queue update and the
		// onChange notification.
		if (newValue == this.markup) {
			return;
		}
		ConveyorTurntable<T> oldValue = this.markup;
			this.markup = newValue;
		// updateQueueNode does not read its argument; it points the queue at the value just
		// stored, so after a notified change the queue node always matches this field.
		updateQueueNode(oldValue);
			onChange();
	}

	/**
	 * Applies the current markup to the queue
	 */
    protected void refreshMarkup() {
	    updateQueueNode(markup);
    }

    /**
     * The parameter is not read; the queue always receives the current markup, which may be null.
     */
    @MireMexInternalCodegenAPI
	protected void updateQueueNode(ConveyorTurntable<T> old) {
        queue.set_node(markup);
    }




	@Override
	public void setParametersToDefaultValues() {
		// The superclass resets its parameters first; markup then returns to its null default.
		super.setParametersToDefaultValues();
		this.markup = _markup_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String rawName, Object value, boolean notify){
		// Dispatches on the name's hash first, then confirms with equals, so a different name with
		// the same hash falls through to the superclass. With notify true the value goes through
		// set_markup, which updates the queue node and fires onChange. With notify false only the
		// field is written, and the queue keeps its old node until refreshMarkup runs.
		switch(rawName.hashCode()) {
			case -1081305560://markup
				if (!rawName.equals("markup")) {
					break;
				}
				if (notify) {
					set_markup((ConveyorTurntable<T>) value);
				} else {
					this.markup = (ConveyorTurntable<T>) value;
				}
				return true;
			default:
				break;
		}
		return super.setParameter(rawName, value, notify);
	}

	@Override
	public <T> T getParameter(String rawName){
		// Uses the same hash-then-equals guard as setParameter; unknown names go to the
		// superclass. The cast is unchecked, so a caller expecting the wrong type fails only when
		// it uses the result.
		switch(rawName.hashCode()) {
			case -1081305560://markup
				if (!rawName.equals("markup")) {
					break;
				}
				return (T) this.markup;
			default:
				break;
		}
		return super.getParameter(rawName);
	}

	/**
	 * Static, so one array serves all instances; it is filled on the first getParameterNames call.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;

	/**
	 * Builds the superclass names plus "markup" once, then returns the same array on every call,
	 * so callers must not modify it. If two threads race here, each builds an equal array and the
	 * later write stays.
	 */
	@Override
	public String[] getParameterNames() {
		String[] cache = parameterNamesCache;
		if (cache == null) {
			final List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			list.add("markup");
			parameterNamesCache = cache = list.toArray(new String[list.size()]);
		}
		return cache;
	}

	/**
	 * Set by fail and cleared by repair; both act only when the state actually changes.
	 */
	private boolean failed;
	/**
	 * Entry-side transition the table is aligned with, paired with nextPath. It is null before the
	 * first alignment and while any turning block holds an agent.
	 */
	@MireMexCustomSerialization
	private transient ConveyorPath currentPath;
	/**
	 * Outgoing transition found from currentPath by matching rotations. selectOutput compares it
	 * with the item's target transition to decide whether the item must be rotated.
	 */
	@MireMexCustomSerialization
	private transient ConveyorPath nextPath;
	/**
	 * Set in build only when the turntable has exactly one incoming path. Otherwise it stays null,
	 * which keeps isHoldBlocked false, so no return turn is ever started.
	 */
	@MireMexCustomSerialization
	private transient ConveyorPath entryTransition;
	/** Current rotation angle of the table. */
	public double currentTableRotation;
	/**
	 * Created in initPlainVariables; build registers it with the controller of every outgoing
	 * transition.
	 */
	@MireMexCustomSerialization
	private transient ConveyorItemListener itemListener;
	/** True until the first item sets the table orientation. */
	private boolean pending;
	/**
	 * Holds each agent's route from takeItem until releaseItem. Most block callbacks look an agent
	 * up here without a null check, so every agent inside the embedded blocks needs an entry.
	 * Insertion order is kept.
	 */
	@MireMexCustomSerialization
	private transient java.util.LinkedHashMap<Agent,ItemRoute> itemRoutes = new java.util.LinkedHashMap<>();
	/**
	 * Filled in build with one controller per outgoing transition; allPathsClear walks this list.
	 */
	@MireMexCustomSerialization
	private transient java.util.ArrayList<ConveyorPathController_xjal> pathControllers = new java.util.ArrayList<>();
	/**
	 * Agents that entered enterHold and have not been released, in arrival order. canTakeItem uses
	 * it to tell whether the table is already serving items.
	 */
	@MireMexCustomSerialization
	private transient java.util.ArrayList<T> items = new java.util.ArrayList<>();

	@MireMexInternalCodegenAPI
	private static Map < String, IElementDescriptor > elementDescriptors = createElementDescriptors(ConveyorTurntableController_xjal.class);

	@Override
	@MireMexInternalCodegenAPI
	public Map < String, IElementDescriptor > getElementDesciptors() {
		return elementDescriptors;
	}


	/**
	 * Compares by identity against each embedded block and returns that block's field name; any
	 * other agent is resolved by the superclass.
	 */
	@Override
    public String getNameOf(Agent agent) {
	    if( agent == fromSource ) return "fromSource";
	    if( agent == toProcess ) return "toProcess";
	    if( agent == toExit ) return "toExit";
	    if( agent == toTarget ) return "toTarget";
	    if( agent == fromProcess ) return "fromProcess";
	    if( agent == enter ) return "enter";
	    if( agent == rotation ) return "rotation";
	    if( agent == enterHold ) return "enterHold";
	    if( agent == selectOutput ) return "selectOutput";
	    if( agent == selectOutput2 ) return "selectOutput2";
	    if( agent == rotationDelay ) return "rotationDelay";
	    if( agent == queue ) return "queue";
	    if( agent == exit ) return "exit";
	    if( agent == restoreOrientation ) return "restoreOrientation";
	    if( agent == sink ) return "sink";
	    if( agent == split ) return "split";
	    if( agent == selectOutput1 ) return "selectOutput1";
	    return super.getNameOf(agent);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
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
	 * Transfers items to the start of the source transition
	 */
	public ConveyorTransfer_xjal<T> fromSource;

	/**
	 * Moves items to the end of the source transition
	 */
	public ConveyorMoveTo_xjal<T> toProcess;

	/**
	 * Moves items to the end of the target transition
	 */
	public ConveyorMoveTo_xjal<T> toExit;

	/**
	 * Transfers items to the start of the target path
	 */
	public ConveyorTransfer_xjal<T> toTarget;

	/**
	 * Transfers items onto the target transition
	 */
	public ConveyorTransfer_xjal<T> fromProcess;

	/**
	 * Inserts items' agents to the controller
	 */
	public Enter<T> enter;

	/**
	 * Rotates the items from the source transition to the target transition
	 */
	public ConveyorRotation_xjal<T> rotation;

	/**
	 * Holds the items until the table can take them
	 */
	public Hold<T> enterHold;

	/**
	 * Sends an item to rotation unless the table already faces its target transition
	 */
	public SelectOutput<T> selectOutput;

	/**
	 * Sends an item to the rotation delay unless the table already faces its source transition
	 */
	public SelectOutput<T> selectOutput2;

	/**
	 * Rotates the table to the item's source transition
	 */
	public Delay<T> rotationDelay;

	/**
	 * Priority queue placed at the turntable node, feeding enterHold. Its node is set to markup in
	 * doCreate and again on every notified markup change.
	 */
	public ConveyorNodePriorityQueue_xjal<Agent> queue;

	/**
	 * Final block on an item's path. Its exit callback releases the agent's route and passes the
	 * agent back to the flowchart stored in the route.
	 */
	public Exit<T> exit;

	/**
	 * Ensures that the turntable will not take the next item until the table completes the rotation back to the entry transition
	 */
	public Delay<T> restoreOrientation;

	/**
	 * Terminates the structure
	 */
	public Sink<Agent> sink;

	/**
	 * Reached only from selectOutput1's false branch. The agent leaving on out continues to exit,
	 * while the one leaving on outCopy goes to restoreOrientation and then to sink.
	 */
	public Split<Agent,Agent> split;

	/**
	 * Evaluated as an item leaves toTarget. True sends it straight to exit; false routes it
	 * through split, which also starts the table's return turn.
	 */
	public SelectOutput<Agent> selectOutput1;
	@MireMexInternalCodegenAPI
	protected static final int FIRST_INDEX = 0;

	/**
	 * Each create method returns an anonymous subclass of a library block that turns off database
	 * logging and forwards the block's callbacks to private methods of this controller. For this
	 * transfer, the destination is the start of the item's source transition.
	 */
	protected ConveyorTransfer_xjal<T> createFromSource() {
	return new ConveyorTransfer_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ILocation location(T agent) {
		return fromSourceLocation(this, agent);
	}
	};
	}

	/**
	 * The empty apply methods leave a block's own defaults untouched; doCreate still calls each
	 * defaults and speed pair before createAsEmbedded.
	 */
	private void applyFromSourceDefaults(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyFromSourceSpeed(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal){
	}

	@MireMexInternalCodegenAPI
	protected static final int SECOND_INDEX = 2;

	/**
	 * Moves the item along its source transition to the point from ItemRoute.getItemLocation,
	 * where a rotating item turns.
	 */
	protected ConveyorMoveTo_xjal<T> createToProcess() {
	return new ConveyorMoveTo_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ILocation location(T agent) {
		return toProcessLocation(this, agent);
	}
	};
	}

	private void applyToProcessDefaults(ConveyorMoveTo_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyToProcessSpeed(ConveyorMoveTo_xjal<T> presentation, TableInput table_xjal){
	}

	/**
	 * Moves the item to the far end of its target transition.
	 */
	protected ConveyorMoveTo_xjal<T> createToExit() {
	return new ConveyorMoveTo_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ILocation location(T agent) {
		return toExitLocation(this, agent);
	}
	};
	}

	private void applyToExitDefaults(ConveyorMoveTo_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyToExitSpeed(ConveyorMoveTo_xjal<T> presentation, TableInput table_xjal){
	}

	/**
	 * Transfers the item to offset 0 on the target path itself, not on its transition, which hands
	 * it off the table.
	 */
	protected ConveyorTransfer_xjal<T> createToTarget() {
	return new ConveyorTransfer_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ILocation location(T agent) {
		return toTargetLocation(this, agent);
	}
	};
	}

	private void applyToTargetDefaults(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyToTargetSpeed(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal){
	}

	/**
	 * Transfers the item onto its target transition at the offset from
	 * ItemRoute.getTargetLocation.
	 */
	protected ConveyorTransfer_xjal<T> createFromProcess() {
	return new ConveyorTransfer_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ILocation location(T agent) {
		return fromProcessLocation(this, agent);
	}
	};
	}

	private void applyFromProcessDefaults(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyFromProcessSpeed(ConveyorTransfer_xjal<T> presentation, TableInput table_xjal){
	}

	/**
	 * Receives agents from takeItem. An agent removed while still here has its route dropped and
	 * its hold slot freed through releaseItem.
	 */
	protected Enter<T> createEnter() {
	return new Enter<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public void onRemove(T agent) {
		onEnterRemove(this, agent);
	}
	};
	}

	/**
	 * pushProtocol is forced off; the other fields take the block's own default values.
	 */
	private void applyEnterDefaults(Enter<T> presentation, TableInput table_xjal) {
		presentation.locationType = presentation._locationType_DefaultValue_xjal();
		presentation.locationXYZInNetwork = presentation._locationXYZInNetwork_DefaultValue_xjal();
		presentation.addToCustomPopulation = presentation._addToCustomPopulation_DefaultValue_xjal();
		presentation.pushProtocol = false;
	}

	@MireMexInternalCodegenAPI
	private void applyEnterSpeed(Enter<T> presentation, TableInput table_xjal){
		presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Turns the item itself by its route's wrapped rotation delta, at the turntable's rotation
	 * speed in rad/s. The callbacks keep currentPath, nextPath and currentTableRotation consistent
	 * with the turn.
	 */
	protected ConveyorRotation_xjal<T> createRotation() {
	return new ConveyorRotation_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public double angle(T unit) {
		return rotationAngle(this, unit);
	}

	@MireMexInternalCodegenAPI
	public AngleUnits getUnitsForCodeOf_angle() {
		return RADIAN;
	}

	@Override
	public double rotationSpeed(T x) {
		return rotationSpeed2(this, x);
	}

	@MireMexInternalCodegenAPI
	public RotationSpeedUnits getUnitsForCodeOf_rotationSpeed() {
		return RAD_PER_SECOND;
	}

	@Override
	public void onEnter(T agent) {
		onRotationEnter(this, agent);
	}

	@Override
	public void onAtExit(T agent) {
		startRotation(this, agent);
	}

	@Override
	public void onRemove(T agent) {
		finishRotation(this, agent);
	}
	};
	}

	private void applyRotationDefaults(ConveyorRotation_xjal<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyRotationSpeed(ConveyorRotation_xjal<T> presentation, TableInput table_xjal){
	}

	/**
	 * Gate in front of the table. The condition delegates to canTakeItem, and each agent arriving
	 * here is appended to items.
	 */
	protected Hold<T> createEnterHold() {
	return new Hold<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public boolean condition(T agent) {
		return isEnterHoldCondition(this, agent);
	}

	public void onEnter(T agent) {
		trackHeldItem(this, agent);
	}
	};
	}

	/**
	 * CONDITIONAL mode makes the hold consult condition for each agent. The recalculateConditions
	 * calls elsewhere re-run that check whenever the table's state changes.
	 */
	private void applyEnterHoldDefaults(Hold<T> presentation, TableInput table_xjal) {
		presentation.mode = Hold.CONDITIONAL;
		presentation.nEntitiesForSelfBlock = presentation._nEntitiesForSelfBlock_DefaultValue_xjal();
		presentation.initiallyBlocked = presentation._initiallyBlocked_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyEnterHoldSpeed(Hold<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Evaluated once the item reaches its turning point. True means the table's nextPath is not
	 * the item's target transition, and the item goes to rotation; false sends it straight to
	 * fromProcess.
	 */
	protected SelectOutput<T> createSelectOutput() {
	return new SelectOutput<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public boolean condition(T agent) {
		return isOnNewTransition(this, agent);
	}
	};
	}

	private void applySelectOutputDefaults(SelectOutput<T> presentation, TableInput table_xjal) {
		presentation.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void applySelectOutputSpeed(SelectOutput<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Evaluated as an agent leaves the hold. On the false branch beginTransition runs, which has
	 * an effect only while pending is true.
	 */
	protected SelectOutput<T> createSelectOutput2() {
	return new SelectOutput<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public boolean condition(T agent) {
		return isPendingTransfer(this, agent);
	}

	public void onExitFalse(T agent) {
		beginTransition(this, agent);
	}
	};
	}

	private void applySelectOutput2Defaults(SelectOutput<T> presentation, TableInput table_xjal) {
		presentation.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void applySelectOutput2Speed(SelectOutput<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Turns the table toward the agent's source transition while the agent waits before
	 * fromSource. The delay is the rotation time in seconds from the current table angle.
	 */
	protected Delay<T> createRotationDelay() {
	return new Delay<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public double delayTime(T agent) {
		return computeRotationDelay(this, agent);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_delayTime() {
		return SECOND;
	}

	public void onEnter(T agent, double appendDelay) {
		onRotationDelayEnter(this, agent, appendDelay);
	}

	public void onAtExit(T agent) {
		startReturnRotation(this, agent);
	}

	public void onRemove(T agent) {
		finishReturnRotation(this, agent);
	}
	};
	}

	/**
	 * restoreEntityLocationOnExit is turned off; every other field takes the block's own default.
	 */
	private void applyRotationDelayDefaults(Delay<T> presentation, TableInput table_xjal) {
		presentation.type = presentation._type_DefaultValue_xjal();
		presentation.capacity = presentation._capacity_DefaultValue_xjal();
		presentation.maximumCapacity = presentation._maximumCapacity_DefaultValue_xjal();
		presentation.entityLocation = presentation._entityLocation_DefaultValue_xjal();
		presentation.pushProtocol = presentation._pushProtocol_DefaultValue_xjal();
		presentation.restoreEntityLocationOnExit = false;
		presentation.forceStatisticsCollection = presentation._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyRotationDelaySpeed(Delay<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * The queue obtains each agent's arrival path through queueSourcePath, which reads it from the
	 * agent's route.
	 */
	protected ConveyorNodePriorityQueue_xjal<Agent> createQueue() {
	return new ConveyorNodePriorityQueue_xjal<>(
	getEngine(),
	this,
	 
	null

) {
		@Override
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	@Override
	public ConveyorPath sourcePath(Agent agent) {
		return queueSourcePath(this, agent);
	}
	};
	}

	private void applyQueueDefaults(ConveyorNodePriorityQueue_xjal<Agent> presentation, TableInput table_xjal) {
		presentation.node = markup;
	}

	@MireMexInternalCodegenAPI
	private void applyQueueSpeed(ConveyorNodePriorityQueue_xjal<Agent> presentation, TableInput table_xjal){
	}

	/**
	 * Sends the agent back to its own flowchart through onExitItem.
	 */
	protected Exit<T> createExit() {
	return new Exit<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public void onExit(T agent) {
		onExitItem(this, agent);
	}
	};
	}

	private void applyExitDefaults(Exit<T> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applyExitSpeed(Exit<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Receives only the agents coming from split's outCopy. Its delay is the time needed to turn
	 * from the current angle to the entry transition. When the delay ends, or the agent is
	 * removed, the table is marked as facing the entry transition and the hold is rechecked.
	 */
	protected Delay<T> createRestoreOrientation() {
	return new Delay<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public double delayTime(T agent) {
		return computeRestoreDelay(this, agent);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_delayTime() {
		return SECOND;
	}

	public void onEnter(T agent, double appendDelay) {
		onRestoreEnter(this, agent, appendDelay);
	}

	public void onAtExit(T agent) {
		onRestoreAtExit(this, agent);
	}

	public void onExit(T agent) {
		onRestoreExit(this, agent);
	}

	public void onRemove(T agent) {
		onRestoreRemove(this, agent);
	}
	};
	}

	private void applyRestoreOrientationDefaults(Delay<T> presentation, TableInput table_xjal) {
		presentation.type = presentation._type_DefaultValue_xjal();
		presentation.capacity = presentation._capacity_DefaultValue_xjal();
		presentation.maximumCapacity = presentation._maximumCapacity_DefaultValue_xjal();
		presentation.entityLocation = presentation._entityLocation_DefaultValue_xjal();
		presentation.pushProtocol = presentation._pushProtocol_DefaultValue_xjal();
		presentation.restoreEntityLocationOnExit = false;
		presentation.forceStatisticsCollection = presentation._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyRestoreOrientationSpeed(Delay<T> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Ends the agents that have passed restoreOrientation.
	 */
	protected Sink<Agent> createSink() {
	return new Sink<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	};
	}

	private void applySinkDefaults(Sink<Agent> presentation, TableInput table_xjal) {
	}

	@MireMexInternalCodegenAPI
	private void applySinkSpeed(Sink<Agent> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	protected Split<Agent,Agent> createSplit() {
	return new Split<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	};
	}

	private void applySplitDefaults(Split<Agent,Agent> presentation, TableInput table_xjal) {
		presentation.locationType = presentation._locationType_DefaultValue_xjal();
		presentation.locationXYZInNetwork = presentation._locationXYZInNetwork_DefaultValue_xjal();
		presentation.addToCustomPopulation = presentation._addToCustomPopulation_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applySplitSpeed(Split<Agent,Agent> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}

	/**
	 * Its condition is the negation of isHoldBlocked, evaluated for every item leaving toTarget.
	 */
	protected SelectOutput<Agent> createSelectOutput1() {
	return new SelectOutput<>(
	getEngine(),
	this,
	 
	null

) {
		@MireMexInternalCodegenAPI
		public boolean isLoggingToDB(LoggingType loggingType) {
			return false;
		}

	public boolean condition(Agent agent) {
		return isSinkBlocked(this, agent);
	}
	};
	}

	private void applySelectOutput1Defaults(SelectOutput<Agent> presentation, TableInput table_xjal) {
		presentation.conditionIsProbabilistic = false;
	}

	@MireMexInternalCodegenAPI
	private void applySelectOutput1Speed(SelectOutput<Agent> presentation, TableInput table_xjal){
	presentation.setSpeed(10.0, MPS);
	}


	/**
	 * This and the other location callbacks read the agent's route with no null check, relying on
	 * takeItem having stored one.
	 */
	private ILocation fromSourceLocation(ConveyorTransfer_xjal<T> unit, T agent) {
		return itemRoutes.get(agent).getSourceLocation();
	}

	private ILocation toProcessLocation(ConveyorMoveTo_xjal<T> unit, T agent) {
		return itemRoutes.get(agent).getItemLocation();
	}

	private ILocation toExitLocation(ConveyorMoveTo_xjal<T> unit, T agent) {
		return itemRoutes.get(agent).getTargetExitLocation();
	}

	private ILocation toTargetLocation(ConveyorTransfer_xjal<T> unit, T agent) {
		return itemRoutes.get(agent).getTargetStartLocation();
	}

	private ILocation fromProcessLocation(ConveyorTransfer_xjal<T> unit, T agent) {
		return itemRoutes.get(agent).getTargetLocation();
	}

	/**
	 * An agent removed from enter must not keep its route or hold slot, so it is released here.
	 */
	private void onEnterRemove(Enter<T> unit, T agent) {
		releaseItem(agent);
	}

	/**
	 * getAbsRotationDelta passes the raw delta through wrapAngleSigned, so the angle handed to the
	 * rotation block keeps its sign.
	 */
	private double rotationAngle(ConveyorRotation_xjal<T> unit, T agent) {
			return itemRoutes.get(agent).getAbsRotationDelta();
		}

	/**
	 * The item turns at the turntable's own speed, read in rad/s to match the units this block
	 * declares.
	 */
	private double rotationSpeed2(ConveyorRotation_xjal<T> unit, T agent) {
			return markup.getRotationSpeed(RAD_PER_SECOND);
		}

	/**
	 * While the item turns, the table faces no transition pair, so both paths are cleared;
	 * canTakeItem and selectOutput see null until the turn ends.
	 */
	private void onRotationEnter(ConveyorRotation_xjal<T> unit, T agent) {
				currentPath = null;
				nextPath = null;
			}

	/**
	 * Runs when the item's turn ends. The table now faces the item's target transition and the
	 * incoming transition aligned with it, and its angle is set to the negated end rotation of the
	 * target transition.
	 */
	private void startRotation(ConveyorRotation_xjal<T> unit, T agent) {
				nextPath = itemRoutes.get(agent).getTargetTransition();
				currentPath = findIncomingTransition(nextPath);
				currentTableRotation = -itemRoutes.get(agent).getTargetTransition()
	                    			.getEndPosition().rotation;
			}

	/**
	 * Runs when the item is removed mid-turn. rotateTable advances the table angle by the part of
	 * the turn already done, and the path pair stays cleared.
	 */
	private void finishRotation(ConveyorRotation_xjal<T> unit, T agent) {
				rotateTable(itemRoutes.get(agent), unit.delay.getRemainingTime(agent));
				currentPath = null;
				nextPath = null;
			}

	/**
	 * True exactly when canTakeItem refuses the agent.
	 */
	private boolean isEnterHoldCondition(Hold<T> unit, T agent) {
		return !canTakeItem(agent);
	}

	private void trackHeldItem(Hold<T> unit, T agent) {
		items.add(agent);
	}

	/**
	 * If nextPath is already the item's target transition, the item crosses without turning. Any
	 * other target, or a null nextPath, sends it to rotation.
	 */
	private boolean isOnNewTransition(SelectOutput<T> unit, T agent) {
		return nextPath != itemRoutes.get(agent).getTargetTransition();
	}

	/**
	 * False while pending is true, so the very first item never waits for a table turn. After
	 * that, it is false only when the table already faces the item's source transition.
	 */
	private boolean isPendingTransfer(SelectOutput<T> unit, T agent) {
		return !pending && (currentPath != itemRoutes.get(agent).getSourceTransition());
	}

	/**
	 * For the first item only, fixes the table's orientation to that item's source transition and
	 * clears pending. Every later agent is then compared with a real orientation.
	 */
	private void beginTransition(SelectOutput<T> unit, T agent) {
		// open transition
				if (pending) {
					pending = false;
					currentPath = itemRoutes.get(agent).getSourceTransition();
					nextPath = findOutgoingTransition(currentPath);
					currentTableRotation = -currentPath.getStartPosition().rotation;
				}
			}

	/**
	 * Returns seconds, not an angle: the time needed to turn to the item's source transition.
	 */
	private double computeRotationDelay(Delay<T> unit, T agent) {
				return computeTargetRotation(agent);
			}

	/**
	 * Clears the path pair while the table turns, so canTakeItem and selectOutput see null for the
	 * duration.
	 */
	private void onRotationDelayEnter(Delay<T> unit, T agent, double appendDelay) {
				currentPath = null;
				nextPath = null;
			}

	/**
	 * Runs when the table turn ends. The table now faces the item's source transition and its
	 * aligned outgoing transition, and the angle is set exactly to the negated end rotation.
	 */
	private void startReturnRotation(Delay<T> unit, T agent) {
				currentPath = itemRoutes.get(agent).getSourceTransition();
				nextPath = findOutgoingTransition(currentPath);
				currentTableRotation = -itemRoutes.get(agent)
	                        				.getSourceTransition()
	                        				.getEndPosition()
	                        				.rotation;
			}

	/**
	 * Runs on removal mid-turn. rotateTable uses this delay's remaining time for the agent to
	 * advance the angle proportionally.
	 */
	private void finishReturnRotation(Delay<T> unit, T agent) {
				rotateTable(itemRoutes.get(agent), unit.getRemainingTime(agent));
				currentPath = null;
				nextPath = null;
			}

	/**
	 * Gives the queue the path the agent arrived on, read from its route.
	 */
	private ConveyorPath queueSourcePath(ConveyorNodePriorityQueue_xjal<Agent> unit, Agent agent) {
		return itemRoutes.get(agent).sourcePath;
	}

	/**
	 * The flowchart is read before releaseItem removes the route that holds it; the agent is then
	 * handed to that flowchart.
	 */
	private void onExitItem(Exit<T> unit, T agent) {
		InternalFlowchart_xjal flowchart = itemRoutes.get(agent).flowchart;
		releaseItem(agent);
		flowchart.acceptAgent(agent);
	}

	/**
	 * Reached only for agents from split, which selectOutput1 produces only while isHoldBlocked
	 * holds, and that requires entryTransition to be set.
	 */
	private double computeRestoreDelay(Delay<T> unit, T agent) {
				return computeExitDelay();
			}

	/**
	 * Clears the path pair while the return turn runs.
	 */
	private void onRestoreEnter(Delay<T> unit, T agent, double appendDelay) {
				currentPath = null;
				nextPath = null;
			}

	/**
	 * Once the return turn ends, the table is marked as facing the entry transition and its
	 * aligned outgoing transition; currentTableRotation is not changed here.
	 */
	private void onRestoreAtExit(Delay<T> unit, T agent) {
				currentPath = entryTransition;
				nextPath = findOutgoingTransition(currentPath);
			}

	/**
	 * After this agent leaves, restoreOrientation may be empty again, which lets canTakeItem
	 * accept agents, so the hold is rechecked.
	 */
	private void onRestoreExit(Delay<T> unit, T agent) {
				enterHold.recalculateConditions();
			}

	/**
	 * Removal mid-turn is treated as if the turn had completed: the entry pair is set and the hold
	 * is rechecked.
	 */
	private void onRestoreRemove(Delay<T> unit, T agent) {
				currentPath = entryTransition;
				nextPath = findOutgoingTransition(currentPath);
				enterHold.recalculateConditions();
			}

	/**
	 * Returns true when isHoldBlocked is false, which sends the item straight to exit. Returns
	 * false when the table should turn back, which routes the item through split.
	 */
	private boolean isSinkBlocked(SelectOutput<Agent> unit, Agent agent) {
		return !isHoldBlocked();
	}

	/**
	 * Removes the item from this controller's data structure
	 */
	private void releaseItem(Agent agent) {
		itemRoutes.remove(agent);
		items.remove(agent);
		// A freed slot or a changed table state may let a held agent through, so the hold's
		// conditions are evaluated again.
		enterHold.recalculateConditions();
	}

	/**
	 * Called by the owning flowchart. It builds the route, checks the item's size on turning
	 * transfers, stores the route, and only then passes the agent to enter, because the blocks'
	 * callbacks look the route up. Example: an item 1.2 m long gives halfLength 0.6, so a 0.5 m
	 * source transition triggers markup.error.
	 */
	void takeItem(InternalFlowchart_xjal flowchart, Agent agent, ConveyorPath source, ConveyorPath target) {
		ItemRoute route = new ItemRoute(agent, flowchart, source, target);
		// report an error if a transition is shorter than half of the item's length
				if (route.isRotating()) {
					double outerRadius = route.getSourceTransition().length(METER);
		            double innerRadius = route.getTargetTransition().length(METER);
		            double halfLength = 0.5 * agent.getLength(METER);
		            if(outerRadius < halfLength || innerRadius < halfLength) {
		                markup.error("Can't transfer the item, because it is too large");
		            }
				}
		MHLLogger.debug(ConveyorTurntableController_xjal.class, this, "take %s", route);
				itemRoutes.put(agent, route);
				enter.take(agent);
			}

	/**
	 * Agents without a route here are ignored; for the others, the item's path controller
	 * recomputes the position.
	 */
	@Override
	public void updatePosition(Agent agent) {
		if(itemRoutes.containsKey(agent)) {
    			MaterialItemExtension ext = MaterialItemExtension.ext(agent);
    	    	ext.getPathController().refreshItemPosition(agent);
    	    }
	}

	/**
	 * An agent with a route is reported through the flowchart that passed it in; any other agent
	 * maps to this controller.
	 */
	@Override
	@MireMexInternalAPI
	public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
		ItemRoute route = itemRoutes.get(agent);
		return route == null
				? this
				: route.flowchart.getFlowchartBlockRepresentative(agent);
	}

	@MireMexInternalAPI
	public FlowchartBlock getFlowchartBlockRepresentative() {
		return this;
	}

	/**
	 * Needs markup to be set. It registers listeners and finds the entry transition before
	 * building the queue and the conveyor movement blocks; the other embedded blocks get no build
	 * call here.
	 */
	@Override
	void build() {
		super.build();
		Objects.requireNonNull(markup);

		// Register the controller at the markup.
		((ConveyorTurntableDescriptor) markup.getLibraryDescriptor()).setController(this);

		// Add item listener for all the turntable's outgoing paths:
		for (ConveyorPath path : markup.getOutgoingPaths()) {
    			ConveyorPath transition = markup.getTransition(path);
    			ConveyorPathController_xjal controller = getSettings().getPathController(transition);
    			controller.addItemListener(itemListener);
    			pathControllers.add(controller);
    		}
		// With zero or several incoming paths, entryTransition stays null and the table never
		// turns back on its own.
		if(markup.getIncomingPaths().size() == 1) {
    			ConveyorPath incomingPath = markup.getIncomingPaths().get(0);
    			entryTransition = markup.getTransition(incomingPath);
    		}
		this.queue.build();
		this.fromSource.build();
		this.toProcess.build();
		this.rotation.build();
		this.fromProcess.build();
		this.toExit.build();
		this.toTarget.build();
	}

	/**
	 * True when every outgoing transition's controller reports an empty item queue; also true when
	 * the list is empty.
	 */
	private boolean allPathsClear() {
		for(ConveyorPathController_xjal pathController : pathControllers) {
			if(!pathController.isItemQueueEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies only the speed, in m/s, as the maximum speed of every transition; the acceleration
	 * argument is not read.
	 */
	void setTransitionSpeed(double acceleration, double speed) {
		markup.getTransitions().forEach(transition -> transition.setMaxSpeed(speed, MPS));
	}

	void onTableSpeedChanged(double acceleration, double speed) {
	}

	boolean isFailed() {
		return failed;
	}

	/**
	 * A second fail before repair does nothing. onFailed fails every transition and then notifies
	 * the markup.
	 */
	void fail() {
		if (!failed) {
			failed = true;
			onFailed();
		}
	}

	/**
	 * Does nothing unless the controller is failed. onRepaired repairs every transition and then
	 * notifies the markup.
	 */
	void repair() {
		if (failed) {
			failed = false;
			onRepaired();
		}
	}

	private void onFailed() {
    		MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onFailed");
    		markup.getTransitions().forEach(conveyor -> {
    			conveyor.fail();
    		});
    		markup.onFailed();
    	}

	private void onRepaired() {
		MHLLogger.debug(ConveyorTransferTableController_xjal.class, "onRepaired");
		markup.getTransitions().forEach(conveyor -> {
			conveyor.repair();
		});
		markup.onRepaired();
	}

	int itemCount() {
		return items.size();
	}

	/**
	 * Index follows arrival order at enterHold.
	 */
	T getItem(int index) {
		return items.get(index);
	}

	/**
	 * Read-only view backed by items, so it reflects later additions and removals.
	 */
	java.util.List<T> getItems() {
		return java.util.Collections.unmodifiableList(items);
	}

	boolean containsItem(Agent agent) {
		return items.contains(agent);
	}

	/**
	 * Returns null for agents that have no route here. If the agent is in a Convey block, that
	 * block removes it; otherwise removeInternal does. Either path throws a RuntimeException if
	 * the removal returns null. Finally, the item is also removed from its path controller.
	 */
	@Override
	public Agent remove(Agent agent) {
		if (!itemRoutes.containsKey(agent)) {
			return null;
		}
		// delegate to the successor, and then also remove here
				FlowchartBlock currentBlock = agent.currentBlock();
				if (currentBlock instanceof Convey) {
					if (currentBlock.remove(agent) == null) {
						throw new RuntimeException();
					}
				}
				else {
					if (removeInternal(agent) == null) {
						throw new RuntimeException();
					}
				}
				MaterialItemExtension.ext(agent).getPathController().removeItemOfAgent(agent);
				return agent;
	}

	/**
	 * Tries enter, queue, rotationDelay, toProcess, rotation and toExit in that order, stopping at
	 * the first block that returns the agent. If none of them holds it, a RuntimeException is
	 * thrown. On success, the route is dropped and the hold is rechecked.
	 */
	public Agent removeInternal(Agent agent) {
		ItemRoute route = itemRoutes.get(agent);
			if (route == null) {
			return null;
		}
		if (enter.remove(agent) != null
	                    || queue.remove(agent) != null
	                    || rotationDelay.remove(agent) != null
	                    || toProcess.remove(agent) != null
	                    || rotation.remove(agent) != null
	                    || toExit.remove(agent) != null) {
			releaseItem(agent);
		}
		else {
			throw new RuntimeException();
		}
		return agent;
	}

	/**
	 * Delegates to the queue so it can recompute priorities.
	 */
	void recalculatePriorities() {
		queue.recalculatePriorities();
	}

	/**
	 * Checks run in order. Refuse while a return turn runs. If items is not empty, accept only
	 * when the table faces the agent's source transition and no tracked item rotates. If items is
	 * empty but the table faces a different transition, accept only when every outgoing transition
	 * is clear. Otherwise accept, including when currentPath is null.
	 */
	private boolean canTakeItem(T agent) {
		// if the turntable is returning to the entry transition, do not accept the item
				if (restoreOrientation.size() != 0) {
					return false;
				}
				ItemRoute route = itemRoutes.get(agent);
				if (!items.isEmpty()) {
					if (currentPath != route.getSourceTransition()) {
						return false;
					}
					// all items must not be rotating
					return items.stream().noneMatch(item -> itemRoutes.get(item).isRotating());
				}
				else if (currentPath != null && currentPath != route.getSourceTransition()) {
					// only allow if all controlled paths are clear
					return allPathsClear();
				}
				return true;
	}

	/**
	 * Returns the outgoing transition whose end rotation equals the given incoming transition's
	 * start rotation within 0.0001. If none matches it returns null, which then becomes nextPath.
	 */
	ConveyorPath findOutgoingTransition(ConveyorPath incoming) {
		for (ConveyorPath path : markup.getOutgoingPaths()) {
    			ConveyorPath outgoing = markup.getTransition(path);
    			if (Math.abs(outgoing.getEndPosition().rotation - incoming.getStartPosition().rotation) < 0.0001) {
    				return outgoing;
    			}
    		}
		return null;
	}

	/**
	 * Mirror of findOutgoingTransition: returns the incoming transition whose start rotation
	 * matches the given outgoing transition's end rotation within 0.0001, or null.
	 */
	ConveyorPath findIncomingTransition(ConveyorPath outgoing) {
		for (ConveyorPath path : markup.getIncomingPaths()) {
    			ConveyorPath incoming = markup.getTransition(path);
    			if (Math.abs(outgoing.getEndPosition().rotation - incoming.getStartPosition().rotation) < 0.0001) {
    				return incoming;
    			}
    		}
		return null;
	}

	/**
	 * True when the table should turn back: an entry transition exists, the queue is empty, the
	 * table does not face the entry transition, and no return turn is already running.
	 */
	boolean isHoldBlocked() {
		return entryTransition != null
	                        && queue.queuesEmpty()
	                        && currentPath != entryTransition
	                        && restoreOrientation.size() == 0;
	}

	/**
	 * Returns seconds, computed by computeRotationTime, for turning to the end rotation of the
	 * item's source transition.
	 */
	private double computeTargetRotation(Agent item) {
		return computeRotationTime(itemRoutes.get(item).getSourceTransition().getEndPosition().rotation);
	}

	/**
	 * Advances the angle by the fraction of the turn completed. Example: current angle 0, target
	 * rotation −π/2, so the target angle is π/2; if angleDifference gives π/2 at π/4 rad/s,
	 * targetTime is 2 s. With 0.5 s remaining, reachedTime is 1.5 s and the angle grows by
	 * π/2·0.75 = 3π/8.
	 */
	private void rotateTable(ItemRoute route, double remainingTime) {
		double targetRotation = route.getSourceTransition()
	                                 .getEndPosition()
	                                 .rotation;
		double targetTime = computeRotationTime(targetRotation);
		double reachedTime = targetTime - remainingTime;
		double angleDiff = AgentUtils.angleDifference(currentTableRotation, -targetRotation);
		currentTableRotation += angleDiff * reachedTime / targetTime;
	}

	/**
	 * Seconds needed to turn from the current angle to the entry transition's end rotation; it is
	 * called only when entryTransition is set.
	 */
	private double computeExitDelay() {
    		return computeRotationTime(entryTransition.getEndPosition().rotation);
    	}

	/**
	 * Returns seconds, not an angle: the size of the angle AgentUtils.angleDifference gives
	 * between the table's current rotation and the target path rotation (negated, as the table's
	 * is kept), divided by the markup's speed in rad/s.
	 * For example, a difference of π/2 at π/4 rad/s gives a delay of 2 s.
	 */
	private double computeRotationTime(double targetRotation) {
    		double angleDiff = AgentUtils.angleDifference(currentTableRotation, -targetRotation);
        	return Math.abs(angleDiff) / markup.getRotationSpeed(RAD_PER_SECOND);
    }

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		level.addAll(          );
	}

	protected Level level;


	private Level[] levels;

    /**
     * Returns the levels of the superclasses followed by the level of this presentation
     */
    @Override
    public Level[] getLevels(){
        return levels;
    }


	@MireMexInternalCodegenAPI
	private void afterLevelsInit() {

	}


	@MireMexInternalCodegenAPI
		private void afterShapeInit() {
        }


	@MireMexInternalCodegenAPI
		private void afterSetupInit() {
    }


	/**
	 * Builds this class's single level and appends it after the superclass levels; getLevels
	 * returns null until this has run.
	 */
	private void createLevels() {
		level = new Level(this,
	                "level1",
	                SHAPE_DRAW_2D3D,
	                0,
	                true,
	                true);
		levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level});
		afterLevelsInit();
	}

    @Override
    @MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape() {
    	return presentation;
    }
    @Override
    @MireMexInternalCodegenAPI
    public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape() {
    	return icon;
    }


    /**
     * Creates all embedded blocks at once. The no-argument and markup constructors do not;
     * instantiateBaseStructure_xjal creates the blocks in that case.
     */
    public ConveyorTurntableController_xjal(com.miremex.engine.Engine engine, com.miremex.engine.Agent parent, com.miremex.engine.AgentList<? extends com.miremex.libraries.material_handling.ConveyorTurntableController_xjal> owner) {
        super(engine, parent, owner);
        createSubBlocks();
        
    }

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        refreshOwnerLinks();
	}

	@Override
	@MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal(){
            super.instantiateBaseStructure_xjal();
            createSubBlocks();
        
         }

	/**
	 * Only constructs the blocks. Parameters, embedding and port connections are handled later, in
	 * doCreate.
	 */
	@MireMexInternalCodegenAPI
	private void createSubBlocks(){
        fromSource = createFromSource();
        toProcess = createToProcess();
        toExit = createToExit();
        toTarget = createToTarget();
        fromProcess = createFromProcess();
        enter = createEnter();
        rotation = createRotation();
        enterHold = createEnterHold();
        selectOutput = createSelectOutput();
        selectOutput2 = createSelectOutput2();
        rotationDelay = createRotationDelay();
        queue = createQueue();
        exit = createExit();
        restoreOrientation = createRestoreOrientation();
        sink = createSink();
        split = createSplit();
        selectOutput1 = createSelectOutput1();
        // Creating levels
        createLevels();

        refreshOwnerLinks();
    }

    @MireMexInternalCodegenAPI
	private void refreshOwnerLinks(){

    }

    public ConveyorTurntableController_xjal(){
    
    }

    /**
     * Marks the parameters as set and stores markup; no blocks are created here.
     */
    public ConveyorTurntableController_xjal(ConveyorTurntable<T> markup) {
        markParametersAreSet();
        this.markup = markup;
    }


    @MireMexInternalCodegenAPI
	private void initModelElements(){

    }

	/**
	 * For each block, defaults are applied first, then speed, then createAsEmbedded. The ports are
	 * connected only after every block has been embedded.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate(){
        super.doCreate();
        initModelElements();
        initPlainVariables();
        
        afterShapeInit();
        addLevelElements();
        level.initialize();


        presentation.initialize_xjal(false, false, level);


        initModelElements();

        icon.initialize_xjal((ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.material_handling.ConveyorTurntableController_xjal.icon",
        "modelElementDescriptors"),false,true);

        icon.setIconOffsets(0.0, 0.0);

    	    applyFromSourceDefaults(fromSource,(TableInput)null);
    	    applyFromSourceSpeed(fromSource,(TableInput)null);
    	    fromSource.createAsEmbedded();
    	    applyToProcessDefaults(toProcess,(TableInput)null);
    	    applyToProcessSpeed(toProcess,(TableInput)null);
    	    toProcess.createAsEmbedded();
    	    applyToExitDefaults(toExit,null);
    	    applyToExitSpeed(toExit,null);
    	    toExit.createAsEmbedded();
    	    applyToTargetDefaults(toTarget,(TableInput)null);
    	    applyToTargetSpeed(toTarget,null);
    	    toTarget.createAsEmbedded();
    	    applyFromProcessDefaults(fromProcess,null);
    	    applyFromProcessSpeed(fromProcess,null);
    	    fromProcess.createAsEmbedded();
    	    applyEnterDefaults(enter,(TableInput)null);
    	    applyEnterSpeed(enter,null);
    	    enter.createAsEmbedded();
    	    applyRotationDefaults(rotation,(TableInput)null);
    	    applyRotationSpeed(rotation,(TableInput)null);
    	    rotation.createAsEmbedded();
    	    applyEnterHoldDefaults(enterHold,(TableInput)null);
    	    applyEnterHoldSpeed(enterHold,(TableInput)null);
    	    enterHold.createAsEmbedded();
    	    applySelectOutputDefaults(selectOutput,(TableInput)null);
    	    applySelectOutputSpeed(selectOutput,(TableInput)null);
    	    selectOutput.createAsEmbedded();
    	    applySelectOutput2Defaults(selectOutput2,(TableInput)null);
    	    applySelectOutput2Speed(selectOutput2,(TableInput)null);
    	    selectOutput2.createAsEmbedded();
    	    applyRotationDelayDefaults(rotationDelay,(TableInput)null);
    	    applyRotationDelaySpeed(rotationDelay,(TableInput)null);
    	    rotationDelay.createAsEmbedded();
    	    applyQueueDefaults(queue,(TableInput)null);
    	    applyQueueSpeed(queue,null);
    	    queue.createAsEmbedded();
    	    applyExitDefaults(exit,(TableInput)null);
    	    applyExitSpeed(exit,null);
    	    exit.createAsEmbedded();
    	    applyRestoreOrientationDefaults(restoreOrientation,(TableInput)null);
    	    applyRestoreOrientationSpeed(restoreOrientation,(TableInput)null);
    	    restoreOrientation.createAsEmbedded();
    	    applySinkDefaults(sink,null);
    	    applySinkSpeed(sink,null);
    	    sink.createAsEmbedded();
    	    applySplitDefaults(split,null);
    	    applySplitSpeed(split,null);
    	    split.createAsEmbedded();
    	    applySelectOutput1Defaults(selectOutput1,null);
    	    applySelectOutput1Speed(selectOutput1,null);
    	    selectOutput1.createAsEmbedded();

            // Creating connections between sub-blocks

    		toProcess.in.connect(fromSource.out);
    		// The agent's route is enter, queue, enterHold, selectOutput2 (and rotationDelay if
    		// true), fromSource, toProcess, selectOutput (and rotation if true), fromProcess,
    		// toExit, toTarget, selectOutput1, and exit. On selectOutput1's false branch it passes
    		// through split, whose copy goes through restoreOrientation to sink.
    		toTarget.in.connect(toExit.out);
    		fromProcess.out.connect(toExit.in);
    		selectOutput1.in.connect(toTarget.out);
    		rotation.out.connect(fromProcess.in);
    		selectOutput.outF.connect(fromProcess.in);
    		rotation.in.connect((Port) selectOutput.outT);
    		selectOutput2.outT.connect((Port) rotationDelay.in);
    		selectOutput2.outF.connect(fromSource.in);
    		rotationDelay.out.connect(fromSource.in);
    		enterHold.out.connect((Port) selectOutput2.in);
    		selectOutput.in.connect(toProcess.out);
    		enter.out.connect(queue.in);
    		queue.out.connect((Port) enterHold.in);
    		sink.in.connect((Port) restoreOrientation.out);
    		selectOutput1.outT.connect((Port) exit.in);
    		selectOutput1.outF.connect((Port) split.in);
    		split.out.connect((Port) exit.in);
    		split.outCopy.connect((Port) restoreOrientation.in);

    	setupInitialConditions_xjal(ConveyorTurntableController_xjal.class);

    	
    	afterSetupInit();

    }

	@Override
	@MireMexInternalCodegenAPI
	public void doStart(){
 		// The superclass starts first, then every embedded block in the same order used for
 		// creation.
 		super.doStart();

 	fromSource.startAsEmbedded();
     toProcess.startAsEmbedded();
     toExit.startAsEmbedded();
     toTarget.startAsEmbedded();
     fromProcess.startAsEmbedded();
     enter.startAsEmbedded();
     rotation.startAsEmbedded();
     enterHold.startAsEmbedded();
     selectOutput.startAsEmbedded();
     selectOutput2.startAsEmbedded();
     rotationDelay.startAsEmbedded();
     queue.startAsEmbedded();
     exit.startAsEmbedded();
     restoreOrientation.startAsEmbedded();
     sink.startAsEmbedded();
     split.startAsEmbedded();
     selectOutput1.startAsEmbedded();
     }

    
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal(){
		super.setupPlainVariables_xjal();
		
		initPlainVariables();
	}

	/**
	 * Called from doCreate and setupPlainVariables_xjal. Each call creates a new listener and sets
	 * pending back to true, so the next agent through selectOutput2 fixes the table orientation
	 * again.
	 */
	@MireMexInternalCodegenAPI
	private void initPlainVariables(){
	itemListener = new PathItemListener();
	pending = true;
    	}

    
	public ConveyorSystem_xjal get_ConveyorSystem_xjal(){
		Agent owner = getOwner();
		if( owner instanceof ConveyorSystem_xjal )
			return (ConveyorSystem_xjal)owner;
			return null;
		}

	/**
	 * Returns null unless the owner is a ConveyorSystem_xjal that supplies non-null settings.
	 */
	public MHLSettings get_MHLSettings(){
		ConveyorSystem_xjal mainInject = get_ConveyorSystem_xjal();
		if(mainInject != null) {
			MHLSettings injectedAgent = mainInject.get_MHLSettings();
			if(injectedAgent != null) {
				return injectedAgent;
			}
		}
		return null;
	}
	
	@Override
    public java.util.List<Object> getEmbeddedObjects() {
        // If the superclass returns null, a new list is used, and every embedded block is appended
        // to it.
        java.util.List<Object> embeddeds = super.getEmbeddedObjects();
        if (embeddeds == null) embeddeds = new java.util.LinkedList<Object>();
    	embeddeds.add(this.fromSource);
    	embeddeds.add(this.toProcess);
    	embeddeds.add(this.toExit);
    	embeddeds.add(this.toTarget);
    	embeddeds.add(this.fromProcess);
    	embeddeds.add(this.enter);
    	embeddeds.add(this.rotation);
    	embeddeds.add(this.enterHold);
    	embeddeds.add(this.selectOutput);
    	embeddeds.add(this.selectOutput2);
    	embeddeds.add(this.rotationDelay);
    	embeddeds.add(this.queue);
    	embeddeds.add(this.exit);
    	embeddeds.add(this.restoreOrientation);
    	embeddeds.add(this.sink);
    	embeddeds.add(this.split);
    	embeddeds.add(this.selectOutput1);
        return embeddeds;
    }



	@Override
	public AgentList<? extends ConveyorTurntableController_xjal> getPopulation() {
		return (AgentList<? extends ConveyorTurntableController_xjal>)super.getPopulation();
	}

	@Override
	public java.util.List<? extends ConveyorTurntableController_xjal> agentsInRange(double maxDistance) {
		return (java.util.List<? extends ConveyorTurntableController_xjal>)super.agentsInRange(maxDistance);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType loggingType) {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
			// Sub-blocks are destroyed before the superclass, while doFinish finishes the
			// superclass first.
			fromSource.onDestroy();
			toProcess.onDestroy();
			toExit.onDestroy();
			toTarget.onDestroy();
			fromProcess.onDestroy();
			enter.onDestroy();
			rotation.onDestroy();
			enterHold.onDestroy();
			selectOutput.onDestroy();
			selectOutput2.onDestroy();
			rotationDelay.onDestroy();
			queue.onDestroy();
			exit.onDestroy();
			restoreOrientation.onDestroy();
			sink.onDestroy();
			split.onDestroy();
			selectOutput1.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
			fromSource.doFinish();
			toProcess.doFinish();
			toExit.doFinish();
			toTarget.doFinish();
			fromProcess.doFinish();
			enter.doFinish();
			rotation.doFinish();
			enterHold.doFinish();
			selectOutput.doFinish();
			selectOutput2.doFinish();
			rotationDelay.doFinish();
			queue.doFinish();
			exit.doFinish();
			restoreOrientation.doFinish();
			sink.doFinish();
			split.doFinish();
			selectOutput1.doFinish();
	}

	/**
	 * Links an agent with its source path, target path and the flowchart that will receive it
	 * back. All transitions and locations are derived from markup on each call rather than stored.
	 */
	class ItemRoute implements java.io.Serializable {
			private static final long serialVersionUID = 1L;
	    @MireMexCustomSerialization
	        private final transient Agent item;
	    @MireMexCustomSerialization
	        private final transient InternalFlowchart_xjal flowchart;
	    @MireMexCustomSerialization
	        private final transient ConveyorPath sourcePath;
	    @MireMexCustomSerialization
	        private final transient ConveyorPath targetPath;

	        ItemRoute(Agent item, InternalFlowchart_xjal flowchart, ConveyorPath sourcePath, ConveyorPath targetPath) {
	            this.item = item;
	            this.flowchart = flowchart;
	            this.sourcePath = sourcePath;
	            this.targetPath = targetPath;
	        }

	        ConveyorPath getSourceTransition() {
	            return markup.getTransition(sourcePath);
	        }

	        /**
	         * Offset 0 on the source transition: the point where fromSource places the item.
	         */
	        LocationConveyorOffset getSourceLocation() {
	            return new LocationConveyorOffset(getSourceTransition(), 0);
	        }

	        /**
	         * Point on the source transition where the item stops to turn: the transition length,
	         * plus half the item's size if it rotates. Example: a 1.0 m transition and a size of
	         * 0.6 give 1.3 for a rotating item and 1.0 otherwise.
	         */
	        LocationConveyorOffset getItemLocation() {
	            ConveyorItem ext = MaterialItemExtension.ext(item).getConveyorItem();
	            double halfItemLength = isRotating()
	                    ? 0.5 * ext.getSize()
	                    : 0;
	            ConveyorPath preexitTransition = getSourceTransition();
	            double startOffset = preexitTransition.length(METER) + halfItemLength;
	            return new LocationConveyorOffset(preexitTransition, startOffset);
	        }

	        ConveyorPath getTargetTransition() {
	            return markup.getTransition(targetPath);
	        }

	        /**
	         * A rotating item starts half its length, measured along its conveyor orientation,
	         * into the target transition; a non-rotating item starts at 0.
	         */
	        LocationConveyorOffset getTargetLocation() {
	            MaterialItemExtension ext = MaterialItemExtension.ext(item);
	            double startLength = isRotating()
	                    ? 0.5 * AgentUtils.getOrientedLength(item, ext.getOrientationOnConveyor())
	                    : 0;
	            return new LocationConveyorOffset(getTargetTransition(), startLength);
	        }

	        /**
	         * Far end of the target transition, where toExit stops the item.
	         */
	        LocationConveyorOffset getTargetExitLocation() {
	            ConveyorPath preexitTransition = getTargetTransition();
	            double endOffset = preexitTransition.length(METER);
	            return new LocationConveyorOffset(preexitTransition, endOffset);
	        }

	        /**
	         * Unlike the other locations, this one uses the target path itself rather than its
	         * transition.
	         */
	        LocationConveyorOffset getTargetStartLocation() {
	            return new LocationConveyorOffset(targetPath, 0);
	        }

	        /**
	         * Target end rotation minus source start rotation, not yet wrapped; for example, 3π/2
	         * − 0 gives 3π/2.
	         */
	        double getRotationDelta() {
	            return getTargetTransition().getEndPosition().rotation - getSourceTransition().getStartPosition().rotation;
	        }

	        double getAbsRotationDelta() {
	            return AgentUtils.wrapAngleSigned(getRotationDelta());
	        }

	        /**
	         * A wrapped delta of 0.0001 or less counts as a straight crossing, and the same
	         * tolerance is used by the transition search methods.
	         */
	        boolean isRotating() {
	            if (Math.abs(getAbsRotationDelta()) > 0.0001) {
	            	return true;
	            }
	            return false;
	        }

	        /**
	         * Used by the debug log line in takeItem.
	         */
	        @Override
	        public String toString() {
	            return new StringBuilder("{")
	                    .append("item=").append(item)
	                    .append(", sourcePath=").append(sourcePath.getName())
	                    .append(", targetPath=").append(targetPath.getName())
	                    .append("}")
	                    .toString();
	        }
	    }

	/**
	 * build registers it with each outgoing transition's controller, so the hold can re-evaluate
	 * when items enter those transitions.
	 */
	class PathItemListener implements ConveyorItemListener, java.io.Serializable {
	    	private static final long serialVersionUID = 1L;
	    	
	    	/**
	    	 * Re-calculates the conditions if the queue is empty
	    	 */
	    	@Override
	    	public void onItemEnter(ConveyorPathController_xjal controller, ConveyorItem item) {
	    	    if (controller.isItemQueueEmpty()) {
	    	    	enterHold.recalculateConditions();
	    	    }
	    	}
	    }

}
