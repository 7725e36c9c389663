/*
 * Holds the routing and movement rules that a material-handling transporter fleet consults, along
 * with this block's three boolean parameters and its icon. Route requests enter through
 * findFleetRoute. It either hands off to the fleet's custom router, or it gathers the avoid and
 * include lists from the overridable hooks, calls findPath and pairs the result with a shortest
 * route in a RouteLink. findShortestPath validates and normalizes the source and target, turns the
 * avoid lists into filters and asks the settings' route finder to build the route. The enter and
 * exit methods update the path and node descriptors' transporter sets before the fleet's and this
 * control's hooks run.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.finders.NetworkPathFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * T is the transporter agent type handed to the hooks; the enter and exit methods cast the plain
 * Agent they receive to T without checking it.
 */
public class TransporterControl <T extends Agent>  extends MHLBlock_xjal {

	/**
	 * Written directly by setParametersToDefaultValues, by the three-argument constructor or by
	 * setParameter without the setter; only set_automaticNavigation reaches the rejection handler.
	 */
	public boolean automaticNavigation;

	/** 
	 Dynamically changing this value is not supported.
	*/
	@MireMexInternalCodegenAPI
	public boolean _automaticNavigation_DefaultValue_xjal() {
		TransporterControl self = this;
		return true;
	}

	/**
	 * An equal value returns early, so only a real change reaches rejectAutomaticNavigationChange.
	 * That handler reports the not-changeable error while the field already holds the new value,
	 * and onChange() runs after it.
	 */
	public void set_automaticNavigation(final boolean v) {
		if (v == automaticNavigation) {
			return;
		}
		boolean old = automaticNavigation;
		automaticNavigation = v;
		rejectAutomaticNavigationChange(old);
		onChange();
	}
	/** Calls the change handler of 'automaticNavigation' with the current value. */	
	protected void reapplyAutomaticNavigation() {
		// The handler ignores its argument and reports the error unconditionally, so calling this
		// method reports it as well.
		rejectAutomaticNavigationChange(automaticNavigation);
	}
	@MireMexInternalCodegenAPI
	protected void rejectAutomaticNavigationChange(boolean oldValue) {
		// oldValue is unused; the message only names the parameter.
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("automaticNavigation"));
	}


	/**
	 * Same setter and rejection pattern as automaticNavigation.
	 */
	public boolean avoidCollisions;

	/** 
	 Dynamically changing this value is not supported.
	*/
	@MireMexInternalCodegenAPI
	public boolean _avoidCollisions_DefaultValue_xjal() {
		TransporterControl self = this;
		return true;
	}

	public void set_avoidCollisions(final boolean v) {
		// Same early return as set_automaticNavigation: re-setting the current value raises
		// nothing.
		if (v == avoidCollisions) {
			return;
		}
		boolean old = avoidCollisions;
		avoidCollisions = v;
		rejectAvoidCollisionsChange(old);
		onChange();
	}
	/** Calls the change handler of 'avoidCollisions' with the current value. */	
	protected void reapplyAvoidCollisions() {
		rejectAvoidCollisionsChange(avoidCollisions);
	}
	@MireMexInternalCodegenAPI
	protected void rejectAvoidCollisionsChange(boolean oldValue) {
		// As with automaticNavigation, the argument is ignored and only the parameter name goes
		// into the error text.
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("avoidCollisions"));
	}


	/** 
	Decides if the transporter can enter this node.
	 @param transporter Transporter agent that is about to enter the node
	 @param node Node that the transporter wants to enter
	 @return Returns true if the transporter can enter the node, and false otherwise. True by default.
	*/
	public boolean canEnterNode(T transporter, Agent fleet, Node node) {
		TransporterControl self = this;
		// The default admits every transporter into every node; an override decides per
		// transporter, fleet and node.
		return true;
	}


	/** 
	Decides if the transporter can enter this path.
	 @param transporter Transporter agent that is about to enter the path
	 @param path Path that the transporter wants to enter
	 @return Returns true if the transporter can enter the path, and false otherwise. True by default.
	*/
	public boolean canEnterPath(T transporter, Agent fleet, Path path) {
		TransporterControl self = this;
		// The default admits every transporter onto every path.
		return true;
	}


	/**
	 * Same setter and rejection pattern as the other two parameters.
	 */
	public boolean resolveCollisions;

	/** 
	Dynamically changing this value is not supported.
	*/
	@MireMexInternalCodegenAPI
	public boolean _resolveCollisions_DefaultValue_xjal() {
		TransporterControl self = this;
		return true;
	}

	public void set_resolveCollisions(final boolean v) {
		if (v == resolveCollisions) {
			return;
		}
		boolean old = resolveCollisions;
		resolveCollisions = v;
		rejectResolveCollisionsChange(old);
		onChange();
	}
	/** Calls the change handler of 'resolveCollisions' with the current value. */	
	protected void reapplyResolveCollisions() {
		rejectResolveCollisionsChange(resolveCollisions);
	}
	@MireMexInternalCodegenAPI
	protected void rejectResolveCollisionsChange(boolean oldValue) {
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("resolveCollisions"));
	}


	/** 
	Collision detection timeout time, in seconds. 10 by default.
	 @param trnsp Transporter entering the path for which the collisions should be checked
	*/
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double collisionDetectionTimeout(Agent trnsp) {
		TransporterControl self = this;
		// The value is read as seconds, the unit the getUnitsFor methods report, so an override
		// must return seconds too.
		return 10.0;
	}
	public final double collisionDetectionTimeout(Agent trnsp, TimeUnits customSetterTimeUnits) {
		// Converts whatever the overridable one-argument version returns; for example, the default
		// 10 seconds requested in minutes gives 10/60 ≈ 0.167.
		return TimeUnits.SECOND.convertTo(collisionDetectionTimeout(trnsp), customSetterTimeUnits);
	}
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_collisionDetectionTimeout() {
		return TimeUnits.SECOND;
	}



	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_collisionDetectionTimeout() {
		return TimeUnits.SECOND;
	}

	/** 
	Custom route finding logic (optional). Override this function to create custom navigation.<br>
	 By default, it returns  {@code findShortestPath(transporter,servicedEntity,src,dst,ns,ps,ip)}, which accounts for paths and nodes to avoid and include.
	 @param transporter Transporter whose route is being found
	 @param servicedEntity Entity that the transporter owner is servicing
	 @param src Source location
	 @param dst Destination location
	 @param ns Nodes that have to be avoided, as read from {@code nodesToAvoid()}
	 @param ps Paths that have to be avoided, as read from {@code pathsToAvoid()}
	 @param ip Paths to include, as read from {@code pathsToInclude()}
	 @return Returns computed route data as {@code RouteData}
	*/
	public RouteData findPath(T transporter, Agent servicedEntity, ILocation src, ILocation dst, Node[] ns, Path[] ps, Path[] ip) {
		// The default passes the transporter through, so findShortestPath applies its
		// movement-direction handling for it; a null result makes findFleetRoute return null.
		return findShortestPath(transporter,servicedEntity,src,dst,ns,ps,ip);
	}


	/** 
	List of {@code Path}s to avoid for the generated route.<br>
	 By default, returns empty list.
	*/
	public Path[] pathsToAvoid(T transporter, Agent servicedEntity) {
		TransporterControl self = this;
		// Returns a fresh empty array on each call; findShortestPath treats an empty array, like
		// null, as no filter.
		return new Path[0];
	}


	/** 
	List of {@code Node}s to avoid for the generated route.<br>
	 By default, returns empty list.
	*/
	public Node[] nodesToAvoid(T transporter, Agent servicedEntity) {
		TransporterControl self = this;
		// An empty node array leaves the route finder without a node filter.
		return new Node[0];
	}


	/** 
	List of {@code Path}s to include in the generated route.<br>
	 By default, returns empty list.
	*/
	public Path[] pathsToInclude(T transporter, Agent servicedEntity) {
		TransporterControl self = this;
		// The include list reaches the route finder unchanged, so an empty array is passed on as
		// it is.
		return new Path[0];
	}

	/** 
	Called when the transporter enters the path.
	 Empty by default.
	*/
	public void onEnterPath(T transporter, Path path) {
		// Called by enterPath after the path descriptor has added the transporter and after the
		// fleet's own onEnterPath.
		TransporterControl self = this;
	}



	/** 
	Called when the transporter exits the path.
	 Empty by default.
	*/
	public void onExitPath(T transporter, Path path) {
		// Called by exitPath after the descriptor has removed the transporter and after the
		// fleet's onExitPath.
		TransporterControl self = this;
	}



	/** 
	Called when the transporter enters the node.
	 Empty by default.
	*/
	public void onEnterNode(T transporter, Node node) {
		// Called by enterNode after the node descriptor has added the transporter and after the
		// fleet callback.
		TransporterControl self = this;
	}



	/** 
	Called when the transporter exits the node.
	 Empty by default.
	*/
	public void onExitNode(T transporter, Node node) {
		// Called by exitNode after the node descriptor has removed the transporter and after the
		// fleet callback.
		TransporterControl self = this;
	}

	@Override
	public void setParametersToDefaultValues() {
	    super.setParametersToDefaultValues();
	    // Fields are assigned directly rather than through the setters, so restoring the defaults
	    // never reaches the rejection handlers; all three defaults are true.
	    automaticNavigation = _automaticNavigation_DefaultValue_xjal();
	    avoidCollisions = _avoidCollisions_DefaultValue_xjal();
	    resolveCollisions = _resolveCollisions_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean applyViaSetter){
		switch (name) {
			case "automaticNavigation":
				// The (boolean) cast unboxes the value, so null throws NullPointerException and a
				// non-Boolean throws ClassCastException. With applyViaSetter false, the field is
				// written without the rejection handler.
				if(applyViaSetter) set_automaticNavigation((boolean) value); else automaticNavigation = (boolean) value;
				return true;
			case "avoidCollisions":
				if(applyViaSetter) set_avoidCollisions((boolean) value); else avoidCollisions = (boolean) value;
				return true;
			case "resolveCollisions":
				if(applyViaSetter) set_resolveCollisions((boolean) value); else resolveCollisions = (boolean) value;
				return true;
			default:
				// Names not handled here go to the superclass, and its answer is returned.
				return super.setParameter(name, value, applyViaSetter);
		}
	}

	@Override
	public <T> T getParameter(String name ){
		switch (name) {
			case "automaticNavigation":
				return (T) Boolean.valueOf(automaticNavigation);
			case "avoidCollisions":
				return (T) Boolean.valueOf(avoidCollisions);
			case "resolveCollisions":
				return (T) Boolean.valueOf(resolveCollisions);
			default:
				return super.getParameter(name);
		}
	}

	@Override
	public String[] getParameterNames() {
		// parameterNamesCache is static, so the list is built once per class load: superclass
		// names first, then the three added here. Later calls return that same array instance.
		String[] names = parameterNamesCache;
		if (names == null) {
			List<String> params = new ArrayList<>( Arrays.asList( super.getParameterNames() ) );
			params.add("automaticNavigation");
			params.add("avoidCollisions");
			params.add("resolveCollisions");
			names = params.toArray( new String[params.size()] );
			parameterNamesCache = names;
		}
		return names;
	}

	/**
	 * incrementCollisions raises this count; doCreate and setupPlainVariables_xjal reset it to
	 * zero.
	 */
	private int collisionCount;

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		// The map is static and built once from TransporterControl.class, so every instance
		// returns the same one.
		return elementDescriptors;
	}

	/** 
	Finds the shortest route (pathfinding by length)
	 @param src Source location
	 @param dst Destination location
	 @param ns Nodes that have to be avoided
	 @param ps Paths that have to be avoided
	 @return Route information, as  {@code RouteData}, or null
	*/
	public RouteData findShortestPath(ILocation src, ILocation dst, Node[] ns, Path[] ps) {
		// Passes null for the include list. That overload passes a null transporter and serviced
		// entity, so a path-offset source must then carry a movement direction.
		return findShortestPath(src, dst, ns, ps, null);
	}

	RouteLink findFleetRoute(T transporter, ILocation src, ILocation dst) {
		TransporterExtension ext = TransporterExtension.ext(transporter);
		// With custom routing on the fleet, the avoid and include hooks and findPath are all
		// skipped.
		if (ext.getFleet().customRouting) {
			return ext.getFleet().findCustomRoute(transporter, src, dst);
		}

		Agent servicedEntity = ext.getServicedEntity();
		Node[] nodesToAvoid = nodesToAvoid(transporter, servicedEntity);
		Path[] pathsToAvoid = pathsToAvoid(transporter, servicedEntity);
		Path[] pathsToInclude = pathsToInclude(transporter, servicedEntity);

		// The same three hook results feed both findPath and the shortest-path call below, so both
		// routes obey the same constraints.
		RouteData routeData = findPath(transporter, servicedEntity, src, dst, nodesToAvoid, pathsToAvoid, pathsToInclude);
		if (routeData == null)
			return null;

		// the shortest route is kept next to the found one
		RouteData shortest = findShortestPath(transporter, servicedEntity, src, dst, nodesToAvoid, pathsToAvoid, pathsToInclude);
		// The link holds a new RouteData built from the found route, plus the shortest route,
		// which is null when the route finder builds none.
		return new RouteLink(src, dst, new RouteData(routeData), shortest);
	}

	@Override
	void build() {
		super.build();
		// Registration follows super.build(); onStartup calls build only when the startup settings
		// exist and have auto-build on.
		getSettings().registerControl(this);
	}

	public int getCollisions() {
		return collisionCount;
	}

	void incrementCollisions() {
		// Package-private, so only code in this package raises the count.
		collisionCount++;
	}


	public RouteData findShortestPath(ILocation src, ILocation dst, Node[] ns, Path[] ps, Path[] ip) {
		return findShortestPath(null, null, src, dst, ns, ps, ip);
	}

	public void recalculateNodeAccess(Node node) {
		// Delegates to the access object that getSettings() keeps for this node.
		getSettings().getNodeAccess(node).recalculate();
	}

	public void recalculatePathAccess(Path path) {
		// Delegates to the access object that getSettings() keeps for this path.
		getSettings().getPathAccess(path).recalculate();
	}

	/**
	 * The order matters: the descriptor's transporter set is updated first, then the fleet's
	 * callback runs, then onEnterPath, so both callbacks already see the transporter on the path.
	 */
	void enterPath(Agent transporter, Path path) {
		((PathDescriptor) path.getMaterialLibraryDescriptor()).addTransporter(transporter);
		TransporterExtension.ext(transporter).getFleet().onEnterPath(transporter, path);
		// The cast to T is unchecked and is not verified here.
		onEnterPath((T) transporter, path);
	}

	/**
	 * Mirror of enterPath: the transporter leaves the descriptor's set before the fleet's and this
	 * control's exit callbacks run.
	 */
	void exitPath(Agent transporter, Path path) {
		((PathDescriptor) path.getMaterialLibraryDescriptor()).removeTransporter(transporter);
		TransporterExtension.ext(transporter).getFleet().onExitPath(transporter, path);
		onExitPath((T) transporter, path);
	}

	/**
	 * Same order as enterPath: the node descriptor is updated before either callback.
	 */
	void enterNode(Agent transporter, Node node) {
		((NodeDescriptor) node.getMaterialLibraryDescriptor()).addTransporter(transporter);
		TransporterExtension.ext(transporter).getFleet().onEnterNode(transporter, node);
		onEnterNode((T) transporter, node);
	}

	/**
	 * The transporter leaves the node descriptor's set before the fleet's and this control's
	 * callbacks.
	 */
	void exitNode(Agent transporter, Node node) {
		((NodeDescriptor) node.getMaterialLibraryDescriptor()).removeTransporter(transporter);
		TransporterExtension.ext(transporter).getFleet().onExitNode(transporter, node);
		onExitNode((T) transporter, node);
	}

	/**
	 * Nodes where collision avoidance is off; the LinkedHashSet drops duplicates and keeps
	 * insertion order.
	 */
	private LinkedHashSet<Node> collisionAvoidanceDisabledNodes = new LinkedHashSet<>();

	/**
	 * Disables the collision avoidance in the specified nodes, replacing any nodes specified before.
	 *
	 * @param nodes collection of nodes in which the collision avoidance needs to be disabled.
	 */
	public void disableCollisionAvoidanceInNodes(Collection<? extends Node> nodes) {
		// Clearing first makes each call a full replacement, so an empty collection turns
		// avoidance back on in every node. A null collection throws from addAll after the set has
		// already been cleared.
		collisionAvoidanceDisabledNodes.clear();
		collisionAvoidanceDisabledNodes.addAll(nodes);
	}

	boolean isCollisionAvoidanceDisabled(INode<?, ?> node) {
		// The lookup uses equals and hashCode, so any INode equal to a stored Node matches.
		return collisionAvoidanceDisabledNodes.contains(node);
	}

	public RouteData findShortestPath(T transporter, Agent servicedEntity, ILocation src, ILocation dst, Node[] ns, Path[] ps, Path[] ip) {
		// src is validated first because the direction handling below reads it.
		if (src == null) {
			error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("source"));
		}
		// With no transporter, or one that keeps its movement direction, a path-offset source must
		// state its direction. Otherwise a path-offset source on a bidirectional path loses its
		// direction.
		if (transporter == null || TransporterExtension.ext(transporter).keepsMovementDirection()) {
			if (src.getType() == LocationType.LOCATION_PATH_OFFSET && (((LocationPathOffset) src).getMovementDirection() == null)) {
				error("Source movement direction is null");
			}
		} else {
			if (src.getType() == LocationType.LOCATION_PATH_OFFSET) {
				LocationPathOffset locationPathOffset = (LocationPathOffset) src;
				if (locationPathOffset.getPath().isBidirectional()) {
					// Example: a transporter that may reverse, at offset 5 on a bidirectional
					// path, becomes offset 5 with a null direction, so the finder may leave in
					// either direction; on a one-way path the direction is kept.
					src = new LocationPathOffset(locationPathOffset.getPath(), locationPathOffset.getOffset(), null);
				}
			}
		}

		if (dst == null) {
			error(MaterialHandlingMessages.ErrorMessage.ARGUMENT_IS_NULL.getFormattedText("target"));
		}

		switch (src.getType()) {
			// These location types are passed to the route finder unchanged.
			case LOCATION_PATH_OFFSET:
			case LOCATION_NODE:
			case LOCATION_ATTRACTOR:
				break;
			// A free coordinate is snapped onto its own network first, and that network must be a
			// Network for the cast snapToNetwork needs.
			case LOCATION_XYZ: {
				// snap the coordinate to the network
				INetwork network = src.getNetwork();
				if (network == null) {
					error("Source network is null");
				}
				if (!(network instanceof Network)) {
					error("Incorrect source network type");
				}
				src = MarkupUtils.snapToNetwork((Network) network, src);
			}
			break;
			default:
				error("Unsupported source location type '%s'", src.getType());
		}

		// The target checks mirror the source checks, including the snapping of free coordinates.
		switch (dst.getType()) {
			case LOCATION_PATH_OFFSET:
			case LOCATION_NODE:
			case LOCATION_ATTRACTOR:
				break;
			case LOCATION_XYZ: {
				// snap the coordinate to the network
				INetwork network = dst.getNetwork();
				if (network == null) {
					error("Target network is null");
				}
				if (!(network instanceof Network)) {
					error("Incorrect target network type");
				}
				dst = MarkupUtils.snapToNetwork((Network) network, dst);
			}
			break;
			default:
				error("Unsupported target location type '%s'", dst.getType());
		}

		Predicate nodesFilter = null;
		Predicate pathsFilter = null;
		// A null or empty avoid array leaves its filter null, meaning nothing is excluded;
		// otherwise the filter keeps only nodes or paths not in the array.
		if (ns != null && ns.length > 0) {
			nodesFilter = NetworkPathFinder.notContains(ns);
		}

		if (ps != null && ps.length > 0) {
			pathsFilter = NetworkPathFinder.notContains(ps);
		}

		// ip is passed as given, null included, with an empty set in the fourth position; a null
		// RouteLink means no route and yields a null result.
		RouteLink routeLink = getSettings().getRouteFinder().buildRoute(transporter, src, dst, nodesFilter, pathsFilter, Collections.emptySet(), ip);
		return routeLink == null ? null : routeLink.getRouteData();
	}

    /**
     * Built in doCreate from the track, hub, centre dot and both arcs.
     */
    protected ShapeGroup iconGroup;

    private Level[] levels;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_TWO = 2;
    @MireMexInternalCodegenAPI
    private static String[] parameterNamesCache;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_THREE = 3;
    /**
     * A view area at the origin, 1000 by 600; getViewAreas reports it under the key _origin_VA.
     */
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TransporterControl.class);
    @MireMexInternalCodegenAPI
    protected static final int SLOT_FOUR = 4;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_FIVE = 5;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_SIX = 6;

    @MireMexInternalCodegenAPI
    protected static final int SLOT_SEVEN = 7;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_EIGHT = 8;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_NINE = 9;
    protected Level mainLevel;
    @MireMexInternalCodegenAPI
    protected static final int SLOT_ZERO = 0;

    protected ShapePolyLine bodyShape;
    protected ShapePolyLine trackShape;
    protected ShapeOval hubOval;
    protected ShapeOval centerDotOval;
    protected ShapeArc leftArc;
    protected ShapeArc rightArc;

    @Override
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> map) {
        if (map != null) {
            map.put("_origin_VA", _origin_VA);
        }
        // With a null map only the count is returned: one area here plus the superclass's areas.
        return 1 + super.getViewAreas(map);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
	protected static final double[] getBodyXs() {
		// Five points trace a 30 by 30 square with the corner at (-30,-30) cut off: the edge runs
		// from (-30,-21) to (-21,-30), a 9-unit cut along each side.
		return new double[] {
				0.0,
				-30.0,
				-30.0,
				-21.0,
				0.0
		};
	}

    @MireMexInternalCodegenAPI
	protected static final double[] getBodyYs() {
		return new double[] {
				0.0,
				0.0,
				-21.0,
				-30.0,
				-30.0
		};
	}

    @MireMexInternalCodegenAPI
	protected static final double[] getBodyZs() {
		// All z values are zero, so the outline lies flat.
		return new double[] {
				0.0,
				0.0,
				0.0,
				0.0,
				0.0
		};
	}

    @MireMexInternalCodegenAPI
	protected static final double[] getTrackXs() {
		// 35 x values, matching the 35 y and z values and the point count passed in createShapes.
		return new double[] {
				0.0,
				0.4780242870391831,
				-1.4340728611175524,
				-0.5736291444470205,
				1.7208874333410606,
				2.9637505796429386,
				2.1033068629724085,
				3.6329845814977957,
				5.353872014838856,
				6.97915459077208,
				7.39344230620604,
				9.146198025349712,
				9.656090598191511,
				11.185768316716896,
				12.874787464255345,
				14.468201754385959,
				13.575889751912818,
				14.723148040806858,
				17.16107190470669,
				18.037449764278534,
				15.966011187108734,
				16.444035474147917,
				18.993498338356897,
				18.993498338356897,
				16.539640331555752,
				16.029747758713956,
				17.973713192673305,
				17.145137761805387,
				14.723148040806858,
				13.48028489450498,
				14.404465182780736,
				12.874787464255345,
				11.281373174124735,
				9.560485740783673,
				8.164
		};
	}



    @MireMexInternalCodegenAPI
	protected static final double[] getTrackYs() {
		return new double[] {
				0.0,
				1.5296777185253894,
				3.2505651518664513,
				4.684638012984003,
				3.824194296313472,
				5.067057442615349,
				7.552783735219103,
				8.413227451889627,
				6.405525446325063,
				6.883549733364246,
				9.369276025967997,
				9.369276025967997,
				6.883549733364246,
				6.405525446325063,
				8.349490880284405,
				7.425310592008655,
				5.067057442615349,
				3.824194296313472,
				4.732440441687917,
				3.2186968660638366,
				1.5296777185253894,
				-0.09560485740783697,
				-0.47802428703918487,
				-2.2945165777880834,
				-2.7725408648272674,
				-4.36595515495788,
				-5.895632873483267,
				-7.520915449416492,
				-6.596735161140737,
				-7.839598307442614,
				-10.197851456835922,
				-11.122031745111675,
				-9.225868739856248,
				-9.592354026586287,
				-1.46
		};
	}



    @MireMexInternalCodegenAPI
	protected static final double[] getTrackZs() {
		// All 35 z values are zero.
		return new double[] {
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0
		};
	}



    @MireMexInternalCodegenAPI
    private void initLevelElements() {
        // The level gets no elements here; doCreate still calls this before
        // mainLevel.initialize().
        mainLevel.addAll(new LevelElement[] {
        });
    }

    @Override
    public Level[] getLevels() {
        // Null until createLevels runs; after that it holds the superclass levels followed by
        // mainLevel.
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        // The point counts 5 and 35 must equal the lengths of the matching coordinate arrays.
        bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 14.0, 14.0, 0.0, null, UtilitiesColor.purple, 5, getBodyXs(), getBodyYs(), getBodyZs(), false, 10.0, 1.0, LINE_STYLE_SOLID);
        trackShape = new ShapePolyLine(SHAPE_DRAW_2D, true, -9.164179722433815, 0.45972102613361443, 0.0, null, UtilitiesColor.white, 35, getTrackXs(), getTrackYs(), getTrackZs(), true, 10.0, 2.0, LINE_STYLE_SOLID);
        hubOval = new ShapeOval(SHAPE_DRAW_2D, true, -1.0, -1.0, 0.0, 0.0, null, UtilitiesColor.purple, 6.3, 6.3, 10.0, 1.0, LINE_STYLE_SOLID);
        centerDotOval = new ShapeOval(SHAPE_DRAW_2D, true, -1.0, -1.0, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
        leftArc = new ShapeArc(SHAPE_DRAW_2D, true, -1.5, -1.5, 0.0, 0.0, UtilitiesColor.white, null, 5.0, 5.0, 10.0, 0.0, Math.PI, Math.PI / 2, 2.0, LINE_STYLE_SOLID);
        rightArc = new ShapeArc(SHAPE_DRAW_2D, true, -2.0, -2.0, 0.0, 0.0, UtilitiesColor.white, null, 8.0, 8.0, 10.0, 0.0, Math.PI, Math.PI / 2, 2.0, LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void createShapeGroup() {
        // Needs the shapes made in createShapes, which initPresentation runs. bodyShape is not in
        // this group; doCreate hands it to the icon separately, next to the group.
        iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, 0.0, new Object[] {trackShape, hubOval, centerDotOval, leftArc, rightArc});
    }



    @MireMexInternalCodegenAPI
    private void initPlaceholder() {
    }

    private void createLevels() {
        mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {mainLevel});
        // Shapes are created only after mainLevel and the levels array exist.
        createShapes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    public TransporterControl(Engine engine, Agent owner, AgentList<? extends TransporterControl> pop) {
        // Instances created with an engine build their presentation at once; the other
        // constructors leave that to instantiateBaseStructure_xjal.
        super(engine, owner, pop);
        initPresentation();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // initOwnerHook is empty, so an owner change runs only the superclass handling.
        initOwnerHook();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initPresentation();
    }

    @MireMexInternalCodegenAPI
    private void initPresentation() {
        createLevels();
        initOwnerHook();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerHook() {
    }

    public TransporterControl() {
    }

    public TransporterControl(boolean automaticNavigation, boolean avoidCollisions, boolean resolveCollisions) {
        // Marks the parameters as set, then writes the fields directly, bypassing the setters and
        // their rejection handlers.
        markParametersAreSet();
        this.automaticNavigation = automaticNavigation;
        this.avoidCollisions = avoidCollisions;
        this.resolveCollisions = resolveCollisions;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // createShapeGroup must run before the icon is initialized below, because the icon
        // receives iconGroup.
        resetCollisionCount();
        createShapeGroup();
        initLevelElements();
        // Initialized only after initLevelElements has had its chance to add elements.
        mainLevel.initialize();
        presentation.initialize_xjal(false, false, new Object[] {mainLevel});
        icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.TransporterControl.icon", "modelElementDescriptors"), false, true, new Object[] {bodyShape, iconGroup});
        icon.setIconOffsets(0.0, 0.0);
        setupInitialConditions_xjal(TransporterControl.class);
        initPlaceholder();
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
        // The counter is reset here as well as in doCreate.
        resetCollisionCount();
    }

    @MireMexInternalCodegenAPI
    private void resetCollisionCount() {
        collisionCount = 0;
    }

    @Override
    public AgentList<? extends TransporterControl> getPopulation() {
        return (AgentList<? extends TransporterControl>) super.getPopulation();
    }

    @Override
    public List<? extends TransporterControl> agentsInRange(double maxRadius) {
        return (List<? extends TransporterControl>) super.agentsInRange(maxRadius);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType activity) {
        // No activity of this block is logged to the database.
        return false;
    }

    @Override
    public void onStartup() {
        super.onStartup();
        MHLSettings settings = getStartupConf().getSettings();
        // With null settings or auto-build off, build() and its control registration are not run
        // here.
        if (settings != null && settings.isAutoBuild()) {
            build();
        }
    }

}
