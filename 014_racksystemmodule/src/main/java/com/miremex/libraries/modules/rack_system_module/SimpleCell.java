/*
 * Models a rack cell that holds at most one agent, where one stored agent reference serves as both
 * the reservation and the occupant. Reserve sets the reference with the occupied flag off, put
 * turns the flag on, remove clears both, and unreserve and extractAgents clear only the reference.
 * Each mutator first runs the require helpers, which throw CellOperationException carrying the
 * cell's pointer. A disabled cell rejects put, remove, reserve and unreserve and reports zero
 * capacity.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SimpleCell implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A stored agent with occupied false means the cell is only reserved; a stored agent with
   * occupied true means the agent is inside.
   */
  static class CellState implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private transient Agent agent;
    private boolean occupied;

    CellState() {
    }

    CellState(Agent agent, boolean occupied) {
      this.agent = agent;
      this.occupied = occupied;
    }

    boolean isEmpty() {
      return agent == null;
    }

    Agent getAgent() {
      return agent;
    }

    boolean isOccupied() {
      return occupied;
    }
  }

  private CellState state = new CellState();
  private CellPointer pointer;
  private int capacity = 1;
  private boolean disabled;

  SimpleCell(CellPointer pointer) {
    this.pointer = pointer;
  }

  /**
   * Replaces the live state and returns the previous instance as it is, so a caller can save a
   * cell's state and later restore it.
   */
  CellState swapState(CellState newState) {
    CellState oldState = state;
    state = newState;
    return oldState;
  }

  public CellPointer getPointer() {
    return pointer;
  }

  /**
   * Put succeeds on a free cell or on one reserved by the same agent; it keeps the reservation
   * reference and only adds the occupied flag.
   */
  public void put(Agent agent) {
    requireEnabled("internal error: cannot put agent in deactivated cell");
    requireNotOccupied("internal error: cannot put more than one agent to simple cell");
    requireNotReservedByOther(agent, "internal error: cell reserved by another agent");

    state.agent = agent;
    state.occupied = true;
  }

  public Agent remove(Agent agent) {
    // An agent other than the stored one returns null before the disabled check, so only a
    // matching remove can throw.
    if (state.agent != agent) {
      return null;
    }

    requireEnabled("internal error: cannot remove agent from deactivated cell");

    state.agent = null;
    state.occupied = false;

    return agent;
  }

  public int occupiedCount() {
    return state.occupied ? 1 : 0;
  }

  public void reserve(Agent agent) {
    requireEnabled("internal error: cannot reserve deactivated cell");
    requireNonNull(agent, "internal error: null currentState.reservator");
    // Passing null requires that no agent is stored, so a reserved or occupied cell cannot be
    // reserved again.
    requireReservator(null, "internal error: already reserved");

    state.agent = agent;
  }

  public void unreserve(Agent agent) {
    requireEnabled("internal error: cannot unreserve deactivated cell");
    requireNonNull(agent, "internal error: null currentState.reservator");
    requireReservator(agent, "internal error: agent has not reserved the cell");

    state.agent = null;
  }

  public List<Agent> getOccupants() {
    if (state.agent != null && state.occupied) {
      return Collections.singletonList(state.agent);
    }
    else {
      return Collections.emptyList();
    }
  }

  public List<Agent> getReservators() {
    if (state.agent != null) {
      return Collections.singletonList(state.agent);
    }
    else {
      return Collections.emptyList();
    }
  }

  public boolean isReservedBy(Agent agent) {
    if (disabled) {
      return false;
    }
    // A null argument asks whether any agent is stored; a non-null one must be the stored agent
    // itself.
    if (state.agent == null || agent != null && agent != state.agent) {
      return false;
    }
    return true;
  }

  public int reservationCount() {
    return state.agent == null ? 0 : 1;
  }

  public boolean isFreeForReserve() {
    if (disabled) {
      return false;
    }
    if (state.agent == null) {
      return true;
    }
    return false;
  }

  public boolean isOccupied() {
    return state.occupied;
  }

  public boolean isNotOccupied() {
    return !state.occupied;
  }

  public int getCapacity() {
    if (disabled) {
      return 0;
    }
    return capacity;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public List<Agent> extractAgents() {
    // Returns zero or one agents; a reserved but unoccupied cell is cleared, while an occupied
    // cell throws.
    List<Agent> agents = new ArrayList<>();

    if (state.agent != null) {
      agents.add(state.agent);
      requireNotOccupied("internal error: agent is inside the cell");
      state.agent = null;
    }

    return agents;
  }

  public void setDisabled(boolean disabled) throws CellOperationException {
    // Both disabling and enabling need an empty cell, because null must match the stored agent.
    requireReservator(null, "internal error: cell cannot be disabled: already reserved");
    this.disabled = disabled;
  }

  private void requireEnabled(String msg) {
    if (disabled) {
      throw new CellOperationException(msg, pointer);
    }
  }

  private void requireNotOccupied(String msg) {
    if (state.occupied) {
      throw new CellOperationException(msg, pointer);
    }
  }

  private void requireReservator(Agent agent, String msg) {
    if (state.agent != agent) {
      throw new CellOperationException(msg, pointer);
    }
  }

  private void requireNotReservedByOther(Agent agent, String msg) {
    if (state.agent != agent && state.agent != null) {
      throw new CellOperationException(msg, pointer);
    }
  }

  private void requireNonNull(Object agent, String msg) {
    if (agent == null) {
      throw new CellOperationException(msg, pointer);
    }
  }
}
