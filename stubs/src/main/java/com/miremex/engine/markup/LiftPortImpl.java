// Stand-in for the simulation engine (host): LiftPortImpl.
package com.miremex.engine.markup;

import java.io.Serializable;

public class LiftPortImpl implements MarkupPort, Serializable {
}
