/*
 * Pairs a downtime descriptor with the resource usage state its time counts as, handing both to
 * the statistic manager through the SmartStateInfoProvider getters. Both values are fixed at
 * construction and returned unchanged; the class itself allows either to be null.
 */
package com.miremex.libraries.material_handling;

import com.miremex.libraries.processmodeling.DowntimeDescriptor;
import com.miremex.libraries.processmodeling.ResourceUsageState;
import com.miremex.libraries.processmodeling.StatisticManager;

/**
 * What a material handling unit (a stacker crane) is doing while its state statistics run: the
 * downtime it serves, if any, and how that time counts in the unit's usage.
 */
class MHLMaintenanceTask implements StatisticManager.SmartStateInfoProvider {
    private static final long serialVersionUID = 1L;

    private final DowntimeDescriptor downtime;
    private final ResourceUsageState usageState;

    /**
     * Either argument is stored as given, null included.
     */
    MHLMaintenanceTask(DowntimeDescriptor downtime, ResourceUsageState usageState) {
        this.downtime = downtime;
        this.usageState = usageState;
    }

    @Override
    public DowntimeDescriptor getDowntimeDescriptor() {
        return downtime;
    }

    @Override
    public ResourceUsageState getResourceUsageState() {
        return usageState;
    }
}
