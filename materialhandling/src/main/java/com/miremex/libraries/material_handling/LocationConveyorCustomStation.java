/*
 * Wraps one conveyor custom station as a location. Network, level and space are read from that
 * station on every call, the type is always the custom-station constant, and alignment is always
 * CARGO. The station field is transient, so default Java serialization skips it and the object
 * keeps no state of its own beyond that reference.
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
 * Location on the ({@link LocationType#LOCATION_CONVEYOR_CUSTOM_STATION}) custom station
 *
 * <p>
 * Consists of one value: {@link ConveyorCustomStation}
 *
 */
public class LocationConveyorCustomStation implements ILocation {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient ConveyorCustomStation customStation;

    /**
     * A null station throws NullPointerException here, so every getter and both string methods can
     * dereference the field without a check.
     */
    public LocationConveyorCustomStation(ConveyorCustomStation customStation) {
        Objects.requireNonNull(customStation);
        this.customStation = customStation;
    }

    /**
     * Returns internal custom station
     */
    public ConveyorCustomStation getCustomStation() {
        return customStation;
    }

    /**
     * Returns network of custom station
     */
    @Override
    public INetwork getNetwork() {
        // The station's network is cast to INetwork, so a network of another type fails here with
        // ClassCastException.
        return (INetwork) customStation.getNetwork();
    }

    /**
     * Returns level of custom station
     */
    @Override
    public Level getLevel() {
        return customStation.getLevel();
    }

    /**
     * Returns space of custom station
     */
    @Override
    public Agent getSpace() {
        return customStation.getSpace();
    }

    /**
     * Returns {@code LOCATION_CONVEYOR_CUSTOM_STATION} location type
     */
    @Override
    public LocationType getType() {
        return LocationType.LOCATION_CONVEYOR_CUSTOM_STATION;
    }

    @Override
    public AlignmentType getAlignmentType() {
        return AlignmentType.CARGO;
    }

    /**
     * No equals or hashCode is overridden, so two instances built for the same station are equal
     * only if they are the same object.
     */
    @Override
    public String toString() {
        // Uses the fixed class name, not getSimpleName(), so a subclass would still print this
        // name.
        return new StringBuffer()
                .append("LocationConveyorCustomStation")
                .append("{customStation=")
                .append(customStation.getFullName())
                .append("}")
                .toString();
    }

    @Override
    public String toUserFriendlyString() {
        // Produces, for example, "{ customStation = X }", where X is the station's full name.
        return new StringJoiner(", ", "{ ", " }")
                .add(String.format("customStation = %s", customStation.getFullName()))
                .toString();
    }
}
