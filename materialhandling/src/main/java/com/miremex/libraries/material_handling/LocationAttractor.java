/*
 * Wraps an engine Attractor as a location whose node is the attractor's owner and whose point is
 * the attractor's position at construction. Equality and hashing extend LocationNode's with the
 * attractor. clone builds a new wrapper around the same attractor, re-reading its current
 * position.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;

public class LocationAttractor extends LocationNode {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Attractor attractor;

    public LocationAttractor(Attractor attractor) {
        // Reads the position into a new Position once; later moves of the attractor are not
        // reflected until a clone.
        super((Node) attractor.getOwner(), attractor.getPosition(new Position()));
        this.attractor = attractor;
    }

    public Attractor getAttractor() {
        return attractor;
    }

    @Override
    public LocationAttractor clone() {
        // Rebuilds through the constructor, so the copy's point comes from the attractor's
        // position at clone time.
        return new LocationAttractor(attractor);
    }

    @Override
    public LocationType getType() {
        return LocationType.LOCATION_ATTRACTOR;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the base hash with the attractor's hash, using 0 for a null attractor,
        // consistent with equals.
        result = prime * result + ((attractor == null) ? 0 : attractor.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a LocationAttractor.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocationAttractor other = (LocationAttractor) obj;
        if (attractor == null) {
            if (other.attractor != null) {
                return false;
            }
        } else if (!attractor.equals(other.attractor)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuffer s = new StringBuffer();
        s.append("LocationAttractor{");
        s.append("path=").append(getNode().getFullName());
        s.append(", attractor=").append(attractor.getName());
        s.append(", point=").append(getPoint());
        s.append("}");
        return s.toString();
    }
}
