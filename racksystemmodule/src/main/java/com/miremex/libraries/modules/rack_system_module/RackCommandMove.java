/*
 * Move command giving an agent a target x, y, z and a speed. It is built from raw coordinates,
 * from a Point, or from another move command.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.io.Serializable;

public class RackCommandMove extends RackCommand implements Serializable {
	private static final long serialVersionUID = 1l;
	double x, y, z;
	double speed;

	RackCommandMove(Agent agent, double x, double y, double z, double speed) {
		super(agent);
		this.x = x;
		this.y = y;
		this.z = z;
		this.speed = speed;
	}

	RackCommandMove(Agent agent, Point p, double speed) {
		super(agent);
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
		this.speed = speed;
	}

	/**
	 * Copies target and speed only when other is a RackCommandMove; any other command type is
	 * reported through agent.error and the coordinates are not copied.
	 */
	RackCommandMove(Agent agent, RackCommand other) {
		super(agent);
		if(other instanceof RackCommandMove) {
			RackCommandMove move = (RackCommandMove)other;
			this.x = move.x;
			this.y = move.y;
			this.z = move.z;
			this.speed = move.speed;
		} else {
			agent.error("Internal error: trying to create move command from non-move command");
		}

	}
}
