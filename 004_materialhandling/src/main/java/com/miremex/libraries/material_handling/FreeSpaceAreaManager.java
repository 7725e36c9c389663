package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.FilteredIterator;
import com.miremex.libraries.modules.core.MappedIterator;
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
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * Manager for Enter areas associated to navmesh movements. Handles agent occupied routes.
 * Main responsibilities are: managing agent route data, entering and releasing areas.
 */
public class FreeSpaceAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private MHLSettings settings;

    @MireMexCustomSerialization
    private final transient Map<Agent, RouteState> routeStates = new HashMap<>();


    FreeSpaceAreaManager(MHLSettings settings) {
        this.settings = settings;
    }

    /**
     * Registers agent route.
     * Releases areas of the previously registered route, enters the areas of the new route and
     * marks as ready the areas of the previous route which are not entered by the new route.
     * @param agent agent
     * @param params command specification for agent to be registered
     */
    void registerRoute(Agent agent, RouteLink params) {

        // Undo the counts held for the agent's previous registration first, so the new route's
        // counts are not added on top of them.
        releaseAreas(agent);
        RouteState routeState = new RouteState(agent, params.getRouteData(), params.getReverseRouteData());
        routeStates.put(agent, routeState);

        // Index 0 counts every movement of the new route as entered.
        enterRoute(agent, routeState.route, 0);

        // Areas the previous route entered but the new one does not get a ready count;
        // releaseAreas later removes exactly these with decrementReadyCount.
        if (routeState.enterAreas != null) {
            routeState.enterAreas.forEach(node -> markReady(agent, node));
        }
    }

    /**
     * Called per movement to drop the enter counts that registerRoute added for that movement's
     * target areas.
     */
    void enterAreas(Agent agent, NavMeshPlainMovement movement) {
        getMovementEnterAreas(movement, agent).forEach(node -> updateArea(agent, node, false));
    }


    void releaseAreas(Agent agent) {
        // The state is removed even when there is no command below, so a later call finds no state
        // for this agent.
        RouteState routeState = routeStates.remove(agent);

        MovementCommand command = (MovementCommand) CommandRegistry.get(agent).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
        if (command == null) {
            return;
        }

        // Only movements from the command's current index onward still hold enter counts, so only
        // these are decremented.
        Iterator<NavMeshPlainMovement> remainingMovements = getRemainingMovements(command);
        updateAreas(remainingMovements, agent, false);
        AgentRestrictedAreaExtension.getOrCreate(agent).cancelReadyToEnter();
        if (routeState != null) {
            routeState.enterAreas.forEach(node -> updateArea(agent, node, true));
        }
    }

    private void enterRoute(Agent agent, RouteData data, int index) {
        RouteDataHelper.getAreaNodes(agent, data.getMovements(), index).forEach(node -> enterArea(agent, node));
    }

    private void enterArea(Agent agent, AreaNode<?> node) {
        settings.getAreaController(node).incrementEnterCount(agent);
    }

    private void markReady(Agent agent, AreaNode<?> node) {
        settings.getAreaController(node).incrementReadyCount(agent);
    }

    private void updateAreas(Iterator<NavMeshPlainMovement> iterator, Agent agent, boolean ready) {
        while (iterator.hasNext()) {
            getMovementEnterAreas(iterator.next(), agent).forEach(node -> updateArea(agent, node, ready));
        }
    }

    private void updateArea(Agent agent, AreaNode<?> node, boolean ready) {
        TransporterAreaNodeController controller = settings.getAreaController(node);
        // Areas without a controller are skipped.
        if (controller == null) {
            return;
        }
        if (ready) {
            controller.decrementReadyCount(agent);
        } else {
            controller.decrementEnterCount(agent);
        }
    }

    /**
     * Returns enter areas of the first route which are not enter areas of the second route.
     */
    private static Collection<AreaNode<?>> diffEnterAreas(Agent agent, RouteData prev, RouteData next) {
        // A LinkedHashSet keeps first-seen order and drops duplicates. For example, if prev enters
        // A, B, A, C and next enters B, the result is A, C.
        LinkedHashSet<AreaNode<?>> res = new LinkedHashSet<>();
        prev.getMovements().stream().filter(m -> m instanceof NavMeshPlainMovement)
                .flatMap(m -> getMovementEnterAreas((NavMeshPlainMovement) m, agent).stream())
                .forEach(a -> res.add(a));

        next.getMovements().stream().filter(m -> m instanceof NavMeshPlainMovement)
                .flatMap(m -> getMovementEnterAreas((NavMeshPlainMovement) m, agent).stream())
                .forEach(a -> res.remove(a));

        return res;
    }

    /**
     * Returns true if vertex is an area vertex belonging to given area node, or otherwise false.
     * @param areaNode area node
     * @param vertex navmesh vertex
     * @return true if vertex belongs to given area node, false otherwise
     */
    static boolean isVertexOfArea(AreaNode<?> areaNode, NavMeshVertex vertex) {
        boolean isOnArea = false;
        // Only area vertices carry area membership; every other vertex is reported as outside all
        // areas.
        if (vertex.isAreaVertex()) {
            isOnArea = vertex.getAreas().contains(areaNode);
        }

        return isOnArea;
    }

    /**
     * Returns collection of areas of the movement portal constraint which are applied to the agent,
     * contain given vertex and pass the filter.
     *
     * @param movement source movement
     * @param vertex vertex of given movement to check
     * @param areaFilter filter area nodes containing vertex by `enter` or `exit` type
     * @return collection of area nodes
     */
    private static Collection<AreaNode> findAreas(NavMeshPlainMovement movement, Agent agent, NavMeshVertex vertex, BiPredicate<AreaNode, Agent> areaFilter) {

        // A movement with no portal, no constraint or no area objects has no areas to enter or
        // exit.
        INavMeshPortal portal = movement.getPortal();
        if (portal == null) {
            return Collections.emptyList();
        }
        Constraint constraint = portal.getConstraint();
        if (constraint == null) {
            return Collections.emptyList();
        }

        Collection<AreaNode> areas = constraint.findUserObjects(AreaNode.class);
        if (areas.isEmpty()) {
            return Collections.emptyList();
        }

        // The filters run in order: the area applies to the agent, the vertex belongs to the area,
        // then the enter or exit test.
        return areas.stream()
                .filter(a -> a.isApplied(agent))
                .filter(a -> isVertexOfArea(a, vertex))
                .filter(a -> areaFilter.test(a, agent))
                .collect(Collectors.toList());
    }

    /**
     * Returns areas containing the target vertex of the movement which the agent is not inside yet.
     *
     * @param movement agent plain movement
     * @return enter area nodes
     */
    public static Collection<AreaNode> getMovementEnterAreas(NavMeshPlainMovement movement, Agent agent) {
        // Enter areas are those the agent is not yet inside.
        return findAreas(movement, agent, movement.getTargetVertex(), (a,t) -> !a.contains(t));
    }

    /**
     * Returns areas containing the source vertex of the movement which the agent is inside.
     * @param movement agent plain movement
     * @return exit area nodes.
     */
    public static Collection<AreaNode> getMovementExitAreas(NavMeshPlainMovement movement, Agent agent) {
        // Exit areas are those the agent is currently inside.
        return findAreas(movement, agent, movement.getSourceVertex(), (a,t) -> a.contains(t));
    }

    static Iterator<NavMeshPlainMovement> getRemainingMovements(MovementCommand command) {
        int movementIndex = command.getMovementIndex();
        List<IMovement> m = command.getMovements2();
        // An index at or past the end means no movements remain, and listIterator would otherwise
        // throw for an index above the size.
        if (movementIndex >= m.size()) {
            return Collections.emptyIterator();
        }
        return toPlainMovements(m.listIterator(movementIndex));
    }

    static Iterator<NavMeshPlainMovement> toPlainMovements(Iterator<IMovement> movements) {
        // Lazily skips non-plain movements so that the cast below always succeeds.
        Iterator<IMovement> plainOnly = new FilteredIterator<>(movements, m -> m instanceof NavMeshPlainMovement);
        return new MappedIterator<>(plainOnly, m -> (NavMeshPlainMovement) m);
    }

    private static class RouteState implements Serializable {

        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;
        @MireMexCustomSerialization
        private final transient RouteData route;
        @MireMexCustomSerialization
        private final transient RouteData previousRoute;
        @MireMexCustomSerialization
        private final transient Collection<AreaNode<?>> enterAreas;

        RouteState(Agent agent, RouteData r1, RouteData r2) {
            this.agent = agent;
            this.route = r1;
            this.previousRoute = r2;
            // Computed once at construction, with the previous route first: these are the areas
            // the previous route entered and the new route does not.
            this.enterAreas = diffEnterAreas(agent, r2, r1);
        }
    }
}
