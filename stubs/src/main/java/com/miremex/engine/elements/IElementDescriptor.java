// Stand-in for the simulation engine (host): IElementDescriptor.
package com.miremex.engine.elements;

public interface IElementDescriptor {
}
