/*
 * One grid cell and the mesh polygons that intersect it, filled only through addVertex as
 * NavMeshGrid registers polygons. findVertex returns the first polygon in insertion order that
 * contains the point, or null.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.libraries.modules.core.AbstractSpaceGridCell;

import java.util.LinkedList;
import java.util.List;

public class NavMeshGridCell extends AbstractSpaceGridCell<NavMeshGrid> {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient List<NavMeshVertex> vertices = new LinkedList<>();

    protected NavMeshGridCell(NavMeshGrid grid, int column, int row) {
        super(grid, column, row);
    }

    public NavMeshVertex findVertex(double x, double y) {
        return vertices.stream().filter(v -> v.contains(x, y)).findFirst()
                .orElse(null);
    }

    void addVertex(NavMeshVertex vertex) {
        vertices.add(vertex);
    }

    /**
     * Returns the live list, not a copy.
     */
    List<NavMeshVertex> getVertices() {
        return vertices;
    }
}
