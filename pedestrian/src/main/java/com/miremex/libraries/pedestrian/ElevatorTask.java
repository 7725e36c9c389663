/*
 * Records one agent's request to ride an elevator from a pickup floor, either to a target floor or
 * with no destination, and tracks its progress through TaskState. The constructor fixes the travel
 * direction from the floor indices and stamps the creation time in seconds. submit must then be
 * called to register the task with its pickup floor. Later setState transitions queue the task on
 * the pickup or dropoff floor, record that it was served, or remove it from both floors. The
 * agent, group and floor references are transient and marked for custom serialization, while
 * direction, time and state serialize normally.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;

import java.io.Serializable;

/**
 * Represents an elevator task -- request to move a pedestrian from one
 * floor to another using an elevator.
 */
class ElevatorTask<T extends Agent> implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Represents the pedestrian who has created the task.
   */
  @MireMexCustomSerialization
  final transient T agent;
  
  /**
   * Represents the pedestrian group that should go together.
   */
  @MireMexCustomSerialization
  final transient PedGroup group;

  @MireMexCustomSerialization
  private final transient ElevatorFloor from;
  @MireMexCustomSerialization
  private final transient ElevatorFloor to;
  final ElevatorController_xjal.ElevatorRequest direction;
  final double creationTime;
  private final boolean noDestination;
  private TaskState state;

  public Point position; // position of the agent inside cabin
  
  enum TaskState { 
    WAITING_FOR_PICKUP, IN_QUEUE_FOR_PICKUP, PICKING_UP, 
    MOVING_INSIDE_ELEVATOR, WAITING_FOR_DROPOFF, IN_QUEUE_FOR_DROPOFF,
    DROPPING_OFF, FINISHED, CANCELLED, REMOVED
  }

  ElevatorTask(T agent, PedGroup group, ElevatorFloor from, ElevatorFloor to) {
    this.agent = agent;
    this.group = group;
    this.from = from;
    this.to = to;
    // Equal indices fall through to DOWNWARD: from.index 1 to to.index 3 gives UPWARD, but 2 to 2
    // gives DOWNWARD.
    this.direction = from.index < to.index ? ElevatorController_xjal.ElevatorRequest.UPWARD : ElevatorController_xjal.ElevatorRequest.DOWNWARD;
    this.creationTime = agent.time (AgentConstants.SECOND);
    this.noDestination = false;
  }

  ElevatorTask(T agent, PedGroup group, ElevatorFloor from) {
    this.agent = agent;
    this.group = group;
    this.from = from;
    this.to = null;
    this.direction = ElevatorController_xjal.ElevatorRequest.NONE;
    this.creationTime = agent.time (AgentConstants.SECOND);
    this.noDestination = true;
  }
  
  /**
   * The task is added to the pickup floor before its state is set, and state stays null until
   * submit or setState runs.
   */
  void submit() {
    from.addPickupTask(this);
    state = TaskState.WAITING_FOR_PICKUP;
  }
  
  public String toString() {
    return "Task [agent=" + agent.getFullName() + ", from=" + from + ", to=" + to
        + ", direction=" + direction + "]";
  }

  /**
   * The state is assigned first and the floor side effect follows. Both queue states add the task
   * to a floor again each time they are set. Dropoff steps are skipped for tasks without a
   * destination. CANCELLED and REMOVED go through cancel and remove, which set that same state
   * again.
   */
  void setState (TaskState state) {
    this.state = state;
    switch (state) {
    case IN_QUEUE_FOR_PICKUP:
      this.from.addPickupTask(this);
      break;
      
    case PICKING_UP:
      this.from.recordServed(this);
      break;
      
    case WAITING_FOR_DROPOFF:
      if (this.to != null) {
        this.to.addDropoffTask(this);
      }
      break;
      
    case IN_QUEUE_FOR_DROPOFF:
      if (this.to != null) {
        this.to.addDropoffTask(this);
      }
      break;
      
    case FINISHED:
      break;
      
    case CANCELLED:
      this.cancel();
      break;
      
    case REMOVED:
      this.remove();
      break;
      
    default:
      break;
    }
  }
  
  TaskState getState() {
    return this.state;
  }
  
  void cancel() {
    this.state = TaskState.CANCELLED;
  }
  
  public boolean isCancelled() {
    if (this.state == TaskState.CANCELLED) return true;
    return false;
  }
  
  void remove() {
    this.from.removeTask(this);
    if (this.to != null) {
      this.to.removeTask(this);
    }
    this.state = TaskState.REMOVED;
  }
  
  boolean hasNoDestination() {
    return this.noDestination;
  }
  
  ElevatorFloor getTo() {
    return this.to;
  }
  
  /**
   * Returns null for tasks created without a destination.
   */
  Level getLevel () {
    return this.to == null ? null : this.to.level;
  }
  
}
