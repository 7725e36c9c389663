/*
 * Movement-side view of a transporter, combining its settings, a state-change callback, an
 * intersectable bounding shape, its extension and route locations for trailers.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.core.IIntersectableShape;

public interface ITransporterMovementData extends TransporterSettings {
  void onTransporterStateChanged();

  IIntersectableShape getBoundingShape();

  TransporterExtension getTransporterExt();

  IRouteLocation getTrailerLocation(TrailerDelegate trailerDelegate);
}
