// Stand-in for the simulation engine (host): AgentAnimationSettings.
package com.miremex.engine.presentation;

import java.io.Serializable;

public class AgentAnimationSettings implements Serializable {
    /** The two animation option words a block gives (kept only; nothing is drawn). */
    private final long options, mask;

    public AgentAnimationSettings(long options, long mask) {
        this.options = options;
        this.mask = mask;
    }
}
