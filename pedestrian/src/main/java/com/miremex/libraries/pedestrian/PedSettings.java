/*
 * Holds the state shared by all pedestrian blocks and drives their movement with one cyclic
 * timeout. Each timeout checks the simulation time limit and then runs step, which moves every
 * pedestrian through the movement controller, refreshes each level's navigator, updates the groups
 * and finally calls the listeners. Level wrappers are made on first request by getPedLevel, one
 * per markup level; pedestrians come in through addPed and go out through leaveLevel or removePed.
 * The controllers and managers exist only after doCreate, so the other methods need the settings
 * created first.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AnimatorGroup;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.navigation_mesh.INavMeshVertexFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/**
 * The settings shared by all pedestrian blocks of a model (the first block to start makes them):
 * one {@link PedLevel_xjal} per markup level the pedestrians walk on, the pedestrians, the group and
 * shape managers, and the time step: every {@link #timeStep} seconds the movement controller moves
 * all pedestrians, the level grids are refreshed and the flow counters are told. The block limits
 * ({@link BlockRestrictions}) are checked when the settings start, the model time at each step.
 */
public class PedSettings extends PedBlock_xjal implements INavMeshVertexFinder {
	private static final long serialVersionUID = 1L;

	/** Seconds between two movement steps. */
	public double timeStep;
	/** Whether pedestrians keep {@link #socialDistance} from pedestrians of other groups. */
	public boolean enableSocialDistance;
	/** Social distance, in meters. */
	public double socialDistance;
	/** Whether a click on a pedestrian selects it (its target and group are then drawn). */
	public boolean allowPedestrianSelectionByClick;
	/** Factor of crowd densities above 1 in the route costs. */
	public double aStarDensityModifier;
	/** Whether the pedestrians of large crowds are moved by several threads. */
	public boolean enableParallelism;

	/**
	 * Insertion-ordered, so the levels are refreshed in the order they were first requested.
	 */
	private final Map<Level, PedLevel_xjal> pedLevels = new LinkedHashMap<>();
	/**
	 * A linked set: each pedestrian is held once and visited in the order it was added.
	 */
	private final Set<Agent> peds = new LinkedHashSet<>();
	/**
	 * Listeners run after all movement of a step; PedService adds one to move pedestrians along
	 * serpentines.
	 */
	private final List<FlowCounterListener> listeners = new ArrayList<>();
	/**
	 * Made on the first parallel run and shut down in onDestroy; transient, so it is left out of
	 * serialization.
	 */
	private transient ErrorPropagatingExecutor executor;
	private PedSFMMovementController movementController;
	private PedRouteFinder routeFinder;
	private PedGroupManager_xjal groupManager;
	private PedShapeManager_xjal shapeManager;
	/**
	 * Seconds; set at startup and at the start of every step.
	 */
	private double lastStepTime;

	public EventTimeout stepEvent = new EventTimeout(this);

	public PedSettings(Engine engine, Agent owner, AgentList<? extends PedSettings> population) {
		super(engine, owner, population);
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		timeStep = 0.1;
		enableSocialDistance = false;
		socialDistance = 1.5;
		allowPedestrianSelectionByClick = false;
		aStarDensityModifier = 1.0;
		enableParallelism = false;
	}

	@Override
	public void doCreate() {
		super.doCreate();
		movementController = new PedSFMMovementController(this);
		routeFinder = new PedRouteFinder(this);
		groupManager = new PedGroupManager_xjal(getEngine(), this, null);
		groupManager.setParametersToDefaultValues();
		groupManager.settings = this;
		groupManager.createAsEmbedded();
		shapeManager = new PedShapeManager_xjal(getEngine(), this, null);
		shapeManager.setParametersToDefaultValues();
		shapeManager.settings = this;
		shapeManager.createAsEmbedded();
	}

	@Override
	public void doStart() {
		super.doStart();
		groupManager.startAsEmbedded();
		shapeManager.startAsEmbedded();
	}

	/** Checks the block limits, then starts the steps. */
	@Override
	public void onStartup() {
		super.onStartup();
		try {
			// A failed check is rethrown through wrapException, before the first step is
			// scheduled.
			BlockRestrictions.INSTANCE.checkBlocks(getStartupStore());
		} catch (RuntimeException e) {
			throw BlockRestrictions.wrapException(e);
		}
		lastStepTime = time(SECOND);
		// The first step comes one time step after startup; the cyclic mode then repeats it with
		// the period from evaluateTimeoutOf.
		stepEvent.restart(toModelTime(timeStep, SECOND));
	}

	@Override
	public EventTimeout.Mode getModeOf(EventTimeout timeout) {
		return timeout == stepEvent ? EVENT_TIMEOUT_MODE_CYCLIC : super.getModeOf(timeout);
	}

	@Override
	public double evaluateTimeoutOf(EventTimeout timeout) {
		// The period is timeStep seconds in model time, 0.1 s by default.
		return timeout == stepEvent ? toModelTime(timeStep, SECOND) : super.evaluateTimeoutOf(timeout);
	}

	@Override
	public void executeActionOf(EventTimeout timeout) {
		if (timeout != stepEvent) {
			super.executeActionOf(timeout);
			return;
		}
		try {
			// The time limit is checked before any movement, so no step runs once the limit is
			// exceeded.
			BlockRestrictions.INSTANCE.checkSimulationTime(getStartupStore());
		} catch (RuntimeException e) {
			throw BlockRestrictions.wrapException(e);
		}
		step();
	}

	/** One movement step of all pedestrians (the part of the steps the model time limit guards). */
	void step() {
		lastStepTime = time(SECOND);
		// Order matters: positions move first, the animation follows them, then the grids and
		// proximity use the new positions, the groups update, and the listeners see the finished
		// step.
		movementController.update();
		for (Agent ped : peds) {
			PedExtension.findExtension(ped).updateAnimationPosition();
		}
		for (PedLevel_xjal level : pedLevels.values()) {
			level.getLevelSystem().refreshAvoidance();
			level.getLevelSystem().updateProximity();
		}
		groupManager.update();
		// Iterates over a copy, so a listener can add or remove listeners while the loop runs.
		for (FlowCounterListener listener : new ArrayList<>(listeners)) {
			listener.onUpdate();
		}
	}

	// Pedestrians ---------------------------------------------------------------------------

	/**
	 * Makes the agent a pedestrian at {@code position} of {@code level}: on the level's grids and
	 * moved by the steps.
	 */
	void addPed(Agent ped, Level level, Point position) {
		PedExtension extension = PedExtension.findExtension(ped);
		// Settings, position and level are set before the navigator and controller are told, so
		// both get a fully placed pedestrian.
		extension.setSettings(this);
		PedLevel_xjal pedLevel = getPedLevel(level);
		// The height comes from the markup level, so the pedestrian stands at the level's z.
		extension.setPosition(position.x, position.y, level.getZ());
		extension.setLevel(pedLevel);
		extension.updateAnimationPosition();
		pedLevel.getLevelSystem().addAgent(ped);
		movementController.addAgent(ped);
	}

	/** Takes the pedestrian off its level and out of the steps (it is on its way to another level). */
	void leaveLevel(Agent ped) {
		PedExtension extension = PedExtension.findExtension(ped);
		movementController.removeAgent(ped);
		extension.getPedLevel().getLevelSystem().removeAgent(ped);
		// Velocity and offset are reset so that nothing carries over to the next level.
		extension.getVelocityVector().set(0, 0);
		extension.getOffset().setLocation(0, 0, 0);
	}

	/** Takes the pedestrian out of the steps and off its level; it stays where it is. */
	void removePed(Agent ped) {
		PedExtension extension = PedExtension.findExtension(ped);
		movementController.removeAgent(ped);
		// A pedestrian with no level is only taken out of the controller.
		if (extension.getPedLevel() != null) {
			extension.getPedLevel().getLevelSystem().removeAgent(ped);
		}
		extension.setSettings(null);
	}

	/** The pedestrians in the model (the level navigators add and remove them). */
	Collection<Agent> getAgentTracker() {
		return peds;
	}

	public int size() {
		return peds.size();
	}

	// Levels --------------------------------------------------------------------------------

	/** The pedestrian level of a markup level, made on first request. */
	PedLevel_xjal getPedLevel(Level level) {
		PedLevel_xjal pedLevel = pedLevels.get(level);
		if (pedLevel == null) {
			pedLevel = new PedLevel_xjal(this, level);
			pedLevels.put(level, pedLevel);
			// Created as soon as it is stored, so the returned level already has its navigator.
			pedLevel.create();
		}
		return pedLevel;
	}

	Collection<PedLevel_xjal> getPedLevels() {
		return pedLevels.values();
	}

	@Override
	public NavMeshVertex findVertex(Level level, double x, double y) {
		// Asking for a vertex of a level not seen before makes its wrapper and navigator.
		return getPedLevel(level).getLevelSystem().findVertex(level, x, y);
	}

	PedAreaNodeState getAreaNodeController(AreaNode<?> node) {
		return getPedLevel(node.getLevel()).getLevelSystem().getAreaData(node);
	}

	RestrictedAreaSource getRestrictedAreaController(AreaNode<?> node) {
		return getPedLevel(node.getLevel()).getLevelSystem().getRestrictedArea(node);
	}

	// Managers ------------------------------------------------------------------------------

	PedGroupManager_xjal getGroupManager() {
		return groupManager;
	}

	PedShapeManager_xjal getLocations() {
		return shapeManager;
	}

	PedRouteFinder getRouteFinder() {
		return routeFinder;
	}

	void addListener(FlowCounterListener listener) {
		listeners.add(listener);
	}

	void removeListener(FlowCounterListener listener) {
		listeners.remove(listener);
	}

	/** The group in which the animators of {@code agent}'s space are drawn. */
	AnimatorGroup getAnimatorHost(Agent agent) {
		return AnimatorShapeGroups.getShapeGroup(agent.getSpace());
	}

	/** Selects the pedestrian: its target and group are drawn until another one is selected. */
	void selectPed(Agent ped) {
		for (Agent other : peds) {
			PedSelectedAgentDelegate delegate = PedSelectedAgentDelegate.findDelegate(other);
			// Only the other pedestrians' animators are destroyed; the selected one's animator is
			// created through getDelegate.
			if (other != ped && delegate != null) {
				delegate.destroyAnimator();
			}
		}
		PedSelectedAgentDelegate.getDelegate(ped).createAnimator(this);
	}

	// Time step -----------------------------------------------------------------------------

	/** Seconds between two steps. */
	double getTimeStep() {
		return timeStep;
	}

	/** Seconds of the step under way. */
	double stepDuration() {
		return timeStep;
	}

	/** Model time (seconds) of the last step. */
	double lastStepTime() {
		return lastStepTime;
	}

	double getSocialDistance(LengthUnits units) {
		// The 1.5 m default is converted to the units asked for.
		return LengthUnits.METER.convertTo(socialDistance, units);
	}

	double getTriangulationTolerance() {
		return 1e-6;
	}

	// Parallel steps -------------------------------------------------------------------------

	boolean isParallelEnabled() {
		// Parallel only when it is enabled and more than one processor is available; on a single
		// processor steps stay sequential.
		return enableParallelism && getParallelism() > 1;
	}

	int getParallelism() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Runs the tasks the predicate accepts on the settings' threads and waits for all of them. */
	<E> void runInParallel(List<PartitionedTask<E>> tasks, Predicate<PartitionedTask<E>> accepted) {
		if (executor == null) {
			// The pool is sized to the processor count and made only once.
			executor = new ErrorPropagatingExecutor(getParallelism());
		}
		List<Future<Object>> futures = new ArrayList<>();
		for (PartitionedTask<E> task : tasks) {
			if (accepted.test(task)) {
				futures.add(executor.submit(task));
			}
		}
		try {
			// Waits in submission order; the first failure ends the wait and is rethrown with its
			// cause unwrapped from the ExecutionException.
			for (Future<Object> future : futures) {
				future.get();
			}
		} catch (InterruptedException | ExecutionException e) {
			throw BlockRestrictions.wrapException(e.getCause() != null ? e.getCause() : e);
		}
	}

	@Override
	public void onDestroy() {
		// The step timeout is stopped before the pool is shut down.
		stepEvent.onDestroy();
		if (executor != null) {
			executor.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.SETTINGS.formatMessage(getFullName(), peds.size(), groupManager.getGroups().size(), timeStep);
	}
}
