// Stand-in for the simulation engine (host): LinkToAgentAnimator.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;

public class LinkToAgentAnimator {
}
