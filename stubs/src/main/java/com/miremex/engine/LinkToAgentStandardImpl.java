// Stand-in for the simulation engine (host): LinkToAgentStandardImpl.
package com.miremex.engine;

import java.io.Serializable;

public class LinkToAgentStandardImpl implements LinkToAgentCollection<Agent, Agent>, Serializable {
    private final Agent owner;
    private final LinkToAgentAnimationSettings animationSettings;

    public LinkToAgentStandardImpl(Agent owner, LinkToAgentAnimationSettings animationSettings) {
        this.owner = owner;
        this.animationSettings = animationSettings;
    }
}
