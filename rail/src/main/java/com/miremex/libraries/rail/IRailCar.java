package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;

/**
 * The interface represents a railcar - a particular (individual) car of the train that runs on a rail yard. <br>
 * Railcars may be connected into a train or move independently. <br>
 * The interface provides a common way to deal with the railcar.
 */
public interface IRailCar {
	/** @return settings of the block */
	public RailSettings getSettings();
	
	/**
	 * @return width of the railcar
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double getWidth();

	/**
	 * Returns the width of the railcar in units passed as a parameter
	 * 
	 * @param units - units of measurement
	 * @return width of the railcar
	 */
	public double getWidth(LengthUnits units);

	/**
	 * @param width - railcar width in meters
	 */
	public void setWidth(double width);

	/**
	 * Sets the railcar's width
	 * 
	 * @param width - railcar width
     * @param units - units of measurement
	 */
	public void setWidth(double width, LengthUnits units);
	
	/** @return true if the car is currently highlighted */
	public boolean isHighlighted();
	
	/**
	 * Enables/disables highlighting of the car.
	 * 
	 * @param highlight if <code>true</code> highlights the car when in animation
	 */
	public void highlight(boolean highlight);	
	
	/**
	 * Returns the adjacent car.
	 * @param front if true, the forward car is returned, otherwise the back car is returned
	 * @return the adjacent car or <code>null</code>
	 */
	public Agent getCoupledCar(boolean front);
	
	/** @return direction of the car on the rail yard */
    public boolean getDirection();
    
	/** @return the train to which the car currently belongs */
	public Agent getTrain();	
	
	/** @return true, if this car is the first in the train */
	public boolean isFirst();

	/** @return true, if this car is the last in the train */
	public boolean isLast();
	
	/**
	 * Returns the track the car currently on
	 * @param front get the track of the front/rear of the car
	 * @return the track on which the front/rear of the car currently is
	 */
	public RailwayTrack getTrack(boolean front);
	
	/** Returns the car's position on the current track in meters */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER) 	
	public double getOffset(boolean front);
	
	/** Returns the car's position on the current track 
	 * @param front get the position for the front/rear of the car
	 * @param units - units of measurement 
	 */
	public double getOffset(boolean front, LengthUnits units);
	
	/**
	 * Returns the current orientation of the car
	 * 
	 * @param front get orientation of the front/rear of the car
	 */
	public boolean getOrientation(boolean front);	
	
	/**
	 * Returns true if the car runs forward on the track
	 * @param front get the position for the front/rear of the car
	 */
	public boolean isForwardOnTrack(boolean front);
	
	
	/**
	 * Returns the distance driven by the car (cumulative sum of travelled distances for each car movement). 
	 */
	public double getDistanceDriven();
	
	/**
	 * Resets the distance driven by the car
	 */
	public void resetDistanceDriven();
	
	/** Returns the car's X coordinate of the front/rear end */
	public double getX(boolean front);

	/** Returns the car's Y coordinate of the front/rear end */
	public double getY(boolean front);

	/**
	 * @return the rail yard on which the car can run
	 */
	public RailwayNetwork getRailYard();
	

	/**
	 * Requests a callback when the car arrives to the given position on track.
	 * @param track The rail track to be the target
	 * @param offset The position on track
	 */
	public void callbackAt(RailwayTrack track, double offset, Object data);
	
	/**
	 * Requests a callback when the car arrives to the given position on track.
	 * @param track The rail track to be the target
	 * @param offset The position on track
	 */
	public void callbackAt(RailwayTrack track, double offset);
	
	/**
	 * Requests a callback when the car arrives to the given position on track.
	 * @param track The rail track to be the target
	 * @param position The position to get coordinates from
	 */
	public void callbackAt(RailwayTrack track, PositionOnTrack<?> position, Object data);
	
	/**
	 * Requests a callback when the car arrives to the given position on track.
	 * @param track The rail track to be the target
	 * @param position The position to get coordinates from
	 */
	public void callbackAt(RailwayTrack track, PositionOnTrack<?> position);

	public void dispose();

	/**
	 * Stops the railcar
	 */
	public void stopCar();
	
	/**
	 * Starts the movement of the car (in a given direction)
	 * @param forward in which direction the movement must be started
	 */
	public void go(boolean forward);
	
	/**
	 * Couples two cars if they were not coupled
	 * 
	 * @param front couple at the front or the rear of the car
	 */
	public void couple(boolean front);

	/**
	 * Decouples two cars if they were coupled
	 * 
	 * @param front decouple the car from the front or the rear of the adjusted cars
	 */
	public void decouple(boolean front);
	
	/**
	 * Deprecated. getSpeed() carries the same meters-per-second label.
	 */
	@Deprecated @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double getVelocity();

	/**
	 * Deprecated. setSpeed(double) is documented in meters per second.
	 */
	@Deprecated 
	public void setVelocity(double speed);	

	/** Returns the car's speed */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)	
	public double getSpeed();
	
	/** 
	 * Sets the car's speed
	 * 
	 * @param speed The car's speed in meters per seconds
	 */
	public void setSpeed(double speed);

	/** Returns the car's speed 
	 * @param units - units of measurement 
	 * */
	public double getSpeed(SpeedUnits units);

	/** Sets the car's speed 
	 * @param speed The car's speed
	 * @param units - units of measurement 
	 **/
	public void setSpeed(double speed, SpeedUnits units);
}
