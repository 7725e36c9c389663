/*
 * Lets an agent move either by the engine's default continuous motion or, once its car has a road
 * network descriptor, under a Car_xjal that drives it on a road network. The presence of car and
 * of its descriptor decides which way each call goes. In a network, position updates copy the
 * car's point, height and angles onto the agent, speed is read from the car, and direct speed
 * setting is refused. Outside a network the superclass handles these, and speed is kept in
 * storedSpeed, which is handed to the car on entry or departure. Length, acceleration,
 * preferred-speed, route and lane methods forward straight to the car with no null check, so
 * setCar must come first.
 */
package com.miremex.libraries.road;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtDefaultAnimationProvider;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityContinuousDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AbstractRoadMarkup;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.RoadNetwork;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.io.Serializable;

/**
 * <p>Adds support for road network to a car agent.</p>
 * 
 * <p>Each {@code CarExtension} holds a reference to an instance of {@link Car_xjal} and delegates
 * the car's properties (position, speed, acceleration, etc.) to it while the car is in a road network.</p>
 */
public class CarExtension extends ExtEntityContinuousDelegate<ExtEntity> 
		implements ICar, Serializable {
	

	/**
	 * Stays null until setCar is called. While it is null, getRoadNetworkDescriptor returns null
	 * and the speed getters fall back to the superclass.
	 */
	@MireMexCustomSerialization
	private transient Car_xjal car;
	
	// reused buffer for the position synced from the car
	private Position position = new Position();
	/**
	 * Speed in meters per second, since getSpeed(units) converts it from MPS. It is the value
	 * reported while the car is outside a network.
	 */
	private double storedSpeed;
	/**
	 * Only highlight writes this flag and only isHighlighted reads it.
	 */
	private boolean highlighted;

	/**
	 * Filled lazily by getDefaultAnimation and reused afterwards.
	 */
	ShapeTopLevelPresentationGroup defaultAnimation = null;
	
	/**
	 * Hands the stored speed to the car as it enters at the marker. Unlike departure, storedSpeed
	 * is left unchanged here.
	 */
	void applyToCar(RoadMarker entry) {
		car.enterNetwork(entry, storedSpeed);
	}
	
	/**
	 * Gives the car its stored speed at departure and then zeroes it. With storedSpeed 12, the car
	 * gets onDeparture(exit, 12) and the field becomes 0, so a later entry starts from 0 unless
	 * setStoredSpeed is called in between.
	 */
	void applyToCarAndResetSpeed(RoadTag exit) {
		car.onDeparture(exit, storedSpeed);
		storedSpeed = 0;
	}
	
	/**
	 * True starts the car's wait timer and false stops it.
	 */
	void setCarActive(boolean active) {
		if (active) {
			car.startWaitTimer();
		} else {
			car.stopWaitTimer();
		}
	}

	void setStoredSpeed(double storedSpeed) {
		this.storedSpeed = storedSpeed;
	}
	
	double getStoredSpeed() {
		return storedSpeed;
	}
	
	/**
	 * Creates a car extension for a corresponding agent.
	 * The {@code car} member is initialized later with {@link #setCar} method.
	 * @param agent corresponding agent
	 */
	CarExtension(Agent agent) {
		// The car is not known yet, so every delegating method must wait for setCar.
		super(agent);
	}

	Car_xjal getCar() {
		return car;
	}
	
	void setCar(Car_xjal car) {
		this.car = car;	
	}
		
	@Override
	public void updatePosition() {
		// A descriptor means the car owns the position. Otherwise the superclass's continuous
		// motion updates it.
		if (getRoadNetworkDescriptor() != null) {
			syncPositionFromCar();
		} else {
			super.updatePosition();
		}
	}
	
	/**
	 * Writes into the single reused Position rather than allocating one per update. The angle goes
	 * in as rotation, and the agent gets the whole pose in one setPosition call.
	 */
	private void syncPositionFromCar() {
		position.x = car.getPoint().getX();
		position.y = car.getPoint().getY();
		position.z = car.getPointZ();
		position.rotation = car.getAngle();
		position.verticalRotation = car.getVerticalRotation();
		getAgent().setPosition(position);
	}

	@MireMexInternalAPI
	public ShapeTopLevelPresentationGroup getDefaultAnimation() {
		// Built once through the agent's ExtDefaultAnimationProvider extension, then the same
		// group is returned on every later call.
		if (defaultAnimation == null) {
			defaultAnimation = getAgent()
					.ext(ExtDefaultAnimationProvider.class).createDefaultAnimation();
		}
		return defaultAnimation;
	}

	@MireMexInternalAPI
	public ShapeTopLevelPresentationGroup createDefaultAnimation() {
		// Wraps one CarShape for this agent in a top-level presentation group.
		return new ShapeTopLevelPresentationGroup(getAgent(), true, 0, 0, 0, 0, 
				new Object[]{
					new CarShape(getAgent())
				});
	}
	
	@MireMexInternalAPI
	public boolean onClick() {
		// A click is reported to the descriptor only while in a network. The method returns true
		// either way.
		if (getRoadNetworkDescriptor() != null) {
			getRoadNetworkDescriptor().onClickCar(getAgent());
		}
		return true;
	}
	
	@Override
	public boolean isHighlighted() {
		return highlighted;
	}
	
	/**
	 * Taken from the car in meters, whatever units getLength would use.
	 */
	double getInternalLength() {
		return car.getLengthMeters();
	}
	
	double getInternalWidth() {
		return car.getInternalWidth();
	}

	@Override
	public double getLength() {
		return car.getLength();
	}
	
	@Override
	public double getLength(LengthUnits units) {
		return car.getLength(units);
	}

	@Override
	public double getWidth() {
		return car.getWidth();
	}
	
	@Override
	public double getWidth(LengthUnits units) {
		return car.getWidth(units);
	}
	
	@Override
	public void setLength(double length) {
		car.setLength(length);
	}
	
	@Override
	public void setLength(double length, LengthUnits units) {
		car.setLength(length, units);
	}

	@Override
	public RoadNetworkDescriptor getRoadNetworkDescriptor() {
		// Null when no car is set or the car is outside a network. updatePosition, onClick and
		// setSpeed use this as their in-network test.
		return car != null ? car.roadNetworkDescriptor : null;
	}
	
	@Override
	public RoadNetwork getRoadNetwork() {
		// Needs the car to be in a network: a null car or descriptor throws NullPointerException.
		return car.roadNetworkDescriptor.getRoadNetwork();
	}
	
	@Override
	public void highlight(boolean highlight) {
		highlighted = highlight;
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double getSpeed() {
		// Three cases. With no car the superclass answers. With a car in a network its live speed
		// is returned. With a car off the network the stored speed is returned, for example 8
		// after setStoredSpeed(8).
		if (car != null) {
			if (this.car.getRoadNetworkDescriptor() != null) {
				return car.getSpeed();
			} else {
				return this.storedSpeed;
			}
		} else {
			return super.getSpeed();
		}
	}
	
	@Override
	public double getAverageSpeed() {
		// Zero when no car is set.
		if (car != null) {
			return car.getAverageSpeed();
		}
		return 0;
	}
	
	@Override
	public double getAverageSpeed(SpeedUnits units) {
		// Converts the meters-per-second average into the requested units.
		return SpeedUnits.MPS.convertTo(getAverageSpeed(), units);
	}
	
	@Override
	public double getSpeed(SpeedUnits units) {
		if (car != null) {
			if (this.car.getRoadNetworkDescriptor() != null) {
				return SpeedUnits.MPS.convertTo(car.getSpeed(), units);
			} else {
				return SpeedUnits.MPS.convertTo(this.storedSpeed, units);
			}
		} else {
			return super.getSpeed(units);
		}
	}
	
	@Override
	public boolean isMoving() {
		// Only a strictly positive speed counts as moving, so a stopped car with speed 0 returns
		// false, whichever of the three getSpeed cases applies.
		if (getSpeed() > 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public double getPreferredSpeed() {
		return car.getPreferredSpeed();
	}
	
	@Override
	public double getPreferredSpeed(SpeedUnits units) {
		return car.getPreferredSpeed(units);
	}
	
	@Override
	public void setPreferredSpeed(double preferredSpeed) {
		car.setPreferredSpeed(preferredSpeed);
	}
	
	@Override
	public void setPreferredSpeed(double preferredSpeed, SpeedUnits units) {
		car.setPreferredSpeed(preferredSpeed, units);
	}
	
	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double getAcceleration() {
		return car.getAcceleration();
	}
	
	@Override
	public double getAcceleration(AccelerationUnits units) {
		return car.getAcceleration(units);
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double getMaxAcceleration() {
		return car.getMaxAcceleration();
	}
	
	@Override
	public double getMaxAcceleration(AccelerationUnits units) {
		return car.getMaxAcceleration(units);
	}

	@Override
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double getMaxDeceleration() {
		return car.getMaxDeceleration();
	}
	
	@Override
	public double getMaxDeceleration(AccelerationUnits units) {
		return car.getMaxDeceleration(units);
	}

	@Override
	public void setMaxDeceleration(double maxDeceleration) {
		car.setMaxDeceleration(maxDeceleration);
	}

	@Override
	public void setMaxDeceleration(double maxDeceleration, AccelerationUnits units) {
		car.setMaxDeceleration(maxDeceleration, units);
	}
	
	@Override
	public void setMaxAcceleration(double maxAcceleration) {
		car.setMaxAcceleration(maxAcceleration);
	}

	@Override
	public void setMaxAcceleration(double maxAcceleration, AccelerationUnits units) {
		car.setMaxAcceleration(maxAcceleration, units);
	}
	
	@Override
	public boolean isAccelerating() {
		return car.isAccelerating();
	}
	
	@Override
	public boolean isDecelerating() {
		return car.isDecelerating();
	}

	@Override
	public Route getRoute() {
		return car.getRoute();
	}

	@Override
	public Road getRoad() {
		return car.getRoad();
	}

	@Override
	public Intersection getIntersection() {
		return car.getIntersection();
	}

	@Override
	public ParkingLot getParkingLot() {
		return car.getParkingLot();
	}

	@Override
	public BusStop getBusStop() {
		return car.getBusStop();
	}

	@Override
	public boolean isCarOn(AbstractRoadMarkup markup) {
		return car.isCarOn(markup);
	}

	@Override
	public double getRoadOffset() {
		return car.getRoadOffset();
	}
	
	@Override
	public double getRoadOffset(LengthUnits units) {
		return car.getRoadOffset(units);
	}

	@Override
	public boolean isOnForwardSide() {
		return car.isOnForwardSide();
	}

	@Override
	public boolean isChangingLane() {
		return car.isChangingLane();
	}

	@Override
	public int getLaneIndex() {
		return car.getLaneIndex();
	}

	@Override
	public Agent getCarInFront() {
		return car.getCarInFront();
	}

	@Override
	public double getDistanceDriven() {
		return car.getDistanceDriven();
	}
	
	@Override
	public double getDistanceDriven(LengthUnits units) {
		return car.getDistanceDriven(units);
	}
	
	@Override
	public void resetDistanceDriven() {
		car.resetDistanceDriven();
	}
	
	@Override
	public void setSpeed(double speed, SpeedUnits units) {
		if (getRoadNetworkDescriptor() != null) {
			// In a network the car's logic owns speed, so the call fails with an error built by
			// the car. Off the network the call passes to the superclass.
			throw car.error("Cannot set speed to a Car agent. Speed of the car agent is controlled by " + 
					"internal logic of cars behavior. Use setPreferredSpeed() method to set preferred speed of the car.");
		}else {
			super.setSpeed(speed, units);
		}
	}
	
	@Override
	public void setSpeed(double speed) {
		if (getRoadNetworkDescriptor() != null) {
			// Applies the same rule as the overload with units.
			throw car.error("Cannot set speed to a Car agent. Speed of the car agent is controlled by " + 
					"internal logic of cars behavior. Use setPreferredSpeed() method to set preferred speed of the car.");
		}else {
			super.setSpeed(speed);
		}
	}
	
	private static final long serialVersionUID = 1L;
	
}
