/*
 * Ties a PedDensityGrid to a density map on one level through the abstract controller. It changes
 * only error handling, so failures go to PedErrors.report with the agent involved.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDensityMapGridController;

class PedDensityMapController extends AbstractDensityMapGridController {
    private static final long serialVersionUID = 1L;

    public PedDensityMapController(PedDensityGrid grid, DensityMap map, Level level) {
        super(grid, map, level);
    }

    @Override
    public void handleError(Throwable throwable, Agent agent) {
        PedErrors.report(throwable, agent);
    }
}
