/*
 * Wraps a conveyor station as an offset location on that station's conveyor.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorStation;

class ConveyorStationLocation extends LocationConveyorOffset {

	private final static long serialVersionUID = 1;

	@MireMexCustomSerialization
	private final transient ConveyorStation station;

	public ConveyorStationLocation(ConveyorStation station) {
		// The offset is the station's offset minus its length, both in meters; e.g. offset 12 m
		// and length 2 m place the location at 10 m.
		super(station.getConveyor(), station.getOffset(AgentConstants.METER) - station.getLength(AgentConstants.METER));
		this.station = station;
	}

	ConveyorStation getStation() {
		return station;
	}
}
