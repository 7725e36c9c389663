/*
 * Provides a control block that plans routes for transporter agents over a node and path network,
 * passes on their entering and leaving of nodes and paths, and holds three navigation flags and a
 * collision counter. A route request goes from createRouteRequest to findPath. findPath takes a
 * shortest, fastest or custom policy from the fleet when the fleet has custom routing enabled, and
 * otherwise from this block's overridable hooks. It then calls findRoute, which checks and snaps
 * the endpoints, builds avoid filters and asks a route finder from the settings. findRoute also
 * adjusts routes for tugger trains whose length can overlap paths the train already occupies.
 * Changing a flag through its setter reports an error; build registers the block with the
 * settings, either when called directly or at startup when the settings request it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.finders.NetworkPathFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * T is the transporter agent type that the callbacks receive; the notify methods cast serviced
 * entities to T without a check.
 */
@SuppressWarnings("WeakerAccess")
public class TransporterControl<T extends Agent> extends MHLBlock_xjal {

   /**
    * Defaults to true; it is set by setParametersToDefaultValues, the boolean constructor or
    * setParameter, and a setter call that changes it reports an error.
    */
   public boolean automaticNavigation;

   /**
    * Defaults to true; like the other flags, it cannot be changed through its setter without an
    * error being reported.
    */
   public boolean avoidCollisions;

   /**
    * Defaults to true; it has the same setter restriction as the other two flags.
    */
   public boolean resolveCollisions;

   @MireMexInternalCodegenAPI
   protected static final int _STATECHART_COUNT_xjal = 0;

   /**
    * View area at the origin, 1000 by 600, which getViewAreas registers under the key
    * "_origin_VA".
    */
   public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0D, 0D, 1000D, 600D);

   @MireMexInternalCodegenAPI
   protected static final int _iconBackground = 2;
   @MireMexInternalCodegenAPI
   protected static final int _iconPolyline = 3;
   @MireMexInternalCodegenAPI
   protected static final int _iconOval = 4;
   @MireMexInternalCodegenAPI
   protected static final int _oval1 = 5;
   @MireMexInternalCodegenAPI
   protected static final int _arc2 = 6;
   @MireMexInternalCodegenAPI
   protected static final int _arc3 = 7;
   @MireMexInternalCodegenAPI
   protected static final int _iconMnemonic = 8;
   /**
    * One past the highest shape id declared above, which is 8.
    */
   @MireMexInternalCodegenAPI
   protected static final int _SHAPE_NEXT_ID_xjal = 9;

   protected ShapePolyLine iconBackground;
   protected ShapePolyLine iconPolyline;
   protected ShapeOval iconOval;
   protected ShapeOval oval1;
   protected ShapeArc arc2;
   protected ShapeArc arc3;
   protected ShapeGroup iconMnemonic;

   /**
    * Reset to zero by doCreate and setupPlainVariables_xjal, raised only by currentTime and read
    * by getCollisions.
    */
   private int collisions;

   /**
    * Replaced with a fresh level each time resetPlainVariables runs.
    */
   protected Level level1;


   @MireMexInternalCodegenAPI
   public boolean _automaticNavigation_DefaultValue_xjal() {
      return true;
   }

   /**
    * Returns early when the value is unchanged, so the change hook and onChange run only on a real
    * change. The hook then reports that the parameter cannot be changed dynamically.
    */
   public void set_automaticNavigation(boolean value) {
      if(value==this.automaticNavigation) return;
      boolean oldValue = this.automaticNavigation;
      this.automaticNavigation = value;
      this.onChange_automaticNavigation_xjal(oldValue);
      onChange();
   }

   /**
    * Passes the current value as the old-value argument; the hook does not read it and reports the
    * error in either case.
    */
   protected void onChange_automaticNavigation() {
      this.onChange_automaticNavigation_xjal(this.automaticNavigation);
   }

   @MireMexInternalCodegenAPI
   protected void onChange_automaticNavigation_xjal(boolean oldValue) {
      // The message is formatted with the parameter name, so the error names the flag that was
      // touched.
      this.error(CraneErrorMessage.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("automaticNavigation"));
   }


   @MireMexInternalCodegenAPI
   public boolean _avoidCollisions_DefaultValue_xjal() {
      return true;
   }

   /**
    * Uses the same early return and hook order as set_automaticNavigation, so a real change
    * reports an error.
    */
   public void set_avoidCollisions(boolean value) {
      if(value==this.avoidCollisions) return;
      boolean oldValue = this.avoidCollisions;
      this.avoidCollisions = value;
      this.onChange_avoidCollisions_xjal(oldValue);
      onChange();
   }

   protected void onChange_avoidCollisions() {
      this.onChange_avoidCollisions_xjal(this.avoidCollisions);
   }

   @MireMexInternalCodegenAPI
   protected void onChange_avoidCollisions_xjal(boolean oldValue) {
      // The message is formatted with "avoidCollisions" as the parameter name.
      this.error(CraneErrorMessage.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("avoidCollisions"));
   }


   /**
    * customize whether transporter entities can enter node
    */
   public boolean canEnterNode(T block, Agent servicedEntity, Node node) {
      // By default every node may be entered; an override can return false to refuse entry for a
      // given transporter and serviced entity.
      return true;
   }


   /**
    * customize whether transporter entities can enter path
    */
   public boolean canEnterPath(T block, Agent servicedEntity, Path path) {
      // By default every path may be entered.
      return true;
   }


   @MireMexInternalCodegenAPI
   public boolean _resolveCollisions_DefaultValue_xjal() {
      return true;
   }

   /**
    * Uses the same pattern as the other setters: nothing happens when the value is unchanged, and
    * the change hook reports an error otherwise.
    */
   public void set_resolveCollisions(boolean value) {
      if(value==this.resolveCollisions) return;
      boolean oldValue = this.resolveCollisions;
      this.resolveCollisions = value;
      this.onChange_resolveCollisions_xjal(oldValue);
      onChange();
   }

   protected void onChange_resolveCollisions() {
      this.onChange_resolveCollisions_xjal(this.resolveCollisions);
   }

   @MireMexInternalCodegenAPI
   protected void onChange_resolveCollisions_xjal(boolean oldValue) {
      // The message is formatted with "resolveCollisions" as the parameter name.
      this.error(CraneErrorMessage.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.format("resolveCollisions"));
   }

   @MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
   public double collisionDetectionTimeout(Agent agent) {
      return 10;
   }

   public final double collisionDetectionTimeout(Agent agent, TimeUnits unit) {
      // Converts the seconds value into the requested unit; for example, the default 10 s becomes
      // about 0.167 when minutes are requested.
      return SECOND.convertTo(collisionDetectionTimeout(agent), unit);
   }

   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsForCodeOf_collisionDetectionTimeout() {
      return SECOND;
   }

   @MireMexInternalCodegenAPI
   public TimeUnits getUnitsOf_collisionDetectionTimeout() {
      return SECOND;
   }


   /**
    * specify routing policy.
    */
   public RoutingPolicy routingPolicy(T block, Agent servicedEntity, ILocation location, ILocation destination) {
      // Read by findPath only when the fleet does not use custom routing; SHORTEST makes findPath
      // use the settings' shortest path finder.
      return RoutingPolicy.SHORTEST;
   }


   /**
    * custom routing logic. agent may specify custom nodes, paths and includes.
    */
   public RouteData route(T block, Agent servicedEntity, ILocation location, ILocation destination, Node[] nodes, Path[] paths, Path[] includes) {
      // Called only for the CUSTOM policy. Because the default delegates to findShortestPath, a
      // CUSTOM policy without an override routes the same way as SHORTEST.
      return findShortestPath(block, servicedEntity, location, destination, nodes, paths, includes);
   }


   /**
    * customize paths to avoid
    */
   public Path[] pathsToAvoid(T block, Agent servicedEntity) {
      // An empty array makes findRoute build no path filter, so no path is excluded.
      return new Path[]{};
   }


   /**
    * customize nodes to avoid
    */
   public Node[] nodesToAvoid(T block, Agent servicedEntity) {
      // An empty array makes findRoute build no node filter.
      return new Node[]{};
   }


   /**
    * paths to include
    */
   public Path[] pathsToInclude(T block, Agent servicedEntity) {
      // The result is passed to the route finder unchanged as its includes argument.
      return new Path[]{};
   }


   /**
    * called whenever transporter entity enters path
    */
   public void onEnterPath(T block, Path path) {}


   /**
    * called whenever transporter entity exits path
    */
   public void onExitPath(T block, Path path) {}


   /**
    * called whenever transporter entity enters node
    */
   public void onEnterNode(T block, Node node) {}


   /**
    * called whenever transporter entity exits node
    */
   public void onExitNode(T block, Node node) {}


   /**
    * called whenever transporter entities collide
    */
   public void onCollision(T block, T otherBlock, IRouteLocation location, double distance) {}


   @Override
   public void setParametersToDefaultValues() {
      // The superclass defaults are applied first, then all three flags are reset to true from
      // their default hooks.
      super.setParametersToDefaultValues();
      automaticNavigation = _automaticNavigation_DefaultValue_xjal();
      avoidCollisions = _avoidCollisions_DefaultValue_xjal();
      resolveCollisions = _resolveCollisions_DefaultValue_xjal();
   }

   @Override
   public boolean setParameter(String paramName, Object paramValue, boolean setAsDefaultValue) {
      // With setAsDefaultValue the value goes through the setter, so a change reports an error.
      // Otherwise the field is assigned directly and no change hook runs. The Boolean cast fails
      // on a value of another type.
      switch (paramName) {
         case "automaticNavigation":
            if (setAsDefaultValue) set_automaticNavigation((Boolean) paramValue);
            else this.automaticNavigation = (Boolean) paramValue;
            return true;
         case "avoidCollisions":
            if (setAsDefaultValue) set_avoidCollisions((Boolean) paramValue);
            else this.avoidCollisions = (Boolean) paramValue;
            return true;
         case "resolveCollisions":
            if (setAsDefaultValue) set_resolveCollisions((Boolean) paramValue);
            else this.resolveCollisions = (Boolean) paramValue;
            return true;
      }
      // Names not handled here are passed to the superclass.
      return super.setParameter(paramName, paramValue, setAsDefaultValue);
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> T getParameter(String paramName) {
      // Boxes the current flag value; any other name is answered by the superclass.
      switch (paramName) {
         case "automaticNavigation":
            return (T) Boolean.valueOf(this.automaticNavigation);
         case "avoidCollisions":
            return (T) Boolean.valueOf(this.avoidCollisions);
         case "resolveCollisions":
            return (T) Boolean.valueOf(this.resolveCollisions);
      }
      return super.getParameter(paramName);
   }


   /**
    * Cached array of parameter names.
    *
    * @see #getParameterNames()
    */
   @MireMexInternalCodegenAPI
   private static String[] parameterNamesCache;


   /**
    * Returns array of parameter names.
    *
    * @return array of parameter names.
    */
   @Override
   public String[] getParameterNames() {
      // Reads the cache into a local once, builds the list only when the cache is empty, and
      // returns the same array on later calls.
      String[] cache = parameterNamesCache;
      if (cache == null) {
        // Superclass names come first and the three flags are appended in declaration order.
        List<String> l = new ArrayList<>(Arrays.asList(super.getParameterNames()));
        l.add("automaticNavigation");
        l.add("avoidCollisions");
        l.add("resolveCollisions");
         cache = l.toArray(new String[l.size()]);
         parameterNamesCache = cache;
      }
      return cache;
   }


   /**
    * Built once per class when the class loads, then returned by getElementDesciptors for every
    * instance.
    */
   @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors10 = createElementDescriptors(TransporterControl.class);

   @Override
   @MireMexInternalCodegenAPI
   public Map<String, IElementDescriptor> getElementDesciptors() {
      return elementDescriptors10;
   }


   /**
    * finds the shortest path from source to target.
    */
   public RouteData findShortestPath(ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid) {
      // Chains to the five-argument form with no includes, which in turn calls the block-aware
      // form with a null block and serviced entity.
      return findShortestPath(source, target, nodesToAvoid, pathsToAvoid, null);
   }


   /**
    * Chooses the avoid and include lists from the fleet when it uses custom routing, and from this
    * block's hooks otherwise. It then plans the route twice through findPath.
    */
   NavigationRoute createRouteRequest(T block, ILocation source, ILocation target) {
      TransporterExtension transporterExtension = TransporterExtension.ext(block);
      TransporterFleet fleet = transporterExtension.getFleet();
      boolean customRoutingType = fleet.customRouting;

      Agent servicedEntity = transporterExtension.getServicedEntity();
      Node[] nodesToAvoid = customRoutingType ? fleet.nodesToAvoid(block, servicedEntity) : this.nodesToAvoid(block, servicedEntity);
      Path[] pathsToAvoid = customRoutingType ? fleet.pathsToAvoid(block, servicedEntity) : this.pathsToAvoid(block, servicedEntity);
      Path[] pathsToInclude = customRoutingType ? fleet.pathsToInclude(block, servicedEntity) : this.pathsToInclude(block, servicedEntity);

      // The first search passes the block to the route finder. If it finds no route, the method
      // returns null before the second search runs.
      RouteData routeData = findPath(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, false);
      if (routeData == null)
         return null;

      // The second search has excludeAgent set, so findRoute passes a null block to the finder.
      // Its result may be null and is stored as it is.
      RouteData routeDataIgnoredExcludedAgent = findPath(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, true);

      // Keeps the tugger-specific route type when the finder produced one; in either case the
      // request holds a newly constructed route object next to the second search's result.
      return routeData instanceof TuggerRouteData ?
            new NavigationRoute(source, target, new TuggerRouteData((TuggerRouteData) routeData), routeDataIgnoredExcludedAgent) :
            new NavigationRoute(source, target, new RouteData(routeData), routeDataIgnoredExcludedAgent);
   }

   @Override
   void build() {
      // Registers this control with the settings after the superclass build, so the settings can
      // reach it afterwards.
      super.build();
      getSettings().registerTransporterControl(this);
   }

   public int getCollisions(){
      return collisions;
   }

   void currentTime(){
      // Each call adds one to the counter returned by getCollisions.
      collisions++;
   }

   /**
    * finds the shortest path from source to target.
    */
   public RouteData findShortestPath(ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      // A null block and serviced entity make findRoute skip the turning and tugger handling and
      // plain routing is used.
      return findShortestPath(null, null, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude);
   }

   /**
    * The path descriptor is updated first, then the fleet's hook runs, then this block's own hook;
    * the same order applies to all four notify methods.
    */
   void notifyEnterPath(Agent servicedEntity, Path path) {
      ((PathDescriptor) path.getMaterialLibraryDescriptor()).onAgentEnter(servicedEntity);
      TransporterExtension.ext(servicedEntity).getFleet().onEnterPath(servicedEntity, path);
      onEnterPath((T) servicedEntity, path);
   }

   void notifyExitPath(Agent servicedEntity, Path path) {
      ((PathDescriptor) path.getMaterialLibraryDescriptor()).onAgentExit(servicedEntity);
      TransporterExtension.ext(servicedEntity).getFleet().onExitPath(servicedEntity, path);
      onExitPath((T) servicedEntity, path);
   }

   /**
    * Same order as notifyEnterPath, using the node descriptor.
    */
   void notifyEnterNode(Agent servicedEntity, Node node) {
      ((NodeDescriptor) node.getMaterialLibraryDescriptor()).onAgentEnter(servicedEntity);
      TransporterExtension.ext(servicedEntity).getFleet().onEnterNode(servicedEntity, node);
      onEnterNode((T) servicedEntity, node);
   }

   void notifyExitNode(Agent servicedEntity, Node node) {
      ((NodeDescriptor) node.getMaterialLibraryDescriptor()).onAgentExit(servicedEntity);
      TransporterExtension.ext(servicedEntity).getFleet().onExitNode(servicedEntity, node);
      onExitNode((T) servicedEntity, node);
   }


   /*
    * Collision avoidance
    */
   private LinkedHashSet<Node> collisionExemptNodes = new LinkedHashSet<>();

   /**
    * Replaces the previous exempt set rather than adding to it; the linked set drops duplicates
    * and keeps insertion order.
    */
   public void disableCollisionAvoidanceInNodes(Collection<? extends Node> nodes) {
      collisionExemptNodes.clear();
      collisionExemptNodes.addAll(nodes);
   }

   boolean hasCollisionAvoidanceDisabled(INode<?, ?> node) {
      // Used as a membership test only; nodes that were never passed to
      // disableCollisionAvoidanceInNodes return false.
      return collisionExemptNodes.contains(node);
   }


   /**
    * finds the shortest path from source to target.
    */
   public RouteData findShortestPath(T block, Agent servicedEntity, ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      // Always uses the shortest path finder with excludeAgent false, and never consults
      // routingPolicy.
      return findRoute(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, getSettings().shortestPathFinder(), false);
   }

   /**
    * Returns null when the block is null or has no fleet. Otherwise it routes by the policy from
    * the fleet, when the fleet has custom routing, or from this block.
    */
   protected RouteData findPath(T block, Agent servicedEntity, ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude, boolean excludeAgent) {
      if (block == null)
         return null;

      TransporterFleet fleet = ((TransporterExtension) block.ext(TransporterExtension.class)).getFleet();
      if (fleet == null)
         return null;

      RouteData routeData;
      boolean customRouting = fleet.customRouting;
      // Custom routing on the fleet decides both which policy hook is asked and, under CUSTOM,
      // whose route method runs.
      RoutingPolicy routingPolicy = customRouting ? fleet.routingPolicy(block, servicedEntity, source, target) : routingPolicy(block, servicedEntity, source, target);

      switch (routingPolicy) {
         case SHORTEST:
            // SHORTEST and FASTEST differ only in which finder the settings supply; excludeAgent
            // is passed through to findRoute.
            routeData = findRoute(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, getSettings().shortestPathFinder(), excludeAgent);
            break;
         case FASTEST:
            routeData = findRoute(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, getSettings().fastestPathFinder(), excludeAgent);
            break;
         case CUSTOM:
            // Under CUSTOM the excludeAgent flag is not passed on, so both searches in
            // createRouteRequest call the same route method with the same arguments.
            routeData = customRouting ? fleet.route(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude) : route(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude);
            break;
         default:
            // Reached only for an enum constant that none of the cases above handles.
            throw new IncompatibleClassChangeError();
      }

      return routeData;
   }

   /**
    * finds the fastest path from source to target.
    */
   public RouteData findFastestPath(ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid) {
      return findFastestPath(source, target, nodesToAvoid, pathsToAvoid, null);
   }

   /**
    * finds the fastest path from source to target.
    */
   public RouteData findFastestPath(ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      return findFastestPath(null, null, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude);
   }

   /**
    * finds the fastest path from source to target.
    */
   public RouteData findFastestPath(T block, Agent servicedEntity, ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude) {
      return findRoute(block, servicedEntity, source, target, nodesToAvoid, pathsToAvoid, pathsToInclude, getSettings().fastestPathFinder(), false);
   }

   /**
    * Checks and normalises the source and target, builds the avoid filters, and asks the given
    * finder for a route. For tugger trains it then adjusts the route, either with a same-path
    * shortcut or by searching again while the train's length overlaps paths it already occupies.
    */
   private RouteData findRoute(T block, Agent servicedEntity, ILocation source, ILocation target, Node[] nodesToAvoid, Path[] pathsToAvoid, Path[] pathsToInclude, RouteFinder routeFinder, boolean excludeAgent) {

      // A null source is reported through error; the checks below read the source's type.
      if (source == null)
         error(CraneErrorMessage.ErrorMessage.ARGUMENT_IS_NULL.format("source"));

      ILocation originSource = null;
      // Turning is possible only with a block whose transporter extension allows turning on a
      // path.
      boolean canTurn = block != null && TransporterExtension.ext(block).canTurnOnPath();
      if (canTurn && source.getType() == LocationType.LOCATION_PATH_OFFSET) {
         LocationPathOffset locationPathOffset = (LocationPathOffset) source;
         Path path = locationPathOffset.getPath();
         // On a bidirectional path the direction is dropped, so the finder may start either way.
         // The original, directed offset is kept so it can be tried first for tuggers and restored
         // afterwards.
         if (path.isBidirectional()) {
            originSource = locationPathOffset;
            source = new LocationPathOffset(locationPathOffset.getPath(), locationPathOffset.getOffset(), null);
         }
      } else if (source.getType() == LocationType.LOCATION_PATH_OFFSET) {
         LocationPathOffset locationPathOffset = (LocationPathOffset) source;
         if (locationPathOffset.getMovementDirection() == null) {
            error("Source movement direction is null");
         }
      }

      if (target == null)
         error(CraneErrorMessage.ErrorMessage.ARGUMENT_IS_NULL.format("target"));

      // Path offsets, nodes and attractors pass unchanged. An XYZ point must belong to a Network
      // and is snapped onto it. Any other type is reported as unsupported.
      switch (source.getType()) {
         case LOCATION_PATH_OFFSET:
         case LOCATION_NODE:
         case LOCATION_ATTRACTOR:
            break;
         case LOCATION_XYZ:
            INetwork network = source.getNetwork();
            if (network == null)
               error("Source network is null");
            if (!(network instanceof Network))
               error("Incorrect source network type");
            source = MarkupUtils.snapToNetwork((Network) network, source);
            break;
         default:
            error("Unsupported source location type '%s'", source.getType());
      }

      // The target is checked and snapped by the same rules as the source.
      switch (target.getType()) {
         case LOCATION_PATH_OFFSET:
         case LOCATION_NODE:
         case LOCATION_ATTRACTOR:
            break;
         case LOCATION_XYZ:
            INetwork network = target.getNetwork();
            if (network == null)
               error("Target network is null");
            if (!(network instanceof Network))
               error("Incorrect target network type");
            target = MarkupUtils.snapToNetwork((Network) network, target);
            break;
         default:
            error("Unsupported target location type '%s'", target.getType());
      }

      TransporterExtension transporterExtension = null;
      if (block != null) {
         transporterExtension = TransporterExtension.ext(block);
      }

      // Filters are built only for non-empty avoid arrays; a null or empty array leaves the
      // predicate null.
      Predicate<Node> nodePredicate = null;
      if (nodesToAvoid != null && nodesToAvoid.length > 0)
         nodePredicate = NetworkPathFinder.notContains(nodesToAvoid);

      Predicate<Path> pathPredicate = null;
      if (pathsToAvoid != null && pathsToAvoid.length > 0)
         pathPredicate = NetworkPathFinder.notContains(pathsToAvoid);

      NavigationRoute route = null;
      boolean reverseMovement = false;

      // For a tugger whose source direction was dropped, the route is first tried from the
      // original directed offset.
      if (transporterExtension != null && TuggerUtils.isTugger(transporterExtension) && originSource != null)
         route = routeFinder.findRoute(excludeAgent ? null : block, originSource, target, nodePredicate,pathPredicate, Collections.emptySet(), pathsToInclude);
      if (route == null) {
         // This runs when the directed try found nothing or was not made. reverseMovement becomes
         // true exactly when the direction-free source replaced a directed one.
         route = routeFinder.findRoute(excludeAgent ? null : block, source, target, nodePredicate, pathPredicate, Collections.emptySet(), pathsToInclude);
         reverseMovement = originSource != null;
      } else {
         // The directed search succeeded, so routing continues from the original offset and
         // reverseMovement stays false.
         source = originSource;
      }

      // Tugger handling applies only when a route was found.
      if (transporterExtension != null && TuggerUtils.isTugger(transporterExtension) && route != null) {

         LocationPathOffset targetPathOffset = target instanceof LocationPathOffset ? (LocationPathOffset) target : null;
         LocationPathOffset sourcePathOffset = source instanceof LocationPathOffset ? (LocationPathOffset) source : null;

         // Covers a route of at most three movements with source and target on the same path. For
         // example, with the source at offset 10 moving FORWARD and the target at 4, both tests
         // are true, so the train must reverse; the same holds with the source moving backward and
         // the target at 15.
         if (route.getRouteData().getMovements().size() <= 3 && sourcePathOffset != null && targetPathOffset != null && sourcePathOffset.getPath() == targetPathOffset.getPath()) {
            boolean fowardDirection = sourcePathOffset.getMovementDirection() == PathMovementDirection.FORWARD;
            boolean backwardDirection = targetPathOffset.getOffset() < sourcePathOffset.getOffset();
            if (fowardDirection == backwardDirection)
               return new TuggerRouteData(route.getRouteData(), true);

            // In the non-reversing same-path case the plain route data is returned without a
            // tugger wrapper.
            return route.getRouteData();
         }

         NavigationRoute route_ = route;
         // Falls back to the last transporter in the tugger's list when the block's movable
         // extension has none.
         LineGuidedTransporter tugger = (LineGuidedTransporter) MovableExtension.get(block).getTransporter();
         if (tugger == null)
            tugger = (LineGuidedTransporter) transporterExtension.tugger().getTransporters().get(transporterExtension.tugger().getTransporters().size() - 1);

         // Collects, without duplicates, the paths that appear in the tugger's cached movements.
         List<Path> collidingPaths = transporterExtension.tugger().getCachedMovements().stream()
               .map(IMovement::getNetworkElement)
               .filter(Path.class::isInstance)
               .map(Path.class::cast)
               .distinct()
               .collect(Collectors.toList());

         Set<Path> additionalPaths = new HashSet<>();
         boolean search = true;
         if (!collidingPaths.isEmpty()) {
            // Each pass scans the current route from its start. The loop ends when a pass finds no
            // path that needs handling or a new search returns null.
            while (search && route_ != null) {
               List<IMovement> movements = route_.getRouteData().getMovements();
               search = false;
               for (int j = 0; j < movements.size(); j++) {
                  INetworkMarkupElement nw = movements.get(j).getNetworkElement();
                  if (nw instanceof Path) {
                     Path path = (Path) nw;
                     if (collidingPaths.contains(path)) {
                        // Removing the path means each cached path can trigger at most one new
                        // search, so the loop is bounded by the number of such paths.
                        collidingPaths.remove(path);
                        double distanceAlongPath = DoubleUtils.distanceBefore(route_.getRouteData(), j);

                        Optional<Double> tuggerLenOptional = TuggerUtils.getTuggerLengthOnPath(path, transporterExtension, tugger);
                        // Searches again when the path begins closer along the route than train
                        // length minus the part of the train on the path plus the path length. For
                        // example, a 12 m train with 5 m on a 20 m path gives 27 m, so a path
                        // starting 8 m along the route triggers a new search.
                        if (tuggerLenOptional.isPresent() && distanceAlongPath < transporterExtension.getTuggerTrainLength(METER) - tuggerLenOptional.get() + path.length(METER)) {
                           search = true;
                           additionalPaths.add(path);
                           // The new search gets the growing set of added paths, and the break
                           // restarts the scan on the new route.
                           route_ = routeFinder.findRoute(excludeAgent ? null : block, source, target, nodePredicate, pathPredicate, additionalPaths, pathsToInclude);
                           break;
                        }
                     }
                  }
               }
            }

            // If a new search returned null, the route found before the loop is kept and
            // reverseMovement is left unchanged.
            if (route_ != null) {
               route = route_;
               PathMovement pathMovement = (PathMovement) route.getRouteData().getMovements().stream()
                     .filter(PathMovement.class::isInstance)
                     .findFirst()
                     .orElse(null);

               if (pathMovement != null) {
                  // The distance covered before the first path movement is compared with the whole
                  // train length.
                  double distanceAlongPath = DoubleUtils.distanceBefore(route.getRouteData(), pathMovement);
                  double tuggerLength = transporterExtension.getTuggerTrainLength(METER);
                  if (distanceAlongPath < tuggerLength) {
                     // The train must reverse when that first path is one of the added paths and
                     // either the source is not a path offset or its direction differs from the
                     // direction of that movement.
                     if (additionalPaths.contains(pathMovement.getPath())) {
                        if (sourcePathOffset == null)
                           reverseMovement = true;
                        else
                           reverseMovement = sourcePathOffset.getMovementDirection() != pathMovement.getDirection();
                     }
                  }
               }
            }
         }
      }

      // A tugger gets its route wrapped with the reverse flag; any other transporter gets the
      // plain route data.
      return route == null ? null : TuggerUtils.isTugger(transporterExtension) ?
            new TuggerRouteData(route.getRouteData(), reverseMovement) :
            route.getRouteData();
   }

   private double initEvents() {
      // Returns the current model time.
      return time();
   }

   @MireMexInternalCodegenAPI

   @Override
   public int getViewAreas(Map<String, ViewArea> areas) {
      // A null map is allowed: the area is then only counted, and the result is always one more
      // than the superclass count.
      if(areas != null) {
         areas.put("_origin_VA", _origin_VA);
      }
      return 1 + super.getViewAreas(areas);
   }

   @MireMexInternalCodegenAPI

   @Override
   public boolean isPublicPresentationDefined() {
      return super.isPublicPresentationDefined();
   }

   @MireMexInternalCodegenAPI

   @Override
   public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
      return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconBackground_pointsDX_xjal() {
      return new double[]{0.0, -30.0, -30.0, -21.0, 0.0};
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconBackground_pointsDY_xjal() {
      return new double[]{0.0, 0.0, -21.0, -30.0, -30.0};
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconBackground_pointsDZ_xjal() {
      return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconPolyline_pointsDX_xjal() {
      return new double[]{0.0, 0.4780242870391831, -1.4340728611175524, -0.5736291444470205, 1.7208874333410606, 2.9637505796429386, 2.1033068629724085, 3.6329845814977957, 5.353872014838856, 6.97915459077208, 7.39344230620604, 9.146198025349712, 9.656090598191511, 11.185768316716896, 12.874787464255345, 14.468201754385959, 13.575889751912818, 14.723148040806858, 17.16107190470669, 18.037449764278534, 15.966011187108734, 16.444035474147917, 18.993498338356897, 18.993498338356897, 16.539640331555752, 16.029747758713956, 17.973713192673305, 17.145137761805387, 14.723148040806858, 13.48028489450498, 14.404465182780736, 12.874787464255345, 11.281373174124735, 9.560485740783673, 8.164};
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconPolyline_pointsDY_xjal() {
      return new double[]{0.0, 1.5296777185253894, 3.2505651518664513, 4.684638012984003, 3.824194296313472, 5.067057442615349, 7.552783735219103, 8.413227451889627, 6.405525446325063, 6.883549733364246, 9.369276025967997, 9.369276025967997, 6.883549733364246, 6.405525446325063, 8.349490880284405, 7.425310592008655, 5.067057442615349, 3.824194296313472, 4.732440441687917, 3.2186968660638366, 1.5296777185253894, -0.09560485740783697, -0.47802428703918487, -2.2945165777880834, -2.7725408648272674, -4.36595515495788, -5.895632873483267, -7.520915449416492, -6.596735161140737, -7.839598307442614, -10.197851456835922, -11.122031745111675, -9.225868739856248, -9.592354026586287, -1.46};
   }

   @MireMexInternalCodegenAPI

   protected static final double[] _iconPolyline_pointsDZ_xjal() {
      return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
   }

   @MireMexInternalCodegenAPI

   private void initDataSets() {
      // Adds an empty array, so level1 gets no data elements.
      level1.addAll(new LevelElement[0]);
   }

   private Level[] levels9;

   @Override
   public Level[] getLevels() { return levels9; }

   @MireMexInternalCodegenAPI

   private void createLevels() {
      // Point counts of 5 and 35 match the lengths of the offset arrays; these shapes must exist
      // before initialize groups them.
      iconBackground = new ShapePolyLine(SHAPE_DRAW_2D, true, 14.0, 14.0, 0.0, null, ColorConstants.purple, 5, _iconBackground_pointsDX_xjal(), _iconBackground_pointsDY_xjal(), _iconBackground_pointsDZ_xjal(), false, 10.0, 1.0, LINE_STYLE_SOLID);
      iconPolyline = new ShapePolyLine(SHAPE_DRAW_2D, true, -9.164179722433815, 0.45972102613361443, 0.0, null, ColorConstants.white, 35, _iconPolyline_pointsDX_xjal(), _iconPolyline_pointsDY_xjal(), _iconPolyline_pointsDZ_xjal(), true, 10.0, 2.0, LINE_STYLE_SOLID);
      iconOval = new ShapeOval(SHAPE_DRAW_2D, true, -1.0, -1.0, 0.0, 0.0, null, ColorConstants.purple, 6.3, 6.3, 10.0, 1.0, LINE_STYLE_SOLID);
      oval1 = new ShapeOval(SHAPE_DRAW_2D, true, -1.0, -1.0, 0.0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
      arc2 = new ShapeArc(SHAPE_DRAW_2D, true, -1.5, -1.5, 0.0, 0.0, ColorConstants.white, null, 5.0, 5.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID);
      arc3 = new ShapeArc(SHAPE_DRAW_2D, true, -2.0, -2.0, 0.0, 0.0, ColorConstants.white, null, 8.0, 8.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID);
   }

   @MireMexInternalCodegenAPI

   private void initialize() {
      // The group holds the shapes built by createLevels, so it must run after them; doCreate
      // calls it after construction has created the shapes.
      iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, 0.0, new Object[]{iconPolyline, iconOval, oval1, arc2, arc3});
   }

   @MireMexInternalCodegenAPI

   private void onOwnerSet() {
   }

   private void resetPlainVariables() {
      // Creates a new level1 each time; levels9 is the superclass levels with level1 appended, and
      // is what getLevels returns.
      level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
      levels9 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level1});
      createLevels();
   }

   @MireMexInternalCodegenAPI

   @Override
   public ShapeTopLevelPresentationGroup getPresentationShape() { return presentation; }

   @MireMexInternalCodegenAPI

   @Override
   public ShapeModelElementsGroup getModelElementsShape() { return icon; }

   public TransporterControl(Engine engine, Agent owner, AgentList<? extends TransporterControl> population) {
      // Calls getRootBlock after the superclass constructor, so the level and shapes exist before
      // doCreate.
      super(engine, owner, population);
      getRootBlock();
   }

   @Override
   @MireMexInternalCodegenAPI

   public void onOwnerChanged_xjal() {
      super.onOwnerChanged_xjal();
      // Runs the owner-state initialisation again after the superclass has handled the owner
      // change.
      initOwnerState();
   }

   @Override
   @MireMexInternalCodegenAPI

   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      // Shape and level setup for instances made with the no-argument constructor happens here.
      getRootBlock();
   }

   @MireMexInternalCodegenAPI

   private void getRootBlock() {
      // Variables and shapes are reset before the owner state is initialised.
      resetPlainVariables();
      initOwnerState();
   }

   @MireMexInternalCodegenAPI

   private void initOwnerState() {
   }

   public TransporterControl() {
   }

   /**
    * Marks the parameters as set and assigns the three fields directly, so no setter or change
    * hook runs.
    */
   public TransporterControl(boolean automaticNavigation, boolean avoidCollisions, boolean resolveCollisions) {
      super();
      markParametersAreSet();
      this.automaticNavigation = automaticNavigation;
      this.avoidCollisions = avoidCollisions;
      this.resolveCollisions = resolveCollisions;
   }

   @MireMexInternalCodegenAPI

   @Override
   public void doCreate() {
      // Resets the collision counter before the presentation is set up. The icon mnemonic group
      // and data sets are built before level1 and the presentation are initialised with them.
      super.doCreate();
      resetCollisions();
      Map<Object, Object> collectionCache = ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", ()->new LinkedHashMap<>());
      initialize();
      initDataSets();
      level1.initialize();
      presentation.initialize_xjal(false, false, new Object[]{level1});
      presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
      presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
      presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
      presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
      presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
      presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
      presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
      presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
      // The icon is given the background polyline and the mnemonic group built by initialize.
      icon.initialize_xjal((ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.material_handling.TransporterControl.icon", "modelElementDescriptors"), false, true, new Object[]{iconBackground, iconMnemonic});
      icon.setIconOffsets(0.0, 0.0);
      setupInitialConditions_xjal(TransporterControl.class);
      onOwnerSet();
   }

   @Override
   @MireMexInternalCodegenAPI

   public void doStart() {
      super.doStart();
   }

   @Override
   @MireMexInternalCodegenAPI

   public void setupPlainVariables_xjal() {
      super.setupPlainVariables_xjal();
      // Resets the collision counter along with the superclass's plain variables.
      resetCollisions();
   }

   @MireMexInternalCodegenAPI
   private void resetCollisions() {
      collisions = 0;
   }

   @MireMexInternalCodegenAPI

   public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal
         = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

   @Override
   public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() { return _childrenCommonAnimationSettings_xjal;  }

   @MireMexInternalCodegenAPI

   @Override
   public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() { return false;  }

   @MireMexInternalCodegenAPI

   @Override
   public void drawLinksToAgents(boolean selected, LinkToAgentAnimator linksAnimator) {
      super.drawLinksToAgents(selected, linksAnimator);
   }

   @Override
   public AgentList<? extends TransporterControl> getPopulation() { return (AgentList<? extends TransporterControl>) super.getPopulation(); }

   @Override
   public List<? extends TransporterControl> agentsInRange(double range) { return (List<? extends TransporterControl>) super.agentsInRange(range); }

   @MireMexInternalCodegenAPI

   @Override
   public boolean isLoggingToDB(LoggingType type) {
      // No database logging for any type.
      return false;
   }

   @Override
   public void onStartup() {
      super.onStartup();
      // When there are no settings, startup does nothing more; build runs only when the settings
      // ask for it at startup.
      MHLSettings settings = getStartupConf().getMHLSettings();
      if(settings == null)
         return;
      if(settings.isBuildOnStartup()) {
         build();
      }
   }
}
