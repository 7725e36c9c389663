// Stand-in for the simulation engine (host): the rail library's data object of a switch.
package com.miremex.engine.markup.rail;

public interface SwitchDataSource {
}
