/*
 * Makes an agent act as one resource unit of a pool. It holds a current task, a queue of pending
 * tasks and one reservation slot. addTask chooses between preempting the current task, starting
 * the new task and queueing it. changeCurrentTask performs the switch: it notifies the pool before
 * and after, records state statistics and calls the registered task handlers. While the current
 * entity-service subtask is attached to an agent, the unit's position, animation offset and
 * network node follow that agent, and the network setters reject changes while the unit is
 * attached to its own entity.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class ResourceUnitAgentExtension extends AbstractResourceUnitExtension {

	private static final long serialVersionUID = 1L;

	/**
	 * The request holding this unit. acquire sets it, and canSatisfy clears it when that same
	 * request is satisfied; null means the unit is not reserved.
	 */
	ResourceRequest reservation;

	/**
	 * Registers one factory under four class keys, so an extension lookup by any of these types
	 * creates a ResourceUnitAgentExtension for the agent.
	 */
	static void initStatistics() {
		final AgentExtensionFactory<ResourceUnitAgentExtension> factory = new AgentExtensionFactory<ResourceUnitAgentExtension>() {
			public ResourceUnitAgentExtension createExtension(Agent owner) {
				return new ResourceUnitAgentExtension(owner);
			}

			public AgentExtension create(Agent owner) {
				return createExtension(owner);
			}
		};
		AgentExtensionFactory.register(ExtResourceUnit.class, factory);
		AgentExtensionFactory.register(ResourceUnitExtension.class, factory);
		AgentExtensionFactory.register(ResourceUnitAgentExtension.class, factory);
		AgentExtensionFactory.register(AbstractResourceUnitExtension.class, factory);
	}

	/**
	 * Computed once when the class loads; supportsInterface only checks membership in this set.
	 */
	private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(ResourceUnitAgentExtension.class);

	@MireMexInternalAPI
	public boolean supportsInterface(Class<?> iface) {
		return supportedInterfaces.contains(iface);
	}

	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}

	public ResourceUnitAgentExtension(Agent agent) {
		super(agent);
	}

	/**
	 * Returns the old task. Passing the same task is a no-op with no pool notification. The old
	 * task is still current when the unit detaches, so detaching acts on the right subtask. The
	 * new task is set, timed and recorded in statistics before the old task is terminated or
	 * suspended and before the new task starts.
	 */
	@Override
	protected ResourceUnitTask changeCurrentTask(ResourceUnitTask task, ResourceUnitTask oldTask, TaskPreemptionPolicy preemptionPolicy) {
		if (task == oldTask) return oldTask;
		
		resourcePool().onBeforeTaskChange(this, oldTask, task, preemptionPolicy);

		// isAttached reads the current task, so detaching has to happen before
		// setCurrentTaskInternal replaces it.
		if (isAttached()) {
			setAttached(false);
		}

		setCurrentTaskInternal(task);
		setCurrentTaskStartTime(getAgent().time());
		statManager.registerStateEnter(ResourceState.fromTask(task), currentTaskInternal());

		if (task != null) {
			// Preemption handling runs only when both tasks are non-null. When task is null (for
			// example from removeTask), the old task is neither terminated nor suspended, and only
			// its unit is cleared below.
			if (oldTask != null) {
				// preemption
				switch (preemptionPolicy) {
					case PP_TERMINATE_SERVING:
					case PP_CONTINUE_WITHOUT_RESOURCE:
						oldTask.onTerminate();
						break;
					case PP_SEIZE_ANY_RESOURCE:
						ResourceUnitEntityServiceSubtask.ensureTaskIsEntityService(oldTask, resourcePool()).onSuspend();
						// The suspended task asks the pool for any unit, once this change is over.
						ResourceRequestOneUnit anyUnit = new ResourceRequestOneUnit((ResourceUnitEntityServiceSubtask) oldTask, resourcePool());
						getAgent().getEngine().schedule(getAgent().time(), () -> resourcePool().returnRequest(anyUnit));
						break;
					case PP_WAIT_FOR_ORIGINAL_RESOURCE:
						ResourceUnitEntityServiceSubtask.ensureTaskIsEntityService(oldTask, resourcePool()).onSuspend();
						// pendingTasks is created lazily, so the suspended task can be put back
						// into this unit's own queue to wait for it.
						if (pendingTasks == null) {
							pendingTasks = new LinkedList<>();
						}
						addToIndividualQueue(oldTask);
						break;
					default:
						// Reached for any policy value not listed above.
						throw new RuntimeException("Internal error. Reason of preemption = " + preemptionPolicy);
				}
				// After preemption, the unit agent leaves the flowchart block it was in.
				FlowchartBlock currentBlock = currentBlock();
				if (currentBlock != null) currentBlock.remove_xjal(getAgent());
			}
			// The unit is assigned before the task starts. Custom tasks start through startCustom
			// and all others through onStart.
			task.setUnit(getAgent());
			if(task instanceof ResourceUnitCustomTask) {
				((ResourceUnitCustomTask)task).startCustom();
			}
			else {
				task.onStart();
			}
		}
		if (oldTask != null) {
			// Runs also when task is null, so a removed task no longer points at this unit.
			oldTask.setUnit(null);
		}
	
		resourcePool().onTaskChanged(this, oldTask, task, preemptionPolicy);
		// The copy means a handler that registers or removes handlers during its callback does not
		// break the iteration.
		if (registeredTaskHandlers != null && !registeredTaskHandlers.isEmpty()) {
			// iterate over a copy of the handlers
			for (ResourceUnitTaskHandler taskHandler : new ArrayList<>(registeredTaskHandlers.values())) {
				taskHandler.onTaskChange(getAgent(), oldTask, task, preemptionPolicy);
			}
		}

		return oldTask;
	}


	@Override
	public String toString() {
		return Messages.get(Messages.RESOURCE_UNIT_DESCRIPTION, resourcePool().getFullName(), (isBusy() ? 
				Messages.get(Messages.BUSY) : 
				Messages.get(Messages.IDLE)), 0);
	}

	/**
	 * When busy, the new task preempts only if canSwitchToTask allows it and the current task is
	 * not protected, and it uses the current task's own preemption policy; otherwise it waits in
	 * the queue. When idle, it starts only if nothing is pending or Utils.comparePriority(task,
	 * pendingTask) is negative.
	 */
	@Override
	public void addTask(ResourceUnitTask task) {
		if (currentTaskInternal() != null) {
			if (canSwitchToTask(task) && !cannotBePreempted()) {
				TaskPreemptionPolicy preemptionPolicy = currentTaskInternal().preemptionPolicy();
				changeCurrentTask(task, preemptionPolicy);
			} else {
				addToIndividualQueue(task);
			}
		} else {
			ResourceUnitTask pendingTask = pendingTask();
			if (pendingTask == null || Utils.comparePriority(task, pendingTask) < 0) {
				if (task instanceof ResourceUnitCustomTask) {
					resourcePool().offerUnitToRequestsAsync.schedule(getAgent());
				}

				// onPendingTaskPostponed receives the iterator and must call next on it each time;
				// otherwise hasNext keeps returning true and the loop never ends.
				if (pendingTasks != null) {
					for (Iterator<ResourceUnitTask> iter = pendingTasks.iterator(); iter.hasNext(); ) {
						onPendingTaskPostponed(iter);
					}
				}
				// A null policy is fine here because the old task is null, so the preemption
				// switch is skipped.
				changeCurrentTask(task, null);
			} else {
				addToIndividualQueue(task);
			}
		}
	}

	@Override
	boolean canBeScheduled(ResourceUnitTask task) {
		return currentTaskInternal()==task||(pendingTasks!=null&&pendingTasks.contains(task));
	}

	@Override
	public void removeTask(ResourceUnitTask task) {
		// The unit becomes idle, and no pending task is started here. A task this unit does not
		// hold leaves it unchanged.
		if (task == currentTaskInternal()) {
			changeCurrentTask(null, null);
		} else if (pendingTasks != null){
			pendingTasks.remove(task);
		}
	}

	@MireMexInternalAPI
	@Override
	public ResourceUnitTask findTask(Predicate<ResourceUnitTask> predicate) {
		if (currentTaskInternal() != null && predicate.test(currentTaskInternal())) {
			return currentTaskInternal();
		}
		if (pendingTasks != null && !pendingTasks.isEmpty()) {
			return pendingTasks.stream().filter(predicate).findFirst().orElse(null);
		}
		return null;
	}

	@Override
	boolean anyTaskMatches(Predicate<ResourceUnitTask> condition) {
		if (currentTaskInternal() != null && condition.test(currentTaskInternal())) {
			return true;
		}
		if (pendingTasks != null) {
			for (ResourceUnitTask t : pendingTasks) {
				if (condition.test(t)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int getCapacity() {
		return 0;
	}

	@Override
	protected int currentSizeInternal() {
		return 0;
	}

	// Reservation support.

	@Override
	public boolean isReserved() {
		if (reservation != null) {
			return true;
		}
		return false;
	}

	@Override
	public Agent getReservedBy() {
		// Returns the agent of the reserving request, or null when the unit is not reserved.
		return reservation != null ? reservation.agent : null;
	}

	@Override
	public List<Agent> getReservedAgents() {
		// Returns an immutable list with zero or one agent. List.of rejects null, so
		// reservation.agent must be set whenever reservation is.
		return reservation == null ? List.of() : List.of(reservation.agent);
	}

	@Override
	boolean canAccept(ResourceRequest request) {
		// Only the request that holds the reservation is accepted, and null is never accepted.
		if (request != null && reservation == request) {
			return true;
		}
		return false;
	}

	@Override
	boolean canAcquire(ResourceRequest request) {
		// Returns false if the current task will not yield to this request, or if a reservation
		// exists that the pool does not let this request take over; a request that already holds
		// the reservation also goes through canPreemptReservation.
		if ((currentTaskInternal() != null && !currentTaskInternal().mayBePreemptedBy(request)) ||
				(reservation != null && !resourcePool().canPreemptReservation(request, reservation))) {
			return false;
		}
		return true;
	}

	@Override
	ResourceRequest acquire(ResourceRequest request) {
		// Overwrites any reservation and returns the previous holder; its reserved flag is not
		// cleared here. Example: reserved by A, acquire(B) returns A and leaves reservation = B
		// with B marked reserved.
		ResourceRequest prevReserved = reservation;
		reservation = request;
		request.setReserved(true);
		return prevReserved;
	}

	@Override
	boolean canSatisfy(ResourceRequest request) {
		// A successful check uses up the reservation, so a second call with the same request
		// returns false.
		boolean canSatisfy = reservation == request && request != null;
		if (canSatisfy) {
			reservation = null;
			request.setReserved(false);
		}
		return canSatisfy;
	}

	@Override
	void attachAgent(Agent agentToAttachTo) {
		// Acts only when reserved: the reservation's release receives the agent being attached to.
		if (reservation != null) {
			reservation.release(agentToAttachTo);
		}
	}
	
	@Override
	Agent currentAgent() {
		return Utils.getTaskEntity(currentTask());
	}


	@Override
	public double getAnimationY() {
		double y = super.getAnimationY();
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceTask = (ResourceUnitEntityServiceSubtask) currTask;
			Agent attachedAgent = serviceTask.getAttachedTo();
			int unitInd = serviceTask.getQueueIndex();
			if (attachedAgent != null && unitInd >= 0) {
				double angle = attachedAgent.getRotation();
				// The unit is drawn behind the attached agent along its rotation, and each queue
				// index moves it one more step back; see getAnimationPosition for an example.
				double offset = (unitInd + 1) * resourcePool().settings().offsetForAttachedUnits;	
				y -= offset*Math.sin(angle);
			}
		}
		return y;
	}


	@Override
	public double getAnimationX() {
		double x = super.getAnimationX();
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceTask = (ResourceUnitEntityServiceSubtask) currTask;
			Agent attachedAgent = serviceTask.getAttachedTo();
			int unitInd = serviceTask.getQueueIndex();
			if (attachedAgent != null && unitInd >= 0) {
				double angle = attachedAgent.getRotation();
				// Same offset as getAnimationY, applied with cosine on x.
				double offset = (unitInd + 1) * resourcePool().settings().offsetForAttachedUnits;	
				x -= offset*Math.cos(angle);
			}
		}
		return x;
	}


	@Override
	public Position getAnimationPosition(Position position) {
		position = super.getAnimationPosition(position);
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceTask = (ResourceUnitEntityServiceSubtask) currTask;
			Agent attachedAgent = serviceTask.getAttachedTo();
			int unitInd = serviceTask.getQueueIndex();
			if (attachedAgent != null && unitInd >= 0) {
				double angle = attachedAgent.getRotation();
				// Example: index 1, offsetForAttachedUnits 2 and rotation 0 give offset 4, so x
				// moves by -4 and y is unchanged because sin 0 is 0. Math.cos and Math.sin read
				// the rotation as radians.
				double offset = (unitInd + 1) * resourcePool().settings().offsetForAttachedUnits;	
				position.x -= offset*Math.cos(angle);
				position.y -= offset*Math.sin(angle);
			}
		}
		return position;
	}


	/**
	 * While attached, the unit copies the agent's position and skips the superclass update. The
	 * rotation flags choose how much is copied: without horizontal auto-rotation only x, y and z;
	 * with horizontal but not vertical, the rotation as well; with both, the whole Position.
	 */
	@Override
	public void updatePosition() {
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceTask = (ResourceUnitEntityServiceSubtask) currTask;
			Agent attachedAgent = serviceTask.getAttachedTo();
			if (attachedAgent != null) {
				Position pos = attachedAgent.getPosition();
				Agent a = getAgent();
				if (!isAutomaticHorizontalRotation()) {
					a.setXYZ(pos);
				} else if (!isAutomaticVerticalRotation()) {
					a.setXYZ(pos);
					a.setRotation(pos.rotation);
				} else {
					a.setPosition(pos);
				}
				return;
			}
		}
		super.updatePosition();
	}


	@Override
	public void setAttached(boolean attached) {
		ResourceUnitTask currTask = currentTaskInternal();
		if (!(currTask instanceof ResourceUnitEntityServiceSubtask)) {
			error("ResourceUnit should be occupied with entity-service task");
		}
		ResourceUnitEntityServiceSubtask curServiceSubtask = (ResourceUnitEntityServiceSubtask) currTask;
		setAttached(attached ? curServiceSubtask.getEntity() : null);
	}


	@Override
	public void setAttached(Agent attachTo, ResourceUnitTask resourceTask) {
		if (!(resourceTask instanceof ResourceUnitEntityServiceSubtask)) {
			error("ResourceUnit should be occupied with entity-service task");
		}
		ResourceUnitEntityServiceSubtask curServiceSubtask = (ResourceUnitEntityServiceSubtask) resourceTask;
		// True only for a detach: attachTo is null and the subtask is currently attached to some
		// agent.
		boolean attaching = attachTo == null && curServiceSubtask.getAttachedTo() != null;
		INode node = null;
		INetwork network = null;
		if (attaching) {
			updatePosition();// need to update position of the agent according to the current task
			node = getNetworkNode();
			network = getNetwork();
		}
		curServiceSubtask.attachTo(attachTo);
		if (attaching) {
			setNetworkNode(node);
			// The network is restored only when there is no node.
			if (node == null) {
				setNetwork(network);
			}
		}
	}

	@Override
	Agent getAttachedAgent() {
		// Returns any agent the current service subtask is attached to, even one other than its
		// entity.
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceSubtask = (ResourceUnitEntityServiceSubtask) currTask;
			return serviceSubtask.getAttachedTo();
		}
		return null;
	}

	@Override
	public boolean isAttached() {
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceSubtask = (ResourceUnitEntityServiceSubtask) currTask;
			if (serviceSubtask.getAttachedTo() == serviceSubtask.getEntity()) return true; 
		}
		return false;
	}


	// position/network routines
	
	@Override
	public INode getNetworkNode() {
		ResourceUnitTask currTask = currentTaskInternal();
		if (currTask instanceof ResourceUnitEntityServiceSubtask) {
			ResourceUnitEntityServiceSubtask serviceSubtask = (ResourceUnitEntityServiceSubtask) currTask;
			Agent attachedTo = serviceSubtask.getAttachedTo();
			if (attachedTo != null) {
				return attachedTo.getNetworkNode();
			}
		}
		return super.getNetworkNode();
	}

	@Override
	public void setNetworkNode(INode networkNode) {
		checkNotAttached();
		super.setNetworkNode(networkNode);
	}
	
	@Override
	public void setNetworkNode(INode networkNode, Point p) {
		checkNotAttached();
		super.setNetworkNode(networkNode, p);
	}

	@Override
	public void setNetwork(INetwork network) {
		checkNotAttached();
		super.setNetwork(network);
	}


	/**
	 * Guards the network setters. It uses isAttached, so it blocks them only while the unit is
	 * attached to its own entity.
	 */
	private void checkNotAttached() {
		if (isAttached()) {
			error("This operation is not supported for attached resource units");
		}
	}
}
