/*
 * Turns a Downtime descriptor into a custom task on a transporter and drives that task's life
 * cycle. When the task starts, the fleet is prepared for the downtime, any multi-load timeout is
 * cancelled and the transporter takes a state that matches the downtime activity. In free space
 * navigation a reset job for the level data is also scheduled. To send the unit to its downtime
 * destination, a DowntimeMove is recorded in fleet.downtimeMoves and the unit is handed to the
 * fleet's moveToDowntimeDest block; finish is refused while that entry exists. The destination is
 * resolved from the descriptor's destination type and is snapped to the network in path-guided
 * mode.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.ResourceUnitCustomTask;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.ScheduledTaskQueue_xjal;

import java.io.Serializable;

/**
 * Handler for <code>Downtime</code> for instances of TransporterExtension
 */
class TransporterDowntimeHandler extends ResourceUnitTaskHandler<Agent>
  implements Serializable {
  
  /**
   * Pending reset job, scheduled when a downtime starts in free space navigation
   */
  DowntimeResetExecutor resetExecutor = null;
  
  /**
   * Resets the level data of the fleet settings and clears the pending job
   */
  class DowntimeResetExecutor extends EventExecutor.Job {
      
    /**
     * Transporter whose fleet settings and level supply the level data that execute resets.
     */
    TransporterExtension extension = null;
    
    /**
     * Scheduling with delay 0 from the constructor runs the reset on the fleet's event executor
     * instead of inside onStart.
     */
    DowntimeResetExecutor(TransporterExtension extension) {
      this.extension = extension;
      extension.getFleet().getSettings().getEventExecutor().schedule(0, this);
    }
    
    /**
     * Clearing resetExecutor after the reset lets a later downtime schedule a new job.
     */
    @Override
    void execute() {       
      extension.getFleet().getSettings().getLevelData(extension.getLevel()).reset();
      resetExecutor = null;
    }        
  }
  
  private static final long serialVersionUID = 1L;

  public TransporterDowntimeHandler(Agent unit, Downtime<Agent> descriptor, ScheduledTaskQueue_xjal scheduleQueue, String id)
  {
    super(unit, descriptor, scheduleQueue, id);
  }

  public void addDowntimeTask(double moveDistance, Runnable stopAtMoveDestAction)
  {
    ResourceUnitCustomTask downtimeTask = new ResourceUnitCustomTask(descriptor, unit, moveDistance, stopAtMoveDestAction) {

      @Override
      public void onStart()
      {
        TransporterExtension ext = TransporterExtension.ext(unit);
        ext.getFleet().prepareForDowntime(unit);
        ext.getFleet().cancelMultiLoadTransporterTimeout(unit);

        // Stays IDLE if the activity type matches none of the three cases, whereas
        // sendToToDowntimeDestEnterBlock throws in that case.
        TransporterState downtimeState = TransporterState.IDLE;
        switch (((Downtime)descriptor).activityType)
        {
          case ACTIVITY_MAINTENANCE:
            downtimeState = TransporterState.MAINTENANCE;
            break;
          case ACTIVITY_FAILURE:
            downtimeState = TransporterState.FAILED;
            break;
          case ACTIVITY_CUSTOM:
            downtimeState = TransporterState.CUSTOM_DOWNTIME;
            break;
        }

        // At most one reset job is pending at a time, so downtimes that start before the job runs
        // share a single reset.
        if (ext.getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION && resetExecutor == null) {
          resetExecutor = new DowntimeResetExecutor(ext);
        }
        
        super.onStart();

        ext.setState(downtimeState);
      }

      @Override
      public void finish()
      {
        TransporterExtension ext = TransporterExtension.ext(unit);
        // An entry in downtimeMoves means the unit is still travelling to its downtime
        // destination, so the stop is ignored with a warning and the task keeps running.
        if ( ext.getFleet().downtimeMoves.get(unit) != null) {
          ((Downtime)descriptor).warning(MaterialHandlingMessages.TransporterMessage.STOP_TASK_IGNORED.getText(), descriptor.getName(), unit.getName());
          return;
        }

        // Only after the base finish completes is the transporter returned to IDLE.
        super.finish();
        ext.setState(TransporterState.IDLE);
      }

      // Puts the DowntimeMove into the map before take, so the entry exists when the block
      // receives the unit and finish can see that a move is pending.
      public void sendToToDowntimeDestEnterBlock() 
      {
        TransporterState downtimeState = TransporterState.IDLE;
        switch (((Downtime)descriptor).activityType)
        {
          case ACTIVITY_MAINTENANCE:
            downtimeState = TransporterState.MAINTENANCE;
            break;
          case ACTIVITY_FAILURE:
            downtimeState = TransporterState.FAILED;
            break;
          case ACTIVITY_CUSTOM:
            downtimeState = TransporterState.CUSTOM_DOWNTIME;
            break;
          default:
            throw new RuntimeException("Internal error. Incorrect maintenance state");
        }

        TransporterExtension extension = TransporterExtension.ext(unit);
        extension.setState(downtimeState);
        TransporterFleet fleet = TransporterExtension.ext(unit).getFleet();
        fleet.downtimeMoves.put(unit, fleet.new DowntimeMove(unit, getDowntimeLocation()));
        fleet.moveToDowntimeDest.take(unit);
      }

      @Override
      public void onTerminate()
      {
        // abort the move to the downtime destination only while this task is still the current one
        var extension = TransporterExtension.ext(unit);
        if (extension.currentTask() == this) {
          extension.getFleet().cancelDowntimeMove(unit);
        }
        super.onTerminate();
      }
      
      private ILocation getDowntimeLocation()
      {
        Downtime downtime = (Downtime)descriptor;
        // Returning home overrides the destination type and uses the home location as given.
        if (downtime.moveBeforeDowntime == Downtime.MBD_RETURN_HOME)
        {
          return TransporterExtension.ext(unit).getHome().getLocation();
        }
        ILocation loc;
        switch (downtime.downtimeDestinationType) {
          case DEST_NODE:
            loc = getNodeDestination(downtime, unit);
            break;
          case DEST_ATTRACTOR:
            loc = getAttractorDestination(downtime, unit);
            break;
          case DEST_AGENT:
            loc = getFreeSpaceDestination(downtime, unit);
            break;
          case DEST_XYZ:
            loc = getXyzDestination(downtime, unit);
            break;
          default:
            throw downtime.error("Internal error: cannot determine downtime destination");
        }
        // This snap applies only to the four destination types; a home location is returned
        // earlier and is not snapped.
        if (TransporterExtension.ext(unit).getNavigationType() ==
          TransporterNavigationType.PATH_GUIDED_NAVIGATION) // in path-guided navigation mode all destinations snap to network
        {
          loc = MarkupUtils.findNearestLocation((Network)unit.getNetwork(), loc);
        }
        return loc;
      }      
    };

    TransporterExtension ext = (TransporterExtension)unit.ext(TransporterExtension.class);
    // Warns when a non-preempting downtime waits on a FULL_LOAD fleet while the transporter still
    // has room. For example, capacity 3 with 1 agent carried and 1 assigned gives 3 > 2, so the
    // warning is issued.
    if (!downtimeTask.mayPreempt() && ext.getResourceCapacity() > ext.nTransportedAgents() + ext.getAssignedAgents().size()
        && ext.getFleet().deliveryStartPolicy == TransporterFleet.DeliveryStartPolicy.FULL_LOAD )
    {
      ext.getFleet().warning(MaterialHandlingMessages.TransporterMessage.TRANSPORTER_POTENTIAL_DEADLOCK_ON_DOWNTIME.getText(), descriptor.getName(), unit);
    }
    ext.addTask(downtimeTask);
  }

   /**
    * Checks that the destination agent is placed in a space and, in free space navigation, also on
    * a level, reporting through downtime.error otherwise; the result is the agent's markup
    * location.
    */
   ILocation getFreeSpaceDestination(Downtime downtime, Agent movingAgent) {
    Agent destAgent = downtime.downtimeDestinationEntity(movingAgent);
    if (destAgent.getSpace() == null) {
      downtime.error(MaterialHandlingMessages.ErrorMessages.AGENT_SHOULD_BE_LOCATED_IN_SPACE.format(destAgent));
    }
    if (TransporterExtension.ext(movingAgent).getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION &&
      destAgent.getLevel() == null) {
      downtime.error(MaterialHandlingMessages.ErrorMessages.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.format(destAgent));
    }
    return MarkupUtils.locationOf(destAgent);
  }

   /**
    * Wraps the attractor chosen by the descriptor for this agent, reporting an error when no
    * attractor is specified.
    */
   ILocation getAttractorDestination(Downtime downtime, Agent movingAgent) {
    Attractor attractor = downtime.downtimeDestinationAttractor(movingAgent);
    if (attractor == null) {
      downtime.error(MaterialHandlingMessages.ErrorMessages.PARAMETER_IS_NOT_SPECIFIED.format("downtimeDestinationAttractor"));
    }
    return new LocationAttractor(attractor);
  }

   /**
    * In path-guided mode the point is bound to the agent's network; in free space mode it is bound
    * to the agent's level.
    */
   ILocation getXyzDestination(Downtime downtime, Agent movingAgent) {
    double x = downtime.downtimeDestinationX(movingAgent);
    double y = downtime.downtimeDestinationY(movingAgent);
    double z = downtime.downtimeDestinationZ(movingAgent);
    Point gt = new Point(x, y, z);
    if (TransporterExtension.ext(movingAgent).getNavigationType() ==
      TransporterNavigationType.PATH_GUIDED_NAVIGATION) { // in path-guided mode destination point should belong to network.
      return new LocationXYZ(movingAgent.getNetwork(), gt);
    }
    return new LocationXYZ(movingAgent.getLevel(), gt);
  }

   /**
    * Picks a position on the descriptor's node for this agent, reporting an error when no node is
    * specified.
    */
   ILocation getNodeDestination(Downtime downtime, Agent movingAgent) {
    Node node = downtime.downtimeDestinationNode(movingAgent);
    if (node == null) {
      downtime.error(MaterialHandlingMessages.ErrorMessages.PARAMETER_IS_NOT_SPECIFIED.format("downtimeDestinationNode"));
    }
    Position position = MarkupUtils.pickPositionOnNode(node, null);
    return new LocationNode(node, position);
  }

}
