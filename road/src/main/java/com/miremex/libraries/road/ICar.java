/*
 * Declares what a car exposes: its size, speed and acceleration limits, current motion state, and
 * where it is on roads, intersections, parking lots and bus stops. It also covers lane position,
 * the car ahead and distance driven. Most quantities come as a pair, a unitless form and an
 * overload that takes a units argument, and several unitless getters carry a
 * MireMexCustomProposalType label.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;

public interface ICar {

  /**
   * Read side of the highlight(boolean) setter declared below.
   */
  boolean isHighlighted();
  RoadNetworkDescriptor getRoadNetworkDescriptor();
  RoadNetwork getRoadNetwork();

  /**
   * Dimension getters come in unitless and LengthUnits forms; only length has setters here.
   */
  double getLength();
  double getLength(LengthUnits units);
  double getWidth();
  double getWidth(LengthUnits units);

  void setLength(double length);
  void setLength(double length, LengthUnits units);
  void highlight(boolean trueFalse);

  /**
   * Each speed value has a unitless getter and a SpeedUnits overload; preferred speed also has
   * setters.
   */
  double getAverageSpeed();
  double getAverageSpeed(SpeedUnits units);
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
  double getSpeed();
  double getSpeed(SpeedUnits units);
  double getPreferredSpeed();
  double getPreferredSpeed(SpeedUnits units);
  void setPreferredSpeed(double value);
  void setPreferredSpeed(double value, SpeedUnits units);

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
  double getAcceleration();
  double getAcceleration(AccelerationUnits units);

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
  double getMaxAcceleration();
  double getMaxAcceleration(AccelerationUnits units);
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
  double getMaxDeceleration();
  double getMaxDeceleration(AccelerationUnits units);
  /**
   * The acceleration limits have setters in unitless and AccelerationUnits forms; current
   * acceleration is read-only.
   */
  void setMaxDeceleration(double value);
  void setMaxDeceleration(double value, AccelerationUnits units);

  void setMaxAcceleration(double value);
  void setMaxAcceleration(double value, AccelerationUnits units);

  boolean isMoving();
  boolean isAccelerating();
  boolean isDecelerating();

  Route getRoute();
  Road getRoad();
  Intersection getIntersection();
  ParkingLot getParkingLot();
  BusStop getBusStop();

  boolean isCarOn(AbstractRoadMarkup roadMarkup);

  double getRoadOffset();
  double getRoadOffset(LengthUnits units);
  boolean isOnForwardSide();
  boolean isChangingLane();
  int getLaneIndex();

  /**
   * Returns a plain Agent rather than an ICar.
   */
  Agent getCarInFront();

  double getDistanceDriven();
  double getDistanceDriven(LengthUnits units);
  /**
   * Paired with the two getDistanceDriven overloads above.
   */
  void resetDistanceDriven();
}
