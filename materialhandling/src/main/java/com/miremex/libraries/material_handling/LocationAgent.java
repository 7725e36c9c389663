package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;

/**
 * ILocation that represents an Agent
 */
public class LocationAgent implements ILocation
{
	/**
	 * Every field is filled once in the constructor, so later moves or level changes of the agent
	 * are not reflected. The references are transient with custom serialization; xyz is serialized
	 * normally.
	 */
	@MireMexCustomSerialization
	private final transient Agent agent;
	@MireMexCustomSerialization
	private final transient INetwork network;
	@MireMexCustomSerialization
	private final transient Level level;
	@MireMexCustomSerialization
	private final transient Agent space;
	private final Point xyz;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates location for an agent.
	 *
	 * @param agent the agent to create location for
	 */
	public LocationAgent( Agent agent )
	{
		this.agent = agent;
		network = agent.getNetwork();
		level = agent.getLevel();
		space = agent.getSpace();
		// This is a snapshot of the agent's coordinates taken at this moment.
		xyz = agent.getXYZ();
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

	/**
	 * Returns position of the agent *at the moment of locaction creation*.
	 * 
	 * This call does not return dynamic position of a moving  agent.
	 * 
	 * @return position of the agent
	 */
	public Point getXYZ()
	{
		return xyz;
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_AGENT;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CARGO;
	}

	@Override
	public String toString()
	{
		// Requires a non-null space. There is no separator before "point=".
		return new StringBuilder( getClass().getSimpleName() ).append( "{" ).append( "space=" ).append( space.getFullName() ).append( "point=" ).append( xyz ).append( "}" ).toString();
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
			xyz.x,
			xyz.y,
			xyz.z
		);
		//@formatter:on
	}
}
