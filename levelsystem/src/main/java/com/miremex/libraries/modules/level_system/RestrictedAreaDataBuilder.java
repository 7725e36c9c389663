/*
 * Builds one RestrictedAreaData per added area node by stitching its boundary polygon together
 * from constraint edges. Constraints are first grouped under every AreaNode among their user
 * objects, so an edge shared by two areas serves both. Each node's edges are then chained end to
 * end into a closed ring. If a node has no constraints, or its edges cannot be chained, build
 * throws a RuntimeException rather than skipping the node.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.markup.AreaNode;
import com.miremex.libraries.modules.core.JTSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

class RestrictedAreaDataBuilder {

    private final List<AreaNode<?>> areaNodes = new ArrayList<>();
    private final List<Constraint> constraints = new ArrayList<>();

    RestrictedAreaDataBuilder addAreaNode(AreaNode<?> areaNode) {
        areaNodes.add(areaNode);
        return this;
    }

    RestrictedAreaDataBuilder addAreaNodes(Collection<? extends AreaNode<?>> areaNodes) {
        this.areaNodes.addAll(areaNodes);
        return this;
    }

    RestrictedAreaDataBuilder addConstraint(Constraint constraint) {
        constraints.add(constraint);
        return this;
    }

    RestrictedAreaDataBuilder addConstraints(Collection<? extends Constraint> constraints) {
        this.constraints.addAll(constraints);
        return this;
    }

    List<RestrictedAreaData> build() {
        List<RestrictedAreaData> restrictedAreaData = new ArrayList<>();
        Map<AreaNode<?>, List<Constraint>> groupedConstraint = groupConstraintsByAreaNode();
        for (AreaNode<?> node : areaNodes) {
            // The lookup relies on AreaNode equals and hashCode, and an area node added twice
            // produces two results.
            List<Constraint> constraints = groupedConstraint.get(node);
            if (constraints == null) {
                throw new RuntimeException("Internal error");
            }
            restrictedAreaData.add(createAreaData(node, constraints));
        }

        return restrictedAreaData;
    }

    private RestrictedAreaData createAreaData(AreaNode<?> areaNode, List<Constraint> constraints) {
        Polygon geometry = createPolygon(areaNode, constraints);
        if (geometry != null) {
            return new RestrictedAreaData(areaNode, geometry);
        } else {
            throw new RuntimeException(String.format("Internal error: Cannot create polygon for area node '%s'", areaNode.getName()));
        }
    }

    /**
     * Greedy chaining: begin with the first edge, then repeatedly take any remaining edge touching
     * the current end, in either orientation, and append its far point. Example with edges
     * (0,0)-(1,0), (1,1)-(1,0), (1,1)-(0,1), (0,0)-(0,1): the end walks (1,0), (1,1), (0,1), then
     * the last edge links (0,1) back to (0,0), giving a closed five-point ring.
     */
    private Polygon createPolygon(AreaNode<?> areaNode, List<Constraint> constraints) {
        List<Coordinate> coordinates = new ArrayList<>(constraints.size() + 1);
        LinkedList<Constraint> restConstraints = new LinkedList<>(constraints);
        Constraint firstConstraint = restConstraints.poll();
        Coordinate start = JTSUtils.createCoordinate(firstConstraint.getA());
        Coordinate end = JTSUtils.createCoordinate(firstConstraint.getB());
        coordinates.add(start);
        coordinates.add(end);


        while (!restConstraints.isEmpty()) {
            boolean lineFound = false;
            Iterator<Constraint> iterator = restConstraints.iterator();
            while (iterator.hasNext()) {
                Constraint constraint = iterator.next();
                Coordinate cStart = JTSUtils.createCoordinate(constraint.getA());
                Coordinate cEnd = JTSUtils.createCoordinate(constraint.getB());

                // The final edge must join the current end back to the first start, in either
                // direction; coordinates are compared exactly on x and y.
                if (restConstraints.size() == 1) {
                    if (start.equals(cStart) && end.equals(cEnd) || (start.equals(cEnd) && end.equals(cStart))) {
                        coordinates.add(start);
                        lineFound = true;
                        iterator.remove();
                        break;
                    }
                } else {
                    if (end.equals(cStart)) {
                        end = cEnd;
                        coordinates.add(end);
                        lineFound = true;
                        iterator.remove();
                        break;
                    } else if (end.equals(cEnd)) {
                        end = cStart;
                        coordinates.add(end);
                        lineFound = true;
                        iterator.remove();
                        break;
                    }
                }

            }

            if (!lineFound) {
                // No remaining edge continues the chain, so no polygon is formed and
                // createAreaData throws.
                return null;
            }

        }

        // The array passed is one element short and only fixes the element type, so toArray
        // allocates a full-size array and the closing start coordinate is kept.
        return JTSUtils.FACTORY.createPolygon(coordinates.toArray(new Coordinate[coordinates.size() - 1]));
    }

    private Map<AreaNode<?>, List<Constraint>> groupConstraintsByAreaNode() {
        Map<AreaNode<?>, List<Constraint>> constraintsByNodes = new LinkedHashMap<>();
        for (Constraint constraint : constraints) {
            // A constraint whose user objects name several area nodes is added to each of their
            // lists.
            for (Object userObject : constraint.getUserObjects()) {
                if (userObject instanceof AreaNode<?>) {
                    List<Constraint> nodeConstraints = constraintsByNodes.computeIfAbsent((AreaNode<?>) userObject, node -> new ArrayList<>());
                    nodeConstraints.add(constraint);
                }
            }
        }
        return constraintsByNodes;
    }

}
