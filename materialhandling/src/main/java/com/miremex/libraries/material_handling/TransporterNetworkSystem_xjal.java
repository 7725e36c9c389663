/*
 * Keeps one path controller per path and one node controller per node of a network. Each
 * controller is built the first time it is asked for, and the same one is returned afterwards. A
 * new controller is given its path or node before it is created and started as an embedded block
 * of this system. Node controllers are also set on their node's descriptor in the settings, while
 * path controllers are kept only in the map.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The controllers of the paths and nodes of one path network, made on first use and attached to
 * the library descriptors of their path or node; the settings keep one system per network.
 */
public class TransporterNetworkSystem_xjal extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	transient Network network;
	@MireMexCustomSerialization
	private transient Map<Path, TransporterPathController_xjal<Agent>> pathControllers = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private transient Map<Node, TransporterNodeController_xjal<Agent>> nodeControllers = new LinkedHashMap<>();

	public TransporterNetworkSystem_xjal(Engine engine, Agent owner, AgentList<? extends TransporterNetworkSystem_xjal> list) {
		super(engine, owner, list);
	}

	/** The controller of {@code path}. */
	TransporterPathController_xjal<Agent> forPath(Path path) {
		// Because of computeIfAbsent, repeated calls for one path share a single controller, so
		// its items and waiting enter commands stay together.
		return pathControllers.computeIfAbsent(path, p -> {
			TransporterPathController_xjal<Agent> controller = new TransporterPathController_xjal<>(getEngine(), this, null);
			controller.path = p;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			return controller;
		});
	}

	/** The controller of {@code node}. */
	TransporterNodeController_xjal<Agent> forNode(Node node) {
		return nodeControllers.computeIfAbsent(node, n -> {
			TransporterNodeController_xjal<Agent> controller = new TransporterNodeController_xjal<>(getEngine(), this, null);
			controller.node = n;
			controller.createAsEmbedded();
			controller.startAsEmbedded();
			getSettings().describe(n).setController(controller);
			return controller;
		});
	}

	/**
	 * Null when the owner is not an MHLSettings; a node controller's get_MHLSettings passes this
	 * result on unchanged.
	 */
	public MHLSettings get_MHLSettings() {
		return getOwner() instanceof MHLSettings ? (MHLSettings) getOwner() : null;
	}
}
