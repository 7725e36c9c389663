package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorStation;

class ConveyorStationOffset extends LocationConveyorOffset {

    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization does not write the station.
     */
    @MireMexCustomSerialization
    private final transient ConveyorStation station;

    /**
     * Creates station offset instance.
     *
     * @param station station associated with the offset.
     *
     * @throws NullPointerException if station is null.
     */
    public ConveyorStationOffset(ConveyorStation station) {
        // The offset is the station's start, its offset minus its length in meters: offset 12 m
        // and length 2 m give 10 m. A null station fails on getConveyor().
        super(station.getConveyor(), station.getOffset(AgentConstants.METER) - station.getLength(AgentConstants.METER));
        this.station = station;
    }

    /**
     * @return station for which offset is calculated.
     */
    ConveyorStation getStation() {
        return station;
    }
}
