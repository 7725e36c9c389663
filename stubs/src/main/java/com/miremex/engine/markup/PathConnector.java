// Stand-in for the simulation engine (host): PathConnector.
package com.miremex.engine.markup;

import java.io.Serializable;

public class PathConnector implements Serializable {
    private final Path path1;
    private final Path path2;
    private final Path pathConnector;

    PathConnector(Path path1, Path path2, Path pathConnector) {
        this.path1 = path1;
        this.path2 = path2;
        this.pathConnector = pathConnector;
    }

    public Path getPath1() {
        return path1;
    }

    public Path getPath2() {
        return path2;
    }

    /** The internal path joining the two path ends inside the node, or null when they meet. */
    public Path getPathConnector() {
        return pathConnector;
    }
}
