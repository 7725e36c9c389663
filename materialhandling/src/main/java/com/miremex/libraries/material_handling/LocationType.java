package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Represents type of a {@link  ILocation location}
 *
 */
public enum LocationType {

    /**
     * Location on the concrete {@link ConveyorPath}
     */
    LOCATION_CONVEYOR_OFFSET,

    /**
     * Location on the {@link ConveyorCustomStation}
     */
    LOCATION_CONVEYOR_CUSTOM_STATION,

    /**
     * Location on the concrete {@link Path}
     */
    LOCATION_PATH_OFFSET,

    /**
     * Location on the concrete {@link Node}
     */
    LOCATION_NODE,

    /**
     * Location with a link to an {@link Attractor}
     */
    LOCATION_ATTRACTOR,

    /**
     * Location with specific x, y, z coordinate inside the space
     */
    LOCATION_XYZ,

    /**
     * Location of an agent
     */
    LOCATION_AGENT;

    /**
     * Each overload draws a constant from the given source of randomness. Results repeat for a
     * seed only as long as that source and the set of constants stay the same.
     */
    public static LocationType random(Agent agent) {
        return (LocationType) agent.randomFrom(LocationType.class);
    }

    public static LocationType random(Experiment<?> experiment) {
        return (LocationType) experiment.randomFrom(LocationType.class);
    }

    /**
     * Uses the caller's Random, independent of any agent or experiment stream.
     */
    public static LocationType random(Random random) {
        return (LocationType) Utilities.randomFrom(LocationType.class, random);
    }
}
