// Stand-in for the simulation engine (host): AnimationStaticLocationProvider.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

/** A shape that places agents shown in it: the position of the index-th of count agents. */
public interface AnimationStaticLocationProvider {
    Position getPosition(int index, int count, Position out);
}
