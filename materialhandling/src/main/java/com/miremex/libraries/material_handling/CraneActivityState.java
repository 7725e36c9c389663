/*
 * Crane states for statistics: category 0 holds idle, working and downtime states, and category 1
 * holds the in-cycle and out-of-cycle states. The methods classify each state for downtime,
 * suspension and utilisation, and map states to the jib crane's display state.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.JibCraneState;
import com.miremex.libraries.processmodeling.StatisticManager;

enum CraneActivityState implements StatisticManager.SmartState {
  IDLE_WAITING(0), WAITING(0), MOVING_UNLOADED(0), MOVING_HOME(0), MOVING_LOADED(0), LOADING(0), UNLOADING(0),
  DT_FAILURE(0), DT_MAINTENANCE(0), DT_CUSTOM(0), IN_CYCLE(1), OUT_OF_CYCLE(1);

  CraneActivityState(int categoryId) {
    this.categoryId = categoryId;
  }

  /**
   * Either 0 or 1; category() returns it boxed.
   */
  private int categoryId;

  public JibCraneState toJibCraneState() {
    switch (this) {
      case IDLE_WAITING: return JibCraneState.IDLE;
      case WAITING: return JibCraneState.WAITING;
      case MOVING_UNLOADED: return JibCraneState.MOVING_UNLOADED;
      case MOVING_HOME: return JibCraneState.MOVING_HOME;
      case MOVING_LOADED: return JibCraneState.MOVING_LOADED;
      case LOADING: return JibCraneState.LOADING;
      case UNLOADING: return JibCraneState.UNLOADING;
      case DT_FAILURE: return JibCraneState.FAILED;
      case DT_MAINTENANCE: return JibCraneState.MAINTENANCE;
      case DT_CUSTOM: return JibCraneState.CUSTOM_DOWNTIME;
      // Reached only by IN_CYCLE and OUT_OF_CYCLE, which have no jib crane counterpart.
      default: throw new RuntimeException("Internal error: wrong crane state");
    }
  }

  public boolean isDowntimeState() {
    switch (this) {
      case DT_FAILURE:
      case DT_MAINTENANCE:
      case DT_CUSTOM:
        return true;
      default:
        return false;
    }
  }

  public boolean isSuspendableState() {
    // True for exactly IDLE_WAITING through UNLOADING, that is category 0 minus the three downtime
    // states.
    return categoryId == 0 && this != DT_CUSTOM && this != DT_FAILURE && this != DT_MAINTENANCE;
  }

  @Override public boolean isFail() {
    return this == DT_FAILURE;
  }

  @Override public Object category() {
    return categoryId;
  }

  @Override public StatisticManager.UsageState toUtilizationType() {
    switch (this) {
      case IDLE_WAITING: return StatisticManager.UsageState.FREE;
      case WAITING:
      case MOVING_UNLOADED:
      case MOVING_HOME:
      case MOVING_LOADED:
      case LOADING:
      case UNLOADING:
        return StatisticManager.UsageState.BUSY;
      // Downtime states and the two cycle states have no utilisation type and yield null.
      default: return null;
    }
  }
}
