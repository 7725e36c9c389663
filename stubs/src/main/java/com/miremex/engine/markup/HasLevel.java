// Stand-in for the simulation engine (host): an element that lies on a level.
package com.miremex.engine.markup;

public interface HasLevel {
    Level getLevel();
}
