/*
 * Keeps a directed graph whose nodes and arcs are each found by a caller-supplied value through
 * insertion-ordered maps. The same nodes and arcs are also held in lists and in each node's
 * incoming and outgoing arc lists. addArc looks up both endpoint nodes by value and wires the new
 * arc into all of these structures, and removeArc unwires it the same way. Ids come from per-graph
 * counters that only clear resets, so ids are not reused between clears.
 */
package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple directed graph implementation with values attached to nodes and arcs.
 * 
 * @param <NodeValueType> user-defined type of a node object
 * @param <ArcValueType> user-defined type of an arc object
 */
class Graph<NodeValueType, ArcValueType> implements Serializable {

	/**
	 * One entry per value. Adding a second node with an equal value replaces the map entry, but
	 * both nodes stay in the nodes list, so getNode returns the later one.
	 */
	protected Map<NodeValueType, Node> nodesByValue = new LinkedHashMap<>();
	protected Map<ArcValueType, Arc> arcsByValue = new LinkedHashMap<>();
	protected List<Node> nodes = new ArrayList<>();
	protected List<Arc> arcs = new ArrayList<>();
	/**
	 * Next ids for arcs and nodes. removeArc does not decrement them.
	 */
	protected int arcCount = 0;
	protected int nodeCount = 0;

	/**
	 * Cleans up all parts of the graph
	 */
	public void clear() {
		nodesByValue.clear();
		arcsByValue.clear();
		nodes.clear();
		arcs.clear();
		arcCount = 0;
		nodeCount = 0;
	}

	public Graph() {
	}
	
	/**
	 * Counts only nodes. Arcs cannot exist without nodes, because addArc needs both endpoints.
	 */
	public boolean isEmpty() {
		if (nodes.size() == 0)
			return true;
		else
			return false;
	}
	
	@Override
	public String toString() {
		return nodes.size() + " nodes, " + arcs.size() + " arcs";
	}

	public class Node implements Serializable {

		protected final int id;
		protected final NodeValueType value;
		protected final List<Arc> arcsIn;
		protected final List<Arc> arcsOut;

		private Node() {
			this(null);
		}

		/**
		 * Takes the counter before incrementing it, so the first node gets id 0 and the next gets
		 * id 1.
		 */
		private Node(NodeValueType value) {
			id = nodeCount++;
			this.arcsIn = new ArrayList<Arc>();
			this.arcsOut = new ArrayList<Arc>();
			this.value = value;
		}

		public NodeValueType getValue() {
			return value;
		}
		
		/**
		 * A read-only view. Graph changes these lists directly through its own methods.
		 */
		public List<Arc> getArcsIn() {
			return Collections.unmodifiableList(arcsIn);
		}

		/**
		 * Null when the node has no incoming arc. Otherwise it is the earliest added arc still
		 * present.
		 */
		public Arc getFirstArcIn() {
			return (arcsIn.size() > 0) ? arcsIn.get(0) : null;
		}

		public List<Arc> getArcsOut() {
			return Collections.unmodifiableList(arcsOut);
		}

		public Arc getFirstArcOut() {
			return (arcsOut.size() > 0) ? arcsOut.get(0) : null;
		}

		public int getId() {
			return id;
		}
		
		@Override
		public String toString() {
			return "Node(" + value + ")";
		}
		
		private static final long serialVersionUID = 1L;
	}

	public class Arc implements Serializable {

		protected final int id;

		protected final ArcValueType value;
		protected final Node source;
		protected final Node dest;

		private Arc() {
			this(null, null, null);
		}

		/**
		 * Every arc consumes an id, including one made by the no-argument constructor.
		 */
		private Arc(ArcValueType value, Node source, Node dest) {
			this.value = value;
			this.source = source;
			this.dest = dest;
			id = arcCount++;
		}

		public ArcValueType getValue() {
			return value;
		}

		public Node getSource() {
			return source;
		}

		public Node getDest() {
			return dest;
		}

		public int getId() {
			return id;
		}
		
		@Override
		public String toString() {
			String s = "Arc(" + value + "): ";
			s += source + " -> " + dest;
			return s;
		}

		private static final long serialVersionUID = 1L;
	}

	// -------- Adding and removing elements

	public Node addNode(NodeValueType nodeValue) {
		Node n = new Node(nodeValue);
		nodesByValue.put(nodeValue, n);
		nodes.add(n);
		return n;
	}

	/**
	 * Returns null and adds nothing if either endpoint value has no node. A self-loop is allowed
	 * and lands in the same node's out and in lists.
	 */
	public Arc addArc(ArcValueType arcValue, NodeValueType fromNode, NodeValueType toNode) {
		Node from = nodesByValue.get(fromNode);
		Node to = nodesByValue.get(toNode);
		if (from == null || to == null)
			return null;
		Arc a = new Arc(arcValue, from, to);
		arcsByValue.put(arcValue, a);
		arcs.add(a);
		from.arcsOut.add(a);
		to.arcsIn.add(a);
		return a;
	}

	/**
	 * Does nothing for an unknown value. Nodes are left in place even if they are left with no
	 * arcs.
	 */
	public void removeArc(ArcValueType arcValue) {
		Arc arc = getArc(arcValue);
		if (arc != null) {
			arcsByValue.remove(arcValue);
			arcs.remove(arc);
			arc.getSource().arcsOut.remove(arc);
			arc.getDest().arcsIn.remove(arc);
		}
	}
	
	// -------- Queries

	public boolean hasNode(NodeValueType nodeValue) {
		return nodesByValue.containsKey(nodeValue);
	}
	
	/**
	 * A linear scan of the nodes list.
	 */
	public boolean containsNode(Node node) {
		return nodes.contains(node);
	}

	public boolean containsArc(Arc arc) {
		return arcs.contains(arc);
	}

	public Node getNode(NodeValueType nodeValue) {
		return nodesByValue.get(nodeValue);
	}

	public Arc getArc(ArcValueType arcValue) {
		return arcsByValue.get(arcValue);
	}

	public List<Arc> getArcs() {
		return Collections.unmodifiableList(arcs);
	}

	public List<Node> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	private static final long serialVersionUID = 1L;
}
