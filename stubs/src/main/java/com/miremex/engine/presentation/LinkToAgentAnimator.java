// Stand-in for the simulation engine (host): LinkToAgentAnimator.
package com.miremex.engine.presentation;

import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.Agent;

public class LinkToAgentAnimator {
    /** Draws the links of {@code links} from {@code agent}; the stand-in draws nothing. */
    public void drawLink(Agent agent, LinkToAgentCollection<?, ?> links, boolean drawSource, boolean drawTarget) {
    }
}
