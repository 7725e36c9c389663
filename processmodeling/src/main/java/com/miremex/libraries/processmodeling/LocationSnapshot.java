/*
 * Holds a saved entity location: the inherited coordinates plus the space, network, level and
 * network node it was in, and a state telling whether the snapshot is unset, being taken or ready
 * to use.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

/**
 * Location of an entity saved by ExtEntityImpl.savePosition and put back by restorePosition.
 */
class LocationSnapshot extends Position {
    enum SnapshotState {
        NONE,
        IN_PROGRESS,
        VALID
    }

    SnapshotState state = SnapshotState.NONE;
    Agent space;
    INetwork network;
    Level level;
    INode networkNode;
}
