/*
 * Supplies railroad density maps. A processor covers all railway networks of a level, and a
 * controller wraps that processor together with a density map. isAccessed reports support only for
 * a railroad map type on a network basis.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.libraries.modules.core.IDensityMapController;
import com.miremex.libraries.modules.core.IDensityMapFactory;
import com.miremex.libraries.modules.core.IDensityMapProcessor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Factory of density map controllers and processors
 */
class RailDensityMapFactory implements IDensityMapFactory, Serializable {
	private static final long serialVersionUID = 1L;
	RailSettings settings;

	public RailDensityMapFactory(RailSettings settings){
		this.settings = settings;
	}
	
	@Override
	public IDensityMapProcessor createProcessor(Level level, DensityMapType mapType, DensityMapBasisType basisType, AreaUnits specifiedUnits) {
		// Each network is cast to DensityMapCompatibleNetwork, so one that does not implement it
		// throws ClassCastException. The HashSet collapses duplicates.
		Object trackElementsForProcessor = level.getRailwayNetworks().stream().map(DensityMapCompatibleNetwork.class::cast).collect(Collectors.toCollection(HashSet::new));
		
		return new RailDensityMapProcessor(level, (Set)trackElementsForProcessor, specifiedUnits);
	}
	
	@Override
	public IDensityMapController createController(Level level, IDensityMapProcessor processor, DensityMap densityMap) {
		// The processor must be a RailDensityMapProcessor, such as one from createProcessor;
		// anything else fails the cast.
		return new RailDensityMapController((RailDensityMapProcessor)processor, densityMap, level);
	}

	@Override
	public boolean isAccessed(DensityMapType mapType, DensityMapBasisType basisType) {
		// Every other combination of map type and basis returns false.
		if(mapType == DensityMapType.RAILROAD && basisType == DensityMapBasisType.NETWORK) {
			return true;
		}
		return false;
	}

}
