// Stand-in for the simulation engine (host): DensityMapUtils.
package com.miremex.engine.markup.density_map;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.Level;

public class DensityMapUtils {
    /** Densities closer than this are equal. */
    private static final double EQUALITY_TOLERANCE = 1e-9;

    /** Density as shown on a map: rounded to two decimals. */
    public static double roundDensity(double density) {
        return Math.round(density * 100.0) / 100.0;
    }

    public static boolean areDensitiesEqual(double d1, double d2) {
        return Math.abs(d1 - d2) < EQUALITY_TOLERANCE;
    }

    /** The agent's level if it holds a density map of this type and basis, else null. */
    public static Level findLevelWithDensityMap(Agent agent, DensityMapType type, DensityMapBasisType basisType) {
        return agent == null ? null : findLevelWithDensityMap(agent.getLevel(), type, basisType);
    }

    /** The level itself if it holds a density map of this type and basis, else null. */
    public static Level findLevelWithDensityMap(Level level, DensityMapType type, DensityMapBasisType basisType) {
        return level != null && level.getDensityMap(type, basisType) != null ? level : null;
    }

    /** Density one agent adds to an element: one agent over the element's area. */
    public static double calculateDensityModifier(DensityMapCompatibleNetworkElement element, Agent agent, AreaUnits areaUnits) {
        return 1.0 / element.getDensityMapArea(areaUnits);
    }
}
