/*
 * Implemented by objects that expose one JTS bounding envelope, with no level argument.
 */
package com.miremex.libraries.modules.core;

import org.locationtech.jts.geom.Envelope;

public interface IHasEnvelope {
  Envelope getEnvelope();
}
