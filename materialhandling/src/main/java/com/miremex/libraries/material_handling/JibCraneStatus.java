/*
 * Lists jib crane statuses for statistics collection and maps each one to the engine's
 * JibCraneState and to a busy or free usage type. The ten working, waiting and downtime statuses
 * have cycle category 0, while IN_CYCLE and OUT_OF_CYCLE have category 1. The downtime,
 * suspendable and failure checks are derived from the enum constant and its category.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.JibCraneState;
import com.miremex.libraries.processmodeling.StatisticManager;

/*package*/ enum JibCraneStatus implements StatisticManager.SmartState {

    IDLE_WAITING(0),
    WAITING(0),
    MOVING_UNLOADED(0),
    MOVING_HOME(0),
    MOVING_LOADED(0),
    LOADING(0),
    UNLOADING(0),
    DT_FAILURE(0),
    DT_MAINTENANCE(0),
    DT_CUSTOM(0),
    IN_CYCLE(1),
    OUT_OF_CYCLE(1);

    private int cycleCategory;
    private JibCraneStatus(int cyclicCategory){
        this.cycleCategory = cyclicCategory;
    }

    /**
     * IN_CYCLE and OUT_OF_CYCLE have no matching case, so they reach the default branch and throw.
     */
    public JibCraneState toJibCraneState(){
        JibCraneState result;
        switch(this) {
            case IDLE_WAITING:
                result = JibCraneState.IDLE;
                break;
            case WAITING:
                result = JibCraneState.WAITING;
                break;
            case MOVING_UNLOADED:
                result = JibCraneState.MOVING_UNLOADED;
                break;
            case MOVING_HOME:
                result = JibCraneState.MOVING_HOME;
                break;
            case MOVING_LOADED:
                result = JibCraneState.MOVING_LOADED;
                break;
            case LOADING:
                result = JibCraneState.LOADING;
                break;
            case UNLOADING:
                result = JibCraneState.UNLOADING;
                break;
            case DT_FAILURE:
                result = JibCraneState.FAILED;
                break;
            case DT_MAINTENANCE:
                result = JibCraneState.MAINTENANCE;
                break;
            case DT_CUSTOM:
                result = JibCraneState.CUSTOM_DOWNTIME;
                break;
            default:
                throw new RuntimeException("Internal error: wrong crane state");
        }

        return result;
    }

    @Override
    public boolean isDowntimeState(){
        // Only the three DT_ statuses count as downtime.
        switch(this) {
            case DT_FAILURE:
            case DT_MAINTENANCE:
            case DT_CUSTOM:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isSuspendableState(){
        // True for the seven category-0 statuses that are not downtime: idle, waiting, the three
        // moving statuses, loading and unloading.
        if((cycleCategory == 0) &&
           (this != JibCraneStatus.DT_CUSTOM) &&
           (this != JibCraneStatus.DT_FAILURE) &&
           (this != DT_MAINTENANCE))
            return true;

        return false;
    }

    @Override
    public boolean isFail() {
        if (this == JibCraneStatus.DT_FAILURE)
            return true;
        return false;
    }

    @Override
    public Object category(){
        // Returns the boxed int, 0 or 1, set by the constructor.
        return cycleCategory;
    }

	@Override
	public StatisticManager.UsageState toUtilizationType()
	{
		// Downtime statuses and the two cycle statuses match no case and return null.
		StatisticManager.UsageState usageState = null;
		switch (this)
		{
			case LOADING:
			case UNLOADING:
			case MOVING_UNLOADED:
			case MOVING_HOME:
			case MOVING_LOADED:
			case WAITING:
				usageState = StatisticManager.UsageState.BUSY;
				break;
			case IDLE_WAITING:
				usageState = StatisticManager.UsageState.FREE;
				break;
		}
		return usageState;
	}
}
