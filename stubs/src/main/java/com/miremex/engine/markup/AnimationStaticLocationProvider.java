// Stand-in for the simulation engine (host): AnimationStaticLocationProvider.
package com.miremex.engine.markup;

public interface AnimationStaticLocationProvider {
}
