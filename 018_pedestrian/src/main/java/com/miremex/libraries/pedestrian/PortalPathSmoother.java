package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

/**
 * Спрямление пути по последовательности порталов (алгоритм воронки).
 */
final class PortalPathSmoother
{
    /**
     * Tolerance for treating the apex and a funnel side point as one point.
     */
    private static final double epsilon = 0.0001;

    public static void smooth(PathNodeList portals)
    {
        // A waypoint is written only at portals that become apexes, so callers clear old waypoints
        // first.
        Point direction = portals.getStartPoint(); // Текущая вершина воронки

        Point leftIter = portals.getStartPoint();
        Point rightIter = portals.getStartPoint();
        int leftIterIndex = 0;
        int rightIterIndex = 0;

        // Iterate portals
        for (int i = 0; i < portals.size() + 1; ++i) {
            // После последнего портала используется конечная точка пути
            Point left;
            Point right;

            // An extra pass treats the end point as a zero-width portal.
            if (i == portals.size()) {
                left = portals.getEndPoint();
                right = portals.getEndPoint();
            } else {
                PathSegment p = portals.getPortal(i);
                left = p.getLeft();
                // Compared by reference below, so a portal is skipped only when it shares the
                // apex's Point object.
                right = p.getRight();
            }

            // Порталы, проходящие через текущую вершину, пропускаются
            if (direction != left && direction != right) {
                // Сужение воронки справа
                if (PedGeometry.orientation(direction, rightIter, right) <= 0) {
                    // An apex that equals rightIter within epsilon is a degenerate funnel, and no
                    // crossing is counted.
                    if (!PedGeometry.almostEqual(direction, rightIter, epsilon) && !(PedGeometry.orientation(direction, leftIter, right) > 0)) {
                        // Правая граница перешла через левую: левая точка становится новой вершиной
                        portals.getPortal(leftIterIndex).setWaypoint(new Point(leftIter));

                        direction = leftIter;

                        leftIter = direction;
                        rightIter = direction;
                        rightIterIndex = leftIterIndex;

                        // Продолжаем с портала, следующего за новой вершиной
                        i = leftIterIndex;

                        // With the loop increment, scanning resumes at the portal after the new
                        // apex, so later portals are scanned again.
                        continue;
                    }

                    // Reaching the end point with the funnel still open means it is visible from
                    // the apex, so no further waypoint is needed.
                    if (i == portals.size()) {
                        return;
                    }

                    rightIter = right;
                    rightIterIndex = i;
                }

                // Сужение воронки слева
                if (PedGeometry.orientation(direction, leftIter, left) >= 0) {
                    if (!PedGeometry.almostEqual(direction, leftIter, epsilon) && !(PedGeometry.orientation(direction, rightIter, left) < 0)) {
                        // Левая граница перешла через правую: правая точка становится новой вершиной
                        portals.getPortal(rightIterIndex).setWaypoint(new Point(rightIter));

                        direction = rightIter;

                        leftIter = direction;
                        rightIter = direction;
                        leftIterIndex = rightIterIndex;

                        // There is no continue here; the loop increment still resumes after the
                        // new apex.
                        i = rightIterIndex;
                    } else {
                        if (i == portals.size()) {
                            return;
                        }

                        leftIter = left;
                        leftIterIndex = i;
                    }
                }
            }
        }
    }
}
