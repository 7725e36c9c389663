/*
 * Records a path through a Graph as two parallel lists of nodes and arcs, where arc i joins node i
 * to node i+1, so a complete path holds one more node than arcs. A path is started with addNode
 * and grown at either end with prepend or append, which add an arc and a node together to keep
 * that pairing. appendPath joins two paths that share an end node.
 */
package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GraphPath<NodeValueType, ArcValueType> implements Serializable{

	private final List<Graph<NodeValueType, ArcValueType>.Node> nodes = new ArrayList<Graph<NodeValueType, ArcValueType>.Node>();
	private final List<Graph<NodeValueType, ArcValueType>.Arc> arcs = new ArrayList<Graph<NodeValueType, ArcValueType>.Arc>();

	
	private static final long serialVersionUID = 1L;
	public GraphPath() {
	}

	public void addNode(Graph<NodeValueType, ArcValueType>.Node node) {
		nodes.add(node);
	}

	public void prepend(Graph<NodeValueType, ArcValueType>.Arc arc, Graph<NodeValueType, ArcValueType>.Node node) {
		arcs.add(0, arc);
		nodes.add(0, node);
	}

	public void append(Graph<NodeValueType, ArcValueType>.Arc arc, Graph<NodeValueType, ArcValueType>.Node node) {
		arcs.add(arc);
		nodes.add(node);
	}
	
	void setNode(int index, Graph<NodeValueType, ArcValueType>.Node node) {
		this.nodes.set(index, node);
	}
	
	void setArc(int index, Graph<NodeValueType, ArcValueType>.Arc arc) {
		this.arcs.set(index, arc);
	}

	public int nodeCount() {
		return nodes.size();
	}

	public int arcCount() {
		return arcs.size();
	}

	public boolean containsNodeValue(NodeValueType value) {
		for (Graph<NodeValueType, ArcValueType>.Node node : nodes) {
			// Matches by reference identity, not equals, so an equal but distinct value is not
			// found; findNode matches the same way.
			if (node.getValue() == value) {
				return true;
			}
		}
		return false;
	}

	public Graph<NodeValueType, ArcValueType>.Node findNode(NodeValueType value) {
		for (Graph<NodeValueType, ArcValueType>.Node node : nodes) {
			if (node.getValue() == value) {
				return node;
			}
		}
		return null;
	}

	public Graph<NodeValueType, ArcValueType>.Node firstNode() {
		return nodes.size() > 0 ? nodes.get(0) : null;
	}

	public Graph<NodeValueType, ArcValueType>.Node lastNode() {
		return nodes.size() > 0 ? nodes.get(nodes.size() - 1) : null;
	}

	public List<Graph<NodeValueType, ArcValueType>.Node> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public List<Graph<NodeValueType, ArcValueType>.Arc> getArcs() {
		return Collections.unmodifiableList(arcs);
	}

	/**
	 * Uses the first occurrence of the node; the last node has no outgoing arc and yields null, as
	 * does a node not on the path.
	 */
	public Graph<NodeValueType, ArcValueType>.Arc arcAfter(Graph<NodeValueType, ArcValueType>.Node node) {
		if (!nodes.contains(node)) {
			return null;
		}
		int pos = nodes.indexOf(node);
		if (pos == nodes.size() - 1) {
			return null;
		} else {
			return arcs.get(pos);
		}
	}

	
	public void appendPath(GraphPath<NodeValueType, ArcValueType> other) {
		// The shared node must be the same object; the other path's first node is skipped so it is
		// not duplicated, and its arcs are copied in step with its remaining nodes.
		if (lastNode() == other.firstNode()) {
			for (int i = 1; i < other.nodes.size(); i++) {
				arcs.add(other.arcs.get(i - 1));
				nodes.add(other.nodes.get(i));
			}
		} else {
			throw new RuntimeException("The last node of current path is not equal to the first node of the path being appended");
		}
	}

}
