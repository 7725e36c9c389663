// Stand-in for the simulation engine (host): LevelElement.
package com.miremex.engine.markup;

public interface LevelElement {
}
