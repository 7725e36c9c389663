/*
 * Runs downtime for transporter agents: it queues downtime tasks on the transporter's extension
 * and resolves where a transporter should go while down. Each of the four resolvers turns one kind
 * of destination taken from the Downtime (an agent, an attractor, XYZ coordinates or a network
 * node) into an ILocation, reporting through downtime.error when the destination is missing or not
 * placed. The inner ReleaseLevelEvent queues itself when constructed, then refreshes the free
 * space of the transporter's level and clears the outer handler's pendingReleaseEvent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.ResourceUnitCustomTask;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.ScheduledTaskQueue_xjal;

import java.io.Serializable;

class DowntimeTaskHandler extends ResourceUnitTaskHandler<Agent> implements Serializable {

   /**
    * Holds the outstanding ReleaseLevelEvent, if any; the event resets it to null when it runs, so
    * a non-null value means a level refresh is still queued.
    */
   ReleaseLevelEvent pendingReleaseEvent = null;
   private static final long serialVersionUID = 1L;

   public DowntimeTaskHandler(Agent agent, Downtime<Agent> downtime, ScheduledTaskQueue_xjal queue, String id) {
      super(agent, downtime, queue, id);
   }

   public void addDowntimeTask(double duration, Runnable runnable) {
      // The task wraps the given runnable for the given duration; postExecute is overridden to do
      // nothing when the task ends, interrupted or not.
      ResourceUnitCustomTask task = new ResourceUnitCustomTask(descriptor, (Agent) unit, duration, runnable) {
         @Override
         public void postExecute(boolean interrupted) {
         }
      };
      TransporterExtension extension = (TransporterExtension) ((Agent) unit).ext(TransporterExtension.class);
      // A task that cannot preempt waits behind current work; if the transporter still has room
      // (e.g. capacity 4 with 2 transported and 1 assigned) and the fleet starts delivery only on
      // full load, a deadlock warning naming this downtime and the unit is raised.
      if (!task.mayPreempt()) {
         if (extension.getResourceCapacity() > extension.nTransportedAgents() + extension.getAssignedAgents().size()
               && extension.getFleet().deliveryStartPolicy == TransporterFleet.DeliveryStartPolicy.FULL_LOAD) {
            extension.getFleet().warning(MaterialHandlingMessages.WarningMessage.TRANSPORTER_POTENTIAL_DEADLOCK_ON_DOWNTIME.getLocalizedText(), descriptor.getName(),
                  unit);
         }
      }
      // The warning above does not stop the task from being queued on the transporter extension.
      extension.addTask(task);
   }

   /**
    * The destination agent must be placed in a space, and also in a level when the transporter
    * uses free-space navigation.
    */
   ILocation entityLocation(Downtime downtime, Agent unit) {
      Agent destination = downtime.downtimeDestinationEntity(unit);
      // Check that the destination entity is located in space
      if (destination.getSpace() == null) {
         downtime.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getFormattedText(destination));
      }
      // Check that if the transporter uses free-space navigation, the destination is located in level
      if (TransporterExtension.ext(unit).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
         if (destination.getLevel() == null) {
            downtime.error(MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getFormattedText(destination));
         }
      }
      return MarkupUtils.getLocation(destination);
   }

   ILocation attractorLocation(Downtime downtime, Agent unit) {
      Attractor attractor = downtime.downtimeDestinationAttractor(unit);
      if (attractor == null) {
         downtime.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("downtimeDestinationAttractor"));
      }
      return new LocationAttractor(attractor);
   }

   /**
    * Coordinates are read per unit, so each transporter can get its own point; path-guided
    * transporters place it on their network, all others on their level.
    */
   ILocation xyzLocation(Downtime downtime, Agent unit) {
      double x = downtime.downtimeDestinationX(unit);
      double y = downtime.downtimeDestinationY(unit);
      double z = downtime.downtimeDestinationZ(unit);
      Point point = new Point(x, y, z);
      TransporterExtension extension = TransporterExtension.ext(unit);
      // Choose location type depending on navigation type of transporter
      if (extension.getNavigationType() == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
         return new LocationXYZ(unit.getNetwork(), point);
      }
      return new LocationXYZ(unit.getLevel(), point);
   }

   ILocation nodeLocation(Downtime downtime, Agent unit) {
      Node node = downtime.downtimeDestinationNode(unit);
      if (node == null) {
         downtime.error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("downtimeDestinationNode"));
      }
      final Position position = MarkupUtils.getNodePosition(node, null);
      return new LocationNode(node, position);
   }

   /**
    * Event scheduled with zero delay that updates the free space of the transporter's level.
    */
   class ReleaseLevelEvent extends EventExecutor.Event {

      TransporterExtension extension;

      ReleaseLevelEvent(TransporterExtension extension) {
         this.extension = extension;
         // Scheduling happens in the constructor, so creating the event is enough to queue it,
         // with zero delay.
         extension.getFleet().getSettings().getEventExecutor().scheduleEvent(0, this);
      }

      @Override
      void run() {
         extension.getFleet().getSettings().getLevelSystem(extension.getLevel()).updateFreeSpace();
         // Clearing the outer reference marks the refresh as done, so a later release can create a
         // new event.
         pendingReleaseEvent = null;
      }
   }
}
