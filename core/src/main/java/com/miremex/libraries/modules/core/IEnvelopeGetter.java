/*
 * A single-method interface that returns a JTS envelope for a given level, so a lambda can
 * implement it.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.markup.Level;

import org.locationtech.jts.geom.Envelope;

@FunctionalInterface
public interface IEnvelopeGetter {
  Envelope getEnvelope(Level level);
}
