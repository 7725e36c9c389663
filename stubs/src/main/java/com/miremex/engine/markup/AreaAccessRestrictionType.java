// Stand-in for the simulation engine (host): how access to an area node is restricted.
package com.miremex.engine.markup;

public enum AreaAccessRestrictionType {
    AREA_ACCESS_RESTRICTION_MANUAL,
    AREA_ACCESS_RESTRICTION_BY_SCHEDULE,
    AREA_ACCESS_RESTRICTION_BY_CONDITION,
    AREA_ACCESS_RESTRICTION_BY_CAPACITY,
    AREA_ACCESS_RESTRICTION_BY_THROUGHPUT
}
