/*
 * Runs a single-cabin elevator as an event loop. Pedestrians flow in through goToDoor, then wait
 * in a manual Delay until the cabin drops them off, which releases them to out. call queues a task
 * and triggers move; move picks a floor, sets busy and schedules one DynamicEvent; stop unloads
 * and loads there, and after the door time clears busy and calls move again. The floors list, the
 * waiting and cabin task lists and the current floor index are shared by these methods.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.ElevatorDirection;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.processmodeling.Delay;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves pedestrians between the floors of one elevator: one floor per level of {@link #levels},
 * where they wait at the door point ({@link #doorX}, {@link #doorY}) and come out at the same
 * point. A pedestrian that comes in calls the cabin to its floor for {@link #level(Agent)}; the cabin
 * goes to the nearest floor with a call or a passenger to drop off (at {@link #speed} m/s, the
 * levels' heights apart, and {@link #doorTime} s at each stop), lets its passengers out there and
 * takes in those waiting, at most {@link #capacity} at a time. Passengers leave through {@link #out}
 * on their floor.
 */
public class ElevatorController_xjal<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** Which way the pedestrians of a request want to travel. */
	enum ElevatorRequest {
		UPWARD(ElevatorDirection.UP), DOWNWARD(ElevatorDirection.DOWN), NONE(ElevatorDirection.NONE);

		final ElevatorDirection direction;

		ElevatorRequest(ElevatorDirection direction) {
			this.direction = direction;
		}
	}

	/**
	 * Order sets floor indices: floor i serves levels[i], and the cabin starts at index 0.
	 */
	public Level[] levels;
	/** The door point of every floor, in pixels. */
	public double doorX, doorY;
	/**
	 * No pickup happens while the cabin already holds this many tasks.
	 */
	public int capacity;
	/** Vertical speed, in meters per second. */
	public double speed;
	/** Seconds the doors stay open at a stop. */
	public double doorTime;

	/** Walks each pedestrian to the door of its floor. */
	public PedGoTo_xjal<T> goToDoor;
	/** Holds each pedestrian while it waits for and rides the cabin. */
	public Delay<T> ride;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Filled in doCreate, one per level with its index; empty until then.
	 */
	private final List<ElevatorFloor<T>> floors = new ArrayList<>();
	/**
	 * Tasks called but not yet in the cabin.
	 */
	private final List<ElevatorTask<T>> waiting = new ArrayList<>();
	/**
	 * Tasks in the cabin; its size is checked against capacity.
	 */
	private final List<ElevatorTask<T>> cabin = new ArrayList<>();
	/**
	 * Index into floors of the cabin's current position.
	 */
	private int floor;
	/**
	 * True from the moment a trip is scheduled until the door time after its stop has passed; move
	 * does nothing meanwhile, so at most one trip event is pending.
	 */
	private boolean busy;
	private int trips;
	private int largestLoad;
	/**
	 * Makes the restricted-area warning appear only once per controller.
	 */
	private boolean warnedOfAreas;

	public ElevatorController_xjal(Engine engine, Agent owner, AgentList<? extends ElevatorController_xjal> population) {
		super(engine, owner, population);
		goToDoor = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public PedAreaPlacement target(T ped) {
				// Every pedestrian targets the same door point, on whatever level it is standing.
				Point door = new Point(doorX, doorY);
				return new PedAreaPlacement<>(new PointArea(PedAgentAccess.getPedLevel(ped), door), door, 0.5);
			}
		};
		// Entering this delay is what calls the cabin; pedestrians leave it only when stop
		// releases them.
		ride = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped, double delayTime) {
				call(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		capacity = 8;
		speed = 1;
		doorTime = 3;
	}

	/** The level the pedestrian goes to. */
	public Level level(T ped) {
		return null;
	}

	private ElevatorFloor<T> floorOf(Level level) {
		for (ElevatorFloor<T> f : floors) {
			if (f.level == level) {
				return f;
			}
		}
		// A level no floor serves raises an error naming that level instead of returning null.
		throw error(Messages.ValidationMessage.ELEVATOR_CANNOT_SERVE_LEVEL.formatMessage(getFullName(), level));
	}

	/** The pedestrian at the door calls the cabin. */
	private void call(T ped) {
		// Both the current and the destination level must be among levels, otherwise floorOf fails
		// before any state changes.
		ElevatorFloor<T> from = floorOf(ped.getLevel());
		ElevatorTask<T> task = new ElevatorTask<>(ped, PedAgentAccess.getGroup(ped), from, floorOf(level(ped)));
		task.submit();
		task.setState(ElevatorTask.TaskState.IN_QUEUE_FOR_PICKUP);
		// The link lasts until drop-off, where stop clears it.
		PedRestrictedAreaExtension.getExtension(ped).setElevatorController(this);
		waiting.add(task);
		// May do nothing while the cabin is busy; the task is then served by the move that follows
		// the current stop.
		move();
	}

	/** An idle cabin goes to the nearest floor where someone waits or a passenger gets out. */
	private void move() {
		if (busy) {
			return;
		}
		ElevatorFloor<T> next = null;
		for (ElevatorFloor<T> f : floors) {
			// A drop-off always makes a floor a candidate; a pickup does so only while the cabin
			// has room.
			boolean stop = f.hasDropoffTasks() || (f.hasPickupTasks() && cabin.size() < capacity);
			// Strict less-than keeps the earlier floor on a tie: with the cabin at 2 and stops
			// wanted at 1 and 3, floor 1 is chosen.
			if (stop && (next == null || Math.abs(f.index - floor) < Math.abs(next.index - floor))) {
				next = f;
			}
		}
		if (next == null) {
			return;
		}
		busy = true;
		ElevatorFloor<T> target = next;
		// Vertical gap between the floors' z values, converted to meters to match the speed in
		// m/s.
		double meters = toLengthUnits(Math.abs(target.z - floors.get(floor).z), METER);
		// Door time is added only when the cabin changes floor: 4 m at 1 m/s with 3 s doors gives
		// 7 s, while a stop at the current floor takes 0 s.
		double time = meters / speed + (target.index != floor ? doorTime : 0);
		new DynamicEvent(this, toModelTime(time, SECOND), false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				stop(target);
			}
		};
	}

	/** The cabin at a floor: its passengers for it get out, those waiting get in. */
	private void stop(ElevatorFloor<T> at) {
		// A trip is counted only when the floor changes.
		if (at.index != floor) {
			trips++;
		}
		floor = at.index;
		// Drop-offs run first, so the places they free count for the pickups below.
		for (ElevatorTask<T> task : at.getDropoffTasks()) {
			task.setState(ElevatorTask.TaskState.IN_QUEUE_FOR_DROPOFF);
			at.removeByState(task);
			task.setState(ElevatorTask.TaskState.DROPPING_OFF);
			cabin.remove(task);
			PedRestrictedAreaExtension.getExtension(task.agent).setElevatorController(null);
			// The pedestrian reappears at the door point on the destination level, and stopDelay
			// then sends it out of ride to out.
			getSettings().addPed(task.agent, at.level, new Point(doorX, doorY));
			task.setState(ElevatorTask.TaskState.FINISHED);
			ride.stopDelay(task.agent);
		}
		for (ElevatorTask<T> task : at.getPickupTasks()) {
			// Pickups stop at capacity; the rest stay queued at the floor and in waiting for a
			// later visit.
			if (cabin.size() >= capacity) {
				break;
			}
			at.removeByState(task);
			task.setState(ElevatorTask.TaskState.PICKING_UP);
			waiting.remove(task);
			cabin.add(task);
			// Riders leave the level's walking space while inside the cabin.
			getSettings().leaveLevel(task.agent);
			task.setState(ElevatorTask.TaskState.MOVING_INSIDE_ELEVATOR);
			task.setState(ElevatorTask.TaskState.WAITING_FOR_DROPOFF);
		}
		// Sampled after loading, the fullest the cabin gets at this stop.
		largestLoad = Math.max(largestLoad, cabin.size());
		// After the door time the cabin is free and picks its next stop; with none wanted it stays
		// idle until the next call.
		new DynamicEvent(this, toModelTime(doorTime, SECOND), false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				busy = false;
				move();
			}
		};
	}

	/** The queue of a restricted area at an exit changed for {@code agent}, in the cabin: the cabin lets it out all the same. */
	void onRestrictedAreaQueueUpdate(Agent agent) {
		if (!warnedOfAreas) {
			warnedOfAreas = true;
			warning(Messages.WarningMessage.ELEVATOR_IGNORES_RESTRICTED_AREAS_AT_EXIT.getMessage(), agent.getLevel());
		}
	}

	/** Number of trips between floors. */
	public int countTrips() {
		return trips;
	}

	/** Most passengers in the cabin at once. */
	public int largestLoad() {
		return largestLoad;
	}

	/** The floor the cabin is at (its index in {@link #levels}). */
	public int floor() {
		return floor;
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// levels must be set before creation; floor i gets index i to match levels[i].
		for (int i = 0; i < levels.length; i++) {
			ElevatorFloor<T> f = new ElevatorFloor<>(levels[i]);
			f.index = i;
			floors.add(f);
		}
		goToDoor.setParametersToDefaultValues();
		goToDoor.createAsEmbedded();
		ride.setParametersToDefaultValues();
		// Manual type: pedestrians leave only when stop calls stopDelay.
		ride.type = Delay.MANUAL;
		ride.maximumCapacity = true;
		ride.createAsEmbedded();
		// in feeds goToDoor, arrival at the door enters ride, and ride's exit is the block's out.
		in.map(goToDoor.in);
		goToDoor.out.connect(ride.in);
		out.map(ride.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		goToDoor.startAsEmbedded();
		ride.startAsEmbedded();
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public void onDestroy() {
		goToDoor.onDestroy();
		ride.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.ELEVATOR.formatMessage(getFullName(), goToDoor.in.count(), ride.out.count(), 0, 0,
				waiting.size() + cabin.size());
	}
}
