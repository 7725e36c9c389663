/*
 * Keeps a registry of coloured overlays for road segments, stop lines, bus stops, parking lots and
 * cars, and draws them as replicated 2D shapes on its own level. Each highlight call builds one or
 * more RoadPaint geometries from roadNetworkDescriptor. It records them per element in an ordered
 * multimap and appends them to the shared paints list. A per-kind set makes repeat calls for the
 * same element do nothing. Polyline replicas read their count and geometry from paints by index,
 * and oval replicas read carMarkers the same way, so unhighlighting only has to drop paints. init
 * must build the level and replicated shapes before doCreate attaches them and rebuilds the
 * collections.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* This block draws highlights over the road network.
* <p>
* It is possible to highlight road segments, stop lines, parking lots and bus stops.
* <p>
* There is also car marker API. It highlights car using circle around it.
*/
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class Highlighter_xjal<T extends Agent> extends CarBlock_xjal {

  // Supplies lane width, driving direction, graphs, geometries and outlines for every highlight
  // built here; the highlight methods dereference it, so it must be set before any of them runs.
  public RoadNetworkDescriptor roadNetworkDescriptor;

  // Filled on the first getParameterNames call and then shared by all instances of the class.
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;


  private List<LaneGeometry> laneGeometries;
  // Keeps, per segment, every paint it produced, so unhighlightSegment removes exactly those from
  // paints.
  private OrderedMultiMap<RoadSegment, RoadPaint> segmentPaints;
  // Flat draw list: index i feeds polyline replica i, so list order is drawing order and a removal
  // shifts every later index down.
  private List<RoadPaint> paints;
  // Guards against double highlighting; a segment stays here until unhighlighted, so a second call
  // with another colour is ignored.
  private Set<RoadSegment> highlightedSegments;

  private OrderedMultiMap<StopLine<?>, RoadPaint> stopLinePaints;
  private Set<StopLine> highlightedStopLines;

  private OrderedMultiMap<BusStop, RoadPaint> busStopPaints;
  private Set<BusStop> highlightedBusStops;
  private OrderedMultiMap<ParkingLot, RoadPaint> parkingLotPaints;
  private Set<ParkingLot> highlightedParkingLots;

  // Holds one entry per highlightCar call, each drawn as an oval replica at the car's current
  // point.
  private List<CarMarker> carMarkers;

  @MireMexInternalCodegenAPI
  static private Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Highlighter_xjal.class);
  @MireMexInternalCodegenAPI
  protected static final int CODEGEN_FLAG_0= 0;
  @MireMexInternalCodegenAPI
  protected static final int CODEGEN_FLAG_2= 2;
  @MireMexInternalCodegenAPI
  protected static final int CODEGEN_FLAG_3= 3;
  @MireMexInternalCodegenAPI
  protected static final int CODEGEN_FLAG_4= 4;
  protected ReplicatedShape<ShapePolyLine> polylineShapes;
  protected ReplicatedShape<ShapeOval> ovalShapes;
  // The single level created in initLevels; it holds both replicated shape groups.
  protected Level level;
  // Inherited levels followed by level, as returned by getLevels.
  private Level[] levels;

  /**
  * default value of roadNetworkDescriptor
  */
  @MireMexInternalCodegenAPI
  public RoadNetworkDescriptor _roadNetworkDescriptor_DefaultValue_xjal() {
    Highlighter_xjal PLACEHOLDER_VARIABLE = this;
    // Applied by setParametersToDefaultValues, so the descriptor starts as null until assigned.
    return null;
  }

  public void set_roadNetworkDescriptor(RoadNetworkDescriptor _roadNetworkDescriptor_newParam) {
    // The same reference, including null replaced by null, returns without firing
    // onRoadNetworkDescriptorChanged or onChange.
    if (_roadNetworkDescriptor_newParam == roadNetworkDescriptor) return;

    RoadNetworkDescriptor _roadNetworkDescriptor_oldParam = roadNetworkDescriptor;
    roadNetworkDescriptor = _roadNetworkDescriptor_newParam;
    // The field already holds the new value here; the hook receives the old one to compare
    // against.
    onRoadNetworkDescriptorChanged(_roadNetworkDescriptor_oldParam);
    onChange();
  }

  protected void refreshRoadNetworkDescriptor() {
    // Reuses the change hook with the current value passed as the previous one, so dependent state
    // can be rebuilt without an actual change.
    onRoadNetworkDescriptorChanged(roadNetworkDescriptor);
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  protected void onRoadNetworkDescriptorChanged(RoadNetworkDescriptor previousValue) {
  }

  /**
  * internal
  */
  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    roadNetworkDescriptor = _roadNetworkDescriptor_DefaultValue_xjal();
  }

  /**
  * internal
  */
  @Override
  @SuppressWarnings({"java:S3776"})
  public boolean setParameter(String name, Object value, boolean applyOverride) {
    switch (name) {
      case "roadNetworkDescriptor":
        // With applyOverride the value goes through set_roadNetworkDescriptor and its callbacks;
        // otherwise it is stored with no callbacks. A value of another type fails the cast with
        // ClassCastException.
        if (applyOverride) {
          set_roadNetworkDescriptor((RoadNetworkDescriptor)value);
        } else {
          this.roadNetworkDescriptor = (RoadNetworkDescriptor)value;
        }
        return true;
      default:
        break;
    }
    // Names not handled here fall through to the superclass.
    return super.setParameter(name, value, applyOverride);
  }

  /**
  * internal
  */
  @Override
  @SuppressWarnings({"unchecked", "java:S3776"})
  public <T> T getParameter(String name) {
    switch (name) {
      case "roadNetworkDescriptor":
        return (T)roadNetworkDescriptor;
      default:
        break;
    }
    return super.getParameter(name);
  }

  /**
  * internal
  */
  @Override
  public String[] getParameterNames() {
    // Built once from the superclass names plus roadNetworkDescriptor, then reused from the static
    // cache on every later call.
    if (parameterNames == null) {
      List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
      list.add("roadNetworkDescriptor");
      parameterNames = list.toArray(new String[list.size()]);
    }
    return parameterNames;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public Map<String, IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  // Converts a value given in lengthUnits into the descriptor's internal length through
  // toInternalLength; the 0.5 m and 2 m sizes below go through it.
  @SuppressWarnings("UnusedDeclaration")
  public double toLengthUnits(double value, LengthUnits lengthUnits) {
    return roadNetworkDescriptor.toInternalLength(value, lengthUnits);
  }

  // Opposite conversion through the descriptor's fromInternalLength.
  @SuppressWarnings("UnusedDeclaration")
  private double fromLengthUnits(double value, LengthUnits lengthUnits) {
    return roadNetworkDescriptor.fromInternalLength(value, lengthUnits);
  }

  // Segments with guidelines get one paint per guideline, one lane wide. Other segments get the
  // road line offset to the middle of the lanes on their side, painted as wide as all those lanes.
  // A positive startOffset keeps only the first startOffset units of each main path; zero or
  // negative keeps the whole path.
  void highlightSegment(RoadSegment segment, Color color, Color sideColor, double startOffset,
                        boolean highlightBeginning, boolean highlightEnd) {
    // An already highlighted segment is left as it is, so the first call's colours stay.
    if (!highlightedSegments.contains(segment)) {
      highlightedSegments.add(segment);
      double laneWidth = roadNetworkDescriptor.getRoadNetwork().getLaneWidth();
      if (segment.getGuidelines().size() > 0) {
        for (Guideline laneGeometry : segment
          .getGuidelines()) {
          Polyline polyline = laneGeometry.getPolyline();
          if (startOffset > 0.0) {
            // Only the main paint is trimmed; the beginning and end markers below still use the
            // untrimmed guideline.
            polyline = polyline.subPathByDistance(0.0, startOffset);
          }
          RoadPaint paint = new RoadPaint(polyline, color, null, laneWidth);
          segmentPaints.add(segment, paint);
          paints.add(paint);

          if (highlightBeginning) {
            // Adds a triangle at the guideline's start, with sideColor in the other colour slot
            // and zero width.
            polyline = offsetLeft(laneGeometry.getPolyline());
            paint = new RoadPaint(polyline, null, sideColor, 0.0);
            segmentPaints.add(segment, paint);
            paints.add(paint);
          }
          if (highlightEnd) {
            polyline = offsetRight(laneGeometry.getPolyline());
            paint = new RoadPaint(polyline, null, sideColor, 0.0);
            segmentPaints.add(segment, paint);
            paints.add(paint);
          }
        }
      } else {
        // Without guidelines, the segment's arc in the logical graph gives the begin and end
        // nodes. The first outgoing physical arc of the first begin edge then gives the road and
        // its direction.
        LogicalRoadGraphNode beginNode = roadNetworkDescriptor.getLogicalGraph().getArc(segment).getSource().getValue();
        LogicalRoadGraphNode endNode = roadNetworkDescriptor.getLogicalGraph().getArc(segment).getDest().getValue();
        Guideline laneGeometry = roadNetworkDescriptor.getPhysicalGraph().getNode(beginNode.getEdges().get(0)).getArcsOut().get(0).getValue();
        // The markup of the guideline's first segment is cast to Road; any other markup type
        // throws ClassCastException.
        Road road = (Road) laneGeometry.firstSegment().getMarkup();
        boolean forward = laneGeometry.firstSegment().isForward();
        if (forward && road.getForwardLanesCount() > 0) {
          double medianWidth = road.getMedianStripWidth();
          // Right-hand traffic gives -1, putting the lane band on that side of the road line.
          double driveSign = (roadNetworkDescriptor.getRoadNetwork().getDrivingDirection() == ROAD_RIGHT_HAND) ? -1 : 1;
          // Offset of the lane band's centre, e.g. median 2, lane width 3.5 and 2 forward lanes
          // give -(2/2 + 3.5 × 2/2) = -4.5 under right-hand traffic; the paint is then 2 × 3.5 = 7
          // wide.
          double offset = driveSign * (medianWidth / 2 + laneWidth * road.getForwardLanesCount() / 2);
          PolylineContainer container = roadNetworkDescriptor.getRoadGeometry(road);
          Polyline polyline = container.getPath().buildOffset(offset, true);
          if (startOffset > 0.0) {
            // Trims the centre line before offsetting, so the offset path ends level with
            // startOffset along the road.
            polyline = container.getPath().subPathByDistance(0.0, startOffset).buildOffset(offset, true);
          }
          double segmentWidth = road.getForwardLanesCount() * laneWidth;
          RoadPaint paint = new RoadPaint(polyline, color, null, segmentWidth);
          segmentPaints.add(segment, paint);
          paints.add(paint);
        }
        if (!forward && road.getBackwardLanesCount() > 0) {
          double medianWidth = road.getMedianStripWidth();
          double driveSign = (roadNetworkDescriptor.getRoadNetwork().getDrivingDirection() == ROAD_RIGHT_HAND) ? -1 : 1;
          double offset = driveSign * (medianWidth / 2 + laneWidth * road.getBackwardLanesCount() / 2);
          // Backward lanes run against the road path's direction, so the path is reversed before
          // trimming and offsetting.
          Polyline roadLine = roadNetworkDescriptor.getRoadGeometry(road).getPath().reverse();
          Polyline polyline = roadLine.buildOffset(offset, true);
          if (startOffset > 0.0) {
            polyline = roadLine.subPathByDistance(0.0, startOffset).buildOffset(offset, true);
          }
          double segmentWidth = road.getBackwardLanesCount() * laneWidth;
          RoadPaint paint = new RoadPaint(polyline, color, null, segmentWidth);
          segmentPaints.add(segment, paint);
          paints.add(paint);
        }
        if (highlightBeginning) {
          // Adds one start marker per physical node of the begin node, each using that node's
          // first outgoing guideline.
          for (RoadNode node : beginNode.getEdges()) {
            laneGeometry = roadNetworkDescriptor.getPhysicalGraph().getNode(node)
                    .getArcsOut().get(0)
                    .getValue();
            Polyline polyline = laneGeometry.getPolyline();
            polyline = offsetLeft(polyline);
            RoadPaint paint = new RoadPaint(polyline, null, sideColor, 0.0);
            segmentPaints.add(segment, paint);
            paints.add(paint);
          }
        }
        if (highlightEnd) {
          for (RoadNode node : endNode.getEdges()) {
            // End markers use each end node's first incoming guideline, so the triangle sits where
            // traffic arrives.
            laneGeometry = roadNetworkDescriptor.getPhysicalGraph().getNode(node)
                    .getArcsIn().get(0)
                    .getValue();
            Polyline polyline = laneGeometry.getPolyline();
            polyline = offsetRight(polyline);
            RoadPaint paint = new RoadPaint(polyline, null, sideColor, 0.0);
            segmentPaints.add(segment, paint);
            paints.add(paint);
          }
        }
      }
    }
  }

  // Paints the stop's outline 0.5 m wide in internal units; repeat calls for the same stop are
  // ignored until unhighlightBusStop.
  void highlightBusStop(BusStop busStop, Color color) {
    if (!highlightedBusStops.contains(busStop)) {
      highlightedBusStops.add(busStop);
      double width = toLengthUnits(0.5, METER);
      RoadPaint paint = new RoadPaint(roadNetworkDescriptor.getBusStopOutline(busStop), color, null, width);
      busStopPaints.add(busStop, paint);
      paints.add(paint);
    }
  }

  // Follows the same pattern as highlightBusStop, using the parking lot outline.
  void highlightParkingLot(ParkingLot parkingLot, Color color) {
    if (!highlightedParkingLots.contains(parkingLot)) {
      highlightedParkingLots.add(parkingLot);
      double width = toLengthUnits(0.5, METER);
      RoadPaint paint = new RoadPaint(roadNetworkDescriptor.getParkingLotOutline(parkingLot), color, null, width);
      parkingLotPaints.add(parkingLot, paint);
      paints.add(paint);
    }
  }

  // Draws a closed rectangle across the lanes on the stop line's side. The base path's segment at
  // the stop line offset is cut to roadWidth and turned a quarter turn about its start so it spans
  // the road. It is then lengthened by 0.5 m at both ends and offset by ±0.5 m to form the two
  // long sides.
  void highlightStopLine(StopLine stopLine, Color color) {
    if (!highlightedStopLines.contains(stopLine)) {
      highlightedStopLines.add(stopLine);
      Polyline baseLine = roadNetworkDescriptor.getRoadGeometry(stopLine.getRoad()).getPath();
      // The rotation angle is -direction × side × π/2: right-hand traffic on the forward side
      // turns by -π/2, and flipping either factor turns the other way.
      int side = roadNetworkDescriptor.getRoadNetwork().getDrivingDirection() == ROAD_RIGHT_HAND ? 1 : -1;
      int direction = stopLine.isOnForwardSide() ? 1 : -1;
      // Distance from the road centre to the outer edge of that side, e.g. median 2 and three
      // lanes of 3.5 give 1 + 10.5 = 11.5.
      double roadWidth = stopLine.getRoad().getMedianStripWidth() / 2 + (stopLine.isOnForwardSide()
              ? stopLine.getRoad().getForwardLanesCount()
              : stopLine.getRoad().getBackwardLanesCount()) * roadNetworkDescriptor.getRoadNetwork().getLaneWidth();
      LineSegment line = roadNetworkDescriptor.getSegmentAt(baseLine, stopLine.getOffset()).subsegmentByDistance(0.0, roadWidth);
      line = (line.rotate(-direction * side * Math.PI / 2, line.getStart()));
      LineSegment line1 = line.subsegmentByDistance(-toLengthUnits(0.5, METER), line.getLength() + toLengthUnits(0.5, METER));
      LineSegment line2 = line1.createOffset(toLengthUnits(0.5, METER));
      LineSegment line3 = line1.createOffset(-toLengthUnits(0.5, METER));
      // Six points: the four corners, then the first two repeated, so the outline closes and its
      // first edge is drawn twice.
      Polyline polyLine = new Polyline(line2.getStart(), line2.getEnd(), line3.getEnd(), line3.getStart(), line2.getStart(), line2.getEnd());
      RoadPaint paint = new RoadPaint(polyLine, color, null, toLengthUnits(0.5, METER));
      stopLinePaints.add(stopLine, paint);
      paints.add(paint);
    }
  }

  // Builds a triangle on the first segment: tip laneWidth/2 along it, base through the start
  // point, laneWidth wide. With lane width 4 the tip sits 2 in and the corners 2 to either side of
  // the start.
  Polyline offsetLeft(Polyline polyline) {
    double laneWidth = roadNetworkDescriptor.getRoadNetwork().getLaneWidth();
    LineSegment lineEnd = polyline.getFirstSegment();
    Vec2D tip = lineEnd.pointAtDistance(laneWidth / 2);
    Vec2D baseCorner1 = lineEnd.createOffset(laneWidth / 2).pointAtDistance(0.0);
    Vec2D baseCorner2 = lineEnd.createOffset(-laneWidth / 2).pointAtDistance(0.0);
    return new Polyline(tip, baseCorner1, baseCorner2);
  }

  // Mirrors offsetLeft at the end of the last segment: the tip is the end point and the base lies
  // laneWidth/2 back from it.
  Polyline offsetRight(Polyline polyline) {
    double laneWidth = roadNetworkDescriptor.getRoadNetwork().getLaneWidth();
    LineSegment lineEnd = polyline.getLastSegment();
    Vec2D tip = lineEnd.getEnd();
    Vec2D baseCorner1 = lineEnd.createOffset(laneWidth / 2)
      .pointAtDistance(lineEnd.getLength() - laneWidth / 2);
    Vec2D baseCorner2 = lineEnd.createOffset(-laneWidth / 2)
      .pointAtDistance(lineEnd.getLength() - laneWidth / 2);
    return new Polyline(tip, baseCorner1, baseCorner2);
  }

  // Radius is half of getLengthMeters plus 2 m in internal units, with a 0.5 m line. Each call
  // appends a new marker with no duplicate check.
  void highlightCar(Car_xjal car, Color color) {
    CarMarker carMarker = new CarMarker(car, color, car.getLengthMeters() / 2 + toLengthUnits(2.0, METER),
            toLengthUnits(0.5, METER));
    carMarkers.add(carMarker);
  }

  // Removes every paint stored for the segment from paints, then clears its multimap entry, so the
  // polyline replica count drops on the next update.
  void unhighlightSegment(RoadSegment segment) {
    if (highlightedSegments.contains(segment)) {
      highlightedSegments.remove(segment);
      paints.removeAll(segmentPaints.get(segment));
      segmentPaints.removeKey(segment);
    }
  }

  // Uses the same removal sequence as unhighlightSegment, for stop-line paints.
  void unhighlightStopLine(StopLine stopLine) {
    if (highlightedStopLines.contains(stopLine)) {
      highlightedStopLines.remove(stopLine);
      paints.removeAll(stopLinePaints.get(stopLine));
      stopLinePaints.removeKey(stopLine);
    }
  }

  // Uses the same removal sequence for bus stop paints.
  void unhighlightBusStop(BusStop busStop) {
    if (highlightedBusStops.contains(busStop)) {
      highlightedBusStops.remove(busStop);
      paints.removeAll(busStopPaints.get(busStop));
      busStopPaints.removeKey(busStop);
    }
  }

  // Uses the same removal sequence for parking lot paints.
  void unhighlightParkingLot(ParkingLot parkingLot) {
    if (highlightedParkingLots.contains(parkingLot)) {
      highlightedParkingLots.remove(parkingLot);
      paints.removeAll(parkingLotPaints.get(parkingLot));
      parkingLotPaints.removeKey(parkingLot);
    }
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public boolean isPublicPresentationDefined() {
    // Ignores the superclass result; this block always reports a public presentation.
    super.isPublicPresentationDefined();
    return true;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent value) {
    return super.isEmbeddedAgentPresentationVisible(value);
  }

  @MireMexInternalCodegenAPI
  static protected final double[] defaultPointDx() {
    return new double[]{0.0, 20.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] defaultPointDy() {
    return new double[]{0.0, 0.0};
  }

  @MireMexInternalCodegenAPI
  static protected final double[] defaultPointDz() {
    return new double[]{0.0, 0.0};
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    // polylineShapes and ovalShapes must already exist from createReplicatedShapes when this runs.
    level.addAll(new LevelElement[]{polylineShapes, ovalShapes});
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void updatePolyline(ShapePolyLine polyline, int i) {
    // Every property comes from paints.get(i), so i must be below polylineCount.
    polyline.setX(paints.get(i).path.getX());
    polyline.setY(paints.get(i).path.getY());
    polyline.setLineColor(paints.get(i).lineColor);
    polyline.setFillColor(paints.get(i).fillColor);
    polyline.setLineWidth(paints.get(i).width);
    // Sets the point count before the loops, so every dx/dy index written exists.
    polyline.setNPoints(paints.get(i).path.getNPoints());
    for (int objectId = 0; objectId < polyline.getNPoints(); objectId++) {
      polyline.setPointDx(objectId, paints.get(i).path.getPointDx(objectId));
    }
    for (int objectId = 0; objectId < polyline.getNPoints(); objectId++) {
      polyline.setPointDy(objectId, paints.get(i).path.getPointDy(objectId));
    }
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @SuppressWarnings({"java:S3776", "java:S1820"})
  protected ShapePolyLine createPolyline(int i) {
    ShapePolyLine polyline = new ShapePolyLine(SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, UtilitiesColor.black, null, 2,
        defaultPointDx(), defaultPointDy(), defaultPointDz(), false, 0.0, 5.0, LINE_STYLE_SOLID);
    return polyline;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private int polylineCount() {
    return paints.size();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void updateOval(ShapeOval oval, int i) {
    // Re-reads the car's point on each update, so the circle follows the car as it moves.
    oval.setX(carMarkers.get(i).car.getPoint().getX());
    oval.setY(carMarkers.get(i).car.getPoint().getY());
    oval.setLineColor(carMarkers.get(i).color);
    oval.setRadius(carMarkers.get(i).radius);
    oval.setLineWidth(carMarkers.get(i).lineWidth);
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @SuppressWarnings({"java:S3776", "java:S1820"})
  protected ShapeOval createOval(int i) {
    ShapeOval oval = new ShapeOval(SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, 0.0, UtilitiesColor.black,
        null, 5.0, 5.0, 10.0, 1.0, LINE_STYLE_SOLID);
    return oval;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private int ovalCount() {
    return carMarkers.size();
  }

  /**
  * internal
  */
  @Override
  public Level[] getLevels() {
    return levels;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void createReplicatedShapes() {
    polylineShapes= new ReplicatedShape<ShapePolyLine>() {
      @Override
      public Class<ShapePolyLine> getShapeClass() {
        return ShapePolyLine.class;
      }

      @Override
      public int getReplication() {
        // Replica count tracks paints.size(), so adding or removing paints changes how many
        // polylines are drawn.
        return polylineCount();
      }

      @Override
      public ShapePolyLine createShapeWithStaticProperties_xjal(int objectId) {
        return createPolyline(objectId);
      }

      @Override
      public void setShapeDynamicProperties_xjal(Shape polyline, int objectId) {
        updatePolyline((ShapePolyLine) polyline, objectId);
      }
    };

    ovalShapes= new ReplicatedShape<ShapeOval>() {
      @Override
      public Class<ShapeOval> getShapeClass() {
        return ShapeOval.class;
      }

      @Override
      public int getReplication() {
        // Tracks carMarkers.size() the same way for ovals.
        return ovalCount();
      }

      @Override
      public ShapeOval createShapeWithStaticProperties_xjal(int objectId) {
        return createOval(objectId);
      }

      @Override
      public void setShapeDynamicProperties_xjal(Shape oval, int objectId) {
        updateOval((ShapeOval) oval, objectId);
      }
    };
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void onBeforeCreate() {
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void onAfterCreate() {
  }

  /**
  * internal
  */
  private void initLevels() {
    // Creates this block's level and appends it after the inherited levels, then builds the
    // replicated shapes that doCreate attaches to it.
    level= new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
    levels= UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level});
    createReplicatedShapes();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentationShape;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public ShapeModelElementsGroup getModelElementsShape() {
    return modelElementsShape;
  }

  // Builds the level and shapes at once through init; the no-argument constructor leaves that to
  // instantiateBaseStructure_xjal.
  public Highlighter_xjal(Engine root, Agent owner, AgentList<? extends Highlighter_xjal> population) {
    super(root, owner, population);
    init();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    onOwnerInit();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    init();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void init() {
    initLevels();
    onOwnerInit();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void onOwnerInit() {
  }

  public Highlighter_xjal() {
  }

  public Highlighter_xjal(RoadNetworkDescriptor roadNetworkDescriptor) {
    // Stores the descriptor directly, without the set_roadNetworkDescriptor callbacks.
    markParametersAreSet();
    this.roadNetworkDescriptor = roadNetworkDescriptor;
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @SuppressWarnings({"unused", "java:S1068", "java:S1109"})
  @Override
  public void doCreate() {
    super.doCreate();
    // Fresh collections here discard any highlights registered before creation.
    initCollections();

    onBeforeCreate();
    addLevelElements();
    // The level is initialised before presentationShape uses it, and both replicated groups are
    // created only after that.
    level.initialize();
    presentationShape.initialize_xjal(false, false, new Object[]{level});
    ovalShapes.createShapes();
    polylineShapes.createShapes();
    modelElementsShape.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.Highlighter_xjal.icon", "modelElementDescriptors"), false, true, new Object[]{});
    modelElementsShape.setIconOffsets(0.0, 0.0);
    setupInitialConditions_xjal(Highlighter_xjal.class);
    onAfterCreate();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public void doStart() {
    super.doStart();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    // Also rebuilds the collections, empty, so the highlight methods always find non-null
    // collections after setup.
    initCollections();
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  private void initCollections() {
    laneGeometries= new ArrayList<>();
    segmentPaints= new OrderedMultiMap<>();
    paints= new ArrayList<>();
    highlightedSegments= new LinkedHashSet<>();
    stopLinePaints= new OrderedMultiMap<>();
    highlightedStopLines= new LinkedHashSet<>();
    busStopPaints= new OrderedMultiMap<>();
    highlightedBusStops= new LinkedHashSet<>();
    parkingLotPaints= new OrderedMultiMap<>();
    highlightedParkingLots= new LinkedHashSet<>();
    carMarkers= new ArrayList<>();
  }

  /**
  * internal
  */
  public RoadNetworkDescriptor get_RoadNetworkDescriptor() {
    // Derived from the owner rather than the roadNetworkDescriptor field; returns null for an
    // owner of any other type.
    Agent agent = getOwner();
    if (agent instanceof RoadNetworkDescriptor) {
      return (RoadNetworkDescriptor)agent;
    } else {
      return null;
    }
  }

  /**
  * internal
  */
  @Override
  public AgentList<? extends Highlighter_xjal> getPopulation() {
    return (AgentList<? extends Highlighter_xjal>)super.getPopulation();
  }

  @Override
  public List<? extends Highlighter_xjal> agentsInRange(double distance) {
    return (List<? extends Highlighter_xjal>)super.agentsInRange(distance);
  }

  /**
  * internal
  */
  @MireMexInternalCodegenAPI
  @Override
  public boolean isLoggingToDB(LoggingType type) {
    // Always false, so this block logs nothing for any logging type.
    return false;
  }
}
