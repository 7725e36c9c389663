// Stand-in for the simulation engine (host): AbstractMarkup.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.io.Serializable;

public abstract class AbstractMarkup implements Serializable {
    /** The agent whose space the markup lies in. */
    public abstract Agent getSpace();
}
