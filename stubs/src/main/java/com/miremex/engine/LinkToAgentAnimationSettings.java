// Stand-in for the simulation engine (host): LinkToAgentAnimationSettings.
package com.miremex.engine;

public interface LinkToAgentAnimationSettings {
}
