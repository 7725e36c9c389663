/*
 * Spatial index that finds which mesh polygon holds a point. The base grid covers the mesh
 * envelope in cells of cellSize, and at construction each polygon is registered in every cell it
 * intersects. A point lookup tests only the polygons of the cell under the point, while a segment
 * lookup tests every polygon. Queries for a level other than the mesh's own return null.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractSpaceGrid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

public class NavMeshGrid extends AbstractSpaceGrid<NavMeshGridCell> implements
        INavMeshVertexFinder {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient NavMesh navMesh;

    public NavMeshGrid(NavMesh navMesh, double cellSize) {
        super(navMesh.getEnvelope(), cellSize);
        this.navMesh = navMesh;
        // Registration needs the cells set up by the superclass constructor, so it runs last.
        addVertices(navMesh.getVertices());
    }

    public NavMesh getNavMesh() {
        return navMesh;
    }

    @Override
    protected NavMeshGridCell createCell(int column, int row) {
        return new NavMeshGridCell(this, column, row);
    }

    @Override
    public NavMeshVertex findVertex(Level level, double x, double y) {
        // The level is compared by identity.
        if (navMesh.getLevel() != level) {
            return null;
        }
        return findVertex(x, y);
    }

    @Override
    public Collection<NavMeshVertex> findVertices(Level level, double x1, double y1, double x2, double y2) {
        if (navMesh.getLevel() != level) {
            // The result is null, not an empty collection, for another level, so callers must
            // check before iterating.
            return null;
        }

        Collection<NavMeshVertex> ret = new ArrayList<>();
        // Bypasses the cells and tests each polygon, so cost grows with mesh size. The JTS
        // intersects test also counts a polygon that only touches the segment, such as at an
        // endpoint.
        GeometryFactory factory = new GeometryFactory();
        Coordinate c1 = new Coordinate(x1, y1);
        Coordinate c2 = new Coordinate(x2, y2);
        LineString segment = factory.createLineString(new Coordinate[] { c1,
                c2 });
        for (NavMeshVertex vertex : navMesh.getVertices()) {
            if (vertex.getPolygon().intersects(segment)) {
                ret.add(vertex);
            }
        }
        return ret;
    }

    public NavMeshVertex findVertex(double x, double y) {
        // Returns null when no cell covers the point, or when no polygon in the cell contains it.
        NavMeshGridCell cell = getCell(x, y);
        return cell == null ? null : cell.findVertex(x, y);
    }

    public NavMeshCorridor findCorridor(double x, double y) {
        NavMeshVertex vertex = findVertex(x, y);
        // Returns the corridor of the polygon found, or null if there is none.
        return vertex == null ? null : vertex.getCorridor();
    }

    /*
     * Register vertices into the grid. If a mesh polygon intersects with a cell,
     * register it corresponding to the cell
     */
    private void addVertices(Collection<? extends NavMeshVertex> vertices) {
        vertices.forEach(this::addVertex);
    }

    private void addVertex(NavMeshVertex vertex) {
        // The bounding box limits which cells are examined. The exact polygon test then drops
        // cells that only overlap the box.
        Envelope env = vertex.getPolygon().getEnvelopeInternal();
        Iterator<NavMeshGridCell> cellIter = getCellsInSpaceRectangle(
                env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
        while (cellIter.hasNext()) {
            NavMeshGridCell cell = cellIter.next();
            if (cell.getPolygon().intersects(vertex.getPolygon())) {
                cell.addVertex(vertex);
            }
        }
    }

}
