/*
 * Hands out home reservations on nodes, building each node's list of homes lazily on its first
 * lookup and keeping nodes in first-seen order. Point nodes get one home; area nodes get one per
 * attractor, or else numberOfHomes slots. Area nodes without attractors grow an extra home
 * whenever all of theirs are taken. The collection and path variants call the single-node finders
 * node by node, so they share this lazy setup.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.PointNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the home reservations created on each node.
 */
class TransporterHomeRegistry implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Map<Node, List<NodeOccupancy>> homesByNode = new LinkedHashMap<>();

	/**
	 * finds nearest home on the node
	 */
	public NodeOccupancy findNearestHome(Node node, Point targetPoint, int numberOfHomes) {
		// numberOfHomes matters only on the first lookup for a node; later calls reuse the stored
		// list whatever count they pass.
		List<NodeOccupancy> homes = homesByNode.computeIfAbsent(node, n -> createHomes(n, numberOfHomes));
		NodeOccupancy home = homes.stream()
				.filter(NodeOccupancy::isFree)
				.sorted((d1, d2) -> Double.compare(d1.getNode().getPoint().distanceSq(targetPoint),
						d2.getNode().getPoint().distanceSq(targetPoint)))
				.findFirst()
				.orElse(null);
		// Growth is limited to area nodes that currently have no attractors. Such nodes get a
		// mutable ArrayList in createAreaHomes, while point and attractor lists are unmodifiable.
		if (home == null && canCreateHome(node)) {
			home = new NodeOccupancy(new LocationNode(node));
			homes.add(home);
		}
		return home;
	}

	/**
	 * find nearest home on corresponding node among collection of nodes
	 */
	public NodeOccupancy findNearestHomeIn(Collection<? extends Node> nodes, Point targetPoint, int numberOfHomes) {
		NodeOccupancy nearestReservation = null;
		double nearestDistanceSq = Double.POSITIVE_INFINITY;
		for (Node node : nodes) {
			// Each visited node is initialised and may gain an extra home even when another node
			// wins.
			NodeOccupancy nodeResult = findNearestHome(node, targetPoint, numberOfHomes);
			if (nodeResult == null) {
				continue;
			}
			double distanceSq = nodeResult.getNode().getPoint().distanceSq(targetPoint);
			// The strict comparison keeps the earlier node on ties. Nodes without a free home are
			// skipped, so null means none had one.
			if (distanceSq < nearestDistanceSq) {
				nearestDistanceSq = distanceSq;
				nearestReservation = nodeResult;
			}
		}
		return nearestReservation;
	}

	/**
	 * finds available home on the node
	 */
	public NodeOccupancy findAvailableHome(Node node, int numberOfHomes) {
		List<NodeOccupancy> homes = homesByNode.computeIfAbsent(node, n -> createHomes(n, numberOfHomes));
		// Unlike findNearestHome, this takes the first free home in creation order, regardless of
		// distance.
		NodeOccupancy home = homes.stream()
				.filter(NodeOccupancy::isFree)
				.findFirst()
				.orElse(null);
		if (home == null && canCreateHome(node)) {
			home = new NodeOccupancy(new LocationNode(node));
			homes.add(home);
		}
		return home;
	}

	/**
	 * finds first available home on the nodes in collection
	 */
	public NodeOccupancy findAvailableHomeIn(Collection<? extends Node> nodes, int numberOfHomes) {
		for (Node node : nodes) {
			NodeOccupancy home = findAvailableHome(node, numberOfHomes);
			if (home != null) {
				return home;
			}
		}
		return null;
	}

	/**
	 * Iterates candidate path nodes starting after currentPathCursor (wrapping) and returns
	 * first node with a free home, or null if none.
	 */
	public Pair<NodeOccupancy, Integer> findNextAvailableHome(List<? extends Node> pathNodes, int currentPathCursor, int numberOfHomes) {

		// search next available home
		for (int i = currentPathCursor + 1; i < pathNodes.size(); i++) {
			// With 5 nodes and cursor 2, nodes 3 and 4 are tried here, then 0, 1 and 2 in the
			// wrap-around loop. A cursor of -1 covers every node in this loop alone.
			NodeOccupancy home = findAvailableHome(pathNodes.get(i), numberOfHomes);
			if (home != null) {
				return Pair.of(home, i);
			}
		}

		// search from beginning if nothing is found
		for (int i = 0; i < pathNodes.size() && i <= currentPathCursor; i++) {
			NodeOccupancy home = findAvailableHome(pathNodes.get(i), numberOfHomes);
			if (home != null) {
				return Pair.of(home, i);
			}
		}

		// An empty path list reaches here without any lookup.
		return null;
	}

	/**
	 * Additional homes can be created only on area nodes without attractors
	 */
	private boolean canCreateHome(Node node) {
		// An area node without attractors can always grow, so findAvailableHome never returns null
		// for it.
		if (node instanceof AreaNode) {
			AreaNode<?> areaNode = (AreaNode<?>) node;
			if (areaNode.getAttractors().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private List<NodeOccupancy> createHomes(Node node, int numberOfHomes) {
		if (node instanceof PointNode) {
			return createPointHomes((PointNode) node);
		} else if (node instanceof AreaNode) {
			return createAreaHomes((AreaNode<?>) node, numberOfHomes);
		}
		// Any other node type fails here, and computeIfAbsent then stores no entry for that node.
		throw new RuntimeException("Internal error: Unsupported node type");
	}

	private List<NodeOccupancy> createPointHomes(PointNode node) {
		return Collections.singletonList(new NodeOccupancy(new LocationNode(node)));
	}

	private List<NodeOccupancy> createAreaHomes(AreaNode<?> node, int numberOfHomes) {
		List<?> attractors = node.getAttractors();
		if (!attractors.isEmpty()) {
			List<NodeOccupancy> result = new ArrayList<>(attractors.size());
			for (Attractor attractor : (List<Attractor>) attractors) {
				result.add(new NodeOccupancy(new LocationAttractor(attractor)));
			}
			// Attractor homes are fixed at one per attractor, so the list is made unmodifiable.
			return Collections.unmodifiableList(result);
		}
		// Each slot i of numberOfHomes gets its own location. A count of zero gives an empty list,
		// so the first lookup creates an extra home; a negative count makes the ArrayList
		// constructor throw IllegalArgumentException.
		List<NodeOccupancy> result = new ArrayList<>(numberOfHomes);
		for (int i = 0; i < numberOfHomes; i++) {
			result.add(new NodeOccupancy(new LocationNode(node, i, numberOfHomes)));
		}
		return result;
	}

}
