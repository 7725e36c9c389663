package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Statechart;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLight;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import java.util.List;
import java.util.Set;

public class Car_xjal extends Agent implements ICar {
   public RoadNetworkDescriptor roadNetworkDescriptor;
   private Trajectory routeFollower;
   private double laneOffset2;
   private double arcStartPosition;
   private double acceleration;
   private Vec2D currentSideStop;
   private double acceleration2;
   private double speed2;
   private GuidelineSegment currentSegment;
   @MireMexCustomSerialization
   private transient Car_xjal blockingCar;
   private double blockingDistance;
   private double lengthRemaining;
   private int arcIndex;
   private int arcIndex2;
   private Graph<RoadNode, Guideline>.Node currentNode2;
   private double distanceToNode;
   private CallbackControlPointEvent controlPointEvent;
   private Graph<RoadNode, Guideline>.Node currentNode;
   private Graph<RoadNode, Guideline>.Arc currentArc;
   private double lastSpeed;
   private AbstractRoadMarkup currentMarkup;
   private int laneIndex;
   private SideStop currentSpot;
   private RoadSidePart approachLink;
   private HasLength blockingPoint;
   private double accelerationRate;
   private double decelerationRate;
   private StopLineGroup laneGuide;
   private Graph<LogicalRoadGraphNode, RoadSegment>.Node targetNode;
   private PositionKind conflictType;
   private SplitControlPoint splitPoint;
   private ToleranceComparator currentLane2;
   private ToleranceComparator distanceComparator;
   private Guideline laneChangeArc;
   private HasLength firstBlocking;
   private double desiredGap;
   private double brakingDistance;
   private double lanePosition;
   private double changeAccel;
   private double exitProgress;
   private double accelerationLimit;
   private List<Progress> neighbours;
   private double minGap;
   private TrafficStop parkingState;
   private List<Progress> followers;
   private CarMoveTo moveTo;
   private MergingControlPoint laneChangeMovement;
   double followerGap;
   private double odometer;
   private double jerk;
   private Vec2D position;
   private double heading;
   private double slope;
   private boolean isParked;
   private boolean isStopping;
   @MireMexCustomSerialization
   private transient Set<Car_xjal> ignoredCars;
   private double brakeTimer;
   private double pedestrianDistance;
   private boolean isMerging;
   private double changeTime;
   private int fromLaneIndex;
   private boolean hasRoute;
   private boolean changingFlag;
   @MireMexInternalCodegenAPI
   protected static final int CLASS_VERSION = 1;
   public Statechart<control_state> control = new Statechart(this, (short)7);
   @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
   )
   public static final control_state notInNetwork = control_state.notInNetwork;
   @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
   )
   public static final control_state atRoadMarkup = control_state.atRoadMarkup;
   @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
   )
   public static final control_state atSideStop = control_state.atSideStop;
   @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
   )
   public static final control_state leavingSideStop = control_state.leavingSideStop;
   @MireMexCustomProposalPriority(
      type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT
   )
   public static final control_state moving = control_state.moving;
   @MireMexInternalCodegenAPI
   protected static final int CODEGEN_FLAG_D = 1;
   protected Level level;
   protected ShapeTopLevelPresentationGroup presentationGroup;
   protected ShapeModelElementsGroup modelElementsGroup;

   @Override
   public double getDistanceDriven() {
      this.refresh();
      // Distance driven is the odometer minus the baseline kept in jerk. refresh() runs first so
      // both use the odometer as refreshed at this call.
      return this.fromInternalLength(this.odometer - this.jerk, LengthUnits.METER);
   }

   @Override
   public double getDistanceDriven(LengthUnits units) {
      this.refresh();
      return this.fromInternalLength(this.odometer - this.jerk, units);
   }

   @Override
   public void resetDistanceDriven() {
      this.refresh();
      // After a reset, readings count from zero.
      this.jerk = this.odometer;
   }

   @Override
   public int getLaneIndex() {
      // Returns -1 unless the current markup is a Road; a null markup also gives -1.
      return this.currentMarkup != null && this.currentMarkup instanceof Road ? this.laneIndex : -1;
   }

   double getLateralOffset() {
      return this.followerGap;
   }

   private double toInternalLength(double value, LengthUnits units) {
      return this.roadNetworkDescriptor.toInternalLength(value, units);
   }

   private double fromInternalLength(double value, LengthUnits units) {
      return this.roadNetworkDescriptor.fromInternalLength(value, units);
   }

   private double speedKph(double internalSpeed) {
      return this.toInternalSpeed(this.internalFromMeters(this.fromInternalLength(internalSpeed, LengthUnits.METER)), SpeedUnits.KPH);
   }

   // Notifies the control points ahead on the route (within the look-ahead limit) about this car's approach
   void processPathEvents() {
      // The value passed to control points as the car's extra distance starts as
      // pedestrianDistance + changeTime. Intersection exits and yield signs below change it.
      double currentDistance = this.pedestrianDistance + this.changeTime;
      double distance = 0.0;
      GuidelineSegment lastSegment = null;
      double maxLimit = this.getMaxSpeedLimit();
      AbstractRoadMarkup currentMarkup = null;
      List<GuidelineSegment> segments = this.routeFollower.getSegments();
      int i = 0;
      boolean lastIntersection = false;
      // The stored split is dropped once that split no longer holds this car.
      if (this.splitPoint != null && !this.splitPoint.containsCar(this)) {
         this.splitPoint = null;
      }

      // Scanning covers only getMaxSpeedLimit() of route ahead. It also returns early at the first
      // control point at or past that limit, or at an unavailable stop, so points beyond are never
      // notified.
      while(i < segments.size() && this.distanceComparator.isClearlyLess(distance, maxLimit)) {
         GuidelineSegment segment = (GuidelineSegment)segments.get(i);
         AbstractRoadMarkup segmentMarkup = segment.getMarkup();
         // lastIntersection latches once the route goes from an intersection segment to a
         // non-intersection one. From then on, the extra distance is zeroed for points at a
         // positive offset and after every segment.
         if (segmentMarkup == null || !(segmentMarkup instanceof Intersection)) {
            if (currentMarkup != null && currentMarkup instanceof Intersection) {
               lastIntersection = true;
            }
         }

         // The car's own segment is measured from its current offset and later ones from zero. A
         // partial segment is replaced by its base segment, and its offset2 becomes the start, so
         // base control points before offset2 are skipped.
         double startOffset = segment == this.currentSegment ? this.getCurrentOffset() : 0.0;
         GuidelineSegment currentSegment = segment;
         if (segment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment partial = (PartialGuidelineSegment)segment;
            currentSegment = partial.getBaseSegment();
            startOffset = partial.getOffset2();
         }

         for (Pair cpPair : currentSegment.getControlPoints()) {
            IdentifiedPoint controlPoint = (IdentifiedPoint)cpPair.getFirst();
            double offset = (Double)cpPair.getSecond();
            if (lastIntersection && this.distanceComparator.isClearlyGreater(offset, 0.0)) {
               currentDistance = 0.0;
            }

            if (this.distanceComparator.isGreaterOrEqual(offset, startOffset)) {
               // Distance from the car to the point: with 30 already accumulated, offset 12 and
               // start 0, this is 42.
               double remaining = distance + offset - startOffset;
               if (!this.distanceComparator.isClearlyLess(remaining, maxLimit)) {
                  return;
               }

               if (controlPoint instanceof CrossingControl) {
                  CrossingControl crossing = (CrossingControl)controlPoint;
                  crossing.addCar(this, currentSegment, remaining, currentDistance);
               } else if (controlPoint instanceof MergingControlPoint) {
                  MergingControlPoint merge = (MergingControlPoint)controlPoint;
                  if (merge.isActive()) {
                     // The merge this car is changing lanes through, or any inactive merge, is
                     // registered against the previous route segment. On the first segment there
                     // is none, so nothing is registered.
                     if (merge == this.laneChangeMovement) {
                        if (lastSegment != null) {
                           merge.registerArrival(this, lastSegment, remaining, currentDistance);
                        }
                     } else {
                        merge.registerArrival(this, currentSegment, remaining, currentDistance);
                     }
                  } else if (lastSegment != null) {
                     merge.registerArrival(this, lastSegment, remaining, currentDistance);
                  }
               } else if (controlPoint instanceof TrafficStop) {
                  TrafficStop stop = (TrafficStop)controlPoint;
                  if (stop.getStopLine() != null) {
                     StopLine stopLine = stop.getStopLine();
                     if (stopLine.isYieldSign()) {
                        TrafficLight light = this.roadNetworkDescriptor.getTrafficLight(stopLine);
                        // A yield sign with no traffic light, or with its light off, sets the
                        // extra distance to -10. The field is also set, so the next call starts
                        // from it, and the intersection latch is cleared.
                        if (light == null || !light.isOn()) {
                           currentDistance = -10.0;
                           this.pedestrianDistance = -10.0;
                           lastIntersection = false;
                        }
                     }
                  }

                  // An unavailable stop ends the scan: nothing behind it learns about this car.
                  if (!stop.isAvailable()) {
                     return;
                  }
               } else if (controlPoint instanceof SortedCarQueue) {
                  SortedCarQueue queue = (SortedCarQueue)controlPoint;
                  queue.insert(this, remaining);
               }
            }
         }

         if (lastIntersection) {
            currentDistance = 0.0;
         }

         // Advances by the base segment length past the start plus its shift. The index jumps by
         // getCopies(), so several list entries can be passed at once. lastSegment becomes the
         // base of the entry just before the new index.
         distance += currentSegment.getLength() - startOffset + currentSegment.getShift();
         i = (int)((double)i + currentSegment.getCopies());
         if (i > 0 && i <= segments.size()) {
            lastSegment = (GuidelineSegment)segments.get(i - 1);
            if (lastSegment instanceof PartialGuidelineSegment) {
               lastSegment = ((PartialGuidelineSegment)lastSegment).getBaseSegment();
            }
         }

         currentMarkup = segmentMarkup;
      }

   }

   // Looks ahead along the route for the nearest car, stop and control points that limit this car's movement
   void findNearestObstacle() {
      // All outputs are reset to "nothing found" (null or positive infinity) before scanning, so
      // values from an earlier call never survive. accelerationRate, lengthRemaining and
      // desiredGap hold distances here.
      this.blockingCar = null;
      this.blockingDistance = Double.POSITIVE_INFINITY;
      this.neighbours.clear();
      this.followers.clear();
      this.parkingState = null;
      this.blockingPoint = null;
      this.firstBlocking = null;
      this.lengthRemaining = Double.POSITIVE_INFINITY;
      this.accelerationRate = Double.POSITIVE_INFINITY;
      boolean pending = this.hasPendingStop();
      double distance = 0.0;
      double maxLimit = this.getLookAheadLimit();
      List<GuidelineSegment> segments = this.routeFollower.getSegments();
      int i = 0;
      SplitControlPoint pendingSplit = null;
      // While the car is inside a split, the split's leader is taken as the first candidate. Later
      // candidates must be clearly closer to replace it.
      if (this.splitPoint != null && this.splitPoint.containsCar(this)) {
         SplitControlPoint.SplitControlPointCarDescriptor descriptor = this.splitPoint.getDescriptor(this);
         Pair leader = this.splitPoint.findLeader(this, descriptor.point);
         if (leader.getFirst() != null) {
            double carDistance = (Double)leader.getSecond();
            if (!this.ignoredCars.contains(leader.getFirst())) {
               this.blockingCar = (Car_xjal)leader.getFirst();
               this.blockingDistance = carDistance;
               this.conflictType = PositionKind.SPLIT;
            }
         }
      }

      while(i < segments.size() && this.distanceComparator.isClearlyLess(distance, maxLimit)) {
         GuidelineSegment segment = (GuidelineSegment)segments.get(i);
         double startOffset = segment == this.currentSegment ? this.getCurrentOffset() : 0.0;
         GuidelineSegment currentSegment = segment;
         if (segment instanceof PartialGuidelineSegment) {
            PartialGuidelineSegment partial = (PartialGuidelineSegment)segment;
            currentSegment = partial.getBaseSegment();
            startOffset = partial.getOffset2();
         }

         for (Car_xjal car : currentSegment.getCars()) {
            // Cars behind the start offset, and this car itself, are skipped. Only the first car
            // per segment that beats the current blocking distance is taken.
            if (car == this || !this.distanceComparator.isGreaterOrEqual(car.getCurrentOffset(), startOffset)) {
               continue;
            }

            double remaining = car.getCurrentOffset() + distance - startOffset;
            if (this.distanceComparator.isClearlyLess(remaining, maxLimit) && (this.blockingCar == null || this.distanceComparator.isClearlyLess(remaining, this.blockingDistance)) && !this.ignoredCars.contains(car)) {
               this.blockingCar = car;
               this.blockingDistance = remaining;
               this.conflictType = PositionKind.ON_TRAJECTORY;
               break;
            }
         }

         // A split found on the previous segment is checked once more with its nearest car
         // measured from the start of this segment, then forgotten.
         if (pendingSplit != null) {
            Pair memberCar = pendingSplit.findNearestCar();
            if (memberCar.getFirst() != null) {
               double remaining = (Double)memberCar.getSecond() + distance;
               if (this.distanceComparator.isClearlyLess(remaining, this.blockingDistance) && !this.ignoredCars.contains(memberCar.getFirst())) {
                  this.blockingCar = (Car_xjal)memberCar.getFirst();
                  this.blockingDistance = remaining;
                  this.conflictType = PositionKind.SPLIT;
               }
            }

            pendingSplit = null;
         }

         for (Pair cpPair : currentSegment.getControlPoints()) {
            IdentifiedPoint controlPoint = (IdentifiedPoint)cpPair.getFirst();
            double offset = (Double)cpPair.getSecond();
            if (!this.distanceComparator.isGreaterOrEqual(offset, startOffset)) {
               continue;
            }

            double remaining = distance + offset - startOffset;
            if (!this.distanceComparator.isClearlyLess(remaining, maxLimit)) {
               return;
            }

            if (controlPoint instanceof CrossingControl) {
               CrossingControl crossing = (CrossingControl)controlPoint;
               Pair nextPair = crossing.nextCarToGo(this);
               // The crossing's next car counts only at a distance strictly above zero and below
               // the current blocking distance. Every other arrival is kept in neighbours with
               // both distances reduced by the car lengths.
               if (nextPair.getFirst() != null && this.distanceComparator.isClearlyLess((Double)nextPair.getSecond(), this.blockingDistance) && this.distanceComparator.isClearlyGreater((Double)nextPair.getSecond(), 0.0) && !this.ignoredCars.contains(nextPair.getFirst())) {
                  this.blockingCar = (Car_xjal)nextPair.getFirst();
                  this.blockingDistance = (Double)nextPair.getSecond();
                  this.conflictType = PositionKind.CROSSING;
               }

               for (CrossingControl.CarEntry arrival : crossing.entriesFor(this)) {
                  if (!this.ignoredCars.contains(arrival.car)) {
                     Progress neighbor = new Progress(arrival.car, remaining - this.getLengthMeters(), arrival.distance - arrival.car.getLengthMeters(), crossing.getEntryDistance(this), arrival.arrivalTime);
                     this.neighbours.add(neighbor);
                  }
               }
            } else if (controlPoint instanceof MergingControlPoint) {
               MergingControlPoint merge = (MergingControlPoint)controlPoint;
               // A merge is considered only while the distance to it clearly exceeds this car's
               // length.
               if (this.distanceComparator.isClearlyGreater(remaining, this.getLengthMeters())) {
                  Pair nextPair = merge.findBestMerge(this);
                  if (nextPair.getFirst() != null && this.distanceComparator.isClearlyLess((Double)nextPair.getSecond(), this.blockingDistance) && this.distanceComparator.isClearlyGreater((Double)nextPair.getSecond(), 0.0) && !this.ignoredCars.contains(nextPair.getFirst())) {
                     this.blockingCar = (Car_xjal)nextPair.getFirst();
                     this.blockingDistance = (Double)nextPair.getSecond();
                     this.conflictType = PositionKind.MERGING;
                  }

                  for (MergingControlPoint.Arrival arrival : merge.getOtherArrivals(this)) {
                     double feedTime = merge.getDelay(this);
                     double arrivalTime = arrival.delay;
                     // Only arrivals with a larger delay than this car's are kept as followers.
                     if (!this.ignoredCars.contains(arrival.car) && arrivalTime > feedTime) {
                        Progress neighbor = new Progress(arrival.car, remaining - this.getLengthMeters(), arrival.time - arrival.car.getLengthMeters(), merge.getDelay(this), arrival.delay);
                        this.followers.add(neighbor);
                     }
                  }
               }
            } else if (controlPoint instanceof SplitControlPoint) {
               pendingSplit = (SplitControlPoint)controlPoint;
               Pair memberCar = pendingSplit.findNearestCar();
               if (memberCar.getFirst() != null && this.distanceComparator.isClearlyLess((Double)memberCar.getSecond() + remaining, this.blockingDistance) && !this.ignoredCars.contains(memberCar.getFirst())) {
                  this.blockingCar = (Car_xjal)memberCar.getFirst();
                  this.blockingDistance = (Double)memberCar.getSecond() + remaining;
                  this.conflictType = PositionKind.SPLIT;
               }
            } else if (controlPoint instanceof TrafficStop) {
               TrafficStop stopObject = (TrafficStop)controlPoint;
               // The first stop that is unavailable, or that belongs to laneGuide while the car is
               // parked, is kept. Its distance minus getWaitTime() must stay positive.
               if (this.parkingState == null && (!stopObject.isAvailable() || stopObject.getGroup() != null && stopObject.getGroup() == this.laneGuide && this.isParked)) {
                  double length = remaining - stopObject.getWaitTime();
                  if (this.distanceComparator.isClearlyGreater(length, 0.0)) {
                     this.parkingState = stopObject;
                     this.lengthRemaining = length;
                  }
               }

               if (!stopObject.isAvailable()) {
                  return;
               }
            }

            // firstBlocking is the first LengthPoint of finite length, with its distance in
            // desiredGap. blockingPoint is the first finite non-LengthPoint that is a stop or the
            // approach side part, with its distance in accelerationRate.
            if (controlPoint instanceof HasLength) {
               if (this.firstBlocking == null && controlPoint instanceof LengthPoint) {
                  HasLength entity = (HasLength)controlPoint;
                  if (entity.getLength() < Double.POSITIVE_INFINITY) {
                     this.firstBlocking = entity;
                     this.desiredGap = remaining;
                  }
               }

               if (this.blockingPoint == null && !(controlPoint instanceof LengthPoint)) {
                  boolean junctionPart = this.approachLink != null && (controlPoint instanceof ParkingLotRoadPart || controlPoint instanceof BusStopSidePart) && controlPoint == this.approachLink;
                  if (controlPoint instanceof TrafficStop || junctionPart) {
                     HasLength entity = (HasLength)controlPoint;
                     if (entity.getLength() < Double.POSITIVE_INFINITY) {
                        this.blockingPoint = entity;
                        this.accelerationRate = remaining;
                     }
                  }
               }
            }
         }

         // Scanning stops early once a blocking car is within minGap plus this car's length,
         // unless this car or the blocking car has a pending stop.
         if (!pending && this.blockingCar != null && this.distanceComparator.isLessOrEqual(this.blockingDistance, this.minGap + this.getLengthMeters()) && !this.blockingCar.hasPendingStop()) {
            return;
         }

         // Unlike processPathEvents, this adds no shift and always steps one entry.
         distance += currentSegment.getLength() - startOffset;
         ++i;
      }

   }

   void updateAtMarkup() {
      if (this.control.isStateActive(atRoadMarkup)) {
         // Route arcs are updated only while moving; path events go out whenever the car is at
         // road markup.
         if (this.control.isStateActive(moving)) {
            this.updateRouteArcs();
         }

         this.processPathEvents();
      }

   }

   @Override
   public RoadNetworkDescriptor getRoadNetworkDescriptor() {
      return this.roadNetworkDescriptor;
   }

   @Override
   public RoadNetwork getRoadNetwork() {
      return this.roadNetworkDescriptor.roadNetwork;
   }

   @Override
   public void highlight(boolean isHighlighted) {
   }

   void setMoveTo(CarMoveTo moveTo) {
      this.moveTo = moveTo;
   }

   Vec2D getPosition() {
      this.ensureUpdated();
      return this.position;
   }

   // Recomputes the drawn position, heading and slope of the car for the current time
   void updatePosition(boolean force) {
      // Cached: recomputed only when forced or when the model time is clearly past the last update
      // time kept in decelerationRate.
      if (force || this.currentLane2.isClearlyGreater(this.time(), this.decelerationRate)) {
         // Taken only when not at road markup and either isStopping is false or a node is set. The
         // atRoadMarkup test inside the parentheses is always false here. This branch never
         // updates the timestamp in decelerationRate, so the next call recomputes again.
         if (!this.control.isStateActive(atRoadMarkup) && (this.control.isStateActive(atRoadMarkup) || !this.isStopping || this.currentNode != null)) {
            if (this.currentNode != null) {
               this.position = ((RoadNode)this.currentNode.getValue()).getCentralPoint();
               if (this.currentNode.getFirstArcOut() != null) {
                  // The heading is pi/2 minus the segment angle. A node with no outgoing arc gets
                  // zero heading, slope values and brakeTimer.
                  this.heading = -((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getAngle() + 1.5707963267948966;
                  this.brakeTimer = -((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getSlope();
                  this.slope = ((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getStartValue();
               } else {
                  this.heading = 0.0;
                  this.brakeTimer = 0.0;
                  this.slope = 0.0;
               }
            }
         } else {
            // Constant-acceleration step from the time stored in laneOffset2, with dt in seconds:
            // ds = (v0 + a*dt/2)*dt. For example, acceleration2 = 10, acceleration = 2 and dt = 3
            // give dv = 6 and ds = (10 + 3) * 3 = 39.
            double dt = (this.time() - this.laneOffset2) / this.second();
            double dv = this.acceleration * dt;
            double ds = (this.acceleration2 + 0.5 * dv) * dt;
            double segmentOffset = this.arcStartPosition + ds;
            this.decelerationRate = this.time();
            // isStopping records whether this update ran at road markup, and the first branch
            // above depends on it on later calls.
            this.isStopping = this.control.isStateActive(atRoadMarkup);
            // The drawn point is sampled half a car length ahead of the computed offset along the
            // trajectory.
            double halfLength = this.getLengthMeters() / 2.0;
            if (this.control.isStateActive(atRoadMarkup)) {
               if (this.distanceComparator.isGreaterOrEqual(this.currentSegment.getLength(), segmentOffset + halfLength)) {
                  this.position = this.currentSegment.pointAt(segmentOffset + halfLength);
                  this.heading = -this.currentSegment.getAngle() + 1.5707963267948966;
                  this.brakeTimer = -this.currentSegment.getSlope();
                  this.slope = this.currentSegment.interpolateAt(segmentOffset + halfLength);
                  // hasRoute is cleared once a car leaving a parking lot lane is no longer
                  // accepted by that lane's right guideline polyline. This stops the angle flip in
                  // getAngle.
                  if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                     this.hasRoute = false;
                  }
               } else if (this.routeFollower == null || this.routeFollower.isEmpty()) {
                  if (this.currentNode != null) {
                     this.position = ((RoadNode)this.currentNode.getValue()).getCentralPoint();
                     if (this.currentNode.getFirstArcOut() != null) {
                        this.heading = -((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getAngle() + 1.5707963267948966;
                        this.brakeTimer = -((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getSlope();
                        this.slope = ((Guideline)this.currentNode.getFirstArcOut().getValue()).firstSegment().getStartValue();
                     } else {
                        this.heading = 0.0;
                        this.brakeTimer = 0.0;
                        this.slope = 0.0;
                     }
                  } else {
                     // Infinite coordinates mark a car that has no place to be drawn.
                     this.position = new Vec2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
                     this.heading = 0.0;
                     this.brakeTimer = 0.0;
                     this.slope = 0.0;
                  }
               } else {
                  // How far the sample point overshoots the current segment. The walk below takes
                  // it into the following route segments, skipping the current one.
                  double remaining = halfLength + segmentOffset - this.currentSegment.getLength();
                  for (GuidelineSegment segment : this.routeFollower.getSegments()) {
                     if (segment != this.currentSegment) {
                        if (this.distanceComparator.isGreaterOrEqual(segment.getLength(), remaining)) {
                           this.position = segment.pointAt(remaining);
                           this.heading = -segment.getAngle() + 1.5707963267948966;
                           this.brakeTimer = -segment.getSlope();
                           this.slope = segment.interpolateAt(remaining);
                           if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                              this.hasRoute = false;
                           }

                           return;
                        }

                        remaining -= segment.getLength();
                     }
                  }

                  // Beyond the end of the route: extrapolate along the last segment
                  this.position = this.routeFollower.getLast().pointAt(this.routeFollower.getLast().getLength() + remaining);
                  this.heading = -this.routeFollower.getLast().getAngle() + 1.5707963267948966;
                  this.brakeTimer = -this.routeFollower.getLast().getSlope();
                  this.slope = this.routeFollower.getLast().interpolateBeyond(remaining);
                  if (this.control.isStateActive(leavingSideStop) && this.currentSpot instanceof ParkingLotLane && this.hasRoute && !this.currentSpot.getRightGuideline().getPolyline().accepts(this.position)) {
                     this.hasRoute = false;
                  }

                  return;
               }
            } else if (!this.control.isStateActive(atSideStop) && (!this.control.isStateActive(notInNetwork) || this.currentSpot == null)) {
               this.position = new Vec2D(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
               this.heading = 0.0;
               this.brakeTimer = 0.0;
               this.slope = 0.0;
            } else if (this.currentSpot instanceof ParkingLotLane) {
               // Parking lot lane: the position is half a length further along the right
               // guideline, and the heading comes from the chord between the two sampled points.
               Guideline segment = this.currentSpot.getRightGuideline();
               Vec2D p1 = segment.getPolyline().getPointAt(this.arcStartPosition);
               Vec2D p2 = segment.getPolyline().getPointAt(this.arcStartPosition + halfLength);
               LineSegment substitute = new LineSegment(p1, p2);
               this.position = p2;
               this.heading = -substitute.getAngle() + 1.5707963267948966;
               this.brakeTimer = 0.0;
               this.slope = segment.firstSegment().getStartValue();
            } else {
               // Other side stops: the position lies on the before-trajectory, half a length past
               // its total length. The heading comes from the chord between the start segment's
               // end and the end segment's start.
               Trajectory beforeTrajectory = this.currentSpot.getBeforeTrajectory();
               Vec2D p1 = this.currentSpot.getStartSegment().getEnd();
               Vec2D p2 = this.currentSpot.getEndSegment().getStart();
               LineSegment substitute = new LineSegment(p1, p2);
               this.position = beforeTrajectory.toPath().getPointAt(this.currentSpot.getTotalLength() + halfLength);
               this.heading = -substitute.getAngle() + 1.5707963267948966;
               this.brakeTimer = -this.currentSpot.getLeftGuideline().lastSegment().getSlope();
               this.slope = this.currentSpot.getLeftGuideline().lastSegment().getEndValue();
               this.slope = this.currentSpot.getRightGuideline().coordinateAt(halfLength);
            }
         }
      }

   }

   double getAngle() {
      this.ensureUpdated();
      // While hasRoute is set, the reported angle is turned by pi.
      return this.hasRoute ? this.heading + 3.141592653589793 : this.heading;
   }

   double getSlope() {
      this.ensureUpdated();
      return this.slope;
   }

   private static enum RouteStage {
      INITIAL,
      PATH,
      TARGET;
   }

   /**
    * Records which check set blockingCar.
    */
   static enum PositionKind {
      ON_TRAJECTORY,
      CROSSING,
      MERGING,
      SPLIT;
   }
}
