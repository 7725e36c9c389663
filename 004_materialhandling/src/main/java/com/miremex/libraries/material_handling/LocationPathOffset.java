package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.Objects;

/**
 * Represents location at specific offset along the path.
 *
 */
public class LocationPathOffset implements ILocation
{
	/**
	 * Path, offset and direction are fixed at construction. The path is transient with custom
	 * serialization.
	 */
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Path path;

	private final double offset;
	private final PathMovementDirection movementDirection;

	/**
	 * Creates new point on a path at specified offset.
	 * 
	 * @param path      path
	 * @param offset    offset along the path
	 * @param direction direction of movement (null - don't consider direction of
	 *                  units)
	 */
	public LocationPathOffset( Path path, double offset, PathMovementDirection direction )
	{
		Objects.requireNonNull( path );
		this.path = path;
		this.offset = offset;
		// Direction may be null, and null is treated as its own value in equals and hashCode.
		this.movementDirection = direction;
	}

	/**
	 * Returns path associated with this location.
	 * 
	 * @return the path
	 */
	public Path getPath()
	{
		return path;
	}

	/**
	 * Returns offset along the path associated with this
	 * location.
	 *
	 * @return offset along the path associated with this
	 *         location
	 */
	public double getOffset()
	{
		return offset;
	}

	/**
	 * Returns direction of movement.
	 * 
	 * @return direction of movement
	 */
	PathMovementDirection getMovementDirection()
	{
		return movementDirection;
	}

	@Override
	public INetwork getNetwork()
	{
		return (INetwork) path.getNetwork();
	}

	@Override
	public Level getLevel()
	{
		return path.getLevel();
	}

	@Override
	public Agent getSpace()
	{
		return path.getSpace();
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_PATH_OFFSET;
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
		temp = Double.doubleToLongBits( offset );
		result = prime * result + (int) ( temp ^ ( temp >>> 32 ) );
		result = prime * result + ( ( path == null ) ? 0 : path.hashCode() );
		// Direction is part of the hash here, so the same path and offset with different
		// directions give different locations.
		result = prime * result + ( ( movementDirection == null ) ? 0 : movementDirection.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// instanceof admits subclasses.
		if( !( obj instanceof LocationPathOffset ) )
			return false;
		LocationPathOffset other = (LocationPathOffset) obj;
		// Bit comparison makes 0.0 and -0.0 unequal and NaN equal to itself, matching hashCode.
		if( Double.doubleToLongBits( offset ) != Double.doubleToLongBits( other.offset ) )
			return false;
		if( path == null )
		{
			if( other.path != null )
				return false;
		}
		else if( !path.equals( other.path ) )
			return false;
		if( movementDirection == null )
		{
			if( other.movementDirection != null )
				return false;
		}
		else if( !movementDirection.equals( other.movementDirection ) )
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( getClass().getSimpleName() ).append( "{" )
				.append( "path=" ).append( path.getFullName() )
				.append( ", offset=" ).append( offset )
				.append( ", movementDirection=" ).append( movementDirection )
				.append( "}" )
				.toString();
	}

	@Override
	public String toUserFriendlyString()
	{
		//@formatter:off
		return String.format(
			"{ path = %s, offset = %.2f }", 
			path.getFullName(), 
			offset
		);
		//@formatter:on
	}
}
