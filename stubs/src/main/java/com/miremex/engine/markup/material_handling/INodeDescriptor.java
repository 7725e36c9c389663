// Stand-in for the simulation engine (host): the material handling library's descriptor of a
// node, which keeps the transporters on it.
package com.miremex.engine.markup.material_handling;

import java.util.List;

public interface INodeDescriptor<T> {
    /** The transporters on the node now. */
    List<T> getTransporters();

    int getNumberOfTransporters();

    T getTransporter(int index);
}
