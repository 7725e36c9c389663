/*
 * Makes a trailer agent follow its tugger. attachTo binds the delegate once to the tugger and its
 * transporter and movable extensions, and setTrailerIndex then fixes the trailer's center distance
 * behind the tugger; position methods dereference these, so both must run first. updatePosition
 * picks among four modes: parking at the route location when the tugger's movement is inactive,
 * following inside a lift, tracking an active command by offset along the tugger's route or
 * trajectory, or translating back from a recorded start point by the distance the tugger has since
 * travelled. updateTrailerPosition records that start point and distance, computePosition consumes
 * them and caches the result in currentPosition. Route lookups walk the tugger's cached routes and
 * movements from newest to oldest, summing lengths until the trailer's distance behind is covered.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;

import java.util.List;

class TrailerDelegate extends ExtEntityDelegate<ExtEntity> {

   /** Tugger. */
   @MireMexCustomSerialization
   private transient Agent agent;
   /** Tugger's transporter extension. */
   @MireMexCustomSerialization
   private transient TransporterExtension transporterExtension;
   /** Tugger's movable extension. */
   @MireMexCustomSerialization
   private transient MovableExtension movableExtension;
   /** Index of trailer. */
   private int trailerIndex;
   /** Distance from the center of the tugger to the center of this trailer. */
   private double distance;
   /** Position of trailer translation. */
   private Position trailerStartPosition = new Position();
   /** Distance travelled by the tugger when {@code trailerStartPosition} was recorded. */
   private double trailerOffset = 0;
   /** True if the trailer is attached to the route. */
   private boolean attached = true;
   /** The last known position of trailer. */
   private Position currentPosition;
   /** Lift the trailer is in (if any). */
   @MireMexCustomSerialization
   private transient Lift lift;

   /** Animation representing the agent delegate. */
   ShapeTopLevelPresentationGroup defaultAnimation = null;
   private static final long serialVersionUID = 1L;

   TrailerDelegate(Agent agent) {
      super(agent);
   }

   int getTrailerIndex() {
      return trailerIndex;
   }

   void attachTo(Agent agent) {
      // Binding happens once: a second call, or a null agent, throws, so a delegate never switches
      // tugger.
      if (this.agent == null && agent != null) {
         this.agent = agent;
         this.transporterExtension = TransporterExtension.ext(agent);
         this.movableExtension = MovableExtension.of(agent);
      } else {
         throw new RuntimeException();
      }
   }

   private TuggerComponent getTugger() {
      return transporterExtension.tugger();
   }

   private void setOffsetPosition(Position startPosition, double deltaOffset) {
      trailerStartPosition.setLocation(startPosition);
      trailerOffset = deltaOffset;
   }

   protected void updateTrailerPosition() {
      // Each trailer follows the agent directly ahead: the tugger for index 0, otherwise the
      // previous trailer.
      Position leaderPosition = trailerIndex == 0 ? agent.getPosition() :
            transporterExtension.getTrailer(trailerIndex - 1).getPosition();
      // The tugger's travelled distance in meters is stored with the start point so
      // computePosition can measure how far it moved since; clearing currentPosition marks the
      // cache stale.
      setOffsetPosition(leaderPosition, movableExtension.getDistanceTravelled(AgentConstants.METER));
      currentPosition = null;
   }

   Agent getLeadAgent() {
      return agent;
   }

   TransporterExtension getTransporterExtension() {
      return transporterExtension;
   }

   boolean isAttached() {
      return attached;
   }

   public void resetToRoute() {
      // Re-attaching re-records the start point and places the trailer at the freshly computed
      // follow position.
      attached = true;
      updateTrailerPosition();
      getAgent().setPosition(computePosition());
   }

   boolean isLastTrailer() {
      if (transporterExtension != null) {
         // Trailers are indexed from 0, so with 3 trailers the last one has index 2.
         int lastIndex = transporterExtension.getNumberOfTrailers() - 1;
         if (getTrailerIndex() == lastIndex) { // last trailer
            return true;
         }
      } else {
         throw new RuntimeException("Internal error: the trailer does not have leader");
      }
      return false;
   }

   void setLift(Lift lift) {
      this.lift = lift;
   }

   Lift getLift() {
      return lift;
   }

   double getRemainingDistance() {
      double distance = 0;
      // Sums the lengths of the tugger's movements after the one the trailer is on; with no
      // current movement the index stays -1 and every movement counts, and a movement absent from
      // the list gives 0.
      List<ITransporterMovementData> routeData = getTugger().getMovementsData();
      if (routeData == null || routeData.isEmpty()) {
         return distance;
      }
      ITransporterMovementData currentData = getCurrentMovementData();
      int index = -1;
      if (currentData != null) {
         index = routeData.indexOf(currentData);
         if (index < 0) {
            return distance;
         }
      }
      for (int i = index + 1; i < routeData.size(); i++) {
         distance += routeData.get(i).getDistance(AgentConstants.METER);
      }
      return distance;
   }

   ITransporterMovementData getCurrentMovementData() {
      ITransporterMovementData result = (ITransporterMovementData) movableExtension.getMovementState();
      List<ITransporterMovementData> movementsData = getTugger().getMovementsData();
      double currentDistance;
      // The trailer's position in the tugger's current movement is that movement's distance minus
      // the trailer's distance behind; a negative value means the trailer is still on an earlier
      // movement.
      if (result != null) {
         currentDistance = result.getDistance(AgentConstants.METER) - getDistanceMeters();
      } else {
         if (getTransporterExtension().getActiveCommand() != null) {
            currentDistance = getLeaderDistance() - getDistanceMeters();
         } else {
            currentDistance = -getDistanceMeters();
         }
      }
      // Movements are added back from the last one down to index 1 until the total is
      // non-negative, e.g. -7 with movements [A, B, C] where C is 4 and B is 5 gives -3, then 2,
      // returning B; index 0 is the fallback. The !(x >= 0) form also treats NaN as negative.
      if (!movementsData.isEmpty() && !(currentDistance >= 0)) {
         for (int i = movementsData.size() - 1; i > 0; i--) {
            ITransporterMovementData data = movementsData.get(i);
            currentDistance += data.getDistance(AgentConstants.METER);
            if (currentDistance >= 0) {
               return data;
            }
         }
         return movementsData.get(0);
      }
      return result;
   }

   RouteData getRouteDataAtOffset(double offset) {
      switch (transporterExtension.getNavigationType()) {
      case FREE_SPACE_NAVIGATION:
         throw new RuntimeException(
               "Internal error: free-space navigation does not have route data");
      case PATH_GUIDED_NAVIGATION:
         double distance = offset;
         LineGuidedTransporter transporter = (LineGuidedTransporter) movableExtension.getMovementState();
         // With no cached routes, or one cached route and a positive offset, the tugger's current
         // route is returned directly.
         if (transporter != null && (getTugger().getCachedRouteData().isEmpty()
               || getTugger().getCachedRouteData().size() == 1 && offset > 0)) {
            return transporter.getRouteInfo().getRouteData();
         }
         // Leave offsets are added from the newest cached route to the oldest until the total is
         // non-negative, e.g. offset -8 with newest offsets 5 and 6 gives -3, then 3, choosing the
         // second-newest route; index 0 always returns, so the line after the loop is reached only
         // when the cache is empty.
         for (int i = getTugger().getCachedRouteData().size() - 1; i >= 0; i--) {
            distance += (Double) getTugger().getCachedRouteDataLeaveOffset().get(i);
            if (distance >= 0 || (distance < 0 && i == 0)) {
               return (RouteData) getTugger().getCachedRouteData().get(i);
            }
         }
         return getTugger().getCurrentRouteData();
      default:
         return null;
      }
   }

   RouteData getRouteData() {
      switch (transporterExtension.getNavigationType()) {
      case FREE_SPACE_NAVIGATION:
         throw new RuntimeException(
               "Internal error: free-space navigation does not have route data");
      case PATH_GUIDED_NAVIGATION:
         LineGuidedTransporter transporter = (LineGuidedTransporter) movableExtension.getMovementState();
         double distance = 0;
         if (transporter != null) {
            // The trailer's offset is the tugger's progress on its route minus the trailer's
            // distance; with no line-guided movement state the result is null.
            return getRouteDataAtOffset(transporter.getProgress().getDistance() - getDistanceMeters());
         }
      }
      return null;
   }

   @Override
   public void updatePosition() {
      // Until attachTo runs there is no tugger to follow, so nothing moves.
      if (transporterExtension == null) {
         return;
      }
      IRouteLocation routeLocation = transporterExtension.getTrailerLocation(this);
      Position routePosition = routeLocation != null ? routeLocation.getPosition() : null;
      Agent agent = getAgent();
      MovementState state = movableExtension.getMovementState();
      AbstractTransporterMovementData transporterMovementData =
            state instanceof AbstractTransporterMovementData ?
                  (AbstractTransporterMovementData) state :
                  null;
      // A trailer that has a route location, is not in a lift, and whose tugger movement is
      // inactive is parked at that location and detached; a location in another space is ignored.
      if (routePosition != null && getLift() == null && transporterMovementData != null && !transporterMovementData.isActive()) {
         if (routeLocation.getSpace() != getSpace()) {
            return;
         }
         Position positionCopy = new Position(routeLocation.getPosition());
         // Rotations that are not automatic keep the agent's own values rather than the route's
         // orientation.
         if (!agent.isAutomaticHorizontalRotation()) {
            positionCopy.setRotation(agent.getRotation());
         }
         if (!agent.isAutomaticVerticalRotation()) {
            positionCopy.setVerticalRotation(agent.getVerticalRotation());
         }
         agent.setPosition(positionCopy);
         // Once detached, the trailer stops following until resetToRoute re-attaches it.
         attached = false;
      } else if (getLift() != null) {
         // force reevaluation of lastPosition
         if (transporterExtension.getRouteData() != null
               && transporterExtension.getActiveCommand() == null) {
            // In a lift with route data and no active command only the follow position is
            // recomputed, otherwise the trailer is re-attached; either way the cached
            // currentPosition is applied.
            computePosition();
         } else {
            resetToRoute();
         }
         agent.setPosition(getLastPosition());
         return;
      } else if (transporterExtension.getActiveCommand() != null) {
         // When the tugger is at least the trailer's own distance from the start of its movement,
         // the trailer snaps to the follow path; otherwise it is placed at that offset, with the
         // follow path as fallback when no position is found.
         double leaderDistance = getLeaderDistance();
         if (getDistanceMeters() - leaderDistance <= 0) {
            resetToRoute();
         } else {
            Position position = getPositionAtOffset(leaderDistance);
            if (position != null) {
               agent.setPosition(position);
            } else {
               resetToRoute();
            }
         }
         return;
      } else if (attached) {
         // While attached, the position is recomputed only when something is moving or nothing is
         // cached; the start point is re-recorded only while towing, otherwise the old start point
         // is reused.
         boolean movable = transporterExtension.isMoving()
               || transporterMovementData != null && transporterMovementData.isActive();
         if (movable || currentPosition == null) {
            if (transporterExtension.isTowing()) {
               updateTrailerPosition();
            }
            computePosition();
         }
        agent.setPosition(getLastPosition());
      }
   }

   void syncLevelAndNetwork() {
      // Moves the trailer, and any agent it carries, onto the level and network of its route
      // location; the level system unlinks it from the old level before attaching it to the new
      // one.
      IRouteLocation routeLocation = transporterExtension.getTrailerLocation(this);
      if (routeLocation == null) {
         return;
      }
      Agent space = getSpace();
      Position routePosition = routeLocation != null ? routeLocation.getPosition() : null;
      INetwork newNetwork = routeLocation.getNetwork();
      Level newLevel = routeLocation.getLevel();
      Agent loadedAgent = getTugger().getLoadedAgent(getAgent());
      if (newLevel != getLevel()) {
         LevelSystem oldLevel =
               transporterExtension.getFleet().getSettings().getLevelSystem(getLevel());
         LevelSystem level = transporterExtension.getFleet().getSettings().getLevelSystem(newLevel);
         oldLevel.unlinkAgent(getAgent());
         setLevel(newLevel);
         level.attachAgent(getAgent());
         if (loadedAgent != null) {
            loadedAgent.setLevel(newLevel);
         }
      }
      if (newNetwork != null && newNetwork != getNetwork()) {
         setNetwork(newNetwork);
         if (loadedAgent != null) {
            loadedAgent.setNetwork(newNetwork);
         }
      }
      // The space is captured before the changes, so the position is refreshed only if moving
      // levels changed it.
      if (space != getSpace()) {
         updatePosition();
      }
   }

   private double getLeaderDistance() {
      double distance = 0;
      List<ITransporterMovementData> data = transporterExtension.tugger().getMovementsData();
      if (data.isEmpty()) {
         return 0;
      }
      // The distance is measured from the tugger to the start of its newest movement: point 0 of a
      // free-space trajectory, or the command's route offset on the route found at offset 0.
      ITransporterMovementData currentData = data.get(data.size() - 1);
      if (currentData instanceof FreeSpaceAgent) {
         FreeSpaceAgent freeSpaceAgent = (FreeSpaceAgent) currentData;
         distance = Utilities.getDistance(agent.getX(), agent.getY(),
               freeSpaceAgent.trajectory.getPoint(0).getX(),
               freeSpaceAgent.trajectory.getPoint(0).getY());
      } else {
         if (getRouteDataAtOffset(0) != null) {
            ICommand.CommandType type;
            switch (getTransporterExtension().getNavigationType()) {
            case FREE_SPACE_NAVIGATION:
               type = ICommand.CommandType.FREE_SPACE_SEND_TO;
               break;
            case PATH_GUIDED_NAVIGATION:
               type = ICommand.CommandType.LINE_GUIDED_SEND_TO;
               break;
            default:
               throw new RuntimeException("Internal error: unsupported navigation type");
            }
            AbstractTransporterCommand command =
                  (AbstractTransporterCommand) CommandRegistry.get(getLeadAgent()).getCommand(type);
            Position leaderPosition = getRouteDataAtOffset(0)
                  .getLocationAtOffset(command.getRouteOffset(), AgentConstants.METER)
                  .getPosition();
            distance = Utilities.getDistance(
                  agent.getX(), agent.getY(),
                  leaderPosition.getX(), leaderPosition.getY());
         }
      }
      // The distance is in the space's drawing units, and the scale converts it to meters.
      return agent.getSpace().getScale().toLengthUnits(distance, AgentConstants.METER);
   }

   private Position getPositionAtOffset(double distance) {
      switch (getTransporterExtension().getNavigationType()) {
      case FREE_SPACE_NAVIGATION:
         ITransporterMovementData currentData = getCurrentMovementData();
         if (currentData instanceof FreeSpaceAgent) {
            FreeSpaceAgent freeSpaceAgent = (FreeSpaceAgent) currentData;
            return freeSpaceAgent.trajectory.getTrailerPosition(this,
                  distance);
         }
         return null;
      case PATH_GUIDED_NAVIGATION:
         SendToCommand command = (SendToCommand) CommandRegistry.get(getLeadAgent())
               .getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
         // Path-guided: the trailer's route offset is the command's route offset minus how far the
         // trailer lies beyond the given distance; a zero distance uses the tugger's current
         // route.
         double offsetFromLeader = getDistanceMeters() - distance;
         RouteData rd = distance == 0 ? getTugger().getCurrentRouteData() : getRouteDataAtOffset(command.getRouteOffset() - offsetFromLeader);
         return rd.getLocationAtOffset(command.getRouteOffset() - offsetFromLeader, AgentConstants.METER)
               .getPosition();
      default:
         throw new RuntimeException("Internal error: unsupported navigation type");
      }
   }

   IMovement getMovementAt(TuggerComponent tuggerComponent, LineGuidedTransporter unit) {
      // A trailer further back than the tugger's progress on its current route lies on an earlier
      // cached route.
      if (getRawDistance() > unit.getProgress().getDistance()) {
         return getMovementFromCache(tuggerComponent, unit);
      } else {
         return getMovementOnRoute(unit);
      }
   }

   private IMovement getMovementOnRoute(LineGuidedTransporter unit) {
      LineGuidedRouteProcessor.RouteInfo routeInfo = unit.getRouteInfo();
      RouteData rd = unit.getRouteData();
      // Steps back from the current movement, subtracting earlier movement lengths from the
      // trailer's distance past the route start, e.g. 10 with start 2 gives 8, then minus 5 and 4
      // gives -1, returning movement 0; null when the route start is reached first.
      double distance = getRawDistance() - routeInfo.getStartOffset();
      if (distance <= 0) {
         return routeInfo.getCurrentMovement();
      }
      int movementIndex = routeInfo.getCurrentMovementIndex();
      do {
         if (!(distance > 0)) {
            return rd.getMovement(movementIndex);
         }
         if (movementIndex == 0) {
            return null;
         }
         movementIndex--;
         distance -= rd.getMovement(movementIndex).distance(AgentConstants.METER);
      } while (!(distance > 0) || movementIndex != 0);
      return null;
   }

   /**
    * Each cached route counts from its start up to its leave offset; movements starting past it
    * are skipped. Example: movements of 3 and 5 with offset 6 add 3 and then 3. The first movement
    * whose running total passes the trailer's distance is returned.
    */
   private IMovement getMovementFromCache(TuggerComponent tuggerComponent, LineGuidedTransporter unit) {
      List<Double> leaveOffset = tuggerComponent.getCachedRouteDataLeaveOffset();
      List<RouteData> currentRoute = tuggerComponent.getCachedRouteData();
      // The running total starts at the tugger's progress, so each cached route extends the
      // distance further back.
      double distance = unit.getProgress().getDistance();
      IMovement result = null;
      for (int i = currentRoute.size() - 1; i >= 0; i--) {
         RouteData route = currentRoute.get(i);
         List<IMovement> movements = route.getMovements();
         double leaveDistance = 0;
         double offset = leaveOffset.get(i);
         for (IMovement movement : movements) {
            leaveDistance += movement.distance(AgentConstants.METER);
         }
         for (int k = movements.size() - 1; k >= 0; k--) {
            IMovement movement = movements.get(k);
            double movementDistance = movement.distance(AgentConstants.METER);
            leaveDistance -= movementDistance;
            if (leaveDistance >= offset) {
               continue;
            }
            distance += Math.min(movementDistance, offset - leaveDistance);
            if (distance > getRawDistance()) {
               return movement;
            }
         }
      }
      return result;
   }

   private Position getLastPosition() {
      return currentPosition;
   }

   private Position computePosition() {
      double deltaDistance;
      // deltaDistance is the gap to the agent directly ahead: the full distance for index 0,
      // otherwise the difference from the previous trailer's distance.
      if (trailerIndex == 0) {
         deltaDistance = distance;
      } else {
         deltaDistance = distance - ((TrailerDelegate) transporterExtension.getTrailer(trailerIndex - 1)
               .ext(TrailerDelegate.class)).distance;
      }
      Agent lead = trailerIndex == 0 ?
            agent :
            transporterExtension.getTrailer(trailerIndex - 1);
      // As the tugger advances, the recorded distance minus the current one shrinks the gap, e.g.
      // gap 3 m, recorded 10 m, now 12 m leaves 1 m to translate back from the start point.
      double distanceFromLeader = deltaDistance
            + (trailerOffset - transporterExtension.getDistanceTravelled(AgentConstants.METER));
      // Pixels per meter in the leader's space, used to scale the translation.
      double coeff = lead.getSpace().getScale().toPixels(1, AgentConstants.METER);

      currentPosition = ORCASolver.translate(trailerStartPosition, -distanceFromLeader * coeff);
      if (!getAgent().isAutomaticHorizontalRotation()) {
         currentPosition.setRotation(getAgent().getRotation());
      }
      if (!getAgent().isAutomaticVerticalRotation()) {
         currentPosition.setVerticalRotation(getAgent().getVerticalRotation());
      }
      return currentPosition;
   }

   double getDistanceIn(LengthUnits units) {
      return AgentConstants.METER.convertTo(distance, units);
   }

   double getDistanceMeters() {
      return getDistanceIn(AgentConstants.METER);
   }

   void setTrailerIndex(int trailerIndex) {
      this.trailerIndex = trailerIndex;
      this.distance = computeTrailerOffset(
            agent.getLength(AgentConstants.METER),
            transporterExtension.getFleet().tuggerTrailerGap(AgentConstants.METER),
            getLength(AgentConstants.METER),
            trailerIndex);
   }

   /**
    * Computes the distance from the center of the leader to the center of the trailer
    * with the given index.
    *
    * @return distance in the units of the given lengths
    */
   static double computeTrailerOffset(double leaderLength, double trailerGap, double trailerLength, int trailerIndex) {
      // Example: leader 4, gap 1 and trailer 2 give 2 + 1 + 1 = 4 for index 0 and 2 + 2 + 3 = 7
      // for index 1, so consecutive trailers sit a gap plus a trailer length apart.
      return leaderLength / 2
            + (trailerIndex + 1) * trailerGap
            + (trailerIndex + 0.5) * trailerLength;
   }

   @Override
   public void onDestroy() {
      // The tugger references are cleared so a destroyed trailer no longer points at its tugger.
      agent = null;
      transporterExtension = null;
      movableExtension = null;
      trailerStartPosition = null;
      super.onDestroy();
   }

   public Class<ExtEntity> extClass() {
      return ExtEntity.class;
   }

   @Override
   public double getSpeed(SpeedUnits u) {
      // The trailer reports the tugger's speed.
      return agent.getSpeed(u);
   }

   public double getSpeed() {
      return this.getSpeed(AgentConstants.MPS);
   }

   static TrailerDelegate get2(Agent agent) {
      return (TrailerDelegate) agent.ext(TrailerDelegate.class);
   }

   static TrailerDelegate find(Agent agent) {
      return (TrailerDelegate) agent.tryExt(TrailerDelegate.class);
   }

   public ShapeTopLevelPresentationGroup getDefaultAnimation() {
      // Built lazily on first request and then reused.
      if (defaultAnimation == null) {
         defaultAnimation = createDefaultAnimation();
      }
      return defaultAnimation;
   }

   public ShapeTopLevelPresentationGroup createDefaultAnimation() {
      Agent agent = getAgent();
      // The trailer takes the tugger's color before its rectangle shape is built.
      agent.setColor(this.agent.getColor());
      return new ShapeTopLevelPresentationGroup(agent, true, 0.0, 0.0, 0.0, 0.0, new Object[]{new AgentRectangleShape(getAgent(), false)});
   }

   public double getRawDistance() {
      // The raw distance is in meters, the unit setTrailerIndex computes it in.
      return distance;
   }


}
