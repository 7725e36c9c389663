package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;

import java.util.Objects;

/**
 * Represents location in a node.
 *
 */
public class LocationNode implements ILocation
{
	/**
	 * Node and point are fixed at construction. The node reference is transient and restored by
	 * custom serialization.
	 */
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Node node;
	private final Point point;

	/**
	 * Creates location point in the specified node,
	 * at a position picked on that node.
	 * 
	 * @param node the node
	 */
	public LocationNode( Node node )
	{
		// The point is picked once here and kept; it is not picked again on later reads.
		this( node, MarkupUtils.pickPositionOnNode( node, null ) );
	}

	/**
	 * Creates new location point using x and y indices associated with a node.
	 * 
	 * @param node the node
	 * @param x x index associated with the node
	 * @param y y index associated with the node
	 * 
	 *
	 */
	public LocationNode( Node node, int x, int y )
	{
		// x and y are indices resolved to a position by MarkupUtils, not coordinates.
		this( node, MarkupUtils.getNodePosition( node, x, y, null ) );
	}

	/**
     * Creates new location point in the specified node.
     *
     * @param node the node
     * @param x coordinate
     * @param y coordinate
     * @param z coordinate
     */
	public LocationNode( Node node, double x, double y, double z )
	{
		this( node, new Point( x, y, z ) );
	}

	/**
	 * Creates new location point in the specified node.
	 * 
	 * @param node the node
	 * @param point point in the node
	 */
	public LocationNode( Node node, Point point )
	{
		// Both are required, so the null branches in equals and hashCode never apply to
		// constructed instances.
		Objects.requireNonNull( node );
		Objects.requireNonNull( point );
		this.node = node;
		this.point = point;
	}

	/**
	 * Returns node associated with this location.
	 * 
	 * @return the node
	 */
	public Node getNode()
	{
		return node;
	}

	/**
	 * Returns point associated with this location.
	 *
	 * @return the point
	 */
	public Point getPoint()
	{
		return point;
	}

	@Override
	public INetwork getNetwork()
	{
		return (INetwork) node.getNetwork();
	}

	@Override
	public Level getLevel()
	{
		return node.getLevel();
	}

	@Override
	public Agent getSpace()
	{
		return node.getSpace();
	}

	@Override
	public LocationType getType()
	{
		return LocationType.LOCATION_NODE;
	}

	@Override
	public AlignmentType getAlignmentType()
	{
		return AlignmentType.CENTER;
	}

	@Override
	public LocationNode clone()
	{
		// The point is copied but the node is shared with the original.
		return new LocationNode( node, point.clone() );
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( node == null ) ? 0 : node.hashCode() );
		result = prime * result + ( ( point == null ) ? 0 : point.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// The exact class must match, so a LocationNode never equals a LocationAttractor with the
		// same node and point. That keeps equals symmetric.
		if( getClass() != obj.getClass() )
			return false;
		LocationNode other = (LocationNode) obj;
		if ( node == null )
		{
			if ( other.node != null )
				return false;
		}
		else if ( !node.equals( other.node ) )
			return false;
		if ( point == null )
		{
			if ( other.point != null )
				return false;
		}
		else if ( !point.equals( other.point ) )
			return false;
		return true;
	}

	@Override
	public boolean equalsOrSameNode( ILocation other )
	{
		// Also true when the other location, including a subclass, refers to the same node object
		// by identity, whatever its point.
		if ( !equals( other ) )
		{
			if ( node != null && other instanceof LocationNode && node == ( (LocationNode) other ).node )
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( getClass().getSimpleName() ).append( "{" )
				.append( "node=" ).append( node.getFullName() )
				.append( ", point=" ).append( point )
				.append( "}" )
				.toString();
	}

	@Override
	public String toUserFriendlyString()
	{
		return String.format( "{ node = %s, , point = { %.2f, %.2f, %.2f } }",
				node.getFullName(),
				point.x,
				point.y,
				point.z
		);
	}
}
