package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;
import com.miremex.engine.markup.density_map.DensityMapUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods for managing agent density on the network.
 */
@MireMexInternalLibraryAPI
public abstract class AbstractNetworkDensityProcessor implements IAgentContainer, IDensityMapNetworkProcessor, IUpdatable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Processor area units, may be null.
	 */
	private final AreaUnits areaUnits;

	private final Level level;

	/**
	 * Filled lazily: an adapter is created the first time an agent is found on an element.
	 * Insertion order is kept.
	 */
	private Map<DensityMapCompatibleNetworkElement, DensityNetworkElement> elementMap = new LinkedHashMap<>();

	/**
	 * Stays an empty set unless the constructor receives a non-empty set.
	 */
	private Set<DensityMapCompatibleNetwork> networks = new LinkedHashSet<>();

	private Set<Agent> agents = new LinkedHashSet<>();

	/**
	 * Density change listeners.
	 */
	private DensityListenersContainer listeners = new DensityListenersContainer();

	public AbstractNetworkDensityProcessor(Level root, Set<DensityMapCompatibleNetwork> networks, AreaUnits areaUnits) {
		this.level = root;
		this.areaUnits = areaUnits;

		setNetworks(networks);
	}

	/**
	 * Returns the calculated density for the given network element. If the given object is not a network element
	 * or is not registered within this processor, the function returns 0.
	 *
	 * @param element the network element which density you want to know
	 * @return the density value of the given network element
	 */
	@Override
	public <NE> double getDensity(NE element) {
		// Objects that are not network elements, and elements never registered, both give 0.
		if (element instanceof DensityMapCompatibleNetworkElement) {
			return getElementDensity((DensityMapCompatibleNetworkElement) element);
		}
		return 0;
	}

	private double getElementDensity(DensityMapCompatibleNetworkElement element) {
		return elementMap.containsKey(element) ? elementMap.get(element).getDensity() : 0.0;
	}

	/**
	 * Returns the registered networks.
	 */
	@Override
	public Set<DensityMapCompatibleNetwork> getNetworks() {
		return networks;
	}

	/**
	 * Returns objects of network elements.
	 */
	@Override
	public final Set<DensityMapCompatibleNetworkElement> getNetworkElementsSet() {
		// Returns the map's own key view, not a copy, so it grows as agents reach new elements.
		return elementMap.keySet();
	}

	@Override
	public AreaUnits getAreaUnits() {
		return areaUnits;
	}

	@Override
	public LengthUnits getLengthUnits() {
		return areaUnits == null ? null : areaUnits.getLengthUnits();
	}

	/**
	 * Returns network objects of the processor.
	 */
	public Set<DensityMapCompatibleNetworkElement> getNetworkElements() {
		return elementMap.keySet();
	}

	public DensityNetworkElement getDensityNetworkElement(DensityMapCompatibleNetworkElement element) {
		return elementMap.get(element);
	}

	/**
	 * Adds the agent density to the processor and updates all necessary network objects calculated densities.
	 * The agent should present within one of the registered networks.
	 *
	 * @param agent the new agent to add
	 */
	@Override
	public void addAgent(Agent agent) {
		if (agent == null) return;

		// A set, so a repeated add keeps one entry and updateAgent then finds no change.
		agents.add(agent);

		updateAgent(agent);
	}

	@Override
	public void removeAgent(Agent agent) {
		if (agent == null || !agents.contains(agent)) {
			return;
		}

		DensityExtension ext = DensityExtension.ext(agent);
		DensityNetworkElement previousLink = ext.getDensityNetworkElement();
		// Subtracts from the element the density was last added to, then forgets it, so a later
		// add cannot subtract twice.
		if (previousLink != null) {
			applyAgentDensity(agent, previousLink, false);
			ext.setDensityNetworkElement(null);
		}
		// Removed last, after the element's density has been corrected.
		agents.remove(agent);
	}

	/**
	 * Makes the NetworkDensityProcessor recalculate internal network elements density according to registered agents.
	 */
	@Override
	public void update() {
		agents.forEach(this::updateAgent);
	}

	private void updateAgent(Agent agent) {
		try {
			DensityExtension ext = DensityExtension.ext(agent);
			DensityNetworkElement previousLink = ext.getDensityNetworkElement();
			// May register a new adapter as a side effect.
			DensityNetworkElement calculatedElement = findAgentElement(agent);

			// Identity comparison. It also matches when both are null, for an agent outside all
			// networks.
			if (previousLink == calculatedElement) {
				// the agent has remained in the same link - nothing to change
				return;
			}

			// if the agent has left a link, change its density there
			applyAgentDensity(agent, previousLink, false);

			// assign a new link to the extension
			ext.setDensityNetworkElement(calculatedElement);

			// if the agent has entered a new link, change its density value there
			applyAgentDensity(agent, calculatedElement, true);
		} catch (Throwable e) {
			// Caught for each agent, so in update one failure does not stop the remaining agents.
			handleError(e, agent);
		}
	}

	private void applyAgentDensity(Agent agent, DensityNetworkElement link, boolean add) {
		// Returns at once for null, so the first placement only adds and leaving all networks only
		// subtracts.
		if (link == null || link.getNetworkElement() == null) return;

		DensityMapCompatibleNetworkElement activeLink = link.getNetworkElement();
		// The same modifier is used with opposite signs, so an add followed by a remove on one
		// element nets to zero.
		double densityModifier = DensityMapUtils.calculateDensityModifier(activeLink, agent, areaUnits) * (add ? 1 : -1);
		DensityNetworkElement densityLink = elementMap.get(activeLink);
		// Only adapters present in elementMap are changed.
		if (densityLink == null) {
			return; // previous link not found
		}
		densityLink.setDensity(densityLink.getDensity() + densityModifier);
	}

	private DensityNetworkElement createElement(DensityMapCompatibleNetworkElement el) {
		return new DensityNetworkElement(this, el);
	}

	@Override
	public void addListener(IDensityListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public void removeListener(IDensityListener listener) {
		listeners.removeListener(listener);
	}

	@Override
	public void onDensityChanged(IDensityMapItem item, double newDensity) {
		// Only network-basis items are forwarded to the listeners.
		if (item == null || item.getBasisType() != DensityMapBasisType.NETWORK) return;
		listeners.onDensityChanged(item, newDensity);
	}

	// region data validation

	/**
	 * Stores a copy of the given networks if the set is not empty.
	 */
	private void setNetworks(Set<DensityMapCompatibleNetwork> networks) {
		// Null or empty input keeps the default set. Otherwise the input is copied into a HashSet,
		// so later changes to the caller's set do not affect it, and the caller's iteration order
		// is not kept.
		if (networks == null || networks.isEmpty()) return;
		this.networks = new HashSet<>(networks);
	}

	/**
	 * Returns a registered element that corresponds to the agent current location. Returns null if the agent is out
	 * of registered elements.
	 * Method creates and registers an adapter object if the agent has entered a new element. The new adapter is
	 * returned as a result.
	 */
	private DensityNetworkElement findAgentElement(Agent agent) {
		DensityMapCompatibleNetwork network = getAgentNetwork(agent);
		if (network == null || !isCompatibleNetwork(network)) {
			return null; // the agent is out of the processor networks
		}
		DensityMapCompatibleNetworkElement el = getAgentNetworkElement(agent);
		if (el == null || !isCompatibleElement(el)) {
			return null; // the agent is out of the networks
		}
		if (el.getDensityMapCompatibleNetwork() != network) {
			// different network object has been returned instead of the agent's one
			// the agent is assumed to be out of the networks set
			return null;
		}
		// Only MarkupShape elements are checked against the level; other elements pass this test.
		if (el instanceof MarkupShape && ((MarkupShape) el).getLevel() != level) {
			// the element is located on a different level
			// the agent is assumed to be out of the networks set
			return null;
		}
		// the agent element, register new one if needed
		return elementMap.computeIfAbsent(el, this::createElement);
	}

	/**
	 * True only for a non-null DensityMapCompatibleNetworkElement that isCompatibleElement
	 * accepts.
	 */
	protected boolean isValidElement(Object o) {
		return o != null && o instanceof DensityMapCompatibleNetworkElement
				&& isCompatibleElement((DensityMapCompatibleNetworkElement) o);
	}

	// endregion
}
