package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.modules.level_system.RestrictedAreaIntersectionType;
import com.miremex.libraries.modules.level_system.RestrictedAreaMovementIntersection;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Controller that is responsible for providing line
 * guided traffic avoidance functionalities. For any agent
 * with an assigned route, a {@link AgentInfo AgentInfo}
 * instance is stored, representing the progress of the agent
 * along its current route. Additionally, the {@link AgentRestrictedAreaExtension extension}
 * of the agent is used to collaborate with restricted areas.
 *
 * Each route is represented by a {@link RouteData route data} instance.
 *
 * Knowledge is stored about any restricted areas along
 * the route. For each of restricted areas the agent is going to enter,
 * the agent is registered with the corresponding
 * {@link TransporterAreaNodeController controller}.
 *
 * For the collision avoidance logic this controller provides capability
 * to signal if two transporters have geometrical conflict along their
 * routes. In order to do it, same paths along the way for both transporters
 * are identified during the route introspection phase.
 */
class LineGuidedTrafficRouteController implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient LineGuidedTrafficController controller;

    @MireMexCustomSerialization
    private final transient Map<Agent, AgentInfo> agentInfos = new HashMap<>();

    @MireMexCustomSerialization
    private final transient Map<Path, PathInfo> pathInfos = new HashMap<>();

    /**
     * Constructs new route controller.
     *
     * @param controller
     *      master traffic controller
     */
    LineGuidedTrafficRouteController(LineGuidedTrafficController controller) {
        this.controller = controller;
    }

    /**
     * Retrieves current information object for the agent, if it
     * is assigned with a route.
     *
     * @param agent
     *      the agent
     *
     * @return
     *      current info object
     */
    AgentInfo getInfo(Agent agent) {
        return agentInfos.get(agent);
    }

    /**
     * Retrieves information of the current agents that interact
     * along the provided path.
     *
     * @param path
     *     the path to check
     *
     * @return
     *      the info for the path
     */
    PathInfo getPathInfo(Path path) {
        return pathInfos.get(path);
    }

    /**
     * Assigns a new route to the agent.
     *
     * @param agent
     *      the agent
     * @param currentRoute
     *      new route to follow (forward route)
     * @param backRoute
     *      optional back route
     * @param currentIndex
     *      the index from which the agent currently is considered to progress.
     */
    void assignRoute(Agent agent, RouteData currentRoute, RouteData backRoute, int currentIndex) {
        // remove previously active route
        removeRoute(agent);

        // initialize new agent info
        AgentInfo info = new AgentInfo(agent, currentRoute, currentIndex, backRoute);
        // The order below matters. registerCollisions must run before registerPathInfo, because it
        // throws if it finds this agent already registered on a path. The earlier removeRoute call
        // has already dropped this agent's old path visits, planned area entries and steps, so
        // reassigning a route never counts them twice.
        agentInfos.put(agent, info);

        // prepare for potential collisions
        registerCollisions(info, currentIndex);

        // register the agent on the paths of its route
        registerPathInfo(info, currentIndex);

        // updates occupation for areas
        updateAreaCounts(info, false, currentIndex);

        // initiate the "ready to enter" logic for the areas at the agent's position
        markReadyToEnter(info);

        // we can also update areas for the back route
        if (info.backRoute != null) {
            // The whole back route lies ahead, so its entries are planned from index 0.
            // removeRoute releases them over the same range, 0 to size.
            updateAreaCounts(info, true, 0);
        }
    }

    /**
     * Searches for all collisions between new route and the routes of already active transporters.
     * Collision represent any geometrical intersections of the agent's routes, i.e. the same
     * path passed in opposite directions.
     *
     * When the new route of the agent "crosses" the routes of other transporters,
     * the representation of such collision is {@link RouteStep}.
     *
     * @param info
     *      new agent info
     * @param currentIndex
     *      the current location
     */
    private void registerCollisions(AgentInfo info, int currentIndex) {
        // Collision-free routes are never registered on paths and never get steps, so there is
        // nothing to match.
        if (info.isCollisionFree()) {
            return;
        }

        // all new potential conflict steps are collected into map
        // so later they can be merged per other transporter
        Map<Agent, LinkedList<RouteStep>> stepsMap = new HashMap<>();

        // running path reference
        Path prevPath = null;

        // iterate over all movements
        for (int i = currentIndex; i < info.route.size(); i++) {
            // ignoring non-path movements
            IMovement movement = info.route.getMovement(i);
            if (!isPathMovement(movement)) {
                continue;
            }

            // only path movements are considered for conflicts
            PathMovement pathMovement = (PathMovement) movement;
            Path currentPath = (Path) pathMovement.getPath();

            // check for any transporters claiming same path
            PathInfo pathInfo = pathInfos.get(currentPath);
            if (pathInfo != null) {
                // check if they intersect with our route
                for (PathVisit other : pathInfo.visits) {
                    // the agent must not be registered on paths yet
                    if (other.info.agent == info.agent) {
                        // This agent's visits must not be on any path yet. assignRoute calls
                        // removeRoute first and registerPathInfo only after this method.
                        throw new RuntimeException("something went wrong");
                    }

                    // if they have SAME direction,
                    // we don't regard it as a conflict
                    if (other.direction == pathMovement.getDirection()) {
                        // Only opposite-direction travel over the same path is a conflict. Two
                        // agents moving the same way along a path do not form a step.
                        continue;
                    }

                    // get the map
                    LinkedList<RouteStep> steps = stepsMap.computeIfAbsent(other.info.agent, r -> new LinkedList<>());

                    // if the last step with the other transporter ended
                    // exactly at the previous path,
                    // we append current path to that previous step
                    RouteStep lastStep;
                    // Consecutive shared paths merge into one step per other agent. prevPath is
                    // the last path movement of this route, conflicting or not, so an unshared
                    // path in between starts a new step. Non-path movements in between do not. For
                    // example, shared A then B gives one step [A, B]; A, then an unshared D, then
                    // B gives two steps.
                    if (steps.isEmpty() || steps.getLast().getLastPath() != prevPath) {
                        // The first shared path is the last one the other agent passes, because it
                        // travels the opposite way. Its index therefore becomes secondTo. addPath
                        // then lowers secondFrom and raises firstTo. For example, with our A=3,
                        // B=4 and the other's B=7, A=8, the step gets first 3..4 and second 7..8.
                        lastStep = new RouteStep(info, i, other.info, other.stepIndex);
                        steps.add(lastStep);
                    } else {
                        lastStep = steps.getLast();
                    }

                    // add path to it
                    lastStep.addPath(currentPath, i, other.stepIndex);
                }
            }

            // update to current path, so it can be added into next step
            prevPath = currentPath;
        }

        // link any new steps to both agents
        stepsMap.values().stream().flatMap(Collection::stream).forEach(p -> linkStep(p));
    }

    /**
     * Add a new step into both infos.
     *
     * @param step
     *      the new intersection
     */
    private void linkStep(RouteStep step) {
        // register in both agents
        step.first.addStep(step);
        // Each step is held by both agents, so every removal must take it out of both agents'
        // lists.
        step.second.addStep(step);
    }

    /**
     * Removes the route of the agent and all steps referencing this agent.
     * This state will be silently erased from the other agents.
     *
     * @param agent
     *      the transporter
     */
    void removeRoute(Agent agent) {
        // get and remove state
        AgentInfo info = agentInfos.remove(agent);
        // An agent without a route has nothing to release.
        if (info == null) {
            return;
        }

        // remove route from all paths referencing agent
        unregisterPathInfo(info, info.route, info.getCurrentIndex(), info.route.size());

        // the agent will not enter the remaining areas of the route anymore
        updateAreaCounts(info, false,
                info.getCurrentIndex(), info.route.size());

        // undo "enter" predicates
        cancelReadyToEnter(info);

        // reset occupation for the "return route"
        if (info.backRoute != null) {
            // This mirrors assignRoute, which planned the whole back route from index 0.
            updateAreaCounts(info, true, 0, info.backRoute.size());
        }

        // after route will be removed, other transporters can go
        unlinkSteps(info);
    }

    /**
     * Unlinks all steps of the current transporter from all other transporters.
     *
     * @param info
     *      the current state
     */
    private void unlinkSteps(AgentInfo info) {
        // collision logic disabled OR collisions avoidance disabled
        if (info.isCollisionFree()) {
            // Collision-free agents never received steps.
            return;
        }

        // get all steps
        for (RouteStep step : info.routeSteps) {
            // unregister from other agent
            AgentInfo other = step.getOther(info);
            // Only the other agent's lists are cleaned. This info has already left agentInfos, and
            // its own lists are left as they are.
            other.routeSteps.remove(step);
            other.activeSteps.remove(step);
        }
    }

    /**
     * Perform all actions when the route's progress is changed for the transporter.
     *
     * @param agent
     *      the agent
     * @param newIndex
     *      new route index.
     */
    void onRouteProgress(Agent agent, int newIndex) {
        // get state
        AgentInfo info = agentInfos.get(agent);

        // unregister agent from all passed paths.
        unregisterPathInfo(info, info.route, info.getCurrentIndex(), newIndex);

        // release the areas crossed by the passed movements
        updateAreaCounts(info, false, info.getCurrentIndex(), newIndex);

        // update the current location
        info.setCurrentIndex(newIndex);

        // no steps to process
        List<RouteStep> steps = info.routeSteps;
        // Before this point the agent must have a route, or the lookup above yields null. The area
        // release reads currentIndex, so it must stay ahead of setCurrentIndex. setCurrentIndex
        // has already rebuilt activeSteps for the new path index.
        if (steps == null || steps.isEmpty()) {
            return;
        }

        // process collisions
        Iterator<RouteStep> it = steps.iterator();
        // Iterator removal allows passed steps to be dropped while iterating routeSteps.
        while (it.hasNext()) {
            RouteStep step = it.next();

            // steps already passed by the agent are dropped
            switch (step.compareProgress(info, newIndex)) {
                // Result 1 means newIndex is past this agent's end of the step. The conflict is
                // over, so the step is dropped from both agents. Steps ahead (-1) and steps
                // currently being passed (0) are kept.
                case 1 -> {
                    // remove from outgoing list
                    it.remove();
                    info.activeSteps.remove(step);

                    // remove from other agent lists as well
                    AgentInfo other = step.getOther(info);
                    other.routeSteps.remove(step);
                    other.activeSteps.remove(step);
                }
            }
        }
    }

    /**
     * Every movement of the route gets an entry, possibly an empty list. Insertion order follows
     * the route.
     */
    private Map<IMovement, List<AreaCrossing>> mapAreaCrossings(Agent agent, RouteData route) {
        // detect all areas along the route
        Map<IMovement, List<AreaCrossing>> res = new LinkedHashMap<>();
        for (IMovement movement : route) {
            res.put(movement, movementCrossings(agent, movement));
        }
        return res;
    }

    /**
     * Retrieves all restricted areas the agent intersects along the given movement
     *
     * @param agent
     *      the agent
     * @param movement
     *      the movement
     * @return
     *      list of the restricted area crossings
     */
    private List<AreaCrossing> movementCrossings(Agent agent, IMovement movement) {
        // ask for all of the restricted area intersections of the movement
        List<RestrictedAreaMovementIntersection> intersections = controller.getSettings().getMovementIntersections(movement);

        // create descriptions
        List<AreaCrossing> res = new ArrayList<>();
        for (RestrictedAreaMovementIntersection intersection : intersections) {
            // skip areas that do not apply to the agent
            if (!MarkupUtils.acceptsAgent(intersection.getRestrictedAreaData().getAreaNode(), agent)) {
                continue;
            }

            res.add(new AreaCrossing(movement, intersection));
        }

        // finish
        return res;
    }

    /**
     * Registers the agent on all paths along its route.
     *
     * @param info
     *      the agent's info
     * @param index
     *      the route index to start from
     */
    private void registerPathInfo(AgentInfo info, int index) {
        // collisions avoidance disabled
        if (info.isCollisionFree()) {
            return;
        }

        // register agent into all paths
        RouteData route = info.route;
        for (int i = index; i < route.size(); i++) {
            // ignoring non-path movements
            IMovement movement = route.getMovement(i);
            if (!isPathMovement(movement)) {
                continue;
            }

            // all different paths are packed in same map
            PathMovement pathMovement = (PathMovement) movement;
            Path path = (Path) pathMovement.getPath();
            // There is one PathInfo per path, created on first use. Passing the same path twice
            // adds two visits. A PathInfo stays in the map when its visits run out, and lookups
            // then just see no visits.
            pathInfos.computeIfAbsent(path, PathInfo::new)
                    .addVisit(info, i);
        }
    }

    /**
     * Registers the agent in all areas it enters along the given route,
     * starting at the given {@code startIndex} index.
     *
     * @param info
     *      the agent
     * @param isBack
     *      if the back route is to be considered
     * @param startIndex
     *      the movement of the route to start from
     */
    private void updateAreaCounts(AgentInfo info, boolean isBack, int startIndex) {
        // no back route exists
        RouteData route = isBack ? info.backRoute : info.route;
        if (route == null) {
            return;
        }

        // crossings of the chosen route
        Map<IMovement, List<AreaCrossing>> map = isBack ? info.backAreas : info.areas;

        // add all occupations
        for (int i = startIndex; i < route.size(); i++) {
            Collection<AreaCrossing> areas = map.get(route.getMovement(i));
            if (areas != null) {
                for (AreaCrossing crossing : areas) {
                    // we are only interested in areas where we enter
                    if (crossing.getType() != RestrictedAreaIntersectionType.ENTER) {
                        continue;
                    }

                    TransporterAreaNodeController p = controller.getSettings()
                            .getAreaNodeController(crossing.getAreaData().getAreaNode());

                    // update occupation
                    if (isBack) {
                        p.addPlannedBackEntry(info.agent);
                    } else {
                        p.addPlannedEntry(info.agent);
                    }
                }
            }
        }
    }

    /**
     * Unregisters the agent from all areas it enters along the given route,
     * from {@code startIndex} up to {@code endIndex}.
     *
     * @param info
     *      the agent
     * @param isBack
     *      if the back route is to be considered
     * @param startIndex
     *      the movement of the route to start from
     * @param endIndex
     *      the movement of the route to end to (exclusive)
     */
    private void updateAreaCounts(AgentInfo info, boolean isBack, int startIndex, int endIndex) {
        // no back route exists
        RouteData route = isBack ? info.backRoute : info.route;
        if (route == null) {
            return;
        }

        // crossings of the chosen route
        Map<IMovement, List<AreaCrossing>> map = isBack ? info.backAreas : info.areas;

        // release all occupations
        for (int i = startIndex; i < endIndex; i++) {
            Collection<AreaCrossing> areas = map.get(route.getMovement(i));
            if (areas != null) {
                updateAreaCountsFor(info, isBack, areas);
            }
        }
    }

    /**
     * Unregisters the agent from all entered areas of the collection.
     *
     * @param info
     *      the agent
     * @param isBack
     *      if the back route info is to be processed
     * @param areas
     *      the set of areas
     */
    private void updateAreaCountsFor(AgentInfo info, boolean isBack, Collection<AreaCrossing> areas) {
        // This uses the same ENTER filter as registration, so each removal matches an earlier
        // addition.
        for (AreaCrossing crossing : areas) {
            // we are only interested in areas where we enter
            if (crossing.getType() != RestrictedAreaIntersectionType.ENTER) {
                continue;
            }

            TransporterAreaNodeController p = controller.getSettings()
                    .getAreaNodeController(crossing.getAreaData().getAreaNode());

            // update occupation
            if (isBack) {
                p.removePlannedBackEntry(info.agent);
            } else {
                p.removePlannedEntry(info.agent);
            }
        }
    }

    /**
     * Signals all areas at the agent's current position, that the agent is ready to enter them.
     *
     * @param info
     *      current transporter's info
     */
    private void markReadyToEnter(AgentInfo info) {
        // all regions that are predefined for the agent will be skipped
        AgentRestrictedAreaExtension extension = AgentRestrictedAreaExtension.getExtension(info.agent);
        // Without an extension no area is preset, so every area found at the position is notified.
        Collection<AreaNode> preset = extension == null ? Collections.emptyList() : extension.getPresetAreas();

        // areas at the agent's position
        Iterator<RestrictedAreaData> it = controller.getSettings()
                .getLevelData(info.agent.getLevel())
                .getRestrictedAreaIndex()
                .findAreasAt(info.agent.getPosition(), info.agent);
        while (it.hasNext()) {
            RestrictedAreaData areaData = it.next();

            // skipping predefined areas
            AreaNode node = areaData.getAreaNode();
            if (preset.contains(node)) {
                continue;
            }

            // initiate the started callback
            node.notifyReadyToEnter(info.agent);
        }
    }

    /**
     * Remove current "ready to enter" predicates
     *  @param info
     *      agent's info
     */
    private void cancelReadyToEnter(AgentInfo info) {
        // the agent has no restricted area extension
        AgentRestrictedAreaExtension extension = AgentRestrictedAreaExtension.getExtension(info.agent);
        if (extension == null) {
            return;
        }

        // signal that agent is not ready to enter any region anymore
        extension.cancelReadyToEnter();
    }

    /**
     * Unregisters the agent from all paths that are "passed" by the transporter,
     * during the route progress update.
     *
     * @param info
     *     agents current info
     * @param route
     *      the route to unregister
     * @param prevIndex
     *      the index before the movement
     * @param currentIndex
     *      the index after the movement (exclusive)
     */
    private void unregisterPathInfo(AgentInfo info, RouteData route, int prevIndex, int currentIndex) {
        // agent is not registered on paths
        if (info.collisionFree) {
            // Collision-free agents were never added to path visits.
            return;
        }

        // iterate over all movement
        for (int i = prevIndex; i < currentIndex; i++) {
            IMovement m = route.getMovement(i);
            unregisterMovement(info, m);
        }
    }

    /**
     * Unregister the agent from the path of the given movement.
     *
     * @param info
     *      agent's info
     * @param movement
     *      movements
     */
    private void unregisterMovement(AgentInfo info, IMovement movement) {
        // ignoring non-path movements
        if (!isPathMovement(movement)) {
            return;
        }

        PathMovement m = (PathMovement) movement;

        // removeVisit matches the movement by identity, so other visits of the same path on this
        // route survive.
        PathInfo pathInfo = pathInfos.get(m.getPath());
        if (pathInfo != null) {
            pathInfo.removeVisit(info, m);
        }
    }

    /**
     * Checks if the movement represents a movement along a {@link Path}.
     * This is little more then {@code instanceof} as it will also check
     * that the path is the network element of the movement.
     *
     * @param movement
     *      movement to check
     * @return
     *      if movement represents a path movement
     */
    boolean isPathMovement(IMovement movement) {
        if (movement instanceof PathMovement m) {
            // A PathMovement whose path is not a Path, or is not the movement's network element,
            // is treated as a non-path movement throughout this class.
            return m.getPath() instanceof Path && m.getPath() == m.getNetworkElement();
        }
        return false;
    }

    /**
     * Descriptor object, that represents agent's area crossing over {@link IMovement movements}
     * along the agent route.
     * Additionally, each of this object tracks an offset of the intersection
     * along the movement, and if intersection is entering or exiting the area.
     * For path-based movements this reflects the path's direction.
     */
    class AreaCrossing implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient IMovement movement;

        @MireMexCustomSerialization
        private final transient RestrictedAreaMovementIntersection intersection;

        /**
         * Instantiates new descriptor with given participating movement, and the
         * intersection with some area.
         *
         * @param movement
         *      the movement
         * @param intersection
         *      intersection to the area
         */
        AreaCrossing(IMovement movement, RestrictedAreaMovementIntersection intersection) {
            this.movement = movement;
            this.intersection = intersection;
        }

        /**
         * Retrieves the movement descripted within this interaction.
         * @return
         *      movement assigned to this interactions
         */
        public IMovement getMovement() {
            return movement;
        }

        /**
         * Retrieves the offset of the intersection along the descripted movement.
         * If movement is path-based, the direction of the movement will be used
         * to identify the result.
         *
         * @param unit
         *      units of the result
         * @return
         *      offset of the intersection relative to the start of the movement.
         */
        public double getOffset(LengthUnits unit) {
            // we need to alter the offsets based on the direction
            if (movement instanceof PathMovement m) {
                if (m.getDirection() == PathMovementDirection.BACKWARD) {
                    // Both branches give the distance from the start of the movement. Backward
                    // with source offset 30 and intersection at 12 gives 30 - 12 = 18. Forward
                    // with source offset 5 and intersection at 12 gives 12 - 5 = 7.
                    return m.getSourceOffset(unit) - intersection.getOffset(unit);
                } else {
                    return intersection.getOffset(unit) - m.getSourceOffset(unit);
                }

                // the plain offsets are always considered source-relative
            } else if (movement instanceof PlainMovement) {
                // A plain movement's intersection offset is already measured from the movement
                // start.
                return intersection.getOffset(unit);

                // throw exception
            } else {
                throw new TransporterFleet.FleetException("Unsupported movement type of the mevement %s", movement);
            }
        }

        /**
         * Retrieves the {@link RestrictedAreaData restricted area data} descripted by this intersection.
         *
         * @return
         *      the restricted area of the intersection
         */
        public RestrictedAreaData getAreaData() {
            return intersection.getRestrictedAreaData();
        }

        /**
         * Retrieves the type of the crossing intersection, if agent ENTERs or EXITs target area
         * at this offset, accordingly to the movement's direction.
         *
         * @return
         *      the crossing type accordingly to the movement's direction.
         */
        public RestrictedAreaIntersectionType getType() {
            // we need to alter the type based on the direction
            if (movement instanceof PathMovement m) {
                // Traversing backward flips the stored type, so an area entered in the path
                // direction is exited when driving against it.
                return intersection.getType(m.getDirection() == PathMovementDirection.BACKWARD);

                // the plain movements are always considered source-relative
            } else if (movement instanceof PlainMovement) {
                return intersection.getType();

                // throw exception
            } else {
                throw new TransporterFleet.FleetException("Unsupported movement type of the mevement %s", movement);
            }
        }
    }

    /**
     * Descriptor for the path movement, where the agent
     * visits the given path.
     *
     * Note: the index of the movement is stored instead of the reference,
     * the movement is obtained from the agent's current route.
     */
    class PathVisit implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient AgentInfo info;

        private final int stepIndex;

        private final PathMovementDirection direction;

        /**
         * Creates new path interaction descriptor for the given
         * agent and the step index.
         *
         * @param info
         *     the agent info
         * @param stepIndex
         *     the step index of the route
         */
        PathVisit(AgentInfo info, int stepIndex) {
            this.info = info;
            this.stepIndex = stepIndex;
            // The direction is taken once at creation. The route is final, so stepIndex keeps
            // pointing at the same movement.
            this.direction = getMovement().getDirection();
        }

        /**
         * Retrieves current info object of the agent.
         *
         * @return
         *      the agent's info object
         */
        AgentInfo getInfo() {
            return info;
        }

        /**
         * Retrieves current concerned movement of the agent info
         *
         * @return
         *      current movement
         */
        PathMovement getMovement() {
            // The cast holds because visits are added only for indices that pass isPathMovement.
            return (PathMovement) info.route.getMovement(stepIndex);
        }
    }

    /**
     * Describes all transporters that are active along given path.
     *
     */
    class PathInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private Path path;

        private final List<PathVisit> visits = new LinkedList<>();

        /**
         * Creates new information object for the given path.
         *
         * @param path
         *      the path the describe
         */
        PathInfo(Path path) {
            this.path = path;
        }

        /**
         * Retrieves the path owner of the info.
         *
         * @return
         *      the path of the info the describes.
         */
        Path getPath() {
            return path;
        }

        /**
         * Retrieves of all active interactions along given
         * path. The same path may be contained in the list more
         * then a single time if it is used by multiple transporters
         * or passed several times by a transporter.
         *
         * @return
         *      the list of active interactions
         */
        List<PathVisit> getVisits() { return visits; }

        /**
         * Add new visit into current path.
         *
         * @param info
         *      info of the agent
         * @param i
         *      route index of the visit (must be agent's path movement)
         */
        private void addVisit(AgentInfo info, int i) {
            PathVisit visit = new PathVisit(info, i);
            visits.add(visit);
        }

        /**
         * Removes all visits that reference agent and the movement
         *
         * @param info
         *      info of the agent
         * @param movement
         *     the movement
         */
        private void removeVisit(AgentInfo info, PathMovement movement) {
            // This removes every visit of this agent made with this exact movement object.
            visits.removeIf(e -> e.info == info && e.getMovement() == movement);
        }
    }

    /**
     * Articulates of the geometrical intersections two transporters both have with same paths.
     *
     * Each of this step has information, for which part of the both transporters routes the
     * conflict exists. The {@link RouteStep step} itself declares only
     * the indices and path objects, not the movements themselves.
     */
    static class RouteStep implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient List<Path> paths = new ArrayList<>();

        @MireMexCustomSerialization
        private final transient AgentInfo first;

        /**
         * First's range grows forward from firstFrom to firstTo. Second's range is fixed at
         * secondTo and grows backward through secondFrom. Both bounds are inclusive.
         */
        private final int firstFrom;

        private int firstTo;

        @MireMexCustomSerialization
        private final transient AgentInfo second;

        private int secondFrom;

        private final int secondTo;

        /**
         * Creates new step with given transporters.
         *
         * @param first
         *     first transporter
         * @param firstFrom
         *     the route index where first transporter enters the step
         * @param second
         *     second transporter
         * @param secondTo
         *     the route index where second transporter leaves the step
         */
        private RouteStep(AgentInfo first, int firstFrom, AgentInfo second, int secondTo) {
            // firstTo and secondFrom stay 0 until addPath runs. registerCollisions always calls
            // addPath right after construction.
            this.first = first;
            this.second = second;
            this.firstFrom = firstFrom;
            this.secondTo = secondTo;
        }

        /**
         * Retrieves the last path currently known to be part of this route
         *
         * @return
         *      the last path
         */
        private Path getLastPath() {
            // This throws on a step with no paths. It is only called on steps that already got one
            // from addPath.
            return paths.get(paths.size() - 1);
        }

        /**
         * Adds a new path into the step.
         * This signals that two transporters have
         * further reciprocal move along {@code path}.
         *
         * @param path
         *     the same path
         * @param firstTo
         *     route index of the first transporter
         * @param secondFrom
         *     route index of the second transporter
         */
        private void addPath(Path path, int firstTo, int secondFrom) {
            paths.add(path);
            this.secondFrom = secondFrom;
            this.firstTo = firstTo;
        }

        /**
         * Retrieves the other transporter in this collision.
         * If transporter is currently not involved in the
         * given collision {@code null} value is returned.
         *
         * @param info
         *      agent info
         * @return
         *      the other agent, {@code null} if agent is not participating
         */
        AgentInfo getOther(AgentInfo info) {
            if (info == first) {
                return second;
            } else if (info == second) {
                return first;
            } else {
                return null;
            }
        }

        /**
         * Check if the agent is currently inside of this route-step
         *
         * @param info
         *      relative info
         * @return
         *      {@code true}, if the transporter currently is along the step
         */
        boolean isCurrentlyInside(AgentInfo info) {
            return isInside(info, info.currentIndex);
        }

        /**
         * Check if the other agent is currently inside of this route-step
         *
         * @param info
         *      relative info
         * @return
         *      {@code true}, if other transporter currently is along the step
         */
        boolean isOtherInside(AgentInfo info) {
            // The argument must be a participant. Otherwise getOther gives null and reading its
            // index fails.
            return isCurrentlyInside(getOther(info));
        }

        /**
         * Check if the given agent is inside this step, at location of the {@code index}.
         *
         * @param info
         *      agent to check
         * @param index
         *      the route index
         *
         * @return
         *      {@code true} if it is inside
         */
        boolean isInside(AgentInfo info, int index) {
            if (info == first) {
                // Both bounds are inclusive, so first 3..4 contains indices 3 and 4 only.
                return index >= firstFrom && index <= firstTo;
            } else if (info == second) {
                return index >= secondFrom && index <= secondTo;
            } else {
                return false;
            }
        }

        /**
         * Checks if agent is involved in current intersection.
         *
         * @param info1
         *      agent to check
         * @return
         *      {@code true} if transporter is part of the collision
         */
        boolean involves(AgentInfo info1) {
            return info1 == first || info1 == second;
        }

        /**
         * Checks the progress of the given transporter along current route querying current location
         * based on the index.
         *
         * @param info
         *      the agent to check
         * @param index
         *      the current route index of the agent
         *
         * @return
         *      {@code 0} if transporter is currently IN region of the step,
         *      {@code -1} if transporter is BEFORE current step.
         *      {@code 1} if transporter is AFTER current step.
         */
        int compareProgress(AgentInfo info, int index) {
            if (info == first) {
                if (index < firstFrom) {
                    return -1;
                } else if (index > firstTo) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (info == second) {
                if (index < secondFrom) {
                    return -1;
                } else if (index > secondTo) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                // Unlike isInside, which returns false for a non-participant, asking about one
                // here is an error.
                throw new TransporterFleet.FleetException(
                        "Internal error in collision avoidance algorithm with transporter %s", info.agent);
            }
        }
    }

    /**
     * This holds the progress of one agent along its assigned route. It also keeps the steps it
     * shares with others: routeSteps are all of them, and activeSteps are those containing
     * pathIndex.
     */
    class AgentInfo implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        private final transient Agent agent;

        @MireMexCustomSerialization
        private final transient RouteData route;

        @MireMexCustomSerialization
        private final transient Map<IMovement, List<AreaCrossing>> areas;

        @MireMexCustomSerialization
        private final transient RouteData backRoute;

        @MireMexCustomSerialization
        private final transient Map<IMovement, List<AreaCrossing>> backAreas;

        private final List<RouteStep> routeSteps = new LinkedList<>();

        private final List<RouteStep> activeSteps = new LinkedList<>();

        private boolean collisionFree;

        private int currentIndex;

        private int pathIndex;

        /**
         * Creates new info with given agent and the route.
         *
         * @param agent
         *      the agent
         * @param route
         *      the agent's route
         * @param index
         *      the agent's start location
         * @param backRoute
         *      an optional back route
         */
        AgentInfo(Agent agent, RouteData route, int index, RouteData backRoute) {
            this.agent = agent;
            this.route = route;
            // Crossings are mapped for the whole route, including movements before the start
            // index.
            areas = mapAreaCrossings(agent, route);
            this.backRoute = backRoute;
            backAreas = backRoute == null ? null : mapAreaCrossings(agent, backRoute);
            // routeSteps is still empty here, so activeSteps stays empty. The field pathIndex
            // starts at 0, and findNextPathIndex never returns 0, so this first call always
            // recomputes.
            setCurrentIndex(index);
            initCollisionFree();
        }

        /**
         * Initiates the flag of the route being collision free:
         *  1) checking if collision avoidance is disabled
         *  2) checking the route for a bidirectional path.
         */
        private void initCollisionFree() {
            // collisions are disabled at all
            if (!controller.getSettings().getParameters().avoidCollisions) {
                this.collisionFree = true;
                return;
            }

            // search for bidirectional path
            for (IMovement movement : route.getMovements()) {
                if (isPathMovement(movement)) {
                    // we have found a bidirectional path into the route
                    // that we will consider as possibly intersecting
                    if (((PathMovement) movement).getPath().isBidirectional()) {
                        collisionFree = false;
                        return;
                    }
                }
            }

            // otherwise route can be flagged as collision free
            this.collisionFree = true;
        }

        /**
         * Retrieves that flag that the route of the transporter is collision free
         * and this way the info will not be analyzed for existing collisions.
         *
         * @return
         *         is the route of the transporter can be considered collision free?
         */
        boolean isCollisionFree() {
            return collisionFree;
        }

        /**
         * Retrieves the assigned transporter.
         *
         * @return
         *      the transporter agent
         */
        Agent getAgent() {
            return agent;
        }

        /**
         * Retrieves current restricted areas info of the transporter.
         * This is a mapping from any movement of the route onto
         * a list of the descriptions of the crossing areas.
         *
         * @return
         *      movement area map
         */
        Map<IMovement, List<AreaCrossing>> getMovementAreas() { return Collections.unmodifiableMap(areas); }

        /**
         * Retrieves the current route of the transporter.
         *
         * @return
         *      current route
         */
        RouteData getRoute() {
            return route;
        }

        /**
         * Retrieves the route index of the next path movement
         * after the current index, or {@code -1} if there is none.
         *
         * @return
         *      the path index
         */
        int getPathIndex() {
            // This index is always strictly greater than currentIndex. While the agent is on a
            // path movement, it points at the next path, not the current one.
            return pathIndex;
        }

        /**
         * Retrieves the next path movement of the transporter.
         *
         * @return
         *      next path movement, or {@code null}
         */
        PathMovement getCurrentPathMovement() {
            return hasPathIndex() ? (PathMovement) route.getMovement(pathIndex) : null;
        }

        /**
         * Checks if the current transporter has a path
         * movement ahead in its route.
         *
         * @return
         *      if transporter will ever have a next path.
         */
        boolean hasPathIndex() {
            return pathIndex != -1;
        }

        /**
         * Retrieves current movement of the transporter, or null if the transporter
         * is currently out of the route.
         *
         * @return
         *      current movement
         */
        IMovement getCurrentMovement() {
            // currentIndex equal to route size means the route is finished.
            return currentIndex < route.size() ? route.getMovement(currentIndex) : null;
        }

        /**
         * Retrieves current route-index of the transporter.
         *
         * @return
         *      current index
         */
        int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * Retrieves the upcoming movement of the transporter or {@code null}
         * if no future movement is possible
         *
         * @return
         *      the next movement
         */
        IMovement getNextMovement() {
            // The last movement has no successor.
            return currentIndex < route.size() - 1 ? route.getMovement(currentIndex + 1) : null;
        }

        /**
         * Updates current location along the route of current transporter.
         *
         * @param currentIndex
         *      index of the current route
         */
        private void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;

            // search for path
            int prevPathIndex = pathIndex;
            this.pathIndex = findNextPathIndex();

            // recollect the steps active at the new path index
            if (prevPathIndex != pathIndex) {
                // Membership of activeSteps depends only on pathIndex, so the list is rebuilt only
                // when pathIndex changes.
                activeSteps.clear();
                routeSteps.stream()
                        .filter(p -> p.isInside(this, pathIndex))
                        .forEach(activeSteps::add);
            }
        }

        /**
         * Search for any future occurrence of the path movement along the transporter's route.
         *
         * @return
         *      next path index, or {@code -1}.
         */
        private int findNextPathIndex() {
            // The search starts after the current movement, so the result is never currentIndex or
            // 0.
            for (int i = currentIndex + 1; i < route.size(); i++) {
                IMovement movement = route.getMovement(i);
                if (isPathMovement(movement)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Retrieves reference to the current movement's restricted area crossings.
         *
         * @return
         *      current restricted area crossings info for current movement.
         */
        private List<AreaCrossing> getCurrentAreaCrossingsIndex() {
            IMovement movement = getCurrentMovement();
            List<AreaCrossing> res = movement == null
                    || areas == null
                    ? null : areas.get(movement);
            // Never returns null, so callers can iterate the result directly.
            return res == null ? Collections.emptyList() : res;
        }

        /**
         * Retrieves all active steps where the other transporter is currently inside.
         *
         * @return
         *      filtered step list
         */
        List<RouteStep> getActiveStepsInside() {
            // With no path ahead, no step can be active.
            if (pathIndex == -1) {
                return Collections.emptyList();
            }
            return activeSteps.stream()
                    .filter(p -> p.isOtherInside(this))
                    .collect(Collectors.toList());
        }

        /**
         * Checks if the transporter have any pending conflict with the given
         * agent.
         *
         * @param info
         *      to check
         *
         * @return
         *      if current transporter have conflict at his current locations
         */
        boolean hasConflict(AgentInfo info) {
            // A conflict counts only when the other agent is currently inside a step that is
            // active for this agent.
            if (pathIndex == -1) {
                return false;
            }
            return activeSteps.stream()
                    .filter(p -> p.isOtherInside(this))
                    .anyMatch(p -> p.involves(info));
        }

        /**
         * Search the first available conflict between the transporter and the given one.
         *
         * @param info
         *      to check
         *
         * @return
         *      the first conflict step, or null if there is no conflict with the agent
         */
        RouteStep findConflict(AgentInfo info) {
            if (pathIndex == -1) {
                return null;
            }
            // Unlike hasConflict, this does not require the other agent to be inside the step. On
            // this sequential stream, findAny returns the first matching active step.
            return activeSteps.stream()
                    .filter(p -> p.involves(info))
                    .findAny()
                    .orElse(null);
        }

        /**
         * Adds new step into the agent info.
         *
         * @param step
         *      the route step
         */
        void addStep(RouteStep step) {
            routeSteps.add(step);
            // This keeps the rule from setCurrentIndex for steps added after the index was set.
            if (pathIndex != -1 && step.isInside(this, pathIndex)) {
                activeSteps.add(step);
            }
        }
    }

}
