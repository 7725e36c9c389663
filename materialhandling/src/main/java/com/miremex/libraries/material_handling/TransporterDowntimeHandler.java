/*
 * Turns a downtime descriptor into work for one transporter. addDowntimeTask queues a
 * TransporterDowntimeTask on the transporter's extension, and the task later calls the location
 * methods here to resolve its destination. Each location method reads one kind of destination from
 * the descriptor (an agent, an attractor, an x-y-z point or a network node), wraps it as an
 * ILocation, and reports through descriptor.error when a needed value is missing. The handler also
 * holds the pending NavigationResetEvent: the task creates one only while none is pending, and the
 * event clears the field when it runs.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.EventScheduler;

import java.io.Serializable;

class TransporterDowntimeHandler extends ResourceUnitTaskHandler<Agent> implements Serializable {
    /**
     * Scheduled reset of the free space navigation on the transporter's level,
     * or null if no reset is pending.
     */
    NavigationResetEvent pendingResetEvent = null;
    private static final long serialVersionUID = 1L;

    public TransporterDowntimeHandler(Agent unit, Downtime<Agent> descriptor, EventScheduler queue, String taskNameProperty) {
        super(unit, descriptor, queue, taskNameProperty);
    }

    public void addDowntimeTask(double downtimeDuration, Runnable onEndCallback) {
        // The task receives this handler so it can reach the destination methods and the
        // pendingResetEvent field.
        TransporterDowntimeTask task = new TransporterDowntimeTask(this, descriptor, unit, downtimeDuration, onEndCallback);
        TransporterExtension ext = unit.ext(TransporterExtension.class);
        ext.addTask(task);
    }

    ILocation entityLocation(Downtime descriptor, final Agent entity) {
        final Agent target = descriptor.downtimeDestinationEntity(entity);
        if (target.getSpace() == null) {
            descriptor.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getFormattedText(target));
        }
        // Free-space navigation needs the target on a level, not only in a space; path-guided
        // transporters skip this check.
        if (TransporterExtension.ext(entity).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION
                && target.getLevel() == null) {
            descriptor.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getFormattedText(target));
        }
        return MarkupUtils.getAgentLocation(target);
    }

    ILocation attractorLocation(Downtime descriptor, final Agent entity) {
        Attractor attr = descriptor.downtimeDestinationAttractor(entity);
        if (attr == null) {
            descriptor.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("downtimeDestinationAttractor"));
        }
        return new LocationAttractor(attr);
    }

    ILocation xyzLocation(Downtime descriptor, final Agent entity) {
        double x = descriptor.downtimeDestinationX(entity);
        double y = descriptor.downtimeDestinationY(entity);
        double z = descriptor.downtimeDestinationZ(entity);
        Point p = new Point(x, y, z);
        // The same point is bound to the transporter's network when path-guided and to its level
        // otherwise, matching the frame each navigation type moves in.
        if (TransporterExtension.ext(entity).getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
            return new LocationXYZ(entity.getNetwork(), p);
        } else {
            return new LocationXYZ(entity.getLevel(), p);
        }
    }

    ILocation nodeLocation(Downtime descriptor, final Agent entity) {
        Node node = descriptor.downtimeDestinationNode(entity);
        if (node == null) {
            descriptor.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("downtimeDestinationNode"));
        }
        Position posOnNetwork = MarkupUtils.choosePosition(node, null);
        return new LocationNode(node, posOnNetwork);
    }

    /**
     * Inner class so that run can clear the enclosing handler's pendingResetEvent. The constructor
     * schedules the event at once on the fleet's event executor with 0 as the time argument, so
     * creating one is enough to queue the reset.
     */
    class NavigationResetEvent extends EventExecutor.Event {
        TransporterExtension extension;

        NavigationResetEvent(TransporterExtension extension) {
            this.extension = extension;
            extension.getFleet().getSettings().getEventExecutor().scheduleEvent(0, this);
        }

        @Override
       void run() {
           // Updates the free-space movement of the level the transporter is on when the event fires.
            extension.getFleet().getSettings().getLevelSystem(extension.getLevel()).updateFreeSpace();
            // Cleared after the update, so a downtime that starts later can queue a fresh reset,
            // while one that starts before this runs reuses the pending event.
            pendingResetEvent = null;
        }
    }
}
