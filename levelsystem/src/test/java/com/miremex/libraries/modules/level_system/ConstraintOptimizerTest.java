/*
 * Checks how ConstraintOptimizer cleans up segments: it merges duplicates, drops zero-length
 * segments, snaps endpoints that lie within the tolerance of an earlier endpoint or segment, and
 * splits segments where they cross. Constraints are added one by one, and optimize() returns the
 * new list.
 */
package com.miremex.libraries.modules.level_system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miremex.engine.Point;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Constraint optimizer rules, with the default tolerance of 2 px.
 */
class ConstraintOptimizerTest {

    /**
     * Each test constraint carries a single user object, so the merged lists in the expected
     * strings show which input segments ended up in each output segment.
     */
    private static Constraint c(double x1, double y1, double x2, double y2, Object userObject) {
        return new Constraint(new Point(x1, y1), new Point(x2, y2), List.of(userObject));
    }

    /**
     * Renders each constraint as "ax,ay-bx,by [objects]" and sorts the strings, so the tests do
     * not depend on the order optimize() returns.
     */
    private static List<String> segments(List<Constraint> constraints) {
        return constraints.stream()
                .map(c -> c.getA().x + "," + c.getA().y + "-" + c.getB().x + "," + c.getB().y + " " + c.getUserObjects())
                .sorted()
                .collect(Collectors.toList());
    }

    @Test
    void reversedDuplicateIsMergedAndDegenerateSegmentDropped() {
        Constraint first = c(0, 0, 10, 0, "a");
        List<Constraint> result = new ConstraintOptimizer()
                .addConstraint(first)
                .addConstraint(c(10, 0, 0, 0, "b"))
                .addConstraint(c(5, 5, 5, 5, "c"))
                .optimize();

        // The reversed copy of (0,0)-(10,0) is folded into the first constraint, which keeps its
        // own direction and gains "b". The zero-length segment at (5, 5) disappears.
        assertEquals(List.of("0.0,0.0-10.0,0.0 [a, b]"), segments(result));
        // the caller's constraint is left unchanged
        assertEquals(List.of("a"), List.copyOf(first.getUserObjects()));
    }

    @Test
    void nearbyEndpointSnapsToEarlierEndpoint() {
        List<Constraint> result = new ConstraintOptimizer()
                .addConstraint(c(0, 0, 10, 0, "a"))
                .addConstraint(c(10.5, 0.5, 10.5, 20, "b"))
                .optimize();

        // (10.5, 0.5) lies about 0.71 px from (10, 0), within the 2 px tolerance, so it moves onto
        // that point. Its far end (10.5, 20) stays where it is.
        assertEquals(List.of("0.0,0.0-10.0,0.0 [a]", "10.0,0.0-10.5,20.0 [b]"), segments(result));
    }

    @Test
    void endpointNearEarlierSegmentSplitsItThere() {
        List<Constraint> result = new ConstraintOptimizer()
                .addConstraint(c(0, 0, 10, 0, "a"))
                .addConstraint(c(4, 1, 4, 10, "b"))
                .optimize();

        // (4, 1) lies 1 px from segment a at (4, 0). It snaps onto a, and a is cut there into 0–4
        // and 4–10.
        assertEquals(List.of("0.0,0.0-4.0,0.0 [a]", "4.0,0.0-10.0,0.0 [a]", "4.0,0.0-4.0,10.0 [b]"), segments(result));
    }

    @Test
    void crossingSegmentsAreSplitAtIntersection() {
        List<Constraint> result = new ConstraintOptimizer()
                .addConstraint(c(0, 0, 10, 0, "a"))
                .addConstraint(c(5, -5, 5, 5, "b"))
                .optimize();

        // The segments cross at (5, 0), so each is cut there. Four segments remain, and each keeps
        // its own user object.
        assertEquals(List.of("0.0,0.0-5.0,0.0 [a]", "5.0,-5.0-5.0,0.0 [b]", "5.0,0.0-10.0,0.0 [a]", "5.0,0.0-5.0,5.0 [b]"), segments(result));
    }
}
