/*
 * Describes a point on a rail track for routing: the track, an offset along it in given length
 * units, and a movement direction. Level, space and position are read through the track's markup
 * element. The network and network element are always reported as null. The no-argument
 * constructor leaves every field unset, so track and units must be assigned before the getters
 * that use them are called.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovementDirection;

class TrackLocation implements IRouteLocation {

    RailTrackImpl track;
    double offset;
    LengthUnits units;
    PathMovementDirection direction;

    public Agent getSpace() {
        // The space is that of the track's level, so it needs track to be set.
        return getLevel().getSpace();
    }

    public Level getLevel() {
        return track.getTrack().getLevel();
    }

    public INetwork<?, ?> getNetwork() {
        return null;
    }

    public INetworkMarkupElement getNetworkElement() {
        return null;
    }

    public Position getPosition() {
        return track.getTrack().getPositionAtOffset(offset, null);
    }

    RailTrackImpl getTrack() {
        return track;
    }

    PathMovementDirection getDirection() {
        return direction;
    }

    public double getOffsetIn(LengthUnits units) {
        // Converts from the stored units to the requested ones, e.g. an offset of 1.5 kilometers
        // asked in meters gives 1500.
        return this.units.convertTo(offset, units);
    }

    public TrackLocation() {
    }

    public TrackLocation(RailTrackImpl track, double offset, LengthUnits units, PathMovementDirection direction) {
        this.track = track;
        this.offset = offset;
        this.units = units;
        this.direction = direction;
    }

}
