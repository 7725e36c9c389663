/*
 * Computes one social-force movement step for a pedestrian agent and exposes the model's tunable
 * parameters. applyAgentForces is the entry point. It sums a goal force, a group-formation force,
 * repulsion from neighbouring pedestrians and repulsion from nearby obstacle segments into
 * totalForce. updateMotion then turns that sum into a capped acceleration, a speed-limited
 * velocity and a displacement stored on the pedestrian's extension, and cancels the move when it
 * would cross a nearby obstacle. Every intermediate vector is an instance field reused on each
 * call, so one instance must handle one pedestrian at a time. The stop reason written at the end
 * of a step is read by the next step's goal and pedestrian forces.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Utilities;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the force-model parameters and the per-step working state. Only forceLookup and the two
 * grid iterators keep meaning between calls; every other working field is overwritten before it is
 * read.
 */
public class PedAlgorithmSFM_xjal extends Agent {

  // =================== Parameters ===================
  
  /**
   * Amplitude
   */
  public double A ;
  
  /**
   * Assigns only when the value differs, then fires the per-parameter hook with the previous value
   * and then the general onChange. Every setter below follows this pattern. Because the test uses
   * ==, a NaN argument never compares equal, so setting NaN always fires the hooks.
   */
  public void set_A( double value ) {
    if (value == A) {
      return;
    }
    double _oldValue_xjal = A;
    A = value;
    onChange_A_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_A(){
    onChange_A_xjal(A);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_A_xjal(double oldValue){}

  /**
   * Default amplitude of the repulsion A*exp((range - distance)/B). The force table reads A and B
   * only when it is first built.
   */
  @MireMexInternalCodegenAPI
  public double _A_DefaultValue_xjal(){return 2000;}
  
  /**
   * Decay
   */
  public double B ;
  
  public void set_B( double value ) {
    if (value == B) {
      return;
    }
    double _oldValue_xjal = B;
    B = value;
    onChange_B_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_B(){
    onChange_B_xjal(B);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_B_xjal(double oldValue){}

  /**
   * Default decay length of that exponential; a smaller value makes the repulsion fall off faster
   * with distance.
   */
  @MireMexInternalCodegenAPI
  public double _B_DefaultValue_xjal(){return 0.08;}
  
  /**
   * Settings
   */
  public PedSettings settings ;
  
  public void set_settings( PedSettings value ) {
    if (value == settings) {
      return;
    }
    PedSettings _oldValue_xjal = settings;
    settings = value;
    onChange_settings_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_settings(){
    onChange_settings_xjal(settings);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_settings_xjal(PedSettings oldValue){}

  @MireMexInternalCodegenAPI
  public PedSettings _settings_DefaultValue_xjal(){return null;}
  
  /**
   * Body Stiffness
   */
  public double k ;
  
  public void set_k( double value ) {
    if (value == k) {
      return;
    }
    double _oldValue_xjal = k;
    k = value;
    onChange_k_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_k(){
    onChange_k_xjal(k);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_k_xjal(double oldValue){}

  /**
   * Default stiffness, multiplied by the overlap depth whenever two bodies, or a body and an
   * obstacle segment, interpenetrate.
   */
  @MireMexInternalCodegenAPI
  public double _k_DefaultValue_xjal(){return 1.2E5;}
  
  public double K ;
  
  public void set_K( double value ) {
    if (value == K) {
      return;
    }
    double _oldValue_xjal = K;
    K = value;
    onChange_K_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_K(){
    onChange_K_xjal(K);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_K_xjal(double oldValue){}

  @MireMexInternalCodegenAPI
  public double _K_DefaultValue_xjal(){return 2.4E5;}
  
  /**
   * Units-in-front factor
   */
  public double UFF ;
  
  public void set_UFF( double value ) {
    if (value == UFF) {
      return;
    }
    double _oldValue_xjal = UFF;
    UFF = value;
    onChange_UFF_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_UFF(){
    onChange_UFF_xjal(UFF);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_UFF_xjal(double oldValue){}

  /**
   * Weight given to a neighbour or wall directly behind the pedestrian; anything straight ahead
   * always gets full weight.
   */
  @MireMexInternalCodegenAPI
  public double _UFF_DefaultValue_xjal(){return 0.2;}
  
  /**
   * Vmax modifier
   */
  public double VmaxModifier ;
  
  public void set_VmaxModifier( double value ) {
    if (value == VmaxModifier) {
      return;
    }
    double _oldValue_xjal = VmaxModifier;
    VmaxModifier = value;
    onChange_VmaxModifier_xjal( _oldValue_xjal );
    onChange();
  }
  
  protected void onChange_VmaxModifier(){
    onChange_VmaxModifier_xjal(VmaxModifier);
  }
  
  @MireMexInternalCodegenAPI
  protected void onChange_VmaxModifier_xjal(double oldValue){}

  /**
   * Multiplies desiredSpeed to give maxSpeed when the speed profile sets no explicit maximum.
   */
  @MireMexInternalCodegenAPI
  public double _VmaxModifier_DefaultValue_xjal(){return 1.3;}

  /**
   * Assigns the fields directly rather than through the setters, so no change hooks fire.
   */
  @Override
  public void setParametersToDefaultValues(){
    super.setParametersToDefaultValues();
    A = _A_DefaultValue_xjal();
    B = _B_DefaultValue_xjal();
    settings = _settings_DefaultValue_xjal();
    k = _k_DefaultValue_xjal();
    K = _K_DefaultValue_xjal();
    UFF = _UFF_DefaultValue_xjal();
    VmaxModifier = _VmaxModifier_DefaultValue_xjal();
  }

  /**
   * With failIfUnknown true, a known name goes through its setter and fires the hooks; with false,
   * the field is assigned silently. A value that is not a Number for a numeric parameter throws
   * ClassCastException. Unknown names fall through to the superclass.
   */
  @Override
  public boolean setParameter(String name, Object value, boolean failIfUnknown){
    switch(name){
      case "A": {if(failIfUnknown){ set_A(((Number)value).doubleValue());} else{ A = ((Number)value).doubleValue();} return true;}
      case "B": {if(failIfUnknown){ set_B(((Number)value).doubleValue());} else{ B = ((Number)value).doubleValue();} return true;}
      case "settings": {if(failIfUnknown){ set_settings((PedSettings)value);} else{ settings = (PedSettings)value;} return true;}
      case "k": {if(failIfUnknown){ set_k(((Number)value).doubleValue());} else{ k = ((Number)value).doubleValue();} return true;}
      case "K": {if(failIfUnknown){ set_K(((Number)value).doubleValue());} else{ K = ((Number)value).doubleValue();} return true;}
      case "UFF": {if(failIfUnknown){ set_UFF(((Number)value).doubleValue());} else{ UFF = ((Number)value).doubleValue();} return true;}
      case "VmaxModifier": {if(failIfUnknown){ set_VmaxModifier(((Number)value).doubleValue());} else{ VmaxModifier = ((Number)value).doubleValue();} return true;}
      // plus super.setParameter of com.miremex.engine.Agent
      default: return super.setParameter(name, value, failIfUnknown);
    }
  }

  /**
   * Numeric parameters come back boxed as Double, so a caller that expects another type gets a
   * ClassCastException at its own assignment.
   */
  @Override
  public <T> T getParameter(String name){
    switch(name){
      case "A": return (T)(Double)A;
      case "B": return (T)(Double)B;
      case "settings": return (T)(PedSettings)settings;
      case "k": return (T)(Double)k;
      case "K": return (T)(Double)K;
      case "UFF": return (T)(Double)UFF;
      case "VmaxModifier": return (T)(Double)VmaxModifier;
      // plus super.getParameter of com.miremex.engine.Agent
      default: return super.getParameter(name);
    }
  }
  
  @MireMexInternalCodegenAPI
  private static String[] cachedParameterNames;
  
  @Override
  public String[] getParameterNames(){
    // The array is built once per class, with the superclass names first and then the seven names
    // here. The cached array itself is returned to every caller.
    String[] names = cachedParameterNames;
 
    if(names == null){
      List<String> namesList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      namesList.add("A");
      namesList.add("B");
      namesList.add("settings");
      namesList.add("k");
      namesList.add("K");
      namesList.add("UFF");
      namesList.add("VmaxModifier");
      names = namesList.toArray(new String[namesList.size()]);
      cachedParameterNames = names;
    }
 
    return names;
  }


  /**
   * Properties for elements
   */
  @MireMexInternalCodegenAPI
  private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedAlgorithmSFM_xjal.class);

  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors(){
    return elementDescriptors;
  }
  
  /**
   * Per-step working values. Each one is reassigned by loadOwnState, loadOtherState or a force
   * method before it is read, so its contents between calls are stale.
   */
  private Vector2D otherVelocity;
  private double distance, segmentDistance;
  private Vector2D acceleration;
  private double radius, otherRadius, obstacleDistance;
  private double mass;
  private double relaxationTime;
  private double desiredSpeed;
  private double interactionRange;
  private double maxSpeed;
  private double cosAngle, forceMagnitude;
  private double spareValue;
  private double timeStep;
  private double maxAccelFactor;
  private double density;
  private Vector2D relativeVector, goalVector, forceVector, totalForce, deltaVelocity, displacement;
  
  private PedExtension ownExtension, otherExtension;
  private Coordinate position, otherPosition;
  private Vector2D velocity;
  private AgentLink routeSegment, otherRouteSegment;
  private transient PedLevelGridManager_xjal.PedIterator neighbourPedIterator; // Rebuilt in readCustomData()
  private ForceLookupTable forceLookup;
  /**
   * Added to the distance that can be covered in one step when deciding which obstacles the move
   * check considers.
   */
  private static final double extraLookAheadDistance = 0.25;
  private PedGroup ownGroup, otherGroup;
  private boolean routeBlocked;
  private Coordinate closestPoint;
  private transient PedLevelGridManager_xjal.ObstacleIterator nearbyObstacleIterator; // Rebuilt in readCustomData()
  private List<Obstacle2> blockingObstacles, nearbyObstacles;
  private Vector2D directionToNeighbour, normalToObstacle, obstacleDirection, unitVelocity;
  private double cosAngleThreshold;
  private Agent ownAgent, otherAgent;
  private SpeedProfile speedLimit;
  
  /**
   * The order of the calls matters. initializeStep clears the accumulators, and loadOwnState must
   * precede the force methods because they read the fields it sets. The force methods must run
   * before updateMotion, which reads totalForce and the nearbyObstacles list filled by
   * addObstacleForces. updateStopReason runs last, so the reason it writes is the one the next
   * step reads.
   */
  void applyAgentForces(Agent ped, double timeStep) {
    if ( ((PedExtension)ped.ext(PedExtension.class)).isPhantom()) {
      return; // Phantom ped does not walk physically
    }
    
    initializeStep(timeStep, ped);
    loadOwnState(ped);
    // Uses the displacement stored by the previous step's updateMotion, before this step computes
    // a new one.
    ownExtension.setNextPosition(position.x + ownExtension.getDisplacement().x, position.y + ownExtension.getDisplacement().y); // Compute next position
    
    addGoalForce(routeSegment, relaxationTime);
    addGroupFormationForce();
    if ( !ownExtension.isIgnoringPeds() ) {
      addPedestrianForces();
    }
    // When obstacles are ignored, nearbyObstacles stays empty and routeBlocked stays false, so
    // updateMotion never cancels the move and the stop reason never becomes OBSTACLES.
    if ( !ownExtension.isIgnoringObstacles() ) {
      addObstacleForces();
    }
    updateMotion(ped);
    updateStopReason(ped);
  }
  
  private void initializeStep(double timeStep, Agent ped) {
    // The table is built on first use from the current A and B. Later set_A or set_B calls do not
    // rebuild it until initPlainVariables resets it to null. It samples arguments from roughly -10
    // to +10 in 0.005 steps.
    if ( forceLookup == null ) {
      forceLookup = new ForceLookupTable(10, 0.005, A, B);
    }
    
    this.timeStep = timeStep;
    // totalForce and both lists are allocated in initPlainVariables, so calling before that throws
    // NullPointerException.
    totalForce.set(0.0, 0.0);
    routeBlocked = false;
    blockingObstacles.clear();
    nearbyObstacles.clear();
  }
  
  private void loadOwnState(Agent ped) {
    ownAgent = ped;
    ownExtension = AgentPositions.getExtension(ped);
    PedLevel_xjal pedLevel = ownExtension.getPedLevel();
    
    speedLimit = ownExtension.getSpeedProfile();
    position = ownExtension.getPosition();
    density = pedLevel.getDensity(position);
    velocity = ownExtension.getVelocity();
    acceleration = ownExtension.getAcceleration();
    routeSegment = ownExtension.getRouteSegment();
    
    ownGroup = ownExtension.getGroup();
    radius = ownExtension.getRadius();
    mass = ownExtension.getMass();
    relaxationTime = ownExtension.getRelaxationTime();
    // Example: a comfortable speed of 1.2 with speed factor 1.0 gives a desiredSpeed of 1.2. With
    // the default VmaxModifier of 1.3 and no explicit maximum, maxSpeed becomes 1.56.
    desiredSpeed = ownExtension.getComfortableSpeed() * speedLimit.getSpeedFactor();
    maxSpeed = speedLimit.isMaxSpeedSet() ? speedLimit.getMaxSpeed() : (VmaxModifier * desiredSpeed);
    // Upper bound on the acceleration magnitude in updateMotion; halved to 0.44 when the local
    // density exceeds 0.8.
    maxAccelFactor = 0.88;
    
    // unitVelocity is a separate heading copy used for front/back weighting, so velocity itself
    // keeps its length.
    unitVelocity.copyFrom(velocity);
    unitVelocity.normalize();
    
    if ( density > 0.8 ) {
      maxAccelFactor *= 0.5; // Reduce acceleration in crowded situations
    }
    
    // Fills the iterators that addPedestrianForces and addObstacleForces each drain once during
    // this step.
    pedLevel.getGridManager().getNeighourPeds(ped, neighbourPedIterator);
    pedLevel.getGridManager().getNeighourObstacles(position, nearbyObstacleIterator);
  }
  
  /**
   * Caches one neighbour's data in fields read by addPedestrianForces and interactionFactor. It
   * must run before the isPhantom check, because that check reads otherExtension.
   */
  private void loadOtherState(Agent other) {
    otherAgent = other;
    otherExtension = AgentPositions.getExtension(other);
    
    otherPosition = otherExtension.getPosition();
    otherVelocity = otherExtension.getVelocity();
    otherGroup = otherExtension.getGroup();
    otherRadius = otherExtension.getRadius();
    otherRouteSegment = otherExtension.getRouteSegment();
  }
  
  //////////////////// Principal force functions ////////////////////
  
  private void addPedestrianForces() {
    // The stop reason tested below is the one written by updateStopReason on the previous step.
    boolean isRaisedPed = false;
    
    // When stopped by pedestrians, check whether the goal lies on a raised ramp
    if ( ownExtension.getStopInfo().getStopReason() == PedConstants.StopReason.PEDS ) {
      PedGoal goal = ownExtension.getRoute().getGoal();
      
      if (goal instanceof PedPointGoal) {
        PedPointGoal pointGoal = (PedPointGoal) goal;
        if ( pointGoal.getRamp() != null && pointGoal.getRamp().heights[1] > 1.0 ) {
          isRaisedPed = true;   // Destination ramp is raised
        }
      }
    }
    
    // Compute forces
    while ( neighbourPedIterator.hasNext() ) {
      Agent other = neighbourPedIterator.nextPed();
      if ( other == ownAgent ) {
        continue;               // Ignore yourself
      }
      
      loadOtherState(other);
      if ( otherExtension.isPhantom() ) {
        continue;               // Ignore phantom pedestrians
      }
      
      relativeVector.setFromTo(otherPosition, position);
      distance = relativeVector.length();
      
      // A zero distance would make the unit vector below divide by zero, so a random offset of
      // length 0.1 gives the pair a direction.
      if ( distance == 0.0 ) {
        // Pedestrians are on top of each other, choose random direction and continue:
        double randomAngle = uniform(Math.PI * 2.0);
        relativeVector.setX(0.1 * Math.sin(randomAngle));
        relativeVector.setY(0.1 * Math.cos(randomAngle));
        distance = relativeVector.length();
      }
      
      directionToNeighbour.copyFrom(relativeVector);
      directionToNeighbour.divide(distance); // Unit vector between the two pedestrians
      
      interactionRange = radius + otherRadius;
      // Example: two radii of 0.25 give a range of 0.5. At distance 0.5 the argument is 0 and the
      // centre entry returns A, 2000. At distance 0.4 the argument is 0.1, about 20 steps above
      // centre, which returns about 2000*exp(1.25) ≈ 6980.
      forceMagnitude = forceLookup.lookup(interactionRange - distance); // At this point: forceMagnitude = A * exp((interactionRange - distance) / B)
      
      // Overlapping bodies:
      if ( distance < interactionRange ) {
        // Continuing the example, an overlap of 0.1 adds 1.2E5*0.1 = 12000, so contact forces
        // quickly dominate the exponential term.
        forceMagnitude += k * (interactionRange - distance);
      }
      
      // cosAngle is the cosine between the heading and the direction toward the neighbour: 1 when
      // the neighbour is straight ahead, -1 when it is directly behind. With UFF 0.2 the weight is
      // 1.0 ahead, 0.6 abeam and 0.2 behind.
      cosAngle = -directionToNeighbour.x * unitVelocity.x - directionToNeighbour.y * unitVelocity.y;
      forceMagnitude *= UFF + (1.0 - UFF) * (1.0 + cosAngle) / 2.0; // Incorporate the units-in-front-first factor
      
      forceVector.copyFrom(directionToNeighbour); // Heading vector * magnitude = force vector
      forceVector.multiply(forceMagnitude);
      // Applies the group rule, which ranges from 0.0 for a leader's own members to 3.0 for a
      // member near its leader.
      forceVector.multiply( interactionFactor(ownAgent, otherAgent) );
      
      // If an agent is about to collide, additionally slow down in order to avoid incidents:
      if ( -unitVelocity.x * forceVector.x - unitVelocity.y * forceVector.y < cosAngleThreshold * forceVector.length() ) {
        forceVector.multiply(0.4);
      }
      
      // Dismiss pedestrians heading the opposite way if destination is a raised ramp:
      if ( isRaisedPed && routeSegment != null && otherRouteSegment != null ) {
        // Only the sign of the ratio matters, because the denominator is a square. A negative dot
        // product means the two pedestrians head in opposing directions, and their force is
        // dropped. If the other pedestrian stands exactly on its target, both terms are zero, the
        // ratio is NaN and the test is false, so the force stays.
        double dotProduct = (routeSegment.getTarget().x - position.x) * (otherRouteSegment.getTarget().x - otherPosition.x) 
                         + (routeSegment.getTarget().y - position.y) * (otherRouteSegment.getTarget().y - otherPosition.y);
        double lenghtSquared = sqr( (otherRouteSegment.getTarget().x - otherPosition.x) * (otherRouteSegment.getTarget().x - otherPosition.x) 
                                 + (otherRouteSegment.getTarget().y - otherPosition.y) * (otherRouteSegment.getTarget().y - otherPosition.y) );
        
        if ( dotProduct / lenghtSquared < 0.0 ) {
          forceVector.multiply(0.0);
        }
      }
      
      // Reduce force from pedestrians that ignore others:
      if ( otherExtension.isIgnoringPeds() ) {
        forceVector.multiply(0.1);
        if ( distance < interactionRange ) {
          forceVector.multiply(0.05);
        }
      }
      
      totalForce.add(forceVector);
    }
  }
  
  
  private void addObstacleForces() {
    // Example: a maxSpeed of 1.56 and a time step of 0.1 give 0.406. Segments closer than that are
    // collected for the move check in updateMotion.
    double nearbyDistance = maxSpeed * timeStep + extraLookAheadDistance;
    
    while ( nearbyObstacleIterator.hasNext() ) {
      Obstacle2 obstacleSeg = nearbyObstacleIterator.nextObstacle();
      // getForceFactor scales this segment's force, and zero or a negative value skips the segment
      // entirely. A zero-length segment is also skipped because it has no direction to project on.
      obstacleDistance = obstacleSeg.getForceFactor(ownAgent);
      if ( obstacleDistance <= 0.0 || obstacleSeg.getLength() == 0.0 ) {
        continue;
      }
      
      obstacleDirection.copyFrom( obstacleSeg.getDirection() );
      
      double px = position.x;
      double py = position.y;
      double ox1 = obstacleSeg.getPoint(0).x;
      double oy1 = obstacleSeg.getPoint(0).y;
      double ox2 = obstacleSeg.getPoint(1).x;
      double oy2 = obstacleSeg.getPoint(1).y;
      
      // Closest point of the obstacle segment to the pedestrian
      double u = (px - ox1) * obstacleDirection.x + (py - oy1) * obstacleDirection.y;
      if ( u <= 0.0 ) {
        closestPoint.x = ox1;
        closestPoint.y = oy1;
      } else if ( u >= obstacleSeg.getLength() ) {
        closestPoint.x = ox2;
        closestPoint.y = oy2;
      } else {
        closestPoint.x = ox1 + obstacleDirection.x * u;
        closestPoint.y = oy1 + obstacleDirection.y * u;
      }
      
      relativeVector.setFromTo(closestPoint, position);
      this.segmentDistance = relativeVector.length();
      if ( this.segmentDistance == 0.0 ) {
        // Pedestrian is on top of the obstacle
        double randomAngle = uniform(Math.PI * 2.0);
        relativeVector.setX(0.1 * Math.sin(randomAngle));
        relativeVector.setY(0.1 * Math.cos(randomAngle));
        this.segmentDistance = relativeVector.length();
      }
      
      // Within four radii, a segment that crosses the straight line from the pedestrian to its
      // current target marks the route as blocked. updateStopReason then reports OBSTACLES if the
      // pedestrian is also slow.
      if ( this.segmentDistance < radius * 4.0 && routeSegment != null ) {
        if ( Utilities.isLineIntersectingLine(ox1, oy1, ox2, oy2, 
                                              position.x, position.y, 
                                              routeSegment.getTarget().x, routeSegment.getTarget().y) ) {
          routeBlocked = true;
          blockingObstacles.add(obstacleSeg);
        }
      }
      
      if ( this.segmentDistance < nearbyDistance ) {
        nearbyObstacles.add(obstacleSeg);
      }
      
      normalToObstacle.copyFrom(relativeVector);
      normalToObstacle.divide(this.segmentDistance);
      
      // Obstacles have no radius of their own, so only the pedestrian's radius sets the range: at
      // a segment distance equal to the radius the magnitude is A.
      forceMagnitude = forceLookup.lookup(radius - this.segmentDistance);
      
      // Overlapping bodies:
      if ( this.segmentDistance < radius ) {
        forceMagnitude += k * (radius - this.segmentDistance);
      }
      
      cosAngle = -normalToObstacle.x * unitVelocity.x - normalToObstacle.y * unitVelocity.y;
      forceMagnitude *= UFF + (1.0 - UFF) * (1.0 + cosAngle) / 2.0; // Incorporate the units-in-front-first factor
      
      forceVector.copyFrom(normalToObstacle); // Normal vector * magnitude = force vector
      forceVector.multiply(forceMagnitude);
      // The force factor from getForceFactor scales the final vector, so obstacles can repel more
      // or less strongly than pedestrians.
      forceVector.multiply(obstacleDistance);
      
      // If an agent is about to collide, additionally slow down in order to avoid incidents:
      if ( -unitVelocity.x * forceVector.x - unitVelocity.y * forceVector.y < cosAngleThreshold * forceVector.length() ) {
        forceVector.multiply(0.4);
      }
      
      totalForce.add(forceVector);
    }
  }
  
  
  /**
   * Pulls a non-leading group member toward its slot in the formation, using the same form as the
   * goal force but with a fixed relaxation time of 0.7.
   */
  private void addGroupFormationForce() {
    if ( ownGroup == null || ownGroup.getLeader() == ownAgent || ownGroup.getFormation() == null
      || !ownExtension.isGroupFormationEnabled_xjal() ) {
      return;                           // Group is null, leader of group, no formation set, or formation turned off for this agent
    }
    
    AgentLink formationLink = ownGroup.getPedFormation().getLink(ownAgent);
    // Slots more than 100 away, or hidden behind geometry, contribute nothing, so the agent walks
    // only on its goal force.
    if ( PedGeometry.distance(position, formationLink.getTarget()) > 100.0 ) {
      return;                           // Formation position is too far away
    }
    if ( !ownExtension.getPedLevel().getGridManager().isVisible(position.x, position.y, formationLink.getTarget().x, formationLink.getTarget().y) ) {
      return;                           // Formation position is not visible, ignore formation force for this agent
    }
    
    goalVector.setFromTo(position, formationLink.getTarget());
    goalVector.normalize();
    forceVector.copyFrom(goalVector); // The vector points straight to the formation position
    forceVector.multiply(desiredSpeed);
    forceVector.subtract(velocity);
    forceVector.multiply(mass);
    forceVector.divide(0.7);
    
    totalForce.add(forceVector);
  }
  
  
  private void addGoalForce(AgentLink targetSegment, double relaxationTime) {
    // Because && binds tighter than ||, this returns when there is no segment, or when the route
    // mode is not GO_TO and the segment is reached. In GO_TO mode, reaching the target does not
    // remove the goal force. Velocity is zeroed here, before any other force is added, so the step
    // starts from rest.
    if ( targetSegment == null || ownExtension.getRoute().getRouteMode() != PedConstants.RouteMode.GO_TO && targetSegment.isReached(position) ) {
      velocity.set(0.0, 0.0);
      goalVector.set(0.0, 0.0);
      return;
    }
    
    goalVector.setFromTo(position, targetSegment.getTarget());
    goalVector.normalize();
    forceVector.copyFrom(goalVector); // The vector points straight to the goal
    forceVector.multiply(desiredSpeed);
    forceVector.subtract(velocity);
    forceVector.multiply(mass);
    // Example: mass 60, desiredSpeed 1.2, zero current velocity and relaxationTime 0.5 give
    // 60*1.2/0.5 = 144 along the goal direction.
    forceVector.divide(relaxationTime);
    
    // Stronger goal force when stopped by pedestrians at low density:
    if ( ownExtension.getStopInfo().getStopReason() == PedConstants.StopReason.PEDS && density < 2.0 ) {
      // In that example the force becomes 1440. At a density of 2.0 or more the normal force
      // applies.
      forceVector.multiply(10.0);
    }
    
    totalForce.add(forceVector);
  }
  
  
  /**
   * Called with ownAgent and otherAgent, and relies on ownGroup and otherGroup having been loaded
   * for that same pair.
   */
  private double interactionFactor(Agent agent1, Agent agent2) {
    if ( ownGroup != null && ownGroup == otherGroup ) {
      // The agents are in the same group
      if ( ownGroup.getLeader() == agent1 ) {
        return 0.0;             // The leader ignores its own group members
      } else if ( ownGroup.getLeader() == agent2 ) {
        return 3.0;             // Avoid collisions with the leader
      } else {
        return 0.7;             // Reduce forces between members of the same group
      }
    } else if ( ownGroup != null && ownGroup.getLeader() != agent1 || otherGroup == null || otherGroup.getLeader() == agent2 ) {
      return 1.0;
    } else {
      return 0.7;               // Other agent is a non-leading member of another group
    }
  }
  
  
  private void updateMotion(Agent agent) {
    // Compute acceleration
    acceleration.copyFrom(totalForce);
    // Example: a total force of 144 and a mass of 60 give 2.4. The cap then scales the
    // acceleration by 0.88/2.4, down to 0.88, or to 0.44 in dense crowds.
    acceleration.divide(this.mass);
    
    double len_ = acceleration.length();
    if ( len_ > 0.0 ) {
      double r_ = maxAccelFactor / len_;
      if ( r_ < 1.0 ) {
        acceleration.multiply(r_);
      }
    }
    
    // Add acceleration to velocity
    deltaVelocity.copyFrom(acceleration);
    deltaVelocity.multiply(timeStep);
    velocity.add(deltaVelocity);
    
    // Limit speed
    double speed = velocity.length();
    // Example: a velocity of length 2.0 with maxSpeed 1.56 is scaled by 0.78 to exactly 1.56,
    // keeping its direction.
    if ( speed > 0.0 ) {
      double r_ = maxSpeed / speed;
      if ( r_ < 1.0 ) {
        velocity.multiply(r_);
      }
    }
    
    // Apply speed profile to velocity
    velocity.add(speedLimit.getVelocityOffset());
    velocity.divide(speedLimit.getVelocityDivisor());
    
    // Compute displacement
    displacement.copyFrom(velocity);
    displacement.multiply(timeStep);
    
    double nextX = position.x + displacement.x;
    double nextY = position.y + displacement.y;
    
    // If an obstacle is in the way at the next position, do not move, and set acceleration and velocity to zero
    boolean foundObstacle = false;
    // Any collected segment that crosses the straight path from the current to the next position
    // cancels the whole move. The zeroed velocity and acceleration then make the next step start
    // from rest.
    for ( Obstacle2 o : nearbyObstacles ) {
      if ( Utilities.isLineIntersectingLine(o.getSegment().getPoint(0).x, o.getSegment().getPoint(0).y, o.getSegment().getPoint(1).x, o.getSegment().getPoint(1).y, 
                                            position.x, position.y, nextX, nextY) ) {
        foundObstacle = true;
        break;
      }
    }
    
    if ( !foundObstacle ) {
      // The stored displacement is turned into the next position at the start of the next
      // applyAgentForces call.
      ownExtension.getDisplacement().set(displacement.x, displacement.y);
    } else {
      acceleration.set(0.0, 0.0);
      velocity.set(0.0, 0.0);
      ownExtension.getDisplacement().set(0.0, 0.0);
    }
  }
  
  
  /////////////////////////////////////////////////
  
  
  public void readCustomData(ObjectInputStream in) {
    // The iterators are transient, so they are recreated here after deserialization, matching what
    // initPlainVariables builds.
    neighbourPedIterator = new PedLevelGridManager_xjal.PedIterator();
    nearbyObstacleIterator = new PedLevelGridManager_xjal.ObstacleIterator();
  }
  
  
  private void updateStopReason(Agent agent) {
    // Without a target, with the target already reached, or with a comfortable speed of zero, the
    // reason is always NONE.
    boolean movingToTarget = routeSegment != null && !routeSegment.isReached(position) && ownExtension.getComfortableSpeed() != 0.0;
    if ( movingToTarget ) {
      // Example: a comfortable speed of 1.2 gives a threshold of 0.3; anything faster counts as
      // walking freely.
      if ( velocity.length() > 0.25*ownExtension.getComfortableSpeed() ) {
        ownExtension.getStopInfo().setStopReason(PedConstants.StopReason.NONE);
      } else {
        if ( routeBlocked ) {
          ownExtension.getStopInfo().setStopReason(PedConstants.StopReason.OBSTACLES);
        } else {
        // Below that speed and with the route clear, the reason becomes PEDS when density exceeds 1.0, else NONE.
        ownExtension.getStopInfo().setStopReason( (density > 1.0) ? PedConstants.StopReason.PEDS : PedConstants.StopReason.NONE );
        }
      }
    } else {
      ownExtension.getStopInfo().setStopReason(PedConstants.StopReason.NONE);
    }
  }
  
  
  /**
   * Caches amplitude*exp(x/decayLength) sampled every step along x, on both sides of zero, so the
   * force loops avoid calling Math.exp. As a non-static inner class, it keeps a reference to the
   * enclosing agent.
   */
  private class ForceLookupTable implements Serializable {
    private static final long serialVersionUID = 1L;
    private double[] table;
    private int centerIndex;
    private double maxDistance, step, amplitude, decayLength;
    
    private int lastIndex;
    
    
    protected ForceLookupTable(double maxDistance, double step, double amplitude, double decayLength) {
      this.maxDistance = maxDistance;
      this.step = step;
      this.amplitude = amplitude;
      this.decayLength = decayLength;
      buildTable();
    }
    private void buildTable() {
      // Build force lookup table around centerIndex
      centerIndex = (int) Math.ceil(maxDistance / step) + 4;
      table = new double[centerIndex * 2];
      for ( int i = 0; i < centerIndex; i++ ) {
        double argument = i * step;
        // The loop writes indices 1 through 2*centerIndex-1. Index 0 is never written and stays
        // 0.0, so lookups that fall at or below the low end return zero force.
        table[centerIndex - i] = amplitude * Math.exp(-argument / decayLength);
        table[centerIndex + i] = amplitude * Math.exp( argument / decayLength);
      }
    }
    public double lookup(double distance) {
      // The cast truncates toward zero, so 0.0074 maps one step above centre and -0.0074 maps one
      // step below.
      lastIndex = centerIndex + (int)(distance / step);
      // Arguments beyond the sampled range clamp to the largest sample rather than growing
      // further.
      if ( lastIndex >= table.length ) {
        return table[table.length - 1];
      } else if ( lastIndex < 0 ) {
        return table[0];
      } else {
        return table[lastIndex];
      }
    }
  }
  
  // ======= Generated Methods =======    
    
  
  @MireMexInternalCodegenAPI
private static final long serialVersionUID = -8490831658176990237L;
  
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    // Returns false, so this agent defines no public presentation.
    return false;
  }
  
  // ======= Fields =======
  
  
  protected Level level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);

  /**
   * getLevels returns this same array on every call; it holds only level.
   */
  private Level[] levels = {level};
  
  
  protected ShapeTopLevelPresentationGroup presentation;
  
  //model elements
  protected ShapeModelElementsGroup icon;
  
  @MireMexInternalCodegenAPI
protected static final int    _STATECHART_COUNT_xjal = 0;
  @MireMexInternalCodegenAPI
protected static final int    _SHAPE_NEXT_ID_xjal    = 1;
  
  @MireMexInternalCodegenAPI
  private void addLevelElements(){
    // The level receives no elements.
    level.addAll(new LevelElement[0]);
  }
  
  // ======= Methods =======
  
  public Level[] getLevels(){
    return levels;
  }
  
  @MireMexInternalCodegenAPI
private void initSettings(){
  }
  
  @MireMexInternalCodegenAPI
private void initBindings(){
  }
  
  @MireMexInternalCodegenAPI
private void finishCreate(){
  }
  
  
  @Override @MireMexInternalCodegenAPI 
public boolean isEmbeddedAgentPresentationVisible(Agent agent){
    return super.isEmbeddedAgentPresentationVisible(agent);
  }
  
  @Override @MireMexInternalCodegenAPI
public ShapeTopLevelPresentationGroup getPresentationShape(){
    return presentation;
  }
  
  @MireMexInternalCodegenAPI
public boolean isLoggingToDB(@SuppressWarnings("unused") LoggingType logDest){
    return false;
  }
  
  @MireMexInternalCodegenAPI
public ShapeModelElementsGroup getModelElementsShape(){
    return icon;
  }
  
  @Override
  public List<? extends PedAlgorithmSFM_xjal> agentsInRange( double radius){
    // Narrows the superclass result by an unchecked cast, with no per-element check.
    return (List<? extends PedAlgorithmSFM_xjal>)super.agentsInRange(radius);
  }
  
  @Override
  public AgentList<? extends PedAlgorithmSFM_xjal> getPopulation(){
    return (AgentList<? extends PedAlgorithmSFM_xjal>)super.getPopulation();
  }
  
  
  /**
   * Unlike the no-argument constructor, this one also runs initOwnerState after initSettings.
   */
  public PedAlgorithmSFM_xjal(Engine engine, Agent owner, AgentList<? extends PedAlgorithmSFM_xjal> population){
    super(engine, owner, population);
    initSettings();
    initOwnerState();
  }
  
  /**
  * Executes when the owner of this agent changes
  */
  @Override @MireMexInternalCodegenAPI 
public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    refreshOwnerState();
  }
  
  @Override @MireMexInternalCodegenAPI 
public void instantiateBaseStructure_xjal(){
    super.instantiateBaseStructure_xjal();
    initOwnerState();
  }
  
  @MireMexInternalCodegenAPI
private void initOwnerState(){
    refreshOwnerState();
  }
  
  @MireMexInternalCodegenAPI
private void refreshOwnerState(){
  }
  
  public PedAlgorithmSFM_xjal(){
    super();
    initSettings();
  }
  
  public PedAlgorithmSFM_xjal(/**
* Amplitude
*/
 double _A, /**
* Decay
*/
 double _B, /**
* Settings
*/
 PedSettings _settings, /**
* Body Stiffness
*/
 double _k, double _K, /**
* Units-in-front factor
*/
 double _UFF, /**
* Vmax modifier
*/
 double _VmaxModifier){
    // Marks the parameters as set, then assigns each field directly, so none of the change hooks
    // fire.
    super();
    initSettings();
    markParametersAreSet();
    this.A = _A;
    this.B = _B;
    this.settings = _settings;
    this.k = _k;
    this.K = _K;
    this.UFF = _UFF;
    this.VmaxModifier = _VmaxModifier;
  }
  
  @MireMexInternalCodegenAPI @Override 
public void doCreate(){
    // The order matters: initPlainVariables runs first so the working vectors exist, the level is
    // initialized before the presentation group wraps it, and finishCreate runs last.
    super.doCreate();
    
    initPlainVariables();
    
    initBindings();
    
    addLevelElements();
    level.initialize();
    
    presentation = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0
    
    ,level
    );
    // The icon's element descriptors are fetched by this class's key string.
    icon = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.pedestrian.PedAlgorithmSFM_xjal.icon", "modelElementDescriptors")
, new Object[]{}
    );
    icon.setIconOffsets(0.0, 0.0);
    
    setupInitialConditions_xjal(PedAlgorithmSFM_xjal.class);
    finishCreate();
  }
  
  
  @MireMexInternalCodegenAPI
public void setupExt_xjal(AgentExtension ext){
    // Sets the speed only when the new extension provides both spatial metrics and a space type,
    // and the agent's current spatial-metrics extension lacks a space type.
    if(ext instanceof ExtAgentWithSpatialMetrics && (Object) ext instanceof ExtWithSpaceType && !((Object) tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType))
      ((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666, MPS);
  }
  
  @Override @MireMexInternalCodegenAPI 
public void doStart(){
    super.doStart();
  }
  
  @MireMexInternalCodegenAPI
public void setupPlainVariables_xjal(){
    initPlainVariables();
  }
  
  @MireMexInternalCodegenAPI
private void initPlainVariables(){
    // Allocates the working vectors and lists that applyAgentForces mutates. velocity,
    // acceleration and otherVelocity are left unset here because loadOwnState and loadOtherState
    // take them from the extensions.
    relativeVector = new Vector2D();
    goalVector = new Vector2D();
    forceVector = new Vector2D();
    totalForce = new Vector2D();
    deltaVelocity = new Vector2D();
    displacement = new Vector2D();
    ownExtension = null;
    otherExtension = null;
    position = null;
    otherPosition = null;
    velocity = null;
    routeSegment = null;
    neighbourPedIterator = new PedLevelGridManager_xjal.PedIterator();
    // Resetting to null makes the next step rebuild the force table from the current A and B.
    forceLookup = null;
    ownGroup = null;
    otherGroup = null;
    routeBlocked = false;
    closestPoint = new Coordinate();
    nearbyObstacleIterator = new PedLevelGridManager_xjal.ObstacleIterator();
    blockingObstacles = new LinkedList<Obstacle2>();
    directionToNeighbour = new Vector2D();
    normalToObstacle = new Vector2D();
    // Computed once and compared against in both the pedestrian and obstacle force loops.
    cosAngleThreshold = Math.cos(2.0943951023931953);
    ownAgent = null;
    otherAgent = null;
    obstacleDirection = new Vector2D();
    unitVelocity = new Vector2D();
    speedLimit = null;
    nearbyObstacles = new LinkedList<Obstacle2>();
    otherRouteSegment = null;
  }
  
}
