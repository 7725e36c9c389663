// Stand-in for the simulation engine (host): MarkupPort.
package com.miremex.engine.markup;

public interface MarkupPort {
}
