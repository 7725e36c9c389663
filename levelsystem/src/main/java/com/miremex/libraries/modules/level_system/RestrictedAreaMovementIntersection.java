/*
 * Immutable record of one restricted-area boundary crossing on a movement. It holds the area, the
 * movement, the offset along it with the units that offset was measured in, and whether the
 * crossing enters or exits. No position is stored; getRouteLocation asks the movement for its
 * location at the offset on each call.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;

import java.io.Serializable;

public class RestrictedAreaMovementIntersection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RestrictedAreaData restrictedAreaData;
    private final IMovement movement;
    private final double offset;
    private final LengthUnits units;

    private final RestrictedAreaIntersectionType type;

    public RestrictedAreaMovementIntersection(RestrictedAreaData restrictedAreaData, IMovement movement, double offset, LengthUnits units, RestrictedAreaIntersectionType type) {
        this.restrictedAreaData = restrictedAreaData;
        this.movement = movement;
        this.offset = offset;
        this.units = units;
        this.type = type;
    }


    public RestrictedAreaData getRestrictedAreaData() {
        return restrictedAreaData;
    }

    public IMovement getMovement() {
        return movement;
    }

    public IPath getPath() {
        // Only a PathMovement carries a path; any other movement yields null.
        return movement instanceof PathMovement ? ((PathMovement) movement).getPath() : null;
    }

    public double getOffset(LengthUnits units) {
        // Converts from the stored units, so callers can ask for the offset in any units.
        return this.units.convertTo(offset, units);
    }

    public IRouteLocation getRouteLocation() {
        return movement.getLocationAtOffset(offset, units);
    }

    public RestrictedAreaIntersectionType getType() {
        return type;
    }

    public RestrictedAreaIntersectionType getType(boolean inverted) {
        // With inverted true this matches type.inverse(): ENTER becomes EXIT and EXIT becomes
        // ENTER.
        if (inverted) {
            if (type == RestrictedAreaIntersectionType.ENTER) {
                return RestrictedAreaIntersectionType.EXIT;
            } else {
                return RestrictedAreaIntersectionType.ENTER;
            }
        } else {
            return type;
        }
    }

}
