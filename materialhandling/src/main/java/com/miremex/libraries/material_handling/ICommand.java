/*
 * Serializable command tagged with a kind, so a command's kind can be read through getType.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

interface ICommand extends Serializable {

    /**
     * Kinds are grouped by prefix: twelve conveyor kinds, seven transporter kinds, then
     * free-space, line-guided, rotation and lift.
     */
    enum CommandType {CONVEYOR_ENTER,
                      CONVEYOR_MOVE_TO,
                      CONVEYOR_STATION_DELAY_PROCESS,
                      CONVEYOR_STATION_SERVICE_PROCESS,
                      CONVEYOR_TRANSFER,
                      CONVEYOR_SEND_TO,
                      CONVEYOR_SIMPLE_STATION,
                      CONVEYOR_TRANSFER_TABLE,
                      CONVEYOR_TURN_STATION,
                      CONVEYOR_TURNTABLE,
                      CONVEYOR_MERGE,
                      CONVEYOR_SPLIT,
                      TRANSPORTER_PATH_ENTER,
                      TRANSPORTER_PATH_MOVE_TO,
                      TRANSPORTER_SEND_TO,
                      TRANSPORTER_PLAIN_MOVE_TO,
                      TRANSPORTER_TRANSFER,
                      TRANSPORTER_NODE_TRANSFER,
                      TRANSPORTER_NODE_ENTER,
                      FREE_SPACE_SEND_TO,
                      LINE_GUIDED_SEND_TO,
                      ROTATION,
                      LIFT}

    CommandType getType();
}
