// Stand-in for the simulation engine (host): GISMap, a map that knows named places.
package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GISMap implements Serializable {
    private final List<GISPoint> places = new ArrayList<>();

    /** The first place with the given name, or null. */
    public GISPoint searchFirst(String name) {
        for (GISPoint p : places) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
