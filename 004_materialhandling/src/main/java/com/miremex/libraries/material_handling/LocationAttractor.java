/*
 * Wraps an engine Attractor as a node location. The constructor feeds the attractor's owner, as a
 * Node, and the attractor's position into LocationNode, and keeps the attractor for cloning,
 * equality and printing. Alignment is center, as for a plain node, but the location type is its
 * own.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;

/**
 * Class to represent attractor in material-handling library.
 */
public class LocationAttractor extends LocationNode
{
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Attractor attractor;

	public LocationAttractor( Attractor r )
	{
		// The owner is cast to Node, so an attractor owned by anything else throws
		// ClassCastException here.
		super( (Node) r.getOwner(), r.getPosition( new Position() ) );
		this.attractor = r;
	}

	/**
	 * Returns associated attractor.
	 * 
	 * @return associated attractor
	 */
	public Attractor getAttractor()
	{
		return attractor;
	}

	@Override
	public LocationAttractor clone()
	{
		// Rebuilds from the attractor, so the point is read again from the attractor's position
		// rather than copied from this location.
		return new LocationAttractor( attractor );
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_ATTRACTOR;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CENTER;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ( ( attractor == null ) ? 0 : attractor.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		// LocationNode.equals returns false for null and for a different class, so obj is non-null
		// below.
		if( !super.equals( obj ) )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		LocationAttractor other = (LocationAttractor) obj;
		if( attractor == null )
		{
			if( other.attractor != null )
				return false;
		}
		else if( !attractor.equals( other.attractor ) )
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuffer().append( "LocationAttractor" ).append( "{" ).append( "path=" ).append( this.getNode().getFullName() ).append( ", attractor=" ).append( attractor.getName() ).append( ", point=" ).append( getPoint() ).append( "}" ).toString();
	}
}
