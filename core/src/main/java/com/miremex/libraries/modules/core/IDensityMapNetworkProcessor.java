package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;

import java.util.Set;

/**
 * Processor whose items are network elements, basis NETWORK. isCompatibleNetwork and
 * isCompatibleElement decide what it accepts. getNetworks and getNetworkElementsSet list the
 * compatible networks and elements.
 */
public interface IDensityMapNetworkProcessor extends IDensityMapProcessor {

    /**
     * @return all compatible network elements
     */
    Set<DensityMapCompatibleNetworkElement> getNetworkElementsSet();

    /**
     * Checks compatibility between processor and network
     *
     * @param compatibleNetwork network to check
     * @return true if network can add to processor
     */
    @MireMexInternalLibraryAPI
    boolean isCompatibleNetwork(DensityMapCompatibleNetwork compatibleNetwork);

    /**
     * Checks compatibility between processor and element
     *
     * @param elem element to check
     * @return true if element can add to processor
     */
    @MireMexInternalLibraryAPI
    boolean isCompatibleElement(DensityMapCompatibleNetworkElement elem);


    /**
     * @param elem map compatible element
     * @return density value
     */
    <NE> double getDensity(NE elem);

    /**
     * Network associated with the given agent.
     */
    DensityMapCompatibleNetwork getAgentNetwork(Agent agent);

    /**
     * Network element associated with the given agent.
     */
    DensityMapCompatibleNetworkElement getAgentNetworkElement(Agent agent);

    /**
     * @return all compatible network
     */
    Set<DensityMapCompatibleNetwork> getNetworks();

}
