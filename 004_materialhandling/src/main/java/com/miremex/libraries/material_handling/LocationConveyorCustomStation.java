/*
 * Location that stands for a custom conveyor station. Network, level and space are read from the
 * station on each call rather than stored, so they follow the station's current values, and
 * alignment is reported as cargo.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorCustomStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Represents location on a {@link ConveyorCustomStation custom conveyor station}.
 */
public class LocationConveyorCustomStation implements ILocation
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default Java serialization leaves it out.
	 */
	@MireMexCustomSerialization
	private final transient ConveyorCustomStation customStation;

	/**
	 * Constructs new location point on a {@link ConveyorCustomStation}.
	 * 
	 * @param customStation custom conveyor station agent
	 */
	public LocationConveyorCustomStation( ConveyorCustomStation customStation )
	{
		// Rejecting null here lets every getter and both string methods call the station without
		// checks.
		Objects.requireNonNull( customStation );
		this.customStation = customStation;
	}

	public ConveyorCustomStation getCustomStation()
	{
		return customStation;
	}

	@Override
	public INetwork getNetwork()
	{
		// The station's network is cast, so a network that is not an INetwork throws
		// ClassCastException.
		return (INetwork) customStation.getNetwork();
	}

	@Override
	public Level getLevel()
	{
		return customStation.getLevel();
	}

	@Override
	public Agent getSpace()
	{
		return customStation.getSpace();
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_CONVEYOR_CUSTOM_STATION;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CARGO;
	}

	@Override
	public String toString()
	{
		return new StringBuffer().append( "LocationConveyorCustomStation" ).append( "{" ).append( "customStation=" ).append( customStation.getFullName() ).append( "}" ).toString();
	}

	@Override
	public String toUserFriendlyString()
	{
		// Produces "{ customStation = " followed by the station's full name and " }".
		return new StringJoiner( ", ", "{ ", " }" ).add(
			String.format( "customStation = %s", customStation.getFullName() )
		).toString();
	}
}
