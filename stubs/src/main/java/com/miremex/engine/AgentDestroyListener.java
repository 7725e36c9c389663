// Stand-in for the simulation engine (host): told when an agent is destroyed.
package com.miremex.engine;

import java.io.Serializable;

public interface AgentDestroyListener extends Serializable {
    void onDestroy(Agent agent);
}
