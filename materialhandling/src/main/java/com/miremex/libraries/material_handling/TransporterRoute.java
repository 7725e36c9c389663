package com.miremex.libraries.material_handling;

import com.miremex.engine.markup.Path;

import java.io.Serializable;
import java.util.List;

/**
 * Container for transporter path route
 */
public class TransporterRoute implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized routes readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    private final ILocation source;

    private final ILocation target;

    private final List<Path> paths;

    /**
     * Constructs route container
     *
     * @param source from location
     * @param target to location
     * @param paths route paths
     */
    TransporterRoute(ILocation source, ILocation target, List<Path> paths) {
        this.source = source;
        this.target = target;
        // The given list itself is stored, not a copy, so later changes by the caller show up in
        // this route.
        this.paths = paths;
    }

    /**
     * Source location
     *
     * @return location
     */
    ILocation getSource() {
        return source;
    }

    /**
     * Destination location
     *
     * @return location
     */
    ILocation getTarget() {
        return target;
    }

    /**
     * Path from location {@link #getSource()} to location {@link #getTarget()}
     *
     * @return path as ordered collection of paths markups
     */
    List<Path> getPaths() {
        return paths;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TransporterRoute{");
        builder.append("source=").append(source);
        builder.append(", target=").append(target);
        builder.append(", paths={");
        boolean first = true;
        // The paths list must not be null. Null entries are printed as "null" rather than failing.
        for(Path p : paths) {
            if(!first) {
                builder.append(", ");
            }
            builder.append(p == null ? null : p.getName());
            first = false;
        }
        builder.append("}");

        return builder.toString();
    }
}
