/*
 * Builds a table of English message patterns keyed by the getKey() values of the message enums and
 * serves them through a ListResourceBundle subclass. When the class is initialized, a static block
 * asks ResourceBundle.getBundle for the bundle chain under this class's name and stores the result
 * in one shared static field. If that call throws an Exception, the block substitutes an anonymous
 * bundle that answers every key with the key in angle brackets. The package reaches the messages
 * through lookup, and lookupFormatted adds String.format substitution on top of it. Both are
 * static and read the shared field, so calling either one triggers class initialization and the
 * field is set before any lookup runs.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Holds the default English text of the Material Handling library's error and warning messages.
 * Each message is keyed by the getKey() of ErrorMessages, GeneralErrorMessages or
 * TransporterMessage. The class plays two roles. An instance is the class-based bundle that
 * ResourceBundle.getBundle finds under this class's name. The static part resolves that bundle
 * once and exposes lookup helpers to the rest of the package.
 */
@MireMexInternalAPI
public class MHLResourceBundle extends ListResourceBundle {

  /**
   * Each row is a {key, value} pair. Keys come from the getKey() of the message enums. Values are
   * String.format patterns, not MessageFormat patterns, so braces and apostrophes are printed
   * literally and a literal percent sign would have to be written as "%%". The number, order and
   * conversion of placeholders must match the arguments passed to lookupFormatted. A %d row needs
   * an integral argument, or String.format throws IllegalFormatConversionException.
   * ListResourceBundle copies these rows into a map on first lookup and throws
   * NullPointerException for a null key or value. When a key appears in more than one row, the
   * later row's value is the one kept. The two general errors (licence and time limit) have no
   * row in this copy, so their lookup throws MissingResourceException.
   */
  private Object[][] messages = {
      {MaterialHandlingMessages.ErrorMessage.IMPOSSIBLE_TO_CALCULATE_DOWNTIME_METRIC_FOR_BLOCK.getKey(), "Impossible to calculate MTTR, MTBF metrics based on %s block for equipment %s: only Downtime blocks of type \"Failure/Repair\" are used to calculate MTTR, MTBF metrics."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_HAS_NO_RESOURCE.getKey(), "Cannot suspend agent [%s] without a resource."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_HAS_NO_RESOURCE.getKey(), "Cannot resume agent [%s] without a resource."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SUSPEND_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getKey(), "Cannot suspend agent [%s] that uses already seized resource."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RESUME_AGENT_WITH_ALREADY_SEIZED_RESOURCE.getKey(), "Cannot resume agent [%s] that uses already seized resource."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_RECALCULATE_RESOURCE_CHOICE_CONDITION_NO_RESOURCE.getKey(), "Cannot recalculate resource choice conditions because the agent moves independently."},
      {MaterialHandlingMessages.ErrorMessage.PRIORITY_RECALCULATION_AVAILBLE_ONLY_FOR_PML_RESOURCE.getKey(), "Priority recalculation is only possible if agent is moved by PML resource."},
      {MaterialHandlingMessages.ErrorMessage.CELL_IS_NOT_ACCESSIBLE_REMOVE.getKey(), "Cannot reach cell [%s] to remove agent [%s] from storage."},
      {MaterialHandlingMessages.ErrorMessage.NO_AVAILABLE_CELLS_IN_RANGE.getKey(), "No available cells in [%s]."},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getKey(), "Cannot remove agent '%s' being delivered."},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_REMOVE_AGENT_NOT_IN_STORAGE.getKey(), "Exception during retrieval: agent [%s] does not belong to any storage."},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_STORE_AGENT_NO_NETWORK.getKey(), "Failed to store agent %s in storage %s. No network to approach bay %s in rack %s."},
      {MaterialHandlingMessages.ErrorMessage.FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.getKey(), "Failed to retrieve agent %s in storage %s. No network to approach bay %s in rack %s."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_STORE_AGENT_WITH_RESERVATION_DUE_TO_SLOTTING_POLICY.getKey(), "Agent <%s> can't be stored in the reserved range <%s> because of the slotting policy of block <%s>. Consider using Specific slot policy in this block. (You should select the slot according to the reservation.)"},

      {MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getKey(), "Argument %s is null."},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getKey(), "Parameter %s is not specified (null/empty)."},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getKey(), "Parameter '%s' must be greater than %s!"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getKey(), "Parameter '%s' can not be changed dynamically!"},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_SHOULD_BE_IN_RANGE.getKey(), "Parameter '%s' should be in the range [%s, %s]!"},

      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_CONVEYOR.getKey(), "Agent is not in the conveyor."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_MOVE_BY_TRANSPORTER.getKey(), "Agent '%s' is not in MoveByTransporter block."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_TRANSPORTER_NETWORK.getKey(), "Agent is not in the Transporter network."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_TRANSPORTER.getKey(), "The agent '%s' already seized transporter. You can seize only one transporter for the agent."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_TRANSPORTER.getKey(), "The agent '%s' does not have seized transporter."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_LENGTH_MUST_BE_LESS_CONVEYOR_CELL_SIZE.getKey(), "Agent '%s' cannot enter the conveyor '%s'. The agent's length must be less than the conveyor's cell size."},
      {MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getKey(), "Path not found\n- from %s\n- to %s"},
      {MaterialHandlingMessages.ErrorMessage.TARGET_LOCATION_INSIDE_STATION.getKey(), "Sorry, you can not specify target location inside conveyor station."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getKey(), "Path not found from %s to %s."},

      {MaterialHandlingMessages.ErrorMessage.INCORRECT_ROUTE.getKey(), "Incorrect route."},

      {MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getKey(), "Unsupported %s."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_FIND_FREE_HOME_LOCATION.getKey(), "Can't find a free home location for transporter."},
      {MaterialHandlingMessages.ErrorMessage.COLLISION_DETECTED.getKey(), "Collision detected {node=%s, transporterId=%s}."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_CONVEY_BLOCK.getKey(), "Agent should be located in convey block."},

      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_ACCESSIBLE.getKey(), "The agent %s is not accessible by crane {position=%s}."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_AND_CRANE_HAVE_DIFFERENT_SPACES.getKey(), "The agent %s and the crane %s have different spaces."},
      {MaterialHandlingMessages.ErrorMessage.DESTINATION_IS_NOT_ACCESSIBLE.getKey(), "Destination for the agent %s is not accessible by the crane %s {destination=%s}."},
      {MaterialHandlingMessages.ErrorMessage.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL.getKey(), "The space of the agent [%s] to which the crane [%s] moves cannot be null.\u00A0Check the location of arrival in the Source block and other preceding PML blocks of the flowchart."},

      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_SPACE.getKey(), "Agent '%s' should be located in space."},
      {MaterialHandlingMessages.ErrorMessage.OVERHEAD_CRANE_INVALID_DIMENSIONS.getKey(), "Overhead crane %s has invalid combination of parameters: safetyGap, numberOfBridges, bridgeWidth, runwayLength."},
      {MaterialHandlingMessages.ErrorMessage.OVERHEAD_BRIDGE_INVALID_PARKING_POSITION.getKey(), "Overhead crane's bridge %s cannot reach specified position due to crane parameters: safetyGap, numberOfBridges, bridgeWidth, runwayLength."},
      {MaterialHandlingMessages.ErrorMessage.BRIDGES_CANNOT_REACH_BOTH_LOCATIONS.getKey(), "Bridges of crane %s cannot reach both the location where agent  %s waits and the target destination %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANES_CANNOT_REACH_BOTH_LOCATIONS.getKey(), "The stacker cranes of the system %s cannot reach both the location where the agent %s is waiting and the target destination %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_IS_NOT_FOUND_IN_STACKER_CRANE_SYSTEM.getKey(), "The stacker crane %s is not found in the stacker crane system %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_INPUT_STATION_IS_NOT_FOUND.getKey(), "The valid input station is not found for the stacker crane %s of the stacker crane system %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_OUTPUT_STATION_IS_NOT_FOUND.getKey(), "The valid output station is not found for the stacker crane %s of the stacker crane system %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_MANUAL_MOVEMENT_INFEASIBLE_TARGETS.getKey(), "StackerCraneSystem: manual movement error. Incompatible targets. %s conflicts with %s."},

      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_STORING.getKey(), "Storing Error: Stacker Crane System [%s] could not find a matching crane for agent %s at position %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_STORING.getKey(), "Storing Error: No input Conveyor found for Stacker Crane %s[%d]."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_STORING.getKey(), "Storing Error: No input Point Node found for Stacker Crane %s[%d]."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_RETRIEVING.getKey(), "Retrieving Error: Stacker Crane System [%s] could not find a matching crane for agent %s at position %s."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_RETRIEVING.getKey(), "Retrieving Error: No output Conveyor found for Stacker Crane %s[%d]."},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_RETRIEVING.getKey(), "Retrieving Error: No output Point Node found for Stacker Crane %s[%d]."},

      {MaterialHandlingMessages.ErrorMessage.DESTINATION_POINT_IS_NOT_ACCESSIBLE_BY_STACKER_CRANE.getKey(), "The stacker crane %s cannot access the destination %s"},
      {MaterialHandlingMessages.ErrorMessage.STACKER_CRANE_SYSTEM_IS_EMPTY.getKey(), "StackerCraneSystem %s cannot be used because there are no stacker cranes in the system."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_ALREADY_ATTACHED_AGENT_TO_THE_STACKER_CRANE.getKey(), "Cannot attach the agent %s to the stacker crane %s. The agent %s is already attached."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_ATTACH_AGENT_TO_THE_ALREADY_SEIZED_STACKER_CRANE.getKey(), "Cannot attach the agent %s to the stacker crane %s. The stacker crane is already seized by another agent %s."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_DETACH_AGENT_ANIMATION_BY_STACKER_CRANE_WITHOUT_AGENT.getKey(), "Cannot detach the agent animation shape: the stacker crane %s has no attached agent."},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_HAS_NO_RETRIEVAL_SYSTEM.getKey(), "The storage %s has no retrieval system."},

      {MaterialHandlingMessages.ErrorMessage.AGENT_SHOULD_BE_LOCATED_IN_LEVEL.getKey(), "Agent '%s' should be located in level."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_QUEUE.getKey(), "The agent %s is not in queue."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_SET_PRIORITY.getKey(), "You cannot change priority of agent in crane enter queue with the chosen agent selection pattern: %s."},
      {MaterialHandlingMessages.ErrorMessage.OPERATION_TIME_IS_TOO_SMALL.getKey(), "Operation time of the agent %s is too small. It can't be lesser than the sum of loading and unloading time cause it includes them."},
      {MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getKey(), "%s value (%s) is invalid."},
      {MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getKey(), "Parameter '%s' must be lesser than %s!"},
      {MaterialHandlingMessages.ErrorMessage.NODE_MUST_BE_CONTAINED_IN_NETWORK.getKey(), "The node '%s' must be contained in a network."},
      {MaterialHandlingMessages.ErrorMessage.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.getKey(), "Home nodes must be contained in one related network group."},
      {MaterialHandlingMessages.ErrorMessage.METHOD_AVAILABLE_ONLY_FOR_ASYNCHRONOUS_STATION.getKey(), "Method %s is unavailable for station %s due to its processing mode. The method is available only if processing starts when agent enters station."},

      {MaterialHandlingMessages.WarningMessage.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.getKey(), "Speed on curve should not exceed transporter's maximum speed."},
      {MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getKey(), "Route cannot be recalculated at the moment because the transporter is not moving."},
      {MaterialHandlingMessages.WarningMessage.OVERHEAD_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.getKey(), "You switched the crane %s to \"Operation time\" mode. From this moment and until the end of the model run the crane will ignore all possible collisions between its bridges."},
      {MaterialHandlingMessages.WarningMessage.OVERHEAD_CRANE_GET_BRIDGES_ON_ROUTE_TRANSPARENT_MODE.getKey(), "Method getBridgesOnRoute() not supported for crane in \"Operation time\" mode. The result will be empty list."},

      {MaterialHandlingMessages.WarningMessage.NOT_ENOUGH_SPACE_ON_MAIN_CONVEYOR.getKey(), "Not enough space on main conveyor to transfer agent '%s' from spur '%s'."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_SEIZED_CRANE.getKey(), "The agent '%s' already seized crane. You can seize only one crane for the agent."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.getKey(), "The agent '%s' does not have seized crane."},
      {MaterialHandlingMessages.WarningMessage.DESTINATION_OF_ITEM_EQUALS_ITS_LOCATION.getKey(), "The destination of the item '%s' is (almost) equal to its location."},
      {MaterialHandlingMessages.WarningMessage.INTERSECTION_AFTER_IGNORE_COLLISION.getKey(), "MireMex detected intersection of transporters bodies at the moment of disabling collision avoidance for transporter: %s."},
      {MaterialHandlingMessages.ErrorMessage.INCORRENT_ANGLE_FOR_TRANSFER_TABLE.getKey(), "Incorrect connection between conveyor and transfer table %s. Make sure that internal passes of the transfer table that are marked with dashed lines on the animation, form a 90° angle with each other. To improve the angles, try disconnecting the conveyors and reconnecting them or moving the transfer table on the canvas."},
      {MaterialHandlingMessages.ErrorMessage.MARKUP_PARAMETER_SHOULD_BE.getKey(), "%s has invalid %s value. It should be %s."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_OBTAIN_CONVEYING_SPEED.getKey(), "[%s]: Cannot obtain conveying speed: the agent is not located in the conveyor network."},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_INCREASED.getKey(), "Capacity of station '%s' has been increased to %s. The currently processed set of items is %s, which is less than specified in new capacity."},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_DECREASED.getKey(), "Capacity of station '%s' has been decreased to %s. The currently processed set of items is %s, which is greater than specified in new capacity."},
      {MaterialHandlingMessages.WarningMessage.CONVEYOR_STATION_CAPACITY_HAS_BEEN_SET_TO_0.getKey(), "'%s': The station’s capacity has been set to 0. The station will not accept any new agents. Change the station’s capacity to resume normal operation."},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_STORAGE_NOT_FINISHED.getKey(), "The agent %s cannot be removed, because the storage process hasn't been finished yet."},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_RACK_ITEM_RETRIEVAL_NOT_FINISHED.getKey(), "The agent %s cannot be removed, because the retrieval process hasn't been finished yet."},
      {MaterialHandlingMessages.ErrorMessage.DIRECTION_OF_CONVEYORS_TRANSPORTING_AGENT_ARE_NOT_SYNCHRONIZED.getKey(), "Error while reversing conveyor '%s': directions of conveyors transporting an agent '%s' are not synchronized."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_TRANSFERING_TO_REVERSIBLE_CONVEYOR_IS_DETECTED.getKey(), "Error while reversing conveyor '%s' : agent '%s' transfering to reversible conveyor is detected."},
      {MaterialHandlingMessages.ErrorMessage.DEADLOCK_DETECTED_FOR_CONVEYOR_STATION.getKey(), "Deadlock detected for conveyor station '%s'."},
      {MaterialHandlingMessages.WarningMessage.DEADLOCK_DETECTED_BETWEEN_AGENTS_ON_REVERSIBLE_CONVEYOR.getKey(), "Deadlock is detected between agents '%s' and '%s' while exiting reversible conveyor '%s'"},
      {MaterialHandlingMessages.ErrorMessage.CANT_TRANSFER_AGENT_BECAUSE_IT_IS_TOO_LARGE.getKey(), "Can't transfer the item '%s', because it is too large."},
      {MaterialHandlingMessages.ErrorMessage.INCORRECT_TURN_STATION_ROTATION.getKey(), "Incorrect rotation angle %s rad. Items can be rotated by any angle divisible by 90°"},
      {MaterialHandlingMessages.ErrorMessage.SEQUENCE_OF_CONVEYOR_NOT_SUPPORTED_REVERSIVE_CONVEYORS.getKey(), "The \"sequence of conveyors\" routing mode is not supported for Convey blocks, if a reversible conveyor is utilized."},
      {MaterialHandlingMessages.WarningMessage.FAIL_CANNOT_START_NOW.getKey(), "The MHL equipment [%s] is currently in a non-preemptable downtime. It will enter the FAILED state when the downtime ends unless repair() is called earlier. Consider changing the preemption policy of the corresponding Downtime block."},
      {MaterialHandlingMessages.ErrorMessage.ERROR_REMOVE_IN_ON_SEIZE_CRANE.getKey(), "You cannot call remove() as the On seize crane action."},

      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_DELIVERING.getKey(), "Transporter [%s] is currently transporting the agent [%s] and cannot be interrupted."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_GOING_TO_AGENT.getKey(), "Transporter [%s] is currently moving to the agent [%s] and cannot be interrupted. Consider using remove(agent) method of the corresponding MoveByTransporter block to cancel the current task."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_BUSY.getKey(), "The move() command for transporter [%s] was ignored: the current transporter action cannot be interrupted by the move() command."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DESTINATION.getKey(), "The move() command for transporter [%s] was ignored: the transporter is already at the destination."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVE_INTERRUPTED_BY_ANOTHER_MOVE.getKey(), "Current movement of transporter [%s] caused by move() method was interrupted by the new call of move() method. "},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DOWNTIME.getKey(), "Transporter [%s] cannot be moved because it is currently in Downtime."},
      {MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_INTERRUPTED.getKey(), "The move() command for transporter [%s] was interrupted: the transporter received a task from the agent [%s]."},

      {MaterialHandlingMessages.WarningMessage.STOP_TASK_IGNORED.getKey(), "stopTask() function call of Downtime block [%s] was ignored for unit %s because this block does not define maintenance for this unit, or the unit has not reached the maintenance location."},
      {MaterialHandlingMessages.WarningMessage.POTENTIAL_DEADLOCK_BETWEEN_RESTRICTED_AREAS.getKey(), "A potential deadlock was detected between transporter [%s] exiting restricted area [%s] and transporter [%s] exiting restricted area [%s]."},
      {MaterialHandlingMessages.WarningMessage.WAITING_TIME_IN_RESTRICTED_AREA_IS_NOT_INCLUDED_IN_ETA.getKey(), "The possible waiting time to enter the restricted area [%s] on the route of the transporter [%s] is not included in the estimated time of arrival."},

      {MaterialHandlingMessages.ErrorMessage.TUGGER_DOES_NOT_HAVE_TRAILER_BY_INDEX.getKey(), "The specified trailer index [%s] exceeds the index of the last trailer [%s] in tugger train [%s]."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_API_CALLED_FOR_NON_TUGGER.getKey(), "The API function related to tugger train logic is not applicable to transporter [%s], since it is not configured as a tugger train."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_GET_CARGO_POSITION_CALLED_FOR_NON_TUGGER.getKey(), "The getTrailerCargoPosition() function is not applicable to transporter [%s] since it is not configured as a tugger train. To get the cargo location of the transporter, use the getCargoPosition() function."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_NOT_INITIALIZED.getKey(), "The tugger train API function cannot be used until transporter [%s] is fully initialized. Consider moving the function call to the \"On new unit\" action of the TransporterFleet block."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_NUMBER_OF_TRAILERS_CAN_BE_CHANGED_FOR_SPECIFIED_EXPLICITLY_OPTION_OLNY.getKey(), "It is impossible to change the number of trailers for tugger train [%s] since it depends on the number of transported agents. Consider using \"Number of trailers is specified explicitly\" in the TransporterFleet block."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_CANNOT_HAVE_NEGATIVE_NUMBER_OF_TRAILERS.getKey(), "The number of trailers specified in the setNumberOfTrailers() function cannot be less than zero."},
      {MaterialHandlingMessages.ErrorMessage.TUGGER_WRONG_GET_CARGO_POSITION_CALLED.getKey(), "The getCargoPosition() function returns the cargo position for a basic transporter, not for a tugger train. Use getTrailerCargoPosition() function to obtain the cargo position in the tugger train trailer."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_SET_CARGO_POSITION_CALLED_FOR_NON_TUGGER.getKey(), "Functions related to trailers are not applicable to transporter [%s] since it is not configured as a tugger train. Consider using setCargoPosition() instead to specify the cargo location within the transporter."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_LOADED_TRAILERS_WERE_NOT_REMOVED.getKey(), "The setNumberOfTrailers() call for tugger train [%s] ignored — total number of loaded agents and destination agent exceeds the specified trailer number."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_NOT_SUPPORTED_IN_HEAT_MAP.getKey(), "Tugger train movement is not yet included in the density map."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_UNRESERVE_ON_SIZE_CHANGE.getKey(), "The agent(s) [%s] lost its reservation in tugger train [%s] because the number of trailers in the tugger train was reduced."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_MIN_DISTANCE_TO_OBSTACLE_VIOLATED.getKey(), "The trailer generated for tugger train [%s] violated the minimum distance to an obstacle. The safe distance will be restored once the tugger train resumes movement."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_GENERATED_ON_TOP_OF_ANOTHER_TRANSPORTER.getKey(), "The trailer generated for tugger train [%s] violated the minimum distance to another transporter. If the tugger train blocks the transporter's movement, the safe distance will be restored once the tugger train continues moving."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_FOUND_ROUTE_THROUGH_PATH_WHERE_IT_LOCATES.getKey(), "The tugger train [%s] passed through its trailers since there are no other available paths to its target."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_LENGTH_IS_BIGGER_THAN_LIFT_SIZE.getKey(), "Tugger [%s] length is bigger than the lift [%s] size."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_IN_NARROW_CORRIDOR.getKey(), "In the current implementation, the tugger train may take a suboptimal route, allowing self-intersections in narrow areas when calculating the shortest path to the target."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_WRONG_SET_CARGO_POSITION_CALLED.getKey(), "The setCargoPosition() function defines the cargo position for a basic transporter, not for a tugger train. Use the setTrailerCargoPosition() function to specify the cargo position in a tugger train trailer."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_CANNOT_ROTATE_WITH_TRAILERS.getKey(), "The setRotation() call is ignored for tugger train [%s] since it has trailers. Manual orientation control is not supported when trailers are attached."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_IGNORE_DISABLE_ROTATION.getKey(), "Disabling \"Rotate animation toward movement\" option for the tugger train [%s] has no effect since the train has trailers. Tugger train with trailers always rotates toward movement."},

      {MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_HAS_NO_SPACE.getKey(), "The agent [%s] to which the robot [%s] is moving should have the specified location. Check the location of arrival property in the Source block and other preceding flowchart blocks."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_AGENT_IN_DIFFERENT_SPACES.getKey(), "Agent [%s] cannot be reached by the robot [%s] because it is located in the different space."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_REMOVE_FROM_BLOCK.getKey(), "Agent [%s] cannot be removed from the block [%s] because it is not contained in the block."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_IN_BLOCKED_ZONE.getKey(), "End effector of the robot [%s] can not reach its initial position [%s] because it is located in the blocked zone."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_UNREACHABLE.getKey(), "End effector of the robot [%s] can not reach its initial position [%s] due to configuration of the robot links. Consider changing the lengths of the links."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_INITIAL_POSITION_OUTSIDE_MAX_REACH.getKey(), "End effector of the robot [%s] can not reach its initial position [%s] because it is located beyond Maximum arm reach."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_IN_BLOCKED_ZONE.getKey(), "Agent [%s] cannot be reached by the robot [%s] because it is located in the blocked zone."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_UNREACHABLE.getKey(), "Agent [%s] cannot be reached by the robot [%s] due to configuration of the robot links. Consider changing the links lengths."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_AGENT_OUTSIDE_MAX_REACH.getKey(), "Agent [%s] cannot be reached by the robot [%s] because it is located beyond Maximum arm reach."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_IN_BLOCKED_ZONE.getKey(), "Target [%s] cannot be reached by the robot [%s] because it is located in the blocked zone."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_OUTSIDE_MAX_REACH.getKey(), "Target [%s] cannot be reached by the robot [%s] because it is located beyond Maximum arm reach."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_TARGET_POINT_UNREACHABLE.getKey(), "Target [%s] cannot be reached by the robot [%s] due to its links configuration. Consider changing the links lengths."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_NON_POSITIVE_LINK_LENGTH.getKey(), "Length values of robot [%s] links must be positive."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_ALREADY_HAVE_SEIZED_ROBOT.getKey(), "The agent [%s] in block [%s] cannot seize the robot since it already has the seized robot [%s]."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_ROBOT.getKey(), "There is no robot seized by agent [%s]. Consider selecting the Seize robot option in the [%s] block."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_SEIZED_CANNOT_ATTACH.getKey(), "Cannot attach agent [%s] to the robot [%s], because the robot is already seized by another agent [%s]."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_HAVE_ATTACHED_AGENT_CANNOT_SEIZE.getKey(), "Cannot seize robot [%s] by the agent [%s] because the robot has another agent [%s] attached."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_ATTACH_HAVE_ATTACHED.getKey(), "Cannot attach agent [%s] to the robot [%s] because the robot has another agent [%s] attached."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_DETACH_HAVE_SEIZED.getKey(), "Cannot detach agent: the robot [%s] has no attached agent."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_ATTACH_UNREACHABLE.getKey(), "Robot [%s] cannot attach the agent [%s] because its end effector locates outside the agent's dimensions."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_INTERRUPTED_BY_BLOCK.getKey(), "Current movement of the robot [%s] caused by move() method was interrupted by the task from agent [%s]."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_IGNORED_ALREADY_OPERATING.getKey(), "Robot [%s] is currently working with the agent [%s] and cannot be interrupted. "},
      {MaterialHandlingMessages.WarningMessage.ROBOT_MOVE_INTERRUPTED_BY_MOVE.getKey(), "Current movement of robot [%s] caused by move() method was interrupted by the new call of move() method."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_ATTACH_WHILE_MOVING.getKey(), "Cannot attach agent [%s] to the robot [%s] because the robot is moving."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_DETACH_WHILE_MOVING.getKey(), "Cannot detach agent [%s] from the robot [%s] because the robot is moving."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_DETACH_NO_ATTACHED_AGENT.getKey(), "Cannot detach agent: the robot [%s] has no attached agent."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_TRANSPORT_AGENT_ALONG_PATH_INSIDE_THIS_AGENT.getKey(), "Robot [%s] cannot transport agent [%s] along the path, because this path is located within this agent."},
      {MaterialHandlingMessages.ErrorMessage.ROBOT_CANNOT_MOVE_ALONG_PATH_IN_THIS_SPACE.getKey(), "Robot [%s] cannot move along the path [%s] because the path is located in the agent living in the other space than the robot."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_CHANGE_END_EFFECTOR.getKey(), "It is not possible to change the end effector while the robot [%s] is operating."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_REACH_SAFE_HEIGHT.getKey(), "Robot [%s] is unable to operate at the required safe height. Instead, it navigates along the highest trajectory it can reach."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_SAME_SOURCE_AND_DESTINATION.getKey(), "The movement command for the robot [%s] will be ignored because its destination is the same as the current location of its end effector."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_ARM_REACH_TOO_BIG.getKey(), "Maximum arm reach of the robot [%s] exceeds the sum of the link lengths. Therefore, the agents within this range may instantly move to the robot's end effector during the loading process."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_REMOVE_PROCESSING_AGENT.getKey(), "The robot [%s] that processed the removed agent [%s] will return to the location defined by After operation robot property of the corresponding ProcessByRobot block [%s]."},

      {MaterialHandlingMessages.ErrorMessage.AISLE_AGENT_NOT_FOUND_ERROR.getKey(), "Exception during getting position in aisle: agent [%s] is not found in storageSystem [%s]."},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_NOT_FOUND_ERROR.getKey(), "Storage [%s] is not found in storage System [%s]."},
      {MaterialHandlingMessages.ErrorMessage.STORE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getKey(), "The %s Store block is not associated with a Storage element."},
      {MaterialHandlingMessages.ErrorMessage.RETRIEVE_BLOCK_IS_NOT_ASSOCIATED_WITH_STORAGE.getKey(), "The %s Retrieve block is not associated with a Storage element."},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_NOT_FOUND_ERROR.getKey(), "Storage [%s] is not found in storage System [%s]."},
      {MaterialHandlingMessages.ErrorMessage.STORAGE_INDEX_NOT_FOUND_ERROR.getKey(), "Storage with index [%d] is not found in [%s]."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_NOT_FOUND_ERROR.getKey(), "Agent [%s] is not found in storageSystem [%s]."},
      {MaterialHandlingMessages.ErrorMessage.RESERVATION_NOT_FOUND_ERROR.getKey(), "Reservation for [%s] is not found in [%s]."},
      {MaterialHandlingMessages.ErrorMessage.STORE_ERROR_BECAUSE_OCCUPIED.getKey(), "Exception during storage: [%s] cannot be stored because all cells in the specified cells' range [%s] are either occupied or reserved"},
      {MaterialHandlingMessages.ErrorMessage.STORE_ERROR_BECAUSE_OTHER_RESERVATION.getKey(), "Exception during storage: [%s] cannot be placed in cells' range [%s] because it has already reserved cells range [%s]."},
      {MaterialHandlingMessages.ErrorMessage.RETRIEVAL_ERROR.getKey(), "Exception during retrieval: [%s] is not found in [%s]."},
      {MaterialHandlingMessages.ErrorMessage.FIFO_LIFO_ERROR.getKey(), "StorageSystem contains FIFO or LIFO storages that don't work with cells. Use storageSystem API for slots instead."},
      {MaterialHandlingMessages.ErrorMessage.NO_FREE_CELLS_ERROR.getKey(), "Cannot get free cells: cells are either occupied or cannot be accessed because the cells in front of them are occupied."},
      {MaterialHandlingMessages.ErrorMessage.NO_FREE_SLOTS_ERROR.getKey(), "Cannot get available slots: cells of slots are either occupied or cannot be accessed because the cells in front of them are occupied."},
      {MaterialHandlingMessages.WarningMessage.STORAGE_SYSTEM_IS_EMPTY.getKey(), "Parameter storages is not specified (null/empty) for storage system [%s]."},
      {MaterialHandlingMessages.WarningMessage.STORAGE_SYSTEM_IS_OVERFILLED.getKey(), "The \"Number of items\" parameter value of StorageSystem [%s] exceeds the total capacity of the storage system [%s]. Only the number of items that equals the total capacity of the storage system will be created."},
      {MaterialHandlingMessages.WarningMessage.AGENT_HAS_NO_SEIZED_ROBOT_TO_RELEASE.getKey(), "Agent [%s] have no robot to release in [%s] block"},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_MOVE_ALONG_PATH_WITHIN_VERTICALLY_ROTATED_AGENT.getKey(), "Robot [%s] cannot move along the path within the agent [%s] that has a vertical rotation. The functionality of moving along the vertically rotated path is not supported yet."},
      {MaterialHandlingMessages.WarningMessage.AGENT_HAS_SEIZED_ROBOT_ON_DESTROY.getKey(), "The robot [%s] seized by the agent [%s] was automatically released because the agent was destroyed."},

      {MaterialHandlingMessages.WarningMessage.ROBOT_CANNOT_REACH_POSTPROCESS_TARGET.getKey(), "Target [%s] cannot be reached by the robot [%s] due to its links configuration. The robot will be positioned as close to the target as possible."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_POSTPROCESS_TARGET_OUTSIDE_WORKING_AREA.getKey(), "Target [%s] cannot be reached by the robot [%s] because it is located beyond its Maximum arm reach. The robot will be positioned as close to the target as possible."},
      {MaterialHandlingMessages.WarningMessage.ROBOT_CONFLICT_APPROACH_TYPE.getKey(), "Robot's positioning relative to the attached agent [%s], set in the move() function call, differs from the initial positioning. This may cause incorrect rotation of the agent at the destination point."},
      {MaterialHandlingMessages.WarningMessage.STACKER_CRANE_SWITCHED_TO_OPERATION_TIME_MODE.getKey(), "You have switched the crane system %s to the \"Operation time\" mode. From this point forward and until the end of the model run, the crane system will ignore all possible collisions between its cranes."},

      {MaterialHandlingMessages.ErrorMessage.UNSUPPORTED_MANUAL_MOVEMENT_TYPE.getKey(), "Unsupported manual movement type %s."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_MOVE_MANUALLY_WHILE_ITS_OPERATED_VIA_FLOWCHART.getKey(), "Cannot move %s manually while it is operated via flowchart blocks."},
      {MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_PAUSED.getKey(), "Only manual movement may be paused."},
      {MaterialHandlingMessages.ErrorMessage.ONLY_PAUSED_MANUAL_MOVEMENT_MAY_BE_RESUMED.getKey(), "Only paused manual movement may be resumed."},
      {MaterialHandlingMessages.ErrorMessage.ONLY_MANUAL_MOVEMENT_MAY_BE_CANCELED.getKey(), "Only manual movement may be canceled."},

      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_SET_MAX_NUMBER_LOADS_IGNORED.getKey(), "The setMaxNumberOfLoads() call for transporter [%s] ignored — total number of loaded agents and destination agent exceeds the specified maximum number of loads."},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_UNRESERVE_ON_MAX_NUMBER_LOADS_CHANGE.getKey(), "The agent(s) [%s] lost its reservation in transporter [%s] because the maximum number of loads in the transporter was reduced."},
      {MaterialHandlingMessages.WarningMessage.TUGGER_MAX_NUMBER_LOADS_DEFINED_BY_TRAILERS.getKey(), "The setMaxNumberOfLoads() call for tugger train [%s] is ignored since its capacity is set by number of trailers. In case of tugger train with fixed number of trailers use setNumberOfTrailers() function instead."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_MAX_LOADS_MUST_BE_POSITIVE.getKey(), "The number of loads specified in the setMaxNumberOfLoads() function must be be positive."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_HAS_NO_SPACE_FOR_TRANSPORTER.getKey(), "The space of agent [%s], used as the transporter destination in MoveByTransporter or SeizeTransporter block [%s], is not set. Check the agent arrival location in the Source block and other preceding PML blocks in the flowchart."},
      {MaterialHandlingMessages.ErrorMessage.AGENT_HAS_NO_SPACE_FOR_CLOSEST_DISPATCHING.getKey(), "Error occured when choosing the transporter closest to the agent. Transporter [%s] cannot built a route to agent [%s] since it is not in space."},
      {MaterialHandlingMessages.ErrorMessage.CANNOT_PREEMPT_MANUAL_MOVE.getKey(), "Downtime process for transporter [%s] could not start because the transporter is manually routed and its serviced agent is not located in a SeizeTransporter or MoveByTransporter block. Downtime is not yet supported for this case."},
      {MaterialHandlingMessages.WarningMessage.REMOVE_NOT_SUPPORTED_IN_RELEASE_TRANSPORTER_BLOCK.getKey(), "Removal isn't supported by ReleaseTransporter block."},
      {MaterialHandlingMessages.WarningMessage.CANNOT_REMOVE_AGENT_BEING_DELIVERED.getKey(), "Cannot remove agent '%s' being delivered."},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_RELEASE_NOT_APPLIED.getKey(), "The transporter release logic defined by the block [%s] was not applied since there is no transporter seized by agent [%s] passing this block."},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_POTENTIAL_DEADLOCK_ON_DOWNTIME.getKey(), "Because of the chosen start delivery policy, downtime [%s] will begin only after transporter [%s] is fully loaded and all agents have been delivered. Depending on the priority settings, new agents may be unable to preempt the downtime task, causing a logical deadlock. Consider changing the start delivery policy or adjusting the downtime preemption settings."},

      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_JUMP_TO_NOT_RECOMMENDED.getKey(), "The jumpTo() function is not recommended for moving the transporter, since it is part of the Agent-related API. Use the jump() function from the Transporter API instead."},
      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_JUMP_WHEN_MOVING.getKey(), "The jump() function call was ignored because instant location changes are not allowed for moving transporters."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_NODE_NOT_FOUND_FOR_PATH_GUIDED.getKey(), "Moving path-guided transporter [%s] to coordinates [(%s, %s)] with the jump() function is not possible, since these coordinates do not correspond to any node on level [%s]."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_MULTIPLE_NODES_FOR_PATH_GUIDED.getKey(), "Moving path-guided transporter [%s] to coordinates [(%s, %s)] with the jump() function is not possible due to multiple nodes at these coordinates. Use the jump(node,x,y) function to specify the target node."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_COORDINATES_NOT_IN_NODE.getKey(), "Moving transporter [%s] to node [%s] with the jump() function is not possible because the specified coordinates [(%s, %s)] do not belong to this node. Ensure that absolute coordinates are used in the function call."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_TARGET_AGENT_NOT_IN_NODE_FOR_PATH_GUIDED.getKey(), "Moving path-guided transporter [%s] to agent [%s] with the jump() function is not possible because the agent is not located in any node. Consider using jump(x,y) or jump(Node,x,y), or place the agent in a node."},
      {MaterialHandlingMessages.ErrorMessage.TRANSPORTER_JUMP_RESTRICTED_ACCESS.getKey(), "Transporter [%s] cannot be moved to target [(%s, %s)] using the jump() function due to restrictions in Restricted Area [%s]."},

      {MaterialHandlingMessages.WarningMessage.TRANSPORTER_CANNOT_START_DELIVERY_NOW.getKey(), "The startDelivery() call was ignored for transporter [%s] because it has no loaded items or delivery has already started."},


  };

  /**
   * Package-private entry point that returns the raw pattern for key with no formatting applied.
   * With the loaded bundle, an unknown key throws MissingResourceException after the whole parent
   * chain has been searched, and a null key throws NullPointerException. With the fallback bundle
   * any non-null key returns "<key>".
   */
  static String lookup(String key) {
    // getString delegates to getObject, which asks each bundle in the chain through
    // handleGetObject, starting with the most specific locale and moving toward this class. It
    // returns the first non-null value and casts it to String. Every value in this class's own
    // table is a String literal, so the cast succeeds for keys answered here. For the loaded
    // bundle, the first lookup makes ListResourceBundle read the rows from getContents into its
    // map. Later lookups use that map.
    return bundle.getString(key);
  }

  /**
   * Fills the looked-up pattern with args using the default locale's formatting. For example, the
   * PARAMETER_MUST_BE_GREATER_THAN pattern with args ("speed", 0) gives "Parameter 'speed' must be
   * greater than 0!". Fewer args than placeholders throws MissingFormatArgumentException, and
   * extra args are silently ignored. In fallback mode the pattern "<key>" has no placeholders, so
   * the key is returned with all args dropped.
   */
  static String lookupFormatted(String key, Object... args) {
    // lookup runs first, so a missing key fails before any formatting happens. Format errors
    // surface only for keys that actually exist.
    return String.format(lookup(key), args);
  }

  /**
   * Resolved once, when this class is initialized, for the default locale in effect at that
   * moment. Changing the default locale afterwards does not change the messages returned by
   * lookup.
   */
  private static final ResourceBundle bundle;
  static {
    // The result goes into a local first because Java's definite-assignment rules do not allow the
    // final field to be assigned in both the try and the catch. The single assignment below then
    // covers both outcomes.
    ResourceBundle bundleTmp = null;
    // getBundle uses the default control. For each candidate locale it tries a class with the
    // suffixed name first and then a properties file of the same name. A properties file can
    // therefore supply a translation without a new class. getBundle also caches what it loads, so
    // a later getBundle call under the same base name elsewhere can receive the same instance
    // instead of a new one.
    try {
      // For this top-level class the canonical name is also the binary name that getBundle expects
      // as a base name. getBundle searches the default locale's suffixed variants before this
      // class and links them as a parent chain, so a translated bundle can override single keys
      // and fall back here for the rest. getBundle creates the instance through the implicit
      // public no-arg constructor while this static initializer is still running. That works
      // because the message table is an instance field and does not read the static bundle.
      bundleTmp = ResourceBundle.getBundle(MHLResourceBundle.class.getCanonicalName());
    } catch (Exception e) {
      // Only Exception is caught, which includes MissingResourceException. An Error raised while
      // loading, such as one from initializing the message enums, is not caught and still fails
      // initialization of this class. On a caught failure the reason goes to standard error and
      // the fallback is installed. Class initialization then completes, and later lookups return
      // placeholders instead of every caller failing.
      System.err.println(String.format(
          "Error! Couldn't load resources of Material handling library: %s: %s", 
          e.getClass().getName(),
          e.getMessage()));
      // Fallback bundle that echoes the requested key in angle brackets
      bundleTmp = new ResourceBundle() {
        // Part of the fallback only. Lookups go through handleGetObject below, which answers every
        // key.
        @Override
        public Enumeration<String> getKeys() {
          // getString and getObject reach handleGetObject directly and do not call this method.
          // Whatever is returned here has no effect on the strings that lookup and lookupFormatted
          // produce.
          return null;
        }
        // This fallback is created without a parent, so getObject takes its answer from this
        // method alone. The loaded chain can defer a key to a parent bundle, but the fallback
        // cannot.
        @Override
        protected Object handleGetObject(String key) {
          // In fallback mode every key, known or not, resolves to the key wrapped in angle
          // brackets. For example, key "X" gives "<X>". getString therefore never throws
          // MissingResourceException here, and a broken installation shows raw keys instead of
          // failing the model.
          return "<" + key + ">";
        }
        // Gives the fallback a recognizable name when the bundle is printed in logs or inspected
        // in a debugger. This is the only way to tell it apart from the loaded bundle.
        public String toString() {
          // The loaded bundle does not override toString. It prints as its class name plus a hash,
          // so this fixed text is what marks the fallback as the one in use.
          return "NONEXISTENT_BUNDLE";
        }
      };
    }
    // Reached on both paths, so the field is never null once class initialization completes. It
    // holds either the loaded bundle chain or the key-echoing fallback.
    bundle = bundleTmp;
  }

  /**
   * ListResourceBundle calls this when it first needs the table and reads the returned rows into
   * its own lookup map. Changing the array after that first lookup does not affect what getString
   * returns.
   */
  @Override
  protected Object[][] getContents() {
    // Returns the instance's own array without copying it. Every row must therefore be complete by
    // the time the constructor finishes.
    return messages;
  }

}
