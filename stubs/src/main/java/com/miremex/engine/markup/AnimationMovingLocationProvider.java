// Stand-in for the simulation engine (host): AnimationMovingLocationProvider.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

/** A path agents move along: its length and the position at a distance along it. */
public interface AnimationMovingLocationProvider extends AnimationStaticLocationProvider {
    double length();

    Position getPosition(double offset, double length, Position out);
}
