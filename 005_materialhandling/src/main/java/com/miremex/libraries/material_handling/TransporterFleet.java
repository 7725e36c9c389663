/*
 * Wraps a ResourcePool of transporter agents and turns it into a fleet that moves over a level,
 * either freely or along paths. Each unit the pool creates is built by the overridable
 * newTransporter, configured through its TransporterExtension, placed at a free home node, and
 * then reported through onNewTransporter; destroyed units are detached and set back to IDLE.
 * Parameter setters share one pattern: store the new value, run a hook with the old value, then
 * call onChange; several hooks push the value into the pool. Setup runs in a fixed order:
 * initStructure makes the pool, levels and base shapes; doCreate builds the icon and configures
 * the pool; the pool's startup builds the settings and the fleet, which validates the home nodes.
 * planRoute pairs a time route from the overridable findPath with a plain shortest-distance route.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Schedule;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceRequest;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * TRANSPORTER is the agent type of the units; iterating a fleet walks the pool's units directly,
 * and most counts and statistics are read from the pool rather than kept here.
 */
public class TransporterFleet<TRANSPORTER extends Agent> extends MHLBlock_xjal implements Iterable<TRANSPORTER> {
   /**
    * Mirrors the pool's own capacity enum; toPoolCapacityType maps between the two, and
    * effectiveCapacity reads either capacity or the current value of capacitySchedule depending on
    * which constant is chosen.
    */
   public enum CapacityDefinitionType {
      CAPACITY_DIRECT,
      CAPACITY_SCHEDULE;
   }

   /**
    * Static and filled lazily by the first getParameterNames call, so every instance afterwards
    * gets the same array object.
    */
   @MireMexInternalCodegenAPI
   private static String[] parameterNamesCache;
   private transient Iterator<TransporterNodeController_xjal<?>> nodeControllerIterator;
   /**
    * Search cursor for home placement: findFreeHomeLocation passes it to findFreeLocation and
    * stores the index that comes back, so consecutive placements carry on from the last result.
    * Set to -1 on setup and whenever homeNodes changes.
    */
   private int homeNodeIndex;
   @MireMexCustomSerialization
   private transient ArrayList<TransporterNodeController_xjal<?>> nodeControllers = new ArrayList<>();
   @MireMexInternalCodegenAPI
   private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TransporterFleet.class);
   @MireMexInternalCodegenAPI
   protected static final int _BASE_ID = 0;
   /**
    * Created in initStructure and configured in doCreate; size, idle, busy, utilization, requests
    * and iteration are all delegated to it.
    */
   public ResourcePool<TRANSPORTER> resourcePool;
   public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
   @MireMexInternalCodegenAPI
   protected static final Font labelFont = new Font("SansSerif", 0, 10);
   @MireMexInternalCodegenAPI
   protected static final Font smallLabelFont = labelFont;
   /**
    * Shape index constants; the values 4, 5 and 13 of _counterGroup, _activityIndicator and
    * _arrowHead are the indices that the click handlers pass to onShapeClick.
    */
   @MireMexInternalCodegenAPI
   protected static final int _idleCountText = 2;
   @MireMexInternalCodegenAPI
   protected static final int _utilizationText = 3;
   @MireMexInternalCodegenAPI
   protected static final int _counterGroup = 4;
   @MireMexInternalCodegenAPI
   protected static final int _activityIndicator = 5;
   @MireMexInternalCodegenAPI
   protected static final int _indicatorGroup = 6;
   @MireMexInternalCodegenAPI
   protected static final int _utilizationIndicator = 7;
   @MireMexInternalCodegenAPI
   protected static final int _busyBar = 8;
   @MireMexInternalCodegenAPI
   protected static final int _axleDot = 9;
   @MireMexInternalCodegenAPI
   protected static final int _wheelArc = 10;
   @MireMexInternalCodegenAPI
   protected static final int _wheelArcLarge = 11;
   @MireMexInternalCodegenAPI
   protected static final int _wheelGroup = 12;
   @MireMexInternalCodegenAPI
   protected static final int _arrowHead = 13;
   @MireMexInternalCodegenAPI
   protected static final int _arrowShaft = 14;
   @MireMexInternalCodegenAPI
   protected static final int _defaultLevel = 15;
   /**
    * Icon shapes, filled by createBaseShapes and createShapeGroups; the anonymous shape subclasses
    * refresh them through the update methods further down.
    */
   protected ShapeText idleCountText;
   protected ShapeText utilizationText;
   protected ShapeGroup counterGroup;
   protected ShapePolyLine activityIndicator;
   protected ShapeGroup indicatorGroup;
   protected ShapePolyLine utilizationIndicator;
   protected ShapeRectangle busyBar;
   protected ShapeOval axleDot;
   protected ShapeArc wheelArc;
   protected ShapeArc wheelArcLarge;
   protected ShapeGroup wheelGroup;
   protected ShapePolyLine arrowHead;
   protected ShapeLine arrowShaft;
   protected Level defaultLevel;
   /**
    * The superclass levels followed by defaultLevel, built in createLevels.
    */
   private Level[] levels;

   /**
    * Chooses between free-space and path-guided behaviour in validateHomeNodes,
    * placeTransporterAtHome, resetTransporter and validateMinDistanceToObstacle, and is copied to
    * each unit's extension in initTransporter.
    */
   public TransporterNavigationType navigationType;
   public static final TransporterNavigationType FREE_SPACE_NAVIGATION = TransporterNavigationType.FREE_SPACE_NAVIGATION;
   public static final TransporterNavigationType PATH_GUIDED_NAVIGATION = TransporterNavigationType.PATH_GUIDED_NAVIGATION;
   public static final CapacityDefinitionType CAPACITY_DIRECT = CapacityDefinitionType.CAPACITY_DIRECT;
   public static final CapacityDefinitionType CAPACITY_SCHEDULE = CapacityDefinitionType.CAPACITY_SCHEDULE;
   /**
    * Copied to each unit's extension when it is initialized and again for all pool units whenever
    * the value changes.
    */
   public boolean recognizeAllTransporters;

   /**
    * The _..._DefaultValue_xjal methods supply the values that setParametersToDefaultValues
    * assigns; path-guided is the default navigation.
    */
   @MireMexInternalCodegenAPI
   public TransporterNavigationType _navigationType_DefaultValue_xjal() {
      return PATH_GUIDED_NAVIGATION;
   }

   /**
    * Acts only when the value really changes (reference comparison for the enum); the hook gets
    * the previous value before onChange is called.
    */
   public void set_navigationType(TransporterNavigationType newValue) {
      if (newValue != this.navigationType) {
         TransporterNavigationType oldValue = this.navigationType;
         this.navigationType = newValue;
         this.checkNavigationTypeChange(oldValue);
         this.onChange();
      }
   }

   /**
    * The apply... methods rerun the matching hook with the current value passed as the old one, so
    * the hook's side effects happen without a change of value.
    */
   protected void applyNavigationType() {
      this.checkNavigationTypeChange(this.navigationType);
   }

   @MireMexInternalCodegenAPI
   protected void checkNavigationTypeChange(TransporterNavigationType oldValue) {
      if (this.getSettings() != null) {
         this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("navigationType"));
      }

   }

   @MireMexInternalCodegenAPI
   public boolean _recognizeAllTransporters_DefaultValue_xjal() {
      return false;
   }

   public void set_recognizeAllTransporters(boolean newValue) {
      if (newValue != this.recognizeAllTransporters) {
         boolean oldValue = this.recognizeAllTransporters;
         this.recognizeAllTransporters = newValue;
         this.updateRecognizeAllTransporters(oldValue);
         this.onChange();
      }
   }

   protected void applyRecognizeAllTransporters() {
      this.updateRecognizeAllTransporters(this.recognizeAllTransporters);
   }

   @MireMexInternalCodegenAPI
   protected void updateRecognizeAllTransporters(boolean oldValue) {
      this.resourcePool.forEach((transporter) -> {
         TransporterExtension.ext(transporter).setRecognizeAllTransporters(this.recognizeAllTransporters);
      });
   }

   @MireMexInternalCodegenAPI
   public CapacityDefinitionType _capacityDefinitionType_DefaultValue_xjal() {
      return CapacityDefinitionType.CAPACITY_DIRECT;
   }

   public void set_capacityDefinitionType(CapacityDefinitionType newValue) {
      if (newValue != this.capacityDefinitionType) {
         CapacityDefinitionType oldValue = this.capacityDefinitionType;
         this.capacityDefinitionType = newValue;
         this.updateCapacityDefinitionType(oldValue);
         this.onChange();
      }
   }

   protected void applyCapacityDefinitionType() {
      this.updateCapacityDefinitionType(this.capacityDefinitionType);
   }

   @MireMexInternalCodegenAPI
   protected void updateCapacityDefinitionType(CapacityDefinitionType oldValue) {
      this.resourcePool.set_capacityDefinitionType(this.toPoolCapacityType());
   }

   public CapacityDefinitionType capacityDefinitionType;

   @MireMexInternalCodegenAPI
   public int _capacity_DefaultValue_xjal() {
      return 1;
   }

   public void set_capacity(int newValue) {
      if (newValue != this.capacity) {
         int oldValue = this.capacity;
         this.capacity = newValue;
         this.updateCapacity(oldValue);
         this.onChange();
      }
   }

   protected void applyCapacity() {
      this.updateCapacity(this.capacity);
   }

   @MireMexInternalCodegenAPI
   protected void updateCapacity(int oldValue) {
      this.resourcePool.set_capacity(this.capacity);
      this.resourcePool.set_capacity(this.capacity);
   }

   public int capacity;

   @MireMexInternalCodegenAPI
   public Schedule _capacitySchedule_DefaultValue_xjal() {
      return null;
   }

   public void set_capacitySchedule(Schedule newValue) {
      if (newValue != this.capacitySchedule) {
         Schedule oldValue = this.capacitySchedule;
         this.capacitySchedule = newValue;
         this.updateCapacitySchedule(oldValue);
         this.onChange();
      }
   }

   protected void applyCapacitySchedule() {
      this.updateCapacitySchedule(this.capacitySchedule);
   }

   @MireMexInternalCodegenAPI
   protected void updateCapacitySchedule(Schedule oldValue) {
      this.resourcePool.set_capacitySchedule(this.capacitySchedule);
      this.resourcePool.set_capacitySchedule(this.capacitySchedule);
   }

   public Schedule capacitySchedule;

   @MireMexInternalCodegenAPI
   public Node[] _homeNodes_DefaultValue_xjal() {
      return new Node[0];
   }

   public void set_homeNodes(Node[] newValue) {
      if (newValue != this.homeNodes) {
         Node[] oldValue = this.homeNodes;
         this.homeNodes = newValue;
         this.resetNodeIndex(oldValue);
         this.onChange();
      }
   }

   protected void applyHomeNodes() {
      this.resetNodeIndex(this.homeNodes);
   }

   @MireMexInternalCodegenAPI
   protected void resetNodeIndex(Node[] oldValue) {
      this.homeNodeIndex = -1;
   }

   /**
    * Must be non-empty and, for path-guided navigation, all in one related network group;
    * validateHomeNodes checks this at build time.
    */
   public Node[] homeNodes;
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double turnRadius;

   @MireMexInternalCodegenAPI
   public double _turnRadius_DefaultValue_xjal() {
      return 0.5;
   }

   /**
    * Converts the stored meter value, e.g. the default 0.5 m read in centimeters gives 50.
    */
   public double turnRadius(LengthUnits unitsCode) {
      return METER.convertTo(this.turnRadius, unitsCode);
   }

   /**
    * Converts to meters first, so the change check in the plain setter always compares meter
    * values.
    */
   public void set_turnRadius(double newValueInUnitsCode, LengthUnits unitsCode) {
      this.set_turnRadius(unitsCode.convertTo(newValueInUnitsCode, METER));
   }

   public void set_turnRadius(double newValue) {
      if (newValue != this.turnRadius) {
         double oldValue = this.turnRadius;
         this.turnRadius = newValue;
         this.onTurnRadiusChanged(oldValue);
         this.onChange();
      }
   }

   protected void applyTurnRadius() {
      this.onTurnRadiusChanged(this.turnRadius);
   }

   @MireMexInternalCodegenAPI
   protected void onTurnRadiusChanged(double oldValue) {
   }

   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_turnRadius() {
      return METER;
   }

   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_turnRadius() {
      return METER;
   }
   /**
    * Stored in meters, default 1.0; changes pass through validateMinDistanceToObstacle.
    */
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double minDistanceToObstacle;

   @MireMexInternalCodegenAPI
   public double _minDistanceToObstacle_DefaultValue_xjal() {
      return 1.0;
   }

   public double minDistanceToObstacle(LengthUnits unitsCode) {
      return METER.convertTo(this.minDistanceToObstacle, unitsCode);
   }

   public void set_minDistanceToObstacle(double newValueInUnitsCode, LengthUnits unitsCode) {
      this.set_minDistanceToObstacle(unitsCode.convertTo(newValueInUnitsCode, METER));
   }

   public void set_minDistanceToObstacle(double newValue) {
      if (newValue != this.minDistanceToObstacle) {
         double oldValue = this.minDistanceToObstacle;
         this.minDistanceToObstacle = newValue;
         this.validateMinDistanceToObstacle(oldValue);
         this.onChange();
      }
   }

   protected void applyMinDistanceToObstacle() {
      this.validateMinDistanceToObstacle(this.minDistanceToObstacle);
   }

   @MireMexInternalCodegenAPI
   protected void validateMinDistanceToObstacle(double oldValue) {
      if (this.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
         this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("minDistanceToObstacle"));
      } else if (this.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION && !MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
         this.error(ErrorMessages.ErrorCode.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("minDistanceToObstacle"));
      }

      if (this.minDistanceToObstacle < 0.0D) {
         this.minDistanceToObstacle = oldValue;
         this.error(ErrorMessages.ErrorCode.PARAMETER_MUST_BE_GREATER_THAN.format("minDistanceToObstacle", "0"));
      }

   }

   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_minDistanceToObstacle() {
      return METER;
   }

   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_minDistanceToObstacle() {
      return METER;
   }
   /**
    * Only stored and handed to the empty onSpeedLimitChanged hook in this class.
    */
   public boolean isSpeedLimitedNearObstacle;

   @MireMexInternalCodegenAPI
   public boolean _isSpeedLimitedNearObstacle_DefaultValue_xjal() {
      return false;
   }

   public void set_isSpeedLimitedNearObstacle(boolean newValue) {
      if (newValue != this.isSpeedLimitedNearObstacle) {
         boolean oldValue = this.isSpeedLimitedNearObstacle;
         this.isSpeedLimitedNearObstacle = newValue;
         this.onSpeedLimitChanged(oldValue);
         this.onChange();
      }
   }

   protected void applyIsSpeedLimitedNearObstacle() {
      this.onSpeedLimitChanged(this.isSpeedLimitedNearObstacle);
   }

   @MireMexInternalCodegenAPI
   protected void onSpeedLimitChanged(boolean oldValue) {
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double maxSpeedNearObstacle() {
      return 1.0D;
   }
   public final double maxSpeedNearObstacle(SpeedUnits unitsCode) {
      return MPS.convertTo(this.maxSpeedNearObstacle(), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_maxSpeedNearObstacle() {
      return MPS;
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_maxSpeedNearObstacle() {
      return MPS;
   }
   /**
    * Factory the pool calls, through newTransporterUnit, for each new unit; override to create the
    * concrete transporter agent.
    */
   public Agent newTransporter() {
      return new Agent();
   }
   /**
    * When an override returns true, initTransporter copies length, width and height onto the
    * unit's extension; with the default false, those three values are never read.
    */
   public boolean setDimensions(TRANSPORTER unit) {
      return false;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double length(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double length(TRANSPORTER unit, LengthUnits unitsCode) {
      return METER.convertTo(this.length(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_length() {
      return METER;
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_length() {
      return METER;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double width(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double width(TRANSPORTER unit, LengthUnits unitsCode) {
      return METER.convertTo(this.width(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_width() {
      return METER;
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_width() {
      return METER;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
   public double height(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double height(TRANSPORTER unit, LengthUnits unitsCode) {
      return METER.convertTo(this.height(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsForCodeOf_height() {
      return METER;
   }
   @MireMexInternalCodegenAPI
   public LengthUnits getUnitsOf_height() {
      return METER;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double maximumSpeed(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double maximumSpeed(TRANSPORTER unit, SpeedUnits unitsCode) {
      return MPS.convertTo(this.maximumSpeed(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_maximumSpeed() {
      return MPS;
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_maximumSpeed() {
      return MPS;
   }
   /**
    * Gate for the curved-segment limit: the curve speed below is read only when this returns true
    * for the unit.
    */
   public boolean limitSpeedOnCurvedSegment(TRANSPORTER unit) {
      return false;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
   public double maximumSpeedOnCurvedSegment(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double maximumSpeedOnCurvedSegment(TRANSPORTER unit, SpeedUnits unitsCode) {
      return MPS.convertTo(this.maximumSpeedOnCurvedSegment(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsForCodeOf_maximumSpeedOnCurvedSegment() {
      return MPS;
   }
   @MireMexInternalCodegenAPI
   public SpeedUnits getUnitsOf_maximumSpeedOnCurvedSegment() {
      return MPS;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
   public double acceleration(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double acceleration(TRANSPORTER unit, AccelerationUnits unitsCode) {
      return MPS_SQ.convertTo(this.acceleration(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsForCodeOf_acceleration() {
      return MPS_SQ;
   }
   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsOf_acceleration() {
      return MPS_SQ;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
   public double deceleration(TRANSPORTER unit) {
      return 1.0D;
   }
   public final double deceleration(TRANSPORTER unit, AccelerationUnits unitsCode) {
      return MPS_SQ.convertTo(this.deceleration(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsForCodeOf_deceleration() {
      return MPS_SQ;
   }
   @MireMexInternalCodegenAPI
   public AccelerationUnits getUnitsOf_deceleration() {
      return MPS_SQ;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
   public double delayForRouteCalculation(TRANSPORTER unit) {
      return 0.0D;
   }
   public final double delayForRouteCalculation(TRANSPORTER unit, TimeUnits unitsCode) {
      return SECOND.convertTo(this.delayForRouteCalculation(unit), unitsCode);
   }
   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsForCodeOf_delayForRouteCalculation() {
      return SECOND;
   }
   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsOf_delayForRouteCalculation() {
      return SECOND;
   }
   @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
   public double delayToResumeMovement;

   @MireMexInternalCodegenAPI
   public double _delayToResumeMovement_DefaultValue_xjal() {
      return 0.0;
   }

   public double delayToResumeMovement(TimeUnits unitsCode) {
      return SECOND.convertTo(this.delayToResumeMovement, unitsCode);
   }

   public void set_delayToResumeMovement(double newValueInUnitsCode, TimeUnits unitsCode) {
      this.set_delayToResumeMovement(unitsCode.convertTo(newValueInUnitsCode, SECOND));
   }

   public void set_delayToResumeMovement(double newValue) {
      if (newValue != this.delayToResumeMovement) {
         double oldValue = this.delayToResumeMovement;
         this.delayToResumeMovement = newValue;
         this.onDelayToResumeChanged(oldValue);
         this.onChange();
      }
   }

   protected void applyDelayToResumeMovement() {
      this.onDelayToResumeChanged(this.delayToResumeMovement);
   }

   @MireMexInternalCodegenAPI
   protected void onDelayToResumeChanged(double oldValue) {
   }

   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsForCodeOf_delayToResumeMovement() {
      return SECOND;
   }

   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsOf_delayToResumeMovement() {
      return SECOND;
   }
   /**
    * Only stored here; the routing hook below is findPath, which can be overridden whatever this
    * flag holds.
    */
   public boolean customRouting;

   @MireMexInternalCodegenAPI
   public boolean _customRouting_DefaultValue_xjal() {
      return false;
   }

   public void set_customRouting(boolean newValue) {
      if (newValue != this.customRouting) {
         boolean oldValue = this.customRouting;
         this.customRouting = newValue;
         this.onCustomRoutingChanged(oldValue);
         this.onChange();
      }
   }

   protected void applyCustomRouting() {
      this.onCustomRoutingChanged(this.customRouting);
   }

   @MireMexInternalCodegenAPI
   protected void onCustomRoutingChanged(boolean oldValue) {
   }

   /**
    * Time route used by planRoute; the default hands the transporter, job and constraints to the
    * settings' path finder. Returning null makes planRoute return null.
    */
   public RouteData findPath(TRANSPORTER transporter, Agent load, ILocation from, ILocation to, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      return this.findShortestPath(transporter, load, from, to, nodesToAvoid, pathsToAvoid, pathsToInclude);
   }
   /**
    * The three constraint lists default to empty arrays and are queried per transporter and
    * serviced job each time planRoute runs.
    */
   public Path[] pathsToAvoid(TRANSPORTER unit, Agent job) {
      return new Path[0];
   }
   public Node[] nodesToAvoid(TRANSPORTER unit, Agent job) {
      return new Node[0];
   }
   public Path[] pathsToInclude(TRANSPORTER unit, Agent job) {
      return new Path[0];
   }
   /**
    * Copied into the pool by configureResourcePool and on every change.
    */
   public boolean addToCustomPopulation;

   @MireMexInternalCodegenAPI
   public boolean _addToCustomPopulation_DefaultValue_xjal() {
      return false;
   }

   public void set_addToCustomPopulation(boolean newValue) {
      if (newValue != this.addToCustomPopulation) {
         boolean oldValue = this.addToCustomPopulation;
         this.addToCustomPopulation = newValue;
         this.updateAddToCustomPopulation(oldValue);
         this.onChange();
      }
   }

   protected void applyAddToCustomPopulation() {
      this.updateAddToCustomPopulation(this.addToCustomPopulation);
   }

   @MireMexInternalCodegenAPI
   protected void updateAddToCustomPopulation(boolean oldValue) {
      this.resourcePool.set_addToCustomPopulation(this.addToCustomPopulation);
      this.resourcePool.set_addToCustomPopulation(this.addToCustomPopulation);
   }

   /**
    * Forwarded to from the pool's population callback; the default null leaves the choice of
    * population to the pool.
    */
   public AgentList population(TRANSPORTER unit) {
      return null;
   }
   /**
    * Called after the unit has been initialized and placed at a home node.
    */
   public void onNewTransporter(TRANSPORTER unit) {
   }
   public void onSeize(TRANSPORTER unit, Agent job) {
   }
   /**
    * Called after the job's handling agent has been cleared in onUnitRelease.
    */
   public void onRelease(TRANSPORTER unit, Agent job) {
   }
   /**
    * Empty notification hooks for subclasses, called with the transporter and the new state, path
    * or node.
    */
   public void onTransporterStateChanged(TRANSPORTER transporter, TransporterState newState) {
   }
   public void onEnterPath(TRANSPORTER transporter, Path path) {
   }
   public void onExitPath(TRANSPORTER transporter, Path path) {
   }
   public void onEnterNode(TRANSPORTER transporter, Node node) {
   }
   public void onExitNode(TRANSPORTER transporter, Node node) {
   }

   /**
    * Assigns fields directly, so none of the change hooks and no onChange run here.
    */
   public void setParametersToDefaultValues() {
      super.setParametersToDefaultValues();
      this.navigationType = this._navigationType_DefaultValue_xjal();
      this.recognizeAllTransporters = this._recognizeAllTransporters_DefaultValue_xjal();
      this.capacityDefinitionType = this._capacityDefinitionType_DefaultValue_xjal();
      this.capacity = this._capacity_DefaultValue_xjal();
      this.capacitySchedule = this._capacitySchedule_DefaultValue_xjal();
      this.homeNodes = this._homeNodes_DefaultValue_xjal();
      this.turnRadius = this._turnRadius_DefaultValue_xjal();
      this.minDistanceToObstacle = this._minDistanceToObstacle_DefaultValue_xjal();
      this.isSpeedLimitedNearObstacle = this._isSpeedLimitedNearObstacle_DefaultValue_xjal();
      this.delayToResumeMovement = this._delayToResumeMovement_DefaultValue_xjal();
      this.customRouting = this._customRouting_DefaultValue_xjal();
      this.addToCustomPopulation = this._addToCustomPopulation_DefaultValue_xjal();
   }

   /**
    * Dispatches on String.hashCode and confirms with equals, so two names sharing a hash cannot be
    * confused. With notify true the setter runs its hook and onChange; with false only the field
    * is written. Numbers are accepted as any Number, e.g. Integer 2 for turnRadius becomes 2.0,
    * while booleans must be non-null Boolean because unboxing null throws NullPointerException.
    * Unknown names go to the superclass.
    */
   public boolean setParameter(String name, Object value, boolean notify) {
      switch(name.hashCode()) {
         case 2102354194:
            if (name.equals("homeNodes")) {
               if (notify) {
                  this.set_homeNodes((Node[])((Node[])value));
               } else {
                  this.homeNodes = (Node[])((Node[])value);
               }

               return true;
            }
            break;
         case -1891902443:
            if (name.equals("customRouting")) {
               if (notify) {
                  this.set_customRouting((Boolean)value);
               } else {
                  this.customRouting = (Boolean)value;
               }

               return true;
            }
            break;
         case 1674865287:
            if (name.equals("capacityDefinitionType")) {
               if (notify) {
                  this.set_capacityDefinitionType((CapacityDefinitionType)value);
               } else {
                  this.capacityDefinitionType = (CapacityDefinitionType)value;
               }

               return true;
            }
            break;
         case 1787586033:
            if (name.equals("minDistanceToObstacle")) {
               if (notify) {
                  this.set_minDistanceToObstacle(((Number)value).doubleValue());
               } else {
                  this.minDistanceToObstacle = ((Number)value).doubleValue();
               }

               return true;
            }
            break;
         case 597340529:
            if (name.equals("capacitySchedule")) {
               if (notify) {
                  this.set_capacitySchedule((Schedule)value);
               } else {
                  this.capacitySchedule = (Schedule)value;
               }

               return true;
            }
            break;
         case 470527738:
            if (name.equals("delayToResumeMovement")) {
               if (notify) {
                  this.set_delayToResumeMovement(((Number)value).doubleValue());
               } else {
                  this.delayToResumeMovement = ((Number)value).doubleValue();
               }

               return true;
            }
            break;
         case 171107182:
            if (name.equals("navigationType")) {
               if (notify) {
                  this.set_navigationType((TransporterNavigationType)value);
               } else {
                  this.navigationType = (TransporterNavigationType)value;
               }

               return true;
            }
            break;
         case -67824454:
            if (name.equals("capacity")) {
               if (notify) {
                  // intValue truncates, so a Double 2.7 sets capacity 2.
                  this.set_capacity(((Number)value).intValue());
               } else {
                  this.capacity = ((Number)value).intValue();
               }

               return true;
            }
            break;
         case 11074416:
            if (name.equals("recognizeAllTransporters")) {
               if (notify) {
                  this.set_recognizeAllTransporters((Boolean)value);
               } else {
                  this.recognizeAllTransporters = (Boolean)value;
               }

               return true;
            }
            break;
         case 53790575:
            if (name.equals("turnRadius")) {
               if (notify) {
                  this.set_turnRadius(((Number)value).doubleValue());
               } else {
                  this.turnRadius = ((Number)value).doubleValue();
               }

               return true;
            }
            break;
         case 622860564:
            if (name.equals("isSpeedLimitedNearObstacle")) {
               if (notify) {
                  this.set_isSpeedLimitedNearObstacle((Boolean)value);
               } else {
                  this.isSpeedLimitedNearObstacle = (Boolean)value;
               }

               return true;
            }
            break;
         case 1867590842:
            if (name.equals("addToCustomPopulation")) {
               if (notify) {
                  this.set_addToCustomPopulation((Boolean)value);
               } else {
                  this.addToCustomPopulation = (Boolean)value;
               }

               return true;
            }
      }

      return super.setParameter(name, value, notify);
   }

   /**
    * Primitive fields come back boxed; the cast to T is unchecked, so a wrong target type only
    * fails where the caller uses the result.
    */
   public <T> T getParameter(String name) {
      switch(name.hashCode()) {
         case 2102354194:
            if (name.equals("homeNodes")) {
               return (T) this.homeNodes;
            }
            break;
         case -1891902443:
            if (name.equals("customRouting")) {
               return (T) Boolean.valueOf(this.customRouting);
            }
            break;
         case 1674865287:
            if (name.equals("capacityDefinitionType")) {
               return (T) this.capacityDefinitionType;
            }
            break;
         case 1787586033:
            if (name.equals("minDistanceToObstacle")) {
               return (T) Double.valueOf(this.minDistanceToObstacle);
            }
            break;
         case 597340529:
            if (name.equals("capacitySchedule")) {
               return (T) this.capacitySchedule;
            }
            break;
         case 470527738:
            if (name.equals("delayToResumeMovement")) {
               return (T) Double.valueOf(this.delayToResumeMovement);
            }
            break;
         case 171107182:
            if (name.equals("navigationType")) {
               return (T) this.navigationType;
            }
            break;
         case -67824454:
            if (name.equals("capacity")) {
               return (T) Integer.valueOf(this.capacity);
            }
            break;
         case 11074416:
            if (name.equals("recognizeAllTransporters")) {
               return (T) Boolean.valueOf(this.recognizeAllTransporters);
            }
            break;
         case 53790575:
            if (name.equals("turnRadius")) {
               return (T) Double.valueOf(this.turnRadius);
            }
            break;
         case 622860564:
            if (name.equals("isSpeedLimitedNearObstacle")) {
               return (T) Boolean.valueOf(this.isSpeedLimitedNearObstacle);
            }
            break;
         case 1867590842:
            if (name.equals("addToCustomPopulation")) {
               return (T) Boolean.valueOf(this.addToCustomPopulation);
            }
      }

      return (T) super.getParameter(name);
   }

   /**
    * The superclass names come first, then these twelve in declaration order; the cached array
    * itself is returned, so changing it changes what later callers see.
    */
   public String[] getParameterNames() {
      if (parameterNamesCache == null) {
         List<String> parameterNames = new ArrayList(Arrays.asList(super.getParameterNames()));
         parameterNames.add("navigationType");
         parameterNames.add("recognizeAllTransporters");
         parameterNames.add("capacityDefinitionType");
         parameterNames.add("capacity");
         parameterNames.add("capacitySchedule");
         parameterNames.add("homeNodes");
         parameterNames.add("turnRadius");
         parameterNames.add("minDistanceToObstacle");
         parameterNames.add("isSpeedLimitedNearObstacle");
         parameterNames.add("delayToResumeMovement");
         parameterNames.add("customRouting");
         parameterNames.add("addToCustomPopulation");
         parameterNamesCache = (String[])parameterNames.toArray(new String[parameterNames.size()]);
      }

      return parameterNamesCache;
   }

   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors;
   }

   public String getNameOf(Agent element) {
      // Identity check: only the embedded pool gets its field name; everything else is named by
      // the superclass.
      if (element == this.resourcePool) {
         return "resourcePool";
      } else {
         return super.getNameOf(element);
      }
   }

   public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
      return super.getAnimationSettingsOf(element);
   }

   public String getNameOf(AgentList<?> element) {
      return super.getNameOf(element);
   }

   public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> element) {
      return super.getAnimationSettingsOf(element);
   }

   protected ResourcePool<TRANSPORTER> createResourcePool() {
      // The anonymous pool subclass turns off its DB logging and sends its unit callbacks to the
      // fleet's private handlers, so all per-unit setup runs in fleet code.
      return new ResourcePool<TRANSPORTER>(this.getEngine(), this, (Agent)null) {
         @MireMexInternalCodegenAPI
         public boolean isLoggingToDB(LoggingType kind) {
            return false;
         }

         public void onStartup() {
            // TransporterFleet.super calls the fleet superclass's onStartup on the enclosing
            // fleet, not on the pool; the pool's own startup follows only after settings and fleet
            // are built. When no settings are found, both builds are skipped.
            TransporterFleet.super.onStartup();
            // Settings and the fleet must be built before the pool creates its units
            MHLSettings settings = TransporterFleet.this.getSettingsLocator().find();
            if (settings != null) {
               if (!settings.isBuilt()) {
                  settings.build();
               }

               TransporterFleet.this.build();
            }

            super.onStartup();
         }

         // Each callback forwards to a fleet handler that ignores the pool argument and calls the
         // overridable public method.
         public Agent newUnit() {
            return TransporterFleet.this.newTransporterUnit(this);
         }

         public AgentList population(TRANSPORTER unit) {
            return TransporterFleet.this.populationOfUnit(this, unit);
         }

         public void onNewUnit(TRANSPORTER unit) {
            TransporterFleet.this.handleNewUnit(this, unit);
         }

         public void onDestroyUnit(TRANSPORTER unit) {
            TransporterFleet.this.handleDestroyUnit(this, unit);
         }

         public void onSeize(TRANSPORTER unit, Agent job) {
            TransporterFleet.this.onUnitSeize(this, unit, job);
         }

         public void onRelease(TRANSPORTER unit, Agent job) {
            TransporterFleet.this.onUnitRelease(this, unit, job);
         }
      };
   }

   /**
    * Only capacity type, capacity, capacity schedule and addToCustomPopulation come from the
    * fleet; every other pool field takes the pool's own default. destroyExcessUnits is forced on,
    * so excess units are destroyed, which is where handleDestroyUnit comes in. toPoolCapacityType
    * raises an error when capacityDefinitionType is null.
    */
   private void configureResourcePool(ResourcePool<TRANSPORTER> resourcePool, TableInput resourceTableInput) {
      resourcePool.type = resourcePool._type_DefaultValue_xjal();
      resourcePool.capacityDefinitionType = this.toPoolCapacityType();
      resourcePool.capacity = this.capacity;
      resourcePool.capacityBasedOnAttractors = resourcePool._capacityBasedOnAttractors_DefaultValue_xjal();
      resourcePool.capacitySchedule = this.capacitySchedule;
      resourcePool.capacityScheduleOnOff = resourcePool._capacityScheduleOnOff_DefaultValue_xjal();
      resourcePool.shiftGroupSchedules = resourcePool._shiftGroupSchedules_DefaultValue_xjal();
      resourcePool.shiftGroupSizes = resourcePool._shiftGroupSizes_DefaultValue_xjal();
      resourcePool.shiftGroupsPlan = resourcePool._shiftGroupsPlan_DefaultValue_xjal();
      resourcePool.destroyExcessUnits = true;
      resourcePool.speed = resourcePool._speed_DefaultValue_xjal();
      resourcePool.homeNodes = resourcePool._homeNodes_DefaultValue_xjal();
      resourcePool.showDefaultAnimationStatic = resourcePool._showDefaultAnimationStatic_DefaultValue_xjal();
      resourcePool.downtimeSource = resourcePool._downtimeSource_DefaultValue_xjal();
      resourcePool.downtimeList = resourcePool._downtimeList_DefaultValue_xjal();
      resourcePool.enableMaintenance = resourcePool._enableMaintenance_DefaultValue_xjal();
      resourcePool.maintenanceType = resourcePool._maintenanceType_DefaultValue_xjal();
      resourcePool.enableFailuresRepairs = resourcePool._enableFailuresRepairs_DefaultValue_xjal();
      resourcePool.countBusyOnlyTimeToFailure = resourcePool._countBusyOnlyTimeToFailure_DefaultValue_xjal();
      resourcePool.repairType = resourcePool._repairType_DefaultValue_xjal();
      resourcePool.enableBreaks = resourcePool._enableBreaks_DefaultValue_xjal();
      resourcePool.breaksSchedule = resourcePool._breaksSchedule_DefaultValue_xjal();
      resourcePool.enableCustomTasks = resourcePool._enableCustomTasks_DefaultValue_xjal();
      resourcePool.customTasks = resourcePool._customTasks_DefaultValue_xjal();
      resourcePool.customizeRequestChoice = resourcePool._customizeRequestChoice_DefaultValue_xjal();
      resourcePool.addToCustomPopulation = this.addToCustomPopulation;
      resourcePool.forceStatisticsCollection = resourcePool._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void setDefaultPoolSpeed(ResourcePool<TRANSPORTER> resource, TableInput resourceTableInput) {
      resource.setSpeed(10.0D, MPS);
   }

   private Agent newTransporterUnit(ResourcePool<TRANSPORTER> pool) {
      return this.newTransporter();
   }

   private AgentList populationOfUnit(ResourcePool<TRANSPORTER> pool, TRANSPORTER unit) {
      return this.population(unit);
   }

   /**
    * Order matters: the extension is configured and set to IDLE before the unit is attached at a
    * home node, and the user callback sees a fully placed unit.
    */
   private void handleNewUnit(ResourcePool<TRANSPORTER> pool, TRANSPORTER unit) {
      this.initTransporter(unit);
      this.placeTransporterAtHome(unit);
      this.onNewTransporter(unit);
   }

   /**
    * Cancels navigation and detaches the unit from its node and level before the pool drops it.
    */
   private void handleDestroyUnit(ResourcePool<TRANSPORTER> pool, TRANSPORTER unit) {
      this.resetTransporter(unit);
   }

   private void onUnitSeize(ResourcePool<TRANSPORTER> pool, TRANSPORTER unit, Agent job) {
      this.onSeize(unit, job);
   }

   /**
    * The job's handling agent is cleared first, so onRelease already sees the job without a
    * handling agent.
    */
   private void onUnitRelease(ResourcePool<TRANSPORTER> pool, TRANSPORTER unit, Agent job) {
      MaterialItemExtension.ext(job).setHandlingAgent((Agent)null);
      this.onRelease(unit, job);
   }

   /**
    * Zeroes the unit's speed, copies dimensions only when setDimensions allows, checks and stores
    * the speed limits, then acceleration, deceleration, navigation type and recognition flag. IDLE
    * state and the fleet link are written last.
    */
   private void initTransporter(TRANSPORTER unit) {
      TransporterExtension ext = TransporterExtension.ext(unit);
      unit.setSpeed(0.0D);
      if (this.setDimensions(unit)) {
         ext.setLength(this.length(unit, METER), METER);
         ext.setWidth(this.width(unit, METER), METER);
         ext.setHeight(this.height(unit, METER), METER);
      }

      double maximumSpeed = this.maximumSpeed(unit, MPS);
      if (maximumSpeed <= 0.0D) {
         this.error(ErrorMessages.ErrorCode.PARAMETER_MUST_BE_GREATER_THAN.format("maximumSpeed", 0));
      }

      ext.setMaximumSpeed(maximumSpeed, MPS);
      if (this.limitSpeedOnCurvedSegment(unit)) {
         double maximumSpeedOnCurvedSegment = this.maximumSpeedOnCurvedSegment(unit, MPS);
         if (maximumSpeedOnCurvedSegment <= 0.0D) {
            this.error(ErrorMessages.ErrorCode.PARAMETER_MUST_BE_GREATER_THAN.format("maximumSpeedOnCurvedSegment", 0));
         }

         if (maximumSpeedOnCurvedSegment > maximumSpeed) {
            MHLLogger.warning(TransporterFleet.class, this, ErrorMessages.ConveyorStationMessage.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.text());
         }

         ext.setMaximumSpeedOnCurvedSegment(maximumSpeedOnCurvedSegment, MPS);
      }

      ext.setAcceleration(this.acceleration(unit, MPS_SQ), MPS_SQ);
      ext.setDeceleration(this.deceleration(unit, MPS_SQ), MPS_SQ);
      ext.setNavigationType(this.navigationType);
      ext.setRecognizeAllTransporters(this.recognizeAllTransporters);
      ext.setState(TransporterState.IDLE);
      ext.setFleet(this);
   }
   public Collection<ResourceRequest> getRequests() {
      return this.resourcePool.getRequests();
   }
   /**
    * Idle, size, active and busy are pool counts; numberOfActive can be lower than size, and the
    * icon shows idle against active.
    */
   public int numberOfIdle() {
      return this.resourcePool.idle();
   }
   public int size() {
      return this.resourcePool.size();
   }

   @MireMexInternalLibraryAPI
   public int numberOfActive() {
      return this.resourcePool.sizeActive();
   }

   public double utilization() {
      return this.resourcePool.utilization();
   }
   /**
    * Resets per-unit statistics on each unit's extension; pool-level statistics are not touched
    * here.
    */
   public void resetStats() {
      Iterator iterator = this.resourcePool.iterator();

      while(iterator.hasNext()) {
         Object unit = iterator.next();
         TransporterExtension.ext((Agent)unit).resetStats();
      }

   }
   public int numberOfBusy() {
      return this.resourcePool.busy();
   }

   /**
    * Multi-line summary, e.g. "  All transporters:  3". The utilization line appears only while
    * the pool collects statistics, and each queued request is printed on its own tab-indented
    * line. A null navigationType throws NullPointerException in the enum switch.
    */
   public String toString() {
      StringBuilder sb = (new StringBuilder()).append(this.getFullName());
      sb.append(": TransporterFleet\n");
      sb.append("  Navigation type:   ");
      switch(this.navigationType) {
         case FREE_SPACE_NAVIGATION:
            sb.append("Free space");
            break;
         case PATH_GUIDED_NAVIGATION:
            sb.append("Path-guided");
      }

      sb.append("\n");
      sb.append("  All transporters:  ").append(this.size()).append("\n");
      sb.append("  Active:            ").append(this.numberOfActive()).append("\n");
      sb.append("  Idle transporters: ").append(this.numberOfIdle()).append("\n");
      if (this.resourcePool.isStatisticsCollected()) {
         sb.append("  Utilization        ").append(this.format(this.utilization())).append("\n");
      }

      Collection<ResourceRequest> requests = this.getRequests();
      sb.append("  Requests:          ").append(requests.size()).append("\n");
      sb.append("  Requests queue:\n");
      Iterator requestIterator = requests.iterator();

      while(requestIterator.hasNext()) {
         ResourceRequest req = (ResourceRequest)requestIterator.next();
         sb.append('\t').append(req).append('\n');
      }

      return sb.toString();
   }

   /**
    * Delegates membership to the pool.
    */
   public boolean containsTransporter(Agent agent) {
      return this.resourcePool.containsUnit(agent);
   }

   public Iterator<TRANSPORTER> iterator() {
      return this.resourcePool.iterator();
   }

   /**
    * Distance-only routes with no transporter or job, computed by the settings' path finder;
    * getSettings must return non-null.
    */
   public RouteData findShortestPath(ILocation from, ILocation to, Node[] nodesToAvoid, Path[] pathsToAvoid) {
      return this.getSettings().getPathFinder().findShortestPath(from, to, nodesToAvoid, pathsToAvoid);
   }

   public RouteData findShortestPath(ILocation from, ILocation to, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      return this.getSettings().getPathFinder().findShortestPath(from, to, nodesToAvoid, pathsToAvoid, pathsToInclude);
   }

   /**
    * Unregisters the unit from its level's transporter set under the same conditions in which
    * placeTransporterAtHome registered it: free-space navigation, or path-guided when
    * ENABLE_FREE_SPACE_FOR_LINE_GUIDED is on. A unit with no level skips this step.
    */
   private void resetTransporter(TRANSPORTER transporter) {
      TransporterExtension te = TransporterExtension.ext(transporter);
      te.getNavigation().cancel();
      te.setOccupancy((NodeOccupancy)null);
      Level level = RouteLocationDelegate.getExtension(transporter).getLevel();
      if (level != null) {
         if (this.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
            this.getSettings().getLevelTransporters(level).removeTransporter(transporter);
         } else if (this.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION && MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
            this.getSettings().getLevelTransporters(level).removeTransporter(transporter);
         }
      }

      te.setState(TransporterState.IDLE);
   }

   /**
    * Reports an error for a missing or empty array and for null entries. For path-guided
    * navigation the first home's network fixes a set of related Network objects, and each later
    * home's network must be in it: if the first network relates only to N1 and N3, a home in N2 is
    * rejected. Every home's node controller is appended to nodeControllers.
    */
   void validateHomeNodes() {
      if (this.homeNodes == null || this.homeNodes.length == 0) {
         this.error(ErrorMessages.ErrorCode.PARAMETER_IS_NOT_SPECIFIED.format("homeNodes"));
      }

      Set<Network> relatedNetworks = null;
      Node[] nodes = this.homeNodes;
      int count = nodes.length;

      for(int index = 0; index < count; ++index) {
         Node home = nodes[index];
         if (home == null) {
            this.error("Home location is null");
         }

         Network netWork = home.getNetwork();
         if (this.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
            if (netWork == null) {
               this.error(ErrorMessages.ErrorCode.NODE_MUST_BE_CONTAINED_IN_NETWORK.format(home.getName()));
            }

            if (relatedNetworks == null) {
               // Only Network instances are kept, so other related elements cannot satisfy the
               // membership test.
               relatedNetworks = (Set)netWork.getRelatedNetworks().stream().filter((related) -> {
                  return related instanceof Network;
               }).collect(Collectors.toSet());
            } else if (!relatedNetworks.contains(netWork)) {
               this.error(ErrorMessages.ErrorCode.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.text());
            }
         }

         TransporterNodeController_xjal controller = this.getSettings().getNodeController(home);
         this.nodeControllers.add(controller);
      }

   }

   /**
    * Reached from the pool's onStartup after the settings are built, so getSettings is available
    * to validateHomeNodes.
    */
   void build() {
      super.build();
      this.validateHomeNodes();
   }

   /**
    * Takes the next free occupancy from findFreeHomeLocation and attaches the unit to it.
    * Free-space navigation sets the level first, copies the node point or attractor position,
    * forces z to the level and vertical rotation to 0, then registers the unit on that level.
    * Path-guided navigation either registers it on the node and level (flag on) or enters the
    * node.
    */
   private void placeTransporterAtHome(TRANSPORTER transporter) {
      TransporterExtension te = TransporterExtension.ext(transporter);
      NodeOccupancy occ = this.findFreeHomeLocation();
      if (occ == null) {
         this.error(ErrorMessages.ErrorCode.CANNOT_FIND_FREE_HOME_LOCATION.text());
      }

      if (this.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
         te.setLevel(occ.getNode().getLevel());
      }

      occ.attach(transporter);
      if (this.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
         ILocation home = occ.getNode();
         Position position = transporter.getPosition();
         switch(home.getType()) {
            case LOCATION_NODE:
               Point nodePoint = ((LocationNode)home).getPoint();
               if (nodePoint instanceof Position) {
                  // A node point without a rotation (NaN) takes the transporter's current
                  // rotation, so the position copied next carries a valid heading.
                  if (Double.isNaN(((Position)nodePoint).getRotation())) {
                     ((Position)nodePoint).setRotation(position.rotation);
                  }

                  position.setLocation((Position)nodePoint);
               }

               position.setLocation(nodePoint);
               break;
            case LOCATION_ATTRACTOR:
               ((LocationAttractor)home).getAttractor().getPosition(position);
               break;
            default:
               this.error("Internal error: Unsupported home location '%s'", new Object[]{home});
         }

         // The level supplies z, and vertical rotation is reset, whatever the home point carried.
         Level level = home.getLevel();
         position.z = level.getZ();
         position.verticalRotation = 0.0D;
         transporter.setPosition(position);
         this.getSettings().getLevelTransporters(level).addTransporter(transporter);
      } else if (this.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
         if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
            Point nodePoint = occ.getNode().getPoint();
            // Same NaN-rotation rule as the free-space branch, applied to the path-guided node
            // point.
            if (nodePoint instanceof Position && Double.isNaN(((Position)nodePoint).rotation)) {
               ((Position)nodePoint).rotation = transporter.getRotation();
            }

            RouteLocationDelegate.getExtension(transporter).setRouteLocation(ILocation.convert(occ.getNode()));
            NodeDescriptor descriptor = (NodeDescriptor)occ.getNode().getNode().getMaterialLibraryDescriptor();
            descriptor.addTransporter(transporter);
            this.getSettings().getLevelTransporters(occ.getNode().getLevel()).addTransporter(transporter);
         } else {
            TransporterNodeEnter_xjal.enterNode(transporter, occ.getNode());
         }
      }

   }

   /**
    * Route search that also receives the transporter and job; it backs the default findPath.
    */
   public RouteData findShortestPath(TRANSPORTER vehicle, Agent job, ILocation from, ILocation to, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      return this.getSettings().getPathFinder().findShortestPath(vehicle, job, from, to, nodesToAvoid, pathsToAvoid, pathsToInclude);
   }

   /**
    * Passes the home list, the cursor and the effective capacity; on success the returned index
    * becomes the new cursor. E.g. cursor -1 and a result at index 1 leave homeNodeIndex at 1 for
    * the next unit. Null means no free location, and the cursor stays unchanged.
    */
   private NodeOccupancy findFreeHomeLocation() {
      Pair<NodeOccupancy, Integer> p = this.getSettings().getHomeLocations().findFreeLocation(Arrays.asList(this.homeNodes), this.homeNodeIndex, this.effectiveCapacity());
      if (p == null) {
         return null;
      } else {
         this.homeNodeIndex = (Integer)p.getSecond();
         return (NodeOccupancy)p.getFirst();
      }
   }

   /**
    * Nearest home to a point, using the same capacity limit; it does not move the placement
    * cursor.
    */
   NodeOccupancy findHomeLocationNear(Point closeTo) {
      return this.getSettings().getHomeLocations().findClosestLocation(Arrays.asList(this.homeNodes), closeTo, this.effectiveCapacity());
   }

   /**
    * The job is whatever the transporter is servicing now, and it may be null. The overridable
    * time route decides whether a route exists at all; only then is the plain distance route with
    * the same constraints computed, and both go into a RouteLink.
    */
   RouteLink planRoute(TRANSPORTER transporter, ILocation from, ILocation to) {
      Agent job = TransporterExtension.ext(transporter).getServicedEntity();
      Node[] nodesToAvoid = this.nodesToAvoid(transporter, job);
      Path[] pathsToAvoid = this.pathsToAvoid(transporter, job);
      Path[] pathsToInclude = this.pathsToInclude(transporter, job);
      RouteData time = this.findPath(transporter, job, from, to, nodesToAvoid, pathsToAvoid, pathsToInclude);
      if (time == null) {
         return null;
      } else {
         RouteData distance = this.findShortestPath(from, to, nodesToAvoid, pathsToAvoid, pathsToInclude);
         return new RouteLink(from, to, new RouteData(time), distance);
      }
   }

   /**
    * CAPACITY_DIRECT returns capacity; otherwise the schedule's current value is read as an
    * Integer, e.g. a schedule value of 3 gives 3.
    */
   int effectiveCapacity() {
      return this.capacityDefinitionType == TransporterFleet.CapacityDefinitionType.CAPACITY_DIRECT ? this.capacity : (Integer)this.capacitySchedule.getValue();
   }

   /**
    * Counts one view area of its own plus the superclass's; the map may be null when only the
    * count is wanted.
    */
   public int getViewAreas(Map<String, ViewArea> tmpViewAreas) {
      if (tmpViewAreas != null) {
         tmpViewAreas.put("_origin_VA", this._origin_VA);
      }

      return 1 + super.getViewAreas(tmpViewAreas);
   }

   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   public boolean isEmbeddedAgentPresentationVisible(Agent e) {
      return super.isEmbeddedAgentPresentationVisible(e);
   }
   /**
    * Vertex lists for the icon polylines; each X, Y and Z array has as many points as its shape is
    * told (5 for the body, 4 for the wheel, 3 for the arrow).
    */
   @MireMexInternalCodegenAPI
   protected static final double[] bodyXCoords() {
      return new double[]{0.0D, 10.0D, 40.0D, 40.0D, 0.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] bodyYCoords() {
      return new double[]{0.0D, -10.0D, -10.0D, 10.0D, 10.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] bodyZCoords() {
      return new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] wheelXCoords() {
      return new double[]{0.0D, 10.0D, 10.0D, 0.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] wheelYCoords() {
      return new double[]{0.0D, 0.0D, -20.0D, -10.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] wheelZCoords() {
      return new double[]{0.0D, 0.0D, 0.0D, 0.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] arrowXCoords() {
      return new double[]{0.0D, -10.0D, 6.123233995736766E-16D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] arrowYCoords() {
      return new double[]{0.0D, 10.0D, 10.0D};
   }
   @MireMexInternalCodegenAPI
   protected static final double[] arrowZCoords() {
      return new double[]{0.0D, 0.0D, 0.0D};
   }
   /**
    * Adds no elements; the level is initialized in doCreate either way.
    */
   @MireMexInternalCodegenAPI
   private void initLevelElements() {
      this.defaultLevel.addAll(new LevelElement[0]);
   }

   @MireMexInternalCodegenAPI
   public boolean onShapeClick(int shapeIndex, int prim_index, double x, double y) {
      boolean handled = false;
      switch(shapeIndex) {
         case 4:
            this.setCountersVisible(false);
            break;
         case 5:
            handled = true;
            break;
         case 13:
            if (!this.isCountersVisible()) {
               this.setCountersVisible(true);
            } else {
               this.setCountersVisible(false);
            }
            break;
         default:
            handled = super.onShapeClick(shapeIndex, prim_index, x, y);
            break;
      }

      return handled;
   }

   @MireMexInternalCodegenAPI
   private void updateIdleCountText(ShapeText shape) {
      shape.setX(20.0D);
      shape.setY(9.0D);
      shape.setText((new StringBuilder(String.valueOf(this.format(this.numberOfIdle())))).append("/").append(this.format(this.numberOfActive())).toString());
   }

   @MireMexInternalCodegenAPI
   private void updateUtilizationText(ShapeText shape) {
      shape.setX(2.0D);
      shape.setY(-13.0D);
      shape.setText((new StringBuilder(String.valueOf((int)(this.utilization() * 100.0D)))).append("%").toString());
   }

   @MireMexInternalCodegenAPI
   private void updateCounterVisibility(ShapeGroup shape) {
      shape.setVisible(this.isCountersVisible());
   }

   @MireMexInternalCodegenAPI
   private void updateActivityColor(ShapePolyLine shape) {
      shape.setFillColor(StatusColors.statusColor(this.utilization() > 0.0D));
   }

   @MireMexInternalCodegenAPI
   private void updateUtilizationColor(ShapePolyLine shape) {
      shape.setFillColor(StatusColors.loadColor(this.utilization()));
   }

   @MireMexInternalCodegenAPI
   private void updateBusyBar(ShapeRectangle shape) {
      shape.setWidth(StatusColors.proportionalValue(this.numberOfBusy(), this.numberOfActive(), false, 20.0D));
      shape.setFillColor(StatusColors.activeColorAlt);
   }

   @MireMexInternalCodegenAPI
   private void updateArrowColor(ShapePolyLine shape) {
      shape.setFillColor(StatusColors.highlightColor);
   }

   @MireMexInternalCodegenAPI
   private void updateArrowShaftColor(ShapeLine shape) {
      shape.setColor(UtilitiesColor.white);
   }

   public Level[] getLevels() {
      return this.levels;
   }

   @MireMexInternalCodegenAPI
   private void createBaseShapes() {
      this.idleCountText = new ShapeText(SHAPE_DRAW_2D, true, 20.0D, -2.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_CENTER) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateIdleCountText(this);
            super.updateDynamicProperties();
         }
      };
      this.utilizationText = new ShapeText(SHAPE_DRAW_2D, true, 31.0D, -3.0D, 0.0D, 0.0D, UtilitiesColor.blue, "25%", smallLabelFont, ALIGNMENT_RIGHT) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateUtilizationText(this);
            super.updateDynamicProperties();
         }
      };
      this.activityIndicator = new ShapePolyLine(SHAPE_DRAW_2D, true, -20.0D, 0.0D, 0.0D, null, UtilitiesColor.purple, 5, bodyXCoords(), bodyYCoords(), bodyZCoords(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateActivityColor(this);
            super.updateDynamicProperties();
         }

         public boolean onClick(double mouseX, double mouseY) {
            return TransporterFleet.this.onShapeClick(5, 0, mouseX, mouseY);
         }
      };
      this.utilizationIndicator = new ShapePolyLine(SHAPE_DRAW_2D, true, 130.0D, -190.0D, 0.0D, null, UtilitiesColor.purple, 4, wheelXCoords(), wheelYCoords(), wheelZCoords(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateUtilizationColor(this);
            super.updateDynamicProperties();
         }
      };
      this.busyBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 140.0D, -190.0D, 0.0D, 4.71238898038469D, null, UtilitiesColor.purple, 8.000000000000007D, 30.0D, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateBusyBar(this);
            super.updateDynamicProperties();
         }
      };
      this.axleDot = new ShapeOval(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.0D, 2.0D, 10.0D, 1.0D, LINE_STYLE_SOLID);
      this.wheelArc = new ShapeArc(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, null, 5.0D, 5.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, LINE_STYLE_SOLID);
      this.wheelArcLarge = new ShapeArc(SHAPE_DRAW_2D, true, -11.5D, -6.5D, 0.0D, 0.0D, UtilitiesColor.white, null, 8.0D, 8.0D, 10.0D, 0.0D, 3.141592653589793D, 1.5707963267948966D, 2.0D, LINE_STYLE_SOLID);
      this.arrowHead = new ShapePolyLine(SHAPE_DRAW_2D, true, 170.0D, -200.0D, 0.0D, null, null, 3, arrowXCoords(), arrowYCoords(), arrowZCoords(), true, 10.0D, 1.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateArrowColor(this);
            super.updateDynamicProperties();
         }

         public boolean onClick(double mouseX, double mouseY) {
            return TransporterFleet.this.onShapeClick(13, 0, mouseX, mouseY);
         }
      };
      this.arrowShaft = new ShapeLine(SHAPE_DRAW_2D, true, 170.0D, -200.0D, 0.0D, null, -10.0D, 10.0D, 0.0D, 1.0D, 10.0D, LINE_STYLE_SOLID) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateArrowShaftColor(this);
            super.updateDynamicProperties();
         }
      };
   }

   @MireMexInternalCodegenAPI
   private void createShapeGroups() {
      this.counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 132.0D, -200.0D, 0.0D, 0.0D, new Object[]{this.idleCountText, this.utilizationText}) {
         public void updateDynamicProperties() {
            TransporterFleet.this.updateCounterVisibility(this);
            super.updateDynamicProperties();
         }

         public boolean onClick(double mouseX, double mouseY) {
            return TransporterFleet.this.onShapeClick(4, 0, mouseX, mouseY);
         }
      };
      this.indicatorGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 150.0D, -200.0D, 0.0D, 0.0D, new Object[]{this.activityIndicator});
      this.wheelGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 165.0D, -190.0D, 0.0D, 0.0D, new Object[]{this.axleDot, this.wheelArc, this.wheelArcLarge});
   }

   @MireMexInternalCodegenAPI
   private void onCreateComplete() {
   }

   /**
    * Base shapes are created here, so they exist before doCreate builds the groups, the
    * presentation and the icon.
    */
   private void createLevels() {
      this.defaultLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
      this.levels = (Level[])UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{this.defaultLevel});
      this.createBaseShapes();
   }

   public ShapeTopLevelPresentationGroup getPresentationShape() {
      return presentation;
   }

   public ShapeModelElementsGroup getModelElementsShape() {
      return icon;
   }

   /**
    * Builds the structure right away; the no-argument and parameter constructors leave that to
    * instantiateBaseStructure_xjal.
    */
   public TransporterFleet(Engine engine, Agent parent, AgentList<? extends TransporterFleet> population) {
      super(engine, parent, population);
      this.initStructure();
   }

   @MireMexInternalCodegenAPI
   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      this.onOwnerUpdated();
   }

   /**
    * Runs initStructure for instances made without the engine constructor, so resourcePool and
    * levels exist before doCreate.
    */
   @MireMexInternalCodegenAPI
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      this.initStructure();
   }

   @MireMexInternalCodegenAPI
   private void initStructure() {
      this.resourcePool = this.createResourcePool();
      this.createLevels();
      this.onOwnerUpdated();
   }

   @MireMexInternalCodegenAPI
   private void onOwnerUpdated() {
   }

   /**
    * Builds nothing; resourcePool stays null until instantiateBaseStructure_xjal runs
    * initStructure.
    */
   public TransporterFleet() {
   }

   /**
    * Marks the parameters as set and assigns them directly, so no change hooks run and no pool is
    * created yet.
    */
   public TransporterFleet(TransporterNavigationType navigationType, boolean recognizeAllTransporters, CapacityDefinitionType capacityDefinitionType, int capacity, Schedule capacitySchedule, Node[] homeNodes, double turnRadius, double minDistanceToObstacle, boolean isSpeedLimitedNearObstacle, double delayToResumeMovement, boolean customRouting, boolean addToCustomPopulation) {
      this.markParametersAreSet();
      this.navigationType = navigationType;
      this.recognizeAllTransporters = recognizeAllTransporters;
      this.capacityDefinitionType = capacityDefinitionType;
      this.capacity = capacity;
      this.capacitySchedule = capacitySchedule;
      this.homeNodes = homeNodes;
      this.turnRadius = turnRadius;
      this.minDistanceToObstacle = minDistanceToObstacle;
      this.isSpeedLimitedNearObstacle = isSpeedLimitedNearObstacle;
      this.delayToResumeMovement = delayToResumeMovement;
      this.customRouting = customRouting;
      this.addToCustomPopulation = addToCustomPopulation;
   }
   @MireMexInternalCodegenAPI
   private void onDoCreateStart() {
   }

   @MireMexInternalCodegenAPI
   public void doCreate() {
      super.doCreate();
      this.onDoCreateStart();
      this.resetNodeIndexOnSetup();
      this.createShapeGroups();
      this.initLevelElements();
      this.defaultLevel.initialize();
      this.presentation.initialize_xjal(false, false, new Object[]{this.defaultLevel});
      this.onDoCreateStart();
      this.icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.TransporterFleet.icon", "modelElementDescriptors"), false, true, new Object[]{this.counterGroup, this.indicatorGroup, this.utilizationIndicator, this.busyBar, this.wheelGroup, this.arrowHead, this.arrowShaft});
      this.icon.setIconOffsets(130.0D, -200.0D);
      this.configureResourcePool(this.resourcePool, (TableInput)null);
      this.setDefaultPoolSpeed(this.resourcePool, (TableInput)null);
      this.resourcePool.createAsEmbedded();
      this.setupInitialConditions_xjal(TransporterFleet.class);
      this.onCreateComplete();
   }

   @MireMexInternalCodegenAPI
   public void doStart() {
      super.doStart();
      this.resourcePool.startAsEmbedded();
   }

   @MireMexInternalCodegenAPI
   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      this.resetNodeIndexOnSetup();
   }

   @MireMexInternalCodegenAPI
   private void resetNodeIndexOnSetup() {
      this.homeNodeIndex = -1;
   }

   /**
    * Creates a list when the superclass returns none; the pool is always appended last.
    */
   public List<Object> getEmbeddedObjects() {
      List<Object> ems = super.getEmbeddedObjects();
      if (ems == null) {
         ems = new LinkedList();
      }

      ((List)ems).add(this.resourcePool);
      return (List)ems;
   }

   public AgentList<? extends TransporterFleet> getPopulation() {
      return (AgentList)super.getPopulation();
   }

   public List<? extends TransporterFleet> agentsInRange(double range) {
      return (List)super.agentsInRange(range);
   }

   @MireMexInternalCodegenAPI
   public boolean isLoggingToDB(LoggingType kind) {
      return false;
   }

   @MireMexInternalCodegenAPI
   public void onDestroy() {
      this.resourcePool.onDestroy();
      super.onDestroy();
   }

   @MireMexInternalCodegenAPI
   public void doFinish() {
      super.doFinish();
      this.resourcePool.doFinish();
   }

   /**
    * Null is rejected with the exception that error returns; each of the two constants maps to the
    * pool constant of the same name.
    */
   ResourcePool.CapacityDefinitionType toPoolCapacityType() {
      if (this.capacityDefinitionType == null) {
         throw this.error(ErrorMessages.ErrorCode.PARAMETER_IS_NOT_SPECIFIED.format("capacityDefinitionType"));
      } else {
         switch(this.capacityDefinitionType) {
            case CAPACITY_DIRECT:
               return ResourcePool.CapacityDefinitionType.CAPACITY_DIRECT;
            case CAPACITY_SCHEDULE:
               return ResourcePool.CapacityDefinitionType.CAPACITY_SCHEDULE;
            default:
               throw this.error("Unsupported capacity definition");
         }
      }
   }

   /**
    * Runtime exception whose message is assembled in messageBuilder by the constructors: a
    * transporter line, a generic line, or either followed by an "Additional info" line formatted
    * with String.format.
    */
   static class FleetException extends RuntimeException {
      private final StringBuilder messageBuilder = new StringBuilder();
      private static final String TRANSPORTER_ERROR_FORMAT = "Internal library error that may be caused by the tranporter %s.";
      private static final String GENERIC_ERROR_MESSAGE = "Internal library error.";
      private static final String ADDITIONAL_INFO_PREFIX = "Additional info: ";

      /**
       * Constructors taking a cause first delegate to the private constructor, so the cause is set
       * before the text is appended to the builder.
       */
      FleetException(Throwable t, Agent tr) {
         this((Throwable)t);
         this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
      }

      /**
       * The format string and args go through String.format, so a pattern that does not match its
       * arguments throws IllegalFormatException while the exception is being built.
       */
      FleetException(Throwable t, String format, Object... args) {
         this((Throwable)t);
         this.messageBuilder.append("Internal library error.");
         this.messageBuilder.append(System.lineSeparator());
         this.messageBuilder.append("Additional info: ").append(String.format(format, args));
      }

      FleetException(Throwable t, Agent tr, String format, Object... args) {
         this(t);
         this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
         this.messageBuilder.append(System.lineSeparator());
         this.messageBuilder.append("Additional info: ").append(String.format(format, args));
      }

      private FleetException(Throwable cause) {
         super(cause);
      }

      FleetException(Agent tr) {
         this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
      }

      FleetException(String info, Object... args) {
         this.messageBuilder.append("Internal library error.");
         this.messageBuilder.append(System.lineSeparator());
         this.messageBuilder.append("Additional info: ").append(String.format(info, args));
      }

      FleetException(Agent tr, String info, Object... args) {
         this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
         this.messageBuilder.append(System.lineSeparator());
         this.messageBuilder.append("Additional info: ").append(String.format(info, args));
      }

      /**
       * With a cause, the result is the builder text followed directly by the superclass message,
       * which Throwable(Throwable) sets to the cause's toString, with no separator between them.
       * Without a cause, only the builder text is returned.
       */
      public String getMessage() {
         if (this.getCause() != null) {
            return this.messageBuilder.toString() + super.getMessage();
         }

         return this.messageBuilder.toString();
      }
   }
}
