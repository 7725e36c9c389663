/*
 * A resource unit's home: the coordinates and rotations come from Position, plus an optional node.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Position;
import com.miremex.engine.markup.INode;

/**
 * Home of a resource unit: a network node, or plain coordinates (then {@link #node} is null).
 */
public class HomeLocation extends Position {

    /** The network node the home is at, or null. */
    public INode node;

    /** Copies this home's coordinates and rotations into {@code out} and returns it. */
    Position clone(Position out) {
        // Copies coordinates and rotations only, never node, into the caller's object, so no new
        // Position is made.
        out.x = x;
        out.y = y;
        out.z = z;
        out.rotation = rotation;
        out.verticalRotation = verticalRotation;
        return out;
    }

    private static final long serialVersionUID = 1L;
}
