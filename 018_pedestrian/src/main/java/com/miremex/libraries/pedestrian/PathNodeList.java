/*
 * Holds the sequence of portals a pedestrian path crosses between a start point and an end point,
 * and fills in each portal's waypoint. Lists built by fromRouteData keep their navigation-mesh
 * route, so smooth copies each movement's target after string pulling. Lists without a route are
 * straightened by PortalPathSmoother over the portals themselves, which reads the start point, the
 * end point and the portals through the getters here. createDirect gives a list with no portals.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class PathNodeList implements Serializable, Iterable<PathSegment>
{
    private static final long serialVersionUID = 1L;

    private Point startPoint;
    private Point endPoint;

    /** Маршрут навигационной сетки; если задан, путь спрямляется алгоритмом воронки навигационной сетки. */
    private RouteData routeData;

    /** Порталы пути, по которым выполняется сглаживание. */
    private List<PathSegment> portals;

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to portals are
     * seen here.
     */
    PathNodeList(RouteData routeData, List<PathSegment> portals, Point startPoint, Point endPoint)
    {
        this.routeData = routeData;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.portals = portals;
    }

    /** Возвращает начальную точку. */
    Point getStartPoint()
    {
        return startPoint;
    }

    /** Возвращает конечную точку. */
    Point getEndPoint()
    {
        return endPoint;
    }

    /** Возвращает список порталов. */
    List<PathSegment> getPortals()
    {
        return portals;
    }

    /** Проверяет, пуст ли список порталов. */
    boolean isEmpty()
    {
        return portals.isEmpty();
    }

    /** Возвращает количество порталов. */
    int size()
    {
        return portals.size();
    }

    /** Возвращает первый портал или {@code null}, если список пуст. */
    PathSegment getFirst()
    {
        return isEmpty() ? null : portals.get(0);
    }

    /** Возвращает последний портал или {@code null}, если список пуст. */
    PathSegment getLast()
    {
        return isEmpty() ? null : portals.get(portals.size() - 1);
    }

    /**
     * Valid indexes run from 0 to size()-1; any other value makes the list's get throw
     * IndexOutOfBoundsException.
     */
    PathSegment getPortal(int index)
    {
        return portals.get(index);
    }

    /** Запускает процесс сглаживания путевых точек. */
    void smooth()
    {
        // 1. Маршрут навигационной сетки: спрямляем его и берем целевые точки движений.
        if (routeData != null) {
            NavMeshFunnelAlgorithm algorithm = new NavMeshFunnelAlgorithm();

            // String pulling runs over the whole route before the loop, so every movement target
            // read below is already updated.
            algorithm.stringPull(routeData, 1, false);

            for (PathNode portal : portals) {
                // Portals made by fromRouteData carry a PathLocation that holds its movement; a
                // portal with another location type would throw ClassCastException here.
                NavMeshPlainMovement m = ((PathLocation)portal.getLocation()).getMovement();
                // A portal whose location has no movement keeps whatever waypoint it had before.
                if (m == null) {
                    continue;
                }

                portal.setWaypoint(m.getTarget());
            }

            // With a route present, the portal smoother below is never run.
            return;
        }

        // 2. Иначе сбрасываем путевые точки и спрямляем путь по порталам.
        for (PathNode portal : portals) {
            // PortalPathSmoother sets waypoints only on portals where the path turns, so old
            // waypoints are cleared first; otherwise stale ones would remain.
            portal.setWaypoint(null);
        }

        PortalPathSmoother.smooth(this);
    }

    /** Создает объект {@link PathNodeList} без порталов. */
    static PathNodeList createDirect(Point startPoint, Point endPoint)
    {
        // routeData is null, so smooth takes the portal-smoother branch; the empty list is
        // immutable, so no portal can be added to it.
        return new PathNodeList(null, Collections.<PathSegment>emptyList(), startPoint, endPoint);
    }

    @Override
    public Iterator<PathSegment> iterator()
    {
        return portals.iterator();
    }

    static PathNodeList fromRouteData(PedSettings settings, RouteData route)
    {
        List<PathSegment> portals = new ArrayList<>(route.size());

        for (IMovement m : route) {
            // Only NavMeshPlainMovement steps with a portal become entries, so size() can be
            // smaller than route.size().
            if (!(m instanceof NavMeshPlainMovement)) {
                continue;
            }

            NavMeshPlainMovement movement = (NavMeshPlainMovement)m;
            if (movement.getPortal() == null) {
                continue;
            }

            Point pl = movement.getPortal().getLeft().clone();
            Point pr = movement.getPortal().getRight().clone();

            // A second pair of portal ends, fetched with 1 and AgentConstants.METER; it forms the
            // second segment given to the location.
            Point pl1 = movement.getPortal().getLeft(1, AgentConstants.METER, null);
            Point pr1 = movement.getPortal().getRight(1, AgentConstants.METER, null);

            // Both segments run from the right end to the left end of the portal.
            LineSegment l1 = new LineSegment(pr, pl);
            LineSegment l2 = new LineSegment(pr1, pl1);

            // The location uses the settings for the movement's level and keeps the movement,
            // which smooth later reads to get its target.
            PathLocation interstageLocation = new PathLocation(settings.forLevel(movement.getLevel()), l1, l2, movement);

            portals.add(new PathSegment(interstageLocation, null, 0.25));
        }

        // Passing route makes smooth take the navigation-mesh branch for this list.
        return new PathNodeList(
                route,
                portals,
                route.getSourceLocation().getPosition(),
                route.getTargetLocation().getPosition());
    }
}
