package com.miremex.libraries.processmodeling;

/**
 * How a Seize block gathers the units of a request: the whole set at once, or unit by unit.
 */
public enum SeizePolicy {
    /**
     * Units are reserved until one whole set is available; only then are they seized together.
     */
    SEIZE_WHOLE_SET,

    /**
     * Each unit is seized as soon as it is available.
     */
    SEIZE_UNITS_ONE_BY_ONE;
}
