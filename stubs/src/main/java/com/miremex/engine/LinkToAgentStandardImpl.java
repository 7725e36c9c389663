// Stand-in for the simulation engine (host): LinkToAgentStandardImpl.
package com.miremex.engine;

import java.io.Serializable;

public class LinkToAgentStandardImpl<A extends Agent, B extends Agent> implements LinkToAgentCollection<A, B>, Serializable {
    private final Agent owner;
    private final LinkToAgentAnimationSettings animationSettings;

    public LinkToAgentStandardImpl(Agent owner, LinkToAgentAnimationSettings animationSettings) {
        this.owner = owner;
        this.animationSettings = animationSettings;
    }
}
