// Stand-in for the simulation engine (host): AbstractMarkup.
package com.miremex.engine.markup;

import java.io.Serializable;

public abstract class AbstractMarkup implements Serializable {
}
