/*
 * Location given by a point in a space, optionally tied to a level or a network. Each constructor
 * fills the context it is not given. From a space alone, level and network stay null. From a
 * level, the space comes from that level. From a network, the space comes from the network, and
 * the level comes from it only when the network implements HasLevel. The getters return these
 * stored values unchanged.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;

import java.util.Objects;

public class LocationXYZ implements ILocation
{
	private static final long serialVersionUID = 1L;

	/**
	 * Network, level and space are transient, so default Java serialization skips them and keeps
	 * only the point.
	 */
	@MireMexCustomSerialization
	private final transient INetwork network;
	@MireMexCustomSerialization
	private final transient Level level;
	@MireMexCustomSerialization
	private final transient Agent space;

	private final Point point;

	public LocationXYZ( Agent space, Point point )
	{
		Objects.requireNonNull( space );
		this.level = null;
		this.network = null;
		this.space = space;
		this.point = point;
	}

	public LocationXYZ( Level level, Point point )
	{
		Objects.requireNonNull( level );
		this.level = level;
		this.network = null;
		this.space = level.getSpace();
		this.point = point;
	}

	public LocationXYZ( INetwork network, Point point )
	{
		Objects.requireNonNull( network );
		this.network = network;
		// A network without HasLevel leaves the level null, just as the space-only constructor
		// does.
		this.level = ( network instanceof HasLevel ) ? ( (HasLevel) network ).getLevel() : null;
		this.space = network.getSpace();
		this.point = point;
	}

	@Override
	public INetwork getNetwork()
	{
		return network;
	}

	@Override
	public Level getLevel()
	{
		return level;
	}

	@Override
	public Agent getSpace()
	{
		return space;
	}

	public Point getXYZ()
	{
		return point;
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_XYZ;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CENTER;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( getClass().getSimpleName() ).append( "{" ).append( "space=" ).append( space.getFullName() ).append( "point=" ).append( point ).append( "}" ).toString();
	}

	@Override
	public String toUserFriendlyString()
	{
		//@formatter:off
		String levelName =  ( level == null ) ? "null" : level.getName();					
		return String.format(
			"{ space = %s, level = %s, point = { %.2f, %.2f, %.2f } }", 
			space.getFullName(),
			levelName,
			point.x,
			point.y,
			point.z
		);
		//@formatter:on
	}
}
