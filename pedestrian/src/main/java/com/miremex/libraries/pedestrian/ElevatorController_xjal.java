package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.ElevatorDirection;

/**
 * Moves pedestrians between the floors of one elevator.
 */
public class ElevatorController_xjal extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** Which way the pedestrians of a request want to travel. */
	enum ElevatorRequest {
		UPWARD(ElevatorDirection.UP), DOWNWARD(ElevatorDirection.DOWN), NONE(ElevatorDirection.NONE);

		final ElevatorDirection direction;

		ElevatorRequest(ElevatorDirection direction) {
			this.direction = direction;
		}
	}

	public ElevatorController_xjal(Engine engine, Agent owner, AgentList<? extends ElevatorController_xjal> population) {
		super(engine, owner, population);
	}

	/** The queue of a restricted area at an exit changed; {@code agent} waits in the cabin to leave into it. */
	void onRestrictedAreaQueueUpdate(Agent agent) {
	}
}
