// Stand-in for the simulation engine (host): which queue of a service a pedestrian joins.
package com.miremex.engine.markup;

public enum ServiceQueueChoicePolicy {
    SERVICE_QUEUE_LONGEST, SERVICE_QUEUE_CLOSEST_STRICT, SERVICE_QUEUE_CLOSEST_NON_EMPTY, SERVICE_QUEUE_CUSTOM
}
