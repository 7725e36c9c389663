package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorType;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Internal controller for conveyor path. Manages moving items on conveyor.
 */
public class ConveyorPathController_xjal<T extends Agent> extends MHLBlock_xjal implements Iterable<Agent> {

	// region Startup parameters

	/**
	 * Conveyor markup
	 */
	public void set_markup(ConveyorPath<T> _markup){
		// Setting the same markup again skips both change hooks.
		if(_markup == markup) return;
		final ConveyorPath<T> oldMarkup = markup;
		markup = _markup;
		onMarkupChanged(oldMarkup);
		onChange();
	}
	@MireMexInternalCodegenAPI public ConveyorPath<T> _markup_DefaultValue_xjal(){return null;};
	protected void refreshMarkup() {
		onMarkupChanged(markup);
	}
	@MireMexInternalCodegenAPI
	protected void onMarkupChanged(ConveyorPath<T> newValue) {
	}
	public ConveyorPath<T> markup;

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		markup = _markup_DefaultValue_xjal();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean setParameter(String name, Object value, boolean callOnChange) {
		switch (name) {
			case "markup":
				// Without callOnChange the field is assigned directly and no hooks run.
				if (callOnChange) {
					set_markup((ConveyorPath<T>) value);
				} else {
					markup = (ConveyorPath<T>) value;
				}
				return true;
			default:
				break;
		}
		return super.setParameter(name, value, callOnChange);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch (name) {
			case "markup":
				return (T) markup;
			default:
				break;
		}
		return (T) super.getParameter(name);
	}

	@Override
	public String[] getParameterNames() {
		// A static cache shared by all instances, built once from the superclass names plus
		// "markup".
		String[] result = parameterNames;
		if (result == null) {
			List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			list.add("markup");
			result = list.toArray(new String[list.size()]);
			parameterNames = result;
		}
		return result;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	// endregion

	/**
	 * Cached names of parameters, including the ones of the superclass
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ConveyorPathController_xjal.class);

	@MireMexInternalCodegenAPI
	protected static final int ELEMENT_ID_BASE = 0;

	@MireMexInternalCodegenAPI
	protected static final int SHAPE_ID_BASE = 2;

	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

	/**
	 * Whether conveyor is held. A held conveyor has stopped speed profile
	 */
	private boolean holding;

	/**
	 * When conveyor is in stopped state, its target speed is zero
	 */
	private boolean stopped;

	/**
	 * When conveyor is in "failed" state its target speed is zero
	 */
	private boolean failed;

	/**
	 * Offset and time used to calculate position of cells on cell conveyor
	 */
	private Offset cellOffset;

	/**
	 * Model time at which {@link #hold()} last stored the speed profile
	 */
	private double lastUpdateTime;

	/**
	 * Used in {@link #hold()} to store speed profile at the start of current time to restore it if conveyor is released
	 * at the same time
	 */
	private ItemMotionProfile heldSpeed;

	/**
	 * Stores conveyor motion profile from previous model time to check if we need to start/stop conveyor when profile
	 * change
	 */
	private ItemMotionProfile previousSpeed;

	/**
	 * List of items currently on conveyor
	 */
	PathItemList<ConveyorItem> items;

	private ConveyorPathEventManager eventManager;

	/**
	 * Speed profile of conveyor, is same for all items
	 */
	private ItemMotionProfile speedProfile;

	/**
	 * Stores last model time for which speed profile was set
	 */
	private double lastProfileTime;

	/**
	 * Link to split controller if conveyor is a transition start
	 */
	@MireMexCustomSerialization
	private transient ConveyorSplitController_xjal splitController;

	/**
	 * Link to merge controller if conveyor is a transition end
	 */
	@MireMexCustomSerialization
	private transient ConveyorMergeController_xjal mergeController;

	@MireMexCustomSerialization
	private transient ArrayList<ConveyorSimpleStation_xjal> simpleStations = new ArrayList<>();

	@MireMexCustomSerialization
	private transient ArrayList<ConveyorPositionController_xjal> positionControllers = new ArrayList<>();

	@MireMexCustomSerialization
	private transient LinkedList<ConveyorItemListener> itemListeners = new LinkedList<>();

	@MireMexCustomSerialization
	public transient LinkedList<ConveyorPositionRef> enterCommands = new LinkedList<>();

	protected Level mainLevel;

	private Level[] levels;


	@Override
	void build() {
		super.build();
		// build() requires a markup and throws NullPointerException without one.
		Objects.requireNonNull(markup);

		final ConveyorPathDescriptor libraryDescriptor = (ConveyorPathDescriptor) markup.getLibraryDescriptor();
		// The markup's library descriptor must be a ConveyorPathDescriptor, or this cast fails.
		libraryDescriptor.attachController(this);

		// Initialize cell offset
		if (markup.getType() == ConveyorType.CONVEYOR_TYPE_CELL) {
			// cellOffset exists only for cell conveyors, and the cell-position methods rely on it.
			cellOffset = new Offset(0, time(SECOND));
		}

		for (ConveyorStation station : markup.getStations()) {
			if (station instanceof ConveyorSimpleStation) {
				ConveyorSimpleStation_xjal simpleStationController = getSettings().getSimpleStationController((ConveyorSimpleStation) station);
				simpleStations.add(simpleStationController);
			}
		}
		for (PositionOnConveyor positionOnConveyor : markup.getPositionsOnConveyor()) {
			ConveyorPositionController_xjal positionController = getSettings().getPositionController(positionOnConveyor);
			positionControllers.add(positionController);
		}

		// Set initial conveyor speed
		setSpeedProfile(new ItemMotionProfile(time(SECOND), markup.getInitialSpeed(MPS), 0));
		updateSpeed();
	}

	/**
	 * Stops this conveyor: its target speed becomes zero
	 */
	public void stop() {
		// Idempotent: onStopped runs only on an actual change of state.
		if (!stopped) {
			stopped = true;
			onStopped();
		}
	}

	/**
	 * Starts path again after {@link #stop()}
	 */
	void resume() {
		if (stopped) {
			stopped = false;
			onStarted();
		}
	}

	/**
	 * @return number of items on path
	 */
	int itemCount() {
		return items.getSize();
	}

	Agent agentAt(final int index) {
		return items.getAgent(index);
	}

	List<Agent> getItemAgents() {
		return items.getAgents();
	}

	@Override
	public Agent remove(final Agent agent) {
		// Returns null for an agent that is not on this conveyor. The Convey block releases the
		// agent before the item is removed.
		if (!items.containsAgent(agent)) return null;

		FlowchartBlock currentBlock = agent.currentBlock();
		if (currentBlock instanceof Convey) {
			currentBlock.remove(agent);
		}
		removeItemOfAgent(agent);

		return agent;
	}

	boolean removeItem(ConveyorItem item) {
		// Read before the item leaves the list so that the follower can then advance into the
		// freed space.
		final ConveyorItem behind = item.getTrailItem();

		updateItemPosition(item);
		item.setPendingEvent(null);
		// The item leaves the path, so its events due now are cancelled too; cancelEvents leaves
		// those to fire for an item that stays.
		item.pendingEvents.forEach(EventExecutor.Event::cancel);
		item.cancelEvents();
		items.remove(item);

		// Only the head part, the one with no previous part, is the agent's registered conveyor
		// item. A mismatch here throws.
		if (!item.hasPrevious()) {
			final MaterialItemExtension extension = MaterialItemExtension.ext(item.getAgent());
			if (extension.getConveyorItem() != item) throw new RuntimeException();
			extension.setConveyorItem(null);
		}
		onItemRemoved(item);

		if(behind!=null){
			// A follower that cannot advance now gets an event scheduled instead.
			if(!tryAdvanceItem(behind))
				eventManager.scheduleItem(behind);
		}

		final ConveyorItem next = item.getNext();
		if (next != null) {
			// Removal cascades along the chain of parts on the following conveyors.
			next.getPathController().removeItem(next);
		}

		if(item.hasPrevious())
			item.linkBehind(null);


		if(!markup.isAccumulating())
			updateQueue();

		// Check all enter commands after the queue is updated
		for (final ConveyorPositionRef r : enterCommands.toArray(new ConveyorPositionRef[enterCommands.size()])) {
			processEnterCommand(r);
		}
		return true;
	}

	@Override
	public Iterator<Agent> iterator() {
		return getItemAgents().iterator();
	}

	public double getSpeed(final SpeedUnits units) {
		return MPS.convertTo(speedProfile.speedAt(time(SECOND)), units);
	}

	List<ConveyorItem> findItemsAt(ILocation location, boolean inclusiveGap) {
		switch (location.getType()) {
			case LOCATION_CONVEYOR_OFFSET:
				return findItemsInRange(((LocationConveyorOffset)location).getOffset(), 0, inclusiveGap);

			default: throw new IllegalStateException("Unsupported location type: " + location.getType());
		}
	}

	List<ConveyorItem> findItemsInRange(double offset, double length, boolean inclusiveGap) {
		// The pad is the gap minus a 1e-4 tolerance, or just -1e-4 without the gap. For example,
		// gap 0.5 m gives a pad of 0.4999 m and a range length of length + 0.9998 m.
		double pad = (inclusiveGap ? markup.getGap(METER) : 0) - 0.0001;
		return items.getItemsInRange(offset + pad, length + 2 * pad);
	}

	void addItem(ConveyorItem item) {
		// Only continuation parts, which have a previous part, are added here. Head items enter
		// through createItem.
		if(!item.hasPrevious())
			throw new IllegalStateException();

		if (!hasSpaceFor(item.getFrontOffset(), item.getSize())) {
			markup.error("Internal error: Can't add phantom item to conveyor");
		}
		items.insert(item);

		ConveyorItem prev = item.getTrailItem();
		if(prev!=null){
			if(!tryAdvanceItem(prev))
				eventManager.scheduleItem(prev);
		}

		onItemAdded(item);

		if(!markup.isAccumulating())
			updateQueue();
	}

	/**
	 * Update agent of item based on item's position on conveyor. Does nothing if item is on previous conveyor
	 *
	 * @param agent Item agent
	 */
	void refreshItemPosition(Agent agent){
		ConveyorItem item = items.findItemByAgent(agent);
		if(item==null) return;
		updateItemPosition(item);
	}

	private void updateItemPosition(ConveyorItem item) {
		// Only the head part positions the agent. Continuation parts leave the agent alone.
		if (item.hasPrevious()) return;

		double time = getEngine().time(SECOND);
		// Does nothing while engine time is infinite.
		if (Double.isInfinite(time)) return;

		final Position position;
		if(getSettings().CONVEYOR_ANIMATION_BY_CENTER){
			position = item.getPosition2();
		} else {
			position = item.getMidPosition();
		}

		Agent agent = item.getAgent();
		if (agent.isAutomaticHorizontalRotation()) {
			MaterialItemExtension.ext(item.getAgent());
			// The path angle is combined with the orientation angle and with the current angle of
			// any running rotation command.
			position.rotation += AgentUtils.orientationAngle(item.getOrientation());

			RotationCommand rotation = (RotationCommand) CommandRegistry.get(agent).getCommand(ICommand.CommandType.ROTATION);
			if (rotation != null) {
				position.rotation += rotation.angleAt(time);
			}
		} else {
			position.rotation = agent.getRotation();
		}

		if (agent.isAutomaticVerticalRotation()) {
			// Rear orientation mirrors the path slope. Side orientations keep the item level, and
			// front orientation keeps the slope unchanged.
			if (item.getOrientation() == AgentOrientation.AGENT_ORIENTATION_REAR) {
				position.verticalRotation = -position.verticalRotation;
			} else if (item.getOrientation() != AgentOrientation.AGENT_ORIENTATION_FRONT) {
				position.verticalRotation = 0;
			}
		} else {
			position.verticalRotation = agent.getVerticalRotation();
		}
		agent.setPosition(position);
	}

	/**
	 * Set this controller on hold: the speed profile of conveyor is set to stopped
	 */
	void hold() {
		if (!holding) {
			holding = true;

			// Store last speed profile at current model time to restore when released
			if(lastUpdateTime!=time()){
				lastUpdateTime = time();
				heldSpeed = speedProfile;
			}
			setSpeedProfile(ItemMotionProfile.ZERO);
		}
	}

	/**
	 * Release this controller from hold, return to previous speed profile
	 */
	void release() {
		if (holding) {
			holding = false;
			// A release at the same model time as the hold restores the saved profile exactly. A
			// release at a later time recomputes the speed from the present state instead.
			if(lastUpdateTime==time()){
				setSpeedProfile(heldSpeed);
			} else {
				updateSpeed();
			}
		}
	}

	/**
	 * Try to move item with conveyor speed, keeping the gap to the item ahead
	 */
	private boolean tryMoveItem(ConveyorItem item, boolean cascade) {
		if (item.hasPrevious()) return false;
		if (holding || speedProfile.isStationary() || item.isActive()) {
			return applyItemSpeedCascade(item, ItemMotionProfile.ZERO, cascade);
		}

		final ConveyorItem nextItem = item.getLeadItem();
		if (nextItem != null) {
			// maxGap is the furthest the leading edge may be while keeping the gap. For example,
			// with the item ahead trailing at 5.0 m and a gap of 0.3 m, maxGap is 4.7 m. A
			// negative error larger than 1e-4 means the items overlap.
			final double maxGap = nextItem.getRearOffset() - markup.getGap(METER);
			final double distanceError = maxGap - item.getFrontOffset();
			if(distanceError < 0 && Math.abs(distanceError) > 0.0001){
				error("Internal error: Incorrect distance '%s' between conveyor items {%s, %s}", distanceError, item, nextItem);
			}

			// When the items are touching within 1e-4, the speeds are compared over a 1e-4 s step.
			// If the conveyor would close the gap, the item snaps to maxGap and follows the item
			// ahead. On a non-accumulating conveyor behind a head item, false is returned and
			// nothing is changed.
			if (Math.abs(distanceError) < 0.0001) {
				final ItemMotionProfile currentSpeed = speedProfile;
				final ItemMotionProfile nextSpeed = nextItem.getOffsetTracker();

				if (currentSpeed.distanceBetween(time(SECOND), time(SECOND) + 0.0001) > nextSpeed.distanceBetween(time(SECOND), time(SECOND) + 0.0001)) {
					if (!markup.isAccumulating() && !nextItem.hasPrevious()) {
						return false;
					} else {
						item.setFrontOffset(maxGap);
						return applyItemSpeedCascade(item, nextItem.getOffsetTracker(), cascade);
					}
				}
			}
		}

		return applyItemSpeedCascade(item, speedProfile, cascade);
	}

	/**
	 * Update speed of all items on path. Used when speed of path itself is changed
	 */
	private void updateAllItems() {
		// cascade is false because every item is visited here anyway.
		items.forEach((item) -> {
			tryMoveItem(item, false);
		});
	}

	/**
	 * Perform queue update depending on current conveyor state. Only non-accumulating conveyor is affected, hold
	 * conveyor if queue is not full
	 */
	void updateQueue() {
		// A non-accumulating conveyor moves as one queue. An active item, a moving continuation
		// part, or a follower touching a slower continuation part holds the whole conveyor.
		// Accumulating conveyors always fall through to release().
		if (!markup.isAccumulating()) {
			// Any pending cell-exit recheck is dropped here and rescheduled below only if the
			// conveyor is still blocked.
			eventManager.cancelCellExit();
			ItemMotionProfile flowSpeed = new ItemMotionProfile(time(SECOND), markup.getMaxSpeed(MPS), 0);

			for (ConveyorItem item : items) {
				if (item.isActive()) {
					hold();
					return;
				}
				if (item.hasPrevious()) {
					ItemMotionProfile profile = item.getOffsetTracker();
					if (!profile.isStationary()) {
						hold();
						return;
					}

					ConveyorItem nextItem = item.getTrailItem();
					if (nextItem != null) {
						final double distanceError = item.getRearOffset() - markup.getGap(METER) - nextItem.getFrontOffset();

						if(distanceError < 0 && Math.abs(distanceError) > 0.0001){
							error("Internal error: Incorrect distance '%s' between conveyor items {%s, %s}", distanceError, nextItem, item);
						}

						if (Math.abs(distanceError) < 0.0001) {
							final ItemMotionProfile currentSpeed = flowSpeed;
							final ItemMotionProfile itemSpeed = item.getOffsetTracker();

							// At full speed the conveyor would push the follower into the
							// continuation part ahead, so the conveyor is held and a cell-exit
							// recheck is scheduled after 1.0.
							if (currentSpeed.distanceBetween(time(SECOND), time(SECOND) + 0.0001) > itemSpeed.distanceBetween(time(SECOND), time(SECOND) + 0.0001)) {
								eventManager.scheduleCellExit(1.0);
								hold();
								return;
							}
						}
					}
				}
			}
		}

		release();
	}

	/**
	 * Schedules edge, position and station callbacks for item added at matching offsets and notifies listeners
	 * @param item Item being added
	 */
	void onItemAdded(ConveyorItem item) {
		MHLLogger.debug(this, "onItemAdded {item=%s}", item);

		double leadEdge = item.getFrontOffset();
		double trailEdge = item.getRearOffset();

		// Exact equality fires immediate callbacks for an item placed precisely on a conveyor end,
		// a position or a station bypass point.
		if(leadEdge==0)
			item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorLeadingEdgeEnter(this, item)));
		if(trailEdge==0)
			item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorTrailingEdgeEnter(this, item)));

		if(leadEdge==markup.length(METER))
			item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorLeadingEdgeExit(this, item)));

		if(trailEdge==markup.length(METER))
			item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorTrailingEdgeExit(this, item)));

		for (ConveyorPositionController_xjal pos : positionControllers) {
			if (leadEdge == pos.markup.getOffset(METER)) {
				item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorPositionLeadingEdgeEnter(pos, item)));
			}
		}

		for (ConveyorSimpleStation_xjal station : simpleStations) {
			// The bypass point is the station offset minus its length. For example, offset 10 m
			// and length 2 m give 8 m.
			double stationByPassOffset = station.markup.getOffset(METER) - station.markup.getLength(METER);
			if (leadEdge == stationByPassOffset) {
				item.addEvent(eventManager.newCallbackEvent(0, new ICallback.OnConveyorSimpleStationLeadingEdgeEnter(station, item)));
			}
		}

		itemListeners.forEach(l-> l.onItemExit(this, item));
		positionControllers.forEach(c -> c.updateItemPosition(item));
	}

	void onItemRemoved(final ConveyorItem item) {
		MHLLogger.debug(this, "onItemRemoved {item=%s}", item);
		itemListeners.forEach(l-> l.onItemEnter(this, item));
		positionControllers.forEach(c -> c.removeItem(item));
		simpleStations.forEach(c -> c.onItemRemoved(item));
	}

	void onLeadingEdgeEnter(ConveyorItem item) {
		MHLLogger.debug(this, "onLeadingEdgeEnter: {item=%s}", item);
		// The edge is snapped to the exact boundary so accumulated rounding does not leave it
		// slightly off.
		item.setFrontOffset(0);
		markup.onLeadingEdgeEnter(item.getAgent());
	}

	void onLeadingEdgeExit(ConveyorItem item) {
		MHLLogger.debug(this, "onLeadingEdgeExit: {item=%s}", item);
		item.setFrontOffset(markup.length(METER));
		markup.onLeadingEdgeExit(item.getAgent());
	}

	void onTrailingEdgeEnter(ConveyorItem item) {
		MHLLogger.debug(this, "onTrailingEdgeEnter: {item=%s}", item);
		item.setRearOffset(0);
		markup.onTrailingEdgeEnter(item.getAgent());
	}

	void onTrailingEdgeExit(ConveyorItem item) {
		MHLLogger.debug(this, "onTrailingEdgeExit: {item=%s}", item);
		item.setRearOffset(markup.length(METER));
		markup.onTrailingEdgeExit(item.getAgent());
	}

	void onFullEnter(ConveyorItem item) {
		MHLLogger.debug(this, "onFullEnter: {item=%s}", item);
		item.setRearOffset(markup.getGap(METER));
	}

	void onHit(final ConveyorItem item) {
		MHLLogger.debug(this, "onHit: {item=%s, nextItem=%s}", item, item.getLeadItem());

		// Only head parts can hit an item ahead; a continuation part here throws.
		if (item.hasPrevious()) throw new RuntimeException();

		ConveyorItem nextItem = item.getLeadItem();
		// The item is placed exactly one gap behind the item ahead and takes that item's profile.
		item.setFrontOffset(nextItem.getRearOffset()-markup.getGap(METER));
		applyItemSpeed(item, nextItem.getOffsetTracker());
		eventManager.scheduleItemChain(item);

		// When the item ahead is a continuation part, the non-accumulating queue must be
		// re-evaluated.
		if(!markup.isAccumulating() && nextItem.hasPrevious())
			updateQueue();
	}

	void onTargetReach(ConveyorItem item, MoveToCommand command) {
		MHLLogger.debug(this, "onTargetReach: {item=%s}", item);

		final ILocation location = command.getLocation();
		// Only conveyor-offset locations adjust the leading edge.
		switch(location.getType()){
			case LOCATION_CONVEYOR_OFFSET:
				item.setFrontOffset(((LocationConveyorOffset) location).getOffset());
				break;
		}

		updateItemPosition(item);
		command.apply(item.getAgent());
	}

	void onPhantomTargetReach(ConveyorItem item) {
		MHLLogger.debug(this, "onPhantomTargetReach: {item=%s}", item);
		removeItem(item);
	}

	void onPositionEntered(ConveyorPositionController_xjal controller, ConveyorItem item) {
		// An accumulating conveyor advances only this item. A non-accumulating one holds as a
		// whole.
		if(markup.isAccumulating()){
			tryAdvanceItem(item);
		} else {
			hold();
		}
	}

	void onPositionExited(ConveyorPositionController_xjal controller, ConveyorItem item) {
		if(markup.isAccumulating()){
			tryAdvanceItem(item);
		} else {
			updateQueue();
		}
	}

	List<ConveyorPositionController_xjal> getPositionControllers() {
		return positionControllers;
	}

	List<ConveyorSimpleStation_xjal> getSimpleStations(){
		return simpleStations;
	}

	void addItemListener(ConveyorItemListener listener) {
		itemListeners.add(listener);
	}

	void removeItemListener(ConveyorItemListener listener) {
		itemListeners.remove(listener);
	}

	boolean isItemQueueEmpty(){
		return items.isEmpty();
	}

	/**
	 * Update handler for max speed of conveyor. Updates merge transitions, conveyor speed and speed of connected
	 * transfer tables that take speed of connected conveyors
	 */
	public void onMaxSpeedChanged(){
		MHLLogger.debug(this, "onMaxSpeedChanged: {newValue=%s}", markup.getMaxSpeed(MPS));
		// Merge transition speeds are updated before this conveyor's own speed.
		if(mergeController!=null){
			mergeController.updateTransitionSpeeds();
		}

		updateSpeed();

		ConveyorNode source = markup.getSource();
		// Transfer tables on either end copy the max speed when configured to take the speed of
		// connected conveyors.
		if(source instanceof ConveyorTransferTable){
			ConveyorTransferTable table = (ConveyorTransferTable) source;
			if(table.isTakeSpeedOfConnectedConveyors()) {
				table.getTransition(markup).setMaxSpeed(markup.getMaxSpeed(MPS), MPS);
			}
		}
		ConveyorNode target = markup.getTarget();
		if(target instanceof ConveyorTransferTable){
			ConveyorTransferTable table = (ConveyorTransferTable) target;
			if (table.isTakeSpeedOfConnectedConveyors()) {
				table.getTransition(markup).setMaxSpeed(markup.getMaxSpeed(MPS), MPS);
			}
		}
	}

	/**
	 * Updates conveyor speed on change of acceleration of underlying conveyor model
	 */
	public void onAccelerationChanged(){
		MHLLogger.debug(this, "onAccelerationChanged: {newValue=%s}", markup.getAcceleration(MPS_SQ));
		updateSpeed();
	}

	/**
	 * Updates conveyor speed on change of deceleration of underlying conveyor model
	 */
	public void onDecelerationChanged(){
		MHLLogger.debug(this, "onDecelerationChanged: {newValue=%s}", markup.getDeceleration(MPS_SQ));
		updateSpeed();
	}

	/**
	 * Find conveyor item by agent and perform removal of item from conveyor
	 * @param agent Item agent
	 * @return true if item was removed
	 */
	boolean removeItemOfAgent(Agent agent) {
		ConveyorItem item = items.findItemByAgent(agent);
		if (item == null) return false;
		return removeItem(item);
	}

	void setSpeedProfile(ItemMotionProfile speedProfile) {
		// An identical profile is a no-op, so no events are rescheduled.
		if (this.speedProfile.sameAs(speedProfile)) return;

		if(markup.getType() == ConveyorType.CONVEYOR_TYPE_CELL){
			// Record current cell offset and time so that cell positions can be computed with the new profile
			final double currentOffset = cellOffset.computeOffset(this.speedProfile, time(SECOND));
			cellOffset.setValues(currentOffset, time(SECOND));
		}

		// The previous profile is captured only once per model time. Several changes within one
		// time step are all compared against the profile at the start of that step.
		if (lastProfileTime != time()) {
			lastProfileTime = time();
			previousSpeed = this.speedProfile;
		}

		// The pending speed-change event is cancelled. startAcceleration schedules a new one after
		// setting the profile.
		eventManager.cancelSpeedChange();

		this.speedProfile = speedProfile;

		// Reschedule cell enter and position blocks with the new profile
		if(markup.getType() == ConveyorType.CONVEYOR_TYPE_CELL) {
			eventManager.scheduleCellEnter();
			// Cell timing depends on speed, so cell entry and position blocks are rescheduled.
			enterCommands.forEach(r->eventManager.schedulePositionBlock(r, false));
		}
		updateAllItems();

		// Notify markup
		markup.onMotionChanged();

		eventManager.cancelMarkupStart();
		eventManager.cancelMarkupStop();

		if(!previousSpeed.isStationary() && speedProfile.isStationary()){
			eventManager.scheduleMarkupStop();
		}

		if(previousSpeed.isStationary() && !speedProfile.isStationary()){
			eventManager.startMarkup();
		}

		if (mergeController != null) {
			mergeController.onMotionUpdate();
		}

	}

	ItemMotionProfile getSpeedProfile() {
		return speedProfile;
	}

	/**
	 * Can be used to check if transition contains agent
	 *
	 * @param agent Checked agent
	 * @return Whether transition contains agent
	 */
	boolean containsAgent(Agent agent) {
		if (items.findItemByAgent(agent) != null) return true;
		return false;
	}

	boolean isStopped() {
		return stopped;
	}

	/**
	 * Update current speed of conveyor to target max speed
	 */
	void updateSpeed() {
		// Holding overrides the stopped/failed state and the max speed.
		if (holding) {
			setSpeedProfile(ItemMotionProfile.ZERO);
			return;
		}

		final double currentSpeed = getSpeed(MPS);
		final double targetSpeed = stopped||failed ? 0 : markup.getMaxSpeed(MPS);

		if (currentSpeed == targetSpeed) return;
		// The sign selects acceleration or deceleration. For example, going from 0 to 1 m/s at 0.5
		// m/s² ramps over 2 s. Zero acceleration changes the speed instantly.
		final double acceleration = currentSpeed < targetSpeed ? markup.getAcceleration(MPS_SQ) : -markup.getDeceleration(MPS_SQ);

		if (acceleration == 0) {
			setSpeedProfile(new ItemMotionProfile(time(SECOND), targetSpeed, 0));
			return;
		}

		startAcceleration(currentSpeed, targetSpeed, acceleration);
	}

	/**
	 * Main method which start acceleration/deceleration for given current and target speed with given acceleration
	 *
	 * @param currentSpeed Speed at start
	 * @param targetSpeed The speed to be reached in the end
	 * @param acceleration Current acceleration (negative for deceleration)
	 */
	private void startAcceleration(double currentSpeed, double targetSpeed, double acceleration) {
		setSpeedProfile(new ItemMotionProfile(time(SECOND), currentSpeed, acceleration));
		eventManager.scheduleSpeedChange(currentSpeed, targetSpeed, acceleration);
	}

	public void setSpeed(double speed) {
		setSpeedProfile(new ItemMotionProfile(time(SECOND), speed, 0));
	}

	boolean isFailed() {
		return failed;
	}

	void fail() {
		if (!failed) {
			failed = true;
			onFailed();
		}
	}

	void repair() {
		if (failed) {
			failed = false;
			onRepaired();
		}
	}

	void onStarted() {
		MHLLogger.debug(this, "onStarted");
		updateSpeed();
	}

	void onStopped() {
		MHLLogger.debug(this, "onStopped");
		updateSpeed();
	}

	void onFailed(){
		MHLLogger.debug(this, "onFailed");
		updateSpeed();
		// The speed is updated before the markup is notified.
		markup.onFailed();
	}

	void onRepaired(){
		MHLLogger.debug(this, "onRepaired");
		updateSpeed();
		markup.onRepaired();
	}

	void addEnterCommand(ConveyorPositionRef ref){
		enterCommands.add(ref);

		switch(markup.getType()){
			case CONVEYOR_TYPE_BELT:
			case CONVEYOR_TYPE_ROLLER:
				ConveyorItem item = items.getHead();
				// Items whose trailing edge lies before offset + gap are rescheduled so they react
				// to the new command. The walk goes from the head backward.
				double offset = ref.location.getOffset()+markup.getGap(METER);
				while(item!=null){
					if(item.getRearOffset()<offset){
						eventManager.scheduleItem(item);
					}
					item = item.getTrailItem();
				}
				break;
			case CONVEYOR_TYPE_CELL:
				eventManager.schedulePositionBlock(ref, false);
				break;
		}
	}

	void removeEnterCommand(ConveyorPositionRef ref){
		enterCommands.remove(ref);
		switch(markup.getType()){
			case CONVEYOR_TYPE_BELT:
			case CONVEYOR_TYPE_ROLLER:
				ConveyorItem item = items.getHead();
				double offset = ref.location.getOffset()+markup.getGap(METER);
				while(item!=null){
					if(item.getRearOffset()<offset){
						eventManager.scheduleItem(item);
					}
					item = item.getTrailItem();
				}
				break;
			case CONVEYOR_TYPE_CELL:
				eventManager.cancelPositionBlock(ref);
				break;
		}
	}

	List<ConveyorPositionRef> getEnterCommands() {
		return enterCommands;
	}

	void processEnterCommand(ConveyorPositionRef r){
		r.execute();

		// A cell position block is rescheduled only if the command is still pending after it
		// executed.
		if(markup.getType() == ConveyorType.CONVEYOR_TYPE_CELL && enterCommands.contains(r)){
			eventManager.schedulePositionBlock(r, false);
		}
	}

	boolean canEnter(final ConveyorPositionRef r){
		LocationConveyorOffset location = r.location;
		double length = AgentUtils.selectLength(r.frontLength, r.sideLength, r.rearLength, r.orientation);

		double offset = location.getOffset();

		final double eps = 1e-05;
		double gap = markup.getGap(METER) - eps;

		switch(markup.getType()){
			case CONVEYOR_TYPE_CELL: {
				// slotCenter is the front of the slot and slotStart lies one cell size behind it.
				// The entering item, from offset back to offset - length, must lie within that
				// span with a tolerance of eps.
				double slotCenter = getCellPosition(offset);
				double slotStart = slotCenter - markup.getCellSize(METER);

				if(offset > slotCenter + eps || offset-length < slotStart - eps) return false;

				List<ConveyorItem> itemsInRange = items.getItemsInRange(slotCenter, markup.getCellSize(METER));
				// The range must be empty or hold exactly one item, and that item must belong to
				// the entering agent itself.
				if (!itemsInRange.isEmpty() && (itemsInRange.size() != 1 || itemsInRange.get(0).getAgent() != r.agent)) {
					return false;
				}
				return true;
			}
			case CONVEYOR_TYPE_BELT:
			case CONVEYOR_TYPE_ROLLER: {
				// The range is widened by the gap on each side. For example, with gap 0.3 m the
				// padding is 0.29999 m per side, so an item of length 1.0 m checks 1.59998 m.
				List<ConveyorItem> itemsInRange = items.getItemsInRange(offset + gap, length + gap * 2);
				if (!itemsInRange.isEmpty() && (itemsInRange.size() != 1 || itemsInRange.get(0).getAgent() != r.agent)) {
					return false;
				}
				return true;
			}

			default: throw new RuntimeException("Unsupported conveyor type");
		}
	}

	boolean hasSpaceFor(double position, double len){
		double gap = markup.getGap(METER) - 0.0001;

		switch(markup.getType()){
			case CONVEYOR_TYPE_CELL: {
				// A cell item's leading edge must match a cell position within 1e-4.
				if (Math.abs(getCellPosition(position) - position) > 0.0001) return false; // Only allow items aligned with a cell
				// An item longer than a cell can never be placed on a cell conveyor.
				if (len > markup.getCellSize(METER)) return false; //Don't allow large items on cell conveyor

				return items.isFree(position, len);
			}
			case CONVEYOR_TYPE_BELT:
			case CONVEYOR_TYPE_ROLLER: {
				return items.isFree(position + gap, len + 2 * gap);
			}

			default: throw new RuntimeException("Unsupported conveyor type");
		}
	}

	void onCellEnter(){
		MHLLogger.debug(this, "onCellEnter");
		// Each new cell entering the conveyor restarts the offset at 0 from now.
		cellOffset.setValues(0, time(SECOND));
		eventManager.scheduleCellEnter();
	}

	int getCellIndex(final double x){
		double pitch = markup.getCellSize(METER) + markup.getGap(METER);
		double cellX = x - cellOffset.computeOffset(speedProfile, time(SECOND));
		// pitch is cell size plus gap. For example, with cell 0.4, gap 0.1, offset 0.2 and x =
		// 1.3: cellX = 1.1, so the index is floor((1.1 + 0.5) / 0.5) = 3, and getCellPosition
		// returns 0.2 + 0.5 × 3 = 1.7.
		return (int)Math.floor((cellX + pitch) / pitch);
	}

	double getCellPosition(final double x){
		int cellIndex = getCellIndex(x);
		double pitch = markup.getCellSize(METER) + markup.getGap(METER);
		double cellCenter = cellOffset.computeOffset(speedProfile, time(SECOND));
		return cellCenter+pitch*cellIndex;
	}

	boolean applyItemSpeed(ConveyorItem item, ItemMotionProfile profile){
		return applyItemSpeedCascade(item, profile, true);
	}

	void scheduleCellEntry(Agent agent){
		ConveyorItem item = items.findItemByAgent(agent);
		scheduleItemCellEntry(item);
	}

	void scheduleItemCellEntry(ConveyorItem item){
		item.setPendingEvent(new CellEntryEvent(item));
		ConveyorItem next = item.getNext();
		if(next!=null){
			ConveyorPathController_xjal nextController = next.getPathController();
			nextController.scheduleItemCellEntry(next);
		}
	}

	void cancelCellEntry(Agent agent){
		ConveyorItem item = items.findItemByAgent(agent);
		cancelItemCellEntry(item);
	}

	void cancelItemCellEntry(ConveyorItem item){
		item.setPendingEvent(null);
		eventManager.scheduleItem(item);
		// Cancelling entry for an active item stops it, then either advances it or re-evaluates
		// the queue.
		if(item.isActive()){
			item.deactivate();

			if(markup.isAccumulating()){
				tryAdvanceItem(item);
			} else {
				updateQueue();
			}
		}

		ConveyorItem next = item.getNext();
		if(next!=null){
			ConveyorPathController_xjal nextController = next.getPathController();
			nextController.cancelItemCellEntry(next);
		}
	}

	boolean canChangeLength(ConveyorItem item, double len){
		return canResizeItem(item, len, false);
	}

	private void resizeItem(ConveyorItem item, double newSize, boolean cascade){
		if(item.getSize()!=newSize){
			if(!canChangeLength(item, newSize))
				throw new RuntimeException("Can't change item length");

			double center = item.getCenterOffset();
			// The item keeps its center while resizing. For example, center 4.0 m with new size
			// 1.0 m puts the leading edge at 4.5 m.
			double frontEdge = center+newSize*0.5;
			item.setFrontOffset(frontEdge);
			item.updateState();
			eventManager.scheduleItemChain(item);
		}

		if(cascade){
			final ConveyorItem next = item.getNext();
			if(next!=null){
				next.getPathController().changeItemLength(next, newSize);
			}
		}
	}

	void changeItemLength(ConveyorItem item, double newSize){
		resizeItem(item, newSize, true);
	}

	private boolean canResizeItem(ConveyorItem item, double newSize, boolean cascade){
		// Only growth is checked against neighbours, with a 1e-4 tolerance. Shrinking always fits.
		if(item.getSize()<newSize){
			double center = item.getCenterOffset();
			double frontEdge = center+newSize*0.5;
			double rearEdge = center-newSize*0.5;
			if(item.getLeadItem()!=null && item.getLeadItem().getRearOffset()-markup.getGap(METER) < frontEdge - 0.0001)
				return false;

			if(item.getTrailItem()!=null && item.getTrailItem().getFrontOffset()+markup.getGap(METER) > rearEdge + 0.0001)
				return false;
		}

		if(cascade) {
			final ConveyorItem next = item.getNext();
			if (next != null) {
				return next.getPathController().canChangeLength(next, newSize);
			}
		}
		return true;
	}

	boolean canChangeOrientation(ConveyorItem item, AgentOrientation orientation){
		if(item.getOrientation()!=orientation) {
			// this method does not check whether conveyor allows passing items of this orientation
			if(AgentUtils.getOrientedWidth(item.getAgent(), orientation)>markup.getWidth(METER))
				return false;
			if(!canResizeItem(item, AgentUtils.getOrientedLength(item.getAgent(), orientation), false))
				return false;
		}
			final ConveyorItem next = item.getNext();
			if (next != null) {
				return next.getPathController().canChangeOrientation(next, orientation);
			}
		return true;
	}

	void changeItemOrientation(ConveyorItem item, AgentOrientation orientation){
		if(item.getOrientation()!=orientation) {
			if(!canChangeOrientation(item, orientation))
				throw new RuntimeException("Can't change item orientation");

			// The orientation is set before resizing so the oriented length applies. The resize
			// does not cascade because the orientation change propagates to the next part below.
			item.setOrientation(orientation);
			resizeItem(item, AgentUtils.getOrientedLength(item.getAgent(), orientation), false);
		}
		final ConveyorItem next = item.getNext();
		if(next!=null){
			next.getPathController().changeItemOrientation(next, orientation);
		}
	}

	double getAcceleration(AccelerationUnits units){
		return MPS_SQ.convertTo(speedProfile.acceleration, units);
	}

	ConveyorItem createItem(ConveyorPositionRef r){
		if(!canEnter(r)){
			markup.error("Internal error: Can't add item to conveyor");
		}

		ConveyorItem item = new ConveyorItem(this, r.agent, r.orientation, r.location.getOffset());
		item.updateState();
		items.insert(item);
		MaterialItemExtension.ext(r.agent).setConveyorItem(item);
		updateItemPosition(item);
		// Advanced immediately if possible, otherwise scheduled. Cell entry is then scheduled for
		// the whole chain.
		if(!tryAdvanceItem(item))
			eventManager.scheduleItem(item);
		scheduleItemCellEntry(item);

		ConveyorItem nextItem = item.getTrailItem();
		if(nextItem!=null){
			if(!tryAdvanceItem(nextItem))
				eventManager.scheduleItem(nextItem);
		}

		final ConveyorItem next = item.getNext();
		if(next!=null){
			next.getPathController().removeItem(next);
		}

		// Iterates over a copy for the same reason, and skips the command that created this item.
		for(ConveyorPositionRef other : enterCommands.toArray(new ConveyorPositionRef[enterCommands.size()])){
			if(other!=r)
				processEnterCommand(other);
		}

		onItemAdded(item);

		if(!markup.isAccumulating())
			updateQueue();

		return item;
	}

	@SuppressWarnings("unchecked")
	T getItemAt(double x, LengthUnits units){
		return (T) items.getAgentAt(units.convertTo(x, METER));
	}

	@SuppressWarnings("unchecked")
	List<T> getItemsInRange(double x, double len, LengthUnits units){
		return (List<T>) (List) items.getAgentsInRange(units.convertTo(x, METER), units.convertTo(len, METER));
	}

	Offset getCellOffset(){
		return cellOffset;
	}

	/**
	 * @return Link to split controller if this conveyor is a transition start, otherwise null
	 */
	ConveyorSplitController_xjal getSplitController() {
		return splitController;
	}

	/**
	 * Set link to split controller
	 *
	 * @param splitController The split controller
	 */
	void setSplitController(ConveyorSplitController_xjal splitController) {
		this.splitController = splitController;
	}

	/**
	 * @return Link to merge controller if this conveyor is a transition end, otherwise null
	 */
	ConveyorMergeController_xjal getMergeController() {
		return mergeController;
	}

	/**
	 * Set link to merge controller
	 *
	 * @param mergeController The merge controller
	 */
	void setMergeController(ConveyorMergeController_xjal mergeController) {
		this.mergeController = mergeController;
	}

	/**
	 * @return Speed profile of conveyor limited by its max speed
	 */
	MathUtils getMaxSpeedProfile() {
		return speedProfile.withSpeedLimit(markup.getMaxSpeed(MPS));
	}

	private boolean tryAdvanceItem(ConveyorItem item){
		return tryMoveItem(item, true);
	}

	private boolean applyItemSpeedCascade(ConveyorItem item, ItemMotionProfile profile, boolean cascade){
		// Returns false when the profile is unchanged, so callers schedule an event themselves.
		if(profile.sameAs(item.getOffsetTracker())) return false;

		// Rebased to now: the speed becomes the profile's speed at the current time, with the same
		// acceleration.
		item.setOffsetTracker(new ItemMotionProfile(time(SECOND), profile.speedAt(time(SECOND)), profile.acceleration));
		if(item.hasPrevious()) {
			updateQueue();
		}

		eventManager.scheduleItem(item);

		if(cascade) {
			ConveyorItem behind = item.getTrailItem();
			// The cascade stops at the first follower that cannot move, which gets an event
			// scheduled.
			while (behind != null) {
				if(!tryMoveItem(behind, false)){
					eventManager.scheduleItem(behind);
					break;
				}
				behind = behind.getTrailItem();
			}
		}
		final ConveyorItem next = item.getNext();
		if(next!=null){
			// The next part on the following conveyor takes the same profile so the whole chain
			// moves together.
			next.getPathController().applyItemSpeed(next, profile);
		}
		return true;
	}
	void unscheduleItem(ConveyorItem item){
		eventManager.scheduleItem(item);
	}

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> areas) {
		if (areas != null) {
			areas.put("_origin_VA", _origin_VA);
		}
		// Counts this view area plus those of the superclass.
		return 1 + super.getViewAreas(areas);
	}

	/**
	 * Whether public presentation is defined
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	/**
	 * Default value of embedded agent presentation visible property
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(final Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Adds elements to the main level
	 */
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		mainLevel.addAll(
		);
	}

	/**
	 * Returns the levels of this agent.
	 */
	@Override
	public Level[] getLevels() {
		return levels;
	}

	/**
	 * Invoked right after the levels are created.
	 */
	@MireMexInternalCodegenAPI
	private void afterLevelsCreated() {
	}

	/**
	 * Invoked immediately before the level elements are added.
	 */
	@MireMexInternalCodegenAPI
	private void beforeLevelsAdded() {
	}

	/**
	 * Invoked at the end of {@link #doCreate()}.
	 */
	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	/**
	 * Creates the main level and appends it to the levels of the superclass.
	 * <p>Called from {@link #initStructure()}.
	 */
	private void createLevels() {
		mainLevel = new Level(this,
				"level1",
				SHAPE_DRAW_2D3D,
				0 ,
				true,
				true);

		// This agent's level is appended after the superclass levels.
		levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {
				mainLevel
		});
		afterLevelsCreated();
	}

	/**
	 * Public: getter for accessing the top-level shape presentation space
	 */
	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	/**
	 * Public: getter for accessing the model elements space
	 */
	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	// region Lifecycle methods

	/**
	 * Constructs a new instance of agent ConveyorPathController.
	 *
	 * @param _engine     the engine
	 * @param _owner      this agent's owner
	 * @param _type       population of this agent
	 */
	public ConveyorPathController_xjal(final Engine _engine, final Agent _owner, final AgentList<? extends ConveyorPathController_xjal> _type) {
		super(_engine, _owner, _type);
		initStructure();
	}

	/**
	 * Called when the owner agent has changed.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initBaseHook();
	}

	/**
	 * Instantiates objects which structure is defined by the parent agent specification.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	/**
	 * Initialize structure of this agent.
	 */
	@MireMexInternalCodegenAPI
	private void initStructure() {
		createLevels();
		initBaseHook();
	}

	/**
	 * Hook called on structure initialization and owner change; does nothing.
	 */
	@MireMexInternalCodegenAPI
	private void initBaseHook() {
	}

	/**
	 * Constructor without parameters
	 */
	public ConveyorPathController_xjal(){
		super();
	}

	public ConveyorPathController_xjal(
			ConveyorPath<T> markup) {

		markParametersAreSet();
		this.markup = markup;
	}

	/**
	 * Initializes the components of this agent.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		initPlainVariables();

		// Add elements to levels and init
		beforeLevelsAdded();
		addLevelElements();
		mainLevel.initialize();

		// Shape initialization and creation
		presentation.initialize_xjal(false, false, new Object[] {
				mainLevel/* Level: level1*/
		});

		icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorPathController_xjal.icon", "modelElementDescriptors"), false, true);
		icon.setIconOffsets(
				0.0, // offsetX
				0.0 // offsetY
		);

		setupInitialConditions_xjal(ConveyorPathController_xjal.class);
		afterCreate();
	}

	/**
	 * Executed at the start of the simulation
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
	}

	/**
	 * Sets up plain variables used in simulation.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		initPlainVariables();
	}

	/**
	 * Initialize variables
	 */
	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
		items = new PathItemList<>();
		eventManager = new ConveyorPathEventManager(this);
		// Starts STOPPED so the profile set in build() is compared against a stopped conveyor.
		speedProfile = ItemMotionProfile.ZERO;
		// -1 differs from any model time at or after zero, so the first speed change always
		// records previousSpeed.
		lastProfileTime = -1;
		// Likewise, so that a hold at model time zero stores heldSpeed.
		lastUpdateTime = -1;
	}
	//endregion

	//region Access to owner fields.

	/**
	 * Returns the owner agent if it is of type ConveyorSystem, otherwise null.
	 */
	public ConveyorSystem_xjal get_ConveyorSystem_xjal() {
		Agent aOwner = getOwner();
		if (aOwner instanceof ConveyorSystem_xjal) {
			return (ConveyorSystem_xjal) aOwner;
		}
		return null;
	}

	/**
	 * Provides the MHL Settings parameter of the owner ConveyorSystem agent, or null if there is none.
	 */
	public MHLSettings get_MHLSettings() {
		ConveyorSystem_xjal aTopAgent = get_ConveyorSystem_xjal();
		if (aTopAgent != null) {
			MHLSettings aOwnerParam = aTopAgent.get_MHLSettings();
			if (aOwnerParam != null) {
				return aOwnerParam;
			}
		}
		return null;
	}


	/**
	 * Returns population of the given agent type in which this agent is contained.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public AgentList<? extends ConveyorPathController_xjal> getPopulation() {
		return (AgentList<? extends ConveyorPathController_xjal>) super.getPopulation();
	}

	/**
	 * Returns the list of all agents of specified type that are in given distance from this agent.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<? extends ConveyorPathController_xjal> agentsInRange(double dist) {
		return (List<? extends ConveyorPathController_xjal>) super.agentsInRange(dist);
	}

	/**
	 * Logging to database is disabled for this agent
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(final LoggingType defaultType) {
		return false;
	}

	// endregion

	private class CellEntryEvent extends EventExecutor.Event{
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private final transient ConveyorItem item;

		CellEntryEvent(ConveyorItem item){
			this.item = item;
			// Inserted at the next representable model time after now, not at now, so the cell
			// entry is ordered after the events of the current time. The event is queued as soon
			// as it is constructed.
			getSettings().getEventExecutor().insertEvent(time()+Math.ulp(time()), this, true);
		}

		@Override
		void run() {
			// Enters the cell unless the item is active without position controllers.
			if(!item.isActive() || item.hasPositionControllers()){
				item.activate();
				if(markup.isAccumulating()){
					tryAdvanceItem(item);
				} else {
					hold();
				}
			}
		}
	}
}
