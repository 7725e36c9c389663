// Stand-in for the simulation engine (host): told when a moving agent arrives, or is destroyed on the way.
package com.miremex.engine;

public interface ArrivalCallback {
    void onArrival(Agent agent);

    void onDestroy(Agent agent);
}
