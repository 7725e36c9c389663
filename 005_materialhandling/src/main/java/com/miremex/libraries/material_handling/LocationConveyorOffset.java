package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;

import java.util.Objects;

/**
 * Location on the ({@link LocationType#LOCATION_CONVEYOR_OFFSET}) concrete {@link ConveyorPath} with
 * a certain position on it
 *
 * <p>
 * Consists of two values: {@link ConveyorPath} and offset
 * <br/>
 * {@link ConveyorPath} is a concrete conveyor on which location is defined
 * <br/>
 * Offset is a position on the conveyor
 * </p>
 *
 */
public class LocationConveyorOffset implements ILocation {

    private static final long serialVersionUID = 1L;

    /**
     * The conveyor is transient and restored by custom serialization; offset is serialized
     * normally.
     */
    @MireMexCustomSerialization
    private final transient ConveyorPath conveyor;

    private final double offset;

    public LocationConveyorOffset(ConveyorPath conveyor, double offset) {
        // Only the conveyor is checked. Offset is stored as given, including negative or NaN
        // values.
        Objects.requireNonNull(conveyor);
        this.conveyor = conveyor;
        this.offset = offset;
    }

    /**
     * Returns internal conveyor
     */
    public ConveyorPath getConveyor() {
        return conveyor;
    }

    /**
     * Returns position on conveyor
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Returns network of conveyor
     */
    @Override
    public INetwork getNetwork() {
        return (INetwork) conveyor.getNetwork();
    }

    /**
     * Returns level of conveyor
     */
    @Override
    public Level getLevel() {
        return conveyor.getLevel();
    }

    /**
     * Returns space of conveyor
     */
    @Override
    public Agent getSpace() {
        return conveyor.getSpace();
    }

    /**
     * Returns {@code LOCATION_CONVEYOR_OFFSET} location type
     */
    @Override
    public LocationType getType() {
        return LocationType.LOCATION_CONVEYOR_OFFSET;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Hashes the raw bit pattern so it matches equals. 0.0 and -0.0 have different bits and
        // count as different locations, while NaN equals NaN.
        temp = Double.doubleToLongBits(offset);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // The null branch is never taken for instances built by the constructor, which rejects a
        // null conveyor.
        return prime * result + ((conveyor == null) ? 0 : conveyor.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // instanceof lets subclass instances compare equal to this class.
        if (!(obj instanceof LocationConveyorOffset)) return false;
        LocationConveyorOffset that = (LocationConveyorOffset) obj;
        if (Double.doubleToLongBits(offset) != Double.doubleToLongBits(that.offset)) return false;
        if (conveyor == null) {
            if (that.conveyor != null) return false;
        } else if (!conveyor.equals(that.conveyor)) return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append("{conveyor=").append(conveyor.getFullName())
                .append(", offset=").append(offset).append("}")
                .toString();
    }

    @Override
    public String toUserFriendlyString() {
        // Offset is rounded to two decimals in the default locale, so 3.14159 prints as 3.14.
        return String.format("{ conveyor = %s, offset = %.2f }", conveyor.getFullName(), offset);
    }
}
