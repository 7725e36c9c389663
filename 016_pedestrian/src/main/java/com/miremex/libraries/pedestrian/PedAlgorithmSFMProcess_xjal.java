/*
 * Runs one social-force-model step across a pool of worker threads, each bound to one embedded
 * task agent. During doCreate the agent tops up its task population to maxThreads and gives each
 * task its index, the thread count and default parameters. prepareTasks copies the shared settings
 * into every task and starts one worker per task. Each runStep call runs preSFMProccess, wakes
 * every worker through startLock, blocks on doneLock until all workers have counted themselves
 * finished, resets the count, runs postSFMProccess and then notifies the registered step
 * listeners.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PedAlgorithmSFMProcess_xjal extends Agent {

	public int maxThreads;
	public PedSettings settings;

	/**
	 * Tasks handed to workers by position: prepareTasks fills it, and startWorkers gives entry i
	 * to worker i, so it needs at least maxThreads entries before workers start.
	 */
	private ArrayList<PedAlgorithmSFMTask_xjal> activeTasks = new ArrayList<>();

	/**
	 * Notified in registration order on the thread that called runStep, after each step has fully
	 * finished.
	 */
	private ArrayList<SfmStepListener> listeners = new ArrayList<>();

	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedAlgorithmSFMProcess_xjal.class);

	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

	/**
	 * Routes the population's instantiate, setup and create callbacks back to the outer agent, so
	 * tasks the engine creates get the same index, thread count, defaults and speed as those built
	 * in doCreate.
	 */
	public class _tasks_xjal_Population extends AgentArrayList<PedAlgorithmSFMTask_xjal> {
		@MireMexInternalCodegenAPI
		private static final long serialVersionUID = -9067994455197584211L;

		/* package */ _tasks_xjal_Population(final Agent owner) {
			super(owner);
		}

		@MireMexInternalCodegenAPI
		@Override
		public PedAlgorithmSFMTask_xjal instantiateAgent(int index) {
			return PedAlgorithmSFMProcess_xjal.this.instantiate_tasks_xjal_xjal(index);
		}

		@MireMexInternalCodegenAPI
		@Override
		public void callSetupParameters(PedAlgorithmSFMTask_xjal agent, int index, TableInput input) {
			PedAlgorithmSFMProcess_xjal.this.initializeTask(agent, index, input);
		}

		@MireMexInternalCodegenAPI
		@Override
		public void callCreate(PedAlgorithmSFMTask_xjal agent, int i, TableInput in) {
			// The speed is applied before the task's own create runs.
			PedAlgorithmSFMProcess_xjal.this.applyTaskSpeed(agent, i, in);
			agent.create();
		}

		@MireMexInternalCodegenAPI
		public boolean isPresentationEnabled() {
			return false;
		}
	}

	@MireMexCustomProposalType(value = MireMexCustomProposalType.Label.POPULATION, customText = "PedAlgorithmSFMTask_xjal")
	public _tasks_xjal_Population tasks_xjal = new _tasks_xjal_Population(this);

	@MireMexInternalCodegenAPI
	public int _maxThreads_DefaultValue_xjal() {
		PedAlgorithmSFMProcess_xjal self = this;
		return 1;
	}

	/**
	 * Returns early when the value is unchanged, so no hooks fire. Otherwise it stores the new
	 * value, pushes it to every existing task through the change hook, and then calls onChange.
	 */
	public void set_maxThreads(final int param) {
		if (param == this.maxThreads) {
			return;
		}
		final int __old_value = this.maxThreads;
		this.maxThreads = param;
		onChange_maxThreads_xjal(__old_value);
		onChange();
	}

	/**
	 * Passes the current value as the previous one; the hook only reads the field, so this just
	 * pushes maxThreads to the tasks again.
	 */
	protected void onChange_maxThreads() {
		this.onChange_maxThreads_xjal(maxThreads);
	}

	@MireMexInternalCodegenAPI
	protected void onChange_maxThreads_xjal(final int previous) {
		int count = 0;
		// Each existing task gets the new count through its own setter; tasks created later take
		// it from initializeTask instead.
		for (PedAlgorithmSFMTask_xjal task_xjal : tasks_xjal) {
			task_xjal.set_maxThreads(maxThreads);
			count++;
		}
	}

	@MireMexInternalCodegenAPI
	public PedSettings _settings_DefaultValue_xjal() {
		PedAlgorithmSFMProcess_xjal self = this;
		return null;
	}

	public void set_settings(final PedSettings param) {
		// Compares by identity, so an equal but distinct settings object still counts as a change
		// and fires the hooks.
		if (param == this.settings) {
			return;
		}
		final PedSettings __old_value = this.settings;
		this.settings = param;
		onChange_settings_xjal(__old_value);
		onChange();
	}

	protected void onChange_settings() {
		this.onChange_settings_xjal(settings);
	}

	@MireMexInternalCodegenAPI
	protected void onChange_settings_xjal(final PedSettings previous) {

	}

	/**
	 * Hook called at the start of every runStep, before any worker is signalled.
	 */
	public void preSFMProccess() {
		PedAlgorithmSFMProcess_xjal self = this;
	}

	/**
	 * Hook called after all workers have reported completion and before the step listeners run.
	 */
	public void postSFMProccess() {
		PedAlgorithmSFMProcess_xjal self = this;
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.maxThreads = _maxThreads_DefaultValue_xjal();
		this.settings = _settings_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean callOnChange) {
		// callOnChange chooses between the setter, which fires hooks, and a plain field write.
		// maxThreads accepts any Number, so a Double 3.7 becomes 3 through intValue. Names not
		// handled here go to the superclass.
		switch (name) {
		case "maxThreads":
			if (callOnChange) {
				set_maxThreads(((Number) value).intValue());
			} else {
				this.maxThreads = ((Number) value).intValue();
			}
			return true;
		case "settings":
			if (callOnChange) {
				set_settings((PedSettings) value);
			} else {
				this.settings = (PedSettings) value;
			}
			return true;
		default:
			return super.setParameter(name, value, callOnChange);
		}
	}

	@Override
	public <T> T getParameter(String name) {
		switch (name) {
		case "maxThreads":
			// The int is boxed to Integer before the unchecked cast to T.
			return (T) (Integer) maxThreads;
		case "settings":
			return (T) settings;
		default:
			return super.getParameter(name);
		}
	}

	@Override
	public String[] getParameterNames() {
		// The list is built once and cached in a static field shared by all instances: superclass
		// names first, then maxThreads and settings.
		String[] result = cachedParameterNames;
		if (result == null) {
			List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			names.add("maxThreads");
			names.add("settings");
			result = names.toArray(new String[names.size()]);
			cachedParameterNames = result;
		}
		return result;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent agent) {
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> population) {
		// Matches the population by identity, not by content.
		if (population == tasks_xjal) {
			return "tasks_xjal";
		} else {
			return super.getNameOf(population);
		}
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> population) {
		return super.getAnimationSettingsOf(population);
	}

	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 1;

	protected Level level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);

	private Level[] levels = new Level[] { level };

	protected ShapeTopLevelPresentationGroup presentation;
	protected ShapeModelElementsGroup icon;

	public PedAlgorithmSFMTask_xjal tasks_xjal(int index) {
		return tasks_xjal.get(index);
	}

	/**
	 * The new index is the current size. instantiate_tasks_xjal_xjal already appends the agent to
	 * the population; default setup, create and start then follow in that order.
	 */
	public PedAlgorithmSFMTask_xjal add_tasks_xjal() {
		int index = tasks_xjal.size();
		PedAlgorithmSFMTask_xjal agent = instantiate_tasks_xjal_xjal(index);
		tasks_xjal.callSetupParameters(agent, index);
		tasks_xjal.callCreate(agent, index);
		agent.start();
		return agent;
	}

	/**
	 * Writes every parameter directly and marks them as set, so initializeTask is not called; the
	 * caller supplies taskIndex and maxThreads itself.
	 */
	public PedAlgorithmSFMTask_xjal add_tasks_xjal(double A, double B, PedSettings settings, double k, double K,
			double UFF, double VmaxModifier, int taskIndex, int maxThreads) {
		int index = tasks_xjal.size();
		PedAlgorithmSFMTask_xjal agent = instantiate_tasks_xjal_xjal(index);
		agent.markParametersAreSet();
		agent.A = A;
		agent.B = B;
		agent.settings = settings;
		agent.k = k;
		agent.K = K;
		agent.UFF = UFF;
		agent.VmaxModifier = VmaxModifier;
		agent.taskIndex = taskIndex;
		agent.maxThreads = maxThreads;
		tasks_xjal.callCreate(agent, index);
		agent.start();
		return agent;
	}

	public boolean remove_tasks_xjal(PedAlgorithmSFMTask_xjal agent) {
		if (!tasks_xjal._remove(agent))
			return false;
		agent.removeFromFlowchart();
		agent.setDestroyed();
		return true;
	}

	protected PedAlgorithmSFMTask_xjal instantiate_tasks_xjal_xjal(int index) {
		// An anonymous subclass turns off database logging for each task.
		PedAlgorithmSFMTask_xjal agent = new PedAlgorithmSFMTask_xjal(getEngine(), this, tasks_xjal) {
			@MireMexInternalCodegenAPI
			private static final long serialVersionUID = -9067994455197584211L;

			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
		};
		// The agent joins the population here, so callers must not add it again.
		tasks_xjal._add(agent);
		return agent;
	}

	private void initializeTask(PedAlgorithmSFMTask_xjal task, int taskIndex, TableInput in) {
		// Index and thread count come from this process. Everything else comes from the task's own
		// defaults, and prepareTasks later overwrites settings with the shared value.
		task.taskIndex = taskIndex;
		task.maxThreads = maxThreads;

		task.A = task._A_DefaultValue_xjal();
		task.B = task._B_DefaultValue_xjal();
		task.settings = task._settings_DefaultValue_xjal();
		task.k = task._k_DefaultValue_xjal();
		task.K = task._K_DefaultValue_xjal();
		task.UFF = task._UFF_DefaultValue_xjal();
		task.VmaxModifier = task._VmaxModifier_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void applyTaskSpeed(PedAlgorithmSFMTask_xjal task, int i, TableInput in) {
		// Every task gets the same speed of 10 in MPS units.
		task.setSpeed(10, MPS);
	}

	void prepareTasks() {
		// Appends to activeTasks and copies the current settings into each task. This must happen
		// before runStep, because the workers that runStep signals are created by startWorkers.
		for (PedAlgorithmSFMTask_xjal task : tasks_xjal) {
			task.settings = settings;
			activeTasks.add(task);
		}
		startWorkers();
	}

	void runStep() {
		preSFMProccess();

		// Signal every worker to run its task.
		synchronized (startLock) {
			// The signal is written while startLock is held, and notifyAll follows. A waiting
			// worker therefore sees RUN_SIGNAL when it wakes, and a worker not yet waiting finds
			// the signal already set and skips the wait.
			for (WorkerThread worker : workers) {
				worker.signal = RUN_SIGNAL;
			}
			startLock.notifyAll();
		}

		// Wait until every worker has reported completion.
		try {
			synchronized (doneLock) {
				// The loop guards against spurious wakeups. Each worker's finally block adds one
				// per signal, so with 4 workers the count must reach 4. It is reset while the lock
				// is still held so the next step starts from zero.
				while (finishedCount < workers.length) {
					doneLock.wait();
				}
				finishedCount = 0;
			}
		} catch (InterruptedException e) {
			// On interruption only the trace is printed, and the step carries on to the post hook
			// and the listeners.
			e.printStackTrace();
		}

		postSFMProccess();

		for (SfmStepListener listener : listeners) {
			listener.onStepFinished();
		}
	}

	/**
	 * A worker waits while its signal is IDLE, leaves its loop on STOP, and calls its task on RUN.
	 */
	private static final int STOP_SIGNAL = -1;
	private static final int IDLE_SIGNAL = 0;
	private static final int RUN_SIGNAL = 1;
	/**
	 * This format will be used for naming worker threads. Pass a int index as
	 * argument for this format.
	 */
	private static final String THREAD_NAME_FORMAT = "Pedestrian Library SFM [%d]";
	/**
	 * Both monitors are transient and are recreated by the constructors and by startWorkers rather
	 * than restored from a stream.
	 */
	private transient Object startLock;
	private transient Object doneLock;
	/**
	 * Guarded by doneLock; only workers increment it and only runStep resets it.
	 */
	private transient int finishedCount;

	@MireMexInternalCodegenAPI
	private static final long serialVersionUID = -9067994456535518787L;

	private transient WorkerThread[] workers;

	private class WorkerThread extends Thread {
		private Callable task;
		/* package */ int signal = IDLE_SIGNAL;

		/* package */ WorkerThread(String name, Callable task) {
			super(name);
			this.task = task;
		}

		/* package */ void releaseTask() {
			task = null;
		}

		@Override
		public void run() {
			try {
				for (boolean alive = true; alive;) {
					// This initial value is always replaced by the signal read under the lock.
					int curSignal = RUN_SIGNAL;

					// Acquire signal lock.
					synchronized (startLock) {
						// If no signal coming from main thread, wait until a signal arrives.
						while (signal == IDLE_SIGNAL) {
							startLock.wait();
						}
						// Got a signal, take it and reset signal.
						curSignal = signal;
						// The signal is consumed so the same run is not repeated; the next pass
						// waits again.
						signal = IDLE_SIGNAL;
					}

					// Switch on control signal.
					try {
						switch (curSignal) {
						case STOP_SIGNAL:
							// If signaled to halt, change flag so the loop ends.
							alive = false;
							break;
						case RUN_SIGNAL:
							// If signaled to run, execute task.
							task.call();
							break;
						default:
							// Should never come to this point.
							throw new IllegalStateException(String.valueOf(curSignal));
						}
					} catch (Exception e) {
						// A failing task only prints its trace. The finally block still counts it,
						// so runStep is not left waiting on it.
						e.printStackTrace();
					} finally {
						// Increment counter to signal the work is done for this iteration.
						synchronized (doneLock) {
							// Every signal that is taken, STOP included, raises the count. A
							// single notify is enough because in this class only runStep waits on
							// doneLock.
							finishedCount++;
							doneLock.notify();
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void startWorkers() {
		// Both locks are replaced, and one thread is created per maxThreads. Worker 0 is named
		// "Pedestrian Library SFM [0]" and runs activeTasks entry 0. Each thread starts at once
		// and blocks until its first RUN signal.
		startLock = new Object();
		doneLock = new Object();
		workers = new WorkerThread[maxThreads];
		for (int i = 0; i < workers.length; i++) {
			WorkerThread worker = new WorkerThread(String.format(THREAD_NAME_FORMAT, i), activeTasks.get(i));
			workers[i] = worker;
			worker.start();
		}

	}

	/**
	 * The workers, locks and counter are transient, so they are rebuilt here; the stream contents
	 * are not read.
	 */
	public void readCustomData(ObjectInputStream stream) {
		startWorkers();
	}

	private void stopWorkers() {
		// Does nothing when the workers were never started.
		if (workers == null) {
			return;
		}
		// Every worker gets STOP and drops its task reference before all are woken. The array is
		// then discarded without waiting for the threads to end.
		synchronized (startLock) {
			for (int i = 0; i < workers.length; i++) {
				workers[i].signal = STOP_SIGNAL;
				workers[i].releaseTask();
			}
			startLock.notifyAll();
		}
		workers = null;
	}

	/* package */ void addListener(SfmStepListener listener) {
		listeners.add(listener);
	}

	/* package */ void removeListener(SfmStepListener listener) {
		listeners.remove(listener);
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
		level.addAll(new LevelElement[] {});
	}

	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void initDefaults() {

	}

	@MireMexInternalCodegenAPI
	private void beforeLevels() {

	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {

	}

	@MireMexInternalCodegenAPI
	@Override
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	public PedAlgorithmSFMProcess_xjal(Engine engine, Agent owner,
			AgentList<? extends PedAlgorithmSFMProcess_xjal> agentList) {
		// The locks are created here so runStep and stopWorkers have monitors even before
		// startWorkers runs.
		super(engine, owner, (AgentList) agentList);
		initDefaults();
		startLock = new Object();
		doneLock = new Object();
		finishedCount = 0;
		initPresentation();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initHooks();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();

		initPresentation();
	}

	@MireMexInternalCodegenAPI
	private void initPresentation() {
		initHooks();
	}

	@MireMexInternalCodegenAPI
	private void initHooks() {
	}

	public PedAlgorithmSFMProcess_xjal() {
		initDefaults();
		startLock = new Object();
		doneLock = new Object();
		finishedCount = 0;
	}

	/**
	 * Stores the given values directly, so the change hooks do not fire.
	 */
	public PedAlgorithmSFMProcess_xjal(int maxThreads, PedSettings settings) {
		initDefaults();
		startLock = new Object();
		doneLock = new Object();
		finishedCount = 0;
		markParametersAreSet();
		this.maxThreads = maxThreads;
		this.settings = settings;
	}

	@MireMexInternalCodegenAPI
	private void ensureTaskCount() {
		// Creates only the missing tasks, from the current size up to maxThreads, and never
		// removes extra ones. For example, 1 existing task with maxThreads 4 creates indices 1, 2
		// and 3.
		int targetCount = maxThreads;
		int count = tasks_xjal.size();
		for (int i = count; i < targetCount; i++) {
			instantiate_tasks_xjal_xjal(i);
		}
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doCreate() {
		super.doCreate();

		ensureTaskCount();
		initPlainVariables();
		beforeLevels();
		addLevelElements();
		level.initialize();
		presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0,
				new Object[] { level });
		// The second call creates nothing unless maxThreads changed after the first.
		ensureTaskCount();
		icon = new ShapeModelElementsGroup(this,
				(ModelElementDescriptor[]) getElementProperty(
						"com.miremex.libraries.pedestrian.PedAlgorithmSFMProcess_xjal.icon",
						"modelElementDescriptors"),
				new Object[] {});
		icon.setIconOffsets(0, 0);
		// Every task is set up with a null table input, given its speed, and then created as an
		// embedded agent.
		for (int i = 0; i < tasks_xjal.size(); i++) {
			PedAlgorithmSFMTask_xjal task = tasks_xjal.get(i);
			initializeTask(task, i, null);
			applyTaskSpeed(task, i, null);
			task.createAsEmbedded();
		}
		setupInitialConditions_xjal(PedAlgorithmSFMProcess_xjal.class);
		afterCreate();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// For an extension that is both spatial-metrics and space-typed, the speed is set to 1/60
		// MPS only when the agent's current spatial-metrics extension is not space-typed.
		if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType) {
			if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics) ext).setSpeed(1d / 60, MPS);
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();

		// The tasks start as embedded agents only after this agent's own start.
		for (Iterator<?> iterator_ = tasks_xjal.iterator(); iterator_.hasNext();) {
			Agent agent_ = (Agent) iterator_.next();
			agent_.startAsEmbedded();
		}
	}


	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {

		initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
	}

	public PedSettings get_PedSettings() {
		// Returns the owner when it is a PedSettings, and null otherwise.
		Agent currentOwner = getOwner();
		if (currentOwner instanceof PedSettings) {
			return (PedSettings) currentOwner;
		}
		return null;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// Adds the task population to the superclass list, or to a new list when the superclass
		// returns null.
		List<Object> result = super.getEmbeddedObjects();
		if (result == null) {
			result = new LinkedList<>();
		}
		result.add(tasks_xjal);

		return result;
	}

	@Override
	public AgentList<? extends PedAlgorithmSFMProcess_xjal> getPopulation() {
		return (AgentList<? extends PedAlgorithmSFMProcess_xjal>) super.getPopulation();
	}

	@Override
	public List<? extends PedAlgorithmSFMProcess_xjal> agentsInRange(double radius) {
		return (List<? extends PedAlgorithmSFMProcess_xjal>) super.agentsInRange(radius);
	}

	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType type) {
		return false;
	}

	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		// The tasks are destroyed first, then the workers are stopped, and only then does the base
		// destruction run.
		for (Iterator<?> iterator_ = tasks_xjal.iterator(); iterator_.hasNext();) {
			Agent agent_ = (Agent) iterator_.next();
			agent_.onDestroy();
		}
		stopWorkers();
		super.onDestroy();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void doFinish() {
		// This agent finishes before its tasks do.
		super.doFinish();
		for (Iterator<?> iterator_ = tasks_xjal.iterator(); iterator_.hasNext();) {
			Agent agent_ = (Agent) iterator_.next();
			agent_.doFinish();
		}
	}
}
