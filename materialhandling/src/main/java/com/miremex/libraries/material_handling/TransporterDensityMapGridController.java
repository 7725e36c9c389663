package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDensityMapGridController;

/**
 * Transporter heat map grid controller. Just sets exception handler, which is unique for transporters
 */
class TransporterDensityMapGridController extends AbstractDensityMapGridController
{
  private static final long serialVersionUID = 1L;

  /**
   * TransporterDensityMapGridController class constructor
   * @param grid
   * @param location the level on which the grid should be displayed
   */
  public TransporterDensityMapGridController(TransporterDensityGrid grid, DensityMap densityMap, Level location)
  {
    super(grid, densityMap, location);
  }

  /**
   * Re-throws the error wrapped with TransporterFleet.FleetException.
   * @param ex
   */
  @Override
  public void handleError(Throwable ex, Agent agent) {
    // Same as the grid: an exception thrown by rethrowFleetException escapes as is. Otherwise ex
    // is wrapped with the agent, so this method never returns normally.
    MaterialHandlingUtils.rethrowFleetException(ex);
    throw new TransporterFleet.FleetException(ex, agent);
  }
}
