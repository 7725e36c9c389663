// Stand-in for the simulation engine (host): the library's descriptor of a position on a conveyor.
package com.miremex.engine.markup.material_handling;

public interface IPositionOnConveyorDescriptor<T> {
    boolean isBlocked();

    void onLeadingEdgeEnter(T agent);

    void onTrailingEdgeExit(T agent);

    void onCellEnter();

    void onCellExit();
}
