// Stand-in for the simulation engine (host): DescriptorRegistry, the descriptors (blocks that keep
// the contents of a markup element, e.g. a pallet rack) registered in a model run.
package com.miremex.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DescriptorRegistry implements Serializable {
    private final List<Object> descriptors = new ArrayList<>();

    public void register(Object descriptor) {
        if (!descriptors.contains(descriptor)) {
            descriptors.add(descriptor);
        }
    }
}
