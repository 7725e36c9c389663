// Stand-in for the simulation engine (host): a storage system told of its storages' agents.
package com.miremex.engine.markup.rack_system;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;

public interface IStorageSystem<T extends Agent> {
    void onAgentStorage(T agent, StorageCell cell);

    void onAgentRetrieval(T agent, StorageCell cell);

    /** True if stored agents are shown by the storage's colour map instead of their own animation. */
    boolean isSimplifiedAnimation(Storage storage);
}
