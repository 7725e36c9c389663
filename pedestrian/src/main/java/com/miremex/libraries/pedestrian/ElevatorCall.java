package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Elevator;
import com.miremex.engine.markup.ElevatorDirection;
import com.miremex.engine.markup.Level;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Snapshot of a call from one floor. The waiting agents are gathered once, at construction, so
 * later pickup changes on the floor are not reflected.
 */
public class ElevatorCall<T extends Agent> implements Elevator.Call<T>
{
	private final Level          level;
	private final List<T>        waitingPeds;
	private final ElevatorDirection direction;

	protected ElevatorCall( ElevatorFloor<T> floor, ElevatorController_xjal.ElevatorRequest request )
	{
		this.level = floor.level;
		// Keeps only pickup tasks whose request is this one, in the order they were added to the
		// floor.
		this.waitingPeds = floor.getPickupTasksFor( request ).stream().map( e -> e.agent ).collect( Collectors.toList() );
		this.direction = request.direction;
	}

	/**
	 * @return the level from which the call is made
	 */
	public Level getLevel()
	{
		return level;
	}

	/**
	 * @return the expected direction of elevator travel
	 */
	public ElevatorDirection getDirection()
	{
		return direction;
	}

	/**
	 * @return the list of agents waiting for an elevator
	 */
	public List<T> getWaitingPeds()
	{
		return waitingPeds;
	}

	@Override
	public String toString()
	{
		return "ElevatorCall [level=" + level.getName() + ", direction=" + direction + ", queueSize=" + waitingPeds.size() + "]";
	}

}
