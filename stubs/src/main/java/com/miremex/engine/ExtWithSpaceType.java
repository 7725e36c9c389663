// Stand-in for the simulation engine (host): ExtWithSpaceType.
package com.miremex.engine;

public interface ExtWithSpaceType extends AgentExtension {
}
