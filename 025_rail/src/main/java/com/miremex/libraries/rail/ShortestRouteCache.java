/*
 * Memoizes shortest-route results in a hash map keyed by start track, end track, via switch, the
 * direction-change flag and the set of excluded tracks. store wraps the found tracks, switches and
 * length in a RouteCacheValue and puts it under that key, replacing any earlier value for an equal
 * key. find rebuilds the same key and returns the stored value, or null when none was stored. Keys
 * compare by value, so a lookup hits only when all five inputs are equal.
 */
package com.miremex.libraries.rail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ShortestRouteCache implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Map<RouteKey, RouteCacheValue> routeCache = new HashMap<>();

	public ShortestRouteCache()
	{
	}

	public RouteCacheValue find( i startTrack, i endTrack, h viaSwitch, boolean allowDirectionChange, Set<i> excludedTracks )
	{
		// Builds a new key for each lookup; a null and an empty excludedTracks give equal keys.
		return routeCache.get( new RouteKey( startTrack, endTrack, viaSwitch, allowDirectionChange, excludedTracks ) );
	}

	public RouteCacheValue store(i startTrack, i endTrack, h viaSwitch, boolean allowDirectionChange, Set<i> excludedTracks, i[] tracks, h[] switches, double length )
	{
		RouteKey key = new RouteKey( startTrack, endTrack, viaSwitch, allowDirectionChange, excludedTracks );
		RouteCacheValue value = new RouteCacheValue(tracks, switches, length);
		routeCache.put(key, value);
		return value;
	}


	private class RouteKey implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private i startTrack;
		private i endTrack;
		private h viaSwitch;
		private boolean allowReverse;
		private Set<i> excludedTracks;

		protected RouteKey( i startTrack, i endTrack, h viaSwitch, boolean allowReverse, Set<i> excludedTracks )
		{
			super();
			this.startTrack = startTrack;
			this.endTrack = endTrack;
			this.allowReverse = allowReverse;
			this.viaSwitch = viaSwitch;
			// Copies the set, so later changes to the caller's set cannot alter a stored key's
			// hash; null becomes an empty set.
			this.excludedTracks = new HashSet<>();
			if( excludedTracks!=null ) {
				this.excludedTracks.addAll( excludedTracks );
			}
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((startTrack==null) ? 0 : startTrack.hashCode());
			result = prime * result + ((endTrack==null) ? 0 : endTrack.hashCode());
			result = prime * result + ((viaSwitch==null) ? 0 : viaSwitch.hashCode());
			// The flag adds 1231 when true and 1237 when false, the same constants that
			// Boolean.hashCode uses.
			result = prime * result + (allowReverse ? 1231 : 1237);
			result = prime * result + ((excludedTracks==null) ? 0 : excludedTracks.hashCode());
			return result;
		}

		@Override
		public boolean equals( Object obj )
		{
			if( this==obj )
				return true;
			if( obj==null )
				return false;
			// Exact class check, so only another RouteKey can be equal.
			if( getClass()!=obj.getClass() )
				return false;
			RouteKey other = (RouteKey)obj;
			if( startTrack==null )
			{
				if( other.startTrack!=null )
					return false;
			}
			else if( !startTrack.equals( other.startTrack ) )
				return false;
			if( endTrack==null )
			{
				if( other.endTrack!=null )
					return false;
			}
			else if( !endTrack.equals( other.endTrack ) )
				return false;
			if( viaSwitch==null )
			{
				if( other.viaSwitch!=null )
					return false;
			}
			else if( !viaSwitch.equals( other.viaSwitch ) )
				return false;
			// A route found with reversing allowed is never returned for a lookup that forbids it,
			// and the reverse also holds.
			if( allowReverse!=other.allowReverse )
				return false;
			if( excludedTracks==null )
			{
				if( other.excludedTracks!=null )
					return false;
			}
			else if( !excludedTracks.equals( other.excludedTracks ) )
				return false;
			return true;
		}
	}

	public class RouteCacheValue implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private i[] tracks;
		private h[] switches;
		private double length;

		protected RouteCacheValue(i[] tracks, h[] switches, double length) {
			super();
			// Keeps the arrays by reference, and the getters return these same arrays, so changing
			// their contents changes the cached route.
			this.tracks = tracks;
			this.switches = switches;
			this.length = length;
		};

		public i[] getTracks() {
			return tracks;
		}

		public h[] getSwitches() {
			return switches;
		}

		public double getLength() {
			return length;
		}
	}
}
