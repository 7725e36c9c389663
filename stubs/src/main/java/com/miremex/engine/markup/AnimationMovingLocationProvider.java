// Stand-in for the simulation engine (host): AnimationMovingLocationProvider.
package com.miremex.engine.markup;

public interface AnimationMovingLocationProvider extends AnimationStaticLocationProvider {
}
