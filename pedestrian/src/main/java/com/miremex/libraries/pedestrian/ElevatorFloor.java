package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.ElevatorDoor;
import com.miremex.engine.markup.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Per-floor bookkeeping for an elevator: pending pickup and dropoff tasks, service statistics and
 * door states. The task sets are LinkedHashSets, so a task is held at most once and iteration
 * follows insertion order.
 */
class ElevatorFloor<T extends Agent> implements Serializable
{
	/**
	 * index of the floor
	 */
	int index;

	/**
	 * absolute z-coordinate
	 */
	final double z;

	/**
	 * related level
	 */
	@MireMexCustomSerialization
	final transient Level level;

	/**
	 * List of tasks to pick up agents on this floor
	 */
	private final Set<ElevatorTask<T>> pickupTasks = new LinkedHashSet<>();

	/**
	 * List of tasks to drop off agents on this floor
	 */
	private final Set<ElevatorTask<T>> dropoffTasks = new LinkedHashSet<>();

	/**
	 * Counter of the agents served at this floor
	 */
	private int servedCount;

	/**
	 * Counter of the agents who cancelled this floor
	 */
	private int abandonedCount;

	/**
	 * Total waiting time of the served agents in this queue in seconds
	 */
	private double totalWaitTime;

	/**
	 * Availability state for every door of this floor
	 */
	private boolean[] doorAvailable = new boolean[ElevatorDoor.values().length];

	/**
	 * Open state for every door of this floor
	 */
	private boolean[] doorOpen = new boolean[ElevatorDoor.values().length];

	private static final long serialVersionUID = 1L;

	/**
	 * @param level – related level
	 */
	ElevatorFloor( Level level )
	{
		this.level = level;
		// The z-coordinate is read once here, so later changes to the level's z are not seen by
		// this floor.
		this.z = level.getZ();
	}

	/**
	 * @param direction – moving direction (up or down), expressed as an ElevatorRequest type
	 * @return whether there are pickup tasks for the given moving direction
	 */
	boolean hasPickupTasksFor( ElevatorController_xjal.ElevatorRequest direction )
	{
		// Requests are compared by identity, so only tasks that hold this same request value
		// match.
		return pickupTasks.stream().anyMatch( t -> t.direction == direction );
	}

	/**
	 * @return whether the floor has any pickup tasks
	 */
	boolean hasPickupTasks()
	{
		return pickupTasks.size() > 0;
	}

	/**
	 * @return whether at least one pickup task already has a destination
	 */
	boolean hasUnfinishedPickups()
	{
		// Pickups without a chosen destination do not count, so a floor can have pickup tasks and
		// still report none unfinished.
		return pickupTasks.stream().anyMatch( t -> ! t.hasNoDestination() );
	}

	/**
	 * @return the list of pickup tasks available on this floor
	 */
	List<ElevatorTask<T>> getPickupTasks()
	{
		// Returns a copy when there are tasks, so callers can iterate while tasks are added or
		// removed.
		if( pickupTasks.isEmpty() ) return Collections.emptyList();
		return Collections.unmodifiableList( new ArrayList<>( pickupTasks ) );
	}

	/**
	 * @param direction – moving direction (up or down), expressed as an ElevatorRequest type
	 * @return the list of pickup tasks available on this floor for the given moving direction
	 */
	List<ElevatorTask<T>> getPickupTasksFor( ElevatorController_xjal.ElevatorRequest direction )
	{
		return Collections.unmodifiableList(
				pickupTasks.stream().filter( t -> t.direction == direction ).collect( Collectors.toList() ) );
	}

	/**
	 * @return whether the floor has any dropoff tasks
	 */
	boolean hasDropoffTasks()
	{
		return dropoffTasks.size() > 0;
	}

	/**
	 * @return the list of dropoff tasks available on this floor
	 */
	List<ElevatorTask<T>> getDropoffTasks()
	{
		if( dropoffTasks.isEmpty() ) return Collections.emptyList();
		return Collections.unmodifiableList( new ArrayList<>( dropoffTasks ) );
	}

	/**
	 * @return whether the floor has any pending tasks
	 */
	boolean hasPendingTasks()
	{
		// Unlike hasAnyTasks, this ignores pickups that have no destination yet.
		return hasDropoffTasks() || hasUnfinishedPickups();
	}

	/**
	 * @return true or false, whether the floor has any tasks ignoring the destination choice
	 */
	boolean hasAnyTasks()
	{
		return hasDropoffTasks() || hasPickupTasks();
	}

	/**
	 * @param direction – direction for the pickups to check
	 * @return true or false if the floor has any tasks ignoring the destination choice
	 */
	boolean hasAnyTasksFor( ElevatorController_xjal.ElevatorRequest direction )
	{
		// Dropoffs count whatever the direction; only pickups are filtered by the request.
		return hasDropoffTasks() || hasPickupTasksFor( direction );
	}

	/**
	 * Removes a task from all internal storages. Do not call with active tasks
	 */
	void removeTask( ElevatorTask task )
	{
		// Only cancelled tasks may be removed. Both sets are cleared because removing an absent
		// task from a set changes nothing.
		if( ! task.isCancelled() )
		{
			throw new RuntimeException( "Internal error: Should not remove active tasks" );
		}
		pickupTasks.remove( task );
		dropoffTasks.remove( task );
	}

	/**
	 * Removes a task from internal storages based on the task's internal state.
	 */
	void removeByState( ElevatorTask task )
	{
		// The task's state picks the set to clear; any other state throws and leaves both sets
		// unchanged.
		if( task.getState() == ElevatorTask.TaskState.IN_QUEUE_FOR_DROPOFF )
		{
			dropoffTasks.remove( task );
		}
		else if( task.getState() == ElevatorTask.TaskState.IN_QUEUE_FOR_PICKUP )
		{
			pickupTasks.remove( task );
		}
		else
		{
			throw new RuntimeException( "Internal error: unexpected task state" );
		}
	}

	/**
	 * Records a served agent and adds its waiting time
	 */
	void recordServed( ElevatorTask task )
	{
		servedCount++;
		// The wait is measured in seconds from the task's creation time to now, so creationTime
		// must also be in seconds. For example, created at 30 s and served at 75 s adds 45.
		totalWaitTime += task.agent.time( AgentConstants.SECOND ) - task.creationTime;
	}

	/**
	 * Counts abandonment, but does not check if the task exists in the queue.
	 */
	void recordAbandonment( ElevatorTask task )
	{
		abandonedCount++;
	}

	/**
	 * Adds a dropoff task
	 */
	void addDropoffTask( ElevatorTask task )
	{
		dropoffTasks.add( task );
	}

	/**
	 * Adds a pickup task
	 */
	void addPickupTask( ElevatorTask task )
	{
		pickupTasks.add( task );
	}

	/**
	 * @param units – time units
	 * @return total time computed as the sum of the waiting times of agents served at this floor
	 */
	double getTotalWaitTime( TimeUnits units )
	{
		// The total is kept in seconds and converted on read; for example, 120 seconds read in
		// minutes gives 2.
		return AgentConstants.SECOND.convertTo( totalWaitTime, units );
	}

	/**
	 * @return the number of agents served at this floor
	 */
	int getServedCount()
	{
		return servedCount;
	}

	/**
	 * @return the number of agents that cancelled this floor
	 */
	int getAbandonedCount()
	{
		return abandonedCount;
	}

	/**
	 * Resets the per-floor statistics
	 */
	void reset()
	{
		// Only the statistics are cleared; tasks and door states stay as they are.
		servedCount = 0;
		abandonedCount = 0;
		totalWaitTime = 0;
	}

	/**
	 * Door arrays are indexed by ElevatorDoor ordinal and sized to all its values. Both start
	 * false, so every door starts unavailable and closed.
	 */
	boolean isDoorAvailable( ElevatorDoor door )
	{
		return doorAvailable[door.ordinal()];
	}

	void setDoorAvailable( ElevatorDoor door, boolean available )
	{
		doorAvailable[door.ordinal()] = available;
	}

	boolean isDoorOpen( ElevatorDoor door )
	{
		return doorOpen[door.ordinal()];
	}

	void setDoorOpen( ElevatorDoor door, boolean open )
	{
		doorOpen[door.ordinal()] = open;
	}

	/**
	 * @return whether the door is neither available nor open
	 */
	boolean isDoorClosed( ElevatorDoor door )
	{
		return !isDoorAvailable( door ) && !isDoorOpen( door );
	}

	@Override
	public String toString()
	{
		return "Floor [index=" + index + ", z=" + z + ", level=" + level.getName() + ", pickupTasks=" + pickupTasks.size() + ", dropoffTasks="
				+ dropoffTasks.size() + "]";
	}

}
