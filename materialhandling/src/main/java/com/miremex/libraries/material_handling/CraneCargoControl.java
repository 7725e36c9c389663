/*
 * Extends request completion with queries and a setter for the crane's attached cargo.
 */
package com.miremex.libraries.material_handling;

/**
 * Crane cargo management
 */
interface CraneCargoControl extends CraneRequestDone {
    boolean isCargoAttached();

    void setCargoAttached(boolean attached);

    Object getCargo();

    double getCargoHeight();
}
