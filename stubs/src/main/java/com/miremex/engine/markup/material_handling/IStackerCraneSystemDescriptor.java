// Stand-in for the simulation engine (host): the library's descriptor of a stacker crane system,
// which the markup asks for the cranes' speeds and state and tells what the cranes do.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageResourceManagementUnitState;

public interface IStackerCraneSystemDescriptor<T extends Agent> {
    void setMarkup(AbstractMarkup markup);

    /** Speeds in m/s. */
    double getTravelSpeed(T agent, boolean loaded);

    double getLiftSpeed(T agent, boolean loaded);

    double getTransferSpeed(T agent);

    double getStatisticsStartTime();

    void onNewSRMUnit(StorageResourceManagementUnit unit);

    void onUnitStateChanged(StorageResourceManagementUnit unit, StorageResourceManagementUnitState state);

    boolean isLoaded(StackerCrane crane);

    Agent getServicedAgent(StackerCrane crane);

    Position getAbsoluteHookPosition(StackerCrane crane);
}
