/*
 * Records a conveyor station as an offset along its own conveyor. The offset is the station's
 * offset minus its length, in meters, and the station is kept for getStation.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.ConveyorStation;

class ConveyorStationOffset extends LocationConveyorOffset {

  @MireMexCustomSerialization
  private final transient ConveyorStation station;

  public ConveyorStationOffset(ConveyorStation station) {
    // With a station offset of 12 m and a length of 2 m, the position passed to the superclass is
    // 10 m.
    super(station.getConveyor(), station.getOffset(AgentConstants.METER) - station.getLength(AgentConstants.METER));
    this.station = station;
  }

  ConveyorStation getStation() {
    return station;
  }

  private static final long serialVersionUID = 1L;
}
