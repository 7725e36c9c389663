/*
 * Runs one downtime (failure, maintenance or custom) for a transporter as a resource-unit task.
 * onStart cancels any manual move, queues a free-space navigation reset when needed, and sets the
 * transporter's downtime state. sendToToDowntimeDestEnterBlock records a move to the resolved
 * destination in the fleet and passes the unit to the fleet's moveToDowntimeDest block. finish
 * only warns while that move is still recorded, and onTerminate cancels it. The destination comes
 * from the handler's location methods and is snapped to the network for path-guided transporters.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Network;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.DowntimeDescriptor;
import com.miremex.libraries.processmodeling.ResourceUnitCustomTask;

@SuppressWarnings("serial")
class TransporterDowntimeTask extends ResourceUnitCustomTask {
    final TransporterDowntimeHandler handler;

    TransporterDowntimeTask(TransporterDowntimeHandler handler, DowntimeDescriptor<Agent> descriptor, Agent unit, double duration, Runnable onEndCallback) {
        super(descriptor, unit, duration, onEndCallback);
        this.handler = handler;
    }

    @Override
    public void onStart() {
        TransporterExtension ext = TransporterExtension.ext(unit);
        ext.getFleet().cancelManualMove(unit);
        // Stays IDLE for any activity type outside the three listed cases.
        TransporterState state = TransporterState.IDLE;
        switch (taskDescriptor().activityType) {
            case ACTIVITY_CUSTOM:
                state = TransporterState.CUSTOM_DOWNTIME;
                break;
            case ACTIVITY_FAILURE:
                state = TransporterState.FAILED;
                break;
            case ACTIVITY_MAINTENANCE:
                state = TransporterState.MAINTENANCE;
                break;
        }
        // At most one reset is queued per handler; a downtime that starts while a reset is pending
        // relies on that one.
        if (ext.getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION
                && handler.pendingResetEvent == null) {
            handler.pendingResetEvent = handler.new NavigationResetEvent(ext);
        }
        super.onStart();
        // Set after super.onStart, so the base start runs while the transporter still shows its
        // previous state.
        ext.setState(state);
    }

    @Override
    public void finish() {
        TransporterExtension ext = TransporterExtension.ext(unit);
        // While the unit still has an entry in downtimeMoves, only the warning is logged, and
        // neither the base finish nor the switch to IDLE happens.
        if (ext.getFleet().downtimeMoves.get(unit) != null) {
            // the transporter is still on its way to the downtime destination
            taskDescriptor().warning(
                    MaterialHandlingMessages.WarningMessage.STOP_TASK_IGNORED.getLocalizedText(),
                    taskDescriptor().getName(), unit.getName());
        } else {
            super.finish();
            // IDLE is set after the base finish, so the transporter leaves its downtime state only
            // once the task has ended.
            ext.setState(TransporterState.IDLE);
        }
    }

    public void sendToToDowntimeDestEnterBlock() {
        TransporterState maintenanceState = TransporterState.IDLE;
        switch (taskDescriptor().activityType) {
            case ACTIVITY_CUSTOM:
                maintenanceState = TransporterState.CUSTOM_DOWNTIME;
                break;
            case ACTIVITY_FAILURE:
                maintenanceState = TransporterState.FAILED;
                break;
            case ACTIVITY_MAINTENANCE:
                maintenanceState = TransporterState.MAINTENANCE;
                break;
            default:
                // Unlike onStart, an unlisted activity type throws here instead of falling back to
                // IDLE.
                throw new RuntimeException("Internal error. Incorrect maintenance state");
        }
        TransporterExtension.ext(unit).setState(maintenanceState);
        TransporterFleet fleet = TransporterExtension.ext(unit).getFleet();
        // The move is recorded before the unit enters the block, so from the hand-over on, finish
        // sees it as pending and onTerminate can cancel it.
        fleet.downtimeMoves.put(
                unit,
                fleet.new MoveInfo(unit, resolveDestination()));
        fleet.moveToDowntimeDest.take(unit);
    }

    @Override
    public void onTerminate() {
        TransporterFleet fleet = TransporterExtension.ext(unit).getFleet();
        // Cancels only when a move is recorded, so terminating a downtime that never sent the
        // transporter out skips cancelDowntimeMove.
        if (fleet.downtimeMoves.containsKey(unit)) {
            fleet.cancelDowntimeMove(unit);
        }
        super.onTerminate();
    }

    private ILocation resolveDestination() {
        Downtime dt = taskDescriptor();
        ILocation result;
        // Returns early, so the destination type is ignored and the network snapping below is
        // skipped.
        if (dt.moveBeforeDowntime == Downtime.MBD_RETURN_HOME) {
            // the home location is used as is
            return TransporterExtension.ext(unit).getNodeOccupancy().getNode();
        } else {
            // Each destination type uses the matching handler method, which reports missing
            // parameters through the descriptor.
            switch (dt.downtimeDestinationType) {
                case DEST_NODE:
                    result = handler.nodeLocation(dt, unit);
                    break;
                case DEST_ATTRACTOR:
                    result = handler.attractorLocation(dt, unit);
                    break;
                case DEST_AGENT:
                    result = handler.entityLocation(dt, unit);
                    break;
                case DEST_XYZ:
                    result = handler.xyzLocation(dt, unit);
                    break;
                default:
                    throw dt.error("Internal error: cannot determine downtime destination");
            }
        }

        if (TransporterExtension.ext(unit).getNavigationType()
                == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
            // for network-guided transporters, the location is converted to a location on the network
            result = MarkupUtils.snapToNetwork((Network)unit.getNetwork(), result);
        }
        return result;
    }
}
