/*
 * Abstract base for an item that moves along a path. It keeps the item's agent, orientation,
 * direction and chain links to lead and trail items. Position is a base offset plus a motion
 * profile evaluated at the current engine time in seconds, so it advances without per-step
 * updates; the offset setters rebase that profile. The item also tracks scheduled events and a
 * queue of pending commands. Subclasses supply the owner, length, path and updateState.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Engine;
import com.miremex.engine.Position;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.modules.core.CoreMath;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

abstract class PathItem<T extends PathItem<T>> implements Serializable
{

	private static final long serialVersionUID = 1L;

	// Spatial object for this item.
	// Contains such information as position and size.
	@MireMexCustomSerialization
	private final transient Agent agent;

	// Current orientation of the spatial object for this item.
	private AgentOrientation orientation;

	// Current direction of movement of this item.
	private PathMovementDirection direction;

	// Lead/trail pointers for building linked chain of items.
	@MireMexCustomSerialization
	private transient T leadItem, trailItem;

	// Base offset of this item along the path.
	private double offset;

	// Motion profile of the offset for this item. Determines how
	// current offset changes in time.
	private ItemMotionProfile offsetTracker;

	// Whether this item is active.
	private boolean active;

	// Pending events registered for this item.
	protected final List<EventExecutor.Event> pendingEvents = new LinkedList<>();

	// Currently scheduled event related to this item.
	protected EventExecutor.Event currentEvent;

	// Pending commands, the first one is the current.
	protected LinkedList<TimedCallback> pendingCommands;

	PathItem( Agent agent, AgentOrientation orientation, PathMovementDirection direction, double offset )
	{
		this.agent = agent;
		this.orientation = orientation;
		this.direction = direction;
		this.offset = offset;
		this.active = true;
		this.offsetTracker = ItemMotionProfile.ZERO;
	}

	abstract Agent getOwnerAgent(); // Parent agent that contains this item.

	abstract double getLength(); // Length of underlying spatial resource.

	abstract IPath getPath(); // Underlying infrastructure path enclosing item's agent.

	Agent getAgent()
	{
		return agent;
	}

	AgentOrientation getOrientation()
	{
		return orientation;
	}

	void setOrientation( AgentOrientation orientation )
	{
		this.orientation = orientation;
	}

	PathMovementDirection getDirection()
	{
		return direction;
	}

	T getLeadItem()
	{
		return leadItem;
	}

	void setLeadItem( T item )
	{
		this.leadItem = item;
	}

	T getTrailItem()
	{
		return trailItem;
	}

	void setTrailItem( T item )
	{
		this.trailItem = item;
	}

	double getAbsolutePosition()
	{
		// Example: offset 10 and a profile that has covered 3 by the current second give 13.
		return offset + offsetTracker.distanceAt( getSecond() );
	}

	void setOffset( double offset )
	{
		this.offset = offset;
		// The new profile starts now with the current speed and keeps the old acceleration, so
		// moving the offset causes no speed jump. getOffsetSpeed reads the old tracker because it
		// is evaluated before the field is replaced.
		this.offsetTracker = new ItemMotionProfile( getSecond(), getOffsetSpeed(), this.offsetTracker.acceleration );
	}

	double getCenterOffset()
	{
		// Direction is ignored: with size 4 and absolute position 13 the center is 11 either way.
		return getAbsolutePosition() - getSize() * 0.5;
	}

	double getFrontOffset()
	{
		// Forward items treat the absolute position as their front. With size 4 and position 13,
		// forward gives front 13 and rear 9, while backward gives front 9 and rear 13.
		return direction == PathMovementDirection.FORWARD ? getAbsolutePosition() : getAbsolutePosition() - getSize();
	}

	void setFrontOffset(double frontOffset)
	{
		if ( direction == PathMovementDirection.FORWARD )
		{
			setOffset( frontOffset );
		}
		else
		{
			// Backward items store the far end, so the size is added back and getFrontOffset again
			// subtracts it.
			setOffset( frontOffset + getSize() );
		}
	}

	double getRearOffset()
	{
		return direction == PathMovementDirection.FORWARD ? getAbsolutePosition() - getSize() : getAbsolutePosition();
	}

	void setRearOffset(double rearOffset)
	{
		if ( direction == PathMovementDirection.FORWARD )
		{
			setOffset( rearOffset + getSize() );
		}
		else
		{
			setOffset( rearOffset );
		}
	}

	double getSize()
	{
		return AgentUtils.getOrientedLength( agent, orientation );
	}

	ItemMotionProfile getOffsetTracker()
	{
		return offsetTracker;
	}

	double getOffsetSpeed()
	{
		return offsetTracker.speedAt( getSecond() );
	}
	
	double getOffsetAcceleration()
	{
		return offsetTracker.acceleration;
	}

	void setOffsetTracker( ItemMotionProfile offsetTracker )
	{
		// The current position is saved into offset before the swap, so the new profile's distance
		// is added on top of where the item is now rather than where it started.
		offset = getAbsolutePosition();
		this.offsetTracker = offsetTracker;
	}

	Position getPosition()
	{
		// The path is sampled at the item's center in meters. Backward items are then turned by
		// adding PI to the rotation and negating the vertical rotation.
		double offset = getAbsolutePosition() - getSize() * 0.5;
		Position pos = CoreMath.getPositionAtOffset( getPath(), offset, AgentConstants.METER );
		if ( direction == PathMovementDirection.BACKWARD )
		{
			pos.verticalRotation = -pos.verticalRotation;
			pos.rotation += Math.PI;
		}
		return pos;
	}

	boolean isActive()
	{
		return active;
	}

	void activate()
	{
		active = true;
	}

	void deactivate()
	{
		active = false;
	}

	void addEvent( EventExecutor.Event event )
	{
		pendingEvents.add( event );
	}

	void setCurrentEvent( EventExecutor.Event event )
	{
		// Any earlier current event is cancelled first, so at most one current event stays
		// scheduled.
		cancelCurrentEvent();
		currentEvent = event;
	}

	void cancelEvents()
	{
		cancelCurrentEvent();
		// Only scheduled events with time left are cancelled; events due at this exact moment are
		// left to fire. The list is cleared in every case.
		pendingEvents.stream()
		    .filter( EventExecutor.Event::isScheduled )
		    .filter( e -> e.timeUntil() != 0 )
		    .forEach( EventExecutor.Event::cancel );
		pendingEvents.clear();
	}

	void cancelCurrentEvent()
	{
		if ( currentEvent != null )
		{
			currentEvent.cancel();
			currentEvent = null;
		}
	}

	double getSecond()
	{
		return getEngine().time( AgentConstants.SECOND );
	}

	Engine getEngine()
	{
		return getOwnerAgent().getEngine();
	}

	Agent getSpace()
	{
		return getPath().getSpace();
	}

	<C extends ICommand> C getCommand( ICommand.CommandType commandType )
	{
		return CommandRegistry.get( getAgent() ).getCommand( commandType );
	}

	static double gapBetween( TransporterPathItem lead, TransporterPathItem trail )
	{
		// Example: trail at 20 with length 4 and lead at 10 give a gap of 6.
		return trail.getPosition() - trail.getLength() - lead.getPosition();
	}

	abstract void updateState();

	TimedCallback peekCommand()
	{
		// The head of pendingCommands is the current command; null means none is pending.
		return pendingCommands.isEmpty() ? null : pendingCommands.getFirst();
	}

	void pollCommand()
	{
		if ( pendingCommands.isEmpty() )
		{
			return;
		}
		// The current event belongs to the command being dropped, so it is cancelled first. An
		// empty queue is left untouched.
		cancelCurrentEvent();
		pendingCommands.removeFirst();
	}

}
