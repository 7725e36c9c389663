/*
 * Keeps a line-guided transporter's progress along its route in step with its send-to command, and
 * schedules the simulation events that move it forward. Each process call matches the agent's
 * RouteInfo to the command's route and active index. It then updates the route location and 2D
 * position. When the active movement is finished and the traffic manager reports no collision, it
 * advances the command, fires node and path exit and enter notifications, and repeats. RouteInfo
 * reads the distance traveled from the agent's motion info, and after each state change it cancels
 * and reschedules an area event and an advance event that both end by asking the controller to
 * update the agent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Route processor for line guided agents
 */
public class LineGuidedRouteProcessor implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Kept for the traffic manager and transporter control lookups; it is transient and marked for
    * the engine's custom serialization.
    */
   @MireMexCustomSerialization
   private final transient LineGuidedMovementController controller;

   /**
    * A port movement on the route, with its start distance in meters from the route start and its
    * index in the route's movement list.
    */
   static class PortPoint implements Serializable {
      private double distance;
      private int index;
      private PortMovement movement;

      private PortPoint(PortMovement movement, double distance, int index) {
         this.index = index;
         this.distance = distance;
         this.movement = movement;
      }

      double getDistance() {
         return distance;
      }

      int getIndex() {
         return index;
      }

      PortMovement getMovement() {
         return movement;
      }
   }

   /**
    * Per-agent route state: the route, the active movement index and its start offset, the pending
    * traffic events, the blocked flag, the port movements and the events currently handed to the
    * event executor.
    */
   static class RouteInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      @MireMexCustomSerialization
      private final transient LineGuidedTransporterData owner;


      private RouteData routeData = null;
      /**
       * -1 means no active movement; getActiveMovement then returns null and scheduleEvents
       * schedules nothing.
       */
      private int activeIndex = -1;
      /**
       * Meters from the route start to the start of the active movement, on the same scale as the
       * motion info's traveled distance.
       */
      private double activeStart = 0;
      /**
       * Reloaded from the traffic manager whenever the active index changes; only the first entry
       * is scheduled at a time, and AreaEventExecutor removes the entry it handled.
       */
      private final LinkedList<LineGuidedTrafficRouteController.MovementEvent> pendingTrafficEvents = new LinkedList<>();
      /**
       * Set when the active movement is finished but a collision is reported; cleared only by
       * unblock or reset.
       */
      private boolean blocked = false;

      /**
       * True exactly when portMovements has been created, which happens on the first port found,
       * so the list is then non-empty.
       */
      private boolean hasPortMovementsFlag;
      private List<PortPoint> portMovements;

      /**
       * Cancelled and emptied before every reschedule, so at most one area event and one advance
       * event are pending per agent.
       */
      private final List<EventExecutor.Event> scheduledEvents = new ArrayList<>();

      RouteInfo(LineGuidedTransporterData owner) {
         this.owner = owner;

      }

      /**
       * Only clears the flag; it neither updates the location nor reschedules, so the agent stays
       * idle until refresh or another state change calls scheduleEvents.
       */
      void unblock() {
         blocked = false;
      }

      /**
       * setActiveIndex(-1) already updates the location and cancels events; the calls after the
       * motion reset repeat this with the cleared motion, and with no active movement
       * scheduleEvents only cancels.
       */
      private void reset() {
         routeData = null;
         portMovements = null;
         hasPortMovementsFlag = false;
         setActiveIndex(-1);
         blocked = false;
         owner.getMotionInfo().reset();

         updateAgentLocation();
         scheduleEvents();
      }

      LineGuidedTransporterData getOwner() {
         return owner;
      }

      RouteData getRouteData() {
         return routeData;
      }

      /**
       * reset runs first so old events are cancelled and the motion is cleared. Traveled is then
       * set to activeStart, so the agent starts at its command's current movement. For example,
       * movements of 5 m and 3 m with index 1 give traveled 5. Location and events are redone
       * because setActiveIndex ran before traveled changed.
       */
      private void setRoute(RouteData routeData, int index) {
         reset();
         this.routeData = routeData;
         setActiveIndex(index);
         owner.getMotionInfo().setTraveled(activeStart);
         updateAgentLocation();
         scheduleEvents();
         collectPortMovements();
      }

      /**
       * Each port gets the sum of the lengths of all earlier movements as its distance, so the
       * list is in route order. For example, a 4 m path followed by a port gives
       * PortPoint(distance 4, index 1).
       */
      private void collectPortMovements() {
         double distance = 0;
         for (int i = 0; i < routeData.getMovements().size(); i++) {
            IMovement movement = (IMovement) routeData.getMovements().get(i);
            if (movement instanceof PortMovement){
               if (!hasPortMovementsFlag) {
                  hasPortMovementsFlag = true;
                  portMovements = new ArrayList<>();
               }
               portMovements.add(new PortPoint((PortMovement) movement, distance, i));
            }
            distance += movement.distance(AgentConstants.METER);
         }
      }

      /**
       * Returns whether the active agent is blocked and therefore should not move forward
       */
      boolean isBlocked() {
         // Also blocked while the AgentRouteRegistry lists areas the agent is still waiting on.
         return blocked || !AgentRouteRegistry.get(owner.getAgent()).getPendingAreas().isEmpty();
      }

      private void setBlocked(boolean blocked) {
         this.blocked = blocked;
         updateAgentLocation();
         scheduleEvents();
      }

      /**
       * Updates the location and reschedules events after a restricted area change
       */
      void onAreaChanged(RestrictedAreaData data) {
         // Which area changed is not used; the location and events are always recomputed from the
         // current state.
         updateAgentLocation();
         scheduleEvents();
      }

      /**
       * Updates route location delegate location and physical agent position if updated location
       * is in the same level
       */
      void syncLocation() {
         // The delegate is only updated when the new and current locations share space, level and
         // network, so a location on another level is not pushed; the 2D position is still
         // refreshed.
         RouteLocationDelegate delegate = RouteLocationDelegate.getExtension(owner.getAgent());
         IRouteLocation location = delegate.peekRouteLocation();
         IRouteLocation location2 = computeLocation();
         if (location2 != null && location != null) {
            if (location2.getSpace() == location.getSpace() &&
                  location2.getLevel() == location.getLevel() && location2.getNetwork() == location.getNetwork()) {
               delegate.setRouteLocation(location2);
            }
         }
         updateAgentPosition();
      }


      /**
       * Computes and updates the current route location
       */
      private void updateAgentLocation() {
         // A null location, as when there is no active movement, leaves the delegate's previous
         // location unchanged.
         IRouteLocation location = computeLocation();
         if (location != null) {
            RouteLocationDelegate.getExtension(owner.getAgent()).setRouteLocation(location);
         }
         updateAgentPosition();
      }

      /**
       * Updates 2D agent position to match the latest route location
       */
      private void updateAgentPosition() {
         // Uses the route-wide location at the traveled distance, not computeLocation, and moves
         // the agent only when it is in the same space, level and network as that location.
         Agent agent = owner.getAgent();
         IRouteLocation location = getCurrentLocation();
         if (location != null) {
            if (agent.getSpace() == location.getSpace() &&
                  agent.getLevel() == location.getLevel() && agent.getNetwork() == location.getNetwork()) {
               agent.setPosition(location.getPosition());
            }
         }
      }

      /**
       * Computes current location.
       */
      private IRouteLocation computeLocation() {
         // The offset into the active movement is clamped to its length. For example, activeStart
         // 5, a 3 m movement and traveled 9 give offset 4, which becomes 3.
         IMovement movement = getActiveMovement();
         if (movement == null) {
            return null;
         }
         double offset = owner.getMotionInfo().getTraveled() - activeStart;
         if (offset < 0) {
            offset = 0;
         } else if (offset > movement.distance(AgentConstants.METER)) {
            offset = movement.distance(AgentConstants.METER);
         }

         IRouteLocation location = movement.getLocationAtOffset(offset, AgentConstants.METER, null);
         // At the exact end, with a following movement, the end point takes the rotation of the
         // next movement's start, so a waiting agent already faces its next direction.
         if (offset == movement.distance(AgentConstants.METER)) {
            IMovement next = getNextMovement();
            if (next != null) {
               IRouteLocation nextLocation = next.getLocationAtOffset(0, AgentConstants.METER);
               IRouteLocation currentLink = movement.getLocationAtOffset(offset, AgentConstants.METER, null);
               currentLink.getPosition().rotation = nextLocation.getPosition().rotation;
               return currentLink;
            }
         }
         return location;
      }

      IRouteLocation getCurrentLocation() {
         if (routeData == null) {
            return null;
         }
         // Offsets here are from the route start, unlike computeLocation, which works within the
         // active movement.
         return routeData.getLocationAtOffset(owner.getMotionInfo().getTraveled(), AgentConstants.METER, null);
      }

      LineGuidedSendToCommand getSendToCommand() {
         // updateRoute treats a null result as having no command to follow.
         return (LineGuidedSendToCommand) CommandRegistry.get(owner.getAgent())
               .getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
      }

      IMovement getActiveMovement() {
         return (routeData == null || activeIndex < 0) ? null : routeData.getMovement(activeIndex);
      }

      IMovement getNextMovement() {
         if (routeData == null) {
            return null;
         }
         // With activeIndex -1 this yields the first movement of a non-empty route.
         int nextIndex = activeIndex + 1;
         return nextIndex < routeData.size() ? routeData.getMovement(nextIndex) : null;
      }

      int getActiveIndex() {
         return activeIndex;
      }


      private void setActiveIndex(int index) {
         // Order matters: pending events are cleared, then the index and start offset are set,
         // then events for the new movement are loaded, and only then are location and scheduling
         // redone. For index -1 activeStart stays 0.
         clearPendingTrafficEvents();
         activeIndex = index;
         activeStart = 0;
         if (index >= 0) {
            activeStart = RouteDataHelper.getMovementOffset(routeData, getActiveMovement());
         }
         // NaN from the offset helper means the movement could not be placed on the route; this is
         // raised as a fleet error.
         if (Double.isNaN(activeStart)) {
            throw new TransporterFleet.FleetException(owner.getAgent(), "Incorrect active movement index");
         }
         loadPendingTrafficEvents();
         updateAgentLocation();
         scheduleEvents();
      }

      double getActiveStart() {
         return activeStart;
      }

      /**
       * Returns whether the movement is finished or not.
       *
       * @return {@code true} if active movement is completed,
       * {@code false} otherwise or if there is no active movement
       */
      private boolean isActiveMovementFinished() {
         if (getActiveMovement() == null) {
            return false;
         }
         // For example, activeStart 5 and a 3 m movement end at 8; traveled 8.0 counts as
         // finished.
         double end = activeStart + getActiveMovement().distance(AgentConstants.METER);
         if (owner.getMotionInfo().getTraveled() >= end) {
            return true;
         }
         return false;
      }

      /**
       * Returns distance to the end of the route in the given units
       */
      double getDistanceToTarget(LengthUnits unit) {
         // For example, a 12 m route with traveled 5 leaves 7 m, which is then converted to the
         // requested unit.
         double offset = owner.getMotionInfo().getTraveled();
         if (routeData == null) {
            throw new TransporterFleet.FleetException(owner.getAgent(),
                  "Cannot calculate distance to target if there is no command");
         }
         double distanceToTargetInMeters = routeData.distance(AgentConstants.METER) - offset;
         return AgentConstants.METER.convertTo(distanceToTargetInMeters, unit);
      }


      /**
       * Returns the controller time in the given time units.
       */
      private double getTime(TimeUnits unit) {
         return owner.getController().getTime(unit);
      }

      private void clearScheduledEvents() {
         scheduledEvents.forEach(event -> event.cancel());
         scheduledEvents.clear();
      }

      private void scheduleEvents() {
         // Cancelling first keeps stale events from firing after a route, index, block or motion
         // change.
         clearScheduledEvents();
         // schedule only while there is an active movement, the motion is not stopped and the agent is not blocked
         LineGuidedMotionProcessor.AgentMotionState motionState = owner.getMotionInfo();
         MathUtils speedCalc = motionState.getMotion();

         if (getActiveMovement() == null || speedCalc.isStoppedAt(getTime(AgentConstants.SECOND)) ||
               isBlocked()) {
            return;
         }

         if (!pendingTrafficEvents.isEmpty()) {
            LineGuidedTrafficRouteController.MovementEvent nextEvent = pendingTrafficEvents.getFirst();
            if (nextEvent instanceof LineGuidedTrafficRouteController.AreaIntersectionEvent) {
               LineGuidedTrafficRouteController.AreaIntersectionEvent intersectionEvent =
                     (LineGuidedTrafficRouteController.AreaIntersectionEvent) nextEvent;
               // The event distance is measured from the active movement start. For example, an
               // event 2 m in, activeStart 5 and traveled 6 leave 1 m to go.
               double distanceToEvent = intersectionEvent.getDistance(AgentConstants.METER) -
                     (motionState.getTraveled() - activeStart);
               if (distanceToEvent > 0) {
                  double time = speedCalc.timeToDistance(getTime(AgentConstants.SECOND), distanceToEvent);
                  // Times that are infinite, NaN or negative, for example when the current motion
                  // never covers the distance, schedule nothing.
                  if (Double.isFinite(time) && time >= 0) {
                     AreaEventExecutor ev = new AreaEventExecutor(owner, intersectionEvent);
                     owner.getController().getSettings().getEventExecutor().scheduleEvent(time, ev);
                     scheduledEvents.add(ev);
                  }
               } else {
                  // An intersection already reached or passed is scheduled with time 0.0 so it is
                  // handled right away.
                  AreaEventExecutor ev = new AreaEventExecutor(owner, intersectionEvent);
                  owner.getController().getSettings().getEventExecutor().scheduleEvent(0.0, ev);
                  scheduledEvents.add(ev);
               }
            }
         }

         // The extra 1e-4 m aims the event just past the end, so traveled compares at or above the
         // end when it runs and isActiveMovementFinished returns true.
         double distanceToActiveMovementEnd =
               (activeStart + getActiveMovement().distance(AgentConstants.METER)) + 1e-4 - motionState.getTraveled();
         if (distanceToActiveMovementEnd >= 0) {
            double time = speedCalc.timeToDistance(getTime(AgentConstants.SECOND), distanceToActiveMovementEnd);
            if (Double.isFinite(time) && time >= 0) {
               // The advance event only triggers an agent update; the advance itself happens in
               // updateRoute once the movement counts as finished.
               AdvanceExecutor ev = new AdvanceExecutor(owner);
               owner.getController().getSettings().getEventExecutor().scheduleEvent(time, ev);
               scheduledEvents.add(ev);
            }
         }
      }


      List<LineGuidedTrafficRouteController.MovementEvent> getPendingTrafficEvents() {
         // Returns the live list; notifyAreaTransitions iterates it directly.
         return pendingTrafficEvents;
      }

      private void clearPendingTrafficEvents() {
         pendingTrafficEvents.clear();
      }

      private void loadPendingTrafficEvents() {
         clearPendingTrafficEvents();
         // The traffic manager supplies the remaining segments for this agent.
         List<? extends LineGuidedTrafficRouteController.MovementEvent> list = owner.getController().getSettings().getTrafficManager().getRemainingSegments(owner.getAgent());
         pendingTrafficEvents.addAll(list);
      }

      void refresh() {
         // Recomputes the events for the current state.
         scheduleEvents();
      }

      boolean hasPortMovements() {
         return hasPortMovementsFlag;
      }

      List<PortPoint> getPortMovements() {
         // Read-only view; empty before any port movement is found.
         return portMovements == null ? Collections.emptyList() : Collections.unmodifiableList(portMovements);
      }

      /**
       * Returns ports with startDistance <= distance < endDistance, relying on ascending
       * distances. For example, ports at 4, 10 and 15 with the range 4 to 15 give startI 0 and
       * endI 2, so 4 and 10 are returned and 15 is excluded.
       */
      List<PortPoint> getPortMovementsBetween(double startDistance, double endDistance) {
         if (!hasPortMovementsFlag) {
            return Collections.emptyList();
         }
         int startI = 0;
         if (portMovements.get(portMovements.size()-1).getDistance() < startDistance) {
            return Collections.emptyList();
         }
         if (portMovements.get(0).getDistance() > endDistance) {
            return Collections.emptyList();
         }
         while (startI < portMovements.size()) {
            if (portMovements.get(startI).getDistance() >= startDistance) {
               break;
            }
            startI += 1;
         }
         int endI = startI;
         while (endI < portMovements.size()) {
            if (portMovements.get(endI).getDistance() >= endDistance) {
               break;
            }
            endI += 1;
         }
         return Collections.unmodifiableList(portMovements.subList(startI, endI));
      }

      /**
       * Returns the first port, in route order, at or beyond both the distance and the movement
       * index, or null if there is none. For example, ports (4, index 1) and (10, index 3)
       * searched from (4, 2) give the second port.
       */
      PortPoint findPortMovement(double startDistance, int startIndex) {
         if (!hasPortMovementsFlag) {
            return null;
         }
         if (portMovements.get(portMovements.size()-1).getDistance() < startDistance) {
            return null;
         }
         int startI = 0;
         while (startI < portMovements.size()) {
            PortPoint point = portMovements.get(startI);
            if (point.getDistance() >= startDistance && point.getIndex() >= startIndex) {
               return point;
            }
            startI += 1;
         }
         return null;
      }
   }


   /**
    * Holds no per-agent state; each agent's state lives in its RouteInfo.
    */
   LineGuidedRouteProcessor(LineGuidedMovementController controller) {
      this.controller = controller;
   }

   void process(LineGuidedTransporterData agent) {
      // updateRoute may advance several movements through recursion; the location is then
      // refreshed once more for the final state.
      updateRoute(agent);
      RouteInfo routeInfo = agent.getRouteInfo();
      routeInfo.updateAgentLocation();
   }

   private void updateRoute(LineGuidedTransporterData data) {

      RouteInfo routeInfo = data.getRouteInfo();

      LineGuidedSendToCommand command = data.getRouteInfo().getSendToCommand();
      // A missing or finished command clears the route state, including the motion.
      if (command == null || command.isFinished()) {
         // only send to command may apply route
         routeInfo.reset();

         return;
      }

      // While the command sits on a port movement, this processor clears its route state instead
      // of driving it.
      if (command.getCurrentMovement() instanceof PortMovement) {

         routeInfo.reset();

         return;
      }

      RouteData routeData = command.getRouteLink().getRouteData();

      // Routes are compared by reference, so a new RouteData object always restarts the route
      // through setRoute.
      if (routeInfo.getRouteData() != routeData) {
         routeInfo.setRoute(routeData, command.getIndex());
      } else if (routeInfo.getActiveIndex() != command.getIndex()) {
         routeInfo.setActiveIndex(command.getIndex());
      }

      // A finished movement with a collision sets blocked; scheduleEvents then stops, and the
      // agent waits until it is unblocked.
      if (routeInfo.isActiveMovementFinished()) {
         if (!getMovementManager().isInCollision(data.getAgent())) {
            advanceMovement(data);
         } else {
            routeInfo.setBlocked(true);
         }
      }

   }

   private void advanceMovement(LineGuidedTransporterData data) {
      // Pending area crossings are notified before advancing, so areas on this movement are
      // entered or exited even if their own events have not run.
      notifyAreaTransitions(data);
      Agent agent = data.getAgent();
      LineGuidedSendToCommand command = data.getRouteInfo().getSendToCommand();

      IMovement currMovement = command.getCurrentMovement();

      // The location is set at the end of the current movement before the command moves its index
      // on.
      data.getRouteInfo().updateAgentLocation();
      command.advance();

      IMovement nextMovement = command.getCurrentMovement();
      INetworkMarkupElement currentNetwork = currMovement.getNetworkElement();
      INetworkMarkupElement nextNetwork = nextMovement == null ? null : nextMovement.getNetworkElement();
      // The traffic manager receives the index after the advance.
      getMovementManager().onSegmentChanged(agent, command.getIndex());
      // Node and path exit or enter calls are made only when the network element changes, and the
      // exit comes before the enter.
      if (currentNetwork != nextNetwork) {
         if (currentNetwork instanceof Node) {
            getTransporterControl().exitNode(agent, (Node) currentNetwork);
         } else if (currentNetwork instanceof Path) {
            getTransporterControl().exitPath(agent, (Path) currentNetwork);
         }
         if (nextNetwork instanceof Node) {
            getTransporterControl().enterNode(agent, (Node) nextNetwork);
         } else if (nextNetwork instanceof Path) {
            getTransporterControl().enterPath(agent, (Path) nextNetwork);
         }
      }
      data.getRouteInfo().updateAgentLocation();
      if (command.isFinished()) {

         command.onStart();

      }

      // Reaching a port calls onArrival; the recursive updateRoute then sees the port movement and
      // resets the route.
      if (command.getCurrentMovement() instanceof PortMovement) {

         command.onArrival();

      }

      // The recursion syncs the new index and advances again if the new movement already counts as
      // finished, for example a zero-length one.
      updateRoute(data);
   }

   /**
    * Uses the same guards as AreaEventExecutor: enter only if not inside, exit only if inside. The
    * events are not removed here; the next setActiveIndex clears and reloads them.
    */
   private void notifyAreaTransitions(LineGuidedTransporterData data) {

      for (LineGuidedTrafficRouteController.MovementEvent pendingTrafficEvent : data.getRouteInfo().getPendingTrafficEvents()) {
         if (pendingTrafficEvent instanceof LineGuidedTrafficRouteController.AreaIntersectionEvent) {
            LineGuidedTrafficRouteController.AreaIntersectionEvent ev =
                  (LineGuidedTrafficRouteController.AreaIntersectionEvent) pendingTrafficEvent;
            AreaNode<Agent> area = ev.getRestrictedAreaData().getAreaNode();
            switch (ev.getIntersectionType()) {
               case ENTER:
                  if (!area.contains(data.getAgent())) {
                     area.notifyReadyToEnter(data.getAgent());
                  }
                  break;
               case EXIT:
                  if (area.contains(data.getAgent())) {
                     area.notifyReadyToExit(data.getAgent());
                  }
                  break;

            }
         }
      }

   }

   LineGuidedTrafficManager getMovementManager() {
      // The traffic manager also supplies traffic events and collision checks.
      return controller.getSettings().getTrafficManager();
   }

   TransporterControl getTransporterControl() {
      return controller.getSettings().getTransporterControl();
   }

   /**
    * Handles one area intersection when the agent reaches it; run removes its own event before
    * rescheduling, so the next pending intersection becomes first and gets scheduled.
    */
   private static class AreaEventExecutor extends EventExecutor.Event {

      @MireMexCustomSerialization
      private final transient LineGuidedTransporterData owner;
      @MireMexCustomSerialization
      private final transient LineGuidedTrafficRouteController.AreaIntersectionEvent event;

      AreaEventExecutor(LineGuidedTransporterData owner, LineGuidedTrafficRouteController.AreaIntersectionEvent event) {
         this.owner = owner;
         this.event = event;
      }

      @Override
      void run() {
         switch (event.getIntersectionType()) {
            case ENTER:
               enterArea();
               break;
            case EXIT:
               exitArea();
               break;
         }

         owner.getRouteInfo().pendingTrafficEvents.remove(event);
         owner.getRouteInfo().scheduleEvents();

         // Asks the controller to update the agent so route processing sees the area change.
         owner.getController().updateAgent(owner.getAgent());
      }

      private void enterArea() {
         if (getArea().contains(owner.getAgent())) {
            return;
         }
         getArea().notifyReadyToEnter(owner.getAgent());
      }

      private void exitArea() {
         if (!getArea().contains(owner.getAgent())) {
            return;
         }
         getArea().notifyReadyToExit(owner.getAgent());
      }

      private AreaNode<Agent> getArea() {
         return getRestrictedAreaData().getAreaNode();
      }

      private RestrictedAreaData getRestrictedAreaData() {
         return event.getRestrictedAreaData();
      }
   }

   /**
    * Fires at the end of the active movement and only asks the controller to update the agent;
    * updateRoute then decides whether to advance or block.
    */
   private static class AdvanceExecutor extends EventExecutor.Event {

      final LineGuidedTransporterData owner;

      private AdvanceExecutor(LineGuidedTransporterData owner) {
         this.owner = owner;
      }

      @Override
      void run() {
         owner.getController().updateAgent(owner.getAgent());
      }
   }
}
