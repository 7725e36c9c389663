// Stand-in for the simulation engine (host): what a queue does with the pedestrians beyond its length.
package com.miremex.engine.markup;

public enum ExceededQueuePolicy {
    EXCEEDED_QUEUE_EXTEND_TO_THE_FREE_SPACE, EXCEEDED_QUEUE_CROWD_ROUND_AT_THE_END
}
