// Stand-in for the simulation engine (host): ExtDefaultAnimationProvider.
package com.miremex.engine;

public interface ExtDefaultAnimationProvider extends AgentExtension {
}
