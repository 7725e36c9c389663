// Stand-in for the simulation engine (host): Lift.
package com.miremex.engine.markup;

public class Lift extends MarkupShape {
}
