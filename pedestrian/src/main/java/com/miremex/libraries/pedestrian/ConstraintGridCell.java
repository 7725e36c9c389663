package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.core.AbstractSpaceGridCell;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Single cell of the {@link ConstraintGrid}. Holds references to the {@code Constraint}
 * segments, the registered {@link AreaEntry} nodes and the pedestrians located in the cell.
 * These references are transient and not serialized with the cell.
 */
class ConstraintGridCell extends AbstractSpaceGridCell<ConstraintGrid> {
	private static final long serialVersionUID = 1L;
	@MireMexCustomSerialization
	private final transient List<Constraint> constraints = new ArrayList<>(0);
	@MireMexCustomSerialization
	private final transient List<AreaEntry> areaEntries = new ArrayList<>(0);
	@MireMexCustomSerialization
	private final transient List<Agent> agents = new LinkedList<>();

	ConstraintGridCell(ConstraintGrid grid, int x, int y) {
		super(grid, x, y);
	}

	List<Constraint> getConstraints() {
		return constraints;
	}

	void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	List<AreaEntry> getAreaEntries() {
		return areaEntries;
	}

	AreaEntry getAreaEntry(AreaNode<?> node) {
		for (AreaEntry e : areaEntries) {
			// Nodes are compared by identity.
			if (e.node == node) {
				return e;
			}
		}
		return null;
	}

	void addAreaEntry(AreaNode<Agent> node, boolean entireCell) {
		areaEntries.add(new AreaEntry(node, entireCell));
	}

	List<Agent> getAgents() {
		return agents;
	}

	/**
	 * Adding and removing lock on the cell, while getAgents() returns the live list without
	 * locking.
	 */
	synchronized void addAgent(Agent a) {
		agents.add(a);
	}

	synchronized void removeAgent(Agent a) {
		agents.remove(a);
	}

	/**
	 * AreaEntry is an inner class, so each entry holds a reference to its enclosing cell.
	 */
	class AreaEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		final AreaNode<Agent> node;
		/**
		 * <code>true</code> if this cell is fully located within node
		 */
		final boolean covers;

		AreaEntry(AreaNode<Agent> node, boolean covers) {
			this.node = node;
			this.covers = covers;
		}
	}

}
