/*
 * Declares the contract for a crane controller. Factory methods build seize and release requests
 * and movement or wait tasks. Matching register methods and addTask hand those objects to the
 * controller, and the discard methods drop them again by the object they belong to. Alongside
 * attachAgent and detachAgent, getSeizer reports the agent that holds a crane, and the
 * register...State methods tell the controller which cycle phase a crane is in.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

/**
 * Controller contract for cranes: seize and release requests, movement and wait tasks, and
 * registration of crane states.
 */
public interface ICraneController {

  void build();

  boolean isAccessible(Crane crane, Point point);

  Agent getSeizer(Crane crane);

  void registerSeizeRequest(CraneRequest request);

  void registerReleaseRequest(ICraneReleaseRequest request);

  void discardAssociatedTasks(Object object);

  void discardSeizeRequests(Object creator);

  /**
   * Takes any CraneRequestDone, so both the movement tasks and the wait tasks built by the create
   * methods below can be passed here.
   */
  void addTask(CraneRequestDone task);

  boolean hasNoTasksFor(Crane crane);

  /**
   * fromPreemption tells the controller whether the attach or detach comes from a preemption.
   */
  void attachAgent(Crane crane, Agent agent, boolean fromPreemption);

  void detachAgent(Crane crane, boolean fromPreemption);

  /**
   * Returns a CraneRequest, the type that registerSeizeRequest accepts. Priority here is a plain
   * double, unlike the CraneUtils.Priority taken by the movement-task factories.
   */
  CraneRequest createSeizeRequest(
      Agent seizer,
      Crane crane,
      Point start,
      Point destination,
      ICraneRequestDoneListener listener,
      double priority,
      double speed,
      double deceleration);

  ICraneMovementTask createToSeizeMovementTask(
      Crane crane,
      Object creator,
      CraneUtils.Priority priority,
      Point point,
      double safeHeight,
      ICraneRequestDoneListener listener);

  ICraneMovementTask createWithAgentMovementTask(
      Crane crane,
      Object creator,
      CraneUtils.Priority priority,
      Point point,
      double safeHeight,
      ICraneRequestDoneListener listener);

  /**
   * Takes a time value in place of a priority, unlike the other movement-task factories.
   */
  ICraneMovementTask createDowntimeMovementTask(
      Crane crane,
      Object creator,
      double time,
      Point point,
      double safeHeight,
      ICraneRequestDoneListener listener);

  /**
   * Variant of the method of the same name above that also takes moveTime.
   */
  ICraneMovementTask createToSeizeMovementTask(
      Crane crane,
      Object creator,
      CraneUtils.Priority priority,
      Point point,
      double safeHeight,
      double moveTime,
      ICraneRequestDoneListener listener);

  /**
   * Variant of the method of the same name above that also takes moveTime.
   */
  ICraneMovementTask createWithAgentMovementTask(
      Crane crane,
      Object creator,
      CraneUtils.Priority priority,
      Point point,
      double safeHeight,
      double moveTime,
      ICraneRequestDoneListener listener);

  ICraneMovementTask createManualMovementTask(
      Crane crane,
      Object creator,
      CraneUtils.Priority priority,
      Point point,
      double safeHeight,
      ICraneRequestDoneListener listener);

  /**
   * Takes no target point and no priority, only the crane, its creator, the safe height and the
   * listener.
   */
  ICraneMovementTask createHomeMovementTask(
      Crane crane, Object creator, double safeHeight, ICraneRequestDoneListener listener);

  ICraneWaitTask createWaitTask(Crane crane, Object creator);

  /**
   * Returns an ICraneReleaseRequest, the type that registerReleaseRequest accepts.
   */
  ICraneReleaseRequest createReleaseRequest(
      Agent agent, Crane crane, ICraneRequestDoneListener listener);

  void registerOutOfCycleState(Crane crane);

  void registerInCycleState(Crane crane);

  void registerWaitingState(Crane crane);

  void registerLoadingState(Crane crane);

  void registerUnloadingState(Crane crane);
}
