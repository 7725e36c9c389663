package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.Objects;

/**
 * Location on the ({@link LocationType#LOCATION_PATH_OFFSET}) concrete {@link Path} with a certain
 * position on it
 *
 * <p>
 * Consists of three values: {@link Path}, offset and {@link PathMovementDirection direction}
 * <br/>
 * {@link Path} is a concrete path on which location is defined
 * <br/>
 * Offset is a position on the path
 * <br/>
 * {@link PathMovementDirection Direction} is a direction to move on the path
 * </p>
 *
 */
public class LocationPathOffset implements ILocation {

    private static final long serialVersionUID = 1L;

    /**
     * The path is transient and restored by custom serialization; offset and direction are
     * serialized normally.
     */
    @MireMexCustomSerialization
    private final transient Path path;

    private final double offset;

    private final PathMovementDirection movementDirection;

    public LocationPathOffset(Path path, double offset, PathMovementDirection movementDirection) {
        // Only the path is required. movementDirection may be null; hashCode, equals and toString
        // all accept that.
        Objects.requireNonNull(path);
        this.path = path;
        this.offset = offset;
        this.movementDirection = movementDirection;
    }

    /**
     * Returns internal path
     */
    public Path getPath() {
        return path;
    }

    /**
     * Returns position on path
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Returns movement direction
     */
    PathMovementDirection getMovementDirection() {
        // Package-private, unlike the other getters, so only this package reads the direction.
        return movementDirection;
    }

    /**
     * Returns network of path
     */
    @Override
    public INetwork getNetwork() {
        return (INetwork) path.getNetwork();
    }

    /**
     * Returns level of path
     */
    @Override
    public Level getLevel() {
        return path.getLevel();
    }

    /**
     * Returns space of path
     */
    @Override
    public Agent getSpace() {
        return path.getSpace();
    }

    /**
     * Returns {@code LOCATION_PATH_OFFSET} location type
     */
    @Override
    public LocationType getType() {
        return LocationType.LOCATION_PATH_OFFSET;
    }

    @Override
    public AlignmentType getAlignmentType() {
        return AlignmentType.CARGO;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(offset);
        // Bit-pattern hashing keeps hashCode consistent with the doubleToLongBits test in equals.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        // A null direction contributes 0 to the hash.
        return prime * result + ((movementDirection == null) ? 0 : movementDirection.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // instanceof lets subclass instances compare equal to this class.
        if (!(obj instanceof LocationPathOffset)) return false;
        LocationPathOffset other = (LocationPathOffset) obj;
        // Offset, path and direction must all match. The same path and offset with opposite
        // directions are different locations.
        if (Double.doubleToLongBits(offset) != Double.doubleToLongBits(other.offset)) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        if (movementDirection == null) {
            if (other.movementDirection != null) {
                return false;
            }
        } else if (!movementDirection.equals(other.movementDirection)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append("{path=").append(path.getFullName())
                .append(", offset=").append(offset)
                .append(", movementDirection=").append(movementDirection)
                .append("}")
                .toString();
    }

    @Override
    public String toUserFriendlyString() {
        // The direction is not part of the user-friendly text.
        return String.format("{ path = %s, offset = %.2f", path.getFullName(), offset);
    }
}
