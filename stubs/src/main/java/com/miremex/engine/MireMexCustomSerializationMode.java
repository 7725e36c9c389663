// Stand-in for the simulation engine (host): how a field marked for custom serialization is saved.
package com.miremex.engine;

public enum MireMexCustomSerializationMode {
    /** The field is saved as a reference to an object saved elsewhere. */
    REFERENCE
}
