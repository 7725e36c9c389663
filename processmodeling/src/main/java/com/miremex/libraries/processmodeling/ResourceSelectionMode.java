package com.miremex.libraries.processmodeling;

/**
 * How a Seize block chooses among the available units of a pool.
 */
public enum ResourceSelectionMode {
    /** Any available unit (the pool's own order). */
    RESOURCE_SELECTION_SOME_UNIT,
    /** The unit nearest to the entity. */
    RESOURCE_SELECTION_NEAREST,
    /** The unit preferred by the block's resourceComparison. */
    RESOURCE_SELECTION_BASED_ON_COMPARISON,
    /** The unit with the highest resourceRating. */
    RESOURCE_SELECTION_BASED_ON_RATING_VALUE,
    /** The unit nearest to the entity along the network route. */
    RESOURCE_SELECTION_NEAREST_BY_ROUTE
}
