// Stand-in for the simulation engine (host): the kind of quantity a fluid amount measures.
package com.miremex.engine;

public enum AmountType {
    /** Not fixed yet: fits volume and mass. */
    ANY, VOLUME, MASS;

    /** ANY fits every type; other types fit only themselves. */
    public boolean isCompatibleTo(AmountType other) {
        return this == ANY || other == ANY || this == other;
    }

    public String getName() {
        return name().toLowerCase();
    }
}
