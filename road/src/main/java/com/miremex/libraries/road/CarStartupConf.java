package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentArrayList;
import com.miremex.engine.AgentDestroyListener;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.markup.RoadNetwork;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all car blocks, provides interfaces to group them and create/get 
 * {@link RoadNetworkDescriptor}'s.
 */
class CarStartupConf implements Serializable {

	/**
	 * Key under which each root agent stores its shared blocks population.
	 */
	private static enum CustomObjectKey {
		BLOCKS_POPULATION_KEY
	}

	/**
	 * Moves the agent to a population that is shared by all block objects of a root agent.
	 * 
	 * @param blockExtension the agent to move
	 * @param carBlockAgent an agent whose root agent owns the shared population
	 */
	static void moveToBlocksPopulation(Agent blockExtension, Agent carBlockAgent) {
		Agent rootAgent = carBlockAgent.getRootAgent();
		ExtRootModelAgent rootModelExt = (ExtRootModelAgent) rootAgent.ext(ExtRootModelAgent.class);
		AgentList<Agent> blocks = (AgentList<Agent>)rootModelExt.getCustomObject(CustomObjectKey.BLOCKS_POPULATION_KEY, 
				()-> createBlocksPopulation(rootAgent, rootModelExt));
		blockExtension.goToPopulation(blocks);
	}

	/**
	 * When the root agent is destroyed, onDestroy is called on every agent still in the
	 * population.
	 */
	private static AgentList<Agent> createBlocksPopulation(Agent rootAgent, ExtRootModelAgent rootModelExt) {
		AgentArrayList<Agent> blocks = new AgentArrayList<>(rootAgent);
		rootModelExt.addDestroyListener(new AgentDestroyListener() {
			
			private static final long serialVersionUID = 4685866178254172282L;

			public void onDestroy(Agent rootAgent) {
				blocks.forEach(Agent::onDestroy);
			}
		});
		return blocks;
	}
	
	/**
	 * Stores all {@link RoadNetworkDescriptor} objects. Each road network is to have only one descriptor.
	 */
	@MireMexCustomSerialization
	final transient Map<RoadNetwork, RoadNetworkDescriptor> roadNetworkDescriptors = new LinkedHashMap<>();
	
	@MireMexCustomSerialization
	private final transient List<CarBlock_xjal> blocks = new ArrayList<>();
	
	private boolean initialized = false;
	
	/**
	 * Runs only once. Explicitly attached descriptors are refreshed first, then default
	 * descriptors are created for the remaining networks. Requires at least one block; with none,
	 * next() throws NoSuchElementException.
	 */
	void initialize() {
		if (!initialized) {
			initialized = true;
			// init all descriptors
			for (RoadNetworkDescriptor roadNetworkDescriptor : roadNetworkDescriptors.values()) {
				roadNetworkDescriptor.refresh();
			}
			// create missing road network descriptors, if a network has no attached RoadNetworkDescriptor explicitly
			Agent blockAgent = (Agent) blocks.iterator().next();
			SimulationTimeGuard.INSTANCE.check(this, blockAgent);
			ExtRootModelAgent rootModelExt = (ExtRootModelAgent)blockAgent.getRootAgent().ext(ExtRootModelAgent.class); 
			@SuppressWarnings("unchecked")
			Set<RoadNetwork> rns = (Set<RoadNetwork>)rootModelExt.getCustomObject(RoadNetwork.class);
			if (rns != null) {
				for (RoadNetwork roadNetwork : rns) {
					getOrCreateDescriptor(roadNetwork, blockAgent);
				}
				// Cleared after use so the same networks are not processed again.
				rootModelExt.setCustomObject(RoadNetwork.class, null);
			}
		}
	}
	
	/**
	 * Returns the descriptor of the road network, creating one with default parameters if there is none.
	 */
	RoadNetworkDescriptor getOrCreateDescriptor(RoadNetwork roadNetwork, Agent blockAgent) {
		RoadNetworkDescriptor descriptor = roadNetworkDescriptors.get(roadNetwork);
		if (descriptor == null) {
			descriptor = new RoadNetworkDescriptor();
			descriptor.setParametersToDefaultValues();
			descriptor.roadNetwork = roadNetwork;
			moveToBlocksPopulation(descriptor, blockAgent);
			descriptor.refresh();
			roadNetworkDescriptors.put(roadNetwork, descriptor);
		}
		return descriptor;
	}
	
	/**
	 * A second descriptor for the same network is an error. Other blocks are appended without any
	 * duplicate check.
	 */
	void addBlock(CarBlock_xjal carBlock) {
		if (carBlock instanceof RoadNetworkDescriptor) {
			RoadNetworkDescriptor descriptor = (RoadNetworkDescriptor) carBlock;
			if (roadNetworkDescriptors.containsKey(descriptor.roadNetwork)) {
				throw new RuntimeException("INTERNAL ERROR: Cannot have two road network descriptors for one road network");
			}
			roadNetworkDescriptors.put(descriptor.roadNetwork, descriptor);
		}
		blocks.add(carBlock);
	}
	
	void removeBlock(CarBlock_xjal carBlock) {
		if (carBlock instanceof RoadNetworkDescriptor) {
			RoadNetworkDescriptor descriptor = (RoadNetworkDescriptor) carBlock;
			// Removes the entry keyed by this descriptor's network, whichever descriptor is
			// currently mapped to it.
			roadNetworkDescriptors.remove(descriptor.roadNetwork);
		}
		blocks.remove(carBlock);
	}

	private static final long serialVersionUID = 1L;
	
}
