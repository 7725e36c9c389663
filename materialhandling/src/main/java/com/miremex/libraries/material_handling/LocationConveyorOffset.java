package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.Objects;

/**
 * Represents location located on a {@link ConveyorPath}.
 */
public class LocationConveyorOffset implements ILocation
{
	/**
	 * The offset is kept in two forms, a double and a long. Each constructor stores the form it is
	 * given and derives the other through MaterialHandlingUtils.
	 */
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient ConveyorPath conveyor;

	private final double offset;
	private final long offsetNm;
	private final PathMovementDirection movementDirection;

	/**
	 * Constructs location of specified conveyor and offset.
	 * 
	 * @param conveyor conveyor
	 * @param offset   offset along conveyor, as an integer value
	 */
	public LocationConveyorOffset( ConveyorPath conveyor, long offset )
	{
		// No movement direction is stored.
		this( conveyor, offset, null );
	}

	/**
	 * Constructs location of specified conveyor and offset.
	 * 
	 * @param conveyor          conveyor
	 * @param offset            offset along conveyor, as an integer value
	 * @param movementDirection direction of movement
	 */
	public LocationConveyorOffset( ConveyorPath conveyor, long offset, PathMovementDirection movementDirection )
	{
		Objects.requireNonNull( conveyor );
		this.conveyor = conveyor;
		// The double is derived from the long here; the double constructors do the reverse.
		this.offset = MaterialHandlingUtils.nanosToSeconds( offset );
		this.movementDirection = movementDirection;
		this.offsetNm = offset;
	}

	/**
	 * Constructs location of specified conveyor and offset.
	 * 
	 * @param conveyor conveyor
	 * @param offset   offset along conveyor
	 */
	public LocationConveyorOffset( ConveyorPath conveyor, double offset )
	{
		this( conveyor, offset, null );
	}

	/**
	 * Constructs location of specified conveyor and offset.
	 * 
	 * @param conveyor          conveyor
	 * @param offset            offset along conveyor
	 * @param movementDirection direction of movement
	 */
	public LocationConveyorOffset( ConveyorPath conveyor, double offset, PathMovementDirection movementDirection )
	{
		Objects.requireNonNull( conveyor );
		this.conveyor = conveyor;
		this.offset = offset;
		this.movementDirection = movementDirection;

		// The long form is derived here so that getOffsetNm matches getOffset.
		this.offsetNm = MaterialHandlingUtils.secondsToNanos( offset );
	}

	/**
	 * Returns conveyor associated with this location.
	 * 
	 * @return conveyor
	 */
	public ConveyorPath getConveyor()
	{
		return conveyor;
	}

	/**
	 * Returns offset of this location along the conveyor.
	 * 
	 * @return the offset along the conveyor
	 */
	public double getOffset()
	{
		return offset;
	}

	/**
	 * Returns offset, as an integer value, associated with this location on the
	 * conveyor.
	 * 
	 * @return integer offset (corresponding to {@link #getOffset()})
	 */
	public long getOffsetNm()
	{
		return offsetNm;
	}

	/**
	 * Returns direction of movement.
	 * 
	 * @return direction of movement
	 */
	public PathMovementDirection getMovementDirection()
	{
		return movementDirection;
	}

	@Override
	public INetwork getNetwork()
	{
		return (INetwork) conveyor.getNetwork();
	}

	@Override
	public Level getLevel()
	{
		return conveyor.getLevel();
	}

	@Override
	public Agent getSpace()
	{
		return conveyor.getSpace();
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_CONVEYOR_OFFSET;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CARGO;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		// Only the double offset and the conveyor take part. Locations differing only in
		// movementDirection are equal and hash alike, which keeps this consistent with equals.
		temp = Double.doubleToLongBits( offset );
		result = prime * result + (int) ( temp ^ ( temp >>> 32 ) );
		result = prime * result + ( ( conveyor == null ) ? 0 : conveyor.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// instanceof admits subclasses, unlike the getClass check in LocationNode.
		if( !( obj instanceof LocationConveyorOffset ) )
			return false;
		LocationConveyorOffset other = (LocationConveyorOffset) obj;
		// Comparing bits makes 0.0 and -0.0 unequal and NaN equal to itself, matching hashCode.
		if( Double.doubleToLongBits( offset ) != Double.doubleToLongBits( other.offset ) )
			return false;
		if( conveyor == null )
		{
			if( other.conveyor != null )
				return false;
		}
		else if( !conveyor.equals( other.conveyor ) )
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( getClass().getSimpleName() ).append( "{" )
			.append( "conveyor=" ).append( conveyor.getFullName() )
			.append( ", offset=" ).append( offset )
			.append( "}" )
			.toString();
	}

	@Override
	public String toUserFriendlyString()
	{
		//@formatter:off		
		return String.format(
			"{ conveyor = %s, offset = %.2f }",
			conveyor.getFullName(),
			offset
		);
		//@formatter:on
	}
}
