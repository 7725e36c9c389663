/*
 * A serializable marker type with no fields beyond its serial version identifier, so every
 * instance carries no state.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * The data a stacker crane keeps for its system controller (StackerCrane_xjal.craneData); the
 * crane and its controller keep what they use in fields of their own, so it holds nothing.
 */
class StackerCraneData implements Serializable {
    private static final long serialVersionUID = 1L;
}
