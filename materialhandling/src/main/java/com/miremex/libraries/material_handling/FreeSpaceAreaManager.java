/*
 * Tracks, per agent, the restricted areas its free-space route enters and keeps each area's
 * RestrictedAreaSource counters in step. registerAgent first undoes any earlier registration. It
 * then raises enter counts for accepting restricted areas along the new route and lowers them for
 * areas that only the reverse route enters. releaseAgent lowers enter counts along the rest of the
 * route of the agent's FREE_SPACE_SEND_TO command and the ready counts of those reverse-only
 * areas. The static helpers decide which areas a navigation-mesh movement enters or leaves from
 * the portal's constraint and the vertices at either end.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.navigation_mesh.INavMeshPortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FreeSpaceAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Map<Agent, AgentAreaState> agentAreas = new HashMap<>();
    /**
     * Supplies the RestrictedAreaSource for an area; the release and update paths skip areas for
     * which it returns null.
     */
    private MHLSettings settings;

    FreeSpaceAreaManager(MHLSettings settings) {
        this.settings = settings;
    }

    /**
     * releaseAgent runs first, so registering an agent again never counts its old route twice. The
     * route's movements are then acquired from index 0.
     */
    void registerAgent(Agent agent, RouteLink routeLink) {
        releaseAgent(agent);

        AgentAreaState state = new AgentAreaState(agent, routeLink.getRouteData(), routeLink.getReverseRouteData());
        agentAreas.put(agent, state);

        // acquire access to areas on the route
        enterRouteAreas(agent, state.currentRoute, 0);

        // release access to the changed areas
        if (state.areas != null) {
            // These are areas the reverse route enters and the current route does not. Passing
            // true lowers their enter count instead of raising it.
            state.areas.forEach(area -> {
                applyNodeAccess(agent, area, true);
            });
        }
    }

    /**
     * Lowers the enter count of each area that getEnteringAreas reports for this movement. The
     * restricted and acceptance filters used when acquiring are not applied here, and areas
     * without a source are skipped in updateAreaNode.
     */
    void exitMovementAreas(Agent agent, NavMeshPlainMovement movement) {
        getEnteringAreas(movement, agent).forEach(area -> updateAreaNode(agent, area, false));
    }

    /**
     * The state is taken out of the map first. Even when the agent has no FREE_SPACE_SEND_TO
     * command and the method returns early, the stored state is gone and no ready count is
     * lowered.
     */
    void releaseAgent(Agent agent) {
        AgentAreaState state = agentAreas.remove(agent);

        FreeSpaceSendToCommand routeState =
            (FreeSpaceSendToCommand) CommandRegistry.get(agent).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
        if (routeState == null) {
            return;
        }

        // cancel access to nodes on the remaining route
        updateIteratorAreas(remainingMovements(routeState), agent, false);

        // Pending route entries are cancelled before the ready counts of the changed areas are
        // decremented. That last step reads the state stored by registerAgent and is skipped
        // when none was stored.
        AgentRouteRegistry.get(agent).cancelPendingEntries();

        // release nodes in the changed areas
        if (state != null) {
            // state is null when the agent was never registered or was already released. Otherwise
            // each area stored at registration has its ready count lowered once.
            state.areas.forEach(area -> updateAreaNode(agent, area, true));
        }
    }

    /**
     * Visits only plain nav-mesh movements from index startMovement on; an index at or past the
     * end gives no movements. An area is acquired only if it is access-restricted and accepts this
     * agent. An area that two movements enter is incremented twice.
     */
    private void enterRouteAreas(Agent agent, RouteData route, int startMovement) {
        Iterator<NavMeshPlainMovement> movements = Collections.emptyIterator();

        if (startMovement < route.getMovements().size()) {
            movements = toPlainMovements(route.getMovements().listIterator(startMovement));
        }

        while (movements.hasNext()) {
            NavMeshPlainMovement movement = movements.next();

            Collection<AreaNode> areas = getEnteringAreas(movement, agent);

            areas.stream().filter(area -> {
                if (!area.isAccessRestricted()) {
                    return false;
                }
                if (!MarkupUtils.acceptsAgent(area, agent)) {
                    return false;
                }
                return true;
            }).forEach(area -> applyNodeAccess(agent, area, false));
        }
    }

    /**
     * true calls releaseNode, which lowers the enter count; false calls acquireNode, which raises
     * it.
     */
    private void applyNodeAccess(Agent agent, AreaNode<?> area, boolean enter) {
        if (enter) {
            releaseNode(agent, area);
        } else {
            acquireNode(agent, area);
        }
    }

    private void acquireNode(Agent agent, AreaNode<?> area) {
        RestrictedAreaSource source = settings.getRestrictedAreaSource(area);
        source.incrementEnter(agent);
    }

    private void releaseNode(Agent agent, AreaNode<?> area) {
        RestrictedAreaSource source = settings.getRestrictedAreaSource(area);
        if (source == null) {
            return;
        }
        source.decrementEnter(agent);
    }

    /**
     * The boolean is passed on to updateAreaNode as its ready flag, so false lowers enter counts
     * for every area each remaining movement enters.
     */
    private void updateIteratorAreas(Iterator<NavMeshPlainMovement> movements, Agent agent, boolean enter) {
        while (movements.hasNext()) {
            NavMeshPlainMovement movement = movements.next();
            getEnteringAreas(movement, agent).forEach(area -> updateAreaNode(agent, area, enter));
        }
    }

    /**
     * ready picks the counter that drops: true lowers the ready count, false the enter count.
     * Areas without a source are ignored, and nothing here raises a count.
     */
    private void updateAreaNode(Agent agent, AreaNode<?> area, boolean ready) {
        RestrictedAreaSource source = settings.getRestrictedAreaSource(area);
        if (source == null) {
            return;
        }

        if (ready) {
            source.decrementReady(agent);
        } else {
            source.decrementEnter(agent);
        }
    }

    // return difference between two routes. It is a list of areas which belong to route 'first' but don't
    // belong to route 'second'
    private static Collection<AreaNode<?>> changedAreaNodes(Agent agent, RouteData first, RouteData second) {
        // The LinkedHashSet drops duplicates and keeps the order in which areas were first seen.
        // Example: first enters A, B, A, C and second enters B, D, so the result is A, C.
        // Movements that are not plain nav-mesh movements are skipped on both sides.
        LinkedHashSet<AreaNode<?>> results = new LinkedHashSet<>();

        first.getMovements().stream().filter(x -> x instanceof NavMeshPlainMovement).flatMap((x) -> {
            NavMeshPlainMovement m = (NavMeshPlainMovement) x;
            return getEnteringAreas(m, agent).stream();
        }).forEach(area -> results.add(area));

        second.getMovements().stream().filter(x -> x instanceof NavMeshPlainMovement).flatMap((x) -> {
            NavMeshPlainMovement m = (NavMeshPlainMovement) x;
            return getEnteringAreas(m, agent).stream();
        }).forEach(area -> results.remove(area));

        return results;
    }

    /**
     * Only vertices inside areas count. For an area-entry vertex, isAreaVertex is false, so the
     * result is false for every area.
     */
    static boolean isAreaOfVertex(AreaNode<?> area, NavMeshVertex vertex) {
        boolean belongs = false;
        if (vertex.isAreaVertex()) { // is not area-entry vertex
            belongs = vertex.getAreas().contains(area);
        }
        return belongs;
    }

    /**
     * An area counts as entered when it applies to the agent, the movement's target vertex lies
     * inside it, and the agent is not yet inside it. With no portal, no constraint, or no areas on
     * the constraint, a shared immutable empty list is returned, so callers must not modify the
     * result.
     */
    static Collection<AreaNode> getEnteringAreas(NavMeshPlainMovement movement, Agent agent) {
        Collection<AreaNode> results = Collections.emptyList();

        INavMeshPortal portal = movement.getPortal();
        if (portal == null) {
            return results;
        }

        Constraint optionalConstraint = portal.getConstraint();
        if (optionalConstraint == null) {
            return results;
        }

        Collection<AreaNode> markupAreas = optionalConstraint.findUserObjects(AreaNode.class);

        if (!markupAreas.isEmpty()) {
            results = new LinkedList<>();

            for (AreaNode areaEntry : markupAreas) {
                NavMeshVertex targetVertex = movement.getTargetVertex();
                if (areaEntry.isApplied(agent)
                    && isAreaOfVertex(areaEntry, targetVertex)
                    && !areaEntry.contains(agent)) {
                    results.add(areaEntry);
                }
            }
        }

        return results;
    }

    /**
     * Mirrors getEnteringAreas, but the source vertex must lie in the area and the agent must
     * already be inside it.
     */
    static Collection<AreaNode> getLeavingAreas(NavMeshPlainMovement movement, Agent agent) {
        Collection<AreaNode> results = Collections.emptyList();

        INavMeshPortal portal = movement.getPortal();
        if (portal == null) {
            return results;
        }

        Constraint optionalConstraint = portal.getConstraint();
        if (optionalConstraint == null) {
            return results;
        }

        Collection<AreaNode> markupAreas = optionalConstraint.findUserObjects(AreaNode.class);

        if (!markupAreas.isEmpty()) {
            results = new LinkedList<>();

            for (AreaNode areaEntry : markupAreas) {
                NavMeshVertex sourceVertex = movement.getSourceVertex();
                if (areaEntry.isApplied(agent)
                    && isAreaOfVertex(areaEntry, sourceVertex)
                    && areaEntry.contains(agent)) {
                    results.add(areaEntry);
                }
            }
        }

        return results;
    }

    /**
     * Resumes at the command's current index. An index at or past the list size gives an empty
     * iterator instead of calling listIterator with it.
     */
    static Iterator<NavMeshPlainMovement> remainingMovements(FreeSpaceSendToCommand routeState) {
        int index = routeState.getIndex();
        List<IMovement> remainingMovements = routeState.getMovements();
        if (index >= remainingMovements.size()) {
            return Collections.emptyIterator();
        }

        ListIterator<IMovement> topLevelMovementsIterator = remainingMovements.listIterator(index);
        return toPlainMovements(topLevelMovementsIterator);
    }

    /**
     * Wraps the iterator with a filter that keeps only NavMeshPlainMovement instances and then a
     * cast to that type, so the cast runs only on elements that passed the filter.
     */
    static Iterator<NavMeshPlainMovement> toPlainMovements(Iterator<IMovement> movements) {
        Iterator<IMovement> navMeshMovementsIterator =
            new CollectionHelper.FilteredIterator<>(movements, x -> x instanceof NavMeshPlainMovement);

        return new CollectionHelper.MappedIterator<>(navMeshMovementsIterator, NavMeshPlainMovement.class::cast);
    }

    /**
     * Holds the routes given at registration and the reverse-only areas derived from them; every
     * field is transient and handled by custom serialization.
     */
    private static class AgentAreaState implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient RouteData currentRoute;
        @MireMexCustomSerialization
        private final transient RouteData reverseRoute;
        @MireMexCustomSerialization
        private final transient Collection<AreaNode<?>> areas;

        AgentAreaState(Agent agent, RouteData currentRoute, RouteData reverseRoute) {
            this.agent = agent;
            this.currentRoute = currentRoute;
            this.reverseRoute = reverseRoute;
            // Computed once here, and later route changes do not refresh it. With this argument
            // order the result is reverseRoute minus currentRoute; none for a route without a reverse.
            this.areas = reverseRoute == null ? Collections.emptyList() : changedAreaNodes(agent, reverseRoute, currentRoute);
        }
    }
}
