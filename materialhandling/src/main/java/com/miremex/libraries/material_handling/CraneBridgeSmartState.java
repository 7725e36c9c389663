/*
 * Lists crane bridge states for statistics in three categories by index: 0 for activity and
 * downtime, 1 for the master or slave role, and 2 for in or out of cycle. Static converters map
 * category-0 states to and from the engine's overhead crane bridge states. The stacker crane
 * converters go through the bridge state and match constants by name. The instance methods answer
 * the statistics interfaces: downtime, suspendable and failure checks, the category, and a free or
 * busy usage state.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.StorageResourceManagementUnitState;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneState;
import com.miremex.engine.markup.OverheadCraneBridgeState;
import com.miremex.libraries.processmodeling.StatisticManager;

enum CraneBridgeSmartState implements StatisticManager.SmartState, StorageResourceManagementUnitState {
    IDLE_WAITING(0),
    IDLE_MOVING(0),
    WAITING(0),
    MOVING_UNLOADED(0),
    MOVING_HOME(0),
    MOVING_LOADED(0),
    LOADING(0),
    UNLOADING(0),
    /** means that downtime is active */
    DT_FAILURE(0),
    /** means that downtime is active */
    DT_MAINTENANCE(0),
    /** means that downtime is active */
    DT_CUSTOM(0),

    MASTER(1),
    SLAVE(1),

    IN_CYCLE(2),
    OUT_OF_CYCLE(2);

    /**
     * Returned by category() autoboxed to Integer; it is 0, 1 or 2 as given in the constant list.
     */
    private int categoryIndex;

    CraneBridgeSmartState(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    static OverheadCraneBridgeState toBridgeState(CraneBridgeSmartState state) {
        switch (state) {
            case IDLE_WAITING: return OverheadCraneBridgeState.IDLE;
            // Both idle states report IDLE, so a round trip through fromBridgeState cannot tell
            // them apart.
            case IDLE_MOVING: return OverheadCraneBridgeState.IDLE;
            case WAITING: return OverheadCraneBridgeState.WAITING;
            case MOVING_UNLOADED: return OverheadCraneBridgeState.MOVING_UNLOADED;
            case MOVING_HOME: return OverheadCraneBridgeState.MOVING_HOME;
            case MOVING_LOADED: return OverheadCraneBridgeState.MOVING_LOADED;
            case LOADING: return OverheadCraneBridgeState.LOADING;
            case UNLOADING: return OverheadCraneBridgeState.UNLOADING;
            case DT_FAILURE: return OverheadCraneBridgeState.FAILED;
            case DT_MAINTENANCE: return OverheadCraneBridgeState.MAINTENANCE;
            case DT_CUSTOM: return OverheadCraneBridgeState.CUSTOM_DOWNTIME;
            // MASTER, SLAVE, IN_CYCLE and OUT_OF_CYCLE have no bridge state and map to null here.
            default: return null;
        }
    }

    static CraneBridgeSmartState fromBridgeState(OverheadCraneBridgeState state) {
        // IDLE and any other unlisted bridge state give null, and a null argument throws
        // NullPointerException at the switch.
        switch (state) {
            case WAITING: return WAITING;
            case LOADING: return LOADING;
            case UNLOADING: return UNLOADING;
            case MOVING_UNLOADED: return MOVING_UNLOADED;
            case MOVING_LOADED: return MOVING_LOADED;
            case MOVING_HOME: return MOVING_HOME;
            case FAILED: return DT_FAILURE;
            case MAINTENANCE: return DT_MAINTENANCE;
            case CUSTOM_DOWNTIME: return DT_CUSTOM;
            default: return null;
        }
    }

    /** The state a stacker crane reports for this one, as toBridgeState does for a bridge. */
    static StackerCraneState toCraneState(CraneBridgeSmartState state) {
        OverheadCraneBridgeState bridgeState = toBridgeState(state);
        // valueOf throws IllegalArgumentException if StackerCraneState lacks a constant with the
        // same name. For example, MOVING_LOADED becomes OverheadCraneBridgeState.MOVING_LOADED and
        // then StackerCraneState.MOVING_LOADED.
        return bridgeState == null ? null : StackerCraneState.valueOf(bridgeState.name());
    }

    static CraneBridgeSmartState fromCraneState(StackerCraneState state) {
        // The same name matching runs in reverse, so a crane state with no bridge constant of that
        // name throws before fromBridgeState runs.
        return fromBridgeState(OverheadCraneBridgeState.valueOf(state.name()));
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

    @Override
    public boolean isSuspendableState() {
        // True only for the eight activity states from IDLE_WAITING to UNLOADING. The role and
        // cycle states fail the category test, and the three downtime states are excluded by name.
        return categoryIndex == 0 && this != DT_CUSTOM && this != DT_FAILURE && this != DT_MAINTENANCE;
    }

    @Override
    public boolean isFail() {
        return this == DT_FAILURE;
    }

    @Override
    public Object category() {
        return categoryIndex;
    }

    @Override
    public StatisticManager.UsageState toUtilizationType() {
        // Only IDLE_WAITING counts as free. Downtime, role and cycle states fall through the
        // switch and return null.
        switch (this) {
            case IDLE_WAITING:
                return StatisticManager.UsageState.FREE;
            case IDLE_MOVING:
            case WAITING:
            case MOVING_UNLOADED:
            case MOVING_HOME:
            case MOVING_LOADED:
            case LOADING:
            case UNLOADING:
                return StatisticManager.UsageState.BUSY;
        }
        return null;
    }
}
