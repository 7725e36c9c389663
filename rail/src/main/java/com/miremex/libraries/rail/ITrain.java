package com.miremex.libraries.rail;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;

import java.util.List;

/**
 * The interface represents a train - an assembly of individual cars that
 * move on a rail yard. The interface provides a common way to deal with the
 * train.
 */

public interface ITrain {
    /** @return settings of the block */
    public RailSettings getSettings();

    /** Returns number of cars in the train */
    public int size();
    /** Returns true if there are no cars in the train */
    public boolean isEmpty();

    /** Returns the first car in the train. Returns <code>null</code> if there are no cars. */
    public Agent getFirst();

    /** Returns the last car in the train. Returns <code>null</code> if there are no cars. */
    public Agent getLast();
    
    /**
     * @param idx index of the car in the train 
     * @return The car with the given index. Returns <code>null</code> if index >= size
     */
    public Agent getCar(int idx);
    
    /**
     * Sets cruise speed for the train
     * @param speed new cruise speed
     */
    public void setCruiseSpeed(double speed);

    /**
     * Sets cruise speed for the train
     * @param speed new cruise speed
     * @param units - measurement units 
     */
    public void setCruiseSpeed(double speed, SpeedUnits units);
    
    /**
     * Pauses the train on the track. All cars are put on pause
     */
    public void pauseTrain();
    
    /**
     * Resumes the train on the track. All previously paused cars start moving again 
     */
    public void resumeTrain();
    

    /**
     * Obtains train cruise speed
     * @return cruise speed
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double getCruiseSpeed();
    
    /**
     * Obtains train (cruise) speed
     * @return speed
     */
    public double getCruiseSpeed(SpeedUnits units);
    
    /**
     * Sets acceleration for train moving. <br>
     * @param acceleration in meters per square second
     */
    public void setAcceleration(double acceleration);
    
    /**
     * Sets acceleration for train moving. <br>
     * @param acceleration 
     * @param units acceleration units
     */
    public void setAcceleration(double acceleration, AccelerationUnits units);
    
    /**
     * Obtains current acceleration of the train in meters per square second
     * @return acceleration
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
    public double getAcceleration(); 
    
    /**
     * Obtains current acceleration of the train
     * @param units acceleration units
     * @return acceleration
     */
    public double getAcceleration(AccelerationUnits units); 

    /**
     * Sets deceleration for train moving. <br>
     * @param deceleration in meters per square second
     */
    public void setDeceleration(double deceleration);
    
    /**
     * Sets deceleration for train moving. <br>
     * @param deceleration 
     * @param units deceleration units
     */
    public void setDeceleration(double deceleration, AccelerationUnits units);
    
    /**
     * Obtains current deceleration of the train in meters per square second
     * @return deceleration
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)    
    public double getDeceleration(); 
    
    /**
     * Obtains current deceleration of the train
     * @param units deceleration units
     * @return deceleration
     */
    public double getDeceleration(AccelerationUnits units); 

    /** Returns the first car in the train. Returns <code>null</code> if there are no cars. */
    public Agent getHeadCar();

    /** Returns the last car in the train. Returns <code>null</code> if there are no cars. */
    public Agent getTailCar();
    
    /**
     * Accelerates train to desired speed
     * @param speed in meters per seconds
     */
    public void accelerateTo(double speed);
    
    /**
     * Accelerates train to desired speed
     * @param speed 
     * @param units measurement units 
     */
    public void accelerateTo(double speed, SpeedUnits units);
    
	/**
	 * Gives train direction on the track
	 * @return direction
	 */
	public boolean getDirection();
    
	/**
	 * Returns the distance driven by the train (cumulative sum of travelled distances for each car movement). 
	 */
	public double getDistanceDriven();
	
	/**
	 * Resets the distance driven by the train
	 */
	public void resetDistanceDriven();
	
	/**
	 * 
	 * @param front whether the position for the front or rear end of the train are returned
	 * @return track on which the train runs
	 */
	public RailwayTrack getTrack(boolean front);
	
	/** Returns the car's position on the current track in meters 
	 * 
	 * @param front <code>true</code> for the front car offset and <code>false</code> for the tail car offset
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER) 	
	public double getOffset(boolean front);
	
	/**
	 * Returns the train's position (front / tail) on the current track 
	 * @param front get the position for the front/rear of the train
	 * @param units - units of measurement 
	 */
	public double getOffset(boolean front, LengthUnits units);
	
	/**
	 * Returns the current orientation of the train
	 * 
	 * @param front get orientation of the front/rear of the train
	 */
	public boolean getOrientation(boolean front);	
	
	/**
	 * Returns true if the train runs forward on the track
	 * @param front get the position for the front/rear of the train
	 */
	public boolean isForwardOnTrack(boolean front);
	
    /** return train's destination track */
    public RailwayTrack getTargetTrack();

    /** return train's destination offset */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double getTargetOffset();

    /** return train's destination offset */
    public double getTargetOffset(LengthUnits units);

    /** return distance to target from the head car in the direction of moving */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double getDistanceToTarget();

    /** 
     * return distance to target from the head car in the direction of moving 
     * @param units - units of measurement 
     */
    public double getDistanceToTarget(LengthUnits units);

    /** return the current route of the train. <code>null</code> - if no route */
    public Route getRoute();

    /**
     * @return the rail yard on which the cars and trains can run
     */
    public RailwayNetwork getRailYard();

    /**
     * Enables/disables highlighting of the train.
     * 
     * @param highlight if <code>true</code> highlights the train when in animation
     */
    public void highlight(boolean highlight); 

    /**
     * Deprecated. setSpeed(double) is documented in meters per second.
     */
    @Deprecated
    public void setVelocity(double velocity);
        
    /**
     * Deprecated. getSpeed() carries the same meters-per-second label.
     */
    @Deprecated @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double getVelocity(); 
    
    /** 
     * Sets the train's speed
     * 
     * @param speed The car's speed in meters per seconds
     */
    public void setSpeed(double speed);

    /** 
     * Sets the train's speed
     * 
     * @param speed The car's speed
     * @param units - units of measurement 
     */
    public void setSpeed(double speed, SpeedUnits units); 

    /** Returns the train's speed */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double getSpeed();

    /** 
     * Returns the train's speed
     * @param units - units of measurement 
     * */
    public double getSpeed(SpeedUnits units);

    /**
     * Returns list of tracks the train currently occupies. <br>
     * 
     * @return list of tracks
     */
    public List<RailwayTrack> getAllOccupiedTracks();
    
    /**
     * Recalculates the path for the train
     * 
     * @return whether the route was recalculated
     */
    public boolean recalculateRoute();
    
    /**
     * Obtains distance from the train to another agent with MireMex train interface
     * @param other agent with {@link ITrain} interface
     * @param exactDistance get distance as precise as possible by going along all the railroad switches up to the latest one that affects
     *        the search of paths. If <code>false</code>, the calculation will be a little bit simpler and faster, but it can be
     *        incorrect. Leave <code>false</code> if errors in calculation have no impact on the logic of the model 
     * @return distance in meters
     */    
    public double distanceToTrain(final Agent other, boolean exactDistance);
    
    /**
     * Obtains distance from the train to another agent with MireMex train interface
     * @param other agent with {@link ITrain} interface
     * @param exactDistance get distance as precise as possible by going along all the railroad switches up to the latest one that affects
     *        the search of paths. If <code>false</code>, the calculation will be a little bit simpler and faster, but it can be
     *        incorrect. Leave <code>false</code> if errors in calculation have no impact on the logic of the model 
     * @param units - units of measurement
     * @return distance in units passed as a parameter
     */    
    public double distanceToTrain(final Agent other, boolean exactDistance, LengthUnits units);
}
