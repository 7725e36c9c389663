/*
 * Draws the rail car densities found by a RailDensityMapProcessor on a level's density map, with
 * all drawing left to the inherited network controller; errors are thrown on rather than handled.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.AbstractDensityMapNetworkController;

/** Shows the densities of a {@link RailDensityMapProcessor} on the railroad density map of a level. */
class RailDensityMapController extends AbstractDensityMapNetworkController {
   private static final long serialVersionUID = 1L;

   RailDensityMapController(RailDensityMapProcessor processor, DensityMap densityMap, Level level) {
      super(processor, densityMap, level);
   }

   @Override
   public void handleError(Throwable t, Agent agent) {
      // Runtime exceptions are rethrown as they are; any other throwable, including an Error, is
      // wrapped in a RuntimeException.
      throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
   }
}
