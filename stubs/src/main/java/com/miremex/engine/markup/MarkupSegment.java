// Stand-in for the simulation engine (host): MarkupSegment.
package com.miremex.engine.markup;

import java.io.Serializable;

public abstract class MarkupSegment implements IMarkupSegment, Serializable {
}
